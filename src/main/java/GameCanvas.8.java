/*
 * Holds the game's shared static state and switches screens. setState changes the top-level mode:
 * it releases images held by the mode being left, then loads images, music, text and softkey
 * commands for the new one. changeState does the same for sub-screens within a mode, and records
 * the screen being left in nextScreen so the new screen can word its text by where it came from.
 * Map and unit data come from resources named "m" and "p" plus a stage number. Info panels and
 * item lists fill shared string arrays and compute scrollEnd, which animateScroll then pages
 * through horizontally. Team-based helpers choose which units a unit can act on.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Width used for every panel width and text wrap width below; it stays 128 unless assigned
     * elsewhere.
     */
    public static short screenWidth = 128;
    
    private static short screenHeight = 128;

    private static Image[] iconImages = new Image[6];

    private static Image iconImage;

    private static Image selectorImage;

    private static Image[] frameImages;

    private static Image cursorImage;

    private static Image bannerImage;

    public static final byte[][] sizeTable = new byte[][]{{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}};

    private static Image campImage;

    private static Image[] titleImages = new Image[5];

    public static boolean paused = false;

    private static Text textData;

    private static String[] menuItems;

    private static Font font;
    
    /**
     * The assignment inside the initializer sets font before its height is read; font has no
     * initializer of its own, so it keeps this value. The extra pixel separates wrapped rows.
     */
    private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;

    private static int textY;

    private static int scrollOffset;

    private static int clipBottom;

    private static int clipTop;

    private static int visibleRows;

    private static int firstRow;

    private static int portraitWidth;

    private static byte nextState;

    public static byte gameMode;

    /**
     * Starts at -1, so the first changeState call stores -1 in nextScreen.
     */
    private static byte gameState = -1;

    private static byte nextScreen;

    public static byte selectedIndex;

    private static byte levelIndex;

    private static int flashTimer;

    private static boolean cheatUnlocked = false;

    public static byte gameState2;

    private static byte mode;

    /**
     * Indexed [row][column] and sized by loadMap from the resource header.
     */
    private static byte[][] battleMap = null;

    public static int mapRows;

    /**
     * Holds the map's column count as read by loadMap; markRange uses it as the horizontal bound.
     */
    public static int selectedY;

    private static int mapPixelWidth;

    private static int enemyCount;

    public static Vector messages = new Vector();

    private static boolean dragUp;

    private static boolean dragDown;

    private static int cursorX;

    private static int cursorY;

    private static int scrollY;

    private static int scrollX;

    private static int panelHeight;

    private static int pageHeight;

    private static int panelWidth;

    private static int scrollEnd;

    private static boolean animHorizontal;

    private static boolean animVertical;

    private static int animDirection;

    private static boolean inputLocked;

    private static int animProgress;

    private static String[] bodyLines;

    private static String[] headerLines;

    private static String[] dialogLines;

    private static String[] footerTitles;

    private static Vector itemList = new Vector();

    private static byte lastItemIndex;

    private static boolean emptyList;

    private static boolean hasSelection;

    public static int selectedIndex2 = -1;

    private static Config menuScreen = new Config();

    public static int maxTurns = 999;

    private static int delayTimer;

    private static boolean canSelect;

    private static boolean advanceOnMove;

    private static boolean autoPlay = true;

    private static short menuY = 70;

    private static byte cursor;

    private static Unit currentUnit;

    private static int cursorCol;

    private static int cursorRow;

    /**
     * Rows have different lengths; changeState case 7 starts at row 0, column 2, which gives
     * cursor 0.
     */
    private static byte[][] cursorTable = {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};
    
    /**
     * With the flag false, the result matches isHostile: teams 0 and 1 match any unit not on team
     * 2, and team 2 matches only team 2. With the flag true, each case is inverted: teams 0 and 1
     * match only team 2, and team 2 matches everything else. For example, src team 0 and dst team
     * 1 gives true without the flag and false with it. Team values outside 0 to 2 always give
     * false.
     */
    private static boolean isOffensiveTarget(Unit src, Unit dst, boolean canHelpOnly) {
        if (canHelpOnly) {
            switch(src.team) {
                case 0:
                    if (dst.team == 2) return true;
                    break;
                case 1:
                    if (dst.team == 2) return true;
                    break;
                case 2:
                    if (dst.team != 2) return true;
                    break;
            }
        } else {
            switch(src.team) {
                case 0:
            if (dst.team != 2) return true;
            break;
                case 1:
            if (dst.team != 2) return true;
            break;
                case 2:
            if (dst.team == 2) return true;
            break;
           }
        }
        return false;
    }

    /**
     * Teams 0 and 1 are grouped against team 2, and a unit matches itself. Any other team value
     * returns false.
     */
    public static final boolean isHostile(Unit src, Unit dst) {
        switch(src.team) {
            case 0:
                if (dst.team != 2) return true;
                break;
            case 1:
                if (dst.team != 2) return true;
                break;
            case 2:
                if (dst.team == 2) return true;
                break;
        }
        return false;
    }

    // Marks free cells whose Manhattan distance from (x, y) lies within [min, max].
    private static void markRange(byte[][] map, int x, int y, int min, int max) {
        // Clamps the square of radius max to the map bounds before scanning, so no index leaves
        // the arrays. For example, with x=2, y=2, min=1, max=2 on a large map, 12 cells are
        // marked: 4 at distance 1 and 8 at distance 2. The centre is skipped because its distance
        // 0 is below min.
        int startX = x - max;
        if (startX < 0) startX = 0;
        int startY = y - max;
        if (startY < 0) startY = 0;
        int endX = x + max;
        if (endX >= selectedY) endX = selectedY - 1;
        int endY = y + max;
        if (endY >= mapRows) endY = mapRows - 1;
        for (int i = startX; i <= endX; i++) {
            for (int j = startY; j <= endY; j++) {
                int dist = Math.abs(i - x) + Math.abs(j - y);
                // Only cells holding zero or less are overwritten, so positive values already in
                // the map survive. The marker 127 is the largest byte value.
                if (dist >= min && dist <= max && map[j][i] <= 0) {
                    map[j][i] = 127;
                }
            }
        }
    }

    /**
     * Scans Unit.all in list order and returns a new Vector, which is empty when nothing matches.
     * Units that are not alive are always excluded.
     */
    private Vector findTargets(Unit src, boolean canHelpOnly) {
        Vector result = new Vector();
        int total = Unit.all.size();
        for (int i = 0; i < total; i++) {
            Unit u = (Unit) Unit.all.elementAt(i);
            if (isOffensiveTarget(src, u, canHelpOnly) && u.alive) {
                result.addElement(u);
            }
        }
        return result;
    }

    /**
     * If no unit is selected or the selection is not on team 0, Unit.get(0) is chosen and true is
     * returned without checking whether it is alive or null. Otherwise the search runs from the
     * next index up to 8, then wraps from 0 up to the current index. The current unit is never
     * reselected. For example, from index 6 with 7 and 8 skipped, indices 0 to 5 are tried.
     */
    private static boolean selectNextUnit(boolean reverse) {
        if (Unit.selected == null || Unit.selected.team != 0) {
            Unit.selected = Unit.get(0);
            Unit.focus(Unit.selected);
            return true;
        } else {
            int startIndex = Unit.selected.index;
            for (int i = startIndex + 1; i < 9; i++) {
                Unit u = Unit.get(i);
                // Units carrying state 7 are passed over, as are dead units and empty slots.
                if (u != null && u.alive && u != null && !u.hasState((byte) 7)) {
                    Unit.selected = u;
                    Unit.focus(u);
                    return true;
                }

            }

            for (int i = 0; i < startIndex; i++) {
                Unit u = Unit.get(i);
                if (u != null && u.alive && u != null && !u.hasState((byte) 7)) {
                    Unit.selected = u;
                    Unit.focus(u);
                    return true;
                }

            }

            // No candidate found: the selection is left unchanged.
            return false;
        }
    }

    private static void startDragUp() {
        dragUp = true;
        // An upward drag starts at the right screen edge, while startDragDown starts at x 0.
        cursorX = screenWidth;
        cursorY = 0;
    }

    private static void startDragDown() {
        dragDown = true;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Returns with nothing changed when no unit is selected. Otherwise it fills footerTitles,
     * bodyLines, headerLines and dialogLines, then sizes the scroll range from the labels.
     */
    private void buildInfoPanel() {
        Unit unit = Unit.selected;
        if (unit == null) {
            return;
        } else {
            panelHeight = 31;
            // The panel is at least 31 pixels tall and always fits two rows plus 6. For example,
            // lineHeight 14 gives 34.
            if (panelHeight < lineHeight * 2 + 6) {
                panelHeight = lineHeight * 2 + 6;
            }

            scrollX = 0;
            scrollY = 0;
            animHorizontal = false;
            animVertical = false;
            int buffSize = unit.buffs.size();
            int debuffSize = unit.debuffs.size();
            int total = buffSize + debuffSize + 1;
            // Slot 0 takes a fixed heading. Buff names follow, then debuff names, each looked up
            // at offset 166 by the entry's first byte, so the array has one more slot than there
            // are effects.
            footerTitles = new String[total];
            footerTitles[0] = Text.get(26);
            for (int i = 0; i < buffSize; i++) {
                byte[] entry = (byte[]) unit.buffs.elementAt(i);
                footerTitles[i + 1] = Text.strings[entry[0] + 166];
            }

            for (int i = 0; i < debuffSize; i++) {
                byte[] entry = (byte[]) unit.debuffs.elementAt(i);
                footerTitles[i + 1 + buffSize] = Text.strings[entry[0] + 166];
            }

            fillInfo((byte) 1, Unit.selected);
            fillInfo((byte) 0, Unit.selected);
            fillInfo((byte) 2, Unit.selected);
            // Type 0 counts textData.infoLabels, and the page height is what remains below the
            // panel.
            setupScroll(-1, screenHeight - panelHeight, 0);
        }
    }

    /**
     * The type decides which shared array is replaced: 1 and 3 write bodyLines, 0 and 4 write
     * headerLines, 2 writes dialogLines. Any other type writes nothing, and a null unit returns at
     * once.
     */
    private static void fillInfo(byte type, Unit unit) {
        if (unit == null) {
            return;
        }

        Vector temp = new Vector();
        switch(type) {
            case 1:
                temp.addElement(String.valueOf(unit.level));
                temp.addElement(String.valueOf(unit.hp));
                temp.addElement(String.valueOf(unit.maxHp));
                temp.addElement(String.valueOf(unit.mp));
                temp.addElement(String.valueOf(unit.maxMp));
                temp.addElement(String.valueOf(unit.exp));
                temp.addElement(String.valueOf(unit.move));
                bodyLines = new String[temp.size()];
                temp.copyInto(bodyLines);
                break;
            case 0:
                byte varE = unit.weapon;
                // Attack kind 2 shows dashes instead of attack and hit values.
                if (unit.attackKind() == 2) {
                    temp.addElement("-");
                    temp.addElement("-");
            } else {
                temp.addElement(String.valueOf(Unit.attack(unit)));
                temp.addElement(String.valueOf(Unit.hitRate(unit)));
            }

            temp.addElement(String.valueOf(Unit.defense(unit)));
            temp.addElement(String.valueOf(Unit.evasion(unit)));
                // Equal min and max show one number, a max of 100 shows a dash, and anything else
                // shows a span. For example, 1 and 3 give "1~3".
                if (Unit.minRange(varE) == Unit.maxRange(varE)) {
                    temp.addElement(String.valueOf(Unit.minRange(varE)));
                } else if (Unit.maxRange(varE) == 100) {
                    temp.addElement("-");
                } else {
                    temp.addElement(new StringBuffer().append(String.valueOf(Unit.minRange(varE))).append("~").append(String.valueOf(Unit.maxRange(varE))).toString());
                }

                headerLines = new String[temp.size()];
                temp.copyInto(headerLines);
                break;
            case 2:
                int buffSize = unit.buffs.size();
                int debuffSize = unit.debuffs.size();
                // Uses each entry's second byte, in the same buff-then-debuff order as
                // buildInfoPanel. So dialogLines[i] pairs with footerTitles[i + 1].
                for (int i = 0; i < buffSize; i++) {
                    temp.addElement(String.valueOf(((byte[]) unit.buffs.elementAt(i))[1]));
                }

                for (int i = 0; i < debuffSize; i++) {
                    temp.addElement(String.valueOf(((byte[]) unit.debuffs.elementAt(i))[1]));
                }

                dialogLines = new String[temp.size()];
                temp.copyInto(dialogLines);
                break;
            case 3:
            case 4:
                // Cases 3 and 4 need unit.target to be non-null, because attackKind is called on
                // it straight away.
                Unit target = unit.target;
                int winRate = 0;
                int avoidRate = 0;
                int hitRate = 0;
                int critRate = 0;
                int targetAvoid = 0;
                int targetKind = target.attackKind();
                int targetAvoidCalc = Unit.hitChance(unit, target);
                int targetCritCalc;
                // The target's attack kind chooses how this unit's damage figure is computed;
                // target kind 2 gives 0.
                switch(targetKind) {
                    case 0:
                    case 1:
                        targetCritCalc = Unit.physicalDamage(unit);
                        break;
                    case 2:
                        targetCritCalc = 0;
                        break;
                    default:
                        targetCritCalc = Unit.magicDamage(unit);
                        break;
                }

                int targetHit = Unit.hitRate(unit);
                int selfE = unit.attackKind();
                int selfAvoid;
                switch(selfE) {
                    case 0:
                    case 1:
                        selfAvoid = Unit.physicalPower(unit, false);
                        break;
                    case 2:
                        selfAvoid = Unit.magicPower(unit, false);
                        break;
                    default:
                        selfAvoid = Unit.magicPower(unit, false);
                }

                int selfHit = Unit.critRate(unit);
                // Output order: this unit's power (physical for kinds 0 and 1, magic otherwise),
                // the damage figure, hitChance against the target, hitRate, then critRate.
                temp.addElement(String.valueOf(selfAvoid));
                temp.addElement(String.valueOf(targetCritCalc));
                temp.addElement(String.valueOf(targetAvoidCalc));
                temp.addElement(String.valueOf(targetHit));
                temp.addElement(String.valueOf(selfHit));
                if (type == 3) {
                    bodyLines = new String[temp.size()];
                    temp.copyInto(bodyLines);
            } else if (type == 4) {
                    headerLines = new String[temp.size()];
                    temp.copyInto(headerLines);
            }
        }
    }

    /**
     * A negative type returns before any field changes, and a height of -1 means the full screen.
     * Types other than 0 to 2 leave count at 0, so scrollEnd becomes 0. The page height must leave
     * at least lineHeight + 6 pixels, or rowsPerPage is 0 and the modulo throws
     * ArithmeticException.
     */
    private static void setupScroll(int rows, int height, int type) {
        if (type < 0) return;
        panelWidth = screenWidth;
        int count = 0;
        if (height == -1) pageHeight = screenHeight;
        else pageHeight = height;
        if (type == 0) count = textData.infoLabels.length;
        else if (type == 1) count = textData.detailLabels.length;
        else if (type == 2) count = footerTitles.length;
        int rowsPerPage = (pageHeight - 6) / lineHeight;
        int pages;

        // Rounds the page count up. For example, pageHeight 128 and lineHeight 14 give 8 rows per
        // page, so 10 labels need 2 pages and scrollEnd is 256.
        if (count % rowsPerPage != 0) pages = count / rowsPerPage + 1;
        else pages = count / rowsPerPage;
        scrollEnd = pages * panelWidth;
    }

    /**
     * Reads the column count, then the row count, then the cells row by row. The counts are signed
     * bytes, so only 0 to 127 give usable arrays. An IOException from the stream propagates to the
     * caller.
     */
    private static void loadMap(int stage) throws IOException {
        DataInputStream dataIn = new DataInputStream(openResource(new StringBuffer().append("m").append(stage).toString()));
        selectedY = dataIn.readByte();
        mapRows = dataIn.readByte();
        battleMap = null;
        battleMap = new byte[mapRows][selectedY];
        // The reach map gets the same dimensions as the battle map.
        Unit.reachMap = new byte[mapRows][selectedY];
        for (int i = 0; i < mapRows; i++)
            for (int j = 0; j < selectedY; j++)
                battleMap[i][j] = dataIn.readByte();
        // Each cell is 16 pixels, so both values are the map's pixel extent: columns and rows
        // times 16.
        mapPixelWidth   = selectedY << 4;
        enemyCount = mapRows << 4;
        dataIn.close();    }

    /**
     * Unit.load consumes the whole stream before it is closed; read errors propagate.
     */
    private static void loadPage(int stage) throws IOException {
        DataInputStream dataIn = new DataInputStream(openResource(new StringBuffer().append("p").append(stage).toString()));
        Unit.load(dataIn);
        dataIn.close();
    }

    /**
     * Compares by text, so any string index whose text equals the highlighted item counts as a
     * match.
     */
    private static boolean isSelected(int index) {
        return menuItems[selectedIndex].equals(Text.strings[index]);
    }

    /**
     * Adding count before the modulo keeps a step back from 0 non-negative. For example, count 4,
     * index 0 and direction -1 give (0+4-1)%4 = 3. This holds only while direction is at least
     * -count, and the byte cast needs fewer than 128 items.
     */
    private static void moveSelection(int count, int direction) {
        selectedIndex = (byte) ((selectedIndex + count + direction) % count);
    }

    private void moveSelectionBy(int direction) {
        moveSelection(menuItems.length, direction);
    }

    /**
     * Type 1 copies the main menu and type 4 the sub menu; any other type leaves menuItems as an
     * empty array.
     */
    private static void fillMenuItems(byte type, boolean special) {
        Vector temp = new Vector();
        switch(type) {
            case 1:
                for (int i = 0; i < textData.mainMenu.length; i++)
                    temp.addElement(textData.mainMenu[i]);
                break;
            case 4:
                for (int i = 0; i < textData.subMenu.length; i++)
                    temp.addElement(textData.subMenu[i]);
                break;
        }
        menuItems = new String[temp.size()];
        temp.copyInto(menuItems);    }

    /**
     * Returns 0 when menuItems is empty.
     */
    private static int maxItemWidth() {
        int maxWidth = 0;
        int count = menuItems.length;
        for (int i = 0; i < count; i++) {
            int width = font.stringWidth(menuItems[i]);
            if (width > maxWidth) maxWidth = width;
        }
        return maxWidth;    }

    /**
     * An index of -1 clears the wrapped lines. Otherwise the string at offset 289 is wrapped to
     * full width, with the bottom clip one row above the screen bottom. For example, a 128-pixel
     * screen with lineHeight 14 gives 9 visible rows.
     */
    private static void setLabel(int index) {
        if (index == -1) {
            Text.lines = null;
        } else {
            clipTop = 0;
            clipBottom = screenHeight - lineHeight;
            visibleRows = screenHeight / lineHeight;
            textY = clipBottom;
            firstRow = 0;
            Text.lines = null;
            Text.lines = Text.wrap(Text.strings[index + 289], screenWidth, font);
        }
    }

    /**
     * The parameters shadow the fields of the same name, so the class prefix is needed.
     * advanceOnMove records whether the wrapped text has more rows than maxVisible.
     */
    private static void setTextBlock(String text, int width, int clipBottom, int clipTop, int maxVisible) {
        GameCanvas.clipTop = clipTop;
        GameCanvas.clipBottom = clipBottom;
        visibleRows = maxVisible;
        textY = clipBottom;
        firstRow = 0;
        portraitWidth = width;
        Text.lines = null;
        Text.lines = Text.wrap(text, width, font);
        if (Text.lines.length > maxVisible) {
            advanceOnMove = true;
        } else {
            advanceOnMove = false;
        }
    }

    /**
     * Rewraps only captionLines and leaves Text.lines alone, but it shares and resets the same
     * textY and firstRow.
     */
    public static final void setTextLine(String text, int width) {
        textY = clipBottom;
        firstRow = 0;
        portraitWidth = width;
        Text.captionLines = null;
        Text.captionLines = Text.wrap(text, width, font);
    }

    /**
     * Clears keys and commands first, then stores the current sub-screen in nextScreen before
     * switching. Case 8 reads nextScreen to word its text, so that order must hold.
     */
    private void changeState(byte newState) {
        clearKeys();
        clearCommands();
        emptyList = true;
        nextScreen = gameState;
        gameState = newState;
        switch(newState) {
            case 1:
                setTextBlock(Text.get(96), screenWidth - 6, -1, -1, 2);
                setCommands(Text.get(6), null);
                break;
            case 2:
                cheatUnlocked = false;
                cursor = 0;
                setTextBlock(Text.get(99), screenWidth - 6, -1, -1, 2);
                showPopupMenu(menuY, true);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 3:
                showPopupMenu(menuY, true);
                setTextBlock(Text.format(18, new String[] {
                    currentUnit.name, Unit.lastTarget.name, String.valueOf(Unit.expReward), String.valueOf(Unit.goldReward)
                }), screenWidth - 6, -1, -1, 2);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 4:
                // Sub-screen 4 leaves the sub-screen flow and switches the top-level mode to 8.
                setState((byte) 8);
                break;
            case 5:
                emptyList = false;
                showPopupMenu(menuY, true);
                // showPopupMenu's setupOptionList has already reset selectedIndex to 0, so
                // refreshList lays out the first item.
                refreshList();
                setCommands(Text.get(6), Text.get(9));
                break;
            case 6:
                // An empty inventory shows a message instead, and emptyList stays true.
                if (Unit.inventory.size() <= 0) {
                    emptyList = true;
                    setTextBlock(Text.get(106), screenWidth - 6, -1, -1, 2);
            } else {
                showPopupMenu(menuY, true);
                emptyList = false;
                itemList.removeAllElements();
                for (int i = 0; i < Unit.inventory.size(); i++) {
                    byte[] entry = (byte[]) Unit.inventory.elementAt(i);
                    itemList.addElement(entry);
                }

                refreshList();
            }

            setCommands(Text.get(6), Text.get(9));
                break;
            case 7:
                setTextBlock(Text.get(104), screenWidth - 6, -1, -1, 2);
                setCommands(Text.get(6), Text.get(9));
                cursorCol = 2;
                cursorRow = 0;
                cursor = cursorTable[cursorRow][cursorCol];
                break;
            case 8:
                StringBuffer buf = new StringBuffer();
                // The confirmation text depends on the screen being left; any other source leaves
                // the text empty.
                if (nextScreen == 5) {
                    buf.append(Text.strings[166 + lastItemIndex]);
                    buf.append(Unit.price(lastItemIndex));
                    buf.append(Text.get(102));
            } else if (nextScreen == 6) {
                    buf.append(Text.get(103));
            } else if (nextScreen == 12) {
                    buf.append(Text.formatOne(107, Text.get(45)));
            } else if (nextScreen == 11) {
                    buf.append(Text.get(110));
                    buf.append(currentUnit.name);
                    buf.append("?");
            }

            setTextBlock(buf.toString(), screenWidth - 6, -1, -1, 2);
            showPopupMenu(menuY, false);
            setCommands(Text.get(6), Text.get(9));
                break;
            case 13:
                setTextBlock(Text.get(81), screenWidth - 6, -1, -1, 2);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 10:
                // cursor selects a string at offset 132, followed by a fixed suffix.
                setTextBlock(new StringBuffer().append(Text.strings[cursor + 132]).append(Text.get(105)).toString(), screenWidth - 6, -1, -1, 2);
                showPopupMenu(menuY, true);
                setCommands(Text.get(6), Text.get(9));
                break;
            case 11:
                // With an empty inventory, no list is built, and emptyList stays true from the top
                // of the method.
                if (Unit.inventory.size() > 0) {
                    showPopupMenu(menuY, false);
                    emptyList = false;
                    itemList.removeAllElements();
                    for (int i = 0; i < Unit.inventory.size(); i++) {
                        byte[] entry = (byte[]) Unit.inventory.elementAt(i);
                        itemList.addElement(entry);
                    }

                    refreshList();
                }

                setCommands(Text.get(6), Text.get(9));
                break;
            case 12:
                showPopupMenu(menuY, false);
                emptyList = false;
                itemList.removeAllElements();
                // Buffs come before debuffs, the same order buildInfoPanel uses.
                for (int i = 0; i < currentUnit.buffs.size(); i++) {
                    byte[] entry = (byte[]) currentUnit.buffs.elementAt(i);
                    itemList.addElement(entry);
                }

                for (int i = 0; i < currentUnit.debuffs.size(); i++) {
                    byte[] entry = (byte[]) currentUnit.debuffs.elementAt(i);
                    itemList.addElement(entry);
                }

                refreshList();
                setCommands(Text.get(6), Text.get(9));
                break;
        }
        flashTimer = 0;
        selectedIndex = 0;
    }

    /**
     * An empty or null list returns at once and keeps the old scroll state. Otherwise the selected
     * record's text, at offset 222, is wrapped into pages two lines tall.
     */
    private static void refreshList() {
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        byte id = getRecordId(selectedIndex);
        scrollX = 0;
        scrollOffset = 0;
        animVertical = false;
        inputLocked = false;
        animProgress = 0;
        panelWidth = screenWidth;
        pageHeight = (lineHeight << 1) + 2;
        Text.lines = null;
        Text.lines = Text.wrap(Text.strings[id + 222], screenWidth - 6, font);
        // A blank first line means a single page.
        if (Text.lines[0].equals("")) {
            scrollEnd = screenWidth;
            return;
        }
        // For ids 0 to 40 every line counts; for higher ids the first line is left out. For
        // example, with width 128, id 5 and 4 lines, scrollEnd is 128 + 2*128 = 384. For id 50
        // with 3 lines, the 2 remaining lines give 256.
        if (id < 41 && id >= 0) {
            if (Text.lines.length % 2 == 0) scrollEnd = screenWidth + (Text.lines.length / 2) * screenWidth;
            else scrollEnd = (screenWidth << 1) + (Text.lines.length / 2) * screenWidth;
        } else {
            if (Text.lines.length <= 1) {
                scrollEnd = panelWidth;
                return;
            }
            if ((Text.lines.length - 1) % 2 == 0) scrollEnd = screenWidth + ((Text.lines.length - 1) / 2) * screenWidth;
            else scrollEnd = (screenWidth << 1) + ((Text.lines.length - 1) / 2) * screenWidth;
        }    }

    /**
     * Keys are read only while no page move is running, and key 8 is checked only when key 4 was
     * not pressed. Key 4 moves back only if scrollOffset is above 0, and key 8 moves forward only
     * if another page remains before scrollEnd.
     */
    private void animateScroll() {
        if (!inputLocked) {
            if (consumeKey(4)) {
                if (scrollOffset > 0) {
                animVertical = true;
                animDirection = -1;
                inputLocked = true;
            }
        } else if (consumeKey(8)) {
            if (scrollOffset + panelWidth < scrollEnd) {
                animVertical = true;
                animDirection = 1;
                inputLocked = true;
                }
            }
        }
        if (animVertical) {
            // Each frame moves a quarter of the panel width, so a 128-pixel page takes 4 frames.
            scrollOffset += animDirection * (panelWidth >> 2);
            animProgress += panelWidth >> 2;
            if (animProgress >= panelWidth) {
                // Takes back any overshoot when the width is not a multiple of 4. For example,
                // width 130 steps 32 per frame; after 5 frames progress is 160, so 30 is
                // subtracted and the net move is exactly 130.
                scrollOffset += -animDirection * (animProgress - panelWidth);
                animProgress = 0;
                animVertical = false;
                inputLocked = false;
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it frees the resources of the mode being
     * left, sets up the new mode, and only then assigns gameMode, so the checks below still see
     * the old mode.
     */
    public final void setState(byte newState) {
        if (gameMode == newState) return;
        clearKeys();
        clearCommands();
        switch(gameMode) {
            case 7:
                campImage = null;
                cheatUnlocked = false;
                itemList.removeAllElements();
                System.gc();
                break;
            case 12:
                bannerImage = null;
                System.gc();
                break;
        }
        switch(newState) {
            case 4:
                System.gc();
                // Title images load once and stay cached across later visits.
                for (int i = 0; i < titleImages.length; i++) {
                    if (titleImages[i] == null) {
                        titleImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());
                    }
                }
                // Music is not restarted when coming from mode 5.
                if (gameMode != 5) {
                    playMusic(0, 0);
                }
                fillMenuItems((byte) 1, false);
                setCommands(Text.get(6), null);
                cursorY = 0;
                delayTimer = 1;
                break;
            case 5:
                setCommands(null, Text.get(9));
                setTextBlock(Text.get(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                break;
            case 6:
                setCommands(null, Text.get(9));
                setTextBlock(Text.get(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                break;
            case 7:
                hasSelection = true;
                if (campImage == null) {
                    campImage = loadImage("camp");
                }
                // Subtraction binds before the shift, so the camp image is centred vertically. For
                // example, a screen of 128 and an image of 60 give 34.
                menuY = (short) (screenHeight - campImage.getHeight() >> 1);
                playMusic(5, 0);
                setCommands(Text.get(6), null);
                break;
            case 8:
                playMusic(1, 1);
                int idx;
                // Maps gameState2 to a label index; 0 depends on autoPlay. State 7 and any
                // unlisted value give -1, which clears the text.
                switch(gameState2) {
                    case 0:
                        if (autoPlay) {
                            idx = 0;
                    } else {
                        idx = 1;
                        }

                        break;
                    case 1:
                        idx = 2;
                        break;
                    case 2:
                        idx = 3;
                        break;
                    case 3:
                        idx = 4;
                        break;
                    case 4:
                        idx = 5;
                        break;
                    case 5:
                        idx = 6;
                        break;
                    case 6:
                        idx = 7;
                        break;
                    case 7:
                        idx = -1;
                        break;
                    case 8:
                        idx = 8;
                        break;
                    case 9:
                        idx = 9;
                        break;
                    case 10:
                        idx = 10;
                        break;
                    default:
                        idx = -1;
                }
            setLabel(idx);
            setCommands(Text.get(8), null);
                break;
            case 10:
                setViewOffset(0, lineHeight >> 1);
                Unit.startPhase(true);
                break;
            case 11:
                hasSelection = false;
                // Music changes only when canSelect is set; mode 2 picks track 3.
                if (canSelect) {
                    if (mode == 2) {
                        playMusic(3, 0);
                } else {
                    playMusic(2, 0);
                    }
                }

                break;
            case 12:
                playMusic(4, 1);
                setViewOffset(0, 30);
                break;
            case 14:
                playMusic(5, 1);
                // Chosen so that setLabel's added 289 lands on the last string.
                setLabel(Text.strings.length - 1 - 289);
                break;
            case 17:
                buildInfoPanel();
                setCommands(null, Text.get(9));
                break;
            case 18:
                fillMenuItems((byte) 4, false);
                setCommands(null, Text.get(9));
                break;
            case 19:
                stopMusic();
                break;
            case 22:
            case 23:
                setCommands(Text.get(6), Text.get(9));
                break;
            case 26:
                Unit.place(0, 0, (byte) 2);
                Hud.push(19, 107, -1);
                Hud.push(19, 108, -1);
                Hud.push(0, 109, -1);
                break;
            case 27:
                playMusic(5, 0);
                break;
            case 28:
                setCommands(null, Text.get(9));
                setTextBlock(Text.get(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                break;
            case 29:
                if (menuScreen == null) {
                    menuScreen = new Config();
                }
                menuScreen.start(1);
                setCommands(null, Text.get(9));
                break;
            case 30:
                setCommands(Text.get(6), null);
                break;
            case 31:
                setTextBlock(Config.message, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                // Status 1 or 3 shows one command and status 2 shows two. Any other status shows
                // none, because commands were cleared above.
                if (Config.status == 1 || Config.status == 3) setCommands(Text.get(6), null);
                else if (Config.status == 2) setCommands(Text.get(6), Text.get(9));
                break;
            case 32:
                if (menuScreen == null) menuScreen = new Config();
                menuScreen.start(0);
                setCommands(null, Text.get(9));
                break;
            case 33:
                setCommands(Text.get(6), null);
                break;
        }
        // Leaving any mode except 29 to 33 saves the menu index in levelIndex and resets it to 0.
        // Those five keep the index for the next mode.
        if (gameMode != 29 && gameMode != 30 && gameMode != 32 && gameMode != 33 && gameMode != 31) {
            levelIndex = selectedIndex;
            selectedIndex = 0;
        }
        flashTimer = 0;
        // nextState keeps the previous mode for later use.
        nextState = gameMode;
        gameMode = newState;
    }
}
