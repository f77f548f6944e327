/*
 * Renders one frame of the map view on a Nokia full-screen canvas, keeping all of its state in
 * static fields shared with Unit and Scheduler. The map is drawn first, clipped to the area above
 * the bottom HUD strip and optionally shaken. Units, the queued 13-pixel animations and the cursor
 * are painted over it. Then come a HUD panel picked from the animation flags, a side panel in
 * battle, an overlay picked by Unit.spawnSlot, and a fading title block. Messages and effects go
 * last, so they sit on top of everything else.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    /**
     * Height of one text line; it sizes the bottom overlay and the title block.
     */
    private static int lineHeight;
    private static int energy;
    private static int slideOffset;
    /**
     * Shared by two effects: the countdown for the isFlashing shake, and the timeline that drives
     * the title-block fade.
     */
    private static int frameCounter;

    /**
     * Added to every unit, cursor and animation position, so changing it moves the whole scene by
     * the same amount.
     */
    private static int shakeX;
    private static int shakeY;

    private static boolean confirmed;

    /**
     * Each element is a short[3] of x, y and frame; the frame goes up by one per paint, and the
     * entry is dropped when it reaches 8.
     */
    private static Vector animationQueue;

    private static Image logoImage;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Image bannerImage;

    private static Image[] iconImages2;

    public static final byte[][] blockData;

    private static String[] descriptionLines;

    private static String[] menuLabels;

    public static Command okCommand;
    public static Command backCommand;
    private static int dragOffset;

    public static byte selectedIndex;

    public static int cursorX, cursorY;
    public static int count;
    private static Random random;

    public static boolean paused, dialogActive, highlighted;

    private static boolean flashActive;
    private static boolean isFlashing;
    /**
     * Height of the bottom HUD strip; the map clip and all HUD panels are placed using it.
     */
    private static int hudHeight = 32;

    private static boolean isAnimating;

    private static boolean hasSaved;

    private static boolean hasTarget2;

    public static byte stage, mode;

    private static Image[] menuIcons = new Image[6];
    private static Image[] tileImages;
    private static Image cursorImage;
    private static Image[] cursorImages;

    private static Image clipImage;
    private static Image[] frameImages;
    private static Image[] iconImages;

    /**
     * Two frames drawn above the source unit in battle; which one is used depends on
     * Scheduler.waitFrames.
     */
    private static Image[] archerImages = new Image[2];

    private static boolean animating;

    private static byte phase;

    private static byte[][] mapData;

    private void drawFrame2( Graphics graphics ) {
        clearScreen( graphics );
        // The clip leaves out the HUD strip, so a shaken map cannot paint over it; the full screen
        // is clipped again after the animation queue.
        graphics.setClip( 0, 0, screenWidth, screenHeight - hudHeight );

        // map shake
        if ( flashActive ) {
            int offsetX = 0;
            int offsetY = 0;

            if ( Scheduler.inBattle ) {
                offsetX = 0;
                offsetY = random.nextInt() % 2;
            } else {
                // Random.nextInt() can return a negative value, so each % n gives an offset from
                // -(n-1) to n-1; for example, % 10 gives -9 to 9 pixels, while in battle the only
                // jitter is vertical, from -1 to 1.
                offsetX = random.nextInt() % 10;
                offsetY = random.nextInt() % 4;
            }
            graphics.translate( offsetX, offsetY );
            drawMap( graphics );
            // Undoing the translation keeps every later drawing at the right position.
            graphics.translate( -offsetX, -offsetY );
        } else if ( isFlashing ) {
            // The counter is decremented before the test, so a frameCounter of 3 gives exactly
            // three shaken frames.
            if ( --frameCounter == 0 ) {
                isFlashing = false;
            }

            int offsetX = random.nextInt() % 4;
            int offsetY = random.nextInt() % 6;

            graphics.translate( offsetX, offsetY );
            drawMap( graphics );
            graphics.translate( -offsetX, -offsetY );
        } else {
            drawMap( graphics );
        }

        Graphics unitGraphics = graphics;
        GameState self = this;
        if ( Unit.activeUnits != null ) {
            int k = Unit.activeUnits.length;

            int i = 0;
            int j = 0;

            for ( int i2 = 0; i2 < k; i2++ ) {
                Unit unit;

                // Only units with side 0 are drawn.
                if ( ( unit = Unit.activeUnits[ i2 ] ) != null && unit.side == 0 ) {
                    int x, y;

                    // Team 2 is drawn 24 pixels right and down from its pixel position, other
                    // teams only 24 down; with pixelX 40, pixelY 16 and no shake, that is (64,40)
                    // or (40,40).
                    if ( unit.team == 2 ) {
                        x = shakeX + unit.pixelX + 24;
                        y = shakeY + unit.pixelY + 24;
                    } else {
                        x = shakeX + unit.pixelX;
                        y = shakeY + unit.pixelY + 24;
                    }
                    // In battle, the active unit and the source unit are drawn here and then
                    // skipped with continue, so each is drawn only once.
                    if ( Scheduler.inBattle ) {
                        if ( unit.id == Scheduler.active.id ) {
                            if ( Scheduler.lunging ) {
                                if ( Scheduler.reverse ) {
                                    // When reverse is set, the lunge becomes a horizontal jitter
                                    // of -1 to 1 pixel.
                                    i = ( random.nextInt() % 2 );
                                    j = 0;
                                } else {
                                    // step towards the opponent
                                    if ( Scheduler.flipped ) {
                                        i = 6;
                                    } else {
                                        i = -6;
                                    }
                                    j = -4;

                                    // The tier change stays on the unit after this frame.
                                    unit.tier = 2;
                                }
                                unitGraphics.translate( i, j );
                                self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                                unitGraphics.translate( -i, -j );
                            } else {
                                self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                            }
                            // Flag 7 on the target makes the generic path below draw it at tier 0
                            // whenever it is not handled as a battle participant.
                            if ( unit.id == Unit.target.id ) {
                                Unit.target.setFlag( ( byte )7 );
                            }
                            continue;
                        }
                        if ( unit.id == Scheduler.source.id ) {
                            self.drawUnitFront( unitGraphics, x, y, unit.tier, unit, false );
                            if ( Scheduler.markerVisible ) {
                                int _x = shakeX + Scheduler.source.pixelX;
                                // The sum works out to pixelY - 3, and anchor 36 (BOTTOM|LEFT)
                                // puts the marker's bottom edge there.
                                int _y = shakeY + Scheduler.source.pixelY + 24 - 37 + 10;
                                // Frame 1 of the marker is shown only while waitFrames is 1 or 2.
                                if ( Scheduler.waitFrames != 1 && Scheduler.waitFrames != 2 ) {
                                    unitGraphics.drawImage( archerImages[ 0 ], _x, _y, 36 );
                                } else {
                                    unitGraphics.drawImage( archerImages[ 1 ], _x, _y, 36 );
                                }
                            }
                            if ( unit.id == Unit.target.id ) {
                                Unit.target.setFlag( ( byte )7 );
                            }
                            continue;
                        }
                    }
                    // Flagged units and all units while highlighted use tier 0, every other unit
                    // uses tier 1, and the final true marks the generic path.
                    if ( unit.hasFlag( ( byte )7 ) ) {
                        self.drawUnitFront( unitGraphics, x, y, 0, unit, true );
                    } else if ( highlighted ) {
                        self.drawUnitFront( unitGraphics, x, y, 0, unit, true );
                    } else {
                        self.drawUnitFront( unitGraphics, x, y, 1, unit, true );
                    }
                }
            }
        }

        // each entry: x, y, animation frame
        for ( int i = animationQueue.size() - 1; i >= 0; i-- ) {
            short[] pictureIndex = ( short[] ) animationQueue.elementAt( i );
            graphics.setClip( shakeX + pictureIndex[0], shakeY + pictureIndex[1], 13, 13 );
            // The image is a strip of 13-pixel cells seen through a 13x13 clip, and each cell
            // shows for two frames; frame 5 selects cell 2, so the strip is drawn 26 pixels to the
            // left.
            graphics.drawImage( clipImage, shakeX + pictureIndex[0] - ( pictureIndex[2] >> 1 ) * 13, shakeY + pictureIndex[1], 0 );

            if ( ++pictureIndex[2] == 8 ) {
                animationQueue.removeElement( pictureIndex );
            }
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );

        if ( dialogActive ) {
            int ax = shakeX + Unit.cursor.pixelX;
            int ay = shakeY + Unit.cursor.pixelY;

            // Cursor images 2 to 4 are centred (anchor 3) on the middle of the 24-pixel tile,
            // while images 0 and 1 are drawn from the tile's top-left corner (anchor 20).
            if ( isAnimating ) {
                if ( highlighted ) {
                    graphics.drawImage( cursorImages[ 3 ], ax + 12, ay + 12, 3 );
                } else {
                    graphics.drawImage( cursorImages[ 4 ], ax + 12, ay + 12, 3 );
                }
            } else if ( hasTarget2 ) {
                graphics.drawImage( cursorImages[ 2 ], ax + 12, ay + 12, 3 );
            } else if ( highlighted ) {
                graphics.drawImage( cursorImages[ 0 ], ax, ay, 20 );
            } else {
                graphics.drawImage( cursorImages[ 1 ], ax, ay, 20 );
            }
        }

        if ( !animating ) {
            self.drawCenteredLabel( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight );
        } else if ( phase == 2 ) {
            self.drawCenteredLabel( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight );
        } else if ( hasTarget2 ) {
            if ( Unit.lastHit != null ) {
                // The unit header is always at least 32 pixels high, so a shrunken HUD strip still
                // shows it in full from screenHeight - 32.
                if ( hudHeight < 32 ) {
                    self.drawUnitHeader( graphics, 0, screenHeight - 32, screenWidth, 32, Unit.lastHit );
                } else {
                    self.drawUnitHeader( graphics, 0, screenHeight - hudHeight, screenWidth, hudHeight, Unit.lastHit );
                }
            }
        } else {
            // terrain panel: tile image, terrain cost and icon
            int i = screenHeight - hudHeight;

            self.drawPanel( graphics, 0, i, screenWidth, hudHeight, 1 );

            // This is the vertical middle of the strip; with 128-pixel height and a 32-pixel
            // strip, that is 96 + 16 = 112.
            i = i + ( hudHeight >> 1 );

            int k = screenWidth - 12;

            // mapData is indexed row first, whereas getTileType takes the column first.
            int k3 = mapData[ Unit.cursor.row ][ Unit.cursor.col ];

            graphics.drawImage( tileImages[ k3 ], k, i, 10 );

            String _s = String.valueOf( self.getTerrainCost( ( int )self.getTileType( Unit.cursor.col, Unit.cursor.row ) ) );
            // The number ends 28 pixels left of the tile's right edge at screenWidth - 12, and the
            // icon sits 13 pixels further left.
            int l = k - ( self.measureNumber( _s ) + 28 );

            i--;

            self.drawNumber( graphics, l, i + 2, _s );
            l -= 13;
            self.drawIcon( graphics, l, i, 4 );
        }

        if ( Unit.inBattle ) {
            self.drawSidePanel( graphics, screenHeight, false );
        }

        // The overlay is two lines plus 2 pixels, but never shorter than the HUD strip; with
        // lineHeight 14 it is 30, which rises to 32, so m = 96.
        int l = ( lineHeight << 1 ) + 2;

        if ( l < hudHeight ) {
            l = hudHeight;
        }

        int m = screenHeight - l;

        switch ( Unit.spawnSlot ) {
            case 1:
            case 9:
            case 18:
                self.drawLists( graphics );
                break;

            case 2:
                self.drawLists( graphics );

                if ( confirmed ) {
                    self.drawTextBox( graphics, 0, m, l );
                }
                break;

            case 3:
            case 6:
            case 15:
                self.drawLists( graphics );
                // The panel is shifted left by slideOffset and then moved back, so the lists drawn
                // before it stay still.
                graphics.translate( -slideOffset, 0 );
                self.drawPanel( graphics, self.cardTypeAt( selectedIndex ), 0, m, screenWidth, l );
                graphics.translate( slideOffset, 0 );
                break;

            case 4:
                self.drawLists( graphics );

                if ( confirmed ) {
                    self.drawTextBox( graphics, 0, m, l );
                }
                break;

            case 5:
            case 7:
            case 8:
                self.drawLists( graphics );
                graphics.translate( -slideOffset, 0 );
                self.drawPanel( graphics, self.cardTypeAt( selectedIndex ), 0, m, screenWidth, l );
                graphics.translate( slideOffset, 0 );
                break;

            case 14:
                // the two info boxes slide in from opposite sides
                graphics.translate( dragOffset, energy );
                self.drawUnitInfo( graphics, 0, centerY - 40 - 5, screenWidth, 40, Unit.target, descriptionLines );
                graphics.translate( -dragOffset, -energy );
                graphics.translate( -dragOffset, -energy );
                self.drawUnitInfo( graphics, 0, centerY + 5, screenWidth, 40, Unit.target.ally, menuLabels );
                graphics.translate( dragOffset, energy );
                break;

            default:
                break;
        }

        if ( hasSaved ) {
            int titlesCount = TextResources.titles.length;
            Graphics g = graphics;
            int totalHeight = lineHeight * titlesCount;
            // The title block is centred vertically in the map area, and its bar reaches 4 pixels
            // past the text on each side.
            int yPos = ( screenHeight - hudHeight - totalHeight ) >> 1;

            self.drawHeaderBar( g, yPos - 4, totalHeight + 8 );

            // fade in, hold, fade out
            int color;
            // Frames 0 to 9 blend from 0x4A759D to white, frames 10 to 49 stay white, and from
            // frame 50 the colour blends back.
            if ( frameCounter < 10 ) {
                color = self.blendColor( 0x4A759D, 0xFFFFFF, frameCounter, 10 );
            } else if ( frameCounter < 50 ) {
                color = 0xFFFFFF;
            } else {
                color = self.blendColor( 0xFFFFFF, 0x4A759D, frameCounter - 50, 10 );
            }

            g.setColor( color );

            int currentY = yPos;
            for ( int line = 0; line < TextResources.titles.length; line++ ) {
                // Anchor 17 (TOP|HCENTER) centres each line on centerX.
                g.drawString( TextResources.titles[ line ], centerX, currentY, 17 );
                currentY += lineHeight;
            }
        }

        // Messages and effects are left out in battle and while the Scheduler is busy.
        if ( !Unit.inBattle && !Scheduler.busy ) {
            self.drawMessage( graphics );
            self.paintEffects( graphics );
        }
    }
}
