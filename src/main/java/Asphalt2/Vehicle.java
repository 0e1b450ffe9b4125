/*
 * Simulates and draws every car-like object in a pseudo-3D road race: the player car
 * (Game.player), rival cars whose health and timers sit in per-slot rows of slotStats, a hovering
 * chaser (Game.policeCar) with a beam, traffic, pickups and a target car, told apart by kind. A
 * position is a segment index trackPos, an offset posY of 0–999 inside it and a lateral posX.
 * advanceTrack wraps segments around Game.trackLength, and distanceBetween and its relatives
 * always take the shorter way round. The per-role update methods (updatePlayer, updateAi, advance,
 * updatePoliceCar, updateTraffic, updateTarget) move a car through setPosition or moveTo. Collisions, keepOnRoad
 * and reactTo only pick a reaction state through setState, and updateState plays it out over later
 * frames. The static lane tables built by computeLanes are shared by every car until the next
 * rebuild, so a caller reads them right after its own computeLanes call.
 */
package Asphalt2;

import javax.microedition.lcdui.Image;

/**
 * One instance per on-track object, with behaviour chosen by kind. Kind 0 takes the player
 * steering path in setPosition, kinds 1 and 3 keep their health in slotStats and lose it in
 * drainHealth, kind 2 keeps savedSpeed and always reports 100 from getHealth, kind 4 grants
 * rewards in collideWith, kind 5 draws the beam, and kind 6 gets wheels in render.
 */
final class Vehicle
{
	/**
	 * Rows indexed by slot. Column 0 scales cruise speed (gearLimits-based value times [0] over
	 * 256), [1] is the aiTimer limit, [2] the raceTimer limit, [3] the chaseTimer threshold, [4]
	 * current health, [5] maximum health, and [6] an ordering value that respawnRival scans until
	 * it finds a negative entry, with -2 marking a retired slot.
	 */
	static int[][] slotStats;
	byte kind;
	/**
	 * Scratch buffer that collectAhead fills inside computeLanes; it has no bounds check, so at
	 * most 16 cars may be found within range at once.
	 */
	static Vehicle[] nearbyVehicles = new Vehicle[16];
	/**
	 * Bit 1 is set while the 0x8002 key bits are held (gear -1, target 0) and forced on after time
	 * runs out; bit 2 is set on a launch in setPosition and cleared on landing; bit 4 is set by
	 * updateState while isOffRoad holds. For kind 4, flags equal to 1 means collected and rising
	 * away in update.
	 */
	int flags;

	boolean active;
	/**
	 * Mode the AI switches on: 0 cruise in a lane, 1 run alongside the player, 3 park far ahead, 4
	 * hold behind, 5 the advance behaviour. reset sets it to -1, which no switch handles.
	 */
	int aiMode;
	/**
	 * Row of slotStats used by this car; -1 after reset, in which case getHealth falls back to
	 * 100 (drainHealth and restoreHealth would index row -1).
	 */
	int slot;
	/* sizes[2]/[3] steering range, [4] impact scale, [5] width, [6] length, [7]/[8] effect offsets */
	short[] sizes;

	byte spare;
	/**
	 * Written by isOffRoad of whichever car ran it last: 2 when just past the road edge, 1 when
	 * more than half a car width past it.
	 */
	static byte edgeLevel;
	/**
	 * accelTable[0] is the slowing rate and accelTable[gear + 1] the speeding-up rate in
	 * setPosition; gearLimits[gear + 1] is the speed target, so gear -1 reads index 0.
	 */
	int[] accelTable;
	int[] gearLimits;
	boolean mirrored;
	static int playerLane;
	byte gear;
	/**
	 * Signed speed: stepDistance is velocity * timeStep / 2560, so 5120 covers two units per
	 * millisecond. For reversing cars setPosition negates it only while stepDistance is taken, and
	 * it is positive again on return.
	 */
	int velocity;
	int speedChange;
	int stepDistance;
	int targetSpeed;
	/**
	 * Steering deflection in the range -32768..32768 that setPosition ramps toward the input and
	 * eases into lateralSpeed.
	 */
	int steerPos;
	/**
	 * Player: magnitude of the current steering input. Kind 4 pickups reuse it as the index into
	 * Game.trackObjects that is cleared to -4096 once the pickup is spent.
	 */
	int steerScale;
	int lateralSpeed;
	int lastLateralSpeed;
	byte steerDir;
	byte prevSteerDir;
	int trackPos;
	int prevTrackPos;
	int posX;
	int prevX;
	int posY;
	int prevY;
	int heightPos;
	int heightOffset;
	int pitchAngle;
	int lastSlope;
	byte tilt;
	/**
	 * Vertical speed during a jump in setPosition, zeroed on the ground; for kind 4 objects it
	 * instead selects the reward in collideWith.
	 */
	int yState;
	int fxOffset;
	boolean justLanded;
	int bobTimer;
	int effectTimer;
	/**
	 * Reaction state: 0 normal, 1 shoved along the track, 2 hit and shaking, 3/4 pushed sideways,
	 * 5/6 bounced off a wall, 7/8 wreck slide, 9 flip. updateState times each one with stateTime
	 * and returns to 0.
	 */
	byte state;

	/**
	 * -1 right after setState, so updateState can do one-off work such as a sound or screen shake
	 * on the first frame before counting milliseconds.
	 */
	int stateTime;
	int knockback;
	boolean wasHit;
	byte hitSide;
	byte shakeX;
	byte shakeY;
	int savedSpeed;
	boolean reversing;
	int raceTimer;
	int aiTimer;
	int chaseTimer;
	int cooldown;
	int holdTimer;
	Animation[] sprites;
	Image[][] images;
	int[][] frameArgb;
	int[] frameW;
	int[] frameH;
	int[] frameX;
	int[] frameY;
	int[] extraFrames;
	/**
	 * Lane tables rebuilt by computeLanes: laneX holds lane centres, laneBlocked marks lanes taken
	 * by nearby traffic or rules, laneFree is its inverse. All are sized for four lanes.
	 */
	static int[] laneX = new int[4];
	static boolean[] laneBlocked = new boolean[4];
	static boolean[] laneFree = new boolean[4];
	static int laneCount;
	static int targetLane;
	/**
	 * Running total of sideways pushes applied by applyPush, shared by all cars and never reset in
	 * this class.
	 */
	static int slideTotal = 0;
	static int slideTime;
	static int countdown;
	static int[] extraSlots;
	static int[] extraStats;

	/**
	 * spriteCount 0 leaves sprites null; any car drawn through render or renderPlayer needs enough
	 * entries for the indices those methods use (renderPlayer reaches index 4).
	 */
	Vehicle(int kind, int spriteCount)
	{
		this.kind = (byte) kind;

		if (spriteCount > 0)
		{
			sprites = new Animation[spriteCount];
			for (int i = 0; i < spriteCount; i++)
			{
				sprites[i] = new Animation();
			}
		}
		else
		{
			sprites = null;
		}

		accelTable = new int[7];
		gearLimits = new int[7];
		mirrored = false;
	}

	/**
	 * With flags 1 a collected object sticks to the player while fxOffset grows until it passes
	 * 200 and the object switches off; otherwise it trails the player at half speed and is dropped
	 * once more than one segment behind.
	 */
	final void update()
	{
		if (!active)
		{
			return;
		}
		if (flags == 1)
		{
			posY = Game.player.posY;
			posX = Game.player.posX;
			trackPos = Game.player.trackPos;

			// fxOffset gains 5 per 50 ms and is then scaled by 4/3, so it speeds up: at 50 ms
			// frames it runs 6, 14, 25, 40, 60, 86, 121, 168, 230 and deactivates after nine
			// frames.
			fxOffset += 5 * Game.frameTime / 50;
			fxOffset *= 4;
			fxOffset /= 3;
			if (fxOffset > 200)
			{
				active = false;
				flags = 0;
			}
		}
		else
		{
			/* follow at half of the player's step */
			if (Game.player.stepDistance / 2 > 0)
			{
				prevY = posY;
				prevTrackPos = trackPos;
				prevX = posX;

				// Moving at half the player's step means the object falls back relative to the
				// player by the other half each frame, which eventually triggers the removal check
				// below.
				posY += Game.player.stepDistance / 2;
				stepDistance = Game.player.stepDistance / 2;
				lateralSpeed = 0;

				if (posY >= 1000)
				{
					posY -= 1000;
					trackPos++;
					if (trackPos >= Game.trackLength)
					{
						trackPos -= Game.trackLength;
					}
				}
			}

			// Negative distanceBetween means behind the player; the 1000-unit margin is one
			// segment. Objects with yState 4 or 1 also clear their track entry so they do not come
			// back on the next lap.
			if (distanceBetween(this, Game.player) < -1000)
			{
				active = false;
				if (yState == 4 || yState == 1)
				{
					Game.trackObjects[steerScale] = -4096;
				}
			}
		}
	}

	/**
	 * a/b are current lateral centres, apos/bpos previous ones, zapos and zbpos the current and
	 * previous along-track gaps, alength and blength the two lengths. Lateral contact counts when
	 * the width ranges overlap or the cars swapped sides since the last frame, so a fast sideways
	 * move cannot pass through.
	 */
	private final boolean checkCollision(int a, int awidth, int apos, int b, int bwidth, int bpos, int zapos, int zbpos, int alength,
			int blength)
	{
		int aborder = awidth >> 1;
		int bborder = bwidth >> 1;
		boolean hit = true;

		int sideContact = 1;
		// Example: centres 0 and 400 with widths 300 each give 150 < 250, so no overlap; it still
		// counts as contact if previous apos was greater than bpos and now a is at most b.
		if ((a + aborder < b - bborder || a - aborder > b + bborder) && !(apos > bpos && a <= b) && !(apos < bpos && a >= b))
		{
			hit = false;
			sideContact = 0;
		}
		if (sideContact != 0)
		{
			// Along the track the cars are apart when this one is ahead by at least the other's
			// length or the gap exceeds this car's length, unless the gap went from zero or more
			// to negative since the last frame, which means they passed through each other.
			if ((zapos >= 0) && (zapos >= blength) || Math.abs(zapos) >= alength)
			{
				hit = false;
				if ((zbpos >= 0) && (zapos < 0))
				{
					hit = true;
				}
			}
		}
		return hit;
	}

