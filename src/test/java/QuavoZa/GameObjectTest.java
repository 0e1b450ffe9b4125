package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import SellaNia.Emu;

public class GameObjectTest {
    /** Runs r on the display thread between two frames, so it does not race the game's update. */
    static void serially(final Runnable r) {
        final boolean[] done = { false };
        Display.getDisplay(Main.midlet).callSerially(() -> { r.run(); done[0] = true; });
        Emu.waitFor(() -> done[0], 2000);
    }

    /** Holds a key until the player has moved the distance (map units) and returns its smallest step per frame. */
    static int smallestStep(int key, final int distance) {
        final GameObject p = GameCanvas2.player;
        final int start = p.posX;
        final int[] last = { start, Integer.MAX_VALUE };
        Pack.hold(key, () -> {
            int x = p.posX;
            if (x != last[0]) {
                last[1] = Math.min(last[1], Math.abs(x - last[0]));
                last[0] = x;
            }
            return Math.abs(x - start) >= distance << 8;
        }, 6000);
        return last[1];
    }

    /**
     * The player's rules in play: it walks 2 units a frame and runs 4 after a double tap, a jump
     * leaves the ground and lands on it again, damage while hurt counts only when forced, a snapshot
     * brings it back, and a fall into the pit with no checkpoint ends in the death message, from
     * which the exit screen's retry plays again with the menu stack as deep as before.
     */
    @Test
    public void playerRules() throws Exception {
        Pack.launch();
        Pack.play();
        Emu.waitFor(() -> !GameCanvas2.taskRunning, 8000);
        Emu.sleep(800);
        final GameObject p = GameCanvas2.player;
        assertEquals(512, smallestStep(Emu.LEFT, 8));
        assertEquals(1, p.flags & 1);
        Emu.sleep(600);
        Emu.key(Emu.RIGHT);
        assertEquals(1024, smallestStep(Emu.RIGHT, 24));
        assertEquals(0, p.flags & 1);

        final int ground = p.posY;
        final int[] top = { ground };
        Emu.key(Emu.UP);
        Emu.waitFor(() -> { top[0] = Math.min(top[0], p.posY); return p.state == 4 && top[0] < ground; }, 5000);
        assertTrue(top[0] < ground - (32 << 8));
        assertEquals(ground, p.posY);

        final int health = p.health;
        final int[] seen = new int[3];
        serially(() -> {
            p.damage(30, 0);
            p.damage(30, 0);
            seen[0] = p.health;
            seen[1] = p.state;
            p.damage(30, 1);
            seen[2] = p.health;
        });
        assertEquals(health - 30, seen[0]);
        assertEquals(6, seen[1]);
        assertEquals(health - 60, seen[2]);
        Emu.waitFor(() -> p.state == 4, 3000);

        final int[] snapshot = p.saveState();
        smallestStep(Emu.LEFT, 8);
        serially(() -> { p.damage(10, 1); p.restoreState(snapshot); });
        assertEquals(snapshot[1], p.posX);
        assertEquals(health - 60, p.health);

        Pack.hold(Emu.LEFT, () -> p.health <= 0, 10000);
        Emu.waitFor(() -> GameCanvas2.messageType == 1 && GameCanvas2.messageText == 0, 5000);
        assertFalse(GameCanvas2.checkpointSaved);

        Field stack = GameCanvas2.class.getDeclaredField("stackTop");
        stack.setAccessible(true);
        Pack.ready();
        Emu.key(Emu.FIRE);
        Pack.waitState(14, 10000);
        int depth = stack.getInt(null);
        Emu.sleep(300);
        Emu.key(Emu.FIRE);
        Pack.waitState(7, 20000);
        assertEquals(depth, stack.getInt(null));
    }
}
