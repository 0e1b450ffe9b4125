/*
 * Runs a solitaire game on a 240 by 320 MIDP canvas as a state machine, advanced once per paint
 * call. Each paint reads input, then dispatches on gameState. Most states play an animation by
 * counting animStep down to -1, one step per frame, and then call changeState to pick the next
 * state. Nearly all game data sits in static fields shared with the static helpers: geometry set
 * by initLayout, pile and foundation arrays, animation counters and the menu position. Starting a
 * game runs state 30 (layout, game data, images), then state 3 (deal), then state 2 (play); state
 * 45 loads the menu images back.
 */
package NormeTra;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * All fields are static, so the helpers paint calls during a frame read and write one shared set
 * of values; paint is the only instance method here.
 */
public class SolitaireCanvas extends GameCanvas implements Runnable {
    /**
     * The same word in five languages, so any index into this array must stay below 5.
     */
    public static final String[] lockedLabels = {"LOCKED", "BLOQU\u00c9", "GESPERRT", "BLOCCATO", "BLOQUEADO"};
    public static boolean recordDirty = false;
    public static int scoreTotal = 0;
    static int currentSound = -1;
    static Player soundPlayer = null;
    /**
     * Holds 14 streams, so a sound index used with this array must lie between 0 and 13.
     */
    static ByteArrayInputStream[] soundData = new ByteArrayInputStream[14];
    /** Set during play to open the menu. */
    public static boolean menuRequested = false;
    public static int volumeLevel = 0;
    /** Position of the menu cursor within the current menu page. */
    public static int menuItemOffset = 0;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    /** State to go back to when the menu closes. */
    public static int returnState = 2;
    public static int timerSeconds;
    public static String statusText;
    /** Set when the win screen has to be drawn into the back buffer. */
    public static boolean redrawWinScreen;
    /**
     * Indexed by gameMode - 9, so it covers modes 9 to 12; state 30 clears the entry of the mode
     * being loaded.
     */
    public static boolean[] modeFlags = new boolean[4];
    public static int[] scoreTable;
    public static int bestScore = 0;
    public static int bonusPoints;
    public static int fontHeight;
    public static int[] colorTable = {171520, 10354688, 10387712, 14238};
    public static boolean resourcesLoaded;
    public static boolean tutorialMode;
    public static boolean introActive;
    public static boolean checkPending;
    public static boolean selectionActive;
    /** A move of several steps is running; countdown holds the steps left. */
    public static boolean multiMove;
    public static boolean chainMove;
    public static boolean followUpPending;
    public static boolean gamePaused;
    /** Loading resumes a saved game instead of dealing a new one. */
    public static boolean resumingGame;
    /**
     * -1 means no target is queued; a move sequence that finds another value starts one more move
     * to it and then resets this to -1.
     */
    public static int pendingTarget;
    public static int lastPile;
    public static SpriteSheet messageFont;
    public static SpriteSheet labelFont;
    public static SpriteSheet fontSheet;
    public static SpriteSheet iconSheet;
    public static SpriteSheet cardSheet;
    /** Up and down arrows of the menu. */
    public static SpriteSheet arrowSheet;
    public static SpriteSheet suitSheet;
    public static SpriteSheet digitSheet;
    public static SpriteSheet buttonSheet;
    public static SpriteSheet frameSheet;
    public static SpriteSheet titleSheet;
    public static SpriteSheet cursorSheet;
    public static SpritePlayer cursorAnim;
    public static SpritePlayer cardAnim;
    public static SpritePlayer dialogScreen;
    public static SpritePlayer cornerAnim;
    public static SpritePlayer effectAnim;
    public static String[] labels;
    public static int gameMode;
    public static Image background;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static int arrowDirection;
    public static int arrowOffset;
    /**
     * When initLayout runs without a full reset, dealCount is derived from this value.
     */
    public static int currentPile;
    /** First and last item index of each menu page. */
    public static int[][] menuRanges = {{0, 8}, {9, 12}, {13, 14}, {15, 19}, {20, 23}, {29, 30}, {31, 35}, {36, 40}, {41, 45}};
    /**
     * The value paint switches on each frame; 2 is normal play, and inGame is true only in that
     * state.
     */
    public static int gameState;
    public static int introShown;
    public static cMIDlet midlet;
    public static int menuCursor;
    public static int tutorialStep;
    public static int[][] tutorialSteps;
    public static int countdown;
    public static int frameTick;
    public static int selectedColumn;
    public static int[] foundationCounts;
    public static int[] pileCounts;
    /**
     * Each entry holds a flag in [0] and a card value in [1]; the deal animation fills 24 entries.
     */
    public static int[][] stockCards;
    /**
     * Indexed as [pile][row][field], where field 0 holds flag bits and field 1 the card value.
     * Pile p of the opening deal gets rows 0 to p.
     */
    public static int[][][] tableau;
    public static int pileCount;
    public static int reserveCount;
    public static int pairCount;
    /**
     * Two pile indices, -1 when empty. State 24 redraws entry 1 and then entry 0, and treats 72 in
     * entry 0 specially.
     */
    public static int[] lastSelected;
    public static int stockSize;
    public static int stockCount;
    public static int wasteCount;
    public static int[] pileOffsets;
    public static int dealCount;
    public static Random random;
    public static int frameCounter;
    /**
     * The total number of animation steps, so animLength - animStep is the number of steps done;
     * the progress bars use this difference.
     */
    public static int animLength;
    /** Animation steps left; counts down to -1. */
    public static int animStep;
    public static int hintIndex;
    public static int animTargetPile;
    public static int layoutDirty;
    public static int redrawAll;
    public static int optionSetting;
    public static int inputEnabled;
    public static int drawCountMode;
    public static int dragPile;
    public static int undoCount;
    public static int hintCount;
    public static int tutorialSubStep;
    public static int pendingSource;
    public static int sourcePile;
    public static int targetPile;
    public static int cursorX;
    public static int cursorY;
    public static int selectedPile;
    public static int stockReady;
    public static int foundationMoves;
    public static int lastMovedPile;
    public static int movesMade;
    public static int menuDirty;
    public static int fullRedraw;
    public static int optionFlags;
    public static int menuPage;
    /**
     * Starts at -1, and state 30 sets it to 0 whenever a game is loaded.
     */
    public static int saveSlot = -1;
    public static int elapsedTicks = 0;
    public static boolean gameStarted;
    public static int redealCount;
    public static int cardWidth;
    public static int cardHeight;
    public static int openStep;
    public static int closedStep;
    public static int pileGap;
    public static int leftX;
    public static int topY;
    public static int rowY;
    public static int rowGap;
    public static int deckX;
    public static int deckY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    /**
     * Counts play frames while option bit 64 is set; the overlay is prepared on frame 15 and drawn
     * on frames 16 through 74.
     */
    static int overlayTicks = 0;
    /**
     * Released to null once the deal has finished in state 3.
     */
    static int[] dealOrder = null;
    /**
     * The three resource fields are filled together by loadResourceTable and cleared together by
     * releaseResourceOffsets.
     */
    public static String resourcePath = null;
    public static int[] resourceSizes = null;
    public static int[] resourceOffsets = null;
    /**
     * Recomputed at the start of every paint.
     */
    public static boolean inGame = false;
    public static boolean pendingDialog;

