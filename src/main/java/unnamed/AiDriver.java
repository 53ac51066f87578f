/*
 * Drives a computer-controlled player against one CircuitGame, held in a static field that every
 * AiDriver shares. tick acts at most once per decisionInterval milliseconds. When the selected Car
 * is not moving it picks a target slot through chooseGear; otherwise it ranks the game's candidate
 * moves through pickBestCandidate. Either way the decision ends in a call back into the game:
 * splitSelected, applyCandidate or acceptSelection. Helpers score candidates by wear, free spaces
 * and sibling position, and decide on overtaking from per-hit stat losses. computeSituation and
 * setMode derive a Bonus and its mode from the game's tier and phase.
 */
package unnamed;

import java.util.Vector;

/**
 *  Controllore del pilota computerizzato.
 */
public final class AiDriver extends Player {
    /**
     * Minimum milliseconds between two decisions in tick; being static, it sets the same pace for
     * every AiDriver.
     */
    public static long decisionInterval = 1000L;
    /**
     * Shared by all instances and by the static helpers, which read it without a null check, so a
     * game must be set before tick or those helpers run.
     */
    public static CircuitGame game;

    static {
        game = null;
    }
    
    /**
     * Builds a fresh player with nSlots slots and slot 1 selected; the race replaces the shared
     * game only when it is non-null.
     */
    public AiDriver(String name, String theme, int nSlots, CircuitGame race) {
        super(name, theme, nSlots);
        this.selected = 1;
        this.setGame(race);
    }
    
    /**
     * Copies p's identity, scoring and timing fields so this driver carries on from p's state,
     * with slot 1 selected.
     */
    public AiDriver(String name, Player p, CircuitGame race) {
        super(name);
        this.selected = 1;
        for (int i = 0; i < this.slotCount; ++i) {
            this.slots[i] = p.getSlot(i);
            // Each slot taken from p is reset to updated false and pitCount 1.
            this.slots[i].updated = false;
            this.slots[i].pitCount = 1;
        }
        this.theme = p.theme;
        this.playerId = p.playerId;
        this.active = p.active;
        this.score = p.score;
        this.capacity = p.capacity;
        this.remaining = p.remaining;
        this.moveCount = p.moveCount;
        this.lastStamp = p.lastStamp;
        this.totalDuration = p.totalDuration;
        this.timing = p.timing;
        this.setGame(race);
    }
    
    /**
     * Ignoring null lets a constructor given no race keep the game already shared; a different
     * non-null game replaces it for every AiDriver.
     */
    public final void setGame(CircuitGame g) {
        if (g == null || g == game) {
            return;
        }
        AiDriver.game = g;
    }
    
    public final boolean tick() {
        final long now = System.currentTimeMillis();
        // With the default 1000 and a last action at 1000, a call at 1500 returns false and a call
        // at 2300 acts.
        if (now < this.lastActionTime + AiDriver.decisionInterval) {
            return false;
        }
        // The time is stamped before deciding, so the next tick waits a full interval even when
        // the chosen helper returns early.
        this.lastActionTime = now;
        final Car selUnit = AiDriver.game.getSelectedUnit();
        if (!selUnit.moving) {
            chooseGear(this, selUnit);
            return true;
        }
        pickBestCandidate(this, selUnit);
        return true;
    }
    
