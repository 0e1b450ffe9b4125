package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.GameMenuCanvas;
import SellaNia.cMIDlet;

public class ExitTest {
    /**
     * Reaching the level's end hands the pack back with the demo over: the launcher shows the
     * entry's screen and the loop ends. Back on the carousel, entry 0 starts the game again.
     */
    @Test
    public void levelEndHandsBack() throws Exception {
        Pack.launch();
        Pack.play();
        Pack.hold(Emu.FIRE, new Emu.Cond() { public boolean ok() { return !GameCanvas2.taskRunning; } }, 8000);
        Pack.ready();
        Pack.hold(Emu.RIGHT, new Emu.Cond() { public boolean ok() { return Emu.current() instanceof GameMenuCanvas; } }, 25000);
        assertTrue(cMIDlet.showExtra);
        assertEquals(0, GameCanvas2.state);
        Pack.waitLauncher(3);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return !Pack.loopRunning(); } }, 3000);
        Emu.waitFor(() -> Pack.launcherField("pauseTicks") == 0, 5000);
        Emu.key(Emu.SOFT_RIGHT);
        Pack.startEntry0();
        Pack.waitState(5, 40000);
    }
}