    /**
     * Sets up the table layout for the current game mode.
     *
     * @param fullReset also clears the piles and the selection
     */
    public static final void initLayout(boolean fullReset) {
        // These counters reset on every call, whether or not the piles are cleared.
        frameCounter = 0;
        hintCount = 0;
        layoutDirty = 1;
        hintIndex = 0;
        elapsedTicks = 0;

        // Mode 11 uses eight piles of smaller 25 by 38 cards; pileGap is not set on this path and
        // keeps its previous value.
        if (gameMode == 11) {
            cardWidth = 25; cardHeight = 38; closedStep = 3; openStep = 3;
            leftX = 9; topY = 54; rowY = 127; rowGap = 4; deckX = 3; deckY = 4; cursorOffsetX = 1;
            cursorOffsetY = 11; pileCount = 8; topY = 54;

            if (fullReset) {
                sourcePile = 0; targetPile = 0;
                // Starts the cursor below the first pile: cursorX = 9 + 1 + 4 = 14 and cursorY =
                // 54 + 11 + 72 = 137.
                cursorX = leftX + cursorOffsetX + 4; cursorY = topY + cursorOffsetY + 72;
                reserveCount = 4;
            }
        } else {
            // The other modes share 28 by 43 cards and seven piles; the switch below adjusts only
            // the rows and the deck position.
            cardWidth = 28; cardHeight = 43; closedStep = 4; openStep = 5; pileGap = 4; leftX = 10; rowY = 103; rowGap = 9;

            // A mode not listed keeps topY, deckX and deckY from whatever they held before.
            switch (gameMode) {
                case 9:  topY = 68; deckX = 10; deckY = 9; break;
                case 10: topY = 68; deckX = 90; deckY = 9; rowY = 0; break;
                case 12: topY = 20; deckX = 3;  deckY = 10; rowY = 60; break;
                default: break;
            }

            cursorOffsetX = 7; cursorOffsetY = 20; pileCount = 7;

            if (fullReset) {
                // Starts both pile selections and the cursor on the deck, using 72 as the deck's
                // pile index. In mode 9 the cursor lands at 10 + 7 + 4 = 21, 9 + 20 = 29.
                sourcePile = 72; targetPile = 72; cursorX = deckX + cursorOffsetX + 4; cursorY = deckY + cursorOffsetY;
                // 24 cards stay in the stock because 28 of the 52 go into seven piles of 1 to 7
                // cards.
                stockSize = 24;
                stockCount = 24;
                // Only mode 12 resets the pairing state, including both lastSelected slots to -1.
                if (gameMode == 12) {
                    wasteCount = 0;
                    pairCount = 0;
                    lastSelected[1] = -1;
                    lastSelected[0] = -1;
                }
            }
        }

        // Clears the first pileCount entries, so pileCounts and pileOffsets need at least eight
        // entries for mode 11.
        if (fullReset) {
            selectedPile = -1;
            undoCount = 0;
            dealCount = 0;
            for (int i = 0; i < pileCount; i++) { pileCounts[i] = 0; pileOffsets[i] = 0; }
            for (int i = 0; i < 4; i++) foundationCounts[i] = 0;

            currentPile = 0; selectedColumn = 0; movesMade = 0;
            stockReady = 1; redealCount = 0; foundationMoves = 0; frameTick = 0;
            lastMovedPile = -1;
        } else {
            // For example, currentPile 2 gives dealCount 12; in mode 10 with currentPile 8 it
            // gives 36 - 1 = 35.
            dealCount = 4 * (currentPile + 1);
            if (gameMode == 10 && currentPile == 8) {
                dealCount--;
            }
        }

        selectionActive = false;
        pendingTarget = -1;
        redrawAll = 1;
        // Bit 8 sets drawCountMode to 1 and leaves optionSetting unchanged; otherwise bit 4 picks
        // optionSetting. optionFlags 4 gives drawCountMode 0 and optionSetting 1, while 12 gives
        // drawCountMode 1.
        if ((optionFlags & 8) != 0) {
            drawCountMode = 1;
        } else {
            if ((optionFlags & 4) != 0) {
                optionSetting = 1;
            } else {
                optionSetting = 0;
            }
            drawCountMode = 0;
        }
        dragPile = -1;
        // Tutorial mode keeps the control mode it already has.
        if (!tutorialMode) {
            setControlMode(2);
        }
    }

