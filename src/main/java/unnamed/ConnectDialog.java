/*
 * Builds a modal login window that lets the user connect with a login and password, connect
 * anonymously as a spectator, or cancel. The constructor stacks four panels, and their factory
 * methods also store the fields, buttons, status label, message label and progress bar that later
 * calls use. Pressing Connect or Spectator disables both connect buttons and starts a worker
 * thread that asks RaceClient.instance to connect, then hands the returned Option to updateStatus.
 * When the Option's number is 1, the worker opens the internet game list and calls finishConnect,
 * which sets connected and disposes the dialog; otherwise both buttons are re-enabled so the user
 * can try again.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/** Dialog for connecting to the game server. */
final public class ConnectDialog extends JDialog implements ActionListener
{
	/**
	 * Created by createRememberPanel, starting selected when the constructor's rememberPass
	 * argument is true.
	 */
	public JCheckBox rememberPassword = null;

	/**
	 * All three buttons share this dialog as their listener, and actionPerformed tells them apart
	 * by comparing the event source by reference.
	 */
	private JButton  connectButton   = null;
	private JButton  spectatorButton = null;
	private JButton  cancelButton    = null;

	public JTextField     loginField    = null;
	public JPasswordField passwordField = null;

	public JLabel statusLabel  = null;
	public HtmlLabel messageLabel = null;

	public JProgressBar progressBar = null;

	/**
	 * Set only by finishConnect, just before dispose; it stays false after Cancel or a failed
	 * attempt.
	 */
	public boolean connected = false;

	/**
	 * Used for the dialog size and, plus 60, for the fixed width of the remember row.
	 */
	public int width  = 300;
	public int height = 230;

	public ConnectDialog(JFrame parentFrame, String defaultLogin,
		String defaultPass, boolean rememberPass)
	{
		// Passing true makes the dialog modal, so setVisible(true) blocks its caller until the
		// dialog is disposed.
		super(parentFrame, true);
		setTitle(Messages.getString("CONNECTIONSTR"));
		setSize(width, height);
		setResizable(false);
		// A null reference component centres the dialog on the screen rather than on the parent
		// frame.
		setLocationRelativeTo(null);

		JPanel container;
		
		// Each factory also assigns the matching component fields, so these calls must finish
		// before actionPerformed or updateStatus can run.
		JPanel loginPanel      = createLoginPanel(defaultLogin, defaultPass);
		JPanel rememberPanel   = createRememberPanel(rememberPass);
		JPanel statusPanel     = createStatusPanel();
		JPanel buttonPanel     = createButtonPanel();
		
		container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		container.setAlignmentX(0.5f);

		// BoxLayout ignores the BorderLayout constraint passed here; only the order of the add
		// calls sets the rows top to bottom, with 5-pixel spacers between them.
		container.add(loginPanel   , BorderLayout.CENTER);
		container.add(Box.createRigidArea(new Dimension(1, 5)));
		container.add(rememberPanel, BorderLayout.CENTER);
		container.add(Box.createRigidArea(new Dimension(1, 5)));
		container.add(statusPanel  , BorderLayout.CENTER);
		container.add(Box.createRigidArea(new Dimension(1, 5)));
		container.add(buttonPanel  , BorderLayout.CENTER);
		container.add(Box.createRigidArea(new Dimension(1, 5)));

		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(container, BorderLayout.CENTER);
	}

	/**
	 * Creates panel with input fields.
	 */
	private JPanel createLoginPanel(String defaultLogin, String defaultPass)
	{
		loginField = new JTextField(defaultLogin, 30);
		// Pressing Enter in either field reaches actionPerformed, but its branches match only the
		// three buttons, so such events change nothing.
		loginField.addActionListener(this);
		
		passwordField = new JPasswordField(defaultPass, 30);
		passwordField.addActionListener(this);
		
		JLabel loginLabel = new JLabel(Messages.getString("LOGINSTR") + ": ");
		loginLabel.setLabelFor(loginField);

		JLabel passLabel = new JLabel(Messages.getString("PASSWORDSTR") + ": ");
		passLabel.setLabelFor(passwordField);
		
		JPanel panel = new JPanel();
		
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);

