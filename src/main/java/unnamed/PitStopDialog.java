/*
 * Lets a player spend a limited pool of points on five car stats and pick a tyre type, recording
 * every choice in the public pitState. Each stat row pairs an add button and a remove button with
 * an icon gauge; actionPerformed changes pitState, then calls the row's update*Labels, which first
 * resets that row's buttons, then refreshOkState, which also redraws the stand icons. When
 * usedPoints reaches or leaves player.remaining, refreshAllButtons re-checks every row, because
 * all add buttons share that limit. Only okButton and cancelButton close the dialog, and each sets
 * confirmed before dispose.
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

public final class PitStopDialog extends JDialog implements ActionListener
{
	//constructeur
	public PitStopDialog(Frame frame, CircuitGame game, Player player, Car car)
	{
		// Modal, so showing it blocks the caller until actionPerformed calls dispose; with
		// DO_NOTHING_ON_CLOSE the window's close control does nothing, and the two stop buttons
		// are the only exits.
		super(frame, true);		
		// Fixed at 350x225 and not resizable, matching the absolute coordinates given to every
		// component under the null layout below.
		setSize(350, 225);
		setTitle(Messages.getString("PITSTR"));
		setResizable(false);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// player, car and game must be stored before the panels are built, since every create*
		// method reads them; loadIcons likewise must run before the buttons and gauges that use
		// its icons.
		this.player = player;
		this.car = car;
		this.game = game;

		//chargement des images
		loadIcons();
						
		//chargement des labels
		JLabel playerLabel = new JLabel(player.name);
		JLabel modelLabel = new JLabel(new ImageIcon(car.scaledImage));

		//chargement des SizedButtons
		okButton = new SizedButton(fastStopIcon, new Dimension(92, 24), this);
		// okButton carries fastStopIcon and cancelButton carries longStopIcon; actionPerformed
		// tells them apart by identity, and only okButton sets confirmed to true.
		cancelButton = new SizedButton(longStopIcon, new Dimension(92, 24), this);
		
		//panel des stands restants
		JPanel standPanel = createStandPanel();
		//panel du type de pneu
		JPanel tyreTypePanel = createTyreTypePanel();
		//panel des pneus restants
		JPanel wheelPanel = createWheelPanel();
		// panel des boutons repartition
		JPanel brakePanel = createBrakePanel();
		JPanel fuelPanel = createFuelPanel();
		JPanel bodyPanel = createBodyPanel();
		JPanel enginePanel = createEnginePanel();
		// Each create* method builds its row and at once runs its update* method, so the gauges
		// and button states already reflect car and pitState when the dialog first shows.
		JPanel tyrePanel = createTyrePanel();	

		//panel de gauche 
		JPanel leftPanel;
		(leftPanel = new JPanel(new GridLayout(0, 1))).add(wheelPanel);
		// GridLayout(0, 1) stacks the wheel, brake and fuel rows in one column of equal-height
		// cells, whatever their preferred sizes.
		leftPanel.add(brakePanel);
		leftPanel.add(fuelPanel);
		
		//panel de droite
		JPanel rightPanel;
		(rightPanel = new JPanel()).setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		// The body, engine and tyre rows stack top to bottom here; they put their buttons after
		// the gauge, mirroring the left column, and their button roles are swapped.
		rightPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		rightPanel.add(bodyPanel);
		rightPanel.add(enginePanel);
		rightPanel.add(tyrePanel);
		
		//placement des composants
		playerLabel.setLocation(10, 20);
		// Each component is placed by an explicit location and size; most take their preferred
		// size, while the two columns are fixed at 174x72.
		playerLabel.setSize(playerLabel.getPreferredSize());
		modelLabel.setLocation(125, 5);
		modelLabel.setSize(modelLabel.getPreferredSize());
		standPanel.setLocation(245, 15);
		standPanel.setSize(standPanel.getPreferredSize());
		tyreTypePanel.setLocation(110, 45);
		tyreTypePanel.setSize(tyreTypePanel.getPreferredSize());
		leftPanel.setLocation(1, 80);
		leftPanel.setSize(174, 72);
		// The left column spans x = 1 to 175 and this one starts at 170, so the two overlap by 5
		// pixels.
		rightPanel.setLocation(170, 80);
		rightPanel.setSize(174, 72);
		cancelButton.setLocation(74, 160);
		cancelButton.setSize(cancelButton.getPreferredSize());
		okButton.setLocation(186, 160);
		okButton.setSize(okButton.getPreferredSize());
		Container container;
		(container = getContentPane()).setLayout(null);
		container.add(playerLabel);
		container.add(modelLabel);
		container.add(standPanel);
		container.add(tyreTypePanel);
		container.add(leftPanel);
		container.add(rightPanel);
		container.add(okButton);
		container.add(cancelButton);
	}

	//chargement des images
	private void loadIcons()
	{
		// Paths are relative to the working directory; ImageIcon does not throw for a missing file
		// but yields an icon without image data.
		standIcon = new ImageIcon("Resources/stand.gif");	
		standUsedIcon = new ImageIcon("Resources/standUsed.gif");	
		leftIcon = new ImageIcon("Resources/butLeft.gif");
		rightIcon = new ImageIcon("Resources/butRight.gif");
		brakeIcon = new ImageIcon("Resources/frein.gif");
		fuelIcon = new ImageIcon("Resources/conso.gif");
		bodyIcon = new ImageIcon("Resources/carrosserie.gif");
		engineIcon = new ImageIcon("Resources/moteur.gif");
		tyreIcon = new ImageIcon("Resources/tdr.gif");
		brakeUsedIcon = new ImageIcon("Resources/freinUsed.gif");
		fuelUsedIcon = new ImageIcon("Resources/consoUsed.gif");
		bodyUsedIcon = new ImageIcon("Resources/carrosserieUsed.gif");
		engineUsedIcon = new ImageIcon("Resources/moteurUsed.gif");
		tyreUsedIcon = new ImageIcon("Resources/tdrUsed.gif");
		fastStopIcon = new ImageIcon("Resources/FastStop.gif");
		longStopIcon = new ImageIcon("Resources/LongStop.gif");		
	}

	//panel des stands restants
	private JPanel createStandPanel()
	{
		JPanel stand;
		(stand = new JPanel()).setLayout(new BoxLayout(stand, BoxLayout.X_AXIS));
		// One label per stand slot; updateStandLabels loops to the same player.capacity, so the
		// array must be built here before any update runs.
		standLabels = new JLabel[player.capacity];
		for(int j = 0; j < (player.capacity) ; j++) 
		{
			standLabels[j] = new JLabel();
			stand.add(standLabels[j]);
		}

		updateStandLabels();
		return stand;
	}	
	
	private void updateStandLabels()
	{
		for(int j = 0; j < (player.capacity); j++) 
		{
			// Slots from index remaining - usedPoints upward show as used. Example: capacity 5,
			// remaining 3 and usedPoints 1 leave indices 0 and 1 free and show 2 to 4 as used.
			if(j > player.remaining - pitState.usedPoints - 1) {
				standLabels[j].setIcon(standUsedIcon);
			} else {
				standLabels[j].setIcon(standIcon);
			}
		}
	}	
	
	//panel du type de pneu
	private JPanel createTyreTypePanel()
	{
		JPanel type;
		(type = new JPanel()).setLayout(new BoxLayout(type, BoxLayout.X_AXIS));
		ImageIcon iconPremier = new ImageIcon("Resources/PneuDurUnsel.gif");
		ImageIcon iconDeuxieme = new ImageIcon("Resources/PneuTendreUnsel.gif");
		ImageIcon iconTroisieme = new ImageIcon("Resources/PneuPluieUnsel.gif");

		// car.stage 0 preselects durRadio, 2 preselects softRadio and 1 preselects rainRadio, the
		// same codes actionPerformed writes to pitState.tyreType; any other stage leaves all three
		// unselected.
		durRadio = new JRadioButton(iconPremier, car.stage == 0);
		softRadio = new JRadioButton(iconDeuxieme, car.stage == 2);
		rainRadio = new JRadioButton(iconTroisieme, car.stage == 1);

		durRadio.setSelectedIcon(new ImageIcon("Resources/PneuDur.gif"));
		softRadio.setSelectedIcon(new ImageIcon("Resources/PneuTendre.gif"));
		rainRadio.setSelectedIcon(new ImageIcon("Resources/PneuPluie.gif"));

		ButtonGroup buttonGroup;
		(buttonGroup = new ButtonGroup()).add(durRadio);
		buttonGroup.add(softRadio);
		buttonGroup.add(rainRadio);
		// Seeded from car.stage so that tyreType already matches the preselected radio if the
		// player never clicks one.
		pitState.tyreType = car.stage;
		durRadio.addActionListener(this);
		softRadio.addActionListener(this);
		rainRadio.addActionListener(this);
		type.add(durRadio);
		type.add(softRadio);
		type.add(rainRadio);
		return type;
	}

	//panel des pneus restants	
	private JPanel createWheelPanel()
	{
		JPanel wheelPanel;
		(wheelPanel = new JPanel()).setLayout(new BoxLayout(wheelPanel, BoxLayout.X_AXIS));
		ImageIcon iconWheel = new ImageIcon("Resources/pneu.gif");
		// Shows at most 8 wheel icons, with a "+n" label for the excess. Example: baseStatZ 11
		// gives i = 3, j = 8, eight icons and "+3"; baseStatZ 5 gives j = 5 and five icons;
		// exactly 8 adds no label.
		int i = car.baseStatZ - 8;
		int j = 8;
		if(i < 0) {
			j = car.baseStatZ;
		}
		// Slot j is reserved for the excess label and stays empty when i is not positive.
		JLabel ajoutLabel[] = new JLabel[j + 1];
		for(int k = 0; k < j; k++)
		{
			ajoutLabel[k] = new JLabel(iconWheel);
			wheelPanel.add(ajoutLabel[k]);
		}

		if(i > 0)
		{
			ajoutLabel[j] = new JLabel("+" + i);
			wheelPanel.add(ajoutLabel[j]);
		}
		return wheelPanel;
	}

	// panel des boutons et jauge Freins	
	private JPanel createBrakePanel()
	{
		JPanel brake;
		(brake = new JPanel()).setLayout(new BoxLayout(brake, BoxLayout.X_AXIS));
		Dimension dimension = new Dimension(12, 22);
		brakeButtons[0] = new SizedButton(leftIcon, dimension, this);
		brakeButtons[1] = new SizedButton(rightIcon, dimension, this);
		brake.add(brakeButtons[0]);
		brake.add(brakeButtons[1]);
		brake.add(Box.createRigidArea(new Dimension(5, 1)));
		// The gauge shows at most five icons, and base points beyond five go to one text label at
		// index 5. Example: baseStatA 7 gives i = 2, j = 5 and six labels; baseStatA 3 gives j =
		// 3, a four-slot array and no text label.
		int i = car.baseStatA - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatA;
		}
		brakeLabels = new JLabel[j + 1];

		for(int k = 0; k < j; k++)
		{
			brakeLabels[k] = new JLabel();
			brake.add(brakeLabels[k]);
		}
		if(i > 0)
		{
			// Index 5 exists only because i > 0 forces j = 5 and an array of six.
			brakeLabels[5] = new JLabel();
			brake.add(brakeLabels[5]);
		}
		updateBrakeLabels();
		return brake;
	}

	private void updateBrakeLabels()
	{
		updateBrakeButtons();
		int i = car.baseStatA - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatA;
		}
		for(int k = 0; k < j; k++) {
			// Label k shows the used icon once k reaches statA + brakePoints, so the gauge fills
			// from index 0. Example: statA 2 with brakePoints 1 fills indices 0 to 2 and marks 3
			// and 4 as used.
			if(k > (car.statA + pitState.brakePoints) - 1) {
				brakeLabels[k].setIcon(brakeUsedIcon);
			} else {
				brakeLabels[k].setIcon(brakeIcon);
			}
		}
		if(i > 0)
		{
			// k counts the points still below base; "/-l" reports how many of the i overflow
			// points are missing, capped at i. Example: base 8 (i = 3): statA 6 gives k = 2 and
			// "+3/-2"; statA 3 gives k = 5, capped to "+3/-3"; at base only "+3" shows.
			int k = car.baseStatA - (car.statA + pitState.brakePoints);
			String s = "+" + i;
			if(k > 0)
			{
				int l = k;
				if(k > i) {
					l = i;
				}
				s = s + "/-" + l;
			}
			brakeLabels[5].setText(s);
		}
	}

	private void updateBrakeButtons()
	{
		// brakeButtons[0] removes a point and is disabled at zero; brakeButtons[1] adds one and is
		// disabled once the stat reaches its base or every remaining point is used.
		if(pitState.brakePoints == 0) {
			brakeButtons[0].setEnabled(false);
		} else {
			brakeButtons[0].setEnabled(true);
		}
		if(car.baseStatA == car.statA + pitState.brakePoints || (pitState.usedPoints == player.remaining ))	{
			brakeButtons[1].setEnabled(false);
		} else {
			brakeButtons[1].setEnabled(true);
		}
	}
	

	// panel des boutons et jauge Carburant
	private JPanel createFuelPanel()
	{
		JPanel fuel;
		(fuel = new JPanel()).setLayout(new BoxLayout(fuel, BoxLayout.X_AXIS));
		Dimension dimension = new Dimension(12, 22);
		fuelButtons[0] = new SizedButton(leftIcon, dimension, this);
		fuelButtons[1] = new SizedButton(rightIcon, dimension, this);
		fuel.add(fuelButtons[0]);
		fuel.add(fuelButtons[1]);
		fuel.add(Box.createRigidArea(new Dimension(5, 1)));
		// Built and labelled exactly like the brake row, from baseStatB, statB and fuelPoints,
		// with the overflow text at index 5.
		int i = car.baseStatB - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatB;
		}
		fuelLabels = new JLabel[j + 1];
		for(int k = 0; k < j; k++) {
			fuelLabels[k] = new JLabel();
			fuel.add(fuelLabels[k]);
		}

		if(i > 0)
		{
			fuelLabels[5] = new JLabel();
			fuel.add(fuelLabels[5]);
		}
		updateFuelLabels();
		return fuel;
	}

	private void updateFuelLabels()
	{
		updateFuelButtons();
		int i = car.baseStatB - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatB;
		}
		for(int k = 0; k < j; k++) {
			// Same fill rule as the brake gauge: index k is full while k is below statB +
			// fuelPoints.
			if(k > (car.statB + pitState.fuelPoints) - 1) {
				fuelLabels[k].setIcon(fuelUsedIcon);
			} else {
				fuelLabels[k].setIcon(fuelIcon);
			}
		}
		if(i > 0)
		{
			int k = car.baseStatB - (car.statB + pitState.fuelPoints);
			String s = "+" + i;
			if(k > 0)
			{
				int l = k;
				if(k > i) {
					l = i;
				}
				s = s + "/-" + l;
			}
			fuelLabels[5].setText(s);
		}
	}

	private void updateFuelButtons()
	{
		if(pitState.fuelPoints == 0) {
			fuelButtons[0].setEnabled(false);
		} else {
			fuelButtons[0].setEnabled(true);
		}
		// Only in controlMode 2 do fuel points count against usedPoints, so only then does the
		// remaining-points limit apply; otherwise fuel is capped by baseStatB alone.
		if(RaceClient.instance.controlMode == 2) {
			if(car.baseStatB == car.statB + pitState.fuelPoints || (pitState.usedPoints == player.remaining ))
				fuelButtons[1].setEnabled(false);
			else
				fuelButtons[1].setEnabled(true);
		} else {
			if(car.baseStatB == car.statB + pitState.fuelPoints)
				fuelButtons[1].setEnabled(false);
			else
				fuelButtons[1].setEnabled(true);
		}
	}

	//panel des boutons et jauge carrosserie	
	private JPanel createBodyPanel()
		{
			JPanel body;
			(body = new JPanel()).setLayout(new BoxLayout(body, BoxLayout.X_AXIS));
			// Glue first pushes the row to the right; then come the overflow label at index 0, the
			// gauge at indices 1 to j, a gap and the two buttons.
			body.setAlignmentX(Component.LEFT_ALIGNMENT);
			body.add(Box.createGlue());
			int i = car.baseStatC - 5;
			int j = 5;
			if(i < 0) {
				j = car.baseStatC;
			}
			// Index 0 is the overflow label and the gauge runs from 1 to j, so j + 1 slots still
			// suffice; slot 0 stays empty when i is not positive.
			bodyLabels = new JLabel[j + 1];
			if(i > 0)
			{
				bodyLabels[0] = new JLabel();
				body.add(bodyLabels[0]);
			}
			for(int k = 1; k <= j; k++)
			{
				bodyLabels[k] = new JLabel();
				body.add(bodyLabels[k]);
			}
			body.add(Box.createRigidArea(new Dimension(5, 1)));
			Dimension dimension = new Dimension(12, 22);
			// Roles are swapped from the left column: bodyButtons[0] with leftIcon adds a point
			// and bodyButtons[1] with rightIcon removes one, as actionPerformed and
			// updateBodyButtons show.
			bodyButtons[0] = new SizedButton(leftIcon, dimension, this);
			bodyButtons[1] = new SizedButton(rightIcon, dimension, this);
			body.add(bodyButtons[0]);
			body.add(bodyButtons[1]);
			updateBodyLabels();
			return body;
		}

	
	
	private void updateBodyLabels()
	{
		updateBodyButtons();
		int i = car.baseStatC - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatC;
		}
		for(int k = 1; k <= j; k++) {
			// Because the gauge starts at index 1, the test is k > stat rather than k > stat - 1.
			// Example: statC 3 with bodyPoints 1 fills indices 1 to 4 and marks 5 as used.
			if(k > car.statC + pitState.bodyPoints) {
				bodyLabels[k].setIcon(bodyUsedIcon);
			} else {
				bodyLabels[k].setIcon(bodyIcon);
			}
		}
		if(i > 0)
		{
			// Same "+i/-l" text as the left rows, written to index 0 for this layout.
			int k = car.baseStatC - (car.statC + pitState.bodyPoints);
			String s = "+" + i;
			if(k > 0)
			{
				int l = k;
				if(k > i) {
					l = i;
				}
				s = s + "/-" + l;
			}
			bodyLabels[0].setText(s);
		}
	}

	private void updateBodyButtons()
	{
		// Same limits as the brake row with the indices swapped: [1] removes and needs bodyPoints
		// > 0; [0] adds and stops at baseStatC or once every remaining point is used.
		if(pitState.bodyPoints == 0) {
			bodyButtons[1].setEnabled(false);
		} else {
			bodyButtons[1].setEnabled(true);
		}
		if(car.baseStatC == car.statC + pitState.bodyPoints || (pitState.usedPoints == player.remaining ))
			bodyButtons[0].setEnabled(false);
		else
			bodyButtons[0].setEnabled(true);

	}
	// panel des boutons et jauge moteur
	private JPanel createEnginePanel()
	{
		JPanel engine;
		(engine = new JPanel()).setLayout(new BoxLayout(engine, BoxLayout.X_AXIS));
		engine.setAlignmentX(Component.LEFT_ALIGNMENT);
		engine.add(Box.createGlue());
		// Laid out like the body row, driven by baseStatD, statD and enginePoints.
		int i = car.baseStatD - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatD;
		}
		engineLabels = new JLabel[j + 1];
		if(i > 0)
		{
			engineLabels[0] = new JLabel();
			engine.add(engineLabels[0]);
		}
		for(int k = 1; k <= j; k++)
		{
			engineLabels[k] = new JLabel();
			engine.add(engineLabels[k]);
		}

		engine.add(Box.createRigidArea(new Dimension(5, 1)));
		Dimension dimension = new Dimension(12, 22);
		// As in the body row, engineButtons[0] adds a point and engineButtons[1] removes one.
		engineButtons[0] = new SizedButton(leftIcon, dimension, this);
		engineButtons[1] = new SizedButton(rightIcon, dimension, this);
		engine.add(engineButtons[0]);
		engine.add(engineButtons[1]);
		updateEngineLabels();
		return engine;
	}

	private void updateEngineLabels()
	{
		updateEngineButtons();
		int i = car.baseStatD - 5;
		int j = 5;
		if(i < 0)
		{
			j = car.baseStatD;
		}
		for(int k = 1; k <= j; k++) {
			// Example: statD 5 with enginePoints 0 fills all five icons, so any remaining
			// shortfall (base above 5) shows only in the overflow text.
			if(k > car.statD + pitState.enginePoints) {
				engineLabels[k].setIcon(engineUsedIcon);
			} else {
				engineLabels[k].setIcon(engineIcon);
			}
		}
		if(i > 0)
		{
			int k = car.baseStatD - (car.statD + pitState.enginePoints);
			String s = "+" + i;
			if(k > 0)
			{
				int l = k;
				if(k > i) {
					l = i;
				}
				s = s + "/-" + l;
			}
			engineLabels[0].setText(s);
		}
	}

	private void updateEngineButtons()
	{
		if(pitState.enginePoints == 0) {
			engineButtons[1].setEnabled(false);
		} else {
			engineButtons[1].setEnabled(true);
		}
		if(car.baseStatD == car.statD + pitState.enginePoints || (pitState.usedPoints == player.remaining ))
			engineButtons[0].setEnabled(false);
		else
			engineButtons[0].setEnabled(true);
	}	
	
	// panel des boutons et jauge pneus	
	private JPanel createTyrePanel()
	{
		JPanel tyre;
		(tyre = new JPanel()).setLayout(new BoxLayout(tyre, BoxLayout.X_AXIS));
		tyre.setAlignmentX(Component.LEFT_ALIGNMENT);
		tyre.add(Box.createGlue());
		// Laid out like the body row, driven by baseStatE, statE and tyrePoints; tyreButtons[0]
		// adds and tyreButtons[1] removes.
		int i = car.baseStatE - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatE;
		}
		tyreLabels = new JLabel[j + 1];
		if(i > 0)
		{
			tyreLabels[0] = new JLabel();
			tyre.add(tyreLabels[0]);
		}
		for(int k = 1; k <= j; k++)
		{
			tyreLabels[k] = new JLabel();
			tyre.add(tyreLabels[k]);
		}

		tyre.add(Box.createRigidArea(new Dimension(5, 1)));
		Dimension dimension = new Dimension(12, 22);
		tyreButtons[0] = new SizedButton(leftIcon, dimension, this);
		tyreButtons[1] = new SizedButton(rightIcon, dimension, this);
		tyre.add(tyreButtons[0]);
		tyre.add(tyreButtons[1]);
		updateTyreLabels();
		return tyre;
	}

	private void updateTyreLabels()
	{
		updateTyreButtons();
		int i = car.baseStatE - 5;
		int j = 5;
		if(i < 0) {
			j = car.baseStatE;
		}
		for(int k = 1; k <= j; k++) {
			// Example: statE 1 with tyrePoints 2 fills indices 1 to 3 and marks 4 and 5 as used.
			if(k > car.statE + pitState.tyrePoints) {
				tyreLabels[k].setIcon(tyreUsedIcon);
			} else {
				tyreLabels[k].setIcon(tyreIcon);
			}
		}
		if(i > 0)
		{
			int k = car.baseStatE - (car.statE + pitState.tyrePoints);
			String s = "+" + i;
			if(k > 0)
			{
				int l = k;
				if(k > i) {
					l = i;
				}
				s = s + "/-" + l;
			}
			tyreLabels[0].setText(s);
		}
	}

	private void updateTyreButtons()
	{
		if(pitState.tyrePoints == 0) {
			tyreButtons[1].setEnabled(false);
		} else {
			tyreButtons[1].setEnabled(true);
		}
		if(car.baseStatE == car.statE + pitState.tyrePoints || (pitState.usedPoints == player.remaining ))
			tyreButtons[0].setEnabled(false);
		else
			tyreButtons[0].setEnabled(true);
	}	
	// grise ou degrise le bouton ok 
	private void refreshOkState()
	{
		// usedPoints only includes fuel in controlMode 2, so fuelPoints is checked separately: any
		// point given at all disables okButton and leaves cancelButton as the only way out.
		if(pitState.usedPoints > 0 || pitState.fuelPoints > 0) {
			okButton.setEnabled(false);
		} else {
			okButton.setEnabled(true);
		}
		// Stand icons depend on usedPoints, so they are redrawn after every point change; after
		// construction, this is the only place that happens.
		updateStandLabels();
	}

	//grise ou degrise les boutons de repartition restant
	private void refreshAllButtons()
	{						
		// Each row's add button tests the shared usedPoints against player.remaining, so reaching
		// or leaving that limit changes rows other than the one clicked.
		updateBrakeButtons();
		updateFuelButtons();
		updateBodyButtons();
		updateEngineButtons();
		updateTyreButtons();
	}

    public final void actionPerformed(ActionEvent actionevent)
    {
        // Dispatches on the event source by identity. A remove click with nothing to remove, or a
        // guarded add click with no points left, matches its branch but changes nothing.
        JComponent source = (JComponent)actionevent.getSource();
        if(source == brakeButtons[0])
        {
            if(pitState.brakePoints > 0)
            {
                pitState.brakePoints--;
                pitState.usedPoints--;
                // usedPoints + 1 == remaining means this click just left the limit, so add buttons
                // disabled on other rows must be re-enabled. Example: remaining 3, usedPoints
                // going from 3 to 2.
                if(pitState.usedPoints + 1 == player.remaining) {
                    refreshAllButtons();
                }
                // update*Labels first resets this row's own buttons and gauge; refreshOkState then
                // updates okButton and the stand icons.
                updateBrakeLabels();
                refreshOkState();
                return;
            }
        } else
            if(source == brakeButtons[1])
            {
                if(pitState.usedPoints < player.remaining)
                {
                    pitState.brakePoints++;
                    pitState.usedPoints++;
                    // Reaching the limit must disable the add button of every row, not only this
                    // one. Example: remaining 3, usedPoints going from 2 to 3.
                    if(pitState.usedPoints == player.remaining) {
                        refreshAllButtons();
                    }
                    updateBrakeLabels();
                    refreshOkState();
                    return;
                }
            } else
                if(source == fuelButtons[0])
                {
                    if(pitState.fuelPoints > 0)
                    {
                        pitState.fuelPoints--;
                        // Fuel changes usedPoints only in controlMode 2, so only then can the add
                        // buttons of other rows need a refresh.
                        if(RaceClient.instance.controlMode == 2)
                        {
                            pitState.usedPoints--;
                            if(pitState.usedPoints + 1 == player.remaining) {
                                refreshAllButtons();
                            }
                        }
                        updateFuelLabels();
                        refreshOkState();
                        return;
                    }
                } else
                    if(source == fuelButtons[1])
                    {
                        // No usedPoints test precedes this increment; the limit applies only
                        // through updateFuelButtons disabling fuelButtons[1].
                        pitState.fuelPoints++;
                        if(RaceClient.instance.controlMode == 2)
                        {
                            pitState.usedPoints++;
                            if(pitState.usedPoints == player.remaining) {
                                refreshAllButtons();
                            }
                        }
                        updateFuelLabels();
                        refreshOkState();
                        return;
                    } else
                        if(source == bodyButtons[0])
                        {
                            // bodyButtons[0] is this row's add button, hence the remaining-points
                            // guard instead of a zero check.
                            if(pitState.usedPoints < player.remaining)
                            {
                                pitState.bodyPoints++;
                                pitState.usedPoints++;
                                if(pitState.usedPoints == player.remaining) {
                                    refreshAllButtons();
                                }
                                updateBodyLabels();
                                refreshOkState();
                                return;
                            }
                        } else
                            if(source == bodyButtons[1])
                            {
                                // bodyButtons[1] removes a point, guarded so that bodyPoints never
                                // drops below zero.
                                if(pitState.bodyPoints > 0)
                                {
                                    pitState.bodyPoints--;
                                    pitState.usedPoints--;
                                    if(pitState.usedPoints + 1 == player.remaining) {
                                        refreshAllButtons();
                                    }
                                    updateBodyLabels();
                                    refreshOkState();
                                    return;
                                }
                            } else
                                if(source == engineButtons[0])
                                {
                                    // The engine and tyre branches follow the body pattern: [0]
                                    // adds under the remaining-points guard, and [1] removes while
                                    // points are above zero.
                                    if(pitState.usedPoints < player.remaining)
                                    {
                                        pitState.enginePoints++;
                                        pitState.usedPoints++;
                                        if(pitState.usedPoints == player.remaining) {
                                            refreshAllButtons();
                                        }
                                        updateEngineLabels();
                                        refreshOkState();
                                        return;
                                    }
                                } else
                                    if(source == engineButtons[1])
                                    {
                                        if(pitState.enginePoints > 0)
                                        {
                                            pitState.enginePoints--;
                                            pitState.usedPoints--;
                                            if(pitState.usedPoints + 1 == player.remaining) {
                                                refreshAllButtons();
                                            }
                                            updateEngineLabels();
                                            refreshOkState();
                                            return;
                                        }
                                    } else
																if(source == tyreButtons[0])
																{
																	if(pitState.usedPoints < player.remaining)
																	{
																		pitState.tyrePoints++;
																		pitState.usedPoints++;
																		if(pitState.usedPoints == player.remaining) {
																			refreshAllButtons();
																		}
																		updateTyreLabels();
																		refreshOkState();
																		return;
																	}
																} else
																	if(source == tyreButtons[1])
																	{
																		if(pitState.tyrePoints > 0)
																		{
																			pitState.tyrePoints--;
																			pitState.usedPoints--;
																			if(pitState.usedPoints + 1 == player.remaining) {
																				refreshAllButtons();
																			}
																			updateTyreLabels();
																			refreshOkState();
																			return;
																		}
																	} else
																		{
																			// Radio clicks only record the tyre code; they leave
																			// points, buttons and okButton untouched.
																			if(source == durRadio)
																			{
																				pitState.tyreType = 0;
																				return;
																			}
																			if(source == softRadio)
																			{
																				pitState.tyreType = 2;
																				return;
																			}
																			if(source == rainRadio)
																			{
																				pitState.tyreType = 1;
																				return;
																			}
																			if(source == okButton || source == cancelButton)
																			{
																				// These tier and tyre-type pairs ask for
																				// confirmation first. Only "No" keeps the dialog
																				// open; closing the prompt returns CLOSED_OPTION and
																				// proceeds.
																				if(game.tier == 1 && pitState.tyreType == 1 || game.tier == 0 && (pitState.tyreType == 2 || pitState.tyreType == 0))
																				{
																					int answer = JOptionPane.showConfirmDialog(this, Messages.getString("CONFIRMTYRESTR"), Messages.getString("PITSTR"), JOptionPane.YES_NO_OPTION);
																					if(answer == JOptionPane.NO_OPTION) {
																						return;
																					}
																				}
																				// refreshOkState disables okButton while usedPoints
																				// or fuelPoints is positive, so after any point
																				// change confirmed can end true only if both are
																				// back at zero.
																				if(source == okButton) {
																					confirmed = true;
																				} else {
																					confirmed = false;
																				}
																				// Closing the modal dialog returns control to the
																				// code that showed it, which can then read confirmed
																				// and pitState.
																				dispose();
																				return;
																			}
																		}
	}

	//attributs
	private ImageIcon fastStopIcon = null;
	private ImageIcon longStopIcon = null;
	private ImageIcon leftIcon = null;
	private ImageIcon rightIcon = null;
	private ImageIcon standIcon = null;
	private ImageIcon standUsedIcon = null;
	private ImageIcon brakeIcon = null;
	private ImageIcon fuelIcon = null;
	private ImageIcon bodyIcon = null;
	private ImageIcon engineIcon = null;
	private ImageIcon tyreIcon = null;
	private ImageIcon brakeUsedIcon = null;
	private ImageIcon fuelUsedIcon = null;
	private ImageIcon bodyUsedIcon = null;
	private ImageIcon engineUsedIcon = null;
	private ImageIcon tyreUsedIcon = null;
	private JLabel standLabels[];
	/**
	 * Each label array is allocated in its create* method and indexed by update* methods that
	 * recompute the same j from the base stat, so the two must stay in step.
	 */
	private JLabel brakeLabels[];
	/**
	 * What [0] and [1] do depends on the row: brake and fuel use [0] to remove, while body, engine
	 * and tyre use [0] to add.
	 */
	private SizedButton brakeButtons[] = new SizedButton[2];
	private JLabel fuelLabels[];
	private SizedButton fuelButtons[] = new SizedButton[2];
	private JLabel bodyLabels[];
	private SizedButton bodyButtons[] = new SizedButton[2];
	private JLabel engineLabels[];
	private SizedButton engineButtons[] = new SizedButton[2];
	private JLabel tyreLabels[];
	private SizedButton tyreButtons[] = new SizedButton[2];
	private Player player = null;
	private Car car = null;
	private SizedButton okButton = null;
	private SizedButton cancelButton = null;
	private JRadioButton durRadio = null;
	private JRadioButton softRadio = null;
	private JRadioButton rainRadio = null;
	/**
	 * Public so the caller can read the chosen points and tyre type after the dialog closes; every
	 * counter change happens in actionPerformed.
	 */
	public Bonus pitState = new Bonus();
	private CircuitGame game = null;
	/**
	 * Starts true but is always overwritten in actionPerformed just before dispose, the only place
	 * the dialog closes.
	 */
	public boolean confirmed = true;
}
