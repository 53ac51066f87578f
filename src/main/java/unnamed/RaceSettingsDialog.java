/*
 * Builds a non-modal pre-race dialog with one table row per race unit, where the local player sets
 * each editable unit's position color, tyres, ready check and pit setup. The table model reads
 * rows from race.getSortedUnit on every call and writes edits back through race setters, then
 * repaints and re-checks Start. Start stays disabled until every unit is checked, and Start and
 * Quit both pass control to the owner RaceClient's stopRace. A row counts as editable only when
 * its player cell has selected == 0. The network session's role picks the info text and whether
 * Start is shown, and gameMode 1 makes a fully checked table start the race by itself.
 */
package unnamed;

import java.awt.Color;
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

public final class RaceSettingsDialog extends JDialog implements ActionListener
{
	/**
	 * The index order here must match the branches of getValueAt, and the column setup below finds
	 * each column by these same strings.
	 */
	public static final String[] columnNames = {
		"S",	//0
		Messages.getMessage("POSSTR"),	//1
		Messages.getMessage("CARSTR"),	//2
		Messages.getMessage("PLAYERSTR"), 	//3
		Messages.getMessage("COUPSTR"),		//4
		Messages.getMessage("TIMESTR"),		//5
		Messages.getMessage("PENALTIESSTR"),		//6
		Messages.getMessage("FINALSTR"),	//7
		Messages.getMessage("NBQUALIFSTR"),	//8
		Messages.getMessage("PNEUSTR"),	//9
		Messages.getMessage("PITSTR") };	//10
	
	private CircuitGame race = null;
	private ImageIcon standIcon = null;
	private ImageIcon standUnselIcon = null;
	/**
	 * Indexed by a unit's stage, so stage must stay within 0 to 2; tyreUnselIcons uses the same
	 * indexes.
	 */
	private ImageIcon [] tyreIcons = null;
	private ImageIcon [] tyreUnselIcons = null;
	/**
	 * Indexed directly by a unit's pitCount, so only 0 and 1 can be shown.
	 */
	private ImageIcon [] checkIcons = null;
	private JTable table = null;
	private AbstractTableModel tableModel = null;
	private JScrollPane scrollPane;
	private JScrollPane tableView = null;
	private Frame owner = null;
	private JButton startButton;
	private JButton quitButton;
	/**
	 * Null for a local game; role and gameMode steer the info text, whether Start is shown, and
	 * the automatic start.
	 */
	private NetworkSession connection = null;
	/**
	 * The choices in the Position combo. getValueAt and setValueAt address them by array position,
	 * so reordering them changes which sector id each color stands for. Each color comes as a
	 * full-brightness tier 2 entry followed by a 210-level tier 1 entry.
	 */
	private ColorOption [] colorOptions = {
			new ColorOption(this, new Color(0, 0, 255), "B2", 2),
			new ColorOption(this, new Color(0, 0, 210), "B1", 1),
			new ColorOption(this, new Color(255, 0, 0), "R2", 2),
			new ColorOption(this, new Color(210, 0, 0), "R1", 1),
			new ColorOption(this, new Color(0, 255, 0), "G2", 2),
			new ColorOption(this, new Color(0, 210, 0), "G1", 1),
			new ColorOption(this, new Color(255, 255, 0), "Y2", 2),
			new ColorOption(this, new Color(210, 210, 0), "Y1", 1),
			new ColorOption(this, new Color(255, 255, 255), "W2", 2),
			new ColorOption(this, new Color(210, 210, 210), "W1", 1) };
	
