/*
 * Shows a race's outcome: a podium image with the first three cars drawn on it, above a read-only
 * table of every car. The table lists each car in finalPlace order with its player, car icon,
 * points, lap number and formatted time. The constructor loads the image, then builds the podium
 * panel and the table, stacking them vertically. Both the painter and the table find cars in
 * race.allUnits by finalPlace. The anonymous classes reach the panel's private fields through
 * static accessors.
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

/**
 *  Classe per la rappresentazione grafica del podio e della classifica finale della gara.
 */

public final class PodiumPanel extends JPanel {
    // Riferimento alla gara;
    private CircuitGame race = null;
    // Immagine del podio;
    private Image podiumImage = null;
    // Nomi delle colonne della tabella di classifica finale;
    public static final String[] columnNames = {
        Messages.get("POSSTR"), Messages.get("PLAYERSTR"), Messages.get("CARSTR"), Messages.get("POINTSTR"),
        Messages.get("COUPSTR"), Messages.get("TIMESTR")
    };
    // La tabella di classifica finale;
    private JTable table = null;
    // Lo scrollbar permette di scrollare la tabella;
    private JScrollPane tableScroll = null;
    /**
     * Holds the same scroll pane that createTable returns and the constructor keeps as
     * tableScroll.
     */
    private JScrollPane scrollPane;
    // Il modello della tabella di classifica finale;
    private AbstractTableModel tableModel = null;
    // I dati della tabella di classifica finale;
    private Object[][] tableData = null;
    
    /**
     * The image must be loaded before createPodiumPanel, which fixes the panel size from its
     * dimensions. The layout stacks podium and table vertically, 5 pixels apart.
     */
    public PodiumPanel(final CircuitGame race) {
        this.race = race;
        this.loadPodiumImage();
        final JPanel podiumPanel = this.createPodiumPanel();
        this.tableScroll = this.createTable();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(podiumPanel);
        this.add(Box.createRigidArea(new Dimension(1, 5)));
        this.add(this.tableScroll);
    }
    
    public final void loadPodiumImage() {
        this.podiumImage = ImageLoader.loadImage("Resources/podium.gif");
    }
    
    private JPanel createPodiumPanel() {
        // The extra 20 pixels of height leave a band above the image, which paint draws at y 20;
        // fixing all four sizes keeps BoxLayout from stretching the panel.
        final Dimension size = new Dimension(this.podiumImage.getWidth(this), 20 + this.podiumImage.getHeight(this));
        final JPanel podiumPanel = new JPanel() {
            {
                this.setSize(size);
                this.setMaximumSize(size);
                this.setMinimumSize(size);
                this.setPreferredSize(size);
            }
            
            // Each repaint draws the whole podium again: the image first, then up to three cars.
            public final void paint(final Graphics g) {
                super.paint(g);
                if (PodiumPanel.getPodiumImage(PodiumPanel.this) != null) {
                    g.drawImage(PodiumPanel.getPodiumImage(PodiumPanel.this), 0, 20, this);
                }
                // Only as many places as there are cars are drawn, up to three.
                final int nUnits = PodiumPanel.getRace(PodiumPanel.this).allUnits.size();
                int maxCar = 3;
                if (maxCar > nUnits) {
                    maxCar = nUnits;
                }
                final AffineTransform pat = new AffineTransform();
                pat.setToIdentity();
                // The half-scale transform is set after the podium is drawn, so only the cars
                // shrink and their positions are in doubled units; for example, 130, 10 lands at
                // 65, 5 on the panel.
                pat.scale(0.5, 0.5);
                ((Graphics2D)g).transform(pat);
                for (int i = 0; i < maxCar; ++i) {
                    Car currCar = null;
                    // A linear search per place; a place that no car holds leaves its spot empty.
                    for (int j = 0; j < nUnits; ++j) {
                        final Car temp = (Car) PodiumPanel.getRace(PodiumPanel.this).allUnits.elementAt(j);
                        // finalPlace is the 1-based finishing place.
                        if (temp.finalPlace == i + 1) {
                            currCar = temp;
                            break;
                        }
                    }
                    if (currCar != null) {
                        int carPosX = 0;
                        int carPosY = 0;
                        // First place sits in the middle, second on the left and third on the
                        // right, all in scaled units.
                        if (i == 0) {
                            carPosX = 130;
                            carPosY = 10;
                        }
                        else if (i == 1) {
                            carPosX = 15;
                            carPosY = 50;
                        }
                        else if (i == 2) {
                            carPosX = 250;
                            carPosY = 70;
                        }
                        g.drawImage(currCar.scaledImage, carPosX, carPosY, this);
                    }
                }
            }
        };
        return podiumPanel;
    }
    
