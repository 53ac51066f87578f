package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Chat view: a styled transcript on the left, the input line and send button under it, and the
 * player list on the right. The panel and the input field both report key events to this class.
 */
public final class ChatPanel extends JPanel implements ActionListener, KeyListener
{
    public NetworkSession netEngine = null;
    public JList playerList;

    public ImageIcon[] statusIcons = new ImageIcon[3];

    public PlayerModel playerModel;

    public TextField inputField;
    public JTextPane chatPane;
    public StyledDocument chatDocument;
    public JScrollPane chatScroll;
    public JButton sendButton;

    public PersistentPair localPlayer;
    public long lastActivityTime = 0;

    /**
     * Columns are: typed text, style name, icon base name, regex for replaceAll and replacement.
     * Columns 3 and 4 escape "(" and ")" for the regex. The replacement "<SMI:\)>" yields
     * "<SMI:)>", which equals column 1, so appendLine can find the style. Rows are tried in order,
     * so ":s" must stay after ":sifl:", which contains it.
     */
    public String[][] smileys = new String[][]{
            // texte saisi, nom du style, nom de l'icone (dans Resources/Smiley), motif de remplacement, code de remplacement.
            {":)", "<SMI:)>", "smile", ":\\)", "<SMI:\\)>"},
            {":(", "<SMI:(>", "sad", ":\\(", "<SMI:\\(>"},
            {":D", "<SMI:D>", "laugh", ":D", "<SMI:D>"},
            {":o", "<SMI:o>", "ohmy", ":o", "<SMI:o>"},
            {";)", "<SMI;)>", "wink", ";\\)", "<SMI;\\)>"}, // semicolon
            {":P", "<SMI:P>", "tongue", ":P", "<SMI:P>"},
            {":bash:", "<SMIbash>", "bash", ":bash:", "<SMIbash>"},
            {":clap:", "<SMIclap>", "clapping", ":clap:", "<SMIclap>"},
            {":furi:", "<SMIfuri>", "furious", ":furi:", "<SMIfuri>"},
            {":thum:", "<SMIthum>", "thumbup", ":thum:", "<SMIthum>"},
            {":sifl:", "<SMIsifl>", "siffle", ":sifl:", "<SMIsifl>"},
            {":s", "<SMI:s>", "confus", ":s", "<SMI:s>"},
    };


    /**
     * players is handed to the list model as is. localPlayer.status holds the local status, 0 to 2.
     */
    public ChatPanel(Vector players, PersistentPair localPlayer)
    {
        super();

        // utilise pour identifier les messages envoyes par ce client
        this.localPlayer = localPlayer;

        // Registered on the panel as well as the input field, so a key press on either marks
        // keyboard activity.
        addKeyListener(this);

        // The slot numbers are the status values: 0 none, 1 keyboard, 2 mouse. The list renderer
        // indexes this array with each player's index field.
        statusIcons[0] = new ImageIcon("Resources/none.gif");
        statusIcons[1] = new ImageIcon("Resources/clavier.gif");
        statusIcons[2] = new ImageIcon("Resources/souris.gif");


        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        chatPane = new JTextPane();
        chatPane.setEditable(false);
        chatPane.setPreferredSize(new Dimension(250, 270));
        chatPane.setMinimumSize(new Dimension(10, 10));
        chatPane.setMaximumSize(new Dimension(250, 500));

        // charger smileys etc.
        chatDocument = chatPane.getStyledDocument();
        // Must run before any appendLine, which looks styles up by name ("bold" and each smiley
        // code).
        initStyles(chatDocument);

        // auto-scroll
        chatDocument.addDocumentListener(new AutoScrollListener(chatPane, true));

        // chat content scroller
        chatScroll = new JScrollPane(chatPane);
        chatScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The maximum size is held at the preferred size, so the horizontal BoxLayout does not
        // stretch the field over the send button's space.
        inputField = new TextField(20)
        {
            public final Dimension getMaximumSize()
            {
                return new Dimension(getPreferredSize().width, getPreferredSize().height);
            }
        };

        inputField.setText("");
        inputField.setEnabled(true);
        inputField.addKeyListener(this);

        sendButton = new JButton(Messages.getString("SENDSTR"));
        sendButton.addActionListener(this);

        // etat des joueurs : 0 aucun, 1 clavier, 2 souris (voir statusIcons)
        playerModel = new PlayerModel(players);

        playerList = new JList(playerModel);
        playerList.setCellRenderer(new PlayerCellRenderer());
        playerList.setVisibleRowCount(10);

        // A fixed width of 130 keeps the player column steady whatever the names are.
        playerList.setFixedCellWidth(130);
        playerList.setMinimumSize(new Dimension(130, 100));
        playerList.setMaximumSize(new Dimension(130, 800));

        // Clicks on the list do not take focus away from the input field.
        playerList.setFocusable(false);

        JScrollPane playerScroll = new JScrollPane(playerList);
        // The size is the viewport's, with the scroll bar's width that the list's own fixed height
        // made room for, so the list itself grows with its rows and scrolls.
        playerScroll.getViewport().setPreferredSize(
                new Dimension(130 + playerScroll.getVerticalScrollBar().getPreferredSize().width, 200));

        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
        inputPanel.add(inputField);
        inputPanel.add(Box.createRigidArea(new Dimension(5, 1)));
        inputPanel.add(sendButton);

        JPanel chatPanel = new JPanel();
        chatPanel.setLayout(new BoxLayout(chatPanel, BoxLayout.X_AXIS));
        chatPanel.add(Box.createRigidArea(new Dimension(5, 1)));
        JPanel panelLeft = new JPanel();
        panelLeft.setLayout(new BoxLayout(panelLeft, BoxLayout.Y_AXIS));
        panelLeft.add(chatScroll);
        panelLeft.add(Box.createRigidArea(new Dimension(1, 2)));
        panelLeft.add(inputPanel);
        chatPanel.add(panelLeft);
        chatPanel.add(Box.createRigidArea(new Dimension(2, 1)));
        chatPanel.add(playerScroll);
        chatPanel.add(Box.createRigidArea(new Dimension(5, 1)));
        this.add(chatPanel);
        this.setSize(this.getPreferredSize());

        inputField.requestFocus();
    }


