/*
 * Holds one car's race state: its images, base stats and their working copies, damage counters,
 * slot and cost totals, lap timing, route progress and a binary sync format. A turn starts with
 * update(), which in mode 1 may roll a start. moveTo and the adjust methods then set the target
 * slot and the spend totals, processMove applies each MoveOption with its wear, hazard rolls, line
 * crossings and route anchoring, and finishMove settles the move and records keyframes.
 * CircuitGame.mode and CircuitGame.playStyle are read throughout: playStyle 0 spends individual
 * stats and playStyle 1 spends energy. Every change to targetSlot, moving or the stats is followed
 * by updateSlots so reachable stays consistent.
 */
package unnamed;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Every field is public, so values set by these methods can also be changed from outside them; the
 * sync methods copy only part of them.
 */
public final class Car {
    /**
     * Shared by every car: processMove marks a car finished only once lapCount exceeds this, so
     * with 1 a car needs two line crossings, because the first crossing only starts lap timing.
     */
    static public int minLaps = 1;
    /**
     * Loaded with the second loadCar argument true; setIcon compares its description with a
     * requested name to skip reloading.
     */
    public ImageIcon icon;
    /**
     * The car image scaled to 100x40 and drawn with offsetX and offsetY as its centre.
     */
    public Image scaledImage;
    /**
     * Chooses sectorId in the constructor and is sent as a single byte by writeSyncData2.
     */
    public int carIndex;
    public int pitCount;
    public int penalty;
    public int position;
    public int points;
    public int gridPlace;
    public int lapCount;
    public int extraTime;
    public boolean finished;
    public int arrivalPlace;
    public int signature;
    public int racePlace;
    public int finalPlace;
    public int offsetX;
    public int offsetY;
    /**
     * Copied from Bonus.tyreType by applyBonus and applyStats; checkOvertake acts only when it is
     * 2.
     */
    public int stage;
    /**
     * Starting value for energy; resetAll puts it back to 20 and refills energy from it.
     */
    public int maxEnergy;
    /**
     * Base values restored by resetAll and applyStats; statZ is also restored to baseStatZ when
     * the car reaches its own sector.
     */
    public int baseStatZ;
    public int baseStatA;
    public int baseStatB;
    public int baseStatC;
    public int baseStatD;
    public int baseStatE;
    /**
     * In playStyle 1 most costs and hit checks use energy in place of the individual stats.
     */
    public int energy;
    /**
     * Working copies that wear, hits and slot drops lower; they can go below zero, which is how
     * overruns are detected.
     */
    public int statZ;
    public int statA;
    public int statB;
    public int statC;
    public int statD;
    public int statE;
    /**
     * Running totals of what was taken from each stat; processMove caps the tyre and brake amounts
     * at what the stat still held.
     */
    public int damageZ;
    public int damageA;
    public int damageB;
    public int damageC;
    public int damageD;
    public int damageE;
    /**
     * Counts arrivals at the car's own sector in processMove.
     */
    public int resetCount;
    public boolean rolled;
    public boolean halted;
    public boolean depleted;
    public boolean inSector;
    public boolean sectorPassed;
    /**
     * Set together with halted: 1 by takeHitD, 2 by takeHitC and by brake or energy overruns, 3 by
     * a tyre overrun and by halt(), 4 by takeHitE; resetRound sets it back to 0.
     */
    public int stopReason;
    /**
     * Set by the matching take method in mode 1 and cleared by clearFlags at the start of each
     * update.
     */
    public boolean hitD;
    public boolean hitC;
    public boolean hitE;
    /**
     * Set by a start roll of 1 and by processMove when an option leads to the same id as the
     * current checkpoint; cleared by update.
     */
    public boolean flagged;
    /**
     * Set by a failed-or-passed bonus roll in applyBonus and by checkOvertake; cleared at the end
     * of finishMove.
     */
    public boolean attacking;
    /**
     * One entry per slot, 0 to 6, recomputed by updateSlots and read by isReachable.
     */
    public boolean[] reachable;
    /**
     * routeAnchor -1 means no anchor yet; routeCounter counts moves left before the anchor steps
     * to the next CircuitGame.lookupY entry, and routeIndex follows the anchor.
     */
    public int routeIndex;
    public int routeAnchor;
    public int routeCounter;
    public int totalCost;
    public int pairedAdjust;
    public int sectorHits;
    /**
     * totalFirst is adjustFirst + fixedFirst + extraFirst, totalSecond is adjustSecond +
     * baseSecond, totalThird is adjustThird + baseThird; the adjust parts are chosen during a move
     * and charged in processMove, extraFirst and the base parts come from updateTotals.
     */
    public int fixedFirst;
    public int adjustFirst;
    public int extraFirst;
    public int adjustSecond;
    public int adjustThird;
    /**
     * Time of the last line crossing, used to measure the next lap.
     */
    public long lastTickTime;
    /**
     * Long.MAX_VALUE until a lap is measured, so the first measured time is always shorter.
     */
    public long bestLapTime;
    /**
     * lapNumber at the last crossing; the difference at the next crossing is the number of turns
     * the lap took.
     */
    public int lapsAtLastCheck;
    /**
     * Null until setCheckpoint or readSyncData2 sets it; processMove, finishMove and
     * writeSyncData2 all read it.
     */
    public Bone checkpoint = null;
    /**
     * Compared with each new checkpoint's kind in processMove to detect the car's own sector.
     */
    public int sectorId;
    /**
     * True from moveTo until resetMove; while true only targetSlot is reachable and the adjust
     * methods accept changes.
     */
    public boolean moving;
    public boolean paused;
    /**
     * Slot index 0 to 6 into reachable; the slot-drop costs in moveTo and updateTotals are
     * measured from it.
     */
    public int targetSlot;
    /**
     * moveSteps keeps the step count given to moveTo, remaining starts equal to it and caps
     * adjustFirst.
     */
    public int moveSteps;
    public int remaining;
    /**
     * Makes lapNumber rise once per move even when processMove runs for several options;
     * finishMove clears it.
     */
    public boolean lapStarted;
    /**
     * moveEnterTime is set by update; while timing is true the span up to finishMove or the finish
     * crossing is added to totalActiveTime, once.
     */
    public long moveEnterTime;
    public boolean timing;
    /**
     * Summed with the three totals by totalCost() and zeroed by clearTotals.
     */
    public int bonusU;
    public int totalFirst;
    public int totalSecond;
    public int bonusY;
    public int totalThird;
    public int bonusZ;
    public int baseSecond;
    public int baseThird;
    /**
     * Cleared by init and resetRound, set by restart.
     */
    public boolean updated;
    public long moveStartTime;
    /**
     * The argument of the last updateTotals call; -1 means no roll was given.
     */
    public int lastRoll;
    /**
     * Raised at the first processMove of each move and by a start roll of 1, so it counts turns;
     * in mode 0 the first crossing sets it to 1.
     */
    public int lapNumber;
    /**
     * Snapshots taken by computeScore before the next measurement.
     */
    public long previousBestTime;
    /**
     * Starts at 1000 so any measured lap has fewer turns; processMove keeps the smallest turn
     * count.
     */
    public int fewestLaps;
    public int previousFewestLaps;
    /**
     * The lapCount value at which the current best lap was recorded.
     */
    public int fewestLapsIndex;
    /**
     * Inserted at the front of moveHistory by appendSequence; only resetRound and resetAll empty
     * it.
     */
    public Vector pendingMoves;
    /**
     * Collects this move's positions; finishMove wraps it into Keyframes in mode 1 and then
     * empties it.
     */
    public Vector moveHistory;
    /**
     * One Keyframes entry per finished move in mode 1; only resetAll empties it.
     */
    public Vector lapRecords;
    /**
     * Raised by restart and zeroed by resetRound.
     */
    public int syncCount;
    public long totalActiveTime;
    /**
     * Raised by the logMove and count methods; neither resetRound nor resetAll sets these back to
     * zero.
     */
    public int moveCount;
    public int restCount;
    public int skipCount;
    public int waitCount;
    public int bumpCount;
    public int yieldCount;
    public int dropCount;
    public int escapeCount;
    public DriverInfo controller;
    /**
     * Colon-joined tails of the strings given to appendSequence; finishMove empties it in mode 1.
     */
    public String routeCodes;
    /**
     * getLog shows the current turn's rolls followed by the previous turn's; update moves log into
     * previousLog.
     */
    private String previousLog = "";
    private String log = "";

