/*
 * Advances the board game by one tick. Each tick pages text while Unit.inBattle is set and waits
 * for the Scheduler queues to drain. It then runs one step of a per-stage story script, chosen by
 * stage and difficultyLevel. Unit.spawnSlot then picks the handler: slot 0 runs either the
 * computer turn (a step machine over pendingPieces, driven by hintStep and moveDelay) or the
 * player's cursor turn, and the other slots run menus, target pickers, movement and combat.
 * Handlers pass state through static fields of GameState and Unit, Unit.target with its ally link,
 * and the Unit.pendingMoves grid.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Every field that updateGalHeart uses is static, so all callers see one shared game state; only
 * attack1Images belongs to an instance. Grids are indexed [row][col], with cursorX rows and
 * cursorY columns.
 */
public final class GameState extends FullCanvas implements Runnable, CommandListener {
    /**
     * Used here for message box widths (screenWidth - 10 or - 18) and for the slot 14 slide step,
     * screenWidth >> 2, which is 32 at the default 128.
     */
    public static short screenWidth = 128;
    /**
     * Compared with 150 in slot 14, where a larger height triggers Scheduler.markFinished(8); at
     * the default 128 that call does not happen.
     */
    private static short screenHeight = 128;
    private static int hudHeight = 32;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Image[] tileImages;
    private static Image[] cursorImages;
    private static Image cursorImage;
    private static Image[] frameImages;
    private static Image backgroundImage;
    private static Image[] iconImages;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image[] buttonIcons = new Image[2];
    private static Image[] attackIcons = new Image[2];
    private static Image[] archerImages = new Image[2];
    public static final byte[][] blockData;
    public static final byte[][] blockMeta;
    private static byte[][] distanceMap;
    private static Image campImage;
    private static Image[] sideImages;
    private static Image[] iconImages2;
    private static Image[] arrowImages;
    private static Image[] effectImages;
    private static Image[] enemyHeadImages;
    private Image[] attack1Images = new Image[13];
    /**
     * When set, combat started from enemy step 5 or from slot 14 first calls setScreen((byte) 19)
     * and resetCursor.
     */
    private static boolean flagA;
    /**
     * A pending count produces a message only while this is set; count is reset to -1 either way.
     */
    private static boolean flagC;
    public static boolean paused;
    /**
     * Passed to setScrollTarget when the count message opens.
     */
    private static int lineHeight;
    /**
     * Steps by 2 through TextResources.titles while Unit.inBattle is set.
     */
    private static int scrollIndex;
    /**
     * Index of the highlighted itemList entry in the menu slots; slot 7 also passes it to
     * cardTypeAt.
     */
    public static byte selectedIndex;
    /**
     * Tick count for the hasSaved display, which ends when the count reaches 60.
     */
    private static int frameCounter;
    public static boolean highlighted;
    /**
     * Set once when a team 0 unit finishes on column 13, row 19 in stage 6; if it is still clear
     * when stage 6 ends, stage 7 is skipped.
     */
    private static boolean autoSave;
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
    private static boolean hasTarget2;
    /**
     * Selects which script branch runs. It rises by 1 when alertShown is handled, or by 2 from
     * stage 6 when autoSave is clear; stage 10 picks screen 8 instead of 9.
     */
    public static byte stage;
    /**
     * Slot 0 runs the computer step machine when this is 2. Slot 13 raises mode when this is 0,
     * and clears bonuses for team 2 when it is 2.
     */
    private static byte phase;
    /**
     * Raised by one each time slot 13 runs with phase 0; it drives the reinforcement rules and the
     * stage 8 limit of 20.
     */
    public static byte mode;
    /**
     * Despite the name, this is the number of grid rows: every row loop and the cursor's row limit
     * use it.
     */
    public static int cursorX;
    /**
     * The number of grid columns, paired with cursorX.
     */
    public static int cursorY;
    /**
     * While set, the story script does not advance, although actionDelay keeps counting down.
     */
    private static boolean flashActive;
    /**
     * Route built by findRoutePath and consumed by assignPathTile, in slot 11 for player moves and
     * in enemy step 3.
     */
    private static Vector currentPath;
    /**
     * Units offered in slots 12 and 20, indexed by candidateIndex; also passed to collectCards.
     */
    public static Vector candidates;
    /**
     * Wraps modulo candidates.size() in both directions.
     */
    private static byte candidateIndex;
    /**
     * Units acting in the computer turn, processed in order by moveDirection.
     */
    private static Vector pendingPieces;
    /**
     * Counted down by 5 per tick, clamped at 0, before Unit.inBattle paging accepts input.
     */
    private static int energy;
    /**
     * Slides toward 0 in slot 14 and is clamped there.
     */
    private static int dragOffset;
    /**
     * While set, the menu slots ignore keys but still call refreshSelection every tick.
     */
    private static boolean inputBlocked;
    /**
     * Entries are byte arrays whose element 0 is an id. Slot 4 rebuilds the list, and the menu
     * slots index it with selectedIndex or aiMode.
     */
    private static Vector itemList;
    /**
     * Holds the itemList index chosen in slot 8 across the confirmation in slot 9.
     */
    private static byte aiMode;
    /**
     * Set when a message replaces an empty menu, and cleared by left or right moves in slots 2 and
     * 4.
     */
    private static boolean confirmed;
    /**
     * Raised together with mode whenever slot 13 ends a phase 0 turn.
     */
    private static short elapsedDays;
    /**
     * -1 means no message is pending; any other value selects string 279 + count.
     */
    public static int count;
    public static int counter;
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
    private static boolean animating;
    /**
     * While set, each tick only advances frameCounter and returns.
     */
    private static boolean hasSaved;
    /**
     * Lets one mask-16 press shorten the hasSaved countdown.
     */
    private static boolean confirmPending;
    /**
     * When set, the next script tick moves to the following stage instead of running a step.
     */
    private static boolean alertShown;
    /**
     * When set, the next script tick restarts through resetGame and screen 24.
     */
    private static boolean isLoaded;
    /**
     * Index into pendingPieces of the piece currently acting; it returns to 0 after the last
     * piece.
     */
    private static byte moveDirection;
    /**
     * Ticks left before the computer step machine runs again.
     */
    private static int moveDelay;
    /**
     * Current computer step, 0 to 6, for the piece at moveDirection.
     */
    private static byte hintStep;
    /**
     * Column of the destination chosen in enemy step 1, or -1 when there is none; targetY holds
     * the row. Both return to -1 in step 6.
     */
    private static int targetX;
    private static int targetY;
    public static Command okCommand;
    public static Command backCommand;

