package QuavoZa;

import java.lang.reflect.Field;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import SellaNia.Emu;
import SellaNia.GameMenuCanvas;
import SellaNia.cMIDlet;

/** Steps shared by QuavoZa's tests: the pack is driven from its launcher by key codes, as a user does. */
final class Pack {
    static int launcherField(String name) throws Exception {
        Field f = GameMenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(Emu.current());
    }

    static void waitLauncher(final int state) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() throws Exception {
            return Emu.current() instanceof GameMenuCanvas && launcherField("state") == state; } }, 30000);
    }

    /** State 5 counts once a frame has drawn the menu: startGame and returnToMainMenu hold it a moment with stateTick 0 before loading. */
    static void waitState(final int state, long ms) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return GameCanvas2.state == state && (state != 5 || GameCanvas2.stateTick > 0); } }, ms);
    }

    static cMIDlet launch() throws Exception {
        return launch(0);
    }

    /** Boots the pack, picks the language in the launcher's list, answers the sound prompt and starts carousel entry 0. */
    static cMIDlet launch(int language) throws Exception {
        cMIDlet m = Emu.start();
        waitLauncher(-2);
        for (int i = 0; i < language; i++)
            Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        waitLauncher(0);
        Emu.key(Emu.SOFT_RIGHT);
        startEntry0();
        return m;
    }

    /** On the carousel, which a new launcher opens at its link entry, turns to entry 0 and starts it. */
    static void startEntry0() {
        waitLauncher(2);
        Emu.key(Emu.RIGHT);
        Emu.waitFor(new Emu.Cond() { public boolean ok() throws Exception {
            return launcherField("menuIndex") == 0 && launcherField("state") == 2; } }, 10000);
        Emu.sleep(300);
        Emu.key(Emu.FIRE);
    }

    /** Waits until the canvas takes keys again: no input delay, and on the main menu no animation running. */
    static void ready() {
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return GameCanvas2.inputDelay == 0 && (GameCanvas2.state != 5 || GameCanvas2.menuScroll == 0 && GameCanvas2.menuAnim == 0); } }, 10000);
        Emu.sleep(200);
    }

    /** Taps a key until the highlighted menu item is the one wanted. */
    static void select(int key, final int item) {
        for (int i = 0; i < 8 && GameCanvas2.menuItems[GameCanvas2.menuSelection] != item; i++) {
            final int from = GameCanvas2.menuSelection;
            Emu.key(key);
            Emu.waitFor(new Emu.Cond() { public boolean ok() { return GameCanvas2.menuSelection != from; } }, 10000);
            ready();
        }
    }

    /** From QuavoZa's main menu: "Play", the end screen's confirm, the level title, then play (state 8). */
    static void play() {
        waitState(5, 40000);
        ready();
        select(Emu.RIGHT, 3);
        Emu.key(Emu.FIRE);
        waitState(14, 10000);
        Emu.sleep(300);
        Emu.key(Emu.FIRE);
        waitState(7, 20000);
        ready();
        Emu.key(Emu.FIRE);
        waitState(8, 10000);
    }

    /** Waits for the end of the running script, then for the canvas to take keys. */
    static void scriptDone() {
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return !GameCanvas2.taskRunning; } }, 15000);
        ready();
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, Emu.Cond until, long ms) {
        Emu.display().keyPressed(key);
        try {
            Emu.waitFor(until, ms);
        } finally {
            Emu.display().keyReleased(key);
        }
    }

    /** True when the device's screen holds a pixel of the colour in the rectangle. */
    static boolean shows(int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(px, 0, w, x, y, w, h);
        for (int p : px)
            if ((p & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /** True while a thread is running the canvas's game loop. */
    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("QuavoZa.GameCanvas2") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }
}
