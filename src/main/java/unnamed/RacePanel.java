package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

/**
 * The RacePanel class displays the list of the cars, the control sheet
 * of the selected car (tyre, brake, body damage, pit stops, etc.) and
 * handles the mouse interaction with them during the race.
 */

public final class RacePanel extends ScaledCanvas implements MouseListener, MouseMotionListener {

    public static RacePanel instance = null;

    // X offsets of the slot numbers on the full control sheet

    public final static int[] gearSlotX = {0,16,67,119,171,222,275};

    // X offsets of the slot numbers on the mini control sheet

    public static final int[] pitSlotX = {0,43,94,146,198,249};

    // Positions of the tokens on the mini control sheet

    public static final int[][] slotPositions = {{50,123},{50,143},{70,123},
        {70,143},{90,123},{90,143},{110,123},{110,143},{130,123},{130,143},
        {150,123},{150,143},{170,123},{170,143},{190,123},{190,143},{210,123},
        {210,143},{230,123},{230,143}};

    // Car list rows: location of the row box and of its contents

    public final static int[][] carRowBounds = {
        {1,1,2,2},{1,25,2,26},{1,49,2,50},{1,73,2,74},{1,97,2,98},{1,121,2,122},
        {1,145,2,146},{1,169,2,170},{1,193,2,194},{1,217,2,218}};

    // Images of the control sheet

    private Image background = null;
    private Image miniBackground = null;
    private Image[] cacheImages = new Image[6];
    private Image stopImage = null;
    private Image usedImage = null;
    private Image tokenImage = null;
    private Image tyreImage = null;
    private Image brakeImage = null;
    private Image fuelImage = null;
    private Image bodyImage = null;
    private Image engineImage = null;
    private Image tdrImage = null;
    private Image offTyreImage = null;
    private Image offBrakeImage = null;
    private Image offFuelImage = null;
    private Image offBodyImage = null;
    private Image offEngineImage = null;
    private Image offTdrImage = null;
    private Image intakeImage = null;
    private Image pitSelectImage = null;
    private Image standImage = null;
    private Image[] gearImages = new Image[7];
    private Image playerTurnImage = null;  // Indicates player in control
    private Image checkeredImage = null;   // End of race
    private Image explosionImage = null;   // Exploded car
    private Image carExplosionImage = null, engineExplosionImage = null, tdrExplosionImage = null;
    private Image weatherImage = null;
    private Image logoImage = null;
    private Image weatherSelectorImage = null;
    private Image hardTyreImage = null, wetTyreImage = null, softTyreImage = null;

    private CircuitGame raceState = null;

    private int frameCount=0;

    // Zone joining the row of the selected car to the control sheet

    private java.awt.geom.Area highlightArea = new java.awt.geom.Area(new java.awt.Rectangle(121,1,304,242));

    // Carré de la liste des voitures

    private java.awt.Rectangle carBounds = new java.awt.Rectangle(0,0,120,26);

    // Voiture sélectionnée dans la fenêtre (Car)

    private Car selectedCar = null;

    // Voiture pointée par la souris (Car)

    private Car hoveredCar = null;

    // Rectangle de la voiture pointée qui contient sa légende (java.awt.Rectangle)

    private java.awt.Rectangle tooltipBounds = new java.awt.Rectangle(0,0,100,20);

    // Position de la souris (X)
    // Position de la souris (Y)

    private int mouseX=0,mouseY=0;

    // Colours of the row of the selected car

    private Color[] rankColors = {Color.red,Color.blue,Color.yellow,Color.green,Color.white};

    // Colours of the rows of the other cars

    private Color[] slotColors = {new Color(175,0,0,255),new Color(0,0,175,255),
    new Color(175,175,0,255),new Color(0,175,0,255),new Color(175,175,175,255),
    new Color(175,0,0,255),new Color(0,0,175,255),
    new Color(175,175,0,255),new Color(0,175,0,255),new Color(175,175,175,255)};

    // Fond pour la légende (Color)

    private Color tooltipBackground = new Color(255,255,220,220);

    // Police de caractères pour les indicateurs (Font)
    // Police de caractères pour les indicateurs (grande version)
    // Police de caractères pour les noms (moyenne version)
    // Police de caractères pour la légende (Font)

    private Font labelFont;
    private Font largeFont;
    private Font mediumFont;
    private Font tooltipFont;

    // Engin de calcul pour la largeur de la légende (FontMetrics)

    private FontMetrics tooltipMetrics = null;

    public RacePanel(javax.swing.JFrame frame, CircuitGame raceState) {
        super(frame,1);
        addMouseListener(this);
        addMouseMotionListener(this);
        // instance always refers to the most recently constructed panel.
        instance = this;
        this.raceState=raceState;
        // While the images load, rebuilding stays true so that any renderBuffer call made in the
        // meantime returns without drawing.
        rebuilding=true;
        labelFont = new java.awt.Font("sansserif",java.awt.Font.BOLD,12);
        largeFont = new java.awt.Font("sansserif",java.awt.Font.BOLD,18);
        mediumFont = new java.awt.Font("sansserif",java.awt.Font.BOLD,15);
        tooltipFont = new java.awt.Font("sansserif",java.awt.Font.PLAIN,10);
        loadImages();
        rebuilding=false;
    }

