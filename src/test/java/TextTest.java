/*
 * Checks the game's text and resource code through the Phone helper, with one booted game shared
 * by all tests. Tests call TextResources and GameState methods by name, read and set their static
 * fields, and compare the results against files read straight from target/classes. The checks
 * cover the string table format, loading images and stage files when no pak table is present,
 * tinting, word wrapping, %U argument and %K key-label substitution, and in-place PNG palette
 * recolouring. JUnit fixes no order here, so any test that installs a resource table sets it back
 * to null afterwards.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource loaders, text wrapping, %U/%K tokens and palette recolouring. */
public class TextTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Every test needs the running game; the ones that read the strings field directly assume
        // the game has filled it by the time screenState reaches 4.
        Phone.start();
        Phone.waitFor("screenState", 4, 30);
    }

    private static Object text(String m, Object... a) throws Exception {
        return Phone.call("TextResources", m, a);
    }

    private static Object state(String m, Object... a) throws Exception {
        return Phone.call("GameState", m, a);
    }

    /**
     * Expected bytes come from the build output, which holds the resource files the game is asked
     * to load by name.
     */
    private static byte[] file(String name) throws Exception {
        return Files.readAllBytes(Paths.get("target/classes", name));
    }

    private static int[] pixels(Image img) {
        // getRGB with scanlength equal to the width fills the array row by row, so the pixel at
        // (x, y) lands at index y * width + x.
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    @Test
    public void loadStringsReadsCountThenUtfEntries() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file("lang.dat")));
        // lang.dat starts with a big-endian int count, followed by that many readUTF strings in
        // index order.
        int n = in.readInt();
        assertEquals(n, text("loadStrings", "/lang.dat"));
        String[] s = (String[]) Phone.get("TextResources", "strings");
        assertEquals(n, s.length);
        for (int i = 0; i < n; i++) {
            assertEquals(in.readUTF(), s[i]);
        }
        // An index equal to the count is one past the end, and getString is expected to return "?:
        // " plus that index rather than throw.
        assertEquals("?: " + n, text("getString", n));
    }

    @Test
    public void imagesAndStageFilesLoadFromJarRootWithoutPak() throws Exception {
        // No table means lookups fall back to files at the classpath root.
        assertNull("no /1.pak, no table", Phone.get("GameState", "resourceNames"));
        assertNull(state("loadImage", "no_such_image"));
        byte[] png = file("fight_bg1.png");
        assertArrayEquals(png, (byte[]) state("parseBytes", "fight_bg1"));
        // parseBytes on a missing name returns a non-null 10000-byte buffer.
        assertEquals("untrimmed buffer on failure", 10000, ((byte[]) state("parseBytes", "no_such_image")).length);
        // theme 14 maps (124,197,118) to (255,255,255) and (221,197,185) to (255,255,255)
        int[] plain = pixels((Image) state("loadImage", "fight_bg1"));
        int[] tinted = pixels((Image) state("loadTintedImage", "fight_bg1", 14));
        int changed = 0;
        for (int i = 0; i < plain.length; i++) {
            // The mask keeps only RGB so the colour match ignores alpha; alpha must pass through
            // unchanged. For example, 0xFF7CC576 becomes 0xFFFFFFFF and 0xFF123456 stays as it is.
            int rgb = plain[i] & 0xFFFFFF;
            boolean hit = rgb == 0x7CC576 || rgb == 0xDDC5B9;
            changed += hit ? 1 : 0;
            assertEquals(plain[i] & 0xFF000000 | (hit ? 0xFFFFFF : rgb), tinted[i]);
        }
        // Without this, an image containing neither theme colour would pass with nothing tinted.
        assertTrue(changed > 0);
        for (String stage : new String[] {"m0", "p0"}) {
            assertArrayEquals(file(stage), Phone.readAll((InputStream) state("openResource", stage)));
        }
        // An unknown stage name gives null, not an empty stream.
        assertNull(state("openResource", "m99"));
    }

    @Test
    public void tintingCopiesTheTableEntry() throws Exception {
        byte[] png = file("fight_bg1.png");
        byte[] entry = png.clone();
        // A one-entry table makes "x" resolve to the in-memory "x.png". The entry is a clone so it
        // can be compared afterwards with the pristine file bytes.
        Phone.set("GameState", "resourceNames", new String[] {"x.png"});
        Phone.set("GameState", "resourceData", new byte[][] {entry});
        try {
            assertNotNull(state("loadTintedImage", "x", 14));
            assertArrayEquals("table bytes untouched", png, entry);
            assertArrayEquals(png, Phone.readAll((InputStream) state("openResource", "x.png")));
        } finally {
            // The reset is needed because imagesAndStageFilesLoadFromJarRootWithoutPak asserts
            // that the table is null, and test order is not fixed.
            Phone.set("GameState", "resourceNames", null);
            Phone.set("GameState", "resourceData", null);
        }
    }

    private static String[] wrap(String s, int w, Font f) throws Exception {
        return (String[]) text("wrapText", s, w, f);
    }

    @Test
    public void wrapTextKeepsWidthAndBreaksAtNewlines() throws Exception {
        Font f = Font.getDefaultFont();
        // Empty and null input both give a single empty line, never an empty array.
        assertArrayEquals(new String[] {""}, wrap("", 100, f));
        assertArrayEquals(new String[] {""}, wrap(null, 100, f));
        // The width is exactly that of "aaa bbb", so a line may reach the width but not exceed it.
        // The break falls at the second space, and that space is dropped.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, wrap("aaa bbb ccc", f.stringWidth("aaa bbb"), f));
        // Each newline ends a line, so two newlines in a row produce an empty line between them.
        assertArrayEquals(new String[] {"ab cd", "", "ef"}, wrap("ab cd\n\nef", 1000, f));
        // a unit wider than the line is cut at the longest prefix that fits
        assertArrayEquals(new String[] {"aaaa", "aaaa", "aa"}, wrap("aaaaaaaaaa", f.stringWidth("aaaa"), f));
        // wide characters stand alone, also right after latin text
        assertArrayEquals(new String[] {"\u4e2d\u6587", "\u5b57"}, wrap("\u4e2d\u6587\u5b57", f.stringWidth("\u4e2d\u6587"), f));
        // The wide character goes to its own line even though no space separates it from "ab".
        assertArrayEquals(new String[] {"ab", "\u4e2d"}, wrap("ab\u4e2d", f.stringWidth("ab"), f));
    }

    @Test
    public void argumentsFillUTokensInOrder() throws Exception {
        String[] s = (String[]) Phone.get("TextResources", "strings");
        // String 18 has four %U tokens. Five arguments fill them in order and the fifth is
        // ignored.
        assertEquals("%U vs %U: fee %U gold, prize %U gold", s[18]);
        assertEquals("A vs B: fee C gold, prize D gold", text("getStringWithArgs", 18, new String[] {"A", "B", "C", "D", "E"}));
        // With only two arguments, the third and fourth %U stay as literal text.
        assertEquals("x/y/%U/%U", text("getStringWithArgs", 37, new String[] {"x", "y"}));
        // A single argument gives the same result as replacing every %U with it.
        assertEquals(s[60].replace("%U", "Z"), text("getStringWithArg", 60, "Z"));
    }

    @Test
    public void keyTokensBecomeKeyLabels() throws Exception {
        // Expected labels come from the game's own canvas getKeyName, so the test follows whatever
        // names the platform gives its keys.
        Canvas c = (Canvas) Phone.get("GameMIDlet", "gameScreen");
        String[] s = (String[]) Phone.get("TextResources", "strings");
        // Pairs of key bit mask and key code, for example 1 to KEY_NUM2 and 512 to KEY_NUM9.
        int[][] masks = {{1, Canvas.KEY_NUM2}, {2, Canvas.KEY_NUM8}, {4, Canvas.KEY_NUM4}, {8, Canvas.KEY_NUM6},
            {16, Canvas.KEY_NUM5}, {32, Canvas.KEY_NUM0}, {256, Canvas.KEY_NUM7}, {512, Canvas.KEY_NUM9}};
        for (int[] m : masks) {
            assertEquals(c.getKeyName(m[1]), Phone.invoke(c.getClass(), c, "getKeyLabel", m[0]));
        }
        // %KM expands to the 2, 8, 4 and 6 key names followed by strings 38 and 39, all joined by
        // slashes.
        String move = c.getKeyName(Canvas.KEY_NUM2) + "/" + c.getKeyName(Canvas.KEY_NUM8) + "/"
            + c.getKeyName(Canvas.KEY_NUM4) + "/" + c.getKeyName(Canvas.KEY_NUM6) + "/" + s[38] + "/" + s[39];
        // %K5 is replaced by string 40 with its %U filled by the name of the 5 key.
        String select = s[40].replace("%U", c.getKeyName(Canvas.KEY_NUM5));
        assertTrue(s[279].contains("%KM") && s[279].contains("%K5"));
        assertEquals(s[279].replace("%KM", move).replace("%K5", select), text("getStringExpanded", 279, true));
        assertEquals(s[280].replace("%K0", c.getKeyName(Canvas.KEY_NUM0)), text("getStringExpanded", 280, true));
        assertEquals(s[281].replace("%K7", c.getKeyName(Canvas.KEY_NUM7)), text("getStringExpanded", 281, true));
        assertEquals(s[282].replace("%K9", c.getKeyName(Canvas.KEY_NUM9)), text("getStringExpanded", 282, true));
        // Passing false returns the raw string with its %K tokens untouched.
        assertEquals(s[279], text("getStringExpanded", 279, false));
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The PLTE entries after recolouring, checking the rewritten chunk CRC on the way. */
    private static int[] palette(byte[] png) {
        // ISO-8859-1 maps each byte to one char, so the string index of the first "PLTE" equals
        // its byte offset.
        int at = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        // A PNG chunk length is the big-endian int in the four bytes just before the chunk type.
        int len = (png[at - 4] & 0xFF) << 24 | (png[at - 3] & 0xFF) << 16 | (png[at - 2] & 0xFF) << 8 | png[at - 1] & 0xFF;
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, so 4 + len bytes. A 4-colour palette has len 12,
        // giving a CRC over 16 bytes with the stored value in the next 4.
        crc.update(png, at, 4 + len);
        // 0xFFL widens the top byte before the shift, so a high bit cannot make the value
        // negative; CRC32.getValue is always non-negative.
        long stored = ((png[at + 4 + len] & 0xFFL) << 24) | (png[at + 5 + len] & 0xFF) << 16 | (png[at + 6 + len] & 0xFF) << 8 | png[at + 7 + len] & 0xFF;
        assertEquals(crc.getValue(), stored);
        int[] p = new int[len / 3];
        for (int i = 0; i < p.length; i++) {
            p[i] = (png[at + 4 + 3 * i] & 0xFF) << 16 | (png[at + 5 + 3 * i] & 0xFF) << 8 | png[at + 6 + 3 * i] & 0xFF;
        }
        return p;
    }

    @Test
    public void recolorPngSwapsThemeColoursAndKeepsPngValid() throws Exception {
        int[] src = {0xFFF200, 0x0A141E, 0x2F6400, 0x5A5A5A};
        byte[] r = new byte[4], g = new byte[4], b = new byte[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (src[i] >> 16);
            g[i] = (byte) (src[i] >> 8);
            b[i] = (byte) src[i];
        }
        BufferedImage img = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, r, g, b));
        for (int i = 0; i < 4; i++) {
            // Each colour matches one palette entry exactly, so pixel i uses entry i, and after
            // recolouring each pixel should show want[i].
            img.setRGB(i, 0, src[i]);
        }
        byte[] data = png(img);
        assertArrayEquals(src, palette(data));
        // theme 0: (255,242,0) -> (71,156,255); theme 2: (47,100,0) -> (120,15,8); others kept
        int[][] expect = {{0, 0x479CFF, 0x0A141E, 0x2F6400, 0x5A5A5A}, {2, 0xFFF200, 0x0A141E, 0x780F08, 0x5A5A5A},
            {-1, 0xA5A5A5, 0x141414, 0x313131, 0x5A5A5A}};
        for (int[] e : expect) {
            // recolorPng rewrites the array it is given, so each theme starts from a fresh copy.
            byte[] copy = data.clone();
            text("recolorPng", copy, e[0]);
            int[] want = java.util.Arrays.copyOfRange(e, 1, 5);
            assertArrayEquals(want, palette(copy));
            // Decoding the rewritten bytes shows the PNG still loads after the palette and CRC
            // changes, and that the pixels carry the new colours.
            int[] got = pixels(Image.createImage(copy, 0, copy.length));
            for (int i = 0; i < 4; i++) {
                assertEquals(want[i], got[i] & 0xFFFFFF);
            }
        }
        // A TYPE_INT_RGB image is written as a truecolour PNG without a PLTE chunk.
        byte[] rgb = png(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
        byte[] copy = rgb.clone();
        text("recolorPng", copy, 0);
        assertArrayEquals("no PLTE: unchanged", rgb, copy);
    }
}
