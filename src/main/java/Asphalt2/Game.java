/*
 * The race around Vehicle: the track, lane and sprite tables, the clocks, keys and counters that
 * Vehicle reads and writes, and the canvas that runs it. The constructor builds the track and the
 * cars (player, two rivals, the chasing car, the police car, traffic, pickups and the target) and
 * starts the frame loop: input, timers, heat and spawns, each role's update, collisions, then the
 * cars drawn far to near with the player last. Heat (alertLevel) rises with the driving events
 * Vehicle raises and falls with time; passing 250, 400 and 450 brings in the chasing car, the
 * police car and the target. The race ends through endRace or when the time the launcher stored
 * for this entry runs out, and then hands control back to the pack; the right soft key quits.
 * The art is blank: every frame is a box of one colour. The drawing (drawFrame) is a plain
 * stand-in: sky, ground and the cars, with no road, roadside or track objects.
 */
package Asphalt2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import SellaNia.cMIDlet;

public final class Game extends Canvas implements Runnable
{
	static Vehicle player;
	static Vehicle policeCar;
	static Vehicle rivalCar;
	static Vehicle targetCar;
	static Vehicle[] rivals;
	static Vehicle[] trafficCars;
	/** Kind 4 cars that carry the reward objects (type 0x2000) of the track. */
	static Vehicle[] pickups;

	/* track: one entry per segment */
	static int trackLength;
	static byte[] curvature;
	static byte[] slopes;
	static byte[] segmentFlags;
	static short[] trackObjects;
	static int spawnDistance;
	/* lanes: mask bit b is the lane at position roadLaneCount - 1 - b */
	static byte roadLaneCount;
	static int laneWidth;
	static int firstLaneX;
	static int roadHalfWidth;
	static int roadMargin;
	static int openLaneMask;
	static int oncomingLaneMask;
	static int openLaneCount;
	static int forwardLaneCount;
	/** Milliseconds until a lane takes new traffic. */
	static short[] laneCooldown;
	/* objects: 0x3000 obstacles by index, their types, and 0x5000 structures */
	static short[] obstacleX;
	static byte[] obstacleType;
	static short[] obstacleWidth;
	static byte[] obstacleFlags;
	static byte[][] obstacleAnims;
	static short[] objectInfo;
	static byte[] objectPartCount;
	static short[][][] objectParts;

	/* art: frame sets drawn scaled, and sprite banks played by Animation */
	static int[][][] frameData;
	static int[][] frameWidths;
	static int[][] frameHeights;
	static int[][] frameOffsetsX;
	static int[][] frameOffsetsY;
	static Image[][][] frameImages;
	static int[][] extraFrameData;
	static int[][] animSets;
	static int[][][] animData;
	static Animation hudSprite;
	static Animation wheelSprite;
	static Animation beamEffect;

	/* view: view v is the segment v - 1 ahead of the player's, seen from the camera */
	static final int VIEWS = 24;
	static int[] viewDirX = new int[VIEWS];
	static int[] viewDirY = new int[VIEWS];
	static int[] viewDirZ = new int[VIEWS];
	static int[] viewOffsetX = new int[VIEWS];
	static int[] viewOffsetY = new int[VIEWS];
	static int[] viewOffsetZ = new int[VIEWS];
	/** Lowest screen row a car of that view may cover. */
	static int[] viewClipY = new int[VIEWS];
	static int focalLength;
	static int horizonY;
	static int angleUnit = 1024;
	static Graphics graphics;
	static Graphics screen;
	static int cameraDistance;
	static int cameraHeight;
	static int cameraPitch;
	static int cameraOffsetX;
	static int cameraOffsetY;
	static int cameraTarget;

