/*
 * Draws the game's menu screens on a Nokia full-screen canvas: a camp screen with unit sprites on
 * fixed slots, a stats-and-description record panel, an options list, a scrolling text list, a
 * help line and a multi-column label/value table. All state is static and shared. gameState,
 * selectedIndex, highlighted, cursor, scrollOffset, itemList and Text.lines decide what each paint
 * draws, and paintMenu dispatches on gameState to the helpers. Text.lines and itemList must be
 * filled before a record or list is painted. Positions are laid out for a 128-pixel-wide screen
 * and shifted to stay centred on wider ones.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Reference width of the layout; paintMenu centres the 128-wide button layout by half of any
    * extra width.
    */
   public static short screenWidth = 128;
   private static short screenHeight = 128;
   private static short centerX;
   private static short centerY;
   private static Image[] mapImages;
   /**
    * Six rows of four values, in identical consecutive pairs.
    */
   public static final byte[][] sizeTable = new byte[][]{{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}};
   private static Image campImage;
   private static Image[] icons = new Image[16];
   /**
    * Index 2 is drawn top-left anchored at a panel's left edge and index 3 top-right anchored at a
    * panel's right edge, marking that more panels lie to either side.
    */
   private static Image[] arrowImages2 = new Image[4];
   private static boolean firstOptionOn;
   private static boolean canvasReady;
   private static boolean firstRun = true;
   public static boolean paused = false;
   private static Text textData;
   private static String[] menuItems;
   private static Font font;
   /**
    * The assignment also initialises font, so font is set before lineHeight is computed; rows are
    * one pixel taller than the font.
    */
   private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
   private static int textY;
   private static int scrollOffset;
   private static int clipBottom;
   private static int clipTop;
   private static int visibleRows;
   private static int firstRow;
   /**
    * Starts at -1, which falls to the default case in paintMenu, so only the camp picture and
    * sprites are drawn until a state is set.
    */
   private static byte gameState = -1;
   private static byte nextScreen;
   public static byte selectedIndex;
   public static boolean highlighted;
   public static byte gameState2;
   public static int mapRows;
   public static int selectedY;
   public static Vector messages = new Vector();
   private static int panelWidth;
   private static int scrollEnd;
   private static Vector itemList = new Vector();
   private static boolean emptyList;
   /**
    * Maps logical icon slots to indexes into icons, with -1 meaning no icon. drawRecord uses
    * entries 29 to 33 for its five stat icons, and drawTable uses iconStart plus the row.
    */
   private static byte[] iconIndex = new byte[]{0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
   public static int maxCount = 999;
   private static boolean advanceOnMove = false;
   /**
    * Top edge of the camp picture and the base Y for buttonPositions; the record panel is placed
    * above it.
    */
   private static short menuY = 70;
   private static byte cursor;
   /**
    * Nine x,y pairs indexed by unit slot, relative to a 128-wide layout and to menuY; slot 0 on a
    * 128 screen lands at (55, 110).
    */
   private static short[][] buttonPositions = new short[][]{{55, 40}, {32, 46}, {78, 46}, {9, 46}, {103, 46}, {27, 59}, {85, 59}, {20, 68}, {93, 68}};

   // Returns the record id stored first in the item entry, or -1 when there is none.
   private static byte getRecordId(int index) {
      if (itemList != null && itemList.size() > 0) {
         // An index past the end gives -1, which drawRecord treats as nothing to draw.
         if (index >= itemList.size()) {
            return -1;
         }

         byte[] entry;
         return (entry = (byte[])itemList.elementAt(index))[0];
      }

      return -1;
   }

   /**
    * Paints the camp screen in layers: background fill, camp picture or tiles, the nine unit
    * sprites, the panel for the current gameState, the optional sidebar, and finally the effects
    * on top.
    */
   private void paintMenu(Graphics graphics) {
      // The record panel is two text rows plus 2 pixels tall and sits 4 pixels above menuY,
      // clamped to 0; with lineHeight 14 and menuY 70 it is 30 tall at y 36.
      int recordHeight = 2 * lineHeight + 2;
      int recordY;
      if ((recordY = menuY - recordHeight - 4) < 0) {
         recordY = 0;
      }

      clearScreen(graphics);
      graphics.setColor(13158);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int campHeight;
      // Without a camp picture, centerY stands in for its height when placing the info row below
      // it.
      if (campImage == null) {
         campHeight = centerY;
      } else {
         campHeight = campImage.getHeight();
      }

      if (campImage != null) {
         graphics.drawImage(campImage, centerX, menuY, 17);
      } else {
         // no camp picture: tile the background instead
         graphics.setClip(0, menuY, screenWidth, screenHeight - (menuY << 1));

         // Tiles are 16 pixels square; the clip is restored afterwards so the sprites and panels
         // drawn later are not cut off.
         for(int tileX = 0; tileX < screenWidth; tileX += 16) {
            for(int tileY = menuY; tileY < screenHeight - menuY; tileY += 16) {
               if (mapImages[32] != null) {
                  graphics.drawImage(mapImages[32], tileX, tileY, 0);
               }
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      int offsetX = 0;
      // On a 176-wide screen the offset is (176 - 128) >> 1 = 24.
      if (screenWidth > 128) {
         offsetX = screenWidth - 128 >> 1;
      }

      // Hidden slots are skipped; the sprite at the cursor slot is drawn selected, with the fourth
      // argument 0 while highlighted and 1 otherwise.
      for(int index = 0; index < 9; ++index) {
         Unit unit;
         if (isEntryVisible(unit = Unit.byIndex(index))) {
            int unitX = buttonPositions[unit.slot][0] + offsetX;
            int unitY = buttonPositions[unit.slot][1] + menuY;
            if (unit.slot != cursor) {
               this.drawUnitSpriteSimple(graphics, unitX, unitY, 0, unit, false);
            } else if (highlighted) {
               this.drawUnitSpriteSimple(graphics, unitX, unitY, 0, unit, true);
            } else {
               this.drawUnitSpriteSimple(graphics, unitX, unitY, 1, unit, true);
            }
         }
      }

      switch(gameState) {
      case 1: {
         int imageHeight;
         if (campImage == null) {
            imageHeight = centerY;
         } else {
            imageHeight = campImage.getHeight();
         }

         int buttonHeight = lineHeight + 2;
         int buttonY;
         // The button row sits 2 pixels below the picture, but is pulled up to stay inside the
         // screen: menuY 70, picture 64 and buttonHeight 15 give 136, which is too low, so buttonY
         // becomes 128 - 2 - 15 = 111.
         if ((buttonY = menuY + imageHeight + 2) + buttonHeight + 2 > screenHeight) {
            buttonY = screenHeight - 2 - buttonHeight;
         }

         // Button 0 is flush left and button 1 is centred, nudged 5 right on small screens. Button
         // 2 is right-aligned but sized from button 0's text, 10 narrower on small screens.
         for(int button = 0; button < 3; ++button) {
            int textWidth = font.stringWidth(textData.buttons[button]);
            int buttonX;
            if (button == 0) {
               buttonX = 0;
            } else if (button == 1) {
               buttonX = centerX - (textWidth + 2 >> 1);
               if (screenWidth <= 128) {
                  buttonX += 5;
               }
            } else {
               textWidth = font.stringWidth(textData.buttons[0]);
               if (screenWidth <= 128) {
                  textWidth -= 10;
               }

               buttonX = screenWidth - textWidth - 2;
            }

            if (button == selectedIndex) {
               drawLabel(graphics, textData.buttons[button], buttonX, buttonY, textWidth + 2, buttonHeight + 2, true);
            } else {
               drawLabel(graphics, textData.buttons[button], buttonX, buttonY, textWidth + 2, buttonHeight + 2, false);
            }
         }
         break;
      }
      case 2:
      case 10:
         drawLists(graphics);
         break;
      case 3: {
         // The lists are left out once advanceOnMove is set; the label and money row is still
         // shown.
         if (!advanceOnMove) {
            drawLists(graphics);
         }

         int infoY = campHeight + menuY + 2;
         drawLabel(graphics, textData.buttons[0], 5, menuY + campHeight + 2, font.stringWidth(textData.buttons[0]) + 2, lineHeight + 2, true);
         // Money is right-aligned by subtracting its measured width from the screen width.
         drawNumber(graphics, screenWidth - measureNumber(String.valueOf(Unit.money)), infoY, String.valueOf(Unit.money));
         break;
      }
      case 5: {
         drawLists(graphics);
         // The record continues to the right in panels one screen wide, so shifting the origin by
         // -scrollOffset scrolls them. The shift is undone and the clip reset afterwards, because
         // drawRecord widens the clip.
         graphics.translate(-scrollOffset, 0);
         drawRecord(graphics, getRecordId(selectedIndex), 0, recordY, screenWidth, recordHeight);
         graphics.translate(scrollOffset, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int infoY = campHeight + menuY + 2;
         drawNumber(graphics, screenWidth - measureNumber(String.valueOf(Unit.money)), infoY, String.valueOf(Unit.money));
         // The selected record's price goes on the left of the info row and money on the right.
         drawNumber(graphics, 0, infoY, String.valueOf(Unit.priceOf(getRecordId(selectedIndex))));
         break;
      }
      case 6: {
         if (!emptyList) {
            drawLists(graphics);
         }

         graphics.translate(-scrollOffset, 0);
         drawRecord(graphics, getRecordId(selectedIndex), 0, recordY, screenWidth, recordHeight);
         graphics.translate(scrollOffset, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int infoY = campHeight + menuY + 2;
         drawNumber(graphics, screenWidth - measureNumber(String.valueOf(Unit.money)), infoY, String.valueOf(Unit.money));
         // The price is read from Unit.entries at selectedIndex, and only when that list is
         // non-empty, so an empty list shows no price.
         if (Unit.entries.size() > 0) {
            drawNumber(graphics, 0, infoY, String.valueOf(Unit.priceOf(((byte[])Unit.entries.elementAt(selectedIndex))[0])));
         }
         break;
      }
      case 8:
         drawLists(graphics);
         // Money is shown here only when the pending screen is 5.
         if (nextScreen == 5) {
            int infoY = campHeight + menuY + 2;
            drawNumber(graphics, screenWidth - measureNumber(String.valueOf(Unit.money)), infoY, String.valueOf(Unit.money));
         }
         break;
      case 11:
         // States 11 and 12 draw the same screen and differ only in which of the two bottom labels
         // is highlighted; the right label's text depends on cursor.
         drawLists(graphics);
         graphics.translate(-scrollOffset, 0);
         drawRecord(graphics, getRecordId(selectedIndex), 0, recordY, screenWidth, recordHeight);
         graphics.translate(scrollOffset, 0);
         drawLabel(graphics, Text.get(45), 0, menuY + campHeight, 50, lineHeight + 2, true);
         drawLabel(graphics, Text.strings[132 + cursor], screenWidth - 50, menuY + campHeight, 50, lineHeight + 2, false);
         break;
      case 12:
         drawLists(graphics);
         graphics.translate(-scrollOffset, 0);
         drawRecord(graphics, getRecordId(selectedIndex), 0, recordY, screenWidth, recordHeight);
         graphics.translate(scrollOffset, 0);
         drawLabel(graphics, Text.get(45), 0, menuY + campHeight, 50, lineHeight + 2, false);
         drawLabel(graphics, Text.strings[132 + cursor], screenWidth - 50, menuY + campHeight, 50, lineHeight + 2, true);
         break;
      case 13:
      case 14:
      case 15: {
         int infoY = campHeight + menuY + 2;
         drawLabel(graphics, textData.buttons[0], 5, menuY + campHeight + 2, font.stringWidth(textData.buttons[0]) + 2, lineHeight + 2, true);
         drawNumber(graphics, screenWidth - measureNumber(String.valueOf(Unit.money)), infoY, String.valueOf(Unit.money));
         break;
      }
      default:
         break;
      }

      // The sidebar uses the same y and height as the record panel.
      if (emptyList) {
         drawSidebar(graphics, 0, recordY, recordHeight);
      }

      this.paintEffects(graphics);
      this.paintEffectQueue(graphics);
   }

   /**
    * Draws one record as a row of panels, each width wide. The first holds stats and the later
    * ones hold Text.lines two per panel, so the caller must translate by scrollOffset to scroll
    * through them. Ids below 41 get five stats; other ids show only their count.
    */
   private void drawRecord(Graphics graphics, byte recordId, int x, int y, int width, int height) {
      if (recordId < 0) {
         return;
      }

      // Three stat columns inside 3-pixel margins; a 128-wide panel gives columns of 40.
      int columnWidth = (width - 6) / 3;
      int firstLine = 0;
      String dash = "-";
      drawBox(graphics, 0, y, width, height);
      int textX = 3;
      int textLineY;
      int top = textLineY = y + 1;
      int length;
      if (recordId < 41 && recordId >= 0) {
         // The right-edge arrow appears only when a description exists and the panel is
         // highlighted.
         if (!Text.lines[0].equals("") && highlighted) {
            graphics.drawImage(arrowImages2[3], width + 0, textLineY, 24);
         }

         // Each stat is an icon at the column start with its number 11 pixels to the right, 2
         // pixels lower.
         drawIcon(graphics, 3, textLineY, iconIndex[29]);
         // Records of type 32 show a dash instead of attack, defense and speed.
         if (Unit.typeOf(recordId) == 32) {
            drawNumber(graphics, 14, textLineY + 2, dash);
         } else {
            drawNumber(graphics, 14, textLineY + 2, String.valueOf(Unit.attackOf(recordId)));
         }

         int secondRowY = textLineY + lineHeight;
         drawIcon(graphics, 3, secondRowY, iconIndex[30]);
         if (Unit.typeOf(recordId) == 32) {
            drawNumber(graphics, 14, secondRowY + 2, dash);
         } else {
            drawNumber(graphics, 14, secondRowY + 2, String.valueOf(Unit.defenseOf(recordId)));
         }

         int middleX = columnWidth + 3;
         int middleY = top;
         drawIcon(graphics, middleX, middleY, iconIndex[31]);
         middleX += 11;
         if (Unit.typeOf(recordId) == 32) {
            drawNumber(graphics, middleX, middleY + 2, dash);
         } else {
            drawNumber(graphics, middleX, middleY + 2, String.valueOf(Unit.speedOf(recordId)));
         }

         int rangeY = middleY + lineHeight;
         int rangeX = columnWidth + 3;
         drawIcon(graphics, rangeX, rangeY, iconIndex[32]);
         rangeX += 11;
         // A maximum of 100 shows a dash, equal bounds show one number, and otherwise a range such
         // as "2~5" is shown.
         if (Unit.maxDamageOf(recordId) == 100) {
            drawNumber(graphics, rangeX, rangeY + 2, dash);
         } else if (Unit.minDamageOf(recordId) == Unit.maxDamageOf(recordId)) {
            drawNumber(graphics, rangeX, rangeY + 2, String.valueOf(Unit.minDamageOf(recordId)));
         } else {
            drawNumber(graphics, rangeX, rangeY + 2, new StringBuffer().append(String.valueOf(Unit.minDamageOf(recordId))).append("~").append(String.valueOf(Unit.maxDamageOf(recordId))).toString());
         }

         int countX = 3 + columnWidth * 2;
         int countY = top;
         drawIcon(graphics, countX, countY, iconIndex[33]);
         countX += 11;
         // The count comes from itemList at selectedIndex rather than from recordId, so
         // selectedIndex must index itemList.
         drawNumber(graphics, countX, countY + 2, String.valueOf(((byte[])itemList.elementAt(selectedIndex))[1]));
         textX = width + 3;
         textLineY = top;
         // An empty first line means the record has no description, and no further panels are
         // drawn.
         if (Text.lines[0].equals("")) {
            return;
         }

         length = Text.lines.length;
         firstLine = 0;
      } else {
         length = Text.lines.length;
         drawIcon(graphics, 3, textLineY, iconIndex[33]);
         textX += 11;
         byte[] entry;
         // A count of zero or less is shown as a dash.
         if ((entry = (byte[])itemList.elementAt(selectedIndex))[1] <= 0) {
            drawNumber(graphics, 14, textLineY + 2, dash);
         } else {
            drawNumber(graphics, 14, textLineY + 2, String.valueOf(entry[1]));
         }

         if (Text.lines[0].equals("")) {
            return;
         }

         // A description of at most one line fits under the count in the first panel, so no second
         // panel is drawn.
         if (length <= 1) {
            int lineY = top + lineHeight;

            for(int line = 0; line < length; ++line) {
               graphics.drawString(Text.lines[line], 3, lineY, 0);
            }

            return;
         }

         if (length > 1) {
            if (highlighted) {
               graphics.drawImage(arrowImages2[3], width + 0, textLineY, 24);
            }

            int lineY = top + lineHeight;
            if (Text.lines[0] != null) {
               graphics.drawString(Text.lines[0], 3, lineY, 0);
            }

            textX = width + 3;
            textLineY = top;
            firstLine = 1;
         }
      }

      // The clip is widened so panels beyond the right edge, brought into view by the caller's
      // translate, are not cut; paintMenu resets it afterwards.
      graphics.setClip(0, 0, 10000, 10000);
      int linesDrawn = 0;
      int linesInColumn = 0;
      drawBox(graphics, width + 0, y, width, height);
      if (highlighted) {
         graphics.drawImage(arrowImages2[2], width + 0, textLineY, 20);
      }

      // the remaining description lines go two per panel to the right
      for(int line = firstLine; line < length; ++line) {
         // Every two lines a new panel opens at width + (linesDrawn >> 1) * width; after 2 lines
         // this is 2 * width, the third panel.
         if (length - firstLine - linesDrawn >= 1 && linesInColumn == 2) {
            int panelX = 0 + (linesDrawn >> 1) * width + width;
            if (highlighted) {
               graphics.drawImage(arrowImages2[3], panelX, top, 24);
            }

            drawBox(graphics, panelX, y, width, height);
            if (highlighted) {
               graphics.drawImage(arrowImages2[2], panelX, top, 20);
            }

            textX = panelX + 3;
            textLineY = top;
            linesInColumn = 0;
         }

         graphics.drawString(Text.lines[line], textX, textLineY, 0);
         textLineY += lineHeight;
         ++linesDrawn;
         ++linesInColumn;
      }
   }

   /**
    * gameState2 hides slots: 1 hides 4 and 5, 2 hides 6, 4 hides 7 and 6 hides 8. Any other value
    * shows all nine, and a null unit is never shown.
    */
   private static boolean isEntryVisible(Unit unit) {
      if (unit == null) {
         return false;
      } else {
         if (gameState2 == 1) {
            if (unit.slot == 4 || unit.slot == 5) {
               return false;
            }
         } else if (gameState2 == 2) {
            if (unit.slot == 6) {
               return false;
            }
         } else if (gameState2 == 4) {
            if (unit.slot == 7) {
               return false;
            }
         } else if (gameState2 == 6 && unit.slot == 8) {
            return false;
         }

         return true;
      }
   }

   private static void drawOptions(Graphics graphics) {
      if (menuItems == null) {
         return;
      }

      clearScreen(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      fillFrame(graphics, 0, 0, screenWidth, screenHeight);
      int itemHeight;
      // Four equal rows share the height less a 3-pixel margin and 20 spare, capped at 40; a 128
      // screen gives (128 - 23) / 4 = 26.
      if ((itemHeight = (screenHeight - 3 - 20) / 4) > 40) {
         itemHeight = 40;
      }

      int itemWidth = screenWidth - 6;
      // The title frame is drawn only on screens taller than 115.
      if (screenHeight > 115) {
         fillFrame(graphics, 3, 3, itemWidth, itemHeight);
      }

      graphics.setColor(16777215);
      String valueText = Text.strings[3];
      graphics.drawString(Text.strings[3], centerX, 3 + (itemHeight - lineHeight >> 1), 17);
      int gap;
      // The leftover height is split into three gaps, clamped at 0; with 128 and 26 it is (128 -
      // 104 - 3) / 3 = 7, so the first item sits at 36.
      if ((gap = (screenHeight - (itemHeight << 2) - 3) / 3) < 0) {
         gap = 0;
      }

      int itemY = itemHeight + 3 + gap;
      int leftArrowWidth = arrowImages2[2].getWidth();
      int rightArrowWidth = arrowImages2[3].getWidth();
      int arrowOffset = lineHeight - rightArrowWidth >> 1;

      for(int item = 0; item < menuItems.length; ++item) {
         graphics.setColor(16777215);
         int rightX = screenWidth - 3;
         if (item == selectedIndex) {
            int barHeight = itemHeight;
            graphics.setColor(9151934);
            // The selection bar is centred on the text row and inset by one pixel at top and
            // bottom.
            graphics.fillRect(3, itemY - (barHeight - lineHeight >> 1) + 1, itemWidth, barHeight - 2);
            graphics.setColor(16777215);
         }

         graphics.drawString(menuItems[item], 3, itemY, 20);
         graphics.drawImage(arrowImages2[3], rightX, itemY + arrowOffset, 24);
         // Each row draws its value right-aligned just left of the right arrow, then the left
         // arrow just left of the value. Items past 2 draw no value, and their left arrow uses the
         // previous row's valueText width.
         int valueX = rightX - (leftArrowWidth + 2);
         if (item == 0) {
            if (firstOptionOn) {
               valueText = Text.strings[13];
            } else {
               valueText = Text.strings[14];
            }

            graphics.drawString(valueText, valueX, itemY, 24);
         } else if (item == 1) {
            if (canvasReady) {
               valueText = Text.strings[13];
            } else {
               valueText = Text.strings[14];
            }

            graphics.drawString(valueText, valueX, itemY, 24);
         } else if (item == 2) {
            if (firstRun) {
               valueText = Text.strings[13];
            } else {
               valueText = Text.strings[14];
            }

            graphics.drawString(valueText, valueX, itemY, 24);
         }

         int leftArrowX = valueX - (font.stringWidth(valueText) + 2);
         graphics.drawImage(arrowImages2[2], leftArrowX, itemY + arrowOffset, 24);
         itemY += gap + itemHeight;
      }
   }

   /**
    * Draws Text.lines from firstRow, starting at textY. It stops after visibleRows rows, at the
    * end of the lines, or once a row starts at or below clipBottom.
    */
   private static void drawList(Graphics graphics) {
      fillBackground(graphics, 0);
      if (Text.lines == null) {
         return;
      }

      int length = Text.lines.length;
      int lineY = textY;
      int row = firstRow;

      for(; row < firstRow + visibleRows && row < length && lineY < clipBottom; lineY += lineHeight, row++) {
         int visibleHeight = lineHeight;
         // A row within one lineHeight of clipTop, or crossing clipBottom, counts only its visible
         // pixels; with lineHeight 14, a row 5 pixels below clipTop has 5 of 14 visible.
         if (lineY < clipTop + lineHeight) {
            visibleHeight = lineY - clipTop;
         } else if (lineY + lineHeight > clipBottom) {
            visibleHeight = clipBottom - lineY;
         }

         // lines cut by the clip edges fade towards black
         int color;
         if (visibleHeight < lineHeight) {
            color = blendColor(0, 16777215, visibleHeight, lineHeight);
         } else {
            color = 16777215;
         }

         graphics.setColor(color);
         graphics.drawString(Text.lines[row], centerX, lineY, 17);
      }
   }

   private static void drawHelp(Graphics graphics) {
      clearScreen(graphics);
      graphics.setColor(16777215);
      // Anchored bottom-left at the bottom edge of the screen.
      graphics.drawString(Text.get(20), 0, screenHeight, 36);
   }

   private static void drawIcon(Graphics graphics, int x, int y, int icon) {
      // Negative slots, the -1 entries of iconIndex, draw nothing, and neither does a missing
      // icons array.
      if (icon >= 0 && icon < iconIndex.length) {
         if (icons == null) {
            return;
         }

         graphics.drawImage(icons[icon], x, y, 0);
      }
   }

   /**
    * Lays label/value rows into framed columns of width, starting new columns to the right as each
    * fills. Row 0 of labels is a centred cyan title with no value, and row n uses values[n - 1],
    * right-aligned inside panelWidth. With hideZeros, values are parsed as integers and zeros are
    * left blank.
    */
   private void drawTable(Graphics graphics, String[] labels, String[] values, int iconStart, boolean showIcons, boolean unusedFlag, boolean hideZeros, int unusedX, int y, int width, int height) {
      if (labels != null && values != null) {
         int length = labels.length;
         int column = 0;
         int usedHeight = 0;
         int rowY = y + 3;
         int columnX = 3;
         fillFrame(graphics, 0, y, width, height);
         // The right arrow marks that the content, scrollEnd wide, extends past the first panel.
         if (highlighted && scrollEnd > panelWidth) {
            graphics.drawImage(arrowImages2[3], 0 + panelWidth, y, 24);
         }

         graphics.setColor(255, 255, 255);

         for(int row = 0; row < length; ++row) {
            // A row must fit within height - 6. With height 60 and lineHeight 14, a fourth row
            // needs 42 + 14 = 56 > 54, so each column holds three rows.
            if (usedHeight + lineHeight > height - 6) {
               // column full: start the next one and repeat this row there
               usedHeight = 0;
               ++column;
               columnX = column * width;
               // The row index is stepped back so the row that did not fit is drawn at the top of
               // the new column.
               --row;
               fillFrame(graphics, columnX, y, width, height);
               graphics.setColor(255, 255, 255);
               columnX += 3;
               rowY = y + 3;
               if (highlighted) {
                  graphics.drawImage(arrowImages2[2], columnX - 3, y, 20);
                  if (columnX - 3 + panelWidth < scrollEnd) {
                     graphics.drawImage(arrowImages2[3], columnX - 3 + panelWidth, y, 24);
                  }
               }
            } else {
               if (showIcons) {
                  // Icons come from iconIndex at row + iconStart, so that sum must stay within
                  // iconIndex for every row.
                  drawIcon(graphics, columnX, rowY, iconIndex[row + iconStart]);
               }

               if (row == 0) {
                  graphics.setColor(0, 255, 255);
                  graphics.drawString(labels[row], centerX, rowY, 17);
               } else {
                  graphics.setColor(255, 255, 255);
                  graphics.drawString(labels[row], columnX + 11, rowY, 20);
               }

               if (row != 0) {
                  int valueIndex = row - 1;
                  if (!hideZeros || Integer.parseInt(values[valueIndex]) != 0) {
                     graphics.drawString(values[valueIndex], columnX + panelWidth - 6, rowY, 24);
                  }
               }

               rowY += lineHeight;
               usedHeight += lineHeight;
            }
         }
      }
   }
}
