package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Modeless dialog shown at qualifying time, either by the Client or the Server.
 * Contains a time panel on top, the standings of all cars and,
 * for a local player, the list of his own attempts.
 */
@SuppressWarnings("serial")
public final class QualifDialog extends JDialog implements ActionListener {

    /**
     * The order must match the column indices in the standings model's getValueAt. Columns are
     * looked up by header text through getColumn, so headers must be distinct. The player table
     * repeats the first nine.
     */
    public static final String columnNames[] = {"S", // indicator
                                                Messages.getString("POSSTR"), //$NON-NLS-1$
                                                Messages.getString("CARSTR"), //$NON-NLS-1$
                                                Messages.getString("PLAYERSTR"), //$NON-NLS-1$
                                                Messages.getString("COUPSTR"), //$NON-NLS-1$
                                                Messages.getString("TIMESTR"), //$NON-NLS-1$
                                                Messages.getString("PENALTIESSTR"), //$NON-NLS-1$
                                                Messages.getString("FINALSTR"), //$NON-NLS-1$
                                                Messages.getString("PNEUSTR"), //$NON-NLS-1$
                                                Messages.getString("NBQUALIFSTR") //$NON-NLS-1$
                                                };

    /**
     * The CircuitGame which contains relevant data
     */
    private CircuitGame race = null;

    /**
     * Useful icons
     */
    private ImageIcon standIcon = null,
                      standUnselIcon = null;
    /**
     * In tyreIcons and unselTyreIcons the index is the car's stage, 0 to 2. playerIcons[0] is the
     * blank indicator, and [1] marks the row being played.
     */
    private ImageIcon tyreIcons[] = null,
                      unselTyreIcons[] = null,
                      playerIcons[] = null,
                      coupeIcon = null,
                      coupeMoisIcon = null,
                      chronoIcon = null;

    /**
     * The table which display the race results
     */
    private JTable standingsTable = null;

    /**
     * Data about the standings
     */
    private AbstractTableModel standingsModel = null;
    private JScrollPane standingsScroll, standingsPane = null;

    /**
     * Keep a reference to the parent frame.
     */
    private Frame parentFrame = null;

    /**
     * Validation
     */
    private JButton startButton, raceStartButton, quitButton;
    /**
     * limitReached and timeUp are only ever set to true in this class. limitReached lets
     * enableRaceStart proceed, and timeUp makes it ignore attempt counts.
     */
    public boolean limitReached = false;
    public boolean timeUp = false;

    /**
     * The server of the session
     */
    private NetworkSession session = null;

    /**
     * Time left panel
     */
    public JLabel timeLeftLabel;

    /**
     * The car of the local player
     */
    private Car playerCar = null;

    /**
     * Statistics about the qualifying session
     */
    private JTable qualifTable = null;
    private QualifTableModel qualifModel = null;
    private JScrollPane qualifScroll, playerScroll = null;
    private ImageIcon carIcon = null;
    /**
     * Overwritten with the car's syncCount when the button panel is built and after each recorded
     * attempt.
     */
    private int attemptCount = 1;

    // table model of the player's attempts, with helpers to add and read rows
    private abstract class QualifTableModel extends AbstractTableModel {
        public abstract void addRow(AttemptRow r);
        public abstract AttemptRow lastRow();
    }

