/*
 * Shows a small modal chooser with two game types and a cancel button, stacked in one centred
 * column. Each choice button stores its code in selectedType and then disposes the dialog, so a
 * caller that shows it waits until the dialog closes and then reads that field.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

//依存 : JFrame
public final class GameTypeDialog extends JDialog {
    /**
     * Read after the dialog closes: 0 after the full race button, 1 after free qualifying; it
     * stays at -1 when Cancel is pressed or the window is closed.
     */
    public int selectedType = -1;
    public boolean cancelled = false;

    public GameTypeDialog( JFrame owner ) {
		// Modal, so making the dialog visible blocks the calling thread until the dialog is
		// closed.
		super( owner, true );
		setTitle( Messages.getString("SELECTGAMETYPESTR") );
		setSize( 160, 160 );
		setResizable( false );
		setLocationRelativeTo( null );
		// One shared size for all three buttons, so they line up in the centred column.
		Dimension d = new Dimension( 140, 25 );
		JLabel title = new JLabel( Messages.getString("SELECTGAMETYPESTR") );
		title.setAlignmentX( 0.5f );
		SizedButton fullRaceButton = new SizedButton( Messages.getString("FULLRACESTR"), d );
		fullRaceButton.setAlignmentX( 0.5f );
		fullRaceButton.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent ae ) {
			    // full race
			    selectedType = 0;
			    dispose();
			}
		    }
			);
		SizedButton freeQualifButton = new SizedButton( Messages.getString("FREEQUALIFTYPESTR"), d );
		freeQualifButton.setAlignmentX( 0.5f );
		freeQualifButton.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent ae ) {
			    // free qualifying
			    selectedType = 1;
			    dispose();
			}
		    }
			);
		SizedButton cancelButton = new SizedButton( Messages.getString("CANCELSTR"), d );
		cancelButton.setAlignmentX( 0.5f );
		cancelButton.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent ae ) {
			    // Leaves selectedType untouched, so the caller still sees -1.
			    dispose();
			}
		    }
			);
		Container cp = getContentPane();
		cp.setLayout( new BoxLayout( cp, BoxLayout.Y_AXIS ) );
		JPanel tableContainer = null;
		Dimension ds = new Dimension( 1, 3 );
		Dimension ds2 = new Dimension( 1, 5 );
		Dimension ds3 = new Dimension( 1, 20 );
		tableContainer = new JPanel();
		tableContainer.setLayout( new BoxLayout( tableContainer, BoxLayout.Y_AXIS ) );
		tableContainer.add( Box.createRigidArea( ds ) );
		tableContainer.add( title );
		tableContainer.add( Box.createRigidArea( ds2 ) );
		tableContainer.add( fullRaceButton );
		tableContainer.add( Box.createRigidArea( ds ) );
		tableContainer.add( freeQualifButton );
		tableContainer.add( Box.createRigidArea( ds3 ) );
		tableContainer.add( cancelButton );
		cp.add( tableContainer );
    }
}