    /**
     * Sets the same starting values as resetAll, then derives sectorId from carIndex and loads the
     * images. Cars 0 to 4 get (carIndex + 3) * 10, so car 2 gets 50; later cars get 10 * (carIndex
     * - 2) + 1, so car 5 gets 31 and car 7 gets 51. resetMove at the end fills reachable from the
     * current CircuitGame.playStyle.
     */
    public Car(int carIndex, String theme, int slotIndex) {
        this.pitCount = 0;
        this.penalty = 0;
        this.position = 0;
        this.points = 0;
        this.gridPlace = -1;
        this.lapCount = 0;
        this.extraTime = 0;
        this.finished = false;
        this.arrivalPlace = -1;
        this.signature = -1723;
        this.racePlace = 0;
        this.finalPlace = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.stage = 0;
        this.maxEnergy = 20;
        this.baseStatZ = 6;
        this.baseStatA = 3;
        this.baseStatB = 3;
        this.baseStatC = 3;
        this.baseStatD = 3;
        this.baseStatE = 2;
        this.energy = this.maxEnergy;
        this.statZ = this.baseStatZ;
        this.statA = this.baseStatA;
        this.statB = this.baseStatB;
        this.statC = this.baseStatC;
        this.statD = this.baseStatD;
        this.statE = this.baseStatE;
        this.damageZ = 0;
        this.damageA = 0;
        this.damageB = 0;
        this.damageC = 0;
        this.damageD = 0;
        this.damageE = 0;
        this.resetCount = 0;
        this.rolled = false;
        this.halted = false;
        this.depleted = false;
        this.inSector = false;
        this.sectorPassed = false;
        this.paused = false;
        this.hitD = false;
        this.hitC = false;
        this.hitE = false;
        this.updated = false;
        this.flagged = false;
        this.attacking = false;
        this.moving = false;
        // Seven entries, matching the 0 to 6 loops in updateSlots.
        this.reachable = new boolean[7];
        this.targetSlot = 0;
        this.remaining = 0;
        this.moveSteps = 0;
        this.routeAnchor = -1;
        this.routeIndex = -1;
        this.routeCounter = 0;
        this.bonusU = 0;
        this.sectorHits = 0;
        this.totalFirst = 0;
        this.totalSecond = 0;
        this.bonusY = 0;
        this.totalThird = 0;
        this.bonusZ = 0;
        this.extraFirst = 0;
        this.fixedFirst = 0;
        this.adjustFirst = 0;
        this.baseSecond = 0;
        this.adjustSecond = 0;
        this.baseThird = 0;
        this.adjustThird = 0;
        this.moveStartTime = 0L;
        this.lastRoll = -1;
        this.lapNumber = 0;
        this.lapStarted = false;
        this.lastTickTime = 0L;
        this.bestLapTime = Long.MAX_VALUE;
        this.previousBestTime = Long.MAX_VALUE;
        this.fewestLaps = 1000;
        this.previousFewestLaps = 1000;
        this.fewestLapsIndex = 0;
        this.lapsAtLastCheck = 0;
        this.syncCount = 0;
        this.pendingMoves = new Vector();
        this.moveHistory = new Vector();
        this.lapRecords = new Vector();
        this.routeCodes = "";
        this.moveEnterTime = 0L;
        this.totalActiveTime = 0L;
        this.timing = false;
        this.moveCount = 0;
        this.restCount = 0;
        this.skipCount = 0;
        this.waitCount = 0;
        this.bumpCount = 0;
        this.yieldCount = 0;
        this.dropCount = 0;
        this.escapeCount = 0;
        this.controller = new DriverInfo();
        this.carIndex = carIndex;
        this.slotIndex = slotIndex;
        if (this.carIndex < 5) {
            this.sectorId = ((this.carIndex + 3) * 10);
        } else {
            this.sectorId = (10 * (this.carIndex - 5 + 3) + 1);
        }
        ImageIcon image;
        // When the theme image is missing, a running game is asked for it and the car falls back
        // to "Default" for both images, so icon and scaledImage always come from the same name.
        if ((image = GameResources.loadCar(theme, false)) == null) {
            if (RaceClient.instance.currentGame != null)
                RaceClient.instance.currentGame.requestCarImageFromOwner(theme);
            image = GameResources.loadCar("Default", false);
            theme = "Default";
        }
        // 100x40 with Image.SCALE_DEFAULT. The offsets are half of that size, so the
        // image can be drawn centred.
        this.scaledImage = new ImageIcon(image.getImage().getScaledInstance(100, 40, Image.SCALE_DEFAULT)).getImage();
        this.offsetX = 50;
        this.offsetY = 20;
        this.icon = GameResources.loadCar(theme, true);
        resetMove();
    }

    /**
     * Does nothing when the name equals the current icon's description; otherwise loads like the
     * constructor, with the same "Default" fallback but without asking a game for the image.
     */
    public final void setIcon(String paramString) {
        if ((this.icon != null) && (paramString.compareTo(this.icon.getDescription()) == 0))
            return;
        ImageIcon localImageIcon1;
        if ((localImageIcon1 = GameResources.loadCar(paramString, false)) == null) {
            localImageIcon1 = GameResources.loadCar("Default", false);
            paramString = "Default";
        }
        this.scaledImage = new ImageIcon(localImageIcon1.getImage().getScaledInstance(100, 40, Image.SCALE_DEFAULT)).getImage();
        this.offsetX = 50;
        this.offsetY = 20;
        this.icon = GameResources.loadCar(paramString, true);
    }

    public int slotIndex;

    /**
     * Starts a turn: clears hit flags, keeps the last turn's log, and in mode 1 rolls a start
     * once, guarded by rolled. Returns 0 with no roll, 1 when a 20 moves the car to slot 1 over 4
     * steps, 2 when a 1 costs the turn and sets flagged, and 3 otherwise, with a move to slot 1
     * over rollD2Plus1 steps.
     */
    public final int update(long paramLong) {
        this.flagged = false;
        int i = 0;
        clearFlags();
        this.previousLog = this.log;
        this.log = "";
        if ((CircuitGame.mode == 1) && (!this.rolled)) {
            this.rolled = true;
            int j = RollTables.rollD20Plus1();
            logMoveD(j);
            if (j == 20) {
                moveTo(1, 4, false);
                i = 1;
                GameResources.playSound(GameResources.CANNON_START_SND);
            } else if (j == 1) {
                this.lapNumber += 1;
                this.moveStartTime = System.currentTimeMillis();
                countEscape();
                i = 2;
                this.flagged = true;
                GameResources.playSound(GameResources.BADSTART_SND);
            } else {
                moveTo(1, RollTables.rollD2Plus1(), false);
                i = 3;
                GameResources.playSound(GameResources.DICEROLL_SND);
            }
        }
        // Timing starts at the given time whether or not a roll happened.
        this.depleted = false;
        this.moveEnterTime = paramLong;
        this.timing = true;
        return i;
    }

