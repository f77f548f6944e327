/*
 * Draws the battle screen on a full-screen canvas: the scrolled tile map with a range overlay and
 * a placement cursor, unit sprites built from body, sprite and item images, unit stat panels with
 * health bars, and animated message boxes. The drawing methods read their images, size tables,
 * scroll offsets and state bytes from static fields, so those must be filled before any draw call.
 * drawMessage moves a message box on by one frame per call and removes it from Hud.messages when
 * it finishes. handleAction reads the step in gameState2 to decide which Hud hints or dialogs to
 * queue once a unit condition holds.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布 - 负责游戏画面的绘制
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    // 屏幕尺寸相关
    public static short screenWidth = 128;           // 屏幕宽度
    private static short screenHeight = 128;         // 屏幕高度
    private static short centerX;                    // 屏幕中心X坐标

    /**
     * Subtracted from screenHeight wherever the map or message area is laid out, so with the
     * defaults 128 - 24 leaves 104 rows of pixels above the bar.
     */
    private static int bottomBarHeight = 24;         // 底部状态栏高度
    
    // 图像资源
    private static Image[] mapImages;                    // 地图瓦片图像
    /**
     * Drawn over a tile when the range overlay is on and Unit.rangeMap marks that cell with a
     * value above zero.
     */
    private static Image iconImage;                      // 范围标记图像
    private static Image selectorImage;
    private static Image[] frameImages;                  // 按单位物品帧编号索引的图像
    private static Image cursorImage;
    private static Image bannerImage;
    
    /**
     * Six rows of four bytes, where rows 0 and 1, 2 and 3, and 4 and 5 hold the same values.
     */
    public static final byte[][] sizeTable = {
        {3, 3, 1, 9},
        {3, 3, 1, 9},
        {7, 7, 5, 9},
        {7, 7, 5, 9},
        {14, 14, 10, 12},
        {14, 14, 10, 12}
    };
    
    private static Image cornerImage;                    // 角落图像，其宽度用作左边距
    
    // 角色精灵图像数组
    private static Image[] bodyImages = new Image[13];
    /**
     * Holds the body image used in place of bodyImages when a unit is drawn in side view while it
     * has state 7.
     */
    private static Image[] bubbleImages = new Image[13];
    private static Image[] archerSprites = new Image[13];
    /**
     * frontImagesB and frontImagesC hold sprites for units not on side 2: B is used for animType
     * 1, and C for the state-7 side view.
     */
    private static Image[] frontImagesB = new Image[13];
    private static Image[] frontImagesC = new Image[13];
    /**
     * altSoldierSprites and altCavalrySprites are the side-other-than-2 sprites for animTypes 2
     * and 3.
     */
    private Image[] altSoldierSprites = new Image[13];
    private Image[] altCavalrySprites = new Image[13];
    /**
     * Holds the sprite for a side-2 unit in the state-7 side view, and it is sized by bodySizes.
     */
    private static Image[] cardImages = new Image[13];
    /**
     * backImages serves side-2 animType 0 and any unknown animType, and backSideImages serves
     * animType 1.
     */
    private static Image[] backImages = new Image[13];
    private static Image[] backSideImages = new Image[13];
    /**
     * The side-2 sprites for animTypes 2 and 3, paired with attack1Sizes and attack2Sizes for
     * mirrored drawing.
     */
    private Image[] attack1Sprites = new Image[13];
    private Image[] attack2Sprites = new Image[13];

    // 精灵绘制区域尺寸：[精灵编号] = {宽, 高}
    private static byte[][] bodySizes = new byte[13][2];
    /**
     * Each entry gives the width and height that drawRegion copies when it mirrors the matching
     * side-2 sprite.
     */
    private static byte[][] backSizes = new byte[13][2];
    private static byte[][] attack1Sizes = new byte[13][2];
    private static byte[][] attack2Sizes = new byte[13][2];
    /**
     * Indexed by the same item frame number as frameImages, so both must cover every value in a
     * unit's itemFrames.
     */
    private static byte[][] itemSizes;

    // 字体相关
    private static Font font = Font.getDefaultFont();       // 默认字体
    /**
     * The extra pixel spaces message lines apart, and it feeds the message box height and the
     * label centering.
     */
    private static int lineHeight = font.getHeight() + 1;   // 行高
    
    public static byte selectedIndex;
    public static boolean highlighted;
    /**
     * Picks the tutorial step checked in handleAction and the label text id 112 + gameState2.
     */
    public static byte gameState2;
    /**
     * A nonzero value, together with actionIndex above 2, turns on the range overlay during
     * Unit.phase 0.
     */
    private static byte mode;
    
    // 地图数据
    private static byte[][] battleMap = null;   // 地图瓦片数据
    public static int mapRows;                  // 地图行数
    /**
     * The pixel offsets are added to every tile position; a negative value shifts the map left or
     * up past the screen edge.
     */
    private static int mapOffsetX;              // 地图偏移X
    private static int mapOffsetY;              // 地图偏移Y
    /**
     * Maps icon slots to the icon numbers passed to drawIcon; here slot 1 is the health bar icon
     * and slots 24 to 27 are the four stat icons.
     */
    private static byte[] iconIndex = new byte[]{
        0, 1, 14, -1, 5, 7, 9, 11, 10, 2, // 图标索引0-9
        6, -1, 8, 13, 3, 4, 12, -1, -1, -1, // 图标索引10-19
        -1, -1, -1, -1, 8, 2, 3, 13, 11, 8, // 图标索引20-29
        3, 13, 12, 15                        // 图标索引30-33
    };
    
    public static int selectedIndex2 = -1;
    private static byte actionIndex;
    
    /**
     * 绘制消息框效果
     * 用于显示提示文本
     * 包含展开、显示、收起三个阶段，结束后从消息列表中移除
     */
    private static void drawMessage(Graphics g, short[] msg) {
        // Message layout: [1] is how many frames the box stays fully shown, [2] nonzero requests
        // canvas state 18 when the box ends, [3] is the frame counter, and [4] and [5] are colors,
        // where -1 keeps white.
        short duration = msg[1];     // 消息持续时间
        short frame = msg[3];        // 消息当前帧数
        
        int titleColor = 0xFFFFFF;   // 首行颜色：白色
        int textColor = 0xFFFFFF;    // 其他行颜色：白色
        if(msg[4] != -1) {           // 如果指定了首行颜色
            titleColor = msg[4];
        }

        if(msg[5] != -1) {           // 如果指定了其他行颜色
            textColor = msg[5];
        }

        // The text comes from the shared Text.lines and not from msg, so the box shows whatever
        // lines Text holds at the time it is drawn.
        int lineCount = Text.lines.length;                    // 获取文本行数
        int boxHeight = lineCount * lineHeight + 6;           // 计算总高度
        // Example: 3 lines with a lineHeight of 14 give boxHeight 48, so step = 24 / 3 = 8 pixels
        // per frame.
        int step = (boxHeight >> 1) / 3;                      // 计算动画步长
        // Because >> binds more loosely than -, this is (128 - 24 - 48) / 2 = 28 for the example,
        // which centers the box above the bottom bar.
        int boxY = screenHeight - bottomBarHeight - boxHeight >> 1; // 计算垂直位置
        
        if(frame < 3) {              // 第一阶段：展开
            // The box opens from its center: frames 0, 1 and 2 move it down 24, 16 and 8 and give
            // heights 0, 16 and 32.
            boxY += (3 - frame) * step;                       // 计算动画位置
            int animHeight = boxHeight - ((3 - frame) << 1) * step; // 计算动画高度
            drawBackdrop(g, boxY, animHeight);                // 绘制背景
        } else if(frame < duration + 3) {                     // 第二阶段：正常显示
            drawBackdrop(g, boxY, boxHeight);                 // 绘制背景
            // For five frames the progress value passed to blendColor runs 0 to 4 out of 5,
            // starting from 4879773. The fade-in test comes first, so it wins when a short
            // duration makes the fade-in and fade-out ranges overlap.
            if(frame < 8) {                                   // 颜色渐入
                titleColor = blendColor(4879773, titleColor, (frame - 3), 5);
                textColor = blendColor(4879773, textColor, (frame - 3), 5);
            } else if(frame < duration + 3 - 5) {             // 保持原色
                ;
            } else {                                          // 颜色渐出
                // The fade-out covers the last five shown frames, from frame duration - 2
                // (progress 0) to frame duration + 2 (progress 4).
                titleColor = blendColor(titleColor, 4879773, (frame - 3 - duration + 5), 5);
                textColor = blendColor(textColor, 4879773, (frame - 3 - duration + 5), 5);
            }

            for(int line = 0; line < lineCount; ++line) {    // 逐行绘制文本
                if(line == 0) {                               // 第一行用首行颜色
                    g.setColor(titleColor);
                } else {                                      // 其他行用其他行颜色
                    g.setColor(textColor);
                }

                // Anchor 17 is HCENTER|TOP, so each line is centered on centerX.
                g.drawString(Text.lines[line], centerX, boxY + 3, 17); // 绘制文本
                boxY += lineHeight;                           // 移动到下一行
            }
        } else if(frame < duration + 3 + 3) {                 // 第三阶段：收起
            // Closing mirrors opening: with duration 20, frames 23, 24 and 25 give progress 0, 1
            // and 2, so the heights are 48, 32 and 16 in the example.
            frame = (short)(frame - 3 - duration);            // 计算收起进度
            boxY += frame * step;                             // 计算动画位置
            boxHeight -= (frame << 1) * step;                 // 计算动画高度
            drawBackdrop(g, boxY, boxHeight);                 // 绘制背景
        } else {                                              // 消息结束
            // With duration 20 this branch runs at frame 26, after the close animation.
            if(msg[2] != 0) {
                GameMIDlet.canvas.setState((byte)18);
            }

            Hud.messages.removeElement(msg);                  // 从消息列表中移除
        }

        // The counter advances after every branch, including the frame that removes the message.
        msg[3]++;                                             // 帧数递增
    }
    
    /**
     * 按当前步骤 gameState2 检查单位，满足条件时排队显示提示
     */
    private void handleAction(Unit action, Unit source) {
        // The flag is cleared on every call, even when no step's condition matches.
        Hud.hintPending = false;
        
        // Step 1 runs only for a unit of type 97. It queues five dialogs in positions 0 to 4, with
        // first arguments alternating between 97 and 0 and text ids 20 to 24, and then shows hint
        // 15 on source.
        if(gameState2 == 1) {
            if(action.type != 97)
                return;
            
            Hud.queueDialog(97, 20, 0);
            Hud.queueDialog(0, 21, 1);
            Hud.queueDialog(97, 22, 2);
            Hud.queueDialog(0, 23, 3);
            Hud.queueDialog(97, 24, 4);
            Hud.showUnitHint(source, (byte)15);
        } else if(gameState2 == 2) {
            if(action.type != 100)
                return;

            showUnitInfo(100, 42);
            Hud.showUnitHint(source, (byte)27);
        } else if(gameState2 == 3) {
            // Steps 3 and 7 count the living side-2 units and go on only when exactly one remains,
            // whose type is then passed to showUnitInfo.
            int aliveCount = 0;
            byte unitType = 110;
            
            int index;
            for(index = 0; index < Unit.units.size(); ++index) {  // 遍历所有单位
                Unit unit;
                if((unit = (Unit)Unit.units.elementAt(index)).side == 2 && unit.alive) {
                    ++aliveCount;  // 统计己方存活单位
                    unitType = unit.type;
                }
            }

            if(aliveCount != 1) {
                return;
            }

            showUnitInfo(unitType, 55);
        } else if(gameState2 == 4) {
            if(action.type != 98) {
                return;
            }

            Hud.showUnitHint(source, (byte)52);
        } else if(gameState2 == 6) {
            if(action.type != 31) {
                return;
            }

            showUnitInfo(31, 87);
        } else if(gameState2 == 7) {
            int aliveCount = 0;
            byte unitType = 24;

            int index;
            for(index = 0; index < Unit.units.size(); ++index) {  // 遍历所有单位
                Unit unit;
                if((unit = (Unit)Unit.units.elementAt(index)).side == 2 && unit.alive) {
                    ++aliveCount;
                    unitType = unit.type;
                }
            }

            if(aliveCount != 1) {
                return;
            }

            showUnitInfo(unitType, 93);
            Hud.showUnitHint(source, (byte)35);
        } else if(gameState2 == 8) {
            if(action.type != 100) {
                return;
            }

            showUnitInfo(100, 96);
            Hud.showUnitHint(source, (byte)14);
        } else {
            // Steps not named above, such as 0 and 5, queue nothing.
            if(gameState2 != 9) {
                return;
            }

            if(action.type != 100) {
                return;
            }

            Hud.queueDialog(100, 100, 0);
            Hud.queueDialog(0, 101, 1);
            Hud.queueDialog(100, 102, 2);
            Hud.queueDialog(3, 103, 3);
            Hud.queueDialog(100, 104, 4);
        }
    }
    
    /**
     * 绘制标签栏
     */
    private static void drawLabelBar(Graphics g, int index, int y, int width, int height) {
        drawButton(g, 0, y, width, height, 1);              // 绘制按钮
        // Centers the text vertically: with height 20 and lineHeight 14, y moves down by 10 - 7 =
        // 3.
        y += (height >> 1) - (lineHeight >> 1);           // 计算居中位置
        g.setColor(16777215);                            // 设置白色
        g.drawString(Text.get(112 + gameState2), centerX, y, 17);  // 绘制标签文本
    }
    
    /**
     * 绘制地图
     */
    private final void drawMap(Graphics g) {
        // Example: a mapOffsetX of -40 gives columns 2 through (128 + 40 - 1) / 16 = 10. Only rows
        // are clamped to the map, so the map must be at least as wide as the visible columns.
        int startX = -mapOffsetX / 16;                        // 起始列
        int endX = (screenWidth - mapOffsetX - 1) / 16;      // 结束列
        int startY = -mapOffsetY / 16;                        // 起始行
        if(startY < 0) {
            startY = 0;
        }

        int endY = (screenHeight - bottomBarHeight - mapOffsetY - 1) / 16;  // 结束行
        if(endY >= mapRows) {
            endY = mapRows - 1;
        }

        // For a negative offset the remainder is the pixel x of the first drawn column: -40 % 16 =
        // -8, which is the same as 2 * 16 - 40.
        int offsetX = mapOffsetX < 0 ? mapOffsetX % 16 : mapOffsetX;  // 偏移X
        int offsetY = mapOffsetY < 0 ? mapOffsetY % 16 : mapOffsetY;  // 偏移Y
        // The range overlay shows in phase 10, or in phase 0 only when mode is nonzero and
        // actionIndex is above 2.
        boolean showUnits = Unit.phase == 10 || Unit.phase == 0 && mode != 0 && actionIndex > 2;
        int currentX;
        int cursorBaseY;

        // The outer variable walks rows and the inner one walks columns, matching
        // battleMap[row][column]; cursorBaseY holds the current pixel x, and offsetY holds the
        // pixel y.
        for(currentX = startY; currentX <= endY; ++currentX) {
            cursorBaseY = offsetX;
            for(int currentY = startX; currentY <= endX; ++currentY) {
                byte tileType = battleMap[currentX][currentY];
                g.drawImage(mapImages[tileType], cursorBaseY, offsetY, 0);
                if(showUnits && Unit.rangeMap[currentX][currentY] > 0) {
                    g.drawImage(iconImage, cursorBaseY, offsetY, 0);
                }

                cursorBaseY += 16;
            }

            offsetY += 16;
        }

        // In phase 16 the 16x16 cursor cell is filled with one color when isOpenTile accepts it
        // and red otherwise. Unit.cursor.px and py are map pixels, so the scroll offsets are
        // added.
        if(Unit.phase == 16) {
            if(isOpenTile(Unit.cursor.col, Unit.cursor.row)) {
                g.setColor(1868533);
            } else {
                g.setColor(16711680);
            }

            g.fillRect(Unit.cursor.px + mapOffsetX, Unit.cursor.py + mapOffsetY, 16, 16);
        }
    }

    /**
     * 绘制单位精灵
     */
    private void drawUnitSprite(Graphics g, int x, int y, int animType, Unit unit, boolean sideView) {
        if(!unit.alive) {        // 单位未激活
            return;
        }

        // Side-2 units are anchored at their right edge, so they span x - 16 to x, while other
        // units span x to x + 16. Culling assumes sprites 16 pixels wide and 25 tall, measured up
        // from the bottom y.
        if(unit.side == 2) {     // 玩家单位
            if(x - 16 >= screenWidth) {  // 超出右边界
                return;
            }

            if(x <= 0) {         // 超出左边界
                return;
            }
        } else {                 // 敌人单位
            if(x >= screenWidth) {  // 超出右边界
                return;
            }

            if(x + 16 <= 0) {    // 超出左边界
                return;
            }
        }

        if(y - 25 >= screenHeight - bottomBarHeight) {  // 超出底部边界
            return;
        }

        if(y <= 0) {             // 超出顶部边界
            return;
        }

        // 渲染单位精灵
        int anchor = 0;
        Image spriteImage = null;
        Image bodyImage = null;
        Image itemImage = null;
        byte[] spriteSize = null;
        byte[] itemSize = null;
        int itemX;

        int bodyX;
        int bodyY;
        int itemY = 0;
        chooseImages:
        {
            // tileRules[pose] holds a (dx, dy) pair for each animType, and the body is drawn dy
            // pixels below y - 15.
            int pose = Unit.poseIndex(unit);
            byte itemOffsetX = 0;
            itemX = 0;
            byte bodyOffsetX = tileRules[pose][animType << 1];
            bodyY = y - 25 + 10 + tileRules[pose][(animType << 1) + 1];
            // Item images and offsets use the same animType indexing, with the offset pairs taken
            // from unit.itemOffsets.
            if(unit.itemFrames != null) {
                itemImage = frameImages[unit.itemFrames[animType]];
                itemSize = itemSizes[unit.itemFrames[animType]];
                byte[] offsets;
                itemOffsetX = (offsets = unit.itemOffsets)[animType << 1];
                itemY = y - 25 + offsets[(animType << 1) + 1];
            }

            // Anchor 40 is RIGHT|BOTTOM. The x offsets are subtracted because side-2 units face
            // the other way.
            if(unit.side == 2) {
                anchor = 40;
                bodyX = x - bodyOffsetX;
                itemX = x - itemOffsetX;
                if(sideView && unit.hasState((byte)7)) {
                    bodyImage = bubbleImages[unit.bodyId];
                    spriteImage = cardImages[unit.spriteId];
                    spriteSize = bodySizes[unit.spriteId];
                    break chooseImages;
                }

                bodyImage = bodyImages[unit.bodyId];
                switch(animType) {
                case 0:
                    spriteImage = backImages[unit.spriteId];
                    spriteSize = bodySizes[unit.spriteId];
                    break;
                case 1:
                    spriteImage = backSideImages[unit.spriteId];
                    spriteSize = backSizes[unit.spriteId];
                    break;
                case 2:
                    spriteImage = attack1Sprites[unit.spriteId];
                    spriteSize = attack1Sizes[unit.spriteId];
                    break;
                case 3:
                    spriteImage = attack2Sprites[unit.spriteId];
                    spriteSize = attack2Sizes[unit.spriteId];
                    break;
                // An unknown animType leaves spriteSize null, so the sprite is drawn without
                // mirroring.
                default:
                    spriteImage = backImages[unit.spriteId];
                    break;
                }
                break chooseImages;
            }

            // Anchor 36 is LEFT|BOTTOM. In this branch spriteSize stays null, so these sprites
            // always go through drawImage.
            anchor = 36;
            bodyX = x + bodyOffsetX;
            itemX = x + itemOffsetX;
            if(sideView && unit.hasState((byte)7)) {
                bodyImage = bubbleImages[unit.bodyId];
                spriteImage = frontImagesC[unit.spriteId];
                break chooseImages;
            }

            bodyImage = bodyImages[unit.bodyId];
            switch(animType) {
            case 0:
                spriteImage = archerSprites[unit.spriteId];
                break;
            case 1:
                spriteImage = frontImagesB[unit.spriteId];
                break;
            case 2:
                spriteImage = altSoldierSprites[unit.spriteId];
                break;
            case 3:
                spriteImage = altCavalrySprites[unit.spriteId];
                break;
            default:
                spriteImage = archerSprites[unit.spriteId];
            }
        }

        g.drawImage(bodyImage, bodyX, bodyY, anchor);
        // 玩家单位朝向相反，需水平镜像绘制
        if((anchor & 8) != 0 && spriteSize != null) {
            // Transform 2 is Sprite.TRANS_MIRROR, and spriteSize gives the region to copy, so the
            // size tables must match the image sizes.
            g.drawRegion(spriteImage, 0, 0, spriteSize[0], spriteSize[1], 2, x, y, anchor);
        } else {
            g.drawImage(spriteImage, x, y, anchor);
        }

        if(unit.itemFrames == null) {
            return;
        }

        if(unit.side == 2) {
            // Side-2 items are mirrored with RIGHT|TOP (24), and other items use LEFT|TOP (20).
            g.drawRegion(itemImage, 0, 0, itemSize[0], itemSize[1], 2, itemX, itemY, 24);
        } else {
            g.drawImage(itemImage, itemX, itemY, 20);
        }

    }

    /**
     * 绘制简化的单位精灵（只处理非玩家单位的朝向与图像）
     */
    private void drawUnitSpriteSimple(Graphics g, int x, int y, int animType, Unit unit, boolean resetAnim) {
        if(!unit.alive) {  // 检查单位是否有效
            return;
        }

        int anchor = 0;
        Image bodyImage = null;
        Image spriteImage = null;
        Image itemImage = null;
        int pose = Unit.poseIndex(unit);
        int itemX = 0;
        int itemY = 0;
        // The tileRules x offset is made absolute only inside the branch for sides other than 2.
        int bodyX = tileRules[pose][animType << 1];
        int bodyY = y - 25 + 10 + tileRules[pose][(animType << 1) + 1];
        if(unit.itemFrames != null) {
            itemImage = frameImages[unit.itemFrames[animType]];
            byte[] offsets;
            itemX = (offsets = unit.itemOffsets)[animType << 1];
            itemY = y - 25 + offsets[(animType << 1) + 1];
        }

        if(unit.side != 2) {
            anchor = 36;
            bodyX = x + bodyX;
            itemX = x + itemX;
            // When resetAnim is false, the state-7 side view images are chosen. When it is true,
            // the sprite follows animType as in drawUnitSprite.
            if(!resetAnim) {
                bodyImage = bubbleImages[unit.bodyId];
                spriteImage = frontImagesC[unit.spriteId];
            } else {
                bodyImage = bodyImages[unit.bodyId];
                switch(animType) {
                case 0:
                    spriteImage = archerSprites[unit.spriteId];
                    break;
                case 1:
                    spriteImage = frontImagesB[unit.spriteId];
                    break;
                case 2:
                    spriteImage = altSoldierSprites[unit.spriteId];
                    break;
                case 3:
                    spriteImage = altCavalrySprites[unit.spriteId];
                    break;
                default:
                    spriteImage = archerSprites[unit.spriteId];
                }
            }
        }

        g.drawImage(bodyImage, bodyX, bodyY, anchor);
        g.drawImage(spriteImage, x, y, anchor);
        if(unit.itemFrames == null) {
            return;
        }

        if(unit.side == 2) {
            g.drawImage(itemImage, itemX, itemY, 24);
        } else {
            g.drawImage(itemImage, itemX, itemY, 20);
        }

    }

    /**
     * unitIndex is used as the panel's top y and unitH as its width. The y is clamped so the panel
     * never starts above the screen.
     */
    private void drawUnitInfo(Graphics g, int cursorIndex, int unitIndex, int unitH, int bottomPadding, Unit selectedUnit, Unit currentUnit) {
        if(unitIndex < 0) {
            unitIndex = 0;
        }

        drawFrame(g, 0, unitIndex, unitH, 30);
        // Which defense is shown follows currentUnit's attack kind: kinds 0 and 1 use melee
        // defense, 2 shows 0, and any other uses ranged defense. The attack shown follows
        // selectedUnit's own kind in the same way.
        int targetKind = currentUnit.attackKind();
        if(selectedUnit.side == 2) {
            drawButton(g, 0, unitIndex, unitH, 30, 0);
        } else {
            drawButton(g, 0, unitIndex, unitH, 30, 1);
        }

        int hitChance = Unit.hitChance(selectedUnit, currentUnit);
        int defense;
        switch(targetKind) {
        case 0:
        case 1:
            defense = Unit.meleeDefense(selectedUnit);
            break;
        case 2:
            defense = 0;
            break;
        default:
            defense = Unit.rangedDefense(selectedUnit);
        }

        int moveRange = Unit.moveRange(selectedUnit);
        int attack;
        switch(selectedUnit.attackKind()) {
        case 0:
        case 1:
            attack = Unit.meleeAttack(selectedUnit, false);
            break;
        case 2:
            attack = 0;
            break;
        default:
            attack = Unit.rangedAttack(selectedUnit, false);
        }

        g.setColor(16777215);
        // Row one, at top + 4, holds the health bar. Row two, at top + 14, holds four icon and
        // number pairs, each taking 11 pixels for the icon plus the number width plus 3, so an
        // attack of "12" puts the defense icon at margin + 14 + width("12").
        unitH = 0 + cornerImage.getWidth();
        unitIndex += 4;
        drawHealthBar(g, unitH, unitIndex, 1, 1, selectedUnit);
        unitH = 0 + cornerImage.getWidth();
        unitIndex += 10;
        drawIcon(g, unitH, unitIndex, iconIndex[24]);
        unitH += 11;
        drawNumber(g, unitH, unitIndex + 2, String.valueOf(attack));
        unitH += measureNumber(String.valueOf(attack)) + 3;
        drawIcon(g, unitH, unitIndex, iconIndex[25]);
        unitH += 11;
        drawNumber(g, unitH, unitIndex + 2, String.valueOf(defense));
        unitH += measureNumber(String.valueOf(defense)) + 3;
        drawIcon(g, unitH, unitIndex, iconIndex[26]);
        unitH += 11;
        drawNumber(g, unitH, unitIndex + 2, String.valueOf(hitChance));
        unitH += measureNumber(String.valueOf(hitChance)) + 3;
        drawIcon(g, unitH, unitIndex, iconIndex[27]);
        unitH += 11;
        drawNumber(g, unitH, unitIndex + 2, String.valueOf(moveRange));
    }

    private void drawUnitMenu(Graphics g, int cursorIndex, int unitIndex, int unitH, int bottomPadding, Unit selectedUnit, String[] statTexts) {
        // Draws nothing unless both the texts and the unit are given. statTexts[i] is paired with
        // iconIndex[24 + i], so at most ten texts fit the table.
        if(statTexts != null && selectedUnit != null) {
            // Resets the clip to the full screen so the panel is not cut off by a clip set
            // earlier.
            g.setClip(0, 0, screenWidth, screenHeight);
            int textX = 0 + cornerImage.getWidth();
            int textY = unitIndex + 4;
            if(selectedUnit.side == 2) {
                drawButton(g, 0, unitIndex, unitH, 30, 0);
            } else {
                drawButton(g, 0, unitIndex, unitH, 30, 1);
            }

            g.setColor(16777215);
            drawNumber(g, textX, textY, selectedUnit.name);
            drawHealthBar(g, textX, textY, 1, 1, selectedUnit);
            textY += 10;
            textX = 0 + cornerImage.getWidth();

            for(int i = 0; i < statTexts.length; ++i) {
                drawIcon(g, textX, textY, iconIndex[i + 24]);
                textX += 11;
                drawNumber(g, textX, textY + 2, statTexts[i]);
                // Pairs here are spaced by 2 pixels, one fewer than in drawUnitInfo.
                textX += measureNumber(statTexts[i]) + 2;
            }
        }

    }

    private void drawUnitCard(Graphics g, int startX, int startY, int cardW, int cardH, Unit u) {
        if(u.side == 2) {
            drawButton(g, 0, startY, cardW, cardH, 0);
        } else {
            drawButton(g, 0, startY, cardW, cardH, 1);
        }

        // The startX argument is always overridden by the left margin.
        startX = 0 + cornerImage.getWidth();
        startY += 2;
        g.setColor(16777215);
        g.drawString(u.name, startX, startY, 0);
        startX += font.stringWidth(u.name) + 10;
        // Raw icon 0 is drawn here, not one taken through iconIndex. The zero-based level is shown
        // as level + 1.
        drawIcon(g, startX, startY, 0);
        startX += 14;
        drawNumber(g, startX, startY + 2, String.valueOf(u.level + 1));
        startX = 0 + cornerImage.getWidth();
        // The health bar goes at cardH - 12 below the card's top, counting the 2-pixel shift
        // above.
        startY += cardH - 14;
        drawHealthBar(g, startX, startY, 1, 1, u);
    }

    /**
     * 绘制单位血条
     */
    private void drawHealthBar(Graphics g, int clipX, int clipY, int clipDiv, int height, Unit unit) {
        int curX = clipX;
        int curY = clipY;

        drawIcon(g, curX, curY, iconIndex[1]);                    // 绘制血条图标
        // The bar starts 11 pixels right of the icon and 4 pixels lower.
        clipX += 11;
        clipY += 4;
        g.setColor(7864577);                                     // 设置暗红色
        // height divides hp into pixels and must be nonzero, or an ArithmeticException is thrown.
        // Example: maxHp 40 with height 1 gives a 40-pixel bar inside a 42x6 frame, and height 2
        // halves it to 20.
        g.fillRect(clipX - 1, clipY - 1, unit.maxHp / height + 2, 6);    // 绘制血条边框
        g.setColor(2312057);                                     // 设置深蓝色
        g.fillRect(clipX, clipY, unit.maxHp / height, 4);           // 绘制血条底色
        
        if(height == 1) {
            g.setColor(15539236);                                // 设置红色
        } else {
            g.setColor(16740665);                                // 设置橙色
        }

        g.fillRect(clipX, clipY, unit.hp / height, 4);           // 绘制当前血量
        // The "hp/maxHp" text is placed just right of the frame, back on the icon's row.
        clipX += unit.maxHp / height + 2;
        clipY -= 4;
        g.setColor(16777215);                                   // 设置白色
        drawNumber(g, clipX, clipY, unit.hp + "/" + unit.maxHp);     // 绘制血量数值
    }
}