    // constructor
    public QualifDialog(Frame parentFrame, CircuitGame race, NetworkSession session, Car playerCar) {
        // dialog properties
        super(parentFrame, false);
        setSize(420, 380);
        setTitle(Messages.getString("QUALIFSTR")); //$NON-NLS-1$
        setResizable(false);
        // Centering uses the current size, so this comes after setSize; a null argument centers
        // the dialog on the screen.
        setLocationRelativeTo(null);

        // Closing the window does nothing. Leaving goes through the quit button, which calls
        // finishSession(false).
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.race = race;
        this.parentFrame = parentFrame;
        this.session = session;
        // Icons must be loaded before any panel is built, since the tables' first row and
        // renderers use them.
        loadIcons();

        // dialog content
        JPanel sitePnl = buildSitePanel();
        JPanel timePnl = buildTimePanel();
        JLabel simulLbl = new JLabel(Messages.getString("QUALIFRESULTSTR")); //$NON-NLS-1$
        simulLbl.setHorizontalAlignment(SwingConstants.CENTER);
        simulLbl.setAlignmentX(0.5f);
        // Built before the player table, whose selection listener refers to standingsTable.
        standingsPane = buildStandingsTable();
        JLabel thisPlayerLbl = null;
        if (playerCar != null) {
            thisPlayerLbl = new JLabel(Messages.getString("THISPLAYERQUALIFRESULTSTR")); //$NON-NLS-1$
            thisPlayerLbl.setHorizontalAlignment(SwingConstants.CENTER);
            thisPlayerLbl.setAlignmentX(0.5f);
            this.playerCar = playerCar;
            playerScroll = buildPlayerTable(this.playerCar);
        }
        JPanel infoPnl = buildInfoPanel();
        // Must come after this.playerCar is assigned above, because buildButtonPanel reads the
        // field, not the constructor argument, to decide on the start button.
        JPanel buttonPnl = buildButtonPanel();

        // the principal, single pane of the dialog holds all of the above
        Container base = getContentPane();
        base.setLayout(new BoxLayout(base, BoxLayout.Y_AXIS));
        base.add(Box.createRigidArea(new Dimension(1, 5)));
        base.add(sitePnl);
        base.add(Box.createRigidArea(new Dimension(1, 2)));
        base.add(timePnl);
        base.add(Box.createRigidArea(new Dimension(1, 2)));
        base.add(simulLbl);
        base.add(Box.createRigidArea(new Dimension(1, 2)));
        base.add(standingsPane);
        base.add(Box.createGlue());
        if (playerCar != null) {
            base.add(thisPlayerLbl);
            base.add(Box.createRigidArea(new Dimension(1, 2)));
            base.add(playerScroll);
            base.add(Box.createGlue());
        }
        base.add(Box.createRigidArea(new Dimension(1, 5)));
        base.add(infoPnl);
        base.add(Box.createRigidArea(new Dimension(1, 2)));
        base.add(buttonPnl);
        base.add(Box.createRigidArea(new Dimension(1, 5)));

    }

    // load icons from files
    private void loadIcons() {
        // A plain file name, which ImageIcon resolves against the working directory rather than
        // the classpath.
        String iconDir= "Resources/"; // constant path //$NON-NLS-1$

        standIcon = new ImageIcon(iconDir + "stand.gif"); //$NON-NLS-1$
        standUnselIcon = new ImageIcon(iconDir + "standUnsel.gif"); //$NON-NLS-1$

        // tyres for players
        tyreIcons = new ImageIcon[3];
        tyreIcons[0] = new ImageIcon(iconDir + "PneuDur.gif"); //$NON-NLS-1$
        tyreIcons[1] = new ImageIcon(iconDir + "PneuPluie.gif"); //$NON-NLS-1$
        tyreIcons[2] = new ImageIcon(iconDir + "PneuTendre.gif"); //$NON-NLS-1$

        unselTyreIcons = new ImageIcon[3];
        unselTyreIcons[0] = new ImageIcon(iconDir + "PneuDurUnsel.gif"); //$NON-NLS-1$
        unselTyreIcons[1] = new ImageIcon(iconDir + "PneuPluieUnsel.gif"); //$NON-NLS-1$
        unselTyreIcons[2] = new ImageIcon(iconDir + "PneuTendreUnsel.gif"); //$NON-NLS-1$

        // indicators
        playerIcons = new ImageIcon[2];
        playerIcons[0] = new ImageIcon(iconDir + "empty.gif"); //$NON-NLS-1$
        playerIcons[1] = new ImageIcon(iconDir + "playerTurn.gif"); //$NON-NLS-1$

        // cups and chrono
        coupeIcon = new ImageIcon(iconDir + "coupe.gif"); //$NON-NLS-1$
        coupeMoisIcon = new ImageIcon(iconDir + "coupeMois.gif"); //$NON-NLS-1$
        chronoIcon = new ImageIcon(iconDir + "chronoSmall.gif"); //$NON-NLS-1$
    }

