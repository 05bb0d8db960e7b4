package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Main.BattleScene;

/**
 * A piece of scenery at a world point (its top-left): an image or an animation, with a solid block
 * `{dx, dy, w, h}` relative to that point. depthY is the block's bottom (the image's bottom when the
 * block is empty): an actor whose feet are lower is drawn in front.
 */
public class Layer {
    public int depthY;
    private Image image;
    private Animation animation;
    private final int[] block;
    private final int x;
    private final int y;
    private final BattleScene scene;

    public Layer(Animation animation, int[] block, int x, int y, BattleScene scene) {
        this(block, x, y, scene);
        this.animation = animation;
        depthY = y + block[1] + block[3];
    }

    public Layer(Image image, int[] block, int x, int y, BattleScene scene) {
        this(block, x, y, scene);
        this.image = image;
        depthY = block[2] > 0 && block[3] > 0 ? y + block[1] + block[3] : y + image.getHeight();
    }

    private Layer(int[] block, int x, int y, BattleScene scene) {
        this.block = block;
        this.x = x;
        this.y = y;
        this.scene = scene;
    }

    /** Whether a point of the world lies inside the solid block. */
    public boolean collides(int px, int py) {
        return block[2] > 0 && block[3] > 0 && px >= x + block[0] && px < x + block[0] + block[2]
                && py >= y + block[1] && py < y + block[1] + block[3];
    }

    public void render(Graphics g) {
        int sx = x - scene.map.scrollX;
        int sy = y - scene.map.scrollY;
        if (image != null) {
            g.drawImage(image, sx, sy, Graphics.TOP | Graphics.LEFT);
        } else if (animation != null) {
            animation.setPosition(sx, sy);
            animation.render(g);
            update();
        }
    }

    /** Steps the animation. */
    public void update() {
        if (animation != null) {
            animation.update();
        }
    }
}
