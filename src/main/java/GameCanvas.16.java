/*
 * Holds the drawing, loading and storage helpers for a full-screen canvas. Images come from bytes
 * listed in resourceNames and resourceData when present, otherwise from the jar. Settings go
 * through a fixed byte layout, written by saveSettings and read back by loadSettings, and are
 * stored in a record store by saveRecord and loadRecord under a zero-based index. Soft-key state
 * lives in shared statics: setCommands clears the old commands before recording the new labels,
 * and commandAction turns the ok and cancel commands into key codes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Also used as the clip and fill size by fillScreen, fillBackground and drawNumber, so it must
    * match the real canvas size.
    */
   public  static  short screenWidth = 128;
   private static short screenHeight = 128;

   private static Image[] inventoryImages = new Image[2];
   public static final byte[][] sizeTable = new byte[][]{{3, 3, 1, 9}, {3, 3, 1, 9},  {7, 7, 5, 9}, {7, 7, 5, 9},  {14, 14, 10, 12}, {14, 14, 10, 12}};
   private static Image   cursorImage2;
   private static String[] resourceNames = null;
   /**
    * Parallel to resourceNames: the entry at index i holds the bytes of the name at index i.
    * findResource relies on both arrays having the same length.
    */
   private static byte[][] resourceData = null;
   private static boolean autoMode;
   private static boolean canvasReady;
   private static boolean firstRun = true;
   public  static boolean paused = false;
   private static boolean extraFlag = false;
   private static Random  random = new Random();
   public  static byte    selectedIndex;
   public  static int     mapRows;
   public  static int     selectedY;
   private static boolean busy;
   /**
    * Three rows of three bytes each, all written into the settings record.
    */
   private static byte[][] saveSlots = new byte[3][3];
   public  static Command okCommand;
   public  static Command cancelCommand;
   private static boolean leftArrowVisible;
   private static boolean menuAnimating;
   private static byte    leftAction = 0;
   private static byte    optionCount = 0;
   private static boolean inputLocked2 = false;

   // Framed panel: dark border, light inner line, dark fill.
   private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      // The outer layer shows as a 1-pixel border, the light layer as a 2-pixel line, and the fill
      // is inset 3 pixels on each side, so width and height must be at least 6.
      graphics.setColor(4879773);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(12245223);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(4879773);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   private static void fillBackground(Graphics graphics) {
      graphics.setColor(13158);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   // Random value in [min, max].
   public static final int randomRange(int min, int max) {
      int value;
      // Negating makes the value non-negative before the modulo. For min 1 and max 6, the modulo
      // by 6 gives 0 to 5, and adding 1 gives 1 to 6.
      if((value = random.nextInt()) < 0) {
         value = -value;
      }
      return value % (max - min + 1) + min;
   }

   // Prefers preloaded resource data, falls back to the jar resource.
   private static Image loadImage(String name) {
      Image image = null;
      try {
         byte[] data;
         if((data = findResource(name + ".png")) == null) {
            image = Image.createImage("/" + name + ".png");
         } else {
            image = Image.createImage(data, 0, data.length);
         }
      } catch(Exception e) {
         // On any failure the method returns null, so callers must check for it.
         new StringBuffer().append("error  ").append(name).toString();
      }
      return image;
   }

   private static Image loadRecoloredImage(String name, int palette) {
      byte[] data = null;
      try {
         data = findResource(name + ".png");
      } catch(Exception e) {}
      if(data == null) {
         data = readPngResource(name);
      }
      // recolorPng works on a copy, so whatever it does to its argument never reaches the cached
      // resource bytes.
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      Text.recolorPng(copy, palette);
      return Image.createImage(copy, 0, copy.length);
   }

   private static byte[] findResource(String name) {
      if(resourceNames == null) {
         return null;
      }
      int count = resourceNames.length;
      // This is a linear search by exact name, with the extension included. The first match wins.
      for(int i = 0; i < count; i++) {
         if(name.equals(resourceNames[i])) {
            return resourceData[i];
         }
      }
      return null;
   }

   private static InputStream openResource(String name) {
      byte[] data;
      if((data = findResource(name)) == null) {
         // If the name is not preloaded, the jar resource is opened instead, and that stream may
         // be null.
         return GameMIDlet.instance.getClass().getResourceAsStream("/" + name);
      }
      return new ByteArrayInputStream(data);
   }

   // Reads up to buffer.length bytes in 512-byte chunks; returns the count read.
   private static int readFully(byte[] buffer, InputStream stream) throws IOException {
      int offset = 0;
      int remaining = buffer.length;
      byte[] chunk = new byte[512];
      int read;
      for(; remaining > 0; remaining -= read) {
         int toRead;
         if(remaining > 512) {
            toRead = 512;
         } else {
            toRead = remaining;
         }
         // A negative read means end of stream, and the loop stops early. The returned count can
         // then be smaller than buffer.length.
         if((read = stream.read(chunk, 0, toRead)) < 0) {
            break;
         }
         System.arraycopy(chunk, 0, buffer, offset, read);
         offset += read;
      }
      return offset;
   }

   private static byte[] readPngResource(String name) {
      // Files longer than 10000 bytes are cut to their first 10000 bytes. If the read fails, the
      // full untrimmed buffer is returned.
      byte[] data = new byte[10000];
      try {
         InputStream stream = GameMIDlet.instance.getClass().getResourceAsStream("/" + name + ".png");
         int length = readFully(data, stream);
         stream.close();
         byte[] trimmed = new byte[length];
         System.arraycopy(data, 0, trimmed, 0, length);
         data = trimmed;
      } catch(Exception e) {}
      return data;
   }

   private static byte[] loadRecord(String storeName, int index) throws RecordStoreException {
      RecordStore store;
      int numRecords;
      // An empty store gives null, so a first run loads nothing. Opening with true creates the
      // store if it does not exist.
      if((numRecords = (store = RecordStore.openRecordStore(storeName, true)).getNumRecords()) == 0) {
         store.closeRecordStore();
         return null;
      }
      // The zero-based index maps to record id index + 1.
      byte[] record = store.getRecord(index + 1);
      store.closeRecordStore();
      return record;
   }

   // Record ids are 1-based; missing earlier records are padded with empty ones.
   private static void saveRecord(String storeName, int index, byte[] data) throws RecordStoreException {
      RecordStore store;
      int numRecords;
      // For example, with one record and index 3, records 2 and 3 are added empty, and the data
      // becomes record 4, which is index + 1.
      if((numRecords = (store = RecordStore.openRecordStore(storeName, true)).getNumRecords()) <= index) {
         for(; numRecords < index; numRecords++) {
            store.addRecord(null, 0, 0);
         }
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(index + 1, data, 0, data.length);
      }
      store.closeRecordStore();
   }

   /**
    * The layout is three booleans, nine slot bytes and two booleans, 14 bytes in all. loadSettings
    * must read the same fields in the same order.
    */
   private static byte[] saveSettings() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeBoolean(autoMode);
      out.writeBoolean(canvasReady);
      out.writeBoolean(firstRun);
      for(int i = 0; i < 3; i++) {
         out.writeByte(saveSlots[i][0]);
         out.writeByte(saveSlots[i][1]);
         out.writeByte(saveSlots[i][2]);
      }
      out.writeBoolean(paused);
      out.writeBoolean(extraFlag);
      byte[] data = bytes.toByteArray();
      out.close();
      return data;
   }

   private static void loadSettings(byte[] data) throws IOException {
      // A null record, such as the one from an empty store, leaves the current defaults unchanged.
      if(data == null) {
         return;
      }
      DataInputStream in;
      // Data shorter than 14 bytes makes a read throw IOException, and any fields already read
      // stay overwritten.
      autoMode = (in = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
      canvasReady = in.readBoolean();
      firstRun = in.readBoolean();
      for(int i = 0; i < 3; i++) {
         saveSlots[i][0] = in.readByte();
         saveSlots[i][1] = in.readByte();
         saveSlots[i][2] = in.readByte();
      }
      paused = in.readBoolean();
      extraFlag = in.readBoolean();
      System.out.println("---" + paused);
      in.close();
   }

   public static void pause() {
      // This only sets the lock flag. The code that checks it is elsewhere in the class.
      inputLocked2 = true;
   }

   public static void resume() {
      inputLocked2 = false;
   }

   /**
    * Removes any ok and cancel commands from the canvas and drops the references to them. It also
    * clears both arrow flags, so a label from an earlier screen never lingers.
    */
   public final void clearCommands() {
      if(okCommand != null) {
         this.removeCommand(okCommand);
         okCommand = null;
      }

      if(cancelCommand != null) {
         this.removeCommand(cancelCommand);
         cancelCommand = null;
      }

      leftArrowVisible = false;
      menuAnimating = false;
   }

   private void setCommands(String left, String right) {
      // Clearing first means the earlier soft-key state is always reset, even for a side passed as
      // null.
      this.clearCommands();
      if(left != null) {
         leftArrowVisible = true;
         leftAction = commandCode(left);
      }

      if(right != null) {
         menuAnimating = true;
         optionCount = commandCode(right);
      }

   }

   private static byte commandCode(String label) {
      // Maps a label to 0, 1 or 2 by comparing it with three entries of Text.strings. Any other
      // label gives -1.
      return label.equals(Text.strings[6])?(byte)0:(label.equals(Text.strings[9])?(byte)1:(label.equals(Text.strings[8])?(byte)2:(byte)-1));
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == okCommand) {
         // The ok and cancel commands become the codes 1024 and 2048 and are passed to recordKey.
         // Any other command only clears busy.
         this.recordKey(1024);
      } else if(command == cancelCommand) {
         this.recordKey(2048);
      } else {
         busy = false;
      }

   }

   // Glyph strip: digits 0-9, then '/', '-' and '~'; an unknown character repeats the previous glyph.
   private static void drawNumber(Graphics graphics, int x, int y, String text) {
      int glyph = -1;
      if(text != null && !text.equals("")) {
         int drawX = x;
         int drawY = y;

         int length = text.length();
         for(int i = 0; i < length; ++i) {
            // Subtracting 48 ('0') puts the digits at 0 to 9. '/' gives -1, '-' gives -3 and '~'
            // gives 78.
            int code = text.charAt(i) - 48;
            // The clip is one glyph cell wide, 5 by 8 pixels.
            graphics.setClip(drawX, drawY, 5, 8);
            if(code >= 0 && code < 10) {
               glyph = code;
            } else if(code == -1) {
               glyph = 10;
            } else if(code == -3) {
               glyph = 11;
            } else if(code == 78) {
               glyph = 12;
            }

            if(glyph >= 0) {
               // The strip is shifted left by glyph * 5, so only that glyph falls inside the clip.
               // For "7", the strip is drawn at x - 35 and shows its columns 35 to 39. Anchor 20
               // is TOP | LEFT. A leading unknown character leaves glyph at -1, so nothing is
               // drawn and x does not move.
               graphics.drawImage(cursorImage2, drawX - glyph * 5, drawY, 20);
               drawX += 5;
            }
         }

         // Restores the full-screen clip so later drawing is not cut to the last glyph cell.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   private static int measureNumber(String text) {
      // Each character counts as 5 pixels, the same step drawNumber uses. Null or empty text gives
      // -1.
      return text != null && !text.equals("")?text.length() * 5:-1;
   }
}
