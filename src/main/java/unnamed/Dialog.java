package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The dialog box of events and NPC talk. (Skeleton: the story issue gives it its behaviour.)
 */
public class Dialog {
    public String text = "";
    public boolean waitingKey = false;

    public Dialog() {
    }

    public Dialog(String text) {
        this.text = text == null ? "" : text;
    }

    public void setup(byte a, byte b, byte c) {
    }

    public void update() {
    }

    public void render(Graphics g) {
    }

    public void onKey(int key) {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    public boolean isScrolling() {
        return false;
    }
}
