/*
 * Runs on a full-screen MIDP canvas and supplies its shared helpers: loading PNG images from an
 * in-memory resource table or the JAR, saving and restoring progress flags in a RecordStore,
 * mapping softkey labels to small codes, and drawing numbers from a strip of digit glyphs.
 * Resources are looked up by exact name in the table held in resourceNames and resourceData before
 * falling back to the classpath. Saved state is a fixed byte layout, so saveState and loadState
 * must write and read fields in the same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends FullCanvas implements Runnable,
                                                           CommandListener
{
    private static Image[] bannerImages = new Image[2];

    // コマンド文字列の TextResources.strings 上の位置
    private static final byte I18N_SEL_SELECT = 6;
    private static final byte I18N_SEL_ENTER = 9;
    private static final byte I18N_SEL_BACK = 8;

    public static final byte[][] blockData;
    public static final byte[][] blockMeta;

    private static Image digitsImage;

    /**
     * Parallel to resourceData: the name at index i labels the bytes at the same index.
     */
    private static String[] resourceNames;
    private static byte[][] resourceData;
    
    // フラグ群

    private static boolean flagA;
    private static boolean canResume;
    private static boolean flagC;

    public static boolean paused;

    private static boolean flagD;
    public static byte selectedIndex;
    public static int cursorX;
    
    private static boolean commandPending;
    private static byte[][] progressRecords;

    public static Command okCommand;
    public static Command backCommand;
    private static boolean firstCommandSet;
    private static boolean isAwaitingInput;
    private static byte cameraX;
    private static byte cameraY;

    private static boolean inputEnabled;


    /**
     * drawNumber resets the clip to this width and screenHeight after drawing.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;



    /**
     * Loads name plus ".png" from the resource table when present, otherwise from the JAR root;
     * any failure yields null instead of an exception.
     */
    private static Image loadImage(final String name) {
        Image img = null;

        try {

          final String imagename = name+(".png");


          byte[] data = findResource(imagename);
          if (data==null) {
            img = Image.createImage("/"+name+(".png"));
          } else {
            img = Image.createImage(data, 0, data.length);
          }
        } catch(final Exception e) {
          new StringBuffer("error  ").append(name).toString();
        }
        return img;
    }
    


    /**
     * recolorPng always receives a fresh copy, never the array stored in the resource table. If
     * the table has no entry, the bytes are read from the JAR through parseBytes.
     */
    private static Image loadTintedImage(final String file, final int thresh)
    {
      byte[] png = null;

      try {
          png = findResource(file + (".png"));
      }
      catch (Exception ex) {}

      if (png == null) {
        png = parseBytes(file);
      }
      final byte[] copy = new byte[png.length];
      System.arraycopy(png, 0, copy, 0, png.length);
      TextResources.recolorPng(copy, thresh);
      return Image.createImage(copy, 0, copy.length);
    }



    /**
     * Linear search with exact string match; the first match wins, and null means either no table
     * or no entry.
     */
    private static byte[] findResource(final String name) {
      if (resourceNames==null) {
        return null;
      }

      final int size = resourceNames.length;
      for (int i = 0; i < size; ++i) {
        final String entry = resourceNames[i];
        if (name.equals(entry)) {
          return resourceData[i];
        }
      }

      return null;
    }




    /**
     * Table bytes are wrapped in a stream; otherwise the classpath resource "/name" is opened.
     */
    private static InputStream openResource(final String name) {

      byte[] data;

      if ((data = findResource(name))==null) {
        return GameMIDlet.gameScreen.getClass().getResourceAsStream("/"+name);
      }
      return new ByteArrayInputStream(data);

    }



    /**
     * Fills buf through a 512-byte scratch buffer until it is full or the stream ends, and returns
     * the byte count. For example, a 1300-byte stream into a 10000-byte buffer reads 512, 512 and
     * 276, then gets -1 and returns 1300.
     */
    private static int readFully(final byte[] buf, final InputStream is) throws IOException {
      final int len = buf.length;
      int total = 0;
      int remaining = len;


      final byte[] tmp = new byte[512];

      while (remaining > 0) {
          int chunk = (remaining > tmp.length) ? tmp.length : remaining;
          final int got = is.read(tmp, 0, chunk);
          if (got < 0) {
            break;
          }
          System.arraycopy(tmp, 0, buf, total, got);
          total += got;
          remaining -= got;
      }
      return total;


    }



    /**
     * Reads at most 10000 bytes of "/path.png" and trims the result to the bytes actually read. If
     * opening or reading fails, the untrimmed 10000-byte buffer is returned.
     */
    private static byte[] parseBytes(final String path) {
      int fSize;
      byte[] buf = new byte[10000];

      try {
        final InputStream is = GameMIDlet.gameScreen.getClass().getResourceAsStream("/"+path+(".png"));

        fSize = readFully(buf, is);



        is.close();


        final byte[] trimmedBuf = new byte[fSize];
        System.arraycopy(buf, 0, trimmedBuf, 0, fSize);
        buf = trimmedBuf;

      }
      catch (Exception ex) {}

      return buf;
    }



    /**
     * Record ids in a RecordStore start at 1, so slot n is record n+1; an empty store gives null.
     */
    private static byte[] readRecord(final String slotName, final int slot) throws RecordStoreException {
      int numRecords;
      byte[] b = null;

      final RecordStore rs = RecordStore.openRecordStore(slotName, true);
      if ((numRecords = rs.getNumRecords()) == 0) {
        return null;
      }
      b = rs.getRecord(slot + 1);
      rs.closeRecordStore();
      return b;

    }



    /**
     * When the slot lies past the end, empty records pad the gap so the data lands at id slot+1 in
     * a store that has only ever had records added. For example, with 0 records and slot 2, two
     * empty records take ids 1 and 2 and the data becomes id 3.
     */
    private static void writeRecord(final String slotName, final int slot, final byte[] data) throws RecordStoreException {
      int stored;
      final RecordStore rs = RecordStore.openRecordStore(slotName, true);
      final int numRecords = rs.getNumRecords();
      if (numRecords <= slot) {
        for (stored = numRecords; stored < slot; ++stored) {
          rs.addRecord(null, 0, 0);
        }
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(slot + 1, data, 0, data.length);
      }

      rs.closeRecordStore();
    }




    /**
     * Layout: three booleans, nine progress bytes (three rows of three), then two booleans, giving
     * 14 bytes in all. progressRecords must already hold three rows of at least three entries.
     */
    private static byte[] saveState()
    throws IOException
    {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bo);

        dos.writeBoolean(flagA);
        dos.writeBoolean(canResume);
        dos.writeBoolean(flagC);
        for (int idx = 0; idx < 3; ++idx) {
            dos.writeByte(progressRecords[idx][0]);
            dos.writeByte(progressRecords[idx][1]);
            dos.writeByte(progressRecords[idx][2]);
        }
        dos.writeBoolean(paused);
        dos.writeBoolean(flagD);
        final byte[] data = bo.toByteArray();
        dos.close();
        return data;
    }




    /**
     * Reads the same 14-byte layout written by saveState, in the same order; null data leaves
     * every field unchanged.
     */
    private static void loadState(final byte[] data) throws IOException {
      DataInputStream dis;

      if (data == null) {
        return;
      }
      dis = new DataInputStream(new ByteArrayInputStream(data));

      flagA = dis.readBoolean();
      canResume = dis.readBoolean();
      flagC = dis.readBoolean();
      for (int idx = 0; idx < 3; ++idx) {
        progressRecords[idx][0] = dis.readByte();
        progressRecords[idx][1] = dis.readByte();
        progressRecords[idx][2] = dis.readByte();
      }
      paused = dis.readBoolean();
      flagD = dis.readBoolean();
      System.out.println("---" + paused);
      dis.close();

    }



    /**
     * Matches a label against the localized command strings at fixed indices and returns 0, 1 or
     * 2, or -1 for any other text.
     */
    private static byte commandCode(final String command) {
        if (command.equals(TextResources.strings[I18N_SEL_SELECT])) {
            return (byte) 0;
        }
        if (command.equals(TextResources.strings[I18N_SEL_ENTER])) {
            return (byte) 1;
        }
        if (command.equals(TextResources.strings[I18N_SEL_BACK])) {
            return (byte) 2;
        }

        return (byte) -1;
    }


    public static void enableInput() {
        inputEnabled = true;
    }


    public static void disableInput() {
        inputEnabled = false;
    }

    /**
     * Nulling each command after removal lets repeated calls skip removeCommand.
     */
    public final void clearCommands()
    {
        if (okCommand != null) {
            removeCommand(okCommand);
            okCommand = null;
        }
        if (backCommand != null) {
            removeCommand(backCommand);
            backCommand = null;
        }

        firstCommandSet = false;
        isAwaitingInput = false;
    }

    /**
     * Clears first so a null label leaves its flag false; each given label's code is stored in
     * cameraX or cameraY.
     */
    private void setCommands(final String leftLabel, final String rightLabel) {
        clearCommands();
        if (leftLabel != null) {
            firstCommandSet = true;
            cameraX = commandCode(leftLabel);
        }
        if (rightLabel != null) {
            isAwaitingInput = true;
            cameraY = commandCode(rightLabel);
        }
    }



    private static void drawNumber(final Graphics g, final int x, final int y, final String text) {
        int cy;
        int cx;
        int i;
        int code = -1;

        if ((text==null) || text.equals("")) {
          return;
        }
        cx = x;
        cy = y;

        final int len = text.length();

        for (i = 0; i < len; ++i) {
          // Offsets from '0' (48): '/' (47) gives -1, '-' (45) gives -3, and '~' (126) gives 78.
          final int moji = text.charAt(i) - 48;
          // Each glyph is 5 by 8 pixels; the clip shows only the current cell.
          g.setClip(cx,cy,5,8);
          // 数字は0～9、'/'は10、'-'は11、'~'は12番目の字形を使います
          if (moji >= 0 && moji < 10) {
            code = moji;
          } else if (moji == -1) {
            code = 10;
          } else if (moji == -3) {
            code = 11;
          } else if (moji == 78) {
            code = 12;
          }
          // 対応外の文字では直前の字形をそのまま描画します
          if (code >= 0) {
            // Shifting the strip left by 5*code puts glyph code inside the clip; for '3' the image
            // is drawn at cx-15. The anchor 20 is TOP|LEFT.
            g.drawImage(digitsImage, cx - 5 * code, cy, 20);
            cx += 5;
          }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

    }



    /**
     * Every character counts as 5 pixels, so "12/5" measures 20; null or empty text gives -1.
     */
    private static int measureNumber(final String text) {
      int result;
      if ((text==null) || text.equals("")) {
        return -1;
      }

      final int len = text.length();

      result = (len - 1) * 5 + 5;
      return result;

    }



    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // Commands are compared by identity, so only the exact stored instances count.
        if (command == okCommand) {
          recordKey(1024);
          return;
        }
        if (command == backCommand) {
          recordKey(2048);
          return;
        }
        // Any other command clears commandPending.
        commandPending = false;

    }


}
