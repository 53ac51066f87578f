/*
 * Builds a modal two-tab options dialog that shows the settings held by the RaceClient parent
 * frame and by static fields of RaceClient, ConnectionListener and NetworkSession, and writes them
 * back when Ok is pressed. The constructor calls the create*Panel methods, and each one builds a
 * row of widgets and also stores its controls in public fields, so those fields are set only once
 * construction finishes. Look and feel and language choices take effect at once in
 * actionPerformed, while the other settings are copied only by onOk. The proxy check boxes enable
 * and disable the proxy fields when the tab is built and again on each click.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * The dialog is its own ActionListener for the look and feel buttons, the info placement buttons,
 * the language combo and both proxy check boxes; actionPerformed tells them apart by comparing the
 * event source with the stored fields.
 */
public final class OptionsDialog extends JDialog implements ActionListener {
	/** constants for look and feel choice */ 
	public static  String metalName 		= "Metal";
	/**
	 * Each button's action command is one of these class names. actionPerformed hands it to
	 * setLookAndFeel and stores it in RaceClient.lookAndFeel.
	 */
	public static  String metalClassName 	= "javax.swing.plaf.metal.MetalLookAndFeel";
	public static  String motifName 		= "Motif";
	/**
	 * Each class name is loaded by reflection in isLookAndFeelSupported; if it cannot be loaded on
	 * the running JRE, its button stays disabled.
	 */
	public static  String motifClassName 	= "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
	public static  String windowsName 		= "Windows";
	public static  String windowsClassName 	= "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	public static  String macName 			= "Mac";
	public static  String macClassName		= "com.sun.java.swing.plaf.mac.MacLookAndFeel";
		
	/** the look and feel radio buttons */
	public JRadioButton metalButton;
	public JRadioButton motifButton;
	public JRadioButton windowsButton;
	public JRadioButton macButton;
	
	/** the info placement radio buttons */
	public JRadioButton undermouseButton;
	public JRadioButton leftTopButton;
	
	/** combo to display languages */
	public JComboBox languageCombo = null;
	
	/** text fields to display and allow user to change the ports */
	public JFormattedTextField gamePortField = null;
	public JFormattedTextField chatPortField = null;
	
	/** text fields for setting up the proxy information */
	public JTextField proxyHostField = null;
	/**
	 * Port fields use an integer NumberFormat, so once an edit is committed getValue returns a
	 * Number, which onOk casts and narrows with intValue.
	 */
	public JFormattedTextField proxyPortField = null;
	public JCheckBox spaceToValidateCheck = null;
	public JCheckBox centerOnCarCheck = null;
	public JCheckBox midPiconCheck = null;
	public JCheckBox useProxyCheck= null;
	public JCheckBox useProxyIdentCheck= null;
	public JCheckBox playSoundCheck= null;
	public JCheckBox fdcUnderMouseCheck= null;
	
	public JTextField proxyLoginField = null;
	/**
	 * The password field hands back a char array from getPassword, which onOk turns into a String
	 * before storing it on the parent.
	 */
	public JPasswordField proxyPassField = null;
	
	/** some padding stuff */ 
	public static final Dimension smallGap   	= new Dimension(10, 1);
	public static final Dimension bigGap     	= new Dimension(1, 20);
	public static final Dimension verticalGap   = new Dimension(1, 7);
	public static final Dimension littleGap     = new Dimension(1, 4);
	public static final Insets 	insets			= new Insets(5, 10, 0, 10);
	
