/*
 * Main window of the racing client. It builds the menus and the map view, loads and saves the
 * settings file, and drives two background threads. UpdateThread calls refreshGame through the
 * static instance about every 20 ms. InternetUpdateThread sends periodic status reports to the web
 * server and, on its own thread, sends FormattedMessages that other methods queue, then dispatches
 * each reply line by prefix. Race setup always runs resetRaceState, then confirmLoadProject, then
 * cell creation, then finishRaceSetup, which either starts the race through beginRace or opens a
 * qualifying dialog. The busy flag pauses refreshGame and network-triggered actions while state is
 * rebuilt, and writeSync and readSync must exchange fields in the same order.
 */
package unnamed;

import java.awt.CheckboxMenuItem;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * One frame owns the whole client session. It listens to its own keys, window events, resizes and
 * menu items, so every user command ends up in one of its handler methods.
 */
public final class RaceClient
  extends JFrame
  implements KeyListener, ActionListener, WindowListener, WindowStateListener, ComponentListener, ItemListener
{
  /**
   * Set in the constructor and cleared in exitApp. Both background threads reach the frame only
   * through this field, and each ends its loop on a pass where it finds the field null.
   */
  public static RaceClient instance = null;

  /**
   * Calls refreshGame about every 20 ms, without holding any lock. The loop ends when requestStop
   * clears running or when the static instance becomes null.
   */
  private class UpdateThread extends Thread {
    private boolean running;
    /**
     * False only while refreshGame is running. requestStop returns it, so a caller can tell
     * whether a refresh was still in progress when the stop was asked for.
     */
    private boolean idle = true;

    UpdateThread() {
      super("CUpdateThread");
    }

    @Override
    public final void run() {
      // running is set here at the start of run, so the loop flag belongs to the thread once it
      // has started.
      this.running = true;
      while (this.running) {
        try {
          this.idle = false;
          // When the frame has gone, the loop ends at the check after this pass instead of
          // refreshing again.
          if (RaceClient.instance != null) {
            RaceClient.refreshGameStatic(RaceClient.instance);
          } else {
            this.running = false;
          }
          this.idle = true;
          // After a stop request the thread skips the final sleep, so it ends right after the
          // current refresh.
          if (this.running) {
            Thread.sleep(20L);
          }
        } catch (InterruptedException exception) {
        }
      }
    }

    /**
     * Only clears the flag; the current pass still finishes. exitApp also calls interrupt, which
     * cuts a pending 20 ms sleep short. The swallowed InterruptedException then lets the loop
     * check running again.
     */
    public final boolean requestStop() {
      this.running = false;
      return this.idle;
    }
  }

  /**
   * A checkbox item that carries a fixed command word. It registers the outer frame as its
   * listener, and itemStateChanged then branches on that word rather than on the visible label,
   * which comes from Messages and changes with the language.
   */
  private class CheckboxMenuItemView
    extends CheckboxMenuItem {
    public String command;

    CheckboxMenuItemView(String name, String action) {
      super(name);
      this.command = action;
      addItemListener(RaceClient.this);
    }
  }

  /**
   * A plain menu item with a fixed command word that actionPerformed matches. The label is
   * translated, so the word, not the text, identifies the item.
   */
  private class MenuItemView
    extends MenuItem {
    public String command;

    MenuItemView(String name, String action) {
      super(name);
      this.command = action;
      addActionListener(RaceClient.this);
    }
  }

  /**
   * Sends the server traffic off the event thread. Other threads put FormattedMessages in the
   * queue with enqueue. This thread sends them once a second and also sends the timed status and
   * game-info reports.
   */
  private class InternetUpdateThread
    extends Thread {
    /**
     * running ends the outer loop. idle is false while a status pass is working. woken ends the
     * one-second wait loop.
     */
    private boolean running;
    private boolean idle = true;
    private boolean woken = true;
    /**
     * Filled by enqueue from any thread and emptied only by sendQueued. A snapshot taken under the
     * object's lock moves queued messages to this thread.
     */
    private Vector queue = new Vector();
    private boolean writeOpen = true;
    /**
     * readOpen is false while enqueue is adding a message and while sendQueued is draining. A
     * drain that finds it false skips that second and tries again on the next one.
     */
    private boolean readOpen = true;
    /**
     * Set by enqueue and cleared when the queue is copied, so the wait loop calls sendQueued only
     * when there is something to send.
     */
    private boolean pending = false;

    InternetUpdateThread() {
      super("CUpdateInternetThread");
    }

    @Override
    public final void run() {
      this.running = true;
      // Remembers whether this client hosts the game (session role 0). The wait loop then also
      // wakes for the game-info deadline, which applies only to a host.
      int playerInGame = 0;
      // Status reports go out after 60 s without one and game-info reports after 90 s. For
      // example, with lastSyncTime at 0 and the clock at 61000 ms, the status is due.
      long statusInterval = 60000L;
      long infoInterval = 90000L;
      while (this.running) {
        try {
          long tick = System.currentTimeMillis();
          this.idle = false;
          if (RaceClient.instance != null) {
            // lastSyncTime is static and is also reset when a ping reply arrives. A ping answer
            // therefore pushes the next status report back by a full minute.
            if (tick - RaceClient.lastSyncTime > statusInterval) {
              RaceClient.sendStatusStatic(RaceClient.instance);
              RaceClient.lastSyncTime = tick;
            }
            if ((NetworkSession.instance != null) && (NetworkSession.instance.role == 0)) {
              playerInGame = 1;
              if (tick - RaceClient.lastTimeCheck > infoInterval) {
                // sendTimeUpdate only queues the message. The request itself goes out later from
                // sendQueued on this same thread.
                RaceClient.instance.sendTimeUpdate();
                RaceClient.lastTimeCheck = tick;
              }
            } else {
              playerInGame = 0;
            }
            // Clearing woken starts the wait below. Either wake() or a deadline check ends it.
            this.woken = false;
          } else {
            this.running = false;
          }
          // Set before the wait, so a stop request made during the one-second sleeps reports the
          // thread as idle.
          this.idle = true;
          // Sleep until a status or game-info update is due, sending queued requests meanwhile.
          while (!this.woken) {
            // Each round sleeps one second, sends any queued requests, and then tests both
            // deadlines. Requests queued by other methods therefore wait at most about a second
            // before going out.
            if (this.running) {
              Thread.sleep(1000L);
            }
            if (this.pending) {
              sendQueued();
            }
            long tmpTick = System.currentTimeMillis();
            // The game-info deadline counts only when this client hosted on the last pass. A
            // non-host wakes only for its status report.
            if ((tmpTick - RaceClient.lastSyncTime > statusInterval) || ((playerInGame != 0) && (tmpTick - RaceClient.lastTimeCheck > infoInterval))) {
              this.woken = true;
            }
          }
        } catch (InterruptedException exception) {
        }
      }
    }

    /**
     * Clears running so the outer loop ends. disconnect and showInternetGame also interrupt, which
     * breaks the sleep through the swallowed InterruptedException.
     */
    public final boolean requestStop() {
      this.running = false;
      return this.idle;
    }

    /**
     * Ends the wait after the current one-second round. The outer pass then sends a status or
     * game-info report only if its interval has passed, so a wake never forces a send by itself.
     */
    public final void wake() {
      this.woken = true;
    }

    /**
     * Synchronized on the thread object, like the snapshot in sendQueued. Each message is
     * therefore either in a snapshot or left for the next round, never lost between the copy and
     * the clear.
     */
    public final synchronized void enqueue(FormattedMessage message) {
      this.pending = true;
      this.writeOpen = false;
      this.readOpen = false;
      this.queue.addElement(message);
      this.readOpen = true;
      this.writeOpen = true;
    }

    /**
     * Copies and clears the queue under the lock, then sends each message outside it, so callers
     * of enqueue never wait on the network. Each reply line is matched by prefix and its fields
     * are split on ':' (private messages on tabs). An exception drops only the message being
     * handled; the rest still go out.
     */
    private void sendQueued() {
      if (!this.readOpen) {
        return;
      }
      this.writeOpen = false;
      this.readOpen = false;
      Vector vector;
      synchronized (this) {
        vector = new Vector(this.queue);
        this.queue.removeAllElements();
        this.pending = false;
      }
      this.writeOpen = true;
      for (int i = 0; i < vector.size(); i++) {
        try {
          FormattedMessage message = (FormattedMessage)vector.elementAt(i);
          String[] reply;
          if ((reply = RaceClient.instance.sendRequest(message)) != null) {
            for (String data : reply) {
              if (data.startsWith(Messages.REPLY_PING)) {
                String[] command = data.split(":");
                int time = Integer.parseInt(command[1]);
                // A ping reply counts as a status report, so the timed status send is put off for
                // another minute.
                RaceClient.lastSyncTime = System.currentTimeMillis();
              } else if (data.startsWith(Messages.REPLY_PORT)) {
                String[] command = data.split(":");
                // A port reply goes through setPort, which plays a sound only when the port
                // changes. It also counts as a game-info update for the 90 s timer.
                RaceClient.this.setPort(Integer.parseInt(command[1]));
                RaceClient.lastTimeCheck = System.currentTimeMillis();
              } else if (data.startsWith(Messages.REPLY_PRIVATE_MESSAGE)) {
                String[] playerMessage = data.split("\t");
                // Tab-separated, so the sender is field 1 and the text field 2; the text may then
                // hold colons.
                RaceClient.this.receivePrivateMessage(playerMessage[1], playerMessage[2]);
              } else if (data.startsWith(Messages.REPLY_GAMES_CHANGED)) {
                // Only refreshes the lobby lists when the lobby window exists; refreshLobbyLists
                // ignores the reply otherwise.
                RaceClient.this.refreshLobbyLists();
              } else if (data.startsWith(Messages.REPLY_SESSION_KEY)) {
                String[] command = data.split(":");
                // Every later MD5 hash of password:sessionKey uses this new key, so requests built
                // after it carry the new hash.
                RaceClient.instance.sessionKey = new String(command[1]);
              } else if (data.startsWith(Messages.REPLY_EVENT_ID)) {
                String[] command = data.split(":");
                RaceClient.instance.eventId = Integer.parseInt(command[1]);
              } else if (data.startsWith(Messages.REPLY_SERVER_MESSAGE)) {
                String[] command = data.split(":");
                RaceClient.this.serverMessage = command[1];
              } else if (data.startsWith(Messages.REPLY_COMMAND)) {
                String[] command = data.split(":");
                // sendCommand acts only when this client hosts, so the same reply does nothing on
                // a guest.
                RaceClient.instance.sendCommand(command[1]);
              } else if (data.startsWith(Messages.REPLY_PIT_SESSION)) {
                RaceClient.instance.pitSession();
              } else if (data.startsWith(Messages.REPLY_CAR_IMAGE)) {
                String[] command = data.split(":");
                // Car images are passed on only while a game session is open; otherwise the reply
                // is dropped.
                if (RaceClient.this.currentGame != null) {
                  RaceClient.this.currentGame.onCarImageReady(command[1], command[2]);
                }
              }
            }
          }
        } catch (Exception exception) {
        }
      }
      // Reopened only after every message in the snapshot has been sent, so two drains never
      // overlap.
      this.readOpen = true;
    }
  }

  /**
   * Indexed by durationIndex and paired by position with the labels in durations. Index 1 gives
   * 180000 ms, shown as "3mn", and startQualifying adds it to the clock to set syncDeadline.
   */
  public static final long[] durationMillis = { 60000L, 180000L, 360000L, 540000L };
  public static final String[] durations = { "1mn", "3mn", "6mn", "9mn" };
  public static final String[] qualifTurnsNames = { "++", "3", "6", "9", "12" };
  public static final String[] siteNames = { "FDO", "FD\u00e9" };
  public static String language = "Francais";
  public static String lookAndFeel = "None";
  /**
   * random is reseeded from seedValue on every nextRandom call, so the numbers drawn depend only
   * on the shared seed, which writeSync and readSync carry between players.
   */
  private static Random random = new Random();
  private static long seedValue = random.nextLong();
  /**
   * Ten default players and ten grid players, built by initPlayers. loadSettings overwrites them
   * from disk and saveSettings always writes all ten pairs.
   */
  public static PersistentPair[] presetCars = new PersistentPair[10];
  public static PersistentPair[] gridCars = new PersistentPair[10];
  public MapView mapView = null;
  private UpdateThread updateThread;
  /**
   * True until the constructor finishes, and again while a race is being set up or a sync is read.
   * refreshGame returns at once while it is set, and isStartupDone waits for it to clear.
   */
  private boolean busy = true;
  public boolean confirmGearWithSpace = false;
  public boolean carCardUnderMouse = true;
  public boolean followCar = true;
  public boolean rememberPassword = true;
  public boolean showCars = true;
  public boolean soundOn = true;
  public boolean useProxy = false;
  public boolean proxyAuth = false;
  public boolean awaitingRaceStart = false;
  public boolean toolbarEnabled = true;
  public boolean infoUnderMouse = true;
  public boolean maximized = false;
  public Point windowPos = new Point(0, 0);
  public Dimension windowSize = new Dimension(780, 660);
  public Point stateWindowPos = new Point(0, 0);
  public Dimension stateWindowSize = new Dimension(426, 274);
  public Point stopWindowPos = new Point(0, 0);
  public NetworkSession currentGame = null;
  public Point chatWindowPos = new Point();
  public String proxyHost = "";
  public String proxyUser = "";
  public String proxyPassword = "";
  public String loginName = "";
  public String loginPassword = "";
  public String sessionKey = "";
  public String gameName = "";
  public String gameLockMode = "OPEN";
  /**
   * The status number sent while no game is open: 0 after disconnect and 2 once connected through
   * showInternetGame.
   */
  public int connectionState = 0;
  /**
   * -1 until the server or a joined game assigns a port. sendStatus sends -1 whenever no game
   * session exists.
   */
  public int gamePort = -1;
  /**
   * -1 means no event is known. sendStandings then sends nothing, and sendEvent warns in the chat
   * instead of reporting.
   */
  public int eventId = -1;
  public boolean internetConnected = false;
  public InternetUpdateThread internetUpdateThread = null;
  private double serverVersion = 0.0;
  public String serverMessage = "none";
  public String anonymousName = "";
  /**
   * 1 after a successful connect, 0 after connectAnonymous. It chooses between the logged-in
   * pages, which carry login and hash, and the anonymous pages.
   */
  public int loginStatus = 0;
  private CircuitGame gameState;
  public String trackName = "Monaco";
  public int trackId = -1;
  public int raceMode = 0;
  public int maxLaps = 1;
  private int timeSetting = 1;
  private int variant = 1;
  private int finishedCount = 0;
  public int durationIndex = 1;
  public int qualifTurns = 0;
  public long syncDeadline = 0L;
  public long raceStartDeadline = 0L;
  /**
   * Set from the server when a game is created (2 before the reply is read). Each status report
   * sent while in a game uses this value plus 1.
   */
  public int authToken = 0;
  public int controlMode = 1;
  public int maxUsers = 10;
  public boolean configured = false;
  private TimingRecord qualifyRecord = null;
  private CarSheetDialog carSheet = null;
  private GameBrowserDialog internetPanel = null;
  private RaceSettingsDialog pit = null;
  private QualifyingDialog standings = null;
  private QualifDialog qualify = null;
  private FreeQualifyingAttemptsDialog attemptsDialog = null;
  private RaceResultsDialog raceResultDialog = null;
  private ChronoDialog chronoDialog = null;
  public Menu windowMenu = null;
  public CheckboxMenuItemView carSheetChk = null;
  public CheckboxMenuItemView internetGamesChk = null;
  public CheckboxMenuItemView raceResultChk = null;
  public CheckboxMenuItemView chatChk = null;
  public MenuItemView quitItem = null;
  /**
   * Static so that the inner thread and the static helpers share them. Both hold clock times in
   * milliseconds of the last status report and the last game-info report.
   */
  public static long lastSyncTime = 0L;
  public static long lastTimeCheck = 0L;

  public RaceClient(String title) {
    super(title);

    // Closing is handled by windowClosing, which goes through exitApp so the user can confirm and
    // settings can be saved first.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    // The language is set before initPlayers, so the default player names are translated. It is
    // set again after loadSettings, so a saved language applies to the menus.
    Messages.setLanguage(RaceClient.language);

    // Published before anything else is built, because the threads and static helpers reach the
    // frame only through this field.
    instance = this;

    Log.logOut("-----------------Formule D\u00e9 -----------------");
    addWindowListener(this);
    addWindowStateListener(this);
    addComponentListener(this);
    addKeyListener(this);

    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The refresh thread is built here but started only after busy is cleared at the end, so
    // refreshGame never sees a null gameState or mapView.
    this.updateThread = new UpdateThread();

    setIconImage(ImageLoader.loadImage("Resources/fd32.gif"));

    initPlayers();

    loadSettings();
    Messages.setLanguage(RaceClient.language);

    // The proxy is configured before any network request, using the values loadSettings just read.
    if (this.useProxy) {
      NetworkSession.setProxy(true, this.proxyHost, NetworkSession.defaultProxyPort, this.proxyAuth, this.proxyUser, this.proxyPassword);
    }

    buildMenus();

    // The game state and the map view need the finished frame and menus, so they are built after
    // buildMenus.
    this.gameState = new CircuitGame(this);
    this.mapView = new MapView(this, this.gameState);

    getContentPane().add("Center", this.mapView);

    setCursor(cursor);
    setSize(this.windowSize);

    setLookAndFeel(RaceClient.lookAndFeel);
    setVisible(true);
    // The location is set after the frame becomes visible, and maximizing comes last, so the saved
    // normal position stays the one to restore.
    setLocation(this.windowPos);
    if (this.maximized)
      setExtendedState(JFrame.MAXIMIZED_BOTH);
    toFront();

    // Clearing busy and then starting the thread is the last step, which lets refreshGame run only
    // on a fully built frame.
    this.busy = false;
    this.updateThread.start();
  }

  /**
   * Does not paint the frame itself. It asks the map view to redraw for the current game state,
   * which is where all drawing happens.
   */
  public final void paint(Graphics g)
  {
    if (this.mapView != null) {
      this.mapView.requestRepaint();
      this.mapView.paintForState();
    }
  }

  /**
   * Waits up to 100 rounds of 40 ms, so about 4 s, for busy to clear. It returns false if the
   * frame is still busy, and the network-driven actions below then refuse to act on state that is
   * half rebuilt.
   */
  public final boolean isStartupDone()
  {
    if (this.busy) {
      int i = 0;
      while ((this.busy) && (i < 100)) {
        i++;
        try {
          Thread.sleep(40L);
        }
        catch (InterruptedException localInterruptedException)
        {
        }
      }
      if (this.busy) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs on UpdateThread about every 20 ms. It plays reminders, enforces the host's timers, lets
   * the computer drivers act, refreshes open dialogs and repaints. Nothing happens while busy, so
   * setup code can change state without this pass reading it halfway.
   */
  private void refreshGame()
  {
    if (this.busy) {
      return;
    }

    Player selectedCell = this.gameState.getSelectedCell();
    Car selectedUnit = this.gameState.getSelectedUnit();
    if (this.currentGame != null) {
      long l1 = System.currentTimeMillis();
      // Reminds an idle local player with a sound at most every 5 s. Example: with currentStamp at
      // 10000 and the clock at 15001, the sound plays and currentStamp becomes 15001, so the next
      // reminder comes no earlier than 20002.
      if ((this.pit == null) &&
        (this.gameState.speedLevel == 1) &&
        (CircuitGame.mode == 1) &&
        (selectedCell != null) &&
        (selectedUnit != null) &&
        (selectedCell.selected == 0) &&
        (!selectedUnit.moving) &&
        (l1 > selectedCell.currentStamp + 5000L) &&
        (selectedCell.moved)) {
        GameResources.playSound(GameResources.LAP_SND);
        selectedCell.currentStamp = l1;
      }

      if ((this.currentGame.role == 0) && (this.currentGame.gameMode == 1)) {
        // Host only: once the 180 s start window set by beginRace has passed, the race starts as
        // if confirmed. The method then returns, and the rest of this pass is skipped.
        if ((this.awaitingRaceStart) && (l1 > this.raceStartDeadline)) {
          this.awaitingRaceStart = false;
          stopRace(true);
          return;
        }
        // After 90 s without an action from the selected player, the computer picks a move for
        // that player.
        if ((this.gameState.speedLevel == 1) && (CircuitGame.mode == 1) && (selectedUnit != null) && (selectedCell != null) &&
          (l1 > selectedCell.lastActionTime + 90000L))
        {
          // The computer drivers' race is set only when one was made; a dedicated server may have none.
          AiDriver.game = this.gameState;
          AiDriver.pickBestCandidate(selectedCell, selectedUnit);
          // The player's copy here sends nothing, so every copy gets the race as it now stands.
          for (int i = 0; i < this.currentGame.serverConnections.size(); i++)
            this.currentGame.sendSync((SocketHandler)this.currentGame.serverConnections.elementAt(i), false);
        }
        // The countdown is checked only while the session's gameState is 1.
        if (this.currentGame.gameState == 1) {
          this.currentGame.checkCountdown();
        }
      }
      // Runs for host and guest alike on every pass, so pending session messages never wait for a
      // particular role.
      this.currentGame.flushPendingMessages();
      // Marks chat activity again once 5 s have passed since the last one, as long as the first
      // default player's status is not 0.
      if ((this.currentGame.chatPanel != null) && (presetCars[0].status != 0) &&
        (l1 > this.currentGame.chatPanel.lastActivityTime + 5000L)) {
        this.currentGame.chatPanel.markActivity(0);
      }
      // Read into a local first, because other code can set the field to null between the test and
      // the call.
      QualifDialog qualify = this.qualify;
      if (qualify != null) {
        qualify.updateTimeLeft();
      }
    }

    // A selected cell whose selected value is 1 is treated as a computer driver, and its tick
    // makes its move on this thread.
    if ((this.gameState.speedLevel == 1) && (selectedCell != null) &&
      (selectedCell.selected == 1))
    {
      ((AiDriver)selectedCell).tick();
    }
    if ((this.raceResultDialog != null) && (this.raceResultDialog.replayPanel != null)) {
      this.raceResultDialog.replayPanel.refresh();
    }
    if ((this.chronoDialog != null) && (selectedUnit != null) && (!selectedUnit.finished) && (!selectedUnit.halted)) {
      this.chronoDialog.refreshStats(selectedUnit);
    }
    // In a networked gameMode-1 session the map repaints only at speedLevel 1 and when the mode is
    // not 2. In every other case it repaints on each pass.
    if ((this.currentGame != null) && (this.currentGame.gameMode == 1)) {
      if ((this.gameState.speedLevel == 1) && (CircuitGame.mode != 2)) {
        this.mapView.paintForState();
      }
    }
    else this.mapView.paintForState();

    if (this.carSheet != null) {
      this.carSheet.tick();
    }
  }

  /**
   * Builds the periodic status report and queues it without sending. The status number is
   * connectionState when idle, authToken + 1 in a game, or 5 while the attempts dialog is open.
   * The port is -1 outside a game. Logged-in users also send their login and the MD5 hash of
   * password:sessionKey.
   */
  private void sendStatus()
  {
    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    String str2 = md5Hex(str1);

    int i = this.connectionState;
    int j = -1;
    if (this.currentGame != null) {
      i = this.authToken + 1;
      j = this.gamePort;
    } else if (this.attemptsDialog != null) {
      i = 5;
    }
    if (this.loginStatus == 1) {
      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_STATUS, "" + i, Messages.PARAM_PORT, "" + j, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

      FormattedMessage message = new FormattedMessage(Messages.SERVER_URL + Messages.STATUS_PAGE, arguments);
      // If the internet thread has not been created, nothing is queued and the report is lost
      // rather than sent on this thread.
      if (this.internetUpdateThread != null)
        this.internetUpdateThread.enqueue(message);
      return;
    }
    Object[] arguments = { Messages.PARAM_STATUS, "" + i, Messages.PARAM_PORT, "" + j, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

    FormattedMessage message = new FormattedMessage(Messages.SERVER_URL + Messages.ANONYMOUS_STATUS_PAGE, arguments);
    if (this.internetUpdateThread != null)
      this.internetUpdateThread.enqueue(message);
  }

  /**
   * Host only and logged in only: queues the game-info report the internet thread asks for every
   * 90 s. For example, with authToken 2 it reports status 2, and 3 once the session's gameState is
   * 2.
   */
  public final void sendTimeUpdate()
  {
    if ((this.currentGame != null) && (this.currentGame.role == 0) && (this.loginStatus == 1))
    {
      String str1 = new String(this.loginPassword + ":" + this.sessionKey);

      String str2 = md5Hex(str1);

      int i = this.authToken;
      int j = this.currentGame.countPlayers();
      if (this.currentGame.gameState == 2) {
        i = this.authToken + 1;
      }

      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_GAME_NAME, this.gameName, Messages.PARAM_TRACK, this.trackName, Messages.PARAM_PLAYER_COUNT, "" + j, Messages.PARAM_STATUS, "" + i, Messages.PARAM_OBSTACLE_MAIN, "" + ConnectionListener.primaryPort, Messages.PARAM_OBSTACLE_SUB, "" + ConnectionListener.secondaryPort, Messages.PARAM_CONTROL_MODE, "" + this.controlMode, Messages.PARAM_PORT, "" + this.gamePort, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

      FormattedMessage message = new FormattedMessage(Messages.SERVER_URL + Messages.GAME_INFO_PAGE, arguments);

      this.internetUpdateThread.enqueue(message);
    }
  }

  /**
   * Only logged-in users notify the server when a hosted game is cancelled; leaveRace calls this
   * only for the host.
   */
  public final void sendCancelSession()
  {
    if (this.loginStatus == 1) {
      String str1 = new String(this.loginPassword + ":" + this.sessionKey);
      String str2 = md5Hex(str1);

      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

      FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.CANCEL_GAME_PAGE, arguments);
      this.internetUpdateThread.enqueue(command);
    }
  }

  /**
   * Runs numbered jobs: 0 sends a lap, 1 and 2 load record grids, 3 loads a circuit, 4
   * disconnects, 5 joins a game. These numbers match the ones this class passes to ProgressDialog.
   * Jobs 0, 3 and 5 return an Option whose number holds the result; the others return null.
   */
  public final Option handleCommand(int number, Object[] args)
  {
    Option message = null;
    switch (number) {
    case 0: {
      number = sendDriverLap((Car)args[0]);
      message = new Option(number, null, null);
      break;
    }
    case 1:
      loadRecordGrid();
      break;
    case 2:
      loadMonthRecordGrid();
      break;
    case 3: {
      String str = (String)args[0];
      boolean bool = this.gameState.loadCircuit(str);
      // Turns the load result into the number confirmLoadProject tests: 1 when the circuit loaded,
      // 0 when it did not.
      number = 1;
      if (!bool) {
        number = 0;
      }
      message = new Option(number, null, null);
      break;
    }
    case 4:
      disconnect();
      break;
    case 5: {
      boolean bool = joinLobbyGame((String)args[0]);
      number = 1;
      if (!bool) {
        number = 0;
      }
      message = new Option(number, null, null);
      break;
    }
    default:
      break;
    }

    return message;
  }

  /**
   * Sends one lap result synchronously and returns 0 when nothing was sent or confirmed, 1 when
   * accepted and 2 for a new record. The result comes from the last matching reply line. A
   * fewestLaps of 1000 or more is the empty mark that the record loaders set, so such cars are not
   * reported.
   */
  public final int sendDriverLap(Car unit)
  {
    int result = 0;
    if ((this.loginStatus == 1) && (unit.fewestLaps < 1000)) {
      String str1 = md5Hex(new String(this.loginPassword + ":" + this.sessionKey));

      // The checksum joins lap time, position, login, lap count, extra time, session key and track
      // with Messages.CHECKSUM_SEPARATOR, then hashes the result. The server can therefore check
      // that the fields belong to this session.
      String str2 = md5Hex(new StringBuffer().append("").append(unit.bestLapTime).append(Messages.CHECKSUM_SEPARATOR).append(unit.position).append(Messages.CHECKSUM_SEPARATOR).append(this.loginName).append(Messages.CHECKSUM_SEPARATOR).append(unit.fewestLaps).append(Messages.CHECKSUM_SEPARATOR).append(unit.extraTime).append(Messages.CHECKSUM_SEPARATOR).append(this.sessionKey).append(Messages.CHECKSUM_SEPARATOR).append(this.trackName).toString());
      int i = this.connectionState;
      if (this.currentGame != null)
        i = this.authToken + 1;
      else if (this.attemptsDialog != null) {
        i = 5;
      }
      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str1, Messages.PARAM_FEWEST_LAPS, "" + unit.fewestLaps, Messages.PARAM_BEST_LAP_TIME, "" + unit.bestLapTime, Messages.PARAM_EXTRA_TIME, "" + unit.extraTime, Messages.PARAM_POSITION, "" + unit.position, Messages.PARAM_STATUS, "" + i, Messages.PARAM_TRACK, this.trackName, Messages.PARAM_CHECKSUM, str2, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

      FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.LAP_PAGE, arguments);
      String[] replies;
      if ((replies = sendRequest(command)) != null) {
        int count = replies.length;
        try {
          for (int j = 0; j < count; j++) {
            String reply;
            // A reply may carry a new session key. It replaces the old one before the next request
            // builds its hash.
            if ((reply = replies[j]).startsWith(Messages.REPLY_SESSION_KEY)) {
              String[] fields = reply.split(":");
              this.sessionKey = new String(fields[1]);
            } else if (reply.startsWith(Messages.REPLY_NEW_RECORD)) {
              result = 2;
            } else if (reply.startsWith(Messages.REPLY_LAP_ACCEPTED)) {
              result = 1;
            }
          }
        }
        catch (Exception localException) {
        }
      }
    }
    return result;
  }

  /**
   * Queues the final standings: eight fixed name/value pairs plus one pair per car, so 16 + 2 ×
   * cars slots. Three cars give 22. A car or player that is null leaves its two trailing slots
   * null. The track id is sent plus 1, so a trackId of -1 goes out as 0.
   */
  public final void sendStandings()
  {
    if (this.loginStatus != 1) {
      return;
    }
    if (this.eventId == -1)
      return;
    if (this.gameState == null) {
      return;
    }
    int i = this.gameState.allUnits.size();
    if (i == 0) {
      return;
    }

    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    String str2 = md5Hex(str1);

    // This query-style string is hashed as the checksum, and its values must match the pairs
    // below.
    String str3 = "&" + Messages.PARAM_CAR_COUNT + "=" + i + "&" + Messages.PARAM_TRACK_ID + "=" + (this.trackId + 1) + "&" + Messages.PARAM_EVENT_ID + "=" + this.eventId;

    int j = this.connectionState;
    if (this.currentGame != null)
      j = this.authToken + 1;
    else if (this.attemptsDialog != null) {
      j = 5;
    }

    int k = i * 2 + 6 + 8 + 2;
    int index = 0;
    String str4 = md5Hex(str3);
    Object[] arguments = new Object[k];
    arguments[(index++)] = Messages.PARAM_LOGIN;
    arguments[(index++)] = this.loginName;
    arguments[(index++)] = Messages.PARAM_HASH;
    arguments[(index++)] = str2;
    arguments[(index++)] = Messages.PARAM_CHECKSUM;
    arguments[(index++)] = str4;
    arguments[(index++)] = Messages.PARAM_SERVER_MESSAGE;
    arguments[(index++)] = this.serverMessage;
    arguments[(index++)] = Messages.PARAM_CAR_COUNT;
    arguments[(index++)] = ("" + i);
    arguments[(index++)] = Messages.PARAM_TRACK_ID;
    arguments[(index++)] = ("" + (this.trackId + 1));
    arguments[(index++)] = Messages.PARAM_EVENT_ID;
    arguments[(index++)] = ("" + this.eventId);
    arguments[(index++)] = Messages.PARAM_STATUS;
    arguments[(index++)] = ("" + j);
    Car unit;
    Player cell;
    for (int m = 0; m < i; m++) {
      if ((unit = (Car)this.gameState.allUnits.elementAt(m)) != null)
      {
        if ((cell = this.gameState.getCell(unit.carIndex)) != null)
        {
          // Each car is keyed by its final place, with its counters joined by "::" in a fixed
          // order.
          int n = unit.finalPlace;
          arguments[(index++)] = new StringBuffer().append("_p").append(n).toString();
          arguments[(index++)] = new StringBuffer().append(cell.name).append("::").append(n).append("::").append(unit.stopReason).append("::").append(unit.lapNumber).append("::").append(unit.resetCount).append("::").append(unit.damageZ).append("::").append(unit.damageA).append("::").append(unit.damageB).append("::").append(unit.damageC).append("::").append(unit.damageD).append("::").append(unit.damageE).append("::").append(unit.moveCount).append("::").append(unit.restCount).append("::").append(unit.skipCount).append("::").append(unit.waitCount).append("::").append(unit.bumpCount).append("::").append(unit.yieldCount).append("::").append(unit.dropCount).append("::").append(unit.escapeCount).toString();
        }
      }
    }
    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.STANDINGS_PAGE, arguments);
    this.internetUpdateThread.enqueue(evt);
  }

  /**
   * Queues one race event. With no event id, a host first resends the grid through sendPitRequest,
   * and a warning is shown and passed to the chat command handler instead of the report.
   */
  public final void sendEvent(RaceEvent eventLabel)
  {
    if (this.loginStatus != 1) {
      return;
    }
    if (this.eventId == -1) {
      if (this.currentGame != null) {
        sendPitRequest();
        String command = new StringBuffer().append("<boldSYSTEM>").append(Messages.get("BADRACEIDSTR")).toString();
        this.currentGame.showMessage(command);
        this.currentGame.handleChatCommand(command);
      }
      return;
    }
    int i = this.authToken + 1;
    String str1 = md5Hex(new String(new StringBuffer().append(this.loginPassword).append(":").append(this.sessionKey).toString()));
    String str2 = md5Hex(new StringBuffer().append("&").append(Messages.PARAM_EVENT_ID).append("=").append(this.eventId).toString());
    Object[] arguments = new Object[] { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str1, Messages.PARAM_EVENT_ID, new StringBuffer().append("").append(this.eventId).toString(), Messages.PARAM_EVENT_DATA, new StringBuffer().append("::Event::").append(eventLabel.number).append("::").append(eventLabel.type).append("::").append(eventLabel.label).toString(), Messages.PARAM_CHECKSUM, str2, Messages.PARAM_STATUS, new StringBuffer().append("").append(i).toString(), Messages.PARAM_SERVER_MESSAGE, this.serverMessage };
    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.EVENT_PAGE, arguments);
    this.internetUpdateThread.enqueue(evt);
  }

  /**
   * Host only, logged in, with at least one car: queues the grid and race settings. There are
   * thirteen fixed pairs plus one per car, so 26 + 2 × cars slots; four cars give 34. The checksum
   * covers track, laps, car count, race mode and lock mode.
   */
  public final void sendPitRequest() {
    if (this.loginStatus != 1) {
      return;
    }
    if (this.currentGame == null) {
      return;
    }
    if (this.currentGame.role != 0) {
      return;
    }
    if (this.gameState == null) {
      return;
    }
    int i = this.gameState.allUnits.size();
    if (i == 0)
      return;
    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    String str2 = md5Hex(str1);
    String str3 = "&" + Messages.PARAM_TRACK + "=" + this.trackName + "&" + Messages.PARAM_LAPS + "=" + this.maxLaps + "&" + Messages.PARAM_CAR_COUNT + "=" + i + "&" + Messages.PARAM_RACE_MODE + "=" + this.raceMode + "&" + Messages.PARAM_LOCK_MODE + "=" + this.gameLockMode;

    new StringBuffer().append(Messages.PARAM_DEFAULT_SCALE).append(this.gameState.defaultScale).append(Messages.PARAM_TIER).append(this.gameState.tier).toString();

    new StringBuffer().append(Messages.PARAM_CONTROL_MODE).append(this.controlMode).toString();

    String str4 = md5Hex(str3);

    int j = this.connectionState;
    if (this.currentGame != null)
      j = this.authToken + 1;
    else if (this.attemptsDialog != null) {
      j = 5;
    }
    int k = i * 2 + 10 + 4 + 2 + 8 + 2;
    int index = 0;
    Object[] arguments = new Object[k];
    arguments[(index++)] = Messages.PARAM_LOGIN;
    arguments[(index++)] = this.loginName;
    arguments[(index++)] = Messages.PARAM_HASH;
    arguments[(index++)] = str2;
    arguments[(index++)] = Messages.PARAM_CHECKSUM;
    arguments[(index++)] = str4;
    arguments[(index++)] = Messages.PARAM_SERVER_MESSAGE;
    arguments[(index++)] = this.serverMessage;
    arguments[(index++)] = Messages.PARAM_CONTROL_MODE;
    arguments[(index++)] = ("" + this.controlMode);
    arguments[(index++)] = Messages.PARAM_DEFAULT_SCALE;
    arguments[(index++)] = ("" + this.gameState.defaultScale);
    arguments[(index++)] = Messages.PARAM_TIER;
    arguments[(index++)] = ("" + this.gameState.tier);
    arguments[(index++)] = Messages.PARAM_TRACK;
    arguments[(index++)] = this.trackName;
    arguments[(index++)] = Messages.PARAM_LAPS;
    arguments[(index++)] = ("" + this.maxLaps);
    arguments[(index++)] = Messages.PARAM_CAR_COUNT;
    arguments[(index++)] = ("" + i);
    arguments[(index++)] = Messages.PARAM_RACE_MODE;
    arguments[(index++)] = ("" + this.raceMode);
    arguments[(index++)] = Messages.PARAM_LOCK_MODE;
    arguments[(index++)] = this.gameLockMode;
    arguments[(index++)] = Messages.PARAM_STATUS;
    arguments[(index++)] = ("" + j);
    for (int m = 0; m < i; m++) {
      Car unit;
      Player cell;
      if ((unit = (Car)this.gameState.allUnits.elementAt(m)) != null)
      {
        if ((cell = this.gameState.getCell(unit.carIndex)) != null)
        {
          // Grid places are sent 1-based. A car with no recorded lap (the 1000 mark) sends dashes
          // for laps, time and position.
          int n = unit.gridPlace + 1;
          String str5 = "" + unit.extraTime;
          String str6;
          String str7;
          String str8;
          if (unit.fewestLaps < 1000) {
            str6 = "" + unit.fewestLaps;
            str7 = "" + unit.bestLapTime;
            str8 = "" + unit.position;
          } else {
            str6 = "--";
            str7 = "-------";
            str8 = "--";
          }

          arguments[(index++)] = new StringBuffer().append("_p").append(n).toString();
          arguments[(index++)] = new StringBuffer().append(cell.name).append("::").append(n).append("::").append(str6).append("::").append(str7).append("::").append(str5).append("::").append(str8).toString();
        }
      }
    }
    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.GRID_PAGE, arguments);
    this.internetUpdateThread.enqueue(evt);
  }

  /**
   * Uploads the car image only when Cars/<name>.gif exists. The file goes as the multipart part
   * "fichier_img", along with login, hash, port and status.
   */
  public final void sendCarImage(String imageName)
  {
    if (this.loginStatus != 1) {
      return;
    }
    File file;
    if (!(file = new File(new StringBuffer().append("Cars/").append(imageName).append(".gif").toString())).exists()) {
      return;
    }
    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    int i = this.authToken + 1;
    String str2 = md5Hex(str1);

    Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_PORT, new StringBuffer().append("").append(this.gamePort).toString(), Messages.PARAM_STATUS, new StringBuffer().append("").append(i).toString(), Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.CAR_IMAGE_PAGE, arguments, "fichier_img", file);
    this.internetUpdateThread.enqueue(evt);
  }

  /**
   * Empty text is ignored. Otherwise the message is queued to the logged-in page, with login and
   * hash, or to the anonymous page.
   */
  public final void sendMessage(String text)
  {
    if (text.length() <= 0) {
      return;
    }

    int i = this.connectionState;
    if (this.currentGame != null)
      i = this.authToken + 1;
    else if (this.attemptsDialog != null) {
      i = 5;
    }
    if (this.loginStatus == 1) {
      String str1 = new String(instance.loginPassword + ":" + instance.sessionKey);
      String str2 = md5Hex(str1);
      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_SERVER_MESSAGE, instance.serverMessage, Messages.PARAM_STATUS, new StringBuffer().append("").append(i).toString(), Messages.PARAM_TEXT, text };

      FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.MESSAGE_PAGE, arguments);
      this.internetUpdateThread.enqueue(command);
    } else {
      Object[] arguments = { Messages.PARAM_SERVER_MESSAGE, instance.serverMessage, Messages.PARAM_STATUS, new StringBuffer().append("").append(i).toString(), Messages.PARAM_TEXT, text };

      FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.ANONYMOUS_MESSAGE_PAGE, arguments);
      this.internetUpdateThread.enqueue(command);
    }
  }

  /**
   * Encodes only spaces as %20 and plus signs as %2B; every other character passes through.
   * Example: "a b+c" becomes "a%20b%2Bc". The plus needs the escaped pattern because replaceAll
   * takes a regular expression.
   */
  public static final String encodeSpaces(String str)
  {
    try {
      if (str.indexOf(" ") != -1) {
        str = str.replaceAll(" ", "%20");
      }
      if (str.indexOf("+") != -1) {
        str = str.replaceAll("\\+", "%2B");
      }
      return str;
    } catch (Exception exception) {
      exception.getMessage();
      return str;
    }
  }

  /**
   * Fills all ten default and grid slots with translated numbered names, such as the player label
   * followed by " 3", and "Default". loadSettings may then overwrite them.
   */
  public final void initPlayers()
  {
    for (int i = 0; i < 10; i++) {
      presetCars[i] = new PersistentPair(new StringBuffer().append(Messages.get("PLAYERSTR")).append(" ").append(i).toString(), "Default", 0);

      gridCars[i] = new PersistentPair(new StringBuffer().append(Messages.get("CPUSTR")).append(" ").append(i).toString(), "Default", 0);
    }
  }

  /**
   * Builds the car sheet only once and places it at the saved geometry. Closing it only unchecks
   * the menu item and clears showCars; the dialog stays alive until hideCarSheetWindow disposes
   * it.
   */
  public final void showCarSheet() {
    if (this.carSheet == null) {
      this.carSheet = new CarSheetDialog(this, this.gameState);
      this.carSheet.addWindowListener(new WindowAdapter() {
        @Override
        public final void windowClosing(WindowEvent event) {
          RaceClient.instance.hideCarSheet();
        }
      });
      this.carSheet.setLocation(this.stateWindowPos);
      this.carSheet.setSize(this.stateWindowSize);

      addMenuItem(this.carSheetChk);
      this.carSheetChk.setState(true);
    }
  }

  public final void hideCarSheet() {
    this.carSheetChk.setState(false);
    this.showCars = false;
  }

  /**
   * Needs an open game session. It reuses the shared chat dialog if one exists; otherwise it
   * builds one around the session's chat panel. Closing the dialog stores its position so the next
   * showChat puts it back there.
   */
  public final void showChat() {
    if (this.currentGame == null) {
      return;
    }

    addMenuItem(this.chatChk);
    this.chatChk.setState(true);

    if (NetworkSession.activeDialog != null) {
      NetworkSession.activeDialog.setVisible(true);
      return;
    }
    NetworkSession.activeDialog = new JDialog(this, Messages.get("CHATSTR"), false);

    NetworkSession.activeDialog.addWindowListener(new WindowAdapter() {
      @Override
      public final void windowClosing(WindowEvent event) {
        NetworkSession.activeDialog.getLocation(RaceClient.this.chatWindowPos);
        NetworkSession.activeDialog.setVisible(false);
        RaceClient.this.chatChk.setState(false);
      }
    });
    NetworkSession.activeDialog.getContentPane().add("Center", this.currentGame.chatPanel);

    NetworkSession.activeDialog.setSize(350, 300);
    NetworkSession.activeDialog.show();
    NetworkSession.activeDialog.setLocation(this.chatWindowPos);
  }

  /**
   * Shows the private message in every place that exists: the game chat, the lobby window and the
   * map's message area.
   */
  public final void receivePrivateMessage(String msgFrom, String msgText)
  {
    String localMessage = "Private message from " + msgFrom + " : " + msgText;

    if ((this.currentGame != null) && (this.currentGame.chatPanel != null)) {
      this.currentGame.chatPanel.appendLine(localMessage);
    }
    if (this.internetPanel != null)
      this.internetPanel.appendMessage(localMessage);
    if ((this.mapView != null) && (this.gameState != null))
      this.mapView.addMessage(localMessage);
  }

  public final void refreshLobbyLists()
  {
    if (this.internetPanel != null)
      this.internetPanel.refreshLists();
  }

  /**
   * Reopens an existing lobby window. Otherwise it builds one under the login name, or the
   * anonymous name for an anonymous connection. Closing it only hides and deactivates it, so the
   * next call reuses it.
   */
  public final void showInternetGames() {
    if (this.internetPanel != null) {
      this.internetGamesChk.setState(true);
      this.internetPanel.setActive(true);
      this.internetPanel.show();
    } else {
      addMenuItem(this.internetGamesChk);
      this.internetGamesChk.setState(true);
      if (this.loginStatus == 1) {
        this.internetPanel = new GameBrowserDialog(this, this.loginName);
      }
      else {
        this.internetPanel = new GameBrowserDialog(this, this.anonymousName);
      }

      this.internetPanel.addWindowListener(new WindowAdapter() {
        @Override
        public final void windowClosing(WindowEvent event) {
          RaceClient.getInternetPanel(RaceClient.this).setVisible(false);
          RaceClient.getInternetPanel(RaceClient.this).setActive(false);
          RaceClient.this.internetGamesChk.setState(false);
        }
      });
      this.internetPanel.show();
      this.internetPanel.scrollMessagesToEnd();
    }
  }

  public final void hideInternetGames()
  {
    if (this.internetPanel != null) {
      this.internetGamesChk.setState(false);
      this.internetPanel.setActive(false);
      this.internetPanel.hide();
    }
  }

  public final void showRaceResults()
  {
    addMenuItem(this.raceResultChk);
    this.raceResultChk.setState(true);

    if (this.raceResultDialog != null) {
      this.raceResultDialog.show();
    } else {
      this.raceResultDialog = new RaceResultsDialog(this, this.gameState);

      this.raceResultDialog.addWindowListener(new WindowAdapter() {
        @Override
        public final void windowClosing(WindowEvent event) {
          RaceClient.getRaceResultWindow(RaceClient.this).setVisible(false);
          RaceClient.this.raceResultChk.setState(false);
        }
      });
      this.raceResultDialog.show();
    }
  }

  /**
   * Compares by identity with every item already in the Window menu, so opening a window twice
   * never lists it twice.
   */
  public final void addMenuItem(CheckboxMenuItemView item)
  {
    if (item != null) {
      int i = this.windowMenu.getItemCount();
      for (int j = 0; j < i; j++) {
        if (item == this.windowMenu.getItem(j)) {
          return;
        }
      }
      this.windowMenu.add(item);
    }
  }

  /**
   * Saves the car sheet's position and size before disposing of it, so both the next showCarSheet
   * and saveSettings use the last geometry.
   */
  public final void hideCarSheetWindow() {
    if (this.carSheet != null) {
      this.stateWindowPos = this.carSheet.getLocation();
      this.carSheet.getSize(this.stateWindowSize);

      this.carSheet.dispose();
      this.carSheet = null;

      removeMenuItem(this.carSheetChk);
    }
  }

  public final void hideChatWindow() {
    if (this.currentGame == null) {
      return;
    }
    removeMenuItem(this.chatChk);
    if (NetworkSession.activeDialog != null) {
      NetworkSession.activeDialog.getLocation(this.chatWindowPos);
      NetworkSession.activeDialog.setVisible(false);
      NetworkSession.activeDialog.dispose();
      NetworkSession.activeDialog = null;
    }
  }

  public final void hideInternetWindow() {
    removeMenuItem(this.internetGamesChk);
    if (this.internetPanel != null) {
      this.internetPanel.dispose();
      this.internetPanel = null;
    }
  }

  public final void hideRaceResults() {
    removeMenuItem(this.raceResultChk);
    if (this.raceResultDialog != null) {
      this.raceResultDialog.dispose();
      this.raceResultDialog = null;
    }
  }

  public final void removeMenuItem(CheckboxMenuItemView item)
  {
    if (item != null)
      this.windowMenu.remove(item);
  }

  /**
   * Shows a modal ProgressDialog of type 3 with the track name. Success is only a result number of
   * 1, which is what handleCommand's case 3 returns for a loaded circuit; a null result counts as
   * failure.
   */
  private boolean confirmLoadProject(String trackName)
  {
    Object[] args = new Object[1];
    args[0] = trackName;
    ProgressDialog progress;
    (progress = new ProgressDialog(this, Messages.get("LOADINGPROJECTSTR"), Messages.get("WAITINTERNETMSGSTR"), 3, args)).show();
    boolean loaded = false;
    if ((progress.result != null) && (progress.result.number == 1))
      loaded = true;
    return loaded;
  }

  /**
   * Sets up free practice (level 1) with the given player slots and no computer players. busy is
   * restored to its earlier value rather than cleared, so a caller that was already busy stays
   * busy, and a failed circuit load leaves everything as it was.
   */
  private boolean startRaceWithSlots(PersistentPair[] slots)
  {
    boolean wasBusy = this.busy;
    this.busy = true;

    CircuitGame.level = 1;
    resetRaceState();

    Cursor cursor = this.getCursor();
    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    this.mapView.setCursor(waitCursor);

    if (!confirmLoadProject(this.trackName)) {
      this.mapView.setCursor(cursor);
      this.busy = wasBusy;
      return false;
    }
    this.gameState.initCells(slots, null);
    this.mapView.setCursor(cursor);

    this.gameState.assignNodesToUnits();
    prepareRaceWindow();

    this.busy = wasBusy;
    return true;
  }

  /**
   * Sets up a single race (level 0) with human and computer slots. Computer decisions are spaced 1
   * s apart. finishRaceSetup then chooses between a direct race, record grids and qualifying by
   * raceMode.
   */
  private boolean startRace(PersistentPair[] slots, PersistentPair[] cpuSlots)
  {
    boolean wasBusy = this.busy;
    this.busy = true;

    CircuitGame.level = 0;
    resetRaceState();

    AiDriver.decisionInterval = 1000L;

    Cursor cursor = this.getCursor();
    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    this.mapView.setCursor(waitCursor);

    if (!confirmLoadProject(this.trackName)) {
      this.mapView.setCursor(cursor);
      this.busy = wasBusy;
      return false;
    }
    this.gameState.initCells(slots, cpuSlots);
    this.mapView.setCursor(cursor);
    finishRaceSetup();

    this.busy = wasBusy;
    return true;
  }

  /**
   * Like startRace, but the cells come from the network session instead of local slots.
   */
  public final boolean loadRaceFromServer()
  {
    boolean wasBusy = this.busy;
    this.busy = true;

    CircuitGame.level = 0;
    resetRaceState();

    AiDriver.decisionInterval = 1000L;

    Cursor cursor = this.getCursor();
    Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    this.mapView.setCursor(waitCursor);

    if (!confirmLoadProject(this.trackName)) {
      this.mapView.setCursor(cursor);
      this.busy = wasBusy;
      return false;
    }
    this.gameState.initSessionCells(this.currentGame);
    this.mapView.setCursor(cursor);
    finishRaceSetup();

    this.busy = wasBusy;
    return true;
  }

  /**
   * Puts the game back at speed level 0, hides results and lobby, and disposes of the timer
   * dialog. Every race setup starts from this state.
   */
  private void resetRaceState()
  {
    this.gameState.setSpeedLevel(0);
    hideRaceResults();
    hideInternetGames();

    if (this.chronoDialog != null) {
      this.chronoDialog.dispose();
      this.chronoDialog = null;
    }
  }

  /**
   * raceMode 0 starts the race at once. Modes 2 and 3 run ProgressDialog jobs 1 and 2, which
   * handleCommand maps to the two record-grid loaders, and each of those ends in beginRace. Any
   * other mode opens qualifying.
   */
  private void finishRaceSetup()
  {
    this.gameState.assignNodesToUnits();

    if (this.raceMode == 0) {
      beginRace(this.gameState);
    } else if (this.raceMode == 2) {
      new ProgressDialog(this, Messages.get("READNETRECORDSTR"), Messages.get("WAITINTERNETMSGSTR"), 1, null).show();
    } else if (this.raceMode == 3) {
      new ProgressDialog(this, Messages.get("READNETRECORDSTR"), Messages.get("WAITINTERNETMSGSTR"), 2, null).show();
    } else {
      startQualifying();
    }
  }

  /**
   * Switches to race mode, with each car's minimum laps set to maxLaps, and sends the grid to the
   * server. It opens a fresh settings dialog and gives the players 180 s, after which refreshGame
   * starts the race for the host.
   */
  private void beginRace(CircuitGame race) {
    this.gameState.phase = -1;

    this.gameState.changeTier(this.trackId);
    Car.minLaps = this.maxLaps;
    this.gameState.setMode(1);
    this.gameState.resetCellParams(false);

    sendPitRequest();

    if (this.pit != null) {
      this.pit.dispose();
      this.pit = null;
    }
    this.pit = new RaceSettingsDialog(this, race, this.currentGame);
    this.pit.show();
    this.raceStartDeadline = (System.currentTimeMillis() + 180000L);
    this.awaitingRaceStart = true;
  }

  /**
   * With okay true the race starts: the host announces it, the round is closed, ranks are assigned
   * and play speeds up. With okay false the user must confirm, and then the session ends.
   * awaitingRaceStart is cleared first, so the host's timer cannot fire again either way.
   */
  public final void stopRace(boolean okay) {
    this.awaitingRaceStart = false;
    if ((!okay) &&
      (!confirmAbort())) {
      return;
    }

    if (this.pit != null) {
      this.pit.dispose();
      this.pit = null;
    }
    if (okay) {
      if ((this.currentGame != null) &&
        (this.currentGame.role == 0)) {
        this.currentGame.sendPreRaceStart();
      }

      this.gameState.endRound();
      this.gameState.assignUnitRanks();
      this.gameState.advanceTurn();

      this.gameState.setSpeedLevel(1);
      this.mapView.resetView();

      if (this.carSheet == null) showCarSheet();
      this.carSheet.updateContents();
      this.carSheet.show();
      return;
    }
    stopSession(false);
  }

  public final boolean confirmAbort()
  {
    int option = JOptionPane.showConfirmDialog(this, Messages.get("ABORTCURRENTSTR"), Messages.get("SERVERCREATESTR"), JOptionPane.YES_NO_OPTION);

    if (option != JOptionPane.YES_OPTION)
      return false;

    return true;
  }

  /**
   * Opens a new free-practice attempts dialog in mode 0 with one minimum lap, and uses the weather
   * tier as the default scale. The internet thread is woken so its next pass reports the change.
   */
  private void prepareRaceWindow()
  {
    Car.minLaps = 1;

    this.finishedCount = 0;

    this.gameState.changeTier(this.trackId);
    this.gameState.defaultScale = this.gameState.tier;
    this.gameState.setMode(0);
    this.gameState.resetCellParams(true);

    if (this.attemptsDialog != null) {
      this.attemptsDialog.dispose();
      this.attemptsDialog = null;
    }
    this.attemptsDialog = new FreeQualifyingAttemptsDialog(this, this.gameState, this.currentGame);
    this.attemptsDialog.show();

    if (this.internetUpdateThread != null)
      this.internetUpdateThread.wake();
  }

  /**
   * In a network game it sets syncDeadline to now plus the chosen duration, resets the best-run
   * record to its empty marks and opens the qualifying dialog for the local car. Offline it resets
   * the finish count and opens the standings dialog, through which onLapFinished runs the cars one
   * by one.
   */
  private void startQualifying()
  {
    Car.minLaps = 1;

    this.gameState.changeTier(this.trackId);
    this.gameState.defaultScale = this.gameState.tier;
    this.gameState.setMode(0);
    this.gameState.resetCellParams(true);

    if (this.currentGame != null) {
      this.syncDeadline = (System.currentTimeMillis() + durationMillis[this.durationIndex]);

      if (this.qualifyRecord == null)
        this.qualifyRecord = new TimingRecord(1000, Long.MAX_VALUE, 1000, 1000, 0);
      else {
        this.qualifyRecord.set(1000, Long.MAX_VALUE, 1000, 1000, 0);
      }
      if (this.qualify != null) {
        this.qualify.dispose();
        this.qualify = null;
      }
      Car unit = null;
      if (this.gameState.activeCell != -1)
        unit = this.gameState.getUnit(this.gameState.activeCell, 0);
      this.qualify = new QualifDialog(this, this.gameState, this.currentGame, unit);

      this.qualify.show();
      return;
    }

    this.finishedCount = 0;

    if (this.standings != null) {
      this.standings.dispose();
      this.standings = null;
    }
    this.standings = new QualifyingDialog(this, this.gameState, this.currentGame);
    this.standings.show();
  }

  /**
   * Clears each car's results to the empty marks, asks the results page for the track's records
   * and copies each result line onto the car at the index it names. Example: fields 2, 5, 61234,
   * 0, 3 give car 2 five laps, time 61234, no extra time and position 3. The grid is then
   * re-sorted and the race begins.
   */
  private void loadRecordGrid() {
    int i = this.gameState.allUnits.size();

    Cursor cursor = this.mapView.getCursor();
    this.mapView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    Object[] arguments = new Object[i * 2 + 2];
    int index = 0;
    arguments[(index++)] = Messages.PARAM_TRACK;
    arguments[(index++)] = this.trackName;
    for (int m = 0; m < i; m++) {
      Car unit;
      if ((unit = (Car)this.gameState.allUnits.elementAt(m)) != null) {
        Player cell = this.gameState.getCell(unit.carIndex);
        // Cars are keyed "p_" plus their index here, while loadMonthRecordGrid uses "p" plus the
        // index.
        arguments[(index++)] = new StringBuffer().append("p_").append(m).toString();
        arguments[(index++)] = cell.name;
        unit.fewestLaps = 1000;
        unit.bestLapTime = Long.MAX_VALUE;
        unit.extraTime = 0;
        unit.position = 1000;
      }
    }

    FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.RESULTS_PAGE, arguments);
    String[] replies;
    if ((replies = sendRequest(command)) != null) {
      for (int j = 0; j < replies.length; j++) {
        String str = replies[j];
        if (str.startsWith(Messages.REPLY_RESULT)) {
          String[] fields = str.split(":");
          int k = Integer.parseInt(fields[1]);
          Car unit;
          if ((unit = (Car)this.gameState.allUnits.elementAt(k)) != null) {
            unit.fewestLaps = Integer.parseInt(fields[2]);
            unit.bestLapTime = Integer.parseInt(fields[3]);
            unit.extraTime = Integer.parseInt(fields[4]);
            unit.position = Integer.parseInt(fields[5]);
          }
        }
      }
    }

    this.gameState.rebuildUnitOrder(true);

    this.mapView.setCursor(cursor);

    beginRace(this.gameState);
  }

  /**
   * Same steps as loadRecordGrid, but against the other results page and with keys "p" plus the
   * car index.
   */
  private void loadMonthRecordGrid()
  {
    int i = this.gameState.allUnits.size();

    Cursor cursor = this.mapView.getCursor();
    this.mapView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    Object[] arguments = new Object[i * 2 + 2];
    int index = 0;
    arguments[(index++)] = Messages.PARAM_TRACK;
    arguments[(index++)] = this.trackName;
    for (int m = 0; m < i; m++) {
      Car unit;
      if ((unit = (Car)this.gameState.allUnits.elementAt(m)) != null) {
        Player cell = this.gameState.getCell(unit.carIndex);
        arguments[(index++)] = new StringBuffer().append("p").append(m).toString();
        arguments[(index++)] = cell.name;
        unit.fewestLaps = 1000;
        unit.bestLapTime = Long.MAX_VALUE;
        unit.extraTime = 0;
        unit.position = 1000;
      }
    }

    FormattedMessage command = new FormattedMessage(Messages.SERVER_URL + Messages.RESULTS_ALT_PAGE, arguments);
    String[] replies;
    if ((replies = sendRequest(command)) != null) {
      for (int j = 0; j < replies.length; j++) {
        String str = replies[j];
        if (str.startsWith(Messages.REPLY_RESULT)) {
          String[] fields = str.split(":");
          int k = Integer.parseInt(fields[1]);
          Car unit;
          if ((unit = (Car)this.gameState.allUnits.elementAt(k)) != null) {
            unit.fewestLaps = Integer.parseInt(fields[2]);
            unit.bestLapTime = Integer.parseInt(fields[3]);
            unit.extraTime = Integer.parseInt(fields[4]);
            unit.position = Integer.parseInt(fields[5]);
          }
        }
      }
    }

    this.gameState.rebuildUnitOrder(true);

    this.mapView.setCursor(cursor);

    beginRace(this.gameState);
  }

  /**
   * With okay false the user must confirm, and then the car sheet closes and the session ends. In
   * a network game the local car restarts at the base node with the timer shown, and a human
   * player's start is sent to the others. Offline the car marked with penalty 1 by onLapFinished
   * runs next, and with none marked the session ends.
   */
  public final void finishSession(boolean okay) {
    if ((!okay) &&
      (!confirmAbort())) {
      return;
    }
    if (this.standings != null)
      this.standings.hide();
    if (this.qualify != null) {
      this.qualify.hide();
    }
    if (okay) {
      if (this.currentGame != null) {
        if (this.gameState.activeCell != -1) {
          Car unit = this.gameState.getUnit(this.gameState.activeCell, 0);
          unit.restart(true);

          Bone base = this.gameState.findBaseNode();
          unit.setCheckpoint(base);

          Player player = this.gameState.getCell(unit.carIndex);

          this.gameState.heldUnit = unit;
          this.gameState.selectCell(unit.carIndex, unit.lapNumber);

          this.gameState.setSpeedLevel(1);

          this.mapView.resetView();

          if (this.showCars) {
            if (this.carSheet == null) showCarSheet();
            this.carSheet.updateContents();
            this.carSheet.show();
          }

          if (this.chronoDialog == null) {
            this.chronoDialog = new ChronoDialog(this);
            this.chronoDialog.setLocation(this.stopWindowPos);
          }
          this.chronoDialog.show();

          if (player.selected == 0) {
            Car.minLaps = 1;
            this.currentGame.sendQualifStart(player.playerId, 0);
          }
          return;
        }
        return;
      }
      Car unit = null;
      int j = this.gameState.allUnits.size();
      for (int i = 0; i < j; i++) {
        Car u;
        if ((u = (Car)this.gameState.allUnits.elementAt(i)).penalty == 1) {
          unit = u;
          break;
        }
      }

      if (unit == null) {
        stopSession(false);
        return;
      }

      this.gameState.getCell(unit.carIndex);

      Bone base = this.gameState.findBaseNode();

      unit.setCheckpoint(base);

      this.gameState.heldUnit = unit;

      this.gameState.selectCell(unit.carIndex, unit.lapNumber);

      this.gameState.setSpeedLevel(1);

      this.mapView.resetView();

      if (this.carSheet == null) showCarSheet();
      this.carSheet.updateContents();
      this.carSheet.show();

      if (this.chronoDialog == null) {
        this.chronoDialog = new ChronoDialog(this);
        this.chronoDialog.setLocation(this.stopWindowPos);
      }
      this.chronoDialog.show();
      return;
    }
    hideCarSheetWindow();
    stopSession(false);
  }

  /**
   * With okay the first car in allUnits is reset, cleared of penalty and put at the base node for
   * a practice run. Otherwise the attempts dialog is disposed, speed drops to 0, the session stops
   * and the internet thread is woken.
   */
  public final void endPitSession(boolean okay) {
    if (this.attemptsDialog != null) this.attemptsDialog.hide();
    if (okay) {
      hideInternetGames();

      Car unit;
      (unit = (Car)this.gameState.allUnits.elementAt(0)).resetAll();

      this.gameState.getCell(unit.carIndex);

      unit.penalty = 0;

      Bone base = this.gameState.findBaseNode();
      unit.setCheckpoint(base);

      this.gameState.heldUnit = unit;

      this.gameState.selectCell(unit.carIndex, unit.lapNumber);

      this.gameState.setSpeedLevel(1);

      this.mapView.resetView();

      if (this.showCars) {
        if (this.carSheet == null) showCarSheet();
        this.carSheet.updateContents();
        this.carSheet.show();
      }

      if (this.chronoDialog == null) {
        this.chronoDialog = new ChronoDialog(this);
        this.chronoDialog.setLocation(this.stopWindowPos);
      }
      this.chronoDialog.show();
      return;
    }
    if (this.attemptsDialog != null) {
      this.attemptsDialog.dispose();
      this.attemptsDialog = null;
    }
    hideCarSheetWindow();

    this.gameState.setSpeedLevel(0);
    stopSession(false);
    if (this.internetUpdateThread != null)
      this.internetUpdateThread.wake();
  }

  /**
   * Restarts the car of the given cell and player without a full reset; an unknown car is ignored.
   */
  public final void selectDriver(int carIndex, int playerId) {
    Car unit;
    if ((unit = this.gameState.getUnit(carIndex, playerId)) == null) {
      return;
    }

    unit.restart(false);

    if (this.qualify != null)
      this.qualify.refresh();
  }

  /**
   * Network games only: the host announces the end of qualifying, then the grid is rebuilt from
   * the times and the race setup starts.
   */
  public final void finishQualifying() {
    if (this.currentGame == null) {
      return;
    }

    if (this.currentGame.role == 0) {
      this.currentGame.sendQualifSessionEnd();
    }
    if (this.qualify != null) {
      this.qualify.dispose();
      this.qualify = null;
    }

    this.gameState.rebuildUnitOrder(true);

    beginRace(this.gameState);
  }

  /**
   * Handles a finished run. Level 0 networked: the run is reported and kept if it beats the
   * record, by lower position or equal position with a faster time. Example: a record at position
   * 3 and 70000 ms is beaten by position 3 and 68000 ms. Level 0 offline: the next car by grid
   * place is marked to run, and once all have run the race begins. Level 1: the result goes to the
   * attempts dialog.
   */
  public final void onLapFinished(Car unit)
  {
    if (this.chronoDialog != null) {
      this.stopWindowPos = this.chronoDialog.getLocation();
      this.chronoDialog.dispose();
      this.chronoDialog = null;
    }
    if (CircuitGame.level == 0) {
      unit.penalty = 0;

      unit.computeScore();
      if (this.currentGame != null) {
        Player player = this.gameState.getCell(unit.carIndex);

        if (this.qualify == null) {
          this.qualify = new QualifDialog(this, this.gameState, this.currentGame, unit);
        }

        if (player.selected == 0) {
          int lapStatus = 0;
          if ((unit.position < this.qualifyRecord.index) || ((unit.position == this.qualifyRecord.index) && (unit.bestLapTime < this.qualifyRecord.time)))
          {
            Object[] args = new Object[1];
            args[0] = unit;
            ProgressDialog progress;
            (progress = new ProgressDialog(this, Messages.get("QUALIFRESULTUPDATESTR"), Messages.get("WAITINTERNETMSGSTR"), 0, args)).show();

            if (progress.result != null) {
              lapStatus = progress.result.number;
            }
            this.qualifyRecord.set(unit.position, unit.bestLapTime, unit.fewestLaps, unit.extraTime, lapStatus);

            if (this.qualify != null) {
              this.qualify.refresh();
            }
          }

          // Every run of a local human player is listed, improved or not, with the status the
          // server returned (0 when nothing was sent).
          this.qualify.addDriverRow(unit, lapStatus);
          this.qualify.show();

          player.setSlotData(unit.slotIndex, this.qualifyRecord);

          this.gameState.rebuildUnitOrder(false);

          if (this.qualify != null)
            this.qualify.refresh();
        }
        return;
      }

      Car next = null;
      // Example with three cars: after the first finish the count is 1 and the car with gridPlace
      // 1 runs; after the third it is 3, no car is chosen and the race begins.
      this.finishedCount += 1;

      int count = this.gameState.allUnits.size();
      if (this.finishedCount < count)
      {
        for (int i = 0; i < count; i++) {
          Car candidate;
          if ((candidate = (Car)this.gameState.allUnits.elementAt(i)).gridPlace == this.finishedCount) {
            next = candidate;
            candidate.penalty = 1;
            break;
          }
        }
      }
      if (next != null) {
        if (this.standings == null) {
          this.standings = new QualifyingDialog(this, this.gameState, this.currentGame);
        }
        this.standings.refresh();
        this.standings.show();
      } else {
        if (this.standings != null) {
          this.standings.dispose();
          this.standings = null;
        }
        this.gameState.rebuildUnitOrder(true);
        beginRace(this.gameState);
      }
      return;
    }
    if (CircuitGame.level == 1) {
      Cursor cursor = this.mapView.getCursor();
      this.mapView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (this.internetConnected) {
        showInternetGames();
      }

      unit.computeScore();
      if (this.attemptsDialog != null) {
        this.attemptsDialog.addResult(unit);
        this.attemptsDialog.show();
      }

      this.mapView.setCursor(cursor);
    }
  }

  public final void setDriverName(String name)
  {
    this.gameState.reloadCarImages(name);
  }

  /**
   * Stores a received timing record for a cell, re-sorts the grid and makes sure the qualifying
   * dialog is open and current. A carIndex of -1 is ignored.
   */
  public final void applyTiming(int carIndex, int index, TimingRecord record)
  {
    if (carIndex == -1) return;
    this.gameState.setCellValue(carIndex, index, record);

    this.gameState.rebuildUnitOrder(false);

    if (this.qualify == null) {
      Car unit = null;
      if (this.currentGame.localSlot != -1) {
        unit = this.gameState.getUnit(this.gameState.activeCell, 0);
      }
      this.qualify = new QualifDialog(this, this.gameState, this.currentGame, unit);
      this.qualify.show();
    }
    this.qualify.refresh();
  }

  /**
   * Asks the join page for a game by name and keeps the last game-info line, split on ':'. Fewer
   * than five fields, a read failure or a refused joinRace gives false. Field 4 becomes the game
   * port in joinRace.
   */
  public final boolean joinLobbyGame(String name)
  {
    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    md5Hex(str1);

    String url = Messages.SERVER_URL + Messages.JOIN_GAME_PAGE + "?" + Messages.PARAM_JOIN_NAME + "=" + name;

    InputLineReader reader = openReader(url);

    String[] parts = null;
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        if (line.startsWith(Messages.REPLY_GAME_INFO)) {
          parts = line.split(":");
        }
      }
      reader.close();
    } catch (final Exception ex) {
      return false;
    }
    finally {
      try {
        reader.close();
      } catch (final Exception localException) {
      }
    }

    if ((parts == null) || (parts.length < 5))
      return false;
    if (!joinRace(parts, name)) {
      return false;
    }
    return true;
  }

  /**
   * Sends the logout request synchronously, then marks the client offline and stops and drops the
   * internet thread, so no more status reports go out.
   */
  public final void disconnect()
  {
    if (this.loginStatus == 1) {
      String str1 = new String(this.loginPassword + ":" + this.sessionKey);
      String str2 = md5Hex(str1);

      Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

      FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.LOGOUT_PAGE, arguments);
      sendRequest(evt);
    } else {
      Object[] arguments = { Messages.PARAM_SERVER_MESSAGE, this.serverMessage };
      FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.ANONYMOUS_LOGOUT_PAGE, arguments);
      sendRequest(evt);
    }

    this.internetConnected = false;

    this.connectionState = 0;
    if (this.internetUpdateThread != null) {
      this.internetUpdateThread.requestStop();
      this.internetUpdateThread.interrupt();
      this.internetUpdateThread = null;
    }
  }

  /**
   * Logs in in two steps. The first request, without a hash, gets a session key. The second sends
   * the MD5 hash of password:sessionKey, so the password itself is not in either request. The
   * Option has number 1 on success, or 0 with a title and a reason. Credentials are kept only
   * after success.
   */
  public final Option connect(String login, String password)
  {
    Object[] arguments = { Messages.PARAM_LOGIN, login, "ver", "0.944", Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.LOGIN_PAGE, arguments);

    String[] replies = sendRequest(evt);
    Option result = new Option(1, "", "");

    if (replies == null) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = Messages.get("CHECKNETCONNECTIONSTR");
      return result;
    }
    String str3 = "";
    String[] parts = null;

    int i = 0;
    try {
      for (int j = 0; j < replies.length; j++) {
        String line = replies[j];
        // Once a line grants access, the remaining lines of this first reply are skipped,
        // including any later session key or message.
        if (i == 0) {
          if (line.startsWith(Messages.REPLY_SESSION_KEY)) {
            parts = line.split(":");
            this.sessionKey = new String(parts[1]);
          } else if (line.startsWith(Messages.REPLY_SERVER_MESSAGE)) {
            parts = line.split(":");
            this.serverMessage = parts[1];
          }

          if ((line.startsWith(Messages.REPLY_OK)) || (line.startsWith(Messages.REPLY_ACCOUNT_CHECK))) {
            i = 1;
          } else if (line.startsWith(Messages.REPLY_BAD_LOGIN)) {
            str3 = Messages.get("BADLOGINSTR");
          } else if (line.startsWith(Messages.REPLY_ALREADY_CONNECTED)) {
            str3 = Messages.get("ALREADYCONNECTEDSTR");
          } else if (line.startsWith(Messages.REPLY_IP_CONFLICT)) {
            str3 = Messages.get("CONNECTEDDIFIPSTR");
          } else if (line.startsWith(Messages.REPLY_BAD_VERSION))
            str3 = Messages.get("BADVERSION");
        }
      }
    } catch (Exception exception) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = exception.getMessage();
      return result;
    }

    if (i == 0) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = str3;
      return result;
    }

    // The hash uses the session key just received, so it changes with every login.
    String str1 = new String(password + ":" + this.sessionKey);
    String str2 = md5Hex(str1);

    Object[] arguments2 = { Messages.PARAM_LOGIN, login, "ver", "0.944", Messages.PARAM_HASH, str2, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

    FormattedMessage evt2 = new FormattedMessage(Messages.SERVER_URL + Messages.LOGIN_PAGE, arguments2);
    String[] update = null;
    if ((update = sendRequest(evt2)) == null) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = Messages.get("CHECKNETCONNECTIONSTR");
      return result;
    }

    int k = 0;
    try {
      for (int j = 0; j < update.length; j++) {
        String str = update[j];
        if (str.startsWith(Messages.REPLY_SESSION_KEY)) {
          parts = str.split(":");
          this.sessionKey = new String(parts[1]);
        } else if (str.startsWith(Messages.REPLY_VERSION)) {
          parts = str.split(":");
          this.serverVersion = Double.parseDouble(parts[1]);
        } else if (str.startsWith(Messages.REPLY_SERVER_MESSAGE)) {
          parts = str.split(":");
          this.serverMessage = parts[1];
        } else if (str.startsWith(Messages.REPLY_LOGGED_IN)) {
          k = 1;
        } else if ((str.startsWith(Messages.REPLY_BAD_LOGIN)) || (str.startsWith(Messages.REPLY_ACCOUNT_CHECK))) {
          str3 = Messages.get("CHECKLOGANDPASSSTR");
        } else if (str.startsWith(Messages.REPLY_ALREADY_CONNECTED)) {
          str3 = Messages.get("ALREADYCONNECTEDSTR");
        } else if (str.startsWith(Messages.REPLY_IP_CONFLICT)) {
          str3 = Messages.get("IPCONFLICTSTR");
        } else if (str.startsWith(Messages.REPLY_DIFFERENT_IP)) {
          str3 = Messages.get("CONNECTEDDIFIPSTR");
        } else if (str.startsWith(Messages.REPLY_BAD_VERSION))
          str3 = Messages.get("BADVERSION");
      }
    } catch (Exception exception) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = str3;
      return result;
    }

    if (k == 0) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = str3;
      return result;
    }

    this.loginStatus = 1;
    this.loginName = login;
    this.loginPassword = password;

    result.number = 1;
    result.name = Messages.get("CONNECTEDSTR");
    result.value = "";
    return result;
  }

  /**
   * Gets a session key and a generated name without credentials. Success needs the OK line; a
   * version mismatch or too many spectators gives the matching message instead. loginStatus 0 then
   * chooses the anonymous pages.
   */
  public final Option connectAnonymous()
  {
    Object[] arguments = { "ver", "0.944" };
    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.ANONYMOUS_LOGIN_PAGE, arguments);

    String[] replies = sendRequest(evt);
    Option result = new Option(1, "", "");

    if (replies == null) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = Messages.get("CHECKNETCONNECTIONSTR");
      return result;
    }
    String str1 = "";
    String[] parts = null;
    int i1 = 0;
    try {
      for (int j = 0; j < replies.length; j++) {
        String str2 = replies[j];
        if (str2.startsWith(Messages.REPLY_SESSION_KEY)) {
          parts = str2.split(":");
          this.sessionKey = new String(parts[1]);
        } else if (str2.startsWith(Messages.REPLY_ANONYMOUS_NAME)) {
          parts = str2.split(":");
          this.anonymousName = parts[1];
        } else if (str2.startsWith(Messages.REPLY_SERVER_MESSAGE)) {
          parts = str2.split(":");
          this.serverMessage = parts[1];
        } else if (str2.startsWith(Messages.REPLY_OK)) {
          i1 = 1;
        } else if (str2.startsWith(Messages.REPLY_BAD_VERSION))
          str1 = Messages.get("BADVERSION");
        else if (str2.startsWith(Messages.REPLY_TOO_MANY_SPECTATORS))
          str1 = Messages.get("TOOMANYSPEC");
      }
    } catch (Exception exception) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = exception.getMessage();
      return result;
    }

    if (i1 == 0) {
      result.number = 0;
      result.name = Messages.get("CONNECTIONFAILEDSTR");
      result.value = str1;
      return result;
    }

    this.loginStatus = 0;

    result.number = 1;
    result.name = Messages.get("CONNECTEDSTR");
    result.value = "";
    return result;
  }

  /**
   * Logged-in users only. It asks the server to create a named game with the current track and
   * ports, then reads back port, name, settings and token. maxUsers is capped at 10. Only the
   * created line makes it a success; the other lines may change settings even when creation fails.
   */
  public final Option createGame(String name, String lockMode)
  {
    if (this.loginStatus != 1) {
      return new Option(0, Messages.get("CONNECTIONFAILEDSTR"), Messages.get("CHECKNETCONNECTIONSTR"));
    }

    this.gameName = name;
    this.gameLockMode = lockMode;
    String str1 = new String(this.loginPassword + ":" + this.sessionKey);
    String str2 = md5Hex(str1);

    int i = this.connectionState;
    if (this.currentGame != null)
      i = this.authToken + 1;
    else if (this.attemptsDialog != null) {
      i = 5;
    }

    Object[] arguments = { Messages.PARAM_LOGIN, this.loginName, Messages.PARAM_HASH, str2, Messages.PARAM_GAME_NAME, name, Messages.PARAM_LOCK_MODE, lockMode, Messages.PARAM_TRACK, this.trackName, Messages.PARAM_OBSTACLE_MAIN, "" + ConnectionListener.primaryPort, Messages.PARAM_OBSTACLE_SUB, "" + ConnectionListener.secondaryPort, Messages.PARAM_CONTROL_MODE, "" + this.controlMode, Messages.PARAM_STATUS, "" + i, Messages.PARAM_SERVER_MESSAGE, this.serverMessage };

    FormattedMessage evt = new FormattedMessage(Messages.SERVER_URL + Messages.CREATE_GAME_PAGE, arguments);
    String[] message = null;

    if ((message = sendRequest(evt)) == null) {
      Option option;
      (option = new Option(1, "", "")).number = 0;
      option.name = Messages.get("CONNECTIONFAILEDSTR");
      option.value = Messages.get("CHECKNETCONNECTIONSTR");
      return option;
    }
    String[] parts = null;
    int j = 0;

    this.authToken = 2;
    this.configured = false;
    this.maxUsers = 10;
    Option created;
    try {
      for (int reply = 0; reply < message.length; reply++) {
        String str = message[reply];
        if (str.startsWith(Messages.REPLY_GAME_PORT)) {
          parts = str.split(":");
          setPort(Integer.parseInt(parts[1]));
        } else if (str.startsWith(Messages.REPLY_GAME_NAME)) {
          parts = str.split(":");
          this.gameName = parts[1];
        } else if (str.startsWith(Messages.REPLY_GAME_CONFIG)) {
          parts = str.split(":");
          this.configured = true;
          this.trackName = parts[1];
          this.maxLaps = Integer.parseInt(parts[2]);
          this.raceMode = Integer.parseInt(parts[3]);
          this.trackId = Integer.parseInt(parts[4]);
          this.durationIndex = Integer.parseInt(parts[5]);
          this.maxUsers = Integer.parseInt(parts[6]);
          this.controlMode = Integer.parseInt(parts[7]);
          if (this.maxUsers > 10)
            this.maxUsers = 10;
          this.qualifTurns = Integer.parseInt(parts[8]);
        } else if (str.startsWith(Messages.REPLY_AUTH_TOKEN)) {
          parts = str.split(":");
          this.authToken = Integer.parseInt(parts[1]);
        }

        if (str.startsWith(Messages.REPLY_GAME_CREATED))
          j = 1;
      }
    }
    catch (Exception exception) {
      Option failure;
      (failure = new Option(1, "", "")).number = 0;
      failure.name = Messages.get("CREATIONFAILEDSTR");
      failure.value = exception.getMessage();
      return failure;
    }

    if (j == 0) {
      Option option;
      (option = new Option(1, "", "")).number = 0;
      option.name = Messages.get("CREATIONFAILEDSTR");
      option.value = Messages.get("CREATIONFAILEDSTR");
      return option;
    }

    created = new Option(1, "", "");

    created.number = 1;
    created.name = Messages.get("GAMECREATEDSTR");
    created.value = "";
    return created;
  }

  /**
   * Plays the call sound only when the port actually changes, so repeated port replies stay
   * silent.
   */
  public final void setPort(int newPort) {
    if (newPort != this.gamePort) {
      GameResources.playSound(GameResources.CALL_SND);
      this.gamePort = newPort;
    }
  }

  /**
   * Returns null instead of throwing for a malformed address, and prints that address to standard
   * error.
   */
  public static final URL makeUrl(String str)
  {
    try
    {
      return new URL(str);
    } catch (Exception localException) {
      System.err.println(str);
      return null;
    }
  }

  /**
   * Encodes spaces and plus signs, then opens a line reader on the address. Null means a bad
   * address or a failed connection.
   */
  public static final InputLineReader openReader(String str)
  {
    String newString = encodeSpaces(str);
    URL url;
    if ((url = makeUrl(newString)) == null) {
      return null;
    }
    try {
      return new InputLineReader(new InputStreamReader(url.openStream()));
    } catch (final Exception localException) {
      System.err.println(localException.getMessage());
      return null;
    }
  }

  /**
   * Posts the message synchronously as a multipart form, with the arguments as alternating names
   * and values plus the optional file, and returns every reply line. Null means no line came back,
   * which also covers any failure, so callers test for null rather than catching.
   */
  public final String[] sendRequest(FormattedMessage evt)
  {
    Vector poster = new Vector();
    String[] message = null;
    BufferedReader reader = null;
    try {
      MultipartPoster multipartPoster = new MultipartPoster(evt.text);
      multipartPoster.addFields(evt.arguments);
      if (evt.file != null) {
        multipartPoster.addFile(evt.title, evt.file);
      }
      reader = new BufferedReader(new InputStreamReader(multipartPoster.finish()));

      String str = null;
      while ((str = reader.readLine()) != null)
        poster.addElement(str);
    } catch (final Exception exception) {
      exception.printStackTrace();
    }
    finally {
      try {
        reader.close();
      } catch (final Exception localException) {
      }
    }
    if (poster.size() > 0) {
      message = new String[poster.size()];
      poster.toArray(message);
    }
    return message;
  }

  /**
   * Returns the MD5 digest as 32 lowercase hex characters. Integer.toHexString widens a negative
   * byte to "ffffffXX", so only the last two characters are kept, and a single digit is padded.
   * Example: byte -1 gives "ff", byte 10 gives "0a". The text is encoded with the platform's
   * default charset.
   */
  public static final String md5Hex(String text)
  {
    byte[] bytes = text.getBytes();
    byte[] thedigest = null;
    try {
      MessageDigest alg = MessageDigest.getInstance("MD5");
      thedigest = alg.digest(bytes);
    } catch (NoSuchAlgorithmException err) {
      throw new Error("Failed");
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < thedigest.length; i++) {
      String str = Integer.toHexString(thedigest[i]);
      if (str.length() == 1) {
        sb.append('0');
        sb.append(str.charAt(str.length() - 1));
      } else {
        sb.append(str.substring(str.length() - 2));
      }
    }
    return sb.toString();
  }

  /**
   * Hands the cell to the computer, then refreshes the qualifying dialog if it is open, or else
   * the race settings dialog.
   */
  public final void handToComputer(int index)
  {
    this.gameState.replaceWithAi(index);

    if (this.qualify != null) {
      this.qualify.refresh();
      return;
    }

    if (this.pit != null)
      this.pit.refresh();
  }

  public final void takeSeat(String name) {
    if (this.gameState != null) {
      this.gameState.selectNamedCell(name);
    }

    if (this.qualify != null) {
      this.qualify.refresh();
      return;
    }

    if (this.pit != null)
      this.pit.refresh();
  }

  /**
   * Replaces the named cell, and rebuilds the qualifying dialog instead of refreshing it, so the
   * dialog gets the local car anew.
   */
  public final void seatRemotePlayer(String name) {
    if (this.gameState != null) {
      this.gameState.replaceCellNamed(name);
    }

    if (this.qualify != null) {
      this.qualify.dispose();
      this.qualify = null;

      Car unit = null;
      if (this.currentGame.localSlot != -1)
        unit = this.gameState.getUnit(this.gameState.activeCell, 0);
      this.qualify = new QualifDialog(this, this.gameState, this.currentGame, unit);

      this.qualify.show();
      return;
    }

    if (this.pit != null)
      this.pit.refresh();
  }

  public final void leaveSeat(int index) {
    if (this.gameState != null) {
      this.gameState.removeCell(index);
    }

    if (this.qualify != null) {
      this.qualify.refresh();
      return;
    }
    if (this.pit != null)
      this.pit.refresh();
  }

  /**
   * Reopens the lobby and lets the session restore itself, and a host sends the standings. A fresh
   * results window then replaces any old one.
   */
  public final void leaveSession() {
    if (this.currentGame != null) {
      showInternetGames();

      this.currentGame.restoreSession();
      if (this.currentGame.role == 0) {
        sendStandings();
      }
    }

    if (this.raceResultDialog != null) {
      this.raceResultDialog.dispose();
      this.raceResultDialog = null;
    }
    showRaceResults();
  }

  public final Bone getDriver(int index) {
    return this.gameState.getNode(index);
  }

  /**
   * Writes the session header in the exact order readSync reads it. The order is the seed, six
   * bytes, three dialog flags, the remaining qualifying time and a flag for whether full game
   * state follows. writeByte keeps only the low 8 bits, so each value must fit a signed byte;
   * trackId -1 comes back as -1.
   */
  public final boolean writeSync(NetworkStreams primary, NetworkStreams secondary)
  {
    boolean serialized = true;
    try
    {
      primary.output.writeLong(getSeed());

      primary.output.writeByte(this.maxLaps);
      primary.output.writeByte(this.raceMode);
      primary.output.writeByte(this.finishedCount);
      primary.output.writeByte(this.trackId);
      primary.output.writeByte(this.qualifTurns);
      primary.output.writeByte(this.controlMode);
      primary.output.writeBoolean(this.pit != null);
      primary.output.writeBoolean(this.qualify != null);
      primary.output.writeBoolean((this.qualify != null) && (this.qualify.isVisible()));
      long l1;
      // Sends the time left rather than a clock time, clamped at 0. Example: a deadline 5000 ms
      // ahead sends 5000, and the reader adds it to its own clock, so the two clocks need not
      // agree.
      if ((l1 = this.syncDeadline - System.currentTimeMillis()) < 0L) {
        l1 = 0L;
      }
      primary.output.writeLong(l1);

      // Full game state follows only while the session's gameState is 2. Otherwise a single false
      // marks its absence.
      if (this.currentGame.gameState == 2) {
        primary.output.writeBoolean(true);
        serialized = this.gameState.writeState(primary, secondary);
      } else {
        primary.output.writeBoolean(false);
      }
      return serialized;
    } catch (final Exception localException) {
      Log.logOut("sync failed");
      return false;
    }
  }

  /**
   * Reads the header in the order writeSync wrote it, with busy set so refreshGame does not run on
   * half-read state. Afterwards it opens or closes the race settings and qualifying dialogs to
   * match the sender, and shows the car sheet once racing is under way.
   */
  public final boolean readSync(NetworkStreams primary, NetworkStreams secondary)
  {
    if (!isStartupDone())
      return false;
    this.busy = true;

    boolean synced = true;

    boolean pitOpen = false;
    boolean qualifOpen = false;
    try {
      setSeed(primary.input.readLong());

      this.maxLaps = primary.input.readByte();
      // Each car's minimum laps follow the received lap count, as in beginRace; mode 0 sets it
      // back to 1 at the end.
      Car.minLaps = this.maxLaps;

      this.raceMode = primary.input.readByte();
      this.finishedCount = primary.input.readByte();
      this.trackId = primary.input.readByte();
      this.qualifTurns = primary.input.readByte();
      this.controlMode = primary.input.readByte();
      pitOpen = primary.input.readBoolean();
      qualifOpen = primary.input.readBoolean();
      // The visibility flag is read and discarded, which keeps the stream aligned with writeSync.
      primary.input.readBoolean();
      long timeLeft = primary.input.readLong();

      this.syncDeadline = (System.currentTimeMillis() + timeLeft);

      if (primary.input.readBoolean())
        synced = this.gameState.readState(primary, secondary);
    }
    catch (Exception localObject) {
      this.busy = false;
      Log.logOut("sync failed");
      return false;
    }

    this.busy = false;

    if (pitOpen) {
      if (this.pit != null) {
        this.pit.dispose();
        this.pit = null;
      }
      this.pit = new RaceSettingsDialog(this, this.gameState, this.currentGame);
      this.pit.show();
    } else if (this.pit != null) {
      this.pit.dispose();
      this.pit = null;
    }

    if (qualifOpen) {
      if (this.qualify != null) {
        this.qualify.dispose();
        this.qualify = null;
      }
      if (this.qualifyRecord == null)
        this.qualifyRecord = new TimingRecord(1000, Long.MAX_VALUE, 1000, 1000, 0);

      Car unit = null;

      if (this.currentGame.localSlot != -1) {
        unit = this.gameState.getUnit(this.gameState.activeCell, 0);
      }
      this.qualify = new QualifDialog(this, this.gameState, this.currentGame, unit);

      this.qualify.show();
    } else if (this.qualify != null) {
      this.qualify.dispose();
      this.qualify = null;
    }

    if (this.gameState.speedLevel == 1) {
      if (this.carSheet == null) {
        showCarSheet();
        this.carSheet.updateContents();
        this.carSheet.show();
      }
      this.mapView.requestFullRedraw();
    } else if (CircuitGame.mode == 0) {
      Car.minLaps = 1;
    }
    return synced;
  }

  public final int getPlayerCount() {
    return this.gameState.tier;
  }

  public final int getDriverCount() {
    if (this.gameState != null) {
      return this.gameState.allUnits.size();
    }
    return 0;
  }

  /**
   * Stores the track name; a host also wakes the internet thread, so the change gets reported on
   * its next pass.
   */
  public final void setTrackName(String name) {
    this.trackName = name;
    if ((this.currentGame != null) && (this.currentGame.role == 0) &&
      (this.internetUpdateThread != null))
      this.internetUpdateThread.wake();
  }

  /**
   * Only a host applies the server's circuit command to the session.
   */
  public final void sendCommand(String command) {
    if ((this.currentGame == null) || (this.currentGame.role != 0)) {
      return;
    }
    this.currentGame.changeCircuit(command);
  }

  public final void pitSession() {
    if ((this.currentGame == null) || (this.currentGame.role != 0)) {
      return;
    }
    this.currentGame.disableControls();
  }

  /**
   * Accepts a choice only from the currently selected cell, once startup is done. It looks up the
   * candidate by id among that cell's options and applies it. Any missing step gives false.
   */
  public final boolean requestSwap(int carIndex, int unitType) {
    if ((carIndex == -1) || (!isStartupDone()))
      return false;
    if (carIndex != this.gameState.selectedCell)
      return false;
    Player selectedCell;
    if ((selectedCell = this.gameState.getSelectedCell()) == null)
      return false;
    Car unit;
    if ((unit = selectedCell.getSlot(this.gameState.selectedIndex)) == null)
      return false;
    MoveOption carInfo = this.gameState.pickCandidateById(unitType, unit);

    return this.gameState.applyCandidate(carIndex, carInfo);
  }

  public final boolean useBrake(int carIndex, int slot) {
    if ((carIndex == -1) || (!isStartupDone()))
      return false;
    return this.gameState.moveSelected(carIndex, slot);
  }

  /**
   * Refused unless controlMode is 1, matching the F8 key, which works only in that mode.
   */
  public final boolean useFuel(int carIndex, int slot) {
    if ((carIndex == -1) || (this.controlMode != 1) || (!isStartupDone())) {
      return false;
    }
    return this.gameState.raiseSelected(carIndex, slot);
  }

  /**
   * Always refuses, whatever the arguments.
   */
  public final boolean useEngine(int carIndex, int slot)
  {
    return false;
  }

  public final boolean declineSlipstream(int carIndex, int slot)
  {
    if ((carIndex == -1) || (!isStartupDone())) {
      return false;
    }
    return this.gameState.acceptSelection(carIndex);
  }

  /**
   * Changes a cell's settings, then refreshes any open race settings or standings dialog.
   */
  public final void updateSetting(int carIndex, int speed, int setupType) {
    if ((carIndex == -1) || (!isStartupDone())) {
      return;
    }

    this.gameState.setCellPosition(carIndex, speed, setupType);

    if (this.pit != null)
      this.pit.refresh();
    if (this.standings != null)
      this.standings.refresh();
  }

  public final void applySetting(int carIndex, int speedLevel, int variantId) {
    if ((carIndex == -1) || (!isStartupDone())) {
      return;
    }

    this.gameState.updateCellUnit(carIndex, speedLevel, variantId);

    if (this.pit != null)
      this.pit.refresh();
  }

  public final void setCarReady(int carIndex, int speedLevel, int variantId) {
    if ((carIndex == -1) || (!isStartupDone())) {
      return;
    }

    this.gameState.setCellCounter(carIndex, speedLevel, variantId);

    if (this.pit != null)
      this.pit.refresh();
  }

  public final boolean selectGear(int cellIndex, int gear) {
    if ((cellIndex == -1) || (!isStartupDone()))
      return false;
    return this.gameState.splitSelected(cellIndex, gear);
  }

  public final boolean previewGear(int carIndex, int gear) {
    if ((carIndex == -1) || (!isStartupDone()))
      return false;
    return this.gameState.dropSelected(carIndex, gear);
  }

  /**
   * Like the other network-driven setters: -1 or an unfinished startup refuses; otherwise the game
   * state decides.
   */
  public final boolean setOption(int carIndex, Bonus carSetup, boolean disablePit) {
    if ((carIndex == -1) || (!isStartupDone()))
      return false;
    return this.gameState.applyCellChange(carIndex, carSetup, disablePit);
  }

  public final boolean setFlag(int cellIndex, int label, int index, boolean added)
  {
    if ((cellIndex == -1) || (!isStartupDone())) {
      return false;
    }
    return this.gameState.stepSelectedCell(cellIndex, index, added);
  }

  public final boolean setCarOption(int carIndex, int unitIndex, Bonus controlSetup)
  {
    if ((carIndex == -1) || (!isStartupDone())) {
      return false;
    }
    if (!this.gameState.setCellParams(carIndex, unitIndex, controlSetup)) {
      return false;
    }
    if (this.pit != null)
      this.pit.refresh();
    if (this.standings != null)
      this.standings.refresh();
    return true;
  }

  /**
   * Takes a look-and-feel class name and redraws the frame and each open dialog in it. Any of the
   * caught failures leaves the previous look in place and returns false.
   */
  public final boolean setLookAndFeel(String newLookAndFeel)
  {
    try {
      UIManager.setLookAndFeel(newLookAndFeel);
      SwingUtilities.updateComponentTreeUI(this);
      if (this.pit != null)
        SwingUtilities.updateComponentTreeUI(this.pit);
      if (this.standings != null)
        SwingUtilities.updateComponentTreeUI(this.standings);
      if (this.carSheet != null) {
        SwingUtilities.updateComponentTreeUI(this.carSheet);
      }
      if (this.currentGame != null) {
        if (NetworkSession.activeDialog != null) {
          SwingUtilities.updateComponentTreeUI(NetworkSession.activeDialog);
        }
        if (NetworkSession.gameDialog != null) {
          SwingUtilities.updateComponentTreeUI(NetworkSession.gameDialog);
        }
      }
      SwingUtilities.updateComponentTreeUI(this);
    }
    catch (UnsupportedLookAndFeelException localException) {
      return false;
    }
    catch (IllegalAccessException e) {
      System.out.println(new StringBuffer().append("IllegalAccessException Error:").append(e).toString());
      return false;
    }
    catch (ClassNotFoundException e) {
      System.out.println(new StringBuffer().append("ClassNotFoundException Error:").append(e).toString());
      return false;
    }
    catch (InstantiationException e) {
      System.out.println(new StringBuffer().append("InstantiateException Error:").append(e).toString());
      return false;
    }
    return true;
  }

  /**
   * Asks for confirmation, remembers the window geometry, closes the dialogs and stops the refresh
   * thread. It then leaves any race, disconnects through ProgressDialog job 4, saves the settings
   * and exits the JVM.
   */
  private void exitApp()
  {
    if (this.currentGame != null) {
      if (!confirmAbort())
        return;
    } else {
      int option = JOptionPane.showConfirmDialog(this, Messages.get("ABORTGAMESTR"), Messages.get("LEAVEGAMESTR"), JOptionPane.YES_NO_OPTION);

      if (option != JOptionPane.YES_OPTION) {
        return;
      }
    }
    // The position is stored only when the window is not maximized, so the saved normal position
    // is the one restored later.
    if (getExtendedState() != JFrame.MAXIMIZED_BOTH) {
      this.windowPos = getLocation();
      this.maximized = false;
    } else {
      this.maximized = true;
    }

    if (this.pit != null) {
      this.pit.dispose();
      this.pit = null;
    }
    if (this.standings != null) {
      this.standings.dispose();
      this.standings = null;
    }
    if (this.qualify != null) {
      this.qualify.dispose();
      this.qualify = null;
    }
    // The refresh thread is stopped before leaving the race, so it cannot run refreshGame on a
    // session that is being torn down.
    this.updateThread.requestStop();
    this.updateThread.interrupt();

    leaveRace(false);

    hideCarSheetWindow();

    if (this.internetConnected) {
      new ProgressDialog(this, Messages.get("DISCONNECTSTR"), Messages.get("WAITINTERNETMSGSTR"), 4, null).show();
    }

    saveSettings();

    instance = null;

    System.exit(0);
  }

  /**
   * True with no game session, or when the session's role is 1 and no local slot is held.
   */
  public final boolean isSessionFree() {
    if (this.currentGame == null) {
      return true;
    }

    if ((this.currentGame.role == 1) && (this.currentGame.localSlot == -1))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns 3 when there is no cell or its selected value is not 2. In mode 0 it also returns 3
   * until the qualifying limit is reached and the cell's first car is updated. In mode 1 it
   * returns 1 when another cell is selected. Otherwise it returns 2 within 1 s of the cell's last
   * action and 0 after.
   */
  public final int getDriverStatus(int index)
  {
    if (this.gameState == null) {
      return 3;
    }
    Player cell;
    if ((cell = this.gameState.getCell(index)) == null) {
      return 3;
    }
    if (cell.selected != 2) {
      return 3;
    }
    if (CircuitGame.mode == 0) {
      if (this.qualify == null) {
        return 3;
      }
      if (!this.qualify.limitReached) {
        return 3;
      }
      if (!cell.getSlot(0).updated) {
        return 3;
      }
      long l1;
      if ((l1 = System.currentTimeMillis()) < cell.lastActionTime + 1000L) {
        return 2;
      }

      return 0;
    }

    if (CircuitGame.mode == 1) {
      long l1;
      if (this.pit != null) {
        if (cell.getSlot(0).pitCount == 1) {
          return 3;
        }
        if ((l1 = System.currentTimeMillis()) < cell.lastActionTime + 1000L) {
          return 2;
        }

        return 0;
      }

      Player pl = this.gameState.getSelectedCell();
      if (pl.playerId != index) {
        return 1;
      }
      if ((l1 = System.currentTimeMillis()) < cell.lastActionTime + 1000L) {
        return 2;
      }
      return 0;
    }

    return 3;
  }

  /**
   * 0 only for an existing cell whose selected value is 2; 3 otherwise.
   */
  public final int getDriverState(int index)
  {
    if (this.gameState == null) {
      return 3;
    }
    Player cell;
    if ((cell = this.gameState.getCell(index)) == null) {
      return 3;
    }
    if (cell.selected != 2) {
      return 3;
    }
    return 0;
  }

  /**
   * With no session it does nothing and returns true. With confirm, a declined prompt returns
   * false and keeps the session. Otherwise a host cancels on the server, the session shuts down,
   * the quit item is disabled, and the timer, results and car sheet close.
   */
  public final boolean leaveRace(boolean confirm) {
    if (this.currentGame != null) {
      if ((confirm) && (!confirmAbort())) {
        return false;
      }
      if (this.currentGame.role == 0) {
        sendCancelSession();
      }
      this.currentGame.shutdown();
      this.currentGame = null;

      this.quitItem.setEnabled(false);

      this.gameState.setSpeedLevel(0);

      if (this.chronoDialog != null) {
        this.chronoDialog.dispose();
        this.chronoDialog = null;
      }

      hideRaceResults();
      hideCarSheetWindow();
    }
    return true;
  }

  /**
   * Leaving the current race must succeed first. Type 0 runs the game-creation dialog and wakes
   * the internet thread only if a game was created; type 1 opens practice setup.
   */
  public final boolean showLoginOptions() {
    if ((this.currentGame != null) && (!leaveRace(true))) {
      return false;
    }

    GameTypeDialog gameTypeDlg;
    (gameTypeDlg = new GameTypeDialog(this)).show();
    if (gameTypeDlg.selectedType == 0) {
      ConnectionDialog connectionDialog;
      (connectionDialog = new ConnectionDialog(this, this.gameName, this.gameLockMode)).show();
      if (!connectionDialog.created)
        return false;
      if (this.internetUpdateThread != null)
        this.internetUpdateThread.wake();
    }
    else if (gameTypeDlg.selectedType == 1) {
      showCarSetup();
    }
    return true;
  }

  /**
   * Fails if the current race cannot be left. A session that does not initialize is dropped. On
   * success the quit item is enabled and field 4 of the game line becomes the port.
   */
  public final boolean joinRace(String[] parts, String joinedGameName) {
    if (!leaveRace(true)) {
      return false;
    }
    // Set before the session, which may open the window (its title) on its first message.
    this.gameName = joinedGameName;

    this.currentGame = new NetworkSession(this, parts);
    if (!this.currentGame.initialized) {
      this.currentGame = null;
      return false;
    }
    this.quitItem.setEnabled(true);
    setPort(Integer.parseInt(parts[4]));

    if (this.internetUpdateThread != null)
      this.internetUpdateThread.wake();
    return true;
  }

  /**
   * Opens a session for a local game id; on failure the field is reset to null, so currentGame is
   * never left half built.
   */
  public final boolean loadRace(int localGameId) {
    this.currentGame = new NetworkSession(this, localGameId);
    if (!this.currentGame.initialized) {
      this.currentGame = null;
      return false;
    }
    this.quitItem.setEnabled(true);
    return true;
  }

  /**
   * Leaves a network session, which runs leaveRace's cleanup, or cleans up a local one directly.
   * The lobby then reappears while connected. Returns false only when the user declines to leave.
   */
  public final boolean stopSession(boolean confirm) {
    if (this.currentGame != null) {
      if (!leaveRace(confirm)) {
        return false;
      }
    } else {
      this.gameState.setSpeedLevel(0);

      if (this.chronoDialog != null) {
        this.chronoDialog.dispose();
        this.chronoDialog = null;
      }

      hideRaceResults();
      hideCarSheetWindow();
    }

    if (this.internetConnected) {
      showInternetGames();
    }
    return true;
  }

  /**
   * Closes every race dialog and the lobby window, then disconnects through ProgressDialog job 4,
   * with the wait cursor shown throughout.
   */
  public final void resetSession() {
    Cursor cursor = this.mapView.getCursor();
    this.mapView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    stopSession(false);
    hideInternetWindow();
    if (this.pit != null) {
      this.pit.dispose();
      this.pit = null;
    }
    if (this.standings != null) {
      this.standings.dispose();
      this.standings = null;
    }
    if (this.chronoDialog != null) {
      this.chronoDialog.dispose();
      this.chronoDialog = null;
    }
    if (this.attemptsDialog != null) {
      this.attemptsDialog.dispose();
      this.attemptsDialog = null;
    }
    new ProgressDialog(this, Messages.get("DISCONNECTSTR"), Messages.get("WAITINTERNETMSGSTR"), 4, null).show();
    this.mapView.setCursor(cursor);
  }

  public final void quitApp() {
    exitApp();
  }

  public final void showCredits() {
    new AboutDialog(this).show();
  }

  /**
   * A cancelled type dialog sets playStyle 1, which limits gear keys to F1 through F5. The chosen
   * type is still read, so the dialog's own selectedType decides whether anything starts.
   */
  public final void startSingleRace() {
    GameTypeDialog typeDlg;
    (typeDlg = new GameTypeDialog(this)).show();
    if (typeDlg.cancelled)
      CircuitGame.playStyle = 1;
    else {
      CircuitGame.playStyle = 0;
    }
    if (typeDlg.selectedType == 0) {
      startSingleRaceOptions();
      return;
    }
    if (typeDlg.selectedType == 1) {
      showCarSetup();
    }
  }

  /**
   * Reads the practice setup. trackId is the weather list index minus 1, so the first entry gives
   * -1. Then it starts practice with the chosen cars.
   */
  public final void showCarSetup() {
    FreeQualifyingDialog freeQualifyingDlg;
    (freeQualifyingDlg = new FreeQualifyingDialog(this, presetCars, this.trackName, this.trackId)).show();
    if (!freeQualifyingDlg.started) return;
    this.trackName = ((String)freeQualifyingDlg.trackCombo.getSelectedItem());

    this.timeSetting = 1;
    this.variant = 0;

    PersistentPair[] cars = freeQualifyingDlg.getSettings();

    this.trackId = (freeQualifyingDlg.weatherCombo.getSelectedIndex() - 1);

    startRaceWithSlots(cars);
  }

  /**
   * Reads the race settings. Laps are the list index plus 1, trackId the weather index minus 1,
   * and controlMode the rule index plus 1. Then the race is started.
   */
  public final void startSingleRaceOptions() {
    GameSettingsDialog settings;
    (settings = new GameSettingsDialog(this, presetCars, gridCars, this.maxLaps, this.timeSetting, this.variant, this.trackName, this.trackId, this.raceMode, this.controlMode)).show();
    if (!settings.started) return;
    this.trackName = ((String)settings.siteComboBox.getSelectedItem());
    this.maxLaps = (1 + settings.turnComboBox.getSelectedIndex());

    this.timeSetting = settings.humanComboBox.getSelectedIndex();
    this.variant = settings.cpuComboBox.getSelectedIndex();
    PersistentPair[] cars = settings.getHumanPlayers();
    PersistentPair[] extra = settings.getCpuPlayers();

    this.trackId = (settings.weatherComboBox.getSelectedIndex() - 1);
    this.raceMode = settings.qualificationComboBox.getSelectedIndex();

    this.controlMode = (settings.ruleTypeComboBox.getSelectedIndex() + 1);
    startRace(cars, extra);
  }

  /**
   * Brings back an open lobby. Otherwise it shows the connect dialog and, on success, stores the
   * credentials and saves settings. It then restarts the internet thread so status reports begin,
   * and warns when the server's version is above the number this client sends at login.
   */
  public final void showInternetGame()
  {
    if (this.internetPanel != null) {
      this.internetPanel.setActive(true);
      this.internetPanel.show();
      this.internetPanel.toFront();
      return;
    }
    Cursor cursor = this.mapView.getCursor();
    this.mapView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    ConnectDialog connect;
    (connect = new ConnectDialog(this, this.loginName, this.loginPassword, this.rememberPassword)).show();
    if (!connect.connected) {
      this.mapView.setCursor(cursor);
      return;
    }

    if (this.loginStatus == 1) {
      presetCars[0].first = (this.loginName = connect.loginField.getText());
    } else {
      presetCars[0].first = this.anonymousName;
    }

    this.loginPassword = new String(connect.passwordField.getPassword());
    this.rememberPassword = connect.rememberPassword.isSelected();

    saveSettings();

    this.internetConnected = true;

    // Any old internet thread is stopped and interrupted before a new one starts, so only one
    // drains the queue.
    if (this.internetUpdateThread != null) {
      this.internetUpdateThread.requestStop();
      this.internetUpdateThread.interrupt();
      this.internetUpdateThread = null;
    }
    this.internetUpdateThread = new InternetUpdateThread();
    this.internetUpdateThread.start();

    this.connectionState = 2;

    this.mapView.setCursor(cursor);

    if (this.serverVersion > 0.944)
    {
      JOptionPane.showMessageDialog(this, new StringBuffer().append(Messages.get("DOWNLOADNEWVERSTR")).append(" ").append(this.serverVersion).toString(), Messages.get("NEWVERAVAILABLESTR"), JOptionPane.WARNING_MESSAGE);
    }

    this.mapView.setCursor(cursor);
  }

  /**
   * The command words given here are what actionPerformed and itemStateChanged match. The quit
   * item starts disabled and is enabled by joinRace and loadRace. The Window menu starts empty,
   * and addMenuItem fills it as windows open.
   */
  private void buildMenus()
  {
    Menu gameMenu = new Menu(Messages.get("MENUFILESTR"));
    Menu editMenu = new Menu(Messages.get("MENUEDITSTR"));
    this.windowMenu = new Menu(Messages.get("MENUWINDOWSTR"));
    Menu helpMenu = new Menu(Messages.get("MENUHELPSTR"));

    gameMenu.add(new MenuItemView(Messages.get("SINGLESTR"), "Single"));
    gameMenu.addSeparator();
    gameMenu.add(new MenuItemView(Messages.get("MULTISTR"), "Multi"));
    gameMenu.addSeparator();
    this.quitItem = new MenuItemView(Messages.get("QUITRACESTR"), "QuitRace");
    this.quitItem.setEnabled(false);
    gameMenu.add(this.quitItem);
    gameMenu.addSeparator();
    gameMenu.add(new MenuItemView(Messages.get("QUITSTR"), "Quit"));

    editMenu.add(new MenuItemView(Messages.get("OPTIONSTR"), "Options"));

    helpMenu.add(new MenuItemView(Messages.get("FDOWEBSITESTR"), "FdoWeb"));
    helpMenu.add(new MenuItemView(Messages.get("VIEWRULESSTR"), "ViewRules"));
    helpMenu.add(new MenuItemView(Messages.get("VIEWFAQSTR"), "ViewFAQ"));
    helpMenu.add(new MenuItemView(Messages.get("CREDITSSTR"), "Credits"));

    this.carSheetChk = new CheckboxMenuItemView(Messages.get("CARSHEETSTR"), "carSheet");
    this.chatChk = new CheckboxMenuItemView(Messages.get("CHATSTR"), "chatDlg");

    this.internetGamesChk = new CheckboxMenuItemView(Messages.get("INTERNETGAMESTR"), "internetGames");
    this.raceResultChk = new CheckboxMenuItemView(Messages.get("RACERESSTR"), "raceResult");

    MenuBar main;
    if ((main = getMenuBar()) == null)
      main = new MenuBar();
    main.add(gameMenu);
    main.add(editMenu);
    main.add(this.windowMenu);
    main.add(helpMenu);
    setMenuBar(main);
  }

  /**
   * Dispatches menu commands by word. QuitRace reopens the lobby only after the user confirms
   * leaving; Quit goes through exitApp's confirmation.
   */
  public final void actionPerformed(ActionEvent event)
  {
    Object source;
    if ((source = event.getSource()) instanceof MenuItem) {
      MenuItemView item;
      String command;
      if ((command = (item = (MenuItemView)source).command).equals("Multi")) {
        showInternetGame();
        return;
      }
      if (command.equals("Single")) {
        startSingleRace();
        return;
      }
      if (command.equals("Options")) {
        new OptionsDialog(this).show();
        return;
      }
      if (command.equals("Credits")) {
        showCredits();
        return;
      }
      if (command.equals("FdoWeb")) {
        BrowserLauncher.open(Messages.SERVER_URL);
        return;
      }
      if (command.equals("ViewFAQ")) {
        BrowserLauncher.open(new StringBuffer().append(Messages.SERVER_URL).append(Messages.FAQ_PAGE).toString());
        return;
      }
      if (command.equals("ViewRules")) {
        BrowserLauncher.open(new StringBuffer().append(Messages.SERVER_URL).append(Messages.RULES_PAGE).toString());
        return;
      }
      if (command.equals("QuitRace")) {
        if (leaveRace(true)) {
          showInternetGames();
          return;
        }
      }
      else if (command.equals("Quit"))
        quitApp();
    }
  }

  /**
   * Shows or hides each window to match its checkbox. A box for a window that does not exist is
   * ignored.
   */
  public final void itemStateChanged(ItemEvent event)
  {
    Object source;
    if ((source = event.getSource()) instanceof CheckboxMenuItem) {
      CheckboxMenuItemView item;
      String command;
      if (((command = (item = (CheckboxMenuItemView)source).command).equals("carSheet")) && (this.carSheet != null))
      {
        if (item.getState()) {
          this.showCars = true;
          this.carSheet.show();
        } else {
          this.showCars = false;
          this.carSheet.hide();
        }
      }
      if ((command.equals("chatDlg")) &&
        (this.currentGame != null) && (NetworkSession.activeDialog != null))
      {
        if (item.getState()) {
          NetworkSession.activeDialog.show();
        } else {
          NetworkSession.activeDialog.hide();
        }
      }
      if ((command.equals("internetGames")) && (this.internetPanel != null))
      {
        if (item.getState()) {
          this.internetPanel.show();
          this.internetPanel.setActive(true);
        } else {
          this.internetPanel.hide();
          this.internetPanel.setActive(false);
        }
      }
      if ((command.equals("raceResult")) && (this.raceResultDialog != null))
      {
        if (item.getState())
          this.raceResultDialog.show();
        else
          this.raceResultDialog.hide();
      }
    }
  }

  /**
   * Completes the last space-separated word of the chat input with a player name from the session.
   * It appends the missing letters and a space. Example: "hi jo" with a match "john" becomes "hi
   * john ".
   */
  public final boolean completeWord() {
    if (this.currentGame == null) return false;
    if (this.currentGame.chatPanel == null) return false;
    String text;
    int i;
    if ((i = (text = this.currentGame.chatPanel.getInputText()).length()) <= 0)
      return false;
    String[] words;
    if ((words = text.split(" ")).length <= 0)
      return false;
    String match;
    if ((match = this.currentGame.completePlayerName(words[(words.length - 1)])) != null) {
      String keys = match.substring(words[(words.length - 1)].length());

      keys = new StringBuffer().append(text).append(keys).append(" ").toString();

      this.currentGame.chatPanel.setInputText(keys);
      return true;
    }
    return false;
  }

  public final void keyTyped(KeyEvent keyevent)
  {
  }

  /**
   * F12 hides the map overlays until released. The local player picks a gear with a function key:
   * F3 gives speed 3. With confirmGearWithSpace the first press only previews, and space confirms
   * the last previewed gear; otherwise the gear applies at once. F7 and F8 (F8 only in control
   * mode 1) spend or, with Shift, return an adjustment while moving.
   */
  public final void keyPressed(KeyEvent keyevent)
  {
    String text;
    int length;
    boolean ctrl = keyevent.isControlDown();
    boolean shift = keyevent.isShiftDown();
    char key = keyevent.getKeyChar();
    int keyCode = keyevent.getKeyCode();

    Player player = null;
    if (this.gameState != null) {
      player = this.gameState.getSelectedCell();
    }
    if ((keyCode == KeyEvent.VK_F12) && (this.mapView != null) && (this.gameState != null) &&
      (this.gameState.speedLevel == 1) && ((CircuitGame.mode == 0) || (CircuitGame.mode == 1))) {
      this.mapView.setShowOverlays(false);
      return;
    }

    Car car;
    if ((player != null) && (player.selected == 0) &&
      (this.gameState.speedLevel == 1) && ((CircuitGame.mode == 0) || (CircuitGame.mode == 1))) {
      car = this.gameState.getSelectedUnit();

      if (!car.moving) {
        // F1..F6 (F1..F5 in the alternate play style) pick a gear.
        int lastGearKey = KeyEvent.VK_F6;
        if (CircuitGame.playStyle == 1)
          lastGearKey = KeyEvent.VK_F5;
        if ((keyCode >= KeyEvent.VK_F1) && (keyCode <= lastGearKey)) {
          int speed = keyCode - KeyEvent.VK_F1 + 1;
          if (car.isReachable(speed)) {
            if (this.confirmGearWithSpace) {
              if (car.lastRoll != speed) {
                this.gameState.dropSelected(car.carIndex, speed);
                this.gameState.commitMove(speed, -1, -1, -1, false);
                car.updateTotals(speed);
              }
            } else {
              this.gameState.splitSelected(car.carIndex, speed);
            }
          }
        } else if ((key == ' ') && (this.confirmGearWithSpace) && (car.lastRoll != -1)) {
          this.gameState.splitSelected(car.carIndex, car.lastRoll);
        }
        if (this.carSheet != null)
          this.carSheet.updateStats();
      }

      if ((CircuitGame.mode != 0) && (car.moving)) {
        if (keyCode == KeyEvent.VK_F7) {
          if (!shift) {
            if (car.statA - car.totalFirst > 0) {
              this.gameState.moveSelected(car.carIndex, 1);
              if (this.carSheet != null)
                this.carSheet.updateStats();
            }
          }
          else if (car.adjustFirst > 0) {
            this.gameState.moveSelected(car.carIndex, -1);
            if (this.carSheet != null) {
              this.carSheet.updateStats();
            }
          }
        }
        if ((this.controlMode == 1) && (keyCode == KeyEvent.VK_F8)) {
          if (!shift) {
            // Unlike F7, an F8 step is allowed only while adjustSecond is 0, so a single F8
            // adjustment can be pending at once.
            if ((car.statB - car.totalSecond > 0) &&
              (car.adjustSecond == 0)) {
              this.gameState.raiseSelected(car.carIndex, 1);
              if (this.carSheet != null)
                this.carSheet.updateStats();
            }
          }
          else if (car.adjustSecond > 0) {
            this.gameState.raiseSelected(car.carIndex, -1);
            if (this.carSheet != null) {
              this.carSheet.updateStats();
            }
          }
        }
      }
      return;
    }

    // The frame takes the keys, so chat typing is rebuilt here. Backspace trims one character,
    // Ctrl+Space completes a name, and Enter and keys with no character are ignored.
    if ((this.currentGame != null) && (this.currentGame.chatPanel != null))
    {
      length = (text = this.currentGame.chatPanel.getInputText()).length();

      if (key == '\b') {
        if (length > 0)
          this.currentGame.chatPanel.setInputText(text.substring(0, length - 1));
      } else {
        if ((ctrl) && (key == ' ') && (length > 0)) {
          completeWord();
          return;
        }
        if ((key == KeyEvent.CHAR_UNDEFINED) || (keyCode == KeyEvent.VK_ENTER)) {
          return;
        }
        text = new StringBuffer().append(text).append(keyevent.getKeyChar()).toString();
        this.currentGame.chatPanel.setInputText(text);
      }
    }
  }

  public final void keyReleased(KeyEvent keyevent)
  {
    char key = keyevent.getKeyChar();
    int keyCode = keyevent.getKeyCode();

    Player player = null;
    if (this.gameState != null) {
      player = this.gameState.getSelectedCell();
    }
    // Releasing F12 always brings the overlays back, whatever the mode.
    if ((keyCode == KeyEvent.VK_F12) && (this.mapView != null)) {
      this.mapView.setShowOverlays(true);
      return;
    }
    Car car;
    if ((player != null) && (player.selected == 0) &&
      (CircuitGame.mode == 0)) {
      car = this.gameState.getSelectedUnit();

      // Escape completes the local player's car, in mode 0 only.
      if (keyCode == KeyEvent.VK_ESCAPE) {
        if (CircuitGame.mode == 0)
          this.gameState.completeUnit(car);
      }
    }
  }

  public final void windowActivated(WindowEvent windowevent)
  {
  }

  public final void windowClosed(WindowEvent windowevent)
  {
  }

  public final void windowClosing(WindowEvent windowevent)
  {
    exitApp();
  }

  public final void windowDeactivated(WindowEvent windowevent)
  {
  }

  public final void windowDeiconified(WindowEvent windowevent)
  {
  }

  public final void windowIconified(WindowEvent windowevent)
  {
  }

  public final void windowOpened(WindowEvent windowevent)
  {
  }

  /**
   * Stores the size only when the window is not maximized, so the saved size stays the normal one.
   */
  public final void componentResized(ComponentEvent componentevent)
  {
    if (getExtendedState() != JFrame.MAXIMIZED_BOTH)
      getSize(this.windowSize);
  }

  public final void componentMoved(ComponentEvent componentevent)
  {
  }

  public final void componentShown(ComponentEvent componentevent)
  {
  }

  public final void componentHidden(ComponentEvent componentevent)
  {
  }

  public final void windowStateChanged(WindowEvent windowevent)
  {
    int i = windowevent.getOldState();
    i = windowevent.getNewState();
  }

  /**
   * Reads the settings file in the order saveSettings writes it, with version checks for fields
   * added later. Any error, such as a missing or short file, stops reading there and keeps
   * defaults for the rest. Example: a version 5 file sets values up to the server message and
   * leaves sound, control mode, proxy and later fields at their defaults.
   */
  public final void loadSettings()
  {
    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    DataInputStream in = null;
    try {
      int version = (in = new DataInputStream(new FileInputStream("EvbeNix.cfn"))).readInt();

      presetCars[0].first = NetworkSession.readString(in);

      this.maximized = in.readBoolean();

      this.chatWindowPos.x = in.readInt();
      this.chatWindowPos.y = in.readInt();
      this.windowPos.x = in.readInt();
      this.windowPos.y = in.readInt();
      this.windowSize.width = in.readInt();
      this.windowSize.height = in.readInt();
      this.stateWindowPos.x = in.readInt();
      this.stateWindowPos.y = in.readInt();
      this.stateWindowSize.width = in.readInt();
      this.stateWindowSize.height = in.readInt();

      this.trackName = NetworkSession.readString(in);

      this.trackId = in.readInt();
      this.raceMode = in.readInt();
      this.maxLaps = in.readInt();
      this.timeSetting = in.readInt();
      this.variant = in.readInt();

      // Files of version 2 and older hold five player slots without a count.
      if (version <= 2) {
        for (int i = 0; i < 5; i++) {
          presetCars[i].read(in);
          gridCars[i].read(in);
        }
      } else {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
          presetCars[i].read(in);
          gridCars[i].read(in);
        }
      }

      this.rememberPassword = in.readBoolean();
      if (this.rememberPassword) {
        this.loginName = NetworkSession.readString(in);
        this.loginPassword = NetworkSession.readString(in);
      }

      // Reads and discards the value saveSettings writes as 0, so the fields after it stay
      // aligned.
      in.readInt();
      this.stopWindowPos.x = in.readInt();
      this.stopWindowPos.y = in.readInt();

      ConnectionListener.primaryPort = in.readInt();
      ConnectionListener.secondaryPort = in.readInt();

      this.confirmGearWithSpace = in.readBoolean();
      if (version > 1) {
        this.carCardUnderMouse = in.readBoolean();
        if (version > 3) {
          this.followCar = in.readBoolean();
          if (version > 4) {
            this.serverMessage = NetworkSession.readString(in);
            if (version > 5) {
              this.soundOn = in.readBoolean();
              if (version > 6) {
                this.controlMode = in.readInt();
                if (version > 7) {
                  this.useProxy = in.readBoolean();
                  this.proxyHost = NetworkSession.readString(in);
                  NetworkSession.defaultProxyPort = in.readInt();
                  if (version > 8) {
                    this.proxyAuth = in.readBoolean();
                    this.proxyUser = NetworkSession.readString(in);
                    this.proxyPassword = NetworkSession.readString(in);
                    if (version > 9) {
                      this.toolbarEnabled = in.readBoolean();
                      if (version > 10) {
                        RaceClient.language = NetworkSession.readString(in);
                        RaceClient.lookAndFeel = NetworkSession.readString(in);
                        this.infoUnderMouse = in.readBoolean();
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      in.close();
    } catch (final Exception ex) {
    }
    finally {
      try {
        in.close();
      } catch (final Exception localException) {
      }
    }
    setCursor(cursor);
  }

  /**
   * Writes version 11 with all ten player pairs behind a count, so loadSettings takes its newest
   * path. Every field is written in the order loadSettings reads it. Errors are swallowed, which
   * can leave a partly written file.
   */
  public final void saveSettings()
  {
    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    DataOutputStream out = null;
    try {
      (out = new DataOutputStream(new FileOutputStream("EvbeNix.cfn"))).writeInt(11);

      NetworkSession.writeString(out, presetCars[0].first);

      out.writeBoolean(this.maximized);
      out.writeInt(this.chatWindowPos.x);
      out.writeInt(this.chatWindowPos.y);
      out.writeInt(this.windowPos.x);
      out.writeInt(this.windowPos.y);
      out.writeInt(this.windowSize.width);
      out.writeInt(this.windowSize.height);
      out.writeInt(this.stateWindowPos.x);
      out.writeInt(this.stateWindowPos.y);
      out.writeInt(this.stateWindowSize.width);
      out.writeInt(this.stateWindowSize.height);

      NetworkSession.writeString(out, this.trackName);

      out.writeInt(this.trackId);
      out.writeInt(this.raceMode);
      out.writeInt(this.maxLaps);
      out.writeInt(this.timeSetting);
      out.writeInt(this.variant);

      out.writeInt(10);

      for (int i = 0; i < 10; i++) {
        presetCars[i].write(out);
        gridCars[i].write(out);
      }

      out.writeBoolean(this.rememberPassword);
      if (this.rememberPassword) {
        NetworkSession.writeString(out, this.loginName);

        NetworkSession.writeString(out, this.loginPassword);
      }

      // A placeholder 0 that loadSettings reads and discards.
      out.writeInt(0);

      out.writeInt(this.stopWindowPos.x);
      out.writeInt(this.stopWindowPos.y);

      out.writeInt(ConnectionListener.primaryPort);
      out.writeInt(ConnectionListener.secondaryPort);

      out.writeBoolean(this.confirmGearWithSpace);

      out.writeBoolean(this.carCardUnderMouse);

      out.writeBoolean(this.followCar);

      NetworkSession.writeString(out, this.serverMessage);

      out.writeBoolean(this.soundOn);

      out.writeInt(this.controlMode);

      out.writeBoolean(this.useProxy);

      NetworkSession.writeString(out, this.proxyHost);

      out.writeInt(NetworkSession.defaultProxyPort);

      out.writeBoolean(this.proxyAuth);

      NetworkSession.writeString(out, this.proxyUser);

      NetworkSession.writeString(out, this.proxyPassword);

      out.writeBoolean(this.toolbarEnabled);

      NetworkSession.writeString(out, RaceClient.language);

      NetworkSession.writeString(out, RaceClient.lookAndFeel);

      out.writeBoolean(this.infoUnderMouse);

      out.close();
    } catch (final Exception ex) {
    }
    finally {
      try {
        out.close();
      } catch (final Exception localException) {
      }
    }
    setCursor(cursor);
  }

  public static final long getSeed()
  {
    return RaceClient.seedValue;
  }

  public static final void setSeed(long newSeed)
  {
    RaceClient.seedValue = newSeed;
  }

  // Draws from a seed shared between players, so every client gets the same sequence.
  public static final int nextRandom(int bound)
  {
    // Each call reseeds from seedValue and stores the next long as the new seed. The values
    // therefore depend only on the seed and on how many calls came before, and clients keep the
    // same sequence only if they make the same calls in the same order. bound must be positive, or
    // nextInt throws.
    RaceClient.random.setSeed(RaceClient.seedValue);
    int i = RaceClient.random.nextInt(bound);
    RaceClient.seedValue = RaceClient.random.nextLong();
    return i;
  }

  /**
   * Static accessors let the inner classes and threads reach private members of the frame they
   * hold.
   */
  public static final GameBrowserDialog getInternetPanel(RaceClient client)
  {
    return client.internetPanel;
  }

  public static final RaceResultsDialog getRaceResultWindow(RaceClient client)
  {
    return client.raceResultDialog;
  }

  public static final void refreshGameStatic(RaceClient client)
  {
    client.refreshGame();
  }

  public static final void sendStatusStatic(RaceClient client)
  {
    client.sendStatus();
  }
}
