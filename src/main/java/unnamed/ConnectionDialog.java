package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that reads a game name and parameters, then creates the game on a background
 * thread. `created` becomes true only when both the connect and load steps succeed.
 */
public final class ConnectionDialog extends JDialog implements ActionListener
{
   // Buttons
   private JButton createButton = null;
   private JButton cancelButton = null;

   // Fields
   public JTextField nameField = null;   // Champ saisie nom de partie
   public JTextField paramField = null;  // Parametres de partie
   public JCheckBox dedicatedBox = null; // Serveur dedie si coche

   // Labels
   public JLabel statusLabel = null;           // Etat de la connexion
   public JLabel detailLabel = null;   // Details supplementaires
   public JProgressBar progressBar = null;      // Barre d'attente

   // Status flag
   public boolean created = false;
   /**
    * Field initializers run before the constructor body, so setSize uses 300x210. Changing these
    * fields later does not resize the dialog.
    */
   public int dialogWidth = 300;
   public int dialogHeight = 210;

   /**
    * Construire le dialogue
    */
   public ConnectionDialog(JFrame parent, String gameName, String gameParams)
   {
      super(parent, true);
      setTitle(Messages.getMessage("CONNECTIONSTR"));
      setSize(dialogWidth, dialogHeight);
      setResizable(false);
      setLocationRelativeTo(null);

      // ================================================================
      // Construire les panels
      // ================================================================
      // Un tout avec toutes les donnees saisissables + les labels
      JPanel dataPanel = createFieldsPanel(gameName, gameParams);

            // Un pour les options
      JPanel optionsPanel = createOptionsPanel();

      // Un pour les infos de status
      JPanel statusPanel = createStatusPanel();

      // Et un derniere pour les boutons
      JPanel buttonsPanel = createButtonsPanel();


      // ================================================================
      // Poser les panels sur le dialogue
      // ================================================================
      // Le panel principal qui va contenir les autres
      JPanel mainPanel = new JPanel();

      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      mainPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
      // BoxLayout ignores the BorderLayout constraint, so the panels stack in the order they are
      // added.
      mainPanel.add(dataPanel, BorderLayout.CENTER);
      mainPanel.add(Box.createRigidArea(new Dimension(1,5)));
      mainPanel.add(optionsPanel, BorderLayout.CENTER);
      mainPanel.add(Box.createRigidArea(new Dimension(1,5)));
      mainPanel.add(statusPanel, BorderLayout.CENTER);
      mainPanel.add(Box.createRigidArea(new Dimension(1,5)));
      mainPanel.add(buttonsPanel, BorderLayout.CENTER);
      mainPanel.add(Box.createRigidArea(new Dimension(1,5)));

      // Appliquer
      Container contentPane = getContentPane();

      contentPane.setLayout(new BorderLayout());
      contentPane.add(mainPanel, BorderLayout.CENTER);
   }



   /**
    * Creer le panel contenant les donnees saisissables :
    * nom de la partie et parametres associes
    */
   private JPanel createFieldsPanel(String gameName, String gameParams)
   {
      JPanel fieldsPanel;
      JLabel nameLabel;
      JLabel paramLabel;
      GridBagLayout gridBag;

      // Saisies
      nameField = new JTextField(gameName, 60);
      // Pressing Enter fires an event from the field, but actionPerformed only acts on the
      // buttons.
      nameField.addActionListener(this);
      paramField = new JTextField(gameParams, 30);
      paramField.addActionListener(this);

      // Labels
      nameLabel = new JLabel(Messages.getMessage("ENTERGAMENAMESTR"));
      nameLabel.setLabelFor(nameField);
      paramLabel = new JLabel(Messages.getMessage("GAMEPARAMSTR"));
      paramLabel.setLabelFor(paramField);

      // Creer le panel
      fieldsPanel = new JPanel();
      gridBag = new GridBagLayout();
      fieldsPanel.setLayout(gridBag);

      JLabel[]     labels = { nameLabel, paramLabel };
      JTextField[] values = { nameField, paramField };

      addLabelledFields(labels, values, gridBag, fieldsPanel);
      return fieldsPanel;
   }



