/*
 * Checks free qualifying in two ways: by driving the client's real windows, and by feeding moves
 * straight to a Car and reading its lap figures. In the window test, Swing work runs on the event
 * thread through invokeLater or invokeAndWait. Meanwhile the test thread polls for each dialog
 * with waitFor and presses buttons by their text with click. drive then plays one attempt until
 * the attempts table gains a row. The Car tests set static CircuitGame fields and Car.minLaps,
 * which every test in the JVM sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Free qualifying, the solo time trial: the job through the program's own windows (Single, free
 * qualifying, circuit/weather/car, the table of attempts), then the lap figures each row shows:
 * moves, time, penalties and score. Needs a display (Xvfb).
 */
public class FreeQualifyingTest
{
	/**
	 * One client, built once, serves every test in the class.
	 */
	private static RaceClient client;

	@BeforeClass
	public static void openMainWindow()
	{
		client = new RaceClient("test");
	}

	@AfterClass
	public static void closeWindows()
	{
		for (Window window : Window.getWindows())
			window.dispose();
	}

	@Test
	public void twoAttemptsEachAddTheirRowAndQuitReturnsToTheTitle() throws Exception
	{
		client.confirmGearWithSpace = false;
		// With this seed the first attempt takes a penalty, which the second must not carry.
		RaceClient.setSeed(2L);
		// invokeLater leaves the test thread free to find and answer the dialogs this call opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { client.startSingleRace(); }
		});
		click(waitFor(GameTypeDialog.class), Messages.getString("FREEQUALIFTYPESTR"));
		final FreeQualifyingDialog setup = waitFor(FreeQualifyingDialog.class);
		onEdt(new Runnable() {
			public void run()
			{
				setup.weatherCombo.setSelectedIndex(2); // sun, which suits the hard tyres
				setup.startButton.doClick();
			}
		});
		FreeQualifyingAttemptsDialog attempts = waitFor(FreeQualifyingAttemptsDialog.class);
		// An empty job run with invokeAndWait returns only after the events queued before it have
		// run, so the dialog has finished its setup before its session and table are read.
		onEdt(new Runnable() { public void run() { } });
		CircuitGame game = FreeQualifyingAttemptsDialog.getSession(attempts);
		JTable table = FreeQualifyingAttemptsDialog.getTable(attempts);
		Car car = (Car)game.allUnits.elementAt(0);
		// The table starts with one row, so attempt n ends once the table has n + 1 rows, which is
		// the count passed to drive.
		assertEquals(1, table.getRowCount());

		for (int attempt = 1; attempt <= 2; attempt++)
		{
			click(attempts, Messages._("STARTSTR"));
			assertEquals(1, game.speedLevel);
			assertEquals(0, car.lapCount);
			int[] done = drive(game, table, attempt + 1);
			assertTrue(car.finished);
			assertEquals(done[0], car.fewestLaps);
			assertEquals(done[1], car.extraTime);
			// The score is moves plus penalties plus the best lap's whole minutes, as in the
			// worked case of the next test.
			assertEquals(car.fewestLaps + car.extraTime + TimeFormatter.toMinutes(car.bestLapTime), car.position);
			// Attempt n's figures sit in row n - 1, and columns 4 to 7 hold moves, best lap time,
			// penalties and score.
			int row = attempt - 1;
			assertEquals("" + car.fewestLaps, table.getValueAt(row, 4));
			assertEquals(TimeFormatter.formatTime(car.bestLapTime, true), table.getValueAt(row, 5));
			assertEquals("" + car.extraTime, table.getValueAt(row, 6));
			assertEquals("" + car.position, table.getValueAt(row, 7));
		}

		click(attempts, Messages._("QUITSTR"));
		assertEquals(0, game.speedLevel);
		assertFalse(attempts.isDisplayable());
	}

	@Test
	public void aLapCountsEveryMoveItsPenaltiesAndItsWholeMinutes()
	{
		// lookupY is static, so it is saved here and put back in finally.
		int[] route = CircuitGame.lookupY;
		try
		{
			CircuitGame.mode = 0;
			CircuitGame.playStyle = 0;
			CircuitGame.lookupY = new int[] {0};
			Car.minLaps = 1;
			Car car = new Car(0, "Default", 0);
			car.setCheckpoint(bone(1, 9));
			move(car, bone(2, 0), 0); // crosses the line: starts the lap clock
			// Until a lap is done, fewestLaps holds 1000, the figure used for no lap.
			assertEquals(1000, car.fewestLaps);
			move(car, bone(3, 3), 0);
			move(car, bone(4, 6), 4); // a corner overshot by 4
			move(car, bone(5, 8), 2);
			assertEquals(6, car.extraTime);
			assertEquals(6, car.statZ); // no tyre wear in the time trial
			// Backdating the last tick by 125 s makes the next crossing measure a lap of at least
			// 2:05 without waiting.
			car.lastTickTime = System.currentTimeMillis() - 125000L;
			move(car, bone(6, 1), 0); // crosses again after 2:05
			assertEquals(5, car.fewestLaps);
			// The upper bound leaves room for the time the test itself takes.
			assertTrue(car.bestLapTime >= 125000L && car.bestLapTime < 140000L);
			car.computeScore();
			// The five moves to bones 2 to 6, plus 4 + 2 penalties, plus 2 whole minutes of a 125
			// s lap.
			assertEquals(5 + 6 + 2, car.position);
		}
		finally
		{
			CircuitGame.lookupY = route;
		}
	}

	@Test
	public void overshootingBeyondTheTyresEndsTheAttemptWithoutALap()
	{
		CircuitGame.mode = 0;
		CircuitGame.playStyle = 0;
		Car car = new Car(0, "Default", 0);
		car.setCheckpoint(bone(1, 9));
		move(car, bone(2, 0), 0);
		move(car, bone(3, 4), 6); // uses up exactly the 6 tyre points: still running
		assertFalse(car.halted);
		move(car, bone(4, 8), 7);
		assertTrue(car.halted);
		// 6 + 7 penalties are both kept, including those of the move that halted the car.
		assertEquals(13, car.extraTime);
		car.computeScore(); // no lap: 1000 moves and the minutes capped at 100
		assertEquals(1000 + 13 + 100, car.position);
		car.resetAll(); // Start of the next attempt
		assertFalse(car.halted);
		assertEquals(0, car.extraTime);
		assertEquals(0, car.lapNumber);
		assertEquals(0, car.position);
	}

	/**
	 * Each crossing in these tests moves from a higher siblingId to a lower one (9 to 0, 8 to 1).
	 */
	private static Bone bone(int id, int order)
	{
		Bone bone = new Bone(id);
		bone.siblingId = order;
		return bone;
	}

	/**
	 * The overshoot is MoveOption's third argument; finishMove is stamped with the current time.
	 */
	private static void move(Car car, Bone to, int overshoot)
	{
		car.processMove(new MoveOption(to, 0, overshoot, -1, 0, 0, false, "", 0, ""));
		car.finishMove(System.currentTimeMillis());
	}

	/*
	 * Plays as a careful player: first gear, then second, picking the space with the least
	 * overshoot, until the table has the given rows. Returns the moves made and the penalties.
	 */
	private static int[] drive(final CircuitGame game, JTable table, int rows) throws Exception
	{
		// The counters are kept in an array so the anonymous Runnable can update them.
		final int[] done = new int[2];
		// The 200-step cap makes a stuck attempt fail at the row assert below instead of looping
		// forever.
		for (int i = 0; i < 200 && table.getRowCount() < rows; i++)
		{
			onEdt(new Runnable() {
				public void run()
				{
					Player player = game.getSelectedCell();
					Car car = game.getSelectedUnit();
					// Math.min caps the key at F2, so target slot 0 presses F1 and any higher slot
					// presses F2.
					if (!car.moving)
						client.keyPressed(new KeyEvent(client, KeyEvent.KEY_PRESSED, 0L, 0,
							KeyEvent.VK_F1 + Math.min(car.targetSlot, 1), KeyEvent.CHAR_UNDEFINED));
					MoveOption pick = null;
					for (Object o : game.candidates)
					{
						MoveOption m = (MoveOption)o;
						// Picks the allowed move with the least tyre wear; pick stays null if no
						// move is allowed.
						if (car.canMove(m) && (pick == null || m.tyreWear < pick.tyreWear))
							pick = m;
					}
					// A move is counted only when applyCandidate returns true.
					if (game.applyCandidate(player.playerId, pick))
					{
						done[0]++;
						done[1] += pick.tyreWear;
					}
				}
			});
		}
		assertEquals(rows, table.getRowCount());
		return done;
	}

	private static void onEdt(Runnable job) throws Exception
	{
		SwingUtilities.invokeAndWait(job);
	}

	private static <T extends Window> T waitFor(Class<T> type) throws InterruptedException
	{
		// Polls every 50 ms for up to 30 s and returns the first showing window of the type.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing())
					return type.cast(window);
			Thread.sleep(50);
		}
		fail("no " + type.getSimpleName() + " shown");
		return null;
	}

	private static void click(Container window, String text) throws Exception
	{
		final AbstractButton button = find(window, text);
		if (button == null)
			fail("no button " + text);
		onEdt(new Runnable() { public void run() { button.doClick(); } });
	}

	/**
	 * Searches nested containers depth first and returns the first button whose text matches
	 * exactly, or null.
	 */
	private static AbstractButton find(Container parent, String text)
	{
		for (Component child : parent.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
				return (AbstractButton)child;
			if (child instanceof Container)
			{
				AbstractButton found = find((Container)child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
