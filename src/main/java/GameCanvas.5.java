/*
 * Runs the game's per-tick logic on a full-screen canvas: an open text page first slides in and
 * pages on FIRE, then queued events, popups, alerts and a blink timer can each hold the tick.
 * After that a scripted sequence for the current stage (gameState2, stepped by animFrame2 and
 * paced by delayTimer) runs, then a branch on Unit.phase handles either one step of a computer
 * unit's plan or the player's menu and map input, and finally the map cursor moves. Shared state
 * lives in static fields here and on Unit, Hud and Text. Each early return ends the tick, so later
 * sections wait until earlier ones are idle.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	/**
	 * Screen size in pixels. Text blocks wrap to screenWidth minus a margin, and phase 14 slides
	 * scrollX by a quarter of screenWidth each tick.
	 */
	public static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX;
	private static short centerY;
	private static int bottomBarHeight = 24;

	private static Image logoImage;
	private static Image backgroundImage;
	private static Image[] mapImages;
	private static Image[] cursorImages;
	private static Image iconImage;
	private static Image selectorImage;
	private static Image[] frameImages;
	private static Image cursorImage;
	private static Image bannerImage;
	private static Image arrowImage;
	private static Image[] arrowImages = new Image[2];
	private static Image[] arrowHoverImages = new Image[2];
	/**
	 * Rows come in identical pairs: rows 0 and 1, 2 and 3, and 4 and 5 hold the same four values.
	 */
	public final static byte[][] sizeTable = {
			{3, 3, 1, 9},
			{3, 3, 1, 9},
			{7, 7, 5, 9},
			{7, 7, 5, 9},
			{14, 14, 10, 12},
			{14, 14, 10, 12}
	};

	private static Image cursorImage2;

	private static Image[] titleImages = new Image[5];
	private static Image[] buttonImages = new Image[16];
	private static Image[] arrowImages2 = new Image[4];
	private static Image[] bodyImages = new Image[13];
	private static Image[] bubbleImages = new Image[13];

	/**
	 * Unlike the image fields above, these two arrays belong to each instance rather than to the
	 * class.
	 */
	private Image[] altSoldierSprites = new Image[13];
	private Image[] altCavalrySprites = new Image[13];

	/**
	 * When set, confirming an attack (phase 14 or computer step 5) switches to state 19 and clears
	 * the auto plan before runCombat is called.
	 */
	private static boolean autoMode;
	/**
	 * Gates whether a pending tip in selectedIndex2 is shown. The request is cleared either way.
	 */
	private static boolean firstRun = true;
	public static boolean paused = false;
	/**
	 * The initializer stores the default font in font as a side effect and uses its height plus
	 * one pixel as the row height.
	 */
	private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;
	/**
	 * Index of the first text page on screen. FIRE moves it forward two pages, and the text closes
	 * once firstRow + 2 reaches the page count.
	 */
	private static int firstRow;
	/**
	 * Current row in list menus. Confirming a list indexes itemList with it.
	 */
	public static byte selectedIndex;
	/**
	 * Counts ticks while blinking is set; the blink ends at 60. A FIRE press after flagTriggered
	 * jumps it to 50, which leaves ten ticks.
	 */
	private static int flashTimer;
	public static boolean highlighted;
	/**
	 * One-shot flag for the stage-6 tile hint. While it is still unset, clearing stage 6 skips
	 * stage 7.
	 */
	private static boolean hintShown = false;
	public static boolean isAnimating;
	private static boolean moved;
	private static boolean cursorMoveEnabled;
	private static boolean awaitingTarget;
	private static boolean altPressed;
	/**
	 * Current stage whose script runs in updateGame. Clearing a stage adds one, or two when
	 * leaving stage 6 without the hint having been shown.
	 */
	public static byte gameState2;
	/**
	 * Value 2 runs the computer-turn branch of phase 0. In phase 13, values 0 and 2 choose which
	 * side's units are removed.
	 */
	private static byte mode;
	/**
	 * Raised by one on every phase-13 pass with mode 0. It is compared with fixed values to
	 * schedule reinforcements, and above 20 it ends the turn in stage 8.
	 */
	public static byte difficulty = 1;
	/**
	 * mapRows bounds the row index and selectedY bounds the column index in every grid loop. Grids
	 * are indexed [row][column].
	 */
	public static int mapRows;
	public static int selectedY;
	/**
	 * While set, the stage script does not advance.
	 */
	private static boolean clipActive;
	/**
	 * Path built by findPath and consumed by moveAlongPath, both in phase 11 and in computer step
	 * 3.
	 */
	private static Vector eventQueue;
	/**
	 * Despite its name, it holds Unit candidates. Phases 12 and 20 cycle through it, and
	 * prepareTargets receives it.
	 */
	public static Vector messages = new Vector();

	/**
	 * Index into messages of the candidate currently aimed at. It wraps modulo the list size.
	 */
	private static byte cameraMode = 0;
	/**
	 * Units that act during the computer turn, walked in order by effectType.
	 */
	private static Vector activeUnits = new Vector();
	/**
	 * Slide-in offset of an open text page. It drops by 5 per tick and input waits until it is 0:
	 * for example 12, 7, 2, then -3 clamped to 0, and FIRE is read on the following tick.
	 */
	private static int scrollY = 0;
	/**
	 * Horizontal slide of the phase-14 panel toward 0. With width 128 it steps by 32: -100, -68,
	 * -36, -4, then 28 is clamped to 0.
	 */
	private static int scrollX = 0;
	/**
	 * While set, list phases ignore keys but still call updateListScroll.
	 */
	private static boolean inputLocked;
	/**
	 * Entries are byte arrays; element 0 is the item id and element 1 is reset to the maximum
	 * durability in phase 15.
	 */
	private static Vector itemList = new Vector();
	/**
	 * Row remembered on leaving list phase 8 for confirmation phase 9, so the confirmation removes
	 * the row that was chosen even if selectedIndex changes meanwhile.
	 */
	private static byte lastItemIndex;
	/**
	 * Set when a submenu has nothing to list and a notice text is shown instead. Moving the cursor
	 * clears it.
	 */
	private static boolean emptyList;
	/**
	 * Raised alongside difficulty on every phase-13 pass with mode 0.
	 */
	private static short gold = 0;
	/**
	 * Pending tip number, -1 when none. The tip text id is 279 plus this value.
	 */
	public static int selectedIndex2 = -1;
	public static int maxTurns = 999;
	/**
	 * Ticks to wait before the next script step; see the countdown in the script condition.
	 */
	private static int delayTimer;
	/**
	 * Step within the current stage script. -1 suspends scripting.
	 */
	private static int animFrame2;
	/**
	 * When false, updateGame stops after the script and tip handling, so no phase logic or cursor
	 * movement runs.
	 */
	private static boolean canSelect;
	private static boolean blinking;
	private static boolean flagTriggered;
	/**
	 * Both flags are handled ahead of any stage script once the delay has run out.
	 */
	private static boolean confirmPending = false;
	private static boolean gameOverPending = false;
	/**
	 * Index into activeUnits of the unit acting in the computer turn. It wraps to 0 after the last
	 * unit.
	 */
	private static byte effectType;
	/**
	 * Ticks to wait before the next computer step, counted down like delayTimer.
	 */
	private static int actionCount;
	/**
	 * Step 0 to 6 of the acting computer unit's plan.
	 */
	private static byte actionIndex;
	/**
	 * Destination tile chosen for a computer unit, -1 for none. Step 2 moves the unit only when
	 * both are non-negative.
	 */
	private static int targetGridX = -1;
	private static int targetGridY = -1;
	public static Command okCommand;
	public static Command cancelCommand;

	/**
	 * The chains of consumeKey checks are ordered, so the first check that returns true decides
	 * the branch.
	 */
	private void updateGame() {
		// an open text page scrolls in first, then FIRE pages through it
		if (Unit.textShowing) {
			if (scrollY > 0) {
				if ((scrollY -= 5) < 0) {
					scrollY = 0;
				}
				return;
			}
			if (consumeKey(16)) {
				// With five pages, firstRow goes 0, 2, 4, and the next FIRE closes the text
				// because 4 + 2 >= 5.
				if (firstRow + 2 >= Text.pages.length) {
					Unit.textShowing = false;
					// The keys are cleared so the press that closed the text is not seen by the
					// logic below on the next tick.
					clearKeys();
					return;
				}
				firstRow += 2;
			}
			return;
		}

		// When processEventQueue reports true, the whole tick ends here.
		if (processEventQueue()) {
			return;
		}
		// A waiting popup or alert blocks everything below, including player input.
		if (Hud.popups.size() > 0) {
			return;
		}
		if (Hud.alerts.size() > 0) {
			return;
		}

		if (blinking) {
			flashTimer++;
			// FIRE is read only after flagTriggered; setting the timer to 50 shortens the
			// remaining blink to ten ticks.
			if (flagTriggered && consumeKey(16)) {
				flashTimer = 50;
				flagTriggered = false;
			}
			if (flashTimer >= 60) {
				blinking = false;
				flashTimer = 0;
			}
			return;
		}

		// scripted events of the current stage
		if ((delayTimer <= 0 || --delayTimer <= 0) && (!clipActive && animFrame2 != -1) && Unit.phase != 18) {
			// Clearing a stage removes every unit not on side 0, adds 1000 funds and resets state.
			// The next stage opens with state 8 if it is stage 10, otherwise 9. From stage 6
			// without the hint, gameState2 goes 6, 7, 8.
			if (confirmPending) {
				if (gameState2 == 6 && !hintShown) {
					gameState2++;
				}
				gameState2++;
				Unit.setAiTurn(false);
				// The loop runs backward because removeElement shifts later elements down, and a
				// forward loop would skip the one after each removal.
				for (int i = Unit.units.size() - 1; i >= 0; i--) {
					Unit unit = (Unit) Unit.units.elementAt(i);
					if (unit.side != 0) {
						Unit.units.removeElement(unit);
					}
				}
				Unit.refreshVisibility();
				Unit.funds += 1000;
				resetState();
				if (gameState2 == 10) {
					setState((byte) 8);
				} else {
					setState((byte) 9);
				}
				confirmPending = false;
			} else if (gameOverPending) {
				resetGame();
				gameOverPending = false;
				setState((byte) 24);
			} else if (gameState2 == 0) {
				// Steps that show text advance at once. Steps that wait (scrolls, moves, all units
				// done) advance only when their helper returns true, so they repeat every tick
				// until then.
				switch (animFrame2) {
					case 0:
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 1:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						Unit.selectUnit(Unit.getUnit(0));
						delayTimer = 10;
						animFrame2++;
						break;
					case 3:
						showUnitInfo(0, 0);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(1, 1);
						animFrame2++;
						break;
					case 5:
						showUnitInfo(2, 2);
						animFrame2++;
						break;
					case 6:
						// The vibration is followed by a 20-tick pause before the next step.
						startVibrate(400);
						delayTimer = 20;
						animFrame2++;
						break;
					case 7:
						showUnitInfo(0, 3);
						animFrame2++;
						break;
					case 8: {
						int team = Unit.units.size();
						// Every side-2 unit gets a type-4 Hud effect, which is queued in
						// Hud.effects.
						for (int effectIndex = 0; effectIndex < team; effectIndex++) {
							Unit localTarget = (Unit) Unit.units.elementAt(effectIndex);
							if (localTarget.side == 2) {
								Hud effect = new Hud((byte) 4, 0, 3, localTarget);
								Hud.effects.addElement(effect);
							}
						}
						delayTimer = 10;
						animFrame2++;
						break;
					}
					case 9:
						showUnitInfo(2, 4);
						animFrame2++;
						break;
					case 10:
						showUnitInfo(96, 5);
						animFrame2++;
						break;
					case 11:
						showUnitInfo(0, 6);
						animFrame2++;
						break;
					case 12:
						showUnitInfo(3, 7);
						animFrame2++;
						break;
					case 13:
						showUnitInfo(1, 8);
						animFrame2++;
						break;
					case 14:
						startMessage();
						animFrame2++;
						break;
					case 15:
						openMenuScreen();
						Hud.showIcon(0);
						animFrame2++;
						break;
					case 16:
						// This check pattern ends most stage scripts: when hasMissingUnit returns
						// true the turn is ended through handleEndTurn, otherwise the script waits
						// for allUnitsDone.
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else {
							if (allUnitsDone()) {
								delayTimer = 10;
								animFrame2++;
							}
						}
						break;
					case 17:
						showUnitInfo(0, 11);
						animFrame2++;
						break;
					case 18:
						showUnitInfo(2, 12);
						animFrame2++;
						break;
					// showWarning does not advance animFrame2, so this step runs again on every
					// tick that reaches the script.
					case 19:
						showWarning();
						break;
					default:
						break;
				}
			} else if (gameState2 == 1) {
				switch (animFrame2) {
					case 0:
						showUnitInfo(4, 14);
						animFrame2++;
						break;
					case 1:
						showUnitInfo(5, 15);
						animFrame2++;
						break;
					case 2: {
						// Moves toward the tile of unit 0 at speed 10, repeating until the move
						// reports it has arrived.
						boolean reachedTarget = moveUnitToward(
								Unit.getUnit(0).tileX,
								Unit.getUnit(0).tileY,
								10, false);
						if (reachedTarget) {
							animFrame2++;
						}
						break;
					}
					case 3:
						showUnitInfo(0, 16);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(4, 17);
						animFrame2++;
						break;
					case 5: {
						boolean reachedTarget = moveUnitToward(
								Unit.getUnit(97).tileX,
								Unit.getUnit(97).tileY,
								10, false);
						if (reachedTarget) {
							animFrame2++;
						}
						break;
					}
					case 6:
						showUnitInfo(97, 18);
						animFrame2++;
						break;
					case 7:
						showUnitInfo(71, 19);
						// The path is only planned here. The next step runs it tick by tick
						// through moveUnitTo and then marks unit 71 as not ready.
						planMovePath(71, 8, 19);
						animFrame2++;
						break;
					case 8:
						if (moveUnitTo(71)) {
							Unit.getUnit(71).ready = false;
							delayTimer = 15;
							animFrame2++;
						}
						break;
					case 9:
						Unit.selectUnit(Unit.getUnit(0));
						startMessage();
						animFrame2++;
						break;
					case 10:
						openMenuScreen();
						animFrame2++;
						break;
					case 11:
						// Unlike the other stages, this one ends on isUnitMissing(97) instead of
						// allUnitsDone.
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else if (isUnitMissing(97)) {
							showWarning();
						}
						break;
					default:
						break;
				}
			} else if (gameState2 == 2) {
				switch (animFrame2) {
					case 0:
						// These run on every tick until the forward scroll finishes, so ready is
						// cleared again each time.
						Unit.getUnit(0).ready = false;
						Unit.getUnit(1).ready = false;
						Unit.getUnit(2).ready = false;
						Unit.getUnit(3).ready = false;
						Unit.getUnit(4).ready = false;
						Unit.getUnit(5).ready = false;
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 1:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						showUnitInfo(6, 29);
						animFrame2++;
						break;
					case 3:
						showUnitInfo(50, 30);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(6, 31);
						animFrame2++;
						break;
					case 5:
						showUnitInfo(50, 32);
						animFrame2++;
						break;
					case 6:
						showUnitInfo(54, 33);
						animFrame2++;
						break;
					case 7:
						showUnitInfo(50, 34);
						animFrame2++;
						break;
					case 8:
						showUnitInfo(54, 35);
						animFrame2++;
						break;
					case 9:
						// Adds the same Hud effect to units 0 to 5, which the previous step had
						// made not ready.
						Hud.addEffect(0, 3, Unit.getUnit(0));
						Hud.addEffect(0, 3, Unit.getUnit(1));
						Hud.addEffect(0, 3, Unit.getUnit(2));
						Hud.addEffect(0, 3, Unit.getUnit(3));
						Hud.addEffect(0, 3, Unit.getUnit(4));
						Hud.addEffect(0, 3, Unit.getUnit(5));
						delayTimer = 10;
						animFrame2++;
						break;
					case 10:
						showUnitInfo(0, 36);
						animFrame2++;
						break;
					case 11:
						startMessage();
						animFrame2++;
						break;
					case 12:
						openMenuScreen();
						animFrame2++;
						break;
					case 13:
						// The second argument differs by stage (here 6, in stage 4 it is 7, in
						// stage 6 it is 8), while -1 is passed elsewhere.
						if (hasMissingUnit(0, 6, -1)) {
							handleEndTurn();
						} else {
							if (allUnitsDone()) {
								delayTimer = 10;
								animFrame2++;
							}
						}
						break;
					case 14:
						showUnitInfo(6, 37);
						animFrame2++;
						break;
					case 15:
						showUnitInfo(0, 38);
						animFrame2++;
						break;
					case 16:
						showUnitInfo(6, 39);
						animFrame2++;
						break;
					case 17:
						showUnitInfo(0, 40);
						animFrame2++;
						break;
					case 18:
						showWarning();
						break;
					default:
						break;
				}
			} else if (gameState2 == 3) {
				switch (animFrame2) {
					case 0:
						showUnitInfo(2, 47);
						animFrame2++;
						break;
					case 1:
						startVibrate(400);
						delayTimer = 20;
						animFrame2++;
						break;
					case 2: {
						int team = Unit.units.size();
						for (int effectIndex = 0; effectIndex < team; effectIndex++) {
							Unit u = (Unit) Unit.units.elementAt(effectIndex);
							// Makes every side-2 unit ready after the vibration pause.
							if (u.side == 2) {
								u.ready = true;
							}
						}
						animFrame2++;
						break;
					}
					case 3:
						showUnitInfo(0, 48);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(6, 49);
						animFrame2++;
						break;
					case 5:
						showUnitInfo(110, 50);
						animFrame2++;
						break;
					case 6:
						showUnitInfo(0, 51);
						animFrame2++;
						break;
					case 7:
						showUnitInfo(110, 52);
						animFrame2++;
						break;
					case 8:
						showUnitInfo(0, 53);
						animFrame2++;
						break;
					case 9:
						startMessage();
						animFrame2++;
						break;
					case 10:
						openMenuScreen();
						animFrame2++;
						break;
					case 11:
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else {
							if (allUnitsDone()) {
								delayTimer = 20;
								animFrame2++;
							}
						}
						break;
					case 12:
						showUnitInfo(0, 56);
						animFrame2++;
						break;
					case 13:
						showUnitInfo(6, 57);
						animFrame2++;
						break;
					case 14:
						showUnitInfo(0, 58);
						animFrame2++;
						break;
					case 15:
						showWarning();
						break;
					default:
						break;
				}
			} else if (gameState2 == 4) {
				switch (animFrame2) {
					case 0:
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 1:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						Unit.selectUnit(Unit.getUnit(0));
						delayTimer = 10;
						animFrame2++;
						break;
					case 3:
						showUnitInfo(6, 59);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(0, 60);
						animFrame2++;
						break;
					case 5:
						// The first argument is a unit number in the same form getUnit takes;
						// phase 16 passes a unit's kind here.
						setUnitPosition(0, 10, 3);
						setUnitPosition(2, 8, 3);
						setUnitPosition(6, 9, 3);
						animFrame2++;
						break;
					case 6:
						Unit.selectUnit(Unit.getUnit(6));
						delayTimer = 10;
						animFrame2++;
						break;
					case 7:
						showUnitInfo(6, 61);
						animFrame2++;
						break;
					case 8:
						showUnitInfo(0, 62);
						delayTimer = 10;
						animFrame2++;
						break;
					case 9:
						setUnitPosition(0, 10, 9);
						setUnitPosition(2, 8, 9);
						setUnitPosition(6, 9, 9);
						setUnitPosition(7, 11, 9);
						animFrame2++;
						break;
					case 10:
						showUnitInfo(7, 63);
						animFrame2++;
						break;
					case 11: {
						int team = Unit.units.size();
						for (int effectIndex = 0; effectIndex < team; effectIndex++) {
							Unit u = (Unit) Unit.units.elementAt(effectIndex);
							// Kinds 70 and 71 stay inactive while every other side-2 unit becomes
							// ready.
							if (u.side == 2 && u.kind != 70 && u.kind != 71) {
								u.ready = true;
							}
						}
						delayTimer = 10;
						animFrame2++;
						break;
					}
					case 12:
						showUnitInfo(98, 64);
						animFrame2++;
						break;
					case 13:
						showUnitInfo(0, 65);
						animFrame2++;
						break;
					case 14: {
						// Scrolls or moves toward the literal tile (1, 19) rather than toward a
						// unit.
						boolean reachedTarget = moveUnitToward(1, 19, 10, true);
						if (reachedTarget) {
							delayTimer = 20;
							animFrame2++;
						}
						break;
					}
					case 15:
						startMessage();
						animFrame2++;
						break;
					case 16:
						openMenuScreen();
						animFrame2++;
						break;
					case 17: {
						// The turn ends through handleEndTurn; otherwise the warning appears once
						// all units are done, or earlier when unit 0 stands on (1, 19) and
						// canAct(7) holds.
						if (hasMissingUnit(0, 7, -1)) {
							handleEndTurn();
							break;
						}
						if (!allUnitsDone()) {
							Unit leader = Unit.getUnit(0);
							if (!(leader != null && leader.tileX == 1 && leader.tileY == 19
									&& leader.canAct((byte) 7))) {
								break;
							}
						}
						showWarning();
						break;
					}
					default:
						break;
				}
			} else if (gameState2 == 5) {
				switch (animFrame2) {
					case 0:
						showUnitInfo(4, 68);
						animFrame2++;
						break;
					case 1:
						showUnitInfo(2, 69);
						animFrame2++;
						break;
					case 2:
						showUnitInfo(0, 70);
						animFrame2++;
						break;
					case 3:
						showUnitInfo(7, 71);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(0, 72);
						animFrame2++;
						break;
					case 5: {
						Unit.getUnit(1).ready = false;
						Unit.getUnit(2).ready = false;
						Unit.getUnit(3).ready = false;
						Unit.getUnit(4).ready = false;
						Unit.getUnit(5).ready = false;
						Unit.getUnit(6).ready = false;
						Unit.getUnit(7).ready = false;
						setUnitPosition(1, 7, 11);
						setUnitPosition(2, 6, 10);
						setUnitPosition(3, 8, 10);
						setUnitPosition(4, 5, 4);
						setUnitPosition(5, 5, 5);
						setUnitPosition(6, 9, 4);
						setUnitPosition(7, 9, 5);
						int team = Unit.units.size();
						for (int effectIndex = 0; effectIndex < team; effectIndex++) {
							Unit u = (Unit) Unit.units.elementAt(effectIndex);
							// Kinds 26 to 33 stay inactive; those are the units placed as stage-5
							// reinforcements at the end of the enemy turn.
							if (u.side == 2 && (u.kind < 26 || u.kind > 33)) {
								u.ready = true;
							}
						}
						planMovePath(0, 7, 10);
						delayTimer = 10;
						animFrame2++;
						break;
					}
					// Each of the following steps waits for one planned move to finish and then
					// plans the next unit's move, so the units walk one after another.
					case 6:
						if (moveUnitTo(0)) {
							planMovePath(98, 7, 7);
							animFrame2++;
						}
						break;
					case 7:
						showUnitInfo(0, 73);
						animFrame2++;
						break;
					case 8:
						if (moveUnitTo(98)) {
							planMovePath(20, 6, 7);
							animFrame2++;
						}
						break;
					case 9:
						if (moveUnitTo(20)) {
							planMovePath(21, 8, 7);
							animFrame2++;
						}
						break;
					case 10:
						if (moveUnitTo(21)) {
							planMovePath(24, 7, 6);
							animFrame2++;
						}
						break;
					case 11:
						if (moveUnitTo(24)) {
							planMovePath(22, 7, 8);
							animFrame2++;
						}
						break;
					case 12:
						if (moveUnitTo(22)) {
							animFrame2++;
						}
						break;
					case 13:
						showUnitInfo(98, 74);
						animFrame2++;
						break;
					case 14:
						showUnitInfo(0, 75);
						animFrame2++;
						break;
					case 15:
						Hud.addEffect(0, 3, Unit.getUnit(1));
						Hud.addEffect(0, 3, Unit.getUnit(2));
						Hud.addEffect(0, 3, Unit.getUnit(3));
						Hud.addEffect(0, 3, Unit.getUnit(4));
						Hud.addEffect(0, 3, Unit.getUnit(5));
						Hud.addEffect(0, 3, Unit.getUnit(6));
						Hud.addEffect(0, 3, Unit.getUnit(7));
						delayTimer = 10;
						animFrame2++;
						break;
					case 16:
						showUnitInfo(98, 76);
						animFrame2++;
						break;
					case 17:
						startMessage();
						animFrame2++;
						break;
					case 18:
						openMenuScreen();
						animFrame2++;
						break;
					case 19: {
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
							break;
						}
						Unit leader = Unit.getUnit(0);
						// && binds tighter than ||, so this holds when unit 0 is at row 15 or
						// below, passes canAct(7) and unit 98 is missing, or when allUnitsDone is
						// true on its own.
						if ((leader != null && leader.tileY >= 15 && leader.canAct((byte) 7)) && isUnitMissing(98)
								|| allUnitsDone()) {
							delayTimer = 5;
							animFrame2++;
						}
						break;
					}
					case 20:
						showUnitInfo(0, 77);
						animFrame2++;
						break;
					case 21:
						showWarning();
						break;
					default:
						break;
				}
			} else if (gameState2 == 6) {
				switch (animFrame2) {
					case 0:
						// Units 0 to 7 are held inactive while the scrolls and the entrance move
						// run, and step 5 makes them ready again.
						for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
							Unit.getUnit(effectIndex).ready = false;
						}
						animFrame2++;
						break;
					case 1:
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 3:
						showUnitInfo(10, 80);
						animFrame2++;
						break;
					case 4:
						showUnitInfo(11, 81);
						animFrame2++;
						break;
					case 5: {
						boolean reachedTarget = moveUnitToward(7, 18, 10, true);
						if (reachedTarget) {
							for (int effectIndex = 0; effectIndex < 8; effectIndex++) {
								Unit.getUnit(effectIndex).ready = true;
							}
							delayTimer = 20;
							animFrame2++;
						}
						break;
					}
					case 6:
						showUnitInfo(12, 82);
						animFrame2++;
						break;
					case 7:
						showUnitInfo(8, 83);
						animFrame2++;
						break;
					case 8:
						showUnitInfo(8, 84);
						animFrame2++;
						break;
					case 9:
						showUnitInfo(31, 85);
						animFrame2++;
						break;
					case 10:
						showUnitInfo(8, 86);
						animFrame2++;
						break;
					case 11:
						// A scripted attack of unit 8 on unit 31. The selection and target are set
						// first because runCombat receives them from there.
						Unit.selectedUnit = Unit.getUnit(8);
						Unit.selectedUnit.target = Unit.getUnit(31);
						runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
						animFrame2++;
						break;
					case 12:
						Unit.getUnit(8).setStance((byte) 7);
						showUnitInfo(0, 88);
						animFrame2++;
						break;
					case 13:
						startMessage();
						animFrame2++;
						break;
					case 14:
						openMenuScreen();
						animFrame2++;
						break;
					case 15:
						if (hasMissingUnit(0, 8, -1)) {
							handleEndTurn();
						} else {
							if (allUnitsDone()) {
								showWarning();
							}
						}
						break;
					default:
						break;
				}
			} else if (gameState2 == 7) {
				switch (animFrame2) {
					case 0:
						showUnitInfo(24, 89);
						animFrame2++;
						break;
					case 1:
						showUnitInfo(0, 90);
						animFrame2++;
						break;
					case 2:
						showUnitInfo(24, 91);
						animFrame2++;
						break;
					case 3:
						showUnitInfo(0, 92);
						animFrame2++;
						break;
					case 4:
						startMessage();
						animFrame2++;
						break;
					case 5:
						openMenuScreen();
						animFrame2++;
						break;
					case 6:
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else {
							if (allUnitsDone()) {
								showWarning();
							}
						}
						break;
					default:
						break;
				}
			} else if (gameState2 == 8) {
				switch (animFrame2) {
					case 0:
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 1:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						showUnitInfo(0, 94);
						animFrame2++;
						break;
					case 3:
						showUnitInfo(100, 95);
						animFrame2++;
						break;
					case 4:
						startMessage();
						animFrame2++;
						break;
					case 5:
						openMenuScreen();
						animFrame2++;
						break;
					case 6:
						// In stage 8, a difficulty above 20 ends the turn regardless of the units.
						if (difficulty > 20 || hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else {
							if (isUnitMissing(100)) {
								delayTimer = 5;
								animFrame2++;
							}
						}
						break;
					case 7:
						showUnitInfo(0, 98);
						animFrame2++;
						break;
					case 8:
						showWarning();
						break;
					default:
						break;
				}
			} else if (gameState2 == 9) {
				switch (animFrame2) {
					case 0:
						if (clampScrollForward(8)) {
							animFrame2++;
						}
						break;
					case 1:
						if (clampScrollBackward(8)) {
							animFrame2++;
						}
						break;
					case 2:
						showUnitInfo(100, 99);
						animFrame2++;
						break;
					case 3:
						startMessage();
						animFrame2++;
						break;
					case 4:
						openMenuScreen();
						animFrame2++;
						break;
					case 5:
						if (hasMissingUnit(0, -1, -1)) {
							handleEndTurn();
						} else {
							if (isUnitMissing(100)) {
								showWarning();
							}
						}
						break;
					default:
						break;
				}
			}
		}

		if (selectedIndex2 != -1) {
			// Tip 3 would load text 282 and wrap it to width 118 at the default screen size.
			// Without firstRun the tip is dropped.
			if (firstRun) {
				Unit.pendingText = null;
				setViewOffset(0, lineHeight);
				String msg = Text.getText(279 + selectedIndex2, true);
				setTextBlock(msg, screenWidth - 10, 0, 0, 2);
				Unit.textShowing = true;
			}
			selectedIndex2 = -1;
		}

		if (!canSelect)
			return;
		if (Unit.textShowing)
			return;
		// Phase 0 is the map view. The isPressed checks only raise Hud icons and do not change
		// state.
		if (Unit.phase == 0) {
			if (Hud.isPressed(6))
				Hud.showIcon(7);
			if (Hud.isPressed(5))
				Hud.showIcon(6);
			if (Hud.isPressed(2))
				Hud.showIcon(5);
			// computer-controlled turn: one step of the current unit's plan per tick
			if (mode == 2) {
				// The same countdown as delayTimer: with actionCount = 2 the next step runs on the
				// second tick.
				if (actionCount <= 0 || --actionCount <= 0) {
					switch (actionIndex) {
						// Picks the unit at effectType. A unit with phaseOrder 3 skips straight to
						// step 6 and does nothing this turn. An empty list ends the turn through
						// phase 13.
						case 0:
							if (activeUnits.size() <= 0) {
								setGameState((byte) 13);
								actionIndex = 0;
								break;
							} else {
								Unit.selectedUnit = (Unit) activeUnits.elementAt(effectType);
								Unit.selectUnit(Unit.selectedUnit);
								actionCount = 2;
							}
							actionIndex++;
							if (Unit.selectedUnit.phaseOrder == 3) {
								actionCount = 2;
								actionIndex = 6;
							}
							break;
						// Builds the reach grid. A phaseOrder-2 unit seeds only its own tile and
						// marks its attack range from there. Other units flood-fill their movement
						// (radius + 1) and then mark attack range from every reachable tile they
						// can step on.
						case 1: {
							Unit filler = Unit.selectedUnit;
							filler.target = null;
							clearDistances(Unit.moveGrid, 0);
							byte[][] fillgrid = Unit.moveGrid;
							int moveRangeX = Unit.rangeX(filler.unitClass);
							int moveRangeY = Unit.rangeY(filler.unitClass);
							if (filler.phaseOrder == 2) {
								fillgrid[filler.tileY][filler.tileX] = filler.radius;
								markRange(fillgrid, filler.tileX, filler.tileY,
										moveRangeX, moveRangeY);
							} else {
								floodFill(fillgrid, filler.tileX, filler.tileY,
										filler.radius + 1, -1,
										filler.terrain, false);
								for (int xx = 0; xx < selectedY; xx++) {
									for (int yy = 0; yy < mapRows; yy++) {
										if (fillgrid[yy][xx] > 0 && fillgrid[yy][xx] != 127
												&& canStepTo(xx, yy)) {
											markRange(fillgrid, xx, yy,
													moveRangeX, moveRangeY);
										}
									}
								}
							}
							Vector foes = findTargets(filler, true);
							Vector friends = findTargets(filler, false);
							// A type-2 unit targets a friend: a kind-100 friend wins at once,
							// otherwise the one with the smallest dist among friends of another
							// kind whose dist differs from baseDist.
							if (filler.getType() == 2) {
								int bestDist = 10000;
								int count = friends.size();
								for (int j1 = 0; j1 < count; j1++) {
									Unit other = (Unit) friends.elementAt(j1);
									if (other.kind != filler.kind && other.dist != other.baseDist) {
										if (other.kind == 100) {
											filler.target = other;
											break;
										}
										if (other.dist < bestDist) {
											bestDist = other.dist;
											filler.target = other;
										}
									}
								}
							} else {
								// Other units take the foe on a positive grid cell with the lowest
								// pathCost. A stunned unit picks no foe here.
								int bestCost = 10000;
								if (!filler.isStunned()) {
									int count = foes.size();
									for (int j1 = 0; j1 < count; j1++) {
										Unit other = (Unit) foes.elementAt(j1);
										int totalCost;
										if (Unit.moveGrid[other.tileY][other.tileX] > 0
												&& (totalCost = Unit.pathCost(other)) < bestCost) {
											bestCost = totalCost;
											filler.target = other;
										}
									}
								}
							}
							// Cells at 127 are reset to 0 once targeting is done, so the later
							// steps see only the other positive cells as reachable.
							byte[][] cleared = Unit.moveGrid;
							for (int yy = 0; yy < mapRows; yy++) {
								for (int xx = 0; xx < selectedY; xx++) {
									if (cleared[yy][xx] == 127) {
										cleared[yy][xx] = 0;
									}
								}
							}
							// A phaseOrder-2 unit does not move: actionIndex goes 1 + 2 = 3, then
							// the increment below makes it 4, the attack step. It waits 6 ticks
							// only if it has a target.
							if (filler.phaseOrder == 2) {
								clearDistances(Unit.moveGrid, 0);
								actionIndex += 2;
								if (filler.target != null) {
									actionCount = 6;
								}
							} else if (filler.target == null && filler.getType() != 2 && !filler.isStunned()) {
								// Only phaseOrder 0 units go looking for a foe; the rest clear the
								// grid, so step 2 finds no reachable tile and they end at step 6.
								if (filler.phaseOrder != 0 || filler.getType() == 2 || filler.isStunned()) {
									clearDistances(Unit.moveGrid, 0);
								} else {
									// no target in reach: head for the tile closest to the nearest foe
									int bestDist = 10000;
									int count = foes.size();
									for (int ax = 0; ax < count; ax++) {
										Unit target = (Unit) foes.elementAt(ax);
										int dist = Math.abs(target.tileX - filler.tileX)
												+ Math.abs(target.tileY - filler.tileY);
										if (dist < bestDist) {
											bestDist = dist;
											filler.target = target;
										}
									}
									if (filler.target != null) {
										targetGridX = -1;
										targetGridY = -1;
										int bestTile = 10000;
										// Scans columns outer and rows inner for the reachable
										// tile (own tile or steppable) nearest the foe by
										// Manhattan distance. Strict < keeps the first tie: with
										// the foe at (10, 4), tile (6, 4) at distance 4 beats (7,
										// 3) at distance 4 because column 6 is scanned first.
										for (int xx = 0; xx < selectedY; xx++) {
											for (int yy = 0; yy < mapRows; yy++) {
												int tileDist;
												if (Unit.moveGrid[yy][xx] > 0
														&& (Unit.selectedUnit.tileX == xx && Unit.selectedUnit.tileY == yy
																|| canStepTo(xx, yy))
														&& (tileDist = Math.abs(filler.target.tileX - xx)
																+ Math.abs(filler.target.tileY - yy)) < bestTile) {
													bestTile = tileDist;
													targetGridX = xx;
													targetGridY = yy;
												}
											}
										}
										// The target is dropped after choosing the tile, so after
										// moving, step 3 sends the unit to step 6 with no attack.
										filler.target = null;
										actionCount = 6;
									}
								}
							} else {
								targetGridX = -1;
								targetGridY = -1;
								// The unit stands on a steppable tile whose Manhattan distance to
								// the target lies between rangeX and rangeY and which has the
								// highest attackScore. With range 1 to 1 and the target at (5, 5),
								// only (4, 5), (6, 5), (5, 4) and (5, 6) qualify. With no target,
								// every steppable tile competes, and a score must exceed -6666.
								int minRange = Unit.rangeX(filler.unitClass);
								int maxRange = Unit.rangeY(filler.unitClass);
								int bestScore = -6666;
								for (int yy = 0; yy < mapRows; yy++) {
									for (int xx = 0; xx < selectedY; xx++) {
										int dist;
										int score;
										if (canStepTo(xx, yy)
												&& (filler.target == null
														|| (dist = Math.abs(xx - filler.target.tileX)
																+ Math.abs(yy - filler.target.tileY)) <= maxRange
																&& dist >= minRange)
												&& (score = Unit.attackScore(filler, xx, yy)) > bestScore) {
											bestScore = score;
											targetGridX = xx;
											targetGridY = yy;
										}
									}
								}
								new StringBuffer().append("target_gx=").append(targetGridX).toString();
								new StringBuffer().append("target_gy=").append(targetGridY).toString();
								actionCount = 6;
							}
							actionIndex++;
							break;
						}
						case 2:
							// The grid check fails whenever step 1 cleared the grid, so such units
							// skip moving and finish at step 6 after 2 ticks.
							if (targetGridX >= 0 && targetGridY >= 0 && Unit.moveGrid[targetGridY][targetGridX] > 0) {
								Unit.centerOn(targetGridX, targetGridY);
								eventQueue = findPath(Unit.selectedUnit.tileX, Unit.selectedUnit.tileY,
										targetGridX, targetGridY);
								actionCount = 10;
								actionIndex++;
								break;
							}
							actionCount = 2;
							actionIndex = 6;
							break;
						case 3: {
							// Both the logical path and the sprite slide must finish before this
							// step advances, so it repeats each tick until then.
							boolean reachedTarget = moveAlongPath(Unit.selectedUnit, eventQueue);
							boolean shifted = moveTowardTile(Unit.selectedUnit,
									Unit.selectedUnit.tileX, Unit.selectedUnit.tileY);
							if (reachedTarget && shifted) {
								clearDistances(Unit.moveGrid, 0);
								actionCount = 5;
								actionIndex++;
								// A stunned unit does not attack its target. Its targets are
								// handed to prepareTargets when any exist, and it finishes at step
								// 6.
								if (Unit.selectedUnit.isStunned()) {
									if (Unit.hasAnyTarget()) {
										messages = findTargets(Unit.selectedUnit, true);
										prepareTargets(Unit.selectedUnit, messages);
									}
									actionCount = 4;
									actionIndex = 6;
									break;
								}
								if (Unit.selectedUnit.target == null) {
									actionCount = 6;
									actionIndex = 6;
								}
							}
							break;
						}
						case 4:
							if (Unit.selectedUnit.target == null) {
								actionCount = 4;
								actionIndex = 6;
								break;
							}
							// Selects the target for 10 ticks with awaitingTarget set, before step
							// 5 acts on it.
							awaitingTarget = true;
							Unit.selectUnit(Unit.selectedUnit.target);
							actionCount = 10;
							actionIndex++;
							break;
						case 5:
							awaitingTarget = false;
							// Units that can move take the selectNextUnit2 route toward the target
							// tile. Others fight through runCombat, after switching to state 19 in
							// autoMode.
							if (Unit.selectedUnit.canMove()) {
								messages = selectNextUnit2(Unit.selectedUnit,
										Unit.selectedUnit.target.tileX, Unit.selectedUnit.target.tileY);
								prepareTargets(Unit.selectedUnit, messages);
							} else {
								if (autoMode) {
									setState((byte) 19);
									clearAutoPlan();
								}
								runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
							}
							actionCount = 4;
							actionIndex++;
							break;
						case 6:
							actionCount = 2;
							Unit.selectedUnit.setAction((byte) 7);
							targetGridX = -1;
							targetGridY = -1;
							actionIndex = 0;
							// After the last unit, effectType wraps to 0, the turn passes to phase
							// 13, and any stage reinforcements are placed before visibility is
							// refreshed.
							if (++effectType == activeUnits.size()) {
								effectType = 0;
								actionCount = 0;
								setGameState((byte) 13);
								// reinforcements that enter at the end of the enemy turn
								if (gameState2 == 1) {
									// Difficulty acts here as the count of phase-13 passes, so
									// each placement happens on one or a few fixed turns only.
									if (difficulty >= 6 && difficulty <= 8) {
										Unit.placeUnit(Unit.getUnit(70), 5, 19);
										Unit.placeUnit(Unit.getUnit(70), 14, 19);
										if (difficulty == 6) {
											Hud.spawnEffect(74, 25, -1);
											Hud.spawnEffect(97, 26, -1);
										}
									}
								} else if (gameState2 == 2) {
									if (difficulty == 4) {
										Hud.addEffect(0, 6, Unit.getUnit(100));
										Hud.spawnEffect(100, 41, -1);
									}
									if (difficulty == 8) {
										Hud.addEffect(0, 6, Unit.getUnit(70));
										Hud.addEffect(0, 6, Unit.getUnit(71));
										Hud.addEffect(0, 6, Unit.getUnit(72));
										Hud.spawnEffect(70, 44, -1);
										Hud.spawnEffect(100, 45, -1);
										Hud.removeEffect(0, 3, Unit.getUnit(100));
									}
								} else if (gameState2 == 4) {
									if (difficulty == 3 || difficulty == 4) {
										Unit.placeUnit(Unit.getUnit(70), 8, 19);
										Unit.placeUnit(Unit.getUnit(70), 9, 19);
									}
								} else if (gameState2 == 5) {
									if (difficulty == 2 || difficulty == 4 || difficulty == 6) {
										Unit.placeUnit(Unit.getUnit(26), 8, 1);
										Unit.placeUnit(Unit.getUnit(27), 8, 2);
										Unit.placeUnit(Unit.getUnit(28), 6, 2);
										Unit.placeUnit(Unit.getUnit(29), 5, 2);
										Unit.placeUnit(Unit.getUnit(30), 5, 14);
										Unit.placeUnit(Unit.getUnit(31), 6, 14);
										Unit.placeUnit(Unit.getUnit(32), 7, 14);
										Unit.placeUnit(Unit.getUnit(33), 8, 14);
									}
								} else if (gameState2 == 6) {
									if (difficulty >= 1 && difficulty <= 2) {
										Unit.placeUnit(Unit.getUnit(70), 19, 15);
										Unit.placeUnit(Unit.getUnit(71), 19, 16);
										Unit.placeUnit(Unit.getUnit(72), 19, 17);
									}
								} else if (gameState2 == 9 && difficulty >= 10) {
									// Each of the four corner tiles gets a unit whose number is
									// drawn from randomInt within the given bounds.
									Unit.placeUnit(Unit.getUnit(randomInt(20, 47)), 1, 1);
									Unit.placeUnit(Unit.getUnit(randomInt(50, 58)), 1, 2);
									Unit.placeUnit(Unit.getUnit(randomInt(20, 47)), 18, 1);
									Unit.placeUnit(Unit.getUnit(randomInt(50, 58)), 18, 2);
								}
								Unit.refreshVisibility();
								Unit.clearSelection();
							}
							break;
						default:
							break;
					}
				}
				// The cursor selection follows the acting unit on every tick of the computer turn,
				// including waiting ticks.
				moveSelection(Unit.cursorTileX(), Unit.cursorTileY());
				return;
			}
			boolean canAct = true;
			// If every ready side-0 unit with status 0 passes canAct(7), the player's turn ends
			// automatically; this includes the case of no such units. Units that pass are flagged
			// on the Hud.
			int team = Unit.units.size();
			for (int effectIndex = 0; effectIndex < team; effectIndex++) {
				Unit u = (Unit) Unit.units.elementAt(effectIndex);
				if (u.status == 0 && u.ready && u.side == 0) {
					if (!u.canAct((byte) 7)) {
						canAct = false;
					} else {
						if (!isRoad(u.tileX, u.tileY)) {
							// A one-time message when a unit rests on (13, 19) during stage 6.
							if (u.tileX == 13 && u.tileY == 19 && (!hintShown && gameState2 == 6)) {
								hintShown = true;
								Hud.showMessage(6, Text.get(82), 2, 0, 16776960, 16776960);
							}
							Hud.flagUnit(u);
						} else if (!Hud.markTile(u.tileX, u.tileY, true)) {
							Hud.flagUnit(u);
						}
						Hud.showIcon(2);
					}
				}
			}
			if (canAct) {
				setGameState((byte) 13);
				Hud.showIcon(4);
				return;
			}
			boolean selected = false;
			// altPressed reflects the cursor tile as of the end of the previous tick. FIRE on an
			// empty tile opens the menu (phase 1), and on a unit it selects that unit. Key 1024
			// always opens the menu.
			if (consumeKey(16)) {
				if (!altPressed) {
					setGameState((byte) 1);
				} else {
					Unit.selectedUnit = Unit.getUnitAt(Unit.cursor.tileX, Unit.cursor.tileY);
					selected = true;
				}
			} else if (consumeKey(1024)) {
				setGameState((byte) 1);
			} else if (consumeKey(524288)) {
				if (altPressed) {
					Unit.selectedUnit = Unit.getUnitAt(Unit.cursor.tileX, Unit.cursor.tileY);
					setState((byte) 17);
				}
			} else if (consumeKey(262144)) {
				setGameState2(true);
			}
			// A selected unit that fails canAct(7) gets its movement flood-filled from the cursor
			// tile and enters destination choice (phase 10).
			if (selected && !Unit.selectedUnit.canAct((byte) 7)) {
				Hud.showIcon(1);
				clearDistances(Unit.moveGrid, 0);
				floodFill(Unit.moveGrid, Unit.cursor.tileX, Unit.cursor.tileY, Unit.selectedUnit.radius + 1, -1,
						Unit.selectedUnit.terrain, false);
				setGameState((byte) 10);
			}
		} else if (Unit.phase == 13) {
			// Ends a turn and returns to phase 0. With mode 0, difficulty and gold rise and units
			// not on side 2 are removed; with mode 2, side-2 units are removed.
			clearPending();
			setGameState((byte) 0);
			if (mode == 0) {
				difficulty++;
				gold++;
				for (int j2 = 0; j2 < Unit.units.size(); j2++) {
					Unit u = (Unit) Unit.units.elementAt(j2);
					if (u.side != 2) {
						Unit.removeUnit(u);
					}
				}
			} else if (mode == 2) {
				for (int j2 = 0; j2 < Unit.units.size(); j2++) {
					Unit u = (Unit) Unit.units.elementAt(j2);
					if (u.side == 2) {
						Unit.removeUnit(u);
					}
				}
			}
			Hud.refreshHud(1);
			return;
		} else if (Unit.phase == 18) {
			// Key 1024 or FIRE sets the selected unit to waiting and returns to the map. Keys 1
			// and 2 move the cursor.
			if (!consumeKey(1024) && !consumeKey(16)) {
				if (consumeKey(1)) {
					cursorUp();
				} else if (consumeKey(2)) {
					cursorDown();
				}
			} else {
				Unit.selectedUnit.setWaiting(true);
				setGameState((byte) 0);
			}
		} else if (Unit.phase == 1) {
			// Main menu: key 2048 returns to the map. Entry 29 ends the turn, entry 33 starts a
			// message and returns to the map, entries 2, 1 and 3 open states 23, 22 and 18, and
			// entry 22 goes to confirmation phase 9.
			if (!consumeKey(1024) && !consumeKey(16)) {
				if (consumeKey(2048)) {
					setGameState((byte) 0);
				} else if (consumeKey(1)) {
					cursorUp();
				} else if (consumeKey(2)) {
					cursorDown();
				}
			} else if (isSelected(29)) {
				setGameState((byte) 13);
				Hud.showIcon(4);
			} else {
				if (isSelected(33)) {
					startMessage();
					setGameState((byte) 0);
					return;
				}
				if (isSelected(2)) {
					setState((byte) 23);
				} else if (isSelected(1)) {
					setState((byte) 22);
				} else if (isSelected(3)) {
					setState((byte) 18);
				} else if (isSelected(22)) {
					setGameState((byte) 9);
					return;
				}
			}
		} else if (Unit.phase == 19) {
			// Waits until any text has closed, then finishes the unit's action and returns to the
			// map.
			Hud.markTile(Unit.selectedUnit.tileX, Unit.selectedUnit.tileY, false);
			if (!Unit.textShowing) {
				Unit.selectedUnit.setAction((byte) 7);
				setGameState((byte) 0);
			}
		} else if (Unit.phase == 2) {
			if (consumeKey(1)) {
				cursorUp();
				emptyList = false;
			} else if (consumeKey(2)) {
				cursorDown();
				emptyList = false;
			} else if (!consumeKey(16) && !consumeKey(1024)) {
				// Back undoes the move if one was made and returns to destination choice.
				if (consumeKey(2048)) {
					if (Unit.hasMoved()) {
						Unit.undoMove(Unit.selectedUnit);
					}
					setGameState((byte) 10);
				}
			} else if (!isSelected(24) && !isSelected(41)) {
				if (isSelected(23)) {
					setGameState((byte) 19);
				} else if (isSelected(25)) {
					if (altPressed && (Unit.selectedUnit = Unit.getUnitAt(Unit.cursor.tileX, Unit.cursor.tileY)) != null) {
						setState((byte) 17);
					}
				} else if (isSelected(26)) {
					setGameState((byte) 4);
				} else if (isSelected(27)) {
					Unit.selectedUnit.setAction((byte) 7);
					setGameState((byte) 0);
				}
			} else {
				setGameState((byte) 3);
			}
		} else if (Unit.phase == 3) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 2);
				} else if (consumeKey(1024) || consumeKey(16)) {
					Unit unit = Unit.selectedUnit;
					// A stunned unit that passes canBuyItem gets its targets prepared and returns
					// to the map. Otherwise target choice (phase 12) follows.
					if (Unit.canBuyItem((byte[]) itemList.elementAt(selectedIndex), unit)) {
						if (unit.isStunned()) {
							messages = findTargets(unit, true);
							prepareTargets(Unit.selectedUnit, messages);
							setGameState((byte) 0);
						} else {
							setGameState((byte) 12);
						}
					}
				}
			}
			updateListScroll();
		} else if (Unit.phase == 17) {
			if (consumeKey(2048)) {
				setGameState((byte) 3);
				return;
			}
			// the keys are only consumed here
			if (!consumeKey(1024)) {
				consumeKey(16);
			}
		} else if (Unit.phase == 4) {
			if (consumeKey(1)) {
				cursorUp();
				emptyList = false;
			} else if (consumeKey(2)) {
				cursorDown();
				emptyList = false;
			} else if (consumeKey(2048)) {
				setGameState((byte) 2);
			} else if (consumeKey(1024) || consumeKey(16)) {
				// Entry 17 lists inventory entries that pass hasItem, then items. Ids 51 to 53 are
				// listed only for units of level 7 or more that know them; others need hasItem. An
				// empty result shows a notice instead of opening phase 5.
				if (isSelected(17)) {
					itemList.removeAllElements();
					for (int j2 = 0; j2 < Unit.selectedUnit.inventory.size(); j2++) {
						byte[] item = (byte[]) Unit.selectedUnit.inventory.elementAt(j2);
						if (Unit.selectedUnit.hasItem(item[0])) {
							itemList.addElement(item);
						}
					}
					for (int j2 = 0; j2 < Unit.selectedUnit.items.size(); j2++) {
						byte[] item = (byte[]) Unit.selectedUnit.items.elementAt(j2);
						if (item[0] >= 51 && item[0] <= 53) {
							if (Unit.selectedUnit.level >= 7 && Unit.selectedUnit.knows((int) item[0])) {
								itemList.addElement(item);
							}
						} else if (Unit.selectedUnit.hasItem(item[0])) {
							itemList.addElement(item);
						}
					}
					new StringBuffer().append("ST_MENU_GOODS=").append(
							itemList.size()).toString();
					if (itemList.size() <= 0) {
						emptyList = true;
						setTextBlock(Text.get(106), screenWidth - 6, -1, -1, 2);
					} else {
						setGameState((byte) 5);
					}
				} else if (isSelected(31)) {
					setGameState((byte) 20);
				} else if (isSelected(30)) {
					// Entry 30 needs a non-empty inventory and entry 32 needs any inventory or
					// items; otherwise a notice text is shown.
					if (Unit.selectedUnit.inventory.size() > 0) {
						setGameState((byte) 6);
					} else {
						emptyList = true;
						setTextBlock(Text.get(111), screenWidth - 6, -1, -1, 2);
					}
				} else if (isSelected(32)) {
					if (Unit.selectedUnit.inventory.size()
							+ Unit.selectedUnit.items.size() > 0) {
						setGameState((byte) 8);
					} else {
						emptyList = true;
						setTextBlock(Text.get(106), screenWidth - 6, -1, -1, 2);
					}
				}
			}
		} else if (Unit.phase == 8) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 4);
				} else if (consumeKey(1024) || consumeKey(16)) {
					// The row is saved because confirmation phase 9 removes
					// itemList[lastItemIndex] once accepted.
					lastItemIndex = selectedIndex;
					setGameState((byte) 9);
				}
			}
			updateListScroll();
		} else if (Unit.phase == 7) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 4);
				} else if (consumeKey(1024) || consumeKey(16)) {
					Unit receiver = Unit.selectedUnit.target;
					if (receiver == null) {
						return;
					}
					if (itemList != null && itemList.size() > 0) {
						// Ids below 41 go to the receiver's inventory and the rest to its items.
						// Each holds at most three, so a receiver already holding three gets a
						// message and nothing moves.
						if (itemIdAt(selectedIndex) < 41) {
							if (receiver.inventory.size() >= 3) {
								Hud.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte[] item = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selectedUnit.removeItem(item);
							receiver.addInventory(item);
							Unit.selectedUnit.setAction((byte) 7);
							setGameState((byte) 0);
							Unit.selectUnit(Unit.selectedUnit);
						} else {
							if (receiver.items.size() >= 3) {
								Hud.showMessage(6, Text.get(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte[] item = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selectedUnit.removeItem(item);
							receiver.addItem(item);
							Unit.selectedUnit.setAction((byte) 7);
							setGameState((byte) 0);
							Unit.selectUnit(Unit.selectedUnit);
						}
					}
				}
			}
			updateListScroll();
		} else if (Unit.phase == 5) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 4);
				} else if ((consumeKey(1024) || consumeKey(16))
						&& Unit.selectedUnit.canUse((byte[]) itemList.elementAt(selectedIndex))) {
					Unit.selectedUnit.setAction((byte) 7);
					setGameState((byte) 0);
				}
			}
			updateListScroll();
		} else if (Unit.phase == 6) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 4);
				} else if ((consumeKey(1024) || consumeKey(16))
						&& Unit.canBuyItem((byte[]) itemList.elementAt(selectedIndex), Unit.selectedUnit)) {
					Unit.selectedUnit.setAction((byte) 7);
					setGameState((byte) 0);
				}
			}
			updateListScroll();
		} else if (Unit.phase == 9) {
			if (consumeKey(1)) {
				cursorUp();
			} else if (consumeKey(2)) {
				cursorDown();
			} else if (consumeKey(2048)) {
				// Back and entry 7 return to the phase that opened the confirmation. Accepting
				// from the main menu resets the game to state 24, and from phase 8 removes the
				// remembered item.
				setGameState(Unit.previousPhase);
			} else if (consumeKey(1024) || consumeKey(16)) {
				if (isSelected(7)) {
					setGameState(Unit.previousPhase);
					return;
				}
				if (Unit.previousPhase == 1) {
					resetGame();
					setState((byte) 24);
					return;
				}
				if (Unit.previousPhase == 8) {
					Unit.selectedUnit.removeItem((byte[]) itemList.elementAt(lastItemIndex));
					setGameState((byte) 4);
				}
				return;
			}
		} else if (Unit.phase == 10) {
			Hud.showIcon(3);
			if (!consumeKey(16) && !consumeKey(1024)) {
				if (consumeKey(2048)) {
					setGameState((byte) 0);
					Unit.selectUnit(Unit.selectedUnit);
				}
			} else {
				Unit unit = Unit.selectedUnit;
				// Units not on side 0 can only be viewed: confirming clears the grid and returns
				// to the map.
				if (unit.side != 0) {
					clearDistances(Unit.moveGrid, 0);
					setGameState((byte) 0);
					return;
				}
				byte tx = Unit.cursor.tileX;
				byte ty = Unit.cursor.tileY;
				// Confirming on the unit's own tile skips the move and opens the command menu. A
				// steppable tile gets a path and starts the walk in phase 11.
				if (unit.tileX == tx && unit.tileY == ty) {
					Unit.resetCursor();
					setGameState((byte) 2);
				} else if (canStepTo(tx, ty)) {
					Unit.setCursorTo(Unit.cursor, tx, ty);
					Unit.showRange(Unit.selectedUnit.tileX, Unit.selectedUnit.tileY);
					eventQueue = findPath(Unit.selectedUnit.tileX, Unit.selectedUnit.tileY, tx, ty);
					setGameState((byte) 11);
				}
			}
		} else if (Unit.phase == 11) {
			boolean done = moveAlongPath(Unit.selectedUnit, eventQueue);
			boolean shifted = moveTowardTile(Unit.selectedUnit,
					Unit.selectedUnit.tileX, Unit.selectedUnit.tileY);
			// The command menu opens only after both the path and the sprite slide have finished.
			if (done && shifted) {
				setGameState((byte) 2);
			}
		} else if (Unit.phase == 14) {
			// The extra icon is shown only on screens taller than 150 pixels.
			if (screenHeight > 150) {
				Hud.showIcon(8);
			}
			if (!consumeKey(1024) && !consumeKey(16)) {
				if (consumeKey(2048)) {
					setGameState((byte) 12);
				}
			} else {
				if (autoMode) {
					setState((byte) 19);
					clearAutoPlan();
				} else {
					setGameState((byte) 0);
				}
				runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
			}
			if ((scrollX += screenWidth >> 2) > 0) {
				scrollX = 0;
			}
			return;
		} else if (Unit.phase == 12) {
			int count2;
			// count2 is assigned inside this condition, so it is set before the wrap arithmetic
			// below even when the icon is not shown.
			if ((count2 = messages.size()) > 1 && Unit.selectedUnit.terrain != 1 && Unit.selectedUnit.terrain != 4) {
				Hud.showIcon(9);
			}
			Unit target = (Unit) messages.elementAt(cameraMode);
			Unit.selectedUnit.target = target;
			target.target = Unit.selectedUnit;
			Unit.selectUnit(Unit.selectedUnit.target);
			if (!consumeKey(2) && !consumeKey(8)) {
				if (!consumeKey(4) && !consumeKey(1)) {
					if (consumeKey(1024) || consumeKey(16)) {
						// Type-2 units act by class: 36 and 37 fight and return to the map, 38
						// fights and then adds 10 hp to the target, 39 opens list phase 15 and 40
						// opens placement phase 16.
						if (Unit.selectedUnit != null && Unit.selectedUnit.getType() == 2) {
							switch (Unit.selectedUnit.unitClass) {
								case 36:
								case 37:
									setGameState((byte) 0);
									runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
									return;
								case 38:
									runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
									target.healAmount = 10;
									target.hp += target.healAmount;
									Hud.showMessage(6, new StringBuffer().append(target.name).append(Text.get(83))
											.toString(), 2, 0, 16777215, 16776960);
									setGameState((byte) 0);
									return;
								case 39:
									setGameState((byte) 15);
									return;
								case 40:
									setGameState((byte) 16);
									break;
								default:
									break;
							}
							return;
						}
						// Units that can move go through selectNextUnit2 toward the target; others
						// go to the attack confirmation in phase 14.
						if (Unit.selectedUnit.canMove()) {
							messages = selectNextUnit2(Unit.selectedUnit,
									Unit.selectedUnit.target.tileX,
									Unit.selectedUnit.target.tileY);
							prepareTargets(Unit.selectedUnit, messages);
							setGameState((byte) 0);
							return;
						}
						setGameState((byte) 14);
						return;
					}
					if (consumeKey(2048)) {
						Unit.selectUnit(Unit.selectedUnit);
						setGameState((byte) 3);
					}
				} else {
					// Steps back with wrap: with 3 candidates, index 0 becomes (0 + 3 - 1) % 3 =
					// 2. Adding count2 keeps the sum non-negative.
					cameraMode = (byte) ((cameraMode + count2 - 1) % count2);
				}
			} else {
				// Steps forward with wrap: with 3 candidates, index 2 becomes (2 + 3 + 1) % 3 = 0.
				cameraMode = (byte) ((cameraMode + count2 + 1) % count2);
			}
		} else if (Unit.phase == 20) {
			int count2 = messages.size();
			// Chooses the receiver for a hand-over; confirming opens the give list in phase 7.
			Unit target = (Unit) messages.elementAt(cameraMode);
			Unit.selectedUnit.target = target;
			target.target = Unit.selectedUnit;
			Unit.selectUnit(Unit.selectedUnit.target);
			if (!consumeKey(2) && !consumeKey(8)) {
				if (!consumeKey(4) && !consumeKey(1)) {
					if (consumeKey(1024) || consumeKey(16)) {
						setGameState((byte) 7);
						return;
					}
					if (consumeKey(2048)) {
						Unit.selectUnit(Unit.selectedUnit);
						setGameState((byte) 4);
					}
				} else {
					cameraMode = (byte) ((cameraMode + count2 - 1) % count2);
				}
			} else {
				cameraMode = (byte) ((cameraMode + count2 + 1) % count2);
			}
		} else if (Unit.phase == 16) {
			if (consumeKey(2048)) {
				setGameState((byte) 12);
				return;
			}
			if (consumeKey(1024) || consumeKey(16)) {
				// The target is moved to the cursor tile only when canPlaceAt accepts it;
				// otherwise a message is shown and the phase stays open.
				if (canPlaceAt(Unit.cursor.tileX, Unit.cursor.tileY)) {
					runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
					setUnitPosition(Unit.selectedUnit.target.kind, Unit.cursor.tileX, Unit.cursor.tileY);
					Unit.centerOn(Unit.selectedUnit.target.tileX, Unit.selectedUnit.target.tileY);
					setGameState((byte) 0);
				} else {
					Hud.showMessage(6, Text.get(84), 2, 0, 16776960, 16776960);
				}
			}
		} else if (Unit.phase == 15) {
			if (!inputLocked) {
				if (consumeKey(1)) {
					cursorUp();
					resetListScroll();
				} else if (consumeKey(2)) {
					cursorDown();
					resetListScroll();
				} else if (consumeKey(2048)) {
					setGameState((byte) 12);
				} else if (consumeKey(1024) || consumeKey(16)) {
					runCombat(false, Unit.selectedUnit, Unit.selectedUnit.target);
					byte[] item = (byte[]) itemList.elementAt(selectedIndex);
					// Resets the chosen entry's element 1 to Unit.maxDurability of its id, then
					// returns to the map.
					item[1] = (byte) Unit.maxDurability(item[0]);
					Hud.showMessage(6, new StringBuffer().append(Text.get(item[0] + 166)).append("\n")
							.append(Text.get(85)).toString(), 2, 0, 16776960, 16777215);
					setGameState((byte) 0);
				}
			}
			updateListScroll();
		}

		// cursor movement, one tile at a time once the cursor rests on the grid
		if (cursorMoveEnabled) {
			// A new tile is taken only when the cursor's pixel position sits on a 16-pixel
			// boundary, so a slide in progress finishes first. Held keys repeat the move. Up is
			// tested first, then down, left and right, and each is clamped to the grid edges.
			if (Unit.cursor.pixelX % 16 == 0 && Unit.cursor.pixelY % 16 == 0) {
				if (!consumeKey(1) && !isKeyHeld(1)) {
					if (!consumeKey(2) && !isKeyHeld(2)) {
						if (!consumeKey(4) && !isKeyHeld(4)) {
							if ((consumeKey(8) || isKeyHeld(8)) && Unit.cursor.tileX < selectedY - 1) {
								Unit.cursor.tileX++;
								moved = true;
							}
						} else if (Unit.cursor.tileX > 0) {
							Unit.cursor.tileX--;
							moved = true;
						}
					} else if (Unit.cursor.tileY < mapRows - 1) {
						Unit.cursor.tileY++;
						moved = true;
					}
				} else if (Unit.cursor.tileY > 0) {
					Unit.cursor.tileY--;
					moved = true;
				}
				if (moved) {
					moved = false;
				}
			}
			// Slides the cursor's pixel position toward its tile on every tick, including ticks
			// without a key press.
			moveTowardTile(Unit.cursor, Unit.cursor.tileX, Unit.cursor.tileY);
		}
		Unit hovered;
		// Unit.hoverUnit keeps the last unit hovered when the cursor moves to an empty tile.
		// altPressed is read by the map input on the next tick.
		if ((hovered = Unit.getUnitAt(Unit.cursor.tileX, Unit.cursor.tileY)) != null) {
			Unit.hoverUnit = hovered;
			altPressed = true;
		} else {
			altPressed = false;
		}
		moveSelection(Unit.cursorTileX(), Unit.cursorTileY());
	}
}
