/*
 * Plays the game as a user would, through Phone key scripts and waits, and checks screen, menu and
 * music state after each step. NAME_ASCENDING runs job01 through job99 in name order, and each job
 * starts from the screen, options and track left by the one before. The title menu helpers step
 * the cursor with right presses and confirm with F. job99 ends the game, so it has to run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 3 and 15: start, the title menu, a new game and the music, as a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /** Moves the title menu's cursor right until the item is chosen. */
    private static void point(int item) throws Exception {
        // The cap of 7 presses stops the loop if the item is never reached; the assertion that
        // follows then fails instead of hanging.
        for (int i = 0; i < 7 && Phone.num("selectedIndex") != item; i++) {
            Phone.play("R w200");
        }
    }

    /** Points at the item, then confirms it. */
    private static void choose(int item) throws Exception {
        point(item);
        Phone.play("F w500");
    }

    @Test
    public void job01StartShowsLogoLoadingThenTitleWithItsMusic() throws Exception {
        // Screen 4 is the title menu; the boot method does not wait for it, so this test does.
        assertTrue(Phone.waitFor("screenState", 4, 30));
        assertNotNull(((Object[]) Phone.get("GameState", "titleImages"))[0]);
        assertEquals(0, Phone.num("currentTrack"));
    }

    @Test
    public void job02TitleMenuOpensEachScreenAndKeepsOptions() throws Exception {
        Phone.play("w300 F w500");
        assertEquals(23, Phone.num("screenState"));
        Phone.play("T w1500");
        choose(3);
        assertEquals(5, Phone.num("screenState"));
        // After R the cursor is at 1. Two L presses go to 0 and then wrap to 10, so the cursor
        // runs from 0 to 10.
        Phone.play("R w300");
        assertEquals(1, Phone.num("selectedIndex"));
        Phone.play("L w300 L w300");
        assertEquals(10, Phone.num("selectedIndex"));
        Phone.play("T w1500");
        choose(4);
        assertEquals(18, Phone.num("screenState"));
        // This sequence in options screen 18 is expected to leave all three options off and return
        // to the title.
        Phone.play("R w200 D w200 R w200 D w200 L w200 T w500");
        assertEquals(4, Phone.num("screenState"));
        boolean[] options = {false, false, false};
        assertArrayEquals(options, new boolean[] {(Boolean) Phone.get("GameState", "battleScenesEnabled"), (Boolean) Phone.get("GameState", "musicEnabled"), (Boolean) Phone.get("GameState", "tipsEnabled")});
        // Setting the field to true and then reloading record 0 of "slg" shows that the false
        // value came from the saved record, not from memory.
        Phone.set("GameState", "battleScenesEnabled", true);
        Phone.call("GameState", "loadState", Phone.call("GameState", "readRecord", "slg", 0));
        assertFalse((Boolean) Phone.get("GameState", "battleScenesEnabled"));
        choose(5);
        assertEquals(28, Phone.num("screenState"));
        Phone.play("T w1500");
        assertEquals(4, Phone.num("screenState"));
    }

    @Test
    public void job03NewGameShowsTheFirstStoryThenTheCamp() throws Exception {
        // Music has to be on for currentTrack to show the story track (1) and then the camp track
        // (5).
        Phone.set("GameState", "musicEnabled", true);
        choose(1);
        assertEquals(8, Phone.num("screenState"));
        assertEquals("Story 0", ((String[]) Phone.get("TextResources", "titles"))[0]);
        assertEquals(1, Phone.num("currentTrack"));
        Phone.play("F untilS=7 w500");
        assertEquals(1, Phone.num("currentMenu"));
        assertEquals(5, Phone.num("currentTrack"));
    }

    @Test
    public void job15MusicOptionTurnsMusicOffAndOn() throws Exception {
        Phone.call("GameState", "setScreen", (byte) 18);
        Phone.play("w300 D w200 R w200");
        assertFalse((Boolean) Phone.get("GameState", "musicEnabled"));
        // A currentTrack of -1 means no track is playing once music is turned off.
        assertEquals(-1, Phone.num("currentTrack"));
        Phone.play("L w200");
        assertTrue((Boolean) Phone.get("GameState", "musicEnabled"));
    }

    @Test
    public void job99ExitEndsTheGame() throws Exception {
        // Jumps straight back to the title menu so that the exit item, 6, can be chosen.
        Phone.call("GameState", "setScreen", (byte) 4);
        point(6);
        // FIRE is pressed and not released: the game may close before a release could reach it.
        Object game = Phone.canvas();
        Phone.display().keyPressed(Phone.FIRE);
        // Polls for up to 600 × 50 ms, or 30 seconds, until the MIDlet's canvas leaves the
        // display.
        for (int i = 0; i < 600 && Phone.canvas() == game; i++) {
            Thread.sleep(50);
        }
        assertNotSame("the MIDlet is gone from the display", game, Phone.canvas());
        assertFalse((Boolean) Phone.get("GameState", "running"));
    }
}