	/**
	 * otherCar is the other vehicle. Returns true when contact happened (or the pair is treated as
	 * touching) and applies the outcome: pickup rewards for kind 4, a rear shunt when the
	 * along-track gap is nonzero, a side push when the cars are exactly level.
	 */
	final boolean collideWith(Vehicle otherCar, int timeStep)
	{
		if (Game.raceTime > Game.raceTimeLimit)
		{
			return false;
		}
		// Cars two segments or more apart are never tested.
		if (Math.abs(distanceBetween(this, otherCar)) >= 2000)
		{
			return false;
		}

		boolean meAirborne = false;
		boolean otherAirborne = false;

		if ((flags & 2) != 0)
		{
			meAirborne = true;
		}
		if ((otherCar.flags & 2) != 0)
		{
			otherAirborne = true;
		}

		// Bit 2 is the airborne flag, so a car in the air never touches one on the ground; two
		// airborne cars can still collide.
		if ((meAirborne && !otherAirborne) || (!meAirborne && otherAirborne))
		{
			return false;
		}

		if (aiMode == 4 || otherCar.aiMode == 4)
		{
			return false;
		}

		int myWidth;
		int myLength;
		// Kind 4 has no sizes array in use here and gets a fixed 300 by 400 box.
		if (kind == 4)
		{
			myWidth = 300;
			myLength = 400;
		}
		else
		{
			myWidth = sizes[5];
			myLength = sizes[6];
		}

		final int myX = posX;
		final int otherX = otherCar.posX;
		final int dx = myX - otherX;

		final int gap = distanceBetween(this, otherCar);
		final int prevGap = prevDistance(this, otherCar);

		int foeWidth = otherCar.sizes[5];
		int foeLength = otherCar.sizes[6];

		boolean hit = checkCollision(myX, myWidth, prevX, otherX, foeWidth, otherCar.prevX, gap, prevGap, myLength, foeLength);
		// Kind 6 only reports contact and takes no reaction.
		if (kind == 6)
		{
			return hit;
		}
		if (hit)
		{
			if (kind == 4)
			{
				// Nonzero flags means the pickup was already collected, so a second contact in the
				// following frames gives nothing.
				if (flags != 0)
				{
					return false;
				}

				Game.playSound(7, 1);

				flags = 1;

				// yState picks the reward: 0 one unit of nitroCount up to 8, 1 fills to 8, 2
				// clears alertLevel, 3 starts bonusTimer, 4 adds 10000 cash and stats. Cases 1, 2
				// and 4 remove the track object so it is not offered again.
				switch (yState)
				{
					case 0:
						if (Game.nitroCount < 8)
						{
							Game.nitroCount++;
							Game.hudDirty = true;
						}
						break;
					case 1:
						if (Game.nitroCount < 8)
						{
							Game.nitroCount = 8;
							Game.hudDirty = true;
						}
						Game.trackObjects[steerScale] = -4096;
						break;
					case 2:
						if (Game.alertLevel > 0)
						{
							Game.alertLevel = 0;
							Game.hudDirty = true;
							Game.trackObjects[steerScale] = -4096;
						}
						break;
					case 3:
						Game.bonusTimer = 10000;
						break;
					case 4:
						Game.cash += 10000;
						Game.hudDirty = true;
						Game.trackObjects[steerScale] = -4096;
						Game.stats[18] += 10000;
						break;
					default:
						break;
				}
				return true;
			}

			// A nonzero gap is a rear contact. Kind 3 is left out here and falls through to return
			// true without any reaction.
			if (gap != 0 && kind != 3)
			{
				if (state == 1 || otherCar.state == 1)
				{
					return false;
				}

				Vehicle one;
				Vehicle two;

				// one is the car that gets shoved forward and two the one behind: a kind 2 other
				// car always takes the role of one; otherwise this car is one and, in aiMode 1,
				// only reports the contact.
				if (otherCar.kind == 2)
				{
					one = otherCar;
					two = this;
				}
				else
				{
					one = this;
					two = otherCar;

					if (one.aiMode == 1)
					{
						return true;
					}
				}

				if (one.kind == 2)
				{
					one.savedSpeed = one.velocity;
				}

				// A reversing car hit this way flips the other car, stops dead and drops into
				// state 1, where updateState removes it after 27 ms.
				if (one.reversing)
				{
					two.setState(9, true);
					one.velocity = 0;
					one.setState(1, true);
					Game.onCollision(two, one);
				}
				else if (one.state != 1)
				{
					// Kind 1 cars are shoved less (1500) than others (3500); the value is the
					// force updateState feeds to applyPush for 441 ms.
					if (kind == 1)
					{
						one.knockback = 1500;
					}
					else
					{
						one.knockback = 3500;
					}

					byte playerGear = Game.player.gear;
					int damage = 8;
					// Damage grows with the player's gear unless settings[2] is 1 or the nitro has
					// run for 800 ms or more: gear 1 gives 25, gear 2 gives 50, higher 100,
					// otherwise 8.
					if (Game.settings[2] != 1 && playerGear >= 1 && Game.nitroTime < 800)
					{
						if (playerGear == 1)
						{
							damage = 25;
						}
						else if (playerGear == 2)
						{
							damage = 50;
						}
						else
						{
							damage = 100;
						}
					}

					one.drainHealth(damage);

					// When the shunt empties the rival's health it becomes the camera target and
					// enters the wreck state on the side facing away from this car.
					if (one.getHealth() <= 0)
					{
						Game.onRivalWrecked();

						for (int i = 0; i < 2; i++)
						{
							if (Game.rivals[i] == one)
							{
								Game.cameraTarget = i;
							}
						}

						knockback = 700;
						one.setState(myX > otherX ? 8 : 7, true);
					}
					else
					{
						one.setState(1, true);
					}

					// The shoved car takes the speed of the car behind it, and that car loses 5%
					// unless the shoved car is kind 1.
					one.velocity = two.velocity;
					two.setState(2, true);
					two.hitSide = myX > otherX ? (byte) 2 : (byte) 1;
					if (one.kind != 1)
					{
						two.velocity = two.velocity * 95 / 100;
					}

					Game.shakeScreen(400, 1, 0);

					Game.onCollision(two, one);
				}

				// Places one a full car length ahead of two so the pair do not overlap on the next
				// frame and collide again.
				short length = two.sizes[6];
				one.moveTo(two.trackPos, two.posY, length);
			}
			else if (gap == 0)
			{
				/* side by side: find out who pushed whom */
				int mySteer = lastLateralSpeed;
				int otherSteer = otherCar.lastLateralSpeed;
				boolean otherPushing;
				boolean mePushing;

				// A car counts as pushing when it is steering toward the other's side; equal
				// previous x counts both as pushing.
				if (otherCar.prevX == prevX)
				{
					otherPushing = true;
					mePushing = true;
				}
				else if (otherCar.prevX < prevX)
				{
					otherPushing = otherSteer > 0;
					mePushing = mySteer < 0;
				}
				else
				{
					otherPushing = otherSteer < 0;
					mePushing = mySteer > 0;
				}

				Vehicle pusher;
				Vehicle pushed;
				// Ties fall back to otherCar as pusher, except when only otherCar is not steering, in
				// which case this car pushes.
				if (!mePushing && !otherPushing)
				{
					if (otherSteer == 0 && mySteer == 0)
					{
						pusher = otherCar;
						pushed = this;
					}
					else if (otherSteer == 0)
					{
						pusher = this;
						pushed = otherCar;
					}
					else if (mySteer == 0)
					{
						pusher = otherCar;
						pushed = this;
					}
					else
					{
						pusher = otherCar;
						pushed = this;
					}
				}
				else if (mePushing && !otherPushing)
				{
					pusher = this;
					pushed = otherCar;
				}
				else if (!mePushing && otherPushing)
				{
					pusher = otherCar;
					pushed = this;
				}
				else if (otherCar.steerPos == steerPos)
				{
					pusher = otherCar;
					pushed = this;
				}
				else if (Math.abs(otherCar.steerPos) > Math.abs(steerPos))
				{
					pusher = otherCar;
					pushed = this;
				}
				else
				{
					pusher = this;
					pushed = otherCar;
				}

				// pushState moves the pushed car away from the pusher; reboundState is the
				// opposite direction, used to knock the pusher back.
				int pushState = pushed.prevX > pusher.prevX ? 3 : 4;
				int reboundState = pushed.prevX > pusher.prevX ? 4 : 3;
				// knockback = (700 * |steerPos| / 32768 + 700) * sizes[4] / 100. Example: steerPos
				// 16384 and sizes[4] 100 give 350 + 700 = 1050, which picks the 400 ms shake
				// below; a player at full steerDir 2 always pushes with 1500.
				pushed.knockback = 700;
				pushed.knockback *= Math.abs(pusher.steerPos);
				pushed.knockback /= 32768;
				pushed.knockback += 700;
				pushed.knockback *= pusher.sizes[4];
				pushed.knockback /= 100;
				if (pusher == Game.player && Math.abs(pusher.steerDir) == 2)
				{
					pushed.knockback = 1500;
				}

				// Damage scales with steering deflection: full lock 32768 gives 15, half lock
				// gives 7, and anything that rounds to zero still deals 1 before the sizes[4]
				// percentage.
				int impact = Math.abs(pusher.steerPos) * 15 >> 15;
				if (impact > 15)
				{
					impact = 15;
				}
				if (impact <= 0)
				{
					impact = 1;
				}
				// The pusher also pays 3 health per contact, so it can wreck itself and slides
				// into the pushed car's lane.
				pushed.drainHealth(impact * pusher.sizes[4] / 100);
				pusher.drainHealth(3);
				if (pusher.getHealth() <= 0)
				{
					pusher.setState(pushState == 3 ? 7 : 8, true);
					pusher.knockback = 1000;
					pusher.posX = pushed.posX;
				}

				// Shake strength follows knockback bands: below 1050 none, below 1500 level 1,
				// otherwise level 2.
				if (pushed.knockback < 1050)
				{
					Game.shakeScreen(0, 0, 0);
				}
				else if (pushed.knockback < 1500)
				{
					Game.shakeScreen(400, 1, 0);
				}
				else
				{
					Game.shakeScreen(600, 2, 0);
				}

				boolean separate = true;
				if (pushed.getHealth() <= 0)
				{
					Game.onRivalWrecked();
					if (pushed.kind == 3)
					{
						Game.cameraTarget = 2;
					}
					else
					{
						for (int i = 0; i < 2; i++)
						{
							if (Game.rivals[i] == pushed)
							{
								Game.cameraTarget = i;
							}
						}
					}
					pushed.setState(pushState == 3 ? 8 : 7, true);
					pushed.knockback = 1000;
				}
				else
				{
					pushed.setState(pushState, true);
					pushed.wasHit = false;
					if (pusher.getHealth() > 0)
					{
						pusher.setState(reboundState, true);
						pusher.knockback = pushed.knockback / 4;
						pusher.wasHit = true;
					}
				}
				pusher.steerPos = 0;
				Game.onCollision(pusher, pushed);

				if (separate)
				{
					// Moves the pushed car beside the pusher by the wider of the two widths plus
					// 10, on the side it came from, and syncs prevX so the swept checks in keepOnRoad
					// start from the new spot.
					short widest = pusher.sizes[5];
					if (pusher.sizes[5] < pushed.sizes[5])
					{
						widest = pushed.sizes[5];
					}
					if (pusher.prevX > pushed.prevX)
					{
						pushed.posX = pusher.posX - widest - 10;
					}
					else
					{
						pushed.posX = pusher.posX + widest + 10;
					}
					pushed.prevX = pushed.posX;
					pushed.steerPos = 0;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Each range is sorted first, so end points may come in either order. Ranges count as
	 * overlapping when x2 equals y1 but not when x1 equals y2: (0,10) against (10,20) is true,
	 * (10,20) against (0,10) is false.
	 */
	private final static boolean rangesOverlap(int x1, int x2, int y1, int y2)
	{
		if (x1 > x2)
		{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y1 > y2)
		{
			int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		return !(x1 >= y2 || x2 < y1);
	}

	/**
	 * The bits from 14 upward give a segment step, with negative values wrapped by 4, returned in
	 * track units: 0x4000 gives 1000, and a short with both top bits set gives -1, then 3, then
	 * 3000.
	 */
	private final int toTrackUnits(int in)
	{
		int inVal = in >> 14;
		return 1000 * (inVal >= 0 ? inVal : 4 + inVal);
	}

	/**
	 * The player just takes the new state with its steering zeroed. Any other car is snapped to
	 * the road edge on its current side, drained to zero health, put in a wreck state, and the
	 * mode-specific events fire.
	 */
	private final void reactTo(int type)
	{
		if (type == state)
		{
			return;
		}

		if (this == Game.player)
		{
			if (type == 9)
			{
				knockback = 1500;
			}
			else if (type == 5 || type == 6)
			{
				knockback = 1000;
			}

			steerPos = 0;
			lateralSpeed = 0;
			steerScale = 0;

			setState(type, true);
		}
		else
		{
			// A kind 3 car is left alone while the player is flipping.
			if (kind == 3 && Game.player.state == 9)
			{
				return;
			}

			// Segment flag bit 0x10 narrows the road to half width, the same rule keepOnRoad and
			// computeLanes use.
			int edge = Game.roadHalfWidth;
			if ((Game.segmentFlags[trackPos] & 0x10) != 0)
			{
				edge >>= 1;
			}

			if (posX < 0)
			{
				posX = -edge;
				setState(8, true);
			}
			else
			{
				posX = edge;
				setState(7, true);
			}

			knockback = 1000;

			drainHealth(getHealth());

			// Mode 3 reports which slot went out through events 24/23; other modes notify
			// knockouts in mode 2 and raise per-kind events.
			if (Game.settings[2] == 3)
			{
				if (slot == 0)
				{
					Game.triggerEvent(24);
				}
				else
				{
					Game.triggerEvent(23);
				}
			}
			else
			{
				if (Game.settings[2] == 2)
				{
					Game.notifyKnockout(this);
				}

				if (kind == 3)
				{
					Game.cameraTarget = 2;

					Game.triggerEvent(21);
				}
				else if (kind == 1)
				{
					for (int i = 0; i < 2; i++)
					{
						if (Game.rivals[i] == this)
						{
							Game.cameraTarget = i;
						}
					}
					Game.triggerEvent(19);
				}
			}

			Game.onRivalWrecked();
		}
	}

	/** Keeps the vehicle on the road and reacts to the objects of its segment. */
	final void keepOnRoad(int timeStep)
	{
		final boolean player = this == Game.player;

		if (Game.raceTime > Game.raceTimeLimit)
		{
			return;
		}

		final int half = sizes[5] / 2;
		// Bits 2–3 of the segment flags say which sides have walls: 3 both, 2 left, 1 right. A
		// narrow segment walls both sides.
		final int wallSides = (Game.segmentFlags[trackPos] & 12) >> 2;
		final int narrow = (Game.segmentFlags[trackPos] & 16) != 0 ? 1 : 0;

		final boolean hasLeft = narrow != 0
				|| wallSides == 3 || wallSides == 2;
		final boolean hasRight = narrow != 0
				|| wallSides == 3 || wallSides == 1;

		int xMin;
		int xMax;
		// Limits are on the car centre, so half the car width is taken off each road edge.
		if (narrow != 0)
		{
			xMin = -Game.roadHalfWidth / 2 + half;
			xMax = Game.roadHalfWidth / 2 - half;
		}
		else
		{
			xMin = -Game.roadHalfWidth + half;
			xMax = Game.roadHalfWidth - half;
		}

		if (posX < xMin && hasLeft)
		{
			posX = xMin;
			reactTo(5);
			return;
		}
		if (posX > xMax && hasRight)
		{
			posX = xMax;
			reactTo(6);
			return;
		}

		final int sweepLeft;
		final int sweepRight;
		// The car's swept lateral span from prevX to posX, so an object between the two positions
		// is still hit in a single fast frame.
		if (posX == prevX)
		{
			sweepLeft = posX - half;
			sweepRight = posX + half;
		}
		else if (posX > prevX)
		{
			sweepLeft = prevX - half;
			sweepRight = posX + half;
		}
		else
		{
			sweepLeft = posX - half;
			sweepRight = prevX + half;
		}

		// When the current segment is empty, the previous segment's object is used with j set to
		// 1, so long objects reaching into this segment still count; j then moves positions one
		// segment forward in the ramp test.
		short object = Game.trackObjects[trackPos];
		int j = 0;
		if (object == 0)
		{
			object = Game.trackObjects[(trackPos > 0 ? trackPos : Game.trackLength) - 1];
			if (object != 0)
			{
				j = 1;
			}
		}

		if (object != 0)
		{
			// Object word: top four bits are the type, 0x800 mirrors x, low 11 bits index the
			// per-type tables.
			final int type = object & 0xf000;
			final int offRoad = (flags & 4) != 0 ? 1 : 0;
			final boolean mirror = (object & 0x800) != 0;
			final int index = object & 0x7ff;

			if (type == 0x5000 && player)
			{
				// Packed info: bits 0–6 and 7–13 name the two parts that collide, bits 14–15 say
				// what contact does: 1 flips, 2 pushes aside, 3 tries a flip then pushes, 0
				// nothing.
				final int partInfo = Game.objectInfo[index];
				final int a = partInfo & 0x7f;
				final int b = (partInfo & 0x3f80) >> 7;
				final int contactMode = (partInfo & 0xc000) >> 14;
				final boolean canPush = contactMode == 2 || contactMode == 3;
				final boolean canFlip = contactMode == 1 || contactMode == 3;

				for (int i = 0; i < Game.objectPartCount[index]; i++)
				{
					if (!(i == a || i == b))
					{
						continue;
					}
					final short layout[] = Game.objectParts[index][i];
					// False only when the car stayed in this segment and is past its middle, so
					// flips only happen when entering or in the first half.
					final boolean moved = !(prevTrackPos == trackPos && posY > 500);

					// Part type 3 is a post at one x, used only when it sits on the ground (y 0)
					// and its two x values match; only the car's own segment counts.
					if (layout[0] == 3 && j == 0)
					{
						final short ay = layout[2];
						int lx = layout[1];
						final short w = layout[3];

						if (ay == 0 && lx == w)
						{
							if (mirror)
							{
								lx = -lx;
							}

							if (contactMode != 0 && sweepLeft <= lx && sweepRight >= lx)
							{
								boolean flipped = false;
								// A flip needs the car to be driving straight or to meet the post
								// within 50 of its centre; a glancing hit pushes the car to the
								// post side it came from instead.
								if (moved && (steerDir == 0 || posX > lx - 50 && posX < lx + 50) && canFlip)
								{
									reactTo(9);
									flipped = true;
								}

								if (!flipped && canPush)
								{
									if (posX > 0)
									{
										posX = lx - half;
										prevX = posX;
										reactTo(6);
									}
									else
									{
										posX = lx + half;
										prevX = posX;
										reactTo(5);
									}
								}
							}
						}
					}
					else if (layout[0] == 1 && j == 0)
					{
						// Part type 1 is a ground span from lx to lx plus its width, mirrored as a
						// whole when the object is.
						int lx = layout[1];
						int rx = lx + layout[3];
						final short ay = layout[2];

						if (mirror)
						{
							lx = -lx;
							rx = -rx;
						}

						if (ay == 0 && contactMode != 0 && rangesOverlap(sweepLeft, sweepRight, lx, rx))
						{
							boolean flipped = false;
							if (moved && (steerDir == 0
									|| rangesOverlap(posX - 50, posX + 50, lx, rx)) && canFlip)
							{
								reactTo(9);
								flipped = true;
							}

							if (!flipped && canPush)
							{
								if (posX > 0)
								{
									posX = lx - half - layout[3] / 2;
									prevX = posX;
									reactTo(6);
								}
								else
								{
									posX = lx + half + layout[3] / 2;
									prevX = posX;
									reactTo(5);
								}
							}
						}
					}
					else if (layout[0] == 2)
					{
						// Part type 2 is a triangle of three (x, y) pairs: the low 13 bits of each
						// y are its height above the road and the top bits give its along-track
						// place via toTrackUnits.
						final int pointX[] =
						{
							layout[1], layout[3], layout[5]
						};
						final int pointHeight[] =
						{
							layout[2] & 0x1fff,
							layout[4] & 0x1fff,
							layout[6] & 0x1fff
						};
						final int pointPos[] =
						{
							toTrackUnits(layout[2]),
							toTrackUnits(layout[4]),
							toTrackUnits(layout[6])
						};

						if (mirror)
						{
							for (int k = 0; k < 3; k++)
							{
								pointX[k] = -pointX[k];
							}
						}

						/* the two points lying on the road surface */
						int start = -1;
						int end = -1;
						// Exactly two points at height 0 define the ground edge of a ramp side; a
						// third zero point clears both indices and disables the test.
						for (int k = 0; k < 3; k++)
						{
							if (pointHeight[k] == 0)
							{
								if (start == -1)
								{
									start = k;
								}
								else if (end == -1)
								{
									end = k;
								}
								else
								{
									start = -1;
									end = -1;
								}
							}
						}

						// When the car's width crosses that edge and its position lies between the
						// two along-track places, it is thrown off the side it is on.
						if (start != -1 && end != -1 && rangesOverlap(posX - half, posX + half, pointX[start], pointX[end]))
						{
							int from = pointPos[start];
							int to = pointPos[end];
							if (to < from)
							{
								from = pointPos[end];
								to = pointPos[start];
							}
							// Measured from the object's segment, so an object found in the
							// previous segment adds one segment (1000).
							final int pos = j * 1000 + posY;
							if (pos >= from && pos < to)
							{
								if (posX > 0)
								{
									reactTo(6);
								}
								else
								{
									reactTo(5);
								}
							}
						}
					}
				}
			}
			else if (object == 0x1000 && posY < 500)
			{
				// Only cars with the off-road bit set flip on this object, and only in the first
				// half of the segment.
				if (offRoad != 0)
				{
					reactTo(9);
				}
			}
			else if (object != 0x1001 && (object != 0x1000 || posY < 500))
			{
				// Type 0x3000 obstacles react only for kind 0 and only when the object lies in the
				// car's own segment.
				if (type == 0x3000 && j == 0 && kind == 0)
				{
					byte anim = -1;
					byte frame = -1;
					byte table = -1;
					final short obstacleX = Game.obstacleX[index];
					final int obstacleType = Game.obstacleType[index] & 0xff;
					final int obstacleWidth = Game.obstacleWidth[obstacleType];

					// On entering a new segment the previous offset is treated as 0, so the window
					// test below sees a fresh approach.
					int lastY = prevY;
					if (prevTrackPos < trackPos)
					{
						lastY = 0;
					}

					// The window is the segment middle plus or minus half the obstacle width and
					// half the car length; when both last and current offsets already lie inside
					// it, the hit was handled on the entry frame and is skipped.
					if (posY < 500 + (obstacleWidth / 2 + sizes[6] / 2) && lastY > 500 - (obstacleWidth / 2 + sizes[6] / 2) && lastY < posY)
					{
						return;
					}

					final byte obstacleFlags = Game.obstacleFlags[obstacleType];
					if (rangesOverlap(posX - half, posX + half, obstacleX - (obstacleWidth >> 1), obstacleX + (obstacleWidth >> 1)))
					{
						// Flight direction of the hit sprite: x is the offset as a percentage of
						// the combined half widths and y is 110 minus that, both scaled by player
						// speed. Dead centre gives x 0 and y 110 before scaling.
						Game.flyDirX = (obstacleX - posX) * 100 / (half + (obstacleWidth >> 1));
						Game.flyDirY = 110 - Math.abs(Game.flyDirX);
						Game.flyDirX *= Game.player.velocity >> 8;
						Game.flyDirY *= Game.player.velocity >> 8;
						Game.flyDirX /= 10 * (obstacleWidth >> 1);
						Game.flyDirY /= 10 * (obstacleWidth >> 1);
						Game.playSound(11, 1);

						// Obstacle flag bit 2 marks a breakable object: it plays its animation, is
						// removed from the track, and gives no wall or flip reaction.
						if ((obstacleFlags & 2) != 0 && Game.obstacleAnims[obstacleType] != null)
						{
							anim = Game.obstacleAnims[obstacleType][0];
							table = Game.obstacleAnims[obstacleType][1];
							frame = Game.obstacleAnims[obstacleType][2];
							Game.trackObjects[trackPos] = -4096;
							Game.flyTime = 0;
						}

						// Steering with the centre more than 50 away from the obstacle's extent is a
						// glancing hit and throws the car to its steering side; otherwise the car
						// flips.
						if (steerDir != 0 && !rangesOverlap(posX - 50, posX + 50, obstacleX - obstacleWidth / 2, obstacleX + obstacleWidth / 2))
						{
							if (steerDir > 0)
							{
								if ((obstacleFlags & 2) == 0)
								{
									reactTo(6);
								}
							}
							else if ((obstacleFlags & 2) == 0)
							{
								reactTo(5);
							}
						}
						else if ((obstacleFlags & 2) == 0)
						{
							reactTo(9);
						}

						if (anim >= 0)
						{
							Game.player.sprites[3].animSet = Game.animSets[anim];
							Game.player.sprites[3].animTable = Game.animData[table][0];
							Game.player.sprites[3].setAnimation(frame);
							Game.player.sprites[3].visible = !mirror;
							// Obstacle flag bit 1 also costs a third of the current gear's target
							// speed.
							if ((obstacleFlags & 1) != 0)
							{
								velocity -= gearLimits[gear + 1] * 33 / 100;
								if (velocity < 0)
								{
									velocity = 0;
								}
							}
							Game.triggerEvent(9);
						}
					}
				}
			}
			else if (isOffRoad())
			{
				// Pins the car to the road edge on its side; the sign is taken from posX before
				// the assignment.
				posX = roadEdge() * (posX > 0 ? 1 : -1);

				if (posX > 0)
				{
					reactTo(6);
				}
				else
				{
					reactTo(5);
				}
			}
		}
	}

	/**
	 * Every state change goes through here so stateTime is -1 and hitSide 0 on the first frame
	 * updateState sees.
	 */
	private final void setState(int newState, boolean unusedFlag)
	{
		state = (byte) newState;
		stateTime = -1;
		hitSide = 0;
	}

	/**
	 * Starts the rival car a quarter segment behind the player with a fresh slotStats row of
	 * health 100 and aiMode 5, unless the game is over or the player is wrecked or flipping (state
	 * 7 or above).
	 */
	static final void spawnRival()
	{
		if (Game.gameOver || Game.player.state >= 7)
		{
			return;
		}
		final Vehicle rivalCar = Game.rivalCar;
		final Vehicle playerCar = Game.player;

		if (!rivalCar.active)
		{
			Game.playSound(12, 1);

			// reset clears everything, including slot, so slot and the stats row are set after it.
			rivalCar.reset(playerCar.trackPos, playerCar.posY);

			rivalCar.active = true;
			rivalCar.moveTo(playerCar.trackPos, playerCar.posY, -250);
			rivalCar.computeLanes(true);
			int lane = rivalCar.nearestFreeLane(0);
			rivalCar.posX = lane >= 0 ? laneX[lane] : 0;

			rivalCar.slot = Game.rivalCount;
			Vehicle.slotStats[Game.rivalCount][0] = 0;
			Vehicle.slotStats[Game.rivalCount][1] = 0;
			Vehicle.slotStats[Game.rivalCount][2] = 0;
			Vehicle.slotStats[Game.rivalCount][5] = 100;
			Vehicle.slotStats[Game.rivalCount][3] = 0;
			Vehicle.slotStats[Game.rivalCount][4] = Vehicle.slotStats[Game.rivalCount][5];
			Vehicle.slotStats[Game.rivalCount][6] = -1;

			rivalCar.aiMode = 5;
			Game.rivalTimer = 0;
		}
	}

	/**
	 * Runs the aiMode 5 car: picks a lateral target from the lane tables, eases the along-track
	 * gap to the player with steerLimited, and ends the race when the player is caught while
	 * flipping or stopped.
	 */
	final void advance(int timeStep)
	{
		if (!active)
		{
			return;
		}
		if (Game.gameOver)
		{
			return;
		}

		Game.rivalTimer += timeStep;

		// In every mode except 1, traffic is switched off while this car is active.
		if (Game.settings[2] != 1)
		{
			Game.trafficEnabled = false;
		}

		// A car out of health just rides at the player's position until something removes it.
		if (getHealth() <= 0 && active)
		{
			moveTo(Game.player.trackPos, Game.player.posY, 0);
			return;
		}

		// Three of the player's gear targets set the speed band for the gap rule below: lowSpeed, midSpeed
		// and the top speed topSpeed.
		int lowSpeed = Game.player.gearLimits[1];
		int midSpeed = Game.player.gearLimits[2];
		int topSpeed = Game.player.gearLimits[3];
		int playerPositionX = Game.player.posX;

		int playerPace = Game.player.velocity;

		computeLanes(false);
		int playerGap = prevDistanceToPlayer();

		int totalWidth = Game.roadHalfWidth;
		if ((Game.segmentFlags[trackPos] & 16) != 0)
		{
			totalWidth >>= 1;
		}
		// xMax keeps a whole car width, not half, between the centre and the road edge.
		int xMax = totalWidth - sizes[5];
		int xMin = -xMax;

		boolean rivalAlongside = false;
		for (int i = 0; i < Game.rivals.length; i++)
		{
			final Vehicle ai = Game.rivals[i];
			if (ai.active && ai.getHealth() > 0 && ai.aiMode == 1 && ai.slot >= 0)
			{
				rivalAlongside = true;
				break;
			}
		}

		switch (aiMode)
		{
			case 5:
			{
				int newPosition;

				// While a rival is alongside the player (aiMode 1), this car takes the other side
				// of the player, 350 away, flipping sides when that would leave the road.
				if (rivalAlongside)
				{
					if (this.posX > playerPositionX)
					{
						newPosition = playerPositionX + 350;
					}
					else
					{
						newPosition = playerPositionX - 350;
					}

					if (newPosition <= xMin)
					{
						newPosition = playerPositionX + 350;
					}
					if (newPosition >= xMax)
					{
						newPosition = playerPositionX - 350;
					}
				}
				else if (playerGap != 0)
				{
					// Any along-track gap means it cannot be level with the player yet, so it only
					// dodges traffic in its own lane.
					if (Vehicle.laneBlocked[Vehicle.targetLane])
					{
						int nextOpenLane = nearestFreeLane(targetLane);
						if (nextOpenLane >= 0)
						{
							newPosition = Vehicle.laneX[nextOpenLane];
						}
						else
						{
							newPosition = posX;
						}
					}
					else
					{
						if (this.posX > playerPositionX)
						{
							newPosition = playerPositionX + 350;
						}
						else
						{
							newPosition = playerPositionX - 350;
						}

						if (newPosition <= xMin)
						{
							newPosition = playerPositionX + 350;
						}
						if (newPosition >= xMax)
						{
							newPosition = playerPositionX - 350;
						}
					}
				}
				else
				{
					// Level with the player: lanes on the far side of the player are blocked, and
					// it moves over to the player unless a blocked lane lies in between.
					computeLanes(true);

					if (Vehicle.laneBlocked[Vehicle.targetLane] && Vehicle.targetLane != Vehicle.playerLane)
					{
						int nextOpenLane = nearestFreeLane(Vehicle.targetLane);
						if (nextOpenLane >= 0)
						{
							newPosition = Vehicle.laneX[nextOpenLane];
						}
						else
						{
							newPosition = posX;
						}
					}
					else if (Vehicle.targetLane != Vehicle.playerLane)
					{
						/* hold the lane while a lane between it and the player's is blocked */
						int step = Vehicle.targetLane > Vehicle.playerLane ? -1 : 1;
						boolean pathBlocked = false;
						for (int lane = Vehicle.targetLane + step; lane != Vehicle.playerLane; lane += step)
						{
							if (Vehicle.laneBlocked[lane])
							{
								pathBlocked = true;
								break;
							}
						}

						if (pathBlocked)
						{
							newPosition = Vehicle.laneX[Vehicle.targetLane];
						}
						else
						{
							newPosition = playerPositionX;
						}
					}
					else
					{
						newPosition = playerPositionX;
					}
				}

				setPosition(timeStep, steerToward(newPosition, this.sizes[2], timeStep), false);

				// With alertLevel low it drops back and switches off at a quarter segment behind.
				// Otherwise it holds 110 behind when a rival is alongside, and falls back further
				// as the player speeds up.
				if (Game.settings[2] != 1
						&& (Game.alertLevel < 190 || Game.alertLevel < 420 && Game.policeCar.active))
				{
					playerGap = steerLimited(timeStep, playerGap, -250);
					if (playerGap <= -250)
					{
						active = false;
					}
				}
				else if (rivalAlongside)
				{
					playerGap = steerLimited(timeStep, playerGap, -110);
				}
				else if (playerPace > lowSpeed)
				{
					// The target gap runs linearly from -20 at speed lowSpeed to -250 at topSpeed.
					// Example: halfway gives 512 in the 10-bit ratio, -230 * 512 >> 10 is -115, so
					// the target is -135.
					playerGap = steerLimited(timeStep, playerGap, -20 + (-230 * ((playerPace - lowSpeed << 10) / (topSpeed - lowSpeed)) >> 10));
					if (playerGap <= -250 && playerPace == topSpeed)
					{
						active = false;
					}
				}
				else
				{
					short myWidth = sizes[5];
					short playerWidth = Game.player.sizes[5];

					// A slow player lets the car close in at 150 units per second, but never to
					// less than 100 behind while their widths overlap.
					if (playerGap < 0 && rangesOverlap(
							posX - myWidth / 2, posX + myWidth / 2,
							playerPositionX - playerWidth / 2, playerPositionX + playerWidth / 2))
					{
						if (playerGap > -100)
						{
							playerGap = -100;
						}
					}
					else if (playerGap < 0)
					{
						playerGap += 150 * timeStep / 1000;
						if (playerGap > 0)
						{
							playerGap = 0;
						}
					}
				}

				moveTo(Game.player.trackPos, Game.player.posY, playerGap);
				break;
			}
			default:
				break;
		}

		Vehicle playerCar = Game.player;
		final byte playerState = playerCar.state;
		// While the player flips, this car pins itself to the player's spot at zero speed, or
		// leaves if the flip is ending and it is too far off or the chaser or an early timer is in
		// play.
		final boolean playerFlipping = playerState == 9;
		final boolean flipEnding = playerCar.stateTime <= 2 * timeStep;
		final boolean playerPushed = playerState == 3 || playerState == 4;
		final boolean playerAtEdge = (Game.player.flags & 4) != 0 && edgeLevel == 1;
		final boolean playerSlow = Game.player.velocity <= 5333;
		final int sideDistance = Math.abs(posX - Game.player.posX);
		final int trackDistance = Math.abs(distanceBetween(Game.player, this));

		if (!Game.gameOver)
		{
			if (playerFlipping)
			{
				if (flipEnding && (Game.policeCar.active || trackDistance > 500 || sideDistance > 500 || Game.rivalTimer < 1000))
				{
					active = false;
					return;
				}

				targetSpeed = 0;
				velocity = 0;
				posX = prevX;
				posY = Game.player.posY;
				trackPos = Game.player.trackPos;

				// 346 ms into the flip the race ends with result 0.
				if (Game.player.stateTime >= 346)
				{
					Game.endRace((byte) 0);
				}
			}
			else if (sideDistance < 300 && trackDistance < 50 && playerAtEdge && playerSlow && playerPushed && Game.rivalTimer >= 1000)
			{
				// A slow player thrown sideways while off road with this car within 300 across and
				// 50 along also ends the race.
				Game.endRace((byte) 0);
			}

			// A stopped player next to this car ends the race too, once the car has been active
			// for a second.
			if (!Game.gameOver && playerCar.velocity == 0 && Game.rivalTimer >= 1000 && sideDistance <= 300 && trackDistance < 50 && Game.raceTime <= Game.raceTimeLimit)
			{
				Game.endRace((byte) 0);
			}
		}
	}

	/**
	 * Brings the chaser in at the player's spot, 1250 above the road, with a 10 s timeout, or an
	 * effectively unlimited one in mode 1, and resets the beam.
	 */
	static final void spawnPoliceCar()
	{
		Vehicle policeCar = Game.policeCar;
		Vehicle playerCar = Game.player;

		if (!policeCar.active)
		{
			Game.playSound(15, 1);

			policeCar.reset(0, 0);

			policeCar.active = true;
			policeCar.moveTo(playerCar.trackPos, playerCar.posY, 0);

			policeCar.posX = playerCar.posX;
			policeCar.heightOffset = 1250;

			policeCar.slot = Game.rivalCount + 1;
			policeCar.sprites[0].setAnimation(0);
			policeCar.lateralSpeed = 0;
			Vehicle.slotStats[policeCar.slot][2] = 10000;
			if (Game.settings[2] == 1)
			{
				Vehicle.slotStats[policeCar.slot][2] = 500000;
			}

			policeCar.startTimer();
			countdown = 0;

			Game.beamEffect.currentAnim = -1;
			Game.beamEffect.finished = true;
			Game.beamEffect.frameTime = 0;
		}
	}

	/**
	 * Moves the chaser sideways toward a point 200 right of the player, climbs or sinks toward a
	 * height set by what is happening, and runs the beam cycle while it is low enough.
	 */
	final void updatePoliceCar(int timeStep)
	{
		if (timeStep == 0 || !active || Game.gameOver || (Game.raceTime > Game.raceTimeLimit))
		{
			return;
		}

		Vehicle policeCar = Game.policeCar;
		Vehicle playerCar = Game.player;

		boolean objectAhead = false;
		// Objects 4096 and 4097 within the next seven segments, or under the car, make it rise out
		// of the way.
		for (int o = 1; o < 8; o++)
		{
			final int seg = (trackPos + o) % Game.trackLength;
			final short ahead = Game.trackObjects[seg];
			if (ahead == 4096 || ahead == 4097)
			{
				objectAhead = true;
				break;
			}
		}
		final boolean overRamp = Game.trackObjects[trackPos] == 4096 || Game.trackObjects[trackPos] == 4097;
		boolean follow = true;

		// During the firing window the chaser holds its x so the beam stays on target.
		if (countdown >= 5000 && countdown <= 5000 + 300)
		{
			follow = false;
		}

		final int maxDelta = 1400 * timeStep / 1000;

		if (follow)
		{
			int targetX = playerCar.posX + 200;
			int direction = posX > targetX ? -1 : 1;
			int distance = Math.abs(posX - targetX);
			// Sideways speed changes by 50 per second per frame and is capped at 1400 per second.
			// At 50 ms frames: +2 per frame up to 70.
			int lateralStep = 50 * timeStep / 1000;

			// Within one frame's step of the target it snaps there and brakes at twice the rate; a
			// speed pointing away from the target is zeroed first.
			if (distance <= Math.abs(lateralSpeed))
			{
				posX = targetX;
				if (Math.abs(lateralSpeed) <= Math.abs(lateralStep * 2))
				{
					lateralSpeed = 0;
				}
				else if (lateralSpeed > 0)
				{
					lateralSpeed -= lateralStep * 2;
				}
				else
				{
					lateralSpeed += lateralStep * 2;
				}
			}
			else
			{
				if (direction > 0 && lateralSpeed < 0)
				{
					lateralSpeed = 0;
				}
				if (direction < 0 && lateralSpeed > 0)
				{
					lateralSpeed = 0;
				}
				lateralSpeed += direction * lateralStep;

				if (lateralSpeed > maxDelta)
				{
					lateralSpeed = maxDelta;
				}
				if (lateralSpeed < -maxDelta)
				{
					lateralSpeed = -maxDelta;
				}

				posX += lateralSpeed;
			}
		}

		// Lean sprite from speed: 0 to 4 steps of lateral speed against the cap, animations 7–11
		// right and 1–5 left, 0 straight.
		int leanStep = Math.abs(lateralSpeed) * 4 / maxDelta;
		if (leanStep > 4)
		{
			leanStep = 4;
		}
		if (leanStep < 0)
		{
			leanStep = 0;
		}
		if (lateralSpeed == 0)
		{
			sprites[0].setAnimation(0);
		}
		else if (lateralSpeed > 0)
		{
			sprites[0].setAnimation(7 + leanStep);
		}
		else if (lateralSpeed < 0)
		{
			sprites[0].setAnimation(1 + leanStep);
		}

		boolean timedOut = false;

		// The base height is 750 above the player; each retreat reason (object ahead, timed out,
		// low alertLevel) adds 1350.
		int targetHeight = playerCar.heightOffset + 750;

		if (objectAhead)
		{
			targetHeight += 1350;
		}

		if (this.isTimerDone() && countdown == 0)
		{
			timedOut = true;
			targetHeight += 1350;
		}

		if (Game.settings[2] != 1 && Game.alertLevel < 345)
		{
			targetHeight += 1350;
		}

		// Climbs 1100 per second, doubled when it must clear an object.
		int climb = 1100 * timeStep / 1000;

		if (objectAhead)
		{
			climb <<= 1;
		}

		// On reaching the target height the chaser leaves if it timed out, alertLevel is low, or
		// it sits over a ramp object with under 4 s of its timer left.
		if (Math.abs(targetHeight - policeCar.heightOffset) < climb)
		{
			policeCar.heightOffset = targetHeight;

			if (timedOut)
			{
				active = false;
			}

			if (Game.settings[2] != 1 && Game.alertLevel < 345)
			{
				active = false;
			}

			if (overRamp && slotStats[slot][2] - raceTimer < 4000)
			{
				active = false;
			}
		}
		else if (policeCar.heightOffset > targetHeight)
		{
			policeCar.heightOffset -= climb;
		}
		else
		{
			policeCar.heightOffset += climb;
		}
		policeCar.moveTo(playerCar.trackPos, playerCar.posY, 0);

		if (this.active)
		{
			advanceTimer(timeStep);
			// The beam only runs low (1500 or below), with no object around, the player on the
			// ground and not faster than gear target 2.
			if (!overRamp && !objectAhead && policeCar.heightOffset <= 1500
					&& (Game.player.flags & 2) == 0 && !timedOut
					&& Game.player.velocity <= Game.player.gearLimits[2])
			{
				/* beam sequence: sweep, lock on, fire, pause */
				int amplitude = 0;
				Game.beamActive = true;
				boolean wobble = true;
				boolean resetBeam = true;

				countdown += timeStep;
				// Cycle in ms: 0–3000 sweep with the wobble shrinking from 500 to 0, 3000–5000
				// locked in red, 5000–5300 firing white, 5300–7300 off, then restart.
				if (countdown <= 3000)
				{
					Game.beamColor = 0x990000;
					amplitude = 500 + -500 * countdown / 3000;
				}
				else if (countdown <= 3000 + 2000)
				{
					wobble = false;
					Game.beamColor = 0xff0000;
					amplitude = 0;
				}
				else if (countdown <= 3000 + 2000 + 300)
				{
					resetBeam = false;
					if (Game.currentScreen != 18)
					{
						Game.shakeScreen(600, 2, 2);
					}
					// The player flips only in the first 150 ms of firing and only within 110 of
					// the beam's aim point.
					int fireTime = countdown - (3000 + 2000);
					wobble = false;
					Game.beamColor = 0xffffff;
					if (Math.abs(Game.player.posX - Game.beamTargetX) < 110 && Game.player.state != 9
							&& fireTime <= 150)
					{
						Game.player.setState(9, true);
					}

					if (Game.beamEffect.finished)
					{
						Game.beamEffect.setAnimation(17);
						Game.beamEffect.frameTime = 0;
					}
				}
				else if (countdown <= 3000 + 2000 + 300 + 2000)
				{
					Game.beamActive = false;
				}
				else
				{
					Game.beamActive = false;
					countdown = 0;
				}

				if (wobble)
				{
					// The wobble follows sin256 of time/4 scaled by amplitude and shifted down 12
					// bits, added to the player's x to give the aim point.
					Game.beamOffset = Game.sin256((int) (Game.currentTime / 4L & 0xffL)) * amplitude >> 12;
					Game.beamTargetX = Game.player.posX + Game.beamOffset;
				}

				if (resetBeam)
				{
					Game.beamEffect.currentAnim = -1;
					Game.beamEffect.finished = true;
					Game.beamEffect.frameTime = 0;
				}
			}
			else
			{
				Game.beamActive = false;
				countdown = 0;

				Game.beamEffect.currentAnim = -1;
				Game.beamEffect.finished = true;
				Game.beamEffect.frameTime = 0;
			}
		}

		// A flip that lasts 346 ms while the chaser is low ends the race with result 2.
		if (!Game.gameOver && Game.player.state == 9 && Game.player.stateTime >= 346 && policeCar.heightOffset < 1500 && !overRamp && raceTimer >= 1000)
		{
			Game.endRace((byte) 2);
		}
	}

	private static final void drawWheels(int scale, int x, int y, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
			int y4)
	{
		Game.wheelSprite.animSet = Game.animSets[5];
		// Scale 512 is full size, so offsets shrink with scale >> 9; each wheel gets a different
		// frame phase of the three-frame spin.
		int offX = x1 * scale >> 9;
		int offY = y1 * scale >> 9;
		Game.resetClip();
		Game.wheelSprite.setAnimation(21);
		Game.wheelSprite.setFrame(Game.frameCounter % 3);
		Game.wheelSprite.draw(x - offX, y - offY);
		offX = x2 * scale >> 9;
		offY = y2 * scale >> 9;
		Game.resetClip();
		Game.wheelSprite.setAnimation(22);
		Game.wheelSprite.setFrame(Game.frameCounter % 3);
		Game.wheelSprite.draw(x - offX, y - offY);
		offX = x3 * scale >> 9;
		offY = y3 * scale >> 9;
		Game.resetClip();
		Game.wheelSprite.setAnimation(22);
		Game.wheelSprite.setFrame((Game.frameCounter + 2) % 3);
		Game.wheelSprite.draw(x - offX, y - offY);
		offX = x4 * scale >> 9;
		offY = y4 * scale >> 9;
		Game.resetClip();
		Game.wheelSprite.setAnimation(21);
		Game.wheelSprite.setFrame((Game.frameCounter + 1) % 3);
		Game.wheelSprite.draw(x - offX, y - offY);
	}

	/** Draws the frame of an animation matching time/duration; true once the last frame is reached. */
	private final boolean drawTimedEffect(Animation anim, int animation, int x, int y, int time, int duration)
	{
		boolean done = false;
		anim.setAnimation(animation);
		int frames = anim.lastFrame - anim.firstFrame;
		// Example: 6 frames, time 200 of 400 gives frame 3; at time 400 the frame would be 6, so
		// it is clamped to 5 and the effect reports done.
		int frame = time * frames / duration;
		if (frame > frames - 1)
		{
			frame = frames - 1;
			done = true;
		}
		anim.setFrame(frame);
		anim.draw(x, y);
		return done;
	}

	/**
	 * Projects the car from its track position and the view tables onto the screen, picks a frame
	 * from kind and state, then draws the shadow, body or wreck, the beam, lights, wheels and the
	 * state effects.
	 */
	final void render(int view)
	{
		if (active && (kind != 1 || slot >= 0))
		{
			int drawnScale = -1;
			// The view direction is scaled by posY within the segment, so the car slides smoothly
			// between the per-segment view offsets.
			int dx = Game.viewDirX[view] * posY / 1000;
			int dy = Game.viewDirY[view] * posY / 1000;
			int dz = Game.viewDirZ[view] * posY / 1000;
			int worldX = dx + posX + Game.viewOffsetX[view];
			int depth = dy + Game.viewOffsetY[view];
			int worldY = dz + Game.viewOffsetZ[view];
			if (depth == 0)
			{
				depth = 1;
			}
			// Perspective divide around screen centre 120; depth 0 is forced to 1 to avoid
			// dividing by zero.
			int screenX = 120 + worldX * Game.focalLength / depth;
			int screenY = Game.horizonY - worldY * Game.focalLength / depth;
			// Sprite scale where 512 is full size, reached at depth 640 (327680 / 640).
			int scale = 327680 / depth;
			// Wrecked means a wreck state or empty health; kinds 4 and 5 never count.
			boolean wrecked = kind != 5 && kind != 4 && (state == 7 || state == 8 || getHealth() <= 0);
			int frame = 0;
			int shadowIndex = 0;
			int flip = 0;
			if (kind == 5)
			{
				shadowIndex = -1;
			}
			else if (kind != 4 && kind != 6)
			{
				if (kind == 2)
				{
					if (!reversing)
					{
						frame = 0;
					}
					else
					{
						frame = 1;
					}
					shadowIndex = -1;
				}
				else if (kind == 3)
				{
					if (!wasHit && state != 1 && state != 2 && state != 0)
					{
						if (state != 3 && state != 4)
						{
							if (state == 7 || state == 8)
							{
								if (stateTime < 63)
								{
									if (state == 8)
									{
										frame = 31;
									}
									else
									{
										frame = 30;
									}
								}
								else if (state == 7)
								{
									frame = 11;
								}
								else
								{
									frame = 9;
								}
							}
						}
						else if (stateTime > 0 && stateTime < 200)
						{
							if (state == 3)
							{
								frame = 31;
							}
							else
							{
								frame = 30;
							}
						}
						else
						{
							// Frame grid: five steering columns per tilt row (steerDir -2..2 maps
							// to 4..0), three tilt rows, plus 15 with flags bit 1. Example: tilt
							// 1, steerDir -2 gives 9, or 24 with the bit.
							frame = tilt * 5 + (2 - steerDir) + ((flags & 1) != 0 ? 15 : 0);
						}
					}
					else
					{
						frame = tilt * 5 + (2 - steerDir) + ((flags & 1) != 0 ? 15 : 0);
					}
					shadowIndex = -1;
				}
				else if (kind == 1)
				{
					if (!wasHit && state != 1 && state != 2 && state != 0)
					{
						if (state != 3 && state != 4)
						{
							if (state == 7 || state == 8)
							{
								if (mirrored)
								{
									if (stateTime < 52)
									{
										frame = 8;
										if (state == 8)
										{
											frame = 6;
										}
									}
									else if (stateTime < 104)
									{
										frame = 9;
										if (state == 8)
										{
											frame = 5;
										}
									}
									else
									{
										frame = 33;
										if (state == 8)
										{
											frame = 32;
										}
									}
								}
								else if (stateTime < 63)
								{
									frame = 2;
									if (state == 8)
									{
										flip = 1;
									}
								}
								else
								{
									frame = 9;
									if (state == 7)
									{
										frame = 11;
									}
								}
							}
						}
						else
						{
							if (mirrored)
							{
								frame = 1;
								flip = 1;
							}
							else
							{
								frame = 1;
								if (stateTime > 0 && stateTime < 200)
								{
									frame = 2;
								}
							}
							if (state == 3)
							{
								flip = flip == 0 ? 1 : 0;
							}
						}
					}
					else if (steerDir == 0)
					{
						frame = 0;
					}
					else if (steerDir == 1)
					{
						frame = 1;
					}
					else if (steerDir == -1)
					{
						frame = 1;
						flip = 1;
					}
					shadowIndex = -1;
				}
			}
			else
			{
				shadowIndex = -1;
				frame = 0;
			}
			// Only kinds that keep shadowIndex 0 (any kind outside 1–6) get the shadow, and only
			// for views up to 5.
			if (view <= 5 && !wrecked && shadowIndex >= 0)
			{
				int w;
				int h;
				int ox;
				int oy;
				// Below full size every dimension is scaled and held at least 1 pixel so tiny cars
				// still draw.
				if (scale < 512)
				{
					w = Game.frameWidths[0][shadowIndex] * scale >> 9;
					h = Game.frameHeights[0][shadowIndex] * scale >> 9;
					ox = Game.frameOffsetsX[0][shadowIndex] * scale >> 9;
					oy = Game.frameOffsetsY[0][shadowIndex] * scale >> 9;
					if (w < 1)
					{
						w = 1;
					}
					if (h < 1)
					{
						h = 1;
					}
				}
				else
				{
					w = Game.frameWidths[0][shadowIndex];
					h = Game.frameHeights[0][shadowIndex];
					ox = Game.frameOffsetsX[0][shadowIndex];
					oy = Game.frameOffsetsY[0][shadowIndex];
				}
				Game.drawScaled(Game.screen, Game.frameData[0][shadowIndex], w, h, Game.frameWidths[0][shadowIndex], Game.frameHeights[0][shadowIndex], screenX, screenY - this.fxOffset, ox, oy, flip, Game.viewClipY[view]);
			}
			int topY = worldY + heightOffset;
			int spriteY = Game.horizonY - topY * Game.focalLength / depth;
			// Wreck sprites appear after 63 ms (immediately when mirrored); the first 63 ms after
			// that use frame 0, later frames 1.
			if (wrecked && (stateTime >= 63 || mirrored))
			{
				int wreckFrame = stateTime - 63 <= 63 ? 0 : 1;
				if (kind == 3)
				{
					sprites[1].animSet = Game.animSets[5];
					sprites[1].setAnimation(frame);
					sprites[1].setFrame(wreckFrame);
					sprites[1].draw(screenX, spriteY);
				}
				else if (kind == 1)
				{
					if (mirrored)
					{
						Game.player.sprites[0].setAnimation(frame);
						Game.player.sprites[0].draw(screenX, spriteY);
					}
					else
					{
						sprites[0].animSet = Game.animSets[5];
						sprites[0].setAnimation(frame);
						sprites[0].setFrame(wreckFrame);
						sprites[0].draw(screenX, spriteY);
					}
				}
			}
			else if (kind == 3)
			{
				sprites[0].animSet = Game.animSets[8];
				sprites[0].setAnimation(frame);
				sprites[0].draw(screenX, spriteY);
			}
			else if (kind != 4 && kind != 2 && kind != 1 && kind != 6)
			{
				if (kind == 5)
				{
					Game.resetClip();
					Animation beamSource = Game.policeCar.sprites[0];
					int phase = (int) (Math.abs(Game.animTime) / 5L % 256L);
					if (Game.gameOver)
					{
						phase = 0;
					}
					int bob = Game.sin256(phase) * 10 >> 12;
					if (Game.beamActive)
					{
						// The locked red beam blinks on alternate frames; the other colours and
						// the game-over view stay solid.
						boolean visible = (Game.frameCounter & 1) == 0;
						if (Game.beamColor != 0xff0000)
						{
							visible = true;
						}
						if (Game.gameOver)
						{
							visible = true;
						}
						// Beam end point: the same projection as the car, but with the beam's aim
						// x instead of posX.
						int targetScreenX = 120 + (Game.viewDirX[view] * posY / 1000 + Game.beamTargetX + Game.viewOffsetX[view]) * Game.focalLength / depth;
						if (visible)
						{
							Game.graphics.setColor(Game.beamColor);
							for (int k = 0; k < 2; k++)
							{
								Game.graphics.drawLine(screenX + k, spriteY + bob, targetScreenX + k, Game.playerScreenY - 8);
							}
						}
						if (Game.beamEffect.currentAnim >= 0 && !Game.beamEffect.finished)
						{
							Game.beamEffect.draw(targetScreenX, Game.playerScreenY - 8);
						}
					}
					beamSource.finished = false;
					beamSource.draw(screenX, spriteY + bob);
				}
			}
			else
			{
				int w;
				int h;
				int ox;
				int oy;
				if (scale < 512)
				{
					w = frameW[frame] * scale >> 9;
					h = frameH[frame] * scale >> 9;
					ox = frameX[frame] * scale >> 9;
					oy = frameY[frame] * scale >> 9;
					if (w < 1)
					{
						w = 1;
					}
					if (h < 1)
					{
						h = 1;
					}
				}
				else
				{
					// Nearer than depth 640 the car is not enlarged; it is drawn at 512, and kinds
					// 1 and 3 follow the player's bob.
					scale = 512;
					w = frameW[frame];
					h = frameH[frame];
					ox = frameX[frame];
					oy = frameY[frame];
					if (kind == 1 || kind == 3)
					{
						spriteY -= Game.player.fxOffset;
					}
				}
				/* far away: draw two scaled lights instead of the car */
				if (Game.nightMode && reversing && scale < 128)
				{
					// Two light sprites drawn four times their scaled size, a third of the car
					// width apart and a quarter of its height down.
					int lightGap = w / 3;
					int lightDrop = h / 4;
					int lightW = Game.frameWidths[0][1] * scale >> 9;
					int lightH = Game.frameHeights[0][1] * scale >> 9;
					int lightOx = Game.frameOffsetsX[0][1] * scale >> 9;
					int lightOy = Game.frameOffsetsY[0][1] * scale >> 9;
					w = lightW * 4;
					h = lightH * 4;
					int lx = lightOx * 4 - lightGap;
					int ly = lightOy * 4 + lightDrop;
					if (w < 1)
					{
						w = 1;
					}
					if (h < 1)
					{
						h = 1;
					}
					Game.drawScaled(Game.screen, Game.frameData[0][1], w, h, Game.frameWidths[0][1], Game.frameHeights[0][1], screenX, spriteY - this.fxOffset, lx, ly, flip, Game.viewClipY[view]);
					Game.drawScaled(Game.screen, Game.frameData[0][1], w, h, Game.frameWidths[0][1], Game.frameHeights[0][1], screenX, spriteY - this.fxOffset, lx + 2 * lightGap, ly, flip,
							Game.viewClipY[view]);
				}
				else
				{
					Game.drawScaled(Game.screen, frameArgb[frame], w, h, frameW[frame], frameH[frame], screenX, spriteY - this.fxOffset, ox, oy, flip, Game.viewClipY[view]);
					drawnScale = scale;
				}
				if (Game.nightMode && reversing && scale >= 128)
				{
					int lightGap = w / 3;
					int lightDrop = h / 4;
					int lightW = Game.frameWidths[0][1];
					int lightH = Game.frameHeights[0][1];
					int lightOx = Game.frameOffsetsX[0][1] - lightGap;
					int lightOy = Game.frameOffsetsY[0][1] + lightDrop;
					Game.graphics.drawRGB(Game.frameData[0][1], 0, lightW, screenX - lightOx, spriteY - this.fxOffset - lightOy, lightW, lightH, true);
					Game.graphics.drawRGB(Game.frameData[0][1], 0, lightW, screenX - (lightOx + 2 * lightGap), spriteY - this.fxOffset - lightOy, lightW, lightH, true);
				}
			}
			// Wheels are drawn only when the body was drawn scaled below full size.
			if (kind == 6 && drawnScale > 0 && drawnScale < 512)
			{
				drawWheels(drawnScale, screenX, spriteY, 29, 66, 31, 66, 36, 65, 40, 64);
			}
			if (kind == 3 || kind == 2 || kind == 1)
			{
				if (state == 3 || state == 4 || state == 7 || state == 8)
				{
					int effect = 0;
					if (state == 3)
					{
						effect = 13;
					}
					else if (state == 4)
					{
						effect = 14;
					}
					else if (state == 7)
					{
						effect = 16;
					}
					else if (state == 8)
					{
						effect = 15;
					}
					// Side hit, slide and wreck effects play over the first 400 ms of the state
					// and then stop.
					if (effect != 0 && stateTime < 400)
					{
						drawTimedEffect(Game.player.sprites[1], effect, screenX, spriteY, stateTime, 400);
					}
				}
				if (kind != 2 && kind != 0 && aiMode != 4)
				{
					drawIndicator(view);
				}
				if (kind != 2 && scale == 512)
				{
					drawOffroadDust(screenX, spriteY);
				}
			}
			return;
		}
	}

	/**
	 * Draws the rival marker: a blinking edge arrow when the car is off screen and not more than a
	 * quarter segment behind, a place or mode icon above it, and a health bar when within 1200
	 * ahead.
	 */
	private final void drawIndicator(int view)
	{
		if (Game.raceTime <= Game.raceTimeLimit && active && slot >= 0)
		{
			int dx = Game.viewDirX[view] * posY / 1000;
			int dy = Game.viewDirY[view] * posY / 1000;
			int dz = Game.viewDirZ[view] * posY / 1000;
			int worldX = dx + posX + Game.viewOffsetX[view];
			int depth = dy + Game.viewOffsetY[view];
			int worldY = dz + Game.viewOffsetZ[view] + heightOffset;
			if (depth == 0)
			{
				depth = 1;
			}
			int screenX = 120 + worldX * Game.focalLength / depth;
			int screenY = Game.horizonY - worldY * Game.focalLength / depth;
			int scale = 327680 / depth;
			if (getHealth() > 0)
			{
				boolean onScreen = true;
				boolean rival = kind == 1 || kind == 3;
				int distance = distanceToPlayer();
				// distanceToPlayer is positive ahead, so near means 0 to 1200 ahead.
				boolean near = distance >= 0 && distance <= 1200;
				if (rival)
				{
					// Blinks on a 100 ms cycle, on for the first half.
					boolean blink = Game.currentTime % 100L < 50L;
					if (kind == 1)
					{
						Game.graphics.setColor(0xff0000);
					}
					else
					{
						Game.graphics.setColor(0x0000ff);
					}
					if (distance >= -250)
					{
						if (screenX >= 240 && !Game.gameOver)
						{
							onScreen = false;
							if (blink && distance <= 0)
							{
								screenX = 228;
								screenY = 231;
								Game.fillTriangle(screenX, screenY + 6, screenX, screenY - 6, screenX + 12, screenY);
							}
						}
						else if (screenX <= 0 && !Game.gameOver)
						{
							onScreen = false;
							if (blink && distance <= 0)
							{
								screenX = 12;
								screenY = 231;
								Game.fillTriangle(screenX, screenY + 6, screenX, screenY - 6, screenX - 12, screenY);
							}
						}
						else if (kind == 1)
						{
							// Icon 3 + place; places above 2 stop flashing. Mode 3 shows no icon
							// up close and a slot icon far away.
							int place = slotStats[slot][6];
							int icon = 3 + place;
							int iconFrame = place > 2 ? 0 : Game.frameCounter & 1;
							if (Game.settings[2] == 3)
							{
								if (near)
								{
									icon = -1;
								}
								else
								{
									icon = slot == 0 ? 17 : 19;
									iconFrame = 0;
								}
							}
							if (icon != -1)
							{
								Game.hudSprite.setAnimation(icon);
								Game.hudSprite.setFrame(iconFrame);
								Game.hudSprite.draw(screenX, screenY + (-32 * scale >> 9));
							}
						}
					}
				}
				if (!Game.gameOver && rival && onScreen && near)
				{
					int barY = screenY + (-32 * scale >> 9);
					int barAnim;
					if (Game.settings[2] == 3)
					{
						barAnim = slot == 0 ? 18 : 20;
					}
					else
					{
						barAnim = 15;
					}
					Game.hudSprite.setAnimation(barAnim);
					Game.hudSprite.draw(screenX, barY);
					Game.hudSprite.setAnimation(16);
					int barHeight = Game.hudSprite.getHeight();
					// Fill height is health over slotStats[slot][5]. Example: 175 of 350 with a
					// 20-pixel bar fills 10 pixels.
					int filled = getHealth() * barHeight / slotStats[slot][5];
					Game.resetClip();
					if (filled > 0)
					{
						// Clipping to the lower part of the bar reveals only the filled share of
						// the full bar sprite.
						Game.setClip(0, barY - barHeight / 2 - filled, 240, filled);
						Game.hudSprite.draw(screenX, barY);
					}
					Game.resetClip();
				}
			}
			return;
		}
	}

	/**
	 * Draws the player at screen x 120 plus shake, choosing boost, flame, airborne, hit and flip
	 * sprites from state and timers; it also publishes the car's screen point in
	 * Game.playerScreenX/Y for the beam.
	 */
	final void renderPlayer(int view)
	{
		int dy = Game.viewDirY[view] * posY / 1000;
		int dz = Game.viewDirZ[view] * posY / 1000;
		int depth = dy + Game.viewOffsetY[view];
		int worldY = dz + Game.viewOffsetZ[view];
		int baseX = 120 + shakeX;
		// Unlike render, depth is not guarded against zero here.
		int baseY = Game.horizonY - worldY * Game.focalLength / depth + shakeY;
		boolean showBoost = false;
		boolean showFlame = false;
		// justLanded is set by setPosition on touchdown and consumed here to start the landing
		// animation once.
		if (justLanded)
		{
			sprites[1].setAnimation(17);
			justLanded = false;
			showBoost = true;
		}
		else if (sprites[1].currentAnim == 17 && !sprites[1].finished)
		{
			showBoost = true;
		}
		else if (Game.boostTime > 300 && (flags & 4) == 0)
		{
			if (gear < 2)
			{
				// The boost sprite restarts when boostTime is exactly 4000 or after a finished hit
				// animation while driving normally; gear 2 and above use the stronger animation.
				if (Game.boostTime == 4000 || state == 0 && sprites[1].currentAnim > 8 && sprites[1].finished)
				{
					if (!mirrored)
					{
						sprites[1].setAnimation(5);
					}
					else
					{
						sprites[1].setAnimation(7);
					}
					sprites[2].setAnimation(5);
				}
				showBoost = true;
			}
			else
			{
				if (Game.boostTime == 4000 || state == 0 && sprites[1].currentAnim > 8 && sprites[1].finished)
				{
					if (!mirrored)
					{
						sprites[1].setAnimation(6);
					}
					else
					{
						sprites[1].setAnimation(8);
					}
					sprites[2].setAnimation(5);
				}
				showBoost = true;
			}
			if (Game.cutscene)
			{
				showBoost = false;
			}
		}
		else if (Game.boostTime > 0 && (flags & 4) == 0)
		{
			if (sprites[2].currentAnim != 5)
			{
				sprites[2].setAnimation(5);
			}
			if (!sprites[2].finished)
			{
				showFlame = true;
			}
		}
		// Airborne cars draw their shadow or ground sprite on sprites[1] at the road point, before
		// the body drawn higher up.
		if ((flags & 2) != 0)
		{
			if (mirrored)
			{
				sprites[1].setAnimation(20);
			}
			else
			{
				sprites[1].setAnimation(2 - steerDir);
			}
			sprites[1].draw(baseX, baseY);
		}
		// The flying obstacle sprite moves along flyDir by flyTime / 40 from the car's road point.
		if (sprites[3].animSet != null && !sprites[3].finished)
		{
			int flyX = baseX + Game.flyDirX * Game.flyTime / 40;
			int flyY = baseY - Game.flyDirY * Game.flyTime / 40;
			sprites[3].draw(flyX, flyY);
		}
		int topY = worldY + heightOffset;
		int carX = 120 + shakeX;
		int carY = Game.horizonY - topY * Game.focalLength / depth + shakeY;
		Game.playerScreenX = carX;
		Game.playerScreenY = carY;
		// Same frame grid as render's kind 3 case; the alternate view keeps only three steering
		// columns, and mirrored cars use frame 30 while airborne or boosting straight.
		int frame = tilt * 5 + (2 - steerDir) + ((flags & 1) != 0 ? 15 : 0);
		if (Game.altView)
		{
			int turn = 2 - steerDir - 1;
			if (turn < 0)
			{
				turn = 0;
			}
			frame = turn + ((flags & 1) != 0 ? 15 : 0);
		}
		else if (mirrored && (flags & 2) != 0)
		{
			frame = 30;
		}
		else if (mirrored && gear >= 1 && steerDir == 0)
		{
			frame = 30;
		}
		// wasHit suppresses the state art, so a car that pushed another is drawn normally.
		if (state != 0 && !wasHit)
		{
			if (state == 1)
			{
				sprites[0].setAnimation(frame);
				sprites[0].draw(carX, carY - this.fxOffset);
			}
			else if (state != 3 && state != 4)
			{
				if (state != 5 && state != 6)
				{
					if (state == 2)
					{
						sprites[0].setAnimation(tilt * 5 + (2 - steerDir) + ((flags & 1) != 0 ? 15 : 0));
						sprites[0].draw(carX, carY - this.fxOffset);
						// The hit effect plays beside the car on hitSide for 441 ms, offset by
						// sizes[7]/[8], and is hidden while boosting.
						if (stateTime < 441)
						{
							int dir;
							int effect;
							if (hitSide == 1)
							{
								dir = -1;
								effect = 13;
							}
							else
							{
								dir = 1;
								effect = 14;
							}
							if (Game.boostTime <= 0)
							{
								drawTimedEffect(Game.player.sprites[1], effect, carX + sizes[7] * dir, carY + sizes[8] * dir, stateTime, 441);
							}
						}
						drawOffroadDust(carX, carY - this.fxOffset);
					}
					else if (state == 9)
					{
						boolean useMain = true;
						int effect = 15;
						if (posX < 0)
						{
							effect = 16;
						}
						// Flip art: three phases of 115 ms when mirrored; otherwise a 138 ms
						// tumble, then sprites[1] frame 1 with a 462 ms effect.
						int flipFrame;
						if (mirrored)
						{
							if (stateTime < 115)
							{
								flipFrame = 8;
								if (posX > 0)
								{
									flipFrame = 6;
								}
							}
							else if (stateTime < 230)
							{
								flipFrame = 9;
								if (posX > 0)
								{
									flipFrame = 5;
								}
							}
							else
							{
								flipFrame = 33;
								if (posX > 0)
								{
									flipFrame = 32;
								}
							}
						}
						else if (stateTime < 138)
						{
							flipFrame = 30;
							if (posX < 0)
							{
								flipFrame = 31;
							}
						}
						else
						{
							flipFrame = 11;
							if (posX < 0)
							{
								flipFrame = 9;
							}
							sprites[1].setAnimation(flipFrame);
							sprites[1].setFrame(1);
							sprites[1].draw(carX, carY);
							useMain = false;
						}
						if (useMain)
						{
							sprites[0].setAnimation(flipFrame);
							sprites[0].draw(carX, carY);
						}
						if (stateTime >= 138)
						{
							int effectTime = stateTime - 138;
							if (effectTime < 462)
							{
								int offset = -40;
								if (mirrored)
								{
									offset = 0;
								}
								drawTimedEffect(Game.player.sprites[1], effect, carX, carY + offset, effectTime, 462);
							}
						}
						drawOffroadDust(carX, carY - this.fxOffset);
					}
				}
				else
				{
					int wallFrame;
					if (mirrored)
					{
						wallFrame = 8;
						if (state == 5)
						{
							wallFrame = 6;
						}
					}
					else if (stateTime < 175)
					{
						if (state == 5)
						{
							wallFrame = 31;
						}
						else
						{
							wallFrame = 30;
						}
					}
					else
					{
						// After 175 ms of a wall hit this changes steerDir itself, so the car
						// leans away from the wall in the following frames too.
						if (state == 5)
						{
							steerDir = -1;
						}
						else
						{
							steerDir = 1;
						}
						wallFrame = tilt * 5 + (2 - steerDir) + ((flags & 1) != 0 ? 15 : 0);
					}
					sprites[0].setAnimation(wallFrame);
					sprites[0].draw(carX, carY);
					if (stateTime < 175)
					{
						int effect;
						int dir;
						if (state == 5)
						{
							effect = 13;
							dir = -1;
						}
						else
						{
							effect = 14;
							dir = 1;
						}
						if (Game.boostTime <= 0)
						{
							drawTimedEffect(Game.player.sprites[1], effect, carX + sizes[7] * dir, carY + sizes[8] * dir, stateTime, 175);
						}
					}
					drawOffroadDust(carX, carY - this.fxOffset);
				}
			}
			else
			{
				int slipFrame;
				if (mirrored)
				{
					slipFrame = 8;
					if (state == 3)
					{
						slipFrame = 6;
					}
				}
				else if (stateTime >= 0 && stateTime < 200)
				{
					slipFrame = 30;
					if (state == 3)
					{
						slipFrame = 31;
					}
				}
				else
				{
					// After 200 ms of a sideways push the car shows the steering frames for one
					// step away from the push.
					slipFrame = tilt * 5 + 3;
					if (state == 4)
					{
						slipFrame = tilt * 5 + 1;
					}
				}
				sprites[0].setAnimation(slipFrame);
				sprites[0].draw(carX, carY - this.fxOffset);
				if (Game.boostTime <= 0)
				{
					int effect = 13;
					if (state == 4)
					{
						effect = 14;
					}
					if (stateTime < 400)
					{
						drawTimedEffect(Game.player.sprites[1], effect, carX, carY, stateTime, 400);
					}
				}
				drawOffroadDust(carX, carY - this.fxOffset);
			}
		}
		else
		{
			sprites[0].setAnimation(frame);
			sprites[0].draw(carX, carY - this.fxOffset);
			drawOffroadDust(carX, carY - this.fxOffset);
		}
		// Full steering (steerDir ±2) shows a skid sprite, restarted when the direction changes or
		// the last frame was not a full-steer frame.
		if (Math.abs(steerDir) == 2 && !mirrored)
		{
			if (steerDir == 2 && (sprites[4].currentAnim != 1 || Math.abs(prevSteerDir) != 2))
			{
				sprites[4].setAnimation(1);
			}
			else if (steerDir == -2 && (sprites[4].currentAnim != 0 || Math.abs(prevSteerDir) != 2))
			{
				sprites[4].setAnimation(0);
			}
			sprites[4].draw(carX, carY);
		}
		// The boost flame is hidden during full-steer skids at high boost.
		if (Math.abs(steerDir) == 2 && Game.boostTime > 300 && !mirrored)
		{
			showBoost = false;
		}
		if (showBoost && state != 9 && (flags & 2) == 0 || showFlame)
		{
			int offX = 0;
			int offY = 0;
			if (Game.boostTime > 300)
			{
				if (!mirrored)
				{
					offX = -steerDir * 14;
				}
				else
				{
					offY = -Math.abs(steerDir) * 3;
				}
			}
			if (showFlame)
			{
				sprites[2].draw(carX, carY);
			}
			if (showBoost)
			{
				sprites[1].draw(carX + offX, carY + offY);
			}
		}
		// Mode 3 draws four wheels at full size, shifted 3 pixels with full steering.
		if (state != 9 && Game.settings[2] == 3)
		{
			int shift = 0;
			if (steerDir == 2)
			{
				shift = 3;
			}
			else if (steerDir == -2)
			{
				shift = -3;
			}
			drawWheels(512, carX, carY, -14 + shift, 42, -5 + shift, 42, 5 + shift, 42, 14 + shift, 42);
		}
	}

	/**
	 * Loops a 252 ms dust animation while off road and moving, restarting effectTimer when
	 * drawTimedEffect reports the end; the side of the road picks the effect near the edge.
	 */
	private final void drawOffroadDust(int x, int y)
	{
		if ((flags & 4) != 0 && velocity > 0)
		{
			int effect;
			if (edgeLevel == 2)
			{
				if (posX < 0)
				{
					effect = 2;
				}
				else
				{
					effect = 3;
				}
			}
			else
			{
				effect = 4;
			}
			if (drawTimedEffect(Game.player.sprites[2], effect, x, y, effectTimer, 252))
			{
				effectTimer = 0;
			}
			else
			{
				effectTimer += Game.frameTime;
			}
		}
		else
		{
			effectTimer = 0;
		}
	}

	/**
	 * Jumps to a segment and offset, then applies offset along the track with wrapping.
	 * stepDistance compares only the in-segment offset with prevY.
	 */
	final void moveTo(int track, int pos, int offset)
	{
		trackPos = track;
		posY = pos;
		advanceTrack(offset);
		stepDistance = posY - prevY;
	}

	/**
	 * Half-open test: touching edges count on one side only, as in rangesOverlap.
	 */
	private final boolean centersOverlap(int a, int aHalf, int b, int bHalf)
	{
		boolean overlap = true;
		if (a + aHalf < b - bHalf)
		{
			overlap = false;
		}
		if (a - aHalf >= b + bHalf)
		{
			overlap = false;
		}
		return overlap;
	}

	/**
	 * Appends every car from 0 up to range units ahead of this one to found, starting at count,
	 * and returns the new count.
	 */
	private final int collectAhead(Vehicle[] cars, Vehicle[] found, int count, int range)
	{
		for (int i = 0; i < cars.length; i++)
		{
			int distance = distanceBetween(cars[i], this);
			if (distance >= 0 && distance < range)
			{
				found[count++] = cars[i];
			}
		}
		return count;
	}

	/**
	 * Positive when this car is ahead of the player. Example: player at segment 10 offset 200 and
	 * this car at 12 offset 100 gives -(-2000 + 100) = 1900.
	 */
	final int distanceToPlayer()
	{
		Vehicle player = Game.player;
		int distance = (player.trackPos - trackPos) * 1000;
		/* take the shorter way around the track */
		if (Math.abs(distance) > Game.trackLength * 1000 / 2)
		{
			if (distance > 0)
			{
				distance -= Game.trackLength * 1000;
			}
			else
			{
				distance += Game.trackLength * 1000;
			}
		}
		return -(distance + (player.posY - posY));
	}

	/**
	 * Same sign rule, but uses the player's previous segment and offset against this car's current
	 * ones, so the gap before the player's move this frame.
	 */
	private final int prevDistanceToPlayer()
	{
		Vehicle player = Game.player;
		int distance = (player.prevTrackPos - trackPos) * 1000;
		if (Math.abs(distance) > Game.trackLength * 1000 / 2)
		{
			if (distance > 0)
			{
				distance -= Game.trackLength * 1000;
			}
			else
			{
				distance += Game.trackLength * 1000;
			}
		}
		return -(distance + (player.prevY - posY));
	}

	/**
	 * Moves value toward target by diff * timeStep * rate / 256000. Example: diff -250, timeStep
	 * 50, rate 2048 gives -100; a step that rounds to zero or would overshoot lands on target.
	 */
	private static final int approach(int value, int target, int timeStep, int rate)
	{
		int step = (target - value) * timeStep * rate / 256000;
		if (Math.abs(target - value) >= Math.abs(step) && step != 0)
		{
			return value + step;
		}
		return target;
	}

	/**
	 * The player, kind 2 and cars without a slot always report 100, so only slotted rivals can
	 * wreck through health.
	 */
	final int getHealth()
	{
		if (this == Game.player)
		{
			return 100;
		}
		if (kind == 2)
		{
			return 100;
		}
		if (slot >= 0)
		{
			return slotStats[slot][4];
		}
		return 100;
	}

	private final void drainHealth(int amount)
	{
		if (kind == 1 || kind == 3)
		{
			slotStats[slot][4] -= amount;
			if (slotStats[slot][4] < 0)
			{
				slotStats[slot][4] = 0;
			}
		}
	}

	final void restoreHealth()
	{
		slotStats[slot][4] = slotStats[slot][5];
	}

	/** Lateral speed that moves posX toward target, limited by speed. */
	private final int steerToward(int target, int speed, int timeStep)
	{
		if (timeStep == 0)
		{
			return 0;
		}
		// Returns a lateral speed per second that covers at most speed * timeStep / 1000 units
		// this frame. Example: posX 0, target 300, speed 2000, timeStep 50 gives step 100,
		// returned as 2000.
		int maxStep = speed * timeStep / 1000;
		if (posX == target)
		{
			return 0;
		}
		int step;
		if (posX < target)
		{
			if (target - posX > maxStep)
			{
				step = maxStep;
			}
			else
			{
				step = target - posX;
			}
		}
		else if (posX - target > maxStep)
		{
			step = -maxStep;
		}
		else
		{
			step = -(posX - target);
		}
		return step * 1000 / timeStep;
	}

	/**
	 * settings[2] is the mode: 1 leaves both rivals off, while 0, 2 and 3 start rival 0 four
	 * segments ahead in slot rivalCount - 1 and tune every slot.
	 */
	static final void setupRivals()
	{
		int mode = Game.settings[2];
		if (mode != 0 && mode != 2 && mode != 3)
		{
			if (mode == 1)
			{
				Game.rivalCount = 1;
				for (int i = 0; i < 2; i++)
				{
					Game.rivals[i].active = false;
				}
			}
		}
		else
		{
			Game.rivals[1].active = false;
			Vehicle rival = Game.rivals[0];
			rival.slot = Game.rivalCount - 1;
			rival.active = true;
			rival.moveTo(Game.player.trackPos, Game.player.posY, 4000);
			rival.posX = 0;
			rival.setAiMode(0);
			rival.velocity = 0;
			rival.restoreHealth();
			// Mode 2 triples each slot's raceTimer limit, halves its aiTimer limit and doubles
			// both rivals' push strength sizes[4].
			if (mode == 2)
			{
				for (int i = 0; i < Game.rivalCount; i++)
				{
					slotStats[i][2] *= 3;
					slotStats[i][1] *= 50;
					slotStats[i][1] /= 100;
				}
				for (int i = 0; i < 2; i++)
				{
					Game.rivals[i].sizes[4] *= 200;
					Game.rivals[i].sizes[4] /= 100;
				}
			}
			else if (mode == 3)
			{
				// Mode 3 cuts other slots' timeouts to a third and gives slot 0 ten times the
				// timeout, half the aiTimer limit and 350 health.
				for (int i = 0; i < Game.rivalCount; i++)
				{
					if (i != 0)
					{
						slotStats[i][2] /= 3;
					}
					else
					{
						slotStats[0][2] *= 10;
						slotStats[0][1] *= 50;
						slotStats[0][1] /= 100;
						slotStats[0][5] = 350;
						slotStats[0][4] = slotStats[i][5];
					}
				}
				for (int i = 0; i < 2; i++)
				{
					Game.rivals[i].sizes[4] *= 200;
					Game.rivals[i].sizes[4] /= 100;
				}
			}
		}
	}

	/**
	 * Puts the next slot's rival into a rival car 8 segments ahead, evicting the car farther from
	 * the player when both are busy.
	 */
	private final void respawnRival(Vehicle unused, boolean ignoreActive)
	{
		if (Game.settings[2] == 0 || Game.settings[2] == 2 || Game.settings[2] == 3)
		{
			int i;
			// Stops at the first slot with a negative ordering value or, unless ignoreActive, at a
			// slot already held by a live rival; the slot before it is the one brought in.
			for (i = 0; i < Game.rivalCount && slotStats[i][6] >= 0; i++)
			{
				if (!ignoreActive)
				{
					boolean inRace = false;
					for (int k = 0; k < 2; k++)
					{
						if (Game.rivals[k].slot == i && (Game.rivals[k].active || Game.rivals[k].getHealth() > 0))
						{
							inRace = true;
							break;
						}
					}
					if (inRace)
					{
						break;
					}
				}
			}
			int next = i - 1;
			if (next < 0)
			{
				return;
			}
			// Nothing happens when that slot is already on a rival car.
			for (int k = 0; k < 2; k++)
			{
				if (Game.rivals[k].slot == next)
				{
					return;
				}
			}
			int free;
			for (free = 0; free < 2 && Game.rivals[free].active; free++)
			{
			}
			// Both cars busy: the one farther from the player is replaced and its slot marked -2
			// so the scan passes over it.
			if (free == 2)
			{
				int firstDistance = Game.rivals[0].distanceToPlayer();
				if (Math.abs(Game.rivals[1].distanceToPlayer()) < Math.abs(firstDistance))
				{
					free = 0;
				}
				else
				{
					free = 1;
				}
				slotStats[Game.rivals[free].slot][6] = -2;
			}
			Vehicle rival = Game.rivals[free];
			rival.reset(0, 0);
			rival.slot = next;
			rival.moveTo(Game.player.trackPos, Game.player.posY, 8000);
			rival.setAiMode(0);
			computeLanes(false);
			int lane = nearestFreeLane(0);
			rival.posX = lane >= 0 ? laneX[lane] : 0;
			rival.active = true;
			// Starting speed is the player's top gear target scaled by the slot's cruise factor
			// over 256.
			rival.velocity = Game.player.gearLimits[3] * slotStats[rival.slot][0] >> 8;
			rival.restoreHealth();
			return;
		}
	}

	/**
	 * raceTimer -1 means not started; reset sets it, so a second call keeps the running time.
	 */
	private final void startTimer()
	{
		if (raceTimer == -1)
		{
			raceTimer = 0;
		}
	}

	private final void advanceTimer(int timeStep)
	{
		raceTimer += timeStep;
	}

	private final boolean isTimerDone()
	{
		return raceTimer >= slotStats[slot][2];
	}

	/**
	 * Once the player draws level or ahead, the timers start and the car switches to running
	 * alongside.
	 */
	private final void checkFallBehind()
	{
		if (distanceToPlayer() <= 0 && aiMode != 1)
		{
			startTimer();
			aiTimer = 0;
			setAiMode(1);
		}
	}

	/**
	 * Parks the car when it is 17 segments or more ahead, clearing the speed samples so mode 3
	 * judges the player afresh.
	 */
	private final void checkFarAhead()
	{
		if (distanceToPlayer() >= 17000)
		{
			Game.sampleTime = 0;
			Game.sampleCount = 0;
			Game.speedSum = 0;
			setAiMode(3);
		}
	}

	/**
	 * Ready to ram when health is at least 5 and aiTimer reached its limit; advanceAiTimer clamps
	 * at the limit and the sideways-push state resets it.
	 */
	private final boolean isAiReady()
	{
		if (getHealth() < 5)
		{
			return false;
		}
		if (aiTimer >= slotStats[slot][1])
		{
			return true;
		}
		return false;
	}

	private final void advanceAiTimer(int timeStep)
	{
		aiTimer += timeStep;
		if (aiTimer >= slotStats[slot][1])
		{
			aiTimer = slotStats[slot][1];
		}
	}

	/**
	 * A car counts as in a lane only when its whole width fits the lane; otherwise fallback keeps
	 * the previous value.
	 */
	private final int findLane(int fallback)
	{
		int left = posX - sizes[5] / 2;
		int right = posX + sizes[5] / 2;
		for (int lane = 0; lane < laneCount; lane++)
		{
			int laneLeft = laneX[lane] - Game.laneWidth / 2;
			int laneRight = laneX[lane] + Game.laneWidth / 2;
			if (left >= laneLeft && right <= laneRight)
			{
				return lane;
			}
		}
		return fallback;
	}

	/** Rebuilds the lane table and marks lanes blocked by nearby traffic. */
	private final void computeLanes(boolean blockBehind)
	{
		byte count = Game.roadLaneCount;
		int width = Game.laneWidth;
		int halfLane = Game.laneWidth >> 1;
		int first = Game.firstLaneX;
		boolean narrowAhead = false;
		// Looks 16 segments ahead, so lanes close before the road narrows.
		for (int seg = trackPos; seg < trackPos + 16; seg++)
		{
			int wrapped = seg % Game.trackLength;
			if ((Game.segmentFlags[wrapped] & 0x10) != 0)
			{
				narrowAhead = true;
			}
		}
		laneCount = count;
		laneX[0] = first;
		for (int lane = 1; lane < laneCount; lane++)
		{
			laneX[lane] = laneX[lane - 1] + width;
		}
		targetLane = findLane(targetLane);
		playerLane = Game.player.findLane(playerLane);
		// Traffic up to 20 segments ahead takes part; a car blocks a lane when it overlaps the
		// middle half of it (a quarter lane either side of the centre).
		int found = collectAhead(Game.trafficCars, nearbyVehicles, 0, 20000);
		for (int lane = 0; lane < laneCount; lane++)
		{
			laneBlocked[lane] = false;
			for (int v = 0; v < found; v++)
			{
				if (centersOverlap(laneX[lane], halfLane / 2, nearbyVehicles[v].posX, nearbyVehicles[v].sizes[5] / 2))
				{
					laneBlocked[lane] = true;
					break;
				}
			}
		}
		// Narrow road closes the two outer lanes 0 and 3.
		if (narrowAhead)
		{
			laneBlocked[0] = true;
			laneBlocked[3] = true;
		}
		if (blockBehind)
		{
			int myX = posX;
			int playerX = Game.player.posX;
			short playerWidth = Game.player.sizes[5];
			// Level with the player: every lane on the player's other side is closed, except the
			// player's own lane, so this car cannot cut across the player; otherwise the player's
			// lane itself is closed.
			if (prevDistanceToPlayer() == 0)
			{
				if (myX > playerX)
				{
					for (int lane = 0; lane < laneCount; lane++)
					{
						if (laneX[lane] <= playerX + playerWidth / 2 && lane != playerLane)
						{
							laneBlocked[lane] = true;
						}
					}
				}
				else
				{
					for (int lane = 0; lane < laneCount; lane++)
					{
						if (laneX[lane] >= playerX + playerWidth / 2 && lane != playerLane)
						{
							laneBlocked[lane] = true;
						}
					}
				}
			}
			else
			{
				laneBlocked[playerLane] = true;
			}
		}
		for (int lane = 0; lane < laneCount; lane++)
		{
			laneFree[lane] = !laneBlocked[lane];
		}
	}

	/** Free lane closest to the given one, or -1. */
	private final int nearestFreeLane(int lane)
	{
		int best = -1;
		for (int i = 0; i < laneCount; i++)
		{
			if (laneFree[i])
			{
				if (best == -1)
				{
					best = i;
				}
				else
				{
					// Distance ties go to the later index, so from lane 1 with lanes 0 and 2 free
					// it picks 2; with no free lane it returns -1.
					int distance = Math.abs(lane - i);
					int bestDistance = Math.abs(lane - best);
					if (distance < bestDistance)
					{
						best = i;
					}
					else if (distance == bestDistance)
					{
						best = i;
					}
				}
			}
		}
		return best;
	}

	private final int steerLimited(int timeStep, int current, int target)
	{
		int playerX = Game.player.posX;
		short myWidth = sizes[5];
		short playerWidth = Game.player.sizes[5];
		int result = approach(current, target, timeStep, 2048);
		// While the two widths overlap, a gap between 0 and ±100 is pushed out to ±100 so the car
		// never sits inside the player along the track; an exact 0 stays.
		if (rangesOverlap(posX - myWidth / 2, posX + myWidth / 2, playerX - playerWidth / 2, playerX + playerWidth / 2))
		{
			if (result > 0 && result < 100)
			{
				result = 100;
			}
			else if (result < 0 && result > -100)
			{
				result = -100;
			}
		}
		return result;
	}

	/**
	 * Runs a slotted rival for one frame: rebuilds lanes, updates the player speed average, then
	 * follows the cruise, alongside, parked or held-back logic of aiMode.
	 */
	final void updateAi(int timeStep)
	{
		if (!active)
		{
			return;
		}
		if (getHealth() <= 0 && active)
		{
			moveTo(Game.player.trackPos, Game.player.posY, 0);
			return;
		}
		// After time runs out the rival matches the player's speed and goes straight.
		if (Game.raceTime > Game.raceTimeLimit)
		{
			velocity = targetSpeed = Game.player.velocity;
			setPosition(timeStep, 0, false);
			steerDir = -1;
			return;
		}
		int speed1 = Game.player.gearLimits[1];
		int speed2 = Game.player.gearLimits[2];
		int speed3 = Game.player.gearLimits[3];
		int playerSpeed = Game.player.velocity;
		int playerX = Game.player.posX;
		// Cruise speed is the player's first gear target scaled by the slot factor over 256.
		int cruise = speed1 * slotStats[slot][0] >> 8;
		computeLanes(aiMode == 1 || aiMode == 4);
		int distance = distanceToPlayer();
		int lane = playerLane;
		byte curve = Game.curvature[trackPos];
		// The player speed average covers windows of about 3 s, restarting each time sampleTime
		// passes 3000.
		if (Game.sampleTime > 3000)
		{
			Game.sampleTime = 0;
			Game.sampleCount = 0;
			Game.speedSum = 0;
		}
		Game.sampleTime += timeStep;
		Game.sampleCount++;
		Game.speedSum += Game.player.velocity;
		int avgSpeed = -1;
		if (Game.sampleCount != 0)
		{
			avgSpeed = Game.speedSum / Game.sampleCount;
		}
		switch (aiMode)
		{
			case 0:
			{
				if (!Game.rivalCar.active)
				{
					if (distance < 2000)
					{
						Game.trafficEnabled = false;
					}
					else
					{
						Game.trafficEnabled = true;
					}
				}
				this.targetSpeed = cruise;
				// It moves into the player's lane only after chaseTimer reaches the slot
				// threshold, while it is ahead, the player is on the ground and it is not
				// reacting.
				boolean chase = chaseTimer >= slotStats[slot][3] && prevDistanceToPlayer() > 0 && (Game.player.flags & 2) == 0 && state == 0;
				int free;
				if (chase)
				{
					free = nearestFreeLane(lane);
				}
				else
				{
					free = nearestFreeLane(targetLane);
				}
				int target;
				if (free == -1)
				{
					target = posX;
				}
				else
				{
					target = laneX[free];
				}
				setPosition(timeStep, steerToward(target, sizes[2], timeStep), false);
				// Reaching the lane restarts the chase delay; otherwise the timer keeps counting.
				if (posX == target && chase)
				{
					chaseTimer = 0;
				}
				else
				{
					chaseTimer += timeStep;
				}
				checkFallBehind();
				checkFarAhead();
				break;
			}
			case 1:
			{
				if (!Game.rivalCar.active)
				{
					Game.trafficEnabled = false;
				}
				int gap = prevDistanceToPlayer();
				int topGap = -20 + (-230 * ((speed3 - speed1 << 10) / (speed2 - speed1)) >> 10);
				short myWidth = sizes[5];
				short playerWidth = Game.player.sizes[5];
				advanceTimer(timeStep);
				advanceAiTimer(timeStep);
				// A flipping player sends the rival back to cruising and out of the player's lane.
				if (Game.player.state == 9)
				{
					setAiMode(0);
					int free = nearestFreeLane(targetLane);
					int target;
					if (free >= 0)
					{
						target = laneX[free];
					}
					else
					{
						target = posX;
					}
					setPosition(timeStep, steerToward(target, sizes[2], timeStep), false);
					break;
				}
				// A player at or below cruise speed is left behind: the rival first moves out of
				// the player's width, then cruises on at speed1.
				if (playerSpeed <= cruise)
				{
					if (rangesOverlap(posX - myWidth / 2, posX + myWidth / 2, playerX - playerWidth / 2, playerX + playerWidth / 2))
					{
						int free = nearestFreeLane(targetLane);
						int target;
						if (free >= 0)
						{
							target = laneX[free];
						}
						else
						{
							target = posX;
						}
						setPosition(timeStep, steerToward(target, sizes[2], timeStep), false);
						moveTo(Game.player.trackPos, Game.player.posY, gap);
						break;
					}
					setAiMode(0);
					velocity = speed1;
					this.targetSpeed = speed1;
					setPosition(timeStep, 0, false);
					break;
				}
				// In the other modes an off-road or timed-out rival drops back 200 per second and,
				// once a quarter segment behind, hands its place to the next slot and waits in
				// mode 4.
				if (Game.settings[2] != 1 && Game.settings[2] != 2 && (Game.settings[2] != 3 || slot != 0) && ((flags & 4) != 0 || isTimerDone()))
				{
					setPosition(timeStep, 0, false);
					int newGap = gap - 200 * timeStep / 1000;
					moveTo(Game.player.trackPos, Game.player.posY, newGap);
					if (newGap <= -250)
					{
						respawnRival(this, false);
						setAiMode(4);
						holdTimer = 0;
					}
					break;
				}
				// A faster player pulls away: the gap eases toward -20 at speed1 and -250 at top
				// speed, and a rival left 250 behind at top speed is swapped out, except in mode 1
				// and for slot 0 in mode 3, where the gap is held at -250.
				if (playerSpeed > speed1)
				{
					int free = nearestFreeLane(targetLane);
					int target;
					if (free >= 0)
					{
						target = laneX[free];
					}
					else
					{
						target = posX;
					}
					setPosition(timeStep, steerToward(target, sizes[2], timeStep), false);
					int newGap = steerLimited(timeStep, gap, -20 + (-230 * ((playerSpeed - speed1 << 10) / (speed3 - speed1)) >> 10));
					if (Game.settings[2] != 1 && (slot != 0 || Game.settings[2] != 3))
					{
						moveTo(Game.player.trackPos, Game.player.posY, newGap);
						if (newGap <= -250 && playerSpeed == speed3)
						{
							respawnRival(this, false);
							setAiMode(4);
							holdTimer = 0;
						}
						break;
					}
					if (newGap <= -250)
					{
						newGap = -250;
					}
					moveTo(Game.player.trackPos, Game.player.posY, newGap);
					break;
				}
				int target;
				// Order of preference: sit still during cooldown after a push, swing wide on a
				// curve, dodge traffic in its lane, ram when ready and level, otherwise keep
				// 300–400 from the player within the road.
				if (cooldown > 0)
				{
					cooldown -= timeStep;
					if (cooldown < 0)
					{
						cooldown = 0;
					}
					target = posX;
				}
				else if (curve != 0)
				{
					// On a curve it heads for the free lane nearest the road edge on its own side
					// of the player.
					int fromLane;
					if (posX < playerX)
					{
						fromLane = 0;
					}
					else
					{
						fromLane = laneCount - 1;
					}
					int free = nearestFreeLane(fromLane);
					if (free >= 0)
					{
						target = laneX[free];
					}
					else
					{
						target = playerX;
					}
				}
				else if (!laneFree[targetLane] && playerLane != targetLane)
				{
					int free = nearestFreeLane(targetLane);
					if (free == -1)
					{
						target = playerX;
					}
					else
					{
						target = laneX[free];
					}
				}
				else if (isAiReady() && gap == 0)
				{
					target = playerX;
				}
				else
				{
					// Inside the 300–400 band it stays put; outside, the target is 300 from the
					// player on its side, clamped a car width inside the road.
					int sideGap = Math.abs(posX - playerX);
					target = posX;
					if (sideGap > 400 || sideGap < 300)
					{
						if (posX > playerX)
						{
							target = playerX + 300;
						}
						else
						{
							target = playerX - 300;
						}
					}
					int edge = Game.roadHalfWidth;
					if ((Game.segmentFlags[trackPos] & 0x10) != 0)
					{
						edge >>= 1;
					}
					int maxX = edge - sizes[5];
					int minX = -maxX;
					if (target < minX)
					{
						target = minX;
					}
					if (target > maxX)
					{
						target = maxX;
					}
				}
				setPosition(timeStep, steerToward(target, sizes[2], timeStep), false);
				int newGap = steerLimited(timeStep, gap, 0);
				moveTo(Game.player.trackPos, Game.player.posY, newGap);
				// The lean shown is opposite to the curve.
				if (curve > 0)
				{
					steerDir = -1;
				}
				if (curve < 0)
				{
					steerDir = 1;
				}
				break;
			}
			case 3:
			{
				if (!Game.rivalCar.active)
				{
					Game.trafficEnabled = true;
				}
				// Parked 17 segments ahead until the player's average speed reaches cruise and no
				// other rival is racing; it then rejoins 8 segments ahead.
				trackPos = (Game.player.trackPos + 17) % Game.trackLength;
				posY = 0;
				boolean otherRacing = false;
				for (int i = 0; i < 2; i++)
				{
					if (Game.rivals[i].active && Game.rivals[i].aiMode != 3 && Game.rivals[i].aiMode != 4)
					{
						otherRacing = true;
					}
				}
				if (avgSpeed >= cruise && !otherRacing)
				{
					trackPos = (Game.player.trackPos + 8) % Game.trackLength;
					posY = 0;
					setAiMode(0);
				}
				break;
			}
			case 4:
			{
				// Held half a segment behind in a free lane, with the timer kept at 0 until it
				// returns.
				raceTimer = 0;
				moveTo(Game.player.trackPos, Game.player.posY, -500);
				int free = nearestFreeLane(targetLane);
				if (free >= 0)
				{
					posX = laneX[free];
				}
				else
				{
					posX = 0;
				}
				// holdTimer rises while the player is faster than 10666 and falls three times as
				// fast otherwise; at 0 or below, with nothing else racing and a free lane, the
				// rival returns a quarter segment behind in mode 1.
				if (Game.player.velocity > 10666)
				{
					holdTimer += timeStep;
				}
				else
				{
					holdTimer -= timeStep * 3;
				}
				boolean otherRacing = false;
				for (int i = 0; i < 2; i++)
				{
					if (Game.rivals[i].active && Game.rivals[i].aiMode != 3 && Game.rivals[i].aiMode != 4)
					{
						otherRacing = true;
					}
				}
				if (Game.rivalCar.active)
				{
					otherRacing = true;
				}
				if (!otherRacing && free >= 0 && holdTimer <= 0)
				{
					moveTo(Game.player.trackPos, Game.player.posY, -250);
					setAiMode(1);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Places the target car 20 segments ahead in an open lane, sometimes in an oncoming one.
	 */
	static final void spawnTarget()
	{
		if (Game.targetCar.active)
		{
			return;
		}
		Game.targetCar.active = true;
		Game.targetCar.moveTo(Game.player.trackPos, Game.player.posY, 20000);
		int choices;
		int mask;
		if (Game.random(0, 3) == 0 && Game.openLaneCount != Game.forwardLaneCount)
		{
			choices = Game.openLaneCount - Game.forwardLaneCount;
			mask = Game.oncomingLaneMask;
		}
		else
		{
			choices = Game.forwardLaneCount;
			mask = ~Game.oncomingLaneMask;
		}
		int pick = Game.random(0, choices);
		pick++;
		// Counts open lanes of the chosen direction until the picked one; bit lane maps to
		// position roadLaneCount - 1 - lane, so bit 0 is the lane farthest from firstLaneX.
		for (int lane = 0; lane < Game.roadLaneCount; lane++)
		{
			if (((Game.openLaneMask & mask) >> lane & 1) != 0)
			{
				pick--;
			}
			if (pick == 0)
			{
				Game.targetCar.posX = Game.firstLaneX + Game.laneWidth * (Game.roadLaneCount - 1 - lane);
				break;
			}
		}
	}

	final void updateTarget(int timeStep)
	{
		if (!active)
		{
			return;
		}
		// Previous values are taken before the collision test, which then compares positions that
		// have not moved this frame.
		prevX = posX;
		prevY = posY;
		prevTrackPos = trackPos;
		if (Game.alertLevel < 345)
		{
			active = false;
			return;
		}
		// Touching the target ends the race with result 1; passing it leaves it behind and removes
		// it.
		if (collideWith(Game.player, timeStep))
		{
			Game.endRace((byte) 1);
			moveTo(Game.player.trackPos, Game.player.posY, 80);
		}
		else if (distanceBetween(this, Game.player) < 0)
		{
			active = false;
		}
	}

	/**
	 * Puts the car in the first open forward lane (or the first open lane of any direction) at the
	 * given track spot and clears all motion, state, timers, slot and aiMode.
	 */
	final void reset(int track, int pos)
	{
		int lane;
		// A lane qualifies when its open bit is set and its oncoming bit is clear.
		for (lane = 0; lane < Game.roadLaneCount && (Game.openLaneMask >> lane & ~Game.oncomingLaneMask >> lane & 1) == 0; lane++)
		{
		}
		if (lane == Game.roadLaneCount)
		{
			for (lane = 0; lane < Game.roadLaneCount && (Game.openLaneMask >> lane & 1) == 0; lane++)
			{
			}
		}
		posX = Game.firstLaneX + Game.laneWidth * (Game.roadLaneCount - 1 - lane);
		prevX = posX;
		trackPos = track;
		prevTrackPos = trackPos;
		posY = pos;
		prevY = posY;
		heightPos = 0;
		heightOffset = 0;
		justLanded = false;
		yState = 0;
		this.fxOffset = 0;
		pitchAngle = 0;
		lastSlope = 0;
		tilt = 0;
		velocity = 0;
		savedSpeed = 0;
		speedChange = 0;
		stepDistance = 0;
		flags = 0;
		gear = 0;
		targetSpeed = gearLimits[gear + 1];
		state = 0;
		stateTime = 0;
		knockback = 0;
		hitSide = 0;
		wasHit = false;
		bobTimer = 0;
		steerPos = 0;
		// -1 marks the race timer as unstarted for startTimer.
		raceTimer = -1;
		aiTimer = 0;
		steerScale = 0;
		lateralSpeed = 0;
		lastLateralSpeed = 0;
		steerDir = 0;
		prevSteerDir = steerDir;
		shakeX = 0;
		shakeY = 0;
		aiMode = -1;
		effectTimer = 0;
		chaseTimer = 0;
		cooldown = 0;
		slot = -1;
		holdTimer = 0;
	}

	/**
	 * Drops every reference this car holds, including the animation data in its sprites, and asks
	 * the runtime for garbage collection.
	 */
	final void dispose()
	{
		accelTable = null;
		gearLimits = null;
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					sprites[i].animTable = null;
					sprites[i].animSet = null;
					sprites[i] = null;
				}
			}
			sprites = null;
		}
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = null;
			}
			images = null;
		}
		frameArgb = null;
		frameW = null;
		frameH = null;
		frameX = null;
		frameY = null;
		extraFrames = null;
		sizes = null;
		System.gc();
	}

	/**
	 * Plain reference assignments: the car shares the frame arrays of graphics set with Game
	 * rather than copying them.
	 */
	final void loadGraphics(int set)
	{
		frameArgb = Game.frameData[set];
		images = Game.frameImages[set];
		frameX = Game.frameOffsetsX[set];
		frameY = Game.frameOffsetsY[set];
		frameW = Game.frameWidths[set];
		frameH = Game.frameHeights[set];
		extraFrames = Game.extraFrameData[set];
	}

	private final int roadEdge()
	{
		int half = sizes[5] >> 1;
		return Game.roadHalfWidth - half;
	}

	/**
	 * Airborne cars never count as off road. Example: road half width 1000 and car width 300 give
	 * an edge of 850; posX 900 sets edgeLevel 2 and 1001 sets 1.
	 */
	private final boolean isOffRoad()
	{
		if ((flags & 2) != 0)
		{
			return false;
		}
		int edge = roadEdge();
		boolean off = posX > edge || posX < -edge;
		if (off)
		{
			edgeLevel = 2;
			int half = sizes[5] >> 1;
			if (posX > edge + half || posX < -edge - half)
			{
				edgeLevel = 1;
			}
		}
		return off;
	}

	/**
	 * Reads input, drives the player through setPosition and raises driving events; once time is
	 * up it coasts the car to a stop instead.
	 */
	final void updatePlayer(int timeStep)
	{
		active = true;
		prevSteerDir = steerDir;
		if (Game.gameOver)
		{
			return;
		}
		// Driving continues while time remains and, in mode 3, while slot 0 still has health.
		if (Game.raceTime <= Game.raceTimeLimit && (Game.settings[2] != 3 || slotStats[0][4] > 0))
		{
			// A flip zeroes speed and gear and resets the camera values.
			if (state == 9)
			{
				velocity = 0;
				gear = 0;
				Game.boostTime = 0;
				Game.cameraDistance = 450;
				Game.cameraHeight = 115200;
				Game.focalLength = 128;
				Game.cameraPitch = 32768;
				Game.cameraOffsetX = 0;
				Game.cameraOffsetY = 0;
			}
			else
			{
				int steer = 0;
				if (Game.gameState == 47 && state != 5 && state != 6 && (flags & 2) == 0)
				{
					/* a second press within 900 ms steers harder */
					if (!mirrored)
					{
						// Releasing a steering key stores the time and clears both flags; pressing
						// it again within 900 ms of that release sets the double-tap flag, which
						// selects sizes[3] instead of sizes[2].
						if ((~Game.keys & Game.lastKeys & 0x804) != 0)
						{
							Game.leftTapTime = Game.currentTime;
							Game.leftDoubleTap = false;
							Game.rightDoubleTap = false;
						}
						if ((Game.keys & ~Game.lastKeys & 0x804) != 0 && System.currentTimeMillis() - Game.leftTapTime <= 900L)
						{
							Game.leftDoubleTap = true;
						}
						if ((~Game.keys & Game.lastKeys & 0x2008) != 0)
						{
							Game.rightTapTime = Game.currentTime;
							Game.leftDoubleTap = false;
							Game.rightDoubleTap = false;
						}
						if ((Game.keys & ~Game.lastKeys & 0x2008) != 0 && System.currentTimeMillis() - Game.rightTapTime <= 900L)
						{
							Game.rightDoubleTap = true;
						}
					}
					if ((Game.keys & 0x804) != 0)
					{
						if (Game.leftDoubleTap)
						{
							if ((Game.keys & ~Game.lastKeys & 0x804) != 0)
							{
								Game.playSound(14, 1);
								Game.triggerEvent(6);
							}
							steer = -sizes[3];
							steerScale = sizes[3];
						}
						else
						{
							steer = -sizes[2];
							steerScale = sizes[2];
						}
					}
					else if ((Game.keys & 0x2008) != 0)
					{
						if (Game.rightDoubleTap)
						{
							if ((Game.keys & ~Game.lastKeys & 0x2008) != 0)
							{
								Game.playSound(14, 1);
								Game.triggerEvent(6);
							}
							steer = sizes[3];
							steerScale = sizes[3];
						}
						else
						{
							steer = sizes[2];
							steerScale = sizes[2];
						}
					}
					// The 0x4100 and 0x10400 groups steer at the harder sizes[3] rate at once
					// (sizes[2] when mirrored) and override the other steering keys.
					if ((Game.keys & 0x4100) != 0)
					{
						if ((Game.keys & ~Game.lastKeys & 0x4100) != 0)
						{
							Game.playSound(14, 1);
							Game.triggerEvent(6);
						}
						if (mirrored)
						{
							steer = -sizes[2];
							steerScale = sizes[2];
						}
						else
						{
							steer = -sizes[3];
							steerScale = sizes[3];
						}
					}
					else if ((Game.keys & 0x10400) != 0)
					{
						if ((Game.keys & ~Game.lastKeys & 0x10400) != 0)
						{
							Game.playSound(14, 1);
							Game.triggerEvent(6);
						}
						if (mirrored)
						{
							steer = sizes[2];
							steerScale = sizes[2];
						}
						else
						{
							steer = sizes[3];
							steerScale = sizes[3];
						}
					}
					// Holding or just releasing the 0x8002 bits sets target speed 0, gear -1 and
					// flags bit 1 and cancels the boost; the bit and gear clear on the next frame
					// without them.
					if ((Game.keys & 0x8002) == 0 && (~Game.keys & Game.lastKeys & 0x8002) == 0)
					{
						if ((flags & 1) != 0)
						{
							flags &= ~1;
							gear = 0;
						}
					}
					else
					{
						targetSpeed = 0;
						gear = -1;
						if ((flags & 1) == 0)
						{
							Game.playSound(10, 1);
						}
						flags |= 1;
						Game.boostTime = 0;
					}
					// Each use of nitroCount raises gear by one to at most 2; the key bits are
					// then cleared so a held key triggers only once.
					if ((~Game.keys & Game.lastKeys & 0x1010) != 0 || (~Game.keys & Game.lastKeys & 0x201) != 0 && !Game.cutscene)
					{
						if (Game.nitroCount > 0)
						{
							if (gear < 1)
							{
								Game.playSound(8, 1);
							}
							else if (gear == 1)
							{
								Game.playSound(9, 1);
							}
							if (gear < 1)
							{
								gear = 1;
								Game.useNitro();
								Game.hudDirty = true;
							}
							else if (gear < 2)
							{
								gear++;
								Game.useNitro();
								Game.hudDirty = true;
							}
							Game.nitroTime = 0;
						}
						Game.keys &= ~0x1010;
						Game.keys &= ~0x201;
					}
				}
				// A boost ends when boostTime drops below 1500, returning to gear 0.
				if (Game.boostTime < 1500 && gear >= 1 && gear <= 3)
				{
					gear = 0;
				}
				if (gear >= 1)
				{
					Game.nitroTime += timeStep;
				}
				if (gear + 1 < gearLimits.length)
				{
					targetSpeed = gearLimits[gear + 1];
				}
				// Off road without braking: boosting keeps three quarters of the target, otherwise
				// speed is capped at 8533 near the edge and 3556 farther out.
				if ((flags & 4) != 0 && (flags & 1) == 0)
				{
					if (gear >= 1)
					{
						targetSpeed = targetSpeed * 3 / 4;
					}
					else if (edgeLevel == 2)
					{
						targetSpeed = 8533;
					}
					else
					{
						targetSpeed = 3556;
					}
				}
				setPosition(timeStep, steer, true);
				// velocity >> 8 above 84 (over 21759) raises event 2, above 56 event 1.
				if (velocity >> 8 > 84)
				{
					Game.triggerEvent(2);
				}
				else if (velocity >> 8 > 56)
				{
					Game.triggerEvent(1);
				}
				// Lane counted from the left road edge, rounding down for negative values; the
				// mask bit is mirrored, so lane 0 reads bit roadLaneCount - 1. Closed lanes raise
				// event 8, oncoming ones event 7.
				int fromEdge = posX + Game.roadHalfWidth;
				int lane;
				if (fromEdge < 0)
				{
					lane = fromEdge / Game.laneWidth - 1;
				}
				else
				{
					lane = fromEdge / Game.laneWidth;
				}
				if (lane < Game.roadLaneCount && lane >= 0)
				{
					if ((Game.openLaneMask >> Game.roadLaneCount - lane - 1 & 1) == 0)
					{
						Game.triggerEvent(8);
					}
					else if ((Game.oncomingLaneMask >> Game.roadLaneCount - lane - 1 & 1) != 0)
					{
						Game.triggerEvent(7);
					}
				}
			}
			return;
		}
		if (Game.alertLevel > 0)
		{
			Game.alertLevel = 0;
		}
		Game.boostTime = 0;
		if (velocity > 0)
		{
			// Time up: speed falls by gearLimits[1] every 1.5 s, so from gearLimits[1] the car
			// stops in 1500 ms.
			velocity -= gearLimits[1] * timeStep / 1500;
			speedChange = -(gearLimits[1] * timeStep / 1500);
		}
		if (velocity < 0)
		{
			velocity = 0;
		}
		state = 0;
		stateTime = 0;
		flags |= 1;
		setPosition(timeStep, 0, false);
		// steerDir steps down by one per frame to -2 and stays there.
		if (steerDir < -2)
		{
			steerDir = -2;
		}
		else if (steerDir != -2)
		{
			steerDir--;
		}
	}

	final void setAiMode(int mode)
	{
		aiMode = mode;
	}

	/**
	 * An inactive car spawns traffic ahead when the player is faster than 6400, otherwise five
	 * segments behind; an active car drives along or against the track at its speed and is culled
	 * outside the window around the player.
	 */
	final void updateTraffic(int timeStep)
	{
		if (!active && Game.trafficEnabled)
		{
			if (Game.player.velocity <= 6400 && Game.player.velocity >= 9216)
			{
				moveTo(Game.player.trackPos, 0, Game.spawnDistance * 1000);
				spawnTraffic(true, true);
			}
			else
			{
				lateralSpeed = 0;
				speedChange = 0;
				stepDistance = 0;
				trackPos = 0;
				heightPos = 0;
				heightOffset = 0;
				prevTrackPos = 0;
				prevX = 0;
				prevY = 0;
				reversing = false;
				if (Game.player.velocity > 6400)
				{
					moveTo(Game.player.trackPos, 0, Game.spawnDistance * 1000);
					if (Game.random(0, 2) < 1)
					{
						spawnTraffic(true, true);
					}
					else
					{
						spawnTraffic(false, true);
					}
				}
				else if (Game.player.velocity < 9216)
				{
					moveTo(Game.player.trackPos, 0, -5000);
					if (Game.random(0, 2) < 1)
					{
						spawnTraffic(true, true);
					}
					else
					{
						spawnTraffic(false, false);
					}
				}
			}
		}
		else
		{
			prevX = posX;
			prevTrackPos = trackPos;
			prevY = posY;
			// Same speed scale as setPosition: velocity * timeStep / 2560 units.
			int step = velocity * timeStep / 2560;
			if (!reversing)
			{
				advanceTrack(step);
			}
			else
			{
				advanceTrack(-step);
			}
			cullIfOutOfRange();
		}
	}

	private final void spawnTraffic(boolean oncoming, boolean allowNear)
	{
		if (Game.raceTime > Game.raceTimeLimit)
		{
			return;
		}
		// When no lane of the wanted direction exists, the other direction is used.
		if (oncoming && Game.forwardLaneCount == Game.openLaneCount)
		{
			oncoming = false;
		}
		else if (!oncoming && Game.forwardLaneCount == 0)
		{
			oncoming = true;
		}
		int choices;
		int mask;
		if (oncoming)
		{
			reversing = true;
			choices = Game.openLaneCount - Game.forwardLaneCount;
			mask = Game.oncomingLaneMask;
		}
		else
		{
			choices = Game.forwardLaneCount;
			mask = ~Game.oncomingLaneMask;
		}
		int pick = Game.random(0, choices + 1);
		if (!oncoming)
		{
			// Forward cars get 6400 plus a share of 2816 by pick: with 2 choices and pick 1, 7808.
			// Oncoming cars get 9216 minus the share, divided by 4.
			velocity = 6400 + pick * 2816 / choices;
			targetSpeed = velocity;
			if (pick == 0)
			{
				pick = 1;
			}
			// Without allowNear the first forward lane is skipped, and the spawn is dropped when
			// it is the only one.
			if (!allowNear && pick == 1)
			{
				if (Game.forwardLaneCount <= 1)
				{
					return;
				}
				pick = 2;
			}
		}
		else
		{
			velocity = 9216 - pick * 2816 / choices;
			velocity >>= 2;
			if (pick == 0)
			{
				pick = choices;
			}
		}
		// Finds the pick-th open lane of the direction; a lane still cooling down cancels the
		// spawn without activating the car.
		int lane = 0;
		while (lane < Game.roadLaneCount)
		{
			if (((Game.openLaneMask & mask) >> lane & 1) != 0)
			{
				pick--;
			}
			if (pick != 0)
			{
				lane++;
				continue;
			}
			posX = Game.firstLaneX + Game.laneWidth * (Game.roadLaneCount - 1 - lane);
			if (Game.laneCooldown[lane] > 0)
			{
				return;
			}
			break;
		}
		active = true;
		Game.laneCooldown[lane] = (short) (1500 * Game.random(10, 11) / 10);
	}

	/**
	 * Positive when a is ahead of b along the track, wrapped the shorter way round. Example: track
	 * length 100, a at segment 2 and b at 98 gives -96000 + 100000 = 4000 plus the offset
	 * difference.
	 */
	final int distanceBetween(Vehicle a, Vehicle b)
	{
		int distance = (a.trackPos - b.trackPos) * 1000;
		if (Math.abs(distance) > Game.trackLength * 1000 / 2)
		{
			if (distance > 0)
			{
				distance -= Game.trackLength * 1000;
			}
			else
			{
				distance += Game.trackLength * 1000;
			}
		}
		return distance + (a.posY - b.posY);
	}

	private final int prevDistance(Vehicle a, Vehicle b)
	{
		int distance = (a.prevTrackPos - b.prevTrackPos) * 1000;
		if (Math.abs(distance) > Game.trackLength * 1000 / 2)
		{
			if (distance > 0)
			{
				distance -= Game.trackLength * 1000;
			}
			else
			{
				distance += Game.trackLength * 1000;
			}
		}
		return distance + (a.prevY - b.prevY);
	}

	/**
	 * Keeps traffic from seven segments behind to spawnDistance + 2 ahead; when that window wraps
	 * past the track start, behind > ahead and only the segments between them are culled.
	 */
	private final void cullIfOutOfRange()
	{
		int ahead = Game.player.trackPos + Game.spawnDistance + 2;
		if (ahead >= Game.trackLength)
		{
			ahead -= Game.trackLength;
		}
		int behind = Game.player.trackPos - 5 - 2;
		if (behind < 0)
		{
			behind += Game.trackLength;
		}
		if (behind > ahead)
		{
			if (trackPos > ahead && trackPos < behind)
			{
				active = false;
			}
		}
		else if (trackPos > ahead || trackPos < behind)
		{
			active = false;
		}
	}

	private final void advanceTrack(int delta)
	{
		int segment = trackPos % Game.slopes.length;
		lastSlope = Game.slopes[segment];
		// The segment's slope sets how much height each segment crossing adds or removes.
		int rise = Game.mulFixed(Game.sinAngle(lastSlope * Game.angleUnit / 720), 1000);
		posY += delta;
		// Loops so a delta longer than one segment crosses several, adjusting heightPos each time;
		// segments then wrap into 0..trackLength - 1.
		while (posY >= 1000)
		{
			posY -= 1000;
			trackPos++;
			heightPos -= rise;
		}
		while (posY < 0)
		{
			posY += 1000;
			trackPos--;
			heightPos += rise;
		}
		while (trackPos >= Game.trackLength)
		{
			trackPos -= Game.trackLength;
		}
		while (trackPos < 0)
		{
			trackPos += Game.trackLength;
		}
	}

	/**
	 * 1 - (1 - x)^2 in fixed point with one = 1 << shift, keeping the sign. Example: shift 10,
	 * value 512 gives 1024 - 256 = 768.
	 */
	private final int easeOut(int value, int shift)
	{
		int sign = value > 0 ? 1 : -1;
		int magnitude = Math.abs(value);
		int one = 1 << shift;
		int rest = one - magnitude;
		return (one - (rest * rest >> shift)) * sign;
	}

	/**
	 * Rises from slope 1.5 at 0 to one at one. Example: shift 10, value 512 gives 1024 - (512 +
	 * 256) / 2 = 640; 1024 gives 1024.
	 */
	private final int easeCurve(int value, int shift)
	{
		int sign = value > 0 ? 1 : -1;
		int magnitude = Math.abs(value);
		return (2 * magnitude - (magnitude + (magnitude * magnitude >> shift)) / 2) * sign;
	}

	/**
	 * Per-frame motion for all driven cars: eases speed toward targetSpeed, turns steering into
	 * lateral movement, moves along the track, then handles slopes, jumps and landings.
	 */
	private final void setPosition(int timeStep, int steer, boolean playerControl)
	{
		// timeStep rescaled to 1024 per second for the shift-based scaling below.
		int scaledStep = timeStep * 1024 / 1000;
		prevX = posX;
		prevY = posY;
		prevTrackPos = trackPos;
		if (kind != 0 || Game.raceTime <= Game.raceTimeLimit)
		{
			if (this.targetSpeed == velocity)
			{
				speedChange = 0;
			}
			else if (this.targetSpeed < velocity)
			{
				int diff = velocity - this.targetSpeed;
				if (diff < 0)
				{
					diff = 0;
				}
				if (velocity == 0)
				{
					velocity = 1;
				}
				// The rate is scaled by the square of the relative gap, with floors of 192/256
				// when slowing and 40/256 when speeding up. Example: 8000 to 4000 gives ratio 128
				// and factor 64, raised to 192.
				int ratio = (diff << 8) / velocity;
				int factor = ratio * ratio >>> 8;
				if (factor < 192)
				{
					factor = 192;
				}
				int rate = accelTable[0];
				if (kind == 0 && (flags & 1) == 0 && (flags & 4) != 0)
				{
					rate >>= 1;
				}
				speedChange = rate * factor >> 8;
			}
			else if (this.targetSpeed > velocity)
			{
				int diff = this.targetSpeed - velocity;
				if (diff < 0)
				{
					diff = 0;
				}
				if (this.targetSpeed == 0)
				{
					this.targetSpeed = 1;
				}
				int ratio = (diff << 8) / this.targetSpeed;
				int factor = ratio * ratio >>> 8;
				if (factor < 40)
				{
					factor = 40;
				}
				speedChange = accelTable[gear + 1] * factor >> 8;
			}
			// The result never passes the target; overshoot is clamped to targetSpeed.
			speedChange = speedChange * scaledStep >> 10;
			velocity += speedChange;
			if (speedChange > 0 && velocity > this.targetSpeed)
			{
				velocity = this.targetSpeed;
			}
			if (speedChange < 0 && velocity < this.targetSpeed)
			{
				velocity = this.targetSpeed;
			}
			if (velocity < 0)
			{
				velocity = 0;
			}
			// Negated here so stepDistance is backward for reversing cars, and negated back at the
			// end of the method.
			if (reversing)
			{
				velocity *= -1;
			}
		}
		// sizes[0] is the time in ms to reach full lock and sizes[1] the time to return. Example:
		// sizes[0] 500 at 50 ms frames adds 3276 per frame, full lock in ten frames.
		int steerRate = 32768 * timeStep / sizes[0];
		int returnRate = 32768 * timeStep / sizes[1];
		boolean pushed = state == 3 || state == 4 || state == 5 || state == 6;
		boolean sliding = state == 7 || state == 8;
		if ((flags & 2) == 0 && !sliding)
		{
			if (kind == 0)
			{
				if (steer > 0)
				{
					steerPos += steerRate;
					if (steerPos > 32768)
					{
						steerPos = 32768;
					}
				}
				else if (steer < 0)
				{
					steerPos -= steerRate;
					if (steerPos < -32768)
					{
						steerPos = -32768;
					}
				}
				else
				{
					int back = returnRate * (steerPos > 0 ? -1 : 1);
					if (Math.abs(steerPos) < Math.abs(back))
					{
						steerPos = 0;
					}
					else
					{
						steerPos += back;
					}
				}
				// Eased deflection times steerScale is lateral speed per second; steerDir 2 needs
				// more than sizes[2], which only the harder steerScale reaches.
				lateralSpeed = easeCurve(steerPos, 15) * steerScale >> 15;
				if (Game.raceTime <= Game.raceTimeLimit)
				{
					if (mirrored)
					{
						int sign = lateralSpeed > 0 ? 1 : -1;
						int magnitude = Math.abs(lateralSpeed);
						if (magnitude < sizes[2] * 25 / 100)
						{
							steerDir = 0;
						}
						else if (magnitude < sizes[2] * 75 / 100)
						{
							steerDir = 1;
						}
						else
						{
							steerDir = 2;
						}
						steerDir *= sign;
					}
					else if (lateralSpeed > sizes[2])
					{
						steerDir = 2;
					}
					else if (lateralSpeed < -sizes[2])
					{
						steerDir = -2;
					}
					else if (lateralSpeed > sizes[2] / 8)
					{
						steerDir = 1;
					}
					else if (lateralSpeed < -(sizes[2] / 8))
					{
						steerDir = -1;
					}
					else
					{
						steerDir = 0;
					}
				}
				// While pushed sideways the car cannot steer back against the push.
				lateralSpeed = lateralSpeed * timeStep / 1000;
				if (pushed)
				{
					if (lateralSpeed < 0 && (state == 3 || state == 5))
					{
						lateralSpeed = 0;
					}
					else if (lateralSpeed > 0 && (state == 4 || state == 6))
					{
						lateralSpeed = 0;
					}
				}
				lastLateralSpeed = lateralSpeed;
				if (playerControl && !pushed)
				{
					/* curves push the car outward, more at speed */
					int curve = easeOut((Game.curvature[trackPos] << 10) / 40, 10);
					Game.driftX = timeStep * ((2200 * ((velocity << 10) / 17777) >> 10) * curve >> 10) / 1000;
					lateralSpeed += Game.driftX;
				}
			}
			else
			{
				// Non-player cars restart the ramp from zero when steering changes side and move
				// at least 1 unit per frame while steering.
				if (steer != 0 && !sliding && !pushed)
				{
					if (steer > 0 && steerPos < 0 || steer < 0 && steerPos > 0)
					{
						steerPos = 0;
					}
					if (steer > 0)
					{
						steerPos += steerRate;
						if (steerPos > 32768)
						{
							steerPos = 32768;
						}
					}
					else if (steer < 0)
					{
						steerPos -= steerRate;
						if (steerPos < -32768)
						{
							steerPos = -32768;
						}
					}
					else
					{
						steerPos = 0;
					}
					int eased = easeOut(steerPos, 15);
					steerScale = Math.abs(steer);
					lateralSpeed = eased * steerScale >> 15;
					lateralSpeed = lateralSpeed * timeStep / 1000;
					if (lateralSpeed == 0 && steer > 0)
					{
						lateralSpeed = 1;
					}
					if (lateralSpeed == 0 && steer < 0)
					{
						lateralSpeed = -1;
					}
					if (lateralSpeed > 0)
					{
						steerDir = 1;
					}
					else
					{
						steerDir = -1;
					}
				}
				else
				{
					steerDir = 0;
					lateralSpeed = 0;
					steerPos = 0;
				}
				lastLateralSpeed = lateralSpeed;
			}
		}
		else
		{
			steerDir = 0;
			lateralSpeed = 0;
			steerPos = 0;
		}
		this.fxOffset = 0;
		if (posX <= Game.roadHalfWidth && posX >= Game.roadHalfWidth * -1)
		{
			bobTimer = 0;
			if (gear < 1 && velocity > 512 && (flags & 2) == 0)
			{
				this.fxOffset = (int) (Game.animTime & 0xffL) >> 7;
			}
		}
		else
		{
			bobTimer += timeStep;
			if (velocity > 512)
			{
				this.fxOffset = 1 + ((bobTimer & 0xff) >> 6);
			}
		}
		// Forward step for this frame, also used by moveTo's callers through stepDistance.
		stepDistance = velocity * timeStep / 2560;
		posX += lateralSpeed;
		// The player may leave the road by at most roadMargin on either side.
		if (this == Game.player)
		{
			if (posX >= Game.roadHalfWidth + Game.roadMargin)
			{
				posX = Game.roadHalfWidth + Game.roadMargin;
			}
			else if (posX <= (Game.roadHalfWidth + Game.roadMargin) * -1)
			{
				posX = (Game.roadHalfWidth + Game.roadMargin) * -1;
			}
		}
		advanceTrack(stepDistance);
		byte slope = Game.slopes[trackPos];
		// Height gained this frame: track pitch (pitchAngle) times the step plus vertical speed
		// yState; gravity takes 3500 per second while pitched up and 4500 otherwise.
		int rise = Game.mulFixed(Game.sinAngle(pitchAngle * Game.angleUnit / 11520), stepDistance) / 10 + (yState * scaledStep >> 10);
		heightPos += rise;
		if (pitchAngle > 0)
		{
			yState -= 3500 * scaledStep >> 10;
		}
		else
		{
			yState -= 4500 * scaledStep >> 10;
		}
		// Ground height at this offset along the current segment.
		int ground = Game.mulFixed(Game.sinAngle(slope * Game.angleUnit / 720), 1000) * posY / 1000;
		if ((flags & 2) == 0)
		{
			/* a sudden drop in slope launches the car */
			if (slope - lastSlope <= -16)
			{
				ground = Game.mulFixed(Game.sinAngle(pitchAngle * Game.angleUnit / 11520), stepDistance) / 10;
				heightPos += ground;
				yState = 0;
				flags |= 2;
				if (kind == 0)
				{
					Game.triggerEvent(3);
				}
			}
			else
			{
				heightPos = ground;
				pitchAngle = Game.slopes[trackPos] * 16;
				yState = 0;
				flags &= ~2;
			}
		}
		else if (heightPos <= ground && yState < 0)
		{
			// Landing needs the car to be falling (yState below 0); it also sets justLanded for
			// renderPlayer.
			heightPos = ground;
			pitchAngle = Game.slopes[trackPos] * 16;
			if (kind == 0)
			{
				Game.playSound(16, 1);
			}
			yState = 0;
			flags &= ~2;
			this.justLanded = true;
		}
		else if (heightPos <= ground)
		{
			heightPos = ground;
		}
		else if (yState < 0 && pitchAngle > -1360)
		{
			// In the air the nose drops by 150 per second down to -1360.
			pitchAngle -= 150 * scaledStep >> 10;
		}
		heightOffset = heightPos - ground;
		// pitchAngle buckets into a sprite row: negative 0, zero 1, positive 2; boosting between
		// 500 and 3834 ms forces row 0.
		tilt = (byte) (pitchAngle / 320);
		if (gear >= 1 && Game.boostTime <= 3834 && Game.boostTime >= 500)
		{
			tilt = -1;
		}
		if (tilt < 0)
		{
			tilt = 0;
		}
		else if (tilt > 0)
		{
			tilt = 2;
		}
		else
		{
			tilt = 1;
		}
		if (reversing)
		{
			velocity *= -1;
		}
		this.fxOffset = 0;
	}

	/** Pushes the car by a force that fades over the duration, along the track or sideways. */
	private final void applyPush(boolean alongTrack, int time, int duration, int force, int timeStep)
	{
		// force * easeCurve(1 - time/duration) per second. Example: force 1000, time 0, timeStep
		// 50 gives 50 units this frame, fading to 0 at the end.
		int push = force * easeCurve(1024 - (time << 10) / duration, 10) * timeStep / 1000 >> 10;
		if (alongTrack)
		{
			// Along-track pushes are capped at one segment per frame.
			if (push > 1000)
			{
				push = 1000;
			}
			if (push < -1000)
			{
				push = -1000;
			}
			advanceTrack(push);
		}
		else
		{
			posX += push;
			slideTotal += push;
		}
	}

	private final void shake(int timeStep)
	{
		if (timeStep == 0)
		{
			return;
		}
		if (Game.cutscene)
		{
			return;
		}
		byte amount;
		// Redraws until the amount is nonzero; shakeX then flips sign each call to jitter the
		// sprite.
		for (amount = 0; amount == 0; amount = (byte) Game.random(0, 3))
		{
		}
		if (shakeX == 0)
		{
			shakeX = amount;
		}
		else if (shakeX > 0)
		{
			shakeX = (byte) -amount;
		}
		else
		{
			shakeX = amount;
		}
		shakeY = (byte) Game.random(-2, 2);
	}

	/**
	 * Plays out the current state over time, returning to 0 when it ends, then updates the
	 * off-road bit for this frame.
	 */
	final void updateState(int timeStep)
	{
		if (Game.raceTime > Game.raceTimeLimit)
		{
			return;
		}
		if (state != 0)
		{
			if (state == 1)
			{
				if (stateTime > 441)
				{
					if (kind == 2)
					{
						velocity = savedSpeed;
					}
					state = 0;
				}
				else
				{
					applyPush(true, stateTime, 441, this.knockback, timeStep);
					// A reversing car removes itself 27 ms into the shove.
					if (reversing && stateTime >= 27)
					{
						active = false;
					}
					stateTime += timeStep;
				}
			}
			else if (state == 2)
			{
				if (kind == 0 && stateTime == -1)
				{
					Game.playSound(11, 1);
				}
				if (stateTime > 441)
				{
					state = 0;
				}
				else
				{
					if (stateTime < 220)
					{
						shake(timeStep);
					}
					else
					{
						shakeY = 0;
						shakeX = 0;
					}
					stateTime += timeStep;
				}
			}
			else if (state != 7 && state != 8)
			{
				if (state != 4 && state != 3)
				{
					if (state != 6 && state != 5)
					{
						if (state == 9)
						{
							// After 693 ms of flipping the car is reset in place; during the flip
							// it is pushed back with a fading force of 3000.
							if (stateTime > 693)
							{
								reset(trackPos, posY);
							}
							else
							{
								if (stateTime == -1)
								{
									if (kind != 0)
									{
										Game.playSound(13, 1);
									}
									Game.shakeScreen(700, 3, 3);
								}
								applyPush(true, stateTime, 693, -3000, timeStep);
								stateTime += timeStep;
							}
						}
					}
					else
					{
						if (kind == 0 && stateTime == -1)
						{
							Game.playSound(11, 1);
						}
						// Wall bounce: 350 ms of shake with a fading sideways push away from the
						// wall (negated for state 6).
						if (stateTime > 350)
						{
							shakeY = 0;
							shakeX = 0;
							state = 0;
						}
						else
						{
							if (stateTime == -1)
							{
								Game.shakeScreen(400, 0, 0);
							}
							shake(timeStep);
							if (stateTime == -1)
							{
								stateTime = 0;
							}
							else
							{
								if (state == 6)
								{
									applyPush(false, stateTime, 350, -this.knockback, timeStep);
								}
								else
								{
									applyPush(false, stateTime, 350, this.knockback, timeStep);
								}
								stateTime += timeStep;
							}
						}
					}
				}
				else
				{
					if (kind == 0 && stateTime == -1)
					{
						Game.playSound(11, 1);
					}
					aiTimer = 0;
					// Sideways push: 400 ms; the car that was pushed (wasHit clear) gets a 200 ms
					// cooldown before choosing a new target.
					if (stateTime > 400)
					{
						if (!wasHit)
						{
							cooldown = 200;
						}
						wasHit = false;
						state = 0;
					}
					else
					{
						if (stateTime < 220)
						{
							shake(timeStep);
						}
						else
						{
							shakeY = 0;
							shakeX = 0;
						}
						if (stateTime == -1)
						{
							stateTime = 0;
						}
						else
						{
							if (state == 4)
							{
								applyPush(false, stateTime, 400, -this.knockback, timeStep);
							}
							else
							{
								applyPush(false, stateTime, 400, this.knockback, timeStep);
							}
							stateTime += timeStep;
						}
					}
				}
			}
			else if (stateTime > 315)
			{
				// After 315 ms the wreck is removed, and a kind 1 car hands its place to the next
				// slot.
				state = 0;
				if (kind == 1)
				{
					active = false;
					respawnRival(this, true);
				}
				if (kind == 3)
				{
					active = false;
				}
			}
			else if (stateTime < 0)
			{
				if (kind != 0)
				{
					Game.playSound(13, 1);
				}
				stateTime = 0;
			}
			else
			{
				// While sliding, the wreck also moves with the player's lateral speed so it keeps
				// its place on screen.
				if (state == 8)
				{
					applyPush(false, stateTime, 400, this.knockback, timeStep);
					posX += Game.player.lateralSpeed;
				}
				else
				{
					applyPush(false, stateTime, 400, -this.knockback, timeStep);
					posX += Game.player.lateralSpeed;
				}
				stateTime += timeStep;
			}
		}
		if (isOffRoad())
		{
			if (kind == 0)
			{
				// slideTime counts from 0 on the first off-road frame of the player.
				if ((flags & 4) == 0)
				{
					slideTime = 0;
				}
				else
				{
					slideTime += timeStep;
				}
			}
			flags |= 4;
		}
		else
		{
			flags &= ~4;
		}
	}
}