	/** the main frame, kept to read and write its settings */
	private JFrame mainFrame = null;

	
	/** build the dialog, but do not show */
	public OptionsDialog (JFrame parent) {
		// Modal, so a setVisible(true) call blocks the caller until onOk or onCancel hides the
		// dialog.
		super(parent, "Options", true);
		
		// Must be set before the panels are built, because every create*Panel method casts it to
		// RaceClient to read the current settings; a parent of any other type makes that cast
		// throw ClassCastException.
		mainFrame = parent;
		
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		
		JTabbedPane pane = new JTabbedPane();
		JPanel genPanel = createGeneralPanel();
		JPanel netPanel = createNetworkPanel();
		
		pane.addTab("General", null, genPanel);
		pane.addTab("Reseau", null, netPanel);
		
		// create the cancel and Ok button and lay them on a panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton(Messages.getString("CANCELSTR"));
		cancelButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttonPanel.add(cancelButton);
		JButton okButton = new JButton(Messages.getString("OKSTR"));
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		buttonPanel.add(okButton);
		// Pressing Enter in the dialog runs onOk through the Ok button, unless the focused
		// component uses the key itself.
		getRootPane().setDefaultButton(okButton);		
		
		// lays the tabbed pane and the buttons on a big panel
		content.add(pane, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(content);
		// pack gives the dialog its preferred size, and it has to run before centerOnScreen, which
		// reads getSize to work out the position.
		pack();
		
		centerOnScreen();
	}
	
	/**
	 * The rows are created in one order but stacked in the add order below, each one followed by a
	 * 7-pixel vertical gap.
	 */
	public final JPanel createGeneralPanel() {
		JPanel thePanel = new JPanel();
		thePanel.setLayout(new BoxLayout(thePanel, BoxLayout.Y_AXIS));
		
		JPanel lookPanel = createLookAndFeelPanel();
		JPanel langPanel = createLanguagePanel();
		JPanel spacePanel = createSpaceToValidatePanel();
		JPanel sndPanel = createPlaySoundPanel();
		JPanel fdcPanel = createFdcPanel();
		JPanel centerPanel = createCenterCarPanel();
		JPanel piconPanel = createMidPiconPanel();
		JPanel placementPanel = createInfoPlacementPanel();

		thePanel.add(lookPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
		thePanel.add(langPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(spacePanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(centerPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(piconPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(placementPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(sndPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        thePanel.add(fdcPanel);
        thePanel.add(Box.createRigidArea(verticalGap));
        
		return thePanel;
	}
	
	/** build the spaceToValidate choice bar */
	public final JPanel createSpaceToValidatePanel ()
	{
		spaceToValidateCheck = new JCheckBox(Messages.getString("SPACETOVALIDATESTR"));
		// The box starts from the parent's current value, and the value is written back only in
		// onOk, so Cancel leaves the parent unchanged; the other check box rows follow the same
		// rule.
		spaceToValidateCheck.setSelected((((RaceClient)mainFrame).confirmGearWithSpace));

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (OptionsDialog.smallGap));
		result.add (spaceToValidateCheck);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		
		return result;
	}

	/** build the play sound choice bar */
	public final JPanel createPlaySoundPanel ()
	{
		playSoundCheck = new JCheckBox(Messages.getString("PLAYSOUNDSTR"));
		playSoundCheck.setSelected ((((RaceClient)mainFrame).soundOn));

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (OptionsDialog.smallGap));
		result.add (playSoundCheck);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		
		return result;
	}

	/** build the fdc under mouse choice bar */
	public final JPanel createFdcPanel ()
	{
		fdcUnderMouseCheck = new JCheckBox(Messages.getString("DISPLAYFDCUNDERMOUSESTR"));
		fdcUnderMouseCheck.setSelected ((((RaceClient)mainFrame).carCardUnderMouse));

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (OptionsDialog.smallGap));
		result.add (fdcUnderMouseCheck);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		
		return result;
	}

	/** build the center on car choice bar */
	public final JPanel createCenterCarPanel ()
	{
		centerOnCarCheck = new JCheckBox(Messages.getString("CENTERONCARSTR"));
		centerOnCarCheck.setSelected ((((RaceClient)mainFrame).followCar));

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (OptionsDialog.smallGap));
		result.add (centerOnCarCheck);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		
		return result;
	}

	/** build the display micro pictures choice bar */
	public final JPanel createMidPiconPanel ()
	{
		midPiconCheck = new JCheckBox(Messages.getString("DISPLAYMNIPICONSTR"));
		midPiconCheck.setSelected ((((RaceClient)mainFrame).toolbarEnabled));

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (OptionsDialog.smallGap));
		result.add (midPiconCheck);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		
		return result;
	}

	/** build the info placement choice bar */
	public final JPanel createInfoPlacementPanel ()
	{
		undermouseButton = new JRadioButton(Messages.getString("UNDERMOUSEINFOSTR"));
		// actionPerformed has no branch matching these two buttons, so clicking one changes
		// nothing until onOk reads undermouseButton.isSelected().
		undermouseButton.addActionListener(this);
		// Only a default. The test on infoUnderMouse below decides the final selection, and the
		// ButtonGroup keeps exactly one of the two buttons on.
		undermouseButton.setSelected(true);
		leftTopButton = new JRadioButton(Messages.getString("LEFTTOPINFOSTR"));
		leftTopButton.setMnemonic('a');
		leftTopButton.addActionListener(this);
		ButtonGroup group = new ButtonGroup();
		group.add(undermouseButton);
		group.add(leftTopButton);
		
		// The parent's infoUnderMouse flag picks the button: true keeps undermouseButton on, false
		// moves the selection to leftTopButton.
		if (((RaceClient)mainFrame).infoUnderMouse)
		{
			leftTopButton.setSelected(false);
			undermouseButton.setSelected(true);
		}
		else
		{
			undermouseButton.setSelected(false);
			leftTopButton.setSelected(true);
		}
		
		JLabel label = new JLabel(Messages.getString("SELECTINFOSTR"));
		
		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (new Dimension (3, 1)));
		result.add(label);
		result.add (Box.createRigidArea (new Dimension (3, 1)));
		result.add (undermouseButton);
		result.add (Box.createRigidArea (new Dimension (3, 1)));
		result.add (leftTopButton);
		result.add (Box.createRigidArea (new Dimension (3, 1)));
		
		return result;
	}
	/**
	 * Builds the look and feel row with four exclusive radio buttons; each one carries its class
	 * name as action command and is enabled only when isLookAndFeelSupported accepts that class.
	 */
	public final JPanel createLookAndFeelPanel ()
	{	
		/* Creates the radio buttons */
		metalButton = new JRadioButton(metalName);
		metalButton.setMnemonic('m');
		metalButton.setActionCommand(metalClassName);
		metalButton.setEnabled(isLookAndFeelSupported(metalClassName));


		motifButton = new JRadioButton(motifName);
		motifButton.setMnemonic('o');
		motifButton.setActionCommand(motifClassName);
		motifButton.setEnabled(isLookAndFeelSupported(motifClassName));

		windowsButton = new JRadioButton(windowsName);
		windowsButton.setMnemonic('w');
		windowsButton.setActionCommand(windowsClassName);
		windowsButton.setEnabled(isLookAndFeelSupported(windowsClassName));

		macButton = new JRadioButton(macName);
		macButton.setMnemonic('a');
		macButton.setActionCommand(macClassName);
		macButton.setEnabled(isLookAndFeelSupported(macClassName));
		
		/* Encodes a mutually exclusive relationship among the radio buttons */
		ButtonGroup group = new ButtonGroup();
		group.add(metalButton);
		group.add(motifButton);
		group.add(windowsButton);
		group.add(macButton);
		
		// if no look and feel was stored, use default
		if (RaceClient.lookAndFeel.indexOf("None") == 0)
		{
			// A stored value starting with "None" is replaced by the class name of the look and
			// feel now installed in UIManager, so the tests below can find a match; this write to
			// RaceClient.lookAndFeel stays even if the dialog is cancelled.
			RaceClient.lookAndFeel = UIManager.getLookAndFeel().getClass().getName();
		}

		/* Initially selects the radio button of the stored look and feel */
		if (RaceClient.lookAndFeel.indexOf(metalName) >= 0) 
		{
			// Matching looks for the display name inside the stored class name, testing Metal,
			// Windows, Motif, then Mac; for example "javax.swing.plaf.metal.MetalLookAndFeel"
			// contains "Metal" and selects metalButton, and if no name matches, no button is
			// selected.
			metalButton.setSelected(true);
		}
		else if (RaceClient.lookAndFeel.indexOf(windowsName) >= 0) windowsButton.setSelected(true);
		else if (RaceClient.lookAndFeel.indexOf(motifName) >= 0) motifButton.setSelected(true);
		else if (RaceClient.lookAndFeel.indexOf(macName) >= 0) macButton.setSelected(true);

		/* Registers a listener for the radio buttons */
		metalButton.addActionListener(this);
		motifButton.addActionListener(this);
		windowsButton.addActionListener(this);
		macButton.addActionListener(this);
		
		/* Layouts the look and feel panel */
		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (smallGap));
		result.add(metalButton);
		result.add (Box.createRigidArea (smallGap));
		result.add(motifButton);
		result.add (Box.createRigidArea (smallGap));
		result.add(windowsButton);
		result.add (Box.createRigidArea (smallGap));
		result.add(macButton);
		result.add (Box.createRigidArea (smallGap));
		
		return result;
	}

	/** build the language choice bar */
	public final JPanel createLanguagePanel ()
	{
		String[] data = Messages.getLanguages();
		languageCombo = new JComboBox(data)
		{
			/* without this, combo sometimes take up rather a lot of space */
			public final Dimension getMaximumSize() {
				// BoxLayout stretches a component up to its maximum size, so returning the
				// preferred size here keeps the combo only as wide as its longest entry.
				return new Dimension(getPreferredSize().width, getPreferredSize().height);
			}

		};
		// The combo is not editable, so if RaceClient.language is not among the names from
		// Messages.getLanguages the selection stays on the first item.
		languageCombo.setSelectedItem(RaceClient.language);
		// The listener is added after the initial selection, so opening the dialog does not change
		// the language or show the restart warning.
		languageCombo.addActionListener(this);

		JLabel label = new JLabel(Messages.getString("SELECTLANGUESTR"));
		label.setLabelFor(languageCombo);

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout (result, BoxLayout.X_AXIS));
		result.add (Box.createRigidArea (smallGap));
		result.add(label);
		result.add (Box.createRigidArea (new Dimension (5, 1)));
		result.add(languageCombo);
		result.add (Box.createRigidArea (smallGap));
		
		return result;
	}

