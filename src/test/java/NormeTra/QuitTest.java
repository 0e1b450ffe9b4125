package NormeTra;

import static org.junit.Assert.*;

import org.junit.Test;

import SellaNia.Emu;

public class QuitTest {
    /** The menu's exit hands back to the carousel, whose entry then starts the game anew. */
    @Test
    public void exitReturnsToCarouselAndEntryStartsAgain() {
        Pack.launch();
        SolitaireCanvas first = SolitaireApp.game;
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Pack.waitScreen(11, 0);
        assertEquals(8, SolitaireCanvas.menuItem);
        Emu.key(Emu.FIRE);
        Pack.waitLauncher(2);
        // shutdown hands back before it drops the game.
        Emu.waitFor(() -> SolitaireApp.game == null, 2000);
        Emu.sleep(500);
        Emu.key(Emu.FIRE);
        Pack.waitScreen(11, 0);
        assertNotSame(first, SolitaireApp.game);
        assertSame(SolitaireApp.game, Emu.current());
    }
}
