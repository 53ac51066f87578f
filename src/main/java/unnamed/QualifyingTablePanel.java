/*
 * Shows a CircuitGame's qualifying standings as a read-only table below a header that holds the
 * circuit name and a weather icon. The constructor builds the header and then calls createTable.
 * createTable first calls fillRows to copy race.allUnits into the rows array, then wraps that
 * array in an AbstractTableModel. Rows follow each car's gridPlace, not its list position, and
 * missing values show as dashes.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

final public class QualifyingTablePanel extends JPanel {

	/**
	 * This order must match the order in which fillRows writes cells with id++, because the model
	 * reads rows[row][col] by this index.
	 */
	public static final String[] columnNames = {Messages.getMessage("POSSTR"),Messages.getMessage("PLAYERSTR"),Messages.getMessage("CARSTR"),Messages.getMessage("FINALSTR"),Messages.getMessage("TIMESTR"),Messages.getMessage("COUPSTR"),Messages.getMessage("PENALTIESSTR")};
                                            
	private JTable table = null;
	private JScrollPane scrollPane = null;
	private JScrollPane tableScrollPane ;
	private AbstractTableModel model = null;
	
	/**
	 * Backing array of the model, indexed [row][column] and written by fillRows and setValueAt.
	 */
	private Object rows[][] = null;
	private CircuitGame race = null;
	
	public QualifyingTablePanel(CircuitGame race){
	
		super();
		// race must be set before createHeader and createTable, because both read it.
		this.race = race;
		JPanel 	jpanel = createHeader();
		scrollPane = createTable();
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(jpanel);
		add(Box.createRigidArea(new Dimension(1,5)));
		add(scrollPane);
		setPreferredSize(new Dimension(300, 300));
	
	}

	private JPanel createHeader(){
		
		JPanel jpanel = new JPanel();
		jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.X_AXIS));
		JLabel jlabel = new JLabel(Messages.getMessage("SITESTR") + " : "+race.circuitName);
		String s = "Resources/";
		// Picks the weather icon file from defaultScale 0, 1 or 2; any other value leaves only the
		// folder path.
		switch (race.defaultScale) {
			case 0 :
					s += "Pluie.gif";
					break ;
			case 1 :
					s += "Soleil.gif";
					break ;
			case 2 :
					s += "Variable.gif";
					break ;
		}
		JLabel jlabel2 = new JLabel(new ImageIcon(s));
		jpanel.add(Box.createGlue());
		jpanel.add(jlabel);
		jpanel.add(Box.createRigidArea(new Dimension(20,1)));
		jpanel.add(Box.createGlue());
		jpanel.add(jlabel2);
		jpanel.add(Box.createGlue());
		return jpanel;
}

	/**
	 * Row i holds the car whose gridPlace equals i. If no car has that value the row stays
	 * all null; if several do, only the first in allUnits is shown.
	 */
	private void fillRows(){

		if (rows != null) rows = null;
		// There is one row per unit, and each row scans the whole list. For example, if the list
		// holds gridPlaces 1 then 0, the second car goes in row 0 and shows as 1, and the first
		// car goes in row 1 and shows as 2.
		int nbLines = race.allUnits.size();
		rows = new Object[nbLines][columnNames.length];
		
		for (int i = 0 ; i < nbLines ; i++) {
		
			Car currentCar = null;
		
			for (int j = 0 ; j < nbLines ; j++) {
				Car aCar = (Car)race.allUnits.elementAt(j);
				if (aCar.gridPlace == i) {
					currentCar = aCar;
					break;
				}
			}
			
			if (currentCar != null) {
				int id = 0;
				// The player is looked up by the car's carIndex, not by the row.
				Player player = race.getCell(currentCar.carIndex);
				// Shown as 1-based, so gridPlace 0 appears as 1.
				rows[i][id++] = new Integer(currentCar.gridPlace+1);
				rows[i][id++] = player.name;
				rows[i][id++] = currentCar.icon;
				String position;
				// A position of 0 is shown as --.
				if (currentCar.position != 0) position = ""+currentCar.position;
				else position = "--";
				rows[i][id++] = position;
				String time;
				// Long.MAX_VALUE marks that there is no best time yet, so the blank time pattern
				// is shown.
				if (currentCar.previousBestTime != Long.MAX_VALUE) time = TimeFormatter.formatTime(currentCar.previousBestTime,true);
				else time = "--:--:---";
				rows[i][id++] = time;

				String totalLaps;
				// A lap count of 1000 marks no value and is shown as --.
				if (currentCar.previousFewestLaps != 1000) totalLaps = ""+currentCar.previousFewestLaps;
				else totalLaps = "--";
				rows[i][id++] = totalLaps;
				
				String penalities = ""+currentCar.extraTime;
				rows[i][id++] = penalities;
			}
		}
	}

	private JScrollPane createTable() {
	
		// rows must exist before the model is built, because getRowCount reads rows.length.
		fillRows();
		
	    // Custom TableModel
   	 	model = new AbstractTableModel() {
			  public final int getColumnCount() { return columnNames.length; }

			  public final int getRowCount()    { return rows.length; }

			  public final Object getValueAt(int row, int col) {
				if (row<0 || col<0) return null ;
			  	else return rows[row][col];
			}

			  public final String getColumnName(int column) {
				return columnNames[column];
			}

			  public final Class getColumnClass(int col) {
				// Row 0's value gives the class of the whole column; an empty row 0 gives Object.
				Object cell = getValueAt(0,col);
				return cell == null ? Object.class : cell.getClass();
			}

			  public final boolean isCellEditable(int row, int col) {
				return false;
			}

			  // Writes straight into rows; since isCellEditable returns false, the table editor
			  // never calls this.
			  public final void setValueAt(Object value, int row, int col) {
					rows[row][col] = value;
			}
	    };
	    
	    // Create the table
	    table = new JTable(model);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Draws an ImageIcon as a picture with no text; any other value clears the icon, because
		// the renderer is reused across cells.
		DefaultTableCellRenderer selectCellRenderer = new DefaultTableCellRenderer() {

			public final void setValue(Object value) {
				if (value instanceof ImageIcon) {
					setIcon((ImageIcon) value);
				} else {
					setIcon(null);
					super.setValue(value);
				}
			}
		};
		DefaultTableCellRenderer centerCellRenderer = new DefaultTableCellRenderer();
		centerCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		TableColumn column ;
		// Columns are found by header text, so these lookups must use the same Messages keys as
		// columnNames; JTable.getColumn throws if no header matches.
		column = table.getColumn(Messages.getMessage("CARSTR"));
		selectCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		column.setCellRenderer(selectCellRenderer);
		// Equal minimum and maximum fix the width; the player column has no limits, so it takes
		// the spare width.
		column.setMinWidth(60);
		column.setMaxWidth(60);
		
		column = table.getColumn(Messages.getMessage("POSSTR"));
		column.setCellRenderer(centerCellRenderer);
		column.setMinWidth(24);
		column.setMaxWidth(24);
		column = table.getColumn(Messages.getMessage("COUPSTR"));
		column.setCellRenderer(centerCellRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		column = table.getColumn(Messages.getMessage("FINALSTR"));
		column.setCellRenderer(centerCellRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		column = table.getColumn(Messages.getMessage("TIMESTR"));
		column.setCellRenderer(centerCellRenderer);
		column.setMinWidth(64);
		column.setMaxWidth(64);
		column = table.getColumn(Messages.getMessage("PENALTIESSTR"));
		column.setCellRenderer(centerCellRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);
		table.setRowHeight(20);
		
		tableScrollPane = new JScrollPane(table) ;	
		return tableScrollPane ;
	}
}