    /** Deals one step of the opening layout and moves the animation on. */
    public static final void animateAutoStep() {
        // Called once per frame from state 3, so the cases run from the highest animStep down to
        // 0. The index arithmetic deals a triangle when animLength is 40. Case 40 deals pile 0 row
        // 0; cases 39 to 34 give piles 1 to 6 row 0; cases 33 to 28 give piles 1 to 6 row 1; and
        // so on down to case 13, pile 6 row 6. That makes 28 cards, followed by 24 for the stock.
        switch (animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Subtraction binds before the shift. With animLength 40, animStep 3 gives (0 <<
                // 4) + 8 = 8, and steps 2, 1 and 0 give 24, 40 and 56.
                animTargetPile = animLength - animStep - 37 << 4;
                animTargetPile += 8;
                break;
            case 4:
                animTargetPile = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // With animLength 40, steps 11 down to 5 give piles 0 to 6, setting bit 2 on row p
                // of pile p, the last card dealt to each pile.
                tableau[animLength - animStep - 29][animLength - animStep - 29][0] |= 2;
                animTargetPile = animLength - animStep - 29;
                break;
            case 12:
                // Draws the remaining 24 cards after the 28 dealt to the piles, using all 52, and
                // then drops the random generator.
                for (int i = 0; i < 24; i++) {
                    stockCards[i][1] = deck[nextCardIndex()];
                    stockCards[i][0] = 1;
                }
                random = null;
                animTargetPile = 72;
                break;
            case 13:
                tableau[6][6][0] = 1;
                tableau[6][6][1] = deck[nextCardIndex()];
                pileCounts[6]++;
                animTargetPile = 6;
                break;
            case 14:
            case 15:
                tableau[animLength - animStep - 20][5][0] = 1;
                tableau[animLength - animStep - 20][5][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep - 20]++;
                animTargetPile = animLength - animStep - 20;
                break;
            case 16:
            case 17:
            case 18:
                tableau[animLength - animStep - 18][4][0] = 1;
                tableau[animLength - animStep - 18][4][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep - 18]++;
                animTargetPile = animLength - animStep - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                tableau[animLength - animStep - 15][3][0] = 1;
                tableau[animLength - animStep - 15][3][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep - 15]++;
                animTargetPile = animLength - animStep - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableau[animLength - animStep - 11][2][0] = 1;
                tableau[animLength - animStep - 11][2][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep - 11]++;
                animTargetPile = animLength - animStep - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                tableau[animLength - animStep - 6][1][0] = 1;
                tableau[animLength - animStep - 6][1][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep - 6]++;
                animTargetPile = animLength - animStep - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableau[animLength - animStep][0][0] = 1;
                tableau[animLength - animStep][0][1] = deck[nextCardIndex()];
                pileCounts[animLength - animStep]++;
                animTargetPile = animLength - animStep;
                break;
            case 40:
                // Runs first because it has the highest step number; the deck is reset before any
                // card is drawn from it. Input stays off until state 3 finishes the deal.
                resetDeck();
                tableau[0][0][0] = 1;
                tableau[0][0][1] = deck[nextCardIndex()];
                pileCounts[0]++;
                animTargetPile = 0;
                inputEnabled = 0;
                break;
            default:
                break;
        }

        // The frame is painted before the counter drops, so step 0 is still drawn; state 3 ends
        // the deal once animStep reaches -1.
        paintFrame();
        animStep--;
    }

    /**
     * Loads resource sizes from an index file and works out their byte offsets.
     *
     * @param path  index file path
     * @param count number of entries to load
     */
    public static final void loadResourceTable(String path, int count) {
        resourceSizes = new int[count];
        resourceOffsets = new int[count];
        resourcePath = path;

        InputStream in = null;
        int pos = 0;
        int x = 0;

        try {
            in = SolitaireApp.instance.getClass().getResourceAsStream(resourcePath);
            x = 0;

            // Read size values
            while (x < count) {
                // Sizes are stored as little-endian 32-bit values
                int value = (in.read() & 0xFF)
                        | ((in.read() & 0xFF) << 8)
                        | ((in.read() & 0xFF) << 16)
                        | ((in.read() & 0xFF) << 24);

                resourceSizes[x] = value;
                x++;
            }

            // The header holds count four-byte sizes, so the first resource starts right after it.
            // With count 3 and sizes 100, 50 and 20, the offsets are 12, 112 and 162.
            resourceOffsets[0] = pos = count * 4;
            x = 1;

            // Calculate cumulative offsets
            while (x < count) {
                // Each offset is the previous offset plus the previous resource's size.
                pos += resourceSizes[x - 1];
                resourceOffsets[x] = pos;
                x++;
            }

            // If anything above throws, the stream is not closed here, and the catch leaves the
            // arrays partly filled.
            in.close();

        } catch (Exception e) {
            // An unreadable index leaves the tables as far as they were filled
        }
    }

    /** Releases the resource arrays. */
    public static final void releaseResourceOffsets() {
        // After this, loadResourceTable must run again before any offset is read.
        resourcePath = null;
        resourceSizes = null;
        resourceOffsets = null;
    }

    /**
     * Main paint method and central game loop.
     *
     * @param graphics MIDP graphics context
     */
    public final void paint(Graphics graphics) {

        // Kept in a static field so that the static helpers called during this frame draw to the
        // current screen.
        screenGraphics = graphics;
        int pile, y;
        // Fixed screen size in pixels, used for clips, full-screen fills and progress bar
        // positions.
        int
                WIDTH = 240,
                HEIGHT = 320;
        try {

            // Set before updateInput so that input handling this frame already knows whether play
            // is active.
            inGame = gameState == 2;
            // Input is handled before the state switch, so a state change it makes takes effect in
            // this same frame.
            updateInput();

            switch (gameState) {
                case 2:
                    paintFrame();

                    // Timed overlay while option bit 64 is set
                    if ((optionFlags & 64) != 0) {
                        // Never reset by the code shown here, so the overlay appears once, at
                        // ticks 16 to 74.
                        overlayTicks++;
                        if (overlayTicks == 15)
                            prepareOverlay();
                        if (overlayTicks > 15 && overlayTicks < 75) {
                            drawOverlay(screenGraphics);
                        }
                    }

                    updateAnimations();

                    // Open the menu, returning to play afterwards
                    if (menuRequested) {
                        returnState = 2;
                        changeState(11);
                        menuRequested = false;
                    }
                    break;

                case 3:
                    // Only mode 9 has a deal step here, and only animateAutoStep lowers animStep
                    // during the deal.
                    if (animStep >= 0) {
                        // Deal animation
                        switch (gameMode) {
                            case 9: animateAutoStep(); break;
                            default: break;
                        }
                        break;
                    }

                    // Deal finished: lay out the piles and start play
                    if (gameMode != 12) {
                        // Mode 12 has no per-pile layout pass.
                        for (pile = 0; pile < pileCount; pile++) {
                            layoutPile(pile);
                        }
                    }
                    animTargetPile = -1;
                    inputEnabled = 1;
                    gameStarted = true;
                    // Clears keys pressed during the deal so they do not act once play starts.
                    clearKeys();
                    changeState(2);
                    animLength = 1;

                    // Option bit 8, the same bit that sets drawCountMode in initLayout, selects
                    // menu layout 5 instead of 9.
                    if ((optionFlags & 8) != 0) {
                        setMenuLayout(5);
                    } else {
                        setMenuLayout(9);
                    }
                    dealOrder = null;
                    break;

                case 4:
                    if (animStep >= 0) {
                        // The routine is chosen by two flags: mode 12 or not, and single or
                        // multi-step move.
                        if (gameMode != 12) {
                            if (!multiMove)
                                animateMove();
                            else
                                animateMultiMove();
                        } else {
                            if (!multiMove)
                                animatePairMove();
                            else
                                animatePairMultiMove();
                        }
                    } else {
                        // When the stock is not ready and no redeal has happened, a further move
                        // to the deck (72) is started instead of ending the move.
                        if (stockReady == 0 && redealCount == 0) {
                            stockReady++;
                            targetPile = 72;
                            moveToPile(selectedPile);
                        } else {
                            // A mode 10 game with no moves left, or a mode 12 game that can finish
                            // itself, goes to the message state 35.
                            if ((gameMode == 10 && noMovesLeft())
                                    || (gameMode == 12 && canAutoComplete())) {
                                changeState(35);
                            } else {
                                changeState(2);
                            }
                        }
                    }
                    break;

                case 5:
                    // animateTurn runs only while animStep is between 0 and 5.
                    if (animStep >= 0 && animStep <= 5) {
                        animateTurn();
                    }
                    break;

                case 6:
                    if (animStep >= 0) {
                        animateReturn();
                        break;
                    }

                    // The order matters: the return animation finishes first, then any follow-up
                    // move, then the next step of a multi-step move.
                    if (followUpPending) {
                        finishFollowUp();
                        followUpPending = false;
                        break;
                    }

                    if (multiMove) {
                        // A countdown of 0 ends the sequence in state 4; otherwise movesMade is
                        // lowered and the next turn step runs in state 5.
                        if (countdown == 0) {
                            changeState(4);
                        } else {
                            movesMade--;
                            changeState(5);
                        }
                        break;
                    }

                    changeState(2);
                    break;

                case 7:
                    // Mode 12 has no drop animation and returns straight to play.
                    if (gameMode == 12) {
                        changeState(2);
                    } else if (animStep >= 0) {
                        animateDrop();
                    } else if (multiMove && --countdown > 0) {
                        changeState(9);
                    } else {
                        // && binds before ||, so any multi-step move starts a follow-up even when
                        // no target is queued.
                        if (pendingTarget != -1 && !followUpPending || multiMove) {
                            followUpPending = true;
                            targetPile = pendingTarget;
                            chainMove = true;
                            moveToPile(selectedPile);
                            pendingTarget = -1;
                        } else if (gameMode == 10) {
                            followUpPending = true;
                            targetPile = 72;
                            stockReady = 0;
                            chainMove = true;
                            moveToPile(selectedPile);
                            pendingTarget = -1;
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 8:
                    if (animStep >= 0) {
                        animateHint();
                    } else if (!(tutorialMode && tutorialSteps[tutorialStep][0] == 2
                            && ((tutorialSteps[tutorialStep][2] == 53 && tutorialSubStep == 0)
                            || tutorialSteps[tutorialStep][2] == 48))) {
                        // A pending check goes to the scoring pause, state 33, instead of play.
                        if (checkPending) {
                            checkPending = false;
                            changeState(33);
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 9:
                    if (animStep >= 0) {
                        animateChain();
                    } else if (multiMove && --countdown > 0) {
                        changeState(9);
                    } else if (pendingTarget == -1 || followUpPending) {
                        changeState(2);
                    } else {
                        followUpPending = true;
                        targetPile = pendingTarget;
                        moveToPile(selectedPile);
                        pendingTarget = -1;
                    }
                    break;

                case 10:
                    if (animStep >= 0) {
                        animateRedeal();
                    } else {
                        changeState(2);
                    }
                    break;

                case 11:
                case 15:
                    // Top of the 160 by 112 menu panel, which sits centred at x = 40 on the
                    // 240-pixel screen.
                    y = 120;

                    // Periodic full redraw on the first menu page
                    if (menuPage == 0 && ((frameCounter % 10) * 2 == 0
                            || (frameCounter % 10) * 2 == 10)) {
                        fullRedraw = 1;
                    }

                    // Page 1 is redrawn every frame; the other pages only when flagged.
                    if (fullRedraw == 1 || menuDirty == 1 || menuPage == 1)
                        drawScreen();

                    if (menuPage == 0 || menuPage == 2 || menuPage == 4
                            || menuPage == 3 || menuPage == 5) {
                        // Restore the top row and redraw the panel
                        screenGraphics.setClip(40, y, 160, 16);
                        screenGraphics.drawRegion(background, 40, y, 160, 16,
                                Sprite.TRANS_NONE, 40, y, 20);

                        drawPanel(40, y, 160, 112, true);
                        // For example, menuCursor 11 on page 1 (items 9 to 12) gives an offset of
                        // 2.
                        menuItemOffset = menuCursor - menuRanges[menuPage][0];

                        if (menuPage != 6 && menuPage != 5
                                && menuRanges[menuPage][1] - menuRanges[menuPage][0] >= 5) {
                            // The up arrow bobs away from the panel by arrowOffset pixels, centred
                            // at x = 120.
                            arrowSheet.drawFrame(screenGraphics, 2, 120,
                                    y - arrowOffset + 10, 0, 0, 0);
                        }

                        // Page 2 has two items, so it uses a 64-pixel panel; sound is stopped
                        // while it shows.
                        if (menuPage == 2) {
                            stopSound();
                            screenGraphics.setClip(40, y + 64 - 16, 160, 16);
                            screenGraphics.drawRegion(background, 40, y + 64 - 16, 160, 16,
                                    Sprite.TRANS_NONE, 40, y + 64 - 16, 20);
                            drawPanel(40, y, 160, 64, true);
                        } else {
                            // Restore the bottom row and redraw the panel
                            screenGraphics.setClip(40, y + 112 - 16, 160, 16);
                            screenGraphics.drawRegion(background, 40, y + 112 - 16, 160, 16,
                                    Sprite.TRANS_NONE, 40, y + 112 - 16, 20);

                            drawPanel(40, y, 160, 112, true);

                            if (menuPage != 6 && menuRanges[menuPage][1] - menuRanges[menuPage][0] >= 5) {
                                // The down arrow moves the opposite way to the up arrow as
                                // arrowOffset changes.
                                arrowSheet.drawFrame(screenGraphics, 3, 120,
                                        y + 112 + arrowOffset - 10, 0, 0, 0);
                            }
                        }

                        // Advances the arrow bounce once per menu frame.
                        advanceAnimFrame();
                    }
                    break;

                case 13:
                    if (animStep >= 0) {
                        animateShuffle();
                    } else {
                        changeState(2);
                        setControlMode(2);
                    }
                    break;

                case 21:
                    if (animStep >= 0) {
                        // Each frame of state 21 calls loadAssets and shows the splash image,
                        // until animStep runs out.
                        loadAssets();
                        screenGraphics.drawImage(midlet.getSplashImage(), 0, 0, 0);
                        animStep--;
                        break;
                    }

                    // Option bit 16 mirrors cMIDlet.soundEnabled; -17 masks off bit 16 only.
                    if (cMIDlet.soundEnabled) {
                        optionFlags = optionFlags | 16;
                    } else {
                        optionFlags = optionFlags & -17;
                    }

                    playSound(0);
                    menuCursor = 1;
                    changeState(11);
                    break;

                case 22:
                    if (animStep >= 0) {
                        animateDialog();
                    } else {
                        // A finished dialog resets pairCount and goes to the scoring pause.
                        setControlMode(0);
                        pairCount = 0;
                        changeState(33);
                    }
                    break;

                case 23:
                    if (animStep >= 0) {
                        updateCardState();
                    } else {
                        changeState(2);
                    }
                    break;

                case 24:
                    if (animStep >= 0) {
                        paintFrame();
                        animStep--;
                        break;
                    }

                    if (pendingDialog) {
                        changeState(22);
                        pendingDialog = false;
                    } else {
                        // Redraw both piles of the last selection
                        redrawPile(lastSelected[1]);
                        paintFrame();

                        // stockReady is zeroed only while pile 72 is redrawn, then put back, so
                        // the rest of the game sees its old value.
                        int temp = stockReady;
                        if (lastSelected[0] == 72)
                            stockReady = 0;
                        redrawPile(lastSelected[0]);
                        stockReady = temp;
                        paintFrame();
                        changeState(2);
                    }
                    break;

                case 27:
                    if (animStep >= 0) {
                        animateExit();
                    } else {
                        continueMove(2);
                    }
                    break;

                case 30:
                    // The steps run from 3 down to 0: clear the back buffer and load images, load
                    // images, load game data, set up the layout. initLayout keeps the piles when
                    // resuming.
                    if (animStep >= 0) {
                        // Loading runs one step per frame
                        switch (animStep) {
                            case 0:
                                initLayout(!resumingGame);
                                break;
                            case 1:
                                loadGameData();
                                break;
                            case 2:
                                loadImages();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
                                loadImages();
                                backGraphics.setClip(0, 0, WIDTH, HEIGHT);
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                                break;
                            default:
                                break;
                        }
                        screenGraphics.drawImage(background, 0, 0, 0);
                        // Progress is animLength - animStep out of animLength, drawn 20 pixels
                        // above the bottom edge.
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, HEIGHT - 20);
                        if (animStep < 5) {
                            labelFont.setPalette(1);
                            labelFont.drawText(screenGraphics, labels[34], 20, HEIGHT - 30, 20);
                            labelFont.setPalette(0);
                        }
                        animStep--;
                    }
                    // After step 0, animStep drops to -1 and is set to 5. The next frame draws
                    // once more and lowers it to 4, which finishes loading. Loading steps run only
                    // if state 30 is entered with animStep at most 4, since 5 would reach 4 at
                    // once.
                    if (animStep < 0) {
                        animStep = 5;
                    }
                    if (animStep == 4) {
                        clearKeys();
                        saveSlot = 0;
                        // gameMode must be 9 to 12 here or the index leaves modeFlags.
                        modeFlags[gameMode - 9] = false;
                        // A resumed game skips the deal: its piles are laid out, the saved game is
                        // restored, and play starts with the menu set to item 13 on page 2.
                        if (resumingGame) {
                            if (gameMode != 12) {
                                for (pile = 0; pile < pileCount; pile++) {
                                    layoutPile(pile);
                                }
                            }

                            returnState = 2;
                            restoreGame();
                            menuCursor = 13;
                            menuPage = 2;
                            changeState(2);
                            break;
                        }
                        // A new game goes to the deal state.
                        changeState(3);
                    }
                    break;

                case 31:
                    if (animStep >= 0) {
                        animateToFoundation();
                        break;
                    }

                    // Only real piles are laid out again; the deck index 72 is never below
                    // pileCount.
                    if (sourcePile < pileCount) {
                        layoutPile(sourcePile);
                    }

                    // When a card returns from the deck to the deck, input is turned back on and
                    // the cursor goes back over the deck.
                    if (stockReady == 0 && sourcePile == 72 && pendingSource == 72) {
                        stockReady = 1;
                        inputEnabled = 1;
                        cursorX = deckX + cursorOffsetX + 4;
                        paintFrame();
                    }

                    // All four foundations full, or all 52 cards in mode 10
                    if (foundationCounts[0] == 13 && foundationCounts[1] == 13
                            && foundationCounts[2] == 13 && foundationCounts[3] == 13
                            || gameMode == 10 && stockCount == 52) {
                        redrawWinScreen = true;
                        paintFrame();
                        menuRequested = false;
                        clearKeys();
                        changeState(43);
                        break;
                    }

                    // During a tutorial step of type 2 with target 48, the game waits in this
                    // state.
                    if (tutorialMode && tutorialSteps[tutorialStep][0] == 2
                            && tutorialSteps[tutorialStep][2] == 48) {
                        break;
                    }

                    // returnState 31 tells state 33 to try another automatic move after the pause.
                    sourcePile = pendingSource;
                    returnState = 31;
                    changeState(33);
                    break;

                case 33:
                    if (animStep >= 0) {
                        // redrawAll is set on the first frame only; at step 10 the corner
                        // animation restarts at (203, 296).
                        if (animStep == animLength) {
                            redrawAll = 1;
                        }

                        paintFrame();

                        if (animStep == 10) {
                            cornerAnim.spriteId = -1;
                            cornerAnim.setSequence(2);
                            cornerAnim.setPosition(203, 296);
                        }

                        cornerAnim.render(screenGraphics);
                        animStep--;
                        break;
                    }

                    redrawAll = 1;

                    // What follows the pause depends on the mode: mode 10 repeats the last move
                    // while moves remain, mode 12 checks for a cleared board or an automatic
                    // finish, and the other modes may chain automatic moves.
                    if (gameMode == 10) {
                        if (!noMovesLeft()) {
                            targetPile = lastPile;
                            moveToPile(lastPile);
                        } else {
                            changeState(35);
                        }
                    } else if (gameMode == 12) {
                        if (isBoardCleared()) {
                            clearKeys();
                            changeState(43);
                        } else {
                            if (canAutoComplete()) {
                                changeState(35);
                                break;
                            }

                            if (sourcePile < pileCount) {
                                continueMove(2);
                            } else {
                                changeState(2);
                            }
                        }
                    } else {
                        if (returnState == 31) {
                            // Only a false result sends play back to state 2; on true the state is
                            // left as tryAutoMove set it.
                            if (!tryAutoMove(true)) {
                                changeState(2);
                            }
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 35:
                    // The message box is redrawn only when fullRedraw is 1; otherwise the frame
                    // draws nothing new.
                    if (fullRedraw == 1) {
                        paintFrame();
                        messageFont.measureText(labels[60]);
                        // measureText must come first, because it sets SpriteSheet.textHeight. A
                        // text height of 30 gives a 55-pixel box from y 141 to 196, with the hint
                        // line's bottom at 191.
                        int boxHeight = 10 + SpriteSheet.textHeight + 15;

                        drawBox(1, 141, 236, boxHeight);

                        messageFont.setPalette(0);
                        messageFont.drawTextBlock(screenGraphics, labels[60], 120, 146, 17);

                        labelFont.setPalette(1);
                        // Anchor 33 is BOTTOM | HCENTER, and 17 above is TOP | HCENTER.
                        labelFont.drawText(screenGraphics, labels[45], 120, 141 + boxHeight - 5, 33);
                        labelFont.setPalette(0);
                    }
                    break;

                case 45:
                    if (animStep >= 0) {
                        // Each frame clears the screen and draws the progress bar; the steps run
                        // from 3 down to 0: set the menu layout, load images, free game data, then
                        // pick the menu page.
                        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, HEIGHT - 20);

                        labelFont.setPalette(1);
                        labelFont.drawText(screenGraphics, labels[34], 20, HEIGHT - 30, 20);
                        labelFont.setPalette(0);

                        switch (animStep) {
                            case 0:
                                // Once the intro has been shown, the menu opens on page 1 with the
                                // cursor on the current mode; otherwise it opens on page 0.
                                if (introShown != 0) {
                                    menuPage = 1;
                                    menuCursor = gameMode;
                                    dialogScreen.frame = 2;
                                    dialogScreen.setSequence(0);
                                    break;
                                }
                                menuPage = 0;
                                break;
                            case 1:
                                freeGameData();
                                menuRequested = false;
                                break;
                            case 2:
                                loadImages();
                                loadMenuImages();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                setMenuLayout(3);
                                break;
                            default:
                                break;
                        }
                        animStep--;
                        break;
                    }
                    // After this the intro counts as shown, so the next unload opens page 1.
                    introShown = 1;
                    changeState(11);
                    introActive = false;
                    break;

                case 53:
                    if (animStep >= 0) {
                        animateBanner();
                    } else {
                        changeState(2);
                    }
                    break;

                case 61:
                    // Win screen text is drawn into the back buffer once
                    if (redrawWinScreen) {
                        redrawWinScreen = false;
                        drawBackground(backGraphics);
                        int y_offset = 110;
                        SellaNia.GameMenuCanvas.TextDrawer.drawText(backGraphics,
                                unescapeText(labels[160].toUpperCase()),
                                120,
                                y_offset,
                                Graphics.TOP | Graphics.HCENTER);

                        // The next line starts 65 pixels lower, and the line after that one font
                        // height further down.
                        y_offset += 65;
                        SellaNia.GameMenuCanvas.TextDrawer.drawText(backGraphics,
                                unescapeText(labels[166]), 120, y_offset,
                                Graphics.TOP | Graphics.HCENTER);
                        y_offset += backGraphics.getFont().getHeight();
                        SellaNia.GameMenuCanvas.TextDrawer.drawText(backGraphics,
                                unescapeText(labels[165]), 120, y_offset,
                                Graphics.TOP | Graphics.HCENTER);
                        // Two labels sit in the bottom corners, 3 pixels in from the sides and 5
                        // up from the bottom.
                        SellaNia.GameMenuCanvas.TextDrawer.drawText(backGraphics,
                                unescapeText(labels[169]), 3, HEIGHT - 5,
                                Graphics.BOTTOM | Graphics.LEFT);
                        SellaNia.GameMenuCanvas.TextDrawer.drawText(backGraphics,
                                unescapeText(labels[170]), WIDTH - 3, HEIGHT - 5,
                                Graphics.BOTTOM | Graphics.RIGHT);

                    }

                    screenGraphics.drawImage(background, 0, 0, 0);
                    break;

                default:
                    break;
            }

        } catch (Exception exc) {
            // An exception ends only this frame's work; the state stays as it was and the next
            // paint tries again.
            exc.printStackTrace();
        }
        // Counts every paint, including ones that threw, and sets the pace of the periodic menu
        // redraws.
        frameCounter++;
    }

    /** Bounces the menu arrow offset between 0 and 3. */
    public static final void advanceAnimFrame() {
        // Steps one pixel per call; each end value shows twice, giving the sequence 0, 1, 2, 3, 3,
        // 2, 1, 0, 0, 1 and so on.
        if (arrowDirection == 1) {
            if (++arrowOffset > 3) {
                arrowOffset = 3;
                arrowDirection = 0;
            }
        } else {
            if (--arrowOffset < 0) {
                arrowOffset = 0;
                arrowDirection = 1;
            }
        }
    }
}
