package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /** The prompt's left soft key turns sound on; the submenu's sound row toggles it and its label. */
    @Test
    public void promptAndSubmenuSetSound() {
        cMIDlet m = Emu.start();
        Launcher.waitState(m, -2);
        Emu.key(Emu.FIRE);
        Launcher.waitState(m, 0);
        Emu.key(Emu.SOFT_LEFT);
        Launcher.waitState(m, 2);
        assertTrue(cMIDlet.soundOn);

        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 10);
        assertEquals("EN SOUND EN ON", m.canvas.menuItems[1]);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.sleep(300);
        assertFalse(cMIDlet.soundOn);
        assertEquals("EN SOUND EN OFF", m.canvas.menuItems[1]);
    }
}
