package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    /** First run: stripes and title, language list, sound prompt, loader, carousel on the link entry. */
    @Test
    public void firstRunGoesFromStripesThroughLanguageAndSoundToCarousel() {
        final cMIDlet m = Emu.start();
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return m.canvas.state == 1 && m.canvas.startupFrame > 12 && !Launcher.hasColor(m, 0, 118, 158, 4, 4);
        } }, 10000);
        Launcher.waitState(m, -2);
        assertTrue(m.canvas.firstRun);
        Emu.key(Emu.FIRE);
        Launcher.waitState(m, 0);
        Emu.key(Emu.SOFT_LEFT);
        Launcher.waitState(m, 2);
        assertEquals(5, m.canvas.menuIndex);
        assertSame(m.canvas, Emu.current());
    }
}