	/* race state */
	static int[] settings;
	static int gameState;
	static int currentScreen;
	static boolean gameOver;
	static boolean cutscene;
	static boolean altView;
	static boolean nightMode;
	static int raceTime;
	static int raceTimeLimit;
	static int frameTime;
	static int frameCounter;
	static long animTime;
	static long currentTime;
	static int keys;
	static int lastKeys;
	static int rivalCount;
	static boolean trafficEnabled;
	static int alertLevel;
	static int nitroCount;
	static int nitroTime;
	static int boostTime;
	static int bonusTimer;
	static int flyTime;
	static int flyDirX;
	static int flyDirY;
	static int cash;
	/** Counts of each event id raised through triggerEvent; [18] is the cash collected. */
	static int[] stats;
	static boolean hudDirty;
	static int driftX;
	static int playerScreenX;
	static int playerScreenY;
	static boolean leftDoubleTap;
	static boolean rightDoubleTap;
	static long leftTapTime;
	static long rightTapTime;
	static int rivalTimer;
	static int sampleTime;
	static int sampleCount;
	static int speedSum;
	static boolean beamActive;
	static int beamColor;
	static int beamOffset;
	static int beamTargetX;
	/** 0 caught by the chasing car, 1 the target reached, 2 flipped by the beam, 3 time over. */
	static byte raceResult;
	static int wrecks;
	static int knockouts;

	/** Heat each event id adds: speeding, launches, hard steering, wrong lanes, smashes, wrecks. */
	private static final byte[] EVENT_HEAT = { 0, 1, 2, 20, 0, 0, 5, 1, 1, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 50, 0, 0, 0 };
	/** Heat at which the chasing car, the police car and the target come. */
	private static final int[] HEAT_STAGES = { 250, 400, 450 };
	private static final int END_DELAY = 2000;
	/** Track zones: segments, curvature, slope, flags (walls: 4 right, 8 left, 12 both). */
	private static final byte[] ZONES = {
		30, 0, 0, 0,
		20, 4, 0, 0,
		20, 0, 0, 12,
		20, -4, 0, 0,
		8, 0, 24, 0,
		32, 0, 0, 0,
		20, 4, 0, 4,
		20, 0, 0, 0,
		20, -4, 0, 8,
		8, 0, 24, 0,
		42, 0, 0, 0
	};
	/** Objects by segment: 0x1000/0x1001 ramps, 0x2000 rewards (lane << 4 | reward), 0x3000 obstacles, 0x5000 structures. */
	private static final short[] OBJECTS = {
		25, 0x2030, 40, 0x3000, 55, 0x3001, 70, 0x2024, 90, 0x1000, 91, 0x1001, 97, 0x1001,
		110, 0x5000, 130, 0x2032, 150, 0x3002, 170, 0x2011, 188, 0x1000, 189, 0x1001, 195, 0x1001, 215, 0x2003
	};
	private static final int[] GEARS = { 0, 17777, 22400, 26666 };
	private static final int[] ACCEL = { 24000, 12000, 16000, 20000 };
	private static final int[] SIN = new int[1024];
	private static final Random rnd = new Random();

	static Game instance;
	private final cMIDlet midlet;
	private final Image frame;
	volatile boolean running;
	/** Set while the pack is paused: the loop draws no frame and the race clock stands still. */
	public static volatile boolean paused;
	private volatile boolean quit;
	private int held;
	private int latched;
	private static int heatTime;
	private static int heatStage;
	private static int scanSeg;
	private static int endTime;
	private static int shakeTime;
	private static int shakeStrength;

	static
	{
		for (int i = 0; i < 1024; i++)
		{
			SIN[i] = (int) (Math.sin(i * Math.PI / 512) * 65536);
		}
	}

	/** Builds the race and starts it on this canvas; the race hands back through midlet.exitGame. */
	public Game(cMIDlet midlet)
	{
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		frame = Image.createImage(240, 320);
		startRace();
		Display.getDisplay(midlet).setCurrent(this);
		running = true;
		new Thread(this).start();
	}

