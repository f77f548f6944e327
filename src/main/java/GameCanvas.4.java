/*
 * Runs the game's screen logic on a Nokia full-screen canvas and keeps all screen and turn state
 * in static fields. Each tick, chooseAiAction reads keys according to gameState and moves between
 * numbered screens: a main menu, a unit list, a paid battle, a money count-up, buying and selling,
 * and screens for equipping and unequipping unit items. State 8 is a shared yes/no step, and
 * nextScreen decides what its yes does. prepareTurn alternates the active side, gathers that
 * side's units and may reset their orders. resetGame and resetState put the shared fields back to
 * their defaults before game state 0.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * chooseAiAction passes screenWidth - 6 to every setTextBlock call, so changing this value
     * changes the width given for every message.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static Image[] mapImages;
    private static Image[] cursorImages;

    /**
     * resetState nulls entries 1 to 5 and keeps entry 0, so only the first icon survives a reset.
     */
    private static Image[] iconImages = new Image[6];
    private static Image iconImage;
    private static Image selectorImage;
    private static Image[] frameImages;
    private static Image cursorImage;
    private static Image bannerImage;
    private static Image[] arrowImages = new Image[2];
    private static Image[] arrowHoverImages = new Image[2];
    /**
     * Six rows of four values; the rows come in identical pairs, 0 with 1, 2 with 3, and 4 with 5.
     */
    public static final byte[][] sizeTable = {{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}};
    private static Image[] bodyImages = new Image[13];
    private Image[] altCavalrySprites = new Image[13];
    private static Image[] cardImages = new Image[13];
    private Image[] attack1Sprites = new Image[13];
    private Image[] attack2Sprites = new Image[13];
    /**
     * Read by state 16: a nonzero value ends the wait at once instead of after 30 ticks, and it is
     * cleared when that state returns to 13.
     */
    private int actionResult;
    public static boolean paused = false;
    private static Text textData;
    private static int firstRow;
    /**
     * Screen number that chooseAiAction dispatches on. It starts at -1, and resetState sets it to
     * 0 through setGameState. Numbers with no branch in chooseAiAction, such as 17 or 19, do
     * nothing there.
     */
    private static byte gameState = -1;
    /**
     * Screen that the yes/no state 8 returns to on key 2048. Its value also chooses what a yes
     * does: 5 buys, 6 sells, 12 unequips and 11 equips.
     */
    private static byte nextScreen;
    /**
     * Row highlighted in the current menu; selectPrevious and selectNext change it, and every
     * confirm branch switches on it.
     */
    public static byte selectedIndex;
    /**
     * Tick counter for states 14, 15 and 16; state 14 charges the fee on the tick that brings it
     * to 1.
     */
    private static int flashTimer;
    public static boolean isAnimating;
    public static byte gameState2;
    /**
     * Side whose turn it is, 0 or 2; prepareTurn flips it and resetState puts it back to 0.
     */
    private static byte mode;
    /**
     * Starts at 1, and resetState restores 1. prepareTurn acts on value 2 when gameState2 is 3 and
     * on value 3 when gameState2 is 6.
     */
    public static byte difficulty = 1;
    public static int mapRows;
    public static int selectedY;
    private static int mapOffsetX;
    private static int mapOffsetY;
    public static Vector messages = new Vector();
    private static byte cameraMode = 0;
    /**
     * Units that prepareTurn gathers for side 2, with role 1 and role 4 units at the front.
     */
    private static Vector activeUnits = new Vector();
    /**
     * While true, list screens 5, 6, 11 and 12 ignore keys but still call animateScroll every
     * tick.
     */
    private static boolean inputLocked;
    /**
     * Read by the unequip branch of state 8; state 11 accepts a confirm only when this list is
     * non-null and non-empty.
     */
    private static Vector itemList = new Vector();
    /**
     * Item remembered before entering state 8. When buying it holds a record id from getRecordId;
     * when selling, equipping or unequipping it holds a row position, selectedIndex.
     */
    private static byte lastItemIndex;
    /**
     * Set true when a refusal message is shown and false when the selection moves. Together with
     * advanceOnMove and Text.lines it enables the line scrolling at the top of chooseAiAction, and
     * in state 6 it blocks keys 1 and 2.
     */
    private static boolean emptyList;
    private static byte dialogIndex = 0;
    private static short gold = 0;
    public static int selectedIndex2 = -1;
    public static int maxTurns = 999;
    private static int animFrame2;
    private static boolean canSelect;
    /**
     * Cleared the first time prepareTurn shows info 96 while gameState2 is 0, so that call happens
     * only once while this stays false; neither reset method restores it.
     */
    private static boolean musicOn = true;
    private static byte effectType;
    private static int actionCount;
    private static byte actionIndex;
    private static int targetX = -1;
    private static int targetY = -1;
    /**
     * When true, keys 16 and 2 scroll the message text one row; chooseAiAction clears it once the
     * last rows are shown.
     */
    private static boolean advanceOnMove = false;
    private static boolean autoPlay = true;
    private static byte cursor;
    /**
     * Unit the menus act on: state 7 sets it from Unit.get(cursor), and it is used for the battle,
     * the fee and equipment changes.
     */
    private static Unit currentUnit;
    public static Command okCommand;

    /**
     * Per-tick input handler. It does nothing while Hud effects or popups are pending, then
     * dispatches on gameState. Each branch tests keys in a fixed order and the first match wins:
     * key 1 or 2 steps the highlighted row back or forward, 1024 or 16 confirms, and 2048 goes
     * back. The confirm tests short-circuit, so 16 is only tested when 1024 did not match.
     */
    private void chooseAiAction() {
        if (Hud.effects.size() > 0) {
            return;
        }

        if (Hud.popups.size() > 0) {
            return;
        }

        String message;
        // Text scrolling takes the tick before any screen logic. While more than two lines lie
        // below firstRow, key 16 or 2 moves down one row and returns. Example: with 5 lines,
        // firstRow 2 gives 4 < 5 and scrolls to 3; at firstRow 3, 5 is not less than 5, so
        // advanceOnMove is cleared.
        if (emptyList && Text.lines != null && advanceOnMove) {
            if (firstRow + 2 < Text.lines.length) {
                if (consumeKey(16) || consumeKey(2)) {
                    ++firstRow;
                    return;
                }
            } else {
                advanceOnMove = false;
            }
        }

        // State 1: keys 4 and 8 move within textData.options and show help string 96 plus the
        // index. Confirm picks row 0 (state 13), row 1 (setState 8) or row 2 (state 2); other rows
        // are ignored.
        if (gameState == 1) {
            if (consumeKey(4)) {
                moveSelection(textData.options.length, -1);
                message = Text.get(96 + selectedIndex);
                setTextBlock(message, screenWidth - 6, -1, -1, 2);
            } else if (consumeKey(8)) {
                moveSelection(textData.options.length, 1);
                message = Text.get(96 + selectedIndex);
                setTextBlock(message, screenWidth - 6, -1, -1, 2);
            } else {
                if (!consumeKey(1024) && !consumeKey(16)) {
                    return;
                }

                if (selectedIndex == 0) {
                    changeState((byte) 13);
                } else if (selectedIndex == 1) {
                    setState((byte) 8);
                } else {
                    if (selectedIndex != 2) {
                        return;
                    }

                    changeState((byte) 2);
                }
            }

            return;
        } else if (gameState == 4) {
            if (consumeKey(1024) || consumeKey(16)) {
                setState((byte) 8);
            }

        } else if (gameState == 3) {
            if (consumeKey(1)) {
                selectPrevious();
            } else if (consumeKey(2)) {
                selectNext();
            } else {
                if (!consumeKey(1024) && !consumeKey(16)) {
                    if (consumeKey(2048)) {
                        Unit.target = null;
                        changeState((byte) 13);
                    }
                    return;
                }

                switch (selectedIndex) {
                    case 0:
                        Unit.selected = currentUnit;
                        setState((byte) 17);
                        return;
                    case 1:
                        Unit.selected = Unit.target;
                        setState((byte) 17);
                        return;
                    case 2:
                        // The check allows equal values, so money 300 with fee 300 passes. The fee
                        // itself is taken later, on the first tick of state 14.
                        if (Unit.money >= Unit.fee) {
                            Unit.update(currentUnit, true);
                            message = Text.get(79) + String.valueOf(Unit.fee) + Text.get(56);
                            setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            changeState((byte) 14);
                        } else {
                            message = Text.get(101);
                            setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            Unit.selected = null;
                            Unit.target = null;
                            changeState((byte) 16);
                            return;
                        }
                    // After entering state 14, case 2 falls through to here and returns.
                    default:
                        return;
                }
            }
        } else if (gameState == 14) {
            // The fee is taken on the tick that brings flashTimer to 1. On the tick it reaches 10,
            // setState 19 and prepareBattle run first, then runCombat is called with currentUnit
            // and Unit.target.
            if (++flashTimer == 1) {
                Unit.money -= Unit.fee;
            }

            if (flashTimer >= 10) {
                setState((byte) 19);
                prepareBattle();
                runCombat(true, currentUnit, Unit.target);
            }

        } else if (gameState == 15) {
            // Counts money up toward targetMoney by 100 per tick and clamps it, and a confirm key
            // jumps straight to the target. Example: from 250 toward 520 it goes 350, 450, then
            // 550 clamped to 520. Money that starts above the target clamps on the first tick.
            // Once equal, 20 more ticks pass before state 13.
            if (Unit.targetMoney != Unit.money) {
                if ((Unit.money += 100) >= Unit.targetMoney) {
                    Unit.money = Unit.targetMoney;
                }

                if (consumeKey(1024) || consumeKey(16)) {
                    Unit.money = Unit.targetMoney;
                    return;
                }
            } else if (++flashTimer >= 20) {
                changeState((byte) 13);
                return;
            }
        } else {
            if (gameState == 13) {
                // In state 13, selectNextUnit may move the cursor every tick. A confirm on a unit
                // of kind 1 shows message 80 and goes to state 16; any other unit gets a target
                // from Unit.findTarget and opens state 3.
                selectNextUnit();
                if (!consumeKey(1024) && !consumeKey(16)) {
                    if (consumeKey(2048)) {
                        changeState((byte) 1);
                    }
                } else if (currentUnit.kind == 1) {
                    setTextBlock(Text.get(80), screenWidth - 6, -1, -1, 2);
                    changeState((byte) 16);
                } else {
                    Unit.target = Unit.findTarget(currentUnit);
                    changeState((byte) 3);
                }

            } else if (gameState == 16) {
                // Message hold: with actionResult 0 it waits until flashTimer reaches 30,
                // otherwise it leaves at once. Either way, actionResult is cleared on the way back
                // to state 13.
                ++flashTimer;
                if (actionResult == 0 && flashTimer < 30) {
                    return;
                }

                changeState((byte) 13);
                actionResult = 0;
            } else if (gameState == 2) {
                // State 2 menu: row 0 opens buying (state 5) while the inventory holds fewer than
                // 40 items, and row 1 opens selling (state 6) only with a non-empty inventory. Row
                // 2 opens the unit list (state 7) and row 3 goes back to state 1. Moving shows
                // string 99 for every row.
                if (consumeKey(1)) {
                    selectPrevious();
                    message = Text.get(99);
                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                } else if (consumeKey(2)) {
                    selectNext();
                    message = Text.get(99);
                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                } else {
                    if (!consumeKey(1024) && !consumeKey(16)) {
                        if (consumeKey(2048)) {
                            changeState((byte) 1);
                        }

                        return;
                    }

                    switch (selectedIndex) {
                        case 0:
                            if (Unit.inventory.size() < 40) {
                                changeState((byte) 5);
                            } else {
                                message = Text.format(59, Text.get(45));
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            }
                            return;
                        case 1:
                            if (Unit.inventory.size() > 0) {
                                changeState((byte) 6);
                            } else {
                                message = Text.get(106);
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            }
                            return;
                        case 2:
                            changeState((byte) 7);
                            break;
                        case 3:
                            changeState((byte) 1);
                            break;
                        default:
                            return;
                    }
                }
            } else {
                if (gameState == 5) {
                    if (!inputLocked) {
                        if (!consumeKey(1)) {
                            if (consumeKey(2)) {
                                selectNext();
                                layoutChoices();
                                emptyList = false;
                            } else if (consumeKey(2048)) {
                                changeState((byte) 2);
                            } else if (consumeKey(1024) || consumeKey(16)) {
                                // Buying needs money of at least the price of the record under the
                                // cursor and fewer than 40 items. The record id, not the row, is
                                // kept in lastItemIndex, because state 8 adds and charges by that
                                // id.
                                if (Unit.money >= Unit.price(getRecordId(selectedIndex))) {
                                    if (Unit.inventory.size() < 40) {
                                        lastItemIndex = getRecordId(selectedIndex);
                                        changeState((byte) 8);
                                    } else {
                                        message = Text.format(59, Text.get(45));
                                        emptyList = true;
                                        setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                    }
                                } else {
                                    message = Text.get(101);
                                    emptyList = true;
                                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                }
                            }
                        } else {
                            selectPrevious();
                            layoutChoices();
                            emptyList = false;
                        }
                    }

                    // Runs every tick in this state, even while input is locked.
                    animateScroll();
                } else {
                    int position;
                    byte[] item;
                    int step;
                    if (gameState == 8) {
                        if (consumeKey(1)) {
                            selectPrevious();
                        } else if (consumeKey(2)) {
                            selectNext();
                        } else if (consumeKey(2048)) {
                            // Going back returns to whichever list opened the yes/no step.
                            changeState(nextScreen);
                        } else if (consumeKey(1024) || consumeKey(16)) {
                            // Row 0 is yes and row 1 is no. When buying, case 0 adds the item,
                            // subtracts its price and falls into case 1, so both rows end in state
                            // 5.
                            if (nextScreen == 5) {
                                switch (selectedIndex) {
                                    case 0:
                                        Unit.addToInventory((int) lastItemIndex);
                                        Unit.money -= Unit.price(lastItemIndex);
                                    case 1:
                                        changeState((byte) 5);
                                    default:
                                        return;
                                }
                            }

                            if (nextScreen == 6) {
                                switch (selectedIndex) {
                                    case 0:
                                        byte[] soldItem = (byte[]) Unit.inventory.elementAt(lastItemIndex);
                                        // Selling pays half the price: >> binds before +=, so a
                                        // price of 150 adds 75, and odd prices round down (151
                                        // also gives 75).
                                        Unit.money += Unit.price(soldItem[0]) >> 1;
                                        // The element is removed by position only after it has
                                        // been read, so the price comes from the item actually
                                        // sold.
                                        Unit.inventory.removeElementAt(lastItemIndex);
                                        changeState((byte) 6);
                                        return;
                                    case 1:
                                        changeState(nextScreen);
                                    default:
                                        return;
                                }
                            } else if (nextScreen == 12) {
                                switch (selectedIndex) {
                                    case 0:
                                        // Unequip: the item goes back through currentUnit.unequip,
                                        // then state 11 opens. selectNext is called once per
                                        // inventory position so the highlight lands on the
                                        // returned item; slot 3 means three calls. If the item is
                                        // not found (-1), the highlight stays where changeState
                                        // left it.
                                        item = (byte[]) itemList.elementAt(lastItemIndex);
                                        Unit.selected = currentUnit;
                                        currentUnit.unequip(item);
                                        byte slot = Unit.inventoryIndex(item);
                                        changeState((byte) 11);
                                        if (slot != -1) {
                                            for (step = 0; step < slot; ++step) {
                                                selectNext();
                                            }

                                            layoutChoices();
                                            return;
                                        }
                                        break;
                                    case 1:
                                        changeState(nextScreen);
                                    default:
                                        return;
                                }
                            } else if (nextScreen == 11) {
                                switch (selectedIndex) {
                                    case 0:
                                        if (Unit.inventory.size() > 0) {
                                            item = (byte[]) Unit.inventory.elementAt(lastItemIndex);
                                            // Record ids below 41 go to the weapon list, all
                                            // others to armor. position is the new item's row in a
                                            // list of weapons followed by armors. Example: with 2
                                            // weapons and 1 armor after equipping armor, 1 + 2 - 1
                                            // = 2.
                                            if (item[0] < 41) {
                                                currentUnit.equipWeapon(item);
                                                position = currentUnit.weapons.size() - 1;
                                            } else {
                                                currentUnit.equipArmor(item);
                                                position = currentUnit.armors.size() + currentUnit.weapons.size() - 1;
                                            }

                                            // The item leaves the inventory before state 12 opens,
                                            // and Unit.update runs after the switch. The highlight
                                            // is moved only when position is a valid row.
                                            Unit.inventory.removeElement(item);
                                            changeState((byte) 12);
                                            Unit.update(currentUnit, false);
                                            if (position >= 0 && position < currentUnit.armors.size() + currentUnit.weapons.size()) {
                                                for (step = 0; step < position; ++step) {
                                                    selectNext();
                                                }

                                                layoutChoices();
                                                return;
                                            }
                                        }
                                        break;
                                    case 1:
                                        changeState(nextScreen);
                                    default:
                                        return;
                                }
                            }
                        }
                    } else if (gameState == 6) {
                        if (!inputLocked) {
                            // Keys 1 and 2 are ignored while a refusal message is up. Confirm
                            // stores the row in lastItemIndex, and state 8 then reads it as the
                            // inventory position to sell.
                            if (consumeKey(1) && !emptyList) {
                                selectPrevious();
                                layoutChoices();
                                emptyList = false;
                            } else if (consumeKey(2) && !emptyList) {
                                selectNext();
                                layoutChoices();
                                emptyList = false;
                            } else if (!consumeKey(1024) && !consumeKey(16)) {
                                if (consumeKey(2048)) {
                                    changeState((byte) 2);
                                }
                            } else if (Unit.inventory.size() > 0) {
                                lastItemIndex = selectedIndex;
                                changeState((byte) 8);
                            } else {
                                message = Text.get(106);
                                emptyList = true;
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            }
                        }

                        animateScroll();
                    } else if (gameState == 7) {
                        // State 7 picks a unit with selectNextUnit; cursor is then used as that
                        // unit's number for Unit.get.
                        selectNextUnit();
                        if (consumeKey(2048)) {
                            changeState((byte) 2);
                        } else if (consumeKey(1024) || consumeKey(16)) {
                            currentUnit = Unit.get((int) cursor);
                            changeState((byte) 10);
                        }
                    } else if (gameState == 10) {
                        // State 10 has two rows: 0 opens the inventory for equipping (state 11)
                        // and 1 opens the unit's own items (state 12). Moving shows the
                        // Text.strings entry at cursor + 132, followed by string 105 for row 0 or
                        // 100 for row 1.
                        if (consumeKey(1)) {
                            selectPrevious();
                            if (selectedIndex == 0) {
                                message = Text.strings[cursor + 132] + Text.get(105);
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            } else {
                                message = Text.strings[cursor + 132] + Text.get(100);
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            }
                        } else if (consumeKey(2)) {
                            selectNext();
                            if (selectedIndex == 0) {
                                message = Text.strings[cursor + 132] + Text.get(105 + selectedIndex);
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            } else {
                                message = Text.strings[cursor + 132] + Text.get(100);
                                setTextBlock(message, screenWidth - 6, -1, -1, 2);
                            }
                        } else if (consumeKey(2048)) {
                            changeState((byte) 7);
                        } else if (consumeKey(1024) || consumeKey(16)) {
                            if (selectedIndex == 0) {
                                if (Unit.inventory.size() > 0) {
                                    changeState((byte) 11);
                                } else {
                                    message = Text.get(106);
                                    emptyList = true;
                                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                }

                                return;
                            }

                            if (selectedIndex == 1) {
                                // Row 1 needs at least one weapon or armor on the unit; otherwise
                                // the unit name is shown with message 106.
                                if (currentUnit.weapons.size() <= 0 && currentUnit.armors.size() <= 0) {
                                    message = currentUnit.name + Text.get(106);
                                    emptyList = true;
                                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                } else {
                                    changeState((byte) 12);
                                }
                            }
                        }
                    } else {
                        // Any state other than 11 and 12 ends here without doing anything.
                        if (gameState != 11) {
                            if (gameState == 12) {
                                if (!inputLocked) {
                                    if (consumeKey(1)) {
                                        selectPrevious();
                                        layoutChoices();
                                        emptyList = false;
                                    } else if (consumeKey(2)) {
                                        selectNext();
                                        layoutChoices();
                                        emptyList = false;
                                    } else if (consumeKey(2048)) {
                                        changeState((byte) 10);
                                    } else if (consumeKey(1024) || consumeKey(16)) {
                                        // Taking an item off needs a free inventory slot, because
                                        // unequipping returns the item there; the limit is 40
                                        // items.
                                        if (Unit.inventory.size() < 40) {
                                            lastItemIndex = selectedIndex;
                                            changeState((byte) 8);
                                        } else {
                                            message = Text.format(59, Text.get(45));
                                            emptyList = true;
                                            setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                        }
                                    }
                                }

                                animateScroll();
                            }
                            return;
                        }

                        if (!inputLocked) {
                            if (consumeKey(1)) {
                                selectPrevious();
                                layoutChoices();
                                emptyList = false;
                            } else if (consumeKey(2)) {
                                selectNext();
                                layoutChoices();
                                emptyList = false;
                            } else if (consumeKey(2048)) {
                                changeState((byte) 10);
                            } else if ((consumeKey(1024) || consumeKey(16))
                                    && itemList != null && itemList.size() > 0) {
                                // Equipping is capped at 3 weapons (record ids below 41) and 3
                                // armors. A full list shows message 108 or 109, and the yes/no
                                // step is skipped.
                                if (getRecordId(selectedIndex) < 41) {
                                    if (currentUnit.weapons.size() >= 3) {
                                        message = Text.get(108);
                                        emptyList = true;
                                        setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                    } else {
                                        lastItemIndex = selectedIndex;
                                        changeState((byte) 8);
                                    }
                                } else if (currentUnit.armors.size() >= 3) {
                                    message = Text.get(109);
                                    emptyList = true;
                                    setTextBlock(message, screenWidth - 6, -1, -1, 2);
                                } else {
                                    lastItemIndex = selectedIndex;
                                    changeState((byte) 8);
                                }
                            }
                        }

                        animateScroll();
                    }
                }

            }
        }
    }

    /**
     * Prepares the next turn: switches the active side and plays its music,
     * collects that side's units into the active-unit list and, depending on
     * the stage, resets the order of those units.
     */
    private void prepareTurn() {
        // Unit.prepareAll and isAnimating are applied on every call, including the one that hands
        // the turn back to side 0.
        Unit.prepareAll(true);
        isAnimating = true;
        // Alternate between side 0 and side 2.
        if (mode == 0) {
            mode = 2;
            playMusic(3, 0);
        } else if (mode == 2) {
            // Handing the turn back to side 0 plays track 2, focuses unit 0 and returns before any
            // units are gathered. So the gathering and order resets below run only when the turn
            // passes to side 2, or when mode is neither 0 nor 2.
            playMusic(2, 0);
            mode = 0;
            Unit.focus(Unit.get(0));
            return;
        }

        showUnitInfo(Unit.phaseIndex, 0);
        activeUnits.removeAllElements();
        int count = Unit.all.size();

        // Gather the units of the current side. Units with role 1 or 4 are pushed
        // to the front of the list.
        for (int i = 0; i < count; ++i) {
            Unit candidate;
            // A unit joins only with status 0, active set and side equal to mode. Role 1 and role
            // 4 units are inserted at index 0, so they end up in reverse of their order in
            // Unit.all; role units at positions 2 and 5 come out with the one from 5 first.
            if ((candidate = (Unit) Unit.all.elementAt(i)).status == 0 && candidate.active
                    && candidate.side == mode) {
                if (candidate.role == 1 || candidate.role == 4) {
                    activeUnits.insertElementAt(candidate, 0);
                    continue;
                }
                activeUnits.addElement(candidate);
            }
        }


        // Decide whether the orders of the collected units are reset.
        boolean resetOrders = false;
        int index;
        Unit unit;
        // When gameState2 is 0, orders are reset only if no gathered unit has order 0; an empty
        // list also leaves resetOrders true.
        if (gameState2 == 0) {
            resetOrders = true;

            for (index = 0; index < activeUnits.size(); ++index) {
                if ((unit = (Unit) activeUnits.elementAt(index)).order == 0) {
                    resetOrders = false;
                    break;
                }
            }

            if (resetOrders && musicOn) {
                showUnitInfo(96, 10);
                musicOn = false;
            }
        } else if (gameState2 == 1) {
            // When gameState2 is 1, the reset is triggered only if unit 97 is off both column 8
            // and row 16; if either still matches, nothing is reset.
            unit = Unit.get(97);
            if (unit.column != 8 && unit.row != 16) {
                resetOrders = true;
            }
        }

        for (index = 0; index < activeUnits.size(); ++index) {
            // Units already carrying flag 4 are skipped, and every reset sets flag 4, so a unit's
            // order is zeroed at most once while the flag stays set.
            if (!(unit = (Unit) activeUnits.elementAt(index)).hasFlag((byte) 4)) {
                if (gameState2 == 0) {
                    if (resetOrders && unit.order != 0) {
                        unit.order = 0;
                        unit.setFlag((byte) 4);
                    }
                } else if (gameState2 == 1) {
                    // This branch resets only units of kinds 51, 52, 22 and 23, and it does not
                    // check their current order.
                    if (resetOrders && (unit.kind == 51 || unit.kind == 52
                            || unit.kind == 22 || unit.kind == 23)) {
                        unit.order = 0;
                        unit.setFlag((byte) 4);
                    }
                } else if (gameState2 == 3) {
                    // gameState2 values 3 and 6 reset every non-zero order, but only at difficulty
                    // 2 and 3 respectively; other values leave orders alone.
                    if (difficulty == 2 && unit.order != 0) {
                        unit.order = 0;
                        unit.setFlag((byte) 4);
                    }
                } else if (gameState2 == 6 && difficulty == 3
                        && unit.order != 0) {
                    unit.order = 0;
                    unit.setFlag((byte) 4);
                }
            }
        }
    }

    /**
     * Plays the next queued HUD event; once the queue is empty, finishes a
     * pending focus on the selected unit.
     *
     * @return true while an event has been started and the caller should not
     *         advance yet.
     */
    private boolean processEventQueue() {
        if (Hud.events.size() <= 0) {
            // The queue is empty: finish a pending focus on the selected unit.
            if (Hud.focusPending) {
                Hud.focusPending = false;
                isAnimating = true;
                Unit.focus(Unit.selected);
                Hud.endEvents();
                showEntityInfo(Unit.selected);
            }

            return false;
        }

        // Only the head of the queue is played, and this method does not remove it from
        // Hud.events.
        Hud.play((Hud) Hud.events.firstElement());
        return true;
    }

    /**
     * Resets the units and the HUD counter, then runs resetState().
     */
    private void resetGame() {
        // Units are reset first, so resetState clears the HUD and calls setGameState(0) only after
        // the units are back at their start.
        Unit.resetAll(true);
        Hud.phase = 0;
        autoPlay = true;
        gameState2 = 0;
        gold = 0;
        dialogIndex = 0;
        this.resetState();
    }

    /**
     * Clears the HUD, releases the icon images after the first one, sets the
     * state values back to their defaults and switches to game state 0.
     */
    private void resetState() {
        Hud.clear();

        // Starts at 1 so iconImages[0] stays loaded; System.gc is requested only after all the
        // other entries have been dropped.
        int index = 1;

        while (true) {
            if (index >= iconImages.length) {
                System.gc();
                animFrame2 = 0;
                canSelect = false;
                difficulty = 1;
                mapOffsetX = 0;
                mapOffsetY = 0;
                messages.removeAllElements();
                cameraMode = 0;
                activeUnits.removeAllElements();
                effectType = 0;
                actionCount = 0;
                actionIndex = 0;
                targetX = -1;
                targetY = -1;
                mode = 0;
                // With mode back at 0, the next prepareTurn passes the turn to side 2.
                setGameState((byte) 0);
                return;
            }

            iconImages[index] = null;
            ++index;
        }
    }
}
