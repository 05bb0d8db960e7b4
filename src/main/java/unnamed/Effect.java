package unnamed;

import javax.microedition.lcdui.Graphics;

import Main.BattleScene;

/**
 * A one-shot effect at a world point: it plays action 0 of a shared animation once, then is no
 * longer alive.
 */
public class Effect {
    public boolean alive = true;
    private final Animation animation;
    private final int x;
    private final int y;
    private final BattleScene scene;
    private int frame = 0;

    public Effect(Animation animation, int x, int y, BattleScene scene) {
        this.animation = animation;
        this.x = x;
        this.y = y;
        this.scene = scene;
    }

    public void render(Graphics g) {
        if (!alive || animation == null) {
            alive = false;
            return;
        }
        animation.setAction(0);
        animation.setFrame(frame);
        animation.setPosition(x - scene.map.scrollX, y - scene.map.scrollY);
        animation.render(g);
        frame++;
        if (frame >= animation.getFrameCount(0)) {
            alive = false;
        }
    }

    public static Effect[] append(Effect[] array, Effect effect) {
        int length = array == null ? 0 : array.length;
        Effect[] result = new Effect[length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, length);
        }
        result[length] = effect;
        return result;
    }

    /** The effects without index; null once none is left. */
    public static Effect[] remove(Effect[] array, int index) {
        if (array == null || array.length <= 1) {
            return null;
        }
        Effect[] result = new Effect[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
