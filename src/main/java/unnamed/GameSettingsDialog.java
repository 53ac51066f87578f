/*
 * Builds a modal Swing dialog where the next race is configured: track, turn count, weather,
 * qualification, rule type, and up to ten human and computer drivers with their cars. The
 * constructor copies the caller's settings and clamps the two driver counts so they total at most
 * ten. It then loads the icons and assembles the sub-panels into one vertical stack. Each side
 * always gets ten driver rows, and only the first N are shown. The two count combos call
 * updateHumanCount and updateCpuCount, which keep the sum within ten and resize the window. Start
 * writes the chosen cars and names back into the caller's PersistentPair arrays, sets started and
 * disposes. getHumanPlayers and getCpuPlayers build fresh arrays from the widgets.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The dialog is its own listener for the buttons and combos; actionPerformed dispatches by
 * comparing the event source with the widget references stored in the fields.
 */
public final class GameSettingsDialog extends JDialog implements ActionListener
{
	// starting and quitting the (next) game
	public JButton startButton, quitButton;
	/**
	 * Only the Start button sets this to true. Quit or closing the window leaves it false, so it
	 * separates a confirmed dialog from a cancelled one.
	 */
	public boolean started = false;
	// insets for the human/cpu panels
	public final static Insets panelInsets = new Insets(5, 10, 0, 10);

	// the local copies of some resources
	public JLabel turnLabel = new JLabel(Messages.getString("NBTURNSTR") + " : ");
	public JComboBox turnComboBox = null;
	public String[] turnChoices = { "1", "2", "3" };

	public JLabel weatherLabel = new JLabel(Messages.getString("WEATHERSTR") + " : ");
	public JComboBox weatherComboBox = null;
	public ImageIcon[] weatherIcons = null;
	/**
	 * Raw weatherId from the caller. The combo selects position weatherIndex+1, which skips the
	 * Random icon at position 0.
	 */
	private int weatherIndex = 0;

	public JLabel qualificationLabel = new JLabel(Messages.getString("QUALIFSTR") + " : ");
	public JComboBox qualificationComboBox = null;
	public ImageIcon[] qualificationIcons = null;
	/**
	 * This is only ever 0 or 1. Any qualificationId greater than 0 selects the second entry.
	 */
	private int qualificationIndex = 0;

	/**
	 * Labels "0" to "10" shared by both count combos, so a combo's selected index equals the count
	 * it shows. Its length minus one (10) is also the number of driver rows built per side.
	 */
	public String[] countOptions = null;

	public JLabel humanLabel = new JLabel(Messages.getString("NBHUMANSTR") + " : ");
	public JComboBox humanComboBox = null;
	/**
	 * humanCount plus cpuCount is kept at or below 10 by the constructor, updateHumanCount and
	 * updateCpuCount.
	 */
	public  int humanCount = 0;
	public CarComboBox[] humanCarCombos = null;
	public JTextField[] humanNameFields = null;
	/**
	 * Both player arrays are the caller's own arrays, held by reference. Start overwrites their
	 * entries in place, and the row builders read entries 0 to 9, so each array needs at least ten
	 * entries.
	 */
	private PersistentPair[] humanPlayers = null;

	public JLabel cpuLabel = new JLabel(Messages.getString("NBCPUSTR") + " : ");
	public JComboBox cpuComboBox = null;
	public  int cpuCount = 0;
	public CarComboBox[] cpuCarCombos = null;
	public JLabel[] cpuNameLabels = null;
	private PersistentPair[] cpuPlayers = null;

	public JLabel ruleTypeLabel = new JLabel(Messages.getString("RULETYPESTR") + " : ");
	public JComboBox ruleTypeComboBox = null;
	/**
	 * Overwritten by ruleTypeId in the constructor; createRulePanel turns it into a combo
	 * position.
	 */
	private int ruleTypeIndex = 1;

	public JLabel siteLabel = new JLabel(Messages.getString("SITESTR") + " : ");
	public JComboBox siteComboBox = null;
	private String trackName = "None";
	public String[] trackNames = null;

	/**
	 * ImageIcons from GameResources. Their order defines the car indices, and each description is
	 * a car name used both as a combo item and as the car stored in a PersistentPair.
	 */
	public Vector carIcons = null;

