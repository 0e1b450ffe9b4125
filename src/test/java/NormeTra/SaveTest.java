package NormeTra;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import SellaNia.Emu;

public class SaveTest {
    /**
     * The first start creates "NormeTra.sav" and marks every variant as not yet played; the next
     * start finds the store and keeps what playing changed.
     */
    @Test
    public void storeMadeOnFirstStartIsReadOnTheNext() throws Exception {
        Pack.launch();
        RecordStore store = RecordStore.openRecordStore("NormeTra.sav", false);
        assertEquals(5, store.getNumRecords());
        byte[] first = store.getRecord(1);
        assertEquals('y', first[0]);
        assertEquals('d', first[1]);
        assertEquals(1, first[8]);
        assertEquals(603, store.getRecordSize(2));
        store.closeRecordStore();
        for (int i = 0; i < 4; i++) {
            assertTrue(SolitaireCanvas.bottomRowLocked[i]);
        }
        Pack.deal();
        assertFalse(SolitaireCanvas.bottomRowLocked[0]);

        Emu.key(Emu.SOFT_RIGHT);
        Pack.waitScreen(11, 2);
        Emu.key(Emu.SOFT_RIGHT);
        Pack.waitLauncher(2);
        Emu.sleep(500);
        Emu.key(Emu.FIRE);
        Pack.waitScreen(11, 0);
        assertFalse(SolitaireCanvas.bottomRowLocked[0]);
        assertTrue(SolitaireCanvas.bottomRowLocked[1]);
        assertEquals(5, SolitaireCanvas.recordStore.getNumRecords());
    }
}
