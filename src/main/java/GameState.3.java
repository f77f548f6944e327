/*
 * Loads the game's shared images, music players and text, and handles key input for an options
 * menu and a target picker. Startup runs loadStartupAssets for strings and loading-screen art,
 * then loadAllImages fills the static image arrays in a fixed order, reporting progress through
 * setProgress and ending on screen 4. Many images are derived from others: tinted copies of base
 * sprites, aliases between array slots, and 24×24 tiles composited once the overlay image is
 * loaded. For each stage, loadImages drops the title art, loads the map and level, and picks the
 * first screen.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
	private static Image logoImage;
	private static Image[] tileImages;
	private static Image[] cursorImages;
	private static Image[] portraitsImage = new Image[6];
	private static Image cursorImage;
	private static Image[] frameImages;
	private static Image backgroundImage;
	private static Image[] iconImages;
	private static Image bannerImage;
	private static Image badgeImage;
	private static Image[] buttonIcons = new Image[2];
	private static Image[] attackIcons = new Image[2];
	private static Image[] archerImages = new Image[2];
	private static Image[] bannerImages = new Image[2];
	private static Image smokeImage;
	private static Image[] addHpImages = new Image[2];
	/**
	 * Declared final without an initializer here, so it must be assigned exactly once in a static
	 * initializer.
	 */
	public static final byte[][] blockData;
	public static final byte[][] blockMeta;
	private static Image digitsImage;
	private static Image cornerImage;
	private static Image campImage;
	private static Image[] titleImages;
	private static Image[] iconImages2;
	private static Image[] arrowImages;
	private static Image[] effectImages;
	private static Image[] cavalryImages;
	private static Image[] facingDownImages;
	private static Image[] facingLeftImages;
	private static Image[] enemyHeadImages;
	private Image[] attack1Images = new Image[13];
	private Image[] attack2Images = new Image[13];
	private static Image[] selectedHeadImages;
	private static Image[] effectImages2;
	private static Image[] headImagesB;
	private Image[] attack1EffectImages = new Image[13];
	private Image[] attack2EffectImages = new Image[13];
	private static boolean flagA;
	private static boolean canResume;
	private static boolean flagC;
	private static String[] musicTracks;
	/**
	 * Parallel to musicTracks, with one player per track name; musicLoaded marks which of them
	 * finished realize and prefetch.
	 */
	private static Player[] musicPlayers;
	private static boolean[] musicLoaded;
	private static TextResources menu;
	private static String[] menuItems;
	/**
	 * Screen that the options menu returns to when key 2048 is handled in handleInput.
	 */
	private static byte lastScreenState;
	public static byte screenState;
	public static byte selectedIndex;
	private static int frameCounter;
	public static boolean highlighted;
	public static byte stage;
	public static int cursorX;
	public static Vector candidates;
	private static byte helpTopic;
	private static Unit selectedUnit;
	/**
	 * Column and row into cursorTable for the target picker; helpTopic holds the id stored at that
	 * cell.
	 */
	private static int cursorCol;
	private static int cursorRow2;
	/**
	 * Rows of unit ids for the target picker; row 0 is always reachable and uses column 2, so it
	 * needs at least three entries.
	 */
	private static byte[][] cursorTable;
	public static Command backCommand;

	private void loadStartupAssets() {
		long startTime = System.currentTimeMillis();
		try {
			TextResources.loadStrings("/lang.dat");
		} catch (Exception ex) {
		}

		menu = new TextResources();
		for (int index = 0; index < bannerImages.length; index++) {
			bannerImages[index] = loadImage(new StringBuffer("fire").append(index + 1).toString());
		}
		badgeImage = loadImage("loading_icon");
		// Time already spent loading, subtracted so the splash lasts about 1.5 s in total.
		long elapsed = System.currentTimeMillis() - startTime;
		try {
			// If loading took longer than 1500 ms the argument is negative, sleep throws, and the
			// empty catch skips the wait.
			Thread.sleep(1500L - elapsed);
		} catch (Exception ex) {
		}

		// Drops the static logo reference so the following gc can reclaim it before the large
		// image load.
		logoImage = null;
		System.gc();

		frameCounter = 0;
		setScreen((byte) 3);
	}

	private void loadAllImages() {
		setProgress(18);

		musicPlayers = new Player[musicTracks.length];
		musicLoaded = new boolean[musicTracks.length];
		for (int index = 0; index < musicTracks.length; index++) {
			try {
				musicLoaded[index] = false;
				// Each track name gets ".mid" appended; any failure in open, realize or prefetch
				// leaves that slot's musicLoaded false and its player possibly null.
				InputStream stream = openResource(new StringBuffer(String.valueOf(musicTracks[index])).append(".mid").toString());
				musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
				musicPlayers[index].realize();
				musicPlayers[index].prefetch();
				musicLoaded[index] = true;
			} catch (Exception ex) {
			}

			// Progress runs 19, 20, … one step per track, so more than eleven tracks would pass
			// the 30 reported next.
			setProgress(19 + index);
		}
		cursorImages = new Image[5];
		for (int index = 0; index < cursorImages.length; index++) {
			cursorImages[index] = loadImage(new StringBuffer("cursor_0").append(index).toString());
		}

		setProgress(30);

		tileImages = new Image[37];
		for (int index = 0; index < 37; index++) {
			tileImages[index] = loadImage(new StringBuffer("map-").append(index + 1).toString());
		}

		setProgress(40);

		// Must be loaded before buildTileBuffer, which draws this image over every tile.
		cursorImage = loadImage("alpha_00");

		buildTileBuffer();

		setProgress(42);

		iconImages = new Image[15];
		for (int index = 0; index < 15; index++) {
			iconImages[index] = loadImage(new StringBuffer("weapon_").append(index).toString());
		}

		setProgress(44);

		// titleImages, effectImages, facingDownImages, facingLeftImages, effectImages2,
		// headImagesB, cavalryImages, enemyHeadImages, selectedHeadImages, iconImages2 and
		// arrowImages are not allocated in this method, so they must already exist when it runs.
		int length = titleImages.length;
		for (int index = 0; index < length; index++) {
			titleImages[index] = loadImage(new StringBuffer("title").append(index).toString());
		}

		setProgress(48);

		for (int index = 0; index < 13; index++) {
			// Slots 0–7 load head_N directly; slots 8–11 are tinted copies of head_1 with
			// parameters 2, 4, 6 and 8, and slot 12 is tinted from head_2 with parameter 10.
			if (index >= 8) {
				switch (index) {
					case 8:
						effectImages[index] = loadTintedImage("head_1", 2);
						break;
					case 9:
						effectImages[index] = loadTintedImage("head_1", 4);
						break;
					case 10:
						effectImages[index] = loadTintedImage("head_1", 6);
						break;
					case 11:
						effectImages[index] = loadTintedImage("head_1", 8);
						break;
					case 12:
						effectImages[index] = loadTintedImage("head_2", 10);
						break;
				}
			} else {
				effectImages[index] = loadImage(new StringBuffer("head_").append(index).toString());
			}
		}

		setProgress(50);

		int length1 = facingDownImages.length;
		for (int index = 0; index < length1; index++) {
			// Slot 2 is skipped in these four loops and filled later with a tinted copy of slot
			// 0's image.
			if (index != 2) {
				facingDownImages[index] = loadImage(new StringBuffer("stand1_").append(index).toString());
			}
		}

		setProgress(54);

		int length2 = facingLeftImages.length;
		for (int index = 0; index < length2; index++) {
			if (index != 2) {
				facingLeftImages[index] = loadImage(new StringBuffer("stand2_").append(index).toString());
			}
		}

		setProgress(56);

		int length3 = attack1Images.length;
		for (int index = 0; index < length3; index++) {
			if (index != 2) {
				attack1Images[index] = loadImage(new StringBuffer("attack1_").append(index).toString());
			}
		}

		setProgress(60);

		int length4 = attack2Images.length;
		for (int index = 0; index < length4; index++) {
			if (index != 2) {
				attack2Images[index] = loadImage(new StringBuffer("attack2_").append(index).toString());
			}
		}

		setProgress(64);

		facingDownImages[2] = loadTintedImage("stand1_0", 0);
		facingLeftImages[2] = loadTintedImage("stand2_0", 0);
		attack1Images[2] = loadTintedImage("attack1_0", 0);
		attack2Images[2] = loadTintedImage("attack2_0", 0);

		setProgress(66);

		int length5 = effectImages2.length;
		for (int index = 0; index < length5; index++) {
			// The "_e" variants have no slots 0, 1 and 3; those entries stay null, and later loops
			// test for null before tinting.
			if (index != 0 && index != 1 && index != 3) {
				effectImages2[index] = loadImage(new StringBuffer("stand1_").append(index).append("_e").toString());
			}
		}

		setProgress(70);

		int length6 = headImagesB.length;
		for (int index = 0; index < length6; index++) {
			if (index != 0 && index != 1 && index != 3) {
				headImagesB[index] = loadImage(new StringBuffer("stand2_").append(index).append("_e").toString());
			}
		}

		setProgress(74);

		int length7 = attack1EffectImages.length;
		for (int index = 0; index < length7; index++) {
			if (index != 0 && index != 1 && index != 3) {
				attack1EffectImages[index] = loadImage(new StringBuffer("attack1_").append(index).append("_e").toString());
			}
		}

		setProgress(78);

		int length8 = attack2EffectImages.length;
		for (int index = 0; index < length8; index++) {
			if (index != 0 && index != 1 && index != 3) {
				attack2EffectImages[index] = loadImage(new StringBuffer("attack2_").append(index).append("_e").toString());
			}
		}

		setProgress(81);

		int length9 = effectImages.length;
		// Only slots 0–7 get their own tinted head; slots 8–12 are filled below by sharing
		// references.
		for (int index = 0; index < length9 && index < 8; index++) {
			if (effectImages[index] != null) {
				cavalryImages[index] = loadTintedImage(new StringBuffer("head_").append(index).toString(), -1);
			}
		}

		// Slots 8–11 share slot 1's image and slot 12 shares slot 2's, matching the head_1 and
		// head_2 sources used for effectImages 8–12.
		cavalryImages[8] = cavalryImages[1];
		cavalryImages[9] = cavalryImages[1];
		cavalryImages[10] = cavalryImages[1];
		cavalryImages[11] = cavalryImages[1];
		cavalryImages[12] = cavalryImages[2];

		setProgress(83);

		int length10 = facingDownImages.length;
		for (int index = 0; index < length10; index++) {
			if (facingDownImages[index] != null) {
				if (index == 2) {
					// Works because the loop ascends, so slot 0 has already been set when slot 2
					// copies its reference.
					enemyHeadImages[index] = enemyHeadImages[0];
				} else {
					enemyHeadImages[index] = loadTintedImage(new StringBuffer("stand1_").append(index).toString(), -1);
				}
			}
		}

		setProgress(86);

		int length11 = effectImages2.length;
		for (int index = 0; index < length11; index++) {
			if (effectImages2[index] != null) {
				selectedHeadImages[index] = loadTintedImage(new StringBuffer("stand1_").append(index).append("_e").toString(), -1);
			}
		}

		setProgress(90);

		portraitsImage[0] = loadImage("portraits0");

		setProgress(92);

		for (int index = 0; index < buttonIcons.length; index++) {
			// Slot 1 is never loaded and stays null.
			if (index != 1) {
				buttonIcons[index] = loadImage(new StringBuffer("cloud").append(index + 1).toString());
			}
		}

		for (int index = 0; index < attackIcons.length; index++) {
			attackIcons[index] = loadImage(new StringBuffer("lighting").append(index + 1).toString());
		}

		bannerImage = loadImage("fight_wind");
		smokeImage = loadImage("smoke");
		for (int index = 0; index < archerImages.length; index++) {
			archerImages[index] = loadImage(new StringBuffer("bomb").append(index + 1).toString());
		}

		setProgress(96);

		for (int index = 0; index < addHpImages.length; index++) {
			addHpImages[index] = loadImage(new StringBuffer("addhp").append(index + 1).toString());
		}

		int length12 = iconImages2.length;
		for (int index = 0; index < length12; index++) {
			iconImages2[index] = loadImage(new StringBuffer("icon").append(index).toString());
		}

		int length13 = arrowImages.length;
		for (int index = 0; index < length13; index++) {
			arrowImages[index] = loadImage(new StringBuffer("arrow").append(index).toString());
		}

		setProgress(100);

		cornerImage = loadImage("corner");
		digitsImage = loadImage("font");
		backgroundImage = loadImage("buttons");

		setScreen((byte) 4);
	}

	private static void buildTileBuffer() {
		// A non-null frameImages means a build has already started, so later calls return at once.
		if (frameImages != null) {
			return;
		}

		frameImages = new Image[37];
		for (int index = 0; index < 37; index++) {
			if (frameImages[index] == null) {
				// A missing tile stops the build at that index, leaving the remaining slots null.
				if (tileImages[index] == null) {
					new StringBuffer("loadBufferImage error: tiles ").append(index).append(" =null!").toString();
					return;
				}

				// Each frame is a fresh 24×24 mutable image: the tile is drawn first, then
				// cursorImage on top, both anchored at the top-left corner.
				frameImages[index] = Image.createImage(24, 24);
				Graphics graphics;
				(graphics = frameImages[index].getGraphics()).drawImage(tileImages[index], 0, 0, 0);
				graphics.drawImage(cursorImage, 0, 0, 0);
			}
		}
	}

	private void handleInput() {
		// Left or right toggles whichever option the cursor is on; toggling canResume also calls
		// resetSession.
		if (consumePressed(4) || consumePressed(8)) {
			if (isCursorOn(11)) {
				flagA = !flagA;
				return;
			}

			if (isCursorOn(12)) {
				canResume = !canResume;
				resetSession();
				return;
			}

			if (isCursorOn(46)) {
				flagC = !flagC;
				return;
			}
		} else {
			// Sprawdza, czy przycisk góra i dół
			if (consumePressed(1)) {
				// Moves the cursor by one step within the menuItems.length entries.
				moveCursor(menuItems.length, -1);
				return;
			}

			if (consumePressed(2)) {
				moveCursor(menuItems.length, 1);
				return;
			}

			// Zapisuje dane i wraca do poprzedniego ekranu
			if (consumePressed(2048)) {
				try {
					// Save failures are ignored, so the menu closes whether or not writeRecord
					// succeeded.
					writeRecord("slg", 0, readSaveData());
				} catch (Exception ex) {
				}

				setScreen(lastScreenState);
				// Returning to screen 11 also triggers changeScreen with 1.
				if (screenState == 11) {
					changeScreen((byte) 1);
				}
			}
		}
	}

	private void loadImages() {
		// Title art is released and garbage-collected before the stage data is loaded.
		for (int index = 0; index < titleImages.length; index++) {
			titleImages[index] = null;
		}

		System.gc();

		try {
			// Failures in loadMap or loadLevel are swallowed, so the stage setup below runs
			// regardless.
			loadMap(stage);
		} catch (Exception ex) {
		}

		try {
			loadLevel(stage);
		} catch (Exception ex) {
		}

		Scheduler.loadTable(false);
		Scheduler.buildTriggerList(false);
		// The camp image is loaded once and kept across stages.
		if (campImage == null) {
			System.gc();
			campImage = loadImage("camp");
		}

		// Stage 0 opens on screen 25 with a dialog built from string 75; every other stage goes to
		// screen 7 and state 1.
		if (stage == 0) {
			setScreen((byte) 25);
			Scheduler.queueDialog(6, TextResources.getString(75), 2, 0, 16777215, -1);
			return;
		}

		setScreen((byte) 7);
		changeState((byte) 1);
	}

	private void cycleTarget() {
		// Sprawdza, czy przycisk góra
		if (consumePressed(1)) {
			// Moving up wraps from row 0 to the last row; row 0 is always accepted, so the search
			// ends even when no other row qualifies.
			while (true) {
				if (--cursorRow2 < 0) {
					cursorRow2 = cursorTable.length - 1;
				}

				// Row 0 is taken without a unit check; other rows prefer column 0, fall back to
				// column 1, and are skipped if neither holds an existing, allowed unit.
				if (cursorRow2 == 0) {
					cursorCol = 2;
				} else if (Unit.findById(cursorTable[cursorRow2][0]) != null && isAllowed(Unit.findById(cursorTable[cursorRow2][0]))) {
					cursorCol = 0;
				} else {
					if (Unit.findById(cursorTable[cursorRow2][1]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow2][1]))) {
						continue;
					}

					cursorCol = 1;
				}

				helpTopic = cursorTable[cursorRow2][cursorCol];
				break;
			}
		} else {
			if (consumePressed(2)) {
				while (true) {
					// Example with three rows: from row 2, down wraps to row 0 and picks column 2;
					// from row 0 it tries row 1, then row 2.
					if (++cursorRow2 >= cursorTable.length) {
						cursorRow2 = 0;
					}

					if (cursorRow2 == 0) {
						cursorCol = 2;
						break;
					}

					if (Unit.findById(cursorTable[cursorRow2][0]) != null && isAllowed(Unit.findById(cursorTable[cursorRow2][0]))) {
						cursorCol = 0;
						break;
					}

					if (Unit.findById(cursorTable[cursorRow2][1]) != null && isAllowed(Unit.findById(cursorTable[cursorRow2][1]))) {
						cursorCol = 1;
						break;
					}
				}

				helpTopic = cursorTable[cursorRow2][cursorCol];
			} else // Sprawdza, czy przycisk w lewo
			if (consumePressed(4)) {
				// Left and right cycle through the current row's columns with wraparound, stopping
				// at the first cell whose id names an existing, allowed unit; the loop needs at
				// least one such cell in the row.
				do {
					if (--cursorCol < 0) {
						cursorCol = cursorTable[cursorRow2].length - 1;
					}
				} while (Unit.findById(cursorTable[cursorRow2][cursorCol]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow2][cursorCol])));
				helpTopic = cursorTable[cursorRow2][cursorCol];
			} else // Sprawdza, czy przycisk w prawo
			if (consumePressed(8)) {
				do {
					if (++cursorCol >= cursorTable[cursorRow2].length) {
						cursorCol = 0;
					}
				} while (Unit.findById(cursorTable[cursorRow2][cursorCol]) == null || !isAllowed(Unit.findById(cursorTable[cursorRow2][cursorCol])));
				helpTopic = cursorTable[cursorRow2][cursorCol];
			}
		}

		// Runs even when no key was consumed, so selectedUnit is refreshed from the current
		// helpTopic on every call.
		selectedUnit = Unit.findById(helpTopic);
	}
}
