/*
 * Drives one game canvas's battle and menu screens, keeping nearly all UI and battle state in
 * static fields that the canvas and other classes read and change. setScreen stores the new screen
 * in Unit.spawnSlot (the old one goes to Unit.pendingSlot) and then calls buildMenuItems, which
 * reads that slot to fill menuItems and place the list. Combat runs from resolveCombat through
 * applyAttack. applyAttack rolls the hit, queues a Scheduler event carrying the result, and
 * canPlayCard ends the exchange once a unit's total reaches zero. The acting unit is
 * Unit.BOOK_FLAGS_SLOT2 and its target is that unit's ally field; saveGame writes a save over
 * several calls, paced by frameCounter.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable,
		CommandListener {
	/**
	 * Layout base width; resolveCombat shifts its start x only when this exceeds 176.
	 */
	public static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX, centerY;
	private static Image[] tileImages;
	private static Image[] cursorImages;
	private static Image[] spriteImages;
	private static Image backgroundImage;
	private static Image[] cursorAnimFrames;
	private static Image dialogImage;
	private static Image[] bannerImages = new Image[2];
	public static final byte[][] blockData;
	private static Image campImage;
	public static boolean paused;
	private static TextResources menu;
	private static String[] menuItems;
	private static int lineHeight;
	public static byte screenState;
	private static byte currentMenu;
	public static byte selectedIndex;
	private static byte saveSlot;
	/**
	 * Progress counter for saveGame: it steps by 10 per call, the save is written when it reads
	 * 10, and the screen changes when it reads 100.
	 */
	private static int frameCounter;
	public static boolean highlighted;
	private static boolean filterFlag;
	private static boolean autoSave;
	public static boolean dialogActive;
	private static boolean cursorActive;
	private static boolean isAnimating;
	private static boolean hasTarget2;
	public static byte stage;
	private static byte phase;
	public static byte mode;
	public static int cursorX, cursorY;
	private static int shakeX;
	/**
	 * Units returned by findUnitsInRange for target choice; setScreen preselects element 0 as the
	 * acting unit's ally and resets candidateIndex.
	 */
	public static Vector candidates;
	private static byte candidateIndex;
	/**
	 * Two-byte records copied from a unit's mod lists; byte 0 plus 166 indexes the display name
	 * and byte 1 is the value drawCard tests.
	 */
	private static Vector itemList;
	private static boolean confirmed;
	private static int helpScrollX;
	private static byte deadCount;
	private static short elapsedDays;
	public static int count;
	private static boolean battleOver;
	private static int difficultyLevel;
	private static boolean animating;
	private static boolean helpShown;
	private static byte helpTopic;
	private static Unit selectedUnit;
	/**
	 * Per save slot: [0] set to 1 once written, [1] the stage, [2] the mode, filled by saveGame
	 * before the summary record is rewritten.
	 */
	private static byte[][] progressRecords;
	public static Command backCommand;

	/**
	 * Makes the unit current only if it has primary mods, then checks the first one. When that
	 * mod's second byte is zero or less, a dialog is queued showing its name (string 166 plus byte
	 * 0) followed by string 86, and the mod is removed. Unit.clearBonus runs on every call,
	 * including when unit is null or has no mods.
	 */
	private static void drawCard(Unit unit) {
		if (unit != null && unit.primaryMods.size() > 0) {
			Unit.BOOK_FLAGS_SLOT2 = unit;
			byte[] cardData;
			if ((cardData = (byte[]) unit.primaryMods.elementAt(0)) != null
					&& cardData[1] <= 0) {
				Scheduler.queueDialog(
						6,
						((new StringBuffer())
								.append(TextResources.getString(cardData[0] + 166))
								.append(TextResources.getString(86))).toString(),
						2, 0, 0xffffff, -1);
				unit.removeMod(cardData);
			}
		}
		Unit.clearBonus(unit);
	}

	/**
	 * Returns true once moveLeft plus the supplied total is zero or less. For example, moveLeft 2
	 * with -2 gives 0, so it returns true. On true, Scheduler is disabled for a unit not on team
	 * 2, or enabled in hard mode for team 2. On false, both flags are reset to enabled, non-hard.
	 * Callers stop the exchange on true.
	 */
	private static boolean canPlayCard(Unit unit, int actionPoints) {
		if (unit.moveLeft + actionPoints <= 0) {
			if (unit.team != 2) {
				Scheduler.enabled = false;
			} else {
				Scheduler.enabled = true;
				Scheduler.hardMode = true;
			}
			return true;
		}
		Scheduler.enabled = true;
		Scheduler.hardMode = false;
		return false;
	}

	/**
	 * Decides whether target can strike back at attacker; the range bounds come from the target's
	 * own action. With always false, it returns false when attacker is hostile to target, when
	 * target's action code is 2, or when either unit is in mode 34 or 35. Otherwise it returns
	 * true only if the Manhattan distance lies inside the range, inclusive. For example, cells
	 * (2,3) and (4,4) are 3 apart, which fails a range of 1 to 2.
	 */
	private static boolean isInRange(Unit attacker, Unit target, boolean always) {
		if (always) {
			return true;
		}
		if (isHostileTo(attacker, target)) {
			return false;
		}
		if (target.getActionCode() == 2) {
			return false;
		}
		if (!target.isActionMode34() && !target.isActionMode35()) {
			if (!attacker.isActionMode34() && !attacker.isActionMode35()) {
				int minRange = Unit.getStat3(target.action);
				int maxRange = Unit.getStat4(target.action);
				int dist = Math.abs(attacker.col - target.col)
						+ Math.abs(attacker.row - target.row);
				return dist >= minRange && dist <= maxRange;
			}
			return false;
		}
		return false;
	}

	/**
	 * The attacker and defender parameters are swapped into targetB and targetA, so targetB always
	 * strikes first.
	 */
	private void resolveCombat(boolean forced, Unit attacker, Unit defender) {
		int startX = 15;
		// Centers the fixed start x on wide screens; a width of 240 gives 15 + (64 >> 1) = 47.
		if (screenWidth > 176) {
			startX += screenWidth - 176 >> 1;
		}
		int startY = centerY + 18;
		Unit targetA = defender;
		Unit targetB = attacker;
		GameState self = this;
		// The boss intro plays at most once per set of battleOver, because the flag is cleared
		// afterwards. Stages with no branch here show nothing but still clear it.
		if (battleOver && (targetB.isBoss() || targetA.isBoss())) {
			if (stage == 0) {
				self.showUnitInfo(96, 9);
			}
			if (stage == 1) {
				self.showUnitInfo(97, 27);
			}
			if (stage == 2) {
				self.showUnitInfo(100, 43);
			}
			if (stage == 4) {
				self.showUnitInfo(98, 66);
			}
			if (stage == 5) {
				self.showUnitInfo(98, 78);
			}
			if (stage == 8) {
				self.showUnitInfo(100, 97);
			}
			if (stage == 9) {
				self.showUnitInfo(100, 105);
			}
			battleOver = false;
		}
		int damageDealt = 0;
		int damageReceived = 0;
		int iterations = 1;
		// A forced fight repeats up to 20 rounds but still stops early through canPlayCard; forced
		// also makes every isInRange check pass.
		if (forced) {
			iterations = 20;
		}
		int attackerStrikes = 1;
		int defenderStrikes = 1;
		// Units whose action is a spell strike twice per turn in each phase below.
		if (targetB.isSpellAction()) {
			attackerStrikes = 2;
		}
		if (targetA.isSpellAction()) {
			defenderStrikes = 2;
		}
		// Each round has four phases: attacker strikes, defender counters if in range, attacker
		// strikes again if Unit.canAttack allows it, defender strikes again if both checks pass.
		// Damage totals add up across rounds, so canPlayCard sees the running total, not a single
		// hit.
		for (int round = 0; round < iterations; round++) {
			for (int strike = 0; strike < attackerStrikes; strike++) {
				damageDealt += applyAttack(targetB, targetA, startX, startY,
						true);
				// An attacker with action code 2 acts once and stops; the Scheduler flags are
				// reset here because canPlayCard is skipped on this path.
				if (targetB.getActionCode() == 2) {
					Scheduler.enabled = true;
					Scheduler.hardMode = false;
					return;
				}
				if (canPlayCard(targetA, damageDealt)) {
					return;
				}
			}
			if (isInRange(targetB, targetA, forced)) {
				for (int strike = 0; strike < defenderStrikes; strike++) {
					damageReceived += applyAttack(targetA, targetB, startX,
							startY, true);
					if (canPlayCard(targetB, damageReceived)) {
						return;
					}
				}
			}
			if (Unit.canAttack(targetB, targetA)) {
				for (int strike = 0; strike < attackerStrikes; strike++) {
					damageDealt += applyAttack(targetB, targetA, startX,
							startY, true);
					if (canPlayCard(targetA, damageDealt)) {
						return;
					}
				}
			}
			if (Unit.canAttack(targetA, targetB)
					&& isInRange(targetB, targetA, forced)) {
				for (int strike = 0; strike < defenderStrikes; strike++) {
					damageReceived += applyAttack(targetA, targetB, startX,
							startY, true);
					if (canPlayCard(targetB, damageReceived)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Does nothing when targets is null or empty. Otherwise the current unit's target defaults to
	 * the first element when it is unset, one unforced combat with that target is resolved, and
	 * then attacker hits every target passively. Those passive hits use x 15, not the widened
	 * start x.
	 */
	private void collectCards(Unit attacker, Vector targets) {
		if (targets != null && targets.size() > 0) {
			if (Unit.BOOK_FLAGS_SLOT2.ally == null) {
				Unit.BOOK_FLAGS_SLOT2.ally = (Unit) targets.elementAt(0);
			}
			resolveCombat(false, Unit.BOOK_FLAGS_SLOT2,
					Unit.BOOK_FLAGS_SLOT2.ally);
			int y = centerY + 18;
			Object defender = null;
			for (int i = 0; i < targets.size(); i++) {
				applyAttack(attacker, (Unit) targets.elementAt(i), 15, y, false);
			}
			return;
		}
	}

	/**
	 * Returns the damage dealt, or 0 without queuing anything when the attacker's action is 0. The
	 * active flag marks a turn-spending strike: only then can a forced hit happen and an action be
	 * consumed. Passive calls still roll to hit.
	 */
	private int applyAttack(Unit attacker, Unit defender, int startX,
			int startY, boolean active) {
		if (attacker.action == 0) {
			return 0;
		}
		boolean forced = false;
		int damage = 0;
		if (active) {
			Unit prevAttacker = attacker;
			// Mode 34 or 35 attackers never force a hit. Screen 11 forces a hit whenever animating
			// is off. Any other case compares distance(1, 100) with luck for action code 2, or
			// with Unit.getDodgeChance otherwise.
			if (attacker.isActionMode35() || prevAttacker.isActionMode34()) {
				forced = false;
			} else if (!animating && screenState == 11) {
				forced = true;
			} else {
				int dodgeChance = distance(1, 100);
				forced = prevAttacker.getActionCode() == 2 ? dodgeChance <= prevAttacker.luck
						: dodgeChance <= Unit.getDodgeChance(prevAttacker);
			}
		}
		boolean hit;
		// A forced hit skips the hit roll. Action code 2 always hits, and other codes hit when
		// distance(1, 100) is at most Unit.getHitChance.
		if (forced) {
			hit = true;
		} else {
			Unit prevDefender = defender;
			Unit prevAttacker = attacker;
			int hitChance = distance(1, 100);
			hit = prevAttacker.getActionCode() == 2 ? true
					: hitChance <= Unit.getHitChance(prevAttacker, prevDefender);
		}
		if (hit) {
			damage = Unit.getDamageOutcome(attacker, defender, forced);
		}
		Scheduler evt;
		// Event kind 28 marks an active strike and 29 a passive one. The event is added before its
		// fields are set, so the same object in the queue holds the final values.
		if (active) {
			attacker.consumeAction(0);
			evt = new Scheduler((byte) 28);
		} else {
			evt = new Scheduler((byte) 29);
		}
		Scheduler.events.addElement(evt);
		evt.rounds = damage;
		evt.target = attacker;
		evt.partner = defender;
		evt.quick = hit;
		evt.alt = forced;
		evt.kind = (byte) attacker.getActionCode();
		Scheduler.startX = startX;
		Scheduler.startY = startY;
		// Only screen 19 places the pair facing each other, with team 2 on the right. With width
		// 128 and start x 15, a team 2 attacker sits at 113 and its defender at 15.
		if (screenState == 19) {
			if (attacker.team == 2) {
				attacker.pixelX = screenWidth - startX;
				defender.pixelX = startX;
				attacker.pixelY = startY;
				defender.pixelY = startY;
			} else {
				attacker.pixelX = startX;
				defender.pixelX = screenWidth - startX;
				attacker.pixelY = startY;
				defender.pixelY = startY;
			}
		}
		return damage;
	}

	/**
	 * Leaves cursorActive, commands, menu items and targets in the state the new screen expects.
	 * Unit.spawnSlot must be set before the switch because buildMenuItems reads it to pick the
	 * list.
	 */
	private void setScreen(byte screen) {
		isAnimating = false;
		switch (Unit.spawnSlot) {
		case 14:
			isAnimating = false;
			break;

		default:
			break;
		}
		clearKeys();
		clearCommands();
		Unit.pendingSlot = Unit.spawnSlot;
		Unit.spawnSlot = screen;
		switch (screen) {
		// Outside phase 0, screen 0 turns the cursor on but sets no commands.
		case 0:
			cursorActive = true;
			if (phase == 0) {
				setCommands(TextResources.getString(6), null);
				return;
			}
			break;
		case 1:
		case 9:
			buildMenuItems(10, 0);
			cursorActive = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 2:
			cursorActive = false;
			confirmed = false;
			buildMenuItems(0, 10);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 3:
			cursorActive = false;
			buildMenuItems(0, 10);
			clearSelection();
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 4:
			cursorActive = false;
			buildMenuItems(0, 10);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 5:
			selectedIndex = 0;
			clearSelection();
			cursorActive = false;
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// The list for screen 6 is built from the primary mods directly, so itemList is filled
		// after it only for later use.
		case 6:
			cursorActive = false;
			buildMenuItems(0, 10);
			itemList.removeAllElements();
			for (int i = 0; i < Unit.BOOK_FLAGS_SLOT2.primaryMods.size(); i++) {
				byte[] item = (byte[]) Unit.BOOK_FLAGS_SLOT2.primaryMods
						.elementAt(i);
				itemList.addElement(item);
			}
			clearSelection();
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// itemList must hold both mod lists before buildMenuItems, because screens 7 and 8 read
		// their names from it; primary mods come first, so indexes below the primary count are
		// primary.
		case 7:
		case 8:
			itemList.removeAllElements();
			for (int i = 0; i < Unit.BOOK_FLAGS_SLOT2.primaryMods.size(); i++) {
				byte[] item = (byte[]) Unit.BOOK_FLAGS_SLOT2.primaryMods
						.elementAt(i);
				itemList.addElement(item);
			}
			for (int i = 0; i < Unit.BOOK_FLAGS_SLOT2.secondaryMods.size(); i++) {
				byte[] item = (byte[]) Unit.BOOK_FLAGS_SLOT2.secondaryMods
						.elementAt(i);
				itemList.addElement(item);
			}

			(new StringBuffer()).append("ST_MENU_GOODS=")
					.append(itemList.size()).toString();
			selectedIndex = 0;
			clearSelection();
			cursorActive = false;
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 10:
		case 16:
		case 17:
			cursorActive = true;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 11:
			cursorActive = false;
			return;

		// Targets are searched with the acting unit's own range bounds, with the last argument
		// false only for action code 2. If nothing is found, the previous ally and candidateIndex
		// are kept.
		case 12:
			cursorActive = false;
			isAnimating = true;
			int minRange = Unit.getStat3(Unit.BOOK_FLAGS_SLOT2.action);
			int maxRange = Unit.getStat4(Unit.BOOK_FLAGS_SLOT2.action);
			int actionCode;
			if ((actionCode = Unit.BOOK_FLAGS_SLOT2.getActionCode()) == 2) {
				candidates = findUnitsInRange(Unit.BOOK_FLAGS_SLOT2, minRange,
						maxRange, false);
			} else {
				candidates = findUnitsInRange(Unit.BOOK_FLAGS_SLOT2, minRange,
						maxRange, true);
			}
			if (candidates != null && candidates.size() > 0) {
				Unit.BOOK_FLAGS_SLOT2.ally = (Unit) candidates.elementAt(0);
				candidateIndex = 0;
			}
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 13:
			cursorActive = false;
			dialogActive = false;
			return;

		case 14:
			cursorActive = false;
			isAnimating = true;
			hasTarget2 = false;
			setScrollTarget(-centerX, 0);
			fillDetailLines((byte) 3, Unit.BOOK_FLAGS_SLOT2);
			fillDetailLines((byte) 4, Unit.BOOK_FLAGS_SLOT2.ally);
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		// Reads the ally's primary mods, so it needs a non-null ally, normally the one chosen on
		// screen 12 or 20.
		case 15:
			cursorActive = false;
			itemList.removeAllElements();
			for (int i = 0; i < Unit.BOOK_FLAGS_SLOT2.ally.primaryMods.size(); i++) {
				byte[] item = (byte[]) Unit.BOOK_FLAGS_SLOT2.ally.primaryMods
						.elementAt(i);
				itemList.addElement(item);
			}
			selectedIndex = 0;
			clearSelection();
			buildMenuItems(0, 10);
			confirmed = false;
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		case 18:
			buildMenuItems(10, 0);
			cursorActive = false;
			setCommands(TextResources.getString(6), null);
			return;

		// Range 1 to 1 limits the candidates to units at Manhattan distance 1.
		case 20:
			cursorActive = false;
			isAnimating = true;
			if ((candidates = findUnitsInRange(Unit.BOOK_FLAGS_SLOT2, 1, 1,
					false)) != null && candidates.size() > 0) {
				Unit.BOOK_FLAGS_SLOT2.ally = (Unit) candidates.elementAt(0);
				candidateIndex = 0;
			}
			setCommands(TextResources.getString(6), TextResources.getString(9));
			return;

		default:
			cursorActive = false;
			break;
		}
	}

	/**
	 * Also scrolls to (x, y) first. The item list depends on Unit.spawnSlot; the list position
	 * depends on the same slot.
	 */
	private void buildMenuItems(int x, int y) {
		setScrollTarget(x, y);
		GameState self = this;
		Vector items = new Vector();
		switch (Unit.spawnSlot) {
		case 1:
			for (int i = 0; i < menu.menuStrings.length; i++) {
				items.addElement(menu.menuStrings[i]);
			}

			break;

		case 2:
			for (int i = 0; i < menu.buttonStrings.length; i++) {
				// String 24 is listed only if canSelect allows it, and for action code 2 it is
				// swapped for string 41.
				if (menu.buttonStrings[i].equals(TextResources.strings[24])) {
					if (!self.canSelect(Unit.BOOK_FLAGS_SLOT2)) {
						continue;
					}
					int actionCode;
					if ((actionCode = Unit.BOOK_FLAGS_SLOT2.getActionCode()) == 2) {
						items.addElement(TextResources.strings[41]);
						continue;
					}
				}
				// String 23 is listed only when Scheduler.tryTrigger succeeds at the acting unit's
				// cell; every other button is always listed.
				if (!menu.buttonStrings[i]
						.equals(TextResources.strings[23])
						|| Unit.BOOK_FLAGS_SLOT2 != null
						&& Scheduler
								.tryTrigger(Unit.BOOK_FLAGS_SLOT2.col,
										Unit.BOOK_FLAGS_SLOT2.row, true)) {
					items.addElement(menu.buttonStrings[i]);
				}
			}

			break;

		case 3:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 4:
			for (int i = 0; i < menu.statusStrings.length; i++) {
				// String 31 is listed only if the unit has any mods and an adjacent unit exists.
				// As a side effect, this replaces candidates with the adjacent units.
				if (!menu.statusStrings[i].equals(TextResources.strings[31])
						|| Unit.BOOK_FLAGS_SLOT2.primaryMods.size()
								+ Unit.BOOK_FLAGS_SLOT2.secondaryMods.size() > 0
						&& (candidates = self.findUnitsInRange(
								Unit.BOOK_FLAGS_SLOT2, 1, 1, false)) != null
						&& candidates.size() > 0) {
					items.addElement(menu.statusStrings[i]);
				}
			}

			break;

		case 5:
		case 7:
		case 8:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 6:
			for (int i = 0; i < Unit.BOOK_FLAGS_SLOT2.primaryMods.size(); i++) {
				byte[] card = (byte[]) Unit.BOOK_FLAGS_SLOT2.primaryMods
						.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			break;

		case 9:
			for (int i = 0; i < menu.mapStrings.length; i++) {
				items.addElement(menu.mapStrings[i]);
			}

			break;

		case 15:
			for (int i = 0; i < itemList.size(); i++) {
				byte[] item = (byte[]) itemList.elementAt(i);
				items.addElement(TextResources.strings[item[0] + 166]);
			}

			break;

		case 18:
			for (int i = 0; i < menu.optionStrings.length; i++) {
				items.addElement(menu.optionStrings[i]);
			}

			break;

		default:
			break;
		}
		menuItems = new String[items.size()];
		items.copyInto(menuItems);
		int menuWidth = 8 + measureMenuWidth();
		Unit targeted = Unit.BOOK_FLAGS_SLOT2;
		switch (Unit.spawnSlot) {
		case 1:
		case 9:
		case 15:
		case 18:
			// Centered panel, at least centerX wide, widened to the text width only while that
			// stays below the screen width. With width 128, centerX 64 and text 90, x is (128 -
			// 90) >> 1 = 19.
			int mPicWidth = centerX;
			if (menuWidth < screenWidth && menuWidth > mPicWidth) {
				mPicWidth = menuWidth;
			}
			int mPicHeight = centerY;
			int mPicHeightH = centerY >> 1;
			setupList(x = screenWidth - mPicWidth >> 1, mPicHeightH, mPicWidth,
					mPicHeight, menuItems, null, -1, -1, -1, -1, null);
			return;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// Unit menus sit 5 pixels from the right edge when the unit's shaken x is past
			// centerX, and 5 from the left otherwise.
			if (targeted.pixelX + shakeX > centerX) {
				setupList(screenWidth - menuWidth - 5, 5, menuWidth, centerY,
						menuItems, null, -1, -1, -1, -1, null);
			} else {
				setupList(5, 5, menuWidth, centerY, menuItems, null, -1, -1, -1,
						-1, null);
			}
			break;

		default:
			break;
		}
	}

	private void applyScroll(int y, boolean b) {

		// keep the list below the header lines; the overlap is taken off its height
		int gap = 0;
		if (y < 2 * lineHeight + 2) {
			gap = 2 * lineHeight + 2 - y;
			y = 2 * lineHeight + 2;
		}

		Vector items = new Vector();
		switch (currentMenu) {
		case 2:
			for (int i = 0; i < menu.systemStrings.length; i++) {
				items.addElement(menu.systemStrings[i]);
			}

			break;

		case 3:
			for (int i = 0; i < menu.promptStrings.length; i++) {
				items.addElement(menu.promptStrings[i]);
			}

			break;

		// Replaces itemList with a fresh selection for the current stage and filter, so any list
		// copied in by setScreen is lost here.
		case 5:
			itemList.removeAllElements();
			itemList = Unit.selectUnits(stage, filterFlag);
			for (int i = 0; i < itemList.size(); i++) {
				items.addElement(TextResources.strings[cardTypeAt(i) + 166]);
			}

			break;

		case 6:
		case 11:
			for (int i = 0; i < Unit.actionQueue.size(); i++) {
				byte[] card = (byte[]) Unit.actionQueue.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			break;

		case 8:
			for (int i = 0; i < menu.mapStrings.length; i++) {
				items.addElement(menu.mapStrings[i]);
			}

			break;

		// Two entries: string 45 and the help topic name at 132 plus helpTopic.
		case 10:
			items.addElement(TextResources.getString(45));
			items.addElement(TextResources.strings[helpTopic + 132]);
			break;
		case 12:
			for (int i = 0; i < selectedUnit.primaryMods.size(); i++) {
				byte[] card = (byte[]) selectedUnit.primaryMods.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}

			for (int i = 0; i < selectedUnit.secondaryMods.size(); i++) {
				byte[] card = (byte[]) selectedUnit.secondaryMods.elementAt(i);
				items.addElement(TextResources.strings[card[0] + 166]);
			}
			break;

		default:
			break;
		}
		menuItems = new String[items.size()];
		items.copyInto(menuItems);

		int listwidth = 8 + measureMenuWidth();
		int listheight = y;
		int x;
		int width;
		int height;
		// b picks the left edge (x 4) over the right edge. Height comes from the camp image, or
		// centerY without one, less 4 and less any overlap taken by the header shift.
		if (!b) {
			x = screenWidth - listwidth - 4;
			width = listwidth;
			if (campImage == null) {
				height = centerY;
				height -= 4;
			} else {
				height = campImage.getHeight();
				height -= 4;
			}
		} else {
			x = 4;
			width = listwidth;
			if (campImage == null) {
				height = centerY;
				height -= 4;
			} else {
				height = campImage.getHeight();
				height -= 4;
			}
		}
		height -= gap;
		// Clips the list so it ends above the bottom line. For example, with screen height 128,
		// line height 12, top 30 and height 90, the bottom 120 exceeds 112, so height becomes 82.
		if (listheight + height > screenHeight - lineHeight - 4) {
			height = screenHeight - lineHeight - 4 - listheight;
		}
		switch (currentMenu) {
		case 2:
		case 8:
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 3:
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 5:
		case 6:
			if (width < centerX) {
				width = centerX;
			}
			y = 2 + listheight;
			setupList(x, y, width, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		case 10:
		case 11:
		case 12:
			x = screenWidth - listwidth >> 1;
			y = 2 + listheight;
			setupList(x, y, listwidth, height, menuItems, null, -1, -1, -1, -1,
					null);
			return;

		// Unlisted menus get no list placed, though menuItems has already been replaced.
		default:
			return;
		}
	}

	/**
	 * Keys 1024 or 16 write the summary record 0, ignoring any failure, then leave for state 32
	 * with client type 3 and skip the pause toggle that frame. Keys 1 or 2 toggle pause.
	 */
	private void handleKeys() {
		if (consumePressed(1024) || consumePressed(16)) {
			helpScrollX = 0;
			try {
				writeRecord("slg", 0, saveState());
			} catch (Exception _ex) {
			}
			changeState((byte) 32);
			NetworkGameClient.clientType = 3;
			return;
		}
		if (consumePressed(1) || consumePressed(2)) {
			paused = !paused;
		}
	}

	/**
	 * Call once per frame. With frameCounter at 0, the first call only raises it to 10, the next
	 * writes the save, and the call that finds 100 changes to state 22. saveSlot is read at entry
	 * so selectedIndex returns to the slot on exit.
	 */
	private void saveGame() {
		byte returnScreen = saveSlot;
		if (frameCounter == 10) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Field order here is the record format, and a reader must follow it exactly.
				// writeByte keeps only the low 8 bits, so counts and byte fields must fit in a
				// byte to read back unchanged.
				dos.writeByte(Unit.cursor.col);
				dos.writeByte(Unit.cursor.row);
				dos.writeBoolean(autoSave);
				dos.writeBoolean(battleOver);
				dos.writeBoolean(helpShown);
				dos.writeByte(deadCount);
				dos.writeShort(elapsedDays);
				dos.writeByte(difficultyLevel);
				dos.writeInt(Scheduler.finishedMask);
				dos.writeByte(stage);
				dos.writeByte(mode);
				dos.writeInt(Unit.funds);
				dos.writeInt(Scheduler.triggeredMask);
				dos.writeInt(Scheduler.firedMask);
				dos.writeByte(Unit.actionQueue.size());
				int queueSize = Unit.actionQueue.size();
				for (int i = 0; i < queueSize; i++) {
					byte[] ev = (byte[]) Unit.actionQueue.elementAt(i);
					dos.writeByte(ev[0]);
					dos.writeByte(ev[1]);
				}

				dos.writeByte(Unit.units.size());
				int unitCount = Unit.units.size();
				for (int i = 0; i < unitCount; i++) {
					Unit unit = (Unit) Unit.units.elementAt(i);
					dos.writeByte(unit.id);
					dos.writeByte(unit.job);
					dos.writeByte(unit.level);
					dos.writeByte(unit.exp);
					dos.writeByte(unit.team);
					dos.writeByte(unit.attack);
					dos.writeByte(unit.agility);
					dos.writeByte(unit.hitRate);
					dos.writeByte(unit.intellect);
					dos.writeByte(unit.maxMove);
					dos.writeByte(unit.moveLeft);
					dos.writeByte(unit.luck);
					dos.writeByte(unit.maxHealth);
					dos.writeByte(unit.action);
					dos.writeInt(unit.power);
					dos.writeByte(unit.flags);
					dos.writeBoolean(unit.active);
					dos.writeByte(unit.col);
					dos.writeByte(unit.row);
					dos.writeByte(unit.bonusA);
					dos.writeByte(unit.defense);
					dos.writeByte(unit.bonusB);
					dos.writeByte(unit.weight);
					dos.writeShort(unit.killCount);
					dos.writeByte(unit.primaryMods.size());
					for (int j = 0; j < unit.primaryMods.size(); j++) {
						byte[] card = (byte[]) unit.primaryMods.elementAt(j);
						dos.writeByte(card[0]);
						dos.writeByte(card[1]);
					}

					dos.writeByte(unit.secondaryMods.size());
					for (int j = 0; j < unit.secondaryMods.size(); j++) {
						byte[] card = (byte[]) unit.secondaryMods.elementAt(j);
						dos.writeByte(card[0]);
						dos.writeByte(card[1]);
					}

				}

				byte[] data = bos.toByteArray();
				dos.close();
				// Game data goes in record saveSlot + 1, keeping record 0 for the summary. The
				// summary is written after progressRecords is updated so it includes this slot.
				// Any exception skips the rest of the write without a message.
				writeRecord("slg", saveSlot + 1, data);
				progressRecords[saveSlot][0] = 1;
				progressRecords[saveSlot][1] = stage;
				progressRecords[saveSlot][2] = mode;
				writeRecord("slg", 0, saveState());
			} catch (Exception e) {
			}
		}
		if (frameCounter == 100) {
			changeState((byte) 22);
			selectedIndex = returnScreen;
			return;
		}
		if ((frameCounter += 10) >= 100) {
			frameCounter = 100;
		}
	}
}
