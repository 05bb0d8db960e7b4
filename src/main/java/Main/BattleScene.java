/*
 * Drives a MIDP map-and-battle scene. The state byte selects what render, update and onKeyPressed
 * do, switching between play, timed mode, tutorial, scripted events, talk, menus, upgrades, help,
 * the sound prompt and the result screens. loadMapData parses the text files of the current map
 * and sub-map and builds NPCs or enemies, and loadMapAssets then loads images, animations and
 * layers and fills the ActorLayer. Overlays free the map assets through unloadSceneAssets, and
 * render reloads them on the next frame in which it finds hudImages null. Progress such as map,
 * sub-map, seconds, tasks, gold, potions and levels lives in static Constants fields that this
 * class reads and writes.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActorLayer;
import unnamed.ActorSprite;
import unnamed.Animation;
import unnamed.Constants;
import unnamed.Dialog;
import unnamed.DrawUtil;
import unnamed.Effect;
import unnamed.Enemy;
import unnamed.EventManager;
import unnamed.KeyMapper;
import unnamed.Layer;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.TextRenderer;
import unnamed.TileMap;

/**
 * Extends Scene, from which it uses canvas, frameCount, images, tiles, lines and labels, none of
 * which is declared here. Several overlays load into those shared fields in turn, so each
 * overlay's release method must run before the next one loads.
 */
public final class BattleScene extends Scene {				// 战斗场景

    // 场景状态：0 地图，1 任务/状态面板，2 教学，3 事件，4 交谈菜单，6 游戏菜单，7 结算，8 强化，9 帮助，10 音效设置，11 限时模式，12 游戏结束
    public byte state;

    // 键盘事件管理
    private int lastKey = 0;                            // 上次按下的键

    /**
     * A null value marks the map assets as unloaded: render reloads them, while update and
     * onKeyPressed return early. Entry 0 is the cut-in image for the player's kind, taken from
     * lines[0] or lines[1]. Every later entry i comes from lines[i + 1], so this array is one
     * shorter than lines.
     */
    public Image[] hudImages;
    /**
     * Loaded by update when the tutorial starts. Its single image is a strip of 12 columns by 2
     * rows, and render draws only the top row.
     */
    private Image[] tutorialImages;                                // 教学状态图片
    // 教学提示文字，按教学步骤索引
    private String[] tipTexts = {"请根据箭头提示进行移动", "请根据箭头提示进行移动", "请根据箭头提示进行移动",
            "请根据箭头提示进行移动", "请根据按键提示进行移动", "请根据按键提示进行移动", "按5进行攻击", "按5进行攻击",
            "按5进行攻击", "按*使用技能", "按*使用技能", "按#使用技能"};
    // 教学提示图片的帧号，按教学步骤索引
    private byte[] tipFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    // 地图相关
    public TileMap map = null;
    /**
     * Read from the "path" key of the room file. It is passed to the TileMap constructor only
     * while map is null, so a new path takes effect only after unloadSceneAssets has dropped the
     * old map.
     */
    private String mapPath = null;
    // 场景精灵和角色
    public ActorSprite[] characters;
    public ActorSprite player;
    /**
     * The room's "pos" values as x,y pairs indexed by spawnSide: side 0 uses entries 0 and 1, side
     * 1 uses entries 2 and 3.
     */
    private int[] positions;
    /**
     * Runs parallel to enemyPositions. update compacts both when an enemy's animation is cleared.
     * render and drawHud treat a null array as a cleared room, which shows the portal and the
     * blinking hint.
     */
    public Enemy[] enemies;
    /**
     * Indexed by type slot, the third column of an enemyPositions row, not by enemy index.
     */
    public Image[] enemyFaces;
    /**
     * Rebuilt by each loadMapAssets call and set to null by unloadSceneAssets. Its update call
     * happens inside render, so sprites advance once per drawn frame.
     */
    public ActorLayer spriteManager;
    // 特效相关
    public Animation[] effectAnimations;
    /**
     * render translates the tile map by this amount and negates it at the end of each frame. A
     * non-zero value therefore alternates between +n and -n, which shakes the map sideways; zero
     * stays still.
     */
    public int shakeOffset;
    public Dialog dialog;
    /**
     * Loaded from the "back" key of game.txt and tiled across the whole screen behind the game
     * menu.
     */
    private Image tileBackground;
    private String backgroundPath;
    /**
     * Picked from scenePaths by currentMap. It is not loaded on map 5, which shows backImage
     * instead.
     */
    private Image sceneImage;
    private String[] scenePaths;
    private String[] numberImagePaths;

    /**
     * Rows are {x, y, type slot}, and the slot indexes enemyIds, enemyAnims and enemyFaces. update
     * removes rows together with their enemies, and spawnEnemy appends a row before it appends the
     * enemy, so the two arrays stay aligned.
     */
    public int[][] enemyPositions;
    /**
     * Enemy type ids read from the room's "id" key or appended by spawnEnemy. loadMapAssets
     * rewrites id 1 to 1 - roleId, so that entry picks the roleTable row of the role the player
     * did not choose.
     */
    public int[] enemyIds;
    public Animation[] enemyAnims;
    /**
     * Rows are {x, y, index into spriteIds and spriteAnims}. Several NPCs may share one loaded
     * animation through the same index.
     */
    public int[][] characterPositions;
    public int[] spriteIds;
    public Animation[] spriteAnims;
    private String[] spritePaths;
    /**
     * Rows are indexed by the same item number as layerItems, so each layer gets the block row of
     * the image or animation it draws.
     */
    private int[][] blocks;
    private String[] effectPaths;
    /**
     * Taken from the room's "fight" flag. Zero builds NPCs, any other value builds enemies, and
     * timed mode always sets it to 1.
     */
    private byte fightFlag;

    public Image[] bloodImages;
    private String[] bloodPaths;
    /**
     * Images and animations in spritePaths order. loadMapAssets casts aniLayer entries to
     * Animation and bgLayer entries to Image, so aniLayer rows must name ".ani" items and bgLayer
     * rows ".ps" items.
     */
    private Vector<Object> layerItems;
    /**
     * Animation layers come first, then background layers. Each frame render draws every layer
     * exactly once: before the sprites when player.y >= depthY (y > depthY - 1 for integers),
     * otherwise after them, so a layer covers the player only while the player is above its depth
     * line.
     */
    public Layer[] layers;
    private int[][] aniLayerData;
    private int[][] bgLayerData;
    /**
     * Drawn only while the room has no enemies. Its placement matches the exits that update
     * checks.
     */
    private Animation portalAni;
    public Effect[] effects;
    /**
     * Loaded only for maps 1, 4 and 5, and tiled across the map width by render.
     */
    private Image backImage;
    /**
     * Loaded only on map 0.
     */
    private Animation haiguangAni;
    // 菜单和界面
    private GameScreen helpScreen;
    private GameOverScene gameOverScene;
    private boolean talking = false;                    // 是否在交谈中
    /**
     * Shared by every menu, each of which keeps its own range: the game menu uses 0..3, the
     * task/status panel 0..1, the talk menu 0..1 (0..2 when talkType is 5), and the upgrade screen
     * 0 for closed and 1..4 for the attribute chosen.
     */
    private byte menuCursor = 0;                        // 菜单光标位置
    /**
     * A value of -1 means no event: confirming "talk" then shows a fixed dialog line instead of
     * starting an event.
     */
    public byte eventId = 0;                            // 当前事件标识
    /**
     * Shown as a dialog when the talk menu's second row is confirmed.
     */
    public String talkLine;
    /**
     * Passed to Dialog.setup. A value of 5 adds the third talk-menu row, which opens the upgrade
     * screen.
     */
    public byte talkType;
    private String[] menuPaths;                        // 菜单路径数组
    private Image[] menuImages;                        // 菜单图像集合
    private String[] numPaths;                        // 数字图像路径

    private Image[] gameOverImages = null;                // 游戏结束图像集合
    /**
     * Five {x, y} rows, one for each line on the result screens.
     */
    private int[][] gameOverPos = null;                      // 游戏结束坐标
    /**
     * 0..4, set by computeRank. It selects one of five rows of the rank image.
     */
    private int rankIndex;
    private Image[] levelUpImages = null;
    /**
     * Plays once for each purchase. drawLevelUp stops it on its last frame.
     */
    private Animation levelUpAni = null;                         // 升级动画
    /**
     * While true, a new purchase is refused and -7 does not leave the upgrade screen.
     */
    private boolean levelUpAniPlaying = false;                 // 升级动画播放状态
    /**
     * Drawn as rows 1..4 of the attribute box. The chosen row's menuCursor value, 1..4, is what
     * gets appended to Constants.levels.
     */
    private String[] attrNames = {"攻击力", "生命上限", "暴击率", "回蓝率"};

    /**
     * Width of each black side bar. drawFadeBars adds 8 per call, and both result screens wait
     * until it reaches centerX.
     */
    public int fadeWidth = 0;
    /**
     * While true, state 3 draws the closing side bars under the event letterbox.
     */
    public boolean pendingEvent = false;

    /**
     * Only stores the canvas. Sprites, dialog, event manager and assets are all created in load().
     */
    public BattleScene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // 渲染游戏画面
    public final void render(Graphics g) {
        // Task/status panel. It draws over a white fill and never shows the map.
        if (state == 1) {
            fillScreen(g, 0xFFFFFF);
            // Page 0 is the task list and page 1 the status panel; -6 toggles between them.
            if (menuCursor == 0) {
                // 任务面板
                if (menuImages == null) {
                    unloadSceneAssets();
                    loadMenuAssets();
                } else {
                    // Anchors for drawImage: 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is
                    // BOTTOM|RIGHT, so these four images form the header and the two bottom
                    // corners.
                    g.drawImage(menuImages[0], 0, 0, 0);
                    g.drawImage(menuImages[1], Constants.centerX, 0, 17);
                    g.drawImage(menuImages[2], 0, Constants.screenHeight, 36);
                    g.drawImage(menuImages[3], Constants.screenWidth, Constants.screenHeight, 40);
                    g.drawImage(menuImages[18], Constants.centerX, menuImages[1].getHeight(), 17);
                    // Draws width / tileWidth + 1 copies so that the last one overhangs the right
                    // edge. For example, a 240-wide screen and a 50-wide tile give 5 copies
                    // covering 250 px.
                    for (int i = 0; i < Constants.screenWidth / menuImages[4].getWidth() + 1; i++) {
                        g.drawImage(menuImages[4], menuImages[4].getWidth() * i, Constants.screenHeight - 3, 0);
                    }

                    // menuImages[6] holds three stacked rows; source y = h / 3 selects the middle
                    // one.
                    DrawUtil.drawRegion(menuImages[6], Constants.screenWidth - menuImages[6].getWidth(), Constants.screenHeight - menuImages[6].getHeight() / 3, menuImages[6].getWidth(), menuImages[6].getHeight() / 3, 0, menuImages[6].getHeight() / 3, g);
                    g.drawImage(menuImages[22], Constants.screenWidth, Constants.screenHeight - menuImages[6].getHeight() / 3 + 3, 40);
                    g.drawImage(menuImages[23], Constants.screenWidth - menuImages[6].getWidth() + 3, Constants.screenHeight, 40);

                    // menuImages[21] holds two rows, and menuCursor (0 or 1) picks which is shown,
                    // so the tab strip marks the current page.
                    DrawUtil.drawRegion(menuImages[21], 0, Constants.screenHeight - menuImages[21].getHeight() / 2, menuImages[21].getWidth(), menuImages[21].getHeight() / 2, 0, menuImages[21].getHeight() / 2 * menuCursor, g);
                    g.drawImage(menuImages[2], 0, Constants.screenHeight - menuImages[21].getHeight() / 2 + 3, 36);
                    g.drawImage(menuImages[3], menuImages[21].getWidth() - 3, Constants.screenHeight, 36);

                    if (Constants.taskList != null) {
                        g.setColor(0);

                        // Only the first two tasks are drawn. Task rows read as [name index, kind,
                        // role or item index, target, save slot], and kind 0 shows just the name,
                        // kind 1 a role count and kind 2 an item count.
                        for (int i = 0; i < Constants.taskList.length && i <= 1; i++) {
                            String text = "";
                            if (Constants.taskProgress[i] >= Constants.taskList[i][3]) {
                                text = "(完成)";
                            }

                            if (Constants.taskList[i][1] == 0) {
                                // Each task block sits below the previous one by the wrapped
                                // height of the name plus three font lines. The header and the
                                // progress line are not measured; they are covered by that
                                // allowance.
                                TextRenderer.drawText(g, "任务" + (i + 1) + "\n" + Constants.taskNames[Constants.taskList[i][0]] + "\n" + text, 20, menuImages[1].getHeight() + 10 + (TextRenderer.getTextHeight(Constants.taskNames[Constants.taskList[i][0]], TextRenderer.font, Constants.screenWidth - 40) + 3 * TextRenderer.font.getHeight()) * i, Constants.screenWidth - 40, 0, 0, TextRenderer.font);
                            } else if (Constants.taskList[i][1] == 1) {
                                TextRenderer.drawText(g, "任务" + (i + 1) + "\n" + Constants.taskNames[Constants.taskList[i][0]] + "\n" + Constants.roleTable[Constants.taskList[i][2]][0] + " " + Constants.taskProgress[i] + "/" + Constants.taskList[i][3] + " " + text, 20, menuImages[1].getHeight() + 10 + (TextRenderer.getTextHeight(Constants.taskNames[Constants.taskList[i][0]], TextRenderer.font, Constants.screenWidth - 40) + 3 * TextRenderer.font.getHeight()) * i, Constants.screenWidth - 40, 0, 0, TextRenderer.font);
                            } else if (Constants.taskList[i][1] == 2) {
                                TextRenderer.drawText(g, "任务" + (i + 1) + "\n" + Constants.taskNames[Constants.taskList[i][0]] + "\n" + Constants.taskItemNames[Constants.taskList[i][2]] + " " + Constants.taskProgress[i] + "/" + Constants.taskList[i][3] + " " + text, 20, menuImages[1].getHeight() + 10 + (TextRenderer.getTextHeight(Constants.taskNames[Constants.taskList[i][0]], TextRenderer.font, Constants.screenWidth - 40) + 3 * TextRenderer.font.getHeight()) * i, Constants.screenWidth - 40, 0, 0, TextRenderer.font);
                            }
                        }
                    }
                }
            } else {
                drawStatusPanel(g);
            }
        } else if (state == 7) {
            // The timed results screen waits until the fade bars have closed, and the same applies
            // to the game-over screen.
            if (Constants.gameMode == 11) {
                if (fadeWidth < Constants.centerX) {
                    drawFadeBars(g, 1);
                } else {
                    drawGameLimit(g);
                }
            } else {
                // Draws nothing on its first call; it loads the result assets first.
                drawGameOver(g);
            }
        } else if (state == 12) {
            if (fadeWidth < Constants.centerX) {
                drawFadeBars(g, 1);
            } else {
                // Entered only once the bars have met in the middle, the same gate that the key
                // handler for state 12 uses.
                gameOverScene.render(g);
            }
        } else if (state == 8) {
            drawLevelUp(g);
        } else if (state == 9) {
            helpScreen.drawHelp(g);
        } else if (state == 10) {
            GameScreen.drawSoundPrompt(g);
        } else {
            // Map branch. The layers are drawn back to front: background image, scene image,
            // ambient animation, tile background, layers behind the player, portal, sprites,
            // layers in front, tile foreground, effects, markers and overlays.
            fillScreen(g, 0x000000);
            // When an overlay freed the map, this frame reloads everything, recentres the view on
            // the player and shows only black.
            if (hudImages == null) {
                loadMapAssets();
                map.scrollTo(player.x, player.y);
                return;
            }

            if (backImage != null) {
                // Number of copies is ceil(map.width / imageWidth). For example, a 500-wide map
                // and a 240-wide image give 2 remainder 20, so 3 copies.
                int cnt = map.width / backImage.getWidth();
                if (map.width % backImage.getWidth() != 0) {
                    cnt++;
                }

                for (int i = 0; i < cnt; i++) {
                    // On map 5 the back image scrolls with the map; elsewhere it stays fixed 26 px
                    // from the top.
                    if (Constants.currentMap == 5) {
                        g.drawImage(backImage, backImage.getWidth() * i - map.scrollX, 0, 0);
                    } else {
                        g.drawImage(backImage, backImage.getWidth() * i, 0x1A, 0);
                    }
                }
            }

            if (sceneImage != null) {
                int cnt = map.width / sceneImage.getWidth();
                if (map.width % sceneImage.getWidth() != 0) {
                    cnt++;
                }

                for (int i = 0; i < cnt; i++) {
                    // The scene image scrolls with the map only on maps 1 and 4; on other maps it
                    // stays fixed to the screen.
                    if (Constants.currentMap != 1 && Constants.currentMap != 4) {
                        g.drawImage(sceneImage, sceneImage.getWidth() * i, 0, 0);
                    } else {
                        g.drawImage(sceneImage, sceneImage.getWidth() * i - map.scrollX, 0, 0);
                    }
                }
            }

            if (haiguangAni != null) {
                // Rendering and stepping happen together here, so this animation advances once per
                // drawn frame.
                haiguangAni.render(g);
                haiguangAni.update();
            }

            // The shake offset is applied to the tile layers only; the back images and the sprites
            // do not move with it.
            g.translate(shakeOffset, 0);
            map.renderBackground(g);
            g.translate(-shakeOffset, 0);
            if (layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    if (player.y > layers[i].depthY - 0x01) {
                        layers[i].render(g);
                    }
                }
            }

            // 无敌人时渲染传送门动画
            if (enemies == null && state != 11) {
                if (Constants.currentMap == 3) {
                    // Map 3 has a single portal at the map's horizontal centre, 20 px below a
                    // third of the screen height, which lines up with the centre exit test in
                    // update (within 20 px of the centre and y < screenHeight / 3 + 30).
                    portalAni.setPosition(map.width / 2 - map.scrollX, Constants.screenHeight / 3 + 20 - map.scrollY);
                    portalAni.render(g);
                    portalAni.update();
                } else {
                    // Other maps draw one portal at each map edge at four fifths of the map
                    // height; these match the edge exits at x < 12 and x > map.width - 12.
                    portalAni.setPosition(-map.scrollX, map.height * 4 / 5 - map.scrollY);
                    portalAni.render(g);
                    portalAni.setPosition(map.width - map.scrollX, map.height * 4 / 5 - map.scrollY);
                    portalAni.render(g);
                    portalAni.update();
                }
            }

            spriteManager.update();
            spriteManager.render(g, 0, 0);
            if (layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    if (player.y < layers[i].depthY) {
                        layers[i].render(g);
                    }
                }
            }

