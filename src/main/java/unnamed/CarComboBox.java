/*
 * Combo box over the given items, fixed at size d as its minimum, preferred and maximum size.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JComboBox;

final public class CarComboBox extends JComboBox  {

	public CarComboBox ( final Object[] items, Dimension d ) {

	  super( items );
	  setMaximumSize(d);
	  setMinimumSize(d);
	  setPreferredSize(d);

	}
}