   /**
    * Creer le panel avec les options
    */
   private JPanel createOptionsPanel()
   {
      dedicatedBox = new JCheckBox(Messages.getMessage("DEDICATEDSERVERSTR"));
      dedicatedBox.setSelected(false);

      // Preparer les composants
      JPanel panel = new JPanel();

      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setAlignmentX(Component.CENTER_ALIGNMENT);
      panel.add(dedicatedBox, BorderLayout.CENTER);
      return panel;
   }



   /**
    * Creer un panel contenant 3 composants colles les uns au-dessus
    * des autres : un label de status, un sous-status pour messages additionnels
    * et une barre d'attente
    */
   private JPanel createStatusPanel()
   {
      JPanel panel;

      // Labels et barre de progres
      statusLabel = new JLabel(" ");
      statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
      detailLabel = new JLabel(" ");
      detailLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
      // Range 0..100 at value 0. The bar stays determinate until Create switches it to
      // indeterminate.
      progressBar = new JProgressBar(0, 100);
      progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
      progressBar.setValue(0);
      progressBar.setIndeterminate(false);

      // Preparer les composants
      panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setAlignmentX(Component.CENTER_ALIGNMENT);
      panel.add(statusLabel, BorderLayout.CENTER);
      panel.add(Box.createRigidArea(new Dimension(1,5)));
      panel.add(detailLabel, BorderLayout.CENTER);
      panel.add(Box.createRigidArea(new Dimension(1,5)));
      panel.add(progressBar, BorderLayout.CENTER);
      panel.add(Box.createRigidArea(new Dimension(1,5)));
      return panel;
   }



   /**
    * Creer les boutons de commande
    */
   private JPanel createButtonsPanel()
   {
      // Un bouton pour commander
      createButton = new JButton(Messages.getMessage("CREATESTR"));
      createButton.addActionListener(this);

      // Un bouton pour annuler
      cancelButton = new JButton(Messages.getMessage("CANCELSTR"));
      cancelButton.addActionListener(this);

      // Les preparer sur un panel
      JPanel panel;

      panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.setAlignmentX(Component.CENTER_ALIGNMENT);
      panel.add(Box.createGlue());
      panel.add(Box.createRigidArea(new Dimension(5,1)));
      panel.add(createButton);
      panel.add(Box.createRigidArea(new Dimension(5,1)));
      panel.add(cancelButton);
      panel.add(Box.createRigidArea(new Dimension(5,1)));
      panel.add(Box.createGlue());

      // Et le retourner
      return panel;
   }



   /**
    * Placer dans un panel un couple etiquette/champ par ligne
    *
    * @param labels     un tableau d'etiquettes associees a chaque champ
    * @param fields     un tableau de champs de saisie
    * @param gridbag    le layout du panel cible
    * @param panel      le panel cible
    */
   private void addLabelledFields(JLabel labels[], JTextField fields[], GridBagLayout gridbag, Container panel)
   {
      // One constraints object serves every row. The anchor stays EAST throughout, while
      // gridwidth, fill and weightx are reset for each cell.
      GridBagConstraints constraints = new GridBagConstraints();
      // Anchor = EAST
      constraints.anchor = GridBagConstraints.EAST;
      // Rows follow labels.length. fields must be at least as long, or indexing throws; any extra
      // fields are skipped.
      int numberAreas = labels.length;

      // Placer les entrees les unes au-dessous des autres
      for (int area=0; area<numberAreas; area++)
      {
         // RELATIVE places the label next to last in its row, and REMAINDER then ends the row with
         // the field.
         constraints.gridwidth   = GridBagConstraints.RELATIVE;
         constraints.fill     = GridBagConstraints.NONE;
         // Spare width is shared about 0.2 to 0.9 between labels and fields.
         constraints.weightx     = 0.2;
         panel.add(labels[area], constraints);

         constraints.gridwidth = GridBagConstraints.REMAINDER;
         constraints.fill  = GridBagConstraints.HORIZONTAL;
         constraints.weightx  = 0.9;
         panel.add(fields[area], constraints);
      }
   }





   /*******************************************************************
    * Gerer les evenements de la part de RaceClient
    *******************************************************************/