	public GameSettingsDialog(Frame parent,
			PersistentPair[] humanPlayers,
			PersistentPair[] cpuPlayers,
			int turnCount,
			int nbHumanPlayers, int nbCpuPlayers,
			String trackName, int weatherId, int qualificationId,
			int ruleTypeId)
	{
		// Modal, so setVisible(true) blocks the caller until Start or Quit calls dispose.
		super(parent, true);
		// Provisional size; it is replaced once the driver counts have been clamped below.
		setSize(320, 570);
		setTitle(Messages.getString("GAMESETTINGSTR"));
		setResizable(false);
		setLocationRelativeTo(null);

		// creating the options list
		countOptions = new String[11];
		for (int i=0; i<11; i++)
			countOptions[i] = "" + i;

		// copying the current settings from the parent
		this.humanPlayers = humanPlayers;
		this.cpuPlayers = cpuPlayers;
		this.trackName = trackName;

		this.weatherIndex = weatherId;
		this.ruleTypeIndex = ruleTypeId;

		if (qualificationId > 0)
			qualificationIndex = 1;

		// ensure that the number of human / cpu players is valid
		if (nbHumanPlayers + nbCpuPlayers > 10)
		{
			// Humans keep priority when the total exceeds ten. For example, 4 humans and 9 CPUs
			// become 4 and 6, and 12 humans and 3 CPUs become 10 and 0.
			if (nbHumanPlayers >= 10)
			{
				nbHumanPlayers = 10;
				nbCpuPlayers = 0;
			}
			else
			{
				nbCpuPlayers = 10 - nbHumanPlayers;
			}
		}
		this.humanCount = nbHumanPlayers;
		this.cpuCount = nbCpuPlayers;
		// Height grows 16 px per visible driver row on a 440 px base. For example, 3 humans and 2
		// CPUs give 440+5*16 = 520. actionPerformed reapplies the same formula whenever a count
		// changes.
		setSize(320, 440+(humanCount+cpuCount)*16);

		// Must run before the car names are built and before the panel builders, which read
		// carIcons, weatherIcons and qualificationIcons.
		loadImages();

		// creating car names list
		String[] carNames = new String[carIcons.size()];
		// carNames[i] is the description of carIcons[i], so a car combo's selected index also
		// indexes carIcons. getHumanPlayers and getCpuPlayers rely on that.
		for (int i=0; i<carIcons.size(); i++)
		{
			ImageIcon icon = (ImageIcon) carIcons.elementAt(i);
			carNames[i] = new String(icon.getDescription());
		}

		// Fetched before createTurnPanel, which builds the site combo from it.
		trackNames = GameResources.listCircuits();

		JPanel nbTurnPanel 			= createTurnPanel(turnCount);
		JPanel weatherPanel 		= createWeatherQualificationPanel();
		JPanel rulePanel 			= createRulePanel();
		JPanel buttonPanel 			= createButtonPanel();
		JPanel infoPanel			= createInfoPanel(Messages.getString("INFOFULLRACESTR"));
		JPanel humanPlayersPanel 	= createHumanPanel(carNames, nbHumanPlayers);
		JPanel cpuPlayersPanel 		= createCpuPanel(carNames, nbCpuPlayers);

		// BoxLayout ignores the BorderLayout.CENTER constraints passed below, so the add order
		// alone sets the stacking: track and turns, weather and qualification, rules, humans,
		// CPUs, info text, buttons.
		JPanel settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		settingsPanel.setAlignmentX(0.5f);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,5)));
		settingsPanel.add(nbTurnPanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(weatherPanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(rulePanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createGlue());
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(humanPlayersPanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,5)));
		settingsPanel.add(Box.createGlue());
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(cpuPlayersPanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,5)));
		settingsPanel.add(Box.createGlue());
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(infoPanel);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,2)));
		settingsPanel.add(buttonPanel, BorderLayout.CENTER);
		settingsPanel.add(Box.createRigidArea(new Dimension(1,5)));
		
	    Container contentPane = getContentPane();    
	    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
	    contentPane.add(settingsPanel);
	}

	//--------------------------------------------------------------------------
	// to create the list of icons (images) which will be displayed in the list
	//--------------------------------------------------------------------------
	private void loadImages()
	{
		// Car icons come from GameResources. The weather and qualification images are read from
		// files under Resources, relative to the working directory.
		carIcons = GameResources.loadCarIcons();

		weatherIcons = new ImageIcon[4];

		ImageIcon icon;
		// Weather positions are 0 Random, 1 Pluie, 2 Soleil and 3 Variable.
		icon = new ImageIcon("Resources/Random.gif", "Random");
		weatherIcons[0] = icon;
		icon = new ImageIcon("Resources/Pluie.gif", "Pluie");
		weatherIcons[1] = icon;
		icon = new ImageIcon("Resources/Soleil.gif", "Soleil");
		weatherIcons[2] = icon;
		icon = new ImageIcon("Resources/Variable.gif", "Variable");
		weatherIcons[3] = icon;

		qualificationIcons = new ImageIcon[2];
		// Qualification entry 0 reuses the Random icon object itself and entry 1 is the chrono
		// icon, matching qualificationIndex 0 or 1.
		qualificationIcons[0] = weatherIcons[0];
		icon = new ImageIcon("Resources/chrono.gif");
		qualificationIcons[1] = icon;
	}

	private JPanel createTurnPanel(int turnCount)
	{
		JPanel nbTurnPanel = new JPanel();
		nbTurnPanel.setLayout(new BoxLayout(nbTurnPanel, BoxLayout.X_AXIS));

		// list of possibilities
		turnComboBox = new JComboBox(turnChoices) {
			// Caps the maximum size at the preferred size so the X-axis BoxLayout cannot stretch
			// the combo across the row. The other combos and the name fields use the same
			// override.
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		turnComboBox.setToolTipText(Messages.getString("TTSELECTTURNSTR"));
		// turnCount must be 1 to 3. A value of 0 gives index -1, which leaves nothing selected;
		// any other value makes setSelectedIndex throw.
		turnComboBox.setSelectedIndex(turnCount-1);
		turnComboBox.addActionListener(this);

		// list of possibilities
		siteComboBox = new JComboBox(trackNames) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		siteComboBox.setToolTipText(Messages.getString("TTSELECTTRACKSTR"));
		// Falls back to the first track when no name matches trackName. compareTo()==0 is an
		// exact, case-sensitive match. trackNames must not be empty, or setSelectedIndex(0)
		// throws.
		int selectedIndex = 0;
		for (int i=0; i<trackNames.length; i++)
		{
			if (trackNames[i].compareTo(trackName) == 0)
			{
				selectedIndex = i;
				break;
			}
		}
		siteComboBox.setSelectedIndex(selectedIndex);

		nbTurnPanel.add(Box.createGlue());
		nbTurnPanel.add(siteLabel);
		nbTurnPanel.add(Box.createRigidArea(new Dimension(2,1)));
		nbTurnPanel.add(siteComboBox);
		nbTurnPanel.add(Box.createGlue());
		nbTurnPanel.add(Box.createRigidArea(new Dimension(5,1)));
		nbTurnPanel.add(Box.createGlue());
		nbTurnPanel.add(turnLabel);
		nbTurnPanel.add(Box.createRigidArea(new Dimension(2,1)));
		nbTurnPanel.add(turnComboBox);
		nbTurnPanel.add(Box.createGlue());
		return nbTurnPanel;
	}

	private JPanel createWeatherQualificationPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JPanel weatherPanel = createWeatherPanel();
		JPanel qualificationPanel = createQualificationPanel();
		
		panel.add(weatherPanel);
		panel.add(Box.createRigidArea(new Dimension(2,1)));
		panel.add(qualificationPanel);

		return panel;
	}

	private JPanel createWeatherPanel()
	{
		JPanel weatherPanel = new JPanel();
		weatherPanel.setLayout(new BoxLayout(weatherPanel, BoxLayout.X_AXIS));

		// list of possibilities
		weatherComboBox = new JComboBox(weatherIcons) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		weatherComboBox.setToolTipText(Messages.getString("TTSELECTWEATHERSTR"));

		// A weatherId from -1 to 2 maps to positions 0 to 3; for example, 1 selects position 2.
		// Any other value makes setSelectedIndex throw.
		weatherComboBox.setSelectedIndex(weatherIndex+1);
		weatherComboBox.addActionListener(this);

		weatherPanel.add(Box.createGlue());
		weatherPanel.add(weatherLabel);
		weatherPanel.add(Box.createRigidArea(new Dimension(2,1)));
		weatherPanel.add(weatherComboBox);
		weatherPanel.add(Box.createGlue());
		return weatherPanel;
	}

	private JPanel createQualificationPanel()
	{
		JPanel qualificationPanel = new JPanel();
		qualificationPanel.setLayout(new BoxLayout(qualificationPanel, BoxLayout.X_AXIS));

		// list of possibilities
		qualificationComboBox = new JComboBox(qualificationIcons) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		qualificationComboBox.setToolTipText(Messages.getString("TTSELECTQUALIFSTR"));
		qualificationComboBox.setSelectedIndex(qualificationIndex);
		qualificationComboBox.addActionListener(this);

		qualificationPanel.add(Box.createGlue());
		qualificationPanel.add(qualificationLabel);
		qualificationPanel.add(Box.createRigidArea(new Dimension(2,1)));
		qualificationPanel.add(qualificationComboBox);
		qualificationPanel.add(Box.createGlue());

		return qualificationPanel;
	}

	private JPanel createRulePanel()
	{
		JPanel rulePanel = new JPanel();
		rulePanel.setLayout(new BoxLayout(rulePanel, BoxLayout.X_AXIS));

		// list of possibilities
		ruleTypeComboBox = new JComboBox(RaceClient.siteNames) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		ruleTypeComboBox.setToolTipText(Messages.getString("TTSELECTRULETYPESTR"));
		// rule types 0 and 1 both map to the first entry
		if ((ruleTypeIndex != 0) && (ruleTypeIndex != 1))
			ruleTypeComboBox.setSelectedIndex(ruleTypeIndex-1);
		else
			ruleTypeComboBox.setSelectedIndex(0);
		ruleTypeComboBox.addActionListener(this);

		rulePanel.add(Box.createGlue());
		rulePanel.add(ruleTypeLabel);
		rulePanel.add(Box.createRigidArea(new Dimension(2,1)));
		rulePanel.add(ruleTypeComboBox);
		rulePanel.add(Box.createGlue());
		return rulePanel;
	}

	private JPanel createInfoPanel(String msg)
	{
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));

		HelpIconLabel infoLabel = new HelpIconLabel(msg);

		infoPanel.add(Box.createGlue());
		infoPanel.add(Box.createRigidArea(new Dimension(5,1)));
		infoPanel.add(infoLabel);
		infoPanel.add(Box.createRigidArea(new Dimension(5,1)));
		infoPanel.add(Box.createGlue());
		return infoPanel;
	}

	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createGlue());
		// Kept in a field because the two count updaters toggle it and actionPerformed compares
		// event sources against it.
		startButton = new JButton(Messages.getString("STARTSTR"));
		startButton.addActionListener(this);
		buttonPanel.add(startButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5,1)));
		quitButton = new JButton(Messages.getString("QUITSTR"));
		quitButton.addActionListener(this);
		buttonPanel.add(quitButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5,1)));
		buttonPanel.add(Box.createGlue());
		return buttonPanel;
	}

	private JPanel createHumanPanel(String[] carNames,
			int nbHumanPlayers)
	{
		JPanel humanPlayersPanel;

		// MarginPanel's getInsets returns panelInsets in place of the titled border's insets. The
		// 15 px strut added next is therefore what keeps the first row clear of the title.
		humanPlayersPanel = new MarginPanel(panelInsets);
		humanPlayersPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("HUMANPLAYERSSTR")));
		humanPlayersPanel.setLayout(new BoxLayout(humanPlayersPanel, BoxLayout.Y_AXIS));
		humanPlayersPanel.add(Box.createRigidArea(new Dimension(1,15)));

		// first, the nb of human players
		JPanel humanPlayersNbPanel = new JPanel();
		humanPlayersNbPanel.setLayout(new BoxLayout(humanPlayersNbPanel, BoxLayout.X_AXIS));

		// list of possibilities
		humanComboBox = new JComboBox(countOptions) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		humanComboBox.setToolTipText(Messages.getString("TTSELECTNBHUMANSTR"));
		humanComboBox.setSelectedIndex(nbHumanPlayers);
		// Registered only after the initial selection. Setting the index after this would fire
		// actionPerformed, which runs updateHumanCount before humanCarCombos exists.
		humanComboBox.addActionListener(this);

		humanPlayersNbPanel.add(Box.createGlue());
		humanPlayersNbPanel.add(humanLabel);
		humanPlayersNbPanel.add(Box.createRigidArea(new Dimension(5,1)));
		humanPlayersNbPanel.add(humanComboBox);
		humanPlayersNbPanel.add(Box.createGlue());

		// adding that to the player panel
		humanPlayersPanel.add(humanPlayersNbPanel);
		humanPlayersPanel.add(Box.createRigidArea(new Dimension(1,5)));

		// then, the car name and the human player name
		humanCarCombos = new CarComboBox[countOptions.length-1];
		humanNameFields = new JTextField[countOptions.length-1];

		// A single renderer built from carIcons is shared by all ten car combos on this side.
		IconListRenderer humanRenderer = new IconListRenderer(carIcons);
		Dimension d = new Dimension(75, 25);
		humanRenderer.setPreferredSize(new Dimension(55, 25));
		JPanel humanPlayersIconsPanel;
		for (int i=0; i<countOptions.length-1; i++)
		{
			// list of possibilities
			humanCarCombos[i] = new CarComboBox(carNames, d);
			humanCarCombos[i].setToolTipText(Messages.getString("TTSELECTCARSTR"));
			// Preselects the caller's car on every row, hidden ones included. On this non-editable
			// combo, a name absent from carNames leaves the default first car selected.
			humanCarCombos[i].setSelectedItem(humanPlayers[i].second);
			humanCarCombos[i].addActionListener(this);

			humanNameFields[i] = new JTextField(humanPlayers[i].first, 16) {
				public final Dimension getMaximumSize() {
					Dimension pref = getPreferredSize();
					return new Dimension(pref.width, pref.height);
				}
			};

			humanCarCombos[i].setRenderer(humanRenderer);
			humanCarCombos[i].setMaximumRowCount(5);

			// Rows at or beyond the current count start disabled and hidden; updateHumanCount
			// later flips the same two flags.
			if (i >= nbHumanPlayers)
			{
				humanCarCombos[i].setEnabled(false);
				humanCarCombos[i].setVisible(false);
				humanNameFields[i].setEnabled(false);
				humanNameFields[i].setVisible(false);
			}

			humanPlayersIconsPanel = new JPanel();
			humanPlayersIconsPanel.setLayout(new BoxLayout(humanPlayersIconsPanel, BoxLayout.X_AXIS));

			humanPlayersIconsPanel.add(humanCarCombos[i]);
			humanPlayersIconsPanel.add(Box.createRigidArea(new Dimension(5,1)));
			humanPlayersIconsPanel.add(humanNameFields[i]);
			humanPlayersIconsPanel.add(Box.createRigidArea(new Dimension(5,1)));
			humanPlayersIconsPanel.add(Box.createGlue());

			humanPlayersPanel.add(humanPlayersIconsPanel);
			humanPlayersPanel.add(Box.createRigidArea(new Dimension(1,2)));
		}

		return humanPlayersPanel;
	}

	private JPanel createCpuPanel(String[] carNames,
			int nbCpuPlayers)
	{
		JPanel cpuPlayersPanel;

		cpuPlayersPanel = new MarginPanel(panelInsets);
		cpuPlayersPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("CPUPLAYERSSTR")));
		cpuPlayersPanel.setLayout(new BoxLayout(cpuPlayersPanel, BoxLayout.Y_AXIS));
		cpuPlayersPanel.add(Box.createRigidArea(new Dimension(1,15)));

		// first, the nb of cpu players
		JPanel cpuPlayersNbPanel = new JPanel();
		cpuPlayersNbPanel.setLayout(new BoxLayout(cpuPlayersNbPanel, BoxLayout.X_AXIS));

		// list of possibilities
		cpuComboBox = new JComboBox(countOptions) {
			public final Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(pref.width, pref.height);
			}
		};
		cpuComboBox.setToolTipText(Messages.getString("TTSELECTNBCPUSTR"));
		cpuComboBox.setSelectedIndex(nbCpuPlayers);
		cpuComboBox.addActionListener(this);

		cpuPlayersNbPanel.add(Box.createGlue());
		cpuPlayersNbPanel.add(cpuLabel);
		cpuPlayersNbPanel.add(Box.createRigidArea(new Dimension(5,1)));
		cpuPlayersNbPanel.add(cpuComboBox);
		cpuPlayersNbPanel.add(Box.createGlue());

		// adding that to the player panel
		cpuPlayersPanel.add(cpuPlayersNbPanel);
		cpuPlayersPanel.add(Box.createRigidArea(new Dimension(1,5)));

		// then, the car name and the cpu player name
		cpuCarCombos = new CarComboBox[countOptions.length-1];
		cpuNameLabels = new JLabel[countOptions.length-1];

		IconListRenderer cpuRenderer = new IconListRenderer(carIcons);
		Dimension d = new Dimension(75, 25);
		cpuRenderer.setPreferredSize(new Dimension(55, 25));
		JPanel cpuPlayersIconsPanel;
		for (int i=0; i<countOptions.length-1; i++)
		{
			// list of possibilities
			cpuCarCombos[i] = new CarComboBox(carNames, d);
			cpuCarCombos[i].setToolTipText(Messages.getString("TTSELECTCARSTR"));
			cpuCarCombos[i].setSelectedItem(cpuPlayers[i].second);
			cpuCarCombos[i].addActionListener(this);

			// CPU rows show the caller's names as plain labels, but getCpuPlayers ignores them and
			// generates its own names.
			cpuNameLabels[i] = new JLabel(cpuPlayers[i].first);

			cpuCarCombos[i].setRenderer(cpuRenderer);
			cpuCarCombos[i].setMaximumRowCount(5);

			if (i >= nbCpuPlayers)
			{
				cpuCarCombos[i].setEnabled(false);
				cpuCarCombos[i].setVisible(false);
				cpuNameLabels[i].setEnabled(false);
				cpuNameLabels[i].setVisible(false);
			}

			cpuPlayersIconsPanel = new JPanel();
			cpuPlayersIconsPanel.setLayout(new BoxLayout(cpuPlayersIconsPanel, BoxLayout.X_AXIS));

			cpuPlayersIconsPanel.add(cpuCarCombos[i]);
			cpuPlayersIconsPanel.add(Box.createRigidArea(new Dimension(5,1)));
			cpuPlayersIconsPanel.add(cpuNameLabels[i]);
			cpuPlayersIconsPanel.add(Box.createRigidArea(new Dimension(5,1)));
			cpuPlayersIconsPanel.add(Box.createGlue());

			cpuPlayersPanel.add(cpuPlayersIconsPanel);
			cpuPlayersPanel.add(Box.createRigidArea(new Dimension(1,2)));
		}

		return cpuPlayersPanel;
	}

	private void updateHumanCount(int newCount)
	{
		// update the overall count
		humanCount = newCount;

		// check that it does not match the limits
		if (humanCount+cpuCount > 10)
		{
			// Humans win a conflict and CPUs shrink to the remaining seats; for example, 7 humans
			// with 5 CPUs leaves 3 CPUs. setSelectedIndex fires an action event on cpuComboBox, so
			// updateCpuCount runs through actionPerformed and hides the extra CPU rows before this
			// method continues.
			cpuCount = 10 - humanCount;
			cpuComboBox.setSelectedIndex(cpuCount);
		}

		if ((humanCount + cpuCount) == 0)
		{
			// Start stays disabled while both counts are zero.
			startButton.setEnabled(false);
		}
		else
		{
			startButton.setEnabled(true);
		}

		// hide/show the relevant panels
		for (int i=0; i<countOptions.length-1; i++)
		{
			// Shows and enables exactly the first humanCount rows; every other row is hidden and
			// disabled.
			if (i < humanCount)
			{
				humanCarCombos[i].setEnabled(true);
				humanCarCombos[i].setVisible(true);
				humanNameFields[i].setEnabled(true);
				humanNameFields[i].setVisible(true);
			}
			else
			{
				humanCarCombos[i].setEnabled(false);
				humanCarCombos[i].setVisible(false);
				humanNameFields[i].setEnabled(false);
				humanNameFields[i].setVisible(false);
			}
		}
	}

	private void updateCpuCount(int newCount)
	{
		// check that it does not match the limits
		if (humanCount+newCount > 10)
		{
			// Here the CPU request itself is cut back; for example, asking for 8 CPUs beside 5
			// humans yields 5. Resetting the combo re-enters this method with the clamped value,
			// which then passes the check.
			newCount = 10 - humanCount;
			cpuComboBox.setSelectedIndex(newCount);
		}

		// update the overall count
		cpuCount = newCount;

		if ((humanCount + cpuCount) == 0)
		{
			startButton.setEnabled(false);
		}
		else
		{
			startButton.setEnabled(true);
		}

		// hide/show the relevant panels
		for (int i=0; i<countOptions.length-1; i++)
		{
			if (i < cpuCount)
			{
				cpuCarCombos[i].setEnabled(true);
				cpuCarCombos[i].setVisible(true);
				cpuNameLabels[i].setEnabled(true);
				cpuNameLabels[i].setVisible(true);
			}
			else
			{
				cpuCarCombos[i].setEnabled(false);
				cpuCarCombos[i].setVisible(false);
				cpuNameLabels[i].setEnabled(false);
				cpuNameLabels[i].setVisible(false);
			}
		}
	}

	public final PersistentPair[] getHumanPlayers()
	{
		// The selected index equals the count because the items are "0" to "10". A count of zero
		// returns null rather than an empty array.
		int nb = humanComboBox.getSelectedIndex();
		if (nb > 0)
		{
			PersistentPair[] pp = new PersistentPair[nb];
			for (int i=0; i<nb; i++)
			{
				// The car name is taken from carIcons at the combo's index, which matches the
				// displayed name because carNames were built from carIcons in the same order. The
				// third PersistentPair value is always 0.
				ImageIcon icon = (ImageIcon) carIcons.elementAt(humanCarCombos[i].getSelectedIndex());
				String carName = icon.getDescription();
				String name = humanNameFields[i].getText();
				pp[i] = new PersistentPair(name, carName, 0);
			}

			return pp;
		}
		else
		{
			return null;
		}
	}

	public final PersistentPair[] getCpuPlayers()
	{
		int nb = cpuComboBox.getSelectedIndex();
		if (nb > 0)
		{
			PersistentPair[] pp = new PersistentPair[nb];
			for (int i=0; i<nb; i++)
			{
				ImageIcon icon = (ImageIcon) carIcons.elementAt(cpuCarCombos[i].getSelectedIndex());
				String carName = icon.getDescription();
				// Names come from the row position, so row 0 becomes "CPU1", whatever labels were
				// shown.
				pp[i] = new PersistentPair(("CPU"+(i+1)), carName, 0);
			}

			return pp;
		}
		else
		{
			return null;
		}
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Every registered source is a JButton or JComboBox, so the cast holds. Events from the
		// turn, weather, qualification, rule and car combos match no branch and change nothing
		// here.
		JComponent source = (JComponent) e.getSource();

		if (source == startButton)
		{
			// Updates the caller's PersistentPair objects in place, so the caller sees the choices
			// through the arrays it passed in. Only the visible rows are copied, and CPU names are
			// left unchanged.
			started = true;
			int select = humanComboBox.getSelectedIndex();
			for (int i=0; i<select; i++)
			{
				// getSelectedItem returns the carNames string, the same text getHumanPlayers reads
				// from the icon description.
				humanPlayers[i].second = (String) humanCarCombos[i].getSelectedItem();
				humanPlayers[i].first = humanNameFields[i].getText();
			}
			select = cpuComboBox.getSelectedIndex();
			for (int i=0; i<select; i++)
			{
				cpuPlayers[i].second = (String) cpuCarCombos[i].getSelectedItem();
			}
			// Ends the modal wait; started tells this exit apart from Quit.
			dispose();
		}
		else if (source == quitButton)
		{
			dispose();
		}
		else if (source == humanComboBox)
		{
			updateHumanCount(humanComboBox.getSelectedIndex());
			// Recomputed after the update, because updateHumanCount may also have reduced
			// cpuCount.
			setSize(320, 440+(humanCount+cpuCount)*16);
		}
		else if (source == cpuComboBox)
		{
			updateCpuCount(cpuComboBox.getSelectedIndex());
			setSize(320, 440+(humanCount+cpuCount)*16);
		}
	}

}
