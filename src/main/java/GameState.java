/*
 * Full-screen Nokia canvas that holds the game's shared state, mostly in static fields, and also
 * serves as a Runnable and as the CommandListener for soft-key commands. The constructor measures
 * the display, derives the center point and HUD height, restores saved state read under the name
 * "slg", then reads the CP application property into NetworkGameClient. drawFrame paints a
 * scrolling column of title strings with arrow images marking hidden rows. showNotify and
 * hideNotify both clear held keys. hideNotify also remembers a looping music track so it can be
 * replayed, and resets the session when the canvas is hidden.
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

/**
 * Almost every field is static, so all instances and static helpers share one set of screen, menu,
 * music and map state.
 */
public final class GameState extends FullCanvas implements Runnable, CommandListener {

    /**
     * Both sizes start at 128 until the constructor overwrites them with the real canvas size;
     * screenWidth is public so other classes can read the measured width.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    /**
     * Starts at 32 and becomes 40 when the canvas is taller than 240 pixels.
     */
    private static int hudHeight = 32;

    private static Image logoImage;
    private static Image backgroundImage2;
    private static Image[] tileImages;
    private static Image[] cursorImages;
    private static Image[] menuIcons = new Image[6];
    private static Image cursorImage;
    private static Image[] frameImages;
    private static Image backgroundImage;
    private static Image[] iconImages;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image badgeImage;
    private static Image[] buttonIcons = new Image[2];
    private static Image[] attackIcons = new Image[2];
    private static Image[] archerImages = new Image[2];
    private static Image[] bannerImages = new Image[2];
    private static Image clipImage;
    private static Image[] addHpImages = new Image[2];

    public static final byte[][] blockData = {
        {3, 3, 1, 9},
        {2, 2, 0, 8},
        {7, 7, 5, 9},
        {6, 6, 4, 8},
        {14, 14, 10, 12},
        {13, 13, 10, 11},
    };
    public static final byte[][] blockMeta = {
        {4, 15, 4, 16, 0, 1, 24, 6},
        {3, 14, 4, 15, 0, 1, 26, 9},
        {0, 9, 0, 10, 0, 0, 24, 4},
        {2, 16, 2, 17, 2, 3, 25, 7},
    };
    private static byte[][] distanceMap = {
        {5, 0, 5, 1, 5, 2, 12, 2},
        {4, 0, 4, 1, 5, 1, 4, 0},
        {6, 0, 6, 1, 5, 1, 13, 2},
        {5, 0, 5, 1, 5, 0, 5, 0},
        {8, 2, 8, 3, 5, 1, 5, 1},
        {1, 0, 1, 1, 3, 0, 12, 2},
        {1, 0, 1, 1, 1, 1, 0, 0},
    };

    private static Image digitsImage;
    private static Image cornerImage;
    private static Image campImage;
    private static Image[] statusImages = new Image[5];
    private static Image[] iconImages2 = new Image[16];
    private static Image[] arrowImages = new Image[4];
    private static Image[] effectImages = new Image[13];
    private static Image[] cavalryImages = new Image[13];
    private static Image[] facingDownImages = new Image[13];
    private static Image[] facingLeftImages = new Image[13];
    private static Image[] enemyHeadImages = new Image[13];
    private Image[] attack1Images = new Image[13];
    private Image[] attack2Images = new Image[13];
    private static Image[] selectedHeadImages = new Image[13];
    private static Image[] effectImages2 = new Image[13];
    private static Image[] headImagesB = new Image[13];
    private Image[] unitFrames = new Image[13];
    private Image[] unitFrames2 = new Image[13];

    private static String[] resourceNames = null;
    private static byte[][] resourceData = null;

    private int heldKeys;
    private int cursorRow;
    private int exitFlag;
    private long keyPressTime;

    private static boolean flagA = false;
    private static boolean canResume;
    private static boolean flagC = true;

    public static boolean paused = false;
    private static boolean flagD = false;

    /**
     * -1 means no track is waiting to be replayed; hideNotify stores here the id and loop count of
     * a track that was looping when the canvas was hidden.
     */
    private static int pendingMusicId = -1;
    private static int pendingLoopCount;
    private static int cheatTimer;
    /**
     * Eight track names; currentTrack starts at -1, which lies outside this range.
     */
    private static String[] musicTracks = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp", "victory", "gameover"};
    private static Player[] musicPlayers;
    private static Player currentPlayer;
    private static boolean[] musicLoaded;
    private static int currentTrack = -1;
    private static int lastMusicId;
    private static int musicLoops;