	/**
	 * Builds the network tab: game and chat port fields, then the proxy switch, host and port,
	 * then the proxy authentication switch with login and password.
	 */
	public final JPanel createNetworkPanel() {
		/* information labels */
		JLabel portInfoLabel = new JLabel(Messages.getString("PORTINFOSTR"));

		useProxyCheck = new JCheckBox(Messages.getString("USEPROXYSTR"));
		useProxyCheck.setSelected (((RaceClient)mainFrame).useProxy);
		useProxyCheck.addActionListener(OptionsDialog.this);

		useProxyIdentCheck = new JCheckBox(Messages.getString("USEPROXYIDENTIFICATIONSTR"));
		useProxyIdentCheck.setSelected (((RaceClient)mainFrame).proxyAuth);
		useProxyIdentCheck.addActionListener(OptionsDialog.this);
		
		// Host, login and password start from the parent's stored proxy values, each field 30
		// columns wide.
		proxyHostField = new JTextField (((RaceClient)mainFrame).proxyHost, 30);
		proxyLoginField = new JTextField (((RaceClient)mainFrame).proxyUser, 30);
		proxyPassField = new JPasswordField (((RaceClient)mainFrame).proxyPassword, 30);
		JLabel gamePortLabel = new JLabel(Messages.getString("GAMEPORTSTR"));
		JLabel chatPortLabel = new JLabel(Messages.getString("CHATPORTSTR"));
		JLabel proxyPortLabel = new JLabel(Messages.getString("PROXYPORTSTR"));
		JLabel proxyHostLabel = new JLabel(Messages.getString("PROXYHOSTSTR"));
		JLabel proxyLoginLabel = new JLabel(Messages.getString("PROXYLOGINSTR"));
		JLabel proxyPassLabel = new JLabel(Messages.getString("PROXYPASSSTR"));

		/* port text fields */
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		chatPortField = new JFormattedTextField (intFormat);
		gamePortField = new JFormattedTextField (intFormat);
		proxyPortField = new JFormattedTextField (intFormat);

		/* initialize text fields with the current values */
		chatPortField.setText(ConnectionListener.secondaryPort+"");
		// setText changes only the text and leaves the value unset, so the commitEdit calls below
		// are what give getValue a Number for onOk to read on a field the user never touched.
		gamePortField.setText(ConnectionListener.primaryPort+"");
		proxyPortField.setText(NetworkSession.defaultProxyPort+"");
		
		/* put a max size on the text field to avoid stringing them up */
		chatPortField.setMaximumSize(new Dimension (100, 25));
		// Capped sizes stop BoxLayout from stretching these fields across the whole tab.
		gamePortField.setMaximumSize(new Dimension (100, 25));
		proxyHostField.setMaximumSize(new Dimension (150, 25));
		proxyPortField.setMaximumSize(new Dimension (100, 25));
		proxyLoginField.setMaximumSize(new Dimension (150, 25));
		proxyPassField.setMaximumSize(new Dimension (150, 25));

		// commitEdit parses each text into the field's value; a ParseException is swallowed, and
		// that field then keeps its previous value.
		try
		{
			chatPortField.commitEdit();
			gamePortField.commitEdit();
			proxyPortField.commitEdit();
		}
		catch (Exception e)
		{
			// this may cause problems but since we do not use the value as is
			// we do not care
		}
		
		// The starting enabled state follows the same rule as actionPerformed: with no proxy every
		// proxy control is off, and with a proxy but no authentication only login and password are
		// off.
		if (!((RaceClient)mainFrame).useProxy)
		{
			proxyHostField.setEnabled(false);
			proxyPortField.setEnabled(false);
			useProxyIdentCheck.setEnabled(false);
			proxyLoginField.setEnabled(false);
			proxyPassField.setEnabled(false);
		}
		else if (!((RaceClient)mainFrame).proxyAuth)
		{
			proxyLoginField.setEnabled(false);
			proxyPassField.setEnabled(false);
		}

		/* group the two fields in a nice panel (with associated labels of course) */
		JPanel chatPortPanel = new JPanel();
		chatPortPanel.setLayout(new BoxLayout (chatPortPanel, BoxLayout.X_AXIS));
		chatPortPanel.add (Box.createRigidArea(smallGap));
		chatPortPanel.add(chatPortLabel);
		chatPortPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		chatPortPanel.add(chatPortField);

		JPanel portPanel = new JPanel();
		portPanel.setLayout(new BoxLayout (portPanel, BoxLayout.X_AXIS));
		portPanel.add (Box.createRigidArea(smallGap));
		portPanel.add(gamePortLabel);
		portPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		portPanel.add(gamePortField);

		JPanel proxyHostPanel = new JPanel();
		proxyHostPanel.setLayout(new BoxLayout (proxyHostPanel, BoxLayout.X_AXIS));
		proxyHostPanel.add (Box.createRigidArea(smallGap));
		proxyHostPanel.add(proxyHostLabel);
		proxyHostPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		proxyHostPanel.add(proxyHostField);

		JPanel proxyPortPanel = new JPanel();
		proxyPortPanel.setLayout(new BoxLayout (proxyPortPanel, BoxLayout.X_AXIS));
		proxyPortPanel.add (Box.createRigidArea(smallGap));
		proxyPortPanel.add(proxyPortLabel);
		proxyPortPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		proxyPortPanel.add(proxyPortField);

		JPanel proxyLoginPanel = new JPanel();
		proxyLoginPanel.setLayout(new BoxLayout (proxyLoginPanel, BoxLayout.X_AXIS));
		proxyLoginPanel.add (Box.createRigidArea(smallGap));
		proxyLoginPanel.add(proxyLoginLabel);
		proxyLoginPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		proxyLoginPanel.add(proxyLoginField);

		JPanel proxyPassPanel = new JPanel();
		proxyPassPanel.setLayout(new BoxLayout (proxyPassPanel, BoxLayout.X_AXIS));
		proxyPassPanel.add (Box.createRigidArea(smallGap));
		proxyPassPanel.add(proxyPassLabel);
		proxyPassPanel.add (Box.createRigidArea (new Dimension (5, 1)));
		proxyPassPanel.add(proxyPassField);

		/* finaly put all those little guys in a single group */
		JPanel netPanel = new JPanel();
		// Laid out vertically in the order added, with a 7-pixel gap after each row.
		netPanel.setLayout(new BoxLayout(netPanel, BoxLayout.Y_AXIS));
		netPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		netPanel.add (portInfoLabel);
		netPanel.add (Box.createRigidArea(verticalGap));
		netPanel.add (portPanel);
		netPanel.add(Box.createRigidArea(verticalGap));
		netPanel.add (chatPortPanel);
		netPanel.add(Box.createRigidArea(verticalGap));
		netPanel.add (useProxyCheck);
		netPanel.add (Box.createRigidArea(verticalGap));
		netPanel.add (proxyHostPanel);
		netPanel.add(Box.createRigidArea(verticalGap));
		netPanel.add (proxyPortPanel);
		netPanel.add (Box.createRigidArea(verticalGap));
		netPanel.add (useProxyIdentCheck);
		netPanel.add (Box.createRigidArea(verticalGap));
		netPanel.add (proxyLoginPanel);
		netPanel.add (Box.createRigidArea(verticalGap));
		netPanel.add (proxyPassPanel);
		netPanel.add(Box.createRigidArea(verticalGap));
		
		
		return netPanel;
	}
	
