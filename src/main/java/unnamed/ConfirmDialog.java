/*
 * Modal dialog that asks a player to accept or refuse an amount for their car, showing the name,
 * car image and a two-digit amount on a fixed pixel layout. Because it is modal, the caller's show
 * call returns only after a button disposes it. The caller then reads accepted, which only the
 * accept button sets to true.
 */
package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

public final class ConfirmDialog extends JDialog implements ActionListener
{
    private SizedButton acceptButton = null;
    private SizedButton refuseButton = null;
    public boolean accepted = false;

    public ConfirmDialog(Frame owner, CircuitGame session, Player player, Car car, int value)
    {
	super(owner, true);

	this.accepted = false;

	setSize(250, 170);
	setTitle(Messages._("PITSTR"));
	setResizable(false);
	setLocationRelativeTo(null);
	// With the window's close control disabled, the dialog can only be closed through
	// actionPerformed by one of the two buttons.
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	loadTokenIcon();

	JLabel nameLabel = new JLabel(player.name);
	JLabel carLabel = new JLabel(new ImageIcon(car.scaledImage));
	JLabel jetonLabel = new JLabel(new ImageIcon("Resources/denoir.gif"));

	String message;
	// Pads to two characters: 7 becomes "07" and 12 stays "12".
	if (value < 10)
	    message = "0" + value;
	else
	    message = "" + value;

	JLabel amountLabel = new JLabel(message);
	amountLabel.setForeground(Color.white);

	this.acceptButton = new SizedButton(Messages._("ACCEPTSTR"), new Dimension(90, 24), this);
	this.refuseButton = new SizedButton(Messages._("REFUSESTR"), new Dimension(90, 24), this);

	// Accept is disabled when the amount is below the car's maximum and no higher than its current
	// energy. With maxEnergy 20 and energy 12, an amount of 10 disables it, while 15 or 20 leaves
	// it enabled.
	if (value != car.maxEnergy && value <= car.energy)
	    this.acceptButton.setEnabled(false);

	nameLabel.setLocation(10, 10);
	nameLabel.setSize(nameLabel.getPreferredSize());
	carLabel.setLocation(75, 5);
	carLabel.setSize(carLabel.getPreferredSize());
	jetonLabel.setLocation(107, 60);
	jetonLabel.setSize(jetonLabel.getPreferredSize());
	amountLabel.setLocation(115, 65);
	amountLabel.setSize(amountLabel.getPreferredSize());
	this.acceptButton.setLocation(25, 110);
	this.acceptButton.setSize(this.acceptButton.getPreferredSize());
	this.refuseButton.setLocation(130, 110);
	this.refuseButton.setSize(this.refuseButton.getPreferredSize());

	Container contentPane = getContentPane();
	// With a null layout, each component keeps the location and preferred size set above.
	contentPane.setLayout(null);
	contentPane.add(nameLabel);
	contentPane.add(carLabel);
	contentPane.add(amountLabel);
	contentPane.add(jetonLabel);
	contentPane.add(this.acceptButton);
	contentPane.add(this.refuseButton);
    }

    private void loadTokenIcon()
    {
	ImageIcon jetonIcon = new ImageIcon("Resources/jeton.gif");
    }

    public final void actionPerformed(ActionEvent ae)
    {
	JComponent source = (JComponent) ae.getSource();

	// Refuse only closes the dialog, so accepted stays false as set in the constructor.
	if (source == this.acceptButton)
	{
	    this.accepted = true;
	    dispose();
	}
	else if (source == this.refuseButton)
	    dispose();
    }
}
