import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Combat, movement, stage end and experience rules, through the game's own methods; SaveTest shares its helpers. */
public class RulesTest {
    static final String GS = "GameState", U = "Unit", S = "Scheduler";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
    }

    /** While the phone dialog flag is up the title loop runs no screen handler, so it holds still. */
    @Before
    public void hold() throws Exception {
        Phone.set("NetworkGameClient", "dialogShown", true);
        Phone.call(S, "clearAll");
        Phone.call(U, "resetUnitRegistry", true);
        Phone.call(GS, "loadMap", 0);
    }

    @After
    public void release() throws Exception {
        Phone.call(U, "resetUnitRegistry", true);
        Phone.call(S, "clearAll");
        Phone.set(GS, "random", new Random());
        Phone.set("NetworkGameClient", "dialogShown", false);
    }

    /** A field of obj, or a static one when obj is a class name. */
    static Field field(Object obj, String name) throws Exception {
        Field f = (obj instanceof String ? Phone.cls((String) obj) : obj.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void put(Object obj, String name, Object v) throws Exception {
        Field f = field(obj, name);
        Class t = f.getType();
        int n = v instanceof Integer ? (Integer) v : 0;
        f.set(obj instanceof String ? null : obj, t == byte.class ? (Object) (byte) n : t == short.class ? (Object) (short) n : v);
    }

    static int num(Object obj, String name) throws Exception {
        Object v = field(obj, name).get(obj instanceof String ? null : obj);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** A board unit (side 0) with id, team and name/value pairs, added to the roster. */
    static Object unit(int id, int team, Object... kv) throws Throwable {
        Object u = MethodHandles.lookup().unreflectConstructor(Phone.cls(U).getConstructor(byte.class)).invoke((byte) 0);
        put(u, "id", id);
        put(u, "team", team);
        put(u, "active", true);
        for (int i = 0; i < kv.length; i += 2) {
            put(u, (String) kv[i], kv[i + 1]);
        }
        ((Vector) Phone.get(U, "units")).addElement(u);
        Phone.call(U, "rebuildActiveArray");
        return u;
    }

    static int call(String c, String m, Object... a) throws Exception {
        return ((Number) Phone.call(c, m, a)).intValue();
    }

    static boolean is(String c, String m, Object... a) throws Exception {
        return (Boolean) Phone.call(c, m, a);
    }

    @Test
    public void hitChanceAndCriticalRate() throws Throwable {
        // Map 0 cell (2,1) holds tile 0: terrain type 4, which adds 20 to the defender's avoid.
        assertEquals(0, ((byte[][]) Phone.get(GS, "mapTiles"))[1][2]);
        Object a = unit(1, 0, "def", 5, "weaponId", 1, "useCount", 25);
        Object d = unit(50, 2, "spd", 9, "eva", 3, "weaponId", 1, "col", 2, "row", 1, "def", 5);
        // accuracy def*3 + weapon hit 70 + useCount/10 = 87; avoid (spd 9 - weight 4)*2 + eva 3 + 20 = 33
        assertEquals(87 - 33, call(U, "getHitChance", a, d));
        put(d, "eva", 99);
        assertEquals(0, call(U, "getHitChance", a, d));
        put(d, "eva", 0);
        put(d, "col", 0);
        put(a, "def", 30);
        assertEquals(100, call(U, "getHitChance", a, d));
        // critical rate: def + weapon crit column + useCount/10, at most 99; team 2 at 10 or less gets 0
        put(a, "def", 5);
        put(a, "weaponId", 4);
        assertEquals(5 + 20 + 2, call(U, "getDodgeChance", a));
        assertEquals(0, call(U, "getDodgeChance", d));
        put(d, "team", 0);
        assertEquals(5, call(U, "getDodgeChance", d));
        put(a, "def", 90);
        assertEquals(99, call(U, "getDodgeChance", a));
    }

    @Test
    public void damageDoublesOnCritical() throws Throwable {
        Object a = unit(1, 0, "atk", 6, "weaponId", 1, "res", 5);
        Object d = unit(50, 2, "mag", 4, "res", 6);
        // kind 0: (atk + power 6), doubled on a critical, less the defender's mag, at least 1
        assertEquals(-(12 - 4), call(U, "getDamageOutcome", a, d, false));
        assertEquals(-(24 - 4), call(U, "getDamageOutcome", a, d, true));
        put(d, "mag", 50);
        assertEquals(-1, call(U, "getDamageOutcome", a, d, true));
        // kind 2 (weapon 36): heals res + 10, doubled on a critical
        put(a, "weaponId", 36);
        assertEquals(15, call(U, "getDamageOutcome", a, d, false));
        assertEquals(30, call(U, "getDamageOutcome", a, d, true));
        // kind 3 (weapon 29, power 8): res + power, doubled, less half the defender's res, at least 0
        put(a, "weaponId", 29);
        assertEquals(-(13 - 3), call(U, "getDamageOutcome", a, d, false));
        assertEquals(-(26 - 3), call(U, "getDamageOutcome", a, d, true));
        put(d, "res", 60);
        assertEquals(0, call(U, "getDamageOutcome", a, d, true));
        // unit 100 takes nothing from kind 3 and at most 10 otherwise; unit 98 at most 20
        put(d, "res", 0);
        put(d, "id", 100);
        assertEquals(0, call(U, "getDamageOutcome", a, d, true));
        put(a, "weaponId", 1);
        put(a, "atk", 40);
        put(d, "mag", 0);
        assertEquals(-10, call(U, "getDamageOutcome", a, d, false));
        put(d, "id", 98);
        assertEquals(-20, call(U, "getDamageOutcome", a, d, false));
    }

    @Test
    public void doubleStrikeNeedsSpeedMarginOfFive() throws Throwable {
        // speed = spd less the weapon's weight column (4 for weapon 1)
        Object a = unit(1, 0, "spd", 12, "weaponId", 1);
        Object d = unit(50, 2, "spd", 7, "weaponId", 1);
        assertTrue(is(U, "canAttack", a, d));
        assertFalse(is(U, "canAttack", d, a));
        put(d, "spd", 8);
        assertFalse(is(U, "canAttack", a, d));
        assertFalse(is(U, "canAttack", a, null));
    }

    @Test
    public void counterOnlyWithinDefendersWeaponRange() throws Throwable {
        // weapon 22 reaches 2 to 2, weapon 5 reaches 1 to 2 (weapon table columns 3 and 4)
        Object a = unit(1, 0, "weaponId", 1, "col", 5, "row", 5);
        Object d = unit(50, 2, "weaponId", 22, "col", 5, "row", 6);
        assertFalse(is(GS, "isInRange", a, d, false));
        assertTrue(is(GS, "isInRange", a, d, true));
        put(d, "row", 7);
        assertTrue(is(GS, "isInRange", a, d, false));
        put(d, "weaponId", 5);
        assertTrue(is(GS, "isInRange", a, d, false));
        put(d, "row", 8);
        assertFalse(is(GS, "isInRange", a, d, false));
        // a staff (kind 2) never strikes back
        put(d, "weaponId", 36);
        put(d, "row", 6);
        assertFalse(is(GS, "isInRange", a, d, false));
    }

    /** Move cost of a map cell for job 0, from the tile code ranges getTileType documents. */
    static int cost(int col, int row) throws Exception {
        int p = ((byte[][]) Phone.get(GS, "mapTiles"))[row][col];
        return p == 0 || p == 5 || p == 3 || p == 4 ? 2 : p < 3 ? 3 : p < 21 || p > 34 ? 1000 : 1;
    }

    @Test
    public void floodFillAndPathOnStageMap() throws Throwable {
        int w = Phone.num("mapWidth"), h = Phone.num("mapHeight"), mp = 4, sc = 5, sr = 3;
        Phone.set(U, "target", unit(1, 0, "col", sc, "row", sr, "mp", mp));
        unit(2, 0, "col", 6, "row", 3);
        unit(50, 2, "col", 5, "row", 2);
        byte[][] grid = (byte[][]) Phone.get(U, "pendingMoves");
        Phone.call(GS, "clearDistanceGrid", grid, 0);
        Phone.call(GS, "floodFill", grid, sc, sr, mp + 1, -1, (byte) 0, false);
        // Shortest costs worked out here: an enemy's cell is closed, a friend's cell is passable.
        int[][] dist = new int[h][w];
        for (int[] row : dist) {
            Arrays.fill(row, 9999);
        }
        dist[sr][sc] = 0;
        for (boolean changed = true; changed;) {
            changed = false;
            for (int i = 0; i < w * h * 4; i++) {
                int r = i / 4 / w, c = i / 4 % w, nr = r + (i % 4 == 0 ? 1 : i % 4 == 1 ? -1 : 0), nc = c + (i % 4 == 2 ? 1 : i % 4 == 3 ? -1 : 0);
                if (dist[r][c] < 9999 && nr >= 0 && nc >= 0 && nr < h && nc < w) {
                    int d = dist[r][c] + (nr == 2 && nc == 5 ? 1000 : cost(nc, nr));
                    changed |= d < dist[nr][nc];
                    dist[nr][nc] = Math.min(d, dist[nr][nc]);
                }
            }
        }
        int far = 0, fc = 0, fr = 0;
        for (int i = 0; i < w * h; i++) {
            int r = i / w, c = i % w;
            assertEquals("cell " + c + "," + r, dist[r][c] <= mp ? mp + 1 - dist[r][c] : 0, grid[r][c]);
            if (dist[r][c] <= mp && dist[r][c] > far && (r != 3 || c != 6)) {
                far = dist[r][c];
                fc = c;
                fr = r;
            }
        }
        assertEquals(0, grid[2][5] + grid[4][5]);
        // The path runs from the unit's cell to the target by adjacent steps that cost the best route.
        Vector path = (Vector) Phone.invoke(Phone.cls(GS), Phone.canvas(), "buildPath", sc, sr, fc, fr);
        assertArrayEquals(new short[] {(short) sc, (short) sr}, (short[]) path.firstElement());
        assertArrayEquals(new short[] {(short) fc, (short) fr}, (short[]) path.lastElement());
        int spent = 0;
        for (int i = 1; i < path.size(); i++) {
            short[] p = (short[]) path.elementAt(i - 1), q = (short[]) path.elementAt(i);
            assertEquals(1, Math.abs(p[0] - q[0]) + Math.abs(p[1] - q[1]));
            spent += cost(q[0], q[1]);
        }
        assertEquals(far, spent);
    }

    @Test
    public void victoryAndDefeatChecks() throws Throwable {
        Object playing = Phone.get(GS, "playing");
        try {
            Object leader = unit(0, 0, "moveLeft", 20);
            Object boss = unit(97, 2, "moveLeft", 20);
            assertFalse(is(GS, "hasMissingUnits", 0, -1, -1));
            assertFalse(is(GS, "allUnitsFinished"));
            assertFalse(is(GS, "isUnitInactive", 97));
            // a stage that also needs unit 6 is lost while 6 is absent
            assertTrue(is(GS, "hasMissingUnits", 0, 6, -1));
            put(boss, "active", false);
            assertTrue(is(GS, "allUnitsFinished"));
            assertTrue(is(GS, "isUnitInactive", 97));
            put(leader, "moveLeft", 0);
            assertTrue(is(GS, "hasMissingUnits", 0, -1, -1));
        } finally {
            Phone.set(GS, "playing", playing);
        }
    }

    @Test
    public void stageFilesHoldTheUnitsThatReinforcementsAndLinesName() throws Throwable {
        // stage 5 clones 26 to 33 at turn 2; stage 9 clones from 20 to 47 and 50 to 58 from turn 10 on
        for (int[] n : new int[][] {{5, 26, 33}, {9, 20, 47}, {9, 50, 58}}) {
            Phone.call(U, "resetUnitRegistry", true);
            Phone.call(GS, "loadLevel", n[0]);
            for (int id = n[1]; id <= n[2]; id++) {
                assertNotNull("stage " + n[0] + " unit " + id, Phone.call(U, "findById", id));
            }
        }
        // stage 6: units 10 to 12 speak lines 80 to 82, and showUnitInfo skips an absent or inactive one
        Phone.call(U, "resetUnitRegistry", true);
        Phone.call(GS, "loadLevel", 6);
        for (int id = 10; id <= 12; id++) {
            assertEquals("stage 6 unit " + id, 1, num(Phone.call(U, "findById", id), "active"));
        }
    }

    @Test
    public void experienceFromAFight() throws Throwable {
        Object a = unit(1, 0, "level", 5, "weaponId", 1);
        Object t = unit(50, 2, "level", 8);
        // by level difference: 30 + 5 a level above, 30 + 10 a level below, 10 to 100
        assertEquals(30 + 5 * 3, call(U, "getAttackPower", a, t, true));
        put(t, "level", 4);
        assertEquals(30 - 10, call(U, "getAttackPower", a, t, true));
        put(t, "level", 2);
        assertEquals(10, call(U, "getAttackPower", a, t, true));
        put(t, "level", 30);
        assertEquals(100, call(U, "getAttackPower", a, t, true));
        // a boss: 50 + 5 a level; weapon 7 doubles
        put(t, "id", 96);
        put(t, "level", 8);
        put(a, "weaponId", 7);
        assertEquals(2 * (50 + 5 * 3), call(U, "getAttackPower", a, t, true));
        // id 152, a negative byte, is a boss too, and its name follows its weapon
        put(t, "id", 152);
        assertEquals(2 * (50 + 5 * 3), call(U, "getAttackPower", a, t, true));
        Phone.invoke(Phone.cls(U), t, "updateName");
        assertEquals(Phone.call("TextResources", "getString", 166), field(t, "name").get(t));
        // by own level only: level 5 gives 8, level 19 gives 0; jobs 1 and 4 always 15
        assertEquals(2 * 8, call(U, "getAttackPower", a, t, false));
        put(a, "level", 19);
        assertEquals(0, call(U, "getAttackPower", a, t, false));
        put(a, "job", 4);
        assertEquals(15, call(U, "getAttackPower", a, t, false));
    }

    @Test
    public void phaseBannerTextFadesFromWhiteBackToTheBandColour() throws Throwable {
        int speed = Phone.num("screenWidth") / 30;
        Graphics g = Image.createImage(176, 176).getGraphics();
        short[] banner = {1, 0, 0, (short) (speed + 20)};
        ((Vector) Phone.get(S, "commands")).addElement(banner);
        // the last colour set is the text's: white when the fade-out starts, near the band at its end
        Phone.call(GS, "paintEffects", g);
        assertEquals(0xffffff, g.getColor() & 0xffffff);
        banner[3] = (short) (speed + 29);
        Phone.call(GS, "paintEffects", g);
        assertEquals(call(GS, "blendColor", 0xffffff, 0x0066ff, 9, 10) & 0xffffff, g.getColor() & 0xffffff);
    }

    @Test
    public void levelUpAtHundredWithCappedGrowth() throws Throwable {
        Object a = unit(0, 0, "level", 5, "exp", 90, "weaponId", 1, "atk", 30, "maxHp", 60);
        Phone.set(S, "source", a);
        Phone.set(S, "active", unit(50, 2, "level", 8));
        Phone.set(S, "enabled", true);
        Phone.set(S, "hardMode", true);
        Phone.set(GS, "random", new Random() {
            @Override
            public int nextInt() {
                return 0; // every growth roll comes up 1
            }
        });
        Phone.call(S, "resolveCombat");
        Vector cmds = (Vector) Phone.get(S, "commands");
        assertArrayEquals(new short[] {5, (90 + 45) % 100, 45, 0, 45 / 4, 0}, (short[]) cmds.elementAt(0));
        assertEquals(6, num(a, "level"));
        // unit 0's growth row {35,50,40,22,5,30,65,0}; atk and maxHp are at their caps 30 and 60
        assertArrayEquals(new short[] {2, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0}, (short[]) cmds.elementAt(1));
        // the stat panel adds each gain once, also after the two zero gains that open it
        cmds.removeElementAt(0);
        int def = num(a, "def"), eva = num(a, "eva");
        Graphics g = Image.createImage(176, 176).getGraphics();
        for (int i = 0; i < 80; i++) {
            Phone.call(GS, "paintEffects", g);
        }
        assertEquals(def + 1, num(a, "def"));
        assertEquals(eva + 1, num(a, "eva"));
        cmds.removeAllElements();
        put(a, "exp", 10);
        Phone.call(S, "resolveCombat");
        assertEquals(1, cmds.size());
        assertEquals(6, num(a, "level"));
        put(a, "level", 19);
        Phone.call(S, "resolveCombat");
        assertEquals(1, cmds.size());
    }
}
