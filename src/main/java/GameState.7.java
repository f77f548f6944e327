/*
 * Runs the map screen of a turn-based tile game on a Nokia full-screen canvas: it restores a saved
 * game over several calls, loads tile images, keeps a scroll offset that follows units, and moves
 * units along paths. Movement runs in three stages: floodFill writes the movement left on each
 * tile into Unit.distanceMap, buildPath walks that grid back from a destination into a list of
 * tile steps, and followPath with moveUnitToTile advance a unit along those steps a few pixels per
 * call. State is shared through static fields here and in Unit and Scheduler. Unit.selectedUnit
 * must be set before floodFill, getMoveCost or isWalkableTile run, because they read it.
 * getTileType turns the codes in terrainMap into terrain types, which drive move costs and tile
 * loading.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {

    /**
     * Screen size in pixels; centerView and the scroll methods compare it with the map's pixel
     * size to keep the view offset inside the map.
     */
    public static short screenWidth = 128;
    private static short screenHeight = 128;
    private static short centerX;
    private static short centerY;
    /**
     * Pixels at the bottom of the screen that are taken out of the map area; centerView and
     * scrollTowardEnd subtract it from screenHeight.
     */
    private static int hudHeight = 32;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image[] tileImages;
    private static Image[] cursorImages;
    private static Image[] menuIcons = new Image[6];
    private static Image tileOverlay;
    private static Image[] alphaTiles;
    private static Image[] buttonIcons = new Image[2];
    public static final byte[][] levelTerrain;
    public static final byte[][] levelContent;
    private static Image[] additionalRouteImages;
    public static boolean paused;
    private static Font font;
    private static int fontHeight;
    private static int cmdBaseY;
    private static int textBaseY;
    private static int textOffset;
    private static int textWidth;
    public static byte subState;
    private static byte saveSlot;
    /**
     * Step counter for loadGameStep, which raises it by 10 per call and caps it at 100;
     * setLoadStep and loadTitleText set it directly.
     */
    private static int loadProgress;
    private static long currentTime;
    /**
     * flashStart and flashDuration bound the flash that startFlashEffect begins, measured against
     * currentTime.
     */
    private static long flashStart;
    private static long flashDuration;
    public static boolean ready;
    private static boolean storyFlag;
    public static boolean redraw;
    private static boolean busy;
    private static byte previousChapter;
    public static byte chapter;
    private static byte phase;
    public static byte gameMode;
    /**
     * Terrain codes indexed [row][col]; getTileType reads it without bounds checks.
     */
    private static byte[][] terrainMap;
    public static int mapRows;
    public static int mapCols;
    /**
     * Map size in pixels, compared with the screen size to clamp viewX and viewY.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * View offsets are zero or negative when the map is larger than the visible area, and positive
     * when a smaller map is centred.
     */
    private static int viewX;
    private static int viewY;
    private static boolean flashing;
    /**
     * Steps from buildPath as short[]{col, row}, starting at the unit's own tile; followPath
     * removes them from the front.
     */
    private static Vector movePath;
    public static Vector targets;
    private static int messageY;
    private static int messageX;
    private static Vector usableItems;
    private static byte phaseIndex;
    private static short turnCount;
    public static int selection;
    private static boolean eventFlag;
    private static int eventIndex;
    private static boolean playing;
    private static boolean textVisible;
    private static boolean textAnimating;
    private static boolean hintFlag;
    private static boolean gameOver;
    private static boolean exitRefused;
    /**
     * Trail marks as short[]{x, y, 0} at tile centres, added by followPath each time a unit takes
     * a step.
     */
    private static Vector trail;
    private static boolean progressOverride;
    public static Command okCommand;

    // Restores a saved game step by step, driven by the loading progress.
    private void loadGameStep() {
        // At step 10 the whole record is parsed. The read order must match the writer exactly,
        // because the stream has no field markers and one byte of shift misreads every later
        // field. previousChapter is saved first so that step 50 can tell whether the chapter
        // changed.
        if (loadProgress == 10) {
            previousChapter = chapter;
            try {
                byte[] data = readRecord("slg", saveSlot + 1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                Unit.resetUnitRegistry(true);
                Unit.cursorTile.col = stream.readByte();
                Unit.cursorTile.row = stream.readByte();
                storyFlag = stream.readBoolean();
                eventFlag = stream.readBoolean();
                hintFlag = stream.readBoolean();
                phaseIndex = stream.readByte();
                turnCount = stream.readShort();
                eventIndex = stream.readByte();
                Scheduler.scriptPosition = stream.readInt();
                chapter = stream.readByte();
                gameMode = stream.readByte();
                Unit.turnNumber = stream.readInt();
                Scheduler.elapsedTicks = stream.readInt();
                Scheduler.scriptFlags = stream.readInt();
                // Inventory entries are two-byte pairs. Counts are signed bytes, so a stored count
                // above 127 reads as negative and the loop runs zero times.
                byte inventoryCount = stream.readByte();
                for (byte n = 0; n < inventoryCount; n++) {
                    byte[] entry = {stream.readByte(), stream.readByte()};
                    Unit.inventory.addElement(entry);
                }
                byte unitCount = stream.readByte();
                for (byte n = 0; n < unitCount; n++) {
                    // Each unit record is a fixed run of fields followed by two counted lists of
                    // byte pairs, one for items and one for skills.
                    Unit unit = new Unit((byte) 0);
                    unit.id = stream.readByte();
                    unit.unitClass = stream.readByte();
                    unit.sprite = stream.readByte();
                    unit.group = stream.readByte();
                    unit.team = stream.readByte();
                    unit.attack = stream.readByte();
                    unit.defense = stream.readByte();
                    unit.magicAttack = stream.readByte();
                    unit.magicDefense = stream.readByte();
                    unit.agility = stream.readByte();
                    unit.hp = stream.readByte();
                    unit.maxHp = stream.readByte();
                    unit.baseMove = stream.readByte();
                    unit.equippedItem = stream.readByte();
                    unit.experience = stream.readInt();
                    unit.level = stream.readByte();
                    unit.alive = stream.readBoolean();
                    unit.col = stream.readByte();
                    unit.row = stream.readByte();
                    unit.direction = stream.readByte();
                    unit.luck = stream.readByte();
                    unit.state = stream.readByte();
                    unit.actionState = stream.readByte();
                    unit.flags = stream.readShort();
                    byte itemCount = stream.readByte();
                    for (int i = 0; i < itemCount; i++) {
                        byte[] entry = {stream.readByte(), stream.readByte()};
                        unit.items.addElement(entry);
                    }
                    byte skillCount = stream.readByte();
                    for (int i = 0; i < skillCount; i++) {
                        byte[] entry = {stream.readByte(), stream.readByte()};
                        unit.skills.addElement(entry);
                    }
                    // Values that can be derived are rebuilt, not read. An equipped item the unit
                    // cannot equip is reset to 0 before applyEquipment runs, so no unit keeps gear
                    // it could not equip.
                    unit.move = unit.baseMove;
                    unit.recalculate();
                    unit.applyClass((int) unit.unitClass);
                    Unit.loadSprites(unit);
                    if (!unit.canEquip((int) Unit.itemKind(unit.equippedItem))) {
                        unit.equippedItem = 0;
                    }
                    Unit.applyEquipment(unit);
                    Unit.pixelToTile(unit);
                    Unit.units.addElement(unit);
                }
                // The active array is rebuilt only after every unit has been appended. The chapter
                // is then loaded and the view is centred on the restored cursor tile.
                Unit.rebuildActiveArray();
                stream.close();
                loadChapter(chapter);
                Unit.centerOn(Unit.cursorTile.col, Unit.cursorTile.row);
                playing = true;
                redraw = true;
                busy = false;
            } catch (Exception e) {}
        }
        // At step 30 the route images are dropped and garbage collection is requested, so that
        // memory is freed before step 50 loads the tiles.
        if (loadProgress == 30) {
            for (int i = 0; i < additionalRouteImages.length; i++) {
                additionalRouteImages[i] = null;
            }
            System.gc();
        }
        // When the chapter is unchanged, only missing tiles are loaded. When it changed, the
        // terrain-type-3 tiles are rebuilt as well, because they may need chapter-specific
        // tinting.
        if (loadProgress == 50) {
            if (previousChapter == chapter) {
                loadMapTiles(false);
            } else {
                loadMapTiles(true);
            }
            Scheduler.reset(true);
            Scheduler.resetEffects(true);
            Unit.sort();
        }
        // Step 100 returns before the counter moves, so it is the last step that runs.
        if (loadProgress == 100) {
            setScreen((byte) 11);
            changeScreen((byte) 0);
            return;
        }
        // Example: from 0, the first call only moves the counter to 10, the next runs step 10, and
        // so on, so a full load takes eleven calls. The cap means a counter such as 95 from
        // setLoadStep still lands on 100.
        if ((loadProgress += 10) >= 100) {
            loadProgress = 100;
        }
    }

    /**
     * Loads the 37 tile images map-1 to map-37. If duringGame is true, indices 21 to 29 (the ones
     * that classify as terrain type 3) are always reloaded, tinted in chapters 6 and 8, and drawn
     * with tileOverlay into their alphaTiles image. That image must already exist and be mutable,
     * or getGraphics fails. All other indices, and every index when duringGame is false, are
     * loaded only if the slot is still null.
     */
    private static void loadMapTiles(boolean duringGame) {
        for (int i = 0; i < 37; i++) {
            if (duringGame) {
                int tile = i;
                int terrainType;
                // This chain repeats getTileType's thresholds on the index, so tile i is
                // classified as if it were terrain code i; for example, i = 25 falls in the 21..29
                // range and gives type 3.
                if (i == 0) {
                    terrainType = 4;
                } else if (tile < 3) {
                    terrainType = 5;
                } else if (tile < 5) {
                    terrainType = 6;
                } else if (tile == 5) {
                    terrainType = 7;
                } else if (tile < 10) {
                    terrainType = 8;
                } else if (tile < 12) {
                    terrainType = 2;
                } else if (tile < 21) {
                    terrainType = 8;
                } else if (tile < 30) {
                    terrainType = 3;
                } else if (tile < 32) {
                    terrainType = 1;
                } else if (tile < 35) {
                    terrainType = 2;
                } else {
                    terrainType = 8;
                }
                if (terrainType == 3) {
                    if (isSpecialLevel()) {
                        tileImages[i] = null;
                        tileImages[i] = loadTintedImage("map-" + (i + 1), 12);
                        if (alphaTiles[i] == null) {
                            new StringBuffer("loadTiles() alphas_").append(i).append("=null").toString();
                        }
                        // The tile is drawn before the overlay, so the overlay ends up on top in
                        // the composed image.
                        Graphics g = alphaTiles[i].getGraphics();
                        g.drawImage(tileImages[i], 0, 0, 0);
                        g.drawImage(tileOverlay, 0, 0, 0);
                        continue;
                    }
                    tileImages[i] = null;
                    tileImages[i] = loadImage("map-" + (i + 1));
                    if (alphaTiles[i] == null) {
                        new StringBuffer("loadTiles() alphas_").append(i).append("=null").toString();
                    }
                    Graphics g = alphaTiles[i].getGraphics();
                    g.drawImage(tileImages[i], 0, 0, 0);
                    g.drawImage(tileOverlay, 0, 0, 0);
                    continue;
                }
            }
            // Slots that already hold an image are kept, so repeated calls load only what is
            // missing.
            if (tileImages[i] == null) {
                tileImages[i] = loadImage("map-" + (i + 1));
            }
        }
    }

    /**
     * Moves the view 12 pixels per call toward its right limit, then toward its bottom limit, and
     * returns true only once both are reached. Example: mapWidth 240 and screenWidth 128 give minX
     * -112. Starting from 0, viewX is -108 after nine calls and is clamped to -112 on the tenth.
     * If the map is narrower than the screen, minX is positive and no horizontal move happens.
     */
    private static boolean scrollTowardEnd(int mode) {
        int minX = screenWidth - mapWidth;
        int minY = screenHeight - hudHeight - mapHeight;
        redraw = false;
        if (viewX > minX) {
            if ((viewX -= 12) < minX) {
                viewX = minX;
            }
            return false;
        }
        if (viewY > minY) {
            if ((viewY -= 12) < minY) {
                viewY = minY;
            }
            return false;
        }
        return true;
    }

    /**
     * Mirror of scrollTowardEnd: moves 12 pixels per call back toward offset 0, horizontal first,
     * and returns true once both offsets are at 0 or above.
     */
    private static boolean scrollTowardStart(int mode) {
        redraw = false;
        if (viewX < 0) {
            if ((viewX += 12) > 0) {
                viewX = 0;
            }
            return false;
        }
        if (viewY < 0) {
            if ((viewY += 12) > 0) {
                viewY = 0;
            }
            return false;
        }
        return true;
    }

    private static void setMessagePosition(int x, int y) {
        messageX = x;
        messageY = y;
    }

    /**
     * Places a unit at once, with no animation. Its pixel position is recomputed from the tile,
     * and the unit list is re-sorted so that order follows the new position.
     */
    private static void moveUnitTo(int unitId, int col, int row) {
        Unit unit = Unit.findById(unitId);
        unit.col = (byte) col;
        unit.row = (byte) row;
        Unit.pixelToTile(unit);
        Unit.sort();
    }

    /**
     * Nothing is shown if the unit is not found, or if it is not alive, unless its id is 19. The
     * text id is offset by 300. With a 128-pixel screen and fontHeight 12: height is 125,
     * lineHeight is 101, and the message top is (125 - 101) >> 1 = 12. The box is 50 pixels
     * narrower when the unit has a portrait.
     */
    public final void showUnitInfo(int unitId, int textId) {
        clearKeys();
        if ((Unit.infoUnit = Unit.findById(unitId)) == null) {
            return;
        }
        if (Unit.infoUnit.id != 19 && !Unit.infoUnit.alive) {
            return;
        }
        Unit.focusOn(Unit.infoUnit);
        int width = screenWidth - 10;
        if (Unit.infoUnit.portrait != -1) {
            width -= 50;
        }
        int height = screenHeight - 3;
        int lineHeight = height - (fontHeight << 1);
        setMessagePosition(0, (height - lineHeight) >> 1);
        showMessage(TextResources.getString(textId + 300), width, height, lineHeight, 2);
        Unit.showInfo = true;
        redraw = true;
    }

    /**
     * Moves the cursor tile, not a unit, toward (col, row) by at most 10 pixels per axis per call,
     * clamping so it never overshoots. It returns true only on a call where no move was needed.
     * Example: going from pixelX 0 to column 1 (24) takes 10, 20 and then 24, and the fourth call
     * returns true.
     */
    private boolean animateUnitMove(int col, int row, int speed, boolean redrawFlag) {
        redraw = redrawFlag;
        clearKeys();
        Unit.cursorTile.col = (byte) col;
        Unit.cursorTile.row = (byte) row;
        Unit unit = Unit.cursorTile;
        int stepY = 10;
        int stepX = 10;
        int targetX = unit.col * 24;
        int targetY = unit.row * 24;
        boolean atTarget = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += stepX;
                if (unit.pixelX > targetX) {
                    unit.pixelX = targetX;
                }
            } else {
                unit.pixelX -= stepX;
                if (unit.pixelX < targetX) {
                    unit.pixelX = targetX;
                }
            }
            Unit.movingUnit = unit;
            atTarget = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += stepY;
                if (unit.pixelY > targetY) {
                    unit.pixelY = targetY;
                }
            } else {
                unit.pixelY -= stepY;
                if (unit.pixelY < targetY) {
                    unit.pixelY = targetY;
                }
            }
            Unit.movingUnit = unit;
            atTarget = false;
        }
        centerView(unit.pixelX, unit.pixelY);
        return atTarget;
    }

    /**
     * Wraps the chapter's title text (id 122 + chapter) to the full screen width and resets
     * loadProgress to 0, so the text animation starts from the beginning.
     */
    private static void loadTitleText() {
        String text = TextResources.getString(122 + chapter);
        short width = screenWidth;
        cmdBaseY = textBaseY;
        textOffset = 0;
        textWidth = width;
        TextResources.wrappedLines = null;
        TextResources.wrappedLines = TextResources.wrapText(text, width, font);
        textVisible = true;
        textAnimating = true;
        loadProgress = 0;
    }

    /**
     * The view is focused on unit 0. Music track 3 plays when phase is 2, otherwise track 2.
     */
    private void initPlayerTurn() {
        redraw = true;
        playing = true;
        Unit.focusOn(Unit.findById(0));
        changeScreen((byte) 0);
        if (phase == 2) {
            playMusic(3, 0);
            return;
        }
        playMusic(2, 0);
    }

    /**
     * The range passed is move + 1, so the start tile holds move + 1, every reachable tile holds
     * at least 1, and 0 means unreachable. isWalkableTile and buildPath depend on that.
     * selectedUnit is set first because getMoveCost reads its team during the flood.
     */
    private void startUnitMove(int unitId, int destCol, int destRow) {
        Unit unit;
        Unit.selectedUnit = unit = Unit.findById(unitId);
        clearDistanceGrid(Unit.distanceMap, 0);
        floodFill(Unit.distanceMap, unit.col, unit.row, unit.move + 1, -1, unit.unitClass, false);
        movePath = buildPath(Unit.selectedUnit.col, Unit.selectedUnit.row, destCol, destRow);
    }

    /**
     * Runs one frame of a path move, and the cursor tile follows the unit. followPath takes a new
     * tile only when the unit sits on the grid, and moveUnitToTile then moves it 12 pixels, so
     * each 24-pixel tile takes two calls. The result becomes true only on the call after the last
     * pixel step, because arrived is true only when no step was taken.
     */
    private boolean stepUnitMove(int unitId) {
        Unit unit = Unit.findById(unitId);
        boolean pathDone = followPath(unit, movePath);
        boolean arrived = moveUnitToTile(unit, unit.col, unit.row);
        centerView(unit.pixelX, unit.pixelY);
        Unit.cursorTile.col = unit.col;
        Unit.cursorTile.row = unit.row;
        Unit.cursorTile.pixelX = unit.pixelX;
        Unit.cursorTile.pixelY = unit.pixelY;
        if (pathDone && arrived) {
            return true;
        }
        return false;
    }

    /**
     * Stops play and marks the game over before playing track 6 and queueing text 34 as a dialog.
     */
    private static void showAlertMessage() {
        playing = false;
        gameOver = true;
        playMusic(6, 1);
        Scheduler.queueDialog(6, TextResources.getString(34), 60, 0, 16777215, -1);
    }

    /**
     * Leaving is allowed only when no unit with an id from 1 to 8 is alive. All units not on team
     * 0 are then removed. The loop runs backwards so that removing an element does not skip the
     * one after it. The level is then reloaded and the board reset. Otherwise exitRefused is set
     * and text 19 is shown.
     */
    private void attemptExit() {
        boolean canExit = true;
        for (int i = 1; i < 9; i++) {
            Unit u = Unit.findById(i);
            if (u != null && u.alive) {
                canExit = false;
                break;
            }
        }
        if (canExit) {
            Unit.resetUnitRegistry(false);
            for (int i = Unit.units.size() - 1; i >= 0; i--) {
                Unit u = (Unit) Unit.units.elementAt(i);
                if (u.team != 0) {
                    Unit.units.removeElement(u);
                }
            }
            Unit.rebuildActiveArray();
            try {
                loadLevel(chapter);
            } catch (Exception e) {
            }
            resetBoard();
            setScreen((byte) 10);
            return;
        }
        exitRefused = true;
        playMusic(7, 1);
        Scheduler.queueDialog(6, TextResources.getString(19), 40, 0, 16777215, -1);
    }

    /**
     * True when unit 0 is missing, not alive, or has no hp. The same check is applied to unitId
     * unless it is -1.
     */
    private static boolean hasMissingUnits(int type, int unitId, int extra) {
        boolean missing = false;
        Unit leader = Unit.findById(0);
        if (leader == null || !leader.alive || leader.hp <= 0) {
            missing = true;
        }
        if (unitId != -1) {
            Unit other = Unit.findById(unitId);
            if (other == null || !other.alive || other.hp <= 0) {
                missing = true;
            }
        }
        return missing;
    }

    /**
     * True only when no team-2 unit is alive; in that case playing is also cleared as a side
     * effect.
     */
    private static boolean allUnitsFinished() {
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit u = (Unit) Unit.units.elementAt(i);
            if (u.alive && u.team == 2) {
                return false;
            }
        }
        playing = false;
        return true;
    }

    /**
     * True when the unit is missing, not alive, or at 0 hp; in that case playing is also cleared.
     */
    private static boolean isUnitInactive(int unitId) {
        Unit u = Unit.findById(unitId);
        if (u != null && u.alive && u.hp > 0) {
            return false;
        }
        playing = false;
        return true;
    }

    /**
     * The selected unit's own tile always counts. Any other tile needs a distance value from 1 up
     * to 126 (127 is excluded) and no unit on it.
     */
    private static boolean isWalkableTile(int col, int row) {
        if (Unit.selectedUnit.col == col && Unit.selectedUnit.row == row) {
            return true;
        }
        if (Unit.distanceMap[row][col] > 0 && Unit.distanceMap[row][col] != 127
                && Unit.findUnitAt(col, row) == null) {
            return true;
        }
        return false;
    }

    /**
     * True for a tile with no unit on it whose terrain type is not 8, the type getMoveCost prices
     * at 1000.
     */
    private static boolean isFreeTile(int col, int row) {
        if (Unit.findUnitAt(col, row) == null && getTileType(col, row) != 8) {
            return true;
        }
        return false;
    }

    // Moves the unit one tile along the path and leaves a trail mark; true once the path is used up.
    private static boolean followPath(Unit unit, Vector path) {
        if (path != null && path.size() != 0 && unit != null) {
            // A new step is taken only when both pixel coordinates are multiples of 24, so a unit
            // in mid-move always finishes its current tile first.
            if (unit.pixelX % 24 == 0 && unit.pixelY % 24 == 0) {
                short[] step = (short[]) path.firstElement();
                unit.col = (byte) step[0];
                unit.row = (byte) step[1];
                path.removeElement(step);
                short[] mark = new short[3];
                // The mark sits at the tile centre; for example, column 3 gives 3 * 24 + 12 = 84.
                mark[0] = (short) (step[0] * 24 + 12);
                mark[1] = (short) (step[1] * 24 + 12);
                mark[2] = 0;
                trail.addElement(mark);
            }
            return false;
        }
        return true;
    }

    /**
     * Moves 12 pixels per axis per call with no clamping, so pixel positions must stay multiples
     * of 12 for the unit to land exactly on its target. Unit.sort runs only while the unit is
     * moving and its controller is 0.
     */
    private static boolean moveUnitToTile(Unit unit, int col, int row) {
        int targetX = col * 24;
        int targetY = row * 24;
        boolean atTarget = true;
        if (targetX != unit.pixelX) {
            if (targetX > unit.pixelX) {
                unit.pixelX += 12;
            } else {
                unit.pixelX -= 12;
            }
            Unit.movingUnit = unit;
            atTarget = false;
        }
        if (targetY != unit.pixelY) {
            if (targetY > unit.pixelY) {
                unit.pixelY += 12;
            } else {
                unit.pixelY -= 12;
            }
            Unit.movingUnit = unit;
            atTarget = false;
        }
        if (!atTarget && unit.controller == 0) {
            Unit.sort();
        }
        return atTarget;
    }

    /**
     * The flash lasts 400, counted from currentTime as it is at this call.
     */
    private static void startFlashEffect(int color) {
        flashing = true;
        flashStart = currentTime;
        flashDuration = 400;
    }

    /**
     * Makes the next loadGameStep call start at the given step; for example, 50 goes straight to
     * tile loading.
     */
    public static final void setLoadStep(int step) {
        progressOverride = true;
        loadProgress = step;
    }

    /**
     * Places (x, y) at the centre of the map area, clamped so the view never shows beyond the map
     * edges; a map smaller than the area is centred instead. Example with screenHeight 128 and
     * hudHeight 32: viewHeight is 96. For mapHeight 240 and y 200, 48 - 200 = -152 is below 96 -
     * 240 = -144, so viewY becomes -144.
     */
    public static final void centerView(int x, int y) {
        int offsetX;
        if (mapWidth > screenWidth) {
            if ((offsetX = centerX - x) > 0) {
                offsetX = 0;
            } else if (offsetX < screenWidth - mapWidth) {
                offsetX = screenWidth - mapWidth;
            }
        } else {
            offsetX = (screenWidth - mapWidth) / 2;
        }
        viewX = offsetX;
        int viewHeight = screenHeight - hudHeight;
        int offsetY;
        if (mapHeight > viewHeight) {
            if ((offsetY = (viewHeight >> 1) - y) > 0) {
                offsetY = 0;
            } else if (offsetY < viewHeight - mapHeight) {
                offsetY = viewHeight - mapHeight;
            }
        } else {
            offsetY = (viewHeight - mapHeight) / 2;
        }
        viewY = offsetY;
    }

    /**
     * Sets every cell of the mapRows by mapCols part of the grid to 0, which floodFill treats as
     * not reached.
     */
    private static void clearDistanceGrid(byte[][] grid, int value) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                grid[row][col] = 0;
            }
        }
    }

    // Marks each reachable tile with the movement left on it; with stopAtFree it stops at the first free tile.
    private static boolean floodFill(byte[][] distMap, int col, int row, int range, int fromDir, byte unitClass,
            boolean stopAtFree) {
        // A tile is revisited only when it is reached with more movement left than it holds, so
        // each tile ends with its best remaining range and the recursion stops. fromDir is the
        // direction code the callee must not step back into (1 up, 2 down, 4 left, 8 right).
        // Example: range 4 entering a tile that costs 2 records 2 there. Tiles off the map cost
        // 10000 and are never entered.
        if (range > distMap[row][col]) {
            distMap[row][col] = (byte) range;
            // With stopAtFree, the first unoccupied tile that gets marked returns true, and the &&
            // chains below pass that true straight up the call stack.
            if (stopAtFree && Unit.findUnitAt(col, row) == null) {
                return true;
            }
            int restUp;
            if (fromDir != 1 && (restUp = range - getMoveCost(col, row - 1, unitClass)) >= 0
                    && floodFill(distMap, col, row - 1, restUp, 2, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restDown;
            if (fromDir != 2 && (restDown = range - getMoveCost(col, row + 1, unitClass)) >= 0
                    && floodFill(distMap, col, row + 1, restDown, 1, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restLeft;
            if (fromDir != 4 && (restLeft = range - getMoveCost(col - 1, row, unitClass)) >= 0
                    && floodFill(distMap, col - 1, row, restLeft, 8, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            int restRight;
            if (fromDir != 8 && (restRight = range - getMoveCost(col + 1, row, unitClass)) >= 0
                    && floodFill(distMap, col + 1, row, restRight, 4, unitClass, stopAtFree) && stopAtFree) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tiles holding a unit the selected unit's team is blocked by cost 1000: team-2 units block
     * teams 0 and 1, every non-team-2 unit blocks team 2, and other teams are never blocked. On
     * terrain 6, classes 8 and 12 pay 3, classes 7 and 11 pay 1, and all others pay 2. Because
     * ranges fit in a byte, costs of 1000 and 10000 can never be paid.
     */
    private static int getMoveCost(int col, int row, byte unitClass) {
        if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
            Unit u = Unit.findUnitAt(col, row);
            if (u != null) {
                boolean isBlocked;
                switch (Unit.selectedUnit.team) {
                    case 0:
                        isBlocked = u.team == 2;
                        break;
                    case 1:
                        isBlocked = u.team == 2;
                        break;
                    case 2:
                        isBlocked = u.team != 2;
                        break;
                    default:
                        isBlocked = false;
                        break;
                }
                if (isBlocked) {
                    return 1000;
                }
            }
            byte terrain = getTileType(col, row);
            if ((unitClass == 8 || unitClass == 12) && terrain == 6) {
                return 3;
            }
            if ((unitClass == 7 || unitClass == 11) && terrain == 6) {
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
        return 10000;
    }

    public static final boolean isSpecialTerrain(int col, int row) {
        return getTileType(col, row) == 7;
    }

    /**
     * Codes map as follows: 0 gives 4, 1 and 2 give 5, 3 and 4 give 6, 5 gives 7, 6 to 20 give 8,
     * 21 to 29 give 3, 30 and 31 give 1, 32 to 34 give 2, and 35 and above give 8. A negative byte
     * code passes the < 3 test and gives 5.
     */
    public static final byte getTileType(int col, int row) {
        byte pattern = terrainMap[row][col];
        if (pattern == 0) {
            return 4;
        }
        if (pattern < 3) {
            return 5;
        }
        if (pattern < 5) {
            return 6;
        }
        if (pattern == 5) {
            return 7;
        }
        if (pattern < 10) {
            return 8;
        }
        if (pattern < 12) {
            return 8;
        }
        if (pattern < 21) {
            return 8;
        }
        if (pattern < 30) {
            return 3;
        }
        if (pattern < 32) {
            return 1;
        }
        if (pattern < 35) {
            return 2;
        }
        return 8;
    }

    /**
     * Returns a fixed value for each terrain type from 1 to 8; any other type gives 1.
     */
    public static final int getTerrainCost(int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 0;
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
        }
        return 1;
    }

    /**
     * Chapters 6 and 8 are the ones whose terrain-type-3 tiles loadMapTiles tints.
     */
    private static boolean isSpecialLevel() {
        return chapter == 6 || chapter == 8;
    }

    // Walks back from the destination along rising distance values to build the path from the start.
    private Vector buildPath(int startCol, int startRow, int destCol, int destRow) {
        // Recursion always steps to the neighbour with the largest distance value, checking up,
        // down, left and right in that order on ties. The tile is appended after the recursive
        // call returns, so the list runs from the start tile (included) to the destination.
        // Example: start (2,2) holding 5 and destination (2,4) with (2,3) holding 4 give [(2,2),
        // (2,3), (2,4)]. The recursion depth equals the path length.
        Vector result = null;
        short[] xy = {(short) destCol, (short) destRow};
        if (startCol == destCol && startRow == destRow) {
            Vector single = new Vector();
            single.addElement(xy);
            return single;
        }
        byte upVal = 0;
        byte downVal = 0;
        byte leftVal = 0;
        byte rightVal = 0;
        // Neighbours outside the map keep 0, so they can win only when every neighbour is 0.
        if (destRow > 0) {
            upVal = Unit.distanceMap[destRow - 1][destCol];
        }
        if (destRow < mapRows - 1) {
            downVal = Unit.distanceMap[destRow + 1][destCol];
        }
        if (destCol > 0) {
            leftVal = Unit.distanceMap[destRow][destCol - 1];
        }
        if (destCol < mapCols - 1) {
            rightVal = Unit.distanceMap[destRow][destCol + 1];
        }
        int maxVal = Math.max(Math.max(upVal, downVal), Math.max(leftVal, rightVal));
        if (maxVal == upVal) {
            result = buildPath(startCol, startRow, destCol, destRow - 1);
        } else if (maxVal == downVal) {
            result = buildPath(startCol, startRow, destCol, destRow + 1);
        } else if (maxVal == leftVal) {
            result = buildPath(startCol, startRow, destCol - 1, destRow);
        } else if (maxVal == rightVal) {
            result = buildPath(startCol, startRow, destCol + 1, destRow);
        }
        result.addElement(xy);
        return result;
    }

    /**
     * Both lists are cleared first. Each item the unit can equip is kept if it is a consumable and
     * canUseConsumable allows it, or if it is another item and some unit within its min to max
     * range passes isTarget. Since targets is replaced for each such item, it ends up holding the
     * last one's result.
     */
    private boolean collectUsableItems(Unit unit) {
        if (unit == null) {
            return false;
        }
        targets.removeAllElements();
        usableItems.removeAllElements();
        for (int i = 0; i < unit.items.size(); i++) {
            byte[] item = (byte[]) unit.items.elementAt(i);
            byte itemId = item[0];
            if (unit.canEquip((int) Unit.itemKind(itemId))) {
                if (Unit.isConsumable(itemId)) {
                    if (Unit.canUseConsumable()) {
                        usableItems.addElement(item);
                    }
                } else {
                    new StringBuffer("goodsList=").append(i).toString();
                    int minRange = Unit.minRange(itemId);
                    int maxRange = Unit.maxRange(itemId);
                    // weaponKind 2 searches with opponents set to false; every other kind searches
                    // with it set to true.
                    if (unit.weaponKind() == 2) {
                        targets = findTargetsInRange(unit, minRange, maxRange, false);
                    } else {
                        targets = findTargetsInRange(unit, minRange, maxRange, true);
                    }
                    if (targets != null && targets.size() > 0) {
                        usableItems.addElement(item);
                    }
                }
            }
        }
        if (usableItems.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses Chebyshev distance, so the eight surrounding tiles and the tile itself all match; for
     * example, from (3,3), a unit at (4,4) is included.
     */
    private Vector findAdjacentTargets(Unit unit, int col, int row) {
        Vector result = new Vector();
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit other = (Unit) Unit.units.elementAt(i);
            if (isTarget(unit, other, true) && other.alive && Math.abs(other.col - col) <= 1
                    && Math.abs(other.row - row) <= 1) {
                result.addElement(other);
            }
        }
        return result;
    }

    /**
     * Uses Manhattan distance from the unit's own tile. With range 1 to 2, a unit at (col + 1, row
     * + 1) is at distance 2 and included, while a unit on the same tile (distance 0) is not.
     */
    private Vector findTargetsInRange(Unit unit, int minRange, int maxRange, boolean opponents) {
        Vector result = new Vector();
        int size = Unit.units.size();
        for (int i = 0; i < size; i++) {
            Unit other = (Unit) Unit.units.elementAt(i);
            int distance;
            if (isTarget(unit, other, opponents) && other.alive
                    && (distance = Math.abs(other.col - unit.col) + Math.abs(other.row - unit.row)) >= minRange
                    && distance <= maxRange) {
                result.addElement(other);
            }
        }
        return result;
    }
}
