/*
 * Moves a text component's caret to the end of its document after each insert or remove, so the
 * view follows new text; attribute changes do nothing.
 */
package unnamed;

import java.awt.Point;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/*
 * Fait defiler le composant texte jusqu'a la fin du document quand il change
 */
public final class AutoScrollListener implements DocumentListener
{
	//constructeur 
	public AutoScrollListener(JTextComponent component, boolean forceScroll)
	{
		textComponent = component;
		this.forceScroll = forceScroll;
	}

	public final void removeUpdate(DocumentEvent event)
	{
		scrollToEnd(event);
	}

	public final void insertUpdate(DocumentEvent event)
	{
		scrollToEnd(event);
	}

	public final void changedUpdate(DocumentEvent event)
	{
	}

	private void scrollToEnd(DocumentEvent event)
	{
		try
		{
			// Unless forced, it scrolls only when the offset shown at the left of the visible
			// area's bottom edge is at or past the edited offset, so a user reading earlier text
			// is not moved.
			if(forceScroll || textComponent.viewToModel(new Point(0, textComponent.getVisibleRect().height + textComponent.getVisibleRect().y)) >= event.getOffset()) {
				textComponent.setCaretPosition(textComponent.getDocument().getLength());
			}
		}
		catch(Exception e) { }
	}

	//attributs
	private JTextComponent textComponent = null;
	private boolean forceScroll;
}
