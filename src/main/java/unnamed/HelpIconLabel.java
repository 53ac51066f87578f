/*
 * Labels text with a help icon, loaded once from a relative path and shared by every instance.
 */
package unnamed;

import javax.swing.ImageIcon;

/** Help icon label. */
public final class HelpIconLabel extends HtmlLabel
{
	private static ImageIcon icon = null;
	
	public HelpIconLabel(String text)
	{
		super(text);
		
		if (icon == null) icon = new ImageIcon("Resources/helpIcon.gif", text);
		setIcon(icon);
	}
}
