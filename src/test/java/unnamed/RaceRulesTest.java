/*
 * Tests the race rules on one window and game shared by all tests, opened once by RaceFixture and
 * closed after the last. Some tests work on loose Car objects, calling moveTo, processMove,
 * applyBonus or the hit methods and reading the stats back. Others start a seeded race with
 * RaceFixture.newRace and ask the game for landing candidates through commitUnit. Fixed seeds make
 * every dice roll repeatable, and ruleSet restores the statics a test may change, such as the mode
 * that the gear test sets to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the race rests on: dice, gear changes, corners, wear and elimination, pit stops and
 * points, on the shipped circuit Anneau (corner 1 runs over rows 56-61 and wants 2 stops), and the
 * race state a network copy receives.
 */
public class RaceRulesTest
{
	static CircuitGame game;

	@BeforeClass
	public static void openWindow() throws Exception
	{
		RaceFixture.open();
		game = RaceFixture.game;
	}

	@AfterClass
	public static void closeWindow()
	{
		RaceFixture.close();
	}

	@Before
	public void ruleSet()
	{
		CircuitGame.mode = 1;
		CircuitGame.playStyle = 0;
		RaceFixture.client.controlMode = 1;
		RaceFixture.client.raceMode = 0;
	}

	@Test
	public void everyGearRollsOnlyItsOwnRangeAndAllOfIt()
	{
		// range[gear] holds the lowest and highest roll of that gear; row 0 is unused, and seen
		// has 31 slots to index the top value 30.
		int[][] range = { { 0, 0 }, { 1, 2 }, { 2, 4 }, { 4, 8 }, { 7, 12 }, { 11, 20 }, { 21, 30 } };
		RaceClient.setSeed(12345);
		for (int gear = 1; gear <= 6; gear++) {
			boolean[] seen = new boolean[31];
			for (int n = 0; n < 2000; n++) {
				int v = RollTables.rollValue(gear);
				assertTrue("gear " + gear + " rolled " + v, v >= range[gear][0] && v <= range[gear][1]);
				seen[v] = true;
			}
			for (int v = range[gear][0]; v <= range[gear][1]; v++)
				assertTrue("gear " + gear + " never rolls " + v, seen[v]);
		}
		// Sized 22 so a stray 0 or 21 would be recorded and caught by the last assertion.
		boolean[] d20 = new boolean[22];
		for (int n = 0; n < 2000; n++)
			d20[RollTables.rollD20Plus1()] = true;
		for (int v = 1; v <= 20; v++)
			assertTrue("d20 never rolls " + v, d20[v]);
		assertFalse(d20[0] || d20[21]);
	}

	@Test
	public void droppingGearsCostsGearboxThenBrakesThenEngine()
	{
		// The fresh car drops from gear 5: one gear down costs only gearbox, two more gearbox,
		// three reaches brakes and four reaches the engine.
		int[][] expected = { // new gear from 5: statB, statA, statD
				{ 4, 3, 3, 3 }, { 3, 2, 3, 3 }, { 2, 2, 2, 3 }, { 1, 2, 2, 2 } };
		for (int[] e : expected) {
			Car car = new Car(0, "Default", 0);
			car.targetSlot = 5;
			car.moveTo(e[0], 1, true);
			assertEquals("B after 5 -> " + e[0], e[1], car.statB);
			assertEquals("A after 5 -> " + e[0], e[2], car.statA);
			assertEquals("D after 5 -> " + e[0], e[3], car.statD);
		}
		// With mode 0 the same drop from 5 to 1 leaves statB at 3 instead of the 2 of mode 1.
		CircuitGame.mode = 0;
		Car qualifying = new Car(0, "Default", 0);
		qualifying.targetSlot = 5;
		qualifying.moveTo(1, 1, true);
		assertEquals(3, qualifying.statB);

		// Gears offered at rest: one up, and down as far as gearbox, brakes and engine allow.
		Car car = new Car(0, "Default", 0);
		car.targetSlot = 4;
		car.resetMove();
		assertReachable(car, 0, 5);
		car.statB = 0;
		car.resetMove();
		// With no gearbox points left, the lowest gear offered from gear 4 rises from 0 to 3.
		assertReachable(car, 3, 5);
	}

