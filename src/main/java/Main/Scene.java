/*
 * Base for every screen: GameCanvas calls render and then update each frame and forwards keys to
 * the current scene, and the loading sequence calls unload on the old scene and load on the new
 * one.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene {
	protected GameCanvas canvas = null;
	public int frameCount = 0;
	protected String[] lines = null;
	public Image[] images = null;
	protected Image[][] tiles;
	protected String[] labels;

	public abstract void render(Graphics g);

	public abstract void update();

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void unload();

	public abstract void load();

}
