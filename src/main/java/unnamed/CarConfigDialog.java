/*
 * Builds a modal dialog in which a player moves points among six car stats and picks one of three
 * tyre compounds, then accepts or cancels. The constructor copies the car's base stats into a
 * fresh Bonus held in carSetup, builds each panel and places it at fixed pixel positions in a null
 * layout. Every click goes to actionPerformed, which moves one point between a stat and the
 * pitsLeft pool. It then redraws that stat's row, re-enables arrows as needed, and refreshes the
 * pool label, the stand slots and the OK button. Only OK sets accepted, while carSetup carries the
 * edits either way.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

//**********************************************************************
//
//    CLASS CarConfigDialog
//
//**********************************************************************

public final class CarConfigDialog extends JDialog implements ActionListener {
	/**
	 * Filled by loadIcons; the row builders hand the arrow and stat icons to their buttons and
	 * labels, so loadIcons has to run before them.
	 */
	private ImageIcon leftArrowIcon = null;
	private ImageIcon rightArrowIcon = null;
	private ImageIcon tyreIcon = null;
	private ImageIcon brakeIcon = null;
	private ImageIcon fuelIcon = null;
	private ImageIcon bodyIcon = null;
	private ImageIcon engineIcon = null;
	private ImageIcon spareIcon = null;	
	private ImageIcon standIcon = null;
	private ImageIcon standUsedIcon = null;
	private JLabel pitLeftLabel;	
	/**
	 * One label per unit of player.capacity, built by createStandPanel and painted by
	 * updateStandIcons.
	 */
	private JLabel standLabels[];	
	/**
	 * Each stat row has six labels. The tyre, brake and fuel rows draw icons from index 0 and put
	 * the overflow "+n" text on index 5. The body, engine and spare rows keep index 0 for the text
	 * and draw icons from index 1.
	 */
	private JLabel tyreLabels[];
	/**
	 * In the tyre, brake and fuel rows, slot 0 (left arrow) lowers the stat and slot 1 (right
	 * arrow) raises it. The body, engine and spare rows swap this, so slot 0 raises and slot 1
	 * lowers.
	 */
	private SizedButton tyreButtons[] = new SizedButton[2];
	private JLabel brakeLabels[];
	private SizedButton brakeButtons[] = new SizedButton[2];
	private JLabel fuelLabels[];
	private SizedButton fuelButtons[] = new SizedButton[2];
	private JLabel bodyLabels[];
	private SizedButton bodyButtons[] = new SizedButton[2];
	private JLabel engineLabels[];
	private SizedButton engineButtons[] = new SizedButton[2];
	/**
	 * The spare row shows carSetup.tyrePoints, while the tyre row shows carSetup.tyres.
	 */
	private JLabel spareLabels[];	
	private SizedButton spareButtons[] = new SizedButton[2];
	/**
	 * Read for name, capacity and remaining; capacity also sizes the stand slot loops.
	 */
	private Player player = null;
	private Car car = null;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Hard, soft and wet map to tyreType 0, 2 and 1, both in the preselection from car.stage and
	 * in actionPerformed.
	 */
	private JRadioButton hardTyreRadio = null;
	private JRadioButton softTyreRadio = null;
	private JRadioButton wetTyreRadio = null;	
	/**
	 * Both stay 0 outside controlMode 1.
	 */
	private int pitsLeft = 0;
	/**
	 * Upper bound on pitsLeft; OK stays enabled only while pitsLeft does not exceed it.
	 */
	private int pitsMax = 0;
	/**
	 * Changed live by every click, even when the dialog is later cancelled, so accepted is what
	 * tells the two outcomes apart.
	 */
	public Bonus carSetup = null;
	public boolean accepted = false;

    //====================================================================
    //
    //    CarConfigDialog()
    // 
    //====================================================================	

	public CarConfigDialog(Frame f, Player player, Car car) {
		// Passing true makes the dialog modal, so showing it blocks input to the owner frame until
		// it is disposed.
		super(f, true);
		setSize(350, 225);
		setTitle("Car config");
		setResizable(false);
		// A null reference component centres the dialog on the screen.
		setLocationRelativeTo(null);
		
		this.player = player;
		this.car = car;
		
		// Points already spent before the dialog opens. With capacity 4 and remaining 1 the charge
		// is 3, which equals the usedPoints that updateStandIcons later derives in controlMode 1.
		int charge = player.capacity - player.remaining;
		
		// Outside controlMode 1 both counters stay 0. Every spending button then starts disabled,
		// and a stat can only be raised after another is lowered. Any net lowering pushes pitsLeft
		// above pitsMax and disables OK.
		if (RaceClient.instance.controlMode == 1) {
			pitsLeft = player.remaining;
			pitsMax = player.capacity;
		}
		
		// carSetup has to exist before the panels below are built, because createStandPanel writes
		// carSetup.usedPoints and createTyrePanel writes carSetup.tyreType.
		carSetup = new Bonus(
			car.baseStatZ, car.baseStatA, car.baseStatB, 
			car.baseStatC, car.baseStatD, car.baseStatE, 
			car.stage, charge);
		
		// Must come before the row builders below, which read the icon fields.
		loadIcons();

		JLabel playerLabel = new JLabel(player.name);
		JLabel carPic = new JLabel(new ImageIcon(car.scaledImage));
		JPanel controlPanel = createControlPanel();
		// The stand panel must be built before the pit panel. createPitPanel calls updatePitLabel,
		// which calls updateStandIcons and indexes standLabels.
		JPanel standPanel = createStandPanel();
		JPanel pitPanel = createPitPanel();
		JPanel tyreTypePanel = createTyrePanel();
		JPanel tyrePanel = createTyreRow();
		JPanel brakePanel = createBrakeRow();
		JPanel fuelPanel = createFuelRow();
		JPanel bodyPanel = createBodyRow();
		JPanel enginePanel = createEngineRow();
		JPanel sparePanel = createSpareRow();
		
		// One column with as many rows as are added; the three rows share the 72-pixel height set
		// below, 24 pixels each.
		JPanel leftStats = new JPanel(new GridLayout(0, 1));
		leftStats.add(tyrePanel);
		leftStats.add(brakePanel);
		leftStats.add(fuelPanel);
		
		JPanel rightStats = new JPanel();
		// A vertical box stacks the mirrored rows; each row's leading glue pushes its contents
		// towards the right edge.
		rightStats.setLayout(new BoxLayout(rightStats, BoxLayout.Y_AXIS));
		rightStats.setAlignmentX(Component.RIGHT_ALIGNMENT);
		rightStats.add(bodyPanel);
		rightStats.add(enginePanel);					
		rightStats.add(sparePanel);

		// Every component is positioned and sized by hand, because the content pane uses a null
		// layout and no manager will do it.
		playerLabel.setLocation(40, 20);
		playerLabel.setSize(playerLabel.getPreferredSize());
		
		carPic.setLocation(125, 5);
		carPic.setSize(carPic.getPreferredSize());
		
		pitPanel.setLocation(245, 15);
		pitPanel.setSize(pitPanel.getPreferredSize());
		
		standPanel.setLocation(245, 45);
		standPanel.setSize(standPanel.getPreferredSize());
						
		tyreTypePanel.setLocation(110, 45);
		tyreTypePanel.setSize(tyreTypePanel.getPreferredSize());
		
		leftStats.setLocation(1, 80);
		leftStats.setSize(174, 72);
		rightStats.setLocation(170, 80);
		rightStats.setSize(174, 72);
		
		controlPanel.setLocation(125, 160);
		controlPanel.setSize(controlPanel.getPreferredSize());
		
		Container c = getContentPane();
		c.setLayout(null);
		c.add(playerLabel);
		c.add(carPic);
		c.add(pitPanel);
		c.add(tyreTypePanel);
		c.add(standPanel);
		c.add(leftStats);
		c.add(rightStats);
		c.add(controlPanel);
	}

    //====================================================================
    //
    //    loadIcons()
    // 
    //====================================================================	

	private void loadIcons() {
		
		// These are file names relative to the process working directory, not classpath resources.
		standIcon = new ImageIcon("Resources/stand.gif");
		standUsedIcon = new ImageIcon("Resources/standUsed.gif");
		leftArrowIcon = new ImageIcon("Resources/butLeft.gif");
		rightArrowIcon = new ImageIcon("Resources/butRight.gif");
		tyreIcon = new ImageIcon("Resources/pneu.gif");
		brakeIcon = new ImageIcon("Resources/frein.gif");
		fuelIcon = new ImageIcon("Resources/conso.gif");
		bodyIcon = new ImageIcon("Resources/carrosserie.gif");
		engineIcon = new ImageIcon("Resources/moteur.gif");
		spareIcon = new ImageIcon("Resources/tdr.gif");		
	}

    //====================================================================
    //
    //    createControlPanel()
    // 
    //====================================================================	
    
	private JPanel createControlPanel() {
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		// Glue at both ends centres OK and Cancel, and the 5-pixel rigid areas keep them apart.
		controlPanel.add(Box.createGlue());
		
		// Labels come from Messages by key; both buttons report to actionPerformed, which closes
		// the dialog.
		okButton = new JButton(Messages.getString("OKSTR"));
		okButton.addActionListener(this);
		controlPanel.add(okButton);
		
		controlPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		
		cancelButton = new JButton(Messages.getString("CANCELSTR"));
		cancelButton.addActionListener(this);
		controlPanel.add(cancelButton);
		
		controlPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		controlPanel.add(Box.createGlue());
		return controlPanel;
	}

    //====================================================================
    //
    //    createPitPanel()
    // 
    //====================================================================	

	private JPanel createPitPanel() {
		JPanel pitPanel = new JPanel();
		pitPanel.setLayout(new BoxLayout(pitPanel, BoxLayout.X_AXIS));
	
		// The label must exist before updatePitLabel writes into it.
		pitLeftLabel = new JLabel();
		pitPanel.add(pitLeftLabel);		
		updatePitLabel();
		return pitPanel;
	}
    
    //====================================================================
    //
    //    updatePitLabel()
    // 
    //====================================================================	

	private void updatePitLabel() {
		
		// Pads single digits with a leading zero, so 3 shows as "03" and 12 as "12". pitsLeft
		// never goes negative, because raising a stat requires it to be positive.
		if (pitsLeft < 10) {
			pitLeftLabel.setText(Messages.getString("PITLEFTSTR") + "0" + pitsLeft);		
		} else {
			pitLeftLabel.setText(Messages.getString("PITLEFTSTR") + pitsLeft);
		}
		// Keeps the stand slots, and in controlMode 1 carSetup.usedPoints, in step with every pool
		// change.
		updateStandIcons();
	}

    //====================================================================
    //
    //    createStandPanel()
    // 
    //====================================================================	
	
	private JPanel createStandPanel() {
		JPanel standPanel = new JPanel();
		standPanel.setLayout(new BoxLayout(standPanel, BoxLayout.X_AXIS));

		// One slot per unit of capacity; a capacity of 0 leaves the panel empty.
		standLabels = new JLabel[player.capacity];
		
		for (int i = 0; i < player.capacity; i++) {
			standLabels[i] = new JLabel();
			standPanel.add(standLabels[i]);
		}
		// Reads pitsLeft, which the constructor has already set by this point.
		updateStandIcons();
		return standPanel;
	}

    //====================================================================
    //
    //    updateStandIcons()
    // 
    //====================================================================	

	private void updateStandIcons() {
		
		// In controlMode 1 the first pitsLeft slots show as free and the rest as used. With capacity 4
		// and 1 left, slots 1..3 show as used and usedPoints becomes 3. Other modes show every slot
		// as free and leave usedPoints untouched.
		for (int i = 0; i < player.capacity; i++) {
			if (RaceClient.instance.controlMode == 1 && i >= pitsLeft) {
				standLabels[i].setIcon(standUsedIcon);
			} else {
				standLabels[i].setIcon(standIcon);
			}
		}
		
		if (RaceClient.instance.controlMode == 1) {
			// Goes negative when lowering stats pushes pitsLeft past pitsMax. For example,
			// capacity 4 with 5 left gives -1, and refreshOkButton has disabled OK in that state.
			carSetup.usedPoints = pitsMax - pitsLeft;
		}
	}

    //====================================================================
    //
    //    createTyrePanel()
    // 
    //====================================================================	
    
	private JPanel createTyrePanel() {
		JPanel tyrePanel = new JPanel();
		tyrePanel.setLayout(new BoxLayout(tyrePanel, BoxLayout.X_AXIS));

		ImageIcon hardUnselIcon = new ImageIcon("Resources/PneuDurUnsel.gif");
		ImageIcon softUnselIcon = new ImageIcon("Resources/PneuTendreUnsel.gif");
		ImageIcon wetUnselIcon = new ImageIcon("Resources/PneuPluieUnsel.gif");

		// Exactly one radio starts selected when car.stage is 0, 1 or 2. For any other stage none
		// is selected, and tyreType keeps that stage until a radio is clicked.
		hardTyreRadio = new JRadioButton(hardUnselIcon);
		hardTyreRadio.setSelected(car.stage == 0);
		softTyreRadio = new JRadioButton(softUnselIcon);
		softTyreRadio.setSelected(car.stage == 2);
		wetTyreRadio = new JRadioButton(wetUnselIcon);
		wetTyreRadio.setSelected(car.stage == 1);

		// Swing shows the selected icon on its own while a radio is chosen, so the Unsel gifs are
		// the default look.
		hardTyreRadio.setSelectedIcon(new ImageIcon("Resources/PneuDur.gif"));
		softTyreRadio.setSelectedIcon(new ImageIcon("Resources/PneuTendre.gif"));
		wetTyreRadio.setSelectedIcon(new ImageIcon("Resources/PneuPluie.gif"));

		// The group keeps at most one compound selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(hardTyreRadio);
		group.add(softTyreRadio);
		group.add(wetTyreRadio);

		// Covers the case where the user never clicks a radio.
		carSetup.tyreType = car.stage;

		// Only user clicks reach actionPerformed; the preselection above fires no action event.
		hardTyreRadio.addActionListener(this);
		softTyreRadio.addActionListener(this);
		wetTyreRadio.addActionListener(this);

		tyrePanel.add(hardTyreRadio);
		tyrePanel.add(softTyreRadio);
		tyrePanel.add(wetTyreRadio);
		return tyrePanel;
	}

    //====================================================================
    //
    //    createTyreRow()
    // 
    //====================================================================	
    
	private JPanel createTyreRow() {
		JPanel tyrePanel = new JPanel();
		tyrePanel.setLayout(new BoxLayout(tyrePanel, BoxLayout.X_AXIS));

		Dimension size = new Dimension(12, 22);
		// Each SizedButton receives this dialog, and actionPerformed identifies the clicked arrow
		// by comparing the event source with these slots.
		tyreButtons[0] = new SizedButton(leftArrowIcon, size, this);
		tyreButtons[1] = new SizedButton(rightArrowIcon, size, this);

		tyrePanel.add(tyreButtons[0]);
		tyrePanel.add(tyreButtons[1]);

		tyrePanel.add(Box.createRigidArea(new Dimension(5, 1)));

		tyreLabels = new JLabel[6];
		
		for (int i = 0; i < 6; i++) {
			tyreLabels[i] = new JLabel();
			tyrePanel.add(tyreLabels[i]);
		}
		// The first draw also sets the initial enabled state of both arrows.
		updateTyreRow();
		return tyrePanel;
	}
	
    //====================================================================
    //
    //    updateTyreRow()
    // 
    //====================================================================	
	
	private void updateTyreRow() {			
		updateTyreButtons();
		int i = 0;
		// condition is how many tyres exceed six. Tyres 8 gives condition 2 and max 6: six icons,
		// with "+2" on the last label. Tyres 4 gives max 4: icons on labels 0 to 3, with 4 and 5
		// cleared and no text.
		int condition = carSetup.tyres - 6;
		int max = 6;
		
		if (condition < 0) {
			max = carSetup.tyres;
		}
		
		for (i = 0; i < max; i++) {
			tyreLabels[i].setIcon(tyreIcon);
		}
		
		// Clears icons left over from a higher previous value.
		for (i = max; i < 6; i++) {
			tyreLabels[i].setIcon(null);
		}
		
		// The overflow text sits on label 5, next to its icon when tyres exceed six.
		if (condition > 0) {
			String text = "+" + condition;
			tyreLabels[5].setText(text);
		} else {
			tyreLabels[5].setText("");
		}
	}
	
    //====================================================================
    //
    //    updateTyreButtons()
    // 
    //====================================================================	

	private void updateTyreButtons() {
		
		// Lowering stops at 1, the same floor actionPerformed checks; raising needs at least one
		// point left in the pool.
		if (carSetup.tyres == 1) {
			tyreButtons[0].setEnabled(false);
		} else {
			tyreButtons[0].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			tyreButtons[1].setEnabled(false);
		} else {
			tyreButtons[1].setEnabled(true);
		}		
	}
	
    //====================================================================
    //
    //    createBrakeRow()
    // 
    //====================================================================		
	
	private JPanel createBrakeRow() {
		JPanel brakePanel = new JPanel();
		brakePanel.setLayout(new BoxLayout(brakePanel, BoxLayout.X_AXIS));

		Dimension buttonSize = new Dimension(12, 22);
		brakeButtons[0] = new SizedButton(leftArrowIcon, buttonSize, this);
		brakeButtons[1] = new SizedButton(rightArrowIcon, buttonSize, this);

		brakePanel.add(brakeButtons[0]);
		brakePanel.add(brakeButtons[1]);

		brakePanel.add(Box.createRigidArea(new Dimension(5, 1)));

		brakeLabels = new JLabel[6];
		
		for (int i = 0; i < 6; i++) {
			brakeLabels[i] = new JLabel();
			brakePanel.add(brakeLabels[i]);
		}
		updateBrakeRow();
		return brakePanel;
	}
	
    //====================================================================
    //
    //    updateBrakeRow()
    // 
    //====================================================================		

	private void updateBrakeRow() {
		updateBrakeButtons();
		int i = 0;
		// Caps icons at five, so label 5 only ever carries the overflow text. brakePoints 7 gives
		// icons on labels 0 to 4 and "+2" on label 5; brakePoints 5 gives condition 0 and no text.
		int condition = carSetup.brakePoints - 5;
		int max = 5;
		
		if (condition < 0) {
			max = carSetup.brakePoints;
		}
		
		for (i = 0; i < max; i++) {
			brakeLabels[i].setIcon(brakeIcon);
		}
		// Starting at max also clears label 5's icon, which leaves that label for the text.
		for (i = max; i < 6; i++) {
			brakeLabels[i].setIcon(null);
		}
		
		if (condition > 0) {
			String text = "+" + condition;
			brakeLabels[5].setText(text);
		} else {
			brakeLabels[5].setText("");
		}
	}

    //====================================================================
    //
    //    updateBrakeButtons()
    // 
    //====================================================================		
	
	private void updateBrakeButtons() {
		
		// These states mirror the guards in actionPerformed, so an enabled arrow always matches a
		// click that changes something.
		if (carSetup.brakePoints == 1) {
			brakeButtons[0].setEnabled(false);
		} else {
			brakeButtons[0].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			brakeButtons[1].setEnabled(false);
		} else {
			brakeButtons[1].setEnabled(true);
		}		
	}
	
    //====================================================================
    //
    //    createFuelRow()
    // 
    //====================================================================		
	
	private JPanel createFuelRow() {
		JPanel fuelPanel = new JPanel();
		fuelPanel.setLayout(new BoxLayout(fuelPanel, BoxLayout.X_AXIS));
		Dimension size = new Dimension(12, 22);
		fuelButtons[0] = new SizedButton(leftArrowIcon, size, this);
		fuelButtons[1] = new SizedButton(rightArrowIcon, size, this);
		fuelPanel.add(fuelButtons[0]);
		fuelPanel.add(fuelButtons[1]);
		fuelPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		fuelLabels = new JLabel[6];
		
		for (int i = 0; i < 6; i++) {
			fuelLabels[i] = new JLabel();
			fuelPanel.add(fuelLabels[i]);
		}
		updateFuelRow();
		return fuelPanel;
	}
	
    //====================================================================
    //
    //    updateFuelRow()
    // 
    //====================================================================		

	private void updateFuelRow() {
		updateFuelButtons();
		int i = 0;
		// Same layout as the brake row: fuelPoints 6 gives five icons and "+1".
		int condition = carSetup.fuelPoints - 5;
		int max = 5;
		
		if (condition < 0) {
			max = carSetup.fuelPoints;
		}		
		for (i = 0; i < max; i++) {
			fuelLabels[i].setIcon(fuelIcon);
		}
		for (i = max; i < 6; i++) {
			fuelLabels[i].setIcon(null);
		}
		
		if (condition > 0) {
			String text = "+" + condition;
			fuelLabels[5].setText(text);
		} else {
			fuelLabels[5].setText("");
		}
	}
	
    //====================================================================
    //
    //    updateFuelButtons()
    // 
    //====================================================================		

	private void updateFuelButtons() {
		
		if (carSetup.fuelPoints == 1) {
			fuelButtons[0].setEnabled(false);
		} else {
			fuelButtons[0].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			fuelButtons[1].setEnabled(false);
		} else {
			fuelButtons[1].setEnabled(true);
		}		
	}
	
    //====================================================================
    //
    //    createBodyRow()
    // 
    //====================================================================		
	
	private JPanel createBodyRow() {
		JPanel bodyPanel = new JPanel();
		bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.X_AXIS));
		// Leading glue takes up any extra width, so labels and arrows sit at the right end and the
		// right-hand column lines up.
		bodyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		bodyPanel.add(Box.createGlue());
		// Labels come before the arrows here, mirroring the left-hand rows.
		bodyLabels = new JLabel[6];
		for (int i = 0; i < 6; i++) {
			bodyLabels[i] = new JLabel();
			bodyPanel.add(bodyLabels[i]);
		}
		bodyPanel.add(Box.createRigidArea(new Dimension(5, 1)));
		Dimension size = new Dimension(12, 22);
		// In this row the left arrow raises the stat.
		bodyButtons[0] = new SizedButton(leftArrowIcon, size, this);
		bodyButtons[1] = new SizedButton(rightArrowIcon, size, this);
		bodyPanel.add(bodyButtons[0]);
		bodyPanel.add(bodyButtons[1]);
		updateBodyRow();
		return bodyPanel;
	}

    //====================================================================
    //
    //    updateBodyRow()
    // 
    //====================================================================		
	
	private void updateBodyRow() {
		updateBodyButtons();
		int i = 0;
		// Mirrored layout: the text goes in label 0 and icons in labels 1 to max. bodyPoints 3
		// gives icons on 1 to 3, with 4 and 5 cleared. bodyPoints 8 gives icons on 1 to 5 and "+3"
		// on label 0, which never gets an icon.
		int condition = carSetup.bodyPoints - 5;
		int max = 5;
		
		if (condition < 0) {
			max = carSetup.bodyPoints;
		}
		
		for (i = 1; i <= max; i++) {
			bodyLabels[i].setIcon(bodyIcon);
		}
		
		for (i = max + 1; i < 6; i++) {
			bodyLabels[i].setIcon(null);
		}
		
		if (condition > 0){
			String text = "+" + condition;
			bodyLabels[0].setText(text);
		} else {
			bodyLabels[0].setText("");
		}
	}
    
    //====================================================================
    //
    //    updateBodyButtons()
    // 
    //====================================================================			

	private void updateBodyButtons() {
		
		// Slot 1 is the right arrow, which lowers this stat, so it is the one disabled at 1. Slot
		// 0 raises the stat and needs points in the pool.
		if (carSetup.bodyPoints == 1) {
			bodyButtons[1].setEnabled(false);
		} else {
			bodyButtons[1].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			bodyButtons[0].setEnabled(false);
		} else {
			bodyButtons[0].setEnabled(true);
		}
		
	}
	
    //====================================================================
    //
    //    createEngineRow()
    // 
    //====================================================================				
	
	private JPanel createEngineRow() {
		JPanel enginePanel = new JPanel();
		enginePanel.setLayout(new BoxLayout(enginePanel, BoxLayout.X_AXIS));
		enginePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		enginePanel.add(Box.createGlue());
		engineLabels = new JLabel[6];
		
		for (int i = 0; i < 6; i++) {
			engineLabels[i] = new JLabel();
			enginePanel.add(engineLabels[i]);
		}
		enginePanel.add(Box.createRigidArea(new Dimension(5, 1)));
		Dimension size = new Dimension(12, 22);
		engineButtons[0] = new SizedButton(leftArrowIcon, size, this);
		engineButtons[1] = new SizedButton(rightArrowIcon, size, this);
		enginePanel.add(engineButtons[0]);
		enginePanel.add(engineButtons[1]);
		updateEngineRow();
		return enginePanel;
	}

    //====================================================================
    //
    //    updateEngineRow()
    // 
    //====================================================================					
	
	private void updateEngineRow() {
		updateEngineButtons();
		int i = 0;
		// Same mirrored layout as the body row.
		int condition = carSetup.enginePoints - 5;
		int max = 5;
		
		if (condition < 0) {
			max = carSetup.enginePoints;
		}
		
		for (i = 1; i <= max; i++) {
			engineLabels[i].setIcon(engineIcon);
		}
		
		for (i = max + 1; i < 6; i++) {
			engineLabels[i].setIcon(null);
		}
		
		if (condition > 0) {
			String text = "+" + condition;
			engineLabels[0].setText(text);
		} else {
			engineLabels[0].setText("");
		}
	}

    //====================================================================
    //
    //    updateEngineButtons()
    // 
    //====================================================================	

	private void updateEngineButtons() {
		
		// Same mirrored arrow mapping as the body row.
		if (carSetup.enginePoints == 1) {
			engineButtons[1].setEnabled(false);
		} else {
			engineButtons[1].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			engineButtons[0].setEnabled(false);
		} else {
			engineButtons[0].setEnabled(true);
		}
		
	}
	
    //====================================================================
    //
    //    createSpareRow()
    // 
    //====================================================================	
	
	private JPanel createSpareRow() {
		JPanel sparePanel = new JPanel();
		sparePanel.setLayout(new BoxLayout(sparePanel, BoxLayout.X_AXIS));
		sparePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		sparePanel.add(Box.createGlue());
		spareLabels = new JLabel[6];
		
		for (int i = 0; i < 6; i++) {
			spareLabels[i] = new JLabel();
			sparePanel.add(spareLabels[i]);
		}
		sparePanel.add(Box.createRigidArea(new Dimension(5, 1)));
		Dimension size = new Dimension(12, 22);
		spareButtons[0] = new SizedButton(leftArrowIcon, size, this);
		spareButtons[1] = new SizedButton(rightArrowIcon, size, this);
		sparePanel.add(spareButtons[0]);
		sparePanel.add(spareButtons[1]);
		updateSpareRow();
		return sparePanel;
	}
	
    //====================================================================
    //
    //    updateSpareRow()
    // 
    //====================================================================		

	private void updateSpareRow() {
		updateSpareButtons();
		int i = 0;
		// Uses tyrePoints, not the tyres count shown in the tyre row.
		int condition = carSetup.tyrePoints - 5;
		int max = 5;
		
		if (condition < 0) {
			max = carSetup.tyrePoints;
		}
		
		for (i = 1; i <= max; i++) {
			spareLabels[i].setIcon(spareIcon);
		}

		for (i = max + 1; i < 6; i++) {
			spareLabels[i].setIcon(null);
		}
		
		if (condition > 0) {
			String text = "+" + condition;
			spareLabels[0].setText(text);
		} else {
			spareLabels[0].setText("");
		}
	}
    
    //====================================================================
    //
    //    updateSpareButtons()
    // 
    //====================================================================			
	
	private void updateSpareButtons() {

		// Slot 1 lowers and stops at 1; slot 0 raises and needs pool points.
		if (carSetup.tyrePoints == 1) {
			spareButtons[1].setEnabled(false);
		} else {
			spareButtons[1].setEnabled(true);
		}
		
		if (pitsLeft == 0) {
			spareButtons[0].setEnabled(false);
		} else {
			spareButtons[0].setEnabled(true);
		}
	}
	
    //====================================================================
    //
    //    refreshOkButton()
    // 
    //====================================================================			

	private void refreshOkButton() {
		
		// In controlMode 1, with capacity 4 and remaining 4, lowering brakes once gives 5 and
		// disables OK until a point is spent again.
		if (pitsLeft <= pitsMax) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
		// Also refreshes the stand slots and carSetup.usedPoints through updateStandIcons.
		updatePitLabel();
	}
	
    //====================================================================
    //
    //    refreshButtons()
    // 
    //====================================================================				
	
	private void refreshButtons() {
		
		// Redoes every row's arrow states. actionPerformed calls this only when the pool crosses
		// between 0 and 1, because that is when every raising arrow flips.
		updateTyreButtons();
		updateBrakeButtons();
		updateFuelButtons();
		updateBodyButtons();
		updateEngineButtons();
		updateSpareButtons();
	}
	
	//====================================================================
    //
    //    actionPerformed()
    // 
    //====================================================================		
	
	public final void actionPerformed(ActionEvent e) {
		// Each stat branch repeats the guard its button state reflects and moves one point between
		// the stat and pitsLeft. It then redraws the row, whose own arrow update covers that row's
		// lowering arrow reaching 1. refreshOkButton runs last and updates the label, the stand
		// slots and usedPoints.
		JComponent source = (JComponent) e.getSource();
		
		if (source == tyreButtons[0]) {
			
			if (carSetup.tyres > 1) {
				carSetup.tyres--;
				pitsLeft++;
				
				// The pool has just gone from 0 to 1, so every raising arrow must be re-enabled,
				// not only this row's.
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateTyreRow();
				refreshOkButton();
			}
		} else if (source == tyreButtons[1]) {
			
			if (pitsLeft > 0) {
				carSetup.tyres++;
				pitsLeft--;
				
				// The pool has just run out, so every raising arrow must be disabled.
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateTyreRow();
				refreshOkButton();
			}
		} else if (source == brakeButtons[0]) {
			
			if (carSetup.brakePoints > 1) {
				carSetup.brakePoints--;
				pitsLeft++;
				
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateBrakeRow();
				refreshOkButton();
			}
		} else if (source == brakeButtons[1]) {
			
			if (pitsLeft > 0) {
				carSetup.brakePoints++;
				pitsLeft--;
				
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateBrakeRow();
				refreshOkButton();
			}
		} else if (source == fuelButtons[0]) {
			
			if (carSetup.fuelPoints > 1) {
				carSetup.fuelPoints--;
				pitsLeft++;
				
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateFuelRow();
				refreshOkButton();
			}
		} else if (source == fuelButtons[1]) {
			
			if (pitsLeft > 0) {
				carSetup.fuelPoints++;
				pitsLeft--;
				
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateFuelRow();
				refreshOkButton();
			}
		} else if (source == bodyButtons[0]) {
			
			// In the body row, slot 0 raises the stat and spends a pool point.
			if (pitsLeft > 0) {
				carSetup.bodyPoints++;
				pitsLeft--;
				
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateBodyRow();
				refreshOkButton();
			}
		} else if (source == bodyButtons[1]) {
			
			// Slot 1 lowers the stat and returns a point to the pool.
			if (carSetup.bodyPoints > 1) {
				carSetup.bodyPoints--;
				pitsLeft++;
				
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateBodyRow();
				refreshOkButton();
			}
		} else if (source == engineButtons[0]) {
			
			if (pitsLeft > 0) {
				carSetup.enginePoints++;
				pitsLeft--;
				
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateEngineRow();
				refreshOkButton();
			}
		} else if (source == engineButtons[1]) {
			
			if (carSetup.enginePoints > 1) {
				carSetup.enginePoints--;
				pitsLeft++;
				
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateEngineRow();
				refreshOkButton();
			}
		} else if (source == spareButtons[0]) {
			
			if (pitsLeft > 0) {
				carSetup.tyrePoints++;
				pitsLeft--;
				
				if (pitsLeft == 0) {
					refreshButtons();
				}
				updateSpareRow();
				refreshOkButton();
			}
		} else if (source == spareButtons[1]) {
			
			if (carSetup.tyrePoints > 1) {
				carSetup.tyrePoints--;
				pitsLeft++;
				
				if (pitsLeft == 1) {
					refreshButtons();
				}
				updateSpareRow();
				refreshOkButton();
			}
		} else if (source == hardTyreRadio) {
			// These values match the preselection made from car.stage in createTyrePanel.
			carSetup.tyreType = 0;
		} else if (source == softTyreRadio) {
			carSetup.tyreType = 2;
		} else if (source == wetTyreRadio) {
			carSetup.tyreType = 1;
		} else if (source == okButton) {
			// accepted is set before dispose, so it is already true once the modal dialog closes.
			accepted = true;
			dispose();
		} else if (source == cancelButton) {
			// Cancel leaves accepted false but does not undo the changes already made to carSetup.
			dispose();
		}
	}
}
