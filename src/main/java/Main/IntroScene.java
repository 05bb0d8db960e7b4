/*
 * Story screen: load reads the intro text, measures its wrapped height, loads two images and
 * starts the main music track. Each frame the text scrolls up by scrollSpeed pixels inside a
 * window between the images until its end is in view. A key mapped to -5 or -6 moves on to the map
 * scene.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Constants;
import unnamed.DrawUtil;
import unnamed.KeyMapper;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;

public final class IntroScene extends Scene {
	private String introText;
	private int scrollSpeed = 3;
	/**
	 * Measured at SCREEN_WIDTH - 40, the same width render wraps at, so scrolling stops where the
	 * drawn text ends.
	 */
	private int textHeight = 0;
	private int scrollOffset = 0;
	private Image[] bgImages;

	public IntroScene(GameCanvas c) {
		canvas = c;
	}

	public final void render(Graphics g) {
		// 背景
		g.setColor(0);
		g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

		// 上半部分
		g.drawImage(bgImages[0], 0, 0, 0);

		// 绘制介绍文本（向上滚动）
		g.setClip(0, 90, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT - 130);
		// The text starts at y = 110 - scrollOffset; with load's offset of -50 it first appears at
		// 160 and rises, cut to the window from y = 90 to SCREEN_HEIGHT - 40.
		TextRenderer.drawText(g, introText, Constants.CENTER_X, 110 - scrollOffset, Constants.SCREEN_WIDTH - 40,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, TextRenderer.font);
		// The full clip is restored so the bottom strip drawn next is not cut to the text window.
		g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

		// 下半部分
		DrawUtil.drawRegion(bgImages[1], 0, Constants.SCREEN_HEIGHT - bgImages[1].getHeight() / 3, bgImages[1].getWidth(),
				bgImages[1].getHeight() / 3, 0, 0, g);
	}

	public final void update() {
		frameCount++;

		// On a 320-pixel screen with textHeight 400, scrolling stops once the offset reaches 230:
		// from -50 in steps of 3 it goes 229, then 232, and stops there.
		if ((scrollOffset + Constants.SCREEN_HEIGHT - 150) < textHeight) {
			scrollOffset += scrollSpeed;
		}

		// Runs every frame so the music follows soundOn as it changes.
		if (Constants.soundOn) {
			Constants.soundPlayer.resume();
		} else {
			Constants.soundPlayer.pause();
		}
	}

	public final void onKeyPressed(int keyCode) {
		int key = KeyMapper.map(keyCode);
		switch (key) {
			case -6:
			case -5:
				canvas.switchScene(11);
				break;
			case -4:
			case -3:
			default:
				break;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void unload() {
		if (bgImages != null) {
			bgImages = null;
		}
		if (Constants.soundOn) {
			Constants.soundPlayer.pause();
		}
	}

	public final void load() {
		try {
			introText = ResourceLoader.parseValue(ResourceLoader.readText("/inf/intro.txt"), "intro");
			textHeight = TextRenderer.getTextHeight(introText, TextRenderer.font,
					Constants.SCREEN_WIDTH - 40);

			bgImages = new Image[2];
			bgImages[0] = ResourceLoader.loadImage("/inf/jq0.ps");
			bgImages[1] = ResourceLoader.loadImage("/ui/cosan03.ps");

			// A negative offset makes the text start 50 pixels lower than its resting place.
			scrollOffset = -50;

			String soundText = ResourceLoader.readText("/sound/sound.txt");
			String soundPath = ResourceLoader.parseValue(soundText, "main");
			Constants.soundPlayer = new SoundPlayer(soundPath, 0, -1);
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
