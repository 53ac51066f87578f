/*
 * Non-modal window for a free qualifying session: an info strip with circuit, lap count and
 * weather icon, a table with one row per attempt, and start and quit buttons that pass control
 * back to the owning RaceClient through endPitSession. createTable builds the first attempt row
 * for the session's first car. Each later addResult call fills the last row with the finished
 * attempt's results and appends a fresh row for the next attempt. Only that last row's tyre cell
 * can be edited, and a tyre picked there is written back to the session. The owner must be a
 * RaceClient, since the buttons and addResult cast it.
 */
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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public final class FreeQualifyingAttemptsDialog extends JDialog implements ActionListener
{
	/**
	 * Shared with RowTableModel through getSession, which uses it to read the car and store the
	 * chosen tyre.
	 */
	private CircuitGame session = null;

	private ImageIcon standIcon = null;
	private ImageIcon competitorIcon = null;
	private ImageIcon standUnselIcon = null;
	/**
	 * Indexed by car.stage, which must lie between 0 and 2. The Unsel set is also the tyre
	 * editor's list of choices.
	 */
	private ImageIcon[] tyreIcons = null;
	private ImageIcon[] tyreIconsUnsel = null;
	/**
	 * Index 0 marks a finished attempt without an award icon, and index 1 marks the attempt in
	 * progress.
	 */
	private ImageIcon[] stateIcons = null;
	private ImageIcon coupeIcon = null;
	private ImageIcon coupeMoisIcon = null;

	private JTable table = null;
	private RowTableModel model = null;
	/**
	 * Same object as scrollPane. addResult scrolls it to the newest row.
	 */
	private JScrollPane tableScroll;
	private JScrollPane scrollPane = null;

	private Frame owner = null;

	private JButton startButton;
	private JButton quitButton;

	/**
	 * Attempt number of the current last row. It starts at 1 to match the first row from
	 * createTable, and addResult increments it before appending the next row.
	 */
	private int sequence = 1;
	/**
	 * Best result so far, compared on the total first and lap time second. Starting at 1000 and
	 * Long.MAX_VALUE makes the first online result always count as better.
	 */
	private int bestTotal = 1000;
	private long bestTimeMillis = Long.MAX_VALUE;

	public FreeQualifyingAttemptsDialog(Frame owner, CircuitGame session, NetworkSession network)
	{
		// Non-modal, so the owner keeps running and can call addResult while the window is open.
		super(owner, false);
		setSize(420, 324);
		setTitle(Messages._("FREEQUALIFSTR"));
		setResizable(false);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		this.session = session;
		this.owner = owner;

		// Icons must exist before createTable, which puts them into the first row.
		loadIcons();

		JPanel info = infoPanel();
		this.scrollPane = createTable();
		JPanel buttons = buttonPanel();

		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(Box.createRigidArea(new Dimension(1, 5)));
		contentPane.add(info);
		contentPane.add(Box.createRigidArea(new Dimension(1, 2)));
		contentPane.add(this.scrollPane);
		contentPane.add(Box.createGlue());
		contentPane.add(Box.createRigidArea(new Dimension(1, 5)));
		contentPane.add(buttons);
		contentPane.add(Box.createRigidArea(new Dimension(1, 5)));
	}

	private void loadIcons()
	{
		this.standIcon = new ImageIcon("Resources/stand.gif");
		this.standUnselIcon = new ImageIcon("Resources/standUnsel.gif");

		this.tyreIcons = new ImageIcon[3];
		this.tyreIcons[0] = new ImageIcon("Resources/PneuDur.gif");
		this.tyreIcons[1] = new ImageIcon("Resources/PneuPluie.gif");
		this.tyreIcons[2] = new ImageIcon("Resources/PneuTendre.gif");

		this.tyreIconsUnsel = new ImageIcon[3];
		this.tyreIconsUnsel[0] = new ImageIcon("Resources/PneuDurUnsel.gif");
		this.tyreIconsUnsel[1] = new ImageIcon("Resources/PneuPluieUnsel.gif");
		this.tyreIconsUnsel[2] = new ImageIcon("Resources/PneuTendreUnsel.gif");

		this.stateIcons = new ImageIcon[2];
		this.stateIcons[0] = new ImageIcon("Resources/empty.gif");
		this.stateIcons[1] = new ImageIcon("Resources/playerTurn.gif");

		this.coupeIcon = new ImageIcon("Resources/coupe.gif");
		this.coupeMoisIcon = new ImageIcon("Resources/coupeMois.gif");
	}

	private JPanel buttonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(Box.createGlue());

		this.startButton = new JButton(Messages._("STARTSTR"));
		this.startButton.addActionListener(this);
		panel.add(this.startButton);

		panel.add(Box.createRigidArea(new Dimension(5, 1)));

		this.quitButton = new JButton(Messages._("QUITSTR"));
		this.quitButton.addActionListener(this);
		panel.add(this.quitButton);

		panel.add(Box.createRigidArea(new Dimension(5, 1)));

		panel.add(Box.createGlue());

		return panel;
	}
	
	private JPanel infoPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JLabel siteLabel = new JLabel(Messages._("SITESTR") + " : " + session.circuitName);
		JLabel nbTurnsLabel = new JLabel(Messages._("NBTURNSTR") + " : " + Car.minLaps);

		String iconName = "Resources/";
		// A tier outside 0 to 2 matches no case and leaves iconName as the folder prefix alone.
		switch (session.tier)
		{
			case 0: // pluie
				iconName += "Pluie.gif";
				break;
			case 1: // soleil
				iconName += "Soleil.gif";
				break;
			case 2: // variable
				iconName += "Variable.gif";
				break;
		}
		
		JLabel weatherLabel = new JLabel(new ImageIcon(iconName));

		panel.add(Box.createGlue());
		panel.add(siteLabel);
		panel.add(Box.createRigidArea(new Dimension(20, 1)));
		panel.add(nbTurnsLabel);
		panel.add(Box.createGlue());
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(weatherLabel);
		panel.add(Box.createGlue());

		return panel;
	}

	public final void actionPerformed(ActionEvent ae)
	{
		JComponent source = (JComponent) ae.getSource();
		if (source == this.startButton)
		{
			// Always the session's first unit, the same car createTable used for the first row.
			Car car = (Car)this.session.allUnits.elementAt(0);
			// Demande confirmation si les pneus ne conviennent pas à la météo
			if ((this.session.tier == 1 && car.stage == 1) ||
				(this.session.tier == 0 && (car.stage == 2 || car.stage == 0)))
			{
				// Only the tier and tyre stage pairs in the test above trigger this prompt. Only
				// an explicit No cancels the start; closing the prompt returns a different code,
				// and the start goes ahead.
				int result = JOptionPane.showConfirmDialog(RaceClient.instance, Messages._("CONFIRMTYRESTR"), Messages._("PITSTR"), JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.NO_OPTION)
					return;
			}
			((RaceClient)this.owner).endPitSession(true);
		}
		else if (source == this.quitButton)
			((RaceClient)this.owner).endPitSession(false);
	}

	/**
	 * Called once per finished attempt. The values fewestLaps 1000, bestLapTime Long.MAX_VALUE and
	 * position 0 leave the matching cells at the dashes from the row template.
	 */
	public final void addResult(Car car)
	{
		Player player = this.session.getCell(car.carIndex);
		// Stays 0 unless an online upload runs and returns a result, so an offline attempt always
		// gets the plain finished icon.
		int status = 0;
		// Example: with a best of total 5 in 62000 ms, a new total of 4, or a total of 5 in 61000
		// ms, is better and gets sent, but a total of 6 does not.
		if (((RaceClient) this.owner).internetConnected == true)
			if ((car.position < this.bestTotal) || ((car.position == this.bestTotal) && (car.bestLapTime < this.bestTimeMillis)))
			{
				// The best values are updated before sending, whatever the upload returns.
				this.bestTotal = car.position;
				this.bestTimeMillis = car.bestLapTime;
				ProgressDialog dialog = new ProgressDialog(this, Messages._("QUALIFRESULTUPDATESTR"), Messages._("WAITINTERNETMSGSTR"), 0, new Object[]{car});
				dialog.show();
				// A null result leaves status at 0.
				if (dialog.result != null)
					status = dialog.result.number;
			}

		// The last row is always the attempt in progress, created by createTable or by the
		// previous addResult call.
		AttemptRow entry = this.model.lastRow();
		if (car.fewestLaps != 1000)
			entry.moves = "" + car.fewestLaps;
		if (car.bestLapTime != Long.MAX_VALUE)
			entry.time = TimeFormatter.formatTime(car.bestLapTime, true); 
		entry.penalties = "" + car.extraTime;
		if (car.position != 0)
			entry.total = ("" + car.position);
		// Switches the row to the selected tyre icon set, replacing the Unsel icon the row started
		// with.
		entry.tyreIcon = this.tyreIcons[car.stage];
		if(status == 2)
			entry.stateIcon  = coupeIcon;
		else if(status == 1)
			entry.stateIcon  = coupeMoisIcon;
		else
			entry.stateIcon = stateIcons[0];

		// Incremented before the next row is built, so after the first result the new row shows
		// attempt 2.
		this.sequence++;

		// Template for the next attempt: dashes, zero penalties, the in-progress state icon and
		// the car's current tyre. This row becomes the only editable tyre cell.
		AttemptRow item = new AttemptRow(player.name,	"--", "--:--:---", "0", "--", stateIcons[1], competitorIcon, tyreIconsUnsel[car.stage], new Integer(sequence)); 	

		this.model.addRow(item);

		// Scrolls to the bottom to bring the newly appended row into view.
		int max = this.tableScroll.getVerticalScrollBar().getMaximum(); 
		this.tableScroll.getVerticalScrollBar().setValue(max);
	}

	private JScrollPane createTable()
	{
		this.model = new RowTableModel();

		// Its icon is kept in competitorIcon and reused for every later row.
		Car car = (Car)this.session.allUnits.elementAt(0);
		Player player = this.session.getCell(car.carIndex);

		this.competitorIcon = car.icon;

		AttemptRow item = new AttemptRow(
			player.name,
			"--",
			"--:--:---",
			"0",
			"--",
			this.stateIcons[1],
			this.competitorIcon, 
			this.tyreIconsUnsel[car.stage], 
			new Integer(1));

		// The first row is in the model before the JTable exists, so lastRow always has something
		// to return.
		this.model.addRow(item);

		this.table = new JTable(this.model);

		// Ajout d'un écouteur sur la sélection du tableau

		this.table.getSelectionModel().addListSelectionListener
		(
			new ListSelectionListener()
			{
				// Clears any selection as soon as it happens, so rows never stay highlighted.
				// clearSelection fires this listener again with nothing selected, which simply
				// clears again.
				public final void valueChanged(ListSelectionEvent lse)
				{
					lse.getSource();
					int column = getTable(FreeQualifyingAttemptsDialog.this).getSelectedColumn();
					int row = getTable(FreeQualifyingAttemptsDialog.this).getSelectedRow();
					int rowCount = getTable(FreeQualifyingAttemptsDialog.this).getRowCount();
					getTable(FreeQualifyingAttemptsDialog.this).clearSelection();
				}
			}
		);

		// Shows ImageIcon values as icons and anything else as text. It is used for the car, tyre
		// and S columns.
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer()
		{
			public final void setValue(Object value)
			{
				if (value instanceof ImageIcon)
					setIcon((ImageIcon) value);
				else
					super.setValue(value);
			}
		};

		// Centered plain-text renderer for the count, time and penalty columns.
		DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();
		textRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		// Columns are looked up by header text, so these keys must produce the same strings as
		// columnNames in RowTableModel. A mismatch makes getColumn throw IllegalArgumentException.
		TableColumn column = this.table.getColumn(Messages._("CARSTR"));
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		column.setCellRenderer(renderer);
		column.setMinWidth(60);
		column.setMaxWidth(60);

		column = this.table.getColumn(Messages._("POSSTR"));
		column.setCellRenderer(textRenderer);
		column.setMinWidth(24);
		column.setMaxWidth(24);

		column = this.table.getColumn(Messages._("COUPSTR"));
		column.setCellRenderer(textRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);

		column = this.table.getColumn(Messages._("FINALSTR"));
		column.setCellRenderer(textRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);

		column = this.table.getColumn(Messages._("TIMESTR"));
		column.setCellRenderer(textRenderer);
		column.setMinWidth(64);
		column.setMaxWidth(64);

		column = this.table.getColumn(Messages._("PENALTIESSTR"));
		column.setCellRenderer(textRenderer);
		column.setMinWidth(34);
		column.setMaxWidth(34);

		column = this.table.getColumn(Messages._("PNEUSTR"));
		column.setCellRenderer(renderer);
		column.setMinWidth(39);
		column.setMaxWidth(22);
		// The editor's choices are the Unsel icons, the same array setValueAt compares against to
		// find the tyre index.
		JComboBox tyreComboBox = new JComboBox(this.tyreIconsUnsel);
		column.setCellEditor(new DefaultCellEditor(tyreComboBox));

		column = this.table.getColumn("S");
		column.setCellRenderer(renderer);
		column.setMinWidth(22);
		column.setMaxWidth(22);
		
		this.table.setRowHeight(20);

		this.tableScroll = new JScrollPane(this.table);

		return this.tableScroll;
	}

	/**
	 * Table model over AttemptRow rows. Their fields serve as column slots, mapped in getValueAt
	 * and setValueAt.
	 */
	private final class RowTableModel extends AbstractTableModel
	{
		/**
		 * This order fixes the column indexes used in getValueAt, getColumnClass and setValueAt: 0
		 * state, 1 attempt, 2 car, 3 player, 4 moves, 5 time, 6 penalties, 7 total, 8 tyre. The
		 * literal "S" must match the lookup in createTable.
		 */
		private String[] columnNames = new String[] {
			"S",
			Messages._("POSSTR"),
			Messages._("CARSTR"),
			Messages._("PLAYERSTR"),
			Messages._("COUPSTR"),
			Messages._("TIMESTR"),
			Messages._("PENALTIESSTR"),
			Messages._("FINALSTR"),
			Messages._("PNEUSTR")};

		/**
		 * Holds AttemptRow objects only, in attempt order. The last element is the attempt in
		 * progress.
		 */
		public Vector rows = null;

		public RowTableModel()
		{
			super();
			this.rows = new Vector();
		}

		private void refresh()
		{
			// Fires a full data change so the table lays itself out again for an added row.
			fireTableDataChanged();
		}

		public final void addRow(AttemptRow row)
		{
			this.rows.addElement(row);
			refresh();
		}

		public final AttemptRow lastRow()
		{
			// Vector.lastElement throws NoSuchElementException on an empty model; createTable adds
			// the first row before any caller can get here.
			return (AttemptRow) this.rows.lastElement();
		}

		public final int getColumnCount()
		{
			return this.columnNames.length;
		}

		public final int getRowCount()
		{
			return this.rows.size();
		}

		public final String getColumnName(int column)
		{
			return this.columnNames[column];
		}

		public final Object getValueAt(int row, int column)
		{
			AttemptRow entry = (AttemptRow) this.rows.elementAt(row);

			switch (column)
			{
				case 0:
					return entry.stateIcon;
				case 1:
					return entry.attempt;
				case 2:
					return entry.carIcon;
				case 3:
					return entry.name;
				case 4:
					return entry.moves;
				case 5:
					return entry.time;
				case 6:
					return entry.penalties;
				case 7:
					return entry.total;
				case 8:
					return entry.tyreIcon;
			}

			return null;
		}

		/**
		 * Icon columns report ImageIcon, and the attempt column reports Integer to match the
		 * Integer stored in AttemptRow.attempt.
		 */
		public final Class getColumnClass(int column)
		{
			switch (column)
			{
				case 0:
				case 2:
				case 8:
					return ImageIcon.class;
				case 1:
					return Integer.class;
				default:
					return String.class;
			}
		}

		public final void setValueAt(Object value, int row, int column)
		{
			AttemptRow entry = (AttemptRow) this.rows.elementAt(row);

			switch(column)
			{
				case 0:
					entry.stateIcon = (ImageIcon) value;
					break;
				case 1:
					entry.attempt = (Integer) value;
					break;
				case 2:
					entry.carIcon = (ImageIcon) value;
					break;
				case 3:
					entry.name = (String) value;
					break;
				case 4:
					entry.moves = (String) value;
					break;
				case 5:
					entry.time = (String) value;
					break;
				case 6:
					entry.penalties = (String) value;
					break;
				case 7:
					entry.total = (String) value;
					break;
				case 8:
					entry.tyreIcon = (ImageIcon) value;
					// The icon is matched by reference, so only the exact icon objects offered by
					// the combo box map to 0, 1 or 2. Any other value leaves tyreChoice at -1 and
					// the session unchanged.
					int tyreChoice = -1;
					if (entry.tyreIcon == getTyreIcons(FreeQualifyingAttemptsDialog.this)[0])
						tyreChoice = 0;
					else if (entry.tyreIcon == getTyreIcons(FreeQualifyingAttemptsDialog.this)[1])
						tyreChoice = 1;
					else if (entry.tyreIcon == getTyreIcons(FreeQualifyingAttemptsDialog.this)[2])
						tyreChoice = 2;
					
					if (tyreChoice != -1)
					{
						Car car = (Car)getSession(FreeQualifyingAttemptsDialog.this).allUnits.elementAt(0);
						Player player = getSession(FreeQualifyingAttemptsDialog.this).getCell(car.carIndex);
						// Writes the chosen tyre index back to the session for the first car at
						// its current slot.
						getSession(FreeQualifyingAttemptsDialog.this).setCellPosition(car.carIndex, car.slotIndex, tyreChoice);
					}
					break;
			}

			// Reached after every column case, so each edit repaints just that cell.
			fireTableCellUpdated(row, column);
		}

		public final boolean isCellEditable(int row, int column)
		{
			// Only the tyre cell of the last row, the attempt not yet run, can be edited. Earlier
			// attempts stay fixed.
			if ((column == 8) && (row == (getTable(FreeQualifyingAttemptsDialog.this).getRowCount() - 1)))
				return true;
			return false;
		}
	}

	/**
	 * Static accessors that RowTableModel and the selection listener use to reach the dialog's
	 * fields.
	 */
	public static final ImageIcon[] getTyreIcons(FreeQualifyingAttemptsDialog dialog) { return dialog.tyreIconsUnsel; }

	public static final JTable getTable(FreeQualifyingAttemptsDialog dialog) { return dialog.table; }

	public static final CircuitGame getSession(FreeQualifyingAttemptsDialog dialog) { return dialog.session; }
}
