/*
 * Runs one-round Robocode battles between the robots matching suh.Probot02A* and a sample robot,
 * and checks their movement, radar and bullets. Each test first calls battle, which clears the
 * shared turn list and waits for the battle to end. Meanwhile the engine listener appends each
 * turn snapshot and stores the sorted results, so every helper reads only the latest battle.
 */
package suh;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

// One-round battles of suh.Probot02A* (robot 0) against a sample robot in the Robocode engine.
public class Probot02ATest {
	/**
	 * Each triple is x, y, heading in degrees: robot 0 sits at the left wall facing west, and the
	 * enemy sits at (600,300) facing north.
	 */
	static final String AT_WALL = "(30,300,270),(600,300,0)";
	/**
	 * Index t is the t-th turn reported by onTurnEnded; robot(t, i) reads from here.
	 */
	static List<ITurnSnapshot> turns = new ArrayList<>();
	static BattleResults[] results;
	static RobocodeEngine engine = new RobocodeEngine(new BattleAdaptor() {
		public void onTurnEnded(TurnEndedEvent e) {
			turns.add(e.getTurnSnapshot());
		}

		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getSortedResults();
		}
	});

	static void battle(String enemy, String positions) {
		turns.clear();
		engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("suh.Probot02A*," + enemy)), positions, true);
	}

	static IRobotSnapshot robot(int turn, int index) {
		return turns.get(turn).getRobots()[index];
	}

	// Angle between a heading of the robot and the direction from it to (x, y).
	static double off(IRobotSnapshot r, double heading, double x, double y) {
		// atan2(dx, dy) gives the bearing with 0 at north and angles growing clockwise, matching
		// Robocode headings in radians; the result lies in 0..π.
		return Math.abs(Utils.normalRelativeAngle(Math.atan2(x - r.getX(), y - r.getY()) - heading));
	}

	// Robot 0's bullets fired while touching the enemy or apart, each checked to have power
	// min(3, 600/distance).
	static Map<Integer, Double> shots(boolean touching) {
		Map<Integer, Double> powers = new LinkedHashMap<>();
		Set<Integer> seen = new HashSet<>();
		for (int t = 1; t < turns.size(); t++) {
			// Uses the previous turn's positions, where the bullet was fired from.
			IRobotSnapshot me = robot(t - 1, 0), enemy = robot(t - 1, 1);
			double distance = Math.hypot(me.getX() - enemy.getX(), me.getY() - enemy.getY());
			for (IBulletSnapshot b : turns.get(t).getBullets())
				if (b.getOwnerIndex() == 0 && seen.add(b.getBulletId()) && me.getState().isHitRobot() == touching) {
					// At distance 300 the expected power is min(3, 2) = 2, so the ratio test
					// accepts powers from 1.9 to 2.1.
					assertEquals(1, b.getPower() / Math.min(3, 600 / distance), 0.05);
					powers.put(b.getBulletId(), b.getPower());
				}
		}
		return powers;
	}

	@Test
	public void startsAndBeatsSittingDuck() {
		battle("sample.SittingDuck", AT_WALL);
		assertEquals("suh.Probot02A*", results[0].getTeamLeaderName());
		assertTrue(results[0].getBulletDamage() > 0 && results[0].getRamDamage() > 0);
	}

	@Test
	public void radarStaysOnMovingEnemy() {
		battle("sample.Walls", null);
		boolean locked = false;
		// Stops once the enemy is dead, since its position no longer matters.
		for (int t = 1; t < turns.size() && !robot(t, 1).getState().isDead(); t++) {
			IRobotSnapshot me = robot(t, 0), enemy = robot(t, 1);
			// The lock starts when the radar turns less than a full spin of 45° in a turn.
			locked |= Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - robot(t - 1, 0).getRadarHeading())) < 0.7;
			assertTrue("radar off the enemy at turn " + t,
					!locked || off(me, me.getRadarHeading(), enemy.getX(), enemy.getY()) < 0.5);
		}
		assertTrue(locked);
	}

	@Test
	public void hitsCirclingEnemy() {
		battle("sample.SpinBot", "(50,50,0),(750,550,0)");
		Map<Integer, Double> apart = shots(false);
		// The first shot fired apart must be below full power, so it was fired more than 200 away.
		assertTrue(apart.values().iterator().next() < 3);
		Set<Integer> hits = new HashSet<>();
		for (ITurnSnapshot s : turns)
			for (IBulletSnapshot b : s.getBullets())
				if (b.getState() == BulletState.HIT_VICTIM && apart.containsKey(b.getBulletId()))
					hits.add(b.getBulletId());
		// More than half of the shots fired apart must hit.
		assertTrue(hits.size() + " of " + apart.size(), hits.size() * 2 > apart.size());
	}

	@Test
	public void leavesWallForCentreThenCharges() {
		battle("sample.SittingDuck", AT_WALL);
		int left = 0, ram = 0;
		// Counts turns until robot 0 is 60 pixels from the left edge.
		while (robot(left, 0).getX() < 60)
			left++;
		IRobotSnapshot me = robot(left, 0), enemy = robot(60, 1);
		assertTrue("left the wall at turn " + left, left < 40 && off(me, me.getBodyHeading(), 400, 300) < 0.8);
		// By turn 60 the side angle has closed from 90° to 30°.
		me = robot(60, 0);
		// 0.52 radians is about 30°, with a tolerance of about 10°.
		assertEquals(0.52, off(me, me.getBodyHeading(), enemy.getX(), enemy.getY()), 0.17);
		while (!robot(ram, 0).getState().isHitRobot())
			ram++;
		assertTrue("first ram at turn " + ram, ram > 80);
	}

	@Test
	public void firesFullPowerWhenRamming() {
		battle("sample.SittingDuck", AT_WALL);
		// Every shot fired while ramming has power 3.
		assertEquals(Collections.singleton(3.0), new HashSet<>(shots(true).values()));
	}
}
