/*
 * Paints one frame of a tile-based battle game on a full-screen Nokia canvas, with nearly all of
 * its state held in static fields that it shares with Unit, Hud and Text. drawScene draws in a
 * fixed back-to-front order: the map, units, short sprite effects, the cursor, the bottom bar,
 * menus for the current phase, a fading text message and finally overlay effects. Each later layer
 * paints over the earlier ones. The clip is narrowed to the map area for the map and unit layers
 * and widened again before the cursor, so the bar and menus may use the bottom rows.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    private static int bottomBarHeight = 24;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image[] terrainIcons;
    private static Image[] cursorImages;
    private static Image[] iconImages = new Image[6];
    private static Image bannerImage;
    private static Image selectorImage;
    private static Image[] frameImages;
    private static Image panelImage;
    private static Image titleImage;
    private static Image[] arrowHoverImages = new Image[2];
    private static Image effectSheet;
    /**
     * Per-entry byte rows, grouped in identical pairs; no shown code indexes this table.
     */
    public static final byte[][] sizeTable = new byte[][]{
            {3, 3, 1, 9}, {3, 3, 1, 9},
            {7, 7, 5, 9}, {7, 7, 5, 9},
            {14, 14, 10, 12}, {14, 14, 10, 12}
    };
    private static Image[] arrowImages = new Image[4];
    public static boolean paused = false;
    private static Random random = new Random();
    private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
    private static int scrollOffset;
    public static byte selectedIndex;
    private static int flashTimer;
    public static boolean highlighted;
    public static boolean isAnimating;
    private static boolean awaitingTarget;
    private static boolean altPressed;
    public static byte gameState;
    private static byte mode;
    public static byte difficulty = 1;
    private static byte[][] battleMap = null;
    public static int selectedY;
    public static int mapRows;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static boolean clipActive;
    private static int scrollY = 0;
    private static int scrollX = 0;
    private static String[] headerLines;
    private static String[] bodyLines;
    private static boolean emptyList;
    public static int maxTurns = 999;
    private static boolean canSelect;
    private static boolean blinking;
    private static Vector effects = new Vector();
    private static boolean effectActive = false;
    public static Command okCommand;
    public static Command cancelCommand;

    /**
     * Reads Unit.units, Unit.cursor, Unit.phase and the Hud battle fields, so those must be set
     * before a repaint. Effect entries advance their frame and may be removed here, so each call
     * also steps their animation.
     */
    private void drawScene(Graphics graphics) {
        clearScreen(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
        int shakeX;
        int shakeY;
        // the map is drawn shaken while a hit or an explosion plays
        if (clipActive) {
            // Java's % keeps the sign of the dividend, so nextInt() % 2 gives -1..1 and % 10 gives
            // -9..9. During a battle the shake is vertical and only one pixel.
            if (Hud.battleActive) {
                shakeX = 0;
                shakeY = random.nextInt() % 2;
            } else {
                shakeX = random.nextInt() % 10;
                shakeY = random.nextInt() % 4;
            }
            graphics.translate(shakeX, shakeY);
            drawMap(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else if (effectActive) {
            // flashTimer counts down once per paint, so the shake lasts as many frames as its
            // starting value.
            if (--flashTimer == 0) {
                effectActive = false;
            }
            shakeX = random.nextInt() % 4;
            shakeY = random.nextInt() % 6;
            // Offsets here are -3..3 horizontally and -5..5 vertically, and the translate is
            // undone straight after the map is drawn.
            graphics.translate(shakeX, shakeY);
            drawMap(graphics);
            graphics.translate(-shakeX, -shakeY);
        } else {
            drawMap(graphics);
        }

        if (Unit.units != null) {
            for (int i = 0; i < Unit.units.length; i++) {
                Unit unit;
                if ((unit = Unit.units[i]) != null && unit.status == 0) {
                    int x;
                    int y;
                    // Size type 2 sprites are placed 16 pixels further right; every unit is drawn
                    // 16 pixels lower than its pixel position.
                    if (unit.sizeType == 2) {
                        x = mapOffsetX + unit.pixelX + 16;
                        y = mapOffsetY + unit.pixelY + 16;
                    } else {
                        x = mapOffsetX + unit.pixelX;
                        y = mapOffsetY + unit.pixelY + 16;
                    }

                    if (Hud.battleActive) {
                        if (unit.id == Hud.attacker.id) {
                            // While it moves, the attacker either jitters by -1..1 pixels or
                            // lunges 6 pixels toward its facing side and 4 up, using frame 2.
                            if (Hud.attackerMoving) {
                                int dx = 0;
                                int dy = 0;
                                if (Hud.attackerShaking) {
                                    dx = random.nextInt() % 2;
                                } else {
                                    dx = Hud.facingRight ? 6 : -6;
                                    dy = -4;
                                    unit.frame = 2;
                                }

                                graphics.translate(dx, dy);
                                drawUnitSprite(graphics, x, y, unit.frame, unit, false);
                                graphics.translate(-dx, -dy);
                            } else {
                                drawUnitSprite(graphics, x, y, unit.frame, unit, false);
                            }

                            // When the active unit is one of the fighters, it gets flag 7 so that
                            // it is later drawn with frame 0.
                            if (unit.id == Unit.activeUnit.id) {
                                Unit.activeUnit.setFlag((byte) 7);
                            }
                            // The attacker and defender skip the normal drawing below, so neither
                            // is drawn twice.
                            continue;
                        }

                        if (unit.id == Hud.defender.id) {
                            drawUnitSprite(graphics, x, y, unit.frame, unit, false);
                            int sx;
                            int sy;
                            if (Hud.showHitMarker) {
                                sx = mapOffsetX + Hud.defender.pixelX;
                                // The marker sits 1 pixel below the defender's pixelY (16 - 25 +
                                // 10), anchored by its bottom-left corner (36 = BOTTOM | LEFT). A
                                // hitResult of 1 or 2 picks the second image.
                                sy = mapOffsetY + Hud.defender.pixelY + 16 - 25 + 10;
                                if (Hud.hitResult != 1 && Hud.hitResult != 2) {
                                    graphics.drawImage(arrowHoverImages[0], sx, sy, 36);
                                } else {
                                    graphics.drawImage(arrowHoverImages[1], sx, sy, 36);
                                }
                            }

                            if (unit.id == Unit.activeUnit.id) {
                                Unit.activeUnit.setFlag((byte) 7);
                            }
                            continue;
                        }
                    }

                    // Units with flag 7 always use frame 0; the others switch between frames 0 and
                    // 1 as highlighted changes.
                    if (unit.hasFlag((byte) 7)) {
                        drawUnitSprite(graphics, x, y, 0, unit, true);
                    } else if (highlighted) {
                        drawUnitSprite(graphics, x, y, 0, unit, true);
                    } else {
                        drawUnitSprite(graphics, x, y, 1, unit, true);
                    }
                }
            }
        }

        // The loop runs backwards so that removing an entry does not skip the next one. Each entry
        // holds an x offset, a y offset and a tick count.
        for (int i = effects.size() - 1; i >= 0; --i) {
            short[] effect = (short[]) effects.elementAt(i);
            // A 13x13 clip shows one cell of the effect sheet, and the sheet is shifted left by 13
            // pixels per cell. Because the tick is halved, each cell stays for two paints: ticks
            // 0..7 show cells 0..3, and the entry is dropped when the tick reaches 8.
            graphics.setClip(mapOffsetX + effect[0], mapOffsetY + effect[1], 13, 13);
            graphics.drawImage(effectSheet, mapOffsetX + effect[0] - (effect[2] >> 1) * 13, mapOffsetY + effect[1], 0);
            if (++effect[2] == 8) {
                effects.removeElement(effect);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (isAnimating) {
            int flag = 20;
            int cursorY = mapOffsetY + Unit.cursor.pixelY;
            int x = mapOffsetX + Unit.cursor.pixelX;
            // Images 3 and 4 are centred 8 pixels into the cursor tile; images 0 and 1 use anchor
            // 20 (TOP | LEFT) at the tile corner.
            if (awaitingTarget) {
                if (highlighted) {
                    graphics.drawImage(cursorImages[3], x + 8, cursorY + 8, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(cursorImages[4], x + 8, cursorY + 8, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (altPressed) {
                graphics.drawImage(cursorImages[2], x + 8, cursorY + 8, Graphics.HCENTER | Graphics.VCENTER);
            } else if (highlighted) {
                graphics.drawImage(cursorImages[0], x, cursorY, flag);
            } else {
                graphics.drawImage(cursorImages[1], x, cursorY, flag);
            }
        }

        // The bar shows a label when selection is off or mode is 2, a unit card when alt is held,
        // and otherwise the terrain under the cursor.
        if (!canSelect) {
            drawLabelBar(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        } else if (mode == 2) {
            drawLabelBar(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        } else if (altPressed) {
            if (Unit.inspectedUnit != null) {
                // The card is never shorter than 32 pixels, so it may reach above a thinner bar.
                if (bottomBarHeight < 32) {
                    drawUnitCard(graphics, 0, screenHeight - 32, screenWidth, 32, Unit.inspectedUnit);
                } else {
                    drawUnitCard(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight, Unit.inspectedUnit);
                }
            }
        } else {
            int barY = screenHeight - bottomBarHeight;
            int barWidth = screenWidth;
            int barHeight = bottomBarHeight;
            drawPanel(graphics, 0, barY, barWidth, barHeight, 1);
            int iconX = barWidth - 12;
            int iconY = barY + (barHeight >> 1);
            // The icon comes straight from battleMap, while the bonus goes through terrainType and
            // defenseBonus.
            byte terrain = battleMap[Unit.cursor.tileY][Unit.cursor.tileX];
            graphics.drawImage(terrainIcons[terrain], iconX, iconY, Graphics.VCENTER | Graphics.RIGHT);
            int bonus = defenseBonus((int) terrainType(Unit.cursor.tileX, Unit.cursor.tileY));
            String str = String.valueOf(bonus);
            // Items are laid out leftward from the icon. With a 128-pixel width the icon's right
            // edge is at 116; a number 6 pixels wide then starts at 116 - 26 = 90, and icon 4
            // starts 13 pixels further left, at 77.
            int textX = iconX - (20 + measureNumber(str));
            // The number and its icon are lifted 5 pixels from the bar's middle, and the number is
            // dropped 2 pixels back down.
            iconY -= 5;
            drawNumber(graphics, textX, iconY + 2, str);
            textX -= 13;
            drawIcon(graphics, textX, iconY, 4);
        }

        if (Unit.dialogShown) {
            drawSpeakerPanel(graphics, screenHeight, false);
        }

        // The panel height is the larger of two text lines plus 2 and the bar height. For example,
        // a lineHeight of 13 gives 28, which replaces 24.
        int panelHeight = 2 * lineHeight + 2;
        if (panelHeight < bottomBarHeight) {
            panelHeight = bottomBarHeight;
        }

        int panelY = screenHeight - panelHeight;
        switch (Unit.phase) {
            case 1:
            case 9:
            case 18:
                drawLists(graphics);
                break;
            case 2:
                drawLists(graphics);
                if (emptyList) {
                    drawSidebar(graphics, 0, panelY, panelHeight);
                }
                break;
            case 3:
            case 6:
            case 15:
                drawLists(graphics);
                // The button is shifted left by scrollOffset and the shift is undone at once, so
                // later drawing is not offset.
                graphics.translate(-scrollOffset, 0);
                drawButton(graphics, getRecordId(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(scrollOffset, 0);
                break;
            case 4:
                drawLists(graphics);
                if (emptyList) {
                    drawSidebar(graphics, 0, panelY, panelHeight);
                }
                break;
            case 5:
            case 7:
            case 8:
                drawLists(graphics);
                graphics.translate(-scrollOffset, 0);
                drawButton(graphics, getRecordId(selectedIndex), 0, panelY, screenWidth, panelHeight);
                graphics.translate(scrollOffset, 0);
                break;
            case 14:
                graphics.translate(scrollX, scrollY);
                drawUnitMenu(graphics, 0, centerY - 30 - 5, screenWidth, 30, Unit.activeUnit, headerLines);
                graphics.translate(-scrollX, -scrollY);
                graphics.translate(-scrollX, -scrollY);
                drawUnitMenu(graphics, 0, centerY + 5, screenWidth, 30, Unit.activeUnit.target, bodyLines);
                graphics.translate(scrollX, scrollY);
        }

        if (blinking) {
            int textHeight = Text.lines.length * lineHeight;
            // The shift applies to the whole difference, so the text block is centred vertically
            // in the map area. For example, (128 - 24 - 40) >> 1 = 32 for a 40-pixel block.
            int textY = screenHeight - bottomBarHeight - textHeight >> 1;
            drawBackdrop(graphics, textY - 4, textHeight + 8);
            int color;
            // Over the timer, the colour blends from the first value to the second for 10 steps,
            // holds from 10 to 49, then blends back over the next 10.
            if (flashTimer < 10) {
                color = blendColor(4879773, 16777215, flashTimer, 10);
            } else if (flashTimer < 50) {
                color = 16777215;
            } else {
                color = blendColor(16777215, 4879773, flashTimer - 50, 10);
            }

            graphics.setColor(color);
            int lineY = textY;

            for (int line = 0; line < Text.lines.length; line++) {
                graphics.drawString(Text.lines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += lineHeight;
            }
        }

        // Overlay effects are not painted while a dialog is shown or Hud is busy.
        if (!Unit.dialogShown && !Hud.busy) {
            paintEffects(graphics);
            paintEffectQueue(graphics);
        }

    }
}
