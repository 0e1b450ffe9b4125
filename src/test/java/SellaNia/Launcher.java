package SellaNia;

import javax.microedition.rms.RecordStore;

/** Test helper: waits on the launcher's screens and reads its frame and record store. */
final class Launcher {
    static void waitState(final cMIDlet m, final int state) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return m.canvas.state == state; } }, 15000);
        Emu.sleep(300);
    }

    /** On a first run takes the first language and sound off; then waits for the carousel. */
    static cMIDlet toCarousel() {
        final cMIDlet m = Emu.start();
        Emu.waitFor(new Emu.Cond() { public boolean ok() {
            return m.canvas.state == -2 || m.canvas.state == 0 || m.canvas.state == 2;
        } }, 15000);
        if (m.canvas.state == -2) {
            Emu.sleep(300);
            Emu.key(Emu.FIRE);
            waitState(m, 0);
        }
        if (m.canvas.state == 0) {
            Emu.sleep(300);
            Emu.key(Emu.SOFT_RIGHT);
        }
        waitState(m, 2);
        return m;
    }

    /** Presses a carousel direction and waits until the four-frame slide has ended. */
    static void slide(cMIDlet m, int key) {
        Emu.key(key);
        Emu.sleep(400);
    }

    /** Slides right until the carousel shows the entry. */
    static void goTo(cMIDlet m, int entry) {
        waitState(m, 2);
        for (int i = 0; i < 6 && m.canvas.menuIndex != entry; i++) {
            slide(m, Emu.RIGHT);
        }
        if (m.canvas.menuIndex != entry) throw new AssertionError("carousel did not reach entry " + entry);
    }

    static void waitUrls(final int count) {
        Emu.waitFor(new Emu.Cond() { public boolean ok() { return Emu.urls.size() >= count; } }, 5000);
    }

    /** True when the launcher's frame holds a pixel of the colour in the rectangle. */
    static boolean hasColor(cMIDlet m, int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        m.frame.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) return true;
        }
        return false;
    }

    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("DemoPack", false);
        try {
            return store.getRecord(id)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    private Launcher() {}
}
