package QuavoZa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class QuitTest {
    static void handedBack(int launcherState) {
        Pack.waitLauncher(launcherState);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return !Pack.loopRunning(); } }, 3000);
    }

    static void relaunch() {
        Emu.sleep(500);
        Emu.key(Emu.FIRE);
    }

    /**
     * The pause menu's quit and the main menu's exit hand back to the carousel, and the game starts
     * again from it each time; a lost level's right soft key hands back with the demo over.
     */
    @Test
    public void quitItemsHandBack() throws Exception {
        Pack.launch();
        Pack.play();
        Pack.scriptDone();
        Emu.key(Emu.SOFT_LEFT);
        Pack.waitState(9, 10000);
        Pack.ready();
        Pack.select(Emu.DOWN, 10);
        Emu.key(Emu.FIRE);
        handedBack(2);
        assertFalse(cMIDlet.showExtra);

        relaunch();
        Pack.waitState(5, 40000);
        Pack.ready();
        Pack.select(Emu.LEFT, 10);
        Emu.key(Emu.FIRE);
        handedBack(2);

        relaunch();
        Pack.play();
        Pack.scriptDone();
        Pack.hold(Emu.LEFT, new Emu.Cond() { public boolean ok() { return GameCanvas2.messageText == 0; } }, 20000);
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return GameCanvas2.messageTicks >= 7; } }, 5000);
        Pack.ready();
        Emu.key(Emu.SOFT_RIGHT);
        handedBack(3);
        assertTrue(cMIDlet.showExtra);
    }
}