    /**
     * Newest roll goes first: a log of "7 " becomes "12 7 " after 12.
     */
    private void prependLog(int paramInt) {
        this.log = (paramInt + " " + this.log);
    }

    /**
     * Each logMove variant records the roll and raises one counter: A moveCount, B skipCount, C
     * bumpCount for hazard rolls, D dropCount for start and bonus rolls.
     */
    public final void logMoveA(int paramInt) {
        prependLog(paramInt);
        this.moveCount += 1;
    }

    public final void logMoveB(int paramInt) {
        prependLog(paramInt);
        this.skipCount += 1;
    }

    public final void logMoveC(int paramInt) {
        prependLog(paramInt);
        this.bumpCount += 1;
    }

    public final void logMoveD(int paramInt) {
        prependLog(paramInt);
        this.dropCount += 1;
    }

    public final void countRest() {
        this.restCount += 1;
    }

    public final void countWait() {
        this.waitCount += 1;
    }

    public final void countYield() {
        this.yieldCount += 1;
    }

    public final void countEscape() {
        this.escapeCount += 1;
    }

    /**
     * The current log first, then "<P> " and the previous turn's log when there is one.
     */
    public final String getLog() {
        String str = this.log;
        if (this.previousLog != "")
            str = str + "<P> " + this.previousLog;
        return str;
    }

    public final void clearFlags() {
        this.hitD = false;
        this.hitC = false;
        this.hitE = false;
    }

    /**
     * Finished or halted cars report no slot as reachable; any other index outside 0 to 6 throws
     * from the array.
     */
    public final boolean isReachable(int paramInt) {
        if ((this.finished) || (this.halted))
            return false;
        return this.reachable[paramInt];
    }

    /**
     * Ends the move without charging anything and widens reachable again around targetSlot.
     */
    public final void resetMove() {
        this.moving = false;
        this.remaining = 0;
        updateSlots();
    }

    /**
     * Used by adjustFirstTotal in playStyle 1 as the amount already committed against energy.
     */
    public final int totalCost() {
        return this.bonusU + this.totalFirst + this.totalSecond + this.bonusY + this.totalThird + this.bonusZ;
    }

    /**
     * Loads position, best time, fewest turns and extraTime from a TimingRecord and clears
     * updated.
     */
    public final void init(TimingRecord paramTimingRecord) {
        this.position = paramTimingRecord.index;
        this.bestLapTime = paramTimingRecord.time;
        this.fewestLaps = paramTimingRecord.lap;
        this.extraTime = paramTimingRecord.sector;
        this.updated = false;
    }

    /**
     * With true everything is reset; either way updated is set and routeCounter cleared.
     */
    public final void restart(boolean paramBoolean) {
        this.syncCount += 1;
        if (paramBoolean)
            resetAll();
        this.updated = true;
        this.routeCounter = 0;
    }

    /**
     * With a roll, a result under 11 starts a move to slot 4 and returns true; otherwise the car
     * settles at slot 3 and the escape counter rises. Without a roll the setup points are added to
     * the working stats and the car settles at slot 3. In every branch sectorPassed is cleared and
     * stage copied.
     */
    public final boolean applyBonus(Bonus paramCarSetup, boolean paramBoolean) {
        boolean bool = false;
        this.sectorPassed = false;
        this.stage = paramCarSetup.tyreType;
        if (paramBoolean) {
            this.attacking = true;
            int i = RollTables.rollD20Plus1();
            logMoveD(i);
            if (i < 11) {
                // half the roll, rounded up, at least 2
                float f;
                // Rounds half the roll up: roll 7 gives 3.5, (int) 3 is below it, so 4 steps; roll
                // 6 gives exactly 3; rolls 1 to 3 give 1 or 2 and are raised to 2.
                if ((int) (f = i * 0.5F) < f)
                    f = (int) f + 1;
                else
                    f = (int) f;
                if (f <= 1)
                    f = 2;
                moveTo(4, (int) f, false);
                bool = true;
            } else {
                countEscape();
                this.targetSlot = 3;
                this.remaining = 0;
                this.moving = false;
                // Passing -1 makes updateTotals clear every slot-drop part, so no drop cost
                // carries over.
                updateTotals(-1);
                updateSlots();
            }
        } else {
            this.statA += paramCarSetup.brakePoints;
            this.statB += paramCarSetup.fuelPoints;
            this.statC += paramCarSetup.bodyPoints;
            this.statD += paramCarSetup.enginePoints;
            this.statE += paramCarSetup.tyrePoints;
            this.targetSlot = 3;
            this.remaining = 0;
            this.moving = false;
            updateTotals(-1);
            updateSlots();
        }
        return bool;
    }

    /**
     * Only acts when the flag is true, then sets energy directly and settles the car at slot 2; it
     * returns false in both cases.
     */
    public final boolean applyEnergy(int paramInt, boolean paramBoolean) {
        if (paramBoolean) {
            this.energy = paramInt;
            this.sectorPassed = false;
            this.targetSlot = 2;
            this.remaining = 0;
            this.moving = false;
            updateTotals(-1);
            updateSlots();
        }
        return false;
    }

    /**
     * Pausing starts a 3-step move to the current slot, which limits reachable to it; unpausing
     * ends the move.
     */
    public final void setPaused(boolean paramBoolean) {
        this.paused = paramBoolean;
        if (this.paused)
            moveTo(this.targetSlot, 3, false);
        else
            resetMove();
    }

    /**
     * Replaces base and working stats from the setup; energy and damage counters stay as they are.
     * A null setup changes nothing and returns false.
     */
    public final boolean applyStats(Bonus paramCarSetup) {
        if (paramCarSetup == null)
            return false;
        this.stage = paramCarSetup.tyreType;
        this.baseStatZ = paramCarSetup.tyres;
        this.statZ = this.baseStatZ;
        this.baseStatA = paramCarSetup.brakePoints;
        this.statA = this.baseStatA;
        this.baseStatB = paramCarSetup.fuelPoints;
        this.statB = this.baseStatB;
        this.baseStatC = paramCarSetup.bodyPoints;
        this.statC = this.baseStatC;
        this.baseStatD = paramCarSetup.enginePoints;
        this.statD = this.baseStatD;
        this.baseStatE = paramCarSetup.tyrePoints;
        this.statE = this.baseStatE;
        return true;
    }

    /**
     * Rebuilds totalFirst so the new fixed part takes effect at once.
     */
    public final void setBaseAdjust(int paramInt) {
        this.fixedFirst = paramInt;
        this.totalFirst = (this.adjustFirst + this.fixedFirst + this.extraFirst);
    }

    /**
     * With mode 1 and the flag set, a drop of more than one slot from the current targetSlot costs
     * one point per extra slot, up to three. In playStyle 0 a drop of 2 costs statB, 3 also statA,
     * 4 or more also statD; e.g. slot 5 to 1 costs one of each. In playStyle 1 the same drops cost
     * 1, 2 or 3 energy. No halt check is made here.
     */
    public final void moveTo(int paramInt1, int paramInt2, boolean paramBoolean) {
        if ((CircuitGame.mode == 1) && (paramBoolean)) {
            // dropping more than one slot at once costs stats or energy
            int i = this.targetSlot - paramInt1;
            if (i > 1)
                if (CircuitGame.playStyle == 0) {
                    this.statB -= 1;
                    this.damageB += 1;
                    if (i > 2) {
                        this.statA -= 1;
                        this.damageA += 1;
                        if (i > 3) {
                            this.statD -= 1;
                            this.damageD += 1;
                        }
                    }
                } else if (CircuitGame.playStyle == 1) {
                    this.energy -= 1;
                    if (i > 2) {
                        this.energy -= 1;
                        if (i > 3)
                            this.energy -= 1;
                    }
                }
        }
        this.targetSlot = paramInt1;
        this.moveSteps = paramInt2;
        this.remaining = paramInt2;
        this.moving = true;
        updateTotals(-1);
        updateSlots();
    }