    private static String[] cheatCodes = {"1248124821", "18241824"};

    private StringBuffer textBuffer;
    private static TextResources menu;
    private static String[] menuItems;
    private static Random random = new Random();
    private static Font font = Font.getDefaultFont();
    /**
     * Row spacing is the font height plus one pixel, e.g. a 13-pixel font gives 14-pixel rows;
     * both derived values are fixed once, when the class loads.
     */
    private static int lineHeight = font.getHeight() + 1;
    private static int baselineOffset = font.getBaselinePosition() + 6;
    private static int listTop;
    private static int slideOffset;
    private static int armyCount;
    private static int listTopEdge;
    private static int visibleRows;
    private static int scrollIndex;
    private static int maxRows;

    private static byte lastScreenState;
    public static byte screenState;
    private static byte currentMenu = -1;
    private static byte nextState;
    public static byte selectedIndex;
    private static byte saveSlot;

    private static int frameCounter;
    private static long frameTime;
    private static long flashStart;
    private static long elapsedTime;
    private static long blinkTime;
    public static boolean highlighted;

    private static boolean filterFlag = false;


    private static boolean autoSave = false;
    public static boolean dialogActive;
    private static boolean cursorMoved;
    private static boolean cursorActive;
    private static boolean isAnimating;
    private static boolean hasTarget2;
    private static byte originalLevel;
    public static byte stage;
    private static byte phase;
    public static byte mode = 1;
    private static byte[][] mapData = null;
    public static int cursorX;
    public static int cursorY;
    private static int mapPixelWidth;
    private static int mapHeightPx;
    private static int shakeX;
    private static int shakeY;
    private static boolean flashActive;
    private static Vector currentPath;
    public static Vector candidates = new Vector();
    private static byte candidateIndex = 0;
    private static Vector pendingPieces = new Vector();
    private static boolean autoScrollDown;
    private static boolean autoScrollUp;
    private static int fadeLevel;
    private static int fadeTick;
    private static int energy = 0;
    private static int dragOffset = 0;
    private static int menuHeight;
    private static int clipHeight;
    private static int bonusPoints;
    private static int contentHeight;
    private static boolean dragging;
    private static boolean isAutoPlay;
    private static int scrollDirection = 0;
    private static boolean inputBlocked;
    private static int menuIndex = 0;
    private static String[] descriptionLines;
    private static String[] menuLabels;
    private static String[] helpTexts;
    private static String[] buttonLabels;
    private static Vector itemList = new Vector();

    private static byte aiMode;
    private static boolean confirmed;
    private static byte[] colorCodes = {
        0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1,
        8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1,
        8, 2, 3, 13, 11, 8, 3, 13, 12, 15,};
    private static int helpScrollX = 0;
    private static boolean commandPending;
    private static boolean errorShown = false;
    private static boolean hasTarget = false;
    private static byte deadCount = 0;
    private static short elapsedDays = 0;


    public static int count = -1;
    private static boolean battleOver = true;
    private static NetworkGameClient settings = new NetworkGameClient();
    public static int counter = 999;
    private static int actionDelay;
    private static int difficultyLevel;
    private static boolean animating;
    private static boolean hasSaved;
    private static boolean confirmPending;
    private static boolean helpShown = true;
    private static boolean alertShown = false;

    private static boolean isLoaded = false;
    private static Vector animationQueue = new Vector();
    private static boolean isFlashing = false;
    private static byte moveDirection;
    private static int moveDelay;
    private static byte hintStep;
    private static int targetX = -1;
    private static int targetY = -1;

    private static boolean autoPlay = false;
    private static boolean isEasy = true;
    private static short campY = 70;

    private static byte helpTopic;

    private static Unit selectedUnit;

    private static int cursorCol;
    private static int cursorRow2;

    /**
     * Nine coordinate pairs. The values in cursorTable below run from 0 to 8, matching these nine
     * entries, and are grouped in rows of five, two and two.
     */
    private static short[][] menuPositions = {
        {76, 55}, {45, 61}, {108, 61}, {8, 61},
        {141, 61}, {37, 79}, {114, 79}, {25, 92},
        {127, 92},
    };
    private static byte[][] cursorTable = {
        {3, 1, 0, 2, 4},
        {5, 6},
        {7, 8},
    };

    private static int itemCount = 0;