            g.translate(shakeOffset, 0);
            map.renderForeground(g);
            g.translate(-shakeOffset, 0);
            if (effects != null) {
                for (int i = 0; i < effects.length; i++) {
                    effects[i].render(g);
                }
            }

            if (characters != null) {
                for (int i = 0; i < characters.length; i++) {
                    // Marks each talkable NPC: a kind-4 character whose animIndex is set gets
                    // effect animation 3 drawn 50 px above its position, raised a further 20 px
                    // for every index except 1.
                    if (characters[i].animIndex != -1 && characters[i].kind == 4) {
                        int offsetY = 0;
                        if (i != 0x01) {
                            offsetY = 0x14;
                        }

                        effectAnimations[3].setPosition(characters[i].x - map.scrollX, characters[i].y - map.scrollY - 0x32 - offsetY);
                        effectAnimations[3].render(g);
                        effectAnimations[3].update();
                    }
                }
            }

            if (player.cutInShowing) {
                // The cut-in's right edge, anchored at the bottom, is at (20 - skillCharge) *
                // screenWidth / 10. A charge of 20 puts it at x 0, off screen to the left, and a
                // charge of 10 puts it at the right edge, so the image slides in as the charge
                // falls.
                g.drawImage(hudImages[0], (20 - player.skillCharge) * Constants.screenWidth / 10, player.y - 0x32, 40);
            }

