package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

// non-modal dialog offering the aspiration move
public final class AspirationDialog extends JDialog
{

    private CircuitGame controller = null;
    private int index = -1;

    public AspirationDialog (final Frame parent, CircuitGame master, int cell) {

        // Non-modal, so the game window keeps taking input while this offer is shown.
        super (parent, /* modal */ false);
        setTitle (Messages.getMessage ("ASPIRETITLESTR"));

        // The fixed size and disabled resizing keep the two captions and the button laid out as
        // planned.
        setSize (250, 120);
        setResizable (false);
        // A null reference centres the dialog on the screen, not on the parent.
        setLocationRelativeTo (null);

        // the dialog can only be left by clicking the button
        setDefaultCloseOperation (javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        controller = master;
        index = cell;

        Dimension buttonSize = new Dimension (60, 30);

        JLabel caption1 = new JLabel (Messages.getMessage ("ASPIRESTR1"));
        caption1.setAlignmentX (Component.CENTER_ALIGNMENT);

        JLabel caption2 = new JLabel (Messages.getMessage ("ASPIRESTR2"));
        caption2.setAlignmentX (Component.CENTER_ALIGNMENT);

        // click to decline the aspiration: the move ends where the car stands
        SizedButton declineButton = new SizedButton (new javax.swing.ImageIcon (
                "Resources/aspiration.gif"), buttonSize);
        declineButton.setAlignmentX (Component.CENTER_ALIGNMENT);
        declineButton.addActionListener (new ActionListener () {

            @Override
            public void actionPerformed (ActionEvent e) {
                // Reports back the player index fixed at construction, whatever state the game is
                // in now.
                controller.acceptSelection (index);
            }
        });

        Container paneParent = getContentPane ();
        paneParent.setLayout (new BoxLayout (paneParent,
                BoxLayout.Y_AXIS));

        Dimension smallPadding = new Dimension (1, 3);
        Dimension largePadding = new Dimension (1, 10);

        JPanel panel = null;
        panel = new JPanel ();
        panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));

        panel.add (Box.createRigidArea (smallPadding));
        panel.add (caption1);
        panel.add (Box.createRigidArea (smallPadding));
        panel.add (caption2);

        // space between the text and the button
        panel.add (Box.createRigidArea (largePadding));

        panel.add (declineButton);
        paneParent.add (panel);
    }

}
