/*
 * Checks the camp shop's buy and sell prices and the round trip of the game and settings records,
 * using RulesTest's boot, per-test hold and release, and its reflective field helpers. Shop trades
 * run through the game's own updateInput on a prepared confirm dialog, and saves run through
 * saveGame, loadGameStep, saveState and loadState. Each test keeps the static state and the
 * records it touches, then puts them back in a finally block, so later tests see the game as
 * before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The camp shop's prices and the save records (game and settings); the helpers are RulesTest's. */
public class SaveTest {
    static final String GS = "GameState", U = "Unit";

    @BeforeClass
    public static void boot() throws Exception {
        // Phone.start returns at once once the game is running, so whichever test class boots
        // first starts the one emulator for all of them.
        RulesTest.boot();
    }

    @Before
    public void hold() throws Exception {
        // RulesTest's setup and teardown are instance methods, so a fresh instance is made only to
        // reach them.
        new RulesTest().hold();
    }

    @After
    public void release() throws Exception {
        new RulesTest().release();
    }

    /**
     * Integer values are narrowed when the target field is byte or short, because Field.set does
     * not narrow them itself.
     */
    static void put(Object obj, String name, Object v) throws Exception {
        RulesTest.put(obj, name, v);
    }

    /** Confirms camp dialog 8 (the yes/no question) opened from dialog `from` on entry `index`. */
    static void confirm(int from, int index) throws Exception {
        put(GS, "nextState", from);
        put(GS, "currentMenu", 8);
        put(GS, "selectedIndex", 0);
        put(GS, "aiMode", index);
        // The key mask 16 and one updateInput pass let the game's own dialog code answer the
        // question in this thread.
        put(Phone.canvas(), "pressedKeys", 16);
        Phone.invoke(Phone.cls(GS), Phone.canvas(), "updateInput");
    }

    @Test
    public void shopBuysAtPriceAndSellsAtHalf() throws Throwable {
        // The same Vector object is read after each trade, so it shows the additions and removals
        // directly.
        Vector stock = (Vector) Phone.get(U, "actionQueue");
        try {
            put(U, "funds", 5000);
            // Buying entry 3 costs 3000 (5000 to 2000) and stores the item as the byte pair {3,
            // 30}.
            confirm(5, 3);
            assertEquals(5000 - 3000, Phone.get(U, "funds"));
            assertArrayEquals(new byte[] {3, 30}, (byte[]) stock.elementAt(0));
            // Selling entry 0 pays half the price back: 2000 + 1500 = 3500, and the stock empties.
            confirm(6, 0);
            assertEquals(2000 + 3000 / 2, Phone.get(U, "funds"));
            assertEquals(0, stock.size());
        } finally {
            put(GS, "currentMenu", -1);
            put(U, "funds", 3000);
        }
    }

    static byte[] record(int slot) {
        try {
            return (byte[]) Phone.call(GS, "readRecord", "slg", slot);
        } catch (Exception e) {
            return null;
        }
    }

    static void restore(int slot, byte[] data) throws Exception {
        if (data != null) {
            Phone.call(GS, "writeRecord", "slg", slot, data);
        }
    }

    static void step(String method) throws Exception {
        // Each step starts from the same frameCounter value, so the step runs from a known frame
        // count.
        put(GS, "frameCounter", 10);
        Phone.invoke(Phone.cls(GS), Phone.canvas(), method);
    }

