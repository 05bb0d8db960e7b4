/*
 * Plays BattleScene rooms on the running MIDlet and checks the results through its public fields,
 * through private fields read by reflection, and through screen pixels. boot starts the game once,
 * and every test then shares it. newRun rewrites the shared Constants fields and save slots before
 * each test. Each test enters a room, then switches between hold, to freeze the loop and change
 * actors, and release, to let frames run. step, await and frames advance time before pixels or
 * fields are read. Tests run in name order, but each one sets up its own room.
 */
package Main;

import static Main.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActorSprite;
import unnamed.Constants;
import unnamed.Enemy;

/**
 * The stage played on the running MIDlet, through the BattleScene of switchScene(4), then
 * the rules it rests on. The art is flat colours: a pixel of the last whole frame (the loop held)
 * tells what is on top.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Key codes the canvas takes for fire, the two soft keys and the arrows; the digit, '*' and
     * '#' keys are sent as their chars.
     */
    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    // Colours of the placeholder images.
    private static final int SLOT = 0x5A5650, BARS = 0xA85A4A, STAT = 0xC0A040, ENEMY_FRAME = 0x3E3A36,
            FACE = 0x6F7F3F, CLEARED = 0xD0B050, PORTAL = 0x7A5FA8, TORCH = 0xB0703A, HERO = 0x4F6F9F,
            CUT_IN = 0x8A5A5A, TIP_BOX = 0x2A3040, KEY_PICTURE = 0xC09050, DIGIT = 0xE0D8C0;

    @BeforeClass
    public static void boot() {
        // The MIDlet is started once for the whole class, so a test that leaves the loop held or a
        // scene half-open carries that over to the next one, and newRun has to undo it.
        start();
        // GameScreen.load reads the role, enemy and quest tables.
        title();
    }

    /** A new game's run on role 0 that has seen every story event (so no event takes the room). */
    @Before
    public void newRun() {
        // Frees the loop in case the previous test ended while holding it; without this the next
        // switchTo would wait on a loop that never ticks.
        release();
        Constants.roleId = Constants.followerEnabled = 0;
        Constants.gameMode = Constants.spawnSide = Constants.elapsedTime = Constants.killCount = Constants.comboCount
                = Constants.deathCount = Constants.statValue = 0;
        // t02 sets step 0 to see the tutorial (state 2); every other test starts past it at step
        // 4.
        Constants.tutorialStep = 4;
        Constants.soundOn = false;
        // A party of one; t05 and t24 widen it to three to unlock the '0' skill.
        Constants.partyMembers = new byte[] {0};
        // t12 reads the length of levels as the number of upgrades bought: each purchase appends
        // one entry, and 11 entries is the cap.
        Constants.levels = new int[] {0, 1};
        Constants.potions = new byte[2];
        // t04 checks the kill reward as 100 plus the enemy table's gold column, so this base must
        // stay 100.
        Constants.gold = 100;
        Constants.taskList = null;
        Constants.taskProgress = null;
        for (int slot = 10; slot <= 20; slot++) {
            GameCanvas.instance.saveBuffer[slot] = 1;
        }
    }

    /**
     * The map and sub-map must be set before the switch because the scene loads the room from
     * them. The wait on hudImages plus two frames ensures the room has drawn at least once before
     * the test reads it.
     */
    private static BattleScene enter(int map, int subMap) {
        Constants.currentMap = (byte) map;
        Constants.subMap = subMap;
        BattleScene s = switchTo(4, BattleScene.class);
        loaded(s, "hudImages");
        return s;
    }

    /** Runs the held loop a whole frame or more; a frame draws what the one before left. */
    private static void step() {
        // Captures the tick count before releasing, so the await needs at least one new tick, and
        // holds again so the caller reads a still frame. A frame shows the state the one before it
        // left, so callers that change actors step twice before sampling pixels.
        final int t = ticks();
        release();
        await("a frame", () -> ticks() > t);
        hold();
    }

    /** Puts an actor at a point while the loop is held. */
    private static void place(ActorSprite a, int x, int y) {
        // Holding first keeps the loop from moving the actor between the two writes; the loop
        // stays held until the caller releases it.
        hold();
        a.x = x;
        a.y = y;
    }

    /** Holds a key down for n frames. */
    private static void walk(int key, int n) {
        // The key is held down across n frames instead of being sent with press, so continuous
        // movement runs for the whole span.
        GameCanvas.instance.keyPressed(key);
        frames(n);
        GameCanvas.instance.keyReleased(key);
    }

    /** Kills the room's monsters as blows do; their deaths play out. */
    private static void clear(final BattleScene s) {
        // Held so the loop cannot change the enemies array while it is iterated. Each hit deals
        // exactly the monster's remaining HP, and the release lets the deaths play out until the
        // scene drops the array to null.
        hold();
        for (Enemy e : s.enemies) {
            e.takeHit(e.hp, s.player);
        }
        release();
        await("the room cleared", () -> s.enemies == null);
    }

    /** Waits for images that a draw loads (the map's: hudImages), and for that draw's end. */
    private static void loaded(final BattleScene s, final String images) {
        // Polls the private field by reflection until the draw that loads it has set it. The two
        // extra frames let that draw finish before pixels are read.
        await(images, () -> get(s, images) != null);
        frames(2);
    }

    private static int cursor(BattleScene s) {
        return getInt(s, "menuCursor");
    }

    /**
     * Hashes a 30 by 40 grid of pixels spaced 8 px apart across the 240 by 320 screen: i = 31
     * samples (8, 8), and i = 1199 samples (232, 312). Two different pages almost surely give
     * different sums, which is all t11 relies on.
     */
    private static int frameSum() {
        int sum = 0;
        for (int i = 0; i < 1200; i++) {
            sum = sum * 31 + pixel(i % 30 * 8, i / 30 * 8);
        }
        return sum;
    }

    @Test
    public void t01_enterLoadsRoomSceneryBackAndHud() {
        // Set before entering so the stat bar is drawn half full from the first frame.
        Constants.statValue = 50;
        BattleScene s = enter(0, 0);
        assertEquals("map0.map: 20 tiles of 32", 640, s.map.width);
        assertNotNull("the scene strip", get(s, "sceneImage"));
        assertEquals("the torch and the sign", 2, s.layers.length);
        // The torch stands at x 400..415, y 190..237; its depth line is 238.
        place(s.player, 408, 236);
        // Empty stamina, so the stamina bar's sample point at x 95 shows no bar colour.
        s.player.stamina = 0;
        step();
        step();
        // The camera centres the hero, and t03's scrollX check puts that centre at screen x 120.
        // The torch's x range 400..415 with the hero at 408 therefore lands at screen x 112..127,
        // under the sampled point.
        assertEquals("feet above the depth line: the torch is in front", TORCH, pixel(120, 220));
        s.player.y = 244;
        step();
        step();
        assertEquals("feet below it: the hero is in front", HERO, pixel(120, 220));
        // The five quick slots sit 26 px apart, sampled at x 57, 83, 109, 135 and 161 on row 256.
        for (int i = 0; i < 5; i++) {
            assertEquals("quick slot " + i, SLOT, pixel(57 + 26 * i, 256));
        }
        assertEquals("full HP bar", BARS, pixel(80, 287));
        assertNotEquals("empty stamina bar", BARS, pixel(95, 287));
        // A half-full bar covers x 100 but stops before x 140.
        assertEquals("stat bar at 50 of 100", STAT, pixel(100, 318));
        assertNotEquals(STAT, pixel(140, 318));
    }

    @Test
    public void t02_tutorialTakesEachStepsKeyInOrder() {
        // Step 0 opens the tutorial, state 2, when the scene loads.
        Constants.tutorialStep = 0;
        Constants.currentMap = 0;
        Constants.subMap = 0;
        final BattleScene s = switchTo(4, BattleScene.class);
        await("the tutorial", () -> s.state == 2 && get(s, "tutorialImages") != null);
        frames(2);
        hold();
        assertEquals("the tip box", TIP_BOX, pixel(4, 4));
        assertEquals("the key picture over the hero", KEY_PICTURE, pixel(50, 190));
        release();
        // {key, the step it leads to}; the key of the next step is refused first.
        int[][] steps = {{LEFT, 1}, {UP, 2}, {DOWN, 3}, {RIGHT, 4}, {'1', 5}, {'3', 6}, {FIRE, 10}, {'*', 11}, {'#', 0}};
        for (int i = 0; i < steps.length - 1; i++) {
            int at = Constants.tutorialStep;
            press(steps[i + 1][0]);
            // The right soft key is refused at every step, so it cannot skip the tutorial.
            press(RIGHT_SOFT);
            assertEquals("step " + at + " refuses other keys", at, Constants.tutorialStep);
            press(steps[i][0]);
            assertEquals(steps[i][1], Constants.tutorialStep);
            assertEquals(2, s.state);
        }
        press('#');
        assertEquals("back to play", 0, s.state);
    }

    @Test
    public void t03_heldArrowWalksFacesStopsAtSceneryAndTheCameraFollows() {
        BattleScene s = enter(0, 0);
        place(s.player, 300, 250);
        release();
        // keyPressed without a release holds the arrow for the four frames, which is what puts the
        // hero in WALK.
        GameCanvas.instance.keyPressed(RIGHT);
        frames(4);
        assertEquals(ActorSprite.WALK, s.player.actionState);
        GameCanvas.instance.keyReleased(RIGHT);
        frames(1);
        hold();
        int x = s.player.x;
        assertTrue(x > 300);
        assertFalse(s.player.facingLeft);
        assertEquals("release stops", ActorSprite.STAND, s.player.actionState);
        // The camera's x is the hero's x minus the centre offset of 120.
        assertEquals("the camera keeps the hero centred", x - 120, s.map.scrollX);
        release();
        // '4' walks left and '2' walks up, like the arrows. Walking up changes y but not the
        // facing.
        walk('4', 3);
        assertTrue(s.player.x < x);
        assertTrue(s.player.facingLeft);
        int y = s.player.y;
        walk('2', 3);
        assertTrue(s.player.y < y);
        assertTrue("up keeps the facing", s.player.facingLeft);
        // The torch's foot is solid: x 400..415, y 230..237.
        place(s.player, 390, 234);
        release();
        walk(RIGHT, 6);
        // Walking right from 390 for six frames, the hero halts at 398, short of the solid foot
        // that starts at x 400.
        assertEquals(398, s.player.x);
        hold();
        s.player.x = 600;
        step();
        // 600 - 120 = 480 would pass the map's end, so the scroll is clamped to the map width 640
        // minus the screen width 240, which gives 400.
        assertEquals("the camera stops at the map's end", 400, s.map.scrollX);
    }

    @Test
    public void t04_blowsHurtKnockBackAndKillWhileMonstersWalkUpAndHit() {
        final BattleScene s = enter(0, 1);
        final Enemy e = s.enemies[0];
        Enemy other = s.enemies[1];
        // The second monster is moved far off so that only the first one walks up and takes the
        // blows.
        place(other, 630, 300);
        place(s.player, 250, 230);
        // With no critical hits, a blow deals exactly attack, so the monster's HP after one blow
        // is 60 - attack.
        s.player.critRate = 0;
        release();
        await("the monster walks up and hits", () -> s.player.hp < s.player.maxHp);
        assertTrue(e.x < 320);
        press(FIRE);
        await("the blow", () -> e.hp < 60);
        assertEquals(60 - s.player.attack, e.hp);
        // An array, because the lambda must write to it. It keeps the furthest x the monster
        // reaches while in HIT, which shows it was pushed right of where it was struck.
        final int[] far = {e.x};
        int hitX = e.x;
        await("the knock-back", () -> {
            far[0] = Math.max(far[0], e.x);
            return e.actionState != ActorSprite.HIT;
        });
        assertTrue(far[0] > hitX);
        hold();
        // While a monster is being hit, its HP frame and portrait are drawn at the top-left
        // corner.
        assertEquals("the enemy's HP frame", ENEMY_FRAME, pixel(1, 1));
        assertEquals("its portrait", FACE, pixel(22, 5));
        release();
        // FIRE is pressed again whenever the hero is not mid-attack, so the blows keep coming
        // until one monster remains.
        await("the kill", () -> {
            if (s.player.actionState != ActorSprite.ATTACK) {
                press(FIRE);
            }
            return s.enemies.length == 1;
        });
        assertSame(other, s.enemies[0]);
        assertFalse("gone from the layer", ((Vector<?>) get(s.spriteManager, "actors")).contains(e));
        assertEquals(1, Constants.killCount);
        // The kill adds the enemy table's column 6 to gold and its column 7 to statValue; newRun
        // zeroed statValue, so the whole value comes from this kill.
        assertEquals(100 + Constants.enemyTable[0][6], Constants.gold);
        assertEquals(Constants.enemyTable[0][7], Constants.statValue);
        assertEquals("three blows in a row", 3, Constants.comboCount);
    }

    @Test
    public void t05_skillsCastWithTheCutInAndZeroTransforms() {
        final BattleScene s = enter(0, 1);
        place(s.player, 380, 250);
        s.player.critRate = 0;
        Enemy a = s.enemies[0];
        Enemy b = s.enemies[1];
        int x0 = a.x;
        int x1 = b.x;
        // '*' casts skill 12, which takes 150 from the hero's starting stamina and leaves 150.
        press('*');
        assertEquals(12, s.player.skillId);
        assertEquals("skill 12 spends 150", 150, s.player.stamina);
        step();
        step();
        assertTrue(s.player.cutInShowing);
        // The cut-in's right edge is at (19 - skillCharge) * 24; a charge of 14 puts it at 120,
        // and the sample is taken 5 px left of it.
        int right = (19 - s.player.skillCharge) * 24;
        assertEquals("the cut-in slides in", CUT_IN, pixel(right - 5, 180));
        assertEquals("monsters are frozen", x0, a.x);
        assertEquals(x1, b.x);
        release();
        await("the cut-in's end", () -> !s.player.cutInShowing);
        await("the blast", () -> s.effects != null);
        // Attack is 25 (t12 raises it by 5 to 30), so 4 x 25 = 100 exceeds the monsters' 60 HP.
        assertEquals("4 x attack kills both", 0, a.hp);
        assertEquals(0, b.hp);
        await("the room cleared", () -> s.enemies == null);

        // A party of three makes '0' available (t24), and full stamina lets skill 9 spend all of
        // it.
        Constants.partyMembers = new byte[] {0, 1, 5};
        hold();
        s.player.stamina = s.player.maxStamina;
        press('0');
        assertEquals(9, s.player.skillId);
        assertEquals("skill 9 spends all", 0, s.player.stamina);
        release();
        // Skill 9 turns the hero into kind 3, and the sprite is reloaded until dirty clears.
        // Moving the clock 30 s past cooldownStart brings it back to kind 2.
        await("the transform", () -> s.player.kind == 3 && !s.player.dirty);
        hold();
        Constants.elapsedTime = s.player.cooldownStart + 30;
        release();
        await("the transform wears off", () -> s.player.kind == 2);
    }

    @Test
    public void t06_movesOneAndThreePotionsAndRegeneration() {
        final BattleScene s = enter(0, 0);
        place(s.player, 300, 250);
        // '3' dashes 10 px a frame, from 300 to 340. The jump on '1' then adds 24 px of x and
        // lands on the y it started from.
        press('3');
        release();
        await("the dash", () -> s.player.actionState == ActorSprite.STAND);
        assertEquals("10 px a frame", 340, s.player.x);
        press('1');
        await("the jump", () -> s.player.actionState == ActorSprite.STAND);
        assertEquals(364, s.player.x);
        assertEquals("lands where it rose", 250, s.player.y);

        hold();
        Constants.potions = new byte[] {1, 1};
        s.player.hp = 100;
        s.player.stamina = 0;
        // '7' drinks an HP potion worth half of the 300 maximum (100 + 150 = 250). '9' drinks a
        // stamina potion worth 150. Each potion used takes one from its count.
        press('7');
        press('9');
        assertEquals("half the maximum HP", 250, s.player.hp);
        assertEquals(150, s.player.stamina);
        assertArrayEquals(new byte[] {0, 0}, Constants.potions);
        release();
        // Thirteen frames cover more than one regeneration period, which is 6 frames by default
        // (t12 lowers it to 5).
        frames(13);
        assertTrue("stamina regenerates", s.player.stamina > 150);
    }

    @Test
    public void t07_storyDeathFadesToGameOverAndAKeyReturnsToTheTitle() {
        final BattleScene s = enter(0, 1);
        // Only the first monster stays near, and with 1 HP its first hit kills the hero and sets
        // state 12.
        place(s.enemies[1], 630, 300);
        place(s.player, 280, 230);
        s.player.hp = 1;
        release();
        await("the death", () -> s.state == 12);
        assertEquals(ActorSprite.DIE, s.player.actionState);
        assertEquals(1, Constants.deathCount);
        // Keys are ignored until the fade reaches 120.
        press(FIRE);
        assertSame("keys wait for the fade", s, scene());
        await("the fade", () -> s.fadeWidth >= 120);
        frames(1);
        hold();
        assertEquals("GAME OVER on black", 0, pixel(5, 5));
        press(FIRE);
        release();
        waitScene(GameScreen.class);
    }

    @Test
    public void t08_clearedRoomBlinksShowsPortalsAndTheRightEdgeLeadsOn() {
        final BattleScene s = enter(0, 0);
        assertNull("a peaceful room has nothing to clear", s.enemies);
        hold();
        assertEquals("the left portal", PORTAL, pixel(5, 230));
        boolean on = false;
        boolean off = false;
        for (int i = 0; i < 10 && !(on && off); i++) {
            // The next frame drawn with a multiple of 5 hides the marker.
            s.frameCount = on ? 5 : 6;
            step();
            boolean drawn = pixel(181, 65) == CLEARED;
            assertEquals((s.frameCount - 1) % 5 != 0, drawn);
            on |= drawn;
            off |= !drawn;
        }
        assertTrue("the marker blinks", on && off);
        // Close to the 640-wide map's right edge; holding RIGHT leaves the cleared room for
        // sub-map 1.
        s.player.x = 620;
        release();
        GameCanvas.instance.keyPressed(RIGHT);
        await("the next sub-map", () -> Constants.subMap == 1);
        GameCanvas.instance.keyReleased(RIGHT);
        loaded(s, "hudImages");
        assertEquals("the next room's monsters", 2, s.enemies.length);
        // Entering from the left puts the hero near the left edge, at y 250, facing right.
        assertTrue("spawned left", s.player.x < 70);
        assertEquals(250, s.player.y);
        assertFalse(s.player.facingLeft);
    }

    @Test
    public void t09_resultsAfterTheLastSubMapThenFireSavesCountsTasksAndLeaves() {
        deleteSave();
        Constants.taskList = new int[][] {{2, 0, 0, 1, 32}, {4, 0, 2, 1, 34}};
        Constants.taskProgress = new int[] {0, 0};
        final BattleScene s = enter(0, 1);
        clear(s);
        hold();
        // These numbers score 12 + 8 + 8 points, rank 4, the top rank. The top rank adds one
        // potion of each kind to the zero counts newRun left.
        Constants.elapsedTime = 150;
        Constants.killCount = 120;
        Constants.deathCount = 3;
        // At the right edge of sub-map 1, the last room of map 0, the results (state 7) open
        // instead of another room.
        s.player.x = s.map.width - 5;
        release();
        await("the results", () -> s.state == 7 && get(s, "gameOverImages") != null);
        frames(1);
        assertEquals("12 + 8 + 8 points", 4, getInt(s, "rankIndex"));
        assertArrayEquals("the top rank's potions", new byte[] {1, 1}, Constants.potions);
        press(FIRE);
        waitScene(MapScene.class);
        // What the save holds: the count and the flag it sets.
        assertTrue(GameCanvas.loadGame());
        assertArrayEquals("only the finished type-0 task of this map counts", new int[] {1, 0}, Constants.taskProgress);
        assertEquals(1, GameCanvas.instance.saveBuffer[32]);
    }

    @Test
    public void t10_gameMenuHelpSoundResumeAndQuit() {
        final BattleScene s = enter(0, 0);
        // The left soft key opens the game menu with its cursor on help. Help (state 9) lets go of
        // the map, and the map is reloaded on returning to play.
        press(LEFT_SOFT);
        loaded(s, "menuImages");
        press(FIRE);
        assertEquals("help", 9, s.state);
        assertNull("the map is let go", s.map);
        frames(2);
        press(RIGHT_SOFT);
        assertEquals(0, s.state);
        loaded(s, "hudImages");

        press(LEFT_SOFT);
        loaded(s, "menuImages");
        press(DOWN);
        press(FIRE);
        assertEquals("sound", 10, s.state);
        frames(2);
        // In the sound page the left soft key turns sound on and returns to play.
        press(LEFT_SOFT);
        assertTrue(Constants.soundOn);
        assertEquals(0, s.state);
        loaded(s, "hudImages");

        press(LEFT_SOFT);
        loaded(s, "menuImages");
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("resume", 0, s.state);

        press(LEFT_SOFT);
        loaded(s, "menuImages");
        // Up from the first entry wraps to the fourth, quit, which leaves for map select.
        press(UP);
        assertEquals("the cursor wraps to quit", 3, cursor(s));
        press(FIRE);
        waitScene(MapScene.class);
    }

    @Test
    public void t11_taskAndStatusPanel() {
        Constants.taskList = new int[][] {{0, 1, 6, 1, 30}};
        Constants.taskProgress = new int[] {0};
        final BattleScene s = enter(0, 0);
        // The right soft key opens the panel (state 1) on its status page, cursor 1. The left soft
        // key switches between that page and the task page, cursor 0, and frameSum tells the two
        // drawings apart.
        press(RIGHT_SOFT);
        assertEquals(1, s.state);
        await("the panel", () -> get(s, "menuImages") != null && cursor(s) == 1);
        frames(2);
        hold();
        int status = frameSum();
        press(LEFT_SOFT);
        assertEquals("the task page", 0, cursor(s));
        step();
        assertNotEquals(status, frameSum());
        press(LEFT_SOFT);
        assertEquals(1, cursor(s));
        press(RIGHT_SOFT);
        assertEquals(0, s.state);
        release();
        loaded(s, "hudImages");
    }

    @Test
    public void t12_levelUpFromTheMerchantBuysAttributesWithGoldUpToTheCap() {
        final BattleScene s = enter(0, 0);
        // The merchant is the second character; standing 20 px to its left on the same y brings up
        // the talk prompt.
        ActorSprite merchant = s.characters[1];
        place(s.player, merchant.x - 20, merchant.y);
        release();
        await("the merchant offers talk", () -> s.player.talkReady);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals("the talk menu's third entry", 8, s.state);
        loaded(s, "levelUpImages");
        // The price depends on how many upgrades exist: with 2 levels the next costs
        // upgradeCosts[1], and with 3 it costs upgradeCosts[2]. One gold short refuses the
        // purchase, and the exact price leaves gold at 0.
        Constants.gold = Constants.upgradeCosts[1] - 1;
        press(FIRE);
        assertEquals("the chooser", 1, cursor(s));
        press(FIRE);
        assertEquals("gold short", 2, Constants.levels.length);
        Constants.gold++;
        press(FIRE);
        assertEquals(0, Constants.gold);
        assertArrayEquals(new int[] {0, 1, 1}, Constants.levels);
        assertEquals("attack +5", 30, s.player.attack);
        assertTrue((Boolean) get(s, "levelUpAniPlaying"));
        press(RIGHT_SOFT);
        // While the level-up animation plays, the right soft key and new purchases are refused.
        assertEquals("the animation plays out first", 8, s.state);
        Constants.gold = 10000;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("not while the animation plays", 3, Constants.levels.length);
        await("the animation", () -> !(Boolean) get(s, "levelUpAniPlaying"));
        press(FIRE);
        assertEquals(10000 - Constants.upgradeCosts[2], Constants.gold);
        // The HP purchase raises both the limit and the current maximum from 300 to 350.
        assertEquals(350, s.player.hpLimit);
        assertEquals(350, s.player.maxHp);
        set(s, "levelUpAniPlaying", false);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("crit rate +5", 10, s.player.critRate);
        set(s, "levelUpAniPlaying", false);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals("regeneration: a frame less", 5, s.player.regenPeriod);
        set(s, "levelUpAniPlaying", false);
        // Eleven entries is the cap: no purchase is made, and the chooser will not open.
        Constants.levels = new int[11];
        set(s, "menuCursor", (byte) 1);
        press(FIRE);
        assertEquals("at the cap", 11, Constants.levels.length);
        set(s, "menuCursor", (byte) 0);
        press(FIRE);
        assertEquals("at the cap the chooser stays shut", 0, cursor(s));
        press(RIGHT_SOFT);
        assertEquals(0, s.state);
        loaded(s, "hudImages");
    }

    @Test
    public void t13_timedChallengeSpawnsByTheClockAndEndsInTimedResults() {
        // Challenge appears in the title menu only when a save exists. The cursor starts on
        // Continue, and one DOWN reaches it.
        GameCanvas.saveGame();
        final GameScreen title = title();
        press(FIRE);
        press(DOWN);
        assertEquals("Challenge", 2, ((int[]) get(title, "menuActions"))[getInt(title, "menuIndex")]);
        press(FIRE);
        final BattleScene s = waitScene(BattleScene.class);
        // State 11 is the timed challenge run.
        await("the run", () -> s.hudImages != null && s.state == 11);
        assertNotEquals(3, Constants.currentMap);
        frames(2);
        hold();
        assertEquals("the clock", DIGIT, pixel(237, 12));
        for (int minute : new int[] {1, 3}) {
            int count = s.enemies == null ? 0 : s.enemies.length;
            // Setting the clock 4 s past the minute and lastSecondMillis 2 s back makes the next
            // update tick to minute * 60 + 5, which asks for one spawn. Its type is minute + 6 (7,
            // then 9), and it stands at x 360 on even counts and x 120 on odd ones.
            Constants.elapsedTime = minute * 60 + 4;
            Constants.lastSecondMillis = System.currentTimeMillis() - 2000;
            release();
            frames(6);
            hold();
            assertEquals("one spawn at " + (minute * 60 + 5) + " s", count + 1, s.enemies.length);
            assertEquals(minute + 6, s.enemies[count].typeId);
            assertEquals("on side " + count % 2, count % 2 == 0 ? 360 : 120, s.enemyPositions[count][0]);
        }
        release();
        press(LEFT_SOFT);
        loaded(s, "menuImages");
        press(FIRE);
        assertEquals("help", 9, s.state);
        frames(2);
        // Back from help, the key lands after a frame's render, so its update runs with the map
        // let go, on a second that asks for a spawn.
        hold();
        press(RIGHT_SOFT);
        int count = s.enemies.length;
        // 124 ticks to 125 = 2 * 60 + 5, a spawn second. update is called directly while the loop
        // is held, so only this update can act on it.
        Constants.elapsedTime = 124;
        Constants.lastSecondMillis = System.currentTimeMillis() - 2000;
        s.update();
        assertEquals("no spawn before the map is back", count, s.enemies.length);
        release();
        loaded(s, "hudImages");
        hold();
        // Damage equal to the remaining HP kills the hero. In a timed run this leads to the
        // results, state 7, rather than the death screen of t07.
        s.player.takeDamage(s.player.hp);
        release();
        await("the timed results", () -> s.state == 7);
        assertEquals(1, Constants.deathCount);
        await("the results", () -> get(s, "gameOverImages") != null);
        press(FIRE);
        waitScene(GameScreen.class);
    }

    @Test
    public void t20_subMapTransitions() {
        BattleScene s = enter(0, 1);
        clear(s);
        // From the first cleared room of map 0, the left edge of sub-map 1 goes back to sub-map 0
        // with the hero at x 600 facing left. The left edge of sub-map 0 leaves to map select.
        s.player.x = 5;
        await("the previous sub-map", () -> Constants.subMap == 0);
        loaded(s, "hudImages");
        assertEquals("spawned right", 600, s.player.x);
        assertTrue(s.player.facingLeft);
        s.player.x = 5;
        waitScene(MapScene.class);

        s = enter(3, 0);
        clear(s);
        hold();
        // Both edges of map 3 are tried, each followed by a step; neither changes the state.
        s.player.x = 5;
        step();
        s.player.x = s.map.width - 5;
        step();
        assertEquals("map 3 has no side exits", 0, s.state);
        s.player.x = s.map.width / 2;
        s.player.y = 120;
        step();
        assertEquals("its top-centre portal ends the last sub-map", 7, s.state);
        release();

        s = enter(2, 0);
        clear(s);
        // The right edge of map 2's first room, once cleared, leads to map select.
        s.player.x = s.map.width - 5;
        waitScene(MapScene.class);
    }

    @Test
    public void t21_idToRowMapping() throws Exception {
        BattleScene s = enter(7, 0);
        hold();
        // Room ids 16, 17, 18, 16: rows id - 6, but 18 takes row 13.
        int[] rows = {10, 11, 13, 10};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(Constants.enemyTable[rows[i]][1], s.enemies[i].maxHp);
        }
        // spawnEnemy is private, so it is called through reflection with access forced.
        Method spawn = BattleScene.class.getDeclaredMethod("spawnEnemy");
        spawn.setAccessible(true);
        // The timed spawn: minute + 6, 18 on row 13, and 17 past it.
        int[][] cases = {{0, 6, 0}, {12, 18, 13}, {20, 17, 11}};
        for (int[] c : cases) {
            // For example, minute 12 gives type 18, which takes row 13; minute 20 gives 26, which
            // is taken as 17 on row 11.
            Constants.elapsedTime = c[0] * 60;
            spawn.invoke(s);
            Enemy e = s.enemies[s.enemies.length - 1];
            assertEquals(c[1], e.typeId);
            assertEquals(Constants.enemyTable[c[2]][1], e.maxHp);
            // The spawn's position entry, at column 2, points back into enemyIds at its own type,
            // so the two arrays stay matched.
            assertEquals(c[1], s.enemyIds[s.enemyPositions[s.enemies.length - 1][2]]);
        }
        release();
    }

    @Test
    public void t22_rankTiers() throws Exception {
        Method rank = BattleScene.class.getDeclaredMethod("computeRank");
        rank.setAccessible(true);
        // {mode, seconds, kills, deaths, rank}
        int[][] cases = {
            {0, 179, 200, 0, 4}, {0, 100, 0, 0, 4}, {0, 300, 19, 0, 2}, {0, 200, 20, 6, 1},
            {0, 480, 100, 22, 1}, {0, 300, 50, 11, 1}, {11, 500, 200, 0, 4}, {11, 479, 99, 5, 3},
            {11, 299, 60, 3, 2}, {11, 100, 0, 21, 0}};
        for (int[] c : cases) {
            Constants.gameMode = c[0];
            Constants.elapsedTime = c[1];
            Constants.killCount = c[2];
            Constants.deathCount = c[3];
            // The top rank adds one potion of each kind but keeps each count at 99: {98, 99}
            // becomes {99, 99}. Lower ranks leave the counts alone.
            Constants.potions = new byte[] {98, 99};
            // A fresh scene that is never shown, since computeRank works here from the Constants
            // fields set above.
            BattleScene s = new BattleScene(GameCanvas.instance);
            rank.invoke(s);
            assertEquals(java.util.Arrays.toString(c), c[4], getInt(s, "rankIndex"));
            assertArrayEquals(c[4] == 4 ? new byte[] {99, 99} : new byte[] {98, 99}, Constants.potions);
        }
    }

    @Test
    public void t23_potionRules() {
        BattleScene s = enter(0, 0);
        hold();
        Constants.potions = new byte[] {2, 1};
        // 250 plus half of the 300 maximum is clamped to 300.
        s.player.hp = 250;
        press('7');
        assertEquals("clamped to the maximum", 300, s.player.hp);
        press('7');
        assertEquals("refused at full", 1, Constants.potions[0]);
        Constants.potions[0] = 0;
        s.player.hp = 100;
        press('7');
        assertEquals("none left", 100, s.player.hp);
        press('9');
        assertEquals("refused at full stamina", 1, Constants.potions[1]);
        // The stamina potion also stops at the 300 maximum: 200 + 150 gives 300.
        s.player.stamina = 200;
        press('9');
        assertEquals(300, s.player.stamina);
        assertEquals(0, Constants.potions[1]);
        release();
    }

    @Test
    public void t24_staminaThresholds() {
        BattleScene s = enter(0, 0);
        hold();
        Constants.partyMembers = new byte[] {0, 1, 5};
        // {key, stamina just short}
        for (int[] c : new int[][] {{'#', 99}, {'*', 149}, {'0', 299}}) {
            s.player.insufficientMp = false;
            s.player.stamina = c[1];
            press(c[0]);
            assertTrue("not enough for " + (char) c[0], s.player.insufficientMp);
            assertEquals(c[1], s.player.stamina);
            assertEquals(ActorSprite.STAND, s.player.actionState);
        }
        s.player.stamina = 100;
        press('#');
        assertEquals(11, s.player.skillId);
        assertEquals("skill 11 spends 100", 0, s.player.stamina);
        // Ends skill 11's action and cut-in so the next key is not blocked by them.
        s.player.setState(ActorSprite.STAND);
        s.player.cutInShowing = false;
        s.player.insufficientMp = false;
        s.player.stamina = 300;
        Constants.partyMembers = new byte[] {0, 1};
        press('0');
        assertTrue("0 needs a party of three", s.player.insufficientMp);
        // Transformed as kind 3, '0' becomes skill 13 and costs 250.
        s.player.kind = 3;
        s.player.stamina = 249;
        press('0');
        assertEquals("transformed, 0 needs 250", 249, s.player.stamina);
        s.player.stamina = 250;
        press('0');
        assertEquals(13, s.player.skillId);
        assertEquals(0, s.player.stamina);
        release();
        // The notice clears by itself once the loop runs.
        await("the notice goes", () -> !s.player.insufficientMp);
    }

    @Test
    public void t26_enemyRemovalKeepsEnemyPositionsInStep() {
        final BattleScene s = enter(5, 0);
        hold();
        // A copy, because the scene replaces its enemies array when a monster is removed.
        Enemy[] before = s.enemies.clone();
        // Room ids 12, 13, 14 at rows {0, 1, 2, 0}; the second dies.
        before[1].animation = null;
        // A monster with no animation is dropped on the next frame. Its position entry goes with
        // it, so the third spawn now sits at index 1 with position column 2.
        step();
        assertArrayEquals(new Enemy[] {before[0], before[2], before[3]}, s.enemies);
        assertEquals(3, s.enemyPositions.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(s.enemies[i].typeId, s.enemyIds[s.enemyPositions[i][2]]);
        }
        assertEquals(2, s.enemyPositions[1][2]);
        assertFalse(((Vector<?>) get(s.spriteManager, "actors")).contains(before[1]));
        release();
    }
}
