/*
 * Static holder for the solitaire session. The constructor stores itself and the midlet, clears
 * the midlet's demo-ended flag and creates the canvas. Pause and resume delegate to the canvas.
 */
package NormeTra;

import SellaNia.cMIDlet;

public class SolitaireApp
{
  public static long seed = 0x12345678L;

  static SolitaireApp instance = null;
  static SolitaireCanvas game = null;
  public static cMIDlet midlet = null;

  static boolean initialized = false;

  public SolitaireApp(cMIDlet midlet)
  {
    instance = this;
    this.midlet = midlet;
    cMIDlet.showExtra = false;

    game = new SolitaireCanvas();
  }

  public final void pauseGame()
  {
    game.refreshDisplay();
  }

  public final void resumeGame()
  {
    game.allowRedraw();
  }

  /**
   * Depends on the constructor having set game and midlet. Sound stops before the exit request.
   * The canvas's loop ends with the session, and the next session starts and initialises anew,
   * with no game loaded, so that its hideNotify does not take it for a game to pause.
   */
  public static final void shutdown(boolean unconditional)
  {
    game.stopSound();
    SolitaireCanvas.dealMode = -1;
    midlet.exitGame(unconditional);
    midlet = null;
    game = null;
    initialized = false;
    SolitaireCanvas.suspended = true;
    System.gc();
  }
}