	/** Track, art, cars and clocks for a new race, then the rivals' start through Vehicle.setupRivals. */
	static void startRace()
	{
		buildTrack();
		buildArt();
		settings = new int[3];
		rivalCount = 4;
		Vehicle.slotStats = new int[rivalCount + 2][];
		for (int i = 0; i < rivalCount; i++)
		{
			Vehicle.slotStats[i] = new int[] { 240, 2000, 15000, 3000, 100, 100, i };
		}
		Vehicle.slotStats[rivalCount] = new int[7];
		Vehicle.slotStats[rivalCount + 1] = new int[7];

		player = car(0, 5, 0, 300);
		player.sizes[2] = 2000;
		player.sizes[3] = 3200;
		player.sprites[0].animSet = animSets[0];
		player.sprites[1].animSet = animSets[1];
		player.sprites[2].animSet = animSets[2];
		player.sprites[4].animSet = animSets[3];
		rivals = new Vehicle[] { car(1, 1, 1, 300), car(1, 1, 1, 300) };
		rivalCar = car(3, 2, 0, 300);
		policeCar = car(5, 1, 0, 300);
		policeCar.sprites[0].animSet = animSets[4];
		targetCar = car(6, 0, 4, 340);
		trafficCars = new Vehicle[6];
		for (int i = 0; i < trafficCars.length; i++)
		{
			trafficCars[i] = car(2, 0, 2, 300);
		}
		pickups = new Vehicle[3];
		for (int i = 0; i < pickups.length; i++)
		{
			pickups[i] = car(4, 0, 3, 300);
		}
		hudSprite = new Animation();
		hudSprite.animSet = animSets[7];
		wheelSprite = new Animation();
		beamEffect = new Animation();
		beamEffect.animSet = animSets[9];

		gameState = 47;
		gameOver = false;
		raceTime = 0;
		raceTimeLimit = cMIDlet.scoreAsphalt;
		raceResult = -1;
		frameCounter = 0;
		keys = lastKeys = 0;
		trafficEnabled = true;
		alertLevel = 0;
		nitroCount = 3;
		nitroTime = boostTime = bonusTimer = flyTime = cash = wrecks = knockouts = 0;
		stats = new int[25];
		rivalTimer = sampleTime = sampleCount = speedSum = 0;
		heatTime = heatStage = scanSeg = endTime = shakeTime = 0;
		cameraDistance = 450;
		cameraHeight = 450 << 8;
		focalLength = 128;
		horizonY = 160;
		cameraOffsetX = cameraOffsetY = 0;
		cameraTarget = -1;
		beamActive = false;

		player.reset(0, 0);
		Vehicle[] others = { rivals[0], rivals[1], rivalCar, policeCar, targetCar };
		for (int i = 0; i < others.length; i++)
		{
			others[i].reset(0, 0);
			others[i].active = false;
		}
		for (int i = 0; i < trafficCars.length; i++)
		{
			trafficCars[i].reset(0, 0);
			trafficCars[i].active = false;
		}
		for (int i = 0; i < pickups.length; i++)
		{
			pickups[i].reset(0, 0);
			pickups[i].active = false;
		}
		Vehicle.setupRivals();
	}

	private static Vehicle car(int kind, int spriteCount, int set, int width)
	{
		Vehicle v = new Vehicle(kind, spriteCount);
		v.sizes = new short[] { 400, 300, 1600, 2400, 100, (short) width, 400, 20, 4 };
		System.arraycopy(GEARS, 0, v.gearLimits, 0, GEARS.length);
		System.arraycopy(ACCEL, 0, v.accelTable, 0, ACCEL.length);
		if (set > 0)
		{
			v.loadGraphics(set);
		}
		return v;
	}