    public final void loadImages() {
        int i;
        background=ImageLoader.loadImage("Resources/FeuilleFD.jpg");
        if(background!=null) {
            // The design size is the car list column (126 pixels) plus the sheet width, by 244
            // high. When the background fails to load, the previous design size and scale stay in
            // place.
            designWidth=126+background.getWidth(frame);
            designHeight=244;
            updateScale();
        }
        miniBackground=ImageLoader.loadImage("Resources/FeuilleFDMini.jpg");
        logoImage=ImageLoader.loadImage("Resources/logoFDMini.jpg");
        for(i=0;i<6;i++) cacheImages[i]=ImageLoader.loadImage("Resources/cacheV"+(i+1)+".gif");
        stopImage=ImageLoader.loadImage("Resources/stop.gif");
        usedImage=ImageLoader.loadImage("Resources/used.gif");
        tokenImage=ImageLoader.loadImage("Resources/jeton.gif");
        tyreImage=ImageLoader.loadImage("Resources/pneu.gif");
        offTyreImage=ImageLoader.loadImage("Resources/offPneu.gif");
        brakeImage=ImageLoader.loadImage("Resources/frein.gif");
        offBrakeImage=ImageLoader.loadImage("Resources/offFrein.gif");
        fuelImage=ImageLoader.loadImage("Resources/conso.gif");
        offFuelImage=ImageLoader.loadImage("Resources/offConso.gif");
        bodyImage=ImageLoader.loadImage("Resources/carrosserie.gif");
        offBodyImage=ImageLoader.loadImage("Resources/offCarros.gif");
        carExplosionImage=ImageLoader.loadImage("Resources/ExplosionCar.gif");
        engineImage=ImageLoader.loadImage("Resources/moteur.gif");
        offEngineImage=ImageLoader.loadImage("Resources/offMoteur.gif");
        tdrImage=ImageLoader.loadImage("Resources/tdr.gif");
        offTdrImage=ImageLoader.loadImage("Resources/offTDR.gif");
        engineExplosionImage=ImageLoader.loadImage("Resources/ExplosionMot.gif");
        tdrExplosionImage=ImageLoader.loadImage("Resources/ExplosionTDR.gif");
        intakeImage=ImageLoader.loadImage("Resources/aspiration.gif");
        pitSelectImage=ImageLoader.loadImage("Resources/pitSelect.gif");
        standImage=ImageLoader.loadImage("Resources/stand.gif");
        for(i=0;i<7;i++) gearImages[i]=ImageLoader.loadImage("Resources/gear"+i+".gif");
        playerTurnImage=ImageLoader.loadImage("Resources/playerTurn.gif");
        checkeredImage=ImageLoader.loadImage("Resources/damier.gif");
        explosionImage=ImageLoader.loadImage("Resources/explosion.gif");
        carExplosionImage=ImageLoader.loadImage("Resources/explosionCar.gif");
        engineExplosionImage=ImageLoader.loadImage("Resources/explosionMot.gif");
        weatherImage=ImageLoader.loadImage("Resources/meteo.gif");
        weatherSelectorImage=ImageLoader.loadImage("Resources/meteoSelector.gif");
        hardTyreImage=ImageLoader.loadImage("Resources/PneuDurUnsel.gif");
        wetTyreImage=ImageLoader.loadImage("Resources/PneuPluieUnsel.gif");
        softTyreImage=ImageLoader.loadImage("Resources/PneuTendreUnsel.gif");
    }

    /**
     * setSelectedCar updates the currently selected car reference and
     * mirrors the selection into the shared model.
     */
    public final void setSelectedCar(Car car) {
        selectedCar = car;
        if(raceState!=null) {
            // The model's held unit must be updated too. Otherwise renderBuffer would replace
            // selectedCar with the previous heldUnit on the next rebuild. Without raceState the
            // selection stays local to the panel.
            raceState.heldUnit=selectedCar;
            raceState.markLayoutDirty();
        }
        requestRepaint();
    }

    /**
     * handleModelEvent reacts to model change notifications: when
     * speedLevel is 1 it rebuilds the panel immediately.
     */
    public final void handleModelEvent() {
        // Only speedLevel 1 rebuilds at once. Other levels leave the buffer as it is until another
        // rebuild.
        switch(raceState.speedLevel) {
        case 1:
            renderBuffer();
            break;
        default:
            break;
        }
    }

    // The full scene is rebuilt only when somebody requested a repaint
    // and the panel is not already inside a rebuild.
    private void renderBuffer() {
        // Both request flags are cleared before drawing starts. A request raised while drawing
        // sets them again and is served by the next call instead of being lost.
        if(!needsRepaint && !raceState.redrawPending) return; // Nothing to do
        if(layerGraphics[0]==null) return;
        // rebuilding is also held true by the constructor while the images load, so any call made
        // then returns at once.
        if(rebuilding) return; // Avoid recursion
        rebuilding=true;
        needsRepaint=false;
        raceState.redrawPending=false;
        frameCount++;

        // Synchronize the selected car with the model's held unit
        if(selectedCar!=null && raceState.heldUnit!=null && selectedCar != raceState.heldUnit)
            selectedCar=raceState.heldUnit;

        // Reset the RacePanel canvas
        transform.setToIdentity();
        // The black fill uses the identity transform so that it covers the whole canvas in device
        // pixels. Everything after it is drawn in design coordinates under the scale transform.
        layerGraphics[0].setTransform(transform);
        layerGraphics[0].setColor(java.awt.Color.black);
        layerGraphics[0].fillRect(0,0,canvasSize.width,canvasSize.height);
        transform.setToIdentity();
        transform.scale(scale,scale);
        layerGraphics[0].setTransform(transform);

        layerGraphics[0].setFont(labelFont);
        layerGraphics[0].setColor(java.awt.Color.yellow);

        // Paint the car rows

        drawCarRows();

        // Paint the control panel

        if(CircuitGame.playStyle==0) { // Full control sheet
            if(selectedCar!=null) paintCarPanel(layerGraphics[0],selectedCar,123,3);
            drawWeather();
        } else if(CircuitGame.playStyle==1) { // Mini control sheet
            // On the mini sheet, the logo, lap, stop, intake and pit items are called even with no
            // selected car, and each returns at once on a null car.
            if(layerGraphics[0]!=null) layerGraphics[0].drawImage(miniBackground,123,3,this);
            if(selectedCar!=null) {
                drawTeamName(layerGraphics[0],selectedCar,123,3);
                drawTokens();
                drawSelectedCaches();
            }
            drawLogo();
            drawLapCounter(layerGraphics[0],selectedCar,123,3);
            drawStopMarkers(layerGraphics[0],selectedCar,123,3);
            drawIntake(layerGraphics[0],selectedCar,123,3);
            drawPitSelect(layerGraphics[0],selectedCar,123,3);
        }

        // The tooltip is placed at mouseX/mouseY, which hold raw component coordinates, so it is
        // drawn without the scale. The scaled transform is put back afterwards.
        AffineTransform saved = layerGraphics[0].getTransform();
        transform.setToIdentity();
        layerGraphics[0].setTransform(transform);

        // Paint the tooltip (when required)

        if(hoveredCar!=null) drawTooltip();

        // Restore the context

        layerGraphics[0].setTransform(saved);

        // Draw the canvas in the component

        drawLayers(1);

        rebuilding=false;
    }

