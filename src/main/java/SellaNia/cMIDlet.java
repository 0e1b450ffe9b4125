/*
 * The pack's MIDlet. It starts the launcher canvas, gives it its off-screen frame, starts each
 * game from the carousel and takes control back when a game hands it back. The static fields are
 * the values the launcher and the games share.
 */
package SellaNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    static cMIDlet app;
    /** Language of the launcher and the games, 0 to 4 (English, French, German, Italian, Spanish). */
    public static int languageIndex;
    public static boolean soundOn;
    /** Set when a game ended its demo; the entry's screen (state 3) then shows its extra line. */
    public static boolean showExtra;
    /** Demo time in ms that the launcher stores for each entry before starting it. */
    public static int scoreQuavoZa, scoreQuateTro, scoreAsphalt, scoreBlockBreaker, scoreSolitaire;
    boolean returnToMenu;

    GameMenuCanvas canvas;
    Image frame;

    public cMIDlet()
    {
        app = this;
    }

    protected void startApp()
    {
        if (canvas == null) {
            canvas = new GameMenuCanvas(this);
        }
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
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

    void notifyExit()
    {
        notifyDestroyed();
    }

    /** A game hands control back to the launcher. */
    public void exitGame(boolean unconditional)
    {
    }

    void launchQuavoZa()
    {
    }

    void launchQuateTro()
    {
    }

    void launchAsphalt()
    {
    }

    void launchBlockBreaker()
    {
    }

    void launchSolitaire()
    {
    }
}
