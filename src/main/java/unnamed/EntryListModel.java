package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;

/*
 * The list model of the lobby's player and server lists; GameBrowserDialog supplies the storage.
 */
public abstract class EntryListModel extends AbstractListModel
{
	public abstract void setItems(Vector items);
	public abstract void addItem(ListEntry entry);
}
