package NormeTra;

import static org.junit.Assert.*;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class TrialTest {
    /**
     * Only play time counts against the demo time the launcher stored; when it runs out the game
     * ends and the pack shows the entry's screen.
     */
    @Test
    public void demoTimeRunsOutDuringPlayAndPackShowsEntryScreen() {
        Pack.launch();
        assertEquals(60000, cMIDlet.scoreSolitaire);
        Emu.sleep(1000);
        assertEquals(60000, cMIDlet.scoreSolitaire);
        cMIDlet.scoreSolitaire = 3000;
        Pack.deal();
        Pack.waitLauncher(3);
        assertTrue(cMIDlet.scoreSolitaire < 0);
        assertTrue(cMIDlet.showExtra);
        assertNull(SolitaireApp.game);
    }
}