    // This method displays the weather below the full control sheet, with
    // the selector over the current phase

    private void drawWeather() {
        int i=0,j=0;
        if(layerGraphics[0]==null) return;
        layerGraphics[0].drawImage(weatherImage,123,198,this);
        // The selector moves 60 pixels per phase. For example, phase 2 puts it at x 244.
        i=124+raceState.phase*60;j=205;
        layerGraphics[0].drawImage(weatherSelectorImage,i,j,this);
    }

    // This method displays the logo below the mini control sheet

    private void drawLogo() {
        if(layerGraphics[0]==null) return;
        layerGraphics[0].drawImage(logoImage,123,198,this);
    }

    // The table of the cars is drawn at the left of the panel, one box per
    // car. The boxes of the other cars are drawn first; the box of the
    // selected car is drawn last and joined to the control sheet.

    private void drawCarRows() {
        int use,jl,i;
        if((jl=raceState.allUnits.size())==0) return;
        java.util.Vector vector=new java.util.Vector(raceState.allUnits);
        Stroke saved=layerGraphics[0].getStroke();
        layerGraphics[0].setStroke(mediumStroke);
        int activeIndex=-1;
        for(i=0;i<vector.size();i++) {

            // The copy of allUnits fixes the list being drawn for the length of this loop.
            Car element=(Car)vector.elementAt(i);

                // The selected car is skipped here and drawn after the loop. Its box is joined
                // with highlightArea, and drawing it last keeps that joined shape on top of the
                // other rows.
                if(element!=selectedCar) {

                // racePlace is the row index (0 to 9) into carRowBounds. carAt computes the same
                // y as 1 + racePlace*24, so both must change together.
                carBounds.setLocation(carRowBounds[element.racePlace][0],carRowBounds[element.racePlace][1]);

                // Determine the background colour of the box

                if((use=element.sectorId/10-3)<0 || use>9) use=0;
                layerGraphics[0].setColor(slotColors[use]);
                layerGraphics[0].fill(carBounds);
                layerGraphics[0].draw(carBounds);
                drawCarEntry(element,element.racePlace);

            } else {
                activeIndex=element.racePlace;
            }
        }
        // activeIndex stays -1 when the selected car is not in allUnits, and then no highlighted
        // row is drawn.
        if(selectedCar!=null && activeIndex!=-1) { // Selected car
            carBounds.setLocation(carRowBounds[activeIndex][0],carRowBounds[activeIndex][1]);
            if((use=selectedCar.sectorId/10-3)<0 || use>9) use=0;
            layerGraphics[0].setColor(rankColors[use]);
            // The row box merged with the rectangle to its right forms one shape that links the
            // row to the control sheet.
            java.awt.geom.Area arrowArea=new java.awt.geom.Area(carBounds);
            arrowArea.add(highlightArea);
            layerGraphics[0].fill(arrowArea);
            layerGraphics[0].draw(arrowArea);
            drawCarEntry(selectedCar,activeIndex);
        }
        layerGraphics[0].setStroke(saved);
    }

    // The contents of the box associated to one car is the row number,
    // the car image, the gear with its number of steps and the car state.

    private void drawCarEntry(Car car,int lapsBehind) {
        if(car==null || lapsBehind<0 || lapsBehind>9) return;
        int x=carRowBounds[lapsBehind][2],y=carRowBounds[lapsBehind][3]; // Top left corner of the box
        Car activeUnit=raceState.getSelectedUnit();
        if(activeUnit==car && layerGraphics[0]!=null)
            layerGraphics[0].drawImage(playerTurnImage,x,y,this); // The car selected by the player

        // Race position

        if(layerGraphics[0]!=null) {
            layerGraphics[0].setFont(labelFont);
            layerGraphics[0].setColor(java.awt.Color.black);
            layerGraphics[0].drawString(""+(lapsBehind+1),x+2,y+16);
        }

        // Image of the car, drawn at half size

        double factor=0.5d,invf=1d/factor;
        AffineTransform saved=layerGraphics[0].getTransform();
        transform.setToIdentity();
        transform.scale(factor,factor);
        layerGraphics[0].transform(transform);
        if(layerGraphics[0]!=null)
            layerGraphics[0].drawImage(car.scaledImage,(int)(invf*(x+20)),(int)(invf*(y+1)),this); // Car image
        layerGraphics[0].setTransform(saved);

        // Gear and number of steps

        if(layerGraphics[0]!=null) {
            int cat=car.targetSlot;
            layerGraphics[0].drawImage(gearImages[cat],x+71,y,this); // Gear
            // Gears 0 to 3 get a black number and gears 4 and up get a white one.
            if(cat<4) layerGraphics[0].setColor(java.awt.Color.black); // Black number
            else layerGraphics[0].setColor(java.awt.Color.white); // White number
            int val=car.moveSteps;
            int deltaX=0;
            // Two-digit step counts are shifted 4 pixels left to stay inside the gear image.
            if(val>9) deltaX=-4;
            layerGraphics[0].drawString(""+val,x+77+deltaX,y+14);
        }

        // Car state: exploded or finish

        if(layerGraphics[0]!=null) {
            // Only one state marker is drawn, in this order of priority: finished, halted, hitD,
            // hitC, hitE.
            if(car.finished) layerGraphics[0].drawImage(checkeredImage,x+92,y,this); // Finished car
            else if(car.halted) layerGraphics[0].drawImage(explosionImage,x+92,y,this); // Exploded car
            else if(car.hitD) layerGraphics[0].drawImage(engineExplosionImage,x+92,y,this); // Engine damage
            else if(car.hitC) layerGraphics[0].drawImage(carExplosionImage,x+92,y,this); // Body damage
            else if(car.hitE) layerGraphics[0].drawImage(tdrExplosionImage,x+92,y,this); // TDR damage
        }
    }