    // panel for time
    private JPanel buildTimePanel() {
        // The label shows zero until the first updateTimeLeft call writes the real remaining time.
        long time = 0;

        JLabel timeLbl = new JLabel(Messages.getString("TIMELEFTQUALIFSTR")); //$NON-NLS-1$
        timeLeftLabel = new JLabel(TimeFormatter.formatTime(time, true));

        // parentFrame must be a RaceClient, and its qualifTurns also indexes qualifTurnsNames, so it
        // has to fall within that array.
        String option = RaceClient.qualifTurnsNames[((RaceClient)parentFrame).qualifTurns];
        JLabel nbTurnLbl = new JLabel(Messages.getString("NBTURNQUALIFSTR") + ":" + option); //$NON-NLS-1$ //$NON-NLS-2$

        JPanel timePnl = new JPanel();
        timePnl.setLayout(new BoxLayout(timePnl, BoxLayout.X_AXIS));
        timePnl.add(Box.createGlue());
        timePnl.add(timeLbl);
        timePnl.add(Box.createRigidArea(new Dimension(3, 1)));
        timePnl.add(timeLeftLabel);
        timePnl.add(Box.createRigidArea(new Dimension(5, 1)));
        timePnl.add(nbTurnLbl);
        timePnl.add(Box.createGlue());
        return timePnl;
    }

    // panel at bottom, dealing with role
    private JPanel buildInfoPanel() {
        String infoString = null;
        // Role 0 or no session gets the server text; any other role gets the client text.
        if (session == null || session.role == 0) {
            infoString = Messages.getString("INFOMULTIQUALIFSERVERSTR"); //$NON-NLS-1$
        } else {
            infoString = Messages.getString("INFOMULTIQUALIFCLIENTSTR"); //$NON-NLS-1$
        }
        JPanel infoPnl = new JPanel();
        infoPnl.setLayout(new BoxLayout(infoPnl, BoxLayout.X_AXIS));
        HelpIconLabel cancelInfoLabel = new HelpIconLabel(infoString);
        infoPnl.add(Box.createGlue());
        infoPnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer
        infoPnl.add(cancelInfoLabel);
        infoPnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer
        infoPnl.add(Box.createGlue());
        return infoPnl;
    }

    // panel with the buttons in a box layout
    private JPanel buildButtonPanel() {
        // dialog buttons
        JPanel buttonPnl = new JPanel();
        buttonPnl.setLayout(new BoxLayout(buttonPnl, BoxLayout.X_AXIS));
        buttonPnl.add(Box.createGlue());
        // race start, only for the server or without a session
        if (session == null || session.role == 0) {
            raceStartButton = new JButton(Messages.getString("STARTRACESTR")); //$NON-NLS-1$
            raceStartButton.addActionListener(this);
            raceStartButton.setEnabled(false);
            buttonPnl.add(raceStartButton);
            buttonPnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer
        }
        // available for all players
        if (playerCar != null) {
            startButton = new JButton(Messages.getString("STARTSTR")); //$NON-NLS-1$
            startButton.addActionListener(this);
            buttonPnl.add(startButton);
            buttonPnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer

            // A dialog opened after attempts were already made starts from the car's syncCount, so
            // the limit can be reached before any click.
            attemptCount = playerCar.syncCount;
            // at most three attempts per allowed turn
            int pitLimit = ((RaceClient)parentFrame).qualifTurns;
            // Three attempts per pitLimit unit, and pitLimit 0 turns the check off. With pitLimit
            // 3 a car gets 9 attempts.
            if (pitLimit > 0 && attemptCount >= pitLimit *3) {
                if (!limitReached) {
                    limitReached = true;
                    if (startButton != null) {
                        startButton.setEnabled(false);
                        startButton.setText(Messages.getString("NBTRYMAXSTR")); //$NON-NLS-1$
                    }
                }
                // raceStartButton was created a few lines above only for role 0 or without a
                // session, so for other roles it is null here.
                if (raceStartButton != null && !raceStartButton.isEnabled()) {
                    enableRaceStart();
                }
            }
        }
        // last buttons
        quitButton = new JButton(Messages.getString("QUITSTR")); //$NON-NLS-1$
        quitButton.addActionListener(this);
        buttonPnl.add(quitButton);
        buttonPnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer
        buttonPnl.add(Box.createGlue());
        return buttonPnl;
    }

