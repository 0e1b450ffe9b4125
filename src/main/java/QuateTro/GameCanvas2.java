/*
 * Stand-in for this entry's game canvas, whose code the pack does not hold. It is not the game:
 * initialize makes a plain screen current, and the right soft key hands control back to the pack
 * through GameHost.destroy.
 */
package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas
{
  public final void initialize()
  {
    setFullScreenMode(true);
    Display.getDisplay(GameHost.midlet).setCurrent(this);
  }

  protected final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xFFFFFF);
    g.drawString("GAME STAND-IN", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString("BACK", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
  }

  protected final void keyPressed(int keyCode)
  {
    if (keyCode == -7 && GameHost.instance != null) {
      GameHost.instance.destroy(true);
    }
  }
}
