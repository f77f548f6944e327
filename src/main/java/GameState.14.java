/*
 * Draws and steps the frame-based effects queued in Scheduler.drawQueue onto a full-screen canvas.
 * Each pass walks the queue from its end, draws the current frame of every entry according to its
 * type, then increments that entry's frame counter so the next pass shows the next stage. When an
 * entry runs past its last stage it is removed and Scheduler.animating is cleared. Several types,
 * at one fixed frame and only while Scheduler.reverse is set, call Scheduler.scrollBy with
 * Scheduler.moveIndex and may call setLoadStep(5), so the effects also move play forward. The
 * effects read shared static state (screenState, shakeX/shakeY, candidates, random and the image
 * arrays), and an empty queue clears Scheduler.drawPending.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {

	// System Variables
	public static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX;
	private static short centerY;


	// Images
	private static Image logoImage;
	/**
	 * In drawMessage, the two-element image arrays are indexed only by 0 or 1; an effect
	 * alternates the two images to animate, usually switching every two frames.
	 */
	private static Image backgroundImage2;
	private static Image[] tileImages;
	private static Image[] cursorImages;
	private static Image[] iconImages;
	private static Image bannerImage;
	private static Image badgeImage;
	private static Image[] buttonIcons = new Image[2];
	private static Image[] attackIcons = new Image[2];
	private static Image[] archerImages = new Image[2];
	private static Image[] bannerImages = new Image[2];
	/**
	 * Drawn through a 13x13 clip window; moving its x left by a multiple of 13 chooses which
	 * 13-pixel cell shows, so an offset of -26 shows the third cell.
	 */
	private static Image clipImage;
	private static Image[] addHpImages = new Image[2];

	/**
	 * Declared final, so the language requires it to be assigned exactly once while the class
	 * initializes.
	 */
	public static final byte[][] blockData;

	/**
	 * Its nextInt() can be negative, and Java's % keeps the sign of the dividend, so nextInt() %
	 * 12 yields values from -11 to 11, not 0 to 11.
	 */
	private static Random random;

	// Dynamic Variables
	public static byte screenState;
	public static boolean highlighted;
	public static int cursorX;
	public static int cursorY;
	/**
	 * Added to an entry's position only while screenState is 11, except in type 8, which always
	 * adds them to each unit's position.
	 */
	private static int shakeX;
	private static int shakeY;
	/**
	 * Cleared on every frame of the second stage of types 7 and 8, after startFlashEffect has run
	 * on each earlier frame.
	 */
	private static boolean flashActive;

	/**
	 * Holds Unit objects; type 8 draws its effect on each one whose active flag is set and skips
	 * the rest.
	 */
	public static Vector candidates;
	public static Command command;

	// Draws and advances every queued effect; each entry is {type, x, y, frame}
	private void drawMessage(Graphics g)
	{
		// The size is read once before the loop. Walking backwards lets an entry remove itself:
		// removeElement only shifts entries at higher indices, and the loop has already visited
		// those.
		int msgCount = Scheduler.drawQueue.size();
		if (msgCount > 0)
		{
			// Runs on every pass while at least one entry is queued, not once per effect.
			clearKeys();
			for (int i = msgCount - 1; i >= 0; i--)
			{
				short[] msg = (short[])Scheduler.drawQueue.elementAt(i);
				// Types 0 to 12 all have a case. An entry of any other type is left as it is: its
				// frame never advances, it is never removed, and the queue stays non-empty.
				switch (msg[0])
				{
					// For types 0 and 1 the whole entry goes to drawEffect; this method neither
					// advances msg[3] nor removes the entry for them.
					case 0:
						drawEffect(g, msg);
						break;
					case 1:
						drawEffect(g, msg);
						break;
					case 2:
					// Types 2 and 11 share a three-sprite effect. Each two-frame stage moves it 4
					// px further down and swaps the two addHpImages; for example frames 4 and 5
					// fall in the third stage and draw at y + 8. The entry is removed at frame 8.
					case 11:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						// Shake is applied only in screenState 11, so the effect moves with a
						// shaking screen and stays put otherwise.
						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						// Fixed anchor offset from the entry's position: 12 px right and 37 px up.
						x += 12;
						y -= 37;

						if (frame < 2)
						{
							g.drawImage(addHpImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
							g.drawImage(addHpImages[1], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
							g.drawImage(addHpImages[0], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
						}
						else
						{
							if (frame < 4)
							{
								y += 4;
								g.drawImage(addHpImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(addHpImages[0], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(addHpImages[1], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									y += 8;
									g.drawImage(addHpImages[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(addHpImages[1], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(addHpImages[0], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
								}
								else
								{
									if (frame < 8)
									{
										y += 12;
										g.drawImage(addHpImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(addHpImages[0], x + 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(addHpImages[1], x - 6, y + 6, Graphics.VCENTER | Graphics.HCENTER);
									}
									else
									{
										// The increment below still runs on the removed array,
										// which no longer affects anything because the queue holds
										// no reference to it.
										Scheduler.animating = false;
										Scheduler.drawQueue.removeElement(msg);
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					case 3:
					{
						// Type 3 runs nine two-frame stages over frames 0 to 17 and is removed at
						// frame 18. Its bannerImages steps draw every time, but the archerImages
						// steps draw only while Scheduler.reverse is set, so without reverse some
						// stages (frames 8 to 9 and 14 to 17) draw nothing.
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int value = x;
						int fmVal = y;
						if (frame < 2)
						{
							// Set on every frame of the first stage, so the flag is raised as soon
							// as the entry starts drawing.
							Scheduler.animating = true;
							int off = 0;
							g.drawImage(bannerImages[off], value - 3, fmVal - 37, Graphics.BOTTOM | Graphics.LEFT);
						}
						else
						{
							if (frame < 4)
							{
								int off = 1;
								int ofY = 9;
								g.drawImage(bannerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
							}
							else
							{
								if (frame < 6)
								{
									int off = 0;
									int ofX = 24;
									int ofY = 9;
									if (Scheduler.reverse)
									{
										g.drawImage(archerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
									}
									// This stage anchors with RIGHT at value + 27 rather than LEFT
									// at value - 3, so the banner moves to the other side of the
									// 24-pixel offset.
									g.drawImage(bannerImages[off], value + ofX + 3, fmVal - 37, Graphics.BOTTOM | Graphics.RIGHT);
								}
								else
								{
									if (frame < 8)
									{
										int off = 1;
										int ofX = 24;
										int ofY = 9;
										if (Scheduler.reverse)
										{
											g.drawImage(archerImages[off], value - 3, fmVal - 18 + ofY, Graphics.BOTTOM | Graphics.LEFT);
										}
										g.drawImage(bannerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
									}
									else
									{
										if (frame < 10)
										{
											int off = 0;
											int ofX = 24;
											if (Scheduler.reverse)
											{
												g.drawImage(archerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
											}
										}
										else
										{
											if (frame < 12)
											{
												int off = 1;
												int ofX = 24;
												if (Scheduler.reverse)
												{
													// The stage covers frames 10 and 11. Because the
													// frame grows by exactly one per pass, the equality
													// test fires once per entry, so the scroll and the
													// optional setLoadStep(5) happen a single time.
													if (frame == 11)
													{
														Scheduler.scrollBy(Scheduler.moveIndex);
														if (Scheduler.skipAnim)
														{
															setLoadStep(5);
														}
													}
													g.drawImage(archerImages[off], value + ofX + 3, fmVal - 18, Graphics.BOTTOM | Graphics.RIGHT);
												}
												g.drawImage(bannerImages[0], value - 3, fmVal - 37 - 3, Graphics.BOTTOM | Graphics.LEFT);
											}
											else
											{
												if (frame < 14)
												{
													int off = 1;
													int ofY = 9;
													g.drawImage(bannerImages[off], value - 3, fmVal - 18 - ofY, Graphics.BOTTOM | Graphics.LEFT);
												}
												else
												{
													if (frame < 16)
													{
														int off = 0;
														int ofX = 12;
														if (Scheduler.reverse)
														{
															g.drawImage(archerImages[off], value + ofX, fmVal - 18, Graphics.BOTTOM | Graphics.HCENTER);
														}
													}
													else
													{
														if (frame < 18)
														{
															int off = 1;
															int ofX = 12;
															if (Scheduler.reverse)
															{
																g.drawImage(archerImages[off], value + ofX, fmVal - 18, Graphics.BOTTOM | Graphics.HCENTER);
															}
														}
														else
														{
															Scheduler.animating = false;
															Scheduler.drawQueue.removeElement(msg);
														}
													}
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					case 4:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						// Type 4 draws a badge, adds one more banner sprite around it in each
						// two-frame stage up to frame 16, shows a four-sprite ring at frames 16 to
						// 17, then jitters an archer sprite until frame 36, when it is removed.
						int width = badgeImage.getWidth();
						int height = badgeImage.getHeight();
						int off = 0;
						// A negative ofY puts fmVal + ofY above the badge centre and fmVal - ofY
						// below it; a negative ofX pulls the side sprites 5 px in from the badge
						// edge.
						int ofY = -10;
						int ofX = -5;
						int ofSpr = -3;
						int value = x + 12;
						// Halving the height centres the badge so that its bottom edge sits at y.
						// For a 20-pixel badge, fmVal = y - 10 and the badge covers y - 20 to y.
						int fmVal = y - (height >> 1);
						if (frame < 2)
						{
							g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
						}
						else
						{
							if (frame < 4)
							{
								g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
								g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
									g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
									// Side sprites sit at value plus or minus (half the width +
									// ofX). For a 24-pixel badge that is value + 7 on the right
									// and value - 7 on the left.
									g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
								}
								else
								{
									if (frame < 8)
									{
										g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
										g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
									}
									else
									{
										if (frame < 10)
										{
											g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
											g.drawImage(bannerImages[0], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
										}
										else
										{
											if (frame < 12)
											{
												g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[1], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
												g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
											}
											else
											{
												if (frame < 14)
												{
													g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[1], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
													g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
												}
												else
												{
													if (frame < 16)
													{
														g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value, fmVal - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value + (width >> 1) + ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value + (width >> 1) + ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value, fmVal + (height >> 1) + ofSpr, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[0], value - (width >> 1) - ofX, fmVal - ofY, Graphics.VCENTER | Graphics.HCENTER);
														g.drawImage(bannerImages[1], value - (width >> 1) - ofX, fmVal + ofY, Graphics.VCENTER | Graphics.HCENTER);
													}
													else
													{
														if (frame < 18)
														{
															g.drawImage(badgeImage, value, fmVal, Graphics.VCENTER | Graphics.HCENTER);
															// The last ring stage uses fixed 5-pixel offsets
															// instead of the badge dimensions.
															g.drawImage(bannerImages[1], value, fmVal - 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[0], value + 5, fmVal - 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[1], value + 5, fmVal + 5, Graphics.VCENTER | Graphics.HCENTER);
															g.drawImage(bannerImages[0], value - 5, fmVal + 5, Graphics.VCENTER | Graphics.HCENTER);
														}
														else
														{
															// During frames 18 to 35 a new random offset is
															// stored in Scheduler.cursorX/cursorY every four
															// frames. Frames 18 and 19 reuse whatever values
															// those fields already held.
															if (frame < 36)
															{
																Scheduler.animating = true;
																if (frame == 20 || frame == 24 || frame == 28 || frame == 32)
																{
																	Scheduler.cursorX = random.nextInt() % 12;
																	Scheduler.cursorY = random.nextInt() % 14;
																}
																if (Scheduler.reverse)
																{
																	// Frame 24 is the single point in this effect where
																	// the scroll and the optional setLoadStep(5) happen.
																	if (frame == 24)
																	{
																		Scheduler.scrollBy(Scheduler.moveIndex);
																		if (Scheduler.skipAnim)
																		{
																			setLoadStep(5);
																		}
																	}
																	int fnX = value + Scheduler.cursorX;
																	int fnY = fmVal + Scheduler.cursorY;
																	// Frame & 3 of 0 or 1 selects sprite 0, and 2 or 3
																	// selects sprite 1, so the sprite flips every two
																	// frames; for example frame 26 gives 2 and draws
																	// sprite 1.
																	if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
																	{
																		off = 0;
																		g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
																	}
																	else
																	{
																		off = 1;
																		g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
																	}
																}
															}
															else
															{
																Scheduler.animating = false;
																Scheduler.drawQueue.removeElement(msg);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						break;
					}
					// Type 6 stacks three banners, steps clipImage cells through a 13x13 window,
					// then jitters an archer sprite from frame 12 and is removed at frame 26.
					case 6:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int off = 0;
						int ofY = -4;
						int ofX = 12;
						// Each banner in the stack is raised by its own height minus 6, so
						// neighbours overlap by 6 px; a 16-pixel banner gives a 10-pixel step.
						int ofSpr = bannerImage.getHeight() - 6;
						int value = x + ofX;
						int fmVal = y + ofY;
						if (frame < 2)
						{
							// Frames 0 and 1 draw only in screenState 12; in any other state the
							// first stage shows nothing.
							if (screenState == 12)
							{
								g.drawImage(bannerImage, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, centerX - 3, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, centerX + 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
								// The window is at centerX; shifting clipImage left by 0, 13 or 26
								// in later stages chooses its first, second or third cell.
								g.setClip(centerX, fmVal - 13, 13, 13);
								g.drawImage(clipImage, centerX, fmVal, Graphics.BOTTOM | Graphics.LEFT);
							}
						}
						else
						{
							if (frame < 4)
							{
								g.setClip(centerX, y - 13, 13, 13);
								g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
								// The full clip must be restored before the banners are drawn, or
								// they would be cut to the 13x13 window set just above.
								g.setClip(0, 0, screenWidth, screenHeight);
								g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, value + 7 - 2, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(bannerImage, value + 7 - 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.setClip(centerX, y - 13, 13, 13);
									g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawImage(bannerImage, value - 7, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
									g.drawImage(bannerImage, value - 7 + 3, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
									int clipCharX = value - 6;
									int clipCharY = fmVal - 13;
									// The second window is placed around value - 6 so that a
									// 13-pixel cell is roughly centred on the banner column.
									g.setClip(clipCharX, clipCharY, 13, 13);
									g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
								}
								else
								{
									if (frame < 8)
									{
										g.setClip(centerX, y - 13, 13, 13);
										g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
										g.setClip(0, 0, screenWidth, screenHeight);
										g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(bannerImage, value + 7 - 2, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(bannerImage, value + 7 - 4, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
									}
									else
									{
										if (frame < 10)
										{
											g.setClip(centerX, y - 13, 13, 13);
											g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
											g.setClip(0, 0, screenWidth, screenHeight);
											g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
											g.drawImage(bannerImage, value - 7, fmVal - ofSpr, Graphics.BOTTOM | Graphics.HCENTER);
											g.drawImage(bannerImage, value - 7 + 3, fmVal - (ofSpr << 1), Graphics.BOTTOM | Graphics.HCENTER);
											int clipCharX = value - 6;
											int clipCharY = fmVal - 13;
											g.setClip(clipCharX, clipCharY, 13, 13);
											g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
										}
										else
										{
											if (frame < 12)
											{
												Scheduler.animating = true;
												int fnX = value;
												int fnY = fmVal;
												g.setClip(fnX, fnY - 13, 13, 13);
												g.drawImage(clipImage, fnX - 26, fnY, Graphics.BOTTOM | Graphics.LEFT);
											}
											else
											{
												if (frame < 26)
												{
													Scheduler.animating = true;
													// Refreshes the random jitter offsets every four
													// frames while the archer sprite is drawn.
													if (frame == 14 || frame == 18 || frame == 22 || frame == 26)
													{
														Scheduler.cursorX = random.nextInt() % 12;
														Scheduler.cursorY = random.nextInt() % 14;
													}
													if (Scheduler.reverse)
													{
														// Frame 18 is the single point in this effect where
														// the scroll and the optional setLoadStep(5) happen.
														if (frame == 18)
														{
															Scheduler.scrollBy(Scheduler.moveIndex);
															if (Scheduler.skipAnim)
															{
																setLoadStep(5);
															}
														}
														int fnX = value + Scheduler.cursorX;
														// The archer sprite is drawn 18 px above the banner
														// anchor, plus the random jitter.
														int fnY = fmVal - 18 + Scheduler.cursorY;
														if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
														{
															off = 0;
															g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
														}
														else
														{
															off = 1;
															g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
														}
													}
												}
												else
												{
													Scheduler.animating = false;
													Scheduler.drawQueue.removeElement(msg);
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						// Some stages leave a 13x13 clip in place, so the full screen is restored
						// after every frame, whatever stage ran.
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					// Type 5 is a single-banner version of type 6: it passes clipImage cells
					// between two 13x13 windows, draws the archer sprite at frames 10 to 13 while
					// reverse is set, and is removed at frame 14.
					case 5:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int ofX = 12;
						int ofY = -4;
						int value = x + ofX;
						int fmVal = y + ofY;
						if (frame < 2)
						{
							g.drawImage(bannerImage, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
							g.setClip(centerX, y - 13, 13, 13);
							g.drawImage(clipImage, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
						}
						else
						{
							if (frame < 4)
							{
								g.setClip(centerX, y - 13, 13, 13);
								g.drawImage(clipImage, centerX - 13, y, Graphics.BOTTOM | Graphics.LEFT);
								g.setClip(0, 0, screenWidth, screenHeight);
								g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								if (frame < 6)
								{
									g.setClip(centerX, y - 13, 13, 13);
									g.drawImage(clipImage, centerX - 26, y, Graphics.BOTTOM | Graphics.LEFT);
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(bannerImage, value - 7, y, Graphics.BOTTOM | Graphics.HCENTER);
									int clipCharX = value - 6;
									int clipCharY = y - 13;
									g.setClip(clipCharX, clipCharY, 13, 13);
									g.drawImage(clipImage, clipCharX + 6, clipCharY + 13, Graphics.BOTTOM | Graphics.LEFT);
								}
								else
								{
									if (frame < 8)
									{
										// This stage shows two windows at once: one near centerX
										// with the fourth cell (offset -39), and one at value with
										// the second cell.
										g.setClip(centerX - 6, y - 13, 13, 13);
										g.drawImage(clipImage, centerX - 39, y, Graphics.BOTTOM | Graphics.LEFT);
										g.setClip(0, 0, screenWidth, screenHeight);
										g.drawImage(bannerImage, value + 7, y, Graphics.BOTTOM | Graphics.HCENTER);
										g.setClip(value, y - 13, 13, 13);
										g.drawImage(clipImage, value - 13, y, Graphics.BOTTOM | Graphics.LEFT);
									}
									else
									{
										if (frame < 10)
										{
											g.drawImage(bannerImage, value, y, Graphics.BOTTOM | Graphics.HCENTER);
											g.setClip(value, y - 13, 13, 13);
											g.drawImage(clipImage, value - 26, y, Graphics.BOTTOM | Graphics.LEFT);
										}
										else
										{
											if (frame < 12)
											{
												Scheduler.animating = true;
												g.setClip(value, y - 13, 13, 13);
												g.drawImage(clipImage, value - 39, y, Graphics.BOTTOM | Graphics.LEFT);
												g.setClip(0, 0, screenWidth, screenHeight);
												int fnX = value;
												int fnY = fmVal - 9;
												if (Scheduler.reverse)
												{
													// Frame 10 is the first frame of this stage, so the
													// scroll and the optional setLoadStep(5) happen
													// once, before the sprite is drawn.
													if (frame == 10)
													{
														Scheduler.scrollBy(Scheduler.moveIndex);
														if (Scheduler.skipAnim)
														{
															setLoadStep(5);
														}
													}
													g.drawImage(archerImages[0], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
												}
											}
											else
											{
												if (frame < 14)
												{
													int fnX = value;
													int fnY = fmVal - 9;
													if (Scheduler.reverse)
													{
														g.drawImage(archerImages[1], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
													}
												}
												else
												{
													Scheduler.animating = false;
													Scheduler.drawQueue.removeElement(msg);
												}
											}
										}
									}
								}
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					// Type 7 runs three stages. Frames 0 to 19 flash and bob the attack icons,
					// frames 20 to 29 step clipImage through four cells, and frames 30 to 33 draw
					// the archer sprite while reverse is set. The entry is removed at frame 34.
					case 7:
					{
						short frame = msg[3];
						int x = msg[1];
						int y = msg[2];

						if (screenState == 11)
						{
							x += shakeX;
							y += shakeY;
						}

						int off = 0;
						int value = x + 12;
						int fmVal = y;
						if (frame < 20)
						{
							Scheduler.animating = true;
							// Called on every frame of this stage with the same 400 argument.
							startFlashEffect(400);
							if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
							{
								off = 0;
								g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
								// The button icon sits on top of the attack icon, 2 or 4 px lower
								// depending on the sprite, so it bobs by 2 px as the sprites
								// alternate.
								g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
							}
							else
							{
								off = 1;
								g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
								g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 4, Graphics.BOTTOM | Graphics.HCENTER);
							}
						}
						else
						{
							if (frame < 30)
							{
								flashActive = false;
								int fnX = value - 6;
								int fnY = fmVal;
								// Maps frames 20 to 23 to cell 0, 24 to 25 to cell 1, 26 to 27 to
								// cell 2, and 28 to 29 to cell 3. For example frame 27 gives step
								// 2, so clipImage moves 26 px left and its third cell fills the
								// window.
								int step = 0;
								if (frame < 24)
								{
									step = 0;
								}
								else
								{
									if (frame < 26)
									{
										step = 1;
									}
									else
									{
										if (frame < 28)
										{
											step = 2;
										}
										else
										{
											if (frame < 30)
											{
												step = 3;
											}
										}
									}
								}
								// The window is set before fnX is shifted, so it stays fixed while
								// the image slides underneath it.
								g.setClip(fnX, fnY - 13, 13, 13);
								fnX -= step * 13;
								g.drawImage(clipImage, fnX, fnY, Graphics.BOTTOM | Graphics.LEFT);
							}
							else
							{
								if (frame < 34)
								{
									if (Scheduler.reverse)
									{
										// Frame 30 opens this stage, so the scroll and the
										// optional setLoadStep(5) happen once.
										if (frame == 30)
										{
											Scheduler.scrollBy(Scheduler.moveIndex);
											if (Scheduler.skipAnim)
											{
												setLoadStep(5);
											}
										}
										int fnX = value;
										int fnY = fmVal - 18;
										if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
										{
											off = 0;
											g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
										}
										else
										{
											off = 1;
											g.drawImage(archerImages[off], fnX, fnY, Graphics.VCENTER | Graphics.HCENTER);
										}
									}
								}
								else
								{
									Scheduler.animating = false;
									Scheduler.drawQueue.removeElement(msg);
								}
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 8:
					{
						// Type 8 repeats the first two stages of type 7 on every active unit in
						// candidates and is removed at frame 30. The entry's own x and y are never
						// read, and it never scrolls.
						short frame = msg[3];
						int off = 0;
						int value = 0;
						int fmVal = 0;
						if (frame < 20)
						{
							startFlashEffect(400);
							for (int j = 0; j < candidates.size(); j++)
							{
								Unit enemy = (Unit)candidates.elementAt(j);
								if (enemy.active)
								{
									// Positions come from the unit's pixel coordinates, always
									// shifted by the shake offsets, plus 12 px right and 24 px
									// down.
									value = enemy.pixelX + shakeX + 12;
									fmVal = enemy.pixelY + shakeY + 24;
									if ((frame & 0x03) == 0 || (frame & 0x03) == 1)
									{
										off = 0;
										g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
									}
									else
									{
										off = 1;
										g.drawImage(attackIcons[off], value, fmVal, Graphics.BOTTOM | Graphics.HCENTER);
										g.drawImage(buttonIcons[0], value, fmVal - attackIcons[0].getHeight() + 4, Graphics.BOTTOM | Graphics.HCENTER);
									}
								}
							}
						}
						else
						{
							if (frame < 30)
							{
								flashActive = false;
								for (int j = 0; j < candidates.size(); j++)
								{
									Unit enemy = (Unit)candidates.elementAt(j);
									if (enemy.active)
									{
										// The 13x13 window starts 6 px left of the icon column,
										// matching the type 7 layout.
										int fnX = enemy.pixelX + shakeX + 12 - 6;
										int fnY = enemy.pixelY + shakeY + 24;
										int step = 0;
										if (frame < 24)
										{
											step = 0;
										}
										else
										{
											if (frame < 26)
											{
												step = 1;
											}
											else
											{
												if (frame < 28)
												{
													step = 2;
												}
												else
												{
													if (frame < 30)
													{
														step = 3;
													}
												}
											}
										}
										g.setClip(fnX, fnY - 13, 13, 13);
										fnX -= step * 13;
										g.drawImage(clipImage, fnX, fnY, Graphics.BOTTOM | Graphics.LEFT);
									}
								}
							}
							else
							{
								Scheduler.animating = false;
								Scheduler.drawQueue.removeElement(msg);
							}
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 9:
					{
						// Type 9 blanks the whole screen to black on frames 1, 3 and 5, calls
						// setLoadStep(10) once at frame 6, and holds the entry until frame 36.
						short frame = msg[3];
						attackIcons[0].getHeight();
						if ((frame == 1) || (frame == 3) || (frame == 5))
						{
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
						if (frame == 6)
						{
							setLoadStep(10);
						}
						// Type 9 never sets Scheduler.animating itself, but clears it when it
						// finishes.
						if (frame == 36)
						{
							Scheduler.animating = false;
							Scheduler.drawQueue.removeElement(msg);
						}
						msg[3]++;
						g.setClip(0, 0, screenWidth, screenHeight);
						break;
					}
					case 10:
						// The queue is passed along with the entry; this method does not advance
						// or remove type 10 entries itself.
						paintProjectile(g, msg, Scheduler.drawQueue);
						break;
					case 12:
					{
						// Type 12 draws nothing. At frame 0 it resets turn flags for
						// Scheduler.active, raises the animating flag and scrolls if reverse is
						// set; it then waits until frame 10 and removes itself.
						short frame = msg[3];
						if (frame == 0)
						{
							Unit.resetTurnFlags(Scheduler.active);
							Scheduler.animating = true;
							if (Scheduler.reverse)
							{
								Scheduler.scrollBy( Scheduler.moveIndex );
							}
						}

						if (frame == 10)
						{
							Scheduler.animating = false;
							Scheduler.drawQueue.removeElement(msg);
						}
						g.setClip(0, 0, screenWidth, screenHeight);
						msg[3]++;
						break;
					}
				}
			}
		}
		else
		{
			// An empty queue is the only case in which this method clears drawPending.
			Scheduler.drawPending = false;
		}
	}

}
