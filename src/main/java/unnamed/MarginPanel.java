package unnamed;

import java.awt.Insets;

import javax.swing.JPanel;

//------------------------------------------------------------------------------
// Just a specific JPanel to have a margin / padding
//------------------------------------------------------------------------------
public final class MarginPanel extends JPanel
{
	public Insets margin;

	public MarginPanel(Insets insets)
	{
		this.margin = insets;
	}

	/**
	 * Overriding this replaces the border's own insets, so layout reserves only this margin even
	 * with a titled border set.
	 */
	public final Insets getInsets()
	{
		return margin;
	}
}
