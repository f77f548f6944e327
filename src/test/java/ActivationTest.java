/*
 * Runs the activation client, NetConnection and the WBXML decoder inside the started game against
 * a loopback HttpServer on a free port. The server's handler records each request's URI and body
 * in order and answers from the replies map by path, with HTTP 500 for a path that has no entry.
 * Tests clear and fill these shared collections under the uris lock before they act. Private
 * classes and members are reached by reflection through the Phone helpers and make. Tests that go
 * through the game's own server URL point http.proxyHost/http.proxyPort at this server and restore
 * properties and screens in finally.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The activation client, its HTTP connection and the WBXML decoder, against a loopback server. */
public class ActivationTest {
    private static HttpServer server;
    private static String base;
    /** reply body by request path; a missing path answers HTTP 500 */
    private static final Map<String, byte[]> replies = new HashMap<>();
    /** request URI and body of each request, in order */
    private static final List<String> uris = new ArrayList<>();
    private static final List<byte[]> bodies = new ArrayList<>();

    /**
     * Waits for screenState 4 before opening the server, so every test starts from the same
     * screen.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
        // Port 0 lets the system pick a free port, which base then reads back; a backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = Phone.readAll(ex.getRequestBody());
            byte[] reply;
            // The handler runs on server threads while tests read and clear the lists, so all
            // three collections are touched only under this lock.
            synchronized (uris) {
                uris.add(ex.getRequestURI().toString());
                bodies.add(body);
                // The lookup uses only the path, so a query string never changes the reply, while
                // the recorded URI keeps it.
                reply = replies.get(ex.getRequestURI().getPath());
            }
            ex.getResponseHeaders().set("Content-Type", "application/x-test");
            // A length of -1 sends no body: a missing path gives 500 with no body, and an empty
            // reply gives 200 with no body.
            ex.sendResponseHeaders(reply == null ? 500 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
            if (reply != null) {
                ex.getResponseBody().write(reply);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Takes the first declared constructor with as many parameters as arguments, without checking
     * types, and opens it so package-private constructors such as NetResponse's can be called.
     */
    private static Object make(String name, Object... args) throws Exception {
        for (Constructor k : Phone.cls(name).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object net(String m, Object... a) throws Exception {
        return Phone.call("NetworkGameClient", m, a);
    }

    private static Object client(String field) throws Exception {
        return Phone.get("NetworkGameClient", field);
    }

    private static byte[] body(Object response) throws Exception {
        return (byte[]) Phone.invoke(response.getClass(), response, "getBody");
    }

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** A reply: Integers as bytes, Strings as UTF, byte arrays as they are. */
    private static byte[] msg(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (Object p : parts) {
            if (p instanceof String) {
                o.writeUTF((String) p);
            } else if (p instanceof byte[]) {
                o.write((byte[]) p);
            } else {
                o.write((Integer) p);
            }
        }
        return b.toByteArray();
    }

    /**
     * The port is bound and closed again before use, so nothing is listening there when a test
     * connects.
     */
    private static String deadUrl() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + "/";
    }

    /**
     * Each case feeds parseResponse a reply body directly, with no network, and then reads the
     * client's fields.
     */
    @Test
    public void parseResponseReadsNoticeOrPaidFields() throws Exception {
        // paid: type 56, a reserved byte, clientFlag, session, url, key length and bytes, status, mode, a byte
        assertEquals(110, net("parseResponse", msg(110, "refused")));
        assertEquals("refused", client("serverNotice"));
        assertEquals(102, net("parseResponse", msg(102, "enter")));
        assertEquals("enter", client("serverNotice"));
        // A 49 reply leaves serverNotice as the previous 102 reply set it.
        assertEquals("49 carries no notice", 49, net("parseResponse", new byte[] {49}));
        assertEquals("enter", client("serverNotice"));
        // A 110 type byte with no string after it is cut short, which gives -1.
        assertEquals(-1, net("parseResponse", new byte[] {110}));
        // The integers 0, 2, 3, 4, 1 and 0 fill the single-byte fields, and the 3 before the key
        // bytes is the key length.
        assertEquals(56, net("parseResponse", msg(56, 0, 2, "S-9", "http://h/u", 3, new byte[] {1, 2, 3}, 4, 1, 0)));
        assertEquals((byte) 2, client("clientFlag"));
        assertEquals("S-9", client("sessionId"));
        assertEquals("http://h/u", client("responseText"));
        assertEquals((byte) 3, client("keyLength"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) client("keyBytes"));
        assertEquals((byte) 4, client("statusFlag"));
        assertEquals((byte) 1, client("modeFlag"));
        // Two bytes of a paid reply stop before the session string, so parsing fails with -1.
        assertEquals("truncated paid reply", -1, net("parseResponse", new byte[] {56, 0}));
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a late success
     * still passes.
     */
    private static void waitUntil(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200 && !cond.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, cond.call());
    }

    private static void fields(String phone, String code) throws Exception {
        ((TextField) client("phoneField")).setString(phone);
        ((TextField) client("codeField")).setString(code);
    }

    @Test
    public void phoneFormRejectsEmptyThenPaidReplyActivates() throws Exception {
        byte[] key = {9, 8, 7};
        String payUrl = base + "/pay";
        synchronized (uris) {
            uris.clear();
            bodies.clear();
            // The game posts to /gs/gameserver.do; the paid reply names /pay on this server as the
            // next URL, with key length 3, status 6 and mode 2.
            replies.put("/gs/gameserver.do", msg(56, 0, 1, "S-1", payUrl, 3, key, 6, 2, 0));
            replies.put("/pay", new byte[] {49});
        }
        Object game = Phone.get("GameMIDlet", "gameScreen");
        // The game's server URL is fixed, so the JVM proxy settings are what send its request
        // here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // Fakes the state a 102 reply leaves before opening the phone form.
            Phone.set("NetworkGameClient", "serverNotice", "n"); // as a 102 reply leaves it
            Phone.set("NetworkGameClient", "inputForm", net("showPhoneForm", "n", true, true, true));
            // An empty phone number and a whitespace-only code both count as empty.
            fields("", "  ");
            Phone.command("okCommand");
            waitUntil("empty fields reopen a notice form", () -> client("menuForm") != null);
            assertNull(client("inputForm"));
            Form menu = (Form) client("menuForm");
            assertSame(menu, ((Display) Phone.get("GameMIDlet", "display")).getCurrent());
            // The notice text is compared exactly, and 488 checks that it is the form's only item.
            assertEquals("\u624b\u673a\u53f7\u7801\u6216\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a!", ((StringItem) menu.get(0)).getText());
            assertEquals(1, menu.size());
            // Rejected input sends no request.
            assertTrue(uris.isEmpty());

            Phone.command("okCommand");
            waitUntil("notice form leads to the input form", () -> client("inputForm") != null);
            // One filled field is enough to submit.
            fields("1380013", "");
            Phone.command("okCommand");
            // one filled field submits: screen 32 sends the request, the paid reply leads to 31
            assertTrue(Phone.waitFor("screenState", 31, 10));
            assertEquals(false, client("dialogShown"));
            assertEquals(56, Phone.num("networkResult"));
            assertEquals("S-1", client("sessionId"));
            synchronized (uris) {
                assertEquals(1, uris.size());
                // The request reached the server through the proxy, so the recorded URI is the
                // full server URL rather than a path.
                assertEquals("the fixed URL, through the proxy", client("serverUrl"), uris.get(0));
                // buildRequest: six ints, then phone and code as UTF
                DataInputStream d = in(bodies.get(0));
                // Six ints lead the body; only the sequence number and client type are read back
                // from the client, the rest are fixed.
                int[] ints = {d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt()};
                assertArrayEquals(new int[] {18, 51, (Integer) client("sequenceNumber"), 0, (Integer) client("clientType"), 0}, ints);
                assertEquals("1380013", d.readUTF());
                assertEquals("", d.readUTF());
                // -1 here proves nothing follows the two strings.
                assertEquals(-1, d.read());
            }

            // mode 1 posts status and key to the reply's URL, parses that reply, and mode 2 reports
            Object c = Phone.get("GameState", "client");
            // Mode 1 triggers the second post, to the URL from the paid reply.
            Phone.invoke(c.getClass(), c, "start", 1);
            waitUntil("second reply parsed", () -> Phone.num("networkResult") == 49);
            synchronized (uris) {
                // Three requests in all: the server request, the post to /pay and the report.
                assertEquals(3, uris.size());
                // Loopback hosts are left out of proxying by default in the JVM, so this one went
                // straight to the server and shows only its path.
                assertEquals("/pay", uris.get(1));
                // Status 6 first, then key length 3 selects all three key bytes 9, 8, 7.
                assertArrayEquals(new byte[] {6, 9, 8, 7}, bodies.get(1));
                DataInputStream d = in(bodies.get(2));
                // The report carries 18, 51 and result 0, the ok value NetConnection.report
                // documents.
                assertArrayEquals(new int[] {18, 51, 0}, new int[] {d.readInt(), d.readInt(), d.readInt()});
            }
        } finally {
            // Clearing the proxy and resetting the client's forms and screen keeps this test's
            // state out of the others.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Phone.set("NetworkGameClient", "dialogShown", false);
            Phone.set("NetworkGameClient", "menuForm", null);
            Phone.set("NetworkGameClient", "inputForm", null);
            ((Display) Phone.get("GameMIDlet", "display")).setCurrent((Displayable) game);
            Phone.invoke(game.getClass(), game, "setScreen", (byte) 4);
        }
    }