    // The name of the car's player is written on the control sheet.

    private void drawTeamName(Graphics2D g,Car car,int x,int y) {
        g.setFont(mediumFont);
        g.setColor(java.awt.Color.black);
        if(car==null) return;
        Player cell=raceState.getCell(car.carIndex);
        if(cell!=null && g!=null) g.drawString(cell.name,x+23,y+75);
    }

    // The driver image and name are added below the team name.

    private void drawDriverPhoto(Graphics2D g,Car car,int x,int y) {
        if(car==null) return;
        g.setFont(labelFont);
        g.setColor(java.awt.Color.black);
        DriverInfo driver=car.controller;
        if(g!=null && driver!=null) { g.drawImage(driver.icon,x,y+80,this);g.drawString(driver.name,x+23,y+95); }
    }

    // One token is drawn per point of energy of the selected car; the
    // tokens already spent are overdrawn with the used marker.

    private void drawTokens() {
        int i;
        int moves=selectedCar.energy;
        int available=selectedCar.totalCost(); // Number of tokens already spent
        // Tokens are walked from the last one down, so the spent count marks the highest-numbered
        // tokens. Example: energy 5 with totalCost 2 marks tokens 4 and 3. slotPositions holds 20
        // places.
        for(i=moves-1;i>=0;i--) {
            int x=123+slotPositions[i][0],y=3+slotPositions[i][1];
            layerGraphics[0].drawImage(tokenImage,x,y,this);
            if(available>0) {
                available--;
                if(layerGraphics[0]!=null) layerGraphics[0].drawImage(usedImage,x,y,this);
            }
        }
    }

    // This method draws the image of the selected type of tyre:
    // hard, wet or soft.

    private void drawTyreState(Graphics2D g, Car car, int panelX, int panelY) {
        Image piecImage = null; // Image of the current type of tyre
        if(car==null) return;
        // Stage 0, 1 and 2 give the hard, wet and soft image. Any other value draws nothing.
        switch(car.stage) {
            case 0: piecImage=hardTyreImage;break;
            case 1: piecImage=wetTyreImage;break;
            case 2: piecImage=softTyreImage;break;
        }
        if(g!=null && piecImage!=null) g.drawImage(piecImage,panelX+209,panelY+62,this);
    }

    // This method draws the tyre row of the selected car. At most 7 squares
    // are drawn; the used ones are overdrawn with the used marker. When the
    // base value is greater than 7, the extra points (and the used part of
    // them in red) are written at the right side of the row.

    private void drawTyres(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int curr=car.statZ; // Current value of the tyre
        int next=car.bonusU; // Number of used points

        // Points beyond the seven drawn squares

        int j=curr-7;
        int used=next-j;
        int max=car.baseStatZ; // Number of squares to draw
        int limit=7;
        if(car.baseStatZ > 7) max=7;
        // Below seven, only curr squares are drawn as available and every used point is marked on
        // them. Squares from curr up to baseStatZ are drawn with the off image. Example: curr 5,
        // base 7, next 2 gives five squares, the 4th and 3rd marked, and two off squares.
        if(j<0) { limit=curr;used=next; }

        // Squares are walked from the right, so the used markers land on the rightmost available
        // squares.
        for(int i=max-1;i>=0;i--) {
            int j2=panelX+i*20+20,y=panelY+123;
            if(i<limit) {
                if(g!=null) g.drawImage(tyreImage,j2,y,this);
                if(used>0) {
                    used--;
                    if(g!=null) g.drawImage(usedImage,j2,y,this);
                }
            } else {
                if(g!=null) g.drawImage(offTyreImage,j2,y,this);
            }
        }

        if(car.baseStatZ > 7) {
            int x=panelX+160,y=panelY+123+9; // Right side of the row
            if(j>0) {
                g.setFont(labelFont);
                if(next>0) {
                    int shown=next;
                    if(next>j) shown=j;
                    g.setColor(java.awt.Color.red);
                    if(g!=null) g.drawString("-"+shown,x+2,y+12);
                } else {
                    y+=4;
                }
                g.setColor(java.awt.Color.black);
                if(g!=null) g.drawString("+"+j,x,y);
            } else {
                g.setColor(java.awt.Color.lightGray);
                g.setFont(labelFont);
                y+=4;
                if(g!=null) g.drawString("+"+(car.baseStatZ - 7),x,y);
            }
        }
    }

    // This method draws the brake row of the selected car. See drawTyres for details.

    private void drawBrakes(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        drawWearRow(g,car,panelX,panelY,car.statA,car.totalFirst,car.baseStatA,brakeImage,offBrakeImage,0,144);
    }

    // This method draws the fuel row of the selected car. See drawTyres for details.

    private void drawFuel(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        drawWearRow(g,car,panelX,panelY,car.statB,car.totalSecond,car.baseStatB,fuelImage,offFuelImage,0,165);
    }

