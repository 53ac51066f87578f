/*
 * Draws a zoomable, pannable race-track view on a three-layer canvas and turns mouse input into
 * view changes, tool switches and moves in the game model. paintForState picks what to draw from
 * model.speedLevel: the title menu, a continuously animated track view when CircuitGame.mode is 2,
 * or the layered race view. Event handlers and callers never paint directly. They set needsRepaint
 * and the dirtyTrails, dirtyOverlay and dirtyInfo flags, and paintRace later redraws only the
 * flagged layers and composes them with drawLayers. All world drawing and hit-testing share
 * zoomScale and offsetX/offsetY, where screen = (design + offset) * zoomScale and
 * toDesignX/toDesignY invert that mapping. The rebuilding flag makes a paint call that starts
 * while another is running return without drawing.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Listens to its own key, mouse, wheel and motion events; the constructor registers this instance
 * for all four.
 */
public final class MapView extends ScaledCanvas implements KeyListener, MouseWheelListener, MouseListener,
		MouseMotionListener {
	/**
	 * Ascending zoom steps, indexed by zoomIndex. minZoomIndex is the first step above minScale,
	 * so steps below it are never used directly.
	 */
	public static final double[] ZOOM_LEVELS = { 0.125, 0.167, 0.25, 0.33, 0.5, 0.667, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0, 5.5 };

	/**
	 * Active tool: 0 is zoom, 1 is hand (pan), 2 is select, matching applyCursor and the toolbar
	 * handling in mouseReleased.
	 */
	public int tool = 2;

	private Image titleImage = null;
	private Image chipImage = null;
	private Image brakeIcon = null;
	private Image tyreIcon = null;
	private Image brakeIconSmall = null;
	private Image tyreIconSmall = null;
	private Image riskCarIcon = null;
	private Image riskTdrIcon = null;
	private Image denoirIcon = null;
	private Image teteIcon = null;
	private Image explosionImage = null;
	private Image explosionCarImage = null;
	private Image explosionMotImage = null;
	private Image explosionTdrImage = null;
	private Image riskCarrossImage = null;
	private Image riskTdrImage = null;
	private Image oilImage = null;
	private Image brokenCarImage = null;
	private Image virageInImage = null;
	private Image virageOutImage = null;

	private CircuitGame model = null;

	/**
	 * Held unit last handed to focusCar while following, so paintRace refocuses only when the held
	 * unit changes.
	 */
	private Car lastSelected = null;
	private Car hoveredCar = null;
	private Bone hoveredNode = null;
	private MoveOption hoveredPoint = null;
	/**
	 * MoveOption entries listed in the hover panel; mouseMoved refills it only when hoveredPoint
	 * changes.
	 */
	private Vector hoverItems = new Vector();
	private boolean debug = false;

	/**
	 * Toggled every 400 ms by blinkTick so the selected car's outline alternates between
	 * flashColorGreen and flashColorBlue.
	 */
	private boolean flashOn = false;
	private boolean leftDown = false;
	private boolean rightDown = false;
	/**
	 * Per-layer repaint flags read by paintRace: trails for layer 0, overlay for layer 1, info for
	 * layer 2.
	 */
	private boolean dirtyTrails = false;
	private boolean dirtyInfo = false;
	private boolean dirtyOverlay = false;
	private boolean showOverlays = true;

	private Color flashColorGreen = new Color(100, 255, 100, 255);
	private Color flashColorBlue = new Color(100, 100, 255, 255);
	private Color selectionColor = new Color(255, 255, 255, 150);
	/**
	 * Tints for candidate-move areas, indexed by drawState.range - 1 and filled in by
	 * initZoneColors.
	 */
	private Color[] zoneColors = new Color[6];
	/**
	 * Seven tints, indexed either by the colour index returned from timerTask.locate or by
	 * car.targetSlot for trails.
	 */
	private Color[] carColors = { new Color(255, 255, 255, 150), new Color(255, 255, 0, 150),
			new Color(255, 150, 0, 150), new Color(255, 0, 0, 150), new Color(0, 255, 0, 150),
			new Color(200, 0, 245, 150), new Color(0, 0, 255, 150) };
	private long lastFlash = 0;
	/**
	 * Time of the last paintTrack frame; paintTrack redraws at least every 30 ms even when nothing
	 * is flagged.
	 */
	private long lastPaint = 0;
	private Color labelBackground = new Color(160, 160, 160, 220);
	private Color messageBackground = new Color(160, 160, 160, 180);
	private Color infoBackground = new Color(255, 255, 220, 220);
	private Font smallFont;
	private Font boldFont;
	private FontMetrics smallMetrics = null;
	private FontMetrics boldMetrics = null;
	private int zoomIndex = 6;
	private int minZoomIndex = 0;
	/**
	 * Current zoom; it can sit between steps when set from minScale, setScale or a shift-drag.
	 */
	private double zoomScale = ZOOM_LEVELS[zoomIndex];
	/**
	 * Smallest zoom at which the background still covers the whole canvas, set by updateZoomScale.
	 */
	private double minScale = 1.0;
	/**
	 * Scale for move icons and markers, derived from model.maxTurns in updateZoomScale.
	 */
	private double carScale = 1.0;
	/**
	 * Ratio of the canvas to an 800 by 600 area, used by scaleFitX/scaleFitY to hit-test the
	 * toolbar buttons.
	 */
	private double fitScale = 1.0;
	private int mouseX = 0;
	private int mouseY = 0;
	/**
	 * Translation in design units; clampOffset keeps both values at or below 0.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Pan accumulated since the drag started, in design units, kept as doubles so sub-pixel moves
	 * add up.
	 */
	private double dragDeltaX;
	private double dragDeltaY;
	private double dragStartOffsetX;
	private double dragStartOffsetY;
	/**
	 * Zoom and horizontal travel at the start of a shift-drag, used to derive the drag's new
	 * scale.
	 */
	private double dragZoomStartScale;
	private double dragZoomDistance;
	private int pressX;
	private int pressY;
	/**
	 * Backdrop rectangle centred on a car sprite's origin, filled with the car's tint before the
	 * sprite image in paintCarSprite.
	 */
	private Rectangle carRect = new Rectangle(-50, -20, 100, 40);
	private Rectangle hoverPanelRect = new Rectangle(5, 70, 100, 26);
	private Rectangle labelRect = new Rectangle(0, 0, 100, 20);
	/**
	 * Running y position for stacking hover labels; paintHoverInfo advances it and paintPanels and
	 * paintCarCard place themselves from it.
	 */
	private int infoY = 0;
	private Button selectButton = null;
	private Button handButton = null;
	private Button zoomButton = null;
	private Button activeTool = null;
	private Button singlePlayerButton = null;
	private Button multiPlayerButton = null;
	private Button creditsButton = null;
	private Button quitButton = null;
	private InfoBadge nodeBadge = null;
	private Cursor defaultCursor;
	private Cursor zoomCursor;
	private Cursor handCursor;
	/**
	 * Message entries shown at the top-left; paintMessages drops any older than 30 seconds.
	 */
	private Vector messages = new Vector();
	private int debugTickTrack = 0;
	private int debugTickOverlay = 0;
	private int debugTickInfo = 0;

	/**
	 * Order matters here: createButtons calls setCursor(defaultCursor), so loadCursors has to run
	 * first, and createNodeBadge needs layerGraphics[0], which paintRace later fills together with
	 * layers 1 and 2.
	 */
	public MapView(JFrame owner, CircuitGame model) {
		super(owner, 3);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		smallFont = new Font("sansserif", Font.PLAIN, 10);
		boldFont = new Font("sansserif", Font.BOLD, 12);
		this.model = model;
		loadImages();
		loadCursors();
		createButtons();
		createNodeBadge(layerGraphics[0]);
		initZoneColors();
	}

	/**
	 * The small brake and tyre icons load from the same files as the large ones but are kept as
	 * separate fields for the hover panel.
	 */
	public final void loadImages() {
		titleImage = ImageLoader.loadImage("Resources/Title.jpg");
		chipImage = ImageLoader.loadImage("Resources/jeton.gif");
		teteIcon = ImageLoader.loadImage("Resources/teteaQ.gif");
		tyreIcon = ImageLoader.loadImage("Resources/IconPneu.gif");
		brakeIcon = ImageLoader.loadImage("Resources/IconFrein.gif");
		tyreIconSmall = ImageLoader.loadImage("Resources/IconPneu.gif");
		brakeIconSmall = ImageLoader.loadImage("Resources/IconFrein.gif");
		riskCarIcon = ImageLoader.loadImage("Resources/IconRiskCarross.gif");
		riskTdrIcon = ImageLoader.loadImage("Resources/IconRiskTDR.gif");
		denoirIcon = ImageLoader.loadImage("Resources/IconDeNoir.gif");
		explosionImage = ImageLoader.loadImage("Resources/Explosion.gif");
		explosionCarImage = ImageLoader.loadImage("Resources/ExplosionCar.gif");
		explosionMotImage = ImageLoader.loadImage("Resources/ExplosionMot.gif");
		explosionTdrImage = ImageLoader.loadImage("Resources/ExplosionTDR.gif");
		riskCarrossImage = ImageLoader.loadImage("Resources/riskCarross.gif");
		riskTdrImage = ImageLoader.loadImage("Resources/riskTDR.gif");
		oilImage = ImageLoader.loadImage("Resources/Oil.gif");
		brokenCarImage = ImageLoader.loadImage("Resources/brokenCar.gif");
		virageInImage = ImageLoader.loadImage("Resources/virageIn.gif");
		virageOutImage = ImageLoader.loadImage("Resources/virageOut.gif");
	}

	public final void loadCursors() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		zoomCursor = toolkit.createCustomCursor(toolkit.getImage("resources/cursZoom.gif"), new Point(0, 0), "");
		handCursor = toolkit.createCustomCursor(toolkit.getImage("resources/cursHand.gif"), new Point(0, 0), "");
		defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * The toolbar icons sit 31 pixels apart (26 wide plus a 5-pixel gap). The 260-wide menu
	 * buttons are centred horizontally and stacked 52 apart from cy - 78; for an 800 by 600 design
	 * size that gives left 270 and tops 222, 274, 326 and 378, with row++ advancing after each
	 * use.
	 */
	public final void createButtons() {
		Dimension iconSize = new Dimension(26, 26);
		selectButton = new Button(ImageLoader.loadImage("Resources/Select.gif"), 5, 5, iconSize);
		handButton = new Button(ImageLoader.loadImage("Resources/Hand.gif"), 36, 5, iconSize);
		zoomButton = new Button(ImageLoader.loadImage("Resources/Zoom.gif"), 67, 5, iconSize);
		activeTool = selectButton;
		activeTool.selected = true;
		tool = 2;
		setCursor(defaultCursor);
		int row = 0;
		iconSize = new Dimension(260, 26);
		int cx = designWidth / 2;
		int cy = designHeight / 2;
		int left = cx - 130;
		int top = cy - 78;
		int spacing = 52;
		singlePlayerButton = new Button(Messages.get("SINGLESTR"), left, top + spacing * row++, iconSize, Color.orange);
		multiPlayerButton = new Button(Messages.get("MULTISTR"), left, top + spacing * row++, iconSize, Color.orange);
		creditsButton = new Button(Messages.get("CREDITSSTR"), left, top + spacing * row++, iconSize, Color.orange);
		quitButton = new Button(Messages.get("QUITSTR"), left, top + spacing * row++, iconSize, Color.orange);
	}

	public final void createNodeBadge(Graphics g) {
		nodeBadge = new InfoBadge(g, 5, 40, new Dimension(50, 20));
	}

	/**
	 * Six semi-transparent tints (alpha 80) so the track stays visible under the candidate areas.
	 */
	public final void initZoneColors() {
		zoneColors[0] = new Color(255, 255, 0, 80);
		zoneColors[1] = new Color(255, 150, 0, 80);
		zoneColors[2] = new Color(255, 0, 0, 80);
		zoneColors[3] = new Color(0, 170, 0, 80);
		zoneColors[4] = new Color(150, 0, 180, 80);
		zoneColors[5] = new Color(0, 0, 180, 80);
	}

	/**
	 * Trails are flagged only when oil or broken-car markers exist, because paintOils and
	 * paintBrokenCars are the only world-layer drawing that showOverlays switches on or off.
	 */
	public final void setShowOverlays(boolean show) {
		showOverlays = show;
		this.needsRepaint = true;
		dirtyOverlay = true;
		if (model.selectedNodes.size() > 0 || model.markedNodes.size() > 0) {
			dirtyTrails = true;
		}
	}

	/**
	 * Redraws only the info layer; use requestFullRedraw when the view transform or track content
	 * changes.
	 */
	public final void requestRedraw() {
		this.needsRepaint = true;
		this.dirtyInfo = true;
	}

	public final void requestFullRedraw() {
		this.needsRepaint = true;
		this.dirtyInfo = true;
		this.dirtyOverlay = true;
		this.dirtyTrails = true;
	}

	public final void requestRepaint() {
		super.requestRepaint();
	}

	/**
	 * Forgetting lastSelected makes the next followed paintRace call focusCar again on the held
	 * unit.
	 */
	public final void resetView() {
		updateZoomScale();
		lastSelected = null;
		requestFullRedraw();
	}

	public final void updateScale() {
		super.updateScale();
		updateZoomScale();
		requestFullRedraw();
	}

	/**
	 * minScale is the larger of the two canvas-to-image ratios, so the image covers both axes. For
	 * an 800 by 600 canvas over a 1600 by 1000 image, minScale = max(0.5, 0.6) = 0.6 and the first
	 * step above it is 0.667 at index 5. When minScale is 5.5 or more, no step qualifies and the
	 * indices keep their old values. Nothing changes while there is no background image.
	 */
	public final void updateZoomScale() {
		if (model.backgroundImage != null) {
			minScale = Math.max((double) this.canvasSize.width / (double) model.backgroundImage.getWidth(this),
					(double) this.canvasSize.height / (double) model.backgroundImage.getHeight(this));
			zoomScale = minScale;
			offsetX = 0;
			offsetY = 0;

			for (int i = 0; i < ZOOM_LEVELS.length; ++i) {
				if (minScale < ZOOM_LEVELS[i]) {
					zoomIndex = i;
					minZoomIndex = i;
					break;
				}
			}

			// For example, 20 turns give carScale 2.0, and 10 turns give 1.0.
			carScale = 2.0 * (double) model.maxTurns / 20.0;
			fitScale = Math.min((double) this.canvasSize.width / 800.0, (double) this.canvasSize.height / 600.0);
		}
	}

	/**
	 * Oldest entries are dropped while more than 10 remain, then the new one is added, so the list
	 * holds at most 11.
	 */
	public final void addMessage(String str) {
		Message msg = new Message(str);
		while (messages.size() > 10) {
			messages.removeElementAt(0);
		}
		messages.add(msg);
		requestRedraw();
	}

	/**
	 * A speedLevel other than 0 or 1 draws nothing.
	 */
	public final void paintForState() {
		switch (model.speedLevel) {
			case 0:
				paintTitle(layerGraphics[0]);
				return;
			case 1:
				if (CircuitGame.mode == 2) {
					paintTrack(layerGraphics[0]);
					return;
				}

				paintRace();
				break;
			default:
		}
	}

	/**
	 * Draws only when a repaint was requested. The screen is cleared in raw pixels, then the
	 * transform is scaled by the canvas scale so the title and menu buttons use design coordinates
	 * that match toRawX/toRawY. drawLayers(1) composes only layer 0.
	 */
	private void paintTitle(Graphics2D g) {
		if (!needsRepaint || g == null) {
			return;
		}
		if (rebuilding) {
			return; // Don't paint simultaneously.
		}
		rebuilding = true;
		needsRepaint = false;
		transform.setToIdentity();
		g.setTransform(transform);
		g.setColor(Color.black);
		g.fillRect(0, 0, this.canvasSize.width, this.canvasSize.height);
		transform.setToIdentity();
		transform.scale(scale, scale);
		g.setTransform(transform);
		int imageWidth = 0;
		imageWidth = titleImage.getWidth(this);
		int imageHeight = 0;
		imageHeight = titleImage.getHeight(this);
		g.drawImage(titleImage, 100, 90, this);
		paintMenuButtons(g);
		drawLayers(1);
		rebuilding = false;
	}

	/**
	 * Unlike paintRace, this redraws the whole frame on layer 0 whenever it is flagged or 30 ms
	 * have passed, which keeps moving cars animated. timerTask.locate fills parms with x, y and an
	 * angle and returns the tint index for that car. World items are drawn under the
	 * zoom-and-offset transform, then the transform is reset so messages, toolbar and hover info
	 * are drawn in screen pixels.
	 */
	private void paintTrack(Graphics2D g) {
		long time2 = System.currentTimeMillis();
		if (!needsRepaint && !this.model.layoutDirty && time2 < lastPaint + 30L) {
			return;
		}
		if (rebuilding) {
			return; // Don't paint simultaneously.
		}
		rebuilding = true;
		model.layoutDirty = false;
		needsRepaint = false;
		float[] parms = new float[3];
		if (model.heldUnit != null && RaceClient.instance.followCar) {
			model.timerTask.locate(model.heldUnit, parms);
			centerAt(parms[0], parms[1]);
		}

		lastPaint = time2;
		transform.setToIdentity();
		g.setTransform(transform);
		g.setColor(Color.black);
		g.fillRect(0, 0, this.canvasSize.width, this.canvasSize.height);
		transform.setToIdentity();
		transform.scale(zoomScale, zoomScale);
		g.setTransform(transform);
		transform.setToIdentity();
		transform.translate(offsetX, offsetY);
		g.transform(transform);
		g.drawImage(model.backgroundImage, 0, 0, this);
		int count = model.allUnits.size();

		for (int a = 0; a < count; ++a) {
			Car car = (Car) model.allUnits.elementAt(a);
			int colorIndex = model.timerTask.locate(car, parms);
			paintCarSprite(g, parms, colorIndex, car);
		}

		AffineTransform saved = g.getTransform();
		transform.setToIdentity();
		g.setTransform(transform);
		paintMessages(g);
		if (RaceClient.instance != null && RaceClient.instance.toolbarEnabled) {
			paintToolBar(g);
		}

		infoY = mouseY;
		if (hoveredCar != null) {
			paintHoverInfo(g);
		}

		g.setTransform(saved);
		drawLayers(1);
		rebuilding = false;
	}

	/**
	 * With nothing flagged, only the selection blink runs. A layout change marks both trails and
	 * overlay and also clears statsDirty, while a stats change alone marks only the overlay. When
	 * following, the camera refocuses on a newly held unit and again after each finished tick if
	 * the selected player's selected value is 0. Then each flagged layer is redrawn and all three
	 * are composed.
	 */
	private void paintRace() {
		if (!needsRepaint && !model.layoutDirty && !model.statsDirty) {
			paintBlink(layerGraphics[0]);
		} else {
			if (rebuilding) {
				return; // Don't paint simultaneously.
			}
			rebuilding = true;
			if (model.layoutDirty) {
				model.layoutDirty = false;
				model.statsDirty = false;
				dirtyTrails = true;
				dirtyOverlay = true;
			}
			if (model.statsDirty) {
				model.statsDirty = false;
				dirtyOverlay = true;
			}
			needsRepaint = false;
			if (RaceClient.instance.followCar && lastSelected != model.heldUnit) {
				lastSelected = model.heldUnit;
				if (lastSelected != null) {
					focusCar(lastSelected);
				}
			}

			if (RaceClient.instance.followCar && model.tickDone) {
				model.tickDone = false;
				Player player;
				if (((player = model.getSelectedCell()) != null) && player.selected == 0) {
					Car activeCar = model.getSelectedUnit();
					if (activeCar != null) {
						focusCar(activeCar);
					}
				}
			}

			if (dirtyTrails) {
				dirtyTrails = false;
				paintWorld(layerGraphics[0]);
			}

			if (dirtyOverlay) {
				dirtyOverlay = false;
				paintOverlay(layerGraphics[1]);
			}

			if (dirtyInfo) {
				dirtyInfo = false;
				paintInfo(layerGraphics[2]);
			}

			drawLayers(3);
			rebuilding = false;
		}
	}

	/**
	 * Scale first, then translate, so a design point p lands at (p + offset) * zoomScale. Later
	 * draws cover earlier ones: background, selection outline, oil and broken-car markers, trails,
	 * then cars.
	 */
	private void paintWorld(Graphics2D g) {
		transform.setToIdentity();
		transform.scale(zoomScale, zoomScale);
		g.setTransform(transform);
		transform.setToIdentity();
		transform.translate(offsetX, offsetY);
		g.transform(transform);
		g.drawImage(model.backgroundImage, 0, 0, this);
		paintSelectionPath(g);
		if (showOverlays) {
			paintOils(g);
			paintBrokenCars(g);
		}

		paintPaths(g);
		paintMovingCars(g);
		if (debug) {
			transform.setToIdentity();
			g.setTransform(transform);
			g.setColor(Color.yellow);
			g.drawString(debugTickTrack + "", 20, 120);
			++debugTickTrack;
		}
	}

	/**
	 * The layer is cleared to full transparency first, so turning overlays off or dropping the
	 * selected unit leaves nothing behind. It loops over a copy of model.candidates. Each
	 * candidate's area is filled, then the transform moves to the candidate centre, scaled by
	 * carScale, for its icon and move count, and savedPainter restores it before the next
	 * candidate.
	 */
	private void paintOverlay(Graphics2D g) {
		Composite saved = g.getComposite();
		g.setComposite(AlphaComposite.Clear);
		g.fill(this.getBounds());
		g.setComposite(saved);
		if (!showOverlays) {
			return;
		}
		Car car;
		if ((car = model.getSelectedUnit()) == null) {
			return;
		}
		AffineTransform saved2 = g.getTransform();
		transform.setToIdentity();
		transform.scale(zoomScale, zoomScale);
		g.setTransform(transform);
		transform.setToIdentity();
		transform.translate(offsetX, offsetY);
		g.transform(transform);
		AffineTransform savedPainter = g.getTransform();
		Vector effectiveMoves = new Vector(model.candidates);
		MoveOption entr;
		g.setFont(boldFont);
		if (model.drawState.range > 0) {
			if (CircuitGame.playStyle == 0) {
				for (int i = 0; i < effectiveMoves.size(); ++i) {
					// drawState.range runs 1 to 6 and maps to zoneColors[range - 1].
					g.setColor(zoneColors[model.drawState.range - 1]);
					if ((entr = (MoveOption) effectiveMoves.elementAt(i)) != null) {
						g.fill(entr.entry.path);

						boolean blocked = false;
						Image icon = null;
						// Icon priority in this style: the explosion when the car cannot make the
						// move, then the teteIcon when statusA returns 1, then brake wear, then
						// tyre wear.
						if (!car.canMove(entr)) {
							blocked = true;
							icon = explosionImage;
						} else if (car.statusA(entr.tyreWear) == 1) {
							icon = teteIcon;
						} else if (entr.brakeWear > 0) {
							icon = brakeIcon;
						} else if (entr.tyreWear > 0) {
							icon = tyreIcon;
						}

						transform.setToIdentity();
						transform.translate(entr.entry.centerX, entr.entry.centerY);
						transform.scale(carScale, carScale);
						g.transform(transform);
						// Risk markers are drawn only for moves the car can make and sit under the
						// main icon.
						if (!blocked) {
							if (entr.hazardCount > 0) {
								g.drawImage(riskTdrImage, -10, -10, this);
							}

							if (entr.collisionRisk) {
								g.drawImage(riskCarrossImage, -10, -10, this);
							}
						}

						if (icon != null) {
							g.drawImage(icon, -10, -10, this);
						}

						g.setColor(Color.yellow);
						g.drawString(entr.entry.moveCount + "", -5, 5);
						g.setTransform(savedPainter);
					}
				}
			} else if (CircuitGame.playStyle == 1) {
				for (int i = 0; i < effectiveMoves.size(); ++i) {
					g.setColor(zoneColors[model.drawState.range - 1]);
					entr = (MoveOption) effectiveMoves.elementAt(i);
					g.fill(entr.entry.path);
					Image icon = null;
					// In this style, icons appear only while the selected car is moving, and any
					// brake or tyre wear shows the chip image.
					if (car.moving) {
						if (!car.canSpend(entr)) {
							icon = explosionImage;
						} else if (car.statusB(entr.tyreWear) == 1) {
							icon = teteIcon;
						} else if (entr.brakeWear > 0 || entr.tyreWear > 0) {
							icon = chipImage;
						}
					}

					transform.setToIdentity();
					transform.translate(entr.entry.centerX, entr.entry.centerY);
					transform.scale(carScale, carScale);
					g.transform(transform);
					if (icon != null) {
						g.drawImage(icon, -10, -10, this);
					}

					g.setColor(Color.yellow);
					g.drawString(entr.entry.moveCount + "", -5, 5);
					g.setTransform(savedPainter);
				}
			}
		}

		if (debug) {
			transform.setToIdentity();
			g.setTransform(transform);
			g.setColor(Color.yellow);
			g.drawString(debugTickOverlay + "", 20, 140);
			++debugTickOverlay;
		}

		g.setTransform(saved2);
	}

	/**
	 * Works in screen pixels after clearing the layer. The order is needed: infoY is reset to
	 * mouseY, paintHoverInfo moves it down past its labels, and paintPanels and paintCarCard then
	 * start below them.
	 */
	private void paintInfo(Graphics2D g) {
		Composite saved = g.getComposite();
		g.setComposite(AlphaComposite.Clear);
		g.fill(this.getBounds());
		g.setComposite(saved);
		AffineTransform saved2 = g.getTransform();
		transform.setToIdentity();
		g.setTransform(transform);
		paintMessages(g);
		if (RaceClient.instance.toolbarEnabled) {
			paintToolBar(g);
		}

		infoY = mouseY;
		if (hoveredCar != null) {
			paintHoverInfo(g);
		}

		paintPanels(g);
		if (RaceClient.instance.carCardUnderMouse && hoveredCar != null) {
			paintCarCard(g);
		}

		if (debug) {
			g.setColor(Color.yellow);
			g.drawString(debugTickInfo + "", 20, 160);
			++debugTickInfo;
		}

		g.setTransform(saved2);
	}

	/**
	 * Outlines the held unit's checkpoint area, except for cars that have finished or halted.
	 */
	private void paintSelectionPath(Graphics2D g) {
		Car car;
		Bone node;
		if (model.heldUnit != null && (node = (car = model.heldUnit).checkpoint) != null
				&& !car.finished && !car.halted) {
			g.setColor(selectionColor);
			g.draw(node.path);
		}
	}

	/**
	 * Trails are drawn only in mode 1, one for each slot of each player.
	 */
	private void paintPaths(Graphics2D g) {
		if (CircuitGame.mode == 1) {
			for (int b = 0; b < this.model.cells.size(); ++b) {
				Player p = (Player) model.cells.elementAt(b);

				for (int s = 0; s < p.slotCount; ++s) {
					Car car = p.getSlot(s);
					paintTrail(g, car);
				}
			}
		}
	}

	/**
	 * Mode 0 draws only the selected car through paintSelectedCar. Mode 1 draws every car that has
	 * a checkpoint and a scaled image and is neither finished nor halted, and outlines only the
	 * car at (selectedCell, selectedIndex) with the blinking colour.
	 */
	private void paintMovingCars(Graphics2D g) {
		if (CircuitGame.mode == 0) {
			paintSelectedCar(g);
		} else if (CircuitGame.mode == 1) {
			for (int i1 = 0; i1 < this.model.cells.size(); ++i1) {
				Player p = (Player) model.cells.elementAt(i1);

				for (int j1 = 0; j1 < p.slotCount; ++j1) {
					Car car;
					Bone node;
					if ((node = (car = p.getSlot(j1)).checkpoint) != null && car.scaledImage != null
							&& !car.finished && !car.halted) {
						if (i1 == model.selectedCell && j1 == model.selectedIndex) {
							if (this.flashOn) {
								g.setColor(flashColorGreen);
							} else {
								g.setColor(flashColorBlue);
							}
							g.draw(node.path);
						}
						paintCarOn(g, node, car);
					}
				}
			}
		}

	}

	/**
	 * parms holds x, y and a rotation in radians from timerTask.locate. The sprite is scaled by
	 * model.multiplier, and its image is shifted by the car's offsets so that anchor point sits on
	 * (x, y).
	 */
	private void paintCarSprite(Graphics2D g, float[] parms, int colorIndex, Car car) {
		AffineTransform saved = g.getTransform();
		transform.setToIdentity();
		transform.translate(parms[0], parms[1]);
		transform.rotate(parms[2], 0.0, 0.0);
		transform.scale(model.multiplier, model.multiplier);
		g.transform(transform);
		g.setColor(carColors[colorIndex]);
		g.fill(carRect);
		g.drawImage(car.scaledImage, -car.offsetX, -car.offsetY, this);
		g.setTransform(saved);
	}

	/**
	 * A depleted car is turned by an extra pi, so it faces the other way. At most one damage
	 * marker is drawn, chosen in the order hitD, hitC, hitE, each scaled by carScale at the node
	 * centre.
	 */
	private void paintCarOn(Graphics2D g, Bone node, Car car) {
		AffineTransform saved = g.getTransform();
		transform.setToIdentity();
		transform.translate(node.centerX, node.centerY);
		double flip = 0.0;
		if (car.depleted) {
			flip = Math.PI;
		}

		transform.rotate(node.angle + flip, 0.0, 0.0);
		transform.scale(model.multiplier, model.multiplier);
		g.transform(transform);
		g.drawImage(car.scaledImage, -car.offsetX, -car.offsetY, this);
		g.setTransform(saved);
		if (car.hitD) {
			transform.setToIdentity();
			transform.translate(node.centerX, node.centerY);
			transform.scale(carScale, carScale);
			g.transform(transform);
			g.drawImage(explosionMotImage, -10, -10, this);
			g.setTransform(saved);
		} else if (car.hitC) {
			transform.setToIdentity();
			transform.translate(node.centerX, node.centerY);
			transform.scale(carScale, carScale);
			g.transform(transform);
			g.drawImage(explosionCarImage, -10, -10, this);
			g.setTransform(saved);
		} else if (car.hitE) {
			transform.setToIdentity();
			transform.translate(node.centerX, node.centerY);
			transform.scale(carScale, carScale);
			g.transform(transform);
			g.drawImage(explosionTdrImage, -10, -10, this);
			g.setTransform(saved);
		}
	}

	/**
	 * Sets up the zoom-and-offset transform itself because blinkTick calls it straight onto layer
	 * 0 without paintWorld's setup. It draws the outline and car over what is already there
	 * without redrawing the background.
	 */
	private void paintSelectedCar(Graphics2D g) {
		Car car;
		if ((car = model.getSelectedUnit()) == null) {
			return;
		}
		Bone node;
		if ((node = car.checkpoint) == null) {
			return;
		}
		if (this.flashOn) {
			g.setColor(flashColorGreen);
		} else {
			g.setColor(flashColorBlue);
		}
		transform.setToIdentity();
		transform.scale(zoomScale, zoomScale);
		g.setTransform(transform);
		transform.setToIdentity();
		transform.translate(offsetX, offsetY);
		g.transform(transform);
		g.draw(node.path);
		paintCarOn(g, node, car);
	}

	// Draws the pending moves as a curve smoothed through the midpoints of the points.
	private void paintTrail(Graphics2D g, Car car) {
		Vector checkpoints;
		int pointCount;
		// An empty move list draws nothing. Each later point adds a cubic curve from the previous
		// midpoint to the midpoint between the previous and current points. For (0,0), (10,0),
		// (20,10): the first curve ends at (5,0) with controls (0,0) and (2.5,0), the second ends
		// at (15,5) with controls (7.5,0) and (12.5,2.5), and the final lineTo reaches (20,10).
		if ((pointCount = (checkpoints = new Vector(car.pendingMoves)).size()) == 0) {
			return;
		}
		double lx = 0.0;
		double ly = 0.0;
		double cx = 0.0;
		double cy = 0.0;
		double ox = 0.0;
		double oy = 0.0;
		GeneralPath trail = new GeneralPath(GeneralPath.WIND_NON_ZERO);

		for (int a = 0; a < pointCount; ++a) {
			Bone cp = (Bone) checkpoints.elementAt(a);
			if (a == 0) {
				cx = cp.centerX;
				cy = cp.centerY;
				ox = cp.centerX;
				oy = cp.centerY;
				trail.moveTo((float) cp.centerX, (float) cp.centerY);
			} else {
				lx = (ox + cx) / 2.0;
				ly = (oy + cy) / 2.0;
				double tx = cx;
				double ty = cy;
				cx = cp.centerX;
				cy = cp.centerY;
				ox = (cx + tx) / 2.0;
				oy = (cy + ty) / 2.0;
				trail.curveTo((float) lx, (float) ly, (float) ((tx + ox) / 2.0), (float) ((ty + oy) / 2.0),
						(float) ox, (float) oy);
			}
		}

		trail.lineTo((float) cx, (float) cy);
		// Tinted by the car's targetSlot. The stroke goes back to thinStroke afterwards so later
		// outlines are not drawn thick.
		g.setColor(carColors[car.targetSlot]);
		g.setStroke(thickStroke);
		g.draw(trail);
		g.setStroke(thinStroke);
	}

	/**
	 * Each oil marker is rotated to its node's angle and scaled by carScale; the saved transform
	 * is restored after each one so markers do not add up.
	 */
	private void paintOils(Graphics2D g) {
		Bone node = null;
		AffineTransform transform2 = g.getTransform();
		Vector markers = new Vector(model.selectedNodes);

		for (int i = 0; i < markers.size(); ++i) {
			node = (Bone) markers.elementAt(i);
			transform.setToIdentity();
			transform.translate(node.centerX, node.centerY);
			transform.rotate(node.angle, 0.0, 0.0);
			transform.scale(carScale, carScale);
			g.transform(transform);
			g.drawImage(oilImage, -10, -10, this);
			g.setTransform(transform2);
		}

	}

	/**
	 * Broken cars are scaled by model.multiplier like car sprites, not by carScale like the icons.
	 */
	private void paintBrokenCars(Graphics2D g) {
		Bone node = null;
		AffineTransform transform2 = g.getTransform();
		Vector markers = new Vector(model.markedNodes);

		for (int i = 0; i < markers.size(); ++i) {
			node = (Bone) markers.elementAt(i);
			transform.setToIdentity();
			transform.translate(node.centerX, node.centerY);
			transform.rotate(node.angle, 0.0, 0.0);
			transform.scale(model.multiplier, model.multiplier);
			g.transform(transform);
			g.drawImage(brokenCarImage, -50, -19, this);
			g.setTransform(transform2);
		}

	}

	/**
	 * Blinking stops when model.frozen is 1, and the layers are composed only when blinkTick
	 * actually drew.
	 */
	private void paintBlink(Graphics2D g) {
		boolean hasMoved = false;
		if (model.frozen != 1) {
			hasMoved = blinkTick(g);
		}

		rebuilding = true;
		if (hasMoved) {
			drawLayers(3);
		}

		rebuilding = false;
	}

	/**
	 * Returns false until 400 ms have passed since the last toggle, so the outline changes colour
	 * about 2.5 times a second.
	 */
	private boolean blinkTick(Graphics2D g) {
		long time2;
		if ((time2 = System.currentTimeMillis()) < lastFlash + 400L) {
			return false;
		}
		lastFlash = time2;
		flashOn = !flashOn;
		paintSelectedCar(g);
		return true;
	}

	private void paintMenuButtons(Graphics2D g) {
		singlePlayerButton.draw(g, this);
		multiPlayerButton.draw(g, this);
		creditsButton.draw(g, this);
		quitButton.draw(g, this);
	}

	private void paintToolBar(Graphics2D g) {
		selectButton.draw(g, this);
		handButton.draw(g, this);
		zoomButton.draw(g, this);
	}

	/**
	 * The name label flips to the left of the pointer when it would cross the right edge. With an
	 * 800-wide canvas, mouseX 780 and a 50-pixel name, width2 is 66 and lx 790 would end at 856,
	 * so lx becomes 780 - 76 = 704. A non-empty car log adds a second label, and infoY moves down
	 * 15, then 17, for what follows.
	 */
	private void paintHoverInfo(Graphics2D g) {
		if (this.hoveredCar == null) {
			return;
		}
		Car car = this.hoveredCar;
		Player player;
		if ((player = model.getCell(car.carIndex)) == null) {
			return;
		}
		if (smallMetrics == null) {
			smallMetrics = g.getFontMetrics(smallFont);
		}
		int textWidth = smallMetrics.stringWidth(player.name);
		int width2 = 16 + textWidth;
		int lx = mouseX + 10;
		infoY = mouseY;
		if (lx + width2 > this.canvasSize.width) {
			lx = mouseX - (16 + textWidth + 10);
		}

		labelRect.setLocation(lx, infoY);
		labelRect.setSize(width2, 12);
		g.setFont(smallFont);
		g.setColor(infoBackground);
		g.setStroke(ScaledCanvas.mediumStroke);
		g.fill(labelRect);
		g.setColor(Color.black);
		g.draw(labelRect);
		g.drawString(player.name, lx + 8, infoY + 9);
		String message = car.getLog();
		infoY += 15;
		if (!message.equals("")) {
			width2 = 20 + smallMetrics.stringWidth(message);
			lx = mouseX + 10;
			if (lx + width2 > this.canvasSize.width) {
				lx = mouseX - (width2 + 10);
			}

			labelRect.setLocation(lx, infoY);
			labelRect.setSize(width2, 15);
			g.setFont(smallFont);
			g.setColor(labelBackground);
			g.setStroke(ScaledCanvas.mediumStroke);
			g.fill(labelRect);
			g.setColor(Color.black);
			g.draw(labelRect);
			g.drawImage(denoirIcon, lx + 2, infoY + 1, this);
			g.drawString(message, lx + 2 + 16, infoY + 10);
			infoY += 17;
		}

	}

	/**
	 * The badge either follows the pointer (infoUnderMouse) or stays at (5, 40). The hover panel
	 * is placed 20 pixels below the badge's top.
	 */
	private void paintPanels(Graphics2D g) {
		int badgeX;
		int badgeY;
		if (RaceClient.instance.infoUnderMouse) {
			badgeX = mouseX + 10;
			badgeY = infoY;
		} else {
			badgeX = 5;
			badgeY = 40;
		}

		int itemCount = 0;
		int panelWidth = 30;

		int index = 0;
		int offset = 0;
		Vector items = null;
		// Panel width is the widest line: 30 plus 35 for brake wear, 35 for tyre wear, 25 for
		// collision risk and 35 for hazards, so an entry with brake wear and hazards gives 100.
		// Height is 15 per entry.
		if (hoveredPoint != null && (itemCount = (items = new Vector(hoverItems)).size()) > 0) {
			int lineWidth;
			for (index = 0; index < itemCount; ++index) {
				MoveOption entry = (MoveOption) items.elementAt(index);
				lineWidth = 30;
				if (entry != null && entry.brakeWear > 0) {
					lineWidth += 35;
				}

				if (entry != null && entry.tyreWear > 0) {
					lineWidth += 35;
				}

				if (entry != null && entry.collisionRisk) {
					lineWidth += 25;
				}

				if (entry != null && entry.hazardCount > 0) {
					lineWidth += 35;
				}

				if (lineWidth > panelWidth) {
					panelWidth = lineWidth;
				}
			}

			hoverPanelRect.setSize(panelWidth, 15 * itemCount);
			// With the info under the mouse, the panels move above the pointer when they would run
			// past the bottom edge.
			if (RaceClient.instance.infoUnderMouse
					&& badgeY + nodeBadge.size.height + hoverPanelRect.height > this.canvasSize.height) {
				badgeY = mouseY - (nodeBadge.size.height + hoverPanelRect.height);
			}

			hoverPanelRect.setLocation(badgeX, badgeY + 20);
		}

		Bone node;
		if ((node = hoveredNode) != null) {
			// The badge text is the node's mode, followed by "-rank" unless rank is -1; kind 1
			// picks the in image and every other kind the out image.
			String rangeText = "" + node.mode;
			if (node.rank != -1) {
				rangeText = rangeText + "-" + node.rank;
			}

			if (badgeX + nodeBadge.size.width > this.canvasSize.width) {
				badgeX = mouseX - (nodeBadge.size.width + 10);
			}

			if (RaceClient.instance.infoUnderMouse) {
				infoY += nodeBadge.size.height + 2;
				if (badgeY + nodeBadge.size.height > this.canvasSize.height) {
					badgeY = mouseY - nodeBadge.size.height;
				}
			}

			nodeBadge.setPosition(badgeX, badgeY);
			if (node.kind == 1) {
				nodeBadge.paint(g, virageInImage, rangeText, this);
			} else {
				nodeBadge.paint(g, virageOutImage, rangeText, this);
			}
		}

		if (items != null && itemCount > 0) {
			g.setFont(smallFont);
			g.setColor(labelBackground);
			g.setStroke(ScaledCanvas.mediumStroke);
			g.fill(hoverPanelRect);
			g.setColor(Color.black);
			g.draw(hoverPanelRect);

			// Columns repeat the width sums: the spaces count at +5, then the x position moves 15,
			// or 20 for two-digit counts, and 35, 35 and 25 for each part shown. Text baselines
			// sit 11 below each 15-pixel row top, and icons sit at the row top.
			for (index = 0; index < itemCount; ++index) {
				MoveOption entry = (MoveOption) items.elementAt(index);
				offset = (int) hoverPanelRect.getY();
				if (entry != null) {
					g.drawString("" + entry.spaces + " :",
							(int) hoverPanelRect.getX() + 5, offset + 11 + 15 * index);
					int idx2 = 15;
					if (entry.spaces > 9) {
						idx2 += 5;
					}

					if (entry.brakeWear > 0) {
						g.drawString(" " + entry.brakeWear + "x",
								(int) hoverPanelRect.getX() + idx2, offset + 11 + 15 * index);
						g.drawImage(brakeIconSmall, (int) hoverPanelRect.getX() + idx2 + 17,
								offset + 15 * index, this);
						idx2 += 35;
					}

					if (entry.tyreWear > 0) {
						g.drawString(" " + entry.tyreWear + "x",
								(int) hoverPanelRect.getX() + idx2, offset + 11 + 15 * index);
						g.drawImage(tyreIconSmall, (int) hoverPanelRect.getX() + idx2 + 17,
								offset + 15 * index, this);
						idx2 += 35;
					}

					if (entry.collisionRisk) {
						g.drawImage(riskCarIcon, (int) hoverPanelRect.getX() + idx2,
								offset + 15 * index, this);
						idx2 += 25;
					}

					if (entry.hazardCount > 0) {
						g.drawString(" " + entry.hazardCount + "x", (int) hoverPanelRect.getX() + idx2,
								offset + 11 + 15 * index);
						g.drawImage(riskTdrIcon, (int) hoverPanelRect.getX() + idx2 + 17,
								offset + 15 * index, this);
					}
				}
			}
		}

	}

	/**
	 * The card is drawn at half size: the scale of 0.5 is applied before the translate by twice
	 * the position, so the card still lands at (cardX, cardY) in screen pixels. It flips left when
	 * 150 pixels would cross the right edge and moves up when 93 would cross the bottom.
	 */
	private void paintCarCard(Graphics2D g) {
		if (hoveredCar == null) {
			return;
		}
		Car car = hoveredCar;
		int cardX = mouseX + 10;
		int cardY = infoY;
		if (cardX + 150 > this.canvasSize.width) {
			cardX = mouseX - 160;
		}

		if (cardY + 93 > this.canvasSize.height) {
			cardY = mouseY - 117;
		}

		AffineTransform transform2 = g.getTransform();
		transform.setToIdentity();
		transform.scale(0.5, 0.5);
		transform.translate(cardX * 2, cardY * 2);
		g.setTransform(transform);
		RacePanel.instance.paintCarPanel(g, car, 0, 0);
		g.setTransform(transform2);
	}

	private void paintMessages(Graphics2D g) {
		if (messages.size() > 0) {
			if (boldMetrics == null) {
				boldMetrics = g.getFontMetrics(boldFont);
			}

			long now = System.currentTimeMillis();
			int ly = 70;
			g.setFont(boldFont);
			g.setColor(Color.green);

			// a-- after removing an expired entry keeps the following entry from being skipped.
			// Entries still live are stacked 15 pixels apart from y = 70.
			for (int a = 0; a < messages.size(); ++a) {
				Message msg;
				if ((msg = (Message) messages.elementAt(a)) != null) {
					if (now > msg.time + 30000L) {
						messages.removeElementAt(a--);
					} else {
						int width = 16 + boldMetrics.stringWidth(msg.text);
						labelRect.setLocation(10, ly);
						labelRect.setSize(width, 15);
						g.setColor(messageBackground);
						g.fill(labelRect);
						g.setColor(Color.white);
						g.drawString(msg.text, 18, ly + 12);
						ly += 15;
					}
				}
			}

		}
	}

	/**
	 * With a targetSlot of 0 or less, this only centres on the car's checkpoint. Otherwise it
	 * frames a bounding box around the car and the reachable targets, zooms out if the box does
	 * not fit, and centres on the box.
	 */
	private void focusCar(Car car) {
		if (car == null) {
			return;
		}
		Bone cp;
		if ((cp = car.checkpoint) == null) {
			return;
		}
		double cx = cp.centerX;
		double cy = cp.centerY;
		int currentRange = 0;
		// A car that is not moving looks one range further, up to 6. minRange becomes the first
		// range from 1 upward marked reachable, or stays at currentRange when none is.
		if ((currentRange = car.targetSlot) > 0) {
			if (!car.moving && currentRange < 6) {
				++currentRange;
			}

			int minRange = currentRange;

			for (int a = 0; a < currentRange; ++a) {
				if (car.reachable[a + 1]) {
					minRange = a + 1;
					break;
				}
			}

			double maxX = cx;
			double minX = cx;
			double maxY = cy;
			double minY = cy;
			boolean foundTarget = false;

			// Step the range down until some reachable target is found.
			while (!foundTarget) {
				// If no range down to minRange yields a target the car can move to, the box holds
				// only the car's own point.
				if (currentRange < minRange) {
					break;
				}

				int radius = CircuitGame.rangeTable[currentRange][1];
				Vector targets = new Vector();
				model.collectTargets(targets, currentRange, radius, car, true);

				for (int t = 0; t < targets.size(); ++t) {
					MoveOption re = (MoveOption) targets.elementAt(t);
					if (car.canMove(re)) {
						foundTarget = true;
						if (re.entry.centerX > maxX) {
							maxX = re.entry.centerX;
						} else if (re.entry.centerX < minX) {
							minX = re.entry.centerX;
						}

						if (re.entry.centerY > maxY) {
							maxY = re.entry.centerY;
						} else if (re.entry.centerY < minY) {
							minY = re.entry.centerY;
						}
					}
				}

				if (!foundTarget) {
					--currentRange;
				}
			}

			// Zoom changes only when the box is larger than the visible design area, and it then
			// fits with a 10% margin. With an 800-wide canvas at zoomScale 2.0 the visible width
			// is 400, so a 500-wide box gives setScale(800 / 500 * 0.9) = 1.44. When both axes
			// overflow, the tighter ratio decides.
			double boundsWidth = maxX - minX;
			double boundsHeight = maxY - minY;
			double availWidth = (double) this.canvasSize.width / zoomScale;
			double availHeight = (double) this.canvasSize.height / zoomScale;
			boolean needWidth = availWidth < boundsWidth;
			boolean needHeight = availHeight < boundsHeight;
			if (needWidth && needHeight) {
				// setScale stores the result.
				double newScale = 0.0;
				if (availWidth / boundsWidth < availHeight / boundsHeight) {
					newScale = (double) this.canvasSize.width / boundsWidth;
				} else {
					newScale = (double) this.canvasSize.height / boundsHeight;
				}

				setScale(newScale * 0.9);
			} else if (needWidth) {
				setScale((double) this.canvasSize.width / boundsWidth * 0.9);
			} else if (needHeight) {
				setScale((double) this.canvasSize.height / boundsHeight * 0.9);
			}

			cx = (minX + maxX) * 0.5;
			cy = (minY + maxY) * 0.5;
		}

		centerAt(cx, cy);
	}

	private void centerAt(double cx, double cy) {
		double viewCX = (double) this.canvasSize.width / 2.0;
		double viewCY = (double) this.canvasSize.height / 2.0;
		// Offsets are chosen so that design point (cx, cy) lands at the view centre, since screen
		// = (design + offset) * zoomScale. For example, an 800-wide canvas at zoomScale 2.0 with cx 300
		// gives offsetX = 200 - 300 = -100, and (300 - 100) * 2 = 400 is the centre.
		offsetX = (int) (viewCX / zoomScale - cx);
		offsetY = (int) (viewCY / zoomScale - cy);
		clampOffset();
	}

	/**
	 * Moves one step in or out; zoomToIndex clamps the index and anchors the zoom at the stored
	 * pointer position.
	 */
	public final void zoomStep(int x, int y, boolean zoomIn) {
		int step = zoomIndex + 1;
		if (!zoomIn) {
			step = zoomIndex - 1;
		}

		zoomToIndex(step, mouseX, mouseY);
	}

	/**
	 * Scales above the top step snap to it and scales below minScale snap to minScale; in between,
	 * setScale keeps the exact value. The design point under (x, y) stays under it.
	 */
	public final void zoomToScale(int x, int y, double scale) {
		int lx = toDesignX(x);
		int ly = toDesignY(y);
		if (scale > ZOOM_LEVELS[ZOOM_LEVELS.length - 1]) {
			zoomIndex = ZOOM_LEVELS.length - 1;
			zoomScale = ZOOM_LEVELS[ZOOM_LEVELS.length - 1];
		} else if (scale < minScale) {
			zoomIndex = minZoomIndex - 1;
			zoomScale = minScale;
		} else {
			setScale(scale);
		}

		offsetX = (int) ((double) x / zoomScale) - lx;
		offsetY = (int) ((double) y / zoomScale) - ly;
		clampOffset();
	}

	public final void zoomToIndex(int index, int x, int y) {
		// The design point under (x, y) is taken before zoomScale changes, then the offset is solved
		// so the same point stays under the pointer.
		int lx = toDesignX(x);
		int ly = toDesignY(y);
		zoomIndex = index;
		// Indices past the end clamp to the top step, 5.5. Indices below minZoomIndex use minScale
		// instead of a step, and the last check keeps any step below minScale from showing
		// uncovered canvas.
		if (zoomIndex > ZOOM_LEVELS.length - 1) {
			zoomIndex = ZOOM_LEVELS.length - 1;
		}

		if (zoomIndex < minZoomIndex) {
			zoomIndex = minZoomIndex - 1;
			zoomScale = minScale;
		} else {
			zoomScale = ZOOM_LEVELS[zoomIndex];
		}

		if (zoomScale < minScale) {
			zoomScale = minScale;
		}

		offsetX = (int) ((double) x / zoomScale) - lx;
		offsetY = (int) ((double) y / zoomScale) - ly;
		clampOffset();
	}

	/**
	 * zoomIndex becomes the first step strictly above the scale, so 1.44 gives index 7 (1.5). A
	 * later step in then goes to 2.0 and a step out to 1.0. For scales of 5.5 or more the index is
	 * left unchanged.
	 */
	public final void setScale(double scale) {
		zoomScale = scale;

		for (int a = 0; a < ZOOM_LEVELS.length; ++a) {
			if (zoomScale < ZOOM_LEVELS[a]) {
				zoomIndex = a;
				break;
			}
		}

	}

	public final void clampOffset() {
		if (model.backgroundImage == null) {
			return;
		}
		// Keeps the background covering the view: offsets stay between canvas/zoomScale - imageSize
		// and 0. For example, an 800-wide canvas at scale 1.0 over a 1600-wide image allows
		// offsetX from -800 to 0.
		int minX = (int) ((double) this.canvasSize.width / zoomScale - (double) model.backgroundImage.getWidth(this));
		int minY = (int) ((double) this.canvasSize.height / zoomScale
				- (double) model.backgroundImage.getHeight(this));
		if (offsetX < minX) {
			offsetX = minX;
		}

		if (offsetY < minY) {
			offsetY = minY;
		}

		if (offsetX > 0) {
			offsetX = 0;
		}

		if (offsetY > 0) {
			offsetY = 0;
		}

	}

	/**
	 * Keeps exactly one toolbar button marked selected; passing null clears the mark from all of
	 * them.
	 */
	public final void setActiveTool(Button button) {
		if (activeTool != button) {
			if (activeTool != null) {
				activeTool.selected = false;
			}

			activeTool = button;
			if (activeTool != null) {
				activeTool.selected = true;
			}
		}

	}

	/**
	 * Inverse of screen = (design + offset) * zoomScale: x 400 at zoomScale 2.0 with offsetX -100
	 * gives design x 300. The int cast truncates the fraction.
	 */
	public final int toDesignX(int x) {
		return (int) ((double) x / zoomScale - (double) offsetX);
	}

	public final int toDesignY(int y) {
		return (int) ((double) y / zoomScale - (double) offsetY);
	}

	/**
	 * Converts to the 800 by 600 space the toolbar buttons are hit-tested in.
	 */
	public final int scaleFitX(int x) {
		return (int) ((double) x / fitScale);
	}

	public final int scaleFitY(int y) {
		return (int) ((double) y / fitScale);
	}

	/**
	 * Converts to the canvas-scale space that paintTitle draws the menu buttons in.
	 */
	public final int toRawX(int x) {
		return (int) ((double) x / scale);
	}

	public final int toRawY(int y) {
		return (int) ((double) y / scale);
	}

	/**
	 * Shows the hand cursor while over a clickable element, and otherwise the current tool's
	 * cursor. Acting only on a change avoids calling setCursor on every mouse move.
	 */
	public final void setOverClickable(boolean over) {
		if (overClickable != over) {
			overClickable = over;
			if (overClickable) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else {
				applyCursor(tool);
			}

		}
	}

	/**
	 * Tool 0 shows the zoom cursor, 1 the hand cursor, and 2 or any other value the default arrow.
	 */
	public final void applyCursor(int toolIndex) {
		Cursor c;
		switch (toolIndex) {
			case 0:
				c = zoomCursor;
				break;
			case 1:
				c = handCursor;
				break;
			case 2:
				c = defaultCursor;
				break;
			default:
				c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		}
		setCursor(c);
	}

	/**
	 * Key events are received but have no effect.
	 */
	public final void keyTyped(KeyEvent e) {
	}

	public final void keyPressed(KeyEvent e) {
	}

	public final void keyReleased(KeyEvent e) {
	}

	public final void mouseClicked(MouseEvent e) {
	}

	public final void mouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
	}

	/**
	 * Button state and the pointer position are recorded first because mouseDragged and zoomStep
	 * read them. Shift with the left button starts a drag-zoom from this point and the current
	 * scale. Presses on the toolbar buttons start no tool action, since those buttons act on
	 * release.
	 */
	public final void mousePressed(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		if (e.getButton() == MouseEvent.BUTTON1) {
			leftDown = true;
		}

		if (e.getButton() == MouseEvent.BUTTON3) {
			rightDown = true;
		}

		if (model.speedLevel == 1) {
			boolean shift = e.isShiftDown();
			boolean alt = e.isAltDown();

			int toolbarX = scaleFitX(mouseX);
			int toolbarY = scaleFitY(mouseY);
			if (shift && leftDown) {
				dragZoomDistance = 0.0;
				pressX = e.getX();
				pressY = e.getY();
				dragZoomStartScale = zoomScale;
			}

			if (!selectButton.contains(toolbarX, toolbarY) && !handButton.contains(toolbarX, toolbarY)
					&& !zoomButton.contains(toolbarX, toolbarY)) {
				switch (tool) {
					case 0:
						// Zoom tool: left zooms in and right zooms out, and holding Alt reverses
						// both.
						if (leftDown) {
							zoomStep(e.getX(), e.getY(), !alt);
						} else if (rightDown) {
							zoomStep(e.getX(), e.getY(), alt);
						}

						requestFullRedraw();
						// Falls through: Alt with left also pans (mouseDragged), so the drag
						// starts here as with the hand tool.
					case 1:
						// Hand tool: only the left button, or any button with Alt, records the
						// drag start.
						if (e.getButton() != MouseEvent.BUTTON1 && !alt) {
							break;
						}

						dragDeltaY = 0.0;
						dragDeltaX = 0.0;
						dragStartOffsetX = (double) offsetX;
						dragStartOffsetY = (double) offsetY;
						break;
					case 2:
						// Select tool: only the right button, or any button with Alt, records the
						// drag start, matching the right-drag pan in mouseDragged.
						if (e.getButton() != MouseEvent.BUTTON3 && !alt) {
							break;
						}

						dragDeltaY = 0.0;
						dragDeltaX = 0.0;
						dragStartOffsetX = (double) offsetX;
						dragStartOffsetY = (double) offsetY;
				}
			}

		}
	}

	public final void mouseReleased(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		if (e.getButton() == MouseEvent.BUTTON1) {
			leftDown = false;
		}

		if (e.getButton() == MouseEvent.BUTTON3) {
			rightDown = false;
		}

		if (model.speedLevel == 1) {
			int toolbarX = scaleFitX(mouseX);
			int toolbarY = scaleFitY(mouseY);
			// Toolbar buttons switch the tool only while the toolbar is enabled; otherwise, and
			// only when model.frozen is 0, the click goes to the select tool.
			if (RaceClient.instance.toolbarEnabled && selectButton.contains(toolbarX, toolbarY)) {
				setActiveTool(selectButton);
				tool = 2;
				applyCursor(tool);
				requestRepaint();
			} else if (RaceClient.instance.toolbarEnabled && handButton.contains(toolbarX, toolbarY)) {
				setActiveTool(handButton);
				tool = 1;
				applyCursor(tool);
				requestRepaint();
			} else if (RaceClient.instance.toolbarEnabled && zoomButton.contains(toolbarX, toolbarY)) {
				setActiveTool(zoomButton);
				tool = 0;
				applyCursor(tool);
				requestRepaint();
			} else if (model.frozen == 0) {
				switch (tool) {
					case 2:
						Player activeCell = model.getSelectedCell();
						int worldX;
						int worldY;
						worldX = toDesignX(mouseX);
						worldY = toDesignY(mouseY);
						Car hit = model.getSelectedUnit();
						MoveOption entry;
						// A click on a candidate move applies it only if the selected player's
						// selected value is 0 and the selected car is moving. The break then
						// returns either way, so a click on a candidate never changes the held
						// unit.
						if ((entry = model.pickCandidate(worldX, worldY, hit)) != null
								&& activeCell != null && activeCell.selected == 0) {
							if (hit != null && hit.moving) {
								model.applyCandidate(activeCell.playerId, entry);
								if (RaceClient.instance.followCar
										&& CircuitGame.mode == 0) {
									centerAt(entry.entry.centerX, entry.entry.centerY);
								}
							}
							break;
						}
						// Otherwise, a click on a car makes it the held unit and marks the model
						// for a full redraw.
						if ((hit = model.findUnitAt(worldX, worldY)) != null) {
							model.heldUnit = hit;
							model.markAllDirty();
						}
				}
			}

		} else if (model.speedLevel == 0) {
			// Menu buttons are tested in canvas-scale coordinates, the same ones paintTitle draws
			// them in.
			int menuX = toRawX(mouseX);
			int menuY = toRawY(mouseY);
			if (singlePlayerButton.contains(menuX, menuY)) {
				RaceClient.instance.startSingleRace();
			} else if (multiPlayerButton.contains(menuX, menuY)) {
				RaceClient.instance.showInternetGame();
			} else if (creditsButton.contains(menuX, menuY)) {
				RaceClient.instance.showCredits();
			} else if (quitButton.contains(menuX, menuY)) {
				RaceClient.instance.quitApp();
			}
		}
	}

	public final void mouseWheelMoved(MouseWheelEvent e) {
		if (model.speedLevel == 1) {
			// A positive rotation zooms out one step and a negative one zooms in, each anchored at
			// the pointer.
			if (e.getWheelRotation() > 0) {
				zoomToIndex(zoomIndex - 1, e.getX(), e.getY());
			} else {
				zoomToIndex(zoomIndex + 1, e.getX(), e.getY());
			}

			requestFullRedraw();
		}
	}

	public final void mouseDragged(MouseEvent e) {
		if (model.speedLevel == 1) {
			boolean alt = e.isAltDown();
			boolean shift = e.isShiftDown();
			if (model.backgroundImage != null) {
				int cx;
				int cy;
				// Panning happens with the hand tool and left button, Alt with left, or the select
				// tool with right.
				if (tool == 1 && leftDown || alt && leftDown || tool == 2 && rightDown) {
					// mouseX/mouseY are updated after each event, so cx and cy are the movement
					// since the previous drag event, not since the press.
					cx = e.getX() - mouseX;
					cy = e.getY() - mouseY;
					// Screen pixels are turned into design units and summed as doubles from the
					// drag start. This keeps fractions that the int offsets would truncate: at
					// zoomScale 2.5, each 1-pixel move is 0.4 units and would otherwise round to 0.
					double dx = (double) cx / zoomScale;
					double dy = (double) cy / zoomScale;
					dragDeltaX += dx;
					dragDeltaY += dy;
					offsetX = (int) (dragStartOffsetX + dragDeltaX);
					offsetY = (int) (dragStartOffsetY + dragDeltaY);
					mouseX = e.getX();
					mouseY = e.getY();
					clampOffset();
					requestFullRedraw();
				} else if (shift && leftDown) {
					cx = e.getX() - mouseX;
					dragZoomDistance += (double) cx;
					// Shift-drag zoom: each horizontal pixel since the press adds 0.02 to the
					// starting scale, so 50 pixels right from 1.0 gives 2.0, anchored at the press
					// point.
					double newScale = dragZoomStartScale + 0.02 * dragZoomDistance;
					zoomToScale(pressX, pressY, newScale);
					mouseX = e.getX();
					mouseY = e.getY();
					clampOffset();
					requestFullRedraw();
				}

			}
		}
	}

	public final void mouseMoved(MouseEvent e) {
		boolean isOverUI = false;
		mouseX = e.getX();
		mouseY = e.getY();
		if (model.speedLevel == 1) {
			switch (tool) {
				case 2: {
					Player ownerPlayer = model.getSelectedCell();
					int mx;
					int my;
					mx = toDesignX(mouseX);
					my = toDesignY(mouseY);
					Car selectedCar = model.getSelectedUnit();
					MoveOption result;
					// While the selected car is moving, only its own candidate is picked;
					// otherwise any candidate at the point counts.
					if (selectedCar != null && selectedCar.moving) {
						result = model.pickCandidate(mx, my, selectedCar);
					} else {
						result = model.findCandidateAt(mx, my);
					}

					if (result != null) {
						// The list is rebuilt only when the hovered candidate changes: a single
						// entry for a moving car, or every candidate at the point from
						// collectCandidates.
						if (hoveredPoint != result) {
							if (selectedCar != null && selectedCar.moving) {
								hoverItems.removeAllElements();
								hoverItems.addElement(result);
							} else {
								model.collectCandidates(mx, my, hoverItems);
							}

							hoveredPoint = result;
						}

						requestRedraw();
					} else if (hoveredPoint != null) {
						hoverItems.removeAllElements();
						hoveredPoint = null;
					}

					// While the selected car is moving, the hovered move's brake and tyre wear are
					// loaded into the car as a preview; otherwise both are reset to 0. Either way
					// the model is marked for a redraw.
					if (result != null && ownerPlayer != null && ownerPlayer.selected == 0
							&& selectedCar != null) {
						if (selectedCar.moving) {
							isOverUI = true;
							selectedCar.setBaseAdjust(result.brakeWear);
							selectedCar.bonusU = result.tyreWear;
							model.markRedraw();
						} else {
							selectedCar.setBaseAdjust(0);
							selectedCar.bonusU = 0;
							model.markRedraw();
						}
					}

					Car hoverCar;
					// A car under the pointer becomes hoveredCar, which paintInfo uses for the
					// name label and car card.
					if ((hoverCar = model.findUnitAt(mx, my)) != null) {
						isOverUI = true;
						hoveredCar = hoverCar;
						requestRedraw();
					} else {
						hoveredCar = null;
					}

					// Look the node up again only once the pointer has left the current one.
					if (hoveredNode == null || !hoveredNode.contains(mx, my)) {
						Bone oldNode = hoveredNode;
						hoveredNode = model.findNodeAt(mx, my);
						if (oldNode != hoveredNode) {
							requestRedraw();
						}
					}
					break;
				}
				default:
					break;
			}
			int toolbarX = scaleFitX(mouseX);
			int toolbarY = scaleFitY(mouseY);
			// The toolbar counts as clickable only while it is enabled.
			if (RaceClient.instance.toolbarEnabled) {
				if (selectButton.contains(toolbarX, toolbarY)) {
					isOverUI = true;
				} else if (handButton.contains(toolbarX, toolbarY)) {
					isOverUI = true;
				} else if (zoomButton.contains(toolbarX, toolbarY)) {
					isOverUI = true;
				}
			}
		} else if (model.speedLevel == 0) {
			int menuX = toRawX(mouseX);
			int menuY = toRawY(mouseY);
			// All highlights are cleared first so that at most one menu button is highlighted, and
			// a repaint is requested only when the pointer is over one.
			singlePlayerButton.highlighted = false;
			multiPlayerButton.highlighted = false;
			creditsButton.highlighted = false;
			quitButton.highlighted = false;
			if (singlePlayerButton.contains(menuX, menuY)) {
				singlePlayerButton.highlighted = true;
				isOverUI = true;
			} else if (multiPlayerButton.contains(menuX, menuY)) {
				multiPlayerButton.highlighted = true;
				isOverUI = true;
			} else if (creditsButton.contains(menuX, menuY)) {
				creditsButton.highlighted = true;
				isOverUI = true;
			} else if (quitButton.contains(menuX, menuY)) {
				quitButton.highlighted = true;
				isOverUI = true;
			}

			if (isOverUI) {
				requestRepaint();
			}
		}
		// Runs for every state, so the cursor returns to the tool cursor as soon as nothing
		// clickable is under the pointer.
		setOverClickable(isOverUI);
	}

	/**
	 * A message line stamped with its creation time; paintMessages removes it 30 seconds later.
	 */
	private static final class Message {
		public long time;
		public String text;

		Message(String s) {
			text = s;
			time = System.currentTimeMillis();
		}
	}
}
