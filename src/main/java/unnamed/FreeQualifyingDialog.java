package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog for choosing the track, weather and car. `started` becomes true only through the
 * Start button, so it stays false after Quit or closing the window.
 */
public final class FreeQualifyingDialog extends JDialog implements ActionListener
{
   // Comboboxes
   public        JLabel        weatherLabel = new JLabel(Messages.getMessage("WEATHERSTR") + " : ");
   public        JComboBox     weatherCombo = null;
   public        ImageIcon     weatherIcons[] = null;
   public        CarComboBox   carCombo = null;
   public        JLabel        playerNameLabel = null;
   public        JLabel        trackLabel = new JLabel(Messages.getMessage("SITESTR") + " : ");
   public        JComboBox     trackCombo = null;
   public        String        trackNames[] = null;
   // Icons
   public        Vector     carIcons = null;
   // Buttons
   public        JButton    startButton, quitButton;
   public        boolean    started = false;
   // Constants
   public static final Insets     PANEL_INSETS = new Insets(5, 10, 0, 10);
   // Local variables
   private       int           weatherIndex = 0;
   private       PersistentPair    settings[] = null;
   private       String        trackName  = "None";

   /**
    * Constructor
    */
   public FreeQualifyingDialog(Frame parent, PersistentPair settings[], String lastCircuit, int lastWeatherConditions)
   {
      super(parent, true);
      setSize(350, 210);
      setTitle(Messages.getMessage("FREEQUALIFSETTINGSTR"));
      setResizable(false);
      setLocationRelativeTo(null);

      // Initialize local variables
      this.settings     = settings;
      // createTrackPanel compares the track names against trackName to preselect a track.
      trackName         = lastCircuit;
      // The weather combo selects weatherIndex + 1. Values -1..2 select one of the four icons;
      // values above 2 or below -2 make setSelectedIndex throw.
      weatherIndex      = lastWeatherConditions;

      // Load the icons for the cars and the weather
      loadResources();

      // Build car name list
      String carNames[] = new String[carIcons.size()];

      // Car names come from the icon descriptions in the same order as carIcons, so a combo index
      // maps straight back to its icon in getSettings.
      for (int i=0; i< carIcons.size(); i++)
      {
         ImageIcon imageIcon = (ImageIcon)carIcons.elementAt(i);
         carNames[i] = new String(imageIcon.getDescription());
      }

      // Build tracks names selector
      trackNames = GameResources.listCircuits();

      // Construct and populate panels
      JPanel trackPanel       = createTrackPanel();
      JPanel buttonsPanel     = createButtonPanel();
      JPanel carPanel         = createCarPanel(carNames, 1);

      // Construct and populate an information panel
      String informationString = Messages.getMessage("INFOFREEQUALIFSTR");
      JPanel informationPanel = createInfoPanel(informationString);

      // Add all components
      Container contentPane;

      contentPane = getContentPane();
      // The rigid areas give fixed 2 to 5 pixel gaps between rows. The glue takes up any spare
      // height.
      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
      contentPane.add(Box.createRigidArea(new Dimension(1,5)));
      contentPane.add(trackPanel);
      contentPane.add(Box.createGlue());
      contentPane.add(Box.createRigidArea(new Dimension(1,2)));
      contentPane.add(carPanel);
      contentPane.add(Box.createRigidArea(new Dimension(1,5)));
      contentPane.add(Box.createGlue());
      contentPane.add(Box.createRigidArea(new Dimension(1,2)));
      contentPane.add(informationPanel);
      contentPane.add(Box.createRigidArea(new Dimension(1,2)));
      contentPane.add(buttonsPanel);
      contentPane.add(Box.createRigidArea(new Dimension(1,5)));
   }


   /**
    * Load graphic resources
    */
   private void loadResources()
   {
      // Load car icons
      carIcons = GameResources.loadCarIcons();

      // Construct and populate the weather icons
      weatherIcons    = new ImageIcon[4];
      // The order matters because the combo index equals weatherIndex + 1. A caller value of 0
      // selects index 1.
      weatherIcons[0] = new ImageIcon("Resources/Random.gif");
      weatherIcons[1] = new ImageIcon("Resources/Pluie.gif");
      weatherIcons[2] = new ImageIcon("Resources/Soleil.gif");
      weatherIcons[3] = new ImageIcon("Resources/Variable.gif");
   }




