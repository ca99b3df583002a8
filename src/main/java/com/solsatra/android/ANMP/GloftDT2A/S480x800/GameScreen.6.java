/*
 * Runs one frame of board input while the player picks a move on an 8-by-8 grid. Cells are indexed
 * as column plus row times 8 and drawn 60 pixels apart inside a 480-pixel square at
 * drawBaseX/drawBaseY. Touches, swipes and, as a fallback, direction keys become a direction code
 * in subAction2: 1 left, 2 right, 3 up, 4 down. Before a move is committed, moveCell and popPile
 * run on the live cellPileData, which is then restored from cellPileMapBackup, so only moves that
 * pop something go through. A move onto an opposing piece enters inputState 14, a legal move 3 or
 * 4, a rejected one 10, and most cancels reset inputState and stateTimer to 0; all of it is static
 * state shared across the class.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

public final class GameScreen extends GameCanvasBase {
    private static boolean idle;
    private static int tickCount;
    private static int tickLimit;
    private static long startTime;
    private static long lastTime;
    private static int elapsed;
    private static int scrollX;
    private static int scrollY;
    private static SpriteAnimator cursorSprite2;
    private static int cursorCol;
    private static int cursorRow;
    private static int grabCol;
    private static int grabRow;
    private static boolean touchFlag;
    private static boolean touchMoved;
    private static boolean moveStarted;
    /**
     * Set to 0 just before a committed move changes the cursor cell.
     */
    private static int moveFrame;
    private static int drawBaseX;
    private static int drawBaseY;
    private static int inputState;
    private static int stateTimer;
    /**
     * Direction chosen this frame: 0 none, 1 left, 2 right, 3 up, 4 down; cleared at the start of
     * each on-board frame.
     */
    private static int subAction2;
    private static int gameMode;
    /**
     * Compared with destination cells when a battle is detected: the 0x80 bit marks one side and
     * values below 6 are the other side's pieces.
     */
    private static int selectedTile;
    /**
     * Source cell for key and swipe moves; destinations are computed from it rather than from the
     * cursor cell.
     */
    private static int cellIndex;
    /**
     * Destination cell index of the move being previewed or made; it keeps its old value when the
     * touch leaves the grid.
     */
    private static int subDestPile;
    private static int moveCount;
    private static int anchorX3;
    private static int combatUnit;
    private static int combatOpponent;
    private static boolean lastWasCombat;
    private static boolean levelCleared;
    private static int touchX;
    private static int touchY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int touchState;
    private static int currentTime;
    private static int holdThreshold;
    private static int holdFrames;
    private static int touchStartTime;
    private static int keyState;
    private static SpriteSheet[] sprites;
    private static int stageIndex;
    private static short[][][] levelData = null;
    private static int[] selRows;
    private static int[] selCols;
    private static int[] selPiles;
    private static int[] selTiles;
    private static int anchorY;
    private static int[] columnX;
    private static int[] rowY;
    private static int gridCols;
    private static int gridRows;
    /**
     * Per-cell tile data: the low byte holds the tile kind, tested against 22, 23, 26 and values
     * below 6, and the 0x80 bit is tested for battles.
     */
    private static int[] cellPileData;
    /**
     * Snapshot of cellPileData taken before each trial move so the board can be copied back
     * afterwards.
     */
    private static int[] cellPileMapBackup;
    private static byte[] cellActive;
    private static byte[] cellUnits;
    /**
     * Per-unit flags: the low 6 bits are set to 1 on activation, and the 0x180 and 0x200 bits stop
     * a unit from being picked up.
     */
    private static int[] cellOwner;
    private static boolean tapMode;
    private static boolean swipeMode;
    private static SpriteAnimator cursorSprite3;
    private static SpriteAnimator[] effectSprites;
    private static int[] cellPileMap;
    private static int[] prevCellPosX;
    private static int[] prevCellPosY;
    /**
     * Cell positions in fixed point, pixel value shifted left by 8; prevCellPosX/Y keep the
     * position held before a committed move.
     */
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static boolean canBattle;
    private static boolean boardLocked;
    private static boolean effectLocked;
    private static int pendingAnimCount;
    private static int[] markerIndices;
    private static int battleCount;
    private static int playerCollision;
    private static int keyHistoryPos;
    private static int deselFrames;

    /** Handles touch and key input on the board while the player chooses a move. */
    private static void update2() {
        // Both counters start from zero on every call.
        keyHistoryPos = 0;
        deselFrames = 0;
        if (pendingAnimCount > 0) {
            playAnimForCell2();
        }
        if (!effectLocked) {
            initCellDrawOffsets();
        }
        // Flat index of the cursor cell; for example column 3, row 2 gives 3 + 16 = 19.
        int cursorCell = cursorCol + (cursorRow << 3);
        // Puts the cursor cell back at its grid position (fixed point) before the slide step, so
        // earlier drag offsets do not build up.
        cellPosX[cursorCell] = columnX[cursorCol] << 8;
        cellPosY[cursorCell] = rowY[cursorRow] << 8;
        advanceCellSlide(768);
        int touchCol = getXSlot();
        // Each row is 60 pixels tall, so a touch 130 pixels below drawBaseY lands in row 2.
        int touchRow = (touchY - drawBaseY) / 60;
        // Input is handled only when the touch is at or below the board top, inside the 8 rows,
        // and on a cell whose cellActive entry is 0; otherwise the else branch at the end resets
        // the cursor and selection.
        if (touchY - drawBaseY >= 0 && touchRow < 8 && cellActive[(touchRow << 3) + touchCol] == 0) {
            stateTimer++;
            subAction2 = 0;
            // Swipe/drag handling runs when a moved or released touch is seen in swipe mode, or
            // when isStageSelected() is true.
            if ((swipeMode && (touchFlag | !tapMode) && (touchMoved || touchState == 2)) || isStageSelected()) {
                int x = touchX;
                int y = touchY;
                if (sprites[8] != null) {
                    // Only a touch inside the 480-pixel board moves the cursor sprite.
                    if (swipeMode && touchFlag && x >= drawBaseX && x < drawBaseX + 480 && y >= drawBaseY && y < drawBaseY + 480) {
                        // snap the cursor sprite to the touched cell
                        x += 60;
                        // The 60-pixel shift balances the 30 subtracted below. With drawBaseX 0
                        // and touchX 130: x becomes 190, 190 % 60 is 10, and 190 - 10 - 30 = 150,
                        // the centre of column 2, which spans 120 to 179.
                        y += 60;
                        cursorSprite2.offsetX = x - (x - drawBaseX) % 60 - 30;
                        cursorSprite2.offsetY = y - (y - drawBaseY) % 60 - 30;
                    }
                    // The release animation plays only when the cursor sprite has frames and its
                    // snapped position is still on the board.
                    if (cursorSprite2.frameSet != null
                            && cursorSprite2.offsetX >= drawBaseX && cursorSprite2.offsetX < drawBaseX + 480
                            && cursorSprite2.offsetY >= drawBaseY && cursorSprite2.offsetY < drawBaseY + 480) {
                        cursorSprite2.play(3, 1);
                        if (cursorSprite3.frameSet != null) {
                            // Marker kinds 0, 1 and 3 use sequence 7, kinds 2 and 4 use sequence
                            // 9, and any other value leaves the sprite as it is; the same mapping
                            // repeats for each marker below.
                            if (anchorX3 == 0 || anchorX3 == 1) cursorSprite3.play(7, 1);
                            else if (anchorX3 == 2) cursorSprite3.play(9, 1);
                            else if (anchorX3 == 4) cursorSprite3.play(9, 1);
                            else if (anchorX3 == 3) cursorSprite3.play(7, 1);
                        }
                        for (int i = 0; i < 4; i++) {
                            if (effectSprites[i].sequenceId != -1) {
                                if (markerIndices[i] == 0 || markerIndices[i] == 1) effectSprites[i].play(7, 1);
                                else if (markerIndices[i] == 2) effectSprites[i].play(9, 1);
                                else if (markerIndices[i] == 4) effectSprites[i].play(9, 1);
                                else if (markerIndices[i] == 3) effectSprites[i].play(7, 1);
                            }
                        }
                    }
                }

                // Direction from the touched cell relative to the cursor, or from a quick swipe
                switch ((touchRow << 3) + touchCol - cursorCell) {
                    case -8:
                        if (cursorRow > 0) subAction2 = 3;
                        break;
                    case -1:
                        if (cursorCol > 0) subAction2 = 1;
                        break;
                    case 1:
                        if (cursorCol < gridCols - 1) subAction2 = 2;
                        break;
                    case 8:
                        if (cursorRow < gridRows - 1) subAction2 = 4;
                        break;
                    default: {
                        // The touch is not next to the cursor, so the drag vector from the last
                        // touch point is used instead.
                        int dx = touchX - lastTouchX;
                        int dy = touchY - lastTouchY;
                        int absX = dx < 0 ? -dx : dx;
                        int absY = dy < 0 ? -dy : dy;
                        // A quick swipe counts only within 400 time units of touch start and when
                        // one axis is strictly longer. For dx 50 and dy -10 the horizontal axis
                        // wins and gives 2 (right); equal lengths fall through to the cancel
                        // below.
                        if (touchFlag && currentTime - touchStartTime <= 400 && absX != absY) {
                            if (absX > absY) {
                                if (dx > 0) {
                                    if (cursorCol < gridCols - 1) subAction2 = 2;
                                } else if (cursorCol > 0) {
                                    subAction2 = 1;
                                }
                            } else if (dy > 0) {
                                if (cursorRow < gridRows - 1) subAction2 = 4;
                            } else if (cursorRow > 0) {
                                subAction2 = 3;
                            }
                            break;
                        }
                        // No direction could be found: the cursor cell goes back into place and
                        // the input state returns to idle.
                        cellPosX[cursorCell] = columnX[cursorCol] << 8;
                        cellPosY[cursorCell] = rowY[cursorRow] << 8;
                        stateTimer = 0;
                        inputState = 0;
                        int target = (touchRow << 3) + touchCol;
                        // A plain tap (tap mode, no drag in progress) on another on-board cell
                        // only gives visual feedback and never moves anything.
                        if (touchX >= drawBaseX && touchX < drawBaseX + 480 && touchY >= drawBaseY && touchY < drawBaseY + 480
                                && tapMode && !touchFlag && target != cursorCell && target >= 0 && target < 64) {
                            // feedback on a tapped cell that is not next to the cursor
                            int fxX = drawBaseX + (cellPosX[target] >> 8) + 30;
                            int fxY = drawBaseY + (cellPosY[target] >> 8) + 30;
                            // The tile kind is capped at 6 so every higher kind shares the same
                            // effect variant.
                            int tile = cellPileData[target] & 0xff;
                            if (tile >= 6) {
                                tile = 6;
                            }
                            spawnEffect(sprites[8], fxX, fxY, 1, 1, true, 0, tile, 0, 0);
                            // Two effects are stacked on the same point, with different sequence
                            // numbers and a 320 argument on the second.
                            spawnEffect(sprites[8], fxX, fxY, 3, 1, true, 0, tile, 320, 0);
                        }
                        // This frame's input ends here, so the key handling below does not run.
                        return;
                    }
                }
            }

            // && binds tighter than ||: an untouched state needs holdFrames strictly below the
            // threshold, while a released touch may equal it.
            if (touchState == 0 && holdFrames < holdThreshold || touchState == 2 && holdFrames <= holdThreshold) {
                // Tapping the cursor cell itself picks up the unit there, if there is one.
                if (touchCol == cursorCol && touchRow == cursorRow) {
                    int unit = cellUnits[cursorCell] & 0x3f;
                    // Only a nonzero unit whose owner flags lack 0x200, with no drag in progress
                    // and isContinuation() true, can be activated.
                    if (unit != 0 && isContinuation() && !touchFlag && (cellOwner[unit] & 0x200) == 0) {
                        playerCollision = 0;
                        cellPileMap[cursorCell] = -1;
                        // Clearing the low 6 bits and then adding 1 leaves exactly 1 in that
                        // field, whatever it held before.
                        cellOwner[unit] &= ~0x3f;
                        cellOwner[unit]++;
                        activateUnit(unit);
                        for (int i = 0; i < 4; i++) {
                            if (effectSprites[i].sequenceId != -1) {
                                if (markerIndices[i] == 0 || markerIndices[i] == 1) effectSprites[i].play(7, 1);
                                else if (markerIndices[i] == 2) effectSprites[i].play(9, 1);
                                else if (markerIndices[i] == 4) effectSprites[i].play(9, 1);
                                else if (markerIndices[i] == 3) effectSprites[i].play(7, 1);
                            }
                        }
                        stateTimer = 0;
                        // A unit carrying either 0x180 bit goes to inputState 49 with sound 25
                        // instead of computing pile actions.
                        if ((cellOwner[unit] & 0x180) != 0) {
                            inputState = 49;
                            playSound2(25);
                            return;
                        }
                        computeCellDrawOffsets();
                        // The grab cell is recorded before computePileActions runs for this unit.
                        grabCol = cursorCol;
                        grabRow = cursorRow;
                        computePileActions(unit, true);
                        return;
                    }
                } else if (!touchFlag) {
                    touchFlag = true;
                    if (touchState == 2) {
                        touchMoved = true;
                    }
                    touchStartTime = currentTime;
                }

                // Drag preview: show whether moving toward the touched cell would pop anything
                dragCheck: {
                    if (swipeMode && touchFlag) {
                        if (cursorSprite2.frameSet == null) {
                            cursorSprite2.setFrameSet(sprites[8]);
                        }
                        if (touchCol >= 0 && touchCol < gridCols && touchRow >= 0 && touchRow < gridRows) {
                            // The touched cell becomes subDestPile before the difference is taken,
                            // so later checks read the same index.
                            switch ((subDestPile = touchCol + (touchRow << 3)) - cursorCell) {
                                case -8:
                                    subAction2 = 3;
                                    break;
                                case -1:
                                    subAction2 = 1;
                                    break;
                                case 0:
                                    // The sequence is restarted only when a different one is
                                    // showing, so a running animation is not reset every frame.
                                    if (cursorSprite2.sequenceId != 1) cursorSprite2.play(0, -1);
                                    subAction2 = 0;
                                    break dragCheck;
                                case 1:
                                    subAction2 = 2;
                                    break;
                                case 8:
                                    subAction2 = 4;
                                    break;
                                default:
                                    // A drag still inside the swipe window is left alone for now;
                                    // this break leaves only the switch.
                                    if (touchFlag && currentTime - touchStartTime <= 400) {
                                        break;
                                    }
                                    cursorSprite2.play(3, 1);
                                    if (cursorSprite3.frameSet != null) {
                                        if (anchorX3 == 0 || anchorX3 == 1) cursorSprite3.play(7, 1);
                                        else if (anchorX3 == 2) cursorSprite3.play(9, 1);
                                        else if (anchorX3 == 4) cursorSprite3.play(9, 1);
                                        else if (anchorX3 == 3) cursorSprite3.play(7, 1);
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        if (effectSprites[i].sequenceId != -1) {
                                            if (markerIndices[i] == 0 || markerIndices[i] == 1) effectSprites[i].play(7, 1);
                                            else if (markerIndices[i] == 2) effectSprites[i].play(9, 1);
                                            else if (markerIndices[i] == 4) effectSprites[i].play(9, 1);
                                            else if (markerIndices[i] == 3) effectSprites[i].play(7, 1);
                                        }
                                    }
                                    // A far cell touched after the swipe window cancels the drag
                                    // and puts the cursor cell back in place.
                                    inputState = 0;
                                    stateTimer = 0;
                                    cellPosX[cursorCell] = columnX[cursorCol] << 8;
                                    cellPosY[cursorCell] = rowY[cursorRow] << 8;
                                    break;
                            }
                        } else {
                            subAction2 = 0;
                        }
                        // Tile value 26 never gets a preview; with no direction set, the code
                        // below cancels a slow drag instead.
                        if (subDestPile >= 0 && cellPileData[subDestPile] != 26) {
                            if (subAction2 != 0) {
                                // Trial move: the board is copied, moved and popped in place, then
                                // restored, so the preview never changes the real board.
                                for (int i = 0; i < 64; i++) cellPileMapBackup[i] = cellPileData[i];
                                boolean canMove = false;
                                if (moveCell(subAction2, cursorCol, cursorRow, false)) {
                                    // The source side counts as popping when popPile reports a pop
                                    // or the cell ends with tile kind 22; the bitwise | makes both
                                    // popPile calls run.
                                    boolean sourcePops = popPile(cursorCol, cursorRow, true, true) | (cellPileData[cellIndex] & 0xff) == 22;
                                    int destCol = cursorCol;
                                    int destRow = cursorRow;
                                    // Destination cell of the trial from the direction code: 1
                                    // left, 2 right, 3 up, 4 down.
                                    switch (subAction2) {
                                        case 1: destCol--; break;
                                        case 2: destCol++; break;
                                        case 3: destRow--; break;
                                        case 4: destRow++; break;
                                        default: break;
                                    }
                                    canMove = sourcePops | (popPile(destCol, destRow, true, true) | (cellPileData[subDestPile] & 0xff) == 22);
                                }
                                for (int i = 0; i < 64; i++) cellPileData[i] = cellPileMapBackup[i];
                                if (canMove) {
                                    // Sequence 2 shows a move that would pop, sequence 0 one that
                                    // would not.
                                    if (cursorSprite2.frameSet != null && cursorSprite2.sequenceId != 2) cursorSprite2.play(2, -1);
                                } else if (cursorSprite2.frameSet != null && cursorSprite2.sequenceId != 0) {
                                    cursorSprite2.play(0, -1);
                                }
                                // The preview never commits, so the direction is cleared before
                                // the key code below reads it.
                                subAction2 = 0;
                            } else if (!touchFlag || currentTime - touchStartTime > 400) {
                                cursorSprite2.play(3, 1);
                                if (cursorSprite3.frameSet != null) {
                                    if (anchorX3 == 0 || anchorX3 == 1) cursorSprite3.play(7, 1);
                                    else if (anchorX3 == 2) cursorSprite3.play(9, 1);
                                    else if (anchorX3 == 4) cursorSprite3.play(9, 1);
                                    else if (anchorX3 == 3) cursorSprite3.play(7, 1);
                                }
                                for (int i = 0; i < 4; i++) {
                                    if (effectSprites[i].sequenceId != -1) {
                                        if (markerIndices[i] == 0 || markerIndices[i] == 1) effectSprites[i].play(7, 1);
                                        else if (markerIndices[i] == 2) effectSprites[i].play(9, 1);
                                        else if (markerIndices[i] == 4) effectSprites[i].play(9, 1);
                                        else if (markerIndices[i] == 3) effectSprites[i].play(7, 1);
                                    }
                                }
                                inputState = 0;
                                stateTimer = 0;
                            }
                        } else {
                            subAction2 = 0;
                        }
                    }
                }
                // Only inputState 1 lets the frame go on to key handling; every other state ends
                // the frame here.
                if (inputState != 1) {
                    return;
                }
            }

            // Direction keys
            if ((keyState & 0x1010) != 0 && cursorCol > 0) {
                subAction2 = 1;
            } else if ((keyState & 0x2040) != 0 && cursorCol < gridCols - 1) {
                subAction2 = 2;
            } else if ((keyState & 0x404) != 0 && cursorRow > 0) {
                subAction2 = 3;
            } else if ((keyState & 0x900) != 0 && cursorRow < gridRows - 1) {
                subAction2 = 4;
            }

            // Swipe mode with no direction yet: the slot under the pointer, taken relative to
            // cellIndex, is tried as a move and kept only if the trial pops something.
            if (subAction2 == 0 && swipeMode) {
                int direction = 0;
                // getYSlot() and getXSlot() give the row and column, combined with the same
                // times-8 layout.
                int target = (getYSlot() << 3) + getXSlot();
                switch (target - cellIndex) {
                    case -8:
                        if (cursorRow > 0) direction = 3;
                        break;
                    case -1:
                        if (cursorCol > 0) direction = 1;
                        break;
                    case 1:
                        if (cursorCol < gridCols - 1) direction = 2;
                        break;
                    case 8:
                        if (cursorRow < gridRows - 1) direction = 4;
                        break;
                    default:
                        break;
                }
                boolean canMove;
                // While boardLocked is set no trial runs and the swipe direction is always
                // dropped.
                if (!boardLocked) {
                    for (int i = 0; i < 64; i++) cellPileMapBackup[i] = cellPileData[i];
                    if (moveCell(direction, cursorCol, cursorRow, false)) {
                        boolean sourcePops = popPile(cursorCol, cursorRow, true, true) | (cellPileData[cellIndex] & 0xff) == 22;
                        int destCol = cursorCol;
                        int destRow = cursorRow;
                        switch (direction) {
                            case 1: destCol--; break;
                            case 2: destCol++; break;
                            case 3: destRow--; break;
                            case 4: destRow++; break;
                            default: break;
                        }
                        boolean destPops = popPile(destCol, destRow, true, true);
                        // Here the tile-22 test is read at the pointer's target cell after the
                        // trial, before the board is restored.
                        canMove = (cellPileData[target] & 0xff) == 22 | destPops | sourcePops;
                    } else {
                        canMove = false;
                    }
                    for (int i = 0; i < 64; i++) cellPileData[i] = cellPileMapBackup[i];
                } else {
                    canMove = false;
                }
                if (!canMove) {
                    direction = 0;
                }
                subAction2 = direction;
                if (direction != 0) {
                    // A successful swipe clears the selection before the move goes ahead.
                    resetSelection();
                }
            }

            if (subAction2 != 0) {
                // Destination is worked out from cellIndex; at an edge the guard leaves it equal
                // to the source.
                subDestPile = cellIndex;
                switch (subAction2) {
                    case 1:
                        if (cursorCol > 0) subDestPile--;
                        break;
                    case 2:
                        if (cursorCol < gridCols - 1) subDestPile++;
                        break;
                    case 3:
                        if (cursorRow > 0) subDestPile -= 8;
                        break;
                    case 4:
                        if (cursorRow < gridRows - 1) subDestPile += 8;
                        break;
                    default:
                        break;
                }
                // If either cell is active, the move is cancelled and the cursor, unit and marker
                // sprites return to their idle frames.
                if (cellActive[subDestPile] != 0 || cellActive[cellIndex] != 0) {
                    if (cursorSprite2.frameSet != null) {
                        cursorSprite2.play(3, 1);
                    }
                    if (cursorSprite3.frameSet != null) {
                        setUnitFrame(cursorSprite3, anchorX3, anchorY, 1);
                    }
                    for (int i = 0; i < 4; i++) {
                        if (effectSprites[i].sequenceId != -1) {
                            if (markerIndices[i] == 0 || markerIndices[i] == 1) effectSprites[i].play(7, 1);
                            else if (markerIndices[i] == 2) effectSprites[i].play(9, 1);
                            else if (markerIndices[i] == 4) effectSprites[i].play(9, 1);
                            else if (markerIndices[i] == 3) effectSprites[i].play(7, 1);
                        }
                    }
                    stateTimer = 0;
                    inputState = 0;
                    return;
                }
                // moveStarted is set and the cursor cell placed even if the destination turns out
                // to be tile 26 and nothing else happens.
                moveStarted = true;
                cellPosX[cursorCell] = columnX[cursorCol] << 8;
                cellPosY[cursorCell] = rowY[cursorRow] << 8;
                if (cellPileData[subDestPile] == 26) {
                    return;
                }

                // Moving onto an opposing piece starts a battle
                boolean destIsEnemy = (selectedTile & 0x80) != 0 && cellPileData[subDestPile] < 6 && cellPileData[subDestPile] != selectedTile - 128;
                if ((cellPileData[subDestPile] & 0x80) != 0 && selectedTile < 6 && selectedTile != cellPileData[subDestPile] - 128 || destIsEnemy) {
                    stateTimer = 0;
                    // Battle state 14 starts with no combatants chosen; it counts as both a battle
                    // and a move, and mode 4 marks the level cleared.
                    inputState = 14;
                    combatUnit = -1;
                    combatOpponent = -1;
                    battleCount++;
                    moveCount++;
                    if (gameMode == 4) {
                        levelCleared = true;
                    }
                    clearEffects();
                    lastWasCombat = true;
                } else {
                    boolean destPops = false;
                    boolean sourcePops;
                    boolean canMove;
                    if (!boardLocked) {
                        // Same trial as the preview, repeated with the final direction; its
                        // results decide whether the real move below is made.
                        for (int i = 0; i < 64; i++) cellPileMapBackup[i] = cellPileData[i];
                        if (moveCell(subAction2, cursorCol, cursorRow, false)) {
                            sourcePops = popPile(cursorCol, cursorRow, true, true) | (cellPileData[cellIndex] & 0xff) == 22;
                            int destCol = cursorCol;
                            int destRow = cursorRow;
                            switch (subAction2) {
                                case 1: destCol--; break;
                                case 2: destCol++; break;
                                case 3: destRow--; break;
                                case 4: destRow++; break;
                                default: break;
                            }
                            destPops = popPile(destCol, destRow, true, true) | (cellPileData[subDestPile] & 0xff) == 22;
                            canMove = sourcePops | destPops;
                        } else {
                            canMove = false;
                            sourcePops = false;
                        }
                        for (int i = 0; i < 64; i++) cellPileData[i] = cellPileMapBackup[i];
                    } else {
                        canMove = false;
                        sourcePops = false;
                    }
                    // The real move runs only if the trial popped on at least one side.
                    if (canMove) {
                        if (gameMode == 4) {
                            levelCleared = true;
                        }
                        if (!boardLocked) {
                            // The old fixed-point position is kept, presumably as the start of the
                            // slide animation.
                            prevCellPosX[cursorCell] = cellPosX[cursorCell];
                            prevCellPosY[cursorCell] = cellPosY[cursorCell];
                            // Passing true and false here instead of false and true as in the
                            // trials makes moveCell and popPile act on the board for real.
                            moveCell(subAction2, cursorCol, cursorRow, true);
                            popPile(cursorCol, cursorRow, true, false);
                            int destCol = cursorCol;
                            int destRow = cursorRow;
                            switch (subAction2) {
                                case 1: destCol--; break;
                                case 2: destCol++; break;
                                case 3: destRow--; break;
                                case 4: destRow++; break;
                                default: break;
                            }
                            popPile(destCol, destRow, true, false);
                            // A cell of kind 23 that did not pop has its low 4 bits flipped: 0x17
                            // becomes 0x18.
                            if (!sourcePops && (cellPileData[cellIndex] & 0xff) == 23) {
                                cellPileData[cellIndex] ^= 0xf;
                            }
                            if (!destPops && (cellPileData[subDestPile] & 0xff) == 23) {
                                cellPileData[subDestPile] ^= 0xf;
                            }
                            // The cursor follows the moved piece to the destination cell.
                            cursorCol = destCol;
                            cursorRow = destRow;
                        }
                        moveFrame = 0;
                        stateTimer = 1;
                        // canBattle selects state 3, otherwise 4; stateTimer starts at 1 instead
                        // of 0 for the move animation.
                        if (canBattle) {
                            inputState = 3;
                        } else {
                            inputState = 4;
                        }
                        initPositions(-1);
                        moveCount++;
                        clearEffects();
                        lastWasCombat = false;
                    } else {
                        // A move that pops nothing is rejected with state 10 and sound 29, and the
                        // board stays as it was.
                        stateTimer = 0;
                        inputState = 10;
                        playSound2(29);
                    }
                }
            }
            // Reached after any on-board input that did not return early.
            drawCellOrTile();
        } else {
            // The touch is above the board, below row 8, or on an active cell: the cursor cell
            // goes back into place, the selection is cleared, and the state returns to idle.
            cellPosX[cursorCell] = columnX[cursorCol] << 8;
            cellPosY[cursorCell] = rowY[cursorRow] << 8;
            resetSelection();
            stateTimer = 0;
            inputState = 0;
        }
    }
}
