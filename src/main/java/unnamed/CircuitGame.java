package unnamed;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.JOptionPane;

// full game instance holding cells, units, board state, and rules logic
public final class CircuitGame {

	/**
	 * Row r serves a race of r + 1 units and holds r + 2 entries, so both a finishing place
	 * (arrivalPlace - 1) and the halted column (arrivalPlace = unit count) fit. placeUnit selects
	 * the row with unit count - 1.
	 */
	public static final int[][] pointsTable = {
		{0, 0},
		{27, -3, -13},
		{52, 12, -8, -18},
		{68, 28, 8, -12, -22},
		{85, 45, 15, -5, -15, -25},
		{94, 54, 24, 4, -6, -16, -26},
		{103, 63, 33, 13, 3, -7, -17, -27},
		{112, 72, 42, 22, 12, 2, -8, -18, -28},
		{120, 80, 50, 30, 20, 10, 0, -10, -20, -30},
		{128, 88, 58, 38, 28, 18, 8, -2, -12, -22, -32}
	};
	/**
	 * Added in placeUnit for a car whose gridPlace is 0, indexed by unit count - 1, so it
	 * covers 1 to 10 units.
	 */
	public static final int[] poleBonusTable = { 0, 3, 8, 12, 15, 16, 17, 18, 20, 22 };
	/**
	 * Indexed by range, which collectTargets caps at 6. When a move's position is -1, the pair
	 * gives the first and last step counts to search; for example, range 3 searches 4 through 8
	 * steps before any shift.
	 */
	public static final int[][] rangeTable = {
		{0, 0},
		{1, 2},
		{2, 4},
		{4, 8},
		{7, 12},
		{11, 20},
		{21, 30}
	};

	/**
	 * Built by buildBoardLookup on each level load and shared by all instances because it is
	 * static; the index is a node serial and the value is the depth of the first node seen with
	 * that serial.
	 */
	public static int[] lookupY = null;
	/**
	 * Static and shared by all instances. Mode 0 handles finished cars through stopSlot and
	 * onLapFinished; mode 1 enables selection tracking, occupied-checkpoint flags, placement and
	 * the host's events; finishMove switches to 2 when all cars are placed.
	 */
	public static int mode = 0;
	/**
	 * Only written to and read from the sync streams in this class.
	 */
	public static int level = 0;

	/**
	 * Chooses the handling in handleUnitClick: 0 runs the pit stop dialog or the AI's
	 * computeSituation, 1 runs a roll and a ConfirmDialog or the AI's isReady. advanceTurn itself
	 * calls handleUnitClick only in style 1.
	 */
	public static int playStyle = 0;

	public int speedLevel = 0;
	/**
	 * Set to 1 by finishMove when the race ends. While it is 1, advanceTurn and assignUnitRanks
	 * return at once and commitMove and commitUnit skip the search; applyCandidate and
	 * completeUnit set it back to 0.
	 */
	public int frozen = 0;
	private Frame frame = null;
	private NetworkSession session = null;
	private AspirationDialog hintDialog = null;
	/**
	 * Set by canSlipstream to the owner of the car that made a slipstream possible, and cleared at
	 * the start of each canSlipstream call; applyCandidate reads it to send event 9.
	 */
	private Player leadPlayer = null;
	public Image backgroundImage = null;


	/**
	 * Created and started by finishMove when the race ends; resetGame drops it.
	 */
	public Playback timerTask = null;

	/**
	 * Cars that finished, in finishing order, so a car's arrivalPlace equals its 1-based position
	 * here.
	 */
	public Vector frontUnits = new Vector();
	/**
	 * Halted cars, kept by placeUnit in descending signature order with earlier moveStartTime
	 * first on ties.
	 */
	public Vector reserveUnits = new Vector();
	/**
	 * Players in descending score order; rebuilt only by updateTotals.
	 */
	public Vector sortedCells = new Vector();
	/**
	 * Nodes are looked up by parentId, ownId and the values in backwardIds, so a node's position
	 * here must equal its id; readLevelFile builds each Bone with its read index.
	 */
	public Vector nodes = new Vector();

	/**
	 * Filled only in mode 1 through addSelection and addHighlight, each node at most once, with
	 * the node's dirty flag set while it is listed; both lists are synced as ownIds.
	 */
	public Vector selectedNodes = new Vector();
	public Vector markedNodes = new Vector();
	/**
	 * Move options for the selected car, filled by collectTargets and cleared by resetTargets.
	 */
	public Vector candidates = new Vector();
	/**
	 * A car's carIndex refers to its player's position in this list.
	 */
	public Vector cells = new Vector();
	/**
	 * Every car, in cell then slot order, rebuilt as a new Vector by collectUnits; prevCounts is
	 * indexed in step with it.
	 */
	public Vector allUnits = new Vector();
	public Vector sortedUnits = new Vector();

	/**
	 * Last racePlace per unit, sized by rebuildCellList to match allUnits; recordTick compares
	 * against it.
	 */
	public int[] prevCounts = null;
	public int tickCount = -1;

	/**
	 * maxLevel is the highest siblingId after a load; baseDepth keeps that value, and currentDepth
	 * is the ceiling on checkpoint depth used by advanceTurn to choose the next car.
	 */
	public int maxLevel = 0;
	private int baseDepth = 0;
	private int currentDepth = 0;
	/**
	 * Cell and slot of the car whose turn it is; -1 means no selection.
	 */
	public int selectedCell = -1;

	public int selectedIndex = -1;
	/**
	 * Resolved again by cell and slot in readState after the unit list is rebuilt, so it keeps
	 * pointing at a car in the current cells.
	 */
	public Car heldUnit = null;
	public int lastPriority = -1;
	/**
	 * A 3x3 grid over the node bounds built by buildZoneGrid, indexed row * 3 + col; findNodeAt
	 * searches it for clicks.
	 */
	public ClickZone[] zones = new ClickZone[9];

	/**
	 * Parameters of the last collectTargets search; when a new request matches them and is not
	 * forced, the existing candidates are kept.
	 */
	public DrawState drawState = new DrawState();
	public long totalTime = 0L;
	/**
	 * False until the first recordTick snapshot after rebuildCellList.
	 */
	public boolean countsStored = false;
	public boolean layoutDirty = false;
	public boolean statsDirty = false;

	public boolean redrawPending = false;
	public boolean hasPriorityMatch = false;
	public boolean priorityMode = true;
	public boolean tickDone = false;
	public boolean resetting = false;

	/**
	 * Defaults that readLevelFile replaces with the level's values.
	 */
	public double multiplier = 0.4;
	public int maxTurns = 7;
	/**
	 * "None" marks no loaded circuit; loadCircuit skips reloading when the requested name equals
	 * this.
	 */
	public String circuitName = "None";
	public int maxGroupSize = 0;
	/**
	 * Index of the local human's cell; initCells sets it to 0 and initSessionCells to the local
	 * session slot's cell, or -1 if there is none.
	 */
	public int activeCell = -1;
	/**
	 * Set to 1 by classifyNodes; expandNode adds it to Car.minLaps when deciding whether kind-2
	 * nodes may be entered. It is not reset to 0 here.
	 */
	public int penaltyFlag = 0;
	public int defaultScale = 1;
	/**
	 * 0, 1 or 2, set together with phase by changeTier; tier 0 plays the rain sound and changes
	 * roll odds in triggerEvents and relocateDependents, and tiers 1 and 2 change cost and range
	 * in collectTargets and getCostMultiplier.
	 */
	public int tier = 1;

	/**
	 * -1 before the first roll; 1 to 3 still change on later rolls, while 0 and 4 are final for
	 * rolls and are reached only by repeated low or high rolls or a forced index.
	 */
	public int phase = -1;
	/**
	 * A roll below lowThreshold gives tier 0, above highThreshold gives tier 1, and anything
	 * between gives tier 2.
	 */
	public int lowThreshold = 7;

	public int highThreshold = 13;

	public CircuitGame(Frame frame) {
		this.frame = frame;
	}

	/**
	 * The dirty flags are only set in this class; something outside clears them.
	 */
	public final void markAllDirty() {
		this.layoutDirty = true;
		this.redrawPending = true;
	}

	public final void markRedraw() {
		this.redrawPending = true;
	}

	public final void markLayoutDirty() {
		this.layoutDirty = true;
	}

