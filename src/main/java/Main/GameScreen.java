/*
 * Drives the screens shown before play: an intro cutscene on a tile map, a title screen, a main
 * menu, a sound prompt, help and about pages, and a role-select page, all chosen by the integer
 * field state. load() starts the cutscene when Constants.wipeWidth is 0 and the title otherwise,
 * and reads the role, enemy, quest and sound tables into Constants. Each frame update() advances
 * the current state and render(g) draws it. The first render of a screen calls unload() to drop
 * other screens' resources, loads its own and returns without drawing. onKeyPressed moves between
 * states, and the menu codes 1, 2, 6 and 7 are carried out in update() by loading a save,
 * switching scenes or exiting.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ActorLayer;
import unnamed.ActorSprite;
import unnamed.Animation;
import unnamed.Constants;
import unnamed.DrawUtil;
import unnamed.KeyMapper;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;
import unnamed.TileMap;

// Title screen controller.
public final class GameScreen extends Scene {
	/**
	 * Images named in /menu/mainmenu.txt: 0 is the centred backdrop, 2 a strip of segmentCount
	 * label bands, 3 and 4 frame pieces. Null means not loaded, and the title and menu states
	 * reload them on their next render.
	 */
	private Image[] menuImages = null;
	// menu cursor position
	private int menuIndex = 0;
	// current screen state selector:
	// 3 = sound prompt, 4 = help, 5 = about, 8 = main menu,
	// 9 = role select, 10 = title, 11 = map intro cutscene
	private int state = 0;
	/**
	 * State codes offered by the main menu in cursor order. load() fills it, and menuIndex indexes
	 * it.
	 */
	private int[] menuActions;
	/**
	 * Number of equal horizontal bands in menuImages[2]. For state code k the band starts at
	 * height / 8 * k. For example, a 160 px strip gives 20 px bands, so code 3 shows rows 60 to
	 * 79.
	 */
	private int segmentCount = 8;
	/**
	 * Animated backdrop shared by the title and the menu. The title plays it up to the last frame
	 * of the current action and holds there, and the menu switches it to action 1.
	 */
	private Animation menuAnimation;
	/**
	 * Outward shift of the two role-screen arrows. It moves by bobStep from 0 up to 10 and back.
	 * Because it starts at 0 and steps by 2, it lands exactly on 10 and 0, where the direction
	 * flips.
	 */
	private int bobOffset = 0;
	private int bobStep = 2;
	/**
	 * Images for whichever of the help or about pages is loaded. While this is null, the Back key
	 * on those pages is ignored, because the page has not yet drawn.
	 */
	private Image[] helpImages;
	private String[] helpTexts;
	/**
	 * The page's text sections joined with newlines and wrapped to SCREEN_WIDTH - 40. Only this
	 * wrapped copy is kept.
	 */
	private String[] wrappedHelpLines;
	/**
	 * Role-select artwork. Indices 0 to 8 are drawn, so the list in rolemenu.txt needs at least
	 * nine entries.
	 */
	private Image[] roleImages;
	private Animation[] roleSprites;
	/**
	 * Which of the two roles is previewed, always 0 or 1. It indexes roleSprites and roleInfoTexts
	 * and becomes Constants.roleId when a new game starts.
	 */
	private byte roleIndex;
	private String[][] roleInfoTexts = null;
	/**
	 * Upward scroll of the role text in pixels. It grows by 2 per update and returns to 0 once it
	 * passes scrollLimit.
	 */
	private int scrollOffset;
	private int scrollLimit;
	/**
	 * Cutscene actors: index 0 walks and attacks, and indices 1 to 3 are the targets it defeats in
	 * turn.
	 */
	private ActorSprite[] actors;
	private ActorLayer actorLayer;
	/**
	 * Used here to hold the cutscene's TileMap and as the spawn context for the actors.
	 */
	private BattleScene mapScene;
	// intro cutscene sequencer:
	// 0-10 move the actors, 11 wipes over to the title screen
	private int storyStep;
	/**
	 * Cut-in picture drawn beside actor 0 while its cutInShowing flag is set.
	 */
	private Image overlayImage;

	/**
	 * Only stores the canvas. All resources are loaded later, by load() and by the lazy loads in
	 * render.
	 */
	public GameScreen(GameCanvas canvas) {
		String[] menuOrder = new String[] {
			"\u5f00\u59cb\u6e38\u620f",
			"\u7ee7\u7eed\u6e38\u620f",
			"\u6311\u6218\u6a21\u5f0f",
			"\u6e38\u620f\u8bbe\u7f6e",
			"\u5e2e\u52a9",
			"\u5173\u4e8e",
			"\u9000\u51fa\u6e38\u620f",
			"\u66f4\u591a\u7cbe\u5f69"
		};
		roleInfoTexts = null;
		this.canvas = canvas;
	}

	/**
	 * Clears to black, then draws the current state. A state with no case, and state 0, shows only
	 * the black screen.
	 */
	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Constants.SCREEN_WIDTH,
			Constants.SCREEN_HEIGHT);
		switch (this.state) {
			case 0:
				return;
			case 3:
				{
					drawSoundPrompt(g);
					break;
				}
			case 4:
				{
					drawHelp(g);
					break;
				}
			case 5:
				{
					// The first frame on the about page loads /about/about.txt and draws nothing.
					// Entries under "about" become helpImages, entries under "boxpath" become the
					// image sets in tiles, and the "string" lines are joined and wrapped. This
					// mirrors drawHelp with a different file.
					if (this.helpImages == null) {
						unload();
						String aboutText = ResourceLoader
							.readText("/about/about.txt");
						String[] aboutImgs =
							ResourceLoader.parseStrings(aboutText, "about",
								"end", "=");
						if (aboutImgs != null) {
							this.helpImages =
								new Image[aboutImgs.length];
							for (int i = 0;
								i < this.helpImages.length; i++) {
								this.helpImages[i] =
									ResourceLoader.loadImage(
										aboutImgs[i]);
							}
						}
						this.labels = ResourceLoader.parseStrings(
							aboutText, "boxpath", "end", "=");
						if (this.labels != null) {
							this.tiles = new Image[this.labels.length][];
							for (int i = 0; i < this.tiles.length; i++) {
								this.tiles[i] = ResourceLoader
									.loadImageSet(this.labels[i]);
							}
						}
						this.helpTexts = ResourceLoader.readSection(
							aboutText, "string", "end");
						if (this.helpTexts != null) {
							String body = this.helpTexts[0];
							for (int i = 1; i < this.helpTexts.length;
								i++) {
								body = body + "\n" + this.helpTexts[i];
							}
							this.helpTexts = null;
							this.wrappedHelpLines =
								TextRenderer.wrapText(body,
									TextRenderer.font,
									Constants.SCREEN_WIDTH - 40, " ,?!");
						}
						break;
					}
					// Anchor 0 means top-left, 17 means HCENTER|TOP and 40 means RIGHT|BOTTOM, as
					// defined by the MIDP Graphics anchor constants. Indices up to 7 are used, so
					// the about list needs at least eight images.
					g.drawImage(this.helpImages[0], 0, 0, 0);
					g.drawImage(
						this.helpImages[1],
						Constants.CENTER_X, 0, 17);
					// helpImages[5] is cut into three stacked bands, and only the middle band is
					// drawn, at the bottom-right corner.
					DrawUtil.drawRegion(this.helpImages[5],
						Constants.SCREEN_WIDTH
							- this.helpImages[5].getWidth(),
						Constants.SCREEN_HEIGHT
							- this.helpImages[5].getHeight() / 3,
						this.helpImages[5].getWidth(),
						this.helpImages[5].getHeight() / 3, 0,
						this.helpImages[5].getHeight() / 3, g);
					g.drawImage(this.helpImages[6],
						Constants.SCREEN_WIDTH,
						Constants.SCREEN_HEIGHT
							- this.helpImages[5].getHeight() / 3
							+ 3, 40);
					g.drawImage(this.helpImages[7],
						Constants.SCREEN_WIDTH
							- this.helpImages[5].getWidth() + 3,
						Constants.SCREEN_HEIGHT, 40);
					g.drawImage(this.helpImages[4],
						Constants.CENTER_X,
						this.helpImages[1].getHeight(), 17);
					// Frame box from the first tile set, filling the space between the two header
					// images and the bottom bar with a 15 px side margin.
					DrawUtil
						.drawImageBox(this.tiles[0],
							15,
							this.helpImages[1].getHeight()
								+ this.helpImages[4].getHeight(),
							Constants.SCREEN_WIDTH - 30,
							Constants.SCREEN_HEIGHT
								- this.helpImages[1].getHeight()
								- this.helpImages[4].getHeight()
								- this.helpImages[5].getHeight() / 3,
							g);
					// Clips the wrapped text to the area below the header so long text cannot
					// spill over it. The full-screen clip is restored afterwards so later drawing
					// is not cut off.
					g.setClip(
						0,
						this.helpImages[1].getHeight() + 20,
						Constants.SCREEN_WIDTH,
						Constants.SCREEN_HEIGHT
							- this.helpImages[1].getHeight()
							- this.helpImages[2].getHeight() / 2 - 20);
					TextRenderer.drawWrapped(g,
						this.wrappedHelpLines,
						25,
						this.helpImages[1].getHeight()
							+ this.helpImages[4].getHeight() + 10,
						Constants.SCREEN_WIDTH - 50,
						TextRenderer.font, 0xffffff, 0, 0);
					g.setClip(0, 0, Constants.SCREEN_WIDTH,
						Constants.SCREEN_HEIGHT);
					break;
				}
			case 8:
				{
					// The menu shares its assets with the title. They are reloaded only when
					// something such as the help page has unloaded them.
					if (this.menuImages == null) {
						unload();
						loadMainMenu();
						return;
					}
					g.drawImage(this.menuImages[0], Constants.CENTER_X,
						Constants.CENTER_Y, 3);
					// The menu animation advances once per drawn frame here. update() in this
					// state only picks its action.
					this.menuAnimation.render(g);
					this.menuAnimation.update();
					// Shows the label band for the highlighted entry. The band index is the
					// entry's state code, not its cursor position, so with a save and menuIndex 1
					// the code is 1 and the second band is shown.
					DrawUtil.drawRegionAnchored(this.menuImages[2],
						Constants.CENTER_X, Constants.SCREEN_HEIGHT - 40,
						this.menuImages[2].getWidth(),
						this.menuImages[2].getHeight()
							/ this.segmentCount, 0,
						this.menuImages[2].getHeight()
							/ this.segmentCount
							* this.menuActions[this.menuIndex], 33, g);
					g.drawImage(this.menuImages[3],
						Constants.CENTER_X,
						Constants.SCREEN_HEIGHT - 35, 33);
					// The same piece appears twice: once rotated 180 degrees with its bottom just
					// above the label band, and once unrotated with its top at SCREEN_HEIGHT - 30.
					DrawUtil.drawRegionAnchored(
						this.menuImages[4],
						Constants.CENTER_X,
						Constants.SCREEN_HEIGHT - 45
							- this.menuImages[2].getHeight()
							/ this.segmentCount, this.menuImages[4]
							.getWidth(), this.menuImages[4].getHeight(),
						0, 0, Sprite.TRANS_ROT180, 33, g);
					DrawUtil.drawRegionAnchored(
						this.menuImages[4],
						Constants.CENTER_X,
						Constants.SCREEN_HEIGHT - 30,
						this.menuImages[4].getWidth(),
						this.menuImages[4].getHeight(), 0, 0, 17, g);
					break;
				}
			case 9:
				{
					// The first frame on this page loads the role menu and draws nothing, which is
					// why key handling for state 9 waits until roleImages is set.
					if (this.roleImages == null) {
						unload();
						loadRoleMenu();
						return;
					}
					g.drawImage(this.roleImages[7], Constants.CENTER_X,
						0, 17);
					g.drawImage(this.roleImages[8], Constants.CENTER_X,
						this.roleImages[0].getHeight() - 5, 17);
					g.drawImage(this.roleImages[0], Constants.CENTER_X,
						0, 17);
					g.drawImage(this.roleImages[1], 0,
						Constants.SCREEN_HEIGHT, 36);
					g.drawImage(this.roleImages[2],
						Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT,
						40);
					g.drawImage(this.roleImages[3], Constants.CENTER_X,
						this.roleImages[7].getHeight() + 5, 17);
					// The arrows move outward by bobOffset, 0 to 10 px, so they pulse while the
					// role is chosen.
					g.drawImage(this.roleImages[5], 5 - this.bobOffset,
						this.roleImages[7].getHeight(), 36);
					g.drawImage(this.roleImages[4],
						Constants.SCREEN_WIDTH - 5 + this.bobOffset,
						this.roleImages[7].getHeight(), 40);
					// roleImages[6] holds three stacked bands. The middle band goes at the bottom
					// right and the top band at the bottom left.
					DrawUtil.drawRegion(
						this.roleImages[6],
						Constants.SCREEN_WIDTH
							- this.roleImages[6].getWidth() - 15,
						Constants.SCREEN_HEIGHT - 2
							- this.roleImages[6].getHeight() / 3, this.roleImages[6].getWidth(),
						this.roleImages[6].getHeight() / 3, 0,
						this.roleImages[6].getHeight() / 3, g);
					DrawUtil.drawRegion(this.roleImages[6], 15,
						Constants.SCREEN_HEIGHT - 2
							- this.roleImages[6].getHeight() / 3, this.roleImages[6]
							.getWidth(),
						this.roleImages[6].getHeight() / 3, 0, 0, g);
					// The preview is placed on every frame, then drawn and advanced by one frame.
					// update() picks which of its actions plays.
					this.roleSprites[this.roleIndex].setPosition(
						Constants.CENTER_X,
						this.roleImages[0].getHeight() / 2
							+ this.roleImages[7].getHeight() - 20);
					this.roleSprites[this.roleIndex].render(g);
					this.roleSprites[this.roleIndex].update();
					// The text window is 80 px high starting at CENTER_Y. Text starts just below
					// it and rises by scrollOffset. With 120 px of text the limit is 200, and at
					// offset 200 the text's bottom reaches CENTER_Y, so it has fully left the
					// window before restarting.
					g.setClip(0, Constants.CENTER_Y,
						Constants.SCREEN_WIDTH, 80);
					TextRenderer.drawWrapped(g,
						this.roleInfoTexts[this.roleIndex], 20,
						Constants.CENTER_Y + 80 - this.scrollOffset,
						Constants.SCREEN_WIDTH - 40, TextRenderer.font,
						0xffffff, 0, 3);
					g.setClip(0, 0, Constants.SCREEN_WIDTH,
						Constants.SCREEN_HEIGHT);
					break;
				}
			case 10:
				{
					// After the cutscene, load() does not reach loadMainMenu, so the title loads
					// its assets here on its first frame.
					if (this.menuImages == null) {
						unload();
						loadMainMenu();
						return;
					}
					g.drawImage(this.menuImages[0], Constants.CENTER_X,
						Constants.CENTER_Y, 3);
					this.menuAnimation.render(g);
					// frameCount grows only in update() while on the title. The prompt is hidden
					// on each tenth frame, which makes it blink.
					if (frameCount % 10 != 0) {
						DrawUtil.drawText("\u6309\u4efb\u610f\u952e\u5f00\u59cb", Constants.CENTER_X,
								Constants.SCREEN_HEIGHT - 20, 0xffffff, 0, 33, g);
						return;
					}
					break;
				}
			case 11:
				{
					// Draw order keeps the actors between the map's background and foreground
					// layers. The black 40 px bars at top and bottom are painted last.
					this.mapScene.map.renderBackground(g);
					this.actorLayer.update();
					this.actorLayer.render(g, 0, 0);
					this.mapScene.map.renderForeground(g);
					g.setColor(0);
					g.fillRect(0, 0, Constants.SCREEN_WIDTH, 40);
					g.fillRect(0, Constants.SCREEN_HEIGHT - 40,
						Constants.SCREEN_WIDTH, 40);
					// With a width of 240, skillCharge 10 puts the overlay's right edge at x 240 and
					// skillCharge 20 at x 0.
					if (this.actors[0].cutInShowing) {
						g.drawImage(
							this.overlayImage,
							(20 - this.actors[0].skillCharge)
								* Constants.SCREEN_WIDTH / 10,
							this.actors[0].y - 50, 40);
					}
					// Wipe: ten black columns spaced SCREEN_WIDTH / 9 apart, each wipeWidth wide.
					// At a width of 240 the spacing is about 26 px, and update() stops growing the
					// columns at 30 px, when they overlap.
					if (this.storyStep == 11) {
						g.setColor(0);
						for (int i = 0; i < 10; i++) {
							g.fillRect(i * Constants.SCREEN_WIDTH / 9,
								0, Constants.wipeWidth,
								Constants.SCREEN_HEIGHT);
						}
					}
					break;
				}
		}
	}

	/**
	 * Steps the current state once per frame. States 1, 2, 6 and 7 act immediately and leave this
	 * screen or reroute to role select. The sound is started or stopped at the end of every call.
	 */
	public final void update() {
		if (this.state == 10) {
			frameCount++;
			// The title animation runs once and stops on its last frame instead of looping.
			if (this.menuAnimation.getFrameIndex() < this.menuAnimation
				.getFrameCount(this.menuAnimation.currentAction) - 1) {
				this.menuAnimation.update();
			}
		} else if (this.state == 6) {
			this.canvas.exitGame();
		} else if (this.state == 1) {
			Constants.gameMode = 0;
			// Continue: if the save loads, the game scene takes over. Otherwise the player is sent
			// to role select with its animation counter reset.
			if (GameCanvas.loadGame()) {
				this.canvas.switchScene(11);
			} else {
				this.state = 9;
				frameCount = 0;
			}
		} else if (this.state == 2) {
			// Challenge mode clears the run statistics before switching scenes.
			Constants.comboCount = 0;
			Constants.deathCount = 0;
			Constants.killCount = 0;
			Constants.levelUps = 0;
			Constants.elapsedTime = 0;
			Constants.gameMode = 11;
			this.canvas.switchScene(4);
		} else if (this.state == 7) {
			this.canvas.exitGame();
			this.canvas.openUrl(ResourceLoader.getUrlId(1));
		} else if (this.state == 9) {
			// Here frameCount is the preview's action index. When the current action reaches its
			// last frame, the next action starts, wrapping to 0 after the last, so every action
			// plays in turn.
			if (this.roleSprites != null) {
				this.roleSprites[this.roleIndex]
					.setAction(frameCount);
				if (this.roleSprites[this.roleIndex].getFrameIndex() == this.roleSprites[this.roleIndex]
					.getFrameCount(frameCount) - 1) {
					frameCount++;
					if (frameCount > this.roleSprites[this.roleIndex]
						.getActionCount() - 1) {
						frameCount = 0;
					}
				}
			}
			this.bobOffset += this.bobStep;
			if (this.bobOffset == 10) {
				this.bobStep = -2;
			} else if (this.bobOffset == 0) {
				this.bobStep = 2;
			}
			this.scrollOffset += 2;
			if (this.scrollOffset > this.scrollLimit) {
				this.scrollOffset = 0;
			}
		} else if (this.state == 8) {
			// menuAnimation is null on the frame where the menu is still loading, so the switch
			// waits until it exists.
			if (this.menuAnimation != null
				&& this.menuAnimation.currentAction != 1) {
				this.menuAnimation.setAction(1);
			}
		} else if (this.state == 11) {
			if (this.actors != null && this.actors.length > 0) {
				for (int i = 0; i < this.actors.length; i++) {
					this.actors[i].tick();
				}
			}
			// Waits for actor 0's skillCharge to reach 1, re-entering skill 9 while it is still 0,
			// then starts the first walk.
			if (this.storyStep == 0) {
				if (this.actors[0].skillCharge == 0) {
					this.actors[0].skillId = 9;
					this.actors[0].setState(ActorSprite.SKILL);
				} else if (this.actors[0].skillCharge == 1) {
					this.storyStep = 1;
				}
			} else if (this.storyStep == 1) {
				// Target is 40 px left of actor 1's start (2 × width / 5). For a 1000 px map
				// that is 360, against 400. The step advances only when x equals the target
				// exactly.
				this.actors[0].moveTo(this.mapScene.map.width / 5 * 2 - 40, 230,
					2, 6);
				if (this.actors[0].x == this.mapScene.map.width / 5 * 2 - 40) {
					this.actors[0].actionId = ActorSprite.STAND;
					this.actors[0].applyState();
					this.storyStep = 2;
					this.actors[0].actionCounter = 0;
				}
			} else if (this.storyStep == 2) {
				// Puts actor 0 into ATTACK once. The step ends when both the attack counter and
				// the animation are on their last frame. Meanwhile target 1 is held in its HIT
				// pose.
				if (this.actors[0].actionState != ActorSprite.ATTACK) {
					this.actors[0].setState(ActorSprite.ATTACK);
					this.actors[0].actionCounter = 0;
				} else {
					if (this.actors[0].actionCounter == this.actors[0].frameTotal - 1
						&& this.actors[0].frameIndex == this.actors[0].animation
							.getFrameCount(this.actors[0].animation.currentAction) - 1) {
						this.storyStep = 3;
						this.actors[1].frameIndex = 0;
					}
					if (this.actors[0].skillCharge != 0) {
						this.actors[0].castSkill();
						this.actors[0].frameIndex = 0;
					}
				}
				this.actors[1].actionState = ActorSprite.HIT;
				this.actors[1].actionId = ActorSprite.HIT;
				this.actors[1].applyState();
				this.actors[1].updateMovement();
			} else if (this.storyStep == 3) {
				// Target 1 counts frameIndex up by one per tick and slides by moveStep each time.
				// On the last frame it is removed from the layer, so it is no longer drawn.
				this.actors[0].setState(ActorSprite.STAND);
				this.actors[1].actionState = ActorSprite.DIE;
				this.actors[1].actionId = ActorSprite.DIE;
				this.actors[1].applyState();
				this.actors[1].animation
					.setAction(this.actors[1].frameIndex);
				if (this.actors[1].frameIndex < this.actors[1].animation
					.getFrameCount(this.actors[1].animation.currentAction) - 1) {
					this.actors[1].frameIndex++;
					this.actors[1].x += this.actors[1].moveStep;
				} else {
					this.storyStep = 4;
					this.actorLayer.remove(this.actors[1]);
				}
			} else if (this.storyStep == 4) {
				// Target is 40 px left of actor 2's start (3 × width / 5).
				this.actors[0].moveTo(this.mapScene.map.width / 5 * 3 - 40, 230, 2,
					6);
				if (this.actors[0].x == this.mapScene.map.width / 5 * 3 - 40) {
					// Reaching target 2 starts skill 11. Step 5 chains skill 12 when that
					// animation's last frame is reached, resetting both actors' frames.
					this.actors[0].skillId = 11;
					this.actors[0].setState(ActorSprite.SKILL);
					this.storyStep = 5;
					this.actors[0].actionCounter = 0;
				}
			} else if (this.storyStep == 5) {
				if (this.actors[0].frameIndex == this.actors[0].animation
					.getFrameCount(this.actors[0].animation.currentAction) - 1) {
					this.storyStep = 6;
					this.actors[0].skillId = 12;
					this.actors[0].setState(ActorSprite.SKILL);
					this.actors[0].frameIndex = 0;
					this.actors[2].frameIndex = 0;
				}
				this.actors[2].actionState = ActorSprite.HIT;
				this.actors[2].actionId = ActorSprite.HIT;
				this.actors[2].applyState();
				this.actors[2].updateMovement();
			} else if (this.storyStep == 6) {
				// When skill 12's animation is on its last frame, target 2's death starts. Until
				// then it stays in HIT.
				if (this.actors[0].frameIndex == this.actors[0].animation
					.getFrameCount(this.actors[0].animation.currentAction) - 1) {
					this.storyStep = 7;
					this.actors[2].frameIndex = 0;
				}
				this.actors[2].actionState = ActorSprite.HIT;
				this.actors[2].actionId = ActorSprite.HIT;
				this.actors[2].applyState();
				this.actors[2].updateMovement();
			} else if (this.storyStep == 7) {
				// Target 2's death slide and removal, following the same pattern as target 1.
				this.actors[0].setState(ActorSprite.STAND);
				this.actors[2].actionState = ActorSprite.DIE;
				this.actors[2].actionId = ActorSprite.DIE;
				this.actors[2].applyState();
				this.actors[2].animation
					.setAction(this.actors[1].frameIndex);
				if (this.actors[2].frameIndex < this.actors[1].animation
					.getFrameCount(this.actors[1].animation.currentAction) - 1) {
					this.actors[2].frameIndex++;
					this.actors[2].x += this.actors[1].moveStep;
				} else {
					this.storyStep = 8;
					this.actorLayer.remove(this.actors[2]);
				}
			} else if (this.storyStep == 8) {
				// Target is 40 px left of actor 3's start (4 × width / 5).
				this.actors[0].moveTo(
					this.mapScene.map.width / 5 * 4 - 40, 230, 2, 6);
				if (this.actors[0].x == this.mapScene.map.width / 5 * 4 - 40) {
					this.actors[0].actionId = ActorSprite.STAND;
					this.actors[0].applyState();
					// At target 3 actor 0 stands, then uses skill 13. Its last frame leads to the
					// third death.
					this.actors[0].skillId = 13;
					this.actors[0].setState(ActorSprite.SKILL);
					this.storyStep = 9;
					this.actors[0].actionCounter = 0;
				}
			} else if (this.storyStep == 9) {
				if (this.actors[0].frameIndex == this.actors[0].animation
					.getFrameCount(this.actors[0].animation.currentAction) - 1) {
					this.storyStep = 10;
					this.actors[3].frameIndex = 0;
				}
				this.actors[3].actionState = ActorSprite.HIT;
				this.actors[3].actionId = ActorSprite.HIT;
				this.actors[3].applyState();
				this.actors[3].updateMovement();
			} else if (this.storyStep == 10) {
				// Target 3's death slide. Removing it starts the closing wipe in step 11.
				this.actors[0].setState(ActorSprite.STAND);
				this.actors[3].actionState = ActorSprite.DIE;
				this.actors[3].actionId = ActorSprite.DIE;
				this.actors[3].applyState();
				this.actors[3].animation
					.setAction(this.actors[1].frameIndex);
				if (this.actors[3].frameIndex < this.actors[1].animation
					.getFrameCount(this.actors[1].animation.currentAction) - 1) {
					this.actors[3].frameIndex++;
					this.actors[3].x += this.actors[1].moveStep;
				} else {
					this.storyStep = 11;
					this.actorLayer.remove(this.actors[3]);
				}
			} else if (this.storyStep == 11) {
				// Widens the wipe columns by 5 px per tick until they reach the column spacing,
				// then shows the title. wipeWidth is then non-zero, so a later load() goes
				// straight to the title.
				if (Constants.wipeWidth < Constants.SCREEN_WIDTH / 9) {
					Constants.wipeWidth += 5;
				} else {
					this.state = 10;
				}
			}
		}
		System.out.println("state = " + this.storyStep);
		// Runs on every frame, so changing Constants.soundOn on the sound prompt takes effect on
		// the next update.
		if (Constants.soundOn) {
			Constants.soundPlayer.play();
			return;
		}
		Constants.soundPlayer.stop();
	}

	/**
	 * Takes raw key codes. Only the main menu translates them through KeyMapper, and other states
	 * compare raw codes such as -7, -6 and -5.
	 */
	public final void onKeyPressed(int keyCode) {
		if (this.state == 10) {
			if (keyCode != 0) {
				this.state = 8;
				// Right after the intro's wipe the title has no menu loaded until its first frame
				// is drawn; the menu screen then loads it.
				if (this.menuAnimation != null) {
					this.menuAnimation.setAction(0);
				}
			}
		} else if (this.state == 11) {
			// The cutscene can be skipped with -7, -6 or -5 only when no save exists. Skipping
			// jumps to the wipe step instead of switching state, so the wipe still plays.
			if (!GameCanvas.hasSaveData()
				&& (keyCode == -7 || keyCode == -6 || keyCode == -5)) {
				this.storyStep = 11;
			}
		} else {
			if (this.state == 8) {
				switch (KeyMapper.map(keyCode)) {
					default:
						break;
					// Up and down move the cursor with wrap-around at both ends of menuActions.
					case -1:
						this.menuIndex--;
						if (this.menuIndex < 0) {
							this.menuIndex = this.menuActions.length - 1;
							return;
						}
						break;
					case -2:
						this.menuIndex++;
						if (this.menuIndex > this.menuActions.length - 1) {
							this.menuIndex = 0;
						}
						break;
					case -6:
					case -5:
						// The chosen entry's code becomes the state. With the short list and the
						// cursor on index 2, state becomes 5, the about page. Code 0 means a new
						// game, so it goes to role select with its animation counter reset.
						this.state = this.menuActions[this.menuIndex];
						if (this.state == 0) {
							this.state = 9;
							frameCount = 0;
						}
						break;
				}
				return;
			}
			if (this.state == 3) {
				// On the sound prompt, -7 turns sound off and -6 turns it on. Both return to the
				// menu, whose assets reload on the next render because unload() dropped them.
				if (keyCode == -7) {
					Constants.soundOn = false;
					this.state = 8;
					return;
				}
				if (keyCode == -6) {
					Constants.soundOn = true;
					this.state = 8;
					return;
				}
			} else if (this.state == 5) {
				// Back is accepted only after the page has loaded. The menu then reloads because
				// unload() cleared menuImages when the page loaded.
				if (keyCode == -7 && this.helpImages != null) {
					this.state = 8;
					return;
				}
			} else if (this.state == 4) {
				if (keyCode == -7 && this.helpImages != null) {
					this.state = 8;
					return;
				}
			} else if (this.state != 1) {
				if (this.state == 9 && this.roleImages != null) {
					if (keyCode == -7) {
						this.state = 8;
						return;
					}
					if (keyCode == -6 || keyCode == -5) {
						// Starting a new game resets all progress: save buffer slot 0 set to 1 and
						// the rest cleared, potions zeroed, 100 gold, map 1. Then it switches
						// scenes.
						Constants.gameMode = 0;
						// The chosen role is recorded before the new-game reset.
						Constants.roleId = this.roleIndex;
						this.canvas.saveBuffer[0] = 1;
						for (int i = 1;
							i < this.canvas.saveBuffer.length; i++) {
							this.canvas.saveBuffer[i] = 0;
						}
						Constants.currentMap = 1;
						Constants.partyMembers = new byte[] { 0 };
						Constants.followerEnabled = 0;
						Constants.levels = new int[] { 0, 1 };
						Constants.elapsedTime = 0;
						Constants.gold = 100;
						Constants.taskProgress = null;
						Constants.taskList = null;
						Constants.score = 0;
						for (int i = 0; i < Constants.potions.length;
							i++) {
							Constants.potions[i] = 0;
						}
						Constants.mapOrder = new byte[] { 0 };
						this.canvas.switchScene(7);
						return;
					}
					// Either side key toggles between the two roles. The preview restarts at
					// action 0 and the text scroll restarts, sized to the new role's text.
					if (keyCode == -3 || keyCode == -4) {
						this.roleIndex++;
						if (this.roleIndex > 1) {
							this.roleIndex = 0;
						}
						frameCount = 0;
						this.scrollOffset = 0;
						computeScrollLimit();
					}
				}
			}
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * Drops every lazily loaded group, so the screen that owns a group reloads it on its next
	 * render. roleSprites is cleared together with roleImages, since both are created by
	 * loadRoleMenu. The cutscene map is released but mapScene is kept.
	 */
	public final void unload() {
		if (this.menuImages != null) {
			for (int i = 0; i < this.menuImages.length; i++) {
				this.menuImages[i] = null;
			}
			this.menuImages = null;
		}
		if (this.menuAnimation != null) {
			this.menuAnimation = null;
		}
		if (this.helpImages != null) {
			for (int i = 0; i < this.helpImages.length; i++) {
				this.helpImages[i] = null;
			}
			this.helpImages = null;
		}
		if (this.roleImages != null) {
			for (int i = 0; i < this.roleImages.length; i++) {
				this.roleImages[i] = null;
			}
			this.roleImages = null;
			this.roleSprites[0] = null;
			this.roleSprites[1] = null;
			this.roleSprites = null;
		}
		if (this.overlayImage != null) {
			this.overlayImage = null;
		}
		if (this.actors != null) {
			for (int i = 0; i < this.actors.length; i++) {
				this.actors[i] = null;
			}
			this.actors = null;
		}
		if (this.mapScene != null && this.mapScene.map != null) {
			this.mapScene.map.release();
		}
		// Stopping here is not lasting. update() calls play() again on its next tick while sound
		// is on.
		if (Constants.soundOn) {
			Constants.soundPlayer.stop();
		}
	}

	public final void load() {
		// A zero wipeWidth selects the cutscene. Once the wipe has grown it, load() shows the
		// title instead.
		if (Constants.wipeWidth == 0) {
			this.state = 11;
			this.mapScene = new BattleScene(this.canvas);
			try {
				this.mapScene.map =
					new TileMap("/map/map20.map", "/map/", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.actors = new ActorSprite[4];
			this.actors[0] = new ActorSprite((byte) 2);
			this.actors[0].loadAnimation("/sprite/npc001.ani", "/sprite/");
			this.actors[1] = new ActorSprite((byte) 4);
			this.actors[1].loadAnimation("/sprite/guai001.ani", "/sprite/");
			this.actors[2] = new ActorSprite((byte) 4);
			this.actors[2].loadAnimation("/sprite/guai0013.ani", "/sprite/");
			this.actors[3] = new ActorSprite((byte) 4);
			this.actors[3].loadAnimation("/sprite/npc002.ani", "/sprite/");
			// Actor i spawns at (i + 1) * width / 5, so on a 1000 px map the actors stand at 200,
			// 400, 600 and 800. The targets face left toward actor 0, which stands 5 px lower.
			int actorSpacing = this.mapScene.map.width / 5;
			this.actorLayer = new ActorLayer();
			this.actorLayer.setBounds(0, 0,
				this.mapScene.map.width, this.mapScene.map.height);
			for (int i = 0; i < this.actors.length; i++) {
				if (i > 0) {
					this.actors[i].facingLeft = true;
					this.actors[i].spawn(this.mapScene, actorSpacing
						* (i + 1), 230);
				} else {
					this.actors[i].spawn(this.mapScene, actorSpacing
						* (i + 1), 235);
				}
				this.actors[i].actionState = ActorSprite.STAND;
				this.actorLayer.add(this.actors[i]);
			}
			// The cutscene starts at step 0, with actor 0 waiting on its skill charge.
			this.overlayImage = ResourceLoader.loadImage("/game/yh.ps");
			this.storyStep = 0;
		} else {
			this.state = 10;
			loadMainMenu();
		}
		// Without a save the short list leaves out codes 1 and 2 (Continue and Challenge). With a
		// save it is loaded, and the long list starts the cursor on index 1, which is code 1.
		if (!GameCanvas.hasSaveData()) {
			this.menuActions = new int[] { 0, 3, 5, 6 };
		} else {
			GameCanvas.loadGame();
			this.menuActions = new int[] { 0, 1, 2, 3, 5, 6 };
			this.menuIndex = 1;
		}
		// The data tables and sound player are set up on both branches, before any scene that uses
		// Constants.roleTable or enemyTable.
		String roleText = ResourceLoader.readText("/game/role.txt");
		Constants.roleTable =
			ResourceLoader.readRoleTable(roleText, "role", "roleEnd", "=");
		String enemyText = ResourceLoader.readText("/enemy/enemy.txt");
		Constants.enemyTable =
			ResourceLoader.parseMatrix(enemyText, "enemy", "end", "=");
		String questText = ResourceLoader.readText("/game/quest.txt");
		Constants.taskNames =
			ResourceLoader.parseStrings(questText, "quest", "end", "=");
		Constants.taskItemNames =
			ResourceLoader.parseStrings(questText, "item", "end", "=");
		String soundText = ResourceLoader.readText("/sound/sound.txt");
		String soundPath =
			ResourceLoader.parseValue(soundText, "main");
		Constants.soundPlayer =
			new SoundPlayer(soundPath, 0, -1);
	}

	/**
	 * The first call loads /help/help.txt into the same fields the about page uses and draws
	 * nothing. Later calls draw the header, the bottom bar, the frame box and the clipped wrapped
	 * text.
	 */
	public final void drawHelp(Graphics g) {
		if (this.helpImages == null) {
			unload();
			String helpText = ResourceLoader.readText("/help/help.txt");
			String[] helpImgs =
				ResourceLoader.parseStrings(helpText, "help", "end", "=");
			if (helpImgs != null) {
				this.helpImages = new Image[helpImgs.length];
				for (int i = 0; i < this.helpImages.length; i++) {
					this.helpImages[i] =
						ResourceLoader.loadImage(helpImgs[i]);
				}
			}
			this.labels =
				ResourceLoader.parseStrings(helpText, "boxpath", "end", "=");
			if (this.labels != null) {
				this.tiles = new Image[this.labels.length][];
				for (int i = 0; i < this.tiles.length; i++) {
					this.tiles[i] =
						ResourceLoader.loadImageSet(this.labels[i]);
				}
			}
			this.helpTexts =
				ResourceLoader.readSection(helpText, "string", "end");
			if (this.helpTexts != null) {
				String body = this.helpTexts[0];
				for (int i = 1; i < this.helpTexts.length; i++) {
					body = body + "\n" + this.helpTexts[i];
				}
				this.helpTexts = null;
				this.wrappedHelpLines =
					TextRenderer.wrapText(body, TextRenderer.font,
						Constants.SCREEN_WIDTH - 40, " ,?!");
			}
			return;
		}
		g.drawImage(this.helpImages[0], 0, 0, 0);
		g.drawImage(this.helpImages[1], Constants.CENTER_X,
			0, 17);
		// The middle of three stacked bands from helpImages[5] forms the bottom-right bar,
		// matching the about page.
		DrawUtil.drawRegion(this.helpImages[5],
			Constants.SCREEN_WIDTH - this.helpImages[5].getWidth(),
			Constants.SCREEN_HEIGHT
				- this.helpImages[5].getHeight() / 3,
			this.helpImages[5].getWidth(), this.helpImages[5]
				.getHeight() / 3, 0,
			this.helpImages[5].getHeight() / 3, g);
		g.drawImage(this.helpImages[6], Constants.SCREEN_WIDTH,
			Constants.SCREEN_HEIGHT
				- this.helpImages[5].getHeight() / 3 + 3, 40);
		g.drawImage(this.helpImages[7],
			Constants.SCREEN_WIDTH
				- this.helpImages[5].getWidth() + 3,
			Constants.SCREEN_HEIGHT, 40);
		g.drawImage(this.helpImages[4], Constants.CENTER_X,
			this.helpImages[1].getHeight(), 17);
		DrawUtil.drawImageBox(this.tiles[0], 15,
			this.helpImages[1].getHeight()
				+ this.helpImages[4].getHeight(),
			Constants.SCREEN_WIDTH - 30,
			Constants.SCREEN_HEIGHT - this.helpImages[1].getHeight()
				- this.helpImages[4].getHeight()
				- this.helpImages[5].getHeight() / 3,
			g);
		// The clip keeps the scrolling help text below the header. It is reset to the full screen
		// after drawing.
		g.setClip(
			0,
			this.helpImages[1].getHeight() + 20,
			Constants.SCREEN_WIDTH,
			Constants.SCREEN_HEIGHT
				- this.helpImages[1].getHeight()
				- this.helpImages[2].getHeight() / 2 - 20);
		TextRenderer.drawWrapped(g, this.wrappedHelpLines, 25,
			this.helpImages[1].getHeight()
				+ this.helpImages[4].getHeight() + 10,
			Constants.SCREEN_WIDTH - 50, TextRenderer.font, 0xffffff,
			0, 0);
		g.setClip(0, 0, Constants.SCREEN_WIDTH,
			Constants.SCREEN_HEIGHT);
	}

	/**
	 * Uses no instance state. It draws the question centred and the two answer labels at the
	 * bottom-left and bottom-right corners, for keys -6 and -7 as onKeyPressed reads them.
	 */
	public static void drawSoundPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Constants.SCREEN_WIDTH,
			Constants.SCREEN_HEIGHT);
		g.setColor(0xffffff);
		g.setFont(TextRenderer.font);
		g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
			Constants.CENTER_X, Constants.CENTER_Y, 33);
		g.drawString("\u662f", 5, Constants.SCREEN_HEIGHT - 5, 36);
		g.drawString("\u5426", Constants.SCREEN_WIDTH - 5,
			Constants.SCREEN_HEIGHT - 5, 40);
	}

	/**
	 * Menu images come from the "menu" section via the inherited lines field. The same backdrop
	 * animation serves both the title and the main menu.
	 */
	private void loadMainMenu() {
		String menuText = ResourceLoader.readText("/menu/mainmenu.txt");
		this.lines =
			ResourceLoader.parseStrings(menuText, "menu", "menuEnd", "=");
		if (this.lines != null) {
			this.menuImages = new Image[this.lines.length];
			for (int i = 0; i < this.lines.length; i++) {
				this.menuImages[i] = ResourceLoader.loadImage(this.lines[i]);
			}
		}
		this.menuAnimation =
			ResourceLoader.loadAnimation(true, "/menu/xingdh.ani",
				"/menu/", (byte) 0, 0, Constants.CENTER_X, 0);
	}

	/**
	 * Loads the role page's images, one text array per role from the "inf" section, and the two
	 * preview sprites. It then resets to role 0 and sizes its scroll, which needs roleInfoTexts[0]
	 * to exist.
	 */
	private void loadRoleMenu() {
		String menuText = ResourceLoader.readText("/menu/rolemenu.txt");
		String[] menuTexts =
			ResourceLoader.parseStrings(menuText, "menu", "menuEnd", "=");
		this.roleInfoTexts =
			ResourceLoader.readRoleTable(menuText, "inf", "end", "=");
		if (menuTexts != null) {
			this.roleImages = new Image[menuTexts.length];
			for (int i = 0; i < this.roleImages.length; i++) {
				this.roleImages[i] = ResourceLoader.loadImage(menuTexts[i]);
			}
		}
		this.roleSprites = new Animation[2];
		this.roleSprites[0] =
			new Animation("/sprite/npc001.ani", "/sprite/");
		this.roleSprites[1] =
			new Animation("/sprite/npc002.ani", "/sprite/");
		this.roleIndex = 0;
		this.scrollOffset = 0;
		computeScrollLimit();
	}

	/**
	 * Sums the wrapped height of each line of the current role's text at SCREEN_WIDTH - 40, the
	 * width it is drawn at. It then adds the 80 px window height, so the text scrolls fully out
	 * before restarting.
	 */
	private void computeScrollLimit() {
		this.scrollLimit = 0;
		for (int i = 0; i < this.roleInfoTexts[this.roleIndex].length; i++) {
			this.scrollLimit +=
				TextRenderer.getTextHeight(
					this.roleInfoTexts[this.roleIndex][i],
					TextRenderer.font, Constants.SCREEN_WIDTH - 40);
		}
		this.scrollLimit += 80;
	}
}
