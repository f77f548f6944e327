/*
 * Runs the whole game on one thread. run unpacks a resource archive, loads images, then loops at a
 * steady frame pace. Each frame it advances a logical clock, handles either a phone-number dialog
 * or the current screen's input and timers, and repaints. The static screenState byte picks the
 * behaviour, and setScreen changes it. Nearly all state is static and shared by every screen, so
 * fields such as energy, frameCounter, scrollIndex and fadeTick mean different things on different
 * screens. Music goes through playMusic, which can defer a track; the loop retries it. When
 * commandPending turns false, the loop ends, music stops and the app is destroyed.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so the single run thread and the paint code work on one shared state
 * rather than on per-instance copies.
 */
public final class GameState extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Image[] menuIcons = new Image[6];
    private static Image cursorImage;
    private static Image[] frameImages;
    private static Image backgroundImage;
    private static Image[] iconImages;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image badgeImage;
    private static Image[] buttonIcons = new Image[2];
    /**
     * Both tables are public and final, so other classes can read them but the references cannot
     * be replaced after class setup.
     */
    public static final byte[][] blockData;
    public static final byte[][] blockMeta;
    private static Image campImage;
    private static Image[] iconImages2;
    private static Image[] effectImages;
    private static Image[] selectedHeadImages;
    private static Image[] effectImages2;
    private static Image[] headImagesB;
    /**
     * resourceNames and resourceData are parallel arrays filled from the archive: entry i of one
     * names the bytes held at entry i of the other.
     */
    private static String[] resourceNames;
    private static byte[][] resourceData;
    /**
     * playMusic does nothing while this is false, so it works as a global music switch.
     */
    private static boolean canResume;
    public static boolean paused;
    /**
     * Set only by a successful network reply. Saving on screen 22 with stage above zero requires
     * it; without it the save goes to screen 33 instead.
     */
    private static boolean flagD;
    /**
     * A value of -1 means no track is waiting. A value of zero or more is a track that playMusic
     * could not start yet, and the run loop keeps retrying it with pendingLoopCount.
     */
    private static int pendingMusicId;
    private static int pendingLoopCount;
    /**
     * Counts frames down before the first retry of a pending track. Once it reaches zero, the
     * retry runs every frame until the player reports it has started.
     */
    private static int cheatTimer;
    private static Player[] musicPlayers;
    private static Player currentPlayer;
    private static boolean[] musicLoaded;
    /**
     * currentTrack is -1 when nothing is loaded, and playMusic skips a request for the track
     * already marked current, so resetting it allows the same track to be restarted.
     */
    private static int currentTrack;
    private static int lastMusicId;
    private static int musicLoops;
    private static String[] menuItems;
    /**
     * lineHeight, listTop and listTopEdge drive the pixel-by-pixel text crawl. listTop falls one
     * pixel per frame and wraps by one line each time it passes listTopEdge.
     */
    private static int lineHeight;
    private static int listTop;
    private static int listTopEdge;
    private static int visibleRows;
    /**
     * First visible line of a text page. Scroll keys keep it between 0 and
     * TextResources.titles.length - visibleRows.
     */
    private static int scrollIndex;
    /**
     * Screen to return to when a back key leaves a help, panel or slot screen.
     */
    private static byte lastScreenState;
    public static byte screenState;
    public static byte selectedIndex;
    private static int frameCounter;
    /**
     * Logical clock that grows by exactly 50 per frame, whatever time really passed. The 300 ms
     * blink therefore always toggles every six frames.
     */
    private static long frameTime;
    private static long flashStart;
    private static long elapsedTime;
    private static long blinkTime;
    public static boolean highlighted;
    public static boolean dialogActive;
    public static byte stage;
    public static byte mode;
    public static int cursorX;
    public static int cursorY;
    private static boolean flashActive;
    public static Vector candidates;
    private static boolean autoScrollDown;
    private static boolean autoScrollUp;
    /**
     * fadeLevel is the slide offset, clamped between 0 and screenWidth. fadeTick is its growing
     * step count, and the main menu also reuses fadeTick as an animation frame.
     */
    private static int fadeLevel;
    private static int fadeTick;
    /**
     * Shared countdown and offset. Screens 10, 12 and 26 drain it toward zero to time transitions,
     * and screen 17 uses it as the horizontal page offset in multiples of clipHeight.
     */
    private static int energy;
    private static int dragOffset;
    private static int menuHeight;
    private static int clipHeight;
    private static int bonusPoints;
    private static int contentHeight;
    private static boolean dragging;
    private static boolean isAutoPlay;
    private static int scrollDirection;
    private static boolean inputBlocked;
    /**
     * Progress accumulator for the screen 17 slide animations. It returns to zero when a slide
     * finishes, and since input stays blocked meanwhile, only one slide uses it at a time.
     */
    private static int menuIndex;
    /**
     * Keeps the main loop running. Choosing menu item 5 clears it, which ends run.
     */
    private static boolean commandPending;
    /**
     * While set, each frame skips all updates and repainting and only sleeps, and playMusic stores
     * requests instead of starting them.
     */
    private static boolean errorShown;
    private static boolean hasTarget;
    /**
     * deadCount and elapsedDays pick the letter grade shown at the end of the roll call.
     */
    private static byte deadCount;
    private static short elapsedDays;
    public static int count;
    private static boolean battleOver;
    /**
     * Holds the network reply code that screens 29 and 32 poll. The value 999 means none yet.
     */
    public static int counter;
    /**
     * Frame divider for the main-menu animation. fadeTick advances only on every second frame.
     */
    private static int actionDelay;
    private static boolean helpShown;
    private static boolean isEasy;
    /**
     * Used by screen 12 as the id of the unit to restore when hasTarget is set.
     */
    private static byte helpTopic;
    /**
     * One record per save slot. A slot whose first byte is zero cannot be loaded.
     */
    private static byte[][] progressRecords;
    public static Command okCommand;
    public static Command backCommand;
    private static boolean inputEnabled;

    /**
     * Startup work runs first, then the loop below. The whole game runs inside this one call until
     * commandPending is cleared.
     */
    public final void run() {
        try {
            // The archive is read only once, so running again keeps the tables already loaded.
            if (resourceNames == null) {
                resourceNames = null;
                Object placeholder = null;
                // The archive layout is a signed 16-bit entry count, then a UTF name and a signed
                // 16-bit length for each entry, then the bodies in the same order. Any read
                // failure is swallowed by the catch below.
                final InputStream resourceAsStream = ((Object) GameMIDlet.gameScreen).getClass().getResourceAsStream("/1.pak");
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

        } catch (final Exception ex4) {

        }
        // If the logo cannot be loaded, logoImage stays null and startup carries on.
        try { logoImage = Image.createImage("/logo.png"); } catch (final Exception ex3) { }

        // The screen state is set before the refresh calls, so they draw with state 2 while assets
        // are still loading.
        screenState = 2;

        refresh();
        refresh();
        loadStartupAssets();
        refresh();
        loadAllImages();
        // The frame loop starts only after every image has been loaded.
        commandPending = true;
        while (commandPending) {
            final long frameStart = System.currentTimeMillis();

            if (!errorShown) {
                // Short-circuit order matters: cheatTimer is decremented only while a track is
                // pending, so it keeps its count when nothing waits.
                if (pendingMusicId >= 0 && --cheatTimer <= 0) {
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
                            // A submit sets both flags. The dialog closes to screen 22 first, and
                            // then screen 32 is set right after, so the network wait screen is the
                            // one that stays.
                            if (closeDialog) {
                                GameMIDlet.display.setCurrent(GameMIDlet.gameScreen);
                                inputEnabled = false;
                                gameState.clearKeys();
                                NetworkGameClient.dialogShown = false;
                                NetworkGameClient.menuForm = null;
                                NetworkGameClient.inputForm = null;
                                gameState.setScreen((byte) 22);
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
                                            commandPending = false;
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
                                                Unit.heapifyActive();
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
                                    gameState.update();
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
                                            Unit.restoreUnit(unit);
                                            drawCard(unit);
                                            gameState.setScreen((byte) 7);
                                            gameState.setMapMode((byte) 15);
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
                                                isAutoPlay = true;
                                                scrollDirection = -1;
                                                inputBlocked = true;
                                            }
                                        } else if (gameState.consumePressed(2)) {
                                            if (energy + clipHeight < 3 * clipHeight && dragOffset == 0) {
                                                final int row = energy / clipHeight + 1;
                                                drawTile(-1, screenHeight - menuHeight, row);
                                                isAutoPlay = true;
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
                                    if (isAutoPlay) {
                                        // The page slide uses the same quarter-step and overshoot
                                        // correction, with clipHeight as the full step.
                                        energy += scrollDirection * (clipHeight >> 2);
                                        if ((menuIndex += clipHeight >> 2) >= clipHeight) {
                                            energy += -scrollDirection * (menuIndex - clipHeight);
                                            isAutoPlay = false;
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
                                    gameState.runLoadStep();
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
                                        gameState.setMapMode((byte) 1);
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
                                            final int computeTotalPower = Unit.computeTotalPower(Unit.target);
                                            // The card shows name, level plus one, and total
                                            // power. The last two arguments are 24-bit colour
                                            // values, and the same pair is used for the grade
                                            // below.
                                            Scheduler.queueDialog(6, Unit.target.label + "\nLv" + (Unit.target.level + 1) + "\n" + TextResources.getString(73) + "  " + computeTotalPower, 20, 0, 16777215, 16776960);
                                        }
                                    }
                                    if (frameCounter == 540) {
                                        Object placeholder = null;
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
                                    if (counter != 999) {
                                        // Any reply clears the typed number and code, so a retry
                                        // starts with empty fields.
                                        NetworkGameClient.phoneNumber = "";
                                        NetworkGameClient.verifyCode = "";
                                        switch (counter) {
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
                                            // These codes leave the screen and counter as they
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
                } catch (final Exception ex6) { }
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
        if (!canResume) {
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
            if (errorShown) {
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
        } catch (final Exception ex7) {
        }
    }

}
