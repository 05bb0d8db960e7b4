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
        return (Effect[]) ResourceLoader.append(array, new Effect[array == null ? 1 : array.length + 1], effect);
    }

    /** The effects without index; null once none is left. */
    public static Effect[] remove(Effect[] array, int index) {
        return array == null || array.length <= 1 ? null : (Effect[]) ResourceLoader.remove(array, new Effect[array.length - 1], index);
    }
}
