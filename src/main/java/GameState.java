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
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost every field is static, so all instances and static helpers share one set of screen, menu,
 * music and map state.
 */
public final class GameState extends FullCanvas implements Runnable, CommandListener {
    // System Variables
    /**
     * Both sizes start at 128 until the constructor overwrites them with the real canvas size;
     * screenWidth is public so other classes can read the measured width.
     */
    /**
     * Public and mutable; message widths are computed from it as screenWidth - 18, which gives 110
     * at the default of 128.
     */
    /**
     * Used here for message box widths (screenWidth - 10 or - 18) and for the slot 14 slide step,
     * screenWidth >> 2, which is 32 at the default 128.
     */
    /**
     * Layout base width; resolveCombat shifts its start x only when this exceeds 176.
     */
    /**
     * Screen size in pixels; centerOn and the scroll methods compare it with the map's pixel
     * size to keep the view offset inside the map.
     */
    /**
     * Also serves as the page height for the info and item scrolling, since the layout helpers copy
     * it into bonusPoints.
     */
    /**
     * Layout code compares this width with 128 and 176 to pick narrow-screen offsets and to centre
     * the unit gallery.
     */
    /**
     * Default width in pixels; the banner in paintEffects derives its slide length from it, 128 /
     * 30 = 4 frames.
     */
    /**
     * drawNumber resets the clip to this width and screenHeight after drawing.
     */
    public static short screenWidth = 128;
    /**
     * Compared with 150 in slot 14, where a larger height triggers Scheduler.markFinished(8); at
     * the default 128 that call does not happen.
     */
    /**
     * Together with hudHeight this gives the vertical centre of the area above the HUD: (128 - 32)
     * >> 1 = 48.
     */
    private static short screenHeight = 128;
    /**
     * Horizontal anchor for centred text; drawBoard also uses centerY as the camp height when
     * campImage is missing.
     */
    private static short centerX;
    private static short centerY;
    /**
     * Starts at 32 and becomes 40 when the canvas is taller than 240 pixels.
     */
    /**
     * Pixels at the bottom of the screen that are taken out of the map area; centerOn and
     * scrollTowardEnd subtract it from screenHeight.
     */
    /**
     * Height reserved at the bottom for the HUD; on screen 11 it limits where drawArrows places
     * its arrows, and it is raised to at least 32 when cursorOnUnit is set.
     */
    /**
     * Height of the bottom HUD strip; the map clip and all HUD panels are placed using it.
     */
    /**
     * Height of the bottom strip left out when effects are centred vertically.
     */
    private static int hudHeight = 32;

    // Images
    private static Image logoImage;
    /**
     * In drawMessage, the two-element image arrays are indexed only by 0 or 1; an effect
     * alternates the two images to animate, usually switching every two frames.
     */
    private static Image backgroundImage2;
    private static Image[] tileImages;
    private static Image[] cursorImages;
    /**
     * Six slots; resetBoard clears slots 1 to 5 and keeps slot 0.
     */
    private static Image[] menuIcons = new Image[6];
    private static Image cursorImage;
    private static Image[] frameImages;
    private static Image softKeyImage;
    private static Image[] weaponImages;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image badgeImage;
    private static Image[] buttonIcons = new Image[2];
    private static Image[] attackIcons = new Image[2];
    /**
     * Two frames drawn above the source unit in battle; which one is used depends on
     * Scheduler.waitFrames.
     */
    /**
     * Two frames that paintProjectile draws centred on its target point, each for two stages.
     */
    private static Image[] archerImages = new Image[2];
    private static Image[] bannerImages = new Image[2];
    /**
     * Horizontal strip of 13-pixel cells; paintProjectile shows one cell at a time by clipping to
     * 13 x 13 and shifting the image left by whole cells.
     */
    /**
     * Drawn through a 13x13 clip window; moving its x left by a multiple of 13 chooses which
     * 13-pixel cell shows, so an offset of -26 shows the third cell.
     */
    private static Image clipImage;
    private static Image[] addHpImages = new Image[2];
    /**
     * Both tables are public and final, so other classes can read them but the references cannot
     * be replaced after class setup.
     */
    /**
     * Declared final without an initializer here, so it must be assigned exactly once in a static
     * initializer.
     */
    /**
     * Declared final, so the language requires it to be assigned exactly once while the class
     * initializes.
     */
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
    /**
     * Declared as a per-cell byte grid, like blockData and blockMeta, but none of the code here
     * reads it.
     */
    /**
     * Per sprite index, (x, y) body offset pairs for each direction: entry direction*2 holds x and
     * direction*2+1 holds y.
     */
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
    private static Image[] iconImages = new Image[16];
    private static Image[] arrowImages = new Image[4];
    private static Image[] effectImages = new Image[13];
    private static Image[] cavalryImages = new Image[13];
    private static Image[] facingDownImages = new Image[13];
    private static Image[] facingLeftImages = new Image[13];
    private static Image[] grayFacingDownImages = new Image[13];
    private Image[] attack1Images = new Image[13];
    private Image[] attack2Images = new Image[13];
    private static Image[] grayEnemyFacingDownImages = new Image[13];
    private static Image[] enemyFacingDownImages = new Image[13];
    private static Image[] enemyFacingLeftImages = new Image[13];
    private Image[] unitFrames = new Image[13];
    private Image[] unitFrames2 = new Image[13];
    /**
     * resourceNames and resourceData are parallel arrays filled from the archive: entry i of one
     * names the bytes held at entry i of the other.
     */
    /**
     * Parallel to resourceData: the name at index i labels the bytes at the same index.
     */
    private static String[] resourceNames = null;
    private static byte[][] resourceData = null;
    /**
     * Bit set of the masks whose keys are down now; bits are set on press and cleared on release.
     */
    private int heldKeys;
    /**
     * Mask of the most recently pressed key, cleared only when that same key is released;
     * isLongPress reads it.
     */
    private int lastKey;
    /**
     * Any non-zero value ends the wait in state 16 early, and that state sets it back to 0.
     */
    /**
     * Latched presses: bits stay set after release until consumePressed takes them, so a short tap
     * between frames is not lost.
     */
    private int pressedKeys;
    private long keyPressTime;

    // フラグ群
    /**
     * When set, combat started from enemy step 5 or from slot 14 first calls setScreen((byte) 19)
     * and resetCursor.
     */
    private static boolean battleScenesEnabled = false;
    /**
     * playMusic does nothing while this is false, so it works as a global music switch.
     */
    private static boolean musicEnabled;
    /**
     * A pending count produces a message only while this is set; count is reset to -1 either way.
     */
    private static boolean tipsEnabled = true;
    /**
     * On screen 33 this picks which of the two choice rows gets the highlight bar: true highlights
     * the row at y 25, false the row at y 50.
     */
    public static boolean paused = false;
    /**
     * Set only by a successful network reply. Saving on screen 22 with stage above zero requires
     * it; without it the save goes to screen 33 instead.
     */
    private static boolean flagD = false;
    /**
     * -1 means no track is waiting to be replayed; hideNotify stores here the id and loop count of
     * a track that was looping when the canvas was hidden.
     */
    /**
     * A value of -1 means no track is waiting. A value of zero or more is a track that playMusic
     * could not start yet, and the run loop keeps retrying it with pendingLoopCount.
     */
    private static int pendingMusicId = -1;
    private static int pendingLoopCount;
    /**
     * Counts frames down before the first retry of a pending track. Once it reaches zero, the
     * retry runs every frame until the player reports it has started.
     */
    private static int musicRetryDelay;
    /**
     * Eight track names; currentTrack starts at -1, which lies outside this range.
     */
    private static String[] musicTracks = {"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "camp", "victory", "gameover"};
    /**
     * Parallel to musicTracks, with one player per track name; musicLoaded marks which of them
     * finished realize and prefetch.
     */
    private static Player[] musicPlayers;
    private static Player currentPlayer;
    private static boolean[] musicLoaded;
    /**
     * currentTrack is -1 when nothing is loaded, and playMusic skips a request for the track
     * already marked current, so resetting it allows the same track to be restarted.
     */
    private static int currentTrack = -1;
    private static int lastMusicId;
    private static int musicLoops;
    private static String[] cheatCodes = {"1248124821", "18241824"};
    /**
     * Decimal key masks typed so far, concatenated, e.g. pressing 2 then 5 gives "1" + "16" =
     * "116".
     */
    private StringBuffer cheatInput;
    private static TextResources menu;
    private static String[] menuItems;
    /**
     * Its nextInt() can be negative, and Java's % keeps the sign of the dividend, so nextInt() %
     * 12 yields values from -11 to 11, not 0 to 11.
     */
    private static Random random = new Random();
    private static Font font = Font.getDefaultFont();
    /**
     * Row spacing is the font height plus one pixel, e.g. a 13-pixel font gives 14-pixel rows;
     * both derived values are fixed once, when the class loads.
     */
    /**
     * lineHeight, listTop and listTopEdge drive the pixel-by-pixel text crawl. listTop falls one
     * pixel per frame and wraps by one line each time it passes listTopEdge.
     */
    /**
     * Passed to setScrollTarget when the count message opens.
     */
    /**
     * Height of one text line; it sizes the bottom overlay and the title block.
     */
    private static int lineHeight = font.getHeight() + 1;
    private static int baselineOffset = font.getBaselinePosition() + 6;
    private static int listTop;
    // x offset of sliding detail panel, local to current item
    private static int slideOffset;
    /**
     * drawList treats this as the exclusive bottom y of the list area: it stops at it, and lines
     * that cross it are faded.
     */
    private static int textBottom;
    /**
     * Top y of the list area; lines that start less than one line height below it are faded.
     */
    private static int listTopEdge;
    //#lines can be drawn onscreen
    private static int visibleRows;
    /**
     * First visible line of a text page. Scroll keys keep it between 0 and
     * TextResources.titles.length - visibleRows.
     */
    /**
     * Index of the first title line shown during autoPlay scrolling; it only moves forward.
     */
    /**
     * Steps by 2 through TextResources.titles while Unit.inBattle is set.
     */
    /**
     * Index of the first title line that drawList draws.
     */
    private static int scrollIndex;
    /**
     * Screen to return to when a back key leaves a help, panel or slot screen.
     */
    /**
     * Screen that the options menu returns to when key 2048 is handled in handleInput.
     */
    private static byte lastScreenState;

    // Dynamic Variables
    /**
     * Selects the paint branch; values without a case draw nothing, although the arrows and
     * curtain may still be drawn over the old frame.
     */
    /**
     * Value 11 makes positioned effects add shakeX and shakeY. Value 12 skips drawing in
     * paintEffects, but the move gauge still steps and paintProjectile still deactivates its unit.
     */
    public static byte screenState;
    /**
     * The numbered state that updateInput branches on.
     */
    /**
     * Picks which widgets drawBoard adds below the camp area; values that no case handles add
     * none.
     */
    private static byte currentMenu = -1;
    /**
     * Used by confirmation state 8 to choose which action a confirm applies, and also the state
     * that cancel returns to.
     * changeState stores the outgoing currentMenu here, so dialog 1 can pick its confirmation text.
     */
    private static byte nextState;
    /**
     * Index of the highlighted itemList entry in the menu slots; slot 7 also passes it to
     * cardTypeAt.
     */
    /**
     * One selection index shared by the hint labels, itemList, Unit.actionQueue and the HUD rows,
     * so it must be valid for whichever of these the current screen reads.
     */
    public static byte selectedIndex;
    /**
     * Receives the selection of the state being left whenever setScreen switches to a state outside
     * 29 to 33.
     */
    private static byte saveSlot;
    /**
     * Tick counter for the timed states 14, 15 and 16.
     */
    /**
     * Tick count for the hasSaved display, which ends when the count reaches 60.
     */
    /**
     * Progress counter for saveGame: it steps by 10 per call, the save is written when it reads
     * 10, and the screen changes when it reads 100.
     */
    /**
     * Reused per screen: percentage on screen 3, bar width in pixels on 20/21, text fade step on
     * 10, shake countdown on 12 and animation tick on 29/32.
     */
    /**
     * Shared by two effects: the countdown for the isFlashing shake, and the timeline that drives
     * the title-block fade.
     */
    /**
     * Step counter for loadGameStep, which raises it by 10 per call and caps it at 100;
     * setLoadStep and loadTitleText set it directly.
     */
    /**
     * Frame counter, reset to 0 on every state or dialog change.
     */
    private static int frameCounter;
    /**
     * Logical clock that grows by exactly 50 per frame, whatever time really passed. The 300 ms
     * blink therefore always toggles every six frames.
     */
    private static long frameTime;
    /**
     * flashStart and elapsedTime bound the flash that startFlashEffect begins, measured against
     * frameTime.
     */
    private static long flashStart;
    private static long elapsedTime;
    private static long blinkTime;
    /**
     * When set, the arrow images marking further panels are drawn, and the helpTopic unit uses
     * frame 0 instead of 1.
     */
    public static boolean highlighted;
    private static boolean filterFlag = false;
    /**
     * Set once when a team 0 unit finishes on column 13, row 19 in stage 6; if it is still clear
     * when stage 6 ends, stage 7 is skipped.
     */
    private static boolean autoSave = false;
    public static boolean dialogActive;
    /**
     * Set when a key moves the cursor and cleared again within the same tick.
     */
    private static boolean cursorMoved;
    /**
     * Enables key-driven cursor movement at the end of each tick.
     */
    private static boolean cursorActive;
    /**
     * True from enemy step 4 until step 5 starts, covering the ten-tick pause while the cursor
     * shows the ally.
     */
    private static boolean isAnimating;
    /**
     * Whether a unit stood under the cursor at the end of the previous tick; slots 0 and 2 read it
     * before it is recomputed.
     */
    private static boolean cursorOnUnit;
    private static byte originalLevel;
    /**
     * Selects which script branch runs. It rises by 1 when alertShown is handled, or by 2 from
     * stage 6 when autoSave is clear; stage 10 picks screen 8 instead of 9.
     */
    /**
     * Read by isAllowed to hide certain unit ids from the gallery.
     */
    public static byte stage;
    /**
     * Switched by beginTurn between 0 and 2.
     */
    /**
     * Slot 0 runs the computer step machine when this is 2. Slot 13 raises mode when this is 0,
     * and clears bonuses for team 2 when it is 2.
     */
    /**
     * Value 2 picks the red banner colours and text 90, and ends the banner without the message
     * segment.
     */
    private static byte phase;
    /**
     * Raised by one each time slot 13 runs with phase 0; it drives the reinforcement rules and the
     * stage 8 limit of 20.
     */
    public static byte mode = 1;
    /**
     * Added to every unit, cursor and animation position, so changing it moves the whole scene by
     * the same amount.
     */
    /**
     * Offsets added to effect positions only while screenState is 11.
     */
    /**
     * Pixel offset of the map origin on screen. It is negative when the map is scrolled left or up,
     * and drawing code adds it to unit pixel positions.
     */
    /**
     * Added to an entry's position only while screenState is 11, except in type 8, which always
     * adds them to each unit's position.
     * They are the map view offsets: zero or negative when the map is larger than the visible area,
     * and positive when a smaller map is centred.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * While set, the story script does not advance, although actionDelay keeps counting down.
     */
    /**
     * Cleared on every frame of the second stage of types 7 and 8, after startFlashEffect has run
     * on each earlier frame.
     */
    private static boolean flashActive;
    /**
     * Route built by buildPath and consumed by followPath, in slot 11 for player moves and
     * in enemy step 3.
     */
    private static Vector currentPath;
    /**
     * Cleared, not created, by resetBoard, so it must already exist before the first reset.
     */
    /**
     * Units offered in slots 12 and 20, indexed by candidateIndex; also passed to collectCards.
     */
    /**
     * Units returned by findUnitsInRange for target choice; changeScreen preselects element 0 as the
     * acting unit's ally and resets candidateIndex.
     */
    /**
     * Holds Unit objects; type 8 draws its effect on each one whose active flag is set and skips
     * the rest.
     */
    public static Vector candidates = new Vector();
    /**
     * Wraps modulo candidates.size() in both directions.
     */
    private static byte candidateIndex = 0;
    /**
     * Units that act in the current phase; units with job 1 or 4 are put at the front and the rest
     * are added at the end.
     */
    /**
     * Units acting in the computer turn, processed in order by pieceIndex.
     */
    private static Vector pendingPieces = new Vector();
    private static boolean autoScrollDown;
    private static boolean autoScrollUp;
    /**
     * fadeLevel is the slide offset, clamped between 0 and screenWidth. fadeTick is its growing
     * step count, and the main menu also reuses fadeTick as an animation frame.
     */
    /**
     * Width in pixels of the black curtain drawn from the left edge while autoScrollUp or
     * autoScrollDown is set.
     */
    private static int fadeLevel;
    /**
     * Step of the stage intro on screen 4: 0 to 2 reveal a growing band, 4 adds the second layer,
     * 6 and up pick an extra image from index 2 onward.
     */
    private static int fadeTick;
    /**
     * Shared countdown and offset. Screens 10, 12 and 26 drain it toward zero to time transitions,
     * and screen 17 uses it as the horizontal page offset in multiples of clipHeight.
     */
    /**
     * Counted down by 5 per tick, clamped at 0, before Unit.inBattle paging accepts input.
     */
    /**
     * Vertical offset reused by several screens: table scroll on 17, panel slide on 12 and header
     * bar inset on 10.
     */
    /**
     * Slide offset for panels, applied as a vertical translate and inset; drawLists lowers it by
     * 40 per frame down to 0.
     */
    private static int energy = 0;
    /**
     * Slides toward 0 in slot 14 and is clamped there.
     */
    /**
     * Horizontal scroll offset; on screen 17 it shifts the tables and hides the vertical scroll
     * hints while non-zero.
     */
    private static int dragOffset = 0;
    /**
     * Height reserved for the unit info panel, the header box that paint draws above the unit info
     * list (screen 17). openUnitInfo makes it at least 43.
     */
    private static int menuHeight;
    private static int clipHeight;
    /**
     * Used on screen 17 as the clip width of the scrolling table area.
     */
    /**
     * drawTable uses this as a panel width: values are right-aligned at colX + bonusPoints - 18,
     * and the "more" arrow sits at that x.
     * It is also the step of one page in the scroll geometry shared by unit info and item
     * descriptions (the layout helpers set it to screenWidth).
     */
    private static int bonusPoints;
    /**
     * drawTable compares panel edges with this value to decide whether another panel follows, so
     * it acts as the total content width.
     */
    private static int contentHeight;
    private static boolean dragging;
    private static int scrollDirection = 0;
    /**
     * While set, the menu slots ignore keys but still call refreshSelection every tick.
     */
    private static boolean inputBlocked;
    /**
     * Progress accumulator for the screen 17 slide animations. It returns to zero when a slide
     * finishes, and since input stays blocked meanwhile, only one slide uses it at a time.
     */
    private static int menuIndex = 0;
    /**
     * Its elements are cast to byte[] when state 8 confirms removing a modifier.
     */
    /**
     * Entries are byte arrays whose element 0 is an id. Slot 4 rebuilds the list, and the menu
     * slots index it with selectedIndex or aiMode.
     */
    /**
     * Two-byte records copied from a unit's mod lists; byte 0 plus 166 indexes the display name
     * and byte 1 is the value drawCard tests.
     */
    /**
     * Entries are byte arrays; element 1 of the selected entry is shown as the count stat in
     * drawItemInfo.
     */
    private static Vector itemList = new Vector();
    /**
     * Holds two kinds of value: a card type when state 5 hands off to state 8, and a list index
     * when states 6, 11 and 12 do.
     */
    /**
     * Holds the itemList index chosen in slot 8 across the confirmation in slot 9.
     */
    private static byte aiMode;
    /**
     * Set whenever a rejection message is shown; in state 6 it disables left and right movement
     * until a move or state change clears it.
     */
    /**
     * Set when a message replaces an empty menu, and cleared by left or right moves in slots 2 and
     * 4.
     */
    /**
     * When set, the lists in menu 6 are hidden and a text box is overlaid at the info panel
     * position.
     */
    private static boolean confirmed;
    /**
     * Icon indices into iconImages; drawIcon checks its index against this array's length.
     */
    /**
     * Icon codes passed to drawIcon; entry 2 is the marker drawn beside a stat whose gain has been
     * applied.
     */
    /**
     * Icon codes passed to drawIcon. Entry 1 is the movement icon, and entries 24 to 27 are the
     * four combat stat icons.
     */
    private static byte[] colorCodes = {
        0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1,
        8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1,
        8, 2, 3, 13, 11, 8, 3, 13, 12, 15,};
    /**
     * Ticker offset in pixels for the bottom line of screen 33, advanced by 2 on each paint.
     */
    private static int helpScrollX = 0;
    /**
     * Keeps the main loop running. Choosing menu item 5 clears it, which ends run.
     */
    private static boolean running;
    /**
     * While set, each frame skips all updates and repainting and only sleeps, and playMusic stores
     * requests instead of starting them.
     */
    /**
     * When set, paint draws only a black screen with one message and skips every other branch.
     */
    private static boolean suspended = false;
    private static boolean hasTarget = false;
    /**
     * deadCount and elapsedDays pick the letter grade shown at the end of the roll call.
     */
    /**
     * Incremented by paintProjectile once per deactivated team-0 unit, on its stage 1 only.
     */
    private static byte deadCount = 0;
    /**
     * Raised together with mode whenever slot 13 ends a phase 0 turn.
     */
    public static short elapsedDays = 0;
    /**
     * -1 means no message is pending; any other value selects string 279 + count.
     */
    public static int count = -1;
    private static boolean battleOver = true;
    private static NetworkGameClient networkClient = new NetworkGameClient();
    /**
     * Holds the network reply code that screens 29 and 32 poll. The value 999 means none yet.
     */
    public static int networkResult = 999;
    /**
     * Frame divider for the main-menu animation. fadeTick advances only on every second frame.
     */
    /**
     * Ticks left before the script may run its next step.
     */
    private static int actionDelay;
    /**
     * Step index within the current stage's script; -1 stops the script.
     */
    private static int difficultyLevel;
    /**
     * Everything after the count message, including turn logic, slot handlers and cursor updates,
     * is skipped while this is clear.
     */
    private static boolean playing;
    /**
     * While set, each tick only advances frameCounter and returns.
     */
    private static boolean hasSaved;
    /**
     * Lets one mask-16 press shorten the hasSaved countdown.
     */
    private static boolean confirmPending;
    private static boolean helpShown = true;
    /**
     * When set, the next script tick moves to the following stage instead of running a step.
     */
    private static boolean alertShown = false;
    /**
     * When set, the next script tick restarts through resetGame and screen 24.
     */
    private static boolean isLoaded = false;
    /**
     * Trail marks at tile centres, added by followPath each time a unit takes a step.
     * Each element is a short[3] of x, y and frame; the frame goes up by one per paint, and the
     * entry is dropped when it reaches 8.
     */
    private static Vector animationQueue = new Vector();
    /**
     * While set, screen 12 shakes vertically and counts frameCounter down; reaching 0 clears it.
     */
    private static boolean isFlashing = false;
    /**
     * Index into pendingPieces of the piece currently acting; it returns to 0 after the last
     * piece.
     */
    private static byte pieceIndex;
    /**
     * Ticks left before the computer step machine runs again.
     */
    private static int moveDelay;
    /**
     * Current computer step, 0 to 6, for the piece at pieceIndex.
     */
    /**
     * Once this is above 2 and phase is nonzero, drawMap can highlight pending moves.
     */
    private static byte hintStep;
    /**
     * Column of the destination chosen in enemy step 1, or -1 when there is none; targetY holds
     * the row. Both return to -1 in step 6.
     */
    private static int targetX = -1;
    private static int targetY = -1;
    /** True when the last showMessage wrapped to more lines than its visible-line limit. */
    private static boolean autoPlay = false;
    private static boolean isEasy = true;
    /**
     * Top y of the camp area; the tiled fallback leaves the same margin at the bottom.
     */
    private static short campY = 70;
    /**
     * Used by screen 12 as the id of the unit to restore when hasTarget is set.
     */
    /**
     * Used both as a unit id for Unit.findById and as an offset into TextResources.strings from
     * 132.
     */
    /**
     * Unit id drawn as selected in the gallery; also offsets into TextResources.strings from index
     * 132.
     */
    private static byte helpTopic;
    private static Unit selectedUnit;
    /**
     * Column and row into cursorTable for the target picker; helpTopic holds the id stored at that
     * cell.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Nine coordinate pairs. The values in cursorTable below run from 0 to 8, matching these nine
     * entries, and are grouped in rows of five, two and two.
     */
    /**
     * Per unit id, an x,y offset added to galleryX and campY.
     */
    private static short[][] menuPositions = {
        {76, 55}, {45, 61}, {108, 61}, {8, 61},
        {141, 61}, {37, 79}, {114, 79}, {25, 92},
        {127, 92},
    };
    /**
     * Rows of unit ids for the target picker; row 0 is always reachable and uses column 2, so it
     * needs at least three entries.
     */
    private static byte[][] cursorTable = {
        {3, 1, 0, 2, 4},
        {5, 6},
        {7, 8},
    };
    private static int itemCount = 0;
    /**
     * Pixel height of each list item, i.e. its wrapped line count times baselineOffset.
     */
    private static short[] hpValues;
    /**
     * Top offset of each list item within the whole list content, a running sum of the heights
     * before it.
     */
    private static short[] attackValues;
    private static String[][] dialogLines;
    private static byte[] gridFlags;
    /**
     * Pixel scroll of the list content; the item at offset itemScroll appears at the top of the
     * box.
     */
    private static int itemScroll = 0;
    /**
     * Total pixel height of all list items, compared with panelHeight to decide whether a scroll
     * bar is needed.
     */
    private static int panelY = 0;
    private static int boxWidth;
    private static int panelHeight;
    private static int boxX;
    private static int boxY;
    private static String[][] detailLines = null;
    private static int detailWidth;
    private static int detailHeight;
    private static int detailX;
    private static int detailY;
    private static int detailScroll = 0;
    private static int detailTotal = 0;
    /**
     * Three rows of three bytes, allocated up front so the table is never null.
     */
    /**
     * One record per save slot. A slot whose first byte is zero cannot be loaded.
     */
    /**
     * Per save slot: [0] set to 1 once written, [1] the stage, [2] the mode, filled by saveGame
     * before the summary record is rewritten.
     */
    /**
     * One record per save slot as drawn on screens 22/23: byte 0 non-zero marks the slot as used,
     * byte 1 offsets the stage text index from 112, and byte 2 is the number passed into text 35.
     */
    private static byte[][] progressRecords = new byte[3][3];
    public static Command okCommand;
    public static Command backCommand;
    private static boolean leftSoftKeyShown;
    private static boolean rightSoftKeyShown;
    private static byte leftSoftKeyIcon = 0;
    private static byte rightSoftKeyIcon = 0;
    public static boolean inputEnabled = false;

    /**
     * The screen size must be read before the center and HUD height are derived from it.
     */
    public GameState() {
        // running is static, so this write through this reaches the shared field.
        this.running = false;
        dialogActive = true;
        musicEnabled = true;
        battleScenesEnabled = true;
        this.heldKeys = 0;
        this.lastKey = 0;
        stage = 0;
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        // Shifting right by one halves each size, e.g. a 176x208 canvas gives a center of 88,104.
        centerX = (short)(screenWidth >> 1);
        centerY = (short)(screenHeight >> 1);
        if (screenHeight > 240) {
            hudHeight = 40;
        }
        this.cheatInput = new StringBuffer();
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
        // suspended blocks this branch, so once it is set, every later hide skips both the music
        // bookkeeping and resetSession.
        if (musicEnabled && !suspended) {
            // A track is remembered only if it loops forever (musicLoops == -1) and musicLoaded[0]
            // is true, so it can be restarted later. A track with a finite loop count is not
            // remembered.
            if (currentPlayer != null && musicLoaded[0] && musicLoops == -1) {
                pendingMusicId = lastMusicId;
                pendingLoopCount = musicLoops;
            }
            resetSession();
        }
        // On any screen outside states 29 to 33, with inputEnabled false, hiding sets suspended,
        // which then disables the block above on the next hide.
        if (screenState != 29 && screenState != 30 && screenState != 32 && screenState != 33 && screenState != 31 && !inputEnabled) {
            suspended = true;
        }
    }

/*
 * Runs the whole game on one thread. run unpacks a resource archive, loads images, then loops at a
 * steady frame pace. Each frame it advances a logical clock, handles either a phone-number dialog
 * or the current screen's input and timers, and repaints. The static screenState byte picks the
 * behaviour, and setScreen changes it. Nearly all state is static and shared by every screen, so
 * fields such as energy, frameCounter, scrollIndex and fadeTick mean different things on different
 * screens. Music goes through playMusic, which can defer a track; the loop retries it. When
 * running turns false, the loop ends, music stops and the app is destroyed.
 */
/**
 * Every field is static, so the single run thread and the paint code work on one shared state
 * rather than on per-instance copies.
 */


    /**
     * Startup work runs first, then the loop below. The whole game runs inside this one call until
     * running is cleared.
     */
    public final void run() {
        try {
            // The archive is read only once, so running again keeps the tables already loaded.
            if (resourceNames == null) {
                resourceNames = null;
                // The archive layout is a signed 16-bit entry count, then a UTF name and a signed
                // 16-bit length for each entry, then the bodies in the same order. Any read
                // failure is swallowed by the catch below.
                final InputStream resourceAsStream = GameMIDlet.gameScreen.getClass().getResourceAsStream("/1.pak");
                final DataInputStream stream = new DataInputStream(resourceAsStream);
                short count;
                resourceNames = new String[count = stream.readShort()];
                // All lengths must be known before any body is read, because the bodies follow the
                // whole table of names and lengths.
                final int[] lengths = new int[count];
                for (short i = 0; i < count; ++i) {
                    resourceNames[i] = stream.readUTF();
                    lengths[i] = stream.readShort();
                }
                resourceData = null;
                resourceData = new byte[resourceNames.length][];
                for (short i = 0; i < count; ++i) {
                    resourceData[i] = new byte[lengths[i]];
                    stream.readFully(resourceData[i]);
                }
                stream.close();

            }

        } catch (final Exception ex) {

        }
        // If the logo cannot be loaded, logoImage stays null and startup carries on.
        try { logoImage = Image.createImage("/logo.png"); } catch (final Exception ex) { }

        // The screen state is set before the refresh calls, so they draw with state 2 while assets
        // are still loading.
        screenState = 2;

        refresh();
        refresh();
        loadStartupAssets();
        refresh();
        loadAllImages();
        // The frame loop starts only after every image has been loaded.
        running = true;
        while (running) {
            final long frameStart = System.currentTimeMillis();

            if (!suspended) {
                // Short-circuit order matters: musicRetryDelay is decremented only while a track is
                // pending, so it keeps its count when nothing waits.
                if (pendingMusicId >= 0 && --musicRetryDelay <= 0) {
                    // If currentTrack already equals the pending id, playMusic returns at once and
                    // only the state check below decides whether to stop retrying.
                    playMusic(pendingMusicId, pendingLoopCount);
                    // 400 is Player.STARTED: the deferred track is playing now
                    if (currentPlayer != null && currentPlayer.getState() == 400) {
                        pendingMusicId = -1;
                    }
                }
                // Every screen handler is reached through this local alias. The frame label lets
                // dialog handling jump straight to the repaint.
                final GameState gameState = this;
                // The clock grows by a fixed 50 per frame rather than by measured time, so flash
                // and blink timings count frames.
                frameTime += 50L;
                frame: {
                    // While either slide runs, all input and screen logic is skipped for that
                    // frame.
                    if (autoScrollDown) {
                        if (autoScrollDown) {
                            // The shift applies after the multiplication, so each frame moves the
                            // slide by step squared. Starting with fadeTick 0, the moves are 0, 1,
                            // 4, 9, 16, 25, 36, 49, adding up to 140, so a full 128-pixel slide
                            // finishes in eight frames.
                            final int step = fadeTick++;
                            if ((fadeLevel -= step * 2 * step >> 1) < 0) {
                                autoScrollDown = false;
                                fadeLevel = 0;
                            }
                        }
                    } else if (autoScrollUp) {
                        if (autoScrollUp) {
                            final int step = fadeTick++;
                            // The same squared steps move fadeLevel upward. It is clamped at
                            // screenWidth, which ends the slide.
                            if ((fadeLevel += step * 2 * step >> 1) > screenWidth) {
                                autoScrollUp = false;
                                fadeLevel = screenWidth;
                            }
                        }
                    } else {
                        // A flash lasts elapsedTime logical milliseconds counted from flashStart.
                        if (flashActive && frameTime - flashStart >= elapsedTime) {
                            flashActive = false;
                        }
                        if (frameTime - blinkTime >= 300L) {
                            blinkTime = frameTime;
                            highlighted = !highlighted;
                        }

                        // While the phone dialog is shown, no screen handler runs. In this dialog,
                        // mask 1024 confirms and mask 2048 cancels.
                        if (NetworkGameClient.dialogShown) {
                            boolean closeDialog = false;
                            boolean submitForm = false;
                            if (gameState.consumePressed(1024)) {
                                if (NetworkGameClient.inputForm != null) {
                                    // The entry is rejected only when both trimmed fields are
                                    // empty. If just one of them is filled, the form is submitted.
                                    NetworkGameClient.phoneNumber = NetworkGameClient.phoneField.getString().trim();
                                    NetworkGameClient.verifyCode = NetworkGameClient.codeField.getString().trim();
                                    if (NetworkGameClient.phoneNumber.equals("") && NetworkGameClient.verifyCode.equals("")) {
                                        NetworkGameClient.menuForm = NetworkGameClient.showPhoneForm("\u624b\u673a\u53f7\u7801\u6216\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a!", false, true, false);
                                        NetworkGameClient.inputForm = null;
                                        // The form is shown again with an error text, and leaving
                                        // the block skips the close steps while the repaint still
                                        // happens.
                                        break frame;
                                    }
                                    submitForm = true;
                                } else if (NetworkGameClient.menuForm != null) {
                                    // Confirming the notice form replaces it with the input form,
                                    // and the dialog stays open.
                                    NetworkGameClient.inputForm = NetworkGameClient.showPhoneForm(NetworkGameClient.serverNotice, true, true, true);
                                    NetworkGameClient.menuForm = null;
                                    break frame;
                                }
                                closeDialog = true;
                            } else if (gameState.consumePressed(2048)) {
                                closeDialog = true;
                                // Cancel clears both fields, so no stale number is sent later.
                                NetworkGameClient.phoneNumber = "";
                                NetworkGameClient.verifyCode = "";
                            }
                            // A submit sets both flags. The dialog closes first, to the main menu
                            // for a request made there and to screen 22 otherwise, and then screen
                            // 32 is set right after, so the network wait screen is the one that
                            // stays.
                            if (closeDialog) {
                                GameMIDlet.display.setCurrent(GameMIDlet.gameScreen);
                                inputEnabled = false;
                                gameState.clearKeys();
                                NetworkGameClient.dialogShown = false;
                                NetworkGameClient.menuForm = null;
                                NetworkGameClient.inputForm = null;
                                gameState.setScreen((byte) (NetworkGameClient.clientType == 0 ? 4 : 22));
                            }
                            if (submitForm) {
                                gameState.setScreen((byte) 32);
                            }
                        } else {
                            // Mask 16 usually acts as a second confirm key next to 1024, and masks
                            // 1 and 2 step a page or row backward and forward.
                            switch (screenState) {
                                case 4: {
                                    if (gameState.consumePressed(4)) {
                                        gameState.moveMenuCursor(-1);
                                    } else if (gameState.consumePressed(8)) {
                                        gameState.moveMenuCursor(1);
                                    } else if (gameState.consumePressed(1024) || gameState.consumePressed(16)) {
                                        // Each test checks the item under the cursor. The
                                        // serial-number entry is matched by its text, and
                                        // selecting it also marks the request as coming from the
                                        // menu, so screen 30 later returns here.
                                        if (isCursorOn(2)) {
                                            gameState.setScreen((byte) 23);
                                        } else if (isCursorOn(0)) {
                                            gameState.setScreen((byte) 8);
                                        } else if (isCursorOn(4)) {
                                            gameState.setScreen((byte) 5);
                                        } else if (menuItems[selectedIndex].equals("\u83b7\u53d6\u5e8f\u5217\u53f7")) {
                                            gameState.setScreen((byte) 32);
                                            NetworkGameClient.clientType = 0;
                                        } else if (isCursorOn(3)) {
                                            gameState.setScreen((byte) 18);
                                        } else if (isCursorOn(42)) {
                                            gameState.setScreen((byte) 6);
                                        } else if (isCursorOn(36)) {
                                            gameState.setScreen((byte) 28);
                                        } else if (isCursorOn(5)) {
                                            running = false;
                                        }
                                    }
                                    // This gate lets the code below run on every second frame.
                                    // fadeTick then cycles 6, 7, 8: reaching 9 wraps it back to 6.
                                    if (actionDelay > 0 && --actionDelay > 0) {
                                        break;
                                    }
                                    if (++fadeTick > 8) {
                                        fadeTick = 6;
                                    }
                                    actionDelay = 2;
                                    break;
                                }
                                case 5:
                                case 6:
                                // Help pages. Only screen 5 lets the up and down keys switch among
                                // its 11 topics and re-wrap the text. All three screens allow
                                // scrolling and going back.
                                case 28: {
                                    if (gameState.consumePressed(4)) {
                                        if (screenState == 5) {
                                            moveCursor(11, -1);
                                            if (selectedIndex == 0) {
                                                // Topic 0 uses text 10 and topic n uses text 279 + n
                                                // - 1, so topics 1 to 10 map to texts 279 to 288.
                                                // The row count is (screenHeight - 40) / lineHeight;
                                                // for example 88 / 14 gives 6 rows.
                                                showMessage(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            } else {
                                                showMessage(TextResources.getStringExpanded(279 + (selectedIndex - 1), true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            }
                                        }
                                        break;
                                    }
                                    if (gameState.consumePressed(8)) {
                                        if (screenState == 5) {
                                            moveCursor(11, 1);
                                            if (selectedIndex == 0) {
                                                showMessage(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            } else {
                                                showMessage(TextResources.getStringExpanded(279 + (selectedIndex - 1), true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            }
                                        }
                                        break;
                                    }
                                    if (gameState.consumePressed(2)) {
                                        // When the text has fewer lines than visibleRows, the
                                        // bound is negative and the page never scrolls forward.
                                        if (scrollIndex < TextResources.titles.length - visibleRows) {
                                            ++scrollIndex;
                                        }
                                        break;
                                    }
                                    if (gameState.consumePressed(1)) {
                                        if (scrollIndex > 0) {
                                            --scrollIndex;
                                        }
                                        break;
                                    }
                                    if (gameState.consumePressed(2048)) {
                                        gameState.setScreen(lastScreenState);
                                    }
                                    break;
                                }
                                case 7: {
                                    gameState.updateInput();
                                    break;
                                }
                                case 8: {
                                    // With no text to crawl, the intro ends at once and takes the
                                    // same exits as a finished crawl.
                                    if (TextResources.titles == null) {
                                        backgroundImage2 = null;
                                        System.gc();
                                        // The isEasy detour to screen 9 is taken only once, since
                                        // the flag is cleared. Stage 10 and above goes to screen
                                        // 26 instead of the normal screen 10.
                                        if (isEasy && stage == 0) {
                                            gameState.setScreen((byte) 9);
                                            isEasy = false;
                                            break;
                                        }
                                        if (stage >= 10) {
                                            gameState.setScreen((byte) 26);
                                            break;
                                        }
                                        gameState.setScreen((byte) 10);
                                        break;
                                    }
                                    // The crawl moves one pixel per frame. When listTop passes
                                    // listTopEdge, it wraps down by one line and the next line
                                    // scrolls in. For example, with edge 30, lineHeight 14 and
                                    // listTop 29, the new value is 30 + 14 - 1 = 43.
                                    if (--listTop < listTopEdge) {
                                        listTop = listTopEdge + lineHeight - (listTopEdge - listTop);
                                        ++scrollIndex;
                                    }
                                    // Confirm keys are polled only while lines remain, and mask 16
                                    // only if 1024 was not pressed. Once the text has run out, the
                                    // crawl ends without waiting for a key.
                                    if (scrollIndex < TextResources.titles.length && !gameState.consumePressed(1024) && !gameState.consumePressed(16)) {
                                        break;
                                    }
                                    // Dropping the crawl's image and text before the gc frees
                                    // memory before the next screen loads its own assets.
                                    backgroundImage2 = null;
                                    TextResources.titles = null;
                                    System.gc();
                                    if (isEasy && stage == 0) {
                                        gameState.setScreen((byte) 9);
                                        isEasy = false;
                                        break;
                                    }
                                    if (stage >= 10) {
                                        gameState.setScreen((byte) 26);
                                        break;
                                    }
                                    gameState.setScreen((byte) 10);
                                    break;
                                }
                                case 9: {
                                    gameState.loadImages();
                                    break;
                                }
                                case 10: {
                                    // First phase: energy drains by 3 per frame. When it hits
                                    // zero, frameCounter becomes 1 and the timed phase begins.
                                    if (frameCounter <= 0 && energy > 0) {
                                        if ((energy -= 3) <= 0) {
                                            energy = 0;
                                            frameCounter = 1;
                                        }
                                        break;
                                    }
                                    if (++frameCounter >= 10) {
                                        if (frameCounter < 30) {
                                            // Map tiles load at frame 20, partway through the 10
                                            // to 29 hold, so the load happens while nothing moves
                                            // on screen.
                                            if (frameCounter == 20) {
                                                loadMapTiles(true);
                                                Unit.sort();
                                            }
                                            break;
                                        }
                                        if (frameCounter >= 40) {
                                            if (frameCounter < 41) {
                                                // Frame 40 sets the scroll target once. From frame
                                                // 41 on, energy must drain from a positive value to
                                                // zero before the screen can move on to 11.
                                                setScrollTarget(0, lineHeight >> 1);
                                                break;
                                            }
                                            if (energy > 0 && (energy -= 3) <= 0) {
                                                energy = 0;
                                                frameCounter = 0;
                                                battleOver = true;
                                                helpShown = true;
                                                dialogActive = false;
                                                startScrollDown();
                                                gameState.setScreen((byte) 11);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 11: {
                                    gameState.updateGalHeart();
                                    break;
                                }
                                case 12: {
                                    // Battle text mode: energy first drains by 10 per frame, then
                                    // each press of mask 16 shows the next two lines. When no
                                    // further pair fits, battle text ends and a new scroll target
                                    // is set.
                                    if (Unit.inBattle) {
                                        if (energy > 0) {
                                            if ((energy -= 10) < 0) {
                                                energy = 0;
                                            }
                                            break;
                                        }
                                        if (gameState.consumePressed(16)) {
                                            if (scrollIndex + 2 >= TextResources.titles.length) {
                                                Unit.inBattle = false;
                                                setScrollTarget(0, 50);
                                                break;
                                            }
                                            scrollIndex += 2;
                                        }
                                        break;
                                    }
                                    // Outside battle text, energy drains by 12 per frame before
                                    // any queued events are processed.
                                    if (energy > 0) {
                                        if ((energy -= 12) < 0) {
                                            energy = 0;
                                        }
                                        break;
                                    }
                                    int size;
                                    // One scheduled event is processed per frame, and processing
                                    // always takes the first one. The branch below runs only once
                                    // the queue is empty.
                                    if ((size = Scheduler.events.size()) <= 0) {
                                        if (hasTarget) {
                                            final Unit unit;
                                            Unit.setUnitPos(unit = Unit.findById(helpTopic), unit.col, unit.row);
                                            // dirty is true only if the restored unit still has
                                            // moves left. In that case the turn value adds
                                            // baseCostB to funds and the message shows that cost.
                                            Unit.dirty = (unit.moveLeft > 0);
                                            Unit.resetUnit(unit);
                                            drawCard(unit);
                                            gameState.setScreen((byte) 7);
                                            gameState.changeState((byte) 15);
                                            if (Unit.dirty) {
                                                Unit.turn = Unit.funds + Unit.baseCostB;
                                                showMessage(TextResources.getString(87) + String.valueOf(Unit.baseCostB), screenWidth - 18, -1, -1, 2);
                                                break;
                                            }
                                            Unit.turn = Unit.funds;
                                            showMessage(TextResources.getString(88), screenWidth - 18, -1, -1, 2);
                                            break;
                                        }
                                        // Without a stored target, the attacker and its ally are
                                        // put back on their map cells before combat is resolved.
                                        Unit.setUnitPos(Unit.target, Unit.target.col, Unit.target.row);
                                        Unit.setUnitPos(Unit.target.ally, Unit.target.ally.col, Unit.target.ally.row);
                                        Unit.target.setFlag((byte) 7);
                                        Unit.setCursorUnit(Unit.target);
                                        // An active unit with no moves left is marked active and
                                        // given a queued command drawn 24 pixels below it. Units
                                        // of team 2 also get a tutorial check.
                                        if (Scheduler.active.moveLeft <= 0) {
                                            Scheduler.active.active = true;
                                            Scheduler.queueCommand(3, Scheduler.active.pixelX, Scheduler.active.pixelY + 24, 0, Scheduler.active.id);
                                            if (Scheduler.active.team == 2) {
                                                gameState.checkTutorial(Scheduler.active, Scheduler.source);
                                            }
                                        }
                                        // The award is made here, so advanceQueue must not
                                        // make it again on the map.
                                        Scheduler.inBattle = false;
                                        Scheduler.resolveCombat();
                                        drawCard(Unit.target);
                                        gameState.setScreen((byte) 11);
                                        gameState.changeScreen((byte) 0);
                                        break;
                                    }
                                    final Scheduler scheduler;
                                    Scheduler.process(scheduler = (Scheduler) Scheduler.events.firstElement());
                                    break;
                                }
                                case 14: {
                                    // Same one-pixel crawl as screen 8, but with no key to skip
                                    // it. titles must be non-null on entry, since its length is
                                    // read without a check.
                                    if (--listTop < listTopEdge) {
                                        listTop = listTopEdge + lineHeight - (listTopEdge - listTop);
                                        ++scrollIndex;
                                    }
                                    if (scrollIndex >= TextResources.titles.length) {
                                        backgroundImage2 = null;
                                        TextResources.titles = null;
                                        System.gc();
                                        gameState.setScreen((byte) 4);
                                    }
                                    break;
                                }
                                case 17: {
                                    // While a slide is running, inputBlocked ignores every key, so
                                    // a second slide cannot start before the first one finishes.
                                    if (!inputBlocked) {
                                        if (gameState.consumePressed(4)) {
                                            // Masks 4 and 8 slide the content by one bonusPoints
                                            // step. Moving back needs a positive offset, and
                                            // moving forward needs the next step to stay inside
                                            // contentHeight.
                                            if (dragOffset > 0) {
                                                dragging = true;
                                                scrollDirection = -1;
                                                inputBlocked = true;
                                            }
                                        } else if (gameState.consumePressed(8)) {
                                            if (dragOffset + bonusPoints < contentHeight) {
                                                dragging = true;
                                                scrollDirection = 1;
                                                inputBlocked = true;
                                            }
                                        } else if (gameState.consumePressed(1)) {
                                            // Masks 1 and 2 switch pages, and only while no
                                            // vertical offset remains. energy below 2 * clipHeight
                                            // allows a forward move, so there are three pages at
                                            // offsets 0, clipHeight and 2 * clipHeight.
                                            if (energy > 0 && dragOffset == 0) {
                                                int row;
                                                // The target page index is energy / clipHeight minus
                                                // one, clamped at 0, and drawTile draws that page
                                                // before the slide starts.
                                                if ((row = energy / clipHeight - 1) < 0) {
                                                    row = 0;
                                                }
                                                drawTile(-1, screenHeight - menuHeight, row);
                                                scrolling = true;
                                                scrollDirection = -1;
                                                inputBlocked = true;
                                            }
                                        } else if (gameState.consumePressed(2)) {
                                            if (energy + clipHeight < 3 * clipHeight && dragOffset == 0) {
                                                final int row = energy / clipHeight + 1;
                                                drawTile(-1, screenHeight - menuHeight, row);
                                                scrolling = true;
                                                scrollDirection = 1;
                                                inputBlocked = true;
                                            }
                                        } else if (gameState.consumePressed(2048)) {
                                            // Going back resets both offsets. It then restores the
                                            // map commands for screen 7, or the spawn slot view
                                            // for screen 11.
                                            dragOffset = 0;
                                            energy = 0;
                                            gameState.setScreen(lastScreenState);
                                            if (screenState == 7) {
                                                gameState.setCommands(TextResources.getString(6), TextResources.getString(9));
                                            } else if (screenState == 11) {
                                                gameState.changeScreen(Unit.spawnSlot);
                                            }
                                            inputBlocked = false;
                                            break;
                                        }
                                    }
                                    if (dragging) {
                                        // Each frame moves a quarter of bonusPoints. Once the
                                        // running total reaches the full step, the excess is taken
                                        // back. With bonusPoints 30: five moves of 7 give 35, and
                                        // 5 is removed, so the slide is exactly 30.
                                        dragOffset += scrollDirection * (bonusPoints >> 2);
                                        if ((menuIndex += bonusPoints >> 2) >= bonusPoints) {
                                            dragOffset += -scrollDirection * (menuIndex - bonusPoints);
                                            dragging = false;
                                            inputBlocked = false;
                                            menuIndex = 0;
                                        }
                                    }
                                    if (scrolling) {
                                        // The page slide uses the same quarter-step and overshoot
                                        // correction, with clipHeight as the full step.
                                        energy += scrollDirection * (clipHeight >> 2);
                                        if ((menuIndex += clipHeight >> 2) >= clipHeight) {
                                            energy += -scrollDirection * (menuIndex - clipHeight);
                                            scrolling = false;
                                            inputBlocked = false;
                                            menuIndex = 0;
                                        }
                                    }
                                    break;
                                }
                                case 18: {
                                    gameState.handleInput();
                                    break;
                                }
                                case 19: {
                                    // Memory is collected before the fight background is loaded,
                                    // so the old image is freed first.
                                    System.gc();
                                    if (lastScreenState == 7) {
                                        bannerImage2 = loadImage("fight_bg2");
                                    } else if (Unit.target.ally != null) {
                                        final byte tileType;
                                        if ((tileType = getTileType(Unit.target.ally.col, Unit.target.ally.row)) == 2) {
                                            bannerImage2 = loadImage("fight_bg2");
                                        } else if (isSpecialLevel()) {
                                            bannerImage2 = loadTintedImage("fight_bg1", 14);
                                        } else {
                                            bannerImage2 = loadImage("fight_bg1");
                                        }
                                    } else {
                                        bannerImage2 = loadImage("fight_bg1");
                                    }
                                    gameState.setScreen((byte) 12);
                                    startScrollDown();
                                    break;
                                }
                                case 20: {
                                    gameState.saveGame();
                                    break;
                                }
                                case 21: {
                                    gameState.loadGameStep();
                                    break;
                                }
                                case 22:
                                case 23: {
                                    // Three save or load slots. Confirm is read through masks 1024
                                    // or 16, and mask 2048 goes back.
                                    if (!gameState.consumePressed(1024) && !gameState.consumePressed(16)) {
                                        if (gameState.consumePressed(4)) {
                                            moveCursor(3, -1);
                                            break;
                                        }
                                        if (gameState.consumePressed(8)) {
                                            moveCursor(3, 1);
                                            break;
                                        }
                                        if (gameState.consumePressed(2048)) {
                                            // Leaving the save screen returns to map screen 11.
                                            // Leaving the load screen returns to lastScreenState.
                                            if (screenState == 22) {
                                                gameState.setScreen((byte) 11);
                                                gameState.changeScreen((byte) 0);
                                                break;
                                            }
                                            gameState.setScreen(lastScreenState);
                                        }
                                        break;
                                    }
                                    if (screenState == 23) {
                                        // Only slots whose record starts with a non-zero byte can
                                        // be loaded, so confirming on an empty slot does nothing.
                                        if (progressRecords[selectedIndex][0] != 0) {
                                            gameState.setScreen((byte) 21);
                                        }
                                        break;
                                    }
                                    // Past stage 0, saving is routed to screen 33 until a network
                                    // reply has set flagD.
                                    if (stage > 0 && !flagD) {
                                        gameState.setScreen((byte) 33);
                                        break;
                                    }
                                    gameState.setScreen((byte) 20);
                                    break;
                                }
                                case 24: {
                                    System.gc();
                                    gameState.setScreen((byte) 4);
                                    break;
                                }
                                case 25: {
                                    int size;
                                    // Waits until every queued command has run, then hands control
                                    // back to map screen 7 in mode 1.
                                    if ((size = Scheduler.commands.size()) <= 0) {
                                        gameState.setScreen((byte) 7);
                                        gameState.changeState((byte) 1);
                                    }
                                    break;
                                }
                                case 26: {
                                    // Same two-lines-per-press text as screen 12, but energy
                                    // drains by 5 and the end of the text clears the keys instead
                                    // of setting a scroll target.
                                    if (Unit.inBattle) {
                                        if (energy > 0) {
                                            if ((energy -= 5) < 0) {
                                                energy = 0;
                                            }
                                            break;
                                        }
                                        if (gameState.consumePressed(16)) {
                                            if (scrollIndex + 2 >= TextResources.titles.length) {
                                                Unit.inBattle = false;
                                                gameState.clearKeys();
                                                break;
                                            }
                                            scrollIndex += 2;
                                        }
                                        break;
                                    }
                                    // advanceQueue runs each frame until it reports nothing left.
                                    // The roll call on screen 27 starts only when battle text is
                                    // also over.
                                    if (!gameState.advanceQueue() && !Unit.inBattle) {
                                        backgroundImage2 = null;
                                        System.gc();
                                        gameState.setScreen((byte) 27);
                                    }
                                    break;
                                }
                                case 27: {
                                    // Every 60 frames up to frame 540, one unit id is shown,
                                    // giving nine slots at frames 0, 60 up to 480, and the id
                                    // comes from selectedIndex.
                                    if (frameCounter % 60 == 0 && frameCounter < 540) {
                                        Unit.target = Unit.findById(selectedIndex);
                                        ++selectedIndex;
                                        if (Unit.target == null) {
                                            // A missing unit adds 59, and the increment below
                                            // completes a jump to the next multiple of 60. For
                                            // example, 120 becomes 180, so no empty pause is
                                            // shown.
                                            frameCounter += 59;
                                        } else {
                                            final int totalPower = Unit.computeTotalPower(Unit.target);
                                            // The card shows name, level plus one, and total
                                            // power. The last two arguments are 24-bit colour
                                            // values, and the same pair is used for the grade
                                            // below.
                                            Scheduler.queueDialog(6, Unit.target.name + "\nLv" + (Unit.target.level + 1) + "\n" + TextResources.getString(73) + "  " + totalPower, 20, 0, 16777215, 16776960);
                                        }
                                    }
                                    if (frameCounter == 540) {
                                        String s;
                                        // Grade thresholds are checked in order, from best to
                                        // worst. A needs no deaths and at most 100 days, B at most
                                        // 5 deaths and 130 days, and C at most 10 deaths and 200
                                        // days. Anything else is D.
                                        if (deadCount == 0 && elapsedDays <= 100) {
                                            s = "A";
                                        } else if (deadCount <= 5 && elapsedDays <= 130) {
                                            s = "B";
                                        } else if (deadCount <= 10 && elapsedDays <= 200) {
                                            s = "C";
                                        } else {
                                            s = "D";
                                        }
                                        Scheduler.queueDialog(6, TextResources.getString(74) + "\n" + s, 60, 0, 16777215, 16776960);
                                    }
                                    ++frameCounter;
                                    int size;
                                    // The game resets only after frame 600, when the queued
                                    // dialogs are all done, and the credits crawl on screen 14
                                    // follows.
                                    if ((size = Scheduler.commands.size()) <= 0 && frameCounter >= 600) {
                                        gameState.resetGame();
                                        gameState.setScreen((byte) 14);
                                    }
                                    break;
                                }
                                case 29:
                                case 32: {
                                    // Cancel becomes possible after 450 frames. Each frame lasts
                                    // at least 65 ms, so the player waits about 29 seconds or
                                    // more.
                                    if (frameCounter <= 450) {
                                        ++frameCounter;
                                    }
                                    if (frameCounter >= 450 && gameState.consumePressed(2048)) {
                                        NetworkGameClient.cancelRequest();
                                        showMessage(NetworkGameClient.connectFailedMessage, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                        gameState.setScreen((byte) 30);
                                        break;
                                    }
                                    // 999 means no reply has arrived yet
                                    if (networkResult != 999) {
                                        // Any reply clears the typed number and code, so a retry
                                        // starts with empty fields.
                                        NetworkGameClient.phoneNumber = "";
                                        NetworkGameClient.verifyCode = "";
                                        switch (networkResult) {
                                            case -1:
                                                showMessage(NetworkGameClient.connectFailedMessage, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                gameState.setScreen((byte) 30);
                                                break;
                                            case 0:
                                            case 1:
                                            case 49:
                                                // Codes 0, 1 and 49 count as success. They set flagD
                                                // and go straight to saving on screen 20.
                                                flagD = true;
                                                gameState.setScreen((byte) 20);
                                                break;
                                            // These codes leave the screen and networkResult as they
                                            // are. The same code is therefore seen again on the
                                            // next frame, and only the 450-frame cancel leads out.
                                            case 56:
                                            case 115:
                                                break;
                                            case 99:
                                                showMessage(NetworkGameClient.noResponseMessage, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                gameState.setScreen((byte) 30);
                                                break;
                                            case 102:
                                                // Code 102 shows the input form again over this
                                                // screen, and screenState does not change.
                                                NetworkGameClient.inputForm = NetworkGameClient.showPhoneForm(NetworkGameClient.serverNotice, true, true, true);
                                                break;
                                            default:
                                                showMessage(NetworkGameClient.serverNotice, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                gameState.setScreen((byte) 30);
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    if (!gameState.consumePressed(1024) && !gameState.consumePressed(16)) {
                                        if (gameState.consumePressed(2)) {
                                            if (scrollIndex < TextResources.titles.length - visibleRows) {
                                                ++scrollIndex;
                                            }
                                            break;
                                        }
                                        if (gameState.consumePressed(1) && scrollIndex > 0) {
                                            --scrollIndex;
                                        }
                                        break;
                                    }
                                    // A request made from the main menu returns there. A request
                                    // made from the save screen returns to screen 22.
                                    if (NetworkGameClient.clientType == 0) {
                                        gameState.setScreen((byte) 4);
                                        break;
                                    }
                                    gameState.setScreen((byte) 22);
                                    break;
                                }
                                case 31: {
                                    if (gameState.consumePressed(2)) {
                                        if (scrollIndex < TextResources.titles.length - visibleRows) {
                                            ++scrollIndex;
                                        }
                                        break;
                                    }
                                    if (gameState.consumePressed(1)) {
                                        if (scrollIndex > 0) {
                                            --scrollIndex;
                                        }
                                        break;
                                    }
                                    if (!gameState.consumePressed(1024) && !gameState.consumePressed(16)) {
                                        // Back works here only when clientFlag is 2. Otherwise
                                        // only confirm, which goes to the wait screen 29, leads
                                        // out.
                                        if (gameState.consumePressed(2048) && NetworkGameClient.clientFlag == 2) {
                                            gameState.setScreen((byte) 22);
                                        }
                                        break;
                                    }
                                    gameState.setScreen((byte) 29);
                                    break;
                                }
                                case 33: {
                                    gameState.handleKeys();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
                repaint();
                serviceRepaints();
            }
            // Each frame aims for 65 ms in total and never sleeps less than 5 ms. A 20 ms frame
            // sleeps 45 ms, and a 70 ms frame still sleeps 5 ms.
            final int sleepMs = 65 - (int) (System.currentTimeMillis() - frameStart);
            int delayMs;
            if ((delayMs = sleepMs) < 5) {
                delayMs = 5;
            }
            if (delayMs > 0) {
                try {
                    Thread.sleep(delayMs);
                } catch (final Exception ex) { }
            }
        }
        // Music is stopped before the app is destroyed, once the loop has ended.
        resetSession();
        if (GameMIDlet.gameScreen != null) {
            GameMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Stops and rewinds the current track and forgets it, so a later playMusic call for the same
     * id starts it again. A failure while stopping is ignored, and in that case the references
     * stay set.
     */
    private static void resetSession() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
                currentPlayer = null;
                currentTrack = -1;
                lastMusicId = -1;
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Switches to track n. It returns without change if music is off, if n is already current, or
     * if that track never loaded. musicLoaded must have an entry for n.
     */
    private static void playMusic(final int n, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        if (currentTrack == n) {
            return;
        }
        if (!musicLoaded[n]) {
            return;
        }
        try {
            // The old track is stopped and rewound before the deferred check below, so even a
            // deferred request silences it.
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
            }
            // Zero is changed to -1 because Player.setLoopCount rejects 0 and treats -1 as looping
            // without end. Callers therefore pass 0 to mean loop forever.
            if (loopCount == 0) {
                loopCount = -1;
            }
            // While an error is shown, the request is stored for the run loop to retry.
            // currentTrack keeps its old value, so the retry is not skipped as a duplicate.
            if (suspended) {
                pendingMusicId = n;
                pendingLoopCount = loopCount;
                return;
            }
            (currentPlayer = musicPlayers[n]).setLoopCount(loopCount);
            currentPlayer.start();
            // All three fields are updated only after start succeeds. If start throws, the catch
            // leaves them as they were, and a later call for the same track is not skipped.
            currentTrack = n;
            lastMusicId = n;
            musicLoops = loopCount;
        } catch (final Exception ex) {
        }
    }

/*
 * Loads the game's shared images, music players and text, and handles key input for an options
 * menu and a target picker. Startup runs loadStartupAssets for strings and loading-screen art,
 * then loadAllImages fills the static image arrays in a fixed order, reporting progress through
 * setProgress and ending on screen 4. Many images are derived from others: tinted copies of base
 * sprites, aliases between array slots, and 24×24 tiles composited once the overlay image is
 * loaded. For each stage, loadImages drops the title art, loads the map and level, and picks the
 * first screen.
 */

    private static Image[] titleImages = new Image[5];
    private Image[] attack1EffectImages = new Image[13];
    private Image[] attack2EffectImages = new Image[13];

	private void loadStartupAssets() {
		long startTime = System.currentTimeMillis();
		try {
			TextResources.loadStrings("/lang.dat");
		} catch (Exception ex) {
		}

		menu = new TextResources();
		for (int index = 0; index < bannerImages.length; index++) {
			bannerImages[index] = loadImage(new StringBuffer("fire").append(index + 1).toString());
		}
		badgeImage = loadImage("loading_icon");
		// Time already spent loading, subtracted so the splash lasts about 1.5 s in total.
		long elapsed = System.currentTimeMillis() - startTime;
		try {
			// If loading took longer than 1500 ms the argument is negative, sleep throws, and the
			// empty catch skips the wait.
			Thread.sleep(1500L - elapsed);
		} catch (Exception ex) {
		}

		// Drops the static logo reference so the following gc can reclaim it before the large
		// image load.
		logoImage = null;
		System.gc();

		frameCounter = 0;
		setScreen((byte) 3);
	}

	private void loadAllImages() {
		setProgress(18);

		musicPlayers = new Player[musicTracks.length];
		musicLoaded = new boolean[musicTracks.length];
		for (int index = 0; index < musicTracks.length; index++) {
			try {
				musicLoaded[index] = false;
				// Each track name gets ".mid" appended; any failure in open, realize or prefetch
				// leaves that slot's musicLoaded false and its player possibly null.
				InputStream stream = openResource(new StringBuffer(String.valueOf(musicTracks[index])).append(".mid").toString());
				musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
				musicPlayers[index].realize();
				musicPlayers[index].prefetch();
				musicLoaded[index] = true;
			} catch (Exception ex) {
			}

			// Progress runs 19, 20, … one step per track, so more than eleven tracks would pass
			// the 30 reported next.
			setProgress(19 + index);
		}
		cursorImages = new Image[5];
		for (int index = 0; index < cursorImages.length; index++) {
			cursorImages[index] = loadImage(new StringBuffer("cursor_0").append(index).toString());
		}

		setProgress(30);

		tileImages = new Image[37];
		for (int index = 0; index < 37; index++) {
			tileImages[index] = loadImage(new StringBuffer("map-").append(index + 1).toString());
		}

		setProgress(40);

		// Must be loaded before buildTileBuffer, which draws this image over every tile.
		cursorImage = loadImage("alpha_00");

		buildTileBuffer();

		setProgress(42);

		weaponImages = new Image[15];
		for (int index = 0; index < 15; index++) {
			weaponImages[index] = loadImage(new StringBuffer("weapon_").append(index).toString());
		}

		setProgress(44);

		// titleImages, effectImages, facingDownImages, facingLeftImages, enemyFacingDownImages,
		// enemyFacingLeftImages, cavalryImages, grayFacingDownImages, grayEnemyFacingDownImages,
		// iconImages and arrowImages are not allocated in this method, so they must already exist when it runs.
		for (int index = 0; index < titleImages.length; index++) {
			titleImages[index] = loadImage(new StringBuffer("title").append(index).toString());
		}

		setProgress(48);

		for (int index = 0; index < 13; index++) {
			// Slots 0–7 load head_N directly; slots 8–11 are tinted copies of head_1 with
			// parameters 2, 4, 6 and 8, and slot 12 is tinted from head_2 with parameter 10.
			if (index >= 8) {
				switch (index) {
					case 8:
						effectImages[index] = loadTintedImage("head_1", 2);
						break;
					case 9:
						effectImages[index] = loadTintedImage("head_1", 4);
						break;
					case 10:
						effectImages[index] = loadTintedImage("head_1", 6);
						break;
					case 11:
						effectImages[index] = loadTintedImage("head_1", 8);
						break;
					case 12:
						effectImages[index] = loadTintedImage("head_2", 10);
						break;
				}
			} else {
				effectImages[index] = loadImage(new StringBuffer("head_").append(index).toString());
			}
		}

		setProgress(50);

		for (int index = 0; index < facingDownImages.length; index++) {
			// Slot 2 is skipped in these four loops and filled later with a tinted copy of slot
			// 0's image.
			if (index != 2) {
				facingDownImages[index] = loadImage(new StringBuffer("stand1_").append(index).toString());
			}
		}

		setProgress(54);

		for (int index = 0; index < facingLeftImages.length; index++) {
			if (index != 2) {
				facingLeftImages[index] = loadImage(new StringBuffer("stand2_").append(index).toString());
			}
		}

		setProgress(56);

		for (int index = 0; index < attack1Images.length; index++) {
			if (index != 2) {
				attack1Images[index] = loadImage(new StringBuffer("attack1_").append(index).toString());
			}
		}

		setProgress(60);

		for (int index = 0; index < attack2Images.length; index++) {
			if (index != 2) {
				attack2Images[index] = loadImage(new StringBuffer("attack2_").append(index).toString());
			}
		}

		setProgress(64);

		facingDownImages[2] = loadTintedImage("stand1_0", 0);
		facingLeftImages[2] = loadTintedImage("stand2_0", 0);
		attack1Images[2] = loadTintedImage("attack1_0", 0);
		attack2Images[2] = loadTintedImage("attack2_0", 0);

		setProgress(66);

		for (int index = 0; index < enemyFacingDownImages.length; index++) {
			// The "_e" variants have no slots 0, 1 and 3; those entries stay null, and later loops
			// test for null before tinting.
			if (index != 0 && index != 1 && index != 3) {
				enemyFacingDownImages[index] = loadImage(new StringBuffer("stand1_").append(index).append("_e").toString());
			}
		}

		setProgress(70);

		for (int index = 0; index < enemyFacingLeftImages.length; index++) {
			if (index != 0 && index != 1 && index != 3) {
				enemyFacingLeftImages[index] = loadImage(new StringBuffer("stand2_").append(index).append("_e").toString());
			}
		}

		setProgress(74);

		for (int index = 0; index < attack1EffectImages.length; index++) {
			if (index != 0 && index != 1 && index != 3) {
				attack1EffectImages[index] = loadImage(new StringBuffer("attack1_").append(index).append("_e").toString());
			}
		}

		setProgress(78);

		for (int index = 0; index < attack2EffectImages.length; index++) {
			if (index != 0 && index != 1 && index != 3) {
				attack2EffectImages[index] = loadImage(new StringBuffer("attack2_").append(index).append("_e").toString());
			}
		}

		setProgress(81);

		// Only slots 0–7 get their own tinted head; slots 8–12 are filled below by sharing
		// references.
		for (int index = 0; index < effectImages.length && index < 8; index++) {
			if (effectImages[index] != null) {
				cavalryImages[index] = loadTintedImage(new StringBuffer("head_").append(index).toString(), -1);
			}
		}

		// Slots 8–11 share slot 1's image and slot 12 shares slot 2's, matching the head_1 and
		// head_2 sources used for effectImages 8–12.
		cavalryImages[8] = cavalryImages[1];
		cavalryImages[9] = cavalryImages[1];
		cavalryImages[10] = cavalryImages[1];
		cavalryImages[11] = cavalryImages[1];
		cavalryImages[12] = cavalryImages[2];

		setProgress(83);

		for (int index = 0; index < facingDownImages.length; index++) {
			if (facingDownImages[index] != null) {
				if (index == 2) {
					// Works because the loop ascends, so slot 0 has already been set when slot 2
					// copies its reference.
					grayFacingDownImages[index] = grayFacingDownImages[0];
				} else {
					grayFacingDownImages[index] = loadTintedImage(new StringBuffer("stand1_").append(index).toString(), -1);
				}
			}
		}

		setProgress(86);

		for (int index = 0; index < enemyFacingDownImages.length; index++) {
			if (enemyFacingDownImages[index] != null) {
				grayEnemyFacingDownImages[index] = loadTintedImage(new StringBuffer("stand1_").append(index).append("_e").toString(), -1);
			}
		}

		setProgress(90);

		menuIcons[0] = loadImage("portraits0");

		setProgress(92);

		for (int index = 0; index < buttonIcons.length; index++) {
			// Slot 1 is never loaded and stays null.
			if (index != 1) {
				buttonIcons[index] = loadImage(new StringBuffer("cloud").append(index + 1).toString());
			}
		}

		for (int index = 0; index < attackIcons.length; index++) {
			attackIcons[index] = loadImage(new StringBuffer("lighting").append(index + 1).toString());
		}

		bannerImage = loadImage("fight_wind");
		clipImage = loadImage("smoke");
		for (int index = 0; index < archerImages.length; index++) {
			archerImages[index] = loadImage(new StringBuffer("bomb").append(index + 1).toString());
		}

		setProgress(96);

		for (int index = 0; index < addHpImages.length; index++) {
			addHpImages[index] = loadImage(new StringBuffer("addhp").append(index + 1).toString());
		}

		for (int index = 0; index < iconImages.length; index++) {
			iconImages[index] = loadImage(new StringBuffer("icon").append(index).toString());
		}

		for (int index = 0; index < arrowImages.length; index++) {
			arrowImages[index] = loadImage(new StringBuffer("arrow").append(index).toString());
		}

		setProgress(100);

		cornerImage = loadImage("corner");
		digitsImage = loadImage("font");
		softKeyImage = loadImage("buttons");

		setScreen((byte) 4);
	}

	private static void buildTileBuffer() {
		// A non-null frameImages means a build has already started, so later calls return at once.
		if (frameImages != null) {
			return;
		}

		frameImages = new Image[37];
		for (int index = 0; index < 37; index++) {
			if (frameImages[index] == null) {
				// A missing tile stops the build at that index, leaving the remaining slots null.
				if (tileImages[index] == null) {
					new StringBuffer("loadBufferImage error: tiles ").append(index).append(" =null!").toString();
					return;
				}

				// Each frame is a fresh 24×24 mutable image: the tile is drawn first, then
				// cursorImage on top, both anchored at the top-left corner.
				frameImages[index] = Image.createImage(24, 24);
				Graphics graphics;
				(graphics = frameImages[index].getGraphics()).drawImage(tileImages[index], 0, 0, 0);
				graphics.drawImage(cursorImage, 0, 0, 0);
			}
		}
	}

	private void handleInput() {
		// Left or right toggles whichever option the cursor is on; toggling musicEnabled also calls
		// resetSession.
		if (consumePressed(4) || consumePressed(8)) {
			if (isCursorOn(11)) {
				battleScenesEnabled = !battleScenesEnabled;
				return;
			}

			if (isCursorOn(12)) {
				musicEnabled = !musicEnabled;
				resetSession();
				return;
			}

			if (isCursorOn(46)) {
				tipsEnabled = !tipsEnabled;
				return;
			}
		} else {
			// Sprawdza, czy przycisk góra i dół
			if (consumePressed(1)) {
				// Moves the cursor by one step within the menuItems.length entries.
				moveCursor(menuItems.length, -1);
				return;
			}

			if (consumePressed(2)) {
				moveCursor(menuItems.length, 1);
				return;
			}

			// Zapisuje dane i wraca do poprzedniego ekranu
			if (consumePressed(2048)) {
				try {
					// Save failures are ignored, so the menu closes whether or not writeRecord
					// succeeded.
					writeRecord("slg", 0, saveState());
				} catch (Exception ex) {
				}

				setScreen(lastScreenState);
				// Returning to screen 11 also triggers changeScreen with 1.
				if (screenState == 11) {
					changeScreen((byte) 1);
				}
			}
		}
	}

	private void loadImages() {
		// Title art is released and garbage-collected before the stage data is loaded.
		for (int index = 0; index < titleImages.length; index++) {
			titleImages[index] = null;
		}

		System.gc();

		try {
			// Failures in loadMap or loadLevel are swallowed, so the stage setup below runs
			// regardless.
			loadMap(stage);
		} catch (Exception ex) {
		}

		try {
			loadLevel(stage);
		} catch (Exception ex) {
		}

		Scheduler.loadTable(false);
		Scheduler.buildTriggerList(false);
		// The camp image is loaded once and kept across stages.
		if (campImage == null) {
			System.gc();
			campImage = loadImage("camp");
		}

		// Stage 0 opens on screen 25 with a dialog built from string 75; every other stage goes to
		// screen 7 and state 1.
		if (stage == 0) {
			setScreen((byte) 25);
			Scheduler.queueDialog(6, TextResources.getString(75), 2, 0, 16777215, -1);
			return;
		}

		setScreen((byte) 7);
		changeState((byte) 1);
	}

	private void cycleTarget() {
		// Sprawdza, czy przycisk góra
		if (consumePressed(1)) {
			// Moving up wraps from row 0 to the last row; row 0 is always accepted, so the search
			// ends even when no other row qualifies.
			while (true) {
				if (--cursorRow < 0) {
					cursorRow = cursorTable.length - 1;
				}

				// Row 0 is taken without a unit check; other rows prefer column 0, fall back to
				// column 1, and are skipped if neither holds an existing, allowed unit.
				if (cursorRow == 0) {
					cursorCol = 2;
				} else if (Unit.findById(cursorTable[cursorRow][0]) != null && isAllowed(Unit.findById(cursorTable[cursorRow][0]))) {
					cursorCol = 0;
				} else {
					if (Unit.findById(cursorTable[cursorRow][1]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow][1]))) {
						continue;
					}

					cursorCol = 1;
				}

				helpTopic = cursorTable[cursorRow][cursorCol];
				break;
			}
		} else {
			if (consumePressed(2)) {
				while (true) {
					// Example with three rows: from row 2, down wraps to row 0 and picks column 2;
					// from row 0 it tries row 1, then row 2.
					if (++cursorRow >= cursorTable.length) {
						cursorRow = 0;
					}

					if (cursorRow == 0) {
						cursorCol = 2;
						break;
					}

					if (Unit.findById(cursorTable[cursorRow][0]) != null && isAllowed(Unit.findById(cursorTable[cursorRow][0]))) {
						cursorCol = 0;
						break;
					}

					if (Unit.findById(cursorTable[cursorRow][1]) != null && isAllowed(Unit.findById(cursorTable[cursorRow][1]))) {
						cursorCol = 1;
						break;
					}
				}

				helpTopic = cursorTable[cursorRow][cursorCol];
			} else // Sprawdza, czy przycisk w lewo
			if (consumePressed(4)) {
				// Left and right cycle through the current row's columns with wraparound, stopping
				// at the first cell whose id names an existing, allowed unit; the loop needs at
				// least one such cell in the row.
				do {
					if (--cursorCol < 0) {
						cursorCol = cursorTable[cursorRow].length - 1;
					}
				} while (Unit.findById(cursorTable[cursorRow][cursorCol]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow][cursorCol])));
				helpTopic = cursorTable[cursorRow][cursorCol];
			} else // Sprawdza, czy przycisk w prawo
			if (consumePressed(8)) {
				do {
					if (++cursorCol >= cursorTable[cursorRow].length) {
						cursorCol = 0;
					}
				} while (Unit.findById(cursorTable[cursorRow][cursorCol]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow][cursorCol])));
				helpTopic = cursorTable[cursorRow][cursorCol];
			}
		}

		// Runs even when no key was consumed, so selectedUnit is refreshed from the current
		// helpTopic on every call.
		selectedUnit = Unit.findById(helpTopic);
	}

/*
 * Runs the game's menu and turn logic on a full-screen canvas. Almost all of its state sits in
 * static fields that it shares with Unit, Scheduler and TextResources. Each tick, updateInput
 * reads consumed key codes and branches on currentMenu, then moves to other numbered states
 * through changeState and setScreen. Spending, refunds and moving modifiers all pass through
 * confirmation state 8, where nextState picks the action to apply and the state to return to.
 * beginTurn switches phase between 0 and 2 and gathers the pieces that act in phase 2, and
 * advanceQueue runs Scheduler events before it settles a pending battle. resetGame clears
 * whole-game progress and then calls resetBoard, which clears per-board state.
 */
/**
 * A Nokia FullCanvas that also implements Runnable and CommandListener; its menu, turn and reset
 * logic is held in static fields, so every instance shares the same game state.
 */


    /**
     * Runs once per tick and handles at most one key action. Most branches return right after
     * acting, so a single tick never chains two transitions.
     */
    private void updateInput()
    {
        // No input is handled while Scheduler still has queued drawing or commands; keys stay
        // unconsumed until both queues are empty.
        if(Scheduler.drawQueue.size() > 0)
            return;
        if(Scheduler.commands.size() > 0)
            return;
        // Confirming during autoPlay moves the titles by one line. Scrolling stops once two lines
        // remain. For example, with 5 titles scrollIndex can reach 3, and then 3 + 2 is not less
        // than 5, so autoPlay is cleared and the same tick goes on to the normal menu handling.
        if(confirmed && TextResources.titles != null && autoPlay)
            if(scrollIndex + 2 < TextResources.titles.length)
            {
                if(consumePressed(16) || consumePressed(2))
                {
                    scrollIndex++;
                    return;
                }
            } else
            {
                autoPlay = false;
            }
        if(currentMenu == 1)
        {
            if(consumePressed(4))
            {
                // Key code 4 moves the selection back and key code 8 moves it forward, wrapping
                // over the hint list. The hint text for the new entry is string 96 plus its index.
                moveCursor(menu.hintStrings.length, -1);
                showMessage(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            }
            if(consumePressed(8))
            {
                moveCursor(menu.hintStrings.length, 1);
                showMessage(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            }
            if(consumePressed(1024) || consumePressed(16))
            {
                // Only entries 0 to 2 act; any other index falls through and the tick ends with no
                // state change.
                if(selectedIndex == 0)
                {
                    changeState((byte)13);
                    return;
                }
                if(selectedIndex == 1)
                {
                    setScreen((byte)8);
                    return;
                }
                if(selectedIndex == 2)
                {
                    changeState((byte)2);
                    return;
                }
            }
        } else
        if(currentMenu == 4)
        {
            if(consumePressed(1024) || consumePressed(16))
            {
                setScreen((byte)8);
                return;
            }
        } else
        if(currentMenu == 3)
        {
            if(consumePressed(1))
            {
                handleLeftKey();
                return;
            }
            if(consumePressed(2))
            {
                handleRightKey();
                return;
            }
            if(consumePressed(1024) || consumePressed(16))
            {
                switch(selectedIndex)
                {
                case 0: // '\0'
                    Unit.target = selectedUnit;
                    setScreen((byte)17);
                    return;

                case 1: // '\001'
                    Unit.target = Unit.spare;
                    setScreen((byte)17);
                    return;

                case 2: // '\002'
                    // Here funds are only checked against baseCostA. The actual deduction happens
                    // in state 14, so cancelling in between spends nothing.
                    if(Unit.funds >= Unit.baseCostA)
                    {
                        Unit.pickAction(selectedUnit, true);
                        showMessage((new StringBuffer()).append(TextResources.getString(79)).append(String.valueOf(Unit.baseCostA)).append(TextResources.getString(56)).toString(), screenWidth - 18, -1, -1, 2);

                        changeState((byte)14);
                    } else
                    {
                        showMessage(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                        Unit.target = null;
                        Unit.spare = null;
                        changeState((byte)16);
                    }
                    break;
                }
                return;
            }
            if(consumePressed(2048))
            {
                Unit.spare = null;
                changeState((byte)13);
                return;
            }
        } else
        if(currentMenu == 14)
        {
            frameCounter++;
            // The cost is taken only on the tick where frameCounter reaches 1, so each pass
            // through this state charges it once.
            if(frameCounter == 1)
                Unit.funds -= Unit.baseCostA;
            // After 10 ticks the screen changes first, then the cursor is reset, and only then is
            // the combat between selectedUnit and Unit.spare resolved.
            if(frameCounter >= 10)
            {
                setScreen((byte)19);
                resetCursor();
                resolveCombat(true, selectedUnit, Unit.spare);
                return;
            }
        } else
        if(currentMenu == 15)
        {
            // Moves funds toward Unit.turn by 100 per tick and clamps them there. For example, 250
            // goes to 350, 450 and then 520 with turn at 520. From 600 the first step gives 700,
            // which is clamped down to 520 at once. A confirm key jumps straight to the final
            // value.
            if(Unit.turn != Unit.funds)
            {
                Unit.funds += 100;
                if(Unit.funds >= Unit.turn)
                    Unit.funds = Unit.turn;
                if(consumePressed(1024) || consumePressed(16))
                {
                    Unit.funds = Unit.turn;
                    return;
                }
            } else
            {
                // Once funds equal Unit.turn, the state waits 20 more ticks before returning to
                // state 13.
                frameCounter++;
                if(frameCounter >= 20)
                {
                    changeState((byte)13);
                    return;
                }
            }
        } else
        if(currentMenu == 13)
        {
            // cycleTarget runs every tick before the keys are checked, so selectedUnit may change
            // on the same tick as the confirm.
            cycleTarget();
            if(consumePressed(1024) || consumePressed(16))
            {
                // A unit with id 1 is refused with message 80 and sent to the timed state 16
                // instead of getting a spare.
                if(selectedUnit.id == 1)
                {
                    showMessage(TextResources.getString(80), screenWidth - 18, -1, -1, 2);
                    changeState((byte)16);
                    return;
                }
                Unit.spare = Unit.cloneUnit(selectedUnit);
                changeState((byte)3);
                return;
            }
            if(consumePressed(2048))
            {
                changeState((byte)1);
                return;
            }
        } else
        if(currentMenu == 16)
        {
            frameCounter++;
            // Waits up to 30 ticks unless pressedKeys ends it sooner; clearing pressedKeys after the
            // state change keeps the next visit to this state from ending at once.
            if(pressedKeys != 0 || frameCounter >= 30)
            {
                changeState((byte)13);
                pressedKeys = 0;
                return;
            }
        } else
        if(currentMenu == 2)
        {
            if(consumePressed(1))
            {
                handleLeftKey();
                showMessage(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if(consumePressed(2))
            {
                handleRightKey();
                showMessage(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if(consumePressed(1024) || consumePressed(16))
            {
                switch(selectedIndex)
                {
                case 0: // '\0'
                    // Forty queued entries is the cap checked before entering state 5. The same
                    // limit is checked again when confirming there and in state 12.
                    if(Unit.actionQueue.size() < 40)
                        changeState((byte)5);
                    else
                        showMessage(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                    break;

                case 1: // '\001'
                    if(Unit.actionQueue.size() > 0)
                        changeState((byte)6);
                    else
                        showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                    break;

                case 2: // '\002'
                    changeState((byte)7);
                    break;

                case 3: // '\003'
                    changeState((byte)1);
                    break;
                }
                return;
            }
            if(consumePressed(2048))
            {
                changeState((byte)1);
                return;
            }
        } else
        {
            if(currentMenu == 5)
            {
                // While inputBlocked is set, no keys are read, but refreshSelection still runs
                // every tick.
                if(!inputBlocked)
                    if(consumePressed(1))
                    {
                        handleLeftKey();
                        clearSelection();
                        confirmed = false;
                    } else
                    if(consumePressed(2))
                    {
                        handleRightKey();
                        clearSelection();
                        confirmed = false;
                    } else
                    if(consumePressed(2048))
                        changeState((byte)2);
                    else
                    if(consumePressed(1024) || consumePressed(16))
                        if(Unit.funds >= Unit.getItemPrice(cardTypeAt(selectedIndex)))
                        {
                            if(Unit.actionQueue.size() < 40)
                            {
                                aiMode = cardTypeAt(selectedIndex);
                                changeState((byte)8);
                            } else
                            {
                                confirmed = true;
                                showMessage(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                            }
                        } else
                        {
                            confirmed = true;
                            showMessage(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                        }
                refreshSelection();
                return;
            }
            if(currentMenu == 8)
            {
                if(consumePressed(1))
                {
                    handleLeftKey();
                    return;
                }
                if(consumePressed(2))
                {
                    handleRightKey();
                    return;
                }
                if(consumePressed(2048))
                {
                    // Cancel returns to whatever state opened the confirmation; when that is state
                    // 5 it behaves like entry 1.
                    changeState(nextState);
                    return;
                }
                if(consumePressed(1024) || consumePressed(16))
                {
                    if(nextState == 5)
                    {
                        switch(selectedIndex)
                        {
                        case 0: // '\0'
                            // The queue entry is added before the price is deducted, and funds
                            // were already checked against this price in state 5.
                            Unit.enqueueItem(aiMode);
                            Unit.funds -= Unit.getItemPrice(aiMode);
                            changeState((byte)5);
                            break;

                        case 1: // '\001'
                            changeState((byte)5);
                            break;
                        }
                        return;
                    }
                    if(nextState == 6)
                    {
                        switch(selectedIndex)
                        {
                        case 0: // '\0'
                            // aiMode here is the actionQueue index picked in state 6, and byte 0
                            // of the entry is its type.
                            byte entryType = ((byte[])Unit.actionQueue.elementAt(aiMode))[0];
                            // selling refunds half the price
                            Unit.funds += Unit.getItemPrice(entryType) >> 1;
                            Unit.actionQueue.removeElementAt(aiMode);
                            changeState((byte)6);
                            break;

                        case 1: // '\001'
                            changeState(nextState);
                            break;
                        }
                        return;
                    }
                    if(nextState == 12)
                    {
                        switch(selectedIndex)
                        {
                        case 0: // '\0'
                            // aiMode is the index picked in state 12 among the selected unit's
                            // modifiers; Unit.target is set before the removal and requeue.
                            byte item[] = (byte[])itemList.elementAt(aiMode);
                            Unit.target = selectedUnit;
                            selectedUnit.removeMod(item);
                            byte slotIndex = Unit.enqueueEntry(item);
                            changeState((byte)11);
                            // enqueueEntry returns the slot where the item landed, or -1. After
                            // entering state 11 the cursor is stepped right that many times so it
                            // rests on the returned item; with -1 the cursor stays where state 11
                            // put it.
                            if(slotIndex != -1)
                            {
                                for(int k = 0; k < slotIndex; k++)
                                    handleRightKey();

                                clearSelection();
                            }
                            break;

                        case 1: // '\001'
                            changeState(nextState);
                            break;
                        }
                        return;
                    }
                    if(nextState == 11)
                    {
                        switch(selectedIndex)
                        {
                        case 0: // '\0'
                            if(Unit.actionQueue.size() > 0)
                            {
                                byte entry[] = (byte[])Unit.actionQueue.elementAt(aiMode);
                                int j;
                                // Types below 41 go into actions and the rest into
                                // commands. j is the new entry's position in a list with
                                // primaries first. For example, with 2 primaries, adding a
                                // secondary that makes one gives j = 1 + 2 - 1 = 2.
                                if(entry[0] < 41)
                                {
                                    selectedUnit.addAction(entry);
                                    j = selectedUnit.actions.size() - 1;
                                } else
                                {
                                    selectedUnit.addCommand(entry);
                                    j = selectedUnit.commands.size() + selectedUnit.actions.size() - 1;
                                }
                                // The entry is taken out of the queue by identity, not by aiMode,
                                // and only after it has been attached to the unit.
                                Unit.actionQueue.removeElement(entry);
                                changeState((byte)12);
                                Unit.pickAction(selectedUnit, false);
                                // The cursor is moved to j only after pickAction has run, and
                                // only while j is still inside the combined modifier count.
                                if(j >= 0 && j < selectedUnit.commands.size() + selectedUnit.actions.size())
                                {
                                    for(int i = 0; i < j; i++)
                                        handleRightKey();

                                    clearSelection();
                                }
                            }
                            break;

                        case 1: // '\001'
                            changeState(nextState);
                            break;
                        }
                        return;
                    }
                }
            } else
            if(currentMenu == 6)
            {
                if(!inputBlocked)
                    if(consumePressed(1) && !confirmed)
                    {
                        handleLeftKey();
                        clearSelection();
                        confirmed = false;
                    } else
                    if(consumePressed(2) && !confirmed)
                    {
                        handleRightKey();
                        clearSelection();
                        confirmed = false;
                    } else
                    if(consumePressed(1024) || consumePressed(16))
                    {
                        if(Unit.actionQueue.size() > 0)
                        {
                            // Here aiMode keeps the list index, because state 8 reads the queue
                            // entry at that index.
                            aiMode = selectedIndex;
                            changeState((byte)8);
                        } else
                        {
                            confirmed = true;
                            showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        }
                    } else
                    if(consumePressed(2048))
                        changeState((byte)2);
                refreshSelection();
                return;
            }
            if(currentMenu == 7)
            {
                cycleTarget();
                if(consumePressed(2048))
                {
                    changeState((byte)2);
                    return;
                }
                if(consumePressed(1024) || consumePressed(16))
                {
                    // The unit with id helpTopic becomes selectedUnit for states 10, 11 and 12.
                    selectedUnit = Unit.findById(helpTopic);
                    changeState((byte)10);
                    return;
                }
            } else
            if(currentMenu == 10)
            {
                if(consumePressed(1))
                {
                    handleLeftKey();
                    // Each message starts with the text at index 132 + helpTopic. Index 0 adds
                    // string 105 and any other index adds string 100; on the right key, 105 +
                    // selectedIndex is also 105, because that branch runs only when the index is
                    // 0.
                    if(selectedIndex == 0)
                        showMessage((new StringBuffer()).append(TextResources.strings[132 + helpTopic]).append(TextResources.getString(105)).toString(), screenWidth - 18, -1, -1, 2);
                    else
                        showMessage((new StringBuffer()).append(TextResources.strings[132 + helpTopic]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
                if(consumePressed(2))
                {
                    handleRightKey();
                    if(selectedIndex == 0)
                        showMessage((new StringBuffer()).append(TextResources.strings[132 + helpTopic]).append(TextResources.getString(105 + selectedIndex)).toString(), screenWidth - 18, -1, -1, 2);
                    else
                        showMessage((new StringBuffer()).append(TextResources.strings[132 + helpTopic]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
                if(consumePressed(2048))
                {
                    changeState((byte)7);
                    return;
                }
                if(consumePressed(1024) || consumePressed(16))
                {
                    if(selectedIndex == 0)
                    {
                        // Entry 0 needs something in actionQueue to pick from, and entry 1 needs
                        // at least one modifier on the unit to remove.
                        if(Unit.actionQueue.size() > 0)
                            changeState((byte)11);
                        else
                        {
                            confirmed = true;
                            showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        }
                        return;
                    }
                    if(selectedIndex == 1)
                    {
                        if(selectedUnit.actions.size() > 0 || selectedUnit.commands.size() > 0)
                            changeState((byte)12);
                        else
                        {
                            confirmed = true;
                            showMessage((new StringBuffer()).append(selectedUnit.name).append(TextResources.getString(106)).toString(), screenWidth - 18, -1, -1, 2);
                        }
                        return;
                    }
                }
            } else
            {
                if(currentMenu == 11)
                {
                    if(!inputBlocked)
                    {
                        if(consumePressed(1))
                        {
                            handleLeftKey();
                            clearSelection();
                            confirmed = false;
                        } else
                        if(consumePressed(2))
                        {
                            handleRightKey();
                            clearSelection();
                            confirmed = false;
                        } else
                        if(consumePressed(2048))
                            changeState((byte)10);
                        else
                        if((consumePressed(1024) || consumePressed(16)) && itemList != null && itemList.size() > 0)
                            if(cardTypeAt(selectedIndex) < 41)
                            {
                                if(selectedUnit.actions.size() >= 3)
                                {
                                    confirmed = true;
                                    showMessage(TextResources.getString(108), screenWidth - 18, -1, -1, 2);
                                } else
                                {
                                    aiMode = selectedIndex;
                                    changeState((byte)8);
                                }
                            } else
                            if(selectedUnit.commands.size() >= 3)
                            {
                                confirmed = true;
                                showMessage(TextResources.getString(109), screenWidth - 18, -1, -1, 2);
                            } else
                            {
                                aiMode = selectedIndex;
                                changeState((byte)8);
                            }
                    }
                    refreshSelection();
                    return;
                }
                if(currentMenu == 12)
                {
                    if(!inputBlocked)
                    {
                        if(consumePressed(1))
                        {
                            handleLeftKey();
                            clearSelection();
                            confirmed = false;
                        } else
                        if(consumePressed(2))
                        {
                            handleRightKey();
                            clearSelection();
                            confirmed = false;
                        } else
                        if(consumePressed(2048))
                            changeState((byte)10);
                        else
                        if(consumePressed(1024) || consumePressed(16))
                        {
                            // Removing a modifier puts it back into actionQueue through
                            // enqueueEntry, so the 40-entry cap is checked before confirmation.
                            if(Unit.actionQueue.size() < 40)
                            {
                                aiMode = selectedIndex;
                                changeState((byte)8);
                            } else
                            {
                                confirmed = true;
                                showMessage(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                            }
                        }
                    }
                    refreshSelection();
                }
            }
        }
    }

    /**
     * Starts a turn. From phase 0 it moves to phase 2 and goes on to gather pieces. From phase 2
     * it returns to phase 0, puts the cursor on unit 0 and returns early, so pieces are only
     * gathered for phase 2.
     */
    private void beginTurn()
    {
        Unit.resetTurnFlags(true);
        dialogActive = true;
        if(phase == 0)
        {
            phase = 2;
            playMusic(3, 0);
        } else
        if(phase == 2)
        {
            playMusic(2, 0);
            phase = 0;
            Unit.setCursorUnit(Unit.findById(0));
            return;
        }
        showUnitInfo(Unit.phaseIndex, 0);
        pendingPieces.removeAllElements();
        int size = Unit.units.size();
        boolean flag = false;
        // Collects units with side 0 that are active and whose team equals the phase; jobs 1 and 4
        // are put at the front so they come first.
        for(int i = 0; i < size; i++)
        {
            Unit unit = (Unit)Unit.units.elementAt(i);
            if(unit.side == 0 && unit.active && unit.team == phase)
            {
                if(unit.job == 1 || unit.job == 4)
                    pendingPieces.insertElementAt(unit, 0);
                else
                    pendingPieces.addElement(unit);
            }
        }

        // In stage 0, flag stays true only if every gathered piece has a non-zero weight; an empty
        // list also leaves it true. The help is shown once, while helpShown is still set.
        if(stage == 0)
        {
            flag = true;
            for(int j = 0; j < pendingPieces.size(); j++)
            {
                Unit piece = (Unit)pendingPieces.elementAt(j);
                if(piece.weight == 0)
                    flag = false;
            }

            if(flag && helpShown)
            {
                showUnitInfo(96, 10);
                helpShown = false;
            }
        } else
        if(stage == 1)
        {
            Unit marker = Unit.findById(97);
            // flag is set only when the unit with id 97 is off column 8 and also off row 16.
            if(marker.col != 8 && marker.row != 16)
                flag = true;
        }
        for(int k = 0; k < pendingPieces.size(); k++)
        {
            Unit piece = (Unit)pendingPieces.elementAt(k);
            // Flag 4 marks pieces that have already had their weight set to 0, so each piece is
            // changed at most once. In stage 0 a true flag means every weight is non-zero, so
            // every unmarked piece is cleared.
            if(!piece.hasFlag((byte)4))
                if(stage == 0)
                {
                    if(flag && piece.weight != 0)
                    {
                        piece.weight = 0;
                        piece.setFlag((byte)4);
                    }
                } else
                if(stage == 1)
                {
                    // In stage 1 only the listed ids are cleared, and only once flag was set by
                    // the marker check.
                    if(flag && (piece.id == 51 || piece.id == 52 || piece.id == 22 || piece.id == 23))
                    {
                        piece.weight = 0;
                        piece.setFlag((byte)4);
                    }
                } else
                if(stage == 3)
                {
                    // Stages 3 and 6 clear the weights only in modes 2 and 3 respectively; flag is
                    // not used for them.
                    if(mode == 2 && piece.weight != 0)
                    {
                        piece.weight = 0;
                        piece.setFlag((byte)4);
                    }
                } else
                if(stage == 6 && mode == 3 && piece.weight != 0)
                {
                    piece.weight = 0;
                    piece.setFlag((byte)4);
                }
        }

    }

    /**
     * Returns true while Scheduler still has events; each call processes only the first one. Once
     * the queue is empty, a pending battle is resolved exactly once, because inBattle is cleared
     * first, and the call returns false.
     */
    private boolean advanceQueue()
    {
        int i = Scheduler.events.size();
        if(i > 0)
        {
            Scheduler event = (Scheduler)Scheduler.events.firstElement();
            Scheduler.process(event);
            return true;
        }
        if(Scheduler.inBattle)
        {
            Scheduler.inBattle = false;
            dialogActive = true;
            // The cursor moves to Unit.target before the combat is resolved, and the card is drawn
            // for that same target afterward.
            Unit.setCursorUnit(Unit.target);
            Scheduler.resolveCombat();
            drawCard(Unit.target);
        }
        return false;
    }

    /**
     * Clears whole-game progress (unit registry, finished mask, stage, day and death counts) and
     * then calls resetBoard for the per-board state.
     */
    private void resetGame()
    {
        Unit.resetUnitRegistry(true);
        Scheduler.finishedFlags = 0;
        isEasy = true;
        stage = 0;
        elapsedDays = 0;
        deadCount = 0;
        resetBoard();
    }

    private void resetBoard()
    {
        // Scheduler is cleared before the icons are released; menuIcons slot 0 is kept, and
        // System.gc is requested so the dropped images can be reclaimed before the next board
        // loads.
        Scheduler.clearAll();
        for(int i = 1; i < menuIcons.length; i++)
            menuIcons[i] = null;

        System.gc();
        difficultyLevel = 0;
        playing = false;
        mode = 1;
        shakeX = 0;
        shakeY = 0;
        candidates.removeAllElements();
        candidateIndex = 0;
        pendingPieces.removeAllElements();
        pieceIndex = 0;
        moveDelay = 0;
        hintStep = 0;
        // -1 marks that no target position is set.
        targetX = -1;
        targetY = -1;
        phase = 0;
        // changeScreen is called last, after every field has been reset, so the new screen starts
        // from phase 0 and mode 1.
        changeScreen((byte)0);
    }

/*
 * Advances the board game by one tick. Each tick pages text while Unit.inBattle is set and waits
 * for the Scheduler queues to drain. It then runs one step of a per-stage story script, chosen by
 * stage and difficultyLevel. Unit.spawnSlot then picks the handler: slot 0 runs either the
 * computer turn (a step machine over pendingPieces, driven by hintStep and moveDelay) or the
 * player's cursor turn, and the other slots run menus, target pickers, movement and combat.
 * Handlers pass state through static fields of GameState and Unit, Unit.target with its ally link,
 * and the Unit.pendingMoves grid.
 */
/**
 * Every field that updateGalHeart uses is static, so all callers see one shared game state; only
 * attack1Images belongs to an instance. Grids are indexed [row][col], with mapHeight rows and
 * mapWidth columns.
 */

    private static Image[] sideImages;

    /**
     * The gates run in a fixed order and each one returns early. First comes Unit.inBattle paging,
     * then advanceQueue, then any pending Scheduler draw or command entries, then the hasSaved
     * countdown. Only when all of these pass does the story script run, followed by the count
     * message, the playing and Unit.inBattle checks, the Unit.spawnSlot handlers, and finally
     * cursor movement and hover tracking. Moving a gate changes which work can share a tick.
     */
    private void updateGalHeart() {
        if (Unit.inBattle) {
            // Keys are read only once energy has reached 0. From 12 it goes to 7, 2 and then 0
            // (clamped from -3), and input is checked on the fourth tick.
            if (energy > 0) {
                energy -= 5;
                if (energy < 0) {
                    energy = 0;
                }
                return;
            }

            // Each mask-16 press moves scrollIndex two entries ahead in TextResources.titles. When
            // the next pair would start at or past the end, the paging ends instead and
            // Unit.inBattle is cleared. With six titles, scrollIndex goes 0, 2, 4, and the third
            // press ends the paging.
            if (consumePressed(16)) {
                if (scrollIndex + 2 >= TextResources.titles.length) {
                    Unit.inBattle = false;
                    clearKeys();
                    return;
                }
                scrollIndex += 2;
            }

            return;
        }

        // A true result from advanceQueue ends the tick here, so nothing below runs until it
        // returns false.
        if (advanceQueue()) {
            return;
        }

        int drawCount;
        // The tick waits while Scheduler.drawQueue or Scheduler.commands still holds entries, so
        // script steps and input never run alongside queued work.
        if ((drawCount = Scheduler.drawQueue.size()) > 0) {
            return;
        }

        int commandCount;
        if ((commandCount = Scheduler.commands.size()) > 0) {
            return;
        }

        // frameCounter rises by one per tick and the block ends at 60. A mask-16 press while
        // confirmPending is set jumps the counter to 50, leaving ten more ticks. It also clears
        // confirmPending, so a second press cannot shorten the wait again.
        if (hasSaved) {
            frameCounter++;
            if (confirmPending && consumePressed(16)) {
                frameCounter = 50;
                confirmPending = false;
            }

            if (frameCounter >= 60) {
                hasSaved = false;
                frameCounter = 0;
            }

            return;
        }

        // Scripted story events, one step per tick for the current stage
        if ((actionDelay <= 0 || --actionDelay <= 0) && (!flashActive && difficultyLevel != -1) && Unit.spawnSlot != 18) {
            // Advancing a stage drops every unit not on team 0. Unit.rebuildActiveArray runs after
            // the removals, funds grow by 1000 and the board is reset. Stage 6 goes to 8 when
            // autoSave was never set; every other stage goes up by one.
            if (alertShown) {
                if (stage == 6 && !autoSave) {
                    stage++;
                }

                stage++;
                Unit.resetUnitRegistry(false);
                // The walk runs backwards because removeElement shifts later elements down; a
                // forward walk would skip the unit right after each one removed.
                for (int i = Unit.units.size() - 1; i >= 0; i--) {
                    Unit unit;
                    if ((unit = (Unit) Unit.units.elementAt(i)).team != 0) {
                        Unit.units.removeElement(unit);
                    }
                }

                Unit.rebuildActiveArray();
                Unit.funds += 1000;
                resetBoard();
                if (stage == 10) {
                    setScreen((byte) 8);
                } else {
                    setScreen((byte) 9);
                }

                alertShown = false;
            } else if (isLoaded) {
                resetGame();
                isLoaded = false;
                setScreen((byte) 24);
            } else if (stage == 0) {
                switch (difficultyLevel) {
                    case 0: {
                        boolean faceUp;
                        if (faceUp = isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 1: {
                        boolean playable;
                        if (playable = isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 2: {
                        // Puts the cursor on unit 0 and pauses the script for ten ticks before the
                        // texts begin.
                        Unit.setCursorUnit(Unit.findById(0));
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 3:
                        showUnitInfo(0, 0);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(1, 1);
                        difficultyLevel++;
                        break;
                    case 5:
                        showUnitInfo(2, 2);
                        difficultyLevel++;
                        break;
                    case 6: {
                        // The flash is followed by a 20-tick pause; the script also stays idle for
                        // as long as flashActive is set.
                        startFlashEffect(400);
                        int delay = 20;
                        actionDelay = 20;
                        difficultyLevel++;
                        break;
                    }
                    case 7:
                        showUnitInfo(0, 3);
                        difficultyLevel++;
                        break;
                    case 8: {
                        // Queues a Scheduler event with arguments 4, 0, 3 for every team 2 unit.
                        // The script waits only the fixed ten ticks, not for the events
                        // themselves.
                        int unitCount = Unit.units.size();
                        for (int i = 0; i < unitCount; i++) {
                            Unit unit;
                            if ((unit = (Unit) Unit.units.elementAt(i)).team == 2) {
                                Scheduler event = new Scheduler((byte) 4, 0, 3, unit);
                                Scheduler.events.addElement(event);
                            }
                        }

                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 9:
                        showUnitInfo(2, 4);
                        difficultyLevel++;
                        break;
                    case 10:
                        showUnitInfo(96, 5);
                        difficultyLevel++;
                        break;
                    case 11:
                        showUnitInfo(0, 6);
                        difficultyLevel++;
                        break;
                    case 12:
                        showUnitInfo(3, 7);
                        difficultyLevel++;
                        break;
                    case 13:
                        showUnitInfo(1, 8);
                        difficultyLevel++;
                        break;
                    case 14:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 15:
                        initPlayerTurn();
                        // The only Scheduler.markFinished(0) call in this method is issued here,
                        // together with the start of play.
                        Scheduler.markFinished(0);
                        difficultyLevel++;
                        break;
                    case 16:
                        // The end checks run on every tick of play. hasMissingUnits is tested
                        // first, so a failing result there leads to attemptExit even on a tick
                        // where allUnitsFinished would also be true.
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        if (allUnitsFinished()) {
                            int delay = 10;
                            actionDelay = 10;
                            difficultyLevel++;
                        }
                        break;
                    case 17:
                        showUnitInfo(0, 11);
                        difficultyLevel++;
                        break;
                    case 18:
                        showUnitInfo(2, 12);
                        difficultyLevel++;
                        break;
                    case 19:
                        // difficultyLevel is not advanced here, so this step repeats on each
                        // script tick that reaches it; the closing steps of the other stages
                        // behave the same way.
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 1) {
                switch (difficultyLevel) {
                    case 0:
                        showUnitInfo(4, 14);
                        difficultyLevel++;
                        break;
                    case 1:
                        showUnitInfo(5, 15);
                        difficultyLevel++;
                        break;
                    case 2: {
                        boolean arrived;
                        // animateUnitMove toward unit 0's current column and row is polled each
                        // tick until it reports arrival.
                        if (arrived = animateUnitMove(Unit.findById(0).col, Unit.findById(0).row, 10, false)) {
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 3:
                        showUnitInfo(0, 16);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(4, 17);
                        difficultyLevel++;
                        break;
                    case 5: {
                        boolean arrived;
                        if (arrived = animateUnitMove(Unit.findById(97).col, Unit.findById(97).row, 10, false)) {
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 6:
                        showUnitInfo(97, 18);
                        difficultyLevel++;
                        break;
                    case 7:
                        showUnitInfo(71, 19);
                        // Card 71 is placed right after the text. Step 8 polls hasCard(71); once
                        // that holds, unit 71 is deactivated and the script pauses for 15 ticks.
                        placeCard(71, 8, 19);
                        difficultyLevel++;
                        break;
                    case 8:
                        if (hasCard(71)) {
                            Unit.findById(71).active = false;
                            int delay = 15;
                            actionDelay = 15;
                            difficultyLevel++;
                        }
                        break;
                    case 9:
                        Unit.setCursorUnit(Unit.findById(0));
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 10:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 11:
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        // Besides the hasMissingUnits check, this stage ends only once
                        // isUnitInactive(97) holds; allUnitsFinished is not consulted.
                        if (isUnitInactive(97)) {
                            showAlertMessage();
                        }
                        break;
                    default:
                        break;
                }
            } else if (stage == 2) {
                switch (difficultyLevel) {
                    case 0:
                        // Units 0 to 5 are deactivated on every tick spent on this step, because
                        // the step repeats until isFaceUp(12) holds. Step 9 later queues
                        // Scheduler.addAction(0, 3, ...) for the same six units.
                        Unit.findById(0).active = false;
                        Unit.findById(1).active = false;
                        Unit.findById(2).active = false;
                        Unit.findById(3).active = false;
                        Unit.findById(4).active = false;
                        Unit.findById(5).active = false;
                        if (isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 1:
                        if (isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 2:
                        showUnitInfo(6, 29);
                        difficultyLevel++;
                        break;
                    case 3:
                        showUnitInfo(50, 30);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(6, 31);
                        difficultyLevel++;
                        break;
                    case 5:
                        showUnitInfo(50, 32);
                        difficultyLevel++;
                        break;
                    case 6:
                        showUnitInfo(54, 33);
                        difficultyLevel++;
                        break;
                    case 7:
                        showUnitInfo(50, 34);
                        difficultyLevel++;
                        break;
                    case 8:
                        showUnitInfo(54, 35);
                        difficultyLevel++;
                        break;
                    case 9: {
                        Scheduler.addAction(0, 3, Unit.findById(0));
                        Scheduler.addAction(0, 3, Unit.findById(1));
                        Scheduler.addAction(0, 3, Unit.findById(2));
                        Scheduler.addAction(0, 3, Unit.findById(3));
                        Scheduler.addAction(0, 3, Unit.findById(4));
                        Scheduler.addAction(0, 3, Unit.findById(5));
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 10:
                        showUnitInfo(0, 36);
                        difficultyLevel++;
                        break;
                    case 11:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 12:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 13:
                        // hasMissingUnits gets 6 as its second argument here, where stage 0 passed
                        // -1; stages 4 and 6 pass 7 and 8.
                        if (hasMissingUnits(0, 6, -1)) {
                            attemptExit();
                            break;
                        }
                        if (allUnitsFinished()) {
                            int delay = 10;
                            actionDelay = 10;
                            difficultyLevel++;
                        }
                        break;
                    case 14:
                        showUnitInfo(6, 37);
                        difficultyLevel++;
                        break;
                    case 15:
                        showUnitInfo(0, 38);
                        difficultyLevel++;
                        break;
                    case 16:
                        showUnitInfo(6, 39);
                        difficultyLevel++;
                        break;
                    case 17:
                        showUnitInfo(0, 40);
                        difficultyLevel++;
                        break;
                    case 18:
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 3) {
                switch (difficultyLevel) {
                    case 0:
                        showUnitInfo(2, 47);
                        difficultyLevel++;
                        break;
                    case 1: {
                        startFlashEffect(400);
                        int delay = 20;
                        actionDelay = 20;
                        difficultyLevel++;
                        break;
                    }
                    case 2: {
                        int unitCount = Unit.units.size();
                        for (int i = 0; i < unitCount; i++) {
                            Unit unit;
                            // Every team 2 unit becomes active in this single step, after the
                            // 20-tick pause from the flash step.
                            if ((unit = (Unit) Unit.units.elementAt(i)).team == 2) {
                                unit.active = true;
                            }
                        }

                        difficultyLevel++;
                        break;
                    }
                    case 3:
                        showUnitInfo(0, 48);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(6, 49);
                        difficultyLevel++;
                        break;
                    case 5:
                        showUnitInfo(110, 50);
                        difficultyLevel++;
                        break;
                    case 6:
                        showUnitInfo(0, 51);
                        difficultyLevel++;
                        break;
                    case 7:
                        showUnitInfo(110, 52);
                        difficultyLevel++;
                        break;
                    case 8:
                        showUnitInfo(0, 53);
                        difficultyLevel++;
                        break;
                    case 9:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 10:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 11:
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        if (allUnitsFinished()) {
                            int delay = 20;
                            actionDelay = 20;
                            difficultyLevel++;
                        }
                        break;
                    case 12:
                        showUnitInfo(0, 56);
                        difficultyLevel++;
                        break;
                    case 13:
                        showUnitInfo(6, 57);
                        difficultyLevel++;
                        break;
                    case 14:
                        showUnitInfo(0, 58);
                        difficultyLevel++;
                        break;
                    case 15:
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 4) {
                switch (difficultyLevel) {
                    case 0:
                        if (isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 1:
                        if (isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 2: {
                        Unit.setCursorUnit(Unit.findById(0));
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 3:
                        showUnitInfo(6, 59);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(0, 60);
                        difficultyLevel++;
                        break;
                    case 5:
                        // moveUnitTo places units 0, 2 and 6 in one step, and the script does not
                        // wait for them. Step 9 repeats this with unit 7 added.
                        moveUnitTo(0, 10, 3);
                        moveUnitTo(2, 8, 3);
                        moveUnitTo(6, 9, 3);
                        difficultyLevel++;
                        break;
                    case 6: {
                        Unit.setCursorUnit(Unit.findById(6));
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 7:
                        showUnitInfo(6, 61);
                        difficultyLevel++;
                        break;
                    case 8: {
                        showUnitInfo(0, 62);
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 9:
                        moveUnitTo(0, 10, 9);
                        moveUnitTo(2, 8, 9);
                        moveUnitTo(6, 9, 9);
                        moveUnitTo(7, 11, 9);
                        difficultyLevel++;
                        break;
                    case 10:
                        showUnitInfo(7, 63);
                        difficultyLevel++;
                        break;
                    case 11: {
                        int unitCount = Unit.units.size();
                        for (int i = 0; i < unitCount; i++) {
                            Unit unit;
                            // Every team 2 unit except 70 and 71 is activated. In this stage,
                            // Unit.spawnUnit brings in unit 70 at the end of computer turns while
                            // mode is 3 or 4.
                            if ((unit = (Unit) Unit.units.elementAt(i)).team == 2 && unit.id != 70 && unit.id != 71) {
                                unit.active = true;
                            }
                        }

                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 12:
                        showUnitInfo(98, 64);
                        difficultyLevel++;
                        break;
                    case 13:
                        showUnitInfo(0, 65);
                        difficultyLevel++;
                        break;
                    case 14: {
                        boolean arrived;
                        // The animation target (1, 19) is the same column and row that step 17
                        // requires unit 0 to stand on.
                        if (arrived = animateUnitMove(1, 19, 10, true)) {
                            int delay = 20;
                            actionDelay = 20;
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 15:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 16:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 17:
                        if (hasMissingUnits(0, 7, -1)) {
                            attemptExit();
                            break;
                        }
                        // Either allUnitsFinished or the leader condition is enough; the break
                        // skips showAlertMessage when neither holds.
                        if (!allUnitsFinished()) {
                            // The leader has to stand on the goal tile and have finished acting
                            Unit leader;
                            if (!((leader = Unit.findById(0)) != null && leader.col == 1 && leader.row == 19
                                    && leader.hasFlag((byte) 7))) {
                                break;
                            }
                        }
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 5) {
                switch (difficultyLevel) {
                    case 0:
                        showUnitInfo(4, 68);
                        difficultyLevel++;
                        break;
                    case 1:
                        showUnitInfo(2, 69);
                        difficultyLevel++;
                        break;
                    case 2:
                        showUnitInfo(0, 70);
                        difficultyLevel++;
                        break;
                    case 3:
                        showUnitInfo(7, 71);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(0, 72);
                        difficultyLevel++;
                        break;
                    case 5: {
                        // In one step, units 1 to 7 are deactivated and repositioned, team 2 units
                        // outside ids 26 to 33 are woken, and card 0 is placed. Ids 26 to 33 are
                        // the units Unit.spawnUnit brings in when mode is 2, 4 or 6 in this stage.
                        Unit.findById(1).active = false;
                        Unit.findById(2).active = false;
                        Unit.findById(3).active = false;
                        Unit.findById(4).active = false;
                        Unit.findById(5).active = false;
                        Unit.findById(6).active = false;
                        Unit.findById(7).active = false;
                        moveUnitTo(1, 7, 11);
                        moveUnitTo(2, 6, 10);
                        moveUnitTo(3, 8, 10);
                        moveUnitTo(4, 5, 4);
                        moveUnitTo(5, 5, 5);
                        moveUnitTo(6, 9, 4);
                        moveUnitTo(7, 9, 5);
                        int unitCount = Unit.units.size();
                        for (int i = 0; i < unitCount; i++) {
                            Unit unit;
                            if ((unit = (Unit) Unit.units.elementAt(i)).team == 2 && (unit.id < 26 || unit.id > 33)) {
                                unit.active = true;
                            }
                        }

                        placeCard(0, 7, 10);
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 6:
                        // Cards are laid one at a time, each only after hasCard reports the
                        // previous one, in the order 0, 98, 20, 21, 24, 22. The last four sit on
                        // the four orthogonal neighbours of the (7, 7) position used for card 98.
                        if (hasCard(0)) {
                            placeCard(98, 7, 7);
                            difficultyLevel++;
                        }
                        break;
                    case 7:
                        showUnitInfo(0, 73);
                        difficultyLevel++;
                        break;
                    case 8:
                        if (hasCard(98)) {
                            placeCard(20, 6, 7);
                            difficultyLevel++;
                        }
                        break;
                    case 9:
                        if (hasCard(20)) {
                            placeCard(21, 8, 7);
                            difficultyLevel++;
                        }
                        break;
                    case 10:
                        if (hasCard(21)) {
                            placeCard(24, 7, 6);
                            difficultyLevel++;
                        }
                        break;
                    case 11:
                        if (hasCard(24)) {
                            placeCard(22, 7, 8);
                            difficultyLevel++;
                        }
                        break;
                    case 12:
                        if (hasCard(22)) {
                            difficultyLevel++;
                        }
                        break;
                    case 13:
                        showUnitInfo(98, 74);
                        difficultyLevel++;
                        break;
                    case 14:
                        showUnitInfo(0, 75);
                        difficultyLevel++;
                        break;
                    case 15: {
                        Scheduler.addAction(0, 3, Unit.findById(1));
                        Scheduler.addAction(0, 3, Unit.findById(2));
                        Scheduler.addAction(0, 3, Unit.findById(3));
                        Scheduler.addAction(0, 3, Unit.findById(4));
                        Scheduler.addAction(0, 3, Unit.findById(5));
                        Scheduler.addAction(0, 3, Unit.findById(6));
                        Scheduler.addAction(0, 3, Unit.findById(7));
                        int delay = 10;
                        actionDelay = 10;
                        difficultyLevel++;
                        break;
                    }
                    case 16:
                        showUnitInfo(98, 76);
                        difficultyLevel++;
                        break;
                    case 17:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 18:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 19: {
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        Unit leader;
                        // Java precedence groups this as (leader present, row at least 15, flag 7
                        // set and unit 98 inactive) or allUnitsFinished(). Either side alone
                        // advances the script after a five-tick pause.
                        if ((leader = Unit.findById(0)) != null && leader.row >= 15 && leader.hasFlag((byte) 7)
                                && isUnitInactive(98) || allUnitsFinished()) {
                            int delay = 5;
                            actionDelay = 5;
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 20:
                        showUnitInfo(0, 77);
                        difficultyLevel++;
                        break;
                    case 21:
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 6) {
                switch (difficultyLevel) {
                    case 0:
                        // Units 0 to 7 are deactivated while the step 5 animation runs, and
                        // reactivated together once animateUnitMove(7, 18, ...) reports arrival.
                        for (int i = 0; i < 8; i++) {
                            Unit.findById(i).active = false;
                        }
                        difficultyLevel++;
                        break;
                    case 1:
                        if (isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 2:
                        if (isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 3:
                        showUnitInfo(10, 80);
                        difficultyLevel++;
                        break;
                    case 4:
                        showUnitInfo(11, 81);
                        difficultyLevel++;
                        break;
                    case 5: {
                        boolean arrived;
                        if (arrived = animateUnitMove(7, 18, 10, true)) {
                            for (int i = 0; i < 8; i++) {
                                Unit.findById(i).active = true;
                            }

                            int delay = 20;
                            actionDelay = 20;
                            difficultyLevel++;
                        }
                        break;
                    }
                    case 6:
                        showUnitInfo(12, 82);
                        difficultyLevel++;
                        break;
                    case 7:
                        showUnitInfo(8, 83);
                        difficultyLevel++;
                        break;
                    case 8:
                        showUnitInfo(8, 84);
                        difficultyLevel++;
                        break;
                    case 9:
                        showUnitInfo(31, 85);
                        difficultyLevel++;
                        break;
                    case 10:
                        showUnitInfo(8, 86);
                        difficultyLevel++;
                        break;
                    case 11:
                        // Scripted combat: unit 8 becomes Unit.target with unit 31 as its ally,
                        // and resolveCombat is called the same way the computer turn calls it.
                        Unit.target = Unit.findById(8);
                        Unit.target.ally = Unit.findById(31);
                        resolveCombat(false, Unit.target, Unit.target.ally);
                        difficultyLevel++;
                        break;
                    case 12:
                        // Flag 7 is set on a unit once it has acted, and the player turn scan
                        // checks it. Clearing it on unit 8 lets that unit act after the scripted
                        // fight.
                        Unit.findById(8).clearStatus((byte) 7);
                        showUnitInfo(0, 88);
                        difficultyLevel++;
                        break;
                    case 13:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 14:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 15:
                        if (hasMissingUnits(0, 8, -1)) {
                            attemptExit();
                            break;
                        }
                        if (allUnitsFinished()) {
                            showAlertMessage();
                        }
                        break;
                    default:
                        break;
                }
            } else if (stage == 7) {
                switch (difficultyLevel) {
                    case 0:
                        showUnitInfo(24, 89);
                        difficultyLevel++;
                        break;
                    case 1:
                        showUnitInfo(0, 90);
                        difficultyLevel++;
                        break;
                    case 2:
                        showUnitInfo(24, 91);
                        difficultyLevel++;
                        break;
                    case 3:
                        showUnitInfo(0, 92);
                        difficultyLevel++;
                        break;
                    case 4:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 5:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 6:
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        if (allUnitsFinished()) {
                            showAlertMessage();
                        }
                        break;
                    default:
                        break;
                }
            } else if (stage == 8) {
                switch (difficultyLevel) {
                    case 0:
                        if (isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 1:
                        if (isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 2:
                        showUnitInfo(0, 94);
                        difficultyLevel++;
                        break;
                    case 3:
                        showUnitInfo(100, 95);
                        difficultyLevel++;
                        break;
                    case 4:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 5:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 6:
                        // mode rises each time slot 13 runs with phase 0. Once it passes 20 the
                        // stage ends through attemptExit, while unit 100 becoming inactive leads
                        // to the closing text instead.
                        if (mode > 20 || hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                        } else if (isUnitInactive(100)) {
                            int delay = 5;
                            actionDelay = 5;
                            difficultyLevel++;
                        }
                        break;
                    case 7:
                        showUnitInfo(0, 98);
                        difficultyLevel++;
                        break;
                    case 8:
                        showAlertMessage();
                        break;
                    default:
                        break;
                }
            } else if (stage == 9) {
                switch (difficultyLevel) {
                    case 0:
                        if (isFaceUp(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 1:
                        if (isPlayable(12)) {
                            difficultyLevel++;
                        }
                        break;
                    case 2:
                        showUnitInfo(100, 99);
                        difficultyLevel++;
                        break;
                    case 3:
                        loadTitleText();
                        difficultyLevel++;
                        break;
                    case 4:
                        initPlayerTurn();
                        difficultyLevel++;
                        break;
                    case 5:
                        if (hasMissingUnits(0, -1, -1)) {
                            attemptExit();
                            break;
                        }
                        // Stage 9 ends only when unit 100 becomes inactive. Meanwhile, from mode
                        // 10 on, four units are spawned at the end of every computer turn.
                        if (isUnitInactive(100)) {
                            showAlertMessage();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Any value other than -1 is consumed on this tick, even when tipsEnabled is clear. With
        // tipsEnabled set, count 2 shows string 281 and sets Unit.inBattle, so the paging block at the top
        // handles the following ticks.
        if (count != -1) {
            if (tipsEnabled) {
                Unit.selected = null;
                setScrollTarget(0, lineHeight);
                String message;
                showMessage(message = TextResources.getStringExpanded(279 + count, true), screenWidth - 10, 0, 0, 2);
                Unit.inBattle = true;
            }

            count = -1;
        }

        if (!playing) {
            return;
        }

        if (Unit.inBattle) {
            return;
        }

        // Slot 0 is the board turn itself. The Scheduler checks run from the end of the chain
        // backwards (6 marks 7, 5 marks 6, 2 marks 5), so a mark set here is not seen by an
        // earlier check in the same tick. The chain therefore moves at most one link per tick.
        if (Unit.spawnSlot == 0) {
            if (Scheduler.isFinished(6)) {
                Scheduler.markFinished(7);
            }

            if (Scheduler.isFinished(5)) {
                Scheduler.markFinished(6);
            }

            if (Scheduler.isFinished(2)) {
                Scheduler.markFinished(5);
            }

            // Enemy turn: each piece is moved and acts in a fixed sequence of steps
            if (phase == 2) {
                // moveDelay uses the same pre-decrement idiom as actionDelay: a value of n lets
                // the step machine run again on the nth following tick. centerOn still runs on
                // every tick.
                if (moveDelay <= 0 || --moveDelay <= 0) {
                    switch (hintStep) {
                        case 0:
                            // Step 0 picks pendingPieces at pieceIndex as Unit.target and moves
                            // the cursor to it. A piece with weight 3 goes to step 6 after two
                            // ticks, so it neither moves nor acts but is still marked done and
                            // counted.
                            if (pendingPieces.size() <= 0) {
                                changeScreen((byte) 13);
                                hintStep = 0;
                                break;
                            } else {
                                Unit.setCursorUnit(Unit.target = (Unit) pendingPieces.elementAt(pieceIndex));
                                moveDelay = 2;
                            }

                            hintStep++;
                            if (Unit.target.weight == 3) {
                                moveDelay = 2;
                                hintStep = 6;
                            }
                            break;
                        case 1: {
                            // Step 1 builds the reach map in Unit.pendingMoves, stores the chosen
                            // target in actor.ally, and stores a destination in targetX and
                            // targetY.
                            Unit actor = Unit.target;
                            actor.ally = null;
                            clearDistanceGrid(Unit.pendingMoves, 0);
                            byte[][] grid = Unit.pendingMoves;
                            // The values returned by Unit.minRange and Unit.maxRange for
                            // the action serve as the minimum and maximum of the action's distance
                            // band.
                            int minRange = Unit.minRange(actor.weaponId);
                            int maxRange = Unit.maxRange(actor.weaponId);
                            // Pieces whose weight is not 2 flood-fill mp + 1 from their
                            // tile, then add the action band around every reached walkable tile
                            // not holding 127. A weight 2 piece stays put: only its own tile gets
                            // mp, and the band is drawn around that tile alone.
                            if (actor.weight != 2) {
                                floodFill(grid, actor.col, actor.row, actor.mp + 1, -1, actor.job, false);
                                // The outer loop runs over columns and the inner loop over rows,
                                // but the grid is still read as grid[row][col].
                                for (int col = 0; col < mapWidth; col++) {
                                    for (int row = 0; row < mapHeight; row++) {
                                        if (grid[row][col] > 0 && grid[row][col] != 127 && isWalkableTile(col, row)) {
                                            markDistanceBand(grid, col, row, minRange, maxRange);
                                        }
                                    }
                                }
                            } else {
                                grid[actor.row][actor.col] = actor.mp;
                                markDistanceBand(grid, actor.col, actor.row, minRange, maxRange);
                            }

                            Vector opponents = collectTargets(actor, true);
                            Vector friends = collectTargets(actor, false);
                            // Action code 2 picks a friend, other than the actor, whose moveLeft
                            // differs from maxHp, preferring the smallest moveLeft. Unit 100 is
                            // taken at once if it qualifies, replacing any earlier pick. With
                            // friends at moveLeft 5 and 3, the one at 3 is chosen.
                            if (actor.getActionCode() == 2) {
                                int lowestMove = 10000;
                                int friendCount = friends.size();

                                for (int i = 0; i < friendCount; i++) {
                                    Unit unit;
                                    if ((unit = (Unit) friends.elementAt(i)).id != actor.id && unit.moveLeft != unit.maxHp) {
                                        if (unit.id == 100) {
                                            actor.ally = unit;
                                            break;
                                        }

                                        if (unit.moveLeft < lowestMove) {
                                            lowestMove = unit.moveLeft;
                                            actor.ally = unit;
                                        }
                                    }
                                }
                            } else {
                                // Otherwise, unless isActionMode35, the chosen target is the
                                // reachable opponent (a nonzero pendingMoves value on its tile)
                                // with the lowest computeTotalPower. On a tie the earlier opponent
                                // in the list stays, because the comparison is strict.
                                int lowestPower = 10000;
                                if (!actor.isActionMode35()) {
                                    int opponentCount = opponents.size();

                                    for (int j = 0; j < opponentCount; j++) {
                                        Unit unit = (Unit) opponents.elementAt(j);
                                        int power;
                                        if (Unit.pendingMoves[unit.row][unit.col] > 0
                                                && (power = Unit.computeTotalPower(unit)) < lowestPower) {
                                            lowestPower = power;
                                            actor.ally = unit;
                                        }
                                    }
                                }
                            }

                            // Cells holding 127 are reset to 0 once targets are chosen, so the
                            // tile search below and step 2's destination test see only ordinary
                            // reach values.
                            byte[][] moves = Unit.pendingMoves;

                            for (int row = 0; row < mapHeight; row++) {
                                for (int col = 0; col < mapWidth; col++) {
                                    if (moves[row][col] == 127) {
                                        moves[row][col] = 0;
                                    }
                                }
                            }

                            // A weight 2 piece never moves. The grid is cleared, and hintStep
                            // gains 2 here plus 1 at the end of the step, jumping from 1 to 4.
                            // Step 4 then fights the ally if one was found, or otherwise skips to
                            // step 6.
                            if (actor.weight == 2) {
                                clearDistanceGrid(Unit.pendingMoves, 0);
                                hintStep += 2;
                                if (actor.ally != null) {
                                    moveDelay = 6;
                                }
                            } else if (actor.ally == null && actor.getActionCode() != 2 && !actor.isActionMode35()) {
                                if (actor.weight == 0 && actor.getActionCode() != 2 && !actor.isActionMode35()) {
                                    // Finds the nearest opponent by Manhattan distance, |dc| +
                                    // |dr|; an opponent 2 columns and 3 rows away scores 5.
                                    int nearest = 10000;
                                    int opponentCount = opponents.size();

                                    for (int k = 0; k < opponentCount; k++) {
                                        Unit unit;
                                        int distance;
                                        if ((distance = Math.abs((unit = (Unit) opponents.elementAt(k)).col - actor.col)
                                                + Math.abs(unit.row - actor.row)) < nearest) {
                                            nearest = distance;
                                            actor.ally = unit;
                                        }
                                    }

                                    // No target in reach: head for the reachable tile closest to the nearest opponent
                                    if (actor.ally != null) {
                                        // Among tiles that are reachable and either walkable or
                                        // the piece's own tile, the one closest to that opponent
                                        // becomes the destination. ally is then cleared, so the
                                        // piece only moves this turn, and step 3 sends it to step
                                        // 6 without fighting.
                                        targetX = -1;
                                        targetY = -1;
                                        int closest = 10000;

                                        for (int col = 0; col < mapWidth; col++) {
                                            for (int row = 0; row < mapHeight; row++) {
                                                int distance;
                                                if (Unit.pendingMoves[row][col] > 0
                                                        && (Unit.target.col == col && Unit.target.row == row || isWalkableTile(col, row))
                                                        && (distance = Math.abs(actor.ally.col - col) + Math.abs(actor.ally.row - row))
                                                        < closest) {
                                                    closest = distance;
                                                    targetX = col;
                                                    targetY = row;
                                                }
                                            }
                                        }

                                        actor.ally = null;
                                        moveDelay = 6;
                                    }
                                } else {
                                    clearDistanceGrid(Unit.pendingMoves, 0);
                                }
                            } else {
                                // Every walkable tile whose distance to the ally lies within the
                                // action band is scored by Unit.scoreFormation; with no ally, all
                                // walkable tiles compete. Reach is not tested here, so step 2
                                // rejects a winner outside Unit.pendingMoves. Scores start at
                                // -6666, and the strict comparison keeps the first best tile in
                                // row order.
                                targetX = -1;
                                targetY = -1;
                                int rangeMin = Unit.minRange(actor.weaponId);
                                int rangeMax = Unit.maxRange(actor.weaponId);
                                int bestScore = -6666;

                                for (int row = 0; row < mapHeight; row++) {
                                    for (int col = 0; col < mapWidth; col++) {
                                        int distance;
                                        int score;
                                        if (isWalkableTile(col, row)
                                                && (actor.ally == null || (distance = Math.abs(col - actor.ally.col)
                                                        + Math.abs(row - actor.ally.row)) <= rangeMax && distance >= rangeMin)
                                                && (score = Unit.scoreFormation(actor, col, row)) > bestScore) {
                                            bestScore = score;
                                            targetX = col;
                                            targetY = row;
                                        }
                                    }
                                }

                                new StringBuffer("target_gx=").append(targetX).toString();
                                new StringBuffer("target_gy=").append(targetY).toString();
                                moveDelay = 6;
                            }

                            hintStep++;
                            break;
                        }
                        case 2:
                            // Step 2 accepts the destination only if it is set and reachable. It
                            // then builds the route and waits ten ticks before walking; otherwise
                            // the piece goes to step 6 after two ticks.
                            if (targetX >= 0 && targetY >= 0 && Unit.pendingMoves[targetY][targetX] > 0) {
                                Unit.setCursorPos(targetX, targetY);
                                currentPath = buildPath(Unit.target.col, Unit.target.row, targetX, targetY);
                                moveDelay = 10;
                                hintStep++;
                                break;
                            }
                            moveDelay = 2;
                            hintStep = 6;
                            break;
                        case 3: {
                            // Step 3 advances Unit.target along currentPath each tick. Both
                            // followPath and moveUnitToTile must report true before the piece
                            // counts as arrived.
                            boolean pathDone = followPath(Unit.target, currentPath);
                            boolean arrived = moveUnitToTile(Unit.target, Unit.target.col, Unit.target.row);
                            boolean finished;
                            if (pathDone && arrived) {
                                clearDistanceGrid(Unit.pendingMoves, 0);
                                finished = true;
                            } else {
                                finished = false;
                            }

                            if (finished) {
                                moveDelay = 5;
                                hintStep++;
                                // Mode 35 pieces never fight through steps 4 and 5. On ticks where
                                // Unit.isTurnMultipleOfThree holds, they collect targets around
                                // themselves for collectCards, and then they go to step 6.
                                if (Unit.target.isActionMode35()) {
                                    if (Unit.isTurnMultipleOfThree()) {
                                        candidates = collectTargets(Unit.target, true);
                                        collectCards(Unit.target, candidates);
                                    }

                                    moveDelay = 4;
                                    hintStep = 6;
                                    break;
                                }

                                if (Unit.target.ally == null) {
                                    moveDelay = 6;
                                    hintStep = 6;
                                }
                            }
                            break;
                        }
                        case 4:
                            // Step 4 moves the cursor to the ally and sets isAnimating for the ten
                            // ticks before step 5; pieces without an ally go to step 6.
                            if (Unit.target.ally == null) {
                                moveDelay = 4;
                                hintStep = 6;
                                break;
                            }
                            isAnimating = true;
                            Unit.setCursorUnit(Unit.target.ally);
                            moveDelay = 10;
                            hintStep++;
                            break;
                        case 5:
                            isAnimating = false;
                            // Mode 34 pieces gather units near the ally's tile for collectCards
                            // instead of fighting. Every other piece fights through resolveCombat,
                            // switching to screen 19 first when battleScenesEnabled is set.
                            if (Unit.target.isActionMode34()) {
                                candidates = findNearbyUnits(Unit.target, Unit.target.ally.col, Unit.target.ally.row);
                                collectCards(Unit.target, candidates);
                            } else {
                                if (battleScenesEnabled) {
                                    setScreen((byte) 19);
                                    resetCursor();
                                }

                                resolveCombat(false, Unit.target, Unit.target.ally);
                            }

                            moveDelay = 4;
                            hintStep++;
                            break;
                        case 6:
                            // Step 6 marks the piece done with flag 7 and moves on to the next
                            // piece. After the last piece, pieceIndex and moveDelay reset,
                            // screen 13 is requested, and reinforcements arrive according to stage
                            // and mode.
                            moveDelay = 2;
                            Unit.target.setFlag((byte) 7);
                            targetX = -1;
                            targetY = -1;
                            hintStep = 0;
                            if (++pieceIndex == pendingPieces.size()) {
                                pieceIndex = 0;
                                moveDelay = 0;
                                changeScreen((byte) 13);
                                // Reinforcements arriving at the end of the enemy turn
                                if (stage == 1) {
                                    // Reinforcements by stage: stage 1 spawns from unit 70 at two
                                    // tiles while mode is 6 to 8, with talk at mode 6. Stage 2
                                    // queues actions at modes 4 and 8. Stage 4 spawns at modes 3
                                    // and 4. Stage 5 brings units 26 to 33 at modes 2, 4 and 6.
                                    // Stage 6 spawns at modes 1 and 2, and stage 9 spawns four
                                    // units every turn from mode 10 on.
                                    if (mode >= 6 && mode <= 8) {
                                        Unit.spawnUnit(Unit.findById(70), 5, 19);
                                        Unit.spawnUnit(Unit.findById(70), 14, 19);
                                        if (mode == 6) {
                                            Scheduler.scheduleUnitInfo(74, 25, -1);
                                            Scheduler.scheduleUnitInfo(97, 26, -1);
                                        }
                                    }
                                } else if (stage == 2) {
                                    if (mode == 4) {
                                        Scheduler.addAction(0, 6, Unit.findById(100));
                                        Scheduler.scheduleUnitInfo(100, 41, -1);
                                    }

                                    if (mode == 8) {
                                        Scheduler.addAction(0, 6, Unit.findById(70));
                                        Scheduler.addAction(0, 6, Unit.findById(71));
                                        Scheduler.addAction(0, 6, Unit.findById(72));
                                        Scheduler.scheduleUnitInfo(70, 44, -1);
                                        Scheduler.scheduleUnitInfo(100, 45, -1);
                                        Scheduler.addLock(0, 3, Unit.findById(100));
                                    }
                                } else if (stage == 4) {
                                    if (mode == 3 || mode == 4) {
                                        Unit.spawnUnit(Unit.findById(70), 8, 19);
                                        Unit.spawnUnit(Unit.findById(70), 9, 19);
                                    }
                                } else if (stage == 5) {
                                    if (mode == 2 || mode == 4 || mode == 6) {
                                        Unit.spawnUnit(Unit.findById(26), 8, 1);
                                        Unit.spawnUnit(Unit.findById(27), 8, 2);
                                        Unit.spawnUnit(Unit.findById(28), 6, 2);
                                        Unit.spawnUnit(Unit.findById(29), 5, 2);
                                        Unit.spawnUnit(Unit.findById(30), 5, 14);
                                        Unit.spawnUnit(Unit.findById(31), 6, 14);
                                        Unit.spawnUnit(Unit.findById(32), 7, 14);
                                        Unit.spawnUnit(Unit.findById(33), 8, 14);
                                    }
                                } else if (stage == 6) {
                                    if (mode >= 1 && mode <= 2) {
                                        Unit.spawnUnit(Unit.findById(70), 19, 15);
                                        Unit.spawnUnit(Unit.findById(71), 19, 16);
                                        Unit.spawnUnit(Unit.findById(72), 19, 17);
                                    }
                                } else if (stage == 9 && mode >= 10) {
                                    Unit.spawnUnit(Unit.findById(distance(20, 47)), 1, 1);
                                    Unit.spawnUnit(Unit.findById(distance(50, 58)), 1, 2);
                                    Unit.spawnUnit(Unit.findById(distance(20, 47)), 18, 1);
                                    Unit.spawnUnit(Unit.findById(distance(50, 58)), 18, 2);
                                }

                                // The active array is rebuilt and reheaped after all spawns of
                                // this turn end, and this also happens when nothing was spawned.
                                Unit.rebuildActiveArray();
                                Unit.sort();
                            }
                            break;
                        default:
                            break;
                    }
                }

                centerOn(Unit.getCursorPixelX(), Unit.getCursorPixelY());
                return;
            }

            // Player turn: the turn ends once every active player unit has acted
            boolean allDone = true;
            int unitCount = Unit.units.size();

            // Only units with state 0 that are active and on team 0 count. The scan runs on every
            // tick, so each unit already marked done gets the trigger or reward check below again
            // on later ticks; tryTrigger and checkReward must cope with repeated calls.
            for (int i = 0; i < unitCount; i++) {
                Unit unit;
                if ((unit = (Unit) Unit.units.elementAt(i)).side == 0 && unit.active && unit.team == 0) {
                    if (!unit.hasFlag((byte) 7)) {
                        allDone = false;
                    } else {
                        // A done unit standing on a trigger tile first gets Scheduler.tryTrigger,
                        // and checkReward runs only when no trigger is there or tryTrigger returns
                        // false. In stage 6, ending on column 13, row 19 sets autoSave and queues
                        // string 82 once; autoSave later keeps stage 7 from being skipped.
                        if (!isTriggerCell(unit.col, unit.row)) {
                            if (unit.col == 13 && unit.row == 19 && (!autoSave && stage == 6)) {
                                autoSave = true;
                                Scheduler.queueDialog(6, TextResources.getString(82), 2, 0, 16776960, 16776960);
                            }

                            Scheduler.checkReward(unit);
                        } else if (!Scheduler.tryTrigger(unit.col, unit.row, true)) {
                            Scheduler.checkReward(unit);
                        }

                        Scheduler.markFinished(2);
                    }
                }
            }

            // When no active team 0 unit is left to act, the turn ends the same way as choosing
            // entry 29 in slot 1: screen 13 plus Scheduler.markFinished(4).
            if (allDone) {
                changeScreen((byte) 13);
                Scheduler.markFinished(4);
                return;
            }

            boolean selectUnit = false;
            // cursorOnUnit and Unit.lastHit come from the hover check at the end of the previous
            // tick. Mask 16 selects the unit under the cursor, or opens screen 1 on an empty tile.
            // Mask 1024 always opens screen 1, 524288 opens screen 17 for the hovered unit, and
            // 262144 calls selectNextEntity(true).
            if (consumePressed(16)) {
                if (!cursorOnUnit) {
                    changeScreen((byte) 1);
                } else {
                    Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row);
                    selectUnit = true;
                }
            } else if (consumePressed(1024)) {
                changeScreen((byte) 1);
            } else if (consumePressed(524288)) {
                if (cursorOnUnit) {
                    Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row);
                    setScreen((byte) 17);
                }
            } else if (consumePressed(262144)) {
                selectNextEntity(true);
            }

            // A selected unit that has not yet acted gets a fresh reach map: the grid is cleared,
            // flood-filled from the cursor tile with mp + 1, and screen 10 follows. A unit
            // already flagged 7 is selected, but nothing else happens.
            if (selectUnit && !Unit.target.hasFlag((byte) 7)) {
                Scheduler.markFinished(1);
                clearDistanceGrid(Unit.pendingMoves, 0);
                floodFill(Unit.pendingMoves, Unit.cursor.col, Unit.cursor.row, Unit.target.mp + 1, -1,
                        Unit.target.job, false);
                changeScreen((byte) 10);
            }
        } else {
            // Slot 13 calls beginTurn and requests screen 0. Phase 0 then raises mode and
            // elapsedDays and calls Unit.clearBonus for every unit not on team 2, while phase 2
            // clears team 2 units; Scheduler.queueScore(1) runs in every case.
            if (Unit.spawnSlot == 13) {
                beginTurn();
                changeScreen((byte) 0);
                if (phase == 0) {
                    mode++;
                    elapsedDays++;

                    for (int i = 0; i < Unit.units.size(); i++) {
                        Unit unit;
                        if ((unit = (Unit) Unit.units.elementAt(i)).team != 2) {
                            Unit.clearBonus(unit);
                        }
                    }
                } else if (phase == 2) {
                    for (int i = 0; i < Unit.units.size(); i++) {
                        Unit unit;
                        if ((unit = (Unit) Unit.units.elementAt(i)).team == 2) {
                            Unit.clearBonus(unit);
                        }
                    }
                }

                Scheduler.queueScore(1);
                return;
            }

            // Slot 18 also holds the script back (see the script guard). Masks 1 and 2 browse, and
            // 1024 or 16 apply Unit.target.changeJob(true) and return to screen 0.
            if (Unit.spawnSlot == 18) {
                if (!consumePressed(1024) && !consumePressed(16)) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                    }
                } else {
                    Unit.target.changeJob(true);
                    changeScreen((byte) 0);
                }
            } else if (Unit.spawnSlot == 1) {
                // Slot 1 acts on the entry under the cursor, as tested by isCursorOn, when 1024 or
                // 16 is pressed; 2048 backs out to screen 0. Entries 33 and 22 return at once, and
                // entry 29 ends the turn like the all-done check in slot 0.
                if (!consumePressed(1024) && !consumePressed(16)) {
                    if (consumePressed(2048)) {
                        changeScreen((byte) 0);
                    } else if (consumePressed(1)) {
                        handleLeftKey();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                    }
                } else if (isCursorOn(29)) {
                    changeScreen((byte) 13);
                    Scheduler.markFinished(4);
                } else {
                    if (isCursorOn(33)) {
                        loadTitleText();
                        changeScreen((byte) 0);
                        return;
                    }

                    if (isCursorOn(2)) {
                        setScreen((byte) 23);
                    } else if (isCursorOn(1)) {
                        setScreen((byte) 22);
                    } else if (isCursorOn(3)) {
                        setScreen((byte) 18);
                    } else if (isCursorOn(22)) {
                        changeScreen((byte) 9);
                        return;
                    }
                }
            } else if (Unit.spawnSlot == 19) {
                // tryTrigger runs with false on the target's tile. The unit is marked done and
                // play returns to screen 0 only on a tick where Unit.inBattle is clear.
                Scheduler.tryTrigger(Unit.target.col, Unit.target.row, false);
                if (!Unit.inBattle) {
                    Unit.target.setFlag((byte) 7);
                    changeScreen((byte) 0);
                }
            } else if (Unit.spawnSlot == 2) {
                // Left or right moves also clear confirmed. Mask 2048 calls Unit.commitMove on the
                // target when slot 10 stored a pending position, then returns to screen 10.
                // Entries 24 and 41 lead to screen 3, 23 to screen 19, and 25 to screen 17 for a
                // unit under the cursor. Entry 26 leads to screen 4, and 27 ends the unit's action
                // with flag 7.
                if (consumePressed(1)) {
                    handleLeftKey();
                    confirmed = false;
                } else if (consumePressed(2)) {
                    handleRightKey();
                    confirmed = false;
                } else if (!consumePressed(16) && !consumePressed(1024)) {
                    if (consumePressed(2048)) {
                        if (Unit.hasPick()) {
                            Unit.commitMove(Unit.target);
                        }

                        changeScreen((byte) 10);
                    }
                } else if (!isCursorOn(24) && !isCursorOn(41)) {
                    if (isCursorOn(23)) {
                        changeScreen((byte) 19);
                    } else if (isCursorOn(25)) {
                        if (cursorOnUnit && (Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row)) != null) {
                            setScreen((byte) 17);
                        }
                    } else if (isCursorOn(26)) {
                        changeScreen((byte) 4);
                    } else if (isCursorOn(27)) {
                        Unit.target.setFlag((byte) 7);
                        changeScreen((byte) 0);
                    }
                } else {
                    changeScreen((byte) 3);
                }
            } else if (Unit.spawnSlot == 3) {
                // The selected itemList entry is applied with Unit.applyAction. On success, screen
                // 12 follows, except for mode 35 actions, which gather targets around the actor
                // for collectCards and return to screen 0. refreshSelection runs every tick, even
                // while inputBlocked is set.
                if (!inputBlocked) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                        clearSelection();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                        clearSelection();
                    } else if (consumePressed(2048)) {
                        changeScreen((byte) 2);
                    } else if (consumePressed(1024) || consumePressed(16)) {
                        Unit actor = Unit.target;
                        if (Unit.applyAction((byte[]) itemList.elementAt(selectedIndex), actor)) {
                            if (actor.isActionMode35()) {
                                candidates = collectTargets(actor, true);
                                collectCards(Unit.target, candidates);
                                changeScreen((byte) 0);
                            } else {
                                changeScreen((byte) 12);
                            }
                        }
                    }
                }

                refreshSelection();
            } else if (Unit.spawnSlot == 17) {
                if (consumePressed(2048)) {
                    changeScreen((byte) 3);
                    return;
                }

                if (!consumePressed(1024)) {
                    consumePressed(16);
                }
            } else if (Unit.spawnSlot == 4) {
                if (consumePressed(1)) {
                    handleLeftKey();
                    confirmed = false;
                } else if (consumePressed(2)) {
                    handleRightKey();
                    confirmed = false;
                } else if (consumePressed(2048)) {
                    changeScreen((byte) 2);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    // Entry 17 rebuilds itemList from the target's mods: first the primary mods
                    // that pass isBattleAction, then the secondary mods, where ids 51 to 53 also
                    // need level 7 or more and hasExtraFor. An empty result shows string 106 and
                    // sets confirmed instead of opening screen 5.
                    if (isCursorOn(17)) {
                        itemList.removeAllElements();

                        for (int i = 0; i < Unit.target.actions.size(); i++) {
                            byte[] mod = (byte[]) Unit.target.actions.elementAt(i);
                            if (Unit.target.isBattleAction(mod[0])) {
                                itemList.addElement(mod);
                            }
                        }

                        for (int i = 0; i < Unit.target.commands.size(); i++) {
                            byte[] mod;
                            if ((mod = (byte[]) Unit.target.commands.elementAt(i))[0] >= 51 && mod[0] <= 53) {
                                if (Unit.target.level >= 7 && Unit.target.hasExtraFor(mod[0])) {
                                    itemList.addElement(mod);
                                }
                            } else if (Unit.target.isBattleAction(mod[0])) {
                                itemList.addElement(mod);
                            }
                        }

                        new StringBuffer("ST_MENU_GOODS=").append(itemList.size()).toString();
                        if (itemList.size() <= 0) {
                            confirmed = true;
                            showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        } else {
                            changeScreen((byte) 5);
                        }
                    } else if (isCursorOn(31)) {
                        changeScreen((byte) 20);
                    } else if (isCursorOn(30)) {
                        if (Unit.target.actions.size() > 0) {
                            changeScreen((byte) 6);
                        } else {
                            confirmed = true;
                            showMessage(TextResources.getString(111), screenWidth - 18, -1, -1, 2);
                        }
                    } else if (isCursorOn(32)) {
                        if (Unit.target.actions.size() + Unit.target.commands.size() > 0) {
                            changeScreen((byte) 8);
                        } else {
                            confirmed = true;
                            showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        }
                    }
                }
            } else if (Unit.spawnSlot == 8) {
                if (!inputBlocked) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                        clearSelection();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                        clearSelection();
                    } else if (consumePressed(2048)) {
                        changeScreen((byte) 4);
                    } else if (consumePressed(1024) || consumePressed(16)) {
                        // The chosen index is kept in aiMode because slot 9 removes
                        // itemList.elementAt(aiMode) after confirmation, so itemList must not
                        // change between the two screens.
                        aiMode = selectedIndex;
                        changeScreen((byte) 9);
                    }
                }

                refreshSelection();
            } else if (Unit.spawnSlot == 7) {
                if (!inputBlocked) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                        clearSelection();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                        clearSelection();
                    } else if (consumePressed(2048)) {
                        changeScreen((byte) 4);
                    } else if (consumePressed(1024) || consumePressed(16)) {
                        // Moves the selected mod from Unit.target to its ally, which slot 20
                        // paired. A cardTypeAt value below 41 sends it to the ally's primary list,
                        // and anything else to its secondary list. Each list holds at most 3; a
                        // full list shows string 57 and leaves both units unchanged.
                        Unit receiver;
                        if ((receiver = Unit.target.ally) == null) {
                            return;
                        }

                        if (itemList != null && itemList.size() > 0) {
                            if (cardTypeAt(selectedIndex) < 41) {
                                if (receiver.actions.size() >= 3) {
                                    Scheduler.queueDialog(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
                                    return;
                                }

                                byte[] mod = (byte[]) itemList.elementAt(selectedIndex);
                                Unit.target.removeMod(mod);
                                receiver.addAction(mod);
                                Unit.target.setFlag((byte) 7);
                                changeScreen((byte) 0);
                                Unit.setCursorUnit(Unit.target);
                            } else {
                                if (receiver.commands.size() >= 3) {
                                    Scheduler.queueDialog(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
                                    return;
                                }

                                byte[] mod = (byte[]) itemList.elementAt(selectedIndex);
                                Unit.target.removeMod(mod);
                                receiver.addCommand(mod);
                                Unit.target.setFlag((byte) 7);
                                changeScreen((byte) 0);
                                Unit.setCursorUnit(Unit.target);
                            }
                        }
                    }
                }

                refreshSelection();
            } else if (Unit.spawnSlot == 5) {
                // Slot 5 uses Unit.target.performAction on the selected entry, while slot 6 below
                // uses Unit.applyAction. In both, the unit is marked done only when the call
                // returns true.
                if (!inputBlocked) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                        clearSelection();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                        clearSelection();
                    } else if (consumePressed(2048)) {
                        changeScreen((byte) 4);
                    } else if ((consumePressed(1024) || consumePressed(16))
                            && Unit.target.performAction((byte[]) itemList.elementAt(selectedIndex))) {
                        Unit.target.setFlag((byte) 7);
                        changeScreen((byte) 0);
                    }
                }

                refreshSelection();
            } else if (Unit.spawnSlot == 6) {
                if (!inputBlocked) {
                    if (consumePressed(1)) {
                        handleLeftKey();
                        clearSelection();
                    } else if (consumePressed(2)) {
                        handleRightKey();
                        clearSelection();
                    } else if (consumePressed(2048)) {
                        changeScreen((byte) 4);
                    } else if ((consumePressed(1024) || consumePressed(16))
                            && Unit.applyAction((byte[]) itemList.elementAt(selectedIndex), Unit.target)) {
                        Unit.target.setFlag((byte) 7);
                        changeScreen((byte) 0);
                    }
                }

                refreshSelection();
            } else if (Unit.spawnSlot == 9) {
                // Slot 9 is a confirmation keyed on Unit.pendingSlot: 2048 or entry 7 go back to
                // that slot. Otherwise a pending slot 1 restarts through resetGame and screen 24,
                // and a pending slot 8 removes the mod stored in aiMode and returns to screen 4.
                if (consumePressed(1)) {
                    handleLeftKey();
                } else if (consumePressed(2)) {
                    handleRightKey();
                } else if (consumePressed(2048)) {
                    changeScreen(Unit.pendingSlot);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    if (isCursorOn(7)) {
                        changeScreen(Unit.pendingSlot);
                        return;
                    }

                    if (Unit.pendingSlot == 1) {
                        resetGame();
                        setScreen((byte) 24);
                        return;
                    }

                    if (Unit.pendingSlot == 8) {
                        Unit.target.removeMod((byte[]) itemList.elementAt(aiMode));
                        changeScreen((byte) 4);
                    }
                    return;
                }
            } else if (Unit.spawnSlot == 10) {
                // For units not on team 0, a press clears the grid and returns to screen 0.
                // Pressing on the unit's own tile holds position. On another walkable tile, the
                // cursor unit is placed there, the start tile is saved with Unit.setPick for
                // slot 2's cancel, the route is built, and screen 11 walks it.
                Scheduler.markFinished(3);
                if (!consumePressed(16) && !consumePressed(1024)) {
                    if (consumePressed(2048)) {
                        changeScreen((byte) 0);
                        Unit.setCursorUnit(Unit.target);
                    }
                } else {
                    Unit actor;
                    if ((actor = Unit.target).team != 0) {
                        clearDistanceGrid(Unit.pendingMoves, 0);
                        changeScreen((byte) 0);
                        return;
                    }

                    byte col = Unit.cursor.col;
                    byte row = Unit.cursor.row;
                    if (actor.col == col && actor.row == row) {
                        Unit.holdPosition();
                        changeScreen((byte) 2);
                    } else if (isWalkableTile(col, row)) {
                        Unit.setUnitPos(Unit.cursor, col, row);
                        Unit.setPick(Unit.target.col, Unit.target.row);
                        currentPath = buildPath(Unit.target.col, Unit.target.row, col, row);
                        changeScreen((byte) 11);
                    }
                }
            } else if (Unit.spawnSlot == 11) {
                // Walks Unit.target along currentPath with the same two-part arrival test as enemy
                // step 3, then opens screen 2.
                boolean pathDone = followPath(Unit.target, currentPath);
                boolean arrived = moveUnitToTile(Unit.target, Unit.target.col, Unit.target.row);
                if (pathDone && arrived) {
                    changeScreen((byte) 2);
                }
            } else {
                // Mask 1024 or 16 picks screen 19 (when battleScenesEnabled is set) or screen 0 and
                // then runs resolveCombat; 2048 goes back to screen 12.
                if (Unit.spawnSlot == 14) {
                    if (screenHeight > 150) {
                        Scheduler.markFinished(8);
                    }

                    if (!consumePressed(1024) && !consumePressed(16)) {
                        if (consumePressed(2048)) {
                            changeScreen((byte) 12);
                        }
                    } else {
                        if (battleScenesEnabled) {
                            setScreen((byte) 19);
                            resetCursor();
                        } else {
                            changeScreen((byte) 0);
                        }

                        resolveCombat(false, Unit.target, Unit.target.ally);
                    }

                    // dragOffset slides toward 0 by screenWidth >> 2 per tick and is clamped
                    // there: at width 128, from -100 it goes -68, -36, -4 and then 0. The return
                    // skips cursor movement and the hover check for this slot.
                    if ((dragOffset += screenWidth >> 2) > 0) {
                        dragOffset = 0;
                    }
                    return;
                }

                // The highlighted candidate and Unit.target are linked as each other's ally on
                // every tick, so the pairing always matches the highlight. Masks 2 or 8 step
                // forward and 4 or 1 step back, wrapping around. With 3 candidates, back from 0
                // gives (0 + 3 - 1) % 3 = 2, and forward from 2 gives (2 + 3 + 1) % 3 = 0.
                if (Unit.spawnSlot == 12) {
                    int candidateCount;
                    // markFinished(9) is issued while more than one candidate is offered, unless
                    // the target's job is 1 or 4.
                    if ((candidateCount = candidates.size()) > 1 && Unit.target.job != 1 && Unit.target.job != 4) {
                        Scheduler.markFinished(9);
                    }

                    Unit chosen = (Unit) candidates.elementAt(candidateIndex);
                    Unit.target.ally = chosen;
                    chosen.ally = Unit.target;
                    Unit.setCursorUnit(Unit.target.ally);
                    if (!consumePressed(2) && !consumePressed(8)) {
                        if (!consumePressed(4) && !consumePressed(1)) {
                            if (consumePressed(1024) || consumePressed(16)) {
                                // Action code 2 resolves here by Unit.target.weaponId: 36 and 37
                                // fight and return to screen 0, 38 also fights and adds a bonus,
                                // and 39 and 40 open screens 15 and 16. Mode 34 actions gather
                                // nearby units for collectCards, and anything else goes to screen
                                // 14, where combat is confirmed.
                                if (Unit.target != null && Unit.target.getActionCode() == 2) {
                                    switch (Unit.target.weaponId) {
                                        case 36:
                                        case 37:
                                            changeScreen((byte) 0);
                                            resolveCombat(false, Unit.target, Unit.target.ally);
                                            return;
                                        case 38:
                                            resolveCombat(false, Unit.target, Unit.target.ally);
                                            // atkDrop is set to 10 before it is added, so each run
                                            // adds exactly 10 to attack, whatever atkDrop held
                                            // before.
                                            chosen.atkDrop = 10;
                                            chosen.atk += chosen.atkDrop;
                                            Scheduler.queueDialog(6, new StringBuffer(String.valueOf(chosen.name))
                                                    .append(TextResources.getString(83)).toString(), 2, 0, 16777215, 16776960);
                                            changeScreen((byte) 0);
                                            return;
                                        case 39:
                                            changeScreen((byte) 15);
                                            return;
                                        case 40:
                                            changeScreen((byte) 16);
                                            break;
                                        default:
                                            break;
                                    }
                                    return;
                                }

                                if (Unit.target.isActionMode34()) {
                                    candidates = findNearbyUnits(Unit.target, Unit.target.ally.col, Unit.target.ally.row);
                                    collectCards(Unit.target, candidates);
                                    changeScreen((byte) 0);
                                    return;
                                }

                                changeScreen((byte) 14);
                                return;
                            }

                            if (consumePressed(2048)) {
                                Unit.setCursorUnit(Unit.target);
                                changeScreen((byte) 3);
                            }
                        } else {
                            candidateIndex = (byte) ((candidateIndex + candidateCount - 1) % candidateCount);
                        }
                    } else {
                        candidateIndex = (byte) ((candidateIndex + candidateCount + 1) % candidateCount);
                    }
                } else if (Unit.spawnSlot == 20) {
                    // Picks a receiver the same way as slot 12, then opens screen 7, where the mod
                    // transfer uses this pairing; 2048 returns to screen 4.
                    int candidateCount = candidates.size();
                    Unit chosen = (Unit) candidates.elementAt(candidateIndex);
                    Unit.target.ally = chosen;
                    chosen.ally = Unit.target;
                    Unit.setCursorUnit(Unit.target.ally);
                    if (!consumePressed(2) && !consumePressed(8)) {
                        if (!consumePressed(4) && !consumePressed(1)) {
                            if (consumePressed(1024) || consumePressed(16)) {
                                changeScreen((byte) 7);
                                return;
                            }

                            if (consumePressed(2048)) {
                                Unit.setCursorUnit(Unit.target);
                                changeScreen((byte) 4);
                            }
                        } else {
                            candidateIndex = (byte) ((candidateIndex + candidateCount - 1) % candidateCount);
                        }
                    } else {
                        candidateIndex = (byte) ((candidateIndex + candidateCount + 1) % candidateCount);
                    }
                } else if (Unit.spawnSlot == 16) {
                    if (consumePressed(2048)) {
                        changeScreen((byte) 12);
                        return;
                    }

                    if (consumePressed(1024) || consumePressed(16)) {
                        // The fight runs first, then the ally is moved to the cursor tile and the
                        // cursor follows it. A tile that fails isAdjacent shows string 84 and
                        // keeps this screen.
                        if (isAdjacent(Unit.cursor.col, Unit.cursor.row)) {
                            resolveCombat(false, Unit.target, Unit.target.ally);
                            moveUnitTo(Unit.target.ally.id, Unit.cursor.col, Unit.cursor.row);
                            Unit.setCursorPos(Unit.target.ally.col, Unit.target.ally.row);
                            changeScreen((byte) 0);
                        } else {
                            Scheduler.queueDialog(6, TextResources.getString(84), 2, 0, 16776960, 16776960);
                        }
                    }
                } else if (Unit.spawnSlot == 15) {
                    if (!inputBlocked) {
                        if (consumePressed(1)) {
                            handleLeftKey();
                            clearSelection();
                        } else if (consumePressed(2)) {
                            handleRightKey();
                            clearSelection();
                        } else if (consumePressed(2048)) {
                            changeScreen((byte) 12);
                        } else if (consumePressed(1024) || consumePressed(16)) {
                            // After the fight, Unit.getUses(skill[0]) is written into
                            // skill[1] of the selected entry. The byte array is changed in place,
                            // so any other holder of the same array sees the new value. The dialog
                            // shows string skill[0] + 166 followed by string 85.
                            resolveCombat(false, Unit.target, Unit.target.ally);
                            byte[] skill;
                            (skill = (byte[]) itemList.elementAt(selectedIndex))[1] = (byte) Unit.getUses(skill[0]);
                            Scheduler.queueDialog(6, new StringBuffer(String.valueOf(TextResources.getString(skill[0] + 166)))
                                    .append("\n").append(TextResources.getString(85)).toString(), 2, 0, 16776960, 16777215);
                            changeScreen((byte) 0);
                        }
                    }

                    refreshSelection();
                }
            }
        }

        // Cursor movement, one tile at a time once the cursor sits on the grid
        if (cursorActive) {
            // Pixel positions that are multiples of 24 mean the cursor sits exactly on a tile. One
            // direction is handled per tick, in the order 1, 2, 4, 8: mask 1 lowers the row, 2
            // raises it, 4 lowers the column and 8 raises it. Rows stay within 0 to mapHeight - 1
            // and columns within 0 to mapWidth - 1. A press at an edge still blocks the other
            // directions for that tick.
            if (Unit.cursor.pixelX % 24 == 0 && Unit.cursor.pixelY % 24 == 0) {
                if (!consumePressed(1) && !isLongPress(1)) {
                    if (!consumePressed(2) && !isLongPress(2)) {
                        if (!consumePressed(4) && !isLongPress(4)) {
                            if ((consumePressed(8) || isLongPress(8)) && Unit.cursor.col < mapWidth - 1) {
                                Unit.cursor.col++;
                                cursorMoved = true;
                            }
                        } else if (Unit.cursor.col > 0) {
                            Unit.cursor.col--;
                            cursorMoved = true;
                        }
                    } else if (Unit.cursor.row < mapHeight - 1) {
                        Unit.cursor.row++;
                        cursorMoved = true;
                    }
                } else if (Unit.cursor.row > 0) {
                    Unit.cursor.row--;
                    cursorMoved = true;
                }

                if (cursorMoved) {
                    cursorMoved = false;
                }
            }

            // moveUnitToTile runs every tick, so the cursor's pixel position catches up with its
            // tile after each move.
            moveUnitToTile(Unit.cursor, Unit.cursor.col, Unit.cursor.row);
        }

        Unit hovered;
        // The hover result is kept for the next tick. cursorOnUnit gates selection in slots 0 and 2,
        // and Unit.lastHit keeps the last unit seen even after the cursor leaves it.
        if ((hovered = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row)) != null) {
            Unit.lastHit = hovered;
            cursorOnUnit = true;
        } else {
            cursorOnUnit = false;
        }

        // centerOn runs last, after the cursor position has been updated for this tick.
        centerOn(Unit.getCursorPixelX(), Unit.getCursorPixelY());
    }

/*
 * Drives one game canvas's battle and menu screens, keeping nearly all UI and battle state in
 * static fields that the canvas and other classes read and change. changeScreen stores the new screen
 * in Unit.spawnSlot (the old one goes to Unit.pendingSlot) and then calls buildMenuItems, which
 * reads that slot to fill menuItems and place the list. Combat runs from resolveCombat through
 * applyAttack. applyAttack rolls the hit, queues a Scheduler event carrying the result, and
 * canPlayCard ends the exchange once a unit's total reaches zero. The acting unit is
 * Unit.target and its target is that unit's ally field; saveGame writes a save over
 * several calls, paced by frameCounter.
 */

    private static Image[] spriteImages;
    private static Image[] cursorAnimFrames;
    private static Image dialogImage;

	/**
	 * Makes the unit current only if it has primary mods, then checks the first one. When that
	 * mod's second byte is zero or less, a dialog is queued showing its name (string 166 plus byte
	 * 0) followed by string 86, and the mod is removed. Unit.clearBonus runs on every call,
	 * including when unit is null or has no mods.
	 */
	private static void drawCard(Unit unit) {
		if (unit != null && unit.actions.size() > 0) {
			Unit.target = unit;
			byte[] cardData;
			if ((cardData = (byte[]) unit.actions.elementAt(0)) != null
					&& cardData[1] <= 0) {
				Scheduler.queueDialog(
						6,
						((new StringBuffer())
								.append(TextResources.getString(cardData[0] + 166))
								.append(TextResources.getString(86))).toString(),
						2, 0, 0xffffff, -1);
				unit.removeMod(cardData);
			}
		}
		Unit.clearBonus(unit);
	}

	/**
	 * Returns true once moveLeft plus the supplied total is zero or less. For example, moveLeft 2
	 * with -2 gives 0, so it returns true. On true, Scheduler is disabled for a unit not on team
	 * 2, or enabled in hard mode for team 2. On false, both flags are reset to enabled, non-hard.
	 * Callers stop the exchange on true.
	 */
	private static boolean canPlayCard(Unit unit, int actionPoints) {
		if (unit.moveLeft + actionPoints <= 0) {
			if (unit.team != 2) {
				Scheduler.enabled = false;
			} else {
				Scheduler.enabled = true;
				Scheduler.hardMode = true;
			}
			return true;
		}
		Scheduler.enabled = true;
		Scheduler.hardMode = false;
		return false;
	}

	/**
	 * Decides whether target can strike back at attacker; the range bounds come from the target's
	 * own action. With always false, it returns false when attacker is hostile to target, when
	 * target's action code is 2, or when either unit is in mode 34 or 35. Otherwise it returns
	 * true only if the Manhattan distance lies inside the range, inclusive. For example, cells
	 * (2,3) and (4,4) are 3 apart, which fails a range of 1 to 2.
	 */
	private static boolean isInRange(Unit attacker, Unit target, boolean always) {
		if (always) {
			return true;
		}
		if (isAlly(attacker, target)) {
			return false;
		}
		if (target.getActionCode() == 2) {
			return false;
		}
		if (!target.isActionMode34() && !target.isActionMode35()) {
			if (!attacker.isActionMode34() && !attacker.isActionMode35()) {
				int minRange = Unit.minRange(target.weaponId);
				int maxRange = Unit.maxRange(target.weaponId);
				int dist = Math.abs(attacker.col - target.col)
						+ Math.abs(attacker.row - target.row);
				return dist >= minRange && dist <= maxRange;
			}
			return false;
		}
		return false;
	}

	/**
	 * The attacker always strikes first, the defender second.
	 */
	private void resolveCombat(boolean forced, Unit attacker, Unit defender) {
		int startX = 15;
		// Centers the fixed start x on wide screens; a width of 240 gives 15 + (64 >> 1) = 47.
		if (screenWidth > 176) {
			startX += screenWidth - 176 >> 1;
		}
		int startY = centerY + 18;
		// The boss intro plays at most once per set of battleOver, because the flag is cleared
		// afterwards. Stages with no branch here show nothing but still clear it.
		if (battleOver && (attacker.isBoss() || defender.isBoss())) {
			if (stage == 0) {
				showUnitInfo(96, 9);
			}
			if (stage == 1) {
				showUnitInfo(97, 27);
			}
			if (stage == 2) {
				showUnitInfo(100, 43);
			}
			if (stage == 4) {
				showUnitInfo(98, 66);
			}
			if (stage == 5) {
				showUnitInfo(98, 78);
			}
			if (stage == 8) {
				showUnitInfo(100, 97);
			}
			if (stage == 9) {
				showUnitInfo(100, 105);
			}
			battleOver = false;
		}
		int damageDealt = 0;
		int damageReceived = 0;
		int iterations = 1;
		// A forced fight repeats up to 20 rounds but still stops early through canPlayCard; forced
		// also makes every isInRange check pass.
		if (forced) {
			iterations = 20;
		}
		int attackerStrikes = 1;
		int defenderStrikes = 1;
		// Units whose action is a spell strike twice per turn in each phase below.
		if (attacker.isMagicWeapon()) {
			attackerStrikes = 2;
		}
		if (defender.isMagicWeapon()) {
			defenderStrikes = 2;
		}
		// Each round has four phases: attacker strikes, defender counters if in range, attacker
		// strikes again if Unit.canAttack allows it, defender strikes again if both checks pass.
		// Damage totals add up across rounds, so canPlayCard sees the running total, not a single
		// hit.
		for (int round = 0; round < iterations; round++) {
			for (int strike = 0; strike < attackerStrikes; strike++) {
				damageDealt += applyAttack(attacker, defender, startX, startY,
						true);
				// An attacker with action code 2 acts once and stops; the Scheduler flags are
				// reset here because canPlayCard is skipped on this path.
				if (attacker.getActionCode() == 2) {
					Scheduler.enabled = true;
					Scheduler.hardMode = false;
					return;
				}
				if (canPlayCard(defender, damageDealt)) {
					return;
				}
			}
			if (isInRange(attacker, defender, forced)) {
				for (int strike = 0; strike < defenderStrikes; strike++) {
					damageReceived += applyAttack(defender, attacker, startX,
							startY, true);
					if (canPlayCard(attacker, damageReceived)) {
						return;
					}
				}
			}
			if (Unit.canAttack(attacker, defender)) {
				for (int strike = 0; strike < attackerStrikes; strike++) {
					damageDealt += applyAttack(attacker, defender, startX,
							startY, true);
					if (canPlayCard(defender, damageDealt)) {
						return;
					}
				}
			}
			if (Unit.canAttack(defender, attacker)
					&& isInRange(attacker, defender, forced)) {
				for (int strike = 0; strike < defenderStrikes; strike++) {
					damageReceived += applyAttack(defender, attacker, startX,
							startY, true);
					if (canPlayCard(attacker, damageReceived)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Does nothing when targets is null or empty. Otherwise the current unit's target defaults to
	 * the first element when it is unset, one unforced combat with that target is resolved, and
	 * then attacker hits every target passively. Those passive hits use x 15, not the widened
	 * start x.
	 */
	private void collectCards(Unit attacker, Vector targets) {
		if (targets != null && targets.size() > 0) {
			if (Unit.target.ally == null) {
				Unit.target.ally = (Unit) targets.elementAt(0);
			}
			resolveCombat(false, Unit.target,
					Unit.target.ally);
			int y = centerY + 18;
			for (int i = 0; i < targets.size(); i++) {
				applyAttack(attacker, (Unit) targets.elementAt(i), 15, y, false);
			}
			return;
		}
	}

	/**
	 * Returns the damage dealt, or 0 without queuing anything when the attacker's action is 0. The
	 * active flag marks a turn-spending strike: only then can a forced hit happen and an action be
	 * consumed. Passive calls still roll to hit.
	 */
	private int applyAttack(Unit attacker, Unit defender, int startX,
			int startY, boolean active) {
		if (attacker.weaponId == 0) {
			return 0;
		}
		boolean forced = false;
		int damage = 0;
		if (active) {
			// Mode 34 or 35 attackers never force a hit. Screen 11 forces a hit whenever playing
			// is off. Any other case compares distance(1, 100) with eva for action code 2, or
			// with Unit.getDodgeChance otherwise.
			if (attacker.isActionMode35() || attacker.isActionMode34()) {
				forced = false;
			} else if (!playing && screenState == 11) {
				forced = true;
			} else {
				int dodgeChance = distance(1, 100);
				forced = attacker.getActionCode() == 2 ? dodgeChance <= attacker.eva
						: dodgeChance <= Unit.getDodgeChance(attacker);
			}
		}
		boolean hit;
		// A forced hit skips the hit roll. Action code 2 always hits, and other codes hit when
		// distance(1, 100) is at most Unit.getHitChance.
		if (forced) {
			hit = true;
		} else {
			int hitChance = distance(1, 100);
			hit = attacker.getActionCode() == 2 ? true
					: hitChance <= Unit.getHitChance(attacker, defender);
		}
		if (hit) {
			damage = Unit.getDamageOutcome(attacker, defender, forced);
		}
		Scheduler evt;
		// Event kind 28 marks an active strike and 29 a passive one. The event is added before its
		// fields are set, so the same object in the queue holds the final values.
		if (active) {
			attacker.consumeAction(0);
			evt = new Scheduler((byte) 28);
		} else {
			evt = new Scheduler((byte) 29);
		}
		Scheduler.events.addElement(evt);
		evt.rounds = damage;
		evt.target = attacker;
		evt.partner = defender;
		evt.quick = hit;
		evt.alt = forced;
		evt.kind = (byte) attacker.getActionCode();
		Scheduler.startX = startX;
		Scheduler.startY = startY;
		// Only screen 19 places the pair facing each other, with team 2 on the right. With width
		// 128 and start x 15, a team 2 attacker sits at 113 and its defender at 15.
		if (screenState == 19) {
			if (attacker.team == 2) {
				attacker.pixelX = screenWidth - startX;
				defender.pixelX = startX;
				attacker.pixelY = startY;
				defender.pixelY = startY;
			} else {
				attacker.pixelX = startX;
				defender.pixelX = screenWidth - startX;
				attacker.pixelY = startY;
				defender.pixelY = startY;
			}
		}
		return damage;
	}

	/**
	 * Leaves cursorActive, commands, menu items and targets in the state the new screen expects.
	 * Unit.spawnSlot must be set before the switch because buildMenuItems reads it to pick the
	 * list.
	 */
	private void changeScreen(byte screen) {
		isAnimating = false;
		switch (Unit.spawnSlot) {
		case 14:
			isAnimating = false;
			break;

		default:
			break;
		}
		clearKeys();
		clearCommands();
		Unit.pendingSlot = Unit.spawnSlot;
		Unit.spawnSlot = screen;
		switch (screen) {
		// Outside phase 0, screen 0 turns the cursor on but sets no commands.
		case 0:
			cursorActive = true;
			if (phase == 0) {
				setCommands(TextResources.getString(6), null);
				return;
			}
			break;
		case 1:
		case 9:
			buildMenuItems(10, 0);
			cursorActive = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 2:
			cursorActive = false;
			confirmed = false;
			buildMenuItems(0, 10);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 3:
			cursorActive = false;
			buildMenuItems(0, 10);
			clearSelection();
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 4:
			cursorActive = false;
			buildMenuItems(0, 10);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 5:
			selectedIndex = 0;
			clearSelection();
			cursorActive = false;
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// The list for screen 6 is built from the primary mods directly, so itemList is filled
		// after it only for later use.
		case 6:
			cursorActive = false;
			buildMenuItems(0, 10);
			itemList.removeAllElements();
			for (int i = 0; i < Unit.target.actions.size(); i++) {
				byte[] item = (byte[]) Unit.target.actions
						.elementAt(i);
				itemList.addElement(item);
			}
			clearSelection();
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// itemList must hold both mod lists before buildMenuItems, because screens 7 and 8 read
		// their names from it; primary mods come first, so indexes below the primary count are
		// primary.
		case 7:
		case 8:
			itemList.removeAllElements();
			for (int i = 0; i < Unit.target.actions.size(); i++) {
				byte[] item = (byte[]) Unit.target.actions
						.elementAt(i);
				itemList.addElement(item);
			}
			for (int i = 0; i < Unit.target.commands.size(); i++) {
				byte[] item = (byte[]) Unit.target.commands
						.elementAt(i);
				itemList.addElement(item);
			}

			(new StringBuffer()).append("ST_MENU_GOODS=")
					.append(itemList.size()).toString();
			selectedIndex = 0;
			clearSelection();
			cursorActive = false;
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 10:
		case 16:
		case 17:
			cursorActive = true;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 11:
			cursorActive = false;
			return;

		// Targets are searched with the acting unit's own range bounds, with the last argument
		// false only for action code 2. If nothing is found, the previous ally and candidateIndex
		// are kept.
		case 12:
			cursorActive = false;
			isAnimating = true;
			int minRange = Unit.minRange(Unit.target.weaponId);
			int maxRange = Unit.maxRange(Unit.target.weaponId);
			int actionCode;
			if ((actionCode = Unit.target.getActionCode()) == 2) {
				candidates = findUnitsInRange(Unit.target, minRange,
						maxRange, false);
			} else {
				candidates = findUnitsInRange(Unit.target, minRange,
						maxRange, true);
			}
			if (candidates != null && candidates.size() > 0) {
				Unit.target.ally = (Unit) candidates.elementAt(0);
				candidateIndex = 0;
			}
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 13:
			cursorActive = false;
			dialogActive = false;
			return;

		case 14:
			cursorActive = false;
			isAnimating = true;
			cursorOnUnit = false;
			setScrollTarget(-centerX, 0);
			buildStatTexts((byte) 3, Unit.target);
			buildStatTexts((byte) 4, Unit.target.ally);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// Reads the ally's primary mods, so it needs a non-null ally, normally the one chosen on
		// screen 12 or 20.
		case 15:
			cursorActive = false;
			itemList.removeAllElements();
			for (int i = 0; i < Unit.target.ally.actions.size(); i++) {
				byte[] item = (byte[]) Unit.target.ally.actions
						.elementAt(i);
				itemList.addElement(item);
			}
			selectedIndex = 0;
			clearSelection();
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 18:
			buildMenuItems(10, 0);
			cursorActive = false;
			setCommands(TextResources.getString(6), null);
			return;

		// Range 1 to 1 limits the candidates to units at Manhattan distance 1.
		case 20:
			cursorActive = false;
			isAnimating = true;
			if ((candidates = findUnitsInRange(Unit.target, 1, 1,
					false)) != null && candidates.size() > 0) {
				Unit.target.ally = (Unit) candidates.elementAt(0);
				candidateIndex = 0;
			}
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		default:
			cursorActive = false;
			break;
		}
	}

	/**
	 * Also scrolls to (x, y) first. The item list depends on Unit.spawnSlot; the list position
	 * depends on the same slot.
	 */
	private void buildMenuItems(int x, int y) {
		setScrollTarget(x, y);
		Vector items = new Vector();
		switch (Unit.spawnSlot) {
		case 1:
			for (int i = 0; i < menu.menuStrings.length; i++) {
				items.addElement(menu.menuStrings[i]);
			}

			break;

		case 2:
			for (int i = 0; i < menu.buttonStrings.length; i++) {
				// String 24 is listed only if canSelect allows it, and for action code 2 it is
				// swapped for string 41.
				if (menu.buttonStrings[i].equals(TextResources.strings[24])) {
					if (!canSelect(Unit.target)) {
						continue;
					}
					int actionCode;
					if ((actionCode = Unit.target.getActionCode()) == 2) {
						items.addElement(TextResources.strings[41]);
						continue;
					}
				}
				// String 23 is listed only when Scheduler.tryTrigger succeeds at the acting unit's
				// cell; every other button is always listed.
				if (!menu.buttonStrings[i]
						.equals(TextResources.strings[23])
						|| Unit.target != null
						&& Scheduler
								.tryTrigger(Unit.target.col,
										Unit.target.row, true)) {
					items.addElement(menu.buttonStrings[i]);
				}
			}

			break;

		case 3:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 4:
			for (int i = 0; i < menu.statusStrings.length; i++) {
				// String 31 is listed only if the unit has any mods and an adjacent unit exists.
				// As a side effect, this replaces candidates with the adjacent units.
				if (!menu.statusStrings[i].equals(TextResources.strings[31])
						|| Unit.target.actions.size()
								+ Unit.target.commands.size() > 0
						&& (candidates = findUnitsInRange(
								Unit.target, 1, 1, false)) != null
						&& candidates.size() > 0) {
					items.addElement(menu.statusStrings[i]);
				}
			}

			break;

		case 5:
		case 7:
		case 8:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 6:
			for (int i = 0; i < Unit.target.actions.size(); i++) {
				byte[] card = (byte[]) Unit.target.actions
						.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			break;

		case 9:
			for (int i = 0; i < menu.mapStrings.length; i++) {
				items.addElement(menu.mapStrings[i]);
			}

			break;

		case 15:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 18:
			for (int i = 0; i < menu.optionStrings.length; i++) {
				items.addElement(menu.optionStrings[i]);
			}

			break;

		default:
			break;
		}
		menuItems = new String[items.size()];
		items.copyInto(menuItems);
		int menuWidth = 8 + measureMenuWidth();
		Unit targeted = Unit.target;
		switch (Unit.spawnSlot) {
		case 1:
		case 9:
		case 15:
		case 18:
			// Centered panel, at least centerX wide, widened to the text width only while that
			// stays below the screen width. With width 128, centerX 64 and text 90, x is (128 -
			// 90) >> 1 = 19.
			int boxW = centerX;
			if (menuWidth < screenWidth && menuWidth > boxW) {
				boxW = menuWidth;
			}
			int boxTop = centerY >> 1;
			setupList(x = screenWidth - boxW >> 1, boxTop, boxW,
					centerY, menuItems, null, -1, -1, -1, -1, null);
			return;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// Unit menus sit 5 pixels from the right edge when the unit's shaken x is past
			// centerX, and 5 from the left otherwise.
			if (targeted.pixelX + shakeX > centerX) {
				setupList(screenWidth - menuWidth - 5, 5, menuWidth, centerY,
						menuItems, null, -1, -1, -1, -1, null);
			} else {
				setupList(5, 5, menuWidth, centerY, menuItems, null, -1, -1, -1,
						-1, null);
			}
			break;

		default:
			break;
		}
	}

	private void showPanel(int y, boolean b) {

		// keep the list below the header lines; the overlap is taken off its height
		int gap = 0;
		if (y < 2 * lineHeight + 2) {
			gap = 2 * lineHeight + 2 - y;
			y = 2 * lineHeight + 2;
		}

		Vector items = new Vector();
		switch (currentMenu) {
		case 2:
			for (int i = 0; i < menu.systemStrings.length; i++) {
				items.addElement(menu.systemStrings[i]);
			}

			break;

		case 3:
			for (int i = 0; i < menu.promptStrings.length; i++) {
				items.addElement(menu.promptStrings[i]);
			}

			break;

		// Replaces itemList with a fresh selection for the current stage and filter, so any list
		// copied in by changeScreen is lost here.
		case 5:
			itemList.removeAllElements();
			itemList = Unit.getShopItems(stage, filterFlag);
			for (int i = 0; i < itemList.size(); i++) {
				items.addElement(TextResources.strings[cardTypeAt(i) + 166]);
			}

			break;

		case 6:
		case 11:
			for (int i = 0; i < Unit.actionQueue.size(); i++) {
				byte[] card = (byte[]) Unit.actionQueue.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			break;

		case 8:
			for (int i = 0; i < menu.mapStrings.length; i++) {
				items.addElement(menu.mapStrings[i]);
			}

			break;

		// Two entries: string 45 and the help topic name at 132 plus helpTopic.
		case 10:
			items.addElement(TextResources.getString(45));
			items.addElement(TextResources.strings[helpTopic + 132]);
			break;
		case 12:
			for (int i = 0; i < selectedUnit.actions.size(); i++) {
				byte[] card = (byte[]) selectedUnit.actions.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			for (int i = 0; i < selectedUnit.commands.size(); i++) {
				byte[] card = (byte[]) selectedUnit.commands.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}
			break;

		default:
			break;
		}
		menuItems = new String[items.size()];
		items.copyInto(menuItems);

		int listwidth = 8 + measureMenuWidth();
		int listheight = y;
		int x;
		int width;
		int height;
		// b picks the left edge (x 4) over the right edge. Height comes from the camp image, or
		// centerY without one, less 4 and less any overlap taken by the header shift.
		if (!b) {
			x = screenWidth - listwidth - 4;
			width = listwidth;
			if (campImage == null) {
				height = centerY;
				height -= 4;
			} else {
				height = campImage.getHeight();
				height -= 4;
			}
		} else {
			x = 4;
			width = listwidth;
			if (campImage == null) {
				height = centerY;
				height -= 4;
			} else {
				height = campImage.getHeight();
				height -= 4;
			}
		}
		height -= gap;
		// Clips the list so it ends above the bottom line. For example, with screen height 128,
		// line height 12, top 30 and height 90, the bottom 120 exceeds 112, so height becomes 82.
		if (listheight + height > screenHeight - lineHeight - 4) {
			height = screenHeight - lineHeight - 4 - listheight;
		}
		switch (currentMenu) {
		case 2:
		case 8:
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 3:
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 5:
		case 6:
			if (width < centerX) {
				width = centerX;
			}
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 10:
		case 11:
		case 12:
			x = screenWidth - listwidth >> 1;
			y = 2 + listheight;
			setupList(x, y, listwidth, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		// Unlisted menus get no list placed, though menuItems has already been replaced.
		default:
			return;
		}
	}

	/**
	 * Keys 1024 or 16 write the summary record 0, ignoring any failure, then leave for state 32
	 * with client type 3 and skip the pause toggle that frame. Keys 1 or 2 toggle pause.
	 */
	private void handleKeys() {
		if (consumePressed(1024) || consumePressed(16)) {
			helpScrollX = 0;
			try {
				writeRecord("slg", 0, saveState());
			} catch (Exception _ex) {
			}
			setScreen((byte) 32);
			NetworkGameClient.clientType = 3;
			return;
		}
		if (consumePressed(1) || consumePressed(2)) {
			paused = !paused;
		}
	}

	/**
	 * Call once per frame. With frameCounter at 0, the first call only raises it to 10, the next
	 * writes the save, and the call that finds 100 changes to state 22. saveSlot is read at entry
	 * so selectedIndex returns to the slot on exit.
	 */
	private void saveGame() {
		byte returnScreen = saveSlot;
		if (frameCounter == 10) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Field order here is the record format, and a reader must follow it exactly.
				// writeByte keeps only the low 8 bits, so counts and byte fields must fit in a
				// byte to read back unchanged.
				dos.writeByte(Unit.cursor.col);
				dos.writeByte(Unit.cursor.row);
				dos.writeBoolean(autoSave);
				dos.writeBoolean(battleOver);
				dos.writeBoolean(helpShown);
				dos.writeByte(deadCount);
				dos.writeShort(elapsedDays);
				dos.writeByte(difficultyLevel);
				dos.writeInt(Scheduler.finishedFlags);
				dos.writeByte(stage);
				dos.writeByte(mode);
				dos.writeInt(Unit.funds);
				dos.writeInt(Scheduler.rewardFlags);
				dos.writeInt(Scheduler.triggerFlags);
				dos.writeByte(Unit.actionQueue.size());
				int queueSize = Unit.actionQueue.size();
				for (int i = 0; i < queueSize; i++) {
					byte[] ev = (byte[]) Unit.actionQueue.elementAt(i);
					dos.writeByte(ev[0]);
					dos.writeByte(ev[1]);
				}

				dos.writeByte(Unit.units.size());
				int unitCount = Unit.units.size();
				for (int i = 0; i < unitCount; i++) {
					Unit unit = (Unit) Unit.units.elementAt(i);
					dos.writeByte(unit.id);
					dos.writeByte(unit.job);
					dos.writeByte(unit.level);
					dos.writeByte(unit.exp);
					dos.writeByte(unit.team);
					dos.writeByte(unit.atk);
					dos.writeByte(unit.spd);
					dos.writeByte(unit.mag);
					dos.writeByte(unit.res);
					dos.writeByte(unit.maxHp);
					dos.writeByte(unit.moveLeft);
					dos.writeByte(unit.eva);
					dos.writeByte(unit.maxMp);
					dos.writeByte(unit.weaponId);
					dos.writeInt(unit.abilityMask);
					dos.writeByte(unit.status);
					dos.writeBoolean(unit.active);
					dos.writeByte(unit.col);
					dos.writeByte(unit.row);
					dos.writeByte(unit.bonusB);
					dos.writeByte(unit.def);
					dos.writeByte(unit.atkDrop);
					dos.writeByte(unit.weight);
					dos.writeShort(unit.useCount);
					dos.writeByte(unit.actions.size());
					for (int j = 0; j < unit.actions.size(); j++) {
						byte[] card = (byte[]) unit.actions.elementAt(j);
						dos.writeByte(card[0]);
						dos.writeByte(card[1]);
					}

					dos.writeByte(unit.commands.size());
					for (int j = 0; j < unit.commands.size(); j++) {
						byte[] card = (byte[]) unit.commands.elementAt(j);
						dos.writeByte(card[0]);
						dos.writeByte(card[1]);
					}

				}

				byte[] data = bos.toByteArray();
				dos.close();
				// Game data goes in record saveSlot + 1, keeping record 0 for the summary. The
				// summary is written after progressRecords is updated so it includes this slot.
				// Any exception skips the rest of the write without a message.
				writeRecord("slg", saveSlot + 1, data);
				progressRecords[saveSlot][0] = 1;
				progressRecords[saveSlot][1] = stage;
				progressRecords[saveSlot][2] = mode;
				writeRecord("slg", 0, saveState());
			} catch (Exception e) {
			}
		}
		if (frameCounter == 100) {
			setScreen((byte) 22);
			selectedIndex = returnScreen;
			return;
		}
		if ((frameCounter += 10) >= 100) {
			frameCounter = 100;
		}
	}

/*
 * Runs the map screen of a turn-based tile game on a Nokia full-screen canvas: it restores a saved
 * game over several calls, loads tile images, keeps a scroll offset that follows units, and moves
 * units along paths. Movement runs in three stages: floodFill writes the movement left on each
 * tile into Unit.pendingMoves, buildPath walks that grid back from a destination into a list of
 * tile steps, and followPath with moveUnitToTile advance a unit along those steps a few pixels per
 * call. State is shared through static fields here and in Unit and Scheduler. Unit.target
 * must be set before floodFill, getMoveCost or isWalkableTile run, because they read it.
 * getTileType turns the codes in mapTiles into terrain types, which drive move costs and tile
 * loading.
 */

    private static int textOffset;
    private static int textWidth;
    public static byte subState;
    public static boolean ready;
    private static byte previousChapter;
    public static int mapHeight;
    public static int mapWidth;
    /**
     * Map size in pixels, compared with the screen size to clamp shakeX and shakeY.
     */
    
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Steps from buildPath as short[]{col, row}, starting at the unit's own tile; followPath
     * removes them from the front.
     */
    
    private static Vector movePath;
    public static Vector targets = new Vector();

    // Restores a saved game step by step, driven by the loading progress.
    private void loadGameStep() {
        // At step 10 the whole record is parsed. The read order must match the writer exactly,
        // because the stream has no field markers and one byte of shift misreads every later
        // field. previousChapter is saved first so that step 50 can tell whether the chapter
        // changed.
        if (frameCounter == 10) {
            previousChapter = stage;
            try {
                byte[] data = readRecord("slg", saveSlot + 1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                Unit.resetUnitRegistry(true);
                Unit.cursor.col = stream.readByte();
                Unit.cursor.row = stream.readByte();
                autoSave = stream.readBoolean();
                battleOver = stream.readBoolean();
                helpShown = stream.readBoolean();
                deadCount = stream.readByte();
                elapsedDays = stream.readShort();
                difficultyLevel = stream.readByte();
                Scheduler.finishedFlags = stream.readInt();
                stage = stream.readByte();
                mode = stream.readByte();
                Unit.funds = stream.readInt();
                Scheduler.rewardFlags = stream.readInt();
                Scheduler.triggerFlags = stream.readInt();
                // Inventory entries are two-byte pairs. Counts are signed bytes, so a stored count
                // above 127 reads as negative and the loop runs zero times.
                byte inventoryCount = stream.readByte();
                for (byte n = 0; n < inventoryCount; n++) {
                    byte[] entry = {stream.readByte(), stream.readByte()};
                    Unit.actionQueue.addElement(entry);
                }
                byte unitCount = stream.readByte();
                for (byte n = 0; n < unitCount; n++) {
                    // Each unit record is a fixed run of fields followed by two counted lists of
                    // byte pairs, one for items and one for skills.
                    Unit unit = new Unit((byte) 0);
                    unit.id = stream.readByte();
                    unit.job = stream.readByte();
                    unit.level = stream.readByte();
                    unit.exp = stream.readByte();
                    unit.team = stream.readByte();
                    unit.atk = stream.readByte();
                    unit.spd = stream.readByte();
                    unit.mag = stream.readByte();
                    unit.res = stream.readByte();
                    unit.maxHp = stream.readByte();
                    unit.moveLeft = stream.readByte();
                    unit.eva = stream.readByte();
                    unit.maxMp = stream.readByte();
                    unit.weaponId = stream.readByte();
                    unit.abilityMask = stream.readInt();
                    unit.status = stream.readByte();
                    unit.active = stream.readBoolean();
                    unit.col = stream.readByte();
                    unit.row = stream.readByte();
                    unit.bonusB = stream.readByte();
                    unit.def = stream.readByte();
                    unit.atkDrop = stream.readByte();
                    unit.weight = stream.readByte();
                    unit.useCount = stream.readShort();
                    byte itemCount = stream.readByte();
                    for (int i = 0; i < itemCount; i++) {
                        byte[] entry = {stream.readByte(), stream.readByte()};
                        unit.actions.addElement(entry);
                    }
                    byte skillCount = stream.readByte();
                    for (int i = 0; i < skillCount; i++) {
                        byte[] entry = {stream.readByte(), stream.readByte()};
                        unit.commands.addElement(entry);
                    }
                    // Values that can be derived are rebuilt, not read. An equipped item the unit
                    // cannot equip is reset to 0 before updateCost runs, so no unit keeps gear
                    // it could not equip.
                    unit.mp = unit.maxMp;
                    unit.updateName();
                    unit.setTitle(unit.job);
                    Unit.setIcon(unit);
                    if (!unit.hasMask(Unit.getWeaponGroup(unit.weaponId))) {
                        unit.weaponId = 0;
                    }
                    Unit.updateCost(unit);
                    Unit.setPixels(unit);
                    Unit.units.addElement(unit);
                }
                // The active array is rebuilt only after every unit has been appended. The chapter
                // is then loaded and the view is centred on the restored cursor tile.
                Unit.rebuildActiveArray();
                stream.close();
                loadMap(stage);
                Unit.setCursorPos(Unit.cursor.col, Unit.cursor.row);
                playing = true;
                dialogActive = true;
                isAnimating = false;
            } catch (Exception e) {}
        }
        // At step 30 the route images are dropped and garbage collection is requested, so that
        // memory is freed before step 50 loads the tiles.
        if (frameCounter == 30) {
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = null;
            }
            System.gc();
        }
        // When the chapter is unchanged, only missing tiles are loaded. When it changed, the
        // terrain-type-3 tiles are rebuilt as well, because they may need chapter-specific
        // tinting.
        if (frameCounter == 50) {
            if (previousChapter == stage) {
                loadMapTiles(false);
            } else {
                loadMapTiles(true);
            }
            Scheduler.loadTable(true);
            Scheduler.buildTriggerList(true);
            Unit.sort();
        }
        // Step 100 returns before the counter moves, so it is the last step that runs.
        if (frameCounter == 100) {
            setScreen((byte) 11);
            changeScreen((byte) 0);
            return;
        }
        // Example: from 0, the first call only moves the counter to 10, the next runs step 10, and
        // so on, so a full load takes eleven calls. The cap means a counter such as 95 from
        // setLoadStep still lands on 100.
        if ((frameCounter += 10) >= 100) {
            frameCounter = 100;
        }
    }

    /**
     * Loads the 37 tile images map-1 to map-37. If duringGame is true, indices 21 to 29 (the ones
     * that classify as terrain type 3) are always reloaded, tinted in chapters 6 and 8, and drawn
     * with cursorImage into their frameImages image. That image must already exist and be mutable,
     * or getGraphics fails. All other indices, and every index when duringGame is false, are
     * loaded only if the slot is still null.
     */
    private static void loadMapTiles(boolean duringGame) {
        for (int i = 0; i < 37; i++) {
            if (duringGame) {
                int terrainType;
                // This chain repeats getTileType's thresholds on the index, so tile i is
                // classified as if it were terrain code i; for example, i = 25 falls in the 21..29
                // range and gives type 3.
                if (i == 0) {
                    terrainType = 4;
                } else if (i < 3) {
                    terrainType = 5;
                } else if (i < 5) {
                    terrainType = 6;
                } else if (i == 5) {
                    terrainType = 7;
                } else if (i < 10) {
                    terrainType = 8;
                } else if (i < 12) {
                    terrainType = 2;
                } else if (i < 21) {
                    terrainType = 8;
                } else if (i < 30) {
                    terrainType = 3;
                } else if (i < 32) {
                    terrainType = 1;
                } else if (i < 35) {
                    terrainType = 2;
                } else {
                    terrainType = 8;
                }
                if (terrainType == 3) {
                    if (isSpecialLevel()) {
                        tileImages[i] = null;
                        tileImages[i] = loadTintedImage("map-" + (i + 1), 12);
                        if (frameImages[i] == null) {
                            new StringBuffer("loadTiles() alphas_").append(i).append("=null").toString();
                        }
                        // The tile is drawn before the overlay, so the overlay ends up on top in
                        // the composed image.
                        Graphics g = frameImages[i].getGraphics();
                        g.drawImage(tileImages[i], 0, 0, 0);
                        g.drawImage(cursorImage, 0, 0, 0);
                        continue;
                    }
                    tileImages[i] = null;
                    tileImages[i] = loadImage("map-" + (i + 1));
                    if (frameImages[i] == null) {
                        new StringBuffer("loadTiles() alphas_").append(i).append("=null").toString();
                    }
                    Graphics g = frameImages[i].getGraphics();
                    g.drawImage(tileImages[i], 0, 0, 0);
                    g.drawImage(cursorImage, 0, 0, 0);
                    continue;
                }
            }
            // Slots that already hold an image are kept, so repeated calls load only what is
            // missing.
            if (tileImages[i] == null) {
                tileImages[i] = loadImage("map-" + (i + 1));
            }
        }
    }

    /**
     * Moves the view 12 pixels per call toward its right limit, then toward its bottom limit, and
     * returns true only once both are reached. Example: mapPixelWidth 240 and screenWidth 128 give minX
     * -112. Starting from 0, shakeX is -108 after nine calls and is clamped to -112 on the tenth.
     * If the map is narrower than the screen, minX is positive and no horizontal move happens.
     */
    private static boolean isFaceUp(int mode) {
        int minX = screenWidth - mapPixelWidth;
        int minY = screenHeight - hudHeight - mapPixelHeight;
        dialogActive = false;
        if (shakeX > minX) {
            if ((shakeX -= 12) < minX) {
                shakeX = minX;
            }
            return false;
        }
        if (shakeY > minY) {
            if ((shakeY -= 12) < minY) {
                shakeY = minY;
            }
            return false;
        }
        return true;
    }

    /**
     * Mirror of scrollTowardEnd: moves 12 pixels per call back toward offset 0, horizontal first,
     * and returns true once both offsets are at 0 or above.
     */
    private static boolean isPlayable(int mode) {
        dialogActive = false;
        if (shakeX < 0) {
            if ((shakeX += 12) > 0) {
                shakeX = 0;
            }
            return false;
        }
        if (shakeY < 0) {
            if ((shakeY += 12) > 0) {
                shakeY = 0;
            }
            return false;
        }
        return true;
    }

    private static void setScrollTarget(int x, int y) {
        dragOffset = x;
        energy = y;
    }

    /**
     * Places a unit at once, with no animation. Its pixel position is recomputed from the tile,
     * and the unit list is re-sorted so that order follows the new position.
     */
    private static void moveUnitTo(int unitId, int col, int row) {
        Unit unit = Unit.findById(unitId);
        unit.col = (byte) col;
        unit.row = (byte) row;
        Unit.setPixels(unit);
        Unit.sort();
    }

    /**
     * Nothing is shown if the unit is not found, or if it is not alive, unless its id is 19. The
     * text id is offset by 300. With a 128-pixel screen and GameState.lineHeight 12: height is 125,
     * lineHeight is 101, and the message top is (125 - 101) >> 1 = 12. The box is 50 pixels
     * narrower when the unit has a portrait.
     */
    public final void showUnitInfo(int unitId, int textId) {
        clearKeys();
        if ((Unit.selected = Unit.findById(unitId)) == null) {
            return;
        }
        if (Unit.selected.id != 19 && !Unit.selected.active) {
            return;
        }
        Unit.setCursorUnit(Unit.selected);
        int width = screenWidth - 10;
        if (Unit.selected.kind != -1) {
            width -= 50;
        }
        int height = screenHeight - 3;
        int lineHeight = height - (GameState.lineHeight << 1);
        setScrollTarget(0, (height - lineHeight) >> 1);
        showMessage(TextResources.getString(textId + 300), width, height, lineHeight, 2);
        Unit.inBattle = true;
        dialogActive = true;
    }

    /**
     * Moves the cursor tile, not a unit, toward (col, row) by at most 10 pixels per axis per call,
     * clamping so it never overshoots. It returns true only on a call where no move was needed.
     * Example: going from pixelX 0 to column 1 (24) takes 10, 20 and then 24, and the fourth call
     * returns true.
     */
    private boolean animateUnitMove(int col, int row, int speed, boolean redrawFlag) {
        dialogActive = redrawFlag;
        clearKeys();
        Unit.cursor.col = (byte) col;
        Unit.cursor.row = (byte) row;
        Unit unit = Unit.cursor;
        int stepY = 10;
        int stepX = 10;
        int targetX = unit.col * 24;
        int targetY = unit.row * 24;
        boolean atTarget = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += stepX;
                if (unit.pixelX > targetX) {
                    unit.pixelX = targetX;
                }
            } else {
                unit.pixelX -= stepX;
                if (unit.pixelX < targetX) {
                    unit.pixelX = targetX;
                }
            }
            Unit.activeUnit = unit;
            atTarget = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += stepY;
                if (unit.pixelY > targetY) {
                    unit.pixelY = targetY;
                }
            } else {
                unit.pixelY -= stepY;
                if (unit.pixelY < targetY) {
                    unit.pixelY = targetY;
                }
            }
            Unit.activeUnit = unit;
            atTarget = false;
        }
        centerOn(unit.pixelX, unit.pixelY);
        return atTarget;
    }

    /**
     * Wraps the chapter's title text (id 122 + chapter) to the full screen width and resets
     * frameCounter to 0, so the text animation starts from the beginning.
     */
    private static void loadTitleText() {
        String text = TextResources.getString(122 + stage);
        listTop = listTopEdge;
        textOffset = 0;
        textWidth = screenWidth;
        TextResources.titles = null;
        TextResources.titles = TextResources.wrapText(text, screenWidth, font);
        hasSaved = true;
        confirmPending = true;
        frameCounter = 0;
    }

    /**
     * The view is focused on unit 0. Music track 3 plays when phase is 2, otherwise track 2.
     */
    private void initPlayerTurn() {
        dialogActive = true;
        playing = true;
        Unit.setCursorUnit(Unit.findById(0));
        changeScreen((byte) 0);
        if (phase == 2) {
            playMusic(3, 0);
            return;
        }
        playMusic(2, 0);
    }

    /**
     * The range passed is move + 1, so the start tile holds move + 1, every reachable tile holds
     * at least 1, and 0 means unreachable. isWalkableTile and buildPath depend on that.
     * Unit.target is set first because getMoveCost reads its team during the flood.
     */
    private void placeCard(int unitId, int destCol, int destRow) {
        Unit unit;
        Unit.target = unit = Unit.findById(unitId);
        clearDistanceGrid(Unit.pendingMoves, 0);
        floodFill(Unit.pendingMoves, unit.col, unit.row, unit.mp + 1, -1, unit.job, false);
        movePath = buildPath(Unit.target.col, Unit.target.row, destCol, destRow);
    }

    /**
     * Runs one frame of a path move, and the cursor tile follows the unit. followPath takes a new
     * tile only when the unit sits on the grid, and moveUnitToTile then moves it 12 pixels, so
     * each 24-pixel tile takes two calls. The result becomes true only on the call after the last
     * pixel step, because arrived is true only when no step was taken.
     */
    private boolean hasCard(int unitId) {
        Unit unit = Unit.findById(unitId);
        boolean pathDone = followPath(unit, movePath);
        boolean arrived = moveUnitToTile(unit, unit.col, unit.row);
        centerOn(unit.pixelX, unit.pixelY);
        Unit.cursor.col = unit.col;
        Unit.cursor.row = unit.row;
        Unit.cursor.pixelX = unit.pixelX;
        Unit.cursor.pixelY = unit.pixelY;
        if (pathDone && arrived) {
            return true;
        }
        return false;
    }

    /**
     * Stops play and marks the game over before playing track 6 and queueing text 34 as a dialog.
     */
    private static void showAlertMessage() {
        playing = false;
        alertShown = true;
        playMusic(6, 1);
        Scheduler.queueDialog(6, TextResources.getString(34), 60, 0, 16777215, -1);
    }

    /**
     * Leaving is allowed only when no unit with an id from 1 to 8 is alive. All units not on team
     * 0 are then removed. The loop runs backwards so that removing an element does not skip the
     * one after it. The level is then reloaded and the board reset. Otherwise isLoaded is set
     * and text 19 is shown.
     */
    private void attemptExit() {
        boolean canExit = true;
        for (int i = 1; i < 9; i++) {
            Unit u = Unit.findById(i);
            if (u != null && u.active) {
                canExit = false;
                break;
            }
        }
        if (canExit) {
            Unit.resetUnitRegistry(false);
            for (int i = Unit.units.size() - 1; i >= 0; i--) {
                Unit u = (Unit) Unit.units.elementAt(i);
                if (u.team != 0) {
                    Unit.units.removeElement(u);
                }
            }
            Unit.rebuildActiveArray();
            try {
                loadLevel(stage);
            } catch (Exception e) {
            }
            resetBoard();
            setScreen((byte) 10);
            return;
        }
        isLoaded = true;
        playMusic(7, 1);
        Scheduler.queueDialog(6, TextResources.getString(19), 40, 0, 16777215, -1);
    }

    /**
     * True when unit 0 is missing, not alive, or has no hp. The same check is applied to unitId
     * unless it is -1.
     */
    private static boolean hasMissingUnits(int type, int unitId, int extra) {
        boolean missing = false;
        Unit leader = Unit.findById(0);
        if (leader == null || !leader.active || leader.moveLeft <= 0) {
            missing = true;
        }
        if (unitId != -1) {
            Unit other = Unit.findById(unitId);
            if (other == null || !other.active || other.moveLeft <= 0) {
                missing = true;
            }
        }
        return missing;
    }

    /**
     * True only when no team-2 unit is alive; in that case playing is also cleared as a side
     * effect.
     */
    private static boolean allUnitsFinished() {
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit u = (Unit) Unit.units.elementAt(i);
            if (u.active && u.team == 2) {
                return false;
            }
        }
        playing = false;
        return true;
    }

    /**
     * True when the unit is missing, not alive, or at 0 hp; in that case playing is also cleared.
     */
    private static boolean isUnitInactive(int unitId) {
        Unit u = Unit.findById(unitId);
        if (u != null && u.active && u.moveLeft > 0) {
            return false;
        }
        playing = false;
        return true;
    }

    /**
     * The selected unit's own tile always counts. Any other tile needs a distance value from 1 up
     * to 126 (127 is excluded) and no unit on it.
     */
    private static boolean isWalkableTile(int col, int row) {
        if (Unit.target.col == col && Unit.target.row == row) {
            return true;
        }
        if (Unit.pendingMoves[row][col] > 0 && Unit.pendingMoves[row][col] != 127
                && Unit.findUnitAt(col, row) == null) {
            return true;
        }
        return false;
    }

    /**
     * True for a tile with no unit on it whose terrain type is not 8, the type getMoveCost prices
     * at 1000.
     */
    private static boolean isAdjacent(int col, int row) {
        if (Unit.findUnitAt(col, row) == null && getTileType(col, row) != 8) {
            return true;
        }
        return false;
    }

    // Moves the unit one tile along the path and leaves a trail mark; true once the path is used up.
    private static boolean followPath(Unit unit, Vector path) {
        if (path != null && path.size() != 0 && unit != null) {
            // A new step is taken only when both pixel coordinates are multiples of 24, so a unit
            // in mid-move always finishes its current tile first.
            if (unit.pixelX % 24 == 0 && unit.pixelY % 24 == 0) {
                short[] step = (short[]) path.firstElement();
                unit.col = (byte) step[0];
                unit.row = (byte) step[1];
                path.removeElement(step);
                short[] mark = new short[3];
                // The mark sits at the tile centre; for example, column 3 gives 3 * 24 + 12 = 84.
                mark[0] = (short) (step[0] * 24 + 12);
                mark[1] = (short) (step[1] * 24 + 12);
                mark[2] = 0;
                animationQueue.addElement(mark);
            }
            return false;
        }
        return true;
    }

    /**
     * Moves 12 pixels per axis per call with no clamping, so pixel positions must stay multiples
     * of 12 for the unit to land exactly on its target. Unit.sort runs only while the unit is
     * moving and its side is 0.
     */
    private static boolean moveUnitToTile(Unit unit, int col, int row) {
        int targetX = col * 24;
        int targetY = row * 24;
        boolean atTarget = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += 12;
            } else {
                unit.pixelX -= 12;
            }
            Unit.activeUnit = unit;
            atTarget = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += 12;
            } else {
                unit.pixelY -= 12;
            }
            Unit.activeUnit = unit;
            atTarget = false;
        }
        if (!atTarget && unit.side == 0) {
            Unit.sort();
        }
        return atTarget;
    }

    /**
     * The flash lasts 400, counted from frameTime as it is at this call.
     */
    private static void startFlashEffect(int color) {
        flashActive = true;
        flashStart = frameTime;
        elapsedTime = 400;
    }

    /**
     * Makes the next loadGameStep call start at the given step; for example, 50 goes straight to
     * tile loading.
     */
    public static final void setLoadStep(int step) {
        isFlashing = true;
        frameCounter = step;
    }

    /**
     * Places (x, y) at the centre of the map area, clamped so the view never shows beyond the map
     * edges; a map smaller than the area is centred instead. Example with screenHeight 128 and
     * hudHeight 32: viewHeight is 96. For mapPixelHeight 240 and y 200, 48 - 200 = -152 is below 96 -
     * 240 = -144, so shakeY becomes -144.
     */
    public static final void centerOn(int x, int y) {
        int offsetX;
        if (mapPixelWidth > screenWidth) {
            if ((offsetX = centerX - x) > 0) {
                offsetX = 0;
            } else if (offsetX < screenWidth - mapPixelWidth) {
                offsetX = screenWidth - mapPixelWidth;
            }
        } else {
            offsetX = (screenWidth - mapPixelWidth) / 2;
        }
        shakeX = offsetX;
        int viewHeight = screenHeight - hudHeight;
        int offsetY;
        if (mapPixelHeight > viewHeight) {
            if ((offsetY = (viewHeight >> 1) - y) > 0) {
                offsetY = 0;
            } else if (offsetY < viewHeight - mapPixelHeight) {
                offsetY = viewHeight - mapPixelHeight;
            }
        } else {
            offsetY = (viewHeight - mapPixelHeight) / 2;
        }
        shakeY = offsetY;
    }

    /**
     * Sets every cell of the mapHeight by mapWidth part of the grid to 0, which floodFill treats as
     * not reached.
     */
    private static void clearDistanceGrid(byte[][] grid, int value) {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                grid[row][col] = 0;
            }
        }
    }

    // Marks each reachable tile with the movement left on it; with stopAtFree it stops at the first free tile.
    private static boolean floodFill(byte[][] distMap, int col, int row, int range, int fromDir, byte unitClass,
            boolean stopAtFree) {
        // A tile is revisited only when it is reached with more movement left than it holds, so
        // each tile ends with its best remaining range and the recursion stops. fromDir is the
        // direction code the callee must not step back into (1 up, 2 down, 4 left, 8 right).
        // Example: range 4 entering a tile that costs 2 records 2 there. Tiles off the map cost
        // 10000 and are never entered.
        if (range > distMap[row][col]) {
            distMap[row][col] = (byte) range;
            // With stopAtFree, the first unoccupied tile that gets marked returns true, and the &&
            // chains below pass that true straight up the call stack.
            if (stopAtFree && Unit.findUnitAt(col, row) == null) {
                return true;
            }
            int restUp;
            if (fromDir != 1 && (restUp = range - getMoveCost(col, row - 1, unitClass)) >= 0
                    && floodFill(distMap, col, row - 1, restUp, 2, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restDown;
            if (fromDir != 2 && (restDown = range - getMoveCost(col, row + 1, unitClass)) >= 0
                    && floodFill(distMap, col, row + 1, restDown, 1, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restLeft;
            if (fromDir != 4 && (restLeft = range - getMoveCost(col - 1, row, unitClass)) >= 0
                    && floodFill(distMap, col - 1, row, restLeft, 8, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restRight;
            if (fromDir != 8 && (restRight = range - getMoveCost(col + 1, row, unitClass)) >= 0
                    && floodFill(distMap, col + 1, row, restRight, 4, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tiles holding a unit the selected unit's team is blocked by cost 1000: team-2 units block
     * teams 0 and 1, every non-team-2 unit blocks team 2, and other teams are never blocked. On
     * terrain 6, classes 8 and 12 pay 3, classes 7 and 11 pay 1, and all others pay 2. Because
     * ranges fit in a byte, costs of 1000 and 10000 can never be paid.
     */
    private static int getMoveCost(int col, int row, byte unitClass) {
        if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
            Unit u = Unit.findUnitAt(col, row);
            if (u != null) {
                boolean isBlocked;
                switch (Unit.target.team) {
                    case 0:
                        isBlocked = u.team == 2;
                        break;
                    case 1:
                        isBlocked = u.team == 2;
                        break;
                    case 2:
                        isBlocked = u.team != 2;
                        break;
                    default:
                        isBlocked = false;
                        break;
                }
                if (isBlocked) {
                    return 1000;
                }
            }
            byte terrain = getTileType(col, row);
            if ((unitClass == 8 || unitClass == 12) && terrain == 6) {
                return 3;
            }
            if ((unitClass == 7 || unitClass == 11) && terrain == 6) {
                return 1;
            }
            switch (terrain) {
                case 1:
                case 2:
                case 3:
                    return 1;
                case 4:
                    return 2;
                case 5:
                    return 3;
                case 6:
                    return 2;
                case 7:
                    return 2;
                case 8:
                    return 1000;
                default:
                    return 1;
            }
        }
        return 10000;
    }

    public static final boolean isTriggerCell(int col, int row) {
        return getTileType(col, row) == 7;
    }

    /**
     * Codes map as follows: 0 gives 4, 1 and 2 give 5, 3 and 4 give 6, 5 gives 7, 6 to 20 give 8,
     * 21 to 29 give 3, 30 and 31 give 1, 32 to 34 give 2, and 35 and above give 8. A negative byte
     * code passes the < 3 test and gives 5.
     */
    public static final byte getTileType(int col, int row) {
        byte pattern = mapTiles[row][col];
        if (pattern == 0) {
            return 4;
        }
        if (pattern < 3) {
            return 5;
        }
        if (pattern < 5) {
            return 6;
        }
        if (pattern == 5) {
            return 7;
        }
        if (pattern < 10) {
            return 8;
        }
        if (pattern < 12) {
            return 8;
        }
        if (pattern < 21) {
            return 8;
        }
        if (pattern < 30) {
            return 3;
        }
        if (pattern < 32) {
            return 1;
        }
        if (pattern < 35) {
            return 2;
        }
        return 8;
    }

    /**
     * Returns a fixed value for each terrain type from 1 to 8; any other type gives 1.
     */
    public static final int getTerrainCost(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
            case 4:
                return 20;
            case 5:
                return 20;
            case 6:
                return 10;
            case 7:
                return 15;
            case 8:
                return 0;
        }
        return 1;
    }

    /**
     * Chapters 6 and 8 are the ones whose terrain-type-3 tiles loadMapTiles tints.
     */
    private static boolean isSpecialLevel() {
        return stage == 6 || stage == 8;
    }

    // Walks back from the destination along rising distance values to build the path from the start.
    private Vector buildPath(int startCol, int startRow, int destCol, int destRow) {
        // Recursion always steps to the neighbour with the largest distance value, checking up,
        // down, left and right in that order on ties. The tile is appended after the recursive
        // call returns, so the list runs from the start tile (included) to the destination.
        // Example: start (2,2) holding 5 and destination (2,4) with (2,3) holding 4 give [(2,2),
        // (2,3), (2,4)]. The recursion depth equals the path length.
        Vector result = null;
        short[] xy = {(short) destCol, (short) destRow};
        if (startCol == destCol && startRow == destRow) {
            Vector single = new Vector();
            single.addElement(xy);
            return single;
        }
        byte upVal = 0;
        byte downVal = 0;
        byte leftVal = 0;
        byte rightVal = 0;
        // Neighbours outside the map keep 0, so they can win only when every neighbour is 0.
        if (destRow > 0) {
            upVal = Unit.pendingMoves[destRow - 1][destCol];
        }
        if (destRow < mapHeight - 1) {
            downVal = Unit.pendingMoves[destRow + 1][destCol];
        }
        if (destCol > 0) {
            leftVal = Unit.pendingMoves[destRow][destCol - 1];
        }
        if (destCol < mapWidth - 1) {
            rightVal = Unit.pendingMoves[destRow][destCol + 1];
        }
        int maxVal = Math.max(Math.max(upVal, downVal), Math.max(leftVal, rightVal));
        if (maxVal == upVal) {
            result = buildPath(startCol, startRow, destCol, destRow - 1);
        } else if (maxVal == downVal) {
            result = buildPath(startCol, startRow, destCol, destRow + 1);
        } else if (maxVal == leftVal) {
            result = buildPath(startCol, startRow, destCol - 1, destRow);
        } else if (maxVal == rightVal) {
            result = buildPath(startCol, startRow, destCol + 1, destRow);
        }
        result.addElement(xy);
        return result;
    }

    /**
     * Both lists are cleared first. Each item the unit can equip is kept if it is a consumable and
     * isTurnMultipleOfThree allows it, or if it is another item and some unit within its min to max
     * range passes isValidTarget. Since targets is replaced for each such item, it ends up holding the
     * last one's result.
     */
    private boolean canSelect(Unit unit) {
        if (unit == null) {
            return false;
        }
        targets.removeAllElements();
        itemList.removeAllElements();
        for (int i = 0; i < unit.actions.size(); i++) {
            byte[] item = (byte[]) unit.actions.elementAt(i);
            byte itemId = item[0];
            if (unit.hasMask(Unit.getWeaponGroup(itemId))) {
                if (Unit.isSkipped(itemId)) {
                    if (Unit.isTurnMultipleOfThree()) {
                        itemList.addElement(item);
                    }
                } else {
                    new StringBuffer("goodsList=").append(i).toString();
                    int minRange = Unit.minRange(itemId);
                    int maxRange = Unit.maxRange(itemId);
                    // getActionCode 2 searches with opponents set to false; every other kind searches
                    // with it set to true.
                    if (unit.getActionCode() == 2) {
                        targets = findUnitsInRange(unit, minRange, maxRange, false);
                    } else {
                        targets = findUnitsInRange(unit, minRange, maxRange, true);
                    }
                    if (targets != null && targets.size() > 0) {
                        itemList.addElement(item);
                    }
                }
            }
        }
        if (itemList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses Chebyshev distance, so the eight surrounding tiles and the tile itself all match; for
     * example, from (3,3), a unit at (4,4) is included.
     */
    private Vector findNearbyUnits(Unit unit, int col, int row) {
        Vector result = new Vector();
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit other = (Unit) Unit.units.elementAt(i);
            if (isValidTarget(unit, other, true) && other.active && Math.abs(other.col - col) <= 1
                    && Math.abs(other.row - row) <= 1) {
                result.addElement(other);
            }
        }
        return result;
    }

    /**
     * Uses Manhattan distance from the unit's own tile. With range 1 to 2, a unit at (col + 1, row
     * + 1) is at distance 2 and included, while a unit on the same tile (distance 0) is not.
     */
    private Vector findUnitsInRange(Unit unit, int minRange, int maxRange, boolean opponents) {
        Vector result = new Vector();
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit other = (Unit) Unit.units.elementAt(i);
            int distance;
            if (isValidTarget(unit, other, opponents) && other.active
                    && (distance = Math.abs(other.col - unit.col) + Math.abs(other.row - unit.row)) >= minRange
                    && distance <= maxRange) {
                result.addElement(other);
            }
        }
        return result;
    }

/*
 * Runs the game's full-screen canvas as a state machine. setScreen frees what the state being left
 * loaded, prepares the state being entered, and records the previous state and menu selection.
 * changeState does the same for the camp dialogs shown over it. Shared static fields hold the
 * wrapped-text layout, the paging geometry of the info and item screens, and the map read by
 * loadMap. Side tests, range marking and target search work on Unit's list, and buildStatTexts
 * fills the string arrays the info pages draw. Font and lineHeight must be set before any layout
 * helper runs, because they divide by lineHeight.
 */

    private static Image panelImage;
    private static Image frameImage;
   /**
    * Indexed [row][column]. Filled by loadMap together with mapWidth and mapHeight.
    * Terrain and tile ids: getTileType reads them without bounds checks; the same id indexes
    * tileImages for normal drawing and frameImages for highlighted drawing.
    */
   
    private static byte[][] mapTiles;
    private static boolean scrolling;
   /**
    * Set while a page move is still animating, so that further key presses are ignored until the
    * move lands.
    */
   
    private static String[] attributeTexts;
    private static String[] combatTexts;
    private static String[] itemCountTexts;
    private static String[] itemNames;
    private static NetworkGameClient client;
    public static Command menuCommand;

   // Side 2 is the enemy; hostile asks for units on the other side, otherwise for units on the same side.
   private static boolean isValidTarget(Unit unit, Unit other, boolean hostile) {
      // A unit on teams 0 and 1 targets only team 2 when hostile, and team 2 targets anything not
      // on team 2. An unknown team falls through to false.
      if(hostile) {
         switch(unit.team) {
         case 0:
            if(other.team == 2) {
               return true;
            }
            return false;
         case 1:
            if(other.team == 2) {
               return true;
            }
            return false;
         case 2:
            if(other.team != 2) {
               return true;
            }
            return false;
         default:
            break;
         }
      } else {
         // The non-hostile branch gives the same answers as isAlly.
         switch(unit.team) {
         case 0:
            if(other.team != 2) {
               return true;
            }
            return false;
         case 1:
            if(other.team != 2) {
               return true;
            }
            return false;
         case 2:
            if(other.team == 2) {
               return true;
            }
            return false;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Sides 0 and 1 count as one team against side 2. Any other side value is allied with no one.
    */
   public static final boolean isAlly(Unit unit, Unit other) {
      switch(unit.team) {
      case 0:
         if(other.team != 2) {
            return true;
         }
         return false;
      case 1:
         if(other.team != 2) {
            return true;
         }
         return false;
      case 2:
         if(other.team == 2) {
            return true;
         }
         return false;
      default:
         return false;
      }
   }

   // Marks every free cell whose Manhattan distance from (x, y) lies between minDistance and maxDistance.
   private static void markDistanceBand(byte[][] grid, int x, int y, int minDistance, int maxDistance) {
      // The search box is the square of half-width maxDistance around (x, y), clamped to the map.
      // The diamond test below then trims it. For example, x=1, y=1, max 2 on a 10×10 map scans
      // columns and rows 0 to 3.
      int left = x - maxDistance;
      if(left < 0) {
         left = 0;
      }

      int top = y - maxDistance;
      if(top < 0) {
         top = 0;
      }

      int right = x + maxDistance;
      if(right >= mapWidth) {
         right = mapWidth - 1;
      }

      int bottom = y + maxDistance;
      if(bottom >= mapHeight) {
         bottom = mapHeight - 1;
      }

      for(int column = left; column <= right; ++column) {
         for(int row = top; row <= bottom; ++row) {
            int distance = Math.abs(column - x) + Math.abs(row - y);
            // Only cells holding 0 or a negative value are overwritten with 127. Positive cells
            // keep their value.
            if(distance >= minDistance && distance <= maxDistance && grid[row][column] <= 0) {
               grid[row][column] = 127;
            }
         }
      }

   }

   /**
    * Walks all of Unit.units in list order and returns the living units that pass isValidTarget
    * for the given side relation. The result is empty when none qualify.
    */
   private Vector collectTargets(Unit unit, boolean hostile) {
      Vector result = new Vector();
      int count = Unit.units.size();

      for(int i = 0; i < count; ++i) {
         Unit other = (Unit)Unit.units.elementAt(i);
         if(isValidTarget(unit, other, hostile) && other.active) {
            result.addElement(other);
         }
      }

      return result;
   }

   /**
    * The flag is not read.
    */
   private static boolean selectNextEntity(boolean ignored) {
      // For a side-0 current unit, searches slots after it up to index 8, then wraps to the slots
      // before it. Dead units, missing units and units with status 7 are skipped. Returns false
      // when no other slot qualifies, and the current unit itself is never rechecked.
      if(Unit.target != null && Unit.target.side == 0) {
         byte currentIndex = Unit.target.id;

         for(int i = currentIndex + 1; i < 9; ++i) {
            Unit unit = Unit.findById(i);
            if(unit != null && unit.active && unit != null && !unit.hasFlag((byte)7)) {
               Unit.target = unit;
               Unit.setCursorUnit(unit);
               return true;
            }
         }

         for(int i = 0; i < currentIndex; ++i) {
            Unit unit = Unit.findById(i);
            if(unit != null && unit.active && unit != null && !unit.hasFlag((byte)7)) {
               Unit.target = unit;
               Unit.setCursorUnit(unit);
               return true;
            }
         }

         return false;
      }

      // When there is no current unit, or it belongs to another side, slot 0 becomes current and
      // selected unconditionally.
      Unit.setCursorUnit(Unit.target = Unit.findById(0));
      return true;
   }

   private static void startScrollDown() {
      autoScrollDown = true;
      fadeLevel = screenWidth;
      fadeTick = 0;
   }

   /**
    * Hides the map cursor before a fight scene; changeScreen(0) turns it back on afterwards.
    */
   private static void resetCursor() {
      cursorActive = false;
   }

   private static void startSlideBack() {
      autoScrollUp = true;
      fadeLevel = 0;
      fadeTick = 0;
   }

   private void openUnitInfo() {
      Unit unit = Unit.target;
      if(unit == null) {
         return;
      }

      // The panel is the larger of 43 and two text lines plus 18. For lineHeight 13 this gives 44.
      menuHeight = 43;
      if(43 < (lineHeight << 1) + 18) {
         menuHeight = (lineHeight << 1) + 18;
      }

      dragOffset = 0;
      energy = 0;
      dragging = false;
      scrolling = false;
      int weaponCount = unit.actions.size();
      int itemCount = unit.commands.size();
      // Slot 0 holds a fixed heading, followed by weapon names and then item names. Both lists
      // store the name as entry[0] offset by 166 in the string table.
      itemNames = new String[weaponCount + itemCount + 1];
      itemNames[0] = TextResources.getString(26);

      for(int i = 0; i < weaponCount; ++i) {
         byte[] entry = (byte[])unit.actions.elementAt(i);
         itemNames[i + 1] = TextResources.strings[entry[0] + 166];
      }

      for(int i = 0; i < itemCount; ++i) {
         byte[] entry = (byte[])unit.commands.elementAt(i);
         itemNames[i + 1 + weaponCount] = TextResources.strings[entry[0] + 166];
      }

      buildStatTexts((byte)1, Unit.target);
      buildStatTexts((byte)0, Unit.target);
      buildStatTexts((byte)2, Unit.target);
      // List type 2 sizes the scroll area from itemNames, within the space left above the info
      // panel.
      drawTile(-1, screenHeight - menuHeight, 0);
   }

   /**
    * Page 1 fills attributeTexts with base stats, page 0 fills combatTexts, page 2 fills
    * itemCountTexts, and pages 3 and 4 fill attributeTexts or combatTexts with a forecast against
    * unit.target. Any other page leaves every array unchanged.
    */
   private static void buildStatTexts(byte page, Unit unit) {
      if(unit == null) {
         return;
      }

      Vector values = new Vector();
      if(page == 1) {
         values.addElement(String.valueOf(unit.level));
         values.addElement(String.valueOf(unit.moveLeft));
         values.addElement(String.valueOf(unit.maxHp));
         values.addElement(String.valueOf(unit.atk));
         values.addElement(String.valueOf(unit.def));
         values.addElement(String.valueOf(unit.spd));
         values.addElement(String.valueOf(unit.eva));
         attributeTexts = new String[values.size()];
         values.copyInto(attributeTexts);
         return;
      }

      if(page == 0) {
         byte weapon = unit.weaponId;
         // Attack type 2 has no attack or hit value, so both show "-".
         if(unit.getActionCode() == 2) {
            values.addElement("-");
            values.addElement("-");
         } else {
            values.addElement(String.valueOf(Unit.getAttackValue(unit)));
            values.addElement(String.valueOf(Unit.getCrit(unit)));
         }

         values.addElement(String.valueOf(Unit.getArmorValue(unit)));
         values.addElement(String.valueOf(Unit.getDefenseValue(unit)));
         // Range shows one number when min equals max, "-" when max is 100, and otherwise
         // "min~max", for example "1~2".
         if(Unit.minRange(weapon) == Unit.maxRange(weapon)) {
            values.addElement(String.valueOf(Unit.minRange(weapon)));
         } else if(Unit.maxRange(weapon) == 100) {
            values.addElement("-");
         } else {
            values.addElement(String.valueOf(Unit.minRange(weapon)) + "~" + String.valueOf(Unit.maxRange(weapon)));
         }

         combatTexts = new String[values.size()];
         values.copyInto(combatTexts);
         return;
      }

      if(page == 2) {
         int weaponCount = unit.actions.size();
         int itemCount = unit.commands.size();

         for(int i = 0; i < weaponCount; ++i) {
            // Index 1 of each weapon or item entry is the count shown next to its name. Weapons
            // come first, matching the order of itemNames.
            values.addElement(String.valueOf(((byte[])unit.actions.elementAt(i))[1]));
         }

         for(int i = 0; i < itemCount; ++i) {
            values.addElement(String.valueOf(((byte[])unit.commands.elementAt(i))[1]));
         }

         itemCountTexts = new String[values.size()];
         values.copyInto(itemCountTexts);
         return;
      }

      if(page == 3 || page == 4) {
         // Pages 3 and 4 dereference unit.target, so a target must be set before they are
         // requested.
         Unit target = unit.target;
         int targetType = target.getActionCode();
         int damage = Unit.getHitChance(unit, target);
         int attack;
         // The attack shown is chosen by the target's attack type. Type 2 shows 0, and types other
         // than 0, 1 and 2 use getHalf.
         switch(targetType) {
         case 0:
         case 1:
            attack = Unit.getBuff(unit);
            break;
         case 2:
            attack = 0;
            break;
         default:
            attack = Unit.getHalf(unit);
            break;
         }

         int hitRate = Unit.getCrit(unit);
         int hitChance;
         switch(unit.getActionCode()) {
         case 0:
         case 1:
            hitChance = Unit.getDamageA(unit, false);
            break;
         case 2:
            hitChance = Unit.getDamageB(unit, false);
            break;
         default:
            hitChance = Unit.getDamageB(unit, false);
            break;
         }

         int critical = Unit.getDodgeChance(unit);
         values.addElement(String.valueOf(hitChance));
         values.addElement(String.valueOf(attack));
         values.addElement(String.valueOf(damage));
         values.addElement(String.valueOf(hitRate));
         values.addElement(String.valueOf(critical));
         if(page == 3) {
            attributeTexts = new String[values.size()];
            values.copyInto(attributeTexts);
            return;
         }

         if(page == 4) {
            combatTexts = new String[values.size()];
            values.copyInto(combatTexts);
         }
      }

   }

   // Computes the scrollable height of a list: 0 = help lines, 1 = about lines, 2 = item names.
   private static void drawTile(int unused, int height, int listType) {
      // A negative list type leaves all scroll geometry unchanged. Callers must pass at least 0
      // for anything to be laid out.
      if(listType < 0) {
         return;
      }

      bonusPoints = screenWidth;
      // A height of -1 means the whole screen is used as the view.
      if(height == -1) {
         clipHeight = screenHeight;
      } else {
         clipHeight = height;
      }

      int count = 0;
      if(listType == 0) {
         count = menu.colorNames.length;
      } else if(listType == 1) {
         count = menu.noticeStrings.length;
      } else if(listType == 2) {
         count = itemNames.length;
      }

      int pages;
      // Lines per page are (clipHeight - 18) / lineHeight, rounded up to whole pages, and each
      // page is bonusPoints tall. Example: clipHeight 100 and lineHeight 13 give 6 lines per page.
      // 14 lines then need 3 pages, so contentHeight is 3 × 128 = 384. The per-page count must be
      // at least 1, or the modulo throws ArithmeticException.
      if(count % ((clipHeight - 18) / lineHeight) != 0) {
         pages = count / ((clipHeight - 18) / lineHeight) + 1;
      } else {
         pages = count / ((clipHeight - 18) / lineHeight);
      }

      contentHeight = pages * bonusPoints;
   }

   private static void loadMap(int mapIndex) throws IOException {
      // The stream holds a width byte, a height byte, then one tile byte per cell in row-major
      // order.
      DataInputStream stream = new DataInputStream(openResource("m" + mapIndex));
      mapWidth = stream.readByte();
      mapHeight = stream.readByte();
      mapTiles = null;
      mapTiles = new byte[mapHeight][mapWidth];
      // The movement map is reallocated to the same size, so it always matches the loaded map's
      // dimensions.
      Unit.pendingMoves = new byte[mapHeight][mapWidth];

      for(int row = 0; row < mapHeight; ++row) {
         for(int column = 0; column < mapWidth; ++column) {
            mapTiles[row][column] = stream.readByte();
         }
      }

      // Each tile is 24 pixels square. A 10×8 map gives 240×192 pixels.
      mapPixelWidth = mapWidth * 24;
      mapPixelHeight = mapHeight * 24;
      stream.close();
   }

   private static void loadLevel(int mapIndex) throws IOException {
      DataInputStream stream = new DataInputStream(openResource("p" + mapIndex));
      Unit.load(stream);
      stream.close();
   }

   private static boolean isCursorOn(int textIndex) {
      // Matches by text rather than by position, so the answer holds whatever order buildMenu
      // used.
      return menuItems[selectedIndex].equals(TextResources.strings[textIndex]);
   }

   private static void moveCursor(int count, int delta) {
      // Adding count before taking the remainder keeps a step of -1 from going negative. With 3
      // items, selectedIndex 0 and delta -1, (0 + 3 - 1) % 3 = 2. delta must not be below -count.
      selectedIndex = (byte)((selectedIndex + count + delta) % count);
   }

   private void moveMenuCursor(int delta) {
      moveCursor(menuItems.length, delta);
   }

   private static void buildMenu(byte type, boolean ignored) {
      Vector items = new Vector();
      // Menu 1 takes the main menu entries and menu 4 the options entries. Any other value leaves
      // menuItems empty.
      switch(type) {
      case 1:
         {
            int length = menu.helpStrings.length;
            for(int i = 0; i < length; ++i) {
               items.addElement(menu.helpStrings[i]);
            }
            break;
         }
      case 4:
         {
            int length = menu.errorStrings.length;
            for(int i = 0; i < length; ++i) {
               items.addElement(menu.errorStrings[i]);
            }
            break;
         }
      default:
         break;
      }

      menuItems = new String[items.size()];
      items.copyInto(menuItems);
   }

   /**
    * Returns the pixel width of the widest entry in the current font, or 0 for an empty menu.
    */
   private static int measureMenuWidth() {
      int widest = 0;
      int length = menuItems.length;

      for(int i = 0; i < length; ++i) {
         int width = font.stringWidth(menuItems[i]);
         if(width > widest) {
            widest = width;
         }
      }

      return widest;
   }

   private static void showIntro(int textIndex, int imageIndex) {
      // A text index of -1 only clears the wrapped lines, so nothing is shown and the image is
      // kept.
      if(textIndex == -1) {
         TextResources.titles = null;
         return;
      }

      backgroundImage2 = null;
      if(imageIndex != -1) {
         backgroundImage2 = loadImage("intro" + imageIndex);
      }

      if(backgroundImage2 != null) {
         // The image plus 40 pixels of text is centred vertically. With screenHeight 128 and a
         // 60-pixel image, height is 100 and listTopEdge is (128 - 100) >> 1 = 14. textBottom becomes
         // 114 - lineHeight, capped at screenHeight - lineHeight.
         int height = backgroundImage2.getHeight() + 40;
         listTopEdge = screenHeight - height >> 1;
         if(listTopEdge < 0) {
            listTopEdge = 0;
         }

         textBottom = listTopEdge + height - lineHeight;
         if(textBottom > screenHeight - lineHeight) {
            textBottom = screenHeight - lineHeight;
         }

         visibleRows = height / lineHeight;
         // When the block is taller than the screen, the visible-line count falls back to what the
         // screen holds.
         if(height > screenHeight) {
            visibleRows = screenHeight / lineHeight;
         }
      } else {
         listTopEdge = 0;
         textBottom = screenHeight - lineHeight;
         visibleRows = screenHeight / lineHeight;
      }

      // Text starts at textBottom, with no lines scrolled past yet.
      listTop = textBottom;
      scrollIndex = 0;
      TextResources.titles = null;
      // Intro texts start at string 289, so textIndex 0 reads strings[289].
      TextResources.titles = TextResources.wrapText(TextResources.strings[textIndex + 289], screenWidth, font);
   }

   private static void showMessage(String text, int width, int bottom, int top, int lines) {
      listTopEdge = top;
      textBottom = bottom;
      visibleRows = lines;
      listTop = textBottom;
      scrollIndex = 0;
      textWidth = width;
      TextResources.titles = null;
      // Wraps to the given pixel width. autoPlay records whether the result exceeds the line
      // limit, for example 3 wrapped lines against a limit of 2.
      TextResources.titles = TextResources.wrapText(text, width, font);
      if(TextResources.titles.length > lines) {
         autoPlay = true;
         return;
      }

      autoPlay = false;
   }

   /**
    * Wraps into TextResources.messages instead of titles, so the current text and its top, bottom
    * and line limit stay as they are.
    */
   public static final void setMessage(String text, int width) {
      listTop = textBottom;
      scrollIndex = 0;
      textWidth = width;
      TextResources.messages = null;
      TextResources.messages = TextResources.wrapText(text, width, font);
   }

   private void changeState(byte type) {
      // Clears keys and commands first, so no press or soft-key label carries over from the
      // previous dialog.
      clearKeys();
      clearCommands();
      confirmed = true;
      // Stores the outgoing type before overwriting it, because dialog 8 builds its question from
      // nextState.
      nextState = currentMenu;
      currentMenu = type;
      switch(type) {
      case 1:
         showMessage(TextResources.getString(96), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.getString(6), null);
         break;
      case 2:
         filterFlag = false;
         helpTopic = 0;
         showMessage(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
         // Dialogs 2, 3, 5, 6 and 10 open the panel with true, and 8, 11 and 12 with false.
         showPanel(campY, true);
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 3:
         showPanel(campY, true);
         showMessage(TextResources.getStringWithArgs(18, new String[]{selectedUnit.name, Unit.spare.name, String.valueOf(Unit.baseCostA), String.valueOf(Unit.baseCostB)}), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 4:
         // Dialog 4 opens no panel and leaves the camp through setScreen.
         this.setScreen((byte)8);
         break;
      case 5:
         confirmed = false;
         showPanel(campY, true);
         clearSelection();
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 6:
         // With an empty inventory this dialog shows a message instead of a list.
         if(Unit.actionQueue.size() > 0) {
            showPanel(campY, true);
            confirmed = false;
            itemList.removeAllElements();

            // The dialog works on its own copy in itemList, which setScreen empties again when it
            // leaves state 7.
            for(int i = 0; i < Unit.actionQueue.size(); ++i) {
               byte[] entry = (byte[])Unit.actionQueue.elementAt(i);
               itemList.addElement(entry);
            }

            clearSelection();
         } else {
            confirmed = true;
            showMessage(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
         }

         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 7:
         showMessage(TextResources.getString(104), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.getString(6), TextResources.getString(9));
         // The grid cursor starts at column 2 of row 0, and helpTopic mirrors that cell.
         cursorCol = 2;
         cursorRow = 0;
         helpTopic = cursorTable[cursorRow][cursorCol];
         break;
      case 8:
         {
            StringBuffer buffer = new StringBuffer();
            // The confirmation text depends on the dialog that opened it. For 5 it is the item
            // name, its price and a trailing text. Any other previous dialog produces an empty
            // question.
            if(nextState == 5) {
               buffer.append(TextResources.strings[166 + aiMode]);
               buffer.append(Unit.getItemPrice(aiMode));
               buffer.append(TextResources.getString(102));
            } else if(nextState == 6) {
               buffer.append(TextResources.getString(103));
            } else if(nextState == 12) {
               buffer.append(TextResources.getStringWithArg(107, TextResources.getString(45)));
            } else if(nextState == 11) {
               buffer.append(TextResources.getString(110));
               buffer.append(selectedUnit.name);
               buffer.append("?");
            }

            showMessage(buffer.toString(), screenWidth - 18, -1, -1, 2);
            showPanel(campY, false);
            setCommands(TextResources.getString(6), TextResources.getString(9));
            break;
         }
      case 10:
         // helpTopic offsets into the string table from 132, naming the chosen camp option.
         showMessage(TextResources.strings[helpTopic + 132] + TextResources.getString(105), screenWidth - 18, -1, -1, 2);
         showPanel(campY, true);
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 11:
         if(Unit.actionQueue.size() > 0) {
            showPanel(campY, false);
            confirmed = false;
            itemList.removeAllElements();

            for(int i = 0; i < Unit.actionQueue.size(); ++i) {
               byte[] entry = (byte[])Unit.actionQueue.elementAt(i);
               itemList.addElement(entry);
            }

            clearSelection();
         }

         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 12:
         showPanel(campY, false);
         confirmed = false;
         itemList.removeAllElements();

         // Lists the dialog unit's weapons before its items, the same order as the info screens
         // use.
         for(int i = 0; i < selectedUnit.actions.size(); ++i) {
            byte[] entry = (byte[])selectedUnit.actions.elementAt(i);
            itemList.addElement(entry);
         }

         for(int i = 0; i < selectedUnit.commands.size(); ++i) {
            byte[] entry = (byte[])selectedUnit.commands.elementAt(i);
            itemList.addElement(entry);
         }

         clearSelection();
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 13:
         showMessage(TextResources.getString(81), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      default:
         break;
      }

      // Every dialog starts at frame 0 with its first choice highlighted. This also overrides any
      // selection set by setScreen in dialog 4.
      frameCounter = 0;
      selectedIndex = 0;
   }

   private static void clearSelection() {
      // Nothing happens for a missing or empty list, and the previous layout stays in place.
      if(itemList != null && itemList.size() != 0) {
         // The description string sits at item + 222. The layout shows two lines per page, 18
         // pixels narrower than the screen.
         byte item = cardTypeAt(selectedIndex);
         dragOffset = 0;
         slideOffset = 0;
         scrolling = false;
         inputBlocked = false;
         menuIndex = 0;
         bonusPoints = screenWidth;
         clipHeight = 2 * lineHeight + 2;
         TextResources.titles = null;
         TextResources.titles = TextResources.wrapText(TextResources.strings[item + 222], screenWidth - 18, font);
         // An empty first line counts as one page.
         if(TextResources.titles[0].equals("")) {
            contentHeight = screenWidth;
         } else if(item < 41 && item >= 0) {
            if(TextResources.titles.length % 2 == 0) {
               contentHeight = screenWidth + TextResources.titles.length / 2 * screenWidth;
            } else {
               contentHeight = (screenWidth << 1) + TextResources.titles.length / 2 * screenWidth;
            }
         } else if(TextResources.titles.length <= 1) {
            contentHeight = bonusPoints;
         } else if((TextResources.titles.length - 1) % 2 == 0) {
            contentHeight = screenWidth + (TextResources.titles.length - 1) / 2 * screenWidth;
         } else {
            contentHeight = (screenWidth << 1) + (TextResources.titles.length - 1) / 2 * screenWidth;
         }
      }

   }

   // Scrolls the description one page per key press, moving a quarter page each frame.
   private void refreshSelection() {
      if(!inputBlocked) {
         // Key 4 scrolls back only when not at the top. Key 8 scrolls forward only when another
         // page remains below.
         if(consumePressed(4)) {
            if(slideOffset > 0) {
               scrolling = true;
               scrollDirection = -1;
               inputBlocked = true;
            }
         } else if(consumePressed(8) && slideOffset + bonusPoints < contentHeight) {
            scrolling = true;
            scrollDirection = 1;
            inputBlocked = true;
         }
      }

      if(scrolling) {
         // Each frame moves a quarter page. If bonusPoints is not divisible by 4, the last step
         // overshoots and is pulled back. For bonusPoints 130, five steps of 32 reach 160, and 30
         // is taken back so the move totals 130.
         slideOffset += scrollDirection * (bonusPoints >> 2);
         menuIndex += bonusPoints >> 2;
         if(menuIndex >= bonusPoints) {
            slideOffset += -scrollDirection * (menuIndex - bonusPoints);
            menuIndex = 0;
            scrolling = false;
            inputBlocked = false;
         }
      }

   }

   public final void setScreen(byte newState) {
      // Entering the state already active does nothing, so setup code never runs twice.
      if(screenState == newState) {
         return;
      }

      clearKeys();
      clearCommands();
      // Drops large images held by the state being left before the new state loads its own.
      switch(screenState) {
      case 7:
         campImage = null;
         filterFlag = false;
         itemList.removeAllElements();
         System.gc();
         break;
      case 12:
         bannerImage2 = null;
         System.gc();
         break;
      default:
         break;
      }

      switch(newState) {
      case 4:
         System.gc();

         // Title images load only where a slot is empty, so returning to the title reuses the ones
         // already held.
         for(int i = 0; i < titleImages.length; ++i) {
            if(titleImages[i] == null) {
               titleImages[i] = loadImage("title" + i);
            }
         }

         // Coming back from state 5 keeps the title music running instead of restarting it.
         if(screenState != 5) {
            playMusic(0, 0);
         }

         buildMenu((byte)1, false);
         setCommands(TextResources.getString(6), null);
         fadeTick = 0;
         actionDelay = 1;
         break;
      case 5:
         setCommands(null, TextResources.getString(9));
         showMessage(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 6:
         setCommands(null, TextResources.getString(9));
         showMessage(TextResources.getString(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 7:
         hasTarget = true;
         if(campImage == null) {
            campImage = loadImage("camp");
         }

         // Centres the camp image vertically. The panels opened in camp dialogs use this offset.
         campY = (short)(screenHeight - campImage.getHeight() >> 1);
         playMusic(5, 0);
         setCommands(TextResources.getString(6), null);
         break;
      case 8:
         {
            playMusic(1, 1);
            int textIndex;
            // The chapter picks the story text. Chapter 0 depends on isEasy, and chapter 7 or
            // an unknown chapter gives -1, which shows no text.
            switch(stage) {
            case 0:
               textIndex = isEasy ? 0 : 1;
               break;
            case 1:
               textIndex = 2;
               break;
            case 2:
               textIndex = 3;
               break;
            case 3:
               textIndex = 4;
               break;
            case 4:
               textIndex = 5;
               break;
            case 5:
               textIndex = 6;
               break;
            case 6:
               textIndex = 7;
               break;
            case 7:
               textIndex = -1;
               break;
            case 8:
               textIndex = 8;
               break;
            case 9:
               textIndex = 9;
               break;
            case 10:
               textIndex = 10;
               break;
            default:
               textIndex = -1;
               break;
            }

            int imageIndex;
            switch(stage) {
            case 0:
               imageIndex = !isEasy ? 1 : -1;
               break;
            case 1:
               imageIndex = 2;
               break;
            case 10:
               imageIndex = 3;
               break;
            default:
               imageIndex = -1;
               break;
            }

            showIntro(textIndex, imageIndex);
            setCommands(TextResources.getString(8), null);
            break;
         }
      case 10:
         // The offset is half a line here, while state 12 uses 50.
         setScrollTarget(0, lineHeight >> 1);
         Unit.resetTurnFlags(true);
         break;
      case 11:
         hasTarget = false;
         // Battle music plays only while playing, choosing track 3 when phase is 2 and
         // track 2 otherwise.
         if(playing) {
            if(phase == 2) {
               playMusic(3, 0);
            } else {
               playMusic(2, 0);
            }
         }
         break;
      case 12:
         playMusic(4, 1);
         setScrollTarget(0, 50);
         break;
      case 14:
         playMusic(5, 1);
         // showIntro adds 289 back, so this always shows the last string in the table.
         showIntro(TextResources.strings.length - 1 - 289, -1);
         break;
      case 17:
         openUnitInfo();
         setCommands(null, TextResources.getString(9));
         break;
      case 18:
         buildMenu((byte)4, false);
         setCommands(null, TextResources.getString(9));
         break;
      case 19:
         resetSession();
         break;
      case 22:
      case 23:
         setCommands(TextResources.getString(6), TextResources.getString(9));
         break;
      case 26:
         backgroundImage2 = null;
         backgroundImage2 = loadImage("intro4");
         // Queues three script events to run in this state.
         Unit.spawnSpecial(0, 0, (byte)2);
         Scheduler.scheduleUnitInfo(19, 107, -1);
         Scheduler.scheduleUnitInfo(19, 108, -1);
         Scheduler.scheduleUnitInfo(0, 109, -1);
         break;
      case 27:
         playMusic(5, 0);
         break;
      case 28:
         setCommands(null, TextResources.getString(9));
         showMessage(TextResources.getString(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 29:
         // The network client is created once and reused. States 29 and 32 start it with mode 1
         // and mode 0 respectively.
         if(client == null) {
            client = new NetworkGameClient();
         }

         client.start(1);
         setCommands(null, TextResources.getString(9));
         break;
      case 30:
         setCommands(TextResources.getString(6), null);
         break;
      case 31:
         showMessage(NetworkGameClient.sessionId, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         // Status 1 or 3 shows only the left command and status 2 shows both. Any other status
         // shows none, since the commands were cleared above.
         if(NetworkGameClient.clientFlag != 1 && NetworkGameClient.clientFlag != 3) {
            if(NetworkGameClient.clientFlag == 2) {
               setCommands(TextResources.getString(6), TextResources.getString(9));
            }
            break;
         }

         setCommands(TextResources.getString(6), null);
         break;
      case 32:
         if(client == null) {
            client = new NetworkGameClient();
         }

         client.start(0);
         setCommands(null, TextResources.getString(9));
         break;
      case 33:
         setCommands(TextResources.getString(6), null);
         break;
      default:
         break;
      }

      // Network states 29 to 33 keep the current selection. Every other state saves it and starts
      // at the first entry.
      if(screenState != 29 && screenState != 30 && screenState != 32 && screenState != 33 && screenState != 31) {
         saveSlot = selectedIndex;
         selectedIndex = 0;
      }

      frameCounter = 0;
      // lastScreenState records where the change came from, before the new state is stored.
      lastScreenState = screenState;
      screenState = newState;
   }

/*
 * Draws every screen of the game on one full-screen canvas, driven almost entirely by static state
 * that other code changes between repaints. paint first checks for an error overlay and then for a
 * leading transition curtain. Otherwise it switches on screenState to one branch per screen, then
 * adds scroll arrows outside battle and a trailing curtain on top. The branches share multipurpose
 * counters: frameCounter, energy, dragOffset, fadeLevel, fadeTick and selectedIndex. A few
 * branches advance their counters inside paint itself, so each repaint is also an animation step.
 * refresh forces a synchronous repaint, which setProgress uses for the loading percentage.
 */


    /**
     * serviceRepaints blocks until the queued paint has run, so the caller knows the new frame is
     * on screen before it continues with slow work such as loading.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }
    /**
     * Stores the percentage that screen 3 draws as text and as a bar, then paints it at once.
     */
    private void setProgress(int progress) {
        frameCounter = progress;
        refresh();
    }
    /**
     * Order matters: the error overlay wins over everything, a leading curtain replaces the
     * screen, and the arrows and trailing curtain are painted last so they sit on top.
     */
    public final void paint(Graphics graphics) {
        if (suspended) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            // Anchor 17 is TOP|HCENTER in MIDP Graphics, so the message is centered horizontally
            // with its top 10 px above centerY.
            graphics.drawString(TextResources.getString(16), centerX, centerY - 10, 17);
            return;
        }
        Graphics canvas = graphics;
        GameState game = this;
        // While the leading curtain is active no screen branch runs that frame, so only the
        // curtain band is painted.
        if (autoScrollUp) {
            // black curtain covering the left part of the screen during a transition
            Graphics gfx = canvas;
            if (autoScrollUp) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0);
                gfx.fillRect(0, 0, fadeLevel, screenHeight);
            }
        } else {
            switch (screenState) {
                case 1: {
                    Graphics gfx = canvas;
                    fillBackground(canvas, 16777215);
                    gfx.drawImage(null, centerX, centerY, 3);
                    break;
                }
                case 2: {
                    Graphics gfx = canvas;
                    fillBackground(canvas, 16777215);
                    gfx.drawImage(logoImage, centerX, centerY, 3);
                    break;
                }
                case 3: {
                    Graphics gfx = canvas;
                    canvas.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // Badge backdrop color comes from blendColor with frameCounter on a scale
                    // of 100, so it follows the loading progress.
                    int color = blendColor(0, 16225309, frameCounter, 100);
                    int width = badgeImage.getWidth();
                    int height = badgeImage.getHeight();
                    // Centers the badge and lifts it 20 px; for example a 40x40 badge on a 128x128
                    // screen lands at x 44, y 24.
                    int x = screenWidth - width >> 1;
                    int y = (screenHeight - height >> 1) - 20;
                    int drawX = x;
                    int drawY = y;
                    gfx.setColor(color);
                    gfx.fillArc(drawX, drawY, width, height, 0, 360);
                    if (badgeImage != null) {
                        gfx.drawImage(badgeImage, drawX, drawY, 0);
                    }

                    // Bar length scales with progress, e.g. 50 percent on a 128 px screen gives 64
                    // px.
                    int barWidth = frameCounter * screenWidth / 100;
                    gfx.setColor(16225309);
                    gfx.drawString(new StringBuffer().append(frameCounter).append("%").toString(), centerX, y + height + 5, 17);
                    gfx.fillRect(0, y + height + 5 + lineHeight, barWidth, 2);
                    break;
                }
                case 4: {
                    Graphics gfx = canvas;
                    int offsetX = 0;
                    int offsetY = 0;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // During ticks 0 to 2 the clip is a band 48 px tall per tick, so tick 0 shows
                    // nothing, and the band's top rises by an eighth of the first image's height
                    // per tick.
                    if (fadeTick >= 0 && fadeTick <= 2) {
                        gfx.setClip(0, centerX - (titleImages[0].getHeight() >> 3) * fadeTick, screenWidth, 48 * fadeTick);
                    } else {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                    }

                    gfx.drawImage(titleImages[0], centerX, centerY, 3);
                    // Layers accumulate: the base image always shows, the second from tick 4, and
                    // from tick 6 one more image indexed by tick minus 4.
                    if (fadeTick >= 4) {
                        gfx.drawImage(titleImages[1], centerX, centerY, 3);
                    }

                    if (fadeTick >= 6) {
                        // Anchor 33 is BOTTOM|HCENTER, so the extra image sits with its bottom
                        // edge half the second image's height below centerY.
                        gfx.drawImage(titleImages[2 + fadeTick - 6], centerX, centerY + (titleImages[1].getHeight() >> 1), 33);
                    }

                    int baseY = screenHeight - baselineOffset;
                    gfx.setColor(16225309);
                    gfx.drawString(menuItems[selectedIndex], centerX, baseY, 33);
                    int stringWidth = font.stringWidth(menuItems[selectedIndex]);
                    // Places the left and right arrows 10 px outside the centered title. Anchors
                    // 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT) make them point away from the text.
                    int leftX = centerX - (stringWidth >> 1) - 10;
                    int arrowY = baseY - (lineHeight >> 1) - 1;
                    gfx.drawImage(arrowImages[2], leftX, arrowY, 10);
                    int rightX = centerX + (stringWidth >> 1) + 10;
                    gfx.drawImage(arrowImages[3], rightX, arrowY, 6);
                    break;
                }
                case 5:
                case 6:
                case 28:
                    drawHelpLines(canvas);
                    break;
                case 7:
                    game.drawBoard(canvas);
                    break;
                case 8:
                    drawList(canvas);
                    break;
                case 9:
                    drawHelp(canvas);
                    break;
                case 10: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    // Header box is one text line plus 6 px, centered vertically and lifted by 3.
                    int labelH = lineHeight + 6;
                    int boxY = (screenHeight - labelH >> 1) - 3;
                    // energy insets the bar equally from top and bottom. Example with lineHeight
                    // 12 and frameCounter 0: labelH 18, so energy 3 draws 12 px tall starting 3 px
                    // lower. With frameCounter above 0 the inset becomes 6 minus energy, so the
                    // bar opens as energy rises.
                    int shift = (lineHeight >> 1) - energy;
                    if (frameCounter > 0) {
                        if (energy > 0) {
                            drawHeaderBar(gfx, boxY + shift, labelH - (shift << 1));
                        } else {
                            drawHeaderBar(gfx, boxY, labelH);
                        }
                    } else {
                        drawHeaderBar(gfx, boxY + energy, labelH - (energy << 1));
                    }

                    // Text appears only once energy is 0, meaning the bar is fully open.
                    if (energy == 0) {
                        int color;
                        // Color blends in over frames 0 to 10 and back out over 31 to 40, and
                        // holds steady in between.
                        if (frameCounter <= 10) {
                            color = blendColor(4879773, 16777215, frameCounter, 10);
                        } else if (frameCounter > 30 && frameCounter <= 40) {
                            color = blendColor(16777215, 4879773, frameCounter - 30, 10);
                        } else {
                            color = 16777215;
                        }

                        gfx.setColor(color);
                        // Stage names are consecutive text entries starting at index 112, so stage
                        // 0 reads entry 112.
                        gfx.drawString(TextResources.getString(112 + stage), centerX, boxY + 3, 17);
                    }
                    break;
                }
                case 11:
                    game.drawFrame2(canvas);
                    break;
                case 12: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    // Draws only while events are queued; the first event supplies the two units
                    // and the quick flag, and is also copied into Scheduler's shared fields for
                    // the helpers below.
                    if (Scheduler.events.size() != 0) {
                        Scheduler entry;
                        Scheduler.source = (entry = (Scheduler)Scheduler.events.firstElement()).target;
                        Scheduler.active = entry.partner;
                        Scheduler.reverse = entry.quick;
                        Unit targetUnit = entry.target;
                        Unit partnerUnit = entry.partner;
                        clearScreen(gfx);
                        int panelH = 57;
                        // Screens taller than 240 px get a 20 px taller panel.
                        if (screenHeight > 240) {
                            panelH += 20;
                        }

                        int panelY = Scheduler.startY + 3;
                        int shakeY = 0;
                        int panelX = 0;
                        // Centers the banner's column when the banner is narrower than the screen;
                        // otherwise the panel spans the full width.
                        if (bannerImage2 != null && screenWidth > bannerImage2.getWidth()) {
                            panelX = screenWidth - bannerImage2.getWidth() >> 1;
                        }

                        if (isFlashing) {
                            if (--frameCounter == 0) {
                                isFlashing = false;
                            }

                            // nextInt can be negative, so the shake ranges from -3 to 3 px.
                            shakeY = random.nextInt() % 4;
                        }

                        gfx.translate(0, shakeY);
                        int panelW = screenWidth - (panelX << 1);
                        int rectY = panelY - panelH;
                        // Three overlapping fills give a layered top edge: full panel, a 16 px
                        // band, then an 8 px band over that.
                        gfx.setColor(8968191);
                        gfx.fillRect(panelX, rectY, panelW, panelH);
                        gfx.setColor(8962815);
                        gfx.fillRect(panelX, rectY, panelW, 16);
                        gfx.setColor(6662648);
                        gfx.fillRect(panelX, rectY, panelW, 8);
                        if (bannerImage2 == null) {
                            gfx.setColor(9284697);
                            gfx.fillRect(panelX, rectY + panelH - 9, panelW, 9);
                        }

                        int iconX;
                        if (!Unit.inBattle) {
                            // Team 2 swaps which unit's info goes above the panel and which goes
                            // below.
                            if (Scheduler.source.team == 2) {
                                // The top box is shifted by minus dragOffset and minus energy. The
                                // two translates after it first cancel that shift, then apply the
                                // opposite one, so the bottom box slides the other way and both
                                // boxes move apart symmetrically.
                                gfx.translate(-dragOffset, -energy);
                                game1.drawTileInfo(gfx, 0, panelY - panelH - 40, screenWidth, 40, Scheduler.active, Scheduler.source);
                                gfx.translate(dragOffset, energy);
                                gfx.translate(dragOffset, energy);
                                game1.drawTileInfo(gfx, 0, panelY, screenWidth, 40, Scheduler.source, Scheduler.active);
                                gfx.translate(-dragOffset, -energy);
                            } else {
                                gfx.translate(-dragOffset, -energy);
                                game1.drawTileInfo(gfx, 0, panelY - panelH - 40, screenWidth, 40, Scheduler.source, Scheduler.active);
                                gfx.translate(dragOffset, energy);
                                gfx.translate(dragOffset, energy);
                                game1.drawTileInfo(gfx, 0, panelY, screenWidth, 40, Scheduler.active, Scheduler.source);
                                gfx.translate(-dragOffset, -energy);
                            }
                        }

                        if (bannerImage2 != null) {
                            if (flashActive) {
                                int offsetY = random.nextInt() % 2;
                                gfx.translate(0, offsetY);
                                gfx.drawImage(bannerImage2, centerX, panelY, 33);
                                gfx.translate(0, -offsetY);
                            } else {
                                gfx.drawImage(bannerImage2, centerX, panelY, 33);
                            }
                        }

                        gfx.translate(0, -shakeY);
                        // A tier of -1 means no sprite for that unit, so the banner image is drawn
                        // in its place.
                        if (partnerUnit.tier != -1) {
                            if (Scheduler.animating) {
                                int offsetY = 0;
                                int offsetX;
                                // A quick event jitters the sprite by -1 to 1 px horizontally.
                                // Otherwise the sprite lunges 6 px, in a direction set by flipped,
                                // and 4 px up, and its tier is overwritten with 2, which persists
                                // on the unit.
                                if (entry.quick) {
                                    offsetX = random.nextInt() % 2;
                                } else {
                                    if (Scheduler.flipped) {
                                        offsetX = 6;
                                    } else {
                                        offsetX = -6;
                                    }

                                    offsetY = -4;
                                    partnerUnit.tier = 2;
                                }

                                gfx.translate(offsetX, offsetY);
                                game1.drawUnitFront(gfx, partnerUnit.pixelX, partnerUnit.pixelY, partnerUnit.tier, partnerUnit, false);
                                gfx.translate(-offsetX, -offsetY);
                            } else {
                                game1.drawUnitFront(gfx, partnerUnit.pixelX, partnerUnit.pixelY, partnerUnit.tier, partnerUnit, false);
                            }
                        } else {
                            gfx.drawImage(bannerImage, centerX, Scheduler.startY, 33);
                        }

                        if (targetUnit.tier != -1) {
                            game1.drawUnitFront(gfx, targetUnit.pixelX, targetUnit.pixelY, targetUnit.tier, targetUnit, false);
                            if (Scheduler.waiting) {
                                // The icon sits 24 px left of the source unit unless flipped;
                                // anchor 36 is BOTTOM|LEFT.
                                if (!Scheduler.flipped) {
                                    iconX = Scheduler.source.pixelX - 24;
                                } else {
                                    iconX = Scheduler.source.pixelX;
                                }

                                // Phases 1 and 2 use the second archer image, and every other
                                // phase uses the first.
                                if (entry.phase != 1 && entry.phase != 2) {
                                    gfx.drawImage(archerImages[0], iconX, Scheduler.source.pixelY - 37 + 10, 36);
                                } else {
                                    gfx.drawImage(archerImages[1], iconX, Scheduler.source.pixelY - 37 + 10, 36);
                                }
                            }
                        } else {
                            gfx.drawImage(bannerImage, centerX, Scheduler.startY, 33);
                        }

                        if (Unit.inBattle) {
                            drawSidePanel(gfx, panelY + 6 + 2 * lineHeight, false);
                        }

                        // These overlays are drawn after the units so they appear on top.
                        game1.drawMessage(gfx);
                        game1.paintEffects(gfx);
                    }
                    break;
                }
                case 14: {
                    drawList(canvas);
                    break;
                }
                case 17: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    clearScreen(gfx);
                    Graphics gfx2 = gfx;
                    GameState game2 = game1;
                    Unit unit;
                    if ((unit = Unit.target) != null) {
                        gfx2.setClip(0, 0, screenWidth, screenHeight);
                        // Header box of menuHeight px at the top, describing Unit.target if there
                        // is one.
                        drawBevelBox(gfx2, 0, 0, screenWidth, menuHeight);
                        int iconIndex;
                        // Portrait x is 27 for team 2 and 3 otherwise; highlighted draws tier 0
                        // and otherwise tier 1.
                        if (unit.team == 2) {
                            iconIndex = 27;
                        } else {
                            iconIndex = 3;
                        }

                        if (highlighted) {
                            game2.drawUnitFront(gfx2, iconIndex, 40, 0, unit, false);
                        } else {
                            game2.drawUnitFront(gfx2, iconIndex, 40, 1, unit, false);
                        }

                        gfx2.setColor(16777215);
                        gfx2.drawString(unit.name, 28, 3, 0);
                        // Name, description, icon and level are chained left to right, each
                        // starting 1 px after the previous text's width. The level is shown
                        // 1-based.
                        int nameEndX = 28 + (font.stringWidth(unit.name) + 1);
                        gfx2.setColor(16776960);
                        gfx2.drawString(unit.title, nameEndX, 3, 0);
                        gfx2.setColor(16777215);
                        int levelX = nameEndX + (font.stringWidth(unit.title) + 1);
                        drawIcon(gfx2, levelX, 3, 0);
                        levelX += 12;
                        drawNumber(gfx2, levelX, 5, String.valueOf(unit.level + 1));
                        int rowY = 3 + lineHeight;
                        game2.drawStatBar(gfx2, 28, rowY, 1, 1, unit);
                        // Second row: the stat icon goes after the width of the text
                        // moveLeft/maxHp plus maxHp px plus 15 px, which leaves room for the
                        // stat bar drawn before it.
                        int statX = 28 + (measureNumber(new StringBuffer(String.valueOf(unit.moveLeft)).append("/").append(unit.maxHp).toString()) + unit.maxHp + 11 + 4);
                        drawIcon(gfx2, statX, rowY, colorCodes[2]);
                        statX += 11;
                        drawNumber(gfx2, statX, rowY + 2, String.valueOf(unit.exp));
                    }

                    gfx.setClip(0, menuHeight, bonusPoints, clipHeight);
                    gfx.translate(-dragOffset, menuHeight - energy);
                    game1.drawTable(gfx, menu.colorNames, attributeTexts, 11, true, true, false, 0, 0, bonusPoints, clipHeight);
                    game1.drawTable(gfx, menu.noticeStrings, combatTexts, 3, true, true, false, 0, clipHeight, bonusPoints, clipHeight);
                    game1.drawTable(gfx, itemNames, itemCountTexts, 0, false, true, true, 0, clipHeight << 1, bonusPoints, clipHeight);
                    gfx.translate(dragOffset, -menuHeight + energy);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // Scroll hints show only when not shifted sideways: down while the third table
                    // is not yet reached, up while energy is above 0.
                    if (highlighted) {
                        if (dragOffset == 0 && energy < 2 * clipHeight) {
                            gfx.drawImage(arrowImages[1], centerX, screenHeight, 33);
                        }

                        if (dragOffset == 0 && energy > 0) {
                            gfx.drawImage(arrowImages[0], centerX, menuHeight + 9, 33);
                        }
                    }
                    break;
                }
                case 18:
                    drawHud(canvas);
                    break;
                case 19: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    gfx.setColor(16777215);
                    gfx.drawString(TextResources.getString(20), 0, screenHeight, 36);
                    break;
                }
                case 20:
                case 21: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    String message = TextResources.getString(20);
                    // Screen 20 shows text 21 and screen 21 shows text 20.
                    if (screenState == 20) {
                        message = TextResources.getString(21);
                    }

                    // The bar is 100 px wide and centered, and frameCounter is its fill width in
                    // pixels, so it runs from 0 to 100. It has a 104x8 outer frame, a 102x6 inner
                    // fill and a 4 px progress strip.
                    int barX = screenWidth - 100 >> 1;
                    int barY = centerY + 10;
                    if (menuIcons[0] != null) {
                        gfx.drawImage(menuIcons[0], barX, barY, 36);
                        gfx.setColor(16777215);
                        gfx.drawString(message, barX + 50 + 3, barY, 36);
                    } else {
                        gfx.setColor(16777215);
                        gfx.drawString(message, centerX, barY, 33);
                    }

                    barY += 2;
                    gfx.setColor(28364);
                    gfx.fillRect(barX - 2, barY, 104, 8);
                    gfx.setColor(15659249);
                    gfx.fillRect(barX - 1, barY + 1, 102, 6);
                    gfx.setColor(28364);
                    gfx.fillRect(barX, barY + 2, frameCounter, 4);
                    break;
                }
                case 22:
                case 23: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    String title;
                    if (screenState == 22) {
                        title = TextResources.getString(1);
                    } else {
                        title = TextResources.getString(2);
                    }

                    drawPanel(gfx, 0, 0, screenWidth, baselineOffset + 3, 1);
                    gfx.setColor(16777215);
                    gfx.drawString(title, centerX, 3, 17);
                    int headerBottom = baselineOffset + 5;
                    int topPad;
                    // Centers the slot number, four lines and 20 px of margin under the header,
                    // clamped to 0 on small screens. Example with screenHeight 128, baselineOffset
                    // 12 and lineHeight 12: (128 - 17 - 48 - 20) >> 1 gives 21.
                    if ((topPad = screenHeight - headerBottom - (lineHeight << 2) - 20 >> 1) < 0) {
                        topPad = 0;
                    }

                    int rowY = headerBottom + topPad;
                    // Slot number is shown 1-based from selectedIndex.
                    gfx.drawString(TextResources.getStringWithArg(91, String.valueOf(selectedIndex + 1)), centerX, rowY, 17);
                    gfx.drawImage(arrowImages[2], 5, rowY + (lineHeight >> 1), 6);
                    gfx.drawImage(arrowImages[3], screenWidth - 5, rowY + (lineHeight >> 1), 10);
                    int listY = rowY + (lineHeight + 3);
                    drawPanel(gfx, 0, listY, screenWidth, lineHeight * 3 + 6, 1);
                    gfx.setColor(16777215);
                    // Used slots show the stage name and the stored number, and empty slots show
                    // text 92.
                    if (progressRecords[selectedIndex][0] != 0) {
                        int detailY = listY + (3 + (lineHeight >> 1));
                        gfx.drawString(TextResources.getString(112 + progressRecords[selectedIndex][1]), centerX, detailY, 17);
                        int lineY = detailY + lineHeight;
                        gfx.drawString(TextResources.getStringWithArg(35, String.valueOf(progressRecords[selectedIndex][2])), centerX, lineY, 17);
                    } else {
                        int detailY = listY + lineHeight;
                        gfx.drawString(TextResources.getString(92), centerX, detailY, 17);
                    }
                    break;
                }
                case 24:
                    drawHelp(canvas);
                    break;
                case 25: {
                    Graphics gfx = canvas;
                    clearScreen(gfx);
                    paintEffects(gfx);
                    break;
                }
                case 26: {
                    Graphics gfx = canvas;
                    fillBackground(gfx, 0);
                    if (backgroundImage2 != null) {
                        gfx.drawImage(backgroundImage2, centerX, centerY, 3);
                    }

                    if (Unit.inBattle) {
                        drawSidePanel(gfx, screenHeight, true);
                    }
                    break;
                }
                case 27: {
                    Graphics gfx = canvas;
                    fillBackground(gfx, 0);
                    paintEffects(gfx);
                    break;
                }
                case 29:
                case 32: {
                    // row of seven squares with one moving highlight as a busy indicator
                    Graphics gfx = canvas;
                    canvas.setColor(0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
                    // frameCounter is advanced here in paint, so the animation moves once per
                    // repaint. The highlight steps every 2 repaints across 7 squares spaced 8 px
                    // apart, 56 px in all, centered.
                    frameCounter++;
                    int startX = screenWidth - 56 >> 1;
                    int frame = frameCounter / 2;
                    for(int index = 0; index < 7; ++index) {
                       gfx.setColor(13882323);
                       gfx.fillRect(startX, centerY - 3, 6, 6);
                       if (frame % 7 == index) {
                          gfx.setColor(8421504);
                          gfx.fillRect(startX - 1, centerY - 3 - 1, 8, 8);
                       }

                       startX += 8;
                    }
                    break;
                }
                case 30:
                    drawFrame(canvas);
                    break;
                case 31:
                    drawFrame(canvas);
                    break;
                case 33: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    gfx.setColor(16777215);
                    gfx.drawString(NetworkGameClient.useProxyPrompt, 0, 0, 0);
                    gfx.setColor(9151934);
                    if (paused) {
                        gfx.fillRect(0, 25, 100, lineHeight);
                    } else {
                        gfx.fillRect(0, 50, 100, lineHeight);
                    }

                    gfx.setColor(16776960);
                    // The two choice labels are drawn over the highlight bar at the same rows it
                    // uses.
                    gfx.drawString("是", 0, 25, 0);
                    gfx.drawString("否", 0, 50, 0);
                    gfx.setColor(0);
                    gfx.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
                    gfx.setColor(16777215);
                    // scrolling ticker text along the bottom line
                    helpScrollX += 2;
                    if (screenWidth - helpScrollX + font.stringWidth(NetworkGameClient.activationPrompt) < 0) {
                        helpScrollX = 0;
                    }

                    int x = screenWidth - helpScrollX;
                    int y = screenHeight - lineHeight + 1;
                    gfx.drawString(NetworkGameClient.activationPrompt, x, y, 0);
                    break;
                }
                default:
                    break;
            }

            // Scroll arrows are drawn outside battle only; on screen 11 they stop above the HUD,
            // and never higher than 32 px from the bottom when cursorOnUnit is set.
            if (!Unit.inBattle) {
                if (screenState == 11) {
                    if (cursorOnUnit) {
                        if (hudHeight < 32) {
                            drawArrows(canvas, screenHeight - 32);
                        } else {
                            drawArrows(canvas, screenHeight - hudHeight);
                        }
                    } else {
                        drawArrows(canvas, screenHeight - hudHeight);
                    }
                } else {
                    drawArrows(canvas, screenHeight);
                }
            }

            // Unlike the leading curtain, this one is drawn over the finished screen.
            if (autoScrollDown) {
                Graphics gfx = canvas;
                if (autoScrollDown) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, fadeLevel, screenHeight);
                }
            }
        }

        // Asks for collection when free heap drops below 10000 bytes after a frame.
        if (Runtime.getRuntime().freeMemory() < 10000L) {
            System.gc();
        }

    }

    /**
     * Serves screens 5, 6 and 28. The header reads text 4 plus page selectedIndex + 1 of 11 unless
     * screen 6 or 28 replace it. Below it, up to visibleRows titles are listed starting at
     * scrollIndex, with arrows where more rows exist above or below.
     */
    private static void drawHelpLines(Graphics graphics) {
        String label = new StringBuffer(String.valueOf(TextResources.getString(4))).append(selectedIndex + 1).append("/11").toString();
        if (screenState == 6) {
            label = TextResources.getString(42);
        } else if (screenState == 28) {
            label = TextResources.getString(36);
        }

        clearScreen(graphics);
        graphics.setColor(16777215);
        graphics.drawString(label, centerX, 25, 33);
        int iconY = 25 - (lineHeight >> 1) - 1;
        // Left and right arrows sit one arrow width in from each edge, level with the header text
        // whose bottom is at y 25.
        graphics.drawImage(arrowImages[2], arrowImages[2].getWidth(), iconY, 10);
        graphics.drawImage(arrowImages[3], screenWidth - arrowImages[3].getWidth(), iconY, 6);
        if (scrollIndex > 0) {
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the up and down hints sit side
            // by side at the bottom center.
            graphics.drawImage(arrowImages[0], centerX, screenHeight, 40);
        }

        // The down hint shows while the last visible row is above the end of the titles.
        if (scrollIndex < TextResources.titles.length - visibleRows) {
            graphics.drawImage(arrowImages[1], centerX, screenHeight, 36);
        }

        int length = TextResources.titles.length;
        int rowY = 30;

        // The loop stops at visibleRows or at the end of the array, whichever comes first, so a
        // short list draws fewer rows.
        for(int row = scrollIndex; row < scrollIndex + visibleRows && row < length; ++row) {
            graphics.drawString(TextResources.titles[row], centerX, rowY, 17);
            rowY += lineHeight;
        }

        arrowImages[2].getWidth();
        arrowImages[2].getHeight();
    }

    // first byte of the entry at the given index, or -1 when there is none
    private static byte cardTypeAt(int index) {
        // A null or empty list gives -1, the same result as an index past the end.
        if (itemList != null && itemList.size() > 0) {
            if (index >= itemList.size()) {
                return -1;
            } else {
                byte[] entry;
                return (entry = (byte[])itemList.elementAt(index))[0];
            }
        } else {
            return -1;
        }
    }

/*
 * Paints the game's camp, list, settings, scrolling-text and help screens onto a full-screen
 * canvas, with every piece of layout and selection state held in static fields shared by all
 * instances. drawBoard builds the camp screen in layers: background, unit gallery, widgets chosen
 * by currentMenu, optional text box, then message and effects. drawItemInfo and drawTable lay
 * content out as screen-wide panels placed side by side to the right, and callers slide them into
 * view by translating the Graphics. drawHud draws option rows with a value between two arrows,
 * drawList scrolls text lines with faded edges, and drawIcon is the shared icon helper.
 */


    private void drawBoard(Graphics g) {
        // Info panel height: two text lines plus 2 pixels.
        int infoHeight = 2 * lineHeight + 2;
        int topX;
        // Places the info panel 4 pixels above the camp area, clamped at the top of the screen;
        // e.g. campY 40, lineHeight 12 gives infoHeight 26 and a panel y of 10.
        if ((topX = campY - infoHeight - 4) < 0) {
            topX = 0;
        }
        clearScreen(g);
        g.setColor(13158);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Widgets below the camp start at campY + buttonHeight + 2, so this falls back to centerY
        // when there is no camp image.
        int buttonHeight = campImage == null ? centerY : campImage.getHeight();
        if (campImage == null) {
            // no camp image: tile the area between the top and bottom margins
            g.setClip(0, campY, screenWidth, screenHeight - (campY << 1));
            for (int x = 0; x < screenWidth; x += 24) {
                for (int y = campY; y < screenHeight - campY; y += 24) {
                    if (tileImages[32] != null) {
                        g.drawImage(tileImages[32], x, y, 0);
                    }
                }
            }
            // Restores the full clip; without it every later layer would be cut to the tiled band.
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            g.drawImage(campImage, centerX, campY, 17);
        }
        int galleryX = 0;
        if (screenWidth > 176) {
            // Centres a 176-pixel-wide gallery on wider screens; e.g. width 240 gives galleryX 32.
            galleryX = screenWidth - 176 >> 1;
        }
        for (int id = 0; id < 9; id++) {
            Unit u;
            // findById may give null for an id, and isAllowed rejects null as well as ids hidden
            // for the current stage.
            if (isAllowed(u = Unit.findById(id))) {
                int px = menuPositions[u.id][0] + galleryX;
                int py = menuPositions[u.id][1] + campY;
                // Only the helpTopic unit is drawn with the selected flag; its frame is 0 when
                // highlighted, else 1.
                if (u.id != helpTopic) {
                    drawUnitBack(g, px, py, 0, u, false);
                } else if (highlighted) {
                    drawUnitBack(g, px, py, 0, u, true);
                } else {
                    drawUnitBack(g, px, py, 1, u, true);
                }
            }
        }
        switch (currentMenu) {
            case 1:
                {
                    int buttonWidth = lineHeight + 2;
                    int row;
                    // Places the row of three buttons below the camp, pulled up if it would run
                    // past the bottom edge.
                    if ((row = campY + buttonHeight + 2) + buttonWidth + 2 > screenHeight) {
                        row = screenHeight - 2 - buttonWidth;
                    }
                    for (int index = 0; index < 3; index++) {
                        // Every button width is measured from hintStrings[0], so all three match;
                        // label 0 sits at the left, 1 is centred and 2 is right-aligned.
                        int textWidth = font.stringWidth(menu.hintStrings[0]);
                        int labelX;
                        if (index == 0) {
                            labelX = 0;
                        } else if (index == 1) {
                            labelX = centerX - (textWidth + 2 >> 1);
                            if (screenWidth <= 128) {
                                labelX += 5;
                            }
                        } else {
                            textWidth = font.stringWidth(menu.hintStrings[0]);
                            // On screens 128 or narrower the middle label moves 5 right and the
                            // right label loses 10 of width; e.g. textWidth 40 puts label 2 at x
                            // 128 - 30 - 2 = 96.
                            if (screenWidth <= 128) {
                                textWidth -= 10;
                            }
                            labelX = screenWidth - textWidth - 2;
                        }
                        if (index == selectedIndex) {
                            drawLabel(g, menu.hintStrings[index], labelX, row, textWidth + 2, buttonWidth + 2, true);
                        } else {
                            drawLabel(g, menu.hintStrings[index], labelX, row, textWidth + 2, buttonWidth + 2, false);
                        }
                    }
                    break;
                }
            case 2:
            case 10:
                drawLists(g);
                break;
            case 3:
                {
                    if (!autoPlay) {
                        drawLists(g);
                    }
                    int numberY = buttonHeight + campY + 2;
                    drawLabel(g, menu.hintStrings[0], 5, campY + buttonHeight + 2, font.stringWidth(menu.hintStrings[0]) + 2, lineHeight + 2, true);
                    // Funds are right-aligned by subtracting the width measureNumber reports for
                    // the digits.
                    drawNumber(g, screenWidth - measureNumber(String.valueOf(Unit.funds)), numberY, String.valueOf(Unit.funds));
                    break;
                }
            case 5:
                {
                    drawLists(g);
                    // The negative translate slides the wide info panels left by slideOffset;
                    // undoing it and resetting the clip is needed because drawItemInfo widens the
                    // clip and draws past the right edge.
                    g.translate(-slideOffset, 0);
                    drawItemInfo(g, cardTypeAt(selectedIndex), 0, topX, screenWidth, infoHeight);
                    g.translate(slideOffset, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int numberY = buttonHeight + campY + 2;
                    drawNumber(g, screenWidth - measureNumber(String.valueOf(Unit.funds)), numberY, String.valueOf(Unit.funds));
                    // The left number shows the price of the selected card type.
                    drawNumber(g, 0, numberY, String.valueOf(Unit.getItemPrice(cardTypeAt(selectedIndex))));
                    break;
                }
            case 6:
                {
                    if (!confirmed) {
                        drawLists(g);
                    }
                    g.translate(-slideOffset, 0);
                    drawItemInfo(g, cardTypeAt(selectedIndex), 0, topX, screenWidth, infoHeight);
                    g.translate(slideOffset, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int numberY = buttonHeight + campY + 2;
                    drawNumber(g, screenWidth - measureNumber(String.valueOf(Unit.funds)), numberY, String.valueOf(Unit.funds));
                    // Guarded so an empty queue draws no price; otherwise the price comes from
                    // byte 0 of the selected queued entry.
                    if (Unit.actionQueue.size() > 0) {
                        drawNumber(g, 0, numberY, String.valueOf(Unit.getItemPrice(((byte[]) Unit.actionQueue.elementAt(selectedIndex))[0])));
                    }
                    break;
                }
            case 8:
                drawLists(g);
                // Funds appear here only when nextState is 5.
                if (nextState == 5) {
                    int numberY = buttonHeight + campY + 2;
                    drawNumber(g, screenWidth - measureNumber(String.valueOf(Unit.funds)), numberY, String.valueOf(Unit.funds));
                }
                break;
            case 11:
                drawLists(g);
                g.translate(-slideOffset, 0);
                drawItemInfo(g, cardTypeAt(selectedIndex), 0, topX, screenWidth, infoHeight);
                g.translate(slideOffset, 0);
                // Cases 11 and 12 draw the same two labels and differ only in which one is
                // highlighted.
                drawLabel(g, TextResources.getString(45), 0, campY + buttonHeight, 50, lineHeight + 2, true);
                drawLabel(g, TextResources.strings[helpTopic + 132], screenWidth - 50, campY + buttonHeight, 50, lineHeight + 2, false);
                break;
            case 12:
                drawLists(g);
                g.translate(-slideOffset, 0);
                drawItemInfo(g, cardTypeAt(selectedIndex), 0, topX, screenWidth, infoHeight);
                g.translate(slideOffset, 0);
                drawLabel(g, TextResources.getString(45), 0, campY + buttonHeight, 50, lineHeight + 2, false);
                drawLabel(g, TextResources.strings[helpTopic + 132], screenWidth - 50, campY + buttonHeight, 50, lineHeight + 2, true);
                break;
            case 13:
            case 14:
            case 15:
                {
                    int numberY = buttonHeight + campY + 2;
                    drawLabel(g, menu.hintStrings[0], 5, campY + buttonHeight + 2, font.stringWidth(menu.hintStrings[0]) + 2, lineHeight + 2, true);
                    drawNumber(g, screenWidth - measureNumber(String.valueOf(Unit.funds)), numberY, String.valueOf(Unit.funds));
                    break;
                }
            default:
                break;
        }
        // Drawn after the menu widgets so the text box covers the info panel area.
        if (confirmed) {
            drawTextBox(g, 0, topX, infoHeight);
        }
        // Message and effects come last so they sit above everything else.
        drawMessage(g);
        paintEffects(g);
    }

    /**
     * Negative types draw nothing. Types below 41 show five job stats in three columns, each an
     * icon with its number 11 pixels to the right; other types show only a count. Description
     * lines from TextResources.titles follow in further w-wide panels to the right. With w 128,
     * colW is 36, so columns sit at x 9, 45 and 81.
     */
    private void drawItemInfo(Graphics g, byte type, int x, int y, int w, int h) {
        if (type < 0) {
            return;
        }
        int colW = (w - 18) / 3;
        int firstLine = 0;
        String sep = "-";
        drawBox(g, 0, y, w, h);
        int textX = 9;
        int textY;
        int top = textY = y + 1;
        int length;
        if (type < 41 && type >= 0) {
            // The right arrow marks that description panels follow; it appears only when the first
            // title is not empty.
            if (!TextResources.titles[0].equals("") && highlighted) {
                g.drawImage(arrowImages[3], w, textY, 24);
            }
            drawIcon(g, 9, textY, colorCodes[29]);
            // Job type 32 shows "-" instead of attack, defence and speed.
            if (Unit.getWeaponGroup(type) == 32) {
                drawNumber(g, 20, textY + 2, sep);
            } else {
                drawNumber(g, 20, textY + 2, String.valueOf(Unit.getPower(type)));
            }
            int rowY = textY + lineHeight;
            drawIcon(g, 9, rowY, colorCodes[30]);
            if (Unit.getWeaponGroup(type) == 32) {
                drawNumber(g, 20, rowY + 2, sep);
            } else {
                drawNumber(g, 20, rowY + 2, String.valueOf(Unit.getRange(type)));
            }
            int colX = colW + 9;
            drawIcon(g, colX, top, colorCodes[31]);
            colX += 11;
            if (Unit.getWeaponGroup(type) == 32) {
                drawNumber(g, colX, top + 2, sep);
            } else {
                drawNumber(g, colX, top + 2, String.valueOf(Unit.getCount(type)));
            }
            rowY = top + lineHeight;
            colX = colW + 9;
            drawIcon(g, colX, rowY, colorCodes[32]);
            colX += 11;
            // A maximum range of 100 shows "-"; equal bounds show one number; otherwise "min~max",
            // e.g. "1~3".
            if (Unit.maxRange(type) == 100) {
                drawNumber(g, colX, rowY + 2, sep);
            } else if (Unit.minRange(type) == Unit.maxRange(type)) {
                drawNumber(g, colX, rowY + 2, String.valueOf(Unit.minRange(type)));
            } else {
                drawNumber(g, colX, rowY + 2,
                        new StringBuffer(String.valueOf(String.valueOf(Unit.minRange(type)))).append("~")
                        .append(String.valueOf(Unit.maxRange(type))).toString());
            }
            colX = 9 + colW * 2;
            drawIcon(g, colX, top, colorCodes[33]);
            colX += 11;
            drawNumber(g, colX, top + 2, String.valueOf(((byte[]) itemList.elementAt(selectedIndex))[1]));
            textX = w + 9;
            textY = top;
            if (TextResources.titles[0].equals("")) {
                return;
            }
            length = TextResources.titles.length;
            firstLine = 0;
        } else {
            length = TextResources.titles.length;
            drawIcon(g, 9, textY, colorCodes[33]);
            textX += 11;
            byte[] entry;
            // Non-job types show only the count, with "-" when it is zero or below.
            if ((entry = (byte[]) itemList.elementAt(selectedIndex))[1] <= 0) {
                drawNumber(g, 20, textY + 2, sep);
            } else {
                drawNumber(g, 20, textY + 2, String.valueOf(entry[1]));
            }
            if (TextResources.titles[0].equals("")) {
                return;
            }
            // A one-line description fits inside the first panel, under the count row.
            if (length <= 1) {
                int lineY = top + lineHeight;
                for (int line = 0; line < length; line++) {
                    g.drawString(TextResources.titles[line], 9, lineY, 0);
                }
                return;
            }
            if (length > 1) {
                if (highlighted) {
                    g.drawImage(arrowImages[3], w, textY, 24);
                }
                int lineY = top + lineHeight;
                if (TextResources.titles[0] != null) {
                    g.drawString(TextResources.titles[0], 9, lineY, 0);
                }
                textX = w + 9;
                textY = top;
                firstLine = 1;
            }
        }
        // The clip is widened so panels past the screen edge, slid in by the caller's translate,
        // are not cut off; the caller restores it.
        g.setClip(0, 0, 10000, 10000);
        int drawn = 0;
        int inColumn = 0;
        drawBox(g, w, y, w, h);
        if (highlighted) {
            g.drawImage(arrowImages[2], w, textY, 20);
        }
        // remaining description lines, two per panel column
        for (int line = firstLine; line < length; line++) {
            // Each extra panel holds two lines; the next panel's x is (drawn >> 1) * w + w, so
            // drawn 2 gives 2w and drawn 4 gives 3w.
            if (length - firstLine - drawn >= 1 && inColumn == 2) {
                int panelX = (drawn >> 1) * w + w;
                if (highlighted) {
                    g.drawImage(arrowImages[3], panelX, top, 24);
                }
                drawBox(g, panelX, y, w, h);
                if (highlighted) {
                    g.drawImage(arrowImages[2], panelX, top, 20);
                }
                textX = panelX + 9;
                textY = top;
                inColumn = 0;
            }
            g.drawString(TextResources.titles[line], textX, textY, 0);
            textY += lineHeight;
            drawn++;
            inColumn++;
        }
    }

    /**
     * Null is never allowed; stage 1 hides ids 4 and 5, stage 2 hides 6, stage 4 hides 7, stage 6
     * hides 8, and any other stage allows every unit.
     */
    private static boolean isAllowed(Unit u) {
        if (u == null) {
            return false;
        }
        if (stage == 1) {
            if (u.id == 4 || u.id == 5) {
                return false;
            }
        } else if (stage == 2) {
            if (u.id == 6) {
                return false;
            }
        } else if (stage == 4) {
            if (u.id == 7) {
                return false;
            }
        } else if (stage == 6 && u.id == 8) {
            return false;
        }
        return true;
    }

    /**
     * Draws nothing while menuItems is null.
     */
    private static void drawHud(Graphics g) {
        if (menuItems == null) {
            return;
        }
        clearScreen(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBevelBox(g, 0, 0, screenWidth, screenHeight);
        int unitH;
        // Row height is a quarter of the space left after 26 pixels, capped at 40; e.g. height 128
        // gives 25.
        if ((unitH = (screenHeight - 6 - 20) / 4) > 40) {
            unitH = 40;
        }
        int usedW = screenWidth - 12;
        // The header box is drawn only on screens taller than 115, but its title is always drawn.
        if (screenHeight > 115) {
            drawBevelBox(g, 6, 6, usedW, unitH);
        }
        g.setColor(16777215);
        String s = TextResources.strings[3];
        g.drawString(TextResources.strings[3], centerX, 6 + (unitH - lineHeight >> 1), 17);
        int gap;
        // The gap spreads the leftover height evenly; e.g. (128 - 100 - 6) / 3 gives 7, so the
        // first row starts at y 38.
        if ((gap = (screenHeight - (unitH << 2) - 6) / 3) < 0) {
            gap = 0;
        }
        int rowY = unitH + 6 + gap;
        int icW = arrowImages[2].getWidth();
        int arrW = arrowImages[3].getWidth();
        // Centres the arrows on the text line, using arrowImages[3]'s width as their size.
        int yOff = lineHeight - arrW >> 1;
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(16777215);
            int ax = screenWidth - 6;
            if (i == selectedIndex) {
                g.setColor(9151934);
                g.fillRect(6, rowY - (unitH - lineHeight >> 1) + 1, usedW, unitH - 2);
                g.setColor(16777215);
            }
            g.drawString(menuItems[i], 6, rowY, 20);
            // Each row is laid out right to left: right arrow at screenWidth - 6, then the value
            // text, then the left arrow placed by the text's width.
            g.drawImage(arrowImages[3], ax, rowY + yOff, 24);
            ax -= icW + 2;
            // Rows 0, 1 and 2 show string 13 or 14, chosen by battleScenesEnabled, musicEnabled and
            // tipsEnabled.
            if (i == 0) {
                if (battleScenesEnabled) {
                    s = TextResources.strings[13];
                } else {
                    s = TextResources.strings[14];
                }
                g.drawString(s, ax, rowY, 24);
            } else if (i == 1) {
                if (musicEnabled) {
                    s = TextResources.strings[13];
                } else {
                    s = TextResources.strings[14];
                }
                g.drawString(s, ax, rowY, 24);
            } else if (i == 2) {
                if (tipsEnabled) {
                    s = TextResources.strings[13];
                } else {
                    s = TextResources.strings[14];
                }
                g.drawString(s, ax, rowY, 24);
            }
            ax -= font.stringWidth(s) + 2;
            g.drawImage(arrowImages[2], ax, rowY + yOff, 24);
            rowY += gap + unitH;
        }
    }

    private static void drawList(Graphics g) {
        // Draws nothing further while titles is null; at most visibleRows lines are drawn,
        // starting at scrollIndex.
        fillBackground(g, 0);
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, centerX, centerY, 3);
        }
        if (TextResources.titles == null) {
            return;
        }
        int lineCount = TextResources.titles.length;
        int ty = listTop;
        int i = scrollIndex;
        for (; i < scrollIndex + visibleRows && i < lineCount && ty < textBottom; ty += lineHeight, i++) {
            // lines partly outside the list area fade towards black
            int alpha = lineHeight;
            if (ty < listTopEdge + lineHeight) {
                alpha = ty - listTopEdge;
            } else if (ty + lineHeight > textBottom) {
                alpha = textBottom - ty;
            }
            int c;
            if (alpha < lineHeight) {
                c = blendColor(0, 16777215, alpha, lineHeight);
            } else {
                c = 16777215;
            }
            g.setColor(c);
            g.drawString(TextResources.titles[i], centerX, ty, 17);
        }
    }

    private static void drawHelp(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        // Anchor 36 is BOTTOM|LEFT, so the text sits on the bottom edge of the screen.
        g.drawString(TextResources.getString(20), 0, screenHeight, 36);
    }

    /**
     * Nothing is drawn when the index is outside colorCodes' length or when iconImages is null.
     */
    private static void drawIcon(Graphics g, int x, int y, int index) {
        if (index >= 0 && index < colorCodes.length) {
            if (iconImages == null) {
                return;
            }
            g.drawImage(iconImages[index], x, y, 0);
            return;
        }
    }

    /**
     * names[0] is a centred heading, and each later names[i] pairs with values[i - 1]. range
     * offsets the colorCodes index used for icons. With hideZeros set, each value is parsed with
     * Integer.parseInt, so it must be numeric or a NumberFormatException is thrown.
     */
    private void drawTable(Graphics graphics, String[] names, String[] values, int range, boolean drawIcons, boolean unusedFlag, boolean hideZeros, int x, int y, int w, int h) {
        if (names != null && values != null) {
            int n = names.length;
            int colW = 0;
            int row = 0;
            int colY = y + 9;
            int colX = 9;
            drawBevelBox(graphics, 0, y, w, h);
            // The right arrow at bonusPoints marks content that goes past this first panel.
            if (highlighted && contentHeight > bonusPoints) {
                graphics.drawImage(arrowImages[3], bonusPoints, y, 24);
            }
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < n; i++) {
                // Nine pixels of padding at top and bottom leave h - 18 for rows; e.g. h 100 and
                // lineHeight 12 fit 7 rows. When a row would overflow, i-- retries the same entry
                // on a new panel at colW * w.
                if (row + lineHeight > h - 18) {
                    // column full: start a new panel and redo this entry there
                    row = 0;
                    colW++;
                    colX = colW * w;
                    i--;
                    drawBevelBox(graphics, colX, y, w, h);
                    graphics.setColor(255, 255, 255);
                    colX += 9;
                    colY = y + 9;
                    if (highlighted) {
                        graphics.drawImage(arrowImages[2], colX - 9, y, 20);
                        // The right arrow appears only when the content width goes past this
                        // panel.
                        if (colX - 9 + bonusPoints < contentHeight) {
                            graphics.drawImage(arrowImages[3], colX - 9 + bonusPoints, y, 24);
                        }
                    }
                } else {
                    if (drawIcons) {
                        drawIcon(graphics, colX, colY, colorCodes[i + range]);
                    }
                    if (i == 0) {
                        graphics.setColor(0, 255, 255);
                        graphics.drawString(names[i], centerX, colY, 17);
                    } else {
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(names[i], colX + 11, colY, 20);
                    }
                    if (i != 0) {
                        int valueIndex = i - 1;
                        if (!hideZeros || Integer.parseInt(values[valueIndex]) != 0) {
                            graphics.drawString(values[valueIndex], colX + bonusPoints - 18, colY, 24);
                        }
                    }
                    colY += lineHeight;
                    row += lineHeight;
                }
            }
            return;
        }
    }

/*
 * Renders one frame of the map view on a Nokia full-screen canvas, keeping all of its state in
 * static fields shared with Unit and Scheduler. The map is drawn first, clipped to the area above
 * the bottom HUD strip and optionally shaken. Units, the queued 13-pixel animations and the cursor
 * are painted over it. Then come a HUD panel picked from the animation flags, a side panel in
 * battle, an overlay picked by Unit.spawnSlot, and a fading title block. Messages and effects go
 * last, so they sit on top of everything else.
 */


    private void drawFrame2( Graphics graphics ) {
        clearScreen( graphics );
        // The clip leaves out the HUD strip, so a shaken map cannot paint over it; the full screen
        // is clipped again after the animation queue.
        graphics.setClip( 0, 0, screenWidth, screenHeight - hudHeight );

        // map shake
        if ( flashActive ) {
            int offsetX = 0;
            int offsetY = 0;

            if ( Scheduler.inBattle ) {
                offsetX = 0;
                offsetY = random.nextInt() % 2;
            } else {
                // Random.nextInt() can return a negative value, so each % n gives an offset from
                // -(n-1) to n-1; for example, % 10 gives -9 to 9 pixels, while in battle the only
                // jitter is vertical, from -1 to 1.
                offsetX = random.nextInt() % 10;
                offsetY = random.nextInt() % 4;
            }
            graphics.translate( offsetX, offsetY );
            drawMap( graphics );
            // Undoing the translation keeps every later drawing at the right position.
            graphics.translate( -offsetX, -offsetY );
        } else if ( isFlashing ) {
            // The counter is decremented before the test, so a frameCounter of 3 gives exactly
            // three shaken frames.
            if ( --frameCounter == 0 ) {
                isFlashing = false;
            }

            int offsetX = random.nextInt() % 4;
            int offsetY = random.nextInt() % 6;

            graphics.translate( offsetX, offsetY );
            drawMap( graphics );
            graphics.translate( -offsetX, -offsetY );
        } else {
            drawMap( graphics );
        }

        Graphics unitGraphics = graphics;
        GameState self = this;
        if ( Unit.unitArray != null ) {
            int k = Unit.unitArray.length;

            int i = 0;
            int j = 0;

            for ( int i2 = 0; i2 < k; i2++ ) {
                Unit unit;

                // Only units with side 0 are drawn.
                if ( ( unit = Unit.unitArray[ i2 ] ) != null && unit.side == 0 ) {
                    int x, y;

                    // Team 2 is drawn 24 pixels right and down from its pixel position, other
                    // teams only 24 down; with pixelX 40, pixelY 16 and no shake, that is (64,40)
                    // or (40,40).
                    if ( unit.team == 2 ) {
                        x = shakeX + unit.pixelX + 24;
                        y = shakeY + unit.pixelY + 24;
                    } else {
                        x = shakeX + unit.pixelX;
                        y = shakeY + unit.pixelY + 24;
                    }
                    // In battle, the active unit and the source unit are drawn here and then
                    // skipped with continue, so each is drawn only once.
                    if ( Scheduler.inBattle ) {
                        if ( unit.id == Scheduler.active.id ) {
                            if ( Scheduler.animating ) {
                                if ( Scheduler.reverse ) {
                                    // When reverse is set, the lunge becomes a horizontal jitter
                                    // of -1 to 1 pixel.
                                    i = ( random.nextInt() % 2 );
                                    j = 0;
                                } else {
                                    // step towards the opponent
                                    if ( Scheduler.flipped ) {
                                        i = 6;
                                    } else {
                                        i = -6;
                                    }
                                    j = -4;

                                    // The tier change stays on the unit after this frame.
                                    unit.tier = 2;
                                }
                                unitGraphics.translate( i, j );
                                self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                                unitGraphics.translate( -i, -j );
                            } else {
                                self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                            }
                            // Flag 7 on the target makes the generic path below draw it at tier 0
                            // whenever it is not handled as a battle participant.
                            if ( unit.id == Unit.target.id ) {
                                Unit.target.setFlag( ( byte )7 );
                            }
                            continue;
                        }
                        if ( unit.id == Scheduler.source.id ) {
                            self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                            if ( Scheduler.waiting ) {
                                int _x = shakeX + Scheduler.source.pixelX;
                                // The sum works out to pixelY - 3, and anchor 36 (BOTTOM|LEFT)
                                // puts the marker's bottom edge there.
                                int _y = shakeY + Scheduler.source.pixelY + 24 - 37 + 10;
                                // Frame 1 of the marker is shown only while waitFrames is 1 or 2.
                                if ( Scheduler.waitFrames != 1 && Scheduler.waitFrames != 2 ) {
                                    unitGraphics.drawImage( archerImages[ 0 ], _x, _y, 36 );
                                } else {
                                    unitGraphics.drawImage( archerImages[ 1 ], _x, _y, 36 );
                                }
                            }
                            if ( unit.id == Unit.target.id ) {
                                Unit.target.setFlag( ( byte )7 );
                            }
                            continue;
                        }
                    }
                    // Flagged units and all units while highlighted use tier 0, every other unit
                    // uses tier 1, and the final true marks the generic path.
                    if ( unit.hasFlag( ( byte )7 ) ) {
                        self.drawUnitFront( unitGraphics, x, y, 0, unit, true );
                    } else if ( highlighted ) {
                        self.drawUnitFront( unitGraphics, x, y, 0, unit, true );
                    } else {
                        self.drawUnitFront( unitGraphics, x, y, 1, unit, true );
                    }
                }
            }
        }

        // each entry: x, y, animation frame
        for ( int i = animationQueue.size() - 1; i >= 0; i-- ) {
            short[] pictureIndex = ( short[] ) animationQueue.elementAt( i );
            graphics.setClip( shakeX + pictureIndex[0], shakeY + pictureIndex[1], 13, 13 );
            // The image is a strip of 13-pixel cells seen through a 13x13 clip, and each cell
            // shows for two frames; frame 5 selects cell 2, so the strip is drawn 26 pixels to the
            // left.
            graphics.drawImage( clipImage, shakeX + pictureIndex[0] - ( pictureIndex[2] >> 1 ) * 13, shakeY + pictureIndex[1], 0 );

            if ( ++pictureIndex[2] == 8 ) {
                animationQueue.removeElement( pictureIndex );
            }
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );

        if ( dialogActive ) {
            int ax = shakeX + Unit.cursor.pixelX;
            int ay = shakeY + Unit.cursor.pixelY;

            // Cursor images 2 to 4 are centred (anchor 3) on the middle of the 24-pixel tile,
            // while images 0 and 1 are drawn from the tile's top-left corner (anchor 20).
            if ( isAnimating ) {
                if ( highlighted ) {
                    graphics.drawImage( cursorImages[ 3 ], ax + 12, ay + 12, 3 );
                } else {
                    graphics.drawImage( cursorImages[ 4 ], ax + 12, ay + 12, 3 );
                }
            } else if ( cursorOnUnit ) {
                graphics.drawImage( cursorImages[ 2 ], ax + 12, ay + 12, 3 );
            } else if ( highlighted ) {
                graphics.drawImage( cursorImages[ 0 ], ax, ay, 20 );
            } else {
                graphics.drawImage( cursorImages[ 1 ], ax, ay, 20 );
            }
        }

        if ( !playing ) {
            self.drawCenteredLabel( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight );
        } else if ( phase == 2 ) {
            self.drawCenteredLabel( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight );
        } else if ( cursorOnUnit ) {
            if ( Unit.lastHit != null ) {
                // The unit header is always at least 32 pixels high, so a shrunken HUD strip still
                // shows it in full from screenHeight - 32.
                if ( hudHeight < 32 ) {
                    self.drawUnitHeader( graphics, 0, screenHeight - 32, screenWidth, 32, Unit.lastHit );
                } else {
                    self.drawUnitHeader( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight, Unit.lastHit );
                }
            }
        } else {
            // terrain panel: tile image, terrain cost and icon
            int i = screenHeight - hudHeight;

            self.drawPanel( graphics, 0, i, screenWidth, hudHeight, 1 );

            // This is the vertical middle of the strip; with 128-pixel height and a 32-pixel
            // strip, that is 96 + 16 = 112.
            i = i + ( hudHeight >> 1 );

            int k = screenWidth - 12;

            // mapTiles is indexed row first, whereas getTileType takes the column first.
            int k3 = mapTiles[ Unit.cursor.row ][ Unit.cursor.col ];

            graphics.drawImage( tileImages[ k3 ], k, i, 10 );

            String _s = String.valueOf( self.getTerrainCost( self.getTileType( Unit.cursor.col, Unit.cursor.row ) ) );
            // The number ends 28 pixels left of the tile's right edge at screenWidth - 12, and the
            // icon sits 13 pixels further left.
            int l = k - ( self.measureNumber( _s ) + 28 );

            i--;

            self.drawNumber( graphics, l, i + 2, _s );
            l -= 13;
            self.drawIcon( graphics, l, i, 4 );
        }

        if ( Unit.inBattle ) {
            self.drawSidePanel( graphics, screenHeight, false );
        }

        // The overlay is two lines plus 2 pixels, but never shorter than the HUD strip; with
        // lineHeight 14 it is 30, which rises to 32, so m = 96.
        int l = ( lineHeight << 1 ) + 2;

        if ( l < hudHeight ) {
            l = hudHeight;
        }

        int m = screenHeight - l;

        switch ( Unit.spawnSlot ) {
            case 1:
            case 9:
            case 18:
                self.drawLists( graphics );
                break;

            case 2:
                self.drawLists( graphics );

                if ( confirmed ) {
                    self.drawTextBox( graphics, 0, m, l );
                }
                break;

            case 3:
            case 6:
            case 15:
                self.drawLists( graphics );
                // The panel is shifted left by slideOffset and then moved back, so the lists drawn
                // before it stay still.
                graphics.translate( -slideOffset, 0 );
                self.drawItemInfo( graphics, self.cardTypeAt( selectedIndex ), 0, m, screenWidth, l );
                graphics.translate( slideOffset, 0 );
                break;

            case 4:
                self.drawLists( graphics );

                if ( confirmed ) {
                    self.drawTextBox( graphics, 0, m, l );
                }
                break;

            case 5:
            case 7:
            case 8:
                self.drawLists( graphics );
                graphics.translate( -slideOffset, 0 );
                self.drawItemInfo( graphics, self.cardTypeAt( selectedIndex ), 0, m, screenWidth, l );
                graphics.translate( slideOffset, 0 );
                break;

            case 14:
                // the two info boxes slide in from opposite sides
                graphics.translate( dragOffset, energy );
                self.drawUnitInfo( graphics, 0, centerY - 40 - 5, screenWidth, 40, Unit.target, combatTexts );
                graphics.translate( -dragOffset, -energy );
                graphics.translate( -dragOffset, -energy );
                self.drawUnitInfo( graphics, 0, centerY + 5, screenWidth, 40, Unit.target.ally, attributeTexts );
                graphics.translate( dragOffset, energy );
                break;

            default:
                break;
        }

        if ( hasSaved ) {
            int titlesCount = TextResources.titles.length;
            int totalHeight = lineHeight * titlesCount;
            // The title block is centred vertically in the map area, and its bar reaches 4 pixels
            // past the text on each side.
            int yPos = ( screenHeight - hudHeight - totalHeight ) >> 1;

            self.drawHeaderBar( graphics, yPos - 4, totalHeight + 8 );

            // fade in, hold, fade out
            int color;
            // Frames 0 to 9 blend from 0x4A759D to white, frames 10 to 49 stay white, and from
            // frame 50 the colour blends back.
            if ( frameCounter < 10 ) {
                color = self.blendColor( 0x4A759D, 0xFFFFFF, frameCounter, 10 );
            } else if ( frameCounter < 50 ) {
                color = 0xFFFFFF;
            } else {
                color = self.blendColor( 0xFFFFFF, 0x4A759D, frameCounter - 50, 10 );
            }

            graphics.setColor( color );

            int currentY = yPos;
            for ( int line = 0; line < TextResources.titles.length; line++ ) {
                // Anchor 17 (TOP|HCENTER) centres each line on centerX.
                graphics.drawString( TextResources.titles[ line ], centerX, currentY, 17 );
                currentY += lineHeight;
            }
        }

        // Messages and effects are left out in battle and while the Scheduler is busy.
        if ( !Unit.inBattle && !Scheduler.busy ) {
            self.drawMessage( graphics );
            self.paintEffects( graphics );
        }
    }

/*
 * Plays timed on-screen effects that are queued as short arrays in Scheduler.commands, on a
 * full-screen canvas that is also declared as a Runnable and a CommandListener. Each call to
 * paintEffects handles only the first queued entry, chosen by its code in entry[0]. It draws that
 * entry's current frame and advances a frame counter stored inside the same array. When the entry
 * is finished it is removed, so the next one starts on a later call. Several effects also change
 * the units they show (stats, exp, moveLeft), so what they leave behind matters as well as what
 * they draw. All state is static: screen size, shake offsets, screenState and the image sets.
 */

    private static Image baseImage;
    private static Image[] pairImages = new Image[2];
    private static Image[] altPairImages = new Image[2];
    private static Image[] extraPairImages = new Image[2];
    private static byte[][] workTable;
    private static Image overlayImage;
    private static Image[] markerImages;
    public static byte modeFlag;
    public static byte menuSelection;
    public static byte stageStep;
    public static int tickCount;
    public static int tickLimit;

    /**
     * Returns true only when the queue is empty and nothing was drawn, otherwise false. Each
     * frame-driven case keeps its progress in the entry itself, so dropping or reordering the
     * counter updates would freeze or skip an animation.
     */
    private boolean paintEffects(Graphics graphics) {
        short[] entry;
        int entryCount = Scheduler.commands.size();
        int drawQueueCount;

        // Read before any drawing so the popup case can wait until no draw requests are pending.
        drawQueueCount = Scheduler.drawQueue.size();
        if (entryCount <= 0) {
            return true;
        }
        // Keys are cleared on every frame while an effect is queued, so input given during an
        // effect is thrown away.
        clearKeys();
        switch ((entry = (short[]) Scheduler.commands.firstElement())[0]) {
            case 1:
                // Case 1 is a banner. entry[3] counts frames. Three colour bands sit above the
                // centre line (heights 3, 6, 6, growing upward) and three mirror them below. The
                // upper bars grow from the left edge and the lower bars from the right edge.
                if (screenState != 12) {
                    int color1;
                    int color2;
                    int color3;
                    // The frame number picks the segment: slide in, fade text in, hold it, fade it
                    // out, then an optional message, then slide out.
                    int progress = entry[3];

                    String phaseText;
                    // Red shades with text 90 for phase 2, blue shades with text 89 otherwise.
                    if (phase == 2) {
                        color1 = 0xff3300;
                        color2 = 0xcc3300;
                        color3 = 0x993300;
                        phaseText = TextResources.getString(90);
                    } else {
                        color1 = 0x0066ff;
                        color2 = 0x0066cc;
                        color3 = 0x003399;
                        phaseText = TextResources.getString(89);
                    }

                    int barH = 3;
                    int centerY = (screenHeight - hudHeight) >> 1;
                    // Number of frames the bars need to cross the screen at 30 pixels per frame;
                    // at 128 wide this is 4, so bar widths run 0, 30, 60, 90.
                    int speed = screenWidth / 30;

                    if (progress < speed) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, progress * 30, barH);
                        graphics.fillRect(screenWidth - progress * 30, centerY, progress * 30, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, progress * 30, barH * 2);
                        graphics.fillRect(screenWidth - progress * 30, centerY + barH, progress * 30, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, progress * 30, barH * 2);
                        graphics.fillRect(screenWidth - progress * 30, centerY + barH + barH * 2, progress * 30, barH * 2);
                    } else if (progress < speed + 10) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        // blendColor is given the step within the 10-frame segment, moving from
                        // the band colour toward white.
                        graphics.setColor(blendColor(color1, 0xffffff, progress - speed, 10));
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (progress < speed + 20) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        graphics.setColor(0xffffff);
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (progress < speed + 30) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        graphics.setColor(blendColor(0xffffff, color1, progress - speed - 20, 10));
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (phase == 2) {
                        if (progress < speed + 30 + speed) {
                            // The bars shrink by 30 pixels per frame: widths 128, 98, 68, 38 at
                            // offsets 0 to 3. The upper bars keep their left edge and the lower
                            // bars keep their right edge.
                            int offset = progress - speed - 30;
                            graphics.setColor(color1);
                            graphics.fillRect(0, centerY - barH, screenWidth - offset * 30, barH);
                            graphics.fillRect(offset * 30, centerY, screenWidth - offset * 30, barH);

                            graphics.setColor(color2);
                            graphics.fillRect(0, centerY - barH - barH * 2, screenWidth - offset * 30, barH * 2);
                            graphics.fillRect(offset * 30, centerY + barH, screenWidth - offset * 30, barH * 2);

                            graphics.setColor(color3);
                            graphics.fillRect(0, centerY - barH - barH * 4, screenWidth - offset * 30, barH * 2);
                            graphics.fillRect(offset * 30, centerY + barH + barH * 2, screenWidth - offset * 30, barH * 2);
                        } else {
                            Scheduler.commands.removeElement(entry);
                        }
                    } else if (progress < speed + 60) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        int col = 0xffffff;
                        if (progress < speed + 40) {
                            col = blendColor(color1, 0xffffff, progress - speed - 30, 10);
                        } else if (progress < speed + 50) {
                            col = 0xffffff;
                        } else if (progress < speed + 60) {
                            col = blendColor(0xffffff, color1, progress - speed - 50, 10);
                        }

                        graphics.setColor(col);
                        // With no message set, only the bars are drawn during this segment.
                        if (Scheduler.message != null) {
                            graphics.drawString(Scheduler.message, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (progress < speed + 60 + speed) {
                        int offset = progress - speed - 60;
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth - offset * 30, barH);
                        graphics.fillRect(offset * 30, centerY, screenWidth - offset * 30, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth - offset * 30, barH * 2);
                        graphics.fillRect(offset * 30, centerY + barH, screenWidth - offset * 30, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth - offset * 30, barH * 2);
                        graphics.fillRect(offset * 30, centerY + barH + barH * 2, screenWidth - offset * 30, barH * 2);
                    } else {
                        Scheduler.commands.removeElement(entry);
                    }
                    // Runs on the removal frame too; the removed array is no longer reached.
                    entry[3] = (short) (progress + 1);
                }
                break;

            case 2:
                // Case 2 is a stat panel. entry[9] is a frame counter. entry[1] to entry[8] hold
                // the gain for each stat, and entry[k] becomes -1 once its gain has been shown.
                if (screenState != 12) {
                    Unit statUnit;
                    // The panel shows the active unit when the source unit is on team 2, and the
                    // source unit otherwise.
                    if (Scheduler.source.team == 2) {
                        statUnit = Scheduler.active;
                    } else {
                        statUnit = Scheduler.source;
                    }
                    short bonus = entry[9];
                    // Shift binds looser than subtraction, so this is (128 - 32 - 71) >> 1 = 12 at
                    // the default size.
                    int panelTop = screenHeight - hudHeight - 71 >> 1;
                    drawHeaderBar(graphics, panelTop, 71);
                    // The stored level is shown one higher. Stat rows follow at 13-pixel steps:
                    // panelTop + 16, +29, +42, +55.
                    drawNumberedIcon(graphics, centerX - 11, panelTop + 3, 0, statUnit.level + 1);

                    int rowY = panelTop + 3 + 13;
                    drawNumberedIcon(graphics, 2, rowY, 1, statUnit.maxHp);
                    // A slot already marked -1 keeps its marker icon on every later frame.
                    if (entry[7] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 4, statUnit.atk);
                    if (entry[1] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 26;
                    drawNumberedIcon(graphics, 2, rowY, 6, statUnit.def);
                    if (entry[2] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 7, statUnit.spd);
                    if (entry[3] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 39;
                    drawNumberedIcon(graphics, 2, rowY, 9, statUnit.mag);
                    if (entry[4] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 5, statUnit.res);
                    if (entry[5] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 52;
                    drawNumberedIcon(graphics, 2, rowY, 8, statUnit.eva);
                    if (entry[6] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 10, statUnit.maxMp);
                    if (entry[8] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    // Each stat gain is shown for 10 frames; zero gains are skipped
                    if (bonus != 0) {
                        // The counter walks through eight 10-frame windows in a fixed order: move,
                        // attack, defense, agility, hit rate, intellect, luck, max health. Their
                        // gains are read from entry[7], 1, 2, 3, 4, 5, 6 and 8 in that order.
                        if (bonus <= 10) {
                            // offset runs from 1 to 10 within the window.
                            int offset = bonus;
                            short bonusStat = entry[7];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 13 - 2;
                                // The gain icon rises one pixel per frame: rowY + 1, rowY, rowY -
                                // 1, then it rests at rowY - 2 from offset 4 on.
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 13 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                // The unit's stat changes exactly once, on offset 2 of its window.
                                if (offset == 2) {
                                    statUnit.maxHp += bonusStat;
                                }
                                // At offset 10 the slot is marked -1, so on later frames only the
                                // marker icon is drawn.
                                if (offset == 10) {
                                    entry[7] = -1;
                                }
                            } else {
                                // A zero gain jumps the counter into the next window at the
                                // same offset, with the increment below; nothing is drawn for
                                // that stat.
                                entry[9] += 9;
                            }
                        } else if (bonus <= 20) {
                            int offset = bonus - 10;
                            short bonusStat = entry[1];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 13 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 13 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.atk += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[1] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 30) {
                            int offset = bonus - 20;
                            short bonusStat = entry[2];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 26 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 26 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.def += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[2] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 40) {
                            int offset = bonus - 30;
                            short bonusStat = entry[3];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 26 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 26 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.spd += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[3] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 50) {
                            int offset = bonus - 40;
                            short bonusStat = entry[4];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 39 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 39 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.mag += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[4] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 60) {
                            int offset = bonus - 50;
                            short bonusStat = entry[5];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 39 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 39 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.res += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[5] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 70) {
                            int offset = bonus - 60;
                            short bonusStat = entry[6];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 52 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 52 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.eva += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[6] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus <= 80) {
                            int offset = bonus - 70;
                            short bonusStat = entry[8];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 52 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 52 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.maxMp += bonusStat;
                                    // mp is raised together with max health so the
                                    // shown value matches the new maximum.
                                    statUnit.mp = statUnit.maxMp;
                                }
                                if (offset == 10) {
                                    entry[8] = -1;
                                }
                            } else {
                                entry[9] += 9;
                            }
                        } else if (bonus > 100) {
                            clearKeys();
                            Scheduler.commands.removeElement(entry);
                            // Once the panel is closed, hasFollowUp(true) decides whether anything
                            // happens next. A job 2 unit gets a dialog and becomes Unit.target;
                            // any other unit runs the commands entry chosen by
                            // findCommandIndex.
                            if (statUnit.hasFollowUp(true)) {
                                if (statUnit.job == 2) {
                                    Scheduler.queueDialog(6, statUnit.name + TextResources.getString(54), 2, 1, 0xffffff, 0xffff00);
                                    Unit.target = statUnit;
                                } else {
                                    int pos = statUnit.findCommandIndex();
                                    statUnit.performAction((byte[]) statUnit.commands.elementAt(pos));
                                }
                            }
                        }
                    }
                    // Advances on every frame, pause window included.
                    entry[9]++;
                }
                break;

            case 3:
                // Case 3 is a sprite animation drawn and removed by paintProjectile, which also
                // runs in screenState 12 so that its unit is deactivated there.
                paintProjectile(graphics, entry, Scheduler.commands);
                break;
            case 5:
                if (screenState != 12) {
                    Unit target;
                    // Case 5 is an exp bar for the same unit that case 2 would pick. entry[1] is
                    // the final exp, entry[2] the amount still to add, entry[3] the frame phase,
                    // and entry[4] the amount added per frame.
                    if (Scheduler.source.team == 2) {
                        target = Scheduler.active;
                    } else {
                        target = Scheduler.source;
                    }
                    Unit.setCursorUnit(target);
                    int expTarget = entry[1];
                    int expPerFrame = entry[4];
                    int phaseFrame = entry[3];
                    int barW = 50;
                    int barH = 8;

                    // The box is 104 pixels wide, placed 52 pixels left of centerX and centred 4
                    // pixels above the play-area centre.
                    int x = centerX - barW - 2;
                    int y = ((screenHeight - hudHeight) >> 1) - 4;

                    // In frames 0 to 3 the box opens vertically: the inset falls from 4 to 1, so
                    // the heights are 0, 2, 4 and 6 before the full 8.
                    if (phaseFrame < 4) {
                        int inset = 4 - phaseFrame;
                        graphics.setColor(0x6ECC);
                        graphics.fillRect(x, y + inset, 104, barH - (inset << 1));
                        graphics.setColor(0xEEF0F1);
                        graphics.fillRect(x + 1, y + 1 + inset, 102, barH - (inset << 1) - 2);
                        entry[3]++;
                    } else {
                        graphics.setColor(0x6ECC);
                        graphics.fillRect(x, y, 104, barH);
                        graphics.setColor(0xEEF0F1);
                        graphics.fillRect(x + 1, y + 1, 102, barH - 2);
                        if (entry[2] > 0) {
                            // Exp wraps at 100, so the bar restarts from empty when it passes a
                            // level. For example, 90 plus 5 per frame gives 95, 0, 5, 10.
                            target.exp = (byte) ((target.exp + expPerFrame) % 100);
                            entry[2] -= expPerFrame;
                        }
                        // Checked on the same frame the remaining amount reaches zero. exp is then
                        // snapped to its final value, which corrects any overshoot from the last
                        // step.
                        if (entry[2] <= 0) {
                            entry[3]++;
                            target.exp = (byte) expTarget;
                            // The phase is 4 when filling ends, so the bar holds for four frames
                            // (5 to 8) before removal.
                            if (entry[3] == 8) {
                                Scheduler.commands.removeElement(entry);
                            }
                        }
                        graphics.setColor(0x6ECC);
                        // The fill width is exp in pixels (0 to 99). It sits inside the 2-pixel
                        // margins of the 104-pixel box.
                        graphics.fillRect(x + 2, y + 2, target.exp, barH - 4);
                    }
                }
                break;
            case 6:
                // Case 6 waits while Scheduler.drawQueue holds anything; the popup stays first in
                // the queue until then.
                if (screenState != 12 && drawQueueCount <= 0) {
                    drawPopup(graphics, entry);
                }
                break;

            case 8: {
                // Case 8 steps the active unit's moveLeft toward entry[5] and draws a gauge at
                // entry[1], entry[2]. entry[4] gives the direction and default step size, entry[6]
                // overrides the step size, and entry[3] counts frames after the target is reached.
                int currentValue = entry[4];
                int targetValue = entry[5];

                int x = entry[1];
                int y = entry[2];
                if (screenState == 11) {
                    x = entry[1] + shakeX;
                    y = entry[2] + shakeY;
                }
                // Kept so the "moveLeft/maxHp" text lines up with the panel top after y moves
                // down to the bar.
                int startY = y;

                if (screenState != 12) {
                    Unit.setCursorUnit(Scheduler.active);

                    int panelColor;
                    // Team 2 gets a red panel, other teams a blue one.
                    if (Scheduler.active.team == 2) {
                        panelColor = 0xAB3434;
                    } else {
                        panelColor = 0x4A759D;
                    }

                    graphics.setColor(panelColor);
                    // The panel is 4 pixels wider than the bar plus 25 pixels for the text, and 12
                    // pixels high.
                    graphics.fillRect(x - 2, y - 2, Scheduler.active.maxHp + 25 + 4, 12);

                    y += 4;

                    graphics.setColor(0x780101);
                    // A red border is drawn around a blue track maxHp pixels wide; the red fill
                    // is moveLeft pixels wide, one pixel per point.
                    graphics.fillRect(x - 1, y - 1, Scheduler.active.maxHp + 2, 6);
                    graphics.setColor(0x234779);
                    graphics.fillRect(x, y, Scheduler.active.maxHp, 4);
                    graphics.setColor(0xED1C24);
                    graphics.fillRect(x, y, Scheduler.active.moveLeft, 4);

                    String text = Scheduler.active.moveLeft + "/" + Scheduler.active.maxHp;
                    drawNumber(graphics, x + (Scheduler.active.maxHp + 2), startY, text);
                }

                // The step is constant for the whole effect. Java division truncates toward zero,
                // so -10 gives -2 and the gauge goes 10, 8, 6, 4, 2, 0.
                int delta = currentValue / 4;
                // Values from 1 to 3 (or -1 to -3) would divide to 0, so they are forced to a step
                // of 1 in their direction.
                if (currentValue > 0 && currentValue < 4) {
                    delta = 1;
                }

                if (currentValue < 0 && currentValue > -4) {
                    delta = -1;
                }

                // A nonzero entry[6] sets the step size; its sign still comes from entry[4].
                if (entry[6] != 0) {
                    if (currentValue > 0) {
                        delta = entry[6];
                    } else {
                        delta = -entry[6];
                    }
                }

                // This update runs even in screenState 12, so the unit's value reaches its target
                // whether or not the gauge is drawn.
                Scheduler.active.moveLeft += delta;

                // Clamping keeps a large step from passing the target; moving down, the value is
                // held at the target from below it.
                if (delta > 0) {
                    if (Scheduler.active.moveLeft >= targetValue) {
                        Scheduler.active.moveLeft = (byte) targetValue;
                    }
                } else if (Scheduler.active.moveLeft <= targetValue) {
                    Scheduler.active.moveLeft = (byte) targetValue;
                }

                if (Scheduler.active.moveLeft == targetValue) {
                    entry[3]++;
                    // Only on the first frame at the target, and only when the value reaches 0: a
                    // tutorial check in screenState 11 for team 2, then draw request 10.
                    if (entry[3] == 1 && targetValue == 0) {
                        if (screenState == 11 && Scheduler.active.team == 2) {
                            checkTutorial(Scheduler.active, Scheduler.source);
                        }
                        Scheduler.queueDraw((byte) 10);
                    }
                    // The finished gauge stays on screen for five more frames and is removed on
                    // the sixth.
                    if (entry[3] == 6) {
                        Scheduler.commands.removeElement(entry);
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Plays a frame-based sprite animation at the entry's position. The first
     * frames mark the entry's unit inactive; the entry is removed after the
     * last frame.
     */
    private static void paintProjectile(Graphics graphics, short[] data, Vector events) {
        // data[1] and data[2] are the base position. data[3] is the stage counter. data[4] is the
        // id of the unit to deactivate.
        int x = data[1];
        int y = data[2];

        if (screenState == 11) {
            x = data[1] + shakeX;
            y = data[2] + shakeY;
        }

        short stage = data[3];

        // Sprites are placed 12 pixels right of and 12 pixels above the base position.
        int targetX = x + 12;
        int targetY = y - 12;
        int spriteSize = 13;

        // Stages 0 and 1 draw nothing; they only update the unit, so the visible animation starts
        // at stage 2.
        if (stage < 2) {
            if (screenState == 12) {
                Scheduler.active.active = false;
            } else {
                // Outside screenState 12 the unit is looked up by id and the cursor moves to its
                // cell.
                Unit tmp = Unit.findById(data[4]);
                tmp.active = false;
                Unit.setCursorPos(tmp.col, tmp.row);
                // Testing for stage 1 alone means each team-0 unit adds to deadCount only once.
                if (tmp.team == 0 && stage == 1) {
                    deadCount++;
                }
            }
        } else if (stage < 4) {
            // Anchor 3 is HCENTER | VCENTER, so the frame is centred on the target point.
            graphics.drawImage(archerImages[0], targetX, targetY, 3);
        } else if (stage < 6) {
            graphics.drawImage(archerImages[1], targetX, targetY, 3);
            // Stages 4 and 5 also show the first 13-pixel cell of the strip through a clip at the
            // target point.
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX, targetY, 0);
        } else if (stage < 8) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            // Each later pair of stages moves the strip one cell further left, revealing cells 2,
            // 3 and then 4.
            graphics.drawImage(clipImage, targetX - spriteSize, targetY, 0);
        } else if (stage < 10) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX - 2 * spriteSize, targetY, 0);
        } else if (stage < 12) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX - 3 * spriteSize, targetY, 0);
        } else {
            // From stage 12 the entry leaves the queue; the counter below still advances on the
            // removed array.
            events.removeElement(data);
        }

        // The clip is reset every call because the Graphics object is shared with whatever is
        // drawn afterward.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        data[3]++;
    }

    /**
     * Draws icon colorCodes[baseIndex], then the value of index as digits starting 11 pixels to
     * its right on the same row.
     */
    private void drawNumberedIcon(Graphics graphics, int x, int y, int baseIndex, int index) {
        drawIcon(graphics, x, y, colorCodes[baseIndex]);
        x += 11;
        drawNumber(graphics, x, y, String.valueOf(index));
    }

/*
 * Renders a tile-based battle screen on a Nokia full-screen canvas: the scrolled map window, unit
 * sprites built from body, head and optional icon layers, stat panels, and an animated popup
 * message, and it also triggers stage-specific tutorial events. Every draw method reads shared
 * static state (the shakeX/shakeY scroll offsets, hudHeight, mapTiles, distanceMap, colorCodes and
 * the image arrays), so these must be filled before the first paint. drawPopup advances one frame
 * per call from a command array and removes that array from Scheduler.commands once the closing
 * animation ends. checkTutorial first releases Scheduler.tutorialLock and then queues dialogue,
 * info panels or unlocks depending on the current stage.
 */


  // Popup animation: 3 frames opening, framesLeft frames showing text (fading in and out), 3 frames closing.
  private static void drawPopup(Graphics graphics, short[] popup) {
    // Popup array layout: [1] frames showing text, [2] nonzero to switch screens at the end, [3]
    // frame counter, [4] and [5] first-line and other-line colours, where -1 keeps the white
    // default.
    short reverseMode = popup[2];
    short framesLeft = popup[1];
    short animPhase = popup[3];

    int startColor = 0xFFFFFF;
    int endColor = 0xFFFFFF;

    if (popup[4] != -1) startColor = popup[4];
    if (popup[5] != -1) endColor = popup[5];

    int msgCount = TextResources.messages.length;
    int popupH = msgCount * lineHeight + 6;
    int topY = (screenHeight - hudHeight - popupH) >> 1;
    // Pixels the box grows per side per opening frame. For example, 3 messages with lineHeight 12
    // give popupH 42 and expandStep 7.
    int expandStep = (popupH >> 1) / 3;

    // Opening grows the box out from its centre. With the numbers above, frame 0 gives t=3 and
    // height 0 at topY+21, and frame 2 gives t=1 and height 28 at topY+7.
    if (animPhase < 3) {
      int t = 3 - animPhase;
      int blindHeight = popupH - (t << 1) * expandStep;
      drawHeaderBar(graphics, topY + t * expandStep, blindHeight);
    } else if (animPhase < framesLeft + 3) {
      drawHeaderBar(graphics, topY, popupH);
      int firstLineColor;
      int restColor;
      // Frames 3 to 7 fade the text in from the box colour over 5 steps (t runs 0 to 4).
      if (animPhase < 8) {
        int t = animPhase - 3;
        firstLineColor = blendColor(0x4A759D, startColor, t, 5);
        restColor = blendColor(0x4A759D, endColor, t, 5);
      } else if (animPhase < (framesLeft + 3 - 5)) {
        firstLineColor = startColor;
        restColor = endColor;
      } else {
        int t = animPhase - (3 + framesLeft - 5);
        firstLineColor = blendColor(startColor, 0x4A759D, t, 5);
        restColor = blendColor(endColor, 0x4A759D, t, 5);
      }

      for (int i = 0; i < msgCount; i++) {
        if (i == 0) graphics.setColor(firstLineColor);
        else graphics.setColor(restColor);
        // Anchor 0x11 is HCENTER|TOP, so each line is centred on centerX.
        graphics.drawString(TextResources.messages[i], centerX, topY + 3, 0x11);
        topY += lineHeight;
      }
    } else if (animPhase < framesLeft + 3 + 3) {
      // Closing mirrors opening: t=0 is full height, and the box shrinks toward its centre over 3
      // frames.
      int t = animPhase - 3 - framesLeft;
      int blindHeight = popupH - (t << 1) * expandStep;
      drawHeaderBar(graphics, topY + t * expandStep, blindHeight);
    } else {
      // Runs one frame after closing ends. The array leaves the command list here, so it is not
      // drawn again.
      if (reverseMode != 0) {
        GameMIDlet.gameScreen.changeScreen((byte) 18);
      }
      Scheduler.commands.removeElement(popup);
    }
    ++popup[3];
  }

 private void checkTutorial(Unit defeated, Unit victor) {
    // Cleared before any stage check, so every call releases the lock even when no event fires.
    Scheduler.tutorialLock = false;
    if(stage == 1) {
      // Only the id of the first unit decides whether an event fires. The second unit is only
      // passed on to showUnlock.
      if(defeated.id != 97) return;
      // Five queued lines alternate between ids 97 and 0, with text 20 to 24 in sequence slots 0
      // to 4.
      Scheduler.scheduleUnitInfo(97, 20, 0);
      Scheduler.scheduleUnitInfo(0, 21, 1);
      Scheduler.scheduleUnitInfo(97, 22, 2);
      Scheduler.scheduleUnitInfo(0, 23, 3);
      Scheduler.scheduleUnitInfo(97, 24, 4);
      Scheduler.showUnlock(victor, (byte) 15);
      return;
    }
    if(stage == 2) {
      if(defeated.id != 100) return;
      showUnitInfo(100, 42);
      Scheduler.showUnlock(victor, (byte) 27);
      return;
    }
    if(stage == 3) {
      // Counts active team 2 units and fires only when exactly one is left. In that case the loop
      // has stored the survivor's id, so the initial 110 is never shown.
      int enemyCount = 0;
      byte enemyID = 110;
      for(int i = 0; i < Unit.units.size(); ++i) {
        Unit unit = (Unit)Unit.units.elementAt(i);
        if((unit.team != 2) || (!unit.active)) continue;
        ++enemyCount;
        enemyID = unit.id;
      }
      if(enemyCount != 1) return;
      showUnitInfo(enemyID, 55);
      return;
    }
    if(stage == 4) {
      if(defeated.id != 98) return;
      Scheduler.showUnlock(victor, (byte) 52);
      return;
    }
    if(stage == 6) {
      if(defeated.id != 31) return;
      showUnitInfo(31, 87);
      return;
    }
    if(stage == 7) {
      int enemyCount = 0;
      byte enemyID = 24;
      for(int idx2 = 0; idx2 < Unit.units.size(); ++idx2) {
        Unit enemy = (Unit)Unit.units.elementAt(idx2);
        if((enemy.team != 2) || (!enemy.active)) continue;
        ++enemyCount;
        enemyID = enemy.id;
      }
      if(enemyCount != 1) return;
      showUnitInfo(enemyID, 93);
      Scheduler.showUnlock(victor, (byte) 35);
      return;
    }
    if(stage == 8) {
      if(defeated.id != 100) return;
      showUnitInfo(100, 96);
      Scheduler.showUnlock(victor, (byte) 14);
      return;
    }
    // Stage 9 queues dialogue only and unlocks nothing.
    if(stage == 9 && defeated.id == 100) {
      Scheduler.scheduleUnitInfo(100, 100, 0);
      Scheduler.scheduleUnitInfo(0, 101, 1);
      Scheduler.scheduleUnitInfo(100, 102, 2);
      Scheduler.scheduleUnitInfo(3, 103, 3);
      Scheduler.scheduleUnitInfo(100, 104, 4);
    }
  }

  private static void drawCenteredLabel(Graphics graphics, int x, int y, int width, int height) {
    drawPanel(graphics, 0, y, width, height, 1);
    // Centres one text line vertically. For example, height 40 with lineHeight 12 moves y down by
    // 14. The title text index is 112 plus the stage number.
    y += (height >> 1) - (lineHeight >> 1);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(TextResources.getString(112 + stage), centerX, y, 17);
  }

  private final void drawMap(Graphics graphics) {
    // Tiles are 24 px square. For example, shakeX -50 gives first column 2 drawn at x -2 (Java's
    // remainder keeps the sign), and last column 177/24 = 7 on a 128 px screen.
    int mapStartCol = (-shakeX) / 24;
    int mapEndCol = (screenWidth - shakeX - 1) / 24;
    int mapStartRow = (-shakeY) / 24;
    if(mapStartRow < 0) mapStartRow = 0;
    // The HUD strip at the bottom is excluded, and the row range is then capped to the rows that
    // exist.
    int mapEndRow = (screenHeight - hudHeight - shakeY - 1) / 24;
    if(mapEndRow >= mapHeight) mapEndRow = mapHeight - 1;
    int drawStartX = shakeX < 0 ? shakeX % 24 : shakeX;
    int drawY = shakeY < 0 ? shakeY % 24 : shakeY;
    boolean highlightMoves = false;
    // Move highlighting is on when spawnSlot is 10, or when it is 0 with a nonzero phase and
    // hintStep past 2. Only tiles with a positive pendingMoves entry use the highlight image.
    if(Unit.spawnSlot == 10) highlightMoves = true;
    else if(Unit.spawnSlot == 0 && phase != 0 && hintStep > 2) highlightMoves = true;
    for(int r = mapStartRow; r <= mapEndRow; ++r) {
      int drawX = drawStartX;
      for(int c = mapStartCol; c <= mapEndCol; ++c) {
        byte tileId = mapTiles[r][c];
        if(highlightMoves && Unit.pendingMoves[r][c] > 0) {
          graphics.drawImage(frameImages[tileId], drawX, drawY, 0);
        } else {
          graphics.drawImage(tileImages[tileId], drawX, drawY, 0);
        }
        drawX += 24;
      }
      drawY += 24;
    }
    // Only spawnSlot 16 draws the filled cursor square: blue when the cursor tile passes
    // isAdjacent, red otherwise. It is shifted by the scroll offset into screen space.
    if(Unit.spawnSlot != 16) return;
    if(isAdjacent(Unit.cursor.col, Unit.cursor.row)) {
      graphics.setColor(0x1C82F5);
    } else {
      graphics.setColor(0xFF0000);
    }
    graphics.fillRect(Unit.cursor.pixelX + shakeX, Unit.cursor.pixelY + shakeY, 24, 24);
  }

  private void drawUnitFront(Graphics graphics, int anchorX, int anchorY, int direction, Unit unit, boolean isAttackAnim) {
    // Skips inactive units, units at tier -1 (hidden, as the fight scene treats them) and sprites
    // lying wholly off screen.
    if(!unit.active || direction == -1) return;
    // team 2 sprites are anchored on their right edge
    if(unit.team == 2) {
      if(anchorX - 24 >= screenWidth - 0) return;
      if(anchorX <= 0) return;
    } else {
      if(anchorX >= screenWidth - 0) return;
      if(anchorX + 24 <= 0) return;
    }
    // The sprite spans anchorY-37 to anchorY. It is culled when entirely below the HUD top or
    // above the screen.
    if(anchorY - 37 >= screenHeight - hudHeight) return;
    if(anchorY <= 0) return;
    int animAdjust = 0;
    Image headImage = null;
    Image bodyImage = null;
    Image iconImage = null;
    int spriteIdx = Unit.getSpriteIndex(unit);
    int bodyX = 0;
    int iconX = 0;
    int bodyY = 0;
    int iconY = 0;
    // The body is placed from distanceMap: x is added or subtracted according to team, and y is
    // anchorY-24 plus the table offset.
    bodyX = distanceMap[spriteIdx][direction << 1];
    bodyY = anchorY - 37 + 13 + distanceMap[spriteIdx][(direction << 1) + 1];
    if(unit.portrait != null) {
      iconImage = weaponImages[unit.portrait[direction]];
      iconX = unit.portraitAlt[direction << 1];
      iconY = anchorY - 37 + unit.portraitAlt[(direction << 1) + 1];
    }
    // Team 2 is mirrored: offsets are subtracted and images use anchor 40 (RIGHT|BOTTOM). Other
    // teams add offsets and use 36 (LEFT|BOTTOM).
    if(unit.team == 2) {
      animAdjust = 40;
      bodyX = anchorX - bodyX;
      iconX = anchorX - iconX;
      // An attack frame of a unit with flag 7 uses the cavalryImages body and a fixed head.
      // Otherwise the head set is chosen by direction 0 to 3.
      if(!isAttackAnim || !unit.hasFlag((byte) 7)) {
        bodyImage = effectImages[unit.icon];
        switch(direction) {
        case 0: headImage = enemyFacingDownImages[unit.job]; break;
        case 1: headImage = enemyFacingLeftImages[unit.job]; break;
        case 2: headImage = attack1EffectImages[unit.job]; break;
        case 3: headImage = attack2EffectImages[unit.job]; break;
        default: headImage = enemyFacingDownImages[unit.job]; break;
        }
      } else {
        bodyImage = cavalryImages[unit.icon];
        headImage = grayEnemyFacingDownImages[unit.job];
      }
    } else {
      animAdjust = 36;
      bodyX = anchorX + bodyX;
      iconX = anchorX + iconX;
      if(!isAttackAnim || !unit.hasFlag((byte) 7)) {
        bodyImage = effectImages[unit.icon];
        switch(direction) {
        case 0: headImage = facingDownImages[unit.job]; break;
        case 1: headImage = facingLeftImages[unit.job]; break;
        case 2: headImage = attack1Images[unit.job]; break;
        case 3: headImage = attack2Images[unit.job]; break;
        default: headImage = facingDownImages[unit.job]; break;
        }
      } else {
        bodyImage = cavalryImages[unit.icon];
        headImage = grayFacingDownImages[unit.job];
      }
    }
    // The body is drawn before the head, so the head overlays it.
    graphics.drawImage(bodyImage, bodyX, bodyY, animAdjust);
    graphics.drawImage(headImage, anchorX, anchorY, animAdjust);
    if(unit.portrait == null) return;
    if(unit.team == 2) graphics.drawImage(iconImage, iconX, iconY, Graphics.RIGHT | Graphics.TOP);
    else graphics.drawImage(iconImage, iconX, iconY, Graphics.LEFT | Graphics.TOP);
  }

  private void drawUnitBack(Graphics graphics, int anchorX, int anchorY, int direction, Unit unit, boolean isAttackAnim) {
    if(!unit.active) return;
    int animAdjust = 0;
    Image headImage = null;
    Image bodyImage = null;
    Image iconImage = null;
    int mobileSpriteIdx = 0;
    int bodyY = 0;
    int iconX = 0;
    int iconY = 0;
    mobileSpriteIdx = Unit.getSpriteIndex(unit);
    int bodyX = distanceMap[mobileSpriteIdx][direction << 1];
    bodyY = anchorY - 37 + 13 + distanceMap[mobileSpriteIdx][(direction << 1) + 1];
    if(unit.portrait != null) {
      iconImage = weaponImages[unit.portrait[direction]];
      iconX = unit.portraitAlt[direction << 1];
      iconY = anchorY - 37 + unit.portraitAlt[(direction << 1) + 1];
    }
    if(unit.team != 2) {
      animAdjust = 36;
      bodyX = anchorX + bodyX;
      iconX = anchorX + iconX;
      // The choice is the reverse of drawUnitFront: the cavalryImages body is used when not in an
      // attack frame, and the direction-based heads are used when in one.
      if(!isAttackAnim) {
        bodyImage = cavalryImages[unit.icon];
        headImage = grayFacingDownImages[unit.job];
      } else {
        bodyImage = effectImages[unit.icon];
        switch(direction) {
        case 0: headImage = facingDownImages[unit.job]; break;
        case 1: headImage = facingLeftImages[unit.job]; break;
        case 2: headImage = attack1Images[unit.job]; break;
        case 3: headImage = attack2Images[unit.job]; break;
        default: headImage = facingDownImages[unit.job]; break;
        }
      }
    }
    graphics.drawImage(bodyImage, bodyX, bodyY, animAdjust);
    graphics.drawImage(headImage, anchorX, anchorY, animAdjust);
    if(unit.portrait == null) return;
    if(unit.team == 2) graphics.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.RIGHT);
    else graphics.drawImage(iconImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
  }

  private void drawTileInfo(Graphics graphics, int x, int y, int width, int height, Unit selected, Unit target) {
    // Clamped so the 40 px panel never starts above the screen.
    if(y < 0) y = 0;
    drawBevelBox(graphics, 0, y, width, 40);
    int power = 0;
    int textX = 0;
    int textY = 0;
    int dodgeChance = 0;
    int hitChance = 0;
    int defence = 0;
    // The target's action code picks the second number, which is read from the selected unit: 0 or
    // 1 gives defence, 2 gives zero, and any other code gives magic defence.
    int targetAction = target.getActionCode();
    if(selected.team == 2) {
      drawPanel(graphics, 0, y, width, 40, 0);
    } else {
      drawPanel(graphics, 0, y, width, 40, 1);
    }
    hitChance = Unit.getHitChance(selected, target);
    switch(targetAction) {
    case 0:
    case 1: defence = Unit.getBuff(selected); break;
    case 2: defence = 0; break;
    default: defence = Unit.getHalf(selected); break;
    }
    dodgeChance = Unit.getDodgeChance(selected);
    int selectedAction = selected.getActionCode();
    // The selected unit's own action code picks the first number in the same way: physical power,
    // zero, or magic power.
    switch(selectedAction) {
    case 0:
    case 1: power = Unit.getDamageA(selected, false); break;
    case 2: power = 0; break;
    default: power = Unit.getDamageB(selected, false); break;
    }
    graphics.setColor(0xFFFFFF);
    // Layout: the text starts after the corner image width, with the stat bar at y+4 and stats 15
    // px lower. Each stat is an 11 px icon, then its number, then a 3 px gap.
    textX = 0 + cornerImage.getWidth();
    textY = y + 4;
    drawStatBar(graphics, textX, textY, 1, 1, selected);
    textX = 0 + cornerImage.getWidth();
    textY += 15;
    drawIcon(graphics, textX, textY, colorCodes[24]);
    textX += 11;
    String powerText = String.valueOf(power);
    drawNumber(graphics, textX, textY + 2, powerText);
    textX += 3 + measureNumber(powerText);
    drawIcon(graphics, textX, textY, colorCodes[25]);
    textX += 11;
    String defenceText = String.valueOf(defence);
    drawNumber(graphics, textX, textY + 2, defenceText);
    textX += 3 + measureNumber(defenceText);
    drawIcon(graphics, textX, textY, colorCodes[26]);
    textX += 11;
    String hitText = String.valueOf(hitChance);
    drawNumber(graphics, textX, textY + 2, hitText);
    textX += 3 + measureNumber(hitText);
    drawIcon(graphics, textX, textY, colorCodes[27]);
    textX += 11;
    drawNumber(graphics, textX, textY + 2, String.valueOf(dodgeChance));
  }

  private void drawUnitInfo(Graphics graphics, int x, int y, int width, int height, Unit unit, String[] stats) {
    // Draws nothing unless both the unit and its stat strings are given.
    if((stats == null) || (unit == null)) return;
    // Resets the clip to the full screen so the panel is not cut by an earlier clip.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int textX = 0 + cornerImage.getWidth();
    int textY = y + 4;
    if(unit.team == 2) {
      drawPanel(graphics, 0, y, width, 40, 0);
    } else {
      drawPanel(graphics, 0, y, width, 40, 1);
    }
    graphics.setColor(0xFFFFFF);
    drawNumber(graphics, textX, textY, unit.name);
    drawStatBar(graphics, textX, textY, 1, 1, unit);
    textY += 15;
    textX = 0 + cornerImage.getWidth();
    // Each stats[i] is paired with icon colorCodes[24+i], in array order.
    for(int i = 0; i < stats.length; ++i) {
      drawIcon(graphics, textX, textY, colorCodes[i + 24]);
      textX += 11;
      drawNumber(graphics, textX, textY + 2, stats[i]);
      textX += 3 + measureNumber(stats[i]);
    }
  }

  private void drawUnitHeader(Graphics graphics, int x, int y, int width, int height, Unit unit) {
    int textX = 0;
    int textY = 0;
    if(unit.team == 2) {
      drawPanel(graphics, 0, y, width, height, 0);
    } else {
      drawPanel(graphics, 0, y, width, height, 1);
    }
    textX = 0 + cornerImage.getWidth();
    textY = y + 2;
    graphics.setColor(0xFFFFFF);
    graphics.drawString(unit.name, textX, textY, 0);
    // The level icon sits 10 px after the name, and the level is shown 1-based.
    textX += 10 + font.stringWidth(unit.name);
    drawIcon(graphics, textX, textY, 0);
    textX += 11 + 3;
    drawNumber(graphics, textX, textY + 2, "" + (unit.level + 1));
    // The stat bar sits 12 px above the panel bottom.
    drawStatBar(graphics, 0 + cornerImage.getWidth(), y + height - 2 - 4 - 6, 1, 1, unit);
  }

 private void drawStatBar(Graphics graphics, int x, int y, int scaleX, int scaleY, Unit unit) {
    int startX = x;
    int compactY = y;
    drawIcon(graphics, startX, compactY, colorCodes[1]);
    startX += 10 + 1;
    compactY += 3 + 1;
    graphics.setColor(0x780101);
    // One pixel per point: a dark red frame 2 px wider and taller than maxHp, a blue background,
    // and a red fill moveLeft px wide. For example, maxHp 30 and moveLeft 12 give a 32x6 frame
    // and a 12 px fill.
    graphics.fillRect(startX - 1, compactY - 1, unit.maxHp + 2, 6);
    graphics.setColor(0x234779);
    graphics.fillRect(startX, compactY, unit.maxHp, 4);
    graphics.setColor(0xED1C24);
    graphics.fillRect(startX, compactY, unit.moveLeft, 4);
    startX += unit.maxHp + 1 + 1;
    // Restores the icon's y so the "left/max" text lines up with the icon, 2 px past the bar
    // frame.
    compactY -= 3 + 1;
    graphics.setColor(0xFFFFFF);
    drawNumber(graphics, startX, compactY,
               new StringBuffer(String.valueOf(unit.moveLeft)).append("/").append(unit.maxHp).toString());
  }

/*
 * Draws and steps the frame-based effects queued in Scheduler.drawQueue onto a full-screen canvas.
 * Each pass walks the queue from its end, draws the current frame of every entry according to its
 * type, then increments that entry's frame counter so the next pass shows the next stage. When an
 * entry runs past its last stage it is removed and Scheduler.animating is cleared. Several types,
 * at one fixed frame and only while Scheduler.reverse is set, call Scheduler.scrollBy with
 * Scheduler.moveIndex and may call setLoadStep(5), so the effects also move play forward. The
 * effects read shared static state (screenState, shakeX/shakeY, candidates, random and the image
 * arrays), and an empty queue clears Scheduler.drawPending.
 */

    public static Command command;

	// Draws and advances every queued effect; each entry is {type, x, y, frame}
	private void drawMessage(Graphics g)
	{
		// The size is read once before the loop. Walking backwards lets an entry remove itself:
		// removeElement only shifts entries at higher indices, and the loop has already visited
		// those.
		int msgCount = Scheduler.drawQueue.size();
		if (msgCount > 0)
		{
			// Runs on every pass while at least one entry is queued, not once per effect.
			clearKeys();
			for (int i = msgCount - 1; i >= 0; i--)
			{
				short[] msg = (short[])Scheduler.drawQueue.elementAt(i);
				// Types 0 to 12 all have a case. An entry of any other type is left as it is: its
				// frame never advances, it is never removed, and the queue stays non-empty.
				switch (msg[0])
				{
					// For types 0 and 1 the whole entry goes to drawEffect; this method neither
					// advances msg[3] nor removes the entry for them.
					case 0:
						drawEffect(g, msg);
						break;
					case 1:
						drawEffect(g, msg);
						break;
					case 2:
					// Types 2 and 11 share a three-sprite effect. Each two-frame stage moves it 4
					// px further down and swaps the two addHpImages; for example frames 4 and 5
					// fall in the third stage and draw at y + 8. The entry is removed at frame 8.
					case 11:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						// Shake is applied only in screenState 11, so the effect moves with a
						// shaking screen and stays put otherwise.
						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						// Fixed anchor offset from the entry's position: 12 px right and 37 px up.
						x += 12;
						y -= 37;

						if (frame < 2)
						{
							g.drawImage(addHpImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
							g.drawImage(addHpImages[1], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
							g.drawImage(addHpImages[0], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
						}
						else
						{
							if (frame < 4)
							{
								y += 4;
								g.drawImage(addHpImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(addHpImages[0], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(addHpImages[1], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									y += 8;
									g.drawImage(addHpImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(addHpImages[1], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(addHpImages[0], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
								}
								else
								{
									if (frame < 8)
									{
										y += 12;
										g.drawImage(addHpImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(addHpImages[0], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(addHpImages[1], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
									}
									else
									{
										// The increment below still runs on the removed array,
										// which no longer affects anything because the queue holds
										// no reference to it.
										Scheduler.animating = false;
										Scheduler.drawQueue.removeElement(msg);
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					case 3:
					{
						// Type 3 runs nine two-frame stages over frames 0 to 17 and is removed at
						// frame 18. Its bannerImages steps draw every time, but the archerImages
						// steps draw only while Scheduler.reverse is set, so without reverse some
						// stages (frames 8 to 9 and 14 to 17) draw nothing.
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int value = x;
						int fmVal = y;
						if (frame < 2)
						{
							// Set on every frame of the first stage, so the flag is raised as soon
							// as the entry starts drawing.
							Scheduler.animating = true;
							int off = 0;
							g.drawImage(bannerImages[off], value - 3, fmVal - 37, Graphics.BOTTOM | Graphics.LEFT);
						}
						else
						{
							if (frame < 4)
							{
								int off = 1;
								int ofY = 9;
								g.drawImage(bannerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
							}
							else
							{
								if (frame < 6)
								{
									int off = 0;
									int ofX = 24;
									int ofY = 9;
									if (Scheduler.reverse)
									{
										g.drawImage(archerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
									}
									// This stage anchors with RIGHT at value + 27 rather than LEFT
									// at value - 3, so the banner moves to the other side of the
									// 24-pixel offset.
									g.drawImage(bannerImages[off], value + ofX + 3, fmVal - 37, Graphics.BOTTOM | Graphics.RIGHT);
								}
								else
								{
									if (frame < 8)
									{
										int off = 1;
										int ofX = 24;
										int ofY = 9;
										if (Scheduler.reverse)
										{
											g.drawImage(archerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
										}
										g.drawImage(bannerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
									}
									else
									{
										if (frame < 10)
										{
											int off = 0;
											int ofX = 24;
											if (Scheduler.reverse)
											{
												g.drawImage(archerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
											}
										}
										else
										{
											if (frame < 12)
											{
												int off = 1;
												int ofX = 24;
												if (Scheduler.reverse)
												{
													// The stage covers frames 10 and 11. Because the
													// frame grows by exactly one per pass, the equality
													// test fires once per entry, so the scroll and the
													// optional setLoadStep(5) happen a single time.
													if (frame == 11)
													{
														Scheduler.scrollBy(Scheduler.moveIndex);
														if (Scheduler.skipAnim)
														{
															setLoadStep(5);
														}
													}
													g.drawImage(archerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
												}
												g.drawImage(bannerImages[0], value - 3, fmVal - 37 - 3, Graphics.BOTTOM | Graphics.LEFT);
											}
											else
											{
												if (frame < 14)
												{
													int off = 1;
													int ofY = 9;
													g.drawImage(bannerImages[off], value - 3, fmVal - 18 - ofY, Graphics.BOTTOM | Graphics.LEFT);
												}
												else
												{
													if (frame < 16)
													{
														int off = 0;
														int ofX = 12;
														if (Scheduler.reverse)
														{
															g.drawImage(archerImages[off], value + ofX, fmVal - 18, Graphics.BOTTOM | Graphics.HCENTER);
														}
													}
													else
													{
														if (frame < 18)
														{
															int off = 1;
															int ofX = 12;
															if (Scheduler.reverse)
															{
																g.drawImage(archerImages[off], value + ofX, fmVal - 18, Graphics.BOTTOM | Graphics.HCENTER);
															}
														}
														else
														{
															Scheduler.animating = false;
															Scheduler.drawQueue.removeElement(msg);
														}
													}
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					case 4:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						// Type 4 draws a badge, adds one more banner sprite around it in each
						// two-frame stage up to frame 16, shows a four-sprite ring at frames 16 to
						// 17, then jitters an archer sprite until frame 36, when it is removed.
						int width = badgeImage.getWidth();
						int height = badgeImage.getHeight();
						int off = 0;
						// A negative ofY puts fmVal + ofY above the badge centre and fmVal - ofY
						// below it; a negative ofX pulls the side sprites 5 px in from the badge
						// edge.
						int ofY = -10;
						int ofX = -5;
						int ofSpr = -3;
						int value = x + 12;
						// Halving the height centres the badge so that its bottom edge sits at y.
						// For a 20-pixel badge, fmVal = y - 10 and the badge covers y - 20 to y.
						int fmVal = y - (height >> 1);
						if (frame < 2)
						{
							g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
						}
						else
						{
							if (frame < 4)
							{
								g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
									// Side sprites sit at value plus or minus (half the width +
									// ofX). For a 24-pixel badge that is value + 7 on the right
									// and value - 7 on the left.
									g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
								}
								else
								{
									if (frame < 8)
									{
										g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
									}
									else
									{
										if (frame < 10)
										{
											g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[0], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
										}
										else
										{
											if (frame < 12)
											{
												g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[1], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
											}
											else
											{
												if (frame < 14)
												{
													g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
												}
												else
												{
													if (frame < 16)
													{
														g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value - (width >> 1) - ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
													}
													else
													{
														if (frame < 18)
														{
															g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
															// The last ring stage uses fixed 5-pixel offsets
															// instead of the badge dimensions.
															g.drawImage(bannerImages[1], value, fmVal - 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[0], value + 5, fmVal - 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[1], value + 5, fmVal + 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[0], value - 5, fmVal + 5, Graphics.VCENTER | Graphics.HCENTER);
														}
														else
														{
															// During frames 18 to 35 a new random offset is
															// stored in Scheduler.cursorX/cursorY every four
															// frames. Frames 18 and 19 reuse whatever values
															// those fields already held.
															if (frame < 36)
															{
																Scheduler.animating = true;
																if (frame == 20 || frame == 24 || frame == 28 || frame == 32)
																{
																	Scheduler.cursorX = random.nextInt() % 12;
																	Scheduler.cursorY = random.nextInt() % 14;
																}
																if (Scheduler.reverse)
																{
																	// Frame 24 is the single point in this effect where
																	// the scroll and the optional setLoadStep(5) happen.
																	if (frame == 24)
																	{
																		Scheduler.scrollBy(Scheduler.moveIndex);
																		if (Scheduler.skipAnim)
																		{
																			setLoadStep(5);
																		}
																	}
																	int fnX = value + Scheduler.cursorX;
																	int fnY = fmVal + Scheduler.cursorY;
																	// Frame & 3 of 0 or 1 selects sprite 0, and 2 or 3
																	// selects sprite 1, so the sprite flips every two
																	// frames; for example frame 26 gives 2 and draws
																	// sprite 1.
																	if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
																	{
																		off = 0;
																		g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
																	}
																	else
																	{
																		off = 1;
																		g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
																	}
																}
															}
															else
															{
																Scheduler.animating = false;
																Scheduler.drawQueue.removeElement(msg);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					// Type 6 stacks three banners, steps clipImage cells through a 13x13 window,
					// then jitters an archer sprite from frame 12 and is removed at frame 26.
					case 6:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int off = 0;
						int ofY = -4;
						int ofX = 12;
						// Each banner in the stack is raised by its own height minus 6, so
						// neighbours overlap by 6 px; a 16-pixel banner gives a 10-pixel step.
						int ofSpr = bannerImage.getHeight() - 6;
						int value = x + ofX;
						int fmVal = y + ofY;
						if (frame < 2)
						{
							// Frames 0 and 1 draw only in screenState 12; in any other state the
							// first stage shows nothing.
							if (screenState == 12)
							{
								g.drawImage(bannerImage, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, centerX - 3, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, centerX + 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
								// The window is at centerX; shifting clipImage left by 0, 13 or 26
								// in later stages chooses its first, second or third cell.
								g.setClip(centerX, fmVal - 13, 13, 13);
								g.drawImage(clipImage, centerX, fmVal, Graphics.BOTTOM | Graphics.LEFT);
							}
						}
						else
						{
							if (frame < 4)
							{
								g.setClip(centerX, y - 13, 13, 13);
								g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
								// The full clip must be restored before the banners are drawn, or
								// they would be cut to the 13x13 window set just above.
								g.setClip(0, 0, screenWidth, screenHeight);
								g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, value + 7 - 2, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, value + 7 - 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.setClip(centerX, y - 13, 13, 13);
									g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawImage(bannerImage, value - 7, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawImage(bannerImage, value - 7 + 3, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
									int clipCharX = value - 6;
									int clipCharY = fmVal - 13;
									// The second window is placed around value - 6 so that a
									// 13-pixel cell is roughly centred on the banner column.
									g.setClip(clipCharX, clipCharY, 13, 13);
									g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
								}
								else
								{
									if (frame < 8)
									{
										g.setClip(centerX, y - 13, 13, 13);
										g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
										g.setClip(0, 0, screenWidth, screenHeight);
										g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(bannerImage, value + 7 - 2, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(bannerImage, value + 7 - 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
									}
									else
									{
										if (frame < 10)
										{
											g.setClip(centerX, y - 13, 13, 13);
											g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
											g.setClip(0, 0, screenWidth, screenHeight);
											g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
											g.drawImage(bannerImage, value - 7, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
											g.drawImage(bannerImage, value - 7 + 3, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
											int clipCharX = value - 6;
											int clipCharY = fmVal - 13;
											g.setClip(clipCharX, clipCharY, 13, 13);
											g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
										}
										else
										{
											if (frame < 12)
											{
												Scheduler.animating = true;
												int fnX = value;
												int fnY = fmVal;
												g.setClip(fnX, fnY - 13, 13, 13);
												g.drawImage(clipImage, fnX - 26, fnY, Graphics.BOTTOM | Graphics.LEFT);
											}
											else
											{
												if (frame < 26)
												{
													Scheduler.animating = true;
													// Refreshes the random jitter offsets every four
													// frames while the archer sprite is drawn.
													if (frame == 14 || frame == 18 || frame == 22 || frame == 26)
													{
														Scheduler.cursorX = random.nextInt() % 12;
														Scheduler.cursorY = random.nextInt() % 14;
													}
													if (Scheduler.reverse)
													{
														// Frame 18 is the single point in this effect where
														// the scroll and the optional setLoadStep(5) happen.
														if (frame == 18)
														{
															Scheduler.scrollBy(Scheduler.moveIndex);
															if (Scheduler.skipAnim)
															{
																setLoadStep(5);
															}
														}
														int fnX = value + Scheduler.cursorX;
														// The archer sprite is drawn 18 px above the banner
														// anchor, plus the random jitter.
														int fnY = fmVal - 18 + Scheduler.cursorY;
														if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
														{
															off = 0;
															g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
														}
														else
														{
															off = 1;
															g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
														}
													}
												}
												else
												{
													Scheduler.animating = false;
													Scheduler.drawQueue.removeElement(msg);
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						// Some stages leave a 13x13 clip in place, so the full screen is restored
						// after every frame, whatever stage ran.
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					// Type 5 is a single-banner version of type 6: it passes clipImage cells
					// between two 13x13 windows, draws the archer sprite at frames 10 to 13 while
					// reverse is set, and is removed at frame 14.
					case 5:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int ofX = 12;
						int ofY = -4;
						int value = x + ofX;
						int fmVal = y + ofY;
						if (frame < 2)
						{
							g.drawImage(bannerImage, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
							g.setClip(centerX, y - 13, 13, 13);
							g.drawImage(clipImage, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
						}
						else
						{
							if (frame < 4)
							{
								g.setClip(centerX, y - 13, 13, 13);
								g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
								g.setClip(0, 0, screenWidth, screenHeight);
								g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.setClip(centerX, y - 13, 13, 13);
									g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
									int clipCharX = value - 6;
									int clipCharY = y - 13;
									g.setClip(clipCharX, clipCharY, 13, 13);
									g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
								}
								else
								{
									if (frame < 8)
									{
										// This stage shows two windows at once: one near centerX
										// with the fourth cell (offset -39), and one at value with
										// the second cell.
										g.setClip(centerX - 6, y - 13, 13, 13);
										g.drawImage(clipImage, centerX - 39, y, Graphics.BOTTOM | Graphics.LEFT);
										g.setClip(0, 0, screenWidth, screenHeight);
										g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
										g.setClip(value, y - 13, 13, 13);
										g.drawImage(clipImage, value - 13, y, Graphics.BOTTOM | Graphics.LEFT);
									}
									else
									{
										if (frame < 10)
										{
											g.drawImage(bannerImage, value, y, Graphics.BOTTOM | Graphics.HCENTER);
											g.setClip(value, y - 13, 13, 13);
											g.drawImage(clipImage, value - 26, y, Graphics.BOTTOM | Graphics.LEFT);
										}
										else
										{
											if (frame < 12)
											{
												Scheduler.animating = true;
												g.setClip(value, y - 13, 13, 13);
												g.drawImage(clipImage, value - 39, y, Graphics.BOTTOM | Graphics.LEFT);
												g.setClip(0, 0, screenWidth, screenHeight);
												int fnX = value;
												int fnY = fmVal - 9;
												if (Scheduler.reverse)
												{
													// Frame 10 is the first frame of this stage, so the
													// scroll and the optional setLoadStep(5) happen
													// once, before the sprite is drawn.
													if (frame == 10)
													{
														Scheduler.scrollBy(Scheduler.moveIndex);
														if (Scheduler.skipAnim)
														{
															setLoadStep(5);
														}
													}
													g.drawImage(archerImages[0], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
												}
											}
											else
											{
												if (frame < 14)
												{
													int fnX = value;
													int fnY = fmVal - 9;
													if (Scheduler.reverse)
													{
														g.drawImage(archerImages[1], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
													}
												}
												else
												{
													Scheduler.animating = false;
													Scheduler.drawQueue.removeElement(msg);
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					// Type 7 runs three stages. Frames 0 to 19 flash and bob the attack icons,
					// frames 20 to 29 step clipImage through four cells, and frames 30 to 33 draw
					// the archer sprite while reverse is set. The entry is removed at frame 34.
					case 7:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int off = 0;
						int value = x + 12;
						int fmVal = y;
						if (frame < 20)
						{
							Scheduler.animating = true;
							// Called on every frame of this stage with the same 400 argument.
							startFlashEffect(400);
							if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
							{
								off = 0;
								g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
								// The button icon sits on top of the attack icon, 2 or 4 px lower
								// depending on the sprite, so it bobs by 2 px as the sprites
								// alternate.
								g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								off = 1;
								g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 4, Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
						else
						{
							if (frame < 30)
							{
								flashActive = false;
								int fnX = value - 6;
								int fnY = fmVal;
								// Maps frames 20 to 23 to cell 0, 24 to 25 to cell 1, 26 to 27 to
								// cell 2, and 28 to 29 to cell 3. For example frame 27 gives step
								// 2, so clipImage moves 26 px left and its third cell fills the
								// window.
								int step = 0;
								if (frame < 24)
								{
									step = 0;
								}
								else
								{
									if (frame < 26)
									{
										step = 1;
									}
									else
									{
										if (frame < 28)
										{
											step = 2;
										}
										else
										{
											if (frame < 30)
											{
												step = 3;
											}
										}
									}
								}
								// The window is set before fnX is shifted, so it stays fixed while
								// the image slides underneath it.
								g.setClip(fnX, fnY - 13, 13, 13);
								fnX -= step * 13;
								g.drawImage(clipImage, fnX, fnY, Graphics.BOTTOM | Graphics.LEFT);
							}
							else
							{
								if (frame < 34)
								{
									if (Scheduler.reverse)
									{
										// Frame 30 opens this stage, so the scroll and the
										// optional setLoadStep(5) happen once.
										if (frame == 30)
										{
											Scheduler.scrollBy(Scheduler.moveIndex);
											if (Scheduler.skipAnim)
											{
												setLoadStep(5);
											}
										}
										int fnX = value;
										int fnY = fmVal - 18;
										if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
										{
											off = 0;
											g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
										}
										else
										{
											off = 1;
											g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
										}
									}
								}
								else
								{
									Scheduler.animating = false;
									Scheduler.drawQueue.removeElement(msg);
								}
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 8:
					{
						// Type 8 repeats the first two stages of type 7 on every active unit in
						// candidates and is removed at frame 30. The entry's own x and y are never
						// read, and it never scrolls.
						short frame = msg[3];
						int off = 0;
						int value = 0;
						int fmVal = 0;
						if (frame < 20)
						{
							startFlashEffect(400);
							for (int j = 0; j < candidates.size(); j++)
							{
								Unit enemy = (Unit)candidates.elementAt(j);
								if (enemy.active)
								{
									// Positions come from the unit's pixel coordinates, always
									// shifted by the shake offsets, plus 12 px right and 24 px
									// down.
									value = enemy.pixelX + shakeX + 12;
									fmVal = enemy.pixelY + shakeY + 24;
									if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
									{
										off = 0;
										g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
									}
									else
									{
										off = 1;
										g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 4, Graphics.BOTTOM | Graphics.HCENTER);
									}
								}
							}
						}
						else
						{
							if (frame < 30)
							{
								flashActive = false;
								for (int j = 0; j < candidates.size(); j++)
								{
									Unit enemy = (Unit)candidates.elementAt(j);
									if (enemy.active)
									{
										// The 13x13 window starts 6 px left of the icon column,
										// matching the type 7 layout.
										int fnX = enemy.pixelX + shakeX + 12 - 6;
										int fnY = enemy.pixelY + shakeY + 24;
										int step = 0;
										if (frame < 24)
										{
											step = 0;
										}
										else
										{
											if (frame < 26)
											{
												step = 1;
											}
											else
											{
												if (frame < 28)
												{
													step = 2;
												}
												else
												{
													if (frame < 30)
													{
														step = 3;
													}
												}
											}
										}
										g.setClip(fnX, fnY - 13, 13, 13);
										fnX -= step * 13;
										g.drawImage(clipImage, fnX, fnY, Graphics.BOTTOM | Graphics.LEFT);
									}
								}
							}
							else
							{
								Scheduler.animating = false;
								Scheduler.drawQueue.removeElement(msg);
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 9:
					{
						// Type 9 blanks the whole screen to black on frames 1, 3 and 5, calls
						// setLoadStep(10) once at frame 6, and holds the entry until frame 36.
						short frame = msg[3];
						attackIcons[0].getHeight();
						if ((frame == 1) || (frame == 3) || (frame == 5))
						{
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
						if (frame == 6)
						{
							setLoadStep(10);
						}
						// Type 9 never sets Scheduler.animating itself, but clears it when it
						// finishes.
						if (frame == 36)
						{
							Scheduler.animating = false;
							Scheduler.drawQueue.removeElement(msg);
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 10:
						// The queue is passed along with the entry; this method does not advance
						// or remove type 10 entries itself.
						paintProjectile(g, msg, Scheduler.drawQueue);
						break;
					case 12:
					{
						// Type 12 draws nothing. At frame 0 it puts the cursor on
						// Scheduler.active, raises the animating flag and scrolls if reverse is
						// set, with the critical-hit flash like the other hits; it then waits
						// until frame 10 and removes itself.
						short frame = msg[3];
						if (frame == 0)
						{
							Unit.setCursorUnit(Scheduler.active);
							Scheduler.animating = true;
							if (Scheduler.reverse)
							{
								Scheduler.scrollBy( Scheduler.moveIndex );
								if (Scheduler.skipAnim) setLoadStep(5);
							}
						}

						if (frame == 10)
						{
							Scheduler.animating = false;
							Scheduler.drawQueue.removeElement(msg);
						}
						g.setClip(0, 0, screenWidth, screenHeight);
						msg[3]++;
						break;
					}
				}
			}
		}
		else
		{
			// An empty queue is the only case in which this method clears drawPending.
			Scheduler.drawPending = false;
		}
	}

/*
 * Draws the game's panels, list menus, tooltips and timed effect frames on a full-screen canvas,
 * and turns key events into bit masks. Key events pass through keyToMask into recordKey, which
 * sets the held-key, latched-press and last-key state that consumePressed and isLongPress read
 * later; each press also feeds a typed-code matcher in keyPressed. List menus are built by
 * setupList, which wraps text and precomputes item heights and offsets that handleLeftKey,
 * handleRightKey and drawLists then share through static fields. The slide offsets energy and
 * dragOffset shift panels while drawn and are decayed by drawLists on every frame.
 */


	/**
	 * Plays one frame of an effect stored as a short array with x at [1], y at [2] and the frame
	 * counter at [3], advanced on each call. Frames 0 to 2 draw the first archer image and frame 1
	 * also applies the pending move, frames 3 to 5 draw the second, and at frame 6 the effect
	 * clears effectActive and removes itself from the draw queue. Anchor 36 is BOTTOM|LEFT, so y
	 * is the image's bottom edge, 10 pixels above the effect's point.
	 */
	private static void drawEffect(Graphics graphics, short[] effect) {
		int x = effect[1];
		int y = effect[2] - 10;
		// Screen state 11 adds the current shake offset so effects move with the shaken view.
		if(screenState == 11) {
			x += shakeX;
			y += shakeY;
		}
		short phase;
		if((phase = effect[3]) < 3) {
			Scheduler.animating = true;
			if(Scheduler.reverse) {
				if(phase == 1) {
					Scheduler.scrollBy(Scheduler.moveIndex);
					if(Scheduler.skipAnim) setLoadStep(5);
				}
				graphics.drawImage(archerImages[0], x, y,
					36);
			}
		} else if(phase < 6) {
			if(Scheduler.reverse) {
				graphics.drawImage(archerImages[1], x, y,
					36);
			}
		} else {
			Scheduler.animating = false;
			Scheduler.drawQueue.removeElement(effect);
		}
		effect[3]++;
	}

	// Maps a key code to its input bit mask
	private final int keyToMask(int keyCode) {
		switch(keyCode) {
		case Canvas.KEY_NUM1:
			return 64;
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM3:
			return 128;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 16;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM7:
			return 256;
		case Canvas.KEY_NUM8:
			return 2;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_NUM0:
			return 32;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_POUND:
			return 524288;
		// Key codes -6 and -7 are checked before getGameAction so they get their own bits, 1024
		// and 2048.
		case -6:
			return 1024;
		case -7:
			return 2048;
		default:
			switch(getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 0;
			}
		}
	}

	/**
	 * Inverse of keyToMask for the ten single number-key bits, returning the platform's name for
	 * that key. Any other mask, including a combination of bits, passes code 0 to getKeyName.
	 */
	public final String getKeyLabel(int keyMask) {
		int code = 0;
		switch(keyMask) {
		case 1:
			code = Canvas.KEY_NUM2;
			break;
		case 2:
			code = Canvas.KEY_NUM8;
			break;
		case 4:
			code = Canvas.KEY_NUM4;
			break;
		case 8:
			code = Canvas.KEY_NUM6;
			break;
		case 16:
			code = Canvas.KEY_NUM5;
			break;
		case 32:
			code = Canvas.KEY_NUM0;
			break;
		case 64:
			code = Canvas.KEY_NUM1;
			break;
		case 128:
			code = Canvas.KEY_NUM3;
			break;
		case 256:
			code = Canvas.KEY_NUM7;
			break;
		case 512:
			code = Canvas.KEY_NUM9;
		}
		return getKeyName(code);
	}

	public final void keyPressed(int keyCode) {
		// While the error is shown every key is swallowed; only star dismisses it and starts
		// musicRetryDelay at 60.
		if(suspended) {
			if(keyCode == Canvas.KEY_STAR) {
				suspended = false;
				musicRetryDelay = 60;
			}
			return;
		}
		int mask = keyToMask(keyCode);
		recordKey(mask);
		int partial = 0;
		// Pressed masks are collected and matched against the cheat codes
		cheatInput.append(mask);
		String text = cheatInput.toString();
		// An exact match runs that code's action only in its required screen; a code the buffer is
		// a prefix of keeps the buffer growing.
		for(int i = 0; i < cheatCodes.length; i++) {
			if(text.equals(cheatCodes[i])) {
				if(i == 0) {
					if(screenState == 11 && phase == 0) {
						Scheduler.queueDialog(6,
							new StringBuffer(String.valueOf(TextResources.getString(93))).append(TextResources.getString(94)).toString(),
							2, 0, 0xFFFFFF,
							0xFFFF00);
						int size = Unit.units.size();
						for(int k = 0; k < size; k++) {
							Unit unit;
							// Only active units of team 2 get effect 3, placed 24 pixels below
							// their pixel position.
							if((unit = (Unit) Unit.units
								.elementAt(k)).active
								&& unit.team
									== 2)
								Scheduler.queueCommand(3,
									unit.pixelX, unit.pixelY + 24,
									0, unit.id);
						}
					}
				} else
				    if(i == 1 && screenState == 7 && currentMenu == 2) {
				        Scheduler.queueDialog(6,
				            new StringBuffer(String.valueOf(TextResources.getString(93))).append(TextResources.getString(95)).toString(),
				            2, 0, 0xFFFFFF,
				            0xFFFF00);
				        filterFlag = true;
				    }
			} else
			    if(cheatCodes[i].startsWith(text)) partial = 1;
		}
		// The buffer is kept only while it is still the start of some code, so after a full match
		// or a wrong key the next press starts a new attempt.
		if(partial == 0) cheatInput = new StringBuffer();
	}

	private void recordKey(int key) {
		lastKey = key;
		keyPressTime = System.currentTimeMillis();
		heldKeys |= key;
		pressedKeys |= key;
	}

	public final void clearKeys() {
		pressedKeys = heldKeys = lastKey = 0;
	}

	/**
	 * Returns whether the key was pressed since the last call and clears those bits, so each press
	 * is reported once.
	 */
	private boolean consumePressed(int mask) {
		boolean pressed = (pressedKeys & mask) != 0;
		pressedKeys &= ~mask;
		return pressed;
	}

	/**
	 * True only while mask is the last pressed key and has been held at least 400 ms; releasing it
	 * clears lastKey and ends the long press.
	 */
	private boolean isLongPress(int mask) {
		if(lastKey == mask) {
			if(System.currentTimeMillis() - keyPressTime >= 400L)
			    return true;
			return false;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if(mask == lastKey) lastKey = 0;
		heldKeys &= ~mask;
	}

	/**
	 * Draws the info box whose bottom edge sits at y, 2 lineHeights plus 10 pixels tall, red style
	 * for team 2 and blue for others, or a plain three-layer box when nothing is selected. While
	 * energy is above zero the box is inset by energy and only the frame is drawn. Otherwise the
	 * visible TextResources.titles rows follow, then either a name tag above the box (slot -1) or the
	 * unit's portrait, both on the right for team 2 and on the left otherwise.
	 */
	private static void drawSidePanel(Graphics graphics, int y, boolean flag) {
		int rowH;
		int boxH = (rowH = 2 * lineHeight) + 10;
		int boxTop = y - boxH;
		if(Unit.selected != null) {
			if(Unit.selected.team == 2) drawPanel(graphics,
				0 + energy, boxTop + energy,
				screenWidth - (energy << 1),
				boxH - (energy << 1), 0);
			else
			    drawPanel(graphics,
			        0 + energy, boxTop + energy,
			        screenWidth - (energy << 1),
			        boxH - (energy << 1), 1);
		} else {
			int bx = 0 + energy;
			int by = boxTop + energy;
			int bw = screenWidth - (energy << 1);
			int bh = boxH - (energy << 1);
			int outerColor = 0xFFFFCC;
			int innerColor = 0xB2B2B2;
			graphics.setColor(outerColor);
			graphics.fillRect(bx, by, bw, bh);
			graphics.setColor(innerColor);
			graphics.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
			graphics.setColor(outerColor);
			graphics.fillRect(bx + 3, by + 3, bw - 6, bh - 6);
		}
		if(energy != 0) return;
		int labelX;
		int labelColor;
		if(Unit.selected == null) {
			labelX = 5;
			labelColor = 0x663300;
		} else {
			if(flag) labelX = 5;
			else if(Unit.selected.team == 2) labelX = 5;
			else labelX = screenWidth - textWidth - 5;
			labelColor = 0xFFFFFF;
		}
		int rowCount = TextResources.titles.length;
		int textY = (boxTop + 5);
		for(int row = GameState.scrollIndex; row
			< GameState.scrollIndex + GameState.visibleRows
			&& row < rowCount; row++) {
			graphics.setColor(labelColor);
			graphics.drawString(TextResources.titles[row], labelX, textY, 20);
			textY += lineHeight;
		}
		if(Unit.selected == null) return;
		if(flag) return;
		if(Unit.selected.kind == -1) {
			int strWidth = font
				.stringWidth(Unit.selected.name);
			int tipX;
			int tipY;
			if(Unit.selected.team == 2) {
				tipX = (screenWidth - strWidth) - 2;
				tipY = (y - boxH) - lineHeight - 2;
				graphics.setColor(0xF1BCBC);
				graphics.fillRect(tipX - 1, tipY - 1,
					strWidth + 2 + 2, lineHeight + 1 + 2);
				graphics.setColor(0xAB3434);
				graphics.fillRect(tipX, tipY, strWidth + 2,
					lineHeight + 1);
			} else {
				tipX = 2;
				tipY = (y - boxH) - lineHeight - 2;
				graphics.setColor(0xBAD8E7);
				graphics.fillRect(1, tipY - 1,
					strWidth + 2 + 2, lineHeight + 1 + 2);
				graphics.setColor(0x4A759D);
				graphics.fillRect(2, tipY, strWidth + 2,
					lineHeight + 1);
			}
			graphics.setColor(0xFFFFFF);
			graphics.drawString(Unit.selected.name, tipX + 1,
				tipY + 1, 0);
		} else {
			int iconY = (y) - 3;
			// Portraits are loaded on first use by the name "portraits" plus the slot number and
			// cached in menuIcons, which holds six entries, so the slot must be 0 to 5.
			if(menuIcons[
				Unit.selected.kind]
				== null) menuIcons[Unit.selected.kind] = loadImage(
				new StringBuffer("portraits").append
					(Unit.selected.kind).toString());
			if(Unit.selected.team == 2) {
				int iconX = (screenWidth) - 3;
				graphics.drawImage(menuIcons[
					Unit.selected.kind],
					iconX, iconY, 40);
			} else graphics
				.drawImage(menuIcons[Unit.selected.kind], 3,
				iconY, 36);
		}
	}

	// Lays out the list box and its detail box; negative arguments keep the defaults
	private static final void setupList(int boxXIn, int boxYIn, int boxWIn, int boxHIn,
			String[] lines, byte[] flagArray, int unused1, int unused2, int unused3, int unused4,
			String[] extraLines) {
		// Every list field is reset first, so no state from the previous menu carries over.
		itemCount = 0;
		hpValues = null;
		attackValues = null;
		dialogLines = null;
		gridFlags = null;
		itemScroll = 0;
		panelY = 0;
		boxWidth = GameState.centerX;
		boxX = screenWidth - boxWidth >> 1;
		detailLines = null;
		detailWidth = GameState.centerX - 4;
		detailHeight = screenHeight / 3;
		detailX = 2;
		detailY = screenHeight - detailHeight - 2;
		detailScroll = 0;
		detailTotal = 0;
		selectedIndex = 0;
		// Default box is 4/5 of the screen tall and centred; on a 128-pixel screen panelHeight is
		// 102 and boxY is (128 - 102) / 2 = 13.
		panelHeight = (screenHeight << 2) / 5;
		boxY = screenHeight - panelHeight >> 1;
		if(boxWIn >= 0) boxWidth = boxWIn;
		if(boxHIn >= 0) panelHeight = boxHIn;
		if(boxXIn >= 0) boxX = boxXIn;
		if(boxYIn >= 0) {
			boxY = boxYIn;
		}
		if(lines != null) {
			attackValues = new short[itemCount = lines.length];
			hpValues = new short[itemCount];
			dialogLines = new String[itemCount][];
			int i = 0;
			short offset = 0;
			panelY = 0;
			// Example with baselineOffset 12 and items wrapping to 2, 1 and 3 lines: heights 24,
			// 12, 36, offsets 0, 24, 36, and panelY ends at 72.
			for(; i < itemCount;) {
				dialogLines[i] = TextResources					.wrapText(lines[i], boxWidth, GameState.font);
				int rows = dialogLines[i].length;
				hpValues[i] = ((short) (rows
					* GameState.baselineOffset));
				attackValues[i] = offset;
				offset += hpValues[i];
				i++;
			}
			panelY = offset;
			if(flagArray != null
				&& flagArray.length != lines.length) gridFlags = null;
			else
			    gridFlags = flagArray;
		} else dialogLines = null;
		// The box never grows taller than its content, so short lists get a short box and no
		// scroll bar.
		if(panelHeight > panelY) panelHeight = panelY;
		// Without extra lines the detail box is left empty: detailTotal is set to 0, detailLines
		// to null, and the method returns.
		if(extraLines == null) {
			detailTotal = 0;
			detailLines = null;
			return;
		}
		detailLines = new String[extraLines.length][];
		int k = 0;
		for(; k < extraLines.length; k++) {
			detailLines[k] = TextResources.wrapText(extraLines[k],
				detailWidth - 4, GameState.font);
		}
		updateDetail();
	}

	/**
	 * Resets the detail scroll and sets detailTotal to the pixel height of the selected detail
	 * entry, using entry 0 when there is only one entry, no list, or the selection is past the
	 * last entry.
	 */
	private static void updateDetail() {
		long now = System.currentTimeMillis();
		int len;
		if(detailLines != null
			&& detailLines.length > 0) {
			detailScroll = 0;
			len = detailLines[0].length;
			if(dialogLines != null) {
				if(detailLines.length
					> 1) {
					if(selectedIndex
						< detailLines.length) {
						len = detailLines[selectedIndex].length;
					}
				}
			}
			detailTotal = GameState.baselineOffset * len;
		}
	}

	/**
	 * Moves the selection up by one, or wraps from the first item to the last with its bottom
	 * aligned to the box bottom. An item taller than the box is first scrolled up 3 pixels per
	 * press until its top reaches the box's middle, and only then does the selection move. The
	 * view is then adjusted so the item above is visible before the index drops and the detail box
	 * is refreshed.
	 */
	private static final void handleLeftKey() {
		if(dialogLines == null) return;
		if(selectedIndex <= 0) {
			selectedIndex = (byte) (itemCount - 1);
			if(itemCount > 1) {
				itemScroll = attackValues[selectedIndex]
					+ hpValues[selectedIndex] - panelHeight;
			}
			return;
		}
		if(hpValues[selectedIndex]
			< panelHeight
			|| attackValues[selectedIndex] >= itemScroll + (panelHeight >> 1)) {
		} else {
			itemScroll -= 3;
			return;
		}
		// A tall item above sets the scroll from the current item's top less half the box and 3; a
		// short one is brought fully into view by scrolling to its top.
		if(hpValues[selectedIndex - 1] > panelHeight) {
			if(itemScroll > attackValues[selectedIndex - 1]
				- (panelHeight >> 1) - 3) {
				itemScroll = attackValues[selectedIndex]
					- (panelHeight >> 1) - 3;
			}
		} else if(attackValues[selectedIndex - 1] < itemScroll) {
			itemScroll = attackValues[selectedIndex - 1];
		}
		selectedIndex--;
		updateDetail();
	}

	/**
	 * Moves the selection down by one, wrapping from the last item back to the first at scroll
	 * offset 0 plus its top. While the current item is taller than the box and its bottom is still
	 * below the box's middle, a press only scrolls 3 pixels.
	 */
	private static final void handleRightKey() {
		if(dialogLines == null) return;
		if(hpValues[selectedIndex]
			> panelHeight && attackValues[selectedIndex]
				+ hpValues[selectedIndex] > itemScroll + (panelHeight >> 1)) {
			itemScroll += 3;
			return;
		}
		if(selectedIndex >= (itemCount - 1)) {
			selectedIndex = 0;
			itemScroll = attackValues[selectedIndex];
		} else {
			// A tall next item is placed with its top at half the box less 3; a short one is
			// scrolled just enough to show its bottom, e.g. box 100, next item at 150 with height
			// 30 and scroll 60 gives 180 > 160, so scroll becomes 80.
			if(hpValues[selectedIndex + 1] >= panelHeight) {
				if(itemScroll < attackValues[selectedIndex + 1]
					- (panelHeight >> 1) + 3) {
					itemScroll = attackValues[selectedIndex + 1]
						- (panelHeight >> 1) + 3;
				}
			} else if(attackValues[selectedIndex + 1]
				+ hpValues[selectedIndex + 1] > itemScroll + panelHeight) {
				itemScroll = attackValues[selectedIndex + 1]
					+ hpValues[selectedIndex + 1] - panelHeight;
			}
			selectedIndex++;
			updateDetail();
		}
	}

	/**
	 * Draws the list box, its scroll bar and the detail box, all shifted by the slide offsets.
	 * Items that end above itemScroll are skipped by advancing rowY and offset, and the loop stops
	 * at the first item starting below the visible bottom. After drawing, the translate and clip
	 * are restored and both slide offsets move 40 pixels toward zero, e.g. energy 100 becomes 60,
	 * 20, then 0 over three frames.
	 */
	private static final void drawLists(Graphics graphics) {
		graphics.translate(-dragOffset, -energy);
		if(dialogLines != null) {
			int bx = boxX;
			int by = boxY;
			int bw = boxWidth;
			int bh = panelHeight;
			Graphics canvas = graphics;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawCardBack(canvas, bx - 1, by - 1,
				bw + 1, bh + 1);
			canvas.setClip(bx, by, bw, bh);
			int rowY = (by) - itemScroll;
			int bottom = itemScroll + bh;
			int textX = bx + 4;
			canvas.setColor(0xFFFFFF);
			int offset = 0;
			canvas.setFont(font);
			for(int idx = 0; idx < itemCount; idx++) {
				int lineCount = dialogLines[idx].length;
				short itemH = hpValues[idx];
				// Each visible item advances rowY by its line count times baselineOffset, which
				// equals its stored height, keeping rowY and offset in step.
				if((offset + itemH) >= itemScroll) {
					if(offset <= bottom) {
						if(idx == selectedIndex) {
							canvas.setColor(0xF26522);
							canvas.fillRect(bx + 1, rowY, bw - 2,
								itemH);
						}
						canvas.setColor(0xFFFFFF);
						if(currentMenu == 12
							|| Unit.spawnSlot == 3
							|| Unit.spawnSlot == 6) {
							Unit unit = null;
							if(currentMenu
								== 12) {
								unit = selectedUnit;
							}
							if(Unit.spawnSlot == 3 || Unit.spawnSlot == 6) {
								unit = Unit.target;
							}
							if(unit != null) {
								if(itemList
									!= null) {
									if(itemList
										.size
											() == itemCount) {
										// Cards the unit cannot use are drawn grey, except
										// category 64; this is checked only when itemList has
										// exactly one entry per item.
										byte category = cardTypeAt(idx);
										if(!unit.hasMask(
											Unit.getWeaponGroup(category))
											&& Unit.getWeaponGroup(
												category) != 64) {
											canvas.setColor(0xA0A0A0);
										}
									}
								}
							}
						}
						for(int line = 0; line < lineCount; line++) {
							if(line == 0 && gridFlags != null) {
								// Anchor 24 is TOP|RIGHT, so the number ends 3 pixels inside the
								// box's right edge.
								canvas.drawString(
									String.valueOf(gridFlags[idx]),
									(bx + bw) - 3, rowY, 24);
							}
							canvas.drawString(dialogLines[idx][line], textX,
								rowY, 20);
							rowY += GameState.baselineOffset;
						}
						offset += itemH;
					} else break;
				} else {
					rowY += itemH;
					offset += itemH;
				}
			}
			// The scroll bar is drawn only when the content is taller than the box.
			if(bh < panelY) {
				int barH = bh;
				if(panelY != 0) {
					int barX = bx + bw + 1;
					int barTop = by;
					canvas.setClip(barX - 1,
						barTop - 2, 5, barH + 4);
					drawCardBack(canvas, barX - 1, barTop - 1,
						3, barH + 1);
					canvas.setClip(barX, barTop, 2, barH);
					// Thumb position and size scale by box over content, e.g. box 100, content
					// 400, scroll 200 gives offset 50 and height 26.
					int thumbOffset = itemScroll * barH
						/ panelY;
					int thumbH = bh * barH
						/ panelY
							+ 1;
					int thumbY = barTop + thumbOffset;
					canvas.setColor(0xBAD8E7);
					canvas.fillRect(barX, thumbY, 2,
						thumbH);
				}
			}
		}
		if(detailLines != null) {
			byte sel = selectedIndex;
			int detX = detailX;
			int detY = detailY;
			int detW = detailWidth;
			int detH = detailHeight;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawCardBack(graphics, detX - 1, detY
				- 1, detW + 1,
				detH + 1);
			graphics.setClip(detX, detY, detW,
				detH);
			String[] rows;
			if(detailLines != null) {
				if(sel < detailLines.length) {
					if(sel >= 0) {
						if((rows = detailLines
							[sel]) != null) {
							graphics.setFont(GameState.font);
							graphics.setColor(0xFFFFFF);
							int rowY = detY;
							for(int l = 0; l < rows.length;) {
								graphics.drawString(rows[l],
									detX + 2,
									rowY, 20);
								rowY += GameState.baselineOffset;
								l++;
							}
						}
					}
				}
			}
		}
		graphics.translate(dragOffset, energy);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(energy > 0) {
			energy -= 40;
			if(energy < 0) energy = 0;
		}
		if(dragOffset > 0) {
			dragOffset -= 40;
			if(dragOffset < 0) dragOffset = 0;
		}
	}

	/**
	 * Treats softKeyImage as a strip of four equal frames and shows one frame in each bottom
	 * corner through a clip window one frame wide, leftSoftKeyIcon choosing the left frame and
	 * rightSoftKeyIcon the right. Each side appears only when its flag is set.
	 */
	private static void drawArrows(Graphics graphics, int y) {
		int arrowW = 0;
		int arrowH = 0;
		if(softKeyImage != null) {
			arrowW = softKeyImage.getWidth() / 4;
			arrowH = softKeyImage
				.getHeight();
		}
		if(leftSoftKeyShown) {
			graphics.setClip(0, y - arrowH, arrowW, arrowH);
			graphics.drawImage(softKeyImage,
				(0) - leftSoftKeyIcon * arrowW, y, 36);
		}
		if(rightSoftKeyShown) {
			graphics.setClip(screenWidth - arrowW,
				y - arrowH, arrowW, arrowH);
			graphics.drawImage(
				softKeyImage, (screenWidth
					- arrowW) - rightSoftKeyIcon * arrowW, y, 36);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Linear interpolation between two colours, per RGB channel
	private static int blendColor(int from, int to, int step,
			int total) {
		// Steps 0 and total return the end colours exactly without any arithmetic.
		if(step == 0) return from;
		if(step == total) return to;
		int redFrom = from & 0xFF0000;
		int greenFrom = from & 0xFF00;
		int blueFrom = from & 0xFF;
		// Each channel moves by its share of the difference, and the mask drops the low bits the
		// division leaves, e.g. 0x000000 to 0xFF0000 at step 1 of 2 gives 0x7F8000 & 0xFF0000 =
		// 0x7F0000.
		return ((((to & 0xFF0000) - redFrom) * step / total
			& 0xFF0000)
			+ redFrom
			| (((to & 0xFF00) - greenFrom) * step / total
				& 0xFF00)
				+ greenFrom
			| (((to & 0xFF) - blueFrom) * step / total)
				+ blueFrom);
	}

	/**
	 * Style 0 takes colours 0 to 3 and style 1 takes 4 to 7: the base fills the whole box, the
	 * first two colours shade the top two quarters, the fourth draws two inset outlines, and the
	 * corner image is placed at each corner with anchors matching that corner.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int w,
			int h, int style) {
		int[] colors =
			{0x68112C, 0x971D43, 0xAB3434, 0xF1BCBC, 0x28537B,
				0x376289, 0x4A759D, 0xBAD8E7};
		int quarter = h >> 2;
		graphics.setColor(colors[((style << 2) + 2)]);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(colors[style << 2]);
		graphics.fillRect(x, y, w, quarter);
		int midY = y + quarter;
		graphics.setColor(colors[((style << 2) + 1)]);
		graphics.fillRect(x, midY, w, quarter);
		graphics.setColor(colors[((style << 2) + 3)]);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 3);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 5);
		graphics.drawImage(cornerImage, x, y, 0);
		graphics.drawImage(cornerImage, x, y + h, 36);
		graphics.drawImage(cornerImage, x + w, y, 24);
		graphics.drawImage(cornerImage, x + w, y + h,
			40);
	}

	/**
	 * Draws a full-width text box y to y + h, an arrow in its bottom-right corner while autoPlay
	 * is set, and the visible TextResources.titles rows from x 9; with no titles only the box is drawn.
	 */
	private void drawTextBox(Graphics graphics, int x, int y, int h) {
		int boxTop = y;
		drawBox(graphics, 0, boxTop, screenWidth,
			h);
		if(autoPlay) graphics.drawImage(arrowImages[1],
			screenWidth,
			boxTop + h, 40);
		boxTop++;
		if(TextResources.titles == null) return;
		int rowCount = TextResources.titles.length;
		graphics.setColor(0xFFFFFF);
		for(int row = GameState.scrollIndex; row
			< GameState.scrollIndex + GameState.visibleRows
			&& row < rowCount; row++) {
			graphics.drawString(TextResources.titles[row], 9, boxTop,
				20);
			boxTop += GameState.lineHeight;
		}
	}

	private static void drawLabel(Graphics graphics, String text, int x,
			int y, int w, int h, boolean selected) {
		// The tooltip is pushed up and left to stay on screen and widened to the text width plus
		// 2; anchor 17 is TOP|HCENTER, so the text is centred.
		if(y + h > screenHeight) {
			y = screenHeight - h;
		}
		int textW;
		if((textW = font.stringWidth(text) + 2) > w) {
			w = textW;
		}
		if(x + w > screenWidth) {
			x = (screenWidth) - w;
		}
		int fillColor;
		int borderColor;
		if(selected) {
			fillColor = 0x4A759D;
			borderColor = 0xBAD8E7;
		} else {
			fillColor = 0x336666;
			borderColor = 0xA0A0A4;
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(borderColor);
		graphics.drawRect(x + 1, y + 1, w - 2,
			h - 2);
		graphics.drawString(text, x + (w >> 1) + 1, y + 1, 17);
	}

	private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xBAD8E7);
		graphics.drawRect(x + 1, y + 1, w - 2,
			h - 2);
	}

	private static void drawCardBack(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		// The fill extends one pixel left and above and two beyond the right and bottom of the
		// outline drawn next, so the outline sits inside a solid margin.
		graphics.fillRect(x - 1, y - 1, w + 3,
			h + 3);
		graphics.setColor(0xBAD8E7);
		graphics.drawRect(x, y, w, h);
	}

	private static void drawHeaderBar(Graphics graphics, int y, int h) {
		// The bar runs 5 pixels past both screen edges, so its side borders are off screen and
		// only the top and bottom show.
		drawBevelBox(graphics, -5, y, screenWidth + 10, h);
	}

	private static void drawBevelBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xBAD8E7);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(0x4A759D);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	private static void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(13158);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns a value from min to max inclusive by folding a random int to non-negative and taking
	 * it modulo the range size, e.g. min 1 and max 6 give nextInt % 6 + 1.
	 */
	public static final int distance(int min, int max) {
		int nextInt;
		if((nextInt = random.nextInt()) < 0) nextInt = -nextInt;
		return nextInt % (max - min + 1) + min;
	}

/*
 * Runs on a full-screen MIDP canvas and supplies its shared helpers: loading PNG images from an
 * in-memory resource table or the JAR, saving and restoring progress flags in a RecordStore,
 * mapping softkey labels to small codes, and drawing numbers from a strip of digit glyphs.
 * Resources are looked up by exact name in the table held in resourceNames and resourceData before
 * falling back to the classpath. Saved state is a fixed byte layout, so saveState and loadState
 * must write and read fields in the same order.
 */

    // コマンド文字列の TextResources.strings 上の位置
    
    private static final byte I18N_SEL_SELECT = 6;
    private static final byte I18N_SEL_ENTER = 9;
    private static final byte I18N_SEL_BACK = 8;



    /**
     * Loads name plus ".png" from the resource table when present, otherwise from the JAR root;
     * any failure yields null instead of an exception.
     */
    private static Image loadImage(final String name) {
        Image img = null;

        try {

          final String imagename = name+(".png");


          byte[] data = findResource(imagename);
          if (data==null) {
            img = Image.createImage("/"+name+(".png"));
          } else {
            img = Image.createImage(data, 0, data.length);
          }
        } catch(final Exception e) {
          new StringBuffer("error  ").append(name).toString();
        }
        return img;
    }
    


    /**
     * recolorPng always receives a fresh copy, never the array stored in the resource table. If
     * the table has no entry, the bytes are read from the JAR through parseBytes.
     */
    private static Image loadTintedImage(final String file, final int thresh)
    {
      byte[] png = null;

      try {
          png = findResource(file + (".png"));
      }
      catch (Exception ex) {}

      if (png == null) {
        png = parseBytes(file);
      }
      final byte[] copy = new byte[png.length];
      System.arraycopy(png, 0, copy, 0, png.length);
      TextResources.recolorPng(copy, thresh);
      return Image.createImage(copy, 0, copy.length);
    }



    /**
     * Linear search with exact string match; the first match wins, and null means either no table
     * or no entry.
     */
    private static byte[] findResource(final String name) {
      if (resourceNames==null) {
        return null;
      }

      final int size = resourceNames.length;
      for (int i = 0; i < size; ++i) {
        final String entry = resourceNames[i];
        if (name.equals(entry)) {
          return resourceData[i];
        }
      }

      return null;
    }




    /**
     * Table bytes are wrapped in a stream; otherwise the classpath resource "/name" is opened.
     */
    private static InputStream openResource(final String name) {

      byte[] data;

      if ((data = findResource(name))==null) {
        return GameMIDlet.gameScreen.getClass().getResourceAsStream("/"+name);
      }
      return new ByteArrayInputStream(data);

    }



    /**
     * Fills buf through a 512-byte scratch buffer until it is full or the stream ends, and returns
     * the byte count. For example, a 1300-byte stream into a 10000-byte buffer reads 512, 512 and
     * 276, then gets -1 and returns 1300.
     */
    private static int readFully(final byte[] buf, final InputStream is) throws IOException {
      final int len = buf.length;
      int total = 0;
      int remaining = len;


      final byte[] tmp = new byte[512];

      while (remaining > 0) {
          int chunk = (remaining > tmp.length) ? tmp.length : remaining;
          final int got = is.read(tmp, 0, chunk);
          if (got < 0) {
            break;
          }
          System.arraycopy(tmp, 0, buf, total, got);
          total += got;
          remaining -= got;
      }
      return total;


    }



    /**
     * Reads at most 10000 bytes of "/path.png" and trims the result to the bytes actually read. If
     * opening or reading fails, the untrimmed 10000-byte buffer is returned.
     */
    private static byte[] parseBytes(final String path) {
      int fSize;
      byte[] buf = new byte[10000];

      try {
        final InputStream is = GameMIDlet.gameScreen.getClass().getResourceAsStream("/"+path+(".png"));

        fSize = readFully(buf, is);



        is.close();


        final byte[] trimmedBuf = new byte[fSize];
        System.arraycopy(buf, 0, trimmedBuf, 0, fSize);
        buf = trimmedBuf;

      }
      catch (Exception ex) {}

      return buf;
    }



    /**
     * Record ids in a RecordStore start at 1, so slot n is record n+1; an empty store gives null.
     */
    private static byte[] readRecord(final String slotName, final int slot) throws RecordStoreException {
      int numRecords;
      byte[] b = null;

      final RecordStore rs = RecordStore.openRecordStore(slotName, true);
      if ((numRecords = rs.getNumRecords()) == 0) {
        return null;
      }
      b = rs.getRecord(slot + 1);
      rs.closeRecordStore();
      return b;

    }



    /**
     * When the slot lies past the end, empty records pad the gap so the data lands at id slot+1 in
     * a store that has only ever had records added. For example, with 0 records and slot 2, two
     * empty records take ids 1 and 2 and the data becomes id 3.
     */
    private static void writeRecord(final String slotName, final int slot, final byte[] data) throws RecordStoreException {
      int stored;
      final RecordStore rs = RecordStore.openRecordStore(slotName, true);
      final int numRecords = rs.getNumRecords();
      if (numRecords <= slot) {
        for (stored = numRecords; stored < slot; ++stored) {
          rs.addRecord(null, 0, 0);
        }
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(slot + 1, data, 0, data.length);
      }

      rs.closeRecordStore();
    }




    /**
     * Layout: three booleans, nine progress bytes (three rows of three), then two booleans, giving
     * 14 bytes in all. progressRecords must already hold three rows of at least three entries.
     */
    private static byte[] saveState()
    throws IOException
    {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bo);

        dos.writeBoolean(battleScenesEnabled);
        dos.writeBoolean(musicEnabled);
        dos.writeBoolean(tipsEnabled);
        for (int idx = 0; idx < 3; ++idx) {
            dos.writeByte(progressRecords[idx][0]);
            dos.writeByte(progressRecords[idx][1]);
            dos.writeByte(progressRecords[idx][2]);
        }
        dos.writeBoolean(paused);
        dos.writeBoolean(flagD);
        final byte[] data = bo.toByteArray();
        dos.close();
        return data;
    }




    /**
     * Reads the same 14-byte layout written by saveState, in the same order; null data leaves
     * every field unchanged.
     */
    private static void loadState(final byte[] data) throws IOException {
      DataInputStream dis;

      if (data == null) {
        return;
      }
      dis = new DataInputStream(new ByteArrayInputStream(data));

      battleScenesEnabled = dis.readBoolean();
      musicEnabled = dis.readBoolean();
      tipsEnabled = dis.readBoolean();
      for (int idx = 0; idx < 3; ++idx) {
        progressRecords[idx][0] = dis.readByte();
        progressRecords[idx][1] = dis.readByte();
        progressRecords[idx][2] = dis.readByte();
      }
      paused = dis.readBoolean();
      flagD = dis.readBoolean();
      System.out.println("---" + paused);
      dis.close();

    }



    /**
     * Matches a label against the localized command strings at fixed indices and returns 0, 1 or
     * 2, or -1 for any other text.
     */
    private static byte commandCode(final String command) {
        if (command.equals(TextResources.strings[I18N_SEL_SELECT])) {
            return 0;
        }
        if (command.equals(TextResources.strings[I18N_SEL_ENTER])) {
            return 1;
        }
        if (command.equals(TextResources.strings[I18N_SEL_BACK])) {
            return 2;
        }

        return -1;
    }


    public static void beginNetwork() {
        inputEnabled = true;
    }


    public static void endNetwork() {
        inputEnabled = false;
    }

    /**
     * Nulling each command after removal lets repeated calls skip removeCommand.
     */
    public final void clearCommands()
    {
        if (okCommand != null) {
            removeCommand(okCommand);
            okCommand = null;
        }
        if (backCommand != null) {
            removeCommand(backCommand);
            backCommand = null;
        }

        leftSoftKeyShown = false;
        rightSoftKeyShown = false;
    }

    /**
     * Clears first so a null label leaves its flag false; each given label's code is stored in
     * leftSoftKeyIcon or rightSoftKeyIcon.
     */
    private void setCommands(final String leftLabel, final String rightLabel) {
        clearCommands();
        if (leftLabel != null) {
            leftSoftKeyShown = true;
            leftSoftKeyIcon = commandCode(leftLabel);
        }
        if (rightLabel != null) {
            rightSoftKeyShown = true;
            rightSoftKeyIcon = commandCode(rightLabel);
        }
    }



    private static void drawNumber(final Graphics g, final int x, final int y, final String text) {
        int cy;
        int cx;
        int i;
        int code = -1;

        if ((text==null) || text.equals("")) {
          return;
        }
        cx = x;
        cy = y;

        final int len = text.length();

        for (i = 0; i < len; ++i) {
          // Offsets from '0' (48): '/' (47) gives -1, '-' (45) gives -3, and '~' (126) gives 78.
          final int moji = text.charAt(i) - 48;
          // Each glyph is 5 by 8 pixels; the clip shows only the current cell.
          g.setClip(cx,cy,5,8);
          // 数字は0～9、'/'は10、'-'は11、'~'は12番目の字形を使います
          if (moji >= 0 && moji < 10) {
            code = moji;
          } else if (moji == -1) {
            code = 10;
          } else if (moji == -3) {
            code = 11;
          } else if (moji == 78) {
            code = 12;
          }
          // 対応外の文字では直前の字形をそのまま描画します
          if (code >= 0) {
            // Shifting the strip left by 5*code puts glyph code inside the clip; for '3' the image
            // is drawn at cx-15. The anchor 20 is TOP|LEFT.
            g.drawImage(digitsImage, cx - 5 * code, cy, 20);
            cx += 5;
          }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

    }



    /**
     * Every character counts as 5 pixels, so "12/5" measures 20; null or empty text gives -1.
     */
    private static int measureNumber(final String text) {
      int result;
      if ((text==null) || text.equals("")) {
        return -1;
      }

      final int len = text.length();

      result = (len - 1) * 5 + 5;
      return result;

    }



    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // Commands are compared by identity, so only the exact stored instances count.
        if (command == okCommand) {
          recordKey(1024);
          return;
        }
        if (command == backCommand) {
          recordKey(2048);
          return;
        }
        // Any other command clears running.
        running = false;

    }
}

