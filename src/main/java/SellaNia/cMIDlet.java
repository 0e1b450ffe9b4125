/*
 * The pack's MIDlet. It starts the launcher canvas, gives it its off-screen frame, starts each
 * game from the carousel and takes control back when a game hands it back. The static fields are
 * the values the launcher and the games share.
 */
package SellaNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import QuateTro.GameHost;

public class cMIDlet extends MIDlet
{
    static cMIDlet app;
    /** Language of the launcher and the games, 0 to 4 (English, French, German, Italian, Spanish). */
    public static int languageIndex;
    public static boolean soundOn;
    /**
     * Set by a game when its demo ended and cleared when one starts. A game handing back with it
     * set leads to the entry's screen (state 3), which then shows its extra line.
     */
    public static boolean showExtra;
    /** Demo time in ms that the launcher stores for each entry before starting it. */
    public static int scoreQuavoZa, scoreQuateTro, scoreAsphalt, scoreBlockBreaker, scoreSolitaire;
    /**
     * Set by the entry's screen (state 3) before notifyExit: the launcher starts again, straight
     * into its loader, instead of the pack ending.
     */
    boolean returnToMenu;

    GameMenuCanvas canvas;
    Image frame;
    /** Screen that was current when the pack was paused. */
    Displayable pausedScreen;

    public cMIDlet()
    {
        app = this;
    }

    /** The first call starts the launcher; later calls show again what pauseApp hid. */
    protected void startApp()
    {
        if (canvas == null) {
            canvas = new GameMenuCanvas(this);
        }
        else if (pausedScreen == canvas) {
            // The canvas stays the current screen while the pack is paused, so it is only told
            // that it is shown again.
            canvas.showNotify();
        }
        else if (QuavoZa.Main.game != null && pausedScreen == QuavoZa.Main.game) {
            // The game stays current too; setCurrent would run its showNotify and then its
            // hideNotify, leaving it paused.
            QuavoZa.Main.game.showNotify();
        }
        else if (pausedScreen instanceof NormeTra.SolitaireCanvas) {
            // The solitaire stays current as well: its frames go on, at the pause menu.
            NormeTra.SolitaireCanvas.suspended = false;
        }
        else if (pausedScreen instanceof Asphalt2.Game) {
            Asphalt2.Game.paused = false;
        }
        else if (pausedScreen != null) {
            Display.getDisplay(this).setCurrent(pausedScreen);
            if (GameHost.instance != null) {
                GameHost.instance.resume();
            }
        }
        pausedScreen = null;
    }

    protected void pauseApp()
    {
        pausedScreen = Display.getDisplay(this).getCurrent();
        if (pausedScreen == canvas) {
            canvas.pause();
        }
        else if (QuavoZa.Main.game != null && pausedScreen == QuavoZa.Main.game) {
            QuavoZa.Main.game.interrupt();
        }
        else if (pausedScreen instanceof Asphalt2.Game) {
            Asphalt2.Game.paused = true;
        }
        else if (pausedScreen instanceof NormeTra.SolitaireCanvas) {
            // Paused as when hidden, then its frames and play timer stop.
            ((NormeTra.SolitaireCanvas)pausedScreen).hideNotify();
            NormeTra.SolitaireCanvas.suspended = true;
        }
    }

    /**
     * Called by the device when the pack ends. A game that calls it while it is on screen hands
     * control back to the launcher; a running solitaire ends through its own shutdown.
     */
    public void destroyApp(boolean unconditional)
    {
        storeStartFlag(false);
        if (canvas != null && canvas.isShown()) {
            canvas.exitGame();
        }
        else if (NormeTra.SolitaireApp.midlet != null) {
            NormeTra.SolitaireApp.shutdown(unconditional);
        }
        else if (canvas != null) {
            exitGame(unconditional);
        }
    }

    /** The launcher's 240x320 off-screen frame; made on the first call. */
    Image createFrame()
    {
        if (frame == null) {
            frame = Image.createImage(240, 320);
        }
        return frame;
    }

    Graphics getGraphics()
    {
        return createFrame().getGraphics();
    }

    /**
     * Called after the launcher stopped its loop. With returnToMenu set, start flag record 2 of
     * "DemoPack" is stored (2 sound on, 1 off) and a new launcher reads it, skipping the intro and
     * the sound prompt; otherwise the flag is cleared and the pack ends.
     */
    void notifyExit()
    {
        storeStartFlag(returnToMenu);
        if (returnToMenu) {
            returnToMenu = false;
            canvas = new GameMenuCanvas(this);
        }
        else {
            notifyDestroyed();
        }
    }

    /** Stores start flag record 2 of "DemoPack": 2 sound on, 1 off, or 0 when the pack ends. */
    static void storeStartFlag(boolean restart)
    {
        try {
            RecordStore store = RecordStore.openRecordStore("DemoPack", true);
            if (store.getNumRecords() > 1) {
                byte[] flag = new byte[] { (byte)(!restart ? 0 : soundOn ? 2 : 1) };
                store.setRecord(2, flag, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("Exception with recordstore: " + ex);
        }
    }

    /**
     * A game hands control back to the launcher: to the entry's screen when its demo ended, else
     * to the carousel.
     */
    public void exitGame(boolean unconditional)
    {
        canvas.state = showExtra ? 3 : 2;
        canvas.menuBuilt = false;
        canvas.needsRedraw = true;
        canvas.pauseInput(3);
        Display.getDisplay(this).setCurrent(canvas);
    }

    void launchQuavoZa()
    {
        showExtra = false;
        canvas.state = 2;
        logoImagePath = "/QuavoZa/exit.png";
        new QuavoZa.Main(this).update();
    }

    void launchQuateTro()
    {
        showExtra = false;
        canvas.state = 2;
        new GameHost(this).update();
    }

    void launchAsphalt()
    {
        showExtra = false;
        canvas.state = 2;
        new Asphalt2.Game(this);
    }

    /** The pack holds no code of this game: the launch shows the entry's own screen. */
    void launchBlockBreaker()
    {
        showExtra = false;
        canvas.menuBuilt = false;
        canvas.pauseInput(3);
        canvas.state = 3;
    }

    void launchSolitaire()
    {
        canvas.state = 2;
        logoImagePath = "/NormeTra/splash.png";
        final NormeTra.SolitaireApp game = new NormeTra.SolitaireApp(this);
        // The canvas is shown through the display's event queue; the game starts after that.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                game.resumeGame();
                game.pauseGame();
            }
        });
    }

    /** Address a game opens for its full version; the launcher sets it before a launch. */
    public static String platformUrl;
    /** Image a game shows on its end screen; the launcher sets it before a launch. */
    public static String logoImagePath;

    /** The launcher's last frame, which a game shows while it loads. */
    public Image getSplashImage()
    {
        return createFrame();
    }
}
