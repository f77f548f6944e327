/*
 * Plays a new game to the battle map and checks the enemy phase, a stage won with the cheat, the
 * leader's defeat and the ending after the last stage. NAME_ASCENDING ordering is required, since
 * each test continues from the game state the one before it left: a07, a10, b13, c08, d08, e14.
 * Units are read from the Unit.units vector by reflection, and enemies are those on team 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 8, 13 (on the map) and 14: the enemy phase, victory and defeat, the cheat, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * The cheat key sequence, followed by a pause; b13 and e14 rely on it clearing every enemy.
     */
    private static final String CHEAT = "U D L R U D L R D U w500";

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
        Phone.tipsOff();
        newGameToBattle();
    }

    /**
     * Reaches screen 7 first, then goes into the battle through toBattle.
     */
    private static void newGameToBattle() throws Exception {
        Phone.play("R w300 F w1500 F untilS=7 w2000");
        toBattle();
    }

    private static void toBattle() throws Exception {
        Phone.play("R w300 F w1500 F untilS=11");
        // Waits until the map is in play, so tests start on the player's turn.
        Phone.fireUntil("GameState", "playing", true, 90);
        Phone.play("w1000");
    }

    private static Vector units() throws Exception {
        return (Vector) Phone.get("Unit", "units");
    }

    private static Object field(Object unit, String name) throws Exception {
        return unit.getClass().getField(name).get(unit);
    }

    /**
     * Counts team-2 units that are still active; defeated enemies stop counting.
     */
    private static int enemiesOnField() throws Exception {
        int n = 0;
        for (Object u : units()) {
            n += ((Number) field(u, "team")).intValue() == 2 && (Boolean) field(u, "active") ? 1 : 0;
        }
        return n;
    }

    /**
     * Joins each enemy's column and row into one string, so any move makes two snapshots differ.
     */
    private static String enemyCells() throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object u : units()) {
            if (((Number) field(u, "team")).intValue() == 2) {
                b.append(field(u, "col")).append(',').append(field(u, "row")).append(' ');
            }
        }
        return b.toString();
    }

    /**
     * Ending the turn must switch to phase 2, return to phase 0, advance elapsedDays by one and
     * move at least one enemy.
     */
    @Test
    public void a07EnemyPhaseMovesTheComputersUnits() throws Exception {
        String before = enemyCells();
        int days = Phone.num("elapsedDays");
        Phone.play("S w400 F w1000");
        assertEquals(2, Phone.num("phase"));
        assertTrue(Phone.fireUntil("GameState", "phase", 0, 120));
        assertEquals(days + 1, Phone.num("elapsedDays"));
        assertFalse(before.equals(enemyCells()));
    }

    @Test
    public void a10EnemyPhaseWithNoPieceToMoveEndsAtTheFirstStep() throws Exception {
        // the enemies stand off side 0 for one turn, so the computer gathers no piece
        enemiesOnSide(1);
        Phone.play("S w400 F w1000");
        assertTrue(Phone.fireUntil("GameState", "phase", 0, 60));
        // Restoring side 0 after the phase has ended keeps the enemies playable for the later
        // tests.
        enemiesOnSide(0);
        assertEquals(0, Phone.num("hintStep"));
    }

    private static void enemiesOnSide(int side) throws Exception {
        for (Object u : units()) {
            if (((Number) field(u, "team")).intValue() == 2) {
                u.getClass().getField("side").set(u, (byte) side);
            }
        }
    }

    @Test
    public void b13CheatOnTheMapDefeatsEveryEnemy() throws Exception {
        Phone.fireThroughCommands();
        Phone.play(CHEAT + " w5000");
        assertEquals(0, enemiesOnField());
    }

    /**
     * Runs on the victory b13 left: the alert, a return to screen 7, stage 1 and 1000 more gold.
     */
    @Test
    public void c08VictoryLeadsToTheNextStageAndItsGold() throws Exception {
        int funds = ((Number) Phone.get("Unit", "funds")).intValue();
        assertTrue(Phone.fireUntil("GameState", "alertShown", true, 90));
        assertTrue(Phone.waitFor("screenState", 7, 60));
        assertEquals(1, Phone.num("stage"));
        assertEquals(funds + 1000, ((Number) Phone.get("Unit", "funds")).intValue());
    }

    /**
     * Setting the leader's moveLeft to 0 must lead to a reload and back to title screen 4.
     */
    @Test
    public void d08DefeatOfTheLeaderEndsTheGame() throws Exception {
        Phone.play("w2000");
        toBattle();
        Object leader = Phone.call("Unit", "findById", 0);
        leader.getClass().getField("moveLeft").set(leader, (byte) 0);
        assertTrue(Phone.fireUntil("GameState", "isLoaded", true, 30));
        assertTrue(Phone.waitFor("screenState", 4, 60));
    }

    @Test
    public void e14EndingAfterTheLastStageShowsRollCallAndCredits() throws Exception {
        Phone.play("w1500");
        newGameToBattle();
        Phone.play(CHEAT);
        assertTrue(Phone.fireUntil("GameState", "alertShown", true, 90));
        // Raising the stage to 9 after the victory alert makes this win count as the last stage.
        Phone.set("GameState", "stage", (byte) 9);
        // The ending walks screens 8, 26, 27 and 14 before the title, and the stage resets to 0.
        assertTrue(Phone.waitFor("screenState", 8, 60));
        Phone.play("w1000 F");
        assertTrue(Phone.waitFor("screenState", 26, 20));
        assertTrue(Phone.fireUntil("GameState", "screenState", 27, 60));
        assertTrue(Phone.waitFor("screenState", 14, 90));
        assertTrue(Phone.waitFor("screenState", 4, 120));
        assertEquals(0, Phone.num("stage"));
    }
}
