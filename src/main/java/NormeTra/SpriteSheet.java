/*
 * Parses a packed sprite resource into tables and draws from them at three levels. An animation
 * row points to a run of 5-byte pieceData steps, and each step names a composed frame. A composed
 * frame lists 4-byte charTable parts, and each part is one image frame sized by frameSize. Images
 * are either built ahead of time per palette, or decoded on every draw into the static
 * pixelBuffer. Text reuses the charTable records, treating each character code as a record index.
 * The static buffers and the textStart/textEnd window are shared by all instances.
 */
package NormeTra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
	/**
	 * Holds up to 16 palettes of ARGB ints. paletteIndex selects which one drawing uses.
	 */
	public int[][] palettes;
	public int paletteCount;
	public int paletteIndex;
	boolean hasAlpha;

	/**
	 * Two unsigned bytes per image frame, width then height. A zero in either makes that frame
	 * skipped everywhere.
	 */
	byte[] frameSize;

	/**
	 * Indexed by composed frame: frameParts gives its part count, and partStart gives the index of
	 * its first charTable record.
	 */
	short[] frameParts;
	short[] partStart;
	byte[] partBytes;
	/**
	 * Each 4-byte record holds the image frame low byte, a signed x offset, a signed y offset and
	 * a flags byte. The flags' low 4 bits are XORed into the transform, and their top 2 bits
	 * become bits 8-9 of the frame index.
	 */
	byte[] charTable;

	/**
	 * Per animation row: stepCounts is its step count and firstSteps is the index of its first pieceData
	 * record. Each record holds a composed frame low byte, the step duration in ticks, x and y
	 * offsets, and flags laid out like charTable's.
	 */
	public short[] stepCounts;
	public short[] firstSteps;
	public byte[] pieceData;

	/**
	 * Chooses how decodePixels unpacks framePixels: 1, 2, 4 or 8 bits per palette index, or
	 * run-length encoded.
	 */
	short pixelMode;
	public byte[][] framePixels;
	public int[][][] pixelCache;
	public Image[][] images;

	public static int textWidth;
	static int textHeight;
	private int lineSpacing = 0;

	/**
	 * Character window [textStart, textEnd) used by measureText and drawText, where -1 means the
	 * whole string. Only drawTextBlock sets these, and it resets both afterwards.
	 */
	static int textStart = -1;
	static int textEnd = -1;

	/**
	 * Shared decode target. Its 12288 entries bound the width×height of any frame decoded through
	 * it.
	 */
	static int[] pixelBuffer = new int[12288];
	static int pixelCount = 0;

	static int[] lineWidths = new int[20];

	public SpriteSheet()
	{

	}

	SpriteSheet(String resourcePath)
	{
		loadResource(resourcePath);
	}

	private final void loadResource(String path)
	{
		try
		{
			byte[] data = new byte[28139];
			// Any exception, including a missing resource, is swallowed and leaves the sheet
			// partly or wholly unparsed.
			java.io.InputStream in = getClass().getResourceAsStream(path);
			// A read may give fewer bytes than asked, so it goes on until the stream ends.
			int n = 0;
			int r;
			while ((r = in.read(data, n, data.length - n)) > 0)
			{
				n += r;
			}
			in.close();

			parse(data, 0);
			data = null;
		} catch (Exception localException) {
		}
		System.gc();
	}

	final void load(String path, boolean hasAlpha, boolean preload)
	{
		loadResource(path);
		// Assigned after parsing, so the caller's flag replaces the value that parse derived from
		// the palettes.
		this.hasAlpha = hasAlpha;
	}

	public final void parse(byte[] data, int offset)
	{
		try
		{
			System.gc();
			int pos = offset;

			// Multi-byte fields are little-endian: the bytes 0x34, 0x12 read as 0x1234.
			short magic = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			// header magic and version are read but mismatches are ignored
			if (magic != 991)
			{
			}
			int version = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24);

			if (version != 16843009)
			{
			}
			// Sections follow in a fixed order, each a 16-bit count followed by its records. A
			// zero count leaves that section's arrays null.
			short frameCount = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (frameCount > 0)
			{
				frameSize = new byte[frameCount << 1];
				System.arraycopy(data, pos, frameSize, 0, frameSize.length);
				pos += frameSize.length;
				moduleRects = new int[frameCount][];
				for (int f = 0; f < frameCount; f++)
				{
					moduleRects[f] = new int[] {0, 0, frameSize[f << 1] & 0xFF, frameSize[(f << 1) + 1] & 0xFF};
				}
			}
			short charCount = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (charCount > 0)
			{
				charTable = new byte[charCount << 2];
				System.arraycopy(data, pos, charTable, 0, charTable.length);
				pos += charTable.length;
			}
			short partCount = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (partCount > 0)
			{
				frameParts = new short[partCount];
				partStart = new short[partCount];

				int size;
				for (int p = 0; p < partCount; p++)
				{
					frameParts[p] = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
					partStart[p] = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
				}
				size = partCount << 2;
				partBytes = new byte[size];

				for (int i = 0; i < size; i++)
				{
					partBytes[i] = data[(pos++)];
				}
			}
			short stepRecordCount = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (stepRecordCount > 0)
			{
				pieceData = new byte[stepRecordCount * 5];
				System.arraycopy(data, pos, pieceData, 0, pieceData.length);
				pos += pieceData.length;
			}
			short animRowCount = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (animRowCount > 0)
			{
				stepCounts = new short[animRowCount];
				firstSteps = new short[animRowCount];

				for (int p = 0; p < animRowCount; p++)
				{
					stepCounts[p] = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
					firstSteps[p] = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
				}
			}
			short colorFormat = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			paletteCount = (data[(pos++)] & 0xFF);
			int paletteSize = data[(pos++)] & 0xFF;

			// There are sixteen fixed slots. A paletteCount above 16 throws, and the catch below
			// swallows it, so later fields stay unread.
			palettes = new int[16][];
			for (int p = 0; p < paletteCount; p++)
			{
				palettes[p] = new int[paletteSize];
				switch (colorFormat)
				{
				case -30584://8888
					for (int i = 0; i < paletteSize; i++)
					{
						int color = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24);

						if ((color & 0xFF000000) != -16777216)
						{
							hasAlpha = true;
						}palettes[p][i] = color;
					}
					break;
				case 17476://4444 Argb
					for (int i = 0; i < paletteSize; i++)
					{
						// Each 4-bit channel is doubled to 8 bits, so 0xF80F expands to
						// 0xFF8800FF. An alpha nibble other than F marks the sheet as having
						// alpha.
						int color = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8);

						if ((color & 0xF000) != 61440)
						{
							hasAlpha = true;
						}palettes[p][i] = ((color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4 | color & 0xF);
					}break;
				default:
				}

			}

			pixelMode = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

			if (frameCount > 0)
			{
				framePixels = new byte[frameCount][];

				for (int f = 0; f < frameCount; f++)
				{
					short dataLength = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

					framePixels[f] = new byte[dataLength];
					System.arraycopy(data, pos, framePixels[f], 0, dataLength);
					pos += dataLength;
				}
			}
		} catch (Exception localException) {
		}
	}

	/**
	 * Builds an image for every frame and palette, then frees framePixels and palettes. After
	 * that, drawing relies only on images.
	 */
	final void createImages()
	{
		int frameCount = frameSize.length >> 1;

		images = new Image[paletteCount][frameCount];

		for (int f = 0; f < frameCount; f++)
		{
			for (int p = 0; p < paletteCount; p++)
			{
				int frameWidth = frameSize[(f << 1)] & 0xFF;
				int frameHeight = frameSize[((f << 1) + 1)] & 0xFF;

				if ((frameWidth <= 0) || (frameHeight <= 0))
				{
					continue;
				}
				decodePixels(f, p);

				// The image gets an alpha channel only if some decoded pixel is not fully opaque.
				boolean transparent = false;

				int pixelTotal = frameWidth * frameHeight;

				for (int i = 0; i < pixelTotal; i++)
				{
					if ((pixelBuffer[i] & 0xFF000000) != -16777216)
					{
						transparent = true;
						break;
					}
				}

				images[p][f] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, transparent);
			}
			framePixels[f] = null;
			System.gc();
		}
		framePixels = null;
		palettes = null;
		System.gc();
	}

	/**
	 * Builds images for frames frameStart through frameEnd inclusive in one palette, allocating
	 * that palette's row on first use; frameEnd -1 means up to the last frame. It keeps
	 * framePixels and palettes, so it can be called again for other ranges, and it swallows
	 * errors.
	 */
	public final void createImageRange(int paletteIndex, int frameStart, int frameEnd)
	{
		try
		{
			if (frameEnd == -1)
			{
				frameEnd = (frameSize.length >> 1) - 1;
			}
			if (images == null)
			{
				images = new Image[paletteCount][];
			}
			if (images[paletteIndex] == null)
			{
				images[paletteIndex] = new Image[frameSize.length >> 1];
			}
			System.gc();

			for (int f = frameStart; f <= frameEnd; f++)
			{
				int frameWidth = frameSize[(f << 1)] & 0xFF;
				int frameHeight = frameSize[((f << 1) + 1)] & 0xFF;

				if ((frameWidth <= 0) || (frameHeight <= 0))
				{
					continue;
				}
				decodePixels(f, paletteIndex);

				boolean transparent = false;

				int pixelTotal = frameWidth * frameHeight;

				for (int i = 0; i < pixelTotal; i++)
				{
					if ((pixelBuffer[i] & 0xFF000000) != -16777216)
					{
						transparent = true;
						break;
					}
				}

				images[paletteIndex][f] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, transparent);
			}
			System.gc();

		} catch (Exception localException) {
		}
	}

	/**
	 * Returns the duration byte of one step. SpritePlayer treats 0 as a step that never advances.
	 */
	public final int getStepDuration(int animRow, int stepInRow)
	{
		int stepRecord = firstSteps[animRow] + stepInRow;

		return pieceData[(stepRecord * 5 + 1)] & 0xFF;
	}

	public final int getStepCount(int animRow)
	{
		return stepCounts[animRow];
	}

	final int getFrameWidth(int frameIndex)
	{
		return frameSize[(frameIndex << 1)] & 0xFF;
	}
	final int getFrameHeight(int frameIndex) {
		return frameSize[((frameIndex << 1) + 1)] & 0xFF;
	}

	/**
	 * Offsets are added or subtracted depending on the flip bits (bit 0 horizontal, bit 1
	 * vertical). The composed frame is then drawn at the position minus that offset.
	 */
	public final void drawPiece(Graphics graphics, int animRow, int stepInRow, int x, int y, int transform, int originX, int originY)
	{
		int stepRecord = firstSteps[animRow] + stepInRow;
		int frameIndex = (pieceData[(stepRecord * 5)] & 0xFF) | (pieceData[(stepRecord * 5 + 4)] & 0xC0) << 2;

		int xOffset;
		if ((transform & 0x1) != 0)
			xOffset = originX + pieceData[(stepRecord * 5 + 2)];
		else {
			xOffset = originX - pieceData[(stepRecord * 5 + 2)];
		}
		int yOffset;
		if ((transform & 0x2) != 0)
			yOffset = originY + pieceData[(stepRecord * 5 + 3)];
		else {
			yOffset = originY - pieceData[(stepRecord * 5 + 3)];
		}
		// Because & binds tighter than ^, only the low 4 flag bits are XORed in.
		int flags = transform ^ pieceData[(stepRecord * 5 + 4)] & 0xF;

		drawFrame(graphics, frameIndex, x - xOffset, y - yOffset, flags, xOffset, yOffset);
	}

	public final void drawFrame(Graphics graphics, int composedFrame, int x, int y, int transform, int originX, int originY)
	{
		short elementCount = frameParts[composedFrame];

		for (int i = 0; i < elementCount; i++)
			drawPart(graphics, composedFrame, i, x, y, transform, originX, originY);
	}

	private final void drawPart(Graphics graphics, int composedFrame, int partIndex, int x, int y, int transform, int originX, int originY)
	{
		int partOffset = (partStart[composedFrame] + partIndex) * 4;
		int frameIndex = (charTable[partOffset] & 0xFF) | (charTable[(partOffset + 3)] & 0xC0) << 2;

		int xPos;
		if ((transform & 0x1) != 0)
			xPos = x - charTable[(partOffset + 1)];
		else {
			xPos = x + charTable[(partOffset + 1)];
		}
		int yPos;
		if ((transform & 0x2) != 0)
			yPos = y - charTable[(partOffset + 2)];
		else {
			yPos = y + charTable[(partOffset + 2)];
		}
		// A mirrored part lands mirrored about x. With x=100, offset 5 and width 10, it spans
		// 105..115 unflipped and 85..95 flipped.
		if ((transform & 0x1) != 0) {
			xPos -= (frameSize[(frameIndex << 1)] & 0xFF);
		}
		if ((transform & 0x2) != 0) {
			yPos -= (frameSize[((frameIndex << 1) + 1)] & 0xFF);
		}
		drawFrameImage(graphics, frameIndex, xPos, yPos, transform ^ charTable[(partOffset + 3)] & 0xF);
	}

	public final void drawFrameImage(Graphics graphics, int frameIndex, int x, int y, int transform)
	{
		int frameWidth = frameSize[(frameIndex << 1)] & 0xFF;
		int frameHeight = frameSize[((frameIndex << 1) + 1)] & 0xFF;

		if ((frameWidth <= 0) || (frameHeight <= 0))
		{
			return;
		}
		int clipLeft = graphics.getClipX();
		int clipTop = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// Skips drawing when the frame lies wholly outside the clip rectangle.
		if ((x + frameWidth < clipLeft) || (y + frameHeight < clipTop) || (x >= clipLeft + clipWidth) || (y >= clipTop + clipHeight))
		{
			return;
		}
		// Prefers a prebuilt image for the current palette, then a cached pixel array. Otherwise
		// it decodes and builds a new image on every call.
		Image image = null;
		if ((images != null) && (paletteIndex < images.length) && (images[paletteIndex] != null))
		{
			image = images[paletteIndex][frameIndex];
		}if (image == null)
		{
			int[] pixels;
			if ((pixelCache != null) && (pixelCache[frameIndex] != null) && (pixelCache[frameIndex][paletteIndex] != null))
			{
				pixels = pixelCache[frameIndex][paletteIndex];
			}
			else
			{
				decodePixels(frameIndex, paletteIndex);
				pixels = pixelBuffer;
			}
			image = Image.createRGBImage(pixels, frameWidth, frameHeight, hasAlpha);
		}

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		int srcX = 0;
		int srcY = 0;

		// Flip bits map to Sprite transforms: both flips give ROT180 (3), horizontal alone gives
		// MIRROR (2), and vertical alone gives MIRROR_ROT180 (1). Anchor 0 places the top-left
		// corner at x, y.
		if ((transform & 0x1) != 0)
		{
			if ((transform & 0x2) != 0)
			{
				graphics.drawRegion(image, srcX, srcY, imageWidth, imageHeight, Sprite.TRANS_ROT180, x, y, 0);
			}
			else
				graphics.drawRegion(image, srcX, srcY, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x, y, 0);
		}
		else {
			if ((transform & 0x2) != 0)
			{
				graphics.drawRegion(image, srcX, srcY, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
			}
			else {
				graphics.drawImage(image, x, y, 0);
			}
		}
	}

	/**
	 * Unpacks pixels row after row with no row padding, and records the number written in
	 * pixelCount. Any other pixelMode leaves the previous contents in pixelBuffer.
	 */
	private void decodePixels(int frameIndex, int paletteIndex)
	{
		if ((framePixels == null) || (framePixels[frameIndex] == null))
		{
			return;
		}
		int[] palette = palettes[paletteIndex];

		if (palette == null) return;

		int frameWidth = frameSize[(frameIndex << 1)] & 0xFF;
		int frameHeight = frameSize[((frameIndex << 1) + 1)] & 0xFF;

		if (pixelMode == 512)
		{
			byte[] pixels = framePixels[frameIndex];
			int srcIndex = 0;
			int destIndex = 0;

			int pixelTotal = frameWidth * frameHeight;

			// Works in whole bytes, most significant bit first. A pixel total that is not a
			// multiple of 8 therefore also fills entries past the frame.
			while (destIndex < pixelTotal)
			{
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 7 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 6 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 5 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 4 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 3 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 2 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] >> 1 & 0x1)];
				pixelBuffer[(destIndex++)] = palette[(pixels[srcIndex] & 0x1)];
				srcIndex++;
			}
			pixelCount = destIndex;
		}
		else if (pixelMode == 1024)
		{
			byte[] pixels = framePixels[frameIndex];
			int srcIndex = 0;
			int destIndex = 0;

			int pixelTotal = frameWidth * frameHeight;

			while (destIndex < pixelTotal)
			{
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] >> 6 & 0x3)];
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] >> 4 & 0x3)];
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] >> 2 & 0x3)];
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] & 0x3)];
				srcIndex++;
			}

			pixelCount = destIndex;
		}
		else if (pixelMode == 5632)
		{
			byte[] pixels = framePixels[frameIndex];
			int srcIndex = 0;
			int destIndex = 0;

			int pixelTotal = frameWidth * frameHeight;

			while (destIndex < pixelTotal)
			{
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] >> 4 & 0xF)];
				pixelBuffer[destIndex++] = palette[(pixels[srcIndex] & 0xF)];
				srcIndex++;
			}

			pixelCount = destIndex;
		}
		else if (pixelMode == 22018)
		{
			byte[] pixels = framePixels[frameIndex];
			int srcIndex = frameWidth * frameHeight - 1;

			for (int depth = srcIndex; depth >= 0; depth--)
			{
				pixelBuffer[depth] = palette[(pixels[depth] & 0xFF)];
			}

			pixelCount = (frameWidth * frameHeight);
		}
		else if (pixelMode == 10225)
		{
			// run-length encoded: values above 127 give a run length followed by a palette index
			byte[] pixels = framePixels[frameIndex];
			int srcIndex = 0;
			int destIndex = 0;

			int pixelTotal = frameWidth * frameHeight;

			while (destIndex < pixelTotal)
			{
				int pixelValue = pixels[(srcIndex++)] & 0xFF;
				int colorValue;

				if (pixelValue > 127)
				{
					// The bytes 0x85, 0x03 give five pixels of palette[3]. The byte 0x80 gives an
					// empty run but still consumes its index byte.
					colorValue = palette[(pixels[(srcIndex++)] & 0xFF)];

					for (int j = pixelValue - 128; j > 0; j--)
					{
						pixelBuffer[(destIndex++)] = colorValue;
					}
				}
				else
				{
					pixelBuffer[(destIndex++)] = palette[pixelValue];
				}
			}
			pixelCount = destIndex;
		}
	}

	public final void setPalette(int index)
	{
		paletteIndex = index;
	}

	final int getLineSpacing()
	{
		return lineSpacing;
	}

	final void setLineSpacing(int index)
	{
		lineSpacing = index;
	}

	/**
	 * Uses frame 0's height as the line height. Each glyph adds its image width, its x offset and
	 * the charTable[1] gap, and the last gap is removed at the end: glyphs 6 and 7 wide with gap 1
	 * give 15, then 14.
	 */
	public final void measureText(String message)
	{
		textWidth = 0;
		textHeight = (frameSize[1] & 0xFF);

		int currentX = 0;
		int lineIndex = 0;
		int messagePos = (textStart >= 0) ? textStart : 0;
		int messageEnd = (textEnd >= 0) ? textEnd : message.length();

		for (; messagePos < messageEnd; messagePos++) {
			int charCode = message.charAt(messagePos) & 0xFF;

			// A space is as wide as drawText draws it. A newline stores the finished line's width
			// and grows the height by lineSpacing plus the glyph height.
			if (charCode == 32) {
				currentX += (frameSize[0] & 0xFF) + charTable[1] + 1;
			}
			else if (charCode == 10) {
				if (currentX > textWidth) {
					textWidth = currentX;
				}
				lineWidths[lineIndex] = currentX;
				lineIndex++;
				currentX = 0;
				textHeight += lineSpacing + (frameSize[1] & 0xFF);
			}
			else if (charCode < 32) {
				switch (charCode)
				{
				case 1:
					// skip the palette selector that follows the control code
					messagePos++;
					message.charAt(messagePos);
					break;
				default:
					break;
				}

			}
			else
			{
				int charIndex = charCode << 2;
				int imageIndex = charTable[charIndex] & 0xFF;
				currentX += frameSize[(imageIndex << 1)] + charTable[(charIndex + 1)] + charTable[1];
			}
		}

		if (currentX > textWidth)
		{
			textWidth = currentX;
		}
		lineWidths[lineIndex] = currentX;

		if (textWidth > 0) {
			textWidth -= charTable[1];
		}
	}

	public final void drawText(Graphics graphics, String message, int x, int y, int anchor)
	{
		int currentX = x;
		// charTable[2], the y byte of record 0, shifts all text down.
		int currentY = y + charTable[2];

		// 0x2B covers the HCENTER, VCENTER, RIGHT and BOTTOM bits, the only anchors that need
		// measuring. LEFT, TOP or 0 draw directly from x, y.
		if ((anchor & 0x2B) != 0)
		{
			measureText(message);

			if ((anchor & 0x20) != 0) {
				currentY -= textHeight;
			} else if ((anchor & 0x2) != 0) {
				currentY -= (textHeight >> 1);
			}
			if ((anchor & 0x8) != 0) {
				currentX -= textWidth;
			} else if ((anchor & 0x1) != 0) {
				currentX -= (textWidth >> 1);
			}
		}
		int drawX = currentX;
		int drawY = currentY;

		// The palette is saved and restored, so control code 1 affects only this call.
		int paletteSave = paletteIndex;
		int messagePos = (textStart >= 0) ? textStart : 0;
		int messageEnd = (textEnd >= 0) ? textEnd : message.length();

		for (; messagePos < messageEnd; messagePos++) {
			int charCode = message.charAt(messagePos) & 0xFF;

			// A space advances by frame 0's width, plus the gap, plus one more pixel.
			if (charCode == 32) {
				drawX += (frameSize[0] & 0xFF) + charTable[1] + 1;
			}
			else if (charCode == 10) {
				drawX = currentX;
				drawY += lineSpacing + (frameSize[1] & 0xFF);
			}
			else if (charCode < 32) {
				switch (charCode)
				{
				case 1:
					messagePos++;
					int colorValue = message.charAt(messagePos);
					switch (colorValue)
					{
					case 48:
						paletteIndex = 0; break;
					case 49:
						paletteIndex = 1; break;
					case 50:
						paletteIndex = 2; break;
					}
				}

			}
			else
			{
				int charIndex = charCode << 2;
				int imageIndex = charTable[charIndex] & 0xFF;
				drawFrameImage(graphics, imageIndex, drawX + charTable[(charIndex + 1)], drawY + charTable[(charIndex + 2)], 0);
				drawX += frameSize[(imageIndex << 1)] + charTable[(charIndex + 1)] + charTable[1];
			}
		}

		paletteIndex = paletteSave;
	}

	/**
	 * Draws each line through the shared text window, allowing up to 100 lines. With 3 lines of
	 * height 10 and spacing 2, the block height is 12*2+10=34, so BOTTOM lifts y by 34 and VCENTER
	 * by 17.
	 */
	public final void drawTextBlock(Graphics graphics, String message, int x, int y, int anchor)
	{
		int lineCount = 0;
		int textLength = message.length();
		int maxLines = 100;
		int[] lineBreaks = new int[maxLines];

		for (int i = 0; i < textLength; i++) {
			if (message.charAt(i) == '\n') {
				lineBreaks[(lineCount++)] = i;
			}
		}
		lineBreaks[(lineCount++)] = textLength;

		int charHeight = lineSpacing + (frameSize[1] & 0xFF);
		int blockHeight = charHeight * (lineCount - 1) + (frameSize[1] & 0xFF);

		if ((anchor & 0x20) != 0) {
			y -= blockHeight;
		} else if ((anchor & 0x2) != 0) {
			y -= (blockHeight >> 1);
		}
		// Vertical anchoring is already applied here, so each line keeps only its horizontal
		// anchor.
		int drawFlags = anchor & 0xFFFFFFFD;

		drawFlags &= 0xFFFFFFDF;

		for (int i = 0; i < lineCount; i++) {
			textStart = (i > 0 ? lineBreaks[(i - 1)] + 1 : 0);
			textEnd = lineBreaks[i];

			drawText(graphics, message, x, y + i * charHeight, drawFlags);
		}
		textEnd = (textStart = -1);
	}

	/**
	 * Character table kept apart from the sheet; reset installs it as charTable, so record c
	 * (frame, x offset, y offset, flags) maps character code c to its glyph.
	 */
	public byte[] glyphTable;

	public final void reset()
	{
		if (glyphTable != null) {
			charTable = glyphTable;
		}
	}

	/**
	 * Members QuavoZa's canvas uses. moduleRects holds x, y, width and height of each image frame,
	 * filled by parse. loadedCount counts loaded images; the canvas resets entry 0 before loading.
	 */
	public int[][] moduleRects;
	public static int[] loadedCount = new int[1];

	/**
	 * Packed library entries start with 0xFF 0x00 and the unpacked length (32-bit little-endian).
	 * Then a control byte n below 128 copies the next n + 1 bytes, and n from 128 up repeats the
	 * next byte n - 125 times. decompress unpacks into the shared decodeBuffer, which only grows,
	 * so its result is valid for decompressedLength bytes and only until the next call.
	 */
	public static byte[] decodeBuffer;
	public static int decompressedLength;
	public static int[] paletteBuffer;

	public static boolean isCompressed(byte[] data)
	{
		return data != null && data.length > 6 && data[0] == -1 && data[1] == 0;
	}

	public static byte[] decompress(byte[] data)
	{
		decompressedLength = (data[2] & 0xFF) | (data[3] & 0xFF) << 8 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 24;
		if (decodeBuffer == null || decodeBuffer.length < decompressedLength)
		{
			decodeBuffer = new byte[decompressedLength];
		}
		int pos = 6;
		int out = 0;
		while (out < decompressedLength)
		{
			int control = data[(pos++)] & 0xFF;
			if (control < 128)
			{
				System.arraycopy(data, pos, decodeBuffer, out, control + 1);
				pos += control + 1;
				out += control + 1;
			}
			else
			{
				for (int i = control - 125; i > 0; i--)
				{
					decodeBuffer[(out++)] = data[pos];
				}
				pos++;
			}
		}
		return decodeBuffer;
	}

	/**
	 * Mixes two RGB colors channel by channel: value 0 gives from, value max gives to.
	 */
	public static int blendColor(int from, int to, int value, int max)
	{
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			int a = from >> shift & 0xFF;
			int b = to >> shift & 0xFF;
			color |= (a + (b - a) * value / max) << shift;
		}
		return color;
	}

	/**
	 * Installs palette index from separate data, one 8888 ARGB little-endian color per 4 bytes;
	 * null keeps the sheet's own palette at that index.
	 */
	public final void setPalette(int index, byte[] data)
	{
		if (data != null)
		{
			paletteBuffer = new int[data.length >> 2];
			for (int i = 0; i < paletteBuffer.length; i++)
			{
				paletteBuffer[i] = (data[(i << 2)] & 0xFF) | (data[((i << 2) + 1)] & 0xFF) << 8 | (data[((i << 2) + 2)] & 0xFF) << 16 | (data[((i << 2) + 3)] & 0xFF) << 24;
			}
			palettes[index] = paletteBuffer;
		}
		if (index >= paletteCount)
		{
			paletteCount = index + 1;
		}
	}

	/**
	 * The image of one frame in the current palette, built on first use.
	 */
	public final Image getModuleImage(int module)
	{
		if ((images == null) || (images[paletteIndex] == null) || (images[paletteIndex][module] == null))
		{
			createImageRange(paletteIndex, module, module);
		}
		return images[paletteIndex][module];
	}

	/**
	 * Breaks the message into lines no wider than width, at spaces and newlines, and draws them as
	 * one block.
	 */
	public final void drawTextBlock(Graphics graphics, String message, int x, int y, int width, int anchor)
	{
		StringBuffer block = new StringBuffer();
		String line = "";
		int start = 0;
		while (start <= message.length())
		{
			int end = message.indexOf(' ', start);
			int newline = message.indexOf('\n', start);
			if (end < 0) {
				end = message.length();
			}
			if (newline >= 0 && newline < end) {
				end = newline;
			}
			String word = message.substring(start, end);
			String candidate = (line.length() == 0) ? word : line + " " + word;
			measureText(candidate);
			if (line.length() > 0 && textWidth > width)
			{
				block.append(line).append('\n');
				candidate = word;
			}
			line = candidate;
			if (end < message.length() && message.charAt(end) == '\n')
			{
				block.append(line).append('\n');
				line = "";
			}
			start = end + 1;
		}
		block.append(line);
		drawTextBlock(graphics, block.toString(), x, y, anchor);
	}
}
