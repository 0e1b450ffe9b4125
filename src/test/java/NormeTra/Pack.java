package NormeTra;

import SellaNia.Emu;

/** Test helper: starts the solitaire from the pack's carousel and waits on its screens. */
final class Pack {
    static void waitScreen(final int screen, final int menu) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return Emu.current() instanceof SolitaireCanvas && SolitaireCanvas.currentScreen == screen
                    && (menu < 0 || SolitaireCanvas.menuId == menu);
        } }, 30000);
        Emu.sleep(300);
    }

    /** Selects carousel entry 4 and waits for the game's main menu. */
    static void launch() {
        Emu.launchEntry(4);
        waitScreen(11, 0);
    }

    /** From the main menu: new game, the first variant, then its deal; waits for play. */
    static void deal() {
        SolitaireCanvas.menuItem = 1;
        Emu.key(Emu.FIRE);
        waitScreen(11, 1);
        Emu.key(Emu.FIRE);
        waitScreen(61, -1);
        Emu.key(Emu.SOFT_LEFT);
        waitScreen(2, -1);
    }

    /** Waits until the launcher is on screen again in the given state. */
    static void waitLauncher(final int state) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return Emu.current() instanceof SellaNia.GameMenuCanvas && Emu.launcherState() == state;
        } }, 30000);
    }

    private Pack() {}
}