    @Test
    public void backOnPhoneFormReturnsToWhereTheRequestCameFrom() throws Exception {
        synchronized (uris) {
            replies.put("/gs/gameserver.do", msg(102, "enter"));
        }
        Object game = Phone.get("GameMIDlet", "gameScreen");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // the title's request (client type 0) returns to the title, the save gate's (3) to the slots
            for (int[] e : new int[][] {{0, 4}, {3, 22}}) {
                // Screen 32 sends the request, and the 102 reply configured above opens the phone
                // form.
                Phone.invoke(game.getClass(), game, "setScreen", (byte) 32);
                Phone.set("NetworkGameClient", "clientType", e[0]);
                waitUntil("102 opens the phone form", () -> client("inputForm") != null);
                Phone.command("backCommand");
                assertTrue(Phone.waitFor("screenState", e[1], 10));
                assertEquals(false, client("dialogShown"));
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Phone.invoke(game.getClass(), game, "setScreen", (byte) 4);
        }
    }

    @Test
    public void executePostsAndReturnsReplyOrNull() throws Exception {
        synchronized (uris) {
            uris.clear();
            bodies.clear();
            replies.put("/x", new byte[] {5, 6});
        }
        // Calls the static execute directly; the proxy flag and last argument are unused by it.
        Object r = Phone.call("NetConnection", "execute", make("NetRequest", base + "/x", "POST", new byte[] {1, 2, 3}, null), false, null);
        assertArrayEquals(new byte[] {5, 6}, body(r));
        assertEquals("application/x-test", Phone.invoke(r.getClass(), r, "getContentType"));
        assertArrayEquals(new byte[] {1, 2, 3}, bodies.get(0));
        // An error status makes openInputStream throw, and execute turns that into null.
        assertNull("HTTP 500", Phone.call("NetConnection", "execute", make("NetRequest", base + "/none", "POST", new byte[] {1}, null), false, null));
        // A refused connection also ends in null rather than an exception.
        assertNull("refused", Phone.call("NetConnection", "execute", make("NetRequest", deadUrl(), "POST", new byte[] {1}, null), false, null));
    }

