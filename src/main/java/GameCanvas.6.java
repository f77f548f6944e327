/*
 * Full-screen canvas for a turn-based tactics game that resolves fights, builds the menus for each
 * game state, handles the pause screen and writes save records. Fighting runs from runCombat or
 * prepareTargets through queueAttack, which rolls each strike and appends a Hud entry;
 * isKnockedOut then sets the Hud experience flags and ends the exchange. setGameState stores the
 * new Unit.state before calling buildMenu, which reads Unit.state both to pick labels and to place
 * the list. Almost all state is static and shared: itemList, messages and menuItems are scratch
 * buffers that later calls overwrite, and saveGame runs across several calls, paced by flashTimer.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    /**
     * Full-height centered menus in buildMenu end above this bar: their list height is
     * screenHeight minus this value minus 8.
     */
    private static int bottomBarHeight = 24;
    private static Image[] mapImages;
    private static Image[] cursorImages;
    private static Image selectorImage;
    private static Image[] frameImages;
    private static Image cursorImage;
    private static Image[] fireImages = new Image[2];
    public static final byte[][] sizeTable = {
        {3, 3, 1, 9}, {3, 3, 1, 9},
        {7, 7, 5, 9}, {7, 7, 5, 9},
        {14, 14, 10, 12}, {14, 14, 10, 12}
    };
    private static Image campImage;
    public static boolean paused = false;
    private static Text textData;
    private static String[] menuItems;
    /**
     * Row step for popup layout: one pixel more than the default font's height. showPopupMenu
     * keeps two rows plus 2 pixels clear at the top and one row plus 4 pixels clear at the bottom.
     */
    private static int lineHeight = (((GameCanvas)null).font = Font.getDefaultFont()).getHeight() + 1;
    public static byte gameMode;
    /**
     * Starts at -1, which no case of showPopupMenu's switch matches, so a popup built before a
     * state is chosen has no entries.
     */
    private static byte gameState = -1;
    public static byte selectedIndex;
    private static byte levelIndex;
    /**
     * Progress counter for saveGame: it goes up by 10 per call, the record is written only when it
     * equals 10, and the save screen closes once it reaches 100.
     */
    private static int flashTimer;
    public static boolean highlighted;
    /**
     * Passed to Unit.availableItems when the shop list is rebuilt in showPopupMenu.
     */
    private static boolean cheatUnlocked = false;
    private static boolean hintShown = false;
    public static boolean isAnimating;
    private static boolean cursorMoveEnabled;
    private static boolean awaitingTarget;
    private static boolean altPressed;
    public static byte gameState2;
    private static byte mode;
    public static byte difficulty = 1;
    public static int mapRows;
    public static int selectedY;
    private static int mapOffsetX;
    public static Vector messages = new Vector();
    private static byte cameraMode = 0;
    /**
     * Shared list of item entries (byte arrays whose first byte is the item id) filled by
     * setGameState and showPopupMenu; buildMenu reads it for several states, so it must be filled
     * before the menu is built.
     */
    private static Vector itemList = new Vector();
    private static boolean emptyList;
    private static int animFrame = 0;
    private static byte dialogIndex = 0;
    private static short gold = 0;
    /**
     * True until the first fight involving a special unit has shown its tip in runCombat; it is
     * saved with the game, so the tip does not return after a reload.
     */
    private static boolean autoScroll = true;
    public static int maxTurns = 999;
    private static int animFrame2;
    /**
     * When false while gameMode is 11, every counted strike in queueAttack is a critical hit and
     * skips the roll.
     */
    private static boolean canSelect;
    private static boolean musicOn = true;
    private static byte cursor;
    private static Unit currentUnit;
    // per save slot: used flag, stage, difficulty
    private static byte[][] saveSlots = new byte[3][3];
    public static Command cancelCommand;

    /**
     * Only the first item is checked, and only when the unit holds at least one item; in that case
     * the unit is also made Unit.selected. Unit.select is called on every path, including for a
     * null unit.
     */
    private static void showEntityInfo(Unit unit) {
        if (unit != null) {
            if (unit.items.size() > 0) {
                Unit.selected = unit;

                byte[] item;
                // an item whose count ran out is announced and removed
                if ((item = (byte[]) unit.items.elementAt(0)) != null && item[1] <= 0) {
                    Hud.show(6, new StringBuffer().append(Text.get(item[0] + 166)).append(Text.get(86)).toString(), 2, 0, 16777215, -1);
                    unit.removeItem(item);
                }
            }
        }

        Unit.select(unit);
    }

    /**
     * The running damage total is added to hp, so the unit is down once hp plus the total reaches
     * zero or below. A fallen faction 2 unit sets both awardExp and enemyKilled; any other fallen
     * unit clears awardExp and leaves enemyKilled as it was; a survivor sets awardExp and clears
     * enemyKilled.
     */
    private static boolean isKnockedOut(Unit unit, int damage) {
        if (unit.hp + damage <= 0) {
            if (unit.faction != 2) {
                Hud.awardExp = false;
            } else {
                Hud.awardExp = true;
                Hud.enemyKilled = true;
            }

            return true;
        } else {
            Hud.awardExp = true;
            Hud.enemyKilled = false;
            return false;
        }
    }

    /**
     * Decides whether the defender may strike back. It returns true at once when ignoreFaction is
     * set; otherwise it returns false if isHostile holds for the pair, if the defender's kind is
     * 2, or if either side is stunned or asleep.
     */
    private static boolean isInAttackRange(Unit attacker, Unit defender, boolean ignoreFaction) {
        if (ignoreFaction) {
            return true;
        } else if (isHostile(attacker, defender)) {
            return false;
        } else if (defender.kind() == 2) {
            return false;
        } else if (!defender.isStunned() && !defender.isAsleep()) {
            if (!attacker.isStunned() && !attacker.isAsleep()) {
                // The range is the defender's weapon's, measured as the Manhattan distance between
                // tiles. Example: attacker at (3,4), defender at (5,5) gives 2 + 1 = 3, so a
                // weapon with range 1 to 2 cannot answer.
                int minRange = Unit.minRange(defender.weapon);
                int maxRange = Unit.maxRange(defender.weapon);
                int dx = Math.abs(attacker.tileX - defender.tileX);
                int dy = Math.abs(attacker.tileY - defender.tileY);
                if (dx + dy >= minRange && dx + dy <= maxRange) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs the full exchange by queueing Hud entries through queueAttack. Each round goes:
     * attacker strikes, defender counters if isInAttackRange allows, attacker follows up if
     * Unit.canStrikeAgain allows, then defender follows up under both checks. The method returns
     * as soon as either side is knocked out.
     */
    private void runCombat(boolean ignoreRange, Unit attacker, Unit defender) {
        int hudX = 15;
        // The HUD is anchored 15 pixels in on a 128-wide screen and shifted by half the extra
        // width beyond that: a 176-wide screen gives 15 + 24 = 39.
        if (screenWidth > 128) {
            hudX = 15 + (screenWidth - 128 >> 1);
        }
        int hudY = centerY + 12;

        int totalDamageToDefender = 0;
        int totalDamageToAttacker = 0;


        // one-time tip on the first fight involving a special unit
        if (autoScroll && (attacker.isSpecial() || defender.isSpecial())) {
            if (gameState2 == 0) {
                showTip(96, 9);
            }

            if (gameState2 == 1) {
                showTip(97, 27);
            }

            if (gameState2 == 2) {
                showTip(100, 43);
            }

            if (gameState2 == 4) {
                showTip(98, 66);
            }

            if (gameState2 == 5) {
                showTip(98, 78);
            }

            if (gameState2 == 8) {
                showTip(100, 97);
            }

            if (gameState2 == 9) {
                showTip(100, 105);
            }

            autoScroll = false;
        }

        // When ignoreRange is set the exchange repeats for up to 20 rounds instead of one, so it
        // goes on until someone falls or the rounds run out.
        int rounds = 1;
        if (ignoreRange) {
            rounds = 20;
        }

        int atkHitsPerRound = 1;
        int defHitsPerRound = 1;

        // Each turn of a side is repeated once more when it attacksTwice, and each strike is
        // checked for a knockout before the next one.
        if (attacker.attacksTwice()) {
            atkHitsPerRound = 2;
        }

        if (defender.attacksTwice()) {
            defHitsPerRound = 2;
        }

        for (int r = 0; r < rounds; ++r) {
            for (int i = 0; i < atkHitsPerRound; ++i) {
                totalDamageToDefender += queueAttack(attacker, defender, hudX, hudY, true);
                // A kind 2 attacker always ends the exchange after its first strike, with awardExp
                // set and enemyKilled cleared, and the defender never answers.
                if (attacker.kind() == 2) {
                    Hud.awardExp = true;
                    Hud.enemyKilled = false;
                    return;
                }

                // The totals keep adding across rounds, so isKnockedOut always compares against
                // all damage dealt so far in this exchange, not just the last strike.
                if (isKnockedOut(defender, totalDamageToDefender)) {
                    return;
                }
            }

            if (isInAttackRange(attacker, defender, ignoreRange)) {
                for (int i = 0; i < defHitsPerRound; ++i) {
                    totalDamageToAttacker += queueAttack(defender, attacker, hudX, hudY, true);
                    if (isKnockedOut(attacker, totalDamageToAttacker)) {
                        return;
                    }
                }
            }

            if (Unit.canStrikeAgain(attacker, defender)) {
                for (int i = 0; i < atkHitsPerRound; ++i) {
                    totalDamageToDefender += queueAttack(attacker, defender, hudX, hudY, true);
                    if (isKnockedOut(defender, totalDamageToDefender)) {
                        return;
                    }
                }
            }

            // The range check repeats the earlier counter condition, so a defender that could not
            // counter also gets no follow-up.
            if (Unit.canStrikeAgain(defender, attacker) && isInAttackRange(attacker, defender, ignoreRange)) {
                for (int i = 0; i < defHitsPerRound; ++i) {
                    totalDamageToAttacker += queueAttack(defender, attacker, hudX, hudY, true);
                    if (isKnockedOut(attacker, totalDamageToAttacker)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty list. The selected unit's target defaults to the first
     * entry, one full exchange is run against that target, and then every listed unit gets an
     * extra non-counting entry from the given attacker.
     */
    private void prepareTargets(Unit attacker, Vector targets) {
        if(targets != null && targets.size() > 0) {
            if(Unit.selected.target == null) {
                Unit.selected.target = (Unit)targets.elementAt(0);
            }

            runCombat(false, Unit.selected, Unit.selected.target);
            int hudCenterX = centerY + 12;

            for(int i = 0; i < targets.size(); ++i) {
                // These entries use the uncounted path of queueAttack, so they can never crit, do
                // not reset the attacker's action, and are queued as Hud type 29. Their HUD
                // position is fixed at x 15 and y centerY + 12, without runCombat's width
                // adjustment.
                queueAttack(attacker, (Unit)targets.elementAt(i), 15, hudCenterX, false);
            }
        }
    }

    /**
     * Rolls one strike, queues a Hud entry describing it and returns its damage. A weapon value of
     * 0 returns 0 and queues nothing. Only counted strikes (countAttack) can be critical, and only
     * when the attacker is neither asleep nor stunned.
     */
    private int queueAttack(Unit attacker, Unit defender, int hudX, int hudY, boolean countAttack) {
        if(attacker.weapon == 0) {
            return 0;
        } else {
            boolean criticalHit = false;
            int damage = 0;
            boolean hit = false;
            int hitRoll;
            if(countAttack) {
                criticalHit = false;
                if(!attacker.isAsleep() && !attacker.isStunned()) {
                    if(!canSelect && gameMode == 11) {
                        criticalHit = true;
                    } else {
                        // The roll from randomInt(1, 100) succeeds when it is at or below the
                        // rate: a kind 2 unit uses its own critChance field, any other unit uses
                        // Unit.criticalRate. A rate of 15 succeeds on rolls up to 15.
                        hitRoll = randomInt(1, 100);
                        if(attacker.kind() == 2) {
                            if(hitRoll <= attacker.critChance) {
                                criticalHit = true;
                            }
                        } else if(hitRoll <= Unit.criticalRate(attacker)) {
                            criticalHit = true;
                        }
                    }
                }
            }

            // A critical hit always lands. Otherwise a kind 2 attacker always hits, and any other
            // attacker needs the roll to be at or below Unit.hitRate against this defender, so a
            // rate of 75 hits on rolls 1 to 75.
            if(criticalHit) {
                hit = true;
            } else {
                hitRoll = randomInt(1, 100);
                if(attacker.kind() == 2) {
                    hit = true;
                } else if(hitRoll <= Unit.hitRate(attacker, defender)) {
                    hit = true;
                }
            }

            // A miss leaves damage at 0, so the caller's running total does not change.
            if(hit) {
                damage = Unit.damage(attacker, defender, criticalHit);
            }

            Hud attackEntry;
            // A counted strike resets the attacker's action to 0 and uses Hud type 28; the extra
            // strikes from prepareTargets use type 29.
            if(countAttack) {
                attacker.setAction(0);
                attackEntry = new Hud((byte)28);
            } else {
                attackEntry = new Hud((byte)29);
            }

            Hud.effects.addElement(attackEntry);
            attackEntry.damage = damage;
            attackEntry.attacker = attacker;
            attackEntry.defender = defender;
            attackEntry.hit = hit;
            attackEntry.critical = criticalHit;
            attackEntry.kind = (byte)attacker.kind();
            // originX and originY are static on Hud, so the last queued entry sets the drawing
            // origin for all of them.
            Hud.originX = hudX;
            Hud.originY = hudY;
            // In game mode 19 the two units are placed face to face on one row: the faction 2 unit
            // sits at screenWidth - hudX and its opponent at hudX. On a 128-wide screen with hudX
            // 15, that is 113 and 15.
            if(gameMode == 19) {
                if(attacker.faction == 2) {
                    attacker.screenX = screenWidth - hudX;
                    defender.screenX = hudX;
                    attacker.screenY = hudY;
                    defender.screenY = hudY;
                } else {
                    attacker.screenX = hudX;
                    defender.screenX = screenWidth - hudX;
                    attacker.screenY = hudY;
                    defender.screenY = hudY;
                }
            }

            return damage;
        }
    }

    /**
     * Moves the battle screen into a new Unit.state and sets up its cursor mode, lists, target
     * list and soft commands.
     */
    private void setGameState(byte state) {
        awaitingTarget = false;
        switch(Unit.state) {
            case 14:
                awaitingTarget = false;
                break;
            default:
                break;
        }

        // Pending keys and the old commands are cleared before the switch, so a key press from the
        // old state cannot act on the new one.
        clearKeys();
        clearCommands();
        Unit.lastState = Unit.state;
        // Unit.state must be stored before buildMenu runs, because buildMenu picks both its labels
        // and its layout from Unit.state.
        Unit.state = state;
        switch(state) {
            case 0:
                cursorMoveEnabled = true;
                if(mode == 0) {
                    setCommands(Text.get(6), null);
                }
                break;
            case 1:
            case 9:
                buildMenu(10, 0);
                cursorMoveEnabled = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 2:
                cursorMoveEnabled = false;
                emptyList = false;
                buildMenu(0, 10);
                setCommands(Text.get(6), Text.get(9));
                break;
            // State 3 lists whatever itemList already holds; it is not refilled here.
            case 3:
                cursorMoveEnabled = false;
                buildMenu(0, 10);
                layoutChoices();
                emptyList = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 4:
                cursorMoveEnabled = false;
                buildMenu(0, 10);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 5:
                selectedIndex = 0;
                layoutChoices();
                cursorMoveEnabled = false;
                buildMenu(0, 10);
                emptyList = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 6:
                cursorMoveEnabled = false;
                buildMenu(0, 10);
                itemList.removeAllElements();

                // The copy is made after buildMenu, which is harmless here because buildMenu reads
                // the unit's items directly in state 6.
                for (int j = 0; j < Unit.selected.items.size(); ++j) {
                    byte[] item = (byte[])Unit.selected.items.elementAt(j);
                    itemList.addElement(item);
                }

                layoutChoices();
                emptyList = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 7:
            case 8:
                itemList.removeAllElements();

                // Items are added first and equipment after them, so a list index at or past
                // items.size() points into the equipment.
                for (int i = 0; i < Unit.selected.items.size(); ++i) {
                    byte[] item = (byte[])Unit.selected.items.elementAt(i);
                    itemList.addElement(item);
                }

                for (int i = 0; i < Unit.selected.equipment.size(); ++i) {
                    byte[] item = (byte[])Unit.selected.equipment.elementAt(i);
                    itemList.addElement(item);
                }

                (new StringBuffer()).append("ST_MENU_GOODS=").append(itemList.size()).toString();
                selectedIndex = 0;
                layoutChoices();
                cursorMoveEnabled = false;
                buildMenu(0, 10);
                emptyList = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 10:
            case 16:
            case 17:
                cursorMoveEnabled = true;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 11:
                cursorMoveEnabled = false;
                break;
            case 12:
                cursorMoveEnabled = false;
                awaitingTarget = true;
                // Collects the units within the selected unit's weapon range into messages; a kind
                // 2 unit searches with the last flag false, any other with true. The first unit
                // found becomes the default target.
                int minRange = Unit.minRange(Unit.selected.weapon);
                int maxRange = Unit.maxRange(Unit.selected.weapon);
                int kind;
                if((kind = Unit.selected.kind()) == 2) {
                    messages = findUnitsInRange(Unit.selected, minRange, maxRange, false);
                } else {
                    messages = findUnitsInRange(Unit.selected, minRange, maxRange, true);
                }

                if(messages != null && messages.size() > 0) {
                    Unit.selected.target = (Unit)messages.elementAt(0);
                    cameraMode = 0;
                }

                setCommands(Text.get(6), Text.get(9));
                break;
            case 13:
                cursorMoveEnabled = false;
                isAnimating = false;
                break;
            case 14:
                cursorMoveEnabled = false;
                awaitingTarget = true;
                altPressed = false;
                // The view shifts left by centerX, then the info panels 3 and 4 are filled for the
                // selected unit and its target; the target must already be set.
                setViewOffset(-centerX, 0);
                fillInfo((byte)3, Unit.selected);
                fillInfo((byte)4, Unit.selected.target);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 15:
                cursorMoveEnabled = false;
                // Lists the target's items, not the selected unit's.
                itemList.removeAllElements();

                for (int i = 0; i < Unit.selected.target.items.size(); ++i) {
                    byte[] item = (byte[]) Unit.selected.target.items.elementAt(i);
                    itemList.addElement(item);
                }

                selectedIndex = 0;
                layoutChoices();
                buildMenu(0, 10);
                emptyList = false;
                setCommands(Text.get(6), Text.get(9));
                break;
            case 18:
                buildMenu(10, 0);
                cursorMoveEnabled = false;
                setCommands(Text.get(6), null);
                break;
            case 20:
                cursorMoveEnabled = false;
                awaitingTarget = true;
                // Only units exactly one tile away are collected, with the same default-target
                // rule as state 12.
                messages = findUnitsInRange(Unit.selected, 1, 1, false);
                if(messages != null && messages.size() > 0) {
                    Unit.selected.target = (Unit)messages.elementAt(0);
                    cameraMode = 0;
                }

                setCommands(Text.get(6), Text.get(9));
                break;
            default:
                cursorMoveEnabled = false;
        }

    }

    /**
     * Rebuilds menuItems for the current Unit.state and places it through setupOptionList. States
     * not handled by the second switch (for example 0 or 12) still refresh menuItems but lay
     * nothing out.
     */
    private void buildMenu(int offsetX, int offsetY) {
        setViewOffset(offsetX, offsetY);
        Vector menuVec = new Vector();
        int i;
        switch(Unit.state) {
            case 1:
                for(i = 0; i < textData.systemMenu.length; ++i) {
                    menuVec.addElement(textData.systemMenu[i]);
                }
                break;
            case 2:
                for(i = 0; i < textData.unitMenu.length; ++i) {
                    // The entry matching Text.lines[24] is dropped when the selected unit has no
                    // move targets, and for a kind 2 unit it is replaced by Text.lines[41].
                    if(textData.unitMenu[i].equals(Text.lines[24])) {
                        if(!hasMoveTargets(Unit.selected)) {
                            continue;
                        }

                        int kind;
                        if((kind = Unit.selected.kind()) == 2) {
                            menuVec.addElement(Text.lines[41]);
                            continue;
                        }
                    }

                    // The entry matching Text.lines[23] only appears when there is a selected unit
                    // with an event at its tile.
                    if(!textData.unitMenu[i].equals(Text.lines[23]) || Unit.selected != null && Hud.hasEventAt(Unit.selected.tileX, Unit.selected.tileY, true)) {
                        menuVec.addElement(textData.unitMenu[i]);
                    }
                }
                break;
            case 3:
                for(i = 0; i < itemList.size(); ++i) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])itemList.elementAt(i))[0] + 166]);
                }
                break;
            case 4:
                for(i = 0; i < textData.itemMenu.length; ++i) {
                    // The entry matching Text.lines[31] appears only when the unit holds any item
                    // or equipment and has a neighbour one tile away. Checking the neighbour
                    // overwrites the shared messages vector with that search.
                    if(!textData.itemMenu[i].equals(Text.lines[31]) || Unit.selected.items.size() + Unit.selected.equipment.size() > 0 && (messages = findUnitsInRange(Unit.selected, 1, 1, false)) != null && messages.size() > 0) {
                        menuVec.addElement(textData.itemMenu[i]);
                    }
                }
                break;
            case 5:
            case 7:
            case 8:
                for(i = 0; i < itemList.size(); ++i) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])itemList.elementAt(i))[0] + 166]);
                }
                break;
            case 6:
                for(i = 0; i < Unit.selected.items.size(); ++i) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])Unit.selected.items.elementAt(i))[0] + 166]);
                }
                break;
            case 9:
                for(i = 0; i < textData.optionMenu.length; ++i) {
                    menuVec.addElement(textData.optionMenu[i]);
                }
                break;
            case 15:
                for(i = 0; i < itemList.size(); ++i) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])itemList.elementAt(i))[0] + 166]);
                }
                break;
            case 18:
                for(i = 0; i < textData.confirmMenu.length; ++i) {
                    menuVec.addElement(textData.confirmMenu[i]);
                }
                break;
            default:
                break;
        }

        menuItems = new String[menuVec.size()];
        menuVec.copyInto(menuItems);
        // Width is the widest label plus 8 pixels of padding.
        int menuWidth = maxItemWidth() + 8;
        int menuHeight = 0;
        int menuX = 0;
        int menuY = 0;
        Unit unit = Unit.selected;
        int listWidth;
        switch (Unit.state) {
            case 1:
            case 9:
            case 15:
            case 18:
                // Centered menus are at least centerX wide and grow to fit their labels only while
                // the padded width stays under screenWidth. For example, on a 128-wide screen with
                // centerX 64 and an 80-pixel label width, x becomes (128 - 80) >> 1 = 24.
                listWidth = centerX;
                if (menuWidth < screenWidth) {
                    if (menuWidth > listWidth) {
                        listWidth = menuWidth;
                    }
                }

                menuHeight = screenHeight - bottomBarHeight - 8;
                menuX = screenWidth - listWidth >> 1;
                menuY = 3;
                setupOptionList(menuX, menuY, listWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // the menu goes to the side of the screen away from the selected unit
                if (unit.screenX + mapOffsetX > centerX) {
                    menuX = screenWidth - menuWidth - 5;
                    menuY = 5;
                    listWidth = menuWidth;
                    menuHeight = centerY;
                } else {
                    menuX = 5;
                    menuY = 5;
                    listWidth = menuWidth;
                    menuHeight = centerY;
                }

                setupOptionList(menuX, menuY, listWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
        }

    }

    /**
     * Builds menuItems for the current gameState and opens it as a list below offsetY, on the
     * right side unless invertX is set.
     */
    private void showPopupMenu(int offsetY, boolean invertX) {
        int shift = 0;
        // The top is kept at least two rows plus 2 pixels down; the amount it was pushed is taken
        // off the height later. With lineHeight 13 and offsetY 20, the top moves to 28 and shift
        // is 8.
        if (offsetY < 2 * lineHeight + 2) {
            shift = 2 * lineHeight + 2 - offsetY;
            offsetY = 2 * lineHeight + 2;
        }

        Vector menuVec = new Vector();
        int index;
        switch(gameState) {
            case 2:
                for(index = 0; index < textData.campMenu.length; ++index) {
                    menuVec.addElement(textData.campMenu[index]);
                }
                break;
            case 3:
                for(index = 0; index < textData.shopMenu.length; ++index) {
                    menuVec.addElement(textData.shopMenu[index]);
                }
                break;
            case 5:
                itemList.removeAllElements();
                // The shop list is rebuilt from Unit.availableItems for the current gameState2;
                // getRecordId supplies each entry's item id for its name.
                itemList = Unit.availableItems(gameState2, cheatUnlocked);

                for(index = 0; index < itemList.size(); ++index) {
                    menuVec.addElement(Text.lines[getRecordId(index) + 166]);
                }
                break;
            case 6:
            case 11:
                for(index = 0; index < Unit.inventory.size(); ++index) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])Unit.inventory.elementAt(index))[0] + 166]);
                }
                break;
            case 8:
                for(index = 0; index < textData.optionMenu.length; ++index) {
                    menuVec.addElement(textData.optionMenu[index]);
                }
                break;
            case 10:
                menuVec.addElement(Text.get(45));
                // Two fixed entries: Text.get(45) and the line chosen by cursor, offset by 132.
                menuVec.addElement(Text.lines[cursor + 132]);
                break;
            case 12:
                for(index = 0; index < currentUnit.items.size(); ++index) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])currentUnit.items.elementAt(index))[0] + 166]);
                }

                for(index = 0; index < currentUnit.equipment.size(); ++index) {
                    byte[] item;
                    menuVec.addElement(Text.lines[(item = (byte[])currentUnit.equipment.elementAt(index))[0] + 166]);
                }
                break;
            default:
                break;
        }

        menuItems = new String[menuVec.size()];
        menuVec.copyInto(menuItems);
        int menuWidth = maxItemWidth() + 8;
        int menuX;
        int menuY;
        int listHeight;
        // Both sides use the same height: the camp image's height minus 4 when one is loaded,
        // otherwise centerY minus 4.
        if(!invertX) {
            menuX = screenWidth - menuWidth - 4;
            menuY = offsetY + 2;
            if(campImage == null) {
                listHeight = centerY - 4;
            } else {
                listHeight = campImage.getHeight() - 4;
            }
        } else {
            menuX = 4;
            menuY = offsetY + 2;
            if(campImage == null) {
                listHeight = centerY - 4;
            } else {
                listHeight = campImage.getHeight() - 4;
            }
        }

        // The height is also trimmed so the list ends at least one row plus 4 pixels above the
        // bottom of the screen.
        int menuHeight = listHeight - shift;
        if(offsetY + menuHeight > screenHeight - lineHeight - 4) {
            menuHeight = screenHeight - lineHeight - 4 - offsetY;
        }

        switch(gameState) {
            case 2:
            case 8:
                setupOptionList(menuX, menuY, menuWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 3:
                setupOptionList(menuX, menuY, menuWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 5:
            case 6:
                // Item lists are widened to at least centerX so short names do not give a very
                // narrow list.
                int listWidth = menuWidth;
                if(listWidth < centerX) {
                    listWidth = centerX;
                }

                setupOptionList(menuX, menuY, listWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 10:
            case 11:
            case 12:
                // States 10 to 12 are centered horizontally, whatever invertX says.
                setupOptionList(screenWidth - menuWidth >> 1, menuY, menuWidth, menuHeight, menuItems, null, -1, -1, -1, -1, null);
                break;
            default:
                break;
        }
    }

    /**
     * Either of the first two keys tested stores readSaveData()'s bytes as record 0 of "slg" and
     * leaves through state 32 and Config.screen 3. Either of the other two keys toggles paused.
     */
    private void handlePauseMenuInput() {
        if (consumeKey(1024) || consumeKey(16)) {
            animFrame = 0;

            // A failed write is dropped, and the screen change still happens.
            try {
                byte[] configData = readSaveData();
                writeRecord("slg", 0, configData);
            } catch (Exception ignored) {
            }

            setState((byte)32);
            Config.screen = 3;
        } else {
            if (consumeKey(1)) {
                paused = !paused;
            } else if (consumeKey(2)) {
                paused = !paused;
            }

        }
    }

    /**
     * Called repeatedly while the save screen shows. The slot is levelIndex, which is restored
     * into selectedIndex when the screen closes.
     */
    private void saveGame() {
        byte slot = levelIndex;
        // The timer only equals 10 on one call, so the record is written once per save.
        if (flashTimer == 10) {
            try {
                ByteArrayOutputStream stream;
                DataOutputStream out;
                byte[] data;
                byte[] entry;
                (out = new DataOutputStream(stream = new ByteArrayOutputStream())).writeByte(Unit.mapCursor.tileX);
                out.writeByte(Unit.mapCursor.tileY);
                out.writeBoolean(hintShown);
                out.writeBoolean(autoScroll);
                out.writeBoolean(musicOn);
                out.writeByte(dialogIndex);
                out.writeShort(gold);
                out.writeByte(animFrame2);
                out.writeInt(Hud.turnTotal);
                out.writeByte(gameState2);
                out.writeByte(difficulty);
                out.writeInt(Unit.score);
                out.writeInt(Hud.killTotal);
                out.writeInt(Hud.lossTotal);
                // Inventory is stored as a count byte followed by id and count byte pairs.
                out.writeByte(Unit.inventory.size());

                int index;
                int count;
                for(count = Unit.inventory.size(), index = 0; index < count; ++index) {
                    entry = (byte[])Unit.inventory.elementAt(index);
                    out.writeByte(entry[0]);
                    out.writeByte(entry[1]);
                }

                // Each unit is written as a fixed list of stats, position and status fields,
                // followed by its items and then its equipment, each as a count byte plus pairs. A
                // loader must read them in exactly this order.
                out.writeByte(Unit.units.size());

                for(count = Unit.units.size(), index = 0; index < count; ++index) {
                    Unit unit = (Unit)Unit.units.elementAt(index);
                    out.writeByte(unit.typeId);
                    out.writeByte(unit.level);
                    out.writeByte(unit.experience);
                    out.writeByte(unit.job);
                    out.writeByte(unit.faction);
                    out.writeByte(unit.attack);
                    out.writeByte(unit.defense);
                    out.writeByte(unit.agility);
                    out.writeByte(unit.accuracy);
                    out.writeByte(unit.evasion);
                    out.writeByte(unit.hp);
                    out.writeByte(unit.critChance);
                    out.writeByte(unit.maxHp);
                    out.writeByte(unit.weapon);
                    out.writeInt(unit.points);
                    out.writeByte(unit.moveRange);
                    out.writeBoolean(unit.acted);
                    out.writeByte(unit.tileX);
                    out.writeByte(unit.tileY);
                    out.writeByte(unit.facing);
                    out.writeByte(unit.mp);
                    out.writeByte(unit.status);
                    out.writeByte(unit.statusTurns);
                    out.writeShort(unit.bonus);
                    out.writeByte(unit.items.size());

                    int itemIndex;
                    for(itemIndex = 0; itemIndex < unit.items.size(); ++itemIndex) {
                        entry = (byte[])unit.items.elementAt(itemIndex);
                        out.writeByte(entry[0]);
                        out.writeByte(entry[1]);
                    }

                    out.writeByte(unit.equipment.size());

                    for(itemIndex = 0; itemIndex < unit.equipment.size(); ++itemIndex) {
                        entry = (byte[])unit.equipment.elementAt(itemIndex);
                        out.writeByte(entry[0]);
                        out.writeByte(entry[1]);
                    }
                }

                data = stream.toByteArray();
                out.close();
                // Slots use records levelIndex + 1, which keeps record 0 for the data from
                // readSaveData.
                writeRecord("slg", levelIndex + 1, data);
                // The slot row (used flag, stage, difficulty) is filled in before record 0 is
                // rewritten. If any write throws, the rest of this block is skipped, but the timer
                // still advances.
                saveSlots[levelIndex][0] = 1;
                saveSlots[levelIndex][1] = gameState2;
                saveSlots[levelIndex][2] = difficulty;
                entry = readSaveData();
                writeRecord("slg", 0, entry);
            } catch (Exception ignored) {
            }
        }

        // After the call that finds the timer at 100, state 22 is entered.
        if (flashTimer == 100) {
            setState((byte)22);
            selectedIndex = slot;
        } else {
            // The timer advances in steps of 10 and is capped at 100, so the screen closes on the
            // tenth call after the write.
            if ((flashTimer += 10) >= 100) {
                flashTimer = 100;
            }

        }
    }
}
