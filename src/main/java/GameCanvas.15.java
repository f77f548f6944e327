/*
 * Draws the game's menus, dialogue panels and option lists on a full-screen canvas, and turns key
 * events into bit flags. keyPressed passes each key through keyToFlag and recordKey into heldKeys
 * and the latched actionResult, which consumeKey reads and clears; the same flag is also added to
 * a typed-key buffer that is matched against cheatCodes. setupOptionList wraps option strings into
 * line arrays and computes their pixel offsets. selectPrevious and selectNext then move the
 * selection and scrollPixels over that layout, and drawLists paints it each frame. Nearly all
 * layout state is static, so only one list is laid out at a time.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	public static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX;
	/**
	 * Lazily filled cache of portrait images indexed by portraitId, so a portraitId must lie in
	 * 0..5.
	 */
	private static Image[] iconImages = new Image[6];

	private static Image bannerImage;
	private static Image scrollArrowSheet;
	private static Image menuImage;
	private static Image logoImage;
	private static Image[] arrowSprites = new Image[2];
	private static Image[] arrowImages = new Image[2];
	private static Image[] arrowHoverImages = new Image[2];

	public static final byte[][] sizeTable = {
		{3, 3, 1, 9},
		{3, 3, 1, 9},
		{7, 7, 5, 9},
		{7, 7, 5, 9},
		{14, 14, 10, 12},
		{14, 14, 10, 12},
	};

	private static Image cornerImage;
	private static Image[] arrowImages2 = new Image[4];

	/**
	 * Bits of keys currently down: set in recordKey and cleared per flag in keyReleased.
	 */
	private int heldKeys;
	/**
	 * Flag of the most recent press, cleared when that same key is released; isKeyHeld uses it to
	 * detect a long hold.
	 */
	private int lastKey;
	/**
	 * Latched presses that stay set after release until consumeKey or clearKeys clears them, so a
	 * quick tap between frames is not lost.
	 */
	private int actionResult;
	private long lastKeyTime;

	public static boolean paused = false;

	private static int delayCounter;

	/**
	 * Each entry is the decimal text of a run of key flags appended in order, so a two-digit flag
	 * such as 16 adds two characters to the buffer.
	 */
	private static String[] cheatCodes = {
		"1248124821", "18241824"};
	private StringBuffer keyBuffer;

	private static Font font = Font.getDefaultFont();
	private static int lineHeight = font.getHeight() + 1;
	private static int baselineOffset = font.getBaselinePosition() + 6;
	private static int visibleRows;
	private static int firstRow;
	private static int portraitWidth;

	public static byte gameMode;

	private static byte gameState = -1;
	public static byte selectedIndex;
	private static boolean cheatUnlocked = false;
	
	private static byte mode;
	public static byte difficulty = 1;
	
	public static int mapRows;
	private static int mapOffsetX;
	private static int mapOffsetY;
	/**
	 * Slide-in offsets for the list and panel drawing; drawLists lowers each by 40 per frame until
	 * it reaches 0.
	 */
	private static int scrollY = 0;
	private static int scrollX = 0;
	private static Vector itemList = new Vector();
	private static boolean deferMusic = false;
	public static int maxTurns = 999;
	private static boolean advanceOnMove = false;
	private static Unit currentUnit;
	private static int layoutIndex = 0;
	/**
	 * Despite the name, each entry holds an option's pixel height: its wrapped line count times
	 * baselineOffset.
	 */
	private static short[] optionWidths;
	/**
	 * Running top offset of each option within the whole list, in pixels, starting at 0.
	 */
	private static short[] optionOffsets;
	private static String[][] storyText;
	private static byte[] optionLabels;
	/**
	 * How far the option list is scrolled, in pixels from the top of the first option.
	 */
	private static int scrollPixels = 0;
	/**
	 * Total pixel height of all options, used to clamp the box height and to scale the scrollbar.
	 */
	private static int storyPage = 0;
	private static int boxWidth;
	/**
	 * Visible height of the option box in pixels; defaults to four fifths of the screen height and
	 * is clamped to storyPage.
	 */
	private static int chapterTurn;
	private static int boxX;
	private static int boxY;
	private static String[][] detailLines = null;
	private static int detailWidth;
	private static int detailHeight;
	private static int detailX;
	private static int detailY;
	private static int creditIndex = 0;
	private static int creditScroll = 0;
	public static Command okCommand;
	public static Command cancelCommand;
	private static boolean leftArrowVisible;
	private static boolean menuAnimating;
	private static byte leftAction = 0;
	private static byte optionCount = 0;

	/**
	 * Effect arrays hold the x position in element 1, the y position in element 2 and a frame
	 * counter in element 3. In gameMode 11 the map offset is added so the effect follows the
	 * scrolled map. Frames 0 to 2 set Hud.blocking and draw the first hover image, and on frame 1
	 * they call Hud.advance, which may trigger setStage(5). Frames 3 to 5 draw the second image.
	 * From frame 6 on, blocking is released and the effect is removed from Hud.effects. The
	 * counter is increased on every call, including the one that removes the effect.
	 */
	private static void animateEffect(Graphics g, short[] effect) {

		int x = effect[1];
		int y = effect[2] - 4;
		if (gameMode == 11) {
			x += mapOffsetX;
			y += mapOffsetY;
		}
		short stage;

		if ((stage = effect[3]) < 3) {
			Hud.blocking = true;
			if (Hud.visible) {
				if (stage == 1) {
					Hud.advance(Hud.stage);
					if (Hud.triggered) {
						setStage(5);
					}
				}
				g.drawImage(arrowHoverImages[0], x, y, 36);
			}
		} else if (stage < 6) {
			if (Hud.visible) {
				g.drawImage(arrowHoverImages[1], x, y, 36);
			}
		} else {
			Hud.blocking = false;
			Hud.effects.removeElement(effect);

		}
		effect[3]++;
	}

	/**
	 * Numeric keypad codes are the character codes of '0' to '9', '*' (42) and '#' (35), and the
	 * two soft keys are -6 and -7; each gets its own bit. Any other key falls back to its MIDP
	 * game action, so UP gives the same flag 1 as the '2' key, and FIRE gives the same 16 as '5'.
	 * Keys with no mapping return 0, which sets no bit.
	 */
	private final int keyToFlag(int keyCode) {

		switch (keyCode) {

			case 50:
				return 1;

			case 52:
				return 4;

			case 54:
				return 8;

			case 56:
				return 2;

			case 53:
				return 16;

			case -6:
				return 1024;

			case -7:
				return 2048;

			case 35:
				return 524288;

			case 42:
				return 262144;

			case 51:
				return 128;

			case 48:
				return 32;

			case 49:
				return 64;

			case 55:
				return 256;

			case 57:
				return 512;

			default:
				switch (((Canvas) this).getGameAction(keyCode)) {

					case 1:
						return 1;

					case 6:
						return 2;

					case 2:
						return 4;

					case 5:
						return 8;

					case 8:
						return 16;
					default:
						return 0;
				}
		}
	}

	/**
	 * Reverses keyToFlag for the keypad digits only, then asks the device for the key's printed
	 * name. The soft-key, '*' and '#' flags are not listed here, so for them keyCode stays 0.
	 */
	public final String getKeyLabel(int flag) {
		int keyCode = 0;
		switch (flag) {
			case 1: // '\001'
				keyCode = 50;
				break;

			case 4: // '\004'
				keyCode = 52;
				break;

			case 8: // '\b'
				keyCode = 54;
				break;

			case 2: // '\002'
				keyCode = 56;
				break;

			case 16: // '\020'
				keyCode = 53;
				break;

			case 32: // '\040'
				keyCode = 48;
				break;

			case 64: // '@'
				keyCode = 49;
				break;

			case 128: // '\200'
				keyCode = 51;
				break;

			case 256: // '\u0100'
				keyCode = 55;
				break;

			case 512: // '\u0200'
				keyCode = 57;
				break;
		}
		return ((Canvas) this).getKeyName(keyCode);
	}

	/**
	 * While deferMusic is set, every key is swallowed without being recorded, and only '*' clears
	 * the flag and loads delayCounter with 60.
	 */
	public final void keyPressed(int keyCode) {
		if (deferMusic) {
			if (keyCode == 42) {
				deferMusic = false;
				delayCounter = 60;
			}
			return;
		}
		int flag = keyToFlag(keyCode);
		recordKey(flag);
		int partial = 0;
		// cheat codes are typed as sequences of key flags
		keyBuffer.append(flag);
		// The buffer is kept only while it is still a prefix of some cheat code; otherwise it is
		// reset, so a wrong key restarts matching. A full match also resets it, unless it is a
		// prefix of another code.
		String typed = keyBuffer.toString();
		for (int code = 0; code < cheatCodes.length; code++) {
			if (typed.equals(cheatCodes[code])) {
				if (code == 0) {
					// The first code works only in gameMode 11 with mode 0, and shows an icon
					// above every visible unit on side 2.
					if (gameMode == 11 && mode == 0) {
						Hud.showMessage(6, (new StringBuffer()).append(Text.getText(93)).append(Text.getText(94)).toString(), 2, 0, 0xffffff, 0xffff00);
						for (int index = 0; index < Unit.units.size(); index++) {
							Unit unit;
							if ((unit = (Unit) Unit.units.elementAt(index)).visible && unit.side == 2) {
								Hud.showIcon(3, unit.screenX, unit.screenY + 16, 0, unit.iconIndex);
							}
						}

					}
				} else if (code == 1 && gameMode == 7 && gameState == 2) {
					Hud.showMessage(6, (new StringBuffer()).append(Text.getText(93)).append(Text.getText(95)).toString(), 2, 0, 0xffffff, 0xffff00);
					cheatUnlocked = true;
				}
			} else if (cheatCodes[code].startsWith(typed)) {
				partial = 1;
			}
		}

		if (partial == 0) {
			keyBuffer = new StringBuffer();
		}
	}

	/**
	 * Sets the press in both heldKeys and the latched actionResult, and stamps the time for hold
	 * detection.
	 */
	private void recordKey(int key) {
		this.lastKey = key;
		lastKeyTime = System.currentTimeMillis();
		heldKeys |= key;
		actionResult |= key;
	}

	public final void clearKeys() {
		actionResult = 0;
		heldKeys = 0;
		lastKey = 0;
	}

	/**
	 * Edge-triggered read: returns true once per latched press and clears that bit, so a second
	 * call in the same frame returns false.
	 */
	private boolean consumeKey(int flag) {
		boolean pressed = (actionResult & flag) != 0;
		actionResult &= ~flag;
		return pressed;
	}

	/**
	 * True only while the same key is still the latest one pressed, and at least 400 ms have
	 * passed since it went down. For example, a press at t=1000 reads as held from t=1400, until
	 * keyReleased clears lastKey.
	 */
	private boolean isKeyHeld(int flag) {
		if (lastKey == flag && System.currentTimeMillis() - lastKeyTime >= 400L) {
			return true;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);
		if (flag == lastKey) {
			lastKey = 0;
		}
		heldKeys &= ~flag;
	}

	/**
	 * The panel is two text lines plus 10 px tall and sits with its bottom edge at panelBottom.
	 * Frames use the red button style for side 2, the blue style for other speakers, and a plain
	 * cream frame when there is no hover unit. While scrollY is nonzero the frame is shrunk by
	 * scrollY on every side and its text is not drawn, so the panel appears to grow in before the
	 * text shows.
	 */
	private static void drawSpeakerPanel(Graphics g, int panelBottom, boolean leftSide) {
		int panelHeight;
		int panelTop = (panelHeight = 2 * lineHeight) + 10;
		int top = panelBottom - panelTop;
		if (Unit.hoverUnit != null) {

			if (Unit.hoverUnit.side == 2) {

				drawButton(g, 0 + scrollY, top + scrollY, screenWidth - (scrollY << 1), panelTop - (scrollY << 1), 0);
			} else {
				drawButton(g, 0 + scrollY, top + scrollY, screenWidth - (scrollY << 1), panelTop - (scrollY << 1), 1);
			}
		} else {
			int frameX = 0 + scrollY;
			int frameY = top + scrollY;
			int frameW = screenWidth - (scrollY << 1);
			int frameH = panelTop - (scrollY << 1);
			int outerColor = 0xffffcc;
			int innerColor = 0xb2b2b2;
			g.setColor(outerColor);
			g.fillRect(frameX, frameY, frameW, frameH);
			g.setColor(innerColor);
			g.fillRect(frameX + 1, frameY + 1, frameW - 2, frameH - 2);
			g.setColor(outerColor);
			g.fillRect(frameX + 3, frameY + 3, frameW - 6, frameH - 6);
		}
		if (scrollY != 0) {
			return;
		}
		int textX;
		int textColor;
		if (Unit.hoverUnit == null) {

			textX = 5;
			textColor = 0x663300;
		} else {
			if (leftSide) {
				textX = 5;
			} else if (Unit.hoverUnit.side == 2) {
				textX = 5;
			} else {
				textX = screenWidth - portraitWidth - 5;
			}

			textColor = 0xffffff;
		}

		int length = Text.lines.length;
		int textY = top + 5;
		// Shows at most visibleRows lines starting at firstRow, and never reads past the end of
		// Text.lines.
		for (int line = firstRow; line < firstRow + visibleRows && line < length; line++) {
			g.setColor(textColor);

			g.drawString(Text.lines[line], textX, textY, 20);
			textY += lineHeight;
		}

		if (Unit.hoverUnit == null) {
			return;
		}
		if (leftSide) {
			return;
		}
		if (Unit.hoverUnit.portraitId == -1) {
			// no portrait: draw the speaker's name in a tag above the panel
			int stringWidth = font.stringWidth(Unit.hoverUnit.name);
			int nameX;
			int nameY;
			if (Unit.hoverUnit.side == 2) {
				nameX = screenWidth - stringWidth - 2;
				nameY = panelBottom - panelTop - lineHeight - 2;
				g.setColor(0xf1bcbc);
				g.fillRect(nameX - 1, nameY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
				g.setColor(0xab3434);
				g.fillRect(nameX, nameY, stringWidth + 2, lineHeight + 1);
			} else {
				nameX = 2;
				nameY = panelBottom - panelTop - lineHeight - 2;
				g.setColor(0xbad8e7);
				g.fillRect(1, nameY - 1, stringWidth + 2 + 2, lineHeight + 1 + 2);
				g.setColor(0x4a759d);
				g.fillRect(2, nameY, stringWidth + 2, lineHeight + 1);
			}


			g.setColor(0xffffff);
			g.drawString(Unit.hoverUnit.name, nameX + 1, nameY + 1, 0);
			return;
		}
		// Portrait images are loaded on first use and cached in iconImages. A side-2 portrait is
		// anchored bottom-right at the screen's right edge, and others are anchored bottom-left at
		// x=3.
		int portraitY = panelBottom - 3;
		if (iconImages[Unit.hoverUnit.portraitId] == null) {
			iconImages[Unit.hoverUnit.portraitId] = loadImage((new StringBuffer()).append("portraits").append(Unit.hoverUnit.portraitId).toString());
		}
		if (Unit.hoverUnit.side == 2) {
			int portraitX = screenWidth - 3;
			g.drawImage(iconImages[Unit.hoverUnit.portraitId], portraitX, portraitY, 40);
			return;
		}
		g.drawImage(iconImages[Unit.hoverUnit.portraitId], 3, portraitY, 36);
	}

	/**
	 * Resets every list and detail field, then applies the defaults: a box centerX wide, centred
	 * horizontally, and four fifths of the screen tall, centred vertically. Any negative x, y,
	 * width or height keeps its default. For example, with screenHeight 128 the height is 512/5 =
	 * 102 and boxY is (128-102)>>1 = 13.
	 */
	private static final void setupOptionList(int x, int y, int width, int height, String[] optionStrings,
					  byte[] optionLabels, int defaultItem, int firstExtra, int secondExtra, int unitId, String[] detailStrings) {
		GameCanvas.layoutIndex = 0;
		optionWidths = null;
		optionOffsets = null;
		GameCanvas.storyText = null;
		GameCanvas.optionLabels = null;
		scrollPixels = 0;
		storyPage = 0;
		boxWidth = centerX;
		boxX = screenWidth - boxWidth >> 1;
		GameCanvas.detailLines = null;
		detailWidth = centerX - 4;
		detailHeight = screenHeight / 3;
		detailX = 2;
		detailY = screenHeight - detailHeight - 2;
		creditIndex = 0;
		creditScroll = 0;
		selectedIndex = 0;
		chapterTurn = (screenHeight << 2) / 5;
		boxY = screenHeight - chapterTurn >> 1;
		if (width >= 0) {
			boxWidth = width;
		}
		if (height >= 0) {
			chapterTurn = height;
		}
		if (x >= 0) {
			boxX = x;
		}

		if (y >= 0) {
			boxY = y;
		}

		byte[] labels = optionLabels;
		String[] strings = optionStrings;
		if (optionStrings == null) {
			GameCanvas.storyText = null;
		} else {
			GameCanvas.optionOffsets = new short[GameCanvas.layoutIndex = strings.length];
			optionWidths = new short[GameCanvas.layoutIndex];
			GameCanvas.storyText = new String[GameCanvas.layoutIndex][];
			short offset = 0;
			storyPage = 0;
			// Each option is wrapped to boxWidth and given a height of lines times baselineOffset.
			// Offsets accumulate, so with three options of 1, 2 and 1 lines and a baselineOffset
			// of 20, the offsets are 0, 20 and 60, and storyPage is 80.
			for (int index = 0; index < GameCanvas.layoutIndex; index++) {
				GameCanvas.storyText[index] = Text.wrap(strings[index], boxWidth, font);
				int length = GameCanvas.storyText[index].length;
				optionWidths[index] = (short) (length * baselineOffset);
				GameCanvas.optionOffsets[index] = offset;
				offset += optionWidths[index];
			}

			storyPage = offset;
			if (labels != null && labels.length != strings.length) {

				GameCanvas.optionLabels = null;
			} else {
				GameCanvas.optionLabels = labels;
			}
		}
		// A list shorter than the box shrinks the box to fit; with no options the box height
		// becomes 0.
		if (chapterTurn > storyPage) {
			chapterTurn = storyPage;
		}

		Object[] details = detailStrings;
		if (details == null) {
			creditScroll = 0;
			GameCanvas.detailLines = null;
			return;
		}
		GameCanvas.detailLines = new String[details.length][];
		for (int index = 0; index < details.length; index++) {
			GameCanvas.detailLines[index] = Text.wrap((String) details[index], detailWidth - 4, font);
		}

		layoutDetail();
	}

	/**
	 * Sets creditScroll to the pixel height of the detail text for the current selection, falling
	 * back to entry 0 when there is no option list or only one entry.
	 */
	private static void layoutDetail() {
		System.currentTimeMillis();
		if (detailLines != null && detailLines.length > 0) {
			creditIndex = 0;
			int length = detailLines[0].length;
			if (storyText != null && detailLines.length > 1 && selectedIndex < detailLines.length) {
				length = detailLines[selectedIndex].length;
			}
			creditScroll = baselineOffset * length;
			return;
		}

	}

	/**
	 * From the first option it wraps to the last one and scrolls so the last option's bottom meets
	 * the box bottom. When the current option is taller than the box and its top is still below
	 * the upper half of the view, a call scrolls up 3 px instead of moving the selection, so long
	 * options can be read line by line.
	 */
	private static final void selectPrevious() {
		if (storyText == null) {
			return;
		}
		if (selectedIndex <= 0) {
			selectedIndex = (byte) (layoutIndex - 1);
			if (layoutIndex > 1) {
				scrollPixels = optionOffsets[selectedIndex] + optionWidths[selectedIndex] - chapterTurn;
			}
			return;
		}
		if (optionWidths[selectedIndex] >= chapterTurn && optionOffsets[selectedIndex] < scrollPixels + (chapterTurn >> 1)) {
			scrollPixels -= 3;
			return;
		}
		if (optionWidths[selectedIndex - 1] > chapterTurn) {
			if (scrollPixels > optionOffsets[selectedIndex - 1] - (chapterTurn >> 1) - 3) {
				scrollPixels = optionOffsets[selectedIndex] - (chapterTurn >> 1) - 3;
			}
		} else if (optionOffsets[selectedIndex - 1] < scrollPixels) {
			scrollPixels = optionOffsets[selectedIndex - 1];
		}
		selectedIndex--;
		layoutDetail();
	}

	/**
	 * Mirrors selectPrevious: an option taller than the box is scrolled down 3 px per call until
	 * its end is within the upper half of the view. After the last option it wraps to the first
	 * and scrolls back to offset 0. Otherwise it scrolls just far enough to show the next option
	 * before selecting it.
	 */
	private static final void selectNext() {
		if (storyText == null) {
			return;
		}
		if (optionWidths[selectedIndex] > chapterTurn && optionOffsets[selectedIndex] + optionWidths[selectedIndex] > scrollPixels + (chapterTurn >> 1)) {
			scrollPixels += 3;
			return;
		}
		if (selectedIndex >= layoutIndex - 1) {
			selectedIndex = 0;
			scrollPixels = optionOffsets[selectedIndex];
			return;
		}
		if (optionWidths[selectedIndex + 1] >= chapterTurn) {
			if (scrollPixels < optionOffsets[selectedIndex + 1] - (chapterTurn >> 1) + 3) {
				scrollPixels = optionOffsets[selectedIndex + 1] - (chapterTurn >> 1) + 3;
			}
		} else if (optionOffsets[selectedIndex + 1] + optionWidths[selectedIndex + 1] > scrollPixels + chapterTurn) {
			scrollPixels = optionOffsets[selectedIndex + 1] + optionWidths[selectedIndex + 1] - chapterTurn;
		}
		selectedIndex++;
		layoutDetail();
	}

	/**
	 * Everything is drawn shifted by the slide offsets, then the translation is undone and the
	 * clip is reset to the whole screen. Items are walked in offset order: those wholly above the
	 * view only advance lineY, and the loop stops at the first item whose top is below the visible
	 * end.
	 */
	private static final void drawLists(Graphics g) {
		
		g.translate(-scrollX, -scrollY);
		if (storyText != null) {
			int boxX1 = boxX;
			int boxY1 = boxY;
			int boxW = boxWidth;
			int boxH = chapterTurn;
			
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBorderBox(g, boxX1 - 1, boxY1 - 1, boxW + 1, boxH + 1);
			g.setClip(boxX1, boxY1, boxW, boxH);
			int lineY = boxY1 - scrollPixels;
			int visibleEnd = scrollPixels + boxH;
			int textX = boxX1 + 4;
			g.setColor(0xffffff);
			int itemTop = 0;

			g.setFont(font);
			for (int item = 0; item < layoutIndex; item++) {

				int length = storyText[item].length;
				short itemHeight = optionWidths[item];
				if (itemTop + itemHeight < scrollPixels) {

					lineY += itemHeight;
				} else {
					if (itemTop > visibleEnd) {

						break;
					}
					if (item == selectedIndex) {

						g.setColor(0xf26522);
						g.fillRect(boxX1 + 1, lineY, boxW - 2, itemHeight);
					}

					g.setColor(0xffffff);

					// options the unit may not use are greyed out
					if (gameState == 12 || Unit.viewType == 3 || Unit.viewType == 6) {
						Unit unit = null;
						if (gameState == 12) {

							unit = currentUnit;
						}
						if (Unit.viewType == 3 || Unit.viewType == 6) {

							unit = Unit.focusUnit;
						}
						if (unit != null && itemList != null && itemList.size() == layoutIndex) {
							byte kind = optionKind(item);
							if (!unit.isAllowed((int) Unit.flagOf(kind)) && Unit.flagOf(kind) != 64) {
								g.setColor(0xa0a0a0);
							}
						}
					}
					for (int line = 0; line < length; line++) {
						if (line == 0 && optionLabels != null) {
							g.drawString(String.valueOf(optionLabels[item]), boxX1 + boxW - 3, lineY, 24);

						}

						g.drawString(storyText[item][line], textX, lineY, 20);
						lineY += baselineOffset;

					}
				}
				itemTop += itemHeight;

			}

			if (boxH < storyPage) {
				if (storyPage != 0) {

					int barX = boxX1 + boxW + 1;
					int barY = boxY1;
					int barH = boxH;
					g.setClip(barX - 1, barY - 2, 5, barH + 4);
					drawBorderBox(g, barX - 1,
							barY - 1, 3, barH + 1);
					g.setClip(barX, barY, 2, barH);
					// The thumb is scaled from pixels to bar height. For example, with a bar
					// height of 102, storyPage 204 and scrollPixels 51, the thumb starts 25 px
					// down and is 102*102/204+1 = 52 px tall.
					int thumbOffset = scrollPixels * barH / storyPage;
					int thumbHeight = boxH * barH / storyPage + 1;
					int thumbY = barY + thumbOffset;
					g.setColor(0xbad8e7);
					g.fillRect(barX, thumbY, 2, thumbHeight);
				}
			}
		}
		// Shows the wrapped detail text for the selected option, if that index has an entry, in a
		// box at the bottom-left.
		if (detailLines != null) {
			byte index = selectedIndex;
			int detailX1 = detailX;
			int detailY1 = detailY;
			int detailW = detailWidth;
			int detailH = detailHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBorderBox(g, detailX1 - 1, detailY1 - 1, detailW + 1, detailH + 1);
			g.setClip(detailX1, detailY1, detailW, detailH);
			String[] lines;
			if (detailLines != null && index < detailLines.length && index >= 0 && (lines = detailLines[index]) != null) {

				g.setFont(font);
				g.setColor(0xffffff);
				int lineY = detailY1;
				for (int line = 0; line < lines.length; line++) {
					g.drawString(lines[line], detailX1 + 2, lineY, 20);
					lineY += baselineOffset;

				}
			}
		}
		g.translate(scrollX, scrollY);
		g.setClip(0, 0, screenWidth, screenHeight);

		// slide the lists back into place
		if (scrollY > 0 && (scrollY -= 40) < 0) {
			scrollY = 0;
		}
		if (scrollX > 0 && (scrollX -= 40) < 0) {
			scrollX = 0;
		}
	}

	/**
	 * The sheet is four equal frames wide. A frame is picked by clipping to one frame's width and
	 * shifting the image left by the frame index times that width. The left arrow uses leftAction
	 * and the right arrow uses optionCount as the index, and both are anchored bottom-left at
	 * bottomEdge.
	 */
	private static void drawScrollArrows(Graphics g, int bottomEdge) {
		int arrowW = 0;
		int arrowH = 0;
		if (scrollArrowSheet != null) {
			// the sheet holds four frames side by side
			arrowW = scrollArrowSheet.getWidth() / 4;
			arrowH = scrollArrowSheet.getHeight();
		}
		if (leftArrowVisible) {

			g.setClip(0, bottomEdge - arrowH, arrowW, arrowH);
			g.drawImage(scrollArrowSheet, 0 - leftAction * arrowW, bottomEdge, 36);

		}
		if (menuAnimating) {

			g.setClip(screenWidth - arrowW, bottomEdge - arrowH, arrowW, arrowH);
			g.drawImage(scrollArrowSheet, screenWidth - arrowW - optionCount * arrowW, bottomEdge, 36);

		}
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	/**
	 * Interpolates each channel linearly by step/total, masking each channel so its result stays
	 * in its own byte. For example, from 0x000000 to 0xff0000 at step 1 of 2, the red difference
	 * 0xff0000/2 = 0x7f8000 is masked to 0x7f0000. Steps 0 and total return the end colours
	 * exactly.
	 */
	private static int blendColor(int from, int to, int step, int total) {
		if (step == 0) {
			return from;
		}
		if (step == total) {
			return to;
		}
		int r1 = from & 0xff0000;
		int g1 = from & 0xff00;
		int b1 = from & 0xff;
		return ((((to & 0xff0000) - r1) * step / total) & 0xff0000) + r1 | ((((to & 0xff00) - g1) * step / total) & 0xff00) + g1 | (((to & 0xff) - b1) * step / total) + b1;
	}

	/**
	 * Style 0 picks the four red colours and style 1 the four blue ones. The button is filled with
	 * the third colour, the top quarter gets the darkest colour and the second quarter the next,
	 * and two inset outlines use the light colour. For example, h=34 gives 8 px bands. cornerImage
	 * is then anchored once at each corner.
	 */
	private static void drawButton(Graphics g, int x, int y, int w, int h, int style) {
		int[] colors = {0x68112c, 0x971d43, 0xab3434, 0xf1bcbc, 0x28537b, 0x376289, 0x4a759d, 0xbad8e7};
		int bx = x;
		int by = y;
		int capH = h >> 2;
		g.setColor(colors[(style << 2) + 2]);
		g.fillRect(bx, by, w, h);
		g.setColor(colors[style << 2]);
		g.fillRect(bx, by, w, capH);
		int midY = by + capH;

		g.setColor(colors[(style << 2) + 1]);
		g.fillRect(bx, midY, w, capH);
		g.setColor(colors[(style << 2) + 3]);
		g.drawRect(x + 1, y + 1, w - 2, h - 3);
		g.drawRect(x + 2, y + 2, w - 4, h - 5);
		g.drawImage(cornerImage, x, y, 0);
		g.drawImage(cornerImage, x, y + h, 36);
		g.drawImage(cornerImage, x + w, y, 24);
		g.drawImage(cornerImage, x + w, y + h, 40);
	}

	/**
	 * Fills a full-width frame whatever x is passed. When advanceOnMove is set, it draws the
	 * prompt arrow at the bottom-right corner, then draws the visible Text.lines rows in white.
	 */
	private void drawSidebar(Graphics g, int x, int y, int h) {
		int height = h;
		int top = y;
		fillFrame(g, 0, top, screenWidth, height);
		if (advanceOnMove) {
			g.drawImage(arrowImages2[1], screenWidth, top + height, 40);
		}
		top++;
		if (Text.lines == null) {
			return;
		}
		int length = Text.lines.length;
		g.setColor(0xffffff);
		for (int line = firstRow; line < firstRow + visibleRows && line < length; line++) {
			g.drawString(Text.lines[line], 3, top, 20);
			top += lineHeight;
		}

	}

	/**
	 * Keeps the label on screen: it moves up if it would pass the bottom, widens to the text width
	 * plus 2, then moves left if it would pass the right edge. For example, a 40 px wide text at
	 * x=100 on a 128 px screen gets w=42 and x=86.
	 */
	private static void drawLabel(Graphics g, String text, int x, int y, int w, int h, boolean active) {
		if (y + h > screenHeight) {
			y = screenHeight - h;
		}
		int textW;
		if ((textW = font.stringWidth(text) + 2) > w) {
			w = textW;
		}
		if (x + w > screenWidth) {
			x = screenWidth - w;
		}
		int fill;
		int edge;
		if (active) {
			fill = 0x4a759d;
			edge = 0xbad8e7;
		} else {
			fill = 0x336666;
			edge = 0xa0a0a4;
		}
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(edge);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.drawString(text, x + (w >> 1) + 1, y + 1, 17);
	}

	private static void fillFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x4a759d);
		g.fillRect(x, y, w, h);
		g.setColor(0xbad8e7);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * Unlike fillFrame, the fill reaches 1 px outside the given rectangle on the top and left and
	 * 2 px outside on the right and bottom, and the outline is drawn exactly on the rectangle.
	 */
	private static void drawBorderBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x4a759d);
		g.fillRect(x - 1, y - 1, w + 3, h + 3);
		g.setColor(0xbad8e7);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Extends 5 px past both screen edges so no side border shows.
	 */
	private static void drawBackdrop(Graphics g, int y, int height) {
		drawFrame(g, -5, y, screenWidth + 10, height);
	}
}
