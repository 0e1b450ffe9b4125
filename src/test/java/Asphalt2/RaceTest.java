/*
 * Plays one race through the emulator with the tests run in name order, so each test starts from
 * the state the one before it left. Test a launches entry 2, e1 ends that race, and e2 and e3 each
 * launch a new one. The tests read and set static fields of Game and Vehicle directly. Writes, and
 * reads that must see one whole frame, are done inside synchronized (Game.class).
 */
package Asphalt2;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import SellaNia.Emu;
import SellaNia.cMIDlet;

/**
 * One race launched from carousel entry 2 and played in order through the jobs of the race:
 * start, driving, the roles, collisions and pickups, then the three ways back to the pack.
 * Changes to the race are made between two frames of its loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Set by the first test from launchEntry(2).
     */
    static cMIDlet m;

    /**
     * Every wait in the class uses the same limit of 8000.
     */
    static void waitFor(Emu.Cond c) {
        Emu.waitFor(c, 8000);
    }

    /**
     * A current Game screen is not enough; raceTime past 300 shows the race clock is already
     * counting.
     */
    static void waitRace() {
        waitFor(() -> Emu.current() instanceof Game && Game.instance != null && Game.raceTime > 300);
    }

    /** Puts car v gap units ahead of the player in the player's lane, at the given speed. */
    static void ahead(Vehicle v, int gap, int speed) {
        v.moveTo(Game.player.trackPos, Game.player.posY, gap);
        // Both prev fields are matched to the new position, so the car's old and new snapshots
        // agree.
        v.prevTrackPos = v.trackPos;
        v.prevY = v.posY;
        v.posX = v.prevX = Game.player.posX;
        // Velocity and targetSpeed are equal, so the car starts at the speed it is meant to hold.
        v.velocity = v.targetSpeed = speed;
        v.active = true;
    }

    @Test
    public void a_startPlacesPlayerRivalAndTrafficOnTheTrack() {
        m = Emu.launchEntry(2);
        waitRace();
        // The race's time limit is taken from the pack's scoreAsphalt value.
        assertEquals(cMIDlet.scoreAsphalt, Game.raceTimeLimit);
        assertTrue(Game.player.active);
        Vehicle rival = Game.rivals[0];
        assertTrue(rival.active);
        // The rival takes the last slot, index rivalCount - 1.
        assertEquals(Game.rivalCount - 1, rival.slot);
        assertTrue(rival.distanceToPlayer() > 3000);
        // The rival's target speed is gearLimits[1] scaled by slot stat 0 in 256ths
        // (multiplication binds before the shift); for example, a limit of 10000 with a stat of
        // 128 gives 5000.
        assertEquals(Game.player.gearLimits[1] * Vehicle.slotStats[rival.slot][0] >> 8, rival.targetSpeed);
        waitFor(() -> {
            for (Vehicle t : Game.trafficCars) if (t.active) return true;
            return false;
        });
        synchronized (Game.class) {
            for (Vehicle t : Game.trafficCars) {
                // Every active traffic car sits on a lane line: its posX less firstLaneX is a
                // whole number of laneWidth.
                if (t.active) assertEquals(0, (t.posX - Game.firstLaneX) % Game.laneWidth);
            }
        }
    }

    /** The pack's pauseApp stops the race's frames and clock; startApp lets them go on. */
    @Test
    public void b0_packPauseHoldsTheRaceClock() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        // The short sleep lets any frame already running finish before raceTime is sampled.
        Emu.sleep(200);
        int time = Game.raceTime;
        Emu.sleep(1000);
        assertEquals(time, Game.raceTime);
        MIDletBridge.getMIDletAccess().startApp();
        waitFor(() -> Game.raceTime > time + 300);
        assertTrue(Emu.current() instanceof Game);
    }

    @Test
    public void b_keysBrakeSteerAndFireNitro() {
        // Waiting for speed above 8000 gives the brake something to take away.
        waitFor(() -> Game.player.velocity > 8000);
        synchronized (Game.class) {
            Game.player.posX = Game.player.prevX = 250;
        }
        int speed = Game.player.velocity;
        Emu.display().keyPressed(Emu.DOWN);
        Emu.sleep(500);
        assertTrue(Game.player.velocity < speed);
        // While DOWN is held, the player's gear reads -1.
        assertEquals(-1, Game.player.gear);
        Emu.display().keyReleased(Emu.DOWN);

        int x = Game.player.posX;
        Emu.display().keyPressed(Emu.LEFT);
        Emu.sleep(500);
        Emu.display().keyReleased(Emu.LEFT);
        assertTrue(Game.player.posX < x - 200);

        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // Two taps of RIGHT leave stats[6] at 1.
        assertEquals(1, Game.stats[6]);

        int nitro = Game.nitroCount;
        // One FIRE spends one nitro, puts the car in gear 1 and starts boostTime.
        Emu.key(Emu.FIRE);
        assertEquals(nitro - 1, Game.nitroCount);
        assertEquals(1, Game.player.gear);
        assertTrue(Game.boostTime > 0);
    }

    @Test
    public void c_rivalAndTrafficKeepTheirRulesAndHeatBringsTheChasers() {
        waitFor(() -> {
            for (Vehicle t : Game.trafficCars) if (t.active && t.reversing) return true;
            return false;
        });
        Vehicle oncoming = null;
        int before;
        synchronized (Game.class) {
            for (Vehicle t : Game.trafficCars) if (t.active && t.reversing) oncoming = t;
            // The position is folded into one number: trackPos in thousands plus posY.
            before = oncoming.trackPos * 1000 + oncoming.posY;
        }
        Emu.sleep(200);
        int moved = oncoming.trackPos * 1000 + oncoming.posY - before;
        // A car that wrapped past the track's start shows a huge positive step; for example, with
        // trackLength 100, going from 500 to 99900 gives 99400, which is over 50000, so the result
        // becomes -600.
        if (moved > Game.trackLength * 500) moved -= Game.trackLength * 1000;
        assertTrue(moved < -50);

        synchronized (Game.class) {
            // Five events of type 19 must bring the rival out in aiMode 5 with no police yet.
            for (int i = 0; i < 5; i++) Game.triggerEvent(19);
        }
        waitFor(() -> Game.rivalCar.active && Game.rivalCar.aiMode == 5);
        assertFalse(Game.policeCar.active);
        synchronized (Game.class) {
            // Five events of type 21 then bring out both the police car and the target car.
            for (int i = 0; i < 5; i++) Game.triggerEvent(21);
        }
        waitFor(() -> Game.policeCar.active && Game.targetCar.active);
        assertTrue(Game.targetCar.distanceToPlayer() > 15000);
    }

    @Test
    public void d_crashesWreckAndPickupsReward() {
        synchronized (Game.class) {
            // alertLevel 0 sends the chasers off, and the wait below needs them gone with the
            // player driving normally.
            Game.alertLevel = 0;
            Game.player.posX = 250;
        }
        waitFor(() -> !Game.rivalCar.active && !Game.policeCar.active && Game.player.state == 0 && Game.player.velocity > 8000);

        final Vehicle car = Game.trafficCars[0];
        synchronized (Game.class) {
            // With reversing off, the car travels the player's way, so placing it 300 ahead at
            // 2000 makes the player run into its back.
            car.reversing = false;
            ahead(car, 300, 2000);
        }
        waitFor(() -> car.state == 1 && Game.player.state == 2);

        // Uses rivals[0] unless its slot is negative, then rivals[1].
        final Vehicle rival = Game.rivals[Game.rivals[0].slot >= 0 ? 0 : 1];
        final int wrecks = Game.wrecks;
        waitFor(() -> Game.player.state == 0);
        synchronized (Game.class) {
            rival.setAiMode(0);
            // Slot stat 4 is set to 5 before the ram; the wait needs wrecks up by one and the
            // rival in state 7 or 8.
            Vehicle.slotStats[rival.slot][4] = 5;
            ahead(rival, 300, 2000);
        }
        waitFor(() -> Game.wrecks == wrecks + 1 && (rival.state == 7 || rival.state == 8));

        final int nitro = Game.nitroCount;
        synchronized (Game.class) {
            Vehicle p = Game.pickups[0];
            // The pickup is reset, set to yState 0 and parked 300 ahead at speed 0; driving
            // through it must add one nitro.
            p.reset(0, 0);
            p.yState = 0;
            ahead(p, 300, 0);
        }
        waitFor(() -> Game.nitroCount == nitro + 1);
    }

    @Test
    public void e1_caughtWhileFlippedEndsTheRaceAndHandsBack() {
        synchronized (Game.class) {
            // alertLevel 300 brings the rival back; a flipped player (state 9) then ends the race
            // with result 0 and clears Game.instance.
            Game.alertLevel = 300;
        }
        waitFor(() -> Game.rivalCar.active);
        synchronized (Game.class) {
            Game.player.state = 9;
            Game.player.stateTime = 400;
        }
        waitFor(() -> Game.gameOver);
        assertEquals(0, Game.raceResult);
        waitFor(() -> Emu.current() != null && !(Emu.current() instanceof Game));
        assertNull(Game.instance);
    }

    @Test
    public void e2_quitKeyHandsBackToTheCarousel() {
        // e1 closed the race, so a new one is launched here.
        Emu.launchEntry(2);
        waitRace();
        Emu.key(Emu.SOFT_RIGHT);
        waitFor(() -> !(Emu.current() instanceof Game));
        assertFalse(cMIDlet.showExtra);
    }

    @Test
    public void e3_timeOverCoastsToAStopAndEndsTheDemo() {
        Emu.launchEntry(2);
        waitRace();
        synchronized (Game.class) {
            // Setting the limit to the current time makes time run out at once; that ends with
            // result 3, the player stopped and showExtra set.
            Game.raceTimeLimit = Game.raceTime;
        }
        waitFor(() -> Game.gameOver);
        assertEquals(3, Game.raceResult);
        assertEquals(0, Game.player.velocity);
        waitFor(() -> !(Emu.current() instanceof Game));
        assertTrue(cMIDlet.showExtra);
    }
}