    // panel for top, dealing with circuit and weather
    private JPanel buildSitePanel() {
        // other main options
        JPanel sitePnl = new JPanel();
        sitePnl.setLayout(new BoxLayout(sitePnl, BoxLayout.X_AXIS));
        JLabel siteName = new JLabel(Messages.getString("SITESTR") + " : " + race.circuitName); //$NON-NLS-1$ //$NON-NLS-2$
        JLabel nbLapsLbl = new JLabel(Messages.getString("NBTURNSTR") + " : " + Car.minLaps); //$NON-NLS-1$ //$NON-NLS-2$

        // A tier outside 0 to 2 leaves only the directory as the path.
        String siteIconName = "Resources/"; //$NON-NLS-1$
        switch (race.tier) {
            case 0:
                siteIconName += "Pluie.gif"; //$NON-NLS-1$
                break;
            case 1:
                siteIconName += "Soleil.gif"; //$NON-NLS-1$
                break;
            case 2:
                siteIconName += "Variable.gif"; //$NON-NLS-1$
                break;
        }
        JLabel siteIconLbl = new JLabel(new ImageIcon(siteIconName));
        sitePnl.add(Box.createGlue());
        sitePnl.add(siteName);
        sitePnl.add(Box.createRigidArea(new Dimension(20, 1))); // vert. spacer
        sitePnl.add(nbLapsLbl);
        sitePnl.add(Box.createGlue());
        sitePnl.add(Box.createRigidArea(new Dimension(5, 1))); // vert. spacer
        sitePnl.add(siteIconLbl);
        sitePnl.add(Box.createGlue());

        return sitePnl;
    }