	private static void assertReachable(Car car, int low, int high)
	{
		// Every gear from 0 to 6 is checked both ways, so one offered outside the range fails as
		// well as one missing inside it.
		for (int gear = 0; gear < 7; gear++)
			assertEquals("gear " + gear, gear >= low && gear <= high, car.isReachable(gear));
	}

	@Test
	public void aCornerWantsItsStopsAndOvershootingCostsTyres()
	{
		RaceFixture.newRace(3, 0);
		Car car = game.getUnit(0, 0);
		car.lapCount = 1; // past the line: corners count from there
		car.setCheckpoint(RaceFixture.node(48, 0, 0));
		// moveTo followed by commitUnit fills game.candidates, which candidateOn then searches by
		// landing node.
		car.moveTo(3, 8, false);
		game.commitUnit(car, false);
		// For a kind other than 0, node ignores the lane, so this is the first kind-1 node of row
		// 56, where corner 1 starts.
		MoveOption in = RaceFixture.candidateOn(RaceFixture.node(56, 1, 0));
		assertNotNull("8 from row 48 ends in the corner", in);
		assertEquals(0, in.tyreWear);
		assertEquals("corner 1", 1, in.corner);
		assertEquals("stops it wants", 2, in.cornerStops);
		game.applyCandidate(0, in);
		assertEquals("one stop made, one owed", 1, car.routeCounter);

		// 8 more from row 56 leaves the corner (row 61) three rows early: 3 tyre points.
		int tyres = car.statZ;
		car.moveTo(3, 8, false);
		game.commitUnit(car, false);
		MoveOption out = RaceFixture.candidateOn(RaceFixture.node(64, 0, 0));
		assertNotNull(out);
		assertEquals(3, out.tyreWear);
		game.applyCandidate(0, out);
		assertEquals(tyres - 3, car.statZ);
		assertFalse(car.halted);
	}

	@Test
	public void wornOutCarsLeaveTheRace()
	{
		Car car = onRow(30);
		car.statZ = 2;
		// Tyres 2 against a cost of 2 end at exactly 0: depleted and back in gear 0 but still
		// running; the next move costs 3 with 1 left and halts it.
		car.processMove(move(31, 0, 2));
		assertTrue("tyres used up exactly", car.depleted);
		assertEquals(0, car.statZ);
		assertEquals("back to gear 0", 0, car.targetSlot);
		assertFalse(car.halted);
		car.statZ = 1;
		car.processMove(move(32, 0, 3));
		assertTrue(car.halted);
		assertEquals("tyres overrun", 3, car.stopReason);

		car = onRow(30);
		// A brake cost of 2 against 1 point halts with reason 2.
		car.statA = 1;
		car.processMove(move(31, 2, 0));
		assertTrue(car.halted);
		assertEquals("brakes overrun", 2, car.stopReason);

		car = onRow(30);
		// Hits are taken until one body point is left; only the last hit halts, with the same
		// reason 2 as the brakes.
		for (int hits = car.statC; hits > 1; hits--)
			car.takeHitC();
		assertFalse(car.halted);
		car.takeHitC();
		assertTrue(car.halted);
		assertEquals("body broken", 2, car.stopReason);

		car = onRow(30);
		car.statD = 1;
		car.takeHitD();
		assertTrue(car.halted);
		assertEquals("engine broken", 1, car.stopReason);
	}

	private static Car onRow(int row)
	{
		Car car = new Car(0, "Default", 0);
		car.setCheckpoint(RaceFixture.node(row, 0, 0));
		return car;
	}

	private static MoveOption move(int row, int brakes, int tyres)
	{
		// Only the landing row, the brake cost and the tyre cost vary between these moves.
		return new MoveOption(RaceFixture.node(row, 0, 0), brakes, tyres, -1, 0, 0, false, "S", 0, "");
	}