        // Parallel arrays: entry i of labels pairs with entry i of textFields on the same grid
        // row.
        JLabel[]      labels      = {loginLabel, passLabel      };
        JTextField[]  textFields  = {loginField, passwordField  };
	
		layoutFields(labels, textFields, gridbag, panel);
		return panel;
	}

	/**
	 * Creates panel with password remember flag.
	 */
	private JPanel createRememberPanel(boolean rememberPass)
	{
		rememberPassword = new JCheckBox(Messages.getString("REMEMBERPASSSTR"));
		rememberPassword.setSelected(rememberPass);
	
		// Setting preferred, minimum and maximum to one size pins the checkbox at 360 by 20 pixels
		// while width is 300.
		Dimension dimension = new Dimension(width + 60, 20);
		rememberPassword.setPreferredSize(dimension);
		rememberPassword.setMinimumSize  (dimension);
		rememberPassword.setMaximumSize  (dimension);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(1f);
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(rememberPassword);
		panel.add(Box.createGlue());
		panel.setPreferredSize(dimension);

		return panel;
	}

	/**
	 * Creates panel with progress and status info.
	 */
	private JPanel createStatusPanel()
	{
		// A single space gives the label a line of height before any status text arrives.
		statusLabel = new JLabel(" ");
		statusLabel.setAlignmentX(0.5f);
		
		messageLabel = new HtmlLabel(" ");
		messageLabel.setAlignmentX(0.5f);
		
		// This class only switches the bar into and out of indeterminate mode; it sets no progress
		// value beyond this initial 0.
		progressBar = new JProgressBar(0, 100);
		progressBar.setAlignmentX(0.5f);
		progressBar.setValue(0);
		progressBar.setIndeterminate(false);

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
		messagePanel.setAlignmentX(0.5f);
		// Glue on both ends centres the message label horizontally within its row.
		messagePanel.add(Box.createGlue());
		messagePanel.add(Box.createRigidArea(new Dimension(5, 1)));		
		messagePanel.add(messageLabel, BorderLayout.CENTER);
		messagePanel.add(Box.createRigidArea(new Dimension(5, 1)));
		messagePanel.add(Box.createGlue());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(0.5f);

		panel.add(statusLabel, BorderLayout.CENTER);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));
		panel.add(messagePanel, BorderLayout.CENTER);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));
		return panel;
	}
	
	/**
	 * Creates panel with the dialog buttons.
	 */
	private JPanel createButtonPanel()
	{
		connectButton = new JButton(Messages.getString("CONNECTSTR"));
		connectButton.addActionListener(this);
		cancelButton = new JButton(Messages.getString("CANCELSTR"));
		cancelButton.addActionListener(this);
		spectatorButton = new JButton(Messages.getString("SPECTATORSTR"));
		spectatorButton.addActionListener(this);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(0.5f);

		panel.add(Box.createGlue());
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(connectButton);
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(spectatorButton);
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(cancelButton);
		panel.add(Box.createRigidArea(new Dimension(5, 1)));
		panel.add(Box.createGlue());

		return panel;
	}

	/**
	 * Lays the fields (labels and values) out for a panel.
	 */
	private void layoutFields(JLabel[] labels, JTextField[] fields,
		GridBagLayout gridbag, Container container)
	{
		// One constraints object serves every add; GridBagLayout copies the constraints when a
		// component is added, so later changes leave earlier components untouched.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;

		// Layout label-field pairs
		int length = labels.length;
		// The loop runs to labels.length, so fields needs at least as many entries or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < length; i++)
		{
			// RELATIVE makes the label the next-to-last cell of its row, and the REMAINDER below
			// makes the field the last, so each pair fills exactly one row.
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.fill      = GridBagConstraints.NONE;
			c.weightx   = 0.2;
			container.add(labels[i], c);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill      = GridBagConstraints.HORIZONTAL;
			// With weightx 0.9 against the label's 0.2, the field takes most of any extra width
			// and stretches across it.
			c.weightx   = 0.9;
			container.add(fields[i], c);
		}
	}

	/**
	 * Updates connection status.
	 * @param  result  Result of connection attempt.
	 */
	public final void updateStatus(Option result)
	{
		// An Option whose number is 1 counts as success; any other number is a failure, shown with
		// its name as the status and its value as the centred message.
		if (result.number == 1)
		{
			// Connection is successful.
			statusLabel.setText(Messages.getString ("CONNECTEDSTR"));
			messageLabel.setRawText(Messages.getString("OPENINGINTERNETGAMESTR"));
		}
		else
		{
			// Connection failed.
			statusLabel.setText(result.name);
			messageLabel.setCenteredText(result.value, true);
			// Re-enabling both buttons and stopping the indeterminate bar undoes what
			// actionPerformed set at the start of the attempt, so a retry is possible.
			connectButton.setEnabled(true);
			spectatorButton.setEnabled(true);
			progressBar.setIndeterminate(false);
		}
	}

	/**
	 * Marks the dialog as connected and closes it.
	 */
	public final void finishConnect()
	{
		connected = true;
		// Disposing ends the modal wait of whoever showed the dialog.
		dispose();
	}

	/**
	 * Event handler for the dialog.
	 */
	public final void actionPerformed(ActionEvent evt)
	{
		// The cast expects every source to be a JComponent; the only listeners registered here are
		// on buttons and text fields.
		final JComponent src = (JComponent)evt.getSource();
		if (src == connectButton)
		{
			// Disabling both connect buttons stops a second attempt until updateStatus reports
			// failure; Cancel stays enabled.
			connectButton.setEnabled(false);
			spectatorButton.setEnabled(false);
			statusLabel.setText(Messages.getString("CONNECTINGSTR"));
			messageLabel.setText(" ");
			progressBar.setIndeterminate(true);
			String typedLogin = loginField.getText();
			// Both values are read on the clicking thread before the worker starts, so the worker
			// uses what was typed at the moment of the click.
			String pass = new String(passwordField.getPassword());
			// Connecting on a separate thread lets actionPerformed return at once, so the dialog
			// keeps repainting the indeterminate bar.
			Thread ict = new Thread("ICT"){
				public String login = typedLogin;
				public String password = pass;
				// With useAnonymous false, this worker always takes the connect(login, password)
				// branch.
				public boolean useAnonymous = false;
				public final void run()
				{
					Option option;
					if (useAnonymous)
					{
						option = RaceClient.instance.connectAnonymous();
					}
					else
					{
						option = RaceClient.instance.connect(login, password);
					}
					updateStatus(option);
					// Only on success does the worker open the game list and close the dialog; on
					// failure the dialog stays open showing the message set by updateStatus.
					if (option.number == 1)
					{
						RaceClient.instance.showInternetGames();
						finishConnect();
					}
				}
			};
			ict.start();
		}
		else if (src == spectatorButton)
		{
			connectButton.setEnabled(false);
			spectatorButton.setEnabled(false);
			statusLabel.setText(Messages.getString("CONNECTINGSTR"));
			messageLabel.setText(" ");
			progressBar.setIndeterminate(true);
			// Same worker as the Connect branch, but with useAnonymous true, so connectAnonymous
			// is called and the null login and password are never read.
			Thread ict = new Thread("ICT"){
				public String login = null;
				public String password = null;
				public boolean useAnonymous = true;
				public final void run()
				{
					Option option;
					if (useAnonymous)
					{
						option = RaceClient.instance.connectAnonymous();
					}
					else
					{
						option = RaceClient.instance.connect(login, password);
					}
					updateStatus(option);
					if (option.number == 1)
					{
						RaceClient.instance.showInternetGames();
						finishConnect();
					}
				}
			};
			ict.start();
		}
		else if (src == cancelButton)
		{
			// Closes without setting connected, so it stays false.
			dispose();
		}
	}
}
