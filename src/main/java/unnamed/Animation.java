package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A `.ani` animation: one image, frames cut from it (source rectangle and offset from the anchor
 * point) and actions as lists of frames, one frame a tick.
 */
public class Animation {
    private Image image;
    private int[][] frames;
    private int[][] actions;
    public int currentAction = 0;
    private int frame = 0;
    private int x;
    private int y;
    /** 0 loops the action, any other mode holds its last frame. */
    private byte mode = 0;
    /** Drawn mirrored (facing left). */
    public boolean mirror = false;

    /** file and the image it names are taken under dir unless they start with `/`. */
    public Animation(String file, String dir) {
        String text = ResourceLoader.readText(resolve(file, dir));
        image = ResourceLoader.loadImage(resolve(ResourceLoader.parseValue(text, "image"), dir));
        frames = ResourceLoader.parseMatrix(text, "frame", "frameEnd", "=");
        actions = ResourceLoader.parseMatrix(text, "action", "actionEnd", "=");
    }

    private static String resolve(String file, String dir) {
        return file.startsWith("/") ? file : dir + file;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Changing the action restarts it; setting the current one again keeps its frame. */
    public void setAction(int action) {
        if (action != currentAction && action >= 0 && action < actions.length) {
            currentAction = action;
            frame = 0;
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getFrameIndex() {
        return frame;
    }

    public int getFrameCount(int action) {
        return actions[action].length;
    }

    public int getActionCount() {
        return actions.length;
    }

    public void update() {
        if (frame < actions[currentAction].length - 1) {
            frame++;
        } else if (mode == 0) {
            frame = 0;
        }
    }

    public void render(Graphics g) {
        if (image == null) {
            return;
        }
        int[] f = frames[actions[currentAction][Math.min(frame, actions[currentAction].length - 1)]];
        if (mirror) {
            DrawUtil.drawRegionAnchored(image, x - f[4] - f[2], y + f[5], f[2], f[3], f[0], f[1], Sprite.TRANS_MIRROR,
                    Graphics.TOP | Graphics.LEFT, g);
        } else {
            DrawUtil.drawRegion(image, x + f[4], y + f[5], f[2], f[3], f[0], f[1], g);
        }
    }
}
