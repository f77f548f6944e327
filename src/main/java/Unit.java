/*
 * Holds the per-unit state of a grid-based battle game, plus the static roster, inventory, shop
 * and combat tables that act on it. Units live in the units Vector and are mirrored into
 * unitArray, which the lookups and the pixelY heap sort read, so any add or remove on units needs
 * rebuildActiveArray before the change is seen. Units are built through load, cloneUnit, spawnUnit
 * or spawnSpecial, and each of these runs initUnit to fill names, item lists, images and pixel
 * positions. Items and skills are two-byte {id, uses} stacks. An id picks a weaponTable row, a
 * weapon group and a price, and the combat formulas combine those with unit stats. Static fields
 * share the cursor, the pick cell and the current selection across calls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Unit {
	public static byte spawnSlot = -1, pendingSlot = 0;
	public static final byte[] defaultDelays = {30, 30, 30, 30, 30, 30, 60, 10};
	/**
	 * Each row has seven columns. They hold power, the value getCrit adds, the value
	 * getDodgeChance adds, minimum range and maximum range, then the two columns described at
	 * getPower. Row 0 serves id 1.
	 */
	private static byte[][] weaponTable = {{6, 70, 0, 1, 1, 4, 50}, {9, 60, 0, 1, 1, 6, 50}, {12, 80, 0, 1, 1, 4, 30},
			{7, 90, 20, 1, 1, 3, 24}, {8, 65, 0, 1, 2, 7, 23}, {14, 80, 0, 1, 1, 3, 30}, {12, 85, 0, 1, 1, 3, 30},
			{15, 100, 10, 1, 1, 3, 55}, {10, 75, 0, 1, 1, 5, 40}, {8, 85, 0, 1, 1, 7, 60}, {14, 100, 0, 1, 1, 6, 32},
			{10, 100, 20, 1, 1, 7, 32}, {10, 68, 0, 1, 2, 9, 30}, {17, 100, 0, 1, 1, 13, 30}, {12, 80, 0, 1, 1, 8, 50},
			{9, 60, 0, 1, 1, 9, 88}, {14, 50, 0, 1, 1, 13, 52}, {10, 54, 0, 1, 2, 7, 32}, {17, 37, 0, 1, 1, 17, 28},
			{20, 78, 0, 1, 1, 15, 40}, {14, 70, 0, 1, 1, 11, 50}, {6, 70, 0, 2, 2, 5, 40}, {10, 65, 0, 2, 2, 8, 40},
			{13, 80, 0, 2, 2, 6, 28}, {6, 65, 0, 2, 3, 10, 40}, {7, 100, 20, 2, 2, 14, 23}, {16, 80, 0, 2, 3, 10, 30},
			{10, 70, 0, 2, 2, 8, 40}, {8, 70, 0, 1, 2, 6, 30}, {11, 54, 0, 1, 2, 10, 25}, {7, 80, 20, 1, 2, 4, 30},
			{10, 75, 0, 1, 2, 8, 30}, {6, 84, 0, 2, 3, 5, 30}, {7, 70, 0, 2, 3, 16, 14}, {1, 55, 0, 0, 100, 20, 10},
			{10, 100, 0, 1, 1, 4, 22}, {10, 100, 0, 1, 100, 4, 15}, {5, 100, 0, 1, 1, 4, 18}, {6, 100, 0, 1, 1, 4, 4},
			{6, 100, 0, 1, 1, 4, 15}};
	/**
	 * There is one price for each id from 1 to 56, read by getItemPrice as prices[id - 1].
	 */
	private static short[] prices = {1000, 1500, 3000, 3880, 3450, 8000, 8000, 12000, 7000, 1200, 3200, 4500, 1500, 15000,
			6400, 880, 1560, 2560, 5000, 18000, 4500, 1200, 2000, 2800, 5500, 2300, 9000, 4800, 2400, 3000, 3500, 4000,
			2400, 8000, 8880, 2200, 4500, 10000, 10000, 10000, 1200, 3000, 10000, 10000, 10000, 10000, 10000, 10000,
			10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000};
	/**
	 * Master roster in insertion order. unitArray is its snapshot, used for lookup and for the
	 * pixelY sort.
	 */
	public static Vector units = new Vector();
	public static Unit[] unitArray;
	/**
	 * The cursor unit, side 2. It is moved by setCursorUnit, setCursorPos and commitMove.
	 */
	public static Unit cursor = new Unit((byte)2);
	public static Unit lastHit;
	public static boolean inBattle;
	public static Unit target;
	public static Unit activeUnit;
	public static Unit selected;
	public static Vector actionQueue = new Vector();
	public static byte[][] pendingMoves = null;
	public static int funds = 3000;
	// Unit whose line 300 beginTurn shows when side 2's turn starts; nothing sets it, -1 is none.
	public static byte phaseIndex = -1;
	/**
	 * Ten rows, read by getJobRow as jobRows[job - 3], so they serve jobs 3 to 12.
	 */
	private static byte[][] jobRows = {{3, 4, 3, 3, 2, 2, 4, 1}, {0, 3, 4, 2, 3, 4, 3, 1}, {1, 1, 0, 1, 0, 1, 2, 0},
			{0, 0, 1, 0, 2, 3, 1, 0}, {0, 0, 0, 1, 1, 2, 2, 0}, {1, 0, 0, 1, 0, 1, 3, 2}, {2, 4, 3, 4, 2, 2, 4, 1},
			{0, 3, 3, 3, 3, 4, 4, 1}, {2, 3, 3, 4, 3, 2, 4, 1}, {3, 4, 5, 3, 2, 2, 4, 1}};
	/**
	 * Nine rows of per-level growth percentages, in the same column order as baseStats. buildStats
	 * picks the row.
	 */
	private static byte[][] growthRates = {{35, 50, 40, 22, 5, 30, 65, 0}, {0, 40, 45, 10, 40, 35, 45, 0},
			{35, 25, 30, 30, 5, 15, 90, 0}, {0, 40, 35, 15, 25, 15, 45, 0}, {15, 35, 35, 15, 25, 55, 40, 0},
			{35, 25, 20, 25, 15, 25, 60, 0}, {30, 55, 35, 25, 20, 25, 55, 0}, {40, 30, 55, 18, 10, 35, 55, 10},
			{0, 35, 45, 11, 30, 40, 35, 0}};
	/**
	 * Thirteen rows indexed by job 0 to 12. Columns are atk, def, spd, mag, res, eva, maxHp and
	 * maxMp, the order in which changeJob and cloneUnit copy them.
	 */
	private static byte[][] baseStats = {{6, 7, 9, 5, 0, 4, 25, 5}, {0, 4, 7, 2, 6, 7, 20, 4}, {5, 7, 7, 5, 2, 2, 25, 4},
			{11, 13, 13, 7, 2, 6, 29, 6}, {0, 7, 12, 4, 11, 13, 23, 5}, {7, 5, 3, 7, 0, 2, 28, 4},
			{0, 7, 6, 4, 8, 8, 20, 4}, {5, 6, 10, 5, 4, 3, 22, 4}, {8, 4, 5, 5, 0, 6, 22, 6},
			{12, 8, 5, 16, 0, 2, 33, 5}, {0, 11, 11, 6, 14, 12, 23, 5}, {8, 10, 16, 8, 7, 4, 26, 5},
			{14, 9, 8, 10, 2, 8, 28, 7}};
	/**
	 * abilityMask holds weapon-group bits from getWeaponGroup. A unit can equip an item only when
	 * those bits overlap the item's group.
	 */
	public int pixelX, pixelY, abilityMask;
	/**
	 * status holds 1-based flag bits for hasFlag and setFlag. col and row are grid cells, and the
	 * setters keep pixelX and pixelY at 24 times them.
	 */
	public byte side, id, icon, tier, status, team, col, row, weaponId, passive;
	public byte kind;
	private byte skill2, skill1;
	public boolean active;
	/**
	 * moveLeft is filled from maxHp. performAction refuses codes 8, 14, 20, 27, 41 and 42 while it
	 * equals maxHp.
	 */
	public byte atk, def, spd, mag, res, maxHp, maxMp, eva, moveLeft;
	public byte mp;
	public byte job;
	public byte level, exp;
	/**
	 * Counts consumeAction calls. getSteps turns it into a bonus of one per ten uses.
	 */
	public short useCount;
	/**
	 * atkDrop is taken back off atk by clearBonus.
	 */
	public byte weight, atkDrop, bonusB;
	private byte extraA, extraB;
	public String name, title;
	public byte[] portrait, portraitAlt;
	/**
	 * Holds up to three {id, uses} stacks. The first is the equipped one once pickAction or
	 * applyAction has run.
	 */
	public Vector actions;
	/**
	 * Holds up to three {id, uses} stacks. findCommandIndex, consumeAction and buildStats scan
	 * them.
	 */
	public Vector commands;
	public Unit ally;
	/**
	 * pickX and pickY are the target cell for commitMove. A -1 in either means there is no pick.
	 */
	private static byte pickX;
	private static byte pickY;
	public static int baseCostA = 1100, baseCostB = 1700;
	public static boolean dirty = false;
	public static int turn = 0;
	public static Unit spare;
	/**
	 * Four weapon pools, one for each generated id 101 to 104 in cloneUnit.
	 */
	private static byte[][] enemyWeapons = {{1, 2, 3, 4, 5, 9, 16, 17, 18, 21}, {29, 30, 31, 32, 33}, {10, 11, 12, 13, 15},
			{22, 23, 24, 26, 28}};

	/**
	 * Starts with tier -1, empty action and command lists and active set. Every other field keeps
	 * Java's default of 0 or null.
	 */
	public Unit(byte side) {
		this.tier = -1;
		this.actions = new Vector();
		this.commands = new Vector();
		this.active = true;
		this.side = side;
	}

	/**
	 * Scans unitArray, not units, so a unit added since the last rebuildActiveArray is not found.
	 * The code is cut to a byte first, so 152 matches a stored id of -104.
	 */
	public static final Unit findById(int code) {
		Unit unit = null;
		if (unitArray == null) {return null;}
		for (int i = 0; i < unitArray.length; i++) {
			if ((unit = unitArray[i]) != null) {
				if (unit.id == (byte)code) {return unit;}
			}
		}
		return null;
	}

	/**
	 * Bit numbers are 1-based: bit 1 tests mask 1 and bit 7 tests mask 0x40.
	 */
	public final boolean hasFlag(byte bit) {
		if ((this.status & (1 << (bit - 1))) != 0) {return true;}
		return false;
	}

	public final void setFlag(byte bit) {
		this.status |= 1 << (bit - 1);
	}

	// always clears status bit 7 (mask 0x40), whatever bit is passed
	public final void clearStatus(byte bit) {
		this.status &= ~0x40;
	}
	
	/**
	 * Walks units rather than unitArray and clears status bit 7 on every active side-0 unit.
	 */
	public static final void resetTurnFlags(boolean onlyClearStatus) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = null;
			if ((unit = (Unit)units.elementAt(i)).side == 0 && unit.active != false) {
				unit.clearStatus((byte)7);
			}
		}
	}
	
	public static final int getPower(byte i) {
		if (i <= 0) {return 0;}
		// Weapon ids are 1-based: id n reads row n-1. weaponTable has 40 rows, so only ids 1-40
		// are valid here. Column 5 is read by getArmorValue and column 6 by getUses.
		return weaponTable[(byte)(i - 1)][0];
	}

	public static final int getRange(byte i) {
		if (i <= 0) {return 0;}
		return weaponTable[(byte)(i - 1)][1];
	}

	public static final int getCount(byte i) {
		if (i <= 0) {return 0;}
		return weaponTable[(byte)(i - 1)][2];
	}

	public static final int minRange(byte i) {
		if (i <= 0) {return 0;}
		return weaponTable[(byte)(i - 1)][3];
	}
	
	public static final int maxRange(byte i) {
		if (i <= 0) {return 0;}
		return weaponTable[(byte)(i - 1)][4];
	}

	/**
	 * Ids 41 to 56 have no weaponTable row and take fixed counts here: 3 for 41 and 42, 1 for 43
	 * to 53, and 0 for 54 to 56. Ids above 56 also give 0.
	 */
	public static final int getUses(byte i) {
		if (i >= 41) {
			switch (i) {
			case 41:
			case 42:
				return 3;
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
				return 1;
			case 51:
			case 52:
			case 53:
				return 1;
			case 54:
			case 55:
			case 56:
				return 0;
			default:
				return 0;
			}
		}
		if (i <= 0) {return 0;}
		return weaponTable[(byte)(i - 1)][6];
	}

	/**
	 * Id n reads prices[n - 1]. Zero and negative ids give 0.
	 */
	public static final int getItemPrice(byte i) {
		if (i <= 0) {return 0;}
		return prices[(byte)(i - 1)];
	}

	/**
	 * Builds a fresh stack whose uses come from getUses. Id 0 is refused, so an empty skill slot
	 * adds nothing, and a full list of three also refuses.
	 */
	public final boolean addAction(byte i) {
		if (this.actions.size() >= 3) {return false;}
		if (i != 0) {
			byte[] newStack = new byte[2];
			newStack[0] = i;
			newStack[1] = (byte)getUses(i);
			this.actions.addElement(newStack);
			return true;
		}
		return false;
	}

	/**
	 * Stores the caller's array itself, so later changes to its use count are shared with whoever
	 * else holds it.
	 */
	public final boolean addAction(byte[] itemstack) {
		if (this.actions.size() >= 3 || (itemstack == null)) {
			return false;
		} else {
			this.actions.addElement(itemstack);
			return true;
		}
	}

	public final boolean addCommand(byte i) {
		if (this.commands.size() >= 3) {return false;}
		if (i != 0) {
			byte[] newStack = new byte[2];
			newStack[0] = i;
			newStack[1] = (byte)getUses(i);
			this.commands.addElement(newStack);
			return true;
		}
		return false;
	}

	public final boolean addCommand(byte[] itemstack) {
		if (this.commands.size() >= 3 || (itemstack == null)) {
			return false;
		} else {
			this.commands.addElement(itemstack);
			return true;
		}
	}

	/**
	 * Equips ac only when its weapon group is in the unit's abilityMask. It then moves ac to the
	 * front of actions, the slot consumeAction spends from.
	 */
	public static final boolean applyAction(byte[] ac, Unit unit) {
		if (ac == null) {return false;}
		byte weaponId = ac[0];
		if (unit.hasMask(getWeaponGroup(weaponId)) != false) {
			unit.weaponId = weaponId;
			updateCost(unit);
			unit.actions.removeElement(ac);
			unit.actions.insertElementAt(ac, 0);
			return true;
		}
		return false;
	}

	/**
	 * Equips the first usable stack in list order. With usedAbility set, ids 35 and 34 are passed
	 * over. When nothing fits, weaponId becomes 0 and updateCost clears the portrait. Example: a
	 * job-0 unit holding actions {35, 1} picks id 1 and moves it to index 0.
	 */
	public static final boolean pickAction(Unit unit, boolean usedAbility) {
		if (unit.actions.size() <= 0) {
			unit.weaponId = 0;
			updateCost(unit);
			return false;
		}
		for (int i = 0; i < unit.actions.size(); i++) {
			byte[] newStack = (byte[])unit.actions.elementAt(i);
			byte weaponId = newStack[0];
			if (usedAbility != false) {
				if (isSkipped(weaponId) != false) {continue;}
				if (weaponId == 34) {continue;}
			}
			if (unit.hasMask(getWeaponGroup(weaponId)) != false) {
				unit.weaponId = weaponId;
				updateCost(unit);
				// The loop returns right after reordering, so the shifted indices are never read
				// again.
				unit.actions.removeElement(newStack);
				unit.actions.insertElementAt(newStack, 0);
				return true;
			}
		}
		unit.weaponId = 0;
		updateCost(unit);
		return false;
	}

	/**
	 * Each return is a set of getWeaponGroup bits. Jobs 5 and 9 get 5, which allows group 1 (ids
	 * 1-9) and group 4 (ids 16-21). Jobs outside 0 to 12 get 0 and can equip nothing.
	 */
	private static byte getAbilityMask(byte job) {
		switch (job) {
		case 0:
		case 3:
			return 1;  // weapon mask
		case 1:
		case 4:
			return 32;  // weapon mask
		case 2:
			return 1;  // weapon mask
		case 5:
		case 9:
			return 5;  // weapon mask
		case 6:
		case 10:
			return 16;  // weapon mask
		case 7:
		case 11:
			return 8;  // weapon mask
		case 8:
		case 12:
			return 2;  // weapon mask
		}
		return 0;
	}

	public final boolean hasMask(int mask) {
		if ((this.abilityMask & mask) != 0) {return true;}
		return false;
	}

	public final boolean isMagicWeapon() {
		if (!(this.weaponId == 9) && !(this.weaponId == 15) && !(this.weaponId == 21) && !(this.weaponId == 28)) {return false;}
		return true;
	}

	public final boolean isActionMode34() {
		if (this.weaponId == 34) {return true;}
		return false;
	}

	public static boolean isSkipped(byte b) {
		if (b == 35) {return true;} else {return false;}
	}

	public final boolean isActionMode35() {
		if (this.weaponId == 35) {return true;}
		return false;
	}

	/**
	 * True on elapsed days 0, 3, 6 and so on.
	 */
	public static final boolean isTurnMultipleOfThree() {
		if (GameState.elapsedDays % 3 == 0) {return true;}
		return false;
	}

	/**
	 * Codes 8, 14, 20 and 27 are the only codes below 41 that performAction accepts.
	 * computeTotalPower also boosts them.
	 */
	private static boolean isSpecialCode(byte code) {
		if (!(code == 8) && !(code == 14) && !(code == 20) && !(code == 27)) {return false;}
		return true;
	}

	/**
	 * Job 2 answers true only at level 1. Other jobs need a command that findCommandIndex matches
	 * and a level of exactly 7, so level 8 and up give false.
	 */
	public final boolean hasFollowUp(boolean v) {
		switch (this.job) {
		case 2:
			if (this.level == 1) {return true;} else {return false;}
		default:
			if (findCommandIndex() == -1) {return false;}
			if (this.level < 7) {return false;}
			if (this.level == 7) {return true;} else {return false;}
		}
	}

	/**
	 * Example: a job-0 unit holding command 53 matches, because job 0 falls on into the 53 and 51
	 * checks, while job 8 matches only 51. Jobs 2, 3 and 4 and jobs 9 and up never match.
	 */
	public final int findCommandIndex() {
		for (int i = 0; i < this.commands.size(); i++) {
			byte code = ((byte[])this.commands.elementAt(i))[0];
			// the cases fall through into the following checks
			switch (this.job) {
			case 0:
			case 5:
			case 7:
				if (code == 52) {return i;}
			case 1:
			case 6:
				if (code == 53) {return i;}
			case 8:
				if (code == 51) {return i;}
				break;
			default:
				break;
			}
		}
		return -1;
	}

	/**
	 * Each code pairs only with its own jobs here. Job 0 with code 53 gives false.
	 */
	public final boolean hasExtraFor(int code) {
		boolean match = false;
		if (code == 52 && (this.job == 0 || this.job == 5 || this.job == 7)) {
			match = true;
		}
		if (code == 53 && (this.job == 1 || this.job == 6)) {
			match = true;
		}
		if (code == 51 && this.job == 8) {
			match = true;
		}
		return match;
	}

	/**
	 * Below 41, only the four special codes are true. Codes 41 to 53 are true. Codes 54 to 56, 57
	 * and anything above 57 are false.
	 */
	public final boolean isBattleAction(byte code) {
		if (code < 41) {
			if (isSpecialCode(code) != false) {return true;} else {return false;}
		}
		if (code > 57) {return false;}
		boolean result = false;
		switch (code) {
		case 41:
		case 42:
			result = true;
			break;
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
			result = true;
			break;
		case 51:
		case 52:
		case 53:
			result = true;
			break;
		case 54:
		case 55:
		case 56:
			result = false;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Applies the item by code and then spends one use on this same array, so the stack held in
	 * actions or commands loses it. A code below 41 that is not special is refused, as is anything
	 * above 57. Codes 54 to 57 change nothing but still spend a use.
	 */
	public final boolean performAction(byte[] itemstack) {
		byte code = itemstack[0];
		int amount = 0;
		if (code < 41) {
			if (isSpecialCode(code) != false) {
				// A heal at full moveLeft returns before the use count is touched, so the item is kept.
				if (this.moveLeft == this.maxHp) {
					Scheduler.queueDialog(6, TextResources.getString(53), 2, 0, 16777215, -1);
					return false;
				}
				Scheduler.queueDrawCommand(11, this.pixelX, this.pixelY + 16, 0);
				// The amount passed is the item's power: code 8 reads weaponTable row 7, power 15.
				Scheduler.scrollTo(getPower(code), 1);
			} else {
				return false;
			}
		}
		// A special code also gets here and drops through to the default case before its use is
		// spent.
		if (code > 57) {return false;}
		switch (code) {
		case 41:
			if (this.moveLeft == this.maxHp) {
				Scheduler.queueDialog(6, TextResources.getString(53), 2, 0, 16777215, -1);
				return false;
			}
			Scheduler.queueDrawCommand(11, this.pixelX, this.pixelY + 16, 0);
			Scheduler.scrollTo(10, 1);
			break;
		case 42:
			if (this.moveLeft == this.maxHp) {
				Scheduler.queueDialog(6, TextResources.getString(53), 2, 0, 16777215, -1);
				return false;
			}
			// Example: maxHp 25 with moveLeft 18 passes 7, exactly what is needed to reach maxHp.
			amount = this.maxHp - this.moveLeft;
			Scheduler.queueDrawCommand(11, this.pixelX, this.pixelY + 16, 0);
			Scheduler.scrollTo(amount, 1);
			break;
		case 43:
			// Each stat item adds 3 and caps the stat at 99. 99 + 3 still fits in a byte before
			// the cap applies.
			this.atk = (byte)(this.atk + 3);
			this.atk = this.atk >= 99 ? 99 : this.atk;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(265))), 2, 0, 16777215, 16776960);
			break;
		case 44:
			this.def = (byte)(this.def + 3);
			this.def = this.def >= 99 ? 99 : this.def;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(266))), 2, 0, 16777215, 16776960);
			break;
		case 45:
			this.spd = (byte)(this.spd + 3);
			this.spd = this.spd >= 99 ? 99 : this.spd;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(267))), 2, 0, 16777215, 16776960);
			break;
		case 46:
			this.eva = (byte)(this.eva + 3);
			this.eva = this.eva >= 99 ? 99 : this.eva;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(268))), 2, 0, 16777215, 16776960);
			break;
		case 47:
			this.mag = (byte)(this.mag + 3);
			this.mag = this.mag >= 99 ? 99 : this.mag;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(269))), 2, 0, 16777215, 16776960);
			break;
		case 48:
			this.res = (byte)(this.res + 3);
			this.res = this.res >= 99 ? 99 : this.res;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(270))), 2, 0, 16777215, 16776960);
			break;
		case 49:
			this.maxHp = (byte)(this.maxHp + 5);
			// maxHp and maxMp cap at 60 and 10, the same as the last two defaultDelays entries.
			this.maxHp = this.maxHp >= 60 ? 60 : this.maxHp;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(271))), 2, 0, 16777215, 16776960);
			break;
		case 50:
			this.maxMp = (byte)(this.maxMp + 2);
			this.maxMp = this.maxMp >= 10 ? 10 : this.maxMp;
			// mp is refilled to the raised maxMp.
			this.mp = this.maxMp;
			Scheduler.queueDialog(6, String.valueOf(this.name).concat("\n").concat(String.valueOf(TextResources.getString(272))), 2, 0, 16777215, 16776960);
			break;
		case 51:
		case 52:
		case 53:
			// Codes 51 to 53 promote through changeJob's non-menu path, which takes the first
			// option.
			changeJob(false);
			break;
		default:
			break;
		}
		// One use is spent per successful command. At 0, removeMod sends codes below 41 to
		// actions and the rest to commands.
		itemstack[1]--;
		if (itemstack[1] == 0) {removeMod(itemstack);}
		return true;
	}

	/**
	 * Jobs 0 and 1 move to 3 and 4, job 2 to one of 5 to 8, and jobs 5 to 8 to 9 to 12. Any other
	 * job leaves available null, so the method needs a job in 0 to 2 or 5 to 8.
	 */
	public final void changeJob(boolean fromMenu) {
		byte job = this.job;
		byte[] available = null;
		switch (job) {
		case 0:
		case 1:
			available = new byte[1];
			available[0] = (byte)(job + 3);
			break;
		case 2:
			available = new byte[4];
			available[0] = (byte)(job + 3);
			available[1] = (byte)(job + 4);
			available[2] = (byte)(job + 5);
			available[3] = (byte)(job + 6);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			available = new byte[1];
			available[0] = (byte)(job + 4);
			break;
		default:
			break;
		}
		// Scheduler.active and Scheduler.source point at this unit before the queued draw and
		// moves.
		Scheduler.active = this;
		Scheduler.source = this;
		Scheduler.queueDrawCommand(11, this.pixelX, this.pixelY + 16, 0);
		// With fromMenu set, the job comes from GameState.selectedIndex, stats reset to that job's
		// baseStats row, level returns to 0 and moveLeft is cut to the new maxHp. Without fromMenu,
		// the first option is taken and the change is queued through Scheduler.queueMoves.
		if (fromMenu != false) {
			// selectedIndex must be below the option count, which is 1, or 4 for job 2.
			this.job = available[GameState.selectedIndex];
			byte[] stats = baseStats[this.job];
			this.atk = stats[0];
			this.def = stats[1];
			this.spd = stats[2];
			this.mag = stats[3];
			this.res = stats[4];
			this.eva = stats[5];
			this.maxHp = stats[6];
			this.maxMp = stats[7];
			this.mp = this.maxMp;
			switch (this.job) {
			case 5:
				// New jobs 5 to 8 are given a starting weapon. addAction drops it when three
				// actions are already held.
				addAction((byte)16);
				break;
			case 6:
				addAction((byte)29);
				break;
			case 7:
				addAction((byte)22);
				break;
			case 8:
				addAction((byte)10);
				break;
			default:
				break;
			}
			this.level = 0;
			if (this.moveLeft > this.maxHp) {this.moveLeft = this.maxHp;}
		} else {
			this.job = available[0];
			Scheduler.queueDialog(6, String.valueOf(this.name).concat(String.valueOf(TextResources.getString(54))), 2, 0, 16777215, 16776960);
			Scheduler.queueMoves(2, this, true);
		}
		// After either path, the title, mask and equipped weapon follow the new job, so an item
		// the old job could use may be unequipped.
		setTitle(this.job);
		this.abilityMask = getAbilityMask(this.job);
		pickAction(this, false);
	}

	/**
	 * Removes the spent stack from the list its code belongs to. For actions it then re-runs
	 * pickAction on the static target.
	 */
	public final void removeMod(byte[] itemstack) {
		byte code = itemstack[0];
		if (code < 41) {
			this.actions.removeElement(itemstack);
			pickAction(target, false);
		} else {
			this.commands.removeElement(itemstack);
		}
	}

	/**
	 * Spends one use of actions[0], the equipped stack, so actions must not be empty, and counts
	 * the use in useCount. Holding command 56 keeps the use. At 0 uses weaponId drops to 0, while
	 * the stack stays in the list.
	 */
	public final void consumeAction(int count) {
		byte[] newStack = (byte[])this.actions.elementAt(0);
		this.useCount++;
		boolean found = false;
		for (int i = 0; i < this.commands.size(); i++) {
			byte[] command = (byte[])this.commands.elementAt(i);
			if (command[0] == 56) {
				found = true;
				break;
			}
		}
		if (found == false) {newStack[1]--;}
		if (newStack[1] == 0) {this.weaponId = 0;}
	}

	/**
	 * Weapon 5 is checked first and gives 7, though its group is 1. Group 8 gives 1, group 32
	 * gives 2, and ids 29 to 35 give 3 to 9. Everything else, including no weapon, gives 0.
	 */
	public final int getActionCode() {
		if (this.weaponId == 5) {return 7;}
		byte kind = getWeaponGroup(this.weaponId);
		if (kind == 8) {return 1;}
		if (kind == 32) {return 2;}
		if (kind == 16) {
			switch (this.weaponId) {
			case 29:
				return 3;
			case 30:
				return 4;
			case 31:
				return 5;
			case 32:
				return 6;
			case 33:
				return 7;
			case 34:
				return 8;
			case 35:
				return 9;
			}
		}
		return 0;
	}

	/**
	 * Only jobs 3 to 12 index a row.
	 */
	public static final byte[] getJobRow(int job) {
		return jobRows[job - 3];
	}

	/**
	 * The weaponId argument picks growth rows 0, 1, 6, 7 or 8 when it equals that number, and any
	 * other value falls to type. cloneUnit passes ids 101 to 104, so the job decides: job 9 gives
	 * row 2.
	 */
	public static final byte[] buildStats(Unit u, int weaponId, int type) {
		byte[] stats = null;
		if (weaponId == 0) {
			stats = growthRates[0];
		} else if (weaponId == 1) {
			stats = growthRates[1];
		} else if (weaponId == 6) {
			stats = growthRates[6];
		} else if (weaponId == 7) {
			stats = growthRates[7];
		} else if (weaponId == 8) {
			stats = growthRates[8];
		} else {
			switch (type) {
			case 0:
			case 3:
				stats = growthRates[0];
				break;
			case 1:
			case 4:
				stats = growthRates[1];
				break;
			case 2:
			case 5:
			case 9:
				stats = growthRates[2];
				break;
			case 6:
			case 10:
				stats = growthRates[3];
				break;
			case 7:
			case 11:
				stats = growthRates[4];
				break;
			case 8:
			case 12:
				stats = growthRates[5];
				break;
			default:
				break;
			}
		}
		// Each command 54 adds 10 to columns 0 to 3 of the chosen row, and each 55 adds 10 to
		// columns 4 to 6, directly on the returned array.
		for (int i = 0; i < u.commands.size(); i++) {
			byte code = ((byte[])u.commands.elementAt(i))[0];
			if (code == 54) {
				stats[0] += 10;
				stats[1] += 10;
				stats[2] += 10;
				stats[3] += 10;
			}
			if (code == 55) {
				stats[4] += 10;
				stats[5] += 10;
				stats[6] += 10;
			}
		}
		return stats;
	}

	/**
	 * actionQueue stays sorted by id: a new entry goes before the first entry with an id not below
	 * it, so equal ids land in front. The list is capped at 40.
	 */
	public static final boolean enqueueItem(int code) {
		int size = actionQueue.size();
		// A full queue of 40 refuses the item.
		if (size == 40) {return false;}
		byte index = -1;
		// Example: with ids {10, 22} queued, code 10 stops at index 0 and goes in front of the
		// existing 10. Code 30 finds no stop and is appended.
		for (int i = 0; i < size; i++) {
			byte[] newStack = (byte[])actionQueue.elementAt(i);
			if (code <= newStack[0]) {
				index = (byte)i;
				break;
			}
		}
		int uses = getUses((byte)code);
		byte[] item = {(byte)code, (byte)uses};
		if (index != -1) {
			actionQueue.insertElementAt(item, index);
		} else {
			actionQueue.addElement(item);
		}
		return true;
	}

	/**
	 * Uses the same ordering as enqueueItem but stores the caller's array and returns where it
	 * landed. It returns -1 for null, a full queue or an id of 0 or less.
	 */
	public static final byte enqueueEntry(byte[] item) {
		if (item == null) {return -1;}
		int size = actionQueue.size();
		if (size == 40) {return -1;}
		byte code = item[0];
		if (code <= 0) {return -1;}
		byte index = -1;
		for (int i = 0; i < size; i++) {
			byte[] newStack = (byte[])actionQueue.elementAt(i);
			if (code <= newStack[0]) {
				index = (byte)i;
				break;
			}
		}
		if (index != -1) {
			actionQueue.insertElementAt(item, index);
			return index;
		} else {
			actionQueue.addElement(item);
			// An appended item lands at the old size, which is its new index.
			return (byte)size;
		}
	}

	/**
	 * Only active side-0 units occupy a cell here. Inactive units and units of other sides are
	 * ignored.
	 */
	public static final Unit findUnitAt(int x, int y) {
		if (unitArray == null) {return null;}
		for (int i = 0; i < unitArray.length; i++) {
			Unit unit = unitArray[i];
			if (unit != null) {
				if (unit.col == x && unit.row == y && unit.side == 0 && unit.active != false) {return unit;}
			}
		}
		return null;
	}

	/**
	 * 999 signals no such unit or an unknown mode. Mode 8 reports 0 for active and 1 for inactive,
	 * the reverse of the boolean.
	 */
	public static final int getUnitInfo(int code, int mode) {
		Unit unit = findById(code);
		if (unit == null) {return 999;}
		switch (mode) {
		case 1:
			return unit.moveLeft;
		case 8:
			if (unit.active != false) {
				return 0;
			} else {
				return 1;
			}
		case 13:
			return unit.col;
		case 14:
			return unit.row;
		default:
			return 999;
		}
	}

	/**
	 * Unknown ids and unknown modes change nothing. Modes 13 and 14 keep the pixel position in
	 * step with the cell.
	 */
	public static final void setUnitInfo(int code, int mode, int value) {
		Unit unit = findById(code);
		if (unit == null) {return;}
		switch (mode) {
		case 1:
			// Mode 1 adds value to moveLeft rather than setting it, in byte arithmetic.
			unit.moveLeft += value;
			break;
		case 8:
			if (value == 1) {
				unit.active = false;
			} else {
				unit.active = true;
			}
			break;
		case 13:
			unit.col = (byte)value;
			unit.pixelX = unit.col * 24;
			break;
		case 14:
			unit.row = (byte)value;
			unit.pixelY = unit.row * 24;
			break;
		}
	}

	/**
	 * Ties the cursor to a unit. While activeUnit is set, getCursorPixelX and getCursorPixelY
	 * report the unit's pixels rather than the cursor's.
	 */
	public static final void setCursorUnit(Unit unit) {
		if (unit == null) {return;}
		activeUnit = unit;
		cursor.col = activeUnit.col;
		cursor.row = activeUnit.row;
		cursor.pixelX = cursor.col * 24;
		cursor.pixelY = cursor.row * 24;
		GameState.centerOn(cursor.pixelX, cursor.pixelY);
	}

	/**
	 * Clears activeUnit so the cursor's own pixels are reported.
	 */
	public static final void setCursorPos(int x, int y) {
		activeUnit = null;
		cursor.col = (byte)x;
		cursor.row = (byte)y;
		cursor.pixelX = cursor.col * 24;
		cursor.pixelY = cursor.row * 24;
		GameState.centerOn(cursor.pixelX, cursor.pixelY);
	}

	public static final void holdPosition() {
		setPick(-1, -1);
	}

	public static final void setPick(int x, int y) {
		pickX = (byte)x;
		pickY = (byte)y;
	}

	/**
	 * Both coordinates must be set. A -1 in either counts as no pick.
	 */
	public static final boolean hasPick() {
		if (pickX != -1 && pickY != -1) {return true;} else {return false;}
	}

	/**
	 * Moves the unit and the cursor to the stored pick cell, so setPick must come first. It then
	 * re-sorts unitArray, whose pixelY order can change with the move.
	 */
	public static final void commitMove(Unit unit) {
		if (unit == null) {return;}
		setUnitPos(unit, pickX, pickY);
		setUnitPos(cursor, pickX, pickY);
		activeUnit = unit;
		GameState.centerOn(cursor.pixelX, cursor.pixelY);
		sort();
	}

	public static final void setUnitPos(Unit unit, int x, int y) {
		unit.col = (byte)x;
		unit.row = (byte)y;
		unit.pixelX = unit.col * 24;
		unit.pixelY = unit.row * 24;
	}

	public static final int getCursorPixelX() {
		if (activeUnit != null) {return activeUnit.pixelX;}
		return cursor.pixelX;
	}

	public static final int getCursorPixelY() {
		if (activeUnit != null) {return activeUnit.pixelY;}
		return cursor.pixelY;
	}

	/**
	 * The clone is built inactive on side 0, with status and bonusB cleared. moveLeft, mp, the
	 * item lists and the images come from initUnit. The occupancy check counts only active side-0
	 * units.
	 */
	public static final void spawnUnit(Unit unit, int x, int y) {
		if (unit == null) {return;}
		if (findUnitAt(x, y) != null) {return;}
		int newId = -1;
		Unit existing = null;
		// first free id in 74..89; a defeated, inactive unit frees its id
		for (int i = 74; i < 90; i++) {
			existing = findById(i);
			if (existing == null) {
				newId = i;
				break;
			}
			// Reusing a slot drops the old unit from units. Its stale entry in unitArray goes away
			// with the rebuild below.
			if (!existing.active && existing.moveLeft <= 0) {
				units.removeElement(existing);
				newId = i;
				break;
			}
		}
		if (newId == -1) {return;}
		Unit clone = new Unit((byte)0);
		clone.id = (byte)newId;
		clone.col = (byte)x;
		clone.row = (byte)y;
		clone.active = false;
		clone.kind = unit.kind;
		clone.job = unit.job;
		clone.level = unit.level;
		clone.team = unit.team;
		clone.atk = unit.atk;
		clone.spd = unit.spd;
		clone.mag = unit.mag;
		clone.res = unit.res;
		clone.maxHp = unit.maxHp;
		clone.eva = unit.eva;
		clone.maxMp = unit.maxMp;
		clone.weaponId = unit.weaponId;
		clone.skill2 = unit.skill2;
		clone.skill1 = unit.skill1;
		clone.abilityMask = unit.abilityMask;
		clone.status = 0;
		clone.bonusB = 0;
		clone.def = unit.def;
		clone.atkDrop = unit.atkDrop;
		clone.weight = unit.weight;
		clone.extraA = unit.extraA;
		clone.extraB = unit.extraB;
		initUnit(clone);
		// units changes before rebuildActiveArray, so the new unit is findable once the event is
		// queued.
		units.addElement(clone);
		Scheduler.addAction(0, 6, clone);
		rebuildActiveArray();
	}

	/**
	 * Each record is 29 bytes: 15 single bytes from id to skill1, a 4-byte abilityMask, status, an
	 * active boolean, then col, row, bonusB, def, atkDrop, weight, extraA and extraB. The record
	 * count is one signed byte, so values above 127 read as negative and load nothing.
	 */
	public static final void load(DataInputStream stream) throws IOException {
		int count = stream.readByte();
		Unit current = null;
		for (int i = 0; i < count; i++) {
			current = new Unit((byte)0);
			current.id = stream.readByte();
			current.kind = stream.readByte();
			current.job = stream.readByte();
			current.level = stream.readByte();
			current.team = stream.readByte();
			current.atk = stream.readByte();
			current.spd = stream.readByte();
			current.mag = stream.readByte();
			current.res = stream.readByte();
			current.maxHp = stream.readByte();
			current.eva = stream.readByte();
			current.maxMp = stream.readByte();
			current.weaponId = stream.readByte();
			current.skill2 = stream.readByte();
			current.skill1 = stream.readByte();
			current.abilityMask = stream.readInt();
			current.status = stream.readByte();
			current.active = stream.readBoolean();
			current.col = stream.readByte();
			current.row = stream.readByte();
			current.bonusB = stream.readByte();
			current.def = stream.readByte();
			current.atkDrop = stream.readByte();
			current.weight = stream.readByte();
			current.extraA = stream.readByte();
			current.extraB = stream.readByte();
			// A record whose id already exists only moves that unit and restores it with
			// resetUnit, and its other fields are dropped. findById sees the array from before
			// this call, so two records sharing a new id are both added.
			Unit existing = findById(current.id);
			if (existing == null) {
				initUnit(current);
				units.addElement(current);
			} else {
				existing.col = current.col;
				existing.row = current.row;
				setPixels(existing);
				resetUnit(existing);
			}
		}
		rebuildActiveArray();
	}

	/**
	 * Builds a random unit from a template's level and clears spare. The result is not added to
	 * units or unitArray here.
	 */
	public static final Unit cloneUnit(Unit template) {
		spare = null;
		Unit current = new Unit((byte)0);
		byte level = 0;
		// The level comes from GameState.distance(level - 1, level + 2), and anything at or below
		// 0 becomes 0.
		if ((level = randomByte(template.level - 1, template.level + 2)) <= 0) {level = 0;}
		current.level = level;
		byte weaponId = 0, job = 0;
		// The id picks the job and the weapon pool. 101 gives job 5 or 9, 102 gives 6 or 10, 103
		// gives 8 or 12, and 104 gives 7 or 11, with the second job from level 5 up.
		byte id = (byte)(100 + GameState.distance(1, 4));
		switch (id) {
		case 101:
			job = level < 5 ? (byte)5 : (byte)9;
			weaponId = enemyWeapons[0][randomByte(0, enemyWeapons[0].length - 1)];
			break;
		case 102:
			job = level < 5 ? (byte)6 : (byte)10;
			weaponId = enemyWeapons[1][randomByte(0, enemyWeapons[1].length - 1)];
			break;
		case 103:
			job = level < 5 ? (byte)8 : (byte)12;
			weaponId = enemyWeapons[2][randomByte(0, enemyWeapons[2].length - 1)];
			break;
		case 104:
			job = level < 5 ? (byte)7 : (byte)11;
			weaponId = enemyWeapons[3][randomByte(0, enemyWeapons[3].length - 1)];
			break;
		default:
			break;
		}
		current.id = id;
		current.job = job;
		current.weaponId = weaponId;
		current.abilityMask = getAbilityMask(job);
		byte[] multiplier = buildStats(current, id, job);
		byte[] base = baseStats[job];
		int atkRoll = GameState.distance(-3, 0);
		int spdRoll = GameState.distance(-2, 0);
		int magRoll = GameState.distance(-2, 0);
		int resRoll = GameState.distance(-2, 0);
		int evaRoll = GameState.distance(-5, 0);
		// Stat = base + growth*level/100 + roll, floored at 0. For job 5 at level 4: atk = 7 +
		// 35*4/100 = 8, minus a roll from GameState.distance(-3, 0). maxHp = 28 + 90*4/100 = 31.
		current.atk = (byte)(base[0] + multiplier[0] * level / 100 + atkRoll);
		current.atk = current.atk < 0 ? 0 : current.atk;
		current.def = (byte)(base[1] + multiplier[1] * level / 100);
		current.def = current.def < 0 ? 0 : current.def;
		current.spd = (byte)(base[2] + multiplier[2] * level / 100 + spdRoll);
		current.spd = current.spd < 0 ? 0 : current.spd;
		current.mag = (byte)(base[3] + multiplier[3] * level / 100 + magRoll);
		current.mag = current.mag < 0 ? 0 : current.mag;
		current.res = (byte)(base[4] + multiplier[4] * level / 100 + resRoll);
		current.res = current.res < 0 ? 0 : current.res;
		current.eva = (byte)(base[5] + multiplier[5] * level / 100 + evaRoll);
		current.eva = current.eva < 0 ? 0 : current.eva;
		current.maxHp = (byte)(base[6] + multiplier[6] * level / 100);
		current.maxHp = current.maxHp < 0 ? 0 : current.maxHp;
		// maxMp gets no random roll and no floor at 0.
		current.maxMp = (byte)(base[7] + multiplier[7] * level / 100);
		current.active = true;
		current.team = 2;
		initUnit(current);
		// baseCostB is reset from its 1700 base each call, not accumulated.
		baseCostB = 1700 + computeTotalPower(current);
		return current;
	}

	/**
	 * Any result at or below 0, after the cast to byte, becomes 0.
	 */
	private static byte randomByte(int min, int max) {
		byte value = (byte)GameState.distance(min, max);
		if (value <= 0) {value = 0;}
		return value;
	}

	/**
	 * Only one id-19 unit exists at a time. The name is set after initUnit because initUnit's
	 * updateName would overwrite it.
	 */
	public static final void spawnSpecial(int x, int y, byte owner) {
		if (findById(19) != null) {return;}
		Unit current = new Unit((byte)0);
		current.id = (byte)19;
		current.active = false;
		current.team = owner;
		current.col = (byte)x;
		current.row = (byte)y;
		initUnit(current);
		current.name = "??";
		units.addElement(current);
		rebuildActiveArray();
	}

	/**
	 * unitArray is a snapshot of units. Every add or remove on units needs this before findById,
	 * findUnitAt or sort can see the change.
	 */
	public static final void rebuildActiveArray() {
		unitArray = null;
		unitArray = new Unit[units.size()];
		units.copyInto(unitArray);
	}

	/**
	 * Refills moveLeft to maxHp, reactivates the unit, takes back atkDrop and refills mp.
	 */
	public static final void resetUnit(Unit u) {
		u.moveLeft = u.maxHp;
		u.active = true;
		clearBonus(u);
	}

	/**
	 * Subtracting atkDrop and then zeroing it means a second call leaves atk unchanged.
	 */
	public static final void clearBonus(Unit u) {
		if (u.atkDrop != 0) {
			u.atk -= u.atkDrop;
			u.atkDrop = 0;
		}
		u.mp = u.maxMp;
	}

	/**
	 * Order matters: moveLeft and mp fill from the maxima first. Skill ids 41 and up go to commands,
	 * lower ones to actions. A weapon the job cannot use becomes 0 before updateCost picks images.
	 */
	private static void initUnit(Unit u) {
		u.moveLeft = u.maxHp;
		u.mp = u.maxMp;
		u.updateName();
		u.setTitle(u.job);
		setIcon(u);
		// addAction and addCommand refuse id 0, and each list keeps at most three entries.
		u.addAction(u.weaponId);
		if (u.skill1 >= 41) {
			u.addCommand(u.skill1);
		} else {
			u.addAction(u.skill1);
		}
		if (u.skill2 >= 41) {
			u.addCommand(u.skill2);
		} else {
			u.addAction(u.skill2);
		}
		if (u.hasMask(getWeaponGroup(u.weaponId)) == false) {u.weaponId = 0;}
		updateCost(u);
		setPixels(u);
	}

	/**
	 * (byte)152 is -104, the signed form in which an id of 152 is stored. Ids 90 to 100 also
	 * count.
	 */
	public final boolean isBoss() {
		if (this.id == 110 || this.id == (byte)152) {return true;}
		if (this.id >= 90 && this.id <= 100) {return true;} else {return false;}
	}

	public final void updateName() {
		// Ids are stored as signed bytes; read unsigned so that ids 128 and up reach their branches.
		int id = this.id & 0xFF;
		// Example: id 3 reads string 135, and id 98 reads 145 + 2 = 147. Ids 160 to 255 leave name
		// unchanged.
		if (id < 9) {
			this.name = TextResources.getString(id + 132);
			return;
		}
		if (id < 20) {
			this.name = TextResources.getString(141);
			return;
		}
		if (id < 70) {
			if (GameState.stage == 0) {
				this.name = TextResources.getString(142);
			} else if (GameState.stage == 7) {
				this.name = TextResources.getString(this.weaponId + 166);
			} else {
				this.name = TextResources.getString(144);
			}
			return;
		}
		if (id < 90) {
			this.name = TextResources.getString(144);
			return;
		}
		if (id <= 100) {
			this.name = TextResources.getString(145 + (id - 96));
			return;
		}
		if (id == 101) {
			this.name = TextResources.getString(150);
			return;
		}
		if (id == 102) {
			this.name = TextResources.getString(151);
			return;
		}
		if (id == 103) {
			this.name = TextResources.getString(152);
			return;
		}
		if (id == 104) {
			this.name = TextResources.getString(153);
			return;
		}
		if (id < 140) {
			this.name = TextResources.getString(143);
			return;
		}
		if (id < 160) {
			this.name = TextResources.getString(this.weaponId + 166);
			return;
		}
	}

	public final void setTitle(int jobId) {
		this.title = TextResources.getString(jobId + 154);
	}

	/**
	 * Switches on the signed id, so ids stored as negatives reach the default case and get icon 1
	 * through the id < 20 test. Ids 101 to 104 get an icon from GameState.distance(6, 7).
	 */
	public static final void setIcon(Unit unit) {
		switch (unit.id) {
		case 0:
			unit.icon = 0;
			return;
		case 1:
			unit.icon = 3;
			return;
		case 2:
			unit.icon = 8;
			return;
		case 3:
			unit.icon = 1;
			return;
		case 4:
			unit.icon = 9;
			return;
		case 5:
			unit.icon = 2;
			return;
		case 6:
			unit.icon = 10;
			return;
		case 7:
			unit.icon = 11;
			return;
		case 8:
			unit.icon = 12;
			return;
		case 97:  // 0x61
			unit.icon = 5;
			return;
		case 98:  // 0x62
			unit.icon = 5;
			return;
		case 100:  // 0x64
			unit.icon = 4;
			return;
		case 101:  // 0x65
		case 102:  // 0x66
		case 103:  // 0x67
		case 104:  // 0x68
			unit.icon = (byte)GameState.distance(6, 7);
			return;
		default:
			if (unit.id < 20) {
				unit.icon = 1;
				return;
			}
			if (unit.id >= 50) {
				if (unit.id < 70) {
					unit.icon = 6;
					return;
				}
				if (unit.id >= 80 && unit.id < 90) {
					unit.icon = 6;
					return;
				}
			}
			unit.icon = 7;
			return;
		}
	}

	/**
	 * Each group is one bit, so it can be tested against abilityMask. The groups are 1 for ids
	 * 1-9, 2 for 10-15, 4 for 16-21, 8 for 22-28, 16 for 29-35, 32 for 36-40 and 64 for 41-56. The
	 * value -1 has every bit set, so hasMask(-1) is true for any non-zero mask.
	 */
	public static final byte getWeaponGroup(byte weaponId) {
		if (weaponId <= 0) {return -1;}
		if (weaponId <= 9) {return 1;}
		if (weaponId <= 15) {return 2;}
		if (weaponId <= 21) {return 4;}
		if (weaponId <= 28) {return 8;}
		if (weaponId <= 35) {return 16;}
		if (weaponId <= 40) {return 32;}
		if (weaponId <= 56) {return 64;} else {return -1;}
	}

	/**
	 * Picks portrait images from the weapon group and team, with team 2 taking the other blockData
	 * entry. A group outside the job's mask, or any group other than 1, 2 and 4, leaves portrait
	 * null. For groups 2 and 4, portraitAlt is set only for the listed jobs and otherwise keeps
	 * its old value.
	 */
	public static final void updateCost(Unit unit) {
		byte weaponGroup = getWeaponGroup(unit.weaponId);
		byte abilityMask = getAbilityMask(unit.job);
		if ((abilityMask & weaponGroup) == 0) {
			unit.portrait = null;
			return;
		}
		switch (weaponGroup) {
		case 1:
			if (unit.team == 2) {
				unit.portrait = GameState.blockData[3];
			} else {
				unit.portrait = GameState.blockData[2];
			}
			if (unit.job != 8 && unit.job != 12) {
				unit.portraitAlt = GameState.blockMeta[0];
			} else {
				unit.portraitAlt = GameState.blockMeta[1];
			}
			return;
		case 2:
			if (unit.team == 2) {
				unit.portrait = GameState.blockData[5];
			} else {
				unit.portrait = GameState.blockData[4];
			}
			if (unit.job != 8 && unit.job != 12) break;
			unit.portraitAlt = GameState.blockMeta[2];
			return;
		case 4:
			if (unit.team == 2) {
				unit.portrait = GameState.blockData[1];
			} else {
				unit.portrait = GameState.blockData[0];
			}
			if (unit.job != 5 && unit.job != 9) break;
			unit.portraitAlt = GameState.blockMeta[3];
			return;
		default:
			unit.portrait = null;
			break;
		}
	}

	/**
	 * Id 100 overrides the job. Otherwise jobs pair as in getAbilityMask, with job 2 sharing index
	 * 0 with jobs 0 and 3. Unknown jobs give -1.
	 */
	public static final int getSpriteIndex(Unit sprite) {
		if (sprite.id == 100) {return 6;}
		switch (sprite.job) {
		case 0:
		case 2:
		case 3:
			return 0;
		case 1:
		case 4:
			return 1;
		case 5:
		case 9:
			return 2;
		case 6:
		case 10:
			return 3;
		case 7:
		case 11:
			return 4;
		case 8:
		case 12:
			return 5;
		}
		return -1;
	}

	/**
	 * Cells are 24 pixels: col 3 gives pixelX 72.
	 */
	public static final void setPixels(Unit unit) {
		unit.pixelX = unit.col * 24;
		unit.pixelY = unit.row * 24;
	}

	/**
	 * Adds weapon power to atk and doubles the sum when the flag is set: atk 6 with weapon 1
	 * (power 6) gives 12, or 24 doubled.
	 */
	public static final int getDamageA(Unit u, boolean attacker) {
		if (u.weaponId == 0) {return 0;}
		int base = u.atk + getPower(u.weaponId);
		if (attacker) {base <<= 1;}
		return base;
	}

	/**
	 * Group 32 (ids 36-40) uses a flat 10 in place of weapon power.
	 */
	public static final int getDamageB(Unit u, boolean attacker) {
		if (u.weaponId == 0) {return 0;}
		if (getWeaponGroup(u.weaponId) == 32) {
			int attackValue = u.res + 10;
			if (attacker) {attackValue <<= 1;}
			return attackValue;
		}
		int value = u.res + getPower(u.weaponId);
		if (attacker) {value <<= 1;}
		return value;
	}

	/**
	 * Action codes 0 and 1 use atk, and all other codes use res. Neither is doubled.
	 */
	public static final int getAttackValue(Unit unit) {
		int value = 0;
		switch (unit.getActionCode()) {
		case 0:
		case 1:
			value = getDamageA(unit, false);
			break;
		case 2:
			value = getDamageB(unit, false);
			break;
		default:
			value = getDamageB(unit, false);
			break;
		}
		return value;
	}

	public static final int getBuff(Unit u) {
		return u.mag + (u.weaponId == 19 ? 10 : 0);
	}

	public static final int getHalf(Unit u) {
		return u.res >> 1;
	}

	/**
	 * Example: def 5, weapon 4 (column 2 is 20) and useCount 30 give 5 + 20 + 3 = 28. A sum of 101
	 * or more becomes 99, while exactly 100 is kept. Team-2 units at 10 or less get 0.
	 */
	public static final int getDodgeChance(Unit u) {
		int hit = u.def + getCount(u.weaponId) + getSteps(u);
		if (hit > 100) {hit = 99;}
		if (u.team == 2) {
			if (hit <= 10) {hit = 0;}
		}
		return hit;
	}

	/**
	 * Example: def 7 with weapon 1 (column 1 is 70) and no uses gives 21 + 70 = 91. The cap is
	 * 200.
	 */
	public static final int getCrit(Unit u) {
		int crit = u.def * 3 + getRange(u.weaponId) + getSteps(u);
		if (crit > 200) {crit = 200;}
		return crit;
	}

	/**
	 * Subtracts weapon column 5 from spd, and the result can go negative: spd 9 with weapon 1
	 * gives 9 - 4 = 5.
	 */
	public static final int getArmorValue(Unit u) {
		return u.spd - (u.weaponId <= 0 ? 0 : weaponTable[(byte)(u.weaponId - 1)][5]);
	}

	/**
	 * Twice the armor value, plus eva, plus the terrain cost of the unit's tile, clamped to 0 to
	 * 200.
	 */
	public static final int getDefenseValue(Unit u) {
		int defense = (getArmorValue(u) << 1) + u.eva + GameState.getTerrainCost(GameState.getTileType(u.col, u.row));
		if (defense > 200) {defense = 200;}
		if (defense <= 0) {defense = 0;}
		return defense;
	}

	/**
	 * True when the attacker's armor value is at least 5 above the target's.
	 */
	public static final boolean canAttack(Unit attacker, Unit target) {
		if (attacker == null) {return false;}
		if (target == null) {return false;}
		if (getArmorValue(attacker) - getArmorValue(target) >= 5) {return true;} else {return false;}
	}

	/**
	 * Example: an attacker crit of 91 against a defense of 30 gives 61. Results are clamped to 0
	 * to 100, and -1 flags a null unit.
	 */
	public static final int getHitChance(Unit attacker, Unit target) {
		if (attacker == null) {return -1;}
		if (target == null) {return -1;}
		int chance = getCrit(attacker) - getDefenseValue(target);
		if (chance >= 100) {chance = 100;}
		if (chance <= 0) {chance = 0;}
		return chance;
	}

	/**
	 * A negative result is moveLeft lost. Types 0 and 1 deal at least 1. Type 2 returns a positive value
	 * and ignores the defender. Other types can deal 0. With atk 6 and weapon 1 (power 6) doubled
	 * to 24 against mag 4, the result is -20.
	 */
	public static final int getDamageOutcome(Unit attacker, Unit defender, boolean usedAmp) {
		if (attacker == null) {return -1;}
		if (defender == null) {return -1;}
		int value = 0;
		switch (attacker.getActionCode()) {
		case 0:
		case 1: {
			int base = getDamageA(attacker, usedAmp) - getBuff(defender);
			if (base <= 0) {base = 1;}
			value = -base;
			break;
		}
		case 2:
			value = attacker.res + 10;
			if (usedAmp) {value <<= 1;}
			break;
		default: {
			int base = getDamageB(attacker, usedAmp) - getHalf(defender);
			if (base <= 0) {base = 0;}
			if (defender.id == 100) {base = 0;}
			value = -base;
			break;
		}
		}
		// Defenders 100 and 98 limit losses to 10 and 20. Positive type-2 results pass unchanged.
		if (defender.id == 100 && value < -10) {value = -10;}
		if (defender.id == 98 && value < -20) {value = -20;}
		return value;
	}

	/**
	 * Job 1 and 4 attackers always get 15. Without useLevel, the percent falls with attacker
	 * level, from 15 at level 0 to 0 at levels 16 to 19, and is 1 for any other level. With
	 * useLevel it follows the level gap: an attacker at level 3 gets 30 + 10 = 40 against a
	 * level-5 target and 30 - 20 = 10 against level 1.
	 */
	public static final int getAttackPower(Unit attacker, Unit target, boolean useLevel) {
		if (attacker.job == 1 || attacker.job == 4) {return 15;}
		int percent = 0;
		if (!useLevel) {
			switch (attacker.level + 1) {
			case 1:
				percent = 15;
				break;
			case 2:
				percent = 13;
				break;
			case 3:
				percent = 11;
				break;
			case 4:
				percent = 10;
				break;
			case 5:
				percent = 8;
				break;
			case 6:
				percent = 8;
				break;
			case 7:
				percent = 7;
				break;
			case 8:
				percent = 7;
				break;
			case 9:
				percent = 6;
				break;
			case 10:
				percent = 5;
				break;
			case 11:
				percent = 4;
				break;
			case 12:
				percent = 3;
				break;
			case 13:
				percent = 1;
				break;
			case 14:
				percent = 1;
				break;
			case 15:
				percent = 1;
				break;
			case 16:
				percent = 1;
				break;
			case 17:
				percent = 0;
				break;
			case 18:
				percent = 0;
				break;
			case 19:
				percent = 0;
				break;
			case 20:
				percent = 0;
				break;
			default:
				percent = 1;
				break;
			}
		}
		else 
		if (target.isBoss()) {
			percent = Math.max(50 + 5 * (target.level - attacker.level), 30);
			if (percent > 100) {percent = 100;}
		} else {
			if (target.level - attacker.level >= 0) {
				percent = Math.max(30 + 5 * (target.level - attacker.level), 10);
			} else {
				percent = Math.max(30 + 10 * (target.level - attacker.level), 10);
			}
			if (percent > 100) {percent = 100;}
		}
		// Weapon 7 doubles the percent after the 100 cap, so it can reach 200.
		boolean isTshelmet = attacker.weaponId == 7;
		if (isTshelmet) {percent <<= 1;}
		return percent;
	}

	/**
	 * Example: useCount 250 gives 25. The cap is 99.
	 */
	private static int getSteps(Unit u) {
		int modifier = u.useCount / 10;
		if (modifier >= 99) {modifier = 99;}
		return modifier;
	}

	// sorts unitArray by pixelY, ascending
	public static final void sort() {
		int length = unitArray.length;
		Unit temp = null;
		for (int i = length / 2 - 1; i >= 0; i--) {
			siftDown(i, length - 1);
		}
		for (int i = length - 1; i > 0; i--) {
			temp = unitArray[0];
			unitArray[0] = unitArray[i];
			unitArray[i] = temp;
			siftDown(0, i - 1);
		}
	}

	/**
	 * Moves unitArray[index] down within slots index to end inclusive. It follows the larger child
	 * each step, so the root ends with the largest pixelY.
	 */
	private static void siftDown(int index, int end) {
		Unit swap = unitArray[index];
		for (int child = index * 2 + 1; child <= end; child = (child << 1) + 1) {
			if (child < end && unitArray[child].pixelY < unitArray[child + 1].pixelY) {child++;}
			if (swap.pixelY >= unitArray[child].pixelY) {break;}
			unitArray[index] = unitArray[child];
			index = child;
		}
		unitArray[index] = swap;
	}

	/**
	 * Each entry is a fresh {id, uses} stack, so the caller may spend it. A stage outside 0 to 9
	 * without hiddenStock returns null.
	 */
	public static Vector getShopItems(byte stage, boolean hiddenStock) {
		// Row 0 is the hidden stock. Rows 1 to 7 follow stage, and each holds every id of the row
		// before plus more.
		byte[][] allKinds = {{8, 14, 20, 27, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53}, {41, 1, 10, 16, 22},
				{41, 1, 2, 10, 13, 16, 17, 22, 23, 29, 36},
				{41, 42, 1, 2, 3, 10, 11, 13, 16, 17, 18, 22, 23, 24, 29, 30, 36},
				{41, 42, 1, 2, 3, 4, 5, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24, 26, 29, 30, 31, 32, 36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32,
				36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32,
				33, 36, 37},
				{41, 42, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 15, 16, 17, 18, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32,
				33, 34, 36, 37}};
		byte[] skills = null;
		if (hiddenStock) {
			skills = allKinds[0];
		} else {
			// From stage 4 up, stages share lists in pairs: 4 and 5, 6 and 7, 8 and 9.
			switch (stage) {
			case 0:
				skills = allKinds[1];
				break;
			case 1:
				skills = allKinds[2];
				break;
			case 2:
				skills = allKinds[3];
				break;
			case 3:
				skills = allKinds[4];
				break;
			case 4:
			case 5:
				skills = allKinds[5];
				break;
			case 6:
			case 7:
				skills = allKinds[6];
				break;
			case 8:
			case 9:
				skills = allKinds[7];
				break;
			default:
				break;
			}
		}
		if (skills == null) {return null;}
		Vector result = new Vector(skills.length);
		for (int i = 0; i < skills.length; i++) {
			byte[] item = new byte[2];
			item[0] = skills[i];
			item[1] = (byte)getUses(skills[i]);
			result.addElement(item);
		}
		return result;
	}

	/**
	 * A full reset also empties the roster and the queue and resets funds. A partial one clears only the
	 * selected units.
	 */
	public static final void resetUnitRegistry(boolean full) {
		if (full != false) {
			units.removeAllElements();
			unitArray = null;
			actionQueue.removeAllElements();
			funds = 3000;
		}
		lastHit = null;
		target = null;
		activeUnit = null;
		selected = null;
		System.gc();
	}

	/**
	 * Scores a cell from every active side-0 unit within Manhattan distance 5, using
	 * computeTotalPower. Example: an ally of power 100 three cells away adds 94, and a non-ally of
	 * power 80 two cells away subtracts 76. Tile types 6 and 7 add 15 and 25.
	 */
	public static final int scoreFormation(Unit unit, int x, int y) {
		if (unit == null) {return 0;}
		int total = 0, score = 0, distance = 0;
		Unit other = null;
		for (int i = 0; i < units.size(); i++) {
			other = (Unit)units.elementAt(i);
			if (other.side == 0 && other.active != false) {
				distance = Math.abs(other.col - x) + Math.abs(other.row - y);
				if (distance <= 5) {
					score = computeTotalPower(other);
					if (GameState.isAlly(unit, other) != false) {
						total = total + score - (distance << 1);
					} else {
						total = total - score + (distance << 1);
					}
				}
			}
		}
		if (GameState.getTileType(x, y) == 6) {total += 15;}
		if (GameState.getTileType(x, y) == 7) {total += 25;}
		return total;
	}

	/**
	 * Sums maxHp, a physical term, a magic term from getBuff, a support term from getHalf, and
	 * maxMp. Every step uses integer division, so the order of the steps changes the result.
	 */
	public static final int computeTotalPower(Unit unit) {
		int base = unit.maxHp;
		int physical = getAttackValue(unit);
		byte actionCode = (byte)unit.getActionCode();
		// Units with action code 2 get no physical term.
		if (actionCode == 2) {
			physical = 0;
		} else {
			// Example: attack 12 with crit 91 gives 12 * 3 * (45 + 50) / 100 = 34. An armor value
			// of 5 then gives 34 * 105 / 100 = 35.
			physical = (physical * 3 * (getCrit(unit) / 2 + 50)) / 100;
			physical = (physical * (getArmorValue(unit) + 100)) / 100;
			// Action codes 3 to 9 scale by 1.2, the special codes by 1.5, and weapons 9, 15, 21
			// and 28 by 1.3. These multipliers stack.
			if (actionCode >= 3 && actionCode <= 9) {
				physical = (physical * 12) / 10;
			}
			if (isSpecialCode(unit.weaponId) != false) {
				physical = (physical * 15) / 10;
			}
			if (unit.isMagicWeapon() != false) {
				physical = (physical * 13) / 10;
			}
			physical = (physical * (getDodgeChance(unit) + 100)) / 100;
		}
		int magic = getBuff(unit);
		magic = (magic * 3 * (getDefenseValue(unit) / 2 + 100)) / 100;
		magic = (magic * (getArmorValue(unit) + 100)) / 100;
		int support = getHalf(unit);
		support = (support * 3 * (getDefenseValue(unit) / 2 + 100)) / 100;
		support = (support * (getArmorValue(unit) + 100)) / 100;
		int utility = unit.maxMp;
		return base + physical + magic + support + utility;
	}

}
