/*
 * Fixed MIDP font choices: a large bold proportional title font, and medium bold proportional body
 * and small fonts. The fallback shares the small font object.
 */
package NormeTra;

import javax.microedition.lcdui.Font;

class Fonts
{
	/**
	 * Eight rows of four numbers each.
	 */
	final static int[][] metrics = {
		{ 75, 315, -20, 0 }, 
		{ 75, 315, -20, 0 }, 
		{ 75, 315, -20, 0 }, 
		{ 75, 315, -20, 0 }, 
		{ 85, 319, -17, 0 }, 
		{ 85, 319, -17, 0 }, 
		{ 79, 315, -20, 0 }, 
		{ 79, 315, -20, 0 } 
	};

	final static Font titleFont = Font.getFont(64, 1, 16);
	final static Font bodyFont = Font.getFont(64, 1, 0);
	final static Font smallFont = Font.getFont(64, 1, 0);

	final static Font fallbackFont = smallFont;
}
