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
	public AutoScrollListener(JTextComponent jtextcomponent, boolean flag)
	{
		textComponent = null;
		textComponent = jtextcomponent;
		forceScroll = flag;
	}

	public final void removeUpdate(DocumentEvent documentevent)
	{
		scrollToEnd(documentevent);
	}

	public final void insertUpdate(DocumentEvent documentevent)
	{
		scrollToEnd(documentevent);
	}

	public final void changedUpdate(DocumentEvent documentevent)
	{
	}

	/**
	 * Moves the caret to the document end, either always when forceScroll is set or only when the
	 * model position at the bottom-left of the view is at or past the change offset.
	 */
	private void scrollToEnd(DocumentEvent documentevent)
	{
		// Any exception is swallowed, so a failing scroll never interrupts the document update.
		try
		{
			if(forceScroll || textComponent.viewToModel(new Point(0, textComponent.getVisibleRect().height + textComponent.getVisibleRect().y)) >= documentevent.getOffset()) {
				textComponent.setCaretPosition(textComponent.getDocument().getLength());
			}
		}
		catch(Exception e) { }
	}

	//attributs
	private JTextComponent textComponent = null;
	private boolean forceScroll;
}
