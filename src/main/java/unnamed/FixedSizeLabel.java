/*
 * A text label whose minimum, preferred and maximum sizes all equal the given size, so layouts
 * neither grow nor shrink it.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JLabel;

/*
 * A label with a fixed size.
 */
public final class FixedSizeLabel extends JLabel
{
    public FixedSizeLabel(String label, Dimension size)
    {
        super(label);

        setMaximumSize(size);
        setMinimumSize(size);
        setPreferredSize(size);
    }
}
