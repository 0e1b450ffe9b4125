package SellaNia;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import QuateTro.GameCanvas2;
import QuateTro.GameHost;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    /**
     * Entry 3 shows the progress bar, stores its link for the game, then shows its own screen:
     * select opens the link, and the right soft key goes back to the pack, which restarts
     * straight into the loader. The pack's end clears that start flag.
     */
    @Test
    public void a_blockBreakerShowsItsScreenLinkAndGoesBack() throws Exception {
        final cMIDlet m = Launcher.toCarousel();
        Launcher.goTo(m, 3);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return m.canvas.state == 8 && Launcher.hasColor(m, 0xFFFFFF, 78, 187, 4, 2);
        } }, 5000);
        Launcher.waitState(m, 3);
        assertEquals(60000, cMIDlet.scoreBlockBreaker);
        assertEquals("http://portal.example/egames/app=APP_ID_3", cMIDlet.platformUrl);
        Emu.key(Emu.FIRE);
        Launcher.waitUrls(1);
        assertEquals("http://portal.example/egames/app=APP_ID_3", Emu.urls.get(0));

        GameMenuCanvas old = m.canvas;
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return m.canvas.state == 5; } }, 5000);
        assertNotSame(old, m.canvas);
        assertEquals(1, Launcher.record(2));
        Launcher.waitState(m, 2);
        m.destroyApp(true);
        assertEquals(0, Launcher.record(2));
        m.canvas = null;
        m.startApp();
        Launcher.waitState(m, 0);
    }

    /** Entry 1 starts the stand-in; its key hands back to the carousel. */
    @Test
    public void b_quateTroStartsAndHandsBackToCarousel() {
        final cMIDlet m = Launcher.toCarousel();
        Launcher.goTo(m, 1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() instanceof GameCanvas2; } }, 5000);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() == m.canvas; } }, 5000);
        Launcher.waitState(m, 2);
        assertEquals(1, m.canvas.menuIndex);
        assertNull(GameHost.instance);
    }

    /** A game that ended its demo hands back to the entry's screen with the extra line. */
    @Test
    public void c_demoEndHandsBackToEntryScreen() {
        final cMIDlet m = Launcher.toCarousel();
        Launcher.goTo(m, 1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() instanceof GameCanvas2; } }, 5000);
        cMIDlet.showExtra = true;
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 3);
        assertSame(m.canvas, Emu.current());
    }

    /** destroyApp from a game on screen hands back instead of stopping the launcher. */
    @Test
    public void d_destroyAppFromGameHandsBack() {
        final cMIDlet m = Emu.start();
        cMIDlet.showExtra = false;
        m.canvas.state = 2;
        Launcher.goTo(m, 1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() instanceof GameCanvas2; } }, 5000);
        m.destroyApp(false);
        Launcher.waitState(m, 2);
        assertFalse(m.canvas.exitRequested);
    }

    /** The submenu's exit row ends the pack. */
    @Test
    public void z_exitRowEndsThePack() {
        cMIDlet m = Emu.start();
        Launcher.waitState(m, 2);
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 10);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.sleep(500);
        assertTrue(m.canvas.exitRequested);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
