package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * A multiplayer game between two NetworkSessions on loopback, a host and a guest, as two copies of
 * the program hold them. Here one program (one RaceClient) holds both, so each test pumps both
 * sessions' message queues itself, and only one session at a time is the program's currentGame.
 * The lobby is the stand-in in stubs/, on a free port. Needs a display (Xvfb).
 */
public class NetworkTest
{
	static final int LOBBY_PORT = freePort();
	static final long SEED = 2L;
	static
	{
		// Read once, when Messages is first loaded: this class runs in its own JVM (pom).
		System.setProperty("lobby.url", "http://127.0.0.1:" + LOBBY_PORT + "/");
	}

	static lobby.LobbyServer lobbyServer;
	static RaceClient app;
	static PersistentPair savedPlayer;
	NetworkSession host, guest;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		lobbyServer = new lobby.LobbyServer(LOBBY_PORT);
		lobbyServer.start();
		app = new RaceClient("test");
		savedPlayer = RaceClient.presetCars[0];
	}

	@AfterClass
	public static void stopProgram()
	{
		app.dispose();
		lobbyServer.stop();
	}

	@Before
	public void freeGamePorts()
	{
		ConnectionListener.primaryPort = freePort();
		ConnectionListener.secondaryPort = freePort();
	}

	@After
	public void closeSessions()
	{
		app.currentGame = null;
		app.loginStatus = 0;
		for (NetworkSession s : new NetworkSession[] { host, guest })
			if (s != null && s.mainApp != null)
			{
				Component panel = (Component)field(s, "boardPanel");
				if (panel != null && SwingUtilities.getWindowAncestor(panel) != null)
					SwingUtilities.getWindowAncestor(panel).dispose();
				s.shutdown();
			}
		RaceClient.presetCars[0] = savedPlayer;
	}

	@Test
	public void hostedGameIsFoundThroughTheLobbyJoinedAndSeated() throws Exception
	{
		assertEquals(1, app.connect("alice", "alice-pw").number);
		assertEquals(1, app.createGame("Race7", "OPEN").number);
		RaceClient.presetCars[0] = new PersistentPair("alice", "Default", 0);
		assertTrue(app.loadRace(0));
		host = app.currentGame;
		app.currentGame = null;
		assertEquals(0, host.role);
		assertEquals(0, host.localSlot);
		awaitListening();

		RaceClient.presetCars[0] = new PersistentPair("bob", "Default", 0);
		assertTrue(app.joinLobbyGame("alice"));
		guest = app.currentGame;
		app.currentGame = null;
		assertEquals(1, guest.role);
		pump(new Callable<Boolean>() { public Boolean call() { return "alice".equals(guest.players[0].label); } });

		guest.joinGame();
		pump(new Callable<Boolean>() { public Boolean call() { return guest.localSlot == 1 && "bob".equals(host.players[1].label) && guest.players[1].state == 3; } });
		assertEquals(3, host.players[1].state);
		// The guest's window (opened last) is named by the join key, games column 0: the host's name
		// here. The host's createGame had set another name in this one program.
		assertEquals(Messages.text("MULTISTR") + " : alice", NetworkSession.gameDialog.getTitle());
	}

	@Test
	public void settingsCarAndReadyReachTheOtherCopy() throws Exception
	{
		connectAndSeat(0);
		host.setTurnOption(3);
		host.setRuleTypeOption(2);
		guest.setLocalCar("rouge");
		final GameSetupPanel guestPanel = (GameSetupPanel)field(guest, "boardPanel");
		final GameSetupPanel hostPanel = (GameSetupPanel)field(host, "boardPanel");
		pump(new Callable<Boolean>() { public Boolean call() {
			return guestPanel.turnLabel.getText().endsWith(" 3") && guestPanel.ruleTypeValue.getText().equals(RaceClient.siteNames[1])
				&& "rouge".equals(host.players[1].carName) && "rouge".equals(guest.players[1].carName); } });

		for (int seat = 2; seat < 10; seat++)
			host.cycleSlot(seat);
		host.setReady(true);
		pump(new Callable<Boolean>() { public Boolean call() { return guest.players[0].ready; } });
		assertTrue("closed seats count as ready, the guest is not", !hostPanel.startButton.isEnabled());
		guest.setReady(true);
		pump(new Callable<Boolean>() { public Boolean call() { return hostPanel.startButton.isEnabled(); } });
	}

	@Test
	public void chatLinesCommandsAndNameCompletion() throws Exception
	{
		connectAndSeat(0);
		host.handleChatCommand("<boldalice>hello bob");
		guest.handleChatCommand("<boldbob>hi alice");
		pump(new Callable<Boolean>() { public Boolean call() throws Exception {
			return chatText(guest).contains("hello bob") && chatText(host).contains("hi alice"); } });
		assertEquals("bob", host.completePlayerName("bo"));

		// A guest's /sync asks the host for the whole game state.
		guest.handleChatCommand("<boldbob>/sync");
		pump(new Callable<Boolean>() { public Boolean call() throws Exception { return chatText(guest).contains("Sync received"); } });

		// Lines sent while the guest's update thread waits in a modal box (its queue shut) for more
		// than a second all come once it is closed.
		Field queueOpen = NetworkSession.class.getDeclaredField("queueOpen");
		queueOpen.setAccessible(true);
		queueOpen.set(guest, false);
		host.handleChatCommand("<boldalice>line 1");
		host.handleChatCommand("<boldalice>line 2");
		Thread.sleep(3000);
		queueOpen.set(guest, true);
		pump(new Callable<Boolean>() { public Boolean call() throws Exception {
			return chatText(guest).contains("line 1") && chatText(guest).contains("line 2"); } });
	}

	@Test
	public void resendRequestsBringBackALostPacketAndDropNone() throws Exception
	{
		connectAndSeat(0);
		// A request when nothing is missing (as after a bad header), answered before the next line
		// goes out, costs that line nothing.
		((SocketHandler)guest.dataConnections.elementAt(0)).requestResync();
		Thread.sleep(700);
		host.handleChatCommand("<boldalice>after the request");
		pump(new Callable<Boolean>() { public Boolean call() throws Exception { return chatText(guest).contains("after the request"); } });

		// A chat line sent but lost on the way: the next one shows the gap, the guest asks for it.
		SocketHandler chat = (SocketHandler)host.dataConnections.elementAt(0);
		flushByHand(chat);
		host.handleChatCommand("<boldalice>lost line");
		chat.sentMessages.addElement(chat.pendingMessages.remove(0));
		host.handleChatCommand("<boldalice>next line");
		chat.flushPending();
		pump(new Callable<Boolean>() { public Boolean call() throws Exception { return chatText(guest).contains("lost line"); } });

		// Sync data is taken even when a packet before it was lost.
		SocketHandler control = (SocketHandler)host.serverConnections.elementAt(0);
		flushByHand(control);
		host.setTurnOption(3);
		control.sentMessages.addElement(control.pendingMessages.remove(0));
		host.sendSync(control, true);
		control.flushPending();
		pump(new Callable<Boolean>() { public Boolean call() throws Exception { return chatText(guest).contains("Sync received"); } });
	}

	@Test
	public void aPlayersGearFromTheOtherCopyMovesItsCarHere() throws Exception
	{
		CircuitGame game = startHostsGame();
		try
		{
			app.stopRace(true);
			Car car = game.getSelectedCell().getSlot(game.selectedIndex);
			assertEquals(1, car.targetSlot);
			// The moving car's player on the other copy: its gear (29) reaches the guest, whose case
			// hands it to the race here. Only that message is handed over.
			Player player = new HumanPlayer("p", "Default", game.activeCell);
			player.link = host;
			player.rollAt(0, 2);
			Message gear = received(guest, 29);
			Vector queue = (Vector)field(guest, "pendingMessages");
			queue.removeAllElements();
			queue.addElement(gear);
			guest.flushPendingMessages();
			assertEquals(2, car.targetSlot);
		}
		finally
		{
			game.setSpeedLevel(0);
		}
	}

	@Test
	public void raceStartsOnBothCopiesFromOneSeedAndTheHostsGearGoesOut() throws Exception
	{
		CircuitGame game = startHostsGame();
		try
		{
			assertEquals(2, host.gameState);
			assertEquals(2, game.cells.size());
			assertEquals(SEED, new DataInputStream(new ByteArrayInputStream(received(guest, 12).data)).readLong());
			app.stopRace(true);
			received(guest, 31);
			assertEquals("the host's car moves first with this seed", game.activeCell, game.selectedCell);
			assertTrue(game.splitSelected(game.activeCell, 1));
			assertEquals(1, new DataInputStream(new ByteArrayInputStream(received(guest, 29).data)).readInt());
		}
		finally
		{
			game.setSpeedLevel(0);
		}
	}

	@Test
	public void leavingGuestFreesItsSeat() throws Exception
	{
		connectAndSeat(0);
		// A line typed just before leaving goes out ahead of the disconnect.
		guest.handleChatCommand("<boldbob>bye");
		guest.shutdown();
		pump(new Callable<Boolean>() { public Boolean call() throws Exception {
			return host.players[1].state == 0 && host.serverConnections.isEmpty() && chatText(host).contains("bye"); } });
	}

	@Test
	public void removingAPlayerAskedAndClosedByTheWindowControlKeepsHimSeated() throws Exception
	{
		connectAndSeat(0);
		Thread asking = new Thread() {
			public void run()
			{
				host.cycleSlot(1);
			}
		};
		asking.start();
		Window ask = null;
		for (long end = System.currentTimeMillis() + 5000; ask == null && System.currentTimeMillis() < end; Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && Messages.text("REMOVEPLAYERSTR").equals(((JDialog)w).getTitle()))
					ask = w;
		final Window question = ask;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
			}
		});
		asking.join(5000);
		assertEquals(3, host.players[1].state);
		assertEquals(1, host.serverConnections.size());
	}

	@Test
	public void droppedConnectionFreesTheSeat() throws Exception
	{
		connectAndSeat(0);
		for (Object h : guest.serverConnections.toArray())
			((SocketHandler)h).socket.close();
		pump(new Callable<Boolean>() { public Boolean call() { return host.players[1].state == 0 && host.serverConnections.isEmpty(); } });
	}

	@Test
	public void aConnectionClosingOnceTheHostLeavesActsOnNothing() throws Exception
	{
		connectAndSeat(0);
		SocketHandler handler = (SocketHandler)host.serverConnections.elementAt(0);
		host.stopThreads(); // the first act of the host's shutdown
		for (Object h : guest.serverConnections.toArray())
			((SocketHandler)h).socket.close();
		handler.join(5000);
		assertEquals(3, host.players[1].state);
	}

	@Test
	public void aComputerDrivesTheCarOfAGuestWhoLeftBehindAClosedSeat() throws Exception
	{
		RaceClient.presetCars[0] = new PersistentPair("alice", "Default", 0);
		host = new NetworkSession(app, 0);
		awaitListening();
		host.cycleSlot(1);
		RaceClient.presetCars[0] = new PersistentPair("bob", "Default", 0);
		guest = new NetworkSession(app, guestArgs());
		pump(new Callable<Boolean>() { public Boolean call() { return !host.serverConnections.isEmpty() && field(guest, "boardPanel") != null; } });
		guest.joinGame();
		pump(new Callable<Boolean>() { public Boolean call() { return guest.localSlot == 2 && host.players[2].state == 3; } });
		for (int seat = 3; seat < 10; seat++)
			host.cycleSlot(seat);
		app.raceMode = 0;
		final CircuitGame game = (CircuitGame)field(app, "gameState");
		try
		{
			// Seat 2's car is car 1: the closed seat has none.
			app.currentGame = host;
			host.startGame();
			assertEquals(2, game.cells.size());
			guest.shutdown();
			pump(new Callable<Boolean>() { public Boolean call() { return game.cells.elementAt(1) instanceof AiDriver; } });
		}
		finally
		{
			game.setSpeedLevel(0);
		}
	}

	@Test
	public void dedicatedServerHasNoSeatAndCountsDownForTwoPlayers() throws Exception
	{
		connectAndSeat(1);
		assertEquals(-1, host.localSlot);
		assertEquals(0, guest.localSlot);
		assertTrue(!host.countdownRunning);
		pump(new Callable<Boolean>() { public Boolean call() throws Exception {
			return chatText(guest).contains(Messages.text("STARTWHEN2PLAYERSTR")); } });

		RaceClient.presetCars[0] = new PersistentPair("carol", "Default", 0);
		NetworkSession second = new NetworkSession(app, guestArgs());
		try
		{
			second.joinGame();
			pump(new Callable<Boolean>() { public Boolean call() { return host.countdownRunning && second.localSlot == 1; } }, second);

			// The seat bob leaves is read again on carol's copy: without his host.
			assertNotNull(second.players[0].host);
			guest.shutdown();
			pump(new Callable<Boolean>() { public Boolean call() { return second.players[0].state == 0; } }, second);
			assertNull(second.players[0].host);
		}
		finally
		{
			second.shutdown();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A host (gameMode 0, or 1 for a dedicated server) and a seated guest "bob". */
	private void connectAndSeat(int gameMode) throws Exception
	{
		RaceClient.presetCars[0] = new PersistentPair("alice", "Default", 0);
		host = new NetworkSession(app, gameMode);
		awaitListening();
		RaceClient.presetCars[0] = new PersistentPair("bob", "Default", 0);
		guest = new NetworkSession(app, guestArgs());
		assertTrue(guest.initialized);
		pump(new Callable<Boolean>() { public Boolean call() { return !host.serverConnections.isEmpty() && field(guest, "boardPanel") != null; } });
		guest.joinGame();
		final int seat = gameMode == 0 ? 1 : 0;
		pump(new Callable<Boolean>() { public Boolean call() { return guest.localSlot == seat && host.players[seat].state == 3; } });
	}

	/**
	 * The host's Start with the guest seated and the other seats closed. The program runs the host's
	 * race, and the guest's queue is read without handing it the messages. The host's Start in the
	 * pre-race window (stopRace(true)), where a test calls it, starts the race.
	 */
	private CircuitGame startHostsGame() throws Exception
	{
		connectAndSeat(0);
		for (int seat = 2; seat < 10; seat++)
			host.cycleSlot(seat);
		app.raceMode = 0;
		RaceClient.setSeed(SEED);
		app.currentGame = host;
		host.startGame();
		return (CircuitGame)field(app, "gameState");
	}

	/** Stops the link's own flushing and sends what it holds: from here on the test flushes it. */
	private static void flushByHand(SocketHandler link) throws Exception
	{
		RefreshThread flusher = link.flusher;
		flusher.halt();
		flusher.join(2000);
		link.flushPending();
	}

	/** The host's two listeners open their ports on their own threads. */
	private void awaitListening() throws Exception
	{
		pump(new Callable<Boolean>() { public Boolean call() {
			return field(host.primaryListener, "serverSocket") != null && field(host.secondaryListener, "serverSocket") != null; } });
	}

	/** The lobby's GAME_INFO line split on ':': host address, data port, control port, game id. */
	private static String[] guestArgs()
	{
		return new String[] { "GAME_INFO", "127.0.0.1", "" + ConnectionListener.secondaryPort, "" + ConnectionListener.primaryPort, "1" };
	}

	/** The first message of the given type in the session's queue, not yet handed to it. */
	private static Message received(NetworkSession s, int type) throws Exception
	{
		Vector queue = (Vector)field(s, "pendingMessages");
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (int i = 0; i < queue.size(); i++)
				if (((Message)queue.elementAt(i)).type == type)
					return (Message)queue.elementAt(i);
			Thread.sleep(20);
		}
		throw new AssertionError("no message " + type);
	}

	/** Hands each session's received messages to it, as the program's update thread does. */
	private void pump(Callable<Boolean> done, NetworkSession... more) throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end)
		{
			host.flushPendingMessages();
			if (guest != null && guest.mainApp != null)
				guest.flushPendingMessages();
			for (NetworkSession s : more)
				s.flushPendingMessages();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private static String chatText(NetworkSession s) throws Exception
	{
		return s.chatPanel.chatDocument.getText(0, s.chatPanel.chatDocument.getLength());
	}

	private static Object field(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static int freePort()
	{
		try
		{
			ServerSocket s = new ServerSocket(0);
			int port = s.getLocalPort();
			s.close();
			return port;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
