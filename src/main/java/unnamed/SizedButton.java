/*
 * JButton whose minimum, maximum and preferred sizes are all fixed to one given Dimension, so
 * BoxLayout neither stretches nor shrinks it. It shows text or an icon and can register an
 * ActionListener.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

public final class SizedButton extends JButton
{
	public SizedButton(Icon icon, Dimension size, ActionListener listener)
	{
		super(icon);

		// Callers with a null layout size the button from getPreferredSize, which then returns
		// this Dimension.
		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);

		addActionListener(listener);
	}

	public SizedButton(Icon icon, Dimension size)
	{
		super(icon);

		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);
	}

	public SizedButton(String text, Dimension size, ActionListener listener)
	{
		super(text);

		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);

		addActionListener(listener);
	}

	public SizedButton(String text, Dimension size)
	{
		super(text);

		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);
	}
}
