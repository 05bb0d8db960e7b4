/*
 * Black screen with a centred title; update and every key handler do nothing, so this class has no
 * way to leave the scene.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.Constants;
import unnamed.TextRenderer;

public final class GameOverScene extends Scene {

    public GameOverScene(GameCanvas c) {
        canvas = c;
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.setFont(TextRenderer.titleFont);
        // The BOTTOM anchor puts the text's lower edge on the centre line, so the title sits just
        // above the middle of the screen.
        g.drawString("G A M E   O V E R", Constants.CENTER_X, Constants.CENTER_Y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update() {

    }

    public final void onKeyPressed(int keyCode) {

    }

    public final void onKeyReleased(int keyCode) {

    }

    public final void unload() {

    }

    public final void load() {

    }
}