    @Test
    public void connectionPostsKeyReportsAndParsesPages() throws Exception {
        synchronized (uris) {
            uris.clear();
            bodies.clear();
            replies.put("/k", new byte[] {42});
        }
        // Key length 2 with three key bytes sends only the first two after status 5, giving 5, 7,
        // 8.
        Object c = make("NetConnection", base + "/k", false, (byte) 2, new byte[] {7, 8, 9}, (byte) 5);
        Class k = c.getClass();
        assertEquals((byte) 1, Phone.invoke(k, c, "connect"));
        assertArrayEquals("status, then keyLength key bytes", new byte[] {5, 7, 8}, bodies.get(0));
        assertArrayEquals(new byte[] {42}, body(Phone.invoke(k, c, "getResponse")));
        Phone.invoke(k, c, "report", 18, 51, 1);
        DataInputStream d = in(bodies.get(1));
        assertArrayEquals(new int[] {18, 51, 1}, new int[] {d.readInt(), d.readInt(), d.readInt()});
        // A negative key length is clamped to 0 by Math.max, so only the status byte 3 is posted.
        Object neg = make("NetConnection", base + "/k", false, (byte) -1, new byte[] {7}, (byte) 3);
        Phone.invoke(k, neg, "connect");
        assertArrayEquals(new byte[] {3}, bodies.get(2));
        // A failed post makes connect return 0 and leaves getResponse null.
        Object dead = make("NetConnection", deadUrl(), false, (byte) 0, new byte[0], (byte) 0);
        assertEquals((byte) 0, Phone.invoke(k, dead, "connect"));
        assertNull(Phone.invoke(k, dead, "getResponse"));

        // Whitespace-only pieces between tags are skipped, so piece 1 is the trimmed MISC_U line,
        // piece 2 is "two", and a third does not exist.
        String page = "<wml>\n<card>\n  MISC_U=http://a/b \n</card><p>two</p></wml>";
        for (Object[] e : new Object[][] {{1, "MISC_U=http://a/b"}, {2, "two"}, {3, null}}) {
            Object p = Phone.invoke(k, c, "parsePage", page, e[0]);
            // A missing piece gives a response with a null body, whose content is null.
            assertEquals(e[1], Phone.invoke(p.getClass(), p, "getContent"));
        }
    }

