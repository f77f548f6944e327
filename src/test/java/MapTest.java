/*
 * Checks a stage's opening screens and the player's turn on the map: choosing a unit, moving it,
 * undoing the move, the menus, saving and ending the turn. NAME_ASCENDING runs job05, then job06a,
 * then job06b, and each continues on the map the previous left. The selection state is read from
 * Unit.spawnSlot, and the selected unit from Unit.target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 6: a stage's start and the player's turn on the battle map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
        Phone.tipsOff();
    }

    private static int slot() throws Exception {
        return ((Number) Phone.get("Unit", "spawnSlot")).intValue();
    }

    private static int unit(String field) throws Exception {
        Object u = Phone.get("Unit", "target");
        return ((Number) u.getClass().getField(field).get(u)).intValue();
    }

    /**
     * The stage opens on screen 8, then the banner screen 10, then map screen 11 with the player's
     * phase 0.
     */
    @Test
    public void job05StageStartShowsChapterTextBannerThenTheMap() throws Exception {
        Phone.play("R w300 F w3000 F untilS=7 w1000 R w300 F w1000");
        assertEquals(8, Phone.num("screenState"));
        Phone.play("F");
        assertTrue(Phone.waitFor("screenState", 10, 10));
        assertTrue(Phone.waitFor("screenState", 11, 20));
        Phone.fireUntil("GameState", "playing", true, 60);
        Phone.fireUntil("Unit", "spawnSlot", 0, 30);
        assertEquals(0, Phone.num("phase"));
        assertTrue(((byte[][]) Phone.get("GameState", "mapTiles")).length > 0);
    }

    @Test
    public void job06bUnitMovesAlongItsRangeThenUsesTheMenusAndEndsTheTurn() throws Exception {
        // Unit 2 is put under the cursor so the selection does not depend on where it stands.
        Phone.call("Unit", "setCursorUnit", byId(2));
        Phone.play("w1000 F w800");
        assertEquals(10, slot());
        int col = unit("col");
        Phone.play("R w300 R w300 R w300 F w2500");
        assertEquals(2, slot());
        assertEquals(col + 3, unit("col"));
        // T undoes the move, restoring slot 10 and the starting column.
        Phone.play("T w800");
        assertEquals(10, slot());
        assertEquals(col, unit("col"));
        Phone.play("T w800 # w1000");
        assertEquals(17, Phone.num("screenState"));
        // T from screen 17 returns to map screen 11.
        Phone.play("D w300 T w1000");
        assertEquals(11, Phone.num("screenState"));
        Phone.play("S w800 D w300 F w300");
        assertTrue((Boolean) Phone.get("GameState", "hasSaved"));
        Phone.play("w4000 S w800 F w2500");
        assertEquals(2, Phone.num("phase"));
        assertTrue(Phone.fireUntil("GameState", "phase", 0, 120));
    }

    private static Object byId(int id) throws Exception {
        return Phone.call("Unit", "findById", id);
    }

    @Test
    public void job06aAttackGivesExperienceAndALevelUp() throws Exception {
        Object hero = byId(0), foe = byId(20);
        // The foe is placed one row above the hero, so the attack keys reach it.
        Phone.call("Unit", "setUnitPos", foe, ((Number) hero.getClass().getField("col").get(hero)).intValue(), ((Number) hero.getClass().getField("row").get(hero)).intValue() - 1);
        // Experience 99 makes the attack's gain enough for the level-up the assertion expects.
        hero.getClass().getField("exp").set(hero, (byte) 99);
        Phone.play("w500 F w500 F w1500 F w500 F w500 F w500 F");
        assertTrue(Phone.waitFor("screenState", 12, 10));
        assertTrue(Phone.waitFor("screenState", 11, 60));
        Phone.play("w3000");
        assertEquals(1, ((Number) hero.getClass().getField("level").get(hero)).intValue());
        Phone.fireThroughCommands();
    }
}
