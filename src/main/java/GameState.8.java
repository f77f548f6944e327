/*
 * Runs the game's full-screen canvas as a state machine. setState frees what the state being left
 * loaded, prepares the state being entered, and records the previous state and menu selection.
 * openDialog does the same for the camp dialogs shown over it. Shared static fields hold the
 * wrapped-text layout, the paging geometry of the info and item screens, and the map read by
 * loadMap. Side tests, range marking and target search work on Unit's list, and buildStatTexts
 * fills the string arrays the info pages draw. Font and lineHeight must be set before any layout
 * helper runs, because they divide by lineHeight.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
   /**
    * Also serves as the page height for the info and item scrolling, since the layout helpers copy
    * it into pageHeight.
    */
   public static short screenWidth = 128;
   private static short screenHeight = 128;
   private static Image introImage;
   private static Image panelImage;
   private static Image[] iconImages;
   private static Image cursorImage;
   private static Image[] tileImages;
   private static Image frameImage;
   private static Image resultImage;
   public static final byte[][] moveCosts;
   public static final byte[][] terrainBonus;
   private static Image campImage;
   private static Image[] titleImages;
   public static boolean paused;
   private static TextResources texts;
   private static String[] menuItems;
   private static Font font;
   private static int lineHeight;
   private static int textY;
   private static int scrollOffset;
   private static int textBottom;
   private static int textTop;
   private static int visibleLines;
   private static int firstLine;
   private static int textWidth;
   private static byte previousState;
   public static byte state;
   /**
    * Camp dialog type now shown. previousDialog keeps the one before it so that dialog 8 can pick
    * its confirmation text.
    */
   private static byte dialog;
   private static byte previousDialog;
   public static byte selection;
   /**
    * Receives the selection of the state being left whenever setState switches to a state outside
    * 29 to 33.
    */
   private static byte savedSelection;
   /**
    * Frame counter, reset to 0 on every state or dialog change.
    */
   private static int tick;
   private static boolean itemChosen;
   public static byte chapter;
   private static byte battleResult;
   /**
    * Indexed [row][column]. Filled by loadMap together with mapWidth and mapHeight.
    */
   private static byte[][] mapTiles;
   public static int mapHeight;
   public static int mapWidth;
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   private static boolean slidingIn;
   private static boolean slidingBack;
   /**
    * Starts at screenWidth for a slide-in and at 0 for a slide-back. slideFrame restarts at 0 in
    * both cases.
    */
   private static int slideX;
   private static int slideFrame;
   private static int infoColumn;
   private static int infoRow;
   /**
    * Height reserved for the panel under the unit info list. openUnitInfo makes it at least 43.
    */
   private static int infoPanelHeight;
   private static int viewHeight;
   /**
    * Scroll geometry shared by unit info and item descriptions. contentHeight is the total height,
    * pageHeight the step of one page, and viewHeight the visible area.
    */
   private static int pageHeight;
   private static int contentHeight;
   private static boolean pageTurning;
   private static boolean scrolling;
   private static int scrollDirection;
   /**
    * Set while a page move is still animating, so that further key presses are ignored until the
    * move lands.
    */
   private static boolean scrollLocked;
   private static int scrollProgress;
   private static String[] attributeTexts;
   private static String[] combatTexts;
   private static String[] itemCountTexts;
   private static String[] itemNames;
   private static Vector itemList;
   private static byte selectedItem;
   private static boolean showingMessage;
   private static boolean inCamp;
   public static int turnCount;
   private static NetworkGameClient client;
   private static int menuMode;
   private static boolean musicEnabled;
   /**
    * True when the last setText wrapped to more lines than its visible-line limit.
    */
   private static boolean textOverflows;
   private static boolean introSeen;
   private static short campY;
   private static byte campChoice;
   private static Unit dialogUnit;
   private static int gridColumn;
   private static int gridRow;
   /**
    * Indexed [gridRow][gridColumn]. The value of the cell under the cursor becomes campChoice.
    */
   private static byte[][] campGrid;
   public static Command menuCommand;

   // Side 2 is the enemy; hostile asks for units on the other side, otherwise for units on the same side.
   private static boolean isValidTarget(Unit unit, Unit other, boolean hostile) {
      // A unit on sides 0 and 1 targets only side 2 when hostile, and side 2 targets anything not
      // on side 2. An unknown side falls through to false.
      if(hostile) {
         switch(unit.side) {
         case 0:
            if(other.side == 2) {
               return true;
            }
            return false;
         case 1:
            if(other.side == 2) {
               return true;
            }
            return false;
         case 2:
            if(other.side != 2) {
               return true;
            }
            return false;
         default:
            break;
         }
      } else {
         // The non-hostile branch gives the same answers as isAlly.
         switch(unit.side) {
         case 0:
            if(other.side != 2) {
               return true;
            }
            return false;
         case 1:
            if(other.side != 2) {
               return true;
            }
            return false;
         case 2:
            if(other.side == 2) {
               return true;
            }
            return false;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Sides 0 and 1 count as one team against side 2. Any other side value is allied with no one.
    */
   public static final boolean isAlly(Unit unit, Unit other) {
      switch(unit.side) {
      case 0:
         if(other.side != 2) {
            return true;
         }
         return false;
      case 1:
         if(other.side != 2) {
            return true;
         }
         return false;
      case 2:
         if(other.side == 2) {
            return true;
         }
         return false;
      default:
         return false;
      }
   }

   // Marks every free cell whose Manhattan distance from (x, y) lies between minDistance and maxDistance.
   private static void markRange(byte[][] grid, int x, int y, int minDistance, int maxDistance) {
      // The search box is the square of half-width maxDistance around (x, y), clamped to the map.
      // The diamond test below then trims it. For example, x=1, y=1, max 2 on a 10×10 map scans
      // columns and rows 0 to 3.
      int left = x - maxDistance;
      if(left < 0) {
         left = 0;
      }

      int top = y - maxDistance;
      if(top < 0) {
         top = 0;
      }

      int right = x + maxDistance;
      if(right >= mapWidth) {
         right = mapWidth - 1;
      }

      int bottom = y + maxDistance;
      if(bottom >= mapHeight) {
         bottom = mapHeight - 1;
      }

      for(int column = left; column <= right; ++column) {
         for(int row = top; row <= bottom; ++row) {
            int distance = Math.abs(column - x) + Math.abs(row - y);
            // Only cells holding 0 or a negative value are overwritten with 127. Positive cells
            // keep their value.
            if(distance >= minDistance && distance <= maxDistance && grid[row][column] <= 0) {
               grid[row][column] = 127;
            }
         }
      }

   }

   /**
    * Walks all of Unit.units in list order and returns the living units that pass isValidTarget
    * for the given side relation. The result is empty when none qualify.
    */
   private Vector findTargets(Unit unit, boolean hostile) {
      Vector result = new Vector();
      int count = Unit.units.size();

      for(int i = 0; i < count; ++i) {
         Unit other = (Unit)Unit.units.elementAt(i);
         if(isValidTarget(unit, other, hostile) && other.alive) {
            result.addElement(other);
         }
      }

      return result;
   }

   /**
    * The flag is not read.
    */
   private static boolean selectNextUnit(boolean ignored) {
      // For a side-0 current unit, searches slots after it up to index 8, then wraps to the slots
      // before it. Dead units, missing units and units with status 7 are skipped. Returns false
      // when no other slot qualifies, and the current unit itself is never rechecked.
      if(Unit.current != null && Unit.current.side == 0) {
         byte currentIndex = Unit.current.index;

         for(int i = currentIndex + 1; i < 9; ++i) {
            Unit unit = Unit.get(i);
            if(unit != null && unit.alive && unit != null && !unit.hasStatus((byte)7)) {
               Unit.current = unit;
               Unit.select(unit);
               return true;
            }
         }

         for(int i = 0; i < currentIndex; ++i) {
            Unit unit = Unit.get(i);
            if(unit != null && unit.alive && unit != null && !unit.hasStatus((byte)7)) {
               Unit.current = unit;
               Unit.select(unit);
               return true;
            }
         }

         return false;
      }

      // When there is no current unit, or it belongs to another side, slot 0 becomes current and
      // selected unconditionally.
      Unit.select(Unit.current = Unit.get(0));
      return true;
   }

   private static void startSlideIn() {
      slidingIn = true;
      slideX = screenWidth;
      slideFrame = 0;
   }

   private static void startSlideBack() {
      slidingBack = true;
      slideX = 0;
      slideFrame = 0;
   }

   private void openUnitInfo() {
      Unit unit = Unit.current;
      if(unit == null) {
         return;
      }

      // The panel is the larger of 43 and two text lines plus 18. For lineHeight 13 this gives 44.
      infoPanelHeight = 43;
      if(43 < (lineHeight << 1) + 18) {
         infoPanelHeight = (lineHeight << 1) + 18;
      }

      infoRow = 0;
      infoColumn = 0;
      pageTurning = false;
      scrolling = false;
      int weaponCount = unit.weapons.size();
      int itemCount = unit.items.size();
      // Slot 0 holds a fixed heading, followed by weapon names and then item names. Both lists
      // store the name as entry[0] offset by 166 in the string table.
      itemNames = new String[weaponCount + itemCount + 1];
      itemNames[0] = TextResources.text(26);

      for(int i = 0; i < weaponCount; ++i) {
         byte[] entry = (byte[])unit.weapons.elementAt(i);
         itemNames[i + 1] = TextResources.strings[entry[0] + 166];
      }

      for(int i = 0; i < itemCount; ++i) {
         byte[] entry = (byte[])unit.items.elementAt(i);
         itemNames[i + 1 + weaponCount] = TextResources.strings[entry[0] + 166];
      }

      buildStatTexts((byte)1, Unit.current);
      buildStatTexts((byte)0, Unit.current);
      buildStatTexts((byte)2, Unit.current);
      // List type 2 sizes the scroll area from itemNames, within the space left above the info
      // panel.
      layoutList(-1, screenHeight - infoPanelHeight, 0);
   }

   /**
    * Page 1 fills attributeTexts with base stats, page 0 fills combatTexts, page 2 fills
    * itemCountTexts, and pages 3 and 4 fill attributeTexts or combatTexts with a forecast against
    * unit.target. Any other page leaves every array unchanged.
    */
   private static void buildStatTexts(byte page, Unit unit) {
      if(unit == null) {
         return;
      }

      Vector values = new Vector();
      if(page == 1) {
         values.addElement(String.valueOf(unit.level));
         values.addElement(String.valueOf(unit.hp));
         values.addElement(String.valueOf(unit.maxHp));
         values.addElement(String.valueOf(unit.strength));
         values.addElement(String.valueOf(unit.defense));
         values.addElement(String.valueOf(unit.speed));
         values.addElement(String.valueOf(unit.luck));
         attributeTexts = new String[values.size()];
         values.copyInto(attributeTexts);
         return;
      }

      if(page == 0) {
         byte weapon = unit.weapon;
         // Attack type 2 has no attack or hit value, so both show "-".
         if(unit.attackType() == 2) {
            values.addElement("-");
            values.addElement("-");
         } else {
            values.addElement(String.valueOf(Unit.attack(unit)));
            values.addElement(String.valueOf(Unit.hitRate(unit)));
         }

         values.addElement(String.valueOf(Unit.armor(unit)));
         values.addElement(String.valueOf(Unit.evasion(unit)));
         // Range shows one number when min equals max, "-" when max is 100, and otherwise
         // "min~max", for example "1~2".
         if(Unit.minRange(weapon) == Unit.maxRange(weapon)) {
            values.addElement(String.valueOf(Unit.minRange(weapon)));
         } else if(Unit.maxRange(weapon) == 100) {
            values.addElement("-");
         } else {
            values.addElement(String.valueOf(Unit.minRange(weapon)) + "~" + String.valueOf(Unit.maxRange(weapon)));
         }

         combatTexts = new String[values.size()];
         values.copyInto(combatTexts);
         return;
      }

      if(page == 2) {
         int weaponCount = unit.weapons.size();
         int itemCount = unit.items.size();

         for(int i = 0; i < weaponCount; ++i) {
            // Index 1 of each weapon or item entry is the count shown next to its name. Weapons
            // come first, matching the order of itemNames.
            values.addElement(String.valueOf(((byte[])unit.weapons.elementAt(i))[1]));
         }

         for(int i = 0; i < itemCount; ++i) {
            values.addElement(String.valueOf(((byte[])unit.items.elementAt(i))[1]));
         }

         itemCountTexts = new String[values.size()];
         values.copyInto(itemCountTexts);
         return;
      }

      if(page == 3 || page == 4) {
         // Pages 3 and 4 dereference unit.target, so a target must be set before they are
         // requested.
         Unit target = unit.target;
         int targetType = target.attackType();
         int damage = Unit.damage(unit, target);
         int attack;
         // The attack shown is chosen by the target's attack type. Type 2 shows 0, and types other
         // than 0, 1 and 2 use magicAttack.
         switch(targetType) {
         case 0:
         case 1:
            attack = Unit.physicalAttack(unit);
            break;
         case 2:
            attack = 0;
            break;
         default:
            attack = Unit.magicAttack(unit);
            break;
         }

         int hitRate = Unit.hitRate(unit);
         int hitChance;
         switch(unit.attackType()) {
         case 0:
         case 1:
            hitChance = Unit.hitChance(unit, false);
            break;
         case 2:
            hitChance = Unit.magicHitChance(unit, false);
            break;
         default:
            hitChance = Unit.magicHitChance(unit, false);
            break;
         }

         int critical = Unit.criticalRate(unit);
         values.addElement(String.valueOf(hitChance));
         values.addElement(String.valueOf(attack));
         values.addElement(String.valueOf(damage));
         values.addElement(String.valueOf(hitRate));
         values.addElement(String.valueOf(critical));
         if(page == 3) {
            attributeTexts = new String[values.size()];
            values.copyInto(attributeTexts);
            return;
         }

         if(page == 4) {
            combatTexts = new String[values.size()];
            values.copyInto(combatTexts);
         }
      }

   }

   // Computes the scrollable height of a list: 0 = help lines, 1 = about lines, 2 = item names.
   private static void layoutList(int unused, int height, int listType) {
      // A negative list type leaves all scroll geometry unchanged. Callers must pass at least 0
      // for anything to be laid out.
      if(listType < 0) {
         return;
      }

      pageHeight = screenWidth;
      // A height of -1 means the whole screen is used as the view.
      if(height == -1) {
         viewHeight = screenHeight;
      } else {
         viewHeight = height;
      }

      int count = 0;
      if(listType == 0) {
         count = texts.helpLines.length;
      } else if(listType == 1) {
         count = texts.aboutLines.length;
      } else if(listType == 2) {
         count = itemNames.length;
      }

      int pages;
      // Lines per page are (viewHeight - 18) / lineHeight, rounded up to whole pages, and each
      // page is pageHeight tall. Example: viewHeight 100 and lineHeight 13 give 6 lines per page.
      // 14 lines then need 3 pages, so contentHeight is 3 × 128 = 384. The per-page count must be
      // at least 1, or the modulo throws ArithmeticException.
      if(count % ((viewHeight - 18) / lineHeight) != 0) {
         pages = count / ((viewHeight - 18) / lineHeight) + 1;
      } else {
         pages = count / ((viewHeight - 18) / lineHeight);
      }

      contentHeight = pages * pageHeight;
   }

   private static void loadMap(int mapIndex) throws IOException {
      // The stream holds a width byte, a height byte, then one tile byte per cell in row-major
      // order.
      DataInputStream stream = new DataInputStream(newStream("m" + mapIndex));
      mapWidth = stream.readByte();
      mapHeight = stream.readByte();
      mapTiles = null;
      mapTiles = new byte[mapHeight][mapWidth];
      // The movement map is reallocated to the same size, so it always matches the loaded map's
      // dimensions.
      Unit.moveMap = new byte[mapHeight][mapWidth];

      for(int row = 0; row < mapHeight; ++row) {
         for(int column = 0; column < mapWidth; ++column) {
            mapTiles[row][column] = stream.readByte();
         }
      }

      // Each tile is 24 pixels square. A 10×8 map gives 240×192 pixels.
      mapPixelWidth = mapWidth * 24;
      mapPixelHeight = mapHeight * 24;
      stream.close();
   }

   private static void loadUnits(int mapIndex) throws IOException {
      DataInputStream stream = new DataInputStream(newStream("p" + mapIndex));
      Unit.load(stream);
      stream.close();
   }

   private static boolean isSelected(int textIndex) {
      // Matches by text rather than by position, so the answer holds whatever order buildMenu
      // used.
      return menuItems[selection].equals(TextResources.strings[textIndex]);
   }

   private static void moveSelection(int count, int delta) {
      // Adding count before taking the remainder keeps a step of -1 from going negative. With 3
      // items, selection 0 and delta -1, (0 + 3 - 1) % 3 = 2. delta must not be below -count.
      selection = (byte)((selection + count + delta) % count);
   }

   private void moveMenuSelection(int delta) {
      moveSelection(menuItems.length, delta);
   }

   private static void buildMenu(byte menu, boolean ignored) {
      Vector items = new Vector();
      // Menu 1 takes the main menu entries and menu 4 the options entries. Any other value leaves
      // menuItems empty.
      switch(menu) {
      case 1:
         {
            int length = texts.mainMenu.length;
            for(int i = 0; i < length; ++i) {
               items.addElement(texts.mainMenu[i]);
            }
            break;
         }
      case 4:
         {
            int length = texts.optionsMenu.length;
            for(int i = 0; i < length; ++i) {
               items.addElement(texts.optionsMenu[i]);
            }
            break;
         }
      default:
         break;
      }

      menuItems = new String[items.size()];
      items.copyInto(menuItems);
   }

   /**
    * Returns the pixel width of the widest entry in the current font, or 0 for an empty menu.
    */
   private static int menuWidth() {
      int widest = 0;
      int length = menuItems.length;

      for(int i = 0; i < length; ++i) {
         int width = font.stringWidth(menuItems[i]);
         if(width > widest) {
            widest = width;
         }
      }

      return widest;
   }

   private static void showIntro(int textIndex, int imageIndex) {
      // A text index of -1 only clears the wrapped lines, so nothing is shown and the image is
      // kept.
      if(textIndex == -1) {
         TextResources.lines = null;
         return;
      }

      introImage = null;
      if(imageIndex != -1) {
         introImage = loadImage("intro" + imageIndex);
      }

      if(introImage != null) {
         // The image plus 40 pixels of text is centred vertically. With screenHeight 128 and a
         // 60-pixel image, height is 100 and textTop is (128 - 100) >> 1 = 14. textBottom becomes
         // 114 - lineHeight, capped at screenHeight - lineHeight.
         int height = introImage.getHeight() + 40;
         textTop = screenHeight - height >> 1;
         if(textTop < 0) {
            textTop = 0;
         }

         textBottom = textTop + height - lineHeight;
         if(textBottom > screenHeight - lineHeight) {
            textBottom = screenHeight - lineHeight;
         }

         visibleLines = height / lineHeight;
         // When the block is taller than the screen, the visible-line count falls back to what the
         // screen holds.
         if(height > screenHeight) {
            visibleLines = screenHeight / lineHeight;
         }
      } else {
         textTop = 0;
         textBottom = screenHeight - lineHeight;
         visibleLines = screenHeight / lineHeight;
      }

      // Text starts at textBottom, with no lines scrolled past yet.
      textY = textBottom;
      firstLine = 0;
      TextResources.lines = null;
      // Intro texts start at string 289, so textIndex 0 reads strings[289].
      TextResources.lines = TextResources.wrapText(TextResources.strings[textIndex + 289], screenWidth, font);
   }

   private static void setText(String text, int width, int bottom, int top, int lines) {
      textTop = top;
      textBottom = bottom;
      visibleLines = lines;
      textY = textBottom;
      firstLine = 0;
      textWidth = width;
      TextResources.lines = null;
      // Wraps to the given pixel width. textOverflows records whether the result exceeds the line
      // limit, for example 3 wrapped lines against a limit of 2.
      TextResources.lines = TextResources.wrapText(text, width, font);
      if(TextResources.lines.length > lines) {
         textOverflows = true;
         return;
      }

      textOverflows = false;
   }

   /**
    * Wraps into TextResources.messages instead of lines, so the current text and its top, bottom
    * and line limit stay as they are.
    */
   public static final void setMessage(String text, int width) {
      textY = textBottom;
      firstLine = 0;
      textWidth = width;
      TextResources.messages = null;
      TextResources.messages = TextResources.wrapText(text, width, font);
   }

   private void openDialog(byte type) {
      // Clears keys and commands first, so no press or soft-key label carries over from the
      // previous dialog.
      clearKeys();
      clearCommands();
      showingMessage = true;
      // Stores the outgoing type before overwriting it, because dialog 8 builds its question from
      // previousDialog.
      previousDialog = dialog;
      dialog = type;
      switch(type) {
      case 1:
         setText(TextResources.text(96), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.text(6), null);
         break;
      case 2:
         itemChosen = false;
         campChoice = 0;
         setText(TextResources.text(99), screenWidth - 18, -1, -1, 2);
         // Dialogs 2, 3, 5, 6 and 10 open the panel with true, and 8, 11 and 12 with false.
         showPanel(campY, true);
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 3:
         showPanel(campY, true);
         setText(TextResources.format(18, new String[]{dialogUnit.name, Unit.opponent.name, String.valueOf(Unit.expGained), String.valueOf(Unit.goldGained)}), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 4:
         // Dialog 4 opens no panel and leaves the camp through setState.
         this.setState((byte)8);
         break;
      case 5:
         showingMessage = false;
         showPanel(campY, true);
         layoutItemDescription();
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 6:
         // With an empty inventory this dialog shows a message instead of a list.
         if(Unit.inventory.size() > 0) {
            showPanel(campY, true);
            showingMessage = false;
            itemList.removeAllElements();

            // The dialog works on its own copy in itemList, which setState empties again when it
            // leaves state 7.
            for(int i = 0; i < Unit.inventory.size(); ++i) {
               byte[] entry = (byte[])Unit.inventory.elementAt(i);
               itemList.addElement(entry);
            }

            layoutItemDescription();
         } else {
            showingMessage = true;
            setText(TextResources.text(106), screenWidth - 18, -1, -1, 2);
         }

         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 7:
         setText(TextResources.text(104), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.text(6), TextResources.text(9));
         // The grid cursor starts at column 2 of row 0, and campChoice mirrors that cell.
         gridColumn = 2;
         gridRow = 0;
         campChoice = campGrid[gridRow][gridColumn];
         break;
      case 8:
         {
            StringBuffer buffer = new StringBuffer();
            // The confirmation text depends on the dialog that opened it. For 5 it is the item
            // name, its price and a trailing text. Any other previous dialog produces an empty
            // question.
            if(previousDialog == 5) {
               buffer.append(TextResources.strings[166 + selectedItem]);
               buffer.append(Unit.itemPrice(selectedItem));
               buffer.append(TextResources.text(102));
            } else if(previousDialog == 6) {
               buffer.append(TextResources.text(103));
            } else if(previousDialog == 12) {
               buffer.append(TextResources.insert(107, TextResources.text(45)));
            } else if(previousDialog == 11) {
               buffer.append(TextResources.text(110));
               buffer.append(dialogUnit.name);
               buffer.append("?");
            }

            setText(buffer.toString(), screenWidth - 18, -1, -1, 2);
            showPanel(campY, false);
            setCommands(TextResources.text(6), TextResources.text(9));
            break;
         }
      case 10:
         // campChoice offsets into the string table from 132, naming the chosen camp option.
         setText(TextResources.strings[campChoice + 132] + TextResources.text(105), screenWidth - 18, -1, -1, 2);
         showPanel(campY, true);
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 11:
         if(Unit.inventory.size() > 0) {
            showPanel(campY, false);
            showingMessage = false;
            itemList.removeAllElements();

            for(int i = 0; i < Unit.inventory.size(); ++i) {
               byte[] entry = (byte[])Unit.inventory.elementAt(i);
               itemList.addElement(entry);
            }

            layoutItemDescription();
         }

         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 12:
         showPanel(campY, false);
         showingMessage = false;
         itemList.removeAllElements();

         // Lists the dialog unit's weapons before its items, the same order as the info screens
         // use.
         for(int i = 0; i < dialogUnit.weapons.size(); ++i) {
            byte[] entry = (byte[])dialogUnit.weapons.elementAt(i);
            itemList.addElement(entry);
         }

         for(int i = 0; i < dialogUnit.items.size(); ++i) {
            byte[] entry = (byte[])dialogUnit.items.elementAt(i);
            itemList.addElement(entry);
         }

         layoutItemDescription();
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 13:
         setText(TextResources.text(81), screenWidth - 18, -1, -1, 2);
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      default:
         break;
      }

      // Every dialog starts at frame 0 with its first choice highlighted. This also overrides any
      // selection set by setState in dialog 4.
      tick = 0;
      selection = 0;
   }

   private static void layoutItemDescription() {
      // Nothing happens for a missing or empty list, and the previous layout stays in place.
      if(itemList != null && itemList.size() != 0) {
         // The description string sits at item + 222. The layout shows two lines per page, 18
         // pixels narrower than the screen.
         byte item = itemAt(selection);
         infoRow = 0;
         scrollOffset = 0;
         scrolling = false;
         scrollLocked = false;
         scrollProgress = 0;
         pageHeight = screenWidth;
         viewHeight = 2 * lineHeight + 2;
         TextResources.lines = null;
         TextResources.lines = TextResources.wrapText(TextResources.strings[item + 222], screenWidth - 18, font);
         // An empty first line counts as one page.
         if(TextResources.lines[0].equals("")) {
            contentHeight = screenWidth;
         } else if(item < 41 && item >= 0) {
            if(TextResources.lines.length % 2 == 0) {
               contentHeight = screenWidth + TextResources.lines.length / 2 * screenWidth;
            } else {
               contentHeight = (screenWidth << 1) + TextResources.lines.length / 2 * screenWidth;
            }
         } else if(TextResources.lines.length <= 1) {
            contentHeight = pageHeight;
         } else if((TextResources.lines.length - 1) % 2 == 0) {
            contentHeight = screenWidth + (TextResources.lines.length - 1) / 2 * screenWidth;
         } else {
            contentHeight = (screenWidth << 1) + (TextResources.lines.length - 1) / 2 * screenWidth;
         }
      }

   }

   // Scrolls the description one page per key press, moving a quarter page each frame.
   private void updateScroll() {
      if(!scrollLocked) {
         // Key 4 scrolls back only when not at the top. Key 8 scrolls forward only when another
         // page remains below.
         if(consumePressed(4)) {
            if(scrollOffset > 0) {
               scrolling = true;
               scrollDirection = -1;
               scrollLocked = true;
            }
         } else if(consumePressed(8) && scrollOffset + pageHeight < contentHeight) {
            scrolling = true;
            scrollDirection = 1;
            scrollLocked = true;
         }
      }

      if(scrolling) {
         // Each frame moves a quarter page. If pageHeight is not divisible by 4, the last step
         // overshoots and is pulled back. For pageHeight 130, five steps of 32 reach 160, and 30
         // is taken back so the move totals 130.
         scrollOffset += scrollDirection * (pageHeight >> 2);
         scrollProgress += pageHeight >> 2;
         if(scrollProgress >= pageHeight) {
            scrollOffset += -scrollDirection * (scrollProgress - pageHeight);
            scrollProgress = 0;
            scrolling = false;
            scrollLocked = false;
         }
      }

   }

   public final void setState(byte newState) {
      // Entering the state already active does nothing, so setup code never runs twice.
      if(state == newState) {
         return;
      }

      clearKeys();
      clearCommands();
      // Drops large images held by the state being left before the new state loads its own.
      switch(state) {
      case 7:
         campImage = null;
         itemChosen = false;
         itemList.removeAllElements();
         System.gc();
         break;
      case 12:
         resultImage = null;
         System.gc();
         break;
      default:
         break;
      }

      switch(newState) {
      case 4:
         System.gc();

         // Title images load only where a slot is empty, so returning to the title reuses the ones
         // already held.
         for(int i = 0; i < titleImages.length; ++i) {
            if(titleImages[i] == null) {
               titleImages[i] = loadImage("title" + i);
            }
         }

         // Coming back from state 5 keeps the title music running instead of restarting it.
         if(state != 5) {
            playMusic(0, 0);
         }

         buildMenu((byte)1, false);
         setCommands(TextResources.text(6), null);
         slideFrame = 0;
         menuMode = 1;
         break;
      case 5:
         setCommands(null, TextResources.text(9));
         setText(TextResources.text(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 6:
         setCommands(null, TextResources.text(9));
         setText(TextResources.text(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 7:
         inCamp = true;
         if(campImage == null) {
            campImage = loadImage("camp");
         }

         // Centres the camp image vertically. The panels opened in camp dialogs use this offset.
         campY = (short)(screenHeight - campImage.getHeight() >> 1);
         playMusic(5, 0);
         setCommands(TextResources.text(6), null);
         break;
      case 8:
         {
            playMusic(1, 1);
            int textIndex;
            // The chapter picks the story text. Chapter 0 depends on introSeen, and chapter 7 or
            // an unknown chapter gives -1, which shows no text.
            switch(chapter) {
            case 0:
               textIndex = introSeen ? 0 : 1;
               break;
            case 1:
               textIndex = 2;
               break;
            case 2:
               textIndex = 3;
               break;
            case 3:
               textIndex = 4;
               break;
            case 4:
               textIndex = 5;
               break;
            case 5:
               textIndex = 6;
               break;
            case 6:
               textIndex = 7;
               break;
            case 7:
               textIndex = -1;
               break;
            case 8:
               textIndex = 8;
               break;
            case 9:
               textIndex = 9;
               break;
            case 10:
               textIndex = 10;
               break;
            default:
               textIndex = -1;
               break;
            }

            int imageIndex;
            switch(chapter) {
            case 0:
               imageIndex = !introSeen ? 1 : -1;
               break;
            case 1:
               imageIndex = 2;
               break;
            case 10:
               imageIndex = 3;
               break;
            default:
               imageIndex = -1;
               break;
            }

            showIntro(textIndex, imageIndex);
            setCommands(TextResources.text(8), null);
            break;
         }
      case 10:
         // The offset is half a line here, while state 12 uses 50.
         setInfoOffset(0, lineHeight >> 1);
         Unit.startBattle(true);
         break;
      case 11:
         inCamp = false;
         // Battle music plays only with music enabled, choosing track 3 when battleResult is 2 and
         // track 2 otherwise.
         if(musicEnabled) {
            if(battleResult == 2) {
               playMusic(3, 0);
            } else {
               playMusic(2, 0);
            }
         }
         break;
      case 12:
         playMusic(4, 1);
         setInfoOffset(0, 50);
         break;
      case 14:
         playMusic(5, 1);
         // showIntro adds 289 back, so this always shows the last string in the table.
         showIntro(TextResources.strings.length - 1 - 289, -1);
         break;
      case 17:
         openUnitInfo();
         setCommands(null, TextResources.text(9));
         break;
      case 18:
         buildMenu((byte)4, false);
         setCommands(null, TextResources.text(9));
         break;
      case 19:
         resetGame();
         break;
      case 22:
      case 23:
         setCommands(TextResources.text(6), TextResources.text(9));
         break;
      case 26:
         introImage = null;
         introImage = loadImage("intro4");
         // Queues three script events to run in this state.
         Unit.place(0, 0, (byte)2);
         EventScript.queue(19, 107, -1);
         EventScript.queue(19, 108, -1);
         EventScript.queue(0, 109, -1);
         break;
      case 27:
         playMusic(5, 0);
         break;
      case 28:
         setCommands(null, TextResources.text(9));
         setText(TextResources.text(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         break;
      case 29:
         // The network client is created once and reused. States 29 and 32 start it with mode 1
         // and mode 0 respectively.
         if(client == null) {
            client = new NetworkGameClient();
         }

         client.start(1);
         setCommands(null, TextResources.text(9));
         break;
      case 30:
         setCommands(TextResources.text(6), null);
         break;
      case 31:
         setText(NetworkGameClient.message, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
         // Status 1 or 3 shows only the left command and status 2 shows both. Any other status
         // shows none, since the commands were cleared above.
         if(NetworkGameClient.status != 1 && NetworkGameClient.status != 3) {
            if(NetworkGameClient.status == 2) {
               setCommands(TextResources.text(6), TextResources.text(9));
            }
            break;
         }

         setCommands(TextResources.text(6), null);
         break;
      case 32:
         if(client == null) {
            client = new NetworkGameClient();
         }

         client.start(0);
         setCommands(null, TextResources.text(9));
         break;
      case 33:
         setCommands(TextResources.text(6), null);
         break;
      default:
         break;
      }

      // Network states 29 to 33 keep the current selection. Every other state saves it and starts
      // at the first entry.
      if(state != 29 && state != 30 && state != 32 && state != 33 && state != 31) {
         savedSelection = selection;
         selection = 0;
      }

      tick = 0;
      // previousState records where the change came from, before the new state is stored.
      previousState = state;
      state = newState;
   }
}
