package QuavoZa;

import NormeTra.SpriteSheet;
import SellaNia.GameMenuCanvas;
import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends Canvas implements Runnable
{
    /**
     * The one audio player in use. playSound reuses it when the same sound is requested again and
     * closes and recreates it for a different one; isSoundPlaying and stopSound only read it.
     */
    private static Player currentPlayer;
    /**
     * Indexed by the type byte that soundTypes holds for each sound, so each sound's data can be a
     * tone sequence, MIDI or WAV.
     */
    private static final String[] soundMimeTypes = {
        "audio/x-tone-seq", "audio/midi", "audio/x-wav"
    };
    /**
     * soundData holds 25 raw clips read by loadSounds, soundTypes one MIME index per clip from
     * library entry 0.
     */
    private static byte[][] soundData = null;
    private static byte[] soundTypes = null;
    /**
     * Index of the last sound that started without error, or -1 before any has played.
     */
    private static int currentSound = -1;
    /**
     * Frames of camera shake left; paintGame offsets the camera by shakeCount << 7 with
     * alternating sign and counts it down, on the axis chosen by shakeVertical.
     */
    static int shakeCount;
    static boolean shakeVertical;
    private static long loadingStartTime = 0L;
    /**
     * Item ids that isItemDisabled reports; doMenuAction ignores them and the menu painters draw
     * them in font style 3.
     */
    public static int[] disabledItems = {
        5, 8
    };
    /**
     * Set by the constructor before the game thread starts, so repaintNow always has a canvas to
     * drive.
     */
    private static GameCanvas2 instance;
    static Random random = new Random();
    static String appVersion;
    /**
     * Screen state that paintState dispatches on; mainLoop exits when it becomes 0.
     */
    static int state;
    /**
     * Per-state frame counter; most screens treat a value of 0 or less as "repaint the whole
     * background" and then raise it.
     */
    static int stateTick;
    static boolean spareFlag = false;
    static boolean paused = false;
    /**
     * Guards paint against being entered again while a frame is still being processed.
     */
    static boolean painting = false;
    static SpriteSheet introBank;
    static SpriteSheet ubiBank;
    static SpriteSheet backgroundBank;
    static SpriteSheet font;
    /**
     * Thirty banks filled five at a time by loadSprites; the code reads bank 13 for markers, 27
     * for portraits, 28 for the intro logo and 29 for the HUD.
     */
    static SpriteSheet[] sprites = new SpriteSheet[30];
    /**
     * Banks 0 to 2 are chosen by levelType in buildTiles; bank 3 holds the sky tiles.
     */
    static SpriteSheet[] tilesets = new SpriteSheet[4];
    static GameObject player;
    /**
     * 0 while playing, 1 once the end is requested, 2 after updateGameplay or an event has shown
     * the end message.
     */
    static int levelEndState;
    static boolean levelIntroEnabled = true;
    public static int[] mainMenuIds = {
        0, 1, 2, 3, 4, 7
    };
    public static int[] optionMenuIds = {
        5, 6, 11, 12, 17
    };
    public static int[] pauseMenuIds = {
        8, 13, 14, 15, 16
    };
    public static int[] helpMenuIds = {
        7, 8, 14, 15, 16
    };
    private static int[] keyMasks = {
        262144, 524288, 2, 512, 256, 8, 4, 128, 524288
    };
    private static boolean cheatsEnabled;
    /**
     * Set by interrupt and showNotify; paint then forces a full redraw, opens the pause menu if a
     * level is in play, and mainLoop skips its frame sleep until paint clears it.
     */
    private boolean needsRefresh;
    static int mapIndex = 0;
    static Graphics screen;
    /**
     * Up to eight marker objects that paintGame draws with sprite bank 13 whenever their
     * moduleFrame is 0.
     */
    static GameObject[] markers = new GameObject[8];
    static int drawCounter;
    /**
     * Layer-0 objects, at most 64; addObject puts every other layer into objects (at most 200).
     */
    static GameObject[] staticObjects;
    static int staticCount;
    static GameObject[] objects;
    static int objectCount;
    /**
     * enemies holds objects whose type has bit 0x80000 and typedObjects those of type 8388633;
     * both are subsets of objects with their own counts.
     */
    static GameObject[] enemies;
    static int enemyCount;
    /**
     * Entries here are added by addObject but never taken out by removeObject, only by
     * clearObjects.
     */
    static GameObject[] typedObjects;
    static int typedObjectCount;
    static byte[][] levelEntities;
    /**
     * At 0 or above while createEntities runs, so addObject hands out ids 1, 2, 3 in file order;
     * -1 afterwards, so objects made later get id -1 and are not tracked for checkpoints.
     */
    static int entityCounter;
    /**
     * Taken from byte 0 of each map's sky info; when it is below mapWidth the level uses the
     * pre-rendered sky image and direct tile drawing, otherwise the scrolling tile buffer.
     */
    private static int[] skyColumns;
    static int[] mapWidths;
    static int[] mapHeights;
    static int mapWidth;
    static int mapHeight;
    static short[][] skyTileIds;
    static byte[][] skyMaps;
    static short[][] tileIds;
    static byte[][] tileMaps;
    /**
     * Per-cell flags: bit 0 marks a tile as hidden from the buffer (markTilesHidden), bits 1 to 3
     * hold the value getTileType returns.
     */
    static byte[][] tileFlags;
    static Image[] tileImages;
    static Image[] skyTileImages;
    static int level;
    static int levelType;
    static int nextLevel;
    static int savedLevel;
    static int maxLevel;
    static int lastLevel;
    static byte[] levelTypeTable;
    static byte[] objectTypeTable;
    static byte[] spriteTable;
    private static boolean commonLoaded = false;
    /**
     * Undo stack of (old flags, cell index) pairs pushed by setTileFlags and popped by
     * restoreTiles; 32 shorts hold 16 changes.
     */
    static short[] tileUndo;
    static int tileUndoTop;
    /**
     * A task queued by event 204; removeObject starts a 13-frame countdown in pendingTaskDelay
     * once the counted objects are gone, and updateGameplay starts the task when it runs out.
     */
    static int pendingTask;
    static int pendingTaskDelay;
    /**
     * Frames the pan offset has been building to either side; updateCameraTarget ramps the offset
     * over 6 frames.
     */
    static int panPlusTicks;
    static int panMinusTicks;
    static boolean cameraLocked;
    /**
     * True unless levelType is 1; chooses between an eased, clamped camera and one that jumps a
     * whole screen at a time.
     */
    static boolean smoothScroll;
    static int cameraTargetX;
    static int cameraTargetY;
    static int borderWidth;
    static int borderSpeed;
    static int barHeight;
    static int barSpeed;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    /**
     * Camera position as the negated top-left of the view in map units with 8 fractional bits, so
     * scrollX = -(cameraX >> 8); paintGame keeps it between minX and 0.
     */
    static int cameraX;
    static int cameraY;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static byte[] starSize;
    private static boolean starsMoving;
    /**
     * Dirty bits: bits 0 and 1 redraw the cutscene top and bottom bars, 0x10000 the HUD panel,
     * 0x20000 health, 0x40000 power and 0x80000 the boss bar; paintHud clears the upper 16 bits
     * each frame.
     */
    static int hudDirty;
    /**
     * A shown value of -1 forces the first draw without starting a blink; each blink counter
     * flashes its bar on odd values.
     */
    static int shownHealth;
    static int healthBlink;
    static int shownPower;
    static int powerBlink;
    static int shownBossHealth;
    static int bossBlink;
    static int hudMessage;
    static int hudPortrait;
    /**
     * Tile and pixel scroll seen by the last scrollBuffer call; setting the tile values to -1
     * forces a full buffer repaint.
     */
    static int lastTileY;
    static int lastTileX;
    static int lastScrollY;
    static int lastScrollX;
    /**
     * A 264x264 ring buffer holding 12x12 tiles of 22 pixels that scrollBuffer keeps up to date
     * and paintBuffer copies to the screen.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    private static Image skyImage;
    private static Graphics skyGraphics;
    /**
     * While hudIconTimer is above 1 the icon shows a fixed frame and counts down; at 1 or below it
     * alternates between 0 and 1 as an animation frame.
     */
    static int hudIcon;
    static int hudIconTimer;
    /**
     * State of the on-screen gauge started by startGauge: ticks left, value, and for type 1 the
     * force and speed it integrates.
     */
    static int gaugeTicks;
    static int gaugeValue;
    static int gaugeForce;
    static int gaugeSpeed;
    static int gaugeType;
    static int bossMode;
    static int messageText;
    static int messageType;
    static int messageTicks;
    /**
     * Per-map task scripts; seekTask finds a task inside them and runTask interprets its opcodes.
     */
    static byte[][] levelTasks;
    static boolean taskRunning;
    /**
     * 25 when a one-shot task starts; paintTaskBars lowers it by 2 per frame, and while it is 12
     * or more the screen is being covered and updateTask does nothing.
     */
    static int taskTransition;
    static int taskIndex;
    static int taskStart;
    static int taskFinallyOffset;
    static int taskEnd;
    static int taskPos;
    static int taskInstrCount;
    static int taskWait;
    static boolean taskLoop;
    static int taskCameraX;
    static int taskCameraY;
    static int taskTargetX;
    static int taskTargetY;
    static int taskCameraSteps;
    /**
     * 256 script-controlled sprite slots, created by seekTask and dropped by stopTask.
     */
    static GameObject[] taskSprites;
    static int taskPortrait;
    static int taskTextTimer;
    static int taskText;
    /**
     * Snapshots made by storeCheckpoint; each array's element 0 is matched against an object id
     * when restoring.
     */
    static int[][] savedObjects;
    static int savedObjectCount;
    static int savedBossMode;
    /**
     * Player restart point in fixed point; -1, -1 means none, and createEntities then takes the
     * start position from the level data.
     */
    static int checkpointX;
    static int checkpointY;
    static boolean checkpointFlip;
    static int checkpointEvent;
    static boolean checkpointSaved;
    /**
     * Ids of level objects removed since the level started; storeCheckpoint copies them so a
     * reload can skip them.
     */
    static int removedCount;
    static int[] removedIds;
    static int savedRemovedCount;
    static int[] savedRemovedIds;
    static int menuId;
    static int menuSelection;
    static int previousItem;
    static int[] menuItems;
    static int menuVisibleCount;
    static int menuAnim;
    static int menuAction;
    static int menuScroll;
    static int menuScrollDir;
    static int menuLeft;
    static int menuRight;
    static int menuBlink;
    /**
     * Each row is one menu: element 0 is the title string (50 means none), elements 1 to length-3
     * are the items, and the last two are the right and left soft-key actions; bit 0x20000 hides
     * an item.
     */
    private static int[][] menus;
    static boolean hintsEnabled;
    static boolean playSounds;
    /**
     * An eight-deep stack of state, menu and selection used by pushMenu and popMenu to return from
     * sub-screens.
     */
    private static int[] stackStates;
    private static int[] stackMenus;
    private static int[] stackSelections;
    private static int stackTop;
    /**
     * Step of the incremental loader; updateLoading does one step per frame and draws the progress
     * bar from it.
     */
    static int loadStep;
    static boolean loadingLevel;
    static String pendingText;
    static boolean levelIntroPending;
    static int screenIndex;
    static int textFirstPage;
    static int textPageCount;
    static int resumeDelay;
    static int introPhase;
    static int introTicks;
    static int barTop;
    static int barBottom;
    private static byte introFlags;
    static int frameCounter;
    static int[] lineColors;
    static int[] lineOffsets;
    /**
     * keys holds the bit of the last key pressed; paintState derives pressedNow and releasedNow by
     * comparing it with lastKeys once per frame.
     */
    static int lastKeys;
    static int pressedNow;
    static int releasedNow;
    static int keys;
    static int releasedKeys;
    /**
     * Frames during which key presses are ignored; mainLoop counts it down.
     */
    static int inputDelay;
    /**
     * 3 or 5 after one press in a direction, 4 or 6 after a second press of the same direction
     * within 500 ms.
     */
    static int doubleTap;
    static long lastTapTime;
    private static byte[][] stringPacks;
    private static short[][] stringOffsets;
    /**
     * State of the one open resource library: name, entry count, next entry for stream reads,
     * offsets, preloaded data and the open stream.
     */
    static String libName;
    static int libCount;
    static int libNextIndex;
    static int[] libOffsets;
    static byte[][] libData;
    static InputStream libStream;
    static int language;
    static Image exitImage;

    static
    {
        Log.write("Create CDB(%d x %d)...", 264, 264);
        // The buffer is made once when the class loads, so every level shares the same 264x264
        // image.
        bufferImage = Image.createImage(264, 264);
        bufferGraphics = bufferImage.getGraphics();
        Log.trace("...CDB");
        // The sky image is the same image as the tile buffer, so buildSky draws into it and
        // paintSky copies it back.
        skyImage = bufferImage;
        skyGraphics = bufferGraphics;
        menus = new int[][] {
            {50, 50, 4, 3, 5, 8, 9, 10, 50, 39}, {50, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 38, 39},
            {5, 22, 24, 38, 39}, {50, 26, 5, 8, 10, 38, 39}, {50, 29, 31, 30}, {50, 35, 37, 36}, {50, 32, 34, 33}
        };
        stackStates = new int[8];
        stackMenus = new int[8];
        stackSelections = new int[8];
        levelIntroPending = false;
        lineColors = new int[] {
            3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
        };
        // 320 ints hold 8 bands of 20 lines with a left and right offset each, filled by
        // initLines.
        lineOffsets = new int[320];
        stringPacks = new byte[15][];
        stringOffsets = new short[15][];
        language = cMIDlet.languageIndex;
    }

    private static void playLevelIntro(int levelId)
    {
    }

    private static void beginLevelIntro()
    {
    }

    /**
     * True only while the shared player is in the Player STARTED state (400); false when no player
     * exists.
     */
    public static final boolean isSoundPlaying()
    {
        if(currentPlayer != null)
            return currentPlayer.getState() == Player.STARTED;
        return false;
    }

    /**
     * Stops without closing, so playSound can start the same player again; failures are only
     * logged.
     */
    public static final void stopSound()
    {
        if(currentPlayer != null)
            try
            {
                currentPlayer.stop();
            }
            catch(Exception exception)
            {
                Log.write(exception, "Sound_Stop()");
            }
    }

    /**
     * Expects the sound library to be open; entry 0 holds one type byte per sound and entries 1 to
     * 25 the clips, and a clip that fails to load leaves its slot null.
     */
    private static void loadSounds()
    {
        Log.write("Sounds_Load");
        soundData = new byte[25][];
        soundTypes = getLibData(0, false);
        for(int i = 0; i < 25; i++)
            try
            {
                soundData[i] = getLibData(1 + i, false);
            }
            catch(Exception exception)
            {
                Log.write(exception, "LoadSound(%d)", "", i);
            }

    }

    /**
     * Does nothing when sounds are off or the index is negative, so the many playSound(-1) calls
     * play nothing.
     */
    public static final void playSound(int sound)
    {
        if(playSounds && sound >= 0)
        {
            Log.write("Sound_Play(" + sound + ")");
            // Sounds 0 to 4 are never cut off: while one of them is still playing, every new
            // request is dropped, for example a shake sound right after the level-complete sound
            // 3.
            if(currentSound >= 0 && currentSound <= 4 && isSoundPlaying())
            {
                Log.write("Sound already playing");
                return;
            }
            stopSound();
            // Asking again for the same index keeps the existing player; only a different index
            // closes it and builds a new one from the stored bytes.
            if(sound != currentSound)
            {
                if(currentPlayer != null)
                {
                    currentPlayer.close();
                    currentPlayer = null;
                }
                try
                {
                    // The MIME type comes from soundTypes, so soundData and soundTypes must both
                    // be loaded before any sound plays.
                    currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), soundMimeTypes[soundTypes[sound]]);
                }
                catch(Exception exception)
                {
                    Log.write(exception, "Sound_Play(%d) - CreatePlayer", "", sound);
                }
            }
            if(currentPlayer != null)
            {
                // Sound 0 is set to loop without end (loop count -1).
                if(sound == 0)
                    currentPlayer.setLoopCount(-1);
                try
                {
                    currentPlayer.start();
                    // currentSound changes only after start succeeds, so a failed start leaves the
                    // previous index in place.
                    currentSound = sound;
                }
                catch(Exception exception)
                {
                    Log.write(exception, "Sound_Play(%d)", "", sound);
                }
            } else
            {
                Log.write("Error Sound_Play(" + sound + ") : currentPlayer == null");
            }
        }
    }

    /**
     * The game thread starts at once and runs run(), which loads everything and then enters the
     * main loop.
     */
    public GameCanvas2()
    {
        setFullScreenMode(true);
        instance = this;
        (new Thread(this)).start();
    }

    /**
     * Screens 0 and 1 show one centered string from pack 2; screen 2 also shows the logo bank, a
     * second line and the loading label from pack 1.
     */
    private static void paintCopyright()
    {
        screen.setColor(-16777216);
        screen.fillRect(0, 0, 240, 320);
        font.setPalette(0);
        // The strings are picked by screenIndex, so screen 2 uses entries 2 and 3 of pack 2.
        if(screenIndex == 2)
        {
            if(ubiBank != null)
                ubiBank.drawFrame(screen, 0, 120, 160, 0, 0, 0);
            font.drawTextBlock(screen, getString(2, screenIndex + 0), 120, 114, 33);
            font.drawTextBlock(screen, getString(2, screenIndex + 1), 120, 192, 17);
            font.drawText(screen, getString(1, 20), 120, 206, 1);
        } else
        {
            font.drawTextBlock(screen, getString(2, screenIndex), 120, 160, 3);
        }
    }

    /**
     * The image is loaded once and cached in exitImage until updateExitScreen drops it on leaving.
     */
    private static void paintExitScreen(String imagePath)
    {
        screen.setClip(0, 0, 240, 320);
        screen.setColor(16711680);
        screen.fillRect(0, 0, 240, 320);
        if(exitImage == null)
            try
            {
                exitImage = Image.createImage(imagePath);
            }
            catch(Exception exception)
            {
                Log.write("err -- no dice");
            }
        screen.setColor(16777215);
        screen.drawImage(exitImage, 120, 80, Graphics.VCENTER | Graphics.HCENTER);
        GameMenuCanvas.spriteSheet.drawTextBlock(screen, getString(1, 50), 120, 160, 33);
        GameMenuCanvas.spriteSheet.drawTextBlock(screen, getString(1, 51), 120, 180, 33);
        GameMenuCanvas.spriteSheet.drawTextBlock(screen, getString(1, 52), 120, 200, 33);
        GameMenuCanvas.spriteSheet.drawTextBlock(screen, getString(1, 53), 2, 314, 36);
        GameMenuCanvas.spriteSheet.drawTextBlock(screen, getString(0, 10), 238, 314, 40);
    }

    /**
     * Redraws the exit screen each frame and waits for one key.
     */
    private static void updateExitScreen()
    {
        paintExitScreen(cMIDlet.logoImagePath);
        // 0xc020 covers the bits keyToMask gives for key codes -6, -5 and '5'; that choice starts
        // level 0 through action 11, while -7 (0x10000) leaves through the controller.
        if((pressedNow & 0xc020) != 0)
        {
            exitImage = null;
            // A retry after a fall starts from an empty stack, as the first play does, so that
            // the play's entry does not pile up round after round.
            clearMenuStack();
            doMenuAction(11);
        } else
        if((pressedNow & 0x10000) != 0)
        {
            Main.controller.leave(false);
        }
    }

    /**
     * Any failure of the platform request is swallowed so the menu keeps running.
     */
    private static void openPlatformUrl()
    {
        try
        {
            Main.midlet.platformRequest(cMIDlet.platformUrl);
        }
        catch(Exception exception) { }
    }

    /**
     * Also clears the key state, so a key held while the delay starts is not seen as a new press
     * once it ends.
     */
    static final void setInputDelay(int delay)
    {
        inputDelay = delay;
        lastKeys = 0;
        pressedNow = 0;
        keys = 0;
    }

    /**
     * serviceRepaints blocks until paint has run, so one call runs one whole frame of game logic
     * on the display thread before the loop thread goes on.
     */
    private static void repaintNow()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Must run before startGame: it loads the font table, level type, object and sprite tables,
     * the logo bank and the font from library d1 entries 1 to 6.
     */
    private static void initGame()
    {
        Log.trace("Game_Init()...");
        try
        {
            // Resets the image counter and drops GameObject.spareData before loading, so memory
            // from an earlier run can be freed.
            SpriteSheet.loadedCount[0] = 0;
            GameObject.spareData = null;
            System.gc();
            Log.trace("...classes");
            Log.trace("d1.lib...");
            // Opened with preload, so all entries sit in memory and can be read in any order until
            // closeLib.
            openLib("/KingKong/d1", true);
            Log.trace("FT...");
            byte[] fontTable = getLibData(3, false);
            levelTypeTable = getLibData(4, false);
            objectTypeTable = getLibData(5, false);
            spriteTable = getLibData(6, false);
            Log.trace("UBI...");
            ubiBank = new SpriteSheet();
            ubiBank.parse(getLibData(1, false), 0);
            Log.trace("Splash...");
            Log.trace("fnt...");
            font = new SpriteSheet();
            font.parse(getLibData(2, false), 0);
            font.glyphTable = fontTable;
            font.reset();
            // Closing frees every entry that was not kept in a field above.
            closeLib();
            Log.trace("...d1.lib");
        }
        catch(Exception exception)
        {
            Log.write(exception, "Game_Init()");
        }
        Log.trace("...Game_Init()");
    }

    private static void loadGame()
    {
        Log.write(0, "LoadGame()...");
        Log.trace("LoadGame()...");
        Log.trace("d2.lib...");
        openLib("/KingKong/d2", true);
        Log.trace("COS...");
        // Entry 0 holds 181 little-endian shorts, read two bytes apart with readShort.
        GameObject.cosTable = new short[181];
        byte[] cosData = getLibData(0, false);
        for(int i = 0; i < 181; i++)
            GameObject.cosTable[i] = readShort(cosData, i << 1);

        Log.trace("StringsPack: MI...");
        // Each pack is a text entry followed by its offset entry at the next index; both are freed
        // from the library once copied into the pack.
        loadStringPack(0, getLibData(getMiPackIndex(language), false), getLibData(getMiPackIndex(language) + 1, false));
        freeLibEntry(getMiPackIndex(language));
        freeLibEntry(getMiPackIndex(language) + 1);
        Log.trace("StringsPack: SP...");
        loadStringPack(1, getLibData(getSpPackIndex(language), false), getLibData(getSpPackIndex(language) + 1, false));
        freeLibEntry(getSpPackIndex(language));
        freeLibEntry(getSpPackIndex(language) + 1);
        closeLib();
        // The sound library is opened with preload, so loadSounds reads its entries from memory.
        openLib("/QuavoZa/m", true);
        Log.trace("snd...");
        loadSounds();
        Log.trace("...snd");
        closeLib();
        Log.trace("...d2.lib");
        System.gc();
    }

    /**
     * Step 0 resets the per-map arrays for one map and opens the level library for streaming; step
     * 1 loads map 0 and closes it; other steps do nothing.
     */
    private static void loadMaps(int step)
    {
        if(step == 0)
        {
            mapIndex = 0;
            skyMaps = new byte[1][];
            tileMaps = new byte[1][];
            tileFlags = new byte[1][];
            skyTileIds = new short[1][];
            tileIds = new short[1][];
            mapWidths = new int[1];
            mapHeights = new int[1];
            skyColumns = new int[1];
            levelEntities = new byte[1][];
            levelTasks = new byte[1][];
            openLib("/QuavoZa/l", false);
        }
        // Only step 1 falls in this range, so only map 0 is read.
        if(step > 0 && step <= 1)
        {
            mapIndex = step - 1;
            loadMap();
        }
        // After the map is read the library and SpriteSheet's decode buffers are released before the
        // next step.
        if(step == 1)
        {
            closeLib();
            SpriteSheet.decodeBuffer = null;
            SpriteSheet.paletteBuffer = null;
            System.gc();
        }
    }

    /**
     * Reads progress from the record store, stores the version property, allocates the object
     * arrays and resets the menu stack and level.
     */
    private static void initBuffers()
    {
        // Loads maxLevel, lastLevel and hintsEnabled, or their defaults when no record exists.
        accessRecords(false);
        appVersion = Main.midlet.getAppProperty("MIDlet-Version");
        Log.trace("buf...");
        staticObjects = new GameObject[64];
        objects = new GameObject[200];
        enemies = new GameObject[200];
        typedObjects = new GameObject[200];
        removedIds = new int[200];
        savedRemovedIds = new int[200];
        tileUndo = new short[32];
        tileUndoTop = -1;
        level = -1;
        clearMenuStack();
        mapIndex = 0;
        resetLevel();
        System.gc();
    }

    /**
     * Called once per frame from paint; computes edge-triggered keys before dispatching on state.
     */
    private static void paintState(Graphics g)
    {
        // A bit is in pressedNow only on the first frame its key is seen down: lastKeys 0x20 and
        // keys 0x24 give pressedNow 0x4 and releasedNow 0.
        pressedNow = ~lastKeys & keys;
        releasedNow = lastKeys & ~keys;
        lastKeys = keys;
        screen = g;
        setScreenClip(0, 0, 240, 320);
        switch(state)
        {
        case 1:
            paintSplash();
            break;

        case 2:
            paintCopyright();
            break;

        case 4:
            updateIntro();
            break;

        case 5:
            updateMainMenu();
            break;

        case 6:
            updateLoading();
            break;

        case 7:
            updateLevelTitle();
            break;

        case 8:
            updateGameplay();
            break;

        case 9:
            updatePause();
            break;

        case 11:
            updateText();
            break;

        case 14:
            updateExitScreen();
            break;

        default:
            break;
        }
        Log.write(g, pressedNow);
        Profiler.reset();
        // A key released before any frame saw it was put in releasedKeys; clearing keys only now
        // lets such a quick tap count for exactly one frame.
        if(releasedKeys != 0)
            keys = 0;
        releasedKeys = 0;
        screen = null;
    }

    /**
     * Runs until state becomes 0, aiming at about 83 ms per frame (about 12 frames a second); on
     * exit it saves progress and leaves the controller.
     */
    private static void mainLoop()
    {
        Log.write("BEGIN MAIN LOOP");
        Log.trace("BEGIN MAIN LOOP");
        while(state != 0)
        {
            Thread.yield();
            // While hidden the loop only yields, so no frame logic runs.
            if(paused)
                continue;
            if(inputDelay > 0)
                inputDelay--;
            long frameStart = System.currentTimeMillis();
            repaintNow();
            // After an interrupt the next frame comes at once instead of after the usual sleep.
            if(!instance.needsRefresh)
            {
                long elapsed = System.currentTimeMillis() - frameStart;
                if(elapsed < 83L)
                    try
                    {
                        Thread.sleep(83L - elapsed);
                    }
                    catch(Exception exception) { }
            }
            // Collects garbage when less than 1 KB is free.
            if(Runtime.getRuntime().freeMemory() < 1024L)
                System.gc();
        }
        // Progress is written once more before leaving, so a quit from the menu keeps maxLevel and
        // lastLevel.
        accessRecords(true);
        Log.write("END MAIN LOOP");
        Log.trace("END MAIN LOOP");
        Main.controller.leave(false);
    }

    private static void startGame()
    {
        Log.trace("Game_Start()...");
        Log.trace("StringsPack: C...");
        Log.trace("d1.lib...");
        try
        {
            openLib("/KingKong/d1", true);
            loadStringPack(2, getLibData(getNameIndex(language), false), getLibData(getNameIndex(language) + 1, false));
            freeLibEntry(getNameIndex(language));
            freeLibEntry(getNameIndex(language) + 1);
            closeLib();
        }
        catch(Exception exception)
        {
            Log.write(exception, "load copyrigth strings");
        }
        Log.trace("copyright...");
        state = 2;
        screenIndex = 0;
        // showFrames blocks this thread while repainting, so each screen stays up for about frames
        // x delay milliseconds (21 frames of 100 ms here).
        showFrames(20, 100);
        screenIndex = 1;
        showFrames(26, 100);
        loadGame();
        screenIndex = 2;
        showFrames(50, 50);
        unloadStringPack(2);
        initBuffers();
        stateTick = 0;
        introFlags = 0;
        state = 5;
        introPhase = 0;
        // Menu 5 is set up only briefly; the call below replaces it at once.
        setMenu(5, 1);
        // Actions 36 and 37 set playSounds from the launcher's setting and go through
        // returnToMainMenu, which starts the loader in menu mode.
        doMenuAction(cMIDlet.soundOn ? 36 : 37);
        // The logo bank, intro bank and splash line tables are not used after start-up, so their
        // memory is released.
        ubiBank = null;
        introBank = null;
        lineColors = null;
        lineOffsets = null;
    }

    /**
     * Repaints frames + 1 times: frameCounter is -1 on the first paint and rises to frames - 1,
     * with at least delay ms between paints.
     */
    private static void showFrames(int frames, int delay)
    {
        long frameStart = System.currentTimeMillis();
        // Starting at -1 lets paintSplash see every counter value from 0 to frames - 1.
        frameCounter = -1;
        while(frameCounter < frames)
        {
            Thread.yield();
            if(paused)
                continue;
            repaintNow();
            frameCounter++;
            long elapsed;
            do
            {
                Thread.yield();
                elapsed = System.currentTimeMillis() - frameStart;
            } while(elapsed < (long)delay && elapsed >= 0L);
            frameStart = System.currentTimeMillis();
        }
    }

    // Maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode)
    {
        // Digits '0' to '9' map to bits 0 to 9 ('5' is 32), '*' and '#' to bits 18 and 19, codes
        // -1 to -7 to bits 10 to 16, -10 and -11 to bits 20 and 21; any other key gives 0.
        switch(keyCode)
        {
        case -11:
            return 2097152;

        case -10:
            return 1048576;

        case -7:
            return 65536;

        case -6:
            return 32768;

        case -5:
            return 16384;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 2048;

        case -1:
            return 1024;

        case KEY_POUND:
            return 524288;

        case KEY_STAR:
            return 262144;

        case KEY_NUM0:
            return 1;

        case KEY_NUM1:
            return 2;

        case KEY_NUM2:
            return 4;

        case KEY_NUM3:
            return 8;

        case KEY_NUM4:
            return 16;

        case KEY_NUM5:
            return 32;

        case KEY_NUM6:
            return 64;

        case KEY_NUM7:
            return 128;

        case KEY_NUM8:
            return 256;

        case KEY_NUM9:
            return 512;

        default:
            return 0;
        }
    }

    /**
     * The offsets table stores, for each string, the position after its terminator, so string i
     * runs from the previous entry to this entry minus one; out-of-range indexes give an empty
     * string.
     */
    private static final String getString(int pack, int index)
    {
        Log.write(pack >= 0 && pack < 15, "StrMgr: inccorect pack");
        Log.write(stringPacks[pack] != null, "StrMgr: pack unloaded");
        if(index >= 0 && index < stringOffsets[pack].length)
        {
            // With offsets {4, 9}, string 0 starts at 0 with length 3 and string 1 starts at 4
            // with length 4.
            int start = index != 0 ? stringOffsets[pack][index - 1] & 0xffff : 0;
            int length = (stringOffsets[pack][index] & 0xffff) - start - 1;
            // A length of 0 means the terminator follows at once.
            if(length == 0)
                return "";
            return new String(stringPacks[pack], start, length);
        }
        return "";
    }

    /**
     * Saves the current state on the menu stack so the text screen can return to it, then shows
     * pageCount strings of pack 1 starting at firstText.
     */
    private static void showText(int firstText, int pageCount)
    {
        pushMenu();
        textFirstPage = firstText;
        textPageCount = pageCount;
        screenIndex = 0;
        state = 11;
    }

    /**
     * Draws the current page only when stateTick is 0 or less and then waits for a key.
     */
    private static void updateText()
    {
        if(stateTick <= 0)
        {
            setScreenClip(0, 0, 240, 320);
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 240, 320);
            font.setPalette(0);
            String text = getString(1, textFirstPage + screenIndex);
            // Page 30, screen 0 holds a '*' that is replaced by the MIDlet version read in
            // initBuffers.
            if(textFirstPage == 30 && screenIndex == 0)
            {
                int star = text.indexOf("*");
                text = text.substring(0, star) + appVersion + text.substring(star + 1);
            }
            font.drawTextBlock(screen, text, 120, 160, 3);
            paintSoftKeys(screen, 39, 41);
            stateTick = 1;
        }
        // 0x9010 covers key codes -6, -3 and '4' and moves to the next page; after the last page
        // the saved state comes back.
        if((pressedNow & 0x9010) != 0)
        {
            playSound(-1);
            screenIndex++;
            stateTick = 0;
            if(screenIndex >= textPageCount)
            {
                popMenu();
                stateTick = -1;
            }
        } else
        if((pressedNow & 0x12040) != 0)
        {
            // 0x12040 (codes -7, -4 and '6') leaves the text at once from any page.
            stateTick = 0;
            screenIndex = textFirstPage;
            popMenu();
            stateTick = -1;
        }
    }

    /**
     * Pausing here makes mainLoop skip frames until showNotify clears the flag.
     */
    protected final void hideNotify()
    {
        paused = true;
        stopSound();
    }

    /**
     * One gameplay frame: cheat keys, the delayed task, a running cutscene or message, the pause
     * key, then object updates, camera, drawing and level end.
     */
    private static void updateGameplay()
    {
        if(cheatsEnabled)
        {
            // Key '7' refills the player's health, and param 14 too when the player is the primary
            // hero.
            if((pressedNow & 0x80) != 0)
            {
                player.health = 100;
                if(player == GameObject.primaryHero)
                    GameObject.primaryHero.params[14] = 50;
            }
            // Key '9' ends any task and finishes the level through event 255.
            if((pressedNow & 0x200) != 0)
            {
                stopTask();
                pendingTask = -1;
                if(level < 0)
                    triggerEvent(255, level + 1);
                else
                    triggerEvent(255, 255);
            }
        }
        // pendingTaskDelay counts down; the queued task starts when it drops below 0, only if the
        // player lives and the level is not ending.
        if(pendingTaskDelay >= 0)
        {
            pendingTaskDelay--;
            if(pendingTaskDelay < 0 && player.health > 0 && levelEndState == 0)
                if(player.state != 1)
                {
                    startTask(pendingTask, false);
                    pendingTask = -1;
                } else
                {
                    // When the player is in state 1 the start is put off by one more frame.
                    pendingTaskDelay = 1;
                }
        }
        // While a task runs, objects are updated by updateTask instead of updateObjects, and the
        // task may end during that update, which is why the flag is tested again before drawing.
        if(taskRunning)
        {
            updateTask();
            if(taskRunning)
            {
                paintGame();
                paintTaskBars();
            }
            return;
        }
        // A message stops the game: the scene is redrawn but nothing moves until paintMessage
        // closes it.
        if(messageText >= 0)
        {
            paintGame();
            paintHud();
            paintMessage();
            return;
        }
        // Key code -6 opens pause menu 3, saving gameplay on the menu stack.
        if(levelEndState == 0 && (pressedNow & 0x8000) != 0)
        {
            playSound(-1);
            pushMenu();
            state = 9;
            setMenu(3, 1);
            stateTick = -1;
            return;
        }
        updateObjects();
        // Objects can start a task or change state while updating, so drawing and animation run
        // only if gameplay is still active.
        if(state == 8 && !taskRunning)
        {
            updateCameraTarget();
            paintGame();
            paintHud();
            animateObjects();
            // A request to end the level (1) is turned into the end message once, with
            // levelEndState 2 blocking a repeat.
            if(levelEndState == 1)
            {
                levelEndState = 2;
                showMessage(1, 0);
            }
        }
    }

    /**
     * stateTick is -1 on entering, so the first frame redraws the frozen scene with a dimmed
     * overlay; later frames only redraw the menu.
     */
    private static void updatePause()
    {
        stateTick++;
        // hudDirty -1 forces the HUD or cutscene bars to be redrawn fully under the overlay.
        if(stateTick == 0)
        {
            stopSound();
            hudDirty = -1;
            paintGame();
            if(taskRunning)
                paintTaskBars();
            else
                paintHud();
            setScreenClip(0, 0, 240, 320);
            screen.setColor(0);
            for(int x = -320; x < 240; x += 2)
                screen.drawLine(x, 0, x + 320, 320);

            // Bands above y 78 and below y 242 leave room for the menu, bordered by
            // paintFrameLines.
            screen.fillRect(0, 0, 240, 78);
            screen.fillRect(0, 242, 240, 78);
            paintFrameLines(78, 242);
            paintSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            stateTick++;
        }
        setScreenClip(0, 0, 240, 320);
        // The item list is drawn once, then only the cursor is redrawn each frame.
        if(stateTick == 1)
            paintMenuList(screen, 120, 160);
        paintMenuCursor(screen, 120, 160);
        handleMenuKeys();
        // In pause, a chosen action runs at once instead of waiting for the blink used on the main
        // menu.
        if(menuAnim > 0)
        {
            doMenuAction(menuAction);
            stateTick = -1;
            menuAnim = 0;
        }
    }

    /**
     * Draws the right label at the bottom right and the left one at the bottom left from pack 0;
     * 50 means no label.
     */
    private static void paintSoftKeys(Graphics g, int rightText, int leftText)
    {
        font.setPalette(0);
        // Outside the text screen, label 41 on the left shows as 40 and labels 40 or 38 on the
        // right show as 41.
        if(leftText == 41 && state != 11)
            leftText = 40;
        if((rightText == 40 || rightText == 38) && state != 11)
            rightText = 41;
        if(rightText != 50)
            font.drawText(g, getString(0, rightText), 238, 318, 40);
        if(leftText != 50)
            font.drawText(g, getString(0, leftText), 2, 318, 36);
    }

    /**
     * keys is replaced, not combined, so only the latest key counts until the next frame.
     */
    protected final void keyPressed(int keyCode)
    {
        if(inputDelay > 0)
            return;
        // While inputDelay runs, presses are dropped completely.
        keys = keyToMask(keyCode);
        // Bits 0x1010 are codes -3 and '4'; a second press within 500 ms moves doubleTap from 3 to
        // 4, and any other case starts over at 3.
        if((keys & 0x1010) != 0)
        {
            long now = System.currentTimeMillis();
            if(doubleTap == 3 && now - lastTapTime < 500L)
            {
                doubleTap = 4;
                lastTapTime = 0L;
            } else
            {
                doubleTap = 3;
                lastTapTime = now;
            }
        }
        // Same for codes -4 and '6' (0x2040), using values 5 and 6.
        if((keys & 0x2040) != 0)
        {
            long now = System.currentTimeMillis();
            if(doubleTap == 5 && now - lastTapTime < 500L)
            {
                doubleTap = 6;
                lastTapTime = 0L;
            } else
            {
                doubleTap = 5;
                lastTapTime = now;
            }
        }
    }

    /**
     * If a frame has already seen the key, its bit is cleared at once; otherwise the release is
     * kept in releasedKeys so paintState drops the key after its first frame.
     */
    protected final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);
        // Because keyPressed replaces keys, clearing one bit here leaves no other key behind.
        if((lastKeys & mask) != 0)
            keys &= ~mask;
        else
            releasedKeys |= mask;
    }

    /**
     * A held key is treated as pressed again each repeat, but paintState only reports it as newly
     * pressed after it was seen up.
     */
    protected final void keyRepeated(int keyCode)
    {
        if(inputDelay > 0)
            return;
        keys = keyToMask(keyCode);
    }

    /**
     * Puts an object on the static list (layer 0) or the main list, also noting enemies and type
     * 8388633; a full list only logs the overflow and the object is not kept.
     */
    static final void addObject(GameObject obj)
    {
        // During level creation ids follow file order, so the same entity gets the same id on each
        // reload.
        if(entityCounter >= 0)
        {
            obj.id = ++entityCounter;
            // An entity whose id was removed before the checkpoint is not added again: if id 7 was
            // saved as removed, the seventh entity in the file stays out.
            for(int i = 0; i < savedRemovedCount; i++)
                if(obj.id == savedRemovedIds[i])
                    return;

        } else
        {
            obj.id = -1;
        }
        // Layer 0 holds static scenery, drawn behind the tiles and only refreshed when the view
        // scrolls.
        if(obj.layer == 0)
        {
            if(staticCount < 64)
            {
                staticObjects[staticCount] = obj;
                staticCount++;
            } else
            {
                Log.write("AddObject(_s_objs) OVERFLOW !");
            }
        } else
        if(objectCount < 200)
        {
            objects[objectCount] = obj;
            objectCount++;
            // Bit 0x80000 marks enemies, which removeObject also takes out of the enemies list.
            if((obj.type & 0x80000) != 0)
            {
                enemies[enemyCount] = obj;
                enemyCount++;
            } else
            if(obj.type == 8388633)
            {
                typedObjects[typedObjectCount] = obj;
                typedObjectCount++;
            }
        } else
        {
            // When the main list is full the object is left out of every list.
            Log.write("AddObject(objs) OVERFLOW !");
        }
    }

    /**
     * Works out the game viewport that the blits and object drawing clip to.
     */
    private static void updateViewRect()
    {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int x;
        int y;
        int width;
        int height;
        // Outside the intro and menu states the view is 242x242 from the top-left of the screen.
        if(state != 4 && state != 5)
        {
            x = 0;
            y = 0;
            width = 242;
            height = 242;
            // While cutscene bars are fully open the view shrinks to rows 22 to 175: y = 0 becomes
            // 22 with height 220, then 22 + 220 > 176 cuts it to 154.
            if(taskRunning && taskTransition == 0)
            {
                if(y < 22)
                {
                    height -= 22 - y;
                    y = 22;
                }
                if(y + height > 176)
                    height = 176 - y;
            }
            if(hudMessage >= 0 && height > 264)
                height = 264;
        } else
        {
            // In intro and menu states the view lies inside the animated bars, 2 pixels in from
            // each.
            x = 0;
            y = barTop + 2;
            width = 242;
            height = barBottom - barTop - 4;
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Layout: byte 2 is a count, then count little-endian shorts from byte 3; bytes 0 and 1 hold
     * other map values read by loadMap.
     */
    private static short[] readShortTable(byte[] data)
    {
        if(data == null)
            return null;
        // At most 255 ids, since the count is one byte.
        int count = data[2] & 0xff;
        short[] table = new short[count];
        int pos = 3;
        for(int i = 0; i < count; i++)
            table[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

        return table;
    }

    /**
     * Copies a part of the ring buffer to the screen: the rectangle is cut to the view, then the
     * whole buffer image is drawn at imageX, imageY with the clip letting only that part through.
     */
    private static void blitBuffer(int x, int y, int width, int height, int imageX, int imageY)
    {
        // Cutting the left edge moves x to viewX and shortens width by the same amount.
        if(x < viewX)
        {
            width = width - viewX + x;
            x = viewX;
        }
        if(y < viewY)
        {
            height = height - viewY + y;
            y = viewY;
        }
        if(x + width > viewX + viewWidth)
            width = viewX + viewWidth - x;
        if(y + height > viewY + viewHeight)
            height = viewY + viewHeight - y;
        // Parts that fall entirely outside the view are skipped.
        if(width > 0 && height > 0)
        {
            setScreenClip(x, y, width, height);
            // Anchor 0 places the image by its top-left corner.
            screen.drawImage(bufferImage, imageX, imageY, 0);
        }
    }

    // The tile buffer wraps around, so it is drawn in four parts
    private static void paintBuffer()
    {
        // Scroll in map units is turned into buffer pixels (22 per 16) and wrapped: cameraX = -200
        // << 8 gives 200 * 22 / 16 = 275, and 275 % 264 = 11.
        int bufferX = -(cameraX >> 8) * 22 / 16 % 264;
        int bufferY = -(cameraY >> 8) * 22 / 16 % 264;
        // With bufferX 11 the right part is 253 wide and the left part 11, the wrapped columns 0
        // to 10 of the buffer.
        int widthR = 264 - bufferX;
        int widthL = 264 - widthR;
        int heightB = 264 - bufferY;
        int heightT = 264 - heightB;
        Log.write(6, "UpdateGameView: bb_pos_x = %d, bb_pos_y = %d, widthR = %d, widthL = %d, heightB = %d, heightT = %d", bufferX,
                bufferY, widthR, widthL, heightB, heightT);
        // Four blits: buffer from bufferX onward at the screen's top-left, the wrapped left
        // columns after it, and the same two again for the wrapped top rows.
        blitBuffer(0, 0, widthR, heightB, 0 - bufferX, 0 - bufferY);
        blitBuffer(0 + widthR, 0, widthL, heightB, 0 + widthR, 0 - bufferY);
        blitBuffer(0, 0 + heightB, widthR, heightT, 0 - bufferX, 0 + heightB);
        blitBuffer(0 + widthR, 0 + heightB, widthL, heightT, 0 + widthR, 0 + heightB);
    }

    /**
     * Draws one map cell into the ring buffer at (col * 22 mod 264, row * 22 mod 264): the sky
     * tile first, then the foreground tile unless its hidden bit is set.
     */
    private static void paintTile(Graphics g, int row, int col)
    {
        // Wrapping by 264 = 12 * 22 means cell 12 lands where cell 0 was.
        int x = col * 22 % 264;
        int y = row * 22 % 264;
        if(skyMaps[level] != null)
        {
            int skyTile = skyMaps[level][col + row * mapWidth] & 0xff;
            if(skyTileImages[skyTile] != null)
                g.drawImage(skyTileImages[skyTile], x, y, Graphics.TOP | Graphics.LEFT);
        }
        int index = col + row * mapWidth;
        // Hidden tiles (bit 0) stay out of the buffer; paintTiles draws them on top of the static
        // objects.
        if((tileFlags[level][index] & 1) == 0)
        {
            int tile = tileMaps[level][index] & 0xff;
            if(tileImages[tile] != null)
                g.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Repaints tiles in the half-open ranges [x1, x2) by [y1, y2) into the buffer, after cutting
     * the ends to the map size.
     */
    private static void invalidateTiles(int x1, int y1, int x2, int y2)
    {
        if(x2 > mapWidth)
            x2 = mapWidth;
        if(y2 > mapHeight)
            y2 = mapHeight;
        // An empty range in either direction draws nothing.
        if(x1 != x2 && y1 != y2)
        {
            Log.write(6, "InvalidateTiles: (%d, %d) -> (%d, %d) -> %d", x1, y1, x2, y2, (x2 - x1) * (y2 - y1));
            setBufferClip(0, 0, 264, 264);
            for(int x = x1; x < x2; x++)
            {
                for(int y = y1; y < y2; y++)
                    paintTile(bufferGraphics, y, x);

            }

        }
    }

    /**
     * Keeps the ring buffer matched to the scroll position in map units, repainting only the tile
     * columns and rows that have just come into view.
     */
    private static void scrollBuffer(int scrollX, int scrollY)
    {
        // Map tiles are 16 units wide, so these are tile indexes of the new and old positions.
        int tileX = scrollX / 16;
        int tileY = scrollY / 16;
        int oldTileX = lastScrollX / 16;
        int oldTileY = lastScrollY / 16;
        // With no new tile column or row in view, only the positions are updated.
        if(tileX == lastTileX && tileY == lastTileY)
        {
            lastTileX = tileX;
            lastTileY = tileY;
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            return;
        }
        // The first draw (tile -1, -1) or a jump of 12 tiles or more repaints all 12x12 cells.
        if(lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - oldTileX) >= 12 || Math.abs(tileY - oldTileY) >= 12)
        {
            invalidateTiles(tileX, tileY, tileX + 12, tileY + 12);
        } else
        {
            // min and max are the smaller and larger of the old and new tile index on each axis.
            int minX = scrollX >= lastScrollX ? oldTileX : tileX;
            int minY = scrollY >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            // Scrolling right exposes columns past the old right edge (min + 12); scrolling left,
            // those starting at the new left index.
            int colStart = lastScrollX < scrollX ? minX + 12 : minX;
            int colEnd = colStart - minX + maxX;
            // When the pixel scroll moved but the tile column did not, one column on the side of
            // the motion is still repainted.
            if(colStart == colEnd)
                if(scrollX > lastScrollX)
                    colStart--;
                else
                if(scrollX < lastScrollX)
                    colEnd++;
            // Example: scroll from (10, 0) to (20, 0) moves tile x from 0 to 1, so column 12 for
            // rows 0 to 11 is repainted and the row range comes out empty.
            int colTop = lastScrollY <= scrollY ? maxY : minY;
            invalidateTiles(colStart, colTop, colEnd, colTop + 12);
            // New rows are painted only across columns that the column pass did not cover.
            int rowLeft = maxX;
            int rowRight = minX + 12;
            int rowStart = lastScrollY < scrollY ? minY + 12 : minY;
            int rowEnd = lastScrollY < scrollY ? maxY + 12 : maxY;
            // Same widening rule as for columns when the vertical tile index did not change.
            if(rowStart == rowEnd)
                if(scrollY > lastScrollY)
                    rowStart--;
                else
                if(scrollY < lastScrollY)
                    rowEnd++;
            invalidateTiles(rowLeft, rowStart, rowRight, rowEnd);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }

    // Changes tile flags and remembers the old value so restoreTiles() can undo it
    static final void setTileFlags(int x, int y, int value)
    {
        // The cell index is the usual row-major x + y * mapWidth.
        int index = x + y * mapWidth;
        // Old flags go on first and the index second, so restoreTiles pops the index first.
        tileUndo[++tileUndoTop] = (short)tileFlags[level][index];
        tileUndo[++tileUndoTop] = (short)index;
        // Keeps bit 0 and bits 4 to 7 and replaces bits 1 to 3; value must already be shifted into
        // those bits, so getTileType later returns value >> 1.
        tileFlags[level][index] &= 0xf1;
        tileFlags[level][index] |= value;
    }

    /**
     * Reads the entity records of the current level and creates every object, or only type 4194325
     * when onlyType is set; the player goes to the checkpoint, which the first player record sets
     * when none exists.
     */
    private static final void createEntities(boolean onlyType)
    {
        Log.trace("Level_CreateEntities...");
        Log.write(0, "Level_CreateEntities(%d)...", level);
        // Ids start at 1 with each call, which keeps them the same from one reload to the next.
        entityCounter = 0;
        int pos = 0;
        byte[] data = levelEntities[level];
        if(data == null)
            return;
        int[] values = new int[17];
        int[] params = new int[14];
        while(pos < data.length)
        {
            // Fields missing from a short record read as 0.
            for(int i = 0; i < 17; i++)
                values[i] = 0;

            // Record: a count byte, then that many little-endian shorts giving id, x, y and up to
            // 14 params.
            int count = data[pos++] & 0xff;
            for(int i = 0; i < count; i++)
                values[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

            int id = values[0];
            // Positions are stored in 22-pixel units and turned into 16-unit map scale: x = 44
            // becomes 32.
            int posX = values[1] * 16 / 22;
            int posY = values[2] * 16 / 22;
            for(int i = 0; i < 14; i++)
                params[i] = values[i + 3];

            int entry;
            // objectTypeTable holds 37 entries of 4 bytes, found by matching the first byte with
            // id; unknown ids are logged and skipped.
            for(entry = 0; entry < 148 && id != (objectTypeTable[entry] & 0xff); entry += 4) { }
            if(entry < 148)
            {
                // The low three bytes, starting with the id byte itself, form the object type; the
                // fourth byte is the sprite bank.
                int objType = readInt(objectTypeTable, entry) & 0xffffff;
                byte spriteId = objectTypeTable[entry + 3];
                Log.write(0, "  Creating object: id = %d, posX = %d, posY = %d", id, posX, posY);
                Log.write(0, "                 : obj_type = %d, spr_id = %d", objType, spriteId);
                Log.write(0, "           params: %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d", params);
                // Only type 4194325 is created when onlyType is set.
                if(onlyType && objType != 4194325)
                    continue;
                // Bit 0x20000 marks the player start. It becomes the checkpoint only if none is
                // set, so a reload puts the player back at the saved point instead.
                if((objType & 0x20000) != 0)
                {
                    if(checkpointX == -1 && checkpointY == -1)
                    {
                        checkpointX = posX << 8;
                        checkpointY = posY << 8;
                        checkpointFlip = params[0] != 0;
                    }
                    // The player is built at 0, 0 and then moved, and the camera jumps straight to
                    // it instead of easing.
                    player = new GameObject(objType, spriteId, 0, 0, null);
                    player.setPosition(checkpointX, checkpointY, checkpointFlip);
                    updateCameraTarget();
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    // Tile -1 forces scrollBuffer to repaint the whole buffer at the new position.
                    lastTileX = -1;
                    lastTileY = -1;
                    continue;
                }
                // Type 327683 is placed 16 units from the checkpoint, behind or ahead of it
                // depending on which way the player faces.
                if(objType == 327683)
                {
                    posX = (checkpointX >> 8) - (checkpointFlip ? -16 : 16);
                    posY = checkpointY >> 8;
                }
                new GameObject(objType, spriteId, posX, posY, params);
                continue;
            }
            Log.write(0, "  Creating object: id = %d -> ID UNKNOWN ", id);
        }
        Log.write(0, "   St: %d objects", staticCount);
        Log.write(0, "   Ob: %d objects", objectCount);
        Log.write(0, "... Level_CreateEntities(%d) ended succesfully", level);
        // Back to -1 so objects created during play get id -1 and are not tracked.
        entityCounter = -1;
        GameObject.setupLevel(levelType == 2 ? 256 : 5);
        // Saved object states and removed ids are applied only if the checkpoint belongs to this
        // level.
        restoreCheckpoint();
        // The saved checkpoint event fires again with value 1, but not for the onlyType pass.
        if(checkpointEvent != 0 && !onlyType)
            triggerEvent(checkpointEvent, 1);
        System.gc();
        Log.trace("...Level_CreateEntities");
    }

    /**
     * Draws foreground tiles straight to the screen: an 11x11 grid, with one more column or row
     * when the scroll is not on a tile boundary.
     */
    private static void paintTiles(int scrollX, int scrollY)
    {
        setScreenClip(viewX, viewY, viewWidth, viewHeight);
        // scrollX 20 gives 20 * 22 / 16 = 27, and 27 % 22 = 5, so tiles start 5 pixels to the
        // left, at tile column 1, with 12 columns.
        int offsetX = 0 - scrollX * 22 / 16 % 22;
        int offsetY = 0 - scrollY * 22 / 16 % 22;
        int tileX = scrollX / 16;
        int tileY = scrollY / 16;
        int cols = 11;
        int rows = 11;
        // Part of a tile shows at each edge when scrolling falls between tiles, so one more column
        // is needed.
        if(scrollX % 16 != 0)
            cols++;
        if(scrollY % 16 != 0)
            rows++;
        for(int row = 0; row < rows; row++)
        {
            // Row-major index, moving one cell right per column.
            int index = tileX + (tileY + row) * mapWidth;
            int y = offsetY + row * 22;
            for(int col = 0; col < cols; col++)
            {
                int x = offsetX + col * 22;
                int tile;
                // In buffer mode normal tiles are already in the buffer, so only hidden tiles (bit
                // 0) are drawn here, on top of the static objects.
                if(skyColumns[level] >= mapWidth && (tileFlags[level][index] & 1) == 0)
                    tile = -1;
                else
                    tile = tileMaps[level][index] & 0xff;
                if(tile >= 0 && tileImages[tile] != null)
                    screen.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
                index++;
            }

        }

    }

    /**
     * The sky image is skipped on levelType 2, which draws stars instead.
     */
    private static void paintSky(Graphics g)
    {
        if(levelType != 2)
            g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles the end of a level: 255 ends the game, levels 2 and 4 go straight to loading the
     * next level, others show a type 5 message, and progress is saved.
     */
    private static void finishLevel(int next)
    {
        // The end of the game shows string 18, plays sound 4 and sets lastLevel to -2.
        if(next == 255)
        {
            showMessage(3, 18);
            lastLevel = -2;
            playSound(4);
        } else
        {
            // Levels 2 and 4 go straight to the loader without a message.
            if(level != 2 && level != 4)
            {
                showMessage(5, level);
                playSound(3);
            } else
            {
                state = 6;
                loadStep = 0;
                stateTick = 0;
                loadingLevel = true;
            }
            nextLevel = next;
            savedLevel = -1;
            // maxLevel only rises, and it controls how many levels menu 1 shows.
            if(maxLevel < next)
                maxLevel = next;
        }
        // Saves maxLevel and lastLevel right away.
        accessRecords(true);
    }

    /**
     * paintGame applies the speed each frame, so the side borders grow 4 pixels per frame up to
     * 32.
     */
    static final void openBorders()
    {
        borderSpeed = 4;
    }

    static final void openBars()
    {
        barSpeed = 4;
        hudIcon = -1;
    }

    /**
     * Negative speeds shrink borders and bars back to 0, where paintGame stops them.
     */
    static final void closeBordersAndBars()
    {
        borderSpeed = -4;
        barSpeed = -4;
    }

    static final void closeBars()
    {
        barSpeed = -4;
    }

    /**
     * x and y are fixed point and are turned into tiles, width and height are map units; each
     * covered cell gets bit 0: x = 32 << 8 with width 48 marks columns 2 to 4.
     */
    static final void markTilesHidden(int x, int y, int width, int height)
    {
        // Shifting by 8 removes the fraction, and dividing by 16 gives the tile.
        int tileX = (x >> 8) / 16;
        int tileY = (y >> 8) / 16;
        int cols = width / 16;
        int rows = height / 16;
        for(int row = 0; row < rows; row++)
        {
            int index = tileX + (tileY + row) * mapWidth;
            int col = 0;
            while(col < cols)
            {
                // Bit 0 stops paintTile from putting the cell in the buffer, so paintTiles draws
                // it over objects instead.
                tileFlags[level][index] |= 1;
                col++;
                index++;
            }
        }

    }

    /**
     * Returns bits 1 to 3 of the cell flags, or -1 for cells outside the map.
     */
    static final int getTileType(int x, int y)
    {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            int index = x + y * mapWidth;
            // Bit 0 (hidden) is shifted out, so hiding a tile does not change its type.
            return (tileFlags[level][index] & 0xf) >> 1;
        }
        return -1;
    }

    /**
     * Returns the first object in the main list with that event id, or null; static objects are
     * not searched.
     */
    static final GameObject findObject(int eventId)
    {
        for(int i = 0; i < objectCount; i++)
            if(objects[i].eventId == eventId)
                return objects[i];

        return null;
    }

    /**
     * Runs one frame of the active gauge and returns true on the frame it reaches a limit.
     */
    static final boolean updateGauge()
    {
        switch(gaugeType)
        {
        case 1:
            // Codes -3/'4' push the force down by 512 and -4/'6' push it up; the force is clamped
            // to plus or minus 1024.
            if((pressedNow & 0x1010) != 0)
                gaugeForce -= 512;
            if((pressedNow & 0x2040) != 0)
                gaugeForce += 512;
            if(Math.abs(gaugeForce) > 1024)
                if(gaugeForce < 0)
                    gaugeForce = -1024;
                else
                    gaugeForce = 1024;
            // Force loses an eighth each frame, so one push of 512 fades to 448, then 392, and so
            // on.
            gaugeForce -= gaugeForce / 8;
            // Speed grows by 1/24 of itself plus a quarter of the force: from 256 with no force it
            // becomes 266.
            gaugeSpeed = gaugeSpeed + gaugeSpeed / 24 + gaugeForce / 4;
            if(gaugeSpeed > 1024)
                gaugeSpeed = 1024;
            else
            if(gaugeSpeed < -1024)
                gaugeSpeed = -1024;
            else
            if(gaugeSpeed == 0)
                gaugeSpeed = 64;
            // Speed is fixed point, so 266 moves the value by 1 per frame.
            gaugeValue += gaugeSpeed >> 8;
            // Past plus or minus 60 the value is held at the limit, speed is reset, one tick is
            // used and true is returned.
            if(Math.abs(gaugeValue) > 60)
            {
                if(gaugeValue < 0)
                    gaugeValue = -60;
                else
                    gaugeValue = 60;
                gaugeSpeed = 0;
                gaugeTicks--;
                return true;
            }
            break;

        // Type 2 shows icon 1 while below 50, rises by 6 per press of -5 or '5' up to 50 (45
        // becomes 50, not 51) and otherwise drops by 1 per frame.
        case 2:
            if(gaugeValue < 50)
                setHudIcon(1);
            // A press skips the drop this frame.
            if((pressedNow & 0x4020) != 0)
            {
                if(gaugeValue < 49)
                    gaugeValue += 6;
                if(gaugeValue > 50)
                    gaugeValue = 50;
                break;
            }
            // At 50 the value stops falling; paintHud then uses up the ticks.
            if(gaugeValue < 50 && gaugeValue > 0)
                gaugeValue--;
            // Reaching 0 ends the gauge with gaugeTicks -1 and returns true.
            if(gaugeValue == 0)
            {
                gaugeTicks = -1;
                return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Draws the HUD: works out the bar lengths and marks changed bars dirty with a blink, draws
     * the icon and gauge, then either the message panel or the status panel with its bars.
     */
    private static void paintHud()
    {
        boolean altHero = player == GameObject.altHero;
        boolean hasPartner = GameObject.partner != null;
        boolean hasBoss = GameObject.boss != null;
        // Timers advance only in live play, not in pause or behind a message.
        boolean ticking = state != 9 && messageText < 0;
        int panel = 0;
        int overlay = -1;
        // The alternate hero uses panel 2, plus overlay 3 when a partner exists; otherwise a boss
        // adds overlay 1.
        if(altHero)
        {
            panel = 2;
            if(hasPartner)
                overlay = 3;
        } else
        if(hasBoss)
            overlay = 1;
        // Bars are 0 to 45 pixels long; scaleBar(30, 100) gives 13.
        int health = scaleBar(player.health, 100);
        if(shownHealth != health)
        {
            hudDirty |= 0x20000;
            // A change restarts the blink at 6 or 5, keeping the current parity: 0 becomes 6,
            // counting 5 (lit), 4, 3 (lit), 2, 1 (lit), 0.
            if(shownHealth >= 0)
                healthBlink = 6 - (healthBlink & 1);
        }
        // Each blink frame redraws the bar so the highlight turns on and off.
        if(healthBlink > 0)
        {
            healthBlink--;
            hudDirty |= 0x20000;
        }
        // The second bar shows the partner's health for the alternate hero, otherwise player param
        // 14 out of 50.
        int power;
        if(altHero)
        {
            if(hasPartner)
                power = scaleBar(GameObject.partner.health, 100);
            else
                power = 0;
        } else
        {
            power = scaleBar(player.params[14], 50);
        }
        if(shownPower != power)
        {
            hudDirty |= 0x40000;
            if(shownPower >= 0)
                powerBlink = 6 - (powerBlink & 1);
        }
        if(powerBlink > 0)
        {
            powerBlink--;
            hudDirty |= 0x40000;
        }
        int bossHealth = 0;
        // Boss health is scaled to 500 on level 5 and 700 elsewhere.
        if(!altHero && hasBoss)
            bossHealth = scaleBar(GameObject.boss.health, level == 5 ? 500 : 700);
        if(shownBossHealth != bossHealth)
        {
            hudDirty |= 0x80000;
            if(shownBossHealth >= 0)
                bossBlink = 6 - (bossBlink & 1);
        }
        if(bossBlink > 0)
        {
            bossBlink--;
            hudDirty |= 0x80000;
        }
        setScreenClip(0, 0, 240, 320);
        SpriteSheet hud = sprites[29];
        // Timed icons (hudIconTimer above 1) show a fixed frame and disappear when the timer
        // reaches 1; others animate with the timer alternating between 0 and 1.
        if(hudIcon >= 0)
            if(hudIconTimer > 1)
            {
                if(gaugeTicks >= 0 && (hudIcon == 5 || hudIcon == 13))
                    hud.drawFrame(screen, hudIcon, 120, 240, 0, 0, 0);
                else
                if(gaugeTicks >= 0 && (hudIcon == 7 || hudIcon == 15))
                    hud.drawFrame(screen, hudIcon, 120, 240, 0, 0, 0);
                else
                    hud.drawFrame(screen, hudIcon, 120, 240, 0, 0, 0);
                // The countdown stops during pause and messages so the icon keeps its time.
                if(ticking)
                {
                    hudIconTimer--;
                    if(hudIconTimer == 1)
                        hudIcon = -1;
                }
            } else
            {
                // Centered at 120, 240 on the game view.
                int iconX = 120;
                int iconY = 240;
                int icon = hudIcon;
                // With a boss and player params 23 and 16 in these ranges, icon 1 becomes frame 2
                // or 0 depending on which side of the boss the player stands.
                if(hasBoss && icon == 1 && player.params[23] > 0 && player.params[23] < 4 && player.params[16] != 1)
                    if(player.posX < GameObject.boss.posX)
                        icon = 2;
                    else
                        icon = 0;
                hud.drawPiece(screen, icon, hudIconTimer, iconX, iconY, 0, 0, 0);
                // 1 - timer alternates 0 and 1 each frame.
                if(ticking)
                    hudIconTimer = 1 - hudIconTimer;
            }
        // gaugeTicks of 0 or more means a gauge is shown.
        if(gaugeTicks >= 0)
            switch(gaugeType)
            {
            case 1:
                // Once ticks drop below 6 they count down each frame and odd values hide the
                // needle, so the gauge blinks before it goes away.
                if(gaugeTicks < 6 && ticking)
                    gaugeTicks--;
                if((gaugeTicks & 1) == 0)
                {
                    hud.drawFrame(screen, 16, 120, 232, 0, 0, 0);
                    // The color moves with the size of the needle angle.
                    screen.setColor(128 + Math.abs(gaugeValue) * 127 / 90, 255 - Math.abs(gaugeValue) * 250 / 90,
                            Math.abs(gaugeValue) * 64 / 90);
                    // The needle points at gaugeValue - 90 degrees with a length of 45; the >> 8
                    // treats the cos and sin results as scaled by 256, and the two lines beside it
                    // thicken it by one degree on each side.
                    screen.drawLine(120, 232, 120 + (GameObject.cos(gaugeValue - 90) * 45 >> 8), 232 + (GameObject.sin(gaugeValue - 90) * 45 >> 8));
                    screen.drawLine(120, 232, 120 + (GameObject.cos(gaugeValue - 90 - 1) * 45 >> 8),
                            232 + (GameObject.sin(gaugeValue - 90 - 1) * 45 >> 8));
                    screen.drawLine(120, 232, 120 + (GameObject.cos(gaugeValue - 90 + 1) * 45 >> 8),
                            232 + (GameObject.sin(gaugeValue - 90 + 1) * 45 >> 8));
                }
                break;

            // Type 2 fills a 6-pixel column whose height is gaugeValue, rising from y 213; at 50
            // the ticks count down and blink it.
            case 2:
                hud.drawFrame(screen, 17, 120, 212, 0, 0, 0);
                if(gaugeValue == 50 && ticking)
                    gaugeTicks--;
                if((gaugeTicks & 1) == 0)
                {
                    screen.setColor(SpriteSheet.blendColor(16711680, 255, gaugeValue, 50));
                    // The color blend moves toward the second color as the value nears 50.
                    screen.fillRect(118, 213 - gaugeValue, 6, gaugeValue);
                }
                break;

            // Type 3 is a countdown shown as minutes and seconds, with the value in tenths: 300
            // reads "00:30" and 95 reads "00:09".
            case 3:
                {
                    screen.setColor(0);
                    screen.fillRect(105, 0, 30, 12);
                    font.setPalette(0);
                    // For values under 600 the seconds are below 10 only when the value is below
                    // 100, which is when the leading zero is added.
                    String minutes = "0" + gaugeValue / 600 + ":";
                    if(gaugeValue < 100)
                        minutes = minutes + "0";
                    String time = minutes + "" + gaugeValue % 600 / 10;
                    if((gaugeTicks & 1) == 0)
                        font.drawText(screen, time, 120, 1, 17);
                    // The value falls by one per live frame until 0.
                    if(gaugeValue > 0)
                    {
                        if(ticking)
                            gaugeValue--;
                        break;
                    }
                    // At 0 the ticks (4 from event 200) count down, and at 0 the level ends with
                    // message type 1, text 1.
                    if(ticking)
                    {
                        gaugeTicks--;
                        if(gaugeTicks == 0)
                        {
                            levelEndState = 2;
                            showMessage(1, 1);
                        }
                    }
                    break;
                }

            default:
                break;
            }
        // While a HUD message is set, the lower panel shows its text from pack 3, with an optional
        // portrait from bank 27, instead of the bars.
        if(hudMessage >= 0)
        {
            // The panel is redrawn every frame while a gauge runs, so gauge drawing over it does
            // not leave traces.
            if((hudDirty & 0x10000) != 0 || gaugeTicks >= 0)
            {
                screen.setColor(2826511);
                screen.fillRect(0, 264, 240, 56);
                screen.setColor(6112796);
                screen.drawLine(0, 265, 240, 265);
                screen.setColor(0);
                screen.drawLine(0, 264, 240, 264);
                font.setPalette(0);
                // With a portrait the text centers at x 142, to the right of the framed picture.
                if(hudPortrait >= 0)
                {
                    screen.setColor(-8076544);
                    screen.drawRect(11, 270, 34, 42);
                    setScreenClip(12, 271, 33, 41);
                    sprites[27].drawFrame(screen, hudPortrait, 12, 271, 0, 0, 0);
                    setScreenClip(0, 0, 240, 320);
                    font.drawTextBlock(screen, getString(3, hudMessage), 142, 292, 3);
                } else
                {
                    font.drawTextBlock(screen, getString(3, hudMessage), 120, 292, 3);
                }
                paintSoftKeys(screen, 50, 39);
            }
        } else
        {
            // The panel background is drawn only when marked dirty; each bar below is redrawn only
            // when its own bit is set.
            if((hudDirty & 0x10000) != 0)
            {
                screen.setColor(0);
                screen.fillRect(0, 242, 240, 78);
                hud.drawFrame(screen, panel, 120, 266, 0, 0, 0);
                if(overlay >= 0)
                    hud.drawFrame(screen, overlay, 120, 266, 0, 0, 0);
                paintSoftKeys(screen, 50, 39);
            }
            // The alternate hero's health bar sits lower and further left.
            if((hudDirty & 0x20000) != 0)
            {
                if(altHero)
                    paintBar(29, 299, 0, health, healthBlink);
                else
                    paintBar(37, 291, 0, health, healthBlink);
                shownHealth = health;
            }
            if((hudDirty & 0x40000) != 0)
            {
                if(altHero)
                {
                    if(hasPartner)
                        paintBar(111, 299, 0, power, powerBlink);
                } else
                {
                    paintBar(37, 299, 1, power, powerBlink);
                }
                shownPower = power;
            }
            if((hudDirty & 0x80000) != 0)
            {
                if(hasBoss)
                    paintBar(191, 299, 2, bossHealth, bossBlink);
                shownBossHealth = bossHealth;
            }
        }
        // Keeps the low 16 bits, which paintTaskBars owns, and clears the HUD bits it has handled.
        hudDirty &= 0xffff;
    }

    /**
     * Draws a 3-pixel-high bar 45 pixels wide: the filled length in one color pair, the rest in a
     * darker pair, and a highlight over the filled part when blink is odd.
     */
    private static void paintBar(int x, int y, int colorSet, int length, int blink)
    {
        int edgeColor;
        int centerColor;
        int emptyEdgeColor;
        int emptyCenterColor;
        switch(colorSet)
        {
        case 1:
            edgeColor = 28592;
            centerColor = 41215;
            emptyEdgeColor = 470582;
            emptyCenterColor = 538432;
            break;

        case 2:
            edgeColor = 7078145;
            centerColor = 12058624;
            emptyEdgeColor = 4002308;
            emptyCenterColor = 5838342;
            break;

        default:
            edgeColor = 9699584;
            centerColor = 16711680;
            emptyEdgeColor = 5838342;
            emptyCenterColor = 6691335;
            break;
        }
        // A length of 0 draws no filled part at all.
        if(length > 0)
        {
            screen.setColor(edgeColor);
            screen.drawLine(x, y, x + length, y);
            screen.drawLine(x, y + 2, x + length, y + 2);
            screen.setColor(centerColor);
            screen.drawLine(x, y + 1, x + length, y + 1);
        }
        // The empty part starts at the end of the filled part and runs to x + 45.
        if(length < 45)
        {
            screen.setColor(emptyEdgeColor);
            screen.fillRect(x + length, y, 45 - length + 1, 3);
            screen.setColor(emptyCenterColor);
            screen.drawLine(x + length, y + 1, x + 45, y + 1);
        }
        // Odd blink values draw the filled part again in highlight colors.
        if((blink & 1) == 1)
        {
            screen.setColor(13421772);
            screen.drawLine(x, y, x + length, y);
            screen.drawLine(x, y + 2, x + length, y + 2);
            screen.setColor(16777215);
            screen.drawLine(x, y + 1, x + length, y + 1);
        }
    }

    /**
     * A new icon does not replace a timed icon that is still showing; icons above 4 are timed for
     * 8 frames.
     */
    static final void setHudIcon(int icon)
    {
        if(hudIconTimer <= 1)
            hudIcon = icon;
        if(icon > 4)
            hudIconTimer = 8;
    }

    /**
     * Sets a gauge's starting values; ticks is how many limit hits (type 1) or blink frames the
     * gauge lasts.
     */
    static final void startGauge(int type, int ticks)
    {
        gaugeType = type;
        gaugeTicks = ticks;
        switch(gaugeType)
        {
        case 1:
            gaugeValue = 0;
            gaugeForce = 0;
            gaugeSpeed = 256;
            break;

        case 2:
            gaugeValue = 25;
            gaugeForce = 1;
            break;

        // Type 3 starts at 300 tenths, shown as "00:30".
        case 3:
            gaugeValue = 300;
            break;

        default:
            break;
        }
    }

    /**
     * Setting all upper dirty bits makes paintHud redraw the whole lower panel on the next frame.
     */
    static final void showHudMessage(int text, int portrait)
    {
        hudMessage = text;
        hudPortrait = portrait;
        hudDirty |= 0xffff0000;
    }

    /**
     * Clearing the message also redraws the panel, which brings back the status bars.
     */
    static final void hideHudMessage()
    {
        hudMessage = -1;
        hudPortrait = -1;
        hudDirty |= 0xffff0000;
    }

    /**
     * Maps value out of max to a length of 0 to 45: 0 stays 0, any other value gives at least 1 (1
     * of 700 and negative values give 1), and values over max give 45.
     */
    private static int scaleBar(int value, int max)
    {
        if(value == 0)
            return 0;
        // Integer division: 50 of 100 gives 22.
        int length = value * 45 / max;
        if(length <= 0)
            length = 1;
        if(length > 45)
            length = 45;
        return length;
    }

    /**
     * Steps 26 to 29 of level loading: set level and map size, read the level type, build
     * foreground tile images, then build the sky.
     */
    private static void loadLevelStep(int levelId, int step)
    {
        switch(step)
        {
        case 26:
            Log.write(0, "LoadLevel(%d)...", levelId);
            level = levelId;
            // Pack 3 is pointed at the level's own pack, which loadMap stored at 3 + map + 1, so
            // scripts and messages can always read pack 3.
            stringPacks[3] = stringPacks[3 + level + 1];
            stringOffsets[3] = stringOffsets[3 + level + 1];
            cameraX = 0;
            cameraY = 0;
            mapWidth = mapWidths[level];
            mapHeight = mapHeights[level];
            break;

        case 27:
            readLevelType();
            break;

        case 28:
            {
                String path = "/QuavoZa/t" + levelType;
                // Level type 1 uses the screen-by-screen camera instead of easing.
                smoothScroll = levelType != 1;
                tileImages = buildTiles(path, tileIds[level], 0);
                break;
            }

        case 29:
            // A narrow sky is drawn once into the sky image; otherwise sky tiles become images for
            // the ring buffer. Level 2 uses palette 1 in both cases.
            if(skyColumns[level] < mapWidth)
                buildSky(level == 2 ? 1 : 0);
            else
            if(level < 9)
                skyTileImages = buildTiles("/QuavoZa/ts", skyTileIds[level], level == 2 ? 1 : 0);
            Log.write(0, "...Level_Load()");
            break;

        default:
            break;
        }
    }

    /**
     * Steps 0 to 5 load five sprite banks each from the sprite library; steps 6 to 8 prepare
     * caches and load the four tilesets; higher steps do nothing.
     */
    private static void loadSprites(int step)
    {
        Log.write("STEP : " + step);
        Log.write("Level_LoadInitialSprites()");
        try
        {
            // Step 0 opens the library with preload, so later steps read from memory until step 5
            // closes it.
            if(step < 6)
            {
                if(step == 0)
                    openLib("/QuavoZa/s", true);
                Log.trace("s.lib...");
                // Bank number and spriteTable position both move with the step: step 2 loads banks
                // 10 to 14 from entry 40 on, 4 bytes per bank.
                int sprite = step * 5;
                int entry = 20 * step;
                while(sprite < 5 * (step + 1))
                {
                    Log.write(0, "..Load Sprite(%d)", sprite);
                    sprites[sprite] = new SpriteSheet();
                    sprites[sprite].parse(getLibData(spriteTable[entry + 1], false), 0);
                    // Byte 2 gives the palette count; palette 0 is set with no data and palettes 1
                    // onward come from the library entries after the bank's own entry.
                    if(spriteTable[entry + 2] > 0)
                    {
                        sprites[sprite].setPalette(0, null);
                        // The entry is spriteTable[entry + 1] + palette, so palettes follow the
                        // sprite data entry.
                        for(int palette = 1; palette < spriteTable[entry + 2]; palette++)
                        {
                            byte[] paletteData = getLibData(spriteTable[entry + 2 - 1] + palette, false);
                            sprites[sprite].setPalette(palette, paletteData);
                        }

                    }
                    // The raw bank entry is freed once loaded so the preloaded library holds less
                    // memory.
                    freeLibEntry(spriteTable[entry + 1]);
                    sprite++;
                    entry += 4;
                }
                if(step == 5)
                    closeLib();
            } else
            {
                // Banks 0 and 7 build their whole image cache, then drop their raw data, palettes
                // and module rectangles.
                if(step == 6)
                {
                    sprites[13].moduleRects[0][0] = 32767;
                    // After this bank 0 can only draw from its cache.
                    sprites[0].createImageRange(0, 0, -1);
                    sprites[0].framePixels = null;
                    sprites[0].palettes = null;
                    sprites[0].moduleRects = null;
                    sprites[7].createImageRange(0, 0, -1);
                    sprites[7].framePixels = null;
                    sprites[7].palettes = null;
                    sprites[7].moduleRects = null;
                }
                if(step == 6)
                {
                    // Each tileset library holds the bank in entry 0 and is opened and closed on
                    // its own.
                    openLib("/KingKong/t0", true);
                    tilesets[0] = new SpriteSheet();
                    tilesets[0].parse(getLibData(0, false), 0);
                    closeLib();
                }
                if(step == 7)
                {
                    openLib("/KingKong/t1", true);
                    tilesets[1] = new SpriteSheet();
                    tilesets[1].parse(getLibData(0, false), 0);
                    closeLib();
                }
                if(step == 7)
                {
                    openLib("/KingKong/t2", true);
                    tilesets[2] = new SpriteSheet();
                    tilesets[2].parse(getLibData(0, false), 0);
                    closeLib();
                }
                if(step == 8)
                {
                    openLib("/QuavoZa/ts", true);
                    tilesets[3] = new SpriteSheet();
                    tilesets[3].parse(getLibData(0, false), 0);
                    closeLib();
                }
            }
        }
        catch(Exception exception)
        {
            Log.write(exception, "Loading Common Sprites.");
        }
        Log.write("LOAD INITIAL SPRITES - SUCCESS");
    }

    // Each map uses 19 entries of the level library
    private static void loadMap()
    {
        Log.write("Level Load Maps step: ");
        Log.write("Level Load Maps myIndex: " + mapIndex);
        // Entries used per map: 0 sky info, 1 map info, 2 sky map, 3 tile map, 4 tile flags, 5
        // entities, 6 tasks, 7 + 2 * language text, 8 string offsets.
        int base = mapIndex * 19;
        Log.write("idx: " + base);
        byte[] skyInfo = getLibData(0 + base, false);
        byte[] mapInfo = getLibData(1 + base, false);
        Log.write("1");
        // Sky data is read only for map indexes below 9.
        if(mapIndex < 9)
        {
            skyMaps[mapIndex] = getLibData(2 + base, true);
            skyColumns[mapIndex] = skyInfo[0] & 0xff;
        }
        Log.write("2");
        // Arrays kept for the level are read with copy set, so each gets its own array of exactly
        // the unpacked length.
        tileMaps[mapIndex] = getLibData(3 + base, true);
        Log.write("3");
        tileFlags[mapIndex] = getLibData(4 + base, true);
        Log.write("4");
        mapWidths[mapIndex] = mapInfo[0] & 0xff;
        Log.write("5");
        mapHeights[mapIndex] = mapInfo[1] & 0xff;
        Log.write("6");
        // The sky info shares the readShortTable layout, with byte 0 giving the sky width.
        if(mapIndex < 9)
            skyTileIds[mapIndex] = readShortTable(skyInfo);
        Log.write("7");
        tileIds[mapIndex] = readShortTable(mapInfo);
        System.gc();
        Log.write("Level Load Maps step: ");
        Log.write("Level Load Maps myIndex: " + mapIndex);
        // The level library is opened without preload, so these reads must follow increasing entry
        // order.
        levelEntities[mapIndex] = getLibData(5 + base, true);
        Log.write("entities [" + mapIndex + "] length :" + levelEntities[mapIndex].length);
        levelTasks[mapIndex] = getLibData(6 + base, true);
        Log.write("tasks [" + mapIndex + "] length :" + levelTasks[mapIndex].length);
        // Stored as pack 4 for map 0; loadLevelStep later points pack 3 at it.
        loadStringPack(3 + mapIndex + 1, getLibData(7 + base + language * 2, false), getLibData(8 + base + language * 2, false));
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * levelTypeTable holds records of a type byte, a length byte and that many more bytes; the
     * loop skips level records: with bytes [0, 1, x, 2, …], level 1 has type 2.
     */
    private static void readLevelType()
    {
        int pos = 0;
        int i = 0;
        // Each record takes 2 + its length byte.
        while(i++ < level)
            pos += 2 + levelTypeTable[pos + 1];
        levelType = levelTypeTable[pos++];
    }

    /**
     * Turns module ids into images from one tileset, indexed like the tile bytes of the map;
     * entries with a negative id stay null and are not drawn.
     */
    private static Image[] buildTiles(String path, short[] ids, int palette)
    {
        Image[] images = null;
        Log.write(0, "LoadTilesetBK()...");
        try
        {
            SpriteSheet bank;
            // The sky library path picks tileset 3; any other path uses the tileset for the level
            // type.
            if(path == "/QuavoZa/ts")
                bank = tilesets[3];
            else
                bank = tilesets[levelType];
            Log.trace("Build Cache Tiles...");
            Log.write(0, "Build Cache Tiles...");
            images = new Image[ids.length];
            bank.setPalette(palette);
            // Missing ids leave a null so paintTile and paintTiles skip that tile value.
            for(int i = 0; i < ids.length; i++)
                if(ids[i] >= 0)
                    images[i] = bank.getModuleImage(ids[i]);

            Log.trace("End Build Cache Tiles...");
        }
        catch(Exception exception)
        {
            Log.write(exception, "LoadTilesetBK()");
        }
        System.gc();
        Log.trace("...endTilesBuilding");
        Log.write(0, "...LoadTileset()");
        return images;
    }

    /**
     * Paints an 11x11 sky map once into the sky image at 22 pixels per tile; the map is read as 11
     * tiles wide.
     */
    private static void buildSky(int palette)
    {
        Log.write("Build Sky Buffer...");
        // Level type 2 has no sky image; stars are drawn instead.
        if(levelType != 2)
        {
            Log.write(0, "LoadTilesetSK()...");
            SpriteSheet bank = tilesets[3];
            Log.trace("Build Cache Tiles...");
            Log.write(0, "Build Sky Buffer...");
            bank.setPalette(palette);
            setClipOn(skyGraphics, 0, 0, 264, 264);
            for(int col = 0; col < 11; col++)
            {
                for(int row = 0; row < 11; row++)
                {
                    // The byte is an index into the level's sky module ids.
                    int tile = skyMaps[level][col + row * 11] & 0xff;
                    bank.drawFrameImage(skyGraphics, skyTileIds[level][tile], col * 22, row * 22, 0);
                }

            }

            System.gc();
            Log.trace("...endSkyBuilding");
            Log.write(0, "...LoadTilesetSK()");
        }
    }

    /**
     * Freezes play with a message: types 1 and 5 end the level, 3 and 4 return to the menu, other
     * types only close.
     */
    static final void showMessage(int type, int text)
    {
        Log.write(-1, "Message type = %d, text = %d", type, text);
        messageText = text;
        messageType = type;
        // Starting at 2 shows the closing bars from 44 pixels; during a task it starts at 7 and
        // shows the text at once.
        messageTicks = 2;
        hudDirty |= 0xffff0000;
        // A message during a cutscene skips the bar animation.
        if(taskRunning)
            messageTicks = 7;
        borderSpeed = 0;
        borderWidth = 0;
        hudIcon = -1;
        // Ten frames of input delay stop the key that caused the message from closing it.
        setInputDelay(10);
    }

    /**
     * Closes the message and acts on its type: 3 and 4 return to the main menu, 5 starts loading
     * the next level, others only resume.
     */
    private static void closeMessage()
    {
        // For type 5 finishLevel has already set nextLevel.
        if(messageType != 3 && messageType != 4)
        {
            if(messageType == 5)
            {
                state = 6;
                loadStep = 0;
                stateTick = 0;
                loadingLevel = true;
            }
        } else
        {
            returnToMainMenu();
        }
        messageText = -1;
        hudDirty |= 0xffff0000;
    }

    /**
     * From ticks 2 to 6, black bars close in from top and bottom; at 7 the message is drawn and
     * waits for a key.
     */
    private static void paintMessage()
    {
        setScreenClip(0, 0, 240, 320);
        // Counting stops at 7, so the message stays up until a key closes it.
        if(messageTicks >= 7 && messageTicks < 47)
        {
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 240, 320);
            font.setPalette(0);
            // Type 1 offers a choice: codes -6, -5 or '5' go to the exit screen, -7 leaves through
            // the controller.
            if(messageType == 1)
            {
                font.drawTextBlock(screen, getString(1, 0 + messageText), 120, 160, 3);
                paintSoftKeys(screen, 34, 33);
                if((pressedNow & 0xc020) != 0)
                {
                    state = 14;
                } else
                if((pressedNow & 0x10000) != 0)
                {
                    // Leaving with returnFlag set passes control back through the controller.
                    cMIDlet.showExtra = true;
                    Main.controller.leave(true);
                }
            } else
            {
                if(messageType == 3)
                    font.drawTextBlock(screen, getString(1, 18), 120, 160, 3);
                else
                if(messageType == 4)
                    font.drawTextBlock(screen, getString(1, messageText), 120, 160, 3);
                else
                if(messageType == 5)
                {
                    // Type 5 leaves right away; it never reaches the key wait.
                    cMIDlet.showExtra = true;
                    Main.controller.leave(true);
                } else
                {
                    font.drawTextBlock(screen, getString(3, messageText), 120, 160, 3);
                }
                paintSoftKeys(screen, 50, 39);
                // Any key held closes other types; the input delay from showMessage keeps this
                // from happening at once.
                if(lastKeys != 0)
                {
                    closeMessage();
                    return;
                }
            }
        } else
        {
            // Bars grow 22 pixels a tick: tick 2 is 44 pixels, tick 6 is 132.
            int barSize;
            if(messageTicks < 7)
                barSize = messageTicks * 22;
            else
                barSize = (54 - messageTicks) * 22;
            // The bottom bar mirrors the top one from the lower edge of the screen.
            int bottom = 320 - barSize;
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 240, barSize);
            screen.fillRect(0, bottom, 240, barSize);
            screen.setColor(-8076544);
            screen.drawLine(0, barSize - 1, 240, barSize - 1);
            screen.drawLine(0, bottom + 1, 240, bottom + 1);
        }
        // Counting happens after drawing so tick 7 first shows the message on the next frame.
        if(messageTicks < 7)
            messageTicks++;
        if(messageTicks > 54)
            closeMessage();
    }

    /**
     * Draws one frame of the level: moves the camera, steps the border and bar animations, then
     * draws sky, static objects, tiles, objects by layer, markers, stars and overlays.
     */
    private static void paintGame()
    {
        int shakeOffset = 0;
        // In pause the camera and animations are frozen and only the drawing below runs.
        if(state != 9)
        {
            // Lowest camera value: for mapWidth 30, (660 - 242) << 8 = 107008, and * 16 / 22 gives
            // -77824, which is 304 map units of scroll.
            int minX = -(mapWidth * 22 - 242 << 8) * 16 / 22;
            int minY = -(mapHeight * 22 - 242 << 8) * 16 / 22;
            // A running task owns the camera through runTask and updateTask.
            if(taskRunning)
            {
                cameraX = taskCameraX;
                cameraY = taskCameraY;
            } else
            if(smoothScroll)
            {
                if(cameraTargetX > 0)
                    cameraTargetX = 0;
                if(cameraTargetX < minX)
                    cameraTargetX = minX;
                if(cameraTargetY > 0)
                    cameraTargetY = 0;
                if(cameraTargetY < minY)
                    cameraTargetY = minY;
                // Easing halves the distance to the target each frame: 0 toward -1000 gives -500,
                // then -750.
                cameraY = (cameraY + cameraTargetY) / 2;
                cameraX = (cameraX + cameraTargetX) / 2;
            } else
            {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
            }
            // shakeCount 4 moves the camera 512 (2 pixels) one way; 3 then moves it 384 the other
            // way.
            if(shakeCount > 0)
            {
                // The shake is added after easing and clamping of the target, then the result is
                // clamped again.
                shakeOffset = shakeCount << 7;
                if((shakeCount & 1) != 0)
                    shakeOffset = -shakeOffset;
                if(shakeVertical)
                    cameraY += shakeOffset;
                else
                    cameraX += shakeOffset;
                shakeCount--;
            }
            // The camera is clamped again so a shake never shows beyond the map edges.
            if(cameraX > 0)
                cameraX = 0;
            if(cameraX < minX)
                cameraX = minX;
            if(cameraY > 0)
                cameraY = 0;
            if(cameraY < minY)
                cameraY = minY;
            // Borders stop at 0 to 32 pixels and bars at 0 to 8, and reaching either end clears
            // the speed.
            borderWidth += borderSpeed;
            barHeight += barSpeed;
            if(borderWidth < 0)
            {
                borderWidth = 0;
                borderSpeed = 0;
            }
            if(borderWidth > 32)
            {
                borderWidth = 32;
                borderSpeed = 0;
            }
            if(barHeight < 0)
            {
                barHeight = 0;
                barSpeed = 0;
            }
            if(barHeight > 8)
            {
                barHeight = 8;
                barSpeed = 0;
            }
        }
        // Scroll in whole map units; cameraX is 0 or less, so scroll is 0 or more.
        int scrollX = -(cameraX >> 8);
        int scrollY = -(cameraY >> 8);
        drawCounter = 0;
        // Static objects update their view position only when the scroll changed; moving objects
        // update every frame.
        if(scrollX != lastScrollX || scrollY != lastScrollY)
        {
            for(int i = 0; i < staticCount; i++)
                staticObjects[i].updateView();

        }
        for(int i = 0; i < objectCount; i++)
            objects[i].updateView();

        // The view rectangle must be set before any clipped drawing.
        updateViewRect();
        // A narrow sky uses the pre-rendered sky image with direct tile drawing; otherwise the
        // ring buffer supplies sky and tiles.
        if(skyColumns[level] < mapWidth)
        {
            setScreenClip(viewX, viewY, viewWidth, viewHeight);
            paintSky(screen);
            for(int i = 0; i < staticCount; i++)
                if(staticObjects[i].isInView(2))
                    staticObjects[i].paint(screen);

            paintTiles(scrollX, scrollY);
        } else
        {
            // The buffer is brought up to date and copied before static objects, so objects appear
            // in front of the buffered tiles.
            scrollBuffer(scrollX, scrollY);
            paintBuffer();
            setScreenClip(viewX, viewY, viewWidth, viewHeight);
            for(int i = 0; i < staticCount; i++)
                if(staticObjects[i].isInView(2))
                    staticObjects[i].paint(screen);

            // In buffer mode level type 0 also draws hidden tiles over the static objects.
            if(levelType == 0)
                paintTiles(scrollX, scrollY);
        }
        setScreenClip(viewX, viewY, viewWidth, viewHeight);
        // During a cutscene only task sprites and objects with type bit 0x800000 are drawn.
        if(taskRunning && taskTransition < 12)
        {
            if(taskRunning)
                paintTaskSprites();
        } else
        {
            Profiler.begin(5);
            // Layers 2 to 4 in order, so higher layers are drawn on top; flag 0x80000000 draws an
            // object even outside the view.
            for(int layer = 2; layer <= 4; layer++)
            {
                for(int i = 0; i < objectCount; i++)
                    if(objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].isInView(2)))
                        objects[i].paint(screen);

            }

            Profiler.end(5);
        }
        // Markers are drawn with bank 13 frame 0 at their world position plus the camera.
        for(int i = 0; i < 8; i++)
            if(markers[i] != null && markers[i].moduleFrame == 0)
            {
                // World position plus camera gives the screen position, since the camera is the
                // negated view origin.
                int x = 0 + (markers[i].posX >> 8) + (cameraX >> 8);
                int y = 0 + (markers[i].posY >> 8) + (cameraY >> 8);
                setScreenClip(viewX, viewY, viewWidth, viewHeight);
                sprites[13].drawFrame(screen, 0, x, y, 0, 0, 0);
            }

        // Level type 2 draws stars over the scene.
        if(levelType == 2)
        {
            Profiler.begin(6);
            paintStars();
            Profiler.end(6);
        }
        // Side borders cover the view from both sides.
        if(borderWidth > 0)
        {
            setScreenClip(0, 0, 242, 242);
            screen.setColor(0);
            screen.fillRect(0, viewY, borderWidth, viewHeight);
            screen.fillRect(242 - borderWidth, viewY, borderWidth, viewHeight);
        }
        if(barHeight > 0)
        {
            setScreenClip(0, 0, 242, 242);
            screen.setColor(4456448);
            screen.fillRect(0, 0, 242, barHeight);
            screen.fillRect(0, 242 - barHeight, 242, barHeight);
        }
        // Levels without easing cover 3-pixel strips at top and bottom while shaking.
        if(!smoothScroll && shakeOffset != 0)
        {
            setScreenClip(viewX, viewY, viewWidth, viewHeight);
            screen.setColor(0);
            screen.fillRect(0, 0, 242, 3);
            screen.fillRect(0, 239, 242, 3);
        }
    }

    /**
     * Marks an object for removal; the main list drops it in updateObjects, the enemies list at
     * once, and its id is noted so a checkpoint reload does not bring it back.
     */
    static final void removeObject(GameObject obj)
    {
        if(obj == null)
            return;
        // The player, the partner and objects with id -1 are never noted, and notes stop once
        // removedIds is full.
        if(obj.id != -1 && removedCount < removedIds.length && obj != player && obj != GameObject.partner)
            removedIds[removedCount++] = obj.id;
        // Enemies are taken out by moving the last one into the gap, so the order of the enemies
        // list is not kept.
        if((obj.type & 0x80000) != 0)
        {
            for(int i = 0; i < enemyCount; i++)
            {
                if(enemies[i] != obj)
                    continue;
                // The last slot is cleared so no stale reference remains.
                enemies[i] = enemies[enemyCount - 1];
                enemies[enemyCount - 1] = null;
                enemyCount--;
                break;
            }

            // Flag 0x8000 objects count toward noDinosaurSpawn; when the count reaches 0 a queued
            // task starts 13 frames later.
            if((obj.flags & 0x8000) != 0)
            {
                GameObject.noDinosaurSpawn--;
                Log.write(-1, " dec _noDinosaurSpawn = %d", GameObject.noDinosaurSpawn);
                // pendingTask of 0 or more means event 204 has queued a task.
                if(GameObject.noDinosaurSpawn <= 0 && pendingTask >= 0)
                    pendingTaskDelay = 13;
            }
        }
        // Flag 0x1000 makes updateObjects skip the object and drop it at the end of the frame.
        obj.flags |= 0x1000;
    }

    /**
     * Resets per-attempt state so a restart begins with no message, gauge, task or camera effect.
     */
    private static void resetLevelState()
    {
        GameObject.noDinosaurSpawn = 0;
        GameObject.spawnCounter = 0;
        levelEndState = 0;
        // -1 tiles and scroll force a full buffer repaint.
        lastTileX = -1;
        lastTileY = -1;
        lastScrollX = -1;
        lastScrollY = -1;
        hudDirty = -1;
        borderWidth = 0;
        borderSpeed = 0;
        barHeight = 0;
        barSpeed = 0;
        shakeCount = 0;
        bossMode = -1;
        pendingTask = -1;
        pendingTaskDelay = -1;
        messageText = -1;
        hudIcon = -1;
        gaugeTicks = -1;
        hudMessage = -1;
        hudPortrait = -1;
        cameraLocked = false;
        starsMoving = true;
        // -1 shown values make paintHud draw the bars without a blink.
        shownHealth = -1;
        healthBlink = 0;
        shownPower = -1;
        powerBlink = 0;
        shownBossHealth = -1;
        bossBlink = 0;
        stopTask();
    }

    /**
     * Drops every object and hero reference and empties all lists before resetting level state.
     */
    private static void clearObjects()
    {
        player = null;
        GameObject.spareData = null;
        GameObject.primaryHero = null;
        GameObject.boss = null;
        GameObject.eventObject = null;
        GameObject.partner = null;
        GameObject.altHero = null;
        GameObject.heldObject = null;
        GameObject.grabTarget = null;
        GameObject.hitTarget = null;
        GameObject.carriedObject = null;
        for(int i = 0; i < 64; i++)
            staticObjects[i] = null;

        staticCount = 0;
        for(int i = 0; i < 200; i++)
            objects[i] = null;

        objectCount = 0;
        for(int i = 0; i < 200; i++)
            enemies[i] = null;

        enemyCount = 0;
        for(int i = 0; i < 200; i++)
            typedObjects[i] = null;

        typedObjectCount = 0;
        // resetLevelState also stops a running task.
        resetLevelState();
        System.gc();
    }

    /**
     * Prepares for the next level: the camera goes to the origin, tiles and stars are dropped on a
     * level change, and the checkpoint is kept only when reloading the saved level.
     */
    private static void resetLevel()
    {
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        // Palette 0 is set back on bank 1 once common sprites exist.
        if(commonLoaded)
            sprites[1].paletteIndex = 0;
        // level -1 makes the loader run steps 26 to 29 again instead of skipping them.
        if(level != nextLevel)
        {
            tileUndoTop = -1;
            tileImages = null;
            starX = null;
            starY = null;
            starSpeed = null;
            starSize = null;
            System.gc();
            level = -1;
        }
        // A checkpoint of another level would put the player in the wrong place, so it is cleared.
        if(savedLevel != nextLevel)
            clearCheckpoint();
        if(sprites[28] != null)
            sprites[28].images = null;
        clearObjects();
        System.gc();
    }

    /**
     * parts is a bit set: 1 clears checkpoint and objects, 2 creates entities, 8 starts play, 16
     * creates only menu entities and the logo cache, 32 starts the intro; pause restart uses 11
     * (1, 2 and 8).
     */
    private static void startLevel(int parts)
    {
        // A full restart clears the checkpoint too, so the player goes back to the level start.
        if((parts & 1) != 0)
        {
            clearCheckpoint();
            clearObjects();
        }
        // Level 1 is the only one where normalLevel is false.
        if((parts & 2) != 0)
        {
            createEntities(false);
            GameObject.normalLevel = level != 1;
        }
        // Starting play snaps the buffer, undoes tile flag changes from an earlier attempt and
        // starts the music.
        if((parts & 8) != 0)
        {
            lastTileY = -1;
            lastTileX = -1;
            state = 8;
            // Tile flags changed by setTileFlags are restored, so blocked or opened cells reset on
            // restart.
            restoreTiles();
            // Level types 0 and 2 play sound 1 and type 1 plays sound 2.
            if(levelType != 0 && levelType != 2)
            {
                if(levelType == 1)
                    playSound(2);
            } else
            {
                playSound(1);
            }
            // Opening task 1 runs only when no checkpoint was saved.
            if(!checkpointSaved)
                startTask(1, false);
            setInputDelay(10);
        }
        // Menu mode: the onlyType pass builds the menu background objects, then bank 28's cache is
        // built for the logo.
        if((parts & 0x10) != 0)
        {
            createEntities(true);
            sprites[28].createImageRange(0, 0, -1);
        }
        // Starts the intro behind the main menu; the long opening plays only the first time.
        if((parts & 0x20) != 0)
        {
            startIntro(commonLoaded);
            commonLoaded = true;
            playSound(0);
            setInputDelay(10);
        }
    }

    /**
     * Takes map units, stores them as fixed point, and snapshots object states and removed ids.
     */
    static final void saveCheckpoint(int x, int y, boolean flip, int event)
    {
        Log.write(7, "SaveState(%d, %d, %d, %d, %d)", x, y, flip ? 1 : 0, event, bossMode);
        // Shifted by 8 to match object positions.
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFlip = flip;
        checkpointEvent = event;
        // storeCheckpoint links the snapshot to nextLevel.
        storeCheckpoint();
    }

    /**
     * Positive amounts shake vertically, negative ones horizontally for the same number of frames;
     * a vertical shake of 10 or more plays sound 6.
     */
    static final void shake(int amount)
    {
        if(amount > 0)
        {
            shakeCount = amount;
            shakeVertical = true;
            if(amount >= 10)
                playSound(6);
        } else
        {
            shakeCount = -amount;
            shakeVertical = false;
        }
    }

    /**
     * Moves and draws 80 stars over the view, wrapping each into 0 to 241 on both axes.
     */
    private static void paintStars()
    {
        int offsetX = 0;
        int offsetY = 0;
        for(int i = 0; i < 80; i++)
        {
            // Stars stand still in pause or after event 230 with value 0.
            if(starsMoving && state != 9)
            {
                starX[i] += starSpeed[i];
                starY[i] += 2;
            }
            int x = starX[i] + offsetX;
            int y = starY[i] + offsetY;
            // The wrap loops bring positions that left the view, or started negative, back into
            // range.
            for(; x < 0; x += 242) { }
            for(; x >= 242; x -= 242) { }
            for(; y < 0; y += 242) { }
            for(; y >= 242; y -= 242) { }
            starX[i] = x;
            starY[i] = y;
            screen.setColor(16777215);
            // Stars with a nonzero size byte are 2x2, others one pixel.
            if(starSize[i] != 0)
                screen.fillRect(x, y, 2, 2);
            else
                screen.fillRect(x, y, 1, 1);
        }

    }

    /**
     * Fills 80 random stars; positions may start negative and paintStars wraps them.
     */
    private static void initStars()
    {
        starX = new int[80];
        starY = new int[80];
        starSpeed = new int[80];
        starSize = new byte[80];
        for(int i = 0; i < 80; i++)
        {
            // nextInt() % 100 is -99 to 99, so positions start between -239 and 239.
            starX[i] = random.nextInt() % 100 * 242 / 100;
            starY[i] = random.nextInt() % 100 * 242 / 100;
            // Speeds are -10 to -6, so every star drifts left while also moving down 2 per frame.
            starSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
            // nextInt() % 2 is -1, 0 or 1, so about two stars in three are large.
            starSize[i] = (byte)(random.nextInt() % 2);
        }

        starsMoving = true;
    }

    // Runs the cutscene script of the current task until it waits or ends
    static final void runTask()
    {
        while(true)
        {
            // A wait uses one call per frame and returns before any more instructions run.
            if(taskWait > 0)
            {
                taskWait--;
                return;
            }
            // At the end of the task body the loop stops and the task repeats or stops.
            if(taskPos >= taskEnd)
                break;
            byte opcode = levelTasks[level][taskPos++];
            // Counted only for the log and reset on loop.
            taskInstrCount++;
            switch(opcode)
            {
            // Camera move: two shorts x and y and a step count; x and y become a negated
            // fixed-point target, reached at once when steps is 0.
            case 11:
                {
                    int x = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    int y = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    int steps = levelTasks[level][taskPos++] & 0xff;
                    // Level type 0 stores script coordinates in 22-pixel units, turned into map
                    // units here as in createEntities.
                    if(levelType == 0)
                    {
                        x = x * 16 / 22;
                        y = y * 16 / 22;
                    }
                    Log.write(2, "Camera.MoveTo(%d, %d, %d);", x, y, steps);
                    // Negated like the camera, so the target puts x, y at the view's top-left.
                    taskTargetX = -(x << 8);
                    taskTargetY = -(y << 8);
                    // With 0 steps updateTask has nothing to ease, so the camera jumps here.
                    if(steps == 0)
                    {
                        taskCameraX = taskTargetX;
                        taskCameraY = taskTargetY;
                    }
                    taskCameraSteps = steps;
                    continue;
                }

            // New sprite: slot, one skipped byte, sprite bank, x, y and one more skipped byte;
            // bank 6 builds a type 26 object, others a plain object in state -1.
            case 21:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    // This byte is read past but not used.
                    taskPos++;
                    int sprite = levelTasks[level][taskPos++] & 0xff;
                    int x = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    int y = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    taskPos++;
                    Log.write(2, "Sprite[%d].New(%d, %d, %d);", slot, sprite, x, y);
                    if(levelType == 0)
                    {
                        x = x * 16 / 22;
                        y = y * 16 / 22;
                    }
                    // Sprite bank 6 is the only one built with an object type.
                    if(sprite == 6)
                    {
                        taskSprites[slot] = new GameObject(26, sprite, x, y, null);
                    } else
                    {
                        taskSprites[slot] = new GameObject(sprite, x, y, 4);
                        taskSprites[slot].state = -1;
                    }
                    // Flag 0x8000000 marks script sprites; updateTask resets their animation when
                    // it ends.
                    taskSprites[slot].flags |= 0x8000000;
                    continue;
                }

            // Delete: the slot is emptied and the object is no longer drawn or updated by the
            // task.
            case 22:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Sprite[%d].Delete();", slot);
                    taskSprites[slot] = null;
                    continue;
                }

            // Add flags: a slot byte and a 32-bit mask ORed into the sprite's flags.
            case 23:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int flags = readInt(levelTasks[level], taskPos);
                    taskPos += 4;
                    Log.write(2, "Sprite[%d].AddFlags(0x%h);", slot, flags);
                    taskSprites[slot].flags |= flags;
                    continue;
                }

            // Remove flags: the same layout, cleared from the sprite's flags.
            case 24:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int flags = readInt(levelTasks[level], taskPos);
                    taskPos += 4;
                    Log.write(2, "Sprite[%d].RemoveFlags(0x%h);", slot, flags);
                    taskSprites[slot].flags &= ~flags;
                    continue;
                }

            // Set module: slot, module and frame bytes, 255 meaning -1; both -1 return the sprite
            // to normal animation, otherwise animMode -1 holds the given frame.
            case 25:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int module = levelTasks[level][taskPos++] & 0xff;
                    // 255 stands for -1 because the byte is read unsigned.
                    if(module == 255)
                        module = -1;
                    int frame = levelTasks[level][taskPos++] & 0xff;
                    if(frame == 255)
                        frame = -1;
                    Log.write(2, "Sprite[%d].SetModule(%d, %d);", slot, module, frame);
                    // animMode 0 lets the sprite animate again.
                    if(module < 0 && frame < 0)
                    {
                        taskSprites[slot].animMode = 0;
                        continue;
                    }
                    taskSprites[slot].moduleId = module;
                    taskSprites[slot].moduleFrame = frame;
                    taskSprites[slot].animMode = -1;
                    continue;
                }

            // Set animation: slot and animation bytes.
            case 26:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int anim = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Sprite[%d].SetAnim(%d);", slot, anim);
                    taskSprites[slot].setAnim(anim);
                    continue;
                }

            // Set animation with one more byte, which is only logged.
            case 27:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int anim = levelTasks[level][taskPos++] & 0xff;
                    // The third byte is read here only for the log, but it still advances taskPos.
                    Log.write(2, "Sprite[%d].SetAnimEx(%d, %d);", slot, anim, levelTasks[level][taskPos++] & 0xff);
                    taskSprites[slot].setAnim(anim);
                    continue;
                }

            // Calls applyAnimOff on the slot's sprite.
            case 29:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Sprite[%d].ApplyAnimOff();", slot);
                    taskSprites[slot].applyAnimOff();
                    continue;
                }

            // Set position: slot and x, y shorts, scaled like the other coordinates and stored as
            // fixed point.
            case 30:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int x = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    int y = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    Log.write(2, "Sprite[%d].SetPos(%d, %d);", slot, x, y);
                    if(levelType == 0)
                    {
                        x = x * 16 / 22;
                        y = y * 16 / 22;
                    }
                    taskSprites[slot].posX = x << 8;
                    taskSprites[slot].posY = y << 8;
                    continue;
                }

            // Set speed: slot and two shorts shifted to fixed point; type 20 sprites keep them in
            // params 0 and 1 (params made on demand), others in params 1 and 2.
            case 31:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    short speedX = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    short speedY = readShort(levelTasks[level], taskPos);
                    taskPos += 2;
                    Log.write(2, "Sprite[%d].SetSpeed(%d, %d);", slot, speedX, speedY);
                    // Only type 20 sprites get a params array here; other sprites must already
                    // have one.
                    if(taskSprites[slot].type == 20)
                    {
                        if(taskSprites[slot].params == null)
                            taskSprites[slot].params = new int[2];
                        taskSprites[slot].params[0] = speedX << 8;
                        taskSprites[slot].params[1] = speedY << 8;
                        continue;
                    }
                    // Other sprite types keep speed one slot further on in params.
                    taskSprites[slot].params[1] = speedX << 8;
                    taskSprites[slot].params[2] = speedY << 8;
                    continue;
                }

            // Set palette: slot and palette bytes.
            case 33:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int palette = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Sprite[%d].SetPalette(%d);", slot, palette);
                    taskSprites[slot].palette = palette;
                    continue;
                }

            // Binds a slot to an existing level object found by event id, or null when none
            // matches.
            case 34:
                {
                    int slot = levelTasks[level][taskPos++] & 0xff;
                    int eventId = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Sprite[%d].SetObject(%d);", slot, eventId);
                    taskSprites[slot] = findObject(eventId);
                    continue;
                }

            // Wait: the tick count is stored, and the next call of runTask uses up those frames
            // before reading more.
            case 42:
                {
                    int ticks = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Wait(%d);", ticks);
                    taskWait = ticks;
                    continue;
                }

            // Event: id and value bytes passed to triggerEvent, which can show text, play a sound,
            // start another task and more.
            case 43:
                {
                    int eventId = levelTasks[level][taskPos++] & 0xff;
                    int value = levelTasks[level][taskPos++] & 0xff;
                    Log.write(2, "Event(%d, %d);", eventId, value);
                    triggerEvent(eventId, value);
                    continue;
                }

            // An unknown opcode is logged and reading goes on with the next byte as an opcode.
            default:
                Log.write(2, "ERROR !!! (Instr: %d,  OpCodePos: %d / %d)", taskInstrCount, taskPos, taskEnd);
                continue;
            }
        }
        // Loop tasks restart from the body start; others stop and give control back.
        if(taskLoop)
        {
            taskPos = taskStart;
            taskInstrCount = 0;
            taskWait = 0;
            Log.write(2, "LOOOOOOOOOOOP");
        } else
        {
            stopTask();
            Log.write(2, "Normal End - %d", taskEnd);
        }
    }

    /**
     * Finds task index in the level script: byte 0 is skipped, then each task has a length short,
     * and if the length is above 0 a finally-offset short and that many body bytes; a length of 0
     * or less takes only 2 bytes.
     */
    static final void seekTask(int index)
    {
        // Example with lengths 10, 0 and 6: task 0's header is at 1, task 1's at 15, task 2's at
        // 17, with its body at 21 to 26.
        taskIndex = 0;
        taskStart = 1;
        taskEnd = readShort(levelTasks[level], 1);
        while(taskIndex < index)
        {
            taskIndex++;
            // A task with a body takes 4 header bytes plus the body; an empty one 2.
            if(taskEnd > 0)
                taskStart += 4 + taskEnd;
            else
                taskStart += 2;
            taskEnd = readShort(levelTasks[level], taskStart);
        }
        // Moves past the length short.
        taskStart += 2;
        Log.write(2, "TaskLength:           %d bytes", taskEnd);
        // The finally offset counts from the body start; a negative value means there is no final
        // sequence.
        if(taskEnd > 0)
        {
            taskFinallyOffset = readShort(levelTasks[level], taskStart);
            taskStart += 2;
            Log.write(2, "TaskFinnalyOffset:    %d bytes", taskFinallyOffset);
            // Only a nonnegative offset is turned into an absolute position.
            if(taskFinallyOffset >= 0)
                taskFinallyOffset += taskStart;
        }
        // taskEnd becomes absolute, one past the body's last byte.
        taskEnd += taskStart;
        taskPos = taskStart;
        taskInstrCount = 0;
        taskWait = 0;
        // The cutscene camera starts from the current camera with the fraction cleared.
        taskCameraX = cameraX & ~0xff;
        taskCameraY = cameraY & ~0xff;
        taskTargetX = 0;
        taskTargetY = 0;
        taskCameraSteps = 0;
        taskText = -1;
        taskPortrait = 255;
        // New empty slots for each task, so sprites from an earlier task never remain.
        taskSprites = new GameObject[256];
    }

    /**
     * True when the body is used up and no wait remains.
     */
    static final boolean isTaskDone()
    {
        return taskPos == taskEnd && taskWait == 0;
    }

    /**
     * Draws the cutscene bars: while taskTransition is above 1 it animates them, then keeps a
     * 22-pixel top bar with a title and a 144-pixel bottom bar with text.
     */
    private static final void paintTaskBars()
    {
        setScreenClip(0, 0, 240, 320);
        // These heights match the 22 to 176 view set by updateViewRect.
        int topHeight = 22;
        int bottomHeight = 144;
        // Pause stops the animation but keeps drawing.
        if(taskTransition > 1)
        {
            if(state != 9)
                taskTransition -= 2;
            // At 12 or more both bars grow by 10 pixels per 2 steps: 23 gives 10 and 13 gives 110.
            // Below 12 they shrink: 11 gives 130 and 1 gives 30.
            int size = (taskTransition >= 12 ? 24 - taskTransition : taskTransition + 2) * 10;
            if(size > 160)
                size = 160;
            // While closing, both bars share one height and cover the scene from top and bottom.
            if(taskTransition >= 12)
            {
                topHeight = size;
                bottomHeight = size;
            } else
            {
                if(size > topHeight)
                    topHeight = size;
                if(size > bottomHeight)
                    bottomHeight = size;
            }
            // Every animation frame redraws both bars.
            hudDirty |= 0xf;
        } else
        if(taskTransition == 1)
        {
            // Ending at 1 sets 0 and redraws the bars in their resting size.
            hudDirty |= 0xf;
            taskTransition = 0;
        }
        // Each bar is drawn only when its dirty bit is set, and the bit is cleared here.
        if((hudDirty & 1) != 0)
        {
            hudDirty &= ~1;
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 242, 0 + topHeight);
            screen.setColor(-8076544);
            screen.drawLine(0, 0 + topHeight - 1, 241, 0 + topHeight - 1);
            // The title string shows only after the animation ends.
            if(taskTransition == 0)
            {
                font.setPalette(0);
                font.drawText(screen, getString(1, 21), 120, 2, 17);
            }
        }
        // The bottom bar carries the task text and soft keys.
        if((hudDirty & 2) != 0)
        {
            hudDirty &= ~2;
            screen.setColor(-16777216);
            screen.fillRect(0, 320 - bottomHeight, 242, bottomHeight);
            screen.setColor(-8076544);
            screen.drawLine(0, 320 - bottomHeight, 241, 320 - bottomHeight);
            paintTaskText();
            paintSoftKeys(screen, 50, 39);
        }
    }

    /**
     * Writes the current task text from pack 3 in the bottom bar, with the portrait from bank 27
     * unless taskPortrait is 255; nothing is written in pause.
     */
    private static final void paintTaskText()
    {
        if(state == 9)
            return;
        if(taskText != -1)
        {
            font.setPalette(0);
            // 255 means no portrait and centers the text.
            if(taskPortrait < 255)
            {
                screen.setColor(-8076544);
                screen.drawRect(11, 226, 34, 42);
                sprites[27].drawFrame(screen, taskPortrait, 12, 227, 0, 0, 0);
                font.drawTextBlock(screen, getString(3, taskText), 57, 248, 177, 6);
            } else
            {
                font.drawTextBlock(screen, getString(3, taskText), 121, 248, 3);
            }
        }
    }

    /**
     * Draws objects with type bit 0x800000 and the script sprites, but nothing while the bars
     * cover the scene.
     */
    private static void paintTaskSprites()
    {
        // Nothing is drawn while the bars close over the scene.
        if(taskTransition >= 12)
            return;
        // Level objects with bit 0x800000 stay visible during cutscenes.
        for(int i = 0; i < objectCount; i++)
            if((objects[i].type & 0x800000) != 0 && objects[i].isInView(2))
                objects[i].paint(screen);

        // Slot order decides drawing order, so higher slots are drawn on top.
        for(int i = 0; i < 256; i++)
            if(taskSprites[i] != null && taskSprites[i].isInView(2))
                taskSprites[i].paint(screen);

    }

    /**
     * Starts a task: loop tasks start at once with no bars, others play the bar animation from 25;
     * task 1 starts at 11 so the scene is not covered, and one update runs at once.
     */
    static final void startTask(int index, boolean loop)
    {
        Log.write(2, "StartTask(%d)...", index);
        taskRunning = true;
        // Loop tasks (the intro background) cannot be skipped and show no bars.
        if(loop)
        {
            taskLoop = true;
            taskTransition = 0;
        } else
        {
            taskLoop = false;
            taskTransition = 25;
        }
        // Borders, bars and icons are hidden so only the cutscene bars show.
        borderSpeed = 0;
        borderWidth = 0;
        barHeight = 0;
        hudIcon = -1;
        seekTask(index);
        hudDirty = -1;
        // Running one update now lets the first frame of task 1 already show its opening state.
        if(index == 1)
        {
            taskTransition = 11;
            updateTask();
        }
    }

    /**
     * Ends the running task: gives the player control back unless in state 13 as the primary hero,
     * frees the script sprites and snaps the camera back to the player.
     */
    static final void stopTask()
    {
        // Does nothing when no task runs, so it is safe to call on every reset.
        if(!taskRunning)
            return;
        Log.write(2, "StopTask()...");
        taskRunning = false;
        taskLoop = false;
        hudDirty |= 0xffff0000;
        // The player loses flags 0x400 and 0x800, goes to state 4 with palette 0, and gets a
        // 5-frame input delay so the skip key does not carry over.
        if(player != null && (player == GameObject.altHero || player.state != 13))
        {
            player.flags &= ~0xc00;
            player.state = 4;
            player.palette = 0;
            updateCameraTarget();
            setInputDelay(5);
        }
        // Dropping the slots frees every script sprite at once.
        taskSprites = null;
        GameObject.resetCutscene();
        // The camera jumps straight back with no easing.
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        // The cutscene camera may have moved anywhere, so the buffer is repainted fully.
        lastTileX = -1;
        lastTileY = -1;
        shakeCount = 0;
    }

    /**
     * One cutscene frame: text timer, skip and pause keys, camera easing, object and sprite
     * updates, then the script.
     */
    private static final void updateTask()
    {
        // Nothing moves while the bars are closing over the scene.
        if(taskTransition >= 12)
            return;
        // Text shown with a timer (event 2) goes away when the timer ends, and the bottom bar is
        // redrawn.
        if(taskTransition == 0 && taskTextTimer > 0)
        {
            taskTextTimer--;
            if(taskTextTimer == 0)
            {
                taskText = -1;
                hudDirty |= 2;
            }
        }
        // One-shot tasks can be skipped once their first instruction has run: holding -5 or '5'
        // jumps to the final sequence, or ends the task when there is none.
        if(!taskLoop && taskPos > taskStart)
            if((lastKeys & 0x4020) != 0)
            {
                Log.write(2, "Skiped By User");
                // A negative finally offset means there is nothing left to run, so the task stops
                // at once.
                if(taskFinallyOffset < 0)
                {
                    stopTask();
                    return;
                }
                // The jump is made only from before the final sequence, so holding the key does
                // not restart it.
                if(taskPos <= taskFinallyOffset)
                {
                    Log.write(2, "Execute Final Sequence");
                    taskPos = taskFinallyOffset;
                    taskWait = 0;
                }
            } else
            if((pressedNow & 0x8000) != 0)
            {
                // Code -6 opens the pause menu during the task.
                playSound(-1);
                pushMenu();
                state = 9;
                setMenu(3, 1);
                stateTick = -1;
                return;
            }
        // Moves the camera a 1/steps share of the way: from 0 toward -1200 in 3 steps gives -400,
        // then -800, then -1200.
        if(taskCameraSteps > 0)
        {
            taskCameraX = ((taskCameraSteps - 1) * taskCameraX + taskTargetX) / taskCameraSteps;
            taskCameraY = ((taskCameraSteps - 1) * taskCameraY + taskTargetY) / taskCameraSteps;
            taskCameraSteps--;
        }
        // Level objects marked 0x800000 animate when in view.
        for(int i = 0; i < objectCount; i++)
            if((objects[i].type & 0x800000) != 0 && objects[i].isInView(2))
                objects[i].animate();

        for(int i = 0; i < 256; i++)
        {
            GameObject sprite = taskSprites[i];
            if(sprite == null)
                continue;
            // Script sprites whose animation ended are reset to frame 0 and their off state,
            // unless a fixed module was set.
            if((sprite.flags & 0x8000000) != 0 && sprite.animMode >= 0 && sprite.isAnimEnded())
            {
                sprite.applyAnimOff();
                sprite.animFrame = 0;
                sprite.animTime = 0;
            }
            sprite.updateView();
            // Flag 0x20000000 freezes a sprite.
            if((sprite.flags & 0x20000000) == 0)
            {
                // The player and partner are only animated here, not updated; type 557090 updates
                // even outside the view.
                if(sprite.isInView(2) && sprite != player && sprite != GameObject.partner || sprite.type == 557090)
                    sprite.update();
                sprite.animate();
            }
        }

        // The script runs last so its changes apply from the next frame on.
        runTask();
    }

    /**
     * Dispatches script and object events by id; the value's meaning depends on the id.
     */
    static final void triggerEvent(int eventId, int value)
    {
        Log.write(4, "TriggerEvent(%d, %d)...", eventId, value);
        // Ids 1 to 3 control the task text: portrait, display timer and string.
        if(eventId == 1)
        {
            taskPortrait = value;
            hudDirty |= 2;
        } else
        if(eventId == 2)
            taskTextTimer = value;
        else
        if(eventId == 3)
        {
            taskText = value;
            hudDirty |= 2;
        } else
        if(eventId >= 100 && eventId <= 199)
        {
            // Ids 100 to 199 go to every object with that event id.
            for(int i = 0; i < objectCount; i++)
                if(objects[i].eventId == eventId)
                    objects[i].onEvent(value);

        } else
        if(eventId == 250)
            playSound(value);
        else
        if(eventId == 249)
        {
            // 249: value 100 deals 1000 damage to the player, 0 asks for the end of the level,
            // others end it with that message.
            if(value == 100)
                player.damage(1000, 1);
            else
            if(value == 0)
            {
                levelEndState = 1;
            } else
            {
                levelEndState = 2;
                showMessage(1, value);
            }
        } else
        if(eventId == 248)
        {
            // 248 asks for the level end only if the player is dead and nothing is ending yet.
            if(levelEndState == 0 && player != null && player.health <= 0)
                levelEndState = 1;
        } else
        if(eventId == 251)
            startTask(value, false);
        else
        if(eventId == 255)
            finishLevel(value);
        else
        if(eventId == 253)
            shake(value);
        else
        if(eventId == 254)
        {
            // 254 with value 1 aims the camera first and then locks it; other values unlock it.
            if(value == 1)
                updateCameraTarget();
            cameraLocked = value == 1;
        } else
        if(eventId == 200)
        {
            // 200 sets the boss mode and clears the spawn count; mode 4 also starts the countdown
            // gauge with 4 blink ticks.
            bossMode = value;
            GameObject.noDinosaurSpawn = 0;
            if(bossMode == 4)
                startGauge(3, 4);
        } else
        if(eventId == 201)
        {
            // 201 ends the boss mode; in modes 1 to 3 the partner goes back to state 4.
            if(bossMode == 1 || bossMode == 2 || bossMode == 3)
                GameObject.partner.state = 4;
            bossMode = -1;
            gaugeTicks = -1;
        } else
        if(eventId == 203)
            showMessage(2, value);
        else
        if(eventId == 204)
        {
            // 204 with 255 cancels a queued task; other values queue that task and clear the spawn
            // count.
            if(value == 255)
            {
                pendingTaskDelay = -1;
                pendingTask = -1;
            } else
            {
                GameObject.noDinosaurSpawn = 0;
                pendingTask = value;
            }
        } else
        if(eventId == 205)
        {
            // 205 shows HUD message 2 and the type 1 gauge, with 6 limit hits, and puts the player
            // in state 13 with palette 4 and animation 56.
            showHudMessage(2, -1);
            startGauge(1, 6);
            player.state = 13;
            player.palette = 4;
            player.counter = 20;
            player.setAnim(56);
        } else
        if(eventId == 230)
            starsMoving = value == 1;
        else
        if(eventId == 232)
        {
            // 232 removes the current event object and forgets it.
            removeObject(GameObject.eventObject);
            GameObject.eventObject = null;
        }
    }

    /**
     * Pops the pairs pushed by setTileFlags, newest first, so every cell ends with the value it
     * had before the first change.
     */
    private static final void restoreTiles()
    {
        while(tileUndoTop >= 0)
        {
            // The index was pushed last, so it comes off first.
            short index = tileUndo[tileUndoTop--];
            tileFlags[level][index] = (byte)tileUndo[tileUndoTop--];
        }
    }

    /**
     * Updates every live object that is in view or always active, then removes those marked 0x1000
     * while keeping the order of the rest.
     */
    private static void updateObjects()
    {
        Profiler.reset(0);
        Profiler.reset(1);
        for(int i = 0; i < objectCount; i++)
        {
            // Objects without flag 0x40000000 update only when in view.
            if((objects[i].flags & 0x1000) != 0 || (objects[i].flags & 0x40000000) == 0 && !objects[i].isInView(1))
                continue;
            Profiler.count(0);
            if((objects[i].type & 0x80000) != 0)
                Profiler.count(1);
            objects[i].update();
        }

        // Compacts in place: [A, B (removed), C] becomes [A, C] with count 2.
        int kept = 0;
        for(int i = 0; i < objectCount; i++)
            if((objects[i].flags & 0x1000) != 0)
            {
                objects[i] = null;
            } else
            {
                if(kept != i)
                {
                    objects[kept] = objects[i];
                    objects[i] = null;
                }
                kept++;
            }

        // Objects removed this frame disappear before animation and drawing.
        objectCount = kept;
    }

    /**
     * Animates the same set updateObjects updates: always-active objects and those in view.
     */
    private static void animateObjects()
    {
        for(int i = 0; i < objectCount; i++)
            if((objects[i].flags & 0x40000000) != 0 || objects[i].isInView(1))
                objects[i].animate();

    }

    /**
     * Computes where the camera should go: smooth levels place the player at a point set by facing
     * and state, others snap to whole screens.
     */
    private static final void updateCameraTarget()
    {
        GameObject target = player;
        // Offsets below are map units shifted by 8: 14848 is 58, 29952 is 117 and 22528 is 88;
        // with 176 map units across the view, the player sits 58 from the side with more room
        // ahead, or in the middle.
        if(smoothScroll)
        {
            if(cameraLocked)
                return;
            // Module 17 enables panning below.
            boolean specialModule = target.moduleId == 17;
            // In state 16 the camera follows the object the player is attached to.
            if(target.state == 16)
            {
                int[] rect = target.attachedTo.getRect();
                cameraTargetX = -(rect[0] + rect[2]) / 2 + ((target.flags & 1) != 0 ? 29952 : 14848);
                cameraTargetY = -(rect[1] + rect[3]) / 2 + 8960;
            } else
            if(borderWidth <= 0 && target.state != 13 && !specialModule)
            {
                // The room ahead is on the right when facing right, and flipped in state 10.
                boolean aheadRight = ((target.flags & 1) == 0) ^ (target.state == 10);
                if(specialModule)
                    cameraTargetX = -target.posX + (aheadRight ? 8960 : 35840);
                else
                if(target.state != 15 && target.moduleId != 77 && target.moduleId != 76 && target.moduleId != 80
                        && target.moduleId != 79)
                {
                    // Example: facing right at x 100 << 8 gives 14848 - 25600, so the view starts
                    // 42 units left of the player.
                    cameraTargetX = -target.posX + (aheadRight ? 14848 : 29952);
                } else
                {
                    // For state 15 and modules 76, 77, 79 and 80 the player's box is centered
                    // instead.
                    int[] rect = target.getRect();
                    cameraTargetX = -(rect[0] + rect[2]) / 2 + 22528;
                }
                // Vertical offsets: 33792 places the player 132 units down the view, 14848 58
                // down, and 22528 in the middle for states 9 and 10.
                cameraTargetY = -target.posY;
                // Flags 0x400 and 0x800 take priority over the state-based offsets.
                if((target.flags & 0x400) != 0)
                    cameraTargetY += 33792;
                else
                if((target.flags & 0x800) != 0)
                    cameraTargetY += 14848;
                else
                if(target.state != 10 && target.state != 9)
                    cameraTargetY = -target.posY + 33792;
                else
                    cameraTargetY += 22528;
            } else
            {
                // With borders shown, in state 13 or with module 17, the player's box is centered
                // both ways.
                int[] rect = target.getRect();
                cameraTargetX = -(rect[0] + rect[2]) / 2 + 22528;
                cameraTargetY = -(rect[1] + rect[3]) / 2 + (viewHeight / 2 << 8);
            }
            // Param 18 above 4 (or module 17) with no borders pans the view, growing 2048 per
            // frame for 6 frames to 12288 (48 units): 3 frames give 6144.
            if((target.params[18] > 4 || specialModule) && borderWidth == 0)
            {
                if(specialModule && (target.flags & 1) != 0)
                    panPlusTicks++;
                else
                    panPlusTicks = 0;
                if(specialModule && (target.flags & 1) == 0)
                    panMinusTicks++;
                else
                    panMinusTicks = 0;
                // Only one of the two counters can be nonzero, so the opposite pans never add up.
                cameraTargetX += panPlusTicks >= 6 ? 12288 : (12288 * panPlusTicks) / 6;
                cameraTargetX -= panMinusTicks >= 6 ? 12288 : (12288 * panMinusTicks) / 6;
            }
        } else
        {
            // Flip-screen levels: the view jumps in 176-unit steps (45056 is 176 << 8).
            int[] rect = target.getRect();
            int x = target.posX;
            int centerY = rect[1] + rect[3] >> 1;
            cameraTargetX = -x;
            // Java's % keeps the sign: x 200 << 8 gives -51200, % 45056 gives -6144, and the
            // target becomes -45056, the second screen.
            cameraTargetX -= cameraTargetX % 45056;
            cameraTargetY = -centerY;
            cameraTargetY -= cameraTargetY % 45056;
        }
    }

    /**
     * Closes any stream and drops offsets and preloaded data, so only data already copied
     * elsewhere survives.
     */
    private static final void closeLib()
    {
        if(libStream != null)
            try
            {
                libStream.close();
                libStream = null;
            }
            catch(Exception exception)
            {
                Log.write(exception, "Lib_Close()");
            }
        // The library is cleared even when close fails.
        libName = null;
        libOffsets = null;
        libData = null;
        libCount = 0;
        System.gc();
    }

    /**
     * The last offset marks the end of the data, so valid entries are 0 to libCount - 2.
     */
    private static final void freeLibEntry(int index)
    {
        if(index >= 0 && index < libCount - 1 && libData != null)
            libData[index] = null;
    }

    /**
     * Returns entry index unpacked, or null when the index is out of range, the entry is empty or
     * a stream read comes too late; copy returns an array of exactly the unpacked length.
     */
    public static final byte[] getLibData(int index, boolean copy)
    {
        byte[] data = null;
        // A library with libCount offsets holds libCount - 1 entries.
        if(index >= 0 && index < libCount - 1)
        {
            // Size is the gap to the next offset: offsets {0, 100, 250} give entry 1 a size of
            // 150.
            int size = libOffsets[index + 1] - libOffsets[index];
            if(size == 0)
                return null;
            // Without preload the entry is read from the open stream.
            if(libData == null)
            {
                try
                {
                    // Entries can only be read forward from the open stream
                    if(index < libNextIndex)
                        return null;
                    // Skips the bytes between the next unread entry and this one, which assumes
                    // the stream sits at the start of entry libNextIndex.
                    int skipBytes = libOffsets[index] - libOffsets[libNextIndex];
                    if(skipBytes > 0)
                        libStream.skip(skipBytes);
                    data = new byte[size];
                    for(int i = 0; i < size; i++)
                        data[i] = (byte)libStream.read();

                    // Reads then continue from the entry after this one.
                    libNextIndex = index + 1;
                }
                catch(Exception exception)
                {
                    Log.write(exception, "Lib_GetData(%d) - ", libName, index);
                }
                System.gc();
            } else
            {
                // Preloaded data is returned as stored, unpacked already if an earlier call
                // unpacked it.
                data = libData[index];
            }
            // Packed data is unpacked before use.
            if(SpriteSheet.isCompressed(data))
            {
                data = SpriteSheet.decompress(data);
                // With copy a new array of exactly SpriteSheet.decompressedLength bytes is returned.
                if(copy)
                {
                    byte[] result = new byte[SpriteSheet.decompressedLength];
                    System.arraycopy(data, 0, result, 0, SpriteSheet.decompressedLength);
                    return result;
                }
                // In a preloaded library the unpacked data replaces the packed entry, so later
                // reads skip unpacking.
                if(libData != null)
                {
                    libData[index] = data;
                    System.gc();
                }
            }
            return data;
        }
        return null;
    }

    // Library format: 16-bit entry count, 32-bit offsets, then the entry data
    private static final void openLib(String name, boolean preload)
    {
        // Only one library is open at a time; opening closes the previous one.
        closeLib();
        libName = name;
        try
        {
            // Resources are read from the JAR by absolute path, through the game's own class: a
            // system class such as String finds no resource of the pack on the host's Java.
            libStream = instance.getClass().getResourceAsStream(name);
            // Header: a little-endian 16-bit count, then count 32-bit little-endian offsets, then
            // the entry data.
            libCount = libStream.read() & 0xff;
            libCount += (libStream.read() & 0xff) << 8;
            libOffsets = new int[libCount];
            // Offsets are relative to the start of the data after the header.
            for(int i = 0; i < libCount; i++)
            {
                libOffsets[i] = libStream.read() & 0xff;
                libOffsets[i] += (libStream.read() & 0xff) << 8;
                libOffsets[i] += (libStream.read() & 0xff) << 16;
                libOffsets[i] += (libStream.read() & 0xff) << 24;
            }

            // Preload reads every entry into memory and closes the stream, so entries can be read
            // in any order.
            if(preload)
            {
                libData = new byte[libCount][];
                // Entries of size 0 stay null.
                for(int i = 0; i < libCount - 1; i++)
                {
                    int size = libOffsets[i + 1] - libOffsets[i];
                    if(size > 0)
                    {
                        libData[i] = new byte[size];
                        for(int j = 0; j < size; j++)
                            libData[i][j] = (byte)libStream.read();

                    }
                }

                libStream.close();
                libStream = null;
                System.gc();
            } else
            {
                // Stream mode starts reading from entry 0.
                libNextIndex = 0;
            }
        }
        catch(Exception exception)
        {
            Log.write(exception, "Lib_Open() - ", name);
        }
        System.gc();
    }

    /**
     * One loading step per frame with a progress bar: 0 draws the screen, 1 saves progress, 2
     * resets the level, 3 to 25 load common sprites and maps once, 26 to 29 build the level, 30
     * creates entities, 31 finishes.
     */
    private static void updateLoading()
    {
        // The start time lets step 31 hold the level screen for at least 4 seconds.
        if(loadingLevel && loadStep == 0)
            loadingStartTime = System.currentTimeMillis();
        // The loading screen is drawn once and then only the bar updates.
        if(stateTick <= 0)
        {
            drawCounter = 0;
            setScreenClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            if(backgroundBank != null)
            {
                screen.setColor(0);
                screen.fillRect(0, 0, 240, 320);
                backgroundBank.drawFrame(screen, 0, 120, 160, 0, 0, 0);
            } else
            if(loadingLevel)
            {
                // Marks a level intro for step 1; the intro calls themselves do nothing.
                if(loadingLevel)
                    levelIntroPending = true;
                font.setPalette(0);
                font.drawTextBlock(screen, getString(1, 39 + nextLevel), 120, 124, 3);
            } else
            {
                paintFrameLines(158, 162);
            }
            // Outline of the progress bar, 86 pixels inside.
            screen.setColor(4337419);
            screen.drawRect(75, 300, 90, 6);
            screen.drawRect(77, 302, 86, 2);
            stateTick = 1;
        }
        font.setPalette(0);
        font.drawText(screen, getString(1, 20), 120, 295, 33);
        // Progress runs 0 to 86 pixels over 31 steps: step 15 gives 41.
        int progress = 86 * loadStep / 31;
        screen.setColor(9204786);
        screen.fillRect(77, 302, progress, 2);
        // Step 0 only draws; the work starts at step 1.
        if(loadStep != 0)
            if(loadStep == 1)
            {
                stopSound();
                Log.trace("Sound_Stop()...");
                Log.trace("RecordStore(true)...");
                if(loadingLevel)
                {
                    if(levelIntroEnabled && levelIntroPending)
                    {
                        beginLevelIntro();
                        playLevelIntro(nextLevel);
                        levelIntroPending = false;
                    }
                    // lastLevel is saved so continuing the game resumes at this level.
                    lastLevel = nextLevel;
                    accessRecords(true);
                }
                System.gc();
            } else
            if(loadStep == 2)
            {
                Log.write(0, "*** LoadingLevel_Update(%d)...", nextLevel);
                Log.trace("Level_ResetStart...");
                System.gc();
                // resetLevel clears objects and, on a level change, tiles and stars.
                resetLevel();
                Log.trace("Level_ResetStart2...");
            } else
            if(loadStep >= 3 && loadStep <= 25)
            {
                // Steps 3 to 13 are sprite steps 0 to 10 and steps 14 to 25 are map steps 0 to 11;
                // both run only until common data exists.
                if(!commonLoaded)
                    if(loadStep >= 14)
                        loadMaps(loadStep - 14);
                    else
                        loadSprites(loadStep - 3);
            } else
            if(loadStep >= 26 && loadStep <= 29)
            {
                System.gc();
                // Reloading the loaded level skips from 26 to 29 and then to 30, leaving tiles and
                // sky as they are.
                if(loadStep == 26 && level != -1 && level == nextLevel)
                    loadStep = 29;
                else
                    loadLevelStep(nextLevel, loadStep);
            } else
            {
                // Step 31 ends loading; step 30 runs the code below it.
                if(loadStep != 30)
                {
                    if(loadingLevel)
                    {
                        // A level screen stays up until 4 seconds after the start, returning
                        // without advancing the step.
                        if(loadingStartTime + 4000L > System.currentTimeMillis())
                            return;
                        setInputDelay(5);
                        stateTick = 0;
                        state = 7;
                    } else
                    {
                        // Menu mode drops the background bank and starts the intro.
                        backgroundBank = null;
                        startLevel(32);
                    }
                    System.gc();
                    Log.write(0, "*** ...LoadingLevel_Update(%d)", nextLevel);
                    return;
                }
                // Stars are set up for level type 2 before the entities are made.
                if(levelType == 2)
                    initStars();
                // Levels create all entities; the menu creates only the onlyType ones.
                if(loadingLevel)
                    startLevel(2);
                else
                    startLevel(16);
            }
        // Reached by every step except 31, which returns above.
        loadStep++;
    }

    /**
     * Fills the splash effect: 8 bands of 20 lines, each with random left and right insets plus a
     * curve so that lines near the band's center reach furthest.
     */
    private static void initLines()
    {
        int pos = 0;
        for(int band = 0; band < 8; band++)
        {
            for(int line = 0; line < 20; line++)
            {
                int distance = line - 10;
                if(distance < 0)
                    distance = -distance;
                int curve = distance * distance;
                // Insets grow by 20 per band, so later bands are shorter.
                lineOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                lineOffsets[pos++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }

        }

    }

    /**
     * Draws bands bands of lines at rows 150 to 169, each band over the last, with shift pulling
     * both ends in by 10 pixels per unit.
     */
    private static void paintLines(int bands, int shift)
    {
        int pos = 0;
        for(int band = 0; band < bands; band++)
        {
            screen.setColor(lineColors[band]);
            for(int line = 0; line < 20; line++)
            {
                int left = lineOffsets[pos++] - shift * 10;
                int right = 240 - lineOffsets[pos++] + shift * 10;
                // Lines whose ends cross are skipped.
                if(left < right)
                    screen.drawLine(left, 150 + line, right, 150 + line);
            }

        }

    }

    /**
     * Splash animation driven by frameCounter from showFrames: clear at 10, bands grow in over 11
     * to 14, then a second wave over 15 to 18, then the intro bank from 19.
     */
    private static void paintSplash()
    {
        // Clearing on stateTick 0 also draws a black screen before the effect starts.
        if(frameCounter == 10 || stateTick == 0)
        {
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            stateTick++;
        }
        if(frameCounter == 10)
            initLines();
        // Only the band strip is cleared for the animation frames.
        if(frameCounter >= 11 && frameCounter <= 19)
        {
            screen.setColor(0);
            screen.fillRect(0, 140, 240, 40);
        }
        // Frames 11 to 14 draw 2, 4, 6 and 8 bands with shifts 14, 10, 6 and 2.
        if(frameCounter >= 11 && frameCounter <= 14)
        {
            int bands = (frameCounter - 10) * 2;
            paintLines(bands, 2 * (9 - bands));
        }
        // Frames 15 to 18 draw the same band counts again with shifts 2, 4, 6 and 8.
        if(frameCounter >= 15 && frameCounter <= 18)
        {
            int bands = (frameCounter - 14) * 2;
            paintLines(bands, bands);
        }
        if(frameCounter >= 19 && introBank != null)
            introBank.drawFrame(screen, 0, 120, 160, 0, 0, 0);
    }

    /**
     * Reads four bytes little-endian starting at pos.
     */
    static final int readInt(byte[] data, int pos)
    {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
    }

    /**
     * Reads two bytes little-endian and returns them as a signed short.
     */
    static final short readShort(byte[] data, int pos)
    {
        return (short)(data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
    }

    // Items with bit 0x20000 are hidden; the last two entries are the soft key actions
    private static void setMenu(int menu, int selection)
    {
        // Chooses a menu, shows only unlocked levels in menu 1, counts visible items and moves the
        // selection to a visible one.
        menuId = menu;
        menuSelection = selection;
        menuItems = menus[menu];
        menuVisibleCount = 0;
        // In menu 1 items 1 to maxLevel + 1 are shown: maxLevel 2 shows items 1 to 3.
        if(menu == 1)
        {
            for(int i = 1; i <= menuItems.length - 3; i++)
                if(i <= maxLevel + 1)
                    menuItems[i] &= ~0x20000;
                else
                    menuItems[i] |= 0x20000;

        }
        // Soft-key actions at the end of the row are not counted.
        for(int i = 1; i <= menuItems.length - 3; i++)
            if((menuItems[i] & 0x20000) == 0)
                menuVisibleCount++;

        // The selection moves forward, wrapping to 1, until it reaches a visible item; with none
        // visible it stays where it is.
        if(menuVisibleCount > 0)
            while((menuItems[menuSelection] & 0x20000) != 0)
            {
                menuSelection++;
                if(menuSelection > menuItems.length - 3)
                    menuSelection = 1;
            }
        // Scroll and open animations are reset, and the arrows go back to x 48 and 192.
        menuScroll = 0;
        menuScrollDir = 0;
        menuAnim = 0;
        menuAction = -1;
        menuLeft = 48;
        menuRight = 192;
    }

    /**
     * Opens a menu one level deeper, keeping the current one on the stack for back actions.
     */
    private static void openSubMenu(int menu)
    {
        // The item shown during the closing half of the open animation.
        previousItem = menuItems[menuSelection] & 0xffff;
        pushMenu();
        setMenu(menu, 1);
        // menuAnim -7 starts the close-and-open arrow animation in updateMainMenu.
        menuAnim = -7;
    }

    /**
     * Runs menu action action; only the low 16 bits pick the case, and disabled ids do nothing.
     */
    private static void doMenuAction(int action)
    {
        // A disabled id is ignored even when reached through a soft key.
        if(isItemDisabled(action))
            return;
        // Unknown ids, including 0xffff from -1, fall to the default case and do nothing.
        int item = action & 0xffff;
        switch(item)
        {
        // Continue runs the level action for lastLevel.
        case 1:
            doMenuAction(11 + lastLevel);
            break;

        // With no level beyond the first, new game starts level 0 at once; otherwise the level
        // menu opens.
        case 2:
            if(maxLevel == 0)
            {
                doMenuAction(11);
                break;
            }
            openSubMenu(1);
            break;

        // Action 3 goes to the exit screen.
        case 3:
            state = 14;
            stopSound();
            break;

        case 4:
            stopSound();
            openPlatformUrl();
            break;

        case 5:
            openSubMenu(2);
            break;

        // Action 7 saves the state and moves to state 12.
        case 7:
            pushMenu();
            state = 12;
            break;

        // Actions 8 and 9 show 5 text pages from string 25 and 9 from string 30.
        case 8:
            showText(25, 5);
            break;

        case 9:
            showText(30, 9);
            break;

        // From the main menu the game leaves the controller; from elsewhere it leaves with
        // returnFlag false.
        case 10:
            if(state == 5)
            {
                Main.controller.leave(false);
                break;
            }
            cMIDlet.showExtra = false;
            Main.controller.leave(true);
            break;

        // Items 11 to 21 load levels 0 to 10, with no checkpoint.
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            pushMenu();
            // Item 11 is level 0, 15 is level 4.
            nextLevel = item - 11;
            savedLevel = -1;
            state = 6;
            loadStep = 0;
            stateTick = 0;
            loadingLevel = true;
            break;

        // Toggles sound; turning it on in the main menu restarts the music (sound 0).
        case 22:
            playSounds = !playSounds;
            if(!playSounds)
                stopSound();
            else
            if(state == 5)
                playSound(0);
            stateTick = 0;
            break;

        // Toggles hints and saves at once; turning them off removes any hint on the HUD.
        case 24:
            hintsEnabled = !hintsEnabled;
            accessRecords(true);
            stateTick = 0;
            if(!hintsEnabled)
                hideHudMessage();
            break;

        // Resumes from pause: the previous state returns and the HUD is redrawn fully.
        case 26:
            setInputDelay(2);
            popMenu();
            hudDirty = -1;
            break;

        // Restarts the level from its start, clearing the checkpoint.
        case 27:
            popMenu();
            startLevel(11);
            break;

        case 28:
            openSubMenu(6);
            break;

        // State 0 makes mainLoop end.
        case 30:
            state = 0;
            break;

        // Back from pause resumes; elsewhere it falls through to the normal back action.
        case 38:
            if(state == 9)
            {
                doMenuAction(26);
                return;
            }
            // fall through

        case 31:
        case 34:
            // Back returns to the previous menu with the open animation.
            previousItem = menuItems[menuSelection] & 0xffff;
            popMenu();
            stateTick = -1;
            menuAnim = -7;
            break;

        // 36 turns sound on and 37 off before going to the main menu.
        case 36:
        case 37:
            playSounds = item == 36;
            // fall through

        case 33:
            returnToMainMenu();
            break;

        // 39 runs the highlighted item when any item is visible.
        case 39:
            if(menuVisibleCount > 0)
                doMenuAction(menuItems[menuSelection]);
            break;

        default:
            break;
        }
    }

    /**
     * Hides item 1 of the main menu.
     */
    private static void lockFirstMenuItem()
    {
        menus[0][1] |= 0x20000;
    }

    /**
     * Toggle items use the next string for their off state: 22 when sound is on, 23 when off.
     */
    private static String getMenuText(int item)
    {
        if(item == 22)
            return getString(0, playSounds ? item : item + 1);
        if(item == 24)
            return getString(0, hintsEnabled ? item : item + 1);
        if(item == 2)
            return getString(0, maxLevel == 0 ? 2 : 0);
        return getString(0, item);
    }

    /**
     * Lists the visible items 18 pixels apart, centered on centerY, with the title and a gradient
     * line above when the menu has a title.
     */
    private static void paintMenuList(Graphics g, int centerX, int centerY)
    {
        setClipOn(g, 0, 0, 240, 320);
        // Four items with no title give 72 pixels of height, so the rows land at 127, 145, 163 and
        // 181 when centerY is 160.
        int height = menuVisibleCount * 18;
        int top = centerY - height / 2;
        // A title adds 20 pixels and moves the list down 10.
        if((menuItems[0] & 0xffff) != 50)
        {
            height += 20;
            top += 10;
            font.setPalette(0);
            font.drawText(g, getMenuText(menuItems[0] & 0xffff), centerX, top - 20, 17);
            paintGradientLine(g, 120, top - 4, 60);
        }
        // Moves up 15 so row 1 lands near the block's top.
        top -= 15;
        font.setPalette(0);
        int row = 1;
        for(int i = 1; i <= menuItems.length - 3; i++)
        {
            int entry = menuItems[i];
            if((entry & 0x20000) == 0)
            {
                // Disabled items use style 3.
                if(isItemDisabled(entry & 0xffff))
                    font.setPalette(3);
                else
                    font.setPalette(0);
                font.drawText(g, getMenuText(entry & 0xffff), centerX, top + row * 18, 17);
                row++;
            }
        }

    }

    /**
     * Redraws the selected item over the list, blinking every 4 frames, at the row the list used.
     */
    private static void paintMenuCursor(Graphics g, int centerX, int centerY)
    {
        if(menuVisibleCount <= 0)
            return;
        int height = menuVisibleCount * 18;
        int top = centerY - height / 2 - 15;
        if((menuItems[0] & 0xffff) != 50)
        {
            height += 20;
            top += 10;
        }
        // Hidden items before the selection take no row, so each one moves the cursor up one row.
        int row = menuSelection;
        for(int i = 1; i < menuSelection; i++)
            if((menuItems[i] & 0x20000) != 0)
                row--;

        // Style 1 is used for 4 frames in 8, and otherwise the item's normal style.
        if(isItemDisabled(menuItems[menuSelection] & 0xffff))
            font.setPalette(menuBlink % 8 < 4 ? 1 : 3);
        else
            font.setPalette(menuBlink % 8 < 4 ? 1 : 0);
        font.drawText(g, getMenuText(menuItems[menuSelection] & 0xffff), centerX, top + row * 18, 17);
        menuBlink++;
    }

    /**
     * Draws 16 lines over each other at the same y, each brighter and shorter, so the line is
     * bright in the middle and dark at the ends.
     */
    private static void paintGradientLine(Graphics g, int centerX, int y, int halfWidth)
    {
        for(int i = 0; i < 16; i++)
        {
            // Shade rises from 15 to 255 in steps of 16.
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            // Half width 60 shrinks by 60/16 per pass: 60, 57, 53 and so on.
            int half = halfWidth - (i * halfWidth >> 4);
            g.drawLine(centerX - half, y, centerX + half - 1, y);
        }

    }

    /**
     * Sets up main menu 0 and pushes it in state 5, then starts the loader in menu mode; when the
     * intro finishes, popMenu brings the menu back.
     */
    private static void returnToMainMenu()
    {
        setInputDelay(10);
        clearMenuStack();
        // State 5 is set only so pushMenu saves it as the state to return to.
        state = 5;
        lockFirstMenuItem();
        setMenu(0, 1);
        // The menu pushed here is popped by updateIntro after its opening.
        pushMenu();
        // The loader builds the menu background and then starts the intro.
        state = 6;
        loadStep = 0;
        stateTick = 0;
        loadingLevel = false;
    }

    /**
     * Single-item carousel at y 279 between two arrow glyphs: scrolls to the next item over 6
     * frames, blinks on choice, and animates the arrows when a menu opens.
     */
    private static void updateMainMenu()
    {
        // With a background bank it is drawn once; otherwise the running intro supplies the
        // background.
        if(backgroundBank != null)
        {
            if(stateTick == 0)
            {
                screen.setColor(0);
                screen.fillRect(0, 0, 240, 320);
                backgroundBank.drawFrame(screen, 0, 120, 160, 0, 0, 0);
                stateTick++;
            }
        } else
        {
            updateIntro();
        }
        // The soft keys and arrows are drawn once per redraw.
        if(stateTick == 1)
        {
            setScreenClip(0, 0, 240, 320);
            paintSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // Arrows appear only when there are items to scroll through or an animation runs.
            if(menuVisibleCount > 1 || menuAnim != 0)
            {
                font.setPalette(menuScrollDir > 0 ? 1 : 0);
                font.drawText(screen, "b", menuLeft, 279, 10);
                font.setPalette(menuScrollDir < 0 ? 1 : 0);
                font.drawText(screen, "a", menuRight, 279, 6);
            }
            stateTick++;
        }
        // A message covers the menu until it closes.
        if(messageText >= 0)
        {
            paintMessage();
            return;
        }
        setScreenClip(0, 0, 240, 320);
        font.setPalette(1);
        font.drawText(screen, getString(1, 54), 120, 15, 3);
        // No scroll in progress: draw the item, run a pending action, and animate or read keys.
        if(menuScroll == 0)
        {
            font.setPalette((menuAnim & 1) == 1 && menuAnim > 0 ? 1 : 0);
            setScreenClip(menuLeft + 2, 270, menuRight - menuLeft - 4, 18);
            font.setPalette(0);
            // During the first half of the open animation the old item still shows.
            if(menuAnim < -3)
            {
                if(isItemDisabled(previousItem) && menuId == 0)
                    font.setPalette(3);
                font.drawText(screen, getMenuText(previousItem), 120, 279, 3);
            } else
            {
                if(isItemDisabled(menuItems[menuSelection] & 0xffff) && menuId == 0)
                    font.setPalette(3);
                font.drawText(screen, getMenuText(menuItems[menuSelection] & 0xffff), 120, 279, 3);
            }
            // A pending action runs when the 3-frame blink reaches 1, or at once for soft-key
            // actions different from the highlighted item; -1 means nothing is pending.
            if(menuAnim == 1 || menuAction != menuItems[menuSelection])
            {
                doMenuAction(menuAction);
                menuAction = -1;
            }
            // menuAnim above 0 counts the choice blink down; below 0 runs the arrow animation; at
            // 0 keys are read.
            if(menuAnim > 0)
                menuAnim--;
            else
            if(menuAnim < 0)
            {
                stateTick = 0;
                // The arrows close from 48/192 toward the center over -7 to -4 (x 48, 71, 95,
                // 118), then open again from -3 to -1.
                if(menuAnim < -3)
                {
                    menuLeft = 48 + (140 * (7 + menuAnim)) / 6;
                    menuRight = 192 - (140 * (7 + menuAnim)) / 6;
                } else
                {
                    menuLeft = 48 + (140 * -menuAnim) / 6;
                    menuRight = 192 - (140 * -menuAnim) / 6;
                }
                menuAnim++;
                // At 0 the arrows go back to rest.
                if(menuAnim == 0)
                {
                    menuLeft = 48;
                    menuRight = 192;
                }
            } else
            {
                handleMenuKeys();
            }
        } else
        {
            // A scroll slides both the new and the old item 140 pixels over 6 frames, about 23
            // pixels per frame.
            screen.setColor(0);
            setScreenClip(50, 270, 140, 18);
            screen.fillRect(50, 270, 140, 18);
            font.setPalette(0);
            if(isItemDisabled(menuItems[menuSelection] & 0xffff) && menuId == 0)
                font.setPalette(3);
            else
                font.setPalette(0);
            // At menuScroll 6 the new item starts 140 pixels away, and the old one sits at the
            // center.
            int currentX = 120 - (menuScrollDir * 140 * menuScroll) / 6;
            font.drawText(screen, getMenuText(menuItems[menuSelection] & 0xffff), currentX, 279, 3);
            if(isItemDisabled(previousItem))
                font.setPalette(3);
            else
                font.setPalette(0);
            // The old item stays 140 pixels from the new one, so it slides out as the new one
            // slides in.
            int previousX = currentX + 140 * menuScrollDir;
            font.drawText(screen, getMenuText(previousItem), previousX, 279, 3);
            // At 0 the next frame draws the item still and reads keys again.
            menuScroll--;
            if(menuScroll == 0)
            {
                stateTick = 0;
                menuScrollDir = 0;
            }
        }
    }

    /**
     * Linear search of disabledItems.
     */
    public static final boolean isItemDisabled(int item)
    {
        for(int i = 0; i < disabledItems.length; i++)
            if(item == disabledItems[i])
                return true;

        return false;
    }

    /**
     * Reads menu keys: codes -3, -1, '2', '4' select the previous visible item, codes -4, -2, '6',
     * '8' the next, -7 and -6 run the right and left soft-key actions, and -5 or '5' choose the
     * item.
     */
    private static void handleMenuKeys()
    {
        // Moving needs at least two visible items.
        if(menuVisibleCount > 1)
            if((pressedNow & 0x1414) != 0)
            {
                playSound(-1);
                previousItem = menuItems[menuSelection] & 0xffff;
                // The selection goes back, wrapping from 1 to the last item, skipping hidden ones.
                do
                {
                    menuSelection--;
                    if(menuSelection <= 0)
                        menuSelection = menuItems.length - 3;
                } while((menuItems[menuSelection] & 0x20000) != 0);
                menuBlink = 0;
                stateTick = 0;
                menuScroll = 6;
                menuScrollDir = 1;
            } else
            if((pressedNow & 0x2940) != 0)
            {
                // Forward, wrapping from the last item to 1.
                playSound(-1);
                previousItem = menuItems[menuSelection] & 0xffff;
                do
                {
                    menuSelection++;
                    if(menuSelection > menuItems.length - 3)
                        menuSelection = 1;
                } while((menuItems[menuSelection] & 0x20000) != 0);
                menuBlink = 0;
                stateTick = 0;
                menuScroll = 6;
                menuScrollDir = -1;
            }
        // Code -7 matches the right label drawn by paintSoftKeys, which comes from the
        // second-to-last element.
        if((pressedNow & 0x10000) != 0)
        {
            if(menuItems[menuItems.length - 2] != 50)
            {
                playSound(-1);
                menuAction = menuItems[menuItems.length - 2];
                menuAnim = 3;
                // With one visible item there is no blink step, so the action runs at once.
                if(menuVisibleCount == 1)
                    doMenuAction(menuAction);
            }
        } else
        if((pressedNow & 0x8000) != 0)
        {
            // Code -6 matches the left label, from the last element.
            if(menuItems[menuItems.length - 1] != 50)
            {
                playSound(-1);
                menuAction = menuItems[menuItems.length - 1];
                menuAnim = 3;
                if(menuVisibleCount == 1)
                    doMenuAction(menuAction);
            }
        } else
        if((pressedNow & 0x4020) != 0 && menuVisibleCount > 1)
        {
            // Choosing an item starts the 3-frame blink, after which updateMainMenu runs it.
            playSound(-1);
            menuAction = menuItems[menuSelection];
            menuAnim = 3;
        }
    }

    /**
     * Each language uses a text entry and an offset entry, four entries apart from the next
     * language: language 2 gives 11 and 12.
     */
    public static final int getSpPackIndex(int languageId)
    {
        switch(languageId)
        {
        case 0:
            return 3;

        case 1:
            return 7;

        case 2:
            return 11;

        case 3:
            return 15;

        case 4:
            return 19;

        default:
            return 23;
        }
    }

    /**
     * Same spacing as getSpPackIndex, two entries earlier: language 0 gives 1 and 2.
     */
    public static final int getMiPackIndex(int languageId)
    {
        switch(languageId)
        {
        case 0:
            return 1;

        case 1:
            return 5;

        case 2:
            return 9;

        case 3:
            return 13;

        case 4:
            return 17;

        default:
            return 21;
        }
    }

    public static final int getNameIndex(int languageId)
    {
        switch(languageId)
        {
        case 0:
            return 7;

        case 1:
            return 9;

        case 2:
            return 11;

        case 3:
            return 13;

        case 4:
            return 15;

        default:
            return 17;
        }
    }

    /**
     * Runs one frame of game logic on each paint. After an interrupt it redraws everything and
     * pauses a running level.
     */
    public final void paint(Graphics g)
    {
        // A repaint requested while a frame is still running is skipped.
        if(painting)
            return;
        painting = true;
        // stateTick 0 and hudDirty -1 make every screen repaint in full.
        if(needsRefresh)
        {
            stateTick = 0;
            hudDirty = -1;
            switch(state)
            {
            // An interrupted level opens the pause menu, unless a message or the level end already
            // stops play.
            case 8:
                if(levelEndState == 0 && messageText < 0)
                {
                    pushMenu();
                    state = 9;
                    setMenu(3, 1);
                    stateTick = -1;
                }
                break;

            case 9:
                stateTick = -1;
                break;

            default:
                break;
            }
            needsRefresh = false;
        }
        paintState(g);
        // If an interrupt arrived during this frame, the screen is blanked and the next frame
        // redraws it.
        if(needsRefresh)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        }
        painting = false;
    }

    /**
     * Called from outside on an interruption; the next paint redraws and pauses the game.
     */
    public final void interrupt()
    {
        needsRefresh = true;
        stopSound();
    }

    /**
     * Shows the next level's name and a prompt blinking 8 frames on and 8 off; any key except code
     * -10 starts play.
     */
    private static void updateLevelTitle()
    {
        // The name is drawn once; level 2 and 4 screens get no subtitle.
        if(stateTick == 0)
        {
            int top = 142;
            setScreenClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            font.setPalette(0);
            font.drawText(screen, getString(1, 7 + nextLevel), 120, top, 17);
            if(level != 2 && level != 4)
                font.drawText(screen, getString(0, 11 + nextLevel), 120, top + 18, 17);
        }
        // Every 16 frames the prompt is cleared, and 8 frames later it is drawn again.
        if(stateTick % 16 == 0)
        {
            screen.setColor(0);
            screen.fillRect(0, 302, 240, 18);
        } else
        if(stateTick % 16 == 8)
        {
            font.setPalette(1);
            font.drawTextBlock(screen, getString(1, 22), 120, 318, 33);
        }
        stateTick++;
        // startLevel(8) leaves the title and begins the level that the loader built.
        if(pressedNow != 0 && (pressedNow & 0x100000) == 0)
        {
            pendingText = null;
            startLevel(8);
        }
    }

    /**
     * Reads or writes a record store with one 3-byte record: maxLevel, lastLevel and the hints
     * flag.
     */
    private static final void accessRecords(boolean save)
    {
        int pos = 0;
        RecordStore store = null;
        try
        {
            // The store is created when missing.
            store = RecordStore.openRecordStore("KK", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Saving overwrites the first record, or adds one if the store is empty.
            if(save)
            {
                byte[] data = new byte[3];
                data[pos++] = (byte)maxLevel;
                data[pos++] = (byte)lastLevel;
                data[pos++] = hintsEnabled ? (byte)1 : (byte)0;
                // Bytes are signed, so lastLevel -1 and -2 survive the round trip.
                if(records.hasNextElement())
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                else
                    store.addRecord(data, 0, data.length);
            } else
            if(records.hasNextElement())
            {
                byte[] record = store.getRecord(records.nextRecordId());
                // Loading reads the same three bytes in order.
                maxLevel = record[pos++];
                lastLevel = record[pos++];
                hintsEnabled = record[pos++] != 0;
            } else
            {
                // With no record: no levels unlocked, nothing to continue, and hints on.
                maxLevel = 0;
                lastLevel = -1;
                hintsEnabled = true;
            }
            records.destroy();
        }
        catch(Exception exception)
        {
            Log.write(exception, "Read/Write RecordStore()");
        }
        // The store is closed even after a read or write error.
        try
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            Log.write(exception, "CloseRecordStore()");
        }
        System.gc();
    }

    /**
     * No checkpoint: -1 positions, no event, no snapshots and no removed ids.
     */
    private static final void clearCheckpoint()
    {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFlip = false;
        checkpointEvent = 0;
        savedBossMode = -1;
        savedObjects = null;
        removedCount = 0;
        savedObjectCount = 0;
        savedRemovedCount = 0;
        checkpointSaved = false;
    }

    /**
     * Brings back removed ids and object states only when the checkpoint belongs to the level
     * being loaded.
     */
    private static final void restoreCheckpoint()
    {
        // Another level's checkpoint is ignored.
        if(savedLevel != nextLevel)
            return;
        for(int i = 0; i < savedRemovedCount; i++)
            removedIds[i] = savedRemovedIds[i];

        removedCount = savedRemovedCount;
        // Ids are the same on each reload, so a snapshot's element 0 finds its object again.
        for(int i = 0; i < objectCount; i++)
        {
            for(int j = 0; j < savedObjectCount; j++)
                if(savedObjects[j][0] == objects[i].id)
                    objects[i].restoreState(savedObjects[j]);

        }

        // The boss mode is restored too.
        bossMode = savedBossMode;
    }

    /**
     * Runs on the thread made by the constructor: setup, start-up screens, then the main loop
     * until the game ends.
     */
    public final void run()
    {
        Thread.yield();
        initGame();
        startGame();
        mainLoop();
    }

    /**
     * Snapshots objects of type 37, type 65537 or with bit 0x200000, plus removed ids and the boss
     * mode, tied to nextLevel.
     */
    private static final void storeCheckpoint()
    {
        checkpointSaved = true;
        savedLevel = nextLevel;
        savedObjectCount = 0;
        savedObjects = new int[200][];
        // Only these objects keep their state across a reload; others start fresh from the level
        // data.
        for(int i = 0; i < objectCount; i++)
            if(objects[i].type == 37 || objects[i].type == 65537 || (objects[i].type & 0x200000) != 0)
            {
                savedObjects[savedObjectCount] = objects[i].saveState();
                savedObjectCount++;
            }

        // Copies the ids removed so far.
        for(int i = 0; i < removedCount; i++)
            savedRemovedIds[i] = removedIds[i];

        savedRemovedCount = removedCount;
        savedBossMode = bossMode;
    }

    /**
     * Clip helpers for any graphics, the tile buffer and the current screen.
     */
    private static final void setClipOn(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    private static final void setBufferClip(int x, int y, int width, int height)
    {
        bufferGraphics.setClip(x, y, width, height);
    }

    private static final void setScreenClip(int x, int y, int width, int height)
    {
        screen.setClip(x, y, width, height);
    }

    /**
     * On becoming visible again the loop resumes with a 5-frame input delay and a full redraw.
     */
    public final void showNotify()
    {
        setInputDelay(5);
        paused = false;
        resumeDelay = 512;
        needsRefresh = true;
    }

    /**
     * Draws a 3-pixel band with a thin line at top and at bottom.
     */
    private static void paintFrameLines(int top, int bottom)
    {
        screen.setColor(2630173);
        screen.fillRect(0, top - 1, 240, 3);
        screen.fillRect(0, bottom - 1, 240, 3);
        screen.setColor(3878952);
        screen.drawLine(0, top, 240, top);
        screen.drawLine(0, bottom, 240, bottom);
    }

    /**
     * Starts the menu intro: true runs the short opening (phase 1), false closes the bars first
     * (phase 2); both play looping task 0 behind it.
     */
    private static void startIntro(boolean skipOpening)
    {
        state = 4;
        introTicks = 0;
        // Phase 1 redraws each frame; phase 2 starts with stateTick 1.
        if(skipOpening)
        {
            introPhase = 1;
            stateTick = 0;
        } else
        {
            introPhase = 2;
            stateTick = 1;
        }
        // The looping task moves the intro camera and sprites and cannot be skipped.
        startTask(0, true);
    }

    /**
     * Runs one intro frame by phase: 0 draws a still logo, 1 and 3 show the scene between bars
     * with the logo, 2 closes the bars before phase 1.
     */
    private static void updateIntro()
    {
        SpriteSheet logo = sprites[28];
        boolean hasLogo = logo != null;
        // A redraw request clears the screen and draws any background bank first.
        if(stateTick <= 0)
        {
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            if(backgroundBank != null)
                backgroundBank.drawFrame(screen, 0, 120, 160, 0, 0, 0);
        }
        switch(introPhase)
        {
        // Phase 0 draws the logo once over the frame lines.
        case 0:
            stateTick = 1;
            paintFrameLines(158, 162);
            if(hasLogo)
            {
                logo.drawFrame(screen, 0, 120, 162, 0, 0, 0);
                logo.drawFrame(screen, 1, 120, 246, 0, 0, 0);
            }
            break;

        // Phases 1 and 3 run the cutscene and draw the scene between the bars.
        case 1:
        case 3:
            // The bars start almost closed at rows 158 and 162.
            if(introTicks == 0)
            {
                barTop = 158;
                barBottom = 162;
            } else
            if(introTicks >= 11 && introTicks <= 19)
            {
                // From tick 11 to 19 the bars open 8 pixels per frame, reaching 86 and 234.
                barTop -= 8;
                barBottom += 8;
            }
            // The intro task updates and the scene is drawn inside the bars (see updateViewRect).
            updateTask();
            paintGame();
            if(stateTick <= 0)
            {
                setScreenClip(0, 0, 240, 320);
                paintFrameLines(barTop, barBottom);
                if(hasLogo)
                    logo.drawFrame(screen, 1, 120, barBottom + 86, 0, 0, 0);
                stateTick = 1;
            }
            if(hasLogo)
                logo.drawFrame(screen, 0, 120, barTop + 2, 0, 0, 0);
            break;

        // Phase 2 closes the bars from 54 and 266 by 8 per frame for 13 frames, to 158 and 162,
        // then starts phase 1.
        case 2:
            stateTick = 1;
            if(introTicks == 0)
            {
                barTop = 54;
                barBottom = 266;
            } else
            if(introTicks >= 1 && introTicks <= 13)
            {
                // 54 + 13 * 8 = 158, which is where phase 1 starts.
                barTop += 8;
                barBottom -= 8;
            }
            setScreenClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, barTop - 1);
            screen.fillRect(0, barBottom + 1, 240, 320 - barBottom - 1);
            paintFrameLines(barTop, barBottom);
            if(hasLogo)
            {
                logo.drawFrame(screen, 0, 120, barTop + 2, 0, 0, 0);
                logo.drawFrame(screen, 1, 120, barBottom + 86, 0, 0, 0);
            }
            // After 13 ticks phase 1 starts, resetting introTicks.
            if(introTicks >= 13)
            {
                startIntro(true);
                break;
            }
            introTicks++;
            break;

        default:
            break;
        }
        // Phase 1 lasts 20 frames, then moves to phase 3 and pops the menu that returnToMainMenu
        // pushed, bringing back the main menu state.
        if(introPhase == 1)
        {
            stateTick = 0;
            introTicks++;
            // Phase 3 keeps the scene running behind the menu with the bars open.
            if(introTicks > 19)
            {
                introPhase = 3;
                popMenu();
            }
        }
    }

    /**
     * Restores the saved state, menu and selection and forces a redraw.
     */
    private static void popMenu()
    {
        // Underflow is only logged.
        Log.write(stackTop >= 0, "Stack underflow!");
        state = stackStates[stackTop];
        setMenu(stackMenus[stackTop], stackSelections[stackTop]);
        stackTop--;
        stateTick = 0;
    }

    /**
     * Saves state, menu and selection, then selects item 1 of the next screen; overflow past 8 is
     * only logged.
     */
    private static void pushMenu()
    {
        Log.write(stackTop < 7, "Stack overflow!");
        stackTop++;
        stackStates[stackTop] = state;
        stackMenus[stackTop] = menuId;
        stackSelections[stackTop] = menuSelection;
        // A new screen starts on its first item.
        menuSelection = 1;
        stateTick = 0;
    }

    /**
     * An empty stack is -1.
     */
    private static void clearMenuStack()
    {
        stackTop = -1;
        stateTick = 0;
    }

    /**
     * Makes this canvas the current display.
     */
    public final void show()
    {
        Display.getDisplay(Main.midlet).setCurrent(this);
    }

    // Without an offset table the strings are zero-terminated
    private static final void loadStringPack(int pack, byte[] text, byte[] offsets)
    {
        // Stores a string pack and its end-offset table, which getString uses to cut out strings.
        Log.write(pack >= 0 && pack < 15, "StrMgr: inccorect pack");
        stringPacks[pack] = text;
        // An offset entry holds a little-endian count and then count little-endian shorts.
        if(offsets != null)
        {
            // The two count bytes are little-endian.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            stringOffsets[pack] = new short[count];
            int pos = 2;
            for(int i = 0; i < count; i++)
                stringOffsets[pack][i] = (short)((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));

        } else
        {
            // Without it, each zero byte ends a string and the offset is the position after it:
            // "ab\0c\0" gives {3, 5}, so string 0 is "ab" and string 1 is "c".
            int count = 0;
            for(int i = 0; i < stringPacks[pack].length; i++)
                if(stringPacks[pack][i] == 0)
                    count++;

            stringOffsets[pack] = new short[count];
            int next = 0;
            // Same format as stored offsets, so getString works for both.
            for(int i = 0; i < stringPacks[pack].length; i++)
                if(stringPacks[pack][i] == 0)
                    stringOffsets[pack][next++] = (short)(i + 1);

        }
    }

    /**
     * Drops a pack; getString must not be called on it until it is loaded again.
     */
    private static final void unloadStringPack(int pack)
    {
        Log.write(pack >= 0 && pack < 15, "StrMgr: inccorect pack");
        stringOffsets[pack] = null;
        stringPacks[pack] = null;
    }
}
