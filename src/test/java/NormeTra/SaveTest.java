package NormeTra;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import SellaNia.Emu;

public class SaveTest {
    /**
     * The first start creates "NormeTra.sav" and marks every variant as not yet played; the next
     * start finds the store and keeps what playing changed; CONTINUE brings back the game that
     * was quit, with the card held when it was hidden back on its column.
     */
    @Test
    public void storeMadeOnFirstStartIsReadOnTheNext() throws Exception {
        Pack.launch();
        // Left open: the emulator keeps one store object, which the game also writes.
        RecordStore store = RecordStore.openRecordStore("NormeTra.sav", false);
        assertEquals(5, store.getNumRecords());
        byte[] first = store.getRecord(1);
        assertEquals('y', first[0]);
        assertEquals('d', first[1]);
        assertEquals(1, first[8]);
        assertEquals(603, store.getRecordSize(2));
        for (int i = 0; i < 4; i++) {
            assertTrue(SolitaireCanvas.bottomRowLocked[i]);
        }
        Pack.deal();
        assertFalse(SolitaireCanvas.bottomRowLocked[0]);
        int top = SolitaireCanvas.tableauCards[6][6][1], stock = SolitaireCanvas.deckCards[0][1];

        PlayTest.press(Emu.DOWN, 2);
        PlayTest.goTo(6);
        PlayTest.press(Emu.FIRE, 2);
        assertEquals(1, SolitaireCanvas.cardsHeld);
        Display.getDisplay(SolitaireApp.midlet).setCurrent(new Form(""));
        Emu.sleep(300);
        Display.getDisplay(SolitaireApp.midlet).setCurrent(SolitaireApp.game);
        Pack.waitScreen(11, 2);
        Emu.key(Emu.SOFT_RIGHT);
        Pack.waitLauncher(2);
        Emu.sleep(500);
        Emu.key(Emu.FIRE);
        Pack.waitScreen(11, 0);
        assertFalse(SolitaireCanvas.bottomRowLocked[0]);
        assertTrue(SolitaireCanvas.bottomRowLocked[1]);
        assertEquals(5, SolitaireCanvas.recordStore.getNumRecords());
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Pack.waitScreen(2, -1);
        assertEquals(7, SolitaireCanvas.pileCounts[6]);
        assertEquals(top, SolitaireCanvas.tableauCards[6][6][1]);
        assertEquals(stock, SolitaireCanvas.deckCards[0][1]);
    }
}
