package SellaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkTest {
    /**
     * With no URL-* attribute set, the link entry and a title entry's link row request their
     * built-in addresses.
     */
    @Test
    public void linkEntryAndLinkRowRequestTheirAddresses() {
        cMIDlet m = Launcher.toCarousel();
        Emu.key(Emu.FIRE);
        Launcher.waitUrls(1);
        assertEquals("http://portal.example/games", Emu.urls.get(0));
        Launcher.goTo(m, 2);
        Emu.key(Emu.SOFT_RIGHT);
        Launcher.waitState(m, 10);
        Emu.key(Emu.FIRE);
        Launcher.waitUrls(2);
        assertEquals("http://portal.example/egames/app=APP_ID_1", Emu.urls.get(1));
    }
}
