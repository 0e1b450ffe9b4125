package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class InterruptTest {
    /**
     * Another screen taking the display stops the frames; coming back opens the pause menu, whose
     * first item resumes; the selected row and the disabled ones show in colours of their own.
     * The device pausing the MIDlet opens the pause menu too, and after it resumes the MIDlet the
     * menu takes keys again.
     */
    @Test
    public void hiddenGamePausesAndResumes() throws Exception {
        cMIDlet m = Pack.launch();
        Pack.play();
        Pack.scriptDone();
        Display.getDisplay(m).setCurrent(new Form("call"));
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return GameCanvas2.paused; } }, 3000);
        Emu.sleep(200);
        int time = GameCanvas2.player.animTime + 100 * GameCanvas2.player.animFrame;
        Emu.sleep(600);
        assertEquals(time, GameCanvas2.player.animTime + 100 * GameCanvas2.player.animFrame);
        Display.getDisplay(m).setCurrent(Main.game);
        Pack.waitState(9, 10000);
        assertEquals(3, GameCanvas2.menuId);
        Emu.waitFor(() -> Pack.shows(0xFFFF00, 0, 0, 240, 320), 3000);
        assertTrue(Pack.shows(0x808080, 0, 0, 240, 320));
        Pack.ready();
        Emu.key(Emu.FIRE);
        Pack.waitState(8, 10000);
        assertTrue(Emu.current() == Main.game);
        Pack.ready();
        MIDletBridge.getMIDletAccess().pauseApp();
        Pack.waitState(9, 10000);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Emu.current() == Main.game);
        Pack.ready();
        Emu.key(Emu.FIRE);
        Pack.waitState(8, 10000);
    }
}
