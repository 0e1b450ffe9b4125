/*
 * Holds a solitaire game's entire state in static fields and plays its card animations one frame
 * per call. The sound methods copy MIDI clips from a packed resource into in-memory streams and
 * play one at a time through a single shared Player. Each step method uses stepIndex to pick its
 * frame. It moves the drag cursor (pointerX/pointerY), moves cards between the tableau, free
 * cells, foundations and waste, and repaints through paintFrame. It then decrements stepIndex,
 * except that moveToWaste can count up. Callers set stepIndex to the first step and call the same
 * method repeatedly, so pileCounts, tableauCards, deckCards, dragCards and cardsHeld must stay
 * consistent between calls.
 */
package NormeTra;

import SellaNia.cMIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class SolitaireCanvas extends GameCanvas implements Runnable 
{
	public static boolean dirty=false;

    /** Language Selection */
    public static int languageIndex = 0;
   public static boolean screenChanged;
	/**
     * Indexed by currentLang to build the strings file name, so its order must match the order of
     * LOCK_LABELS and of cMIDlet.languageIndex values.
     */
	
	public static final String[] languageNames=
	{
		"ENGLISH",
		"FRENCH",
		"GERMAN",
		"ITALIAN",
		"SPANISH"
	};
	/**
     * The same word in five languages; the accented letter is written as a Unicode escape.
     */
	/**
     * The same word in five languages, so any index into this array must stay below 5.
     */
	/**
     * Indexed by languageIndex, so it needs one entry for each language that the pause-title
     * switch handles (0 to 4).
     */
		
	public static final String[] LOCK_LABELS = 
	{
		"LOCKED",
		"BLOQU\u00c9",
		"GESPERRT",
		"BLOCCATO",
		"BLOQUEADO"
	};
   public static int nextScreen;
	
	static int currentSound=-1; //changed by playSound and stopSound
	static javax.microedition.media.Player player=null;
	/**
     * Holds 14 streams, so a sound index used with this array must lie between 0 and 13.
     */
 //and player whilst playing
		
	/**
	 * Holds fourteen slots, but loadSounds fills only slots 0 to 8 and playSound only plays
	 * indexes in that range; a slot stays null if loading failed before reaching it.
	 */
	static java.io.ByteArrayInputStream[] soundStreams =new java.io.ByteArrayInputStream[14];
    /** Set during play to open the menu. */
    public static boolean menuRequested = false;
   public static int exitCode;
    /** Position of the menu cursor within the current menu page. */
    public static int menuItemOffset = 0;

    /**
     * Starts true, so the run loop only yields and draws nothing until another part of the program
     * clears it.
     */
    public static boolean suspended = true;
    public static boolean lineDrawn = true;
    /**
     * The value 2 means no mode is waiting; stepReset restores currentScreen and stepIndex from
     * here and savedState only when it differs from 2.
     */
    /** Screen and step saved when the game was paused */
    /** State to go back to when the menu closes. */
    public static int returnState = 2;
    /**
     * Copy of stepIndex taken by hideNotify, together with savedScreen, when it opens the pause
     * menu.
     */
    public static int savedStep;
    public static String versionString;
    /** Set when the whole board, or screen 61, has to be drawn again into the offscreen image. */
    public static boolean redrawBoard;
	/**
     * Indexed by gameVariant - 9, so it covers modes 9 to 12; state 30 clears the entry of the mode
     * being loaded.
     */
	/**
    * Four entries, indexed by gameVariant - 9 on screen 30, so they line up with gameVariant
    * values 9 to 12.
    */
	/**
     * Set all true only when the record store is first created; on later launches initRecords
     * leaves it untouched.
     */
	public static boolean[] bottomRowLocked= new boolean[4];

    /** Pending key codes */
    public static int[] keyQueue;
	public static int classIndex=0;
	public static int tableIndex;
   public static int fixedSeed;
   public static boolean seedPending;
	public static int heightValue=0;

    /**
     * Indexed by tableIndex in drawBackground, so tableIndex must stay within 0..3.
     */
    public static int[] backgroundColors = {171520, 10354688, 10387712, 14238};
    public static boolean backPressed;
    public static boolean tutorialMode;
    public static boolean introActive;
    public static boolean checkPending;
    public static boolean selectionActive;
    /** A move of several steps is running; countdown holds the steps left. */
    public static boolean multiMove;
    public static boolean undoPending;
	public static boolean platformFlag;
	public static boolean prefetchFlag;
	public static boolean traceFlag;

    // Set when takeCard lifts a card from a tableau pile.
    public static boolean cardTaken;
	public static boolean realizeFlag;
    /**
     * -1 means no target is queued; a move sequence that finds another value starts one more move
     * to it and then resets this to -1.
     */
    public static int pendingTarget;
   public static int returnIndex;
    public static SpriteSheet fontMiddle;
    public static SpriteSheet fontSheet;
    public static SpriteSheet fontSmall;
    public static SpriteSheet handSheet;
    public static SpriteSheet sleepSheet;
    public static SpriteSheet croupierSheet;
    public static SpriteSheet particleSheet;
    /** Up and down arrows of the menu. */
    public static SpriteSheet arrowsSheet;
    public static SpriteSheet bigArrowSheet;
    public static SpriteSheet selectSheet;
    public static SpriteSheet stopSheet;
    public static SpriteSheet backgroundSheet;
    public static SpriteSheet menuSheet;
    public static SpriteSheet cardSheet;
    public static SpriteSheet iconSheet;
    public static SpritePlayer sleepSprite;
    public static SpritePlayer croupierPlayer;
	public static SpritePlayer handPlayer;
	public static SpritePlayer selectPlayer;
    public static SpritePlayer particleSprite;
    public static SpritePlayer cardSprite;
	/** Text table, indexed by label id */
	
	public static String[] labels;
	/**
     * paintFrame, drawCardFace and drawBackground treat the values 11 and 12 as distinct layouts, and
     * gameVariant - 9 indexes gameCounts and picks a background frame, so valid values run from 9
     * to 12.
     */
	public static int gameVariant;
    /** Offscreen drawing target image and its Graphics context */
    public static Image splashImage;
    public static Image background;
	/**
     * Graphics of the display, used by drawSoftKey, drawCroupier and the final copy in paintFrame.
     */
	/**
     * Every frame is composed into this context; drawScreen fills it black before drawing anything
     * else.
     */
	public static Graphics displayGraphics;
	/**
     * Draws into backgroundImage; piles stay on it between frames, so only changed piles need
     * redrawing.
     */
	public static Graphics offscreenGraphics;
    public static int arrowDirection;
    public static int arrowOffset;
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
   /**
    * Counted and searched when a new deal picks tableIndex; only true entries count as choices.
    */
   public static boolean[] unlocked;
	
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
    public static int[] gameCounts;
	public static int[] pileTops;
	/**
     * When initLayout runs without a full reset, dealCount is derived from this value.
     */
	public static int scoreLevel;
	/**
     * Points per removed card, chosen by scoreLevel and scaled by 10 to the power tableIndex; for
     * example scoreLevel 0 with tableIndex 2 gives 3*100=300 per card.
     */
	/**
     * Used as a score multiplier: each foundation card is worth gaps[scoreLevel] *
     * 10^tableIndex. For example, scoreLevel 2 and tableIndex 1 give 5 * 10 = 50 points.
     */
	/**
     * Divisors indexed by scoreLevel for the scaled score in drawScoreBar; all are non-zero.
     */
	/**
	 * Points per move: liftCard subtracts and dropCard adds gaps[scoreLevel] * power(10,
	 * tableIndex) to currentScore, so the same table serves every tableIndex.
	 */
	public static int[] gaps=
	{
		3, 4, 5, 6, 8, 10, 13, 16, 20
	};
	/**
    * Only the first entry, 10, is read here: it scales unlockCost(10, tableIndex) to get the points
    * a game needs when option bit 8 is set.
    */
	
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
	/**
     * One row per menu id, holding label ids into labels for each visible row. Row 7 repeats row 3
     * and is the options layout used during a game.
     */
    
	public static int[][] menuLabelIds=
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
	/**
     * Only menu 0 has flags; rows 2 to 6 of that menu are drawn with the disabled palette.
     */
	
	public static boolean[][] enabledFlags=
	{{true,true,false,false,false,false,false,true,true},};
	/** First and last item index of each menu page. */
	/**
    * Each row is the inclusive {first, last} menuItem for one menuId. For example, menu 3 runs
    * from 15 to 19, and the navigation keys wrap between those two ends.
    */
	/**
     * Each pair is the first and last cursor value of a menu, both inclusive, so menu 0 ({0,8})
     * has nine items, matching its nine label ids.
     */
	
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
	/**
    * Eight {dx, dy} pairs read in turn by drawCursor; only entries 2 to 4 lift the pointer one
    * pixel, which gives a short bob in each cycle.
    */
   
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
	/**
     * Indexed by currentScreen. true makes pollKey remove keys one at a time, and false makes it
     * drop the whole queue after returning the first key.
     */
	
	public static final boolean[] persistentScreens=
	{ 
		false, false, true, false, false, false, false, false, false, false, false, true,
		true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
		false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false, true,
		true, true, true, true, true, false, false, false, false, false, false, true, true, false, true, true, true,
		true
	};
	/**
     * The value paint switches on each frame; 2 is normal play, and inGame is true only in that
     * state.
     */
	/** Current screen of the game */
  
	public static int currentScreen;
    public static int introShown;
	/** Parent MIDlet */
	public static cMIDlet midlet;
   /**
     * Absolute item index shared by all menus; the row within the active menu is cursor minus
     * menuRanges[menuId][0]. On the lock screen, cursor - 9 selects the lock frame and its
     * labels, and the value 9 hides the blinking lock label.
     */
   public static int menuItem;
    public static int tutorialStep;
    public static int[][] tutorialSteps;
	public static int countdown;
	/**
     * Each entry records, for one move, the first pile in [0], the second pile in [1] and the
     * number of cards moved in [2]; removeCards writes it and undoRemoval and flashCard read it back.
     */
	/**
     * Row moveSlot holds the pending move as {source pile, target pile, count or mode},
     * filled just before commitMove.
     */
	/**
     * Holds the single undo record as {source pile, target pile, card count}; undoMove replays it
     * with source and target swapped.
     */
	public static int[][] moveRecords;
    public static int undoCount;
	public static int moveSlot;
	/* game state */
	public static int[] foundationCounts;
	/**
     * Number of cards in each tableau column; the top card sits at row pileCounts[c] - 1.
     */
	public static int[] pileCounts;
	public static boolean[] cardAvailable;
	public static int[][] freeCells;
	/**
     * The stock/waste list: wasteSize entries are kept contiguous from index 0, and wasteIndex
     * marks the current card.
     */
	/**
     * Each entry holds a flag in [0] and a card value in [1]; the deal animation fills 24 entries.
     */
	/**
    * Waste and stock cards, indexed by position: entry 0 holds flag bits (bit 1 and bit 4 are
    * tested), entry 1 the one-based face value.
    */
	public static int[][] deckCards;
	/**
     * Indexed [column][row][flags, card]; newGame clears 21 rows per column, which bounds how tall
     * a column can grow.
     */
	/**
     * Indexed as [pile][row][field], where field 0 holds flag bits and field 1 the card value.
     * Pile p of the opening deal gets rows 0 to p.
     */
	/**
    * Indexed [column][row]; each card is {flags, one-based value}. Bit 1 of the flags marks an
    * occupied slot and bit 2 selects full-face drawing in drawColumn.
    */
	/**
     * Eight columns of up to 21 cards, each card holding two ints; undoMove writes 1 into index 0
     * of a column's top card.
     */
	public static int[][][] tableauCards;
	public static int columnCount;
	/**
     * Indexed [suit][0..12]; foundationCounts gives how many cards each suit holds.
     */
	public static int[][][] foundationCards;
    public static int[] removedCards;
	/**
     * Cards currently held. Slot 0 is used for single moves; slots 0 and 1 are used for the two
     * cards of a pair selection.
     */
	public static int[] dragCards;
	/**
     * Raised when a tableau column or free cell is emptied and lowered when one is filled.
     * validateMove compares it with the number of held cards.
     */
	public static int emptyPileCount;
	public static int pickedCount;
	/**
     * Up to two selected pile codes; the entry after the last valid one is set to -1.
     */
	/**
     * Two pile indices, -1 when empty. State 24 redraws entry 1 and then entry 0, and treats 72 in
     * entry 0 specially.
     */
	public static int[] lastSelected;
	public static int wasteIndex;
	public static int wasteSize;
	public static int removedCardCount;
	public static int savedPile;
	public static int[] savedCards;
	/**
     * cardOffsets, columnDepth and columnRuns are recomputed per column by updateColumnLayout.
     */
	public static int[] cardOffsets;
	public static int[] columnDepth;
	public static int[] columnRuns;
    public static int dealCount;
	public static Random random;
	/**
     * Count of cards still undealt: newGame resets it to 52 and takeRandomCard lowers it by one
     * per card.
     */
	public static int cardsLeft;
	public static int blinkTick;
	/**
     * The total number of animation steps, so animSteps - stepIndex is the number of steps done;
     * the progress bars use this difference.
     */
	/**
     * Upper bound of the countdown that loadStep compares stepIndex against; changeState usually
     * sets both to the same value.
     */
	public static int animSteps;
	/** Animation steps left; counts down to -1. */
	public static int stepIndex;
	public static int idleFrames;
	public static int lastPile;
	public static int hoverCard;
	/**
     * Pile to repaint on the next paintFrame, or -1 for none: below columnCount a column, 8..71 a
     * foundation (value >> 4), 72 the stock, 74..77 a free cell, 80 the variant pile.
     */
	public static int repaintPile;
    public static int backgroundDirty;
	public static int scoreBarDirty;
    public static int optionSetting;
	public static int pointerShown;
    public static int drawCountMode;
   public static boolean gameOver;
    /**
     * Last state accepted by setCroupierState; repeated requests for the same state are ignored.
     */
    public static int croupierState;
	public static int cardsHeld;
	public static int autoFinish;
	public static int cardMode;
    public static int pendingSource;
	public static int pointerPile;
	public static int targetIndex;
	public static int pilePosX;
	public static int pilePosY;
    public static int selectedRow;
	public static int pointerX;
	public static int pointerY;
	public static int pointerBobX;
	public static int pointerBobY;
   public static int deckColumn;
   public static int wasteVisible;
	public static int endX;
	public static int boardLeft;
	public static int homePile;
	public static int colorMode;
	public static int dealPhase;
   public static int points = 100;
	/** Game score for current round */
	public static int currentScore;
    public static int lastMovedPile;
	public static int turnoverCount;
   public static int refreshFlag;
   /** Redraw flag, set by showNotify/hideNotify and cleared after drawing */
   public static int screenDirty;
	/**
    * Bit set tested across this code: 1, 2 (idle hint), 4 (move counter clamp), 8 (scored mode),
    * 0x10 (sound) and 0x40.
    */
	/** Option bit flags */
	public static int optionFlags;
   /** Current menu (index into menuRanges) */
   public static int menuId;
	public static int messageIndex;
	/**
     * Starts at -1, becomes 0 once loadGameSprites finishes and 1 after releaseGameSprites.
     */
	/**
     * Starts at -1, and state 30 sets it to 0 whenever a game is loaded.
     */
	/**
     * Stays -1 until the last loadStep stage sets it to 1; changeState's command 11 plays sound 0
     * only when it is 1.
     */
	/**
     * drawScreen treats 1 as a panel over the rt image and 0 as an active game with the board
     * drawn; -1 matches neither.
     */
	public static int dealMode = -1;
    public static int elapsedTicks = 0;
	public static int drawCounter = 0;
	public static boolean confirmQuit;
	public static boolean isWon;
	public static boolean confirmReset;
	public static int wasteShown;
	public static boolean highlighted;
	public static int prevMove;
	
	public static int moveSeq = 0;
	public static int cardWidth;
	public static int cardHeight;
	public static int foundationSpacing;
	public static int cardGap;
	public static int stockWasteGap;
	public static int tableauX;
	public static int columnBaseY;
    public static int foundationLeft;
	public static int freeCellY;
	public static int marginX;
	public static int marginY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static long frameStartTime;
	
	public static javax.microedition.rms.RecordStore recordStore= null;
	public static byte[] headerRecord;
	public static byte[] removedRecord;
	public static byte[] boardRecord;
	public static byte[] deckRecord;
	public static byte[] scoreBuffer;
	public static int pointsGained;
	public static int pointsTotal;
	public static int recordSize;
	public static String[] recordNames= null;
	public static String menuLabels[] = new String[0x10];
	/**
     * A pending sound index, or -1; the run loop plays it once and then resets it.
     */
	/**
     * Starts at -1 and is set back to noScreen whenever the canvas is shown or hidden.
     */
	
	public static int menuSelection= -1;
	public static int cursorStep;
	public static int deckSize;
    /**
     * Result of the last checkBlocked probe in flyToFoundation; it selects the short or the long branch
     * for the rest of that animation.
     */
    static boolean moveBlocked=false;
    public static int selectedPile;
	/**
	 * dropCard adds dropStepY[5 - stepIndex] to pointerY on every step, so steps 5 to 2 lift the card
	 * one pixel each and steps 1 and 0 drop it one pixel each.
	 */
	public static int[] dropStepY =
	{
		-1, -1, -1, -1, 1, 1
	};
	
	/**
	 * undoPick adds pileDelta[2 - stepIndex] to pointerY when the target column depth is zero;
	 * steps 2, 1 and 0 move it 3, 3 and 6 pixels, 12 in total.
	 */
	public static int[] pileDelta =
	{
		3, 3, 6
	};

    /**
     * Assigned to menuSelection by showNotify, hideNotify and openPlatformUrl to clear any pending
     * selection.
     */
    static int noScreen = -1;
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
    static int hintIndex=0;
    /**
     * Reset to 0 on every key press.
     */
    /**
     * Counts play frames while option bit 64 is set; the overlay is prepared on frame 15 and drawn
     * on frames 16 through 74.
     */
    static int overlayTicks = 0;
    /**
     * Released to null once the deal has finished in state 3.
     */
    /**
     * Created on first use in drawHintText with one counter per hint text index, 0 to 9.
     */
    static int[] hintCounts=null;
    /**
     * The three resource fields are filled together by loadResourceTable and cleared together by
     * releaseResourceOffsets.
     */
    public static String resourcePath = null;
    public static int[] resourceSizes = null;
	public static int[] resourceOffsets= null;

    /**
     * Score last acknowledged by updateScoreFlash, so a change is only signalled once.
     */
    static int lastShownScore = 0;
	long lastFrameTime= 0;

    /**
     * Filled by loadStep with 181 shorts read from a bundled resource.
     */
    static short[] cosineTable = null;

    /**
     * Set false by showNotify and true by hideNotify and allowRedraw; refreshDisplay acts only
     * while it is true.
     */
    public static boolean isShown = true;
	/** Logo image, loaded on first draw */
	public static Image logoImage= null;
	/** Time of the last trial timer update */
	public static long elapsedTime= 0;
    /**
     * Recomputed at the start of every paint.
     */
    /** Whether the trial timer is counting down */
    public static boolean timerActive = false;

    /**
     * Number of pending keys, between 0 and the queue length of 2.
     */
    public static int keyCount = 0;

    /** Frame counter on the lock screen */
    public static int frameCounter = 0;
	/**
     * Screen positions of the selected cards, stored parallel to lastSelected.
     */
	public static int[] pileX;
	public static int[] pileY;
	public static int[] animX;
	public static int[] animY;
    public static int targetX;
    public static int targetY;
    public static int[] stepX;
    public static int[] stepY;
	public static boolean pendingDialog;

    /** Menu selection and scroll offset */
    public static int selectedIndex = 0;
    public static int scrollOffset = 0;

    /**
     * Set when the recorded move turned up a card; commitMove clears it and undoMove consumes
     * it.
     */
    static boolean cardRevealed = false;

    /** Set when hideNotify interrupted a game; the next frame opens the pause menu */
    public static boolean pendingPause = false;
    public static boolean timeUp;

    /** Set when the lock screen image has to be drawn again */
    static boolean lockScreenDirty = true;
   public static int pendingPile;
    public static boolean undoLocked;
    public static boolean moveReady;
    public static boolean followUpPending;
   public static boolean redrawTop;
    public static boolean needsRefresh;
   public static boolean redrawNeighbors;
    public static boolean boardChanged;
    /** Loading resumes a saved game instead of dealing a new one. */
    public static boolean resumingGame;
   public static boolean dealPending;
    public static int hintCount;
    public static int tutorialSubStep;
    public static int stockReady;
    public static int foundationMoves;
    public static int movesMade;
    public static boolean gameStarted;
    public static int redealCount;
				
	/**
	 * Builds one in-memory stream per clip so each clip can be replayed by rewinding it, without
	 * reopening the resource; any exception silently stops loading and leaves the remaining slots
	 * null.
	 */
	public static final void loadSounds() 
	{		
		java.io.DataInputStream is;

		try
		{
			// The loop below relies on this call having populated resourceOffsets and pileSizes
			// for the nine clips.
			loadResourceTable("/NormeTra/SOUND.pak", 9);
			is = new java.io.DataInputStream(midlet.getClass().getResourceAsStream("/NormeTra/SOUND.pak"));
			// The clips sit back to back after resourceOffsets[0], so reading past the table and
			// then resourceSizes[clipIndex] bytes at a time lands on each clip in turn.
			is.readFully(new byte[resourceOffsets[0]]);
			for(int clipIndex = 0; clipIndex < 9; clipIndex++) 
			{
				byte[] data = new byte[resourceSizes[clipIndex]];					
				is.readFully(data, 0, resourceSizes[clipIndex]);	
				soundStreams[clipIndex] = new java.io.ByteArrayInputStream(data);				
			}
			is.close();		
			// Runs only once all nine streams are built; the offset tables are not needed after
			// that.
			releaseResourceOffsets();
		} 
		catch(Exception err) 
		{
		}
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
	public static final void liftCard() 
	{
		switch(stepIndex) 
		{
			case 0:
				pointerX += 1;
				pointerY += 1;
				paintFrame();
				break;

			case 1:
				pointerX += 1;
				pointerY += 1;
				paintFrame();
				break;

			case 2:
				pointerY += 1;
				paintFrame();
				break;

			case 3:
			{
				// pointerPile chooses the source: below columnCount a tableau column, 74 to 77 a
				// free cell, 8 to 71 a foundation, and anything else the waste at wasteIndex. The
				// tableau test comes first and so takes priority.
				if(pointerPile < columnCount) 
				{
					int topRow = pileCounts[pointerPile] - 1;
					dragCards[0] = tableauCards[pointerPile][topRow][1];
					// When topRow is 0, the column's only card is being taken, so the column becomes
					// empty.
					if(topRow == 0)
						emptyPileCount++;
					tableauCards[pointerPile][topRow][0] = 0;
					tableauCards[pointerPile][topRow][1] = 0;
					pileCounts[pointerPile]--;
					// Every pile rebuild in this code is skipped while gameVariant is 12.
					if(gameVariant != 12)
						updateColumnLayout(pointerPile);
				} 
				else if(pointerPile >= 74 && pointerPile <= 77) 
				{
					dragCards[0] = freeCells[pointerPile - 74][1];
					freeCells[pointerPile - 74][0] = 0;
					freeCells[pointerPile - 74][1] = 0;
					emptyPileCount++;
				} 
				else if(pointerPile >= 8 && pointerPile < 72) 
				{
					// Bits 4 and 5 of pointerPile give the foundation index; for example,
					// pointerPile 0x25 gives (0x25 & 0x30) >> 4 = 2.
					int suitIndex = ((pointerPile & 0x30) >> 4);
					int topRow = foundationCounts[suitIndex] - 1;
					dragCards[0] = foundationCards[suitIndex][topRow][1];
					foundationCards[suitIndex][topRow][0] = 0;
					foundationCards[suitIndex][topRow][1] = 0;
					foundationCounts[suitIndex]--;
					// Taking a card back off a foundation costs the same points validateMove awards
					// for placing one there.
					currentScore = currentScore - gaps[scoreLevel] * power(10, tableIndex);
					scoreBarDirty = 1;
				}	 else 
				{
					//get the card
					dragCards[0] = deckCards[wasteIndex][1];
					// shift the contents down
					for(int wasteSlot =  wasteIndex; wasteSlot < wasteSize - 1; wasteSlot++) 
					{
						// Closes the gap left by the taken card. For example, with wasteIndex 2
						// and wasteSize 5, slots 3 and 4 move to 2 and 3, slot 4 is cleared and
						// wasteSize becomes 4.
						deckCards[wasteSlot][1] = deckCards[wasteSlot + 1][1];
						deckCards[wasteSlot][0] = deckCards[wasteSlot + 1][0];
					}
					//clear the gap
					deckCards[wasteSize - 1][1] = 0;
					deckCards[wasteSize - 1][0] = 0;
					wasteSize--;
					if(gameVariant == 10) 
					{
						currentScore = currentScore - gaps[scoreLevel] * power(10, tableIndex);
						scoreBarDirty = 1;
					}
					if(colorMode == 1)
						highlighted = true;
					else
						highlighted = false;
					updateWasteShown();
				}
				// Records the source pile; dropCard later copies this into prevMove and clears it.
				homePile = pointerPile;
				repaintPile = pointerPile;
				pointerY += 1;
				pointerShown = 1;
				cardsHeld = 1;
				paintFrame();
				// repaintPile is reset right after the repaint, so the source pile is highlighted
				// for this frame only.
				repaintPile = -1;
				break;
			}

			case 4:
				paintFrame();
				pointerX+=3;
				pointerY-=1;
				break;

			case 5:
				pointerShown = 0;
				paintFrame();
				pointerX += 3;
				pointerY -= 1;
				break;
		}
		stepIndex--;
		
	}

	/**
	 * Plays the drop animation. The card is placed on targetIndex at step 2, and the x steps of
	 * -1, -1, 0, 0, -3, -3 return the 6-pixel rightward move that liftCard made.
	 */
	public static final void dropCard() 
	{
		pointerY += dropStepY[5 -stepIndex];
		switch(stepIndex) 
		{
			case 0:
				prevMove = homePile;
				homePile = -1;
				pointerX-=3;
				paintFrame();
				repaintPile = -1;
				if(undoPending)
                undoPending = false;
				break;

			case 1:
				pointerShown = 1;
				pointerX-=3;
				paintFrame();
				break;

			case 2:
			{
				if(targetIndex < columnCount) 
				{
					//add card
					int topRow = pileCounts[targetIndex] - 1;
					// An index of -1 means the target column was empty, so placing a card there
					// removes one empty pile.
					if(topRow < 0)
						emptyPileCount--;
					// Appends all cardsHeld held cards in order, so a multi-card drag lands as one
					// run with flags 3.
					for(int heldIndex = 0; heldIndex < cardsHeld; heldIndex++) 
					{
                		tableauCards[targetIndex][topRow + 1 + heldIndex][0] = 3;
                		tableauCards[targetIndex][topRow + 1 + heldIndex][1] = dragCards[heldIndex];		
						pileCounts[targetIndex]++;
						dragCards[heldIndex] = 0;
					}
					if(gameVariant != 12) 
					{
						updateColumnLayout(targetIndex);
						// Moves the cursor onto the new top card so that the next frames start
						// from where it now lies.
						pointerY = columnBaseY + cursorOffsetY + cardOffsets[targetIndex] - cardHeight;
					}
					playSound(2);
				} 
				else if(targetIndex == 72) 
				{
					if(gameVariant == 10) 
					{
						setCroupierState(0);
						playSound(4);
						currentScore = currentScore + gaps[scoreLevel] * power(10, tableIndex);
						selectionActive = true;
					}
					wasteSize++;
					int wasteSlot;
					// move card into new position
					for(wasteSlot =  wasteSize - 1; wasteSlot > wasteIndex; wasteSlot--) 
					{
						if((deckCards[wasteSlot - 1][0] & 1) != 0) {
							deckCards[wasteSlot][1] = deckCards[wasteSlot - 1][1];
							deckCards[wasteSlot][0] = deckCards[wasteSlot - 1][0];
						}
					}
					wasteShown = 1;
					deckCards[wasteSlot][1] = dragCards[0];
					deckCards[wasteSlot][0] = 3;
					if(gameVariant != 10)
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
					int suitIndex = ((dragCards[0] & 0x30) >> 4);
					int nextRow = foundationCounts[suitIndex];
					foundationCards[suitIndex][nextRow][0] = 3;
					foundationCards[suitIndex][nextRow][1] = dragCards[0];
					// add the card
					foundationCounts[suitIndex]++;
					// Placing the thirteenth card records event 5 instead of event 0, which marks
					// a full foundation.
					if(foundationCounts[suitIndex] < 13)
						setCroupierState(0);
					else
						setCroupierState(5);
					scoreBarDirty = 1;
					playSound(4);
				}
				repaintPile = targetIndex;
				cardsHeld = 0;
				pointerShown = 0;
				paintFrame();
				repaintPile = -1;
				break;
			}

			case 3:
				paintFrame();
				break;
			
			case 4:
				pointerX-=1;
				paintFrame();
				break;
			
			case 5:
				pointerX-=1;
				paintFrame();
				break;
		}	
		stepIndex--;
	}

	/**
	 * Adds the top card of column pointerPile to the front of the held run and counts it in
	 * cardsHeld. Steps 2 and 1 slide the held card 13 right and 4 up, then 5 left, and draw its
	 * face at an offset of 10 left and 4 up from the cursor.
	 */
	public static final void pickCard() 
	{
		repaintPile = pointerPile;
		switch(stepIndex) 
		{
			case 0:
			{
				// Moves each held card back one slot before the new card goes into dragCards[0],
				// so dragCards must have room for cardsHeld + 1 entries.
				for(int heldIndex = cardsHeld; heldIndex > 0; heldIndex--)
					dragCards[heldIndex] = dragCards[heldIndex - 1];

				int topRow = pileCounts[pointerPile] - 1;

				if(topRow == 0)
					emptyPileCount++;

				dragCards[0] = tableauCards[pointerPile][topRow][1];
				tableauCards[pointerPile][topRow][0] = 0;
				tableauCards[pointerPile][topRow][1] = 0;
				pileCounts[pointerPile]--;
				if(gameVariant != 12)
					updateColumnLayout(pointerPile);
				cardsHeld++;
				pointerShown = 1;
				repaintPile = pointerPile;
				paintFrame();
				if(autoFinish == 1)
					autoFinish = 0;
				break;
			}

			case 1:
				pointerX-=5;
				paintFrame();
				// drawCardFace is passed the card code minus one.
				drawCardFace(displayGraphics, dragCards[0] - 1, pointerX - 0x0a, pointerY - 4, false);
				break;

			case 2:
				pointerX+=0x0d;
				pointerY -= 4;
				paintFrame();
				drawCardFace(displayGraphics, dragCards[0] - 1, pointerX - 0x0a, pointerY - 4, false);
		} // end switch
      
		stepIndex--;
	}

   /**
    * Reverses pickCard. Only step 0 acts: it puts dragCards[0] back on column pointerPile and moves
    * the rest of the held run forward. The other steps only move the cursor.
    */
   public static final void undoPick()
   {
      // The cursor drops by pileDelta when the column depth of targetIndex is zero, and rises 2
      // otherwise; stepIndex must be 0 to 2 for the pileDelta lookup.
      if(columnDepth[targetIndex] == 0)
         pointerY += pileDelta[2-stepIndex];
      else
         pointerY-=2;
      
      // stepIndex is decremented inside the switch expression, after its value picks the case, so
      // this method has no decrement at its end.
      switch (stepIndex--)
      {
         case 0:
         {
            pointerShown=1;
            // drop the card
            int topRow= pileCounts[pointerPile] - 1;
            if(topRow < 0)
               emptyPileCount--;
            tableauCards[pointerPile][topRow+1][1] = dragCards[0];
            tableauCards[pointerPile][topRow+1][0] = 3;
            pileCounts[pointerPile]++;
            if(gameVariant != 12)
               updateColumnLayout(pointerPile);
            for(int heldIndex= 0; heldIndex < cardsHeld; heldIndex++)
               dragCards[heldIndex]= dragCards[heldIndex + 1];
            cardsHeld--;
            repaintPile=pointerPile;
            pointerY += 10;
            paintFrame();
            repaintPile=-1;
         }
      }
   }

	/**
	 * Makes a blink from the step count. For example, stepIndex 3 gives 1 - ((3 >> 1) & 1) = 0 and
	 * stepIndex 1 gives 1, so pointerShown changes every two steps.
	 */
	public static final void blinkPointer() 
	{
		pointerShown = 1 -((stepIndex >> 1)&1);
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
            pointerX-=7;
            pointerY--;
            pointerX-=cursorStep;
            pointerY-=cursorStep;
            pointerShown=1;
            repaintPile=72;
            paintFrame();
            break;

         case 1:
            pointerX-=7;
            pointerY--;
            pointerShown=1;
            repaintPile=72;
            paintFrame();
            break;

         case 2:
         {
            // The loop ends with wasteSlot equal to wasteIndex, the slot that step 6 emptied, so the card
            // goes back into its original place.
            wasteSize++;
            int wasteSlot;
            for (wasteSlot= wasteSize - 1; wasteSlot > wasteIndex; wasteSlot--)
            {
               if((deckCards[wasteSlot - 1][0] & 1) != 0)
               {
                  deckCards[wasteSlot][1]= deckCards[wasteSlot - 1][1];
                  deckCards[wasteSlot][0]= deckCards[wasteSlot - 1][0];
               }	
            }
            wasteShown= 1;
            deckCards[wasteSlot][1]= dragCards[0];
            deckCards[wasteSlot][0]= 3;
            cardsHeld=0;
            pointerX-=7;
            pointerY+=2;
            pointerShown=1;
            paintFrame();
            repaintPile=-1;
            break;
         }
         
         case 3:
         case 4:
         case 5:
            pointerShown=1;
            pointerX+=7;
            repaintPile=72;
            paintFrame();
            break;
            
         case 6:
            // The offset grows with the waste depth; for example, wasteIndex 17 gives 17 >> 3 = 2
            // pixels. It is saved so that step 0 can subtract the same amount.
            cursorStep= wasteIndex >> 3;
            pointerX+=cursorStep;
            pointerY+=cursorStep;
            pointerShown=1;
            paintFrame();
            wasteIndex--;
            dragCards[0]= deckCards[wasteIndex][1];
            cardsHeld=1;
            for(int wasteSlot= wasteIndex;wasteSlot < wasteSize - 1; wasteSlot++)
            {
               deckCards[wasteSlot][1]= deckCards[wasteSlot + 1][1];
               deckCards[wasteSlot][0]= deckCards[wasteSlot + 1][0];
            }
            deckCards[wasteSize - 1][1]= 0;
            deckCards[wasteSize - 1][0]= 0;
            wasteSize--;
            if(colorMode == 1)
               highlighted= true;
            else
               highlighted= false;
            updateWasteShown();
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
            int wasteSlot;
            // move card into new position
            for (wasteSlot= wasteSize-1;wasteSlot > wasteIndex; wasteSlot--)
            {
               if((deckCards[wasteSlot - 1][0] & 1) != 0)
               {
                  deckCards[wasteSlot][1]= deckCards[wasteSlot - 1][1];
                  deckCards[wasteSlot][0]= deckCards[wasteSlot - 1][0];
               }
            }
            // This card gets flag value 1, while every other insert in this code uses 3.
            deckCards[wasteSlot][1]= dragCards[0];
            deckCards[wasteSlot][0]= 1;
            wasteIndex++;
            pointerShown=1;
            repaintPile=72;
            updateWasteShown();
            paintFrame();
            cardsHeld=0;
            if(colorMode == 1)
               highlighted= true;
            else
               highlighted= false;
            dealPhase=1;
            undoPending=false;
            break;
         }
         
         case 1:
         case 2:
         case 3:
            pointerShown=1;
            pointerX-=7;
            repaintPile=72;
            paintFrame();
            break;

         case 4:
         {
            dragCards[0]= deckCards[wasteIndex][1];
            cardsHeld=1;
            for(int wasteSlot= wasteIndex;wasteSlot < wasteSize - 1; wasteSlot++)
            {
               deckCards[wasteSlot][1]= deckCards[wasteSlot+1][1];
               deckCards[wasteSlot][0]= deckCards[wasteSlot + 1][0];
            }
            deckCards[wasteSize - 1][1]= 0;
            deckCards[wasteSize - 1][0]= 0;
            wasteSize--;
            updateWasteShown();
            dealPhase=0;
         }   
      }
         
      stepIndex--;
   }

