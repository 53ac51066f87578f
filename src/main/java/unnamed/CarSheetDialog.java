/*
 * Shows the car picked in the shared race state inside a modeless dialog, through a RacePanel that
 * updateContents builds once. tick does nothing until updateContents has run; after that it pushes
 * a new car to the panel only when the selection key changes and the selected cell's selected
 * field is 0.
 */
package unnamed;

import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * View that displays user selected player car.
 */
public final class CarSheetDialog extends JDialog
{
	private CircuitGame raceState = null;
	private RacePanel carPanel = null;
	private JFrame parentFrame = null;
	private int lastStateKey = 0;
	private boolean ready = false;

	public CarSheetDialog(JFrame frame, CircuitGame state)
	{
		super(frame, false);
		this.setSize(426, 274);
		this.setTitle(Messages.getString("CARSHEETSTR"));
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.parentFrame = frame;
		this.raceState = state;
		// The parent frame must be a RaceClient, or this cast throws ClassCastException.
		this.addKeyListener((RaceClient) this.parentFrame);
	}

	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
		if (this.carPanel != null)
		{
			this.carPanel.requestRepaint();
			this.carPanel.handleModelEvent();
		}
	}

	public final void tick()
	{
		if (!this.ready)
		{
			return;
		}
		// Example: selectedCell 3 and selectedIndex 1 give key 7; a negative key is ignored below.
		int newStateKey = 2 * this.raceState.selectedCell + this.raceState.selectedIndex;
		if ((this.lastStateKey != newStateKey) && newStateKey >= 0)
		{
			this.lastStateKey = newStateKey;
			Player cell = this.raceState.getSelectedCell();
			if (cell.selected == 0)
			{
				carPanel.setSelectedCar(this.raceState.getSelectedUnit());
			}
			repaint();
		}
		else if (carPanel != null)
		{
			this.carPanel.handleModelEvent();
		}
	}

	/**
	 * Use repaint if view desynchronized.
	 */
	public final void updateStats()
	{
		repaint();
	}

	/**
	 * Can be called to set up dialog if not done.
	 */
	public final void updateContents()
	{
		if (this.raceState == null)
		{
			return;
		}
		// Built only on the first call, so later calls reuse the same panel and listeners.
		if (this.carPanel == null)
		{
			carPanel = new RacePanel(this.parentFrame, this.raceState);
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(carPanel);
			panel.addMouseListener(carPanel);
			panel.addMouseMotionListener(carPanel);
			getContentPane().add(panel);
		}
		// Storing the key here stops the next tick from pushing the same car again.
		this.lastStateKey = 2 * this.raceState.selectedCell + this.raceState.selectedIndex;
		if (this.lastStateKey >= 0)
		{
			carPanel.setSelectedCar(this.raceState.getSelectedUnit());
		}
		this.ready = true;
	}
}
