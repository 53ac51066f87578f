/*
 * Shows race standings: a podium drawing with the car images of the first three players, above a
 * read-only table of players in race.sortedCells order. The constructor builds the table once from
 * that list, giving each player's position, name, car icon, per-car points and total score. The
 * podium image must be loaded before the podium panel is created, because the panel's size comes
 * from the image.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public final class RaceStandingsPanel extends JPanel {
    private CircuitGame race = null;
    private Image podiumImage = null;
    /**
     * The fourth header starts with the car header text; getColumn(CARSTR) still finds the plain
     * car column because matching uses the whole header text.
     */
    public static final String[] columnNames = { Messages.getString("POSSTR"), Messages.getString("PLAYERSTR"), Messages.getString("CARSTR"), Messages.getString("CARSTR") + " " + Messages.getString("POINTSTR"), Messages.getString("POINTSTR") };
    private JTable table = null;
    private JScrollPane scrollPane = null;
    private JScrollPane tableScroll;
    private AbstractTableModel tableModel = null;
    private Object[][] rows = null;
    public RaceStandingsPanel( CircuitGame race ) {
		this.race = race;
		// Must come before createPodiumPanel, which reads the image's width and height.
		loadPodiumImage();
		JPanel podium = createPodiumPanel();
		scrollPane = createTable();
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		add( podium );
		add( Box.createRigidArea( new Dimension( 1, 5 ) ) );
		add( scrollPane );
    }

    public final void loadPodiumImage() {
		podiumImage = ImageLoader.loadImage("Resources/podium.gif");
    }

    private JPanel createPodiumPanel() {
		// The 20 extra pixels of height leave a strip above the image, which paint draws at y =
		// 20.
		final Dimension podiumDimension = new Dimension( podiumImage.getWidth( this ),
														 20 + podiumImage.getHeight( this ) );
		return new JPanel() {
			{
			    setSize( podiumDimension );
			    setMaximumSize( podiumDimension );
			    setMinimumSize( podiumDimension );
			    setPreferredSize( podiumDimension );
			}
			public final void paint( Graphics g ) {
			    super.paint( g );
			    if( podiumImage != null ) g.drawImage( podiumImage, 0, 20, this );
				int carNumber = race.sortedCells.size();
				// At most three players are drawn, one per podium step.
				if( carNumber > 3 ) carNumber = 3;
				Player p;
				Car pack;
				AffineTransform at = new AffineTransform();
				at.setToIdentity();
				// Halves everything drawn after this point, so the coordinates below are in
				// doubled units: the winner at (130, 10) lands at (65, 5) in panel pixels.
				at.scale( 0.5, 0.5 );
				((Graphics2D)g).transform( at );
				int x, y;
				for( int i = 0; i < carNumber; i++ ) {
					p = (Player)race.sortedCells.elementAt( i );
					// Each player's first car stands for the player on the podium and in the car
					// column.
					pack = p.getSlot( 0 );
					x = 0; y = 0;
					// Index 0 takes the middle spot, 1 the left and 2 the right; a larger y places
					// a lower rank lower on the panel.
					if( i == 0 ) { x = 130; y = 10; }
					else if( i == 1 ) { x = 15; y = 50; }
					else if( i == 2 ) { x = 250; y = 70; }
					g.drawImage( pack.scaledImage, x, y, this ); 
			    }
			}
		};
    }   

    private void fillRows() {
		if( rows != null ) rows = null;
		int i, j;
		int carNumber = race.sortedCells.size();
		rows = new Object[ carNumber ][ columnNames.length ];
		Player p;
		Car pack;
		for( i = 0; i < carNumber; i++ ) {
		    p = (Player)race.sortedCells.elementAt( i );
		    // Position is the list index plus one; the table does no sorting of its own.
		    rows[ i ][ 0 ] = new Integer( 1 + i );
		    rows[ i ][ 1 ] = p.name;
		    rows[ i ][ 2 ] = p.getSlot( 0 ).icon;
		    String points = "";
		    // Joins each car's points with " + ", so cars with 10 and 6 points give "10 + 6"; a
		    // player with no slots gets an empty string.
		    for( j = 0; j < p.slotCount; j++ ) {
				pack = p.getSlot( j );
				if( j == 0 ) { points = "" + pack.points; }
				else points += " + " + pack.points;
		    }
		    rows[ i ][ 3 ] = points;
		    points = "" + p.score;
		    rows[ i ][ 4 ] = points;
		}
    }

    private JScrollPane createTable() {
		fillRows();
		tableModel = new AbstractTableModel() {
			public final int getColumnCount() { return columnNames.length; }
			public final int getRowCount() { return rows.length; }
			public final Object getValueAt( int row, int col ) {
			    if( row < 0 || col < 0 ) return null;
			    return rows[ row ][ col ];
			}
			public final String getColumnName( int col ) {
			    return columnNames[ col ];
			}
			public final Class getColumnClass( int col ) {
			    // Reads row 0, so at least one player is needed to build the table.
			    return getValueAt( 0, col ).getClass();
			}
			// Nothing is editable, and rows is filled only once, so the table keeps the standings
			// as they were at construction.
			public final boolean isCellEditable( int row, int col ) {
			    return false;
			}
			public final void setValueAt( Object value, int row, int col ) {
				rows[ row ][ col ] = value;
			}
		};
		table = new JTable( tableModel );
		table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		DefaultTableCellRenderer imageRenderer =
			new DefaultTableCellRenderer() {
				public final void setValue( Object value ) {
				    if( value instanceof ImageIcon ) setIcon( (ImageIcon)value );
				    else super.setValue( value );
				}
			};
		final DefaultTableCellRenderer centeredRenderer =
			new DefaultTableCellRenderer();
		centeredRenderer.setHorizontalAlignment( SwingConstants.CENTER );
		TableColumn col = table.getColumn( Messages.getString("CARSTR") );
		imageRenderer.setHorizontalAlignment( SwingConstants.CENTER );
		col.setCellRenderer( imageRenderer );
		col.setMinWidth( 60 );
		col.setMaxWidth( 60 );
		TableColumn posColumn = table.getColumn( Messages.getString("POSSTR") );
		posColumn.setCellRenderer( centeredRenderer );
		posColumn.setMinWidth( 24 );
		posColumn.setMaxWidth( 24 );
		TableColumn carPointsColumn = table.getColumn( Messages.getString("CARSTR") + " " + Messages.getString("POINTSTR") );
		carPointsColumn.setCellRenderer( centeredRenderer );
		carPointsColumn.setMinWidth( 54 );
		carPointsColumn.setMaxWidth( 54 );
		TableColumn pointsColumn = table.getColumn( Messages.getString("POINTSTR") );
		pointsColumn.setCellRenderer( centeredRenderer );
		pointsColumn.setMinWidth( 34 );
		pointsColumn.setMaxWidth( 34 );
		table.setRowHeight( 20 );
		tableScroll = new JScrollPane( table );
		return tableScroll;
    }
}