/**
 * Plays the stock and waste animation in either direction. With openStoreFlag clear it counts down
 * from 5: it parks the waste in deckSize, then draws frames 0 to 3 of row 4 + tableIndex * 2 from
 * sheetColor, then restores it. With the flag set it counts up from 0 through the same frames in
 * reverse.
 */
public static final void moveToWaste()
{
   switch (stepIndex)
   {
      case 0:
         if(!undoPending)
         {
            repaintPile= 72;
            pointerX= marginX + cursorOffsetX;
            pointerShown= 1;
            dealPhase= 1;
            // Restores the waste from deckSize, which step 5 of the count-down saved, and points
            // wasteIndex at its end.
            wasteIndex= wasteSize= deckSize;
         }
         repaintPile= 72;
         paintFrame();
         if(!undoPending)
            changeState(2);
         else
         {
            // Sets bit 1 on the leading occupied entries, stopping at the first slot without bit 0
            // or after 0x18 slots.
            for(int wasteSlot= 0; wasteSlot < 0x18 && (deckCards[wasteSlot][0] & 1) != 0; wasteSlot++)
               deckCards[wasteSlot][0] |= 2;
            wasteIndex= 0;
            pointerShown= 0;
            repaintPile= 72;
         }
         break;
         
      case 1:
         paintFrame();
         handSheet.drawPiece(displayGraphics, 4 + tableIndex * 2, 3, marginX, marginY, 0, 0, 0);
         break;

      case 2:
         paintFrame();
         handSheet.drawPiece(displayGraphics, 4 + tableIndex * 2, 2, marginX, marginY, 0, 0, 0);
         break;

      case 3:
         paintFrame();
         handSheet.drawPiece(displayGraphics, 4 + tableIndex * 2, 1, marginX, marginY, 0, 0, 0);
        break;

      case 4:
         paintFrame();
         handSheet.drawPiece(displayGraphics, 4 + tableIndex * 2, 0, marginX, marginY, 0, 0, 0);
         break;
      
      case 5:
         if(!undoPending)
         {
            pointerShown= 0;
            // Screen state 9 clears bit 1 on every leading occupied entry; any other state clears
            // it only on the first entry.
            if(gameVariant == 9)
            {
               for(int wasteSlot= 0; wasteSlot<0x18 && (deckCards[wasteSlot][0] & 1) != 0; wasteSlot++)
                  deckCards[wasteSlot][0] &= ~2;
            }
            else
               deckCards[0][0] &= ~2;
            deckSize= wasteSize;
            wasteSize= 0;
            wasteIndex= 0;
            updateWasteShown();
            repaintPile= 72;
         }
         else
         {
            repaintPile= 72;
            pointerShown= 1;
            dealPhase= 0;
            pointerX= marginX + cursorOffsetX + cardWidth + cardGap + 4;
            pointerY= marginY + cursorOffsetY;
            wasteShown= 1;
            paintFrame();
            // Clearing the flag here means the trailing update counts stepIndex down instead of
            // up.
            undoPending=false;
            changeState(2);
         }
         break;
   }

   // the phase counts back up while the store flag is set
   if(!undoPending)
      stepIndex--;
   else
      stepIndex++;
}

/**
 * Reveals the top card of column pointerPile. The call where stepIndex equals animSteps sets up
 * handPlayer at the cursor with sequence 0x0b + tableIndex * 2 and selects the pile. Later calls
 * repaint, draw the widget, and at step 1 open the pile and set the top card's flags to 3.
 */
public static final void turnUpCard()
{
   if(stepIndex == animSteps)
   {
      handPlayer.spriteId = -1;
      handPlayer.frame = 0;
      handPlayer.setPosition(pointerX,pointerY);
      handPlayer.setSequence(0x0b + tableIndex * 2);
      pointerShown= 0;
      repaintPile=pointerPile;
      clearSelection(pointerPile);
   }
   else
   {
      paintFrame();
      // Sets the clip to the full 240 by 320 area so the widget is drawn over the whole frame,
      // whatever clip was set before.
      displayGraphics.setClip(0,0,240,320);
      handPlayer.render(displayGraphics);
      if(stepIndex == 1)
      {
         openPile(pointerPile);
         tableauCards[pointerPile][pileCounts[pointerPile]-1][0] = 3;
         repaintPile= pointerPile;
         paintFrame();
      }
      if(stepIndex == 0)
      {
         pointerShown= 1;
         paintFrame();
      }
   }
   stepIndex--;
}

/*
 * Holds the whole solitaire game state in static fields and moves it forward through short
 * countdown animations. It also loads sprites, the splash image and localized strings, picks
 * context hints, and finds foundation piles and free cells. Each stepXxx method is called with
 * stepIndex already set to a start value, and each call consumes one step. Most of them act only
 * on particular step values, redraw the board into displayGraphics through paintFrame, and overlay a
 * sprite. Card piles, move history, score and cursor positions are shared by every method here, so
 * the order of these steps decides what the next repaint shows.
 */

    /**
     * Counts stepIndex down from animSteps. The first call only places the hand sprite at the
     * stock and clears pointerShown. At step 1 the stock top moves down one slot and that card gets
     * flag bit 2, which also marks the stock as available. Every later call repaints and draws the
     * hand, and pointerShown is set again at step 0.
     */
    public static final void stepLine() {
        if (stepIndex==animSteps) {
            handPlayer.spriteId=-1;
            handPlayer.frame=0;
            handPlayer.setPosition(marginX,marginY);
            handPlayer.setSequence(3+tableIndex*2);
            pointerShown=0;
            repaintPile=72;
        } else {
            if (stepIndex==1) {
                wasteIndex--;
                deckCards[wasteIndex][0]|=2;
                wasteShown=1;
                repaintPile=72;
            }
            paintFrame();
            displayGraphics.setClip(0,0,240,320);
            handPlayer.render(displayGraphics);
            if (stepIndex==0) {
                pointerShown=1;
            }
        }
        stepIndex--;
    }

    /**
     * On its first call it also calls takeFromSource(72) and drops stepIndex by two extra, so this
     * animation is two frames shorter than animSteps. At step 0 the waste is marked as turned,
     * its x is placed wasteOffset right of the stock, placeCard(72) pairs with the earlier
     * apply, stockTop moves up one and stock availability is recomputed.
     */
    public static final void stepRgb() {
        if (stepIndex==animSteps) {
            handPlayer.spriteId=-1;
            handPlayer.frame=0;
            handPlayer.setPosition(marginX,marginY);
            handPlayer.setSequence(4+tableIndex*2);
            pointerShown=0;
            takeFromSource(72);
            stepIndex-=2;
            repaintPile=72;
        }

        // Tested after the start block on purpose: if animSteps is 2, the extra decrement brings
        // stepIndex to 0 and the animation finishes in the same call.
        if (stepIndex==0) {
            pointerShown=1;
            dealPhase=1;
            pointerX=marginX+cursorOffsetX;
            undoPending=false;
            placeCard(72);
            wasteIndex++;
            updateWasteShown();
            repaintPile=72;
            paintFrame();
        } else {
            paintFrame();
            displayGraphics.setClip(0,0,240,320);
            handPlayer.render(displayGraphics);
        }
        stepIndex--;
    }

    /**
     * Plays the card-to-foundation animation from step 7 down to 1. Alternating applyAction and
     * revertAction calls on pointerPile and placeLoc run on successive frames, and the particle
     * sprite is moved from the selected card to the foundation column.
     */
    public static final void flyToFoundation() {
        if (stepIndex==7) {
            // The source is applied and the target reverted around checkBlocked, then the same
            // four calls are undone in reverse order, so the probe leaves both piles as they were.
            takeFromSource(pointerPile);
            placeCard(targetIndex);
            moveBlocked=tryAutoMove(false);
            takeFromSource(targetIndex);
            placeCard(pointerPile);

            if (moveBlocked) {
                // Blocked moves jump to step 2, and the else branch below handles step 2 in this
                // very call, so only two frames remain: apply the source, then revert the target.
                stepIndex=2;
            }
        }

        if (!moveBlocked) {
            switch(stepIndex) {
                case 1: {
                    particleSprite.spriteId=-1;
                    particleSprite.setSequence(0);
                    // Foundation addresses carry the pile index in the upper bits, so placeLoc 40
                    // gives index 40>>4=2 and an x of foundationLeft+2*(cardWidth+foundationSpacing).
                    particleSprite.setPosition(foundationLeft+(targetIndex>>4)*(cardWidth+foundationSpacing),marginY+10);
                    break;
                }
                case 2: {
                    placeCard(targetIndex);
                    repaintPile=targetIndex;
                    break;
                }
                case 3: {
                    takeFromSource(targetIndex);
                    repaintPile=targetIndex;
                    break;
                }
                case 4: {
                    particleSprite.setPosition(foundationLeft+(targetIndex>>4)*(cardWidth+foundationSpacing),marginY+10);
                    placeCard(targetIndex);
                    repaintPile=targetIndex;
                    break;
                }
                // Step 7 starts the particle burst at the selected card and plays sound 4, then
                // falls into case 5 so the source is also applied in the same frame.
                case 7: {
                    particleSprite.spriteId=-1;
                    particleSprite.setSequence(1);
                    computePosition(pointerPile);
                    particleSprite.setPosition(pilePosX,pilePosY);
                    playSound(4);
                }
                // falls through
                case 5: {
                    takeFromSource(pointerPile);
                    repaintPile=pointerPile;
                    break;
                }
                case 6: {
                    placeCard(pointerPile);
                    repaintPile=pointerPile;
                    break;
                }
                default:
                    break;
            }
        } else {
            switch(stepIndex) {
                case 1: {
                    placeCard(targetIndex);
                    repaintPile=targetIndex;
                    break;
                }
                case 2: {
                    takeFromSource(pointerPile);
                    repaintPile=pointerPile;
                    break;
                }
                default:
                    break;
            }
        }

        // Below step 9 the flag is cleared before the repaint; it is set again right after the
        // sprites are drawn.
        if (stepIndex < 9) pointerShown=0;

        paintFrame();
        displayGraphics.setClip(0,0,240,320);
        handPlayer.render(displayGraphics);

        if (!moveBlocked) {
            particleSprite.render(displayGraphics);
        }
        pointerShown=1;
        stepIndex--;
    }

    /**
     * Removes the selected cards. Step 10 records and lifts them, steps 9 to 3 fly them toward
     * (200,11), steps 2 and 1 only count down, and step 0 stores them among the removed cards and
     * adds their points.
     */
    public static final void removeCards() {
        if (stepIndex==10) {
            targetX=200;
            targetY=11;

            // A replayed move is not recorded again. A live move stores only two pile numbers, so
            // cards after the first are assumed to come from selectedPiles[1].
            if (!tutorialMode)
            {
                moveRecords[moveSlot][0]=lastSelected[0];
                moveRecords[moveSlot][1]=lastSelected[1];
                moveRecords[moveSlot][2]=pickedCount;

                commitMove();
            }
            for (int i=0;i<pickedCount;i++) {
                takeCard(i);
                paintFrame();
                lastSelected[i]=-1;
            }

            // cards fly from their piles to the target in 7 steps
            for (int i=0;i<pickedCount;i++) {
                animX[i]=pileX[i];
                animY[i]=pileY[i];
                // Integer division by 7 matches the seven moving frames, steps 9 down to 3. From
                // startX 60 the step is (200-60)/7=20, and 60+7*20 lands exactly on 200; a
                // distance that is not a multiple of 7 stops up to 6 pixels short.
                stepX[i]=(targetX-pileX[i])/7;
                stepY[i]=(targetY-pileY[i])/7;
            }
            paintFrame();
        } else if (stepIndex>2) {
            for (int i=0;i<pickedCount;i++) {
                animX[i]+=stepX[i];
                animY[i]+=stepY[i];
            }
            paintFrame();
            for (int i=0;i<pickedCount;i++) {
                drawCardFace(displayGraphics,dragCards[i]-1,animX[i],animY[i],false);
            }
        }
        else if (stepIndex==0) {
            for (int i=0;i<pickedCount;i++) {
                // The removed cards are appended in selection order, which lets undoRemoval take the
                // last count entries back off the end.
                removedCards[removedCardCount++]=dragCards[i];
                currentScore+=gaps[scoreLevel]*power(10,tableIndex);
            }
            playSound(4);
            repaintPile=80;
            scoreBarDirty=1;
            paintFrame();
        }
        stepIndex--;
    }

    /**
     * Undoes the last removal recorded in moveRecords[moveSlot] by running the removeCards
     * flight backwards. Cards leave (200,11) and end on their original piles, and the points are
     * subtracted again.
     */
    public static final void undoRemoval() {
        if (stepIndex==10) {
            targetX=200;
            targetY=11;

            for (int i=0;i<moveRecords[moveSlot][2];i++) {
                int pile=moveRecords[moveSlot][i==0?0:1];
                if (pile<columnCount) {
                    // Tableau piles are laid out diagonally. For pile 2 with 3 cards, x is
                    // 106+30-45=91 and y is tableauY+32+48.
                    pileX[i]=106+pile*15-pileCounts[pile]*15;
                    pileY[i]=columnBaseY+pile*16+pileCounts[pile]*16;
                } else {
                    // Location 72 is drawn one card width plus wasteGap right of stockX; every
                    // other non-tableau location uses stockX itself.
                    pileX[i]=marginX+(pile!=72?0:cardWidth+stockWasteGap);
                    pileY[i]=marginY;
                }
            }

            // cards fly back from the target to their piles in 7 steps
            for (int i=0;i<moveRecords[moveSlot][2];i++) {
                // The last count entries of removedCards are the cards of the newest move, so the
                // count is taken back off removedCount only after they are copied.
                dragCards[i]=removedCards[removedCardCount+i-moveRecords[moveSlot][2]];
                animX[i]=targetX;
                animY[i]=targetY;
                // The step is computed as in removeCards but subtracted each frame, so after seven
                // frames a card is back at its start, less the same rounding remainder.
                stepX[i]=(targetX-pileX[i])/7;
                stepY[i]=(targetY-pileY[i])/7;
            }
            removedCardCount-=moveRecords[moveSlot][2];

            repaintPile=80;
            paintFrame();
        } else if (stepIndex>2) {
            for (int i=0;i<moveRecords[moveSlot][2];i++) {
                animX[i]-=stepX[i];
                animY[i]-=stepY[i];
            }
            paintFrame();
            for (int i=0;i<moveRecords[moveSlot][2];i++) {
                drawCardFace(displayGraphics,dragCards[i]-1,animX[i],animY[i],false);
            }
        }
        else if (stepIndex==0) {
            for (int i=0;i<moveRecords[moveSlot][2];i++) {
                // As when the move was recorded, the first card returns to pile [0] and every
                // other card to pile [1].
                insertCard(moveRecords[moveSlot][i==0?0:1],i);
                paintFrame();
                currentScore-=gaps[scoreLevel]*power(10,tableIndex);
            }
            scoreBarDirty=1;
            paintFrame();
            undoPending=false;
        }
        stepIndex--;
    }

    /**
     * Five-step flash of the selected card, run from 4 down to 0. Step 4 picks the top row of the
     * selected pile, step 3 clears that card's flag word to 0, and step 1 sets it back to 1. Steps
     * 2 and 0 just repaint.
     */
    public static final void flashCard() {
        switch(stepIndex) {
            case 0:
                {
                    paintFrame();
                    break;
                }
            case 1:
                {
                    if (!undoPending) {
                        tableauCards[selectedPile][selectedRow][0]=1;
                    } else {
                        undoPending=false;
                        tableauCards[selectedPile][selectedRow][0]=1;
                        // Only a pending undo whose two recorded piles are the same one, and not
                        // location 72, calls undo() at the end of the flash.
                        if (moveRecords[moveSlot][1]==moveRecords[moveSlot][0] && moveRecords[moveSlot][0]!=72) {
                            undoMove();
                        }
                    }

                    // repaintPile names the selected pile only during this paint and is reset to
                    // -1 right after.
                    repaintPile=selectedPile;
                    paintFrame();
                    repaintPile=-1;
                    break;
                }
            case 2:
                {
                    paintFrame();
                    break;
                }
            case 3:
                {
                    tableauCards[selectedPile][selectedRow][0]=0;
                    repaintPile=selectedPile;
                    paintFrame();
                    repaintPile=-1;
                    break;
                }
            case 4:
                {
                    selectedRow=pileCounts[selectedPile]-1;
                    break;
                }
            default:
                break;
        }
        stepIndex--;
    }

    /**
     * If a mode was parked in pendingMode, it is restored together with its saved step, and
     * pendingMode goes back to the value 2. Otherwise a new deal starts: timer and step are reset,
     * both dirty flags are raised, reshuffle(2) runs and the cursor is put on pointerPile.
     */
    public static final void stepReset() {
        if (returnState != 2) {
            currentScreen=returnState;
            stepIndex=savedStep;
            returnState=2;
            redrawBoard=true;
        } else {
            blinkTick=0;
            stepIndex=-1;
            backgroundDirty=1;
            scoreBarDirty=1;
            reshuffle(2);
            redrawBoard=true;
            pointerShown=1;
            targetIndex=pointerPile;
            clearSelection(pointerPile);
            paintFrame();
            repaintPile=-1;
        }
    }

    public static final void drawProgressBar(Graphics graphics,int step,int steps,int y) {
        graphics.setColor(16777215);
        int width=240;
        int greenFrom=119;
        int greenTo=245;
        // The bar grows in equal slices of width/(steps+1). With steps 4 and step 1 it is
        // 240/5*2=96 pixels; the clamp only matters if step is not less than steps.
        int filled=width/(steps+1)*(step+1);
        if (filled>width) {
            filled=width;
        }
        for (int x=0;x<=filled;x++) {
            // Green rises from 119 at the left edge toward 245 across the full width, independent
            // of how much is filled; at x=120 it is 119+126*120/240=182. The loop includes filled,
            // so it draws filled+1 one-pixel columns.
            graphics.setColor(255,greenFrom+(greenTo-greenFrom)*x/width,0);
            graphics.drawLine(x,y,x,y+7);
        }
    }

    private static final void drawPanel(int x,int y,int width,int height) {
        drawPanel(x,y,width,height,false);
    }

    private static final void drawPanel(int x,int y,int width,int height,boolean translucent) {
        if (translucent) {
            fillTranslucent(x,y,width,height);
        } else {
            // vertical gradient
            for (int row=0;row<height;row++) {
                // Each channel is interpolated by row/height, from (50,4,71) at the top toward
                // (110,74,156) at the bottom; at half height it is (80,39,113).
                displayGraphics.setColor(50+row*60/height,4+row*70/height,71+row*85/height);
                displayGraphics.drawLine(x,y+row,x+width,y+row);
            }
        }
        displayGraphics.setColor(156,189,231);
        displayGraphics.drawRect(x,y,width,height);
    }

    /**
     * Fills the rectangle with one colour at alpha 192 by blitting a single 10-row ARGB buffer
     * down the area. The buffer is sized width*10, so any width is accepted.
     */
    private static final void fillTranslucent(int x,int y,int width,int height) {
        int bandHeight=10;
        int size=width*bandHeight;
        int[] pixels=new int[size];
        int color=packArgb(192,110,74,156);
        for (int i=0;i<size;i++) {
            pixels[i]=color;
        }
        int offset;
        // For height 25 bands are drawn at offsets 0 and 10, the loop stops at 20, and the last 5
        // rows are drawn from y+20. For a height under 10 only that final partial draw runs, and
        // for height 0 it draws 0 rows.
        for (offset=0;offset<height-bandHeight;offset+=bandHeight) {
            displayGraphics.drawRGB(pixels,0,width,x,y+offset,width,bandHeight,true);
        }
        int rest=height-offset;
        displayGraphics.drawRGB(pixels,0,width,x,y+height-rest,width,rest,true);
    }

    private static final int packArgb(int alpha,int red,int green,int blue) {
        // Each component is expected in 0..255; a larger value would spill into the next channel.
        return alpha<<24|red<<16|green<<8|blue;
    }

    /**
     * Dropping these references lets System.gc reclaim the in-game images before other screens
     * load theirs. spriteState 1 records that they are gone, and loadGameSprites must run again
     * before drawing with them.
     */
    public static final void freeGameData() {
        handPlayer=null;
        handSheet=null;
        backgroundSheet=null;
        croupierPlayer=null;
        croupierSheet=null;
        sleepSprite=null;
        sleepSheet=null;
        menuSheet=null;
        iconSheet=null;
        particleSprite=null;
        particleSheet=null;
        cardSheet=null;
        cardSprite=null;
        dealMode=1;
        System.gc();
    }

    public static final void releaseMenuImages() {
        logoImage=null;
        selectPlayer=null;
        selectSheet=null;
        splashImage=null;
        System.gc();
    }

    public static final void loadGameData() {
        // Replays load no croupier or sleep sprites, so code that draws them must check replayMode
        // or null first.
        if (!tutorialMode) {
            croupierSheet=new SpriteSheet();
            croupierSheet.load("/NormeTra/croupier0.bsprite",true,false);
            croupierSheet.createImages();
            croupierPlayer=new SpritePlayer(croupierSheet);
            croupierPlayer.setPosition(0,320);
            sleepSheet=new SpriteSheet();
            sleepSheet.load("/NormeTra/zzz.bsprite",true,false);
            sleepSprite=new SpritePlayer(sleepSheet);
            sleepSprite.spriteId=-1;
            // A loopMode of -1 is given only to the sleep sprite, whose sequence 0 is started here
            // and placed at (30,235).
            sleepSprite.repeat=-1;
            sleepSprite.setSequence(0);
            sleepSprite.setPosition(30,235);
        }
        handSheet=new SpriteSheet();
        handSheet.load("/NormeTra/hand.bsprite",true,false);
        handSheet.createImages();
        handPlayer=new SpritePlayer(handSheet);
        backgroundSheet=new SpriteSheet();
        backgroundSheet.load("/NormeTra/backgrounds.bsprite",true,false);
        backgroundSheet.createImages();
        menuSheet=new SpriteSheet();
        menuSheet.load("/NormeTra/ingame_menu.bsprite",true,false);
        iconSheet=new SpriteSheet();
        iconSheet.load("/NormeTra/zoomin.bsprite",true,false);
        particleSheet=new SpriteSheet();
        particleSheet.load("/NormeTra/particles.bsprite",true,false);
        particleSheet.createImages();
        particleSprite=new SpritePlayer(particleSheet);
        cardSheet=new SpriteSheet();
        cardSheet.load("/NormeTra/cardset.bsprite",true,false);
        cardSheet.createImageRange(0,0,-1);
        cardSprite=new SpritePlayer(cardSheet);
        dealMode=0;
    }

    public static final void drawSplash() {
        // Loaded lazily; if loading throws, splashImage stays null, nothing is drawn and the next
        // call tries again.
        if (splashImage==null) {
            try {
                splashImage=Image.createImage("/NormeTra/splash.png");
            } catch (Exception e) {}
        }
        if (splashImage!=null) {
            offscreenGraphics.setClip(0,0,240,320);
            offscreenGraphics.drawImage(splashImage,0,0,0);
        }
    }

    // picks the hint text for the current cursor position, -1 for none
    static final void updateHint() {
        if (gameVariant!=12 && gameVariant!=10) {
            if (croupierState==3) {
                hintIndex=0;
            }
            if (cardsHeld<1 && tryAutoMove(false)) {
                hintIndex=1;
                return;
            }
            if (targetIndex<columnCount && pileCounts[targetIndex]>1 && cardsHeld==0) {
                int top=pileCounts[targetIndex]-1;
                int below=pileCounts[targetIndex]-2;
                if ((tableauCards[targetIndex][top][0]&2)!=0) {
                    // Hint 2 needs the top card to be one rank below the card beneath it with a
                    // different 0x10 bit; a top card without flag bit 2 gives hint 6 instead.
                    if ((tableauCards[targetIndex][top][1]&0xf)==(tableauCards[targetIndex][below][1]&0xf)-1
                            && (tableauCards[targetIndex][top][1]&0x10)!=(tableauCards[targetIndex][below][1]&0x10)) {
                        hintIndex=2;
                        return;
                    }
                } else if (cardsHeld<1) {
                    hintIndex=6;
                    return;
                }
            }
            // Hints 3 and 7 share the same test on held cards and differ only in whether the held
            // cards came from the pile they started from.
            if (targetIndex<columnCount && gameVariant!=12 && gameVariant!=10 && pointerPile>=0 && pointerPile<columnCount && pointerPile==homePile && pileCounts[targetIndex]>0 && cardsHeld>0) {
                int top=pileCounts[targetIndex]-1;
                if ((dragCards[0]&0xf)==(tableauCards[targetIndex][top][1]&0xf)-1 && (dragCards[0]&0x10)!=(tableauCards[targetIndex][top][1]&0x10)) {
                    hintIndex=3;
                    return;
                }
            }
            if (targetIndex<columnCount && cardsHeld<1 && columnDepth[targetIndex]>0) {
                hintIndex=4;
                return;
            }
            if ((targetIndex<columnCount || targetIndex==72 && dealPhase==0) && cardsHeld<1) {
                hintIndex=5;
                return;
            }
            if (targetIndex==72 && dealPhase!=0) {
                hintIndex=6;
                return;
            }
            if (targetIndex<columnCount && gameVariant!=12 && gameVariant!=10 && pointerPile>=0 && pointerPile<columnCount && pointerPile!=homePile && pileCounts[targetIndex]>0 && cardsHeld>0) {
                int top=pileCounts[targetIndex]-1;
                if ((dragCards[0]&0xf)==(tableauCards[targetIndex][top][1]&0xf)-1 && (dragCards[0]&0x10)!=(tableauCards[targetIndex][top][1]&0x10)) {
                    hintIndex=7;
                    return;
                }
            }
        } else if (gameVariant==12) {
            if (targetIndex==72 && dealPhase!=0) {
                hintIndex=6;
                return;
            }
            if ((targetIndex<columnCount || targetIndex==72 && dealPhase==0) && pickedCount!=0) {
                int first=lastSelected[0];
                int firstRank;
                if (first<columnCount) {
                    int top=pileCounts[first]-1;
                    firstRank=tableauCards[first][top][1]&0xf;
                } else {
                    firstRank=deckCards[wasteIndex][1]&0xf;
                }
                int cursorRank;
                if (targetIndex<columnCount) {
                    int top=pileCounts[targetIndex]-1;
                    cursorRank=tableauCards[targetIndex][top][1]&0xf;
                } else {
                    cursorRank=deckCards[wasteIndex][1]&0xf;
                }
                // a pair adding up to 13 can be removed
                if (cursorRank+firstRank==13) {
                    hintIndex=5;
                    return;
                }
            }
            if ((targetIndex<columnCount || targetIndex==73) && pickedCount!=0) {
                hintIndex=9;
                return;
            }
        } else if (gameVariant==10) {
            if (targetIndex==72 && dealPhase!=0) {
                hintIndex=6;
                return;
            }
            if (targetIndex<columnCount) {
                int top=pileCounts[targetIndex]-1;
                // Hint 8 fires when the stock top is one rank above or below the cursor pile's top
                // card, and only if stockTop is above 0 and that pile is not empty.
                if (wasteIndex>0 && top>=0 && ((deckCards[wasteIndex][1]&0xf)==(tableauCards[targetIndex][top][1]&0xf)-1
                        || (deckCards[wasteIndex][1]&0xf)==(tableauCards[targetIndex][top][1]&0xf)+1)) {
                    hintIndex=8;
                    return;
                }
            }
        }
        hintIndex=-1;
    }

    static final void drawHintText(Graphics graphics) {
        if (hintIndex==-1) {
            return;
        }
        if (hintCounts==null) {
            hintCounts=new int[10];
        }
        // A hint is counted only when hintTimer equals 16, not on every frame, so after six
        // counted showings it is no longer drawn.
        if (overlayTicks==16) {
            hintCounts[hintIndex]++;
        }
        // each hint is shown only a few times
        if (hintCounts[hintIndex]>5) {
            return;
        }
        graphics.setClip(0,0,240,320);
        graphics.setColor(16777199);
        graphics.fillRect(75,278,164,30);
        graphics.setColor(0);
        graphics.drawRect(75,278,163,29);
        fontSheet.setPalette(0);
        // Hint texts are strings 131 to 140, one per hintIndex value.
        fontSheet.drawText(graphics,labels[131+hintIndex].toUpperCase(),157,293,3);
    }

    /**
     * Failures while loading the font are caught and ignored, so smallFont can stay null. The
     * strings file is chosen by the language index, for example /NormeTra/str_ENGLISH.bin
     * for 0, and screen 21 is shown last.
     */
    public static final void init(SolitaireApp app) {
        midlet=SolitaireApp.midlet;
        suspended=false;
        versionString=midlet.getAppProperty("MIDlet-Version");
        try {
            fontSheet=new SpriteSheet("/NormeTra/font_small.bsprite");
            fontSheet.setLineSpacing(2);
            loadFontSettings();
        } catch (Exception e) {}
        languageIndex=cMIDlet.languageIndex;
        labels=loadStrings(new StringBuffer().append("/NormeTra/str_").append(languageNames[languageIndex]).append(".bin")
                .toString());
        changeState(21);
    }

    /**
     * The file starts with a 2-byte count, followed by that many records, each a 2-byte length and
     * then that many bytes. Each byte becomes one char. If anything throws, the method returns
     * what it has: null, or an array with later entries unset.
     */
    public static final String[] loadStrings(String path) {
        String[] lines=null;
        int appendVersion=0;
        try {
            java.io.DataInputStream in=new java.io.DataInputStream(midlet.getClass().getResourceAsStream(path));
            byte[] header=new byte[2];
            in.readFully(header);
            int count=readShortLE(header);
            lines=new String[count];
            for (int i=0;i<count;i++) {
                byte[] lengthBytes=new byte[2];
                in.readFully(lengthBytes);
                int length=readShortLEAt(lengthBytes,0);
                byte[] text=new byte[length];
                in.readFully(text);
                StringBuffer buffer=new StringBuffer();
                buffer.setLength(length);
                // '|' becomes a line break, '^' a marker char, '~' a tab followed by the version
                for (int j=0;j<length;j++) {
                    // The values 124, 94 and 126 are the ASCII codes of '|', '^' and '~'; they
                    // become newline, char 1 and tab. A '~' also makes the current string end with
                    // the MIDlet-Version property.
                    if (text[j]==124) {
                        text[j]=10;
                    } else if (text[j]==94) {
                        text[j]=1;
                    } else if (text[j]==126) {
                        appendVersion=1;
                        text[j]=9;
                    }
                    buffer.setCharAt(j,(char)text[j]);
                }
                lines[i]=buffer.toString();
                if (appendVersion!=0) {
                    lines[i]=new StringBuffer().append(lines[i]).append(midlet.getAppProperty("MIDlet-Version"))
                            .toString();
                    appendVersion=0;
                }
            }
            in.close();
        } catch (Exception e) {}
        return lines;
    }

    public static final void loadMenuImages() {
        try {
            selectSheet=new SpriteSheet();
            selectSheet.load("/NormeTra/selectgame.bsprite",true,false);
            selectPlayer=new SpritePlayer(selectSheet);
            selectPlayer.setPosition(93,25);
        } catch (Exception e) {
            System.gc();
            stepIndex++;
        }
    }

    /**
     * Decrements wasteShown. Once it drops below 1, it scans all 24 stock slots for a card
     * with flag bit 2 and sets it back to 1 if one is found. It is forced to 0 whenever stockTop
     * has reached stockSize.
     */
    public static final void updateWasteShown() {
        if (--wasteShown<1) {
            for (int i=23;i>=0;i--) {
                if ((deckCards[i][0]&2)==2) {
                    wasteShown=1;
                    break;
                }
            }
        }
        if (wasteIndex==wasteSize) {
            wasteShown=0;
        }
    }

    // foundation piles are addressed as (index<<4)+8
    public static final int findPrevPile(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((foundationCards[counter][0][0]&0x1)==0)) {
            counter--;
        }
        int result=-1;

        if (counter>-1) {
            result=(counter<<4)+8;
        }
        return result;
    }

    /**
     * Same test as findPrevPile, but it scans upward from cntIn itself, so cntIn 0 returns
     * foundation 0 if it is set; -1 means none up to index 3.
     */
    public static final int findNextPile(int cntIn)
    {
        int counter=cntIn;

        while(counter<4 && ((foundationCards[counter][0][0]&0x1)==0)) {
            counter++;
        }
        int result=-1;

        if (counter<4) {
            result=(counter<<4)+8;
        }
        return result;
    }

    /**
     * Free cells are addressed as index+74. Scanning downward from cntIn-1 for a set cell returns,
     * for example, 75 for cell 1. When none is set it falls back to the highest set foundation, or
     * -1.
     */
    public static final int findPrevFreeCell(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((freeCells[counter][0]&0x1)==0)) {
            counter--;
        }
        int result;

        if (counter>-1) {
            result=counter+74;
        } else {
            result=findPrevPile(4);
        }

        return result;
    }

    /**
     * Unlike findPrevFreeCell, it looks for a free cell whose bit 0 is clear. The default 56 is the
     * same address that foundation 3 gets from findPrevPile.
     */
    public static final int findPrevEmptyCell(int cntIn)
    {
        int counter=cntIn-1;

        while(counter>=0 && ((freeCells[counter][0]&0x1)!=0)) {
            counter--;
        }
        int result=56;

        if (counter>-1) {
            result=counter+74;
        }

        return result;
    }