   /**
    * Creates panel to select track.
    */
   private JPanel createTrackPanel()
   {
      JPanel trackPanel = new JPanel();

      trackPanel.setLayout(new BoxLayout(trackPanel, BoxLayout.X_AXIS));

      // Don't resize combo box height, only width
      trackCombo = new JComboBox(trackNames)
      {
         // Maximum size equals preferred size, so BoxLayout never stretches this combo in either
         // direction.
         public final Dimension getMaximumSize()
         {
            return new Dimension(getPreferredSize().width, getPreferredSize().height);
         }
      };
      trackCombo.setToolTipText(Messages.getMessage("TTSELECTTRACKSTR"));

      // Seek track
      int startTrack = 0;

      // The match is exact and case-sensitive. With no match, the first track stays selected. An
      // empty track list makes setSelectedIndex(0) throw.
      for (int i=0; i<trackNames.length; i++)
      {
         if (trackNames[i].compareTo(trackName) == 0)
         {
            startTrack = i;
            break;
         }
      }

      trackCombo.setSelectedIndex(startTrack);

      // Now add the weather panel and its components
      JPanel weatherPanel = createWeatherPanel();

      trackPanel.add(Box.createGlue());
      trackPanel.add(trackLabel);
      trackPanel.add(Box.createRigidArea(new Dimension(2,1)));
      trackPanel.add(trackCombo);
      trackPanel.add(Box.createGlue());
      trackPanel.add(Box.createRigidArea(new Dimension(5,1)));
      trackPanel.add(Box.createGlue());
      trackPanel.add(weatherPanel);
      trackPanel.add(Box.createGlue());

      return trackPanel;
   }



   /**
    * Creates weather panel
    */
   private JPanel createWeatherPanel()
   {
      // This adds one more horizontal panel around the selector built by createWeatherSelector.
      JPanel weatherPanel = new JPanel();

      weatherPanel.setLayout(new BoxLayout(weatherPanel, BoxLayout.X_AXIS));
      weatherPanel.add(createWeatherSelector());

      return weatherPanel;
   }


   /**
    * Creates weather selector panel
    */
   private JPanel createWeatherSelector()
   {
      JPanel weatherPanel;

      weatherPanel = new JPanel();
      weatherPanel.setLayout(new BoxLayout(weatherPanel, BoxLayout.X_AXIS));

      // Don't resize combo box height, only width
      weatherCombo = new JComboBox(weatherIcons)
      {
         public final Dimension getMaximumSize()
         {
            return new Dimension(getPreferredSize().width, getPreferredSize().height);
         }
      };
      weatherCombo.setToolTipText(Messages.getMessage("TTSELECTWEATHERSTR"));
      // The selection is set before the listener is added, so this initial choice does not reach
      // actionPerformed. That handler reacts only to the two buttons anyway.
      weatherCombo.setSelectedIndex(weatherIndex + 1);
      weatherCombo.addActionListener(this);

      weatherPanel.add(Box.createGlue());
      weatherPanel.add(weatherLabel);
      weatherPanel.add(Box.createRigidArea(new Dimension(2,1)));
      weatherPanel.add(weatherCombo);
      weatherPanel.add(Box.createGlue());

      return weatherPanel;
   }



   /**
    * Creates a panel with the start and quit buttons
    *
    * @return the panel
    */
   private JPanel createButtonPanel()
   {
      JPanel buttonPanel = new JPanel();

      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

      // Start button =====================================================
      buttonPanel.add(Box.createGlue());
      startButton = new JButton(Messages.getMessage("STARTSTR"));
      startButton.addActionListener(this);
      buttonPanel.add(startButton);
      buttonPanel.add(Box.createRigidArea(new Dimension(5,1)));

      // Quit button ======================================================
      quitButton = new JButton(Messages.getMessage("QUITSTR"));
      quitButton.addActionListener(this);
      buttonPanel.add(quitButton);
      buttonPanel.add(Box.createRigidArea(new Dimension(5,1)));
      buttonPanel.add(Box.createGlue());

      return buttonPanel;
   }


