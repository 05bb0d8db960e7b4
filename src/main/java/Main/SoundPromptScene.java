/*
 * First scene: shows slideCount logo slides for frameDelay frames each, then asks whether to turn
 * sound on. A key mapped to -6 turns it on and one mapped to -7 turns it off; either one leads to
 * the GameScreen. The tick counter alone decides which phase is drawn.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Constants;
import unnamed.KeyMapper;
import unnamed.ResourceLoader;
import unnamed.TextRenderer;

public final class SoundPromptScene extends Scene {
	private Image[] frames = null;
	private String[] texts = null;
	private int slideCount;					// 幻灯片总数
	private int frameDelay;					// 每张停留帧数
	private int tick = 0;					// 总帧计数

	public SoundPromptScene(GameCanvas c) {
		canvas = c;
	}

	public final void render(Graphics g) {
		// With 2 slides of 15 frames, ticks 0 to 29 show the slides and the prompt appears from
		// tick 30.
		if (tick > frameDelay * slideCount - 1) {
			g.setColor(0);
			g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
			g.setColor(0xffffff);
			g.setFont(TextRenderer.font);
			g.drawString("是否开启声音？", Constants.CENTER_X, Constants.CENTER_Y, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString("是", 5, Constants.SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", Constants.SCREEN_WIDTH - 5, Constants.SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
			// tick / frameDelay picks the slide: ticks 0 to 14 show frame 0, and ticks 15 to 29
			// show frame 1.
			g.drawImage(frames[tick / frameDelay], Constants.CENTER_X, Constants.CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void update() {
		tick++;
	}

	public final void onKeyPressed(int key) {
		// The strict comparison ignores keys on tick 30, the first frame the prompt is drawn.
		if (tick > frameDelay * slideCount)
			switch (KeyMapper.map(key)) {
				case -6:
					Constants.soundOn = true;
					canvas.switchScene(3);
					return;

				case -7:
					Constants.soundOn = false;
					canvas.switchScene(3);
					break;
				default:
					break;
			}
	}

	public final void onKeyReleased(int key) {
	}

	public final void unload() {
		if(frames != null) {
			for(int i = 0;i < frames.length;i++) {
				frames[i] = null;
			}
			frames = null;
		}
		if(texts != null) {
			for(int i = 0;i<texts.length;i++) {
				texts[i] =null;
			}
			texts = null;
		}
		// Asks the VM to reclaim the logo images before the next scene loads its own.
		System.gc();
	}

	public final void load() {
		slideCount = 2;
		frameDelay = 15;
		texts = new String[slideCount];
		frames = new Image[slideCount];
		frames[0] = ResourceLoader.loadImage("/logo/logo2.png");
		frames[1] = ResourceLoader.loadImage("/logo/logo2.png");
	}

}