    /**
     * Mode 1 only: lowers statD and energy together, but decides the halt by statD in playStyle 0
     * and by energy in playStyle 1, with stopReason 1.
     */
    public final void takeHitD() {
        if (CircuitGame.mode == 1) {
            this.statD -= 1;
            this.damageD += 1;
            this.energy -= 1;
            if (CircuitGame.playStyle == 0) {
                if (this.statD <= 0) {
                    this.stopReason = 1;
                    this.halted = true;
                    GameResources.playSound(GameResources.ENGINEFAILURE_SND);
                } else {
                    GameResources.playSound(GameResources.ENGINE_SND);
                }
            } else if (CircuitGame.playStyle == 1) {
                if (this.energy <= 0) {
                    this.stopReason = 1;
                    this.halted = true;
                    GameResources.playSound(GameResources.ENGINEFAILURE_SND);
                } else {
                    GameResources.playSound(GameResources.ENGINE_SND);
                }
            }
            this.hitD = true;
        }
    }

    /**
     * Same pattern as takeHitD on statC, with stopReason 2.
     */
    public final void takeHitC() {
        if (CircuitGame.mode == 1) {
            this.statC -= 1;
            this.damageC += 1;
            this.energy -= 1;
            if (CircuitGame.playStyle == 0) {
                if (this.statC <= 0) {
                    this.stopReason = 2;
                    this.halted = true;
                    GameResources.playSound(GameResources.CAR_FAILURE_SND);
                } else {
                    GameResources.playSound(GameResources.COLISION_SND);
                }
            } else if (CircuitGame.playStyle == 1) {
                if (this.energy <= 0) {
                    this.stopReason = 2;
                    this.halted = true;
                    GameResources.playSound(GameResources.CAR_FAILURE_SND);
                } else {
                    GameResources.playSound(GameResources.COLISION_SND);
                }
            }
            this.hitC = true;
        }
    }

    /**
     * Same pattern on statE, with stopReason 4; pickCheckpoint calls it for each failed hazard
     * roll.
     */
    public final void takeHitE() {
        if (CircuitGame.mode == 1) {
            this.statE -= 1;
            this.damageE += 1;
            this.energy -= 1;
            if (CircuitGame.playStyle == 0) {
                if (this.statE <= 0) {
                    this.stopReason = 4;
                    this.halted = true;
                    GameResources.playSound(GameResources.TDRCRASH_SND);
                } else {
                    GameResources.playSound(GameResources.TDR_SND);
                }
            } else if (CircuitGame.playStyle == 1) {
                if (this.energy <= 0) {
                    this.stopReason = 4;
                    this.halted = true;
                    GameResources.playSound(GameResources.TDRCRASH_SND);
                } else {
                    GameResources.playSound(GameResources.TDR_SND);
                }
            }
            this.hitE = true;
        }
    }

    /**
     * statZ must not be overrun by the option's tyreWear, and statA must cover its brakeWear. A
     * result of exactly 1 (used up) is still allowed.
     */
    public final boolean canMove(MoveOption option) {
        if (statusA(option.tyreWear) == 2)
            return false;
        // A brake result of exactly zero passes; only a negative one fails.
        if (this.statA - option.brakeWear < 0)
            return false;
        return true;
    }

    /**
     * Returns 0 when statZ covers the wear with some left, 1 when it is used up exactly and 2 on
     * an overrun; e.g. statZ 3 gives 1 for wear 3 and 2 for wear 4. When statZ is already 0 the
     * limit shifts by one: wear 0 gives 0, wear 1 gives 1, wear 2 or more gives 2.
     */
    public final int statusA(int paramInt) {
        int i = this.statZ - paramInt;
        if (this.statZ == 0) {
            if (i == -1)
                return 1;
            if (i < -1)
                return 2;
            return 0;
        }
        if (i == 0)
            return 1;
        if (i < 0)
            return 2;
        return 0;
    }

    /**
     * Energy must cover the option's tyreWear and brakeWear together. For example, energy 5 with
     * tyreWear 2 and brakeWear 3 passes, but brakeWear 4 fails.
     */
    public final boolean canSpend(MoveOption option) {
        if (statusB(option.tyreWear) == 2)
            return false;
        if (this.energy - option.tyreWear - option.brakeWear < 0)
            return false;
        return true;
    }

    /**
     * The same three results as statusA, measured on energy instead of statZ.
     */
    public final int statusB(int paramInt) {
        int i = this.energy - paramInt;
        if (this.energy == 0) {
            if (i == -1)
                return 1;
            if (i < -1)
                return 2;
            return 0;
        }
        if (i == 0)
            return 1;
        if (i < 0)
            return 2;
        return 0;
    }

    /**
     * Rebuilds the slot-drop parts for a roll landing paramInt slots. In mode 1 a drop of 2 or
     * more below targetSlot sets baseSecond 1, 3 or more also extraFirst 1, 4 or more also
     * baseThird 1; e.g. targetSlot 5 and roll 2 give a drop of 3, so baseSecond and extraFirst are
     * 1 and baseThird 0. A roll of -1, a small drop or any other mode clears all three, while the
     * adjust parts and fixedFirst stay.
     */
    public final void updateTotals(int paramInt) {
        this.lastRoll = paramInt;
        int i;
        if (CircuitGame.mode == 1) {
            if (((i = this.targetSlot - paramInt) > 1) && (paramInt != -1)) {
                this.baseSecond = 1;
                this.totalSecond = (this.adjustSecond + this.baseSecond);
                if (i > 2) {
                    this.extraFirst = 1;
                    this.totalFirst = (this.adjustFirst + this.fixedFirst + this.extraFirst);
                    if (i > 3) {
                        this.baseThird = 1;
                        this.totalThird = (this.adjustThird + this.baseThird);
                    } else {
                        this.baseThird = 0;
                        this.totalThird = (this.adjustThird + this.baseThird);
                    }
                } else {
                    this.baseThird = 0;
                    this.totalThird = (this.adjustThird + this.baseThird);
                    this.extraFirst = 0;
                    this.totalFirst = (this.adjustFirst + this.fixedFirst);
                }
            } else {
                this.baseSecond = 0;
                this.totalSecond = (this.adjustSecond + this.baseSecond);
                this.baseThird = 0;
                this.totalThird = (this.adjustThird + this.baseThird);
                this.extraFirst = 0;
                this.totalFirst = (this.adjustFirst + this.fixedFirst);
            }
        } else {
            this.baseSecond = 0;
            this.totalSecond = (this.adjustSecond + this.baseSecond);
            this.baseThird = 0;
            this.totalThird = (this.adjustThird + this.baseThird);
            this.extraFirst = 0;
            this.totalFirst = (this.adjustFirst + this.fixedFirst);
        }
    }

