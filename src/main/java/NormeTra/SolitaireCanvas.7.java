/*
 * Paints every frame of a 240x320 full-screen card game canvas and handles its keys, menus and
 * trial timer. drawScreen clears backBuffer to black and then picks a layout from cardHeight (the
 * menu id), dealMode and cursor. Menu labels come from pileCardIds, item ranges from menuRanges,
 * and toggle text from optionFlags bits. Lock-screen art is drawn into offscreenGraphics only when
 * lockScreenDirty is set, and rt is copied into backBuffer on every frame. Key codes pass through
 * a two-slot synchronized queue, and persistentScreens decides per currentScreen whether pending
 * keys are consumed one at a time or all dropped after the first.
 */
package NormeTra;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas: draws the menus and the lock screen, keeps the key queue and the trial timer.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {

    /**
     * Absolute item index shared by all menus; the row within the active menu is cursor minus
     * menuRanges[cardHeight][0]. On the lock screen, cursor - 9 selects the lock frame and its
     * labels, and the value 9 hides the blinking lock label.
     */
    public static int cursor = 0;
    public static int stepIndex = 0;
    public static int animPhase = 0;
    /**
     * drawScreen treats 1 as a panel over the rt image and 0 as an active game with the board
     * drawn; -1 matches neither.
     */
    public static int dealMode = -1;

    /**
     * Assigned to menuSelection by showNotify, hideNotify and openPlatformUrl to clear any pending
     * selection.
     */
    static int noScreen = -1;

    /** Set when hideNotify interrupted a game and opened the pause menu */
    public static boolean pendingPause = false;

    /** Screen and step saved when the game was paused */
    public static int savedScreen = 2;
    /**
     * Copy of stepIndex taken by hideNotify, together with savedScreen, when it opens the pause
     * menu.
     */
    public static int savedStep;
    public static int animPhase2;
    public static boolean timeUp; // Set when the trial timer expires
    public static int digitCount;
    public static boolean maxFlag;
    public static boolean stateFlag;

    public static SpriteSheet currentSheet;
    public static SpriteSheet clipSheet;
    public static SpriteSheet fullScreenSheet;
    public static SpriteSheet fontSheet;
    public static SpriteSheet sideSheet;
    public static SpriteSheet startSheet;
    public static SpriteSheet stopSheet;
    public static SpriteSheet boardSheet;
    public static SpriteSheet iconSheet;
    public static SpritePlayer backPlayer;
    public static SpritePlayer dialogScreen;
    public static SpritePlayer cardPlayer;

    /** Text table, indexed by label id */
    public static String[] labels;

    public static int currentColumn;

    /** Offscreen drawing target image and its Graphics context */
    public static Image auxImage;
    public static Image rt;
    /**
     * Every frame is composed into this context; drawScreen fills it black before drawing anything
     * else.
     */
    public static Graphics backBuffer;
    public static Graphics offscreenGraphics;

    public static int menuXOff;
    public static int menuYOff;
    public static int gapIndex;

    /** Game score for current round */
    public static int currentScore;

    public static int animDirection;
    public static int animFrame;
    public static int deckMode;

    public static int cursorY3;

    public static int cardX;
    public static int blinkTick;
    public static int cardSpacing;
    public static int hoverRow;

    /** Redraw flag, set by showNotify/hideNotify and cleared after drawing */
    public static int dirtyFlag;

    /** Option bit flags */
    public static int optionFlags;

    /** Current menu (index into menuRanges) */
    public static int cardHeight;

    public static int messageIndex;

    /**
     * Starts at -1 and is set back to noScreen whenever the canvas is shown or hidden.
     */
    public static int menuSelection = -1;

    /** Current screen of the game */
    public static int currentScreen;

    /**
     * Indexed by languageIndex, so it needs one entry for each language that the pause-title
     * switch handles (0 to 4).
     */
    public static final String[] LOCK_LABELS = { "LOCKED", "BLOQUÉ", "GESPERRT", "BLOCCATO", "BLOQUEADO" };

    /** Language Selection */
    public static int languageIndex = 0;

    /**
     * Two top-level paths: cardHeight 1 is the animated lock screen, and every other value draws a
     * menu over the rt image. Menu paths keep a five-row (or two-row) window around the selection
     * in scrollOffset. Both paths set soft-key items through setMenuItems, and the menu path ends
     * by clearing dirtyFlag and animDirection.
     */
    public static final void drawScreen() {
        backBuffer.setColor(0, 0, 0);
        backBuffer.fillRect(0, 0, 240, 320);
        // The lock screen draws its static art once into offscreenGraphics and then copies rt on
        // every frame, so only the blinking label and side arrows are repainted.
        if (cardHeight == 1) {
            offscreenGraphics.setClip(0, 0, 240, 320);
            if (lockScreenDirty) {
                offscreenGraphics.setColor(2228304);
                offscreenGraphics.fillRect(0, 0, 240, 320);
            }

            // While the dialog sequence plays it is rendered each frame and lockScreenDirty stays
            // true, so the static panel is drawn once the sequence has finished.
            if (!dialogScreen.isSequenceDone()) {
                dialogScreen.render(offscreenGraphics);
                lockScreenDirty = true;
            } else if (lockScreenDirty) {
                // Cleared first so the panel below is drawn only once per invalidation.
                lockScreenDirty = false;
                int firstPiece = 0;
                startSheet.drawPiece(offscreenGraphics, firstPiece, 2, 93, 25, 0, 0, 0);
                startSheet.drawFrame(offscreenGraphics, 3 + cursor - 9, 52, 38, 0, 0, 0);
                // blinkTick % 10 * 2 >= 10 holds when blinkTick % 10 is 5 to 9, which gives half
                // of every ten ticks; for example, 17 gives 14 and draws the label, and 13 gives 6
                // and skips it.
                if (cursor != 9 && blinkTick % 10 * 2 >= 10) {
                    fontSheet.setPalette(2);
                    fontSheet.drawText(backBuffer, LOCK_LABELS[languageIndex], 120, 175, 3);
                }

                fontSheet.setPalette(0);
                // Title label id is 120 + cursor - 9, so cursor 9 shows label 120 and cursor 10
                // shows label 121.
                fontSheet.drawText(offscreenGraphics, labels[120 + cursor - 9].toUpperCase(), 120, 200, 3);
                // Subtraction binds before the shift, so with SpriteSheet.textWidth 100 this is
                // (140 >> 1) - 3 = 67, the x where the frame's top edge stops short of the title.
                int lineStart = (240 - SpriteSheet.textWidth >> 1) - 3;
                dirtyFlag = 0;
                animDirection = 0;
                int lockIndex = cursor - 9;
                int lockWidth = stopSheet.getFrameWidth(lockIndex);
                // Centred horizontally: a frame 80 wide lands at (240 - 80) >> 1 = 80.
                stopSheet.drawFrameImage(offscreenGraphics, lockIndex, 240 - lockWidth >> 1, 135, 0);
                offscreenGraphics.setColor(5416447);
                // Traces a box from y 200 to 260 with 5-pixel chamfered corners; the top edge runs
                // in two pieces from lineStart and from 240 - lineStart + 1, which leaves a gap
                // around the title text.
                offscreenGraphics.drawLine(lineStart, 200, 23, 200);
                offscreenGraphics.drawLine(23, 200, 18, 205);
                offscreenGraphics.drawLine(18, 205, 18, 255);
                offscreenGraphics.drawLine(18, 255, 23, 260);
                offscreenGraphics.drawLine(23, 260, 217, 260);
                offscreenGraphics.drawLine(217, 260, 222, 255);
                offscreenGraphics.drawLine(222, 255, 222, 205);
                offscreenGraphics.drawLine(222, 205, 217, 200);
                offscreenGraphics.drawLine(217, 200, 240 - lineStart + 1, 200);
                fontSheet.setPalette(0);
                // Body text uses label id 141 + cursor - 9 and is pushed down by half the font
                // line spacing, plus one pixel.
                fontSheet.drawTextBlock(offscreenGraphics, labels[141 + cursor - 9].toUpperCase(), 120, 230 + (fontSheet.getLineSpacing() >> 1) + 1, 3);
            }

            // rt is copied before the blinking label so that the label sits on top of the cached
            // art.
            backBuffer.drawImage(rt, 0, 0, 0);
            if (cursor != 9 && blinkTick % 10 * 2 >= 10) {
                fontSheet.setPalette(2);
                fontSheet.drawText(backBuffer, LOCK_LABELS[languageIndex], 120, 175, 3);
            }

            backBuffer.setColor(0);
            // Side arrow frames 0 and 1 sit at x 4 and x 236 on row 135.
            sideSheet.drawFrame(backBuffer, 0, 4, 135, 0, 0, 0);
            sideSheet.drawFrame(backBuffer, 1, 236, 135, 0, 0, 0);
            if (cursor == 9) {
                setMenuItems(6, true);
            }

            // Every 100 frames the lock screen returns cursor to 9 and empties the queue before
            // queueing key code 53, so the next pollKey returns that code first.
            ++frameCounter;
            if (frameCounter % 100 == 0) {
                cursor = 9;
                clearKeys();
                queueKey(53);
            }
        } else {
            backBuffer.setClip(0, 0, 240, 320);
            // dealMode 1 always draws the tall 160x112 panel over rt, whatever menu is active.
            if (dealMode == 1) {
                backBuffer.drawImage(rt, 0, 0, 20);
                drawPanel(40, 120, 160, 112, true);
            } else {
                backBuffer.setClip(0, 0, 240, 320);
                backBuffer.drawImage(rt, 0, 0, 20);
                // Menus 0 and 2 to 6 get a panel: menu 2 gets the short 64-high one and the others
                // the 112-high one. Any other menu id gets the board frame instead.
                if (cardHeight != 0 && cardHeight != 4 && cardHeight != 3 && cardHeight != 6 && cardHeight != 2 && cardHeight != 5) {
                    boardSheet.drawFrame(backBuffer, 0, 0, 320, 0, 0, 0);
                } else if (cardHeight == 2) {
                    drawPanel(40, 120, 160, 64, true);
                } else {
                    drawPanel(40, 120, 160, 112, true);
                }
            }

            backBuffer.setColor(-1);
            // Message pager: the text is labels[99 + messageIndex], the left arrow is hidden on
            // page 0 and the right arrow on page 5.
            if (cardHeight == 9) {
                int left = 5;
                setViewport(left, 70, 230, 200);
                fontSheet.drawTextBlock(backBuffer, labels[99 + messageIndex], 120, 170, 3);
                if (messageIndex != 0) {
                    sideSheet.drawFrame(backBuffer, 0, left + 2, 240, 0, 0, 0);
                }

                if (messageIndex != 5) {
                    sideSheet.drawFrame(backBuffer, 1, left + 230 - 2, 240, 0, 0, 0);
                }

                setMenuItems(4, false);
                setMenuItems(-1, true);
            } else if (cardHeight == 0) {
                // Keeps the selection on the third of five rows where it can. With menu 0 ({0,8},
                // span 8), selection 0 or 1 gives offset 0, 2 to 5 give selection - 2, and 6 to 8
                // give 8 - 5 + 1 = 4, which shows rows 4 to 8.
                selectedIndex = cursor - menuRanges[cardHeight][0];
                if (selectedIndex < 2) {
                    scrollOffset = 0;
                } else if (selectedIndex < menuRanges[cardHeight][1] - menuRanges[cardHeight][0] - 2) {
                    scrollOffset = selectedIndex - 2;
                } else {
                    scrollOffset = menuRanges[cardHeight][1] - menuRanges[cardHeight][0] - 5 + 1;
                }

                // The header uses the same half-cycle blink as the lock label, and its escape
                // sequences are replaced with accented letters first.
                if (blinkTick % 10 * 2 >= 10) {
                    backBuffer.setClip(0, 0, 240, 320);
                    fontSheet.setPalette(0);
                    fontSheet.drawText(backBuffer, unescapeText(labels[166]).toUpperCase(), 120, 95, 17);
                }

                // enabledFlags has a row only for menu 0, which this branch alone reads; disabled
                // rows are drawn with palette 1.
                for (int item = scrollOffset; item < scrollOffset + 5; ++item) {
                    if (item == selectedIndex) {
                        if (!enabledFlags[cardHeight][item]) {
                            fontSheet.setPalette(1);
                        } else {
                            fontSheet.setPalette(0);
                        }

                        // The bar is filled before the row text so that the text stays visible
                        // over it.
                        drawHighlightBar(backBuffer, 120, 136, 16, item - scrollOffset);
                    } else if (!enabledFlags[cardHeight][item]) {
                        fontSheet.setPalette(1);
                    } else {
                        fontSheet.setPalette(0);
                    }

                    fontSheet.drawText(backBuffer, labels[pileCardIds[cardHeight][item]].toUpperCase(), 120, 120 + (item - scrollOffset) * 16 + 16 + 8, 3);
                }

                backBuffer.setColor(0);
                setMenuItems(6, true);
                setMenuItems(-1, false);
            } else {
                int menuPos = cursor - menuRanges[cardHeight][0];
                int centerX = 120;
                int top = 136;
                if (cardHeight == 2 || cardHeight == 4) {
                    top = 136;
                }

                // Options menu: in an active game (dealMode 0) the labels come from row 7, and any
                // position above 3 is clamped to 4 so the last row stays in reach.
                if (cardHeight == 3) {
                    if (dealMode == 0) {
                        boardSheet.drawFrame(backBuffer, 0, 0, 320, 0, 0, 0);
                    }

                    int menu = cardHeight;
                    scrollOffset = 0;
                    int optionPos = cursor - menuRanges[cardHeight][0];
                    if (dealMode == 0) {
                        menu = 7;
                        if (optionPos > 3) {
                            optionPos = 4;
                        }
                    }

                    if (optionPos > 1 && optionPos < menuRanges[menu][1] - menuRanges[menu][0] - 2) {
                        scrollOffset = optionPos - 2;
                    } else if (optionPos < 2) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = menuRanges[menu][1] - menuRanges[menu][0] - 5 + 1;
                    }

                    for (int item = scrollOffset; item < scrollOffset + 5; ++item) {
                        if (item == optionPos) {
                            fontSheet.setPalette(0);
                            drawHighlightBar(backBuffer, centerX, top, 16, item - scrollOffset);
                        } else {
                            fontSheet.setPalette(0);
                        }

                        // Rows 0 to 3 are toggles that append labels[36] when their optionFlags
                        // bit (16, 2, 1, 64) is set and labels[37] when it is not. Rows 4 to 6 are
                        // plain labels, and higher rows draw nothing.
                        switch (item) {
                            case 0:
                                fontSheet.drawText(backBuffer, (new StringBuffer()).append(labels[pileCardIds[menu][0]].toUpperCase()).append(" ").append(((optionFlags & 16) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 1:
                                fontSheet.drawText(backBuffer, (new StringBuffer()).append(labels[pileCardIds[menu][1]].toUpperCase()).append(" ").append(((optionFlags & 2) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 2:
                                fontSheet.drawText(backBuffer, (new StringBuffer()).append(labels[pileCardIds[menu][2]].toUpperCase()).append(" ").append(((optionFlags & 1) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 3:
                                fontSheet.drawText(backBuffer, (new StringBuffer()).append(labels[pileCardIds[menu][3]].toUpperCase()).append(" ").append(((optionFlags & 64) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                fontSheet.drawText(backBuffer, labels[pileCardIds[menu][item]].toUpperCase(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            default:
                                break;
                        }
                    }

                    setMenuItems(4, false);
                    setMenuItems(6, true);
                } else {
                    backBuffer.setClip(0, 0, 240, 320);
                    // During a game, menus 2 to 6 are drawn over the board frame, and every one
                    // except the pause menu also resets the soft-key items here.
                    if (dealMode == 0 && (cardHeight == 2 || cardHeight == 4 || cardHeight == 5 || cardHeight == 3 || cardHeight == 6)) {
                        boardSheet.drawFrame(backBuffer, 0, 0, 320, 0, 0, 0);
                        if (cardHeight != 2) {
                            setMenuItems(4, false);
                            setMenuItems(-1, true);
                        }
                    }

                    scrollOffset = 0;
                    int itemPos = cursor - menuRanges[cardHeight][0];
                    if (itemPos > 1 && itemPos < menuRanges[cardHeight][1] - menuRanges[cardHeight][0] - 2) {
                        scrollOffset = itemPos - 2;
                    } else if (itemPos < 2) {
                        scrollOffset = 0;
                    } else {
                        // Menus 2 and 4 show two rows, so their last window starts at span - 1.
                        // For example, menu 4 ({20,23}, span 3) at position 2 or 3 gets offset 2,
                        // which shows rows 2 and 3.
                        scrollOffset = menuRanges[cardHeight][1] - menuRanges[cardHeight][0] - 5 + 1;
                        if (cardHeight == 2 || cardHeight == 4) {
                            scrollOffset = menuRanges[cardHeight][1] - menuRanges[cardHeight][0] - 2 + 1;
                        }
                    }

                    // Must match the window sizes used above: menus 2, 4 and 5 show two rows, and
                    // all others show five.
                    int visibleItems;
                    if (cardHeight == 5) {
                        visibleItems = 2;
                    } else if (cardHeight != 2 && cardHeight != 4) {
                        visibleItems = 5;
                    } else {
                        visibleItems = 2;
                    }

                    // The pause menu draws a fixed localised title instead of a list. The
                    // highlight bar uses scrollOffset as its row, starting at y 142.
                    if (cardHeight == 2) {
                        fontSheet.setPalette(0);
                        drawHighlightBar(backBuffer, centerX, 142, 16, scrollOffset);
                        switch (languageIndex) {
                            case 0:
                                fontSheet.drawText(backBuffer, "PAUSE", centerX, 150, 3);
                                break;
                            case 1:
                                fontSheet.drawText(backBuffer, "EN PAUSE", centerX, 150, 3);
                                break;
                            case 2:
                                fontSheet.drawText(backBuffer, "PAUSE", centerX, 150, 3);
                                break;
                            case 3:
                                fontSheet.drawText(backBuffer, "PAUSA", centerX, 150, 3);
                                break;
                            case 4:
                                fontSheet.drawText(backBuffer, "PAUSA", centerX, 150, 3);
                                break;
                            default:
                                break;
                        }
                    } else {
                        for (int item = scrollOffset; item < scrollOffset + visibleItems; ++item) {
                            if (item == itemPos) {
                                fontSheet.setPalette(0);
                                drawHighlightBar(backBuffer, centerX, top, 16, item - scrollOffset);
                            } else {
                                fontSheet.setPalette(0);
                            }

                            fontSheet.drawText(backBuffer, labels[pileCardIds[cardHeight][item]], centerX, top + (item - scrollOffset) * 16 + 8, 3);
                        }
                    }

                    backBuffer.setColor(0);
                    if (cardHeight == 2) {
                        // The two pause-menu labels go to the bottom corners; 20 and 24 are the
                        // MIDP TOP|LEFT and TOP|RIGHT anchor values.
                        fontSheet.drawText(backBuffer, labels[pileCardIds[cardHeight][0]], 3, 304, 20);
                        fontSheet.drawText(backBuffer, labels[pileCardIds[cardHeight][1]], 237, 304, 24);
                    } else {
                        setMenuItems(6, true);
                    }

                    if (cardHeight == 4) {
                        setMenuItems(4, false);
                    }
                }
            }

            // Cleared only after a full menu draw, so a show or hide notification that sets
            // dirtyFlag causes at least one complete redraw.
            dirtyFlag = 0;
            animDirection = 0;
        }

    }

    /**
     * The bar is always 158 wide, centred on centerX, and always 16 high; rowHeight only sets the
     * step between rows, so row 2 with top 136 starts at y 168.
     */
    static final void drawHighlightBar(Graphics g, int centerX, int top, int rowHeight, int row) {
        g.setColor(9, 9, 51);
        g.fillRect(centerX - 79, top + row * rowHeight, 158, 16);
    }


    /**
     * Redraws only the bottom strip (y 296, 21 high) of offscreenGraphics. When option bit 8 is
     * set it shows a scaled score against the cardX target at x 100. The raw score is always drawn
     * right-aligned near x 213, and hoverRow is reset afterwards.
     */
    public static final void drawScoreBar(int mode) {
        offscreenGraphics.setClip(0, 296, 240, 21);
        drawBackground(offscreenGraphics);
        // Divides by a gap factor times a power of ten; for example, score 1200 with gapIndex 2
        // (gap 5) and digitCount 1 gives 1200 / 50 = 24.
        int scaled = currentScore / (gaps[gapIndex] * power(10, digitCount));
        if ((optionFlags & 8) != 0) {
            if (scaled < cardX) {
                fontSheet.setPalette(0);
            } else {
                if (scaled != cardX) {
                    fontSheet.setPalette(0);
                } else {
                    fontSheet.setPalette(0);
                }
            }

            fontSheet.drawText(offscreenGraphics, "" + scaled, 100, 306, 10);
        } else {
            fontSheet.setPalette(0);
        }

        if (mode == 0) {
            fontSheet.setPalette(mode);
        }

        fontSheet.drawText(offscreenGraphics, "" + currentScore, 213, 306, 10);
        if ((optionFlags & 8) != 0) {
            fontSheet.setPalette(0);
            fontSheet.drawText(offscreenGraphics, "/" + cardX, 100, 306, 6);
        }

        hoverRow = 0;
    }

    /**
     * Draws nothing when readCardState returns a negative value. Otherwise it positions an icon
     * near cardSpacing and cursorY3 and draws either frame 18 (animPhase 15, which also sets
     * animPhase2) or a background frame with a rank and suit pair decoded from the state bits.
     */
    public static final void drawStatusIcons() {
        int cardState = readCardState();
        if (cardState >= 0) {
            int rankBase = 5;
            int suitFrame = 0;
            int flip = 0;
            int x = cardSpacing + 10;
            int y = cursorY3 + 24;
            if (deckMode != 0) {
                x += 5;
                y += 10;
            }

            boolean fitsRight;
            // Past x 187 the background frame is mirrored with flip bit 1, and the rank and suit
            // are moved 53 pixels left to sit on the mirrored side.
            if (x <= 187) {
                fitsRight = true;
            } else {
                flip |= 1;
                fitsRight = false;
                if (deckMode != 0) {
                    x -= 10;
                }
            }

            if (animPhase == 15) {
                iconSheet.drawFrame(backBuffer, 18, x, y, flip, 0, 0);
                animPhase2 = 1;
            } else {
                if (fitsRight) {
                    iconSheet.drawFrame(backBuffer, 0, x, y, flip, 0, 0);
                } else {
                    iconSheet.drawFrame(backBuffer, 0, x, y, flip, 0, 0);
                    x -= 53;
                }

                int rankFrame;
                // Bit 4 picks the palette, bit 5 the suit frame, bits 0-3 the rank
                if ((cardState & 16) >> 4 == 0) {
                    if ((cardState & 32) == 0) {
                        suitFrame = 1;
                    } else {
                        suitFrame = 3;
                    }

                    rankFrame = rankBase + (cardState & 15);
                    iconSheet.paletteIndex = 1;
                } else {
                    if ((cardState & 32) == 0) {
                        suitFrame = 4;
                    } else {
                        suitFrame = 2;
                    }

                    rankFrame = rankBase + (cardState & 15);
                    iconSheet.paletteIndex = 0;
                }

                // The rank frame ends up as rank + 3, except that rank 1 gives 4, which is moved
                // to frame 17; for example, rank 10 uses frame 13.
                rankFrame -= 2;
                if (rankFrame == 4) {
                    rankFrame += 13;
                }

                iconSheet.drawFrame(backBuffer, rankFrame, x + 2, y + 16, 0, 0, 0);
                iconSheet.drawFrame(backBuffer, suitFrame, x + 27, y + 16, 0, 0, 0);
            }
        }

    }

    /**
     * Loads the logo once from cMIDlet.logoImagePath. A failed load is ignored and leaves
     * logoImage null, so the load is tried again on the next call. Anchor 17 is HCENTER|TOP, which
     * centres the image at x 120.
     */
    public static final void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (logoImage == null) {
            try {
                logoImage = Image.createImage(cMIDlet.logoImagePath);
            } catch (Exception e) {
            }
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 120, 25, 17);
    }

    /**
     * Charges only the wall-clock time between calls while timerActive is set; when the timer is
     * inactive it just records the time, so paused periods are not deducted. For example, 5000 ms
     * left, last update at 1000 and now at 1300 leaves 4700. Going below zero marks the trial
     * expired and shuts the app down.
     */
    private final void updateTimer() {
        if (timerActive) {
            long now = System.currentTimeMillis();
            cMIDlet.trialTimeLeft = (int)((long)cMIDlet.trialTimeLeft - (now - elapsedTime));
            elapsedTime = now;
            if (cMIDlet.trialTimeLeft < 0) {
                timeUp = true;
                timerActive = false;
                cMIDlet.trialExpired = true;
                SolitaireApp.shutdown(true);
            }
        } else {
            elapsedTime = System.currentTimeMillis();
        }

    }

    /**
     * Rescans from the start after each replacement until no occurrence remains, building a new
     * string on each pass.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        int targetLength;
        for(int index = text.indexOf(target); index != -1; index = text.indexOf(target)) {
            targetLength = target.length();
            text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + targetLength)).toString();
        }

        return text;
    }

    /** Replaces the escape sequences used in the text table with accented characters */
    public static final String unescapeText(String text) {
        text = replaceAll(text, "/e", "é");
        text = replaceAll(text, "/!", "¡");
        // The Java literal holds a backslash followed by /u, so the sequence replaced here is
        // three characters long.
        text = replaceAll(text, "\\/u", "ü");
        return text;
    }

    /**
     * Divisors indexed by gapIndex for the scaled score in drawScoreBar; all are non-zero.
     */
    public static int[] gaps = { 3, 4, 5, 6, 8, 10, 13, 16, 20 };

    /**
     * One row per menu id, holding label ids into labels for each visible row. Row 7 repeats row 3
     * and is the options layout used during a game.
     */
    public static int[][] pileCardIds = {
            { 159,158,124,   10, 8, 9,19,  1,  2 },
            {   3,  4,  5,    6                  },
            {  11,  2                            },
            {  25, 26, 43,   27,82               },
            {  16, 20, 42,   82                  },
            {  11, 13                            },
            { 125,126,127,   128,129             },
            {  25, 26, 43,   27,82               },
            { 153,154,155,   156,157             },
    };

    /**
     * Only menu 0 has flags; rows 2 to 6 of that menu are drawn with the disabled palette.
     */
    public static boolean[][] enabledFlags = {
            {true,true,false,false,false,false,false,true,true}
    };
    /**
     * Each pair is the first and last cursor value of a menu, both inclusive, so menu 0 ({0,8})
     * has nine items, matching its nine label ids.
     */
    public static int[][] menuRanges = { {0,8}, {9,12},{13,14},{15,19},{20,23},{29,30},{31,35},{36,40},{41,45},
    };


    /**
     * Multiplies in a loop, so an exponent of zero or below returns 1; there is no overflow check.
     */
    public static final int power(int base, int exponent) {
        int result = 1;

        for(int i = 0; i < exponent; ++i) {
            result *= base;
        }

        return result;
    }

    /** Logo image, loaded on first draw */
    public static Image logoImage = null;

    /** Time of the last trial timer update */
    public static long elapsedTime = 0L;

    /** Whether the trial timer is counting down */
    public static boolean timerActive = false;

    /**
     * Indexed by currentScreen. true makes pollKey remove keys one at a time, and false makes it
     * drop the whole queue after returning the first key.
     */
    public static final boolean[] persistentScreens = { false,false,true,false,false,false,false,false,false,
            false,false,true,true,false,true,true,true,true,
            true,true,true,false,false,false,false,true,true,
            false,true,false,false,false,true,true,true,true,
            true,true,true,true,true,true,true,false,false,
            true,true,true,true,true,true,false,false,false,
            false,false,false,true,true,false,true,true,true,
            true,
    };

    /**
     * Number of pending keys, between 0 and the queue length of 2.
     */
    public static int keyCount = 0;

    /** Pending key codes */
    public static int[] keyQueue;

    /** Frame counter on the lock screen */
    public static int frameCounter = 0;

    /** Menu selection and scroll offset */
    public static int selectedIndex = 0;
    public static int scrollOffset = 0;

    /**
     * Set false by showNotify and true by hideNotify and allowRedraw; refreshDisplay acts only
     * while it is true.
     */
    public static boolean isShown = true;
    /**
     * Reset to 0 on every key press.
     */
    static int fadeTarget = 0;

    /** Set when the lock screen image has to be drawn again */
    static boolean lockScreenDirty = true;

    /**
     * The two-slot key queue is allocated before the thread starts and before the canvas becomes
     * current, so key events that arrive right away have storage.
     */
    public SolitaireCanvas() {
        super(false);
        this.setFullScreenMode(true);
        keyQueue = new int[2];
        (new Thread(this)).start();
        Display.getDisplay(SolitaireApp.midlet).setCurrent(this);
    }

    /**
     * Does nothing once SolitaireApp.initialized is set. Before that it repaints on each call, and
     * the first call made while isShown is true marks the app initialized, makes this canvas
     * current and attaches the app.
     */
    public final void refreshDisplay() {
        if (!SolitaireApp.initialized) {
            if (isShown) {
                SolitaireApp.initialized = true;
                Display.getDisplay(SolitaireApp.midlet).setCurrent(this);
                attachApp(SolitaireApp.instance);
            }

            this.repaint();
        }
    }

    public final void allowRedraw() {
        isShown = true;
    }

    /**
     * Clears keys pressed before the canvas became visible, so they are not replayed, and sets
     * dirtyFlag to force a full redraw.
     */
    protected final void showNotify() {
        menuSelection = noScreen;
        clearKeys();
        isShown = false;
        dirtyFlag = 1;
    }

    protected final void hideNotify() {
        menuSelection = noScreen;
        stopSound();
        // In an active game, on any screen other than the listed ones, it saves screen and step
        // and opens the pause menu: cardHeight 2 with cursor 13, which is menuRanges[2][0], its
        // first item.
        if (dealMode == 0 && currentScreen != 11 && currentScreen != 12 && currentScreen != 30 && currentScreen != 3 && currentScreen != 43 && currentScreen != 44 && currentScreen != 15 && currentScreen != 35) {
            savedScreen = currentScreen;
            savedStep = stepIndex;
            pendingPause = true;
            cardHeight = 2;
            cursor = 13;
            dirtyFlag = 1;
        }

        clearKeys();
        isShown = true;
    }

    /**
     * Reads an unsigned 16-bit little-endian value. The 0xff masks stop sign extension, so bytes
     * {0x34, 0x12} give 0x1234.
     */
    public static final int readShortLE(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    public static final int readShortLEAt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Returns -9999 when the queue is empty. Otherwise it returns the oldest key and then shifts
     * or clears the queue according to persistentScreens for the current screen.
     */
    public static final synchronized int pollKey() {
        if (keyCount > 0) {
            int key = keyQueue[0];
            if (persistentScreens[currentScreen]) {
                for(int i = 1; i < keyCount; ++i) {
                    keyQueue[i - 1] = keyQueue[i];
                }

                if (keyCount > 0) {
                    --keyCount;
                }
            } else {
                keyCount = 0;
            }

            return key;
        } else {
            return -9999;
        }
    }

    public static final synchronized boolean hasKeys() {
        return keyCount > 0;
    }

    public static final synchronized void clearKeys() {
        keyCount = 0;
    }

    /**
     * When two keys are already pending, further key codes are silently dropped.
     */
    public static final synchronized void queueKey(int keyCode) {
        if (keyCount < 2) {
            keyQueue[keyCount] = keyCode;
            ++keyCount;
        }
    }

    /**
     * Left empty, so holding a key produces only the single keyPressed event.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        queueKey(keyCode);
        fadeTarget = 0;
    }

    /** Parent MIDlet */
    public static cMIDlet midlet;

    /**
     * Stops sound and clears the menu selection before asking the platform to open
     * cMIDlet.platformUrl; any exception from the request is ignored.
     */
    private static final void openPlatformUrl() {
        String url = cMIDlet.platformUrl;
        menuSelection = noScreen;
        stopSound();
        try {
            ((MIDlet)midlet).platformRequest(url);
        } catch (Exception e) {
        }

    }

}