    // Shared renderer for the brake and fuel rows (same drawing logic as the
    // tyres, only the images and row position change).

    private void drawWearRow(Graphics2D g,Car car,int panelX,int panelY,int statVal,int totalVal,int baseVal,Image okImg,Image offImg,int offX,int offY) {
        // The brake and fuel rows start at panelX+offX without the 20-pixel shift of the tyre row,
        // and their text sits at panelX+140 rather than +160.
        int j1=statVal-7;
        int curr=totalVal,next=curr-j1;
        int max=baseVal,limit=7;
        if(max > 7) max=7;
        if(j1<0) { limit=statVal;next=curr; }
        for(int i=max-1;i>=0;i--) {
            int j=panelX+offX+i*20,y=panelY+offY;
            if(i<limit) {
                if(g!=null) g.drawImage(okImg,j,y,this);
                if(next>0) { next--;if(g!=null) g.drawImage(usedImage,j,y,this); }
            } else {
                if(g!=null) g.drawImage(offImg,j,y,this);
            }
        }
        if(baseVal > 7) {
            int x=panelX+140,y=panelY+offY+9;
            if(j1>0) {
                g.setFont(labelFont);
                if(totalVal>0) {
                    int shown=totalVal;
                    if(totalVal>j1) shown=j1;
                    g.setColor(java.awt.Color.red);
                    if(g!=null) g.drawString("-"+shown,x+2,y+12);
                } else {
                    y+=4;
                }
                g.setColor(java.awt.Color.black);
                if(g!=null) g.drawString("+"+j1,x,y);
            } else {
                g.setColor(java.awt.Color.lightGray);
                g.setFont(labelFont);
                y+=4;
                if(g!=null) g.drawString("+"+(baseVal-7),x,y);
            }
        }
    }

    // This method draws the body row of the selected car, from the right to
    // the left. At most 6 squares are drawn, the first one with the
    // explosion image. Values above 6 are written as text.

    private void drawBodyDamage(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int j=car.statC-6;
        int count=car.baseStatC;
        int limit=6;
        if(count>6) count=6;
        if(j<0) limit=car.statC;
        // i 0 is the rightmost square (panelX+280), drawn with the explosion image. Further
        // squares go 20 pixels to the left each.
        for(int i=0;i<count;i++) {
            int j1=panelX+280-i*20,y=panelY+123;
            if(i<limit) {
                if(g!=null) {
                    if(i==0) g.drawImage(carExplosionImage,j1,y,this);
                    else g.drawImage(bodyImage,j1,y,this);
                }
            } else {
                if(g!=null) g.drawImage(offBodyImage,j1,y,this);
            }
        }
        // Add the points beyond the drawn squares
        if(car.baseStatC > 7) {
            int x=panelX+280-120,y=panelY+123+13;
            if(j>0) {
                g.setFont(labelFont);
                g.setColor(java.awt.Color.black);
                if(g!=null) g.drawString(""+j+"+",x,y);
            } else {
                g.setColor(java.awt.Color.lightGray);
                g.setFont(labelFont);
                if(g!=null) g.drawString(""+(car.baseStatC - 6)+"+",x,y);
            }
        }
    }

    // This method draws the engine row of the selected car, from the right
    // to the left. At most 6 squares are drawn, the first one with the
    // explosion image; the used ones are overdrawn with the used marker.

    private void drawEngineDamage(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int j1=car.statD-6,j2=car.baseStatD;
        int limit=6;
        int curr=car.totalThird,next=curr-j1;
        if(j2>6) j2=6;
        if(j1<0) { limit=car.statD;next=curr; }
        // The walk runs from the leftmost square to the right, so the used markers land on the
        // leftmost available squares.
        for(int i=j2-1;i>=0;i--) {
            int x=panelX+280-i*20,y=panelY+144;
            if(i<limit) {
                if(g!=null) {
                    if(i==0) g.drawImage(engineExplosionImage,x,y,this);
                    else g.drawImage(engineImage,x,y,this);
                }
                if(next>0) {
                    next--;
                    if(g!=null) g.drawImage(usedImage,x,y,this);
                }
            } else {
                if(g!=null) g.drawImage(offEngineImage,x,y,this);
            }
        }
        // Add the points beyond the drawn squares
        if(car.baseStatD > 7) {
            g.setFont(labelFont);
            int x=panelX+280-120,y=panelY+144+9;
            if(j1>0) {
                if(curr>0) {
                    int shown=curr;
                    if(curr>j1) shown=j1;
                    g.setColor(java.awt.Color.red);
                    if(g!=null) g.drawString(""+shown+"-",x,y+12);
                } else {
                    y+=4;
                }
                g.setColor(java.awt.Color.black);
                if(g!=null) g.drawString(""+j1+"+",x,y);
            } else {
                g.setColor(java.awt.Color.lightGray);
                y+=4;
                if(g!=null) g.drawString(""+(car.baseStatD - 6)+"+",x,y);
            }
        }
    }

    // This method draws the TDR row of the selected car, in the same way as
    // the body row.

    private void drawTdrDamage(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int j=car.statE-6;
        int count=car.baseStatE;
        int limit=6;
        if(count>6) count=6;
        if(j<0) limit=car.statE;
        for(int i=0;i<count;i++) {
            int x=panelX+280-i*20,y=panelY+165;
            if(i<limit) {
                if(g!=null) {
                    if(i==0) g.drawImage(tdrExplosionImage,x,y,this);
                    else g.drawImage(tdrImage,x,y,this);
                }
            } else {
                if(g!=null) g.drawImage(offTdrImage,x,y,this);
            }
        }
        // Add the points beyond the drawn squares
        if(car.baseStatE > 7) {
            int x=panelX+280-120,y=panelY+165+13;
            if(j>0) {
                g.setFont(labelFont);
                g.setColor(java.awt.Color.black);
                if(g!=null) g.drawString(""+j+"+",x,y);
            } else {
                g.setColor(java.awt.Color.lightGray);
                g.setFont(labelFont);
                if(g!=null) g.drawString(""+(car.baseStatE - 6)+"+",x,y);
            }
        }
    }