/*
 * Keeps the solitaire board in static arrays and carries out card moves on it. Tableau columns use
 * codes 0 to columnCount-1. Codes 8 to 71 address the foundations, with the suit in bits 4-5.
 * Codes 72 and 73 address the stock/waste list, and 74 to 77 the four free cells. A move lifts a
 * card into dragCards with takeFromSource or takeCard, checks it with validateMove, and puts it
 * down with placeCard or insertCard. handleSelect and handleRelease record source, target and
 * count in moveRecords before commitMove. In every card slot, element 0 holds flags (1 occupied, 2
 * face-up, 4 selected) and element 1 the card: rank in the low four bits, suit in bits 0x30, and
 * bit 16 used as the colour test.
 */

    // First free-cell slot (74-77) at or after `from` that holds a card.
    public static final int findNextFreeCell(int from) {
        // Returns 74 + index of the first cell whose occupied bit is set. For example, with from =
        // 0, cell 0 empty and cell 1 occupied, the result is 75. When no cell qualifies, the value
        // comes from fallbackCode(0).
        int index;
        for (index = from; index < 4; index++) {
            if ((freeCells[index][0] & 1) != 0) break;
        }
        int result;
        if (index < 4) {
            result = 74 + index;
        } else {
            result = findNextPile(0);
        }
        return result;
    }

    // First free-cell slot (74-77) at or after `from` that is empty, else 8.
    public static final int findNextEmptyCell(int from) {
        // 8 is returned when every cell from `from` onward is occupied, or when `from` is already
        // 4 or more.
        int result = 8;
        int index;
        for (index = from; index < 4; index++) {
            if ((freeCells[index][0] & 1) == 0) break;
        }
        if (index < 4) {
            result = 74 + index;
        }
        return result;
    }

    /**
     * Walks down from `from`. Column 6 qualifies when it is non-empty; columns 0-5 qualify when
     * their first row is occupied and the next column is shorter. If the loop finds nothing, it
     * ends with index -1, which is returned.
     */
    public static final int findPrevMovable(int from) {
        int index;
        for (index = from; index >= 0; index--) {
            if (index == 6 && pileCounts[index] > 0) {
                break;
            }
            if (index < 6 && (tableauCards[index][0][0] & 1) != 0
                    && pileCounts[index + 1] < pileCounts[index]) {
                break;
            }
        }
        return index > -1 ? index : -1;
    }

    /**
     * Same test as findPrevMovable but walking upward; reaching 7 means no column qualified, so -1
     * is returned.
     */
    public static final int findNextMovable(int from) {
        int index;
        for (index = from; index < 7; index++) {
            if (index < 6 && (tableauCards[index][0][0] & 1) != 0
                    && pileCounts[index + 1] < pileCounts[index]) {
                break;
            }
            if (index == 6 && pileCounts[index] > 0) {
                break;
            }
        }
        return index < 7 ? index : -1;
    }

    /*
     * Tap-to-select. With no cards picked up the tapped pile becomes the source;
     * otherwise the move onto targetIndex is validated and, if legal, recorded
     * in moveRecords before commitMove.
     */
    public static final void handleSelect() {
        // With nothing held, both home and target become the tapped pile, which is the start of a
        // new pickup.
        if (cardsHeld == 0) {
            homePile = targetIndex = pointerPile;
            if (pointerPile >= 0 && pointerPile < columnCount) {
                // An empty tableau column cannot be picked up from: message 13 is posted and
                // nothing is held.
                if (pileCounts[pointerPile] - 1 < 0) {
                    changeState(13);
                    return;
                }
                if (gameVariant == 10) homePile = pointerPile;
                changeState(7);
            } else {
                changeState(7);
            }
        } else if (validateMove() <= 0 && !undoPending) {
            /* illegal move: send the cards back to their source pile. */
            int oldTarget = targetIndex;
            // Swapping the two values makes the source pile the destination, so the held cards go
            // back where they came from. pointerPile keeps the rejected target.
            targetIndex = homePile;
            pointerPile = oldTarget;
            needsRefresh = true;
            setCurrentPile(homePile);
            setCroupierState(1);
        } else if (cardsHeld == 1) {
            // This branch is reached only when validateMove accepted the move or locked is set.
            // Note that validateMove may already have added a foundation score.
            cardMode = 0;
            // moveReady is cleared before commitMove, so a repeated tap cannot record the same
            // move twice. Moves onto the source pile, or made while busy or locked, are not
            // recorded.
            if (!tutorialMode && moveReady && homePile != targetIndex && !undoPending) {
                moveReady = false;
                moveRecords[moveSlot][0] = homePile;
                moveRecords[moveSlot][1] = targetIndex;
                moveRecords[moveSlot][2] = cardsHeld;
                commitMove();
                cardRevealed = false;
            }
            changeState(8);
        } else {
            // Multi-card branch: autoFinish is raised when the pile at pointerPile holds no cards.
            if (pileCounts[pointerPile] - 1 < 0) autoFinish = 1;
            cardMode = 1;
            if (!tutorialMode && moveReady && homePile != targetIndex && !undoPending) {
                moveReady = false;
                moveRecords[moveSlot][0] = homePile;
                moveRecords[moveSlot][1] = targetIndex;
                moveRecords[moveSlot][2] = cardsHeld;
                commitMove();
                cardRevealed = false;
            }
            changeState(10);
        }
    }

    /*
     * Release handler for the pile at pointerPile. When released, the held
     * cards are checked against the topmost face-up card of that pile.
     */
    public static final void handleRelease(boolean released) {
        // A release with nothing held is treated as a plain tap.
        if (released) {
            if (cardsHeld < 1) {
                handleSelect();
            } else {
                int index;
                // Finds the topmost face-up card of the pile. The loop leaves index at -1 when
                // there is none.
                for (index = pileCounts[pointerPile] - 1; index > -1; index--) {
                    if ((tableauCards[pointerPile][index][0] & 2) != 0) break;
                }
                // In gameVariant 11, moving exactly emptyPileCount + 1 cards is refused with
                // message 2.
                if (gameVariant == 11 && emptyPileCount + 1 == cardsHeld) {
                    cardMode = 0;
                    changeState(2);
                } else if (index < 0 || (dragCards[0] & 15) != (tableauCards[pointerPile][index][1] & 15) - 1
                        || (dragCards[0] & 16) == (tableauCards[pointerPile][index][1] & 16)) {
                    // The lowest held card must be one rank below the face-up card and differ in
                    // bit 16. For example, a held 6 on a 7 with a different bit 16 passes;
                    // anything else posts message 2.
                    cardMode = 0;
                    changeState(2);
                } else {
                    // When the matched card is the lowest face-up card of the column (row 0 or
                    // face-down below it), autoFinish is set and cardMode is cleared.
                    if (index == 0 || (tableauCards[pointerPile][index - 1][0] & 2) == 0) {
                        autoFinish = 1;
                        cardMode = 0;
                    }
                    changeState(9);
                }
            }
        } else if (cardsHeld > 1) {
            int index;
            // Scans from row 20, the last of the 21 rows, so it does not depend on pileCounts. If
            // no face-up card is found, autoFinish is raised.
            for (index = 20; index > -1; index--) {
                if ((tableauCards[pointerPile][index][0] & 2) != 0) break;
            }
            if (index < 0) autoFinish = 1;
            cardMode = 0;
            changeState(10);
        } else {
            handleSelect();
        }
    }

    /*
     * Stock (pile 72) action: draw the next card or turn the waste over,
     * recording the move in moveRecords unless the game is busy.
     */
    public static final void drawFromStock() {
        playSound(3);
        // The last waste slot is checked. With an empty waste nothing happens except the lastPile
        // reset below.
        int index = wasteSize - 1;
        if (index > -1) {
            // A face-down last entry while wasteIndex > 0 means a draw: the move is recorded with
            // mode 0 and message 4 is posted.
            if ((deckCards[index][0] & 2) == 0 && wasteIndex > 0) {
                if (!tutorialMode) {
                    moveRecords[moveSlot][0] = 72;
                    moveRecords[moveSlot][1] = 72;
                    moveRecords[moveSlot][2] = 0;
                    commitMove();
                }
                changeState(4);
            } else if (wasteIndex < 1) {
                // Java precedence reads this as gameVariant 9, or (gameVariant 12 and turnoverCount
                // < 2). turnoverCount counts each turnover, so screen 12 allows at most two; later
                // attempts do nothing.
                if (gameVariant == 9 || gameVariant == 12 && turnoverCount < 2) {
                    if (!tutorialMode) {
                        moveRecords[moveSlot][0] = 72;
                        moveRecords[moveSlot][1] = 72;
                        moveRecords[moveSlot][2] = 1;
                        commitMove();
                    }
                    changeState(5);
                    turnoverCount++;
                }
            } else {
                if (!tutorialMode) {
                    moveRecords[moveSlot][0] = 72;
                    moveRecords[moveSlot][1] = 72;
                    moveRecords[moveSlot][2] = 0;
                    commitMove();
                }
                changeState(4);
            }
        }
        lastPile = 0;
    }

    // Returns how many of the held cards may go onto targetIndex (0 if the
    // move is illegal). Tableau moves need one rank lower and opposite colour;
    // foundation moves add to the score.
    public static final int validateMove() {
        // In gameVariant 10 a drop on the stock accepts all held cards without further checks.
        if (targetIndex == 72 && gameVariant == 10) return cardsHeld;
        if (targetIndex == homePile) {
            // Dropping back on the home pile always succeeds. For homes in 8-56 the score is added
            // back, matching the amount takeFromSource deducts when a card leaves a foundation.
            if (targetIndex >= 8 && targetIndex <= 56)
                currentScore += gaps[scoreLevel] * power(10, tableIndex);
            return cardsHeld;
        }
        // i is the number of held cards; the result is either i or 0.
        int i = cardsHeld, result = 0;
        if (targetIndex < columnCount) {
            int top = pileCounts[targetIndex] - 1;
            // Empty column: in gameVariant 9 only a King (rank 13) is accepted. Otherwise any run
            // is accepted except one of exactly emptyPileCount + 1 cards.
            if (top < 0) {
                // Empty tableau column.
                if (gameVariant == 9)
                    result = ((dragCards[0] & 15) == 13) ? i : 0;
                else
                    result = (cardsHeld == emptyPileCount + 1) ? 0 : i;
            } else
                result =
                        ((dragCards[0] & 15) == (tableauCards[targetIndex][top][1] & 15) - 1
                                && (dragCards[0] & 16) != (tableauCards[targetIndex][top][1] & 16))
                                ? i : 0;
        } else if (targetIndex == 72) {
            // The stock is never a target, except for the gameVariant 10 case above.
            result = 0;
        } else if (targetIndex >= 74) {
            /* free cell (74+) */
            if (cardsHeld > 1) result = 0;
            else result = (freeCells[targetIndex - 74][0] & 1) != 0 ? 0 : 1;
        } else if (cardsHeld > 1) {
            // Foundations take only single cards.
            result = 0;
        } else {
            /* foundation: one per suit, keyed by (target >> 4) */
            int suit = (targetIndex >> 4);
            // The suit comes from the target code, for example 40 >> 4 = 2. An empty foundation
            // takes only an Ace (rank 1). Otherwise the whole card value must be the top value
            // plus one, which forces the same suit and the next rank: top 0x25 accepts 0x26.
            int top = foundationCounts[suit] - 1;
            if (top < 0) result = ((dragCards[0] & 15) == 1) ? i : 0;
            else result = (dragCards[0] == foundationCards[suit][top][1] + 1) ? i : 0;
            // A successful foundation drop adds the score and flags the score display for redraw.
            if (result > 0) {
                currentScore += gaps[scoreLevel] * power(10, tableIndex);
                checkPending = true;
                scoreBarDirty = 1;
            }
        }
        return result;
    }

    public static final void newGame() {
        // Clears the deck's availability flags, reseeds from the clock so each deal differs, and
        // wipes the tableau, foundation, waste, free-cell and mark arrays. The counters are not
        // touched here.
        for (int i = 0; i < 52; i++)
            cardAvailable[i] = true;
        random = new Random(System.currentTimeMillis());
        cardsLeft = 52;
        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < 13 + 8; j++) {
                tableauCards[i][j][1] = 0;
                tableauCards[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                foundationCards[i][j][1] = 0;
                foundationCards[i][j][0] = 0;
            }
        }
        for (int i = 0; i < 52; i++) {
            deckCards[i][1] = 0;
            deckCards[i][0] = 0;
        }
        for (int i = 0; i < 4; i++) {
            freeCells[i][1] = 0;
            freeCells[i][0] = 0;
        }
        for (int i = 0; i < 52; i++)
            removedCards[i] = 0;
    }

    public static final int nextCardIndex() {
        // Picks r in [0, cardsLeft) and returns the r-th still-available card, marking it dealt. For
        // example, with available cards 4, 10, 20 and r = 1, the result is 10. -1 comes back only
        // when fewer available cards remain than cardsLeft says.
        int index = Math.abs(random.nextInt()) % cardsLeft;
        for (int i = 0; i < 52; i++) {
            if (cardAvailable[i]) {
                index--;
                if (index < 0) {
                    cardAvailable[i] = false;
                    cardsLeft--;
                    return i;
                }
            }
        }
        return -1;
    }

    /*
     * Recomputes a tableau column's layout: the length of the descending,
     * alternating-colour run at its top, its pixel height (face-down cards at
     * 2px, face-up cards at 12px), capped at 150 (120 in some layouts), with
     * the overflow stored in columnDepth in 12px steps.
     */
    public static final void updateColumnLayout(int column) {
        int flagged = 0;                   // number of face-up cards on the pile
        int run = 1;
        columnRuns[column] = 1;
        int topOpened = 0;                 // top card temporarily turned face-up
        // The top card is flagged face-up (3) for the duration of the scan so it always counts
        // toward the run. Its flags are set back to 1 at the end.
        if (pileCounts[column] > 0 && (tableauCards[column][pileCounts[column] - 1][0] & 2) == 0) {
            tableauCards[column][pileCounts[column] - 1][0] = 3;
            topOpened = 1;
        }
        // Walks from the top card downward, counting face-up cards. The run grows while each card
        // above is one rank lower with a different bit 16. The first break stops the run but not
        // the face-up count.
        for (int row = pileCounts[column] - 1; row >= 0; row--) {
            if ((tableauCards[column][row][0] & 2) == 0) continue;
            flagged++;
            if (row == pileCounts[column] - 1 || run == 0) continue;
            // Extend the run only while the card above is one lower, opposite color.
            if ((tableauCards[column][row + 1][1] & 15) == (tableauCards[column][row][1] & 15) - 1
                    && (tableauCards[column][row + 1][1] & 16) != (tableauCards[column][row][1] & 16))
                columnRuns[column]++;
            else run = 0;
        }
        int size = pileCounts[column] - flagged;
        // Face-down cards take 2 px, each face-up card after the first takes 12 px, and the last
        // card takes its full height. For example, 7 cards with 3 face-up and cardHeight 40 give
        // 4*2 + 2*12 + 40 = 72. For an empty column the result is cardHeight - 12.
        cardOffsets[column] = size * 2 + (flagged - 1) * 12 + cardHeight;
        int limit = 150;
        // Precedence makes this (column < 3 and optionFlags bit 1) or isBusy.
        if (column < 3 && (optionFlags & 1) != 0 || tutorialMode) limit = 120;
        if (cardOffsets[column] > limit) {
            // The overflow past limit - 4 is rounded up to whole 12 px steps. For example, 170
            // with limit 150 gives excess 24 and depth 2; 175 gives excess 29 and depth 3.
            int excess = cardOffsets[column] - (limit - 4);
            columnDepth[column] = (excess / 12);
            if (excess % 12 != 0) columnDepth[column]++;
            cardOffsets[column] = limit;
        } else columnDepth[column] = 0;
        if (topOpened != 0) tableauCards[column][pileCounts[column] - 1][0] = 1;
    }

    /*
     * Computes (pilePosX, pilePosY) for a pile: tableau columns, free cells
     * (74-77) or the stock.
     */
    private static final void computePosition(int target) {
        // Tableau: x comes from the column index and y from the pile height at 12 px per card.
        // Free cells are laid out left to right from 74. Any other code maps to the second slot of
        // the top row.
        if (target < columnCount) {
            pilePosX = tableauX + target * (cardWidth + cardGap);
            pilePosY = columnBaseY + 12 * pileCounts[target];
        } else if (target >= 74 && target <= 77) {
            pilePosX = marginX + (target - 74) * (cardWidth + cardGap);
            pilePosY = freeCellY;
        } else {
            pilePosX = marginX + cardWidth + cardGap;
            pilePosY = marginY;
        }
    }

    /* Takes the top card of a tableau pile, free cell, foundation or the waste
     * into dragCards[0]. */
    public static final void takeFromSource(int source) {
        // Precondition: the source must hold a card, since the top row is read without a check.
        // The layout is recomputed only when stepIndex is 18.
        if (source < columnCount) {
            dragCards[0] = tableauCards[source][pileCounts[source] - 1][1];
            tableauCards[source][pileCounts[source] - 1][0] = 0;
            tableauCards[source][pileCounts[source] - 1][1] = 0;
            pileCounts[source]--;
            if (stepIndex == 18) updateColumnLayout(source);
            if (pileCounts[source] == 0) emptyPileCount++;
        } else if (source >= 74 && source <= 77) {
            // Lifting from a free cell raises emptyPileCount regardless of whether the cell was
            // occupied.
            dragCards[0] = freeCells[source - 74][1];
            freeCells[source - 74][1] = 0;
            freeCells[source - 74][0] = 0;
            emptyPileCount++;
        } else if (source >= 8 && source < 72) {
            /* foundation -- take its top card and take back its score. */
            int suit = ((source & 0x30) >> 4);
            // Lifting from a foundation deducts the same score that placing onto one adds.
            int top = foundationCounts[suit] - 1;
            dragCards[0] = foundationCards[suit][top][1];
            foundationCards[suit][top][0] = 0;
            foundationCards[suit][top][1] = 0;
            foundationCounts[suit]--;
            currentScore -= gaps[scoreLevel] * power(10, tableIndex);
            scoreBarDirty = 1;
        } else {
            // The card at wasteIndex is removed and later entries shift down one, keeping the list
            // contiguous and leaving wasteIndex on the following card.
            dragCards[0] = deckCards[wasteIndex][1];
            for (int i = wasteIndex; i < wasteSize - 1; i++) {
                deckCards[i][1] = deckCards[i + 1][1];
                deckCards[i][0] = deckCards[i + 1][0];
            }
            deckCards[wasteSize - 1][1] = 0;
            deckCards[wasteSize - 1][0] = 0;
            wasteSize--;
            updateWasteShown();
        }
    }

    /* Places dragCards[0] face-up onto a tableau pile, the stock/waste (72),
     * a free cell or its suit's foundation. */
    public static final void placeCard(int target) {
        // The card is placed face-up (3) on top. Filling an empty column lowers emptyPileCount.
        // The column must have fewer than 21 cards.
        if (target < columnCount) {
            int top = pileCounts[target] - 1;
            if (top < 0) emptyPileCount--;
            tableauCards[target][top + 1][0] = 3;
            tableauCards[target][top + 1][1] = dragCards[0];
            pileCounts[target]++;
            dragCards[0] = 0;
        } else if (target == 72) {
            // Occupied entries above wasteIndex move up one slot, and the card goes into the gap
            // at wasteIndex.
            wasteSize++;
            int index;
            for (index = wasteSize - 1; index > wasteIndex; index--) {
                if ((deckCards[index - 1][0] & 1) != 0) {
                    deckCards[index][1] = deckCards[index - 1][1];
                    deckCards[index][0] = deckCards[index - 1][0];
                }
            }
            wasteShown = 1;
            deckCards[index][1] = dragCards[0];
            deckCards[index][0] = 3;
        } else if (target >= 74 && target <= 77) {
            freeCells[target - 74][0] = 3;
            freeCells[target - 74][1] = dragCards[0];
            emptyPileCount--;
            dragCards[0] = 0;
        } else {
            // The foundation is chosen from the card's own suit bits rather than from the target
            // code.
            int suit = (dragCards[0] & 0x30) >> 4;
            int top = foundationCounts[suit];
            foundationCards[suit][top][0] = 3;
            foundationCards[suit][top][1] = dragCards[0];
            foundationCounts[suit]++;
            currentScore += gaps[scoreLevel] * power(10, tableIndex);
            // In stepIndex 11 a sound plays, and result 5 is shown once the suit reaches 13 cards;
            // otherwise result 0 is shown.
            if (stepIndex == 11) {
                playSound(4);
                if (foundationCounts[suit] < 13) setCroupierState(0);
                else
                    setCroupierState(5);
            }
            scoreBarDirty = 1;
        }
    }

    /* Clears the selection mark (0x04) on a pile's top card, empties the
     * selection slots and repaints. */
    public static final void clearSelection(int pile) {
        // Clears only the first selection mark and resets the selection list to empty. repaintPile
        // moves to the pile, and the frame is repainted immediately.
        if (pile < columnCount) {
            int top = pileCounts[pile] - 1;
            if (top >= 0) tableauCards[pile][top][0] &= ~4;
            pickedCount = 0;
            lastSelected[pickedCount] = -1;
            boardChanged = true;
        } else {
            deckCards[wasteIndex][0] &= ~4;
            pickedCount = 0;
            lastSelected[pickedCount] = -1;
        }
        repaintPile = pile;
        paintFrame();
    }

    /*
     * Toggles the selection mark (0x04) on a pile's top card, keeping up to two
     * selected piles in lastSelected with their positions in pileX/pileY.
     * A single King, or two cards whose ranks add up to 13, set pendingDialog.
     */
    public static final void toggleSelection(int pile) {
        // An unmarked top card is marked only while fewer than two are selected. Its position is
        // stored offset by (-5, -7) from pointerX and pointerY.
        if (pile < columnCount) {
            int top = pileCounts[pile] - 1;
            if (top >= 0) {
                if ((tableauCards[pile][top][0] & 4) == 0) {
                    if (pickedCount < 2) {
                        tableauCards[pile][top][0] |= 4;
                        pickedCount++;
                        lastSelected[pickedCount - 1] = pile;
                        pileX[pickedCount - 1] = pointerX - 5;
                        pileY[pickedCount - 1] = pointerY - 7;
                    }
                } else {
                    // When unmarking the first entry, the second moves into slot 0. For example,
                    // selected [2, 5] with 2 untoggled becomes [5, -1].
                    tableauCards[pile][top][0] &= ~4;
                    pickedCount--;
                    if (pickedCount > 0 && lastSelected[0] == pile) {
                        lastSelected[0] = lastSelected[1];
                        pileX[0] = pileX[1];
                        pileY[0] = pileY[1];
                    }
                    lastSelected[pickedCount] = -1;
                }
            }
            boardChanged = true;
        } else {
            // Stock/waste: pile 73 refers to the card below wasteIndex.
            int phase = dealPhase;
            // Code 73 is turned into 72 with dealPhase forced to 1 for this call; the saved value
            // comes back after it.
            if (pile == 73) {
                pile = 72;
                dealPhase = 1;
            }
            if (dealPhase == 0) {
                // An empty slot at wasteIndex cannot be selected.
                if ((deckCards[wasteIndex][0] & 1) == 0) return;
                if ((deckCards[wasteIndex][0] & 4) == 0) {
                    if (pickedCount < 2) {
                        deckCards[wasteIndex][0] |= 4;
                        pickedCount++;
                        lastSelected[pickedCount - 1] = pile;
                        pileX[pickedCount - 1] = pointerX - 5;
                        pileY[pickedCount - 1] = pointerY - 7;
                    }
                } else {
                    deckCards[wasteIndex][0] &= ~4;
                    pickedCount--;
                    if (pickedCount > 0 && lastSelected[0] == pile) {
                        lastSelected[0] = lastSelected[1];
                        pileX[0] = pileX[1];
                        pileY[0] = pileY[1];
                    }
                    lastSelected[pickedCount] = -1;
                }
            } else {
                // The card below wasteIndex is stored as pile + 1 (73), so that cardRankOf later
                // reads wasteIndex - 1.
                int index = wasteIndex - 1;
                if (index >= 0) {
                    if ((deckCards[index][0] & 4) == 0) {
                        if (pickedCount < 2) {
                            deckCards[index][0] |= 4;
                            pickedCount++;
                            lastSelected[pickedCount - 1] = pile + 1;
                            pileX[pickedCount - 1] = pointerX - 5;
                            pileY[pickedCount - 1] = pointerY - 7;
                        }
                    } else {
                        deckCards[wasteIndex - 1][0] &= ~4;
                        pickedCount--;
                        if (pickedCount > 0 && lastSelected[0] == (pile + 1)) {
                            lastSelected[0] = lastSelected[1];
                            pileX[0] = pileX[1];
                            pileY[0] = pileY[1];
                        }
                        lastSelected[pickedCount] = -1;
                    }
                }
            }
            dealPhase = phase;
        }
        repaintPile = pile;
        // A lone King, or two cards whose ranks sum to 13 (for example 6 + 7 or Queen 12 + Ace 1),
        // sets pendingDialog. A non-matching pair shows result 1 instead.
        if (pickedCount == 1) {
            if (cardRankOf(lastSelected[0]) == 13) {
                pendingDialog = true;
                changeState(24);
            }
        } else if (pickedCount == 2) {
            if (cardRankOf(lastSelected[0]) + cardRankOf(lastSelected[1]) == 13) {
                pendingDialog = true;
            } else setCroupierState(1);
            changeState(24);
        }
    }

    /*
     * Puts dragCards[slot] back onto a tableau pile or into the stock/waste
     * (72, or 73 for the position below wasteIndex).
     */
    public static final void insertCard(int pile, int slot) {
        // Pushes the card face-up on the column without updating emptyPileCount.
        if (pile < columnCount) {
            tableauCards[pile][pileCounts[pile]][1] = dragCards[slot];
            tableauCards[pile][pileCounts[pile]][0] = 3;
            pileCounts[pile]++;
            boardChanged = true;
        } else {
            // Uses the same shift-up insertion as placeCard. For 73, wasteIndex advances past the
            // new card so it ends up below the current position.
            wasteSize++;
            int index;
            for (index = wasteSize - 1; index > wasteIndex; index--) {
                // Shift occupied slots up by one.
                if ((deckCards[index - 1][0] & 1) != 0) {
                    deckCards[index][1] = deckCards[index - 1][1];
                    deckCards[index][0] = deckCards[index - 1][0];
                }
            }
            deckCards[index][1] = dragCards[slot];
            deckCards[index][0] = 3;
            if (pile == 73) wasteIndex++;
            wasteShown = 1;
            // wasteShown is cleared once wasteIndex reaches the end of the list.
            if (wasteIndex == wasteSize) wasteShown = 0;
        }
        // Code 73 is reported as 72, so repaintPile always names the stock.
        if (pile == 73) pile--;
        repaintPile = pile;
    }

    /*
     * Lifts the top card of the selected pile lastSelected[slot] into
     * dragCards[slot].
     */
    public static final void takeCard(int slot) {
        int pile = lastSelected[slot];
        if (pile < columnCount) {
            // Precondition: the column is non-empty. Unlike takeFromSource, emptyPileCount is not
            // updated here.
            dragCards[slot] = tableauCards[pile][pileCounts[pile] - 1][1];
            tableauCards[pile][pileCounts[pile] - 1][0] = 0;
            tableauCards[pile][pileCounts[pile] - 1][1] = 0;
            pileCounts[pile]--;
            cardTaken = true;
        } else {
            // Stock/waste: 72 takes the card at wasteIndex, 73 the one below it.
            int source = pile == 72 ? wasteIndex : wasteIndex - 1;
            dragCards[slot] = deckCards[source][1];
            // Later entries shift down one slot to close the gap.
            for (int i = source; i < wasteSize - 1; i++) {
                deckCards[i][1] = deckCards[i + 1][1];
                deckCards[i][0] = deckCards[i + 1][0];
            }
            deckCards[wasteSize - 1][1] = 0;
            deckCards[wasteSize - 1][0] = 0;
            wasteSize--;
            // For 73, the lower index keeps wasteIndex on the same card it pointed to before the
            // removal.
            if (pile == 73) wasteIndex--;
            updateWasteShown();
        }
        if (pile == 73) pile--;
        repaintPile = pile;
    }

    public static final boolean canAutoComplete() {
        // Checked only with wasteIndex at 0 and either both turnovers used (turnoverCount 2) or an
        // empty waste. It returns true when no King and no pair of uncovered cards summing to 13
        // is left.
        if (wasteIndex == 0 && (turnoverCount == 2 || wasteSize == 0)) {
            if ((deckCards[wasteIndex][1] & 15) == 13) return false;
            // Special case: single cards in columns 6 and 7, with column 7 not a King, count as
            // done.
            if (pileCounts[7] == 1 && pileCounts[6] == 1 && (tableauCards[7][pileCounts[7] - 1][1] & 15) != 13 && wasteIndex == 0)
                return true;
            // A column counts as uncovered when it is non-empty and is either column 6 or taller
            // than the next column.
            for (int row = 0; row < 7; row++) {
                // Only piles whose top card is uncovered count.
                if (pileCounts[row] <= 0 || (row == 6 || pileCounts[row] <= pileCounts[row + 1]) && row != 6)
                    continue;
                // The uncovered top card is checked against the waste card for a 13 sum, and on
                // its own for being a King.
                if ((tableauCards[row][pileCounts[row] - 1][1] & 15) + (deckCards[wasteIndex][1] & 15) == 13
                        || (tableauCards[row][pileCounts[row] - 1][1] & 15) == 13)
                    return false;
                // Each uncovered top card is then paired with every later uncovered top card.
                if (row != 6)
                    for (int column = row + 1; column < 7; column++) {
                        if (pileCounts[column] <= 0 || (column == 6 || pileCounts[column] <= pileCounts[column + 1])
                                && column != 6)
                            continue;
                        if ((tableauCards[row][pileCounts[row] - 1][1] & 15) + (tableauCards[column][pileCounts[column] - 1][1] & 15) == 13)
                            return false;
                    }
            }
            return true;
        }
        return false;
    }

    public static final boolean isTableauEmpty() {
        // Only the first seven columns and the waste are checked; free cells and foundations are
        // not.
        for (int i = 0; i < 7; i++)
            if (pileCounts[i] != 0) return false;
        if (wasteSize != 0) return false;
        return true;
    }

    public static final int cardRankOf(int pile) {
        // Returns a rank, not a full card value. Code 72 reads the card at wasteIndex; any other
        // non-tableau code reads the card below it, as stored for 73.
        if (pile < columnCount)
            return tableauCards[pile][pileCounts[pile] - 1][1] & 15;
        if (pile == 72) return deckCards[wasteIndex][1] & 15;
        return deckCards[wasteIndex - 1][1] & 15;
    }

    public static final int selectedCardValue() {
        int result = -1;
        // Returns the full card value under pointerPile, or -1 when that pile has no usable top
        // card.
        if (currentScreen == 3) return -1;
        // savedCards packs the column in the low four bits and the row above them. For example,
        // 0x35 means column 5, row 3.
        if (currentScreen == 41)
            result = tableauCards[savedCards[savedPile] & 15][savedCards[savedPile] >> 4][1];
        else if (pointerPile < columnCount) {
            if (pileCounts[pointerPile] == 0) return -1;
            // A face-down top card yields -1.
            if ((tableauCards[pointerPile][pileCounts[pointerPile] - 1][0] & 2) != 2) return -1;
            result = tableauCards[pointerPile][pileCounts[pointerPile] - 1][1];
        } else if (pointerPile >= 74 && pointerPile <= 77) {
            if ((freeCells[pointerPile - 74][0] & 1) != 0) result = freeCells[pointerPile - 74][1];
            else
                result = -1;
        } else if (pointerPile >= 8 && pointerPile < 72) {
            int suit = (pointerPile & 0x30) >> 4;
            int top = foundationCounts[suit] - 1;
            if (top < 0) return -1;
            result = foundationCards[suit][top][1];
        } else if (pointerPile == 72) {
            if (wasteSize == 0) return -1;
            // With dealPhase 1, the card below wasteIndex is returned only in gameVariant 12 and
            // only when wasteIndex is within 1..wasteSize.
            if (dealPhase == 1) {
                if (wasteIndex <= 0 || wasteIndex > wasteSize || gameVariant != 12)
                    result = -1;
                else
                    result = deckCards[wasteIndex - 1][1];
            } else {
                if (wasteIndex != wasteSize) result = deckCards[wasteIndex][1];
                else
                    result = -1;
            }
        }
        return result;
    }

    public static final int findNearestPile(int pile) {
        // Only for an empty column with nothing held: it searches left then right at growing
        // distance, and left wins a tie. For example, pile 3 with column 2 empty and column 4
        // filled gives 4. When every column is empty, the pile itself is returned.
        if (pileCounts[pile] == 0 && cardsHeld == 0) {
            for (int offset = 1; offset < columnCount; offset++) {
                if (pile - offset >= 0 && pileCounts[pile - offset] != 0) return pile - offset;
                else if (pile + offset < columnCount && pileCounts[pile + offset] != 0)
                    return pile + offset;
            }
            return pile;
        }
        return pile;
    }

