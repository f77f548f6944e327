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
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * A Nokia FullCanvas that also implements Runnable and CommandListener; its menu, turn and reset
 * logic is held in static fields, so every instance shares the same game state.
 */
public final class GameState extends FullCanvas
    implements Runnable, CommandListener
{
    /**
     * Public and mutable; message widths are computed from it as screenWidth - 18, which gives 110
     * at the default of 128.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static Image tileImages[];
    private static Image cursorImages[];
    /**
     * Six slots; resetBoard clears slots 1 to 5 and keeps slot 0.
     */
    private static Image menuIcons[] = new Image[6];
    private static Image cursorImage;
    private static Image frameImages[];
    private static Image backgroundImage;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image buttonIcons[] = new Image[2];
    private static Image attackIcons[] = new Image[2];
    private static Image archerImages[] = new Image[2];
    public static final byte blockData[][];
    public static final byte blockMeta[][];
    private static Image arrowImages[];
    private Image attack1Images[] = new Image[13];
    private Image attack2Images[] = new Image[13];
    private static Image headImagesB[];
    private Image attack1EffectImages[] = new Image[13];
    /**
     * Any non-zero value ends the wait in state 16 early, and that state sets it back to 0.
     */
    private int exitFlag;
    public static boolean paused;
    private static TextResources menu;
    /**
     * Index of the first title line shown during autoPlay scrolling; it only moves forward.
     */
    private static int scrollIndex;
    /**
     * The numbered state that updateInput branches on.
     */
    private static byte currentMenu;
    /**
     * Used by confirmation state 8 to choose which action a confirm applies, and also the state
     * that cancel returns to.
     */
    private static byte nextState;
    public static byte selectedIndex;
    /**
     * Tick counter for the timed states 14, 15 and 16.
     */
    private static int frameCounter;
    public static boolean dialogActive;
    public static byte stage;
    /**
     * Switched by beginTurn between 0 and 2.
     */
    private static byte phase;
    public static byte mode;
    public static int cursorX;
    public static int cursorY;
    private static int shakeX;
    private static int shakeY;
    /**
     * Cleared, not created, by resetBoard, so it must already exist before the first reset.
     */
    public static Vector candidates;
    private static byte candidateIndex;
    /**
     * Units that act in the current phase; units with job 1 or 4 are put at the front and the rest
     * are added at the end.
     */
    private static Vector pendingPieces;
    private static boolean inputBlocked;
    /**
     * Its elements are cast to byte[] when state 8 confirms removing a modifier.
     */
    private static Vector itemList;
    /**
     * Holds two kinds of value: a card type when state 5 hands off to state 8, and a list index
     * when states 6, 11 and 12 do.
     */
    private static byte aiMode;
    /**
     * Set whenever a rejection message is shown; in state 6 it disables left and right movement
     * until a move or state change clears it.
     */
    private static boolean confirmed;
    private static byte deadCount;
    private static short elapsedDays;
    public static int count;
    public static int counter;
    private static int difficultyLevel;
    private static boolean animating;
    private static boolean helpShown;
    private static byte moveDirection;
    private static int moveDelay;
    private static byte hintStep;
    private static int targetX;
    private static int targetY;
    private static boolean autoPlay;
    private static boolean isEasy;
    /**
     * Used both as a unit id for Unit.findById and as an offset into TextResources.strings from
     * 132.
     */
    private static byte helpTopic;
    private static Unit selectedUnit;
    public static Command okCommand;
    public static Command backCommand;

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
                        Unit.chooseAction(selectedUnit, true);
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
                Unit.spare = Unit.createRandomUnit(selectedUnit);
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
            // Waits up to 30 ticks unless exitFlag ends it sooner; clearing exitFlag after the
            // state change keeps the next visit to this state from ending at once.
            if(exitFlag != 0 || frameCounter >= 30)
            {
                changeState((byte)13);
                exitFlag = 0;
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
                        if(Unit.funds >= Unit.getJobPrice(cardTypeAt(selectedIndex)))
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
                            Unit.enqueueLevel(aiMode);
                            Unit.funds -= Unit.getJobPrice(aiMode);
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
                            Unit.funds += Unit.getJobPrice(entryType) >> 1;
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
                                for(int k = 0; k < (int)slotIndex; k++)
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
                                // Types below 41 go into primaryMods and the rest into
                                // secondaryMods. j is the new entry's position in a list with
                                // primaries first. For example, with 2 primaries, adding a
                                // secondary that makes one gives j = 1 + 2 - 1 = 2.
                                if(entry[0] < 41)
                                {
                                    selectedUnit.addPrimaryMod(entry);
                                    j = selectedUnit.primaryMods.size() - 1;
                                } else
                                {
                                    selectedUnit.addSecondaryMod(entry);
                                    j = selectedUnit.secondaryMods.size() + selectedUnit.primaryMods.size() - 1;
                                }
                                // The entry is taken out of the queue by identity, not by aiMode,
                                // and only after it has been attached to the unit.
                                Unit.actionQueue.removeElement(entry);
                                changeState((byte)12);
                                Unit.chooseAction(selectedUnit, false);
                                // The cursor is moved to j only after chooseAction has run, and
                                // only while j is still inside the combined modifier count.
                                if(j >= 0 && j < selectedUnit.secondaryMods.size() + selectedUnit.primaryMods.size())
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
                        if(selectedUnit.primaryMods.size() > 0 || selectedUnit.secondaryMods.size() > 0)
                            changeState((byte)12);
                        else
                        {
                            confirmed = true;
                            showMessage((new StringBuffer()).append(selectedUnit.label).append(TextResources.getString(106)).toString(), screenWidth - 18, -1, -1, 2);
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
                                if(selectedUnit.primaryMods.size() >= 3)
                                {
                                    confirmed = true;
                                    showMessage(TextResources.getString(108), screenWidth - 18, -1, -1, 2);
                                } else
                                {
                                    aiMode = selectedIndex;
                                    changeState((byte)8);
                                }
                            } else
                            if(selectedUnit.secondaryMods.size() >= 3)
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
        showUnitInfo(Unit.pendingMoves, 0);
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
        Scheduler.finishedMask = 0;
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
        animating = false;
        mode = 1;
        shakeX = 0;
        shakeY = 0;
        candidates.removeAllElements();
        candidateIndex = 0;
        pendingPieces.removeAllElements();
        moveDirection = 0;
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
}
