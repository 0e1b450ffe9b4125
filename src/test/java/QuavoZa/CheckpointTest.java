package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.Emu;

public class CheckpointTest {
    /**
     * Fire skips the opening script to its final part; the checkpoint passed is stored, and after a
     * fall into the pit the level comes back with the player there and no opening script.
     */
    @Test
    public void skipThenCheckpointStoredAndRestored() throws Exception {
        Pack.launch();
        Pack.play();
        Pack.hold(Emu.FIRE, new Emu.Cond() { public boolean ok() { return GameCanvas2.taskText == 1; } }, 8000);
        assertNull(GameCanvas2.taskSprites[0]);
        Pack.scriptDone();
        assertFalse(GameCanvas2.checkpointSaved);
        Pack.hold(Emu.RIGHT, new Emu.Cond() { public boolean ok() { return GameCanvas2.checkpointSaved; } }, 15000);
        assertEquals(152, GameCanvas2.checkpointX >> 8);
        Pack.hold(Emu.LEFT, new Emu.Cond() { public boolean ok() { return GameCanvas2.player.health <= 0; } }, 20000);
        Pack.waitState(7, 15000);
        Pack.ready();
        Emu.key(Emu.FIRE);
        Pack.waitState(8, 10000);
        assertEquals(152, GameCanvas2.player.posX >> 8);
        assertTrue(GameCanvas2.player.health > 0);
        assertFalse(GameCanvas2.taskRunning);
    }
}