    // This method draws the pit stands of the player of the selected car.
    // The stands that are no longer remaining are overdrawn with the used
    // marker.

    private void drawStands(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int i;
        Player cell=raceState.getCell(car.carIndex);
        if(cell==null) return;
        int max=cell.capacity,remaining=cell.remaining;
        // i 0 is the rightmost stand. The first `remaining` stands from the right stay free and
        // the rest get the used marker. Example: capacity 3, remaining 1 leaves only the rightmost
        // stand free.
        for(i=0;i<max;i++) {
            int j1=panelX+280-i*20,y=panelY+87;
            if(g!=null) g.drawImage(standImage,j1,y,this);
            if(remaining<=0) {
                if(g!=null) g.drawImage(usedImage,j1,y,this);
            } else {
                remaining--;
            }
        }
    }

    // This method draws the lap counter of the selected car.

    private void drawLapCounter(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        g.setFont(labelFont);
        g.setColor(java.awt.Color.black);
        // The text reads laps done over Car.minLaps. For example, lapCount 2 with minLaps 3 gives
        // "2/3".
        String label=""+car.lapCount+"/"+Car.minLaps;
        if(g!=null) g.drawString(label,panelX+262,panelY+77);
    }

    // This method displays one stop marker per stop counted for the
    // selected car.

    private void drawStopMarkers(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        int steps=car.routeCounter;
        for(int i=0;i<steps;i++) {
            // One marker is drawn per routeCounter step, 20 pixels apart, starting at panelX+170.
            int x=panelX+170+i*20,y=panelY+60;
            if(g!=null) g.drawImage(stopImage,x,y,this);
        }
    }

    // This method covers the six slot boxes the selected car cannot reach
    // and writes the remaining value above the current slot ("?" when
    // it is 0).

    private void drawCaches(Graphics2D g, Car car, int panelX, int panelY) {
        if(car==null) return;
        int j=0,i=0;
        for(j=0;j<6;j++)
            if(!car.reachable[j+1] && g!=null) g.drawImage(cacheImages[j],panelX+j*52,panelY,this);
        j=car.targetSlot;
        if(j>0) {
            g.setFont(largeFont);
            if(j==1) g.setColor(java.awt.Color.black);
            else g.setColor(java.awt.Color.white);
            i=car.remaining;
            String string=""+i;if(i==0) string="?";
            // The label is moved left by 4 pixels per two characters. For example, "12" moves 4
            // pixels and "?" or "5" does not move. Slot 0 shows no label, so gearSlotX[0] is not
            // used.
            i=string.length()/2;
            if(g!=null) g.drawString(string,panelX+gearSlotX[j]-i*4,panelY+28);
        }
    }

    // Same as drawCaches for the first five slot boxes of the mini
    // control sheet.

    private void drawSelectedCaches() {
        if(selectedCar==null) return;
        int j,i;
        for(j=0;j<5;j++)
            if(!selectedCar.reachable[j+1] && layerGraphics[0]!=null) layerGraphics[0].drawImage(cacheImages[j],150+j*52,3,this);
        j=selectedCar.targetSlot; // Slot shown only under 6
        // The mini sheet has five boxes, so slot 6 gets no label there and pitSlotX[0] is never
        // read.
        if(j>0 && j<6) {
            layerGraphics[0].setFont(largeFont);
            if(j==1) layerGraphics[0].setColor(java.awt.Color.black);
            else layerGraphics[0].setColor(java.awt.Color.white);
            i=selectedCar.remaining;
            String s=""+i;if(i==0) s="?";
            i=s.length()/2;
            if(layerGraphics[0]!=null) layerGraphics[0].drawString(s,123+pitSlotX[j]-i*4,31);
        }
    }

    // This method displays the intake image when the selected car is paused

    private void drawIntake(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        if(car.paused) {
            int j=panelX+120,y=panelY+60;
            if(g!=null) g.drawImage(intakeImage,j,y,this);
        }
    }

    // This method displays the pit selection image when the selected car
    // has passed its sector

    private void drawPitSelect(Graphics2D g,Car car,int panelX,int panelY) {
        if(car==null) return;
        if(car.sectorPassed) {
            int j=panelX+110,y=panelY+60;
            if(g!=null) g.drawImage(pitSelectImage,j,y,this);
        }
    }

    /**
     * paintCarPanel redraws the full control sheet for the car
     * passed as parameter: name, driver, tyre type, wear and damage
     * rows, pit stands, slots, laps, stops and state markers.
     */

    public final void paintCarPanel(Graphics2D g,Car car,int panelX,int panelY) {
        if(g==null) return;
        // The background goes first because every later image is drawn over it.
        g.drawImage(background,panelX,panelY,this);
        drawTeamName(g,car,panelX,panelY);
        drawDriverPhoto(g,car,panelX,panelY);
        drawTyreState(g,car,panelX,panelY);
        // The wear and damage rows are drawn only when mode is not 0.
        if(CircuitGame.mode!=0) {
            drawTyres(g,car,panelX,panelY);
            drawBrakes(g,car,panelX,panelY);
            drawFuel(g,car,panelX,panelY);
            drawBodyDamage(g,car,panelX,panelY);
            drawEngineDamage(g,car,panelX,panelY);
            drawTdrDamage(g,car,panelX,panelY);
        }
        drawStands(g,car,panelX,panelY);
        drawCaches(g,car,panelX,panelY);
        drawLapCounter(g,car,panelX,panelY);
        drawStopMarkers(g,car,panelX,panelY);
        drawIntake(g,car,panelX,panelY);
        drawPitSelect(g,car,panelX,panelY);
    }

