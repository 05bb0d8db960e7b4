package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dialog box of events and NPC talk: a speaker and a text at the bottom of the screen. A text
 * longer than the box scrolls up by itself; a key shows its end at once, and the next key closes
 * the line.
 */
public class Dialog {
    private static final int PAD = 8;
    private static final int TEXT_LINES = 3;
    private static final int WIDTH = Constants.SCREEN_WIDTH - 8;

    public String text = "";
    /** The line waits for one named key, which the scene answers (a text starting with "请按"). */
    public boolean waitingKey = false;
    private String speaker;
    private boolean open;
    private byte side;
    private byte type;
    /** Pixels the text has scrolled up, and frames waited before scrolling. */
    private int offset;
    private int pause;
    private int maxOffset = -1;
    private Image[] box;

    /** A dialog with nothing to show. */
    public Dialog() {
    }

    public Dialog(String text) {
        this(null, text);
    }

    public Dialog(String speaker, String text) {
        this.speaker = speaker;
        this.text = text == null ? "" : text;
        open = true;
    }

    /**
     * side: the speaker's name on the left (0) or the right (1); type: 0 an event line, otherwise
     * the talk type of the NPC who says it (drawn in the talk menu's box); waitKey 1: the line
     * waits for its named key.
     */
    public void setup(byte side, byte type, byte waitKey) {
        this.side = side;
        this.type = type;
        waitingKey = waitKey == 1;
    }

    /** Scrolls a long text: after a pause, 2 px a frame until its last line shows. */
    public void update() {
        if (isScrolling() && ++pause > 12) {
            offset = Math.min(offset + 2, maxOffset());
        }
    }

    private int textTop() {
        return speaker == null ? PAD : PAD + TextRenderer.font.getHeight();
    }

    private int boxHeight() {
        return 2 * PAD + (TEXT_LINES + 1) * TextRenderer.font.getHeight();
    }

    /** How far the text scrolls; wrapped once, on first use. */
    private int maxOffset() {
        if (maxOffset < 0) {
            int shown = boxHeight() - PAD - textTop();
            maxOffset = Math.max(0, TextRenderer.getTextHeight(text, TextRenderer.font, WIDTH - 2 * PAD) - shown);
        }
        return maxOffset;
    }

    public void render(Graphics g) {
        if (!open) {
            return;
        }
        Font f = TextRenderer.font;
        int h = boxHeight();
        int y = Constants.SCREEN_HEIGHT - h - 4;
        if (box == null) {
            box = ResourceLoader.loadImageSet(type == 0 ? "/ui/box" : "/menu/box/talk");
        }
        DrawUtil.drawImageBox(box, 4, y, WIDTH, h, g);
        if (speaker != null) {
            int anchor = Graphics.TOP | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
            DrawUtil.drawText(speaker, side == 0 ? 4 + PAD : 4 + WIDTH - PAD, y + PAD - 2, 0xFFE060, 0, anchor, g);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(4 + PAD, y + textTop(), WIDTH - 2 * PAD, h - PAD - textTop());
        TextRenderer.drawText(g, text, 4 + PAD, y + textTop() - offset, WIDTH - 2 * PAD, Graphics.LEFT, 0xFFFFFF, f);
        g.setClip(cx, cy, cw, ch);
    }

    /** A key while the text scrolls shows its end; otherwise it closes the line. */
    public void onKey(int key) {
        if (isScrolling()) {
            offset = maxOffset();
        } else {
            open = false;
            waitingKey = false;
        }
    }

    /** A line is showing (until a key closes it). */
    public boolean isBusy() {
        return open;
    }

    /** Everything is shown and the line waits for a key. */
    public boolean isFinished() {
        return open && !waitingKey && !isScrolling();
    }

    public boolean isScrolling() {
        return open && offset < maxOffset();
    }
}
