/*
 * Runs a Java ME solitaire game on a 240x320 GameCanvas, with almost all game state held in static
 * fields that every method reads and writes. The run loop calls updateFrame, then repaint and
 * serviceRepaints, and paces each frame to at least 50 ms. handleAction switches currentScreen and
 * primes the stepIndex/cardCount2 countdown, which loadStep walks through to allocate arrays and
 * load sprites before finishLoading is called. paintGame draws piles into an offscreen image,
 * redrawing everything or only the pile named by dirtyPile, then copies that image to the screen.
 * Undo keeps exactly one recorded move in columnPiles.
 */
package NormeTra;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class SolitaireCanvas extends GameCanvas implements Runnable {
    public static final String[] LOCK_LABELS = {"LOCKED", "BLOQU\u00c9", "GESPERRT", "BLOCCATO", "BLOQUEADO"};

    public static int frameTick = 0;

    public static boolean addRecordFlag = false;

    public static int appendCount = 0;

    static int closeIndex = -1;

    /**
     * Starts true, so the run loop only yields and draws nothing until another part of the program
     * clears it.
     */
    public static boolean suspended = true;

    public static boolean lineDrawn = true;

    public static int rgbMode = 2;

    public static boolean redrawAll;

    /**
     * Set all true only when the record store is first created; on later launches initRecords
     * leaves it untouched.
     */
    public static boolean[] bottomRowLocked = new boolean[4];

    public static int themeIndex;

    /**
     * Indexed by themeIndex in drawBackground, so themeIndex must stay within 0..3.
     */
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};

    public static boolean backPressed;

    public static boolean paused;

    public static boolean moveBusy;

    public static boolean undoLocked;

    public static boolean undoApplied;

    public static boolean realizeFlag;

    public static SpriteSheet fontMiddle;

    public static SpriteSheet panelSprites;

    public static SpriteSheet fontSmall;

    public static SpriteSheet colorSprite;

    public static SpriteSheet currentSprite;

    public static SpriteSheet softkeySprite;

    public static SpriteSheet lengthSprite;

    public static SpriteSheet arrowSprite;

    public static SpriteSheet bigArrowSprite;

    public static SpriteSheet selectSprite;

    public static SpriteSheet backgroundSprite;

    public static SpriteSheet cardSprite;

    public static SpriteSheet valueSprite;

    public static Animation bannerPlayer;

    public static Animation cardPlayer;

    public static Animation focusWidget;

    public static Animation boardWidget;

    /**
     * paintGame, drawCard and drawBackground treat the values 11 and 12 as distinct layouts, and
     * screenState - 9 indexes gameCounts and picks a background frame, so valid values run from 9
     * to 12.
     */
    public static int screenState;

    public static Image backgroundImage;

    /**
     * Graphics of the display, used by drawSoftkeyArrow, drawHint and the final copy in paintGame.
     */
    public static Graphics screenGraphics;

    /**
     * Draws into backgroundImage; piles stay on it between frames, so only changed piles need
     * redrawing.
     */
    public static Graphics backBuffer;

    public static int animFrame;

    public static int[] pileCounts;

    public static boolean[] pileLocked;

    public static boolean[] dealtFlags;

    public static int[] gameCounts;

    public static int[] foundationCounts;

    public static int currentScreen;

    /**
     * Holds the single undo record as {source pile, target pile, card count}; undoMove replays it
     * with source and target swapped.
     */
    public static int[][] columnPiles;

    public static int undoCount;

    public static int currentColumn2;

    public static int[] pileTops;

    public static int[] pileHeights;

    public static boolean[] cardAvailable;

    public static int[][] freeCells;

    public static int[][] cardFaceData;

    /**
     * Eight columns of up to 21 cards, each card holding two ints; undoMove writes 1 into index 0
     * of a column's top card.
     */
    public static int[][][] tableauCards;

    public static int columnCount;

    public static int[][][] foundationCards;

    public static int[] cardOrder;

    public static int[] dragCards;

    public static int selectedCount;

    public static int[] lastSelected;

    public static int[] cardMarks;

    public static int[] columnRuns;

    public static int[] columnDepth;

    public static int[] savedCards;

    public static int blinkTick;

    /**
     * Upper bound of the countdown that loadStep compares stepIndex against; handleAction usually
     * sets both to the same value.
     */
    public static int cardCount2;

    public static int stepIndex;

    public static int hoverCard;

    /**
     * Pile to repaint on the next paintGame, or -1 for none: below columnCount a column, 8..71 a
     * foundation (value >> 4), 72 the stock, 74..77 a free cell, 80 the variant pile.
     */
    public static int dirtyPile;

    public static int backgroundDirty;

    public static int popupShown;

    /**
     * Last state accepted by setHintState; repeated requests for the same state are ignored.
     */
    public static int hintIndex;

    public static int deckMode;

    public static int cardMode;

    public static int columnStep;

    public static int targetIndex;

    public static int cursorX2;

    public static int cursorY3;

    public static int currentScore;

    public static int cardSpacing;

    public static int dirtyFlag;

    public static int optionFlags;

    public static int resumeMode;

    public static int bonusPoints;

    /**
     * Stays -1 until the last loadStep stage sets it to 1; handleAction's command 11 plays sound 0
     * only when it is 1.
     */
    public static int dealMode = -1;

    public static int drawCounter = 0;

    public static int cardWidth;

    public static int cardGap;

    public static int columnBaseX;

    public static int marginY;

    public static long frameStartTime;

    public static RecordStore recordStore = null;

    public static byte[] saveBuffer;

    public static byte[] loadBuffer;

    public static byte[] boardRecord;

    public static byte[] deckRecord;

    public static byte[] scoreBuffer;

    /**
     * A pending sound index, or -1; the run loop plays it once and then resets it.
     */
    public static int menuSelection = -1;

    /**
     * Score last acknowledged by updateScoreFlash, so a change is only signalled once.
     */
    static int lastShownScore = 0;

    long lastFrameTime = 0L;

    /**
     * Filled by loadStep with 181 shorts read from a bundled resource.
     */
    static short[] cosineTable = null;

    public static int[] startPair;

    public static int[] endPair;

    public static int[] deltaPair;

    public static int[] limitPair;

    public static int[] offsetPair;

    public static int[] statePair;

    /**
     * Set when the recorded move turned up a card; advanceColumn clears it and undoMove consumes
     * it.
     */
    static boolean cardRevealed = false;

    /**
     * Creates or opens the save store and, only when it has no records yet, writes five records in
     * order. Because the store is new, they receive IDs 1 to 5, which the setRecord calls assume.
     * Each record is added and then overwritten with the prepared contents. Record sizes are 22,
     * 603, 603, 52 and 1 bytes. Any exception is swallowed, so a failed open leaves recordStore
     * null and the buffers zeroed.
     */
    public static final void initRecords() {
        saveBuffer = new byte[22];
        loadBuffer = new byte[52];
        boardRecord = new byte[603];
        deckRecord = new byte[603];
        scoreBuffer = new byte[1];

        try {
            recordStore = RecordStore
                    .openRecordStore("NormeTra.sav", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

                int i;
                for (i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }

                saveBuffer[0] = 'y';
                saveBuffer[1] = 'd';
                saveBuffer[8] = 1;

                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);

                recordStore.addRecord(boardRecord, 0, boardRecord.length);
                recordStore.setRecord(2, boardRecord, 0, boardRecord.length);

                recordStore.addRecord(deckRecord, 0, deckRecord.length);
                recordStore.setRecord(3, deckRecord, 0, deckRecord.length);

                recordStore.addRecord(loadBuffer, 0, loadBuffer.length);

                for (i = 0; i < loadBuffer.length; i++) {
                    loadBuffer[i] = 0;
                }

                recordStore.setRecord(4, loadBuffer, 0, loadBuffer.length);

                for (i = 0; i < 4; i++) {
                    bottomRowLocked[i] = true;
                }

                recordStore.addRecord(scoreBuffer, 0, scoreBuffer.length);
                scoreBuffer[0] = 0;
                recordStore.setRecord(5, scoreBuffer, 0, scoreBuffer.length);
            }
        } catch (Exception e) {

        }
    }

    public static final void playEffect(int effect) {
    }

    /**
     * Stores 121 whatever the argument; 121 has bits 1 and 8 set, so paintGame draws the hint
     * layer and updateScoreFlash chooses effect 5.
     */
    public static final void setOptionFlags(int os) {
        optionFlags = 121;
    }

    /**
     * Fires at most once per 30 ticks of blinkTick, and only on screen 2 in deck mode 0. For
     * example, a score change at tick 31 waits until tick 60 before lastShownScore catches up and
     * the effect is requested.
     */
    static final void updateScoreFlash() {
        if (currentScreen == 2) {
            if (deckMode == 0) {
                if (lastShownScore != currentScore
                        && blinkTick % 30 == 0) {
                    lastShownScore = currentScore;

                    if ((optionFlags & 8) != 0) {
                        playEffect(5);
                    } else {
                        playEffect(9);
                    }
                }
            }
        }
    }

    /**
     * Frame loop that never exits. Each frame runs any pending sound, updates, then repaints
     * synchronously, so updateFrame and paintGame never overlap. While suspended it spins on
     * Thread.yield instead of sleeping.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        while (true) {
            Thread.yield();

            if (!suspended) {
                if (menuSelection >= 0) {
                    playSound(menuSelection);
                    menuSelection = -1;
                }

                frameStartTime = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();

                // wait until 50ms have passed since the frame started
                while (System.currentTimeMillis() - frameStartTime < 50L) {
                    Thread.yield();
                }
            }
        }

    }

    /**
     * Restarts cardPlayer on the sequence for the new hint state. The mapping is 0→1, 1→0 plus
     * sound 7, 2→3, 3→4 and 5→2. State 4 and unknown values are still stored without a new
     * sequence. Requests made while paused are dropped entirely.
     */
    public static final void setHintState(int hs) {
        if (hs == hintIndex || paused) {
            return;
        }

        // Clearing these ids before setSequence makes the player start the sequence fresh even if
        // it was already showing.
        cardPlayer.spriteId = -1;
        cardPlayer.animId = -1;

        switch (hs) {
            case 0:
                cardPlayer.setSequence(1);
                break;

            case 1:
                playSound(7);
                cardPlayer.setSequence(0);
                break;

            case 2:
                cardPlayer.setSequence(3);
                break;

            case 3:
                cardPlayer.setSequence(4);
                break;

            case 5:
                cardPlayer.setSequence(2);
                break;

            default:
                break;
        }

        hintIndex = hs;
    }

    /**
     * Handles a screen command. It resets blinkTick, adjusts state per command and then makes the
     * command the current screen. Only the early returns in command 2 leave currentScreen
     * unchanged.
     */
    public static final void handleAction(int command) {

        blinkTick = 0;

        switch (command) {
            case 2:
                rgbMode = 2;

                if (currentScreen == 10 && cardMode == 1) {
                    cancelSelection();
                    return;
                }

                // On screens 7 or 9 with cardMode 1, back starts dragging instead; otherwise it
                // closes a hover on screen 6 or swallows one pending backPressed before falling
                // through to the screen change.
                if (currentScreen != 7 && currentScreen != 9 || cardMode != 1) {
                    if (currentScreen == 6 && hoverCard == 1) {
                        hoverCard = 0;
                        resetHover();
                        return;
                    }

                    if (backPressed) {
                        backPressed = false;
                        return;
                    }
                    break;
                }
                setDragging(true);
                return;

            case 15:
                bonusPoints = 0;
                // falls through

            case 3:
                playSound(1);

                if (screenState != 11) {
                    // Layout 11 gets a longer 60-step countdown than the other layouts' 40.
                    cardCount2 = 40;
                    stepIndex = 40;
                }

                else {
                    cardCount2 = 60;
                    stepIndex = 60;
                }
                break;

            case 4:
                stepIndex = 6;
                cardCount2 = 6;
                break;

            case 5:
                // After an undo has been applied, only stepIndex is zeroed and cardCount2 keeps
                // its previous value.
                if (!undoApplied) {
                    cardCount2 = 5;
                    stepIndex = 5;
                    break;
                }
                stepIndex = 0;
                break;

            case 6:
                // Restarts the current countdown from its top without changing its length.
                stepIndex = cardCount2;
                break;

            case 7:
                stepIndex = 5;
                drawCounter++;

                if (drawCounter > 1) {
                    // Each step up moves the cursor 12 pixels higher, but the first increment from
                    // 0 to 1 leaves it in place.
                    cursorY3 -= 12;
                }
                break;

            case 8:
                stepIndex = 5;
                drawCounter--;

                if (drawCounter > 0 && columnDepth[targetIndex] == 0) {
                    cursorY3 += 12;
                }
                break;

            case 9:
                stepIndex = 0;
                drawCounter++;

                if (drawCounter > 1 && columnDepth[targetIndex] == 0) {
                    cursorY3 -= 12;
                }
                break;

            case 10:
                stepIndex = 0;
                drawCounter--;
                cursorY3 -= 12;
                break;

            case 11:
                animFrame = 0;

                if (dealMode == 1 && resumeMode != 1
                        && !lineDrawn) {
                    playSound(0);
                }

                lineDrawn = false;

                cardSpacing = 1;
                dirtyFlag = 1;
                break;

            case 13:
                setHintState(1);
                stepIndex = 8;
                break;

            case 21:
                cardCount2 = 6;
                stepIndex = 6;
                break;

            case 22:
                stepIndex = 10;
                cardCount2 = 10;
                break;

            case 23:
                stepIndex = 4;
                break;

            case 24:
                stepIndex = 4;
                break;

            case 27:
                stepIndex = 10;
                cardCount2 = 10;
                break;

            case 30:
            case 45:
                cardCount2 = 3;
                stepIndex = 3;
                break;

            case 31:
                stepIndex = 7;

                // remember the move so it can be undone
                columnPiles[currentColumn2][0] = columnStep;
                // Source is columnStep and target is targetIndex, and a count of 1 card is
                // recorded before advanceColumn reopens undo.
                columnPiles[currentColumn2][1] = targetIndex;
                columnPiles[currentColumn2][2] = 1;

                advanceColumn();

                focusWidget.spriteId = -1;
                focusWidget.animId = -1;

                focusWidget.setSequence(1);

                focusWidget.setPosition(
                        cursorX2,
                        cursorY3);
                break;

            case 33:
                boardWidget.spriteId = -1;
                boardWidget.setSequence(0);

                if (screenState == 12) {
                    targetIndex = 72;
                }

                // Foundation slots are encoded in steps of 16, so targetIndex >> 4 gives the slot.
                // For example, 72 on layout 12 gives 4 slots across from columnBaseX.
                boardWidget.setPosition(
                        columnBaseX + (targetIndex >> 4) * (cardWidth + cardGap),
                        marginY + 10);

                cardCount2 = 16;
                stepIndex = 16;
                break;

            case 35:
                // Maps screenState 9..12 onto gameCounts[0..3].
                gameCounts[screenState - 9]++;
                dirtyFlag = 1;
                break;

            case 53:
                stepIndex = 6;
                cardCount2 = 6;
                break;

            default:
                break;
        }

        currentScreen = command;
    }

    /**
     * Draws an arrow frame bottom-aligned at y 319, 4 pixels in from the left edge or flush to x
     * 236 on the right. Frame -1 means draw nothing.
     */
    public static final void drawSoftkeyArrow(int frame, boolean leftSide) {
        int rightSide = !leftSide ? 1 : 0;

        if (frame == -1) {
            return;
        }

        int x;
        if (rightSide != 0) {
            x = 236 - arrowSprite.frameWidth(frame);
        } else {
            x = 4;
        }

        int y = 319 - arrowSprite.frameHeight(frame);
        arrowSprite.drawFrame(screenGraphics, frame, x, y, 0);
    }

    /**
     * The % 1 always yields 0, matching the single row of columnPiles, and undoCount is capped at
     * 1, so only the latest move can be undone.
     */
    public static final void advanceColumn() {
        currentColumn2 = ++currentColumn2 % 1;

        if (++undoCount > 1) {
            undoCount = 1;
        }

        // Re-enables undo for the move just recorded and forgets any reveal from the previous one.
        undoLocked = false;
        cardRevealed = false;
    }

    /**
     * Undoes the recorded move at most once: undoLocked stays set until advanceColumn records a
     * new move. A reveal is restored before the cards are moved back.
     */
    public static final void undoMove() {
        if (undoCount != 0 && !undoLocked) {
            undoCount--;

            if (--currentColumn2 < 0) {
                currentColumn2 = 0;
            }

            undoApplied = true;
            undoLocked = true;

            // the move turned a card face up: mark it again on its column
            if (cardRevealed) {
                // Guards against a target that is not a tableau column, such as a foundation or
                // stock code, and against an empty column.
                if (columnPiles[currentColumn2][0] < columnCount
                        && pileHeights[columnPiles[currentColumn2][0]] > 0) {
                    tableauCards[columnPiles[currentColumn2][0]][pileHeights[columnPiles[currentColumn2][0]] - 1][0] = 1;
                    dirtyPile = columnPiles[currentColumn2][0];
                }

                cardRevealed = false;
            }

            if (screenState == 12 && selectedCount != 0) {
                restoreSelection(lastSelected[0]);
            }

            // Replays the recorded move in reverse by passing the target as source and the source
            // as target, with the same card count.
            moveCards(columnPiles[currentColumn2][1], columnPiles[currentColumn2][0], columnPiles[currentColumn2][2]);
            return;
        }
    }

    // loads resources one step at a time, counting stepIndex down from cardCount2
    public static final void loadStep() {
        // Each stage runs when stepIndex equals cardCount2 minus the stage number, so stages must
        // be visited in order. Stage 0 allocates the offscreen image and small arrays; stage 1
        // allocates board arrays and the small font; stage 2 loads the middle font and layout;
        // stage 3 loads arrow sprites; stage 5 reads the table; stage 6 finishes.
        if (stepIndex == cardCount2) {
            backgroundImage = Image.createImage(240, 320);
            backBuffer = backgroundImage.getGraphics();
            cardMarks = new int[52];
            pileLocked = new boolean[4];
            dealtFlags = new boolean[4];
            dealtFlags[0] = true;
            gameCounts = new int[4];
            foundationCounts = new int[4];
            pileCounts = new int[6];
        } else if (stepIndex == cardCount2 - 1) {
            foundationCards = new int[4][13][2];
            tableauCards = new int[8][21][2];
            columnRuns = new int[8];
            columnDepth = new int[8];
            savedCards = new int[8];
            cardOrder = new int[52];
            cardFaceData = new int[52][2];
            freeCells = new int[4][2];
            lastSelected = new int[2];
            pileHeights = new int[8];
            pileTops = new int[4];
            columnPiles = new int[1][3];
            startPair = new int[2];
            endPair = new int[2];
            deltaPair = new int[2];
            limitPair = new int[2];
            offsetPair = new int[2];
            statePair = new int[2];
            // panelSprites is not created here, so it must already exist before this stage runs.
            panelSprites.prepare();
            fontSmall = new SpriteSheet("/NormeTra/font_small_7.bsprite");
            fontSmall.prepare();
            fontSmall.setFontSpacing(4);
        } else if (stepIndex == cardCount2 - 2) {
            fontMiddle = new SpriteSheet("/NormeTra/font_middle.bsprite");
            fontMiddle.setFontSpacing(4);
            fontMiddle.prepare();
            initLayout();
        } else if (stepIndex == cardCount2 - 3) {
            bigArrowSprite = new SpriteSheet();
            bigArrowSprite.load("/NormeTra/big_arrows.bsprite", true, false);
            bigArrowSprite.prepare();
            arrowSprite = new SpriteSheet();
            arrowSprite.load("/NormeTra/arrows.bsprite", true, false);
            arrowSprite.prepare();
            selectSprite = new SpriteSheet();
            selectSprite.load("/NormeTra/selectgame_items.bsprite", true, false);
            selectSprite.prepare();
            cardAvailable = new boolean[52];
        } else if (stepIndex == cardCount2 - 4) {
            dragCards = new int[14];
        } else if (stepIndex == cardCount2 - 5) {
            blinkTick = 0;
            cosineTable = new short[181];
            byte[] bytes = null;

            try {
                // Reads 362 bytes, two per table entry, one byte at a time.
                InputStream resourceAsStream = "a".getClass().getResourceAsStream("/NormeTra/cosin.bin");
                bytes = new byte[cosineTable.length * 2];

                for (int i = 0; i < cosineTable.length * 2; i++) {
                    bytes[i] = (byte) resourceAsStream.read();
                }

                resourceAsStream.close();
            } catch (Exception e) {
            }

            // little-endian 16-bit values
            for (int i = 0; i <= 180; i++) {
                // For example, bytes 0x34 then 0x12 combine to 0x1234.
                cosineTable[i] = (short) ((bytes[2 * i + 1] & 0xff) << 8 | bytes[2 * i] & 0xff);
            }
        } else if (stepIndex == cardCount2 - 6) {
            setOptionFlags(3);
            dealMode = 1;
            finishLoading();
        }
    }

    /**
     * Fills the whole screen with the theme colour, then paints the layout's own frame at (120,
     * 123) and frame 4 at (120, 173).
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColors[themeIndex]);
        graphics.fillRect(0, 0, 240, 320);
        backgroundSprite.paintFrame(graphics, screenState - 9, 120, 123, 0, 0, 0);
        backgroundSprite.paintFrame(graphics, 4, 120, 173, 0, 0, 0);
    }

    /**
     * Keeps piles on the offscreen image between frames. A full redraw happens when redrawAll is
     * set, and otherwise only dirtyPile is repainted. The image is then copied to the display with
     * anchor 20 (TOP|LEFT). The hint and overlay are drawn on the display after the copy, so they
     * are repainted every frame and never stored offscreen.
     */
    public static final void paintGame() {
        if (backgroundDirty == 1 || redrawAll) {
            backBuffer.setClip(0, 0, 240, 320);
            drawBackground(backBuffer);
            backgroundDirty = 0;
        }

        if (redrawAll) {
            if (screenState == 12) {
                for (int i = 0; i < columnCount; i++) {
                    drawVariantColumn(i);
                }
                drawVariantPile();
            } else {
                for (int i = 0; i < columnCount; i++) {
                    drawColumn(i);
                }
                for (int i = 0; i < 4; i++) {
                    drawFoundation(i);
                }
            }

            // Layout 11 draws free cells in place of the stock.
            if (screenState != 11) {
                drawStock();
            } else {
                for (int i = 0; i < 4; i++) {
                    drawFreeCell(i);
                }
            }

            redrawAll = false;
        } else if (dirtyPile != -1) {
            // only redraw the pile that changed
            if (dirtyPile < columnCount) {
                if (screenState == 12) {
                    drawVariantColumn(dirtyPile);
                } else {
                    drawColumn(dirtyPile);
                }
            } else if (dirtyPile >= 8 && dirtyPile < 72) {
                // Foundation codes step by 16, so for example 40 >> 4 redraws foundation 2.
                drawFoundation(dirtyPile >> 4);
            } else if (dirtyPile == 72) {
                drawStock();
            } else if (dirtyPile == 80) {
                drawVariantPile();
            } else if (dirtyPile >= 74) {
                drawFreeCell(dirtyPile - 74);
            }

            dirtyPile = -1;
        }

        if (popupShown == 1 && currentScreen != 25 && currentScreen != 3 && currentScreen != 42 && !paused) {
            drawPopup(currentScreen == 33 ? 0 : 0);
        }

        backBuffer.setClip(0, 0, 240, 320);
        arrowSprite.paintFrame(backBuffer, 5, 234, 312, 0, 0, 0);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);

        if (!paused && (optionFlags & 1) != 0) {
            drawHint();
        }

        if (currentScreen != 25) {
            drawOverlay();
        }
    }

    /**
     * Maps a card code to a sprite frame. The low four bits give the offset within a block. Bit
     * 0x10 adds 30 and a clear bit 0x20 adds 13, and layout 11 shifts everything by 56. For
     * example, code 0x05 gives frame 18 and 0x35 gives 35. Highlighting switches to palette 1.
     */
    public static final void drawCard(Graphics graphics, int card, int x, int y, boolean highlighted) {
        int frame = 0;

        if (screenState == 11) {
            frame += 56;
        } else {
            frame += 0;
        }

        // card code 13 is drawn with the current theme's frame
        if (card == 13) {
            cardSprite.setPalette(0);

            if (screenState == 11) {
                // 82 is 26 plus the 56-frame layout-11 shift, so both branches pick the same
                // themed frame within their block.
                cardSprite.paintFrame(graphics, 82 + themeIndex, x, y, 0, 0, 0);
            } else {
                cardSprite.paintFrame(graphics, 26 + themeIndex, x, y, 0, 0, 0);
            }
            return;
        }

        int cardFrame;
        if ((card & 0x10) >> 4 == 0) {
            if ((card & 0x20) == 0) {
                frame += 13;
            }
            cardFrame = frame + (card & 0xf);
        } else {
            frame += 30;

            if ((card & 0x20) == 0) {
                frame += 13;
            }
            cardFrame = frame + (card & 0xf);
        }

        if (highlighted) {
            cardSprite.setPalette(1);
        } else {
            cardSprite.setPalette(0);
        }

        cardSprite.paintFrame(graphics, cardFrame, x, y, 0, 0, 0);
    }

    /**
     * Plays cardPlayer until it finishes, then, for states 0, 1 and 5, switches to state 2 and
     * shows softkey frame 2 at the bottom edge. State 3 holds an animated softkey frame after
     * finishing and always paints bannerPlayer. Called only when not paused, so setHintState(2)
     * here is never dropped.
     */
    public static final void drawHint() {
        screenGraphics.setClip(0, 0, 240, 320);
        int offsetX = 0;

        if (hintIndex != 1 && hintIndex != 0) {
            if (hintIndex == 5) {
                if (cardPlayer.isFinished()) {
                    setHintState(2);
                    softkeySprite.paintFrame(screenGraphics, 2, 0 - offsetX, 320, 0, 0, 0);
                } else {
                    cardPlayer.paint(screenGraphics);
                }
            } else if (hintIndex == 3) {
                if (cardPlayer.isFinished()) {
                    softkeySprite.paintAnimFrame(screenGraphics, 4, 2, 0 - offsetX, 320, 0, 0, 0);
                } else {
                    cardPlayer.paint(screenGraphics);
                }

                bannerPlayer.paint(screenGraphics);
            } else {
                cardPlayer.paint(screenGraphics);
            }
        } else if (cardPlayer.isFinished()) {
            setHintState(2);
            softkeySprite.paintFrame(screenGraphics, 2, 0 - offsetX, 320, 0, 0, 0);
        } else {
            cardPlayer.paint(screenGraphics);
        }
    }
}
