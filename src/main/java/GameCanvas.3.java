/*
 * Loads this canvas's text, images and MIDI music in stages, plays background tracks, and handles
 * input for an option menu and a unit picker. Loading runs in two passes: loadInitialAssets reads
 * text and loading-screen frames and waits at least 1500 ms, then loadGameImages fills the static
 * sprite arrays and size tables while reporting progress. Each pass ends with a setState call.
 * playMusic and stopMusic share musicPlayer, currentMusic, lastMusic and the musicLoaded flags,
 * and canvasReady gates all playback. Most fields are static, so every instance of the canvas
 * shares them.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas
    implements Runnable, CommandListener
{
    // --- Display ---
    public static short screenWidth = 128;
    private static short screenHeight = 128;

    // --- Image arrays ---
    private static Image logoImage;
    private static Image[] mapImages;
    private static Image[] cursorImages;
    private static Image alphaImage;
    private static Image selectorImage;
    private static Image[] frameImages;
    private static Image cursorImage;
    private static Image arrowImage;
    /**
     * Only index 0 is ever loaded; the loop in loadGameImages skips index 1, so it stays null.
     */
    private static Image[] arrowSprites = new Image[2];   // cloud 1,2 (index 1 skipped)
    private static Image[] arrowImages = new Image[2];     // lighting 1,2
    private static Image[] arrowHoverImages = new Image[2];// bomb 1,2
    private static Image[] fireImages = new Image[2];      // fire 1,2
    private static Image iconSheet;
    private static Image[] addHpImages = new Image[2];     // addhp 1,2

    /**
     * Six rows of four byte values, with each row repeated once; nothing in this file reads them.
     */
    public static final byte[][] sizeTable = {
        {3, 3, 1, 9},
        {3, 3, 1, 9},
        {7, 7, 5, 9},
        {7, 7, 5, 9},
        {14, 14, 10, 12},
        {14, 14, 10, 12}
    };

    // ========== STATE FIELDS ==========
    private static Image cursorImage2;
    private static Image cornerImage;
    private static Image campImage;
    private static Image[] titleImages = new Image[5];
    private static Image[] iconImages = new Image[16];
    private static Image[] arrowImages2 = new Image[4];
    private static Image[] bodyImages = new Image[13];       // head_N
    private static Image[] bubbleImages = new Image[13];
    private static Image[] archerSprites = new Image[13];    // stand1_N
    private static Image[] frontImagesB = new Image[13];     // stand2_N
    private static Image[] frontImagesC = new Image[13];
    private Image[] altSoldierSprites = new Image[13];       // attack1_N
    private Image[] altCavalrySprites = new Image[13];       // attack2_N
    private static Image[] backImages = new Image[13];
    private static Image[] cardImages = new Image[13];
    private static Image[] backSideImages = new Image[13];
    private Image[] attack1Sprites = new Image[13];
    private Image[] attack2Sprites = new Image[13];
    /**
     * Width and height per character index, filled only for the indices whose variant image is
     * loaded; the other rows stay 0. Each value is cast to byte, so a dimension above 127 is
     * stored as a negative number.
     */
    private static byte[][] bodySizes = new byte[13][2];
    private static byte[][] backSizes = new byte[13][2];
    private static byte[][] attack1Sizes = new byte[13][2];
    private static byte[][] attack2Sizes = new byte[13][2];
    /**
     * Rows for weapon indices without an image stay {0, 0}.
     */
    private static byte[][] itemSizes;                   // width/height per weapon image
    private static boolean autoMode;
    private static boolean canvasReady;
    private static boolean firstRun = true;
    /**
     * Set by playMusic while deferMusic is true, in place of starting playback.
     */
    private static int delayedAction = -1;      // delayedAction (-1 = none)
    private static int delayedArg;           // delayedArg: loop count
    // ========== MUSIC RESOURCES ==========

    private static String[] musicNames = {
        "main_theme", "bg_story", "bg_good", "bg_bad",
        "battle_good", "camp", "victory", "gameover"
    };
    private static Player musicPlayer;
    /**
     * Starts all true in loadGameImages; playMusic clears an entry while it loads that track and
     * sets it again only on success, so a track that fails to load is skipped by every later call.
     */
    private static boolean[] musicLoaded;
    private static int currentMusic = -1;       // currentMusic
    private static int lastMusic;            // lastMusic
    private static int currentLoop;          // currentLoop: loop count
    private static Text textData;
    private static String[] menuItems;
    private static byte nextState;

    public static byte gameMode;

    public static byte gameState2;

    private static int flashTimer;

    public static boolean highlighted;

    public static byte selectedIndex;

    public static int mapRows;

    private static boolean deferMusic = false;

    public static int activeIndex = -1;

    private static byte cursor;
    private static Unit currentUnit;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Unit ids arranged as rows for selectNextUnit; row 0 has five columns and rows 1 and 2 have
     * two. Column 2 of row 0 is id 0, the entry that vertical movement always accepts.
     */
    private static byte[][] cursorTable = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};

    /**
     * Resetting currentMusic and lastMusic to -1 means the next playMusic call is never skipped by
     * its same-track check, whatever index it asks for.
     */
    private static void stopMusic()
    {
        try
        {
            if(musicPlayer != null)
            {
                musicPlayer.stop();
                // Player state 0 is CLOSED in the media API, so close is called only when the
                // player is not already closed.
                if(musicPlayer.getState() != 0)
                    musicPlayer.close();
                musicPlayer = null;
                currentMusic = -1;
                lastMusic = -1;
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Returns early when sound is off, when the track is already current, or when the track has
     * failed to load before. Example: playMusic(5, 0) turns loops into -1, opens "camp.mid", plays
     * it until stopped, and records currentMusic = lastMusic = 5 and currentLoop = -1.
     */
    private static void playMusic(int index, int loops)
    {
        if(!canvasReady)
            return;
        if(currentMusic == index)
            return;
        if(!musicLoaded[index])
            return;
        try
        {
            // Any old player is closed before the deferral check, so a deferred request still
            // silences the previous track, and currentMusic keeps its old value.
            if(musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            if(loops == 0)
                loops = -1;  // repeat forever
            if(deferMusic)
            {
                // Defer music loading, save params for later
                delayedAction = index;
                delayedArg = loops;
                return;
            }
            {
                try
                {
                    // Cleared first, so it remains false if opening the resource or creating the
                    // player throws.
                    musicLoaded[index] = false;
                    InputStream stream = openResource(
                        musicNames[index]
                        + ".mid");
                    musicPlayer = Manager.createPlayer(
                        stream, "audio/midi");
                    musicLoaded[index] = true;
                }
                catch(Exception _ex) { }
            }
            // If the load above failed, musicPlayer is null here; the outer catch absorbs the
            // exception and currentMusic, lastMusic and currentLoop stay unchanged.
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
            currentMusic = index;
            lastMusic = index;
            currentLoop = loops;
        }
        catch(Exception ex) { }
    }

    /**
     * Runs before loadGameImages and leaves the canvas in state 3.
     */
    private void loadInitialAssets()
    {
        long startTime = System.currentTimeMillis();
        try
        {
            Text.loadText("/lang.dat");
        }
        catch(Exception ex) { }

        textData = new Text();

        for(int i = 0; i < fireImages.length; i++)
            fireImages[i] = loadImage("fire" + (i + 1));

        arrowImage = loadImage("loading_icon");

        // Ensure minimum 1500ms display time
        long elapsed = System.currentTimeMillis() - startTime;
        // Sleeps only for the part of 1500 ms the loading did not use, so a 400 ms load sleeps
        // 1100 ms. When loading takes longer than 1500 ms, the negative argument makes sleep
        // throw; the exception is caught and there is no wait.
        try { Thread.sleep(1500 - elapsed); } catch(Exception ex) { }

        // The logo is dropped and the collector run before the heavier asset pass.
        logoImage = null;
        System.gc();
        flashTimer = 0;
        setState((byte) 3);
    }

    /**
     * Every array is filled in a fixed order because later blocks copy from earlier ones. Index 2
     * of the frame arrays comes from index 0, frontImagesC[2] reuses frontImagesC[0], and
     * backImages reuses frontImagesC. The method ends by switching to state 4.
     */
    private void loadGameImages()
    {
        // === Music availability flags ===
        setProgress(18);
        musicLoaded = new boolean[musicNames.length];
        for(int i = 0; i < musicNames.length; i++)
        {
            musicLoaded[i] = true;
        }

        // === Cursor animation frames ===
        cursorImages = new Image[5];
        for(int i = 0; i < cursorImages.length; i++)
            cursorImages[i] = loadImage("cursor_0" + i);

        // === Map background images (37 maps) ===
        setProgress(30);
        mapImages = new Image[37];
        for(int i = 0; i < 37; i++)
            mapImages[i] = loadImage("map-" + (i + 1));

        setProgress(40);
        alphaImage = loadImage("alpha_00");

        // === Weapon sprites with size table ===
        setProgress(42);
        frameImages = new Image[15];
        itemSizes = new byte[15][2];
        for(int i = 0; i < 15; i++)
        {
            // Some weapon indices have no image of their own
            if(i != 0 && i != 2 && i != 4 && i != 6
                    && i != 8 && i != 11 && i != 13)
            {
                frameImages[i] = loadImage("weapon_" + i);
                itemSizes[i][0] = (byte) frameImages[i].getWidth();
                itemSizes[i][1] = (byte) frameImages[i].getHeight();
            }
        }

        // === Title screen graphics ===
        setProgress(44);
        for(int i = 0; i < titleImages.length; i++)
            titleImages[i] = loadImage("title" + i);

        // === Character head sprites (0-7 loaded directly, 8-12 derived from head_1/head_2) ===
        setProgress(48);
        for(int i = 0; i < 13; i++)
        {
            if(i >= 8)
            {
                // Heads 8 to 11 are built from head_1 with palette arguments 2, 4, 6 and 8, and
                // head 12 from head_2 with 10; none loads a file of its own.
                switch(i)
                {
                case 8:
                    bodyImages[i] = loadPaletteImage("head_1", 2);
                    break;
                case 9:
                    bodyImages[i] = loadPaletteImage("head_1", 4);
                    break;
                case 10:
                    bodyImages[i] = loadPaletteImage("head_1", 6);
                    break;
                case 11:
                    bodyImages[i] = loadPaletteImage("head_1", 8);
                    break;
                case 12:
                    bodyImages[i] = loadPaletteImage("head_2", 10);
                    break;
                }
            }
            else
            {
                bodyImages[i] = loadImage("head_" + i);
            }
        }

        // === Stand1 frames (skip index 2) ===
        setProgress(50);
        for(int i = 0; i < archerSprites.length; i++)
            if(i != 2)
                archerSprites[i] = loadImage("stand1_" + i);

        // === Stand2 frames (skip index 2) ===
        setProgress(54);
        for(int i = 0; i < frontImagesB.length; i++)
            if(i != 2)
                frontImagesB[i] = loadImage("stand2_" + i);

        // === Attack1 frames (skip index 2) ===
        setProgress(56);
        for(int i = 0; i < altSoldierSprites.length; i++)
            if(i != 2)
                altSoldierSprites[i] = loadImage("attack1_" + i);

        // === Attack2 frames (skip index 2) ===
        setProgress(60);
        for(int i = 0; i < altCavalrySprites.length; i++)
            if(i != 2)
                altCavalrySprites[i] = loadImage("attack2_" + i);

        // === Index 2 frames derived from index 0 ===
        setProgress(64);
        // These must run after the four loops above have skipped index 2; they fill it from frame
        // 0 with palette argument 0.
        archerSprites[2] = loadPaletteImage("stand1_0", 0);
        frontImagesB[2] = loadPaletteImage("stand2_0", 0);
        altSoldierSprites[2] = loadPaletteImage("attack1_0", 0);
        altCavalrySprites[2] = loadPaletteImage("attack2_0", 0);

        // === Stand1 variants ===
        setProgress(66);
        for(int i = 0; i < cardImages.length; i++)
        {
            // Indices 0, 1 and 3 get no variant, so their image stays null and their size row
            // stays {0, 0}. Index 2 uses frame 0 with argument 18, and the rest use their own
            // frame with 16.
            if(i != 0 && i != 1 && i != 3)
            {
                if(i == 2)
                    cardImages[i] = loadPaletteImage("stand1_0", 18);
                else
                    cardImages[i] = loadPaletteImage("stand1_" + i, 16);
                bodySizes[i][0] = (byte) cardImages[i].getWidth();
                bodySizes[i][1] = (byte) cardImages[i].getHeight();
            }
        }

        // === Stand2 variants ===
        setProgress(70);
        for(int i = 0; i < backSideImages.length; i++)
        {
            if(i != 0 && i != 1 && i != 3)
            {
                if(i == 2)
                    backSideImages[i] = loadPaletteImage("stand2_0", 18);
                else
                    backSideImages[i] = loadPaletteImage("stand2_" + i, 16);
                backSizes[i][0] = (byte) backSideImages[i].getWidth();
                backSizes[i][1] = (byte) backSideImages[i].getHeight();
            }
        }

        // === Attack1 variants ===
        setProgress(74);
        for(int i = 0; i < attack1Sprites.length; i++)
        {
            if(i != 0 && i != 1 && i != 3)
            {
                if(i == 2)
                    attack1Sprites[i] = loadPaletteImage("attack1_0", 18);
                else
                    attack1Sprites[i] = loadPaletteImage("attack1_" + i, 16);
                attack1Sizes[i][0] = (byte) attack1Sprites[i].getWidth();
                attack1Sizes[i][1] = (byte) attack1Sprites[i].getHeight();
            }
        }

        // === Attack2 variants ===
        setProgress(78);
        for(int i = 0; i < attack2Sprites.length; i++)
        {
            if(i != 0 && i != 1 && i != 3)
            {
                if(i == 2)
                    attack2Sprites[i] = loadPaletteImage("attack2_0", 18);
                else
                    attack2Sprites[i] = loadPaletteImage("attack2_" + i, 16);
                attack2Sizes[i][0] = (byte) attack2Sprites[i].getWidth();
                attack2Sizes[i][1] = (byte) attack2Sprites[i].getHeight();
            }
        }

        // === Head variants (first 8) ===
        setProgress(81);
        // Only heads 0 to 7 get a -1 variant here; all eight are loaded above, so the null check
        // always passes.
        for(int i = 0; i < bodyImages.length && i < 8; i++)
            if(bodyImages[i] != null)
                bubbleImages[i] = loadPaletteImage("head_" + i, -1);
        // Indices 8-11 share index 1, 12 shares 2
        bubbleImages[8] = bubbleImages[1];
        bubbleImages[9] = bubbleImages[1];
        bubbleImages[10] = bubbleImages[1];
        bubbleImages[11] = bubbleImages[1];
        bubbleImages[12] = bubbleImages[2];

        // === Stand1 variants for every loaded stand1 frame ===
        setProgress(83);
        for(int i = 0; i < archerSprites.length; i++)
        {
            // Because i runs upward, frontImagesC[0] is already set when index 2 copies it.
            // archerSprites[2] was filled earlier, so index 2 is never skipped.
            if(archerSprites[i] != null)
            {
                if(i == 2)
                    frontImagesC[i] = frontImagesC[0];
                else
                    frontImagesC[i] = loadPaletteImage("stand1_" + i, -1);
            }
        }

        // === Back images (same as frontImagesC) ===
        setProgress(86);
        // Copies only where cardImages is non-null, so backImages stays null at indices 0, 1 and 3
        // even though frontImagesC has images there.
        for(int i = 0; i < cardImages.length; i++)
            if(cardImages[i] != null)
                backImages[i] = frontImagesC[i];

        // Progress jumps from 86 to 90 to 92 with no loading in between.
        setProgress(90);

        setProgress(92);

        // === UI overlay images ===
        for(int i = 0; i < arrowSprites.length; i++)
            if(i != 1) arrowSprites[i] = loadImage("cloud" + (i + 1));
        for(int i = 0; i < arrowImages.length; i++)
            arrowImages[i] = loadImage("lighting" + (i + 1));
        cursorImage = loadImage("fight_wind");
        iconSheet = loadImage("smoke");
        for(int i = 0; i < arrowHoverImages.length; i++)
            arrowHoverImages[i] = loadImage("bomb" + (i + 1));

        setProgress(96);
        for(int i = 0; i < addHpImages.length; i++)
            addHpImages[i] = loadImage("addhp" + (i + 1));
        for(int i = 0; i < iconImages.length; i++)
            iconImages[i] = loadImage("icon" + i);
        for(int i = 0; i < arrowImages2.length; i++)
            arrowImages2[i] = loadImage("arrow" + i);
        setProgress(100);

        cornerImage = loadImage("corner");
        cursorImage2 = loadImage("font");
        selectorImage = loadImage("buttons");
        // Set only after every image is loaded, so state 4 can assume these arrays are filled as
        // described above.
        setState((byte) 4);
    }

    private void handleInput()
    {
        // The second key test runs only when the first returns false.
        if(consumeKey(4)
                || consumeKey(8))
        {
            // Each selected option flips a single flag; any other selected entry ignores these
            // keys.
            if(isSelected(11))
            {
                autoMode = !autoMode;
            }
            else if(isSelected(12))
            {
                // canvasReady doubles as the sound switch. While it is false, playMusic returns at
                // once, and turning it back on does not restart any track here.
                canvasReady = !canvasReady;
                stopMusic();
            }
            else if(isSelected(46))
            {
                firstRun = !firstRun;
            }
        }
        else if(consumeKey(1))
        {
            // The menu length is passed so moveSelection can bound the selection.
            moveSelection(menuItems.length, -1);
        }
        else if(consumeKey(2))
        {
            moveSelection(menuItems.length, 1);
        }
        else if(consumeKey(2048))
        {
            try
            {
                // A failed save is ignored, so leaving to nextState always happens.
                writeRecord("slg", 0, readSaveFile());
            }
            catch(Exception ex) { }

            setState(nextState);
            if(gameMode == 11)
                setGameState((byte) 1);
        }
    }

    private void enterMenu()
    {
        // The title graphics are released and the collector run before the map for selectedIndex
        // is loaded, making room for it.
        for(int i = 0; i < titleImages.length; i++)
            titleImages[i] = null;
        System.gc();

        // Failures in loadMap or loadPage are swallowed, so the state switch below still runs.
        try
        {
            loadMap(selectedIndex);
        }
        catch(Exception ex) { }

        try
        {
            loadPage(selectedIndex);
        }
        catch(Exception ex) { }

        Hud.showPanel(false);
        Hud.showStatus(false);

        // The camp image is loaded once and kept across later calls.
        if(campImage == null)
        {
            System.gc();
            campImage = loadImage("camp");
        }

        // Index 0 goes to state 25 with message text 75; any other index goes to state 7 and
        // substate 1.
        if(selectedIndex == 0)
        {
            setState((byte) 25);
            Hud.showMessage(6, Text.getText(75), 2, 0, 0xffffff, -1);
        }
        else
        {
            setState((byte) 7);
            changeState((byte) 1);
        }
    }

    /**
     * Moves the cursor through cursorTable by key and sets currentUnit to the unit under the
     * cursor. It runs the last step even when no key was consumed.
     */
    private void selectNextUnit()
    {
        if(consumeKey(1))
        {
            // Moves one row up, wrapping to the last row. Row 0 always stops on column 2, so the
            // loop ends within one full pass. Rows 1 and 2 stop on the first column whose unit
            // exists and is visible, and otherwise move on. Example: from row 1, the first step
            // reaches row 0 and sets cursor to cursorTable[0][2] = 0.
            do
            {
                if(--cursorRow < 0) cursorRow = cursorTable.length - 1;
                if(cursorRow == 0) { cursorCol = 2; cursor = cursorTable[cursorRow][cursorCol]; break; }
                if(Unit.getUnit(cursorTable[cursorRow][0]) != null &&
                        (isVisible(Unit.getUnit(cursorTable[cursorRow][0])))) { cursorCol = 0; cursor = cursorTable[cursorRow][cursorCol]; break; }
                if(Unit.getUnit(cursorTable[cursorRow][1]) != null &&
                        (isVisible(Unit.getUnit(cursorTable[cursorRow][1])))) { cursorCol = 1; cursor = cursorTable[cursorRow][cursorCol]; break; }
            }
            while(true);
        }
        else if(consumeKey(2))
        {
            // Moves one row down with the same rules. Example: from row 0 with units 5 and 6
            // missing, row 1 is passed over, row 2 is tried next, and the loop reaches row 0 again
            // if units 7 and 8 are also absent.
            do
            {
                if(++cursorRow >= cursorTable.length) cursorRow = 0;
                if(cursorRow == 0) { cursorCol = 2; cursor = cursorTable[cursorRow][cursorCol]; break; }
                if(Unit.getUnit(cursorTable[cursorRow][0]) != null &&
                        (isVisible(Unit.getUnit(cursorTable[cursorRow][0])))) { cursorCol = 0; cursor = cursorTable[cursorRow][cursorCol]; break; }
                if(Unit.getUnit(cursorTable[cursorRow][1]) != null &&
                        (isVisible(Unit.getUnit(cursorTable[cursorRow][1])))) { cursorCol = 1; cursor = cursorTable[cursorRow][cursorCol]; break; }
            }
            while(true);
        }
        else if(consumeKey(4))
        {
            // Cycles left through the current row until an entry whose unit exists and is visible.
            // The loop can only exit on such an entry, so the row must hold at least one. Unlike
            // vertical movement, column 2 of row 0 gets no special treatment here.
            do
            {
                if(--cursorCol < 0) cursorCol = cursorTable[cursorRow].length - 1;
            }
            while(Unit.getUnit(cursorTable[cursorRow][cursorCol]) == null ||
                    !isVisible(Unit.getUnit(cursorTable[cursorRow][cursorCol])));
            cursor = cursorTable[cursorRow][cursorCol];
        }
        else if(consumeKey(8))
        {
            // Cycles right with the same rule. Example: at row 0 column 2, the first step tries id
            // 2, and if that unit is missing or hidden the next step tries id 4.
            do
            {
                if(++cursorCol >= cursorTable[cursorRow].length) cursorCol = 0;
            }
            while(Unit.getUnit(cursorTable[cursorRow][cursorCol]) == null ||
                    !isVisible(Unit.getUnit(cursorTable[cursorRow][cursorCol])));
            cursor = cursorTable[cursorRow][cursorCol];
        }
        // currentUnit is refreshed on every call, so it always matches cursor after input
        // handling.
        currentUnit = Unit.getUnit(cursor);
    }
}
