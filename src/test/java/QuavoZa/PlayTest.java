package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.Emu;

public class PlayTest {
    /**
     * Level 0 loads, its opening script runs, then the player walks with the keys, the camera
     * follows and the HUD shows. A jump onto the ledge takes the pickup (power 25), a blow kills
     * the enemy walking to and fro there, and the hazard cell at the ledge's left end hurts.
     */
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

        final GameObject p = GameCanvas2.player;
        Pack.hold(Emu.RIGHT, () -> p.posX >= 192 << 8, 15000);
        Emu.key(Emu.UP);
        Emu.waitFor(() -> p.state == 4 && p.posY == 128 << 8, 5000);
        assertEquals(25, p.params[14]);
        assertEquals(1, GameCanvas2.enemyCount);
        final GameObject enemy = GameCanvas2.enemies[0];
        Emu.waitFor(() -> enemy.posX < 214 << 8, 5000);
        assertEquals(128 << 8, enemy.posY);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> GameCanvas2.enemyCount == 0, 5000);
        final int health = p.health;
        Pack.hold(Emu.LEFT, () -> p.state == 6, 5000);
        assertEquals(health - 10, p.health);
    }
}