    /**
     * Picks the slot for the selected car and asks the game to split at it. The wanted gear comes
     * from the checkpoint's handles at routeCounter, where a negative counter reads entry 0. It
     * can then drop by one and be capped by limitMoves. The slot rises at most one step above
     * targetSlot. Going down, each further step needs the next stat in turn: statB positive, then
     * statA positive, then statD above 1. For example, targetSlot 5 and gear 2 with statB 1 and
     * statA 0 give slot 3. A gear five or more below leaves targetSlot unchanged.
     */
    public static final void chooseGear(final Player me, final Car selUnit) {
        if (selUnit == null || selUnit.finished || selUnit.halted) {
            return;
        }
        final Bone ground = selUnit.checkpoint;
        if (ground == null) {
            return;
        }
        int tableIndex = selUnit.routeCounter;
        if (tableIndex < 0) {
            tableIndex = 0;
        }
        final int sector = selUnit.targetSlot;
        int desiredGear = ground.handles[tableIndex];
        // On tier 0, a kind-1 checkpoint lowers the gear by one unless stage is 1, and never below
        // 1.
        if (AiDriver.game.tier == 0 && selUnit.stage != 1 && ground.kind == 1) {
            --desiredGear;
            if (desiredGear < 1) {
                desiredGear = 1;
            }
        }
        // Only gears above 1 are checked, and limitMoves may lower them.
        if (desiredGear > 1) {
            desiredGear = limitMoves(desiredGear, selUnit, new Vector());
        }
        int targetSlotIndex = sector;
        if (desiredGear > sector) {
            targetSlotIndex = sector + 1;
        } else if (desiredGear == sector) {
            targetSlotIndex = sector;
        } else if (desiredGear == sector - 1) {
            targetSlotIndex = desiredGear;
        } else if (desiredGear == sector - 2) {
            // Two below: drop two slots only if statB is positive, else one.
            targetSlotIndex = ((selUnit.statB > 0) ? desiredGear : (sector - 1));
        } else if (desiredGear == sector - 3) {
            targetSlotIndex = sector - 1;
            if (selUnit.statB > 0) {
                targetSlotIndex = sector - 2;
                if (selUnit.statA > 0) {
                    targetSlotIndex = sector - 3;
                }
            }
        } else if (desiredGear == sector - 4) {
            targetSlotIndex = sector - 1;
            if (selUnit.statB > 0) {
                targetSlotIndex = sector - 2;
                if (selUnit.statA > 0) {
                    targetSlotIndex = sector - 3;
                    if (selUnit.statD > 1) {
                        targetSlotIndex = sector - 4;
                    }
                }
            }
        }
        AiDriver.game.splitSelected(me.playerId, targetSlotIndex);
    }
    