	/** centers the dialog */
	public final void centerOnScreen		() {
		// Centres the dialog on the screen from the size set by pack; integer halving drops odd
		// pixels.
		Toolkit tk = getToolkit();
		Dimension scd = tk.getScreenSize();
		Dimension myd = this.getSize();
		
		// get screen center point location
		scd.height/= 2;
		scd.width/= 2;
		
		// get my dialog center point location
		myd.height/=2;
		myd.width/=2;
		
		// For example, a 1920x1080 screen and a 400x300 dialog give (960 - 200, 540 - 150), so the
		// dialog is placed at (760, 390).
		int xLoc = scd.width - myd.width;
		int yLoc = scd.height - myd.height;
		
		this.setLocation(xLoc, yLoc);
	}

	/** called when the cancel button is hit, closes dialog without doing anything */
	public final void onCancel() {
		// Only hides the dialog: controls keep whatever the user changed, and a look and feel or
		// language already applied in actionPerformed stays applied.
		setVisible(false);
	}

	/** called when Ok button hit, save config and close dialog */
	public final void onOk() {
		// Both ports go into static fields of ConnectionListener, while the flags below go into
		// fields of the parent frame.
		ConnectionListener.primaryPort = ((Number)gamePortField.getValue()).intValue();
		ConnectionListener.secondaryPort = ((Number)chatPortField.getValue()).intValue();
		((RaceClient)mainFrame).confirmGearWithSpace = spaceToValidateCheck.isSelected();
		((RaceClient)mainFrame).soundOn = playSoundCheck.isSelected();
		((RaceClient)mainFrame).carCardUnderMouse = fdcUnderMouseCheck.isSelected();
		((RaceClient)mainFrame).followCar = centerOnCarCheck.isSelected();
		((RaceClient)mainFrame).toolbarEnabled = midPiconCheck.isSelected();
		((RaceClient)mainFrame).infoUnderMouse = undermouseButton.isSelected();
		((RaceClient)mainFrame).useProxy = useProxyCheck.isSelected();
		((RaceClient)mainFrame).proxyAuth = useProxyIdentCheck.isSelected();
		
		// Proxy host, login, password and port are copied only when the proxy box is checked;
		// otherwise the parent keeps its earlier host and credentials, but proxyAuth is forced to
		// false.
		if (useProxyCheck.isSelected())
		{
			((RaceClient)mainFrame).proxyHost = proxyHostField.getText();
			((RaceClient)mainFrame).proxyUser = proxyLoginField.getText();
			((RaceClient)mainFrame).proxyPassword = new String(proxyPassField.getPassword());
			NetworkSession.defaultProxyPort = ((Number)proxyPortField.getValue()).intValue();
			// NetworkSession gets the proxy settings that were just stored, including the
			// authentication flag and credentials.
			NetworkSession.setProxy (true,
					  ((RaceClient)mainFrame).proxyHost, NetworkSession.defaultProxyPort,
					  ((RaceClient)mainFrame).proxyAuth,
					  ((RaceClient)mainFrame).proxyUser, ((RaceClient)mainFrame).proxyPassword);
		}
		else
		{
			proxyHostField.setEnabled(false);
			proxyPortField.setEnabled(false);
			((RaceClient)mainFrame).proxyAuth = false;
			// Turns the proxy off in NetworkSession, passing empty host and credentials and port
			// 0.
			NetworkSession.setProxy (false, "", 0, false, "", "");
			
		}
		
		
		setVisible(false);
	}