	public final void markStatsDirty() {
		this.statsDirty = true;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the node list.
	 */
	public final Bone getNode(int index) {
		return (Bone)this.nodes.elementAt(index);
	}

	/**
	 * Only a real change marks the display dirty.
	 */
	public final void setSpeedLevel(int speed) {
		if (speed != speedLevel) {
			speedLevel = speed;
			markAllDirty();
		}
	}

	/**
	 * mode is static, so the change applies to every instance.
	 */
	public final void setMode(int newMode) {
		if (newMode != mode) {
			mode = newMode;
			markAllDirty();
		}
	}

	/**
	 * The modal dialog returns before the message is logged.
	 */
	private void showError(String message, String title) {
		JOptionPane.showMessageDialog(this.frame, message, title, JOptionPane.ERROR_MESSAGE);
		Log.logOut(message);
	}

	/**
	 * Returns true at once when the name matches the loaded circuit. Each failure shows the same
	 * error and returns false; the steps run in order: header, level data, background image, then
	 * the derived node passes.
	 */
	public final boolean loadCircuit(String name) {
		if (name.compareTo(this.circuitName) == 0) {
			return true;
		}
		// Named again only once loaded: a failed load leaves no name, so the next request loads.
		this.circuitName = "None";
		// Circuits live in ./Circuits/<name>/ with a header file named <name>.tdp.
		String path = "./Circuits/" + name + "/" + name + ".tdp";
		File file;
		if (!(file = new File(path)).exists()) {
			showError(Messages.getMessage("LOADFAILEDSTR") + name,
					Messages.getMessage("LOADFAILEDSTR"));
			return false;
		}
		String imageName, dataName;
		try (DataInputStream stream = new DataInputStream(new FileInputStream(path))) {
			// The header's first string and the float are read only to reach the image and data
			// file names.
			NetworkSession.readString(stream);
			stream.readFloat();
			imageName = NetworkSession.readString(stream);
			dataName = NetworkSession.readString(stream);
		} catch (Exception e) {
			showError(Messages.getMessage("LOADFAILEDSTR") + name,
					Messages.getMessage("LOADFAILEDSTR"));
			return false;
		}
		// The data file name comes from the header and is resolved in the same folder.
		if (!readLevelFile("./Circuits/" + name + "/" + dataName, name)) {
			showError(Messages.getMessage("LOADFAILEDSTR") + name,
					Messages.getMessage("LOADFAILEDSTR"));
			return false;
		}
		// The previous background is released before the new one is loaded.
		if (this.backgroundImage != null) {
			this.backgroundImage.flush();
			this.backgroundImage = null;
		}
		this.backgroundImage = ImageLoader.loadImage("./Circuits/"
				+ name + "/" + imageName);
		if (this.backgroundImage == null) {
			showError(Messages.getMessage("LOADFAILEDSTR") + name,
					Messages.getMessage("LOADFAILEDSTR"));
			return false;
		}
		// These passes need the freshly read nodes: ranks first, then parent links, then kind
		// renumbering and the penalty flag, then the click grid.
		computeNodeLevels();
		linkParentNodes();
		classifyNodes();
		buildZoneGrid();
		markAllDirty();
		this.circuitName = name;
		return true;
	}

	/**
	 * For version above 0.1 the file carries two strings, one before the nodes and one after, that
	 * must equal the two 16-character halves of RaceClient.md5Hex(circuitName); a mismatch or a
	 * read error returns false. Nodes are read into a temporary vector and replace this.nodes only
	 * when all checks pass.
	 */
	public final boolean readLevelFile(String path, String circuitName) {
		String digest;
		String hashHead = (digest = RaceClient.md5Hex(circuitName)).substring(0, 16);
		String hashTail = digest.substring(16, digest.length());

		Vector vector = new Vector();
		try (DataInputStream stream = new DataInputStream(new FileInputStream(path))) {
			String headRead = "";
			String tailRead = "";
			float baseValue = 0.0F;
			vector.removeAllElements();
			NetworkSession.readString(stream);
			float version = stream.readFloat();
			this.lowThreshold = stream.readInt();
			this.highThreshold = stream.readInt();
			this.multiplier = stream.readDouble();
			this.maxTurns = stream.readInt();
			int nodeCount = stream.readInt();
			// Files at version 0.1 or below carry neither string and skip the check.
			if (version > 0.1F)
				headRead = NetworkSession.readString(stream);
			for (int i = 0; i < nodeCount; ++i) {
				Bone node;
				// Each Bone receives its read index, which makes the node's position in the list
				// match its id.
				if (!(node = new Bone(i)).read(stream)) {
					return false;
				}
				vector.addElement(node);
			}
			if (version > 0.1F) {
				tailRead = NetworkSession.readString(stream);
			}
			if (version > 0.1F &&
					(hashHead.compareTo(headRead) != 0 ||
							hashTail.compareTo(tailRead) != 0)) {
				return false;
			}
			this.nodes.removeAllElements();
			this.nodes.addAll(vector);
		} catch (Exception e) {
			return false;
		}
		// computeBounds must run before baseDepth and currentDepth are set, because it sets
		// maxLevel.
		resetNodeStates();
		computeBounds();
		buildBoardLookup();
		this.baseDepth = this.currentDepth = this.maxLevel;
		return true;
	}

	/**
	 * Only when Bone.maxIndex is above 0. For each kind-1 node whose parent is kind 0, walks up
	 * the parent chain: a run of kind-0 ancestors gets rank node.mode + 1, + 2 and so on, then a
	 * following run of kind-1 ancestors continues with the bare step count. Example: mode 2 with
	 * ancestors kind 0, 0, 1 gives ranks 3, 4, then 3. A kind outside 0 and 1 or parentId -1 ends
	 * the walk, and later nodes overwrite ranks on shared ancestors.
	 */
	private void computeNodeLevels() {
		if (Bone.maxIndex > 0) {
			for (int i = 0; i < this.nodes.size(); ++i) {
				Bone node;
				if ((node = (Bone)this.nodes.elementAt(i)).kind == 1 &&
						node.parentId != -1) {
					Bone parent;
					if ((parent = (Bone)this.nodes.elementAt
							(node.parentId)).kind == 0) {
						int baseMode = node.mode;
						int step = 1;
						while (parent != null &&
								parent.kind == 0) {
							parent.rank = baseMode + step++;
							if (parent.parentId != -1) {
								parent = (Bone)this.nodes.elementAt
										(parent.parentId);
							} else {
								parent = null;
							}
						}
						// baseMode equals node.mode here, so offset is 0 and the kind-1 ranks are
						// the step count alone.
						int offset = baseMode - node.mode;
						while (parent != null &&
								parent.kind == 1) {
							parent.rank = offset + step++;
							if (parent.parentId != -1) {
								parent = (Bone)this.nodes.elementAt
										(parent.parentId);
							} else {
								parent = null;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calls removeBackwardId with its parentId on each node that has a parent; nodes with parentId
	 * -1 are skipped.
	 */
	private void linkParentNodes() {
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.elementAt(i)).parentId != -1) {
				node.removeBackwardId(node.parentId);
			}
		}
	}

	/**
	 * Takes the bounding box of every node's bounds, splits it into three equal columns and rows
	 * with integer division, and files each node in every zone whose intersects test accepts its
	 * bounds, so a node on a border can sit in several zones. Example: a box 90 wide from x = 10
	 * gives columns starting at 10, 40 and 70.
	 */
	private void buildZoneGrid() {
		int minY = Integer.MAX_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxX = Integer.MIN_VALUE;
		for (int k = 0; k < this.nodes.size(); ++k) {
			Rectangle rect;
			Bone node;
			if ((rect = (node = (Bone)this.nodes.elementAt(k)).getBounds()).getMinX() < (double)minX) {
				minX = (int)rect.getMinX();
			}
			if (rect.getMaxX() > (double)maxX) {
				maxX = (int)rect.getMaxX();
			}
			if (rect.getMinY() < (double)minY) {
				minY = (int)rect.getMinY();
			}
			if (rect.getMaxY() > (double)maxY) {
				maxY = (int)rect.getMaxY();
			}
		}
		int zoneW = (maxX - minX) / 3;
		int zoneH = (maxY - minY) / 3;
		for (int row = 0; row < 3; ++row) {
			int top = minY + row * zoneH;
			for (int col = 0; col < 3; ++col) {
				this.zones[row * 3 + col] = new ClickZone(minX +
						col * zoneW, top, zoneW, zoneH);
			}
		}
		for (int k = 0; k < this.nodes.size(); ++k) {
			Bone node;
			Rectangle rect = (node = (Bone)this.nodes.elementAt(k)).getBounds();
			for (int z = 0; z < 9; ++z) {
				if (this.zones[z].intersects(rect)) {
					this.zones[z].addChild(node);
				}
			}
		}
	}

	/**
	 * Does two passes. The first finds lowLimit, the siblingId of the first kind-0 or kind-1 node
	 * that has a child of kind 2 or more, and highLimit, the siblingId of the last kind-0 or
	 * kind-1 child of the first node of kind 2 or above 7 that has one; penaltyFlag becomes 1 when
	 * lowLimit is below highLimit, -5 meaning not found. The second pass pairs nodes of kind 3 to
	 * 7.
	 */
	private void classifyNodes() {
		Vector vector = new Vector();
		int lowLimit = -5;
		int highLimit = -5;
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.elementAt(i)).kind >= 2) {
				if (node.kind >= 3 && node.kind <= 7) {
					vector.addElement(node);
				} else if (highLimit == -5) {
					int size = node.parts.size();
					for (int j = 0; j < size; ++j) {
						Bone child;
						if ((child = (Bone)node.parts.elementAt(j)).kind < 2) {
							highLimit = child.siblingId;
						}
					}
				}
			} else if (lowLimit == -5) {
				int size = node.parts.size();
				for (int j = 0; j < size; ++j) {
					Bone child;
					if ((child = (Bone)node.parts.elementAt(j)).kind >= 2) {
						lowLimit = node.siblingId;
					}
				}
			}
		}
		// If only highLimit was found, lowLimit stays -5 and the flag is set; if neither was found
		// both stay -5 and it is not.
		if (lowLimit < highLimit) {
			this.penaltyFlag = 1;
		}
		// Each node of kind 3 to 7 is paired with the first later node of the same kind: the one
		// with the smaller siblingId becomes kind * 10 and the other kind * 10 + 1. Example: two
		// kind-4 nodes at siblingIds 12 and 30 become 40 and 41. Renumbered kinds fall outside 3
		// to 7, so a third node of that kind finds no partner and keeps its kind.
		for (int m = 0; m < vector.size(); ++m) {
			Bone node;
			if ((node = (Bone)vector.elementAt(m)).kind >= 3 && node.kind <= 7) {
				for (int i = m + 1; i < vector.size(); ++i) {
					Bone other = (Bone)vector.elementAt(i);
					if (node.kind == other.kind) {
						int base = node.kind * 10;
						if (node.siblingId < other.siblingId) {
							node.kind = base;
							other.kind = base + 1;
							break;
						}
						node.kind = base + 1;
						other.kind = base;
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs resolveLinks on every node after a level is read.
	 */
	private void resetNodeStates() {
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			(node = (Bone)this.nodes.elementAt(i)).resolveLinks();
		}
	}

	/**
	 * Only in mode 1, and each node once; the dirty flag lets expandNode record the node in a
	 * path's id string.
	 */
	private void addSelection(Bone node) {
		if (mode == 1 && !this.selectedNodes.contains(node)) {
			node.dirty = true;
			this.selectedNodes.addElement(node);
		}
	}

	private void addHighlight(Bone node) {
		if (mode == 1 && !this.markedNodes.contains(node)) {
			node.dirty = true;
			this.markedNodes.addElement(node);
		}
	}

	/**
	 * Both lists' dirty flags are cleared before the lists are emptied, so no node stays flagged.
	 */
	private void clearSelections() {
		for (int i = 0; i < this.selectedNodes.size(); ++i) {
			Bone node;
			(node = (Bone)this.selectedNodes.
					elementAt(i)).dirty = false;
		}
		for (int i = 0; i < this.markedNodes.size(); ++i) {
			Bone node;
			(node = (Bone)this.markedNodes.
					elementAt(i)).dirty = false;
		}
		this.selectedNodes.removeAllElements();
		this.markedNodes.removeAllElements();
	}

	/**
	 * The first zone containing the point decides: if its childAt returns null, other zones are
	 * not tried.
	 */
	public final Bone findNodeAt(int x, int y) {
		for (int i = 0; i < 9; ++i) {
			if (this.zones[i].contains(x, y)) {
				return this.zones[i].childAt(x, y);
			}
		}
		return null;
	}

	/**
	 * Returns the first node whose siblingId equals baseDepth, which after a load is the highest
	 * siblingId; null when none matches.
	 */
	public final Bone findBaseNode() {
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.elementAt(i)).siblingId == this.baseDepth) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Returns the first car in allUnits standing on the node under the point, or null.
	 */
	public final Car findUnitAt(int x, int y) {
		Bone node;
		if ((node = findNodeAt(x, y)) == null) {
			return null;
		}
		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car car;
			if ((car = (Car)this.allUnits.elementAt(i)).checkpoint == node) {
				return car;
			}
		}
		return null;
	}

	/**
	 * Returns the first option whose entry contains the point, in candidate order.
	 */
	public final MoveOption findCandidateAt(int x, int y) {
		for (int i = 0; i < this.candidates.size(); ++i) {
			MoveOption candidate;
			if ((candidate = (MoveOption)this.candidates.
					elementAt(i)).entry.contains(x, y)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Among options under the point, one the car can take beats one it cannot. Among takeable
	 * options, a lower brakeWear wins, then a lower hazardCount. When none is takeable, the
	 * first option found is returned.
	 */
	public final MoveOption pickCandidate(int x, int y,
			Car car) {
		MoveOption best = null;
		boolean ok = false;
		for (int i = 0; i < this.candidates.size(); ++i) {
			MoveOption cand;
			if ((cand = (MoveOption)this.candidates
					.elementAt(i)).entry.contains(x, y)) {
				if (best == null) {
					best = cand;
					ok = car.canMove(cand);
				} else if (car.canMove(cand)) {
					if (!ok) {
						best = cand;
						ok = true;
					} else if (cand.brakeWear < best.brakeWear) {
						best = cand;
					} else if (cand.brakeWear == best.brakeWear &&
							cand.hazardCount < best.hazardCount) {
						best = cand;
					}
				}
			}
		}
		return best;
	}

	/**
	 * The caller's vector is emptied first and then receives every option under the point.
	 */
	public final void collectCandidates(int x, int y, Vector vector)
	{
		vector.removeAllElements();
		for (int i = 0; i < this.candidates.size(); ++i) {
			MoveOption candidate;
			if ((candidate = (MoveOption)this.candidates
					.elementAt(i)).entry.contains(x, y))
				vector.addElement(candidate);
		}
	}

	/**
	 * Same ranking as pickCandidate, but options match when their entry's ownId equals id instead
	 * of by position.
	 */
	public final MoveOption pickCandidateById(int id,
			Car car) {
		MoveOption best = null;
		boolean ok = false;
		for (int i = 0; i < this.candidates.size(); ++i) {
			MoveOption cand;
			if ((cand = (MoveOption)this.candidates
					.elementAt(i)).entry.ownId == id) {
				if (best == null) {
					best = cand;
					ok = car.canMove(cand);
				} else if (car.canMove(cand)) {
					if (!ok) {
						best = cand;
						ok = true;
					} else if (cand.brakeWear < best.brakeWear) {
						best = cand;
					} else if (cand.brakeWear == best.brakeWear &&
							cand.hazardCount < best.hazardCount) {
						best = cand;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Only slot 0 of each player whose theme equals name gets setIcon; null entries are skipped.
	 */
	public final void reloadCarImages(String name) {
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player;
			if ((player = (Player)this.cells.
					elementAt(i)) != null &&
					player.theme.compareTo(name) == 0) {
				Car car;
				(car = player.getSlot(0)).
				setIcon(name);
			}
		}
	}

	/**
	 * One timestamp is taken so every player receives the same time.
	 */
	public final void tickAllCells() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player;
			(player = (Player)this.cells.
					elementAt(i)).setTime(now);
		}
	}

	/**
	 * Index -1 rolls RollTables.rollD20Plus1 and acts only when phase is -1 or 1 to 3. From -1, a
	 * low roll gives tier 0 and phase 4, a high roll tier 1 and phase 0, and a middle roll tier 2
	 * and phase 2. From 1 to 3, a low roll gives phase 3, or 4 if already 3; a high roll gives
	 * phase 1, or 0 if already 1; a middle roll gives phase 2. Example with thresholds 7 and 13:
	 * from phase 2, rolls 5 then 4 reach phase 4, and later rolls change nothing.
	 */
	public final void changeTier(int index) {
		if (index == -1) {
			int roll = RollTables.rollD20Plus1();
			if (this.phase == -1) {
				if (roll < this.lowThreshold) {
					this.tier = 0;
					this.phase = 4;
					GameResources.playSound(GameResources.RAIN_SND);
				} else if (roll > this.highThreshold) {
					this.tier = 1;
					this.phase = 0;
					GameResources.playSound(GameResources.SUN_SND);
				} else {
					this.tier = 2;
					this.phase = 2;
					GameResources.playSound(GameResources.SUN_SND);
				}
			} else if (this.phase > 0 &&
					this.phase < 4) {
				if (roll < this.lowThreshold) {
					if (this.phase == 3) {
						this.phase = 4;
					} else {
						this.phase = 3;
					}
					this.tier = 0;
					GameResources.playSound(GameResources.RAIN_SND);
				} else if (roll >
				this.highThreshold) {
					if (this.phase == 1) {
						this.phase = 0;
					} else {
						this.phase = 1;
					}
					this.tier = 1;
					GameResources.playSound(GameResources.SUN_SND);
				} else {
					this.phase = 2;
					this.tier = 2;
					GameResources.playSound(GameResources.SUN_SND);
				}
			}
			return;
		}

		// Indexes 0, 1 and 2 force the same results as the three first-roll outcomes; any other
		// index changes nothing.
		switch (index) {
		case 0:
			this.tier = 0;
			this.phase = 4;
			GameResources.playSound(GameResources.RAIN_SND);
			return;

		case 1:
			this.tier = 1;
			this.phase = 0;
			GameResources.playSound(GameResources.SUN_SND);
			return;

		case 2:
			this.tier = 2;
			this.phase = 2;
			GameResources.playSound(GameResources.SUN_SND);
			break;
		}
	}

	/**
	 * Collects one (serial, depth) pair per distinct serial, skipping -1; the first node with a
	 * serial supplies the depth, and last lets a run of equal serials skip the search. The array
	 * is as long as the number of distinct serials and is indexed by serial, so serials must run
	 * from 0 to count - 1; for example, serials 0, 0, 1, 2 give a length of 3.
	 */
	private void buildBoardLookup() {
		if (lookupY != null) {
			lookupY = null;
		}
		Vector vector = new Vector();
		int size = this.nodes.size();
		int last = -1;
		for (int i = 0; i < size; ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.elementAt(i)).serial == -1 ||
					node.serial == last) {
				continue;
			}
			int found = 0;
			for (int k = 0; k < vector.size(); ++k) {
				Point point;
				if ((point = (Point)vector.
						elementAt(k)).x == node.serial) {
					found = 1;
					break;
				}
			}
			if (found == 0) {
				last = node.serial;
				vector.addElement(new Point(node.serial, node.depth));
			}
		}
		int size1;
		lookupY = new int[size1 = vector.size()];
		for (int i = 0; i < size1; ++i) {
			Point point = (Point)vector.elementAt(i);
			lookupY[point.x] = point.y;
		}
	}

	/**
	 * maxLevel becomes the highest siblingId, or -1 with no nodes; maxGroupSize becomes the
	 * highest order, but not below 0.
	 */
	private void computeBounds() {
		this.maxGroupSize = 0;
		this.maxLevel = -1;
		int size = this.nodes.size();
		for (int i = 0; i < size; ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.elementAt(i)).siblingId > this.maxLevel) {
				this.maxLevel = node.siblingId;
			}
			if (node.order > this.maxGroupSize) {
				this.maxGroupSize = node.order;
			}
		}
	}

	/**
	 * Stops the current car's timer first. Only cars in frontUnits add points to their owner's
	 * score, and scores accumulate across calls. Players are then insertion-sorted by score,
	 * highest first, with equal scores kept in cell order; for example, scores 10, 20, 10 give
	 * cell 1, cell 0, cell 2. totalTime is the sum of every player's totalDuration.
	 */
	public final void updateTotals() {
		if (this.selectedCell != -1) {
			Player player = (Player)this.cells.elementAt(this.selectedCell);
			long now = System.currentTimeMillis();
			if (player != null) {
				if (mode == 1) {
					updateCell(player, now,
							this.selectedIndex);
				} else {
					player.stopSlot(now,
							this.selectedIndex);
				}
			}
		}
		for (int i = 0; i < this.frontUnits.size(); ++i) {
			Car car = (Car)this.frontUnits.
					elementAt(i);
			Player player = (Player)this.cells.
					elementAt(car.carIndex);
			player.score += car.points;
		}
		this.sortedCells.removeAllElements();
		this.totalTime = 0L;
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player = (Player)this.cells.
					elementAt(i);
			this.totalTime += player.totalDuration;
			int inserted = 0;
			for (int j = 0; j < this.sortedCells.size(); ++j) {
				Player other = (Player)this.sortedCells
						.elementAt(j);
				if (player.score > other.score) {
					this.sortedCells.add(j, player);
					inserted = 1;
					break;
				}
			}
			if (inserted == 0) {
				this.sortedCells.addElement(player);
			}
		}
	}

	/**
	 * Finished cars are numbered from 1 in finishing order, and halted cars continue the count;
	 * for example, 3 finished and 2 halted give 1 to 3, then 4 and 5.
	 */
	public final void renumberUnits() {
		int rank = 1;
		for (int i = 0; i < this.frontUnits.size(); ++i) {
			Car car;
			(car = (Car)this.frontUnits.
					elementAt(i)).finalPlace = rank;
			++rank;
		}
		for (int i = 0; i < this.reserveUnits.size(); ++i) {
			Car car;
			(car = (Car)this.reserveUnits.
					elementAt(i)).finalPlace = rank;
			++rank;
		}
	}

	public final void recordTick(int tick) {
		// The first call only snapshots racePlace. Later calls report every unit whose rank
		// number dropped, that is, moved up, as "::NP::name::rank". prevCounts must match allUnits
		// in size.
		if (!this.countsStored) {
			for (int i = 0; i < this.allUnits.size(); ++i) {
				Car car = (Car)this.allUnits.
						elementAt(i);
				this.prevCounts[i] = car.racePlace;
			}
			this.countsStored = true;
		} else {
			int changed = 0;
			String text = "";
			for (int i = 0; i < this.allUnits.size(); ++i) {
				Car car = (Car)this.allUnits.
						elementAt(i);
				if (this.prevCounts[i] > car.racePlace) {
					Player player = getCell(car.carIndex);
					text = text + "::NP::" + player.name + "::" + car.racePlace;
					changed = 1;
				}
				this.prevCounts[i] = car.racePlace;
			}
			// Only the host (role 0) sends, and only when some unit moved up; one event of type 8
			// carries every entry joined together.
			if (changed != 0 && this.session != null &&
					this.session.role == 0) {
				RaceEvent label = new RaceEvent(tick, 8, text);
				((RaceClient)this.frame).sendEvent(label);
			}
		}
		// tickCount advances even on the snapshot call.
		this.tickCount = tick;
	}

	/**
	 * Runs computeScore on each car and insertion-sorts by position ascending, with a smaller
	 * bestLapTime first on ties; a full tie keeps allUnits order. gridPlace becomes the sorted
	 * index. With z, the car at index i is put on the start node with the i-th lowest startId, so
	 * there must be at least as many start nodes as cars, and ranks are then rebuilt.
	 */
	public final void rebuildUnitOrder(boolean z) {
		Vector vector = new Vector();
		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car car;
			(car = (Car)this.allUnits.
					elementAt(i)).computeScore();
			int inserted = 0;
			for (int j = 0; j < vector.size(); ++j) {
				Car other = (Car)vector.
						elementAt(j);
				if (car.position < other.position) {
					vector.insertElementAt(car, j);
					inserted = 1;
					break;
				}
				if (car.position == other.position &&
						car.bestLapTime < other.bestLapTime) {
					vector.insertElementAt(car, j);
					inserted = 1;
					break;
				}
			}
			if (inserted == 0)
				vector.addElement(car);
		}
		int size = vector.size();
		Vector tops = selectTopNodes(size);
		for (int i = 0; i < size; ++i) {
			Car car;
			(car = (Car)vector.elementAt(i))
			.gridPlace = i;
			if (z) {
				car.setCheckpoint((Bone)tops.elementAt(i));
				updateUnitLevel(car);
			}
		}
		this.sortedUnits.removeAllElements();
		this.sortedUnits.addAll(vector);
		if (z)
			assignUnitRanks();
	}

	/**
	 * signature measures progress: finished cars get Car.minLaps * baseDepth; others get siblingId
	 * + (lapCount - 1) * baseDepth, for example 12 + 1 * 50 = 62 on lap 2 with baseDepth 50. A
	 * null checkpoint leaves signature unchanged.
	 */
	public final void updateUnitLevel(Car car) {
		Bone checkpoint = car.checkpoint;
		if (car.finished) {
			car.signature = Car.minLaps * this.baseDepth;
			return;
		}
		if (checkpoint != null) {
			int lapsDone = car.lapCount - 1;
			car.signature = checkpoint.siblingId + lapsDone * this.baseDepth;
		}
	}

	/**
	 * z selects one fixed Bonus; otherwise Car.minLaps 1, 2 or 3 selects one, and any other value
	 * leaves bonus null. Each car's lapCount is reset to 0 before applyStats. Players with
	 * selected == 1 are cast to AiDriver, so they must be that type, and also receive setMode,
	 * addCard through setCellParams and a counter of 1.
	 */
	public final void resetCellParams(boolean z)
	{
		Bonus bonus = null;
		if (z) {
			bonus = new Bonus(12, 4, 3, 3, 3, 3, 0, 0);
		} else {
			switch (Car.minLaps) {
			case 1:
				bonus = new Bonus(4, 3, 2, 2, 2, 2, 0, 0);
				break;

			case 2:
				bonus = new Bonus(6, 3, 3, 2, 2, 2, 0, 0);
				break;

			case 3:
				bonus = new Bonus(6, 3, 3, 3, 3, 2, 0, 0);
				break;
			}
		}

		for (int i = 0; i < this.cells.size(); ++i) {
			Player player = (Player)this.cells.elementAt(i);
			for (int j = 0; j < player.slotCount; ++j) {
				Car car;
				(car = player.getSlot(j)).lapCount = 0;
				car.applyStats(bonus);
				if (player.selected == 1) {
					((AiDriver)player).setMode(car, bonus);
					setCellParams(i, j, bonus);
					setCellCounter(i, j, 1);
				}
			}
		}
	}

	/**
	 * Does nothing while frozen. Cars whose signature is -1723 are brought up to date first; the
	 * rest keep their stored signature. Example: signatures 62, 62 and 40, where the 62s started
	 * moving at 900 and 500, give racePlace 0 to the 500 car, 1 to the 900 car and 2 to the 40
	 * car.
	 */
	public final void assignUnitRanks()
	{
		if (this.frozen == 1) {
			return;
		}
		Vector vector = new Vector();

		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car car;
			if ((car = (Car)this.allUnits.
					elementAt(i)).signature == -1723) {
				updateUnitLevel(car);
			}
			int inserted = 0;
			for (int j = 0; j < vector.size(); ++j) {
				Car other = (Car)vector.
						elementAt(j);
				// Higher signature ranks first, and on a tie the earlier mover; racePlace 0 is
				// the leader.
				if (car.signature > other.signature ||
						(car.signature == other.signature &&
								car.moveStartTime < other.moveStartTime)) {

					vector.insertElementAt(car, j);
					inserted = 1;
					break;
				}
			}
			if (inserted == 0) {
				vector.addElement(car);
			}
		}
		for (int i = 0; i < vector.size(); ++i) {
			Car car;
			(car = (Car)vector.elementAt(i))
			.racePlace = i;
		}
	}

	/**
	 * Every car that is not halted or finished, has a targetSlot of at least 5 and stands on a
	 * non-curved checkpoint rolls once. A roll of 1 to 3 in tier 0, or 1 to 4 otherwise, runs
	 * countWait. Called from applyCandidate only after a move whose targetSlot and remaining were
	 * 5 and 20 or 6 and 30.
	 */
	public final void triggerEvents(Car car) {
		Vector events = null;

		for (int i = 0; i < this.cells.size(); ++i) {
			Player player = (Player)this.cells
					.elementAt(i);
			for (int j = 0; j < player.slotCount; ++j) {
				Car current;
				Bone checkpoint;
				if (!(current = player.getSlot(j)).halted &&
						!current.finished &&
						!
						(checkpoint = current.checkpoint
								).isCurved() &&
								current.targetSlot >= 5) {
					int roll = RollTables.rollD20Plus1();
					current.logMoveB(roll);
					int fired = 0;
					if (this.tier == 0) {
						if (roll <= 3 && roll >= 1) {
							current.countWait();
							fired = 1;
						}
					} else if (roll <= 4 && roll >= 1) {
						current.countWait();
						fired = 1;
					}
					if (fired != 0) {
						if (events == null) {
							events = new Vector();
						}
						events.addElement(current);
					}
				}
			}
		}
		// The host in mode 1 or 2 sends one event 11 with the affected names joined by commas.
		if (events != null) {
			if (mode != 0 && this.session != null && this.session.role == 0) {
				String text = "";
				for (int i = 0; i < events.size(); ++i) {
					Player player = getCell
							(((Car)events.elementAt(i))
									.carIndex);
					if (i == 0) {
						text = player.name;
					} else {
						text = text + "," + player.name;
					}
				}
				RaceEvent label = new RaceEvent(this.tickCount, 11, text);
				((RaceClient)this.frame).sendEvent(label);
			}
			// A hit car that ends up halted is placed at once unless it is the moving car, which
			// its own finishMove places; the others get their checkpoint selected.
			for (int i = 0; i < events.size(); ++i) {
				Car current;
				(current = (Car)events.elementAt(i))
				.takeHitD();
				if (current.halted && current != car) {
					placeUnit(current);
				} else {
					addSelection(current.checkpoint);
				}
			}
		}
		// A weather roll follows only while phase is 1 to 3 and mode is not 0; event 10 is sent
		// only when the tier actually changed.
		if (this.phase > 0 && this.phase < 4 && mode != 0) {
			int oldTier = this.tier;
			changeTier(-1);

			if (oldTier != this.tier &&
					this.session != null && this.session.role == 0) {
				String text = "" + this.tier;
				RaceEvent label = new RaceEvent(this.tickCount, 10, text);
				((RaceClient)this.frame).sendEvent(label);
			}
		}
	}

	/**
	 * Resets leadPlayer, then rejects a car with targetSlot below 4, a nonzero totalFirst, a
	 * finished or halted state, a curved checkpoint, or a kind-0 checkpoint while routeCounter is
	 * above 0.
	 */
	public final boolean canSlipstream(Car car) {
		this.leadPlayer = null;
		if (car.targetSlot < 4 ||
				car.totalFirst != 0 ||
				car.finished ||
				car.halted) {
			return false;
		}
		Bone checkpoint;
		if ((checkpoint = car.checkpoint).isCurved()) {
			return false;
		}
		if (checkpoint.kind == 0 &&
				car.routeCounter > 0) {
			return false;
		}
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player = (Player)this.cells.elementAt(i);
			for (int j = 0; j < player.slotCount; ++j) {
				Car other;
				Bone otherCheckpoint;
				// Only the first active car whose node has this checkpoint as parent decides the
				// result. The slipstream is possible when any part of this checkpoint is occupied.
				// Occupancy is marked only in mode 1.
				if (!(other = player.getSlot(j)).halted &&
						!other.finished &&
						(otherCheckpoint = other.checkpoint
								).parent == checkpoint &&
								!otherCheckpoint.isCurved()) {
					// The other car must have targetSlot 4 or more and no more than this car's;
					// otherwise the result is false without checking parts.
					if (other.targetSlot >= 4 &&
							car.targetSlot >= other.targetSlot) {
						boolean z = false;
						setAllowances(true, car);
						// While the other cars' checkpoints are flagged visible, the scan returns
						// true at the first part whose visible flag is false and records that
						// car's owner as leadPlayer; the flags are cleared before returning.
						int size = checkpoint.parts
								.size();
						for (int k = 0; k < size; ++k) {
							Bone part;
							if (!(part = (Bone)checkpoint.parts
									.elementAt(k)).visible) {
								this.leadPlayer = player;
								z = true;
								break;
							}
						}
						setAllowances(false, null);
						return z;
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Nodes in this checkpoint's backwardIds are collected first. Each other active car on one of
	 * them, off curved nodes, rolls: a fired roll (1 or 2 in tier 0, 1 otherwise) runs countRest
	 * and takeHitC, the host sends event 1 as "victim::mover", and a halted victim is placed while
	 * others are selected. Cars whose roll did not fire also count as unhalted contacts.
	 */
	public final void relocateDependents(Car car)
	{
		Bone checkpoint;
		if ((checkpoint = car.checkpoint).isCurved()) {
			return;
		}
		Vector vector = new Vector();
		for (int k = 0; k < checkpoint.backwardIds.size(); ++k) {
			vector.addElement((Bone)this.nodes.
					elementAt((Integer)checkpoint.backwardIds.elementAt(k)));
		}
		int unhaltedCount = 0;
		int haltedCount = 0;
		Vector unhaltedNames = new Vector();
		Vector haltedNames = new Vector();
		Player player = getCell(car.carIndex);
		for (int i = 0; i < this.cells.size(); ++i) {
			Player other = (Player)this.cells.
					elementAt(i);
			for (int j = 0; j < other.slotCount; ++j) {
				Car current;
				Bone currentCheckpoint;
				if ((current = other.getSlot(j)) != car &&
						!current.halted && !current.finished &&
						!
						(currentCheckpoint = current.checkpoint
								).isCurved() &&
								vector.contains(currentCheckpoint)) {
					int roll = RollTables.rollD20Plus1();
					current.logMoveA(roll);
					int fired = 0;
					if (this.tier == 0) {
						if (roll == 1 || roll == 2) {
							current.countRest();
							fired = 1;
						}
					} else if (roll <= 1) {
						current.countRest();
						fired = 1;
					}
					if (fired != 0) {
						if (this.session != null &&
								this.session.role == 0) {
							String text = other.name +
									"::" + player.name;
							RaceEvent label = new RaceEvent(this.tickCount, 1, text);
							((RaceClient)this.frame).sendEvent(label);
						}
						current.takeHitC();
						if (current.halted) {
							++haltedCount;
							haltedNames.
							addElement(other.name);
							placeUnit(current);
						} else {
							++unhaltedCount;
							unhaltedNames.
							addElement(other.name);
							addSelection(current.checkpoint);
						}
					} else {
						++unhaltedCount;
						unhaltedNames.addElement(other.name);
					}
				}
			}
		}
		// The moving car takes one automatic hit per contact that halted, while it is still
		// running; each contact sends event 1 as "mover::victim".
		for (int i = 0; i < haltedCount; ++i) {
			if (!car.halted) {
				if (this.session != null && this.session.role == 0) {
					String s1 = (String)haltedNames.
							elementAt(i);
					String s2 = player.name +
							"::" + s1;
					RaceEvent label = new RaceEvent(this.tickCount, 1, s2);
					((RaceClient)this.frame).sendEvent(label);
				}
				car.takeHitC();
				addSelection(car.checkpoint);
			}
		}
		// A still-running mover then rolls once per unhalted contact with the same odds. Example:
		// one halted contact and one that did not fire give one automatic hit and one roll. A
		// mover halted here is placed later by finishMove.
		if (!car.halted) {
			for (int i = 0; i < unhaltedCount; ++i) {
				int roll = RollTables.rollD20Plus1();
				car.logMoveA(roll);
				int fired = 0;
				if (this.tier == 0) {
					if (roll == 1 || roll == 2) {
						fired = 1;
						car.countRest();
					}
				} else if (roll <= 1) {
					fired = 1;
					car.countRest();
				}
				if (fired != 0) {
					if (this.session != null && this.session.role == 0) {
						String s1 = (String)unhaltedNames.
								elementAt(i);
						String s2 = player.name +
								"::" + s1;
						RaceEvent label = new RaceEvent(this.tickCount, 1, s2);
						((RaceClient)this.frame).sendEvent(label);
					}
					car.takeHitC();
					addSelection(car.checkpoint);
				}
			}
		}
	}

	/**
	 * Returns at once while frozen. Mode 0 stops and restarts the current car's timer. Mode 1
	 * stops the current car and picks the next: the active car with the highest checkpoint
	 * siblingId not above currentDepth, then the higher targetSlot, then the earlier
	 * moveStartTime. Cars that are flagged wait until lapNumber reaches tickCount.
	 */
	public final void advanceTurn()
	{
		if (this.frozen == 1) {
			return;
		}
		if (mode == 0) {
			long now = System.currentTimeMillis();
			if (this.selectedCell != -1) {
				Player player;
				(player = (Player)this.cells.
						elementAt(this.selectedCell)).stopSlot
				(now, this.selectedIndex);
				selectCell(this.selectedCell, this.selectedIndex);
			}
		} else if (mode == 1) {
			long now = System.currentTimeMillis();
			int savedCell = this.selectedCell;
			int savedIndex = this.selectedIndex;
			if (this.selectedCell != -1) {
				updateCell((Player)this.cells
						.elementAt(this.selectedCell), now,
						this.selectedIndex);
				this.selectedCell = -1;
			}
			int bestA = -1;
			int bestB = -1;
			int bestC = -1;
			int bestDepth = -1;
			int cellA = -1;
			int cellB = -1;
			int bestPriority = -1;

			// limit starts 10 seconds ahead so the first tied candidate beats it, and after each
			// pick it becomes that car's start time.
			long limit = now + 10000L;
			for (int i = 0; i < this.cells.size(); ++i) {
				Player player = (Player)this.cells
						.elementAt(i);
				for (int j = 0; j < player.slotCount; ++j) {
					Car slotCar;
					Bone checkpoint;
					int depth = (
							checkpoint = (
									slotCar = player.getSlot(j)
									).checkpoint
							).siblingId;
					long moveStart = slotCar.moveStartTime;
					// The car that just moved, on a checkpoint of kind 3 or more one level below
					// currentDepth, is kept only as a fallback used when no other car qualifies.
					if (checkpoint.kind >= 3 && this.currentDepth == depth + 1 &&
							savedCell == i && savedIndex == j) {
						bestA = depth;
						bestB = i;
						bestC = j;
					} else if (!slotCar.finished && !slotCar.halted &&
							checkpoint != null && depth <= this.currentDepth &&
							(!slotCar.flagged || slotCar.lapNumber <= this.tickCount)) {
						int prio = slotCar.targetSlot;
						if (depth > bestDepth ||
								(depth == bestDepth &&
										(prio > bestPriority ||
												(prio == bestPriority && moveStart < limit)))) {
							limit = moveStart;
							bestDepth = depth;
							cellA = i;
							cellB = j;
							bestPriority = prio;
						}
					}
				}
			}
			if (bestDepth == -1 && bestA != -1) {
				bestDepth = bestA;
				cellA = bestB;
				cellB = bestC;
			}
			// With no candidate, currentDepth is raised to baseDepth + 1 and the search repeats
			// once; if it was already there, only a log line is written.
			if (bestDepth == -1) {
				if (this.currentDepth != this.baseDepth + 1) {
					this.currentDepth = this.baseDepth + 1;
					advanceTurn();
				} else {
					Log.logOut("CNP f");
				}
			} else {
				boolean selected = selectCell(cellA, cellB);
				this.currentDepth = bestDepth;
				if (this.currentDepth < 0) {
					this.currentDepth = this.baseDepth;
				}
				// When selectCell reports the car could not start, the ceiling drops by one,
				// wrapping to baseDepth below 0, and the search repeats.
				if (!selected) {
					--this.currentDepth;
					if (this.currentDepth < 0) {
						this.currentDepth = this.baseDepth;
					}
					advanceTurn();
				}
				markAllDirty();
			}
		}
		Player player;
		Car car;
		// In play style 1, a selected car that passed its sector gets its stop handled at once.
		if (playStyle == 1 && this.selectedCell != -1 &&
				(car = (player = (Player)this.cells
						.elementAt(this.selectedCell)).getSlot(this.selectedIndex)).sectorPassed) {
			handleUnitClick(car);
		}
		this.tickDone = true;
	}

	/**
	 * A null player is ignored.
	 */
	public final void updateCell(Player player, long now, int index) {
		if (player != null)
			player.stopSlot(now, index);
	}

	public final void placeUnit(Car car) {
		// A halted car goes into reserveUnits, sorted by signature descending and then by earlier
		// moveStartTime. It takes arrivalPlace = unit count, which is the last column of its
		// pointsTable row. A finishing car is appended to frontUnits and gets its 1-based
		// finishing place.
		if (car.halted) {
			updateUnitLevel(car);
			int inserted = 0;
			for (int i = 0; i < this.reserveUnits.size(); ++i) {
				Car other = (Car)this.reserveUnits
						.elementAt(i);
				if (car.signature > other.signature ||
						(car.signature == other.signature &&
								car.moveStartTime < other.moveStartTime)) {
					this.reserveUnits.insertElementAt(car, i);
					inserted = 1;
					break;
				}
			}
			if (inserted == 0) {
				this.reserveUnits.addElement(car);
			}
			addHighlight(car.checkpoint);
			car.arrivalPlace = this.allUnits.size();
		} else {
			this.frontUnits.addElement(car);
			car.arrivalPlace = this.frontUnits.size();
		}
		// The row is unit count - 1. With 4 units, the second finisher gets pointsTable[3][1] = 28
		// and a halted car gets pointsTable[3][4] = -22. Rows hold count + 1 entries, so at most
		// 10 units are supported.
		int last = this.allUnits.size() - 1;
		// With a single unit, the halted branch is skipped, and column arrivalPlace - 1 = 0 of the
		// row {0, 0} gives 0 points either way.
		if (car.halted && this.allUnits.size() > 1) {
			car.points = pointsTable[last][car.arrivalPlace];
		} else {
			car.points = pointsTable[last][car.arrivalPlace - 1];
		}
		// A car whose gridPlace is 0 adds poleBonusTable[count - 1]; for example, 12 with 4
		// units.
		if (RaceClient.instance.raceMode != 0 && car.gridPlace == 0) {
			car.points += poleBonusTable[last];
		}
		// Only the host in mode 1 sends. A halted car's event type follows stopReason: 2 gives 3,
		// 3 gives 4, 4 gives 14, and anything else gives 2; a finish sends 5. The car's lapNumber
		// serves as the event tick.
		if (mode == 1) {
			Player player = getCell(car.carIndex);
			if (this.session != null && this.session.role == 0) {
				String text = player.name + "::" + car.points;
				if (car.halted) {
					int type = 2;
					if (car.stopReason == 2) {
						type = 3;
					} else if (car.stopReason == 3) {
						type = 4;
					} else if (car.stopReason == 4) {
						type = 14;
					}
					RaceEvent label = new RaceEvent(car.lapNumber, type, text);
					((RaceClient)this.frame).sendEvent(label);
					return;
				}
				RaceEvent label = new RaceEvent(car.lapNumber, 5, text);
				((RaceClient)this.frame).sendEvent(label);
			}
		}
	}

	/**
	 * Stores the selection even when cell is -1. startSlot's code decides: 1 searches moves with
	 * sector 1 and position 4 and sends event 6; 2 returns false and sends event 7, which makes
	 * advanceTurn lower its depth; 3 searches with the car's remaining value; any other code only
	 * selects.
	 */
	public final boolean selectCell(int cell, int index) {
		boolean result = true;
		long now = System.currentTimeMillis();
		this.selectedCell = cell;
		this.selectedIndex = index;
		if (this.selectedCell != -1) {
			Player player;
			int started = (player = (Player)this.
					cells.elementAt(this.selectedCell)).startSlot
					(now, index);
			Car car = player.getSlot(index);
			// A car with a later lapNumber moves the tick forward and records rank changes first.
			if (mode == 1 && car.lapNumber > this.tickCount) {
				recordTick(car.lapNumber);
			}
			if (started == 1) {
				commitMove(1, 4, cell, index, false);
				if (this.session != null && this.session.role == 0) {
					String name = player.name;
					RaceEvent label = new RaceEvent(this.tickCount, 6, name);
					((RaceClient)this.frame).sendEvent(label);
				}
			} else if (started == 2) {
				result = false;
				if (this.session != null && this.session.role == 0) {
					String name = player.name;
					RaceEvent label = new RaceEvent(this.tickCount, 7, name);
					((RaceClient)this.frame).sendEvent(label);
				}
			} else if (started == 3) {
				commitMove(1, car.remaining, cell, index, false);
			}
		}
		return result;
	}

	/**
	 * Wire order: int currentDepth; bytes for selection, speedLevel, level, mode, frozen, tier,
	 * phase and player count; each player's save; then front and reserve counts with (carIndex,
	 * slotIndex) byte pairs; then short counts with int ownIds for selected and marked nodes.
	 * readState must read the same order. Byte fields carry -1 through readByte's sign, but values
	 * above 127 do not fit.
	 */
	public final boolean writeState(NetworkStreams primary,
			NetworkStreams secondary) {
		int size;
		try {
			primary.output.writeInt(this.currentDepth);
			primary.output.writeByte(this.selectedCell);
			primary.output.writeByte(this.selectedIndex);
			primary.output.writeByte(this.speedLevel);
			primary.output.writeByte(level);
			primary.output.writeByte(mode);
			primary.output.writeByte(this.frozen);
			primary.output.writeByte(this.tier);
			primary.output.writeByte(this.phase);
			size = this.cells.size();
			primary.output.writeByte(size);
		} catch (Exception e) {
			Log.logOut("wSD f");
			return false;
		}
		// Players beyond maxSyncPlayers go to the secondary stream, and secondary.ready tells
		// whether it carries data.
		if (size > NetworkSession.maxSyncPlayers) {
			secondary.ready = true;
			for (int i = 0; i < NetworkSession.maxSyncPlayers; ++i) {
				Player player;
				if (!(player = (Player)this
						.cells.elementAt(i)).save(primary.output)) {
					return false;
				}
			}
			for (int i = NetworkSession.maxSyncPlayers; i < size; ++i) {
				Player player;
				if (!(player = (Player)this
						.cells.elementAt(i))
						.save(secondary.output)) {
					return false;
				}
			}
		} else {
			secondary.ready = false;
			for (int i = 0; i < size; ++i) {
				Player player;
				if (!(player = (Player)this
						.cells.elementAt(i)).save(primary.output)) {
					return false;
				}
			}
		}
		// Any stream error after the players returns false, so the stream may already hold a
		// partial state.
		try {
			primary.output.writeByte(this.frontUnits.size());
			for (int i = 0; i < this.frontUnits.size(); ++i) {
				Car car = (Car)this.frontUnits.
						elementAt(i);
				primary.output.writeByte(car.carIndex);
				primary.output.writeByte(car.slotIndex);
			}
			primary.output.writeByte(this.reserveUnits.size());
			for (int i = 0; i < this.reserveUnits.size(); ++i) {
				Car car = (Car)this.reserveUnits.
						elementAt(i);
				primary.output.writeByte(car.carIndex);
				primary.output.writeByte(car.slotIndex);
			}
			primary.output.writeShort(this.selectedNodes.size());
			for (int i = 0; i < this.selectedNodes.size(); ++i) {
				Bone node = (Bone)this.selectedNodes
						.elementAt(i);
				primary.output.writeInt(node.ownId);
			}
			primary.output.writeShort(this.markedNodes.size());
			for (int i = 0; i < this.markedNodes.size(); ++i) {
				Bone node = (Bone)this.markedNodes
						.elementAt(i);
				primary.output.writeInt(node.ownId);
			}
			return true;
		} catch (Exception e) {
			Log.logOut("wSD f");
			return false;
		}
	}

	/**
	 * Mirrors writeState. Player loads continue after a failure, and the first failure makes the
	 * final result false. Cells must already exist for every index the stream names, since players
	 * are loaded into the current list.
	 */
	public final boolean readState(NetworkStreams primary,
			NetworkStreams secondary) {
		boolean ok = true;
		byte playerCount;
		try {
			this.currentDepth = primary.input.readInt();
			this.selectedCell = primary.input.readByte();
			this.selectedIndex = primary.input.readByte();
			this.speedLevel = primary.input.readByte();
			level = primary.input.readByte();
			mode = primary.input.readByte();
			this.frozen = primary.input.readByte();
			this.tier = primary.input.readByte();
			this.phase = primary.input.readByte();
			playerCount = primary.input.readByte();
		} catch (Exception e) {
			Log.logOut("rSD f");
			return false;
		}
		if (playerCount > NetworkSession.maxSyncPlayers) {
			for (int i = 0; i < NetworkSession.maxSyncPlayers; ++i) {
				Player player = (Player)this.cells.
						elementAt(i);
				boolean res = player.load(primary.input);
				if (ok) {
					ok = res;
				}
			}
			for (int i = NetworkSession.maxSyncPlayers; i < playerCount; ++i) {
				Player player = (Player)this.cells.
						elementAt(i);
				boolean res = player.load(secondary.input);
				if (ok) {
					ok = res;
				}
			}
		} else {
			for (int i = 0; i < playerCount; ++i) {
				Player player = (Player)this.cells.
						elementAt(i);
				boolean res = player.load(primary.input);
				if (ok) {
					ok = res;
				}
			}
		}
		try {
			int oldCell = -1;
			int oldIndex = 0;
			if (this.heldUnit != null) {
				oldCell = this.heldUnit.carIndex;
				oldIndex = this.heldUnit.slotIndex;
			}
			// Units are collected again from the loaded cells, and the held car is looked up by
			// its old cell and slot.
			collectUnits();
			if (this.heldUnit != null) {
				this.heldUnit = getUnit(oldCell, oldIndex);
			}
			this.frontUnits.removeAllElements();
			byte frontCount = primary.input.readByte();
			for (int i = 0; i < frontCount; ++i) {
				Car car = getUnit(
						primary.input.readByte(), primary.input.readByte());
				this.frontUnits.addElement(car);
			}
			this.reserveUnits.removeAllElements();
			byte reserveCount = primary.input.readByte();
			for (int i = 0; i < reserveCount; ++i) {
				Car car = getUnit(
						primary.input.readByte(), primary.input.readByte());
				this.reserveUnits.addElement(car);
			}
			// The received node ids pass through addSelection and addHighlight, so they take
			// effect only when the received mode is 1.
			clearSelections();
			short selectedCount = primary.input.readShort();
			for (int i = 0; i < selectedCount; ++i) {
				int ownId = primary.input.readInt();
				addSelection((Bone)this.nodes.elementAt(ownId));
			}
			short markedCount = primary.input.readShort();
			for (int i = 0; i < markedCount; ++i) {
				int ownId = primary.input.readInt();
				addHighlight((Bone)this.nodes.elementAt(ownId));
			}
		} catch (Exception e) {
			Log.logOut("wSD f");
			return false;
		}
		Car current;
		// For the local player's car, a paused state opens or raises the hint dialog and an
		// unpaused one closes it; a passed sector is handled at once. A moving car forces a fresh
		// move search, which bypasses drawState.
		if (this.selectedCell != -1 &&
				this.selectedIndex != -1 && (current = getUnit(this.selectedCell, this.selectedIndex)) != null) {
			if (this.selectedCell == this.activeCell) {
				if (current.paused) {
					if (this.hintDialog == null) {
						this.hintDialog = new AspirationDialog(this.frame, this, this.activeCell);
					}
					this.hintDialog.show();
					this.hintDialog.toFront();
				} else if (this.hintDialog != null) {
					this.hintDialog.dispose();
					this.hintDialog = null;
				}
				if (current.sectorPassed) {
					handleUnitClick(current);
				}
			}
			if (current.moving) {
				commitUnit(current, true);
			}
		}
		markAllDirty();
		return ok;
	}

	/**
	 * Each car's round state is reset and both node lists are cleared.
	 */
	public final void endRound() {
		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car car;
			(car = (Car)this.allUnits.
					elementAt(i)).resetRound();
		}
		clearSelections();
	}

	/**
	 * Clears players, units, options and round state but keeps the loaded nodes; currentDepth goes
	 * back to maxLevel and phase to -1.
	 */
	private void resetGame() {
		this.phase = -1;
		this.selectedCell = -1;
		this.selectedIndex = -1;
		this.currentDepth = this.maxLevel;
		this.frozen = 0;
		this.timerTask = null;
		this.candidates.removeAllElements();
		this.allUnits.removeAllElements();
		this.prevCounts = null;
		this.countsStored = false;
		this.tickCount = -1;
		this.cells.removeAllElements();
		this.frontUnits.removeAllElements();
		this.reserveUnits.removeAllElements();
		clearSelections();
		markAllDirty();
	}

	/**
	 * The new AiDriver is built from the old player and linked to the session. If its slot-0 car
	 * already passed its sector, the AI decides at once; applyCellChange acts only if that cell is
	 * the selected one, and z is true when the decision uses neither points nor fuel.
	 */
	public final void replaceWithAi(int index) {
		Player player;
		if ((player = getCell(index)) != null) {
			AiDriver ai;
			(ai = new AiDriver(player.name, player, this)).link = this.session;
			this.cells.setElementAt(ai, index);
			Car car;
			if ((car = ai.getSlot(0)).sectorPassed) {
				Bonus bonus = ai.computeSituation(car);
				boolean z = false;
				if (bonus.usedPoints == 0 && bonus.fuelPoints == 0) {
					z = true;
				}
				applyCellChange(car.carIndex, bonus,
						z);
			}
		}
		markAllDirty();
	}

	public final void removeCell(int index) {
		// An index equal to the size passes this check, but getCell returns null, so only the
		// dirty flags change.
		if (index >= 0 && index <= this.cells.size()) {
			Player player;
			if ((player = getCell(index)) != null) {
				RemotePlayer copy;
				(copy = new RemotePlayer(player.name,
						player, this)).link = null;
				this.cells.setElementAt(copy, index);
			}
			markAllDirty();
			return;
		}
	}

	/**
	 * Only the first player with the name is replaced, by an unlinked RemotePlayer.
	 */
	public final void replaceCellNamed(String name) {
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player;
			if ((player = (Player)this.cells.
					elementAt(i)).name.compareTo(name) == 0) {
				RemotePlayer copy;
				(copy = new RemotePlayer(name, player,
						this)).link = null;
				this.cells.setElementAt(copy, i);
				break;
			}
		}
		markAllDirty();
	}

	/**
	 * The first player with the name becomes a session-linked HumanPlayer and the local active
	 * cell.
	 */
	public final void selectNamedCell(String name) {
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player;
			if ((player = (Player)this.cells.
					elementAt(i)).name.compareTo(name) == 0) {
				HumanPlayer human;
				(human = new HumanPlayer(name, player,
						this)).link = this.session;
				this.cells.setElementAt(human, i);
				this.activeCell = i;
				break;
			}
		}
		markAllDirty();
	}

	/**
	 * Walks all 10 session slots. The local slot becomes a human, state 1 becomes an AI on the
	 * host or a remote copy elsewhere, state 3 becomes a remote copy, and other states are
	 * skipped. Cell indexes therefore count only the created players: slots 0 (local), 1 (state 0)
	 * and 2 (state 3) give cells 0 and 1, with activeCell 0.
	 */
	public final void initSessionCells(NetworkSession session) {
		this.session = session;
		resetGame();
		int localSlot = session.localSlot;
		int count = 0;
		this.activeCell = -1;
		for (int k = 0; k < 10; ++k) {
			Connection entry = session.players[k];
			if (k == localSlot) {
				this.activeCell = count;
				HumanPlayer human = new HumanPlayer(
						entry.label, entry.carName, count++);
				human.link = session;
				this.cells.addElement(human);
			} else {
				switch (entry.state) {
				case 1:
					// Kind 1 runs as an AiDriver only on the host (role 0); elsewhere it is a
					// mirrored RemotePlayer.
					if (session.role == 0) {
						AiDriver ai;
						(ai = new AiDriver(entry.label,
								entry.carName, count++, this)).link =
										session;
						this.cells.addElement(ai);
						break;
					}
					RemotePlayer copy = new RemotePlayer(entry.label,
							entry.carName, count++);
					this.cells.addElement(copy);
					break;

				case 3:
					RemotePlayer copy1 = new RemotePlayer(
							entry.label, entry.carName, count++);
					this.cells.addElement(copy1);
					break;
				}
			}
		}
		rebuildCellList();
	}

	/**
	 * Humans take the first indexes and bots follow; either array may be null. Without a session
	 * no events are sent.
	 */
	public final void initCells(PersistentPair[] humans, PersistentPair[] bots)
	{
		this.session = null;
		resetGame();
		int count = 0;
		if (humans != null) {
			for (int i = 0; i < humans.length; ++i) {
				HumanPlayer human = new HumanPlayer(humans[i].first,
						humans[i].second, count++);
				this.cells.addElement(human);
			}
		}
		if (bots != null) {
			for (int i = 0; i < bots.length; ++i) {
				AiDriver ai = new AiDriver(bots[i].first,
						bots[i].second, count++, this);
				this.cells.addElement(ai);
			}
		}
		rebuildCellList();
		this.activeCell = 0;
	}

	/**
	 * prevCounts is sized to the new unit count, and countsStored goes false so the next
	 * recordTick only takes a snapshot.
	 */
	private void rebuildCellList() {
		collectUnits();
		assignUnitRanks();
		if (this.prevCounts != null) {
			this.prevCounts = null;
		}
		this.prevCounts = new int[this.allUnits.size()];
		this.countsStored = false;
	}

	/**
	 * allUnits is replaced by a new Vector, not refilled, so a reference to the old list keeps the
	 * old cars.
	 */
	private void collectUnits() {
		Vector vector = new Vector();
		for (int i = 0; i < this.cells.size(); ++i) {
			Player player = (Player)this.cells
					.elementAt(i);
			for (int j = 0; j < player.slotCount; ++j) {
				vector.addElement(player.getSlot(j));
			}
		}
		this.allUnits = vector;
	}

	/**
	 * Keeps nodes with a startId, insertion-sorts them by startId ascending with equal ids in list
	 * order, and trims the result to count entries.
	 */
	private Vector selectTopNodes(int count) {
		Vector vector = new Vector();
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			if ((node = (Bone)this.nodes.
					elementAt(i)).startId != -1)
				vector.addElement(node);
		}
		Vector sorted = new Vector();
		for (int i = 0; i < vector.size(); ++i) {
			Bone node;
			if ((node = (Bone)vector.elementAt(i))
					.startId != -1) {
				int inserted = 0;
				for (int j = 0; j < sorted.size(); ++j) {
					Bone other = (Bone)sorted.
							elementAt(j);
					if (node.startId < other.startId) {
						sorted.insertElementAt(node, j);
						inserted = 1;
						break;
					}
				}
				if (inserted == 0) {
					sorted.addElement(node);
				}
			}
		}
		for (int i = sorted.size() - 1; i >= count; --i) {
			sorted.remove(i);
		}
		return sorted;
	}

	/**
	 * Each car gets a start node drawn with RaceClient.nextRandom from the lowest-startId nodes,
	 * one per car; a used node is removed, so no two cars share one, and there must be enough
	 * start nodes. gridPlace copies the startId, and startId 0 sets penalty to 1. sortedUnits ends
	 * in gridPlace order after ranks are assigned.
	 */
	public final void assignNodesToUnits() {
		int cellCount = this.cells.size();
		Vector tops = selectTopNodes(this.allUnits.size());
		for (int i = 0; i < cellCount; ++i) {
			Player player = (Player)this.cells.
					elementAt(i);
			for (int j = 0; j < player.slotCount; ++j) {
				Car car = player.getSlot(j);
				int pick = RaceClient.nextRandom(tops.size());
				Bone node = (Bone)tops.elementAt(pick);
				car.setCheckpoint(node);
				updateUnitLevel(car);
				car.gridPlace = node.startId;
				if (node.startId == 0) {
					car.penalty = 1;
				}
				tops.remove(pick);
			}
		}
		assignUnitRanks();
		Vector sorted = new Vector();
		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car car = (Car)this.allUnits.
					elementAt(i);
			int inserted = 0;
			for (int j = 0; j < sorted.size(); ++j) {
				Car other = (Car)sorted.elementAt(j);
				if (car.gridPlace < other.gridPlace) {
					sorted.insertElementAt(car, j);
					inserted = 1;
					break;
				}
			}
			if (inserted == 0) {
				sorted.addElement(car);
			}
		}
		this.sortedUnits.removeAllElements();
		this.sortedUnits.addAll(sorted);
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public final Player getCell(int index)
	{
		if (index >= 0 && index < this.cells.size()) {
			return (Player)this.cells.elementAt(index);
		}
		return null;
	}

	/**
	 * Only the cell is range-checked here; the slot goes to getSlot unchecked.
	 */
	public final Car getUnit(int cell, int index) {
		if (cell >= 0 && cell < this.cells.size()) {
			Player player;
			return (player = (Player)this.cells.
					elementAt(cell)).getSlot(index);
		}
		return null;
	}

	public final Player getSelectedCell() {
		if (this.selectedCell >= 0 &&
				this.selectedCell < this.cells.size()) {
			return (Player)this.cells.
					elementAt(this.selectedCell);
		}
		return null;
	}

	public final Car getSelectedUnit() {
		if (this.selectedCell == -1 ||
				this.selectedIndex == -1) {
			return null;
		}
		Player player;
		return (player = (Player)this.
				cells.elementAt(this.selectedCell)).getSlot(this.selectedIndex);
	}

	/**
	 * A negative index gives null; an index past the end throws from elementAt.
	 */
	public final Car getSortedUnit(int index) {
		if (index < 0) {
			return null;
		}
		return (Car)this.sortedUnits.elementAt(index);
	}

	/**
	 * A car may take a new sector only if no car ahead of it in sortedUnits already holds it;
	 * otherwise false. The last car behind it that holds the sector takes the old one instead, and
	 * its pitCount resets unless its owner is an AI. Example: with sortedUnits A(1), B(2), C(3), B
	 * asking for 3 makes C take 2 and returns true, while B asking for 1 returns false.
	 */
	public final boolean reorderUnit(Player player, int index, int newSector)
	{
		if (player == null) {
			return false;
		}
		Car car;
		if ((car = player.getSlot(index)) == null) {
			return false;
		}
		int oldSector;
		if ((oldSector = car.sectorId) == newSector) {
			return true;
		}
		int size = this.sortedUnits.size();
		for (int k = 0; k < size; ++k) {
			Car other;
			if ((other = (Car)this.sortedUnits.
					elementAt(k)) == car) {
				break;
			}
			if (other.sectorId == newSector) {
				return false;
			}
		}
		for (int k = size - 1; k >= 0; --k) {
			Car trailing;
			if ((trailing = (Car)this.sortedUnits.
					elementAt(k)) != null &&
					trailing == car) {
				break;
			}
			if (trailing.sectorId == newSector) {
				trailing.sectorId = oldSector;
				Player owner;
				if ((owner = getCell(trailing.carIndex))
						!= null && owner.selected != 1) {
					trailing.pitCount = 0;
				}
				break;
			}
		}
		return true;
	}

	public final void updateCellUnit(int cell, int index, int sector) {
		Player player;
		if ((player = getCell(cell)) == null) {
			return;
		}
		// The car's sector is set only after the order check succeeds.
		if (reorderUnit(player, index, sector))
			player.setSlotSector(index, sector);
	}

	public final void setCellValue(int cell, int index,
			TimingRecord record) {
		Player player;
		if ((player = getCell(cell)) == null) {
			return;
		}
		player.setSlotData(index, record);
	}

	/**
	 * False when the cell does not exist; otherwise addCard's result.
	 */
	public final boolean setCellParams(int cell, int index,
			Bonus bonus) {
		Player player;
		if ((player = getCell(cell)) == null) {
			return false;
		}
		return player.addCard(index, bonus);
	}

	/**
	 * Acts only for the selected cell, its selected car, and a checkpoint whose kind equals the
	 * car's sectorId. The host sends event 0 as "name::1" when z is false, and as "name::0::0" or
	 * "name::0::1" when z is true and the card moved the car or did not. A move triggers a new
	 * search; otherwise the turn passes.
	 */
	public final boolean applyCellChange(int cell, Bonus bonus,
			boolean z) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		Car car;
		if ((car = player.getSlot(this.selectedIndex)) == null) {
			return false;
		}
		Bone checkpoint;
		if ((checkpoint = car.checkpoint) == null) {
			return false;
		}
		if (checkpoint.kind != car.sectorId) {
			return false;
		}
		boolean moved = player.addCard(this.selectedIndex, bonus, z);
		if (this.session != null &&
				this.session.role == 0) {
			String name = player.name;
			String text;
			if (z) {
				String s2 = name + "::0";
				if (moved)
					text = s2 + "::0";
				else
					text = s2 + "::1";
			} else {
				text = name + "::1";
			}
			RaceEvent label = new RaceEvent(this.tickCount, 0, text);
			((RaceClient)this.frame).sendEvent(label);
		}
		if (moved) {
			commitMove(car.targetSlot, car.remaining, cell,
					this.selectedIndex, false);
		} else {
			advanceTurn();
		}
		return true;
	}

	/**
	 * When z is false, currentDepth drops by one first, so advanceTurn only looks at cars below
	 * the current depth.
	 */
	public final boolean stepSelectedCell(int cell, int value,
			boolean z) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		player.placeCard(this.selectedIndex, value, z);
		if (!z) {
			--this.currentDepth;
		}
		advanceTurn();
		return true;
	}

