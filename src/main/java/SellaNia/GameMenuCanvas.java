/*
 * Runs a full-screen 240x320 launcher menu as one Canvas driven by its own thread. run repaints
 * about every 66 ms, paint calls update, and update runs one screen method per frame according to
 * the integer state; every screen draws into an off-screen frame image that paint then copies to
 * the display. Startup goes from a record-store check and stripe animation (state 1), through a
 * language list (-2) or a sound prompt (0), to a stepped loader (5) and then the six-entry
 * carousel (2). Overlays, a progress screen and platform link requests branch off from the
 * carousel. Assets come from packed resource files read through a small index (loadResourceIndex,
 * readResource, releaseResources), and per-language text is decoded by loadText and fetched by
 * getText. Key events are folded into one bit mask per frame, so each screen sees pressedKeys as
 * the keys that went down since the previous update.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import NormeTra.SpritePlayer;
import NormeTra.SpriteSheet;

public class GameMenuCanvas extends Canvas implements Runnable
{
    /**
     * Title table indexed by carousel position 0 to 5. drawEntryScreen reads it, and entry 5 also
     * replaces entry 1's title when the language index is not 0.
     */
    static final String[] gameTitles;
    /**
     * This table and the three below are indexed by cMIDlet.languageIndex 0 to 4 and are built in,
     * so the language list can relabel itself for the highlighted language before that language's
     * text resources are loaded.
     */
    static final String[] languagePrompts;
    static final String[] languageNames;
    static final String[] selectLabels;
    static final String[] backLabels;
    /**
     * Set when the record store had no records; it sends the end of the startup animation to the
     * language list instead of the sound prompt.
     */
    boolean firstRun;
    /**
     * Limits the record store read in state 1 to the first update.
     */
    boolean loadingStore;
    /**
     * True until the language list has run the sprite-sheet glyph load once.
     */
    boolean glyphsPending;
    /**
     * True when the language list was opened from the submenu. It shows the back label and makes
     * confirm return to the carousel instead of the sound prompt.
     */
    boolean hasBackItem;
    /**
     * Language index saved when the list is opened from the submenu; it is restored if the list is
     * left with the back key.
     */
    int savedLanguage;
    /**
     * Makes drawSubmenu rebuild its label array, for example after the sound toggle has changed
     * its text.
     */
    boolean rebuildLabels;
    String[] menuItems;
    /**
     * Set while an overlay is on top of the carousel. handleMenuInput turns it into a full redraw
     * and skips the soft-key labels.
     */
    boolean overlayShown;
    /**
     * Copied into a cMIDlet field just before the chosen entry is launched.
     */
    int settingValue;
    boolean startGame;
    Image menuImage;
    Image backImage;
    boolean optionSelected;
    /**
     * Highlighted row in drawSubmenu and drawOptionsMenu.
     */
    int menuCursor;
    /**
     * False until a screen has drawn its static background. hideNotify clears it so the background
     * is drawn again when the canvas returns.
     */
    boolean menuBuilt;
    boolean loadDone;
    boolean switchToLoad;
    GameMenuCanvas canvas;
    boolean isHidden;
    boolean exitRequested;
    /**
     * Graphics every screen draws with; loadMenuData fetches it again from the midlet together
     * with the frame image.
     */
    Graphics g;
    /**
     * Off-screen image that paint copies to the display; paint does nothing while it is null.
     */
    Image frame;
    long lastTickMs;
    cMIDlet midlet;
    /**
     * Screen selector read by update: 1 startup, -2 language list, 0 sound prompt, 5 loader, 2
     * carousel, 4 and 7 lead to 8 (progress then launch), 10 submenu, 3 title text screen, 9
     * blinking prompt, 11 two-row overlay, 12 three-row overlay.
     */
    int state;
    long timeBase;
    Random random;
    /**
     * Per-screen frame counter. It drives the loader steps, the progress bar and the blink cycle,
     * and transitions reset it to 0 or -1 for the next screen.
     */
    int stepCounter;
    SpriteSheet titleSprite;
    public static SpriteSheet spriteSheet;
    SpriteSheet loadingSprite;
    SpriteSheet iconSprite;
    SpriteSheet headerSprite;
    SpriteSheet logoSprite;
    SpritePlayer leftSprite;
    SpritePlayer rightSprite;
    Player[] players;
    ByteArrayInputStream[] midiStreams;
    /**
     * Key code of a release waiting to be replayed by paint; 7 means none is pending.
     */
    int pendingKey;
    /**
     * Frame count of the startup animation. It starts at -1 so the first stepStartup call sees 0.
     */
    int startupFrame;
    /**
     * Eight band colors for drawStripes, one per band; the last four are white.
     */
    int[] colors;
    /**
     * Holds 8 bands x 20 lines x 2 edge insets = 320 values, filled by initStripes.
     */
    int[] stripeEdges;
    String resourcePath;
    int resourceCount;
    /**
     * Index of the entry the open stream is positioned at in streaming mode; entries before it can
     * no longer be read.
     */
    int resourcePos;
    /**
     * Entry boundaries of the open resource file. Entry i spans offsets[i] to offsets[i+1], so
     * there is one fewer readable entry than there are offsets.
     */
    int[] resourceOffsets;
    /**
     * Entry bytes when the file was preloaded; otherwise null, and entries are streamed.
     */
    byte[][] resourceData;
    InputStream resourceStream;
    /**
     * String bytes of the current language, each string followed by one terminator byte.
     */
    private byte[] textData;
    /**
     * End position of each string in textData, one past its terminator byte.
     */
    private short[] textOffsets;
    /**
     * prevKeys through heldKeys are bit masks built by keyMask. keys is the current key state and
     * prevKeys its value at the previous update.
     */
    int prevKeys;
    int pressedKeys;
    int releasedKeys;
    int keys;
    int heldKeys;
    /**
     * While above zero, keyPressed and keyRepeated are ignored; paint counts it down once per
     * frame.
     */
    int pauseTicks;
    /**
     * Carousel position 0 to 5. Entries 0 to 4 are title entries and 5 is the link entry, which is
     * shown first.
     */
    int menuIndex;
    /**
     * Requests a full carousel repaint. When false, drawMenu repaints only the band around the
     * side sprites.
     */
    boolean needsRedraw;
    int timerA;
    /**
     * Milliseconds added up by the run loop; drawSoundPrompt resets it.
     */
    int elapsedMs;
    /**
     * Frames left in a carousel slide. When the count reaches 0, the menu index moves by one.
     */
    int slideLeft;
    int slideRight;
    int[] rowWidths;
    /**
     * Index into players of the clip that is playing, or -1 when nothing plays.
     */
    int currentPlayer;
    
    /**
     * Sets the initial state 1 and counters, switches to full screen, makes this canvas current
     * and starts the frame-loop thread. All fields the loop reads are set before the thread
     * starts.
     */
    GameMenuCanvas(final cMIDlet midlet) {
        this.firstRun = false;
        this.loadingStore = true;
        this.glyphsPending = true;
        this.hasBackItem = false;
        this.savedLanguage = 0;
        this.rebuildLabels = true;
        this.overlayShown = false;
        this.settingValue = 60000;
        this.menuImage = null;
        this.backImage = null;
        this.optionSelected = false;
        this.menuCursor = 0;
        this.menuBuilt = false;
        this.loadDone = false;
        this.switchToLoad = true;
        this.exitRequested = false;
        this.lastTickMs = System.currentTimeMillis();
        this.state = 1;
        this.timeBase = 0L;
        this.random = new Random();
        this.stepCounter = 0;
        this.titleSprite = null;
        this.players = new Player[1];
        this.midiStreams = new ByteArrayInputStream[1];
        this.pendingKey = 7;
        this.startupFrame = -1;
        this.colors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
        this.stripeEdges = new int[320];
        this.menuIndex = 5;
        this.needsRedraw = true;
        this.rowWidths = new int[] { 310, 310, 320, 320, 300 };
        this.currentPlayer = -1;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.canvas = this;
        this.g = midlet.getGraphics();
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * Shows the canvas again only if pause or hideNotify had hidden it.
     */
    public final void resume() {
        if (this.isHidden) {
            this.isHidden = false;
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }
    
    /**
     * Besides marking the canvas hidden, makes the current screen redraw its background when
     * drawing resumes.
     */
    protected final void hideNotify() {
        this.isHidden = true;
        this.menuBuilt = false;
    }
    
    protected final void showNotify() {
        this.isHidden = false;
    }
    
    /**
     * Marks the canvas hidden so the run loop stops repainting, and removes it from the display.
     */
    public final void pause() {
        this.isHidden = true;
        Display.getDisplay(this.midlet).setCurrent(null);
    }
    
    /**
     * Stops any playing clip and ends the run loop after its current frame.
     */
    public final void exitGame() {
        this.stopSound(this.currentPlayer);
        this.exitRequested = true;
    }
    
    /**
     * Loads the /d1 file fully into memory and builds the title sprite from entry 0. loadSprites
     * must follow while this index is still open.
     */
    private void loadMenuData() {
        this.loadResourceIndex("/d1", true);
        this.titleSprite = new SpriteSheet();
        this.titleSprite.parse(this.readResource(0, false), 0);
        // The frame is set last: paint, on the display's thread, waits for it before it runs a
        // screen that reads this index.
        this.frame = this.midlet.createFrame();
        this.g = this.midlet.getGraphics();
    }
    
    /**
     * Reads entries 1 to 3 of the /d1 index opened by loadMenuData for the shared sprite sheet and
     * the header sprite, then loads the language text, which closes the index.
     */
    private void loadSprites() {
        (GameMenuCanvas.spriteSheet = new SpriteSheet()).glyphTable = this.readResource(1, false);
        GameMenuCanvas.spriteSheet.parse(this.readResource(2, false), 0);
        GameMenuCanvas.spriteSheet.reset();
        (this.headerSprite = new SpriteSheet()).parse(this.readResource(3, false), 0);
        this.loadLanguageResources();
    }
    
    // Text strings and their offset table for the current language
    private void loadLanguageResources() {
        // Each language has a text entry at 4 + 2n and an offset entry at 5 + 2n; for example,
        // language 2 uses entries 8 and 9.
        final byte[] text = this.readResource(4 + 2 * cMIDlet.languageIndex, false);
        this.loadText(text, this.readResource(5 + 2 * cMIDlet.languageIndex, false));
        // The loaded text keeps its own references, so the index slots can be cleared and the
        // whole index released. Later loads must open /d1 again.
        this.clearResource(4 + 2 * cMIDlet.languageIndex);
        this.clearResource(5 + 2 * cMIDlet.languageIndex);
        this.releaseResources();
    }
    
    /**
     * Drops the menu sprites for garbage collection; drawEntryScreen reloads them when it finds
     * headerSprite null. The static sprite sheet is kept.
     */
    final void releaseSprites() {
        this.titleSprite = null;
        this.logoSprite = null;
        this.loadingSprite = null;
        this.leftSprite = null;
        this.rightSprite = null;
        this.iconSprite = null;
        this.headerSprite = null;
        System.gc();
    }
    
    /**
     * Frame loop on the canvas thread. It loads the first assets, then repaints and waits until at
     * least 66 ms have passed since the last tick (about 15 frames a second), until exitRequested
     * is set.
     */
    public final void run() {
        try {
            this.loadMenuData();
            while (!this.exitRequested) {
                // When the canvas is not shown and not hidden by pause or hideNotify, this runs
                // hideNotify and then showNotify. The canvas stays marked visible, but menuBuilt is
                // cleared so the screen is rebuilt.
                if (!this.isShown() && !this.isHidden) {
                    this.hideNotify();
                    this.showNotify();
                }
                if (!this.isHidden) {
                    this.repaint();
                    // serviceRepaints makes paint, and so update, finish before the wait, keeping
                    // one update per tick.
                    this.serviceRepaints();
                }
                try {
                    // Waits by yielding rather than sleeping. The tick is measured from the end of
                    // the previous wait, so slow frames are not made up.
                    while (System.currentTimeMillis() - this.lastTickMs < 66L) {
                        Thread.yield();
                    }
                }
                catch (Exception ex) {}
                // Adds the real frame time, for example 70 ms when a frame overran the 66 ms wait.
                this.elapsedMs += (int)(System.currentTimeMillis() - this.lastTickMs);
                this.lastTickMs = System.currentTimeMillis();
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception in JGame.run ").append(e).toString());
        }
    }
    
    /**
     * Called by the display to paint. It counts down the input pause, updates the frame image and
     * copies it to the screen with its top-left corner at 0,0.
     */
    protected final void paint(final Graphics g) {
        if (this.pauseTicks > 0) {
            this.pauseTicks = this.pauseTicks - 1;
        }
        if (this.frame == null) {
            return;
        }
        try {
            this.update();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception ").append(e).append(" in paint").toString());
        }
        g.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        // A key released during the last frame is applied only now, after update has seen it
        // pressed, so a quick tap still produces one pressedKeys edge.
        if (this.pendingKey != 7) {
            this.keyReleased(this.pendingKey);
            this.pendingKey = 7;
        }
        System.gc();
    }
    
    /**
     * Computes key edges once per frame and runs the screen chosen by state. A screen that changes
     * state takes effect on the next frame.
     */
    public final void update() {
        // Bits set now but not last frame are presses; bits set last frame but not now are
        // releases. For example, prev 0x20 and keys 0x24 give pressed 0x04 and released 0x20.
        this.pressedKeys = (~this.prevKeys & this.keys);
        this.releasedKeys = (this.prevKeys & ~this.keys);
        this.prevKeys = this.keys;
        switch (this.state) {
            case 0: {
                this.drawSoundPrompt();
                break;
            }
            // Startup. On the first frame the record store is read or created; after that the
            // animation runs until it finishes.
            case 1: {
                byte[] record = new byte[1];
                if (this.loadingStore) {
                    this.loadingStore = false;
                    try {
                        final RecordStore store = RecordStore.openRecordStore("DemoPack", true);
                        if (store.getNumRecords() > 0) {
                            this.firstRun = false;
                            // Record 1 holds the language index and record 2 a start flag. Record
                            // ids start at 1 in a new store, which matches the order the two
                            // records are added below.
                            record = store.getRecord(1);
                            cMIDlet.languageIndex = record[0];
                            record = store.getRecord(2);
                            // A positive flag skips the animation and the prompt and goes straight
                            // to the loader. A flag of 2 means sound on; any other positive value
                            // means sound off.
                            if (record[0] > 0) {
                                this.state = 5;
                                this.loadSprites();
                                if (record[0] == 2) {
                                    cMIDlet.soundOn = true;
                                }
                                else {
                                    cMIDlet.soundOn = false;
                                }
                            }
                        }
                        else {
                            this.firstRun = true;
                            // A new store gets two zero records, which the language list later
                            // updates in place.
                            record[0] = 0;
                            store.addRecord(record, 0, 1);
                            store.addRecord(record, 0, 1);
                        }
                        store.closeRecordStore();
                    }
                    catch (Exception ex) {
                        System.out.println(new StringBuffer().append("Exception with recordstore: ").append(ex).toString());
                    }
                }
                // record is a new one-byte array each frame, so after the first frame this tests
                // only stepStartup. A positive stored flag keeps the animation from running on that
                // first frame.
                if (record[0] == 0 && this.stepStartup()) {
                    if (this.firstRun) {
                        this.state = -2;
                    }
                    else {
                        this.state = 0;
                    }
                    // The next screen starts its own counter from 0.
                    this.stepCounter = 0;
                }
                break;
            }
            case 5: {
                this.loadStep();
                break;
            }
            case 2: {
                this.handleMenuInput();
                break;
            }
            case 7: {
                this.loadDone = false;
                this.state = 8;
                break;
            }
            case 8: {
                this.handleSelect();
                break;
            }
            case 9: {
                this.drawLoading();
                break;
            }
            case 10: {
                this.drawSubmenu();
                break;
            }
            case 12: {
                this.drawOptionsMenu();
                break;
            }
            case 11: {
                this.drawConfirm();
                break;
            }
            case 4: {
                this.finishLoad();
                break;
            }
            case 3: {
                this.drawEntryScreen();
                break;
            }
            case -2: {
                this.drawLanguageMenu();
                break;
            }
        }
    }
    
    /**
     * Fills stripeEdges with two edge insets per line, 20 lines for each of 8 bands. The squared |j
     * - 10| term makes insets largest on a band's outer lines and adds nothing on the middle line,
     * which gives a rounded outline.
     */
    private void initStripes() {
        int index = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                int offset = j - 10;
                if (offset < 0) {
                    offset = -offset;
                }
                final int curve = offset * offset;
                this.stripeEdges[index++] = Math.abs(this.random.nextInt() % 50) + i * 20 + curve;
                this.stripeEdges[index++] = Math.abs(this.random.nextInt() % 50) + i * 20 + curve;
            }
        }
    }
    
    /**
     * Draws count bands over each other in colors[0..count-1]. Each band is 20 horizontal lines at
     * y 150 to 169, running from a left edge to a mirrored right edge; shift widens every line by
     * 10 pixels per unit on both sides.
     */
    private void drawStripes(final int count, final int shift) {
        int index = 0;
        for (int i = 0; i < count; ++i) {
            this.g.setColor(this.colors[i]);
            for (int j = 0; j < 20; ++j) {
                final int left = this.stripeEdges[index++] - shift * 10;
                // Lines whose edges cross are skipped. For example, insets 30 and 40 with shift 2
                // give a line from 10 to 220; insets 130 and 120 with shift 0 give no line.
                final int right = 240 - this.stripeEdges[index++] + shift * 10;
                if (left < right) {
                    this.g.drawLine(left, 150 + j, right, 150 + j);
                }
            }
        }
    }
    
    /**
     * Runs one step of the startup animation per call and returns true only on frame 32, after the
     * sprites are loaded.
     */
    private boolean stepStartup() {
        ++this.startupFrame;
        // Clears the screen to black on the first call (stepCounter 0) and again on frame 10, when
        // the stripe insets are generated.
        if (this.startupFrame == 10 || this.stepCounter == 0) {
            this.g.setColor(0);
            this.g.fillRect(0, 0, 240, 320);
            ++this.stepCounter;
        }
        if (this.startupFrame == 10) {
            this.initStripes();
        }
        // Frames 11 to 19 clear only the band from y 140 to 179 before drawing into it.
        if (this.startupFrame >= 11 && this.startupFrame <= 19) {
            this.g.setColor(0);
            this.g.fillRect(0, 140, 240, 40);
        }
        if (this.startupFrame >= 11 && this.startupFrame <= 14) {
            // Frames 11 to 14 draw 2, 4, 6 and 8 bands with shift 14, 10, 6 and 2, so the stripes
            // narrow inwards. Frames 15 to 18 draw the same counts with shift 2, 4, 6 and 8, so
            // they widen again.
            final int count = (this.startupFrame - 10) * 2;
            this.drawStripes(count, 2 * (9 - count));
        }
        if (this.startupFrame >= 15 && this.startupFrame <= 18) {
            final int count = (this.startupFrame - 14) * 2;
            this.drawStripes(count, count);
        }
        // Frame 19 draws the title sprite over the band; frames 20 to 31 only hold the picture.
        if (this.startupFrame == 19 && this.titleSprite != null) {
            this.titleSprite.drawFrame(this.g, 0, 120, 160, 0, 0, 0);
        }
        if (this.startupFrame == 32) {
            this.loadSprites();
            return true;
        }
        return false;
    }
    
    /**
     * Opens a packed resource file: a two-byte little-endian entry count, then that many four-byte
     * little-endian offsets, then the entry bytes back to back. Any open index is released first,
     * and read errors are swallowed, leaving whatever was read so far.
     */
    private final void loadResourceIndex(final String path, final boolean preload) {
        this.releaseResources();
        this.resourcePath = path;
        try {
            this.resourceStream = this.getClass().getResourceAsStream(path);
            this.resourceCount = (this.resourceStream.read() & 0xFF);
            this.resourceCount += ((this.resourceStream.read() & 0xFF) << 8);
            this.resourceOffsets = new int[this.resourceCount];
            for (int i = 0; i < this.resourceCount; ++i) {
                this.resourceOffsets[i] = (this.resourceStream.read() & 0xFF);
                // For example, the bytes 10 00 00 00 give offset 16.
                this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 8);
                this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 16);
                this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 24);
            }
            // Preloading reads entries 0 to count-2 in order, each offsets[j+1] - offsets[j] bytes
            // long, then closes the stream. For example, offsets {0, 10, 25} give a 10-byte and a
            // 15-byte entry. Zero-length entries stay null.
            if (preload) {
                this.resourceData = new byte[this.resourceCount][];
                for (int j = 0; j < this.resourceCount - 1; ++j) {
                    final int length = this.resourceOffsets[j + 1] - this.resourceOffsets[j];
                    if (length > 0) {
                        this.resourceData[j] = new byte[length];
                        for (int k = 0; k < length; ++k) {
                            this.resourceData[j][k] = (byte)this.resourceStream.read();
                        }
                    }
                }
                this.resourceStream.close();
                this.resourceStream = null;
                System.gc();
            }
            else {
                // Streaming mode leaves the stream open at entry 0 for readResource.
                this.resourcePos = 0;
            }
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Closes any open stream and clears the index, so readResource returns null until another file
     * is opened.
     */
    private final void releaseResources() {
        if (this.resourceStream != null) {
            try {
                this.resourceStream.close();
                this.resourceStream = null;
            }
            catch (Exception ex) {}
        }
        this.resourcePath = null;
        this.resourceOffsets = null;
        this.resourceData = null;
        this.resourceCount = 0;
        System.gc();
    }
    
    /**
     * Drops one preloaded entry. Indexes outside the entries, or a streamed index, are ignored.
     */
    private final void clearResource(final int index) {
        if (index < 0 || index >= this.resourceCount - 1 || this.resourceData == null) {
            return;
        }
        this.resourceData[index] = null;
    }
    
    /**
     * Returns the bytes of entry index, or null when the index is outside 0 to count-2 or the
     * entry is empty. Preloaded entries are returned directly unless copy is set.
     */
    private final byte[] readResource(final int index, final boolean copy) {
        if (index < 0 || index >= this.resourceCount - 1) {
            return null;
        }
        final int length = this.resourceOffsets[index + 1] - this.resourceOffsets[index];
        if (length == 0) {
            return null;
        }
        if (this.resourceData != null) {
            if (copy) {
                final byte[] copied = new byte[length];
                System.arraycopy(this.resourceData[index], 0, copied, 0, length);
                return copied;
            }
            return this.resourceData[index];
        }
        else {
            byte[] data = null;
            try {
                // Streaming only moves forward, so entries before resourcePos give null. For
                // example, at position 0, reading entry 2 skips offsets[2] - offsets[0] bytes,
                // reads entry 2 and leaves the position at 3.
                if (index < this.resourcePos) {
                    return null;
                }
                final int skip = this.resourceOffsets[index] - this.resourceOffsets[this.resourcePos];
                if (skip > 0) {
                    this.resourceStream.skip(skip);
                }
                // If a read fails, the partly filled array is still returned.
                data = new byte[length];
                for (int i = 0; i < length; ++i) {
                    data[i] = (byte)this.resourceStream.read();
                }
                this.resourcePos = index + 1;
            }
            catch (Exception ex) {}
            System.gc();
            return data;
        }
    }
    
    /**
     * Stores the text bytes and builds textOffsets. With an offset entry, it reads a two-byte
     * count followed by two-byte end positions; without one, it records one past every zero byte
     * in the text.
     */
    private final void loadText(final byte[] textData, final byte[] offsets) {
        this.textData = textData;
        if (offsets != null) {
            final int count = (offsets[0] & 0xFF) | (offsets[1] & 0xFF) << 8;
            this.textOffsets = new short[count];
            int pos = 2;
            for (int i = 0; i < count; ++i) {
                this.textOffsets[i] = (short)((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
            }
        }
        else {
            // Makes two passes: the first counts zero bytes to size the array, the second records
            // each end. For example, "AB\0C\0" gives {3, 5}.
            int count = 0;
            for (int j = 0; j < this.textData.length; ++j) {
                if (this.textData[j] == 0) {
                    ++count;
                }
            }
            this.textOffsets = new short[count];
            int pos = 0;
            for (int k = 0; k < this.textData.length; ++k) {
                if (this.textData[k] == 0) {
                    this.textOffsets[pos++] = (short)(k + 1);
                }
            }
        }
    }
    
    /**
     * Returns string index, which runs from the previous end (or 0) to one byte before its own
     * end, so the terminator is left out. For example, ends {3, 5} give "AB" for 0 and "C" for 1.
     * Out-of-range indexes give an empty string.
     */
    private final String getText(final int index) {
        if (index < 0 || index >= this.textOffsets.length) {
            return "";
        }
        // The & 0xFFFF reads end positions up to 65535 as unsigned, even though they are stored as
        // shorts.
        final int start = (index == 0) ? 0 : (this.textOffsets[index - 1] & 0xFFFF);
        final int length = (this.textOffsets[index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return "";
        }
        // Bytes are decoded with the platform's default character encoding.
        return new String(this.textData, start, length);
    }
    
    /**
     * Clears held and edge key state and ignores new presses for the given number of frames, so
     * the key that caused a screen change is not seen again by the next screen.
     */
    final void pauseInput(final int ticks) {
        this.pauseTicks = ticks;
        this.prevKeys = 0;
        this.pressedKeys = 0;
        this.keys = 0;
    }
    
    /**
     * keys is replaced, not combined, so only the most recent key counts as held.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.pauseTicks > 0) {
            return;
        }
        this.keys = this.keyMask(keyCode);
    }
    
    protected final void keyRepeated(final int keyCode) {
        if (this.pauseTicks > 0) {
            return;
        }
        this.keys = this.keyMask(keyCode);
    }
    
    /**
     * The first release is only recorded, and paint replays it after the frame. The replay, or a
     * second release while one is pending, clears the key bit if it was held last frame; otherwise
     * the bit is added to heldKeys.
     */
    protected final void keyReleased(final int keyCode) {
        final int keyMask = this.keyMask(keyCode);
        if (this.pendingKey == 7) {
            this.pendingKey = keyCode;
            return;
        }
        if ((this.prevKeys & keyMask) != 0x0) {
            this.keys &= ~keyMask;
        }
        else {
            this.heldKeys |= keyMask;
        }
    }
    
    // Maps a key code to its input bit flag
    private int keyMask(final int keyCode) {
        // Negative codes are folded to positive. Codes 48 to 57 are the Canvas digit codes
        // KEY_NUM0 to KEY_NUM9 and map to bits 1 to 512; 42 is KEY_STAR and 35 is KEY_POUND.
        // Magnitudes 1 to 7 and 23 get bits 1024 to 131072. Unknown codes give 0, so they are
        // never seen as pressed.
        switch (Math.abs(keyCode)) {
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 65536;
            }
            case 7: {
                return 32768;
            }
            case 23: {
                return 131072;
            }
            case KEY_POUND: {
                return 524288;
            }
            case KEY_STAR: {
                return 262144;
            }
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Draws the carousel. When animate is set, it first advances a pending slide; then it paints
     * the background, icon, side sprites (rendering steps their animation) and caption.
     */
    private void drawMenu(final boolean animate) {
        if (animate) {
            // A slide lasts 4 frames. It shows the moving sprite frames, and on its last frame
            // moves the index down (wrapping from 0 to 5) and forces a full redraw.
            if (this.slideLeft > 0) {
                this.leftSprite.setSequence(2);
                this.rightSprite.setSequence(3);
                this.rightSprite.setSequence(1);
                --this.slideLeft;
                if (this.slideLeft == 0) {
                    this.leftSprite.setSequence(0);
                    this.rightSprite.setSequence(3);
                    this.rightSprite.setSequence(1);
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 5;
                    }
                    this.needsRedraw = true;
                }
            }
            if (this.slideRight > 0) {
                this.leftSprite.setSequence(2);
                this.leftSprite.setSequence(0);
                this.rightSprite.setSequence(3);
                --this.slideRight;
                if (this.slideRight == 0) {
                    this.leftSprite.setSequence(2);
                    this.leftSprite.setSequence(0);
                    this.rightSprite.setSequence(1);
                    // Sliding right wraps from 5 to 0.
                    ++this.menuIndex;
                    if (this.menuIndex > 5) {
                        this.menuIndex = 0;
                    }
                    this.needsRedraw = true;
                }
            }
        }
        this.leftSprite.setPosition(1, 160);
        this.rightSprite.setPosition(223, 160);
        // Without a full redraw, only a 240 x 39 band starting 19 pixels above leftSprite.drawY is
        // cleared and repainted. The clip is reset to the whole screen before the icon is drawn.
        if (!this.needsRedraw) {
            this.g.setClip(0, this.leftSprite.drawY - 13 - 6, 240, 39);
            this.g.clipRect(0, this.leftSprite.drawY - 13 - 6, 240, 39);
        }
        // Entry 5 gets a red screen with the header sprite; the title entries use clearScreen,
        // which fills the same red.
        if (this.menuIndex >= 5) {
            this.g.setColor(16711680);
            this.g.fillRect(0, 0, 240, 320);
            this.headerSprite.drawFrame(this.g, 5, 120, 25, 0, 0, 0);
            GameMenuCanvas.spriteSheet.setPalette(0);
        }
        else {
            this.clearScreen();
        }
        this.g.setClip(0, 0, 240, 320);
        if (this.menuIndex < 5) {
            if (this.needsRedraw) {
                // Icon frames come in pairs per entry: 2n on a full redraw and 2n + 1 otherwise,
                // so entry 3 uses 6, then 7. Entry 1 gets frame 14 drawn on top when the language
                // index is not 0.
                this.iconSprite.drawFrame(this.g, this.menuIndex << 1, 120, 160, 0, 0, 0);
                if (this.menuIndex == 1) {
                    if (cMIDlet.languageIndex != 0) {
                        this.iconSprite.drawFrame(this.g, 14, 120, 160, 0, 0, 0);
                    }
                }
            }
            else {
                this.iconSprite.drawFrame(this.g, (this.menuIndex << 1) + 1, 120, 160, 0, 0, 0);
            }
        }
        this.leftSprite.render(this.g);
        this.rightSprite.render(this.g);
        if (this.menuIndex >= 5) {
            GameMenuCanvas.spriteSheet.setPalette(0);
        }
        else {
            GameMenuCanvas.spriteSheet.setPalette(0);
        }
        // Captions are texts 11 to 15 near the bottom for entries 0 to 4, and text 16 centered on
        // the screen for entry 5.
        switch (this.menuIndex) {
            case 0: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(11), 120, 275, 3);
                break;
            }
            case 1: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(12), 120, 275, 3);
                break;
            }
            case 2: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(13), 120, 275, 3);
                break;
            }
            case 3: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(14), 120, 275, 3);
                break;
            }
            case 4: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(15), 120, 275, 3);
                break;
            }
            case 5: {
                GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(16), 120, 160, 3);
                break;
            }
        }
        this.needsRedraw = false;
    }
    
    /**
     * Handles carousel input for one frame, then draws the carousel and soft-key labels. The masks
     * combine keyMask bits: 0x1414 is codes 1 and 3 plus KEY_NUM4; 0x2940 is codes 2 and 4 plus
     * KEY_NUM6 and KEY_NUM8; 0x4020 is code 5 plus KEY_NUM5; 0x8000 is code 7; 0x10000 is code 6.
     */
    private void handleMenuInput() {
        // A new slide restarts at 4 frames and cancels one running in the other direction.
        if ((this.pressedKeys & 0x1414) != 0x0) {
            this.slideLeft = 4;
            this.slideRight = 0;
        }
        else if ((this.pressedKeys & 0x2940) != 0x0) {
            this.slideLeft = 0;
            this.slideRight = 4;
        }
        if ((this.pressedKeys & 0x4020) != 0x0) {
            this.playMidi(0);
            // Clearing input here keeps the code 7 and code 6 checks below from acting in the same
            // frame.
            this.pauseInput(0);
            switch (this.menuIndex) {
                case 5: {
                    this.exitRequested = false;
                    // Entry 5 requests its link and returns before the menu is drawn this frame.
                    this.openUrl(this.menuIndex);
                    return;
                }
                default: {
                    this.switchToLoad = true;
                    // State 4 passes through state 7 to the progress screen, which launches the
                    // entry. stepCounter ends at 0 after the increment below.
                    this.state = 4;
                    this.stepCounter = -1;
                    break;
                }
            }
        }
        if ((this.pressedKeys & 0x8000) != 0x0) {
            this.overlayShown = true;
            this.rebuildLabels = true;
            this.menuCursor = 0;
            this.state = 10;
            // Code 7 opens the submenu over the carousel with the first row selected.
            this.startGame = true;
        }
        if ((this.pressedKeys & 0x10000) != 0x0 && this.menuIndex < 5) {
            this.switchToLoad = true;
            this.state = 4;
            this.stepCounter = -1;
        }
        // Code 6 launches a title entry like the select keys, but without the clip; on entry 5 it
        // requests the link.
        if ((this.pressedKeys & 0x10000) != 0x0 && this.menuIndex == 5) {
            this.exitRequested = false;
            this.openUrl(this.menuIndex);
        }
        if (this.overlayShown) {
            this.needsRedraw = true;
        }
        this.drawMenu(true);
        ++this.stepCounter;
        // stepCounter cycles from -1 to 9 while the carousel is shown.
        if (this.stepCounter >= 10) {
            this.stepCounter = -1;
        }
        // Loading the image is tried once per frame until it succeeds; errors leave it null.
        if (this.menuImage == null) {
            try {
                this.menuImage = Image.createImage("/menu.png");
            }
            catch (Exception ex) {}
        }
        // Soft-key labels are skipped while an overlay owns the screen.
        if (!this.overlayShown) {
            GameMenuCanvas.spriteSheet.setPalette(0);
            if (this.menuIndex < 5) {
                GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(35), 2, 314, 36);
            }
            else {
                GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(38), 2, 314, 36);
            }
            GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(37), 238, 314, 40);
        }
    }
    
    private final void clearScreen() {
        this.g.setColor(16711680);
        this.g.fillRect(0, 0, 240, 320);
    }
    
    /**
     * State 3 screen. Once per build it draws the entry's title with text 7, plus text 8 when
     * cMIDlet.showExtra is set; every frame it draws the soft labels and handles input. Code 7
     * exits through the midlet; code 6 or the select keys open the entry's link.
     */
    private void drawEntryScreen() {
        if (!this.menuBuilt) {
            this.g.setClip(0, 0, 240, 320);
            this.menuBuilt = true;
            // Sprites may have been dropped by releaseSprites, so the /d1 assets are loaded again
            // first.
            if (this.headerSprite == null) {
                this.loadMenuData();
                this.loadSprites();
            }
            this.g.setColor(16711680);
            this.g.fillRect(0, 0, 240, 320);
            this.headerSprite.drawFrame(this.g, 5, 120, 25, 0, 0, 0);
            GameMenuCanvas.spriteSheet.setPalette(0);
            String text;
            // Entry 1 shows title 5 instead of its own when the language index is not 0.
            if (this.menuIndex == 1) {
                if (cMIDlet.languageIndex != 0) {
                    if (cMIDlet.showExtra) {
                        text = new StringBuffer().append(GameMenuCanvas.gameTitles[5]).append("\n\n").append(this.getText(8)).append("\n\n").append(this.getText(7)).toString();
                    }
                    else {
                        // Without text 8, five line breaks take the place of two breaks, the text
                        // 8 line and two more breaks.
                        text = new StringBuffer().append(GameMenuCanvas.gameTitles[5]).append("\n\n\n\n\n").append(this.getText(7)).toString();
                    }
                }
                else if (cMIDlet.showExtra) {
                    text = new StringBuffer().append(GameMenuCanvas.gameTitles[this.menuIndex]).append("\n\n").append(this.getText(8)).append("\n\n").append(this.getText(7)).toString();
                }
                else {
                    text = new StringBuffer().append(GameMenuCanvas.gameTitles[this.menuIndex]).append("\n\n\n\n\n").append(this.getText(7)).toString();
                }
            }
            else if (cMIDlet.showExtra) {
                text = new StringBuffer().append(GameMenuCanvas.gameTitles[this.menuIndex]).append("\n\n").append(this.getText(8)).append("\n\n").append(this.getText(7)).toString();
            }
            else {
                text = new StringBuffer().append(GameMenuCanvas.gameTitles[this.menuIndex]).append("\n\n\n\n\n").append(this.getText(7)).toString();
            }
            GameMenuCanvas.spriteSheet.drawTextBlock(this.g, text, 120, 180, 3);
        }
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(36), 2, 314, 36);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(29), 238, 314, 40);
        if ((this.pressedKeys & 0x8000) != 0x0) {
            this.exitGame();
            this.midlet.returnToMenu = true;
            this.midlet.notifyExit();
            return;
        }
        // Only code 6 or the select keys get past this point.
        if ((this.pressedKeys & 0x10000) == 0x0 && (this.pressedKeys & 0x4020) == 0x0) {
            return;
        }
        this.exitRequested = false;
        this.openUrl(this.menuIndex);
    }
    
    /**
     * Sound prompt: text 0 with two soft labels. Code 7 or KEY_NUM0 chooses sound off, and code 6
     * or KEY_NUM5 chooses sound on; either one clears the timers and starts the loader at step 0.
     */
    private final void drawSoundPrompt() {
        this.g.setColor(0);
        this.g.fillRect(0, 0, 240, 320);
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(0), 120, 95, 17);
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(30), 2, 315, 36);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(31), 238, 315, 40);
        if ((this.pressedKeys & 0x8000) != 0x0 || (this.pressedKeys & 0x1) != 0x0) {
            cMIDlet.soundOn = false;
            this.timerA = 0;
            this.elapsedMs = 0;
            this.state = 5;
            this.stepCounter = 0;
        }
        if ((this.pressedKeys & 0x10000) != 0x0 || (this.pressedKeys & 0x20) != 0x0) {
            cMIDlet.soundOn = true;
            this.timerA = 0;
            this.elapsedMs = 0;
            this.state = 5;
            this.stepCounter = 0;
        }
        System.gc();
    }
    
    /**
     * Progress screen: a black background, text 28 and a bar filling 82 * progress / 10 pixels, so
     * progress 5 gives 41 and progress 10 fills all 82. setColor uses only the low 24 bits, so
     * -16777216 is black and -1 is white.
     */
    private final void drawProgress(final int progress) {
        this.g.setColor(-16777216);
        this.g.fillRect(0, 0, 240, 320);
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(28), 120, 160, 3);
        this.g.setColor(-16756002);
        this.g.drawRect(77, 186, 85, 3);
        this.g.setColor(-1);
        this.g.fillRect(78, 187, 82 * progress / 10, 2);
    }
    
    /**
     * Loader. Once the loading sprite exists, it draws that sprite and a bar of 80 * stepCounter /
     * 10 pixels. It then runs one loading step per frame and sleeps 200 ms, so each step shows for
     * roughly a quarter second or more.
     */
    private final void loadStep() {
        if (this.loadingSprite != null) {
            this.loadingSprite.drawFrame(this.g, 0, 0, 0, 0, 0, 0);
            this.loadingSprite.drawFrame(this.g, 1, 0, 78, 0, 0, 0);
            this.loadingSprite.drawFrame(this.g, 2, 0, 156, 0, 0, 0);
            this.loadingSprite.drawFrame(this.g, 3, 0, 234, 0, 0, 0);
            if (GameMenuCanvas.spriteSheet != null) {
                GameMenuCanvas.spriteSheet.setPalette(0);
                GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(6), 120, 270, 17);
                this.g.setColor(-16753410);
                this.g.drawRect(79, 289, 81, 9);
                this.g.setColor(-1);
                this.g.fillRect(80, 290, 80 * this.stepCounter / 10, 8);
            }
        }
        // The switch uses the counter before the increment, so it runs the step for the old value.
        // Step 9 only waits, and step 10 enters the carousel.
        switch (this.stepCounter++) {
            case 0: {
                this.loadResourceIndex("/d2", true);
                break;
            }
            case 1: {
                for (int i = 0; i < 1; ++i) {
                    // The stream wraps an entry of /d2 and keeps that array after the index is
                    // released in step 7, so playMidi can replay it.
                    this.midiStreams[i] = new ByteArrayInputStream(this.readResource(2 + i, false));
                }
                break;
            }
            case 2: {
                (this.loadingSprite = new SpriteSheet()).parse(this.readResource(0, false), 0);
                break;
            }
            case 3: {
                (this.iconSprite = new SpriteSheet()).parse(this.readResource(1, false), 0);
                break;
            }
            case 4: {
                // On a first run the language list has built the glyphs already.
                this.buildGlyphs();
                break;
            }
            case 5: {
                (this.leftSprite = new SpritePlayer(this.iconSprite)).spriteId = -1;
                break;
            }
            case 6: {
                (this.rightSprite = new SpritePlayer(this.iconSprite)).spriteId = -1;
                this.rightSprite.setSequence(1);
                break;
            }
            // Releases /d2 once all its entries have been taken.
            case 7: {
                this.releaseResources();
                break;
            }
            case 8: {
                System.gc();
                break;
            }
            case 10: {
                this.needsRedraw = true;
                this.state = 2;
                this.stepCounter = 0;
                this.slideLeft = 0;
                this.slideRight = 0;
                break;
            }
        }
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing when no clip is playing; otherwise stops, deallocates and closes the player in
     * slot index and empties the slot. Callers pass currentPlayer.
     */
    public final void stopSound(final int index) {
        if (this.currentPlayer < 0) {
            return;
        }
        try {
            this.players[index].stop();
            this.players[index].deallocate();
            // currentPlayer is cleared only after stop and deallocate succeed, so a failure in
            // either leaves it set.
            this.currentPlayer = -1;
            this.players[index].close();
            this.players[index] = null;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Stop Sound Exception").append(ex).toString());
        }
    }
    
    /**
     * Plays clip index from its start when sound is on. Any current clip is stopped, the stream is
     * rewound with reset, and a new MIDI player is realized, prefetched and started; errors are
     * printed and the clip stays silent.
     */
    private final void playMidi(final int index) {
        if (!cMIDlet.soundOn) {
            return;
        }
        try {
            this.stopSound(this.currentPlayer);
            this.midiStreams[index].reset();
            (this.players[index] = Manager.createPlayer(this.midiStreams[index], "audio/midi")).realize();
            // Recorded before prefetch and start, so stopSound can still close the player if those
            // calls fail.
            this.currentPlayer = index;
            this.players[index].prefetch();
            this.players[index].start();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("NR=").append(index).append("EXCEPTION ").append(ex).toString());
        }
    }
    
    /**
     * The glyph load runs only once, on the first build. Needs the sprite sheet built by
     * loadSprites; afterwards the sheet's source data is dropped to free memory.
     */
    private void buildGlyphs() {
        if (this.glyphsPending) {
            for (int i = 0; i < 1; ++i) {
                GameMenuCanvas.spriteSheet.createImageRange(i, 0, -1);
            }
            GameMenuCanvas.spriteSheet.framePixels = null;
            GameMenuCanvas.spriteSheet.palettes = null;
            GameMenuCanvas.spriteSheet.pixelCache = null;
            System.gc();
            this.glyphsPending = false;
        }
    }
    
    /**
     * Moves to state 7, which clears loadDone and goes on to state 8.
     */
    private final void finishLoad() {
        this.state = 7;
    }
    
    /**
     * Language list: five rows at y 85 + 30j with the current one boxed, labelled from the
     * built-in tables for the highlighted language. Up keys (code 1, KEY_NUM2) and down keys (code
     * 2, KEY_NUM8) move the highlight with wrap over 0 to 4. Mask 0x14020 (codes 6 and 5,
     * KEY_NUM5) confirms, and code 7 cancels when the list was opened from the submenu.
     */
    private final void drawLanguageMenu() {
        if (!this.menuBuilt) {
            this.menuBuilt = true;
            if (GameMenuCanvas.spriteSheet == null) {
                this.loadMenuData();
                this.loadSprites();
            }
            this.buildGlyphs();
            this.g.setColor(0);
            this.g.fillRect(0, 0, 240, 320);
        }
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.languagePrompts[cMIDlet.languageIndex], 120, 50, 17);
        for (int j = 0; j < 5; ++j) {
            if (j == cMIDlet.languageIndex) {
                this.g.setColor(16777215);
                this.g.drawRect(10, 85 + 30 * j, 220, 21);
                this.g.setColor(16711680);
                this.g.fillRect(11, 85 + 30 * j + 1, 219, 20);
                GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.languageNames[j], 120, 90 + 30 * j, 17);
            }
            else {
                GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.languageNames[j], 120, 90 + 30 * j, 17);
            }
        }
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.selectLabels[cMIDlet.languageIndex], 2, 314, 36);
        if (this.hasBackItem) {
            GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.backLabels[cMIDlet.languageIndex], 238, 314, 40);
        }
        if ((this.pressedKeys & 0x404) != 0x0) {
            // Moving clears menuBuilt, so the next frame paints black over the old highlight.
            --cMIDlet.languageIndex;
            this.menuBuilt = false;
        }
        if ((this.pressedKeys & 0x900) != 0x0) {
            ++cMIDlet.languageIndex;
            this.menuBuilt = false;
        }
        // Moving down from 4 gives 5, which wraps to 0; moving up from 0 wraps to 4.
        if (cMIDlet.languageIndex >= 5) {
            cMIDlet.languageIndex = 0;
        }
        if (cMIDlet.languageIndex < 0) {
            cMIDlet.languageIndex = 4;
        }
        if ((this.pressedKeys & 0x14020) != 0x0) {
            // On confirm, input is paused for 3 frames and /d1 is opened again, because
            // loadLanguageResources needs its text entries for the new index.
            this.pauseInput(3);
            this.loadResourceIndex("/d1", true);
            this.loadLanguageResources();
            if (this.hasBackItem) {
                this.needsRedraw = true;
                // pauseInput has already cleared the input, so handleMenuInput only draws the
                // carousel here.
                this.handleMenuInput();
                this.state = 2;
            }
            else {
                this.state = 0;
            }
            try {
                // Record 1 is updated only if the store already has records, which state 1 created
                // on the first run.
                final RecordStore store = RecordStore.openRecordStore("DemoPack", true);
                if (store.getNumRecords() > 0) {
                    final byte[] data = new byte[1];
                    data[0] = (byte)(cMIDlet.languageIndex & 0xFF);
                    store.setRecord(1, data, 0, 1);
                }
                store.closeRecordStore();
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("Exception with recordstore: ").append(ex).toString());
            }
        }
        if (this.hasBackItem && (this.pressedKeys & 0x8000) != 0x0) {
            this.pauseInput(3);
            // Restoring the saved index keeps the labels in line with the loaded text, since
            // cancel loads no new text.
            cMIDlet.languageIndex = this.savedLanguage;
            this.needsRedraw = true;
            this.handleMenuInput();
            this.state = 2;
        }
    }
    
    /**
     * State 9. Once per build it draws a red screen with the header, the title and text 27. It
     * then blinks a boxed text 1 at the bottom: shown while stepCounter is -1 to 5 and cleared for
     * 6 to 9. The select keys or loadDone return to the carousel.
     */
    private final void drawLoading() {
        if (this.loadDone) {
            this.state = 2;
            return;
        }
        if (!this.menuBuilt) {
            this.menuBuilt = true;
            if (GameMenuCanvas.spriteSheet == null) {
                this.loadMenuData();
                this.loadSprites();
            }
            this.g.setColor(16711680);
            this.g.fillRect(0, 0, 240, 320);
            this.headerSprite.drawFrame(this.g, 5, 120, 0, 0, 0, 0);
            this.titleSprite.drawFrame(this.g, 0, 120, 130, 0, 0, 0);
            GameMenuCanvas.spriteSheet.setPalette(0);
            GameMenuCanvas.spriteSheet.drawTextBlock(this.g, this.getText(27), 120, 190, 3);
        }
        if (this.stepCounter <= 5) {
            GameMenuCanvas.spriteSheet.setPalette(0);
            GameMenuCanvas.spriteSheet.measureText(this.getText(1));
            this.g.setColor(16777215);
            // The box is 5 pixels wider than text 1 and centered. Because >> binds looser than -,
            // this is (240 - (5 + w)) >> 1; for w = 95 it gives x = 70.
            this.g.drawRect((240 - (5 + GameMenuCanvas.spriteSheet.textWidth) >> 1) - 1, 265, 5 + GameMenuCanvas.spriteSheet.textWidth + 1, 21);
            this.g.setColor(16711680);
            this.g.fillRect(240 - (5 + GameMenuCanvas.spriteSheet.textWidth) >> 1, 266, 5 + GameMenuCanvas.spriteSheet.textWidth, 20);
            GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(1), 120, 270, 17);
        }
        else {
            this.g.setColor(16711680);
            this.g.fillRect(0, 264, 240, 24);
            System.gc();
        }
        ++this.stepCounter;
        if (this.stepCounter >= 10) {
            this.stepCounter = -1;
        }
        if ((this.pressedKeys & 0x4020) != 0x0) {
            this.state = 2;
        }
    }
    
    /**
     * Submenu overlay drawn in the middle band over the carousel: six rows for a title entry and
     * five for entry 5, with labels rebuilt only on request. Down keys (code 2, KEY_NUM8) and up
     * keys (code 1, KEY_NUM2) move the cursor with wrap, and mask 0x14020 runs the selected row's
     * action.
     */
    private final void drawSubmenu() {
        int count = 6;
        if (this.menuIndex == 5) {
            count = 5;
        }
        // Rows are 20 pixels apart and centered on y 160. For example, 6 rows give height 112, so
        // rows run from y 104 to y 204.
        final int height = (count - 1) * 20 + 12;
        if (this.rebuildLabels) {
            this.rebuildLabels = false;
            this.menuItems = new String[count];
            if (this.menuIndex == 5) {
                this.menuItems[0] = this.getText(38);
                final StringBuffer label = new StringBuffer().append(this.getText(39)).append(" ");
                // The sound row reads text 39, a space, then text 40 when sound is on or text 41
                // when it is off.
                this.menuItems[1] = label.append(cMIDlet.soundOn ? this.getText(40) : this.getText(41)).toString();
                this.menuItems[2] = this.getText(42);
                this.menuItems[3] = this.getText(33);
                this.menuItems[4] = this.getText(29);
            }
            else {
                this.menuItems[0] = this.getText(10);
                this.menuItems[1] = this.getText(9);
                final StringBuffer label = new StringBuffer().append(this.getText(39)).append(" ");
                this.menuItems[2] = label.append(cMIDlet.soundOn ? this.getText(40) : this.getText(41)).toString();
                this.menuItems[3] = this.getText(42);
                this.menuItems[4] = this.getText(33);
                this.menuItems[5] = this.getText(29);
            }
        }
        // Set true every frame, so the carousel repaints fully and hides its soft labels while
        // this overlay is up. It is cleared when a row is chosen.
        this.overlayShown = true;
        this.g.setColor(0, 0, 0);
        this.g.fillRect(0, 85, 240, 150);
        this.g.setColor(255, 255, 255);
        this.g.drawLine(0, 85, 240, 85);
        this.g.drawLine(0, 235, 240, 235);
        GameMenuCanvas.spriteSheet.setPalette(0);
        for (int i = 0; i < count; ++i) {
            if (i == this.menuCursor) {
                this.g.setColor(16711680);
                this.g.fillRect(45, 160 - (height >> 1) + i * 20 - 4, 150, 21);
            }
            GameMenuCanvas.spriteSheet.drawText(this.g, this.menuItems[i], 120, 160 - (height >> 1) + i * 20, 17);
        }
        if (this.menuIndex == 5) {
            this.g.setColor(16711680);
            this.g.fillRect(0, 265, 240, 22);
        }
        GameMenuCanvas.spriteSheet.drawText(this.g, GameMenuCanvas.selectLabels[cMIDlet.languageIndex], 2, 314, 36);
        if ((this.pressedKeys & 0x900) != 0x0) {
            if (this.menuCursor == count - 1) {
                this.menuCursor = 0;
            }
            else {
                ++this.menuCursor;
            }
        }
        if ((this.pressedKeys & 0x404) != 0x0) {
            if (this.menuCursor == 0) {
                this.menuCursor = count - 1;
            }
            else {
                --this.menuCursor;
            }
        }
        if ((this.pressedKeys & 0x14020) != 0x0) {
            this.overlayShown = false;
            // Entry 5 rows are: 0 link, 1 sound toggle, 2 language list, 3 back, 4 exit. For title
            // entries every row from the sound toggle on moves down by one, because row 1 launches
            // the entry.
            if (this.menuIndex == 5) {
                switch (this.menuCursor) {
                    case 0: {
                        this.exitRequested = false;
                        this.openUrl(this.menuIndex);
                        break;
                    }
                    case 3: {
                        this.needsRedraw = true;
                        this.hasBackItem = false;
                        this.state = 2;
                        break;
                    }
                    case 4: {
                        this.exitGame();
                        this.midlet.notifyExit();
                        break;
                    }
                    case 2: {
                        this.menuBuilt = false;
                        this.hasBackItem = true;
                        // Saved so the language list can restore it on cancel.
                        this.savedLanguage = cMIDlet.languageIndex;
                        this.state = -2;
                        break;
                    }
                    case 1: {
                        this.rebuildLabels = true;
                        // Setting rebuildLabels makes the next frame show the new sound label.
                        cMIDlet.soundOn = !cMIDlet.soundOn;
                        break;
                    }
                }
            }
            else {
                switch (this.menuCursor) {
                    case 0: {
                        this.exitRequested = false;
                        this.openUrl(this.menuIndex);
                        break;
                    }
                    case 4: {
                        this.needsRedraw = true;
                        this.hasBackItem = false;
                        this.state = 2;
                        break;
                    }
                    case 5: {
                        this.exitGame();
                        this.midlet.notifyExit();
                        break;
                    }
                    case 3: {
                        this.menuBuilt = false;
                        this.hasBackItem = true;
                        this.savedLanguage = cMIDlet.languageIndex;
                        this.state = -2;
                        break;
                    }
                    case 2: {
                        this.rebuildLabels = true;
                        cMIDlet.soundOn = !cMIDlet.soundOn;
                        break;
                    }
                    case 1: {
                        this.switchToLoad = true;
                        this.state = 4;
                        this.stepCounter = -1;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * State 11 overlay with two rows, text 29 and text 33. Mask 0xD04 (codes 1 and 2, KEY_NUM2,
     * KEY_NUM8) flips the choice. Select exits through the midlet when the first row is chosen,
     * and otherwise returns to the state 3 screen.
     */
    private final void drawConfirm() {
        this.overlayShown = true;
        this.g.setColor(0, 0, 0);
        this.g.fillRect(0, 85, 240, 150);
        this.g.setColor(255, 255, 255);
        this.g.drawLine(0, 85, 240, 85);
        this.g.drawLine(0, 235, 240, 235);
        if (this.optionSelected) {
            this.g.setColor(16711680);
            this.g.fillRect(45, 98, 150, 21);
        }
        else {
            this.g.setColor(16711680);
            this.g.fillRect(45, 112, 150, 21);
        }
        GameMenuCanvas.spriteSheet.setPalette(0);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(29), 120, 102, 17);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(33), 120, 116, 17);
        this.g.setColor(16711680);
        this.g.fillRect(0, 265, 240, 22);
        if ((this.pressedKeys & 0xD04) != 0x0) {
            this.optionSelected = !this.optionSelected;
        }
        if ((this.pressedKeys & 0x4020) != 0x0) {
            this.overlayShown = false;
            if (this.optionSelected) {
                this.exitGame();
                this.midlet.notifyExit();
            }
            else {
                this.needsRedraw = true;
                this.state = 3;
            }
        }
    }
    
    /**
     * State 12 overlay with three rows (texts 33, 4 and 29) 14 pixels apart, with the cursor
     * wrapping over 0 to 2. Select on row 2 exits, on row 1 returns to the carousel, and on row 0
     * enters state 7, which leads to the progress screen and the launch.
     */
    private final void drawOptionsMenu() {
        this.overlayShown = true;
        this.g.setColor(0, 0, 0);
        this.g.fillRect(0, 85, 240, 150);
        this.g.setColor(255, 255, 255);
        this.g.drawLine(0, 85, 240, 85);
        this.g.drawLine(0, 235, 240, 235);
        if (this.menuCursor == 0) {
            this.g.setColor(16711680);
            this.g.fillRect(45, 89, 150, 21);
        }
        else if (this.menuCursor == 1) {
            this.g.setColor(16711680);
            this.g.fillRect(45, 103, 150, 21);
        }
        else if (this.menuCursor == 2) {
            this.g.setColor(16711680);
            this.g.fillRect(45, 117, 150, 21);
        }
        GameMenuCanvas.spriteSheet.setPalette(0);
        this.g.setColor(16711680);
        this.g.fillRect(0, 265, 240, 22);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(33), 120, 93, 17);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(4), 120, 107, 17);
        GameMenuCanvas.spriteSheet.drawText(this.g, this.getText(29), 120, 121, 17);
        if ((this.pressedKeys & 0x900) != 0x0) {
            if (this.menuCursor == 2) {
                this.menuCursor = 0;
            }
            else {
                ++this.menuCursor;
            }
        }
        if ((this.pressedKeys & 0x404) != 0x0) {
            if (this.menuCursor == 0) {
                this.menuCursor = 2;
            }
            else {
                --this.menuCursor;
            }
        }
        if ((this.pressedKeys & 0x4020) != 0x0) {
            this.overlayShown = false;
            if (this.menuCursor == 2) {
                this.exitGame();
                this.midlet.notifyExit();
            }
            else if (this.menuCursor == 1) {
                this.needsRedraw = true;
                this.state = 2;
            }
            else {
                this.state = 7;
            }
        }
    }
    
    /**
     * Progress screen, then launch. Each frame draws the bar at the current counter and increments
     * it; once the counter passes 5, the bar is drawn full and the entry is started. Coming from
     * the carousel the counter starts at 0, so the launch follows the sixth frame.
     */
    private final void handleSelect() {
        this.drawProgress(this.stepCounter++);
        if (this.stepCounter > 5) {
            this.drawProgress(10);
            // Entries 0 to 4 store their link and settingValue in cMIDlet fields and call their
            // launch method; entry 5 requests the link.
            cMIDlet.platformUrl = this.entryUrl(this.menuIndex);
            switch (this.menuIndex) {
                case 0: {
                    cMIDlet.scoreQuavoZa = this.settingValue;
                    this.midlet.launchQuavoZa();
                    break;
                }
                case 1: {
                    cMIDlet.scoreQuateTro = this.settingValue;
                    this.midlet.launchQuateTro();
                    break;
                }
                case 2: {
                    cMIDlet.scoreAsphalt = this.settingValue;
                    this.midlet.launchAsphalt();
                    break;
                }
                case 3: {
                    cMIDlet.scoreBlockBreaker = this.settingValue;
                    this.midlet.launchBlockBreaker();
                    break;
                }
                case 4: {
                    cMIDlet.scoreSolitaire = this.settingValue;
                    this.midlet.launchSolitaire();
                    break;
                }
                case 5: {
                    this.exitRequested = false;
                    this.openUrl(this.menuIndex);
                    break;
                }
            }
        }
    }
    
    /**
     * Picks the link for entry game from the getAppProperty attribute for that entry, using a
     * built-in address when the attribute is missing. Entry 5 and any other value share one
     * attribute.
     */
    private final String entryUrl(final int game) {
        String url = "";
        switch (game) {
            case 0: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-KIKO");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/egames/app=APP_ID_5";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            case 1: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-MDPL");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/egames/app=APP_ID_4";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            case 2: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-ASP2");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/egames/app=APP_ID_1";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            case 3: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-BBRK");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/egames/app=APP_ID_3";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            case 4: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-PSOL");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/egames/app=APP_ID_2";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            case 5: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-OPERATOR");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/games";
                    }
                }
                catch (Exception ex) {}
                break;
            }
            default: {
                try {
                    final String property = cMIDlet.app.getAppProperty("URL-OPERATOR");
                    if (property != null) {
                        url = property;
                    }
                    else {
                        url = "http://portal.example/games";
                    }
                }
                catch (Exception ex) {}
                break;
            }
        }
        return url;
    }
    
    /**
     * Passes the entry's link to platformRequest after a 10 ms sleep; errors are printed.
     */
    private final void openUrl(final int game) {
        final String url = this.entryUrl(game);
        try {
            Thread.sleep(10L);
            cMIDlet.app.platformRequest(url);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception ").append(e).append(" in cGame.Shop_Update").toString());
        }
    }
    
    static {
        // Index 5 is the title shown for the link entry on the state 3 screen and also the
        // alternate title for entry 1.
        gameTitles = new String[] { "KING KONG", "MIDNIGHT POOL", "ASPHALT 2", "BLOCK BREAKER DELUXE", "PLATINUM SOLITAIRE", "MIDNIGHT BILLARD" };
        // Each language table holds five entries in the same order as languageNames.
        languagePrompts = new String[] { "SELECT YOUR LANGUAGE", "S\u00c9LECTIONNEZ VOTRE LANGUE", "W\u00c4HLE DEINE SPRACHE", "SELEZIONA LA LINGUA", "SELECCIONA TU IDIOMA" };
        languageNames = new String[] { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" };
        selectLabels = new String[] { "SELECT", "CHOISIR", "W\u00c4HLEN", "SELEZIONA", "SELECCIONAR" };
        backLabels = new String[] { "BACK", "RETOUR", "ZUR\u00dcCK", "INDIETRO", "VOLVER" };
    }
}
