package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import SellaNia.Emu;

public class StartTest {
    /**
     * Carousel entry 0 starts the game: the logo screens, the loader, then the main menu, whose
     * header shows in the font's colour and where a tap released before any frame saw it still
     * moves the selection once.
     */
    @Test
    public void logoScreensLoadingAndMenu() throws Exception {
        Pack.launch();
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.current() instanceof GameCanvas2; } }, 10000);
        final List<Integer> states = new ArrayList<Integer>();
        final int[] screens = new int[1];
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            int s = GameCanvas2.state;
            if (states.isEmpty() || states.get(states.size() - 1) != s)
                states.add(s);
            if (s == 2)
                screens[0] = Math.max(screens[0], GameCanvas2.screenIndex);
            return s == 5 && GameCanvas2.stateTick > 0; } }, 40000);
        assertTrue(states.toString(), states.indexOf(2) >= 0 && states.indexOf(2) < states.indexOf(6) && states.indexOf(6) < states.lastIndexOf(5));
        assertEquals(2, screens[0]);
        assertEquals(0, GameCanvas2.menuId);
        assertEquals(4, GameCanvas2.menuItems[GameCanvas2.menuSelection]);
        assertTrue(Emu.current() == Main.game && Pack.loopRunning());
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Pack.shows(0xFFFF00, 0, 0, 240, 40); } }, 3000);
        Pack.ready();
        Emu.display().keyPressed(Emu.RIGHT);
        Emu.display().keyReleased(Emu.RIGHT);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return GameCanvas2.menuItems[GameCanvas2.menuSelection] == 3; } }, 5000);
    }
}