	/** Returns true if the given look and feel class is supported on this system
	 *@param lfClassName The class name of the look and feel
	 *@return True if this look and feel is supported by the current JRE
	 **/
	public final boolean isLookAndFeelSupported (String lfClassName)
	{
		// Any exception, whether the class is missing, cannot be instantiated or is not a
		// LookAndFeel, ends in the catch below and returns false.
		try 
		{
			Class lnfClass = Class.forName (lfClassName);

			LookAndFeel newLAF = (LookAndFeel) (lnfClass.newInstance());
			return newLAF.isSupportedLookAndFeel();
		}
		catch (Exception e) 
		{ 
			return false; 
		}
	}

	/**
	 * Handles the look and feel buttons, the language combo and the proxy
	 * check boxes.
	 **/
	public final void actionPerformed (ActionEvent ae) 
	{
		// Every source registered with this listener is a JComponent, and identity comparison
		// against the stored fields picks the branch.
		JComponent b = (JComponent) ae.getSource ();

		
		if ((b == macButton) || (b == metalButton) ||
				(b == windowsButton) || (b == motifButton))
		{
			// RaceClient.lookAndFeel gets the clicked class name before the switch is tried, so it
			// holds that name whether or not the switch works.
			RaceClient.lookAndFeel = ae.getActionCommand();
			// If the parent cannot apply the look and feel, the clicked button is disabled so it
			// cannot be picked again in this dialog.
			if (!((RaceClient)mainFrame).setLookAndFeel(RaceClient.lookAndFeel))
			{
				((JRadioButton)ae.getSource()).setEnabled (false);
			}
		}
		else if (b == languageCombo)
		{
			// The language is stored and passed to Messages at once, without waiting for Ok, and
			// the user is warned that the game must be restarted.
			RaceClient.language = (String)languageCombo.getSelectedItem();
			Messages.setLanguage(RaceClient.language);
			JOptionPane.showMessageDialog(OptionsDialog.this, Messages.getString("NEEDGAMERESTARTSTR"),
					Messages.getString("RESTARTGAMESTR"), JOptionPane.WARNING_MESSAGE);
				
		}
		else if (b == useProxyCheck)
		{
			// Unchecking disables all five proxy controls; checking re-enables host, port and the
			// authentication box, and login and password only if authentication is already
			// checked.
			if (!useProxyCheck.isSelected())
			{
				proxyHostField.setEnabled(false);
				proxyPortField.setEnabled(false);
				useProxyIdentCheck.setEnabled(false);
				proxyLoginField.setEnabled(false);
				proxyPassField.setEnabled(false);
			}
			else
			{
				proxyHostField.setEnabled(true);
				proxyPortField.setEnabled(true);
				useProxyIdentCheck.setEnabled(true);
				if (useProxyIdentCheck.isSelected())
				{
					proxyLoginField.setEnabled(true);
					proxyPassField.setEnabled(true);
				}
			}
		}
		else if (b == useProxyIdentCheck)
		{
			// Login and password follow the authentication box directly; this branch does not look
			// at the proxy box.
			if (useProxyIdentCheck.isSelected())
			{
				proxyLoginField.setEnabled(true);
				proxyPassField.setEnabled(true);
			}
			else
			{
				proxyLoginField.setEnabled(false);
				proxyPassField.setEnabled(false);
			}
		}
	}

}
