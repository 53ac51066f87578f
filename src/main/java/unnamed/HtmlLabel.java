/*
 * Shows text wrapped in an html tag and a font style naming a sans-serif family. The constructor
 * and setText add that wrapper, setCenteredText also adds center tags when asked, and setRawText
 * passes the text through unchanged.
 */
package unnamed;

import javax.swing.JLabel;

/*
 * Advanced Text Like a text in an HTML page.
 */
public class HtmlLabel extends JLabel
{
	public HtmlLabel(String text)
	{
		super("<html><font style=\"font-family:Arial, Helvetica, sans-serif \">"+text+"</font></html>");
	}
	
	public final void setText(String text)
	{
		super.setText("<html><font style=\"font-family:Arial, Helvetica, sans-serif \">"+text+"</font></html>");
	}
	
	public final void setRawText(String text)
	{
		// Raw text gets the font style only if it carries its own html.
		super.setText(text);
	}

	public final void setCenteredText(String text, boolean centered)
	{
		if (centered)
			super.setText("<html><font style=\"font-family:Arial, Helvetica, sans-serif \"><center>"+text+"</center></font></html>");
		else
			super.setText("<html><font style=\"font-family:Arial, Helvetica, sans-serif \">"+text+"</font></html>");
	}
	
}
