/*
 * Starts the solitaire from carousel entry 4 and checks screen 21 first, with the game canvas as
 * the current display. It then waits for menu screen 11, checks that labels and the font table are
 * loaded, and deals. Variant 9 puts 1 to 7 cards in the seven columns (28), and the waste holds
 * the rest, 52 in total.
 */
package NormeTra;

import static org.junit.Assert.*;

import org.junit.Test;

import SellaNia.Emu;

public class StartTest {
    /** Entry 4 starts the game: loading over the pack's frame, the game menu, then a deal. */
    @Test
    public void carouselEntryLoadsMenuAndDealsTheVariant() {
        Emu.launchEntry(4);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return SolitaireCanvas.currentScreen == 21; } }, 15000);
        assertSame(SolitaireApp.game, Emu.current());
        Pack.waitScreen(11, 0);
        assertNotNull(SolitaireCanvas.labels[170]);
        assertNotNull(SolitaireCanvas.fontSheet.charTable);
        Pack.deal();
        assertEquals(9, SolitaireCanvas.gameVariant);
        int cards = SolitaireCanvas.wasteSize;
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, SolitaireCanvas.pileCounts[i]);
            cards += SolitaireCanvas.pileCounts[i];
        }
        assertEquals(52, cards);
    }
}
