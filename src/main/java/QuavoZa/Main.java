/*
 * Keeps the game's host in static fields, as QuateTro's GameHost does. The constructor records the
 * midlet and creates the canvas, whose own thread loads and runs the game; update shows it. leave
 * ends the canvas's loop and hands control back to the midlet, once.
 */
package QuavoZa;

import SellaNia.cMIDlet;

public class Main
{
  public static Main controller = null;
  public static GameCanvas2 game = null;
  public static cMIDlet midlet = null;
  private boolean left = false;

  public Main(cMIDlet midlet)
  {
    Main.midlet = midlet;
    controller = this;
    // Finishing level 0 leaves nextLevel at 1, and the pack holds only level 0.
    GameCanvas2.nextLevel = 0;
    game = new GameCanvas2();
  }

  public final void update()
  {
    if (game != null) game.show();
  }

  public final void leave(boolean unload)
  {
    // The loop calls leave once more after it ends, so only the first call hands control back.
    if (left) return;
    left = true;
    GameCanvas2.state = 0;
    GameCanvas2.stopSound();
    game = null;
    midlet.exitGame(unload);
  }
}
