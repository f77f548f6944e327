/*
 * Paints the game's camp, list, settings, scrolling-text and help screens onto a full-screen
 * canvas, with every piece of layout and selection state held in static fields shared by all
 * instances. drawBoard builds the camp screen in layers: background, unit gallery, widgets chosen
 * by currentMenu, optional text box, then message and effects. drawItemInfo and drawTable lay
 * content out as screen-wide panels placed side by side to the right, and callers slide them into
 * view by translating the Graphics. drawHud draws option rows with a value between two arrows,
 * drawList scrolls text lines with faded edges, and drawIcon is the shared icon helper.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {

    /**
     * Layout code compares this width with 128 and 176 to pick narrow-screen offsets and to centre
     * the unit gallery.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    /**
     * Horizontal anchor for centred text; drawBoard also uses centerY as the camp height when
     * campImage is missing.
     */
    private static short centerX;
    private static short centerY;

    private static Image backgroundImage2;

    private static Image[] tileImages;

    public static final byte[][] blockData;

    public static final byte[][] blockMeta;

    private static Image campImage;
    private static Image[] iconImages2;
    private static Image[] arrowImages;
    private static boolean flagA;
    private static boolean canResume;
    private static boolean flagC;
    public static boolean paused;
    private static TextResources menu;
    private static String[] menuItems;
    private static Font font;
    private static int lineHeight;
    private static int listTop;
    private static int slideOffset; // x offset of sliding detail panel, local to current item
    /**
     * drawList treats this as the exclusive bottom y of the list area: it stops at it, and lines
     * that cross it are faded.
     */
    private static int armyCount;
    /**
     * Top y of the list area; lines that start less than one line height below it are faded.
     */
    private static int listTopEdge;
    private static int visibleRows; //#lines can be drawn onscreen
    /**
     * Index of the first title line that drawList draws.
     */
    private static int scrollIndex;
    /**
     * Picks which widgets drawBoard adds below the camp area; values that no case handles add
     * none.
     */
    private static byte currentMenu;
    private static byte nextState;
    /**
     * One selection index shared by the hint labels, itemList, Unit.actionQueue and the HUD rows,
     * so it must be valid for whichever of these the current screen reads.
     */
    public static byte selectedIndex;
    /**
     * When set, the arrow images marking further panels are drawn, and the helpTopic unit uses
     * frame 0 instead of 1.
     */
    public static boolean highlighted;
    /**
     * Read by isAllowed to hide certain unit ids from the gallery.
     */
    public static byte stage;
    public static int cursorX;
    public static int cursorY;
    public static Vector candidates;
    /**
     * drawTable uses this as a panel width: values are right-aligned at colX + bonusPoints - 18,
     * and the "more" arrow sits at that x.
     */
    private static int bonusPoints;
    /**
     * drawTable compares panel edges with this value to decide whether another panel follows, so
     * it acts as the total content width.
     */
    private static int contentHeight;
    /**
     * Entries are byte arrays; element 1 of the selected entry is shown as the count stat in
     * drawItemInfo.
     */
    private static Vector itemList;
    /**
     * When set, the lists in menu 6 are hidden and a text box is overlaid at the info panel
     * position.
     */
    private static boolean confirmed;
    /**
     * Icon indices into iconImages2; drawIcon checks its index against this array's length.
     */
    private static byte[] colorCodes;
    public static int count;
    public static int counter;
    private static boolean autoPlay;

    /**
     * Top y of the camp area; the tiled fallback leaves the same margin at the bottom.
     */
    private static short campY;
    /**
     * Unit id drawn as selected in the gallery; also offsets into TextResources.strings from index
     * 132.
     */
    private static byte helpTopic;
    /**
     * Per unit id, an x,y offset added to galleryX and campY.
     */
    private static short[][] menuPositions;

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
                    drawNumber(g, 0, numberY, String.valueOf(Unit.getJobPrice(cardTypeAt(selectedIndex))));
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
                        drawNumber(g, 0, numberY, String.valueOf(Unit.getJobPrice(((byte[]) Unit.actionQueue.elementAt(selectedIndex))[0])));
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
            if (Unit.getJobType(type) == 32) {
                drawNumber(g, 20, textY + 2, sep);
            } else {
                drawNumber(g, 20, textY + 2, String.valueOf(Unit.getJobAttack(type)));
            }
            int rowY = textY + lineHeight;
            drawIcon(g, 9, rowY, colorCodes[30]);
            if (Unit.getJobType(type) == 32) {
                drawNumber(g, 20, rowY + 2, sep);
            } else {
                drawNumber(g, 20, rowY + 2, String.valueOf(Unit.getJobDefense(type)));
            }
            int colX = colW + 9;
            drawIcon(g, colX, top, colorCodes[31]);
            colX += 11;
            if (Unit.getJobType(type) == 32) {
                drawNumber(g, colX, top + 2, sep);
            } else {
                drawNumber(g, colX, top + 2, String.valueOf(Unit.getJobSpeed(type)));
            }
            rowY = top + lineHeight;
            colX = colW + 9;
            drawIcon(g, colX, rowY, colorCodes[32]);
            colX += 11;
            // A maximum range of 100 shows "-"; equal bounds show one number; otherwise "min~max",
            // e.g. "1~3".
            if (Unit.getJobMaxRange(type) == 100) {
                drawNumber(g, colX, rowY + 2, sep);
            } else if (Unit.getJobMinRange(type) == Unit.getJobMaxRange(type)) {
                drawNumber(g, colX, rowY + 2, String.valueOf(Unit.getJobMinRange(type)));
            } else {
                drawNumber(g, colX, rowY + 2,
                        new StringBuffer(String.valueOf(String.valueOf(Unit.getJobMinRange(type)))).append("~")
                        .append(String.valueOf(Unit.getJobMaxRange(type))).toString());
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
                int h = unitH;
                g.setColor(9151934);
                g.fillRect(6, rowY - (h - lineHeight >> 1) + 1, usedW, h - 2);
                g.setColor(16777215);
            }
            g.drawString(menuItems[i], 6, rowY, 20);
            // Each row is laid out right to left: right arrow at screenWidth - 6, then the value
            // text, then the left arrow placed by the text's width.
            g.drawImage(arrowImages[3], ax, rowY + yOff, 24);
            ax -= icW + 2;
            // Rows 0, 1 and 2 show string 13 or 14, chosen by flagA, canResume and flagC.
            if (i == 0) {
                if (flagA) {
                    s = TextResources.strings[13];
                } else {
                    s = TextResources.strings[14];
                }
                g.drawString(s, ax, rowY, 24);
            } else if (i == 1) {
                if (canResume) {
                    s = TextResources.strings[13];
                } else {
                    s = TextResources.strings[14];
                }
                g.drawString(s, ax, rowY, 24);
            } else if (i == 2) {
                if (flagC) {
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
        for (; i < scrollIndex + visibleRows && i < lineCount && ty < armyCount; ty += lineHeight, i++) {
            // lines partly outside the list area fade towards black
            int alpha = lineHeight;
            if (ty < listTopEdge + lineHeight) {
                alpha = ty - listTopEdge;
            } else if (ty + lineHeight > armyCount) {
                alpha = armyCount - ty;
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
     * Nothing is drawn when the index is outside colorCodes' length or when iconImages2 is null.
     */
    private static void drawIcon(Graphics g, int x, int y, int index) {
        if (index >= 0 && index < colorCodes.length) {
            if (iconImages2 == null) {
                return;
            }
            g.drawImage(iconImages2[index], x, y, 0);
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

}
