/*
 * Renders each list row as an icon, found by matching the row's string against the descriptions of
 * the icons in a shared Vector, and shows the text "Absent" when none matches. The same label
 * instance is returned for every row and is recolored for selection each time.
 */
package unnamed;

import java.awt.Component;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class IconListRenderer extends JLabel implements ListCellRenderer
{
	//constructeur
	public IconListRenderer(Vector icons)
	{
		this.icons = icons;
		// JLabel is transparent by default; without opaque the selection background set below
		// would not be painted.
		setOpaque(true);
		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);
	}

	//une ligne du menu
	public final Component getListCellRendererComponent(JList jlist, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		String ligne = (String)value;
		ImageIcon icone = null;
		if(isSelected)
		{
			setBackground(jlist.getSelectionBackground());
			setForeground(jlist.getSelectionForeground());
		} else
		{
			setBackground(jlist.getBackground());
			setForeground(jlist.getForeground());
		}
		if(icons != null && ligne != null) {
			for(int j = 0; j < icons.size(); j++)
			{
				ImageIcon icon = (ImageIcon)icons.elementAt(j);
				if(ligne.compareTo(icon.getDescription()) == 0)
				{
					icone = icon;
					break;
				}
			}

		}
		// The label serves every row, so each row sets both its icon and its text.
		setIcon(icone);
		if(icone == null) {
			setText("Absent");
		} else {
			setText(null);
		}
		return this;
	}

	//attributs
	public Vector icons = null;
}
