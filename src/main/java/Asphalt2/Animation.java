/*
 * Plays one animation of a sprite bank at a time. A bank is a plain int table: animation count,
 * frames per animation, frame width and height, colour, milliseconds per frame and a loop flag;
 * animation a covers frames a * frames up to (a + 1) * frames. The art is blank, so a frame is
 * drawn as a box of the bank's colour, or of animTable[0] when a table is paired with the bank.
 * draw advances the frame by Game.frameTime and sets finished when a one-shot animation ends.
 */
package Asphalt2;

final class Animation
{
	int[] animSet;
	int[] animTable;
	/** Current animation id, -1 for none. */
	int currentAnim = -1;
	boolean finished = true;
	/** Milliseconds played of the current animation. */
	int frameTime;
	/** Frame range of the current animation; lastFrame is exclusive. */
	int firstFrame;
	int lastFrame;
	int frame;
	boolean visible = true;

	/** Selects an animation and always restarts it, even when it is already playing. */
	final void setAnimation(int anim)
	{
		currentAnim = anim;
		frameTime = 0;
		finished = false;
		if (animSet == null || anim < 0 || anim >= animSet[0])
		{
			firstFrame = lastFrame = frame = 0;
			return;
		}
		firstFrame = anim * animSet[1];
		lastFrame = firstFrame + animSet[1];
		frame = firstFrame;
	}

	/** Jumps to a frame counted from the start of the current animation. */
	final void setFrame(int index)
	{
		if (index < 0)
		{
			index = 0;
		}
		frame = firstFrame + index;
		frameTime = index * animSet[5];
	}

	final int getHeight()
	{
		return animSet == null ? 0 : animSet[3];
	}

	/** Draws the current frame with its bottom centre at (x, y), then advances the time. */
	final void draw(int x, int y)
	{
		if (animSet == null || currentAnim < 0 || lastFrame <= firstFrame)
		{
			return;
		}
		int w = animSet[2];
		int h = animSet[3];
		Game.graphics.setColor(animTable != null ? animTable[0] : animSet[4]);
		Game.graphics.fillRect(x - w / 2, y - h, w, h);
		frameTime += Game.frameTime;
		int step = frameTime / animSet[5];
		if (step >= lastFrame - firstFrame)
		{
			if (animSet[6] != 0)
			{
				frameTime = 0;
				step = 0;
			}
			else
			{
				finished = true;
				step = lastFrame - firstFrame - 1;
			}
		}
		frame = firstFrame + step;
	}
}
