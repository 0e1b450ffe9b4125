package SellaNia;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SubmenuTest {
    /** The right soft key opens six rows on a title entry; the cursor wraps and back closes it. */
    @Test
    public void rightSoftKeyOpensRowsAndBackCloses() {
        cMIDlet m = Launcher.toCarousel();
        Launcher.goTo(m, 0);
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 10);
        assertEquals(Arrays.asList("EN GET FULL GAME", "EN PLAY", "EN SOUND EN OFF", "EN LANGUAGE", "EN BACK", "EN EXIT"),
                Arrays.asList(m.canvas.menuItems));
        Emu.key(Emu.UP);
        assertEquals(5, m.canvas.menuCursor);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Launcher.waitState(m, 2);
        assertEquals(0, m.canvas.menuIndex);
    }
}