    /**
     * Only while moving in mode 1: a negative value removes one point, a positive one adds one if
     * affordable, and zero just rebuilds totalFirst. In playStyle 0 statA must exceed totalFirst
     * and adjustFirst must stay below remaining; e.g. statA 3, totalFirst 2, remaining 4 and
     * adjustFirst 1 allow a step to 2. In playStyle 1 energy must exceed totalCost().
     */
    public final void adjustFirstTotal(int paramInt) {
        if (!this.moving)
            return;
        if (CircuitGame.mode == 1) {
            if (paramInt < 0) {
                if (this.adjustFirst > 0)
                    this.adjustFirst -= 1;
            } else if (paramInt > 0) {
                if (CircuitGame.playStyle == 0) {
                    if ((this.statA - this.totalFirst > 0) && (this.adjustFirst < this.remaining))
                        this.adjustFirst += 1;
                } else if ((CircuitGame.playStyle == 1) && (this.energy - totalCost() > 0) && (this.adjustFirst < this.remaining))
                    this.adjustFirst += 1;
            }
            this.totalFirst = (this.adjustFirst + this.fixedFirst + this.extraFirst);
        }
    }

    /**
     * Allows at most one point, and only in playStyle 0 with statB above totalSecond; returns
     * false only when the car isn't moving.
     */
    public final boolean adjustSecondTotal(int paramInt) {
        if (!this.moving)
            return false;
        if (CircuitGame.mode == 1) {
            if (paramInt < 0) {
                if (this.adjustSecond > 0)
                    this.adjustSecond -= 1;
            } else if (paramInt > 0)
                if ((CircuitGame.playStyle == 0) && (this.statB - this.totalSecond > 0) && (this.adjustSecond == 0))
                    this.adjustSecond += 1;
            this.totalSecond = (this.adjustSecond + this.baseSecond);
        }
        return true;
    }

    public final void stampMoveTime() {
        this.moveStartTime = System.currentTimeMillis();
        Log.logOut("CCar::setMoveToTime() setted to " + this.moveStartTime);
    }

    /**
     * Stamps the time first, so moveStartTime marks when the checkpoint was set.
     */
    public final void setCheckpoint(Bone paramCarPosition) {
        stampMoveTime();
        this.checkpoint = paramCarPosition;
    }

    /**
     * Inserts all pendingMoves at the front of moveHistory without emptying pendingMoves. Strings
     * longer than 2 add everything after their first two characters: "ab12" then "cd34" give
     * "12:34".
     */
    public final void appendSequence(String paramString) {
        this.moveHistory.addAll(0, this.pendingMoves);
        if (paramString.length() > 2) {
            if (this.routeCodes == "")
                this.routeCodes = paramString.substring(2);
            else
                this.routeCodes = (this.routeCodes + ":" + paramString.substring(2));
        }
    }

    /**
     * Applies one move option. checkpoint must be set, because its ids are read before
     * anything is replaced.
     */
    public final void processMove(MoveOption option) {
        // lapStarted keeps this to one rise per move until finishMove clears it.
        if (!this.lapStarted) {
            this.lapNumber += 1;
            this.lapStarted = true;
        }
        // Marks an option that leads back to the checkpoint the car is already on.
        if (this.checkpoint.ownId == option.entry.ownId)
            this.flagged = true;
        // Runs before any cost is charged, because it reads remaining and the current adjust
        // values.
        checkOvertake(option);
        // May roll hazards and, if the car is halted by one, return a different position than the
        // option's entry.
        Bone space = pickCheckpoint(option);
        // crossing the line: the new position is behind the old one
        if ((this.checkpoint.siblingId > space.siblingId) &&
                ((!space.isCurved()) || (!this.checkpoint.isCurved()))) {
            long l = System.currentTimeMillis();
            int i;
            long l1;
            // The first crossing only starts lap timing; nothing is measured until the second.
            if (this.lapCount == 0) {
                if (CircuitGame.mode == 0)
                    this.lapNumber = 1;
                this.lastTickTime = l;
            } else {
                // Fewer turns always wins and equal turns keep the shorter time. With fewestLaps 5
                // and bestLapTime 60000, a 5-turn lap in 55000 ms replaces only the time, while a
                // 4-turn lap in 90000 ms replaces both.
                i = this.lapNumber - this.lapsAtLastCheck;
                l1 = l - this.lastTickTime;
                this.lastTickTime = l;
                this.lapsAtLastCheck = this.lapNumber;
                if (i < this.fewestLaps) {
                    this.fewestLapsIndex = this.lapCount;
                    this.fewestLaps = i;
                    this.bestLapTime = l1;
                } else if ((i == this.fewestLaps) &&
                        (l1 < this.bestLapTime)) {
                    this.fewestLapsIndex = this.lapCount;
                    this.bestLapTime = l1;
                }
            }
            if (CircuitGame.mode == 1) {
                this.inSector = true;
                this.sectorHits += 1;
            }
            this.lapCount += 1;
            // Finishing also needs routeIndex at or past the last lookupY entry with no route
            // count left; timing is closed here so finishMove won't add the span again.
            if (this.lapCount > minLaps)
                if ((this.routeIndex >= CircuitGame.lookupY.length - 1) && (this.routeCounter == 0)) {
                    this.finished = true;
                    if (this.timing) {
                        this.totalActiveTime += l - this.moveEnterTime;
                        this.timing = false;
                    }
                }
        }
        // Replaced only after the crossing test, which needs both the old and the new checkpoint.
        this.checkpoint = space;
        // A finished car pays no wear; a halt from takeHitE, stopReason 4, is lifted so the car
        // can finish.
        if (this.finished) {
            if ((this.halted) && (this.stopReason == 4)) {
                this.halted = false;
                this.stopReason = 0;
            }
            return;
        }
        // The status is taken before the wear is applied, so it reflects the state the option
        // started from.
        int i = 0;
        if (CircuitGame.playStyle == 0)
            i = statusA(option.tyreWear);
        else if (CircuitGame.playStyle == 1)
            i = statusB(option.tyreWear);
        // Mode 1 charges tyreWear against statZ or energy; other modes add it to extraTime, which
        // computeScore counts into position.
        if (CircuitGame.mode == 1) {
            if (CircuitGame.playStyle == 0) {
                // Damage records only what was actually there. For example, statZ 2 against tyreWear 5
                // adds 2 to damageZ, while statZ still drops to -3.
                if (this.statZ < option.tyreWear)
                    this.damageZ += this.statZ;
                else
                    this.damageZ += option.tyreWear;
                this.statZ -= option.tyreWear;
                // An exact use-up pins the value at 0, marks depleted and sends targetSlot to 0.
                if (i == 1) {
                    this.depleted = true;
                    this.statZ = 0;
                    this.targetSlot = 0;
                }
            } else if (CircuitGame.playStyle == 1) {
                this.energy -= option.tyreWear;
                if (i == 1) {
                    this.depleted = true;
                    this.energy = 0;
                    this.targetSlot = 0;
                }
            }
        } else
            this.extraTime += option.tyreWear;
        // An overrun halts the car in every mode with stopReason 3.
        if (i == 2) {
            this.stopReason = 3;
            this.halted = true;
            GameResources.playSound(GameResources.TIREFAILURE_SND);
        }
        // Curved checkpoints charge nothing for the option's brakeWear.
        if (!this.checkpoint.isCurved())
            if (CircuitGame.playStyle == 0) {
                // As with damageZ, damageA only records what statA still held; falling below zero
                // halts with stopReason 2.
                if (this.statA < option.brakeWear)
                    this.damageA += this.statA;
                else {
                    this.damageA += option.brakeWear;
                }
                this.statA -= option.brakeWear;
                if (this.statA < 0) {
                    this.stopReason = 2;
                    this.halted = true;
                    GameResources.playSound(GameResources.BLOCAGE_SND);
                }
            } else if (CircuitGame.playStyle == 1) {
                this.energy -= option.brakeWear;
                if (this.energy < 0) {
                    this.stopReason = 2;
                    this.halted = true;
                    GameResources.playSound(GameResources.BLOCAGE_SND);
                }
            }
        // The adjust points chosen during the move are charged now and reset to 0. playStyle 0
        // takes each from its own stat and records damage; playStyle 1 charges only adjustFirst
        // against energy.
        if (CircuitGame.playStyle == 0) {
            this.statD -= this.adjustThird;
            this.damageD += this.adjustThird;
            this.adjustThird = 0;
            this.statB -= this.adjustSecond;
            this.damageB += this.adjustSecond;
            this.adjustSecond = 0;
            this.statA -= this.adjustFirst;
            this.damageA += this.adjustFirst;
            this.adjustFirst = 0;
            if ((this.statA < 0) && (!this.finished)) {
                this.stopReason = 2;
                this.halted = true;
                GameResources.playSound(GameResources.BLOCAGE_SND);
            }
        } else if (CircuitGame.playStyle == 1) {
            this.energy -= this.adjustFirst;
            this.adjustFirst = 0;
            if ((this.energy < 0) && (!this.finished)) {
                this.stopReason = 2;
                this.halted = true;
                GameResources.playSound(GameResources.BLOCAGE_SND);
            }
        }
        // The first option with a corner anchors the route. Later options move it on by
        // one entry, wrapping to 0, but only after the current count has run out.
        if ((option.corner != -1) && (this.lapCount > 0)) {
            if (this.routeAnchor == -1) {
                this.routeAnchor = option.corner;
                this.routeIndex = this.routeAnchor;
                this.routeCounter = option.cornerStops;
            } else if ((option.corner != this.routeAnchor) &&
                    (this.routeCounter == 0)) {
                this.routeAnchor += 1;
                // Wraps so the anchor cycles through every lookupY entry.
                if (this.routeAnchor >= CircuitGame.lookupY.length)
                    this.routeAnchor = 0;
                this.routeIndex = this.routeAnchor;
                this.routeCounter = CircuitGame.lookupY[this.routeAnchor];
            }
        }
        // Reaching the car's own sector restores statZ. With controlMode 1, it also returns one
        // point of statB and refills statE.
        if (this.checkpoint.kind == this.sectorId) {
            // Clearing sectorHits lets checkOvertake act again after the next crossing.
            this.inSector = false;
            this.sectorPassed = true;
            this.resetCount += 1;
            this.sectorHits = 0;
            this.statZ = this.baseStatZ;
            if ((this.statB < this.baseStatB) && (RaceClient.instance.controlMode == 1)) {
                this.statB += 1;
                this.statE = this.baseStatE;
            }
        }
    }

