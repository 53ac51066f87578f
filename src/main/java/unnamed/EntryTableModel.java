/*
 * Adapts a Vector of IndexedStore rows to a Swing table. Each row object supplies and stores its
 * own cell values by column index, and the column count and headers come from the name array given
 * at construction. setRows swaps the whole contents and fires one full data-changed event.
 * setValueAt writes a single cell and fires an update for that cell only.
 */
package unnamed;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public final class EntryTableModel extends AbstractTableModel {

    private String columnNames[] = null;
    /**
     * Public because GameBrowserDialog's game cell renderer reads rows directly by row index; new
     * contents should come through setRows so that listeners are notified.
     */
    public Vector rows;

    private void notifyChanged() {
        fireTableDataChanged();
    }

    public final void setRows(Vector vector) {
        rows.removeAllElements();
        rows.addAll(vector);
        notifyChanged();
    }

    public final int getColumnCount() {
        return columnNames.length;
    }

    public final int getRowCount() {
        return rows.size();
    }

    public final String getColumnName(int i) {
        return columnNames[i];
    }

    public final Object getValueAt(int row, int col) {
        IndexedStore store;
        store = (IndexedStore) rows.elementAt(row);
        return store.getValue(col);
    }

    public final Class getColumnClass(int col) {
        return String.class;
    }

    public final void setValueAt(Object value, int row, int col) {
        IndexedStore store;
        store = (IndexedStore) rows.elementAt(row);
        store.setValue(value, col);
        fireTableCellUpdated(row, col);
    }

    public EntryTableModel(GameBrowserDialog dialog, String columnNames[]) {
        rows = new Vector();
        this.columnNames = columnNames;
    }

}
