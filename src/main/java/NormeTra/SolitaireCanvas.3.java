/*
 * Keeps the solitaire board in static arrays and carries out card moves on it. Tableau columns use
 * codes 0 to columnCount-1. Codes 8 to 71 address the foundations, with the suit in bits 4-5.
 * Codes 72 and 73 address the stock/waste list, and 74 to 77 the four free cells. A move lifts a
 * card into dragCards with takeFromSource or takeCard, checks it with validateMove, and puts it
 * down with placeCard or insertCard. handleSelect and handleRelease record source, target and
 * count in columnPiles before commitMove. In every card slot, element 0 holds flags (1 occupied, 2
 * face-up, 4 selected) and element 1 the card: rank in the low four bits, suit in bits 0x30, and
 * bit 16 used as the colour test.
 */
package NormeTra;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable {

    /**
     * The same word in five languages; the accented letter is written as a Unicode escape.
     */
    public static final String[] LOCK_LABELS = {
            "LOCKED", "BLOQU\u00c9", "GESPERRT", "BLOCCATO", "BLOQUEADO"
    };

    public static boolean recordPending = false;

    public static int moveCode = 0;
    public static int scoreExponent;
    public static int fontValue;
    public static boolean isBusy;
    public static boolean scoreChanged;
    public static boolean nextFlag;
    public static boolean locked;
    public static boolean moveReady;
    public static boolean needsRefresh;
    public static boolean boardChanged;

    // Set when takeCard lifts a card from a tableau pile.
    public static boolean cardTaken;
    public static int resetCount;
    public static SpriteSheet faceSheet;
    public static SpriteSheet backSheet;
    public static SpriteSheet suitSheet;
    public static SpriteSheet rankSheet;
    public static SpriteSheet selectSheet;
    public static SpriteSheet digitSheet;
    public static SpriteSheet emptySheet;
    public static SpriteSheet logoSheet;
    public static SpriteSheet boardSheet;
    public static SpriteSheet lockSheet;
    public static SpriteSheet pileSheet;
    public static SpriteSheet frameSheet;
    public static SpriteSheet textSheet;
    public static SpriteSheet iconSheet;
    public static SpriteSheet buttonSheet;
    public static Renderer gameOverWidget;
    public static Renderer cardWidget;
    public static int screenState;
    public static int currentColumn;
    public static int currentScreen;

    /**
     * Used as a score multiplier: each foundation card is worth gaps[currentColumn] *
     * 10^scoreExponent. For example, currentColumn 2 and scoreExponent 1 give 5 * 10 = 50 points.
     */
    public static int[] gaps = {3, 4, 5, 6, 8, 10, 13, 16, 20};
    /**
     * Row currentColumn2 holds the pending move as {source pile, target pile, count or mode},
     * filled just before commitMove.
     */
    public static int[][] columnPiles;
    public static int currentColumn2;
    /* game state */
    public static int[] foundationCounts;
    /**
     * Number of cards in each tableau column; the top card sits at row pileCounts[c] - 1.
     */
    public static int[] pileCounts;
    public static boolean[] cardAvailable;
    public static int[][] freeCells;
    /**
     * The stock/waste list: wasteSize entries are kept contiguous from index 0, and wasteIndex
     * marks the current card.
     */
    public static int[][] cardFaceData;
    /**
     * Indexed [column][row][flags, card]; newGame clears 21 rows per column, which bounds how tall
     * a column can grow.
     */
    public static int[][][] tableauCards;
    public static int columnCount;
    /**
     * Indexed [suit][0..12]; foundationCounts gives how many cards each suit holds.
     */
    public static int[][][] foundationCards;
    public static int[] cardMarks;
    /**
     * Cards currently held. Slot 0 is used for single moves; slots 0 and 1 are used for the two
     * cards of a pair selection.
     */
    public static int[] dragCards;

    /**
     * Raised when a tableau column or free cell is emptied and lowered when one is filled.
     * validateMove compares it with the number of held cards.
     */
    public static int emptyPileCount;
    public static int cardCount;
    /**
     * Up to two selected pile codes; the entry after the last valid one is set to -1.
     */
    public static int[] lastSelected;
    public static int wasteIndex;
    public static int wasteSize;
    public static int savedPile;
    public static int[] savedCards;
    /**
     * cardOffsets, columnDepth and columnRuns are recomputed per column by updateColumnLayout.
     */
    public static int[] cardOffsets;
    public static int[] columnDepth;
    public static int[] columnRuns;
    public static Random random;
    /**
     * Count of cards still undealt: newGame resets it to 52 and takeRandomCard lowers it by one
     * per card.
     */
    public static int cardY;
    public static int stepIndex;
    public static int lastPile;
    public static int focusIndex;
    public static int hoverRow;
    public static int deckMode;
    public static int autoFinish;
    public static int cardMode;
    public static int columnStep;
    public static int targetIndex;
    public static int cursorX;
    public static int cursorY2;
    public static int cursorX2;
    public static int cursorY3;
    public static int homeIndex;
    public static int dealPhase;
    public static int currentScore;
    public static int boardOffsetY;
    public static int optionFlags;
    public static int autoMoveFlag;
    public static int cardWidth;
    public static int cardHeight2;
    public static int cardGap;
    public static int tableauX;
    public static int columnBaseY;
    public static int freeCellY;
    public static int marginX;
    public static int marginY;
    /**
     * Screen positions of the selected cards, stored parallel to lastSelected.
     */
    public static int[] pileX;
    public static int[] pileY;
    public static boolean pendingDialog;
    static boolean isPointerDown = false;

    // First free-cell slot (74-77) at or after `from` that holds a card.
    public static final int findFreeCell(int from) {
        // Returns 74 + index of the first cell whose occupied bit is set. For example, with from =
        // 0, cell 0 empty and cell 1 occupied, the result is 75. When no cell qualifies, the value
        // comes from fallbackCode(0).
        int none = -1;
        int index;
        for (index = from; index < 4; index++) {
            if ((freeCells[index][0] & 1) != 0) break;
        }
        int result;
        if (index < 4) {
            result = 74 + index;
        } else {
            result = fallbackCode(0);
        }
        return result;
    }

    // First free-cell slot (74-77) at or after `from` that is empty, else 8.
    public static final int findOccupiedCell(int from) {
        // 8 is returned when every cell from `from` onward is occupied, or when `from` is already
        // 4 or more.
        int result = 8;
        int index;
        for (index = from; index < 4; index++) {
            if ((freeCells[index][0] & 1) == 0) break;
        }
        if (index < 4) {
            result = 74 + index;
        }
        return result;
    }

    /**
     * Walks down from `from`. Column 6 qualifies when it is non-empty; columns 0-5 qualify when
     * their first row is occupied and the next column is shorter. If the loop finds nothing, it
     * ends with index -1, which is returned.
     */
    public static final int findPrevMovable(int from) {
        int index;
        for (index = from; index >= 0; index--) {
            if (index == 6 && pileCounts[index] > 0) {
                break;
            }
            if (index < 6 && (tableauCards[index][0][0] & 1) != 0
                    && pileCounts[index + 1] < pileCounts[index]) {
                break;
            }
        }
        return index > -1 ? index : -1;
    }

    /**
     * Same test as findPrevMovable but walking upward; reaching 7 means no column qualified, so -1
     * is returned.
     */
    public static final int findNextMovable(int from) {
        int index;
        for (index = from; index < 7; index++) {
            if (index < 6 && (tableauCards[index][0][0] & 1) != 0
                    && pileCounts[index + 1] < pileCounts[index]) {
                break;
            }
            if (index == 6 && pileCounts[index] > 0) {
                break;
            }
        }
        return index < 7 ? index : -1;
    }

    /*
     * Tap-to-select. With no cards picked up the tapped pile becomes the source;
     * otherwise the move onto targetIndex is validated and, if legal, recorded
     * in columnPiles before commitMove.
     */
    public static final void handleSelect() {
        // With nothing held, both home and target become the tapped pile, which is the start of a
        // new pickup.
        if (deckMode == 0) {
            homeIndex = targetIndex = columnStep;
            if (columnStep >= 0 && columnStep < columnCount) {
                // An empty tableau column cannot be picked up from: message 13 is posted and
                // nothing is held.
                if (pileCounts[columnStep] - 1 < 0) {
                    postMessage(13);
                    return;
                }
                if (screenState == 10) homeIndex = columnStep;
                postMessage(7);
            } else {
                postMessage(7);
            }
        } else if (validateMove() <= 0 && !locked) {
            /* illegal move: send the cards back to their source pile. */
            int oldTarget = targetIndex;
            // Swapping the two values makes the source pile the destination, so the held cards go
            // back where they came from. columnStep keeps the rejected target.
            targetIndex = homeIndex;
            columnStep = oldTarget;
            needsRefresh = true;
            setCurrentPile(homeIndex);
            showResult(1);
        } else if (deckMode == 1) {
            // This branch is reached only when validateMove accepted the move or locked is set.
            // Note that validateMove may already have added a foundation score.
            cardMode = 0;
            // moveReady is cleared before commitMove, so a repeated tap cannot record the same
            // move twice. Moves onto the source pile, or made while busy or locked, are not
            // recorded.
            if (!isBusy && moveReady && homeIndex != targetIndex && !locked) {
                moveReady = false;
                columnPiles[currentColumn2][0] = homeIndex;
                columnPiles[currentColumn2][1] = targetIndex;
                columnPiles[currentColumn2][2] = deckMode;
                commitMove();
                isPointerDown = false;
            }
            postMessage(8);
        } else {
            // Multi-card branch: autoFinish is raised when the pile at columnStep holds no cards.
            if (pileCounts[columnStep] - 1 < 0) autoFinish = 1;
            cardMode = 1;
            if (!isBusy && moveReady && homeIndex != targetIndex && !locked) {
                moveReady = false;
                columnPiles[currentColumn2][0] = homeIndex;
                columnPiles[currentColumn2][1] = targetIndex;
                columnPiles[currentColumn2][2] = deckMode;
                commitMove();
                isPointerDown = false;
            }
            postMessage(10);
        }
    }

    /*
     * Release handler for the pile at columnStep. When released, the held
     * cards are checked against the topmost face-up card of that pile.
     */
    public static final void handleRelease(boolean released) {
        // A release with nothing held is treated as a plain tap.
        if (released) {
            if (deckMode < 1) {
                handleSelect();
            } else {
                int index;
                // Finds the topmost face-up card of the pile. The loop leaves index at -1 when
                // there is none.
                for (index = pileCounts[columnStep] - 1; index > -1; index--) {
                    if ((tableauCards[columnStep][index][0] & 2) != 0) break;
                }
                // In screenState 11, moving exactly emptyPileCount + 1 cards is refused with
                // message 2.
                if (screenState == 11 && emptyPileCount + 1 == deckMode) {
                    cardMode = 0;
                    postMessage(2);
                } else if (index < 0 || (dragCards[0] & 15) != (tableauCards[columnStep][index][1] & 15) - 1
                        || (dragCards[0] & 16) == (tableauCards[columnStep][index][1] & 16)) {
                    // The lowest held card must be one rank below the face-up card and differ in
                    // bit 16. For example, a held 6 on a 7 with a different bit 16 passes;
                    // anything else posts message 2.
                    cardMode = 0;
                    postMessage(2);
                } else {
                    // When the matched card is the lowest face-up card of the column (row 0 or
                    // face-down below it), autoFinish is set and cardMode is cleared.
                    if (index == 0 || (tableauCards[columnStep][index - 1][0] & 2) == 0) {
                        autoFinish = 1;
                        cardMode = 0;
                    }
                    postMessage(9);
                }
            }
        } else if (deckMode > 1) {
            int index;
            // Scans from row 20, the last of the 21 rows, so it does not depend on pileCounts. If
            // no face-up card is found, autoFinish is raised.
            for (index = 20; index > -1; index--) {
                if ((tableauCards[columnStep][index][0] & 2) != 0) break;
            }
            if (index < 0) autoFinish = 1;
            cardMode = 0;
            postMessage(10);
        } else {
            handleSelect();
        }
    }

    /*
     * Stock (pile 72) action: draw the next card or turn the waste over,
     * recording the move in columnPiles unless the game is busy.
     */
    public static final void tryAutoFoundation() {
        playSound(3);
        // The last waste slot is checked. With an empty waste nothing happens except the lastPile
        // reset below.
        int index = wasteSize - 1;
        if (index > -1) {
            // A face-down last entry while wasteIndex > 0 means a draw: the move is recorded with
            // mode 0 and message 4 is posted.
            if ((cardFaceData[index][0] & 2) == 0 && wasteIndex > 0) {
                if (!isBusy) {
                    columnPiles[currentColumn2][0] = 72;
                    columnPiles[currentColumn2][1] = 72;
                    columnPiles[currentColumn2][2] = 0;
                    commitMove();
                }
                postMessage(4);
            } else if (wasteIndex < 1) {
                // Java precedence reads this as screenState 9, or (screenState 12 and boardOffsetY
                // < 2). boardOffsetY counts each turnover, so screen 12 allows at most two; later
                // attempts do nothing.
                if (screenState == 9 || screenState == 12 && boardOffsetY < 2) {
                    if (!isBusy) {
                        columnPiles[currentColumn2][0] = 72;
                        columnPiles[currentColumn2][1] = 72;
                        columnPiles[currentColumn2][2] = 1;
                        commitMove();
                    }
                    postMessage(5);
                    boardOffsetY++;
                }
            } else {
                if (!isBusy) {
                    columnPiles[currentColumn2][0] = 72;
                    columnPiles[currentColumn2][1] = 72;
                    columnPiles[currentColumn2][2] = 0;
                    commitMove();
                }
                postMessage(4);
            }
        }
        lastPile = 0;
    }

    // Returns how many of the held cards may go onto targetIndex (0 if the
    // move is illegal). Tableau moves need one rank lower and opposite colour;
    // foundation moves add to the score.
    public static final int validateMove() {
        // In screenState 10 a drop on the stock accepts all held cards without further checks.
        if (targetIndex == 72 && screenState == 10) return deckMode;
        if (targetIndex == homeIndex) {
            // Dropping back on the home pile always succeeds. For homes in 8-56 the score is added
            // back, matching the amount takeFromSource deducts when a card leaves a foundation.
            if (targetIndex >= 8 && targetIndex <= 56)
                currentScore += gaps[currentColumn] * power(10, scoreExponent);
            return deckMode;
        }
        // i is the number of held cards; the result is either i or 0.
        int i = deckMode, result = 0;
        if (targetIndex < columnCount) {
            int top = pileCounts[targetIndex] - 1;
            // Empty column: in screenState 9 only a King (rank 13) is accepted. Otherwise any run
            // is accepted except one of exactly emptyPileCount + 1 cards.
            if (top < 0) {
                // Empty tableau column.
                if (screenState == 9)
                    result = ((dragCards[0] & 15) == 13) ? i : 0;
                else
                    result = (deckMode == emptyPileCount + 1) ? 0 : i;
            } else
                result =
                        ((dragCards[0] & 15) == (tableauCards[targetIndex][top][1] & 15) - 1
                                && (dragCards[0] & 16) != (tableauCards[targetIndex][top][1] & 16))
                                ? i : 0;
        } else if (targetIndex == 72) {
            // The stock is never a target, except for the screenState 10 case above.
            result = 0;
        } else if (targetIndex >= 74) {
            /* free cell (74+) */
            if (deckMode > 1) result = 0;
            else result = (freeCells[targetIndex - 74][0] & 1) != 0 ? 0 : 1;
        } else if (deckMode > 1) {
            // Foundations take only single cards.
            result = 0;
        } else {
            /* foundation: one per suit, keyed by (target >> 4) */
            int suit = (targetIndex >> 4);
            // The suit comes from the target code, for example 40 >> 4 = 2. An empty foundation
            // takes only an Ace (rank 1). Otherwise the whole card value must be the top value
            // plus one, which forces the same suit and the next rank: top 0x25 accepts 0x26.
            int top = foundationCounts[suit] - 1;
            if (top < 0) result = ((dragCards[0] & 15) == 1) ? i : 0;
            else result = (dragCards[0] == foundationCards[suit][top][1] + 1) ? i : 0;
            // A successful foundation drop adds the score and flags the score display for redraw.
            if (result > 0) {
                currentScore += gaps[currentColumn] * power(10, scoreExponent);
                scoreChanged = true;
                hoverRow = 1;
            }
        }
        return result;
    }

    public static final void newGame() {
        // Clears the deck's availability flags, reseeds from the clock so each deal differs, and
        // wipes the tableau, foundation, waste, free-cell and mark arrays. The counters are not
        // touched here.
        for (int i = 0; i < 52; i++)
            cardAvailable[i] = true;
        random = new Random(System.currentTimeMillis());
        cardY = 52;
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < 13 + 8; j++) {
                tableauCards[i][j][1] = 0;
                tableauCards[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                foundationCards[i][j][1] = 0;
                foundationCards[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 52; i++) {
            cardFaceData[i][1] = 0;
            cardFaceData[i][0] = 0;
        }
        for (int i = 0; i < 4; i++) {
            freeCells[i][1] = 0;
            freeCells[i][0] = 0;
        }
        for (int i = 0; i < 52; i++)
            cardMarks[i] = 0;
    }

    public static final int takeRandomCard() {
        // Picks r in [0, cardY) and returns the r-th still-available card, marking it dealt. For
        // example, with available cards 4, 10, 20 and r = 1, the result is 10. -1 comes back only
        // when fewer available cards remain than cardY says.
        int index = Math.abs(random.nextInt()) % cardY;
        for (int i = 0; i < 52; i++) {
            if (cardAvailable[i]) {
                index--;
                if (index < 0) {
                    cardAvailable[i] = false;
                    cardY--;
                    return i;
                }
            }
        }
        return -1;
    }

    /*
     * Recomputes a tableau column's layout: the length of the descending,
     * alternating-colour run at its top, its pixel height (face-down cards at
     * 2px, face-up cards at 12px), capped at 150 (120 in some layouts), with
     * the overflow stored in columnDepth in 12px steps.
     */
    public static final void updateColumnLayout(int column) {
        int flagged = 0;                   // number of face-up cards on the pile
        int run = 1;
        columnRuns[column] = 1;
        int topOpened = 0;                 // top card temporarily turned face-up
        // The top card is flagged face-up (3) for the duration of the scan so it always counts
        // toward the run. Its flags are set back to 1 at the end.
        if (pileCounts[column] > 0 && (tableauCards[column][pileCounts[column] - 1][0] & 2) == 0) {
            tableauCards[column][pileCounts[column] - 1][0] = 3;
            topOpened = 1;
        }
        // Walks from the top card downward, counting face-up cards. The run grows while each card
        // above is one rank lower with a different bit 16. The first break stops the run but not
        // the face-up count.
        for (int row = pileCounts[column] - 1; row >= 0; row--) {
            if ((tableauCards[column][row][0] & 2) == 0) continue;
            flagged++;
            if (row == pileCounts[column] - 1 || run == 0) continue;
            // Extend the run only while the card above is one lower, opposite color.
            if ((tableauCards[column][row + 1][1] & 15) == (tableauCards[column][row][1] & 15) - 1
                    && (tableauCards[column][row + 1][1] & 16) != (tableauCards[column][row][1] & 16))
                columnRuns[column]++;
            else run = 0;
        }
        int size = pileCounts[column] - flagged;
        // Face-down cards take 2 px, each face-up card after the first takes 12 px, and the last
        // card takes its full height. For example, 7 cards with 3 face-up and cardHeight2 40 give
        // 4*2 + 2*12 + 40 = 72. For an empty column the result is cardHeight2 - 12.
        cardOffsets[column] = size * 2 + (flagged - 1) * 12 + cardHeight2;
        int limit = 150;
        // Precedence makes this (column < 3 and optionFlags bit 1) or isBusy.
        if (column < 3 && (optionFlags & 1) != 0 || isBusy) limit = 120;
        if (cardOffsets[column] > limit) {
            // The overflow past limit - 4 is rounded up to whole 12 px steps. For example, 170
            // with limit 150 gives excess 24 and depth 2; 175 gives excess 29 and depth 3.
            int excess = cardOffsets[column] - (limit - 4);
            columnDepth[column] = (excess / 12);
            if (excess % 12 != 0) columnDepth[column]++;
            cardOffsets[column] = limit;
        } else columnDepth[column] = 0;
        if (topOpened != 0) tableauCards[column][pileCounts[column] - 1][0] = 1;
    }

    /*
     * Computes (cursorX, cursorY2) for a pile: tableau columns, free cells
     * (74-77) or the stock.
     */
    private static final void computePosition(int target) {
        // Tableau: x comes from the column index and y from the pile height at 12 px per card.
        // Free cells are laid out left to right from 74. Any other code maps to the second slot of
        // the top row.
        if (target < columnCount) {
            cursorX = tableauX + target * (cardWidth + cardGap);
            cursorY2 = columnBaseY + 12 * pileCounts[target];
        } else if (target >= 74 && target <= 77) {
            cursorX = marginX + (target - 74) * (cardWidth + cardGap);
            cursorY2 = freeCellY;
        } else {
            cursorX = marginX + cardWidth + cardGap;
            cursorY2 = marginY;
        }
    }

    /* Takes the top card of a tableau pile, free cell, foundation or the waste
     * into dragCards[0]. */
    public static final void takeFromSource(int source) {
        // Precondition: the source must hold a card, since the top row is read without a check.
        // The layout is recomputed only when stepIndex is 18.
        if (source < columnCount) {
            dragCards[0] = tableauCards[source][pileCounts[source] - 1][1];
            tableauCards[source][pileCounts[source] - 1][0] = 0;
            tableauCards[source][pileCounts[source] - 1][1] = 0;
            pileCounts[source]--;
            if (stepIndex == 18) updateColumnLayout(source);
            if (pileCounts[source] == 0) emptyPileCount++;
        } else if (source >= 74 && source <= 77) {
            // Lifting from a free cell raises emptyPileCount regardless of whether the cell was
            // occupied.
            dragCards[0] = freeCells[source - 74][1];
            freeCells[source - 74][1] = 0;
            freeCells[source - 74][0] = 0;
            emptyPileCount++;
        } else if (source >= 8 && source < 72) {
            /* foundation -- take its top card and take back its score. */
            int suit = ((source & 0x30) >> 4);
            // Lifting from a foundation deducts the same score that placing onto one adds.
            int top = foundationCounts[suit] - 1;
            dragCards[0] = foundationCards[suit][top][1];
            foundationCards[suit][top][0] = 0;
            foundationCards[suit][top][1] = 0;
            foundationCounts[suit]--;
            currentScore -= gaps[currentColumn] * power(10, scoreExponent);
            hoverRow = 1;
        } else {
            // The card at wasteIndex is removed and later entries shift down one, keeping the list
            // contiguous and leaving wasteIndex on the following card.
            dragCards[0] = cardFaceData[wasteIndex][1];
            for (int i = wasteIndex; i < wasteSize - 1; i++) {
                cardFaceData[i][1] = cardFaceData[i + 1][1];
                cardFaceData[i][0] = cardFaceData[i + 1][0];
            }
            cardFaceData[wasteSize - 1][1] = 0;
            cardFaceData[wasteSize - 1][0] = 0;
            wasteSize--;
            refreshView();
        }
    }

    /* Places dragCards[0] face-up onto a tableau pile, the stock/waste (72),
     * a free cell or its suit's foundation. */
    public static final void placeCard(int target) {
        // The card is placed face-up (3) on top. Filling an empty column lowers emptyPileCount.
        // The column must have fewer than 21 cards.
        if (target < columnCount) {
            int top = pileCounts[target] - 1;
            if (top < 0) emptyPileCount--;
            tableauCards[target][top + 1][0] = 3;
            tableauCards[target][top + 1][1] = dragCards[0];
            pileCounts[target]++;
            dragCards[0] = 0;
        } else if (target == 72) {
            // Occupied entries above wasteIndex move up one slot, and the card goes into the gap
            // at wasteIndex.
            wasteSize++;
            int index;
            for (index = wasteSize - 1; index > wasteIndex; index--) {
                if ((cardFaceData[index - 1][0] & 1) != 0) {
                    cardFaceData[index][1] = cardFaceData[index - 1][1];
                    cardFaceData[index][0] = cardFaceData[index - 1][0];
                }
            }
            autoMoveFlag = 1;
            cardFaceData[index][1] = dragCards[0];
            cardFaceData[index][0] = 3;
        } else if (target >= 74 && target <= 77) {
            freeCells[target - 74][0] = 3;
            freeCells[target - 74][1] = dragCards[0];
            emptyPileCount--;
            dragCards[0] = 0;
        } else {
            // The foundation is chosen from the card's own suit bits rather than from the target
            // code.
            int suit = (dragCards[0] & 0x30) >> 4;
            int top = foundationCounts[suit];
            foundationCards[suit][top][0] = 3;
            foundationCards[suit][top][1] = dragCards[0];
            foundationCounts[suit]++;
            currentScore += gaps[currentColumn] * power(10, scoreExponent);
            // In stepIndex 11 a sound plays, and result 5 is shown once the suit reaches 13 cards;
            // otherwise result 0 is shown.
            if (stepIndex == 11) {
                playSound(4);
                if (foundationCounts[suit] < 13) showResult(0);
                else
                    showResult(5);
            }
            hoverRow = 1;
        }
    }

    /* Clears the selection mark (0x04) on a pile's top card, empties the
     * selection slots and repaints. */
    public static final void selectPile(int pile) {
        // Clears only the first selection mark and resets the selection list to empty. focusIndex
        // moves to the pile, and the frame is repainted immediately.
        if (pile < columnCount) {
            tableauCards[pile][pileCounts[pile] - 1][0] &= ~4;
            cardCount = 0;
            lastSelected[cardCount] = -1;
            boardChanged = true;
        } else {
            cardFaceData[wasteIndex][0] &= ~4;
            cardCount = 0;
            lastSelected[cardCount] = -1;
        }
        focusIndex = pile;
        paintFrame();
    }

    /*
     * Toggles the selection mark (0x04) on a pile's top card, keeping up to two
     * selected piles in lastSelected with their positions in pileX/pileY.
     * A single King, or two cards whose ranks add up to 13, set pendingDialog.
     */
    public static final void toggleSelection(int pile) {
        // An unmarked top card is marked only while fewer than two are selected. Its position is
        // stored offset by (-5, -7) from cursorX2 and cursorY3.
        if (pile < columnCount) {
            int top = pileCounts[pile] - 1;
            if (top >= 0) {
                if ((tableauCards[pile][top][0] & 4) == 0) {
                    if (cardCount < 2) {
                        tableauCards[pile][top][0] |= 4;
                        cardCount++;
                        lastSelected[cardCount - 1] = pile;
                        pileX[cardCount - 1] = cursorX2 - 5;
                        pileY[cardCount - 1] = cursorY3 - 7;
                    }
                } else {
                    // When unmarking the first entry, the second moves into slot 0. For example,
                    // selected [2, 5] with 2 untoggled becomes [5, -1].
                    tableauCards[pile][top][0] &= ~4;
                    cardCount--;
                    if (cardCount > 0 && lastSelected[0] == pile) {
                        lastSelected[0] = lastSelected[1];
                        pileX[0] = pileX[1];
                        pileY[0] = pileY[1];
                    }
                    lastSelected[cardCount] = -1;
                }
            }
            boardChanged = true;
        } else {
            // Stock/waste: pile 73 refers to the card below wasteIndex.
            int phase = dealPhase;
            // Code 73 is turned into 72 with dealPhase forced to 1, and that dealPhase value stays
            // after the call.
            if (pile == 73) {
                pile = 72;
                dealPhase = 1;
            }
            if (dealPhase == 0) {
                // An empty slot at wasteIndex cannot be selected.
                if ((cardFaceData[wasteIndex][0] & 1) == 0) return;
                if ((cardFaceData[wasteIndex][0] & 4) == 0) {
                    if (cardCount < 2) {
                        cardFaceData[wasteIndex][0] |= 4;
                        cardCount++;
                        lastSelected[cardCount - 1] = pile;
                        pileX[cardCount - 1] = cursorX2 - 5;
                        pileY[cardCount - 1] = cursorY3 - 7;
                    }
                } else {
                    cardFaceData[wasteIndex][0] &= ~4;
                    cardCount--;
                    if (cardCount > 0 && lastSelected[0] == pile) {
                        lastSelected[0] = lastSelected[1];
                        pileX[0] = pileX[1];
                        pileY[0] = pileY[1];
                    }
                    lastSelected[cardCount] = -1;
                }
            } else {
                // The card below wasteIndex is stored as pile + 1 (73), so that cardRankOf later
                // reads wasteIndex - 1.
                int index = wasteIndex - 1;
                if (index >= 0) {
                    if ((cardFaceData[index][0] & 4) == 0) {
                        if (cardCount < 2) {
                            cardFaceData[index][0] |= 4;
                            cardCount++;
                            lastSelected[cardCount - 1] = pile + 1;
                            pileX[cardCount - 1] = cursorX2 - 5;
                            pileY[cardCount - 1] = cursorY3 - 7;
                        }
                    } else {
                        cardFaceData[wasteIndex - 1][0] &= ~4;
                        cardCount--;
                        if (cardCount > 0 && lastSelected[0] == (pile + 1)) {
                            lastSelected[0] = lastSelected[1];
                            pileX[0] = pileX[1];
                            pileY[0] = pileY[1];
                        }
                        lastSelected[cardCount] = -1;
                    }
                }
            }
        }
        focusIndex = pile;
        // A lone King, or two cards whose ranks sum to 13 (for example 6 + 7 or Queen 12 + Ace 1),
        // sets pendingDialog. A non-matching pair shows result 1 instead.
        if (cardCount == 1) {
            if (cardRankOf(lastSelected[0]) == 13) {
                pendingDialog = true;
                postMessage(24);
            }
        } else if (cardCount == 2) {
            if (cardRankOf(lastSelected[0]) + cardRankOf(lastSelected[1]) == 13) {
                pendingDialog = true;
            } else showResult(1);
            postMessage(24);
        }
    }

    /*
     * Puts dragCards[slot] back onto a tableau pile or into the stock/waste
     * (72, or 73 for the position below wasteIndex).
     */
    public static final void insertCard(int pile, int slot) {
        // Pushes the card face-up on the column without updating emptyPileCount.
        if (pile < columnCount) {
            tableauCards[pile][pileCounts[pile]][1] = dragCards[slot];
            tableauCards[pile][pileCounts[pile]][0] = 3;
            pileCounts[pile]++;
            boardChanged = true;
        } else {
            // Uses the same shift-up insertion as placeCard. For 73, wasteIndex advances past the
            // new card so it ends up below the current position.
            wasteSize++;
            int index;
            for (index = wasteSize - 1; index > wasteIndex; index--) {
                // Shift occupied slots up by one.
                if ((cardFaceData[index - 1][0] & 1) != 0) {
                    cardFaceData[index][1] = cardFaceData[index - 1][1];
                    cardFaceData[index][0] = cardFaceData[index - 1][0];
                }
            }
            cardFaceData[index][1] = dragCards[slot];
            cardFaceData[index][0] = 3;
            if (pile == 73) wasteIndex++;
            autoMoveFlag = 1;
            // autoMoveFlag is cleared once wasteIndex reaches the end of the list.
            if (wasteIndex == wasteSize) autoMoveFlag = 0;
        }
        // Code 73 is reported as 72, so focusIndex always names the stock.
        if (pile == 73) pile--;
        focusIndex = pile;
    }

    /*
     * Lifts the top card of the selected pile lastSelected[slot] into
     * dragCards[slot].
     */
    public static final void takeCard(int slot) {
        int pile = lastSelected[slot];
        if (pile < columnCount) {
            // Precondition: the column is non-empty. Unlike takeFromSource, emptyPileCount is not
            // updated here.
            dragCards[slot] = tableauCards[pile][pileCounts[pile] - 1][1];
            tableauCards[pile][pileCounts[pile] - 1][0] = 0;
            tableauCards[pile][pileCounts[pile] - 1][1] = 0;
            pileCounts[pile]--;
            cardTaken = true;
        } else {
            // Stock/waste: 72 takes the card at wasteIndex, 73 the one below it.
            int source = pile == 72 ? wasteIndex : wasteIndex - 1;
            dragCards[slot] = cardFaceData[source][1];
            // Later entries shift down one slot to close the gap.
            for (int i = source; i < wasteSize - 1; i++) {
                cardFaceData[i][1] = cardFaceData[i + 1][1];
                cardFaceData[i][0] = cardFaceData[i + 1][0];
            }
            cardFaceData[wasteSize - 1][1] = 0;
            cardFaceData[wasteSize - 1][0] = 0;
            wasteSize--;
            // For 73, the lower index keeps wasteIndex on the same card it pointed to before the
            // removal.
            if (pile == 73) wasteIndex--;
            refreshView();
        }
        if (pile == 73) pile--;
        focusIndex = pile;
    }

    public static final boolean canAutoComplete() {
        // Checked only with wasteIndex at 0 and either both turnovers used (boardOffsetY 2) or an
        // empty waste. It returns true when no King and no pair of uncovered cards summing to 13
        // is left.
        if (wasteIndex == 0 && (boardOffsetY == 2 || wasteSize == 0)) {
            if ((cardFaceData[wasteIndex][1] & 15) == 13) return false;
            // Special case: single cards in columns 6 and 7, with column 7 not a King, count as
            // done.
            if (pileCounts[7] == 1 && pileCounts[6] == 1 && (tableauCards[7][pileCounts[7] - 1][1] & 15) != 13 && wasteIndex == 0)
                return true;
            // A column counts as uncovered when it is non-empty and is either column 6 or taller
            // than the next column.
            for (int row = 0; row < 7; row++) {
                // Only piles whose top card is uncovered count.
                if (pileCounts[row] <= 0 || (row == 6 || pileCounts[row] <= pileCounts[row + 1]) && row != 6)
                    continue;
                // The uncovered top card is checked against the waste card for a 13 sum, and on
                // its own for being a King.
                if ((tableauCards[row][pileCounts[row] - 1][1] & 15) + (cardFaceData[wasteIndex][1] & 15) == 13
                        || (tableauCards[row][pileCounts[row] - 1][1] & 15) == 13)
                    return false;
                // Each uncovered top card is then paired with every later uncovered top card.
                if (row != 6)
                    for (int column = row + 1; column < 7; column++) {
                        if (pileCounts[column] <= 0 || (column == 6 || pileCounts[column] <= pileCounts[column + 1])
                                && column != 6)
                            continue;
                        if ((tableauCards[row][pileCounts[row] - 1][1] & 15) + (tableauCards[column][pileCounts[column] - 1][1] & 15) == 13)
                            return false;
                    }
            }
            return true;
        }
        return false;
    }

    public static final boolean isTableauEmpty() {
        // Only the first seven columns and the waste are checked; free cells and foundations are
        // not.
        for (int i = 0; i < 7; i++)
            if (pileCounts[i] != 0) return false;
        if (wasteSize != 0) return false;
        return true;
    }

    public static final int cardRankOf(int pile) {
        // Returns a rank, not a full card value. Code 72 reads the card at wasteIndex; any other
        // non-tableau code reads the card below it, as stored for 73.
        if (pile < columnCount)
            return tableauCards[pile][pileCounts[pile] - 1][1] & 15;
        if (pile == 72) return cardFaceData[wasteIndex][1] & 15;
        return cardFaceData[wasteIndex - 1][1] & 15;
    }

    public static final int selectedCardValue() {
        int result = -1;
        // Returns the full card value under columnStep, or -1 when that pile has no usable top
        // card.
        if (currentScreen == 3) return -1;
        // savedCards packs the column in the low four bits and the row above them. For example,
        // 0x35 means column 5, row 3.
        if (currentScreen == 41)
            result = tableauCards[savedCards[savedPile] & 15][savedCards[savedPile] >> 4][1];
        else if (columnStep < columnCount) {
            if (pileCounts[columnStep] == 0) return -1;
            // A face-down top card yields -1.
            if ((tableauCards[columnStep][pileCounts[columnStep] - 1][0] & 2) != 2) return -1;
            result = tableauCards[columnStep][pileCounts[columnStep] - 1][1];
        } else if (columnStep >= 74 && columnStep <= 77) {
            if ((freeCells[columnStep - 74][0] & 1) != 0) result = freeCells[columnStep - 74][1];
            else
                result = -1;
        } else if (columnStep >= 8 && columnStep < 72) {
            int suit = (columnStep & 0x30) >> 4;
            int top = foundationCounts[suit] - 1;
            if (top < 0) return -1;
            result = foundationCards[suit][top][1];
        } else if (columnStep == 72) {
            if (wasteSize == 0) return -1;
            // With dealPhase 1, the card below wasteIndex is returned only in screenState 12 and
            // only when wasteIndex is within 1..wasteSize.
            if (dealPhase == 1) {
                if (wasteIndex <= 0 || wasteIndex > wasteSize || screenState != 12)
                    result = -1;
                else
                    result = cardFaceData[wasteIndex - 1][1];
            } else {
                if (wasteIndex != wasteSize) result = cardFaceData[wasteIndex][1];
                else
                    result = -1;
            }
        }
        return result;
    }

    public static final int findNearestPile(int pile) {
        // Only for an empty column with nothing held: it searches left then right at growing
        // distance, and left wins a tie. For example, pile 3 with column 2 empty and column 4
        // filled gives 4. When every column is empty, the pile itself is returned.
        if (pileCounts[pile] == 0 && deckMode == 0) {
            for (int offset = 1; offset < columnCount; offset++) {
                if (pile - offset >= 0 && pileCounts[pile - offset] != 0) return pile - offset;
                else if (pile + offset < columnCount && pileCounts[pile + offset] != 0)
                    return pile + offset;
            }
            return pile;
        }
        return pile;
    }
}
