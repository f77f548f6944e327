/*
 * Draws every screen of a J2ME game on a Nokia FullCanvas: a logo, a loading gauge, the title
 * menu, a level banner, a battle stage, a unit stats pager, save slots, progress bars, a yes/no
 * prompt and a help pager. paint chooses what to draw by switching on the static gameMode. Almost
 * all screen state lives in static fields (progress, offsetX/offsetY, selection, blink,
 * scrollLine), so each frame is drawn from those fields rather than from parameters. Several
 * branches also change that state while drawing: they advance progress, tickerOffset and quake,
 * and they rewrite a unit's frame, so each repaint moves the animation on by one step. The
 * messageScreen and fadeIn flags take priority over the mode.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance of this canvas shares a single set of screen state.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  public static short screenWidth = 128;
  private static short screenHeight = 128;
  private static short centerX;
  private static short centerY;
  private static int barHeight = 24;
  private static Image logoImage;
  private static Image splashImage;
  private static Image[] loadingIcons = new Image[6];
  private static Image panelImage;
  private static Image emptySlotImage;
  private static Image stageImage;
  private static Image loadingImage;
  private static Image[] attackIcons = new Image[2];
  /**
   * Rows come in identical pairs: 0 and 1, 2 and 3, 4 and 5.
   */
  public static final byte[][] spriteMetrics = {{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12},
      {14, 14, 10, 12}};
  private static Image markerImage;
  private static Image[] titleImages = new Image[5];
  private static Image[] arrowIcons = new Image[4];
  private static Image[] unitImages = new Image[13];
  private static Image[] unitImagesMirrored = new Image[13];
  public static boolean paused = false;
  private static Text texts;
  private static String[] menuItems;
  private static Random random = new Random();
  private static Font font;
  /**
   * The default font is assigned inside this initializer, so it must run before titleHeight on the
   * next line, which reads font; lineHeight adds one pixel of spacing to the font height.
   */
  private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
  private static int titleHeight = font.getBaselinePosition() + 6;
  private static int visibleLines;
  private static int scrollLine;
  public static byte gameMode;
  public static byte selection;
  /**
   * Shared by several modes with different meanings: a 0..100 loading percent (mode 3), a bar
   * width in pixels (modes 20/21), a fade timer (mode 10), a quake countdown (mode 12) and a dot
   * animation counter (modes 29/32).
   */
  private static int progress;
  public static boolean blink;
  private static boolean barExpanded;
  public static byte levelIndex;
  public static byte settingValue = 1;
  public static int cursorX;
  public static int cursorY;
  private static boolean stageShake;
  public static Vector pendingEvents = new Vector<>();
  private static boolean fadeOut;
  private static boolean fadeIn;
  private static int fadeWidth;
  private static int titleStep;
  /**
   * offsetX/offsetY are also shared: mode 10 uses offsetY to open or close the banner, mode 12
   * uses both to slide the info panels apart, and mode 17 uses both to scroll the pages.
   */
  private static int offsetY = 0;
  private static int offsetX = 0;
  private static int headerHeight;
  private static int pageHeight;
  private static int pageWidth;
  private static String[] secondPageValues;
  private static String[] firstPageValues;
  private static String[] thirdPageValues;
  private static String[] thirdPageLabels;
  /**
   * Entries of -1 have no icon; only entry 2 is read here, as the icon beside the power value on
   * the stats header.
   */
  private static byte[] iconIndex = {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8,
      2, 3, 13, 11, 8, 3, 13, 12, 15};
  private static int tickerOffset = 0;
  private static boolean messageScreen = false;
  public static int selectedIndex = -1;
  public static int maxValue = 999;
  private static boolean quake = false;
  // per save slot: used flag, level, third value shown with text 35
  private static byte[][] saveSlots = new byte[3][3];
  public static Command okCommand;
  public static Command backCommand;

  /**
   * serviceRepaints blocks until paint has run, so the caller continues only after the new frame
   * has been drawn.
   */
  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Useful for loading loops: each progress step is painted immediately rather than merged with
   * later requests.
   */
  private void setProgress(int value) {
    progress = value;
    repaintNow();
  }

  /**
   * Drawing order per frame: if messageScreen is set, only the message is drawn and the method
   * returns (skipping the memory check at the end). Otherwise fadeIn draws just a black band, and
   * in all other cases the mode's content is drawn, followed by the scroll arrows and the fadeOut
   * overlay.
   */
  public final void paint(Graphics gr) {
    if (messageScreen) {
      gr.setColor(0);
      gr.fillRect(0, 0, screenWidth, screenHeight);
      gr.setColor(16777215);
      gr.drawString(Text.get(16), centerX, centerY - 10, 17);
      return;
    }

    // While fading in, nothing of the current mode is drawn; a black rectangle fadeWidth pixels
    // wide covers the screen from the left edge.
    if (fadeIn) {
      gr.setClip(0, 0, screenWidth, screenHeight);
      gr.setColor(0);
      gr.fillRect(0, 0, fadeWidth, screenHeight);
    } else {
      int i;
      switch (gameMode) {
        case 1:
          fillBackground(gr, 16777215);
          gr.drawImage(null, centerX, centerY, 3);
          break;
        case 2:
          fillBackground(gr, 16777215);
          gr.drawImage(logoImage, centerX, centerY, 3);
          break;
        case 3:
          gr.setColor(0);
          gr.fillRect(0, 0, screenWidth, screenHeight);
          // progress is passed as the blend position out of 100, so the colour of the disc behind
          // the loading image follows the percentage.
          int pc = blendColor(0, 16225309, progress, 100);
          int w = loadingImage.getWidth();
          int h = loadingImage.getHeight();
          int x = screenWidth - w >> 1;
          int y = (screenHeight - h >> 1) - 20;
          gr.setColor(pc);
          gr.fillArc(x, y, w, h, 0, 360);
          if (loadingImage != null) {
            gr.drawImage(loadingImage, x, y, 0);
          }

          String p = "" + progress + "%";
          // The underline grows in proportion to progress: 50% on a 128-pixel screen gives a bar
          // 64 pixels wide.
          int pw = progress * screenWidth / 100;
          gr.setColor(16225309);
          gr.drawString(p, centerX, y + h + 5, 17);
          gr.fillRect(0, y + h + 5 + lineHeight, pw, 2);
          break;
        case 4:
          gr.setColor(0);
          gr.fillRect(0, 0, screenWidth, screenHeight);
          // the title is revealed step by step during the first frames
          if (titleStep >= 0 && titleStep <= 2) {
            // For steps 0 to 2 the clip is a horizontal band 48*titleStep pixels high, so nothing
            // shows at step 0; from step 3 on, the whole screen is visible.
            gr.setClip(0, centerX - (titleImages[0].getHeight() >> 3) * titleStep, screenWidth, 48 * titleStep);
          } else {
            gr.setClip(0, 0, screenWidth, screenHeight);
          }

          gr.drawImage(titleImages[0], centerX, centerY, 3);
          if (titleStep >= 4) {
            gr.drawImage(titleImages[1], centerX, centerY, 3);
          }

          if (titleStep >= 6) {
            // Steps 6, 7 and 8 pick titleImages[2], [3] and [4]; the array has five entries, so
            // titleStep must stay at 8 or below while in this mode.
            gr.drawImage(titleImages[2 + titleStep - 6], centerX, centerY + (titleImages[1].getHeight() >> 1), 33);
          }

          i = screenHeight - 5;
          gr.setColor(16225309);
          gr.drawString(menuItems[selection], centerX, i, 33);
          int fw = font.stringWidth(menuItems[selection]);
          // The left and right arrows are placed 10 pixels outside the two ends of the centred
          // menu text, so they move as the item's width changes.
          int lx = centerX - (fw >> 1) - 10;
          int ly = i - (lineHeight >> 1) - 1;
          gr.drawImage(arrowIcons[2], lx, ly, 10);
          int rx = centerX + (fw >> 1) + 10;
          gr.drawImage(arrowIcons[3], rx, ly, 6);
          break;
        case 5:
        case 6:
        case 28:
          drawHelpPage(gr);
          break;
        case 7:
          this.paintMenu(gr);
          break;
        case 8:
          drawList(gr);
          break;
        case 9:
          drawHelp(gr);
          break;
        case 10:
          clearScreen(gr);
          // With lineHeight 14 on a 128-pixel screen, bandHeight is 20 and bandY is (108>>1)-3 =
          // 51; with progress 0 and offsetY 4, the band is drawn at y 55 and is 12 pixels high.
          int bandHeight = lineHeight + 6;
          int bandY = (screenHeight - bandHeight >> 1) - 3;
          int inset = (lineHeight >> 1) - offsetY;
          // progress above zero shrinks the band towards its centre line as offsetY rises, while
          // progress at zero draws it offsetY pixels narrower on each side, so the band can open
          // and close.
          if (progress > 0) {
            if (offsetY > 0) {
              drawBackdrop(gr, bandY + inset, bandHeight - (inset << 1));
            } else {
              drawBackdrop(gr, bandY, bandHeight);
            }
          } else {
            drawBackdrop(gr, bandY + offsetY, bandHeight - (offsetY << 1));
          }

          // The level name is drawn only once the band is fully open (offsetY 0), so it never
          // overlaps a partly drawn band.
          if (offsetY == 0) {
            int file;
            // fade the level name in, then out again
            if (progress <= 10) {
              file = blendColor(4879773, 16777215, progress, 10);
            } else if (progress > 30 && progress <= 40) {
              file = blendColor(16777215, 4879773, progress - 30, 10);
            } else {
              file = 16777215;
            }

            gr.setColor(file);
            gr.drawString(Text.get(112 + levelIndex), centerX, bandY + 3, 17);
          }
          break;
        case 11:
          this.drawScene(gr);
          break;
        case 12:
          // Nothing is drawn until the queue holds an entry; the first queued Hud's attacker,
          // target and shaking flag are copied into Hud's static fields before drawing.
          if (Hud.queue.size() != 0) {
            Hud hud;
            Hud.currentAttacker = (hud = (Hud) Hud.queue.firstElement()).attacker;
            Hud.currentTarget = hud.target;
            Hud.currentShaking = hud.shaking;
            Unit attacker = hud.attacker;
            Unit target = hud.target;
            clearScreen(gr);
            int stageBottom = Hud.baseY + 3;
            int quakeOffset = 0;
            int left = 0;

            // The stage is centred when the screen is wider than the image: a 176-pixel screen and
            // a 128-pixel stage give left 24 and stageWidth 128.
            if (stageImage != null && screenWidth > stageImage.getWidth()) {
              left = screenWidth - stageImage.getWidth() >> 1;
            }

            // progress counts the remaining shake frames down by one per paint; random.nextInt() %
            // 4 ranges from -3 to 3, so the stage jumps vertically by up to 3 pixels.
            if (quake) {
              if (--progress == 0) {
                quake = false;
              }

              quakeOffset = random.nextInt() % 4;
            }
            gr.translate(0, quakeOffset);
            int stageWidth = screenWidth - (left << 1);
            int top = stageBottom - 40;
            gr.setColor(8968191);
            gr.fillRect(left, top, stageWidth, 40);
            gr.setColor(8962815);
            gr.fillRect(left, top, stageWidth, 8);
            gr.setColor(6662648);
            gr.fillRect(left, top, stageWidth, 4);

            if (stageImage == null) {
              gr.setColor(9284697);
              gr.fillRect(left, top + 40 - 9, stageWidth, 9);
            }

            if (!Unit.dialogActive) {
              // For side 2 the target's panel goes on top and the attacker's below; otherwise the
              // order is reversed. The top panel is shifted by (-offsetX,-offsetY) and the bottom
              // one by (+offsetX,+offsetY), so increasing the offsets slides them apart.
              if (Hud.currentAttacker.side == 2) {
                gr.translate(-offsetX, -offsetY);
                this.drawUnitInfo(gr, 0, stageBottom - 40 - 30, screenWidth, 30, Hud.currentTarget, Hud.currentAttacker);
                gr.translate(offsetX, offsetY);
                gr.translate(offsetX, offsetY);
                this.drawUnitInfo(gr, 0, stageBottom, screenWidth, 30, Hud.currentAttacker, Hud.currentTarget);
                gr.translate(-offsetX, -offsetY);
              } else {
                gr.translate(-offsetX, -offsetY);
                this.drawUnitInfo(gr, 0, stageBottom - 40 - 30, screenWidth, 30, Hud.currentAttacker, Hud.currentTarget);
                gr.translate(offsetX, offsetY);
                gr.translate(offsetX, offsetY);
                this.drawUnitInfo(gr, 0, stageBottom, screenWidth, 30, Hud.currentTarget, Hud.currentAttacker);
                gr.translate(-offsetX, -offsetY);
              }
            }

            if (stageImage != null) {
              if (stageShake) {
                int jitter = random.nextInt() % 2;
                gr.translate(0, jitter);
                gr.drawImage(stageImage, centerX, stageBottom, 33);
                gr.translate(0, -jitter);
              } else {
                gr.drawImage(stageImage, centerX, stageBottom, 33);
              }
            }

            // The quake translation is undone here, so the stage shakes but the unit sprites and
            // icons drawn next stay steady.
            gr.translate(0, -quakeOffset);
            if (target.frame != -1) {
              if (Hud.targetReacting) {
                int dx;
                int dy = 0;
                // A shaking hit jitters the target by -1..1 pixels horizontally; any other hit
                // pushes it 6 pixels away from the attacker and 4 up, and sets its frame to 2 on
                // the unit itself, so the change outlasts this paint.
                if (hud.shaking) {
                  dx = random.nextInt() % 2;
                } else {
                  // knock the target back away from the attacker
                  if (Hud.facingRight) {
                    dx = 6;
                  } else {
                    dx = -6;
                  }

                  dy = -4;
                  target.frame = 2;
                }

                gr.translate(dx, dy);
                this.drawUnitSprite(gr, target.x, target.y, target.frame, target, false);
                gr.translate(-dx, -dy);
              } else {
                this.drawUnitSprite(gr, target.x, target.y, target.frame, target, false);
              }
            } else {
              gr.drawImage(emptySlotImage, centerX, Hud.baseY, 33);
            }

            if (attacker.frame != -1) {
              this.drawUnitSprite(gr, attacker.x, attacker.y, attacker.frame, attacker, false);
              if (Hud.showIcon) {
                int iconX;
                // When the attacker faces left, the icon starts 16 pixels left of it; anchor 36
                // (left|bottom) places the icon's bottom 15 pixels above the attacker's y.
                if (!Hud.facingRight) {
                  iconX = Hud.currentAttacker.x - 16;
                } else {
                  iconX = Hud.currentAttacker.x;
                }
                // Kinds 1 and 2 show the second attack icon; every other kind shows the first.
                if (hud.kind != 1 && hud.kind != 2) {
                  gr.drawImage(attackIcons[0], iconX, Hud.currentAttacker.y - 25 + 10, 36);
                } else {
                  gr.drawImage(attackIcons[1], iconX, Hud.currentAttacker.y - 25 + 10, 36);
                }
              }
            } else {
              gr.drawImage(emptySlotImage, centerX, Hud.baseY, 33);
            }

            if (Unit.dialogActive) {
              drawSpeakerPanel(gr, stageBottom + 6 + 2 * lineHeight, false);
            }

            this.paintEffects(gr);
            this.paintEffectQueue(gr);
          }
          break;
        case 14:
          drawList(gr);
          break;
        case 17:
          clearScreen(gr);
          Unit ut;
          if ((ut = Unit.selected) != null) {
            gr.setClip(0, 0, screenWidth, screenHeight);
            drawFrame(gr, 0, 0, screenWidth, headerHeight);
            int spriteX;
            // The sprite sits at x 19 for side-2 units and at x 3 otherwise, and blink alternates
            // between frames 0 and 1.
            if (ut.side == 2) {
              spriteX = 19;
            } else {
              spriteX = 3;
            }
            if (blink) {
              this.drawUnitSprite(gr, spriteX, 28, 0, ut, false);
            } else {
              this.drawUnitSprite(gr, spriteX, 28, 1, ut, false);
            }

            gr.setColor(16777215);
            gr.drawString(ut.name, 20, 3, 0);
            // Header items run left to right, each starting one pixel after the previous text; the
            // level is shown 1-based.
            int textX = 20 + (font.stringWidth(ut.name) + 1);
            gr.setColor(16776960);
            gr.drawString(ut.title, textX, 3, 0);
            gr.setColor(16777215);
            textX += font.stringWidth(ut.title) + 1;
            drawIcon(gr, textX, 3, 0);
            textX += 12;
            drawNumber(gr, textX, 5, String.valueOf(ut.level + 1));
            int rowY = 3 + lineHeight;
            // long health bars are drawn at half scale
            if (ut.maxHp > 40) {
              this.drawHealthBar(gr, 20, rowY, 1, 2, ut);
              textX = 20 + (numberWidth(ut.hp + "/" + ut.maxHp) + (ut.maxHp >> 1) + 11 + 4);
            } else {
              this.drawHealthBar(gr, 20, rowY, 1, 1, ut);
              textX = 20 + (numberWidth(ut.hp + "/" + ut.maxHp) + ut.maxHp + 11 + 4);
            }

            drawIcon(gr, textX, rowY, iconIndex[2]);
            textX += 11;
            drawNumber(gr, textX, rowY + 2, String.valueOf(ut.power));
          }

          // The three tables are stacked vertically, each pageHeight tall, and clipped to the area
          // below the header. The translation shows page n when offsetY equals n*pageHeight, and
          // restoring it afterwards keeps the arrow positions in screen coordinates.
          gr.setClip(0, headerHeight, pageWidth, pageHeight);
          gr.translate(-offsetX, headerHeight - offsetY);
          this.drawTable(gr, texts.firstPageLabels, firstPageValues, 11, true, true, false, 0, 0, pageWidth, pageHeight);
          this.drawTable(gr, texts.secondPageLabels, secondPageValues, 3, true, true, false, 0, pageHeight, pageWidth, pageHeight);
          this.drawTable(gr, thirdPageLabels, thirdPageValues, 0, false, true, true, 0, pageHeight << 1, pageWidth, pageHeight);
          gr.translate(offsetX, -headerHeight + offsetY);
          gr.setClip(0, 0, screenWidth, screenHeight);

          // The arrows appear only on blink frames, so they flash. The down arrow is hidden on the
          // third and last page (offsetY 2*pageHeight), and the up arrow is hidden on the first
          // page.
          if (blink) {
            if (offsetX == 0 && offsetY < 2 * pageHeight) {
              gr.drawImage(arrowIcons[1], centerX, screenHeight, 33);
            }

            if (offsetX == 0 && offsetY > 0) {
              gr.drawImage(arrowIcons[0], centerX, headerHeight + 3, 33);
            }
          }
          break;
        case 18:
          drawOptions(gr);
          break;
        case 19:
          clearScreen(gr);
          gr.setColor(16777215);
          gr.drawString(Text.get(20), 0, screenHeight, 36);
          break;
        case 20:
        case 21:
          clearScreen(gr);
          String label = Text.get(20);
          if (gameMode == 20) {
            label = Text.get(21);
          }

          // The outer frame is 104 wide and the inner one 102, so progress is used directly as a
          // fill width in pixels and should stay between 0 and 100; on a 128-pixel screen the bar
          // starts at x 14.
          i = screenWidth - 100 >> 1;
          int barY = centerY + 10;
          if (loadingIcons[0] != null) {
            gr.drawImage(loadingIcons[0], i, barY, 36);
            gr.setColor(16777215);
            gr.drawString(label, i + 50 + 3, barY, 36);
          } else {
            gr.setColor(16777215);
            gr.drawString(label, centerX, barY, 33);
          }

          barY += 2;
          gr.setColor(28364);
          gr.fillRect(i - 2, barY, 104, 8);
          gr.setColor(15659249);
          gr.fillRect(i - 1, barY + 1, 102, 6);
          gr.setColor(28364);
          gr.fillRect(i, barY + 2, progress, 4);
          break;
        case 22:
        case 23:
          clearScreen(gr);
          int nWidth = 5;
          String title;
          if (gameMode == 22) {
            title = Text.get(1);
          } else {
            title = Text.get(2);
          }

          drawButton(gr, 0, 0, screenWidth, titleHeight + 3, 1);
          gr.setColor(16777215);
          gr.drawString(title, centerX, 3, 17);

          int boxHeight = titleHeight + 5;
          // Centres the slot number and panel in the space left below the header, clamped to 0 on
          // short screens. For example, titleHeight 17, lineHeight 14 and height 128 give
          // (128-22-56-20)>>1 = 15.
          int amountMargin = (screenHeight - boxHeight - (lineHeight << 2) - 20 >> 1);
          if (amountMargin < 0) {
            amountMargin = 0;
          }
          i = boxHeight + amountMargin;
          // selection indexes saveSlots and is shown 1-based; the left and right arrows are
          // anchored 5 pixels in from each edge.
          gr.drawString(Text.format(91, String.valueOf(selection + 1)), centerX, i, 17);
          gr.drawImage(arrowIcons[2], nWidth, i + (lineHeight >> 1), 6);
          gr.drawImage(arrowIcons[3], screenWidth - nWidth, i + (lineHeight >> 1), 10);
          i += lineHeight + 3;
          drawButton(gr, 0, i, screenWidth, lineHeight * 3 + 6, 1);
          gr.setColor(16777215);
          // A non-zero first byte marks the slot as used: its level name (text 112 + level) and
          // third value are shown, and otherwise text 92 is shown.
          if (saveSlots[selection][0] != 0) {
            i += 3 + (lineHeight >> 1);
            gr.drawString(Text.get(112 + saveSlots[selection][1]), centerX, i, 17);
            i += lineHeight;
            gr.drawString(Text.format(35, String.valueOf(saveSlots[selection][2])), centerX, i, 17);
          } else {
            gr.drawString(Text.get(92), centerX, i + lineHeight, 17);
          }

          break;
        case 24:
          drawHelp(gr);
          break;
        case 25:
          clearScreen(gr);
          this.paintEffectQueue(gr);
          break;
        case 26:
          fillBackground(gr, 0);
          if (Unit.dialogActive) {
            drawSpeakerPanel(gr, screenHeight, true);
          }
          break;
        case 27:
          fillBackground(gr, 0);
          this.paintEffectQueue(gr);
          break;
        case 29:
          gr.setColor(0);
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
          // progress rises by one on every paint, so the highlight moves one dot every two frames.
          // Progress 15 gives bpx 7, and 7 % 7 selects the first dot again; seven dots 8 pixels
          // apart span the 56 pixels used for centring.
          ++progress;
          int bx = (screenWidth - 56) >> 1;

          // a row of seven dots with one highlighted dot moving along
          int bpx = (progress / 2);
          for (int bN = 0; bN < 7; ++bN) {
            gr.setColor(0xd3d3d3);
            gr.fillRect(bx, centerY - 3, 6, 6);
            if (((bpx) % 7) == bN) {
              gr.setColor(8421504);
              gr.fillRect(bx - 1, centerY - 3 - 1, 8, 8);
            }
            bx += 8;
          }

          break;
        case 30:
        case 31:
          drawTextList(gr);
          break;
        case 32:
          gr.setColor(0);
          gr.setClip(0, 0, screenWidth, screenHeight);
          gr.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
          ++progress;
          bx = (screenWidth - 56) >> 1;

          bpx = (progress / 2);
          for (int bN = 0; bN < 7; ++bN) {
            gr.setColor(0xd3d3d3);
            gr.fillRect(bx, centerY - 3, 6, 6);
            if (((bpx) % 7) == bN) {
              gr.setColor(8421504);
              gr.fillRect(bx - 1, centerY - 3 - 1, 8, 8);
            }
            bx += 8;
          }

          break;
        case 33:
          // yes/no prompt with a scrolling line at the bottom
          clearScreen(gr);
          gr.setColor(0xffffff);
          gr.drawString(Config.promptText, 0, 0, 0);
          gr.setColor(9151934);
          // paused decides which of the two rows, at y 25 or y 50, gets the highlight bar.
          if (paused) {
            gr.fillRect(0, 25, 100, lineHeight);
          } else {
            gr.fillRect(0, 50, 100, lineHeight);
          }
          gr.setColor(0xffff00);
          gr.drawString("\u662f", 0, 25, 0);
          gr.drawString("\u5426", 0, 50, 0);
          gr.setColor(0);
          gr.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
          gr.setColor(0xffffff);
          // The ticker moves 2 pixels left per paint and starts again at the right edge once its
          // end has passed the left edge. On a 128-pixel screen with 200-pixel text, it resets
          // when tickerOffset exceeds 328.
          tickerOffset += 2;
          if (screenWidth - tickerOffset + font.stringWidth(Config.scrollText) < 0) {
            tickerOffset = 0;
          }
          gr.drawString(Config.scrollText, screenWidth - tickerOffset, screenHeight - lineHeight + 1, 0);
          break;
        default:
          break;
      }

      // Scroll arrows are hidden during dialogs. In mode 11 they sit above the bottom bar, which
      // counts as at least 32 pixels tall when expanded; in every other mode they sit at the
      // screen bottom.
      if (!Unit.dialogActive) {
        if (gameMode == 11) {
          if (barExpanded) {
            if (barHeight < 32) {
              drawScrollArrows(gr, screenHeight - 32);
            } else {
              drawScrollArrows(gr, screenHeight - barHeight);
            }
          } else {
            drawScrollArrows(gr, screenHeight - barHeight);
          }
        } else {
          drawScrollArrows(gr, screenHeight);
        }
      }

      // Unlike fadeIn, the fadeOut band is drawn on top of the finished frame, covering fadeWidth
      // pixels from the left.
      if (fadeOut) {
        gr.setClip(0, 0, screenWidth, screenHeight);
        gr.setColor(0);
        gr.fillRect(0, 0, fadeWidth, screenHeight);
      }
    }

    // Collection is requested only after a full frame and only when free heap falls below 10000
    // bytes.
    if (Runtime.getRuntime().freeMemory() < 10000L) {
      System.gc();
    }
  }

  /**
   * Draws one help page: the title reads text 4 plus "n/11" with n = selection + 1, but modes 6
   * and 28 replace it with texts 42 and 36.
   */
  private static void drawHelpPage(Graphics gr) {
    String title = Text.get(4) + (selection + 1) + "/11";
    if (gameMode == 6) {
      title = Text.get(42);
    } else if (gameMode == 28) {
      title = Text.get(36);
    }
    clearScreen(gr);
    gr.setColor(16777215);
    gr.drawString(title, centerX, 25, 33);
    int arrowY = 25 - (lineHeight >> 1) - 1;
    gr.drawImage(arrowIcons[2], arrowIcons[2].getWidth(), arrowY, 10);
    gr.drawImage(arrowIcons[3], screenWidth - arrowIcons[3].getWidth(), arrowY, 6);
    // Anchors 40 (right|bottom) and 36 (left|bottom) put the up arrow just left of the centre and
    // the down arrow just right of it. With 20 help lines, visibleLines 6 and scrollLine 14, the
    // down arrow is hidden because 14 equals 20 - 6.
    if (scrollLine > 0) {
      gr.drawImage(arrowIcons[0], centerX, screenHeight, 40);
    }
    if (scrollLine < Text.helpLines.length - visibleLines) {
      gr.drawImage(arrowIcons[1], centerX, screenHeight, 36);
    }
    int count = Text.helpLines.length;
    int y = 30;
    // At most visibleLines lines are drawn starting at scrollLine, and the loop also stops at the
    // end of the array, so a scrollLine near the end simply draws fewer lines.
    for (int line = scrollLine; line < scrollLine + visibleLines && line < count; line++) {
      gr.drawString(Text.helpLines[line], centerX, y, 17);
      y += lineHeight;
    }
    arrowIcons[2].getWidth();
    arrowIcons[2].getHeight();
  }
}
