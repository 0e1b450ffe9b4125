package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
    /**
     * First run: the list wraps both ways over five languages, confirm stores the choice in record
     * 1 and loads its text, and the loader keeps the glyphs the list built; opened from the
     * submenu, back restores it; the next start reads it.
     */
    @Test
    public void languageIsChosenStoredRestoredOnBackAndUsedAtNextStart() throws Exception {
        cMIDlet m = Emu.start();
        Launcher.waitState(m, -2);
        Object[] glyphs = GameMenuCanvas.spriteSheet.images[0].clone();
        Emu.key(Emu.UP);
        assertEquals(4, cMIDlet.languageIndex);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(1, cMIDlet.languageIndex);
        Emu.key(Emu.FIRE);
        Launcher.waitState(m, 0);
        assertEquals(1, Launcher.record(1));
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 2);
        assertArrayEquals(glyphs, GameMenuCanvas.spriteSheet.images[0]);

        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 10);
        assertEquals("FR LANGUAGE", m.canvas.menuItems[2]);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Launcher.waitState(m, -2);
        Emu.key(Emu.DOWN);
        assertEquals(2, cMIDlet.languageIndex);
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 2);
        assertEquals(1, cMIDlet.languageIndex);

        m.canvas.exitGame();
        cMIDlet.languageIndex = 0;
        m.canvas = null;
        m.startApp();
        Launcher.waitState(m, 0);
        assertEquals(1, cMIDlet.languageIndex);
    }
}
