package unnamed;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/*
 * Shared set-up for the race tests: one main window (its update thread keeps running, as in the
 * program), the race model it owns, and a race on the shipped circuit joined the way RaceClient
 * joins it (startRace, beginRace, stopRace) without its dialogs. Needs a display (Xvfb).
 */
final class RaceFixture
{
	static RaceClient client;
	static CircuitGame game;

	static void open() throws Exception
	{
		client = new RaceClient("test");
		Field field = RaceClient.class.getDeclaredField("gameState");
		field.setAccessible(true);
		game = (CircuitGame)field.get(client);
		// What the loading dialog of startRace runs.
		client.trackName = "Anneau";
		if (client.handleCommand(3, new Object[] { "Anneau" }).number != 1)
			throw new IllegalStateException("Anneau does not load");
	}

	static void close()
	{
		game.setSpeedLevel(0);
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/* One human (cell 0) and the given number of computer drivers, at the start of a race of
	 * one lap in dry weather, the first car selected. speedLevel stays 0, so the update thread
	 * leaves the computer drivers to the test. */
	static void newRace(long seed, int bots)
	{
		RaceClient.setSeed(seed);
		CircuitGame.level = 0;
		client.raceMode = 0;
		CircuitGame.playStyle = 0;
		game.setSpeedLevel(0);
		// The target query is cached by node and gear; a new race must not reuse the last one.
		game.drawState.ownId = -1;
		PersistentPair[] cpus = new PersistentPair[bots];
		for (int i = 0; i < bots; i++)
			cpus[i] = new PersistentPair("CPU" + i, "Default", 0);
		game.initCells(new PersistentPair[] { new PersistentPair("Human", "Default", 0) }, cpus);
		game.assignNodesToUnits();
		game.phase = -1;
		game.changeTier(1);
		Car.minLaps = 1;
		game.setMode(1);
		game.resetCellParams(false);
		game.setCellCounter(0, 0, 1);
		game.endRound();
		game.assignUnitRanks();
		game.advanceTurn();
		AiDriver.decisionInterval = 0L;
	}

	/* Lets computer drivers play until the human's car is to move (or the race is over). */
	static void playComputersUntilHuman()
	{
		for (int i = 0; i < 200 && game.selectedCell > 0 && CircuitGame.mode == 1; i++)
			((AiDriver)game.getSelectedCell()).tick();
	}

	static Bone node(int row, int kind, int lane)
	{
		for (int i = 0; i < game.nodes.size(); i++) {
			Bone b = game.getNode(i);
			if (b.siblingId == row && b.kind == kind && (kind != 0 || b.order == lane))
				return b;
		}
		throw new IllegalArgumentException("no node " + row + "/" + kind + "/" + lane);
	}

	/* The first candidate of the last target query landing on the given node. */
	static MoveOption candidateOn(Bone target)
	{
		for (int i = 0; i < game.candidates.size(); i++) {
			MoveOption m = (MoveOption)game.candidates.elementAt(i);
			if (m.entry == target)
				return m;
		}
		return null;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static <T extends Window> T shown(final Class<T> type) throws Exception
	{
		final Window[] found = new Window[1];
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing())
						found[0] = w;
				return found[0] != null;
			}
		});
		return type.cast(found[0]);
	}

	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
}