	/**
	 * advanceTurn runs even when finishMove ended the race, but frozen is then 1, so it returns at
	 * once.
	 */
	public final boolean acceptSelection(int cell) {
		if (cell != this.selectedCell) {
			return false;
		}
		if (this.hintDialog != null) {
			this.hintDialog.dispose();
			this.hintDialog = null;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		Car car;
		if ((car = player.getSlot(this.selectedIndex)) == null) {
			return false;
		}
		player.closeSlot(this.selectedIndex);
		relocateDependents(car);
		finishMove(player, car);
		advanceTurn();
		return true;
	}

	/**
	 * The checkpoint is selected when the requested value is more than 3 below targetSlot; for
	 * example, targetSlot 6 and value 2 gives a difference of 4. The search uses value as the
	 * sector and rollAt's result as the position, with -1 meaning the current selection.
	 */
	public final boolean splitSelected(int cell, int value) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		Car car;
		if ((car = player.getSlot(this.selectedIndex)) == null) {
			return false;
		}
		GameResources.playSound(GameResources.DICEROLL_SND);
		int diff;
		if ((diff = car.targetSlot - value) > 3) {
			addSelection(car.checkpoint);
		}
		commitMove(value,
				player.rollAt(this.selectedIndex, value), -1, -1, false);
		return true;
	}

