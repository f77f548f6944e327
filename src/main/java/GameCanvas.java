/*
 * Drives the game's full-screen Nokia canvas, keeping nearly all game, menu, text and music state
 * in static fields that other classes read through the public ones. The constructor measures the
 * screen, derives the centre point and bar height, tries to restore saved state from record 0 of
 * the "slg" store, and reads the "CP" application property into Settings. drawTextList paints a
 * scrolled window of TextPage.lines using scrollOffset, visibleLines and the font metrics set up
 * in the static initialisers. The showNotify and hideNotify callbacks clear keys on every
 * visibility change; when hidden, the canvas stops music, remembers an endlessly looping track so
 * it can be resumed, and marks itself suspended unless the current gameState is exempt.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas
        extends FullCanvas
        implements Runnable, CommandListener {

    /**
     * Holds 128 until a GameCanvas is constructed, then the real canvas width; because it is
     * static, every instance and every class reading it shares the one value.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    /**
     * Set once in the constructor to half the screen size with a right shift, e.g. a 176x208
     * canvas gives 88 and 104.
     */
    private static short centerX;
    private static short centerY;
    /**
     * Stays at 24 unless the constructor sees a screen taller than 240 pixels. Being static, it is
     * not reset to 24 when a later instance is created.
     */
    private static int barHeight = 24;
    private static Image backgroundImage;
    private static Image foregroundImage;
    private static Image[] tileImages;
    private static Image[] objectImages;
    private static Image[] effectImages = new Image[6];
    private static Image panelImage;
    private static Image frameImage;
    private static Image[] iconImages;
    private static Image cursorImage;
    private static Image selectionImage;
    private static Image markerImage;
    private static Image[] flagImages = new Image[2];
    private static Image[] buttonImages = new Image[2];
    private static Image[] pointerImages = new Image[2];
    private static Image[] bannerImages = new Image[2];
    private static Image logoImage;
    private static Image[] portraitImages = new Image[2];
    public static final byte[][] unitStats = new byte[][]{{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12},
    {14, 14, 10, 12}};
    public static final byte[][] unitFrameData = new byte[][]{
        {0, 12, 0, 13, 1, 0, 17, 8},
        {3, 14, 4, 15, 0, 1, 26, 9},
        {0, 12, 0, 13, 0, 0, 14, 7},
        {1, 12, 1, 13, 0, 0, 17, 8}
    };
    private static byte[][] actionFrameData = {{2, 0, 2, 1, 2, 0, 8, 0}, {2, 0, 2, 1, 2, 0, 2, 0}, {2, 0, 2, 1, 2, 0, 8, 0}, {2, 0, 2, 1, 2, 0, 2, 0}, {2, 0, 2, 1, 2, 0, 2, 0}, {2, 0, 2, 1, 2, 0, 8, 0}, {1, 0, 1, 1, 2, 0, 2, 0}};
    private static Image mapImage;
    private static Image worldImage;
    private static Image campImage;
    private static Image[] menuImages = new Image[5];
    private static Image[] terrainImages = new Image[16];
    private static Image[] scrollImages = new Image[4];
    private static Image[] unitIdleImages = new Image[13];
    private static Image[] unitMoveImages = new Image[13];
    private static Image[] unitAttackImages = new Image[13];
    private static Image[] unitHitImages = new Image[13];
    private static Image[] unitDeathImages = new Image[13];
    private Image[] enemyIdleImages = new Image[13];
    private Image[] enemyMoveImages = new Image[13];
    private static Image[] unitIconImages = new Image[13];
    private static Image[] unitPortraitImages = new Image[13];
    private static Image[] unitShadowImages = new Image[13];
    private Image[] enemyAttackImages = new Image[13];
    private Image[] enemyHitImages = new Image[13];
    private static byte[][] unitIdleOffsets = new byte[13][2];
    private static byte[][] unitMoveOffsets = new byte[13][2];
    private static byte[][] unitAttackOffsets = new byte[13][2];
    private static byte[][] unitHitOffsets = new byte[13][2];
    private static byte[][] unitDeathOffsets;
    private static String[] dialogLines = null;
    private static byte[][] dialogData = null;
    private int heldKeys;
    private int lastKey;
    private int pendingKey;
    private long keyTime;
    private static boolean autoMode;
    private static boolean canvasReady;
    private static boolean musicEnabled = true;
    public static boolean gamePaused = false;
    private static boolean musicLoaded = false;
    /**
     * -1 means no track is waiting to be resumed; hideNotify fills this and resumeLoopCount only
     * for a track whose loop count is -1.
     */
    private static int resumeTrack = -1;
    private static int resumeLoopCount;
    private static int resumePosition;
    private static String[] musicNames = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp", "victory",
            "gameover"};
    private static Player player;
    private static boolean[] musicFlags;
    private static int requestedTrack = -1;
    private static int currentTrack;
    /**
     * A value of -1 is the MMAPI loop count for playing indefinitely, and it is the only value for
     * which hideNotify records a resume track.
     */
    private static int musicLoopCount;
    private static String[] cheatCodes = {"1248124821", "18241824"};
    private StringBuffer keyBuffer;
    private static TextPage textPage;
    private static String[] menuItems;
    private static Random random = new Random();
    private static Font font;
    /**
     * Assigns font as a side effect while computing the line height (font height plus a 1-pixel
     * gap). Static initialisers run in textual order, so the next line may read font only because
     * it comes after this one; moving it above would read a null font.
     */
    private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
    private static int textBaseline = font.getBaselinePosition() + 6;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Number of TextPage lines drawTextList shows at once; together with scrollOffset it decides
     * which scroll arrows appear.
     */
    private static int visibleLines;
    /**
     * Index of the first TextPage line drawn; the down arrow shows only while it is below
     * TextPage.lines.length minus visibleLines.
     */
    private static int scrollOffset;
    private static int selectedIndex;
    private static byte prevState;
    public static byte gameState;
    private static byte nextState = -1;
    private static byte menuState;
    public static byte difficulty;
    private static byte stage;
    private static int frameCounter;
    private static long startTime;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long elapsedTime;
    public static boolean running;
    private static boolean needsRepaint = false;
    private static boolean inputLocked = false;
    public static boolean isAnimating;
    private static boolean battleOver;
    private static boolean playerWon;
    private static boolean showGrid;
    private static boolean showHud;
    private static byte menuIndex;
    public static byte gameState2;
    private static byte playerSide;
    public static byte level = 1;
    private static byte[][] mapData = null;
    public static int mapWidth;
    public static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;
    private static Vector playerUnits;
    public static Vector enemyUnits = new Vector();
    private static byte turnPhase = 0;
    private static Vector effects = new Vector();
    private static boolean moving;
    private static boolean attacking;
    private static int moveX;
    private static int moveY;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int targetX;
    private static int targetY;
    private static int sourceX;
    private static int sourceY;
    private static boolean targetSelected;
    private static boolean sourceSelected;
    private static int animationFrame = 0;
    private static boolean showDamage;
    private static int damageValue;
    private static String[] unitNames;
    private static String[] unitDescriptions;
    private static String[] storyTexts;
    private static String[] helpTexts;
    private static Vector messages = new Vector();
    private static byte messageType;
    private static boolean messageVisible;
    private static byte[] spriteIndexMap = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8,
            2, 3, 13, 11, 8, 3, 13, 12, 15};
    private static int tick = 0;
    private static boolean busy;
    private static boolean suspended = false;
    private static boolean exitRequested = false;
    private static byte soundMode = 0;
    private static short gold = 0;
    public static int selectedUnit = -1;
    private static boolean firstTurn = true;
    private static Settings settings = new Settings();
    public static int bestTurns = 999;
    private static int infoX;
    private static int infoY;
    private static boolean showStatus;
    private static boolean showRange;
    private static boolean showPath;
    private static boolean soundOn = true;
    private static boolean vibrationOn = false;
    private static boolean demoMode = false;
    private static Vector pathNodes = new Vector();
    private static boolean pathReady = false;
    private static byte direction;
    private static int steps;
    private static byte moveFrame;
    private static int highlightX = -1;
    private static int highlightY = -1;
    private static boolean highlightOn = false;
    private static boolean blinkOn = true;
    private static short blinkDelay = 70;
    private static byte blinkPhase;
    private static Unit activeUnit;
    private static int activeX;
    private static int activeY;
    /**
     * Nine x,y pairs; formationRows below refers to every index 0 to 8 exactly once, split into
     * rows of five, two and two.
     */
    private static short[][] formationPositions = {{55, 40}, {32, 46}, {78, 46}, {9, 46}, {103, 46}, {27, 59}, {85, 59}, {20, 68},
            {93, 68}};
    // Rows of indexes into formationPositions
    private static byte[][] formationRows = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};
    private static int formationIndex = 0;
    private static short[] pointsX;
    private static short[] pointsY;
    private static String[][] dialogTexts;
    private static byte[] dialogSpeakers;
    private static int dialogIndex = 0;
    private static int dialogLine = 0;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static String[][] wrappedTexts = null;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int listOffset = 0;
    private static int listSelection = 0;
    private static byte[][] grid = new byte[3][3];
    public static Command okCommand;
    public static Command backCommand;
    private static boolean commandsShown;
    private static boolean confirmPending;
    private static byte confirmChoice = 0;
    private static byte menuPage = 0;
    private static boolean ignoreHide = false;

    /**
     * Runs before any painting, so the static screen size, centre and bar height are correct only
     * after the first instance has been created.
     */
    public GameCanvas() {
        busy = false;
        isAnimating = true;
        canvasReady = true;
        autoMode = true;
        heldKeys = 0;
        lastKey = 0;
        gameState2 = 0;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        // A screen exactly 240 pixels tall keeps the 24-pixel bar; only heights of 241 or more
        // switch to 40.
        if (screenHeight > 240) {
            barHeight = 40;
        }
        keyBuffer = new StringBuffer();
        // Any exception while reading or applying saved record 0 is ignored, so the game continues
        // with whatever values the fields held when the exception was thrown, usually their
        // initial defaults.
        try {
            loadState(readRecord("slg", 0));
        } catch (Exception ex) {
        }
        // The property value is trimmed before parsing, so surrounding spaces are accepted. A
        // value that is not an integer makes parseInt throw out of the constructor, and an absent
        // property leaves Settings.providerId unchanged.
        String cp = GameMIDlet.instance.getAppProperty("CP");
        if (cp != null) {
            Settings.providerId = Integer.parseInt(cp.trim());
        }
    }

    /**
     * Always clears the screen first, so a null TextPage.lines leaves a blank screen instead of
     * stale content.
     */
    private static void drawTextList(Graphics graphics) {
        clearScreen(graphics);
        if (TextPage.lines == null) {
            return;
        }
        // Scroll indicators at the bottom centre
        if (scrollOffset > 0) {
            // Anchor 40 is BOTTOM|RIGHT and anchor 36 below is BOTTOM|LEFT, so the two arrows sit
            // side by side with the centre line between them, touching the bottom edge.
            graphics.drawImage(scrollImages[0], centerX, screenHeight, 40);
        }
        // With 10 lines and visibleLines of 4, offsets run from 0 to 6; at offset 6 the test 6 < 6
        // fails, so only the up arrow is drawn.
        if (scrollOffset < TextPage.lines.length - visibleLines) {
            graphics.drawImage(scrollImages[1], centerX, screenHeight, 36);
        }
        int length = TextPage.lines.length;
        // Text starts 10 pixels from the top and moves down by lineHeight per line; a 12-pixel
        // font gives rows at 10, 23 and 36.
        int y = 10;
        graphics.setColor(16777215);
        // Stops at visibleLines lines or at the end of the array, whichever comes first, so a
        // short text with a large scrollOffset draws nothing but does not index past the end.
        for (int i = scrollOffset; i < scrollOffset + visibleLines && i < length; ++i) {
            // Anchor 17 is TOP|HCENTER, centring each line on centerX.
            graphics.drawString(TextPage.lines[i], centerX, y, 17);
            y += lineHeight;
        }
        scrollImages[2].getWidth();
        scrollImages[2].getHeight();
    }

    /**
     * clearKeys runs on both showNotify and hideNotify, so every visibility change in either
     * direction goes through it.
     */
    public final void showNotify() {
        clearKeys();
    }

    public final void hideNotify() {
        clearKeys();
        // suspended is tested before it is set at the end of this method, so the first hide stops
        // the music and later hides while still suspended skip the music handling.
        if (canvasReady && !suspended) {
            // Remember an endlessly looping track so it can be resumed
            if (player != null && musicFlags[0] && musicLoopCount == -1) {
                resumeTrack = currentTrack;
                resumeLoopCount = musicLoopCount;
            }
            // Runs for every non-suspended hide, whether or not a track was saved for resuming.
            stopMusic();
        }
        // States 29 to 33 and the ignoreHide flag exempt the canvas from being marked suspended;
        // in those cases the music has still been stopped above.
        if (gameState != 29 && gameState != 30 && gameState != 32 && gameState != 33 && gameState != 31 && !ignoreHide) {
            suspended = true;
        }
    }
}
