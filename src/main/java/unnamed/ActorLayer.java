package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The actors of a scene, drawn in depth order: an actor whose feet are lower on the screen is drawn
 * later, in front.
 */
public class ActorLayer {
    private Vector<ActorSprite> actors = new Vector<ActorSprite>();
    private int left;
    private int top;
    private int right;
    private int bottom;

    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }

    public void add(ActorSprite actor) {
        if (actor != null && !actors.contains(actor)) {
            actors.addElement(actor);
        }
    }

    public void remove(ActorSprite actor) {
        actors.removeElement(actor);
    }

    /** Sorts the actors by the y of their feet and keeps them inside the bounds. */
    public void update() {
        for (int i = 1; i < actors.size(); i++) {
            ActorSprite actor = actors.elementAt(i);
            int j = i - 1;
            while (j >= 0 && actors.elementAt(j).y > actor.y) {
                actors.setElementAt(actors.elementAt(j), j + 1);
                j--;
            }
            actors.setElementAt(actor, j + 1);
        }
        for (int i = 0; i < actors.size(); i++) {
            ActorSprite actor = actors.elementAt(i);
            actor.x = Math.max(left, Math.min(right, actor.x));
            actor.y = Math.max(top, Math.min(bottom, actor.y));
        }
    }

    public void render(Graphics g, int dx, int dy) {
        for (int i = 0; i < actors.size(); i++) {
            actors.elementAt(i).render(g, dx, dy);
        }
    }
}
