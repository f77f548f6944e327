/*
 * Draws the game's panels, list menus, tooltips and timed effect frames on a full-screen canvas,
 * and turns key events into bit masks. Key events pass through keyToMask into recordKey, which
 * sets the held-key, latched-press and last-key state that consumePressed and isLongPress read
 * later; each press also feeds a typed-code matcher in keyPressed. List menus are built by
 * setupList, which wraps text and precomputes item heights and offsets that handleLeftKey,
 * handleRightKey and drawLists then share through static fields. The slide offsets energy and
 * dragOffset shift panels while drawn and are decayed by drawLists on every frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {

	public static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX;
	private static Image[] menuIcons = new Image[6];
	private static Image cursorImage;
	private static Image backgroundImage;
	private static Image[] iconImages;
	private static Image bannerImage;
	private static Image[] buttonIcons = new Image[2];
	private static Image[] attackIcons = new Image[2];
	private static Image[] archerImages = new Image[2];
	public static final byte[][] blockData;
	public static final byte[][] blockMeta;
	private static Image cornerImage;
	private static Image[] arrowImages;
	/**
	 * Bit set of the masks whose keys are down now; bits are set on press and cleared on release.
	 */
	private int heldKeys;
	/**
	 * Mask of the most recently pressed key, cleared only when that same key is released;
	 * isLongPress reads it.
	 */
	private int cursorRow;
	/**
	 * Latched presses: bits stay set after release until consumePressed takes them, so a short tap
	 * between frames is not lost.
	 */
	private int exitFlag;
	private long keyPressTime;
	public static boolean paused;
	private static int cheatTimer;
	private static String[] cheatCodes;
	/**
	 * Decimal key masks typed so far, concatenated, e.g. pressing 2 then 5 gives "1" + "16" =
	 * "116".
	 */
	private StringBuffer textBuffer;
	private static Random random;
	private static Font font;
	private static int lineHeight;
	private static int baselineOffset;
	private static int visibleRows;
	private static int scrollIndex;
	private static int maxRows;
	public static byte screenState;
	private static byte currentMenu;
	public static byte selectedIndex;
	private static boolean filterFlag;
	private static byte phase;
	public static byte mode;
	public static int cursorX;
	public static int cursorY;
	private static int shakeX;
	private static int shakeY;
	/**
	 * Slide offset for panels, applied as a vertical translate and inset; drawLists lowers it by
	 * 40 per frame down to 0.
	 */
	private static int energy;
	private static int dragOffset;
	private static Vector itemList;
	private static boolean errorShown;
	public static int count;
	public static int counter;
	private static boolean autoPlay;
	private static Unit selectedUnit;
	private static int itemCount;
	/**
	 * Pixel height of each list item, i.e. its wrapped line count times baselineOffset.
	 */
	private static short[] hpValues;

	/**
	 * Top offset of each list item within the whole list content, a running sum of the heights
	 * before it.
	 */
	private static short[] attackValues;
	private static String[][] dialogLines;
	private static byte[] gridFlags;
	/**
	 * Pixel scroll of the list content; the item at offset itemScroll appears at the top of the
	 * box.
	 */
	private static int itemScroll;
	/**
	 * Total pixel height of all list items, compared with panelHeight to decide whether a scroll
	 * bar is needed.
	 */
	private static int panelY;
	private static int boxWidth;
	private static int panelHeight;
	private static int boxX;
	private static int boxY;
	private static String[][] detailLines;
	private static int detailWidth;
	private static int detailHeight;
	private static int detailX;
	private static int comboCount;
	private static int detailScroll;
	private static int detailTotal;
	public static Command okCommand, backCommand;
	private static boolean firstCommandSet;
	private static boolean isAwaitingInput;
	private static byte cameraX, cameraY;

	/**
	 * Plays one frame of an effect stored as a short array with x at [1], y at [2] and the frame
	 * counter at [3], advanced on each call. Frames 0 to 2 draw the first archer image and frame 1
	 * also applies the pending move, frames 3 to 5 draw the second, and at frame 6 the effect
	 * clears effectActive and removes itself from the draw queue. Anchor 36 is BOTTOM|LEFT, so y
	 * is the image's bottom edge, 10 pixels above the effect's point.
	 */
	private static void drawEffect(Graphics graphics, short[] effect) {
		int x = effect[1];
		int y = effect[2] - 10;
		// Screen state 11 adds the current shake offset so effects move with the shaken view.
		if(screenState == 11) {
			x += shakeX;
			y += shakeY;
		}
		short phase;
		if((phase = effect[3]) < 3) {
			Effects.effectActive = true;
			if(Effects.reverse) {
				if(phase == 1) {
					Effects.applyMove(Effects.moveIndex);
					if(Effects.skipAnim) setLoadStep(5);
				}
				graphics.drawImage(archerImages[0], x, y,
					36);
			}
		} else if(phase < 6) {
			if(Effects.reverse) {
				graphics.drawImage(archerImages[1], x, y,
					36);
			}
		} else {
			Effects.effectActive = false;
			Effects.drawQueue.removeElement(effect);
		}
		effect[3]++;
	}

	// Maps a key code to its input bit mask
	private final int keyToMask(int keyCode) {
		switch(keyCode) {
		case Canvas.KEY_NUM1:
			return 64;
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM3:
			return 128;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 16;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM7:
			return 256;
		case Canvas.KEY_NUM8:
			return 2;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_NUM0:
			return 32;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_POUND:
			return 524288;
		// Key codes -6 and -7 are checked before getGameAction so they get their own bits, 1024
		// and 2048.
		case -6:
			return 1024;
		case -7:
			return 2048;
		default:
			switch(getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 0;
			}
		}
	}

	/**
	 * Inverse of keyToMask for the ten single number-key bits, returning the platform's name for
	 * that key. Any other mask, including a combination of bits, passes code 0 to getKeyName.
	 */
	public final String getKeyLabel(int keyMask) {
		int code = 0;
		switch(keyMask) {
		case 1:
			code = Canvas.KEY_NUM2;
			break;
		case 2:
			code = Canvas.KEY_NUM8;
			break;
		case 4:
			code = Canvas.KEY_NUM4;
			break;
		case 8:
			code = Canvas.KEY_NUM6;
			break;
		case 16:
			code = Canvas.KEY_NUM5;
			break;
		case 32:
			code = Canvas.KEY_NUM0;
			break;
		case 64:
			code = Canvas.KEY_NUM1;
			break;
		case 128:
			code = Canvas.KEY_NUM3;
			break;
		case 256:
			code = Canvas.KEY_NUM7;
			break;
		case 512:
			code = Canvas.KEY_NUM9;
		}
		return getKeyName(code);
	}

	public final void keyPressed(int keyCode) {
		// While the error is shown every key is swallowed; only star dismisses it and starts
		// cheatTimer at 60.
		if(errorShown) {
			if(keyCode == Canvas.KEY_STAR) {
				errorShown = false;
				cheatTimer = 60;
			}
			return;
		}
		int mask = keyToMask(keyCode);
		recordKey(mask);
		int code = mask;
		GameState gs = this;
		int partial = 0;
		// Pressed masks are collected and matched against the cheat codes
		gs.textBuffer.append(code);
		String text = gs.textBuffer.toString();
		// An exact match runs that code's action only in its required screen; a code the buffer is
		// a prefix of keeps the buffer growing.
		for(int i = 0; i < cheatCodes.length; i++) {
			if(text.equals(cheatCodes[i])) {
				if(i == 0) {
					if(screenState == 11 && phase == 0) {
						Effects.showText(6,
							new StringBuffer(String.valueOf(Text.get(93))).append(Text.get(94)).toString(),
							2, 0, 0xFFFFFF,
							0xFFFF00);
						int size = Unit.units.size();
						for(int k = 0; k < size; k++) {
							Unit unit;
							// Only active units of team 2 get effect 3, placed 24 pixels below
							// their pixel position.
							if((unit = (Unit) Unit.units
								.elementAt(k)).active
								&& unit.team
									== 2)
								Effects.addEffect(3,
									unit.pixelX, unit.pixelY + 24,
									0, unit.id);
						}
					}
				} else
				    if(i == 1 && screenState == 7 && currentMenu == 2) {
				        Effects.showText(6,
				            new StringBuffer(String.valueOf(Text.get(93))).append(Text.get(95)).toString(),
				            2, 0, 0xFFFFFF,
				            0xFFFF00);
				        filterFlag = true;
				    }
			} else
			    if(cheatCodes[i].startsWith(text)) partial = 1;
		}
		// The buffer is kept only while it is still the start of some code, so after a full match
		// or a wrong key the next press starts a new attempt.
		if(partial == 0) gs.textBuffer = new StringBuffer();
	}

	private void recordKey(int key) {
		cursorRow = key;
		keyPressTime = System.currentTimeMillis();
		heldKeys |= key;
		exitFlag |= key;
	}

	public final void clearKeys() {
		exitFlag = heldKeys = cursorRow = 0;
	}

	/**
	 * Returns whether the key was pressed since the last call and clears those bits, so each press
	 * is reported once.
	 */
	private boolean consumePressed(int mask) {
		boolean pressed = (exitFlag & mask) != 0;
		exitFlag &= ~mask;
		return pressed;
	}

	/**
	 * True only while mask is the last pressed key and has been held at least 400 ms; releasing it
	 * clears cursorRow and ends the long press.
	 */
	private boolean isLongPress(int mask) {
		if(cursorRow == mask) {
			if(System.currentTimeMillis() - keyPressTime >= 400L)
			    return true;
			return false;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		GameState gs = this;
		if(mask == gs.cursorRow) gs.cursorRow = 0;
		gs.heldKeys &= ~mask;
	}

	/**
	 * Draws the info box whose bottom edge sits at y, 2 lineHeights plus 10 pixels tall, red style
	 * for team 2 and blue for others, or a plain three-layer box when nothing is selected. While
	 * energy is above zero the box is inset by energy and only the frame is drawn. Otherwise the
	 * visible Text.titles rows follow, then either a name tag above the box (slot -1) or the
	 * unit's portrait, both on the right for team 2 and on the left otherwise.
	 */
	private static void drawSidePanel(Graphics graphics, int y, boolean flag) {
		int rowH;
		int boxH = (rowH = 2 * lineHeight) + 10;
		int boxTop = y - boxH;
		if(Unit.selected != null) {
			if(Unit.selected.team == 2) drawPanel(graphics,
				0 + energy, boxTop + energy,
				screenWidth - (energy << 1),
				boxH - (energy << 1), 0);
			else
			    drawPanel(graphics,
			        0 + energy, boxTop + energy,
			        screenWidth - (energy << 1),
			        boxH - (energy << 1), 1);
		} else {
			int bx = 0 + energy;
			int by = boxTop + energy;
			int bw = screenWidth - (energy << 1);
			int bh = boxH - (energy << 1);
			int outerColor = 0xFFFFCC;
			int innerColor = 0xB2B2B2;
			graphics.setColor(outerColor);
			graphics.fillRect(bx, by, bw, bh);
			graphics.setColor(innerColor);
			graphics.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
			graphics.setColor(outerColor);
			graphics.fillRect(bx + 3, by + 3, bw - 6, bh - 6);
		}
		if(energy != 0) return;
		int labelX0 = 0;
		int labelY0 = 0;
		int labelX;
		int labelColor;
		if(Unit.selected == null) {
			labelX = 5;
			labelColor = 0x663300;
		} else {
			if(flag) labelX = 5;
			else if(Unit.selected.team == 2) labelX = 5;
			else labelX = screenWidth - maxRows - 5;
			labelColor = 0xFFFFFF;
		}
		int rowCount = Text.titles.length;
		int textY = (boxTop + 5);
		for(int row = GameState.scrollIndex; row
			< GameState.scrollIndex + GameState.visibleRows
			&& row < rowCount; row++) {
			graphics.setColor(labelColor);
			graphics.drawString(Text.titles[row], labelX, textY, 20);
			textY += lineHeight;
		}
		if(Unit.selected == null) return;
		if(flag) return;
		if(Unit.selected.slot == -1) {
			int strWidth = font
				.stringWidth(Unit.selected.label);
			int tipX;
			int tipY;
			if(Unit.selected.team == 2) {
				tipX = (screenWidth - strWidth) - 2;
				tipY = (y - boxH) - lineHeight - 2;
				graphics.setColor(0xF1BCBC);
				graphics.fillRect(tipX - 1, tipY - 1,
					strWidth + 2 + 2, lineHeight + 1 + 2);
				graphics.setColor(0xAB3434);
				graphics.fillRect(tipX, tipY, strWidth + 2,
					lineHeight + 1);
			} else {
				tipX = 2;
				tipY = (y - boxH) - lineHeight - 2;
				graphics.setColor(0xBAD8E7);
				graphics.fillRect(1, tipY - 1,
					strWidth + 2 + 2, lineHeight + 1 + 2);
				graphics.setColor(0x4A759D);
				graphics.fillRect(2, tipY, strWidth + 2,
					lineHeight + 1);
			}
			graphics.setColor(0xFFFFFF);
			graphics.drawString(Unit.selected.label, tipX + 1,
				tipY + 1, 0);
		} else {
			int iconY = (y) - 3;
			// Portraits are loaded on first use by the name "portraits" plus the slot number and
			// cached in menuIcons, which holds six entries, so the slot must be 0 to 5.
			if(menuIcons[
				Unit.selected.slot]
				== null) menuIcons[Unit.selected.slot] = loadImage(
				new StringBuffer("portraits").append
					(Unit.selected.slot).toString());
			if(Unit.selected.team == 2) {
				int iconX = (screenWidth) - 3;
				graphics.drawImage(menuIcons[
					Unit.selected.slot],
					iconX, iconY, 40);
			} else graphics
				.drawImage(menuIcons[Unit.selected.slot], 3,
				iconY, 36);
		}
	}

	// Lays out the list box and its detail box; negative arguments keep the defaults
	private static final void setupList(int boxXIn, int boxYIn, int boxWIn, int boxHIn,
			String[] lines, byte[] flagArray, int unused1, int unused2, int unused3, int unused4,
			String[] extraLines) {
		// Every list field is reset first, so no state from the previous menu carries over.
		itemCount = 0;
		hpValues = null;
		attackValues = null;
		dialogLines = null;
		gridFlags = null;
		itemScroll = 0;
		panelY = 0;
		boxWidth = GameState.centerX;
		boxX = screenWidth - boxWidth >> 1;
		detailLines = null;
		detailWidth = GameState.centerX - 4;
		detailHeight = screenHeight / 3;
		detailX = 2;
		comboCount = screenHeight - detailHeight - 2;
		detailScroll = 0;
		detailTotal = 0;
		selectedIndex = 0;
		// Default box is 4/5 of the screen tall and centred; on a 128-pixel screen panelHeight is
		// 102 and boxY is (128 - 102) / 2 = 13.
		panelHeight = (screenHeight << 2) / 5;
		boxY = screenHeight - panelHeight >> 1;
		if(boxWIn >= 0) boxWidth = boxWIn;
		if(boxHIn >= 0) panelHeight = boxHIn;
		if(boxXIn >= 0) boxX = boxXIn;
		if(boxYIn >= 0) {
			boxY = boxYIn;
		}
		byte[] newGridFlags = null;
		String[] lines2 = lines;
		if(lines2 != null) {
			attackValues = new short[itemCount = lines2.length];
			hpValues = new short[itemCount];
			dialogLines = new String[itemCount][];
			int i = 0;
			short offset = 0;
			panelY = 0;
			// Example with baselineOffset 12 and items wrapping to 2, 1 and 3 lines: heights 24,
			// 12, 36, offsets 0, 24, 36, and panelY ends at 72.
			for(; i < itemCount;) {
				dialogLines[i] = Text
					.wrapText(lines2[i], boxWidth, GameState.font);
				int rows = dialogLines[i].length;
				hpValues[i] = ((short) (rows
					* GameState.baselineOffset));
				attackValues[i] = offset;
				offset += hpValues[i];
				i++;
			}
			panelY = offset;
			if(newGridFlags != null
				&& newGridFlags.length != lines2.length) gridFlags = null;
			else
			    gridFlags = newGridFlags;
		} else dialogLines = null;
		// The box never grows taller than its content, so short lists get a short box and no
		// scroll bar.
		if(panelHeight > panelY) panelHeight = panelY;
		Object[] os = null;
		// The detail box is left empty here: detailTotal is set to 0, detailLines to null, and the
		// method returns.
		if(null == null) {
			detailTotal = 0;
			detailLines = null;
			return;
		}
		detailLines = new String[os.length][];
		int k = 0;
		for(; k < os.length; k++) {
			detailLines[k] = Text.wrapText((String) os[k],
				detailWidth - 4, GameState.font);
		}
		updateDetail();
	}

	/**
	 * Resets the detail scroll and sets detailTotal to the pixel height of the selected detail
	 * entry, using entry 0 when there is only one entry, no list, or the selection is past the
	 * last entry.
	 */
	private static void updateDetail() {
		long now = System.currentTimeMillis();
		int len;
		if(detailLines != null
			&& detailLines.length > 0) {
			detailScroll = 0;
			len = detailLines[0].length;
			if(dialogLines != null) {
				if(detailLines.length
					> 1) {
					if(selectedIndex
						< detailLines.length) {
						len = detailLines[selectedIndex].length;
					}
				}
			}
			detailTotal = GameState.baselineOffset * len;
		}
	}

	/**
	 * Moves the selection up by one, or wraps from the first item to the last with its bottom
	 * aligned to the box bottom. An item taller than the box is first scrolled up 3 pixels per
	 * press until its top reaches the box's middle, and only then does the selection move. The
	 * view is then adjusted so the item above is visible before the index drops and the detail box
	 * is refreshed.
	 */
	private static final void handleLeftKey() {
		if(dialogLines == null) return;
		if(selectedIndex <= 0) {
			selectedIndex = (byte) (itemCount - 1);
			if(itemCount > 1) {
				itemScroll = attackValues[selectedIndex]
					+ hpValues[selectedIndex] - panelHeight;
			}
			return;
		}
		if(hpValues[selectedIndex]
			< panelHeight
			|| attackValues[selectedIndex] >= itemScroll + (panelHeight >> 1)) {
		} else {
			itemScroll -= 3;
			return;
		}
		// A tall item above sets the scroll from the current item's top less half the box and 3; a
		// short one is brought fully into view by scrolling to its top.
		if(hpValues[selectedIndex - 1] > panelHeight) {
			if(itemScroll > attackValues[selectedIndex - 1]
				- (panelHeight >> 1) - 3) {
				itemScroll = attackValues[selectedIndex]
					- (panelHeight >> 1) - 3;
			}
		} else if(attackValues[selectedIndex - 1] < itemScroll) {
			itemScroll = attackValues[selectedIndex - 1];
		}
		selectedIndex--;
		updateDetail();
	}

	/**
	 * Moves the selection down by one, wrapping from the last item back to the first at scroll
	 * offset 0 plus its top. While the current item is taller than the box and its bottom is still
	 * below the box's middle, a press only scrolls 3 pixels.
	 */
	private static final void handleRightKey() {
		if(dialogLines == null) return;
		if(hpValues[selectedIndex]
			> panelHeight && attackValues[selectedIndex]
				+ hpValues[selectedIndex] > itemScroll + (panelHeight >> 1)) {
			itemScroll += 3;
			return;
		}
		if(selectedIndex >= (itemCount - 1)) {
			selectedIndex = 0;
			itemScroll = attackValues[selectedIndex];
		} else {
			// A tall next item is placed with its top at half the box less 3; a short one is
			// scrolled just enough to show its bottom, e.g. box 100, next item at 150 with height
			// 30 and scroll 60 gives 180 > 160, so scroll becomes 80.
			if(hpValues[selectedIndex + 1] >= panelHeight) {
				if(itemScroll < attackValues[selectedIndex + 1]
					- (panelHeight >> 1) + 3) {
					itemScroll = attackValues[selectedIndex + 1]
						- (panelHeight >> 1) + 3;
				}
			} else if(attackValues[selectedIndex + 1]
				+ hpValues[selectedIndex + 1] > itemScroll + panelHeight) {
				itemScroll = attackValues[selectedIndex + 1]
					+ hpValues[selectedIndex + 1] - panelHeight;
			}
			selectedIndex++;
			updateDetail();
		}
	}

	/**
	 * Draws the list box, its scroll bar and the detail box, all shifted by the slide offsets.
	 * Items that end above itemScroll are skipped by advancing rowY and offset, and the loop stops
	 * at the first item starting below the visible bottom. After drawing, the translate and clip
	 * are restored and both slide offsets move 40 pixels toward zero, e.g. energy 100 becomes 60,
	 * 20, then 0 over three frames.
	 */
	private static final void drawLists(Graphics graphics) {
		graphics.translate(-dragOffset, -energy);
		if(dialogLines != null) {
			int bx = boxX;
			int by = boxY;
			int bw = boxWidth;
			int bh = panelHeight;
			Graphics canvas = graphics;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawCardBack(canvas, bx - 1, by - 1,
				bw + 1, bh + 1);
			canvas.setClip(bx, by, bw, bh);
			int rowY = (by) - itemScroll;
			int bottom = itemScroll + bh;
			int textX = bx + 4;
			canvas.setColor(0xFFFFFF);
			int offset = 0;
			canvas.setFont(font);
			for(int idx = 0; idx < itemCount; idx++) {
				int lineCount = dialogLines[idx].length;
				short itemH = hpValues[idx];
				// Each visible item advances rowY by its line count times baselineOffset, which
				// equals its stored height, keeping rowY and offset in step.
				if((offset + itemH) >= itemScroll) {
					if(offset <= bottom) {
						if(idx == selectedIndex) {
							canvas.setColor(0xF26522);
							canvas.fillRect(bx + 1, rowY, bw - 2,
								itemH);
						}
						canvas.setColor(0xFFFFFF);
						if(currentMenu == 12
							|| Unit.spawnSlot == 3
							|| Unit.spawnSlot == 6) {
							Unit unit = null;
							if(currentMenu
								== 12) {
								unit = selectedUnit;
							}
							if(Unit.spawnSlot == 3 || Unit.spawnSlot == 6) {
								unit = Unit.target;
							}
							if(unit != null) {
								if(itemList
									!= null) {
									if(itemList
										.size
											() == itemCount) {
										// Cards the unit cannot use are drawn grey, except
										// category 64; this is checked only when itemList has
										// exactly one entry per item.
										byte category = cardTypeAt(idx);
										if(!unit.hasPowerBit((
											int) Unit.actionCategory(category))
											&& Unit.actionCategory(
												category) != 64) {
											canvas.setColor(0xA0A0A0);
										}
									}
								}
							}
						}
						for(int line = 0; line < lineCount; line++) {
							if(line == 0 && gridFlags != null) {
								// Anchor 24 is TOP|RIGHT, so the number ends 3 pixels inside the
								// box's right edge.
								canvas.drawString(
									String.valueOf(gridFlags[idx]),
									(bx + bw) - 3, rowY, 24);
							}
							canvas.drawString(dialogLines[idx][line], textX,
								rowY, 20);
							rowY += GameState.baselineOffset;
						}
						offset += itemH;
					} else break;
				} else {
					rowY += itemH;
					offset += itemH;
				}
			}
			// The scroll bar is drawn only when the content is taller than the box.
			if(bh < panelY) {
				int barH = bh;
				Graphics canvas2 = canvas;
				if(panelY != 0) {
					int barX = bx + bw + 1;
					int barTop = by;
					canvas2.setClip(barX - 1,
						barTop - 2, 5, barH + 4);
					drawCardBack(canvas2, barX - 1, barTop - 1,
						3, barH + 1);
					canvas2.setClip(barX, barTop, 2, barH);
					// Thumb position and size scale by box over content, e.g. box 100, content
					// 400, scroll 200 gives offset 50 and height 26.
					int thumbOffset = itemScroll * barH
						/ panelY;
					int thumbH = bh * barH
						/ panelY
							+ 1;
					int thumbY = barTop + thumbOffset;
					canvas2.setColor(0xBAD8E7);
					canvas2.fillRect(barX, thumbY, 2,
						thumbH);
				}
			}
		}
		if(detailLines != null) {
			byte sel = selectedIndex;
			int detX = detailX;
			int detY = comboCount;
			int detW = detailWidth;
			int detH = detailHeight;
			Graphics canvas3 = graphics;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawCardBack(canvas3, detX - 1, detY
				- 1, detW + 1,
				detH + 1);
			canvas3.setClip(detX, detY, detW,
				detH);
			String[] rows;
			if(detailLines != null) {
				if(sel < detailLines.length) {
					if(sel >= 0) {
						if((rows = detailLines
							[sel]) != null) {
							canvas3.setFont(GameState.font);
							canvas3.setColor(0xFFFFFF);
							int rowY2 = detY;
							String[] lines = rows;
							int lc = lines.length;
							for(int l = 0; l < lc;) {
								canvas3.drawString(lines[l],
									detX + 2,
									rowY2, 20);
								rowY2 += GameState.baselineOffset;
								l++;
							}
						}
					}
				}
			}
		}
		graphics.translate(dragOffset, energy);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(energy > 0) {
			energy -= 40;
			if(energy < 0) energy = 0;
		}
		if(dragOffset > 0) {
			dragOffset -= 40;
			if(dragOffset < 0) dragOffset = 0;
		}
	}

	/**
	 * Treats backgroundImage as a strip of four equal frames and shows one frame in each bottom
	 * corner through a clip window one frame wide, cameraX choosing the left frame and cameraY the
	 * right. Each side appears only when its flag is set.
	 */
	private static void drawArrows(Graphics graphics, int y) {
		int arrowW = 0;
		int arrowH = 0;
		if(backgroundImage != null) {
			arrowW = backgroundImage.getWidth() / 4;
			arrowH = backgroundImage
				.getHeight();
		}
		if(firstCommandSet) {
			graphics.setClip(0, y - arrowH, arrowW, arrowH);
			graphics.drawImage(backgroundImage,
				(0) - cameraX * arrowW, y, 36);
		}
		if(isAwaitingInput) {
			graphics.setClip(screenWidth - arrowW,
				y - arrowH, arrowW, arrowH);
			graphics.drawImage(
				backgroundImage, (screenWidth
					- arrowW) - cameraY * arrowW, y, 36);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Linear interpolation between two colours, per RGB channel
	private static int blendColor(int from, int to, int step,
			int total) {
		// Steps 0 and total return the end colours exactly without any arithmetic.
		if(step == 0) return from;
		if(step == total) return to;
		int redFrom = from & 0xFF0000;
		int greenFrom = from & 0xFF00;
		int blueFrom = from & 0xFF;
		// Each channel moves by its share of the difference, and the mask drops the low bits the
		// division leaves, e.g. 0x000000 to 0xFF0000 at step 1 of 2 gives 0x7F8000 & 0xFF0000 =
		// 0x7F0000.
		return ((((to & 0xFF0000) - redFrom) * step / total
			& 0xFF0000)
			+ redFrom
			| (((to & 0xFF00) - greenFrom) * step / total
				& 0xFF00)
				+ greenFrom
			| (((to & 0xFF) - blueFrom) * step / total)
				+ blueFrom);
	}

	/**
	 * Style 0 takes colours 0 to 3 and style 1 takes 4 to 7: the base fills the whole box, the
	 * first two colours shade the top two quarters, the fourth draws two inset outlines, and the
	 * corner image is placed at each corner with anchors matching that corner.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int w,
			int h, int style) {
		int[] colors =
			{0x68112C, 0x971D43, 0xAB3434, 0xF1BCBC, 0x28537B,
				0x376289, 0x4A759D, 0xBAD8E7};
		int px = x;
		int py = y;
		int quarter = h >> 2;
		graphics.setColor(colors[((style << 2) + 2)]);
		graphics.fillRect(px, py, w, h);
		graphics.setColor(colors[style << 2]);
		graphics.fillRect(px, py, w, quarter);
		int midY = py + quarter;
		graphics.setColor(colors[((style << 2) + 1)]);
		graphics.fillRect(px, midY, w, quarter);
		graphics.setColor(colors[((style << 2) + 3)]);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 3);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 5);
		graphics.drawImage(cornerImage, x, y, 0);
		graphics.drawImage(cornerImage, x, y + h, 36);
		graphics.drawImage(cornerImage, x + w, y, 24);
		graphics.drawImage(cornerImage, x + w, y + h,
			40);
	}

	/**
	 * Draws a full-width text box y to y + h, an arrow in its bottom-right corner while autoPlay
	 * is set, and the visible Text.titles rows from x 9; with no titles only the box is drawn.
	 */
	private void drawTextBox(Graphics graphics, int x, int y, int h) {
		int boxH = h;
		int boxTop = y;
		drawBox(graphics, 0, boxTop, screenWidth,
			boxH);
		if(autoPlay) graphics.drawImage(arrowImages[1],
			screenWidth,
			boxTop + boxH, 40);
		boxTop++;
		if(Text.titles == null) return;
		int rowCount = Text.titles.length;
		graphics.setColor(0xFFFFFF);
		for(int row = GameState.scrollIndex; row
			< GameState.scrollIndex + GameState.visibleRows
			&& row < rowCount; row++) {
			graphics.drawString(Text.titles[row], 9, boxTop,
				20);
			boxTop += GameState.lineHeight;
		}
	}

	private static void drawTooltip(Graphics graphics, String text, int x,
			int y, int w, int h, boolean selected) {
		// The tooltip is pushed up and left to stay on screen and widened to the text width plus
		// 2; anchor 17 is TOP|HCENTER, so the text is centred.
		if(y + h > screenHeight) {
			y = screenHeight - h;
		}
		int textW;
		if((textW = font.stringWidth(text) + 2) > w) {
			w = textW;
		}
		if(x + w > screenWidth) {
			x = (screenWidth) - w;
		}
		int fillColor;
		int borderColor;
		if(selected) {
			fillColor = 0x4A759D;
			borderColor = 0xBAD8E7;
		} else {
			fillColor = 0x336666;
			borderColor = 0xA0A0A4;
		}
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(borderColor);
		graphics.drawRect(x + 1, y + 1, w - 2,
			h - 2);
		graphics.drawString(text, x + (w >> 1) + 1, y + 1, 17);
	}

	private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xBAD8E7);
		graphics.drawRect(x + 1, y + 1, w - 2,
			h - 2);
	}

	private static void drawCardBack(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		// The fill extends one pixel left and above and two beyond the right and bottom of the
		// outline drawn next, so the outline sits inside a solid margin.
		graphics.fillRect(x - 1, y - 1, w + 3,
			h + 3);
		graphics.setColor(0xBAD8E7);
		graphics.drawRect(x, y, w, h);
	}

	private static void drawHeaderBar(Graphics graphics, int y, int h) {
		// The bar runs 5 pixels past both screen edges, so its side borders are off screen and
		// only the top and bottom show.
		drawBevelBox(graphics, -5, y, screenWidth + 10, h);
	}

	private static void drawBevelBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0x4A759D);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xBAD8E7);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(0x4A759D);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	private static void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(13158);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns a value from min to max inclusive by folding a random int to non-negative and taking
	 * it modulo the range size, e.g. min 1 and max 6 give nextInt % 6 + 1.
	 */
	public static final int distance(int min, int max) {
		int nextInt;
		if((nextInt = random.nextInt()) < 0) nextInt = -nextInt;
		return nextInt % (max - min + 1) + min;
	}
}