	/**
	 * Position -1 makes collectTargets search the whole rangeTable span for value.
	 */
	public final boolean dropSelected(int cell, int value) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		player.releaseSlot(this.selectedIndex, value);
		commitMove(value, -1, -1, -1, false);
		return true;
	}

	public final void setCellPosition(int cell, int index,
			int position) {
		Player player;
		if ((player = getCell(cell)) == null) {
			return;
		}
		player.setSlotState(index, position);
	}

	public final void setCellCounter(int cell, int index, int value) {
		Player player;
		if ((player = getCell(cell)) == null) {
			return;
		}
		player.setSlotLevel(index, value);
	}

	public final boolean moveSelected(int cell, int value) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		player.setValue(this.selectedIndex, value);
		Car car;
		if ((car = player.getSlot(this.selectedIndex)) == null) {
			return false;
		}
		commitMove(car.targetSlot, car.remaining,
				this.selectedCell, this.selectedIndex, false);
		return true;
	}

	public final boolean raiseSelected(int cell, int value) {
		if (cell != this.selectedCell) {
			return false;
		}
		Player player;
		if ((player = getSelectedCell()) == null) {
			return false;
		}
		// A rejected flag stops here without a new search.
		if (!player.setFlag(this.selectedIndex, value)) {
			return false;
		}
		Car car;
		if ((car = player.getSlot(this.selectedIndex)) == null) {
			return false;
		}
		commitMove(car.targetSlot, car.remaining,
				this.selectedCell, this.selectedIndex, false);
		return true;
	}

	/**
	 * Applies a chosen option to the selected car. Event 9 uses leadPlayer from the last
	 * canSlipstream call. A car that is not moving, or a rejected moveTo, returns false.
	 */
	public final boolean applyCandidate(int cell,
			MoveOption candidate) {
		if (cell == this.selectedCell && candidate != null) {
			Player player;
			if ((player = getSelectedCell()) == null) {
				return false;
			}
			Car car;
			if ((car = player.getSlot(this.selectedIndex)) == null) {
				return false;
			}
			if (this.hintDialog != null) {
				this.hintDialog.dispose();
				this.hintDialog = null;
			}
			if (this.leadPlayer != null && car.paused &&
					this.session != null && this.session.role == 0) {
				String s1 = player.name
						+ "::" + this.leadPlayer.name;
				RaceEvent label = new RaceEvent(this.tickCount, 9, s1);
				((RaceClient)this.frame).sendEvent(label);
			}
			if (!car.moving) {
				return false;
			}
			Bone checkpoint = car.checkpoint;
			int flag = 0;
			int targetSlot = car.targetSlot;
			int remaining = car.remaining;
			// These pairs equal the top of rangeTable rows 5 and 6 (20 and 30), so the roll events
			// follow only moves made at those values.
			if (targetSlot == 5 && remaining == 20 ||
					targetSlot == 6 && remaining == 30) {
				flag = 1;
			}
			boolean moved;
			if (!
					(moved =
							player.moveTo(this.selectedIndex, candidate))) {
				return false;
			}
			GameResources.playSound(GameResources.PLAY_SND);
			Bone checkpointAfter = car.checkpoint;
			// pendingMoves is cleared first so addNodeOnce's touch counts start at zero; in mode 1
			// the walked path is also appended to the car.
			resetTargets(car.pendingMoves);

			if (expandPath(candidate,
					car.pendingMoves, checkpoint, checkpointAfter) != null &&
					mode == 1) {
				car.appendSequence(candidate.path);
			}

			resetTargets(this.candidates);
			if (car.depleted &&
					this.session != null && this.session.role == 0) {
				String name = player.name;
				RaceEvent label = new RaceEvent(this.tickCount, 12, name);
				((RaceClient)this.frame).sendEvent(label);
			}
			if (flag != 0) {
				triggerEvents(car);
			}
			boolean slipstream;
			// A car that can slipstream does not push its neighbours; it pauses and waits, and a human
			// owner gets the dialog.
			if (!(slipstream = canSlipstream(car))) {
				relocateDependents(car);
			}
			// When the race ends, the method returns before frozen is reset.
			if (finishMove(player, car)) {
				return true;
			}
			// A slipstreaming car pauses and gets a fresh search, and a human owner (selected 0)
			// gets the dialog; otherwise a passed sector is handled, or the turn passes.
			if (slipstream) {
				car.setPaused(true);
				commitMove(car.targetSlot, car.remaining,
						cell, this.selectedIndex, false);
				if (player.selected == 0) {
					this.hintDialog = new AspirationDialog(this.frame, this, cell);
					this.hintDialog.show();
				}
			} else if (car.sectorPassed) {
				handleUnitClick(car);
			} else {
				advanceTurn();
			}
			this.frozen = 0;
			markAllDirty();
			return true;
		}
		return false;
	}

	/**
	 * Updates the car's signature and all ranks. Finished or halted cars are placed in mode 1 and
	 * reported through onLapFinished in mode 0, where a finished car's timer also stops. The race
	 * ends when front plus reserve equals the unit count, which with no units holds at once;
	 * scores are totalled, places numbered, play frozen, a Playback started, mode set to 2 and the
	 * session left.
	 */
	public final boolean finishMove(Player player, Car car) {
		updateUnitLevel(car);
		assignUnitRanks();
		int size = this.allUnits.size();
		if (car.finished) {
			if (mode == 1) {
				placeUnit(car);
			} else if (mode == 0) {
				player.stopSlot(System.currentTimeMillis(),
						this.selectedIndex);
				((RaceClient)this.frame).onLapFinished(car);
			}
		} else if (car.halted) {
			if (mode == 1) {
				placeUnit(car);
			} else if (mode == 0) {
				((RaceClient)this.frame).onLapFinished(car);
			}
		}
		if (this.frontUnits.size() + this.reserveUnits.size() == size) {
			updateTotals();
			renumberUnits();
			this.frozen = 1;
			if (this.timerTask != null) {
				this.timerTask = null;
			}
			this.timerTask = new Playback(this);
			this.timerTask.play();
			mode = 2;
			((RaceClient)this.frame).leaveSession();
			return true;
		}
		return false;
	}

	/**
	 * Works only in mode 0: the car halts, is reported, and the turn passes.
	 */
	public final void completeUnit(Car car) {
		if (mode != 0) {
			return;
		}
		car.halt();
		((RaceClient)this.frame).onLapFinished(car);
		advanceTurn();
		this.frozen = 0;
		markAllDirty();
	}

	/**
	 * Cell or index -1 means the current selection. Nothing is searched while frozen, and a
	 * missing car makes collectTargets return; the result is true in every case.
	 */
	public final boolean commitMove(int sector, int value,
			int cell, int index, boolean z) {
		if (cell == -1) {
			cell = this.selectedCell;
		}
		if (index == -1) {
			index = this.selectedIndex;
		}
		Car car = getUnit(cell, index);
		if (this.frozen == 0) {
			collectTargets(this.candidates, sector, value,
					car, z);
			markStatsDirty();
		}
		return true;
	}

	public final boolean commitUnit(Car car, boolean z) {
		if (car == null) {
			return false;
		}
		if (this.frozen == 0) {
			collectTargets(this.candidates, car.targetSlot,
					car.remaining, car, z);
			markStatsDirty();
		}
		return true;
	}

	/**
	 * range is capped at 6. shift is adjustSecond - adjustFirst. Position -1 searches the
	 * rangeTable span; otherwise one step count. Example: range 3, position -1, adjustFirst 1 and
	 * adjustSecond 0 give shift -1 and steps 3 through 7.
	 */
	public final void collectTargets(Vector vector, int range, int position, Car car, boolean z)
	{
		if (range > 6) {
			range = 6;
		}
		if (car == null) {
			return;
		}
		int negFirst = 0 - car.adjustFirst;
		int shift = negFirst + car.adjustSecond;
		int start = position;
		int end = position;
		if (position == -1) {
			start = rangeTable[range][0];
			end = rangeTable[range][1];
		}
		// In stage 2 without attacking, tiers 1 and 2 with at most one sectorHit extend the span
		// by one, and three sectorHits move both ends down by one.
		if (car.stage == 2 && !car.attacking) {
			if ((this.tier == 1 || this.tier == 2) &&
					car.sectorHits <= 1) {
				++end;
			}
			if (car.sectorHits == 3) {
				--start;
				--end;
			}
		}
		// The search reruns only when a parameter differs from drawState or z forces it; a forced
		// run does not update drawState.
		if (car.checkpoint.ownId != this.drawState.ownId ||
				range != this.drawState.range ||
				shift != this.drawState.shift ||
				start + shift != this.drawState.from ||
				end + shift != this.drawState.to ||
				z) {
			resetTargets(vector);
			if (!z) {
				this.drawState.range = range;
				this.drawState.shift = shift;
				this.drawState.from = start;
				this.drawState.to = end;
				this.drawState.ownId = car.checkpoint.ownId;
			}
			// Each step count adds to the same vector, and touch counts and history are cleared
			// between steps while moveCount is kept.
			for (int s = start + shift; s <= end + shift; ++s) {
				vector = collectCellsFor(car, s, shift, vector);
				clearNodeCounters(false);
			}
			// For a moving car, options it cannot take are dropped only if takeable options reach
			// at least two different nodes; with one or none, everything is kept for display.
			if (car.moving) {
				int count = 0;
				int firstCell = -1;
				for (int k = 0; k < vector.size(); ++k) {
					MoveOption candidate;
					if ((candidate = (MoveOption)vector.elementAt(k)) != null &&
							car.canMove(candidate)) {
						if (count == 0) {
							firstCell = candidate.entry.ownId;
							++count;
						} else if (count == 1 &&
								candidate.entry.ownId != firstCell) {
							++count;
							break;
						}
					}
				}
				if (count > 1) {
					for (int k = vector.size() - 1; k >= 0; --k) {
						MoveOption candidate;
						if ((candidate = (MoveOption)vector.elementAt(k)) != null &&
								!car.canMove(candidate)) {
							vector.removeElementAt(k);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Also resets moveCount on every node, unlike the clear between step counts.
	 */
	private void resetTargets(Vector vector) {
		clearNodeCounters(true);
		vector.removeAllElements();
	}

	/**
	 * resetting stays true only while the counters are cleared.
	 */
	private void clearNodeCounters(boolean z) {
		this.resetting = true;
		for (int i = 0; i < this.nodes.size(); ++i) {
			Bone node;
			(node = (Bone)this.nodes.elementAt(i)).touchCount = 0;
			if (z) {
				node.moveCount = 0;
			}
			node.history.removeAllElements();
		}
		this.resetting = false;
	}

	/**
	 * Searches from the car's checkpoint for one step count. Other cars' checkpoints are flagged
	 * visible for the walk and cleared after. The start state depends on the checkpoint kind, and
	 * the path string starts with "S" so expandPath can skip its first element.
	 */
	public final Vector collectCellsFor(Car car, int pos,
			int shift, Vector vector) {
		setAllowances(true, car);
		Bone checkpoint;
		if ((checkpoint = car.checkpoint) == null) {
			return vector;
		}
		int order = checkpoint.order;
		int lane = 0;
		// One flag per order value, so node orders must be 0 to 3.
		boolean[] allowed = new boolean[] {
				false, false, false, false };
		int firstOffset = -1;
		int hops = pos;
		String path = "S";
		String pathIds = "";
		this.hasPriorityMatch = false;
		this.lastPriority = -1;
		this.priorityMode = true;
		// On kind 0 the node's own order starts allowed; on kind 1 routeAnchor is the starting
		// serial, and a zero routeCounter sets the budget to -1, otherwise it adds the tier bonus
		// to hops. Kind 3 or more, or a car outside its sector, turns priority mode off.
		if (checkpoint.kind == 0) {
			allowed[order] = true;
			if (car.routeCounter != 0) {
				firstOffset = car.routeAnchor;
			}
		} else if (checkpoint.kind == 1) {
			firstOffset = car.routeAnchor;
			if (car.routeCounter == 0) {
				lane = -1;
			} else {
				hops += getTierBonus(car);
			}
		} else if (checkpoint.kind >= 3 ||
				!car.inSector) {
			this.priorityMode = false;
		}
		this.resetting = true;

		MoveSearch entry = new MoveSearch(car, pos, vector);
		// If the start node itself is rejected, it is offered with the full step count as its
		// slot.
		if (!expandNode(entry, checkpoint, order, allowed,
				firstOffset, lane, hops, 0, 0, path, 0, pathIds, checkpoint)) {
			addCandidate(entry, checkpoint, pos, 0, firstOffset, 0, path, 0, pathIds);
		}
		this.resetting = false;
		setAllowances(false, null);
		return vector;
	}

	// recursive walk over the node graph, adding a move option wherever the walk stops
	private boolean expandNode(MoveSearch entry, Bone node, int order,
			boolean[] allowed, int serial, int budget, int hops, int extra,
			int startDepth, String path, int pathStep, String pathIds, Bone root) {
		// Occupied nodes are rejected, and so are kind-2 nodes while routeCounter is above 0. In
		// priority mode a node of the car's sector kind ends the branch with slot 0 and raises
		// lastPriority to its siblingId + 1.
		if (node.visible) {
			return false;
		}
		if (entry.driver.routeCounter > 0 && node.kind == 2) {
			return false;
		}
		if (this.priorityMode &&
				node.kind == entry.driver.sectorId) {
			this.hasPriorityMatch = true;
			this.lastPriority = node.siblingId + 1;
			addCandidate(entry, node, 0, budget, serial, startDepth, path, pathStep, pathIds);
		} else {
			if (node.kind >= 3 && node.kind !=
					entry.driver.sectorId) {
				return false;
			}
			// From a non-curved start, kind 2 is entered only when lapCount is from 1 to minLaps +
			// penaltyFlag - 1.
			if (node.kind == 2 && !root
					.isCurved() && (entry.driver.lapCount <= 0 ||
							entry.driver.lapCount >= Car.
							minLaps + this.penaltyFlag)) {
				return false;
			}
			// With hops left, a state already seen at this node (same hops, order, flags and
			// pathStep) ends the branch without a new option. A new state expands the children
			// with one hop less, and a node with no expanded child becomes an option whose slot is
			// the leftover hops plus extra.
			if (hops != 0) {
				int found = 0;
				for (int k = 0; k < node.history.size(); ++k) {
					StateSnapshot snapshot;
					if (node != null &&
							(snapshot = (StateSnapshot)node.history
									.elementAt(k)) != null &&
									snapshot.matches(hops, order,
											allowed, pathStep)) {
						found = 1;
						break;
					}
				}
				if (found == 0) {
					node.history.addElement(new StateSnapshot(hops, order, allowed, pathStep));

					int anyExpanded = 0;
					int hadVisible = 0;
					int foundPriority = 0;
					int priorityReset = 0;
					int visibleOrder = -1;
					int priorityOrder = -1;
					Bone priorityNode = null;
					int nodeOrder = node.order;
					int childOrder = order;
					int baseSerial = serial;
					int baseBudget = budget;
					int baseStep = pathStep;
					boolean[] allowed1 = {
							allowed[0], allowed[1],
							allowed[2], allowed[3]
					};

					// Entering a kind-0 node opens its own order; entering kind 1 closes all four.
					if (node.kind == 0) {
						allowed1[nodeOrder] = true;
					}
					else if (node.kind == 1) {
						allowed1[3] = false;
						allowed1[2] = false;
						allowed1[1] = false;
						allowed1[0] = false;
					}
					int size = node.parts.size();
					for (int i = 0; i < size; ++i) {
						int childHops = hops;
						int childBudget = baseBudget;
						int childStep = baseStep;
						int childSerial = baseSerial;
						int childDepth = startDepth;
						boolean[] allowed2 = {
								allowed1[0], allowed1[1],
								allowed1[2], allowed1[3]
						};
						Bone child = (Bone)node.parts
								.elementAt(i);
						String childPath = path + ":" + child.ownId;
						String childIds = pathIds;
						// Children are skipped when they are kind 2 past lastPriority after a
						// priority match, of the car's sector kind outside priority mode, or kind
						// 2 while the budget is above 0.
						if ((!this.hasPriorityMatch || child.kind !=
								2 || child.siblingId <= this.lastPriority) &&
								(this.priorityMode || child.kind != entry.driver.sectorId) &&
								(childBudget <= 0 || child.kind != 2)) {

							if (node.kind == 0) {
								// Under a kind-0 node, a visible child in the node's order closes
								// that order and opens the orders on the far side of it for later
								// siblings; a disabled child is skipped.
								if (child.order == nodeOrder && child.visible) {
									hadVisible = 1;
									allowed1[nodeOrder] = false;
									visibleOrder = nodeOrder;
									continue;
								}
								else if (!child.enabled) {
									continue;
								}
								if (child.order == nodeOrder && child.dirty) {
									foundPriority = 1;
									priorityOrder = nodeOrder;
									priorityNode = child;
								}
								if (hadVisible != 0) {
									if (child.order > visibleOrder) {
										for (int q = 0; q < visibleOrder; ++q) {
											allowed2[q] = true;
										}
									} else {
										for (int q = visibleOrder + 1; q < 4; ++q) {
											allowed2[q] = true;
										}
									}
								}
								else if (foundPriority != 0 && child.order != priorityOrder) {
									allowed2[priorityOrder] = false;
									if (child.order > priorityOrder) {
										for (int q = 0; q < priorityOrder; ++q) {
											allowed2[q] = true;
										}
									} else {
										for (int q = priorityOrder + 1; q < 4; ++q) {
											allowed2[q] = true;
										}
									}
									priorityReset = 1;
									priorityNode.enabled = false;
								}
							}
							else {
								childOrder = child.order;
							}
							// A child in the node's order is always followed; a child in another
							// order is followed only when that order is still closed and the
							// budget is 0 or below.
							if ((child.order == nodeOrder || !allowed2[child.order]) &&
									(child.order == nodeOrder || childBudget <= 0)) {
								// A kind-0 child on a started run with budget 0 gets baseStatZ * 3
								// when the depth is above 1, otherwise hops times the cost
								// multiplier. Example: 4 hops with multiplier 2 gives 8.
								if (child.kind == 0 && childSerial != -1 && childBudget == 0) {
									if (childDepth > 1) {
										childBudget = entry.driver.baseStatZ * 3;
									}
									else {
										childBudget = childHops * getCostMultiplier(entry.driver);
									}
								}
								else if (child.kind == 1) {
									if (childSerial == -1) {
										childSerial = child.serial;
										childDepth = child.depth;
										childBudget = 0;
										childHops += getTierBonus(entry.driver);
										if (entry.driver.paused) {
											extra = 1;
										}
									}
									else if (childSerial != child.serial) {
										if (childBudget == -1) {
											childSerial = child.serial;
											childBudget = 0;
											childHops += getTierBonus(entry.driver);
											childDepth = child.depth;
										}
										else if (childBudget == 0) {
											childBudget = childHops * getCostMultiplier(entry.driver);
										}
									}
								}
								// Dirty children are added to the id string and counted in
								// pathStep.
								if (child.dirty) {
									if (childIds.length() == 0) {
										childIds = "" + child.ownId;
									}
									else {
										childIds = childIds + ":" + child.ownId;
									}
									++childStep;
								}
								if (node.kind == 0 && child.order != nodeOrder) {
									if (child.order > nodeOrder) {
										for (int q = 0; q < nodeOrder; ++q) {
											allowed2[q] = true;
										}
									}
									else {
										for (int q = nodeOrder + 1; q < 4; ++q) {
											allowed2[q] = true;
										}
									}
								}
								if (expandNode(entry, child, childOrder, allowed2, childSerial,
										childBudget, childHops - 1, extra, childDepth, childPath,
										childStep, childIds, root)) {
									anyExpanded = 1;
								}
							}
						}
					}
					if (priorityReset != 0 && priorityNode != null) {
						priorityNode.enabled = true;
					}
					if (anyExpanded == 0) {
						// Before any lap, an option beyond the car's own checkpoint gets a budget
						// of 0.
						if (entry.driver.lapCount <= 0 &&
								node.siblingId > entry.driver.checkpoint.siblingId) {
							budget = 0;
						}
						addCandidate(entry, node, hops + extra, budget, serial, startDepth, path, pathStep, pathIds);
						return true;
					}
				}
				return true;
			}
			if (entry.driver.lapCount <= 0 &&
					node.siblingId > entry.driver.checkpoint.siblingId) {
				budget = 0;
			}
			addCandidate(entry, node, extra, budget, serial, startDepth, path, pathStep, pathIds);
		}
		return true;
	}

	/**
	 * Costs are clamped at 0. On a node already touched in this step, the first existing option
	 * whose update accepts the values absorbs them; otherwise a new option is added. On non-curved
	 * nodes a slot above 3 becomes 3, with the excess added to the cost: slot 5 and cost 2 become
	 * slot 3 and cost 4. Curved nodes always use slot 0.
	 */
	private void addCandidate(MoveSearch entry, Bone node,
			int slot, int cost, int corner, int cornerStops, String path, int pathStep, String pathIds) {
		if (cost < 0) {
			cost = 0;
		}
		if (node.touchCount != 0) {
			if (node.isCurved()) {
				int found = 0;
				for (int k = 0; k < entry.entries.size(); ++k) {
					MoveOption candidate;
					if ((candidate =
							(MoveOption)entry.entries.elementAt(k)).update(node.ownId,
									0, cost, corner, cornerStops, entry.position, path, pathStep, pathIds)) {
						found = 1;
						break;
					}
				}
				if (found == 0) {
					MoveOption candidate =
							new MoveOption(node, 0, cost, corner, cornerStops,
									entry.position, false, path, pathStep, pathIds);

					entry.entries.addElement(candidate);
				}
			} else {
				int found = 0;
				int slot2 = slot;
				int cost2 = cost;
				if (slot2 > 3) {
					cost2 += slot2 - 3;
					slot2 = 3;
				}
				for (int k = 0; k < entry.entries.size(); ++k) {
					MoveOption candidate;
					if ((candidate =
							(MoveOption)entry.entries.elementAt(k)).update(node.ownId,
									slot2, cost2, corner, cornerStops, entry.position, path, pathStep, pathIds)) {
						found = 1;
						break;
					}
				}
				if (found == 0) {
					boolean z = false;
					// The option is flagged when any node in backwardIds is occupied.
					for (int k = 0; k < node.backwardIds.size(); ++k) {
						Bone next;
						if ((next = (Bone)this.nodes.
								elementAt((Integer)node.backwardIds.
										elementAt(k))).visible) {
							z = true;
							break;
						}
					}
					MoveOption candidate = new MoveOption(node, slot2, cost2, corner, cornerStops, entry.position, z, path,
							pathStep, pathIds);

					entry.entries.addElement(candidate);
				}
			}
		} else {
			if (slot < 0) {
				slot = 0;
			}
			if (cost < 0) {
				cost = 0;
			}
			MoveOption candidate;
			if (!node.isCurved()) {
				boolean z = false;
				for (int k = 0; k < node.backwardIds.size(); ++k) {
					Bone next;
					if ((next = (Bone)this.nodes.
							elementAt((Integer)node.backwardIds.
									elementAt(k))).visible) {
						z = true;
						break;
					}
				}
				int slot2 = slot;
				int cost2 = cost;
				if (slot2 > 3) {
					cost2 += slot2 - 3;
					slot2 = 3;
				}
				candidate = new MoveOption(node, slot2, cost2, corner, cornerStops, entry.position, z, path,
						pathStep, pathIds);
			} else {
				candidate = new MoveOption(node, 0, cost, corner, cornerStops, entry.position, false, path,
						pathStep, pathIds);
			}
			entry.entries.addElement(candidate);
			// The first option on a node records the search position in moveCount.
			node.moveCount = entry.position;
		}
		node.touchCount++;
	}

	/**
	 * Only in mode 1; skips the given car and any car that is finished, halted or has no
	 * checkpoint. Calls come in pairs, true before a search and false after.
	 */
	private void setAllowances(boolean allowed, Car car) {
		if (mode != 1) {
			return;
		}
		for (int i = 0; i < this.allUnits.size(); ++i) {
			Car other;
			if ((other = (Car)this.allUnits.
					elementAt(i)) != car) {
				Bone checkpoint = other.checkpoint;
				if (!other.finished && !other.halted &&
						checkpoint != null) {
					checkpoint.visible = allowed;
				}
			}
		}
	}

	/**
	 * Stage 2 gives 2, or 3 with three sectorHits, in any tier; stage 1 gives the same only in
	 * tiers 1 and 2; every other case gives 1.
	 */
	private int getCostMultiplier(Car car) {
		if (this.tier != 1 && this.tier != 2 ||
				car.stage != 1) {
			if (car.stage == 2) {
				if (car.sectorHits == 3) {
					return 3;
				}
				return 2;
			}
			return 1;
		}
		if (car.sectorHits == 3) {
			return 3;
		}
		return 2;
	}

	/**
	 * Only tier 0 adds hops: 3 for stages 0 and 2, and 1 for stage 1.
	 */
	private int getTierBonus(Car car) {
		int bonus = 0;
		if (this.tier == 0) {
			if (car.stage == 0 || car.stage == 2) {
				bonus = 3;
			} else if (car.stage == 1) {
				bonus = 1;
			}
		}
		return bonus;
	}

	/**
	 * In style 0, a human gets a modal PitStopDialog whose result goes to applyCellChange, and an
	 * AI decides with z true when it uses neither points nor fuel. In style 1 the value is
	 * maxEnergy when the car is full; otherwise rolls repeat until one exceeds energy, then the
	 * dialog or AI answer goes to stepSelectedCell.
	 */
	public final void handleUnitClick(Car car) {
		Player player = getCell(car.carIndex);
		if (playStyle == 0) {
			GameResources.playSound(GameResources.PITSTOP_SND);
			if (player.selected == 0) {
				PitStopDialog dialog;
				(dialog = new PitStopDialog(this.frame, this, player, car)).show();
				applyCellChange(car.carIndex,
						dialog.pitState, dialog.confirmed);
				return;
			}
			Bonus bonus;
			boolean z;
			if (player.selected == 1) {
				bonus = ((AiDriver)player).computeSituation(car);
				z = false;
				if (bonus.usedPoints == 0 &&
						bonus.fuelPoints == 0) {
					z = true;
				}
				applyCellChange(car.carIndex, bonus, z);
				return;
			}
		} else if (playStyle == 1) {
			GameResources.playSound(GameResources.PITSTOP_SND);
			int value = 0;
			if (car.energy == car.maxEnergy) {
				value = car.maxEnergy;
			} else {
				while (value <= car.energy) {
					value = RollTables.rollD20Plus1();
				}
			}
			ConfirmDialog dialog;
			boolean ready;
			if (player.selected == 0) {
				(dialog = new ConfirmDialog(
						this.frame, this, player, car, value)).show();
				stepSelectedCell(car.carIndex,
						value, dialog.accepted);
			} else if (player.selected == 1) {
				ready = ((AiDriver)player).isReady(car, value);
				stepSelectedCell(car.carIndex, value, ready);
			}
		}
	}

	/**
	 * The path "S:4:7:9" yields ids 4, 7 and 9; the start node is added first, then each id up to
	 * and including the destination's ownId. With a destination of 7 this gives from, 4 and 7. A
	 * null option, a path without steps, or a null start returns null.
	 */
	public final Vector expandPath(MoveOption candidate, Vector vector, Bone from, Bone to)
	{
		if (candidate == null) {
			return null;
		}
		String[] ids;
		if ((ids = candidate.path
				.split(":")).length <= 1) {
			return null;
		}
		if (from == null) {
			return null;
		}
		addNodeOnce(from, vector);
		for (int i = 1; i < ids.length; ++i) {
			int parsed = Integer.parseInt(ids[i]);
			addNodeOnce((Bone)this.nodes.elementAt(parsed), vector);
			if (to.ownId == parsed) {
				break;
			}
		}
		markAllDirty();
		return vector;
	}

	/**
	 * touchCount marks nodes already in the vector, so the counts must be cleared beforehand;
	 * moveCount is raised only on the first add.
	 */
	private void addNodeOnce(Bone node, Vector vector) {
		if (node.touchCount == 0) {
			vector.addElement(node);
			node.moveCount++;
		}
		node.touchCount++;
	}
}
