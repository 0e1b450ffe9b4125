/*
 * Keeps a single game host in static fields. The constructor records the midlet and creates the
 * canvas, and update initializes that canvas if one exists. destroy clears the references and then
 * asks the midlet to exit.
 */
package QuateTro;

import SellaNia.cMIDlet;

public class GameHost
{
  public static GameHost instance = null;
  public static GameCanvas2 game = null;
  public static volatile boolean ready = true;
  public static volatile boolean paused = false;
  public static cMIDlet midlet = null;

  public GameHost(cMIDlet midlet)
  {
    GameHost.midlet = midlet;
    instance = this;
    game = new GameCanvas2();
  }

  public final void update()
  {
    if (game != null) game.initialize();
  }

  public final void resume()
  {
    ready = true;
  }

  public final void destroy(boolean unload)
  {
    // The canvas and host are dropped before exiting. The midlet is still needed for exitGame, so
    // it is cleared last.
    game = null;
    instance = null;
    System.gc();
    midlet.exitGame(unload);
    midlet = null;
    System.gc();
  }
}
