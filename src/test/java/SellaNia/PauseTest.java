package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    /** pauseApp stops the launcher's frames; startApp lets them run again. */
    @Test
    public void pauseStopsFramesAndStartResumes() {
        final cMIDlet m = Launcher.toCarousel();
        m.pauseApp();
        Emu.sleep(200);
        int frame = m.canvas.stepCounter;
        Emu.sleep(300);
        assertEquals(frame, m.canvas.stepCounter);
        m.startApp();
        Emu.sleep(500);
        frame = m.canvas.stepCounter;
        Emu.sleep(300);
        assertTrue(frame != m.canvas.stepCounter);
        assertSame(m.canvas, Emu.current());
    }
}