    /**
     * Strings become UTF-8 followed by a 0 terminator, as WBXML strings are, and Integers become
     * single bytes.
     */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                b.write(((String) p).getBytes("UTF-8"));
                b.write(0);
            } else {
                b.write((Integer) p);
            }
        }
        return b.toByteArray();
    }

    @Test
    public void decodeWbxmlBuildsTagsAndText() throws Exception {
        // version 1.3, public id 4, UTF-8 (106), a 4-byte string table "abc"; then wml > card
        // (one attribute) > p with an inline string and a table reference, an empty br, a variable
        byte[] doc = bytes(3, 4, 106, 4, "abc", 0x7F, 0xE7, 0x36, 3, "c1", 1, 0x60, 3, "Hi ", 0x83, 0, 1,
            0x26, 0x40, "v", 1, 1);
        assertEquals("<wml>\n<card>\n<p>\nHi abc\n</p>\n<br/>\n$(v)\n</card>\n</wml>\n",
            Phone.call("NetConnection", "decodeWbxml", doc));
        // The inline string never reaches a 0, so the scan runs off the array and the exception
        // makes the result null.
        assertNull("unterminated string", Phone.call("NetConnection", "decodeWbxml", bytes(3, 4, 106, 0, 0x7F, 3, 0x48)));
        // With no element readContent returns null, calling toString on it throws, and the decoder
        // returns null.
        assertNull("no element", Phone.call("NetConnection", "decodeWbxml", bytes(3, 4, 106, 0)));
    }
}
