/*
 * Plays the start of the story on the live MIDlet: a new game with a cleared save and save buffer,
 * the opening event on map 0, talk-menu choices, tasks handed out and counted, a fight that pauses
 * an event, the key prompt on map 1, and the unlocked follower and party. Each test continues from
 * the scene and Constants state the one before left, so t2 and t3 reuse t1's BattleScene and t6
 * starts on the map scene that t5's results lead to. t7 sets its own task fields and calls
 * countTask directly.
 */
package Main;

import static Main.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActorSprite;
import unnamed.Constants;
import unnamed.Dialog;
import unnamed.EventManager;

/**
 * The story played on the running MIDlet from a new game through maps 0 and 1, then the
 * task count rule. The tests run in order and share the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void newGame() {
        start();
        // Reaching the title first lets the first scene switch settle before the save and
        // Constants are reset.
        title();
        deleteSave();
        // A task's last value is the index in this buffer that is set to 1 when the task completes
        // (30, 31, 32 and 40 below), so clearing it starts every flag at zero.
        java.util.Arrays.fill(GameCanvas.instance.saveBuffer, (byte) 0);
        Constants.roleId = 0;
        Constants.gameMode = 0;
        Constants.tutorialStep = 4;
        Constants.partyMembers = new byte[] {0};
        Constants.mapOrder = new byte[] {0};
        Constants.followerEnabled = 0;
        Constants.taskList = null;
        // Two empty potion slots; t3 expects slot 0 to hold 2 after the guard's event.
        Constants.potions = new byte[2];
    }

    /**
     * Sets the map, sub-map and spawn side that the new BattleScene starts from, then switches
     * with scene id 4 and waits for it.
     */
    private static BattleScene enter(int map, int subMap) {
        Constants.currentMap = (byte) map;
        Constants.subMap = subMap;
        Constants.spawnSide = 0;
        return switchTo(4, BattleScene.class);
    }

    /** Waits for the next line of the event, shows all of it, closes it and returns its speaker. */
    private static String line(BattleScene s) {
        // A line counts as started once the dialog is busy and not waiting for a key; prompt lines
        // are answered by the caller instead.
        await("a line", () -> s.dialog.isBusy() && !s.dialog.waitingKey);
        Dialog d = s.dialog;
        // Each fire press (-5) moves the dialog on, and the one-frame wait lets the game loop act
        // on it before the next check.
        while (d.isBusy()) {
            press(-5);
            frames(1);
        }
        return (String) get(d, "speaker");
    }

    /** Waits until the talk menu (or another page loading on its first frame) is up. */
    private static void page(BattleScene s, String field) {
        // The named image field is set once the page has loaded; one more frame lets it draw
        // before keys are sent.
        await(field, () -> get(s, field) != null);
        frames(1);
    }

    private static String name(int role) {
        // Column 0 of a roleTable row is compared with the dialog speaker.
        return Constants.roleTable[role][0];
    }

    @Test
    public void t1_openingEventTwoSpeakersScrollsAndEnds() {
        BattleScene s = enter(0, 0);
        // State 3 runs an event; entering sub-map 0 of map 0 starts the opening at once.
        assertEquals("the opening starts on entering sub-map 0", 3, s.state);
        assertTrue(Constants.eventRunning);
        assertEquals(name(2), line(s));
        assertEquals(name(0), line(s));
        await("the long line", () -> s.dialog.isBusy());
        Dialog d = s.dialog;
        assertTrue("a long line scrolls", d.isScrolling() && !d.isFinished());
        // The private offset rises while the long line scrolls by itself, before any key.
        await("scrolling", () -> getInt(d, "offset") > 0);
        // Fire during a scroll jumps to the end but keeps the line open, so line() below needs
        // another press to close it.
        press(-5);
        assertTrue("a key shows its end", d.isFinished() && d.isBusy());
        assertEquals(name(2), line(s));
        assertEquals(name(1), line(s));
        assertEquals(name(0), line(s));
        // State 0 is free play; the event flag is cleared once the last line closes.
        await("play", () -> s.state == 0 && !Constants.eventRunning);
    }

    /** Fire beside an NPC: the talk menu opens. */
    private static void talk(BattleScene s) {
        // talkReady is set while the player stands near an NPC; fire then opens the talk menu,
        // state 4.
        await("the NPC offers talk", () -> s.state == 0 && s.player.talkReady);
        press(-5);
        assertEquals(4, s.state);
        page(s, "menuImages");
    }

    @Test
    public void t2_talkMenuEventLineAndLevelUp() {
        // Continues in the scene t1 left in free play.
        BattleScene s = (BattleScene) scene();
        ActorSprite merchant = s.characters[1];
        assertTrue("a marker shows over the NPC", merchant.animIndex != -1);
        // 20 pixels left of the merchant on the same row puts the player in talk range.
        s.player.x = merchant.x - 20;
        s.player.y = merchant.y;
        talk(s);
        int[] cursor = new int[6];
        for (int i = 0; i < 6; i++) {
            // Four down presses (-2) walk the cursor 1, 2, 0, 1 and two up presses (-1) go 0, 2,
            // so both ends wrap over three entries.
            press(i < 4 ? -2 : -1);
            cursor[i] = getInt(s, "menuCursor");
        }
        assertArrayEquals("three entries for the level-up NPC, wrapping", new int[] {1, 2, 0, 1, 0, 2}, cursor);
        // The right soft key (-7) closes the menu back to free play.
        press(-7);
        assertEquals("right soft closes", 0, s.state);
        talk(s);
        // Entry 0 of an NPC without an event shows a fixed line, which the next fire closes.
        press(-5);
        assertEquals("an NPC without an event", "现在没你的事", s.dialog.text);
        press(-5);
        talk(s);
        // Entry 1 shows the NPC's own talkLine.
        press(-2);
        press(-5);
        assertEquals(merchant.talkLine, s.dialog.text);
        // -7 closes that line along with the menu, which the talking flag checked after reopening
        // confirms.
        press(-7);
        talk(s);
        assertFalse("right soft closed the line too", (Boolean) get(s, "talking"));
        // Up from entry 0 wraps to entry 2, the level-up page, state 8.
        press(-1);
        press(-5);
        assertEquals("level-up", 8, s.state);
        page(s, "levelUpImages");
        press(-7);
    }

    @Test
    public void t3_tasksGivenAndItemsCount() {
        BattleScene s = (BattleScene) scene();
        // The task added by t1's opening event; its flag index is 30.
        assertEquals("the opening gives one task", 1, Constants.taskList.length);
        assertArrayEquals(new int[] {0, 1, 6, 1, 30}, Constants.taskList[0]);
        ActorSprite guard = s.characters[2];
        s.player.x = guard.x - 20;
        s.player.y = guard.y;
        talk(s);
        press(-5);
        // The guard's entry 0 starts an event (state 3) instead of the fixed line.
        assertEquals("the guard's event", 3, s.state);
        assertEquals(name(4), line(s));
        await("play", () -> s.state == 0);
        assertArrayEquals("the guard gives the item's task", new int[] {1, 2, 0, 1, 31}, Constants.taskList[1]);
        // The item the script handed out already counts, so progress is 1 and flag 31 is set; the
        // 2 potions in slot 0 come from the same event.
        assertEquals("the item the script hands out counts", 1, Constants.taskProgress[1]);
        assertEquals(1, GameCanvas.instance.saveBuffer[31]);
        assertEquals(2, Constants.potions[0]);
    }

    @Test
    public void t4_fightThenResumeOnceTheRoomIsCleared() {
        // Sub-map 1 opens with two lines that lead into a fight.
        BattleScene s = enter(0, 1);
        assertEquals(name(6), line(s));
        assertEquals(name(0), line(s));
        await("the fight", () -> s.state == 0);
        // The state returns to free play for the fight while eventRunning stays set until the room
        // is cleared.
        assertTrue("the event waits for the room", Constants.eventRunning);
        for (int i = 0; i < 2; i++) {
            // hold stops the game loop so the hit lands between frames, and release resumes it.
            hold();
            s.enemies[0].takeHit(9999, s.player);
            release();
            // Each pass kills the enemy in slot 0 and waits until slot 0 is no longer dying or the
            // array is gone, so two passes clear two enemies.
            await("a death", () -> s.enemies == null || s.enemies[0].actionState != ActorSprite.DIE);
        }
        await("the event resumes", () -> s.state == 3);
        // The kill matches task 0, whose amount of 1 is reached, so flag 30 is set.
        assertEquals("the kill of the named role counts", 1, Constants.taskProgress[0]);
        assertEquals(1, GameCanvas.instance.saveBuffer[30]);
        assertEquals(name(1), line(s));
        await("play", () -> s.state == 0 && !Constants.eventRunning);
        assertArrayEquals("map 1 unlocked", new byte[] {0, 1}, Constants.mapOrder);
        // The finished tasks are gone and slot 0 holds the next task, with flag 32, which t5
        // completes.
        assertArrayEquals("finished tasks make room", new int[] {2, 0, 1, 1, 32}, Constants.taskList[0]);
    }

    @Test
    public void t5_keyZeroPromptTransformsAndStageCountsTypeZero() {
        // Map 1, sub-map 0 opens with three lines before a key prompt.
        BattleScene s = enter(1, 0);
        line(s);
        line(s);
        line(s);
        await("the prompt", () -> s.dialog.waitingKey);
        assertTrue(s.dialog.text.startsWith("请按"));
        // Neither fire nor key 5 answers the prompt, as the assert after them shows.
        press(-5);
        press('5');
        assertTrue("only key 0 answers", s.dialog.waitingKey);
        press('0');
        // Key 0 gives the player skill 9, and later in the fight the player turns into kind 3.
        assertEquals(9, s.player.skillId);
        assertEquals(name(5), line(s));
        await("the fight", () -> s.state == 0);
        await("the transform", () -> s.player.kind == 3);
        // Forcing state 7 opens the results page without finishing the fight; its images show it
        // has loaded.
        s.state = 7;
        await("results", () -> get(s, "gameOverImages") != null);
        // Fire on the results page finishes the stage, which counts the task in slot 0 and sets
        // flag 32.
        press(-5);
        assertEquals("finishing map 1 counts", 1, Constants.taskProgress[0]);
        assertEquals(1, GameCanvas.instance.saveBuffer[32]);
    }

    @Test
    public void t6_unlocksFollowerAndParty() {
        MapScene m = waitScene(MapScene.class);
        Constants.selectedMap = 0;
        // A -3 key press moves selectedMap to the mapOrder entry for map 1.
        press(-3);
        assertEquals("map select offers map 1", 1, Constants.mapOrder[Constants.selectedMap]);
        // Roles 1 and 5 have joined since the new game began with role 0 alone.
        assertArrayEquals("the party grew", new byte[] {0, 1, 5}, Constants.partyMembers);
        BattleScene s = enter(0, 0);
        // The follower is the last character, kind 7.
        ActorSprite follower = s.characters[s.characters.length - 1];
        assertEquals(7, follower.kind);
        // Moving the hero 100 pixels and waiting 40 frames gives the follower time to catch up,
        // ending within 34 pixels on the same row.
        s.player.x += 100;
        frames(40);
        assertTrue("the follower walks beside the hero", Math.abs(follower.x - s.player.x) <= 34);
        assertEquals(s.player.y, follower.y);
    }

    @Test
    public void t7_taskCountStopsAtTheExactAmount() {
        // The task's middle values 1 and 7 must match countTask's first two arguments, 3 is the
        // amount and 40 the flag index.
        Constants.taskList = new int[][] {{0, 1, 7, 3, 40}};
        Constants.taskProgress = new int[1];
        EventManager.countTask(1, 7, 2);
        // This call matches no task; otherwise progress would already reach 3 and set flag 40.
        EventManager.countTask(1, 8, 1);
        assertEquals(0, GameCanvas.instance.saveBuffer[40]);
        // 2 + 2 would pass 3, so progress stops at exactly 3 and the flag is set.
        EventManager.countTask(1, 7, 2);
        assertEquals("counts up to the exact amount", 3, Constants.taskProgress[0]);
        assertEquals(1, GameCanvas.instance.saveBuffer[40]);
    }
}