    // buttons
    public final void actionPerformed(ActionEvent ae) {
        // Every source registered with this listener is a JButton, so the cast holds.
        JComponent source = (JComponent)ae.getSource();
        if (source == startButton) {
            // ask for confirmation when the tyres do not fit the weather
            if (playerCar != null) {
                // Tier picks the weather icon (0 Pluie, 1 Soleil, 2 Variable) and stage indexes
                // the tyre icons (0 PneuDur, 1 PneuPluie, 2 PneuTendre). The prompt appears for
                // tier 1 with stage 1 and for tier 0 with stage 0 or 2. Tier 2 never asks.
                if ((race.tier == 1 && playerCar.stage == 1)
                   || (race.tier == 0
                       && (playerCar.stage == 2 || playerCar.stage == 0))) {
                       // prompt again
                       String boldMsg = Messages.getString("CONFIRMTYRESTR"); //$NON-NLS-1$
                       int choice = JOptionPane.showConfirmDialog(this, boldMsg, Messages.getString("PITSTR"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
                       // Only an explicit No cancels. Closing the prompt returns CLOSED_OPTION,
                       // and the attempt still goes ahead.
                       if (choice == JOptionPane.NO_OPTION) {
                           return;
                       }
                }
            } // player
            ((RaceClient)parentFrame).finishSession(true);
        } else if (source == raceStartButton) {
            ((RaceClient)parentFrame).finishQualifying();
        } else if (source == quitButton) {
            ((RaceClient)parentFrame).finishSession(false);
        }
    }
    // enables the race start once no car is running and all attempts are done
    public final void enableRaceStart() {
        // Enables the race-start button only once limitReached is set, and only for role 0 or
        // without a session. Any car with updated set blocks it. Until timeUp, so does any car
        // with fewer than 3 × pitLimit attempts: pitLimit 2 gives a target of 6. With pitLimit 0
        // the target is 0, so only running cars block. An empty allUnits enables at once.
        if (limitReached && (session == null || session.role == 0)) {
            int pitLimit = ((RaceClient)parentFrame).qualifTurns;
            int target = 3 *pitLimit;
            int count = race.allUnits.size();
            for (int k = 0; k < count; k++) {
                Car unit = (Car)race.allUnits.elementAt(k);
                // a car still on its attempt blocks the start
                if (unit.updated) {
                    return;
                }
                // one must reach the max. number of attempts (3 times t/p)
                if (!timeUp) {  // if the dialog's timer has expired, the attempts no longer matter
                    if (unit.syncCount < target) {
                        return;
                    }
                }
            }
            // Once enabled in gameMode 1, finishQualifying is called at once without waiting for a
            // click. Most callers first check that the button is still disabled; refresh
            // calls this without that check.
            raceStartButton.setEnabled(true);
            // in this game mode the race starts at once
            if (session != null && session.gameMode == 1) {
                ((RaceClient)parentFrame).finishQualifying();
            }
        }
    } // enableRaceStart

    // table of the player's attempts, one row per attempt
    private JScrollPane buildPlayerTable(Car myCar) {
        // qualifModel is for the player's attempts
        // standingsModel is for the full standings table
        qualifModel = new QualifTableModel() {
            // table headers
            private String[] columnNames = {"S", // indicator //$NON-NLS-1$
                                            Messages.getString("POSSTR"), //$NON-NLS-1$
                                            Messages.getString("CARSTR"), //$NON-NLS-1$
                                            Messages.getString("PLAYERSTR"), //$NON-NLS-1$
                                            Messages.getString("COUPSTR"), //$NON-NLS-1$
                                            Messages.getString("TIMESTR"), //$NON-NLS-1$
                                            Messages.getString("PENALTIESSTR"), //$NON-NLS-1$
                                            Messages.getString("FINALSTR"), //$NON-NLS-1$
                                            Messages.getString("PNEUSTR") }; //$NON-NLS-1$

            // the data for this model
            public Vector rows = new Vector();
            // utility methods for making data manipulation easier
            // not part of the TableModel interface
            private void fireChange() {
                fireTableDataChanged();
            }
            // Every added row fires a full data change, so in-place edits to earlier rows are
            // repainted along with it.
            public final void addRow(AttemptRow r) {
                rows.addElement(r);
                fireChange();
            }
            public final AttemptRow lastRow() {
                // Throws on an empty vector. buildPlayerTable adds the first row straight away, so
                // the model is never empty after that.
                return (AttemptRow)rows.lastElement();
            }
            // methods implementing TableModel
            public final int getColumnCount() {
                return columnNames.length;
            }
            public final int getRowCount() {
                return rows.size();
            }
            public final String getColumnName(int col) {
                return columnNames[col];
            }
            public final Object getValueAt(int row, int col) {
                AttemptRow r = (AttemptRow)rows.elementAt(row);
                switch (col) {
                    case 0:
                        return r.stateIcon; // indicator before car icon
                    case 1:
                        return r.attempt; // attempt number, in the position column
                    case 2:
                        return r.carIcon; // car (owner)
                    case 3:
                        return r.name; // player
                    case 4:
                        return r.moves; // moves
                    case 5:
                        return r.time; // time
                    case 6:
                        return r.penalties; // penalties
                    case 7:
                        return r.total; // total
                    case 8:
                        return r.tyreIcon; //tire
                    default:
                        break;
                } // col
                return null;
            }
            public final Class getColumnClass(int col) {
                switch (col) {
                    case 0: case 2: case 8: // icons
                        return ImageIcon.class;
                    case 1: // integer
                        return Integer.class;
                    case 3: // strings
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        return String.class;
                } // col
            }
            // utility method for inserting values into the table
            public final void setValueAt(Object value, int row, int col) {
                AttemptRow r = (AttemptRow)rows.elementAt(row);
                switch (col) {
                    case 0:
                        r.stateIcon = (ImageIcon)value;
                        break;
                    case 1:
                        r.attempt = (Integer)value;
                        break;
                    case 2:
                        r.carIcon = (ImageIcon)value;
                        break;
                    case 3:
                        r.name = (String)value;
                        break;
                    case 4:
                        r.moves = (String)value;
                        break;
                    case 5:
                        r.time = (String)value;
                        break;
                    case 6:
                        r.penalties = (String)value;
                        break;
                    case 7:
                        r.total = (String)value;
                        break;
                    case 8:
                        // the chosen tyre icon sets the tyres of the player's car
                        r.tyreIcon = (ImageIcon)value;
                        int triggeredStage = -1;
                        // The combo editor hands back the same objects stored in unselTyreIcons,
                        // so comparing by reference finds the index. That index doubles as the
                        // tyre stage, 0 to 2. Any other value leaves triggeredStage at -1 and the
                        // car's tyres unchanged.
                        if (r.tyreIcon == QualifDialog.this.unselTyreIcons[0]) {
                            triggeredStage = 0;
                        } else if (r.tyreIcon == QualifDialog.this.unselTyreIcons[1]) {
                            triggeredStage = 1;
                        } else if (r.tyreIcon == QualifDialog.this.unselTyreIcons[2]) {
                            triggeredStage = 2;
                        }
                        if (triggeredStage != -1) {
                            // ensure that the player car object is available
                            if (QualifDialog.this.playerCar != null) {
                                // The chosen tyres are applied to the race data as soon as the
                                // cell is edited, before the attempt is started.
                                QualifDialog.this.race.setCellPosition(QualifDialog.this.playerCar.carIndex, QualifDialog.this.playerCar.slotIndex, triggeredStage);
                            }
                        }
                        break;
                } // col
                fireTableCellUpdated(row, col);
            } // setValueAt
            public final boolean isCellEditable(int row, int col) {
                // tyre column is only editable on the bottom row
                if (col == getColumnCount()-1) {
                    if (row == qualifTable.getRowCount() -1) {
                        return true;
                    }
                }
                return false;
            }
        };

        // fill the result row with proper values
        Player player = race.getCell(myCar.carIndex);
        carIcon = myCar.icon;

        // Placeholders for the attempt not yet run, the same as the standings show for a missing
        // value; the attempt number starts at 1.
        AttemptRow qualifRow = new AttemptRow(
                player.name,
                "--",
                "--:--:---",
                "0",
                "--",
                playerIcons[1],
                carIcon,
                unselTyreIcons[myCar.stage],
                Integer.valueOf(1));
        qualifModel.addRow(qualifRow);

        qualifTable = new JTable(qualifModel);
        qualifTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                e.getSource();
                int column = QualifDialog.this.standingsTable.getSelectedColumn();
                int row = QualifDialog.this.standingsTable.getSelectedRow();
                // selection is not used: clear it
                QualifDialog.this.standingsTable.clearSelection();
            }
        });

