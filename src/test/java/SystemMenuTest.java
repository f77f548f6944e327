/*
 * Drives the running game with key scripts from the first battle through the system menu: saving
 * and loading, hiding and resuming, quitting, and activation over HTTP. NAME_ASCENDING makes the
 * tests run as a09, b12, c10, d11, and each starts on the screen the previous one left, so c10
 * ends on the title screen that d11 starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 to 12: save and load, interruption, quit to the title, activation against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.toFirstBattle();
    }

    private static int cursor(String axis) throws Exception {
        Object c = Phone.get("Unit", "cursor");
        // getField finds only public fields, so col and row must be public on the cursor object.
        return ((Number) c.getClass().getField(axis).get(c)).intValue();
    }

    @Test
    public void a09SaveIntoASlotAndLoadBackToTheSameBattle() throws Exception {
        int col = cursor("col"), row = cursor("row");
        Phone.play("S w500 D D D F w1000 R F untilS=22 w500");
        // Row 1's first byte becomes 1 once the save has been written.
        assertEquals(1, ((byte[][]) Phone.get("GameState", "progressRecords"))[1][0]);
        Phone.play("T w1000 R R D w500");
        // Moving the cursor first means the equal positions checked below prove the load restored
        // them.
        assertTrue(cursor("col") != col || cursor("row") != row);
        Phone.play("S w500 D D F w1000 R F untilS=11 w2000");
        assertEquals(col, cursor("col"));
        assertEquals(row, cursor("row"));
        assertEquals(0, ((Number) Phone.get("Unit", "spawnSlot")).intValue());
    }

    @Test
    public void b12HidingPausesUntilStarIsPressed() throws Exception {
        Object canvas = Phone.canvas();
        // Showing another form and then the canvas again makes the game suspend itself.
        Phone.display().setCurrent(new Form("away"));
        Thread.sleep(500);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(500);
        assertTrue((Boolean) Phone.get("GameState", "suspended"));
        long frame = ((Number) Phone.get("GameState", "frameTime")).longValue();
        Phone.play("S F w1000");
        // An unchanged frameTime after key presses shows the game loop stays stopped while
        // suspended.
        assertEquals(frame, ((Number) Phone.get("GameState", "frameTime")).longValue());
        Phone.play("* w1000 S w500");
        assertFalse((Boolean) Phone.get("GameState", "suspended"));
        assertEquals(1, ((Number) Phone.get("Unit", "spawnSlot")).intValue());
        Phone.play("T w500");
    }

    @Test
    public void c10QuitFromTheSystemMenuGoesToTheTitle() throws Exception {
        Phone.play("S w500 U F w500 F untilS=4 w1500");
        assertEquals(4, Phone.num("screenState"));
    }

    /** Gives the shown form the game's OK command, then waits a second for what follows. */
    private static void ok() throws Exception {
        Phone.command("okCommand");
        Thread.sleep(1000);
    }

    @Test
    public void d11ActivationAsksForTheFormThenShowsTheRefusal() throws Exception {
        // Port 0 makes the system choose a free port, which is freed again for the server.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        BillingServer.main(new String[] {String.valueOf(port)});
        // The standard proxy properties send the JVM's HTTP connections to the local server on
        // that port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Phone.play("R w300 R w300 F w500");
        assertTrue(Phone.waitFor("networkResult", 102, 20));
        ok();
        assertTrue(Phone.get("NetworkGameClient", "menuForm") != null);
        ok();
        ((TextField) Phone.get("NetworkGameClient", "phoneField")).setString("1380013");
        ((TextField) Phone.get("NetworkGameClient", "codeField")).setString("1234");
        ok();
        assertTrue(Phone.waitFor("screenState", 30, 20));
        assertTrue(Phone.waitFor("networkResult", 110, 5));
        assertFalse((Boolean) Phone.get("GameState", "flagD"));
        Phone.play("F w1000");
        assertEquals(4, Phone.num("screenState"));
    }
}