	public RaceSettingsDialog(Frame owner, CircuitGame race, NetworkSession connection)
	{
		// false makes the dialog non-modal, so the owner window keeps handling events while
		// settings are edited.
		super(owner, false);
		
		this.setSize(460, 324);
		this.setTitle( Messages.getMessage("PRERACESETTINGSTR") );
		this.setResizable(false);
		// Passing null centers the dialog on the screen.
		this.setLocationRelativeTo(null);
		
		this.race = race;
		this.owner = owner;
		this.connection = connection;
		
		// Tick all units here
		race.tickAllCells();
		// Icons must be loaded before the table is built, since getValueAt indexes these arrays.
		loadIcons();
		
		JPanel summaryPanel = createSummaryPanel();
		tableView = createTablePane();
		JPanel infoPanel = createInfoPanel();
		// createButtonPanel already runs refreshStartButton, so with gameMode 1 and every unit
		// checked, stopRace(true) can be called from inside this constructor.
		JPanel buttonPanel = createButtonPanel();

		Container contentPane = this.getContentPane();
		// Stacks the panels vertically; the glue after the table takes spare height, which keeps
		// the info and button rows at the bottom.
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add( Box.createRigidArea(new Dimension(1, 5)) );
		contentPane.add(summaryPanel);
		contentPane.add( Box.createRigidArea(new Dimension(1, 2)) );
		contentPane.add(tableView);
		contentPane.add( Box.createGlue() );
		contentPane.add( Box.createRigidArea(new Dimension(1, 5)) );
		contentPane.add(infoPanel);
		contentPane.add( Box.createRigidArea(new Dimension(1, 2)) );
		contentPane.add(buttonPanel);
		contentPane.add( Box.createRigidArea(new Dimension(1, 5)) );
	}
	
	private void loadIcons()
	{
		// Icon files are read by file path, relative to the working directory.
		standIcon = new ImageIcon("Resources/stand.gif");
		standUnselIcon = new ImageIcon("Resources/standUnsel.gif", "Stand");
		tyreIcons = new ImageIcon[3];
		tyreIcons[0] = new ImageIcon("Resources/PneuDur.gif", "PneuDur");
		tyreIcons[1] = new ImageIcon("Resources/PneuPluie.gif", "PneuPluie");
		tyreIcons[2] = new ImageIcon("Resources/PneuTendre.gif", "PneuTendre");
		tyreUnselIcons = new ImageIcon[3];
		tyreUnselIcons[0] = new ImageIcon("Resources/PneuDurUnsel.gif", "PneuDur");
		tyreUnselIcons[1] = new ImageIcon("Resources/PneuPluieUnsel.gif", "PneuPluie");
		tyreUnselIcons[2] = new ImageIcon("Resources/PneuTendreUnsel.gif", "PneuTendre");
		checkIcons = new ImageIcon[2];
		checkIcons[0] = new ImageIcon("Resources/chku.gif");
		checkIcons[1] = new ImageIcon("Resources/chks.gif");
	}
	
	private JPanel createInfoPanel()
	{
		HelpIconLabel infoLabel = null;
		String msg = null;
		// A session with role 1 gets the client text; no session, or any other role, gets the
		// server text.
		if( connection != null && connection.role == 1 )
		{
			msg = Messages.getMessage("INFOPRERACECLIENTSTR");
		}
		else
		{
			msg = Messages.getMessage("INFOPRERACESERVERSTR");
		}
		
		JPanel panel = new JPanel(); 
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		infoLabel = new HelpIconLabel(msg);
		panel.add( Box.createGlue() );
		panel.add(Box.createRigidArea(new Dimension(5,1))); // left border
		panel.add(infoLabel);
		panel.add(Box.createRigidArea(new Dimension(5,1))); // right border
		panel.add( Box.createGlue() );
		return panel;
	}
	
	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(); 
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add( Box.createGlue() );
		
		// Start is created and wired even when it is not added below, because refreshStartButton
		// always calls setEnabled on it.
		startButton = new JButton(Messages.getMessage("STARTSTR"));
		refreshStartButton();
		startButton.addActionListener(this);
		// Only a local game (no session) or a session with role 0 shows Start; other roles see
		// only Quit.
		if( connection == null || connection.role == 0 )
		{
			panel.add(startButton);
			panel.add(Box.createRigidArea(new Dimension(5,1))); // left border
		}

		quitButton = new JButton(Messages.getMessage("QUITSTR"));
		quitButton.addActionListener(this);
		panel.add(quitButton);
		
