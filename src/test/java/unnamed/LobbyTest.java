/*
 * Exercises the client's multiplayer lobby features end to end against a LobbyServer that is
 * started on the fixed PORT before each test and stopped after it, mostly through real Swing
 * windows clicked on the event thread. Each test either logs in through the connect dialog (logIn)
 * or calls RaceClient methods directly. It then polls with waitUntil until the client's state, its
 * windows or the server's pages show the expected result. Two tests replace the LobbyServer with a
 * one-handler HttpServer on the same port so they can feed odd replies. The settings file that a
 * login writes is saved before the class runs and restored after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import lobby.LobbyServer;

/*
 * The internet jobs of Game > Multi against the lobby stand-in (stubs/lobby), through the client's
 * own classes: logins (account and spectator), the lobby window, chat, free qualifying, the grid of
 * a record race, and the reply parsing on refusals and malformed lines. Needs a display (Xvfb).
 */
public class LobbyTest
{
	// The client reads the server's address once (Messages.SERVER_URL), so it is pointed at a free
	// port before Messages loads; each test class runs in its own JVM (pom: reuseForks false).
	static final int PORT;
	/**
	 * Binding port 0 lets the system pick a free port, and the property is set while the socket
	 * still holds it. PORT is read back from the URL the client will use, not from the socket, so
	 * the server listens exactly where the client connects. The socket closes at the end of the
	 * try, which leaves the port for LobbyServer.
	 */
	static
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty("lobby.url", "http://localhost:" + socket.getLocalPort() + "/");
			PORT = new URL(Messages.SERVER_URL).getPort();
		}
		catch (IOException e)
		{
			// A static initializer may not throw a checked exception, so the IOException is
			// wrapped; the class then fails to load and none of its tests run.
			throw new ExceptionInInitializerError(e);
		}
	}

	static final File SETTINGS = new File("EvbeNix.cfn");   // the login writes it; kept as it was
	/**
	 * The file's bytes before any test ran, or null when it did not exist; null tells
	 * restoreSettings to delete whatever the logins created.
	 */
	static byte[] savedSettings;

	LobbyServer lobby;
	RaceClient client;

	@BeforeClass
	public static void keepSettings() throws IOException
	{
		savedSettings = SETTINGS.exists() ? Files.readAllBytes(SETTINGS.toPath()) : null;
	}

	@AfterClass
	public static void restoreSettings() throws IOException
	{
		if (savedSettings != null)
			Files.write(SETTINGS.toPath(), savedSettings);
		else
			SETTINGS.delete();
	}

	@Before
	public void start() throws Exception
	{
		lobby = new LobbyServer(PORT);
		lobby.start();
		// The tests treat a zero lastSyncTime as making the next heartbeat due at once; being
		// static, it would otherwise carry the previous test's value over.
		RaceClient.lastSyncTime = 0L;
		client = new RaceClient("test");
	}

	@After
	public void stop() throws Exception
	{
		// Only a client that reached the lobby, so that its update thread runs, is disconnected,
		// and this happens while the server is still up.
		if (client.internetUpdateThread != null)
			client.disconnect();
		// Disposes every window, including dialogs a failed test left open, on the event thread,
		// so that the next test's waitFor finds only its own windows.
		for (Window window : Window.getWindows())
			SwingUtilities.invokeAndWait(window::dispose);
		lobby.stop();
	}

	@Test
	public void accountLoginRunsTheChallengeAndTellsOfANewerVersion() throws Exception
	{
		// The server reports version 0.95, and the login then shows a notice whose message is the
		// download text with that number appended.
		lobby.latestVersion = "0.95";
		GameBrowserDialog browser = logIn("alice", "alice-pw");

		JDialog notice = waitForDialog(Messages.get("NEWVERAVAILABLESTR"));
		assertEquals(Messages.get("DOWNLOADNEWVERSTR") + " 0.95", find(notice, JOptionPane.class).get(0).getMessage());
		// Pressing the notice's first button lets the login finish. loginStatus 1 marks an account
		// login (the spectator sees 0), and code 2 is alice's entry in the players list.
		click(find(notice, JButton.class).get(0));
		assertEquals(1, client.loginStatus);
		assertEquals("2", player(browser, "alice").code);
	}

	@Test
	public void spectatorGetsAGuestNameAndQuitLogsOut() throws Exception
	{
		// invokeLater rather than invokeAndWait keeps the test thread free to find and click the
		// connect dialog even if showing it blocks the event call.
		SwingUtilities.invokeLater(client::showInternetGame);
		ConnectDialog dialog = waitFor(ConnectDialog.class);
		click(button(dialog, Messages.get("SPECTATORSTR")));
		waitUntil("the lobby opens", () -> client.internetUpdateThread != null);
		GameBrowserDialog browser = RaceClient.getInternetPanel(client);
		assertEquals(0, client.loginStatus);
		assertTrue(client.anonymousName.startsWith("Guest"));
		assertNotNull(player(browser, client.anonymousName));

		click(button(browser, Messages.get("QUITSTR")));
		waitUntil("the lobby closes", () -> client.internetUpdateThread == null);
		// The players page lists each player as name, a tab and a code. The guest's line with code
		// 2 being gone after Quit shows that the logout reached the server.
		assertFalse(players().contains(client.anonymousName + "\t2"));
	}

	@Test
	public void lobbyWindowShowsPlayersSmileysAndGamesAsTheServerReportsThem() throws Exception
	{
		GameBrowserDialog browser = logIn("alice", "alice-pw");
		ListEntry alice = player(browser, "alice");
		assertEquals("2", alice.code);
		assertEquals(Messages.get("TTPLAYERWAITINGSTR"), alice.tooltip);
		assertEquals(4, find(browser, CarComboBox.class).get(0).getItemCount());

		// A new game is announced (GAMES_CHANGED) in the reply to the next heartbeat, kept due here,
		// and the games table reloads by itself.
		assertEquals(1, client.createGame("the race", "OPEN").number);
		JTable games = table(browser, Messages.get("SERVERSTR"));
		// The table is still empty right after createGame, which shows that the reload waits for
		// the heartbeat's reply.
		assertEquals(0, games.getRowCount());
		// Zeroed on every poll because a heartbeat reply resets the clock, and the next heartbeat
		// would otherwise wait its full interval.
		waitUntil("the games table reloads", () -> { RaceClient.lastSyncTime = 0L; return games.getRowCount() == 1; });
		assertEquals("alice", games.getValueAt(0, 0));
		assertEquals("the race", games.getValueAt(0, 1));
	}

	@Test
	public void lobbyChatAndPrivateMessagesReachTheLobbyWindow() throws Exception
	{
		GameBrowserDialog browser = logIn("alice", "alice-pw");
		JTextField input = find(browser, JTextField.class).get(0);
		for (String text : new String[] { "hello :) all", "/msg alice psst" })
			SwingUtilities.invokeAndWait(() -> { input.setText(text); browser.sendChat(); });

		StyledDocument chat = find(browser, JTextPane.class).get(0).getStyledDocument();
		waitUntil("both messages arrive", () -> {
			// fetchMessages is called on each poll instead of waiting for the window to read the
			// chat by itself.
			browser.fetchMessages();
			String text = chat.getText(0, chat.getLength());
			return text.contains("alice: hello   all\n") && text.contains("Private message from alice : psst\n");
		});
		String text = chat.getText(0, chat.getLength());
		// The ":)" is stored as one icon character, which reads as a space in plain text, so
		// "hello :) all" becomes "hello   all". indexOf("hello ") + 6 is the offset right after
		// "hello ", where the icon element sits.
		int smiley = text.indexOf("hello ") + 6;
		assertNotNull("the smiley is drawn", StyleConstants.getIcon(chat.getCharacterElement(smiley).getAttributes()));
	}

	@Test
	public void freeQualifyingIsReportedAndItsLapPostedToTheRecords() throws Exception
	{
		GameBrowserDialog browser = logIn("alice", "alice-pw");
		SwingUtilities.invokeLater(client::showCarSetup);
		click(waitFor(FreeQualifyingDialog.class).startButton);
		FreeQualifyingAttemptsDialog qualifying = waitFor(FreeQualifyingAttemptsDialog.class);

		// The heartbeat is kept due (a reply's PING also resets the clock): it reports free qualifying (5).
		waitUntil("the heartbeat", () -> { RaceClient.lastSyncTime = 0L; return players().contains("alice\t5"); });

		Car car = (Car)FreeQualifyingAttemptsDialog.getSession(qualifying).allUnits.elementAt(0);
		// The lap is 14 laps with a best time of 119825 ms, which the records table shows as
		// "1:59:825" (1 min 59 s 825 ms), and position 21 shows as "21".
		car.fewestLaps = 14;
		car.bestLapTime = 119825L;
		car.extraTime = 6;
		car.position = 21;
		qualifying.addResult(car);   // waits for the server's reply
		// The results table's first cell is the car's picture, identified here by its icon
		// description.
		assertEquals("Resources/coupe.gif", ((ImageIcon)FreeQualifyingAttemptsDialog.getTable(qualifying).getValueAt(0, 0)).getDescription());

		// The records tab, this month (picking the track) then all time.
		JList tracks = find(browser, JList.class).get(0);
		JTable records = table(browser, Messages.get("POSSTR"));
		// Selecting the first track loads this month's records for it.
		SwingUtilities.invokeLater(() -> tracks.setSelectedIndex(0));
		waitUntil("this month's records", () -> records.getRowCount() == 1);
		// The table is emptied by hand so that the all-time wait below cannot be satisfied by the
		// monthly row still on screen.
		SwingUtilities.invokeAndWait(() -> ((EntryTableModel)records.getModel()).setRows(new Vector()));
		SwingUtilities.invokeLater(browser.allTimeButton::doClick);
		waitUntil("all-time records", () -> records.getRowCount() == 1);
		assertEquals("alice", records.getValueAt(0, 1));
		assertEquals("21", records.getValueAt(0, 2));
		assertEquals("1:59:825", records.getValueAt(0, 3));
	}

	@Test
	public void recordQualifyingTakesTheGridFromTheServersRecords() throws Exception
	{
		assertEquals(1, client.connect("alice", "alice-pw").number);
		client.trackName = "Anneau";
		// A hand-built Car carries the same lap as the free qualifying test. Command 0 posts it
		// for the track named in trackName and returns 2 once the server has it.
		Car lap = new Car(0, "Default", 0);
		lap.fewestLaps = 14;
		lap.bestLapTime = 119825L;
		lap.extraTime = 6;
		lap.position = 21;
		assertEquals(2, client.handleCommand(0, new Object[] { lap }).number);

		// gameState is private, so it is read by reflection to reach the grid that the commands
		// fill.
		Field field = RaceClient.class.getDeclaredField("gameState");
		field.setAccessible(true);
		CircuitGame game = (CircuitGame)field.get(client);
		// Command 1 reads the all-time records (qualifying "Record"), 2 this month's ("RecordMois").
		for (int command = 1; command <= 2; command++)
		{
			// Each round reloads the track and lays out a fresh two-car grid, so the second
			// command is checked on newly placed cars, not on the ones the first round filled.
			assertEquals(1, client.handleCommand(3, new Object[] { "Anneau" }).number);
			game.initCells(new PersistentPair[] { new PersistentPair("alice", "Default", 0), new PersistentPair("bob", "Default", 0) }, null);
			game.assignNodesToUnits();
			client.handleCommand(command, null);
			Car alice = (Car)game.allUnits.elementAt(0), bob = (Car)game.allUnits.elementAt(1);
			assertEquals(14, alice.fewestLaps);
			assertEquals(119825L, alice.bestLapTime);
			assertEquals(6, alice.extraTime);
			assertEquals(21, alice.position);
			assertEquals("no record, no time", 1000, bob.fewestLaps);
		}
	}

	@Test
	public void refusedLoginsSayWhy() throws Exception
	{
		// Both refusals return number 0 but carry different texts in value, and neither moves
		// loginStatus off 0.
		Option unknown = client.connect("nobody", "x");
		assertEquals(0, unknown.number);
		assertEquals(Messages.get("BADLOGINSTR"), unknown.value);
		Option wrongPassword = client.connect("alice", "bob-pw");
		assertEquals(0, wrongPassword.number);
		assertEquals(Messages.get("CHECKLOGANDPASSSTR"), wrongPassword.value);
		assertEquals(0, client.loginStatus);
	}

	@Test
	public void aMalformedReplyLineFailsTheLogin() throws Exception
	{
		// The LobbyServer is stopped first so that the HttpServer can bind the PORT that the
		// client's URL points at.
		lobby.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body = "SESSION_KEY\nOK\n".getBytes("UTF-8");   // a key line with no key
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try
		{
			Option option = client.connect("alice", "alice-pw");
			assertEquals(0, option.number);
			// This failure is reported in name, while the refusals above use value.
			assertEquals(Messages.get("CONNECTIONFAILEDSTR"), option.name);
			assertEquals(0, client.loginStatus);
		}
		finally
		{
			server.stop(0);
			// A fresh, unstarted LobbyServer, so that the @After step has an instance to call stop
			// on.
			lobby = new LobbyServer(PORT);
		}
	}

	@Test
	public void aChatLineWithAnUnclosedImageTagIsShownOnceAsText() throws Exception
	{
		lobby.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext("/", exchange -> {
			String page = exchange.getRequestURI().toString(), text = "";
			// Only the chat page gets content. The first read, whose URL ends in "=0", gets two
			// lines with unclosed <IMG tags, and later reads get only LastID:7, so a repeated
			// fetch adds nothing. Any other page gets an empty body.
			if (page.startsWith("/" + Messages.chatPage))
				text = (page.endsWith("=0") ? "hi <IMG a\n<IMG b\n" : "") + "LastID:7\n";
			byte[] body = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		try
		{
			GameBrowserDialog browser = new GameBrowserDialog(client, "alice");   // reads the chat
			browser.fetchMessages();   // and again, from the last id
			StyledDocument chat = find(browser, JTextPane.class).get(0).getStyledDocument();
			// Each line appears once and verbatim: the unclosed tags are shown as text, and the
			// second fetch, made from id 7, does not repeat them.
			assertEquals("hi <IMG a\n<IMG b\n", chat.getText(0, chat.getLength()));
		}
		finally
		{
			server.stop(0);
			lobby = new LobbyServer(PORT);
		}
	}

	@Test
	public void lobbyCreateHostsTheGameAndTheDialogSaysSoOnTheEventThread() throws Exception
	{
		GameBrowserDialog browser = logIn("alice", "alice-pw");
		// Points the game's two listeners at ports that are free now, so hosting does not collide
		// with an earlier test's ports.
		freeGamePorts();
		click(button(browser, Messages.get("CREATESTR")));
		click(button(waitFor(GameTypeDialog.class), Messages.get("FULLRACESTR")));
		ConnectionDialog dialog = waitFor(ConnectionDialog.class);
		List<Boolean> onEventThread = new Vector<Boolean>();
		// Records, for each change of the status text, whether the change ran on the event thread;
		// two true entries mean the connecting and connected texts were both set there.
		dialog.statusLabel.addPropertyChangeListener("text", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		SwingUtilities.invokeAndWait(() -> dialog.nameField.setText("the race"));
		click(button(dialog, Messages.get("CREATESTR")));
		try
		{
			waitUntil("the game is hosted", () -> !dialog.isShowing() && client.currentGame != null);
			assertEquals("connecting, then connected", Arrays.asList(true, true), onEventThread);
		}
		finally
		{
			// Leaves the hosted race on the event thread even when an assertion failed, so the
			// game does not outlive the test.
			SwingUtilities.invokeAndWait(() -> client.leaveRace(false));
		}
	}

	@Test
	public void aCarPictureSentToTheLobbyIsClosedAfterwards() throws Exception
	{
		logIn("alice", "alice-pw");
		client.sendCarImage("rouge");
		waitUntil("the lobby has the picture", () -> {
			// The poll treats a null reader as the picture not being there yet; a reader that does
			// open is closed at once, so the poll leaves nothing open.
			InputLineReader in = RaceClient.openReader(Messages.imagePrefix + Messages.imageSuffix + "car1.gif");
			if (in != null)
				in.close();
			return in != null;
		});
		// toRealPath resolves the picture's path so it can be compared with link targets. Each
		// entry of /proc/self/fd (Linux) is a symbolic link to a file this process has open, and
		// none of them may be the picture.
		Path picture = new File("Cars/rouge.gif").toPath().toRealPath();
		for (File fd : new File("/proc/self/fd").listFiles())
			if (Files.isSymbolicLink(fd.toPath()))
				assertFalse("the picture is still open", picture.equals(Files.readSymbolicLink(fd.toPath())));
	}

	@Test
	public void aCopySyncedIntoQualifyingPostsItsFirstLap() throws Exception
	{
		logIn("alice", "alice-pw");
		freeGamePorts();
		assertEquals(1, client.createGame("the race", "OPEN").number);
		assertTrue(client.loadRace(0));
		try
		{
			client.trackName = "Anneau";
			// Command 3 loads the track named in trackName, and 1 means it loaded.
			assertEquals(1, client.handleCommand(3, new Object[] { "Anneau" }).number);
			CircuitGame game = gameState(client);
			game.initCells(new PersistentPair[] { new PersistentPair("alice", "Default", 0) }, null);
			game.assignNodesToUnits();
			CircuitGame.level = 0;

			// The sync of a race in qualifying, in RaceClient.writeSync's order, without the race's state.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(1L);
			out.write(new byte[] { 1, 1, 0, 0, 0, 0 });   // laps, qualifying, finished, track, label, control
			for (boolean flag : new boolean[] { false, true, true })   // pit stop, qualifying, its window shown
				out.writeBoolean(flag);
			out.writeLong(60000L);
			out.writeBoolean(false);
			NetworkStreams sync = new NetworkStreams();
			sync.setInput(0, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			// readSync applies the bytes above as if they came from the host and reports true when
			// they were read whole.
			assertTrue(client.readSync(sync, new NetworkStreams()));

			Car car = (Car)game.allUnits.elementAt(0);
			car.fewestLaps = 14;
			car.bestLapTime = 119825L;
			car.extraTime = 6;
			client.onLapFinished(car);   // posts the lap and waits for the lobby's reply
			List<String> records = new ArrayList<String>();
			// Reads the records page with both parameters set to 1. Exactly one line, naming
			// alice, shows the first lap was posted once.
			InputLineReader in = RaceClient.openReader(Messages.baseUrl + Messages.recordsPage + "?" + Messages.serverParam + "=1&" + Messages.periodParam + "=1");
			for (String line; (line = in.readLine()) != null; )
				records.add(line);
			in.close();
			assertEquals(1, records.size());
			assertTrue(records.get(0), records.get(0).contains("\talice\t"));
		}
		finally
		{
			client.leaveRace(false);
		}
	}

	@Test
	public void aJoinThatEndsBeforeItsProgressDialogShowsStillClosesIt() throws Exception
	{
		// Building the dialog starts the join to "nobody"; the sleep lets the server's refusal
		// arrive before show is ever called.
		ProgressDialog joining = new ProgressDialog(client, Messages.get("CONNECTINGTOGAMESTR"), Messages.get("WAITINTERNETMSGSTR"), 5, new Object[] { "nobody" });
		Thread.sleep(1000);   // the lobby has long answered that there is no such game
		// show runs on its own thread because it may block while the dialog is up. The 10 s join
		// then checks that it returned, meaning the earlier result closed the dialog instead of
		// leaving it open.
		Thread shown = new Thread(joining::show);
		shown.start();
		shown.join(10000);
		assertFalse("the dialog is still up", shown.isAlive());
		assertEquals(0, joining.result.number);
	}

	// ------------------------------------------------------------------ helpers

	private static CircuitGame gameState(RaceClient client) throws Exception
	{
		// Same reflective read of the private gameState field as in the record qualifying test.
		Field field = RaceClient.class.getDeclaredField("gameState");
		field.setAccessible(true);
		return (CircuitGame)field.get(client);
	}

	private static void freeGamePorts() throws IOException
	{
		// Each port is found by binding port 0, then released when the try closes so the game's
		// listeners can bind it.
		try (ServerSocket game = new ServerSocket(0); ServerSocket chat = new ServerSocket(0))
		{
			ConnectionListener.primaryPort = game.getLocalPort();
			ConnectionListener.secondaryPort = chat.getLocalPort();
		}
	}

	/** Game > Multi, typing the login and password and pressing Connect, as a person does. */
	private GameBrowserDialog logIn(String login, String password) throws Exception
	{
		SwingUtilities.invokeLater(client::showInternetGame);
		ConnectDialog dialog = waitFor(ConnectDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			dialog.loginField.setText(login);
			dialog.passwordField.setText(password);
		});
		click(button(dialog, Messages.get("CONNECTSTR")));
		waitUntil("the lobby opens", () -> client.internetUpdateThread != null);
		return RaceClient.getInternetPanel(client);
	}

	/** The server's players page, read as the lobby window reads it. */
	private static List<String> players() throws IOException
	{
		List<String> lines = new ArrayList<String>();
		InputLineReader in = RaceClient.openReader(Messages.baseUrl + Messages.playersPage);
		for (String line; (line = in.readLine()) != null; )
			lines.add(line);
		in.close();
		return lines;
	}

	/** The lobby's entry for this player, from the loaded players list (header rows first). */
	private static ListEntry player(GameBrowserDialog browser, String name)
	{
		// The second JList in the window holds the players. Its element 0 must carry code 0 for
		// the list to count as loaded, and the search starts at index 2, past the two header rows.
		ListModel players = find(browser, JList.class).get(1).getModel();
		assertEquals("the players list is loaded", "0", ((ListEntry)players.getElementAt(0)).code);
		for (int i = 2; i < players.getSize(); i++)
			if (((ListEntry)players.getElementAt(i)).label.equals(name))
				return (ListEntry)players.getElementAt(i);
		return null;
	}

	private static JTable table(Container root, String firstColumn)
	{
		for (JTable table : find(root, JTable.class))
			if (table.getColumnName(0).equals(firstColumn))
				return table;
		// An AssertionError that names the missing column makes a wrong window fail the test
		// clearly instead of with a NullPointerException.
		throw new AssertionError("no table " + firstColumn);
	}

	private static JButton button(Container root, String text)
	{
		for (JButton button : find(root, JButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	private static void click(JButton button) throws Exception
	{
		// invokeLater, so a click that opens a blocking dialog does not hold up the test thread
		// that must then find it.
		SwingUtilities.invokeLater(button::doClick);
	}

	private static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Walks the component tree depth first, in component order, so get(0) is the first match
		// in that order; a match that is itself a container is searched too.
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container)child, type));
		}
		return found;
	}

	private static <T extends Window> T waitFor(Class<T> type) throws Exception
	{
		List<T> found = new ArrayList<T>();
		waitUntil("a " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing())
					return found.add(type.cast(window));
			return false;
		});
		return found.get(0);
	}

	private static JDialog waitForDialog(String title) throws Exception
	{
		List<JDialog> found = new ArrayList<JDialog>();
		waitUntil("the dialog " + title, () -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && title.equals(((JDialog)window).getTitle()) && window.isShowing())
					return found.add((JDialog)window);
			return false;
		});
		return found.get(0);
	}

	private static void waitUntil(String what, Callable<Boolean> done) throws Exception
	{
		// Polls every 100 ms for up to 15 s. done runs before any sleep, so a condition that is
		// already true returns at once; on timeout assertFalse fails with the text of what was
		// awaited.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(100))
			assertFalse("timed out waiting for " + what, System.currentTimeMillis() > end);
	}
}