    // ajouter un netEngine - remplace eventuellement le precedent
    public final void setNetEngine(NetworkSession netEngine)
    {
        this.netEngine = netEngine;
        if (this.netEngine != null)
        {
            appendLine("NetEngine OK");
        } else
        {
            appendLine("No NetEngine");
        }
        try
        {
            chatDocument.insertString(chatDocument.getLength(), Messages.getString("COMMANDSTR") + '\n', null);
        } catch (BadLocationException e)
        {
        }
    }

    // effacer le chat
    public final void clearChat()
    {
        // The transcript is swapped for an empty document, not deleted. chatDocument keeps
        // receiving appendLine output, so restoreChat shows everything, including lines that
        // arrived while it was hidden.
        DefaultStyledDocument doc = new DefaultStyledDocument();
        chatPane.setStyledDocument(doc);
    }

    // restaurer le chat
    public final void restoreChat()
    {
        chatPane.setStyledDocument(chatDocument);
        // The caret is placed at the end so the latest lines are in view.
        chatPane.setCaretPosition(chatDocument.getLength());
    }

    // recuperer le contenu de la ligne d'entree
    public final String getInputText()
    {
        return inputField.getText();
    }

    // changer le contenu de la ligne d'entree
    public final void setInputText(String s)
    {
        inputField.setText(s);

        // Text set from code counts as keyboard activity (state 1).
        markActivity(1);
    }

    // changer l'etat du joueur local
    public final void markActivity(int state_index)
    {
        if (netEngine == null)
        {
            return;
        }

        // s'il n'y a pas de changement, ne rien faire
        if (localPlayer.status != state_index)
        {
            // changer l'etat du joueur local
            localPlayer.status = state_index;
            // envoyer les changements au reseau
            netEngine.sendPlayerState();

            // mettre a jour notre index
            if (netEngine.role == 0)
            {
                // In role 0, row 0 of the list stands for the local player. The call also fires a
                // list change so the icon repaints.
                updatePlayerState(0, localPlayer.status);
            }
        }

        // on garde une trace de la derniere activite
        if (state_index != 0)
        {
            // Only states 1 and 2 count as activity, so resetting to 0 leaves the timestamp alone.
            lastActivityTime = System.currentTimeMillis();
        }
    }