    /**
     * Scans the game's candidates and applies the best one, where lower tyreWear plus three times
     * brakeWear wins. Ties are broken by free space, sibling order or mode, depending on the
     * checkpoint and candidate kinds.
     */
    public static final void pickBestCandidate(final Player me, final Car selUnit) {
        if (selUnit == null || selUnit.finished || selUnit.halted) {
            return;
        }
        // A still car gets a gear choice first, and the ranking below then runs as well.
        if (!selUnit.moving) {
            chooseGear(me, selUnit);
        }
        final Bone ground = selUnit.checkpoint;
        int score = 1000;
        int penaltyScore = 1000;
        MoveOption bestAlt = null;
        boolean overtaking = false;
        int oConsidered = 0;
        // Iterating over a copy means changes to game.candidates made by the calls below do not
        // affect this pass.
        final Vector candidates = new Vector(AiDriver.game.candidates);
        for (int i = 0; i < candidates.size(); ++i) {
            final MoveOption alt = (MoveOption) candidates.elementAt(i);
            // For example, tyreWear 2 and brakeWear 1 score 5.
            final int altScore = alt.tyreWear + 3 * alt.brakeWear;
            if (bestAlt == null) {
                score = altScore;
                bestAlt = alt;
                // penaltyScore holds the best entry's free spaces; it only decides equal-score
                // ties against kind-0 entries further down.
                penaltyScore = freeSpaces(alt.entry);
                // When the first candidate lies on the car's own sector, the overtaking test runs
                // once, and a yes ends the search with that candidate.
                if (bestAlt.entry.kind == selUnit.sectorId) {
                    overtaking = shouldOvertake(me, selUnit);
                    oConsidered = 1;
                    if (overtaking) {
                        break;
                    }
                }
                continue;
            }
            // Curved entries are judged first. Any case below that neither continues nor breaks
            // falls through to the checkpoint-kind comparisons.
            if (alt.entry.isCurved()) {
                // oConsidered makes shouldOvertake run at most once per pass.
                if (oConsidered == 0) {
                    oConsidered = 1;
                    overtaking = shouldOvertake(me, selUnit);
                }
                if (overtaking) {
                    // While overtaking, a curved entry replaces a non-curved best whatever its
                    // score, and one on the car's own sector ends the search.
                    if (!bestAlt.entry.isCurved()) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                        if (bestAlt.entry.kind != selUnit.sectorId) {
                            continue;
                        }
                        break;
                    }
                    else if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                        if (bestAlt.entry.kind != selUnit.sectorId) {
                            continue;
                        }
                        break;
                    }
                    else if (altScore == score) {
                        if (alt.entry.kind == selUnit.sectorId) {
                            bestAlt = alt;
                            freeSpaces(alt.entry);
                            break;
                        }
                        if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                            bestAlt = alt;
                            penaltyScore = freeSpaces(alt.entry);
                            continue;
                        }
                    }
                }
                else {
                    // Without overtaking, curved entries are only weighed from a curved
                    // checkpoint; otherwise they are skipped outright.
                    if (!ground.isCurved()) {
                        continue;
                    }
                    if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                        continue;
                    }
                    else if (altScore == score) {
                        if (alt.entry.kind == selUnit.sectorId) {
                            bestAlt = alt;
                            freeSpaces(alt.entry);
                            break;
                        }
                        if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                            bestAlt = alt;
                            penaltyScore = freeSpaces(alt.entry);
                            continue;
                        }
                    }
                }
            }
            // On a kind-0 checkpoint, a kind-0 tie goes to fewer free spaces and then to
            // isBetterSlot, unless the best is already kind 1. A kind-1 tie replaces a non-kind-1
            // best; otherwise it uses isBetterSlot at depth 1, or the higher mode.
            if (ground.kind == 0) {
                if (alt.entry.kind == 0) {
                    if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                    }
                    else if (altScore == score && bestAlt.entry.kind != 1) {
                        final int altWeight = freeSpaces(alt.entry);
                        if (altWeight < penaltyScore) {
                            penaltyScore = altWeight;
                            bestAlt = alt;
                        }
                        // After a switch on the line above, this compares alt with itself, which
                        // isBetterSlot answers false, so nothing more changes.
                        if (altWeight == penaltyScore && isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                            bestAlt = alt;
                        }
                    }
                }
                else if (alt.entry.kind == 1) {
                    if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                    }
                    else if (altScore == score) {
                        if (bestAlt.entry.kind != 1) {
                            penaltyScore = freeSpaces(alt.entry);
                            bestAlt = alt;
                        }
                        else if (alt.entry.depth == 1) {
                            if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                                penaltyScore = freeSpaces(alt.entry);
                                bestAlt = alt;
                            }
                        }
                        else if (alt.entry.mode > bestAlt.entry.mode) {
                            penaltyScore = freeSpaces(alt.entry);
                            bestAlt = alt;
                        }
                    }
                }
            }
            else if (ground.kind == 1) {
                if (alt.entry.kind == 0) {
                    if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                    }
                    else if (altScore == score) {
                        if (selUnit.routeCounter <= 0) {
                            // A kind-0 tie is reweighed by free spaces only when the best entry
                            // has serial -1 or shares the checkpoint's serial.
                            if (bestAlt.entry.serial == -1 || bestAlt.entry.serial == ground.serial) {
                                final int altWeight = freeSpaces(alt.entry);
                                if (altWeight < penaltyScore) {
                                    penaltyScore = altWeight;
                                    bestAlt = alt;
                                }
                                if (altWeight == penaltyScore && isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                                    bestAlt = alt;
                                }
                            }
                        }
                        else if (alt.entry.siblingId < bestAlt.entry.siblingId) {
                            penaltyScore = freeSpaces(alt.entry);
                            bestAlt = alt;
                        }
                    }
                }
                else if (alt.entry.kind == 1) {
                    if (altScore < score) {
                        score = altScore;
                        penaltyScore = freeSpaces(alt.entry);
                        bestAlt = alt;
                    }
                    else if (altScore == score) {
                        if (selUnit.routeCounter <= 0) {
                            if (selUnit.routeAnchor == alt.entry.serial) {
                                if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                                    penaltyScore = freeSpaces(alt.entry);
                                    bestAlt = alt;
                                }
                            }
                            else if (alt.entry.depth == 1) {
                                if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                                    penaltyScore = freeSpaces(alt.entry);
                                    bestAlt = alt;
                                }
                            }
                            else if (alt.entry.mode > bestAlt.entry.mode) {
                                penaltyScore = freeSpaces(alt.entry);
                                bestAlt = alt;
                            }
                        }
                        else if (selUnit.routeCounter == 1) {
                            if (isBetterSlot(ground, alt.entry, bestAlt.entry)) {
                                penaltyScore = freeSpaces(alt.entry);
                                bestAlt = alt;
                            }
                        }
                        else if (alt.entry.mode > bestAlt.entry.mode) {
                            penaltyScore = freeSpaces(alt.entry);
                            bestAlt = alt;
                        }
                    }
                }
            }
        }
        // A paused car whose best candidate carries any wear accepts the current selection
        // instead. For example, a best score of 0 while paused still applies the candidate, as
        // does any score when not paused.
        if (bestAlt != null) {
            if (score > 0 && selUnit.paused) {
                AiDriver.game.acceptSelection(me.playerId);
            }
            else {
                AiDriver.game.applyCandidate(me.playerId, bestAlt);
            }
        }
        else if (selUnit.paused) {
            AiDriver.game.acceptSelection(me.playerId);
        }
    }
    
    /**
     * Lowers the gear one step at a time while the most spaces among options with no brake or tyre
     * wear exceeds the threshold plus half the sum of both range values. With range values
     * 4 and 10, the limit is 4 + 7 = 11. An input of 1 or more never returns below 1, and inputs
     * of 1 or less come back unchanged.
     */
    public static final int limitMoves(final int gear, final Car c, final Vector buff) {
        int result = gear;
        if (gear > 1) {
            // collectTargets fills buff with options for this gear, and the same buff is handed to
            // each lower-gear call.
            AiDriver.game.collectTargets(buff, gear, -1, c, true);
            int maxSpaces = 0;
            for (int i = 0; i < buff.size(); ++i) {
                final MoveOption e = (MoveOption) buff.elementAt(i);
                if (e.brakeWear == 0 && e.tyreWear == 0) {
                    if (e.spaces > maxSpaces) {
                        maxSpaces = e.spaces;
                    }
                }
            }
            // rangeTable is indexed by gear, so gear must be a valid row there.
            final int threshold = CircuitGame.rangeTable[gear][0];
            if (maxSpaces > threshold + 0.5f * (CircuitGame.rangeTable[gear][1] + threshold)) {
                // Recursion stops at gear 1 or once the limit holds, so it goes at most gear minus
                // 1 levels deep.
                result = limitMoves(result - 1, c, buff);
            }
        }
        return result;
    }
    
    /**
     * Ranks candidate against current by siblingId relative to the checkpoint. A candidate below
     * the checkpoint wins over a current above it, or over a lower current below it. A candidate
     * at or above the checkpoint wins only when current is above and the candidate is higher
     * still. With checkpoint 5: candidate 3 beats current 7, 4 beats 2, 8 beats 6, and candidate 5
     * never wins, nor does a candidate equal to current.
     */
    public static final boolean isBetterSlot(final Bone ground, final Bone candidate, final Bone current) {
        if (candidate.siblingId < ground.siblingId) {
            if (current.siblingId > ground.siblingId) {
                return true;
            }
            if (candidate.siblingId > current.siblingId) {
                return true;
            }
        }
        else if (current.siblingId > ground.siblingId && candidate.siblingId > current.siblingId) {
            return true;
        }
        return false;
    }
    
    /**
     * A kind-0 bone with an order other than 0 and game.maxGroupSize gives 3 minus its parts;
     * otherwise it gives 2 minus its parts, and in both cases the result is floored at 0. If such
     * a bone has exactly 2 parts and a non-null first part, the first part's own parts are counted
     * instead. Other kinds return their part count. For example, order 2, maxGroupSize 4 and 1
     * part give 2.
     */
    public static final int freeSpaces(final Bone b) {
        int result = 0;
        if (b.kind == 0) {
            int used = b.parts.size();
            if (b.order != 0 && b.order != AiDriver.game.maxGroupSize) {
                result = 3 - used;
                if (result < 0) {
                    result = 0;
                }
            }
            else {
                if (used == 2) {
                    final Bone first = (Bone) b.parts.elementAt(0);
                    if (first != null) {
                        used = first.parts.size();
                    }
                }
                result = 2 - used;
                if (result < 0) {
                    result = 0;
                }
            }
        }
        else {
            result = b.parts.size();
        }
        return result;
    }
    
    /**
     * Says no for a null car, at lapCount equal to Car.minLaps, with no sector hits, or outside a
     * sector. The sectorHits check keeps the later divisions from dividing by zero. Certain stage
     * and tier pairs force a yes. Otherwise each stat's average loss per hit, in integer division,
     * is compared with its current value. For example, baseStatZ 20, statZ 8 and 3 hits give 4,
     * which is below 8, so the next test runs.
     */
    public static final boolean shouldOvertake(final Player me, final Car c) {
        if (c == null) {
            return false;
        }
        if (c.lapCount == Car.minLaps) {
            return false;
        }
        if (c.sectorHits == 0) {
            return false;
        }
        if (!c.inSector) {
            return false;
        }
        if ((c.stage == 1 && (AiDriver.game.tier == 1 || AiDriver.game.tier == 2)) || ((c.stage == 2 || c.stage == 0) && AiDriver.game.tier == 0)) {
            return true;
        }
        final int avgA = (c.baseStatZ - c.statZ) / c.sectorHits;
        if (avgA >= c.statZ) {
            return true;
        }
        final int avgB = (c.baseStatB - c.statB) / c.sectorHits;
        if (avgB > c.statB) {
            return true;
        }
        // With nothing remaining, the statA, statC and statD tests are skipped and the answer is
        // no.
        if (me.remaining == 0) {
            return false;
        }
        final int avgC = (c.baseStatA - c.statA) / c.sectorHits;
        if (avgC > c.statZ) {
            return true;
        }
        final int avgD = (c.baseStatC - c.statC) / c.sectorHits;
        // The answer is no only when both the statC and statD losses are at most their values and
        // neither value is exactly 1.
        if (avgD <= c.statC && c.statC != 1) {
            final int avgE = (c.baseStatD - c.statD) / c.sectorHits;
            if (avgE <= c.statD && c.statD != 1) {
                return false;
            }
            return true;
        }
        else {
            return true;
        }
    }
    
    /**
     * Builds a Bonus from the car's per-lap stat losses; c.lapCount must be nonzero, since every
     * loss divides by it. mode is 1 on tier 0 and 0 on tiers 1 and 2, becoming 2 in phase 0 when
     * lapCount is Car.minLaps minus 1. It stays -1 on any other tier.
     */
    public final Bonus computeSituation(final Car c) {
        int a = 0;
        int b = 0;
        int cBonus = 0;
        int dBonus = 0;
        int e = 0;
        int mode = -1;
        if (AiDriver.game.tier == 0) {
            mode = 1;
        }
        if (AiDriver.game.tier == 1 || AiDriver.game.tier == 2) {
            mode = 0;
            if (AiDriver.game.phase == 0 && c.lapCount == Car.minLaps - 1) {
                mode = 2;
            }
        }
        int lapProgress = 0;
        // remaining caps how many of the D, C and A flags may be set, checked in that order. For
        // example, remaining 1 with both statD and statC qualifying sets only dBonus.
        if (this.remaining > 0) {
            int threshold = this.remaining;
            final int statDLoss = (c.baseStatD - c.statD) / c.lapCount;
            if (statDLoss > c.statD || c.statD == 1) {
                dBonus = 1;
                --threshold;
            }
            final int statCLoss = (c.baseStatC - c.statC) / c.lapCount;
            if (threshold > 0 && (statCLoss > c.statC || c.statC == 1)) {
                cBonus = 1;
                --threshold;
            }
            final int statALoss = (c.baseStatA - c.statA) / c.lapCount;
            if (threshold > 0 && statALoss > c.statZ) {
                a = 1;
            }
        }
        final int statBLoss = (c.baseStatB - c.statB) / c.lapCount;
        if (statBLoss > c.statB) {
            // b and e carry the whole amount lost so far, not the per-lap figure, and only when
            // the per-lap loss exceeds the current value.
            b = c.baseStatB - c.statB;
        }
        final int statELoss = (c.baseStatE - c.statE) / c.lapCount;
        if (statELoss > c.statE) {
            e = c.baseStatE - c.statE;
        }
        // The last argument counts the flags set, from 0 to 3.
        final Bonus bonusSituation = new Bonus(0, a, b, cBonus, dBonus, e, mode, a + cBonus + dBonus);
        return bonusSituation;
    }
    
    /**
     * c is not read; any rawValue of 10 or more counts as ready.
     */
    public final boolean isReady(final Car c, final int rawValue) {
        if (rawValue < 10) {
            return false;
        }
        return true;
    }
    
    /**
     * Same mode rule as computeSituation, but other tiers leave b.tyreType as it was.
     */
    public final void setMode(final Car c, final Bonus b) {
        if (AiDriver.game.tier == 0) {
            b.tyreType = 1;
        }
        if (AiDriver.game.tier == 1 || AiDriver.game.tier == 2) {
            b.tyreType = 0;
            if (AiDriver.game.phase == 0 && c.lapCount == Car.minLaps - 1) {
                b.tyreType = 2;
            }
        }
    }
}
