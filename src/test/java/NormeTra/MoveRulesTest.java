/*
 * Checks the solitaire move rules without any key input. The engine is loaded once: its init runs,
 * then each loading stage runs as stepIndex counts down. Before each test a layout is dealt and
 * the score cleared. Cards are then pushed face up onto columns by hand, one is lifted toward a
 * target, and validateMove gives 1 to allow the move or 0 to refuse it. Cards are written as suit
 * times 16 plus rank.
 */
package NormeTra;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Emu;

/**
 * The move rules of the solitaire canvas, on a table laid out by hand after the game's own
 * start-up (init, then the loading stages that screen 21 runs).
 */
public class MoveRulesTest {
    @BeforeClass
    public static void load() {
        SolitaireApp.midlet = Emu.start();
        SolitaireCanvas.init(null);
        // The loop calls loadStep for each stepIndex from its start value down to 0.
        while (SolitaireCanvas.stepIndex >= 0) {
            SolitaireCanvas.loadStep();
            SolitaireCanvas.stepIndex--;
        }
    }

    @Before
    public void emptyTable() {
        // Layout 9 is the variant the carousel deals.
        table(9);
    }

    static void table(int layout) {
        SolitaireCanvas.gameVariant = layout;
        SolitaireCanvas.initLayout(true);
        SolitaireCanvas.newGame();
        // Score is zeroed so scoring checks start from 0.
        SolitaireCanvas.currentScore = 0;
    }

    /** Puts a face-up card on a column. */
    static void put(int column, int card) {
        // 3 in slot 0 marks the card face up; the card goes in at pileCounts, and then the count
        // grows.
        SolitaireCanvas.tableauCards[column][SolitaireCanvas.pileCounts[column]][0] = 3;
        SolitaireCanvas.tableauCards[column][SolitaireCanvas.pileCounts[column]++][1] = card;
    }

    /** Lifts the top card of a column, as a pickup does, aimed at target. */
    static void lift(int column, int target) {
        SolitaireCanvas.takeFromSource(column);
        SolitaireCanvas.cardsHeld = 1;
        SolitaireCanvas.homePile = column;
        // Target 24 is a foundation, 74 a free cell, and a small number is a column.
        SolitaireCanvas.targetIndex = target;
    }

    @Test
    public void cardGoesOntoColumnOneRankHigherOfOtherColour() {
        // Rank 7 of suit 1 goes onto rank 8 of suit 0.
        put(0, 0x08);
        put(1, 0x17);
        lift(1, 0);
        assertEquals(1, SolitaireCanvas.validateMove());
        SolitaireCanvas.placeCard(0);
        assertEquals(2, SolitaireCanvas.pileCounts[0]);
        assertEquals(0, SolitaireCanvas.pileCounts[1]);
        assertEquals(0x17, SolitaireCanvas.tableauCards[0][1][1]);
    }

    @Test
    public void foundationTakesAceThenNextOfSameSuitAndScores() {
        // The ace of suit 1 lies on top of its 2, so it is lifted first and lands in
        // foundationCounts[1].
        put(0, 0x12);
        put(0, 0x11);
        lift(0, 24);
        assertEquals(1, SolitaireCanvas.validateMove());
        SolitaireCanvas.placeCard(24);
        lift(0, 24);
        int before = SolitaireCanvas.currentScore;
        assertEquals(1, SolitaireCanvas.validateMove());
        // Only the second foundation move is checked for score, and it adds 3.
        assertEquals(before + 3, SolitaireCanvas.currentScore);
        SolitaireCanvas.placeCard(24);
        assertEquals(2, SolitaireCanvas.foundationCounts[1]);
        assertEquals(0x12, SolitaireCanvas.foundationCards[1][1][1]);
    }

    @Test
    public void freeCellTakesOneCardWhileEmpty() {
        // Layout 11 has free cells; once one is filled, emptyPileCount drops to 3 and a second
        // card is refused.
        table(11);
        put(0, 0x05);
        put(0, 0x27);
        lift(0, 74);
        assertEquals(1, SolitaireCanvas.validateMove());
        SolitaireCanvas.placeCard(74);
        assertEquals(0x27, SolitaireCanvas.freeCells[0][1]);
        assertEquals(3, SolitaireCanvas.emptyPileCount);
        lift(0, 74);
        assertEquals(0, SolitaireCanvas.validateMove());
    }

    @Test
    public void sameColourOrEmptyColumnWithoutKingIsRefused() {
        put(0, 0x08);
        // 0x27 onto 0x08 is refused, and so is target 2, an empty column, since rank 7 is not a
        // king.
        put(1, 0x27);
        lift(1, 0);
        assertEquals(0, SolitaireCanvas.validateMove());
        SolitaireCanvas.targetIndex = 2;
        assertEquals(0, SolitaireCanvas.validateMove());
        assertEquals(0, SolitaireCanvas.currentScore);
    }

    @Test
    public void undoPutsTheLastMoveBackOnce() {
        put(0, 0x08);
        put(1, 0x0d);
        put(1, 0x17);
        lift(1, 0);
        assertEquals(1, SolitaireCanvas.validateMove());
        SolitaireCanvas.placeCard(0);
        // recorded as handleSelect records a drop
        int[] move = SolitaireCanvas.moveRecords[SolitaireCanvas.moveSlot];
        move[0] = 1;
        move[1] = 0;
        move[2] = 1;
        SolitaireCanvas.commitMove();
        SolitaireCanvas.cardsHeld = 0;
        // Two undos bring back one move only: column 1 ends with two cards again, 0x17 on top.
        SolitaireCanvas.undoMove();
        SolitaireCanvas.undoMove();
        assertEquals(1, SolitaireCanvas.pileCounts[0]);
        assertEquals(2, SolitaireCanvas.pileCounts[1]);
        assertEquals(0x17, SolitaireCanvas.tableauCards[1][1][1]);
        assertFalse(SolitaireCanvas.undoPending);
    }
}