    private static short[] hpValues;
    private static short[] attackValues;
    private static String[][] dialogLines;
    private static byte[] gridFlags;
    private static int itemScroll = 0;
    private static int panelY = 0;
    private static int boxWidth;
    private static int panelHeight;
    private static int boxX;
    private static int boxY;

    private static String[][] detailLines = null;
    private static int detailWidth;
    private static int detailHeight;
    private static int detailX;
    private static int comboCount;
    private static int detailScroll = 0;
    private static int detailTotal = 0;
    /**
     * Three rows of three bytes, allocated up front so the table is never null.
     */
    private static byte[][] progressRecords = new byte[3][3];
    public static Command okCommand;
    public static Command backCommand;
    private static boolean firstCommandSet;
    private static boolean isAwaitingInput;

    private static byte cameraX = 0;
    private static byte cameraY = 0;

    private static boolean inputEnabled = false;


    /**
     * The screen size must be read before the center and HUD height are derived from it.
     */
    public GameState() {
        // commandPending is static, so this write through this reaches the shared field.
        this.commandPending = false;
        dialogActive = true;
        canResume = true;
        flagA = true;
        this.heldKeys = 0;
        this.cursorRow = 0;
        stage = 0;
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        // Shifting right by one halves each size, e.g. a 176x208 canvas gives a center of 88,104.
        centerX = (short)(screenWidth >> 1);
        centerY = (short)(screenHeight >> 1);
        if (screenHeight > 240) {
            hudHeight = 40;
        }
        this.textBuffer = new StringBuffer();
        try {
            // Loading runs inside a catch-all, so a missing or unreadable record leaves the
            // defaults set above in place.
            this.loadState(readRecord("slg", 0));
        } catch (Exception ex) {
        }
        // CP comes from the application properties. When present it is trimmed and parsed as a
        // decimal integer; a non-numeric value makes parseInt throw NumberFormatException out of
        // the constructor.
        String cp = GameMIDlet.instance.getAppProperty("CP");
        if (cp != null) {
            NetworkGameClient.sequenceNumber = Integer.parseInt(cp.trim());
        }
    }

    /**
     * Paints a window of at most visibleRows entries of TextResources.titles, starting at
     * scrollIndex. With no titles loaded, it only clears the screen.
     */
    private static void drawFrame(Graphics g) {
        clearScreen(g);
        if (TextResources.titles == null) {
            return;
        }
        // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the two arrows sit side by side on
        // the bottom edge, meeting at centerX. The first appears when rows are hidden above, the
        // second when rows remain below.
        if (scrollIndex > 0) {
            g.drawImage(arrowImages[0], centerX, screenHeight, 40);
        }
        // E.g. with 10 titles and 4 visible rows, the lower arrow shows while scrollIndex is below
        // 6.
        if (scrollIndex < TextResources.titles.length - visibleRows) {
            g.drawImage(arrowImages[1], centerX, screenHeight, 36);
        }
        int y = 10;
        int total = TextResources.titles.length;
        g.setColor(0xffffff);
        // Lines start 10 pixels down and step by lineHeight. Anchor 17 is TOP|HCENTER, so each
        // title is centered on centerX, and the loop stops early when fewer than visibleRows
        // titles remain.
        for (int i = scrollIndex; i < scrollIndex + visibleRows && i < total; ++i) {
            g.drawString(TextResources.titles[i], centerX, y, 17);
            y += lineHeight;
        }
        int arrowIconWidth = arrowImages[2].getWidth();
        int arrowIconHeight = arrowImages[2].getHeight();
    }

    /**
     * Clearing keys both on show and on hide keeps a key that was held during the switch from
     * staying pressed.
     */
    public final void showNotify() {
        this.clearKeys();
    }

    public final void hideNotify() {
        this.clearKeys();
        // errorShown blocks this branch, so once it is set, every later hide skips both the music
        // bookkeeping and resetSession.
        if (canResume && !errorShown) {
            // A track is remembered only if it loops forever (musicLoops == -1) and musicLoaded[0]
            // is true, so it can be restarted later. A track with a finite loop count is not
            // remembered.
            if (currentPlayer != null && musicLoaded[0] && musicLoops == -1) {
                pendingMusicId = lastMusicId;
                pendingLoopCount = musicLoops;
            }
            resetSession();
        }
        // On any screen outside states 29 to 33, with inputEnabled false, hiding sets errorShown,
        // which then disables the block above on the next hide.
        if (screenState != 29 && screenState != 30 && screenState != 32 && screenState != 33 && screenState != 31 && !inputEnabled) {
            errorShown = true;
        }
    }
}
