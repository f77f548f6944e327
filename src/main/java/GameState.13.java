/*
 * Renders a tile-based battle screen on a Nokia full-screen canvas: the scrolled map window, unit
 * sprites built from body, head and optional icon layers, stat panels, and an animated popup
 * message, and it also triggers stage-specific tutorial events. Every draw method reads shared
 * static state (the shakeX/shakeY scroll offsets, hudHeight, mapData, distanceMap, colorCodes and
 * the image arrays), so these must be filled before the first paint. drawPopup advances one frame
 * per call from a command array and removes that array from Scheduler.commands once the closing
 * animation ends. checkTutorial first releases Scheduler.tutorialLock and then queues dialogue,
 * info panels or unlocks depending on the current stage.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable, CommandListener {
  public static short screenWidth = 128;
  private static short screenHeight = 128;
  private static short centerX;
  private static int hudHeight = 32;
  private static Image[] tileImages;
  private static Image[] frameImages;
  private static Image backgroundImage;
  private static Image[] iconImages;
  private static Image bannerImage;
  public static final byte[][] blockData;
  /**
   * Per sprite index, (x, y) body offset pairs for each direction: entry direction*2 holds x and
   * direction*2+1 holds y.
   */
  private static byte[][] distanceMap;
  private static Image cornerImage;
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
  private static Font font;
  private static int lineHeight;
  public static byte selectedIndex;
  public static boolean highlighted;
  public static byte stage;
  private static byte phase;
  /**
   * Rows of tile ids. The same id indexes tileImages for normal drawing and frameImages for
   * highlighted drawing.
   */
  private static byte[][] mapData;
  /**
   * drawMap treats this as the row count, drawing only rows below it.
   */
  public static int cursorX;
  /**
   * Pixel offset of the map origin on screen. It is negative when the map is scrolled left or up,
   * and drawing code adds it to unit pixel positions.
   */
  private static int shakeX;
  private static int shakeY;
  /**
   * Icon codes passed to drawStatIcon. Entry 1 is the movement icon, and entries 24 to 27 are the
   * four combat stat icons.
   */
  private static byte[] colorCodes;
  public static int count;
  /**
   * Once this is above 2 and phase is nonzero, drawMap can highlight pending moves.
   */
  private static byte hintStep;

  // Popup animation: 3 frames opening, framesLeft frames showing text (fading in and out), 3 frames closing.
  private static void drawPopup(Graphics graphics, short[] popup) {
    // Popup array layout: [1] frames showing text, [2] nonzero to switch screens at the end, [3]
    // frame counter, [4] and [5] first-line and other-line colours, where -1 keeps the white
    // default.
    short reverseMode = popup[2];
    short framesLeft = popup[1];
    short animPhase = popup[3];

    int startColor = 0xFFFFFF;
    int endColor = 0xFFFFFF;

    if (popup[4] != -1) startColor = popup[4];
    if (popup[5] != -1) endColor = popup[5];

    int msgCount = TextResources.messages.length;
    int popupH = msgCount * lineHeight + 6;
    int topY = (screenHeight - hudHeight - popupH) >> 1;
    // Pixels the box grows per side per opening frame. For example, 3 messages with lineHeight 12
    // give popupH 42 and expandStep 7.
    int expandStep = (popupH >> 1) / 3;

    // Opening grows the box out from its centre. With the numbers above, frame 0 gives t=3 and
    // height 0 at topY+21, and frame 2 gives t=1 and height 28 at topY+7.
    if (animPhase < 3) {
      int t = 3 - animPhase;
      int blindHeight = popupH - (t << 1) * expandStep;
      drawHeaderBar(graphics, topY + t * expandStep, blindHeight);
    } else if (animPhase < framesLeft + 3) {
      drawHeaderBar(graphics, topY, popupH);
      int firstLineColor;
      int restColor;
      // Frames 3 to 7 fade the text in from the box colour over 5 steps (t runs 0 to 4).
      if (animPhase < 8) {
        int t = animPhase - 3;
        firstLineColor = blendColor(0x4A759D, startColor, t, 5);
        restColor = blendColor(0x4A759D, endColor, t, 5);
      } else if (animPhase < (framesLeft + 3 - 5)) {
        firstLineColor = startColor;
        restColor = endColor;
      } else {
        int t = animPhase - (3 + framesLeft - 5);
        firstLineColor = blendColor(startColor, 0x4A759D, t, 5);
        restColor = blendColor(endColor, 0x4A759D, t, 5);
      }

      for (int i = 0; i < msgCount; i++) {
        if (i == 0) graphics.setColor(firstLineColor);
        else graphics.setColor(restColor);
        // Anchor 0x11 is HCENTER|TOP, so each line is centred on centerX.
        graphics.drawString(TextResources.messages[i], centerX, topY + 3, 0x11);
        topY += lineHeight;
      }
    } else if (animPhase < framesLeft + 3 + 3) {
      // Closing mirrors opening: t=0 is full height, and the box shrinks toward its centre over 3
      // frames.
      int t = animPhase - 3 - framesLeft;
      int blindHeight = popupH - (t << 1) * expandStep;
      drawHeaderBar(graphics, topY + t * expandStep, blindHeight);
    } else {
      // Runs one frame after closing ends. The array leaves the command list here, so it is not
      // drawn again.
      if (reverseMode != 0) {
        GameMIDlet.gameScreen.changeScreen((byte) 18);
      }
      Scheduler.commands.removeElement(popup);
    }
    ++popup[3];
  }

 private void checkTutorial(Unit p1, Unit p2) {
    // Cleared before any stage check, so every call releases the lock even when no event fires.
    Scheduler.tutorialLock = false;
    if(stage == 1) {
      // Only the id of the first unit decides whether an event fires. The second unit is only
      // passed on to showUnlock.
      if(p1.id != 97) return;
      // Five queued lines alternate between ids 97 and 0, with text 20 to 24 in sequence slots 0
      // to 4.
      Scheduler.scheduleSound(97, 20, 0);
      Scheduler.scheduleSound(0, 21, 1);
      Scheduler.scheduleSound(97, 22, 2);
      Scheduler.scheduleSound(0, 23, 3);
      Scheduler.scheduleSound(97, 24, 4);
      Scheduler.showUnlock(p2, (byte) 15);
      return;
    }
    if(stage == 2) {
      if(p1.id != 100) return;
      showUnitInfo(100, 42);
      Scheduler.showUnlock(p2, (byte) 27);
      return;
    }
    if(stage == 3) {
      // Counts active team 2 units and fires only when exactly one is left. In that case the loop
      // has stored the survivor's id, so the initial 110 is never shown.
      int enemyCount = 0;
      byte enemyID = 110;
      for(int i = 0; i < Unit.units.size(); ++i) {
        Unit unit = (Unit)Unit.units.elementAt(i);
        if((unit.team != 2) || (!unit.active)) continue;
        ++enemyCount;
        enemyID = unit.id;
      }
      if(enemyCount != 1) return;
      showUnitInfo(enemyID, 55);
      return;
    }
    if(stage == 4) {
      if(p1.id != 98) return;
      Scheduler.showUnlock(p2, (byte) 52);
      return;
    }
    if(stage == 6) {
      if(p1.id != 31) return;
      showUnitInfo(31, 87);
      return;
    }
    if(stage == 7) {
      int enemyCount = 0;
      byte enemyID = 24;
      for(int idx2 = 0; idx2 < Unit.units.size(); ++idx2) {
        Unit enemy = (Unit)Unit.units.elementAt(idx2);
        if((enemy.team != 2) || (!enemy.active)) continue;
        ++enemyCount;
        enemyID = enemy.id;
      }
      if(enemyCount != 1) return;
      showUnitInfo(enemyID, 93);
      Scheduler.showUnlock(p2, (byte) 35);
      return;
    }
    if(stage == 8) {
      if(p1.id != 100) return;
      showUnitInfo(100, 96);
      Scheduler.showUnlock(p2, (byte) 14);
      return;
    }
    // Stage 9 queues dialogue only and unlocks nothing.
    if(stage == 9 && p1.id == 100) {
      Scheduler.scheduleSound(100, 100, 0);
      Scheduler.scheduleSound(0, 101, 1);
      Scheduler.scheduleSound(100, 102, 2);
      Scheduler.scheduleSound(3, 103, 3);
      Scheduler.scheduleSound(100, 104, 4);
    }
  }

  private static void drawCenteredLabel(Graphics graphics, int x, int y, int width, int height) {
    drawPanel(graphics, 0, y, width, height, 1);
    // Centres one text line vertically. For example, height 40 with lineHeight 12 moves y down by
    // 14. The title text index is 112 plus the stage number.
    y += (height >> 1) - (lineHeight >> 1);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(TextResources.getString(112 + stage), centerX, y, 17);
  }

  private final void drawMap(Graphics graphics) {
    // Tiles are 24 px square. For example, shakeX -50 gives first column 2 drawn at x -2 (Java's
    // remainder keeps the sign), and last column 177/24 = 7 on a 128 px screen.
    int mapStartCol = (-shakeX) / 24;
    int mapEndCol = (screenWidth - shakeX - 1) / 24;
    int mapStartRow = (-shakeY) / 24;
    if(mapStartRow < 0) mapStartRow = 0;
    // The HUD strip at the bottom is excluded, and the row range is then capped to the rows that
    // exist.
    int mapEndRow = (screenHeight - hudHeight - shakeY - 1) / 24;
    if(mapEndRow >= cursorX) mapEndRow = cursorX - 1;
    int drawStartX = shakeX < 0 ? shakeX % 24 : shakeX;
    int drawY = shakeY < 0 ? shakeY % 24 : shakeY;
    boolean highlightMoves = false;
    // Move highlighting is on when spawnSlot is 10, or when it is 0 with a nonzero phase and
    // hintStep past 2. Only tiles with a positive pendingMoves entry use the highlight image.
    if(Unit.spawnSlot == 10) highlightMoves = true;
    else if(Unit.spawnSlot == 0 && phase != 0 && hintStep > 2) highlightMoves = true;
    for(int r = mapStartRow; r <= mapEndRow; ++r) {
      int drawX = drawStartX;
      for(int c = mapStartCol; c <= mapEndCol; ++c) {
        byte tileId = mapData[r][c];
        if(highlightMoves && Unit.pendingMoves[r][c] > 0) {
          graphics.drawImage(frameImages[tileId], drawX, drawY, 0);
        } else {
          graphics.drawImage(tileImages[tileId], drawX, drawY, 0);
        }
        drawX += 24;
      }
      drawY += 24;
    }
    // Only spawnSlot 16 draws the filled cursor square: blue when the cursor tile passes
    // isAdjacent, red otherwise. It is shifted by the scroll offset into screen space.
    if(Unit.spawnSlot != 16) return;
    if(isAdjacent(Unit.cursor.col, Unit.cursor.row)) {
      graphics.setColor(0x1C82F5);
    } else {
      graphics.setColor(0xFF0000);
    }
    graphics.fillRect(Unit.cursor.pixelX + shakeX, Unit.cursor.pixelY + shakeY, 24, 24);
  }

  private void drawUnitFront(Graphics graphics, int anchorX, int anchorY, int direction, Unit unit, boolean isAttackAnim) {
    // Skips inactive units and sprites lying wholly off screen.
    if(!unit.active) return;
    // team 2 sprites are anchored on their right edge
    if(unit.team == 2) {
      if(anchorX - 24 >= screenWidth - 0) return;
      if(anchorX <= 0) return;
    } else {
      if(anchorX >= screenWidth - 0) return;
      if(anchorX + 24 <= 0) return;
    }
    // The sprite spans anchorY-37 to anchorY. It is culled when entirely below the HUD top or
    // above the screen.
    if(anchorY - 37 >= screenHeight - hudHeight) return;
    if(anchorY <= 0) return;
    int animAdjust = 0;
    Image headImage = null;
    Image bodyImage = null;
    Image iconImage = null;
    int spriteIdx = Unit.getSpriteIndex(unit);
    int x1 = 0;
    int x2 = 0;
    int y1 = 0;
    int y2 = 0;
    // The body is placed from distanceMap: x is added or subtracted according to team, and y is
    // anchorY-24 plus the table offset.
    x1 = distanceMap[spriteIdx][direction << 1];
    y1 = anchorY - 37 + 13 + distanceMap[spriteIdx][(direction << 1) + 1];
    if(unit.icon != null) {
      iconImage = iconImages[unit.icon[direction]];
      x2 = unit.iconAlt[direction << 1];
      y2 = anchorY - 37 + unit.iconAlt[(direction << 1) + 1];
    }
    // Team 2 is mirrored: offsets are subtracted and images use anchor 40 (RIGHT|BOTTOM). Other
    // teams add offsets and use 36 (LEFT|BOTTOM).
    if(unit.team == 2) {
      animAdjust = 40;
      x1 = anchorX - x1;
      x2 = anchorX - x2;
      // An attack frame of a unit with flag 7 uses the cavalryImages body and a fixed head.
      // Otherwise the head set is chosen by direction 0 to 3.
      if(!isAttackAnim || !unit.hasFlag((byte) 7)) {
        bodyImage = effectImages[unit.type];
        switch(direction) {
        case 0: headImage = effectImages2[unit.job]; break;
        case 1: headImage = headImagesB[unit.job]; break;
        case 2: headImage = attack1EffectImages[unit.job]; break;
        case 3: headImage = attack2EffectImages[unit.job]; break;
        default: headImage = effectImages2[unit.job]; break;
        }
      } else {
        bodyImage = cavalryImages[unit.type];
        headImage = selectedHeadImages[unit.job];
      }
    } else {
      animAdjust = 36;
      x1 = anchorX + x1;
      x2 = anchorX + x2;
      if(!isAttackAnim || !unit.hasFlag((byte) 7)) {
        bodyImage = effectImages[unit.type];
        switch(direction) {
        case 0: headImage = facingDownImages[unit.job]; break;
        case 1: headImage = facingLeftImages[unit.job]; break;
        case 2: headImage = attack1Images[unit.job]; break;
        case 3: headImage = attack2Images[unit.job]; break;
        default: headImage = facingDownImages[unit.job]; break;
        }
      } else {
        bodyImage = cavalryImages[unit.type];
        headImage = enemyHeadImages[unit.job];
      }
    }
    // The body is drawn before the head, so the head overlays it.
    graphics.drawImage(bodyImage, x1, y1, animAdjust);
    graphics.drawImage(headImage, anchorX, anchorY, animAdjust);
    if(unit.icon == null) return;
    if(unit.team == 2) graphics.drawImage(iconImage, x2, y2, Graphics.RIGHT | Graphics.TOP);
    else graphics.drawImage(iconImage, x2, y2, Graphics.LEFT | Graphics.TOP);
  }

  private void drawUnitBack(Graphics graphics, int anchorX, int anchorY, int direction, Unit unit, boolean isAttackAnim) {
    if(!unit.active) return;
    int animAdjust = 0;
    Image headImage = null;
    Image bodyImage = null;
    Image iconImage = null;
    int mobileSpriteIdx = 0;
    int mobSprIdy = 0;
    int octant = 0;
    int octant2 = 0;
    mobileSpriteIdx = Unit.getSpriteIndex(unit);
    int bodyX = distanceMap[mobileSpriteIdx][direction << 1];
    mobSprIdy = anchorY - 37 + 13 + distanceMap[mobileSpriteIdx][(direction << 1) + 1];
    if(unit.icon != null) {
      iconImage = iconImages[unit.icon[direction]];
      octant = unit.iconAlt[direction << 1];
      octant2 = anchorY - 37 + unit.iconAlt[(direction << 1) + 1];
    }
    if(unit.team != 2) {
      animAdjust = 36;
      bodyX = anchorX + bodyX;
      octant = anchorX + octant;
      // The choice is the reverse of drawUnitFront: the cavalryImages body is used when not in an
      // attack frame, and the direction-based heads are used when in one.
      if(!isAttackAnim) {
        bodyImage = cavalryImages[unit.type];
        headImage = enemyHeadImages[unit.job];
      } else {
        bodyImage = effectImages[unit.type];
        switch(direction) {
        case 0: headImage = facingDownImages[unit.job]; break;
        case 1: headImage = facingLeftImages[unit.job]; break;
        case 2: headImage = attack1Images[unit.job]; break;
        case 3: headImage = attack2Images[unit.job]; break;
        default: headImage = facingDownImages[unit.job]; break;
        }
      }
    }
    graphics.drawImage(bodyImage, bodyX, mobSprIdy, animAdjust);
    graphics.drawImage(headImage, anchorX, anchorY, animAdjust);
    if(unit.icon == null) return;
    if(unit.team == 2) graphics.drawImage(iconImage, octant, octant2, Graphics.TOP | Graphics.RIGHT);
    else graphics.drawImage(iconImage, octant, octant2, Graphics.TOP | Graphics.LEFT);
  }

  private void drawTileInfo(Graphics graphics, int x, int y, int width, int height, Unit selected, Unit target) {
    // Clamped so the 40 px panel never starts above the screen.
    if(y < 0) y = 0;
    drawBevelBox(graphics, 0, y, width, 40);
    int col1 = 0;
    int col2 = 0;
    int col3 = 0;
    int col4 = 0;
    int col5 = 0;
    int col6 = 0;
    // The target's action code picks the second number, which is read from the selected unit: 0 or
    // 1 gives hit rate, 2 gives zero, and any other code gives magic defence.
    int targetAction = target.getActionCode();
    if(selected.team == 2) {
      drawPanel(graphics, 0, y, width, 40, 0);
    } else {
      drawPanel(graphics, 0, y, width, 40, 1);
    }
    col5 = Unit.getHitChance(selected, target);
    switch(targetAction) {
    case 0:
    case 1: col6 = Unit.getHitRate(selected); break;
    case 2: col6 = 0; break;
    default: col6 = Unit.getMagicDefense(selected); break;
    }
    col4 = Unit.getDodgeChance(selected);
    int selectedAction = selected.getActionCode();
    // The selected unit's own action code picks the first number in the same way: physical power,
    // zero, or magic power.
    switch(selectedAction) {
    case 0:
    case 1: col1 = Unit.getAttackPower(selected, false); break;
    case 2: col1 = 0; break;
    default: col1 = Unit.getMagicPower(selected, false); break;
    }
    graphics.setColor(0xFFFFFF);
    // Layout: the text starts after the corner image width, with the stat bar at y+4 and stats 15
    // px lower. Each stat is an 11 px icon, then its number, then a 3 px gap.
    col2 = 0 + cornerImage.getWidth();
    col3 = y + 4;
    drawStatBar(graphics, col2, col3, 1, 1, selected);
    col2 = 0 + cornerImage.getWidth();
    col3 += 15;
    drawStatIcon(graphics, col2, col3, colorCodes[24]);
    col2 += 11;
    String val1 = String.valueOf(col1);
    drawNumber(graphics, col2, col3 + 2, val1);
    col2 += 3 + measureNumber(val1);
    drawStatIcon(graphics, col2, col3, colorCodes[25]);
    col2 += 11;
    String val2 = String.valueOf(col6);
    drawNumber(graphics, col2, col3 + 2, val2);
    col2 += 3 + measureNumber(val2);
    drawStatIcon(graphics, col2, col3, colorCodes[26]);
    col2 += 11;
    String val5 = String.valueOf(col5);
    drawNumber(graphics, col2, col3 + 2, val5);
    col2 += 3 + measureNumber(val5);
    drawStatIcon(graphics, col2, col3, colorCodes[27]);
    col2 += 11;
    drawNumber(graphics, col2, col3 + 2, String.valueOf(col4));
  }

  private void drawUnitInfo(Graphics graphics, int x, int y, int width, int height, Unit unit, String[] stats) {
    // Draws nothing unless both the unit and its stat strings are given.
    if((stats == null) || (unit == null)) return;
    // Resets the clip to the full screen so the panel is not cut by an earlier clip.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int col1 = 0 + cornerImage.getWidth();
    int col2 = y + 4;
    if(unit.team == 2) {
      drawPanel(graphics, 0, y, width, 40, 0);
    } else {
      drawPanel(graphics, 0, y, width, 40, 1);
    }
    graphics.setColor(0xFFFFFF);
    drawNumber(graphics, col1, col2, unit.label);
    drawStatBar(graphics, col1, col2, 1, 1, unit);
    col2 += 15;
    col1 = 0 + cornerImage.getWidth();
    // Each stats[i] is paired with icon colorCodes[24+i], in array order.
    for(int i = 0; i < stats.length; ++i) {
      drawStatIcon(graphics, col1, col2, colorCodes[i + 24]);
      col1 += 11;
      drawNumber(graphics, col1, col2 + 2, stats[i]);
      col1 += 3 + measureNumber(stats[i]);
    }
  }

  private void drawUnitHeader(Graphics graphics, int x, int y, int width, int height, Unit unit) {
    int col1 = 0;
    int col2 = 0;
    if(unit.team == 2) {
      drawPanel(graphics, 0, y, width, height, 0);
    } else {
      drawPanel(graphics, 0, y, width, height, 1);
    }
    col1 = 0 + cornerImage.getWidth();
    col2 = y + 2;
    graphics.setColor(0xFFFFFF);
    graphics.drawString(unit.label, col1, col2, 0);
    // The level icon sits 10 px after the name, and the level is shown 1-based.
    col1 += 10 + font.stringWidth(unit.label);
    drawIcon(graphics, col1, col2, 0);
    col1 += 11 + 3;
    drawNumber(graphics, col1, col2 + 2, "" + (unit.level + 1));
    // The stat bar sits 12 px above the panel bottom.
    drawStatBar(graphics, 0 + cornerImage.getWidth(), y + height - 2 - 4 - 6, 1, 1, unit);
  }

 private void drawStatBar(Graphics graphics, int x, int y, int scaleX, int scaleY, Unit unit) {
    int startX = x;
    int compactY = y;
    drawStatIcon(graphics, startX, compactY, colorCodes[1]);
    startX += 10 + 1;
    compactY += 3 + 1;
    graphics.setColor(0x780101);
    // One pixel per point: a dark red frame 2 px wider and taller than maxMove, a blue background,
    // and a red fill moveLeft px wide. For example, maxMove 30 and moveLeft 12 give a 32x6 frame
    // and a 12 px fill.
    graphics.fillRect(startX - 1, compactY - 1, unit.maxMove + 2, 6);
    graphics.setColor(0x234779);
    graphics.fillRect(startX, compactY, unit.maxMove, 4);
    graphics.setColor(0xED1C24);
    graphics.fillRect(startX, compactY, unit.moveLeft, 4);
    startX += unit.maxMove + 1 + 1;
    // Restores the icon's y so the "left/max" text lines up with the icon, 2 px past the bar
    // frame.
    compactY -= 3 + 1;
    graphics.setColor(0xFFFFFF);
    drawNumber(graphics, startX, compactY,
               new StringBuffer(String.valueOf(unit.moveLeft)).append("/").append(unit.maxMove).toString());
  }
}
