package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.Emu;

public class PlayTest {
    /** Level 0 loads, its opening script runs, then the player walks with the keys, the camera follows and the HUD shows. */
    @Test
    public void levelScriptMovesCameraAndHud() throws Exception {
        Pack.launch();
        Pack.play();
        assertEquals(24, GameCanvas2.mapWidth);
        assertTrue(GameCanvas2.taskRunning);
        assertNotNull(GameCanvas2.taskSprites[0]);
        assertEquals(0, GameCanvas2.taskText);
        Pack.scriptDone();
        assertEquals(45, GameCanvas2.shownHealth);
        final int x = GameCanvas2.player.posX;
        final int camera = GameCanvas2.cameraX;
        Pack.hold(Emu.RIGHT, new Emu.Cond() { public boolean ok() { return GameCanvas2.player.posX > x + (24 << 8); } }, 10000);
        Emu.sleep(300);
        assertTrue(GameCanvas2.cameraX < camera);
        Pack.hold(Emu.LEFT, new Emu.Cond() { public boolean ok() { return GameCanvas2.player.posX < x; } }, 10000);
    }
}
