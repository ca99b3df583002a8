/*
 * Runs one screen of the game through a single phase dispatcher, runPhase, whose mode argument
 * selects setup (0), per-tick update (1), painting (2), input reset (3), touch release with
 * pending cleanup (4) or flush (5). Setup picks the initial focus element from screenId and loads
 * three sprite sheets once from named archives. Painting draws four cursor buttons and their
 * animated overlays according to animPhase, advancing static frame counters that persist across
 * calls. loadLocale chooses a language pack and its fonts, setScrollWindow clamps a scroll start
 * against the last entry of frameDurations, and showAd sends a one-shot request string.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase {
    /**
     * Loaded in runPhase mode 0 only while null, so it is built once and kept for every later
     * setup and paint.
     */
    private static SpriteSheet cursorSprite;
    private static SpriteSheet hudRight;
    private static SpriteSheet hudCenter;
    private static long startTime;
    private static long lastTickTime2;
    private static Image offscreenImage;
    private static Graphics backGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static int countA;
    private static int clearCount;
    private static boolean active;
    private static int countB;
    private static int elapsed;
    /**
     * Set by setScrollWindow together with scrollBase2; scrollBase2 is the clamped start and this
     * is the unclamped span.
     */
    private static int scrollTarget;
    private static int scrollBase2;
    private static boolean adsShown;
    private static boolean adBannerActive;
    private static boolean adPending;
    private static boolean exitRequested3;
    private static int focusIndex2;
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] altFontSprites;
    private static boolean adRequestPending;
    private static int screenId;
    private static int screenId2;
    private static int[] levelTable = null;
    private static int glowTimer;
    /**
     * Selects the paint branch in mode 2: -1 draws every button unpressed with idle loops, 0 to 3
     * draw one button pressed, and any other value draws the bare buttons.
     */
    private static int animPhase;
    private static int bottomOffset;
    private static int[] colorHistory;
    private static int[] hitZoneJ;
    private static int[] frameXs;
    private static int[] frameYs;
    private static int[] cloudXs;
    private static int[] cloudYs;
    private static int[] birdXs;
    private static int[] birdYs;
    private static int[] colSpans;
    private static int[] dirDeltaC;
    private static int[] dirDeltaD;
    private static int[] dirDeltaE;
    private static int[] buttonXs;
    private static int[] buttonYs;
    private static int[] hitZoneW;
    private static int[] colOffsets;
    /**
     * Shared by the idle branch, which wraps it after 69, and branch 0, which wraps it after 17,
     * so switching from idle can start branch 0 on a high value for one frame before it wraps to
     * 0.
     */
    private static int animFrame;
    /**
     * Frame counter for branch 1's pair of overlay glyphs, cycling 0 to 17.
     */
    private static int mapHeight;
    private static int birdFrame;
    private static int sparkFrame;
    /**
     * Press counters, one per button branch, each cycling 0 to 5; the glyph frame drawn is the
     * counter for 0 to 3 and frame 0 when it is 4 or 5.
     */
    private static int pressFrame1;
    private static int pressFrame2;
    private static int pressFrame3;
    private static int pressFrame4;
    /**
     * Idle loop counters for the four overlay glyphs of branch -1, wrapping after 69, 80, 110 and
     * 69 respectively, so the loops are 70, 81, 111 and 70 frames long.
     */
    private static int idleFrame1;
    private static int idleFrame2;
    private static int idleFrame3;
    private static int idleFrame4;
    /**
     * Read and then cleared on every setup pass, so setting it true skips the screen-15 focus
     * override once only.
     */
    private static boolean focusKept;
    private static int difficulty;
    private static boolean endingShown;
    private static boolean endingFlag;
    private static int activeEffect;
    private static int comboMax;
    private static boolean cheatUnlockA;
    private static boolean audioReady;
    private static long lastFrameMs;
    private static boolean fastTap;
    private static int frameCount2;
    /**
     * Its entry at frameCount2 - 1 is the upper bound setScrollWindow clamps against, so
     * frameCount2 must be at least 1.
     */
    private static int[] frameDurations;

    /**
     * Maps a language index to a pack name and fonts; any value not 1 to 10, including 0 and
     * negatives, falls to the "/EN" pack.
     */
    private static void loadLocale(int lang) {
        String name;
        switch (lang) {
            case 1:
                name = "/FR";
                readByteFromArchive();
                break;
            case 2:
                name = "/DE";
                readByteFromArchive();
                break;
            case 3:
                name = "/SP";
                readByteFromArchive();
                break;
            case 4:
                name = "/IT";
                readByteFromArchive();
                break;
            case 5:
                name = "/BR";
                readByteFromArchive();
                break;
            case 6:
                name = "/PT";
                readByteFromArchive();
                break;
            case 7:
                name = "/TR";
                readByteFromArchive();
                break;
            case 8:
                name = "/RU";
                readByteFromArchive();
                break;
            case 9:
                name = "/PL";
                readByteFromArchive();
                break;
            case 10:
                name = "/SC";
                // Chinese uses its own set of font sprites
                fontSprites[0] = altFontSprites[0];
                fontSprites[2] = altFontSprites[2];
                fontSprites[1] = altFontSprites[1];
                break;
            default:
                name = "/EN";
                readByteFromArchive();
                break;
        }
        // Any exception from the pack load is swallowed, so a failed load leaves whatever strings
        // and fonts were already in place and the caller gets no signal.
        try {
            System.gc();
            loadLanguagePack(name, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Positions a scroll window of length target starting at base, pulled back so it never runs
     * past the last frameDurations entry.
     */
    private static void setScrollWindow(int base, int target) {
        // Any nonzero base first calls setLevel(10, false) before the range is recomputed from
        // countB.
        if (base != 0) {
            setLevel(10, false);
        }
        computeVisibleRange(countB);
        elapsed = 0;
        // Example with a last entry of 100: base 80 and target 30 give 110 > 100, so scrollBase2 =
        // 100 - 30 = 70; target 150 is capped at 100, giving scrollBase2 = 0; base 50 and target
        // 30 fit and keep 50.
        if (base + target > frameDurations[frameCount2 - 1]) {
            scrollBase2 = frameDurations[frameCount2 - 1] - (target < frameDurations[frameCount2 - 1] ? target : frameDurations[frameCount2 - 1]);
        } else {
            scrollBase2 = base;
        }
        scrollTarget = target;
    }

    /**
     * Each mode test is a separate if, but since mode holds one value only one block runs per
     * call.
     */
    private void runPhase(int mode) {
        // Setup: clears activeEffect to -1, so mode 2 draws no buttons until activeEffect is set
        // to 2 elsewhere.
        if (mode == 0) {
            loadTiles(false);
            activeEffect = -1;
            // On screen 5 a set endingFlag forces cheatUnlockA, audioReady and active on; focus
            // goes to element 44 only while the ending has not yet been shown, otherwise to key
            // mapping 23.
            if (screenId == 5) {
                if (endingFlag) {
                    cheatUnlockA = true;
                    audioReady = true;
                    active = true;
                }
                if (active) {
                    resetPending(0, 3);
                }
                if (!endingFlag || endingShown) {
                    getKeyMapping(23);
                } else {
                    setFocusElement(44);
                }
            } else {
                if (screenId == 14 || screenId == 16) {
                    setFocusElement(32);
                } else {
                    // Every screen other than 5, 14 and 16 stamps lastFrameMs and sets fastTap
                    // before focusing element 2.
                    lastFrameMs = System.currentTimeMillis();
                    fastTap = true;
                    setFocusElement(2);
                }
            }
            // These overrides run after the branch above, so screens 15 and 22 end with focus
            // element 4 whatever was chosen first.
            if (screenId == 15 && !focusKept) {
                setFocusElement(4);
            }
            focusKept = false;
            if (screenId == 22) {
                setFocusElement(4);
            }
            // Pending work is reset for every screen except those listed; screen 5 may still have
            // reset it above when active is set.
            if (!(screenId == 23 || screenId == 10 || screenId == 9 || screenId == 14 || screenId == 16 || screenId == 17 || screenId == 15 || screenId == 13)) {
                resetPending(0, 3);
            }
            drawSelection(-1, false);
            resetScreenState(2);
            focusIndex2 = -1;
            menuState = -1;
            // Each sheet is built by selecting its archive, loading entry 0, preloading one entry
            // per palette, clearing caches and releasing the stream, in that order.
            try {
                // Because every sheet is guarded by a null check, an exception partway leaves the
                // remaining sheets null and the next setup pass retries only those.
                if (cursorSprite == null) {
                    setArchive("/NEW_MM");
                    SpriteSheet sheet = new SpriteSheet();
                    sheet.load(loadBytes(0), 0);
                    for (int m = 0; m < sheet.paletteCount; m++) {
                        sheet.preload(m, 0, -1, -1);
                    }
                    sheet.clearCaches(true);
                    cursorSprite = sheet;
                    releaseStream();
                }
                if (hudRight == null) {
                    setArchive("/NEW_MM_ANIM");
                    SpriteSheet sheet = new SpriteSheet();
                    sheet.load(loadBytes(0), 0);
                    // This and the hudCenter loop take their count from cursorSprite.paletteCount,
                    // so cursorSprite must be loaded before them.
                    for (int m2 = 0; m2 < cursorSprite.paletteCount; m2++) {
                        sheet.preload(m2, 0, -1, -1);
                    }
                    sheet.clearCaches(true);
                    hudRight = sheet;
                    releaseStream();
                }
                if (hudCenter == null) {
                    setArchive("/STAR_ANIM");
                    SpriteSheet sheet = new SpriteSheet();
                    sheet.load(loadBytes(0), 0);
                    for (int m3 = 0; m3 < cursorSprite.paletteCount; m3++) {
                        sheet.preload(m3, 0, -1, -1);
                    }
                    sheet.clearCaches(true);
                    hudCenter = sheet;
                    releaseStream();
                }
            } catch (Exception e) {
            }
        }
        // Update order is input first, then the screen-mode tick, then the menu state, so the tick
        // and menu see this frame's input.
        if (mode == 1) {
            updateInput();
            tickScreenMode();
            updateMenuState();
        }
        if (mode == 2) {
            // The scene is painted before the buttons so the buttons and text land on top.
            paintScene(graphics);
            // Buttons are drawn only on screen 4 while activeEffect is 2; every other combination
            // paints just the scene.
            if (screenId2 == 4 && activeEffect == 2) {
                switch (animPhase) {
                    // Each button frame id is difficulty plus 0, 11, 22 or 33, with the first
                    // button using difficulty + 44 instead when comboMax is nonzero; even setFrame
                    // values 0, 2, 4, 6 are the unpressed states.
                    case -1:
                        cursorSprite.setFrame(0);
                        if (!exitRequested3) {
                            // In this idle branch exitRequested3 hides both the first and second
                            // cursor buttons, while in the other branches it hides only the first.
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                            cursorSprite.setFrame(2);
                            cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        }
                        cursorSprite.setFrame(4);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(6);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            hudRight.drawGlyph(graphics, 0, 0, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 2, 0, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 4, 0, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 6, 0, frameYs[0], frameYs[1], 0, 0, 0);
                        // Each idle glyph frame is guarded against its wrap limit, though the
                        // counters are already wrapped below after every draw.
                        hudCenter.drawGlyph(graphics, 7, idleFrame1 > 69 ? 0 : idleFrame1, cloudXs[0], cloudXs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 8, idleFrame2 > 80 ? 0 : idleFrame2, cloudYs[0], cloudYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 10, idleFrame3 > 110 ? 0 : idleFrame3, birdXs[0], birdXs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 9, idleFrame4 > 69 ? 0 : idleFrame4, birdYs[0], birdYs[1], 0, 0, 0);
                        // animFrame is advanced here without being drawn in this branch; it only
                        // keeps counting for branch 0.
                        animFrame++;
                        if (animFrame > 69) {
                            animFrame = 0;
                        }
                        idleFrame1++;
                        idleFrame2++;
                        idleFrame3++;
                        idleFrame4++;
                        if (idleFrame1 > 69) {
                            idleFrame1 = 0;
                        }
                        if (idleFrame2 > 80) {
                            idleFrame2 = 0;
                        }
                        if (idleFrame3 > 110) {
                            idleFrame3 = 0;
                        }
                        if (idleFrame4 > 69) {
                            idleFrame4 = 0;
                        }
                        break;
                    // Branches 0 to 3 each switch one button to its odd setFrame value (1, 3, 5,
                    // 7), play that button's press glyph on hudRight, and draw two hudCenter
                    // glyphs at counter + 2 and counter + 1.
                    case 0:
                        cursorSprite.setFrame(1);
                        if (!exitRequested3) {
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                        }
                        cursorSprite.setFrame(2);
                        cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        cursorSprite.setFrame(4);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(6);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            // With pressFrame1 at 2 the frame drawn is 2; at 4, since 4 + 2 > 5,
                            // frame 0 is drawn.
                            hudRight.drawGlyph(graphics, 1, pressFrame1 + 2 > 5 ? 0 : pressFrame1, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 2, 0, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 4, 0, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 6, 0, frameYs[0], frameYs[1], 0, 0, 0);
                        // The two overlay glyphs use positions from cloudXs and colSpans and lead
                        // each other by one frame, for example frames 7 and 6 when animFrame is 5.
                        hudCenter.drawGlyph(graphics, 0, animFrame + 2, cloudXs[0], cloudXs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, animFrame + 1, colSpans[0], colSpans[1], 0, 0, 0);
                        animFrame++;
                        if (animFrame > 17) {
                            animFrame = 0;
                        }
                        pressFrame1++;
                        if (pressFrame1 > 5) {
                            pressFrame1 = 0;
                        }
                        break;
                    case 1:
                        cursorSprite.setFrame(0);
                        if (!exitRequested3) {
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                        }
                        cursorSprite.setFrame(3);
                        cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        cursorSprite.setFrame(4);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(6);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            hudRight.drawGlyph(graphics, 0, 0, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 3, pressFrame2 + 2 > 5 ? 0 : pressFrame2, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 4, 0, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 6, 0, frameYs[0], frameYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, mapHeight + 2, cloudYs[0], cloudYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, mapHeight + 1, dirDeltaC[0], dirDeltaC[1], 0, 0, 0);
                        mapHeight++;
                        if (mapHeight > 17) {
                            mapHeight = 0;
                        }
                        pressFrame2++;
                        if (pressFrame2 > 5) {
                            pressFrame2 = 0;
                        }
                        break;
                    case 2:
                        cursorSprite.setFrame(0);
                        if (!exitRequested3) {
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                        }
                        cursorSprite.setFrame(2);
                        cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        cursorSprite.setFrame(5);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(6);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            hudRight.drawGlyph(graphics, 0, 0, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 2, 0, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 5, pressFrame3 + 2 > 5 ? 0 : pressFrame3, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 6, 0, frameYs[0], frameYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, birdFrame + 2, birdXs[0], birdXs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, birdFrame + 1, dirDeltaD[0], dirDeltaD[1], 0, 0, 0);
                        birdFrame++;
                        if (birdFrame > 17) {
                            birdFrame = 0;
                        }
                        pressFrame3++;
                        if (pressFrame3 > 5) {
                            pressFrame3 = 0;
                        }
                        break;
                    case 3:
                        cursorSprite.setFrame(0);
                        if (!exitRequested3) {
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                        }
                        cursorSprite.setFrame(2);
                        cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        cursorSprite.setFrame(4);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(7);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            hudRight.drawGlyph(graphics, 0, 0, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 2, 0, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 4, 0, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 7, pressFrame4 + 2 > 5 ? 0 : pressFrame4, frameYs[0], frameYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, sparkFrame + 2, birdYs[0], birdYs[1], 0, 0, 0);
                        hudCenter.drawGlyph(graphics, 0, sparkFrame + 1, dirDeltaE[0], dirDeltaE[1], 0, 0, 0);
                        sparkFrame++;
                        if (sparkFrame > 17) {
                            sparkFrame = 0;
                        }
                        pressFrame4++;
                        if (pressFrame4 > 5) {
                            pressFrame4 = 0;
                        }
                        break;
                    default:
                        cursorSprite.setFrame(0);
                        if (!exitRequested3) {
                            if (comboMax == 0) {
                                cursorSprite.drawFrame(graphics, difficulty, buttonXs[0], buttonXs[1], 0, 0, 0);
                            } else {
                                cursorSprite.drawFrame(graphics, difficulty + 44, buttonXs[0], buttonXs[1], 0, 0, 0);
                            }
                        }
                        cursorSprite.setFrame(2);
                        cursorSprite.drawFrame(graphics, difficulty + 11, buttonYs[0], buttonYs[1], 0, 0, 0);
                        cursorSprite.setFrame(4);
                        cursorSprite.drawFrame(graphics, difficulty + 22, hitZoneW[0], hitZoneW[1], 0, 0, 0);
                        cursorSprite.setFrame(6);
                        cursorSprite.drawFrame(graphics, difficulty + 33, colOffsets[0], colOffsets[1], 0, 0, 0);
                        if (!exitRequested3) {
                            hudRight.drawGlyph(graphics, 0, 0, colorHistory[0], colorHistory[1], 0, 0, 0);
                            hudRight.drawGlyph(graphics, 2, 0, hitZoneJ[0], hitZoneJ[1], 0, 0, 0);
                        }
                        hudRight.drawGlyph(graphics, 4, 0, frameXs[0], frameXs[1], 0, 0, 0);
                        hudRight.drawGlyph(graphics, 6, 0, frameYs[0], frameYs[1], 0, 0, 0);
                        break;
                }
                // The label strings[71] is drawn at x 245 and y 747 - bottomOffset, raised 5
                // pixels to 742 - bottomOffset when difficulty is 10.
                SpriteSheet fontSprite = fontSprites[2];
                Graphics graphics2 = graphics;
                String str = strings[71];
                int i = difficulty;
                fontSprite.drawString(graphics2, str, 245, i == 10 ? 742 - bottomOffset : 747 - bottomOffset, 3);
            }
        }
        if (mode == 3) {
            resetInput();
        }
        // Touch is released first; pending work is then reset only while active is set and
        // activeEffect is one of the listed effects.
        if (mode == 4) {
            releaseTouch();
            if (active && (activeEffect == 2 || activeEffect == 40 || activeEffect == 4 || activeEffect == 18 || activeEffect == 19 || activeEffect == 20 || activeEffect == 37 || activeEffect == 32 || activeEffect == 44)) {
                resetPending(0, 3);
            }
            new StringBuffer().append("INT: Real:").append(startTime).append("   Prev:").append(lastTickTime2);
        }
        if (mode == 5) {
            flushIfReady();
        }
    }

    /**
     * Resets the banner flags when leaving the allowed screens, then sends a single request string
     * until adRequestPending is cleared.
     */
    private static void showAd(int type, int index) throws javax.microedition.connection.ConnectionNotFoundException {
        // The flags stay as they are while screenId2 is 21, or while screenId2 is 2 and screenId
        // is 21; on any other screen they are all cleared.
        if (adsShown && screenId2 != 21 && (screenId2 != 2 || screenId != 21)) {
            adsShown = false;
            adRequestPending = false;
            adPending = false;
            adBannerActive = false;
        }
        // adRequestPending makes repeat calls send nothing until the block above clears it, so one
        // request goes out per reset.
        if (!adRequestPending) {
            // The string joins the prefix, difficulty, a fixed 0 and index with underscores, for
            // example difficulty 3 and index 5 giving "..._3_0_5".
            GloftDIT2.instance.platformRequest(new StringBuffer().append("MIDlet://Ads_showAdsAt_").append(difficulty).append("_").append(0).append("_").append(index).toString());
            adRequestPending = true;
        }
    }
}
