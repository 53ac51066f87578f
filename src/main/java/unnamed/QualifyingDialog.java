/*
 * Shows the qualifying grid as a table of cars ordered by grid place, with circuit name, lap count
 * and weather icon above and Start and Quit buttons below. The table model recomputes most columns
 * from the live Car objects on each paint, so refresh() only repaints and works out again whose
 * turn it is. Players whose selected value is 0 can pick a tyre in the last column, and the pick
 * goes straight to race.setCellPosition. Start or Quit hands control back to the owner, which must
 * be a RaceClient, through finishSession.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public final class QualifyingDialog extends JDialog implements ActionListener {
    /**
     * Header texts double as column identifiers, because createTable looks columns up by these
     * strings, so each must differ from the others.
     */
    public static final String[] columnNames = { "S", Messages.getString("POSSTR"), Messages.getString("CARSTR"), Messages.getString("PLAYERSTR"), Messages.getString("COUPSTR"), Messages.getString("TIMESTR"), Messages.getString("PENALTIESSTR"), Messages.getString("FINALSTR"), Messages.getString("PNEUSTR") };
    private CircuitGame race = null;
    private ImageIcon[] tyreIcons = null;
    private ImageIcon[] tyreIconsGrey = null;
    private ImageIcon[] playerIcons = null;
    /**
     * Set by updateStartButton to the car whose turn it is when its player's selected is 0, and
     * null otherwise; Start uses it for the tyre confirmation.
     */
    public Car nextCar = null;
    /**
     * Indexed by table row and non-null only for rows whose player had selected equal to 0 at fill
     * time; that makes the row's tyre cell editable and greyed.
     */
    private Car[] availableCars = null;
    /**
     * Car shown in each row, in gridPlace order; the model reads live values from it.
     */
    private Car[] sortedCars = null;
    /**
     * Snapshot built by fillRows; only the position, car icon and player name columns are read
     * back from it.
     */
    private Object[][] rows = null;
    private JTable table = null;
    private AbstractTableModel tableModel = null;
    private JScrollPane scrollPane;
    private JScrollPane tableScroll = null;
    private Frame owner = null;
    private JButton startButton;
    private JButton quitButton;
    public QualifyingDialog( Frame owner, CircuitGame race, NetworkSession ns ) {
		// Non-modal, and the window close button is disabled below, so the session ends only
		// through Start or Quit.
		super( owner, false );
		setSize( 420, 324 );
		setTitle( Messages.getString("QUALIFSTR") );
		setResizable( false );
		setLocationRelativeTo( null );
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		this.race = race;
		this.owner = owner;
		// Must run before createTable, whose fillRows indexes playerIcons and tyreIcons; race must
		// already be set because the info panel and the table read it.
		loadTyreIcons();
		JPanel circuitBox = createInfoPanel();
		tableScroll = createTable();
		JPanel buttonPanel = createButtonPanel();
		Container cp = getContentPane();
		cp.setLayout( new BoxLayout( cp, BoxLayout.Y_AXIS ) );
		cp.add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
		cp.add( circuitBox );
		cp.add( Box.createRigidArea( new Dimension( 1, 2 ) ) );
		cp.add( tableScroll );
		cp.add( Box.createGlue() );
		cp.add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
		cp.add( buttonPanel );
		cp.add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
	}

    private void loadTyreIcons() {
		ImageIcon standIcon = new ImageIcon( "Resources/stand.gif" );
		ImageIcon standUnselIcon = new ImageIcon( "Resources/standUnsel.gif" );
		// Index order 0, 1, 2 matches the tyre value kept in car.stage and passed to
		// setCellPosition; the greyed array uses the same order.
		tyreIcons = new ImageIcon[ 3 ];
		tyreIcons[ 0 ] = new ImageIcon( "Resources/PneuDur.gif" );
		tyreIcons[ 1 ] = new ImageIcon( "Resources/PneuPluie.gif" );
		tyreIcons[ 2 ] = new ImageIcon( "Resources/PneuTendre.gif" );
		tyreIconsGrey = new ImageIcon[ 3 ];
		tyreIconsGrey[ 0 ] = new ImageIcon( "Resources/PneuDurUnsel.gif" );
		tyreIconsGrey[ 1 ] = new ImageIcon( "Resources/PneuPluieUnsel.gif" );
		tyreIconsGrey[ 2 ] = new ImageIcon( "Resources/PneuTendreUnsel.gif" );
		// Indexed by car.penalty: 0 gives the blank marker and 1 the turn marker.
		playerIcons = new ImageIcon[ 2 ];
		playerIcons[ 0 ] = new ImageIcon( "Resources/empty.gif" );
		playerIcons[ 1 ] = new ImageIcon( "Resources/playerTurn.gif" );
    }

    private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		buttonPanel.add( Box.createGlue() );
		startButton = new JButton( Messages.getString("STARTSTR") );
		// startButton is assigned first because updateStartButton sets its text and enabled state.
		updateStartButton();
		startButton.addActionListener( this );
		buttonPanel.add( startButton );
		buttonPanel.add( Box.createRigidArea( new Dimension( 5, 1 ) ) );
		quitButton = new JButton( Messages.getString("QUITSTR") );
		quitButton.addActionListener( this );
		buttonPanel.add( quitButton );
		buttonPanel.add( Box.createRigidArea( new Dimension( 5, 1 ) ) );
		buttonPanel.add( Box.createGlue() );
		return buttonPanel;
    }

    private JPanel createInfoPanel() {
		JPanel circuitBox = new JPanel();
		circuitBox.setLayout( new BoxLayout( circuitBox, BoxLayout.X_AXIS ) );
		JLabel circuitLabel = new JLabel( Messages.getString("SITESTR") + " : " + race.circuitName );
		JLabel turnLabel = new JLabel( Messages.getString("NBTURNSTR") + " : " + Car.minLaps );
		String tierImageName = "Resources/";
		// Tier picks the weather picture; for any value other than 0, 1 or 2 the path stays at the
		// folder prefix.
		switch( race.tier ) {
			case 0: tierImageName += "Pluie.gif"; break;
			case 1: tierImageName += "Soleil.gif"; break;
			case 2: tierImageName += "Variable.gif"; break;
		}
		JLabel tierLabel = new JLabel( new ImageIcon( tierImageName ) );
		circuitBox.add( Box.createGlue() );
		circuitBox.add( circuitLabel );
		circuitBox.add( Box.createRigidArea( new Dimension( 20, 1 ) ) );
		circuitBox.add( turnLabel );
		circuitBox.add( Box.createGlue() );
		circuitBox.add( Box.createRigidArea( new Dimension( 5, 1 ) ) );
		circuitBox.add( tierLabel );
		circuitBox.add( Box.createGlue() );
		return circuitBox;
    }

    public final void actionPerformed( ActionEvent ae ) {
		JComponent source = (JComponent)ae.getSource();
		if( source == startButton ) {
			int i;
			// A prompt appears only when nextCar is set and the car's stage matches a listed case:
			// tier 1 with stage 1, or tier 0 with stage 0 or 2. For example, tier 0 with stage 2
			// opens the prompt, and answering No returns without ending the session.
			if( nextCar != null ) {
				// sunny weather
				if( race.tier == 1 &&
					nextCar.stage == 1 ) {
				    i = JOptionPane.showConfirmDialog( this, 
													   Messages.getString("CONFIRMTYRESTR"),
													   Messages.getString("PITSTR"),
													   JOptionPane.YES_NO_OPTION );
				    if( i == JOptionPane.NO_OPTION ) return;
				}
				// rainy weather
				else if( race.tier == 0 &&
						 ( nextCar.stage == 2 || nextCar.stage == 0 ) ) {
				    i = JOptionPane.showConfirmDialog( this, 
													   Messages.getString("CONFIRMTYRESTR"),
													   Messages.getString("PITSTR"),
													   JOptionPane.YES_NO_OPTION );
				    if( i == JOptionPane.NO_OPTION ) return;
				}
			}
			((RaceClient)owner).finishSession( true );
		}
		else if( source == quitButton ) {
			((RaceClient)owner).finishSession( false );
		}
    }

    private void fillRows() {
		// Drops the earlier arrays so a refill starts from fresh ones sized to the current car
		// count.
		if( rows != null ) {
		    rows = null;
		    availableCars = null;
		    sortedCars = null;
		}
		int i;
		Car car = null;
		// Row c holds the first car whose gridPlace equals c, so gridPlace serves as the
		// row order 0 to n-1.
		int carNumber = race.allUnits.size();
		rows = new Object[ carNumber ][ columnNames.length ];
		availableCars = new Car[ carNumber ];
		sortedCars = new Car[ carNumber ];
		Car currentCar;
		Player p;
		// A grid place held by no car leaves that row's entries and its sortedCars slot null.
		for( int c = 0; c < carNumber; c++ ) {
		    car = null;
		    for( i = 0; i < carNumber; i++ ) {
				currentCar = (Car)race.allUnits.elementAt( i );
				if( currentCar.gridPlace == c ) {
					car = currentCar;
					break;
				}
		    }
		    if( car != null ) {
				p = race.getCell( car.carIndex );
				// Only players with selected equal to 0 get an editable tyre cell for their row.
				if( p.selected == 0 ) {
				    availableCars[ c ] = car;
				} else {
					availableCars[ c ] = null;
				}
				sortedCars[ c ] = car;
				int col = 0;
				rows[ c ][ 0 ] = playerIcons[ car.penalty ];
				// The displayed position is one-based, so gridPlace 0 shows as 1.
				rows[ c ][ 1 ] = new Integer( 1 + car.gridPlace );
				rows[ c ][ 2 ] = car.icon;
				rows[ c ][ 3 ] = p.name;
				String laps;
				// 1000 laps, a best lap of Long.MAX_VALUE and a position of 0 all show as dashes
				// instead of numbers.
				if( car.fewestLaps != 1000 ) laps = "" + car.fewestLaps;
				else laps = "--";
				rows[ c ][ 4 ] = laps;
				String qualifTime;
				if( car.bestLapTime != Long.MAX_VALUE ) {
				    qualifTime = TimeFormatter.formatTime(car.bestLapTime, true);
				} else qualifTime = "--:--:---";
				rows[ c ][ 5 ] = qualifTime;
				String penalties = "" + car.extraTime;
				rows[ c ][ 6 ] = penalties;
				String raceTime;
				if( car.position != 0 ) raceTime = "" + car.position;
				else raceTime = "--";
				rows[ c ][ 7 ] = raceTime;
				rows[ c ][ 8 ] = tyreIcons[ car.stage ];
		    }
		}
    }

    /**
     * Looks for the first car whose penalty is 1, the car shown with the turn icon. If its
     * player's selected is 0 or 1, Start is enabled, and for 0 that car becomes nextCar; any other
     * value disables Start and shows the wait text. When no car has penalty 1, the button keeps
     * its previous state and nextCar stays null.
     */
    public final void updateStartButton() {
		int i;
		Car car;
		Player p;
		int carNumber = race.allUnits.size();
		nextCar = null;
        for( i = 0; i < carNumber; i++ ) {
            car = (Car)race.allUnits.elementAt( i );
            if( car.penalty == 1 ) {
                p = race.getCell( car.carIndex );
                if( p.selected != 0 &&
                    p.selected != 1 ) {
                    startButton.setEnabled( false );
                    startButton.setText( Messages.getString("WAITURTURNSTR") );
                    break;
                } else {
                    startButton.setEnabled( true );
                    startButton.setText( Messages.getString("STARTSTR") );
                    if( p.selected == 0 ) {
                        nextCar = car;
                    }
                    break;
                }
            }
        }
    }

    private JScrollPane createTable() {
		fillRows();
		// Columns 0 and 4 to 8 are computed from sortedCars on every call, so a repaint shows
		// current values; columns 1 to 3 come from the rows snapshot.
		tableModel = new AbstractTableModel() {
			public final int getColumnCount() { return columnNames.length; }
			public final int getRowCount() { return rows.length; }
			public final Object getValueAt( int row, int col ) {
			    if( row < 0 || col < 0 ) return null;
			    if( col == 0 ) return playerIcons[ sortedCars[ row ].penalty ];
			    else if( col == 4 ) {
					String s;
					if( sortedCars[ row ].fewestLaps != 1000 ) s = "" +
																   sortedCars[ row ].fewestLaps;
				    else s = "--";
				    return s;
				} else if( col == 5 ) {
				    String s;
				    if( sortedCars[ row ].bestLapTime != Long.MAX_VALUE ) {
						s = TimeFormatter.formatTime(sortedCars[ row ].bestLapTime, true);
				    } else s = "--:--:---";
				    return s;
				} else if( col == 6 ) return "" + sortedCars[ row ].extraTime;
				else if( col == 7 ) {
				    String s;
				    if( sortedCars[ row ].position != 0 ) s = "" +
																  sortedCars[ row ].position;
				    else s = "--";
				    return s;
				} else if( col == 8 ) {
				    // Editable rows show the greyed tyre icon and the others the normal one; both
				    // are picked by the car's current stage.
				    if( availableCars[ row ] != null ) return tyreIconsGrey[ sortedCars[ row ].stage ];
				    else return tyreIcons[ sortedCars[ row ].stage ];
			    } else return rows[ row ][ col ];
			}
			public final String getColumnName( int col ) {
			    return columnNames[ col ];
			}
			public final Class getColumnClass( int col ) {
			    // Reads row 0 to find the class, so the table needs at least one car, with a
			    // non-null value in each column of row 0.
			    return getValueAt( 0, col ).getClass();
			}
			public final boolean isCellEditable( int row, int col ) {
			    if( col == 8 && availableCars[ row ] != null ) return true;
			    return false;
			}
			public final void setValueAt( Object value, int row, int col ) {
			    if( col == 8 && availableCars[ row ] != null ) {
					int tyret = -1;
					// Identity comparison works because the combo editor lists these very icon
					// objects; any other value leaves tyret at -1, and then nothing is sent to the
					// race.
					if( value == tyreIcons[ 0 ] ) tyret = 0;
					else if( value == tyreIcons[ 1 ] ) tyret = 1;
					else if( value == tyreIcons[ 2 ] ) tyret = 2;
					if( tyret != -1 ) {
					    Car car = availableCars[ row ];
					    Player p = race.getCell( car.carIndex );
					    // The tyre cell goes on showing car.stage rather than the stored value, so
					    // the new icon appears once the race updates that stage.
					    race.setCellPosition( car.carIndex, car.slotIndex, tyret );
					}
			    }
			    rows[ row ][ col ] = value;
			}
		};
		table = new JTable( tableModel );
		table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public final void valueChanged( ListSelectionEvent lse ) {
			    lse.getSource();
			    int selectedCol = table.getSelectedColumn();
			    int selectedRow = table.getSelectedRow();
			    // Clearing every selection keeps rows from staying highlighted.
			    table.clearSelection();
			}
		    }
			);
		DefaultTableCellRenderer imageRenderer =
			new DefaultTableCellRenderer() {
				public final void setValue( Object value ) {
				    if( value instanceof ImageIcon ) {
						setIcon( (ImageIcon)value );
				    } else super.setValue( value );
				}
			};
		final DefaultTableCellRenderer centeredRenderer =
			new DefaultTableCellRenderer();
		centeredRenderer.setHorizontalAlignment( SwingConstants.CENTER );
		// getColumn matches the whole header text and throws IllegalArgumentException when no
		// header matches.
		TableColumn col = table.getColumn( Messages.getString("CARSTR") );
		imageRenderer.setHorizontalAlignment( SwingConstants.CENTER );
		col.setCellRenderer( imageRenderer );
		col.setMinWidth( 60 );
		col.setMaxWidth( 60 );
		TableColumn posCol = table.getColumn( Messages.getString("POSSTR") );
		posCol.setCellRenderer( centeredRenderer );
		posCol.setMinWidth( 24 );
		posCol.setMaxWidth( 24 );
		TableColumn movesCol = table.getColumn( Messages.getString("COUPSTR") );
		movesCol.setCellRenderer( centeredRenderer );
		movesCol.setMinWidth( 34 );
		movesCol.setMaxWidth( 34 );
		TableColumn totalCol = table.getColumn( Messages.getString("FINALSTR") );
		totalCol.setCellRenderer( centeredRenderer );
		totalCol.setMinWidth( 34 );
		totalCol.setMaxWidth( 34 );
		TableColumn timeCol = table.getColumn( Messages.getString("TIMESTR") );
		timeCol.setCellRenderer( centeredRenderer );
		timeCol.setMinWidth( 64 );
		timeCol.setMaxWidth( 64 );
		TableColumn penaltiesCol = table.getColumn( Messages.getString("PENALTIESSTR") );
		penaltiesCol.setCellRenderer( centeredRenderer );
		penaltiesCol.setMinWidth( 34 );
		penaltiesCol.setMaxWidth( 34 );
		TableColumn tyreCol = table.getColumn( Messages.getString("PNEUSTR")  );
		tyreCol.setCellRenderer( imageRenderer );
		tyreCol.setMinWidth( 39 );
		tyreCol.setMaxWidth( 22 );
		// The editor offers the three tyreIcons, and setValueAt receives the icon that was picked.
		JComboBox pneus = new JComboBox( tyreIcons );
		tyreCol.setCellEditor( new DefaultCellEditor( pneus ) );
		TableColumn stateCol = table.getColumn( "S" );
		stateCol.setCellRenderer( imageRenderer );
		stateCol.setMinWidth( 22 );
		stateCol.setMaxWidth( 22 );
		table.setRowHeight( 20 );
		scrollPane = new JScrollPane( table );
		return scrollPane;
    }

    public final void refresh() {
		// The repaint re-reads the live columns; the Start button and nextCar are then worked out
		// again.
		table.repaint();
		updateStartButton();
    }
}