   /**
    * Suite a la creation d'une partie
    *
    * @param createResult global result of game creation process.
    */
   public final void onConnectResult(Option createResult)
   {
      // Only number == 1 counts as connected. The creation thread hands both callbacks to the Swing
      // event thread.
      if (createResult.number == 1)
      {
         statusLabel.setText(Messages.getMessage("CONNECTEDSTR"));
         detailLabel.setText(Messages.getMessage("OPENINGINTERNETGAMESTR"));
      }
      else
      {
         statusLabel.setText(Messages.getMessage("CREATIONFAILEDSTR"));
         detailLabel.setText(" ");
         // Re-enabling the button and stopping the bar allows a retry. On success the dialog stays
         // open until onCreateResult.
         createButton.setEnabled(true);
         progressBar.setIndeterminate(false);
      }
   }


   /**
    * Suite au chargement d'une partie sur le reseau
    */
   public final void onCreateResult(boolean createResult)
   {
      if (createResult)
      {
         // On clot le dialogue, requete reussie
         created = true;
         dispose();
      }
      else
      {
         // Sinon on reactive le bouton et on affiche l'echec
         statusLabel.setText(Messages.getMessage("CREATIONFAILEDSTR"));
         detailLabel.setText(Messages.getMessage("CHECKFIREWALLSTR"));
         createButton.setEnabled(true);
         progressBar.setIndeterminate(false);
      }
   }


   /**
    * Gerer les interactions dans le dialogue
    */
   public final void actionPerformed(ActionEvent event)
   {
      JComponent source = (JComponent)event.getSource();

      // ==============================================================
      // Bouton Creer
      // ==============================================================
      if (source == createButton)
      {
         // Lire les donnees de la partie
         String gameName = nameField.getText();
         String gameParams = paramField.getText();

         // Les verifier
         if (gameName.length() > 0)
         {
            // Sanitize game name length
            if (gameName.length() > 60)
            {
               // For example, a 75-character name keeps its first 60 characters.
               gameName = gameName.substring(0, 60);
            }

            // Donnees saisies, modifier l'interface : afficher la barre
            // de progres et desactiver le bouton pour eviter un clic double
            createButton.setEnabled(false);
            statusLabel.setText(Messages.getMessage("CONNECTINGSTR"));
            detailLabel.setText(" ");
            progressBar.setIndeterminate(true);

            // Lancer la creation du jeu sur un nouveau thread. On suit le resultat dans les
            // methodes onConnectResult() onCreateResult()
            int dedicated = 0;

            if (dedicatedBox.isSelected())
            {
               dedicated = 1;
            }

            // Final copies let the anonymous thread capture the values; its instance initializer
            // stores them in its own fields.
            final String finalName = gameName;
            final String finalParams = gameParams;
            final int finalDedicated = dedicated;

            Thread createConnect = new Thread("CSCT")
            {
               public String name;
               public String params;
               public int dedicated;

               {
                  this.name = finalName;
                  this.params = finalParams;
                  this.dedicated = finalDedicated;
               }

               public final void run()
               {
                  Option connectResult = RaceClient.instance.createGame(name, params);

                  SwingUtilities.invokeLater(() -> onConnectResult(connectResult));

                  // The race is loaded only after a successful connect. Otherwise onCreateResult
                  // is never called and onConnectResult has already shown the failure.
                  if (connectResult.number == 1)
                  {
                     // dedicated is 1 when the checkbox is ticked, otherwise 0.
                     boolean loadResult = RaceClient.instance.loadRace(dedicated);

                     SwingUtilities.invokeLater(() -> onCreateResult(loadResult));
                  }
               }
            };

            createConnect.start();
         }
         else
         {
            // La saisie est invalide, afficher un message et n'affecter aucune
            // variable. L'utilisateur peut reessayer
            JOptionPane.showMessageDialog(this, Messages.getMessage("ONECHARMINSTR"), Messages.getMessage("ENTERGAMENAMESTR"), JOptionPane.ERROR_MESSAGE);
         }
      }
      // ============================================================================
      // Bouton Annuler
      // ============================================================================
      else if (source == cancelButton)
      {
         // Cancel only closes the dialog. A creation thread already running keeps going, and its
         // callbacks can still set `created` and the labels.
         dispose();
      }
   }
}