    /**
     * Counts down the route, then settles the move, records it and stops timing. At a checkpoint
     * whose serial is not -1 and not the anchor, the count drops and at zero the anchor advances,
     * wrapping, and reloads its count from lookupY; e.g. with three entries anchor 2 moves to 0.
     * At the anchor itself the count only drops. With serial -1 the count drops until empty, then
     * routeIndex keeps the anchor and the anchor returns to -1 so processMove can anchor anew.
     * checkpoint must be set.
     */
    public final void finishMove(long paramLong) {
        if (this.lapCount > 0) {
            if (this.checkpoint.serial != -1) {
                if (this.checkpoint.serial != this.routeAnchor) {
                    this.routeCounter -= 1;
                    if (this.routeCounter <= 0) {
                        this.routeAnchor += 1;
                        if (this.routeAnchor >= CircuitGame.lookupY.length)
                            this.routeAnchor = 0;
                        this.routeIndex = this.routeAnchor;
                        this.routeCounter = CircuitGame.lookupY[this.routeAnchor];
                    }
                } else if (this.routeCounter > 0) {
                    this.routeCounter -= 1;
                }
            } else {
                if ((this.routeAnchor != -1) && (this.routeCounter > 0)) {
                    this.routeCounter -= 1;
                } else {
                    if (this.routeAnchor != -1)
                        this.routeIndex = this.routeAnchor;
                    this.routeAnchor = -1;
                }
            }
        }
        // clearTotals zeros the summed totals; the per-part values are left for updateTotals and
        // setBaseAdjust to rebuild.
        clearTotals();
        resetMove();
        setPaused(false);
        stampMoveTime();
        if (CircuitGame.mode == 1) {
            // An empty history still records the current checkpoint, so each Keyframes has at
            // least one position.
            if (this.moveHistory.size() == 0)
                this.moveHistory.addElement(this.checkpoint);
            Keyframes localKeyframes = new Keyframes(this.lapNumber, this.targetSlot, this.moveHistory);
            this.lapRecords.add(localKeyframes);
            this.moveHistory.removeAllElements();
            this.routeCodes = "";
        }
        this.lapStarted = false;
        // Skipped when processMove already closed timing at the finish crossing.
        if (this.timing) {
            this.totalActiveTime += paramLong - this.moveEnterTime;
            this.timing = false;
        }
        this.attacking = false;
    }

    /**
     * At stage 2, before a second sector hit, the car starts attacking when the option's
     * spaces exceed remaining + adjustSecond − adjustFirst. For example, remaining 3 and
     * adjustFirst 1 give 2, so 3 spaces trigger it.
     */
    public final void checkOvertake(MoveOption option) {
        if ((this.stage == 2) && (this.sectorHits <= 1)) {
            int i = 0 - this.adjustFirst;
            int j = i + this.adjustSecond;
            if (option.spaces > this.remaining + j)
                this.attacking = true;
        }
    }

    /**
     * Halts with stopReason 3, the same reason as a tyre overrun, but plays no sound.
     */
    public final void halt() {
        this.stopReason = 3;
        this.halted = true;
    }

    /**
     * Zeros only the summed totals; the adjust, base and fixed parts stay.
     */
    private void clearTotals() {
        this.bonusU = 0;
        this.totalFirst = 0;
        this.totalSecond = 0;
        this.bonusY = 0;
        this.totalThird = 0;
        this.bonusZ = 0;
    }

    /**
     * Resets race progress for a new round but keeps stats, damage, points, pitCount, the previous
     * best values, the move counters, moveHistory and lapRecords; reachable isn't recomputed here.
     */
    public final void resetRound() {
        this.lapCount = 0;
        this.finished = false;
        this.halted = false;
        this.depleted = false;
        this.inSector = false;
        this.arrivalPlace = -1;
        this.signature = -1723;
        this.moving = false;
        this.updated = false;
        this.flagged = false;
        this.targetSlot = 0;
        this.moveSteps = 0;
        this.remaining = 0;
        this.routeIndex = -1;
        this.routeAnchor = -1;
        this.routeCounter = 0;
        this.moveStartTime = 0L;
        this.lastRoll = -1;
        this.lapNumber = 0;
        this.lapStarted = false;
        this.lastTickTime = 0L;
        this.bestLapTime = Long.MAX_VALUE;
        this.fewestLaps = 1000;
        this.fewestLapsIndex = 0;
        this.lapsAtLastCheck = 0;
        this.stopReason = 0;
        this.pendingMoves.removeAllElements();
        this.syncCount = 0;
    }