    @Test
    public void savedGameComesBack() throws Throwable {
        // These two records are kept so that the ones this save may overwrite can be written back
        // afterwards.
        byte[] summary = record(0), slot = record(3);
        Object stage = Phone.get(GS, "stage"), playing = Phone.get(GS, "playing");
        String[] f = {"job", "level", "exp", "atk", "spd", "maxHp", "moveLeft", "def", "maxMp", "useCount", "col", "row"};
        try {
            Object u = RulesTest.unit(1, 0, "job", 0, "level", 3, "exp", 42, "atk", 9, "spd", 8, "maxHp", 27, "moveLeft", 20,
                    "def", 7, "maxMp", 5, "useCount", 33, "col", 4, "row", 5, "weaponId", 1, "abilityMask", 1);
            ((Vector) RulesTest.field(u, "actions").get(u)).addElement(new byte[] {1, 40});
            ((Vector) Phone.get(U, "actionQueue")).addElement(new byte[] {3, 10});
            put(U, "funds", 12345);
            put(GS, "stage", 1);
            put(GS, "elapsedDays", 57);
            put(GS, "saveSlot", 2);
            step("saveGame");
            // Clearing the roster and changing funds, stage and days lets the asserts pass only if
            // loadGameStep restores them.
            Phone.call(U, "resetUnitRegistry", true);
            put(U, "funds", 1);
            put(GS, "stage", 0);
            put(GS, "elapsedDays", 0);
            step("loadGameStep");
            assertEquals(1, Phone.num("stage"));
            // The map width shows that the load also rebuilt stage 1's map, not just the stage
            // number.
            assertEquals(18, Phone.num("mapWidth")); // stage 1's map
            assertEquals(57, Phone.num("elapsedDays"));
            assertEquals(12345, Phone.get(U, "funds"));
            assertArrayEquals(new byte[] {3, 10}, (byte[]) ((Vector) Phone.get(U, "actionQueue")).elementAt(0));
            Object back = Phone.call(U, "findById", 1);
            for (String name : f) {
                assertEquals(name, RulesTest.num(u, name), RulesTest.num(back, name));
            }
            assertEquals(1, RulesTest.num(back, "weaponId"));
            // The Field comes from u, but back is of the same class, so it reads the loaded unit's
            // actions.
            assertArrayEquals(new byte[] {1, 40}, (byte[]) ((Vector) RulesTest.field(u, "actions").get(back)).elementAt(0));
            // Row 2 matches saveSlot 2 and should hold 1, 1 and the current mode.
            assertArrayEquals(new byte[] {1, 1, (byte) Phone.num("mode")}, ((byte[][]) Phone.get(GS, "progressRecords"))[2]);
        } finally {
            Phone.set(GS, "stage", stage);
            Phone.set(GS, "playing", playing);
            restore(0, summary);
            restore(3, slot);
        }
    }

    @Test
    public void settingsRecordComesBack() throws Throwable {
        byte[] saved = record(0);
        String[] flags = {"battleScenesEnabled", "musicEnabled", "tipsEnabled", "paused", "flagD"};
        boolean[] was = new boolean[flags.length];
        byte[][] progress = (byte[][]) Phone.get(GS, "progressRecords");
        byte[] row = progress[1];
        try {
            for (int i = 0; i < flags.length; i++) {
                was[i] = RulesTest.num(GS, flags[i]) == 1;
                // Even indexes become true and odd ones false, so a flag saved into a neighbour's
                // place shows up as a mismatch.
                put(GS, flags[i], i % 2 == 0);
            }
            progress[1] = new byte[] {1, 4, 9};
            // The saveState bytes go into record 0 and come back through record(0), so the check
            // also covers storage.
            Phone.call(GS, "writeRecord", "slg", 0, Phone.call(GS, "saveState"));
            for (int i = 0; i < flags.length; i++) {
                put(GS, flags[i], i % 2 != 0);
            }
            // Zeroing the row first shows that loadState itself brings back {1, 4, 9}.
            progress[1] = new byte[3];
            Phone.call(GS, "loadState", record(0));
            for (int i = 0; i < flags.length; i++) {
                assertEquals(flags[i], i % 2 == 0 ? 1 : 0, RulesTest.num(GS, flags[i]));
            }
            assertArrayEquals(new byte[] {1, 4, 9}, progress[1]);
        } finally {
            for (int i = 0; i < flags.length; i++) {
                put(GS, flags[i], was[i]);
            }
            progress[1] = row;
            restore(0, saved);
        }
    }
}