            if (state == 0) {
                drawHud(g);
            } else if (state == 11) {
                // 限时模式计时
                DrawUtil.drawNumber(g, Constants.elapsedTime / 60, Constants.screenWidth - images[0].getWidth() / 5 - images[3].getWidth(), 10, images[0], images[0].getWidth() / 10, images[0].getHeight(), 24);
                g.drawImage(images[3], Constants.screenWidth - images[0].getWidth() / 10 * 3, 13, 24);
                DrawUtil.drawNumber(g, Constants.elapsedTime % 60, Constants.screenWidth, 10, images[0], images[0].getWidth() / 10, images[0].getHeight(), 24);
                drawHud(g);
            } else if (state == 2) {
                // 教学提示
                drawHud(g);
                // tiles[0] is the box set loaded with the tutorial strip in update.
                DrawUtil.drawImageBox(tiles[0], 0, 0, Constants.screenWidth, 80, g);
                // tipTexts and tipFrames both have 12 entries, so tutorialStep must stay within
                // 0..11.
                TextRenderer.drawText(g, tipTexts[Constants.tutorialStep], 10, 10, Constants.screenWidth - 20, 0, 0xFFFFFF, TextRenderer.font);
                // Cells are one twelfth of the strip wide and half its height; the column comes
                // from the step and the row is always the top one. The tip is drawn 70 px above
                // the player in screen coordinates.
                DrawUtil.drawRegion(tutorialImages[0], player.x - map.scrollX, player.y - map.scrollY - 70, tutorialImages[0].getWidth() / 12, tutorialImages[0].getHeight() / 2, tutorialImages[0].getWidth() / 12 * tipFrames[Constants.tutorialStep], 0, g);
            } else if (state == 6) {
                drawHud(g);
                drawGameMenu(g);
            } else if (state == 4) {
                drawHud(g);
                if (talking) {
                    dialog.render(g);
                } else {
                    drawTalkMenu(g);
                }
            } else if (state == 3) {
                if (pendingEvent) {
                    drawFadeBars(g, 1);
                }
                // Letterbox bars 40 px high at top and bottom frame the event view.
                g.setColor(0x000000);
                g.fillRect(0, 0, Constants.screenWidth, 40);
                g.fillRect(0, Constants.screenHeight - 0x28, Constants.screenWidth, 0x28);
                if (dialog != null) {
                    dialog.render(g);
                }

                if (Constants.eventManager.eventImage != null) {
                    // Uses the same sliding formula as the player's cut-in, driven by the first
                    // enemy's skillCharge, so an event image needs at least one enemy present.
                    g.drawImage(Constants.eventManager.eventImage, (20 - enemies[0].skillCharge) * Constants.screenWidth / 10, enemies[0].y - 0x32, 40);
                }
            }
        }

        // Flips the sign each frame, even when the frame drew an overlay, so the shake keeps
        // alternating.
        shakeOffset = -shakeOffset;
    }

    // 更新游戏逻辑
    public final void update() {
        // frameCount runs 0..1000 and wraps. It drives stamina regeneration and the HUD blink,
        // both of which use frameCount modulo small numbers.
        frameCount++;
        if (frameCount > 1000) {
            frameCount = 0;
        }

        // Overlays other than the tutorial and events run no logic at all: the second counter,
        // enemies and regeneration all pause.
        if (state != 0 && state != 11) {
            if (state == 2) {
                // Holding any key other than attack cancels an attack into walking, the same as
                // during play.
                if (player.actionState == ActorSprite.ATTACK && lastKey != 0 && lastKey != -5) {
                    player.frameIndex = 0;
                    player.setState(ActorSprite.WALK);
                }
                player.tick();
            } else if (state == 3) {
                if (dialog != null) {
                    dialog.update();
                }

                // Once the event manager clears eventRunning, play resumes in state 0.
                if (!Constants.eventRunning) {
                    state = 0;
                    return;
                }
                // 对话框空闲时推进自动事件
                if (Constants.eventManager.autoStart && !dialog.isBusy()) {
                    Constants.eventManager.update();
                }
            }
        } else {
            // The counter adds at most one second per update and then rebases to now, so a late
            // frame drops the excess. For example, a 1500 ms gap counts as one second and the
            // remaining 500 ms is lost.
            Constants.nowMillis = System.currentTimeMillis();
            if (Constants.nowMillis - Constants.lastSecondMillis > 1000L) {
                Constants.elapsedTime++;
                Constants.lastSecondMillis = Constants.nowMillis;
            }

            // Nothing spawns while an overlay has let the map go; render reloads it first.
            if (state == 11 && hudImages != null) {
                // Spawning is tied to the second counter, not to time passed. A spawn is requested
                // once, as elapsedTime turns a multiple of 5. During minute 4 (240..299
                // s) it is a multiple of 20 instead.
                if (Constants.elapsedTime / 60 != 4) {
                    // lastSecondMillis equals nowMillis only on the update where the counter has
                    // just ticked, so each qualifying second spawns exactly once. For example, at
                    // 300 s minute 5 begins and spawning returns to every 5 seconds.
                    if (Constants.elapsedTime % 5 == 0 && Constants.lastSecondMillis == Constants.nowMillis) {
                        spawnEnemy();
                    }
                } else if (Constants.elapsedTime % 20 == 0 && Constants.lastSecondMillis == Constants.nowMillis) {
                    spawnEnemy();
                }

                // This test stays true for every update during that whole second, so the loop
                // below can run many times. An animation slot counts as unused when no live enemy
                // has the typeId slot + 6.
                if (Constants.elapsedTime % 60 == 0) {
                    if (Constants.elapsedTime / 60 <= 11 && enemies != null) {
                        for (int i = 0; i < enemyAnims.length; i++) {
                            if (enemyAnims[i] != null) {
                                boolean flag = true;

                                for (int j = 0; j < enemies.length; j++) {
                                    if (enemies[j] != null && enemies[j].typeId == i + 6) {
                                        flag = false;
                                    }
                                }

                                if (flag) {
                                    enemyAnims[Constants.elapsedTime / 60 - 1] = null;
                                    System.out.println("remove ani ");
                                }
                            }
                        }
                    }
                }
            }

            // Nothing below runs until render has reloaded the map assets.
            if (hudImages == null) {
                return;
            }

            // Starts the tutorial on the first play frame while the step is 0, loading the tip
            // strip and the box tiles into the inherited tiles field. The tutorial only ever exits
            // at step 4 or 11, so it does not start again by itself.
            if (Constants.tutorialStep == 0) {
                state = 2;
                tutorialImages = new Image[1];
                tutorialImages[0] = ResourceLoader.loadImage("/ui/jiaoxue.ps");
                tiles = new Image[1][];
                tiles[0] = ResourceLoader.loadImageSet("/ui/renwu");
                Constants.tutorialStep = 0;
            }

            // An empty or null array counts as a cleared room and takes the else branch below.
            if (enemies != null && enemies.length > 0) {
                // Enemies are frozen while the player's skill cut-in is showing.
                if (!player.cutInShowing) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            enemies[i].update();
                            // An enemy whose animation has been cleared is dropped from the
                            // ActorLayer, from enemies and from enemyPositions at the same index,
                            // which keeps the two arrays aligned. The enemy shifted into slot i is
                            // first updated on the next frame.
                            if (enemies[i].animation == null) {
                                System.out.println("enemys = " + enemies.length);
                                spriteManager.remove(enemies[i]);
                                enemies[i] = null;
                                enemies = Enemy.remove(enemies, i);
                                enemyPositions = ResourceLoader.removeRow(enemyPositions, i);
                            }

                            // When the last enemy goes, the array becomes null and this frame ends
                            // before the player is ticked.
                            if (enemies == null) {
                                return;
                            }
                        }
                    }
                }
            } else {
                // A pending automatic event starts as soon as the room is cleared. Zeroing
                // fightTimer hides the enemy HP panel, because drawHud requires it to be positive.
                if (Constants.eventManager.autoStart && Constants.eventRunning) {
                    player.fightTimer = 0;
                    Constants.eventManager.startMode = 0x01;
                    Constants.eventManager.reset(0);
                    state = 3;
                }

                // 到达出口时切换子地图
                if (Constants.currentMap == 3) {
                    // Map 3 exits through the central portal rather than the side edges.
                    if (player.x > map.width / 2 - 0x14 && player.x < map.width / 2 + 0x14 && player.y < Constants.screenHeight / 3 + 0x1E) {
                        // Moving forward enters sub-map + 1 at spawn side 0 (left pair, facing
                        // right). Past the stage's last sub-map the sub-map resets to 0 and the
                        // stage ends: map 2 returns to scene 11 and other maps show the results
                        // (state 7).
                        if (Constants.subMap < Constants.stageLength[Constants.currentMap]) {
                            Constants.subMap++;
                            Constants.spawnSide = 0;
                            // Only the data is loaded here. loadMapAssets runs on the next render,
                            // which finds hudImages null, so the old assets must be freed first or
                            // the next render would keep drawing them.
                            unloadSceneAssets();
                            loadMapData();
                        } else {
                            Constants.subMap = 0;
                            if (Constants.currentMap == 2) {
                                canvas.switchScene(11);
                            } else {
                                state = 7;
                            }
                        }
                    }
                } else if (player.x < 0x0C) {
                    if (Constants.subMap > 0) {
                        Constants.subMap--;
                        Constants.spawnSide = 1;
                        unloadSceneAssets();
                        loadMapData();
                    } else {
                        canvas.switchScene(11);
                    }
                } else if (player.x > map.width - 0x0C) {
                    if (Constants.subMap < Constants.stageLength[Constants.currentMap]) {
                        Constants.subMap++;
                        Constants.spawnSide = 0;
                        unloadSceneAssets();
                        loadMapData();
                    } else {
                        Constants.subMap = 0;
                        if (Constants.currentMap == 2) {
                            canvas.switchScene(11);
                        } else {
                            state = 7;
                        }
                    }
                }
            }

            if (player.actionState == ActorSprite.ATTACK && lastKey != 0 && lastKey != -5) {
                player.frameIndex = 0;
                player.setState(ActorSprite.WALK);
            }
            player.tick();
            // Regeneration adds 4 every regenPeriod frames and may overshoot by up to 3. The else
            // branch clamps it on the next frame: for example, max 100 and stamina 98 become 102
            // and then 100.
            if (player.stamina < player.maxStamina) {
                if (frameCount % player.regenPeriod == 0) {
                    player.stamina += 4;
                }
            } else {
                player.stamina = player.maxStamina;
            }

            if (characters != null) {
                for (int i = 0; i < characters.length; i++) {
                    if (characters[i] != null) {
                        characters[i].tick();
                    }
                }
            }

            if (effects != null) {
                // Iterates backwards so that removing a dead effect does not shift one that has
                // not been checked yet.
                for (int i = effects.length - 0x01; i >= 0; i--) {
                    if (!effects[i].alive) {
                        effects = Effect.remove(effects, i);
                    }
                }
            }
        }

        // Runs every update in every state, so toggling the sound flag takes effect on the next
        // frame.
        if (Constants.soundOn) {
            Constants.soundPlayer.play();
        } else {
            Constants.soundPlayer.stop();
        }
    }

    // 处理键盘输入
    public final void onKeyPressed(int key) {
        // 将原始按键映射为索引键码
        lastKey = KeyMapper.map(key);

        // Play controls. Keys are ignored while the map assets are unloaded, so nothing acts on
        // sprites that have no animation.
        if (state == 0 || state == 11) {
            if (hudImages == null) {
                return;
            }

            switch (lastKey) {
                case -7:
                    // This break still leads to the final return; state 1 loads its own assets on
                    // the next render.
                    state = 1;
                    break;
                case -6:
                    state = 6;
                    return;
                // The confirm key has a fixed priority: first talk when an NPC is in reach, then
                // start an attack, then cast the charged skill if the player is already attacking.
                case -5:
                    if (player.talkReady) {
                        state = 4;
                        player.talkReady = false;
                        return;
                    }

                    if (player.actionState != ActorSprite.ATTACK) {
                        player.setState(ActorSprite.ATTACK);
                        player.frameIndex = 0;
                        return;
                    }

                    if (player.skillCharge != 0) {
                        player.castSkill();
                        player.actionCounter = 0;
                        return;
                    }
                    break;
                // Directions map onto attackDirection as follows: -4 gives 3, -3 gives 2, -2 gives
                // 0 and -1 gives 1. The tutorial uses the same mapping.
                case -4:
                    player.setState(ActorSprite.WALK);
                    player.attackDirection = 3;
                    return;
                case -3:
                    player.setState(ActorSprite.WALK);
                    player.attackDirection = 2;
                    return;
                case -2:
                    player.setState(ActorSprite.WALK);
                    player.attackDirection = 0;
                    return;
                case -1:
                    player.setState(ActorSprite.WALK);
                    player.attackDirection = 1;
                    return;
                case Canvas.KEY_POUND:
                    // Stamina thresholds: # needs at least 100 for skill 11, * at least 150 for
                    // skill 12, and 0 at least 250 for skill 13 (kinds 1 and 3). Failing a
                    // threshold only sets insufficientMp.
                    if (player.stamina > 99) {
                        player.skillId = 11;
                        player.setState(ActorSprite.SKILL);
                        return;
                    }
                    player.insufficientMp = true;
                    return;
                case Canvas.KEY_STAR:
                    if (player.stamina > 149) {
                        player.skillId = 12;
                        player.setState(ActorSprite.SKILL);
                        return;
                    }
                    player.insufficientMp = true;
                    return;
                case Canvas.KEY_NUM0:
                    // For kinds other than 1 and 3, key 0 casts skill 9 only with more than two
                    // party members and full stamina, and records the second it was used in
                    // cooldownStart.
                    if (player.kind != 3 && player.kind != 1) {
                        if (Constants.partyMembers.length > 0x02 && player.stamina == player.maxStamina) {
                            player.skillId = 9;
                            player.setState(ActorSprite.SKILL);
                            player.cooldownStart = Constants.elapsedTime;
                            return;
                        }
                        player.insufficientMp = true;
                        return;
                    }

                    if (player.stamina > 249) {
                        player.skillId = 13;
                        player.setState(ActorSprite.SKILL);
                        return;
                    }
                    player.insufficientMp = true;
                    return;
                case Canvas.KEY_NUM1:
                    player.setState(ActorSprite.JUMP);
                    return;
                case Canvas.KEY_NUM3:
                    player.setState(ActorSprite.DASH);
                    return;
                case Canvas.KEY_NUM7:
                    // The first potion heals half of maxHp, capped at maxHp, and is used up even
                    // when part of the heal is wasted. For example, maxHp 300 and hp 250 give 400,
                    // which is clamped to 300.
                    if (Constants.potions[0] > 0 && player.hp < player.maxHp) {
                        Constants.potions[0]--;
                        player.hp += player.maxHp * 50 / 100;
                        if (player.hp > player.maxHp) {
                            player.hp = player.maxHp;
                            return;
                        }
                    }
                    break;
                case Canvas.KEY_NUM9:
                    // The second potion restores stamina by the same half-of-max rule, with the
                    // same cap.
                    if (Constants.potions[1] > 0 && player.stamina < player.maxStamina) {
                        Constants.potions[1]--;
                        player.stamina += player.maxStamina * 50 / 100;
                        if (player.stamina > player.maxStamina) {
                            player.stamina = player.maxStamina;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Game menu. Back and the resume row return to the mode's play state and free the menu.
        // Rows 0 and 1 free the map for help or the sound prompt and keep the menu images until
        // that screen closes.
        if (state == 6) {
            switch (lastKey) {
                case -7:
                    if (Constants.gameMode == 11) {
                        state = 11;
                    } else {
                        state = 0;
                    }

                    releaseOverlay();
                    return;
                case -5:
                    if (menuCursor == 0x02) {
                        if (Constants.gameMode == 11) {
                            state = 11;
                        } else {
                            state = 0;
                        }

                        releaseOverlay();
                        return;
                    }

                    if (menuCursor == 0x03) {
                        if (Constants.gameMode == 11) {
                            // Quitting a timed run goes to scene 3. Quitting a story stage clears
                            // pendingArg and goes to scene 11.
                            canvas.switchScene(3);
                        } else {
                            Constants.eventManager.pendingArg = 0;
                            canvas.switchScene(11);
                        }

                        releaseOverlay();
                        return;
                    }

                    if (menuCursor == 0x00) {
                        state = 9;
                        unloadSceneAssets();
                        return;
                    }

                    if (menuCursor == 0x01) {
                        state = 10;
                        unloadSceneAssets();
                    }
                    break;
                case -2:
                    // Down and up wrap the four rows: 3 + 1 becomes 0 and 0 - 1 becomes 3.
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                case -1:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Closing help frees its screen and the menu assets left by the game menu; the map reloads
        // on the next render.
        if (state == 9) {
            switch (lastKey) {
                case -7:
                    if (Constants.gameMode == 11) {
                        state = 11;
                    } else {
                        state = 0;
                    }

                    helpScreen.unload();
                    releaseOverlay();
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == 10) {
            switch (lastKey) {
                case -7:
                    // The sound prompt doubles as the sound setting: -7 turns sound off and -6
                    // turns it on, and both return to play.
                    Constants.soundOn = false;
                    if (Constants.gameMode == 11) {
                        state = 11;
                    } else {
                        state = 0;
                    }

                    helpScreen.unload();
                    releaseOverlay();
                    break;
                case -6:
                    Constants.soundOn = true;
                    if (Constants.gameMode == 11) {
                        state = 11;
                    } else {
                        state = 0;
                    }

                    helpScreen.unload();
                    releaseOverlay();
                    return;
                default:
                    break;
            }
            return;
        }

        if (state == 1) {
            // Keys are ignored until render has loaded the panel assets.
            if (menuImages != null) {
                switch (lastKey) {
                    case -7:
                        if (Constants.gameMode == 11) {
                            state = 11;
                        } else {
                            state = 0;
                        }

                        releaseOverlay();
                        return;
                    case -6:
                        // Toggles between page 0 (tasks) and page 1 (status).
                        menuCursor++;
                        if (menuCursor > 1) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        if (state == 3) {
            // Keys go to the dialog while it is showing, except during a key prompt whose text
            // starts with the fixed prefix. There only key 0 continues: it resets the event
            // manager and casts skill 9. Every other key is ignored.
            if (dialog.isFinished() || dialog.isScrolling() || dialog.waitingKey || dialog.isBusy()) {
                if (!dialog.waitingKey || !dialog.text.startsWith("请按")) {
                    dialog.onKey(lastKey);
                    return;
                }

                if (lastKey == Canvas.KEY_NUM0) {
                    dialog.waitingKey = false;
                    Constants.eventManager.reset(0);
                    player.skillId = 9;
                    player.setState(ActorSprite.SKILL);
                    player.cooldownStart = Constants.elapsedTime;
                    return;
                }
            }
            return;
        }

        // Talk menu. The break paths below all end in releaseStateMenu, so the menu images reload
        // the next time drawTalkMenu runs.
        if (state == 4) {
            switch (lastKey) {
                // Closing always returns to state 0.
                case -7:
                    talking = false;
                    state = 0;
                    break;
                case -5:
                    if (talking) {
                        talking = false;
                        state = 0;
                        return;
                    }

                    // Row 1 shows the NPC's line, row 2 (only reachable when talkType is 5) opens
                    // the upgrade screen, and row 0 starts the NPC's event.
                    if (menuCursor == 1) {
                        dialog = new Dialog(talkLine);
                        dialog.setup((byte) 0, talkType, (byte) 0);
                        talking = true;
                        break;
                    }

                    if (menuCursor == 2) {
                        state = 8;
                        break;
                    }

                    if (menuCursor == 0) {
                        if (eventId != -0x01) {
                            // A positive pendingArg is passed to the event; otherwise the event
                            // starts with 0.
                            if (Constants.eventManager.pendingArg > 0) {
                                Constants.eventManager.start(eventId, Constants.eventManager.pendingArg);
                                Constants.eventRunning = true;
                                state = 3;
                                break;
                            }

                            Constants.eventRunning = true;
                            state = 3;
                            Constants.eventManager.start(eventId, (short) 0);
                            break;
                        }

                        dialog = new Dialog("现在没你的事");
                        dialog.setup((byte) 0, talkType, (byte) 0);
                        talking = true;
                    }
                    break;
                case -2:
                    // Row count depends on talkType: two rows normally, three when it is 5,
                    // wrapping at either end.
                    menuCursor++;
                    if (talkType != 5) {
                        if (menuCursor > 1) {
                            menuCursor = 0;
                        }
                        return;
                    }

                    if (menuCursor > 2) {
                        menuCursor = 0;
                    }
                    return;
                case -1:
                    menuCursor--;
                    if (menuCursor < 0) {
                        if (talkType != 5) {
                            menuCursor = 1;
                            return;
                        }
                        menuCursor = 2;
                    }
                    return;
                default:
                    return;
            }

            releaseStateMenu();
            return;
        }

        // Tutorial order: step 0 takes key -3, 1 takes -1, 2 takes -2 and 3 takes -4. Step 4 then
        // takes 49 and 5 takes 51. Step 6 takes -5 and jumps to 10, step 10 takes 42 and step 11
        // takes 35, which returns to play (state 11 in timed mode, else 0). Key 48 at step 4 also
        // ends the tutorial. Any other key, including -7, is ignored.
        if (state == 2) {
            // 教学模式只接受当前步骤提示的按键
            switch (lastKey) {
                case -7:
                    return;
                case -5:
                    if (Constants.tutorialStep == 6) {
                        if (player.actionState != ActorSprite.ATTACK) {
                            player.setState(ActorSprite.ATTACK);
                            player.frameIndex = 0;
                        } else if (player.skillCharge != 0) {
                            player.castSkill();
                            player.actionCounter = 0;
                        }

                        Constants.tutorialStep = 0x0A;
                        return;
                    }
                    break;
                case -4:
                    if (Constants.tutorialStep == 3) {
                        player.setState(ActorSprite.WALK);
                        player.attackDirection = 3;
                        Constants.tutorialStep = 4;
                        return;
                    }
                    break;
                case -3:
                    if (Constants.tutorialStep == 0) {
                        player.setState(ActorSprite.WALK);
                        player.attackDirection = 2;
                        Constants.tutorialStep = 1;
                        return;
                    }
                    break;
                case -2:
                    if (Constants.tutorialStep == 2) {
                        player.setState(ActorSprite.WALK);
                        player.attackDirection = 0;
                        Constants.tutorialStep = 3;
                        return;
                    }
                    break;
                case -1:
                    if (Constants.tutorialStep == 1) {
                        player.setState(ActorSprite.WALK);
                        player.attackDirection = 1;
                        Constants.tutorialStep = 2;
                        return;
                    }
                    break;
                case Canvas.KEY_POUND:
                    if (Constants.tutorialStep == 0x0B) {
                        player.skillId = 11;
                        player.setState(ActorSprite.SKILL);
                        state = (byte) (Constants.gameMode == 11 ? 11 : 0);
                        return;
                    }
                    break;
                case Canvas.KEY_STAR:
                    if (Constants.tutorialStep == 0x0A) {
                        player.skillId = 12;
                        player.setState(ActorSprite.SKILL);
                        Constants.tutorialStep = 0x0B;
                        return;
                    }
                    break;
                case Canvas.KEY_NUM0:
                    // Key 0 at step 4 casts skill 9 and returns to play, leaving the step at 4.
                    if (Constants.tutorialStep == 4) {
                        player.skillId = 9;
                        player.setState(ActorSprite.SKILL);
                        Constants.tutorialStep = 4;
                        state = (byte) (Constants.gameMode == 11 ? 11 : 0);
                    }
                    break;
                case Canvas.KEY_NUM1:
                    if (Constants.tutorialStep == 4) {
                        player.setState(ActorSprite.JUMP);
                        Constants.tutorialStep = 5;
                        return;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (Constants.tutorialStep == 5) {
                        player.setState(ActorSprite.DASH);
                        Constants.tutorialStep = 6;
                        return;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (Constants.tutorialStep == 7) {
                        Constants.tutorialStep = 8;
                        return;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (Constants.tutorialStep == 8) {
                        Constants.tutorialStep = 0x0A;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Results screen. In timed mode it goes to scene 3 only after the bars have closed;
        // otherwise the key is ignored until then.
        if (state == 7) {
            switch (lastKey) {
                case -6:
                case -5:
                    if (Constants.gameMode == 11) {
                        if (fadeWidth >= Constants.centerX) {
                            canvas.switchScene(3);
                            return;
                        }
                        break;
                    }

                    // For a story stage the next scene is requested first, and the rest of this
                    // handler still runs. Each kind-0 task whose target map is this map gains one
                    // point of progress.
                    canvas.switchScene(11);
                    if (Constants.taskList != null) {
                        for (int i = 0; i < Constants.taskList.length; i++) {
                            if (Constants.taskList[i][1] == 0 && Constants.taskList[i][2] == Constants.currentMap) {
                                Constants.taskProgress[i]++;
                                // Testing equality instead of >= sets the save flag once, on the
                                // press that reaches the target, and not again on later clears.
                                if (Constants.taskProgress[i] == Constants.taskList[i][3]) {
                                    GameCanvas.instance.saveBuffer[Constants.taskList[i][4]] = 1;
                                }
                            }
                        }
                    }
                    // The save comes after the task count, so it keeps the finished stage.
                    GameCanvas.saveGame();
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == 12) {
            switch (lastKey) {
                case -6:
                case -5:
                    // The game-over screen is left only after the fade bars have met in the middle.
                    if (fadeWidth >= Constants.centerX) {
                        canvas.switchScene(3);
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Keys count only after drawLevelUp has loaded its images.
        if (state == 8 && levelUpImages != null) {
            switch (lastKey) {
                case -7:
                    // With the box closed and no animation running, -7 leaves to play and frees
                    // the upgrade and number images; the map reloads on the next render. With the
                    // box open, -7 only closes it.
                    if (menuCursor == 0) {
                        if (!levelUpAniPlaying) {
                            state = 0;
                            if (levelUpImages != null && levelUpImages.length > 0) {
                                for (int i = 0; i < levelUpImages.length; i++) {
                                    levelUpImages[i] = null;
                                }

                                levelUpImages = null;
                            }

                            if (images != null && images.length > 0) {
                                for (int i = 0; i < images.length; i++) {
                                    images[i] = null;
                                }

                                images = null;
                            }
                            return;
                        }
                        break;
                    }
                    menuCursor = 0;
                    return;
                case -6:
                case -5:
                    // The cap is levels.length - 1 < upgradeCosts.length, and the next price is
                    // upgradeCosts[levels.length - 1]. For example, with 5 costs and levels of
                    // length 1 the price is entry 0; after 5 purchases the length is 6 and 5 < 5
                    // fails, so nothing more can be bought.
                    if (menuCursor == 0 && Constants.levels.length - 0x01 < Constants.upgradeCosts.length) {
                        menuCursor = 0x01;
                        return;
                    }

                    // A purchase needs the animation finished, the cap not reached and enough
                    // gold. It spends the gold, appends the chosen attribute (1..4), applies the
                    // stats and starts the animation.
                    if (!levelUpAniPlaying && Constants.levels.length - 1 < Constants.upgradeCosts.length
                            && Constants.gold >= Constants.upgradeCosts[Constants.levels.length - 0x01]) {
                        Constants.gold -= Constants.upgradeCosts[Constants.levels.length - 1];
                        Constants.levels = ResourceLoader.appendInt(Constants.levels, menuCursor);
                        player.upgradeStats();
                        menuCursor = 0;
                        levelUpAniPlaying = true;
                        levelUpAni.setAction(0);
                        return;
                    }
                    break;
                case -2:
                    // Up and down move only inside the open box and wrap 1..4.
                    if (menuCursor > 0) {
                        menuCursor++;
                        if (menuCursor > 4) {
                            menuCursor = 1;
                        }
                    }
                    break;
                case -1:
                    if (menuCursor > 0) {
                        menuCursor--;
                        if (menuCursor <= 0) {
                            menuCursor = 4;
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 处理按键释放
    public final void onKeyReleased(int key) {
        // Releasing a key other than the last one pressed changes nothing, so letting go of an old
        // key does not stop a walk started by a newer one.
        if (lastKey == KeyMapper.map(key)) {
            // unload sets player to null, so a release can arrive with no player present.
            if (player != null && player.actionState == ActorSprite.WALK) {
                player.setState(ActorSprite.STAND);
            }

            lastKey = 0;
        }
    }

    // 释放全部场景资源
    public final void unload() {
        // Full teardown when leaving the scene. Unlike unloadSceneAssets it also drops the player,
        // enemies and map-related arrays, and it finishes by requesting garbage collection.
        int i;
        if (hudImages != null) {
            for (i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }

            hudImages = null;
        }

        if (player != null) {
            player = null;
        }

        if (characters != null && characters.length != 0) {
            for (i = 0; i < characters.length; i++) {
                if (characters[i] != null) {
                    characters[i] = null;
                }
            }
        }

        if (spriteAnims != null && spriteAnims.length > 0) {
            for (i = 0; i < spriteAnims.length; i++) {
                if (spriteAnims[i] != null) {
                    spriteAnims[i] = null;
                }
            }

            characters = null;
        }

        if (enemies != null && enemies.length != 0) {
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
            }

            for (i = 0; i < enemyAnims.length; i++) {
                if (enemyAnims[i] != null) {
                    enemyAnims[i] = null;
                }
            }

            enemies = null;
        }

        if (images != null && images.length > 0) {
            for (i = 0; i < images.length; i++) {
                images[i] = null;
            }

            images = null;
        }

        if (bloodImages != null) {
            for (i = 0; i < bloodImages.length; i++) {
                bloodImages[i] = null;
            }

            bloodImages = null;
        }

        if (effectAnimations != null) {
            for (i = 0; i < effectAnimations.length; i++) {
                effectAnimations[i] = null;
            }

            effectAnimations = null;
        }

        if (layers != null) {
            for (i = 0; i < layers.length; i++) {
                layers[i].update();
            }

            layers = null;
        }

        if (backImage != null) {
            backImage = null;
        }

        if (haiguangAni != null) {
            haiguangAni = null;
        }

        if (gameOverImages != null && gameOverImages.length > 0) {
            for (i = 0; i < gameOverImages.length; i++) {
                gameOverImages[i] = null;
            }

            gameOverImages = null;
        }

        if (images != null && images.length > 0) {
            for (i = 0; i < images.length; i++) {
                images[i] = null;
            }

            images = null;
        }

        portalAni = null;
        if (map != null) {
            map.release();
            map = null;
        }

        // Stops the music only while sound is on; when sound is off update has already been
        // stopping it.
        if (Constants.soundOn) {
            Constants.soundPlayer.stop();
        }

        System.gc();
    }

    // 卸载游戏场景资源
    private void unloadSceneAssets() {
        // Frees only what loadMapAssets rebuilds. The player, NPCs and enemies keep their
        // positions, ids and state and lose only their animations, which the next loadMapAssets
        // reattaches from the stored ids.
        int i = 0;

        if (hudImages != null) {
            for (i = 0; i < hudImages.length; i++) {
                hudImages[i] = null;
            }

            hudImages = null;
        }

        if (player != null) {
            player.animation = null;
        }

        if (characters != null && characters.length > 0) {
            for (i = 0; i < characters.length; i++) {
                if (characters[i] != null) {
                    characters[i].animation = null;
                }
            }
        }

        if (spriteAnims != null && spriteAnims.length > 0) {
            for (i = 0; i < spriteAnims.length; i++) {
                if (spriteAnims[i] != null) {
                    spriteAnims[i] = null;
                }
            }
        }

        if (enemies != null && enemies.length != 0) {
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].animation = null;
                }
            }
        }

        if (enemyAnims != null && enemyAnims.length != 0) {
            for (i = 0; i < enemyAnims.length; i++) {
                if (enemyAnims[i] != null) {
                    enemyAnims[i] = null;
                }
            }
        }

        if (images != null && images.length > 0) {
            for (i = 0; i < images.length; i++) {
                images[i] = null;
            }

            images = null;
        }

        if (backImage != null) {
            backImage = null;
        }

        if (haiguangAni != null) {
            haiguangAni = null;
        }

        portalAni = null;
        if (map != null) {
            map.release();
            map = null;
        }

        // Cleared together with hudImages, so spawnEnemy, which update calls only while hudImages
        // is set, never meets a null sprite manager.
        spriteManager = null;
    }

    // 加载游戏场景资源
    public final void load() {
        new MenuScene(canvas);

        helpScreen = new GameScreen(canvas);

        gameOverScene = new GameOverScene(canvas);

        // Role 0 plays kind 2 and any other role kind 0. The kind then selects the HUD cut-in, the
        // status portrait and the skill icons.
        if (Constants.roleId == 0) {
            this.player = new ActorSprite((byte) 2);
        } else {
            player = new ActorSprite((byte) 0);
        }

        dialog = new Dialog();
        // Must exist before loadMapData, which loads the map's events into it and may start one.
        Constants.eventManager = new EventManager(this);

        // Data first, then assets: loadMapAssets needs mapPath, the parsed paths and the sprites
        // built by loadMapData.
        this.loadMapData();
        this.loadMapAssets();
        String soundCfg = ResourceLoader.readText("/sound/sound.txt");
        String file;
        // Map 0 plays the track under the "map0" key and every other map the "battle" track.
        if (Constants.currentMap == 0) {
            file = ResourceLoader.parseValue(soundCfg, "map0");
        } else {
            file = ResourceLoader.parseValue(soundCfg, "battle");
        }

        Constants.soundPlayer = new SoundPlayer(file, 0, -1);
        Constants.nowMillis = System.currentTimeMillis();
    }

    private void loadMapAssets() {
        int i;
        // A failed map load is only printed, and loading carries on with the same map field.
        if (this.map == null) {
            try {
                this.map = new TileMap(mapPath, "/map/", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Per-map extras: map 0 gets the ambient animation, maps 1 and 4 one back image, map 5
        // another.
        if (Constants.currentMap != 1 && Constants.currentMap != 4) {
            if (Constants.currentMap == 0) {
                haiguangAni = ResourceLoader.loadAnimation(true, "/map/ani/haiguang.ani", "/map/ani/", (byte) 0, 0x00, 120, 180);
            } else if (Constants.currentMap == 5) {
                backImage = ResourceLoader.loadImage("/game/back/beijing2.ps");
            }
        } else {
            backImage = ResourceLoader.loadImage("/game/back/shulin03.ps");
        }
        if (spritePaths != null) {
            this.layerItems = new Vector<Object>();

            for (i = 0; i < spritePaths.length; i++) {
                // The file extension decides the item type, and items with neither ending are
                // skipped, which shifts the indices that layer rows use.
                if (spritePaths[i].toLowerCase().endsWith(".ps")) {
                    this.layerItems.addElement(ResourceLoader.loadImage(spritePaths[i]));
                } else if (spritePaths[i].toLowerCase().endsWith(".ani")) {
                    this.layerItems.addElement(new Animation(spritePaths[i], "/map/ani/"));
                }
            }
        }

        Vector<Object> vector = new Vector<Object>();

        if (aniLayerData != null) {
            for (i = 0; i < aniLayerData.length; i++) {
                // Column 0 of a layer row picks both the item and its block row; columns 1 and 2
                // are passed through to Layer.
                vector.addElement(new Layer((Animation) layerItems.elementAt(aniLayerData[i][0]), blocks[aniLayerData[i][0]], aniLayerData[i][1], aniLayerData[i][2], this));
            }
        }

        if (this.bgLayerData != null) {
            for (i = 0; i < bgLayerData.length; i++) {
                vector.addElement(new Layer((Image) layerItems.elementAt(bgLayerData[i][0]), blocks[bgLayerData[i][0]], bgLayerData[i][1], bgLayerData[i][2], this));
            }
        }

        // layers stays unchanged when no layer rows exist.
        if (vector.size() > 0) {
            this.layers = new Layer[vector.size()];

            for (i = 0; i < this.layers.length; i++) {
                this.layers[i] = (Layer) vector.elementAt(i);
            }
        }

        if (lines != null && lines.length != 0) {
            this.hudImages = new Image[lines.length - 1];

            // Kinds 2 and 3 use the first cut-in path and kinds 0 and 1 the second; the remaining
            // HUD paths follow from lines[2] on.
            if (player.kind == 0x02 || player.kind == 0x03) {
                this.hudImages[0] = ResourceLoader.loadImage(lines[0]);
            } else if (player.kind == 0x00 || player.kind == 0x01) {
                this.hudImages[0] = ResourceLoader.loadImage(lines[1]);
            }

            for (i = 1; i < this.hudImages.length; i++) {
                this.hudImages[i] = ResourceLoader.loadImage(this.lines[i + 1]);
            }
        }

        if (numberImagePaths != null) {
            images = new Image[numberImagePaths.length];

            for (i = 0; i < images.length; i++) {
                this.images[i] = ResourceLoader.loadImage(numberImagePaths[i]);
            }
        }

        if (this.bloodPaths != null) {
            bloodImages = new Image[bloodPaths.length];

            for (i = 0; i < bloodImages.length; i++) {
                bloodImages[i] = ResourceLoader.loadImage(bloodPaths[i]);
            }
        }

        if (scenePaths != null && Constants.currentMap != 5) {
            sceneImage = ResourceLoader.loadImage(scenePaths[Constants.currentMap]);
        }

        if (this.backgroundPath != null) {
            tileBackground = ResourceLoader.loadImage(backgroundPath);
        }

        if (effectPaths != null) {
            effectAnimations = new Animation[effectPaths.length];

            for (i = 0; i < effectAnimations.length; i++) {
                effectAnimations[i] = new Animation(effectPaths[i], "/sprite/");
            }
        }

        // Kinds 1 and 3 use fixed sprite files; the other kinds take their animation from the
        // chosen role's roleTable row.
        if (player.kind == 1) {
            player.loadAnimation("/sprite/npc004.ani", "/sprite/");
        } else if (player.kind == 3) {
            player.loadAnimation("/sprite/npc003.ani", "/sprite/");
        } else {
            player.loadAnimation(Constants.roleTable[Constants.roleId][1], "/sprite/");
        }

        player.dirty = false;
        if (characterPositions != null && characterPositions.length > 0) {
            for (i = 0; i < spriteAnims.length; i++) {
                // Rewriting id 1 to 1 - roleId shows the role the player did not pick. With roleId
                // 0 it stays 1, and with roleId 1 it becomes 0, so repeating the step on a later
                // reload changes nothing.
                if (spriteIds[i] == 1) {
                    spriteIds[i] = 1 - Constants.roleId;
                }

                spriteAnims[i] = new Animation(Constants.roleTable[spriteIds[i]][1], "/sprite/");
            }

            for (i = 0; i < characterPositions.length; i++) {
                // Rows of characterPositions are `{x, y, index into spriteIds/spriteAnims}` and run
                // parallel to characters. The follower appended by loadMapData has no row here and
                // is handled separately below.
                characters[i].setAnimation(spriteAnims[characterPositions[i][2]]);
            }
        }

        if (enemyPositions != null && enemyPositions.length > 0) {
            // Each enemy type slot gets its animation and its face from roleTable columns 1 and 3,
            // after the same id-1 rewrite as for NPCs.
            for (i = 0; i < enemyAnims.length; i++) {
                if (enemyIds[i] == 1) {
                    enemyIds[i] = 1 - Constants.roleId;
                    System.out.println(" 主角对手" + Constants.roleTable[enemyIds[i]][0]);
                }

                enemyAnims[i] = new Animation(Constants.roleTable[enemyIds[i]][1], "/sprite/");
                enemyFaces[i] = ResourceLoader.loadImage(Constants.roleTable[enemyIds[i]][3]);
            }

            if (enemies != null) {
                for (i = 0; i < enemyPositions.length; i++) {
                    // Surviving enemies get back the animation of their type slot; removed ones
                    // are already compacted out of the array.
                    if (enemies[i] != null) {
                        enemies[i].setAnimation(enemyAnims[enemyPositions[i][2]]);
                    }
                }
            }
        }

        // The follower is the last character and takes the animation of the role the player did
        // not choose. loadMapData appends it only outside timed mode.
        if (Constants.followerEnabled == 1 && Constants.gameMode != 11) {
            characters[characters.length - 1].loadAnimation(Constants.roleTable[1 - Constants.roleId][1], "/sprite/");
        }

        // 加载传送门动画
        this.portalAni = new Animation("/map/ani/chuansong.ani", "/map/ani/");
        spriteManager = new ActorLayer();
        // 设置地图边界
        spriteManager.setBounds(0, 0, map.width, map.height);
        spriteManager.add(player);

        if (this.characters != null) {
            for (i = 0; i < this.characters.length; i++) {
                spriteManager.add(characters[i]);
            }
        }

        if (this.enemies != null) {
            for (i = 0; i < this.enemies.length; i++) {
                spriteManager.add(enemies[i]);
            }
        }
    }

    // 场景数据加载
    private void loadMapData() {
        String mapText;
        // Mode 11 picks a random map for the timed run and always uses sub-map 0. Map 3, whose
        // exit is the central portal, is replaced by map 0.
        if (Constants.gameMode == 0x0B) {
            state = 11;
            Constants.subMap = 0;
            Constants.currentMap = (byte) ResourceLoader.randomInt(0, 7);
            if (Constants.currentMap == 3) {
                Constants.currentMap = 0;
            }

            // Map and sub-map are appended as digits, so map 2 sub-map 1 reads
            // "/map/txt/map21.txt".
            mapText = ResourceLoader.readText("/map/txt/map" + Constants.currentMap + Constants.subMap + ".txt");
        } else {
            state = 0;
            mapText = ResourceLoader.readText("/map/txt/map" + Constants.currentMap + Constants.subMap + ".txt");
        }

        // Each section runs from its start tag to its end tag, with entries split at "=".
        this.spritePaths = ResourceLoader.parseStrings(mapText, "sprite", "spriteEnd", "=");
        this.blocks = ResourceLoader.parseMatrix(mapText, "block", "blockEnd", "=");
        this.aniLayerData = ResourceLoader.parseMatrix(mapText, "aniLayer", "aniLayerEnd", "=");
        this.bgLayerData = ResourceLoader.parseMatrix(mapText, "bgLayer", "bgLayerEnd", "=");
        String atlasText = ResourceLoader.readText("/game/game.txt");
        lines = ResourceLoader.parseStrings(atlasText, "game", "end", "=");
        backgroundPath = ResourceLoader.parseValue(atlasText, "back");
        this.numberImagePaths = ResourceLoader.parseStrings(atlasText, "num", "end", "=");
        scenePaths = ResourceLoader.parseStrings(atlasText, "scene", "end", "=");
        bloodPaths = ResourceLoader.parseStrings(atlasText, "blood", "end", "=");
        effectPaths = ResourceLoader.parseStrings(ResourceLoader.readText("/game/effect.txt"), "effect", "end", "=");
        // A timed room reads only the map path and always fights; its enemies come from
        // spawnEnemy, not from the room file.
        if (state == 11) {
            mapPath = ResourceLoader.parseValue(ResourceLoader.readText("/game/c" + Constants.currentMap + Constants.subMap + "r.txt"), "path");
            fightFlag = 1;
        } else {
            String roomText = ResourceLoader.readText("/game/c" + Constants.currentMap + Constants.subMap + "r.txt");
            mapPath = ResourceLoader.parseValue(roomText, "path");
            this.positions = ResourceLoader.parseInts(roomText, "pos");
            fightFlag = ResourceLoader.parseFlag(roomText, "fight");
            // NPC room: each row of "pos0" becomes a kind-4 character whose typeId comes through
            // the row's slot into the "id" list. loadTalk gets the whole room text and the
            // character's index.
            if (fightFlag == 0) {
                spriteIds = ResourceLoader.parseInts(roomText, "id");
                spriteAnims = new Animation[spriteIds.length];
                characterPositions = ResourceLoader.parseMatrix(roomText, "pos0", "pos0End", "=");
                characters = new ActorSprite[characterPositions.length];

                for (int i = 0; i < characters.length; i++) {
                    characters[i] = new ActorSprite((byte) 4);
                    characters[i].typeId = spriteIds[characterPositions[i][2]];
                    characters[i].spawn(this, characterPositions[i][0], characterPositions[i][1]);
                    characters[i].loadTalk(roomText, i);
                }
            } else {
                // Fight room: the NPC arrays are cleared and each "pos0" row becomes an enemy
                // whose stats come from one enemyTable row.
                this.spriteAnims = null;
                this.characterPositions = null;
                this.spriteIds = null;
                this.characters = null;
                enemyIds = ResourceLoader.parseInts(roomText, "id");
                enemyFaces = new Image[enemyIds.length];
                enemyAnims = new Animation[enemyIds.length];
                enemyPositions = ResourceLoader.parseMatrix(roomText, "pos0", "pos0End", "=");
                enemies = new Enemy[enemyPositions.length];

                for (int pos = 0; pos < enemies.length; pos++) {
                    // 敌人属性表的行号
                    int row;
                    // The table row is id - 6, except that id 1 uses row 12 and id 18 row 13. For
                    // example, id 7 reads row 1.
                    if (enemyIds[enemyPositions[pos][2]] == 1) {
                        row = 12;
                    } else if (enemyIds[enemyPositions[pos][2]] == 18) {
                        row = 0x0D;
                    } else {
                        row = enemyIds[enemyPositions[pos][2]] - 6;
                    }

                    Enemy enemy = new Enemy(enemyPositions[pos][0], enemyPositions[pos][1], Constants.enemyTable[row][1], Constants.enemyTable[row][2], Constants.enemyTable[row][3], Constants.enemyTable[row][4], this.enemyIds[this.enemyPositions[pos][2]], ActorSprite.WALK, Constants.enemyTable[row][6], Constants.enemyTable[row][7], this);
                    // Id 10 becomes kind 11, and id 1 takes the kind of the other hero (0 when the
                    // player is role 0, 2 when role 1). Every other id becomes kind 5.
                    if (enemyIds[enemyPositions[pos][2]] == 10) {
                        enemy.kind = 0x0B;
                    } else if (enemyIds[enemyPositions[pos][2]] == 1) {
                        if (Constants.roleId == 0) {
                            enemy.kind = 0x00;
                        } else if (Constants.roleId == 1) {
                            enemy.kind = 0x02;
                        }
                    } else {
                        enemy.kind = 0x05;
                    }

                    enemies[pos] = enemy;
                }
            }
        }

        // Side 0 enters from the left facing right, side 1 from the right facing left.
        if (Constants.spawnSide == 0) {
            player.facingLeft = false;
        } else {
            player.facingLeft = true;
        }

        player.actionCounter = 0;
        player.actionState = ActorSprite.STAND;
        // Timed mode spawns the player at (screenWidth, 240) and skips the follower and the map
        // events.
        if (state == 11) {
            player.spawn(this, Constants.screenWidth, 0xF0);
            return;
        }

        player.spawn(this, positions[Constants.spawnSide * 2], positions[Constants.spawnSide * 2 + 1]);
        if (Constants.followerEnabled == 1) {
            ActorSprite follower = new ActorSprite((byte) 7);
            characters = ActorSprite.append(characters, follower);
            // The follower starts 20 px left of the player at the same height and has no
            // characterPositions row.
            characters[characters.length - 0x01].spawn(this, positions[Constants.spawnSide * 2] - 0x14, positions[Constants.spawnSide * 2 + 1]);

            System.out.println("生成跟随NPC");
        }

        // 加载专用于此场景的事件
        Constants.eventManager.load("/game/c" + Constants.currentMap + "e.txt");
        if (Constants.eventManager.events != null) {
            for (int i = 0; i < Constants.eventManager.events.length; i++) {
                if (Constants.eventManager.events[i].type == 0 && Constants.eventManager.events[i].args[0x00] == Constants.subMap && !Constants.eventRunning) {
                    if (Constants.eventManager.pendingArg > 0) {
                        Constants.eventManager.start(i, Constants.eventManager.pendingArg);
                        Constants.eventRunning = true;
                        state = 3;
                    } else if (Constants.eventManager.autoStart && !Constants.eventRunning) {
                        System.out.println("start auto event");
                        Constants.eventManager.start(i, (short) 0);
                        System.out.println("gameState = " + state);
                        Constants.eventRunning = true;
                        state = 3;
                    }
                }
            }
        }
    }

    // 填充屏幕背景
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
    }

    // 绘制 HUD 界面
    private void drawHud(Graphics g) {
        int i;
        // HUD 底部背景
        for (i = 0; i < Constants.screenWidth / hudImages[10].getWidth() + 1; i++) {
            g.drawImage(hudImages[10], i * hudImages[10].getWidth(), Constants.screenHeight, 36);
        }

        for (i = 0; i < Constants.screenWidth / hudImages[8].getWidth() + 1; i++) {
            g.drawImage(hudImages[8], i * hudImages[8].getWidth(), Constants.screenHeight, 36);
        }

        // The strip's width is scaled by statValue / statMax. For example, 30 of 100 on a 200 px
        // image shows 60 px.
        DrawUtil.drawRegion(hudImages[9], 0, Constants.screenHeight - hudImages[9].getHeight(), Constants.statValue * hudImages[9].getWidth() / player.statMax, hudImages[9].getHeight(), 0, 0, g);

        // HUD 主框架
        g.drawImage(hudImages[6], Constants.centerX, Constants.screenHeight - 0x28, 17);

        // 生命条与体力条
        DrawUtil.drawRegion(hudImages[5], 21, Constants.screenHeight - 34, player.hp * hudImages[5].getWidth() / player.maxHp, hudImages[5].getHeight() / 2, 0, 0, g);
        DrawUtil.drawRegion(hudImages[5], 94, Constants.screenHeight - 34, player.stamina * hudImages[5].getWidth() / player.maxStamina, hudImages[5].getHeight() / 2, 0, hudImages[5].getHeight() / 2, g);
        // The top half of hudImages[1] sits at the bottom-left corner and its bottom half at the
        // bottom-right.
        DrawUtil.drawRegionAnchored(hudImages[1], 0, Constants.screenHeight - hudImages[8].getHeight() - 1, hudImages[1].getWidth(), hudImages[1].getHeight() / 2, 0, 0, 36, g);
        DrawUtil.drawRegionAnchored(hudImages[1], Constants.screenWidth, Constants.screenHeight - hudImages[8].getHeight() - 1, hudImages[1].getWidth(), hudImages[1].getHeight() / 2, 0, hudImages[1].getHeight() / 2, 40, g);

        // 快捷栏
        for (i = 0; i < 5; i++) {
            g.drawImage(hudImages[7], Constants.centerX - (hudImages[7].getWidth() + 2) * 5 / 2 + (hudImages[7].getWidth() + 2) * i + 1, Constants.screenHeight - hudImages[8].getHeight() - 1, 36);
            g.setColor(0xFFFFFF);
            // Slot 4 shows the right half of the potion icon with the second potion's count, and
            // slot 3 the left half with the first potion's count.
            if (i == 4) {
                DrawUtil.drawRegion(hudImages[11], Constants.centerX + (hudImages[7].getWidth() + 2) * 2 - hudImages[11].getWidth() / 4, Constants.screenHeight - hudImages[8].getHeight() - 1 - (hudImages[7].getHeight() + hudImages[11].getHeight()) / 2, hudImages[11].getWidth() / 2, hudImages[11].getHeight(), hudImages[11].getWidth() / 2, 0, g);
                g.drawString("" + Constants.potions[1], Constants.centerX + hudImages[7].getWidth() * 5 / 2 + 2, Constants.screenHeight - hudImages[8].getHeight() - 1 - hudImages[7].getHeight(), 24);
            } else if (i == 3) {
                DrawUtil.drawRegion(hudImages[11], Constants.centerX + (hudImages[7].getWidth() + 2) - hudImages[11].getWidth() / 4, Constants.screenHeight - hudImages[8].getHeight() - 1 - (hudImages[7].getHeight() + hudImages[11].getHeight()) / 2, hudImages[11].getWidth() / 2, hudImages[11].getHeight(), 0, 0, g);
                g.drawString("" + Constants.potions[0], Constants.centerX + hudImages[7].getWidth() * 3 / 2 + 1, Constants.screenHeight - hudImages[8].getHeight() - 1 - hudImages[7].getHeight(), 24);
            } else if (player.kind != 0x02 && player.kind != 0x00 || i != 0x01 || Constants.partyMembers.length > 0x02) {
                DrawUtil.drawRegion(hudImages[12], Constants.centerX - (hudImages[7].getWidth() + 2) * 2 - hudImages[12].getWidth() / 6 + (hudImages[7].getWidth() + 2) * i, Constants.screenHeight - hudImages[8].getHeight() - 1 - (hudImages[7].getHeight() + hudImages[12].getHeight() / 4) / 2, hudImages[12].getWidth() / 3, hudImages[12].getHeight() / 4, hudImages[12].getWidth() / 3 * i, hudImages[12].getHeight() / 4 * player.kind, g);
            }

            // hudImages[13] holds five key labels side by side, one above each slot.
            DrawUtil.drawRegion(hudImages[13], Constants.centerX - (hudImages[7].getWidth() + 2) * 5 / 2 + (hudImages[7].getWidth() + 2) * i + 1, Constants.screenHeight - hudImages[8].getHeight() - 1 - hudImages[13].getHeight(), hudImages[13].getWidth() / 5, hudImages[13].getHeight(), hudImages[13].getWidth() / 5 * i, 0, g);
        }

        // 绘制敌人 HP（如果有）
        if (enemies != null && enemies.length > 0) {
            for (i = 0; i < enemies.length; i++) {
                // Every qualifying enemy draws at the same spot, so when several show bars the
                // last one in the array is what remains visible. The face comes from the enemy's
                // type slot and the name from row typeId of a 20-row strip.
                if (enemies[i] != null && enemies[i].hpBarShown && player.fightTimer > 0) {
                    g.drawImage(hudImages[4], 0, 0, 0);
                    DrawUtil.drawRegion(hudImages[3], 50, 28, enemies[i].hp * hudImages[3].getWidth() / enemies[i].maxHp, hudImages[3].getHeight(), 0, 0, g);
                    g.drawImage(enemyFaces[enemyPositions[i][2]], 20, 3, 0);
                    DrawUtil.drawRegionAnchored(hudImages[19], 45, 23, hudImages[19].getWidth(), hudImages[19].getHeight() / 0x14, 0, hudImages[19].getHeight() / 20 * enemies[i].typeId, 36, g);
                }
            }
        }

        // 敌人清空后闪烁提示
        if (Constants.currentMap != 2 && enemies == null && state != 11 && frameCount % 5 != 0) {
            g.drawImage(hudImages[17], Constants.screenWidth * 3 / 4, Constants.screenHeight / 5, 0);
        }

        // 绘制任务信息
        if (Constants.taskList != null && state != 11) {
            g.setColor(0);
            for (i = 0; i < Constants.taskList.length; i++) {
                if (i > 0x01) {
                    return;
                }

                String doneMark = "";
                if (Constants.taskProgress[i] >= Constants.taskList[i][3]) {
                    doneMark = "(完成)";
                }

                if (Constants.taskList[i][1] != 0) {
                    if (Constants.taskList[i][1] == 1) {
                        DrawUtil.drawText(Constants.roleTable[Constants.taskList[i][2]][0] + " " + Constants.taskProgress[i] + "/" + Constants.taskList[i][3] + " " + doneMark, Constants.screenWidth - 20, Constants.screenHeight / 3 - 50 + TextRenderer.font.getHeight() * i, 0xF6FF, 0, 24, g);
                    } else if (Constants.taskList[i][1] == 2) {
                        DrawUtil.drawText(Constants.taskItemNames[Constants.taskList[i][2]] + " " + Constants.taskProgress[i] + "/" + Constants.taskList[i][3] + " " + doneMark, Constants.screenWidth - 20, Constants.screenHeight / 3 - 50 + TextRenderer.font.getHeight() * i, 0xF6FF, 0, 24, g);
                    }
                }
            }
        }
    }

    // 绘制状态面板
    private void drawStatusPanel(Graphics g) {
        // Like the task page, the first call only loads and draws nothing more.
        if (menuImages == null) {
            unloadSceneAssets();
            loadMenuAssets();
            return;
        }

        g.drawImage(menuImages[0], 0, 0, 0);
        if (player.kind == 0x02 || player.kind == 0x03) {
            g.drawImage(menuImages[15], 0, menuImages[1].getHeight() + 2, 20);
        } else if (player.kind == 0x00 || player.kind == 0x01) {
            g.drawImage(menuImages[16], 0, menuImages[1].getHeight() + 2, 20);
        }

        g.drawImage(menuImages[1], Constants.centerX, 0, 17);
        // Base y sits below the header and the portrait; the divider strips and the three bars are
        // laid out from it.
        int y = menuImages[1].getHeight() + menuImages[15].getHeight() + 5;

        for (int i = 0; i < Constants.screenWidth / menuImages[4].getWidth() + 1; i++) {
            g.drawImage(menuImages[4], menuImages[4].getWidth() * i, y, 36);
        }

        DrawUtil.drawRegion(menuImages[6], Constants.screenWidth - menuImages[6].getWidth(), Constants.screenHeight - menuImages[6].getHeight() / 3, menuImages[6].getWidth(), menuImages[6].getHeight() / 3, 0, menuImages[6].getHeight() / 3, g);
        g.drawImage(menuImages[22], Constants.screenWidth, Constants.screenHeight - menuImages[6].getHeight() / 3 + 3, 40);
        g.drawImage(menuImages[23], Constants.screenWidth - menuImages[6].getWidth() + 3, Constants.screenHeight, 40);
        DrawUtil.drawRegion(menuImages[21], 0, Constants.screenHeight - menuImages[21].getHeight() / 2, menuImages[21].getWidth(), menuImages[21].getHeight() / 2, 0, menuImages[21].getHeight() / 2 * menuCursor, g);
        g.drawImage(menuImages[2], 0, Constants.screenHeight - menuImages[21].getHeight() / 2 + 3, 36);
        g.drawImage(menuImages[3], menuImages[21].getWidth() - 3, Constants.screenHeight, 36);
        // menuImages[12] is a column of 9 label rows; each call picks one row by its index times h
        // / 9.
        DrawUtil.drawRegion(menuImages[12], menuImages[15].getWidth() + 10, menuImages[1].getHeight() + 10, menuImages[12].getWidth(), menuImages[12].getHeight() / 9, 0, 0, g);
        // images[2] is the level digit strip and images[1] the gold digits, each with glyphs a
        // tenth of the strip wide.
        DrawUtil.drawNumber(g, Constants.levelValue, menuImages[15].getWidth() + menuImages[12].getWidth() + images[2].getWidth() / 5 + 25, menuImages[1].getHeight() + 15, images[2], images[2].getWidth() / 10, images[2].getHeight(), 24);
        g.drawImage(menuImages[8], menuImages[15].getWidth() + menuImages[12].getWidth() + images[2].getWidth() / 5 + 20, menuImages[1].getHeight() + 10, 0);
        DrawUtil.drawRegion(menuImages[12], menuImages[15].getWidth() + menuImages[7].getWidth() + 10, menuImages[1].getHeight() + menuImages[12].getHeight() / 9 + 25, menuImages[12].getWidth(), menuImages[12].getHeight() / 9, 0, menuImages[12].getHeight() / 9, g);
        g.drawImage(menuImages[7], menuImages[15].getWidth() + 10, menuImages[1].getHeight() + menuImages[12].getHeight() / 9 + 15, 0);
        DrawUtil.drawNumber(g, Constants.gold, menuImages[15].getWidth() + menuImages[12].getWidth() + 10, menuImages[1].getHeight() + menuImages[12].getHeight() / 9 + 25, images[1], images[1].getWidth() / 10, images[1].getHeight(), 20);
        int x;
        for (int i = 0; i < Constants.screenWidth / menuImages[4].getWidth() + 1; i++) {
            g.drawImage(menuImages[4], menuImages[4].getWidth() * i, y + menuImages[12].getHeight() / 3, 36);
        }

        y += 2;
        // Rows 2 to 4 are HP, stamina and the stat value. Each bar's source window is shifted
        // right by the missing fraction: for example, a 100 px bar at 60 of 100 starts at source x
        // 40.
        for (int i = 2; i < 5; i++) {
            DrawUtil.drawRegion(menuImages[12], 10, y - 3 + menuImages[12].getHeight() / 9 * (i - 2), menuImages[12].getWidth(), menuImages[12].getHeight() / 9, 0, menuImages[12].getHeight() / 9 * i, g);
            DrawUtil.drawRegion(menuImages[11], 20 + menuImages[12].getWidth() / 2, y - 3 + menuImages[12].getHeight() / 9 * (i - 2), menuImages[11].getWidth(), menuImages[11].getHeight() / 3, 0, menuImages[11].getHeight() / 3 * (i - 2), g);
            x = (menuImages[11].getWidth() - menuImages[10].getWidth()) / 2;
            if (i == 2) {
                DrawUtil.drawRegion(menuImages[10], 20 + menuImages[12].getWidth() / 2 + x, y + menuImages[12].getHeight() / 9 * (i - 2), menuImages[10].getWidth(), menuImages[10].getHeight() / 3, menuImages[10].getWidth() * (player.maxHp - player.hp) / player.maxHp, menuImages[10].getHeight() / 3 * (i - 2), g);
                DrawUtil.drawBar(g, player.hp, player.maxHp, images[0], menuImages[17], 20 + menuImages[12].getWidth() / 2 + menuImages[11].getWidth() / 2, y + menuImages[12].getHeight() / 9 * (i - 2));
            } else if (i == 3) {
                DrawUtil.drawRegion(menuImages[10], 20 + menuImages[12].getWidth() / 2 + x, y + menuImages[12].getHeight() / 9 * (i - 2), menuImages[10].getWidth(), menuImages[10].getHeight() / 3, menuImages[10].getWidth() * (player.maxStamina - player.stamina) / player.maxStamina, menuImages[10].getHeight() / 3 * (i - 2), g);
                DrawUtil.drawBar(g, player.stamina, player.maxStamina, images[0], menuImages[17], 20 + menuImages[12].getWidth() / 2 + menuImages[11].getWidth() / 2, y + menuImages[12].getHeight() / 9 * (i - 2));
            } else if (i == 4) {
                DrawUtil.drawRegion(menuImages[10], 20 + menuImages[12].getWidth() / 2 + x, y + menuImages[12].getHeight() / 9 * (i - 2), menuImages[10].getWidth(), menuImages[10].getHeight() / 3, menuImages[10].getWidth() * (player.statMax - Constants.statValue) / player.statMax, menuImages[10].getHeight() / 3 * (i - 2), g);
                DrawUtil.drawBar(g, Constants.statValue, player.statMax, images[0], menuImages[17], 20 + menuImages[12].getWidth() / 2 + menuImages[11].getWidth() / 2, y + menuImages[12].getHeight() / 9 * (i - 2));
            }
        }

        // Rows 0 to 2 print attack, the HP limit and crit rate. Row 3 shows the upgrade track,
        // shifted by (maxLevel - levels.length + 1) steps of width / maxLevel; for example, 100
        // px, maxLevel 5 and levels length 3 give source x 60.
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                DrawUtil.drawRegion(menuImages[9], 20, Constants.centerY + 15 + menuImages[9].getHeight() / 3 * i, menuImages[9].getWidth(), menuImages[9].getHeight() / 3, 0, menuImages[9].getHeight() / 3 * i, g);
                DrawUtil.drawRegionAnchored(menuImages[12], 20 + menuImages[9].getWidth(), Constants.centerY + 15 + menuImages[9].getHeight() / 3 * i + menuImages[9].getHeight() / 3, menuImages[12].getWidth(), menuImages[12].getHeight() / 9, 0, menuImages[12].getHeight() / 9 * (i + 5), 36, g);
                if (i == 0) {
                    DrawUtil.drawNumber(g, player.attack, 30 + menuImages[9].getWidth() + menuImages[12].getWidth(), Constants.centerY + 20 + menuImages[9].getHeight() / 3 * i, images[0], images[0].getWidth() / 10, images[0].getHeight(), 20);
                } else if (i == 1) {
                    DrawUtil.drawNumber(g, player.hpLimit, 30 + menuImages[9].getWidth() + menuImages[12].getWidth(), Constants.centerY + 20 + menuImages[9].getHeight() / 3 * i, images[0], images[0].getWidth() / 10, images[0].getHeight(), 20);
                } else if (i == 2) {
                    DrawUtil.drawNumber(g, player.critRate, 30 + menuImages[9].getWidth() + menuImages[12].getWidth(), Constants.centerY + 20 + menuImages[9].getHeight() / 3 * i, images[0], images[0].getWidth() / 10, images[0].getHeight(), 20);
                }
            } else {
                DrawUtil.drawRegion(menuImages[12], 10, Constants.centerY + 15 + menuImages[9].getHeight() / 3 * i, menuImages[12].getWidth(), menuImages[12].getHeight() / 9, 0, menuImages[12].getHeight() / 9 * (i + 5), g);
                g.drawImage(menuImages[14], 20 + menuImages[12].getWidth(), Constants.centerY + 15 + menuImages[9].getHeight() / 3 * i, 0);
                DrawUtil.drawRegion(menuImages[13], 20 + menuImages[12].getWidth(), Constants.centerY + 15 + menuImages[9].getHeight() / 3 * i, menuImages[13].getWidth(), menuImages[13].getHeight(), menuImages[13].getWidth() / player.maxLevel * (player.maxLevel - Constants.levels.length + 1), 0, g);
            }
        }
    }

    // 加载菜单场景资源
    private void loadMenuAssets() {
        // Loads the task/status panel assets from "/menu/statemenu.txt": menu images, nine-piece
        // box sets and number images. It then opens on page 1.
        String menuStateFile = ResourceLoader.readText("/menu/statemenu.txt");
        this.menuPaths = ResourceLoader.parseStrings(menuStateFile, "menu", "menuEnd", "=");
        this.labels = ResourceLoader.parseStrings(menuStateFile, "boxpath", "boxEnd", "=");

        this.numPaths = ResourceLoader.parseStrings(menuStateFile, "num", "end", "=");
        if (this.menuPaths != null && this.menuPaths.length > 0) {
            this.menuImages = new Image[this.menuPaths.length];

            for (int i = 0; i < this.menuPaths.length; i++) {
                this.menuImages[i] = ResourceLoader.loadImage(this.menuPaths[i]);
            }
        }

        if (this.labels != null && this.labels.length > 0) {
            this.tiles = new Image[this.labels.length][];

            for (int i = 0; i < this.labels.length; i++) {
                this.tiles[i] = ResourceLoader.loadImageSet(this.labels[i]);
            }
        }

        if (this.numPaths != null && this.numberImagePaths.length > 0) {
            this.images = new Image[this.numPaths.length];

            for (int i = 0; i < this.numPaths.length; i++) {
                this.images[i] = ResourceLoader.loadImage(this.numPaths[i]);
            }
        }

        this.menuCursor = 1;
    }

    // 绘制游戏菜单
    private void drawGameMenu(Graphics g) {
        int i;
        String gameMenuFile;
        // The first call loads the game-menu images and boxes and draws nothing. The number images
        // are reloaded only if numPaths still holds the paths from the status panel.
        if (this.menuImages == null) {
            gameMenuFile = ResourceLoader.readText("/menu/gamemenu.txt");
            this.menuPaths = ResourceLoader.parseStrings(gameMenuFile, "menu", "menuEnd", "=");
            this.labels = ResourceLoader.parseStrings(gameMenuFile, "boxpath", "boxEnd", "=");

            if (this.labels != null && this.labels.length > 0) {
                this.tiles = new Image[this.labels.length][];

                for (i = 0; i < this.labels.length; i++) {
                    this.tiles[i] = ResourceLoader.loadImageSet(this.labels[i]);
                }
            }

            if (this.numPaths != null && this.numPaths.length > 0) {
                this.images = new Image[this.numPaths.length];

                for (i = 0; i < this.images.length; i++) {
                    this.images[i] = ResourceLoader.loadImage(this.numPaths[i]);
                }
            }

            if (this.menuPaths != null && this.menuPaths.length > 0) {
                this.menuImages = new Image[this.menuPaths.length];

                for (i = 0; i < this.menuPaths.length; i++) {
                    this.menuImages[i] = ResourceLoader.loadImage(this.menuPaths[i]);
                }
            }

            this.menuCursor = 0;
            return;
        }

        // Tiles the background across the whole screen, with one extra column and row so the edges
        // are covered.
        for (i = 0; i < Constants.screenWidth / this.tileBackground.getWidth() + 1; i++) {
            for (int j = 0; j < Constants.screenHeight / this.tileBackground.getHeight() + 1; j++) {
                g.drawImage(this.tileBackground, this.tileBackground.getWidth() * i, this.tileBackground.getHeight() * j, 0);
            }
        }

        // The box is 40 px wider than the menu strip and 120 px taller, centred horizontally and
        // raised 40 px above the strip's own centring.
        DrawUtil.drawImageBox(this.tiles[0], Constants.centerX - this.menuImages[0].getWidth() / 2 - 0x14, Constants.centerY - (this.menuImages[0].getHeight() + 0x28) / 2 - 0x28, this.menuImages[0].getWidth() + 0x28, this.menuImages[0].getHeight() + 0x28 + 0x50, g);
        for (i = 0; i < 4; i++) {
            // menuImages[0] holds the four highlighted rows and menuImages[1] the four plain ones,
            // so only the cursor's row uses the highlight strip.
            if (this.menuCursor == i) {
                // Rows are `h / 4 + 10` apart, and the first row starts two pitches plus 12 above
                // centerY. With an 80-high strip the pitch is 30 and row 0 sits 72 px above centre.
                DrawUtil.drawRegionAnchored(this.menuImages[0], Constants.centerX, Constants.centerY - (this.menuImages[0].getHeight() / 4 + 0x0A) * 2 - 0x0C + (this.menuImages[0].getHeight() / 4 + 0x0A) * i, this.menuImages[0].getWidth(), this.menuImages[0].getHeight() / 4, 0, this.menuImages[0].getHeight() / 4 * i, 17, g);
            } else {
                DrawUtil.drawRegionAnchored(this.menuImages[1], Constants.centerX, Constants.centerY - (this.menuImages[0].getHeight() / 4 + 0x0A) * 2 - 0x0C + (this.menuImages[0].getHeight() / 4 + 0x0A) * i, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 4, 0, this.menuImages[1].getHeight() / 4 * i, 17, g);
            }
        }
    }

    // 释放菜单场景资源
    private void releaseOverlay() {
        // Frees whatever a menu overlay loaded. Each tile set is taken to hold nine images, the
        // count drawImageBox sets use here.
        int i;
        if (this.menuPaths != null && this.menuPaths.length > 0) {
            for (i = 0; i < this.menuPaths.length; i++) {
                this.menuImages[i] = null;
            }

            this.menuImages = null;
            this.menuPaths = null;
        }

        if (this.labels != null && this.labels.length > 0) {
            for (i = 0; i < this.labels.length; i++) {
                for (int j = 0; j < 9; j++) {
                    this.tiles[i][j] = null;
                }
            }

            this.tiles = null;
            this.labels = null;
        }

        if (this.numPaths != null) {
            this.numPaths = null;

            for (i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }

            this.images = null;
        }
    }

    // 释放状态菜单资源
    private void releaseStateMenu() {
        // Like releaseOverlay but keeps the number images. The talk menu uses it, since that menu
        // never loads number images.
        int i;
        if (this.menuPaths != null && this.menuPaths.length > 0) {
            for (i = 0; i < this.menuPaths.length; i++) {
                this.menuImages[i] = null;
            }

            this.menuImages = null;
            this.menuPaths = null;
        }

        if (this.labels != null && this.labels.length > 0) {
            for (i = 0; i < this.labels.length; i++) {
                for (int j = 0; j < 9; j++) {
                    this.tiles[i][j] = null;
                }
            }

            this.tiles = null;
            this.labels = null;
        }
    }

    // 绘制交谈菜单
    private void drawTalkMenu(Graphics g) {
        String talkMenuFile;
        // The first call loads the talk-menu images and starts at row 0, drawing nothing this
        // frame.
        if (this.menuImages == null) {
            talkMenuFile = ResourceLoader.readText("/menu/talkmenu.txt");
            this.menuPaths = ResourceLoader.parseStrings(talkMenuFile, "menu", "menuEnd", "=");
            this.labels = ResourceLoader.parseStrings(talkMenuFile, "boxpath", "boxEnd", "=");

            if (this.menuPaths != null && this.menuPaths.length > 0) {
                this.menuImages = new Image[this.menuPaths.length];

                for (int i = 0; i < this.menuPaths.length; i++) {
                    this.menuImages[i] = ResourceLoader.loadImage(this.menuPaths[i]);
                }
            }

            if (this.labels != null && this.labels.length > 0) {
                this.tiles = new Image[this.labels.length][];

                for (int i = 0; i < this.labels.length; i++) {
                    this.tiles[i] = ResourceLoader.loadImageSet(this.labels[i]);
                }
            }

            this.menuCursor = 0;
            return;
        }

        // Rows are stacked from 100 px above the player with a pitch of the row height plus 2. The
        // third row and its box appear only when talkType is 5, and menuImages[0] is laid over the
        // selected row.
        for (int i = 0; i < 3; i++) {
            if (i != 2 || this.talkType == 5) {
                DrawUtil.drawImageBox(this.tiles[0], player.x - this.map.scrollX - 1, player.y - this.map.scrollY - 100 + (this.menuImages[0].getHeight() + 2) * i, this.menuImages[0].getWidth() + 2, this.menuImages[0].getHeight() + 2, g);
            }
            if (i == this.menuCursor) {
                g.drawImage(this.menuImages[0], player.x - map.scrollX, player.y - map.scrollY - 100 + (this.menuImages[0].getHeight() + 2) * i, 0);
            }

            if (i != 2 || this.talkType == 5) {
                DrawUtil.drawRegion(this.menuImages[1], player.x - map.scrollX + 10, player.y - map.scrollY - 97 + (this.menuImages[0].getHeight() + 2) * i, this.menuImages[1].getWidth(), this.menuImages[1].getHeight() / 3, 0, this.menuImages[1].getHeight() / 3 * i, g);
            }
        }
    }

    // 绘制游戏结束
    private void drawGameOver(Graphics g) {
        // First call: frees the map and loads the result assets inside computeRank, so the rank is
        // fixed before anything is drawn.
        if (this.gameOverImages == null) {
            unloadSceneAssets();
            computeRank();
            return;
        }

        g.drawImage(this.gameOverImages[0], 0, 0, 0);
        g.drawImage(this.gameOverImages[5], Constants.centerX, 0, 17);
        g.drawImage(this.gameOverImages[6], 0, Constants.screenHeight, 36);
        DrawUtil.drawRegionAnchored(this.gameOverImages[9], 15, Constants.screenHeight - 3, this.gameOverImages[9].getWidth(), this.gameOverImages[9].getHeight() / 3, 0, 0, 36, g);

        // Five rows: time in minutes and seconds, kills, combos, deaths, and the rank image picked
        // by rankIndex from five rows.
        for (int i = 0; i < 5; i++) {
            DrawUtil.drawRegion(this.gameOverImages[3], this.gameOverPos[i][0], this.gameOverPos[i][1], this.gameOverImages[3].getWidth(), this.gameOverImages[3].getHeight() / 5, 0, this.gameOverImages[3].getHeight() / 5 * i, g);
            if (i == 0) {
                DrawUtil.drawNumber(g, Constants.elapsedTime / 60, this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
                g.drawImage(this.gameOverImages[4], this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 15 + this.images[0].getWidth() / 10, this.gameOverPos[i][1] + 3, 0);
                DrawUtil.drawNumber(g, Constants.elapsedTime % 60, this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 20 + this.images[0].getWidth() / 10 + this.gameOverImages[4].getWidth(), this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 1) {
                DrawUtil.drawNumber(g, Constants.killCount, this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 2) {
                DrawUtil.drawNumber(g, Constants.comboCount, this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 3) {
                DrawUtil.drawNumber(g, Constants.deathCount, this.gameOverPos[i][0] + this.gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 4) {
                DrawUtil.drawRegion(this.gameOverImages[2], this.gameOverPos[i][0] + this.gameOverImages[3].getWidth(), this.gameOverPos[i][1] - 5, this.gameOverImages[2].getWidth(), this.gameOverImages[2].getHeight() / 5, 0, this.gameOverImages[2].getHeight() / 5 * this.rankIndex, g);
            }
        }
    }

    // 绘制限时模式结算
    private void drawGameLimit(Graphics g) {
        // Same layout as drawGameOver; row 1 always shows 0, and kills and deaths move to rows 2
        // and 3.
        if (this.gameOverImages == null) {
            unloadSceneAssets();
            computeRank();
            return;
        }

        g.drawImage(gameOverImages[0], 0, 0, 0);
        g.drawImage(gameOverImages[5], Constants.centerX, 0, 17);
        g.drawImage(gameOverImages[6], 0, Constants.screenHeight, 36);
        DrawUtil.drawRegionAnchored(gameOverImages[9], 15, Constants.screenHeight - 3, gameOverImages[9].getWidth(), gameOverImages[9].getHeight() / 3, 0, 0, 36, g);

        for (int i = 0; i < 5; i++) {
            DrawUtil.drawRegion(gameOverImages[3], this.gameOverPos[i][0], this.gameOverPos[i][1], gameOverImages[3].getWidth(), gameOverImages[3].getHeight() / 5, 0, gameOverImages[3].getHeight() / 5 * i, g);
            if (i == 0) {
                DrawUtil.drawNumber(g, Constants.elapsedTime / 60, this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
                g.drawImage(gameOverImages[4], this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 15 + this.images[0].getWidth() / 10, this.gameOverPos[i][1] + 3, 0);
                DrawUtil.drawNumber(g, Constants.elapsedTime % 60, this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 20 + this.images[0].getWidth() / 10 + gameOverImages[4].getWidth(), this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 1) {
                DrawUtil.drawNumber(g, 0, this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 2) {
                DrawUtil.drawNumber(g, Constants.killCount, this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 3) {
                DrawUtil.drawNumber(g, Constants.deathCount, this.gameOverPos[i][0] + gameOverImages[3].getWidth() + 10, this.gameOverPos[i][1], this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 20);
            } else if (i == 4) {
                DrawUtil.drawRegion(gameOverImages[2], this.gameOverPos[i][0] + gameOverImages[3].getWidth(), this.gameOverPos[i][1] - 5, gameOverImages[2].getWidth(), gameOverImages[2].getHeight() / 5, 0, gameOverImages[2].getHeight() / 5 * this.rankIndex, g);
            }
        }
    }

    // 计算排名
    private void computeRank() {
        // Loads the result assets and scores the run from time, kills and deaths, then maps the
        // score to a rank of 0..4.
        String gameOverFile;
        if (Constants.gameMode == 11) {
            gameOverFile = ResourceLoader.readText("/game/gamelimit.txt");
        } else {
            gameOverFile = ResourceLoader.readText("/game/gameover.txt");
        }

        String[] gameOverAssets = ResourceLoader.parseStrings(gameOverFile, "gameover", "end", "=");
        this.numberImagePaths = ResourceLoader.parseStrings(gameOverFile, "num", "end", "=");
        this.gameOverPos = ResourceLoader.parseMatrix(gameOverFile, "pos", "end", "=");
        if (gameOverAssets != null && gameOverAssets.length > 0) {
            this.gameOverImages = new Image[gameOverAssets.length];

            for (int i = 0; i < this.gameOverImages.length; i++) {
                this.gameOverImages[i] = ResourceLoader.loadImage(gameOverAssets[i]);
            }
        }

        if (this.numberImagePaths != null && this.numberImagePaths.length > 0) {
            this.images = new Image[this.numberImagePaths.length];

            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = ResourceLoader.loadImage(this.numberImagePaths[i]);
            }
        }

        int score = 0;
        // Timed mode rewards surviving longer and adds 1; story mode rewards finishing faster. For
        // example, a timed run of 320 s scores 6 + 1 = 7, and a story stage of 250 s scores 6.
        if (Constants.gameMode == 11) {
            if (Constants.elapsedTime < 180) {
                score++;
            } else if (Constants.elapsedTime < 300) {
                score += 3;
            } else if (Constants.elapsedTime < 480) {
                score += 6;
            } else {
                score += 12;
            }
            score++;
        } else if (Constants.elapsedTime < 180) {
            score += 12;
        } else if (Constants.elapsedTime < 300) {
            score += 6;
        } else if (Constants.elapsedTime < 480) {
            score += 3;
        } else {
            score++;
        }

        // Kill tiers: over 199 gives 12, over 99 gives 8, over 49 gives 5, over 19 gives 3,
        // otherwise 1.
        if (Constants.killCount > 199) {
            score += 12;
        } else if (Constants.killCount > 0x63) {
            score += 8;
        } else if (Constants.killCount > 49) {
            score += 5;
        } else if (Constants.killCount > 0x13) {
            score += 3;
        } else {
            score++;
        }

        // With no deaths the death tier is 12. Deaths 11 to 21 get 3 and more than 21 get 1.
        if (Constants.deathCount <= 0) {
            score += 12;
        } else if (Constants.deathCount < 6) {
            score += 8;
        } else if (Constants.deathCount < 11) {
            score += 5;
        } else if (Constants.deathCount <= 21) {
            score += 3;
        } else {
            score++;
        }

        // Rank 4 needs more than 24 points and also adds one of each potion, up to 99. For
        // example, timed 7 + 120 kills (8) + no deaths (12) = 27 reaches rank 4, while story 6 +
        // 30 kills (3) + 3 deaths (8) = 17 gives rank 2.
        if (score > 24) {
            // 最高评级奖励药水
            for (int i = 0; i < Constants.potions.length; i++) {
                if (Constants.potions[i] < 99) {
                    Constants.potions[i]++;
                }
            }

            this.rankIndex = 4;
        } else {
            // More than 19 points gives rank 3, more than 14 rank 2, more than 9 rank 1, otherwise
            // rank 0.
            this.rankIndex = score > 19 ? 3 : (score > 14 ? 2 : (score > 9 ? 1 : 0));
        }
    }

    // 绘制升级场景
    private void drawLevelUp(Graphics g) {
        // First call: frees the map, loads images, number digits, boxes and the effect animation,
        // and reloads the player's role animation for the preview. It draws nothing this frame.
        if (this.levelUpImages == null) {
            unloadSceneAssets();
            String gameUpFile = ResourceLoader.readText("/menu/gameup.txt");
            String[] gameUpPaths = ResourceLoader.parseStrings(gameUpFile, "gameup", "end", "=");
            this.labels = ResourceLoader.parseStrings(gameUpFile, "boxpath", "boxEnd", "=");

            this.numberImagePaths = ResourceLoader.parseStrings(gameUpFile, "num", "end", "=");
            if (gameUpPaths != null && gameUpPaths.length > 0) {
                this.levelUpImages = new Image[gameUpPaths.length];

                for (int i = 0; i < this.levelUpImages.length; i++) {
                    this.levelUpImages[i] = ResourceLoader.loadImage(gameUpPaths[i]);
                }
            }

            if (this.numberImagePaths != null && this.numberImagePaths.length > 0) {
                this.images = new Image[this.numberImagePaths.length];

                for (int i = 0; i < this.images.length; i++) {
                    this.images[i] = ResourceLoader.loadImage(this.numberImagePaths[i]);
                }
            }

            if (this.labels != null && this.labels.length > 0) {
                this.tiles = new Image[this.labels.length][];

                for (int i = 0; i < this.labels.length; i++) {
                    this.tiles[i] = ResourceLoader.loadImageSet(this.labels[i]);
                }
            }

            this.levelUpAni = new Animation("/sprite/qianghua.ani", "/sprite/");
            this.levelUpAni.setAction(0);
            // Both animations are placed on image 8's vertical middle below y 77, with the effect
            // 15 px above the player.
            this.levelUpAni.setPosition(Constants.centerX, 0x4D + this.levelUpImages[8].getHeight() / 2 - 0x0F);
            player.loadAnimation(Constants.roleTable[Constants.roleId][1], "/sprite/");
            player.animation.setPosition(Constants.centerX, 0x4D + this.levelUpImages[8].getHeight() / 2);
            player.animation.setAction(0);
            player.animation.setMode((byte) 0);
            levelUpAniPlaying = false;
            menuCursor = 0;
            return;
        }

        g.drawImage(this.levelUpImages[0], 0, 0, 0);
        g.drawImage(this.levelUpImages[1], Constants.centerX - this.levelUpImages[1].getWidth() / 2, 0, 0);
        g.drawImage(this.levelUpImages[12], Constants.centerX, 0x14, 17);
        g.drawImage(this.levelUpImages[5], Constants.centerX, this.levelUpImages[1].getHeight(), 17);
        DrawUtil.drawRegion(this.levelUpImages[4], 0, Constants.screenHeight - this.levelUpImages[4].getHeight() / 3, this.levelUpImages[4].getWidth(), this.levelUpImages[4].getHeight() / 3, 0, this.levelUpImages[4].getHeight() / 3 * 2, g);
        DrawUtil.drawRegion(this.levelUpImages[4], Constants.screenWidth - this.levelUpImages[4].getWidth(), Constants.screenHeight - this.levelUpImages[4].getHeight() / 3, this.levelUpImages[4].getWidth(), this.levelUpImages[4].getHeight() / 3, 0, this.levelUpImages[4].getHeight() / 3, g);
        g.drawImage(this.levelUpImages[13], Constants.screenWidth, Constants.screenHeight - this.levelUpImages[4].getHeight() / 3 + 3, 40);
        g.drawImage(this.levelUpImages[14], Constants.screenWidth - this.levelUpImages[4].getWidth() + 3, Constants.screenHeight, 40);
        g.drawImage(this.levelUpImages[2], 0, Constants.screenHeight - this.levelUpImages[4].getHeight() / 3 + 3, 36);
        g.drawImage(this.levelUpImages[3], this.levelUpImages[4].getWidth() - 3, Constants.screenHeight, 36);
        g.drawImage(this.levelUpImages[8], Constants.centerX, 0x4D, 17);
        // The player preview is drawn and stepped every frame, independent of any purchase.
        player.animation.render(g);
        player.stepAnimation();

        if (this.levelUpAniPlaying) {
            this.levelUpAni.render(g);
            this.levelUpAni.update();

            // Stopping on the last frame resets the effect and clears the flag, which allows the
            // next purchase and leaving the screen.
            if (this.levelUpAni.getFrameIndex() == this.levelUpAni.getFrameCount(this.levelUpAni.currentAction) - 1) {
                this.levelUpAni.setAction(0);
                this.levelUpAniPlaying = false;
            }
        }

        g.drawImage(this.levelUpImages[6], Constants.centerX, Constants.centerY - 10 + this.levelUpImages[11].getHeight(), 40);
        g.drawImage(this.levelUpImages[11], Constants.centerX - this.levelUpImages[6].getWidth() - 0x1E, Constants.centerY - 5 + this.levelUpImages[11].getHeight(), 40);

        // images[0] digits show the current gold next to the price line.
        DrawUtil.drawNumber(g, Constants.gold, Constants.centerX + 15, Constants.centerY - 10 + this.levelUpImages[11].getHeight(), this.images[0], this.images[0].getWidth() / 10, this.images[0].getHeight(), 36);
        DrawUtil.drawRegionAnchored(this.levelUpImages[7], Constants.centerX - this.levelUpImages[6].getWidth() - 0x14, Constants.centerY - 10 + this.levelUpImages[11].getHeight(), this.levelUpImages[7].getWidth(), this.levelUpImages[7].getHeight() / 4, 0, 0, 36, g);
        DrawUtil.drawRegionAnchored(this.levelUpImages[7], Constants.centerX, Constants.centerY + this.levelUpImages[11].getHeight(), this.levelUpImages[7].getWidth(), this.levelUpImages[7].getHeight() / 4, 0, this.levelUpImages[7].getHeight() / 4, 24, g);

        // The key handler's cap: past it there is no next cost to show.
        if (Constants.levels.length - 0x01 < Constants.upgradeCosts.length) {
            DrawUtil.drawNumber(g, Constants.upgradeCosts[Constants.levels.length - 1], Constants.centerX + 15, Constants.centerY + this.levelUpImages[11].getHeight(), this.images[0], this.images[0].getWidth() / 0x0A, this.images[0].getHeight(), 20);
        } else {
            TextRenderer.drawText(g, "满级", Constants.centerX + 15, Constants.centerY + this.levelUpImages[11].getHeight(), Constants.screenWidth, 20, 0, TextRenderer.font);
        }

        DrawUtil.drawRegionAnchored(this.levelUpImages[7], Constants.centerX, Constants.centerY + this.levelUpImages[11].getHeight() + this.levelUpImages[7].getHeight() / 2, this.levelUpImages[7].getWidth(), this.levelUpImages[7].getHeight() / 4, 0, this.levelUpImages[7].getHeight() / 2, 24, g);
        g.drawImage(this.levelUpImages[10], Constants.centerX - 10, Constants.centerY + this.levelUpImages[11].getHeight() + this.levelUpImages[7].getHeight() / 2, 20);
        // The progress bar's width is upgrades bought / maxLevel. For example, 2 upgrades with
        // maxLevel 5 show two fifths.
        DrawUtil.drawRegion(this.levelUpImages[9], Constants.centerX - 10, Constants.centerY + this.levelUpImages[11].getHeight() + this.levelUpImages[7].getHeight() / 2, this.levelUpImages[9].getWidth() * (Constants.levels.length - 1) / player.maxLevel, this.levelUpImages[9].getHeight(), 0, 0, g);

        // The attribute box is open while menuCursor is 1..4; rows are 20 px apart and the
        // outlined row is menuCursor - 1.
        if (this.menuCursor > 0) {
            // 属性选择框
            DrawUtil.drawImageBox(this.tiles[0], Constants.centerX - 50, Constants.centerY - 50, 100, 100, g);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < this.attrNames.length; i++) {
                g.drawString(this.attrNames[i], Constants.centerX, Constants.centerY - 40 + i * 20, 17);
                if (i == this.menuCursor - 1) {
                    g.drawRect(Constants.centerX - 45, Constants.centerY - 42 + i * 20, 90, 20);
                }
            }
        }
    }

    // 两侧黑边逐帧向内推进
    private void drawFadeBars(Graphics g, int type) {
        // Bars grow 8 px per drawn frame from both sides. With a centerX of 120 they meet after 15
        // frames, when the result screens appear.
        g.setColor(0x000000);
        g.fillRect(0, 0, this.fadeWidth, Constants.screenHeight);
        g.fillRect(Constants.screenWidth - this.fadeWidth, 0, this.fadeWidth, Constants.screenHeight);
        this.fadeWidth += 8;
    }

    // 限时模式中生成一个敌人
    private void spawnEnemy() {
        // Adds one timed-mode enemy whose type depends on the minute. It reuses or creates a type
        // slot and keeps enemyPositions, enemies and the ActorLayer aligned.
        int i;
        int index = 0;
        int row;
        boolean newType = true;
        Enemy enemy;
        int side;
        if (this.enemies != null) {
            // Odd and even enemy counts alternate the spawn side around the player.
            side = this.enemies.length % 2;
        } else {
            side = 0;
        }

        // args: 敌人类型、x、y
        int[] args = new int[3];
        // Type is minute + 6, and anything past 18 becomes 17. For example, minute 0 gives 6 (row
        // 0), minute 12 gives 18 (row 13) and minute 13 gives 19, which becomes 17 (row 11).
        args[0] = Constants.elapsedTime / 60 + 6;
        if (args[0] > 18) {
            args[0] = 17;
        }

        // While the map is scrolled and the right-hand spot lies inside it, enemies appear half a
        // screen to the right or left of the player. At scroll 0 they appear at screenWidth,
        // otherwise at map.width - screenWidth.
        if (this.map.scrollX > 0 && this.player.x + Constants.centerX < this.map.width) {
            if (side == 0) {
                args[1] = this.player.x + Constants.centerX;
            } else {
                args[1] = this.player.x - Constants.centerX;
            }
        } else if (this.map.scrollX == 0) {
            args[1] = Constants.screenWidth;
        } else {
            args[1] = this.map.width - Constants.screenWidth;
        }

        args[2] = ResourceLoader.randomInt(220, 250);
        // Finds an existing slot for this type, the last match winning; otherwise a new id, face
        // and animation are appended and the new last slot is used.
        if (this.enemyIds != null) {
            for (i = 0; i < this.enemyIds.length; i++) {
                if (this.enemyIds[i] == args[0]) {
                    index = i;
                    newType = false;
                }
            }
        }

        if (newType) {
            this.enemyIds = ResourceLoader.appendInt(this.enemyIds, args[0]);
            if (args[0] == 1) {
                this.enemyFaces = ResourceLoader.appendImage(this.enemyFaces, ResourceLoader.loadImage(Constants.roleTable[1 - Constants.roleId][3]));
                this.enemyAnims = ResourceLoader.appendAnim(this.enemyAnims, new Animation(Constants.roleTable[1 - Constants.roleId][1], "/sprite/"));
            } else {
                this.enemyFaces = ResourceLoader.appendImage(this.enemyFaces, ResourceLoader.loadImage(Constants.roleTable[args[0]][3]));
                this.enemyAnims = ResourceLoader.appendAnim(this.enemyAnims, new Animation(Constants.roleTable[args[0]][1], "/sprite/"));
            }

            // The row is appended before the enemy, and the constructor below reads its slot from
            // this last row.
            this.enemyPositions = ResourceLoader.appendRow(this.enemyPositions, new int[]{args[1], args[2], this.enemyIds.length - 1});
        } else {
            this.enemyPositions = ResourceLoader.appendRow(this.enemyPositions, new int[]{args[1], args[2], index});
        }

        if (args[0] == 1) {
            enemy = new Enemy(args[1], args[2], Constants.enemyTable[12][1], Constants.enemyTable[12][2], Constants.enemyTable[12][3], Constants.enemyTable[12][4], 1 - Constants.roleId, ActorSprite.WALK, Constants.enemyTable[12][6], Constants.enemyTable[12][7], this);
            enemy.setAnimation(this.enemyAnims[this.enemyPositions[this.enemyPositions.length - 1][2]]);
        } else {
            if (args[0] == 18) {
                row = 13;
            } else {
                row = args[0] - 6;
            }

            enemy = new Enemy(args[1], args[2], Constants.enemyTable[row][1], Constants.enemyTable[row][2], Constants.enemyTable[row][3], Constants.enemyTable[row][4], args[0], ActorSprite.WALK, Constants.enemyTable[row][6], Constants.enemyTable[row][7], this);
            enemy.setAnimation(this.enemyAnims[this.enemyPositions[this.enemyPositions.length - 1][2]]);
            // Id 10 gets kind 11, the same rule loadMapData applies.
            if (args[0] == 10) {
                enemy.kind = 11;
            }
        }

        this.enemies = Enemy.append(this.enemies, enemy);
        // update calls this only while hudImages is set, that is after loadMapAssets has built
        // spriteManager.
        this.spriteManager.add(enemy);
    }
}
