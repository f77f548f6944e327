/*
 * Checks the camp: buying and selling in the shop, moving items between the stock and a unit, the
 * arena, and the hidden stock the cheat unlocks. Boot plays a new game to camp screen 7, and
 * before each test changeState(1) reopens the camp menu, so every key script starts from the same
 * menu. Gold is read from Unit.funds and the stock size from Unit.actionQueue. NAME_ASCENDING
 * order matters, since later tests start from the stock earlier ones left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4 and the camp half of job 13: the shop, moving items, the arena and the hidden stock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
        Phone.play("w1000 R w300 F w1500 F untilS=7 w1000");
    }

    @Before
    public void campMenu() throws Exception {
        assertTrue(Phone.waitFor("screenState", 7, 30));
        Phone.call("GameState", "changeState", (byte) 1);
        Phone.play("w300");
    }

    private static int funds() throws Exception {
        return ((Number) Phone.get("Unit", "funds")).intValue();
    }

    private static int stock() throws Exception {
        return ((Vector) Phone.get("Unit", "actionQueue")).size();
    }

    /**
     * Selling returns half the price with integer division, so an item priced 75 sells for 37.
     */
    @Test
    public void job04aShopBuysAtItsPriceAndSellsAtHalf() throws Exception {
        int before = funds(), held = stock();
        Phone.play("R w300 R w300 F w500 F w500");
        assertEquals(5, Phone.num("currentMenu"));
        // Item 41's price is read from the game, not fixed, so the check holds whatever the price.
        int price = ((Number) Phone.call("Unit", "getItemPrice", (byte) 41)).intValue();
        Phone.play("F w500 F w800");
        assertEquals(before - price, funds());
        assertEquals(held + 1, stock());
        Phone.play("T w500 D w500 F w500 F w500 F w800");
        assertEquals(6, Phone.num("currentMenu"));
        assertEquals(before - price + price / 2, funds());
        assertEquals(held, stock());
    }

    @Test
    public void job04bItemsMoveBetweenTheStockAndAUnit() throws Exception {
        Phone.play("R w300 R w300 F w500 F w500 F w500 F w800 T w500 D w300 D w300 F w500 F w500 F w500");
        // Menu 11 is the stock list and 12 the unit's items; stock 0 after the move assumes the
        // stock was empty before this test's purchase.
        assertEquals(11, Phone.num("currentMenu"));
        Phone.play("F w500 F w800");
        assertEquals(12, Phone.num("currentMenu"));
        assertEquals(0, stock());
        Phone.play("T w500 D w300 F w500 F w500 F w500");
        assertEquals(11, Phone.num("currentMenu"));
        assertEquals(1, stock());
    }

    /**
     * The fee is baseCostA, and Unit.dirty tells whether the fight was won and baseCostB paid as
     * the prize.
     */
    @Test
    public void job04cArenaTakesTheFeeFightsAndPaysThePrizeOnAWin() throws Exception {
        Phone.play("F w500 F w500");
        int before = funds();
        int fee = ((Number) Phone.get("Unit", "baseCostA")).intValue();
        Phone.play("D w300 D w300 F w300");
        assertEquals(14, Phone.num("currentMenu"));
        assertTrue(Phone.waitFor("screenState", 12, 30));
        assertTrue(Phone.waitFor("screenState", 7, 60));
        Phone.play("w3000");
        boolean won = (Boolean) Phone.get("Unit", "dirty");
        assertEquals(before - fee + (won ? ((Number) Phone.get("Unit", "baseCostB")).intValue() : 0), funds());
    }

    @Test
    public void job13CheatCodeInTheShopShowsTheHiddenStock() throws Exception {
        // The cheat keys are entered while in the shop, which sets filterFlag.
        Phone.play("R w300 R w300 F w500 U R D L U R D L w3000");
        assertTrue((Boolean) Phone.get("GameState", "filterFlag"));
        Phone.play("F w500");
        assertEquals(5, Phone.num("currentMenu"));
        // The shown menu must hold exactly as many entries as getShopItems(0, true) returns.
        assertEquals(((Vector) Phone.call("Unit", "getShopItems", (byte) 0, true)).size(), ((Object[]) Phone.get("GameState", "menuItems")).length);
    }
}
