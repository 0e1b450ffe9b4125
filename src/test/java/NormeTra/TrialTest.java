package NormeTra;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class TrialTest {
    /**
     * Only play time counts against the demo time the launcher stored; when it runs out the game
     * ends and the pack shows the entry's screen. While the pack is paused the frames and the
     * demo time stop; they go on after the pack is started again.
     */
    @Test
    public void demoTimeRunsOutDuringPlayAndPackShowsEntryScreen() throws Exception {
        Pack.launch();
        assertEquals(60000, cMIDlet.scoreSolitaire);
        Emu.sleep(1000);
        assertEquals(60000, cMIDlet.scoreSolitaire);
        Pack.deal();
        MIDletAccess pack = MIDletBridge.getMIDletAccess();
        pack.pauseApp();
        Emu.sleep(300);
        int left = cMIDlet.scoreSolitaire, frame = SolitaireCanvas.blinkTick;
        Emu.sleep(1500);
        assertEquals(left, cMIDlet.scoreSolitaire);
        assertEquals(frame, SolitaireCanvas.blinkTick);
        pack.startApp();
        Pack.waitScreen(11, 2);
        cMIDlet.scoreSolitaire = 3000;
        Emu.key(Emu.FIRE);
        Pack.waitLauncher(3);
        assertTrue(cMIDlet.scoreSolitaire < 0);
        assertTrue(cMIDlet.showExtra);
        // shutdown hands back before it drops the game.
        Emu.waitFor(() -> SolitaireApp.game == null, 2000);
    }
}
