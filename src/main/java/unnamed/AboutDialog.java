/*
 * Builds a modal About dialog entirely in its constructor. A logo picture, credit and contact text
 * lines and an OK button are stacked top to bottom and centred in one panel with a vertical
 * BoxLayout. Short or taller rigid gaps between them mark the groups, and that panel is the only
 * child of the content pane.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * The About box of the game.
 */
public final class AboutDialog extends JDialog
{   
    
	public AboutDialog(Frame parent)
    {
        // The true flag makes the dialog modal, so a caller that shows it stays blocked until the
        // OK button disposes it.
        super(parent,true);
        setTitle(Messages.getString("ABOUTFDSTR"));

        setSize(300,360);
        setResizable(false);
        // A null argument centres the dialog on the screen rather than on the parent; it comes
        // after setSize so the centring uses the final size.
        setLocationRelativeTo(null);

        // Creates the Components of the  Dialog.
        JLabel logoLabel = new JLabel(new ImageIcon("Resources/Formula-De_Logo.gif"));
        // An X alignment of 0.5 centres a component within the vertical BoxLayout; every component
        // here uses the same value, so they all share one centre line.
        logoLabel.setAlignmentX(0.5f);
        
        JLabel authorLabel = new JLabel("Board Game Authors :");
        authorLabel.setAlignmentX(0.5f);

        JLabel boardAuthorLabel = new JLabel("Jane DOE and John ROE");
        boardAuthorLabel.setAlignmentX(0.5f);
        
        JLabel adaptationLabel = new JLabel("Computer Adaptation :");
        adaptationLabel.setAlignmentX(0.5f);
        
        JLabel adaptorLabel = new JLabel("Sam SAMPLE");
        adaptorLabel.setAlignmentX(0.5f);
        
        JLabel adaptorEmailLabel = new JLabel("contact@game.example");
        adaptorEmailLabel.setAlignmentX(0.5f);
        
        JLabel urlLabel = new JLabel("http://game.example");
        urlLabel.setAlignmentX(0.5f);
        
        JLabel versionLabel = new JLabel("version 0.944");
        versionLabel.setAlignmentX(0.5f);

        JButton okButton = new JButton("OK");
        okButton.setAlignmentX(0.5f);
        okButton.addActionListener(new ActionListener() 
        		{
						public void actionPerformed(ActionEvent e) 
						{
							dispose();	
						}
				});
        
        
        // Pack The Components in the Dialog.    
        
        Container cp;
        cp=getContentPane();
        cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS) );

        // vertSmall gives a 2-pixel gap between lines of one group and vertBig a 10-pixel gap
        // between groups and around the button; the width of 1 barely matters in a vertical box.
        Dimension vertSmall = new Dimension(1,2);
        Dimension vertBig = new Dimension(1,10);
        
        JPanel globalPanel = new JPanel();
        globalPanel.setLayout( new BoxLayout(globalPanel, BoxLayout.Y_AXIS) );
        // The order of these add calls is the top-to-bottom order on screen.
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(logoLabel);
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(authorLabel);
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(boardAuthorLabel);
        globalPanel.add(Box.createRigidArea(vertBig));
        globalPanel.add(adaptationLabel);
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(adaptorLabel);
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(adaptorEmailLabel);
        globalPanel.add(Box.createRigidArea(vertSmall));
        globalPanel.add(urlLabel);
        globalPanel.add(Box.createRigidArea(vertBig));
        globalPanel.add(versionLabel);
        globalPanel.add(Box.createRigidArea(vertBig));
        globalPanel.add(okButton);
        globalPanel.add(Box.createRigidArea(vertBig));
        cp.add(globalPanel);
    }
    
}
