/*
 * Shows a modal dialog with a message and a moving progress bar while
 * RaceClient.instance.handleCommand runs the given command ID and arguments on a background
 * thread. The thread starts when the window opens. When the command returns, onFinished stores its
 * Option in result and disposes the dialog, so the caller's modal show() returns and the caller
 * can read result. Both constructors only choose the owner before calling buildDialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/*
 * A Moodal Dialog in which a Moving Progress bar indicates a long operation is ongoing.
 */
public final class ProgressDialog extends JDialog
{
	public JLabel messageLabel = null;
	public JProgressBar progressBar = null;
	/**
	 * Null until onFinished runs, and still null afterwards if handleCommand returned null.
	 */
	public Option result = null;
	
	public int width = 300;
	public int height = 100;
	
	public ProgressDialog(JFrame frame,String message, String title, int commandId, Object[] args)
	{
		super(frame,true);
		buildDialog(message,title, commandId, args);
	}

	public ProgressDialog(JDialog dialog,String message, String title, int commandId, Object[] args)
	{
		super(dialog,true);
		buildDialog(message,title, commandId, args);
	}
	
	public final void buildDialog(String message,String title, final int commandId, final Object[] args)
	{
        setTitle(title);

        setSize(width,height);
        setResizable(false);
        setLocationRelativeTo(null);

        JPanel progressPanel = buildPanel(message);

        JPanel globalPanel = new JPanel();
        globalPanel.setLayout(new BoxLayout(globalPanel, BoxLayout.Y_AXIS));
        globalPanel.setAlignmentX(0.5f);

        // BoxLayout ignores the BorderLayout.CENTER constraint; only the order of the adds sets
        // position.
        globalPanel.add(progressPanel,BorderLayout.CENTER);
        globalPanel.add(Box.createRigidArea(new Dimension(1,5)));

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(globalPanel, BorderLayout.CENTER);

        // buildPanel left the bar determinate at 0; this switches it to the moving style, so it
        // must come after buildPanel has created progressBar.
        progressBar.setIndeterminate(true);
        
        // Runs the command in the background and closes the dialog when done.
        final Thread t = new Thread("IMWT") {
        	public int optionNumber = commandId;
        	public Object[] optionArgs = args;
        	
        	public final void run()
        	{
                // handleCommand runs off the Swing event thread, keeping the dialog responsive;
                // onFinished is called from this thread too.
                Option result = RaceClient.instance.handleCommand(optionNumber, optionArgs);
                onFinished(result);
        	}
        };
        
        // Started once the dialog is open: a dispose() before or during the caller's modal show()
        // would leave that show() waiting for good.
        addWindowListener(new WindowAdapter() {
        	public void windowOpened(WindowEvent e)
        	{
        		t.start();
        	}
        });
	}
	
    private JPanel buildPanel(String message)
    {
    	messageLabel = new JLabel(message);
    	messageLabel.setAlignmentX(0.5f);
    	
    	progressBar = new JProgressBar(0,100);
    	progressBar.setAlignmentX(0.5f);
    	progressBar.setValue(0);
    	progressBar.setIndeterminate(false);
    	
        // Pack into a panel.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(0.5f);
        panel.add(messageLabel,BorderLayout.CENTER);
    	panel.add(Box.createRigidArea(new Dimension(1,5)));
        panel.add(progressBar,BorderLayout.CENTER);
    	panel.add(Box.createRigidArea(new Dimension(1,5)));

        return(panel);
    }    

    public final void onFinished(Option result)
    {
        // result is set before dispose, so it is already in place when the caller's show()
        // returns.
        this.result=result;
        dispose();
    }
	
}