    /**
     * carAt identifies the car whose row contains the x,y supplied
     * coordinates.
     */

    private Car carAt(int x,int y) {
        int size=0;
        if((size=raceState.allUnits.size())==0) return null;
        for(int i=0;i<size;i++) {
            Car element=(Car)raceState.allUnits.elementAt(i);
                // This row y must match carRowBounds, with rows 24 pixels apart starting at 1.
                // carBounds is shared with drawCarRows, so this call moves it.
                carBounds.setLocation(1,1+element.racePlace*24);
            if(carBounds.contains(x,y)) return element;
        }
        return null;
    }

    private int hitTestBrakes(int x,int y) {
        if(CircuitGame.mode!=1) return 0;
        int i=0,j=0;
        if(CircuitGame.playStyle==0) {
            if(y>147 && y<167) {
                i=selectedCar.statA-7;
                // This tests the row that drawBrakes draws (y 147 to 167, from panelY 3 + 144)
                // from the same statA and totalFirst values. The used markers sit on the
                // right-hand squares, so the left part returns 1 and the used part returns 2.
                // Example: statA 5, totalFirst 2 gives max 5, i 3. Then x 123..182 returns 1 and x
                // 183..222 returns 2.
                j=selectedCar.totalFirst-i;
                int max=7;if(i<0) { max=selectedCar.statA;j=selectedCar.totalFirst; }
                if((i=max-j)<0) i=0;
                if(x>=123 && x<123+i*20) return 1;
                else if(x>=123+i*20 && x<123+max*20) return 2;
                else if(x>=263 && x<283) {
                    // Right-hand text zone: the upper half holds the black "+n" and returns 1. The
                    // lower half holds the red "-n" and returns 2.
                    if(y>147 && y<157) return 1;
                    else return 2;
                }
            }
        } else if(CircuitGame.playStyle==1) {
            if(y>126 && y<166) {
                int moves=selectedCar.energy;
                int avail=selectedCar.totalCost(); // Number of tokens already spent
                // The tokens are walked in the same order as drawTokens, with avail counted down
                // on each token. A hit therefore returns 2 exactly on the tokens that drawTokens
                // overdraws with the used marker.
                for(i=moves-1;i>=0;i--) {
                    int x2=123+slotPositions[i][0],y2=3+slotPositions[i][1];
                    if(x>x2 && x<x2+20 && y>y2 && y<y2+20) {
                        if(avail>0) return 2;
                        else return 1;
                    }
                    avail--;
                }
            }
        }
        return 0;
    }

    private int hitTestFuel(int x,int y) {
        if(CircuitGame.mode!=1) return 0;
        int i=0,j=0;
        if(CircuitGame.playStyle==0) {
            if(y>168 && y<188) {
                // Same test as the brake row in hitTestBrakes, applied to the row drawFuel draws
                // at y 168 to 188.
                i=selectedCar.statB-7;
                j=selectedCar.totalSecond-i;
                int max=7;if(i<0) { max=selectedCar.statB;j=selectedCar.totalSecond; }
                if((i=max-j)<0) i=0;
                if(x>=123 && x<123+i*20) return 1;
                else if(x>=123+i*20 && x<123+max*20) return 2;
                else if(x>=263 && x<283) {
                    if(y>168 && y<178) return 1;
                    else return 2;
                }
            }
        }
        return 0;
    }

    private boolean isInIntakeRegion(int x,int y) {
        // This box covers the intake image that drawIntake places at panelX+120, panelY+60 on
        // either sheet.
        if(y>63 && y<83 && x>243 && x<288) return true;
        return false;
    }

    private int hitTestSlot(int x,int y) {
        int i=0,j=0;
        // Check the row of slot boxes at the top of the control sheet
        if(CircuitGame.playStyle==0) {
            if(y>3 && y<43) {
                // The boxes are 40 wide on a 52 pitch, matching drawCaches. A point in a 12-pixel
                // gap matches no box and falls through to -1. An unreachable box also returns -1,
                // so callers cannot tell it from a miss.
                for(i=0;i<6;i++) {
                    j=123+i*52;
                    if(x>j && x<j+40) {
                        if(selectedCar.reachable[i+1]) return (i+1);
                        else return (-1);
                    }
                }
            }
        } else if(CircuitGame.playStyle==1) {
            if(y>3 && y<43) {
                for(i=0;i<5;i++) {
                    // The mini sheet has only five slot boxes and they start at x 150, matching
                    // drawSelectedCaches.
                    j=150+i*52;
                    if(x>j && x<j+40) {
                        if(selectedCar.reachable[i+1]) return (i+1);
                        else return (-1);
                    }
                }
            }
        }
        return (-1);
    }

    /**
     * drawTooltip renders a rectangular tooltip box next to the
     * mouse pointer when the mouse is over a car row, showing the
     * name of the car's player.
     */

    private void drawTooltip() {
        if(hoveredCar==null) return;
        Player cell=raceState.getCell(hoveredCar.carIndex);
        if(cell==null) return;
        int width=0;
        // The metrics are taken on first use and then kept, as the tooltip font never changes.
        if(tooltipMetrics==null) tooltipMetrics=layerGraphics[0].getFontMetrics(tooltipFont);
        // The 16 pixels add 8 pixels of padding on each side, which matches the text offset of
        // x+8.
        width=16+tooltipMetrics.stringWidth(cell.name);
        int x=mouseX+10,y=mouseY;
        tooltipBounds.setLocation(x,y);
        tooltipBounds.setSize(width,12);
        layerGraphics[0].setFont(tooltipFont);
        layerGraphics[0].setColor(tooltipBackground);
        layerGraphics[0].setStroke(mediumStroke);
        layerGraphics[0].fill(tooltipBounds);
        layerGraphics[0].setColor(java.awt.Color.black);
        layerGraphics[0].draw(tooltipBounds);
        layerGraphics[0].drawString(cell.name,x+8,y+9);
    }

    
    // The MouseListener and MouseMotionListener interfaces require every
    // method named below. The unhandled ones are simply left empty:
    //   mouseClicked, mouseDragged, mouseEntered, mouseExited.

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    /**
     * mouseReleased reacts to a click on the panel. A click on a
     * car row selects the corresponding car in the panel. A click
     * on the control sheet changes the slot, the pit stop or the
     * adjustments of the selected car according to the click location.
     */