	/** Expands the zone and object tables; four lanes, the two on the left oncoming. */
	private static void buildTrack()
	{
		trackLength = 0;
		for (int z = 0; z < ZONES.length; z += 4)
		{
			trackLength += ZONES[z];
		}
		curvature = new byte[trackLength];
		slopes = new byte[trackLength];
		segmentFlags = new byte[trackLength];
		trackObjects = new short[trackLength];
		int seg = 0;
		for (int z = 0; z < ZONES.length; z += 4)
		{
			for (int i = 0; i < ZONES[z]; i++, seg++)
			{
				curvature[seg] = ZONES[z + 1];
				slopes[seg] = ZONES[z + 2];
				segmentFlags[seg] = ZONES[z + 3];
			}
		}
		for (int i = 0; i < OBJECTS.length; i += 2)
		{
			trackObjects[OBJECTS[i]] = OBJECTS[i + 1];
		}
		spawnDistance = 12;
		roadLaneCount = 4;
		laneWidth = 500;
		firstLaneX = -750;
		roadHalfWidth = 1000;
		roadMargin = 400;
		openLaneMask = 0xf;
		oncomingLaneMask = 0xc;
		openLaneCount = 4;
		forwardLaneCount = 2;
		laneCooldown = new short[roadLaneCount + 1];
		// obstacles 0 and 2 are barriers in a lane, 1 a crate that breaks
		obstacleX = new short[] { -250, 750, 250 };
		obstacleType = new byte[] { 0, 1, 0 };
		obstacleWidth = new short[] { 400, 300 };
		obstacleFlags = new byte[] { 0, 3 };
		obstacleAnims = new byte[][] { null, { 6, 0, 0 } };
		// structure 0: a post on the centre line that flips or pushes
		objectInfo = new short[] { (short) (3 << 14 | 1 << 7) };
		objectPartCount = new byte[] { 1 };
		objectParts = new short[][][] { { { 3, 0, 0, 0 } } };
	}

	/** Blank art: one-colour frames for sets 0 (shadow, light) to 4, and one-colour sprite banks. */
	private static void buildArt()
	{
		frameData = new int[5][][];
		frameWidths = new int[5][];
		frameHeights = new int[5][];
		frameOffsetsX = new int[5][];
		frameOffsetsY = new int[5][];
		frameImages = new Image[5][][];
		extraFrameData = new int[5][];
		frameSet(0, 2, 40, 10, 0x60000000);
		frameSet(1, 3, 40, 30, 0xffd02020);
		frameSet(2, 2, 40, 30, 0xffc0c0c0);
		frameSet(3, 1, 20, 20, 0xff20d020);
		frameSet(4, 1, 44, 34, 0xffff8000);
		animSets = new int[][] {
			bank(34, 40, 30, 0xffff00, 1), // player body
			bank(21, 30, 20, 0xff8000, 0), // player effects
			bank(6, 20, 10, 0xc0a080, 0), // flame and dust
			bank(2, 40, 8, 0x202020, 0), // skid
			bank(12, 50, 20, 0x2040ff, 1), // police
			bank(32, 40, 24, 0x604040, 1), // wrecks and wheels
			bank(1, 16, 16, 0x8b5a2b, 0), // debris
			bank(21, 12, 20, 0xffffff, 1), // rival markers
			bank(32, 40, 30, 0x0060ff, 1), // chasing car
			bank(18, 30, 30, 0xffffff, 0) // beam
		};
		animData = new int[][][] { { { 0x8b5a2b } } };
	}

	private static void frameSet(int set, int count, int w, int h, int argb)
	{
		frameData[set] = new int[count][w * h];
		frameWidths[set] = new int[count];
		frameHeights[set] = new int[count];
		frameOffsetsX[set] = new int[count];
		frameOffsetsY[set] = new int[count];
		for (int f = 0; f < count; f++)
		{
			for (int p = 0; p < w * h; p++)
			{
				frameData[set][f][p] = argb;
			}
			frameWidths[set][f] = w;
			frameHeights[set][f] = h;
			frameOffsetsX[set][f] = w / 2;
			frameOffsetsY[set][f] = h;
		}
	}

