package SellaNia;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: runs the pack inside MicroEmulator's headless device at 240x320 with a memory
 * record store, as the README's start command does with a window, and sends key codes through the
 * emulator's display. One emulator runs per test JVM; Surefire forks a JVM for each test class.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Every URL the pack handed to platformRequest, in order. */
    public static final List<String> urls = new ArrayList<String>();
    private static boolean started;

    public interface Cond { boolean ok() throws Exception; }

    /** Starts the emulator with the pack's MIDlet (once per JVM) and returns the MIDlet. */
    public static synchronized cMIDlet start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    String p = "following URL:";
                    if (text != null && text.indexOf(p) >= 0) {
                        synchronized (urls) { urls.add(text.substring(text.indexOf(p) + p.length()).trim()); }
                    }
                }
            });
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "SellaNia.cMIDlet",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF" });
        }
        waitFor(new Cond() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != null; } }, 10000);
        return (cMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key as the device does, holding it for about two frames. */
    public static void key(int code) {
        display().keyPressed(code);
        sleep(150);
        display().keyReleased(code);
        sleep(150);
    }

    /** Polls until the condition holds; fails the test with the message after the time limit. */
    public static void waitFor(Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (c.ok()) return;
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + ms + " ms");
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Goes to the carousel, turns it to entry 0 to 4 and selects it, which launches the entry. */
    public static cMIDlet launchEntry(int entry) {
        cMIDlet m = Launcher.toCarousel();
        Launcher.goTo(m, entry);
        key(FIRE);
        return m;
    }

    /** The launcher's screen (its state), for the games' tests. */
    public static int launcherState() {
        return cMIDlet.app.canvas.state;
    }

    private Emu() {}
}