    public final void mouseReleased(MouseEvent evt) {
        int x=0,y=0,t=0;
        // mouseX/mouseY keep raw component coordinates for the tooltip. The hit tests use the
        // design coordinates x and y.
        mouseX=evt.getX();mouseY=evt.getY();
        Player cell=null;
        if(selectedCar!=null) cell=raceState.getCell(selectedCar.carIndex);
        Player current=raceState.getSelectedCell();
        x=toDesignX(evt.getX());y=toDesignY(evt.getY());
        Car car;
        // Click on a car row: select that car
        if((car=carAt(x,y))!=null) {
            setSelectedCar(car);
            return;
        }
        // The sheet is interactive only for the game's current unit, while it is still running and
        // its player has selected == 0. Any other click is passed on to the current player when
        // its selected is 1.
        if(selectedCar!=null && !selectedCar.finished && !selectedCar.halted && cell!=null &&
            cell.selected==0 && selectedCar==raceState.getSelectedUnit())
        {
            if((t=hitTestSlot(x,y))!=-1) {
                if(!selectedCar.moving) {
                    raceState.splitSelected(selectedCar.carIndex,t);
                    requestRepaint();
                }
            } else if(selectedCar.paused && isInIntakeRegion(x,y)) {
                raceState.acceptSelection(selectedCar.carIndex);
            } else {
                int j=0;
                if(selectedCar.moving && (j=hitTestBrakes(x,y))!=0) {
                    if(j==2) {
                        // The decrement is sent only while adjustFirst is above 0, so this panel
                        // never takes it below 0.
                        if(selectedCar.adjustFirst>0) {
                            raceState.moveSelected(selectedCar.carIndex,-1);
                            requestRepaint();
                        }
                    } else if(j==1) {
                        raceState.moveSelected(selectedCar.carIndex,1);
                        requestRepaint();
                    }
                } else {
                    int fuel=0;
                    // Fuel adjustments need the car to be moving and not paused, and controlMode 1
                    // on the client.
                    if(selectedCar.moving && !selectedCar.paused && (fuel=hitTestFuel(x,y))!=0 &&
                        RaceClient.instance.controlMode==1) {
                        if(fuel==2) {
                            if(selectedCar.adjustSecond>0) {
                                raceState.raiseSelected(selectedCar.carIndex,-1);
                                requestRepaint();
                            }
                        } else if(fuel==1 && selectedCar.adjustSecond==0) {
                            raceState.raiseSelected(selectedCar.carIndex,1);
                            requestRepaint();
                        }
                    }
                }
            }
            return;
        }
        if(current!=null && current.selected==1) ((AiDriver)current).tick();
    }

    public final void mouseDragged(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent evt) {
        mouseX=evt.getX();mouseY=evt.getY();
    }


    public final void mouseMoved(MouseEvent evt) {
        int x=0,y=0,t=0;
        Car car=null;
        mouseX=evt.getX();mouseY=evt.getY();
        Player cell=null;
        if(selectedCar!=null) cell=raceState.getCell(selectedCar.carIndex);
        // Check if the cursor is over a box displaying a car
        boolean caught=false;
        x=toDesignX(evt.getX());y=toDesignY(evt.getY());t=-1;
        if((car=carAt(x,y))!=null) caught=true;
        // No: check if the cursor is over an active zone of the control sheet
        else if(selectedCar!=null && !selectedCar.finished && !selectedCar.halted && cell!=null &&
            cell.selected==0 && selectedCar==raceState.getSelectedUnit())
        {
            t=hitTestSlot(x,y);
            if(t!=-1) {
                if(!selectedCar.moving) {
                    // Check if the slot value has changed
                    if(selectedCar.lastRoll!=t) {
                        raceState.dropSelected(selectedCar.carIndex,t);
                        raceState.commitMove(t,-1,-1,-1,false);
                        selectedCar.updateTotals(t);
                        requestRepaint();
                    }
                    caught=true;
                }
            } else if(selectedCar.paused && isInIntakeRegion(x,y)) {
                caught=true;
            } else {
                int j=0;
                if(selectedCar.moving && (j=hitTestBrakes(x,y))!=0) {
                    if(j>=1) {
                        caught=true;
                    }
                } else {
                    int fuel=0;
                    if(selectedCar.moving && (fuel=hitTestFuel(x,y))!=0) {
                        if(RaceClient.instance.controlMode==1) {
                            if(fuel==2) {
                                caught=true;
                            } else if(fuel==1) {
                                if(selectedCar.adjustSecond==0) {
                                    caught=true;
                                }
                            }
                        }
                    }
                }
            }
            // When the pointer is on no reachable slot box, the previewed totals go back to the -1
            // state. The check against lastRoll keeps this to the moves where lastRoll still
            // differs from -1.
            if(t==-1 && selectedCar.lastRoll!=t) {
                selectedCar.updateTotals(t);
                requestRepaint();
            }
        }
        // Display the newly pointed car that includes extended caption
        if(car!=hoveredCar) { hoveredCar=car;requestRepaint(); }
        // caught is true over a car row or over any sheet zone that a click would act on.
        setOverClickable(caught);
    }
}
