package Asphalt2;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.Emu;

/** Rules the race rests on, checked in a race launched from carousel entry 2. */
public class RaceRulesTest {
    @BeforeClass
    public static void launch() {
        Emu.launchEntry(2);
        RaceTest.waitRace();
        synchronized (Game.class) {
            Game.raceTimeLimit = 600000;
        }
    }

    /** A lane that just took traffic stays closed for 1500 ms and then opens again. */
    @Test
    public void laneCooldownHoldsTheLaneForOneAndAHalfSeconds() {
        final int[] lane = { -1 };
        RaceTest.waitFor(() -> {
            synchronized (Game.class) {
                for (int i = 0; i < Game.roadLaneCount; i++) if (Game.laneCooldown[i] > 1400) lane[0] = i;
            }
            return lane[0] >= 0;
        });
        assertTrue(Game.laneCooldown[lane[0]] <= 1500);
        RaceTest.waitFor(() -> Game.laneCooldown[lane[0]] == 0);
    }

    /** The rival car comes onto the road at a lane's centre, not at the lane's number. */
    @Test
    public void rivalStartsAtALaneCentre() {
        RaceTest.waitFor(() -> Game.player.state < 7);
        synchronized (Game.class) {
            for (Vehicle t : Game.trafficCars) t.active = false;
            Game.rivalCar.active = false;
            Vehicle.spawnRival();
            assertTrue(Game.rivalCar.active);
            assertEquals(0, (Game.rivalCar.posX - Game.firstLaneX) % Game.laneWidth);
            Game.rivalCar.active = false;
        }
    }

    /** Nitro boosts for 2.5 s: the gear falls back once the 4000 ms boost time is under 1500. */
    @Test
    public void boostEndsWhenTheBoostTimeRunsDown() {
        RaceTest.waitFor(() -> Game.player.state == 0 && Game.player.gear == 0 && Game.nitroCount > 0);
        Emu.key(Emu.FIRE);
        assertEquals(1, Game.player.gear);
        RaceTest.waitFor(() -> Game.player.gear == 0);
        assertTrue(Game.boostTime < 1500);
    }

    /** A reward object of the track comes onto the road in its lane once it is in spawn range. */
    @Test
    public void rewardObjectAheadBecomesAPickup() {
        final int seg;
        synchronized (Game.class) {
            for (Vehicle p : Game.pickups) p.active = false;
            seg = (Game.player.trackPos + Game.spawnDistance + 3) % Game.trackLength;
            Game.trackObjects[seg] = 0x2014;
        }
        RaceTest.waitFor(() -> {
            for (Vehicle p : Game.pickups) if (p.active && p.steerScale == seg) return true;
            return false;
        });
        for (Vehicle p : Game.pickups) {
            if (p.active && p.steerScale == seg) {
                assertEquals(4, p.yState);
                assertEquals(Game.firstLaneX + Game.laneWidth, p.posX);
            }
        }
    }

    /** A breakable obstacle hit by the player is taken off the track and raises event 9. */
    @Test
    public void crateBreaksAndLeavesTheTrack() {
        final int seg;
        synchronized (Game.class) {
            seg = (Game.player.trackPos + 2) % Game.trackLength;
            Game.trackObjects[seg] = 0x3001;
            Game.player.posX = Game.player.prevX = Game.obstacleX[1];
        }
        RaceTest.waitFor(() -> Game.trackObjects[seg] == -4096);
        assertTrue(Game.stats[9] > 0);
    }

    /** A near car reaching past the screen edge is drawn cut, and the race goes on. */
    @Test
    public void carAcrossTheScreenEdgeKeepsTheRaceRunning() {
        int time;
        synchronized (Game.class) {
            Vehicle car = Game.trafficCars[0];
            car.reversing = false;
            RaceTest.ahead(car, 200, Game.player.velocity);
            car.posX = Game.player.posX - 600;
            time = Game.raceTime;
        }
        Emu.sleep(400);
        assertTrue(Game.raceTime > time + 200);
    }
}