    /**
     * Returns the car to its constructor values, including stats, energy, damage and all three
     * move lists, and rebuilds reachable; the move counters, logs, images and sectorId are left
     * alone.
     */
    public final void resetAll() {
        this.pitCount = 0;
        this.penalty = 0;
        this.position = 0;
        this.points = 0;
        this.gridPlace = -1;
        this.lapCount = 0;
        this.extraTime = 0;
        this.finished = false;
        this.arrivalPlace = -1;
        this.signature = -1723;
        this.maxEnergy = 20;
        this.baseStatZ = 6;
        this.baseStatA = 3;
        this.baseStatB = 3;
        this.baseStatC = 3;
        this.baseStatD = 3;
        this.baseStatE = 2;
        this.energy = this.maxEnergy;
        this.statZ = this.baseStatZ;
        this.statA = this.baseStatA;
        this.statB = this.baseStatB;
        this.statC = this.baseStatC;
        this.statD = this.baseStatD;
        this.statE = this.baseStatE;
        this.damageZ = 0;
        this.damageA = 0;
        this.damageB = 0;
        this.damageC = 0;
        this.damageD = 0;
        this.damageE = 0;
        this.resetCount = 0;
        this.rolled = false;
        this.halted = false;
        this.depleted = false;
        this.inSector = false;
        this.sectorPassed = false;
        this.paused = false;
        this.hitD = false;
        this.hitC = false;
        this.hitE = false;
        this.moving = false;
        this.updated = false;
        this.flagged = false;
        this.targetSlot = 0;
        this.moveSteps = 0;
        this.remaining = 0;
        this.routeIndex = -1;
        this.routeAnchor = -1;
        this.routeCounter = 0;
        this.bonusU = 0;
        this.sectorHits = 0;
        this.totalFirst = 0;
        this.totalSecond = 0;
        this.bonusY = 0;
        this.totalThird = 0;
        this.bonusZ = 0;
        this.extraFirst = 0;
        this.fixedFirst = 0;
        this.adjustFirst = 0;
        this.baseSecond = 0;
        this.adjustSecond = 0;
        this.baseThird = 0;
        this.adjustThird = 0;
        this.moveStartTime = 0L;
        this.lastRoll = -1;
        this.lapNumber = 0;
        this.lapStarted = false;
        this.lastTickTime = 0L;
        this.bestLapTime = Long.MAX_VALUE;
        this.previousBestTime = Long.MAX_VALUE;
        this.fewestLaps = 1000;
        this.previousFewestLaps = 1000;
        this.fewestLapsIndex = 0;
        this.lapsAtLastCheck = 0;
        this.pendingMoves.removeAllElements();
        this.moveHistory.removeAllElements();
        this.lapRecords.removeAllElements();
        this.routeCodes = "";
        updateSlots();
    }

    /**
     * position is fewestLaps + extraTime + the best lap's minutes, with the minutes capped at 100;
     * e.g. 6 turns, extraTime 2 and 3 minutes give 11. The values used are then kept as the
     * previous ones.
     */
    public final void computeScore() {
        long l;
        if ((l = TimeFormatter.toMinutes(this.bestLapTime)) > 100L)
            l = 100L;
        this.position = (this.fewestLaps + this.extraTime + (int) l);
        this.previousFewestLaps = this.fewestLaps;
        this.previousBestTime = this.bestLapTime;
    }

    // Marks which of the 7 slots may be chosen next; while moving only the target slot is allowed.
    private void updateSlots() {
        if (this.moving) {
            for (int j = 0; j < 7; j++)
                if (j == this.targetSlot)
                    this.reachable[j] = true;
                else {
                    this.reachable[j] = false;
                }
            return;
        }
        // k is the lowest reachable slot: one below targetSlot, and only when that is above 0, up
        // to three more slots down, each needing one more resource. In playStyle 0 these are statB
        // above 0, then statA above 0, then statD above 1; in playStyle 1 energy above 0, 1 and 2.
        // Slots from k to targetSlot + 1 are reachable; e.g. targetSlot 4 with all stats 3 gives
        // slots 0 to 5, and targetSlot 1 gives 0 to 2.
        int k = this.targetSlot - 1;
        if (CircuitGame.playStyle == 0) {
            if ((k > 0) && (this.statB > 0)) {
                k--;
                if (this.statA > 0) {
                    k--;
                    if (this.statD > 1)
                        k--;
                }
            }
        } else if (CircuitGame.playStyle == 1)
            if ((k > 0) && (this.energy > 0)) {
                k--;
                if (this.energy > 1) {
                    k--;
                    if (this.energy > 2)
                        k--;
                }
            }
        for (int i = 0; i < 7; i++)
            if (i < k)
                this.reachable[i] = false;
            else if (i > this.targetSlot + 1)
                this.reachable[i] = false;
            else {
                this.reachable[i] = true;
            }
    }

    // Each extra roll may cause a hit; a halted car is sent to the position listed for that roll.
    public final Bone pickCheckpoint(MoveOption option) {
        Bone space = option.entry;
        if (option.hazardCount > 0) {
            // hazardIds needs at least hazardCount ':'-separated integers. A missing entry
            // throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            String[] hazardIds = option.hazardIds.split(":");
            for (int i = 0; i < option.hazardCount; i++) {
                // Each hazard takes its own roll, logged through logMoveC.
                int j = RollTables.rollD20Plus1();
                logMoveC(j);
                int k = 0;
                // With no players a roll under 6 is a hit, otherwise a roll under 5, so hits are
                // more likely with zero players.
                if (RaceClient.instance.getPlayerCount() == 0) {
                    if (j < 6) {
                        takeHitE();
                        countYield();
                        if (this.halted) {
                            // The first hazard that halts the car ends the loop; its id is
                            // resolved through getDriver, the same way readSyncData2 restores
                            // checkpoint.
                            k = Integer.parseInt(hazardIds[i]);
                            return RaceClient.instance.getDriver(k);
                        }
                    }
                } else if (j < 5) {
                    takeHitE();
                    countYield();
                    if (this.halted) {
                        k = Integer.parseInt(hazardIds[i]);
                        return RaceClient.instance.getDriver(k);
                    }
                }
            }
        }
        return space;
    }

