package SellaNia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    /**
     * pauseApp stops the launcher's frames; startApp lets them run again. A screen put up over the
     * paused launcher gives way to it on resume.
     */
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

        m.canvas.pause();
        Display.getDisplay(m).setCurrent(new Form(""));
        Emu.sleep(300);
        m.canvas.resume();
        Emu.sleep(300);
        assertSame(m.canvas, Emu.current());
    }
}
