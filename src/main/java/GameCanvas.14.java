/*
 * Draws the timed combat and status animations that Hud queues as short arrays, advancing each one
 * by one step per paint. The frame counter in slot 3 picks which sprites are drawn and where, and
 * at fixed frames the code calls Hud.applyHit and, when Hud.targetKilled is set, setStage. Effects
 * remove themselves from Hud.effects after their last frame, and Hud.effectsActive is cleared once
 * that list is empty. Positions are shifted by the map offsets when gameMode is 11, and shared
 * flags such as Hud.effectRunning, Hud.shakeX and Hud.shakeY carry state out of this code.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas whose images, screen size and map offsets are static, so every instance
 * and every other class sees the same values.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Restoring the clip to 0,0,screenWidth,screenHeight after each clipped sprite depends on this
     * and screenHeight matching the real canvas size.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    /**
     * Starting x of the cursor-and-icon sequences in effects 5 and 6, before the cursor moves over
     * to the effect's own position.
     */
    private static short centerX;
    private static short centerY;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image[] mapImages;
    private static Image[] cursorImages;
    /**
     * Drawn with the bottom-centre anchor (33); in effect 6 its height minus 6 sets the vertical
     * gap between the three stacked copies.
     */
    private static Image cursorImage;
    private static Image bannerImage;
    /**
     * Its width and height set the ring of fire positions in effect 4, so a different image size
     * moves every fire sprite.
     */
    private static Image arrowImage;
    /**
     * The two-element arrays below hold two animation frames; effects pick index 0 or 1 from the
     * frame counter.
     */
    private static Image[] arrowSprites = new Image[2];
    private static Image[] arrowImages = new Image[2];
    private static Image[] arrowHoverImages = new Image[2];
    private static Image[] fireImages = new Image[2];
    /**
     * A horizontal strip of 13-pixel-wide cells: the code shows one cell by clipping a 13x13
     * window and drawing the strip 13*n pixels to the left to show cell n.
     */
    private static Image iconSheet;
    private static Image[] addHpImages = new Image[2];
    /**
     * Six rows of four values in which rows 0 and 1, 2 and 3, and 4 and 5 are identical pairs.
     */
    public static final byte[][] sizeTable = {
        {3, 3, 1, 9},
        {3, 3, 1, 9},
        {7, 7, 5, 9},
        {7, 7, 5, 9},
        {14, 14, 10, 12},
        {14, 14, 10, 12}
    };
    /**
     * Used only for shake offsets; nextInt() % 8 keeps the sign of nextInt(), so each offset lies
     * between -7 and 7.
     */
    private static Random random = new Random();
    /**
     * When 11, every effect that has its own x and y adds mapOffsetX and mapOffsetY; when 12,
     * effect 6 also draws its first two frames.
     */
    public static byte gameMode;
    public static boolean highlighted;
    public static int mapRows;
    public static int selectedY;
    /**
     * Scroll offsets turning map positions into screen positions; effect 8 always adds them, other
     * effects only in gameMode 11.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Cleared by effects 7 and 8 when they reach their icon phase at frame 20.
     */
    private static boolean clipActive;
    /**
     * Effect 8 casts every element to Unit and reads affected, posX and posY, so any other element
     * type would throw ClassCastException during that effect.
     */
    public static Vector messages = new Vector();
    public static Command okCommand;

    // Each effect is a short[]: [0] type, [1] x, [2] y, [3] frame counter.
    private void paintEffects(Graphics graphics) {
        // Paints every queued effect once and advances its counter, so how fast an effect plays
        // depends on how often paint runs. Two frames per branch is the usual step.
        int count;
        // The size is read once before the loop; when nothing is queued the method only clears
        // Hud.effectsActive and returns without touching keys.
        if ((count = Hud.effects.size()) <= 0) {
            Hud.effectsActive = false;
            return;
        }
        // clearKeys runs on every paint that has at least one effect, before any effect is drawn.
        this.clearKeys();

        // Walking from the end keeps the loop correct when an effect removes itself: removeElement
        // shifts only later indices, and those have already been visited. With three effects and
        // the one at index 2 ending, indices 1 and 0 are still read correctly.
        for (int index = count - 1; index >= 0; index--) {
            short[] effect = (short[]) Hud.effects.elementAt(index);
            // Each case reads its own frame from effect[3]; types 0 and 1 go to animateEffect and
            // type 10 to paintIconEffect, which also receives the effect list.
            switch (effect[0]) {
                case 0:
                case 1:
                    this.animateEffect(graphics, effect);
                    break;
                case 2:
                // Types 2 and 11 share three addHpImages sprites, one centred and two 6 pixels
                // lower on each side, that drop 4 pixels every two frames and swap frames 0 and 1.
                // For frame 5 the third branch draws them at y+8 and y+14.
                case 11: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    // Effect positions are stored in map coordinates and need the scroll offsets
                    // here; in other modes they are used as screen coordinates as stored.
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    // Anchor 3 centres each sprite on its point, so the group is centred 8 pixels
                    // right of and 25 pixels above the stored position.
                    int x = baseX + 8;
                    int y = baseY - 25;
                    short frame;
                    if ((frame = effect[3]) < 2) {
                        graphics.drawImage(addHpImages[0], x, y, 3);
                        graphics.drawImage(addHpImages[1], x + 6, y + 6, 3);
                        graphics.drawImage(addHpImages[0], x - 6, y + 6, 3);
                    } else if (frame < 4) {
                        graphics.drawImage(addHpImages[1], x, y + 4, 3);
                        graphics.drawImage(addHpImages[0], x + 6, y + 4 + 6, 3);
                        graphics.drawImage(addHpImages[1], x - 6, y + 4 + 6, 3);
                    } else if (frame < 6) {
                        graphics.drawImage(addHpImages[0], x, y + 8, 3);
                        graphics.drawImage(addHpImages[1], x + 6, y + 8 + 6, 3);
                        graphics.drawImage(addHpImages[0], x - 6, y + 8 + 6, 3);
                    } else if (frame < 8) {
                        graphics.drawImage(addHpImages[1], x, y + 12, 3);
                        graphics.drawImage(addHpImages[0], x + 6, y + 12 + 6, 3);
                        graphics.drawImage(addHpImages[1], x - 6, y + 12 + 6, 3);
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    // The counter is still incremented after removal; the array is no longer in
                    // the list, so it is not seen again.
                    effect[3]++;
                    break;
                }
                // Fire sprites alternate between a left position anchored bottom-left (36) at
                // baseX-3 and a right position anchored bottom-right (40) at baseX+19. The hit
                // sprite is drawn only when Hud.hitLanded is set. The effect ends at frame 18.
                case 3: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    short frame;
                    if ((frame = effect[3]) < 2) {
                        // Only the first two frames raise the running flag; it stays set until the
                        // effect is removed at frame 18.
                        Hud.effectRunning = true;
                        graphics.drawImage(fireImages[0], baseX - 3, baseY - 25, 36);
                    } else if (frame < 4) {
                        graphics.drawImage(fireImages[1], baseX - 3, baseY - 12 + 6, 36);
                    } else if (frame < 6) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[0], baseX - 3, baseY - 12 + 6, 36);
                        }
                        graphics.drawImage(fireImages[0], baseX + 16 + 3, baseY - 25, 40);
                    } else if (frame < 8) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[1], baseX - 3, baseY - 12 + 6, 36);
                        }
                        graphics.drawImage(fireImages[1], baseX + 16 + 3, baseY - 12, 40);
                    } else if (frame < 10) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[0], baseX + 16 + 3, baseY - 12, 40);
                        }
                    } else if (frame < 12) {
                        if (Hud.hitLanded) {
                            // The branch covers frames 10 and 11, so testing for 11 applies the
                            // hit exactly once per effect.
                            if (frame == 11) {
                                Hud.applyHit(Hud.hitTarget);
                                if (Hud.targetKilled) {
                                    this.setStage(5);
                                }
                            }
                            graphics.drawImage(arrowHoverImages[1], baseX + 16 + 3, baseY - 12, 40);
                        }
                        graphics.drawImage(fireImages[0], baseX - 3, baseY - 25 - 3, 36);
                    } else if (frame < 14) {
                        graphics.drawImage(fireImages[1], baseX - 3, baseY - 12 - 6, 36);
                    } else if (frame < 16) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[0], baseX + 8, baseY - 12, 33);
                        }
                    } else if (frame < 18) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[1], baseX + 8, baseY - 12, 33);
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    effect[3]++;
                    break;
                }
                // Draws arrowImage centred on the target and adds one fire sprite every two frames
                // around it, going top, upper right, lower right, bottom, lower left, upper left,
                // then shrinks to four fires 5 pixels from the centre, then shakes and shows the
                // hit.
                case 4: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    int width = arrowImage.getWidth();
                    int height = arrowImage.getHeight();
                    int x = baseX + 8;
                    // With a 20x30 arrowImage, y = baseY-15, top = y-15, bottom = y+12, right =
                    // x+5 and left = x-5, so the ring hugs the image edges.
                    int y = baseY - (height >> 1);
                    int top = y - (height >> 1);
                    int bottom = y + (height >> 1) - 3;
                    int right = x + (width >> 1) - 5;
                    int left = x - (width >> 1) + 5;
                    short frame;
                    // Even and odd steps swap fireImages 0 and 1 at each position, which makes the
                    // ring flicker while it grows.
                    if ((frame = effect[3]) < 2) {
                        graphics.drawImage(arrowImage, x, y, 3);
                    } else if (frame < 4) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[0], x, top, 3);
                    } else if (frame < 6) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[1], x, top, 3);
                        graphics.drawImage(fireImages[0], right, y - 8, 3);
                    } else if (frame < 8) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[0], x, top, 3);
                        graphics.drawImage(fireImages[1], right, y - 8, 3);
                        graphics.drawImage(fireImages[0], right, y + 8, 3);
                    } else if (frame < 10) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[1], x, top, 3);
                        graphics.drawImage(fireImages[0], right, y - 8, 3);
                        graphics.drawImage(fireImages[1], right, y + 8, 3);
                        graphics.drawImage(fireImages[0], x, bottom, 3);
                    } else if (frame < 12) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[0], x, top, 3);
                        graphics.drawImage(fireImages[1], right, y - 8, 3);
                        graphics.drawImage(fireImages[0], right, y + 8, 3);
                        graphics.drawImage(fireImages[1], x, bottom, 3);
                        graphics.drawImage(fireImages[0], left, y + 8, 3);
                    } else if (frame < 14) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[1], x, top, 3);
                        graphics.drawImage(fireImages[0], right, y - 8, 3);
                        graphics.drawImage(fireImages[1], right, y + 8, 3);
                        graphics.drawImage(fireImages[0], x, bottom, 3);
                        graphics.drawImage(fireImages[1], left, y + 8, 3);
                        graphics.drawImage(fireImages[0], left, y - 8, 3);
                    } else if (frame < 16) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[0], x, top, 3);
                        graphics.drawImage(fireImages[1], right, y - 8, 3);
                        graphics.drawImage(fireImages[0], right, y + 8, 3);
                        graphics.drawImage(fireImages[1], x, bottom, 3);
                        graphics.drawImage(fireImages[0], left, y + 8, 3);
                        graphics.drawImage(fireImages[1], left, y - 8, 3);
                    } else if (frame < 18) {
                        graphics.drawImage(arrowImage, x, y, 3);
                        graphics.drawImage(fireImages[1], x, y - 5, 3);
                        graphics.drawImage(fireImages[0], x + 5, y - 5, 3);
                        graphics.drawImage(fireImages[1], x + 5, y + 5, 3);
                        graphics.drawImage(fireImages[0], x - 5, y + 5, 3);
                    } else if (frame < 36) {
                        // Frames 18 to 35 are the shake phase; the running flag stays set until
                        // removal at frame 36.
                        Hud.effectRunning = true;
                        // New offsets are drawn every four frames and reused in between, so the
                        // image holds still for four paints before jumping. Hud.shakeX and
                        // Hud.shakeY are shared, so they also keep their last values after the
                        // effect.
                        if (frame == 20 || frame == 24 || frame == 28 || frame == 32) {
                            Hud.shakeX = random.nextInt() % 8;
                            Hud.shakeY = random.nextInt() % 8;
                        }

                        if (Hud.hitLanded) {
                            // The hit is applied once, at frame 24, in the middle of the shake
                            // phase.
                            if (frame == 24) {
                                Hud.applyHit(Hud.hitTarget);
                                if (Hud.targetKilled) {
                                    this.setStage(5);
                                }
                            }

                            int hitX = x + Hud.shakeX;
                            int hitY = y + Hud.shakeY;
                            // frame & 3 is 2 or 3 for the second pair of every four frames, so
                            // frames 20 and 21 draw hover frame 0 and frames 22 and 23 draw frame
                            // 1.
                            if ((frame & 3) != 0 && (frame & 3) != 1) {
                                graphics.drawImage(arrowHoverImages[1], hitX, hitY, 3);
                            } else {
                                graphics.drawImage(arrowHoverImages[0], hitX, hitY, 3);
                            }
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    effect[3]++;
                    break;
                }
                // A cursor starts at centerX while the icon strip plays its cells there, then
                // jumps between x+7 and x-7 before resting at x, and the icon plays again at the
                // target. The hit appears at frames 10 to 13, and the effect ends at frame 14.
                case 5: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    short frame = effect[3];
                    int x = baseX + 8;
                    int y = baseY - 4;
                    if (frame < 2) {
                        graphics.drawImage(cursorImage, centerX, baseY, 33);
                        // The 13x13 clip sits just above baseY, and the strip is anchored
                        // bottom-left (36), so drawing it at centerX shows cell 0 and at
                        // centerX-13 shows cell 1.
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX, baseY, 36);
                    } else if (frame < 4) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 13, baseY, 36);
                        // The clip must be reset before drawing the cursor, or it would be cut to
                        // the icon window.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x + 7, baseY, 33);
                    } else if (frame < 6) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 26, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x - 7, baseY, 33);
                        graphics.setClip(x - 6, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, x, baseY, 36);
                    } else if (frame < 8) {
                        graphics.setClip(centerX - 6, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 39, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x + 7, baseY, 33);
                        graphics.setClip(x, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, x - 13, baseY, 36);
                    } else if (frame < 10) {
                        graphics.drawImage(cursorImage, x, baseY, 33);
                        graphics.setClip(x, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, x - 26, baseY, 36);
                    } else if (frame < 12) {
                        Hud.effectRunning = true;
                        graphics.setClip(x, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, x - 39, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (Hud.hitLanded) {
                            // Frames 10 and 11 share this branch; testing for 10 applies the hit
                            // only once.
                            if (frame == 10) {
                                Hud.applyHit(Hud.hitTarget);
                                if (Hud.targetKilled) {
                                    this.setStage(5);
                                }
                            }

                            graphics.drawImage(arrowHoverImages[0], x, y - 6, 3);
                        }
                    } else if (frame < 14) {
                        if (Hud.hitLanded) {
                            graphics.drawImage(arrowHoverImages[1], x, y - 6, 3);
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    // Reset after every frame so that later effects in this loop, and later
                    // painting, are not left clipped to a 13x13 window.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                // Like effect 5, but three copies of cursorImage are stacked step pixels apart and
                // lean left or right as the stack sways. It ends with a shaking hit sprite between
                // frames 12 and 25 and is removed at frame 26.
                case 6: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    short frame = effect[3];
                    // With a 16-pixel cursor, step is 10, so the copies sit at baseY, y-10 and
                    // y-20, where y is baseY-4.
                    int step = cursorImage.getHeight() - 6;
                    int x = baseX + 8;
                    int y = baseY - 4;
                    if (frame < 2) {
                        // In any other mode the first two frames draw nothing, and the stack first
                        // appears near the target at frame 2.
                        if (gameMode == 12) {
                            graphics.drawImage(cursorImage, centerX, baseY, 33);
                            graphics.drawImage(cursorImage, centerX - 3, y - step, 33);
                            graphics.drawImage(cursorImage, centerX + 4, y - (step << 1), 33);
                            graphics.setClip(centerX, y - 13, 13, 13);
                            graphics.drawImage(iconSheet, centerX, y, 36);
                        }
                    } else if (frame < 4) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 13, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x + 7, baseY, 33);
                        graphics.drawImage(cursorImage, x + 7 - 2, y - step, 33);
                        graphics.drawImage(cursorImage, x + 7 - 4, y - (step << 1), 33);
                    } else if (frame < 6) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 26, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x - 7, baseY, 33);
                        graphics.drawImage(cursorImage, x - 7, y - step, 33);
                        graphics.drawImage(cursorImage, x - 7 + 3, y - (step << 1), 33);
                        graphics.setClip(x - 6, y - 13, 13, 13);
                        graphics.drawImage(iconSheet, x, y, 36);
                    } else if (frame < 8) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 13, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x + 7, baseY, 33);
                        graphics.drawImage(cursorImage, x + 7 - 2, y - step, 33);
                        graphics.drawImage(cursorImage, x + 7 - 4, y - (step << 1), 33);
                    } else if (frame < 10) {
                        graphics.setClip(centerX, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, centerX - 26, baseY, 36);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(cursorImage, x - 7, baseY, 33);
                        graphics.drawImage(cursorImage, x - 7, y - step, 33);
                        graphics.drawImage(cursorImage, x - 7 + 3, y - (step << 1), 33);
                        graphics.setClip(x - 6, y - 13, 13, 13);
                        graphics.drawImage(iconSheet, x, y, 36);
                    } else if (frame < 12) {
                        // Only the last icon step sets the running flag; the shake branch below
                        // keeps it set until removal.
                        Hud.effectRunning = true;
                        graphics.setClip(x, y - 13, 13, 13);
                        graphics.drawImage(iconSheet, x - 26, y, 36);
                    } else if (frame < 26) {
                        Hud.effectRunning = true;
                        // New shake offsets are picked every four frames inside this window and
                        // held in between.
                        if (frame == 14 || frame == 18 || frame == 22 || frame == 26) {
                            Hud.shakeX = random.nextInt() % 8;
                            Hud.shakeY = random.nextInt() % 8;
                        }

                        if (Hud.hitLanded) {
                            // The hit lands once, at frame 18, while the sprite is shaking.
                            if (frame == 18) {
                                Hud.applyHit(Hud.hitTarget);
                                if (Hud.targetKilled) {
                                    this.setStage(5);
                                }
                            }

                            int hitX = x + Hud.shakeX;
                            // The hit sprite sits 12 pixels higher than in effect 4 because y here
                            // is already 4 above baseY.
                            int hitY = y - 12 + Hud.shakeY;
                            if ((frame & 3) != 0 && (frame & 3) != 1) {
                                graphics.drawImage(arrowHoverImages[1], hitX, hitY, 3);
                            } else {
                                graphics.drawImage(arrowHoverImages[0], hitX, hitY, 3);
                            }
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                // Frames 0 to 19 vibrate and bob an arrow sprite by 2 pixels; frames 20 to 29 play
                // icon cells 0 to 3 at the target; frames 30 to 33 show the hit; removal follows
                // at frame 34.
                case 7: {
                    int baseX = effect[1];
                    int baseY = effect[2];
                    if (gameMode == 11) {
                        baseX += mapOffsetX;
                        baseY += mapOffsetY;
                    }
                    short frame = effect[3];
                    int height = arrowImages[0].getHeight();
                    int x = baseX + 8;
                    int iconFrame = 0;
                    if (frame < 20) {
                        Hud.effectRunning = true;
                        // Called on every paint of the first 20 frames, not once, so the vibration
                        // is restarted each time.
                        this.startVibrate(400);
                        if ((frame & 3) != 0 && (frame & 3) != 1) {
                            graphics.drawImage(arrowImages[1], x, baseY, 33);
                            // The top sprite is placed against arrowImages[0]'s height, raised 4
                            // or 2 pixels on alternating pairs of frames, which makes it bob.
                            graphics.drawImage(arrowSprites[0], x, baseY - height + 4, 33);
                        } else {
                            graphics.drawImage(arrowImages[0], x, baseY, 33);
                            graphics.drawImage(arrowSprites[0], x, baseY - height + 2, 33);
                        }
                    } else if (frame < 30) {
                        clipActive = false;
                        int left = x - 6;
                        // Cell 0 shows for frames 20 to 23 and each later cell for two frames; at
                        // frame 25 cell 1 is drawn by shifting the strip 13 pixels left.
                        if (frame < 24) {
                            iconFrame = 0;
                        } else if (frame < 26) {
                            iconFrame = 1;
                        } else if (frame < 28) {
                            iconFrame = 2;
                        } else if (frame < 30) {
                            iconFrame = 3;
                        }

                        graphics.setClip(left, baseY - 13, 13, 13);
                        graphics.drawImage(iconSheet, left - iconFrame * 13, baseY, 36);
                    } else if (frame < 34) {
                        if (Hud.hitLanded) {
                            // Applied once, on the first frame of the hit phase.
                            if (frame == 30) {
                                Hud.applyHit(Hud.hitTarget);
                                if (Hud.targetKilled) {
                                    this.setStage(5);
                                }
                            }

                            if ((frame & 3) != 0 && (frame & 3) != 1) {
                                graphics.drawImage(arrowHoverImages[1], x, baseY - 12, 3);
                            } else {
                                graphics.drawImage(arrowHoverImages[0], x, baseY - 12, 3);
                            }
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                // Plays the effect 7 animation without the hit phase at every Unit in messages
                // whose affected flag is set, using each unit's own position plus the map offsets.
                // It ignores the effect's stored x and y, draws 16 pixels lower than effect 7,
                // never sets the running flag, and ends at frame 30.
                case 8: {
                    short frame = effect[3];
                    int height = arrowImages[0].getHeight();
                    int iconFrame = 0;
                    if (frame < 20) {
                        this.startVibrate(400);

                        // The units are scanned on every paint, so a unit whose affected flag
                        // changes during the effect appears or disappears at once.
                        for (int i = 0; i < messages.size(); i++) {
                            Unit unit;
                            if ((unit = (Unit) messages.elementAt(i)).affected) {
                                int x = unit.posX + mapOffsetX + 8;
                                int y = unit.posY + mapOffsetY + 16;
                                if ((frame & 3) != 0 && (frame & 3) != 1) {
                                    graphics.drawImage(arrowImages[1], x, y, 33);
                                    graphics.drawImage(arrowSprites[0], x, y - height + 4, 33);
                                } else {
                                    graphics.drawImage(arrowImages[0], x, y, 33);
                                    graphics.drawImage(arrowSprites[0], x, y - height + 2, 33);
                                }
                            }
                        }
                    } else if (frame < 30) {
                        clipActive = false;

                        for (int i = 0; i < messages.size(); i++) {
                            Unit unit;
                            if ((unit = (Unit) messages.elementAt(i)).affected) {
                                int x = unit.posX + mapOffsetX + 8 - 6;
                                int y = unit.posY + mapOffsetY + 16;
                                if (frame < 24) {
                                    iconFrame = 0;
                                } else if (frame < 26) {
                                    iconFrame = 1;
                                } else if (frame < 28) {
                                    iconFrame = 2;
                                } else if (frame < 30) {
                                    iconFrame = 3;
                                }

                                // Each unit gets its own clip window; the clip is left on the last
                                // unit until the reset after the loop.
                                graphics.setClip(x, y - 13, 13, 13);
                                graphics.drawImage(iconSheet, x - iconFrame * 13, y, 36);
                            }
                        }
                    } else {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                // Fills the screen with black on frames 1, 3 and 5, switches to stage 10 at frame
                // 6, and then only counts until it is removed at frame 36.
                case 9: {
                    short frame = effect[3];
                    arrowImages[0].getHeight();
                    if (frame == 1 || frame == 3 || frame == 5) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }

                    if (frame == 6) {
                        this.setStage(10);
                    }

                    if (frame == 36) {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                case 10:
                    this.paintIconEffect(graphics, effect, Hud.effects);
                    break;
                // Draws nothing. At frame 0 it applies Unit.applyEffect to Hud.effectSource and,
                // if the hit landed, applies the hit at once. It then stays queued with the
                // running flag set for ten more paints and is removed at frame 10.
                case 12: {
                    short frame;
                    if ((frame = effect[3]) == 0) {
                        Unit.applyEffect(Hud.effectSource);
                        Hud.effectRunning = true;
                        if (Hud.hitLanded) {
                            Hud.applyHit(Hud.hitTarget);
                            if (Hud.targetKilled) {
                                this.setStage(5);
                            }
                        }
                    }

                    if (frame == 10) {
                        Hud.effectRunning = false;
                        Hud.effects.removeElement(effect);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    effect[3]++;
                    break;
                }
                // An effect with an unlisted type is left in the list and its counter never moves,
                // so the list never empties while it is there.
                default:
                    break;
            }
        }
    }
}
