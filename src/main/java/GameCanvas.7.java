/*
 * Runs the turn-based tactics map on a full-screen canvas: it restores a saved game in timed
 * steps, scrolls and centres the map view, and moves units tile by tile. Movement works in three
 * stages over shared static state: floodFill writes remaining mobility into Unit.distanceMap,
 * findPath walks that map back from a target to build movePath, and moveAlongPath with
 * moveTowardTile consume the path a few pixels per call. Tiles are 16 pixels square, so tile
 * coordinates shift left by 4 to give pixels. Terrain classes from terrainType drive movement
 * cost, defence bonus and which tile images reload per stage.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	/** 屏幕宽度 */
	public static short screenWidth = 128;
	/** 屏幕高度 */
	private static short screenHeight = 128;
	/** 屏幕中心X */
	private static short centerX;
	/** 屏幕中心Y */
	private static short centerY;
	/** 底部栏高度 */
	private static int bottomBarHeight = 24;

	private static Image logoImage;
	private static Image backgroundImage;

	/** 地图图片数组 */
	private static Image[] mapImages;

	private static Image[] cursorImages;
	private static Image iconImage;
	private static Image[] arrowImages = new Image[2];

	public static final byte[][] sizeTable = {{3, 3, 1, 9}, {3, 3, 1, 9}, {7, 7, 5, 9}, {7, 7, 5, 9}, {14, 14, 10, 12}, {14, 14, 10, 12}};

	private static Image[] titleImages = new Image[5];

	public static boolean paused = false;

	// 字体相关
	/** 字体 */
	private static Font font;
	/** 行高 */
	private static int lineHeight = (font = Font.getDefaultFont()).getHeight() + 1;

	private static int textY;
	private static int textTopY;
	private static int textOffset;
	private static int textWidth;
	public static byte selectedIndex;
	/** 存档槽位 */
	private static byte saveSlot;
	/**
	 * Shared counter: loadSavedGame uses it as a step counter in tens, startMessage resets it to 0
	 * and setStage sets it directly.
	 */
	private static int flashTimer;
	private static long currentTime;
	private static long startTime;
	private static long durationMs;
	public static boolean highlighted;
	private static boolean hintShown = false;
	public static boolean isAnimating;
	private static boolean awaitingTarget;

	private static byte previousStage;
	public static byte stageIndex;
	private static byte mode;
	public static byte difficulty = 1;
	/**
	 * Raw tile indices indexed [row][column]; terrainType turns each into a terrain class.
	 */
	private static byte[][] battleMap = null;
	public static int mapRows;
	public static int mapCols;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	/**
	 * Pixel position of the map's top-left corner; 0 or negative when the map is larger than the
	 * view, a positive centring margin when it is smaller.
	 */
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static boolean vibrating;
	/**
	 * Tiles from findPath, taken from the front one at a time by moveAlongPath.
	 */
	private static Vector movePath;
	public static Vector targetList = new Vector();
	private static int scrollY = 0;
	private static int scrollX = 0;
	private static Vector itemList = new Vector();
	private static byte dialogIndex = 0;

	private static short gold = 0;
	public static int activeIndex = -1;
	private static boolean autoScroll = true;
	public static int maxTurns = 999;
	private static int animFrame;
	private static boolean canSelect;

	private static boolean blinking;
	private static boolean flagTriggered;
	private static boolean musicOn = true;
	private static boolean confirmPending = false;
	private static boolean gameOverPending = false;
	/**
	 * Holds short[3] entries {centre x, centre y, 0} added for each tile a unit enters along a
	 * path.
	 */
	private static Vector effects = new Vector();
	private static boolean effectActive = false;

	private void loadSavedGame() {
		// Each call performs at most one stage keyed on flashTimer, which grows by 10 per call: 10
		// reads the save, 30 drops the title images, 50 loads map tiles and HUD graphics, 100
		// changes state and returns without advancing. Starting from 0, the save is read on the
		// second call and the state switches on the eleventh.
		if (flashTimer == 10) {
			// Captured before stageIndex is overwritten below, so step 50 can tell whether the
			// stage changed.
			previousStage = stageIndex;
			try {
				// The record read is saveSlot + 1, so slot 0 reads record 1.
				byte[] data = readRecord("slg", saveSlot + 1);
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

				Unit.clearUnits(true);

				// 读取游标位置
				Unit.cursor.tileX = is.readByte();
				Unit.cursor.tileY = is.readByte();

				// 读取游戏状态
				hintShown = is.readBoolean();
				autoScroll = is.readBoolean();
				musicOn = is.readBoolean();
				dialogIndex = is.readByte();
				gold = is.readShort();
				animFrame = is.readByte();
				Hud.scoreTotal = is.readInt();
				stageIndex = is.readByte();
				difficulty = is.readByte();
				Unit.globalCounter = is.readInt();
				Hud.turnTotal = is.readInt();
				Hud.killTotal = is.readInt();

				// 读取全局列表
				byte sharedCount = is.readByte();
				for (byte b = 0; b < sharedCount; b++) {
					byte[] itemData = new byte[2];
					itemData[0] = is.readByte();
					itemData[1] = is.readByte();
					Unit.sharedItems.addElement(itemData);
				}

				// 读取单位
				byte unitCount = is.readByte();
				for (byte b = 0; b < unitCount; b++) {
					Unit unit = new Unit((byte) 0);

					unit.characterId = is.readByte();
					unit.moveType = is.readByte();
					unit.jobId = is.readByte();
					unit.level = is.readByte();
					unit.faction = is.readByte();
					unit.attack = is.readByte();
					unit.defense = is.readByte();
					unit.skill = is.readByte();
					unit.speed = is.readByte();
					unit.luck = is.readByte();
					unit.hp = is.readByte();
					unit.maxHp = is.readByte();
					unit.mobility = is.readByte();
					unit.equippedIndex = is.readByte();

					unit.experience = is.readInt();
					unit.status = is.readByte();
					unit.alive = is.readBoolean();
					unit.tileX = is.readByte();
					unit.tileY = is.readByte();
					unit.aiType = is.readByte();
					unit.magic = is.readByte();
					unit.extraAttack = is.readByte();
					unit.extraDefense = is.readByte();
					unit.kills = is.readShort();

					// 读取道具
					byte itemCount = is.readByte();
					for (int i = 0; i < itemCount; i++) {
						byte[] itemData = new byte[2];
						itemData[0] = is.readByte();
						itemData[1] = is.readByte();
						unit.items.addElement(itemData);
					}

					// 读取已使用道具
					byte usedCount = is.readByte();
					for (int i = 0; i < usedCount; i++) {
						byte[] goodsUsedData = new byte[2];
						goodsUsedData[0] = is.readByte();
						goodsUsedData[1] = is.readByte();
						unit.usedItems.addElement(goodsUsedData);
					}

					// Mobility for the turn starts full, then derived values are rebuilt from the
					// raw fields just read.
					unit.currentMobility = unit.mobility;
					unit.refreshStats();
					unit.setMoveType(unit.moveType);
					Unit.initUnit(unit);
					// If the saved equipped index is not usable by this unit, equipment falls back
					// to index 0 before it is applied.
					if (!unit.canUse(Unit.itemKind(unit.equippedIndex))) {
						unit.equippedIndex = 0;
					}
					Unit.applyEquipment(unit);
					Unit.syncPosition(unit);

					Unit.units.addElement(unit);
				}

				Unit.refreshUnits();

				is.close();
				loadMap(stageIndex);
				// Restores the cursor position read at the start of the record once the stage map
				// is loaded.
				Unit.setCursor(Unit.cursor.tileX, Unit.cursor.tileY);

				canSelect = true;
				isAnimating = true;
				awaitingTarget = false;
			} catch (Exception e) {
			}
		}
		if (flashTimer == 30) {
			for (int i = 0; i < titleImages.length; i++) {
				titleImages[i] = null;
			}
			System.gc();
		}
		if (flashTimer == 50) {
			// Same stage: only missing tile images load; different stage: the stage-dependent
			// tiles reload as well.
			if (previousStage == stageIndex) {
				loadMapImages(false);
			} else {
				loadMapImages(true);
			}
			Hud.loadPanels(true);
			Hud.loadAnimations(true);

			Unit.refreshMap();
		}
		if (flashTimer == 100) {
			setState((byte) 11);
			setGameState((byte) 0);
			return;
		}
		flashTimer += 10;
		// Keeps the counter from passing 100 so the final stage is always reached.
		if (flashTimer >= 100) {
			flashTimer = 100;
		}
	}

	private static void loadMapImages(boolean releasePrevious) {
		// Loads the 37 tile images map-1 to map-37. With releasePrevious set, indices 21 to 29
		// (class 3 under the same ranges as terrainType) always reload, with palette argument 12
		// when isWaterMap holds; every other image loads only if not yet present. These ranges
		// must stay in step with terrainType.
		for (int i = 0; i < 37; i++) {
			if (releasePrevious) {
				byte defaultTerrain = 0;
				if (i == 0) {
					defaultTerrain = 4;
				} else if (i < 3) {
					defaultTerrain = 5;
				} else if (i < 5) {
					defaultTerrain = 6;
				} else if (i == 5) {
					defaultTerrain = 7;
				} else if (i < 10) {
					defaultTerrain = 8;
				} else if (i < 12) {
					defaultTerrain = 2;
				} else if (i < 21) {
					defaultTerrain = 8;
				} else if (i < 30) {
					defaultTerrain = 3;
				} else if (i < 32) {
					defaultTerrain = 1;
				} else if (i < 35) {
					defaultTerrain = 2;
				} else {
					defaultTerrain = 8;
				}

				// 该类地形的图块按关卡重新加载
				if (defaultTerrain == 3) {
					if (isWaterMap()) {
						mapImages[i] = null;
						mapImages[i] = loadPaletteImage("map-" + (i + 1), 12);
					} else {
						mapImages[i] = null;
						mapImages[i] = loadImage("map-" + (i + 1));
					}
				} else {
					if (mapImages[i] == null) {
						mapImages[i] = loadImage("map-" + (i + 1));
					}
				}
			} else if (mapImages[i] == null) {
				mapImages[i] = loadImage("map-" + (i + 1));
			}
		}
	}

	private static boolean clampScrollForward(int delta) {
		// Scrolls 8 pixels per call toward the right edge, then the bottom edge, without
		// overshooting; true only when both limits are reached. Example: screen 128 and map 160
		// wide give a limit of -32, reached from 0 in four calls.
		int targetOffsetX = screenWidth - mapPixelWidth;
		int targetOffsetY = screenHeight - bottomBarHeight - mapPixelHeight;

		isAnimating = false;

		if (mapOffsetX > targetOffsetX) {
			mapOffsetX -= 8;
			if (mapOffsetX < targetOffsetX) {
				mapOffsetX = targetOffsetX;
			}
			return false;
		}
		if (mapOffsetY > targetOffsetY) {
			mapOffsetY -= 8;
			if (mapOffsetY < targetOffsetY) {
				mapOffsetY = targetOffsetY;
			}
			return false;
		}
		return true;
	}

	private static boolean clampScrollBackward(int delta) {
		// Mirror of clampScrollForward, moving the offsets back toward 0 in 8-pixel steps, X
		// first; true once both are 0.
		isAnimating = false;

		if (mapOffsetX < 0) {
			mapOffsetX += 8;
			if (mapOffsetX > 0) {
				mapOffsetX = 0;
			}
			return false;
		}
		if (mapOffsetY < 0) {
			mapOffsetY += 8;
			if (mapOffsetY > 0) {
				mapOffsetY = 0;
			}
			return false;
		}
		return true;
	}

	private static void setViewOffset(int offsetX, int offsetY) {
		scrollX = offsetX;
		scrollY = offsetY;
	}

	private static void setUnitPosition(int unitId, int x, int y) {
		// Places a unit on a tile with no animation. The id must resolve to a unit, since the
		// result is used directly.
		Unit unit = Unit.get(unitId);
		unit.tileX = (byte) x;
		unit.tileY = (byte) y;
		Unit.syncPosition(unit);
		Unit.refreshMap();
	}

	/**
	 * 显示单位信息
	 * @param unitId 单位ID
	 * @param type 说明文字序号
	 */
	public final void showUnitInfo(int unitId, int type) {
		clearKeys();
		Unit.infoUnit = Unit.get(unitId);
		if (Unit.infoUnit == null) {
			return;
		}
		// Shown only for living units or character 19; a portrait narrows the text box by 50
		// pixels.
		if (Unit.infoUnit.characterId == 19 || Unit.infoUnit.alive) {
			Unit.focus(Unit.infoUnit);
			int bgWidth = screenWidth - 10;
			if (Unit.infoUnit.portraitId != -1) {
				bgWidth -= 50;
			}
			int showBottom = screenHeight - 3;
			int bgHeight = showBottom - (lineHeight << 1);
			// The vertical offset works out to lineHeight: with screenHeight 128 and lineHeight
			// 14, showBottom is 125, bgHeight 97 and (125 - 97) >> 1 = 14.
			setViewOffset(0, (showBottom - bgHeight) >> 1);
			setTextBlock(Text.get(300 + type), bgWidth, showBottom, bgHeight, 2);
			Unit.infoVisible = true;
			isAnimating = true;
		}

	}

	private boolean moveUnitToward(int unitX, int unitY, int speed,
			boolean snapToTile) {
		// Moves the cursor toward (unitX, unitY) 10 pixels per axis per call, clamped at the
		// target, and recentres the view. True only on a call where no axis moved: from pixel 0 to
		// tile 2 (pixel 32) goes 10, 20, 30, 32, and the fifth call returns true. snapToTile is
		// only copied into isAnimating.
		isAnimating = snapToTile;
		clearKeys();
		Unit.cursor.tileX = (byte) unitX;
		Unit.cursor.tileY = (byte) unitY;
		Unit unit = Unit.cursor;
		int mmy = Unit.cursor.tileX << 4;
		int nny = Unit.cursor.tileY << 4;
		int moveSpeedX = 10;
		int moveSpeedY = 10;
		boolean reachsTarget = true;
		// XP
		if (mmy != unit.pixelX) {
			if (mmy > unit.pixelX) {
				unit.pixelX += moveSpeedX;
				if (unit.pixelX > mmy) {
					unit.pixelX = mmy;
				}
			} else {
				unit.pixelX -= moveSpeedX;
				if (unit.pixelX < mmy) {
					unit.pixelX = mmy;
				}
			}
			Unit.movingUnit = unit;
			reachsTarget = false;
		}
		// YP
		if (nny != unit.pixelY) {
			if (nny > unit.pixelY) {
				unit.pixelY += moveSpeedY;
				if (unit.pixelY > nny) {
					unit.pixelY = nny;
				}
			} else {
				unit.pixelY -= moveSpeedY;
				if (unit.pixelY < nny) {
					unit.pixelY = nny;
				}
			}
			Unit.movingUnit = unit;
			reachsTarget = false;
		}

		centerMapView(unit.pixelX, unit.pixelY);
		return reachsTarget;
	}

	/**
	 * 准备当前关卡的说明文字
	 */
	private static void startMessage() {
		// The text id is 122 plus stageIndex; it is wrapped to the full screen width, shown from
		// the top with no offset, and flashTimer restarts at 0.
		int textRes = 122 + stageIndex;
		String mapDesc = Text.get(textRes);
		short width = screenWidth;
		textY = textTopY;
		textOffset = 0;
		textWidth = width;
		Text.lines = null;
		Text.lines = Text.wrap(mapDesc, width, font);
		blinking = true;
		flagTriggered = true;
		flashTimer = 0;
	}

	/**
	 * 恢复地图操作状态
	 */
	private void openMenuScreen() {
		isAnimating = true;
		canSelect = true;
		Unit.focus(Unit.get(0));

		setGameState((byte) 0);
		// The music track is chosen by mode.
		if (mode == 2) {
			playMusic(3, 0);
		} else {
			playMusic(2, 0);
		}
	}

	/**
	 * 计算移动路径
	 * @param unitId 单位ID
	 * @param targetX 目标X
	 * @param targetY 目标Y
	 */
	private void planMovePath(int unitId, int targetX, int targetY) {
		Unit unit;
		// Must run before moveUnitTo: it fills Unit.distanceMap from the unit's tile and stores
		// the route in movePath. The start gets mobility + 1 so every reachable tile, even one
		// with no points left, keeps a value above 0.
		Unit.activeUnit = unit = Unit.get(unitId);
		// 计算移动点分布
		clearDistances(Unit.distanceMap, 0);
		floodFill(Unit.distanceMap, unit.tileX, unit.tileY, unit.currentMobility + 1, -1, unit.moveType, false);
		movePath = findPath(Unit.activeUnit.tileX, Unit.activeUnit.tileY, targetX, targetY);
	}

	/**
	 * 移动单位
	 * @param unitId 单位ID
	 * @return 是否移动完成
	 */
	private boolean moveUnitTo(int unitId) {
		// Called once per frame until it returns true: moveAlongPath advances the unit's tile when
		// it is tile-aligned, moveTowardTile slides it 8 pixels, and the cursor copies the unit so
		// the view follows. It finishes only when the path is empty and the pixels match the tile.
		Unit unit = Unit.get(unitId);

		// 沿路移动 (Move along path)
		boolean pathFinished = moveAlongPath(unit, movePath);
		boolean reached = moveTowardTile(unit, unit.tileX, unit.tileY);
		centerMapView(unit.pixelX, unit.pixelY);
		Unit.cursor.tileX = unit.tileX;
		Unit.cursor.tileY = unit.tileY;
		Unit.cursor.pixelX = unit.pixelX;
		Unit.cursor.pixelY = unit.pixelY;
		if (pathFinished && reached) {
			return true;
		}
		return false;
	}

	/**
	 * 显示警告
	 */
	private static void showWarning() {
		// Selection stays blocked and confirmPending set while the warning message is shown.
		canSelect = false;
		confirmPending = true;
		playMusic(6, 1);
		Hud.showMessage(6, Text.get(34), 60, 0, 0xffffff, -1);
	}

	/**
	 * 处理回合结束
	 */
	private void handleEndTurn() {
		boolean allDone = true;
		// Checks unit ids 1 to 8 only. If none is alive, every unit not of faction 0 is removed,
		// the stage page reloads and state 10 starts; otherwise the game-over flag is set and a
		// message shown.
		for (int k = 1; k < 9; k++) {
			Unit unit;
			if ((unit = Unit.get(k)) != null && unit.alive) {
				allDone = false;
				break;
			}
		}
		if (allDone) {
			// 移除非玩家阵营的单位
			Unit.clearUnits(false);
			// Iterates from the end so removals do not shift entries not yet visited.
			for (int k = Unit.units.size() - 1; k >= 0; k--) {
				Unit unit;
				if ((unit = (Unit) Unit.units.elementAt(k)).faction != 0) {
					Unit.units.removeElement(unit);
				}
			}
			Unit.refreshUnits();
			try {
				loadPage(stageIndex);
			} catch (Exception e) {
			}
			resetState();
			setState((byte) 10);
		} else {
			gameOverPending = true;
			playMusic(7, 1);
			Hud.showMessage(6, Text.get(19), 40, 0, 0xffffff, -1);
		}
	}

	/**
	 * 检查单位0或指定单位是否已不存在、未出场或生命值耗尽。
	 */
	private static boolean hasMissingUnit(final int unitId, final int partnerId, final int extra) {
		boolean missing = false;
		Unit unit;
		// True when unit 0 is absent, not alive or at 0 HP, or when partnerId is not -1 and the
		// same holds for that unit.
		if ((unit = Unit.get(0)) == null || !unit.alive || unit.hp <= 0) {
			missing = true;
		}

		Unit target;
		if (partnerId != -1 && ((target = Unit.get(partnerId)) == null || !target.alive || target.hp <= 0)) {
			missing = true;
		}

		return missing;
	}

	/**
	 * Returns true when no living unit of faction 2 is left on the map.
	 */
	private static boolean allUnitsDone() {
		int size = Unit.units.size();
		for (int i = 0; i < size; i++) {
			Unit u = (Unit) Unit.units.elementAt(i);
			if (u.alive && u.faction == 2) {
				return false;
			}
		}
		// Clearing canSelect is a side effect of a true result.
		canSelect = false;
		return true;
	}

	private static boolean isUnitMissing(int unitId) {
		Unit target = Unit.get(unitId);
		if (target == null || !target.alive || target.hp <= 0) {
			// A missing unit also clears canSelect.
			canSelect = false;
			return true;
		}
		return false;
	}

	private static boolean canStepTo(int targetX, int targetY) {
		// Relies on distanceMap from the latest floodFill for Unit.activeUnit. The unit's own tile
		// is always allowed; any other needs a positive value other than 127 and no unit on it, so
		// units passed through during the fill are not valid stops.
		if (Unit.activeUnit.tileX == targetX && Unit.activeUnit.tileY == targetY) {
			return true;
		}
		if (Unit.distanceMap[targetY][targetX] > 0 && Unit.distanceMap[targetY][targetX] != 127 && Unit.at(targetX, targetY) == null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断格子上是否没有单位且地形可通行
	 * @param gridX X坐标
	 * @param gridY Y坐标
	 * @return 是否可以通过
	 */
	private static boolean isOpenTile(int gridX, int gridY) {
		if (Unit.at(gridX, gridY) == null
		&& terrainType(gridX, gridY) != 8) {
			return true;
		}
		return false;
	}

	private static boolean moveAlongPath(Unit unit, Vector path) {
		// True only when there is no path or unit; otherwise false, so moveUnitTo finishes through
		// an empty path and moveTowardTile.
		if (path == null || path.size() == 0 || unit == null) {
			return true;
		}
		// A new tile is taken only when both pixel coordinates are multiples of 16, so a unit
		// never changes target mid-tile. The first element from findPath is the start tile, so the
		// first step does not move the unit.
		if ((unit.pixelX % 16) == 0 && (unit.pixelY % 16) == 0) {
			short[] tile = (short[]) path.firstElement();
			unit.tileX = (byte) tile[0];
			unit.tileY = (byte) tile[1];
			path.removeElement(tile);
			short[] effect = new short[3];
			// Effect at the tile centre: tile 3 gives pixel 3 * 16 + 8 = 56.
			effect[0] = (short) ((tile[0] << 4) + 8);
			effect[1] = (short) ((tile[1] << 4) + 8);
			effect[2] = 0;
			effects.addElement(effect);
		}
		return false;
	}

	private static boolean moveTowardTile(Unit unit, int targetX, int targetY) {
		// Steps 8 pixels per axis without clamping; exact arrival needs the distance to be a
		// multiple of 8, which holds when the unit starts tile-aligned. A 16-pixel move takes two
		// calls.
		int moveSpeedX = 8;
		int moveSpeedY = 8;
		int targetPX = targetX << 4;
		int targetPY = targetY << 4;
		boolean reached = true;
		if (targetPX != unit.pixelX) {
			if (targetPX > unit.pixelX) {
				unit.pixelX += moveSpeedX;
			} else {
				unit.pixelX -= moveSpeedX;
			}
			Unit.movingUnit = unit;
			reached = false;
		}
		if (targetPY != unit.pixelY) {
			if (targetPY > unit.pixelY) {
				unit.pixelY += moveSpeedY;
			} else {
				unit.pixelY -= moveSpeedY;
			}
			Unit.movingUnit = unit;
			reached = false;
		}
		// The map is refreshed only while moving and only when animState is 0.
		if (!reached && unit.animState == 0) {
			Unit.refreshMap();
		}
		return reached;
	}

	/**
	 * 开始震动，持续400毫秒
	 */
	private static void startVibrate(int vibrationTime) {
		vibrating = true;
		// The window runs from currentTime to startTime + durationMs.
		startTime = currentTime;
		durationMs = 400;
	}

	public final static void setStage(int i) {
		// Also steers loadSavedGame's step counter, because flashTimer is shared.
		effectActive = true;
		flashTimer = i;
	}

	/**
	 * 居中视角
	 * @param x X坐标
	 * @param y Y坐标 (像素)
	 */
	public static final void centerMapView(int x, int y) {
		int boardStartX = x;
		int offsetX;
		// Centres on pixel (x, y) when the map is larger than the view, clamping so no space shows
		// past either edge; smaller maps are centred. Example with screenWidth 128, centerX 64,
		// map 320 wide: x 32 gives 32, clamped to 0; x 300 gives -236, clamped to 128 - 320 =
		// -192.
		if (mapPixelWidth > screenWidth) {
			offsetX = centerX - boardStartX;
			// 检查地图左背景
			if (offsetX > 0) {
				offsetX = 0;
			} else if (offsetX < screenWidth - mapPixelWidth) {
				offsetX = screenWidth - mapPixelWidth; // 锁定地图不能向右侧滚动
			}
		} else {
			offsetX = (screenWidth - mapPixelWidth) / 2;
		}
		mapOffsetX = offsetX;
		int boardStartY = y;
		// The bottom bar is left out, so the vertical centre is half of screenHeight minus
		// bottomBarHeight.
		int h = screenHeight - bottomBarHeight;
		int offsetY;
		if (mapPixelHeight > h) {
			offsetY = (h >> 1) - boardStartY;
			// 检查下方背景
			if (offsetY > 0) {
				offsetY = 0;
			} else if (offsetY < h - mapPixelHeight) {
				offsetY = h - mapPixelHeight;
			}
		} else {
			offsetY = (h - mapPixelHeight) / 2;
		}
		mapOffsetY = offsetY;
	}

	/**
	 * 清除距离数组
	 * @param distanceMap 距离数组
	 * @param value 未使用
	 */
	private static void clearDistances(byte[][] distanceMap, int value) {
		// Zero marks an unvisited tile for floodFill and canStepTo; only the mapRows by mapCols
		// area is cleared.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				distanceMap[y][x] = 0;
			}
		}
	}

	/**
	 * 计算行动力分布
	 * @param distanceMap 距离点数组
	 * @param x X坐标
	 * @param y Y坐标
	 * @param remainingMobility 行动力
	 * @param fromDir 方向
	 * @param moveType 移动类型
	 * @param stopAtFirstUnit 找到无单位的格子即返回
	 */
	private static boolean floodFill(byte[][] distanceMap, int x,
			int y, int remainingMobility, int fromDir, byte moveType,
			boolean stopAtFirstUnit) {
		// Stops when this tile already holds at least as much remaining mobility, so a tile is
		// expanded again only along a cheaper route. Example: mobility 3 gives the start 4; a
		// neighbour costing 1 gets 3, one costing 3 gets 1.
		if (remainingMobility <= distanceMap[y][x]) {
			return false;
		}
		distanceMap[y][x] = (byte) remainingMobility;
		// In this mode the search ends at the first tile reached with no unit on it, which can be
		// the start tile itself.
		if ((stopAtFirstUnit)
				&& (Unit.at(x, y) == null)) {
			return true;
		}
		int move;
		// 向上
		if ((fromDir) != 1) {
			move = remainingMobility - movementCost(x, y - 1, moveType);
			// A move leaving 0 is rejected by the check at the top, since 0 also marks unvisited
			// tiles; that is why callers add 1.
			if (move >= 0) {
				if (floodFill(distanceMap, x,
						y - 1, move, 2, moveType, stopAtFirstUnit))
					if ((stopAtFirstUnit)) {
						return true;
					}
			}
		}
		// 向下
		if ((fromDir) != 2) {
			move = remainingMobility - movementCost(x, y + 1, moveType);
			if (move >= 0) {
				if (floodFill(distanceMap, x,
						y + 1, move, 1, moveType, stopAtFirstUnit))
					if ((stopAtFirstUnit)) {
						return true;
					}
			}
		}
		// 向左
		if ((fromDir) != 4) {
			move = remainingMobility - movementCost(x - 1, y, moveType);
			if (move >= 0) {
				if (floodFill(distanceMap, x - 1,
						y, move, 8, moveType, stopAtFirstUnit))
					if ((stopAtFirstUnit)) {
						return true;
					}
			}
		}
		// 向右
		if ((fromDir) != 8) {
			move = remainingMobility - movementCost(x + 1, y, moveType);
			if (move >= 0) {
				if (floodFill(distanceMap, x + 1,
						y, move, 4, moveType, stopAtFirstUnit))
					if ((stopAtFirstUnit)) {
						return true;
					}
			}
		}
		return false;
	}

	private static int movementCost(int x, int y, byte moveType) {
		// Off-map costs 10000 and blocked tiles 1000, beyond any byte mobility, so the fill never
		// enters them. Factions 0 and 1 are blocked only by faction 2, faction 2 by any other;
		// same-side units can be passed through. Reads Unit.activeUnit, which must be set first.
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
			return 10000;
		}
		Unit other;
		if ((other = Unit.at(x, y)) != null) {
			// 判断是否被其他阵营的单位挡住
			boolean blocked;
			Unit moving = Unit.activeUnit;
			switch (moving.faction) {
				case 0:
					blocked = other.faction == 2;
					break;
				case 1:
					blocked = other.faction == 2;
					break;
				case 2:
					blocked = other.faction != 2;
					break;
				default:
					blocked = false;
					break;
			}

			if (blocked) {
				return 1000;
			}

		}
		byte terrain = terrainType(x, y);
		// Move types 8 and 12 pay 3 on class 6, types 7 and 11 pay 1, all others 2.
		if ((moveType == 8 || moveType == 12) && terrain == 6) {
			return 3;
		}
		if ((moveType == 7 || moveType == 11) && terrain == 6) {
			return 1;
		}
		switch (terrain) {
		case 1:
		case 2:
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 3;
		case 6:
			return 2;
		case 7:
			return 2;
		case 8:
			return 1000;
		default:
			return 1;
		}
	}

	public static final boolean isRoad(int x, int y) {
		return (terrainType(x, y) == 7);
	}

	public static final byte terrainType(int x, int y) {
		byte t;
		// Maps a raw index to a class: 0 to 4, 1-2 to 5, 3-4 to 6, 5 to 7, 6-20 to 8, 21-29 to 3,
		// 30-31 to 1, 32-34 to 2, 35 and above to 8; negative bytes take the 5 branch. There is no
		// bounds check, so coordinates must be on the map.
		if ((t = battleMap[y][x]) == 0) {
			return 4;
		}
		if (t < 3) {
			return 5;
		}
		if (t < 5) {
			return 6;
		}
		if (t == 5) {
			return 7;
		}
		if (t < 10) {
			return 8;
		}
		if (t < 12) {
			return 8;
		}
		if (t < 21) {
			return 8;
		}
		if (t < 30) {
			return 3;
		}
		if (t < 32) {
			return 1;
		}
		if (t < 35) {
			return 2;
		}
		return 8;
	}

	public static final int defenseBonus(int terrainType) {
		// Values outside 1 to 8 return 1.
		switch (terrainType) {
		case 1:
		case 2:
		case 3:
			return 0;
		case 4:
			return 20;
		case 5:
			return 20;
		case 6:
			return 10;
		case 7:
			return 15;
		case 8:
			return 0;
		default:
			return 1;
		}
	}

	private static boolean isWaterMap() {
		// True only for stages 6 and 8.
		return (stageIndex == 6 || stageIndex == 8);
	}

	/**
	 * 沿距离数组从目标格回溯到起点，得到移动路径
	 * @param targetX X
	 * @param targetY Y
	 * @return 从起点之后到目标格的格子列表
	 */
	private Vector findPath(int startX, int startY,
			int targetX, int targetY) {
		// Rebuilds the route backwards from the target by recursing into the neighbour with the
		// highest remaining mobility, the one reached most cheaply; ties prefer up, down, left,
		// right. Recursion ends at the start, so the vector runs from the start tile to the
		// target, one entry per tile, and recursion depth equals the path length. The target must
		// have been reached by the latest fill.
		Vector v = null;
		short[] step = { (short) targetX, (short) targetY };
		if (startX == targetX && startY == targetY) {
			v = new Vector();
			v.addElement(step);
			return v;
		}
		// Neighbours off the map count as 0.
		byte up = 0, down = 0, left = 0, right = 0;
		if (targetY > 0) {
			up = Unit.distanceMap[targetY - 1][targetX];
		}
		if (targetY < mapRows - 1) {
			down = Unit.distanceMap[targetY + 1][targetX];
		}
		if (targetX > 0) {
			left = Unit.distanceMap[targetY][targetX - 1];
		}
		if (targetX < mapCols - 1) {
			right = Unit.distanceMap[targetY][targetX + 1];
		}
		int rest = Math.max(Math.max(up, down), Math.max(left, right));
		if (rest == up) {
			v = findPath(startX, startY, targetX,
					targetY - 1);
		} else if (rest == down) {
			v = findPath(startX, startY, targetX,
					targetY + 1);
		} else if (rest == left) {
			v = findPath(startX, startY, targetX - 1,
					targetY);
		} else if (rest == right) {
			v = findPath(startX, startY, targetX + 1,
					targetY);
		}
		v.addElement(step);
		return v;
	}

	/**
	 * 收集单位当前能使用的道具
	 * @param unit 单位
	 * @return 是否有可用道具
	 */
	private boolean hasMoveTargets(Unit unit) {
		// Rebuilds itemList with the unit's usable entries: support items when supportAllowed
		// holds, others only when at least one valid unit lies in range. targetList is replaced
		// for each non-support item, so afterwards it holds the targets of the last one checked.
		if (unit == null) {
			return false;
		}
		targetList.removeAllElements();
		itemList.removeAllElements();
		for (int k = 0; k < unit.items.size(); k++) {
			byte list[] = (byte[]) unit.items.elementAt(k);
			byte task = list[0];
			if (unit.canUse(Unit.itemKind(task))) {
				if (Unit.isSupportItem(task)) {
					if (Unit.supportAllowed()) {
						itemList.addElement(list);
					}
				} else {
					new StringBuffer().append(
							"goodsList=").append(k).toString();
					// 检查射程内的目标
					int mmin = Unit.minRange(task);
					int mmax = Unit.maxRange(task);
					int type = unit.attackKind();
					// attackKind 2 passes false as the target type; every other kind passes true.
					if (type == 2) {
						targetList = findUnitsInRange(unit, mmin, mmax, false);
					} else {
						targetList = findUnitsInRange(unit, mmin, mmax, true);
					}
					if (targetList != null && targetList.size() > 0) {
						itemList.addElement(list);
					}
				}
			}
		}
		if (itemList.size() > 0) {
			return true;
		}
		return false;
	}

	private Vector findAdjacentAllies(Unit unit, int tx,
			int ty) {
		// Collects living units accepted by isValidTarget with true that lie within one tile of
		// (tx, ty) on both axes, diagonals included; for (4,4) that is the square from (3,3) to
		// (5,5).
		Vector allys = new Vector();
		int size = Unit.units.size();
		for (int k = 0; k < size; k++) {
			Unit c = (Unit) Unit.units.elementAt(k);
			if (isValidTarget(unit, c, true)) {
				if (c.alive && Math.abs(c.tileX - tx) <= 1
						&& Math.abs(c.tileY - ty) <= 1) {
					allys.addElement(c);
				}
			}
		}
		return allys;
	}

	/**
	 * 查找与单位的曼哈顿距离在范围内的目标
	 * @param unit 单位
	 * @param minRange 最小距离
	 * @param maxRange 最大距离
	 * @return 目标列表
	 */
	private Vector findUnitsInRange(Unit unit, int minRange,
			int maxRange, boolean attkType) {
		Vector result = new Vector();
		int size = Unit.units.size();
		for (int k = 0; k < size; k++) {
			Unit c = (Unit) Unit.units.elementAt(k);
			if (isValidTarget(unit, c, attkType)) {
				if (c.alive) {
					// Range is Manhattan distance, inclusive at both ends. Example: unit at (3,3),
					// candidate at (5,4) gives 2 + 1 = 3, kept for range 1 to 3 but not 1 to 2.
					int value = Math.abs(c.tileX - unit.tileX)
							+ Math.abs(c.tileY - unit.tileY);
					if (value >= minRange
							&& value <= maxRange) {
						result.addElement(c);
					}
				}
			}
		}
		return result;
	}
}
