package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class CarouselTest {
    /** Left and right slide one entry at a time and wrap between the link entry 5 and entry 0. */
    @Test
    public void slidesWrapOverSixEntries() {
        cMIDlet m = Launcher.toCarousel();
        assertEquals(5, m.canvas.menuIndex);
        Launcher.slide(m, Emu.RIGHT);
        assertEquals(0, m.canvas.menuIndex);
        Launcher.slide(m, Emu.RIGHT);
        assertEquals(1, m.canvas.menuIndex);
        Launcher.slide(m, Emu.LEFT);
        Launcher.slide(m, Emu.LEFT);
        assertEquals(5, m.canvas.menuIndex);
        Launcher.slide(m, Emu.LEFT);
        assertEquals(4, m.canvas.menuIndex);
    }
}