	/** A bank of anims animations with three frames of 80 ms each. */
	private static int[] bank(int anims, int w, int h, int colour, int loop)
	{
		return new int[] { anims, 3, w, h, colour, 80, loop };
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			int dt = (int) (now - last);
			last = now;
			// While paused no frame runs; the loop only waits.
			if (!paused)
			{
				if (dt > 100)
				{
					dt = 100;
				}
				synchronized (Game.class)
				{
					lastKeys = keys;
					keys = held | latched;
					latched = 0;
					tick(dt);
					drawFrame(frame.getGraphics());
				}
				repaint();
				serviceRepaints();
			}
			if (quit || gameOver && endTime >= END_DELAY)
			{
				leave(!quit);
				return;
			}
			long spent = System.currentTimeMillis() - now;
			try
			{
				Thread.sleep(spent < 50 ? 50 - spent : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** Stops the loop, drops the cars and hands control back to the pack. */
	private void leave(boolean ended)
	{
		running = false;
		Vehicle[] all = { player, rivals[0], rivals[1], rivalCar, policeCar, targetCar };
		for (int i = 0; i < all.length; i++)
		{
			all[i].dispose();
		}
		instance = null;
		midlet.exitGame(ended);
	}

	/** One frame of dt ms after the keys: clocks, timers, heat and spawns, each role's update, then collisions. */
	static void tick(int dt)
	{
		currentTime = System.currentTimeMillis();
		animTime += dt;
		frameTime = dt;
		frameCounter++;
		if (!gameOver)
		{
			raceTime += dt;
		}
		else
		{
			endTime += dt;
		}

		boostTime = boostTime > dt ? boostTime - dt : 0;
		bonusTimer = bonusTimer > dt ? bonusTimer - dt : 0;
		shakeTime = shakeTime > dt ? shakeTime - dt : 0;
		flyTime += dt;
		for (int i = 0; i < laneCooldown.length; i++)
		{
			laneCooldown[i] = (short) (laneCooldown[i] > dt ? laneCooldown[i] - dt : 0);
		}
		for (heatTime += dt; heatTime >= 200; heatTime -= 200)
		{
			if (alertLevel > 0)
			{
				alertLevel--;
			}
		}
		int stage = 0;
		while (stage < HEAT_STAGES.length && alertLevel >= HEAT_STAGES[stage])
		{
			stage++;
		}
		if (!gameOver && raceTime <= raceTimeLimit)
		{
			for (; heatStage < stage; heatStage++)
			{
				if (heatStage == 0)
				{
					Vehicle.spawnRival();
				}
				else if (heatStage == 1)
				{
					Vehicle.spawnPoliceCar();
				}
				else
				{
					Vehicle.spawnTarget();
				}
			}
		}
		heatStage = stage;
		spawnPickups();

		player.updatePlayer(dt);
		player.keepOnRoad(dt);
		player.updateState(dt);
		for (int i = 0; i < rivals.length; i++)
		{
			rivals[i].updateAi(dt);
			drive(rivals[i], dt);
		}
		rivalCar.advance(dt);
		drive(rivalCar, dt);
		policeCar.updatePoliceCar(dt);
		for (int i = 0; i < trafficCars.length; i++)
		{
			trafficCars[i].updateTraffic(dt);
			if (trafficCars[i].active)
			{
				trafficCars[i].updateState(dt);
			}
		}
		for (int i = 0; i < pickups.length; i++)
		{
			pickups[i].update();
			if (pickups[i].active)
			{
				pickups[i].collideWith(player, dt);
			}
		}
		targetCar.updateTarget(dt);
		for (int i = 0; i < rivals.length; i++)
		{
			collide(rivals[i], dt);
		}
		collide(rivalCar, dt);
		for (int i = 0; i < trafficCars.length; i++)
		{
			collide(trafficCars[i], dt);
		}

		// The time is the demo time the launcher stored, so its end ends the demo.
		if (!gameOver && raceTime > raceTimeLimit && player.velocity == 0)
		{
			endRace((byte) 3);
			cMIDlet.showExtra = true;
		}
	}

	private static void drive(Vehicle v, int dt)
	{
		if (v.active)
		{
			v.keepOnRoad(dt);
			v.updateState(dt);
		}
	}

	private static void collide(Vehicle v, int dt)
	{
		if (v.active)
		{
			v.collideWith(player, dt);
		}
	}

	/** Brings each reward object that comes spawnDistance segments ahead onto the road. */
	private static void spawnPickups()
	{
		int seg = (player.trackPos + spawnDistance) % trackLength;
		while (scanSeg != seg && (seg - scanSeg + trackLength) % trackLength < trackLength / 2)
		{
			scanSeg = (scanSeg + 1) % trackLength;
			int object = trackObjects[scanSeg];
			if ((object & 0xf000) != 0x2000)
			{
				continue;
			}
			for (int i = 0; i < pickups.length; i++)
			{
				Vehicle p = pickups[i];
				if (!p.active)
				{
					p.reset(scanSeg, 500);
					p.posX = p.prevX = firstLaneX + laneWidth * (object >> 4 & 3);
					p.yState = object & 7;
					p.steerScale = scanSeg;
					p.active = true;
					break;
				}
			}
		}
	}

	/** Fills the view tables for a straight road seen from cameraDistance behind the player. */
	private static void project()
	{
		for (int v = 0; v < VIEWS; v++)
		{
			viewDirX[v] = 0;
			viewDirY[v] = 1000;
			viewDirZ[v] = 0;
			viewOffsetX[v] = cameraOffsetX - player.posX;
			viewOffsetY[v] = (v - 1) * 1000 - player.posY + cameraDistance;
			viewOffsetZ[v] = cameraOffsetY - (cameraHeight >> 8);
			viewClipY[v] = 320;
		}
	}

	/** View index of a car, or -1 when it is behind the camera or too far. */
	static int viewOf(Vehicle v)
	{
		int d = v.trackPos - player.trackPos;
		if (d > trackLength / 2)
		{
			d -= trackLength;
		}
		else if (d < -trackLength / 2)
		{
			d += trackLength;
		}
		int view = d + 1;
		if (view < 0 || view >= VIEWS || v.posY + viewOffsetY[view] < 64)
		{
			return -1;
		}
		return view;
	}

	/**
	 * A plain stand-in for the race's drawing: sky and ground, then the active cars far to near
	 * and the player last; no road, roadside or track objects.
	 */
	private static void drawFrame(Graphics g)
	{
		graphics = screen = g;
		resetClip();
		g.setColor(0x4080c0);
		g.fillRect(0, 0, 240, horizonY);
		g.setColor(0x505050);
		g.fillRect(0, horizonY, 240, 320 - horizonY);
		project();
		Vehicle[] cars = new Vehicle[16];
		int[] depth = new int[16];
		int n = 0;
		Vehicle[][] groups = { rivals, trafficCars, pickups, { rivalCar, policeCar, targetCar } };
		for (int k = 0; k < groups.length; k++)
		{
			for (int i = 0; i < groups[k].length; i++)
			{
				Vehicle v = groups[k][i];
				int view = v.active ? viewOf(v) : -1;
				if (view < 0)
				{
					continue;
				}
				int d = v.posY + viewOffsetY[view];
				int j = n++;
				for (; j > 0 && depth[j - 1] < d; j--)
				{
					cars[j] = cars[j - 1];
					depth[j] = depth[j - 1];
				}
				cars[j] = v;
				depth[j] = d;
			}
		}
		for (int i = 0; i < n; i++)
		{
			cars[i].render(viewOf(cars[i]));
		}
		player.render(1);
		player.renderPlayer(1);
		resetClip();
	}

	protected void paint(Graphics g)
	{
		int dx = 0;
		int dy = 0;
		if (shakeTime > 0)
		{
			dx = random(-shakeStrength, shakeStrength + 1);
			dy = random(-shakeStrength, shakeStrength + 1);
		}
		g.drawImage(frame, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** A press counts for the next frame even when the key is released before it. */
	protected void keyPressed(int keyCode)
	{
		if (keyCode == -7)
		{
			quit = true;
		}
		int bit = keyBit(keyCode);
		synchronized (Game.class)
		{
			held |= bit;
			latched |= bit;
		}
	}

	protected void keyReleased(int keyCode)
	{
		synchronized (Game.class)
		{
			held &= ~keyBit(keyCode);
		}
	}

	/** Bits 0-4 up, down, left, right, fire; bits 8-16 the digits 1 to 9. */
	private int keyBit(int keyCode)
	{
		if (keyCode >= '1' && keyCode <= '9')
		{
			return 1 << (8 + keyCode - '1');
		}
		switch (getGameAction(keyCode))
		{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	/** A short tone per sound id while the pack's sound is on. */
	static void playSound(int id, int count)
	{
		if (cMIDlet.soundOn)
		{
			try
			{
				Manager.playTone(60 + id, 100 * count, 60);
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Counts the event and adds its heat, up to 500. */
	static void triggerEvent(int id)
	{
		stats[id]++;
		addHeat(EVENT_HEAT[id]);
	}

	private static void addHeat(int heat)
	{
		alertLevel += heat;
		if (alertLevel > 500)
		{
			alertLevel = 500;
		}
	}

	/** Jitters the picture by up to strength pixels for ms. */
	static void shakeScreen(int ms, int strength, int mode)
	{
		shakeTime = ms;
		shakeStrength = strength;
	}

	/** A car the player touched raises the heat. */
	static void onCollision(Vehicle a, Vehicle b)
	{
		if (a == player || b == player)
		{
			addHeat(10);
		}
	}

	static void onRivalWrecked()
	{
		wrecks++;
		hudDirty = true;
	}

	static void notifyKnockout(Vehicle v)
	{
		knockouts++;
	}

	/** Spends one nitro charge on a 4000 ms boost. */
	static void useNitro()
	{
		nitroCount--;
		boostTime = 4000;
	}

	/** Ends the race with its result; control goes back to the pack END_DELAY ms later. */
	static void endRace(byte result)
	{
		if (!gameOver)
		{
			gameOver = true;
			raceResult = result;
			endTime = 0;
		}
	}

	static void resetClip()
	{
		graphics.setClip(0, 0, 240, 320);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Draws a srcW by srcH ARGB frame scaled to w by h with its origin (ox, oy) at (x, y), mirrored
	 * when flip is 1, and cut at the screen edges and at screen row clipY.
	 */
	static void drawScaled(Graphics g, int[] argb, int w, int h, int srcW, int srcH, int x, int y, int ox, int oy, int flip, int clipY)
	{
		int left = x - ox;
		int top = y - oy;
		int c0 = left < 0 ? -left : 0;
		int c1 = left + w > 240 ? 240 - left : w;
		int r0 = top < 0 ? -top : 0;
		int r1 = top + h > clipY ? clipY - top : h;
		if (c1 <= c0 || r1 <= r0)
		{
			return;
		}
		int cw = c1 - c0;
		int[] out = new int[cw * (r1 - r0)];
		for (int j = r0; j < r1; j++)
		{
			for (int i = c0; i < c1; i++)
			{
				int sx = i * srcW / w;
				out[(j - r0) * cw + i - c0] = argb[j * srcH / h * srcW + (flip == 1 ? srcW - 1 - sx : sx)];
			}
		}
		g.drawRGB(out, 0, cw, left + c0, top + r0, cw, r1 - r0, true);
	}

	/** Sine in 16.16 fixed point; a full circle is angleUnit. */
	static int sinAngle(int angle)
	{
		return SIN[angle & 1023];
	}

	/** Sine of a 256-step phase, scaled to 4096. */
	static int sin256(int phase)
	{
		return SIN[(phase & 255) << 2] >> 4;
	}

	static int mulFixed(int a, int b)
	{
		return (int) ((long) a * b >> 16);
	}

	/** Uniform in [lo, hi). */
	static int random(int lo, int hi)
	{
		return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
	}
}
