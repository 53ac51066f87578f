/*
 * Shows a non-modal window of four tabs built from one CircuitGame: car podium, player standings,
 * qualifying table, and a replay panel driven by the race's timer task. When the parent frame has
 * no current internet game, a row with restart and return-to-menu buttons is added below the tabs.
 * Clicks on those buttons go to actionPerformed, which hands them to RaceClient.instance.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Non-modal window which contains the race result tabs. */
public final class RaceResultsDialog extends JDialog implements ActionListener
{
	// Replay panel
	public PlaybackPanel replayPanel = null;

	// Buttons
	private JButton restartButton;
	private JButton menuButton;

	/**
	 * The parent must be a RaceClient, because the constructor casts it to read currentGame; any
	 * other JFrame throws ClassCastException.
	 */
	public RaceResultsDialog(JFrame parent, CircuitGame race)
	{
		// Passing false makes the dialog non-modal, so the caller and the main window keep running
		// while it is visible.
		super(parent, false);
		setSize(420, 324);
		setTitle(Messages.getString("RACERESSTR"));
		setResizable(false);
		setLocationRelativeTo(null);
		// Closing only hides the window, keeping its tabs and replay panel for a later setVisible.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// Tabs with race results
		JTabbedPane tabs = new JTabbedPane();
		
		// Car standings panel
		PodiumPanel carPodiumPanel = new PodiumPanel(race);
		tabs.addTab(Messages.getString("CARPODIUMSTR"), carPodiumPanel);
		
		// Player standings panel
		RaceStandingsPanel playerStandingsPanel = new RaceStandingsPanel(race);
		tabs.addTab(Messages.getString("PLAYERPODIUMSTR"), playerStandingsPanel);

		// Qualification panel
		QualifyingTablePanel qualifyingPanel = new QualifyingTablePanel(race);
		tabs.addTab(Messages.getString("QUALIFSTR"), qualifyingPanel);
			
		// Playback panel
		replayPanel = new PlaybackPanel(race.timerTask);
		tabs.addTab(Messages.getString("REPLAYSTR"), replayPanel);

		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		pane.add(tabs);
		
		// Show button panel if we're not in Internet Game
		if (((RaceClient)parent).currentGame == null)
		{
			// When this block is skipped, restartButton and menuButton stay null, so
			// actionPerformed never matches them.
			JPanel buttonPanel = createButtonPanel();
			pane.add(Box.createRigidArea(new Dimension(1, 5)));
			pane.add(buttonPanel);
			pane.add(Box.createRigidArea(new Dimension(1, 5)));
		}
	}

	/**
	 * Creates button panel for bottom of the screen.
	 */
	private JPanel createButtonPanel()
	{
		restartButton = new JButton(Messages.getString("RESTARTRACESTR"));
		restartButton.addActionListener(this);
		
		menuButton = new JButton(Messages.getString("RETURNMENUSTR"));
		menuButton.addActionListener(this);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(0.5f);

		panel.add(Box.createGlue());
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(restartButton);
		// A 50-pixel gap separates the two buttons, against 5-pixel margins at the ends, and the
		// glue centres the group.
		panel.add(Box.createRigidArea(new Dimension(50, 1)));
		panel.add(menuButton);
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(Box.createGlue());

		return panel;
	}

	/**
	 * Event handler for the dialog.
	 */
	public final void actionPerformed(ActionEvent evt)
	{
		final JComponent src = (JComponent)evt.getSource();

		// The source is compared by reference with the two buttons, the only components that
		// register this listener.
		if (src == menuButton)
		{
			// Stop current session
			RaceClient.instance.stopSession(true);
		}
		else if(src == restartButton)
		{
			// Start new single race
			RaceClient.instance.startSingleRaceOptions();
		}
	}
}
