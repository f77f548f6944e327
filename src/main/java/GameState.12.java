/*
 * Plays timed on-screen effects that are queued as short arrays in Scheduler.commands, on a
 * full-screen canvas that is also declared as a Runnable and a CommandListener. Each call to
 * paintEffects handles only the first queued entry, chosen by its code in entry[0]. It draws that
 * entry's current frame and advances a frame counter stored inside the same array. When the entry
 * is finished it is removed, so the next one starts on a later call. Several effects also change
 * the units they show (stats, exp, moveLeft), so what they leave behind matters as well as what
 * they draw. All state is static: screen size, shake offsets, displayMode and the image sets.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
    /**
     * Default width in pixels; the banner in paintEffects derives its slide length from it, 128 /
     * 30 = 4 frames.
     */
    public static short screenWidth = 128;
    /**
     * Together with hudHeight this gives the vertical centre of the area above the HUD: (128 - 32)
     * >> 1 = 48.
     */
    private static short screenHeight = 128;
    private static short centerX;
    /**
     * Height of the bottom strip left out when effects are centred vertically.
     */
    private static int hudHeight = 32;
    private static Image[] spriteImages;
    private static Image baseImage;
    private static Image[] pairImages = new Image[2];
    /**
     * Two frames that paintProjectile draws centred on its target point, each for two stages.
     */
    private static Image[] archerImages = new Image[2];
    private static Image[] altPairImages = new Image[2];
    /**
     * Horizontal strip of 13-pixel cells; paintProjectile shows one cell at a time by clipping to
     * 13 x 13 and shifting the image left by whole cells.
     */
    private static Image clipImage;
    private static Image[] extraPairImages = new Image[2];
    public static final byte[][] sharedTable;
    public static final byte[][] constantTable;
    private static byte[][] workTable;
    private static Image overlayImage;
    private static Image panelImage;
    private static Image frameImage;
    private static Image[] iconImages;
    private static Image[] effectImages;
    private static Image[] markerImages;
    private static Image[] tileImages;
    private static Font font;
    /**
     * Value 11 makes positioned effects add shakeX and shakeY. Value 12 skips drawing in
     * paintEffects, but the move gauge still steps and paintProjectile still deactivates its unit.
     */
    public static byte displayMode;
    public static byte modeFlag;
    public static byte menuSelection;
    /**
     * Value 2 picks the red banner colours and text 90, and ends the banner without the message
     * segment.
     */
    private static byte phase;
    public static byte stageStep;
    public static int tickCount;
    public static int tickLimit;
    /**
     * Offsets added to effect positions only while displayMode is 11.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Icon codes passed to drawIcon; entry 2 is the marker drawn beside a stat whose gain has been
     * applied.
     */
    private static byte[] colorCodes;
    /**
     * Incremented by paintProjectile once per deactivated team-0 unit, on its stage 1 only.
     */
    private static byte deadCount;
    public static Command okCommand;
    public static Command backCommand;

    /**
     * Returns true only when the queue is empty and nothing was drawn, otherwise false. Each
     * frame-driven case keeps its progress in the entry itself, so dropping or reordering the
     * counter updates would freeze or skip an animation.
     */
    private boolean paintEffects(Graphics graphics) {
        short[] entry;
        int entryCount = Scheduler.commands.size();
        int drawQueueCount;

        // Read before any drawing so the popup case can wait until no draw requests are pending.
        drawQueueCount = Scheduler.drawQueue.size();
        if (entryCount <= 0) {
            return true;
        }
        // Keys are cleared on every frame while an effect is queued, so input given during an
        // effect is thrown away.
        clearKeys();
        switch ((entry = (short[]) Scheduler.commands.firstElement())[0]) {
            case 1:
                // Case 1 is a banner. entry[3] counts frames. Three colour bands sit above the
                // centre line (heights 3, 6, 6, growing upward) and three mirror them below. The
                // upper bars grow from the left edge and the lower bars from the right edge.
                if (displayMode != 12) {
                    int color1;
                    int color2;
                    int color3;
                    // The frame number picks the segment: slide in, fade text in, hold it, fade it
                    // out, then an optional message, then slide out.
                    int progress = entry[3];

                    String phaseText;
                    // Red shades with text 90 for phase 2, blue shades with text 89 otherwise.
                    if (phase == 2) {
                        color1 = 0xff3300;
                        color2 = 0xcc3300;
                        color3 = 0x993300;
                        phaseText = TextResources.getString(90);
                    } else {
                        color1 = 0x0066ff;
                        color2 = 0x0066cc;
                        color3 = 0x003399;
                        phaseText = TextResources.getString(89);
                    }

                    int barH = 3;
                    int centerY = (screenHeight - hudHeight) >> 1;
                    // Number of frames the bars need to cross the screen at 30 pixels per frame;
                    // at 128 wide this is 4, so bar widths run 0, 30, 60, 90.
                    int speed = screenWidth / 30;

                    if (progress < speed) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, progress * 30, barH);
                        graphics.fillRect(screenWidth - progress * 30, centerY, progress * 30, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, progress * 30, barH * 2);
                        graphics.fillRect(screenWidth - progress * 30, centerY + barH, progress * 30, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, progress * 30, barH * 2);
                        graphics.fillRect(screenWidth - progress * 30, centerY + barH + barH * 2, progress * 30, barH * 2);
                    } else if (progress < speed + 10) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        // blendColor is given the step within the 10-frame segment, moving from
                        // the band colour toward white.
                        graphics.setColor(blendColor(color1, 0xffffff, progress - speed, 10));
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (progress < speed + 20) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        graphics.setColor(0xffffff);
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (progress < speed + 30) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        graphics.setColor(blendColor(0xffffff, color1, progress - speed - 30, 10));
                        graphics.drawString(phaseText, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else if (phase == 2) {
                        if (progress < speed + 30 + speed) {
                            // The bars shrink by 30 pixels per frame: widths 128, 98, 68, 38 at
                            // offsets 0 to 3. The upper bars keep their left edge and the lower
                            // bars keep their right edge.
                            int offset = progress - speed - 30;
                            graphics.setColor(color1);
                            graphics.fillRect(0, centerY - barH, screenWidth - offset * 30, barH);
                            graphics.fillRect(offset * 30, centerY, screenWidth - offset * 30, barH);

                            graphics.setColor(color2);
                            graphics.fillRect(0, centerY - barH - barH * 2, screenWidth - offset * 30, barH * 2);
                            graphics.fillRect(offset * 30, centerY + barH, screenWidth - offset * 30, barH * 2);

                            graphics.setColor(color3);
                            graphics.fillRect(0, centerY - barH - barH * 4, screenWidth - offset * 30, barH * 2);
                            graphics.fillRect(offset * 30, centerY + barH + barH * 2, screenWidth - offset * 30, barH * 2);
                        } else {
                            Scheduler.commands.removeElement(entry);
                        }
                    } else if (progress < speed + 60) {
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth, barH);
                        graphics.fillRect(screenWidth - screenWidth, centerY, screenWidth, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH, screenWidth, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth, barH * 2);
                        graphics.fillRect(screenWidth - screenWidth, centerY + barH + barH * 2, screenWidth, barH * 2);

                        int col = 0xffffff;
                        if (progress < speed + 40) {
                            col = blendColor(color1, 0xffffff, progress - speed - 30, 10);
                        } else if (progress < speed + 50) {
                            col = 0xffffff;
                        } else if (progress < speed + 60) {
                            col = blendColor(0xffffff, color1, progress - speed - 50, 10);
                        }

                        graphics.setColor(col);
                        // With no message set, only the bars are drawn during this segment.
                        if (Scheduler.message != null) {
                            graphics.drawString(Scheduler.message, centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (progress < speed + 60 + speed) {
                        int offset = progress - speed - 60;
                        graphics.setColor(color1);
                        graphics.fillRect(0, centerY - barH, screenWidth - offset * 30, barH);
                        graphics.fillRect(offset * 30, centerY, screenWidth - offset * 30, barH);

                        graphics.setColor(color2);
                        graphics.fillRect(0, centerY - barH - barH * 2, screenWidth - offset * 30, barH * 2);
                        graphics.fillRect(offset * 30, centerY + barH, screenWidth - offset * 30, barH * 2);

                        graphics.setColor(color3);
                        graphics.fillRect(0, centerY - barH - barH * 4, screenWidth - offset * 30, barH * 2);
                        graphics.fillRect(offset * 30, centerY + barH + barH * 2, screenWidth - offset * 30, barH * 2);
                    } else {
                        Scheduler.commands.removeElement(entry);
                    }
                    // Runs on the removal frame too; the removed array is no longer reached.
                    entry[3] = (short) (progress + 1);
                }
                break;

            case 2:
                // Case 2 is a stat panel. entry[9] is a frame counter. entry[1] to entry[8] hold
                // the gain for each stat, and entry[k] becomes -1 once its gain has been shown.
                if (displayMode != 12) {
                    Unit statUnit;
                    // The panel shows the active unit when the source unit is on team 2, and the
                    // source unit otherwise.
                    if (Scheduler.source.team == 2) {
                        statUnit = Scheduler.active;
                    } else {
                        statUnit = Scheduler.source;
                    }
                    short bonus = entry[9];
                    // Shift binds looser than subtraction, so this is (128 - 32 - 71) >> 1 = 12 at
                    // the default size.
                    int panelTop = screenHeight - hudHeight - 71 >> 1;
                    drawHeaderBar(graphics, panelTop, 71);
                    // The stored level is shown one higher. Stat rows follow at 13-pixel steps:
                    // panelTop + 16, +29, +42, +55.
                    drawNumberedIcon(graphics, centerX - 11, panelTop + 3, 0, statUnit.level + 1);

                    int rowY = panelTop + 3 + 13;
                    drawNumberedIcon(graphics, 2, rowY, 1, statUnit.maxMove);
                    // A slot already marked -1 keeps its marker icon on every later frame.
                    if (entry[7] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 4, statUnit.attack);
                    if (entry[1] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 26;
                    drawNumberedIcon(graphics, 2, rowY, 6, statUnit.defense);
                    if (entry[2] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 7, statUnit.agility);
                    if (entry[3] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 39;
                    drawNumberedIcon(graphics, 2, rowY, 9, statUnit.hitRate);
                    if (entry[4] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 5, statUnit.intellect);
                    if (entry[5] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    rowY = panelTop + 3 + 52;
                    drawNumberedIcon(graphics, 2, rowY, 8, statUnit.luck);
                    if (entry[6] == -1) {
                        drawIcon(graphics, 25, rowY - 2, colorCodes[2]);
                    }
                    drawNumberedIcon(graphics, centerX + 2, rowY, 10, statUnit.maxHealth);
                    if (entry[8] == -1) {
                        drawIcon(graphics, 25 + centerX, rowY - 2, colorCodes[2]);
                    }

                    // Each stat gain is shown for 10 frames; zero gains are skipped
                    if (bonus != 0) {
                        // The counter walks through eight 10-frame windows in a fixed order: move,
                        // attack, defense, agility, hit rate, intellect, luck, max health. Their
                        // gains are read from entry[7], 1, 2, 3, 4, 5, 6 and 8 in that order.
                        if (bonus <= 10) {
                            // offset runs from 1 to 10 within the window.
                            int offset = bonus;
                            short bonusStat = entry[7];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 13 - 2;
                                // The gain icon rises one pixel per frame: rowY + 1, rowY, rowY -
                                // 1, then it rests at rowY - 2 from offset 4 on.
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 13 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                // The unit's stat changes exactly once, on offset 2 of its window.
                                if (offset == 2) {
                                    statUnit.maxMove += bonusStat;
                                }
                                // At offset 10 the slot is marked -1, so on later frames only the
                                // marker icon is drawn.
                                if (offset == 10) {
                                    entry[7] = -1;
                                }
                            } else {
                                // A zero gain jumps the counter into the next window; with the
                                // increment below, nothing is drawn for that stat.
                                entry[9] += 10;
                            }
                        } else if (bonus <= 20) {
                            int offset = bonus - 10;
                            short bonusStat = entry[1];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 13 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 13 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.attack += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[1] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 30) {
                            int offset = bonus - 20;
                            short bonusStat = entry[2];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 26 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 26 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.defense += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[2] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 40) {
                            int offset = bonus - 30;
                            short bonusStat = entry[3];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 26 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 26 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.agility += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[3] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 50) {
                            int offset = bonus - 40;
                            short bonusStat = entry[4];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 39 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 39 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.hitRate += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[4] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 60) {
                            int offset = bonus - 50;
                            short bonusStat = entry[5];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 39 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 39 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.intellect += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[5] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 70) {
                            int offset = bonus - 60;
                            short bonusStat = entry[6];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 52 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 52 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.luck += bonusStat;
                                }
                                if (offset == 10) {
                                    entry[6] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus <= 80) {
                            int offset = bonus - 70;
                            short bonusStat = entry[8];
                            if (bonusStat != 0) {
                                int iconYPos = panelTop + 3 + 52 - 2;
                                if (offset < 4) {
                                    iconYPos = panelTop + 3 + 52 + 2 - offset;
                                }
                                drawNumberedIcon(graphics, 25 + centerX, iconYPos, 2, bonusStat);
                                if (offset == 2) {
                                    statUnit.maxHealth += bonusStat;
                                    // displayHealth is raised together with max health so the
                                    // shown value matches the new maximum.
                                    statUnit.displayHealth = statUnit.maxHealth;
                                }
                                if (offset == 10) {
                                    entry[8] = -1;
                                }
                            } else {
                                entry[9] += 10;
                            }
                        } else if (bonus > 100) {
                            clearKeys();
                            Scheduler.commands.removeElement(entry);
                            // Once the panel is closed, hasFollowUp(true) decides whether anything
                            // happens next. A job 2 unit gets a dialog and becomes Unit.target;
                            // any other unit runs the secondaryMods entry chosen by
                            // findExtraIndex.
                            if (statUnit.hasFollowUp(true)) {
                                if (statUnit.job == 2) {
                                    Scheduler.showDialog(6, statUnit.label + TextResources.getString(54), 2, 1, 0xffffff, 0xffff00);
                                    Unit.target = statUnit;
                                } else {
                                    int pos = statUnit.findExtraIndex();
                                    statUnit.performAction((byte[]) statUnit.secondaryMods.elementAt(pos));
                                }
                            }
                        }
                    }
                    // Advances on every frame, pause window included.
                    entry[9]++;
                }
                break;

            case 3:
                if (displayMode != 12) {
                    // Case 3 is a sprite animation drawn and removed by paintProjectile.
                    paintProjectile(graphics, entry, Scheduler.commands);
                }
                break;
            case 5:
                if (displayMode != 12) {
                    Unit target;
                    // Case 5 is an exp bar for the same unit that case 2 would pick. entry[1] is
                    // the final exp, entry[2] the amount still to add, entry[3] the frame phase,
                    // and entry[4] the amount added per frame.
                    if (Scheduler.source.team == 2) {
                        target = Scheduler.active;
                    } else {
                        target = Scheduler.source;
                    }
                    Unit.setCursorUnit(target);
                    int expTarget = entry[1];
                    int expPerFrame = entry[4];
                    int phaseFrame = entry[3];
                    int barW = 50;
                    int barH = 8;

                    // The box is 104 pixels wide, placed 52 pixels left of centerX and centred 4
                    // pixels above the play-area centre.
                    int x = centerX - barW - 2;
                    int y = ((screenHeight - hudHeight) >> 1) - 4;

                    // In frames 0 to 3 the box opens vertically: the inset falls from 4 to 1, so
                    // the heights are 0, 2, 4 and 6 before the full 8.
                    if (phaseFrame < 4) {
                        int inset = 4 - phaseFrame;
                        graphics.setColor(0x6ECC);
                        graphics.fillRect(x, y + inset, 104, barH - (inset << 1));
                        graphics.setColor(0xEEF0F1);
                        graphics.fillRect(x + 1, y + 1 + inset, 102, barH - (inset << 1) - 2);
                        entry[3]++;
                    } else {
                        graphics.setColor(0x6ECC);
                        graphics.fillRect(x, y, 104, barH);
                        graphics.setColor(0xEEF0F1);
                        graphics.fillRect(x + 1, y + 1, 102, barH - 2);
                        if (entry[2] > 0) {
                            // Exp wraps at 100, so the bar restarts from empty when it passes a
                            // level. For example, 90 plus 5 per frame gives 95, 0, 5, 10.
                            target.exp = (byte) ((target.exp + expPerFrame) % 100);
                            entry[2] -= expPerFrame;
                        }
                        // Checked on the same frame the remaining amount reaches zero. exp is then
                        // snapped to its final value, which corrects any overshoot from the last
                        // step.
                        if (entry[2] <= 0) {
                            entry[3]++;
                            target.exp = (byte) expTarget;
                            // The phase is 4 when filling ends, so the bar holds for four frames
                            // (5 to 8) before removal.
                            if (entry[3] == 8) {
                                Scheduler.commands.removeElement(entry);
                            }
                        }
                        graphics.setColor(0x6ECC);
                        // The fill width is exp in pixels (0 to 99). It sits inside the 2-pixel
                        // margins of the 104-pixel box.
                        graphics.fillRect(x + 2, y + 2, target.exp, barH - 4);
                    }
                }
                break;
            case 6:
                // Case 6 waits while Scheduler.drawQueue holds anything; the popup stays first in
                // the queue until then.
                if (displayMode != 12 && drawQueueCount <= 0) {
                    drawPopup(graphics, entry);
                }
                break;

            case 8: {
                // Case 8 steps the active unit's moveLeft toward entry[5] and draws a gauge at
                // entry[1], entry[2]. entry[4] gives the direction and default step size, entry[6]
                // overrides the step size, and entry[3] counts frames after the target is reached.
                int currentValue = entry[4];
                int targetValue = entry[5];

                int x = entry[1];
                int y = entry[2];
                if (displayMode == 11) {
                    x = entry[1] + shakeX;
                    y = entry[2] + shakeY;
                }
                // Kept so the "moveLeft/maxMove" text lines up with the panel top after y moves
                // down to the bar.
                int startY = y;

                if (displayMode != 12) {
                    Unit.setCursorUnit(Scheduler.active);

                    int panelColor;
                    // Team 2 gets a red panel, other teams a blue one.
                    if (Scheduler.active.team == 2) {
                        panelColor = 0xAB3434;
                    } else {
                        panelColor = 0x4A759D;
                    }

                    graphics.setColor(panelColor);
                    // The panel is 4 pixels wider than the bar plus 25 pixels for the text, and 12
                    // pixels high.
                    graphics.fillRect(x - 2, y - 2, Scheduler.active.maxMove + 25 + 4, 12);

                    y += 4;

                    graphics.setColor(0x780101);
                    // A red border is drawn around a blue track maxMove pixels wide; the red fill
                    // is moveLeft pixels wide, one pixel per point.
                    graphics.fillRect(x - 1, y - 1, Scheduler.active.maxMove + 2, 6);
                    graphics.setColor(0x234779);
                    graphics.fillRect(x, y, Scheduler.active.maxMove, 4);
                    graphics.setColor(0xED1C24);
                    graphics.fillRect(x, y, Scheduler.active.moveLeft, 4);

                    String text = Scheduler.active.moveLeft + "/" + Scheduler.active.maxMove;
                    drawNumber(graphics, x + (Scheduler.active.maxMove + 2), startY, text);
                }

                // The step is constant for the whole effect. Java division truncates toward zero,
                // so -10 gives -2 and the gauge goes 10, 8, 6, 4, 2, 0.
                int delta = currentValue / 4;
                // Values from 1 to 3 (or -1 to -3) would divide to 0, so they are forced to a step
                // of 1 in their direction.
                if (currentValue > 0 && currentValue < 4) {
                    delta = 1;
                }

                if (currentValue < 0 && currentValue > -4) {
                    delta = -1;
                }

                // A nonzero entry[6] sets the step size; its sign still comes from entry[4].
                if (entry[6] != 0) {
                    if (currentValue > 0) {
                        delta = entry[6];
                    } else {
                        delta = -entry[6];
                    }
                }

                // This update runs even in displayMode 12, so the unit's value reaches its target
                // whether or not the gauge is drawn.
                Scheduler.active.moveLeft += delta;

                // Clamping keeps a large step from passing the target; moving down, the value is
                // held at the target from below it.
                if (delta > 0) {
                    if (Scheduler.active.moveLeft >= targetValue) {
                        Scheduler.active.moveLeft = (byte) targetValue;
                    }
                } else if (Scheduler.active.moveLeft <= targetValue) {
                    Scheduler.active.moveLeft = (byte) targetValue;
                }

                if (Scheduler.active.moveLeft == targetValue) {
                    entry[3]++;
                    // Only on the first frame at the target, and only when the value reaches 0: a
                    // tutorial check in displayMode 11 for team 2, then draw request 10.
                    if (entry[3] == 1 && targetValue == 0) {
                        if (displayMode == 11 && Scheduler.active.team == 2) {
                            checkTutorial(Scheduler.active, Scheduler.source);
                        }
                        Scheduler.queueDraw((byte) 10);
                    }
                    // The finished gauge stays on screen for five more frames and is removed on
                    // the sixth.
                    if (entry[3] == 6) {
                        Scheduler.commands.removeElement(entry);
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Plays a frame-based sprite animation at the entry's position. The first
     * frames mark the entry's unit inactive; the entry is removed after the
     * last frame.
     */
    private static void paintProjectile(Graphics graphics, short[] data, Vector events) {
        // data[1] and data[2] are the base position. data[3] is the stage counter. data[4] is the
        // id of the unit to deactivate.
        int x = data[1];
        int y = data[2];

        if (displayMode == 11) {
            x = data[1] + shakeX;
            y = data[2] + shakeY;
        }

        short stage = data[3];

        // Sprites are placed 12 pixels right of and 12 pixels above the base position.
        int targetX = x + 12;
        int targetY = y - 12;
        int spriteSize = 13;

        // Stages 0 and 1 draw nothing; they only update the unit, so the visible animation starts
        // at stage 2.
        if (stage < 2) {
            if (displayMode == 12) {
                Scheduler.active.active = false;
            } else {
                // Outside displayMode 12 the unit is looked up by id and the cursor moves to its
                // cell.
                Unit tmp = Unit.findById(data[4]);
                tmp.active = false;
                Unit.setCursorPos(tmp.col, tmp.row);
                // Testing for stage 1 alone means each team-0 unit adds to deadCount only once.
                if (tmp.team == 0 && stage == 1) {
                    deadCount++;
                }
            }
        } else if (stage < 4) {
            // Anchor 3 is HCENTER | VCENTER, so the frame is centred on the target point.
            graphics.drawImage(archerImages[0], targetX, targetY, 3);
        } else if (stage < 6) {
            graphics.drawImage(archerImages[1], targetX, targetY, 3);
            // Stages 4 and 5 also show the first 13-pixel cell of the strip through a clip at the
            // target point.
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX, targetY, 0);
        } else if (stage < 8) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            // Each later pair of stages moves the strip one cell further left, revealing cells 2,
            // 3 and then 4.
            graphics.drawImage(clipImage, targetX - spriteSize, targetY, 0);
        } else if (stage < 10) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX - 2 * spriteSize, targetY, 0);
        } else if (stage < 12) {
            graphics.setClip(targetX, targetY, spriteSize, spriteSize);
            graphics.drawImage(clipImage, targetX - 3 * spriteSize, targetY, 0);
        } else {
            // From stage 12 the entry leaves the queue; the counter below still advances on the
            // removed array.
            events.removeElement(data);
        }

        // The clip is reset every call because the Graphics object is shared with whatever is
        // drawn afterward.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        data[3]++;
    }

    /**
     * Draws icon colorCodes[baseIndex], then the value of index as digits starting 11 pixels to
     * its right on the same row.
     */
    private void drawNumberedIcon(Graphics graphics, int x, int y, int baseIndex, int index) {
        drawIcon(graphics, x, y, colorCodes[baseIndex]);
        x += 11;
        drawNumber(graphics, x, y, String.valueOf(index));
    }

}