	@Test
	public void theOwnStandRestoresTyresAndTheStopRepairsOrRollsToLeave()
	{
		Car car = new Car(0, "Default", 0);
		car.setCheckpoint(RaceFixture.node(1, 2, 0));
		car.statZ = 1;
		car.statB = 1;
		// The move lands on the row-2 node whose kind matches the car's own sectorId, which
		// restores statZ to baseStatZ and gives back one gearbox point.
		car.processMove(new MoveOption(RaceFixture.node(2, car.sectorId, 0), 0, 0, -1, 0, 0, false, "S", 0, ""));
		assertTrue(car.sectorPassed);
		assertEquals(car.baseStatZ, car.statZ);
		assertEquals("one gearbox point back", 2, car.statB);

		// Long stop: the repair points are added and the car waits in gear 3.
		int body = car.statC;
		car.applyBonus(new Bonus(0, 0, 0, 1, 0, 0, 2, 1), false);
		assertEquals(body + 1, car.statC);
		assertEquals("soft tyres", 2, car.stage);
		assertEquals(3, car.targetSlot);
		assertFalse(car.moving);

		// Fast stop: a d20 below 11 leaves in gear 4 with half the roll (at least 2), else the car
		// waits in gear 3.
		boolean left = false;
		boolean stayed = false;
		// Seeds are tried until both outcomes have appeared; re-seeding before the car is built
		// makes applyBonus draw the same roll. Roll 1 leaves with 2 (the minimum), roll 9 with 5.
		for (long seed = 0; !(left && stayed); seed++) {
			RaceClient.setSeed(seed);
			int roll = RollTables.rollD20Plus1();
			RaceClient.setSeed(seed);
			car = new Car(0, "Default", 0);
			car.applyBonus(new Bonus(), true);
			if (roll < 11) {
				left = true;
				assertTrue(car.moving);
				assertEquals(4, car.targetSlot);
				assertEquals(Math.max(2, (roll + 1) / 2), car.remaining);
			} else {
				stayed = true;
				assertFalse(car.moving);
				assertEquals(3, car.targetSlot);
			}
		}
	}

	@Test
	public void aStateSyncKeepsTheHeldCar()
	{
		RaceFixture.newRace(7, 2);
		// Unit 2 is held, and the state is written to memory and read back into the same game;
		// assertSame requires the held car to stay the very same object and not become a copy.
		Car held = game.getUnit(2, 0);
		game.heldUnit = held;
		NetworkStreams primary = new NetworkStreams();
		NetworkStreams secondary = new NetworkStreams();
		ByteArrayOutputStream state = new ByteArrayOutputStream();
		primary.setOutput(0, new DataOutputStream(state));
		secondary.setOutput(0, new DataOutputStream(new ByteArrayOutputStream()));
		assertTrue(game.writeState(primary, secondary));
		primary.setInput(0, new DataInputStream(new ByteArrayInputStream(state.toByteArray())));
		assertTrue(game.readState(primary, secondary));
		assertSame(held, game.heldUnit);
	}

	@Test
	public void placesScoreFromTheTableAndThePoleGetsABonusAfterQualifying()
	{
		// Each row gives raceMode, then the points of the winner, of the pole car placed second
		// and of the halted car; with raceMode 1 the pole car gets 8 more, 20 instead of 12.
		int[][] expected = { { 0, 52, 12, -18 }, { 1, 52, 12 + 8, -18 } };
		for (int[] e : expected) {
			RaceFixture.newRace(5, 2);
			RaceFixture.client.raceMode = e[0];
			Car pole = null;
			Car other = null;
			Car third = null;
			for (int i = 0; i < 3; i++) {
				Car car = game.getUnit(i, 0);
				if (car.gridPlace == 0)
					pole = car;
				else if (other == null)
					other = car;
				else
					third = car;
			}
			// The order of placeUnit calls gives the places: other wins, pole is second, and the
			// halted third car scores as out of the race.
			other.finished = true;
			game.placeUnit(other);
			pole.finished = true;
			game.placeUnit(pole);
			third.halted = true;
			game.placeUnit(third);
			assertEquals("winner", e[1], other.points);
			assertEquals("second, from pole", e[2], pole.points);
			assertEquals("out of the race", e[3], third.points);
		}
	}
}
