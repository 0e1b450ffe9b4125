package NormeTra;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import SellaNia.Emu;
import SellaNia.cMIDlet;

public class MenuTest {
    static void press(int key, int screen, int menu) {
        Emu.key(key);
        Pack.waitScreen(screen, menu);
    }

    /**
     * The game menu's help pages turn and close; in play the right soft key pauses, select
     * resumes (also with the pointer on an emptied column), a hidden game is paused without
     * spending demo time, and the pause menu's right soft key leaves for the pack.
     */
    @Test
    public void helpPagesPauseResumeAndExitToPack() {
        Pack.launch();
        assertEquals(cMIDlet.soundOn, (SolitaireCanvas.optionFlags & 16) != 0);
        press(Emu.UP, 11, 0);
        press(Emu.UP, 11, 0);
        press(Emu.UP, 11, 0);
        assertEquals(7, SolitaireCanvas.menuItem);
        press(Emu.FIRE, 15, 9);
        press(Emu.RIGHT, 15, 9);
        press(Emu.RIGHT, 15, 9);
        assertEquals(2, SolitaireCanvas.messageIndex);
        press(Emu.FIRE, 11, 0);
        assertEquals(7, SolitaireCanvas.menuItem);

        Pack.deal();
        PlayTest.column(1, new int[0]);
        press(Emu.DOWN, 2, -1);
        assertEquals(1, SolitaireCanvas.pointerPile);
        press(Emu.SOFT_RIGHT, 11, 2);
        press(Emu.FIRE, 2, -1);
        Display.getDisplay(SolitaireApp.midlet).setCurrent(new Form(""));
        Emu.sleep(300);
        int left = cMIDlet.scoreSolitaire;
        Emu.sleep(1000);
        assertEquals(left, cMIDlet.scoreSolitaire);
        Display.getDisplay(SolitaireApp.midlet).setCurrent(SolitaireApp.game);
        Pack.waitScreen(11, 2);
        press(Emu.FIRE, 2, -1);
        press(Emu.SOFT_RIGHT, 11, 2);
        Emu.key(Emu.SOFT_RIGHT);
        Pack.waitLauncher(2);
        assertNull(SolitaireApp.midlet);
    }
}