        // change renderers
        DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer() {
            // Icons are drawn as icons; any other value falls back to the default text rendering.
            public final void setValue(Object value) {
                if (value instanceof ImageIcon) {
                    setIcon((ImageIcon)value);
                } else {
                    super.setValue(value);
                }
            }
        };
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // columns are: indicator, position, car, driver name, coupe, time, penalties, final position, tyre
        TableColumn column = qualifTable.getColumn(Messages.getString("CARSTR")); //$NON-NLS-1$
        // make this one center-aligned
        iconRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(iconRenderer);
        column.setMinWidth(60);
        column.setMaxWidth(60);

        column = qualifTable.getColumn(Messages.getString("POSSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(24);
        column.setMaxWidth(24);

        column = qualifTable.getColumn(Messages.getString("COUPSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        column = qualifTable.getColumn(Messages.getString("FINALSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        // column of time
        column = qualifTable.getColumn(Messages.getString("TIMESTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(64);
        column.setMaxWidth(64);

        column = qualifTable.getColumn(Messages.getString("PENALTIESSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        // tyre column, edited through a combo of tyre icons
        column = qualifTable.getColumn(Messages.getString("PNEUSTR")); //$NON-NLS-1$
        column.setCellRenderer(iconRenderer);
        column.setMinWidth(39);
        column.setMaxWidth(22);
        // The combo items must stay the very objects from unselTyreIcons, because setValueAt
        // matches the edited value by reference, not by equals.
        JComboBox tyreCombo = new JComboBox(unselTyreIcons);
        column.setCellEditor(new DefaultCellEditor(tyreCombo));

        // indicator
        column = qualifTable.getColumn("S"); //$NON-NLS-1$
        // make this one center-aligned
        column.setCellRenderer(iconRenderer);

        column.setMinWidth(22);
        column.setMaxWidth(22);

        // a row is 20 pixel high
        qualifTable.setRowHeight(20);
        qualifScroll = new JScrollPane(qualifTable);
        return qualifScroll;
    }

    // table for results
    private JScrollPane buildStandingsTable() {
        standingsModel = new AbstractTableModel() {
            // methods implementing TableModel
            public final int getColumnCount() {
                return columnNames.length;
            }
            // the model grows up as new drivers are added
            public final int getRowCount() {
                // The row count is read from race.sortedUnits on every call; refresh fires the
                // model event that shows new cars.
                int count = race.sortedUnits.size();
                return count;
            }
            public final Object getValueAt(int row, int col) {
                if (row < 0 || col < 0) {
                    return null;
                }
                if (QualifDialog.this.race == null) {
                    return null;
                }
                // Every column below handles a null unit and shows a blank or a placeholder.
                Car unit = QualifDialog.this.race.getSortedUnit(row);

                switch (col) {
                    case 0:
                        Object value = null;
                        // chrono for a car on its attempt
                        if (unit != null && unit.updated) {
                            value = chronoIcon;
                        } else {
                            value = playerIcons[0];
                        }
                        return value;
                    case 1:
                        value = ""; //$NON-NLS-1$
                        if (unit != null) {
                            // gridPlace is shown counting from 1, so 0 displays as "1".
                            value = "" + (unit.gridPlace + 1); //$NON-NLS-1$
                        }
                        return value;
                    case 2:  // team icon
                        if (unit != null) {
                            return unit.icon;
                        }
                        return null;
                    case 3:  // driver name
                        value = ""; //$NON-NLS-1$
                        if (unit != null) {
                            Player player = QualifDialog.this.race.getCell(unit.carIndex);
                            return player.name;
                        }
                        return value;
                    case 4: // coupe
                        // 1000 means no value yet and shows as "--".
                        if (unit != null && unit.fewestLaps != 1000) {
                            value = "" + unit.fewestLaps; //$NON-NLS-1$
                        } else {
                            value = "--"; //$NON-NLS-1$
                        }
                        return value;
                    case 5: // time of the best lap
                        // Long.MAX_VALUE means no lap time yet.
                        if (unit != null && unit.bestLapTime != Long.MAX_VALUE) {
                            value = TimeFormatter.formatTime(unit.bestLapTime, true);
                        } else {
                            value = "--:--:---"; //$NON-NLS-1$
                        }
                        return value;
                    case 6: // penalties
                        value = ""; //$NON-NLS-1$
                        if (unit != null) {
                            value += "" + unit.extraTime;
                        }
                        return value;
                    case 7: // final position
                        // A position of 0 means not ranked yet and shows as "--".
                        if (unit != null && unit.position != 0) {
                            value = "" + unit.position; //$NON-NLS-1$
                        } else {
                            value = "--"; //$NON-NLS-1$
                            return value;
                        }
                        return value;
                    case 8:  // tyre icon
                        if (unit == null) {
                            return QualifDialog.this.tyreIcons[0];
                        }
                        // stage must be 0 to 2 to index tyreIcons.
                        return QualifDialog.this.tyreIcons[unit.stage];
                    case 9: // number of attempts
                        value = ""; //$NON-NLS-1$
                        if (unit != null) {
                            value += "" + unit.syncCount;
                        }
                        return value;
                    default:
                        break;
                } // col
                return null;
            }
            public final String getColumnName(int col) {
                return columnNames[col];
            }
            public final Class getColumnClass(int col) {
                // The class is taken from the value in row 0; when that value is null, Integer is
                // reported.
                if (getValueAt(0, col) != null) {
                    return getValueAt(0, col).getClass();
                } else {
                    return (new Integer(0)).getClass();
                }
            }
            // unimplemented
            public final boolean isCellEditable(int row, int col) {
                return false;
            }
            public final void setValueAt(Object value, int row, int col) {
            }
        }; // table model

        standingsTable = new JTable(standingsModel);
        standingsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        standingsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                e.getSource();
                int column = QualifDialog.this.standingsTable.getSelectedColumn();
                int row = QualifDialog.this.standingsTable.getSelectedRow();
                // selection is not used: clear it
                QualifDialog.this.standingsTable.clearSelection();
            }
        });

        // change renderer
        DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer() {
            public final void setValue(Object value) {
                if (value instanceof ImageIcon) {
                    setIcon((ImageIcon)value);
                } else {
                    super.setValue(value);
                }
            }
        };
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // columns are: indicator, position, car, driver name, coupe, time, penalties, final position, tyre, attempts
        TableColumn column = standingsTable.getColumn(Messages.getString("CARSTR")); //$NON-NLS-1$
        // make this one center-aligned
        iconRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        column.setCellRenderer(iconRenderer);
        column.setMinWidth(60);
        column.setMaxWidth(60);

        column = standingsTable.getColumn(Messages.getString("POSSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(24);
        column.setMaxWidth(24);

        column = standingsTable.getColumn(Messages.getString("COUPSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        column = standingsTable.getColumn(Messages.getString("FINALSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        // column of time
        column = standingsTable.getColumn(Messages.getString("TIMESTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(64);
        column.setMaxWidth(64);

        column = standingsTable.getColumn(Messages.getString("PENALTIESSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(34);
        column.setMaxWidth(34);

        // non-editable tyre icon
        column = standingsTable.getColumn(Messages.getString("PNEUSTR")); //$NON-NLS-1$
        column.setCellRenderer(iconRenderer);
        column.setMinWidth(39);
        column.setMaxWidth(22);

        column = standingsTable.getColumn(Messages.getString("NBQUALIFSTR")); //$NON-NLS-1$
        column.setCellRenderer(cellRenderer);
        column.setMinWidth(24);
        column.setMaxWidth(24);

        column = standingsTable.getColumn("S"); // indicator //$NON-NLS-1$
        // make this one center-aligned
        column.setCellRenderer(iconRenderer);

        column.setMinWidth(22);
        column.setMaxWidth(22);

        // a row is 20 pixel high
        standingsTable.setRowHeight(20);
        standingsScroll = new JScrollPane(standingsTable);
        return standingsScroll;
    } // buildStandingsTable()

    // updates the count-down and stops the attempts once the time is up
    public final void updateTimeLeft() {
        long nowTime = System.currentTimeMillis();
        // syncDeadline is compared with currentTimeMillis, so it is an absolute time in
        // milliseconds; a negative remainder means the time is up.
        long timeLeft = ((RaceClient)parentFrame).syncDeadline - nowTime;
        if (timeLeft < 0) {
            // Runs only once: the label is set to zero and is not written again afterwards.
            if (!timeUp) {  // the dialog's timer has expired
                timeUp = true;
                timeLeftLabel.setText(TimeFormatter.formatTime(0, true));
            }
            // If the attempt limit was already reached, the start button keeps its limit text
            // instead of the time's-up text.
            if (!limitReached) {
                limitReached = true;
                if (startButton != null) {
                    startButton.setEnabled(false);
                    startButton.setText(Messages.getString("TIMESUPSTR")); //$NON-NLS-1$
                }
            }
            // Once the race start is enabled, it is no longer rechecked from here.
            if (raceStartButton != null && !raceStartButton.isEnabled()) {
                enableRaceStart();
            }
        } else {
            timeLeftLabel.setText(TimeFormatter.formatTime(timeLeft, true));
        }
    }
    // repaints the standings and checks whether the race can start
    public final void refresh() {
        // The data change re-reads every cell from the race data and lays the table out again
        // for cars added since.
        standingsModel.fireTableDataChanged();
        enableRaceStart();
    }
    // fills the last AttemptRow entry with the attempt's results and adds a new row
    public final void addDriverRow(Car unit, int status) {
        // fill the result row with proper values
        Player player = race.getCell(unit.carIndex);
        AttemptRow qualifRow = null;

        // The pending bottom row is filled in place and no event is fired here. The addRow call
        // below fires a full data change, which repaints this row too.
        qualifRow = qualifModel.lastRow();
        if (unit.fewestLaps != 1000) {
            qualifRow.moves = "" + unit.fewestLaps; //$NON-NLS-1$
        }
        if (unit.bestLapTime != Long.MAX_VALUE) {
            qualifRow.time = TimeFormatter.formatTime(unit.bestLapTime, true);
        }
        qualifRow.penalties = "" + unit.extraTime; //$NON-NLS-1$
        if (unit.position != 0) {
            qualifRow.total = "" + unit.position; //$NON-NLS-1$
        }
        qualifRow.tyreIcon = tyreIcons[unit.stage];
        // status 2 shows coupeIcon, 1 shows coupeMoisIcon, and any other value the blank
        // indicator.
        if (status == 2) {
            qualifRow.stateIcon = coupeIcon;
        } else if (status == 1) {
            qualifRow.stateIcon = coupeMoisIcon;
        } else {
            qualifRow.stateIcon = playerIcons[0];
        }

        // add the row for the next attempt
        attemptCount = unit.syncCount;
        qualifRow = new AttemptRow(
              player.name,
              "--",
              "--:--:---",
              "0",
              "--",
              playerIcons[1],
              carIcon,
              unselTyreIcons[unit.stage],
              Integer.valueOf(attemptCount));
        qualifModel.addRow(qualifRow);
        // scroll to view added row
        int height = qualifScroll.getVerticalScrollBar().getMaximum();
        qualifScroll.getVerticalScrollBar().setValue(height);

        // check option limit
        int pitLimit = ((RaceClient)parentFrame).qualifTurns;
        // Same rule as in buildButtonPanel: with pitLimit 2 the sixth recorded attempt disables
        // the start button. pitLimit 0 means no limit.
        if (pitLimit > 0 && attemptCount >= pitLimit *3) {
            if (!limitReached) {
                limitReached = true;
                if (startButton != null) {
                    startButton.setEnabled(false);
                    startButton.setText(Messages.getString("NBTRYMAXSTR")); //$NON-NLS-1$
                }
            }
            if (raceStartButton != null && !raceStartButton.isEnabled()) {
                enableRaceStart();
            }
        }
    }

} // QualifDialog.java
