/*
 * Scene whose every callback is empty, so it draws nothing, never changes and ignores all input.
 */
package Main;

import javax.microedition.lcdui.Graphics;

public final class BlankScene extends Scene{

	public final void render(Graphics g){

	}

	public final void update(){

	}

	public final void onKeyPressed(int keyCode){

	}

	public final void onKeyReleased(int keyCode){

	}

	public final void unload(){

	}

	public final void load(){

	}
}
