/*
 * Runs the whole game on one thread. run() first reads the "/1.pak" resource pack into name and
 * byte tables, loads the logo and startup assets, and then loops until busy is cleared. On each
 * pass it retries any delayed music and advances a virtual clock by 50 ms. It then does exactly
 * one of three things: slides the dragged overlay, drives the text-entry forms held in Config, or
 * dispatches on gameMode to the handler for the current screen. Handlers read keys through
 * consumeKey, switch screens with setState, and share the static fields below, such as firstRow,
 * flashTimer, scrollX and scrollY, which each screen resets and reuses. Each pass ends with a
 * synchronous repaint and a sleep that paces the frames; leaving the loop stops music and destroys
 * the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: shared state and the game loop. The loop loads the resource pack,
// reads key input each frame, moves between the game states and sleeps between frames
// to limit the frame rate.
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Public width in pixels; besides layout, it is the right-hand stop for the drag-down slide in
     * the loop.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image[] cursorImages;
    private static Image[] iconImages = new Image[6];
    private static Image iconImage;
    private static Image selectorImage;
    private static Image[] frameImages;
    private static Image cursorImage;
    private static Image bannerImage;
    private static Image arrowImage;
    private static Image[] arrowImages = new Image[2];
    public static final byte[][] sizeTable = new byte[][] {
        {3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}
    };
    private static Image[] titleImages = new Image[5];
    private static Image[] arrowImages2 = new Image[4];
    private static Image[] bubbleImages = new Image[13];
    private static Image[] backImages = new Image[13];
    private static Image[] backSideImages = new Image[13];
    private Image[] attack1Sprites = new Image[13];
    /**
     * Entry names from the resource pack, filled once in run(). A non-null value makes later run()
     * calls skip reading the pack. Indices match resourceData.
     */
    private static String[] resourceNames = null;
    /**
     * Raw bytes of each pack entry, indexed like resourceNames.
     */
    private static byte[][] resourceData = null;
    public static boolean paused = false;
    /**
     * Set when states 29/32 receive reply code 0, 1 or 49. While it is false, confirming a save
     * slot with gameState2 above 0 goes to state 33 instead of saving.
     */
    private static boolean flagFour = false;
    /**
     * Music request waiting to be played; -1 means none. Once delayCounter runs out, the loop
     * retries playMusic with this and delayedArg every frame until the player reports started.
     */
    private static int delayedAction = -1;
    private static int delayedArg;
    /**
     * Frames left before a delayed music request is tried. It keeps counting below zero while the
     * retries go on, which keeps the retry condition true.
     */
    private static int delayCounter;
    private static Player musicPlayer;
    private static String[] menuItems;
    /**
     * Default font height plus one pixel of spacing; the initializer also stores the default font
     * in font. Text scrolling, row wrapping and visible-row counts are all computed from this
     * value.
     */
    private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
    /**
     * Pixel position of the first visible text row during the one-pixel scrolls of states 8 and
     * 14. It wraps back down by lineHeight whenever it passes clipTop.
     */
    private static int textY;
    private static int clipTop;
    private static int visibleRows;
    /**
     * Index of the first row of Text.lines on screen. Scroll keys keep it between 0 and
     * lines.length - visibleRows, and dialogs advance it by two.
     */
    private static int firstRow;
    /**
     * State to return to when a help, browser or slot screen is cancelled with key 2048.
     */
    private static byte nextState;
    public static byte gameMode;
    public static byte selectedIndex;
    /**
     * Per-screen frame counter, reused for the timed phases of states 10, 27, 29 and 32.
     */
    private static int flashTimer;
    /**
     * Virtual clock in milliseconds, advanced by a fixed 50 per frame instead of being read from
     * the system clock. Blink and clip timings therefore count frames: 300 ms is six frames,
     * however long each frame really takes.
     */
    private static long currentTime;
    private static long elapsedTime;
    private static long durationMs;
    /**
     * Virtual time of the last highlight toggle.
     */
    private static long lastBlinkTime;
    /**
     * Flips every 300 virtual ms (six frames) and is read by blinking elements.
     */
    public static boolean highlighted;
    public static boolean isAnimating;
    public static byte gameState2;
    public static byte difficulty = 1;
    public static int mapRows;
    public static int selectedY;
    /**
     * True while a timed clip runs. It ends once durationMs of virtual time has passed since
     * elapsedTime.
     */
    private static boolean clipActive;
    public static Vector messages = new Vector();
    /**
     * While dragUp or dragDown is set, the loop only slides cursorX toward 0 or toward
     * screenWidth. All input and game states wait until the slide ends.
     */
    private static boolean dragUp;
    private static boolean dragDown;
    private static int cursorX;
    /**
     * Step counter for those slides; in the menu state it is instead a frame value cycling 6, 7,
     * 8.
     */
    private static int cursorY;
    /**
     * Vertical offset with two uses: a slide-in distance that screens count down to zero, and the
     * page position in the panel browser.
     */
    private static int scrollY = 0;
    private static int scrollX = 0;
    private static int panelHeight;
    /**
     * Height of one browser page. Vertical moves shift by this amount over four frames, and there
     * are at most three pages.
     */
    private static int pageHeight;
    private static int panelWidth;
    /**
     * Total width of the browser panels; right moves are allowed only while scrollX + panelWidth
     * is below it.
     */
    private static int scrollEnd;
    private static boolean animHorizontal;
    private static boolean animVertical;
    private static int animDirection = 0;
    /**
     * Blocks browser keys while a slide is running, so a new slide never starts before
     * animProgress is reset.
     */
    private static boolean inputLocked;
    /**
     * Pixels moved so far in the current browser slide. Horizontal and vertical slides share it,
     * which works because inputLocked lets only one run at a time.
     */
    private static int animProgress;
    /**
     * Keeps the frame loop running; the quit menu entry clears it.
     */
    private static boolean busy;
    /**
     * While true, each pass skips music, updates and repainting and only sleeps.
     */
    private static boolean deferMusic = false;
    /**
     * Chooses how state 12 settles once its HUD queue is empty: through the unit at cursor, or
     * through the current unit and its target.
     */
    private static boolean hasSelection = false;
    /**
     * Together with gold, decides the grade at the end summary. A needs 0 here and at most 100
     * gold; B at most 5 and 130; C at most 10 and 200; anything else is D.
     */
    private static byte dialogIndex = 0;
    private static short gold = 0;
    public static int selectedIndex2 = -1;
    private static boolean autoScroll = true;
    /**
     * Reply code polled by states 29 and 32, starting at 999; the codes they act on are listed in
     * that switch.
     */
    public static int maxTurns = 999;
    /**
     * Frames left before the menu's cursorY frame advances. It is reset to 2, so the frame steps
     * every other pass.
     */
    private static int delayTimer;
    private static boolean musicOn = true;
    /**
     * True until the story text first ends with gameState2 at 0; that pass goes to state 9 once
     * instead of state 10.
     */
    private static boolean autoPlay = true;
    private static byte cursor;
    /**
     * Three save slots of three bytes each. A non-zero first byte marks a slot that state 23 will
     * load.
     */
    private static byte[][] saveSlots = new byte[3][3];
    public static Command okCommand;
    public static Command cancelCommand;
    private static boolean inputLocked2 = false;

    /**
     * Thread body: one-time loading, then the frame loop. It returns only after busy is cleared,
     * and then shuts the MIDlet down.
     */
    public final void run() {
        try {
            // The pack is read only while resourceNames is null. Any exception is swallowed and
            // startup continues, so resourceNames can end up set while resourceData is null or
            // partly filled; the pack is then not read again.
            if (resourceNames == null) {
                resourceNames = null;
                // The pack holds a count, then a name and size per entry, then the entry data.
                InputStream resourceStream = GameMIDlet.canvas.getClass().getResourceAsStream("/1.pak");
                DataInputStream stream = new DataInputStream(resourceStream);
                // The count and the sizes are read as signed 16-bit values, so no entry can exceed
                // 32767 bytes.
                short count = stream.readShort();
                resourceNames = new String[count];
                int[] sizes = new int[count];
                for (int index = 0; index < count; index++) {
                    resourceNames[index] = stream.readUTF();
                    sizes[index] = stream.readShort();
                }

                resourceData = null;
                // Every entry array is allocated at its recorded size before reading. readFully
                // then fills each one completely in pack order, and a stream that ends early
                // throws, which ends the loading.
                resourceData = new byte[resourceNames.length][];

                for (int index = 0; index < count; index++) {
                    resourceData[index] = new byte[sizes[index]];
                    stream.readFully(resourceData[index]);
                }

                stream.close();
            }
        } catch (Exception ignored) {
        }

        try {
            // If the logo cannot be loaded, logoImage stays null and the exception is ignored.
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ignored) {
        }

        // gameMode is set before the startup calls below, which run in this fixed order before the
        // first frame.
        gameMode = 2;
        initSession();
        initSession();
        loadInitialAssets();
        initSession();
        loadGameImages();

        // Must be true before the loop; the quit entry in the menu clears it.
        busy = true;
        while (busy) {
            // Start time of this pass, used for the sleep at the end.
            long frameStart = System.currentTimeMillis();
            if (!deferMusic) {
                // Once the countdown is spent, playMusic is called every frame until it takes
                // effect, because delayedAction is cleared only when the player is started.
                if (delayedAction >= 0 && --delayCounter <= 0) {
                    playMusic(delayedAction, delayedArg);
                    // 400 is Player.STARTED; until the player reaches it, the request stays
                    // pending and is retried on the next frame.
                    if (musicPlayer != null && musicPlayer.getState() == 400) {
                        delayedAction = -1;
                    }
                }

                // A fixed 50 ms per frame keeps timings frame-based; a slow frame does not shorten
                // blinks or clips.
                currentTime += 50L;
                // Labelled block: break frame skips the rest of the update but still reaches the
                // repaint below.
                frame: {
                    if (dragUp) {
                        if (dragUp) {
                            // The step grows by one each frame and cursorX moves by step*2*step >>
                            // 1, which equals step squared. With cursorY at 0, 1, 2, 3, cursorX
                            // moves by 0, 1, 4, 9, so the slide speeds up until it is clamped at
                            // 0.
                            int step = cursorY++;
                            if ((cursorX -= step * 2 * step >> 1) < 0) {
                                dragUp = false;
                                cursorX = 0;
                            }
                        }
                    } else if (dragDown) {
                        if (dragDown) {
                            int step = cursorY++;
                            // Same accelerating slide to the right, clamped at screenWidth.
                            if ((cursorX += step * 2 * step >> 1) > screenWidth) {
                                dragDown = false;
                                cursorX = screenWidth;
                            }
                        }
                    } else {
                        // Clip expiry is measured on the virtual clock, so durationMs counts in 50
                        // ms frames.
                        if (clipActive && currentTime - elapsedTime >= durationMs) {
                            clipActive = false;
                        }

                        if (currentTime - lastBlinkTime >= 300L) {
                            lastBlinkTime = currentTime;
                            highlighted = !highlighted;
                        }

                        // While Config's text-entry flow is active, only keys 1024 and 2048 are
                        // read and gameMode is not dispatched at all.
                        if (Config.inputActive) {
                            boolean leave = false;
                            boolean submit = false;
                            if (consumeKey(1024)) {
                                if (Config.inputScreen != null) {
                                    // The trimmed field text is copied into Config before the
                                    // empty check.
                                    Config.phoneNumber = Config.phoneField.getString().trim();
                                    Config.verifyCode = Config.codeField.getString().trim();
                                    if (Config.phoneNumber.equals("") && Config.verifyCode.equals("")) {
                                        // The alert replaces the input screen and the frame ends.
                                        // A later 1024 press then takes the alertScreen branch and
                                        // rebuilds the input screen from promptText.
                                        Config.alertScreen = Config.createScreen("手机号码或验证码不能为空!", false, true, false);
                                        Config.inputScreen = null;
                                        break frame;
                                    }

                                    submit = true;
                                } else if (Config.alertScreen != null) {
                                    Config.inputScreen = Config.createScreen(Config.promptText, true, true, true);
                                    Config.alertScreen = null;
                                    break frame;
                                }

                                // Also reached on submit, so a submit runs the leave block (state
                                // 22) and then the submit block (state 32), in that order.
                                leave = true;
                            } else if (consumeKey(2048)) {
                                leave = true;
                                // Cancelling clears both values, so no stale input is sent.
                                Config.phoneNumber = "";
                                Config.verifyCode = "";
                            }

                            if (leave) {
                                // Leaving hands the display back to this canvas, unlocks input,
                                // drops pending keys and clears the form references.
                                GameMIDlet.display.setCurrent(GameMIDlet.canvas);
                                inputLocked2 = false;
                                clearKeys();
                                Config.inputActive = false;
                                Config.alertScreen = null;
                                Config.inputScreen = null;
                                setState((byte) 22);
                            }

                            if (submit) {
                                setState((byte) 32);
                            }
                        } else {
                            switch (gameMode) {
                                case 4:
                                    // Main menu: keys 4 and 8 move through menuItems, and 1024 or
                                    // 16 confirm the highlighted entry.
                                    if (consumeKey(4)) {
                                        moveSelectionBy(-1);
                                    } else if (consumeKey(8)) {
                                        moveSelectionBy(1);
                                    } else if (consumeKey(1024) || consumeKey(16)) {
                                        if (isSelected(2)) {
                                            setState((byte) 23);
                                        } else if (isSelected(0)) {
                                            setState((byte) 8);
                                        } else if (isSelected(4)) {
                                            setState((byte) 5);
                                        } else if (menuItems[selectedIndex].equals("获取序列号")) {
                                            setState((byte) 32);
                                            Config.entryMode = 0;
                                        } else if (isSelected(3)) {
                                            setState((byte) 18);
                                        } else if (isSelected(42)) {
                                            setState((byte) 6);
                                        } else if (isSelected(36)) {
                                            setState((byte) 28);
                                        } else if (isSelected(5)) {
                                            // Ends the frame loop; run() then stops music and
                                            // destroys the MIDlet.
                                            busy = false;
                                        }
                                    }

                                    // Trace: with delayTimer at 2, the first frame decrements it
                                    // to 1 and stops; the next decrements it to 0 and advances
                                    // cursorY. The frame therefore steps every other frame.
                                    if (delayTimer > 0 && --delayTimer > 0) {
                                        break;
                                    }

                                    // cursorY cycles 6, 7, 8, 6, and so on.
                                    if (++cursorY > 8) {
                                        cursorY = 6;
                                    }

                                    delayTimer = 2;
                                    break;
                                case 5:
                                case 6:
                                case 28:
                                    // Only state 5 pages on keys 4 and 8, through 11 entries.
                                    // Entry 0 shows Text.get(10) and entry n shows text 279 + n -
                                    // 1, so entry 1 maps to 279 and entry 10 to 288.
                                    if (consumeKey(4)) {
                                        if (gameMode == 5) {
                                            moveSelection(11, -1);
                                            if (selectedIndex == 0) {
                                                // The text block is screenWidth - 10 wide and runs
                                                // from y 30 to screenHeight - 10, with (screenHeight
                                                // - 40) / lineHeight rows. For example, a height of
                                                // 128 and a lineHeight of 13 give 88 / 13 = 6 rows.
                                                setTextBlock(Text.get(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            } else {
                                                setTextBlock(Text.getEntry(279 + selectedIndex - 1, true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            }
                                        }
                                    } else if (consumeKey(8)) {
                                        if (gameMode == 5) {
                                            moveSelection(11, 1);
                                            if (selectedIndex == 0) {
                                                setTextBlock(Text.get(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            } else {
                                                setTextBlock(Text.getEntry(279 + selectedIndex - 1, true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                            }
                                        }
                                    } else if (consumeKey(2)) {
                                        // Scrolling down stops once the last visibleRows rows are
                                        // on screen.
                                        if (firstRow < Text.lines.length - visibleRows) {
                                            ++firstRow;
                                        }
                                    } else if (consumeKey(1)) {
                                        if (firstRow > 0) {
                                            --firstRow;
                                        }
                                    } else if (consumeKey(2048)) {
                                        // Key 2048 leaves these text screens for the state stored
                                        // in nextState.
                                        setState(nextState);
                                    }
                                    break;
                                case 7:
                                    chooseAiAction();
                                    break;
                                case 8:
                                    // With no text to scroll, state 8 moves on at once, using the
                                    // same choice it makes when the text ends.
                                    if (Text.lines == null) {
                                        backgroundImage = null;
                                        System.gc();
                                        if (autoPlay && gameState2 == 0) {
                                            setState((byte) 9);
                                            autoPlay = false;
                                            break;
                                        }

                                        if (gameState2 >= 10) {
                                            setState((byte) 26);
                                            break;
                                        }

                                        setState((byte) 10);
                                        break;
                                    }

                                    // Scroll the text up one pixel; a new row starts once a line has passed.
                                    --textY;
                                    // Keeps the sub-row offset across the wrap. With clipTop 30
                                    // and lineHeight 13, textY 29 becomes 30 + 13 - 1 = 42, and
                                    // the next row becomes first.
                                    if (textY < clipTop) {
                                        textY = clipTop + lineHeight - (clipTop - textY);
                                        ++firstRow;
                                    }

                                    // consumeKey calls short-circuit: if the first key is
                                    // consumed, the second is not checked this frame.
                                    if (firstRow >= Text.lines.length || consumeKey(1024) || consumeKey(16)) {
                                        backgroundImage = null;
                                        Text.lines = null;
                                        System.gc();
                                        // The first pass through the story with gameState2 at 0
                                        // goes to state 9 once; gameState2 of 10 or more goes to
                                        // state 26; anything else goes to state 10.
                                        if (autoPlay && gameState2 == 0) {
                                            setState((byte) 9);
                                            autoPlay = false;
                                            break;
                                        }

                                        if (gameState2 >= 10) {
                                            setState((byte) 26);
                                            break;
                                        }

                                        setState((byte) 10);
                                    }
                                    break;
                                case 9:
                                    enterMenu();
                                    break;
                                case 10:
                                    // State 10 runs in phases on flashTimer. First scrollY slides
                                    // to 0 in steps of 3 and sets flashTimer to 1; then frames are
                                    // counted.
                                    if (flashTimer <= 0 && scrollY > 0) {
                                        if ((scrollY -= 3) <= 0) {
                                            scrollY = 0;
                                            flashTimer = 1;
                                        }
                                        break;
                                    }

                                    if (++flashTimer >= 10) {
                                        if (flashTimer < 30) {
                                            if (flashTimer == 20) {
                                                // At frame 20 the map images are loaded and units
                                                // are set up. Frames 10 to 39 otherwise only count.
                                                loadMapImages(true);
                                                Unit.setupAll();
                                            }
                                            break;
                                        }

                                        if (flashTimer >= 40) {
                                            if (flashTimer < 41) {
                                                // At frame 40 the view offset is set once; from
                                                // frame 41 scrollY slides out in steps of 3.
                                                setViewOffset(0, lineHeight >> 1);
                                                break;
                                            }

                                            // When the slide reaches 0, the counters and flags are
                                            // reset, the drag-up slide starts, and play begins in
                                            // state 11.
                                            if (scrollY > 0 && (scrollY -= 3) <= 0) {
                                                scrollY = 0;
                                                flashTimer = 0;
                                                autoScroll = true;
                                                musicOn = true;
                                                isAnimating = false;
                                                startDragUp();
                                                setState((byte) 11);
                                            }
                                        }
                                    }
                                    break;
                                case 11:
                                    updateGame();
                                    break;
                                case 12:
                                    // While the dialog shows, scrollY first slides to 0 in steps
                                    // of 10. After that, each press of key 16 shows the next two
                                    // rows.
                                    if (Unit.showingDialog) {
                                        if (scrollY > 0) {
                                            if ((scrollY -= 10) < 0) {
                                                scrollY = 0;
                                            }
                                        } else if (consumeKey(16)) {
                                            // With five rows, firstRow goes 0, 2, 4, and the press
                                            // at 4 closes the dialog and sets the view offset.
                                            if (firstRow + 2 >= Text.lines.length) {
                                                Unit.showingDialog = false;
                                                setViewOffset(0, 50);
                                                break;
                                            }

                                            firstRow += 2;
                                        }
                                        break;
                                    }

                                    // Without a dialog, the scene slides in by 12 per frame before
                                    // any results are handled.
                                    if (scrollY > 0) {
                                        if ((scrollY -= 12) < 0) {
                                            scrollY = 0;
                                        }
                                        break;
                                    }

                                    // While the HUD queue has entries, the first one is played
                                    // each frame; the result is applied only once the queue is
                                    // empty.
                                    if (Hud.queue.size() <= 0) {
                                        if (hasSelection) {
                                            Unit unit = Unit.byIndex((int) cursor);
                                            Unit.placeAt(unit, unit.tileX, unit.tileY);
                                            // Survival is read from the unit's hp after it is
                                            // placed back on its tile; it decides the points and
                                            // the message below.
                                            Unit.survived = unit.hp > 0;
                                            Unit.updateState(unit);
                                            showEntityInfo(unit);
                                            setState((byte) 7);
                                            changeState((byte) 15);
                                            if (Unit.survived) {
                                                // A survivor earns basePoints + bonusPoints and its
                                                // message includes the bonus; otherwise only
                                                // basePoints is earned.
                                                Unit.earnedPoints = Unit.basePoints + Unit.bonusPoints;
                                                setTextBlock((new StringBuffer()).append(Text.get(87)).append(String.valueOf(Unit.bonusPoints)).toString(), screenWidth - 6, -1, -1, 2);
                                            } else {
                                                Unit.earnedPoints = Unit.basePoints;
                                                setTextBlock(Text.get(88), screenWidth - 6, -1, -1, 2);
                                            }
                                        } else {
                                            // Both fighters are put back on their tiles before the
                                            // current unit's status is set to 7 and refreshed.
                                            Unit.placeAt(Unit.current, Unit.current.tileX, Unit.current.tileY);
                                            Unit.placeAt(Unit.current.target, Unit.current.target.tileX, Unit.current.target.tileY);
                                            Unit.current.setStatus((byte) 7);
                                            Unit.refresh(Unit.current);
                                            // A source unit at or below 0 hp is marked defeated,
                                            // and effect 3 is spawned 16 pixels below its
                                            // position. Kind 2 also triggers handleAction with its
                                            // target.
                                            if (Hud.source.hp <= 0) {
                                                Hud.source.defeated = true;
                                                Hud.spawn(3, Hud.source.posX, Hud.source.posY + 16, 0, Hud.source.effectValue);
                                                if (Hud.source.kind == 2) {
                                                    handleAction(Hud.source, Hud.target);
                                                }
                                            }

                                            Hud.clear();
                                            showEntityInfo(Unit.current);
                                            setState((byte) 11);
                                            setGameState((byte) 0);
                                        }
                                    } else {
                                        Hud.play((Hud) Hud.queue.firstElement());
                                    }
                                    break;
                                case 14:
                                    // Closing text scroll, wrapping rows as in state 8.
                                    --textY;
                                    if (textY < clipTop) {
                                        textY = clipTop + lineHeight - (clipTop - textY);
                                        ++firstRow;
                                    }

                                    // After the last row, the background and text are freed and
                                    // the menu (state 4) is shown.
                                    if (firstRow >= Text.lines.length) {
                                        backgroundImage = null;
                                        Text.lines = null;
                                        System.gc();
                                        setState((byte) 4);
                                    }
                                    break;
                                case 17:
                                    // Panel browser. Horizontal moves are bounded by 0 and
                                    // scrollEnd; vertical moves are allowed only on the first
                                    // column (scrollX 0).
                                    if (!inputLocked) {
                                        if (consumeKey(4)) {
                                            if (scrollX > 0) {
                                                animHorizontal = true;
                                                animDirection = -1;
                                                inputLocked = true;
                                            }
                                        } else if (consumeKey(8)) {
                                            if (scrollX + panelWidth < scrollEnd) {
                                                animHorizontal = true;
                                                animDirection = 1;
                                                inputLocked = true;
                                            }
                                        } else if (consumeKey(1)) {
                                            if (scrollY > 0 && scrollX == 0) {
                                                int page;
                                                // Page above the current one, clamped at 0. With
                                                // pageHeight 40 and scrollY 80, the target is page
                                                // 1.
                                                if ((page = scrollY / pageHeight - 1) < 0) {
                                                    page = 0;
                                                }

                                                setupScroll(-1, screenHeight - panelHeight, page);
                                                animVertical = true;
                                                animDirection = -1;
                                                inputLocked = true;
                                            }
                                        } else if (consumeKey(2)) {
                                            // Moving down is allowed only while the next page
                                            // stays within three pages. With pageHeight 40, this
                                            // means scrollY below 80.
                                            if (scrollY + pageHeight < 3 * pageHeight && scrollX == 0) {
                                                int page = scrollY / pageHeight + 1;
                                                setupScroll(-1, screenHeight - panelHeight, page);
                                                animVertical = true;
                                                animDirection = 1;
                                                inputLocked = true;
                                            }
                                        } else if (consumeKey(2048)) {
                                            // Cancelling resets both offsets before returning. The
                                            // mode checks below run after setState(nextState).
                                            scrollX = 0;
                                            scrollY = 0;
                                            setState(nextState);
                                            if (gameMode == 7) {
                                                setCommands(Text.get(6), Text.get(9));
                                            } else if (gameMode == 11) {
                                                hasMoveTargets(Unit.selected);
                                            }

                                            inputLocked = false;
                                            break;
                                        }
                                    }

                                    // Slide a quarter of a panel or page per frame until a full step is done.
                                    if (animHorizontal) {
                                        // Each frame moves a quarter panel, and any overshoot is
                                        // taken back at the end. With panelWidth 50 the step is
                                        // 12; after five steps the progress is 60, so scrollX is
                                        // moved back by 10 for a net 50. With panelWidth 48, four
                                        // steps land exactly.
                                        scrollX += animDirection * (panelWidth >> 2);
                                        if ((animProgress += panelWidth >> 2) >= panelWidth) {
                                            scrollX += -animDirection * (animProgress - panelWidth);
                                            animProgress = 0;
                                            animHorizontal = false;
                                            inputLocked = false;
                                        }
                                    }

                                    if (animVertical) {
                                        // The same quarter-step slide is applied to pages, with
                                        // the same overshoot correction.
                                        scrollY += animDirection * (pageHeight >> 2);
                                        if ((animProgress += pageHeight >> 2) >= pageHeight) {
                                            scrollY += -animDirection * (animProgress - pageHeight);
                                            animProgress = 0;
                                            animVertical = false;
                                            inputLocked = false;
                                        }
                                    }
                                    break;
                                case 18:
                                    handleInput();
                                    break;
                                case 19:
                                    // Memory is collected before a battle background is loaded.
                                    System.gc();
                                    // State 7 as the return state always uses fight_bg2. Otherwise
                                    // the target's tile decides: terrain 2 gives fight_bg2, a
                                    // water map gives fight_bg1 with palette 14, and anything else
                                    // gives plain fight_bg1.
                                    if (nextState == 7) {
                                        bannerImage = loadImage("fight_bg2");
                                    } else if (Unit.current.target != null) {
                                        if (terrainType(Unit.current.target.tileX, Unit.current.target.tileY) == 2) {
                                            bannerImage = loadImage("fight_bg2");
                                        } else if (isWaterMap()) {
                                            bannerImage = loadPaletteImage("fight_bg1", 14);
                                        } else {
                                            bannerImage = loadImage("fight_bg1");
                                        }
                                    } else {
                                        bannerImage = loadImage("fight_bg1");
                                    }

                                    // The battle scene (state 12) starts with the drag-up slide.
                                    setState((byte) 12);
                                    startDragUp();
                                    break;
                                case 20:
                                    saveGame();
                                    break;
                                case 21:
                                    loadSavedGame();
                                    break;
                                case 22:
                                case 23:
                                    // Slot screen for saving (22) and loading (23): keys 4 and 8
                                    // choose among three slots, and 1024 or 16 confirm.
                                    if (!consumeKey(1024) && !consumeKey(16)) {
                                        if (consumeKey(4)) {
                                            moveSelection(3, -1);
                                        } else if (consumeKey(8)) {
                                            moveSelection(3, 1);
                                        } else if (consumeKey(2048)) {
                                            // Cancelling a save returns to play in state 11;
                                            // cancelling a load returns to nextState.
                                            if (gameMode == 22) {
                                                setState((byte) 11);
                                                setGameState((byte) 0);
                                            } else {
                                                setState(nextState);
                                            }
                                        }
                                        break;
                                    }

                                    if (gameMode == 23) {
                                        // Only a slot whose first byte is non-zero can be loaded;
                                        // confirming an empty slot does nothing.
                                        if (saveSlots[selectedIndex][0] != 0) {
                                            setState((byte) 21);
                                        }
                                    } else if (gameState2 > 0 && !flagFour) {
                                        setState((byte) 33);
                                    } else {
                                        setState((byte) 20);
                                    }
                                    break;
                                case 24:
                                    System.gc();
                                    // Collects memory, then returns to the menu.
                                    setState((byte) 4);
                                    break;
                                case 25:
                                    // Waits until every HUD effect has finished before going to
                                    // state 7.
                                    if (Hud.effects.size() <= 0) {
                                        setState((byte) 7);
                                        changeState((byte) 1);
                                    }
                                    break;
                                case 26:
                                    // End-of-chapter dialog: it slides in by 5 per frame, and key
                                    // 16 pages two rows at a time.
                                    if (Unit.showingDialog) {
                                        if (scrollY > 0) {
                                            if ((scrollY -= 5) < 0) {
                                                scrollY = 0;
                                            }
                                        } else if (consumeKey(16)) {
                                            if (firstRow + 2 >= Text.lines.length) {
                                                Unit.showingDialog = false;
                                                // Clearing keys stops the closing press from being
                                                // read again by the next step.
                                                clearKeys();
                                            } else {
                                                firstRow += 2;
                                            }
                                        }
                                        break;
                                    }

                                    // Once processEventQueue reports nothing more and no dialog is
                                    // open, the background is freed and the summary (state 27)
                                    // starts.
                                    if (!processEventQueue() && !Unit.showingDialog) {
                                        backgroundImage = null;
                                        System.gc();
                                        setState((byte) 27);
                                    }
                                    break;
                                case 27:
                                    // Every 60 frames the next unit's summary is shown, then the grade.
                                    if (flashTimer % 60 == 0 && flashTimer < 9 * 60) {
                                        // Unit slots are read in order through selectedIndex, one
                                        // every 60 frames, for nine slots.
                                        Unit.current = Unit.byIndex((int) selectedIndex);
                                        selectedIndex++;
                                        if (Unit.current == null) {
                                            // An empty slot skips its wait: adding 59, plus the
                                            // increment below, reaches the next multiple of 60.
                                            // For example, 120 becomes 179 and then 180, so the
                                            // next slot is checked on the following frame.
                                            flashTimer += 59;
                                        } else {
                                            int value = Unit.evaluate(Unit.current);
                                            // The level is shown one higher than the stored value,
                                            // together with the score from Unit.evaluate.
                                            Hud.spawnText(6, (new StringBuffer()).append(Unit.current.name).append("\nLv").append(String.valueOf(Unit.current.level + 1)).append("\n").append(Text.get(73)).append("  ").append(value).toString(), 20, 0, 16777215, 16776960);
                                        }
                                    }

                                    if (flashTimer == 9 * 60) {
                                        String grade;
                                        // Example: dialogIndex 3 with gold 150 fails A (it needs
                                        // 0) and B (gold above 130), and gets C.
                                        if (dialogIndex == 0 && gold <= 100) {
                                            grade = "A";
                                        } else if (dialogIndex <= 5 && gold <= 130) {
                                            grade = "B";
                                        } else if (dialogIndex <= 10 && gold <= 200) {
                                            grade = "C";
                                        } else {
                                            grade = "D";
                                        }

                                        Hud.spawnText(6, (new StringBuffer()).append(Text.get(74)).append("\n").append(grade).toString(), 60, 0, 16777215, 16776960);
                                    }

                                    ++flashTimer;
                                    // After 600 frames, once no effect is left, the game is reset
                                    // and the closing text (state 14) begins.
                                    if (Hud.effects.size() <= 0 && flashTimer >= 10 * 60) {
                                        resetGame();
                                        setState((byte) 14);
                                    }
                                    break;
                                case 29:
                                case 32:
                                    // The counter stops at 451, so the cancel check below stays
                                    // open.
                                    if (flashTimer <= 450) {
                                        ++flashTimer;
                                    }

                                    // Cancel works only after 450 frames, which is at least about
                                    // 29 seconds at 65 ms per frame.
                                    if (flashTimer >= 450 && consumeKey(2048)) {
                                        Config.cancelRequest();
                                        setTextBlock(Config.failText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                        setState((byte) 30);
                                        break;
                                    }

                                    // 999 means no reply yet.
                                    if (maxTurns != 999) {
                                        // Any reply clears the entered values first.
                                        Config.phoneNumber = "";
                                        Config.verifyCode = "";
                                        switch (maxTurns) {
                                            case -1:
                                                setTextBlock(Config.failText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                setState((byte) 30);
                                                break;
                                            case 0:
                                            case 1:
                                            // Codes 0, 1 and 49 set flagFour and go straight to
                                            // saving (state 20).
                                            case 49:
                                                flagFour = true;
                                                setState((byte) 20);
                                                break;
                                            case 56:
                                            // Codes 56 and 115 leave the state and the code
                                            // unchanged, so the wait goes on.
                                            case 115:
                                                break;
                                            case 99:
                                                setTextBlock(Config.errorText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                setState((byte) 30);
                                                break;
                                            case 102:
                                                // Code 102 reopens the input screen without changing
                                                // the state.
                                                Config.inputScreen = Config.createScreen(Config.promptText, true, true, true);
                                                break;
                                            default:
                                                // Any other code shows promptText in the message
                                                // state.
                                                setTextBlock(Config.promptText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                                                setState((byte) 30);
                                                break;
                                        }
                                    }
                                    break;
                                case 30:
                                    // Message state: keys 2 and 1 scroll, and confirming returns
                                    // according to entryMode.
                                    if (!consumeKey(1024) && !consumeKey(16)) {
                                        if (consumeKey(2)) {
                                            if (firstRow < Text.lines.length - visibleRows) {
                                                ++firstRow;
                                            }
                                        } else if (consumeKey(1) && firstRow > 0) {
                                            --firstRow;
                                        }
                                    } else if (Config.entryMode == 0) {
                                        setState((byte) 4);
                                    } else {
                                        setState((byte) 22);
                                    }
                                    break;
                                case 31:
                                    // Info text before a request: confirming starts the wait in
                                    // state 29.
                                    if (consumeKey(2)) {
                                        if (firstRow < Text.lines.length - visibleRows) {
                                            ++firstRow;
                                        }
                                    } else if (consumeKey(1)) {
                                        if (firstRow > 0) {
                                            --firstRow;
                                        }
                                    } else if (!consumeKey(1024) && !consumeKey(16)) {
                                        // Key 2048 leaves for state 22 only while Config.status is
                                        // 2.
                                        if (consumeKey(2048) && Config.status == 2) {
                                            setState((byte) 22);
                                        }
                                    } else {
                                        setState((byte) 29);
                                    }
                                    break;
                                case 33:
                                    handleInput2();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // serviceRepaints blocks until painting is done, so a paint never overlaps the
                // next update.
                repaint();
                serviceRepaints();
            }

            // Aim for about 65 ms per frame, but always sleep at least 5 ms.
            int sleepTime;
            // Aims for 65 ms per frame. A pass that took 20 ms sleeps 45; one that took 70 ms
            // sleeps the 5 ms minimum.
            if ((sleepTime = 65 - (int) (System.currentTimeMillis() - frameStart)) < 5) {
                sleepTime = 5;
            }

            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception ignored) {
                }
            }
        }

        // Runs once the loop ends: music is stopped and the MIDlet is destroyed if the canvas is
        // still set.
        stopMusic();
        if (GameMIDlet.canvas != null) {
            GameMIDlet.instance.destroyApp(true);
        }
    }
}