    // envoyer la ligne d'entree
    public final void sendInput()
    {
        String s1 = inputField.getText();
        if (s1.length() > 0)
        {
            if (s1.startsWith("/smiley"))
            {
                try
                {
                    for (int i = 0; i < smileys.length; i++)
                    {
                        chatDocument.insertString(chatDocument.getLength(), smileys[i][0] + "  ", null);
                        // A single space in the smiley style is drawn as its icon.
                        chatDocument.insertString(chatDocument.getLength(), " ", chatDocument.getStyle(smileys[i][1]));
                        chatDocument.insertString(chatDocument.getLength(), "\n", null);
                    }
                } catch (BadLocationException _e)
                {
                }
            } else if (s1.startsWith("/help"))
            {
                try
                {
                    chatDocument.insertString(chatDocument.getLength(), "********************\n", null);
                    chatDocument.insertString(chatDocument.getLength(), Messages.getString("REMOVEPLAYERTXTSTR") + '\n', null);
                    chatDocument.insertString(chatDocument.getLength(), Messages.getString("RESTOREPLAYERTXTSTR") + '\n', null);
                    chatDocument.insertString(chatDocument.getLength(), Messages.getString("SMILEYTXTSTR") + '\n', null);
                    chatDocument.insertString(chatDocument.getLength(), Messages.getString("SYNCTXTSTR") + '\n', null);
                    chatDocument.insertString(chatDocument.getLength(), "********************\n", null);
                } catch (BadLocationException _e)
                {
                }
            }
            // verifier s'il faut envoyer privatement
            else if (s1.startsWith("/msg "))
            {
                RaceClient.instance.sendMessage(s1);
            } else
            {
                // remplacer chaque emoticone par son code (colonne 3 -> 4)
                for (int i = 0; i < smileys.length; i++)
                {
                    // The literal is tested first, so replaceAll runs only when the smiley can
                    // occur.
                    if (s1.indexOf(smileys[i][0]) != -1)
                    {
                        s1 = s1.replaceAll(smileys[i][3], smileys[i][4]);
                    }
                }

                // Example: name "Bob" and "hi :)" give "<boldBob><SMI:)>"-style text, "<boldBob>hi
                // <SMI:)>". appendLine shows "Bob>" in bold, then "hi " and the icon. A '>' inside
                // the name cuts the bold part short.
                String s2 = "<bold" + localPlayer.first + ">" + s1;
                // ligne a ajouter a notre chat...
                appendLine(s2);
                // envoyer vers le reseau...
                if (netEngine != null)
                {
                    // The local echo comes first, so the line appears even without a network.
                    sendToNetwork(s2);
                }
            }

            // et effacer
            inputField.setText("");
            inputField.requestFocus();
        }
    }

    // envoyer la chaine via le moteur reseau actif
    private void sendToNetwork(String data)
    {
        // The status drops to 0 (and is sent if it changed) before the chat line goes out.
        if (netEngine == null)
        {
            return;
        }

        // remettre l'etat du joueur local a 0
        markActivity(0);

        // passer le reseau
        netEngine.handleChatCommand(data);
    }

    // ajouter une ligne de texte au chat
    public final void appendLine(String line)
    {
        try
        {
            int posStart = 0, curPos;
            int posBold = line.indexOf("<bold");
            if (posBold == 0)
            {
                curPos = line.indexOf(">", 0) + 1;
                String append = line.substring(posBold + 5, curPos);
                chatDocument.insertString(chatDocument.getLength(), append, chatDocument.getStyle("bold"));
                posStart = curPos;
            }

            // recuperer positions hypothetiques des smileys
            int posSearch = line.indexOf("<SMI");

            if (posSearch != -1)
            {
                while (posSearch != -1)
                {
                    // ajouter le texte avant le smiley si necessaire
                    if (posStart != posSearch)
                    {
                        String append = line.substring(posStart, posSearch);
                        chatDocument.insertString(chatDocument.getLength(), append, null);
                        posStart = posSearch;
                    }
                    // recuperer le code du smiley entre les chevrons
                    curPos = line.indexOf(">", posStart) + 1;
                    // Without a closing '>', the rest is plain text.
                    if (curPos == 0)
                    {
                        chatDocument.insertString(chatDocument.getLength(), line.substring(posStart) + '\n', null);
                        break;
                    }
                    String append = line.substring(posSearch, curPos);
                    // inserer le texte du smiley + icone
                    chatDocument.insertString(chatDocument.getLength(), " ", chatDocument.getStyle(append));
                    posStart = curPos;
                    // continuer la recherche a partir du curPos
                    posSearch = line.indexOf("<SMI", posStart);
                    // si plus rien trouve, ajouter le reste
                    if (posSearch == -1)
                    {
                        String append2 = line.substring(posStart);
                        chatDocument.insertString(chatDocument.getLength(), append2 + '\n', null);
                        posStart = posSearch;
                    }
                }
            }

            // pas de smiley, inserer la ligne
            else
            {
                String append = line.substring(posStart);
                chatDocument.insertString(chatDocument.getLength(), append + '\n', null);
            }
        } catch (BadLocationException _e)
        {
        }
    }

    // creer les styles du document (regular, bold et un style par smiley)
    public final void initStyles(StyledDocument doc)
    {
        Style def = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);

        Style regular = doc.addStyle("regular", def);
        StyleConstants.setFontFamily(def, "SansSerif");

        Style temp = doc.addStyle("bold", regular);
        StyleConstants.setBold(temp, true);

