/*
 * Builds the Swing lobby for a networked race, with ten player seats, a chat pane, race option
 * controls, and start, join and quit buttons. The layout depends on controller.role: role 0 (host)
 * gets editable combo boxes and clickable seat buttons, and role 1 (client) gets read-only labels.
 * User actions on the widgets go through actionPerformed to NetworkSession calls such as
 * setCircuit, setReady and setLocalCar. The session pushes state back through the public show*,
 * set*, addCar and updatePlayers methods. mySelector and myReadyBox mark the seat this client
 * controls, and updateJoinButton and the car-list handling both read them. The constructor fills
 * the icon and name arrays before any builder runs, because the builders index into them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Multiplayer lobby panel: shows the players, the chat and the race options.
public final class GameSetupPanel extends JPanel
        implements ActionListener, KeyListener, ItemListener {
    /**
     * Created only for role 0. Each of the ten buttons shows a seat's label, and clicking one asks
     * the controller to cycleSlot that seat.
     */
    public SizedButton[] playerButtons;
    /**
     * Created only for role 1, as read-only seat names in place of the host's buttons.
     */
    public FixedSizeLabel[] playerLabels;
    /**
     * One ready check box per seat, indexed 0 to 9, for both roles.
     */
    public JCheckBox[] readyBoxes;
    /**
     * The ready box of the seat this client occupies. It is null when the client has no seat, and
     * updateJoinButton relies on that.
     */
    public JCheckBox myReadyBox;
    public ImageIcon[] readyIcons;
    /**
     * One car combo per seat. Each item is an ImageIcon description string, which the renderers
     * map back to an icon.
     */
    public CarComboBox[] carSelectors;
    /**
     * The combo of the local seat, or null. actionPerformed sends its changes to setLocalCar and
     * not to setPlayerCar.
     */
    public CarComboBox mySelector;
    public Vector carIcons, localCarIcons;
    public IconListRenderer carRenderer, localCarRenderer;
    public JLabel siteLabel;
    public JComboBox siteCombo;
    public String[] siteNames;
    public JLabel turnLabel;
    public JComboBox turnCombo;
    public String[] turnChoices;
    public JLabel weatherLabel;
    public JComboBox weatherCombo;
    public ImageIcon[] weatherIcons;
    public JLabel weatherIconLabel;
    public JLabel qualifLabel;
    public JComboBox qualifCombo;
    public JLabel qualifTempsLabel;
    public JComboBox qualifTempsCombo;
    public JLabel qualifTurnsLabel;
    public JComboBox qualifTurnsCombo;
    public ImageIcon[] qualifIcons;
    public JLabel qualifIconLabel;
    public JLabel qualifTempsValue;
    public String[] qualifTempsNames;
    public JLabel qualifTurnsValue;
    public String[] qualifTurnsNames;
    public JLabel ruleTypeLabel;
    public JComboBox ruleTypeCombo;
    public JLabel ruleTypeValue;
    public JButton startButton;
    public JButton joinButton;
    public JButton quitButton;
    public NetworkSession controller;
    public ChatPanel chatPanel;
    /**
     * Margin shared by the titled players, race and chat panels.
     */
    public static final Insets PANEL_INSETS = new Insets(5, 10, 0, 10);
    /**
     * Seat index of this client. -1 means no seat, so no row matches it in createPlayerRow.
     */
    private int mySeat;
    /**
     * Race turn count as received, expected 1 to 3, because the turn combo index is turnCount - 1.
     */
    private int turnCount;
    /**
     * Rule type value as received. Values 0 and 1 both show the first rule entry, and higher
     * values show entry value - 1.
     */
    private int ruleTypeIndex;
    /**
     * Weather option from -1 to 2. It is stored unshifted, and the icon index is weatherIndex + 1.
     */
    private int weatherIndex;
    /**
     * Qualification option from 0 to 3. Only option 1 shows the duration and turn-count details.
     */
    private int qualifIndex;
    private int qualifTempsIndex;
    private int qualifTurnsIndex;
    /**
     * Seats with an index at or above this count get a disabled host button. For example, 4 leaves
     * seats 0 to 3 usable.
     */
    private int openSlots;
    /**
     * When true, the host's option combos are disabled as they are built.
     */
    private boolean locked;
    private String siteName;
    /**
     * Its first value is the label on the host's own seat button.
     */
    private PersistentPair gameConfig;

    /**
     * Each parameter overwrites the default assigned just before it. Fields with no parameter keep
     * their defaults until the builders or loadIcons replace them.
     */
    public GameSetupPanel(NetworkSession game, ChatPanel chat, PersistentPair config,
                          int mySeatIndex, int turns, String circuit, int weather, int qualif,
                          int qualifTempsOpt, int qualifTurnsOpt, int openSlotCount, boolean lockWorld, int varRuleTypeIndex) {
        super(new BorderLayout());
        // Fixed at ten seats, and every loop over seats in this class assumes that size.
        this.readyBoxes = new JCheckBox[10];
        this.myReadyBox = null;
        this.readyIcons = null;
        this.carSelectors = new CarComboBox[10];
        this.mySelector = null;
        this.carIcons = null;
        this.localCarIcons = null;
        this.carRenderer = null;
        this.localCarRenderer = null;
        // Each option label is a localized key followed by " : ". The client builders append the
        // current value later.
        this.siteLabel = new JLabel(new StringBuffer().append(Messages.getString("SITESTR")).append(" : ").toString());
        this.siteCombo = null;
        this.siteNames = null;
        this.turnLabel = new JLabel(new StringBuffer().append(Messages.getString("TURNSTR")).append(" : ").toString());
        this.turnCombo = null;
        // The turn combo offers 1 to 3 laps. actionPerformed sends index + 1 and the builder
        // selects turnCount - 1, so index 1 maps to 2 turns.
        this.turnChoices = new String[]{"1", "2", "3"};
        this.weatherLabel = new JLabel(new StringBuffer().append(Messages.getString("WEATHERSTR")).append(" : ").toString());
        this.weatherCombo = null;
        this.weatherIcons = null;
        this.weatherIconLabel = null;
        this.qualifLabel = new JLabel(new StringBuffer().append(Messages.getString("QUALIFSTR")).append(" : ").toString());
        this.qualifCombo = null;
        this.qualifTempsLabel = new JLabel(new StringBuffer().append(Messages.getString("QUALIFTEMPSSTR")).append(" : ").toString());
        this.qualifTempsCombo = null;
        this.qualifTurnsLabel = new JLabel(new StringBuffer().append(Messages.getString("QUALIFNBTURNSSTR")).append(" : ").toString());
        this.qualifTurnsCombo = null;
        this.qualifIcons = null;
        this.qualifTempsValue = null;
        this.qualifTempsNames = null;
        this.qualifTurnsValue = null;
        this.qualifTurnsNames = null;
        this.qualifIconLabel = null;
        this.ruleTypeLabel = new JLabel(new StringBuffer().append(Messages.getString("RULETYPESTR")).append(" : ").toString());
        this.ruleTypeCombo = null;
        this.ruleTypeValue = null;
        this.joinButton = null;
        this.controller = null;
        this.mySeat = -1;
        this.turnCount = 1;
        this.ruleTypeIndex = 1;
        this.weatherIndex = 0;
        this.qualifIndex = 0;
        this.qualifTempsIndex = 0;
        this.qualifTurnsIndex = 0;
        this.openSlots = 10;
        this.locked = false;
        this.siteName = "None";
        this.gameConfig = null;
        this.chatPanel = null;
        // These assignments replace the defaults above with the caller's values before any widget
        // is built.
        this.controller = game;
        this.mySeat = mySeatIndex;
        this.chatPanel = chat;
        this.gameConfig = config;
        this.turnCount = turns;
        this.ruleTypeIndex = varRuleTypeIndex;
        this.weatherIndex = weather;
        this.qualifIndex = qualif;
        this.qualifTempsIndex = qualifTempsOpt;
        this.qualifTurnsIndex = qualifTurnsOpt;
        this.siteName = circuit;
        this.locked = lockWorld;
        this.openSlots = openSlotCount;
        // The icons and name lists must exist before the builders run. createPlayersPanel reads
        // carIcons, and the race builders index weatherIcons, qualifIcons and the qualif name
        // arrays.
        this.loadIcons();
        this.siteNames = GameResources.listCircuits();
        this.qualifTempsNames = RaceClient.durations;
        this.qualifTurnsNames = RaceClient.qualifTurnsNames;
        // Axis 1 is BoxLayout.Y_AXIS, so the main content stacks vertically. It replaces the
        // BorderLayout passed to super.
        this.setLayout(new BoxLayout(this, 1));
        // The left column is built first because it creates the seat widgets and option combos.
        // The other panels and actionPerformed compare against those fields.
        JPanel leftPane = this.createLeftColumn();
        JPanel chatPane = this.createChatPanel();
        JPanel infoPanel = this.createInfoPanel();
        JPanel buttonPanel = this.createButtonPanel();
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, 1));
        mainPanel.add(Box.createRigidArea(new Dimension(1, 5)));
        JPanel topRow = new JPanel();
        // Axis 0 is BoxLayout.X_AXIS: players and options on the left, chat on the right.
        topRow.setLayout(new BoxLayout(topRow, 0));
        topRow.setAlignmentY(0.0f);
        topRow.add(Box.createRigidArea(new Dimension(5, 1)));
        topRow.add(leftPane);
        topRow.add(Box.createRigidArea(new Dimension(2, 1)));
        topRow.add(chatPane);
        topRow.add(Box.createRigidArea(new Dimension(5, 1)));
        mainPanel.add(topRow);
        mainPanel.add(infoPanel);
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 2)));
        this.add(mainPanel);
        // Sizes the panel to its computed preferred size so a caller can place it without another
        // pack.
        this.setSize(this.getPreferredSize());
        // When the host starts with a site name that is not installed (empty or unknown),
        // setSelectedItem matched nothing, so the combo keeps its first entry. That entry is
        // pushed to the controller here, because its listener was added only after the initial
        // selection.
        if (this.controller.role == 0 && !this.hasSite(this.siteName))
            this.controller.setCircuit((String) this.siteCombo.getSelectedItem());
    }

    /**
     * localCarIcons is a snapshot of the cars present at startup. addCar later grows only
     * carIcons, so the two lists diverge once other players' cars arrive.
     */
    private void loadIcons() {
        // Each icon's description is the car name. hasCar, the combos and the renderers all
        // compare on it.
        this.carIcons = GameResources.loadCarIcons();
        this.localCarIcons = new Vector();
        this.localCarIcons.addAll(this.carIcons);
        // Weather icons are indexed by option + 1, so option -1 uses slot 0 and option 2 uses slot
        // 3.
        this.weatherIcons = new ImageIcon[4];
        this.weatherIcons[0] = new ImageIcon("Resources/Random.gif");
        this.weatherIcons[1] = new ImageIcon("Resources/Pluie.gif");
        this.weatherIcons[2] = new ImageIcon("Resources/Soleil.gif");
        this.weatherIcons[3] = new ImageIcon("Resources/Variable.gif");
        this.qualifIcons = new ImageIcon[4];
        // Qualification slot 0 reuses the first weather icon, so both option lists start with the
        // same picture.
        this.qualifIcons[0] = this.weatherIcons[0];
        this.qualifIcons[1] = new ImageIcon("Resources/chrono.gif");
        this.qualifIcons[2] = new ImageIcon("Resources/Record.gif");
        this.qualifIcons[3] = new ImageIcon("Resources/RecordMois.gif");
        // createReadyBox uses these four images for the ready states: 0 unchecked and disabled, 1
        // rollover, 2 rollover while checked, 3 checked and disabled while checked.
        this.readyIcons = new ImageIcon[4];
        this.readyIcons[0] = new ImageIcon("Resources/chku.gif");
        this.readyIcons[1] = new ImageIcon("Resources/chkur.gif");
        this.readyIcons[2] = new ImageIcon("Resources/chksr.gif");
        this.readyIcons[3] = new ImageIcon("Resources/chks.gif");
    }

    /**
     * Makes a ready box drawn entirely with readyIcons and wired to actionPerformed. When enable
     * is false, rollover is also turned off so the box gives no hover feedback.
     */
    public final JCheckBox createReadyBox(boolean enable) {
        JCheckBox checkBox = new JCheckBox(this.readyIcons[0]);
        checkBox.setRolloverIcon(this.readyIcons[1]);
        checkBox.setRolloverSelectedIcon(this.readyIcons[2]);
        checkBox.setSelectedIcon(this.readyIcons[3]);
        checkBox.setDisabledIcon(this.readyIcons[0]);
        checkBox.setDisabledSelectedIcon(this.readyIcons[3]);
        checkBox.addActionListener(this);
        if (!enable) {
            checkBox.setEnabled(false);
            checkBox.setRolloverEnabled(false);
        }
        checkBox.setMargin(new Insets(0, 0, 0, 0));
        return checkBox;
    }

    /**
     * Centres a help icon between glue. Its text explains host or client use depending on
     * controller.role.
     */
    private JPanel createInfoPanel() {
        JPanel infoPanel = null;
        String infoText;
        if (this.controller.role == 0) {
            infoText = Messages.getString("INFOMULTISERVERSTR");
        } else {
            infoText = Messages.getString("INFOMULTICLIENTSTR");
        }
        infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, 0));
        HelpIconLabel helpLabel = new HelpIconLabel(infoText);
        infoPanel.add(Box.createGlue());
        infoPanel.add(Box.createRigidArea(new Dimension(5, 1)));
        infoPanel.add(helpLabel);
        infoPanel.add(Box.createRigidArea(new Dimension(5, 1)));
        infoPanel.add(Box.createGlue());
        return infoPanel;
    }

    /**
     * Stacks the players panel above the race options panel, both left-aligned.
     */
    private JPanel createLeftColumn() {
        JPanel leftPane = new JPanel();
        leftPane.setLayout(new BoxLayout(leftPane, 1));
        leftPane.setAlignmentX(0.0f);
        JPanel playersPanel = this.createPlayersPanel();
        JPanel racePanel = this.createRacePanel();
        leftPane.add(playersPanel);
        leftPane.add(racePanel);
        return leftPane;
    }

    /**
     * All ten car combos are created here before the role-specific rows, because createPlayerRow
     * enables and re-renders the local one and adds each combo to its row.
     */
    private JPanel createPlayersPanel() {
        JPanel playersPanel = new MarginPanel(PANEL_INSETS);
        playersPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("PLAYERSTR")));
        playersPanel.setLayout(new BoxLayout(playersPanel, 1));
        playersPanel.setAlignmentX(0.0f);
        playersPanel.add(Box.createRigidArea(new Dimension(1, 15)));
        // carRenderer draws from the growing carIcons list and is used for the other seats.
        // localCarRenderer draws from the startup snapshot and is used only for this client's own
        // selector.
        this.carRenderer = new IconListRenderer(this.carIcons);
        // carSize sets the width of both the seat button or label and the car combo, so the rows
        // line up.
        Dimension carSize = new Dimension(75, 25);
        this.carRenderer.setPreferredSize(new Dimension(55, 25));
        this.localCarRenderer = new IconListRenderer(this.localCarIcons);
        this.localCarRenderer.setPreferredSize(new Dimension(55, 25));
        // The item list is taken once from carIcons, so every seat combo starts with the same car
        // names in the same order.
        String[] cars = new String[this.carIcons.size()];
        for (int i = 0; i < this.carIcons.size(); ++i) {
            ImageIcon ic = (ImageIcon) this.carIcons.elementAt(i);
            cars[i] = new String(ic.getDescription());
        }
        // All selectors start hidden and disabled. createPlayerRow reveals the local one, and
        // updatePlayers shows others by player state.
        for (int i = 0; i < 10; ++i) {
            this.carSelectors[i] = new CarComboBox(cars, carSize);
            this.carSelectors[i].setEnabled(false);
            this.carSelectors[i].setVisible(false);
            // On a non-editable JComboBox, a name that is not in the list leaves the first entry
            // selected.
            this.carSelectors[i].setSelectedItem("Default");
            this.carSelectors[i].setRenderer(this.carRenderer);
            // The listener is added after the initial selection, so that selection sends nothing
            // to the controller.
            this.carSelectors[i].addActionListener(this);
        }
        int index;
        // Role 0 builds button rows and role 1 builds label rows. Any other role leaves both
        // arrays null and adds no seat rows.
        switch (this.controller.role) {
            case 0: {
                this.playerButtons = new SizedButton[10];
                for (index = 0; index < 10; ++index) {
                    playersPanel.add(Box.createRigidArea(new Dimension(1, 5)));
                    playersPanel.add(this.createPlayerRow(true, index, carSize));
                }
                break;
            }
            case 1: {
                this.playerLabels = new FixedSizeLabel[10];
                for (index = 0; index < 10; ++index) {
                    playersPanel.add(Box.createRigidArea(new Dimension(1, 5)));
                    playersPanel.add(this.createPlayerRow(false, index, carSize));
                }
                break;
            }
        }
        playersPanel.add(Box.createRigidArea(new Dimension(1, 10)));
        playersPanel.add(Box.createGlue());
        return playersPanel;
    }

    /**
     * Lays out one seat as ready box, gap, name widget, gap, car combo. On the local seat it also
     * fills mySelector and myReadyBox.
     */
    private JPanel createPlayerRow(boolean serverRole, int seatIndex, Dimension carSize) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, 0));
        row.setAlignmentX(0.0f);
        if (serverRole) {
            // The host's own seat shows gameConfig.first, gets an enabled ready box, and uses the
            // startup car list through localCarRenderer.
            if (seatIndex == this.mySeat) {
                this.playerButtons[seatIndex] = new SizedButton(this.gameConfig.first, carSize, this);
                this.playerButtons[seatIndex].setToolTipText(Messages.getString("TTPLAYERPORTSTATESTR"));
                this.readyBoxes[seatIndex] = this.createReadyBox(true);
                this.readyBoxes[seatIndex].setToolTipText(Messages.getString("TTPLAYERREADYSTATUSSTR"));
                this.carSelectors[seatIndex].setEnabled(true);
                this.carSelectors[seatIndex].setToolTipText(Messages.getString("TTSELECTCARSTR"));
                this.carSelectors[seatIndex].setVisible(true);
                this.mySelector = this.carSelectors[seatIndex];
                this.mySelector.setRenderer(this.localCarRenderer);
                this.myReadyBox = this.readyBoxes[seatIndex];
                row.add(this.readyBoxes[seatIndex]);
                row.add(Box.createRigidArea(new Dimension(5, 1)));
                row.add(this.playerButtons[seatIndex]);
            } else {
                // Other host seats start as open slots. Their button stays enabled so
                // actionPerformed can cycle the slot.
                this.playerButtons[seatIndex] =
                        new SizedButton(Messages.getString("OPENSTR"), carSize, this);
                this.playerButtons[seatIndex].setToolTipText(Messages.getString("TTPLAYERPORTSTATESTR"));
                this.readyBoxes[seatIndex] = this.createReadyBox(false);
                row.add(this.readyBoxes[seatIndex]);
                row.add(Box.createRigidArea(new Dimension(5, 1)));
                row.add(this.playerButtons[seatIndex]);
                // For example, with openSlots 3, seats 3 to 9 get disabled buttons.
                // setControlsEnabled keeps the same bound.
                if (seatIndex >= this.openSlots)
                    this.playerButtons[seatIndex].setEnabled(false);
            }
            row.add(Box.createRigidArea(new Dimension(5, 1)));
            row.add(this.carSelectors[seatIndex]);
            // Every host seat's ready box reports to actionPerformed. Only the box equal to
            // myReadyBox leads to a controller call there.
            this.readyBoxes[seatIndex].addActionListener(this);
        } else {
            String padded = new StringBuffer().append(Messages.getString("OPENSTR")).append("            .").toString();
            this.playerLabels[seatIndex] =
                    new FixedSizeLabel(Messages.getString("OPENSTR"), carSize);
            this.playerLabels[seatIndex].setEnabled(true);
            // On a client, only the box for mySeat is enabled. Every other seat's box just mirrors
            // state from updatePlayers.
            this.readyBoxes[seatIndex] = this.createReadyBox(seatIndex == this.mySeat);
            if (seatIndex == this.mySeat) {
                this.myReadyBox = this.readyBoxes[seatIndex];
                this.carSelectors[seatIndex].setEnabled(true);
                this.myReadyBox.setToolTipText(Messages.getString("TTPLAYERREADYSTATUSSTR"));
                this.carSelectors[seatIndex].setVisible(true);
                this.mySelector = this.carSelectors[seatIndex];
                this.mySelector.setRenderer(this.localCarRenderer);
                this.mySelector.setToolTipText(Messages.getString("TTSELECTCARSTR"));
            }
            row.add(this.readyBoxes[seatIndex]);
            row.add(Box.createRigidArea(new Dimension(5, 1)));
            row.add(this.playerLabels[seatIndex]);
            row.add(Box.createRigidArea(new Dimension(5, 1)));
            row.add(this.carSelectors[seatIndex]);
        }
        return row;
    }

    /**
     * The site and turn selectors share the top row, and weather, qualification and rule type
     * follow in a column. On clients the combo fields stay null, because each builder creates
     * combos only for the host.
     */
    private JPanel createRacePanel() {
        boolean serverRole = this.controller.role == 0;
        JPanel racePanel = new MarginPanel(PANEL_INSETS);
        racePanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("RACESTR")));
        racePanel.setLayout(new BoxLayout(racePanel, 1));
        racePanel.setAlignmentX(0.0f);
        racePanel.add(Box.createRigidArea(new Dimension(1, 15)));
        JPanel sitePanel = this.createSitePanel(serverRole);
        JPanel turnPanel = this.createTurnPanel(serverRole);
        JPanel weatherPanel = this.createWeatherPanel(serverRole);
        JPanel qualifPanel = this.createQualifPanel(serverRole);
        JPanel ruleTypePanel = this.createRuleTypePanel(serverRole);
        JPanel topRow = new JPanel();
        topRow.setLayout(new BoxLayout(topRow, 0));
        topRow.setAlignmentX(0.0f);
        topRow.add(sitePanel);
        topRow.add(Box.createRigidArea(new Dimension(5, 1)));
        topRow.add(turnPanel);
        racePanel.add(Box.createRigidArea(new Dimension(1, 5)));
        racePanel.add(topRow);
        racePanel.add(Box.createRigidArea(new Dimension(1, 5)));
        racePanel.add(weatherPanel);
        racePanel.add(Box.createRigidArea(new Dimension(1, 5)));
        racePanel.add(qualifPanel);
        racePanel.add(Box.createRigidArea(new Dimension(1, 5)));
        racePanel.add(ruleTypePanel);
        racePanel.add(Box.createRigidArea(new Dimension(1, 10)));
        racePanel.add(Box.createGlue());
        return racePanel;
    }

    private JPanel createSitePanel(boolean serverRole) {
        JPanel sitePanel = new JPanel();
        sitePanel.setLayout(new BoxLayout(sitePanel, 0));
        sitePanel.setAlignmentX(0.0f);
        if (serverRole) {
            // The anonymous subclass caps the maximum size at the preferred size, so BoxLayout
            // does not stretch the combo across the row. The other option combos use the same
            // override.
            this.siteCombo = new JComboBox(this.siteNames) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.siteCombo.setToolTipText(Messages.getString("TTSELECTTRACKSTR"));
            // This is set before the listener is attached, so the initial selection sends no
            // setCircuit. The constructor's tail covers an unknown name.
            this.siteCombo.setSelectedItem(this.siteName);
            this.siteCombo.addActionListener(this);
            sitePanel.add(this.siteLabel);
            sitePanel.add(Box.createRigidArea(new Dimension(5, 1)));
            sitePanel.add(this.siteCombo);
            if (this.locked) this.siteCombo.setEnabled(false);
        } else {
            // Clients see the site name as text. setSiteName later rewrites this same label.
            this.siteLabel.setText(new StringBuffer().append(Messages.getString("SITESTR")).append(" : ").append(this.siteName).toString());
            sitePanel.add(this.siteLabel);
        }
        return sitePanel;
    }

    private JPanel createTurnPanel(boolean serverRole) {
        JPanel turnPanel = new JPanel();
        turnPanel.setLayout(new BoxLayout(turnPanel, 0));
        turnPanel.setAlignmentX(0.0f);
        if (serverRole) {
            this.turnCombo = new JComboBox(this.turnChoices) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.turnCombo.setToolTipText(Messages.getString("TTSELECTTURNSTR"));
            // turnCount 2 selects index 1, which is "2". An index at or beyond the three entries
            // makes JComboBox throw IllegalArgumentException.
            this.turnCombo.setSelectedIndex(this.turnCount - 1);
            this.turnCombo.addActionListener(this);
            turnPanel.add(this.turnLabel);
            turnPanel.add(Box.createRigidArea(new Dimension(5, 1)));
            turnPanel.add(this.turnCombo);
            if (this.locked) this.turnCombo.setEnabled(false);
        } else {
            // Clients see the count as text. showTurnOption later rewrites the label with a
            // different localized key.
            this.turnLabel.setText(new StringBuffer().append(Messages.getString("TURNSTR")).append(" : ").append(this.turnCount).toString());
            turnPanel.add(this.turnLabel);
        }
        return turnPanel;
    }

    private JPanel createWeatherPanel(boolean serverRole) {
        JPanel weatherPanel = new JPanel();
        weatherPanel.setLayout(new BoxLayout(weatherPanel, 0));
        weatherPanel.setAlignmentX(0.0f);
        if (serverRole) {
            this.weatherCombo = new JComboBox(this.weatherIcons) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.weatherCombo.setToolTipText(Messages.getString("TTSELECTWEATHERSTR"));
            // weather options start at -1 (random), so the combo index is shifted by one
            this.weatherCombo.setSelectedIndex(this.weatherIndex + 1);
            this.weatherCombo.addActionListener(this);
            weatherPanel.add(Box.createGlue());
            weatherPanel.add(this.weatherLabel);
            weatherPanel.add(Box.createRigidArea(new Dimension(2, 1)));
            weatherPanel.add(this.weatherCombo);
            weatherPanel.add(Box.createGlue());
            if (this.locked) this.weatherCombo.setEnabled(false);
        } else {
            // Only clients create this label. showWeatherOption swaps its icon using the same +1
            // offset, so option -1 shows icon 0.
            this.weatherIconLabel = new JLabel(this.weatherIcons[this.weatherIndex + 1]);
            weatherPanel.add(Box.createGlue());
            weatherPanel.add(this.weatherLabel);
            weatherPanel.add(Box.createRigidArea(new Dimension(2, 1)));
            weatherPanel.add(this.weatherIconLabel);
            weatherPanel.add(Box.createGlue());
        }
        return weatherPanel;
    }

    private JPanel createQualifPanel(boolean serverRole) {
        // The details panel is built first and placed to the right of the qualification combo or
        // icon.
        JPanel detailsPanel = this.createQualifDetailsPanel(serverRole);
        JPanel qualifPanel = new JPanel();
        qualifPanel.setLayout(new BoxLayout(qualifPanel, 0));
        qualifPanel.setAlignmentX(0.0f);
        if (serverRole) {
            this.qualifCombo = new JComboBox(this.qualifIcons) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.qualifCombo.setToolTipText(Messages.getString("TTSELECTQUALIFSTR"));
            // The index is used directly, with no offset: option 0 is entry 0.
            this.qualifCombo.setSelectedIndex(this.qualifIndex);
            this.qualifCombo.addActionListener(this);
            qualifPanel.add(Box.createGlue());
            qualifPanel.add(this.qualifLabel);
            qualifPanel.add(Box.createRigidArea(new Dimension(2, 1)));
            qualifPanel.add(this.qualifCombo);
            qualifPanel.add(Box.createRigidArea(new Dimension(4, 1)));
            qualifPanel.add(detailsPanel);
            qualifPanel.add(Box.createGlue());
            if (this.locked) this.qualifCombo.setEnabled(false);
        } else {
            // Only clients create this icon label, and showQualifOption updates it later.
            this.qualifIconLabel = new JLabel(this.qualifIcons[this.qualifIndex]);
            // The details builder has already hidden this label when the option is not 1. Hiding
            // it again here has the same effect.
            if (this.qualifIndex != 1)
                this.qualifTempsLabel.setVisible(false);
            qualifPanel.add(Box.createGlue());
            qualifPanel.add(this.qualifLabel);
            qualifPanel.add(Box.createRigidArea(new Dimension(2, 1)));
            qualifPanel.add(this.qualifIconLabel);
            qualifPanel.add(Box.createRigidArea(new Dimension(4, 1)));
            qualifPanel.add(detailsPanel);
            qualifPanel.add(Box.createGlue());
        }
        return qualifPanel;
    }

    /**
     * Builds the duration and turn-count rows used for qualification option 1. The host gets
     * combos and the client gets labels, all hidden at start unless qualifIndex is 1.
     */
    private JPanel createQualifDetailsPanel(boolean serverRole) {
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, 1));
        detailsPanel.setAlignmentX(0.0f);
        if (serverRole) {
            this.qualifTempsCombo = new JComboBox(this.qualifTempsNames) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.qualifTempsCombo.setToolTipText(Messages.getString("TTSELECTQUALIFDURATIONSTR"));
            // Both detail combos take their stored index directly. An index outside the name
            // arrays makes JComboBox throw.
            this.qualifTempsCombo.setSelectedIndex(this.qualifTempsIndex);
            this.qualifTempsCombo.addActionListener(this);
            JPanel durationRow = new JPanel();
            durationRow.setLayout(new BoxLayout(durationRow, 0));
            durationRow.setAlignmentX(0.0f);
            durationRow.add(Box.createGlue());
            durationRow.add(this.qualifTempsLabel);
            durationRow.add(Box.createRigidArea(new Dimension(2, 1)));
            durationRow.add(this.qualifTempsCombo);
            durationRow.add(Box.createGlue());
            this.qualifTurnsCombo = new JComboBox(this.qualifTurnsNames) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.qualifTurnsCombo.setToolTipText(Messages.getString("TTSELECTQUALIFNBTURNSTR"));
            this.qualifTurnsCombo.setSelectedIndex(this.qualifTurnsIndex);
            this.qualifTurnsCombo.addActionListener(this);
            JPanel turnsRow = new JPanel();
            turnsRow.setLayout(new BoxLayout(turnsRow, 0));
            turnsRow.setAlignmentX(0.0f);
            turnsRow.add(Box.createGlue());
            turnsRow.add(this.qualifTurnsLabel);
            turnsRow.add(Box.createRigidArea(new Dimension(2, 1)));
            turnsRow.add(this.qualifTurnsCombo);
            turnsRow.add(Box.createGlue());
            // The host toggles these four widgets in actionPerformed when the qualification combo
            // changes.
            if (this.qualifIndex != 1) {
                this.qualifTempsLabel.setVisible(false);
                this.qualifTempsCombo.setVisible(false);
                this.qualifTurnsLabel.setVisible(false);
                this.qualifTurnsCombo.setVisible(false);
            }
            detailsPanel.add(Box.createGlue());
            detailsPanel.add(durationRow);
            detailsPanel.add(Box.createRigidArea(new Dimension(1, 2)));
            detailsPanel.add(turnsRow);
            detailsPanel.add(Box.createGlue());
            if (this.locked) {
                this.qualifTempsCombo.setEnabled(false);
                this.qualifTurnsCombo.setEnabled(false);
            }
        } else {
            // Client value labels index the name arrays directly. showQualifTempsOption and
            // showQualifTurnsOption update them later within bounds.
            this.qualifTempsValue = new JLabel(this.qualifTempsNames[this.qualifTempsIndex]);
            this.qualifTurnsValue = new JLabel(this.qualifTurnsNames[this.qualifTurnsIndex]);
            JPanel durationRow = new JPanel();
            durationRow.setLayout(new BoxLayout(durationRow, 0));
            durationRow.setAlignmentX(0.0f);
            durationRow.add(Box.createGlue());
            durationRow.add(this.qualifTempsLabel);
            durationRow.add(Box.createRigidArea(new Dimension(2, 1)));
            durationRow.add(this.qualifTempsValue);
            durationRow.add(Box.createGlue());
            JPanel turnsRow = new JPanel();
            turnsRow.setLayout(new BoxLayout(turnsRow, 0));
            turnsRow.setAlignmentX(0.0f);
            turnsRow.add(Box.createGlue());
            turnsRow.add(this.qualifTurnsLabel);
            turnsRow.add(Box.createRigidArea(new Dimension(2, 1)));
            turnsRow.add(this.qualifTurnsValue);
            turnsRow.add(Box.createGlue());
            // The client toggles these four widgets in showQualifOption.
            if (this.qualifIndex != 1) {
                this.qualifTempsLabel.setVisible(false);
                this.qualifTempsValue.setVisible(false);
                this.qualifTurnsLabel.setVisible(false);
                this.qualifTurnsValue.setVisible(false);
            }
            detailsPanel.add(Box.createGlue());
            detailsPanel.add(durationRow);
            detailsPanel.add(Box.createRigidArea(new Dimension(1, 2)));
            detailsPanel.add(turnsRow);
            detailsPanel.add(Box.createGlue());
        }
        return detailsPanel;
    }

    /**
     * Rule types are listed from RaceClient.siteNames. The combo index is the stored value minus
     * one, and stored values 0 and 1 both map to index 0.
     */
    private JPanel createRuleTypePanel(boolean serverRole) {
        JPanel rulePanel = new JPanel();
        rulePanel.setLayout(new BoxLayout(rulePanel, 0));
        rulePanel.setAlignmentX(0.0f);
        if (serverRole) {
            this.ruleTypeCombo = new JComboBox(RaceClient.siteNames) {
                public final Dimension getMaximumSize() {
                    return new Dimension(this.getPreferredSize().width,
                            this.getPreferredSize().height);
                }
            };
            this.ruleTypeCombo.setToolTipText(Messages.getString("TTSELECTRULETYPESTR"));
            // For example, ruleTypeIndex 3 selects index 2, and ruleTypeIndex 0 selects index 0.
            // actionPerformed then reports index + 1, which is 1.
            if (this.ruleTypeIndex == 0 || this.ruleTypeIndex == 1)
                this.ruleTypeCombo.setSelectedIndex(0);
            else
                this.ruleTypeCombo.setSelectedIndex(this.ruleTypeIndex - 1);
            this.ruleTypeCombo.addActionListener(this);
            rulePanel.add(Box.createGlue());
            rulePanel.add(this.ruleTypeLabel);
            rulePanel.add(Box.createRigidArea(new Dimension(2, 1)));
            rulePanel.add(this.ruleTypeCombo);
            rulePanel.add(Box.createGlue());
            // A locked lobby still leaves the rule type editable when its value is 0.
            if (this.locked && this.ruleTypeIndex != 0)
                this.ruleTypeCombo.setEnabled(false);
        } else {
            // Uses the same mapping as the host combo, so a client with value 0 or 1 shows entry
            // 0.
            if (this.ruleTypeIndex == 0 || this.ruleTypeIndex == 1)
                this.ruleTypeValue = new JLabel(RaceClient.siteNames[0]);
            else
                this.ruleTypeValue = new JLabel(RaceClient.siteNames[this.ruleTypeIndex - 1]);
            rulePanel.add(Box.createGlue());
            rulePanel.add(this.ruleTypeLabel);
            rulePanel.add(Box.createRigidArea(new Dimension(2, 1)));
            rulePanel.add(this.ruleTypeValue);
            rulePanel.add(Box.createGlue());
        }
        return rulePanel;
    }

    /**
     * Wraps the supplied ChatPanel in a titled margin panel. The chat itself is created and owned
     * by the caller.
     */
    private JPanel createChatPanel() {
        JPanel chatPane = new MarginPanel(PANEL_INSETS);
        chatPane.setBorder(BorderFactory.createTitledBorder(Messages.getString("CHATSTR")));
        chatPane.setLayout(new BoxLayout(chatPane, 1));
        chatPane.add(Box.createRigidArea(new Dimension(1, 15)));
        chatPane.add(this.chatPanel);
        chatPane.add(Box.createRigidArea(new Dimension(1, 5)));
        return chatPane;
    }

    /**
     * The quit button is always present. Start is added only for the host and starts disabled.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, 0));
        buttonPane.setAlignmentX(0.0f);
        buttonPane.add(Box.createGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(5, 1)));
        if (this.controller.role == 0) {
            this.startButton = new JButton(Messages.getString("STARTSTR"));
            this.startButton.setToolTipText(Messages.getString("TTSTARTGAMESTR"));
            this.startButton.addActionListener(this);
            this.startButton.setEnabled(false);
            buttonPane.add(this.startButton);
        }
        // Join exists only for an account login. It starts disabled, and
        // updateJoinButton enables it later.
        if (RaceClient.instance.loginStatus == 1) {
            this.joinButton = new JButton(Messages.getString("JOINSTR"));
            this.joinButton.setToolTipText(Messages.getString("TTJOINRACESTR"));
            this.joinButton.addActionListener(this);
            this.joinButton.setEnabled(false);
            buttonPane.add(this.joinButton);
            buttonPane.add(Box.createRigidArea(new Dimension(5, 1)));
        }
        this.quitButton = new JButton(Messages.getString("QUITSTR"));
        this.quitButton.addActionListener(this);
        buttonPane.add(this.quitButton);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 1)));
        return buttonPane;
    }

    /**
     * Moves local control to seat newSeat, or to no seat when it is -1. The old selector goes back
     * to the shared carIcons list and renderer like any other seat. The new one gets the startup
     * car list. Leaving myReadyBox null is what updateJoinButton reads as "not seated".
     */
    public final void onSeatChanged(int newSeat) {
        // Gives up the old seat: its ready box becomes inert and myReadyBox goes null before any
        // new seat is claimed.
        if (this.myReadyBox != null) {
            this.myReadyBox.setEnabled(false);
            this.myReadyBox.setToolTipText("");
            this.myReadyBox.setRolloverEnabled(false);
            this.myReadyBox = null;
        }
        int index;
        if (this.mySelector != null) {
            this.mySelector.setToolTipText("");
            this.mySelector.setEnabled(false);
            this.mySelector.setVisible(false);
            // Any exception from clearing the old combo is ignored, and the refill below still
            // runs.
            try {
                this.mySelector.removeAllItems();
            } catch (Exception e) {
            }
            // The released combo is refilled from carIcons, so it matches the other seats,
            // including cars added by addCar since startup.
            for (index = 0; index < this.carIcons.size(); ++index) {
                ImageIcon ic = (ImageIcon) this.carIcons.elementAt(index);
                this.mySelector.addItem(ic.getDescription());
            }
            this.mySelector.setRenderer(this.carRenderer);
            this.mySelector = null;
        }
        // With -1 the client stays unseated, and updateJoinButton may then enable Join.
        if (newSeat != -1) {
            this.myReadyBox = this.readyBoxes[newSeat];
            this.myReadyBox.setEnabled(true);
            this.myReadyBox.setToolTipText(Messages.getString("TTPLAYERREADYSTATUSSTR"));
            this.myReadyBox.setRolloverEnabled(true);
            // This adds one more registration of the panel on that box. actionPerformed reacts
            // only when the source equals myReadyBox.
            this.myReadyBox.addActionListener(this);
            this.mySelector = this.carSelectors[newSeat];
            // Clearing and refilling the combo fires ActionEvents. mySelector is already the new
            // combo, so actionPerformed forwards them to setLocalCar.
            this.mySelector.removeAllItems();
            for (index = 0; index < this.localCarIcons.size(); ++index) {
                ImageIcon ic = (ImageIcon) this.localCarIcons.elementAt(index);
                this.mySelector.addItem(ic.getDescription());
            }
            this.mySelector.setRenderer(this.localCarRenderer);
            this.mySelector.setEnabled(true);
            this.mySelector.setVisible(true);
            this.mySelector.setToolTipText(Messages.getString("TTSELECTCARSTR"));
            // Once seated, Join is disabled. updateJoinButton keeps it that way while myReadyBox
            // is non-null.
            if (this.joinButton != null)
                this.joinButton.setEnabled(false);
        }
    }

    /**
     * The parameter means disable: true turns the controls off. It uses combos and seat buttons
     * that exist only on the host, so it needs role 0.
     */
    public final void setControlsEnabled(boolean disable) {
        boolean enable = !disable;
        this.siteCombo.setEnabled(enable);
        this.turnCombo.setEnabled(enable);
        this.weatherCombo.setEnabled(enable);
        this.qualifCombo.setEnabled(enable);
        this.qualifTempsCombo.setEnabled(enable);
        this.qualifTurnsCombo.setEnabled(enable);
        this.ruleTypeCombo.setEnabled(enable);
        // Seats past the open-slot count stay disabled, as the constructor left them.
        for (int i = 0; i < 10; ++i)
            this.playerButtons[i].setEnabled(enable && i < this.openSlots);
    }

    /**
     * Exact, case-sensitive match against the descriptions in carIcons, scanned linearly. A null
     * name throws NullPointerException from compareTo.
     */
    public final boolean hasCar(String modelName) {
        for (int i = 0; i < this.carIcons.size(); ++i)
            if (modelName.compareTo(((ImageIcon) this.carIcons.elementAt(i)).getDescription()) == 0)
                return true;
        return false;
    }

    /**
     * Exact, case-sensitive match against the installed circuits in siteNames. The constructor,
     * setSiteName, selectSite and updateJoinButton all use it.
     */
    public final boolean hasSite(String name) {
        for (int i = 0; i < this.siteNames.length; ++i)
            if (name.compareTo(this.siteNames[i]) == 0)
                return true;
        return false;
    }

    /**
     * The random index is used directly into siteNames. Selecting the item in the host combo runs
     * the combo's listener, which leads to controller.setCircuit through actionPerformed.
     */
    public final String pickRandomSite() {
        int idx = RaceClient.nextRandom(this.siteNames.length);
        this.siteName = this.siteNames[idx];
        this.siteCombo.setSelectedItem(this.siteName);
        return this.siteName;
    }

    /**
     * Client-side update of the turn label. The label then uses the NBTURNSTR text and not
     * TURNSTR.
     */
    public final void showTurnOption(int turns) {
        this.turnLabel.setText(new StringBuffer().append(Messages.getString("NBTURNSTR")).append(" : ").append(turns).toString());
    }

    /**
     * Client-side update of the site label. It refreshes Join, because joining requires the site
     * to be installed, and returns whether it is.
     */
    public final boolean setSiteName(String name) {
        this.siteName = name;
        this.siteLabel.setText(new StringBuffer().append(Messages.getString("SITESTR")).append(" : ").append(this.siteName).toString());
        this.updateJoinButton();
        return this.hasSite(name);
    }

    /**
     * Host-side selection. An uninstalled name leaves both siteName and the combo unchanged, and
     * the method returns false.
     */
    public final boolean selectSite(String name) {
        boolean found = this.hasSite(name);
        if (found) {
            this.siteName = name;
            this.siteCombo.setSelectedItem(this.siteName);
        }
        return found;
    }

    /**
     * Accepts -1 to 2 for four icons: -2 < option < 3, with icon index option + 1. Other values
     * are ignored. This needs the client-only weatherIconLabel.
     */
    public final void showWeatherOption(int option) {
        if (option > -2 && option < this.weatherIcons.length - 1)
            this.weatherIconLabel.setIcon(this.weatherIcons[option + 1]);
    }

    /**
     * Accepts 0 to 3. Option 1 reveals the client's duration and turn-count rows, and every other
     * option hides them.
     */
    public final void showQualifOption(int option) {
        if (option >= 0 && option < this.qualifIcons.length) {
            this.qualifIconLabel.setIcon(this.qualifIcons[option]);
            if (option != 1) {
                this.qualifTempsLabel.setVisible(false);
                this.qualifTempsValue.setVisible(false);
                this.qualifTurnsLabel.setVisible(false);
                this.qualifTurnsValue.setVisible(false);
            } else {
                this.qualifTempsLabel.setVisible(true);
                this.qualifTempsValue.setVisible(true);
                this.qualifTurnsLabel.setVisible(true);
                this.qualifTurnsValue.setVisible(true);
            }
        }
    }

    /**
     * Out-of-range options are ignored, so the label keeps its last text.
     */
    public final void showQualifTempsOption(int option) {
        if (option >= 0 && option < this.qualifTempsNames.length)
            this.qualifTempsValue.setText(this.qualifTempsNames[option]);
    }

    public final void showQualifTurnsOption(int option) {
        if (option >= 0 && option < this.qualifTurnsNames.length)
            this.qualifTurnsValue.setText(this.qualifTurnsNames[option]);
    }

    /**
     * Non-positive values become 1 and so show entry 0, as in the builders. For example, 3 shows
     * entry 2, and values above the list length are ignored.
     */
    public final void showRuleTypeOption(int option) {
        int idx = option <= 0 ? 1 : option;
        if (idx > 0 && idx <= RaceClient.siteNames.length)
            this.ruleTypeValue.setText(RaceClient.siteNames[idx - 1]);
    }

    /**
     * playerIndex must be a seat from 0 to 9. setSelected does not fire action events, so this
     * sends nothing back to the controller.
     */
    public final void setReady(int playerIndex, boolean checked) {
        this.readyBoxes[playerIndex].setSelected(checked);
    }

    /**
     * A null result from loadCar adds nothing. Otherwise the icon joins carIcons, which
     * carRenderer draws from, and its name goes into every seat combo except the local one, which
     * keeps the startup list.
     */
    public final void addCar(String modelName) {
        ImageIcon ic = GameResources.loadCar(modelName, true);
        if (ic != null) {
            this.carIcons.addElement(ic);
            String desc = new String(ic.getDescription());
            for (int i = 0; i < 10; ++i) {
                if (this.mySelector != this.carSelectors[i])
                    this.carSelectors[i].addItem(desc);
            }
        }
    }

    /**
     * On these non-editable combos, a name not in the list leaves the current selection as it is.
     */
    public final void setPlayerCar(int playerIndex, String modelName) {
        this.carSelectors[playerIndex].setSelectedItem(modelName);
    }

    /**
     * Seat i of participants drives row i, so the array must not be longer than ten. On the host,
     * state 1 shows and enables the selector, state 3 only shows it, states 0 and 2 hide it, and
     * other states leave it unchanged.
     */
    public final void updatePlayers(Connection[] participants) {
        for (int i = 0; i < participants.length; ++i) {
            switch (this.controller.role) {
                case 0:
                    this.playerButtons[i].setText(participants[i].label);
                    this.readyBoxes[i].setSelected(participants[i].ready);
                    if (participants[i].state == 1) {
                        this.carSelectors[i].setEnabled(true);
                        this.carSelectors[i].setVisible(true);
                        break;
                    }
                    if (participants[i].state == 3) {
                        this.carSelectors[i].setVisible(true);
                        break;
                    }
                    if (participants[i].state != 2 && participants[i].state != 0) break;
                    this.carSelectors[i].setVisible(false);
                    break;
                // On a client, selectors are shown for states 1 and 3 and hidden otherwise. Their
                // enabled flag is never changed here.
                case 1:
                    this.playerLabels[i].setText(participants[i].label);
                    this.readyBoxes[i].setSelected(participants[i].ready);
                    if (participants[i].state != 1 && participants[i].state != 3) {
                        this.carSelectors[i].setVisible(false);
                        break;
                    }
                    this.carSelectors[i].setVisible(true);
            }
            // Unknown cars are requested from the session. The host asks only for players with a
            // non-null target, and a client always passes null as the target.
            if (this.controller.role == 0) {
                if (participants[i].target != null && !this.hasCar(participants[i].carName))
                    this.controller.requestCarImage(participants[i].target, participants[i].carName);
            } else if (this.controller.role == 1 && !this.hasCar(participants[i].carName)) {
                this.controller.requestCarImage(null, participants[i].carName);
            }
            // This client's own selector is never overwritten from the network. Other selectors
            // are reselected only when the value differs, because setSelectedItem fires an
            // ActionEvent that the host routes to setPlayerCar.
            if (this.mySelector != this.carSelectors[i]) {
                String current = (String) this.carSelectors[i].getSelectedItem();
                if (current.compareTo(participants[i].carName) != 0)
                    this.carSelectors[i].setSelectedItem(participants[i].carName);
            }
        }
        // Seat occupancy may have changed, so Join is re-evaluated after every update.
        this.updateJoinButton();
    }

    /**
     * Join is enabled only when this client has no seat, the session reports a free slot, and the
     * current site is installed. It is disabled in every other case.
     */
    private void updateJoinButton() {
        if (this.joinButton != null) {
            if (this.myReadyBox == null) {
                if (this.controller.hasFreeSlot() && this.hasSite(this.siteName))
                    this.joinButton.setEnabled(true);
                else
                    this.joinButton.setEnabled(false);
            } else {
                this.joinButton.setEnabled(false);
            }
        }
    }

    /**
     * Events are dispatched by comparing the source to stored fields. myReadyBox and mySelector
     * are checked first, so the local car combo reaches setLocalCar before the generic seat loop
     * below.
     */
    public final void actionPerformed(ActionEvent event) {
        JComponent source = (JComponent) event.getSource();
        if (source == this.myReadyBox) {
            this.controller.setReady(this.myReadyBox.isSelected());
        } else if (source == this.mySelector) {
            this.controller.setLocalCar((String) this.mySelector.getSelectedItem());
        } else if (source == this.startButton) {
            this.controller.broadcastStartGame();
        } else if (source == this.quitButton) {
            this.controller.closeDialog();
        } else if (source == this.joinButton) {
            this.controller.joinGame();
        } else if (source == this.turnCombo) {
            // Index 0 to 2 maps to 1 to 3 turns. For example, index 2 sends 3.
            this.controller.setTurnOption(1 + ((JComboBox) source).getSelectedIndex());
        } else if (source == this.siteCombo) {
            this.controller.setCircuit((String) ((JComboBox) source).getSelectedItem());
        } else if (source == this.weatherCombo) {
            // Undoes the +1 icon offset: index 0 sends -1 and index 3 sends 2.
            this.controller.setWeatherOption(((JComboBox) source).getSelectedIndex() - 1);
        } else if (source == this.qualifCombo) {
            int selected = ((JComboBox) source).getSelectedIndex();
            this.controller.setQualifOption(selected);
            if (selected != 1) {
                this.qualifTempsLabel.setVisible(false);
                this.qualifTempsCombo.setVisible(false);
                this.qualifTurnsLabel.setVisible(false);
                this.qualifTurnsCombo.setVisible(false);
            } else {
                this.qualifTempsLabel.setVisible(true);
                this.qualifTempsCombo.setVisible(true);
                this.qualifTurnsLabel.setVisible(true);
                this.qualifTurnsCombo.setVisible(true);
            }
        } else if (source == this.qualifTempsCombo) {
            this.controller.setQualifTempsOption(((JComboBox) source).getSelectedIndex());
        } else if (source == this.qualifTurnsCombo) {
            this.controller.setQualifTurnsOption(((JComboBox) source).getSelectedIndex());
        } else if (source == this.ruleTypeCombo) {
            // Index 0 sends 1, so choosing the first entry never produces the value 0.
            this.controller.setRuleTypeOption(((JComboBox) source).getSelectedIndex() + 1);
        } else if (this.controller.role == 0) {
            boolean matched = false;
            // Starts at seat 1 and covers only seats below players.length whose player state is 1.
            // A combo change for any other seat is not forwarded.
            for (int i = 1; i < this.controller.players.length; ++i) {
                if (source == this.carSelectors[i] && this.controller.players[i].state == 1) {
                    this.controller.setPlayerCar(i, (String) this.carSelectors[i].getSelectedItem());
                    matched = true;
                    break;
                }
            }
            // A source that is not a matching car combo is checked against the seat buttons, and a
            // click cycles that seat's slot state.
            if (!matched) {
                for (int i = 0; i < 10; ++i) {
                    if (source == this.playerButtons[i]) {
                        this.controller.cycleSlot(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Interface method that does nothing.
     */
    public final void itemStateChanged(ItemEvent item) {
    }

    public final void keyTyped(KeyEvent key) {
    }

    public final void keyPressed(KeyEvent key) {
    }

    /**
     * Reads the key code and otherwise does nothing, like the other key callbacks.
     */
    public final void keyReleased(KeyEvent key) {
        int code = key.getKeyCode();
    }
}
