package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point. It creates the canvas, and the canvas constructor starts the game thread at once.
 */
public class GameMidlet extends MIDlet{
	public GameCanvas  canvas=null;
	public Display  display=null;
	public boolean cutImg=false;
	public static GameMidlet self;

	public GameMidlet(){
		// Set before the canvas is built, so code run from the canvas constructor can already
		// reach the midlet through self.
		self=this;
		canvas=new GameCanvas(this);
		display=Display.getDisplay(this);
	}

	public void startApp(){
		// A resume shows the canvas again itself, as pauseApp hid it: setting the current canvas
		// anew makes the host call showNotify, then hideNotify.
		if (display.getCurrent() == canvas) {
			canvas.showNotify();
			return;
		}
		display.setCurrent(canvas);
	}

	public void pauseApp(){
		// Pausing the midlet pauses the game loop and the music in the same way as the canvas
		// being hidden.
		canvas.hideNotify();
	}

	public void destroyApp(boolean b){

	}
}
