/*
 * Draws timed overlay effects and applies the game-state changes tied to them. The head of
 * Hud.effectQueue is a short array whose element 0 picks the kind of effect. Each call paints one
 * frame of it and advances a frame counter kept inside that same array, and the effect removes its
 * own array when its animation ends, so later effects wait their turn. Some effects also change
 * units: stat gains are added, hp is stepped toward a target, experience is filled and a unit's
 * active flag is cleared. Static fields hold the images, screen geometry and mode bytes shared by
 * these methods. While gameMode is 12 only the hp effect runs.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
	

	/**
	 * Public default width of 128 pixels; the banner bands span it and the clip is reset to it
	 * after icon frames.
	 */
	public static short screenWidth = 128;
    private static short screenHeight = 128;
    /**
     * Horizontal anchor for centred strings and the split point between the two stat columns; it
     * is read here but never assigned.
     */
    private static short centerX;
    /**
     * Subtracted from screenHeight so overlays centre in the area above the bottom bar, e.g. (128
     * - 24) >> 1 = 52.
     */
    private static int bottomBarHeight = 24;
    private static Image[] cursorImage;
    private static Image bannerImage;
    /**
     * Two frames, each drawn for two frames of an icon effect before the iconSheet frames start.
     */
    private static Image[] arrowHoverImages = new Image[2];
    private static Image[] fireImages  = new Image[2];
    /**
     * Strip of 13-pixel-wide frames; paintIconEffect clips a 13x13 window and shifts the sheet
     * left by 13 per frame.
     */
    private static Image iconSheet;
    private static Image[] addHpImages = new Image[2];
    public static final byte[][] sizeTable = new byte[][]{{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}};
    
    private static Image cursorImage2;
	
	public static byte gameState2;
	public static byte selectedIndex;
	
	/**
	 * Compared with 11, which shifts effect positions by mapOffsetX/Y, and with 12, which
	 * suppresses all but the hp effect.
	 */
	public static byte gameMode;
	
    private static Image cornerImage;
    
    private static Image campImage;
    
	private static Image[] titleImages = new Image[5];
	
	private static Image[] glyphImages = new Image[16];
	
	private static Image[] bodyImages = new Image[13];
	
	private static Image[] bubbleImages = new Image[13];
	
	private static Image[] archerSprites = new Image[13];
	
	/**
	 * Chooses the banner palette and label; 2 gives the red set, label 90 and a banner that ends
	 * without the bannerText phase.
	 */
	private static byte mode;
	
	private static Font font;
	
	public static byte difficulty = 1;
	
	public static int mapRows;
	public static int mapColumns;
	
	/**
	 * Added to the stored x and y of hp and icon effects only while gameMode is 11.
	 */
	private static int mapOffsetX;
	private static int mapOffsetY;
	
	/**
	 * Turns the logical icon number that paintIconCount receives into the index passed to
	 * drawIcon, e.g. logical 2 becomes 14, the marker beside applied stat gains.
	 */
	private static byte[] iconIndex = new byte[] {0, 1, 14, -1, 5, 7, 9, 11, 10, 2, 6, -1, 8, 13, 3, 4, 12, -1, -1, -1, -1, -1, -1, -1, 8, 2, 3, 13, 11, 8, 3, 13, 12, 15};
    
    /**
     * Incremented once for each icon effect on a team-0 unit, on that effect's frame 1.
     */
    private static byte dialogIndex = 0;
    
	public static Command okCommand;
	public static Command cancelCommand;
	
	// Paints the effect at the head of the queue; returns true when the queue is empty.
	private boolean paintEffectQueue(Graphics g) {

        // The dialog count j only gates case 6, so a queued message is not drawn while any dialog
        // is pending.
        int i = Hud.effectQueue.size();
        int j = Hud.dialogQueue.size();
        int k;
        int i2;
        int j2;
        int k2;
        boolean flag = false;
        int i1;
        if(i > 0)
        {
            // Key state is discarded on every frame that an effect is on the queue, so presses
            // made during an animation are never acted on later.
            clearKeys();
            // Only the head element is handled. A kind that matches no case is never removed here
            // and keeps blocking the queue.
            short w[] = (short[])Hud.effectQueue.firstElement();
            i1 = w[0];
            switch(i1)
            {
	            // banner that slides in, shows its text and slides out again
	            case 1:
	                // w[3] is this banner's frame counter.
	                if(gameMode != 12)
	                {
	                    Graphics gk = g;
	                    i2 = 0;
	                    int l3 = 0;
	                    int i5 = 0;
	                    int k5 = 0;
	                    String label;
	                    if(mode == 2)
	                    {
	                        l3 = 0xff3300;
	                        i5 = 0xcc3300;
	                        k5 = 0x993300;
	                        i2 = 1;
	                        label = Text.get(90);
	                    } else
	                    {
	                        l3 = 0x66ff;
	                        i5 = 0x66cc;
	                        k5 = 0x3399;
	                        label = Text.get(89);
	                    }
	                    // l5 is the vertical centre of the play area, 52 on a 128x128 screen.
	                    // Three stripes lie on each side of it, 3, 6 and 6 pixels high from the
	                    // centre out, so the band is 30 pixels tall.
	                    int l5 = screenHeight - bottomBarHeight >> 1;
						byte a1 = (byte)6;
						byte a2 = (byte)3;
	                    short word1 = w[3];
	                    // l is the number of frames the bands need to cross the screen at 30
	                    // pixels per frame, 128 / 30 = 4. With that value, frames 0-3 slide in,
	                    // 4-13, 14-23 and 24-33 show the label, and then either a slide-out at
	                    // 34-37 with removal at 38, or the bannerText phase at 34-63, a slide-out
	                    // at 64-67 and removal at 68.
	                    int l = screenWidth / 30;
	                    if(word1 < l)
	                    {
	                        gk.setColor(l3);
	                        // The upper stripes grow from the left edge and the lower ones from
	                        // the right, each word1 * 30 wide, e.g. 60 pixels on frame 2.
	                        gk.fillRect(0, l5 - a2, word1 * 30, a2);
	                        gk.fillRect(screenWidth - word1 * 30, l5, word1 * 30, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, word1 * 30, a1);
	                        gk.fillRect(screenWidth - word1 * 30, l5 + a2, word1 * 30, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), word1 * 30, a1);
	                        gk.fillRect(screenWidth - word1 * 30, l5 + a2 + a1, word1 * 30, a1);
	                    } else
	                    if(word1 < l + 10)
	                    {
	                        gk.setColor(l3);
	                        gk.fillRect(0, l5 - a2, screenWidth, a2);
	                        gk.fillRect(screenWidth - screenWidth, l5, screenWidth, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2, screenWidth, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2 + a1, screenWidth, a1);
	                        // The step word1 - l runs from 0 to 9 over these ten frames against a
	                        // total of 10.
	                        gk.setColor(blendColor(l3, 0xffffff, word1 - l, 10));
	                        // Anchor 17 is HCENTER | TOP, and the top sits half a font height
	                        // above l5, so the text straddles the band's centre line.
	                        gk.drawString(label, centerX, l5 - (font.getHeight() >> 1), 17);
	                    } else
	                    if(word1 < l + 20)
	                    {
	                        gk.setColor(l3);
	                        gk.fillRect(0, l5 - a2, screenWidth, a2);
	                        gk.fillRect(screenWidth - screenWidth, l5, screenWidth, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2, screenWidth, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2 + a1, screenWidth, a1);
	                        gk.setColor(0xffffff);
	                        gk.drawString(label, centerX, l5 - (font.getHeight() >> 1), 17);
	                    } else
	                    if(word1 < l + 30)
	                    {
	                        gk.setColor(l3);
	                        gk.fillRect(0, l5 - a2, screenWidth, a2);
	                        gk.fillRect(screenWidth - screenWidth, l5, screenWidth, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2, screenWidth, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2 + a1, screenWidth, a1);
	                        gk.setColor(blendColor(0xffffff, l3, word1 - l - 20, 10));
	                        gk.drawString(label, centerX, l5 - (font.getHeight() >> 1), 17);
	                    } else
	                    if(i2 != 0)
	                    {
	                        if(word1 < l + 30 + l)
	                        {
	                            // byte0 counts slide-out frames from 0. The upper stripes shrink
	                            // toward the left edge while the lower ones start further right,
	                            // e.g. frame 1 leaves 98 pixels starting at x = 30.
	                            byte byte0 = (byte)(word1 - l - 30);
	                            gk.setColor(l3);
	                            gk.fillRect(0, l5 - a2, screenWidth - byte0 * 30, a2);
	                            gk.fillRect(byte0 * 30, l5, screenWidth - byte0 * 30, a2);
	                            gk.setColor(i5);
	                            gk.fillRect(0, l5 - a2 - a1, screenWidth - byte0 * 30, a1);
	                            gk.fillRect(byte0 * 30, l5 + a2, screenWidth - byte0 * 30, a1);
	                            gk.setColor(k5);
	                            gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth - byte0 * 30, a1);
	                            gk.fillRect(byte0 * 30, l5 + a2 + a1, screenWidth - byte0 * 30, a1);
	                        } else
	                        {
	                            Hud.effectQueue.removeElement(w);
	                        }
	                    } else
	                    if(word1 < l + 60)
	                    {
	                        gk.setColor(l3);
	                        gk.fillRect(0, l5 - a2, screenWidth, a2);
	                        gk.fillRect(screenWidth - screenWidth, l5, screenWidth, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2, screenWidth, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth, a1);
	                        gk.fillRect(screenWidth - screenWidth, l5 + a2 + a1, screenWidth, a1);
	                        int textColor = 0xffffff;
	                        // The bannerText colour uses the same three ten-frame windows as the
	                        // label, offset by 30 frames.
	                        if(word1 < l + 40)
	                            textColor = blendColor(l3, 0xffffff, word1 - l - 30, 10);
	                        else
	                        if(word1 < l + 50)
	                            textColor = 0xffffff;
	                        else
	                        if(word1 < l + 60)
	                            textColor = blendColor(0xffffff, l3, word1 - l - 50, 10);
	                        gk.setColor(textColor);
	                        // Without bannerText the bands still play their full timing, just with
	                        // no text.
	                        if(Hud.bannerText != null)
	                            gk.drawString(Hud.bannerText, centerX, l5 - (font.getHeight() >> 1), 17);
	                    } else
	                    if(word1 < l + 60 + l)
	                    {
	                        byte byte2 = (byte)(word1 - l - 60);
	                        gk.setColor(l3);
	                        gk.fillRect(0, l5 - a2, screenWidth - byte2 * 30, a2);
	                        gk.fillRect(byte2 * 30, l5, screenWidth - byte2 * 30, a2);
	                        gk.setColor(i5);
	                        gk.fillRect(0, l5 - a2 - a1, screenWidth - byte2 * 30, a1);
	                        gk.fillRect(byte2 * 30, l5 + a2, screenWidth - byte2 * 30, a1);
	                        gk.setColor(k5);
	                        gk.fillRect(0, l5 - a2 - (a1<<1), screenWidth - byte2 * 30, a1);
	                        gk.fillRect(byte2 * 30, l5 + a2 + a1, screenWidth - byte2 * 30, a1);
	                    } else
	                    {
	                        Hud.effectQueue.removeElement(w);
	                    }
	                    // The counter is advanced after drawing, so each call renders exactly one
	                    // frame, including the one on which the array is removed.
	                    w[3]++;
	                } 
	                break;

	            // stat panel: each gain in turn rises beside its stat and is added on its second frame
	            case 2:
	                if(gameMode != 12)
	                {
	                    short w3[] = w;
	                    Unit unit1;
	                    // The panel shows firstUnit when secondUnit is on team 2, and secondUnit
	                    // otherwise.
	                    if(Hud.secondUnit.team == 2)
	                        unit1 = Hud.firstUnit;
	                    else
	                        unit1 = Hud.secondUnit;
	                    // w3[9] is the step counter. w3[7] and w3[8] hold the hp and mp gains, and
	                    // w3[1]-w3[6] hold attack, defense, speed, magic, accuracy and evasion. A
	                    // gain of -1 marks one already applied.
	                    short step = w3[9];
	                    // The panel is 71 pixels high and centred above the bottom bar: (128 - 24
	                    // - 71) >> 1 = 16.
	                    int top = screenHeight - bottomBarHeight - 71 >> 1;
	                    drawPanel(g, top, 71);
	                    paintIconCount(g, centerX - 11, top + 3, 0, unit1.level + 1);
	                    int row1 = top + 3 + 13;
	                    paintIconCount(g, 2, row1, 1, unit1.maxHp);
	                    // Once a gain is marked -1, the marker icon stays beside that stat for the
	                    // rest of the panel.
	                    if(w3[7] == -1)
	                        drawIcon(g, 25, row1 - 2, iconIndex[2]);
	                    paintIconCount(g, centerX + 2, row1, 4, unit1.attack);
	                    if(w3[1] == -1)
	                        drawIcon(g, 25 + centerX, row1 - 2, iconIndex[2]);
	                    int row2 = top + 3 + 26;
	                    paintIconCount(g, 2, row2, 6, unit1.defense);
	                    if(w3[2] == -1)
	                        drawIcon(g, 25, row2 - 2, iconIndex[2]);
	                    paintIconCount(g, centerX + 2, row2, 7, unit1.speed);
	                    if(w3[3] == -1)
	                        drawIcon(g, 25 + centerX, row2 - 2, iconIndex[2]);
	                    int row3 = top + 3 + 39;
	                    paintIconCount(g, 2, row3, 9, unit1.magic);
	                    if(w3[4] == -1)
	                        drawIcon(g, 25, row3 - 2, iconIndex[2]);
	                    paintIconCount(g, centerX + 2, row3, 5, unit1.accuracy);
	                    if(w3[5] == -1)
	                        drawIcon(g, 25 + centerX, row3 - 2, iconIndex[2]);
	                    int row4 = top + 3 + 52;
	                    paintIconCount(g, 2, row4, 8, unit1.evasion);
	                    if(w3[6] == -1)
	                        drawIcon(g, 25, row4 - 2, iconIndex[2]);
	                    paintIconCount(g, centerX + 2, row4, 10, unit1.maxMp);
	                    if(w3[8] == -1)
	                        drawIcon(g, 25 + centerX, row4 - 2, iconIndex[2]);
	                    // Step 0 draws only the panel. Each stat then owns a ten-step window: hp
	                    // 1-10, attack 11-20, defense 21-30, speed 31-40, magic 41-50, accuracy
	                    // 51-60, evasion 61-70 and mp 71-80.
	                    if(step != 0)
	                    {
	                        if(step <= 10)
	                        {
	                            short gain = w3[7];
	                            if(gain != 0)
	                            {
	                                int y = row1 - 2;
	                                // The gain number rises one pixel per step and then holds:
	                                // step 1 is at row1 + 1, step 2 at row1, step 3 at row1 - 1,
	                                // and from step 4 at row1 - 2.
	                                if(step < 4)
	                                    y = row1 + 2 - step;
	                                paintIconCount(g, 25, y, 2, gain);
	                                // The gain is added exactly once, on the window's second step,
	                                // so the stat's shown value jumps while the number is still
	                                // rising.
	                                if(step == 2)
	                                    unit1.maxHp += gain;
	                                // Marking the gain -1 on the window's last step lets the
	                                // marker icon take over beside the stat.
	                                if(step == 10)
	                                    w3[7] = -1;
	                            } else
	                            {
	                                // A zero gain skips its window: this +9 plus the increment at
	                                // the end gives +10, e.g. step 1 becomes 11. The next stat
	                                // therefore starts at its frame 1, however many zero gains
	                                // came before, and gets its gain added on its frame 2.
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 20)
	                        {
	                            int frame = step - 10;
	                            short gain = w3[1];
	                            if(gain != 0)
	                            {
	                                int x = 25 + centerX;
	                                int y = row1 - 2;
	                                if(frame < 4)
	                                    y = row1 + 2 - frame;
	                                paintIconCount(g, x, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.attack += gain;
	                                if(frame == 10)
	                                    w3[1] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 30)
	                        {
	                            int frame = step - 20;
	                            short gain = w3[2];
	                            if(gain != 0)
	                            {
	                                int y = row2 - 2;
	                                if(frame < 4)
	                                    y = row2 + 2 - frame;
	                                paintIconCount(g, 25, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.defense += gain;
	                                if(frame == 10)
	                                    w3[2] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 40)
	                        {
	                            int frame = step - 30;
	                            short gain = w3[3];
	                            if(gain != 0)
	                            {
	                                int x = 25 + centerX;
	                                int y = row2 - 2;
	                                if(frame < 4)
	                                    y = row2 + 2 - frame;
	                                paintIconCount(g, x, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.speed += gain;
	                                if(frame == 10)
	                                    w3[3] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 50)
	                        {
	                            int frame = step - 40;
	                            short gain = w3[4];
	                            if(gain != 0)
	                            {
	                                int y = row3 - 2;
	                                if(frame < 4)
	                                    y = row3 + 2 - frame;
	                                paintIconCount(g, 25, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.magic += gain;
	                                if(frame == 10)
	                                    w3[4] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 60)
	                        {
	                            int frame = step - 50;
	                            short gain = w3[5];
	                            if(gain != 0)
	                            {
	                                int x = 25 + centerX;
	                                int y = row3 - 2;
	                                if(frame < 4)
	                                    y = row3 + 2 - frame;
	                                paintIconCount(g, x, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.accuracy += gain;
	                                if(frame == 10)
	                                    w3[5] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 70)
	                        {
	                            int frame = step - 60;
	                            short gain = w3[6];
	                            if(gain != 0)
	                            {
	                                int y = row4 - 2;
	                                if(frame < 4)
	                                    y = row4 + 2 - frame;
	                                paintIconCount(g, 25, y, 2, gain);
	                                if(frame == 2)
	                                    unit1.evasion += gain;
	                                if(frame == 10)
	                                    w3[6] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step <= 80)
	                        {
	                            int frame = step - 70;
	                            short gain = w3[8];
	                            if(gain != 0)
	                            {
	                                int x = 25 + centerX;
	                                int y = row4 - 2;
	                                if(frame < 4)
	                                    y = row4 + 2 - frame;
	                                paintIconCount(g, x, y, 2, gain);
	                                if(frame == 2)
	                                {
	                                    unit1.maxMp += gain;
	                                    // Raising maxMp also refills mp to the new maximum.
	                                    unit1.mp = unit1.maxMp;
	                                }
	                                if(frame == 10)
	                                    w3[8] = -1;
	                            } else
	                            {
	                                w3[9] += 9;
	                            }
	                        } else
	                        if(step > 100)
	                        {
	                            clearKeys();
	                            Hud.effectQueue.removeElement(w3);
	                            // When checkLevelUp(true) reports a level-up, a rank-2 unit gets a
	                            // kind-6 message with text 54 after its name and is stored in
	                            // Unit.promotedUnit. Any other unit learns the skill at
	                            // nextSkillIndex.
	                            if(unit1.checkLevelUp(true))
	                            {
	                                if(unit1.rank == 2)
	                                {
	                                    Hud.showMessage(6, (new StringBuffer()).append(unit1.name).append(Text.get(54)).toString(), 2, 1, 0xffffff, 0xffff00);
	                                    Unit.promotedUnit = unit1;
	                                } else
	                                {
	                                    int skill = unit1.nextSkillIndex();
	                                    unit1.learnSkill((byte[])unit1.skills.elementAt(skill));
	                                }
	                            }
	                        }
	                    }
	                    w3[9]++;
	                }
	                break;

	            // The queue is passed in so the icon effect can remove its own array when it
	            // finishes. It also runs in gameMode 12, so the unit's flag is cleared there too.
	            case 3:
	                paintIconEffect(g, w, Hud.effectQueue);
	                break;


	            // experience bar
	            case 5:
	            	
	                if(gameMode != 12)
	                {
	                    Unit unit2;
	                    if(Hud.secondUnit.team == 2)
	                        unit2 = Hud.firstUnit;
	                    else
	                        unit2 = Hud.secondUnit;
	                    Unit.refresh(unit2);
	                    
	                    // i2 is the final experience value, k2 the amount added per frame, j2 the
	                    // frame counter, and w[2] the amount still to add.
	                    i2 = w[1];
	                    k2 = w[4];
	                    j2 = w[3];
	                    // The fill area is 100 pixels wide, centred on centerX, inside a 2-pixel
	                    // padding, so the frame is 104 pixels wide.
	                    k = centerX - 50;
	                    int i3 = 2;
	                    // The 8-pixel bar sits 4 pixels above the play-area centre, at y = 48 on a
	                    // 128x128 screen.
	                    int j3 = (screenHeight - bottomBarHeight >> 1) - 4;
	                    if(j2 < 4)
	                    {
	                        // the bar opens vertically over the first frames
	                        int k3 = 4 - j2;
	                        g.setColor(0x6ecc);
	                        // k3 is the inset from each edge: frame 0 gives height 0 and frame 3
	                        // gives height 6, before the full 8 from frame 4.
	                        g.fillRect(k - i3, j3 + k3, (50 << 1) + i3 * 2, 8 - (k3 << 1));
	                        g.setColor(0xeef0f1);
	                        g.fillRect((k - i3) + 1, j3 + 1 + k3, (50 << 1) + i3 * 2 - 2, 8 - (k3 << 1) - 2);
	                        w[3]++;
	                    } else
	                    {
	                        g.setColor(0x6ecc);
	                        g.fillRect(k - i3, j3, (50 << 1) + i3 * 2, 8);
	                        g.setColor(0xeef0f1);
	                        g.fillRect((k - i3) + 1, j3 + 1, (50 << 1) + i3 * 2 - 2, 8 - 2);
	                        if(w[2] > 0)
	                        {
	                            // Experience wraps modulo 100, so a bar passing full restarts from
	                            // the left, e.g. 95 + 10 becomes 5.
	                            unit2.experience = (byte)((unit2.experience + k2) % 100);
	                            w[2] -= k2;
	                        }
	                        // After the remaining amount runs out, experience is set to w[1] and
	                        // the counter runs from 4 to 8, holding the full bar for four frames
	                        // before removal.
	                        if(w[2] <= 0)
	                        {
	                            w[3]++;
	                            unit2.experience = (byte)i2;
	                            if(w[3] == 8)
	                                Hud.effectQueue.removeElement(w);
	                        }
	                        g.setColor(0x6ecc);
	                        // The fill is one pixel per experience point, inside the padding.
	                        g.fillRect(k - i3 + i3, j3 + i3, unit2.experience, 4);
	                    }
	                } 
	                break;

	            case 6:
	                // While dialogs are pending, the message stays at the head undrawn and keeps
	                // every later effect waiting.
	                if(gameMode != 12 && j <= 0)
	                	drawMessage(g, w);
	                break;

	            // hp bar moving towards its target value
	            case 8:
	                short w2[] = w;
	                // l and j1 are the drawing position, and k keeps the original y for the hp
	                // text.
	                int l = w2[1];
	                int j1 = w2[2];
	                if(gameMode == 11)
	                {
	                    l = w2[1] + mapOffsetX;
	                    j1 = w2[2] + mapOffsetY;
	                }
	                k = j1;
	                k2 = 0;
	                i2 = 4;
	                int k5 = 2;
	                j2 = 4;
	                if(gameMode != 12)
	                {
	                    Unit.refresh(Hud.firstUnit);
	                    int k1;
	                    if(Hud.firstUnit.team == 2)
	                        k1 = 0xab3434;
	                    else
	                        k1 = 0x4a759d;
	                    g.setColor(k1);
	                    // The bar is one pixel per hit point, maxHp wide. The team-coloured frame
	                    // adds 25 pixels for the text plus the 2-pixel border on both sides.
	                    g.fillRect(l - k5, j1 - k5, Hud.firstUnit.maxHp + 25 + (k5 << 1), j2 + (k5 << 2));
	                    j1 += i2;
	                    g.setColor(0x780101);
	                    g.fillRect(l - 1, j1 - 1, Hud.firstUnit.maxHp + 2, i2 + 2);
	                    g.setColor(0x234779);
	                    g.fillRect(l, j1, Hud.firstUnit.maxHp, i2);
	                    g.setColor(0xed1c24);
	                    g.fillRect(l, j1, Hud.firstUnit.hp, i2);
	                    // The "hp/maxHp" text is drawn just right of the bar.
	                    drawNumber(g, l + (Hud.firstUnit.maxHp + 2), k, (new StringBuffer()).append("").append(Hud.firstUnit.hp).append("/").append(Hud.firstUnit.maxHp).toString());
	                }
	                // i6 is the total change, whose sign gives the direction, and j6 is the target
	                // hp. Each frame moves a quarter of i6, with integer division, and at least 1
	                // either way, e.g. -10 gives -2 and -3 gives -1. A non-zero w2[6] replaces
	                // this with a fixed step signed like i6.
	                int i6 = w2[4];
	                int j6 = w2[5];
	                l = i6 / 4;
	                if(i6 > 0 && i6 < 4)
	                    l = 1;
	                if(i6 < 0 && i6 > -4)
	                    l = -1;
	                if(w2[6] != 0)
	                    if(i6 > 0)
	                        l = w2[6];
	                    else
	                        l = -w2[6];
	                // hp changes even in gameMode 12, where the bar is not drawn.
	                Hud.firstUnit.hp += l;
	                // The clamp stops hp from overshooting the target in the direction of travel.
	                if(l > 0)
	                {
	                    if(Hud.firstUnit.hp >= j6)
	                        Hud.firstUnit.hp = (byte)j6;
	                } else
	                if(Hud.firstUnit.hp <= j6)
	                    Hud.firstUnit.hp = (byte)j6;
	                // w2[3] counts frames spent at the target. If the target is 0, the first such
	                // frame runs handleAction for a team-2 unit in gameMode 11 and then sets phase
	                // 10. Removal comes on frame 6.
	                if(Hud.firstUnit.hp == j6)
	                {
	                    w2[3]++;
	                    if(w2[3] == 1 && j6 == 0)
	                    {
	                        if(gameMode == 11 && Hud.firstUnit.team == 2)
	                        	handleAction(Hud.firstUnit, Hud.secondUnit);
	                        Hud.setPhase((byte)10);
	                    }
	                    if(w2[3] == 6)
	                        Hud.effectQueue.removeElement(w2);
	                }
	                break;
            }
        } else
       
        flag = true;
        return flag;
    }
	
	// w[3] counts frames: the first two clear the unit's flag, then the icon animation plays and the effect removes itself
	private static void paintIconEffect(Graphics g, short w[], Vector vector)
    {
        // Positions get the map offset in gameMode 11, and then the icon is drawn 8 pixels right
        // of and 8 pixels above the stored point.
        int i = w[1];
        int j = w[2];
        if(gameMode == 11)
        {
            i = w[1] + mapOffsetX;
            j = w[2] + mapOffsetY;
        }
        short word0 = w[3];
        i += 8;
        j -= 8;
        // Frames 0 and 1 clear the unit's active flag: in gameMode 12 on Hud.firstUnit, otherwise
        // on the unit with id w[4], whose tile is then redrawn. Testing word0 == 1 makes
        // dialogIndex rise only once per effect.
        if(word0 < 2)
        {
            if(gameMode == 12)
            {
                Hud.firstUnit.active = false;
            } else
            {
                Unit u = Unit.findById(w[4]);
                u.active = false;
                Unit.redrawTile(u.tileX, u.tileY);
                if(u.team == 0 && word0 == 1)
                {
                    dialogIndex++;
                }
            }
        } else if(word0 < 4 )
        {
            // The arrow frames use anchor 3 (HCENTER | VCENTER), while the sheet frames use anchor
            // 0 (TOP | LEFT) at the same point.
            g.drawImage(arrowHoverImages[0], i, j, 3);
        } else if(word0 < 6 )
        {
            g.drawImage(arrowHoverImages[1], i, j, 3);
            // The 13x13 clip at (i, j) exposes one sheet frame, and each later pair of frames
            // shifts the sheet 13 pixels further left: frames 0-3 show on counters 4-5, 6-7, 8-9
            // and 10-11.
            g.setClip(i, j, 13, 13);
            g.drawImage(iconSheet, i, j, 0);
        } else if(word0 < 8 )
        {
            g.setClip(i, j, 13, 13);
            g.drawImage(iconSheet, i - 13, j, 0);
        } else if(word0 < 10 )
        {
            g.setClip(i, j, 13, 13);
            g.drawImage(iconSheet, i - 26, j, 0);
        } else if(word0 < 12 )
        {
            g.setClip(i, j, 13, 13);
            g.drawImage(iconSheet, i - 39, j, 0);
        } else
        {
            // On counter 12 the effect removes itself and draws nothing.
            vector.removeElement(w);
        }
        // Every path resets the clip to the full screen, so later painting is not limited to the
        // 13x13 window.
        g.setClip(0, 0, screenWidth, screenHeight);
        w[3]++;
    }
	
	/**
	 * Draws the icon for logical number k at (i, j) through iconIndex, with the number l 11 pixels
	 * to its right.
	 */
	private void paintIconCount(Graphics g, int i, int j, int k, int l)
    {
        drawIcon(g, i, j, iconIndex[k]);
        i += 11;
        drawNumber(g, i, j, String.valueOf(l));
    }
}