    /**
     * Rows follow finalPlace order from 1 to the number of units. Places with no matching car are
     * skipped, leaving trailing rows with all cells null.
     */
    private void fillTableData() {
        if (this.tableData != null) {
            this.tableData = null;
        }
        final int nUnits = this.race.allUnits.size();
        this.tableData = new Object[nUnits][PodiumPanel.columnNames.length];
        int carPos = 0;
        for (int i = 0; i < nUnits; ++i) {
            Car currCar = null;
            for (int j = 0; j < nUnits; ++j) {
                final Car temp = (Car) this.race.allUnits.elementAt(j);
                if (temp.finalPlace == i + 1) {
                    currCar = temp;
                    break;
                }
            }
            if (currCar != null) {
                final Player currPlayer = this.race.getCell(currCar.carIndex);
                // An Integer here makes getColumnClass report a numeric class for the position
                // column.
                this.tableData[carPos][0] = new Integer(currCar.finalPlace);
                this.tableData[carPos][1] = currPlayer.name;
                this.tableData[carPos][2] = currCar.icon;
                // The points column shows points and the coups column shows lapNumber.
                final String currPoints = "" + currCar.points;
                this.tableData[carPos][3] = currPoints;
                final String currCoups = "" + currCar.lapNumber;
                this.tableData[carPos][4] = currCoups;
                final String currTime = TimeFormatter.formatTime(currCar.totalActiveTime, true);
                this.tableData[carPos][5] = currTime;
                ++carPos;
            }
        }
    }
    
    private JScrollPane createTable() {
        this.fillTableData();
        // The model reads tableData through the accessor on every call, so it shows the array
        // fillTableData has just built.
        this.tableModel = new AbstractTableModel() {
            public final int getColumnCount() {
                return PodiumPanel.columnNames.length;
            }
            
            public final int getRowCount() {
                return PodiumPanel.getTableData(PodiumPanel.this).length;
            }
            
            public final Object getValueAt(final int row, final int col) {
                if (row < 0 || col < 0) {
                    return null;
                }
                return PodiumPanel.getTableData(PodiumPanel.this)[row][col];
            }
            
            public final String getColumnName(final int col) {
                return PodiumPanel.columnNames[col];
            }
            
            public final Class getColumnClass(final int col) {
                // A column's class is that of its value in row 0, for example Integer for the
                // position column.
                return this.getValueAt(0, col).getClass();
            }
            
            public final boolean isCellEditable(final int row, final int col) {
                return false;
            }
            
            public final void setValueAt(final Object value, final int row, final int col) {
                PodiumPanel.getTableData(PodiumPanel.this)[row][col] = value;
            }
        };
        this.table = new JTable(this.tableModel);
        this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final DefaultTableCellRenderer carRenderer = new DefaultTableCellRenderer() {
            // An ImageIcon shows as an icon with no text; any other value clears the icon and
            // shows as text, so a reused renderer never keeps a previous cell's icon.
            public final void setValue(final Object value) {
                if (value instanceof ImageIcon) {
                    this.setIcon((ImageIcon)value);
                }
                else {
                    this.setIcon(null);
                    super.setValue(value);
                }
            }
        };
        final DefaultTableCellRenderer centRenderer = new DefaultTableCellRenderer();
        centRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        // getColumn finds columns by identifier, which here is the header from getColumnName, so
        // each Messages key must give the same text as its columnNames entry.
        final TableColumn carColumn = this.table.getColumn(Messages.get("CARSTR"));
        carRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        carColumn.setCellRenderer(carRenderer);
        // Equal minimum and maximum widths fix this column at 60 pixels; the player column is the
        // only one left free to take the remaining width.
        carColumn.setMinWidth(60);
        carColumn.setMaxWidth(60);
        final TableColumn posColumn = this.table.getColumn(Messages.get("POSSTR"));
        posColumn.setCellRenderer(centRenderer);
        posColumn.setMinWidth(24);
        posColumn.setMaxWidth(24);
        final TableColumn pointsColumn = this.table.getColumn(Messages.get("POINTSTR"));
        pointsColumn.setCellRenderer(centRenderer);
        pointsColumn.setMinWidth(34);
        pointsColumn.setMaxWidth(34);
        final TableColumn coupsColumn = this.table.getColumn(Messages.get("COUPSTR"));
        coupsColumn.setCellRenderer(centRenderer);
        coupsColumn.setMinWidth(34);
        coupsColumn.setMaxWidth(34);
        final TableColumn timeColumn = this.table.getColumn(Messages.get("TIMESTR"));
        timeColumn.setCellRenderer(centRenderer);
        timeColumn.setMinWidth(74);
        timeColumn.setMaxWidth(74);
        // Rows 20 pixels high give room for the car icons in the car column.
        this.table.setRowHeight(20);
        this.scrollPane = new JScrollPane(this.table);
        return this.scrollPane;
    }
    
    /**
     * These static accessors let the anonymous painter and table model read private fields through
     * PodiumPanel.this.
     */
    public static final Image getPodiumImage(final PodiumPanel p) {
        return p.podiumImage;
    }
    
    public static final CircuitGame getRace(final PodiumPanel p) {
        return p.race;
    }
    
    public static final Object[][] getTableData(final PodiumPanel p) {
        return p.tableData;
    }
}