   /**
    * Add an information panel.
    *
    * @param text the help text to be added
    * @return the panel
    */
   private JPanel createInfoPanel(String text)
   {
      JPanel infoPanel = new JPanel();
      HelpIconLabel informationLabel;

      infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
      informationLabel = new HelpIconLabel(text);
      infoPanel.add(Box.createGlue());
      infoPanel.add(Box.createRigidArea(new Dimension(5,1)));
      infoPanel.add(informationLabel);
      infoPanel.add(Box.createRigidArea(new Dimension(5,1)));
      infoPanel.add(Box.createGlue());
      return infoPanel;
   }





   /**
    * Adds a car selection panel with different components.
    *
    * @param carNames     list of car names
    * @param maximumRows  not used, the combo box always shows 5 rows
    */
   private JPanel createCarPanel(String carNames[], int maximumRows)
   {
      JPanel carPanel;

      // Panel creation
      carPanel = new MarginPanel(PANEL_INSETS);
      carPanel.setLayout(new BoxLayout(carPanel, BoxLayout.Y_AXIS));

      // Car renderer: use the car icons
      IconListRenderer renderer  = new IconListRenderer(carIcons);
      Dimension        listDimension = new Dimension(75, 25);

      // The renderer is given its own preferred size, separate from the list dimension passed to
      // the combo.
      renderer.setPreferredSize(new Dimension(55, 25));

      // Car selector combo box
      carCombo = new CarComboBox(carNames, listDimension);
      carCombo.setToolTipText(Messages.getMessage("TTSELECTCARSTR"));
      // settings must hold at least one entry, or construction fails here. The combo starts on
      // settings[0].second.
      carCombo.setSelectedItem(settings[0].second);
      // The listener is added after the initial selection, so that selection raises no event.
      carCombo.addActionListener(this);

      // Player name label
      playerNameLabel = new JLabel(settings[0].first);

      // Setup the combo box
      carCombo.setRenderer(renderer);
      // This is always 5 rows; the maximumRows argument is not read.
      carCombo.setMaximumRowCount(5);

      JPanel panel = new JPanel();

      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.add(carCombo);
      panel.add(Box.createRigidArea(new Dimension(5,1)));
      panel.add(playerNameLabel);
      panel.add(Box.createRigidArea(new Dimension(5,1)));
      panel.add(Box.createGlue());
      carPanel.add(panel);
      carPanel.add(Box.createRigidArea(new Dimension(1,2)));
      return carPanel;
   }



   /*******************************************************************
    * Dialog result accessors
    *******************************************************************/

   /**
    * Return the game settings
    * @return a PersistentPair array containing the player car and icon.
    */
   public final PersistentPair[] getSettings()
   {
      // A new one-element array is returned each call; the caller's settings array is not touched.
      PersistentPair newSettings[] = new PersistentPair[1];
      ImageIcon carIcon;

      // The selected index doubles as an index into carIcons, which relies on both lists having
      // the same order. With no selection the index is -1 and elementAt throws.
      carIcon = (ImageIcon)carIcons.elementAt(carCombo.getSelectedIndex());
      newSettings[0] = new PersistentPair(playerNameLabel.getText(), carIcon.getDescription(), 0);
      return newSettings;
   }




   /**
    * Gérer les interactions dans le dialogue
    */
   public final void actionPerformed(ActionEvent event)
   {
      // Every registered source is a JComponent, so the cast holds for events from this dialog.
      JComponent source = (JComponent)event.getSource();

      // -------------------------------------------------
      // Start button was pressed
      // -------------------------------------------------
      if (source == startButton)
      {
         // This is set before dispose so the caller sees it once the modal show returns.
         started = true;
         // The choices are written into the array given to the constructor, so the caller sees
         // them in place. Quit leaves that array unchanged.
         settings[0].second = (String)carCombo.getSelectedItem();
         settings[0].first  = playerNameLabel.getText();
         dispose();
      }
      // -------------------------------------------------------------------------
      // Quit button pressed
      // -------------------------------------------------------------------------
      else if (source == quitButton)
      {
         dispose();
      }
   }
}
