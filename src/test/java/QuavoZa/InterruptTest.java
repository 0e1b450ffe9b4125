package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class InterruptTest {
    /** Another screen taking the display stops the frames; coming back opens the pause menu, whose first item resumes. */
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
        Pack.waitState(9, 3000);
        assertEquals(3, GameCanvas2.menuId);
        Pack.ready();
        Emu.key(Emu.FIRE);
        Pack.waitState(8, 3000);
        assertTrue(Emu.current() == Main.game);
    }
}
