/*
 * Boots the emulator once for the class, then checks the text-resource parser, the bundled map,
 * sound and animation data, text wrapping, and saving and loading through the "cosplay" record
 * store. The save tests call saveGame and loadGame directly on the static Constants fields, so
 * each sets the fields it later reads instead of relying on game state.
 */
package Main;

import static Main.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Animation;
import unnamed.Constants;
import unnamed.ResourceLoader;
import unnamed.SaveStorage;
import unnamed.TextRenderer;

/** The parsing, wrapping and save rules the front end rests on. */
public class ResourceRulesTest {

    @BeforeClass
    public static void boot() {
        start(); // fonts and record stores need the emulator
    }

    @Test
    public void sectionsAndValuesAndMissingOnesGiveNull() {
        // The text mixes CRLF and LF endings, a value that holds the separator, a blank line
        // inside a section and an empty section; the asserts show that "0=x=y" keeps "x=y", that
        // the blank line is dropped and that spaces after commas in a matrix row are allowed.
        String text = "main=/a.mid\r\nlist\r\n0=x=y\r\n\r\n1=z\r\nend\r\nnums\n0=1, 2,3\nend\nempty\nend\n";
        assertEquals("/a.mid", ResourceLoader.parseValue(text, "main"));
        assertArrayEquals(new String[] {"x=y", "z"}, ResourceLoader.parseStrings(text, "list", "end", "="));
        assertArrayEquals(new int[][] {{1, 2, 3}}, ResourceLoader.parseMatrix(text, "nums", "end", "="));
        // An empty section gives a zero-length array, while the absent "tip" section below gives
        // null, so callers must tell the two apart.
        assertEquals(0, ResourceLoader.parseStrings(text, "empty", "end", "=").length);
        assertNull(ResourceLoader.parseValue(text, "map"));
        assertNull(ResourceLoader.parseStrings(text, "tip", "end", "="));

        // A missing resource reads as null, and each parser hands null text back as null instead
        // of throwing.
        String missing = ResourceLoader.readText("/no/such.txt");
        assertNull(missing);
        assertNull(ResourceLoader.parseValue(missing, "main"));
        assertNull(ResourceLoader.parseStrings(missing, "tip", "end", "="));
        assertNull(ResourceLoader.loadImage("/no/such.png"));
    }

    /** Gaps the running game would not show: they draw nothing or play nothing. */
    @Test
    public void frontEndDataCoversEveryMapSoundAndAnimation() {
        String map = ResourceLoader.readText("/map/txt/map.txt");
        // map.txt must list one position row per map; a shorter pos section would leave a map
        // without a point.
        assertEquals("a point for each of the 8 maps", 8, ResourceLoader.parseMatrix(map, "pos", "end", "=").length);
        String sound = ResourceLoader.readText("/sound/sound.txt");
        for (String key : new String[] {"main", "map"}) {
            // Each sound path read from sound.txt is looked up with getResource, so a wrong path
            // fails here instead of playing nothing.
            assertNotNull(key, getClass().getResource(ResourceLoader.parseValue(sound, key)));
        }
        for (String file : new String[] {"/load/ups.ani", "/menu/xingdh.ani", "/map/ani/xingzhuan.ani"}) {
            // The image folder passed to Animation is the file's own folder, cut after its last
            // slash, e.g. "/load/ups.ani" gives "/load/"; a null private image field means the
            // sheet did not load.
            assertNotNull(file, get(new Animation(file, file.substring(0, file.lastIndexOf('/') + 1)), "image"));
        }
        assertEquals("the loading screen steps through actions 0..2", 3, new Animation("/load/ups.ani", "/load/").getActionCount());
    }

    @Test
    public void wrappingFitsTheWidthAndKeepsEveryCharacter() {
        Font f = TextRenderer.font;
        String story = ResourceLoader.parseValue(ResourceLoader.readText("/inf/intro.txt"), "intro");
        String[] lines = TextRenderer.wrapText(story, f, 200, " ");
        assertTrue(lines.length > 5);
        for (String line : lines) {
            assertTrue(line, f.stringWidth(line) <= 200);
        }
        // Joining the lines gives the story back exactly, so wrapping neither adds nor drops
        // characters, not even the spaces it breaks at.
        assertEquals(story, String.join("", lines));
        // The text height is the wrapped line count times the font height, e.g. 6 lines of a
        // 16-pixel font give 96.
        assertEquals(lines.length * f.getHeight(), TextRenderer.getTextHeight(story, f, 200));

        assertArrayEquals(new String[] {"a", "b"}, TextRenderer.wrapText("a\nb", f, 200, " "));
        // The width fits "hello wor" but not "hello world", so the break falls at the space, which
        // stays at the end of the first line.
        assertArrayEquals("a Latin word moves whole to the next line", new String[] {"hello ", "world"},
            TextRenderer.wrapText("hello world", f, f.stringWidth("hello wor"), " "));
        // No character fits in 1 pixel, yet each line still takes one character, so wrapping
        // advances and ends.
        assertArrayEquals("a width under one character still ends", new String[] {"星", "岚"},
            TextRenderer.wrapText("星岚", f, 1, " "));
    }

    @Test
    public void saveWithoutTasksKeepsTheCurrentTasksAndAMissingSaveLoadsNothing() {
        // With the store deleted, both hasSaveData and loadGame report false.
        deleteSave();
        assertFalse(GameCanvas.hasSaveData());
        assertFalse(GameCanvas.loadGame());
        // A null taskList is saved without tasks; loading that save leaves the in-memory task
        // fields as they are, as the {9, 9} values after loadGame show.
        Constants.taskList = null;
        Constants.gold = 321;
        GameCanvas.saveGame();
        assertTrue(GameCanvas.hasSaveData());
        Constants.taskList = new int[][] {{9, 9}};
        Constants.taskProgress = new int[] {9};
        Constants.gold = 0;
        assertTrue(GameCanvas.loadGame());
        assertEquals(321, Constants.gold);
        assertArrayEquals(new int[][] {{9, 9}}, Constants.taskList);
        assertArrayEquals(new int[] {9}, Constants.taskProgress);
    }

    @Test
    public void truncatedSaveFailsAfterOverwritingTheFieldsBeforeTheCut() {
        Constants.roleId = 1;
        Constants.partyMembers = new byte[] {0, 1};
        Constants.levels = new int[] {0, 1, 2};
        Constants.gold = 500;
        GameCanvas.saveGame();
        // 4 + 3 + 4 + 2 + 4 + 3 * 4 + 4 = 33 bytes; record 1 cut to this length still holds roleId
        // and gold but not mapOrder.
        int afterGold = 4 + 3 + 4 + 2 + 4 + 3 * 4 + 4;
        SaveStorage store = new SaveStorage("cosplay");
        store.write(1, Arrays.copyOf(store.read(1), afterGold));
        // Changed in memory so the asserts can tell which fields loadGame overwrote before it
        // failed.
        Constants.roleId = 0;
        Constants.gold = 0;
        Constants.mapOrder = new byte[] {7};
        assertFalse(GameCanvas.loadGame());
        assertEquals(1, Constants.roleId);
        assertEquals(500, Constants.gold);
        assertArrayEquals("fields after the cut stay", new byte[] {7}, Constants.mapOrder);
        // A failed load leaves the record in place, so hasSaveData still reports a save.
        assertTrue("the menu still offers Continue", GameCanvas.hasSaveData());
    }
}
