package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The jobs of a single-player race, one test each, through the program's own classes: setup from
 * the Game menu, qualifying, a turn (gear key, click on a reachable space, computer drivers), a
 * pit stop, the end of the race with the results window and replay, and moving around the board.
 */
public class RaceTest
{
	static RaceClient client;
	static CircuitGame game;

	@BeforeClass
	public static void openWindow() throws Exception
	{
		RaceFixture.open();
		client = RaceFixture.client;
		game = RaceFixture.game;
	}

	@AfterClass
	public static void closeWindow()
	{
		RaceFixture.close();
	}

	@After
	public void backToTheTitle() throws Exception
	{
		// No computer driver acts from the update thread meanwhile, not even one that never has.
		AiDriver.decisionInterval = Long.MAX_VALUE / 2;
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				client.stopSession(false);
			}
		});
	}

	/* Game > Single, full race, two computer drivers, dry, no qualifying, then the pre-race
	 * dialog: the human is made ready and Start begins the race with the car sheet shown. */
	@Test
	public void aRaceIsSetUpFromTheGameMenu() throws Exception
	{
		GameSettingsDialog settings = openSettings();
		startFrom(settings, 0);
		final RaceSettingsDialog pit = RaceFixture.shown(RaceSettingsDialog.class);
		assertEquals(3, game.allUnits.size());
		for (int i = 0; i < 3; i++) // the board draws the grid only once
			assertEquals("car " + i + "'s picture is whole before the board draws it", ImageObserver.ALLBITS,
					client.mapView.checkImage(((Car)game.allUnits.elementAt(i)).scaledImage, null) & ImageObserver.ALLBITS);
		assertFalse("the human is not ready yet", button(pit, "STARTSTR").isEnabled());
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				pit.updateEntry(0, 0, 1);
				button(pit, "STARTSTR").doClick();
			}
		});
		assertEquals(1, CircuitGame.mode);
		assertEquals(1, game.speedLevel);
		assertNotNull("a car has the turn", game.getSelectedUnit());
		RaceFixture.shown(CarSheetDialog.class);
	}

	/* Each car in grid order gets its lap (the computers' are driven by the update thread; the
	 * human gives up with Escape), with the chrono; the grid follows the results and the race
	 * waits for Start. */
	@Test
	public void qualifyingGivesEachCarALapAndOrdersTheGrid() throws Exception
	{
		startFrom(openSettings(), 1);
		RaceFixture.shown(QualifyingDialog.class);
		AiDriver.decisionInterval = 20L;
		boolean chrono = false;
		long end = System.currentTimeMillis() + 60000;
		while (!showing(RaceSettingsDialog.class)) {
			assertTrue("qualifying never ends", System.currentTimeMillis() < end);
			chrono |= showing(ChronoDialog.class);
			Car turn = null;
			for (int i = 0; i < game.allUnits.size(); i++)
				if (((Car)game.allUnits.elementAt(i)).penalty == 1)
					turn = (Car)game.allUnits.elementAt(i);
			if (turn != null && turn != game.getSelectedUnit() && showing(QualifyingDialog.class)) {
				final QualifyingDialog standings = RaceFixture.shown(QualifyingDialog.class);
				RaceFixture.onEdt(new Runnable() {
					public void run() {
						button(standings, "STARTSTR").doClick();
					}
				});
			} else if (turn != null && turn == game.getSelectedUnit() && turn.carIndex == 0) {
				RaceFixture.onEdt(new Runnable() {
					public void run() {
						client.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ESCAPE));
					}
				});
			}
			Thread.sleep(50);
		}
		assertTrue(chrono);
		for (int i = 1; i < 3; i++)
			assertTrue("computer " + i + " has a timed lap", game.getUnit(i, 0).fewestLaps < 1000);
		assertSame("no lap: last on the grid", game.getUnit(0, 0), game.getSortedUnit(2));
		for (int i = 0; i < 3; i++) {
			assertFalse("no car moves before Start", game.getUnit(i, 0).moving);
			assertFalse("no start roll before Start", game.getUnit(i, 0).rolled);
		}

		// The next race (Game > Single, as Restart the race) opens with qualifying still chosen.
		final GameSettingsDialog next = openSettings();
		assertEquals("qualifying still chosen", 1, next.qualificationComboBox.getSelectedIndex());
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				next.quitButton.doClick();
			}
		});
	}

	/* The human's start move is a click on a reachable space; the computers then play; the next
	 * turn is F2 (a gear 2 roll) and another click. */
	@Test
	public void aTurnIsAGearKeyAndAClickOnAReachableSpace() throws Exception
	{
		RaceFixture.newRace(11, 2);
		Bone[] grid = new Bone[3];
		for (int i = 0; i < 3; i++)
			grid[i] = game.getUnit(i, 0).checkpoint;
		RaceFixture.playComputersUntilHuman();
		Car human = game.getUnit(0, 0);
		if (!human.moving)
			press(KeyEvent.VK_F1); // a stalled start leaves it in neutral
		MoveOption start = (MoveOption)game.candidates.elementAt(0);
		clickOn(start);
		assertSame(start.entry, human.checkpoint);
		assertTrue("the computers have the turn", game.selectedCell > 0);

		RaceFixture.playComputersUntilHuman();
		for (int i = 1; i < 3; i++)
			assertTrue("computer " + i + " moved", game.getUnit(i, 0).checkpoint != grid[i]);
		assertEquals(0, game.selectedCell);
		assertFalse(human.moving);
		press(KeyEvent.VK_F2);
		assertTrue(human.moving);
		assertEquals(2, human.targetSlot);
		assertTrue(human.remaining >= 2 && human.remaining <= 4);
		MoveOption target = (MoveOption)game.candidates.elementAt(0);
		clickOn(target);
		assertSame(target.entry, human.checkpoint);
		assertFalse(human.moving);
	}

	/* A move ending right behind a car in gear 4 or more offers its slipstream: the dialog and
	 * three more spaces. */
	@Test
	public void aCarRightBehindAnotherMayTakeItsSlipstream() throws Exception
	{
		RaceFixture.newRace(23, 1);
		final Car human = game.getUnit(0, 0);
		Car cpu = game.getUnit(1, 0);
		human.rolled = cpu.rolled = true;
		human.lapCount = cpu.lapCount = 1;
		cpu.setCheckpoint(RaceFixture.node(32, 0, 0));
		cpu.targetSlot = 4;
		human.setCheckpoint(RaceFixture.node(24, 0, 0));
		game.selectCell(0, 0);
		human.moveTo(4, 7, false);
		game.commitUnit(human, false);
		final MoveOption behind = RaceFixture.candidateOn(RaceFixture.node(31, 0, 0));
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				game.applyCandidate(0, behind);
			}
		});
		AspirationDialog offer = RaceFixture.shown(AspirationDialog.class);
		assertTrue(human.paused);
		assertEquals(3, human.remaining);
		final MoveOption slip = RaceFixture.candidateOn(RaceFixture.node(34, 0, 0));
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				game.applyCandidate(0, slip);
			}
		});
		assertSame(slip.entry, human.checkpoint);
		assertFalse(offer.isShowing());
	}

	/* The human's car on its own stand gets the pit stop dialog (a long stop here); a computer
	 * on its stand decides its own stop. */
	@Test
	public void carsStopOnTheirOwnStand() throws Exception
	{
		RaceFixture.newRace(13, 1);
		Car human = game.getUnit(0, 0);
		Car cpu = game.getUnit(1, 0);
		RaceFixture.playComputersUntilHuman();
		cpu.setCheckpoint(RaceFixture.node(40, 0, 1)); // well away from the pit entry
		human.setCheckpoint(RaceFixture.node(75, 0, 0));
		human.moveTo(1, 1, false);
		game.commitUnit(human, false);
		game.applyCandidate(0, RaceFixture.candidateOn(RaceFixture.node(0, 0, 0)));
		RaceFixture.playComputersUntilHuman();

		human.statZ = 1;
		human.moveTo(2, 3, false);
		game.commitUnit(human, false);
		final MoveOption stand = RaceFixture.candidateOn(RaceFixture.node(2, human.sectorId, 0));
		assertNotNull("the stand is 3 from the pit entry", stand);
		Thread move = new Thread() {
			public void run() {
				game.applyCandidate(0, stand);
			}
		};
		move.start();
		final PitStopDialog dialog = RaceFixture.shown(PitStopDialog.class);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				iconButton(dialog, "LongStop").doClick();
			}
		});
		move.join(10000);
		assertFalse(move.isAlive());
		assertSame(stand.entry, human.checkpoint);
		assertEquals("new tyres", human.baseStatZ, human.statZ);
		assertEquals("waits in gear 3", 3, human.targetSlot);
		assertEquals("the computer has the turn", 1, game.selectedCell);

		// The computer, damaged and on its own stand, takes a body point.
		cpu.lapCount = 1;
		cpu.statC = 1;
		cpu.setCheckpoint(RaceFixture.node(3, cpu.sectorId, 0));
		game.handleUnitClick(cpu);
		assertEquals(2, cpu.statC);
		assertEquals(1, game.getCell(1).remaining);
	}

	/* The last car placed ends the race: points, ranks, the results window with its replay,
	 * and Return to menu. */
	@Test
	public void theRaceEndsWithPointsResultsAndReplay() throws Exception
	{
		RaceFixture.newRace(17, 2);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++) {
					Car car = game.getUnit(i, 0);
					if (i < 2)
						car.finished = true;
					else
						car.halted = true;
					game.finishMove(game.getCell(i), car);
				}
			}
		});
		assertEquals(2, CircuitGame.mode);
		int[] points = { 52, 12, -18 };
		int[] scores = { 52, 12, 0 }; // only finishers' points reach their players
		for (int i = 0; i < 3; i++) {
			assertEquals(points[i], game.getUnit(i, 0).points);
			assertEquals(scores[i], game.getCell(i).score);
			assertEquals(i + 1, game.getUnit(i, 0).finalPlace);
		}
		final RaceResultsDialog results = RaceFixture.shown(RaceResultsDialog.class);
		final Playback replay = game.timerTask;
		assertEquals(Playback.PLAYING, replay.state);
		// The slider dragged while the replay plays: it plays on from there.
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				((JSlider)find(results.replayPanel, JSlider.class, null)).setValue((int)(replay.totalLength / 4));
				replay.tick();
			}
		});
		assertTrue("plays on from the slider", replay.position >= replay.totalLength / 4);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				button(results.replayPanel, "PAUSESTR").doClick();
			}
		});
		assertEquals(Playback.PAUSED, replay.state);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				button(results.replayPanel, "STOPSTR").doClick();
				((JSlider)find(results.replayPanel, JSlider.class, null)).setValue((int)(replay.totalLength / 2));
			}
		});
		assertEquals(replay.totalLength / 2, replay.position);

		RaceFixture.onEdt(new Runnable() {
			public void run() {
				button(results, "RETURNMENUSTR").doClick();
			}
		});
		assertEquals(0, game.speedLevel);
		assertFalse(results.isShowing());
	}

	/* The qualifying standings (a null session, as the dialog allows) grow with the cars ranked
	 * after they were laid out; one car list renderer draws each car's own picture, or "Absent"
	 * for a car whose picture this copy lacks. */
	@Test
	public void standingsAndCarListsShowEachCarAsItIs() throws Exception
	{
		RaceFixture.newRace(29, 0);
		final QualifDialog dialog = new QualifDialog(client, game, null, null);
		final JTable table = (JTable)find(dialog.getContentPane(), JTable.class, null);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		Thread.sleep(500); // the window settles with its one row
		RaceFixture.newRace(29, 2);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				dialog.refresh();
			}
		});
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				assertEquals("three rows laid out", 3 * table.getRowHeight(), table.getHeight());
				dialog.dispose();
			}
		});

		ImageIcon red = new ImageIcon("Cars/rouge.gif", "rouge");
		IconListRenderer renderer = new IconListRenderer(new Vector<ImageIcon>(Arrays.asList(red)));
		JList list = new JList();
		renderer.getListCellRendererComponent(list, "rouge", 0, false, false);
		JLabel absent = (JLabel)renderer.getListCellRendererComponent(list, "Custom", 1, false, false);
		assertNull(absent.getIcon());
		assertEquals("Absent", absent.getText());
		JLabel own = (JLabel)renderer.getListCellRendererComponent(list, "rouge", 0, false, false);
		assertSame(red, own.getIcon());
		assertNull(own.getText());
	}

	/* Wheel zoom, the hand tool's drag and F12 (overlays hidden while held). */
	@Test
	public void theBoardZoomsPansAndHidesItsOverlays() throws Exception
	{
		RaceFixture.newRace(19, 1);
		RaceFixture.playComputersUntilHuman();
		if (!game.getUnit(0, 0).moving)
			press(KeyEvent.VK_F1);
		final MapView view = client.mapView;
		AiDriver.decisionInterval = Long.MAX_VALUE / 2;
		game.setSpeedLevel(1);
		RaceFixture.waitFor("the moves drawn", new Callable<Boolean>() {
			public Boolean call() {
				return overlayPixels(view) > 0;
			}
		});
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				client.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F12));
			}
		});
		RaceFixture.waitFor("the moves hidden", new Callable<Boolean>() {
			public Boolean call() {
				return overlayPixels(view) == 0;
			}
		});
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				client.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F12));
			}
		});

		final int width = view.toDesignX(400) - view.toDesignX(0);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				view.mouseWheelMoved(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0L, 0, 200, 200, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			}
		});
		assertTrue("wheel up zooms in", view.toDesignX(400) - view.toDesignX(0) < width);
		final int left = view.toDesignX(300);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				view.tool = 1;
				view.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 300, 300));
				view.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 340, 300));
				view.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 340, 300));
				view.tool = 2;
			}
		});
		assertTrue("dragging right shows what was left", view.toDesignX(300) < left);
	}

	private GameSettingsDialog openSettings() throws Exception
	{
		final MenuItem single = client.getMenuBar().getMenu(0).getItem(0);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				client.actionPerformed(new ActionEvent(single, ActionEvent.ACTION_PERFORMED, "Single"));
			}
		});
		final GameTypeDialog type = RaceFixture.shown(GameTypeDialog.class);
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				button(type, "FULLRACESTR").doClick();
			}
		});
		return RaceFixture.shown(GameSettingsDialog.class);
	}

	/* One human, two computers, one lap, dry; qualifying 0 (none) or 1 (timed laps). */
	private void startFrom(final GameSettingsDialog settings, final int qualifying) throws Exception
	{
		RaceFixture.onEdt(new Runnable() {
			public void run() {
				settings.humanComboBox.setSelectedIndex(1);
				settings.cpuComboBox.setSelectedIndex(2);
				settings.turnComboBox.setSelectedIndex(0);
				settings.weatherComboBox.setSelectedIndex(2);
				settings.qualificationComboBox.setSelectedIndex(qualifying);
				settings.startButton.doClick();
			}
		});
	}

	private static boolean showing(Class<?> type)
	{
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return true;
		return false;
	}

	private static Component find(Container root, Class<?> type, String text)
	{
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
				return c;
			if (c instanceof Container) {
				Component inner = find((Container)c, type, text);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	private static AbstractButton button(Container root, String key)
	{
		return (AbstractButton)find(root, AbstractButton.class, Messages.getString(key));
	}

	private static AbstractButton iconButton(Container root, String picture)
	{
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton)c).getIcon() instanceof ImageIcon
					&& ((ImageIcon)((AbstractButton)c).getIcon()).getDescription().contains(picture))
				return (AbstractButton)c;
			if (c instanceof Container) {
				AbstractButton inner = iconButton((Container)c, picture);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	private static KeyEvent key(int id, int code)
	{
		return new KeyEvent(client, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	private static MouseEvent mouse(int id, int x, int y)
	{
		return new MouseEvent(client.mapView, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
				false, MouseEvent.BUTTON1);
	}

	/* Keys and clicks act on the board only while the race is shown (speedLevel 1); the
	 * computers wait meanwhile, so only the test moves them. */
	private static void atRaceSpeed(Runnable r) throws Exception
	{
		long interval = AiDriver.decisionInterval;
		// No computer driver acts from the update thread meanwhile, not even one that never has.
		AiDriver.decisionInterval = Long.MAX_VALUE / 2;
		game.setSpeedLevel(1);
		try {
			RaceFixture.onEdt(r);
		} finally {
			game.setSpeedLevel(0);
			AiDriver.decisionInterval = interval;
		}
	}

	private static void press(final int code) throws Exception
	{
		atRaceSpeed(new Runnable() {
			public void run() {
				client.keyPressed(key(KeyEvent.KEY_PRESSED, code));
			}
		});
	}

	/* A left click at the screen point of the target's centre, as the select tool gets it. */
	private static void clickOn(MoveOption target) throws Exception
	{
		MapView view = client.mapView;
		int offsetX = -view.toDesignX(0);
		int offsetY = -view.toDesignY(0);
		double scale = 100000.0 / (view.toDesignX(100000) + offsetX);
		final int x = (int)Math.round((target.entry.centerX + offsetX) * scale);
		final int y = (int)Math.round((target.entry.centerY + offsetY) * scale);
		atRaceSpeed(new Runnable() {
			public void run() {
				client.mapView.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y));
			}
		});
	}

	private static int overlayPixels(MapView view)
	{
		int count = 0;
		java.awt.image.BufferedImage layer = view.layerImages[1];
		for (int x = 0; x < layer.getWidth(); x += 2)
			for (int y = 0; y < layer.getHeight(); y += 2)
				if ((layer.getRGB(x, y) >>> 24) != 0)
					count++;
		return count;
	}
}