    /**
     * Writes a fixed 114-byte record: 15 booleans, 35 bytes, 8 shorts, 2 ints and 5 longs, in the
     * order readSyncData2 reads them. writeByte keeps only the low 8 bits and readByte
     * sign-extends, so byte fields round-trip only from -128 to 127; e.g. 200 comes back as -56.
     * hitE, damage counters, points and the totals aren't sent. Any exception, including a null
     * checkpoint, is logged and returns false.
     */
    public final boolean writeSyncData2(DataOutputStream paramDataOutputStream) {
        try {
            paramDataOutputStream.writeBoolean(this.finished);
            paramDataOutputStream.writeBoolean(this.rolled);
            paramDataOutputStream.writeBoolean(this.halted);
            paramDataOutputStream.writeBoolean(this.depleted);
            paramDataOutputStream.writeBoolean(this.inSector);
            paramDataOutputStream.writeBoolean(this.sectorPassed);
            paramDataOutputStream.writeBoolean(this.paused);
            paramDataOutputStream.writeBoolean(this.hitD);
            paramDataOutputStream.writeBoolean(this.hitC);
            paramDataOutputStream.writeBoolean(this.moving);
            paramDataOutputStream.writeBoolean(this.updated);
            paramDataOutputStream.writeBoolean(this.lapStarted);
            paramDataOutputStream.writeBoolean(this.timing);
            paramDataOutputStream.writeBoolean(this.flagged);
            paramDataOutputStream.writeBoolean(this.attacking);

            paramDataOutputStream.writeByte(this.lapCount);
            paramDataOutputStream.writeByte(this.carIndex);
            paramDataOutputStream.writeByte(this.pitCount);
            paramDataOutputStream.writeByte(this.penalty);
            paramDataOutputStream.writeByte(this.gridPlace);
            paramDataOutputStream.writeByte(this.racePlace);
            paramDataOutputStream.writeByte(this.finalPlace);
            paramDataOutputStream.writeByte(this.arrivalPlace);

            paramDataOutputStream.writeByte(this.stage);
            paramDataOutputStream.writeByte(this.maxEnergy);
            paramDataOutputStream.writeByte(this.baseStatZ);
            paramDataOutputStream.writeByte(this.baseStatA);
            paramDataOutputStream.writeByte(this.baseStatB);
            paramDataOutputStream.writeByte(this.baseStatC);
            paramDataOutputStream.writeByte(this.baseStatD);
            paramDataOutputStream.writeByte(this.baseStatE);
            paramDataOutputStream.writeByte(this.energy);
            paramDataOutputStream.writeByte(this.statZ);
            paramDataOutputStream.writeByte(this.statA);
            paramDataOutputStream.writeByte(this.statB);
            paramDataOutputStream.writeByte(this.statC);
            paramDataOutputStream.writeByte(this.statD);
            paramDataOutputStream.writeByte(this.statE);
            paramDataOutputStream.writeByte(this.adjustFirst);
            paramDataOutputStream.writeByte(this.adjustSecond);
            paramDataOutputStream.writeByte(this.adjustThird);
            paramDataOutputStream.writeByte(this.resetCount);
            paramDataOutputStream.writeByte(this.targetSlot);
            paramDataOutputStream.writeByte(this.remaining);
            paramDataOutputStream.writeByte(this.routeAnchor);
            paramDataOutputStream.writeByte(this.routeIndex);
            paramDataOutputStream.writeByte(this.routeCounter);
            paramDataOutputStream.writeByte(this.stopReason);
            paramDataOutputStream.writeByte(this.sectorHits);
            paramDataOutputStream.writeByte(this.sectorId);

            // Shorts hold -32768 to 32767, which still fits the fewestLaps start of 1000.
            paramDataOutputStream.writeShort(this.position);
            paramDataOutputStream.writeShort(this.extraTime);
            paramDataOutputStream.writeShort(this.lapNumber);
            paramDataOutputStream.writeShort(this.fewestLaps);
            paramDataOutputStream.writeShort(this.previousFewestLaps);
            paramDataOutputStream.writeShort(this.fewestLapsIndex);
            paramDataOutputStream.writeShort(this.lapsAtLastCheck);
            paramDataOutputStream.writeShort(this.syncCount);

            // The checkpoint is sent as its ownId and turned back into a position on the reading
            // side.
            paramDataOutputStream.writeInt(this.checkpoint.ownId);
            paramDataOutputStream.writeInt(this.signature);

            paramDataOutputStream.writeLong(this.lastTickTime);
            paramDataOutputStream.writeLong(this.bestLapTime);
            paramDataOutputStream.writeLong(this.previousBestTime);
            paramDataOutputStream.writeLong(this.moveEnterTime);
            paramDataOutputStream.writeLong(this.totalActiveTime);
            return true;
        } catch (Exception localE) {
            Log.logOut("CCar::writeSyncData() failed");
        }
        return false;
    }

    /**
     * Must read fields in exactly the order writeSyncData2 writes them. On an exception it returns
     * false with the fields read so far already replaced.
     */
    public final boolean readSyncData2(DataInputStream paramDataInputStream) {
        try {
            this.finished = paramDataInputStream.readBoolean();
            this.rolled = paramDataInputStream.readBoolean();
            this.halted = paramDataInputStream.readBoolean();
            this.depleted = paramDataInputStream.readBoolean();
            this.inSector = paramDataInputStream.readBoolean();
            this.sectorPassed = paramDataInputStream.readBoolean();
            this.paused = paramDataInputStream.readBoolean();
            this.hitD = paramDataInputStream.readBoolean();
            this.hitC = paramDataInputStream.readBoolean();
            this.moving = paramDataInputStream.readBoolean();
            this.updated = paramDataInputStream.readBoolean();
            this.lapStarted = paramDataInputStream.readBoolean();
            this.timing = paramDataInputStream.readBoolean();
            this.flagged = paramDataInputStream.readBoolean();
            this.attacking = paramDataInputStream.readBoolean();

            this.lapCount = paramDataInputStream.readByte();
            this.carIndex = paramDataInputStream.readByte();
            this.pitCount = paramDataInputStream.readByte();
            this.penalty = paramDataInputStream.readByte();
            this.gridPlace = paramDataInputStream.readByte();
            this.racePlace = paramDataInputStream.readByte();
            this.finalPlace = paramDataInputStream.readByte();
            this.arrivalPlace = paramDataInputStream.readByte();

            this.stage = paramDataInputStream.readByte();
            this.maxEnergy = paramDataInputStream.readByte();
            this.baseStatZ = paramDataInputStream.readByte();
            this.baseStatA = paramDataInputStream.readByte();
            this.baseStatB = paramDataInputStream.readByte();
            this.baseStatC = paramDataInputStream.readByte();
            this.baseStatD = paramDataInputStream.readByte();
            this.baseStatE = paramDataInputStream.readByte();
            this.energy = paramDataInputStream.readByte();
            this.statZ = paramDataInputStream.readByte();
            this.statA = paramDataInputStream.readByte();
            this.statB = paramDataInputStream.readByte();
            this.statC = paramDataInputStream.readByte();
            this.statD = paramDataInputStream.readByte();
            this.statE = paramDataInputStream.readByte();
            this.adjustFirst = paramDataInputStream.readByte();
            this.adjustSecond = paramDataInputStream.readByte();
            this.adjustThird = paramDataInputStream.readByte();
            this.resetCount = paramDataInputStream.readByte();
            this.targetSlot = paramDataInputStream.readByte();
            this.remaining = paramDataInputStream.readByte();
            this.routeAnchor = paramDataInputStream.readByte();
            this.routeIndex = paramDataInputStream.readByte();
            this.routeCounter = paramDataInputStream.readByte();
            this.stopReason = paramDataInputStream.readByte();
            this.sectorHits = paramDataInputStream.readByte();
            this.sectorId = paramDataInputStream.readByte();

            this.position = paramDataInputStream.readShort();
            this.extraTime = paramDataInputStream.readShort();
            this.lapNumber = paramDataInputStream.readShort();
            this.fewestLaps = paramDataInputStream.readShort();
            this.previousFewestLaps = paramDataInputStream.readShort();
            this.fewestLapsIndex = paramDataInputStream.readShort();
            this.lapsAtLastCheck = paramDataInputStream.readShort();
            this.syncCount = paramDataInputStream.readShort();

            // The id is resolved through getDriver, so the checkpoint becomes whatever that lookup
            // returns for it.
            int i = paramDataInputStream.readInt();
            this.checkpoint = RaceClient.instance.getDriver(i);
            this.signature = paramDataInputStream.readInt();
            this.lastTickTime = paramDataInputStream.readLong();
            this.bestLapTime = paramDataInputStream.readLong();
            this.previousBestTime = paramDataInputStream.readLong();
            this.moveEnterTime = paramDataInputStream.readLong();
            this.totalActiveTime = paramDataInputStream.readLong();
        } catch (Exception localE2) {
            Log.logOut("CCoureur::readSyncData() failed");
            return false;
        }
        // Totals and reachable aren't in the stream, so they are rebuilt from the fields just
        // read; this also sets lastRoll back to -1.
        if (this.moving)
            updateTotals(-1);
        updateSlots();
        return true;
    }

}
