package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** the dialog that will hold the chronometres of the game, this one won't be
 * modal, it will need frame reference to handle text key events (the less focus
 * this window gets, the best!)
 */
public final class ChronoDialog extends JDialog {
	/** the components to hold values */
	public JLabel timeValue;
	public JLabel coupsValue;
	public JLabel penaltiesValue;
	public JLabel finalValue;
	
	/** time of the last refresh, used to refresh at most once per second */
	private long lastUpdate = 0L;
	
	
	// the constructor, builds a non modal dialog
	public ChronoDialog (Frame parent) {
		// Non-modal, so the game window keeps running while the dialog is shown. The parent must
		// be a RaceClient, because it is cast and added as this dialog's key listener.
		super(parent, false);
	    
		// Fixed 140x100 size and not resizable, so the labels must fit that space.
		this.setSize(140,100);
		this.setTitle(Messages.getString("CHRONOSTR"));
		this.setResizable(false);
		// The window's close button is ignored. Only code can hide this dialog.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		// create the panels
		JPanel timePanel = createTimePanel();
		JPanel coupsPanel = createCoupsPanel();
		JPanel stopPanel = createFinalPanel();
		
		// organize all those stuff
		Container cp = this.getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		
		cp.add(Box.createRigidArea(new Dimension(1, 5)));
		cp.add(timePanel);
		cp.add(Box.createRigidArea(new Dimension(1, 5)));
		cp.add(coupsPanel);
		cp.add(Box.createRigidArea(new Dimension(1, 2)));
		cp.add(stopPanel);
		cp.add(Box.createRigidArea(new Dimension(1, 5)));
		
		// try to let the key go direct to frame
		this.addKeyListener((RaceClient)parent);
	}
	
	/** generic layout */
	
	private JPanel createTimePanel ()
	{
		JLabel message = new JLabel(Messages.getString("TIMESTR"));
		// Starts at a zero time until the first refreshStats updates it.
		timeValue = new JLabel (TimeFormatter.formatTime(0L, true));
		
		JPanel temPanel = new JPanel();
		temPanel.setLayout(new BoxLayout(temPanel, BoxLayout.X_AXIS));
		temPanel.add(Box.createGlue());
		temPanel.add(message);
		temPanel.add(Box.createRigidArea(new Dimension(3, 1)));
		temPanel.add(timeValue);
		temPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		temPanel.add(Box.createGlue());
		
		return temPanel;
	}
	
	private JPanel createCoupsPanel ()
	{
		JLabel message = new JLabel(Messages.getString("COUPSTR")+" :");
		coupsValue = new JLabel ("0");
		
		JLabel penaltiesMessage = new JLabel(Messages.getString("PENALTIESSTR")+" :");
		penaltiesValue = new JLabel ("0");
		
		JPanel temPanel = new JPanel();
		temPanel.setLayout(new BoxLayout(temPanel, BoxLayout.X_AXIS));
		temPanel.add(Box.createGlue());
		temPanel.add(message);
		temPanel.add(Box.createRigidArea(new Dimension(2, 1)));
		temPanel.add(coupsValue);
		temPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		temPanel.add(penaltiesMessage);
		temPanel.add(Box.createRigidArea(new Dimension(2, 1)));
		temPanel.add(penaltiesValue);
		temPanel.add(Box.createRigidArea(new Dimension(2, 1)));
		temPanel.add(Box.createGlue());
		
		return temPanel;
	}
	
	private JPanel createFinalPanel ()
	{
		JLabel message = new JLabel(Messages.getString("FINALSTR")+" :");
		finalValue = new JLabel("0");
		
		JPanel temPanel = new JPanel();
		temPanel.setLayout(new BoxLayout(temPanel, BoxLayout.X_AXIS));
		temPanel.add(Box.createGlue());
		temPanel.add(message);
		temPanel.add(Box.createRigidArea(new Dimension(2, 1)));
		temPanel.add(finalValue);
		temPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		temPanel.add(Box.createGlue());
		
		return temPanel;
	}

	/* Refreshes the time, laps, penalties and final score of the given car */
	public final void refreshStats (Car myCar)
	{
		// refresh at most once per second, once the car has started
		long currentTime;
		// The && stops early, so currentTime is read, and lastUpdate changed, only once lapCount >
		// 0. Because lastUpdate starts at 0, the first such call refreshes immediately. After
		// that, calls less than 1000 ms apart are ignored.
		if ((myCar.lapCount > 0) && ((currentTime = System.currentTimeMillis()) - lastUpdate > 1000))
		{
            lastUpdate = currentTime;
        
        	// Measured from myCar.lastTickTime, not from the last refresh.
        	long elapsedTime = currentTime - myCar.lastTickTime;
			// the final score adds the laps, the penalties and the elapsed
        	// minutes, capped at 100
        	int taken = (int)TimeFormatter.toMinutes(elapsedTime);
            if (taken > 100) taken = 100;
            // For example, lapNumber 12, extraTime 3 and 7 minutes give 22. With 150 minutes,
            // taken is capped to 100 and the score is 115.
            int finalScore = myCar.lapNumber + myCar.extraTime + taken;
            
            timeValue.setText(TimeFormatter.formatTime(elapsedTime, true));
            coupsValue.setText(""+myCar.lapNumber);
            penaltiesValue.setText(""+myCar.extraTime);
            finalValue.setText(""+finalScore);
	    }
	}
}
