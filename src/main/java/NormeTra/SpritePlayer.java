/*
 * Plays one item from a SpriteSheet at a stored position. render draws a single image frame when
 * spriteId is non-negative, otherwise a composed frame when composedFrame is, and otherwise the
 * current step of animation row. It then advances the timing, which only the row case uses.
 */
package NormeTra;

import javax.microedition.lcdui.Graphics;

public class SpritePlayer
{
	SpriteSheet board;
	/**
	 * Starts at 0, so the row-animation path runs only after callers set this negative.
	 */
	public int spriteId;
	int composedFrame;
	boolean visible;
	int row;
	int frame;
	int frameTick;
	int drawX;
	public int drawY;
	int flags;
	int speed;
	int repeat;

	public SpritePlayer(SpriteSheet spriteSheet)
	{
		board = spriteSheet;
		visible = true;
		composedFrame = -1;
		speed = 1;

		repeat = 1;
	}

	public final void setPosition(int x, int y)
	{
		drawX = x;
		drawY = y;
	}

	public final void setSequence(int sequenceIndex)
	{
		if (sequenceIndex != row) {
			row = sequenceIndex;
			frame = 0;
			frameTick = 0;
		}
	}

	/**
	 * True only on the row's last step. If that step's duration d is nonzero, it must also be on
	 * its final tick d-1.
	 */
	final boolean isSequenceDone()
	{
		if (frame != board.getStepCount(row) - 1) {
			return false;
		}

		int stepTicks = board.getStepDuration(row, frame);

		if (stepTicks == 0) {
			return true;
		}
		return frameTick == stepTicks - 1;
	}

	public final void render(Graphics graphics)
	{
		if (board == null) {
			return;
		}
		int renderX = drawX;
		int renderY = drawY;

		if (spriteId >= 0) {
			board.drawFrameImage(graphics, spriteId, renderX, renderY, flags);
		}
		else if (composedFrame >= 0) {
			board.drawFrame(graphics, composedFrame, renderX, renderY, flags, 0, 0);
		}
		else {
			board.drawPiece(graphics, row, frame, renderX, renderY, flags, 0, 0);
		}
		advanceFrame();
	}

	/**
	 * With duration 3, the first two calls count ticks and the third moves to the next step. Past
	 * the last step the frame wraps to 0, and duration 0 holds the frame.
	 */
	private final void advanceFrame()
	{
		if (board == null) {
			return;
		}
		if ((spriteId >= 0) || (composedFrame >= 0)) {
			return;
		}
		int stepTicks = board.getStepDuration(row, frame);

		if (stepTicks == 0) {
			return;
		}
		frameTick += 1;
		if (stepTicks > frameTick) {
			return;
		}
		frameTick = 0;
		frame += 1;
		if (board.getStepCount(row) > frame) {
			return;
		}
		frame = 0;
	}
}
