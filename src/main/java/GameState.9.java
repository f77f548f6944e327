/*
 * Draws every screen of the game on one full-screen canvas, driven almost entirely by static state
 * that other code changes between repaints. paint first checks for an error overlay and then for a
 * leading transition curtain. Otherwise it switches on screenState to one branch per screen, then
 * adds scroll arrows outside battle and a trailing curtain on top. The branches share multipurpose
 * counters: frameCounter, energy, dragOffset, fadeLevel, fadeTick and selectedIndex. A few
 * branches advance their counters inside paint itself, so each repaint is also an animation step.
 * refresh forces a synchronous repaint, which setProgress uses for the loading percentage.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    /**
     * Height reserved at the bottom for the HUD; on screen 11 it limits where drawArrows places
     * its arrows, and it is raised to at least 32 when hasTarget2 is set.
     */
    private static int hudHeight = 32;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static Image[] menuIcons = new Image[6];
    private static Image cursorImage;
    private static Image[] iconImages;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static Image badgeImage;
    private static Image[] archerImages = new Image[2];
    public static final byte[][] blockData;
    public static final byte[][] blockMeta;
    /**
     * Declared as a per-cell byte grid, like blockData and blockMeta, but none of the code here
     * reads it.
     */
    private static byte[][] distanceMap;
    private static Image campImage;
    private static Image[] stageImages;
    private static Image[] arrowImages;
    private static Image[] effectImages;
    private static Image[] cavalryImages;
    /**
     * On screen 33 this picks which of the two choice rows gets the highlight bar: true highlights
     * the row at y 25, false the row at y 50.
     */
    public static boolean paused;
    private static TextResources menu;
    private static String[] menuItems;
    private static Random random;
    private static Font font;
    private static int lineHeight;
    private static int baselineOffset;
    private static int visibleRows;
    private static int scrollIndex;
    /**
     * Selects the paint branch; values without a case draw nothing, although the arrows and
     * curtain may still be drawn over the old frame.
     */
    public static byte screenState;
    public static byte selectedIndex;
    /**
     * Reused per screen: percentage on screen 3, bar width in pixels on 20/21, text fade step on
     * 10, shake countdown on 12 and animation tick on 29/32.
     */
    private static int frameCounter;
    public static boolean highlighted;
    private static boolean hasTarget2;
    public static byte stage;
    public static byte mode;
    public static int cursorX;
    public static int cursorY;
    private static boolean flashActive;
    public static Vector candidates;
    private static boolean autoScrollDown;
    private static boolean autoScrollUp;
    /**
     * Width in pixels of the black curtain drawn from the left edge while autoScrollUp or
     * autoScrollDown is set.
     */
    private static int fadeLevel;
    /**
     * Step of the stage intro on screen 4: 0 to 2 reveal a growing band, 4 adds the second layer,
     * 6 and up pick an extra image from index 2 onward.
     */
    private static int fadeTick;
    /**
     * Vertical offset reused by several screens: table scroll on 17, panel slide on 12 and header
     * bar inset on 10.
     */
    private static int energy;
    /**
     * Horizontal scroll offset; on screen 17 it shifts the tables and hides the vertical scroll
     * hints while non-zero.
     */
    private static int dragOffset;
    private static int menuHeight;
    private static int clipHeight;
    /**
     * Used on screen 17 as the clip width of the scrolling table area.
     */
    private static int bonusPoints;
    private static String[] descriptionLines;
    private static String[] menuLabels;
    private static String[] helpTexts;
    private static String[] buttonLabels;
    private static Vector itemList;
    private static byte[] colorCodes;
    /**
     * Ticker offset in pixels for the bottom line of screen 33, advanced by 2 on each paint.
     */
    private static int helpScrollX;
    /**
     * When set, paint draws only a black screen with one message and skips every other branch.
     */
    private static boolean errorShown;
    public static int count;
    public static int counter;
    /**
     * While set, screen 12 shakes vertically and counts frameCounter down; reaching 0 clears it.
     */
    private static boolean isFlashing;
    /**
     * One record per save slot as drawn on screens 22/23: byte 0 non-zero marks the slot as used,
     * byte 1 offsets the stage text index from 112, and byte 2 is the number passed into text 35.
     */
    private static byte[][] progressRecords;
    public static Command okCommand;
    public static Command backCommand;

    /**
     * serviceRepaints blocks until the queued paint has run, so the caller knows the new frame is
     * on screen before it continues with slow work such as loading.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }
    /**
     * Stores the percentage that screen 3 draws as text and as a bar, then paints it at once.
     */
    private void setProgress(int progress) {
        frameCounter = progress;
        refresh();
    }
    /**
     * Order matters: the error overlay wins over everything, a leading curtain replaces the
     * screen, and the arrows and trailing curtain are painted last so they sit on top.
     */
    public final void paint(Graphics graphics) {
        if (errorShown) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            // Anchor 17 is TOP|HCENTER in MIDP Graphics, so the message is centered horizontally
            // with its top 10 px above centerY.
            graphics.drawString(TextResources.getString(16), centerX, centerY - 10, 17);
            return;
        }
        Graphics canvas = graphics;
        GameState game = this;
        // While the leading curtain is active no screen branch runs that frame, so only the
        // curtain band is painted.
        if (autoScrollUp) {
            // black curtain covering the left part of the screen during a transition
            Graphics gfx = canvas;
            if (autoScrollUp) {
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0);
                gfx.fillRect(0, 0, fadeLevel, screenHeight);
            }
        } else {
            switch (screenState) {
                case 1: {
                    Graphics gfx = canvas;
                    fillBackground(canvas, 16777215);
                    gfx.drawImage(null, centerX, centerY, 3);
                    break;
                }
                case 2: {
                    Graphics gfx = canvas;
                    fillBackground(canvas, 16777215);
                    gfx.drawImage(logoImage, centerX, centerY, 3);
                    break;
                }
                case 3: {
                    Graphics gfx = canvas;
                    canvas.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // Badge backdrop color comes from fillBackground2 with frameCounter on a scale
                    // of 100, so it follows the loading progress.
                    int color = fillBackground2(0, 16225309, frameCounter, 100);
                    int width = badgeImage.getWidth();
                    int height = badgeImage.getHeight();
                    // Centers the badge and lifts it 20 px; for example a 40x40 badge on a 128x128
                    // screen lands at x 44, y 24.
                    int x = screenWidth - width >> 1;
                    int y = (screenHeight - height >> 1) - 20;
                    int drawX = x;
                    int drawY = y;
                    gfx.setColor(color);
                    gfx.fillArc(drawX, drawY, width, height, 0, 360);
                    if (badgeImage != null) {
                        gfx.drawImage(badgeImage, drawX, drawY, 0);
                    }

                    // Bar length scales with progress, e.g. 50 percent on a 128 px screen gives 64
                    // px.
                    int barWidth = frameCounter * screenWidth / 100;
                    gfx.setColor(16225309);
                    gfx.drawString(new StringBuffer().append(frameCounter).append("%").toString(), centerX, y + height + 5, 17);
                    gfx.fillRect(0, y + height + 5 + lineHeight, barWidth, 2);
                    break;
                }
                case 4: {
                    Graphics gfx = canvas;
                    int offsetX = 0;
                    int offsetY = 0;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    // During ticks 0 to 2 the clip is a band 48 px tall per tick, so tick 0 shows
                    // nothing, and the band's top rises by an eighth of the first image's height
                    // per tick.
                    if (fadeTick >= 0 && fadeTick <= 2) {
                        gfx.setClip(0, centerX - (stageImages[0].getHeight() >> 3) * fadeTick, screenWidth, 48 * fadeTick);
                    } else {
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                    }

                    gfx.drawImage(stageImages[0], centerX, centerY, 3);
                    // Layers accumulate: the base image always shows, the second from tick 4, and
                    // from tick 6 one more image indexed by tick minus 4.
                    if (fadeTick >= 4) {
                        gfx.drawImage(stageImages[1], centerX, centerY, 3);
                    }

                    if (fadeTick >= 6) {
                        // Anchor 33 is BOTTOM|HCENTER, so the extra image sits with its bottom
                        // edge half the second image's height below centerY.
                        gfx.drawImage(stageImages[2 + fadeTick - 6], centerX, centerY + (stageImages[1].getHeight() >> 1), 33);
                    }

                    int baseY = screenHeight - baselineOffset;
                    gfx.setColor(16225309);
                    gfx.drawString(menuItems[selectedIndex], centerX, baseY, 33);
                    int stringWidth = font.stringWidth(menuItems[selectedIndex]);
                    // Places the left and right arrows 10 px outside the centered title. Anchors
                    // 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT) make them point away from the text.
                    int leftX = centerX - (stringWidth >> 1) - 10;
                    int arrowY = baseY - (lineHeight >> 1) - 1;
                    gfx.drawImage(arrowImages[2], leftX, arrowY, 10);
                    int rightX = centerX + (stringWidth >> 1) + 10;
                    gfx.drawImage(arrowImages[3], rightX, arrowY, 6);
                    break;
                }
                case 5:
                case 6:
                case 28:
                    drawHelpLines(canvas);
                    break;
                case 7:
                    game.drawBoard(canvas);
                    break;
                case 8:
                    drawList(canvas);
                    break;
                case 9:
                    drawHelp(canvas);
                    break;
                case 10: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    // Header box is one text line plus 6 px, centered vertically and lifted by 3.
                    int labelH = lineHeight + 6;
                    int boxY = (screenHeight - labelH >> 1) - 3;
                    // energy insets the bar equally from top and bottom. Example with lineHeight
                    // 12 and frameCounter 0: labelH 18, so energy 3 draws 12 px tall starting 3 px
                    // lower. With frameCounter above 0 the inset becomes 6 minus energy, so the
                    // bar opens as energy rises.
                    int shift = (lineHeight >> 1) - energy;
                    if (frameCounter > 0) {
                        if (energy > 0) {
                            drawHeaderBar(gfx, boxY + shift, labelH - (shift << 1));
                        } else {
                            drawHeaderBar(gfx, boxY, labelH);
                        }
                    } else {
                        drawHeaderBar(gfx, boxY + energy, labelH - (energy << 1));
                    }

                    // Text appears only once energy is 0, meaning the bar is fully open.
                    if (energy == 0) {
                        int pad = 0;
                        int color;
                        // Color blends in over frames 0 to 10 and back out over 31 to 40, and
                        // holds steady in between.
                        if (frameCounter <= 10) {
                            color = fillBackground2(4879773, 16777215, frameCounter, 10);
                        } else if (frameCounter > 30 && frameCounter <= 40) {
                            color = fillBackground2(16777215, 4879773, frameCounter - 30, 10);
                        } else {
                            color = 16777215;
                        }

                        gfx.setColor(color);
                        // Stage names are consecutive text entries starting at index 112, so stage
                        // 0 reads entry 112.
                        gfx.drawString(TextResources.getString(112 + stage), centerX, boxY + 3, 17);
                    }
                    break;
                }
                case 11:
                    game.drawTable2(canvas);
                    break;
                case 12: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    // Draws only while events are queued; the first event supplies the two units
                    // and the quick flag, and is also copied into Scheduler's shared fields for
                    // the helpers below.
                    if (Scheduler.events.size() != 0) {
                        Scheduler entry;
                        Scheduler.source = (entry = (Scheduler)Scheduler.events.firstElement()).target;
                        Scheduler.active = entry.partner;
                        Scheduler.reverse = entry.quick;
                        Unit targetUnit = entry.target;
                        Unit partnerUnit = entry.partner;
                        clearScreen(gfx);
                        int panelH = 57;
                        // Screens taller than 240 px get a 20 px taller panel.
                        if (screenHeight > 240) {
                            panelH += 20;
                        }

                        int panelY = Scheduler.startY + 3;
                        int shakeY = 0;
                        int panelX = 0;
                        // Centers the banner's column when the banner is narrower than the screen;
                        // otherwise the panel spans the full width.
                        if (bannerImage2 != null && screenWidth > bannerImage2.getWidth()) {
                            panelX = screenWidth - bannerImage2.getWidth() >> 1;
                        }

                        if (isFlashing) {
                            if (--frameCounter == 0) {
                                isFlashing = false;
                            }

                            // nextInt can be negative, so the shake ranges from -3 to 3 px.
                            shakeY = random.nextInt() % 4;
                        }

                        gfx.translate(0, shakeY);
                        int panelW = screenWidth - (panelX << 1);
                        int rectH = panelH;
                        int rectW = panelW;
                        int rectY = panelY - panelH;
                        int rectX = panelX;
                        Graphics gfx2 = gfx;
                        GameState game2 = game1;
                        int margin = 8;
                        int fillH = rectH;
                        int fillW = rectW;
                        int fillY = rectY;
                        int fillX = rectX;
                        Graphics gfx3 = gfx2;
                        // Three overlapping fills give a layered top edge: full panel, a 16 px
                        // band, then an 8 px band over that.
                        gfx2.setColor(8968191);
                        gfx3.fillRect(fillX, fillY, fillW, fillH);
                        gfx3.setColor(8962815);
                        gfx3.fillRect(fillX, fillY, fillW, 16);
                        gfx3.setColor(6662648);
                        gfx3.fillRect(fillX, fillY, fillW, 8);
                        if (bannerImage2 == null) {
                            gfx3.setColor(9284697);
                            gfx3.fillRect(fillX, fillY + fillH - 9, fillW, 9);
                        }

                        int iconX;
                        if (!Unit.inBattle) {
                            // Team 2 swaps which unit's info goes above the panel and which goes
                            // below.
                            if (Scheduler.source.team == 2) {
                                // The top box is shifted by minus dragOffset and minus energy. The
                                // two translates after it first cancel that shift, then apply the
                                // opposite one, so the bottom box slides the other way and both
                                // boxes move apart symmetrically.
                                gfx.translate(-dragOffset, -energy);
                                game1.drawTileInfo(gfx, 0, panelY - panelH - 40, screenWidth, 40, Scheduler.active, Scheduler.source);
                                gfx.translate(dragOffset, energy);
                                gfx.translate(dragOffset, energy);
                                game1.drawTileInfo(gfx, 0, panelY, screenWidth, 40, Scheduler.source, Scheduler.active);
                                gfx.translate(-dragOffset, -energy);
                            } else {
                                gfx.translate(-dragOffset, -energy);
                                game1.drawTileInfo(gfx, 0, panelY - panelH - 40, screenWidth, 40, Scheduler.source, Scheduler.active);
                                gfx.translate(dragOffset, energy);
                                gfx.translate(dragOffset, energy);
                                game1.drawTileInfo(gfx, 0, panelY, screenWidth, 40, Scheduler.active, Scheduler.source);
                                gfx.translate(-dragOffset, -energy);
                            }
                        }

                        if (bannerImage2 != null) {
                            if (flashActive) {
                                int pad = 0;
                                int offsetY = random.nextInt() % 2;
                                gfx.translate(0, offsetY);
                                gfx.drawImage(bannerImage2, centerX, panelY, 33);
                                gfx.translate(0, -offsetY);
                            } else {
                                gfx.drawImage(bannerImage2, centerX, panelY, 33);
                            }
                        }

                        gfx.translate(0, -shakeY);
                        // A tier of -1 means no sprite for that unit, so the banner image is drawn
                        // in its place.
                        if (partnerUnit.tier != -1) {
                            if (Scheduler.shaking) {
                                int pad = 0;
                                int offsetY = 0;
                                int offsetX;
                                // A quick event jitters the sprite by -1 to 1 px horizontally.
                                // Otherwise the sprite lunges 6 px, in a direction set by flipped,
                                // and 4 px up, and its tier is overwritten with 2, which persists
                                // on the unit.
                                if (entry.quick) {
                                    offsetX = random.nextInt() % 2;
                                } else {
                                    if (Scheduler.flipped) {
                                        offsetX = 6;
                                    } else {
                                        offsetX = -6;
                                    }

                                    offsetY = -4;
                                    partnerUnit.tier = 2;
                                }

                                gfx.translate(offsetX, offsetY);
                                game1.drawUnitFront(gfx, partnerUnit.pixelX, partnerUnit.pixelY, partnerUnit.tier, partnerUnit, false);
                                gfx.translate(-offsetX, -offsetY);
                            } else {
                                game1.drawUnitFront(gfx, partnerUnit.pixelX, partnerUnit.pixelY, partnerUnit.tier, partnerUnit, false);
                            }
                        } else {
                            gfx.drawImage(bannerImage, centerX, Scheduler.startY, 33);
                        }

                        if (targetUnit.tier != -1) {
                            game1.drawUnitFront(gfx, targetUnit.pixelX, targetUnit.pixelY, targetUnit.tier, targetUnit, false);
                            if (Scheduler.waiting) {
                                int pad = 0;
                                // The icon sits 24 px left of the source unit unless flipped;
                                // anchor 36 is BOTTOM|LEFT.
                                if (!Scheduler.flipped) {
                                    iconX = Scheduler.source.pixelX - 24;
                                } else {
                                    iconX = Scheduler.source.pixelX;
                                }

                                // Phases 1 and 2 use the second archer image, and every other
                                // phase uses the first.
                                if (entry.phase != 1 && entry.phase != 2) {
                                    gfx.drawImage(archerImages[0], iconX, Scheduler.source.pixelY - 37 + 10, 36);
                                } else {
                                    gfx.drawImage(archerImages[1], iconX, Scheduler.source.pixelY - 37 + 10, 36);
                                }
                            }
                        } else {
                            gfx.drawImage(bannerImage, centerX, Scheduler.startY, 33);
                        }

                        if (Unit.inBattle) {
                            drawSidePanel(gfx, panelY + 6 + 2 * lineHeight, false);
                        }

                        // These overlays are drawn after the units so they appear on top.
                        game1.drawUnitFront2(gfx);
                        game1.paintEffects(gfx);
                    }
                    break;
                }
                case 14: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    drawList(gfx);
                    break;
                }
                case 17: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    clearScreen(gfx);
                    Graphics gfx2 = gfx;
                    GameState game2 = game1;
                    Unit unit;
                    if ((unit = Unit.target) != null) {
                        gfx2.setClip(0, 0, screenWidth, screenHeight);
                        // Header box of menuHeight px at the top, describing Unit.target if there
                        // is one.
                        drawBevelBox(gfx2, 0, 0, screenWidth, menuHeight);
                        int unusedX = 0;
                        int unusedY = 0;
                        int iconIndex;
                        // Portrait x is 27 for team 2 and 3 otherwise; highlighted draws tier 0
                        // and otherwise tier 1.
                        if (unit.team == 2) {
                            iconIndex = 27;
                        } else {
                            iconIndex = 3;
                        }

                        if (highlighted) {
                            game2.drawUnitFront(gfx2, iconIndex, 40, 0, unit, false);
                        } else {
                            game2.drawUnitFront(gfx2, iconIndex, 40, 1, unit, false);
                        }

                        gfx2.setColor(16777215);
                        gfx2.drawString(unit.label, 28, 3, 0);
                        // Name, description, icon and level are chained left to right, each
                        // starting 1 px after the previous text's width. The level is shown
                        // 1-based.
                        int nameEndX = 28 + (font.stringWidth(unit.label) + 1);
                        gfx2.setColor(16776960);
                        gfx2.drawString(unit.description, nameEndX, 3, 0);
                        gfx2.setColor(16777215);
                        int levelX = nameEndX + (font.stringWidth(unit.description) + 1);
                        drawIcon(gfx2, levelX, 3, 0);
                        levelX += 12;
                        drawNumber(gfx2, levelX, 5, String.valueOf(unit.level + 1));
                        int rowY = 3 + lineHeight;
                        game2.drawStatBar(gfx2, 28, rowY, 1, 1, unit);
                        // Second row: the stat icon goes after the width of the text
                        // moveLeft/maxMove plus maxMove px plus 15 px, which leaves room for the
                        // stat bar drawn before it.
                        int statX = 28 + (measureNumber(new StringBuffer(String.valueOf(unit.moveLeft)).append("/").append(unit.maxMove).toString()) + unit.maxMove + 11 + 4);
                        drawIcon(gfx2, statX, rowY, colorCodes[2]);
                        statX += 11;
                        drawNumber(gfx2, statX, rowY + 2, String.valueOf(unit.exp));
                    }

                    gfx.setClip(0, menuHeight, bonusPoints, clipHeight);
                    gfx.translate(-dragOffset, menuHeight - energy);
                    game1.drawTable(gfx, menu.menuItems2, menuLabels, 11, true, true, false, 0, 0, bonusPoints, clipHeight);
                    game1.drawTable(gfx, menu.detailItems, descriptionLines, 3, true, true, false, 0, clipHeight, bonusPoints, clipHeight);
                    game1.drawTable(gfx, buttonLabels, helpTexts, 0, false, true, true, 0, clipHeight << 1, bonusPoints, clipHeight);
                    gfx.translate(dragOffset, -menuHeight + energy);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // Scroll hints show only when not shifted sideways: down while the third table
                    // is not yet reached, up while energy is above 0.
                    if (highlighted) {
                        if (dragOffset == 0 && energy < 2 * clipHeight) {
                            gfx.drawImage(arrowImages[1], centerX, screenHeight, 33);
                        }

                        if (dragOffset == 0 && energy > 0) {
                            gfx.drawImage(arrowImages[0], centerX, menuHeight + 9, 33);
                        }
                    }
                    break;
                }
                case 18:
                    drawHud(canvas);
                    break;
                case 19: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    gfx.setColor(16777215);
                    gfx.drawString(TextResources.getString(20), 0, screenHeight, 36);
                    break;
                }
                case 20:
                case 21: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    int unusedX = 0;
                    int unusedY = 0;
                    String message = TextResources.getString(20);
                    // Screen 20 shows text 21 and screen 21 shows text 20.
                    if (screenState == 20) {
                        message = TextResources.getString(21);
                    }

                    // The bar is 100 px wide and centered, and frameCounter is its fill width in
                    // pixels, so it runs from 0 to 100. It has a 104x8 outer frame, a 102x6 inner
                    // fill and a 4 px progress strip.
                    int barX = screenWidth - 100 >> 1;
                    int barY = centerY + 10;
                    if (menuIcons[0] != null) {
                        gfx.drawImage(menuIcons[0], barX, barY, 36);
                        gfx.setColor(16777215);
                        gfx.drawString(message, barX + 50 + 3, barY, 36);
                    } else {
                        gfx.setColor(16777215);
                        gfx.drawString(message, centerX, barY, 33);
                    }

                    barY += 2;
                    gfx.setColor(28364);
                    gfx.fillRect(barX - 2, barY, 104, 8);
                    gfx.setColor(15659249);
                    gfx.fillRect(barX - 1, barY + 1, 102, 6);
                    gfx.setColor(28364);
                    gfx.fillRect(barX, barY + 2, frameCounter, 4);
                    break;
                }
                case 22:
                case 23: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    int unusedX = 0;
                    Object placeholder = null;
                    String title;
                    if (screenState == 22) {
                        title = TextResources.getString(1);
                    } else {
                        title = TextResources.getString(2);
                    }

                    drawPanel(gfx, 0, 0, screenWidth, baselineOffset + 3, 1);
                    gfx.setColor(16777215);
                    gfx.drawString(title, centerX, 3, 17);
                    int headerBottom = baselineOffset + 5;
                    int topPad;
                    // Centers the slot number, four lines and 20 px of margin under the header,
                    // clamped to 0 on small screens. Example with screenHeight 128, baselineOffset
                    // 12 and lineHeight 12: (128 - 17 - 48 - 20) >> 1 gives 21.
                    if ((topPad = screenHeight - headerBottom - (lineHeight << 2) - 20 >> 1) < 0) {
                        topPad = 0;
                    }

                    int rowY = headerBottom + topPad;
                    // Slot number is shown 1-based from selectedIndex.
                    gfx.drawString(TextResources.getStringWithArg(91, String.valueOf(selectedIndex + 1)), centerX, rowY, 17);
                    gfx.drawImage(arrowImages[2], 5, rowY + (lineHeight >> 1), 6);
                    gfx.drawImage(arrowImages[3], screenWidth - 5, rowY + (lineHeight >> 1), 10);
                    int listY = rowY + (lineHeight + 3);
                    drawPanel(gfx, 0, listY, screenWidth, lineHeight * 3 + 6, 1);
                    gfx.setColor(16777215);
                    // Used slots show the stage name and the stored number, and empty slots show
                    // text 92.
                    if (progressRecords[selectedIndex][0] != 0) {
                        int detailY = listY + (3 + (lineHeight >> 1));
                        gfx.drawString(TextResources.getString(112 + progressRecords[selectedIndex][1]), centerX, detailY, 17);
                        int lineY = detailY + lineHeight;
                        gfx.drawString(TextResources.getStringWithArg(35, String.valueOf(progressRecords[selectedIndex][2])), centerX, lineY, 17);
                    } else {
                        int detailY = listY + lineHeight;
                        gfx.drawString(TextResources.getString(92), centerX, detailY, 17);
                    }
                    break;
                }
                case 24:
                    drawHelp(canvas);
                    break;
                case 25: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    clearScreen(gfx);
                    game1.paintEffects(gfx);
                    break;
                }
                case 26: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    fillBackground(gfx, 0);
                    if (backgroundImage2 != null) {
                        gfx.drawImage(backgroundImage2, centerX, centerY, 3);
                    }

                    if (Unit.inBattle) {
                        drawSidePanel(gfx, screenHeight, true);
                    }
                    break;
                }
                case 27: {
                    Graphics gfx = canvas;
                    GameState game1 = game;
                    fillBackground(gfx, 0);
                    game1.paintEffects(gfx);
                    break;
                }
                case 29:
                case 32: {
                    // row of seven squares with one moving highlight as a busy indicator
                    Graphics gfx = canvas;
                    canvas.setColor(0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
                    // frameCounter is advanced here in paint, so the animation moves once per
                    // repaint. The highlight steps every 2 repaints across 7 squares spaced 8 px
                    // apart, 56 px in all, centered.
                    frameCounter++;
                    int startX = screenWidth - 56 >> 1;
                    int unusedI = 0;
                    int frame = frameCounter / 2;
                    for(int index = 0; index < 7; ++index) {
                       gfx.setColor(13882323);
                       gfx.fillRect(startX, centerY - 3, 6, 6);
                       if (frame % 7 == index) {
                          gfx.setColor(8421504);
                          gfx.fillRect(startX - 1, centerY - 3 - 1, 8, 8);
                       }

                       startX += 8;
                    }
                    break;
                }
                case 30:
                    drawFrame(canvas);
                    break;
                case 31:
                    drawFrame(canvas);
                    break;
                case 33: {
                    Graphics gfx = canvas;
                    clearScreen(canvas);
                    gfx.setColor(16777215);
                    gfx.drawString(NetworkGameClient.useProxyPrompt, 0, 0, 0);
                    gfx.setColor(9151934);
                    if (paused) {
                        gfx.fillRect(0, 25, 100, lineHeight);
                    } else {
                        gfx.fillRect(0, 50, 100, lineHeight);
                    }

                    gfx.setColor(16776960);
                    // The two choice labels are drawn over the highlight bar at the same rows it
                    // uses.
                    gfx.drawString("是", 0, 25, 0);
                    gfx.drawString("否", 0, 50, 0);
                    gfx.setColor(0);
                    gfx.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
                    gfx.setColor(16777215);
                    // scrolling ticker text along the bottom line
                    helpScrollX += 2;
                    if (screenWidth - helpScrollX + font.stringWidth(NetworkGameClient.activationPrompt) < 0) {
                        helpScrollX = 0;
                    }

                    int x = screenWidth - helpScrollX;
                    int y = screenHeight - lineHeight + 1;
                    gfx.drawString(NetworkGameClient.activationPrompt, x, y, 0);
                    break;
                }
                default:
                    break;
            }

            // Scroll arrows are drawn outside battle only; on screen 11 they stop above the HUD,
            // and never higher than 32 px from the bottom when hasTarget2 is set.
            if (!Unit.inBattle) {
                if (screenState == 11) {
                    if (hasTarget2) {
                        if (hudHeight < 32) {
                            drawArrows(canvas, screenHeight - 32);
                        } else {
                            drawArrows(canvas, screenHeight - hudHeight);
                        }
                    } else {
                        drawArrows(canvas, screenHeight - hudHeight);
                    }
                } else {
                    drawArrows(canvas, screenHeight);
                }
            }

            // Unlike the leading curtain, this one is drawn over the finished screen.
            if (autoScrollDown) {
                Graphics gfx = canvas;
                if (autoScrollDown) {
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, fadeLevel, screenHeight);
                }
            }
        }

        // Asks for collection when free heap drops below 10000 bytes after a frame.
        if (Runtime.getRuntime().freeMemory() < 10000L) {
            System.gc();
        }

    }

    /**
     * Serves screens 5, 6 and 28. The header reads text 4 plus page selectedIndex + 1 of 11 unless
     * screen 6 or 28 replace it. Below it, up to visibleRows titles are listed starting at
     * scrollIndex, with arrows where more rows exist above or below.
     */
    private static void drawHelpLines(Graphics graphics) {
        int unused = 0;
        String label = new StringBuffer(String.valueOf(TextResources.getString(4))).append(selectedIndex + 1).append("/11").toString();
        if (screenState == 6) {
            label = TextResources.getString(42);
        } else if (screenState == 28) {
            label = TextResources.getString(36);
        }

        clearScreen(graphics);
        graphics.setColor(16777215);
        graphics.drawString(label, centerX, 25, 33);
        int iconY = 25 - (lineHeight >> 1) - 1;
        // Left and right arrows sit one arrow width in from each edge, level with the header text
        // whose bottom is at y 25.
        graphics.drawImage(arrowImages[2], arrowImages[2].getWidth(), iconY, 10);
        graphics.drawImage(arrowImages[3], screenWidth - arrowImages[3].getWidth(), iconY, 6);
        if (scrollIndex > 0) {
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the up and down hints sit side
            // by side at the bottom center.
            graphics.drawImage(arrowImages[0], centerX, screenHeight, 40);
        }

        // The down hint shows while the last visible row is above the end of the titles.
        if (scrollIndex < TextResources.titles.length - visibleRows) {
            graphics.drawImage(arrowImages[1], centerX, screenHeight, 36);
        }

        int length = TextResources.titles.length;
        int rowY = 30;

        // The loop stops at visibleRows or at the end of the array, whichever comes first, so a
        // short list draws fewer rows.
        for(int row = scrollIndex; row < scrollIndex + visibleRows && row < length; ++row) {
            graphics.drawString(TextResources.titles[row], centerX, rowY, 17);
            rowY += lineHeight;
        }

        arrowImages[2].getWidth();
        arrowImages[2].getHeight();
    }

    // first byte of the entry at the given index, or -1 when there is none
    private static byte cardTypeAt(int index) {
        // A null or empty list gives -1, the same result as an index past the end.
        if (itemList != null && itemList.size() > 0) {
            if (index >= itemList.size()) {
                return -1;
            } else {
                byte[] entry;
                return (entry = (byte[])itemList.elementAt(index))[0];
            }
        } else {
            return -1;
        }
    }

}
