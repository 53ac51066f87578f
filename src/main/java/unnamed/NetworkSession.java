/*
 * Runs one multiplayer session, either as the host (role 0) or as a client that joined it (role
 * 1). It holds ten seat records, the chat roster and the socket handlers, and it turns game events
 * into numbered messages. Other threads add incoming messages with queueMessage.
 * flushPendingMessages later drains them on the caller's thread, and handleMessage dispatches each
 * one by its type. The host applies each player action and relays it to the other control
 * connections when it succeeds; when it fails, the host sends its full state snapshot back to the
 * sender. A client that cannot apply a relayed action asks the host for that snapshot. Seat
 * changes on the host run under the seatsUnlocked flag, and in mode 1 a timed countdown starts the
 * race.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class NetworkSession
{
	/**
	 * Set by each constructor to the session just built; shutdown leaves it in place.
	 */
	public static NetworkSession instance = null;
	public static long startCountdownMillis = 300000L; // 5 minutes
	/**
	 * These three thresholds are offsets back from countdownEnd. checkCountdown sends at most one
	 * reminder each time the current time crosses one of them.
	 */
	public static long firstReminderMillis = 180000L; // 3 minutes before the countdown ends
	public static long secondReminderMillis = 60000L; // 1 minute before the countdown ends
	public static long finalReminderMillis = 30000L; // 30 sec before the countdown ends
	public static int defaultProxyPort = 1080;
	/**
	 * During a race, sendSync splits the snapshot into a second message once the driver count is
	 * above this number.
	 */
	public static int maxSyncPlayers = 4;
	/**
	 * Filled by queueMessage and emptied, in arrival order, by flushPendingMessages.
	 */
	private Vector pendingMessages = new Vector();
	/**
	 * Chat roster of PersistentPair entries, starting with the local preset. The host rebuilds it
	 * in writeSessionInfo from its control connections; clients replace it wholesale in
	 * readSessionInfo.
	 */
	private Vector sessionPlayers = new Vector();
	/**
	 * ServerInfo records. The host appends to it in addServer, and clients overwrite it from
	 * message type 50.
	 */
	private Vector serverList = new Vector();
	/**
	 * One record per seat, indexed 0 to 9. findFreeSlot and hasFreeSlot treat state 0 as free.
	 * carOf and findFreeSlot count states 1 and 3, and countPlayers counts only state 3.
	 */
	public Connection[] players = new Connection[10];
	private int playerCount;
	/**
	 * Recomputed by each findFreeSlot call as the number of seats in state 1 or 3.
	 */
	private int activePlayerCount;
	/**
	 * This process's own seat, or -1 while it has none. Host methods such as setReady and
	 * setLocalCar index players with it directly.
	 */
	public int localSlot = -1;
	/**
	 * Guards host seat changes. addPlayer, finishPlayerSlot and cycleSlot return false while it is
	 * cleared, and their callers spin in while loops until it is set again. Every exit path of a
	 * method that clears it sets it back to true.
	 */
	private volatile boolean seatsUnlocked = true;
	/**
	 * queueOpen, addingMessage and hasPendingMessages form the handshake between queueMessage and
	 * flushPendingMessages. Queuing is refused while a flush is draining the list.
	 */
	private boolean queueOpen = true;
	private boolean addingMessage = false;
	private boolean hasPendingMessages = false;
	public boolean initialized = false;
	/**
	 * initHost and restoreSession set 1, and beginGame sets 2. Many branches test for 2 to choose
	 * race-time handling over setup-screen handling.
	 */
	public int gameState = 0;
	public ChatPanel chatPanel = null;
	private GameSetupPanel boardPanel = null;
	public static JDialog activeDialog = null;
	public static JDialog gameDialog = null;
	/**
	 * Handlers with connectionType 0 go here and carry game messages. dataConnections holds the
	 * type 1 handlers, which carry chat text.
	 */
	public Vector serverConnections = new Vector();
	public Vector dataConnections = new Vector();
	/**
	 * 0 for the host, 1 for a client, set by the two constructors.
	 */
	public int role = -1;
	public ConnectionListener primaryListener = null;
	public ConnectionListener secondaryListener = null;
	public RaceClient mainApp = null;
	/**
	 * On the host, mode 0 seats the host at slot 0 and enables the start button from ready flags.
	 * Mode 1 uses the timed countdown and a random site.
	 */
	public int gameMode = -1;
	public boolean countdownRunning = false;
	/**
	 * Absolute end time of the countdown, in milliseconds since the epoch, and the time the last
	 * reminder went out. Both are cleared by startGame.
	 */
	private long countdownEnd = 0L;
	private long lastReminderSent = 0L;
	/**
	 * Reused for every sync. Each snapshot's syncNumber lets the two halves of a split snapshot be
	 * matched when they arrive in either order.
	 */
	private NetworkStreams primarySnapshot = new NetworkStreams();
	private NetworkStreams secondarySnapshot = new NetworkStreams();
	/**
	 * Incremented by each sendSync. The message header carries the value after the increment.
	 */
	private int syncCounter = 0;
	/**
	 * Maps a car name to a Vector of SocketHandlers waiting for that car's image. Entries are
	 * added by sendCarImage and consumed by onCarImageReady.
	 */
	private Hashtable imageWaiters = new Hashtable();
	/**
	 * Host constructor. It registers the session, puts the local preset into the roster, then runs
	 * initHost, which sets up seats, the chat panel, the setup window and the listeners.
	 */
	public NetworkSession(RaceClient app, int mode)
	{
		instance = this;
		mainApp = app;
		role = 0;
		gameMode = mode;
		sessionPlayers.addElement(RaceClient.presetCars[0]);
		initialized = initHost();
	}
	/**
	 * Client constructor. connectFromArgs reads the host address from args[1], the data port from
	 * args[2] and the control port from args[3].
	 */
	public NetworkSession(RaceClient app, String[] args)
	{
		instance = this;
		mainApp = app;
		role = 1;
		sessionPlayers.addElement(RaceClient.presetCars[0]);
		initialized = connectFromArgs(args);
	}
	/**
	 * Replaces all ten seat records with fresh ones, so any earlier seat data is lost. On the host
	 * in mode 0, the host takes slot 0 as state 3 with its own name and address; the address is
	 * null if the lookup fails.
	 */
	private void initPlayers()
	{
		for (int slot = 0; slot < 10; ++slot)
		{
			players[slot] = new Connection();
		}
		if (role == 0)
		{
			playerCount = 10;
			if (gameMode == 0)
			{
				localSlot = 0;
				players[localSlot].state = 3;
				try
				{
					players[localSlot].host = InetAddress.getLocalHost();
				}
				catch (UnknownHostException ex)
				{
					players[localSlot].host = null;
				}
				players[localSlot].label = RaceClient.presetCars[0].first;
			}
		}
	}
	/**
	 * The order matters. createGameWindow clears the chat panel and closes seats in players, so
	 * both must exist before it runs. The listeners start last. The method always reports success.
	 */
	private boolean initHost()
	{
		initPlayers();
		createChatPanel();
		createGameWindow();
		gameState = 1;
		startThreads(true);
		return true;
	}
	/**
	 * Does nothing for a host. args needs at least four entries, and a non-numeric port makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public final boolean connectFromArgs(String[] args)
	{
		if (role != 1)
		{
			return false;
		}
		initPlayers();
		createChatPanel();
		int serverPort = Integer.parseInt(args[3]);
		int dataPort = Integer.parseInt(args[2]);
		return connectToServer(args[1], serverPort, dataPort);
	}
	/**
	 * Only the control connections receive the type 3 leave message. It carries the local seat and
	 * whether this side is the host, and each handler has it queued before disconnect and
	 * interrupt. Data handlers are closed without a message. Both lists end empty.
	 */
	public final void disconnectAll()
	{
		if (serverConnections.size() > 0 || dataConnections.size() > 0)
		{
			Object[] payload = new Object[2];
			payload[0] = new Integer(localSlot);
			payload[1] = new Boolean(role == 0);
			Message msg = new Message(localSlot, 3, payload);
			for (int i = 0; i < serverConnections.size(); ++i)
			{
				SocketHandler handler = (SocketHandler)serverConnections.elementAt(i);
				handler.queueMessage(msg);
				handler.disconnect();
				handler.interrupt();
			}
			for (int i = 0; i < dataConnections.size(); ++i)
			{
				SocketHandler handler = (SocketHandler)dataConnections.elementAt(i);
				handler.disconnect();
				handler.interrupt();
			}
			serverConnections.removeAllElements();
			dataConnections.removeAllElements();
		}
	}
	/**
	 * Drops any old connections first, then opens the control socket and the data socket to the
	 * same address. Returns false if the name does not resolve or either socket fails to open.
	 */
	public final boolean connectToServer(String address, int serverPort, int dataPort)
	{
		disconnectAll();
		try
		{
			InetAddress serverAddr = InetAddress.getByName(address);
			Socket controlSocket = new Socket(serverAddr, serverPort);
			SocketHandler controlHandler = new SocketHandler(this, controlSocket, 0);
			// Listed before it starts: its first act sends the player's name through the list.
			serverConnections.add(controlHandler);
			controlHandler.start();
			Socket dataSocket = new Socket(serverAddr, dataPort);
			SocketHandler dataHandler = new SocketHandler(this, dataSocket, 1);
			dataHandler.start();
			dataConnections.add(dataHandler);
			return true;
		}
		catch (UnknownHostException ex)
		{
			return false;
		}
		catch (IOException ex)
		{
			disconnectAll(); // the control connection may be open already
			return false;
		}
	}
	public final void showConnectionLost()
	{
		showMessage("<boldSYSTEM>" + Messages.text("CONNECTIONLOSTSERVERSTR"));
	}
	/**
	 * Stops any running listeners first, so calling it twice does not leave the earlier listener
	 * threads running. The argument is not read.
	 */
	public final void startThreads(boolean state)
	{
		stopThreads();
		primaryListener = new ConnectionListener(this, ConnectionListener.primaryPort);
		primaryListener.start();
		secondaryListener = new ConnectionListener(this, ConnectionListener.secondaryPort);
		secondaryListener.start();
	}
	/**
	 * Each listener is told to stop and then interrupted. Clearing the fields is what
	 * removeConnection checks to ignore closures during shutdown.
	 */
	public final void stopThreads()
	{
		if (primaryListener != null)
		{
			primaryListener.stopListening();
			primaryListener.interrupt();
			primaryListener = null;
		}
		if (secondaryListener != null)
		{
			secondaryListener.stopListening();
			secondaryListener.interrupt();
			secondaryListener = null;
		}
	}
	/**
	 * Built once. Later calls keep the existing panel and its chat history.
	 */
	public final void createChatPanel()
	{
		if (chatPanel != null)
		{
			return;
		}
		chatPanel = new ChatPanel(sessionPlayers, RaceClient.presetCars[0]);
		chatPanel.setNetEngine(this);
	}
	/**
	 * Returns at once while a setup panel exists. Otherwise it builds the panel from mainApp's
	 * current race settings and shows it in a non-modal dialog. The dialog's close button only
	 * asks for confirmation, then calls closeDialog.
	 */
	public final void createGameWindow()
	{
		if (boardPanel != null)
		{
			return;
		}
		chatPanel.clearChat();
		boardPanel = new GameSetupPanel(this, chatPanel, RaceClient.presetCars[0], localSlot,
			mainApp.maxLaps, mainApp.trackName, mainApp.trackId, mainApp.raceMode,
			mainApp.durationIndex, mainApp.qualifTurns, mainApp.maxUsers, mainApp.configured,
			mainApp.controlMode);
		boardPanel.setSize(750, 580);
		gameDialog = new JDialog(mainApp, Messages.text("MULTISTR") + " : " + mainApp.gameName, false);
		gameDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		gameDialog.addWindowListener(new WindowAdapter()
		{
			public final void windowClosing(WindowEvent event)
			{
				int choice = JOptionPane.showConfirmDialog(RaceClient.instance, Messages.text("ABORTCURRENTSTR"),
					Messages.text("SERVERCREATESTR"), JOptionPane.YES_NO_OPTION);
				if (choice != JOptionPane.YES_OPTION)
				{
					return;
				}
				closeDialog();
			}
		});
		gameDialog.getContentPane().add("Center", boardPanel);
		gameDialog.pack();
		gameDialog.setLocation(mainApp.chatWindowPos);
		gameDialog.setVisible(true);
		chatPanel.restoreChat();
		// The host closes every seat from maxUsers up to 9. For example, maxUsers 4 closes slots 4
		// through 9 and leaves 0 through 3 open.
		if (role == 0)
		{
			for (int i = mainApp.maxUsers; i < 10; ++i)
			{
				players[i].setClosed();
			}
		}
		gameDialog.toFront();
		boardPanel.updatePlayers(players);
	}
	/**
	 * The window is torn down only if mainApp.stopSession(true) agrees. Its position is saved into
	 * chatWindowPos so the next window opens in the same place.
	 */
	public final void closeDialog()
	{
		if (mainApp != null && mainApp.stopSession(true))
		{
			if (gameDialog != null)
			{
				gameDialog.getLocation(mainApp.chatWindowPos);
				gameDialog.dispose();
				gameDialog = null;
			}
			boardPanel = null;
		}
	}
	/**
	 * Sends the seed as an 8-byte long in a type 12 message, then starts the race locally with
	 * that same seed, so every side loads the race from one value. Unlike broadcastStartGame, it
	 * also clears the countdown fields so checkCountdown stops firing.
	 */
	public final void startGame()
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		long seed = RaceClient.getSeed();
		try
		{
			out.writeLong(seed);
		}
		catch (Exception ex)
		{
			Log.logOut("oSB() f");
			return;
		}
		// broadcastExceptSender goes to the control connections; clients read the seed in
		// handleMessage case 12.
		broadcastExceptSender(new Message(localSlot, 12, rawOut));
		beginGame(seed);
		countdownRunning = false;
		countdownEnd = 0L;
		lastReminderSent = 0L;
	}
	public final void broadcastStartGame()
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		long seed = RaceClient.getSeed();
		try
		{
			out.writeLong(seed);
		}
		catch (Exception ex)
		{
			Log.logOut("oSB() f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 12, rawOut));
		beginGame(seed);
	}
	/**
	 * A client asks the host for a seat with a type 1 message. The host seats itself through
	 * addPlayer with isLocal true, retrying while the seat guard is held.
	 */
	public final void joinGame()
	{
		if (role != 0)
		{
			sendJoinRequest();
		}
		else
		{
			try
			{
				Connection conn = new Connection(InetAddress.getLocalHost(), null, RaceClient.presetCars[0].first, 0);
				while (!addPlayer(conn, true))
					;
			}
			catch (Exception ex)
			{
				Log.logOut("oJGR f");
			}
		}
	}
	/**
	 * Shared by the host's start methods, by a client's case 12 and by applyGameState. If the race
	 * fails to load, closeDialog is used to leave the session.
	 */
	private void beginGame(long seed)
	{
		gameState = 2;
		if (gameDialog != null)
		{
			gameDialog.getLocation(mainApp.chatWindowPos);
			gameDialog.dispose();
		}
		gameDialog = null;
		boardPanel = null;
		mainApp.showChat();
		if (chatPanel != null)
		{
			chatPanel.setPlayers(sessionPlayers);
		}
		// The seed is installed before loading, so the race data is produced from the shared
		// value.
		RaceClient.setSeed(seed);
		if (!mainApp.loadRaceFromServer())
		{
			closeDialog();
		}
	}
	/**
	 * Returns from a race to the setup screen. The host frees seats left in state 1 and
	 * rebroadcasts the seat list. The local seat is marked not ready, and in mode 1 the host picks
	 * a random site and announces it.
	 */
	public final void restoreSession()
	{
		gameState = 1;
		if (role == 0 && releaseDisconnectedSlots())
		{
			sendPlayerList();
		}
		mainApp.hideChatWindow();
		if (localSlot != -1)
		{
			setReady(false);
		}
		createGameWindow();
		if (chatPanel != null)
		{
			chatPanel.setPlayers(sessionPlayers);
		}
		if (boardPanel != null)
		{
			boardPanel.updatePlayers(players);
			if (role == 0 && gameMode == 1)
			{
				String randomSite = boardPanel.pickRandomSite();
				mainApp.setTrackName(randomSite);
				sendCircuitName();
			}
		}
	}
	/**
	 * Resets every seat in state 1 and returns true if at least one was reset. A client always
	 * gets false.
	 */
	public final boolean releaseDisconnectedSlots()
	{
		if (role != 0)
		{
			return false;
		}
		boolean released = false;
		for (int i = 0; i < 10; ++i)
		{
			if (players[i].state == 1)
			{
				players[i].reset();
				released = true;
			}
		}
		return released;
	}
	/**
	 * The listeners are stopped before the sockets close, so the removeConnection calls caused by
	 * the closing sockets return early. players and mainApp are null afterwards, so methods that
	 * use them must not run on this session again.
	 */
	public final void shutdown()
	{
		stopThreads();
		disconnectAll();
		Log.logOut("C C");
		mainApp.hideChatWindow();
		if (gameDialog != null)
		{
			gameDialog.getLocation(mainApp.chatWindowPos);
			gameDialog.dispose();
			gameDialog = null;
		}
		if (boardPanel != null)
		{
			boardPanel = null;
		}
		if (chatPanel != null)
		{
			chatPanel = null;
		}
		players = null;
		mainApp = null;
	}
	/**
	 * Sorts a new handler by its connectionType: 0 goes to the control list and anything else to
	 * the data list.
	 */
	public final void addConnection(SocketHandler handler)
	{
		if (handler.connectionType == 0)
		{
			serverConnections.add(handler);
		}
		else
		{
			dataConnections.add(handler);
		}
	}
	/**
	 * On the host, a closed control connection is matched to a seat by the handler's player name.
	 * During a race, the car goes to the computer and the seat is reopened with its label kept,
	 * which lets rejoinPlayer find it by name later. Before the race, the seat is freed. Either
	 * way, the roster is rebroadcast. A client shows the connection-lost message instead.
	 */
	public final void removeConnection(SocketHandler handler)
	{
		if (handler.connectionType == 0)
		{
			serverConnections.remove(handler);
			if (role == 0)
			{
				// shutdown's first act, stopThreads, cleared primaryListener: a connection that closes
				// after that does not act on the session.
				if (primaryListener == null)
				{
					return;
				}
				if (players != null)
				{
					String playerLabel = handler.playerInfo.first;
					int foundIndex = -1;
					for (int i = 0; i < players.length; ++i)
					{
						if (players[i].label.compareTo(playerLabel) == 0)
						{
							foundIndex = i;
							break;
						}
					}
					if (foundIndex != -1)
					{
						if (gameState == 2)
						{
							showMessage("<boldSYSTEM>" + playerLabel + Messages.text("HASDISCONNECTEDSTR"));
							mainApp.handToComputer(carOf(foundIndex));
							players[foundIndex].setOpen(players[foundIndex].label);
							playerCount--;
							findFreeSlot();
							sendPlayerList();
						}
						else
						{
							while (!finishPlayerSlot(foundIndex))
								;
						}
					}
				}
				sendSessionState();
			}
			else
			{
				showConnectionLost();
			}
		}
		else
		{
			dataConnections.remove(handler);
		}
	}
	/**
	 * Synchronized with the lock taken in flushPendingMessages. Returns false, without storing the
	 * message, while a flush is draining, so the caller must retry or drop it.
	 */
	public final synchronized boolean queueMessage(Message msg)
	{
		if (queueOpen && !addingMessage)
		{
			addingMessage = true;
			pendingMessages.addElement(msg);
			hasPendingMessages = true;
			addingMessage = false;
			return true;
		}
		return false;
	}
	/**
	 * Meant to be polled. Worked example with end time T: at T-170000 the 3-minute branch fires
	 * because lastReminderSent is older than T-180000, and it records T-170000. It stays quiet
	 * until T-60000 is passed, for example at T-50000, then until T-30000 is passed. After T it
	 * starts the game.
	 */
	public final void checkCountdown()
	{
		if (gameState != 1 || !countdownRunning)
		{
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (currentTime > countdownEnd)
		{
			startGame();
			return;
		}
		if (currentTime > countdownEnd - firstReminderMillis)
		{
			if (currentTime > countdownEnd - secondReminderMillis)
			{
				if (currentTime > countdownEnd - finalReminderMillis)
				{
					if (lastReminderSent < countdownEnd - finalReminderMillis)
					{
						sendCountdownReminder(currentTime);
					}
				}
				else if (lastReminderSent < countdownEnd - secondReminderMillis)
				{
					sendCountdownReminder(currentTime);
				}
			}
			else if (lastReminderSent < countdownEnd - firstReminderMillis)
			{
				sendCountdownReminder(currentTime);
			}
		}
	}
	/**
	 * Remaining seconds are truncated; for example, 170500 ms left reads as 170. The text is shown
	 * locally and also sent as chat through handleChatCommand.
	 */
	public final void sendCountdownReminder(long time)
	{
		lastReminderSent = time;
		int betweenSeconds = (int)((countdownEnd - time) / 1000L);
		String timeMsg = "<boldSYSTEM>" + Messages.text("GAMEWILLSTARSTR") + " " + String.valueOf(betweenSeconds);
		showMessage(timeMsg);
		handleChatCommand(timeMsg);
	}
	/**
	 * Returns false when nothing is queued or when queueMessage is adding a message right now.
	 * While the queue is closed, queueMessage refuses new messages, so clearing the list after the
	 * loop cannot discard one that was never handled.
	 */
	public final boolean flushPendingMessages()
	{
		if (!hasPendingMessages || addingMessage)
		{
			return false;
		}
		synchronized (this) // a message being queued now is listed before the loop starts
		{
			queueOpen = false;
		}
		for (int i = 0; i < pendingMessages.size(); ++i)
		{
			handleMessage((Message)pendingMessages.elementAt(i));
		}
		pendingMessages.removeAllElements();
		hasPendingMessages = false;
		queueOpen = true;
		return true;
	}
	/**
	 * Most payloads are DataInputStream fields read in the same order the sender wrote them. A
	 * read failure logs and drops the message. Host-only types break at once on a client, and
	 * client-only types break at once on the host.
	 */
	private void handleMessage(Message msg)
	{
		switch (msg.type)
		{
		// Chat text. A line containing ">/" may be a slash command for handleSyncCommand. The host
		// relays chat over the data connections to everyone except the sender.
		case 0:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			String text = readString(input);
			showMessage(text);
			if (text.indexOf(">/") != -1)
			{
				handleSyncCommand(msg, text);
			}
			if (role == 0)
			{
				broadcastToOthers(msg);
			}
			break;
		}
		// Join request. conn.target is set to the sending socket so addPlayer can reply on it with
		// type 6 or type 8.
		case 1:
		{
			if (role != 0)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			Connection conn = new Connection();
			try
			{
				conn.read(input);
			}
			catch (Exception ex)
			{
				Log.logOut("utr ADDPLAYERMSG");
				return;
			}
			conn.target = msg.connection;
			while (!addPlayer(conn, false))
				;
			break;
		}
		// Leave notice from disconnectAll. Slot -1 means the sender had no seat. A client only
		// reacts when the leaver was the host.
		case 3:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int leavingSlot = 0;
			boolean isHost = false;
			try
			{
				leavingSlot = input.readInt();
				isHost = input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("utr REMOVEPLAYERMSG");
				return;
			}
			if (leavingSlot == -1)
			{
				break;
			}
			if (role == 0)
			{
				// Valid seats are 0 through 9 inclusive; anything outside is logged and the
				// message is dropped.
				if (!inRange(leavingSlot, 0, 9))
				{
					Log.logOut("REMOVEPLAYERMSG PlayerNum not valid " + String.valueOf(leavingSlot));
					return;
				}
				if (gameState == 2)
				{
					showMessage("<boldSYSTEM>" + msg.connection.playerInfo.first + Messages.text("HASLEFTSTR"));
					mainApp.handToComputer(carOf(leavingSlot));
					players[leavingSlot].setOpen(players[leavingSlot].label);
					playerCount--;
					findFreeSlot();
					sendPlayerList();
				}
				else
				{
					while (!finishPlayerSlot(leavingSlot))
						;
				}
			}
			else if (isHost)
			{
				showConnectionLost();
			}
			break;
		}
		// Sent by a client once its socket is ready. The host records the player's name on the
		// handler, sends game settings and the roster, and, during a race, reseats the player or
		// marks them as a spectator through rejoinPlayer.
		case 10:
		{
			if (role != 0)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			Connection conn = new Connection();
			try
			{
				conn.read(input);
			}
			catch (Exception ex)
			{
				Log.logOut("utr CN");
				return;
			}
			msg.connection.playerInfo.first = conn.label;
			conn.target = msg.connection;
			sendGameSettings(msg.connection);
			sendSessionState();
			rejoinPlayer(conn);
			break;
		}
		// Ready flag for the sending seat. updateStartState recomputes whether the start button or
		// the countdown applies, and the new flags are rebroadcast.
		case 5:
		{
			if (role != 0)
			{
				break;
			}
			if (!inRange(msg.clientId, 0, 9))
			{
				Log.logOut("CHECKSTATEMSG PlayerNum not valid " + String.valueOf(msg.clientId));
				return;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			boolean readyFlag = false;
			try
			{
				readyFlag = input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("CHECKSTATEMSG");
				return;
			}
			players[msg.clientId].ready = readyFlag;
			updateStartState();
			if (boardPanel != null)
			{
				boardPanel.setReady(msg.clientId, readyFlag);
			}
			sendPlayerList();
			break;
		}
		// A client reported that it lacks the selected circuit, so the host frees that client's
		// seat.
		case 36:
		{
			if (role == 0 && msg.clientId != -1 && inRange(msg.clientId, 0, 9))
			{
				showMessage("System!:" + players[msg.clientId].label + " doesn't have the selected circuit");
				releasePlayerSlot(msg.clientId);
			}
			break;
		}
		// Car choice for the sending seat. If the host's panel does not know the car, it asks the
		// sender for the image; otherwise it rebroadcasts the seat list straight away.
		case 23:
		{
			if (role != 0)
			{
				break;
			}
			if (!inRange(msg.clientId, 0, 9))
			{
				Log.logOut("CS PN nv " + String.valueOf(msg.clientId));
				return;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			String carName = null;
			try
			{
				carName = readString(input);
			}
			catch (Exception ex)
			{
				Log.logOut("SC");
				return;
			}
			if (carName != null && boardPanel != null)
			{
				players[msg.clientId].carName = carName;
				if (boardPanel.hasCar(carName))
				{
					sendPlayerList();
				}
				else if (msg.connection != null)
				{
					requestCarImage(msg.connection, carName);
				}
				boardPanel.setPlayerCar(msg.clientId, carName);
			}
			break;
		}
		// The host removed this client from its seat. The int payload is read but not used.
		case 6:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				input.readInt();
				JOptionPane.showMessageDialog(mainApp, "You have been fired by host.", "Rejected", JOptionPane.WARNING_MESSAGE);
			}
			catch (Exception ex)
			{
				Log.logOut("utr PLAYERLISTMSG");
				return;
			}
			mainApp.leaveSeat(carOf(localSlot));
			localSlot = -1;
			if (boardPanel != null)
			{
				boardPanel.onSeatChanged(localSlot);
			}
			break;
		}
		// Full seat list from the host. Seat 0's target is set to the host's socket.
		case 7:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			if (!readPlayers(input))
			{
				return;
			}
			players[0].target = msg.connection;
			if (boardPanel != null)
			{
				boardPanel.updatePlayers(players);
			}
			break;
		}
		// Seat index the host assigned after a join request; -1 means none was free.
		case 8:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				localSlot = input.readInt();
				if (localSlot == -1)
				{
					JOptionPane.showMessageDialog(mainApp, "No slot available for connection. Spectate or try again.", "Connect", JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (Exception ex)
			{
				Log.logOut("utr PLAYERLISTMSG");
				return;
			}
			if (boardPanel != null)
			{
				boardPanel.onSeatChanged(localSlot);
			}
			break;
		}
		// Game state change from the host; -1 is ignored.
		case 9:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int stateValue = 0;
			try
			{
				stateValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr GS");
				return;
			}
			if (stateValue != -1)
			{
				applyGameState(stateValue);
			}
			break;
		}
		case 11:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			if (!readSessionInfo(input))
			{
				return;
			}
			if (chatPanel != null)
			{
				chatPanel.setPlayers(sessionPlayers);
			}
			break;
		}
		// Race start with the host's seed.
		case 12:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			long seed = 0L;
			try
			{
				seed = input.readLong();
			}
			catch (Exception ex)
			{
				Log.logOut("utr STARTGAMEMSG");
				return;
			}
			beginGame(seed);
			break;
		}
		// First of the checked actions. The same shape is used for types 20, 21, 26, 27, 29, 35,
		// 37, 44 and 45: mainApp applies the action for msg.clientId and returns whether it
		// succeeded. On success the host relays it; on failure the host sends the sender a full
		// snapshot. A client whose apply fails asks for a snapshot.
		case 13:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int settingValue = 0;
			try
			{
				settingValue = input.readInt();
			}
			catch (Exception ex)
			{
				break;
			}
			boolean result = mainApp.requestSwap(msg.clientId, settingValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 14:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			receiveSync(input);
			break;
		}
		// Snapshot request from a client. The flag says whether both sides should print the sync
		// result in chat.
		case 15:
		{
			if (role != 0)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			boolean announce = false;
			try
			{
				announce = input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("SYNCREQUESTMSG");
				return;
			}
			sendSync(msg.connection, announce);
			break;
		}
		case 16:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int turnValue = 0;
			try
			{
				turnValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SNT");
				return;
			}
			if (turnValue != -1)
			{
				setTurnOption(turnValue);
			}
			break;
		}
		// A client's payload carries a seat index and then a state value. The host's payload
		// carries only the state, so the host derives the seat and re-sends both fields.
		case 19:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int slotIndex = -1;
			int stateValue = 0;
			try
			{
				if (role == 1)
				{
					slotIndex = input.readInt();
				}
				stateValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("PLAYERSTATEMSG fails");
				return;
			}
			if (role == 0)
			{
				// index 0 is the host itself
				int senderIndex = serverConnections.indexOf(msg.connection) + 1;
				if (senderIndex != 0)
				{
					ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(rawOut);
					try
					{
						out.writeInt(senderIndex);
						out.writeInt(stateValue);
					}
					catch (Exception ex)
					{
						Log.logOut("PLAYERSTATEMSG failed to send");
						return;
					}
					broadcastExceptSender(new Message(localSlot, 19, rawOut));
				}
				if (chatPanel != null && senderIndex != 0)
				{
					chatPanel.updatePlayerState(senderIndex, stateValue);
				}
			}
			else if (chatPanel != null && slotIndex != -1)
			{
				chatPanel.updatePlayerState(slotIndex, stateValue);
			}
			break;
		}
		// The Bonus is read from the stream before the boolean, matching the order the sender
		// wrote them.
		case 20:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			Bonus bonus = new Bonus(input);
			boolean isPlus = false;
			try
			{
				isPlus = input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("SPM fails");
				return;
			}
			boolean result = mainApp.setOption(msg.clientId, bonus, isPlus);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 21:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int driveValue = 0;
			try
			{
				driveValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("USEBREAKMSG fails");
				return;
			}
			boolean result = mainApp.useBrake(msg.clientId, driveValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 22:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			String carName = null;
			try
			{
				carName = readString(input);
			}
			catch (Exception ex)
			{
				Log.logOut("CARIMGREQUESTMSG");
				return;
			}
			if (carName != null)
			{
				sendCarImage(msg.connection, carName);
			}
			break;
		}
		case 24:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			receiveCarImage(input);
			break;
		}
		case 25:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			String circuitName = null;
			try
			{
				circuitName = readString(input);
			}
			catch (Exception ex)
			{
				Log.logOut("utr SS");
				return;
			}
			if (circuitName != null)
			{
				setCircuit(circuitName);
			}
			break;
		}
		case 26:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int aspireValue = 0;
			try
			{
				aspireValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("DONOTASPIREMSG fails");
				return;
			}
			boolean result = mainApp.declineSlipstream(msg.clientId, aspireValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 27:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int carIndex = 0;
			try
			{
				carIndex = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("SETCARCONFIGMSG fails");
				return;
			}
			// Here the int comes first and the Bonus after it.
			Bonus bonus = new Bonus(input);
			boolean result = mainApp.setCarOption(msg.clientId, carIndex, bonus);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		// Types 28, 30, 38 and 48 are applied without a success check; the host relays them
		// unconditionally.
		case 28:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int gearValue = 0;
			int pedalValue = 0;
			try
			{
				gearValue = input.readInt();
				pedalValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("SELECTPNEUMSG fails");
				return;
			}
			mainApp.updateSetting(msg.clientId, gearValue, pedalValue);
			if (role == 0)
			{
				broadcastExceptSender(msg);
			}
			break;
		}
		case 29:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int gearValue = 0;
			try
			{
				gearValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("SELECTGEARMSG fails");
				return;
			}
			boolean result = mainApp.selectGear(msg.clientId, gearValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 30:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int carValue = 0;
			int tireValue = 0;
			try
			{
				carValue = input.readInt();
				tireValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("SETCARREADYMSG fails");
				return;
			}
			mainApp.setCarReady(msg.clientId, carValue, tireValue);
			if (role == 0)
			{
				broadcastExceptSender(msg);
			}
			break;
		}
		// Clients adopt the host's seed before stopRace, so what follows uses the same random
		// sequence.
		case 31:
		{
			if (role == 1)
			{
				ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
				DataInputStream input = new DataInputStream(rawIn);
				long sessionSeed = 0L;
				try
				{
					sessionSeed = input.readLong();
				}
				catch (Exception ex)
				{
					Log.logOut("utr PRERACESTARTMSG");
					return;
				}
				RaceClient.setSeed(sessionSeed);
				mainApp.stopRace(true);
			}
			break;
		}
		case 32:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int weatherValue = 0;
			try
			{
				weatherValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SW");
				return;
			}
			setWeatherOption(weatherValue);
			break;
		}
		case 33:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int driverValue = 0;
			try
			{
				driverValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr QUALIFSTARTMSG");
				return;
			}
			// The host relays before applying locally, the reverse of most other actions.
			if (role == 0)
			{
				broadcastExceptSender(msg);
			}
			mainApp.selectDriver(msg.clientId, driverValue);
			break;
		}
		case 34:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int qualifValue = 0;
			try
			{
				qualifValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SQ");
				return;
			}
			setQualifOption(qualifValue);
			break;
		}
		case 35:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int gearValue = 0;
			try
			{
				gearValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("LOOKGEARMSG fails");
				return;
			}
			boolean result = mainApp.previewGear(msg.clientId, gearValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 37:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int stageValue = 0;
			int cardtypeValue = 0;
			boolean isAll = false;
			try
			{
				stageValue = input.readInt();
				cardtypeValue = input.readInt();
				isAll = input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("SELECTPITMINIMSG fails");
				return;
			}
			boolean result = mainApp.setFlag(msg.clientId, stageValue, cardtypeValue, isAll);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 38:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int lapValue = 0;
			try
			{
				lapValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("CNE : TQM f");
				return;
			}
			TimingRecord timing = new TimingRecord(input);
			mainApp.applyTiming(msg.clientId, lapValue, timing);
			if (role == 0)
			{
				broadcastExceptSender(msg);
			}
			break;
		}
		case 39:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int qualifTempsValue = 0;
			try
			{
				qualifTempsValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SQTV");
				return;
			}
			setQualifTempsOption(qualifTempsValue);
			break;
		}
		// Qualifying end: every side installs the sent seed, then finishes qualifying.
		case 40:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			long qualifSeed = 0L;
			try
			{
				qualifSeed = input.readLong();
			}
			catch (Exception ex)
			{
				Log.logOut("utr QUALIFSESSIONENDMSG");
				return;
			}
			RaceClient.setSeed(qualifSeed);
			mainApp.finishQualifying();
			break;
		}
		case 41:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			readGameSettings(input);
			break;
		}
		// Seat reassignment after a reconnect, sent by rejoinPlayer or the /restore command. A
		// valid seat is taken back in the race, and a snapshot is requested to catch up.
		case 42:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				localSlot = input.readInt();
				if (localSlot == -1)
				{
					JOptionPane.showMessageDialog(mainApp, "No slot available for connection. Spectate or try again.", "Connect", JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (Exception ex)
			{
				Log.logOut("utr RESETSLOTIDMSG");
				return;
			}
			if (boardPanel != null)
			{
				boardPanel.onSeatChanged(localSlot);
			}
			if (localSlot != -1)
			{
				mainApp.takeSeat(RaceClient.presetCars[0].first);
			}
			showMessage("<boldSYSTEM>" + Messages.text("PLAYERRECONNECTEDSTR"));
			sendSyncRequest(false);
			break;
		}
		// The host found no seat for this player during a race, so the client watches and asks for
		// a snapshot.
		case 43:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("utr ISSPECTATORMSG");
				return;
			}
			showMessage("<boldSYSTEM>" + Messages.text("GAMESTARTEDSTR"));
			sendSyncRequest(false);
			break;
		}
		case 44:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int consoValue = 0;
			try
			{
				consoValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("USECONSOMSG fails");
				return;
			}
			boolean result = mainApp.useFuel(msg.clientId, consoValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 45:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int engineValue = 0;
			try
			{
				engineValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("USEMOTEURMSG fails");
				return;
			}
			boolean result = mainApp.useEngine(msg.clientId, engineValue);
			if (role == 0)
			{
				if (result)
				{
					broadcastExceptSender(msg);
				}
				else
				{
					sendSync(msg.connection, false);
				}
			}
			else if (!result)
			{
				sendSyncRequest(false);
			}
			break;
		}
		case 46:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int ruleTypeValue = 0;
			try
			{
				ruleTypeValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SRT");
				return;
			}
			setRuleTypeOption(ruleTypeValue);
			break;
		}
		case 47:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			receiveSyncSecondPart(input);
			break;
		}
		case 48:
		{
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int settingsValue = 0;
			int carbuffer = 0;
			try
			{
				settingsValue = input.readInt();
				carbuffer = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("SELECTPNEUMSG fails");
				return;
			}
			mainApp.applySetting(msg.clientId, settingsValue, carbuffer);
			if (role == 0)
			{
				broadcastExceptSender(msg);
			}
			break;
		}
		case 49:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			int qualifTurnsValue = 0;
			try
			{
				qualifTurnsValue = input.readInt();
			}
			catch (Exception ex)
			{
				Log.logOut("utr SQTV");
				return;
			}
			setQualifTurnsOption(qualifTurnsValue);
			break;
		}
		case 50:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			if (!readServerList(input))
			{
				return;
			}
			break;
		}
		case 51:
		{
			if (role != 1)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("utr TTS");
				return;
			}
			break;
		}
		case 52:
		{
			if (role != 0)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				input.readBoolean();
			}
			catch (Exception ex)
			{
				Log.logOut("utr UTS");
				return;
			}
			break;
		}
		// A player offers to serve. The record combines the sender's name with the host and ports
		// it sent, and ConnectionProbe checks it on its own thread.
		case 53:
		{
			if (role != 0)
			{
				break;
			}
			ByteArrayInputStream rawIn = new ByteArrayInputStream(msg.data);
			DataInputStream input = new DataInputStream(rawIn);
			try
			{
				String serverHost = readString(input);
				int primaryPort = input.readInt();
				int secondaryPort = input.readInt();
				ServerInfo record = new ServerInfo(msg.connection.playerInfo.first, serverHost, primaryPort, secondaryPort);
				ConnectionProbe probe = new ConnectionProbe(this, record);
				probe.start();
			}
			catch (Exception ex)
			{
				Log.logOut("utr UTS");
				return;
			}
			break;
		}
		}
	}
	/**
	 * Only the host answers: a client's "/sync" chat line gets an announced snapshot sent back to
	 * that client.
	 */
	private void handleSyncCommand(Message msg, String text)
	{
		if (text.indexOf(">/sync") != -1)
		{
			if (role != 0)
			{
				return;
			}
			sendSync(msg.connection, true);
		}
	}
	/**
	 * Part 1 layout is boolean announce, int part count (1 or 2), int sync number, then the
	 * writeState body. Part 2 layout is boolean announce, int sync number, then what
	 * mainApp.writeSync puts in the secondary stream. For example, with syncCounter 4, setOutput
	 * gets 4, the header carries 5, and the field ends at 5.
	 */
	public final void sendSync(SocketHandler target, boolean announce)
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawData = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(rawData);
		ByteArrayOutputStream rawData2 = new ByteArrayOutputStream();
		DataOutputStream dataOut2 = new DataOutputStream(rawData2);
		primarySnapshot.setOutput(syncCounter, dataOut);
		secondarySnapshot.setOutput(syncCounter, dataOut2);
		syncCounter++;
		try
		{
			primarySnapshot.output.writeBoolean(announce);
			// large games split the snapshot into two messages
			if (gameState == 2 && mainApp.getDriverCount() > maxSyncPlayers)
			{
				primarySnapshot.output.writeInt(2);
				primarySnapshot.output.writeInt(syncCounter);
				secondarySnapshot.output.writeBoolean(announce);
				secondarySnapshot.output.writeInt(syncCounter);
			}
			else
			{
				primarySnapshot.output.writeInt(1);
				primarySnapshot.output.writeInt(syncCounter);
			}
		}
		catch (Exception ex)
		{
			Log.logOut("SSDT f");
			return;
		}
		// Type 47 follows only when secondarySnapshot.ready is set. If writeState fails, nothing
		// is sent.
		if (writeState(primarySnapshot, secondarySnapshot))
		{
			target.queueMessage(new Message(localSlot, 14, rawData));
			if (secondarySnapshot.ready)
			{
				target.queueMessage(new Message(localSlot, 47, rawData2));
			}
			if (announce)
			{
				showMessage("Sync sent");
			}
			return;
		}
		if (announce)
		{
			showMessage("Failed sync");
		}
	}
	/**
	 * Reads the part 1 header. A single-part sync is applied at once. For a split sync, part 1 is
	 * kept until the matching part 2 has arrived, and it is applied when the sync numbers match. A
	 * part 1 older than the stored part 2 is dropped.
	 */
	private void receiveSync(DataInputStream input)
	{
		if (role == 0)
		{
			return;
		}
		boolean announce = false;
		int partCount = 0;
		int syncNumber = 0;
		try
		{
			announce = input.readBoolean();
			partCount = input.readInt();
			syncNumber = input.readInt();
		}
		catch (Exception ex)
		{
			Log.logOut("SSD f");
			return;
		}
		boolean syncComplete = false;
		if (partCount == 1)
		{
			primarySnapshot.setInput(syncNumber, input);
			secondarySnapshot.ready = false;
			syncComplete = true;
		}
		else
		{
			// Part 2 for this number has not arrived yet. Keep this part 1 unless a newer one is
			// already held, and wait for receiveSyncSecondPart to complete the pair.
			if (secondarySnapshot.syncNumber < syncNumber)
			{
				if (primarySnapshot.syncNumber < syncNumber)
				{
					primarySnapshot.setInput(syncNumber, input);
				}
				return;
			}
			if (secondarySnapshot.syncNumber == syncNumber)
			{
				primarySnapshot.setInput(syncNumber, input);
				syncComplete = true;
			}
		}
		if (syncComplete)
		{
			boolean result = readState(primarySnapshot, secondarySnapshot);
			// A snapshot can put the client into state 1 without a setup window, so the window is
			// built here.
			if (gameState == 1 && boardPanel == null)
			{
				createGameWindow();
				boardPanel.updatePlayers(players);
			}
			if (chatPanel != null)
			{
				chatPanel.setPlayers(sessionPlayers);
			}
			if (announce)
			{
				if (result)
				{
					showMessage("Sync received");
				}
				else
				{
					showMessage("Bad Sync received");
				}
			}
		}
	}
	/**
	 * Mirror of receiveSync for type 47. Worked example: part 2 of sync 5 arrives first and is
	 * stored. When part 1 of sync 5 arrives, receiveSync sees equal numbers and applies both. If
	 * part 1 came first, this method finds the match and applies.
	 */
	private void receiveSyncSecondPart(DataInputStream input)
	{
		if (role == 0)
		{
			return;
		}
		boolean announce = false;
		int syncNumber = 0;
		try
		{
			announce = input.readBoolean();
			syncNumber = input.readInt();
		}
		catch (Exception ex)
		{
			Log.logOut("SSD f");
			return;
		}
		if (primarySnapshot.syncNumber < syncNumber)
		{
			if (secondarySnapshot.syncNumber < syncNumber)
			{
				secondarySnapshot.setInput(syncNumber, input);
			}
			return;
		}
		if (primarySnapshot.syncNumber == syncNumber)
		{
			secondarySnapshot.setInput(syncNumber, input);
			boolean result = readState(primarySnapshot, secondarySnapshot);
			if (gameState == 1 && boardPanel == null)
			{
				createGameWindow();
				boardPanel.updatePlayers(players);
			}
			if (chatPanel != null)
			{
				chatPanel.setPlayers(sessionPlayers);
			}
			if (announce)
			{
				if (result)
				{
					showMessage("Sync received");
				}
				else
				{
					showMessage("Bad Sync received");
				}
			}
		}
	}
	/**
	 * Body layout is game state as a byte, the seats, then the roster. During a race, mainApp adds
	 * the race data to either stream. readState must read fields in exactly this order.
	 */
	public final boolean writeState(NetworkStreams primary, NetworkStreams secondary)
	{
		try
		{
			primary.output.writeByte(gameState);
			writePlayers(primary.output);
			writeSessionInfo(primary.output);
			if (gameState == 2 && !mainApp.writeSync(primary, secondary))
			{
				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("wSD f");
			return false;
		}
	}
	/**
	 * gameState is overwritten directly from the stream, without the window handling done by
	 * applyGameState. The return value only reflects the race data, and only when the new state is
	 * 2.
	 */
	public final boolean readState(NetworkStreams primary, NetworkStreams secondary)
	{
		boolean hasData = true;
		try
		{
			gameState = primary.input.readByte();
			readPlayers(primary.input);
			readSessionInfo(primary.input);
			if (gameState == 2)
			{
				hasData = mainApp.readSync(primary, secondary);
			}
			return hasData;
		}
		catch (Exception ex)
		{
			Log.logOut("rSD f");
			return false;
		}
	}
	/**
	 * The image name received becomes part of an image URL. An icon whose height reads -1 is
	 * treated as not loaded and dropped. When cached, the car joins the setup panel; the host also
	 * rebroadcasts the seats. A client in a race without a panel passes the car name to
	 * setDriverName.
	 */
	private void receiveCarImage(DataInputStream input)
	{
		String carName = null;
		String imageName = null;
		try
		{
			carName = readString(input);
			imageName = readString(input);
			URL imageUrl;
			if ((imageUrl = RaceClient.makeUrl(Messages.imagePrefix + Messages.imageSuffix + imageName)) == null)
			{
				Log.logError("SCID failed");
				return;
			}
			NamedImageIcon carImage = new NamedImageIcon(imageUrl, carName);
			if (carImage.getIconHeight() == -1)
			{
				return;
			}
			carImage.description = imageName;
			GameResources.cacheCar(carImage);
		}
		catch (Exception ex)
		{
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.addCar(carName);
			if (role == 0)
			{
				sendPlayerList();
			}
			else
			{
				boardPanel.updatePlayers(players);
			}
		}
		else if (gameState == 2 && role == 1)
		{
			mainApp.setDriverName(carName);
		}
	}
	/**
	 * Sends over control connections only, skipping the handler the message arrived on, so a
	 * relayed message is not echoed back to its sender.
	 */
	public final void broadcastExceptSender(Message msg)
	{
		for (int i = 0; i < serverConnections.size(); ++i)
		{
			SocketHandler handler = (SocketHandler)serverConnections.elementAt(i);
			if (handler != msg.connection)
			{
				handler.queueMessage(msg);
			}
		}
	}
	/**
	 * On the host, "/remove", "/sync" and "/restore" in the text are carried out before the text
	 * itself goes out as type 0 chat. Clients only send the chat. The text goes over the data
	 * connections.
	 */
	public final void handleChatCommand(String text)
	{
		if (role == 0)
		{
			if (text.indexOf(">/remove") != -1)
			{
				// Splits on single spaces, and the second token is the player name. For example,
				// text ending ">/remove Bob" gives "Bob", so names containing spaces cannot be
				// matched.
				String[] parts = text.split(" ");
				if (parts.length == 1)
				{
					showMessage(Messages.text("SPECIFYPLAYERNAMESTR"));
				}
				else
				{
					String playerName = parts[1];
					int foundIndex = -1;
					// Unlike the other commands, this loop keeps the last seat whose label matches
					// rather than the first.
					for (int i = 0; i < players.length; ++i)
					{
						if (players[i].label.compareTo(playerName) == 0)
						{
							foundIndex = i;
						}
					}
					if (foundIndex == -1)
					{
						showMessage(Messages.text("PLAYERNOTFOUNDSTR") + " " + playerName);
					}
					else
					{
						// Only status 0 leads to removal. Statuses 1, 2 and 3 each show a reason,
						// and any other value does nothing.
						int removeState = mainApp.getDriverStatus(carOf(foundIndex));
						if (removeState == 2)
						{
							showMessage(Messages.text("TOOEARLYSTR"));
						}
						else if (removeState == 3)
						{
							showMessage(Messages.text("BADSTATESTR"));
						}
						else if (removeState == 1)
						{
							showMessage(Messages.text("NOTPLAYERTURNSTR"));
						}
						else if (removeState == 0)
						{
							int choice = JOptionPane.showConfirmDialog(RaceClient.instance,
								Messages.text("REMOVEPLAYERSTR") + playerName + " ?", Messages.text("REMOVEPLAYERSTR"), JOptionPane.YES_NO_OPTION);
							if (choice != JOptionPane.YES_OPTION)
							{
								showMessage(Messages.text("ABORTEDSTR"));
								return;
							}
							ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(rawOut);
							try
							{
								out.writeInt(1);
							}
							catch (Exception ex)
							{
								Log.logOut("CPSS f");
								showMessage(Messages.text("ABORTEDSTR"));
								return;
							}
							Message msg = new Message(localSlot, 6, rawOut);
							// The removed player gets type 6. Their car goes to the computer, and
							// the seat reopens with the name kept so that player can be reseated
							// later.
							players[foundIndex].target.queueMessage(msg);
							mainApp.handToComputer(carOf(foundIndex));
							players[foundIndex].setOpen(playerName);
							playerCount--;
							findFreeSlot();
							sendPlayerList();
						}
					}
				}
			}
			else if (text.indexOf(">/sync") != -1)
			{
				String[] parts = text.split(" ");
				if (parts.length != 1)
				{
					String playerName = parts[1];
					int foundIndex = -1;
					for (int i = 0; i < players.length; ++i)
					{
						if (players[i].label.compareTo(playerName) == 0)
						{
							foundIndex = i;
							break;
						}
					}
					// The host cannot target its own seat.
					if (foundIndex != -1 && foundIndex != localSlot)
					{
						// A snapshot is sent only when the driver state is 0. State 3 shows a
						// message, and other states do nothing.
						int syncState = mainApp.getDriverState(carOf(foundIndex));
						if (syncState == 3)
						{
							showMessage(Messages.text("BADSTATESTR"));
						}
						else if (syncState == 0)
						{
							sendSync(players[foundIndex].target, true);
						}
					}
					else
					{
						showMessage(Messages.text("PLAYERNOTFOUNDSTR") + " " + playerName);
					}
				}
				else
				{
					showMessage(Messages.text("SPECIFYPLAYERNAMESTR"));
				}
			}
			else if (text.indexOf(">/restore") != -1)
			{
				String[] parts = text.split(" ");
				if (parts.length != 1)
				{
					String playerName = parts[1];
					int foundIndex = -1;
					for (int i = 0; i < players.length; ++i)
					{
						if (players[i].label.compareTo(playerName) == 0)
						{
							foundIndex = i;
							break;
						}
					}
					// Needs both a seat with that label and a connected control handler with that
					// player name. The seat is marked state 3, pointed at that handler and
					// reseated in the race, and the handler receives its index in a type 42
					// message.
					if (foundIndex != -1 && foundIndex != localSlot)
					{
						SocketHandler match = null;
						for (int i = 0; i < serverConnections.size(); ++i)
						{
							SocketHandler handler = (SocketHandler)serverConnections.elementAt(i);
							if (handler.playerInfo.first.compareTo(playerName) == 0)
							{
								match = handler;
								break;
							}
						}
						if (match == null)
						{
							showMessage(Messages.text("PLAYERNOTFOUNDSTR") + " " + playerName);
						}
						else
						{
							seatsUnlocked = false;
							players[foundIndex].state = 3;
							players[foundIndex].target = match;
							mainApp.seatRemotePlayer(players[foundIndex].label);
							ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(rawOut);
							try
							{
								out.writeInt(foundIndex);
							}
							catch (Exception ex)
							{
								Log.logOut("RP f");
								seatsUnlocked = true;
								return;
							}
							Message msg = new Message(localSlot, 42, rawOut);
							players[foundIndex].target.queueMessage(msg);
							sendPlayerList();
							if (boardPanel != null)
							{
								boardPanel.updatePlayers(players);
							}
							seatsUnlocked = true;
						}
					}
					else
					{
						showMessage(Messages.text("PLAYERNOTFOUNDSTR") + " " + playerName);
					}
				}
				else
				{
					showMessage(Messages.text("SPECIFYPLAYERNAMESTR"));
				}
			}
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		writeString(out, text);
		Message msg = new Message(localSlot, 0, rawOut);
		for (int i = 0; i < dataConnections.size(); ++i)
		{
			SocketHandler handler = (SocketHandler)dataConnections.elementAt(i);
			if (handler != msg.connection)
			{
				handler.queueMessage(msg);
			}
		}
	}
	/**
	 * Relays over the data connections, skipping the one the message came from.
	 */
	public final void broadcastToOthers(Message msg)
	{
		for (int i = 0; i < dataConnections.size(); ++i)
		{
			SocketHandler handler = (SocketHandler)dataConnections.elementAt(i);
			if (handler != msg.connection)
			{
				handler.queueMessage(msg);
			}
		}
	}
	/**
	 * Host only. The whole seat array goes out as type 7 and the host's own panel is refreshed.
	 */
	private void sendPlayerList()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		if (!writePlayers(new DataOutputStream(rawOut)))
		{
			return;
		}
		broadcastExceptSender(new Message(localSlot, 7, rawOut));
		if (boardPanel != null)
		{
			boardPanel.updatePlayers(players);
		}
	}
	/**
	 * A byte with the array length (10), then each seat in its own encoding.
	 */
	private boolean writePlayers(DataOutputStream out)
	{
		try
		{
			out.writeByte(players.length);
			for (int i = 0; i < players.length; ++i)
			{
				players[i].write(out);
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("wSD f");
			return false;
		}
	}
	/**
	 * Reads the sent count of seats into the existing records in order, replacing their contents.
	 */
	private boolean readPlayers(DataInputStream input)
	{
		try
		{
			byte count = input.readByte();
			for (int i = 0; i < count; ++i)
			{
				players[i].read(input);
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("rSD f");
			return false;
		}
	}
	/**
	 * Host only. Rebuilding the roster may disconnect duplicate handlers before the type 11
	 * message goes out.
	 */
	private void sendSessionState()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		if (!writeSessionInfo(new DataOutputStream(rawOut)))
		{
			return;
		}
		broadcastExceptSender(new Message(localSlot, 11, rawOut));
		if (chatPanel != null)
		{
			chatPanel.setPlayers(sessionPlayers);
		}
	}
	/**
	 * A count byte and then each record. A null target broadcasts to every control connection.
	 */
	private void sendServerList(SocketHandler target)
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		int count = serverList.size();
		try
		{
			out.writeByte(count);
		}
		catch (Exception ex)
		{
			return;
		}
		for (int i = 0; i < count; ++i)
		{
			ServerInfo record = (ServerInfo)serverList.elementAt(i);
			record.write(out);
		}
		Message msg = new Message(localSlot, 50, rawOut);
		if (target == null)
		{
			broadcastExceptSender(msg);
			return;
		}
		target.queueMessage(msg);
	}
	/**
	 * Walks the connections from last to first. Any connection whose name matches an already kept
	 * name (other than "No Name") is disconnected and removed. Worked example: connections [A, B,
	 * A2 named "A"]. A2 is kept, then B, then the first A is dropped, so the later connection
	 * wins. Inserting at the front keeps connection order, and the local entry goes first, giving
	 * [local, B, A2].
	 */
	private boolean writeSessionInfo(DataOutputStream out)
	{
		if (role != 0)
		{
			return false;
		}
		try
		{
			Vector uniquePlayers = new Vector();
			// drop connections whose player name is already listed
			for (int i = serverConnections.size() - 1; i >= 0; --i)
			{
				SocketHandler handler = (SocketHandler)serverConnections.elementAt(i);
				PersistentPair info = handler.playerInfo;
				boolean duplicate = false;
				for (int k = 0; k < uniquePlayers.size(); ++k)
				{
					PersistentPair other = (PersistentPair)uniquePlayers.elementAt(k);
					if (other.first.compareTo("No Name") != 0 && info.first.compareTo(other.first) == 0)
					{
						duplicate = true;
						break;
					}
				}
				if (duplicate)
				{
					handler.disconnect();
					handler.interrupt();
					serverConnections.removeElementAt(i);
				}
				else
				{
					try
					{
						uniquePlayers.insertElementAt(info, 0);
					}
					catch (Exception ex)
					{
					}
				}
			}
			try
			{
				uniquePlayers.insertElementAt(RaceClient.presetCars[0], 0);
			}
			catch (Exception ex)
			{
			}
			sessionPlayers.removeAllElements();
			sessionPlayers.addAll(uniquePlayers);
			// Wire layout is a count byte, then per entry a status byte and two strings in
			// writeString form.
			out.writeByte(sessionPlayers.size());
			for (int i = 0; i < sessionPlayers.size(); ++i)
			{
				PersistentPair info = (PersistentPair)sessionPlayers.elementAt(i);
				out.writeByte(info.status);
				writeString(out, info.first);
				writeString(out, info.second);
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("SCCL f");
			return false;
		}
	}
	/**
	 * The roster is cleared first, so a failed read leaves it partly filled.
	 */
	private boolean readSessionInfo(DataInputStream input)
	{
		try
		{
			sessionPlayers.removeAllElements();
			byte count = input.readByte();
			for (int i = 0; i < count; ++i)
			{
				byte status = input.readByte();
				String first = readString(input);
				String second = readString(input);
				PersistentPair info = new PersistentPair(first, second, status);
				sessionPlayers.addElement(info);
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("rCCL f");
			return false;
		}
	}
	private boolean readServerList(DataInputStream input)
	{
		try
		{
			serverList.removeAllElements();
			byte count = input.readByte();
			for (int i = 0; i < count; ++i)
			{
				ServerInfo record = new ServerInfo(input);
				serverList.addElement(record);
			}
			return true;
		}
		catch (Exception ex)
		{
			Log.logOut("rSIL f");
			return false;
		}
	}
	/**
	 * Returns the first roster name that starts with the prefix, or null if none does. An empty
	 * prefix matches the first entry.
	 */
	public final String completePlayerName(String prefix)
	{
		for (int i = 0; i < sessionPlayers.size(); ++i)
		{
			PersistentPair info = (PersistentPair)sessionPlayers.elementAt(i);
			if (info.first.startsWith(prefix))
			{
				return info.first;
			}
		}
		return null;
	}
	/**
	 * Client only. Sends a type 10 record with the local address and name; onSocketReady triggers
	 * it.
	 */
	private void sendClientName()
	{
		if (role == 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			Connection conn = new Connection(InetAddress.getLocalHost(), null, RaceClient.presetCars[0].first, 0);
			conn.write(out);
		}
		catch (Exception ex)
		{
			Log.logOut("SMCN f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 10, rawOut));
	}
	/**
	 * Every setting is written as a single byte, so each value must fit in one. readByte returns
	 * the signed result, so 200 would come back as -56. readGameSettings must read fields in this
	 * order. The message goes to the control connections through broadcastExceptSender.
	 */
	private void sendGameSettings(SocketHandler target)
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeByte(mainApp.authToken);
			writePlayers(out);
			out.writeByte(mainApp.maxLaps);
			writeString(out, mainApp.trackName);
			out.writeByte(mainApp.trackId);
			out.writeByte(mainApp.raceMode);
			out.writeByte(mainApp.durationIndex);
			out.writeByte(mainApp.qualifTurns);
			out.writeByte(mainApp.controlMode);
			out.writeByte(gameState);
		}
		catch (Exception ex)
		{
			Log.logOut("SSCM f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 41, rawOut));
	}
	/**
	 * Applies the host's settings and state. If the panel lacks the host's circuit, the client
	 * sends type 36, which makes the host free its seat, and marks itself unseated.
	 */
	private void readGameSettings(DataInputStream input)
	{
		if (role != 1)
		{
			return;
		}
		byte state;
		try
		{
			mainApp.authToken = input.readByte();
			readPlayers(input);
			mainApp.maxLaps = input.readByte();
			mainApp.setTrackName(readString(input));
			mainApp.trackId = input.readByte();
			mainApp.raceMode = input.readByte();
			mainApp.durationIndex = input.readByte();
			mainApp.qualifTurns = input.readByte();
			mainApp.controlMode = input.readByte();
			state = input.readByte();
		}
		catch (Exception ex)
		{
			Log.logOut("rSCM f");
			return;
		}
		applyGameState(state);
		if (boardPanel != null)
		{
			boardPanel.showTurnOption(mainApp.maxLaps);
			boardPanel.showWeatherOption(mainApp.trackId);
			boardPanel.showQualifOption(mainApp.raceMode);
			boardPanel.showQualifTempsOption(mainApp.durationIndex);
			boardPanel.showQualifTurnsOption(mainApp.qualifTurns);
			boardPanel.showRuleTypeOption(mainApp.controlMode);
			if (!boardPanel.setSiteName(mainApp.trackName))
			{
				showMessage(Messages.text("CIRCUITMISSSTR"));
				ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(rawOut);
				try
				{
					out.writeInt(0);
				}
				catch (Exception ex)
				{
					Log.logOut("SS f");
					return;
				}
				broadcastExceptSender(new Message(localSlot, 36, rawOut));
				localSlot = -1;
				boardPanel.onSeatChanged(localSlot);
			}
		}
	}
	/**
	 * Each setup option has its own host-only sender that writes mainApp's value as one int: laps
	 * type 16, trackId 32, raceMode 34, durationIndex 39, qualifTurns 49, controlMode 46.
	 */
	private void sendTurnOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.maxLaps);
		}
		catch (Exception ex)
		{
			Log.logOut("SNT f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 16, rawOut));
	}
	/**
	 * Clients take this seed, then stop the race (case 31).
	 */
	public final void sendPreRaceStart()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		long seed = RaceClient.getSeed();
		try
		{
			out.writeLong(seed);
		}
		catch (Exception ex)
		{
			Log.logOut("SPRS f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 31, rawOut));
	}
	public final void sendQualifSessionEnd()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		long seed = RaceClient.getSeed();
		try
		{
			out.writeLong(seed);
		}
		catch (Exception ex)
		{
			Log.logOut("SQSE f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 40, rawOut));
	}
	/**
	 * Carries the given clientId as the sender instead of localSlot, and has no role check, so
	 * either side may send it.
	 */
	public final void sendQualifStart(int clientId, int value)
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(value);
		}
		catch (Exception ex)
		{
			Log.logOut("SQS f");
			return;
		}
		broadcastExceptSender(new Message(clientId, 33, rawOut));
	}
	private void sendCircuitName()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			writeString(out, mainApp.trackName);
		}
		catch (Exception ex)
		{
			Log.logOut("SSN f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 25, rawOut));
	}
	private void sendWeatherOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.trackId);
		}
		catch (Exception ex)
		{
			Log.logOut("SW f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 32, rawOut));
	}
	private void sendQualifOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.raceMode);
		}
		catch (Exception ex)
		{
			Log.logOut("SQ f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 34, rawOut));
	}
	private void sendQualifTempsOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.durationIndex);
		}
		catch (Exception ex)
		{
			Log.logOut("SQTV f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 39, rawOut));
	}
	private void sendQualifTurnsOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.qualifTurns);
		}
		catch (Exception ex)
		{
			Log.logOut("SQNTV f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 49, rawOut));
	}
	private void sendRuleTypeOption()
	{
		if (role != 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeInt(mainApp.controlMode);
		}
		catch (Exception ex)
		{
			Log.logOut("SQTV f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 46, rawOut));
	}
	/**
	 * Client only. The host answers type 1 through addPlayer.
	 */
	private void sendJoinRequest()
	{
		if (role == 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			Connection conn = new Connection(InetAddress.getLocalHost(), null, RaceClient.presetCars[0].first, 0);
			conn.write(out);
		}
		catch (Exception ex)
		{
			Log.logOut("SJGR f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 1, rawOut));
	}
	/**
	 * Called once the image is available. It records the image name and sends a type 24 reply to
	 * every handler waiting for this car, then forgets them. Synchronized with sendCarImage so a
	 * waiter cannot be added between the send and the removal.
	 */
	public final synchronized void onCarImageReady(String carName, String imageName)
	{
		NamedImageIcon carImage;
		if ((carImage = GameResources.loadCar(carName, false)) == null)
		{
			return;
		}
		carImage.description = imageName;
		try
		{
			ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(rawOut);
			writeString(out, carName);
			writeString(out, imageName);
			Message msg = new Message(localSlot, 24, rawOut);
			Vector waiters;
			if ((waiters = (Vector)imageWaiters.get(carName)) != null)
			{
				for (int i = 0; i < waiters.size(); ++i)
				{
					SocketHandler handler = (SocketHandler)waiters.elementAt(i);
					handler.queueMessage(msg);
				}
				waiters.removeAllElements();
				imageWaiters.remove(carName);
			}
		}
		catch (Exception ex)
		{
			Log.logOut("SCI :", ex);
		}
	}
	/**
	 * Replies at once when the car's image name is known. Otherwise the requester is stored as a
	 * waiter, and mainApp.sendCarImage is asked only by the first waiter for that car; a handler
	 * already waiting is not added twice. A host that has no such car asks the seat owning it
	 * instead.
	 */
	public final synchronized void sendCarImage(SocketHandler target, String carName)
	{
		NamedImageIcon carImage;
		if ((carImage = GameResources.loadCar(carName, false)) == null)
		{
			if (role == 0)
			{
				requestCarImageFromOwner(carName);
			}
			return;
		}
		if (carImage.description != null)
		{
			try
			{
				ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(rawOut);
				writeString(out, carName);
				writeString(out, carImage.description);
				target.queueMessage(new Message(localSlot, 24, rawOut));
				return;
			}
			catch (Exception ex)
			{
				Log.logOut("SCI :", ex);
				return;
			}
		}
		// image not loaded yet: remember who asked for it
		synchronized (imageWaiters)
		{
			Vector waiters;
			if ((waiters = (Vector)imageWaiters.get(carName)) == null)
			{
				Vector newWaiters = new Vector();
				newWaiters.addElement(target);
				imageWaiters.put(carName, newWaiters);
				mainApp.sendCarImage(carName);
			}
			else if (!waiters.contains(target))
			{
				waiters.addElement(target);
			}
		}
	}
	/**
	 * Type 22 to one handler, or to all control connections when target is null.
	 */
	public final void requestCarImage(SocketHandler target, String carName)
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			writeString(out, carName);
		}
		catch (Exception ex)
		{
			Log.logOut("SCIR f");
			return;
		}
		Message msg = new Message(localSlot, 22, rawOut);
		if (target != null)
		{
			target.queueMessage(msg);
			return;
		}
		broadcastExceptSender(msg);
	}
	/**
	 * The host asks only the first seat whose chosen car matches; nothing is sent if that seat has
	 * no target. A client sends to its control connections.
	 */
	public final void requestCarImageFromOwner(String carName)
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			writeString(out, carName);
		}
		catch (Exception ex)
		{
			Log.logOut("SCIR f");
			return;
		}
		Message msg = new Message(localSlot, 22, rawOut);
		if (role == 0)
		{
			for (int i = 0; i < 10; ++i)
			{
				if (players[i].carName.compareTo(carName) == 0)
				{
					if (players[i].target != null)
					{
						players[i].target.queueMessage(msg);
					}
					break;
				}
			}
			return;
		}
		broadcastExceptSender(msg);
	}
	/**
	 * Client only. Asks the host for a snapshot with type 15.
	 */
	public final void sendSyncRequest(boolean announce)
	{
		if (role == 0)
		{
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeBoolean(announce);
		}
		catch (Exception ex)
		{
			Log.logOut("SSR f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 15, rawOut));
	}
	/**
	 * Host only. The new record is broadcast with the whole list and announced in local and remote
	 * chat.
	 */
	public final void addServer(ServerInfo record)
	{
		if (role != 0)
		{
			return;
		}
		serverList.addElement(record);
		sendServerList(null);
		String text = "<boldSYSTEM>" + record.name + " " + Messages.text("CANSERVESTR");
		showMessage(text);
		handleChatCommand(text);
	}
	/**
	 * Returns false only when the caller is not the host or the seat guard is held; callers loop
	 * on that. A returning name takes back its earlier non-free seat, otherwise the lowest free
	 * seat is used. When there is no seat, a remote player gets type 6 and the result is still
	 * true.
	 */
	public final boolean addPlayer(Connection conn, boolean isLocal)
	{
		int slot = -1;
		if (role == 0 && seatsUnlocked)
		{
			seatsUnlocked = false;
			boolean known = false;
			for (int i = 0; i < 10; ++i)
			{
				if (players[i].state != 0 && conn.label.compareTo(players[i].label) == 0)
				{
					known = true;
					slot = i;
					break;
				}
			}
			if (!known)
			{
				slot = findFreeSlot();
			}
			if (slot == -1)
			{
				if (!isLocal)
				{
					ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(rawOut);
					try
					{
						out.writeInt(1);
					}
					catch (Exception ex)
					{
						Log.logOut("APTS f");
						seatsUnlocked = true;
						return true;
					}
					Message msg = new Message(localSlot, 6, rawOut);
					conn.target.queueMessage(msg);
				}
				seatsUnlocked = true;
				return true;
			}
			// A remote player learns its index through type 8; the local host records it as
			// localSlot.
			players[slot].copyFrom(conn);
			if (!isLocal)
			{
				ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(rawOut);
				try
				{
					out.writeInt(slot);
				}
				catch (Exception ex)
				{
					Log.logOut("APTS f");
					seatsUnlocked = true;
					return true;
				}
				Message msg = new Message(localSlot, 8, rawOut);
				conn.target.queueMessage(msg);
			}
			else
			{
				localSlot = slot;
				if (boardPanel != null)
				{
					boardPanel.onSeatChanged(localSlot);
				}
			}
			updateStartState();
			sendPlayerList();
			if (boardPanel != null)
			{
				boardPanel.updatePlayers(players);
			}
			seatsUnlocked = true;
			return true;
		}
		return false;
	}
	/**
	 * Only during a race. A seat that still carries the player's name is refilled, seated in the
	 * race and announced with type 42. With no such seat, the player gets type 43 and watches.
	 */
	private void rejoinPlayer(Connection conn)
	{
		if (role != 0)
		{
			return;
		}
		if (gameState == 2)
		{
			int slot = -1;
			for (int i = 0; i < 10; ++i)
			{
				if (players[i].label.compareTo(conn.label) == 0)
				{
					slot = i;
					break;
				}
			}
			if (slot != -1)
			{
				seatsUnlocked = false;
				players[slot].copyFrom(conn);
				mainApp.seatRemotePlayer(conn.label);
				ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(rawOut);
				try
				{
					out.writeInt(slot);
				}
				catch (Exception ex)
				{
					Log.logOut("APTSIN f");
					seatsUnlocked = true;
					return;
				}
				Message msg = new Message(localSlot, 42, rawOut);
				conn.target.queueMessage(msg);
				sendPlayerList();
				if (boardPanel != null)
				{
					boardPanel.updatePlayers(players);
				}
				seatsUnlocked = true;
				return;
			}
			ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(rawOut);
			try
			{
				out.writeBoolean(true);
			}
			catch (Exception ex)
			{
				Log.logOut("APTSIN f");
				return;
			}
			Message msg = new Message(localSlot, 43, rawOut);
			conn.target.queueMessage(msg);
		}
	}
	/**
	 * Returns false while the guard is held. Only a state 3 seat is reset; other states just
	 * refresh the panel.
	 */
	public final boolean finishPlayerSlot(int slot)
	{
		if (role == 0 && seatsUnlocked)
		{
			seatsUnlocked = false;
			if (players[slot].state == 3)
			{
				players[slot].reset();
				updateStartState();
				sendPlayerList();
			}
			if (boardPanel != null)
			{
				boardPanel.updatePlayers(players);
			}
			seatsUnlocked = true;
			return true;
		}
		return false;
	}
	/**
	 * Cycles the seat by its current state. State 0 and state 1 call setClosed; state 0 also
	 * decrements playerCount. State 2 calls reset and increments it. For state 3, after
	 * confirmation, a remote player gets type 6 or the host unseats itself, then the seat is
	 * reset. Declining still returns true.
	 */
	public final boolean cycleSlot(int slot)
	{
		if (role != 0 || !seatsUnlocked)
		{
			return false;
		}
		seatsUnlocked = false;
		switch (players[slot].state)
		{
		case 0:
			players[slot].setClosed();
			playerCount--;
			findFreeSlot();
			break;
		case 1:
			players[slot].setClosed();
			findFreeSlot();
			break;
		case 2:
			players[slot].reset();
			playerCount++;
			break;
		case 3:
		{
			int choice = JOptionPane.showConfirmDialog(RaceClient.instance,
				Messages.text("REMOVEPLAYERSTR") + players[slot].label + " ?", Messages.text("REMOVEPLAYERSTR"), JOptionPane.YES_NO_OPTION);
			if (choice != JOptionPane.YES_OPTION)
			{
				seatsUnlocked = true;
				return true;
			}
			if (slot != localSlot)
			{
				ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(rawOut);
				try
				{
					out.writeInt(1);
				}
				catch (Exception ex)
				{
					Log.logOut("CPSS f");
					seatsUnlocked = true;
					return true;
				}
				Message msg = new Message(localSlot, 6, rawOut);
				players[slot].target.queueMessage(msg);
			}
			else
			{
				localSlot = -1;
				if (boardPanel != null)
				{
					boardPanel.onSeatChanged(localSlot);
				}
			}
			players[slot].reset();
			break;
		}
		default:
			break;
		}
		sendPlayerList();
		updateStartState();
		seatsUnlocked = true;
		return true;
	}
	/**
	 * Slot -1 is ignored. When the guard is held, the call does nothing and is not retried.
	 */
	public final void releasePlayerSlot(int slot)
	{
		if (slot == -1)
		{
			return;
		}
		if (role != 0 || !seatsUnlocked)
		{
			return;
		}
		seatsUnlocked = false;
		if (players[slot].state == 3)
		{
			players[slot].reset();
		}
		sendPlayerList();
		updateStartState();
		seatsUnlocked = true;
	}
	/**
	 * A host in mode 1 always reports no free seat.
	 */
	public final boolean hasFreeSlot()
	{
		if (role == 0 && gameMode == 1)
		{
			return false;
		}
		for (int i = 0; i < 10; ++i)
		{
			if (players[i].state == 0)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the lowest seat in state 0 and recounts active seats on the way. Worked example:
	 * states [3, 1, 0, 0, ...] return 2 and set activePlayerCount to 2. Clients get -1.
	 */
	private int findFreeSlot()
	{
		if (role != 0)
		{
			return -1;
		}
		int freeSlot = -1;
		activePlayerCount = 0;
		for (int i = 0; i < 10; ++i)
		{
			if (freeSlot == -1 && players[i].state == 0)
			{
				freeSlot = i;
			}
			if (players[i].state == 3 || players[i].state == 1)
			{
				activePlayerCount++;
			}
		}
		return freeSlot;
	}
	// The race's car of a seat: CircuitGame.initSessionCells numbers the local seat and the seats
	// of kind 1 and 3 in seat order and skips the others.
	private int carOf(int slot)
	{
		// Worked example: localSlot 0, seat 1 in state 3, seat 2 in state 0, seat 3 in state 1.
		// carOf(3) counts seats 0 and 1 and skips 2, giving car 2.
		int car = 0;
		for (int i = 0; i < slot; ++i)
		{
			if (i == localSlot || players[i].state == 1 || players[i].state == 3)
			{
				car++;
			}
		}
		return car;
	}
	public final int countPlayers()
	{
		int count = 0;
		for (int i = 0; i < 10; ++i)
		{
			if (players[i].state == 3)
			{
				count++;
			}
		}
		return count;
	}
	/**
	 * In mode 0, start is enabled only when all ten seat records have ready set and at least one
	 * seat is in state 3. In mode 1, fewer than two seated players stops the countdown. Otherwise
	 * a five-minute countdown starts if none is running, and the remaining time is announced; at
	 * start this reads 300.
	 */
	private void updateStartState()
	{
		if (gameMode == 0)
		{
			boolean allReady = true;
			boolean anyPlayer = false;
			for (int i = 0; i < 10; ++i)
			{
				if (players[i].state == 3)
				{
					anyPlayer = true;
				}
				if (!players[i].ready)
				{
					allReady = false;
					break;
				}
			}
			boolean canStart = anyPlayer & allReady;
			if (boardPanel != null)
			{
				boardPanel.startButton.setEnabled(canStart);
			}
			return;
		}
		if (gameMode == 1)
		{
			int playerTotal = 0;
			for (int i = 0; i < 10; ++i)
			{
				if (players[i].state == 3)
				{
					playerTotal++;
				}
			}
			if (playerTotal < 2)
			{
				countdownRunning = false;
				String text = "<boldSYSTEM>" + Messages.text("STARTWHEN2PLAYERSTR");
				showMessage(text);
				handleChatCommand(text);
				return;
			}
			long currentTime = System.currentTimeMillis();
			if (!countdownRunning)
			{
				countdownRunning = true;
				countdownEnd = currentTime + startCountdownMillis;
			}
			sendCountdownReminder(currentTime);
		}
	}
	/**
	 * The option setters share one shape. The host stores the value on mainApp and broadcasts it;
	 * a client stores it and shows it on its panel if one exists.
	 */
	public final void setTurnOption(int value)
	{
		mainApp.maxLaps = value;
		if (role == 0)
		{
			sendTurnOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showTurnOption(value);
		}
	}
	/**
	 * Host only, and boardPanel must exist. It marks the setup as not configured and locks the
	 * controls.
	 */
	public final void disableControls()
	{
		if (role == 0)
		{
			mainApp.configured = false;
			mainApp.authToken = 2;
			boardPanel.setControlsEnabled(false);
		}
	}
	/**
	 * If the panel cannot select the site, the same lock-out as disableControls applies and
	 * nothing is sent.
	 */
	public final void changeCircuit(String name)
	{
		if (role != 0 || boardPanel == null)
		{
			return;
		}
		if (!boardPanel.selectSite(name))
		{
			mainApp.configured = false;
			mainApp.authToken = 2;
			boardPanel.setControlsEnabled(false);
			return;
		}
		mainApp.setTrackName(name);
		sendCircuitName();
	}
	/**
	 * The track name is stored first. A client whose panel lacks the site sends type 36 and gives
	 * up its seat, the same as readGameSettings does.
	 */
	public final void setCircuit(String name)
	{
		mainApp.setTrackName(name);
		if (role == 0)
		{
			sendCircuitName();
			return;
		}
		if (boardPanel != null && !boardPanel.setSiteName(name))
		{
			showMessage(Messages.text("CIRCUITMISSSTR"));
			ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(rawOut);
			try
			{
				out.writeInt(0);
			}
			catch (Exception ex)
			{
				Log.logOut("SS f");
				return;
			}
			broadcastExceptSender(new Message(localSlot, 36, rawOut));
			localSlot = -1;
			boardPanel.onSeatChanged(localSlot);
		}
	}
	public final void setWeatherOption(int value)
	{
		mainApp.trackId = value;
		if (role == 0)
		{
			sendWeatherOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showWeatherOption(value);
		}
	}
	public final void setQualifOption(int value)
	{
		mainApp.raceMode = value;
		if (role == 0)
		{
			sendQualifOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showQualifOption(value);
		}
	}
	public final void setQualifTempsOption(int value)
	{
		mainApp.durationIndex = value;
		if (role == 0)
		{
			sendQualifTempsOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showQualifTempsOption(value);
		}
	}
	public final void setQualifTurnsOption(int value)
	{
		mainApp.qualifTurns = value;
		if (role == 0)
		{
			sendQualifTurnsOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showQualifTurnsOption(value);
		}
	}
	public final void setRuleTypeOption(int value)
	{
		mainApp.controlMode = value;
		if (role == 0)
		{
			sendRuleTypeOption();
			return;
		}
		if (boardPanel != null)
		{
			boardPanel.showRuleTypeOption(value);
		}
	}
	/**
	 * The host uses localSlot directly, so it must be seated. A client sends its flag as type 5.
	 */
	public final void setReady(boolean ready)
	{
		if (role == 0)
		{
			players[localSlot].ready = ready;
			sendPlayerList();
			updateStartState();
			return;
		}
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			out.writeBoolean(ready);
		}
		catch (Exception ex)
		{
			Log.logOut("SRS f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 5, rawOut));
	}
	/**
	 * The host updates its own seat, so localSlot must be valid. A client sends the name as type
	 * 23 for the host to apply.
	 */
	public final void setLocalCar(String carName)
	{
		if (role == 0)
		{
			players[localSlot].carName = carName;
			sendPlayerList();
		}
		else
		{
			ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(rawOut);
			try
			{
				writeString(out, carName);
			}
			catch (Exception ex)
			{
				Log.logOut("SSC f");
				return;
			}
			broadcastExceptSender(new Message(localSlot, 23, rawOut));
		}
	}
	public final void setPlayerCar(int slot, String carName)
	{
		if (role != 0)
		{
			return;
		}
		players[slot].carName = carName;
		sendPlayerList();
	}
	/**
	 * The host prefixes seat 0 so that clients read a seat index and then a state in case 19.
	 * Clients send only the state and the host works out their seat.
	 */
	public final void sendPlayerState()
	{
		ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rawOut);
		try
		{
			if (role == 0)
			{
				out.writeInt(0);
			}
			out.writeInt(RaceClient.presetCars[0].status);
		}
		catch (Exception ex)
		{
			Log.logOut("STPS f");
			return;
		}
		broadcastExceptSender(new Message(localSlot, 19, rawOut));
	}
	/**
	 * Client only, and a repeat of the current state is ignored. State 2 starts the race with a
	 * zero seed and then requests a snapshot to get the real race data.
	 */
	private void applyGameState(int state)
	{
		if (role == 0 || gameState == state)
		{
			return;
		}
		gameState = state;
		switch (gameState)
		{
		case 1:
			createGameWindow();
			if (boardPanel != null)
			{
				boardPanel.updatePlayers(players);
			}
			break;
		case 2:
			mainApp.showChat();
			beginGame(0L);
			sendSyncRequest(false);
			break;
		}
	}
	public final void onSocketReady(SocketHandler handler)
	{
		if (role == 1)
		{
			sendClientName();
		}
	}
	/**
	 * Writes the byte length as an int, then the bytes in the platform default charset. For
	 * example, a three-byte name writes 3 and then those three bytes. A null text throws inside
	 * the try and is only logged.
	 */
	public static final void writeString(DataOutputStream out, String text)
	{
		try
		{
			byte[] bytes = text.getBytes();
			int len = bytes.length;
			out.writeInt(len);
			if (len > 0)
			{
				out.write(bytes, 0, len);
			}
		}
		catch (Exception ex)
		{
			Log.logOut("wS f");
		}
	}
	/**
	 * Length 0 gives an empty string, and a negative length or an exception gives null, so callers
	 * must handle null. Reads in chunks of up to 4096 bytes; for example, 10000 bytes arrive as
	 * 4096, 4096 and 1808. If the stream ends early, the shorter text is returned.
	 */
	public static final String readString(DataInputStream input)
	{
		try
		{
			int len = 0;
			if ((len = input.readInt()) == 0)
			{
				return new String("");
			}
			if (len < 0)
			{
				Log.logOut("rS f");
				return null;
			}
			int chunkSize = Math.min(len, 4096);
			ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			int remaining = len;
			while (remaining > 0)
			{
				int count = input.read(chunk, 0, Math.min(remaining, chunkSize));
				if (count <= 0)
				{
					break;
				}
				collected.write(chunk, 0, count);
				remaining -= count;
			}
			return new String(collected.toByteArray());
		}
		catch (Exception ex)
		{
			Log.logOut("rS f");
			return null;
		}
	}
	/**
	 * Sets the JVM-wide SOCKS proxy properties, so every later socket in the process is affected.
	 * With useAuth, a default Authenticator supplies the user name and password; disabling clears
	 * the host property and the Authenticator.
	 */
	public static final void setProxy(boolean enable, String host, int port, boolean useAuth, String user, String pass)
	{
		if (enable)
		{
			System.setProperty("proxySet", "true");
			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", Integer.toString(port));
			// Java's SOCKS client asks the default Authenticator for the user and password.
			Authenticator.setDefault(!useAuth ? null : new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(user, pass.toCharArray());
				}
			});
		}
		else
		{
			System.setProperty("proxySet", "false");
			System.clearProperty("socksProxyHost");
			Authenticator.setDefault(null);
		}
	}
	/**
	 * Both bounds are inclusive: inRange(9, 0, 9) is true and inRange(10, 0, 9) is false.
	 */
	public static final boolean inRange(int value, int min, int max)
	{
		if (value < min || value > max)
		{
			return false;
		}
		return true;
	}
	/**
	 * Appends to the chat panel when one exists. Any shown dialog that is not active is switched
	 * to modal and straight back. A sound plays when the main window is not showing, which needs
	 * RaceClient.instance to be set.
	 */
	public final void showMessage(String text)
	{
		if (chatPanel != null)
		{
			chatPanel.appendLine(text);
		}
		if (gameDialog != null && !gameDialog.isActive())
		{
			gameDialog.setModal(true);
			gameDialog.setModal(false);
		}
		if (activeDialog != null && !activeDialog.isActive())
		{
			activeDialog.setModal(true);
			activeDialog.setModal(false);
		}
		if (!RaceClient.instance.isShowing())
		{
			GameResources.playSound(GameResources.CALL_SND);
		}
	}
}
