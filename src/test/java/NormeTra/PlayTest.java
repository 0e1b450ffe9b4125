package NormeTra;

import static org.junit.Assert.*;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class PlayTest {
    /** Lays a column out face up, replacing what the deal put there. */
    static void column(int c, int[] cards) {
        SolitaireCanvas.pileCounts[c] = cards.length;
        for (int r = 0; r < cards.length; r++) {
            SolitaireCanvas.tableauCards[c][r][0] = 3;
            SolitaireCanvas.tableauCards[c][r][1] = cards[r];
        }
        SolitaireCanvas.updateColumnLayout(c);
    }

    static void press(int key, final int screen) {
        Emu.key(key);
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return SolitaireCanvas.currentScreen == screen && SolitaireCanvas.stepIndex < 0 && !SolitaireCanvas.hasKeys();
        } }, 30000);
        Emu.sleep(300);
    }

    /** Moves the pointer along the columns with the right key. */
    static void goTo(int column) {
        for (int i = 0; i < 8 && SolitaireCanvas.pointerPile != column; i++) {
            press(Emu.RIGHT, 2);
        }
        assertEquals(column, SolitaireCanvas.pointerPile);
    }

    /**
     * With the keys: a card drawn from the stock goes from the waste onto a column, a refused drop
     * puts the card back, a legal one stacks it, undo takes it back, '0' plays the ace home, and
     * the last king home wins the game (screen 43), which a key leaves. Select first turns up a
     * face-down column top. The main menu that follows opens on its first item, also after the
     * pause menu was used.
     */
    @Test
    public void keysMoveRefuseUndoAutoMoveAndWin() {
        Pack.launch();
        cMIDlet.scoreSolitaire = 3600000;
        Pack.deal();
        MenuTest.press(Emu.SOFT_RIGHT, 11, 2);
        MenuTest.press(Emu.FIRE, 2, -1);
        SolitaireCanvas.tableauCards[1][1][0] = 1;
        press(Emu.DOWN, 2);
        press(Emu.FIRE, 2);
        assertEquals(3, SolitaireCanvas.tableauCards[1][1][0]);
        press(Emu.UP, 2);
        press(Emu.RIGHT, 2);
        column(0, new int[] { 0x08 });
        column(1, new int[] { 0x27 });
        column(2, new int[] { 0x17 });
        column(3, new int[] { 0x01 });
        column(4, new int[] { 0x3d });
        column(5, new int[] { 0x18 });
        column(6, new int[0]);
        SolitaireCanvas.deckCards[SolitaireCanvas.wasteIndex - 1][1] = 0x07;
        SolitaireCanvas.redrawBoard = true;

        press(Emu.LEFT, 2);
        assertEquals(1, SolitaireCanvas.dealPhase);
        press(Emu.FIRE, 2);
        assertEquals(23, SolitaireCanvas.wasteIndex);
        press(Emu.RIGHT, 2);
        press(Emu.FIRE, 2);
        assertEquals(1, SolitaireCanvas.cardsHeld);
        press(Emu.DOWN, 2);
        goTo(5);
        press(Emu.FIRE, 2);
        assertEquals(2, SolitaireCanvas.pileCounts[5]);
        assertEquals(0x07, SolitaireCanvas.tableauCards[5][1][1]);
        assertEquals(23, SolitaireCanvas.wasteSize);

        goTo(1);
        press(Emu.FIRE, 2);
        assertEquals(1, SolitaireCanvas.cardsHeld);
        goTo(0);
        press(Emu.FIRE, 2);
        assertEquals(0, SolitaireCanvas.cardsHeld);
        assertEquals(1, SolitaireCanvas.pileCounts[0]);
        assertEquals(1, SolitaireCanvas.pileCounts[1]);

        goTo(2);
        press(Emu.FIRE, 2);
        goTo(0);
        press(Emu.FIRE, 2);
        assertEquals(2, SolitaireCanvas.pileCounts[0]);
        assertEquals(0x17, SolitaireCanvas.tableauCards[0][1][1]);
        assertEquals(0, SolitaireCanvas.pileCounts[2]);

        press('7', 2);
        assertEquals(1, SolitaireCanvas.pileCounts[0]);
        assertEquals(1, SolitaireCanvas.pileCounts[2]);

        press('0', 2);
        assertEquals(1, SolitaireCanvas.foundationCounts[0]);
        assertEquals(0, SolitaireCanvas.pileCounts[3]);

        for (int s = 0; s < 4; s++) {
            for (int r = 0; r < 12; r++) {
                SolitaireCanvas.foundationCards[s][r][0] = 1;
                SolitaireCanvas.foundationCards[s][r][1] = (s << 4) + r + 1;
            }
            SolitaireCanvas.foundationCounts[s] = 12;
        }
        SolitaireCanvas.foundationCards[0][12][1] = 0x0d;
        SolitaireCanvas.foundationCounts[0] = 13;
        SolitaireCanvas.foundationCounts[1] = 13;
        SolitaireCanvas.foundationCounts[2] = 13;
        press('0', 43);
        assertEquals(13, SolitaireCanvas.foundationCounts[3]);
        Emu.key(Emu.FIRE);
        Pack.waitScreen(11, 0);
        assertEquals(1, SolitaireCanvas.menuItem);
    }
}
