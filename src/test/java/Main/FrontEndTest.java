/*
 * Drives the game's front end on one running MIDlet, checking scene fields by reflection and
 * screen pixels after key presses and frames. The path tested runs through the logo and sound
 * prompt, loading, the intro cutscene and the title menu, then on to role select, the intro text,
 * map select and the stage. Save, Continue, pause and resume, touch soft keys and Exit are also
 * covered. The tests share the one MIDlet and the static Constants, so name order matters: t1 must
 * see the first scene, and t9 must run last because it ends the loop.
 */
package Main;

import static Main.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActorSprite;
import unnamed.Constants;
import unnamed.ResourceLoader;
import unnamed.SaveStorage;
import unnamed.SoundPlayer;

/**
 * The front end, played on the running MIDlet. The game is shared by the tests:
 * t1 needs the fresh start, t9 ends the MIDlet; the others set up what they need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    @BeforeClass
    public static void boot() {
        // The MIDlet is started once; t1 reads the first scene it shows, so nothing may switch
        // scenes before it.
        start();
    }

    private static int state(Scene s) {
        return getInt(s, "state");
    }

    /** Opens the menu from the title and chooses the entry with this code. */
    private static void choose(GameScreen gs, int code) {
        // FIRE opens the menu, DOWN moves until the entry under the cursor carries the wanted
        // code, and FIRE chooses it.
        press(-5);
        while (((int[]) get(gs, "menuActions"))[getInt(gs, "menuIndex")] != code) {
            press(-2);
        }
        press(-5);
    }

    /** Waits for a page that loads on its first frame: the field is set, and the frame is over. */
    private static void loaded(Scene s, String field) {
        // The field is read by reflection until the page's first frame sets it; one more frame
        // lets that frame finish.
        await(field, () -> get(s, field) != null);
        frames(1);
    }

    @Test
    public void t1_logoThenSoundPromptAndLoadingToTheCutscene() {
        SoundPromptScene prompt = (SoundPromptScene) scene();
        long t0 = System.currentTimeMillis();
        // The logo stays until the tick passes 30, at least 80 ms a tick. Starting from tick 0,
        // that is (29 - 0) * 80 = 2320 ms.
        int tick0 = getInt(prompt, "tick");
        frames(1);
        assertEquals("the logo is drawn on white", 0xFFFFFF, pixel(2, 2));
        // The left soft key during the logo must not leave the scene.
        press(-6);
        assertSame("keys are ignored while the logo shows", prompt, scene());
        await("the prompt", () -> getInt(prompt, "tick") > 30);
        assertTrue("the logo shows about 2 s", System.currentTimeMillis() - t0 >= (29 - tick0) * 80L);
        frames(1);
        assertEquals("the prompt is drawn on black", 0, pixel(2, 2));

        // The right soft key answers no to sound and moves on to loading, which picks its tip from
        // tip.txt.
        press(-7);
        assertFalse(Constants.soundOn);
        LoadingScene loading = (LoadingScene) scene();
        String[] tips = ResourceLoader.parseStrings(ResourceLoader.readText("/load/tip.txt"), "tip", "end", "=");
        assertTrue(Arrays.asList(tips).contains((String) get(loading, "tip")));
        assertNotNull(get(loading, "animation"));
        assertEquals("the cutscene opens the title", 11, state(waitScene(GameScreen.class)));

        // Scene 1 brings the prompt back, where the left soft key answers yes.
        SoundPromptScene again = switchTo(1, SoundPromptScene.class);
        await("the prompt", () -> getInt(again, "tick") > 30);
        press(-6);
        assertTrue(Constants.soundOn);
        assertEquals(11, state(waitScene(GameScreen.class)));
    }

    @Test
    public void t2_introCutsceneDefeatsTheThreeMonstersThenSkips() {
        deleteSave();
        // When t1 has run, the cutscene is already showing; otherwise it is opened with the wipe
        // reset.
        if (!(scene() instanceof GameScreen && state(scene()) == 11)) {
            Constants.wipeWidth = 0;
            switchTo(3, GameScreen.class);
        }
        GameScreen screen = (GameScreen) scene();
        // The array is copied so the test keeps the actors it started with while the cutscene
        // runs.
        ActorSprite[] actors = ((ActorSprite[]) get(screen, "actors")).clone();
        Vector<?> layer = (Vector<?>) get(get(screen, "actorLayer"), "actors");
        int mapWidth = ((BattleScene) get(screen, "mapScene")).map.width;
        List<Integer> steps = new ArrayList<Integer>();
        boolean[] cutIn = {false};
        await("the end of the cutscene", 90000, () -> {
            int step = getInt(screen, "storyStep");
            // A step is recorded only when it changes, so the list must rise strictly and end at
            // 11.
            if (steps.isEmpty() || steps.get(steps.size() - 1) != step) {
                steps.add(step);
            }
            cutIn[0] |= actors[0].cutInShowing;
            return state(screen) == 10;
        });
        for (int i = 1; i < steps.size(); i++) {
            assertTrue("steps run in order: " + steps, steps.get(i) > steps.get(i - 1));
        }
        assertEquals(11, (int) steps.get(steps.size() - 1));
        assertTrue("the skill cut-in slid across", cutIn[0]);
        // The hero ends 40 px short of four fifths of the map: a 640-wide map gives 512 - 40 =
        // 472.
        assertEquals("the hero walked to the last monster", mapWidth / 5 * 4 - 40, actors[0].x);
        for (int i = 1; i < 4; i++) {
            assertEquals("monster " + i + " died", ActorSprite.DIE, actors[i].actionState);
            assertTrue("monster " + i + " was knocked back", actors[i].x > mapWidth / 5 * (i + 1));
            assertFalse("monster " + i + " left", layer.contains(actors[i]));
        }
        assertTrue(Constants.wipeWidth >= Constants.SCREEN_WIDTH / 9);

        Constants.wipeWidth = 0;
        GameScreen replay = switchTo(3, GameScreen.class);
        assertEquals(11, state(replay));
        // UP does not skip the cutscene. With no save, the right soft key jumps to step 11, the
        // wipe.
        press(-1);
        assertTrue(getInt(replay, "storyStep") < 11);
        press(-7);
        assertEquals("with no save a soft key skips to the wipe", 11, getInt(replay, "storyStep"));
        await("the title", 10000, () -> state(replay) == 10);
        press(-5);
        assertEquals("the title takes a key as soon as it shows", 8, state(replay));
        frames(2);
    }

    @Test
    public void t3_titlePromptBlinksAndAnyKeyOpensTheMenu() {
        GameScreen gs = title();
        // Frames 11 and 10 are drawn off-screen. Row i / 240 below 270 must not change between
        // them, and the prompt below it must.
        int[][] screens = renderOffscreen(gs, 11, 10);
        int[] changed = new int[2];
        for (int i = 0; i < 240 * 320; i++) {
            changed[i / 240 < 270 ? 0 : 1] += screens[0][i] != screens[1][i] ? 1 : 0;
        }
        assertEquals("only the prompt blinks", 0, changed[0]);
        assertTrue("every tenth frame hides the prompt", changed[1] > 20);
        int count = gs.frameCount;
        frames(2);
        assertTrue(gs.frameCount > count);
        press('#');
        assertEquals(8, state(gs));
    }

    /** The screens a scene draws at the given frameCounts, drawn off-screen while the loop holds. */
    private static int[][] renderOffscreen(Scene s, int... frameCounts) {
        Image img = Image.createImage(240, 320);
        int[][] screens = new int[frameCounts.length][240 * 320];
        // Held so the loop cannot draw or change frameCount while the test renders. The finally
        // releases even if render throws, so later tests do not hang.
        hold();
        try {
            for (int i = 0; i < frameCounts.length; i++) {
                s.frameCount = frameCounts[i];
                s.render(img.getGraphics());
                img.getRGB(screens[i], 0, 240, 0, 0, 240, 320);
            }
        } finally {
            release();
        }
        return screens;
    }

    @Test
    public void t4_mainMenuWrapsAndRunsSettingsAndAbout() {
        deleteSave();
        GameScreen gs = title();
        press(-5);
        assertArrayEquals("no save: New game, Settings, About, Exit", new int[] {0, 3, 5, 6}, (int[]) get(gs, "menuActions"));
        assertEquals(0, getInt(gs, "menuIndex"));
        // With four entries, UP from 0 wraps to index 3 and DOWN wraps back to 0. '8' then moves
        // down to Settings, code 3.
        press(-1);
        assertEquals("up wraps to the last entry", 3, getInt(gs, "menuIndex"));
        press(-2);
        assertEquals("down wraps to the first entry", 0, getInt(gs, "menuIndex"));
        press('8');
        press(-5);
        assertEquals("Settings", 3, state(gs));
        press(-7);
        assertFalse(Constants.soundOn);
        assertEquals(8, state(gs));
        // The first left soft key chooses Settings again, and the second turns sound on.
        press(-6); // the left soft key chooses too
        press(-6);
        assertTrue(Constants.soundOn);
        press(-2);
        press(-5);
        assertEquals("About", 5, state(gs));
        loaded(gs, "wrappedHelpLines");
        assertEquals(8, ((Image[]) get(gs, "helpImages")).length);
        String[] source = ResourceLoader.readSection(ResourceLoader.readText("/about/about.txt"), "string", "end");
        // Joining the wrapped lines must give the whole source text, so wrapping drops nothing.
        assertEquals("the page shows the whole text", String.join("", source),
            String.join("", (String[]) get(gs, "wrappedHelpLines")));
        press(-7);
        assertEquals(8, state(gs));

        GameCanvas.saveGame();
        GameScreen saved = title();
        press(-5);
        assertArrayEquals("with a save: Continue and Challenge too", new int[] {0, 1, 2, 3, 5, 6},
                (int[]) get(saved, "menuActions"));
        assertEquals("the cursor starts on Continue", 1, getInt(saved, "menuIndex"));
    }

    @Test
    public void t5_newGameRoleSelectResetsAndOpensStoryThenMapSelect() {
        deleteSave();
        // Values that differ from a new game's, so the reset checked below is visible.
        Constants.mapOrder = Constants.partyMembers = new byte[] {0, 3, 6};
        Constants.potions = new byte[] {4, 4};
        Constants.selectedMap = 2;
        Constants.gold = 5;
        Constants.taskList = new int[][] {{1}};
        GameScreen gs = title();
        press(-5);
        press(-5);
        assertEquals("role select", 9, state(gs));
        loaded(gs, "roleSprites");
        press(-4);
        assertEquals(1, getInt(gs, "roleIndex"));
        press(-3);
        assertEquals(0, getInt(gs, "roleIndex"));
        int scroll = getInt(gs, "scrollOffset");
        frames(3);
        assertTrue("the info text scrolls", getInt(gs, "scrollOffset") > scroll);
        press(-7);
        assertEquals(8, state(gs));
        press(-5);
        loaded(gs, "roleSprites");
        // Left from role 0 wraps to role 1, which is why the reset shows roleId 1.
        press(-3);
        press(-6);
        byte[] buffer = new byte[50];
        buffer[0] = 1;
        assertEquals("the new game's reset", "[100, 1, [0], [0, 0], [0], [0, 1], null, null, " + Arrays.toString(buffer) + ", 0]",
            progress());

        IntroScene intro = waitScene(IntroScene.class);
        int offset = getInt(intro, "scrollOffset");
        frames(3);
        assertTrue("the story text scrolls up", getInt(intro, "scrollOffset") > offset);
        press(-5);
        waitScene(MapScene.class);
        frames(2);
        assertEquals("the new game's only map is selected", 0, Constants.selectedMap);
    }

    @Test
    public void t6_mapSelectCyclesSavesAndEntersTheStage() {
        skipIntro();
        Constants.mapOrder = new byte[] {0, 3, 6};
        Constants.selectedMap = 0;
        MapScene map = switchTo(11, MapScene.class);
        int[][] positions = (int[][]) get(map, "positions");
        // From point 0 this key wraps to point 2. The animation stands at positions[6], because
        // the map id of point 2 is 6.
        press(-4);
        assertEquals("wraps to the last point", 2, Constants.selectedMap);
        frames(2);
        Object ani = get(map, "animation");
        assertEquals("the selected point is animated", positions[6][0], getInt(ani, "x"));
        press(-3);
        assertEquals("wraps to the first point", 0, Constants.selectedMap);
        press('4');
        assertEquals(1, Constants.selectedMap);
        press(-7);
        assertTrue("right soft saves", GameCanvas.hasSaveData());
        assertEquals(10, state(waitScene(GameScreen.class)));

        switchTo(11, MapScene.class);
        deleteSave();
        press(-5);
        // selectedMap was 1, and mapOrder[1] is 3, so FIRE enters map 3 at sub-map 0.
        assertEquals(3, Constants.currentMap);
        assertEquals(0, Constants.subMap);
        assertTrue("fire saves", GameCanvas.hasSaveData());
        waitScene(BattleScene.class);
        frames(2);
    }

    /** Everything a save holds, as text. */
    private static String progress() {
        // The order of the save's fields, printed so a whole save can be compared as one string.
        return Arrays.deepToString(new Object[] {Constants.gold, Constants.roleId, Constants.mapOrder, Constants.potions,
            Constants.partyMembers, Constants.levels, Constants.taskList, Constants.taskProgress, GameCanvas.instance.saveBuffer,
            Constants.followerEnabled});
    }

    @Test
    public void t7_continueLoadsTheSaveOrFallsBackToRoleSelect() {
        deleteSave();
        GameCanvas.instance.saveBuffer = new byte[50];
        GameCanvas.instance.saveBuffer[7] = 9;
        GameCanvas.instance.saveBuffer[1] = Constants.followerEnabled = 1;
        Constants.gold = 777;
        Constants.roleId = 1;
        Constants.mapOrder = new byte[] {0, 2, 5};
        Constants.potions = new byte[] {2, 3};
        Constants.partyMembers = new byte[] {0, 1};
        Constants.levels = new int[] {0, 1, 3};
        Constants.taskList = new int[][] {{1, 2}, {3, 4}};
        Constants.taskProgress = new int[] {5, 6};
        GameCanvas.saveGame();
        String saved = progress();
        title();
        // Every field is wiped after saving, so the comparison below passes only if Continue loads
        // them all back.
        Constants.gold = Constants.roleId = Constants.followerEnabled = 0;
        Constants.mapOrder = Constants.potions = Constants.partyMembers = new byte[] {0};
        Constants.levels = Constants.taskProgress = new int[0];
        Constants.taskList = null;
        GameCanvas.instance.saveBuffer = new byte[50];
        press(-5);
        press(-5);
        waitScene(MapScene.class);
        assertEquals("Continue loads the whole save", saved, progress());

        SaveStorage store = new SaveStorage("cosplay");
        // Record 1 cut to 20 bytes can no longer be read, so Continue falls back to role select on
        // the same screen.
        store.write(1, Arrays.copyOf(store.read(1), 20));
        GameScreen broken = title();
        press(-5);
        press(-5);
        frames(2);
        assertSame(broken, scene());
        assertEquals("an unreadable save falls back to role select", 9, state(broken));
    }

    @Test
    public void t8_pauseAndResumeStopAndRunLoopAndMusicAndTouchCornersAreSoftKeys() {
        GameScreen gs = title();
        SoundPlayer music = new SoundPlayer("/no/music.mid", 0, -1);
        // A player that works without a sound device: start and stop set the state it reports.
        int[] state = {Player.PREFETCHED};
        // start and stop switch the reported state. Calls returning long get 0, and the rest get
        // the state, which is ignored where the method returns void.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> {
                if (method.getName().equals("start") || method.getName().equals("stop")) {
                    state[0] = method.getName().equals("start") ? Player.STARTED : Player.PREFETCHED;
                }
                return method.getReturnType() == long.class ? (Object) Long.valueOf(0) : (Object) Integer.valueOf(state[0]);
            });
        set(music, "player", player);
        Constants.soundOn = true;
        Constants.soundPlayer = music;
        await("the music", () -> player.getState() == Player.STARTED);
        frames(1);
        GameMidlet.self.pauseApp();
        assertEquals("the music pauses", Player.PREFETCHED, player.getState());
        // The sleep gives the loop time to stop. No tick over the next 400 ms shows that it stands
        // still.
        sleep(200);
        int ticks = ticks();
        sleep(400);
        assertEquals("the loop stands still", ticks, ticks());
        GameMidlet.self.startApp();
        sleep(200);
        assertEquals("the music resumes", Player.STARTED, player.getState());
        frames(2);

        choose(gs, 3);
        assertEquals(3, state(gs));
        // Touches at the bottom corners act as the soft keys. In Settings the right one turns
        // sound off; the left one, pressed twice, reopens Settings and turns sound on.
        touch(120, 300);
        assertEquals("the middle of the bottom is no key", 3, state(gs));
        touch(230, 300);
        assertFalse("bottom right is the right soft key", Constants.soundOn);
        assertEquals(8, state(gs));
        touch(10, 300);
        touch(10, 300);
        assertTrue("bottom left is the left soft key", Constants.soundOn);
    }

    @Test
    public void t9_exitEndsTheMidlet() {
        // Exit, code 6, stops the game loop for good, which is why this test must run last.
        choose(title(), 6);
        await("the game loop to end", () -> !(Boolean) get(GameCanvas.instance, "running"));
        int ticks = ticks();
        sleep(400);
        assertEquals("no frame runs after Exit", ticks, ticks());
    }
}