/*
 * Runs a solitaire game on a 240 by 320 MIDP canvas as a state machine, advanced once per paint
 * call. Each paint reads input, then dispatches on gameState. Most states play an animation by
 * counting stepIndex down to -1, one step per frame, and then call changeState to pick the next
 * state. Nearly all game data sits in static fields shared with the static helpers: geometry set
 * by initLayout, pile and foundation arrays, animation counters and the menu position. Starting a
 * game runs state 30 (layout, game data, images), then state 3 (deal), then state 2 (play); state
 * 45 loads the menu images back.
 */

/**
 * All fields are static, so the helpers paint calls during a frame read and write one shared set
 * of values; paint is the only instance method here.
 */

    /**
     * Sets up the table layout for the current game mode.
     *
     * @param fullReset also clears the piles and the selection
     */
    public static final void initLayout(boolean fullReset) {
        // These counters reset on every call, whether or not the piles are cleared.
        blinkTick = 0;
        hintCount = 0;
        backgroundDirty = 1;
        idleFrames = 0;
        elapsedTicks = 0;

        // Mode 11 uses eight piles of smaller 25 by 38 cards; pileGap is not set on this path and
        // keeps its previous value.
        if (gameVariant == 11) {
            cardWidth = 25; cardHeight = 38; cardGap = 3; foundationSpacing = 3;
            tableauX = 9; columnBaseY = 54; foundationLeft = 127; freeCellY = 4; marginX = 3; marginY = 4; cursorOffsetX = 1;
            cursorOffsetY = 11; columnCount = 8; columnBaseY = 54;

            if (fullReset) {
                pointerPile = 0; targetIndex = 0;
                // Starts the cursor below the first pile: pointerX = 9 + 1 + 4 = 14 and pointerY =
                // 54 + 11 + 72 = 137.
                pointerX = tableauX + cursorOffsetX + 4; pointerY = columnBaseY + cursorOffsetY + 72;
                emptyPileCount = 4;
            }
        } else {
            // The other modes share 28 by 43 cards and seven piles; the switch below adjusts only
            // the rows and the deck position.
            cardWidth = 28; cardHeight = 43; cardGap = 4; foundationSpacing = 5; stockWasteGap = 4; tableauX = 10; foundationLeft = 103; freeCellY = 9;

            // A mode not listed keeps topY, deckX and deckY from whatever they held before.
            switch (gameVariant) {
                case 9:  columnBaseY = 68; marginX = 10; marginY = 9; break;
                case 10: columnBaseY = 68; marginX = 90; marginY = 9; foundationLeft = 0; break;
                case 12: columnBaseY = 20; marginX = 3;  marginY = 10; foundationLeft = 60; break;
                default: break;
            }

            cursorOffsetX = 7; cursorOffsetY = 20; columnCount = 7;

            if (fullReset) {
                // Starts both pile selections and the cursor on the deck, using 72 as the deck's
                // pile index. In mode 9 the cursor lands at 10 + 7 + 4 = 21, 9 + 20 = 29.
                pointerPile = 72; targetIndex = 72; pointerX = marginX + cursorOffsetX + 4; pointerY = marginY + cursorOffsetY;
                // 24 cards stay in the stock because 28 of the 52 go into seven piles of 1 to 7
                // cards.
                wasteIndex = 24;
                wasteSize = 24;
                // Only mode 12 resets the pairing state, including both lastSelected slots to -1.
                if (gameVariant == 12) {
                    removedCardCount = 0;
                    pickedCount = 0;
                    lastSelected[1] = -1;
                    lastSelected[0] = -1;
                }
            }
        }

        // Clears the first pileCount entries, so pileCounts and pileOffsets need at least eight
        // entries for mode 11.
        if (fullReset) {
            homePile = -1;
            cardsHeld = 0;
            dealCount = 0;
            for (int i = 0; i < columnCount; i++) { pileCounts[i] = 0; cardOffsets[i] = 0; }
            for (int i = 0; i < 4; i++) foundationCounts[i] = 0;

            scoreLevel = 0; moveSlot = 0; movesMade = 0;
            stockReady = 1; redealCount = 0; foundationMoves = 0; undoCount = 0;
            lastMovedPile = -1;
        } else {
            // For example, scoreLevel 2 gives dealCount 12; in mode 10 with scoreLevel 8 it
            // gives 36 - 1 = 35.
            dealCount = 4 * (scoreLevel + 1);
            if (gameVariant == 10 && scoreLevel == 8) {
                dealCount--;
            }
        }

        selectionActive = false;
        pendingTarget = -1;
        scoreBarDirty = 1;
        // Bit 8 sets drawCountMode to 1 and leaves optionSetting unchanged; otherwise bit 4 picks
        // optionSetting. optionFlags 4 gives drawCountMode 0 and optionSetting 1, while 12 gives
        // drawCountMode 1.
        if ((optionFlags & 8) != 0) {
            drawCountMode = 1;
        } else {
            if ((optionFlags & 4) != 0) {
                optionSetting = 1;
            } else {
                optionSetting = 0;
            }
            drawCountMode = 0;
        }
        croupierState = -1;
        // Tutorial mode keeps the control mode it already has.
        if (!tutorialMode) {
            setCroupierState(2);
        }
    }

    /** Deals one step of the opening layout and moves the animation on. */
    public static final void dealStep() {
        // Called once per frame from state 3, so the cases run from the highest stepIndex down to
        // 0. The index arithmetic deals a triangle when animSteps is 40. Case 40 deals pile 0 row
        // 0; cases 39 to 34 give piles 1 to 6 row 0; cases 33 to 28 give piles 1 to 6 row 1; and
        // so on down to case 13, pile 6 row 6. That makes 28 cards, followed by 24 for the stock.
        switch (stepIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Subtraction binds before the shift. With animSteps 40, stepIndex 3 gives (0 <<
                // 4) + 8 = 8, and steps 2, 1 and 0 give 24, 40 and 56.
                repaintPile = animSteps - stepIndex - 37 << 4;
                repaintPile += 8;
                break;
            case 4:
                repaintPile = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // With animSteps 40, steps 11 down to 5 give piles 0 to 6, setting bit 2 on row p
                // of pile p, the last card dealt to each pile.
                tableauCards[animSteps - stepIndex - 29][animSteps - stepIndex - 29][0] |= 2;
                repaintPile = animSteps - stepIndex - 29;
                break;
            case 12:
                // Draws the remaining 24 cards after the 28 dealt to the piles, using all 52, and
                // then drops the random generator.
                for (int i = 0; i < 24; i++) {
                    deckCards[i][1] = cardIdList[nextCardIndex()];
                    deckCards[i][0] = 1;
                }
                random = null;
                repaintPile = 72;
                break;
            case 13:
                tableauCards[6][6][0] = 1;
                tableauCards[6][6][1] = cardIdList[nextCardIndex()];
                pileCounts[6]++;
                repaintPile = 6;
                break;
            case 14:
            case 15:
                tableauCards[animSteps - stepIndex - 20][5][0] = 1;
                tableauCards[animSteps - stepIndex - 20][5][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex - 20]++;
                repaintPile = animSteps - stepIndex - 20;
                break;
            case 16:
            case 17:
            case 18:
                tableauCards[animSteps - stepIndex - 18][4][0] = 1;
                tableauCards[animSteps - stepIndex - 18][4][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex - 18]++;
                repaintPile = animSteps - stepIndex - 18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                tableauCards[animSteps - stepIndex - 15][3][0] = 1;
                tableauCards[animSteps - stepIndex - 15][3][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex - 15]++;
                repaintPile = animSteps - stepIndex - 15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                tableauCards[animSteps - stepIndex - 11][2][0] = 1;
                tableauCards[animSteps - stepIndex - 11][2][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex - 11]++;
                repaintPile = animSteps - stepIndex - 11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                tableauCards[animSteps - stepIndex - 6][1][0] = 1;
                tableauCards[animSteps - stepIndex - 6][1][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex - 6]++;
                repaintPile = animSteps - stepIndex - 6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                tableauCards[animSteps - stepIndex][0][0] = 1;
                tableauCards[animSteps - stepIndex][0][1] = cardIdList[nextCardIndex()];
                pileCounts[animSteps - stepIndex]++;
                repaintPile = animSteps - stepIndex;
                break;
            case 40:
                // Runs first because it has the highest step number; the deck is reset before any
                // card is drawn from it. Input stays off until state 3 finishes the deal.
                newGame();
                tableauCards[0][0][0] = 1;
                tableauCards[0][0][1] = cardIdList[nextCardIndex()];
                pileCounts[0]++;
                repaintPile = 0;
                pointerShown = 0;
                break;
            default:
                break;
        }

        // The frame is painted before the counter drops, so step 0 is still drawn; state 3 ends
        // the deal once stepIndex reaches -1.
        paintFrame();
        stepIndex--;
    }

    /**
     * Loads resource sizes from an index file and works out their byte offsets.
     *
     * @param path  index file path
     * @param count number of entries to load
     */
    public static final void loadResourceTable(String path, int count) {
        resourceSizes = new int[count];
        resourceOffsets = new int[count];
        resourcePath = path;

        InputStream in = null;
        int pos = 0;
        int x = 0;

        try {
            in = SolitaireApp.instance.getClass().getResourceAsStream(resourcePath);
            x = 0;

            // Read size values
            while (x < count) {
                // Sizes are stored as little-endian 32-bit values
                int value = (in.read() & 0xFF)
                        | ((in.read() & 0xFF) << 8)
                        | ((in.read() & 0xFF) << 16)
                        | ((in.read() & 0xFF) << 24);

                resourceSizes[x] = value;
                x++;
            }

            // The header holds count four-byte sizes, so the first resource starts right after it.
            // With count 3 and sizes 100, 50 and 20, the offsets are 12, 112 and 162.
            resourceOffsets[0] = pos = count * 4;
            x = 1;

            // Calculate cumulative offsets
            while (x < count) {
                // Each offset is the previous offset plus the previous resource's size.
                pos += resourceSizes[x - 1];
                resourceOffsets[x] = pos;
                x++;
            }

            // If anything above throws, the stream is not closed here, and the catch leaves the
            // arrays partly filled.
            in.close();

        } catch (Exception e) {
            // An unreadable index leaves the tables as far as they were filled
        }
    }

    /** Releases the resource arrays. */
    public static final void releaseResourceOffsets() {
        // After this, loadResourceTable must run again before any offset is read.
        resourcePath = null;
        resourceSizes = null;
        resourceOffsets = null;
    }

    /**
     * Main paint method and central game loop.
     *
     * @param graphics MIDP graphics context
     */
    public final void paint(Graphics graphics) {

        // Kept in a static field so that the static helpers called during this frame draw to the
        // current screen.
        displayGraphics = graphics;
        int pile, y;
        // Fixed screen size in pixels, used for clips, full-screen fills and progress bar
        // positions.
        int
                WIDTH = 240,
                HEIGHT = 320;
        try {

            // Set before updateInput so that input handling this frame already knows whether play
            // is active.
            timerActive = currentScreen == 2;
            // Input is handled before the state switch, so a state change it makes takes effect in
            // this same frame.
            handleKeys();

            switch (currentScreen) {
                case 2:
                    paintFrame();

                    // Timed overlay while option bit 64 is set
                    if ((optionFlags & 64) != 0) {
                        // Never reset by the code shown here, so the overlay appears once, at
                        // ticks 16 to 74.
                        overlayTicks++;
                        if (overlayTicks == 15)
                            updateHint();
                        if (overlayTicks > 15 && overlayTicks < 75) {
                            drawHintText(displayGraphics);
                        }
                    }

                    updateAnimations();

                    // Open the menu, returning to play afterwards
                    if (menuRequested) {
                        returnState = 2;
                        changeState(11);
                        menuRequested = false;
                    }
                    break;

                case 3:
                    // Only mode 9 has a deal step here, and only dealStep lowers stepIndex
                    // during the deal.
                    if (stepIndex >= 0) {
                        // Deal animation
                        switch (gameVariant) {
                            case 9: dealStep(); break;
                            default: break;
                        }
                        break;
                    }

                    // Deal finished: lay out the piles and start play
                    if (gameVariant != 12) {
                        // Mode 12 has no per-pile layout pass.
                        for (pile = 0; pile < columnCount; pile++) {
                            updateColumnLayout(pile);
                        }
                    }
                    repaintPile = -1;
                    pointerShown = 1;
                    gameStarted = true;
                    // Clears keys pressed during the deal so they do not act once play starts.
                    clearKeys();
                    changeState(2);
                    animSteps = 1;

                    // Option bit 8, the same bit that sets drawCountMode in initLayout, selects
                    // menu layout 5 instead of 9.
                    if ((optionFlags & 8) != 0) {
                        setMenuLayout(5);
                    } else {
                        setMenuLayout(9);
                    }
                    hintCounts = null;
                    break;

                case 4:
                    if (stepIndex >= 0) {
                        // The routine is chosen by two flags: mode 12 or not, and single or
                        // multi-step move.
                        if (gameVariant != 12) {
                            if (!multiMove)
                                flipCard();
                            else
                                dealCard();
                        } else {
                            if (!multiMove)
                                stepLine();
                            else
                                stepRgb();
                        }
                    } else {
                        // When the stock is not ready and no redeal has happened, a further move
                        // to the deck (72) is started instead of ending the move.
                        if (stockReady == 0 && redealCount == 0) {
                            stockReady++;
                            targetIndex = 72;
                            moveToPile(homePile);
                        } else {
                            // A mode 10 game with no moves left, or a mode 12 game that can finish
                            // itself, goes to the message state 35.
                            if ((gameVariant == 10 && checkFinished())
                                    || (gameVariant == 12 && canAutoComplete())) {
                                changeState(35);
                            } else {
                                changeState(2);
                            }
                        }
                    }
                    break;

                case 5:
                    // moveToWaste runs only while stepIndex is between 0 and 5.
                    if (stepIndex >= 0 && stepIndex <= 5) {
                        moveToWaste();
                    }
                    break;

                case 6:
                    if (stepIndex >= 0) {
                        turnUpCard();
                        break;
                    }

                    // The order matters: the return animation finishes first, then any follow-up
                    // move, then the next step of a multi-step move.
                    if (followUpPending) {
                        finishFollowUp();
                        followUpPending = false;
                        break;
                    }

                    if (multiMove) {
                        // A countdown of 0 ends the sequence in state 4; otherwise movesMade is
                        // lowered and the next turn step runs in state 5.
                        if (countdown == 0) {
                            changeState(4);
                        } else {
                            movesMade--;
                            changeState(5);
                        }
                        break;
                    }

                    changeState(2);
                    break;

                case 7:
                    // Mode 12 has no drop animation and returns straight to play.
                    if (gameVariant == 12) {
                        changeState(2);
                    } else if (stepIndex >= 0) {
                        liftCard();
                    } else if (multiMove && --countdown > 0) {
                        changeState(9);
                    } else {
                        // && binds before ||, so any multi-step move starts a follow-up even when
                        // no target is queued.
                        if (pendingTarget != -1 && !followUpPending || multiMove) {
                            followUpPending = true;
                            targetIndex = pendingTarget;
                            undoPending = true;
                            moveToPile(homePile);
                            pendingTarget = -1;
                        } else if (gameVariant == 10) {
                            followUpPending = true;
                            targetIndex = 72;
                            stockReady = 0;
                            undoPending = true;
                            moveToPile(homePile);
                            pendingTarget = -1;
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 8:
                    if (stepIndex >= 0) {
                        dropCard();
                    } else if (!(tutorialMode && tutorialSteps[tutorialStep][0] == 2
                            && ((tutorialSteps[tutorialStep][2] == 53 && tutorialSubStep == 0)
                            || tutorialSteps[tutorialStep][2] == 48))) {
                        // A pending check goes to the scoring pause, state 33, instead of play.
                        if (checkPending) {
                            checkPending = false;
                            changeState(33);
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 9:
                    if (stepIndex >= 0) {
                        pickCard();
                    } else if (multiMove && --countdown > 0) {
                        changeState(9);
                    } else if (pendingTarget == -1 || followUpPending) {
                        changeState(2);
                    } else {
                        followUpPending = true;
                        targetIndex = pendingTarget;
                        moveToPile(homePile);
                        pendingTarget = -1;
                    }
                    break;

                case 10:
                    if (stepIndex >= 0) {
                        undoPick();
                    } else {
                        changeState(2);
                    }
                    break;

                case 11:
                case 15:
                    // Top of the 160 by 112 menu panel, which sits centred at x = 40 on the
                    // 240-pixel screen.
                    y = 120;

                    // Periodic full redraw on the first menu page
                    if (menuId == 0 && ((blinkTick % 10) * 2 == 0
                            || (blinkTick % 10) * 2 == 10)) {
                        screenDirty = 1;
                    }

                    // Page 1 is redrawn every frame; the other pages only when flagged.
                    if (screenDirty == 1 || refreshFlag == 1 || menuId == 1)
                        drawScreen();

                    if (menuId == 0 || menuId == 2 || menuId == 4
                            || menuId == 3 || menuId == 5) {
                        // Restore the top row and redraw the panel
                        displayGraphics.setClip(40, y, 160, 16);
                        displayGraphics.drawRegion(background, 40, y, 160, 16,
                                Sprite.TRANS_NONE, 40, y, 20);

                        drawPanel(40, y, 160, 112, true);
                        // For example, menuCursor 11 on page 1 (items 9 to 12) gives an offset of
                        // 2.
                        menuItemOffset = menuItem - menuRanges[menuId][0];

                        if (menuId != 6 && menuId != 5
                                && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                            // The up arrow bobs away from the panel by arrowOffset pixels, centred
                            // at x = 120.
                            arrowsSheet.drawFrame(displayGraphics, 2, 120,
                                    y - arrowOffset + 10, 0, 0, 0);
                        }

                        // Page 2 has two items, so it uses a 64-pixel panel; sound is stopped
                        // while it shows.
                        if (menuId == 2) {
                            stopSound();
                            displayGraphics.setClip(40, y + 64 - 16, 160, 16);
                            displayGraphics.drawRegion(background, 40, y + 64 - 16, 160, 16,
                                    Sprite.TRANS_NONE, 40, y + 64 - 16, 20);
                            drawPanel(40, y, 160, 64, true);
                        } else {
                            // Restore the bottom row and redraw the panel
                            displayGraphics.setClip(40, y + 112 - 16, 160, 16);
                            displayGraphics.drawRegion(background, 40, y + 112 - 16, 160, 16,
                                    Sprite.TRANS_NONE, 40, y + 112 - 16, 20);

                            drawPanel(40, y, 160, 112, true);

                            if (menuId != 6 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                                // The down arrow moves the opposite way to the up arrow as
                                // arrowOffset changes.
                                arrowsSheet.drawFrame(displayGraphics, 3, 120,
                                        y + 112 + arrowOffset - 10, 0, 0, 0);
                            }
                        }

                        // Advances the arrow bounce once per menu frame.
                        bounceMenuArrow();
                    }
                    break;

                case 13:
                    if (stepIndex >= 0) {
                        blinkPointer();
                    } else {
                        changeState(2);
                        setCroupierState(2);
                    }
                    break;

                case 21:
                    if (stepIndex >= 0) {
                        // Each frame of state 21 calls loadAssets and shows the splash image,
                        // until stepIndex runs out.
                        loadStep();
                        displayGraphics.drawImage(midlet.getSplashImage(), 0, 0, 0);
                        stepIndex--;
                        break;
                    }

                    // Option bit 16 mirrors cMIDlet.soundOn; -17 masks off bit 16 only.
                    if (cMIDlet.soundOn) {
                        optionFlags = optionFlags | 16;
                    } else {
                        optionFlags = optionFlags & -17;
                    }

                    playSound(0);
                    // The main menu, also when a session before this one left another menu open.
                    menuId = 0;
                    menuItem = 1;
                    changeState(11);
                    break;

                case 22:
                    if (stepIndex >= 0) {
                        removeCards();
                    } else {
                        // A finished dialog resets pickedCount and goes to the scoring pause.
                        setCroupierState(0);
                        pickedCount = 0;
                        changeState(33);
                    }
                    break;

                case 23:
                    if (stepIndex >= 0) {
                        flashCard();
                    } else {
                        changeState(2);
                    }
                    break;

                case 24:
                    if (stepIndex >= 0) {
                        paintFrame();
                        stepIndex--;
                        break;
                    }

                    if (pendingDialog) {
                        changeState(22);
                        pendingDialog = false;
                    } else {
                        // Redraw both piles of the last selection
                        redrawPile(lastSelected[1]);
                        paintFrame();

                        // stockReady is zeroed only while pile 72 is redrawn, then put back, so
                        // the rest of the game sees its old value.
                        int temp = stockReady;
                        if (lastSelected[0] == 72)
                            stockReady = 0;
                        redrawPile(lastSelected[0]);
                        stockReady = temp;
                        paintFrame();
                        changeState(2);
                    }
                    break;

                case 27:
                    if (stepIndex >= 0) {
                        undoRemoval();
                    } else {
                        continueMove(2);
                    }
                    break;

                case 30:
                    // The steps run from 3 down to 0: clear the back buffer and load images, load
                    // images, load game data, set up the layout. initLayout keeps the piles when
                    // resuming.
                    if (stepIndex >= 0) {
                        // Loading runs one step per frame
                        switch (stepIndex) {
                            case 0:
                                initLayout(!resumingGame);
                                break;
                            case 1:
                                loadGameData();
                                break;
                            case 2:
                                releaseMenuImages();
                                break;
                            case 3:
                                displayGraphics.setClip(0, 0, WIDTH, HEIGHT);
                                releaseMenuImages();
                                offscreenGraphics.setClip(0, 0, WIDTH, HEIGHT);
                                offscreenGraphics.setColor(0);
                                offscreenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                                break;
                            default:
                                break;
                        }
                        displayGraphics.drawImage(background, 0, 0, 0);
                        // Progress is animSteps - stepIndex out of animSteps, drawn 20 pixels
                        // above the bottom edge.
                        drawProgressBar(displayGraphics, animSteps - stepIndex, animSteps, HEIGHT - 20);
                        if (stepIndex < 5) {
                            fontSheet.setPalette(1);
                            fontSheet.drawText(displayGraphics, labels[34], 20, HEIGHT - 30, 20);
                            fontSheet.setPalette(0);
                        }
                        stepIndex--;
                    }
                    // After step 0, stepIndex drops to -1 and is set to 5. The next frame draws
                    // once more and lowers it to 4, which finishes loading. Loading steps run only
                    // if state 30 is entered with stepIndex at most 4, since 5 would reach 4 at
                    // once.
                    if (stepIndex < 0) {
                        stepIndex = 5;
                    }
                    if (stepIndex == 4) {
                        clearKeys();
                        dealMode = 0;
                        // gameVariant must be 9 to 12 here or the index leaves modeFlags.
                        bottomRowLocked[gameVariant - 9] = false;
                        // A resumed game skips the deal: its piles are laid out, the saved game is
                        // restored, and play starts with the menu set to item 13 on page 2.
                        if (resumingGame) {
                            if (gameVariant != 12) {
                                for (pile = 0; pile < columnCount; pile++) {
                                    updateColumnLayout(pile);
                                }
                            }

                            returnState = 2;
                            restoreGame();
                            menuItem = 13;
                            menuId = 2;
                            changeState(2);
                            break;
                        }
                        // A new game goes to the deal state.
                        changeState(3);
                    }
                    break;

                case 31:
                    if (stepIndex >= 0) {
                        flyToFoundation();
                        break;
                    }

                    // Only real piles are laid out again; the deck index 72 is never below
                    // pileCount.
                    if (pointerPile < columnCount) {
                        updateColumnLayout(pointerPile);
                    }

                    // When a card returns from the deck to the deck, input is turned back on and
                    // the cursor goes back over the deck.
                    if (stockReady == 0 && pointerPile == 72 && pendingSource == 72) {
                        stockReady = 1;
                        pointerShown = 1;
                        pointerX = marginX + cursorOffsetX + 4;
                        paintFrame();
                    }

                    // All four foundations full, or all 52 cards in mode 10
                    if (foundationCounts[0] == 13 && foundationCounts[1] == 13
                            && foundationCounts[2] == 13 && foundationCounts[3] == 13
                            || gameVariant == 10 && wasteSize == 52) {
                        redrawBoard = true;
                        paintFrame();
                        menuRequested = false;
                        clearKeys();
                        changeState(43);
                        break;
                    }

                    // During a tutorial step of type 2 with target 48, the game waits in this
                    // state.
                    if (tutorialMode && tutorialSteps[tutorialStep][0] == 2
                            && tutorialSteps[tutorialStep][2] == 48) {
                        break;
                    }

                    // returnState 31 tells state 33 to try another automatic move after the pause.
                    pointerPile = pendingSource;
                    returnState = 31;
                    changeState(33);
                    break;

                case 33:
                    if (stepIndex >= 0) {
                        // scoreBarDirty is set on the first frame only; at step 10 the corner
                        // animation restarts at (203, 296).
                        if (stepIndex == animSteps) {
                            scoreBarDirty = 1;
                        }

                        paintFrame();

                        if (stepIndex == 10) {
                            particleSprite.spriteId = -1;
                            particleSprite.setSequence(2);
                            particleSprite.setPosition(203, 296);
                        }

                        particleSprite.render(displayGraphics);
                        stepIndex--;
                        break;
                    }

                    scoreBarDirty = 1;

                    // What follows the pause depends on the mode: mode 10 repeats the last move
                    // while moves remain, mode 12 checks for a cleared board or an automatic
                    // finish, and the other modes may chain automatic moves.
                    if (gameVariant == 10) {
                        if (!checkFinished()) {
                            targetIndex = returnIndex;
                            moveToPile(returnIndex);
                        } else {
                            changeState(35);
                        }
                    } else if (gameVariant == 12) {
                        if (isTableauEmpty()) {
                            clearKeys();
                            changeState(43);
                        } else {
                            if (canAutoComplete()) {
                                changeState(35);
                                break;
                            }

                            if (pointerPile < columnCount) {
                                continueMove(2);
                            } else {
                                changeState(2);
                            }
                        }
                    } else {
                        if (returnState == 31) {
                            // Only a false result sends play back to state 2; on true the state is
                            // left as tryAutoMove set it.
                            if (!tryAutoMove(true)) {
                                changeState(2);
                            }
                        } else {
                            changeState(2);
                        }
                    }
                    break;

                case 43:
                    // The won board stays drawn until a key leads on, as on screen 35.
                    paintFrame();
                    break;

                case 35:
                    // The message box is redrawn only when screenDirty is 1; otherwise the frame
                    // draws nothing new.
                    if (screenDirty == 1) {
                        paintFrame();
                        fontMiddle.measureText(labels[60]);
                        // measureText must come first, because it sets SpriteSheet.textHeight. A
                        // text height of 30 gives a 55-pixel box from y 141 to 196, with the hint
                        // line's bottom at 191.
                        int boxHeight = 10 + SpriteSheet.textHeight + 15;

                        drawPanel(1, 141, 236, boxHeight);

                        fontMiddle.setPalette(0);
                        fontMiddle.drawTextBlock(displayGraphics, labels[60], 120, 146, 17);

                        fontSheet.setPalette(1);
                        // Anchor 33 is BOTTOM | HCENTER, and 17 above is TOP | HCENTER.
                        fontSheet.drawText(displayGraphics, labels[45], 120, 141 + boxHeight - 5, 33);
                        fontSheet.setPalette(0);
                    }
                    break;

                case 45:
                    if (stepIndex >= 0) {
                        // Each frame clears the screen and draws the progress bar; the steps run
                        // from 3 down to 0: set the menu layout, load images, free game data, then
                        // pick the menu page.
                        displayGraphics.setClip(0, 0, WIDTH, HEIGHT);
                        displayGraphics.setColor(0);
                        displayGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                        drawProgressBar(displayGraphics, animSteps - stepIndex, animSteps, HEIGHT - 20);

                        fontSheet.setPalette(1);
                        fontSheet.drawText(displayGraphics, labels[34], 20, HEIGHT - 30, 20);
                        fontSheet.setPalette(0);

                        switch (stepIndex) {
                            case 0:
                                // Once the intro has been shown, the menu opens on page 1 with the
                                // cursor on the current mode; otherwise it opens on page 0.
                                if (introShown != 0) {
                                    menuId = 1;
                                    menuItem = gameVariant;
                                    selectPlayer.frame = 2;
                                    selectPlayer.setSequence(0);
                                    break;
                                }
                                menuId = 0;
                                menuItem = 1;
                                break;
                            case 1:
                                freeGameData();
                                menuRequested = false;
                                break;
                            case 2:
                                releaseMenuImages();
                                loadMenuImages();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                setMenuLayout(3);
                                break;
                            default:
                                break;
                        }
                        stepIndex--;
                        break;
                    }
                    // After this the intro counts as shown, so the next unload opens page 1.
                    introShown = 1;
                    changeState(11);
                    introActive = false;
                    break;

                case 53:
                    if (stepIndex >= 0) {
                        turnUpCard();
                    } else {
                        changeState(2);
                    }
                    break;

                case 61:
                    // Win screen text is drawn into the back buffer once
                    if (redrawBoard) {
                        redrawBoard = false;
                        drawBackground(offscreenGraphics);
                        int textY = 110;
                        SellaNia.GameMenuCanvas.spriteSheet.drawText(offscreenGraphics,
                                unescapeText(labels[160].toUpperCase()),
                                120,
                                textY,
                                Graphics.TOP | Graphics.HCENTER);

                        // The next line starts 65 pixels lower, and the line after that one font
                        // height further down.
                        textY += 65;
                        SellaNia.GameMenuCanvas.spriteSheet.drawText(offscreenGraphics,
                                unescapeText(labels[166]), 120, textY,
                                Graphics.TOP | Graphics.HCENTER);
                        textY += offscreenGraphics.getFont().getHeight();
                        SellaNia.GameMenuCanvas.spriteSheet.drawText(offscreenGraphics,
                                unescapeText(labels[165]), 120, textY,
                                Graphics.TOP | Graphics.HCENTER);
                        // Two labels sit in the bottom corners, 3 pixels in from the sides and 5
                        // up from the bottom.
                        SellaNia.GameMenuCanvas.spriteSheet.drawText(offscreenGraphics,
                                unescapeText(labels[169]), 3, HEIGHT - 5,
                                Graphics.BOTTOM | Graphics.LEFT);
                        SellaNia.GameMenuCanvas.spriteSheet.drawText(offscreenGraphics,
                                unescapeText(labels[170]), WIDTH - 3, HEIGHT - 5,
                                Graphics.BOTTOM | Graphics.RIGHT);

                    }

                    displayGraphics.drawImage(background, 0, 0, 0);
                    break;

                default:
                    break;
            }

        } catch (Exception exc) {
            // An exception ends only this frame's work; the state stays as it was and the next
            // paint tries again.
            exc.printStackTrace();
        }
        // Counts every paint, including ones that threw, and sets the pace of the periodic menu
        // redraws.
        blinkTick++;
    }

    /** Bounces the menu arrow offset between 0 and 3. */
    public static final void bounceMenuArrow() {
        // Steps one pixel per call; each end value shows twice, giving the sequence 0, 1, 2, 3, 3,
        // 2, 1, 0, 0, 1 and so on.
        if (arrowDirection == 1) {
            if (++arrowOffset > 3) {
                arrowOffset = 3;
                arrowDirection = 0;
            }
        } else {
            if (--arrowOffset < 0) {
                arrowOffset = 0;
                arrowDirection = 1;
            }
        }
    }

/*
 * Draws parts of a solitaire board and turns key presses into game and menu actions, keeping all
 * state in static fields that every method shares. The drawing methods share one pattern: each
 * sets a clip on offscreenGraphics, repaints that rectangle with drawBackground, then lays cards on it
 * with drawCardFace. Each card record stores a flag word in entry 0 and a one-based face value in
 * entry 1, so the value is always passed minus one. drawCursor paints straight onto displayGraphics
 * instead, with a 240x320 full-screen clip. handleKeys reads one queued key and branches on
 * currentScreen. It changes menuId, menuItem, optionFlags and the seed fields, and moves between
 * screens through changeState. offscreenGraphics, displayGraphics, the card arrays and the widgets must all
 * be assigned before any of these methods run.
 */

/**
 * A GameCanvas that implements Runnable; every member shown is static, so the board state is
 * shared by every caller rather than held per instance.
 */

   /**
    * Repaints the waste area, two card widths wide, and then the stock pile at the margin corner.
    */
   public static final void drawWaste() {
      offscreenGraphics.setClip(marginX, marginY, cardWidth * 2 + stockWasteGap, cardHeight + 2);
      drawBackground(offscreenGraphics);
      int drawn = 0;
      // wasteVisible is overwritten with wasteShown on every call, so the fan always shows
      // that many cards.
      wasteVisible = wasteShown;
      int count = wasteVisible;
      int end = wasteIndex + wasteVisible;
      int offset = 0;
      int index = end;

      // the visible waste cards are drawn from the last one down, fanned 8 pixels apart
      while(true) {
         // Example: wasteIndex 5 and wasteShown 3 give end 8, so indexes 7, 6 and 5 are drawn
         // at offsets 0, 8 and 16. The loop stops at 4 because 4 < 8 - 3, and index 5 lands on
         // top.
         --index;
         if (index < end - count) {
            break;
         }

         drawCardFace(offscreenGraphics, deckCards[index][1] - 1, marginX + (cardWidth + stockWasteGap) + offset++ * 8, marginY, (deckCards[index][0] & 4) != 0);
      }

      // The stock is drawn only if it holds cards, the first card record has bit 1 set, and
      // dealMode is not 1. Otherwise an X may be drawn over the empty slot.
      if (wasteIndex != 0 && (deckCards[0][0] & 1) != 0 && lastPile != 1) {
         // Extra layers step one pixel per eight cards, using (wasteIndex - 1) >> 3. Example:
         // wasteIndex 20 gives 19 >> 3 = 2, so layers sit at +0, +1 and +2, three deep.
         if (wasteIndex >= 16) {
            drawCardFace(offscreenGraphics, 13, marginX + (wasteIndex - 1 >> 3) - 2, marginY + (wasteIndex - 1 >> 3) - 2, false);
         }

         if (wasteIndex >= 8) {
            drawCardFace(offscreenGraphics, 13, marginX + (wasteIndex - 1 >> 3) - 1, marginY + (wasteIndex - 1 >> 3) - 1, false);
         }

         // In gameVariant 12 the top stock card is drawn face up; in every other state face index
         // 13 is drawn.
         if (gameVariant == 12) {
            drawCardFace(offscreenGraphics, deckCards[wasteIndex - 1][1] - 1, marginX + (wasteIndex - 1 >> 3), marginY + (wasteIndex - 1 >> 3), (deckCards[wasteIndex - 1][0] & 4) != 0);
         } else {
            drawCardFace(offscreenGraphics, 13, marginX + (wasteIndex - 1 >> 3), marginY + (wasteIndex - 1 >> 3), false);
         }
      } else if (gameVariant != 9 && (gameVariant != 12 || turnoverCount >= 2)) {
         // Two diagonal lines in colour 0 cross the empty slot. They are skipped in gameVariant 9,
         // and in gameVariant 12 until turnoverCount reaches 2.
         offscreenGraphics.setColor(0);
         offscreenGraphics.drawLine(marginX + 1, marginY + 2, marginX + cardWidth - 2, marginY + cardHeight - 3);
         offscreenGraphics.drawLine(marginX + cardWidth - 2, marginY + 2, marginX + 1, marginY + cardHeight - 3);
      }

   }

   /**
    * Draws the pile at the fixed point (200, 11) as up to two face-13 layers, one at 16 or more
    * cards and one at 24 or more, plus removedCards[removedCardCount - 1] on top. An empty pile
    * leaves only the background.
    */
   public static final void drawRemovedPile() {
      offscreenGraphics.setClip(200, 11, cardWidth + 2, cardHeight + 2);
      drawBackground(offscreenGraphics);
      if (removedCardCount >= 24) {
         drawCardFace(offscreenGraphics, 13, 200, 11, false);
      }

      if (removedCardCount >= 16) {
         drawCardFace(offscreenGraphics, 13, 201, 12, false);
      }

      if (removedCardCount > 0) {
         drawCardFace(offscreenGraphics, removedCards[removedCardCount - 1] - 1, 202, 13, false);
      }

      // Resetting lastPile to -1 leaves no pile recorded as last drawn. The menu-resume path in
      // handleKeys resets it in the same way.
      repaintPile = -1;
   }

   /**
    * Free cell slots are spaced cardWidth + cardGap apart from marginX; a slot whose flag lacks
    * bit 1 is left as bare background.
    */
   public static final void drawFreeCell(int index) {
      offscreenGraphics.setClip(marginX + index * (cardWidth + cardGap), freeCellY, cardWidth, cardHeight);
      drawBackground(offscreenGraphics);
      if ((freeCells[index][0] & 1) != 0) {
         drawCardFace(offscreenGraphics, freeCells[index][1] - 1, marginX + index * (cardWidth + cardGap), freeCellY, false);
      }

   }

   /**
    * Draws the pointer, or the held cards, each frame on displayGraphics, and also counts idle
    * frames in idleFrames.
    */
   public static final void drawCursor() {
      if (dealMode == 0 && currentScreen == 11) {
         return;
      }

      // Nothing is drawn unless pointerShown is 1.
      if (pointerShown == 1) {
         if (stepIndex > 0) {
            pointerBobX = 0;
            pointerBobY = 0;
         } else {
            // blinkTick >> 2 & 7 moves to the next offset every 4 ticks over a 32-tick cycle.
            // Example: blinkTick 9 gives 2, so the pointer draws one pixel higher.
            pointerBobX = moveOffsets[blinkTick >> 2 & 7][0];
            pointerBobY = moveOffsets[blinkTick >> 2 & 7][1];
         }

         // After 15 idle frames, with option bit 2 on, no key waiting and the full layout, onIdle
         // runs on each further frame.
         if (idleFrames >= 15 && (optionFlags & 2) != 0 && !hasKeys() && !tutorialMode) {
            drawZoomCard();
         }

         if (cardsHeld == 0) {
            if (currentScreen == 3) {
               idleFrames = 0;
            }

            // After 600 idle frames with no card held, croupierState becomes 3 and handPlayer replaces
            // the pointer, drawn inside a 60x64 clip around the cursor.
            if (idleFrames >= 600 && !hasKeys()) {
               setCroupierState(3);
               displayGraphics.setClip(pointerX - 20, pointerY - 20, 60, 64);
               handPlayer.spriteId = -1;
               handPlayer.composedFrame = -1;
               handPlayer.setSequence(0);
               handPlayer.setPosition(pointerX, pointerY);
               handPlayer.render(displayGraphics);
            } else {
               displayGraphics.setClip(0, 0, 240, 320);
               handSheet.drawPiece(displayGraphics, 0, 0, pointerX + pointerBobX, pointerY + pointerBobY, 0, 0, 0);
            }
         } else {
            displayGraphics.setClip(0, 0, 240, 320);
            // While cards are held (cardsHeld non-zero), dragCards[0] is drawn over dragCards[1],
            // which sits 2 pixels lower when cardsHeld is above 1. Frame 4 of handSheet is then
            // drawn at the top card's bottom-right corner.
            if (cardsHeld > 1) {
               drawCardFace(displayGraphics, dragCards[1] - 1, pointerX + pointerBobX - 10, pointerY + pointerBobY - 4 + 2, false);
            }

            drawCardFace(displayGraphics, dragCards[0] - 1, pointerX + pointerBobX - 10, pointerY + pointerBobY - 4, false);
            handSheet.drawFrame(displayGraphics, 4, pointerX + pointerBobX - 10 + cardWidth, pointerY + pointerBobY - 4 + cardHeight, 0, 0, 0);
         }

         // idleFrames grows only on screen 2, and handleKeys sets it back to 0 on each key there,
         // so it counts frames since the last key.
         if (currentScreen == 2) {
            ++idleFrames;
         }
      }

   }

   /**
    * Lays one column out diagonally. Card (index, row) sits at x = 106 + 15*index - 15*row and y =
    * columnBaseY + 16*index + 16*row. Example: index 2, row 3 gives x 91 and y columnBaseY + 80.
    */
   public static final void drawTableau(int index) {
      int baseX = 106 + index * 15;
      int baseY = columnBaseY + index * 16;
      // redrawTop is a one-shot flag: only the top card is repainted, and the flag is cleared so
      // the next call draws normally.
      if (redrawTop) {
         int top = pileCounts[index] - 1;
         int x = baseX - top * 15;
         int y = baseY + top * 16;
         int width = cardWidth;
         int height = cardHeight;
         offscreenGraphics.setClip(x, y, width, height);
         drawCardFace(offscreenGraphics, tableauCards[index][top][1] - 1, x, y, (tableauCards[index][top][0] & 4) != 0);
         redrawTop = false;
         return;
      }

      // Also one-shot: clears the slot just above the top card, one row past it. It then redraws
      // the cards that can overlap that slot: column index-1 at rows top and top+1, and this
      // column at row top.
      if (redrawNeighbors) {
         int top = pileCounts[index] - 1;
         int x = baseX - (top + 1) * 15;
         int y = baseY + (top + 1) * 16;
         int width = cardWidth;
         int height = cardHeight;
         offscreenGraphics.setClip(x, y, width, height);
         drawBackground(offscreenGraphics);
         --index;
         baseX -= 15;
         baseY -= 16;
         // The guards skip neighbours that are off the board (index < 0) or too short to have that
         // row, and a negative top means this column is empty.
         if (index >= 0 && top >= 0 && pileCounts[index] - 1 >= top) {
            drawCardFace(offscreenGraphics, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         ++index;
         baseX += 15;
         baseY += 16;
         if (top >= 0) {
            drawCardFace(offscreenGraphics, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         --index;
         baseX -= 15;
         baseY -= 16;
         ++top;
         if (index >= 0 && pileCounts[index] - 1 >= top) {
            drawCardFace(offscreenGraphics, tableauCards[index][top][1] - 1, baseX - top * 15, baseY + top * 16, (tableauCards[index][top][0] & 4) != 0);
         }

         redrawNeighbors = false;
         return;
      }

      // The full redraw uses a whole-screen clip and does not clear first. Rows are drawn from
      // bottom to top so each later card overlaps the one before.
      offscreenGraphics.setClip(0, 0, 240, 320);

      for(int row = 0; row < pileCounts[index]; ++row) {
         drawCardFace(offscreenGraphics, tableauCards[index][row][1] - 1, baseX - row * 15, baseY + row * 16, (tableauCards[index][row][0] & 4) != 0);
      }

   }

   /**
    * Draws one vertical column inside a clip 150 pixels high, or 120 in the compact layout. A long
    * face-up run can be folded into a striped marker.
    */
   public static final void drawColumn(int column) {
      int height = tutorialMode ? 120 : 150;
      int spare = 1;
      offscreenGraphics.setClip(tableauX + column * (cardWidth + cardGap), columnBaseY, cardWidth, height);
      drawBackground(offscreenGraphics);
      // If row 0 lacks bit 1, the column counts as empty and only background remains.
      if ((tableauCards[column][0][0] & 1) == 0) {
         return;
      }

      int y = columnBaseY;
      int offset = 0;

      for(int row = 0; row < pileCounts[column]; ++row) {
         // Cards without bit 2 are drawn with face index 13, each 2 pixels below the last. Cards
         // with bit 2 step 12 pixels through offset.
         if ((tableauCards[column][row][0] & 2) == 0) {
            drawCardFace(offscreenGraphics, 13, tableauX + column * (cardWidth + cardGap), columnBaseY + row * 2, false);
            y += 2;
         } else {
            // For the target column, the fold length is widened to the whole column when the run
            // is exactly depth + 1. In the full layout the same happens when (runs - 2) >> 1 is
            // below depth + 1.
            if (targetIndex == column && columnRuns[column] == columnDepth[column] + 1) {
               columnRuns[column] = pileCounts[column];
            } else if (!tutorialMode && targetIndex == column && columnRuns[column] - 2 >> 1 < columnDepth[column] + 1) {
               columnRuns[column] = pileCounts[column];
            }

            // cards of a collapsed run are hidden; a marker line stands in for them
            if (columnDepth[column] > 0 && columnRuns[column] > 2 && targetIndex != column && row < pileCounts[column] - 1 && row >= pileCounts[column] - 1 - columnDepth[column] && columnRuns[column] > 2
                  || targetIndex == column && row < pileCounts[column] - columnRuns[column] + 1 + columnDepth[column] && row >= pileCounts[column] - columnRuns[column] + 1 && columnRuns[column] > 2) {
               // The marker takes the place of one hidden card and uses 4 pixels: black, white,
               // red, white. Example for a non-target column with count 10, depth 3 and runs 5:
               // rows 5 to 7 are hidden, row 8 becomes the marker and row 9 is drawn.
               if (targetIndex != column && row == pileCounts[column] - 2 || targetIndex == column && row == pileCounts[column] - columnRuns[column] + 1) {
                  offscreenGraphics.setColor(0, 0, 0);
                  offscreenGraphics.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset);
                  offscreenGraphics.setColor(255, 0, 0);
                  offscreenGraphics.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 2, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 2);
                  offscreenGraphics.setColor(255, 255, 255);
                  offscreenGraphics.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 1, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 1);
                  offscreenGraphics.drawLine(tableauX + column * (cardWidth + cardGap) + 1, y + offset + 3, tableauX + column * (cardWidth + cardGap) + cardWidth - 2, y + offset + 3);
                  offset += 4;
               }
            } else {
               drawCardFace(offscreenGraphics, tableauCards[column][row][1] - 1, tableauX + column * (cardWidth + cardGap), y + offset, false);
               offset += 12;
            }
         }
      }

      if (tutorialMode) {
         gameOver = true;
      }

   }

   /**
    * Scans the pile from its top entry down and draws only the first card with bit 1 set. An empty
    * or all-clear pile shows just background.
    */
   public static final void drawFoundation(int pile) {
      offscreenGraphics.setClip(foundationLeft + pile * (cardWidth + foundationSpacing), freeCellY, cardWidth, cardHeight);
      drawBackground(offscreenGraphics);

      for(int row = foundationCounts[pile] - 1; row > -1; --row) {
         if ((foundationCards[pile][row][0] & 1) != 0) {
            drawCardFace(offscreenGraphics, foundationCards[pile][row][1] - 1, foundationLeft + pile * (cardWidth + foundationSpacing), freeCellY, false);
            break;
         }
      }

   }

   /**
    * Handles at most one queued key per call, so a caller must call it again to drain further
    * keys.
    */
   public static final void handleKeys() {
      if (hasKeys()) {
         // nextScreen is set to 1 whenever a key arrives, before the screen is checked.
         nextScreen = 1;
         int key = pollKey();
         // in the compact layout the arrow keys act as the matching number keys
         if (tutorialMode) {
            if (key == -1) {
               key = 50;
            } else if (key == -2) {
               key = 56;
            } else if (key == -3) {
               key = 52;
            } else if (key == -4) {
               key = 54;
            }
         }

         // On screens 6, 7, 8 and 33, key -7 picks a menu and item first: menu 5 item 29 in the
         // compact layout, otherwise menu 2 item 13. It also raises quitRequested, and the
         // per-screen switch below still runs.
         if (key == -7 && (currentScreen == 6 || currentScreen == 7 || currentScreen == 8 || currentScreen == 33)) {
            if (tutorialMode) {
               menuId = 5;
               menuItem = 29;
            } else {
               menuId = 2;
               menuItem = 13;
            }

            menuRequested = true;
         }

         switch (currentScreen) {
            case 2:
               idleFrames = 0;
               // Game screen; key codes 48 to 57 are the digits '0' to '9', so '2', '4', '6' and
               // '8' share a case with the arrows.
               if (croupierState != 2) {
                  setCroupierState(2);
               }

               switch (key) {
                  case -7:
                     // With nothing held, -7 opens menu 2 at item 13 on screen 11, with title 5 in
                     // scored mode (bit 8) and 9 otherwise. With cards held, it raises
                     // quitRequested and calls selectCard instead.
                     if (cardsHeld == 0) {
                        if ((optionFlags & 8) != 0) {
                           setMenuLayout(5);
                        } else {
                           setMenuLayout(9);
                        }

                        menuItem = 13;
                        menuId = 2;
                        changeState(11);
                        break;
                     }

                     menuItem = 13;
                     menuId = 2;
                     menuRequested = true;
                     selectCard();
                     break;
                  case -5:
                  case 23:
                  case 53:
                     selectCard();
                     break;
                  case -4:
                  case 54:
                     runCommand(2);
                     break;
                  case -3:
                  case 52:
                     runCommand(1);
                     break;
                  case -2:
                  case 56:
                     // Cursor values past the last column mean a non-column target, handled by
                     // runCommand(3).
                     if (pointerPile >= columnCount) {
                        runCommand(3);
                        break;
                     }

                     // Column actions are blocked in gameVariants 12 and 10. On the deck column,
                     // the key calls handleRelease(true). On another column, with nothing held and a
                     // top card with bit 2, it calls startMove with selectFlag 1.
                     if (gameVariant != 12 && gameVariant != 10 && pointerPile >= 0 && pointerPile < columnCount) {
                        targetIndex = pointerPile;
                        if (pointerPile == deckColumn) {
                           handleRelease(true);
                        } else if (cardsHeld == 0 && (tableauCards[targetIndex][pileCounts[targetIndex] - 1][0] & 2) != 0) {
                           cardMode = 1;
                           startMove();
                        }
                     }
                     break;
                  case -1:
                  case 50:
                     if (cardsHeld == 0) {
                        runCommand(8);
                        break;
                     }

                     if (cardsHeld == 1) {
                        runCommand(7);
                        break;
                     }

                     if (gameVariant != 12 && gameVariant != 10 && pointerPile >= 0 && pointerPile < columnCount && pointerPile == deckColumn) {
                        handleRelease(false);
                     }
                     break;
                  case 35:
                     if (cardsHeld == 0) {
                        onHashKey();
                     }
                     break;
                  case 48:
                     // The '0' key takes effect in gameVariants 12 and 10, or in state 9 when
                     // tryAutoMove(true) fails. Because of short-circuiting, tryAutoMove is only
                     // tried in states other than 12 and 10.
                     if (cardsHeld == 0 && (gameVariant == 12 || gameVariant == 10 || !tryAutoMove(true) && gameVariant == 9)) {
                        if ((optionFlags & 4) != 0 && currentScore < 0) {
                           currentScore = 0;
                        }

                        // In gameVariant 12, the first dragged card goes back through returnCard
                        // before runCommand(6).
                        if (gameVariant == 12 && pickedCount != 0) {
                           clearSelection(lastSelected[0]);
                        }

                        hoverCard = 1;
                        runCommand(6);
                     }
                     break;
                  case 49:
                     runCommand(8);
                     break;
                  case 51:
                     runCommand(7);
                     break;
                  case 55:
                     runCommand(4);
                     break;
                  case 57:
                     runCommand(5);
                     break;
                  default:
                     break;
               }
               break;
            case 11:
               // Menu screen; menuId picks the list and menuItem the highlighted entry within
               // menuRanges.
               switch (key) {
                  case -7:
                     // In menu 2 the right soft key sits under label 2, the exit: the session is
                     // shut down and the pack takes over. The steps below still run, as they do
                     // for menu 5.
                     if (menuId == 2) {
                        storeGame(true);
                        SolitaireApp.shutdown(true);
                     } else if (confirmQuit) {
                        confirmQuit = false;
                        menuItem = 13;
                        menuId = 2;
                        refreshFlag = 1;
                        return;
                     }

                     // Back from menu 3 sets title 1; back from menus 4 and up returns to menu 0
                     // at item 7; menu 1 only refreshes; menu 0 does nothing.
                     if (menuId != 2 && menuId != 5) {
                        if (menuId != 0) {
                           if (menuId != 1) {
                              if (menuId == 3) {
                                 setMenuLayout(1);
                              } else {
                                 menuItem = 7;
                                 menuId = 0;
                              }
                           }

                           refreshFlag = 1;
                           screenDirty = 1;
                        }
                        break;
                     }

                     // Return-to-game steps: restart the blink cycle, mark the board dirty, set
                     // croupierState 2 and reselect the cursor column before refreshBoard.
                     blinkTick = 0;
                     stepIndex = -1;
                     backgroundDirty = 1;
                     setCroupierState(2);
                     targetIndex = pointerPile;
                     clearSelection(pointerPile);
                     refreshBoard();
                     repaintPile = -1;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (menuId == 2) {
                        // prevScreen and stepIndex are saved first and written back after
                        // selectColumn and refreshBoard. Whatever those calls set for either field
                        // is replaced, and the game returns to the screen it came from.
                        int savedScreen = returnState;
                        int savedStep = stepIndex;
                        blinkTick = 0;
                        stepIndex = -1;
                        backgroundDirty = 1;
                        setCroupierState(2);
                        targetIndex = pointerPile;
                        clearSelection(pointerPile);
                        refreshBoard();
                        repaintPile = -1;
                        currentScreen = savedScreen;
                        stepIndex = savedStep;
                        break;
                     }

                     switch (menuItem) {
                        case 0:
                           continueGame();
                           break;
                        case 1:
                           stopSound();
                           prepareDeal();
                           System.gc();
                           // A new game opens menu 1 at item 9 and marks seedPending so that item
                           // 9 can draw a seed again.
                           initGame();
                           optionFlags &= ~8;
                           dealPending = false;
                           menuId = 1;
                           menuItem = 9;
                           selectPlayer.spriteId = -1;
                           selectPlayer.frame = 2;
                           selectPlayer.setSequence(0);
                           seedPending = true;
                           // A fixedSeed of zero means random. The unlocked entries are counted, a
                           // number below that count is drawn, and the walk moves forward one
                           // index per unlocked entry until the number reaches 0. A draw of 0
                           // gives choice 0. A non-zero fixedSeed is used directly as fixedSeed -
                           // 1.
                           if (fixedSeed == 0) {
                              int available = 0;
                              for (int i = 0; i < unlocked.length; i++) {
                                 if (unlocked[i]) {
                                    available++;
                                 }
                              }

                              random = new Random(System.currentTimeMillis());
                              int remaining = Math.abs(random.nextInt()) % available;
                              random = null;
                              int choice;
                              for (choice = 0; choice < unlocked.length && remaining > 0; choice++) {
                                 if (unlocked[choice]) {
                                    remaining--;
                                 }
                              }

                              tableIndex = choice;
                           } else {
                              tableIndex = fixedSeed - 1;
                           }

                           screenDirty = 1;
                           break;
                        case 7:
                           menuId = 9;
                           screenDirty = 1;
                           changeState(15);
                           break;
                        case 8:
                           midlet.destroyApp(false);
                           break;
                        case 9:
                           // Menu 1 items 9 to 12 use the same values as gameVariant. Only item 9
                           // reaches this case, and it stores 9.
                           gameVariant = menuItem;
                           if (!tutorialMode) {
                              if (seedPending) {
                                 int available = 0;
                                 for (int i = 0; i < unlocked.length; i++) {
                                    if (unlocked[i]) {
                                       available++;
                                    }
                                 }

                                 if (fixedSeed == 0) {
                                    random = new Random(System.currentTimeMillis());
                                    tableIndex = Math.abs(random.nextInt()) % available;
                                 } else {
                                    tableIndex = fixedSeed - 1;
                                 }
                              }

                              // Without scored mode the deal always starts. With bit 8 set, points
                              // must be at least 10 * unlockCost(10, tableIndex), since
                              // scoreBases[0] is 10. Nothing happens in the compact layout.
                              if ((optionFlags & 8) == 0 || (optionFlags & 8) != 0 && points >= scoreBases[0] * power(10, tableIndex)) {
                                 dealPending = false;
                                 redrawBoard = true;
                                 changeState(61);
                              }
                           }
                           break;
                        case 13:
                        case 29:
                           {
                              int savedScreen = returnState;
                              int savedStep = stepIndex;
                              blinkTick = 0;
                              stepIndex = -1;
                              backgroundDirty = 1;
                              setCroupierState(2);
                              targetIndex = pointerPile;
                              clearSelection(pointerPile);
                              refreshBoard();
                              repaintPile = -1;
                              currentScreen = savedScreen;
                              stepIndex = savedStep;
                              break;
                           }
                        case 14:
                           storeGame(true);
                           midlet.destroyApp(true);
                           break;
                        case 15:
                           // Sound toggle: turning it off stops sound at once, and turning it on
                           // plays sound 0 only when dealMode is 1.
                           if ((optionFlags & 0x10) != 0) {
                              stopSound();
                              optionFlags &= ~0x10;
                           } else {
                              optionFlags |= 0x10;
                              if (dealMode == 1) {
                                 playSound(0);
                              }
                           }

                           screenDirty = 1;
                           break;
                        case 16:
                           if ((optionFlags & 2) != 0) {
                              optionFlags &= ~2;
                           } else {
                              optionFlags |= 2;
                           }

                           screenDirty = 1;
                           break;
                        case 17:
                           if ((optionFlags & 1) != 0) {
                              optionFlags &= ~1;
                           } else {
                              optionFlags |= 1;
                           }

                           screenDirty = 1;
                           break;
                        case 18:
                           if ((optionFlags & 0x40) != 0) {
                              optionFlags &= ~0x40;
                           } else {
                              optionFlags |= 0x40;
                           }

                           screenDirty = 1;
                           break;
                        case 19:
                        // These items queue a -7 key, so the next call runs the back handling
                        // above.
                        case 23:
                           clearKeys();
                           queueKey(-7);
                           break;
                        default:
                           break;
                     }
                     break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     // menu 1 is browsed sideways, the other menus up and down
                     if ((key != 56 && key != -2 || menuId == 1) && (key != 54 && key != -4 || menuId != 1)) {
                        break;
                     }

                     // Moving past the last item wraps to the first. Example: in menu 3, forward
                     // from 19 gives 15.
                     if (menuItem == menuRanges[menuId][1]) {
                        menuItem = menuRanges[menuId][0];
                     } else {
                        menuItem++;
                     }

                     screenDirty = 1;
                     if (menuId == 1) {
                        // In menu 1, selectPlayer restarts sequence 0 for forward moves and
                        // sequence 1 for backward moves.
                        selectPlayer.spriteId = -1;
                        selectPlayer.setSequence(0);
                        selectPlayer.frame = 0;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     if ((key != 50 && key != -1 || menuId == 1) && (key != 52 && key != -3 || menuId != 1)) {
                        break;
                     }

                     // Moving before the first item wraps to the last. Example: in menu 0, back
                     // from 0 gives 8.
                     if (menuItem == menuRanges[menuId][0]) {
                        menuItem = menuRanges[menuId][1];
                     } else {
                        menuItem--;
                     }

                     screenDirty = 1;
                     if (menuId == 1) {
                        selectPlayer.spriteId = -1;
                        selectPlayer.setSequence(1);
                        selectPlayer.frame = 0;
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 15:
               switch (key) {
                  // Screen 15 is a 0 to 5 slider; -7, -5 or '5' closes it and returns to menu 0 at
                  // item 7, the item that opens this screen.
                  case -7:
                  case -5:
                  case 53:
                     menuItem = 7;
                     menuId = 0;
                     lineDrawn = true;
                     changeState(11);
                     break;
                  case -4:
                  case 54:
                     if (messageIndex < 5) {
                        messageIndex++;
                     }

                     screenDirty = 1;
                     refreshFlag = 1;
                     break;
                  case -3:
                  case 52:
                     if (messageIndex > 0) {
                        messageIndex--;
                     }

                     screenDirty = 1;
                     refreshFlag = 1;
                     break;
                  default:
                     break;
               }
               break;
            case 22:
            case 24:
            case 27:
               // Keys are dropped on these screens, before anything else changes.
               return;
            case 30:
               // gameVariant must be 9 to 12 to index bottomRowLocked. Any key except -10 starts
               // stepIndex at 5 when that entry is locked and stepIndex is idle (below 0).
               if (bottomRowLocked[gameVariant - 9] && stepIndex < 0 && key != -10) {
                  stepIndex = 5;
               }
               break;
            case 33:
               backgroundDirty = 1;
               // Screen 33 decides what follows a finished step: state 10 checks completion, state
               // 12 checks for a win and then a loss, and coming from screen 31 an auto move is
               // tried before returning to play.
               if (gameVariant == 10) {
                  if (!checkFinished()) {
                     targetIndex = returnIndex;
                     clearSelection(returnIndex);
                     break;
                  }

                  changeState(35);
                  break;
               }

               if (gameVariant == 12) {
                  if (isTableauEmpty()) {
                     clearKeys();
                     changeState(43);
                     break;
                  }

                  if (canAutoComplete()) {
                     changeState(35);
                  }
                  break;
               }

               if (returnState == 31) {
                  if (!tryAutoMove(true)) {
                     changeState(2);
                  }
                  break;
               }

               changeState(2);
               break;
            case 35:
            case 43:
               switch (key) {
                  default:
                     // Any key leaves screen 35 or 43: scored mode resets straight into screen 12,
                     // otherwise confirmReset is cleared and screen 45 shows.
                     if ((optionFlags & 8) != 0) {
                        changeState(12);
                        resetGame();
                        break;
                     }

                     confirmReset = false;
                     changeState(45);
                     break;
               }
               break;
            case 61:
               switch (key) {
                  // On screen 61, -7 quits the application and -6 goes to screen 30.
                  case -7:
                     midlet.destroyApp(false);
                     break;
                  case -6:
                     changeState(30);
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
      }
   }

/*
 * Runs a Java ME solitaire game on a 240x320 GameCanvas, with almost all game state held in static
 * fields that every method reads and writes. The run loop calls updateFrame, then repaint and
 * serviceRepaints, and paces each frame to at least 50 ms. changeState switches currentScreen and
 * primes the stepIndex/animSteps countdown, which loadStep walks through to allocate arrays and
 * load sprites before finishLoading is called. paintFrame draws piles into an offscreen image,
 * redrawing everything or only the pile named by repaintPile, then copies that image to the screen.
 * Undo keeps exactly one recorded move in moveRecords.
 */

    /**
     * Creates or opens the save store and, only when it has no records yet, writes five records in
     * order. Because the store is new, they receive IDs 1 to 5, which the setRecord calls assume.
     * Each record is added and then overwritten with the prepared contents. Record sizes are 22,
     * 603, 603, 52 and 1 bytes. Any exception is swallowed, so a failed open leaves recordStore
     * null and the buffers zeroed.
     */
    public static final void initRecords() {
        headerRecord = new byte[22];
        removedRecord = new byte[52];
        boardRecord = new byte[603];
        deckRecord = new byte[603];
        scoreBuffer = new byte[1];

        try {
            recordStore = RecordStore
                    .openRecordStore("NormeTra.sav", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(headerRecord, 0, headerRecord.length);

                int i;
                for (i = 0; i < headerRecord.length; i++) {
                    headerRecord[i] = 0;
                }

                headerRecord[0] = 'y';
                headerRecord[1] = 'd';
                headerRecord[8] = 1;

                recordStore.setRecord(1, headerRecord, 0, headerRecord.length);

                recordStore.addRecord(boardRecord, 0, boardRecord.length);
                recordStore.setRecord(2, boardRecord, 0, boardRecord.length);

                recordStore.addRecord(deckRecord, 0, deckRecord.length);
                recordStore.setRecord(3, deckRecord, 0, deckRecord.length);

                recordStore.addRecord(removedRecord, 0, removedRecord.length);

                for (i = 0; i < removedRecord.length; i++) {
                    removedRecord[i] = 0;
                }

                recordStore.setRecord(4, removedRecord, 0, removedRecord.length);

                for (i = 0; i < 4; i++) {
                    bottomRowLocked[i] = true;
                }

                recordStore.addRecord(scoreBuffer, 0, scoreBuffer.length);
                scoreBuffer[0] = 0;
                recordStore.setRecord(5, scoreBuffer, 0, scoreBuffer.length);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the game in play in records 2 to 5 for CONTINUE, or reads it back when save is false:
     * record 2 holds the table's counters, the column and foundation counts, the foundations, the
     * free cells and the columns, record 3 the stock and waste, record 4 the removed cards and
     * record 5 the score, low byte first. Records that hold no game read back as an empty table.
     */
    public static final void storeGame(boolean save) {
        try {
            if (!save) {
                recordStore.getRecord(2, boardRecord, 0);
                recordStore.getRecord(3, deckRecord, 0);
                recordStore.getRecord(4, removedRecord, 0);
                scoreBuffer = recordStore.getRecord(5);
            }
            int[] counters = { gameVariant - 9, tableIndex, optionFlags & 8, wasteIndex, wasteSize,
                    wasteShown, emptyPileCount, removedCardCount, turnoverCount, stockReady, pointerPile,
                    dealPhase };
            int at = copyRecord(boardRecord, 0, counters, save);
            at = copyRecord(boardRecord, at, pileCounts, save);
            at = copyRecord(boardRecord, at, foundationCounts, save);
            for (int i = 0; i < 52; i++) {
                at = copyRecord(boardRecord, at, foundationCards[i / 13][i % 13], save);
                copyRecord(deckRecord, i * 2, deckCards[i], save);
            }
            for (int i = 0; i < 4; i++) at = copyRecord(boardRecord, at, freeCells[i], save);
            for (int i = 0; i < 168; i++) {
                at = copyRecord(boardRecord, at, tableauCards[i / 21][i % 21], save);
            }
            copyRecord(removedRecord, 0, removedCards, save);
            if (save) {
                scoreBuffer = new byte[4];
                for (int i = 0; i < 4; i++) scoreBuffer[i] = (byte) (currentScore >> i * 8);
                recordStore.setRecord(2, boardRecord, 0, boardRecord.length);
                recordStore.setRecord(3, deckRecord, 0, deckRecord.length);
                recordStore.setRecord(4, removedRecord, 0, removedRecord.length);
                recordStore.setRecord(5, scoreBuffer, 0, scoreBuffer.length);
                return;
            }
            gameVariant = counters[0] + 9; tableIndex = counters[1];
            optionFlags = optionFlags & ~8 | counters[2]; wasteIndex = counters[3];
            wasteSize = counters[4]; wasteShown = counters[5]; emptyPileCount = counters[6];
            removedCardCount = counters[7]; turnoverCount = counters[8]; stockReady = counters[9];
            pointerPile = counters[10]; dealPhase = counters[11];
            currentScore = 0;
            for (int i = scoreBuffer.length - 1; i >= 0; i--) {
                currentScore = currentScore << 8 | scoreBuffer[i] & 0xff;
            }
        } catch (Exception e) {
        }
    }

    /** Writes values as bytes into record from at on, or reads them back; returns the next byte. */
    static final int copyRecord(byte[] record, int at, int[] values, boolean save) {
        for (int i = 0; i < values.length; i++, at++) {
            if (save) record[at] = (byte) values[i];
            else values[i] = record[at];
        }
        return at;
    }

    public static final void playEffect(int effect) {
    }

    /**
     * Stores 121 whatever the argument; 121 has bits 1 and 8 set, so paintFrame draws the hint
     * layer and updateScoreFlash chooses effect 5.
     */
    public static final void setOptionFlags(int os) {
        optionFlags = 121;
    }

    /**
     * Fires at most once per 30 ticks of blinkTick, and only on screen 2 in deck mode 0. For
     * example, a score change at tick 31 waits until tick 60 before lastShownScore catches up and
     * the effect is requested.
     */
    static final void updateScoreFlash() {
        if (currentScreen == 2) {
            if (cardsHeld == 0) {
                if (lastShownScore != currentScore
                        && blinkTick % 30 == 0) {
                    lastShownScore = currentScore;

                    if ((optionFlags & 8) != 0) {
                        playEffect(5);
                    } else {
                        playEffect(9);
                    }
                }
            }
        }
    }

    /**
     * Frame loop that never exits. Each frame runs any pending sound, updates, then repaints
     * synchronously, so updateFrame and paintFrame never overlap. While suspended it spins on
     * Thread.yield instead of sleeping.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        // Ends when the session is shut down, or when a new session has made another canvas (game
        // is still null while this canvas's constructor runs).
        while (SolitaireApp.midlet != null && (SolitaireApp.game == this || SolitaireApp.game == null)) {
            Thread.yield();

            if (!suspended) {
                if (menuSelection >= 0) {
                    playSound(menuSelection);
                    menuSelection = -1;
                }

                frameStartTime = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();

                // wait until 50ms have passed since the frame started
                while (System.currentTimeMillis() - frameStartTime < 50L) {
                    Thread.yield();
                }
            }
        }

    }

    /**
     * Restarts croupierPlayer on the sequence for the new hint state. The mapping is 0→1, 1→0 plus
     * sound 7, 2→3, 3→4 and 5→2. State 4 and unknown values are still stored without a new
     * sequence. Requests made while paused are dropped entirely, and so are those made while
     * loading, before loadGameData has made the croupier.
     */
    public static final void setCroupierState(int requestedState) {
        if (requestedState == croupierState || tutorialMode || croupierPlayer == null) {
            return;
        }

        // Clearing these ids before setSequence makes the player start the sequence fresh even if
        // it was already showing.
        croupierPlayer.spriteId = -1;
        croupierPlayer.composedFrame = -1;

        switch (requestedState) {
            case 0:
                croupierPlayer.setSequence(1);
                break;

            case 1:
                playSound(7);
                croupierPlayer.setSequence(0);
                break;

            case 2:
                croupierPlayer.setSequence(3);
                break;

            case 3:
                croupierPlayer.setSequence(4);
                break;

            case 5:
                croupierPlayer.setSequence(2);
                break;

            default:
                break;
        }

        croupierState = requestedState;
    }

    /**
     * Handles a screen command. It resets blinkTick, adjusts state per command and then makes the
     * command the current screen. Only the early returns in command 2 leave currentScreen
     * unchanged.
     */
    public static final void changeState(int command) {

        blinkTick = 0;

        switch (command) {
            case 2:
                returnState = 2;

                if (currentScreen == 10 && cardMode == 1) {
                    cancelSelection();
                    return;
                }

                // On screens 7 or 9 with cardMode 1, back starts dragging instead; otherwise it
                // closes a hover on screen 6 or swallows one pending backPressed before falling
                // through to the screen change.
                if (currentScreen != 7 && currentScreen != 9 || cardMode != 1) {
                    if (currentScreen == 6 && hoverCard == 1) {
                        hoverCard = 0;
                        resetHover();
                        return;
                    }

                    if (backPressed) {
                        backPressed = false;
                        return;
                    }
                    break;
                }
                setDragging(true);
                return;

            case 15:
                messageIndex = 0;
                // falls through

            case 3:
                playSound(1);

                if (gameVariant != 11) {
                    // Layout 11 gets a longer 60-step countdown than the other layouts' 40.
                    animSteps = 40;
                    stepIndex = 40;
                }

                else {
                    animSteps = 60;
                    stepIndex = 60;
                }
                break;

            case 4:
                stepIndex = 6;
                animSteps = 6;
                break;

            case 5:
                // After an undo has been applied, only stepIndex is zeroed and animSteps keeps
                // its previous value.
                if (!undoPending) {
                    animSteps = 5;
                    stepIndex = 5;
                    break;
                }
                stepIndex = 0;
                break;

            case 6:
                // Restarts the current countdown from its top without changing its length.
                stepIndex = animSteps;
                break;

            case 7:
                stepIndex = 5;
                drawCounter++;

                if (drawCounter > 1) {
                    // Each step up moves the cursor 12 pixels higher, but the first increment from
                    // 0 to 1 leaves it in place.
                    pointerY -= 12;
                }
                break;

            case 8:
                stepIndex = 5;
                drawCounter--;

                if (drawCounter > 0 && columnDepth[targetIndex] == 0) {
                    pointerY += 12;
                }
                break;

            case 9:
                stepIndex = 0;
                drawCounter++;

                if (drawCounter > 1 && columnDepth[targetIndex] == 0) {
                    pointerY -= 12;
                }
                break;

            case 10:
                stepIndex = 0;
                drawCounter--;
                pointerY -= 12;
                break;

            case 11:
                arrowOffset = 0;

                if (dealMode == 1 && menuId != 1
                        && !lineDrawn) {
                    playSound(0);
                }

                lineDrawn = false;

                refreshFlag = 1;
                screenDirty = 1;
                break;

            case 13:
                setCroupierState(1);
                stepIndex = 8;
                break;

            case 21:
                animSteps = 6;
                stepIndex = 6;
                break;

            case 22:
                stepIndex = 10;
                animSteps = 10;
                break;

            case 23:
                stepIndex = 4;
                break;

            case 24:
                stepIndex = 4;
                break;

            case 27:
                stepIndex = 10;
                animSteps = 10;
                break;

            case 30:
            case 45:
                animSteps = 3;
                stepIndex = 3;
                break;

            case 31:
                stepIndex = 7;

                // remember the move so it can be undone
                moveRecords[moveSlot][0] = pointerPile;
                // Source is pointerPile and target is targetIndex, and a count of 1 card is
                // recorded before commitMove reopens undo.
                moveRecords[moveSlot][1] = targetIndex;
                moveRecords[moveSlot][2] = 1;

                commitMove();

                handPlayer.spriteId = -1;
                handPlayer.composedFrame = -1;

                handPlayer.setSequence(1);

                handPlayer.setPosition(
                        pointerX,
                        pointerY);
                break;

            case 33:
                particleSprite.spriteId = -1;
                particleSprite.setSequence(0);

                if (gameVariant == 12) {
                    targetIndex = 72;
                }

                // Foundation slots are encoded in steps of 16, so targetIndex >> 4 gives the slot.
                // For example, 72 on layout 12 gives 4 slots across from columnBaseX.
                particleSprite.setPosition(
                        foundationLeft + (targetIndex >> 4) * (cardWidth + foundationSpacing),
                        marginY + 10);

                animSteps = 16;
                stepIndex = 16;
                break;

            case 35:
                // Maps gameVariant 9..12 onto gameCounts[0..3].
                gameCounts[gameVariant - 9]++;
                screenDirty = 1;
                break;

            case 53:
                stepIndex = 6;
                animSteps = 6;
                break;

            default:
                break;
        }

        currentScreen = command;
    }

    /**
     * Draws an arrow frame bottom-aligned at y 319, 4 pixels in from the left edge or flush to x
     * 236 on the right. Frame -1 means draw nothing.
     */
    public static final void drawSoftKey(int frame, boolean leftSide) {

        if (frame == -1) {
            return;
        }

        int x;
        if (!leftSide) {
            x = 236 - arrowsSheet.getFrameWidth(frame);
        } else {
            x = 4;
        }

        int y = 319 - arrowsSheet.getFrameHeight(frame);
        arrowsSheet.drawFrameImage(displayGraphics, frame, x, y, 0);
    }

    /**
     * The % 1 always yields 0, matching the single row of moveRecords, and undoCount is capped at
     * 1, so only the latest move can be undone.
     */
    public static final void commitMove() {
        moveSlot = ++moveSlot % 1;

        if (++undoCount > 1) {
            undoCount = 1;
        }

        // Re-enables undo for the move just recorded and forgets any reveal from the previous one.
        undoLocked = false;
        cardRevealed = false;
    }

    /**
     * Undoes the recorded move at most once: undoLocked stays set until commitMove records a
     * new move. A reveal is restored before the cards are moved back.
     */
    public static final void undoMove() {
        if (undoCount != 0 && !undoLocked) {
            undoCount--;

            if (--moveSlot < 0) {
                moveSlot = 0;
            }

            undoPending = true;
            undoLocked = true;

            // the move turned a card face up: mark it again on its column
            if (cardRevealed) {
                // Guards against a target that is not a tableau column, such as a foundation or
                // stock code, and against an empty column.
                if (moveRecords[moveSlot][0] < columnCount
                        && pileCounts[moveRecords[moveSlot][0]] > 0) {
                    tableauCards[moveRecords[moveSlot][0]][pileCounts[moveRecords[moveSlot][0]] - 1][0] = 1;
                    repaintPile = moveRecords[moveSlot][0];
                }

                cardRevealed = false;
            }

            if (gameVariant == 12 && pickedCount != 0) {
                clearSelection(lastSelected[0]);
            }

            // Replays the recorded move in reverse by passing the target as source and the source
            // as target, with the same card count.
            moveCards(moveRecords[moveSlot][1], moveRecords[moveSlot][0], moveRecords[moveSlot][2]);
            return;
        }
    }

    // loads resources one step at a time, counting stepIndex down from animSteps
    public static final void loadStep() {
        // Each stage runs when stepIndex equals animSteps minus the stage number, so stages must
        // be visited in order. Stage 0 allocates the offscreen image and small arrays; stage 1
        // allocates board arrays and the small font; stage 2 loads the middle font and layout;
        // stage 3 loads arrow sprites; stage 5 reads the table; stage 6 finishes.
        if (stepIndex == animSteps) {
            background = Image.createImage(240, 320);
            offscreenGraphics = background.getGraphics();
            savedCards = new int[52];
            pileLocked = new boolean[4];
            unlocked = new boolean[4];
            unlocked[0] = true;
            gameCounts = new int[4];
            pileTops = new int[4];
            cardOrder = new int[6];
        } else if (stepIndex == animSteps - 1) {
            foundationCards = new int[4][13][2];
            tableauCards = new int[8][21][2];
            cardOffsets = new int[8];
            columnDepth = new int[8];
            columnRuns = new int[8];
            removedCards = new int[52];
            deckCards = new int[52][2];
            freeCells = new int[4][2];
            lastSelected = new int[2];
            pileCounts = new int[8];
            foundationCounts = new int[4];
            moveRecords = new int[1][3];
            pileX = new int[2];
            pileY = new int[2];
            animX = new int[2];
            animY = new int[2];
            stepX = new int[2];
            stepY = new int[2];
            // panelSprites is not created here, so it must already exist before this stage runs.
            fontSheet.createImages();
            fontSmall = new SpriteSheet("/NormeTra/font_small_7.bsprite");
            fontSmall.createImages();
            fontSmall.setLineSpacing(4);
        } else if (stepIndex == animSteps - 2) {
            fontMiddle = new SpriteSheet("/NormeTra/font_middle.bsprite");
            fontMiddle.setLineSpacing(4);
            fontMiddle.createImages();
            initLayout(true);
        } else if (stepIndex == animSteps - 3) {
            bigArrowSheet = new SpriteSheet();
            bigArrowSheet.load("/NormeTra/big_arrows.bsprite", true, false);
            bigArrowSheet.createImages();
            arrowsSheet = new SpriteSheet();
            arrowsSheet.load("/NormeTra/arrows.bsprite", true, false);
            arrowsSheet.createImages();
            stopSheet = new SpriteSheet();
            stopSheet.load("/NormeTra/selectgame_items.bsprite", true, false);
            stopSheet.createImages();
            cardAvailable = new boolean[52];
        } else if (stepIndex == animSteps - 4) {
            dragCards = new int[14];
        } else if (stepIndex == animSteps - 5) {
            blinkTick = 0;
            cosineTable = new short[181];
            byte[] bytes = null;

            try {
                // Reads 362 bytes, two per table entry, one byte at a time.
                InputStream cosinStream = midlet.getClass().getResourceAsStream("/NormeTra/cosin.bin");
                bytes = new byte[cosineTable.length * 2];

                for (int i = 0; i < cosineTable.length * 2; i++) {
                    bytes[i] = (byte) cosinStream.read();
                }

                cosinStream.close();
            } catch (Exception e) {
            }

            // little-endian 16-bit values
            for (int i = 0; i <= 180; i++) {
                // For example, bytes 0x34 then 0x12 combine to 0x1234.
                cosineTable[i] = (short) ((bytes[2 * i + 1] & 0xff) << 8 | bytes[2 * i] & 0xff);
            }
        } else if (stepIndex == animSteps - 6) {
            setOptionFlags(3);
            dealMode = 1;
            finishLoading();
        }
    }

    /**
     * Fills the whole screen with the theme colour, then paints the layout's own frame at (120,
     * 123) and frame 4 at (120, 173).
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColors[tableIndex]);
        graphics.fillRect(0, 0, 240, 320);
        // Screen 61 shows before loadGameData has loaded the sheet.
        if (backgroundSheet != null) {
            backgroundSheet.drawFrame(graphics, gameVariant - 9, 120, 123, 0, 0, 0);
            backgroundSheet.drawFrame(graphics, 4, 120, 173, 0, 0, 0);
        }
    }

    /**
     * Keeps piles on the offscreen image between frames. A full redraw happens when redrawBoard is
     * set, and otherwise only repaintPile is repainted. The image is then copied to the display with
     * anchor 20 (TOP|LEFT). The hint and overlay are drawn on the display after the copy, so they
     * are repainted every frame and never stored offscreen.
     */
    public static final void paintFrame() {
        if (backgroundDirty == 1 || redrawBoard) {
            offscreenGraphics.setClip(0, 0, 240, 320);
            drawBackground(offscreenGraphics);
            backgroundDirty = 0;
        }

        if (redrawBoard) {
            if (gameVariant == 12) {
                for (int i = 0; i < columnCount; i++) {
                    drawTableau(i);
                }
                drawRemovedPile();
            } else {
                for (int i = 0; i < columnCount; i++) {
                    drawColumn(i);
                }
                for (int i = 0; i < 4; i++) {
                    drawFoundation(i);
                }
            }

            // Layout 11 draws free cells in place of the stock.
            if (gameVariant != 11) {
                drawWaste();
            } else {
                for (int i = 0; i < 4; i++) {
                    drawFreeCell(i);
                }
            }

            redrawBoard = false;
        } else if (repaintPile != -1) {
            // only redraw the pile that changed
            if (repaintPile < columnCount) {
                if (gameVariant == 12) {
                    drawTableau(repaintPile);
                } else {
                    drawColumn(repaintPile);
                }
            } else if (repaintPile >= 8 && repaintPile < 72) {
                // Foundation codes step by 16, so for example 40 >> 4 redraws foundation 2.
                drawFoundation(repaintPile >> 4);
            } else if (repaintPile == 72) {
                drawWaste();
            } else if (repaintPile == 80) {
                drawRemovedPile();
            } else if (repaintPile >= 74) {
                drawFreeCell(repaintPile - 74);
            }

            repaintPile = -1;
        }

        if (scoreBarDirty == 1 && currentScreen != 25 && currentScreen != 3 && currentScreen != 42 && !tutorialMode) {
            drawScoreBar(0);
        }

        offscreenGraphics.setClip(0, 0, 240, 320);
        arrowsSheet.drawFrame(offscreenGraphics, 5, 234, 312, 0, 0, 0);
        displayGraphics.drawImage(background, 0, 0, 20);

        if (!tutorialMode && (optionFlags & 1) != 0) {
            drawCroupier();
        }

        if (currentScreen != 25) {
            drawCursor();
        }
    }

    /**
     * Maps a card code to a sprite frame. The low four bits give the offset within a block. Bit
     * 0x10 adds 30 and a clear bit 0x20 adds 13, and layout 11 shifts everything by 56. For
     * example, code 0x05 gives frame 18 and 0x35 gives 35. Highlighting switches to palette 1.
     */
    public static final void drawCardFace(Graphics graphics, int card, int x, int y, boolean highlighted) {
        int frame = 0;

        if (gameVariant == 11) {
            frame += 56;
        } else {
            frame += 0;
        }

        // card code 13 is drawn with the current theme's frame
        if (card == 13) {
            cardSheet.setPalette(0);

            if (gameVariant == 11) {
                // 82 is 26 plus the 56-frame layout-11 shift, so both branches pick the same
                // themed frame within their block.
                cardSheet.drawFrame(graphics, 82 + tableIndex, x, y, 0, 0, 0);
            } else {
                cardSheet.drawFrame(graphics, 26 + tableIndex, x, y, 0, 0, 0);
            }
            return;
        }

        int cardFrame;
        if ((card & 0x10) >> 4 == 0) {
            if ((card & 0x20) == 0) {
                frame += 13;
            }
            cardFrame = frame + (card & 0xf);
        } else {
            frame += 30;

            if ((card & 0x20) == 0) {
                frame += 13;
            }
            cardFrame = frame + (card & 0xf);
        }

        if (highlighted) {
            cardSheet.setPalette(1);
        } else {
            cardSheet.setPalette(0);
        }

        cardSheet.drawFrame(graphics, cardFrame, x, y, 0, 0, 0);
    }

    /**
     * Plays croupierPlayer until it finishes, then, for states 0, 1 and 5, switches to state 2 and
     * shows softkey frame 2 at the bottom edge. State 3 holds an animated softkey frame after
     * finishing and always paints bannerPlayer. Called only when not paused, so setCroupierState(2)
     * here is never dropped.
     */
    public static final void drawCroupier() {
        displayGraphics.setClip(0, 0, 240, 320);

        if (croupierState != 1 && croupierState != 0) {
            if (croupierState == 5) {
                if (croupierPlayer.isSequenceDone()) {
                    setCroupierState(2);
                    croupierSheet.drawFrame(displayGraphics, 2, 0, 320, 0, 0, 0);
                } else {
                    croupierPlayer.render(displayGraphics);
                }
            } else if (croupierState == 3) {
                if (croupierPlayer.isSequenceDone()) {
                    croupierSheet.drawPiece(displayGraphics, 4, 2, 0, 320, 0, 0, 0);
                } else {
                    croupierPlayer.render(displayGraphics);
                }

                sleepSprite.render(displayGraphics);
            } else {
                croupierPlayer.render(displayGraphics);
            }
        } else if (croupierPlayer.isSequenceDone()) {
            setCroupierState(2);
            croupierSheet.drawFrame(displayGraphics, 2, 0, 320, 0, 0, 0);
        } else {
            croupierPlayer.render(displayGraphics);
        }
    }

/*
 * Paints every frame of a 240x320 full-screen card game canvas and handles its keys, menus and
 * trial timer. drawScreen clears displayGraphics to black and then picks a layout from menuId (the
 * menu id), dealMode and cursor. Menu labels come from menuLabelIds, item ranges from menuRanges,
 * and toggle text from optionFlags bits. Lock-screen art is drawn into offscreenGraphics only when
 * lockScreenDirty is set, and rt is copied into displayGraphics on every frame. Key codes pass through
 * a two-slot synchronized queue, and persistentScreens decides per currentScreen whether pending
 * keys are consumed one at a time or all dropped after the first.
 */

/**
 * Game canvas: draws the menus and the lock screen, keeps the key queue and the trial timer.
 */

    /**
     * Two top-level paths: menuId 1 is the animated lock screen, and every other value draws a
     * menu over the rt image. Menu paths keep a five-row (or two-row) window around the selection
     * in scrollOffset. Both paths set soft-key items through drawSoftKey, and the menu path ends
     * by clearing screenDirty and animDirection.
     */
    public static final void drawScreen() {
        displayGraphics.setColor(0, 0, 0);
        displayGraphics.fillRect(0, 0, 240, 320);
        // The lock screen draws its static art once into offscreenGraphics and then copies rt on
        // every frame, so only the blinking label and side arrows are repainted.
        if (menuId == 1) {
            offscreenGraphics.setClip(0, 0, 240, 320);
            if (lockScreenDirty) {
                offscreenGraphics.setColor(2228304);
                offscreenGraphics.fillRect(0, 0, 240, 320);
            }

            // While the dialog sequence plays it is rendered each frame and lockScreenDirty stays
            // true, so the static panel is drawn once the sequence has finished.
            if (!selectPlayer.isSequenceDone()) {
                selectPlayer.render(offscreenGraphics);
                lockScreenDirty = true;
            } else if (lockScreenDirty) {
                // Cleared first so the panel below is drawn only once per invalidation.
                lockScreenDirty = false;
                selectSheet.drawPiece(offscreenGraphics, 0, 2, 93, 25, 0, 0, 0);
                selectSheet.drawFrame(offscreenGraphics, 3 + menuItem - 9, 52, 38, 0, 0, 0);
                // blinkTick % 10 * 2 >= 10 holds when blinkTick % 10 is 5 to 9, which gives half
                // of every ten ticks; for example, 17 gives 14 and draws the label, and 13 gives 6
                // and skips it.
                if (menuItem != 9 && blinkTick % 10 * 2 >= 10) {
                    fontSheet.setPalette(2);
                    fontSheet.drawText(displayGraphics, LOCK_LABELS[languageIndex], 120, 175, 3);
                }

                fontSheet.setPalette(0);
                // Title label id is 120 + cursor - 9, so cursor 9 shows label 120 and cursor 10
                // shows label 121.
                fontSheet.drawText(offscreenGraphics, labels[120 + menuItem - 9].toUpperCase(), 120, 200, 3);
                // Subtraction binds before the shift, so with SpriteSheet.textWidth 100 this is
                // (140 >> 1) - 3 = 67, the x where the frame's top edge stops short of the title.
                int lineStart = (240 - SpriteSheet.textWidth >> 1) - 3;
                screenDirty = 0;
                arrowDirection = 0;
                int lockIndex = menuItem - 9;
                int lockWidth = stopSheet.getFrameWidth(lockIndex);
                // Centred horizontally: a frame 80 wide lands at (240 - 80) >> 1 = 80.
                stopSheet.drawFrameImage(offscreenGraphics, lockIndex, 240 - lockWidth >> 1, 135, 0);
                offscreenGraphics.setColor(5416447);
                // Traces a box from y 200 to 260 with 5-pixel chamfered corners; the top edge runs
                // in two pieces from lineStart and from 240 - lineStart + 1, which leaves a gap
                // around the title text.
                offscreenGraphics.drawLine(lineStart, 200, 23, 200);
                offscreenGraphics.drawLine(23, 200, 18, 205);
                offscreenGraphics.drawLine(18, 205, 18, 255);
                offscreenGraphics.drawLine(18, 255, 23, 260);
                offscreenGraphics.drawLine(23, 260, 217, 260);
                offscreenGraphics.drawLine(217, 260, 222, 255);
                offscreenGraphics.drawLine(222, 255, 222, 205);
                offscreenGraphics.drawLine(222, 205, 217, 200);
                offscreenGraphics.drawLine(217, 200, 240 - lineStart + 1, 200);
                fontSheet.setPalette(0);
                // Body text uses label id 141 + cursor - 9 and is pushed down by half the font
                // line spacing, plus one pixel.
                fontSheet.drawTextBlock(offscreenGraphics, labels[141 + menuItem - 9].toUpperCase(), 120, 230 + (fontSheet.getLineSpacing() >> 1) + 1, 3);
            }

            // rt is copied before the blinking label so that the label sits on top of the cached
            // art.
            displayGraphics.drawImage(background, 0, 0, 0);
            if (menuItem != 9 && blinkTick % 10 * 2 >= 10) {
                fontSheet.setPalette(2);
                fontSheet.drawText(displayGraphics, LOCK_LABELS[languageIndex], 120, 175, 3);
            }

            displayGraphics.setColor(0);
            // Side arrow frames 0 and 1 sit at x 4 and x 236 on row 135.
            arrowsSheet.drawFrame(displayGraphics, 0, 4, 135, 0, 0, 0);
            arrowsSheet.drawFrame(displayGraphics, 1, 236, 135, 0, 0, 0);
            if (menuItem == 9) {
                drawSoftKey(6, true);
            }

            // Every 100 frames the lock screen returns cursor to 9 and empties the queue before
            // queueing key code 53, so the next pollKey returns that code first.
            ++frameCounter;
            if (frameCounter % 100 == 0) {
                menuItem = 9;
                clearKeys();
                queueKey(53);
            }
        } else {
            displayGraphics.setClip(0, 0, 240, 320);
            // dealMode 1 always draws the tall 160x112 panel over rt, whatever menu is active.
            if (dealMode == 1) {
                displayGraphics.drawImage(background, 0, 0, 20);
                drawPanel(40, 120, 160, 112, true);
            } else {
                displayGraphics.setClip(0, 0, 240, 320);
                displayGraphics.drawImage(background, 0, 0, 20);
                // Menus 0 and 2 to 6 get a panel: menu 2 gets the short 64-high one and the others
                // the 112-high one. Any other menu id gets the board frame instead.
                if (menuId != 0 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 2 && menuId != 5) {
                    menuSheet.drawFrame(displayGraphics, 0, 0, 320, 0, 0, 0);
                } else if (menuId == 2) {
                    drawPanel(40, 120, 160, 64, true);
                } else {
                    drawPanel(40, 120, 160, 112, true);
                }
            }

            displayGraphics.setColor(-1);
            // Message pager: the text is labels[99 + messageIndex], the left arrow is hidden on
            // page 0 and the right arrow on page 5.
            if (menuId == 9) {
                int left = 5;
                drawPanel(left, 70, 230, 200);
                fontSheet.drawTextBlock(displayGraphics, labels[99 + messageIndex], 120, 170, 3);
                if (messageIndex != 0) {
                    arrowsSheet.drawFrame(displayGraphics, 0, left + 2, 240, 0, 0, 0);
                }

                if (messageIndex != 5) {
                    arrowsSheet.drawFrame(displayGraphics, 1, left + 230 - 2, 240, 0, 0, 0);
                }

                drawSoftKey(4, false);
                drawSoftKey(-1, true);
            } else if (menuId == 0) {
                // Keeps the selection on the third of five rows where it can. With menu 0 ({0,8},
                // span 8), selection 0 or 1 gives offset 0, 2 to 5 give selection - 2, and 6 to 8
                // give 8 - 5 + 1 = 4, which shows rows 4 to 8.
                selectedIndex = menuItem - menuRanges[menuId][0];
                if (selectedIndex < 2) {
                    scrollOffset = 0;
                } else if (selectedIndex < menuRanges[menuId][1] - menuRanges[menuId][0] - 2) {
                    scrollOffset = selectedIndex - 2;
                } else {
                    scrollOffset = menuRanges[menuId][1] - menuRanges[menuId][0] - 5 + 1;
                }

                // The header uses the same half-cycle blink as the lock label, and its escape
                // sequences are replaced with accented letters first.
                if (blinkTick % 10 * 2 >= 10) {
                    displayGraphics.setClip(0, 0, 240, 320);
                    fontSheet.setPalette(0);
                    fontSheet.drawText(displayGraphics, unescapeText(labels[166]).toUpperCase(), 120, 95, 17);
                }

                // enabledFlags has a row only for menu 0, which this branch alone reads; disabled
                // rows are drawn with palette 1.
                for (int item = scrollOffset; item < scrollOffset + 5; ++item) {
                    if (item == selectedIndex) {
                        if (!enabledFlags[menuId][item]) {
                            fontSheet.setPalette(1);
                        } else {
                            fontSheet.setPalette(0);
                        }

                        // The bar is filled before the row text so that the text stays visible
                        // over it.
                        drawHighlightBar(displayGraphics, 120, 136, 16, item - scrollOffset);
                    } else if (!enabledFlags[menuId][item]) {
                        fontSheet.setPalette(1);
                    } else {
                        fontSheet.setPalette(0);
                    }

                    fontSheet.drawText(displayGraphics, labels[menuLabelIds[menuId][item]].toUpperCase(), 120, 120 + (item - scrollOffset) * 16 + 16 + 8, 3);
                }

                displayGraphics.setColor(0);
                drawSoftKey(6, true);
                drawSoftKey(-1, false);
            } else {
                int centerX = 120;
                int top = 136;
                if (menuId == 2 || menuId == 4) {
                    top = 136;
                }

                // Options menu: in an active game (dealMode 0) the labels come from row 7, and any
                // position above 3 is clamped to 4 so the last row stays in reach.
                if (menuId == 3) {
                    if (dealMode == 0) {
                        menuSheet.drawFrame(displayGraphics, 0, 0, 320, 0, 0, 0);
                    }

                    int menu = menuId;
                    scrollOffset = 0;
                    int optionPos = menuItem - menuRanges[menuId][0];
                    if (dealMode == 0) {
                        menu = 7;
                        if (optionPos > 3) {
                            optionPos = 4;
                        }
                    }

                    if (optionPos > 1 && optionPos < menuRanges[menu][1] - menuRanges[menu][0] - 2) {
                        scrollOffset = optionPos - 2;
                    } else if (optionPos < 2) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = menuRanges[menu][1] - menuRanges[menu][0] - 5 + 1;
                    }

                    for (int item = scrollOffset; item < scrollOffset + 5; ++item) {
                        if (item == optionPos) {
                            fontSheet.setPalette(0);
                            drawHighlightBar(displayGraphics, centerX, top, 16, item - scrollOffset);
                        } else {
                            fontSheet.setPalette(0);
                        }

                        // Rows 0 to 3 are toggles that append labels[36] when their optionFlags
                        // bit (16, 2, 1, 64) is set and labels[37] when it is not. Rows 4 to 6 are
                        // plain labels, and higher rows draw nothing.
                        switch (item) {
                            case 0:
                                fontSheet.drawText(displayGraphics, (new StringBuffer()).append(labels[menuLabelIds[menu][0]].toUpperCase()).append(" ").append(((optionFlags & 16) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 1:
                                fontSheet.drawText(displayGraphics, (new StringBuffer()).append(labels[menuLabelIds[menu][1]].toUpperCase()).append(" ").append(((optionFlags & 2) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 2:
                                fontSheet.drawText(displayGraphics, (new StringBuffer()).append(labels[menuLabelIds[menu][2]].toUpperCase()).append(" ").append(((optionFlags & 1) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 3:
                                fontSheet.drawText(displayGraphics, (new StringBuffer()).append(labels[menuLabelIds[menu][3]].toUpperCase()).append(" ").append(((optionFlags & 64) != 0 ? labels[36] : labels[37]).toUpperCase()).toString(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                fontSheet.drawText(displayGraphics, labels[menuLabelIds[menu][item]].toUpperCase(), centerX, top + (item - scrollOffset) * 16 + 8, 3);
                                break;
                            default:
                                break;
                        }
                    }

                    drawSoftKey(4, false);
                    drawSoftKey(6, true);
                } else {
                    displayGraphics.setClip(0, 0, 240, 320);
                    // During a game, menus 2 to 6 are drawn over the board frame, and every one
                    // except the pause menu also resets the soft-key items here.
                    if (dealMode == 0 && (menuId == 2 || menuId == 4 || menuId == 5 || menuId == 3 || menuId == 6)) {
                        menuSheet.drawFrame(displayGraphics, 0, 0, 320, 0, 0, 0);
                        if (menuId != 2) {
                            drawSoftKey(4, false);
                            drawSoftKey(-1, true);
                        }
                    }

                    scrollOffset = 0;
                    int itemPos = menuItem - menuRanges[menuId][0];
                    if (itemPos > 1 && itemPos < menuRanges[menuId][1] - menuRanges[menuId][0] - 2) {
                        scrollOffset = itemPos - 2;
                    } else if (itemPos < 2) {
                        scrollOffset = 0;
                    } else {
                        // Menus 2 and 4 show two rows, so their last window starts at span - 1.
                        // For example, menu 4 ({20,23}, span 3) at position 2 or 3 gets offset 2,
                        // which shows rows 2 and 3.
                        scrollOffset = menuRanges[menuId][1] - menuRanges[menuId][0] - 5 + 1;
                        if (menuId == 2 || menuId == 4) {
                            scrollOffset = menuRanges[menuId][1] - menuRanges[menuId][0] - 2 + 1;
                        }
                    }

                    // Must match the window sizes used above: menus 2, 4 and 5 show two rows, and
                    // all others show five.
                    int visibleItems;
                    if (menuId == 5) {
                        visibleItems = 2;
                    } else if (menuId != 2 && menuId != 4) {
                        visibleItems = 5;
                    } else {
                        visibleItems = 2;
                    }

                    // The pause menu draws a fixed localised title instead of a list. The
                    // highlight bar uses scrollOffset as its row, starting at y 142.
                    if (menuId == 2) {
                        fontSheet.setPalette(0);
                        drawHighlightBar(displayGraphics, centerX, 142, 16, scrollOffset);
                        switch (languageIndex) {
                            case 0:
                                fontSheet.drawText(displayGraphics, "PAUSE", centerX, 150, 3);
                                break;
                            case 1:
                                fontSheet.drawText(displayGraphics, "EN PAUSE", centerX, 150, 3);
                                break;
                            case 2:
                                fontSheet.drawText(displayGraphics, "PAUSE", centerX, 150, 3);
                                break;
                            case 3:
                                fontSheet.drawText(displayGraphics, "PAUSA", centerX, 150, 3);
                                break;
                            case 4:
                                fontSheet.drawText(displayGraphics, "PAUSA", centerX, 150, 3);
                                break;
                            default:
                                break;
                        }
                    } else {
                        for (int item = scrollOffset; item < scrollOffset + visibleItems; ++item) {
                            if (item == itemPos) {
                                fontSheet.setPalette(0);
                                drawHighlightBar(displayGraphics, centerX, top, 16, item - scrollOffset);
                            } else {
                                fontSheet.setPalette(0);
                            }

                            fontSheet.drawText(displayGraphics, labels[menuLabelIds[menuId][item]], centerX, top + (item - scrollOffset) * 16 + 8, 3);
                        }
                    }

                    displayGraphics.setColor(0);
                    if (menuId == 2) {
                        // The two pause-menu labels go to the bottom corners; 20 and 24 are the
                        // MIDP TOP|LEFT and TOP|RIGHT anchor values.
                        fontSheet.drawText(displayGraphics, labels[menuLabelIds[menuId][0]], 3, 304, 20);
                        fontSheet.drawText(displayGraphics, labels[menuLabelIds[menuId][1]], 237, 304, 24);
                    } else {
                        drawSoftKey(6, true);
                    }

                    if (menuId == 4) {
                        drawSoftKey(4, false);
                    }
                }
            }

            // Cleared only after a full menu draw, so a show or hide notification that sets
            // screenDirty causes at least one complete redraw.
            screenDirty = 0;
            arrowDirection = 0;
        }

    }

    /**
     * The bar is always 158 wide, centred on centerX, and always 16 high; rowHeight only sets the
     * step between rows, so row 2 with top 136 starts at y 168.
     */
    static final void drawHighlightBar(Graphics g, int centerX, int top, int rowHeight, int row) {
        g.setColor(9, 9, 51);
        g.fillRect(centerX - 79, top + row * rowHeight, 158, 16);
    }


    /**
     * Redraws only the bottom strip (y 296, 21 high) of offscreenGraphics. When option bit 8 is
     * set it shows a scaled score against the cardX target at x 100. The raw score is always drawn
     * right-aligned near x 213, and scoreBarDirty is reset afterwards.
     */
    public static final void drawScoreBar(int mode) {
        offscreenGraphics.setClip(0, 296, 240, 21);
        drawBackground(offscreenGraphics);
        // Divides by a gap factor times a power of ten; for example, score 1200 with scoreLevel 2
        // (gap 5) and digitCount 1 gives 1200 / 50 = 24.
        int scaled = currentScore / (gaps[scoreLevel] * power(10, tableIndex));
        if ((optionFlags & 8) != 0) {
            if (scaled < dealCount) {
                fontSheet.setPalette(0);
            } else {
                if (scaled != dealCount) {
                    fontSheet.setPalette(0);
                } else {
                    fontSheet.setPalette(0);
                }
            }

            fontSheet.drawText(offscreenGraphics, "" + scaled, 100, 306, 10);
        } else {
            fontSheet.setPalette(0);
        }

        if (mode == 0) {
            fontSheet.setPalette(mode);
        }

        fontSheet.drawText(offscreenGraphics, "" + currentScore, 213, 306, 10);
        if ((optionFlags & 8) != 0) {
            fontSheet.setPalette(0);
            fontSheet.drawText(offscreenGraphics, "/" + dealCount, 100, 306, 6);
        }

        scoreBarDirty = 0;
    }

    /**
     * Draws nothing when selectedCardValue returns a negative value. Otherwise it positions an icon
     * near pointerX and pointerY and draws either frame 18 (idleFrames 15, which also sets
     * pointerShown) or a background frame with a rank and suit pair decoded from the state bits.
     */
    public static final void drawZoomCard() {
        int cardState = selectedCardValue();
        if (cardState >= 0) {
            int rankBase = 5;
            int suitFrame = 0;
            int flip = 0;
            int x = pointerX + 10;
            int y = pointerY + 24;
            if (cardsHeld != 0) {
                x += 5;
                y += 10;
            }

            boolean fitsRight;
            // Past x 187 the background frame is mirrored with flip bit 1, and the rank and suit
            // are moved 53 pixels left to sit on the mirrored side.
            if (x <= 187) {
                fitsRight = true;
            } else {
                flip |= 1;
                fitsRight = false;
                if (cardsHeld != 0) {
                    x -= 10;
                }
            }

            if (idleFrames == 15) {
                iconSheet.drawFrame(displayGraphics, 18, x, y, flip, 0, 0);
                pointerShown = 1;
            } else {
                if (fitsRight) {
                    iconSheet.drawFrame(displayGraphics, 0, x, y, flip, 0, 0);
                } else {
                    iconSheet.drawFrame(displayGraphics, 0, x, y, flip, 0, 0);
                    x -= 53;
                }

                int rankFrame;
                // Bit 4 picks the palette, bit 5 the suit frame, bits 0-3 the rank
                if ((cardState & 16) >> 4 == 0) {
                    if ((cardState & 32) == 0) {
                        suitFrame = 1;
                    } else {
                        suitFrame = 3;
                    }

                    rankFrame = rankBase + (cardState & 15);
                    iconSheet.paletteIndex = 1;
                } else {
                    if ((cardState & 32) == 0) {
                        suitFrame = 4;
                    } else {
                        suitFrame = 2;
                    }

                    rankFrame = rankBase + (cardState & 15);
                    iconSheet.paletteIndex = 0;
                }

                // The rank frame ends up as rank + 3, except that rank 1 gives 4, which is moved
                // to frame 17; for example, rank 10 uses frame 13.
                rankFrame -= 2;
                if (rankFrame == 4) {
                    rankFrame += 13;
                }

                iconSheet.drawFrame(displayGraphics, rankFrame, x + 2, y + 16, 0, 0, 0);
                iconSheet.drawFrame(displayGraphics, suitFrame, x + 27, y + 16, 0, 0, 0);
            }
        }

    }

    /**
     * Loads the logo once from cMIDlet.logoImagePath. A failed load is ignored and leaves
     * logoImage null, so the load is tried again on the next call. Anchor 17 is HCENTER|TOP, which
     * centres the image at x 120.
     */
    public static final void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (logoImage == null) {
            try {
                logoImage = Image.createImage(cMIDlet.logoImagePath);
            } catch (Exception e) {
            }
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 120, 25, 17);
    }

    /**
     * Charges only the wall-clock time between calls while timerActive is set; when the timer is
     * inactive it just records the time, so paused periods are not deducted. For example, 5000 ms
     * left, last update at 1000 and now at 1300 leaves 4700. Going below zero marks the trial
     * expired and shuts the app down.
     */
    private final void updateTimer() {
        if (timerActive) {
            long now = System.currentTimeMillis();
            cMIDlet.scoreSolitaire = (int)((long)cMIDlet.scoreSolitaire - (now - elapsedTime));
            elapsedTime = now;
            if (cMIDlet.scoreSolitaire < 0) {
                timeUp = true;
                timerActive = false;
                cMIDlet.showExtra = true;
                SolitaireApp.shutdown(true);
            }
        } else {
            elapsedTime = System.currentTimeMillis();
        }

    }

    /**
     * Rescans from the start after each replacement until no occurrence remains, building a new
     * string on each pass.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        int targetLength;
        for(int index = text.indexOf(target); index != -1; index = text.indexOf(target)) {
            targetLength = target.length();
            text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + targetLength)).toString();
        }

        return text;
    }

    /** Replaces the escape sequences used in the text table with accented characters */
    public static final String unescapeText(String text) {
        text = replaceAll(text, "/e", "é");
        text = replaceAll(text, "/!", "¡");
        // The Java literal holds a backslash followed by /u, so the sequence replaced here is
        // three characters long.
        text = replaceAll(text, "\\/u", "ü");
        return text;
    }


    /**
     * Multiplies in a loop, so an exponent of zero or below returns 1; there is no overflow check.
     */
    public static final int power(int base, int exponent) {
        int result = 1;

        for(int i = 0; i < exponent; ++i) {
            result *= base;
        }

        return result;
    }

    /**
     * The two-slot key queue is allocated before the thread starts and before the canvas becomes
     * current, so key events that arrive right away have storage.
     */
    public SolitaireCanvas() {
        super(false);
        this.setFullScreenMode(true);
        keyQueue = new int[2];
        (new Thread(this)).start();
        Display.getDisplay(SolitaireApp.midlet).setCurrent(this);
    }

    /**
     * Does nothing once SolitaireApp.initialized is set. Before that it repaints on each call, and
     * the first call made while isShown is true marks the app initialized, makes this canvas
     * current and attaches the app.
     */
    public final void refreshDisplay() {
        if (!SolitaireApp.initialized) {
            if (isShown) {
                SolitaireApp.initialized = true;
                Display.getDisplay(SolitaireApp.midlet).setCurrent(this);
                init(SolitaireApp.instance);
            }

            this.repaint();
        }
    }

    public final void allowRedraw() {
        isShown = true;
    }

    /**
     * Clears keys pressed before the canvas became visible, so they are not replayed, and sets
     * screenDirty to force a full redraw.
     */
    protected final void showNotify() {
        menuSelection = noScreen;
        clearKeys();
        isShown = false;
        screenDirty = 1;
    }

    /** Public so that cMIDlet.pauseApp pauses the game the same way. */
    public final void hideNotify() {
        menuSelection = noScreen;
        stopSound();
        // In an active game, on any screen other than the listed ones, it saves screen, step and
        // game, and the next frame opens the pause menu: menuId 2 with cursor 13, which is
        // menuRanges[2][0], its first item.
        if (dealMode == 0 && currentScreen != 11 && currentScreen != 12 && currentScreen != 30 && currentScreen != 3 && currentScreen != 43 && currentScreen != 44 && currentScreen != 15 && currentScreen != 35) {
            returnState = currentScreen;
            savedStep = stepIndex;
            pendingPause = true;
            // Cards held in play go back to their pile first, so that the save holds all 52; the
            // pointer stays on its pile.
            if (cardsHeld != 0 && currentScreen == 2) {
                targetIndex = homePile;
                validateMove();
                stepIndex = 2;
                dropCard();
                setCurrentPile(pointerPile);
            }
            storeGame(true);
            menuId = 2;
            menuItem = 13;
            screenDirty = 1;
        }

        clearKeys();
        isShown = true;
    }

    /**
     * Reads an unsigned 16-bit little-endian value. The 0xff masks stop sign extension, so bytes
     * {0x34, 0x12} give 0x1234.
     */
    public static final int readShortLE(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    public static final int readShortLEAt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Returns -9999 when the queue is empty. Otherwise it returns the oldest key and then shifts
     * or clears the queue according to persistentScreens for the current screen.
     */
    public static final synchronized int pollKey() {
        if (keyCount > 0) {
            int key = keyQueue[0];
            if (persistentScreens[currentScreen]) {
                for(int i = 1; i < keyCount; ++i) {
                    keyQueue[i - 1] = keyQueue[i];
                }

                if (keyCount > 0) {
                    --keyCount;
                }
            } else {
                keyCount = 0;
            }

            return key;
        } else {
            return -9999;
        }
    }

    public static final synchronized boolean hasKeys() {
        return keyCount > 0;
    }

    public static final synchronized void clearKeys() {
        keyCount = 0;
    }

    /**
     * When two keys are already pending, further key codes are silently dropped.
     */
    public static final synchronized void queueKey(int keyCode) {
        if (keyCount < 2) {
            keyQueue[keyCount] = keyCode;
            ++keyCount;
        }
    }

    /**
     * Left empty, so holding a key produces only the single keyPressed event.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        queueKey(keyCode);
        overlayTicks = 0;
    }

    /**
     * Stops sound and clears the menu selection before asking the platform to open
     * cMIDlet.platformUrl; any exception from the request is ignored.
     */
    private static final void openPlatformUrl() {
        String url = cMIDlet.platformUrl;
        menuSelection = noScreen;
        stopSound();
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }

    }

    /**
     * Board commands from the keys: 1 and 2 move the pointer one pile left or right, 3 from the
     * top row down to the columns, 7 and 8 up to the top row (7 with one card held). 4 undoes the
     * last move, 5 puts the pointer on the stock and 6 draws from it.
     */
    public static final void runCommand(int command) {
        // The top row holds the free cells and foundations in layout 11, else the stock, the
        // waste (both code 72, told apart by dealPhase) and the foundations the layout has.
        int slots = gameVariant == 11 ? 8 : gameVariant == 9 ? 6 : 2;
        int slot;
        if (pointerPile == 72) slot = dealPhase == 1 ? 0 : 1;
        else if (pointerPile >= 74) slot = pointerPile - 74;
        else slot = (gameVariant == 11 ? 4 : 2) + (pointerPile >> 4);
        int pile = pointerPile;
        switch (command) {
            case 1:
            case 2:
                if (pointerPile < columnCount) {
                    pile = (pointerPile + (command == 1 ? columnCount - 1 : 1)) % columnCount;
                } else {
                    slot = (slot + (command == 1 ? slots - 1 : 1)) % slots;
                    pile = -1;
                }
                break;
            case 3:
                if (pointerPile >= columnCount) pile = slot * columnCount / slots;
                break;
            case 7:
            case 8:
                if (pointerPile < columnCount) {
                    slot = pointerPile * slots / columnCount;
                    pile = -1;
                }
                break;
            case 4:
                if (cardsHeld == 0) undoMove();
                return;
            case 5:
            case 6:
                if (cardsHeld != 0 || gameVariant == 11) return;
                slot = 0;
                pile = -1;
                break;
            default:
                return;
        }
        if (pile == -1) {
            if (gameVariant == 11) pile = slot < 4 ? 74 + slot : ((slot - 4) << 4) + 8;
            else if (slot < 2) {
                pile = 72;
                dealPhase = 1 - slot;
            } else pile = ((slot - 2) << 4) + 8;
        }
        deckColumn = -1;
        pointerPile = targetIndex = pile;
        setCurrentPile(pile);
        if (command == 6) drawFromStock();
    }

    /**
     * Puts the pointer over a pile: a tableau column, the stock or waste (72), a free cell (74 to
     * 77) or a foundation (8 to 56). After a refused move (needsRefresh) the held cards are then
     * laid back down there.
     */
    public static final void setCurrentPile(int pile) {
        if (pile < columnCount) {
            if (gameVariant == 12) {
                int row = pileCounts[pile] > 0 ? pileCounts[pile] - 1 : 0;
                pointerX = 106 + pile * 15 - row * 15 + cursorOffsetX;
                pointerY = columnBaseY + pile * 16 + row * 16 + cursorOffsetY;
            } else {
                pointerX = tableauX + pile * (cardWidth + cardGap) + cursorOffsetX + 4;
                pointerY = columnBaseY + cursorOffsetY + cardOffsets[pile] - cardHeight;
            }
        } else if (pile == 72) {
            pointerX = marginX + cursorOffsetX + 4 + (dealPhase == 1 ? 0 : cardWidth + stockWasteGap);
            pointerY = marginY + cursorOffsetY;
        } else if (pile >= 74) {
            pointerX = marginX + (pile - 74) * (cardWidth + cardGap) + cursorOffsetX + 4;
            pointerY = freeCellY + cursorOffsetY;
        } else {
            pointerX = foundationLeft + (pile >> 4) * (cardWidth + foundationSpacing) + cursorOffsetX + 4;
            pointerY = freeCellY + cursorOffsetY;
        }
        if (needsRefresh) {
            needsRefresh = false;
            if (cardsHeld > 1) {
                pointerPile = pile;
                cardMode = 1;
                changeState(10);
            } else {
                changeState(8);
            }
        }
    }

    /**
     * The select key: draws from the stock, turns up a face-down column top, selects a card in
     * layout 12, and otherwise lifts or drops cards through handleSelect.
     */
    public static final void selectCard() {
        targetIndex = pointerPile;
        if (gameVariant == 12) {
            toggleSelection(pointerPile);
            return;
        }
        if (cardsHeld == 0) {
            if (pointerPile == 72 && dealPhase == 1) {
                drawFromStock();
                return;
            }
            if (pointerPile < columnCount && pileCounts[pointerPile] > 0
                    && (tableauCards[pointerPile][pileCounts[pointerPile] - 1][0] & 2) == 0) {
                changeState(53);
                return;
            }
            if (pointerPile >= columnCount && selectedCardValue() < 0) {
                setCroupierState(1);
                return;
            }
            startMove();
            return;
        }
        handleSelect();
    }

    /** Lifts the card under the pointer; the drop that follows is then recorded for undo. */
    public static final void startMove() {
        moveReady = true;
        handleSelect();
    }

    /**
     * Looks for a card that its foundation takes: the waste card, a free cell, then a face-up
     * column top. With start set the first one found is sent there (screen 31). False when none
     * fits, and always in layouts 10 and 12.
     */
    public static final boolean tryAutoMove(boolean start) {
        if (gameVariant == 10 || gameVariant == 12) return false;
        for (int i = -5; i < columnCount; i++) {
            int source = i == -5 ? 72 : i < 0 ? 78 + i : i;
            int card = 0;
            if (source == 72) {
                if (gameVariant == 9 && wasteIndex < wasteSize) card = deckCards[wasteIndex][1];
            } else if (source >= 74) {
                if (gameVariant == 11 && (freeCells[source - 74][0] & 1) != 0) card = freeCells[source - 74][1];
            } else if (pileCounts[source] > 0 && (tableauCards[source][pileCounts[source] - 1][0] & 2) != 0) {
                card = tableauCards[source][pileCounts[source] - 1][1];
            }
            int suit = (card & 0x30) >> 4;
            if (card != 0 && (foundationCounts[suit] == 0 ? (card & 15) == 1
                    : card == foundationCards[suit][foundationCounts[suit] - 1][1] + 1)) {
                if (start) {
                    pendingSource = pointerPile;
                    dealPhase = 0;
                    pointerPile = source;
                    targetIndex = (suit << 4) + 8;
                    changeState(31);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the top card of pile to targetIndex without the player: it is lifted first when
     * nothing is held (the drop follows when the lift ends), else the held card is dropped.
     */
    public static final void moveToPile(int pile) {
        if (cardsHeld == 0) {
            followUpPending = false;
            pendingTarget = targetIndex;
            pointerPile = pile;
            changeState(7);
        } else {
            setCurrentPile(targetIndex);
            changeState(8);
        }
    }

    /**
     * Moves count cards from one pile straight onto another, keeping their order; undoMove
     * replays a recorded move with it, target and source swapped. For the stock (72 to 72) a
     * count of 0 puts the drawn card back face down, and 1 undoes a turn-over.
     */
    public static final void moveCards(int from, int to, int count) {
        if (from == 72 && to == 72) {
            if (count != 0) {
                changeState(5);
                return;
            }
            if (wasteIndex < wasteSize) {
                deckCards[wasteIndex][0] = 1;
                wasteIndex++;
            }
            updateWasteShown();
        } else {
            for (int i = count; i > 0; i--) {
                takeFromSource(from);
                dragCards[i] = dragCards[0];
            }
            for (int i = 1; i <= count; i++) {
                dragCards[0] = dragCards[i];
                dragCards[i] = 0;
                placeCard(to);
            }
            dragCards[0] = 0;
            if (gameVariant != 12) {
                if (from < columnCount) updateColumnLayout(from);
                if (to < columnCount) updateColumnLayout(to);
            }
        }
        undoPending = false;
        redrawBoard = true;
    }

    /** Screen 10 ends while a run is laid down: the next card follows until none is held. */
    public static final void cancelSelection() {
        if (cardsHeld > 0) {
            changeState(10);
            return;
        }
        cardMode = 0;
        currentScreen = 2;
    }

    /**
     * A lift that started a run ends: play goes on with the pointer left on that column, where
     * the down and up keys add or give back cards (deckColumn).
     */
    public static final void setDragging(boolean dragging) {
        deckColumn = dragging ? pointerPile : -1;
        cardMode = 0;
        currentScreen = 2;
    }

    /** Closes the hover that the '0' key left on screen 6: play goes on at the pointer's pile. */
    public static final void resetHover() {
        targetIndex = pointerPile;
        currentScreen = 2;
    }

    /** Notes that turning up a column's top card belongs to the last recorded move, for undo. */
    public static final void openPile(int pile) {
        cardRevealed = undoCount > 0 && pile == moveRecords[moveSlot][0];
    }

    /**
     * Layout 10: true when the columns are empty, or when the stock is used up and no column top
     * is one rank above or below the waste card.
     */
    public static final boolean checkFinished() {
        boolean move = false;
        int left = 0;
        for (int c = 0; c < columnCount; c++) {
            if (pileCounts[c] > 0) {
                left++;
                if (wasteIndex < wasteSize) {
                    int diff = (tableauCards[c][pileCounts[c] - 1][1] & 15) - (deckCards[wasteIndex][1] & 15);
                    if (diff == 1 || diff == -1) move = true;
                }
            }
        }
        return left == 0 || !move && wasteIndex == 0;
    }

    /**
     * Play goes on after a removal: when the pointer's column has emptied it moves to the nearest
     * one that holds cards, and the given screen follows.
     */
    public static final void continueMove(int screen) {
        if (pointerPile < columnCount) {
            pointerPile = targetIndex = findNearestPile(pointerPile);
            setCurrentPile(pointerPile);
        }
        changeState(screen);
    }

    /** Ends an automatic move and its card turn: play goes on at the pointer's pile. */
    public static final void finishFollowUp() {
        targetIndex = pointerPile;
        setCurrentPile(pointerPile);
        changeState(2);
    }

    /** Repaints one pile now; -1 names none. */
    public static final void redrawPile(int pile) {
        if (pile >= 0) {
            repaintPile = pile;
            paintFrame();
        }
    }

    /** Shuffles a new deck onto a cleared table and goes to the given screen. */
    public static final void reshuffle(int screen) {
        newGame();
        initLayout(true);
        changeState(screen);
    }

    /**
     * Sets which of the first four main-menu entries can be chosen: bit n of the mask enables
     * entry n (3 = continue and new game; 5 and 9 as a scored or plain game starts).
     */
    public static final void setMenuLayout(int mask) {
        for (int i = 0; i < 4; i++) {
            enabledFlags[0][i] = (mask >> i & 1) != 0;
        }
    }

    /** Redraws the whole table into the offscreen image and shows it. */
    public static final void refreshBoard() {
        redrawBoard = true;
        paintFrame();
    }

    /** The '#' key turns the enlarged view of the card under the pointer on or off. */
    public static final void onHashKey() {
        optionFlags ^= 2;
        idleFrames = 15;
    }

    /** Menu 0, entry 0: goes back into the game that was left, read from the save store. */
    public static final void continueGame() {
        resumingGame = true;
        storeGame(false);
        changeState(30);
    }

    /** Forgets the game that was left, so the next load deals a new one. */
    public static final void prepareDeal() {
        resumingGame = false;
        cardsHeld = 0;
    }

    /** A new game starts from no score, no recorded move and no turn-over. */
    public static final void initGame() {
        currentScore = 0;
        undoCount = 0;
        turnoverCount = 0;
    }

    /** Scored play ends: the score is cleared and the main menu is loaded again. */
    public static final void resetGame() {
        currentScore = 0;
        changeState(45);
    }

    /** A game that was left is shown again as it stood, the pointer on its pile. */
    public static final void restoreGame() {
        redrawBoard = true;
        scoreBarDirty = 1;
        targetIndex = pointerPile;
        setCurrentPile(pointerPile);
    }

    /** Last loading stage: the save store, the sounds and the game-select art. */
    public static final void finishLoading() {
        initRecords();
        loadSounds();
        loadMenuImages();
    }

    /** The small font draws in its first palette until a caller picks another. */
    public static final void loadFontSettings() {
        fontSheet.setPalette(0);
    }

    /** Per-frame play extras after the table is drawn: the score effect. */
    public static final void updateAnimations() {
        updateScoreFlash();
    }

    /**
     * Run loop work before each repaint: the pause menu that hideNotify asked for, whose screen
     * stops the demo timer also while no paint runs, then the demo timer.
     */
    final void updateFrame() {
        if (pendingPause) {
            pendingPause = timerActive = false;
            changeState(11);
        }
        updateTimer();
    }
}