		panel.add(Box.createRigidArea(new Dimension(5,1))); // right border
		panel.add( Box.createGlue() );
		return panel;
	}
	
	private JPanel createSummaryPanel()
	{
		JPanel panel = new JPanel(); 
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JLabel circuitLabel = new JLabel(Messages.getMessage("SITESTR") + " : " + race.circuitName);
		JLabel turnsLabel = new JLabel(Messages.getMessage("NBTURNSTR") + " : " + Car.minLaps);
		// controlMode is 1-based: controlMode 1 shows siteNames[0].
		JLabel ruleLabel = new JLabel(Messages.getMessage("RULETYPESTR") + " : " + RaceClient.siteNames[RaceClient.instance.controlMode - 1]);
		
		String tierString = "";
		// race.tier 0, 1 or 2 picks the weather image name; any other value leaves the name empty,
		// which loads Resources/.gif.
		switch(race.tier)
		{
			case 0:
				tierString = "Pluie";
				break;
			case 1:
				tierString = "Soleil";
				break;
			case 2:
				tierString = "Variable";
				break;
		}
		String imagePath = "Resources/" + tierString + ".gif"; 
		JLabel tierLabel = new JLabel(new ImageIcon(imagePath, tierString));
		
		panel.add( Box.createGlue() );
		panel.add(circuitLabel);
		panel.add(Box.createRigidArea(new Dimension(20,1)));
		panel.add(turnsLabel);
		panel.add( Box.createGlue() );
		panel.add(Box.createRigidArea(new Dimension(5,1)));
		panel.add(tierLabel);
		panel.add(Box.createRigidArea(new Dimension(15,1)));
		panel.add(ruleLabel);
		panel.add( Box.createGlue() );
		
		return panel;
	}
	
	/**
	 * Both buttons hand control to the owner's stopRace: true for Start, false for Quit. The owner
	 * must be a RaceClient or the cast throws.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		JComponent source = (JComponent) event.getSource();
		if( source == startButton )
		{
			// Get parent check this cast
			RaceClient appState = (RaceClient) this.owner;
			appState.stopRace(true);
		}
		else if( source == quitButton )
		{
			RaceClient appState = (RaceClient) this.owner;
			appState.stopRace(false);
		}
	}
	
	/**
	 * Stores value as the unit's counter through race.setCellCounter, then re-checks Start. The
	 * selection listener passes the unit's slotIndex as carType, with 0 to clear a check and 1 to
	 * set it.
	 */
	public final void updateEntry( int carIndex, int carType, int value )
	{
		race.setCellCounter(carIndex, carType, value);
		
		// We enable Start only when all the cells are set (not zero for each unit)
		refreshStartButton();
	}
	
	/**
	 * Walks race.allUnits and stops at the first unit whose pitCount is 0. An empty list counts as
	 * all checked, so Start is enabled. With a session in gameMode 1, each evaluation that finds
	 * every unit checked also calls stopRace(true).
	 */
	public final void refreshStartButton()
	{
		// We enable Start only when all the cells are set (not zero for each unit)
		int entryCount = race.allUnits.size();
		boolean all = true;
		for( int i=0;i < entryCount;i++)
		{
			Car currEntry = (Car) race.allUnits.elementAt(i);
			if( currEntry.pitCount == 0 )
			{
				all = false;
				break;
			}
		}
		
		if( all == true )
		{
			startButton.setEnabled(true);
			if( connection != null )
			{
				if( connection.gameMode == 1 )
				{
					RaceClient appState = (RaceClient) this.owner;
					appState.stopRace(true);
				}
			}
		}
		else
		{
			startButton.setEnabled(false);
		}
	}
	
	private JScrollPane createTablePane()
	{
		// Keeps no row data of its own: every call reads race directly, so refresh() only needs to
		// repaint.
		tableModel = new AbstractTableModel() {
			public final int getColumnCount() { return columnNames.length; }

			public final int getRowCount()
			{
				// Row count comes from sortedUnits while row contents come from getSortedUnit; a
				// row whose unit is null shows null in every column.
				return race.sortedUnits.size();
			}

			public final Object getValueAt(int iRow, int iCol)
			{
				Object result = null;
				if( iRow < 0 || iCol < 0 ) return null;
				Car currUnit = race.getSortedUnit(iRow);
				if( currUnit == null ) return null;
				
				if( iCol == 0 )	// Check box
				{
					// pitCount 0 shows the unchecked box and 1 the checked one.
					return checkIcons[currUnit.pitCount];
				}
				else if( iCol == 1 )	// Position
				{
					if( currUnit != null )
					{
						// Unknown sectors show the first color
						switch(currUnit.sectorId)
						{
							// Example: sectorId 30 shows colorOptions[3], the 210 red with tier 1,
							// and setValueAt maps that option back to 30.
							case 41:
								return colorOptions[0];
							case 40:
								return colorOptions[1];
							case 31:
								return colorOptions[2];
							case 30:
								return colorOptions[3];
							case 61:
								return colorOptions[4];
							case 60:
								return colorOptions[5];
							case 51:
								return colorOptions[6];
							case 50:
								return colorOptions[7];
							case 71:
								return colorOptions[8];
							case 70:
								return colorOptions[9];
							default:
								return colorOptions[0];
						}
					}

					return null;
				}
				else if( iCol == 2 )	// Car
				{
					if( currUnit != null )
					{
						return currUnit.icon;
					}
					return null;
				}
				else if( iCol == 3 )	// Name player
				{
					String name = "";
					if( currUnit != null )
						name = race.getCell(currUnit.carIndex).name;
					
					return name;
				}
				else if( iCol == 4 )	// Fewest laps
				{
					String fLapValue = null;
					// 1000 marks a unit with no value yet, and is shown as --.
					if( currUnit.fewestLaps != 1000 )
					{
						fLapValue = "" + currUnit.fewestLaps;
					}
					else
					{
						fLapValue = "--";
					}
					return fLapValue;
				}
				else if( iCol == 5 )	// Best lap time
				{
					String timeValue = null;
					// Long.MAX_VALUE means no lap time yet; any other value is formatted by
					// TimeFormatter with its second argument true.
					if( currUnit.bestLapTime != Long.MAX_VALUE )
					{
						timeValue = TimeFormatter.formatTime(currUnit.bestLapTime, true);
					}
					else
					{
						timeValue = "--:--:---";
					}
					return timeValue;
				}
				else if( iCol == 6 )	// Penalties
				{
					String extraTimeValue = "" + currUnit.extraTime;

					return extraTimeValue;
				}
				else if( iCol == 7 )	// Final position
				{
					String posValue = null;
					// 0 means no final position has been assigned.
					if( currUnit.position != 0 )
					{
						posValue = "" + currUnit.position;
					}
					else
					{
						posValue = "--";
					}
					return posValue;
				}
				else if( iCol == 8 )	// Qualif count
				{
					String qCountValue = "" + currUnit.syncCount;
					return qCountValue;
				}				
				else if( iCol == 9 )	// Tyres
				{
					// Editable rows get the unselected tyre icon variant and other rows get the
					// regular one; stage indexes both arrays.
					Car currentCar = findEditableCar(iRow);
					if( currentCar != null )
					{
						result = tyreUnselIcons[currUnit.stage];
						return result;
					}
					{
						result = tyreIcons[currUnit.stage];
					}
				}				
				else if( iCol == 10  ) // Pit
				{
					Car currentCar = findEditableCar(iRow);
					// Same split as the tyre column: editable rows get the unselected pit icon.
					if( currentCar != null )
					{
						result = standUnselIcon;
					}
					else result = standIcon;
				}
				
				return result;
			}

			public final String getColumnName(int col)
			{
				return columnNames[col];
			}

			public final Class getColumnClass(int iCol)
			{
				// JTable asks this for every column, and the answer comes from row 0. With no
				// rows, or a null value there, Integer is reported instead.
				Object firstValue = getValueAt(0, iCol);
				if( firstValue != null )
					return getValueAt(0, iCol).getClass();
				return new Integer(0).getClass();
			}

			public final boolean isCellEditable(int iRow, int iCol)
			{
				// Only Position and Tyres can be edited, and only on rows that findEditableCar
				// accepts. The check and pit columns stay read-only because the selection listener
				// handles clicks on them.
				if( iCol == 1 )	// Position
				{
					Car currentCar = findEditableCar(iRow);
					if( currentCar != null ) return true;
				}
				else if( iCol == 9 ) // Pneus
				{
					Car currentCar = findEditableCar(iRow);
					if( currentCar != null ) return true;
				}
				return false;
			}

			public final void setValueAt( Object value, int iRow, int iCol)
			{
				
				if( iCol == 1 ) // Position
				{
					Car currentCar = findEditableCar(iRow);
					if( currentCar != null )
					{
						int sectorId = -1;
						// The combo holds these same ColorOption objects, so an identity check
						// finds the choice; anything else leaves sectorId at -1 and the edit is
						// dropped. Example: picking colorOptions[5] stores sector id 60.
						if( value == colorOptions[0] )
							sectorId = 41;
						else if( value == colorOptions[1] )
							sectorId = 40;
						else if( value == colorOptions[2] )
							sectorId = 31;
						else if( value == colorOptions[3] )
							sectorId = 30;
						else if( value == colorOptions[4] )
							sectorId = 61;
						else if( value == colorOptions[5] )
							sectorId = 60;
						else if( value == colorOptions[6] )
							sectorId = 51;
						else if( value == colorOptions[7] )
							sectorId = 50;
						else if( value == colorOptions[8] )
							sectorId = 71;
						else if( value == colorOptions[9] )
							sectorId = 70;
						if( sectorId != -1 )
						{
							race.getCell(currentCar.carIndex);
							race.updateCellUnit(currentCar.carIndex, currentCar.slotIndex, sectorId);
							
							// Repaints to show the new color and re-checks Start.
							refresh();
						}
					}
				}
				else if( iCol == 9 ) // Pneus
				{
					Car currentCar = findEditableCar(iRow);
					if( currentCar != null )
					{
						int tyreId = -1;
						// The tyre combo holds the tyreIcons objects, so the index of the chosen
						// icon becomes the tyre id passed to setCellPosition.
						if( value == tyreIcons[0] )
							tyreId = 0;
						else if( value == tyreIcons[1] )
							tyreId = 1;
						else if( value == tyreIcons[2] )
							tyreId = 2;
						if( tyreId != -1 )
						{
							race.getCell(currentCar.carIndex);
							race.setCellPosition(currentCar.carIndex, currentCar.slotIndex, tyreId);
						}
					}
				}
			}
			
			// Returns the unit at the sorted row only when that unit exists, its player cell
			// exists and the cell's selected is 0; otherwise returns null, which every caller
			// treats as not editable.
			private Car findEditableCar(int row)
			{
				Car currCar = null;
				Player currCell = null;
				if( (currCar = race.getSortedUnit(row)) != null )
				{
					if( (currCell = race.getCell(currCar.carIndex)) != null )
					{
						if( currCell.selected == 0 )
						{
							return currCar;
						}
					}
				}
				return null; 
			}
		};

		table = new JTable(tableModel);
		
		// Listener on row change
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Clicks act as commands here rather than as selections: on an editable row, column 0
		// toggles the unit's check and column 10 opens its pit setup.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public final void valueChanged(ListSelectionEvent event) {
						ListSelectionModel lsm = (ListSelectionModel) event.getSource();

						// We must get current "requested selection"
						int selectedColumn = table.getSelectedColumn();
						
						int selectionRow = -1;
						Car currentCar = null;
						Player currCell = null;
						// After clearSelection below, which fires this listener again,
						// getSelectedRow is -1, so that second call only clears again.
						if( (selectionRow = table.getSelectedRow()) >= 0 )
						{
							if( (currentCar = race.getSortedUnit(selectionRow)) != null )
							{
								if( (currCell = race.getCell(currentCar.carIndex)) != null )
								{
									if( currCell.selected == 0 ) // If not selected tables can be valid
									{
										// If pit clicked we edit current pilot
										if( selectedColumn == 10 ) // Pit
										{
											// We must reset to selection
											updateEntry(currentCar.carIndex, currentCar.slotIndex, 0);
											// Pit stop car configuration
											CarConfigDialog dialog = new CarConfigDialog(owner, currCell, currentCar);
											// The unit's check was cleared just above, so it must
											// be checked again after its setup changes. The setup
											// is read as soon as setVisible returns and is applied
											// only when accepted is true.
											dialog.setVisible(true);
											if( dialog.accepted == true )
											{
												race.setCellParams(
														currentCar.carIndex, currentCar.slotIndex, dialog.carSetup);
											}
										}
										else if( selectedColumn == 0 ) 
										{
											// Check click so we reverse the click
											int newValue = 0;
											// Toggle: 0 becomes 1, and any nonzero count becomes
											// 0.
											if( currentCar.pitCount == 0 )
												newValue = 1;
											updateEntry(currentCar.carIndex, currentCar.slotIndex, newValue);
										}
									}
								}
							}
						}

						// Find out which indexes are selected.
						if (!lsm.isSelectionEmpty()) {
							int minIndex = event.getFirstIndex();
							int maxIndex = event.getLastIndex();
						}
						
						// Clearing the selection lets the same cell be clicked again and fire
						// another change.
						table.clearSelection();
					}
				}
			);
		
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		// Draws ImageIcon values as icons and anything else as text; it is shared by the car,
		// tyre, pit and check columns.
		DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer()
		{
			public final void setValue(Object value)
			{
				if( value instanceof ImageIcon ) 
					setIcon((ImageIcon) value);
				else
					super.setValue(value);
			}
		};
		// Paints the cell in the option's own color, uses its inverted contrast for the text, and
		// shows the tier as text. For example, the first option shows 2 on pure blue in yellow
		// (255,255,0).
		DefaultTableCellRenderer colorCellRenderer = new DefaultTableCellRenderer()
		{
			public final void setValue(Object value)
			{
				if( value instanceof ColorOption ) 
				{
					ColorOption colorValue = (ColorOption) value;
					setBackground(colorValue);
					setForeground(colorValue.contrast);
					setText("" + colorValue.tier);
				}
				else super.setValue(value);
			}
		};
		colorCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		
		TableColumn column = null;
		
		// Columns are found by their header text, which JTable uses as the identifier by default.
		// Every header must therefore be distinct and match columnNames; a missing one throws
		// IllegalArgumentException.
		column = table.getColumn(Messages.getMessage("CARSTR")); // 2
		iconRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		column.setCellRenderer(iconRenderer);
		column.setMinWidth(60);
		column.setMaxWidth(60);
		
		column = table.getColumn(Messages.getMessage("POSSTR")); // 1
		column.setCellRenderer(colorCellRenderer);
		column.setMinWidth(39);
		column.setMaxWidth(24);
		// The combo lists the very ColorOption instances in colorOptions, which setValueAt's
		// identity checks rely on.
		JComboBox positionCombo = new JComboBox(colorOptions);
		column.setCellEditor(new DefaultCellEditor(positionCombo));
		
		column = table.getColumn(Messages.getMessage("COUPSTR")); // 4
		column.setCellRenderer(renderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		
		column = table.getColumn(Messages.getMessage("FINALSTR")); // 7
		column.setCellRenderer(renderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		
		column = table.getColumn(Messages.getMessage("NBQUALIFSTR")); // 8
		column.setCellRenderer(renderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		
		column = table.getColumn(Messages.getMessage("TIMESTR")); // 5
		column.setCellRenderer(renderer);
		column.setMinWidth(64);
		column.setMaxWidth(64);
		
		column = table.getColumn(Messages.getMessage("PENALTIESSTR")); // 6
		column.setCellRenderer(renderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		
		column = table.getColumn(Messages.getMessage("PNEUSTR")); // 9
		column.setCellRenderer(iconRenderer);
		column.setMinWidth(39);
		column.setMaxWidth(22);
		JComboBox tyrePresentationCombo = new JComboBox(tyreIcons);
		column.setCellEditor(new DefaultCellEditor(tyrePresentationCombo));
		
		column = table.getColumn(Messages.getMessage("PITSTR")); // 10
		column.setCellRenderer(iconRenderer);
		column.setMinWidth(22);
		column.setMaxWidth(22);
		
		column = table.getColumn("S"); // 0
		column.setCellRenderer(iconRenderer);
		column.setMinWidth(22);
		column.setMaxWidth(22);
		
		table.setRowHeight(20);
		
		scrollPane = new JScrollPane(table);
		return scrollPane;
	}
	
	/**
	 * Redraws the table from current race data and re-evaluates Start, which with gameMode 1 may
	 * call stopRace(true).
	 */
	public final void refresh()
	{
		table.repaint();
		
		refreshStartButton();
	}
}
