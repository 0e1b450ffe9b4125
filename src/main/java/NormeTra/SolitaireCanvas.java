/*
 * Holds a solitaire game's entire state in static fields and plays its card animations one frame
 * per call. The sound methods copy MIDI clips from a packed resource into in-memory streams and
 * play one at a time through a single shared Player. Each step method uses stepIndex to pick its
 * frame. It moves the drag cursor (cursorX2/cursorY3), moves cards between the tableau, free
 * cells, foundations and waste, and repaints through paintFrame. It then decrements stepIndex,
 * except that moveToWaste can count up. Callers set stepIndex to the first step and call the same
 * method repeatedly, so pileCounts, tableauCards, cardFaceData, dragCards and deckMode must stay
 * consistent between calls.
 */
package NormeTra;

import SellaNia.cMIDlet;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SolitaireCanvas extends GameCanvas implements Runnable 
{
	public static boolean dirty=false;
	
	public static int soundState=0;
	public static boolean recordFlag=false;
	
	public static final String[] languageNames=
	{
		"ENGLISH",
		"FRENCH",
		"GERMAN",
		"ITALIAN",
		"SPANISH"
	};
		
	public static final String[] LOCK_LABELS = 
	{
		"LOCKED",
		"BLOQU\u00c9",
		"GESPERRT",
		"BLOCCATO",
		"BLOQUEADO"
	};
		
	public static int appendCount=0;
	
	static int currentSound=-1; //changed by playSound and stopSound
	static javax.microedition.media.Player player=(javax.microedition.media.Player)null; //and player whilst playing
		
	/**
	 * Holds fourteen slots, but loadSounds fills only slots 0 to 8 and playSound only plays
	 * indexes in that range; a slot stays null if loading failed before reaching it.
	 */
	static java.io.ByteArrayInputStream[] soundStreams =new java.io.ByteArrayInputStream[14];
	
	public static boolean flipFlag=false;
	public static int deallocCount=0;
	public static int destroyCount=0;
	public static boolean drawEnabled=true;
	public static boolean lineEnabled=true;
	public static int rgbMode=2;
	public static int rectCount;
	public static String regionName;
	public static boolean fillFlag;
	public static boolean[] bottomRowLocked= new boolean[4];
	public static int[] appProperties;
	public static int classIndex=0;
	public static int displayMode;
	public static int fontIndex;
	public static boolean graphicsFlag;
	public static int heightValue=0;
	public static int[] recordSizes={171520, 171520+10183168, 10354688+33024, 14238};
	public static boolean resourceFlag;
	public static boolean stateFlag;
	public static boolean indexFlag;
	public static boolean lengthFlag;
	public static boolean maxFlag;
	public static boolean nextFlag;
	public static boolean openStoreFlag;
	public static boolean platformFlag;
	public static boolean prefetchFlag;
	public static boolean traceFlag;
	public static boolean readFlag;
	public static boolean realizeFlag;
	public static int repaintCount;
	public static int resetCount;
	public static SpriteSheet sheetRepaint;
	public static SpriteSheet sheetUndo;
	public static SpriteSheet sheetClip;
	public static SpriteSheet sheetColor;
	public static SpriteSheet sheetCurrent;
	public static SpriteSheet sheetFullScreen;
	public static SpriteSheet sheetLength;
	public static SpriteSheet sheetRecord;
	public static SpriteSheet sheetSkip;
	public static SpriteSheet sheetStart;
	public static SpriteSheet sheetStop;
	public static SpriteSheet sheetSubstring;
	public static SpriteSheet sheetToString;
	public static SpriteSheet sheetUpper;
	public static SpriteSheet sheetValue;
	public static SpritePlayer gameOverWidget;
	public static SpritePlayer cardWidget;
	public static SpritePlayer focusWidget;
	public static SpritePlayer dialogScreen;
	public static SpritePlayer boardWidget;
	public static SpritePlayer cardPlayer;	
	public static String[] labels;
	public static int screenState;
	public static Image cardImage;
	public static Image backgroundImage;
	public static Graphics backBuffer;
	public static Graphics offscreenGraphics;
	public static int animDirection;
	public static int animFrame;
	public static int[] cardOrder;
	public static int[] deckIndices= new int[] {0,1,2};
	public static int[][] layoutTable=Fonts.metrics;
	public static int[] scoreSteps=
	{
		33,
		66,
		100,
		200,
		400,
		800
	};
		
	public static int[] pileLimits=
	{
		6,
		4,
		5,
		4,
		4,
		3,
		2,
		2
	};
	
	public static boolean[] pileLocked;
	public static boolean[] dealtFlags;
	
	public static int[] scoreTable=
	{
		0,		
		1000,	
		10000, 
		100000
	};
	
	public static int[] screenIds=
	{
		10,
		11,
		12,
		9
	};
		
	public static int[] suitCodes=
	{0x53, 0x51, 0x55, 0x54};
	
	public static int[] bestScores=
	{
		0,
		0,
		0,
		0,
		0
	};
   
	// game variables
	public static int[] pileHeights;
	public static int[] pileTops;
	public static int currentColumn;
	/**
	 * Points per move: phaseDown subtracts and phaseUp adds gaps[currentColumn] * power(10,
	 * displayMode) to currentScore, so the same table serves every displayMode.
	 */
	public static int[] gaps=
	{
		3, 4, 5, 6, 8, 10, 13, 16, 20
	};
	
	public static int[] scoreBases=
	{
		10, 20, 35, 50, 65, 80, 100, 115, 135
	};
	
	public static int[] timeLimits=
	{
		200,
		200,
		330,
		330
	};
    
	public static int[][] pileCardIds=
	{
		{0x9f,0x9e,0x7c,0x0a,0x08,0x09,0x13,0x01,0x02},
		{0x03,0x04,0x05,0x06},
		{0x0b,0x02},
		{0x19,0x1a,0x2b,0x1b,0x52},
		{0x10,0x14,0x2a,0x52},
		{0x0b,0x0d},
		{0x7d,0x7e,0x7f,0x80,0x81},
		{0x19,0x1a,0x2b,0x1b,0x52},
		{0x99,0x9a,0x9b,0x9c,0x9d}
	};
	
	public static boolean[][] enabledFlags=
	{{true,true,false,false,false,false,false,true,true},};
	
	public static int[][] menuRanges=
	{
		{0x00, 0x08},
		{0x09, 0x0C},
		{0x0D, 0x0E},
		{0x0F, 0x13},
		{0x14, 0x17},
		{0x1D, 0x1E},
		{0x1F, 0x23},
		{0x24, 0x28},
		{0x29, 0x2D}
	};
	
	   
	public static int[] cardIdList=
	{
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c,
		0x0d, 0x11, 0x12, 0x13, 0x14, 
		0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c,
		0x1d,
		0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x31, 0x32, 0x33,
		0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b,
		0x3c, 0x3d
	};
   
	public static int[][] moveOffsets=
	{
		{0,0},
		{0,0},
		{0,-1},
		{0,-1},
		{0,-1},
		{0,0},
		{0,0},
		{0,0},
	};
	
	public static final boolean[] persistentScreens=
	{ 
		false, false, true, false, false, false, false, false, false, false, false, true,
		true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
		false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false, true,
		true, true, true, true, true, false, false, false, false, false, false, true, true, false, true, true, true,
		true
	};
  
	public static int currentScreen;
	public static int cursorY;
	public static cMIDlet midlet;
	public static int cursor;
	public static int currentPile;
	public static int[][] pileCards;
	public static int countdown;
	public static int[][] columnPiles;
	public static int frameTick;
	public static int currentColumn2;
	public static int[] foundationCounts;
	public static int[] pileCounts;
	public static boolean[] cardAvailable;
	public static int[][] freeCells;
	public static int[][] cardFaceData;
	public static int[][][] tableauCards;
	public static int columnCount;
	public static int[][][] foundationCards;
	public static int[] cardMarks;
	public static int[] dragCards;
	public static int emptyPileCount;
	public static int cardCount;
	public static int[] lastSelected;
	public static int wasteIndex;
	public static int wasteSize;
	public static int dragPile;
	public static int savedPile;
	public static int[] savedCards;
	public static int[] cardOffsets;
	public static int[] columnDepth;
	public static int[] columnRuns;
	public static int cardX;
	public static Random random;
	public static int cardY;
	public static int blinkTick;
	public static int cardCount2;
	public static int stepIndex;
	public static int animPhase;
	public static int lastPile;
	public static int hoverCard;
	public static int focusIndex;
	public static int bonusPoints;
	public static int hoverRow;
	public static int moveCount;
	public static int animPhase2;
	public static int autoFlag;
	public static boolean hintActive;
	public static int hintIndex;
	public static int deckMode;
	public static int autoFinish;
	public static int cardMode;
	public static int dragOffsetY;
	public static int columnStep;
	public static int targetIndex;
	public static int cursorX;
	public static int cursorY2;
	public static int bounceOffset;
	public static int cursorX2;
	public static int cursorY3;
	public static int animFrame2;
	public static int animDelay;
	public static int flipStep;
	public static int flipCount;
	public static int endX;
	public static int boardLeft;
	public static int homeIndex;
	public static int colorMode;
	public static int dealPhase;
	public static int gameSpeed = 100;
	public static int currentScore;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int cardSpacing;
	public static int dirtyFlag;
	public static int optionFlags; 
	public static int cardHeight;
	public static int messageIndex;
	public static int dealMode = -1;
	public static int dragCount = 0;
	public static int drawCounter = 0;
	public static boolean confirmQuit;
	public static boolean isWon;
	public static boolean confirmReset;
	public static int autoMoveFlag;
	public static boolean highlighted;
	public static int prevMove;	
	public static int moveSeq = 0;
	public static int cardWidth;
	public static int cardHeight2;
	public static int columnGap;
	public static int cardGap;
	public static int cardGap2;
	public static int tableauX;
	public static int columnBaseY;
	public static int columnBaseX;
	public static int freeCellY;
	public static int marginX;
	public static int marginY;
	public static int cardOverlap;
	public static int cardSize;
	public static long startTime;
	
	public static javax.microedition.rms.RecordStore recordStore= null;
	public static byte[] saveBuffer;
	public static byte[] loadBuffer;
	public static byte[] boardRecord;
	public static byte[] deckRecord;
	public static byte[] scoreBuffer;
	public static int pointsGained;
	public static int pointsTotal;
	public static int recordSize;
	public static String[] recordNames= null;
	public static String menuLabels[] = new String[0x10];
	
	public static int menuSelection= -1;
	public static int cursorStep;
	public static int deckSize;
	static boolean isMuted = false;
	public static int lastCommand;
	/**
	 * phaseUp adds dirX[5 - stepIndex] to cursorY3 on every step, so steps 5 to 2 lift the card
	 * one pixel each and steps 1 and 0 drop it one pixel each.
	 */
	public static int[] dirX =
	{
		-1, -1, -1, -1, 1, 1
	};
	
	/**
	 * undoPick adds pileDelta[2 - stepIndex] to cursorY3 when the target column depth is zero;
	 * steps 2, 1 and 0 move it 3, 3 and 6 pixels, 12 in total.
	 */
	public static int[] pileDelta =
	{
		3, 3, 6
	};
	
	public static int pileFocus = -1;
	static final int[] colorPalette =
	{
		0x333300,
		0x663300,
		0xCC6600,
		0xFF6633,
		0xFFFFFF,
		0xFFFFFF,
		0xFFFFFF,
		0xFFFFFF
	};
	
	static final int [] pixelBuffer= new int[0x140];
	static int fadeStep= 0;
	static int fadeTarget= 0;
	static int[] messageCounts= null;
	public static String errorText= null;
	public static int[] pileSizes= null;
	public static int[] resourceOffsets= null;
	static int frameCount= 0;
	long lastFrameTime= 0;
	static short[] soundData= (short[])null;
	static boolean isRunning= true;
	public static Image logoImage= null;
	public static long elapsedTime= 0;
	public static boolean isMenuScreen= false;
	public static int hintCount= 0;
	public static int autoDelay= 0;
	public static int[] pileX;
	public static int[] pileY;
	public static int[] animX;
	public static int[] animY;
	public static int pileCount;
	public static int lastHint;
	public static int[] moveHistory;
	public static int[] moveLog;
	public static boolean pendingDialog;
	static int pressX= 0;
	static int pressY= 0;
	static boolean isPointerDown= false;
				
	/**
	 * Builds one in-memory stream per clip so each clip can be replayed by rewinding it, without
	 * reopening the resource; any exception silently stops loading and leaves the remaining slots
	 * null.
	 */
	public static final void loadSounds() 
	{		
		int[] backupA = new int[0x09];
		int[] backupB = new int[0x09];		
		java.io.InputStream is;

		try
		{
			// The loop below relies on this call having populated resourceOffsets and pileSizes
			// for the nine clips.
			loadSoundFile("/NormeTra/SOUND.pak", 9);
			is = midlet.getClass().getResourceAsStream("/NormeTra/SOUND.pak");
			// The clips sit back to back after resourceOffsets[0], so one skip followed by
			// sequential reads of pileSizes[i1] bytes lands on each clip in turn.
			is.skip(resourceOffsets[0]);
			for(int i1 = 0; i1 < 9; i1++) 
			{
				byte[] data = new byte[pileSizes[i1]];					
				is.read(data, 0, pileSizes[i1]);	
				soundStreams[i1] = new java.io.ByteArrayInputStream(data);				
			}
			is.close();		
			// Runs only once all nine streams are built; the offset tables are not needed after
			// that.
			releaseResourceOffsets();
		} 
		catch(Exception err) 
		{
		}
		
		java.io.InputStream stream = null;
	}

	/**
	 * Frees the shared player so the next playSound builds a new one; if an exception is thrown
	 * partway, player and currentSound keep their old values.
	 */
	public static final void stopSound()
	{
		// Only clips 0 to 8 are ever started here, and with no player there is nothing to release.
		if(currentSound >= 9 || currentSound < 0 || player == null)
			return;
			
		try
		{
			// Stops a running player and deallocates a prefetched one before closing it, which
			// releases the player in either state.
			if(player.getState() == javax.microedition.media.Player.STARTED)
				player.stop();
			if(player.getState() == javax.microedition.media.Player.PREFETCHED)
				player.deallocate();
				
			player.close();
			player = null;
			currentSound = -1;
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Silently does nothing when sound is turned off, the clip is missing, or another clip is
	 * still playing, so a new request never interrupts a playing clip.
	 */
	public static final void playSound(int soundIndex) 
	{
		// sound option bit
		if((optionFlags & (1 << 4)) == 0)
			return;
		// soundStreams is indexed here before the 0 to 8 check below, so soundIndex must already
		// be within 0 to 13 when this line runs.
		if(soundStreams[soundIndex] == null)
			return;
		if(isSoundPlaying())
			return;
			
		if(soundIndex >= 0 && soundIndex < 9) 
		{
			try 
			{
				// currentSound is cleared only by stopSound, so replaying the clip that played
				// last reuses the existing player instead of creating a new one.
				if(currentSound != soundIndex)
				{					
					stopSound();				
					// Rewinds the byte stream to its start so a clip that was read before plays
					// again from the beginning.
					soundStreams[soundIndex].reset();
					player = javax.microedition.media.Manager.createPlayer(soundStreams[soundIndex], "audio/midi");
				}
				// Moves the player through realize, then prefetch, then start; on a reused player
				// these calls only restart playback.
				player.realize();
				player.prefetch();				
				player.start();
				currentSound = soundIndex;
			} 
			catch(Exception err) 
			{
			}
		}
	}
	
	public static final boolean isSoundPlaying()
	{
		return (player != null && player.getState() == javax.microedition.media.Player.STARTED);
	}
	
	/**
	 * Plays the lift animation for one card, stepping stepIndex from 5 down to 0. Steps 5 and 4
	 * move the cursor 3 right and 1 up, step 3 takes the card off its source into dragCards[0],
	 * and steps 2 to 0 nudge it back down.
	 */
	public static final void phaseDown() 
	{
		switch(stepIndex) 
		{
			case 0:
				cursorX2 += 1;
				cursorY3 += 1;
				paintFrame();
				break;

			case 1:
				cursorX2 += 1;
				cursorY3 += 1;
				paintFrame();
				break;

			case 2:
				cursorY3 += 1;
				paintFrame();
				break;

			case 3:
			{
				// columnStep chooses the source: below columnCount a tableau column, 74 to 77 a
				// free cell, 8 to 71 a foundation, and anything else the waste at wasteIndex. The
				// tableau test comes first and so takes priority.
				if(columnStep < columnCount) 
				{
					int i1 = pileCounts[columnStep] - 1;
					dragCards[0] = tableauCards[columnStep][i1][1];
					// When i1 is 0, the column's only card is being taken, so the column becomes
					// empty.
					if(i1 == 0)
						emptyPileCount++;
					tableauCards[columnStep][i1][0] = 0;
					tableauCards[columnStep][i1][1] = 0;
					pileCounts[columnStep]--;
					// Every pile rebuild in this code is skipped while screenState is 12.
					if(screenState != 12)
						beginPile(columnStep);
				} 
				else if(columnStep >= 74 && columnStep <= 77) 
				{
					dragCards[0] = freeCells[columnStep - 74][1];
					freeCells[columnStep - 74][0] = 0;
					freeCells[columnStep - 74][1] = 0;
					emptyPileCount++;
				} 
				else if(columnStep >= 8 && columnStep < 72) 
				{
					// Bits 4 and 5 of columnStep give the foundation index; for example,
					// columnStep 0x25 gives (0x25 & 0x30) >> 4 = 2.
					int i1 = ((columnStep & 0x30) >> 4);
					int i2 = foundationCounts[i1] - 1;
					dragCards[0] = foundationCards[i1][i2][1];
					foundationCards[i1][i2][0] = 0;
					foundationCards[i1][i2][1] = 0;
					foundationCounts[i1]--;
					// Taking a card back off a foundation costs the same points phaseUp awards for
					// placing one there.
					currentScore = currentScore - gaps[currentColumn] * power(10, displayMode);
					hoverRow = 1;
				}	 else 
				{
					//get the card
					dragCards[0] = cardFaceData[wasteIndex][1];
					// shift the contents down
					for(int i1 =  wasteIndex; i1 < wasteSize - 1; i1++) 
					{
						// Closes the gap left by the taken card. For example, with wasteIndex 2
						// and wasteSize 5, slots 3 and 4 move to 2 and 3, slot 4 is cleared and
						// wasteSize becomes 4.
						cardFaceData[i1][1] = cardFaceData[i1 + 1][1];
						cardFaceData[i1][0] = cardFaceData[i1 + 1][0];
					}
					//clear the gap
					cardFaceData[wasteSize - 1][1] = 0;
					cardFaceData[wasteSize - 1][0] = 0;
					wasteSize--;
					if(screenState == 10) 
					{
						currentScore = currentScore - gaps[currentColumn] * power(10, displayMode);
						hoverRow = 1;
					}
					if(colorMode == 1)
						highlighted = true;
					else
						highlighted = false;
					updateTableau();
				}
				// Records the source pile; phaseUp later copies this into prevMove and clears it.
				homeIndex = columnStep;
				focusIndex = columnStep;
				cursorY3 += 1;
				animPhase2 = 1;
				deckMode = 1;
				paintFrame();
				// focusIndex is reset right after the repaint, so the source pile is highlighted
				// for this frame only.
				focusIndex = -1;
				break;
			}

			case 4:
				paintFrame();
				cursorX2+=3;
				cursorY3-=1;
				break;

			case 5:
				animPhase2 = 0;
				paintFrame();
				cursorX2 += 3;
				cursorY3 -= 1;
				break;
		}
		stepIndex--;
		
	}

	/**
	 * Plays the drop animation. The card is placed on targetIndex at step 2, and the x steps of
	 * -1, -1, 0, 0, -3, -3 return the 6-pixel rightward move that phaseDown made.
	 */
	public static final void phaseUp() 
	{
		cursorY3 += dirX[5 -stepIndex];
		switch(stepIndex) 
		{
			case 0:
				prevMove = homeIndex;
				homeIndex = -1;
				cursorX2-=3;
				paintFrame();
				focusIndex = -1;
				if(openStoreFlag)
                openStoreFlag = false;
				break;

			case 1:
				animPhase2 = 1;
				cursorX2-=3;
				paintFrame();
				break;

			case 2:
			{
				if(targetIndex < columnCount) 
				{
					//add card
					int i1 = pileCounts[targetIndex] - 1;
					// An index of -1 means the target column was empty, so placing a card there
					// removes one empty pile.
					if(i1 < 0)
						emptyPileCount--;
					// Appends all deckMode held cards in order, so a multi-card drag lands as one
					// run with flags 3.
					for(int i2 = 0; i2 < deckMode; i2++) 
					{
                		tableauCards[targetIndex][i1 + 1 + i2][0] = 3;
                		tableauCards[targetIndex][i1 + 1 + i2][1] = dragCards[i2];		
						pileCounts[targetIndex]++;
						dragCards[i2] = 0;
					}
					if(screenState != 12) 
					{
						beginPile(targetIndex);
						// Moves the cursor onto the new top card so that the next frames start
						// from where it now lies.
						cursorY3 = columnBaseY + cardSize + cardOffsets[targetIndex] - cardHeight2;
					}
					playSound(2);
				} 
				else if(targetIndex == 72) 
				{
					if(screenState == 10) 
					{
						pushRecord(0);
						playSound(4);
						currentScore = currentScore + gaps[currentColumn] * power(10, displayMode);
						maxFlag = true;
					}
					wasteSize++;
					int i1;
					// move card into new position
					for(i1 =  wasteSize - 1; i1 > wasteIndex; i1--) 
					{
						if((cardFaceData[i1 - 1][0] & 1) != 0) {
							cardFaceData[i1][1] = cardFaceData[i1 - 1][1];
							cardFaceData[i1][0] = cardFaceData[i1 - 1][0];
						}
					}
					autoMoveFlag = 1;
					cardFaceData[i1][1] = dragCards[0];
					cardFaceData[i1][0] = 3;
					if(screenState != 10)
						playSound(2);
				}
				else if(targetIndex >= 74 && targetIndex <= 77) 
				{
					freeCells[targetIndex - 74][0] = 3;
					freeCells[targetIndex - 74][1] = dragCards[0];
					emptyPileCount--;
					dragCards[0] = 0;
					playSound(2);
				} 
				else 
				{
					// The foundation is chosen from bits 4 and 5 of the card code itself; for
					// example, card 0x1a goes to foundation 1.
					int i1 = ((dragCards[0] & 0x30) >> 4);
					int i2 = foundationCounts[i1];
					foundationCards[i1][i2][0] = 3;
					foundationCards[i1][i2][1] = dragCards[0];
					// add the card
					foundationCounts[i1]++;
					// Placing the thirteenth card records event 5 instead of event 0, which marks
					// a full foundation.
					if(foundationCounts[i1] < 13)
						pushRecord(0);
					else
						pushRecord(5);
					hoverRow = 1;
					playSound(4);
				}
				focusIndex = targetIndex;
				deckMode = 0;
				animPhase2 = 0;
				paintFrame();
				focusIndex = -1;
				break;
			}

			case 3:
				paintFrame();
				break;
			
			case 4:
				cursorX2-=1;
				paintFrame();
				break;
			
			case 5:
				cursorX2-=1;
				paintFrame();
				break;
		}	
		stepIndex--;
	}

	/**
	 * Adds the top card of column columnStep to the front of the held run and counts it in
	 * deckMode. Steps 2 and 1 slide the held card 13 right and 4 up, then 5 left, and draw its
	 * face at an offset of 10 left and 4 up from the cursor.
	 */
	public static final void pickCard() 
	{
		focusIndex = columnStep;
		switch(stepIndex) 
		{
			case 0:
			{
				// Moves each held card back one slot before the new card goes into dragCards[0],
				// so dragCards must have room for deckMode + 1 entries.
				for(int deckMode1 = deckMode; deckMode1 > 0; deckMode1--)
					dragCards[deckMode1] = dragCards[deckMode1 - 1];

				int i1 = pileCounts[columnStep] - 1;

				if(i1 == 0)
					emptyPileCount++;

				dragCards[0] = tableauCards[columnStep][i1][1];
				tableauCards[columnStep][i1][0] = 0;
				tableauCards[columnStep][i1][1] = 0;
				pileCounts[columnStep]--;
				if(screenState != 12)
					beginPile(columnStep);
				deckMode++;
				animPhase2 = 1;
				focusIndex = columnStep;
				paintFrame();
				if(autoFinish == 1)
					autoFinish = 0;
				break;
			}

			case 1:
				cursorX2-=5;
				paintFrame();
				// drawCardFace is passed the card code minus one.
				drawCardFace(backBuffer, dragCards[0] - 1, cursorX2 - 0x0a, cursorY3 - 4, false);
				break;

			case 2:
				cursorX2+=0x0d;
				cursorY3 -= 4;
				paintFrame();
				drawCardFace(backBuffer, dragCards[0] - 1, cursorX2 - 0x0a, cursorY3 - 4, false);
		} // end switch
      
		stepIndex--;
	}

   /**
    * Reverses pickCard. Only step 0 acts: it puts dragCards[0] back on column columnStep and moves
    * the rest of the held run forward. The other steps only move the cursor.
    */
   public static final void undoPick()
   {
      // The cursor drops by pileDelta when the column depth of targetIndex is zero, and rises 2
      // otherwise; stepIndex must be 0 to 2 for the pileDelta lookup.
      if(columnDepth[targetIndex] == 0)
         cursorY3 += pileDelta[2-stepIndex];
      else
         cursorY3-=2;
      
      // stepIndex is decremented inside the switch expression, after its value picks the case, so
      // this method has no decrement at its end.
      switch (stepIndex--)
      {
         case 0:
         {
            animPhase2=1;
            // drop the card
            int i1= pileCounts[columnStep] - 1;
            if(i1 < 0)
               emptyPileCount--;
            tableauCards[columnStep][i1+1][1] = dragCards[0];
            tableauCards[columnStep][i1+1][0] = 3;
            pileCounts[columnStep]++;
            if(screenState != 12)
               beginPile(columnStep);
            for(int i2= 0; i2 < deckMode; i2++)
               dragCards[i2]= dragCards[i2 + 1];
            deckMode--;
            focusIndex=columnStep;
            cursorY3 += 10;
            paintFrame();
            focusIndex=-1;
         }
      }
   }

	/**
	 * Makes a blink from the step count. For example, stepIndex 3 gives 1 - ((3 >> 1) & 1) = 0 and
	 * stepIndex 1 gives 1, so animPhase2 changes every two steps.
	 */
	public static final void toggleFlag() 
	{
		animPhase2 = 1 -((stepIndex >> 1)&1);
		paintFrame();
		stepIndex--;
	}

	/**
	 * Lifts the waste card just below wasteIndex and puts it back, starting at step 6. The cursor
	 * moves cursorStep right and down, 21 right over steps 5 to 3, then 7, 7 and 7 + cursorStep
	 * left, and 2 down, 1 up and 1 + cursorStep up, so it ends where it started.
	 */
	public static final void flipCard()
	{
		switch (stepIndex)
      {
         case 0:
            cursorX2-=7;
            cursorY3--;
            cursorX2-=cursorStep;
            cursorY3-=cursorStep;
            animPhase2=1;
            focusIndex=72;
            paintFrame();
            break;

         case 1:
            cursorX2-=7;
            cursorY3--;
            animPhase2=1;
            focusIndex=72;
            paintFrame();
            break;

         case 2:
         {
            // The loop ends with i1 equal to wasteIndex, the slot that step 6 emptied, so the card
            // goes back into its original place.
            wasteSize++;
            int i1;
            for (i1= wasteSize - 1; i1 > wasteIndex; i1--)
            {
               if((cardFaceData[i1 - 1][0] & 1) != 0)
               {
                  cardFaceData[i1][1]= cardFaceData[i1 - 1][1];
                  cardFaceData[i1][0]= cardFaceData[i1 - 1][0];
               }	
            }
            autoMoveFlag= 1;
            cardFaceData[i1][1]= dragCards[0];
            cardFaceData[i1][0]= 3;
            deckMode=0;
            cursorX2-=7;
            cursorY3+=2;
            animPhase2=1;
            paintFrame();
            focusIndex=-1;
            break;
         }
         
         case 3:
         case 4:
         case 5:
            animPhase2=1;
            cursorX2+=7;
            focusIndex=72;
            paintFrame();
            break;
            
         case 6:
            // The offset grows with the waste depth; for example, wasteIndex 17 gives 17 >> 3 = 2
            // pixels. It is saved so that step 0 can subtract the same amount.
            cursorStep= wasteIndex >> 3;
            cursorX2+=cursorStep;
            cursorY3+=cursorStep;
            animPhase2=1;
            paintFrame();
            wasteIndex--;
            dragCards[0]= cardFaceData[wasteIndex][1];
            deckMode=1;
            for(int i1= wasteIndex;i1 < wasteSize - 1; i1++)
            {
               cardFaceData[i1][1]= cardFaceData[i1 + 1][1];
               cardFaceData[i1][0]= cardFaceData[i1 + 1][0];
            }
            cardFaceData[wasteSize - 1][1]= 0;
            cardFaceData[wasteSize - 1][0]= 0;
            wasteSize--;
            if(colorMode == 1)
               highlighted= true;
            else
               highlighted= false;
            updateTableau();
      }
      stepIndex--;
	}
    
   /**
    * Carries the card at wasteIndex 21 pixels left and puts it back one place further on, with
    * flags 1 rather than 3. It then advances wasteIndex and sets dealPhase to 1.
    */
   public static final void dealCard()
   {
      // Steps 6 and 5 have no case, so the sequence jumps straight to the lift at step 4.
      if(stepIndex == 6) stepIndex=4;
      switch (stepIndex)
      {	
         case 0:
         {
            wasteSize++;
            int i1;
            // move card into new position
            for (i1= wasteSize-1;i1 > wasteIndex; i1--)
            {
               if((cardFaceData[i1 - 1][0] & 1) != 0)
               {
                  cardFaceData[i1][1]= cardFaceData[i1 - 1][1];
                  cardFaceData[i1][0]= cardFaceData[i1 - 1][0];
               }
            }
            // This card gets flag value 1, while every other insert in this code uses 3.
            cardFaceData[i1][1]= dragCards[0];
            cardFaceData[i1][0]= 1;
            wasteIndex++;
            animPhase2=1;
            focusIndex=72;
            updateTableau();
            paintFrame();
            deckMode=0;
            if(colorMode == 1)
               highlighted= true;
            else
               highlighted= false;
            dealPhase=1;
            openStoreFlag=false;
            break;
         }
         
         case 1:
         case 2:
         case 3:
            animPhase2=1;
            cursorX2-=7;
            focusIndex=72;
            paintFrame();
            break;

         case 4:
         {
            dragCards[0]= cardFaceData[wasteIndex][1];
            deckMode=1;
            for(int i1= wasteIndex;i1 < wasteSize - 1; i1++)
            {
               cardFaceData[i1][1]= cardFaceData[i1+1][1];
               cardFaceData[i1][0]= cardFaceData[i1 + 1][0];
            }
            cardFaceData[wasteSize - 1][1]= 0;
            cardFaceData[wasteSize - 1][0]= 0;
            wasteSize--;
            updateTableau();
            dealPhase=0;
         }   
      }
         
      stepIndex--;
   }

/**
 * Plays the stock and waste animation in either direction. With openStoreFlag clear it counts down
 * from 5: it parks the waste in deckSize, then draws frames 0 to 3 of row 4 + displayMode * 2 from
 * sheetColor, then restores it. With the flag set it counts up from 0 through the same frames in
 * reverse.
 */
public static final void moveToWaste()
{
   switch (stepIndex)
   {
      case 0:
         if(!openStoreFlag)
         {
            focusIndex= 72;
            cursorX2= marginX + cardOverlap;
            animPhase2= 1;
            dealPhase= 1;
            // Restores the waste from deckSize, which step 5 of the count-down saved, and points
            // wasteIndex at its end.
            wasteIndex= wasteSize= deckSize;
         }
         focusIndex= 72;
         paintFrame();
         if(!openStoreFlag)
            advancePhase(2);
         else
         {
            // Sets bit 1 on the leading occupied entries, stopping at the first slot without bit 0
            // or after 0x18 slots.
            for(int i1= 0; i1 < 0x18 && (cardFaceData[i1][0] & 1) != 0; i1++)
               cardFaceData[i1][0] |= 2;
            wasteIndex= 0;
            animPhase2= 0;
            focusIndex= 72;
         }
         break;
         
      case 1:
         paintFrame();
         sheetColor.drawPiece(backBuffer, 4 + displayMode * 2, 3, marginX, marginY, 0, 0, 0);
         break;

      case 2:
         paintFrame();
         sheetColor.drawPiece(backBuffer, 4 + displayMode * 2, 2, marginX, marginY, 0, 0, 0);
         break;

      case 3:
         paintFrame();
         sheetColor.drawPiece(backBuffer, 4 + displayMode * 2, 1, marginX, marginY, 0, 0, 0);
        break;

      case 4:
         paintFrame();
         sheetColor.drawPiece(backBuffer, 4 + displayMode * 2, 0, marginX, marginY, 0, 0, 0);
         break;
      
      case 5:
         if(!openStoreFlag)
         {
            animPhase2= 0;
            // Screen state 9 clears bit 1 on every leading occupied entry; any other state clears
            // it only on the first entry.
            if(screenState == 9)
            {
               for(int i1= 0; i1<0x18 && (cardFaceData[i1][0] & 1) != 0; i1++)
                  cardFaceData[i1][0] &= ~2;
            }
            else
               cardFaceData[0][0] &= ~2;
            deckSize= wasteSize;
            wasteSize= 0;
            wasteIndex= 0;
            updateTableau();
            focusIndex= 72;
         }
         else
         {
            focusIndex= 72;
            animPhase2= 1;
            dealPhase= 0;
            cursorX2= marginX + cardOverlap + cardWidth + cardGap + 4;
            cursorY3= marginY + cardSize;
            autoMoveFlag= 1;
            paintFrame();
            // Clearing the flag here means the trailing update counts stepIndex down instead of
            // up.
            openStoreFlag=false;
            advancePhase(2);
         }
         break;
   }

   // the phase counts back up while the store flag is set
   if(!openStoreFlag)
      stepIndex--;
   else
      stepIndex++;
}

/**
 * Reveals the top card of column columnStep. The call where stepIndex equals cardCount2 sets up
 * focusWidget at the cursor with sequence 0x0b + displayMode * 2 and selects the pile. Later calls
 * repaint, draw the widget, and at step 1 open the pile and set the top card's flags to 3.
 */
public static final void drawPhase()
{
   if(stepIndex == cardCount2)
   {
      focusWidget.spriteId = -1;
      focusWidget.frame = 0;
      focusWidget.setPosition(cursorX2,cursorY3);
      focusWidget.setSequence(0x0b + displayMode * 2);
      animPhase2= 0;
      focusIndex=columnStep;
      selectPile(columnStep);
   }
   else
   {
      paintFrame();
      // Sets the clip to the full 240 by 320 area so the widget is drawn over the whole frame,
      // whatever clip was set before.
      backBuffer.setClip(0,0,240,320);
      focusWidget.render(backBuffer);
      if(stepIndex == 1)
      {
         openPile(columnStep);
         tableauCards[columnStep][pileCounts[columnStep]-1][0] = 3;
         focusIndex= columnStep;
         paintFrame();
      }
      if(stepIndex == 0)
      {
         animPhase2= 1;
         paintFrame();
      }
   }
   stepIndex--;
}
}