    /**
     * The gates run in a fixed order and each one returns early. First comes Unit.inBattle paging,
     * then advanceQueue, then any pending Scheduler draw or command entries, then the hasSaved
     * countdown. Only when all of these pass does the story script run, followed by the count
     * message, the animating and Unit.inBattle checks, the Unit.spawnSlot handlers, and finally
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
                        Unit.findById(8).clearFlag((byte) 7);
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

        // Any value other than -1 is consumed on this tick, even when flagC is clear. With flagC
        // set, count 2 shows string 281 and sets Unit.inBattle, so the paging block at the top
        // handles the following ticks.
        if (count != -1) {
            if (flagC) {
                Unit.selected = null;
                setScrollTarget(0, lineHeight);
                String message;
                showMessage(message = TextResources.getStringExpanded(279 + count, true), screenWidth - 10, 0, 0, 2);
                Unit.inBattle = true;
            }

            count = -1;
        }

        if (!animating) {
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
                // the step machine run again on the nth following tick. followCursor still runs on
                // every tick.
                if (moveDelay <= 0 || --moveDelay <= 0) {
                    switch (hintStep) {
                        case 0:
                            // Step 0 picks pendingPieces at moveDirection as Unit.target and moves
                            // the cursor to it. A piece with weight 3 goes to step 6 after two
                            // ticks, so it neither moves nor acts but is still marked done and
                            // counted.
                            if (pendingPieces.size() <= 0) {
                                changeScreen((byte) 13);
                                hintStep = 0;
                            } else {
                                Unit.setCursorUnit(Unit.target = (Unit) pendingPieces.elementAt(moveDirection));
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
                            Unit.target = actor;
                            actor.ally = null;
                            clearDistanceGrid(Unit.pendingMoves, 0);
                            byte[][] grid = Unit.pendingMoves;
                            // The values returned by Unit.setDescription and Unit.getSpriteRow for
                            // the action serve as the minimum and maximum of the action's distance
                            // band.
                            int minRange = Unit.setDescription(actor.action);
                            int maxRange = Unit.getSpriteRow(actor.action);
                            // Pieces whose weight is not 2 flood-fill moveRange + 1 from their
                            // tile, then add the action band around every reached walkable tile
                            // not holding 127. A weight 2 piece stays put: only its own tile gets
                            // moveRange, and the band is drawn around that tile alone.
                            if (actor.weight != 2) {
                                floodFillDistance(grid, actor.col, actor.row, actor.moveRange + 1, -1, actor.job, false);
                                // The outer loop runs over columns and the inner loop over rows,
                                // but the grid is still read as grid[row][col].
                                for (int col = 0; col < cursorY; col++) {
                                    for (int row = 0; row < cursorX; row++) {
                                        if (grid[row][col] > 0 && grid[row][col] != 127 && isWalkableTile(col, row)) {
                                            markDistanceBand(grid, col, row, minRange, maxRange);
                                        }
                                    }
                                }
                            } else {
                                grid[actor.row][actor.col] = actor.moveRange;
                                markDistanceBand(grid, actor.col, actor.row, minRange, maxRange);
                            }

                            Vector opponents = collectTargets(actor, true);
                            Vector friends = collectTargets(actor, false);
                            // Action code 2 picks a friend, other than the actor, whose moveLeft
                            // differs from maxMove, preferring the smallest moveLeft. Unit 100 is
                            // taken at once if it qualifies, replacing any earlier pick. With
                            // friends at moveLeft 5 and 3, the one at 3 is chosen.
                            if (actor.getActionCode() == 2) {
                                int lowestMove = 10000;
                                int friendCount = friends.size();

                                for (int i = 0; i < friendCount; i++) {
                                    Unit unit;
                                    if ((unit = (Unit) friends.elementAt(i)).id != actor.id && unit.moveLeft != unit.maxMove) {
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

                            for (int row = 0; row < cursorX; row++) {
                                for (int col = 0; col < cursorY; col++) {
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

                                        for (int col = 0; col < cursorY; col++) {
                                            for (int row = 0; row < cursorX; row++) {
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
                                int rangeMin = Unit.setDescription(actor.action);
                                int rangeMax = Unit.getSpriteRow(actor.action);
                                int bestScore = -6666;

                                for (int row = 0; row < cursorX; row++) {
                                    for (int col = 0; col < cursorY; col++) {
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
                                currentPath = findRoutePath(Unit.target.col, Unit.target.row, targetX, targetY);
                                moveDelay = 10;
                                hintStep++;
                                break;
                            }
                            moveDelay = 2;
                            hintStep = 6;
                            break;
                        case 3: {
                            // Step 3 advances Unit.target along currentPath each tick. Both
                            // assignPathTile and moveUnitToTile must report true before the piece
                            // counts as arrived.
                            boolean pathDone = assignPathTile(Unit.target, currentPath);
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
                            // switching to screen 19 first when flagA is set.
                            if (Unit.target.isActionMode34()) {
                                candidates = findNearbyUnits(Unit.target, Unit.target.ally.col, Unit.target.ally.row);
                                collectCards(Unit.target, candidates);
                            } else {
                                if (flagA) {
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
                            // piece. After the last piece, moveDirection and moveDelay reset,
                            // screen 13 is requested, and reinforcements arrive according to stage
                            // and mode.
                            moveDelay = 2;
                            Unit.target.setFlag((byte) 7);
                            targetX = -1;
                            targetY = -1;
                            hintStep = 0;
                            if (++moveDirection == pendingPieces.size()) {
                                moveDirection = 0;
                                moveDelay = 0;
                                changeScreen((byte) 13);
                                // Reinforcements arriving at the end of the enemy turn
                                if (stage == 1) {
                                    // Reinforcements by stage: stage 1 spawns from unit 70 at two
                                    // tiles while mode is 6 to 8, with sounds at mode 6. Stage 2
                                    // queues actions at modes 4 and 8. Stage 4 spawns at modes 3
                                    // and 4. Stage 5 brings units 26 to 33 at modes 2, 4 and 6.
                                    // Stage 6 spawns at modes 1 and 2, and stage 9 spawns four
                                    // units every turn from mode 10 on.
                                    if (mode >= 6 && mode <= 8) {
                                        Unit.spawnUnit(Unit.findById(70), 5, 19);
                                        Unit.spawnUnit(Unit.findById(70), 14, 19);
                                        if (mode == 6) {
                                            Scheduler.scheduleSound(74, 25, -1);
                                            Scheduler.scheduleSound(97, 26, -1);
                                        }
                                    }
                                } else if (stage == 2) {
                                    if (mode == 4) {
                                        Scheduler.addAction(0, 6, Unit.findById(100));
                                        Scheduler.scheduleSound(100, 41, -1);
                                    }

                                    if (mode == 8) {
                                        Scheduler.addAction(0, 6, Unit.findById(70));
                                        Scheduler.addAction(0, 6, Unit.findById(71));
                                        Scheduler.addAction(0, 6, Unit.findById(72));
                                        Scheduler.scheduleSound(70, 44, -1);
                                        Scheduler.scheduleSound(100, 45, -1);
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
                                Unit.heapifyActive();
                            }
                            break;
                        default:
                            break;
                    }
                }

                followCursor(Unit.getCursorPixelX(), Unit.getCursorPixelY());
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
                if ((unit = (Unit) Unit.units.elementAt(i)).state == 0 && unit.active && unit.team == 0) {
                    if (!unit.hasFlag((byte) 7)) {
                        allDone = false;
                    } else {
                        // A done unit standing on a trigger tile first gets Scheduler.tryTrigger,
                        // and checkReward runs only when no trigger is there or tryTrigger returns
                        // false. In stage 6, ending on column 13, row 19 sets autoSave and queues
                        // string 82 once; autoSave later keeps stage 7 from being skipped.
                        if (!hasTriggerAt(unit.col, unit.row)) {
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
            // hasTarget2 and Unit.lastHit come from the hover check at the end of the previous
            // tick. Mask 16 selects the unit under the cursor, or opens screen 1 on an empty tile.
            // Mask 1024 always opens screen 1, 524288 opens screen 17 for the hovered unit, and
            // 262144 calls selectNextEntity(true).
            if (consumePressed(16)) {
                if (!hasTarget2) {
                    changeScreen((byte) 1);
                } else {
                    Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row);
                    selectUnit = true;
                }
            } else if (consumePressed(1024)) {
                changeScreen((byte) 1);
            } else if (consumePressed(524288)) {
                if (hasTarget2) {
                    Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row);
                    setScreen((byte) 17);
                }
            } else if (consumePressed(262144)) {
                selectNextEntity(true);
            }

            // A selected unit that has not yet acted gets a fresh reach map: the grid is cleared,
            // flood-filled from the cursor tile with moveRange + 1, and screen 10 follows. A unit
            // already flagged 7 is selected, but nothing else happens.
            if (selectUnit && !Unit.target.hasFlag((byte) 7)) {
                Scheduler.markFinished(1);
                clearDistanceGrid(Unit.pendingMoves, 0);
                floodFillDistance(Unit.pendingMoves, Unit.cursor.col, Unit.cursor.row, Unit.target.moveRange + 1, -1,
                        Unit.target.job, false);
                changeScreen((byte) 10);
            }
        } else {
            // Slot 13 calls resetTurn and requests screen 0. Phase 0 then raises mode and
            // elapsedDays and calls Unit.clearBonus for every unit not on team 2, while phase 2
            // clears team 2 units; Scheduler.queueScore(1) runs in every case.
            if (Unit.spawnSlot == 13) {
                resetTurn();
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
                        if (Unit.hasPendingPos()) {
                            Unit.commitMove(Unit.target);
                        }

                        changeScreen((byte) 10);
                    }
                } else if (!isCursorOn(24) && !isCursorOn(41)) {
                    if (isCursorOn(23)) {
                        changeScreen((byte) 19);
                    } else if (isCursorOn(25)) {
                        if (hasTarget2 && (Unit.target = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row)) != null) {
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

                        for (int i = 0; i < Unit.target.primaryMods.size(); i++) {
                            byte[] mod = (byte[]) Unit.target.primaryMods.elementAt(i);
                            if (Unit.target.isBattleAction(mod[0])) {
                                itemList.addElement(mod);
                            }
                        }

                        for (int i = 0; i < Unit.target.secondaryMods.size(); i++) {
                            byte[] mod;
                            if ((mod = (byte[]) Unit.target.secondaryMods.elementAt(i))[0] >= 51 && mod[0] <= 53) {
                                if (Unit.target.level >= 7 && Unit.target.hasExtraFor((int) mod[0])) {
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
                        if (Unit.target.primaryMods.size() > 0) {
                            changeScreen((byte) 6);
                        } else {
                            confirmed = true;
                            showMessage(TextResources.getString(111), screenWidth - 18, -1, -1, 2);
                        }
                    } else if (isCursorOn(32)) {
                        if (Unit.target.primaryMods.size() + Unit.target.secondaryMods.size() > 0) {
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
                                if (receiver.primaryMods.size() >= 3) {
                                    Scheduler.queueDialog(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
                                    return;
                                }

                                byte[] mod = (byte[]) itemList.elementAt(selectedIndex);
                                Unit.target.removeMod(mod);
                                receiver.addPrimaryMod(mod);
                                Unit.target.setFlag((byte) 7);
                                changeScreen((byte) 0);
                                Unit.setCursorUnit(Unit.target);
                            } else {
                                if (receiver.secondaryMods.size() >= 3) {
                                    Scheduler.queueDialog(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
                                    return;
                                }

                                byte[] mod = (byte[]) itemList.elementAt(selectedIndex);
                                Unit.target.removeMod(mod);
                                receiver.addSecondaryMod(mod);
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
                // cursor unit is placed there, the start tile is saved with Unit.setPendingPos for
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
                        Unit.setPendingPos(Unit.target.col, Unit.target.row);
                        currentPath = findRoutePath(Unit.target.col, Unit.target.row, col, row);
                        changeScreen((byte) 11);
                    }
                }
            } else if (Unit.spawnSlot == 11) {
                // Walks Unit.target along currentPath with the same two-part arrival test as enemy
                // step 3, then opens screen 2.
                boolean pathDone = assignPathTile(Unit.target, currentPath);
                boolean arrived = moveUnitToTile(Unit.target, Unit.target.col, Unit.target.row);
                if (pathDone && arrived) {
                    changeScreen((byte) 2);
                }
            } else {
                // Mask 1024 or 16 picks screen 19 (when flagA is set) or screen 0 and then runs
                // resolveCombat; 2048 goes back to screen 12.
                if (Unit.spawnSlot == 14) {
                    if (screenHeight > 150) {
                        Scheduler.markFinished(8);
                    }

                    if (!consumePressed(1024) && !consumePressed(16)) {
                        if (consumePressed(2048)) {
                            changeScreen((byte) 12);
                        }
                    } else {
                        if (flagA) {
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
                                // Action code 2 resolves here by Unit.target.action: 36 and 37
                                // fight and return to screen 0, 38 also fights and adds a bonus,
                                // and 39 and 40 open screens 15 and 16. Mode 34 actions gather
                                // nearby units for collectCards, and anything else goes to screen
                                // 14, where combat is confirmed.
                                if (Unit.target != null && Unit.target.getActionCode() == 2) {
                                    switch (Unit.target.action) {
                                        case 36:
                                        case 37:
                                            changeScreen((byte) 0);
                                            resolveCombat(false, Unit.target, Unit.target.ally);
                                            return;
                                        case 38:
                                            resolveCombat(false, Unit.target, Unit.target.ally);
                                            // bonusB is set to 10 before it is added, so each run
                                            // adds exactly 10 to attack, whatever bonusB held
                                            // before.
                                            chosen.bonusB = 10;
                                            chosen.attack += chosen.bonusB;
                                            Scheduler.queueDialog(6, new StringBuffer(String.valueOf(chosen.label))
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
                            moveUnitTo((int) Unit.target.ally.id, (int) Unit.cursor.col, (int) Unit.cursor.row);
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
                            // After the fight, Unit.getSkillSlots(skill[0]) is written into
                            // skill[1] of the selected entry. The byte array is changed in place,
                            // so any other holder of the same array sees the new value. The dialog
                            // shows string skill[0] + 166 followed by string 85.
                            resolveCombat(false, Unit.target, Unit.target.ally);
                            byte[] skill;
                            (skill = (byte[]) itemList.elementAt(selectedIndex))[1] = (byte) Unit.getSkillSlots(skill[0]);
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
            // raises it, 4 lowers the column and 8 raises it. Rows stay within 0 to cursorX - 1
            // and columns within 0 to cursorY - 1. A press at an edge still blocks the other
            // directions for that tick.
            if (Unit.cursor.pixelX % 24 == 0 && Unit.cursor.pixelY % 24 == 0) {
                if (!consumePressed(1) && !isLongPress(1)) {
                    if (!consumePressed(2) && !isLongPress(2)) {
                        if (!consumePressed(4) && !isLongPress(4)) {
                            if ((consumePressed(8) || isLongPress(8)) && Unit.cursor.col < cursorY - 1) {
                                Unit.cursor.col++;
                                cursorMoved = true;
                            }
                        } else if (Unit.cursor.col > 0) {
                            Unit.cursor.col--;
                            cursorMoved = true;
                        }
                    } else if (Unit.cursor.row < cursorX - 1) {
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
        // The hover result is kept for the next tick. hasTarget2 gates selection in slots 0 and 2,
        // and Unit.lastHit keeps the last unit seen even after the cursor leaves it.
        if ((hovered = Unit.findUnitAt(Unit.cursor.col, Unit.cursor.row)) != null) {
            Unit.lastHit = hovered;
            hasTarget2 = true;
        } else {
            hasTarget2 = false;
        }

        // followCursor runs last, after the cursor position has been updated for this tick.
        followCursor(Unit.getCursorPixelX(), Unit.getCursorPixelY());
    }
}
