/*
 * World map where the player picks the next stage. load reads image paths and a table of point
 * coordinates from one text file, builds the highlight animation, clamps the saved selection and
 * resets per-stage counters. Each frame the selected point shows the animation and the others a
 * marker image. Keys mapped to -4 and -3 cycle Constants.selectedMap through Constants.mapOrder.
 * Select stores the chosen map and switches to battle, and -7 returns to the GameScreen; both
 * paths save the game.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.Constants;
import unnamed.DrawUtil;
import unnamed.KeyMapper;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;

public final class MapScene extends Scene {
	private Image[] sprites = null;
	/**
	 * Indexed by map id, the value stored in mapOrder, not by position in the list; each row holds
	 * x then y.
	 */
	private int[][] positions = null;  // 各地图点坐标

	private Animation animation = null;

	public MapScene(GameCanvas c) {
		canvas = c;
	}

	public final void render(Graphics g) {
		g.drawImage(sprites[0], Constants.CENTER_X - sprites[0].getWidth() / 2, Constants.CENTER_Y - sprites[0].getHeight() / 2,
				Graphics.TOP | Graphics.LEFT);

		g.drawImage(sprites[2], Constants.SCREEN_WIDTH - sprites[2].getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

		drawMapLabel(g);

		// 遍历所有地图点，绘制位置和当前选中高亮
		if (Constants.mapOrder != null) {
			for (int i = 0; i < Constants.mapOrder.length;i++) {
				// The selection is compared with the list position i, while positions are looked
				// up through the map id mapOrder[i].
				if (i == (Constants.selectedMap)) {
					animation.render(g);
				} else {
					g.drawImage(sprites[1], positions[Constants.mapOrder[i]][0], positions[Constants.mapOrder[i]][1],
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawMapLabel(Graphics g) {
		// sprites[3] is split into 8 equal rows, one picked per map id: for a 160-pixel-tall image
		// and id 2, rows 40 to 59 are drawn.
		DrawUtil.drawRegionAnchored(sprites[3], Constants.SCREEN_WIDTH - sprites[2].getWidth() / 2, 2, sprites[3].getWidth(),
				sprites[3].getHeight() / 8, 0, sprites[3].getHeight() / 8 * Constants.mapOrder[Constants.selectedMap],
				Graphics.TOP | Graphics.HCENTER, g);
	}

	public final void update() {
		// The animation is moved to the selected point before it steps, so a changed selection
		// shows on the next frame.
		animation.setPosition(positions[Constants.mapOrder[Constants.selectedMap]][0], positions[Constants.mapOrder[Constants.selectedMap]][1]);
		animation.update();

		if (Constants.soundOn) {
			Constants.soundPlayer.resume();
		} else {
			Constants.soundPlayer.pause();
		}
	}

	public final void onKeyPressed(int keyCode) {
		int key = KeyMapper.map(keyCode);
		switch (key) {

			case -4:
				Constants.selectedMap--;
				// Wraps around: with 3 maps, stepping back from 0 lands on 2.
				if (Constants.selectedMap < 0) {
					Constants.selectedMap = (byte) (Constants.mapOrder.length - 1);  // 循环到最后一个
				}
				break;

			case -3:
				Constants.selectedMap++;
				if (Constants.selectedMap > Constants.mapOrder.length - 1) {
					Constants.selectedMap = 0;  // 循环到第一个
				}
				break;

			case -5:
			case -6:
				// The map id is stored before switching so the battle scene can read it when the
				// loading scene loads it about ten frames later.
				Constants.subMap = 0;
				Constants.currentMap = Constants.mapOrder[Constants.selectedMap];
				canvas.switchScene(4);
				// The save runs at once, while the scene switch itself completes over the
				// following loading frames.
				GameCanvas.saveGame();
				return;

			case -7:  // Cancel/返回
				canvas.switchScene(3);
				GameCanvas.saveGame();
				break;

			default:
				break;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void unload() {
		if (sprites != null) {
			for (int i = 0;i < sprites.length;i++) {
				sprites[i] = null;
			}
			sprites = null;
			animation = null;
		}

		if (Constants.soundOn) {
			Constants.soundPlayer.pause();
		}
	}

	public final void load() {
		String mapText = ResourceLoader.readText("/map/txt/map.txt");
		lines = ResourceLoader.parseStrings(mapText, "map", "end", "=");
		if (lines != null) {
			sprites = new Image[lines.length];
			for (int i = 0;i < sprites.length; i++) {
				sprites[i] = ResourceLoader.loadImage(lines[i]);
			}
		}
		positions = ResourceLoader.parseMatrix(mapText, "pos", "end", "=");

		animation = new Animation("/map/ani/xingzhuan.ani", "/map/ani/");

		// The selection outlives the scene, but a new game resets the list to {0}: an index past
		// the list's end goes back to its first map.
		if (Constants.selectedMap >= Constants.mapOrder.length) {
			Constants.selectedMap = 0;
		}

		// Per-stage counters start from zero each time the map is entered.
		Constants.comboCount = 0;
		Constants.deathCount = 0;
		Constants.killCount = 0;
		Constants.levelUps = 0;
		Constants.elapsedTime = 0;

		String soundText = ResourceLoader.readText("/sound/sound.txt");
		String soundPath = ResourceLoader.parseValue(soundText, "map");

		Constants.soundPlayer = new SoundPlayer(soundPath, 0, -1);
	}
}
