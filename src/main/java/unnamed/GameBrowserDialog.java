/*
 * Builds a non-modal online lobby dialog with two tabs, a chat pane with smiley icons, and a
 * player list. The first tab shows open games; the second shows per-server records for this month
 * or all time. All data comes from tab-separated text pages read line by line through
 * RaceClient.openReader, and lines without a tab are skipped. The constructor loads chat, the
 * lists and the servers once, then starts a polling thread that fetches chat about every 26 s and
 * refreshes the player and game lists about every 31 s. The player and game loads hand their
 * results to the models through SwingUtilities.invokeLater, while the server and record loads set
 * their models directly.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Handles its own buttons, radio buttons and smiley combo box in actionPerformed, and Enter key
 * releases from the chat field or the dialog in keyReleased.
 */
public final class GameBrowserDialog extends JDialog
        implements ActionListener, KeyListener {

    private JButton createButton = null;
    private JButton joinButton = null;
    private JButton quitButton = null;
    private JList playerList = null;
    private JList serverList = null;
    private JTable gameTable = null;
    private JTable resultTable = null;
    /**
     * When false, refreshLists skips both loads; setActive changes it and wakes the poller when it
     * becomes true again.
     */
    private boolean refreshEnabled = true;
    /**
     * Guard that lets only one fetchMessages run at a time across the poller, the constructor and
     * sendChat; volatile so that the reset at the end is seen by other threads.
     */
    private volatile boolean fetchingMessages = false;
    private PollingThread refreshThread;
    private String playerName = "";
    private SimpleAttributeSet greenStyle;
    private SimpleAttributeSet redStyle;

    private Color greenColor;
    private EntryListModel playerListModel;
    private EntryListModel serverListModel;
    private EntryTableModel gameTableModel;
    private EntryTableModel resultTableModel;
    private JTextPane messagePane;
    private StyledDocument messageDocument;
    private JScrollPane messageScroll;
    /**
     * Sent as the last-id query parameter on each chat fetch and updated from the LastID: line
     * that ends the page; stays 0 until such a line carries a value other than -1.
     */
    private int lastId;
    private JTextField chatInput;
    private CarComboBox smileyCombo;
    /**
     * Filled by loadSmileys in step with smileyIcons; the combo box is built from this Vector, so
     * combo index j selects code j.
     */
    private Vector smileyCodes;
    private Vector smileyIcons;
    public JRadioButton thisMonthButton;
    public JRadioButton allTimeButton;
    /**
     * The code of the last selected server list entry; "0" until one is picked. The radio buttons
     * reload results with it.
     */
    public String selectedServer;
    /**
     * Tooltip text indexed by player status code 0 to 7; codes 0 and 1 are empty, and codes 6 and
     * 7 share one label.
     */
    public String[] statusLabels;
    private Color yellowColor;
    private Color orangeColor;

    /**
     * The order of steps matters: buildMainPanel loads the smiley styles in buildMessagePane
     * before buildChatPanel copies smileyCodes into the combo box, and the poller starts only
     * after the first loads are done.
     */
    public GameBrowserDialog(JFrame parent, String playerName) {
        // Non-modal, so the owner frame stays usable while the lobby is open.
        super(parent, false);
        greenStyle = new SimpleAttributeSet();
        redStyle = new SimpleAttributeSet();
        greenColor = new Color(0, 255, 0);
        messagePane = null;
        messageScroll = null;
        lastId = 0;
        chatInput = null;
        smileyCombo = null;
        smileyCodes = new Vector();
        smileyIcons = new Vector();
        selectedServer = "0";
        // Eight slots so that any status code from 0 to 7 indexes directly; initStatusLabels fills
        // them.
        statusLabels = new String[8];
        // Yellow and orange are used by the player and game renderers for status codes 6 and 7.
        yellowColor = new Color(255, 255, 0, 255);
        orangeColor = new Color(255, 160, 0, 255);
        addKeyListener(this);
        setTitle(Messages.getString("INTERNETGAMESTR"));
        setSize(800, 480);
        setResizable(false);
        setLocationRelativeTo(null);
        this.playerName = playerName;
        loadTitleIcon();
        initStatusLabels();
        greenStyle.addAttribute(StyleConstants.ColorConstants.Foreground, greenColor);
        redStyle.addAttribute(StyleConstants.ColorConstants.Foreground, Color.red);
        JPanel mainPanel = buildMainPanel();
        JPanel buttonPanel = buildButtonPanel();
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        centerPanel.setAlignmentX(0.5f);
        centerPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        centerPanel.add(mainPanel, BorderLayout.CENTER);
        centerPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        centerPanel.add(buttonPanel, BorderLayout.CENTER);
        centerPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(centerPanel, BorderLayout.CENTER);
        // The first loads run on the constructing thread before the poller exists, so the lists
        // are filled before the dialog first waits.
        fetchMessages();
        refreshLists();
        loadServers();
        // Periodically polls chat messages and the player and game lists until stopped.
        refreshThread = new PollingThread("IUT") {
            private boolean running;
            // True while the thread is sleeping between passes; stopAndIsWaiting reports it.
            private boolean waiting = true;
            // Set by wakeUp to end the sleep loop early; the first pass clears it.
            private boolean wakeRequested = true;

            public final void run() {
                running = true;
                // Zero timestamps make both intervals look expired. The first pass therefore
                // fetches chat at once, and the next pass refreshes the lists, because the inner
                // loop exits immediately while the refresh is still due.
                long lastFetch = 0;
                long lastRefresh = 0;
                long fetchIntervalMs = 26000;
                long refreshIntervalMs = 31000;
                long currentTimeMillis;
                currentTimeMillis = System.currentTimeMillis();
                while (running)
                    try {
                        waiting = false;
                        // Each pass runs at most one task, and chat comes first; when both are
                        // due, the list refresh runs on the very next pass.
                        if (currentTimeMillis - lastFetch > fetchIntervalMs) {
                            fetchMessages();
                            lastFetch = System.currentTimeMillis();
                        } else if (currentTimeMillis - lastRefresh
                                > refreshIntervalMs) {
                            refreshLists();
                            lastRefresh = System.currentTimeMillis();
                        }
                        wakeRequested = false;
                        waiting = true;
                        currentTimeMillis = System.currentTimeMillis();
                        // Sleeps in one-second steps until a wake request arrives or either
                        // interval expires. A wake request only ends the wait early: the next pass
                        // still runs only the task that is due.
                        while (!wakeRequested
                                && currentTimeMillis - lastFetch
                                < fetchIntervalMs
                                && currentTimeMillis - lastRefresh
                                < refreshIntervalMs) {
                            if (running)
                                sleep(1000);
                            currentTimeMillis = System.currentTimeMillis();
                        }
                    } catch (InterruptedException _ex) {}
            }

            // Clears running so that the loop ends after its current pass, and returns whether the
            // thread was sleeping between passes at that moment.
            public final boolean stopAndIsWaiting() {
                running = false;
                return waiting;
            }

            public final void wakeUp() {
                wakeRequested = true;
            }
        };
        refreshThread.start();
        // wakeRequested already starts true, so this call only repeats that state if the first
        // pass has not cleared it yet.
        refreshThread.wakeUp();
    }

    private void loadTitleIcon() {
        // Loads the window icon from a path relative to the working directory; the second argument
        // is only the icon's description.
        setIconImage(new ImageIcon("Resources/chronoSmall.gif", "Essais libres").getImage());
    }

    /**
     * Codes 0 and 1 have no tooltip text. Code 2 is waiting, 3 in race, 4 on web, 5 free
     * qualifying, and 6 and 7 both mean a championship game.
     */
    private void initStatusLabels() {
        statusLabels[1] = "";
        statusLabels[0] = "";
        statusLabels[2] = Messages.getString("TTPLAYERWAITINGSTR");
        statusLabels[3] = Messages.getString("TTPLAYERINRACESTR");
        statusLabels[4] = Messages.getString("TTPLAYERONWEBSTR");
        statusLabels[5] = Messages.getString("TTPLAYERFREEQUALIFSTR");
        statusLabels[6] = statusLabels[7] = Messages.getString("TTPLAYERCHAMPGAMESTR");
    }

    /**
     * Lays out the tabs-and-chat column on the left and the player list on the right, with 5-pixel
     * gaps.
     */
    private JPanel buildMainPanel() {
        JPanel leftPanel = buildLeftPanel();
        JScrollPane playerListPane = buildPlayerListPane();
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.5f);
        panel.add(Box.createRigidArea(new Dimension(5, 1)));
        panel.add(leftPanel);
        panel.add(Box.createRigidArea(new Dimension(5, 1)));
        panel.add(playerListPane);
        panel.add(Box.createRigidArea(new Dimension(5, 1)));
        return panel;
    }

    /**
     * buildMessagePane must run before buildChatPanel, because it loads the smileys that the chat
     * panel's combo box lists.
     */
    private JPanel buildLeftPanel() {
        JTabbedPane tabs = buildTabs();
        messageScroll = buildMessagePane();
        JPanel chatPanel = buildChatPanel();
        JSplitPane splitPane;
        // Tabs above, chat below, with extra height shared equally through the 0.5 weight.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, messageScroll);
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(0.5);
        splitPane.setPreferredSize(new Dimension(467, 1600));
        splitPane.setMinimumSize(new Dimension(10, 10));
        splitPane.setMaximumSize(new Dimension(467, 1800));
        JPanel panel2 = new JPanel(new GridLayout(1, 0));
        panel2.add(splitPane);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(panel2);
        panel.add(Box.createRigidArea(new Dimension(1, 2)));
        panel.add(chatPanel);
        return panel;
    }

    /**
     * The list model keeps entries in its own Vector. setItems replaces all of them and fires one
     * contents-changed event, while addItem appends without firing any event.
     */
    private JScrollPane buildPlayerListPane() {
        playerListModel = new EntryListModel() {
            public Vector items;

        {
            items = new Vector();
        }

            private void notifyChanged() {
                fireContentsChanged(this, 0, getSize());
            }

            public final void setItems(Vector vector) {
                items.removeAllElements();
                items.addAll(vector);
                notifyChanged();
            }

            public final void addItem(ListEntry entry) {
                items.addElement(entry);
            }

            public final int getSize() {
                return items.size();
            }

            public final Object getElementAt(int index) {
                return items.elementAt(index);
            }
        };
        // Seeds the list with this player as waiting (code 2, green) until the first loadPlayers
        // replaces every entry.
        playerListModel.addItem(new ListEntry(playerName, "2",
                Messages.getString("TTPLAYERWAITINGSTR")));
        playerList = new JList(playerListModel);
        playerList.setCellRenderer(new PlayerCellRenderer());
        playerList.setVisibleRowCount(10);
        playerList.setFixedCellWidth(130);
        // Not focusable, so clicking the list leaves keyboard focus in the chat input.
        playerList.setFocusable(false);
        playerList.setBackground(Color.black);
        JScrollPane pane = new JScrollPane(playerList);
        pane.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.
                VERTICAL_SCROLLBAR_ALWAYS);
        pane.setPreferredSize(new Dimension(175, 1600));
        pane.setMinimumSize(new Dimension(10, 10));
        pane.setMaximumSize(new Dimension(175, 1800));
        return pane;
    }

    /**
     * The first tab holds the open games table; the second holds the period buttons and the
     * per-server records.
     */
    private JTabbedPane buildTabs() {
        JTabbedPane tabs = new JTabbedPane();
        {
            JScrollPane gamePane = buildGameTablePane();
            tabs.addTab(Messages.getString("GAMESTABSTR"), gamePane);
        }
        {
            JPanel recordsPanel = buildPeriodPanel();
            tabs.addTab(Messages.getString("RECORDTABSTR"), recordsPanel);
        }
        return tabs;
    }

    private JScrollPane buildGameTablePane() {
        // The headers come from ServerRow.columnNames, and getColumn below looks each column up by
        // the same Messages strings, so the two must match or getColumn throws
        // IllegalArgumentException.
        gameTableModel = new EntryTableModel(this, ServerRow.columnNames);
        gameTable = new JTable(gameTableModel);
        gameTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    // Join is enabled only while a row is selected and the client reports a free
                    // session; the check reruns only when the selection changes.
                    public final void valueChanged(ListSelectionEvent event) {
                        int rowIndex = gameTable.getSelectedRow();
                        if (rowIndex >= 0
                                && RaceClient.instance.isSessionFree())
                            joinButton.setEnabled(true);
                        else
                            joinButton.setEnabled(false);
                    }

                });
        gameTable.setBackground(Color.black);
        GameCellRenderer cellRenderer = new GameCellRenderer();
        // cellRenderer2 keeps left alignment for the server and game name columns.
        cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        GameCellRenderer cellRenderer2 = new GameCellRenderer();
        // Server and game name columns use cellRenderer2 (left aligned); the site, rule, player
        // count and qualifying time columns use the centered renderer.
        TableColumn column = gameTable.getColumn(Messages.getString("SERVERSTR"));
        column.setCellRenderer(cellRenderer2);
        column.setMinWidth(85);
        column.setMaxWidth(190);
        column = gameTable.getColumn(Messages.getString("GAMENAMESTR"));
        column.setCellRenderer(cellRenderer2);
        column.setMinWidth(260);
        column.setMaxWidth(600);
        column = gameTable.getColumn(Messages.getString("SITESTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(75);
        column.setMaxWidth(150);
        column = gameTable.getColumn(Messages.getString("RULETYPESTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(40);
        column.setMaxWidth(80);
        column = gameTable.getColumn(Messages.getString("PLAYERSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(40);
        // The player count column is fixed at 40 pixels, because its minimum and maximum widths
        // are equal.
        column.setMaxWidth(40);
        column = gameTable.getColumn(Messages.getString("QUALIFTEMPSSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(50);
        column.setMaxWidth(100);
        gameTable.setRowHeight(20);
        JScrollPane pane = new JScrollPane(gameTable);
        pane.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.
                VERTICAL_SCROLLBAR_ALWAYS);
        pane.setHorizontalScrollBarPolicy(
                javax.swing.JScrollPane.
                HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setPreferredSize(new Dimension(467, 1600));
        pane.setMinimumSize(new Dimension(10, 10));
        pane.setMaximumSize(new Dimension(800, 1800));
        return pane;
    }

    private JPanel buildPeriodPanel() {
        // This month is selected by default, which gives period 0 in loadResults; all time gives
        // period 1.
        thisMonthButton = new JRadioButton(Messages.getString("THISMONTHSTR"));
        thisMonthButton.setMnemonic('m');
        // Both radio buttons report to actionPerformed, which reloads results for selectedServer.
        thisMonthButton.addActionListener(this);
        thisMonthButton.setSelected(true);
        allTimeButton = new JRadioButton(Messages.getString("ALLTIMESTR"));
        allTimeButton.setMnemonic('a');
        allTimeButton.addActionListener(this);
        // The ButtonGroup keeps exactly one period selected once a button is chosen.
        ButtonGroup group;
        group = new ButtonGroup();
        group.add(thisMonthButton);
        group.add(allTimeButton);
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createRigidArea(new Dimension(3, 1)));
        panel.add(thisMonthButton);
        panel.add(Box.createRigidArea(new Dimension(3, 1)));
        panel.add(allTimeButton);
        panel.add(Box.createRigidArea(new Dimension(3, 1)));
        JPanel recordsPanel = buildRecordsPanel();
        JPanel mainPanel;
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(0.5f);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 2)));
        mainPanel.add(panel);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 2)));
        mainPanel.add(recordsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 2)));
        return mainPanel;
    }

    private JPanel buildRecordsPanel() {
        JScrollPane serverListPane = buildServerListPane();
        JScrollPane resultTablePane = buildResultTablePane();
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.5f);
        panel.add(Box.createRigidArea(new Dimension(2, 1)));
        panel.add(serverListPane);
        panel.add(Box.createRigidArea(new Dimension(2, 1)));
        panel.add(resultTablePane);
        panel.add(Box.createRigidArea(new Dimension(2, 1)));
        return panel;
    }

    /**
     * Same list model pattern as the player list: setItems replaces all entries and fires one
     * event.
     */
    private JScrollPane buildServerListPane() {
        serverListModel = new EntryListModel() {
            public Vector items;

        {
            items = new Vector();
        }

            private void notifyChanged() {
                fireContentsChanged(this, 0, getSize());
            }

            public final void setItems(Vector vector) {
                items.removeAllElements();
                items.addAll(vector);
                notifyChanged();
            }

            public final void addItem(ListEntry entry) {
                items.addElement(entry);
            }

            public final int getSize() {
                return items.size();
            }

            public final Object getElementAt(int index) {
                return items.elementAt(index);
            }
        };
        serverList = new JList(serverListModel);
        serverList.setCellRenderer(new ServerCellRenderer());
        serverList.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public final void valueChanged(ListSelectionEvent event) {
                        // Selecting a server loads its results at once, on the event thread, for
                        // the currently selected period.
                        int rowIndex = serverList.getSelectedIndex();
                        if (rowIndex >= 0) {
                            ListEntry entry = (ListEntry) serverListModel.
                                    getElementAt(rowIndex);
                            loadResults(entry.code);
                        }
                    }

                });
        serverList.setVisibleRowCount(10);
        serverList.setFixedCellWidth(90);
        serverList.setFocusable(false);
        serverList.setBackground(Color.black);
        JScrollPane pane = new JScrollPane(serverList);
        pane.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.
                VERTICAL_SCROLLBAR_ALWAYS);
        pane.setPreferredSize(new Dimension(140, 1600));
        pane.setMinimumSize(new Dimension(10, 10));
        pane.setMaximumSize(new Dimension(140, 1800));
        return pane;
    }

    private JScrollPane buildResultTablePane() {
        // Headers come from RaceResultRow.columnNames; each getColumn lookup below must match one
        // of them.
        resultTableModel = new EntryTableModel(this, RaceResultRow.columnNames);
        resultTable = new JTable(resultTableModel);
        resultTable.setBackground(Color.black);
        ResultCellRenderer cellRenderer = new ResultCellRenderer();
        // The centered renderer is used for every column except player names, which use the
        // left-aligned cellRenderer2.
        cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        ResultCellRenderer cellRenderer2 = new ResultCellRenderer();
        TableColumn column;
        column = resultTable.getColumn(Messages.getString("POSSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(30);
        column.setMaxWidth(30);
        column = resultTable.getColumn(Messages.getString("PLAYERSTR"));
        column.setCellRenderer(cellRenderer2);
        column.setMinWidth(90);
        column.setMaxWidth(90);
        column = resultTable.getColumn(Messages.getString("FINALSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(30);
        column.setMaxWidth(30);
        column = resultTable.getColumn(Messages.getString("TIMESTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(60);
        column.setMaxWidth(60);
        column = resultTable.getColumn(Messages.getString("COUPSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(30);
        column.setMaxWidth(30);
        column = resultTable.getColumn(Messages.getString("PENALTIESSTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(25);
        column.setMaxWidth(25);
        column = resultTable.getColumn(Messages.getString("DATESTR"));
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(70);
        column.setMaxWidth(70);
        resultTable.setRowHeight(20);
        JScrollPane pane;
        pane = new JScrollPane(resultTable);
        pane.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.
                VERTICAL_SCROLLBAR_ALWAYS);
        pane.setPreferredSize(new Dimension(467, 1600));
        pane.setMinimumSize(new Dimension(10, 10));
        pane.setMaximumSize(new Dimension(467, 1800));
        return pane;
    }

    /**
     * The message pane's document also holds the smiley styles that loadSmileys registers, so
     * appendMessage can turn tags into icons.
     */
    private JScrollPane buildMessagePane() {
        messagePane = new JTextPane();
        messagePane.setPreferredSize(new Dimension(467, 1600));
        messagePane.setMinimumSize(new Dimension(10, 10));
        messagePane.setMaximumSize(new Dimension(467, 1800));
        messageDocument = messagePane.getStyledDocument();
        loadSmileys(messageDocument);
        messageDocument.addDocumentListener(new AutoScrollListener(messagePane,
                false));
        JScrollPane pane = new JScrollPane(messagePane);
        pane.setVerticalScrollBarPolicy(
                javax.swing.JScrollPane.
                VERTICAL_SCROLLBAR_ALWAYS);
        return pane;
    }

    /**
     * Builds a row with the send button, a ten-column chat field and the smiley combo box; both
     * the button and Enter call sendChat.
     */
    private JPanel buildChatPanel() {
        chatInput = new JTextField(10);
        chatInput.addKeyListener(this);
        JButton sendButton = new JButton(Messages.getString("SENDSTR"));
        sendButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                sendChat();
            }
        });

        // smileyCodes has already been filled by loadSmileys; if that load failed, the combo box
        // starts empty.
        String codes[] = new String[smileyCodes.size()];
        for (int j = 0; j < smileyCodes.size(); j++) {
            codes[j] = (String) smileyCodes.elementAt(j);
        }

        Dimension preferredSize = new Dimension(60, 25);
        smileyCombo = new CarComboBox(codes, preferredSize);
        // Picking an entry appends its code to the chat input in actionPerformed.
        smileyCombo.addActionListener(this);
        smileyCombo.setMaximumRowCount(5);
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.5f);
        panel.add(Box.createRigidArea(new Dimension(1, 1)));
        panel.add(sendButton);
        panel.add(Box.createRigidArea(new Dimension(3, 1)));
        panel.add(chatInput);
        panel.add(Box.createRigidArea(new Dimension(3, 1)));
        panel.add(smileyCombo);
        panel.add(Box.createRigidArea(new Dimension(2, 1)));
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0.5f);
        panel.add(Box.createGlue());
        panel.add(Box.createRigidArea(new Dimension(5, 1)));
        // The create button exists only for an account login; otherwise createButton stays null
        // and actionPerformed never matches it.
        if (RaceClient.instance.loginStatus == 1) {
            createButton = new JButton(Messages.getString("CREATESTR"));
            createButton.setToolTipText(Messages.getString("TTCREATEGAMESTR"));
            createButton.addActionListener(this);
            panel.add(createButton);
            panel.add(Box.createRigidArea(new Dimension(50, 1)));
        }
        joinButton = new JButton(Messages.getString("JOINSTR"));
        joinButton.setToolTipText(Messages.getString("TTJOINGAMESTR"));
        // Starts disabled; the game table's selection listener enables it.
        joinButton.setEnabled(false);
        joinButton.addActionListener(this);
        quitButton = new JButton(Messages.getString("QUITSTR"));
        quitButton.addActionListener(this);
        panel.add(joinButton);
        panel.add(Box.createRigidArea(new Dimension(50, 1)));
        panel.add(quitButton);
        panel.add(Box.createRigidArea(new Dimension(5, 1)));
        panel.add(Box.createGlue());
        return panel;
    }

    /**
     * Moving the caret to the document length scrolls the pane to the last message.
     */
    public final void scrollMessagesToEnd() {
        messagePane.setCaretPosition(messagePane.getDocument().getLength());
    }

    /**
     * Stores the flag checked by refreshLists; re-enabling also ends the poller's current wait
     * early.
     */
    public final void setActive(boolean enabled) {
        refreshEnabled = enabled;
        if (refreshEnabled)
            refreshThread.wakeUp();
    }

    /**
     * Loads players and then games. Each load catches its own read errors, so a failure in one
     * still lets the other run.
     */
    public final void refreshLists() {
        if (refreshEnabled) {
            loadPlayers();
            loadGames();
        }
    }

    /**
     * The synchronized block covers only the check and set of the guard. The network read runs
     * outside it, so a second caller returns at once instead of waiting.
     */
    public final void fetchMessages() {
        synchronized (this) {
            if (fetchingMessages)
                return;
            fetchingMessages = true;
        }
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.chatPage + "?"
                + Messages.lastIdParam + "=" + lastId);
        try {
            String line;
            while ((line = in.readLine()) != null)
                if (!line.startsWith("LastID:")) {
                    appendMessage(line);
                } else {
                    String tokens[] = line.split(":");
                    // "LastID:42" gives 42, while -1 leaves lastId unchanged. A non-numeric id
                    // throws NumberFormatException, which is caught below, and the guard is still
                    // cleared at the end.
                    int id = Integer.parseInt(tokens[1]);
                    if (id != -1)
                        lastId = id;
                    break;
                }
            in.close();
        } catch (NumberFormatException _ex) {
        } catch (Exception exception) {
            fetchingMessages = false;
            return;
        } finally {
            try {
                // Closes on every exit path, and errors from the close itself are ignored.
                in.close();
            } catch (Exception _ex) {
            }
        }
        fetchingMessages = false;
    }

    // Text between <IMG ...> tags is inserted as is; each tag becomes a space
    // carrying the smiley style registered under that tag.
    public final void appendMessage(String line) {
        try {
            // Example: for "hi <IMG a> yo", "hi " is inserted plain, "<IMG a>" becomes one space
            // styled by the style named "<IMG a>", " yo" is inserted plain, and then a newline
            // follows.
            int fromIndex = line.indexOf("<IMG");
            int startIndex = 0;
            int endIndex;
            if (fromIndex != -1) {
                while (fromIndex != -1) {
                    if (startIndex != fromIndex) {
                        String text = line.substring(startIndex, fromIndex);
                        messageDocument.insertString(messageDocument
                                .getLength(), text, null);
                        startIndex = fromIndex;
                    }
                    String tag;
                    endIndex = line.indexOf(">", startIndex) + 1;
                    // With no '>' left, the rest of the line is no tag and goes in as text.
                    if (endIndex == 0) {
                        messageDocument.insertString(messageDocument
                                .getLength(), line.substring(fromIndex), null);
                        break;
                    }
                    // The tag, brackets included, must equal a style name added by loadSmileys,
                    // which names each style by the whole second column of the smiley page.
                    tag = line.substring(fromIndex, endIndex);
                    startIndex = endIndex;
                    messageDocument.insertString(messageDocument.getLength(),
                            " ", messageDocument.getStyle(tag));
                    // If no tag follows, the rest of the line is written, fromIndex is -1 and the
                    // loop ends; if the tag closed the line, nothing more is written.
                    if ((fromIndex = line.indexOf("<IMG", startIndex)) == -1
                            && startIndex < line.length()) {
                        String text = line.substring(startIndex);
                        messageDocument.insertString(messageDocument
                                .getLength(), text, null);
                        startIndex = fromIndex;
                    }
                }

            } else {
                messageDocument.insertString(messageDocument.getLength(), line,
                        null);
            }
            // Each call ends its message with a newline, so every fetched line shows as its own
            // paragraph.
            messageDocument.insertString(messageDocument.getLength(), "\n",
                    null);
        } catch (BadLocationException _ex) {
        }
    }

    /**
     * Each line holds a name and a numeric status code separated by a tab. The code picks the
     * tooltip and, through PlayerCellRenderer, the text colour.
     */
    private void loadPlayers() {
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.playersPage);
        Vector players = new Vector();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("\t") == -1)
                    continue;
                String tokens[] = line.split("\t");
                // A non-numeric code throws, the exception is caught below, and the whole update
                // is dropped, so the previous list stays on screen.
                int code = Integer.parseInt(tokens[1]);
                String info = "";
                // Codes outside 1 to 7 get an empty tooltip; code 1 maps to an empty label anyway.
                if (code > 0 && code < 8)
                    info = statusLabels[code];
                players.addElement(new ListEntry(tokens[0], tokens[1], info));
            }
            in.close();
            int size = players.size();
            String labelStr;
            // Counts of 0 and 1 use the singular label, and 2 or more use the plural one; the
            // count is taken before the header rows are inserted, so they are not counted.
            if (size < 2)
                labelStr = (new StringBuffer()).append("").append(size).append(
                        " ").
                        append(Messages.getString("JOUEURCONNECTESTR")).toString();
            else
                labelStr = (new StringBuffer()).append("").append(size).append(
                        " ").
                        append(Messages.getString("JOUEURSCONNECTESTR")).toString();
            // Both header rows use code 0, which PlayerCellRenderer draws in white.
            players.insertElementAt(new ListEntry(labelStr, "0", ""), 0);
            players.insertElementAt(new ListEntry("--------------", "0", ""), 1);
            // Only the finished Vector goes to the event thread; players is not changed after this
            // point.
            SwingUtilities.invokeLater(() -> playerListModel.setItems(players));
        } catch (Exception _ex) {
        } finally {
            try {
                in.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Columns 0 to 4 and 6 pass straight into ServerRow. Column 5 is a 1-based index into
     * RaceClient.siteNames, so "1" gives siteNames[0]. A 0 or out-of-range site throws, and the
     * whole update is dropped.
     */
    private void loadGames() {
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.gamesPage);
        Vector rows = new Vector();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("\t") == -1)
                    continue;
                String tokens[] = line.split("\t");
                IndexedStore store;
                int site = Integer.parseInt(tokens[5]);
                store = new ServerRow(tokens[0], tokens[1], tokens[2],
                        tokens[3], tokens[4], RaceClient.siteNames[site - 1],
                        tokens[6]);
                rows.addElement(store);
            }
            in.close();
            // The model swap runs on the event thread, because this method can be called from the
            // poller.
            SwingUtilities.invokeLater(() -> gameTableModel.setRows(rows));
        } catch (Exception _ex) {
        } finally {
            try {
                in.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Each line gives a server label (column 0) and the code (column 1) that loadResults sends. A
     * failure shows a connection error dialog instead of leaving the list empty without notice.
     */
    private void loadServers() {
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.serversPage);
        Vector servers = new Vector();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("\t") == -1)
                    continue;
                String tokens[] = line.split("\t");
                servers.addElement(new ListEntry(tokens[0], tokens[1], ""));
            }
            in.close();
            serverListModel.setItems(servers);
        } catch (Exception _ex) {
            JOptionPane.showMessageDialog(this,
                    Messages.getString("CONNECTIONFAILEDSTR"),
                    Messages.getString("CONNECTIONSTR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stores the server first, so that switching the period reloads the same one; period 1 means
     * all time and 0 means this month.
     */
    private void loadResults(String server) {
        this.selectedServer = server;
        int period = 0;
        if (allTimeButton.isSelected())
            period = 1;
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.recordsPage + "?"
                + Messages.serverParam + "=" + server + "&"
                + Messages.periodParam + "=" + period);
        Vector results = new Vector();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("\t") == -1)
                    continue;
                String tokens[] = line.split("\t");
                // Each record line needs at least seven tab-separated fields; a shorter line
                // throws, and the error dialog below is shown.
                results.addElement(new RaceResultRow(tokens[0], tokens[1],
                        tokens[2], tokens[3], tokens[4], tokens[5], tokens[6]));
            }
            in.close();
            // Sets the model directly; callers here are the list selection listener and
            // actionPerformed, both on the event thread.
            resultTableModel.setRows(results);
        } catch (Exception _ex) {
            JOptionPane.showMessageDialog(this,
                    Messages.getString("CONNECTIONFAILEDSTR"),
                    Messages.getString("CONNECTIONSTR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Empty input does nothing. After sending, the method fetches chat so the new line appears,
     * but that fetch is skipped if another one is already in progress. Then it clears the input
     * and returns focus to it.
     */
    public final void sendChat() {
        String text = chatInput.getText();
        if (text.length() > 0) {
            RaceClient.instance.sendMessage(text);
            fetchMessages();
            chatInput.setText("");
            chatInput.requestFocus();
        }
    }

    /**
     * The font change goes to the shared default style after "regular" is derived from it;
     * "regular" resolves through that parent, so it picks up the font too.
     */
    public final void loadSmileys(StyledDocument doc) {
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(
                "default");
        Style regular = doc.addStyle("regular", defaultStyle);
        StyleConstants.setFontFamily(defaultStyle, "SansSerif");
        InputLineReader in = null;
        in = RaceClient.openReader(Messages.baseUrl + Messages.smileysPage);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("\t") == -1)
                    continue;
                String tokens[] = line.split("\t");
                // From the second column, the image URL is the text starting at "http:" and ending
                // just before "' width"; lines missing either marker are skipped.
                int urlIndex = tokens[1].indexOf("http:");
                if (urlIndex == -1)
                    continue;
                int endIndex = tokens[1].indexOf("' width", urlIndex);
                if (endIndex == -1)
                    continue;
                String iconName = tokens[1].substring(urlIndex, endIndex);
                Style s;
                ImageIcon icon = loadImage(iconName, iconName);
                // Skipping before both Vectors are appended keeps smileyCodes and smileyIcons the
                // same length and aligned by index.
                if (icon == null)
                    continue;
                // The style is named by the whole tag text, so appendMessage finds it by the exact
                // <IMG ...> string received in chat.
                s = doc.addStyle(tokens[1], regular);
                StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);
                StyleConstants.setIcon(s, icon);
                smileyCodes.addElement(tokens[0]);
                smileyIcons.addElement(icon);
            }
            in.close();
        } catch (Exception _ex) {
            JOptionPane.showMessageDialog(this,
                    Messages.getString("CONNECTIONFAILEDSTR"),
                    Messages.getString("CONNECTIONSTR"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each source is compared by identity. createButton may be null, which never equals a real
     * source.
     */
    public final void actionPerformed(ActionEvent event) {
        JComponent source = (JComponent) event.getSource();
        if (source == quitButton) {
            // Resets the client session and asks the poller to stop; the return value of
            // stopAndIsWaiting is not used.
            RaceClient.instance.resetSession();
            refreshThread.stopAndIsWaiting();
            return;
        }
        if (source == createButton) {
            // Wakes the poller only when showLoginOptions reports true.
            if (RaceClient.instance.showLoginOptions())
                refreshThread.wakeUp();
        } else if (source == joinButton) {
            int rowIndex = gameTable.getSelectedRow();
            if (rowIndex >= 0) {
                // Column 0 holds the server name, which is passed as the only message argument of
                // the connecting dialog.
                String servName = (String) gameTableModel.getValueAt(rowIndex,
                        0);
                Object connectMsg[] = new Object[1];
                connectMsg[0] = servName;
                ProgressDialog connectingDialog = new ProgressDialog(this,
                        Messages.getString("CONNECTINGTOGAMESTR"),
                        Messages.getString("WAITINTERNETMSGSTR"),
                        5, connectMsg);
                connectingDialog.show();
                boolean success = false;
                // Joining counts as a success only when the dialog has a result whose number is 1.
                // Otherwise an error is shown and the lists are reloaded at once.
                if (connectingDialog.result != null
                        && connectingDialog.result.number == 1)
                    success = true;
                if (!success) {
                    JOptionPane.showMessageDialog(this,
                            Messages.getString("CANTFINDSERVERSTR"),
                            Messages.getString("CONNECTIONSTR"), JOptionPane.ERROR_MESSAGE);
                    refreshLists();
                } else {
                    refreshThread.wakeUp();
                }
            }
        } else if (source == smileyCombo) {
            // The combo box was built from smileyCodes in the same order, so the selected index
            // maps straight to its code.
            String code = (String) smileyCodes
                    .elementAt(smileyCombo.getSelectedIndex());
            String text = chatInput.getText();
            chatInput.setText(text + code);
            chatInput.requestFocus();
        } else if (source == allTimeButton || source == thisMonthButton) {
            loadResults(selectedServer);
        }
    }

    public final void keyTyped(KeyEvent event) {
    }

    public final void keyPressed(KeyEvent event) {
    }

    /**
     * Releasing Enter in the chat field, or while the dialog itself has focus, sends the chat
     * text.
     */
    public final void keyReleased(KeyEvent event) {
        int keyCode;
        keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER)
            sendChat();
    }

    /**
     * Returns null when RaceClient.makeUrl gives no URL and logs the missing name to standard
     * error; loadSmileys skips such entries.
     */
    public static final ImageIcon loadImage(String iconName, String debugName) {
        URL url;
        url = RaceClient.makeUrl(iconName);
        if (url != null)
            return new ImageIcon(url, debugName);
        System.err.println((new StringBuffer()).append("Couldn't find: ").append(
                iconName).toString());
        return null;
    }

    /**
     * Colours each player by status code: 2 green, 3 red, 5 blue, 6 yellow, 7 orange, anything
     * else white. Selection is not shown, and one label is reused for every cell.
     */
    final class PlayerCellRenderer extends JLabel implements ListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            String code = ((ListEntry) value).code;
            setBackground(Color.black);
            if (code.compareTo("2") == 0) {
                setForeground(Color.green);
                setIcon(null);
            } else if (code.compareTo("3") == 0) {
                setForeground(Color.red);
                setIcon(null);
            } else if (code.compareTo("5") == 0) {
                setForeground(Color.blue);
                setIcon(null);
            } else if (code.compareTo("6") == 0) {
                setForeground(yellowColor);
                setIcon(null);
            } else if (code.compareTo("7") == 0) {
                setForeground(orangeColor);
                setIcon(null);
            } else {
                setForeground(Color.white);
                setIcon(null);
            }
            setText(((ListEntry) value).label);
            setToolTipText(((ListEntry) value).tooltip);
            return this;
        }

        public PlayerCellRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     * Inverts the colours for the selected server, giving black on white; other entries are white
     * on black.
     */
    final class ServerCellRenderer extends JLabel implements ListCellRenderer {

        public Component getListCellRendererComponent(JList jlist,
                Object value, int i, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setForeground(Color.black);
                setBackground(Color.white);
            } else {
                setBackground(Color.black);
                setForeground(Color.white);
            }
            setText(((ListEntry) value).label);
            return this;
        }

        public ServerCellRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     * Always white text on black, so selected rows look the same as unselected ones.
     */
    final class ResultCellRenderer extends JLabel implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            setBackground(Color.black);
            setForeground(Color.white);
            setText((String) value);
            return this;
        }

        public ResultCellRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     * Colours a whole game row by the row's ServerRow.detail code: 2 green, 3 red, 6 yellow, 7
     * orange, anything else white.
     */
    final class GameCellRenderer extends JLabel implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            ServerRow store;
            // The view row is used directly as the model index, which holds because the game table
            // has no sorter or filter.
            store = (ServerRow) gameTableModel.rows.elementAt(row);
            if (isSelected) {
                // A selected row gets black text on a background in its status colour; an
                // unselected row uses the status colour for the text on black.
                if (store.detail.compareTo("2") == 0) {
                    setForeground(Color.black);
                    setBackground(Color.green);
                } else if (store.detail.compareTo("3") == 0) {
                    setForeground(Color.black);
                    setBackground(Color.red);
                } else if (store.detail.compareTo("6") == 0) {
                    setForeground(Color.black);
                    setBackground(yellowColor);
                } else if (store.detail.compareTo("7") == 0) {
                    setForeground(Color.black);
                    setBackground(orangeColor);
                } else {
                    setForeground(Color.black);
                    setBackground(Color.white);
                }
            } else {
                setBackground(Color.black);
                if (store.detail.compareTo("2") == 0)
                    setForeground(Color.green);
                else if (store.detail.compareTo("3") == 0)
                    setForeground(Color.red);
                else if (store.detail.compareTo("6") == 0)
                    setForeground(yellowColor);
                else if (store.detail.compareTo("7") == 0)
                    setForeground(orangeColor);
                else
                    setForeground(Color.white);
            }
            setText((String) value);
            return this;
        }

        public GameCellRenderer() {
            super();
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }

    }

}