        ImageIcon sourceIcon = null;
        String iconPath = null;
        for (int i = 0; i < smileys.length; i++)
        {
            temp = doc.addStyle(smileys[i][1], regular);
            StyleConstants.setAlignment(temp, StyleConstants.ALIGN_CENTER);
            sourceIcon = null;
            iconPath = "Resources/Smiley/" + smileys[i][2] + ".gif";
            if ((sourceIcon = loadIcon(iconPath, smileys[i][2])) == null)
            {
            } else
            {
                StyleConstants.setIcon(temp, sourceIcon);
            }
        }
    }

    // ImageIcon
    public final ImageIcon loadIcon(String location, String desc)
    {
        return new ImageIcon(location, desc);
    }

    // modifier le tableau de joueurs
    public final void setPlayers(Vector v)
    {
        // The model takes the new vector as is and notifies the list.
        playerModel.setItems(v);
    }

    // mettre a jour l'etat du joueur i a state/index
    public final void updatePlayerState(int i, int state_index)
    {
        // An out-of-range i changes nothing, but a change event is still fired.
        playerModel.setItemIndex(i, state_index);
    }

    // JComponent;
    public final void actionPerformed(ActionEvent e)
    {
        JComponent jc = (JComponent) e.getSource();
        if (jc == sendButton)
        {
            sendInput();
        }
    }

    // KeyListener;
    public final void keyTyped(KeyEvent _e)
    {
    }

    // KeyListener;
    public final void keyPressed(KeyEvent _e)
    {
        // Any key press sets keyboard activity (state 1). Sending resets it to 0.
        markActivity(1);
    }

    // KeyListener;
    public final void keyReleased(KeyEvent e)
    {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_ENTER)
        {
            // Sending happens on release, so the Enter press has already marked activity first.
            sendInput();
        }

        boolean ctrl = e.isControlDown();
        char ckey = e.getKeyChar();
        // Where Ctrl+Space has typed a space into the field, that space is dropped before
        // completing, then the caret moves to the end of the completed text.
        if (ctrl && (ckey == ' '))
        {
            // s'agissant d'espace, il faut retirer le caractere precedent
            String text = inputField.getText();
            if (text.endsWith(" "))
            {
                inputField.setText(text.substring(0, text.length() - 1));
            }

            // completer le mot et ajouter le resultat
            RaceClient.instance.completeWord();
            text = inputField.getText();
            // replacer la position du curseur apres le complement
            inputField.setCaretPosition(text.length());
        }
    }


    /**
     * One label serves every row. It is opaque so the selection background shows. Rows with a null
     * value get the label back unchanged.
     */
    final class PlayerCellRenderer extends JLabel implements ListCellRenderer
    {
        public PlayerCellRenderer()
        {
            super();
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        /**
         * This is the only method defined by ListCellRenderer.
         * We just reconfigure the JLabel each time we're called.
         */
        public final Component getListCellRendererComponent(
                JList _list,
                Object value,            // le PersistentPair rencontre
                int _index,          // le n? absolu dans le modele
                boolean isSelected,      // element selectionne
                boolean _cellHasFocus)   // pas utilise
        {
            if (value == null)
                return this;

            // recuperer l'etat du joueur
            int state = ((PersistentPair) value).status;

            //Configurer le composant
            if (isSelected)
            {
                setBackground(_list.getSelectionBackground());
                setForeground(_list.getSelectionForeground());
            } else
            {
                setBackground(_list.getBackground());
                setForeground(_list.getForeground());
            }

            // state must be 0 to 2, the range of statusIcons.
            ImageIcon img = ChatPanel.this.statusIcons[state];
            setIcon(img);
            if (img != null)
            {
                setText(((PersistentPair) value).first);
                setFont(_list.getFont());
            }

            return this;
        }
    } // inner class


    /**
     * Wraps the given vector without copying it. Outside edits to the vector show only after the
     * next change event.
     */
    final class PlayerModel extends AbstractListModel
    {
        // container des joueurs
        public Vector items = null;

        public PlayerModel(Vector v)
        {
            items = v;
        }

        private void fireChange()
        {
            fireContentsChanged(this, 0, getSize());
        }

        // modifier les informations a partir d'un nouveau vecteur
        public final void setItems(Vector v)
        {
            items = v;
            fireChange();
        }

        // modifier l'etat du joueur demande
        public final void setItemIndex(int i, int index)
        {
            if (i < 0 || i >= getSize())
            {
                // hors portee
            } else
            {
                PersistentPair item = (PersistentPair) items.elementAt(i);
                item.status = index;
            }

            fireChange();
        }

        // ListModel;
        public final int getSize()
        {
            return items.size();
        }

        // ListModel;
        public final Object getElementAt(int i)
        {
            // Out-of-range indexes give null, which the renderer accepts.
            if (i >= 0 && i < items.size())
            {
                return items.elementAt(i);
            }
            return null;
        }

    } // inner class


} // class ChatPanel;
