/*
 * Models one sprite-pool entry: a map item, trigger, door-backed object or creature whose
 * behaviour follows its type record's category, kind and variant. The low 16 bits of flags hold
 * the object index plus one into MapRenderer's objectData and objectFlags arrays, which hold
 * position, layer, scale and animation mode, while plan carries creature stats and AI state. Each
 * turn, update keeps or replaces the current action and dispatches it, and stepTowardTarget moves
 * the object toward plan.destX/destY and resolves arrival there. syncMask, writeState and
 * readState save and restore a unit under one bit mask. The static scratch arrays are shared by
 * all units, so their results must be read before the next call refills them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {
    public static int version = 1;

    /**
     * Interleaved (dx, dy) tile offsets read through DataReader; findFreeNeighbour and trySideStep
     * index pairs 0 to 3, so at least eight entries are needed.
     */
    private static final byte[] neighbourOffsets = DataReader.readByteArray(13);

    /**
     * Interleaved (dx, dy) tile steps for eight directions; updateFocus and retreatToRally index
     * pairs 0 to 7, and deployEscorts turns a stored direction back into a pair.
     */
    private static final byte[] neighbourSteps = DataReader.readByteArray(14);

    /**
     * Chance per health class that planFeed compares against App.nextShort(); it is indexed by
     * classifyHealth, so it needs four entries.
     */
    private static final short[] chanceThresholds = DataReader.readShortArray(15);

    /**
     * Five weights per row and one row per (situation, health class); chooseRandomAction reads row
     * (situation * 4 + health) * 5, so three situations need 60 entries. Columns 0 to 4 weight the
     * choices numbered 0 to 4 in that method.
     */
    private static final short[] actionWeights = DataReader.readShortArray(16);

    /**
     * Type record whose category, kind and variant select behaviour; it is null after clear and
     * after a temporary pickup in execute, and respawnAt, kill and readState replace it.
     */
    public LabelRecord unitType;

    /**
     * Creature state and stats; the AI methods assume it is set, while writeState and readState
     * also handle units whose plan is null.
     */
    public PackedState plan;

    public Unit prevLink;

    public Unit nextLink;

    /**
     * Tile index on the 32-tile-wide map, x + y * 32; for example, tile (5, 3) is 101.
     */
    public short tileIndex;

    /**
     * 0 for no name, 1 when nameId is a ResourceTable key, 2 when it is a MapRenderer text id;
     * describeTarget and findTextIndex switch on it.
     */
    private int nameSource;

    private int nameId;

    /**
     * The low 16 bits hold the object index plus one, or the vertex index plus one when bit
     * 0x2000000 is set. Among the higher bits, 0x10000 marks the unit as gone, 0x20000 lets kill
     * act, 0x1000000 marks a body, 0x8000000 is the pickCandidate reservation, and 0x800000 makes
     * syncMask save the full state.
     */
    public int flags;

    /**
     * Its use depends on the type: the amount carried by a temporary pickup, 1 for a category 3
     * object, the command index plus the 0x100 ready bit for category 15, and four-bit escort
     * directions written by updateFocus for creatures.
     */
    public int commandBits;

    /**
     * Up to four equally near bodies that planFeed collects before its random pick.
     */
    private static final Unit[] candidates = new Unit[4];

    /**
     * Parallel to choiceWeights; holds up to five option codes offered by chooseRandomAction.
     */
    private static final int[] choiceKinds = new int[5];

    /**
     * Option weights, which are turned into running totals before the roll.
     */
    private static final int[] choiceWeights = new int[5];

    /**
     * Permutation of four direction indices, filled by seekDirection and trySideStep.
     */
    private static final int[] directionOrder = new int[4];

    /**
     * Four (dx, dy) tile steps written by fillDirections, in the order they are to be tried.
     */
    private static final int[] moveDeltas = new int[8];

    /**
     * First path step (dx, dy) in tiles, which findPath writes for tryMoveTo.
     */
    private static final int[] pairScratch = new int[2];

    /**
     * Push direction per axis (-1, 0 or 1) in pushAway.
     */
    private static final int[] deltaScratch = new int[2];

    /**
     * Push distance in tiles per axis in pushAway.
     */
    private static final int[] stepScratch = new int[2];

    /**
     * Up to four candidates gathered by pickCandidate before the random pick.
     */
    private static final Unit[] neighbourScratch = new Unit[4];

    /**
     * Pixel point of the free tile found by findFreeNeighbour, which chooseRandomAction reads
     * afterwards.
     */
    private static final int[] targetScratch = new int[2];

    /**
     * Point written by storeFocus and read at once by distanceFrom; being static, it belongs to
     * whichever unit called storeFocus last.
     */
    public static int focusX;

    public static int focusY;

    /**
     * Returns the resource string for source 1, the map text for source 2, and null when no name
     * was set, as after clear.
     */
    public final String describeTarget() {
        if (nameSource == 1)
            return ResourceTable.getString(nameId);
        if (nameSource == 2)
            return MapRenderer.getText(nameId).toString();
        return null;
    }

    public final void setNameKey(int key) {
        nameId = key;
        nameSource = 1;
    }

    /**
     * readState uses this when it restores a saved text index.
     */
    public final void setNameText(int textId) {
        nameId = textId;
        nameSource = 2;
    }

    /**
     * Resets the entry for reuse. nameId keeps its old value, but nameSource 0 makes
     * describeTarget return null.
     */
    public final void clear() {
        unitType = null;
        nextLink = null;
        prevLink = null;
        tileIndex = 0;
        flags = 0;
        commandBits = 0;
        plan = null;
        nameSource = 0;
    }

    public final void destroy() {
        GameWorld.releaseSprite(this);
    }

    /**
     * Applies per-type setup to the unit's map object once unitType is set. Category 2 creatures
     * copy template stats and take their position from objectData. Categories 2, 8 and 10 gain
     * flag 0x20000, the bit kill needs before it acts. Category 3 objects get layer or scale
     * changes and commandBits 1, and category 15 reads its command from its tile.
     */
    public final void initFromType() {
        byte category = unitType.category, kind = unitType.kind;
        setNameKey(unitType.titleKey);
        if (category == 2) {             int objectIndex = getObjectIndex();
            // Templates are grouped three per kind, so kind 4 variant 2 uses template 14.
            plan.stats = BattleState.templates[(kind * 3) + unitType.variant].copy();
            plan.stats.posX = plan.destX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
            plan.stats.posY = plan.destY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
            int layer = 0, scale = 0;
            // Layer defaults to 0 and is written in every case below; scale is written only when a
            // branch set it, so other kinds keep their current scale.
            if (kind == 5) {
                layer = 8;
                MapRenderer.objectFlags[objectIndex] |= 262144;
            } else if (kind == 4) layer = 3;
             else if (kind == 10) layer = 1;
             else if (kind == 14) scale = 64;
             else if (kind == 15) scale = 72;
             else if (unitType.variant == 0 && (kind == 1 || kind == 3)) scale = 44;
            if (scale != 0)
                MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = (short)scale;

            MapRenderer.objectData[MapRenderer.objectLayerOffset + objectIndex] = (short)layer;
            flags |= 131072;
         } else if (category == 7 && kind != 6 && (flags & 0x2000000) == 0) {             int objectIndex = getObjectIndex();
            MapRenderer.objectFlags[objectIndex] &= -65537;
         } else if (category != 8 && category != 10) {
             // Categories 8 and 10 skip this block and fall to the final else, where they get flag
             // 0x20000 like category 2.
             if (category == 3) {                 int objectIndex = getObjectIndex();
                if (kind == 1 || kind == 5) MapRenderer.objectData[MapRenderer.objectLayerOffset + objectIndex] = 4;
                 else if (unitType.typeCode == 69) MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = 99;
                commandBits = 1;
             } else if (category == 15)              refreshCommand();
         } else {             flags |= 131072;
        }
    }

    /**
     * Returns -1 when the low 16 bits are zero; callers index arrays with the result directly.
     */
    public final int getObjectIndex() {
        return (flags & 0xFFFF) - 1;
    }

    /**
     * Reacts by category: 11 and 6 are picked up, 8 hurts the player, and 15 fires its stored
     * command.
     */
    public final void execute() {
        byte category;
        if ((category = unitType.category) == 11 || category == 6) {
            pickUp();
            // A temporary pickup also cuts its object's link entry to -1 and drops its type after
            // pickUp.
            if (isTempSprite()) {
                MapRenderer.objectData[MapRenderer.objectLinkOffset + getObjectIndex()] = -1;
                unitType = null;
            }
        } else if (category == 8) {
            // Category 8 triggers the hit reaction, deals 3 damage through GameSession and shows
            // its message; the unit itself stays.
            GameSession.onHit(null, false);
            GameSession.takeDamage(3, this);
            MessageOverlay.showText(StringResources.getString100());
        } else if (category == 15) {
            triggerEvent();
        }
    }

    /**
     * Grants the item by kind and reports it. Kinds 0, 4 and 5 return early when the grant or heal
     * is refused, which skips the sound and releaseSprite, so the item stays on the map. Every
     * other path ends by playing sound 1 and releasing the sprite.
     */
    private void pickUp() {
         byte kind = unitType.kind;
          byte variant = unitType.variant;
          if (kind == 2) {
              GameSession.grant(kind, variant, 1, false);
             GameSession.showHint(2, false);
          } else if (kind == 8) {
              GameSession.grant(kind, variant, 1, false);
              TextFormatter.setPattern(StringResources.getString131());
              TextFormatter.addArg(MainCanvas.tagText);
              TextFormatter.addArg(unitType.getName().toUpperCase());
              TextFormatter.addArg(unitType.getName());
             MainCanvas.showDialog(null,  TextFormatter.getFormatted(), 4, 1);
             MainCanvas.lastScreen = unitType;
          } else if (kind == 0) {
             if (!GameSession.grant(kind, variant, 1, false)) {
                 TextFormatter.setPattern(StringResources.getString101());
                 TextFormatter.addArg(unitType.getTitle());
                 TextFormatter.format(MessageOverlay.nextMessageBuffer());
                 MessageOverlay.commitMessage();
                 return;
             }
              TextFormatter.setPattern(StringResources.getString134());
              TextFormatter.addArg(unitType.getName());
              TextFormatter.format(MessageOverlay.acquireMessageBuffer(1));
             MessageOverlay.commitMessage();
          } else if (kind == 4) {
             GameSession.showHint(9, false);
              // Temporary pickups carry their amount in commandBits. Other units sum the point
              // records at their tile; for example, records of 50 and 10 give 60.
              int amount = commandBits;
             if (!isTempSprite()) {
                  amount = sumBonusPoints();
             }
             // An amount of 1 uses the singular pattern and anything else the plural one.
             if (amount == 1) {
                  TextFormatter.setPattern(StringResources.getString135());
                  TextFormatter.addIntArg(amount);
                  TextFormatter.format(MessageOverlay.acquireMessageBuffer(1));
             } else {
                  TextFormatter.setPattern(StringResources.getString136());
                  TextFormatter.addIntArg(amount);
                  TextFormatter.format(MessageOverlay.acquireMessageBuffer(1));
             }
             MessageOverlay.commitMessage();
             // The amount message is committed before the grant, so a refused grant shows both
             // messages and leaves the item in place.
             if (!GameSession.grant(kind, 0, amount, false)) {
                 MessageOverlay.showText(StringResources.getString137());
                 return;
             }
          } else if (kind == 5) {
              // Variant 1 heals 20 and any other variant 40; a refused heal leaves the item.
              int heal = 40;
             if (variant == 1) heal = 20;
             if (!GameSession.changeHp(heal)) {
                 MessageOverlay.showText(StringResources.getString151());
                 return;
             }
             GameSession.showHint(8, false);
          } else if (kind == 1) {
             // Selects the weapon only when its bit in unlockedFlags is clear (variant 3 tests
             // 0x8), so picking up a known weapon does not switch to it.
             if ((GameSession.unlockedFlags & (1 << variant)) == 0) GameSession.setWeapon(variant);
             GameSession.grant(kind, variant, 1, false);
             ByteRecord rec;
             // Weapons whose record has a nonzero ammo cost also grant item kind 3 of the record's
             // ammo type.
             if ((rec = BattleState.records[variant]).getAmmoCost() != 0)
                 GameSession.grant(3, rec.getAmmoType(), variant, false);
             TextFormatter.setPattern(StringResources.getString134());
             TextFormatter.addArg(unitType.getName());
             TextFormatter.format(MessageOverlay.acquireMessageBuffer(1));
             MessageOverlay.commitMessage();
             GameSession.showCombatHint(variant, false);
          }
          SoundPlayer.play(1);
          GameWorld.releaseSprite(this);
     }

    /**
     * Fires only after refreshCommand has set the 0x100 ready bit. It scans the tile's records for
     * type 58, sets the current level's exit bit and hands the record's packed value to GameWorld
     * as a pending selection.
     */
    private void triggerEvent() { if ((commandBits & 0x100) == 0) return; 
        // Tile bit 8 says the tile has a lookup entry; without it, error 16 is shown and nothing
        // else happens.
        if ((MapRenderer.tileMap[tileIndex] & 8) == 0) {
            App.showErrorCode(16);
            return;
        }
        // A lookup entry packs the first record in bits 10 to 19 and the record count in bits 20
        // to 26, with three table slots per record. A start of 5 and a count of 2 give j = 15 and
        // end = 21, which visits records at 15 and 18.
        int entry = MapRenderer.lookupTable[MapRenderer.findLookupIndex(tileIndex)], j =
        3 * ((entry & 0xffc00) >> 10), end = j + 3 * ((entry & 0x7f00000) >> 20);
         for (; j < end; j += 3) {
            if (MapRenderer.spriteTable[j] == 58) {
                // Level n sets bit n - 1, so level 3 sets 0x4; level 1 also sets bit 0 of
                // levelsLeft.
                GameSession.exitsOpened |= 1 << (MainCanvas.levelNumber - 1);
                if (MainCanvas.levelNumber == 1)
                    GameSession.levelsLeft |= 0x1;
                int packed;
                // The four bytes of the record's second slot are placed again at shifts 0, 8, 13
                // and 18 before applyPendingSelect consumes them.
                GameWorld.pendingSelect =
                (packed = MapRenderer.spriteTable[j + 1]) & 0xff | ((packed >> 8) & 0xff) << 8 | ((packed >> 16) & 0xff) << 13 |
                ((packed >> 24) & 0xff) << 18;
                GameWorld.applyPendingSelect();
                 return;
             }
         }
     }

    /**
     * Finds the unit's tile from its object position at 64 pixels per tile, and stores the low
     * byte of the first type-58 record as the command. The 0x100 ready bit is added unless the
     * level is 9 and the matching exitsOpened bit is still clear.
     */
    private void refreshCommand() { int objectIndex = getObjectIndex();
         // Example: pixel (200, 130) gives tile (3, 2) and index 2 * 32 + 3 = 67.
         int tile =
         (MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6) * 32 +
         (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6);
         if ((MapRenderer.tileMap[tile] & 8) == 0) {
             App.showErrorCode(16);
             return;
         }
          int entry = MapRenderer.lookupTable[MapRenderer.findLookupIndex(tile)], j =
          3 * ((entry & 0xffc00) >> 10), end = j + 3 * ((entry & 0x7f00000) >> 20);
          while (j < end) {
             // Only the first type-58 record counts; the break ends the search even when the unit
             // is not made ready.
             if (MapRenderer.spriteTable[j] == 58) {
                 commandBits = MapRenderer.spriteTable[j + 1] & 0xff;
                 // On level 9, a command index of 3 needs exitsOpened bit 0x8 before triggerEvent
                 // will act.
                 if (MainCanvas.levelNumber != 9 ||
                (GameSession.exitsOpened & 1 << commandBits) != 0) {
                    commandBits |= 0x100;
                     return;
                 }
                 break;
             }
             j += 3;
         } }

    /**
     * Kinds 12 and above cannot die while stateFlags bit 1 is clear; applyDamage holds them at 1
     * hp and kill ignores them.
     */
    public final boolean isUnkillable() {
        if (unitType.kind >= 12 && (plan.stateFlags & 0x1) == 0)
            return true;
        return false;
    }

    /**
     * Subtracts the damage and holds unkillable units at 1 hp. It then interrupts the current plan
     * unless the action is 6 or 10, and may trigger kind-specific reactions once hp falls below
     * half.
     */
    public final void applyDamage(int damage) {
        BattleCreature stats; int hp = (stats = plan.stats).hp - damage;
        if (isUnkillable() && hp <= 0)
            hp = 1;
        stats.setHp(hp);
        if (hp > 0 && plan.action != 6 && plan.action != 10) {
            plan.clear();
            // Units with no held turns also switch the object to mode 6 in bits 8 to 11 for 250
            // ms.
            if (plan.heldTurns == 0) {                 int objectIndex = getObjectIndex();
                MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x600;
                plan.animTime = App.frameTime + 250;
            }
        }
        // The whole chain below runs only while hp is above 0 and below half of maxHp; for maxHp
        // 100 that is 1 to 49.
        if (hp > 0 && hp < (stats.maxHp / 2))
            if (unitType.kind == 1 && plan.heldTurns == 0 &&
            GameSession.currentStats.characterLevel > (1 + unitType.variant) * 3 && (App.nextInt() & 0x3) == 0) {
                // A kind 1 unit reaches here when the player's level exceeds (1 + variant) * 3 (6
                // for variant 1) and the low two bits of a roll are zero, a 1-in-4 chance. It then
                // switches to action 4.
                TextFormatter.setPattern(StringResources.getString126());
                TextFormatter.addArg(describeTarget());
                TextFormatter.format(MessageOverlay.nextMessageBuffer());
                MessageOverlay.commitMessage();
                plan.clear();
                plan.action = 4;
                // actionArg is 2 plus nextShort() % 3; needsReplan keeps action 4 while
                // actionTurns is below it.
                plan.actionArg = (short)(2 + (App.nextShort() % 3));
            } else if (unitType.kind == 6 && plan.heldTurns == 0 && (plan.stateFlags & 0x1000) == 0) {
                // Kind 6 sets stateFlags 0x1000 once; kill sets the same bit for kind 6.
                plan.stateFlags |= 4096;
            } else if (unitType.kind == 14) {                 int index = MapRenderer.findLookupIndex(32), entry;
                 if (((entry = MapRenderer.lookupTable[index]) & 0x78000000) >> 27 == 0) {
                    MapRenderer.lookupTable[index] = entry & 0x87ffffff | (((entry & 0x78000000) >> 27) + 1 << 27);
                    GameWorld.runCellScript(0, 1, 61440, true);
                }
            } else if (unitType.kind == 13) {
                if ((MapRenderer.lookupTable[MapRenderer.findLookupIndex(1023)] & 0x78000000) >> 27 == 0)
                    GameWorld.runCellScript(31, 31, 61440, true);
            } else if (unitType.kind == 15) {
                if ((MapRenderer.lookupTable[MapRenderer.findLookupIndex(32)] & 0x78000000) >> 27 == 0)
                    GameWorld.runCellScript(0, 1, 61440, true);
            }
     }

    /**
     * Acts only when flags has 0x20000 and the unit is not currently unkillable, then clears that
     * bit so a second call does nothing until the bit is set again. Category 10 objects report and
     * vanish, category 9 remains are removed, and category 2 creatures die: they leave a body, may
     * drop loot, give experience and fire level scripts.
     */
    public final void kill(boolean reward) {
         int objectIndex = getObjectIndex();
         byte kind = unitType.kind;
         // objectFlags is copied here, edited along the way and written back at the end, so
         // anything other calls write to this entry in between is replaced.
         int cellFlags = MapRenderer.objectFlags[objectIndex];
         if ((this.flags & 0x20000) != 0 && (this.plan == null || !isUnkillable())) {
             this.flags &= 0xFFFDFFFF;
             byte category;
             // Category 10 kind 1 runs the script of its own tile, and kind 0 shows its stored
             // effects and checks its cell, before the sprite is released.
             if ((category = this.unitType.category) == 10) {                 TextFormatter.setPattern(StringResources.getString118());
                 TextFormatter.addArg(describeTarget());
                 TextFormatter.format(MessageOverlay.nextMessageBuffer());
                 MessageOverlay.commitMessage();
                 if (kind == 1) {                     GameWorld.runCellScript(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6, 61440, true);
                 } else if (kind == 0) {
                     reportEffects();
                     GameWorld.checkCell(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6, 61440);
                 }
                 GameWorld.releaseSprite(this);
             } else if (category == 9) {
                 cellFlags |= 65536;
                 this.flags = this.flags & 0xFEFFFFFF | 0x10000;
                 GameSession.statCounters[5]++;
                 GameWorld.unlinkFromGrid(this);
             } else if (category == 2) {
                 // Bit 0x800000 makes syncMask save this creature's full state.
                 this.flags |= 8388608;
                 // On level 8, counters[0] goes down while counters[1] is nonzero, for a grounded
                 // unit that has stateFlags 0x80 set, 0x4000 clear and neither raise flag in
                 // 0x280000.
                 if (MainCanvas.levelNumber == 8 && !this.isAirborne() && GameWorld.counters[1] != 0 && (this.plan.stateFlags & 0x4000) == 0 && ((this.plan.stateFlags & 0x80) != 0) && (this.flags & 0x280000) == 0)
                     GameWorld.counters[0]--;                 this.plan.clear();
                 // Finishes any movement in progress so the body lies at its destination.
                 this.snapToTarget();
                 // A unit that is already gone leaves no body. Otherwise it becomes a killable
                 // body (0x1020000), and markCrowded hides extra bodies on the same pixel.
                 if ((this.flags & 0x10000) != 0) {
                     cellFlags |= 65536;
                 } else {
                     this.flags |= 0x1020000;
                     this.markCrowded(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex]);
                 }                 this.plan.heldTurns = 0;
                 this.plan.stateFlags &= 0xFDFF;
                 // Kind 0 with stateFlags bit 1 counts into counters[0], and every eighth death
                 // (at 8, 16 and so on) runs the script of tile (0, 1).
                 if (kind == 0 && (this.plan.stateFlags & 0x1) != 0) {
                     GameWorld.counters[0]++;
                     if (GameWorld.counters[0] % 8 == 0)
                         GameWorld.runCellScript(0, 1, 61440, true);
                 }
                 // Leaves the active list and the action queue, then plays mode 8 starting from
                 // the current frame time.
                 GameWorld.deactivate(this);
                 this.unlinkFromQueue();                 cellFlags = cellFlags & 0xFFFFF0FF | 0x800;
                 this.plan.animTime = App.frameTime;
                 // Loot needs reward, neither raise flag and stateFlags 0x80 clear.
                 if (reward && (this.flags & 0x280000) == 0 && (this.plan.stateFlags & 0x80) == 0)
                     this.dropLoot();
                 // Kinds 13, 14 and 15 clear alertPending and check cell (0, 2). Kinds 11 and 5
                 // and units flagged 0x80000 get effect 198, and units flagged 0x200000 get effect
                 // 192, matching the flags raiseUnit sets.
                 if (kind == 14 || kind == 13 || kind == 15) {                     GameSession.alertPending = false;
                     GameWorld.checkCell(0, 2, 61440);
                 } else if (kind != 11 && kind != 5 && (this.flags & 0x80000) == 0) {
                     if ((this.flags & 0x200000) != 0) {                         GameWorld.spawnEffect(192, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 32);
                     } else if (kind == 6) {
                         this.plan.stateFlags |= 4096;
                     }
                 } else {                     GameWorld.spawnEffect(198, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 32);
                 }
                 // Experience starts at the stats level. A unit without raise flags counts as a
                 // kill, and when both killCounts match and the level's achievedMask bit is clear,
                 // a one-time bonus is added: one sixteenth of the gap between the current and
                 // previous level thresholds. Raised units give their base experience and play
                 // sound 0.
                 if (reward && (this.plan.stateFlags & 0x80) == 0) {                     int experience = this.plan.stats.getLevel();
                     if ((this.flags & 0x280000) == 0) {
                         GameSession.countKills();
                         if (GameSession.killCounts[0] == GameSession.killCounts[1] && (GameSession.achievedMask & 1 << MainCanvas.levelNumber - 1) == 0) {
                             // Subtraction binds before >> 4, so the whole gap is divided: (1000 -
                             // 600) >> 4 = 25.
                             int bonus = GameSession.thresholdFor(GameSession.playerLevel) - GameSession.thresholdFor(GameSession.playerLevel - 1) >> 4;
                             // Kind 15 skips the announcement but still earns the bonus.
                             if (kind != 15) {
                                 SoundPlayer.playSimple(9);
                                 // Two text buffers alternate through textIndex modulo 2.
                                 StringBuffer text = MainCanvas.textBuffers[MainCanvas.textIndex];
                                 MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
                                 text.setLength(0);
                                 TextFormatter.setPattern(StringResources.getString218());
                                 TextFormatter.addArg(GameWorld.levelTitles[MapRenderer.levelIndex - 1]);
                                 TextFormatter.addArg(GameWorld.levelNames[MapRenderer.levelIndex - 1]);
                                 TextFormatter.addIntArg(bonus);
                                 TextFormatter.format(text);
                                 MainCanvas.showTextBuffer(text, 0);
                             }                             experience += bonus;
                            GameSession.achievedMask |= 1 << MainCanvas.levelNumber - 1;
                        }
                    } else {                         SoundPlayer.play(0);
                    }
                    GameSession.addExperience(experience);
                }
                // Most creatures become the category 9 body type of the same kind and variant.
                // Kinds 2, 4, 5 and 11, and units already gone or raised, are removed instead and
                // lose the killable and body bits.
                if ((this.flags & 0x290000) == 0 && kind != 4 && kind != 2 && kind != 5 && kind != 11) {
                    this.unitType = ResourceTable.findEntry(9, kind, this.unitType.variant);
                } else {
                    this.flags = this.flags & 0xFEFDFFFF | 0x10000;
                    GameWorld.unlinkFromGrid(this);
                    cellFlags |= 65536;
                }
                // Clears both raise flags, so a body never carries them.
                this.flags &= 0xFFD7FFFF;
                this.setNameKey(this.unitType.titleKey);
                MainCanvas.markDirty();
            }
             MapRenderer.objectFlags[objectIndex] = cellFlags;
             MainCanvas.drawMapCursor();
             return;
         }
     }

    /**
     * Rolls loot by kind. A unit whose stateFlags already has 0x4 gets no roll. The flag is set at
     * the end even when nothing dropped, except after the kind 1 early return.
     */
    private void dropLoot() { int   objectIndex = getObjectIndex(),
         objectType = 0,
         itemKind   = 0,
         variant    = 0,
         amount     = 0;
         byte kind = unitType.kind;
         if ((plan.stateFlags & 0x4) != 0)
             return;
         if (kind == 1) {
             if (App.nextShort() < 51)
                 return;
             // The amount is nextInt() % 4 plus 8, 4 or 2 for variants 2, 1 and 0; variant 1 with
             // a roll of 3 gives 7.
             amount = App.nextInt() % 4;
             if (unitType.variant == 2) {                 amount += 8;
             } else if (unitType.variant == 1) {                 amount += 4;
             } else {
                 amount += 2;
             }             objectType = 114;
             itemKind = 4;
         } else if (kind == 7) {
             // Kind 7 drops item 105 when the low byte of a roll is at least 153, which is 103 of
             // the 256 values.
             if ((App.nextInt() & 0xFF) >= 153) {
                 objectType = 105;
                 itemKind = 0;
                 variant = 7;
             }
         } else if (kind == 8) {
             if (App.nextShort() >= 128) {
                 // Variant 2 always gets item 99 variant 1, and variant 1 gets it on a coin flip;
                 // the others get item 98 variant 0.
                 if (unitType.variant == 2 || (unitType.variant == 1 && (App.nextInt() & 0x1) != 0)) {                     objectType = 99;
                     variant = 1;
                 } else {
                     objectType = 98;
                     variant = 0;
                 }                 itemKind = 0;
             }
         } else if (kind == 2) {
             // Variant 1 of kind 2 first needs nextShort() of at least 102. After that, a roll
             // below 50 picks the 98/99 item, and anything else picks a points item sized as for
             // kind 1.
             if (unitType.variant != 1 || App.nextShort() >= 102) {
                 if (App.nextShort() < 50) {
                     if (unitType.variant == 2 || (unitType.variant == 1 && (App.nextInt() & 0x1) != 0)) {                         objectType = 99;
                         variant = 1;
                     } else {
                         objectType = 98;
                         variant = 0;
                     }                     itemKind = 0;
                 } else {
                     amount = App.nextInt() % 4;
                     if (unitType.variant == 2) {                         amount += 8;
                     } else if (unitType.variant == 1) {                         amount += 4;
                     } else {
                         amount += 2;
                     }
                     objectType = 114;
                     itemKind = 4;
                 }
             }
        } else if (kind == 14) {             objectType = 125;
            // Kinds 14, 12 and 13 drop item kind 8 unconditionally, with variants 0, 2 and 1.
            itemKind = 8;
            variant = 0;
        } else if (kind == 12) {             objectType = 126;
            itemKind = 8;
            variant = 2;
        } else if (kind == 13) {             objectType = 127;
            itemKind = 8;
            variant = 1;
        }
        // objectType 0 means nothing dropped; a drop spawns at the object's pixel position.
        if (objectType != 0)
            GameWorld.spawnTempSprite(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 6, itemKind, objectType, variant, amount);
        plan.stateFlags |= 4;
    }

    /**
     * Builds one dialog from the type-47 records at the unit's tile, joined by '|'. Low byte 255
     * appends map text, type 4 grants points from bits 8 to 23, and other types grant item index
     * bits 8 to 15 with a count in bits 16 to 23, forced to 1 for type 2.
     */
    public final void reportEffects() {
         StringBuffer text = new StringBuffer(StringResources.getString127());
         if ((MapRenderer.tileMap[tileIndex] & 8) == 0) {
             App.showErrorCode(7);
             return;
         }
         int entry = MapRenderer.lookupTable[MapRenderer.findLookupIndex(tileIndex)], j =
         3 * ((entry & 0xffc00) >> 10), end = j + 3 * ((entry & 0x7f00000) >> 20);
         for (; j < end; j += 3) {
             if (MapRenderer.spriteTable[j] == 47) {                 int value, effectType;
                 if ((effectType = (value = MapRenderer.spriteTable[j + 1]) & 0xff) == 255) {
                     text.append((Object) MapRenderer.getText(value >> 8));
                } else if (effectType == 4) {                     int amount = value >> 8 & 0xffff;
                     // Example: value 0x030504 has type 4, so 0x0305 = 773 points are granted.
                     GameSession.grant(4, 0, amount, false);
                     TextFormatter.setPattern(StringResources.getString132());
                     TextFormatter.addIntArg(amount);
                     TextFormatter.format(text);
                 } else {                     int index = (value >> 8) & 0xff, amount = (value >> 16) & 0xff;
                     // Example: value 0x020A03 grants 2 of item 10 of type 3; type 2 would grant
                     // just 1.
                     if (effectType == 2)
                         amount = 1;
                     GameSession.grant(effectType, index, amount, false);
                     TextFormatter.setPattern("%1 %2");
                     TextFormatter.addIntArg(amount);
                     TextFormatter.addArg(ResourceTable.findEntry(6, effectType, index)
                    .getName());
                    TextFormatter.format(text);
                }
                text.append('|');
             }
         }
         // Removes the last character, the separator appended after the final record.
         text.setLength(text.length() - 1);
         MainCanvas.showDialog(null, text, 4, 1);
     }

    /**
     * Sums the point amounts of records with type 47 and low byte 4 at the unit's tile; a lookup
     * index of 0 yields 0.
     */
    private int sumBonusPoints() {  int total = 0, index;
         if ((index = MapRenderer.findLookupIndex(tileIndex)) != 0) {
             int entry = MapRenderer.lookupTable[index], j =
             3 * ((entry & 0xffc00) >> 10), end = j + 3 * ((entry & 0x7f00000) >> 20);
             for (; j < end; j += 3) {                 int value = MapRenderer.spriteTable[j + 1];
                 if (MapRenderer.spriteTable[j] == 47 && (value & 0xff) == 4)
                     total += value >> 8 & 0xffff;
             }
         }
         return total;
     }

    /**
     * Returns false when the object already sits at its destination. Otherwise stepTowardTarget
     * runs until it stops moving, which fires resolveArrival on the last step, and the final
     * position is written to the stats and to objectData.
     */
    public final boolean snapToTarget() {   int objectIndex = getObjectIndex(); PackedState state;
        if (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] == (state = plan).destX && MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] == state.destY)
            return false;
        while (stepTowardTarget()) ;
        state.stats.posX = state.destX;
        state.stats.posY = state.destY;
        MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short)state.destX;
        MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short)state.destY;
        MapRenderer.updateObjectCell(objectIndex);
        return true;
    }

    /**
     * Aims at the player in pool slot 1. It plans action 3 against a hit unit when an attack is in
     * range on a shared row or column and the line's first hit is the player or a category 10 kind
     * 2 object. Every other case plans action 2 with argument 1, moving toward the player.
     */
    private void seekTarget() {
        Unit player = GameWorld.spritePool[1]; int attack;
        if ((attack = chooseAttack(player)) != -1) {
            // Range is measured from MainCanvas.cursorX/cursorY, the player's pixel position.
            int range = BattleState.tileDistance(distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY));              ByteRecord record = BattleState.records[attack];
            this.plan.stats.weapon = attack;
            int tileX = player.tileIndex % 32, tileY = player.tileIndex / 32, objectIndex = getObjectIndex();
            if ((MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6 == tileX || MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6 == tileY) && range <= record.getMaxRange() && range >= record.getMinReach()) {
                 GameWorld.traceLine(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MainCanvas.cursorX, MainCanvas.cursorY, this, 21671);
                Unit hit;
                 // && binds tighter than ||, so any category 1 hit qualifies whatever its kind.
                 if (GameWorld.firstHit != null && ((hit = GameWorld.firstHit).unitType.category == 10 && hit.unitType.kind == 2 || hit.unitType.category == 1)) {
                    this.plan.action = 3;
                    this.plan.actionArg = hit.getSlotIndex();
                    return;
                } }
        }         this.plan.action = 2;
        this.plan.actionArg = 1;
     }

    /**
     * Maps plan.action to a handler: 1, 2, 4, 5 and 14 move, 8 side-steps, 3 queues an attack, 6
     * idles, 13 retreats, 11 counts down and 10 summons. Other codes such as 0, 9 and 12 do
     * nothing here.
     */
    private void dispatchPlan() {   byte action = plan.action; PackedState state = plan;
        if (action == 2 || action == 1 || action == 5 || action == 4 || action == 14) {
            seekDirection();
        } else if (action == 8) {
            trySideStep();
        } else if (action == 3) {
            // Argument 1 means the player, so the attack gets no target unit; any other argument
            // names the target's pool slot.
            if (state.actionArg == 1)
                state.actionTarget = null;
             else state.actionTarget = GameWorld.spritePool[state.actionArg];
             this.linkIntoQueue();
         } else if (action == 6) {
             this.handleIdle();
         } else if (action == 13) {
             this.retreatToRally();
         } else if (action == 11) {
             this.handleCountdown();
         } else if (action == 10) {
             this.queueSummon();
         }
    }

    /**
     * Clears the plan, then picks by kind when GameSession.isUnrestricted() or the unit is
     * airborne. Otherwise it plans action 14, a single step in a random direction.
     */
    private void planNext() {   byte kind = unitType.kind; plan.clear();
        if (GameSession.isUnrestricted() || isAirborne()) {
            if (kind == 10) {
                planCounter();
            } else if (kind == 7) {             planGuard(); } else if (kind == 5) {
            tryUseAbility();
        } else if (kind == 4) {
            planFeed();
        } else if (kind == 1) {
            planApproach();
        } else if (kind == 15) {             chooseRandomAction(); } else {
            seekTarget();
            // Kind 6 re-aims on arrival through actionFlags 2, and kind 8 gets actionFlags 4 when
            // it attacks while stateFlags bit 1 is clear.
            if (kind == 6) {
                plan.actionFlags |= 2;
            } else if (kind == 8 && (plan.stateFlags & 1) == 0 && plan.action == 3)
                plan.actionFlags |= 4;
        }
        } else plan.action = 14;
    }

    /**
     * Returns true to keep the current action and false to make update plan a new one. Plans end
     * after 16 turns, when neither GameSession.isUnrestricted() nor isAirborne() holds, and at
     * once for actions 0 and 3. Other actions last as long as their own test holds.
     */
    private boolean needsReplan() {         byte action = plan.action; PackedState state = plan;
        if (state.actionTurns >= 16 || !(GameSession.isUnrestricted() || isAirborne())) return false;
        if (action == 3 || action == 0) return false;
        if (action == 8 || action == 6 || action == 13 || action == 10 || action == 11) return true;
        if (action != 2) {
            if (action == 1) {
                // Action 1 lasts until the unit's tile equals the goal tile.
                if (tileIndex != state.goalTileX + state.goalTileY * 32)
                    return true;
             } else if (action == 5 || action == 4) {                 return state.actionTurns < state.actionArg;
            } else if (action == 9) {
                // Action 9 lasts while actionTurns is below actionArg; on the turn they meet, the
                // plan is cleared but still kept for that turn.
                if (state.actionTurns < state.actionArg)
                    return true;
                if (state.actionTurns == state.actionArg) {
                    state.clear();
                    return true;
                }
            }
            return false;
        }         Unit target = GameWorld.spritePool[state.actionArg];
        // Movement toward a non-player unit lasts while the target is on another tile, its tile is
        // empty or holds the target itself, and actionTurns does not exceed the tile distance from
        // the target to this unit's destination. Movement toward the player (argument 1) is
        // replanned every turn.
        if (state.actionArg != 1) {             Unit occupant = GameWorld.findUnitAt(target.tileIndex % 32 << 6, target.tileIndex / 32 << 6, 64943);
            if (target.tileIndex != tileIndex && (occupant == null || occupant == target) && state.actionTurns <= BattleState.tileDistance(target.distanceFrom(state.destX, state.destY)))
                return true;
        }
         return false;
    }

    /**
     * Checks whether a queued attack can still go ahead. Ordinary weapons need a clear trace from
     * the destination to the player. Weapons 37 and 21 aim at a body reserved by pickCandidate:
     * they fail when something stands on it, and otherwise release its reservation bit 0x8000000.
     */
    public final boolean canReachGoal() {
         PackedState state; int attack;
         if ((attack = (state = plan).stats.weapon) != 37 && attack != 21) {
             GameWorld.traceLine(state.destX, state.destY, MainCanvas.cursorX, MainCanvas.cursorY, this, 21669);
             if (GameWorld.firstHit != null)
                 return false;
         } else {
             Unit target;
             if (GameWorld.findUnitAt((target = GameWorld.spritePool[state.actionArg]).plan.destX, target.plan.destY, 64943) != null)
                 return false;
             GameWorld.spritePool[state.actionArg].flags &= 0xF7FFFFFF;
         }
         return true;
    }

    /**
     * Per-turn driver. It clears the queued bit so linkIntoQueue can add the unit again, skips the
     * turn while stateFlags 0x20 is set, keeps or replans, counts the turn and then dispatches.
     * handleIdle treats actionTurns 1 as the first turn of its plan.
     */
    public final void update() { PackedState state;
        if (((state = plan).stateFlags & 0x800) != 0)
            state.stateFlags &= 0xF7FF;
        if ((state.stateFlags & 0x20) != 0)
            return;
        if (!needsReplan())
            planNext();
        state.actionTurns++;
        dispatchPlan();
     }

    /**
     * Returns the attack to use on target, or -1. attackChoiceFor gives two attacks and, at index
     * 2, a chance threshold; an attack counts when the tile distance lies between its record's min
     * reach and max range. When both count, nextShort() at or below the threshold picks the first.
     * The target must share an x or y pixel coordinate and be the first unit the trace hits.
     */
    private int chooseAttack(Unit target) {   int objectIndex = getObjectIndex();
       int     firstAttack   = BattleState.attackChoiceFor(unitType, 0);
         int secondAttack = BattleState.attackChoiceFor(unitType, 1);
          ByteRecord secondInRange = null;
           ByteRecord firstInRange = null;
         int range = BattleState
        .tileDistance(target.distanceFrom(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex]));
          // A repeated second attack is dropped, so a unit with only one distinct attack takes the
          // single-attack path.
          if (firstAttack == secondAttack)
             secondAttack = 0;
        ByteRecord firstRecord;
        if (firstAttack != 0 && (firstRecord = BattleState.records[firstAttack]).getMinReach() <= range && firstRecord.getMaxRange() >= range)
             firstInRange = firstRecord;
        ByteRecord secondRecord;
        if (secondAttack != 0 && (secondRecord = BattleState.records[secondAttack]).getMinReach() <= range && secondRecord.getMaxRange() >= range)
             secondInRange = secondRecord;
         int attack;
         if (secondInRange != null && firstInRange != null) {
            attack = (App.nextShort() <= BattleState.attackChoiceFor(unitType, 2)) ? firstAttack : secondAttack;
        } else if (secondInRange != null) {
            attack = secondAttack;
        } else {
            if (firstInRange == null)
                return -1;
            attack = firstAttack;
        }
         int targetX, targetY;
         // The player's position is the cursor; other targets use their object position.
         if (target.unitType.category == 1) {             targetX = MainCanvas.cursorX;
            targetY = MainCanvas.cursorY;
        } else {             int targetObjectIndex = target.getObjectIndex();
            targetX = MapRenderer.objectData[MapRenderer.objectXOffset + targetObjectIndex];
            targetY = MapRenderer.objectData[MapRenderer.objectYOffset + targetObjectIndex];         }
         // Diagonal targets are rejected, so only a target on a shared row or column can be
         // attacked.
         if (targetX != MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] && targetY != MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex])
            return -1;
         GameWorld.traceLine(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], targetX, targetY, this, 21671);
         if (GameWorld.firstHit != target)
            return -1;
         return attack;
     }

    /**
     * Kind 5 behaviour: variants above 0 try to reserve a body within thresholds[3] that lacks
     * stateFlags 0x4000, and queue weapon 21 on it as action 12. Variant 0, or finding no body,
     * falls back to seekTarget.
     */
    private void tryUseAbility() {     int slot; PackedState state;
        if (unitType.variant > 0 && (slot = pickCandidate(BattleState.thresholds[3], 0, 16384)) != -1) {
            (state = plan).stats.weapon = 21;
            state.actionTarget = GameWorld.spritePool[slot];
            linkIntoQueue();
            state.action = 12;
            state.actionArg = slot;
        } else {
            seekTarget();
        }
    }

    /**
     * Kind 4 behaviour. If a roll against the health-class chance passes, it looks for the nearest
     * bodies on the idle ring that are visible, unoccupied or occupied by this unit, and in the
     * same cell area as the destination. Within thresholds[0] it queues weapon 19 on a random one
     * of them; farther away it moves toward it. Finding no body, or failing the roll, falls back
     * to seekTarget.
     */
    private void planFeed() {  PackedState state = plan;
        int health = classifyHealth(); Unit picks[] = candidates;
        state.clear();
        if (App.nextShort() <= chanceThresholds[health]) {
            // nearest starts at thresholds[2], so only bodies closer than that squared distance
            // are considered.
            int count = 0, nearest = BattleState.thresholds[2];
            if (GameWorld.idleHead != null) {                 Unit body = GameWorld.idleHead;
                do {
                    int objectIndex = body.getObjectIndex();
                    Unit occupant = GameWorld.findUnitAt(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 64943);
                    if ((body.flags & 0x10000) == 0 &&
                    (body.flags & 0x1000000) != 0 &&
                    (occupant == null || occupant == this) &&
                    MapRenderer.sameCell(state.destX, state.destY, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex])) {
                        int dist;
                        // Distances are squared pixels; two tiles apart is 128 * 128 = 16384. A
                        // strictly nearer body restarts the tie list, and equal ones join it up to
                        // four.
                        if ((dist = distanceFrom(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex])) < nearest) {
                            nearest = dist;
                            picks[0] = body;
                            count = 1;
                        } else if (dist == nearest && count < 4)
                            picks[count++] = body;
                    }
                } while ((body = body.plan.ringNext) != GameWorld.idleHead);
            }
            if (count > 0) {
                Unit chosen = picks[App.nextInt() % count];
                if (nearest < BattleState.thresholds[0]) {
                    state.action = 3;
                    state.actionArg = chosen.getSlotIndex();
                    state.stats.weapon = 19;
                    state.actionTarget = chosen;
                    linkIntoQueue();
                } else {
                    state.action = 2;
                    state.actionArg = chosen.getSlotIndex();
                }
            }
        }
        if (state.action == 0)
            seekTarget();
     }

    /**
     * Kind 1 behaviour. When the chosen attack is 14 and nothing blocks the line to the player, it
     * sets a goal on the tile next to the player on its own side and charges there as action 1
     * with actionFlags 1, which doubles its speed. Otherwise it moves toward the player or uses
     * seekTarget.
     */
    private void planApproach() {    int objectIndex = getObjectIndex();
        int attack = chooseAttack(GameWorld.spritePool[1]);
        if (attack != 14) {
            seekTarget();
            return;
        }
        GameWorld.traceLine(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MainCanvas.cursorX, MainCanvas.cursorY, this, 64941);
        if (GameWorld.firstHit != null) {
            plan.action = 2;
            plan.actionArg = 1;
        } else {            plan.stats.weapon = attack;
            int tileX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, tileY =
            MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6, playerX =
            MainCanvas.cursorX   >> 6,
             playerY   = MainCanvas.cursorY >> 6;
             // chooseAttack returns 14 only for a target on a shared row or column, so a different
             // column implies the same row. Example: from tile (3, 7) toward a player at (3, 2),
             // the goal is (3, 3).
             if (tileX == playerX) {
                 plan.goalTileX = tileX;
                 plan.goalTileY = (tileY < playerY) ? playerY - 1 : playerY + 1;
             } else {
                 plan.goalTileX = (tileX < playerX) ? playerX - 1 : playerX + 1;
                 plan.goalTileY = tileY;
            }
            plan.action = 1;
            plan.actionFlags |= 1;
             // Mode 2 goes into bits 8 to 11 of the object flags.
             MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x200;
         }
     }

    /**
     * Kind 7 behaviour. Attack 24 within thresholds[1] switches to action 6 and waits for the
     * player in handleIdle; attack 24 from farther away approaches the player; any other result
     * uses seekTarget. The weapon is set to the chosen attack even when it is -1.
     */
    private void planGuard() {    int attack = chooseAttack(GameWorld.spritePool[1]);
         plan.clear();
         if (attack == 24) {
             if (distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[1]) {
                 plan.action = 6;
             } else {
                 plan.action = 2;
                 plan.actionArg = 1;
             }
         } else {
             seekTarget();
         }
         plan.stats.weapon = attack;
     }

    /**
     * Kind 10 behaviour: seekTarget, plus actionFlags 8 when it decided to attack.
     */
    private void planCounter() {
         seekTarget();
         if (plan.action == 3)
             plan.actionFlags |= 0x8;
     }

    /**
     * Kind 15 behaviour: a weighted random choice among up to five options whose preconditions
     * hold. Situation 2 means the destination shares neither axis with the player, 0 means it is
     * within thresholds[0], and 1 covers the rest. Together with the health class, the situation
     * picks a row of actionWeights.
     */
    private void chooseRandomAction() {         int[] kinds = choiceKinds;
         int[] weights = choiceWeights;
          int situation;
          if (plan.destX != MainCanvas.cursorX && plan.destY != MainCanvas.cursorY) {             situation = 2;
         } else if (distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[0]) {
             situation = 0;
         } else {
             situation = 1;
         }
          int count = 0, attack = 0, slot = -1;
        // Example: situation 1 and health class 2 give row (4 + 2) * 5 = 30, which uses entries 30
        // to 34.
        int row = (situation * 4 + classifyHealth()) * 5;
         // Option 4 needs a free tile next to (480, 1568), the centre of tile (7, 24), as far as
         // possible from the player.
         if (actionWeights[row + 4] != 0 && findFreeNeighbour(480, 1568, MainCanvas.cursorX, MainCanvas.cursorY, 64943)) {
             kinds[0] = 4;
             weights[0] = actionWeights[row + 4];
             count++;
         }
         // Option 3 reserves a body within thresholds[5]; if another option wins, the reservation
         // is released at the end.
         if (actionWeights[row + 3] != 0 && (slot = pickCandidate(BattleState.thresholds[5], 0, 16384)) != -1) {
             kinds[count] = 3;
             weights[count] = actionWeights[row + 3];
             count++;
         }
         if (actionWeights[row + 1] != 0) {
             kinds[count] = 1;
             weights[count] = actionWeights[row + 1];
             count++;
         }
         if (actionWeights[row + 0] != 0 && (attack = chooseAttack(GameWorld.spritePool[1])) != -1) {
             kinds[count] = 0;
             weights[count] = actionWeights[row + 0];
             count++;
         }
         // Option 2 is offered unless all three escort slots, the pool slots right after this
         // unit's own, hold a visible unit that is not a body.
         if (actionWeights[row + 2] != 0) {
             int alive = 0;
             short firstSlot = getSlotIndex();
             for (int i = 0; i < 3; i++) {
                 Unit escort = GameWorld.spritePool[firstSlot + (i + 1)];
                 if ((MapRenderer.objectFlags[escort.getObjectIndex()] & 0x10000) == 0 && (escort.flags & 0x1000000) == 0)
                     alive++;
             }
             if (alive != 3) {
                 kinds[count] = 2;
                 weights[count] = actionWeights[row + 2];
                count++;
            }
        }
         // Weights become running totals: 5, 3 and 2 give 5, 8 and 10 with a total of 10, and a
         // roll of 6 lands in the second band, 5 to 7.
         int total = 0;
         for (int i = 0; i < count; i++) {
             total += weights[i];
             if (i > 0)
                weights[i] += weights[i - 1];
         }
         int choice;
         if (total > 0) {             int roll = App.nextInt() % total;
             choice = -1;
             for (int i = 0; i < count; i++) {                 int low = 0;
                if (i > 0)
                    low = weights[i - 1];
                if (roll >= low && roll < weights[i]) {
                    choice = kinds[i];
                    break;
                }
            }
        } else {
            // When no option carries weight, the choice falls back to kinds[0].
            choice = kinds[0];
        }
        PackedState state;
        // Choice 0 queues the chosen attack at the player, 1 plans action 5, 2 plans the escort
        // summon, 3 queues weapon 37 on the reserved body, and 4 walks to the free tile with
        // actionFlags 1, which resolveArrival turns into a countdown.
        if (choice == 0) {
            (state = plan).stats.weapon = attack;
            state.actionTarget = null;
            linkIntoQueue();
            state.clear();
        } else if (choice == 1) {
            plan.action = 5;
            plan.actionArg = 1;
        } else if (choice == 2) {
            plan.action = 10;
        } else if (choice == 3) {
            (state = plan).stats.weapon = 37;
            state.actionTarget = GameWorld.spritePool[slot];
            linkIntoQueue();
            state.action = 12;
            state.actionArg = slot;
        } else if (choice == 4) {
            plan.action = 1;
             plan.goalTileX = targetScratch[0] >> 6;
             plan.goalTileY = targetScratch[1] >> 6;
            plan.actionFlags |= 1;
        }
         if (slot != -1 && choice != 3)
             GameWorld.spritePool[slot].flags &= 0xF7FFFFFF;
     }

    /**
     * Moves the object up to MainCanvas.moveStep pixels on each axis toward the destination, never
     * past it, and returns whether it moved. Both axes move in the same call, so steps can be
     * diagonal, and kind 1 with actionFlags 1 moves twice as far.
     */
    public final boolean stepTowardTarget() {
        short targetX = (short) (plan).destX;
        short targetY = (short) (plan).destY;
        int objectIndex = getObjectIndex();
        short x = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
        short y = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
        if (x != targetX || y != targetY) {
            int step = MainCanvas.moveStep;
            if (unitType.kind == 1 && (plan.actionFlags & 0x1) != 0) {
                step *= 2;
            }
            // Example: x = 100, a target of 110 and a step of 8 give 108, then 110 on the next
            // call.
            if (x < targetX) {
                x += step;
                if (x > targetX)
                    x = targetX;
            } else if (x > targetX) {
                x -= step;
                if (x < targetX)
                    x = targetX;
            }
            if (y < targetY) {
                y += step;
                if (y > targetY)
                    y = targetY;
            } else if (y > targetY) {
                y -= step;
                if (y < targetY)
                    y = targetY;
            }
            MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = x;
            MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = y;
            MapRenderer.updateObjectCell(objectIndex);
            if (x == targetX && y == targetY) {
                // stateFlags 0x2000 marks a push from pushAway; reaching the end of a push only
                // clears the flag and does not resolve arrival.
                if ((plan.stateFlags & 0x2000) != 0) {
                    (plan).stateFlags &= 0xDFFF;
                } else {
                    resolveArrival();
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Chooses the pixel point to head for, then starts one path step toward it. Toward the player
     * the point is one of the four cells around the cursor; for actions 4, 5 and 14 it is a
     * neighbouring tile from fillDirections; toward another unit it is that unit's tile centre;
     * otherwise it is the goal tile centre.
     */
    private void seekDirection() {             int[] order = directionOrder;
        // Pairs 0 and 1 are the forward vector and its negation, and pairs 2 and 3 are the right
        // vector and its negation.
        int[] offsets = {
                MainCanvas.forwardX, MainCanvas.forwardY, -MainCanvas.forwardX, -MainCanvas.forwardY, MainCanvas.rightX,
                MainCanvas.rightY, -MainCanvas.rightX, -MainCanvas.rightY     };
         int x = 0, y = 0;
         if ((plan.stateFlags & 0x40) != 0) {
             plan.clear();
             return;
         }
         // Kinds 10, 1 and 7 put the ends of the forward axis first and last, with the right/left
         // pair between them in random order; kind 7 starts at forward and the others at its
         // negation. Other kinds take one of three orders that put direction 1 last, and
         // App.nextInt() % 4 values 2 and 3 share the default.
         if (plan.action == 2 && plan.actionArg == 1) {             if (unitType.kind == 10 || unitType.kind == 1 || unitType.kind == 7) {
                 if ((App.nextInt() & 0x1) != 0) {
                     order[1] = 2;
                     order[2] = 3;
                 } else {
                     order[1] = 3;
                     order[2] = 2;
                 }
                 if (unitType.kind == 7) {
                     order[0] = 0;
                     order[3] = 1;
                 } else {
                     order[0] = 1;
                     order[3] = 0;
                 }
             } else {
                 switch (App.nextInt() % 4) {
                     case 0:
                         order[0] = 2;
                         order[1] = 3;
                         order[2] = 0;
                         break;
                     case 1:
                         order[0] = 3;
                         order[1] = 2;
                         order[2] = 0;
                         break;
                     default:
                         order[0] = 0;
                         order[1] = 2;
                         order[2] = 3;
                         break;
                 }
                 order[3] = 1;
             }             int i;
             for (i = 0; i < 4; i++) {
                 x = MainCanvas.cursorX + offsets[order[i] * 2];
                 y = MainCanvas.cursorY + offsets[order[i] * 2 + 1];
                 Unit occupant;
                if ((occupant = GameWorld.findUnitAt(x, y, 64943)) == null || occupant == this) {
                    break;
                }
            }
            // When all four cells are taken, the cursor itself becomes the target point.
            if (i == 4) {
                x = MainCanvas.cursorX;
                y = MainCanvas.cursorY;
            }
            plan.goalTileX = x >> 6;
            plan.goalTileY = y >> 6;
        } else if (plan.action == 4 || plan.action == 5 || plan.action == 14) {
            // Actions 4 and 5 step relative to the player's tile, while action 14 passes the
            // unit's own tile so fillDirections returns a random rotation.
            int tileX = plan.destX >> 6, tileY = plan.destY >> 6;
             int goalX = MainCanvas.cursorX >> 6, goalY = MainCanvas.cursorY >> 6;
             if (plan.action == 14) {
                 goalX = tileX;
                 goalY = tileY;
             }
            int count = fillDirections(tileX, tileY, goalX, goalY);
            int i;
            for (i = 0; i < count; i++) {
                x = plan.destX + 64 * moveDeltas[i * 2];
                y = plan.destY + 64 * moveDeltas[i * 2 + 1];
                if (canStep(plan.destX >> 6, plan.destY >> 6, x >> 6, y >> 6, 64943)) {
                    break;
                }
            }
            // With no open neighbour, action 5 ends and the unit stays where it is this turn.
            if (i == count) {
                if (plan.action == 5) {                    plan.clear();
                }
                return;
            }
        } else if (plan.action == 2) {
            // Target tile centre: tile 101 gives (5 * 64 + 32, 3 * 64 + 32) = (352, 224).
            Unit target = GameWorld.spritePool[plan.actionArg];
             x = 32 + ((target.tileIndex % 32) << 6);
             y = 32 + ((target.tileIndex / 32) << 6);
             plan.goalTileX = x >> 6;
             plan.goalTileY = y >> 6;
        } else {
            x = 32 + (plan.goalTileX << 6);
            y = 32 + (plan.goalTileY << 6);
        }
        int objectIndex = getObjectIndex();
        // The path search starts from the object's current pixel position rather than from
        // plan.destX/destY.
        tryMoveTo(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], x, y);
        GameWorld.dirtyMap = true;
    }

    /**
     * Action 8: tries the four cells around the player in a random rotation and teleports to the
     * first one from which a trace reaches the player or hits the player first. The plan is
     * cleared whether or not a cell was found.
     */
    private void trySideStep() {    int objectIndex = getObjectIndex();
        int[] order = directionOrder;
        int playerX = MainCanvas.cursorX;
        int playerY = MainCanvas.cursorY;
        switch (App.nextInt() & 0x3) {
            case 0:
                order[0] = 0;
                order[1] = 1;
                order[2] = 2;
                order[3] = 3;
                break;
            case 1:
                order[0] = 1;
                order[1] = 2;
                order[2] = 3;
                order[3] = 0;
                break;
            case 2:
                order[0] = 2;
                order[1] = 3;
                order[2] = 0;
                order[3] = 1;
                break;
            case 3:
                order[0] = 3;
                order[1] = 0;
                order[2] = 1;
                order[3] = 2;
                break;
            default:
                break; }
        for (int j = 0; j < 4; j++) {
            // The trace starts one pixel farther out than the cell point, along the same offset.
            int  x = playerX + (64 * neighbourOffsets[order[j] * 2]),
            y = playerY + (64 * neighbourOffsets[order[j] * 2 + 1]),
            startX =
            x   + neighbourOffsets[order[j] * 2],
            startY = y + neighbourOffsets[order[j] * 2 + 1];
             GameWorld.traceLine(startX, startY, playerX, playerY, null, 64943);
             if (GameWorld.firstHit == null || GameWorld.firstHit.unitType.category == 1) {                 GameWorld.spawnEffect(246, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 32);
                 TextFormatter.setPattern(StringResources.getString119());
                 TextFormatter.addArg(describeTarget());
                 TextFormatter.format(MessageOverlay.nextMessageBuffer());
                 MessageOverlay.commitMessage();
                 // The unit leaves its grid cell, gets the new position in stats, plan and
                 // objectData, and is relinked at the new tile.
                 GameWorld.unlinkFromGrid(this);
                 (plan).stats.posX = x;
                 plan.destX = x;
                 (plan).stats.posY = y;
                 plan.destY = y;
                 MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short)x;
                 MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short)y;
                 GameWorld.linkToGrid(this, x >> 6, y >> 6);
                 MapRenderer.updateObjectCell(objectIndex);
                 flags &= 0xFFBFFFFF;
                 break;
             }
         }
         plan.clear();
     }

    /**
     * Action 6 for a waiting unit: its first turn shows a prompt and switches to mode 4. Later
     * turns queue an attack without a target unit when the player is on a shared axis within
     * thresholds[1] and is the first unit the trace hits; otherwise the mode returns to 0. The
     * plan is cleared, so the next update replans.
     */
    private void handleIdle() {
         int objectIndex = getObjectIndex();
         if (plan.actionTurns == 1) {
             MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x400;
             TextFormatter.setPattern(StringResources.getString175());
             TextFormatter.addArg(describeTarget());
             TextFormatter.addArg(MainCanvas.softKeyRight);
             TextFormatter.format(MessageOverlay.nextMessageBuffer());
             MessageOverlay.commitMessage();
             MainCanvas.markDirty();
             return;
         }
         byte seen = 0;
         if ((MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] == MainCanvas.cursorX || MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] == MainCanvas.cursorY) &&
         distanceFrom(MainCanvas.cursorX, MainCanvas.cursorY) <= BattleState.thresholds[1]) {
             GameWorld.traceLine(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MainCanvas.cursorX, MainCanvas.cursorY, this, 21671);
             if (GameWorld.firstHit != null && GameWorld.firstHit.unitType.category == 1)
                 seen = 1;
         }
         plan.clear();
         if (seen != 0) {
             plan.actionTarget = null;
             linkIntoQueue();
         } else {
             MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x0;
             MainCanvas.markDirty();
         }
     }

    /**
     * Places each escort whose nibble in commandBits is set on the tile in that direction from the
     * destination. It shows effect 132 there on layer 4 for 500 ms, respawns the escort with
     * stateFlags 0x4080 and activates it. Example: commandBits 0x030 places the second escort in
     * direction 2.
     */
    public final void deployEscorts() {
        short firstSlot = getSlotIndex();
        for (int i = 0; i < 3; i++) {
            int dir;
            // each escort slot keeps its direction (plus one) in four bits of commandBits
            if ((dir = commandBits >> i * 4 & 0xf) != 0) {
                dir--;
                Unit unit = GameWorld.spritePool[firstSlot + (i + 1)];
                int x = plan.destX + 64 * neighbourSteps[dir * 2];
                int y = plan.destY + 64 * neighbourSteps[dir * 2 + 1];
                FrameInfo effect = GameWorld.spawnEffect(132, x, y, 32);
                MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 4;
                effect.endTime = App.frameTime + 500;
                unit.respawnAt(x, y, 32);
                unit.plan.stateFlags |= 0x4080;
                GameWorld.activateUnit(unit, false, false);
            }
        }
        MainCanvas.drawMapCursor();
    }

    /**
     * Action 10: queues weapon 36 and clears the plan, so the next update plans afresh.
     */
    private void queueSummon() {
        plan.stats.weapon = 36;
         linkIntoQueue();
         plan.clear();
     }

    /**
     * Action 11 counts turns up to actionArg. On the final turn it restores full hp and plays mode
     * 4 for 100 ms. Before that it reports the turns left, with a singular message when 1 remains;
     * actionArg 6 and actionTurns 4 show 2.
     */
    private void handleCountdown() {
         if (plan.actionTurns == plan.actionArg) {
            plan.stats.setHp(plan.stats.maxHp);
            plan.clear();             TextFormatter.setPattern(StringResources.getString138());
            TextFormatter.addArg(describeTarget());
            TextFormatter.format(MessageOverlay.acquireMessageBuffer(3));
            MessageOverlay.commitMessage();
             int objectIndex = getObjectIndex();
             MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x400;
             (plan).animTime = App.frameTime + 100;
         } else {             if (plan.actionArg - plan.actionTurns == 1) {
                 TextFormatter.setPattern(StringResources.getString142());
             } else {
                 TextFormatter.setPattern(StringResources.getString143());
             }
            TextFormatter.addArg(describeTarget());
             TextFormatter.addIntArg(plan.actionArg - plan.actionTurns);
            TextFormatter.format(MessageOverlay.acquireMessageBuffer(3));
            MessageOverlay.commitMessage();
        }
    }

    /**
     * Action 13: teleports to the free tile around (480, 1568), the centre of tile (7, 24), that
     * is farthest from the player by squared distance; among equal distances the first one wins.
     * If every tile is taken, it falls back to seekTarget.
     */
    private void retreatToRally() {     int objectIndex = getObjectIndex();
        int best = -1;
        int bestDist = 0;
        for (int j = 0; j < 8; j++) { int  x = 480 + (64 * neighbourSteps[j * 2]),
            y = 1568 + (64 * neighbourSteps[j * 2 + 1]);
            if (GameWorld.findUnitAt(x, y, 64943) != null) {
                continue;
            }
            int dx = x - MainCanvas.cursorX;
            dx *= dx;
            int dy = y - MainCanvas.cursorY;
            int dist;
            if ((dist = dx + (dy *= dy)) > bestDist) {
                bestDist = dist;
                best = j;
            }
        }
         if (best == -1) {
             seekTarget();
             return;
         }
          GameWorld.spawnEffect(246, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 32);
           TextFormatter.setPattern(StringResources.getString119());
          TextFormatter.addArg(describeTarget());
          TextFormatter.format(MessageOverlay.nextMessageBuffer());
          MessageOverlay.commitMessage();
          GameWorld.unlinkFromGrid(this);
         plan.destX = (plan).stats.posX = 480 + 64 * neighbourSteps[best * 2];
         plan.destY = (plan).stats.posY = 1568 + 64 * neighbourSteps[best * 2 + 1];
         MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short)plan.destX;
         MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short)plan.destY;
         GameWorld.linkToGrid(this, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
         MapRenderer.updateObjectCell(objectIndex);
         this.flags &= 0xFFBFFFFF;
         plan.clear();
     }

    /**
     * Runs when a step reaches the destination, and a charging kind 1 unit hands off to
     * resolveOccupiedTarget. Other units sync stats and plan with the object position and flip
     * object bit 0x20000. After that, kinds 11, 2, 6, 8 and 10 attack at once if they can, except
     * during actions 4, 5 and 14. actionFlags 2 re-aims once, and kind 15 arriving on its goal
     * with actionFlags 1 starts a six-turn countdown.
     */
    private void resolveArrival() {
        if ((plan.actionFlags & 0x1) != 0 && unitType.kind == 1) {
            resolveOccupiedTarget();
            return;
        }
        int objectIndex = getObjectIndex();
        (plan).stats.posX = plan.destX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
        (plan).stats.posY = plan.destY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
        MapRenderer.objectFlags[objectIndex] ^= 0x20000;
        PackedState state = plan; int attack;
        if (state.action != 4 && state.action != 5 && state.action != 14) {
            if (unitType.kind == 11 || unitType.kind == 2 || unitType.kind == 6 || unitType.kind == 8 || unitType.kind == 10) {
                if ((attack = chooseAttack(GameWorld.spritePool[1])) != -1) {
                    state.actionTarget = null;
                    state.stats.weapon = attack;
                    linkIntoQueue();
                    return;
                }
            }
        }
        if ((state.actionFlags & 0x2) != 0) {
            state.actionFlags &= ~2;
            seekTarget();
            // After re-aiming, movement goes on toward the new goal unless GameWorld.isPathBlocked
            // reports it blocked, in which case the plan is cleared.
            if (state.action == 1 || state.action == 2) {
                if (!GameWorld.isPathBlocked(state.goalTileX, state.goalTileY))
                    seekDirection();
                else
                    state.clear();
            }
        }
        if ((state.actionFlags & 0x1) != 0 && unitType.kind == 15 && MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6 == state.goalTileX && MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6 == state.goalTileY) {
            state.clear();
            (state = plan).action = 11;
            state.actionArg = 6;
            TextFormatter.setPattern(StringResources.getString150());
            TextFormatter.addArg(describeTarget());
            TextFormatter.addArg(MainCanvas.softKeyRight);
            TextFormatter.format(MessageOverlay.acquireMessageBuffer(3));
            MessageOverlay.commitMessage();
            MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x400;
        }
    }

    /**
     * Arrival of a charging kind 1 unit. On the goal tile it queues weapon 14 at the player. If it
     * is short of the goal and the goal tile is free, it keeps charging in mode 2 and restarts the
     * animation timer of the unit linked to its object. An occupied goal leaves it where it is.
     */
    private void resolveOccupiedTarget() {        int objectIndex = getObjectIndex(); PackedState state;
        (state = plan).stats.posX = state.destX = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
        (state = plan).stats.posY = state.destY = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
        if (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6 == state.goalTileX && MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6 == state.goalTileY) {
            state = plan;
            state.stats.weapon = 14;
            state.actionTarget = null;
            linkIntoQueue();
        } else if (GameWorld.findUnitAt(state.goalTileX << 6, state.goalTileY << 6, 64943) == null) {
            MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xFFFFF0FF | 0x200;
            GameWorld.spritePool[MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex]].plan.animTime = App.frameTime + 250;
            seekDirection();
        }
    }

    /**
     * Picks escort tiles around the destination. facing is the octant toward the player: 0 for +x,
     * 7 for +x+y, 2 for +y or no offset, 1 for -x+y, 4 for -x, 3 for -x-y, 6 for -y, 5 for +x-y.
     * Free tiles are taken in the order facing, facing - 1, then facing + 1 up to facing + 6, each
     * going to the next escort slot whose unit is gone or a body.
     */
    public final void updateFocus() {
           int dx = MainCanvas.cursorX - plan.destX;
           int dy = MainCanvas.cursorY - plan.destY;
          int facing;
         if ((dx > 0) && (dy < 0)) {
                facing = 5;
         } else if ((dx > 0) && (dy > 0)) {
             facing = 7;
         } else if ((dx < 0) && (dy < 0)) {
             facing = 3;
         } else if ((dx < 0) && (dy > 0)) {
                facing = 1;
         } else if (dx < 0) {
                facing = 4;
         } else if (dx > 0) {
                facing = 0;
         } else if (dy < 0) {
                facing = 6;
         } else {
                facing = 2;
          }
          // Assignments are rebuilt from scratch on each call.
          commandBits = 0;
          short firstSlot = getSlotIndex();
          int   count     = 0;
        for (int j = 0; j < 8; j++) {
             int                dir;
             // For facing 0 the order is 0, 7, 1, 2, 3, 4, 5, 6; only facing 0 makes facing - 1
             // negative, and it is mapped to 7.
             if (j == 1) {
                 if ((dir = (facing - j) % 8) < 0)
                     dir = 7;
             } else if (j == 0) {
                 dir = (facing + j) % 8;
             } else {
                 dir = (facing + j - 1) % 8;
             }
             if (GameWorld.findUnitAt(plan.destX + (64 * neighbourSteps[dir * 2]), plan.destY + (64 * neighbourSteps[dir * 2 + 1]), 64943) != null) {
                 continue;
             }
             int slotNum;
             // find a free escort slot whose unit is gone or inactive
             for (slotNum = 0; slotNum < 3; slotNum++) {
                 Unit unit  = GameWorld.spritePool[firstSlot + (slotNum + 1)];
                int   objectIndex = unit.getObjectIndex();
                 if ((commandBits & (15 << (slotNum * 4))) == 0 && ((MapRenderer.objectFlags[objectIndex] & 0x10000) != 0 || (unit.flags & 0x1000000) != 0)) {
                     break;
                }
            }
            if (slotNum == 3) {
                break;
            }
            // The slot's nibble gets the direction plus one, so 0 still means unassigned; slot 2
            // with direction 5 adds 0x600.
            commandBits |= (1 + dir) << (slotNum * 4);
            count++;
         }
         // When no escort could be placed, weapon 35 is chosen.
         if (count == 0)
             plan.stats.weapon = 35;
     }

    /**
     * Eats the body in the given slot: kill(true) follows that unit's category path. This unit
     * then gains 5 defense and 10 max hp, heals fully and shows effect 198 at scale 96 on layer 6.
     */
    public final void devour(int slot) {   Unit unit = GameWorld.spritePool[slot];
           MainCanvas.vibrateFor(300, 1, 0);
           unit.kill(true);
         plan.stats.setDefense(plan.stats.defense + 5);
         plan.stats.setMaxHp(plan.stats.maxHp + 10);
         plan.stats.setHp(plan.stats.maxHp);
           TextFormatter.setPattern(StringResources.getString98());
          TextFormatter.addArg(describeTarget());
          TextFormatter.format(MessageOverlay.nextMessageBuffer());
          MessageOverlay.commitMessage();
          FrameInfo effect = GameWorld.spawnEffect(198, plan.destX, plan.destY, 16);
          MapRenderer.objectData[MapRenderer.objectScaleOffset + effect.objectIndex] = 96;
          MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = 6;
     }

    // fills moveDeltas with candidate (dx, dy) steps and returns how many there are
    private int fillDirections(int fromX, int fromY, int toX, int toY) {
         // Every branch writes four pairs, so the result is always 4.
         int[] deltas = moveDeltas;
         int   pos   = 0;
         int dx = fromX - toX;
         int dy = fromY - toY;
        // dx and dy measure from the goal to the start, so steps that widen the gap come first.
        // From (2, 5) toward (6, 7), dx = -4 and dy = -2, so (-1, 0) and (0, -1) come first in
        // random order, followed by (1, 0) and (0, 1).
        if ((dx != 0) && (dy != 0)) {
            if ((App.nextInt() & 0x1) != 0) {
                if (dx < 0) {
                    deltas[pos++] = -1;
                     deltas[pos++] = 0;
                } else {
                    deltas[pos++] = 1;
                    deltas[pos++] = 0;
                }                 if (dy < 0) {
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;
                } else {
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;
                }
            } else {
                if (dy < 0) {
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;
                } else {
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;
                }                 if (dx < 0) {
                    deltas[pos++] = -1;
                    deltas[pos++] = 0;
                } else {
                    deltas[pos++] = 1;
                    deltas[pos++] = 0;
                }
            }             if ((App.nextInt() & 0x1) != 0) {
                if (dx < 0) {
                    deltas[pos++] = 1;
                    deltas[pos++] = 0;
                } else {
                    deltas[pos++] = -1;
                    deltas[pos++] = 0;
                }                 if (dy < 0) {
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;
                } else {
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;
                }
            } else {
                if (dy < 0) {
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;
                } else {
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;
                }                 if (dx < 0) {
                    deltas[pos++] = 1;
                    deltas[pos++] = 0;
                } else {
                    deltas[pos++] = -1;
                    deltas[pos++] = 0;
                }
            }
        } else if (dx != 0) {
            // With only dx nonzero, the two perpendicular steps come first and the two steps along
            // the axis follow, each pair in random order.
            if ((App.nextInt() & 0x1) != 0) {
                deltas[pos++] = 0;
                deltas[pos++] = -1;                 deltas[pos++] = 0;
                deltas[pos++] = 1;
            } else {
                deltas[pos++] = 0;
                deltas[pos++] = 1;                 deltas[pos++] = 0;
                deltas[pos++] = -1;
            }
             if ((App.nextInt() & 0x1) != 0) {
                 deltas[pos++] = -1;
                 deltas[pos++] = 0;
                 deltas[pos++] = 1;
                 deltas[pos++] = 0;
             } else {
                 deltas[pos++] = 1;
                 deltas[pos++] = 0;
                 deltas[pos++] = -1;
                 deltas[pos++] = 0;
             }
        } else if (dy != 0) {
            if ((App.nextInt() & 0x1) != 0) {
                deltas[pos++] = 1;
                deltas[pos++] = 0;
                 deltas[pos++] = -1;
                 deltas[pos++] = 0;
            } else {
                deltas[pos++] = -1;
                deltas[pos++] = 0;
                 deltas[pos++] = 1;
                 deltas[pos++] = 0;
            }
             if ((App.nextInt() & 0x1) != 0) {
                 deltas[pos++] = 0;
                 deltas[pos++] = -1;
                 deltas[pos++] = 0;
                 deltas[pos++] = 1;
             } else {
                 deltas[pos++] = 0;
                 deltas[pos++] = 1;
                 deltas[pos++] = 0;
                 deltas[pos++] = -1;
             }
        } else {
            // With no offset, the order is one of four rotations of the cycle (0, -1), (1, 0), (0,
            // 1), (-1, 0).
            switch (App.nextInt() & 0x3) {
                case 0:
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;                     deltas[pos++] = 1;
                    deltas[pos++] = 0;
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;                     deltas[pos++] = -1;
                    deltas[pos++] = 0;
                    break;
                case 1:
                    deltas[pos++] = 1;
                    deltas[pos++] = 0;
                     deltas[pos++] = 0;
                     deltas[pos++] = 1;
                     deltas[pos++] = -1;
                    deltas[pos++] = 0;
                    deltas[pos++] = 0;
                    deltas[pos++] = -1;                     break;
                case 2:
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;                     deltas[pos++] = -1;
                     deltas[pos++] = 0;
                     deltas[pos++] = 0;
                     deltas[pos++] = -1;
                     deltas[pos++] = 1;
                    deltas[pos++] = 0;
                    break;
                case 3:
                    deltas[pos++] = -1;
                    deltas[pos++] = 0;
                     deltas[pos++] = 0;
                     deltas[pos++] = -1;
                     deltas[pos++] = 1;
                    deltas[pos++] = 0;
                    deltas[pos++] = 0;
                    deltas[pos++] = 1;                     break;
            }
        }
        return pos / 2;
    }

    /**
     * Traces between tile centres under the given collision mask and allows the step only when
     * nothing is hit. A door whose midpoint lies in the start tile is skipped when it is the only
     * hit; with more hits, the second hit is checked instead. This can rewrite GameWorld.firstHit.
     */
    private boolean canStep(int fromX, int fromY, int toX, int toY, int mask) {
        GameWorld.traceLine((fromX << 6) + 32, (fromY << 6) + 32, (toX << 6) + 32, (toY << 6) + 32, this, mask);
        if (GameWorld.firstHit != null) {
            if (GameWorld.firstHit.unitType.category == 5) {                 int door = (GameWorld.firstHit.flags & 0xffff) - 1;
                int midX = MapRenderer.vertexData[MapRenderer.vertexX0Offset + door] + (MapRenderer.vertexData[MapRenderer.vertexX1Offset + door] - MapRenderer.vertexData[MapRenderer.vertexX0Offset + door]) / 2;
                int midY = MapRenderer.vertexData[MapRenderer.vertexY0Offset + door] + (MapRenderer.vertexData[MapRenderer.vertexY1Offset + door] - MapRenderer.vertexData[MapRenderer.vertexY0Offset + door]) / 2;
                if (fromX == midX >> 6 && fromY == midY >> 6)
                    if (GameWorld.hitCount == 1)
                         return true;
                     else
                         GameWorld.firstHit = GameWorld.hitList[1];
             }
             if (GameWorld.firstHit.unitType.category == 1)
                 return false;
         }
         if (GameWorld.firstHit == null)
             return true;
         else
             return false;
    }

    /**
     * Kind 15 adds mask bit 0x10 to what blocks it. On success, the destination becomes one tile
     * step from the current pixel position, and the unit is relinked at that tile before the
     * object has moved.
     */
    private boolean tryMoveTo(int fromX, int fromY, int toX, int toY) {
         int mask = 64943;
         if (unitType.kind == 15)
             mask |= 0x10;
         if (findPath(fromX >> 6, fromY >> 6, toX >> 6, toY >> 6, mask, pairScratch)) {
             plan.destX = fromX + (64 * pairScratch[0]);
             plan.destY = fromY + (64 * pairScratch[1]);
             GameWorld.unlinkFromGrid(this);
             GameWorld.linkToGrid(this, plan.destX >> 6, plan.destY >> 6);
             return true;
        }
         return false;
    }

    // breadth-first search on a window of tiles around the start; step receives the first step
    private boolean findPath(int fromX, int fromY, int toX, int toY, int mask, int step[]) {
         // When start and goal are the same tile, a zero step still counts as success.
         if (fromX == toX && fromY == toY) {
             step[0] = 0;
             step[1] = 0;
             return true;
         } else {
             short []  parents = GameWorld.pathParent;
             short []  queue = GameWorld.pathQueue;
            boolean[] visited  = GameWorld.pathVisited;
             // A parent of 255 means unset; the start node, 36, keeps 255, which ends the walk
             // back.
             for (int i = 0; i < visited.length; i++)
                 visited[i] = false;
             for (int i = 0; i < parents.length; i++)
                 parents[i] = 255;
             int dx = toX - fromX;
             int dy = toY - fromY;
            // The goal is clamped to the 7 x 7 window, so a far target yields a step toward the
            // window edge. A target 10 tiles right and 1 up gives dx 3, dy -1 and goal (4 + 3) +
            // (4 - 1) * 8 = 31.
            if (dx < -3) {
                dx = -3;
            } else if (dx > 3) {
                dx = 3;
             }             if (dy < -3) {
                dy = -3;
             } else if (dy > 3) {
                dy = 3;
            }
             int goal = (4 + dx) + ((4 + dy) * 8);
             short best = 255;
             int   bestDist    = 0x7fffffff;
             int length      = 1;
          // Nodes are numbered (cx + 4) + (cy + 4) * 8 with cx and cy from -3 to 3, so 36 is the
          // start and indices stay between 9 and 63.
          queue[0] = 36;
          while (length > 0) {
            // The queue is read from its head and shifted down after each node. Nodes are marked
            // visited when taken, so a node can sit in the queue more than once, keeping the
            // parent from its latest enqueue.
            if (queue[0] == goal) {
                best = queue[0];
                break;
            }
             if (!visited[queue[0]]) {
                 visited[queue[0]] = true;
                 int cx = queue[0] % 8 - 4;
                 int cy = queue[0] / 8 - 4;
                 int dist;
                 // If the goal is never reached, the target becomes the visited node nearest to it
                 // by squared distance, other than the start.
                 if ((dist = (dx - cx) * (dx - cx) + (dy - cy) * (dy - cy)) < bestDist && queue[0] != 36) {
                     bestDist = dist;
                     best = queue[0];
                 }
                 int x = fromX + cx;
                int   y = fromY + cy;
                if (cx != -3 && !visited[queue[0] - 1] && canStep(x, y, x - 1, y, mask)) {
                     queue[length] = (short)(queue[0] - 1);
                     parents[queue[length]] = queue[0];
                     length++;
                 }
                 if (cx != 3 && !visited[queue[0] + 1] && canStep(x, y, x + 1, y, mask)) {
                     queue[length] = (short)(queue[0] + 1);
                     parents[queue[length]] = queue[0];
                     length++;
                 }
                if (cy != 3 && !visited[queue[0] + 8] && canStep(x, y, x, y + 1, mask)) {
                    queue[length] = (short)(queue[0] + 8);
                    parents[queue[length]] = queue[0];
                    length++;
                 }
                 if (cy != -3 && !visited[queue[0] - 8] && canStep(x, y, x, y - 1, mask)) {
                     queue[length] = (short)(queue[0] - 8);
                     parents[queue[length]] = queue[0];
                     length++;
                 }
             }
             length--;
             for (int i = 0; i < length; i++)
                 queue[i] = queue[i + 1];
         }
         // best 255 means only the start was reachable, so there is no step.
         if (best == 255)
             return false;
         short   first = best;
         // Walks parents back from best to the node whose parent is the start, which is the first
         // step; first = 37 gives step (1, 0).
         for (short node = best; parents[node] != 255; node = parents[node])
             first = node;
         step[0] = (first % 8) - 4;
         step[1] = (first / 8) - 4;
         return true;
     }
    }

    /**
     * Returns the squared pixel distance from this unit's focus point, overwriting focusX/focusY.
     * Two points three tiles apart on one axis give 192 * 192 = 36864.
     */
    public final int distanceFrom(int x, int y) {
        storeFocus();
        return (x - focusX) * (x - focusX) + (y - focusY) * (y - focusY);
    }

    // units of type 10 are appended to the queue, all others are pushed to its front
    private void linkIntoQueue() {
        // Bit 0x800 marks the unit as queued and blocks a second insertion; update clears it each
        // turn. Kind 10 walks to the tail, and other kinds push onto the head.
        if ((plan.stateFlags & 0x800) == 0) {
            plan.stateFlags |= 0x800;
            if (unitType.kind == 10) {
                Unit last = null;
                for (Unit unit = GameWorld.actionQueue; unit != null; unit = unit.plan.queueNext)
                    last = unit;
                if (last != null)
                    last.plan.queueNext = this;
                else
                    GameWorld.actionQueue = this;
                plan.queueNext = null;
                return;
            }
            plan.queueNext = GameWorld.actionQueue;
            GameWorld.actionQueue = this;
        }
    }

    /**
     * Does nothing unless the queued bit is set. It releases the body reserved for weapons 37 and
     * 21, resets the mode bits after weapons 14 and 24, and clears the plan. It then splices this
     * unit out of the queue, updating the head when the unit had no predecessor.
     */
    public final void unlinkFromQueue() {
        if ((plan.stateFlags & 0x800) == 0)
            return;
        plan.stateFlags &= ~0x800;
        int objectIndex = getObjectIndex();
        int attack;
        if ((attack = plan.stats.weapon) != 37 && attack != 21) {
            if (attack == 14 || attack == 24)
                MapRenderer.objectFlags[objectIndex] &= ~0xf00;
        } else {
            GameWorld.spritePool[plan.actionArg].flags &= 0xF7FFFFFF;
        }
        plan.clear();
        Unit unit = GameWorld.actionQueue;
        Unit prev = null;
        for (; unit != null && unit != this; unit = unit.plan.queueNext)
            prev = unit;
        if (prev != null) {
            prev.plan.queueNext = plan.queueNext;
            return;
        }
        GameWorld.actionQueue = plan.queueNext;
    }

    /**
     * Counts the idle-ring units at exactly (x, y) that are bodies or gone but still visible, and
     * hides the third and later ones; with four at one spot, the third and fourth are hidden.
     */
    private void markCrowded(int x, int y) {
        Unit unit;
        if ((unit = GameWorld.idleHead) != null) {
            int count = 0;
            do {
                int objectIndex = unit.getObjectIndex();
                if (MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] == x && MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] == y && (unit.flags & 0x1010000) != 0
                        && (MapRenderer.objectFlags[objectIndex] & 0x10000) == 0 && ++count >= 3) {
                    MapRenderer.objectFlags[objectIndex] |= 0x10000;
                    unit.flags = unit.flags & 0xFEFFFFFF | 0x10000;
                    GameWorld.unlinkFromGrid(unit);
                }
            } while ((unit = unit.plan.ringNext) != GameWorld.idleHead);
        }
    }

    /**
     * Pushes the unit up to range tiles away from (fromX, fromY) along one axis. Each axis with an
     * offset traces outward. A category 0 hit shortens that axis to the trace stop point, another
     * unit shortens it to one tile short of that unit, and a push of 0 drops the axis. With both
     * axes left, one is dropped at random. The player only receives the push values in MainCanvas;
     * other units get a new destination tile centre.
     */
    public final void pushAway(int fromX, int fromY, int range) {
        int[] dir = deltaScratch;
        int[] dist = stepScratch;
        int x;
        int y;
        int mask;
        if (unitType.category == 1) {
            x = MainCanvas.cursorX;
            y = MainCanvas.cursorY;
            mask = 29877;
        } else {
            // Units with flag 0x2000000 are not pushed.
            if ((flags & 0x2000000) != 0)
                return;
            int objectIndex = getObjectIndex();
            x = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
            y = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
            mask = 64943;
            if (unitType.kind == 15)
                mask |= 0x10;
        }
        dir[0] = x - fromX;
        dir[1] = y - fromY;
        for (int axis = 0; axis < 2; axis++) {
            if (dir[axis] < 0) {
                dir[axis] = -1;
            } else if (dir[axis] > 0) {
                dir[axis] = 1;
            }
            if (dir[axis] != 0) {
                int toX = x;
                int toY = y;
                if (axis == 0) {
                    toX += 64 * dir[axis] * range;
                } else {
                    toY += 64 * dir[axis] * range;
                }
                GameWorld.traceLine(fromX, fromY, toX, toY, this, mask);
                Unit hit;
                if ((hit = GameWorld.firstHit) != null) {
                    if (hit.unitType.category == 0) {
                        dist[axis] = BattleState.tileDistance((x - GameWorld.pathX) * (x - GameWorld.pathX) + (y - GameWorld.pathY) * (y - GameWorld.pathY));
                    } else {
                        dist[axis] = BattleState.tileDistance(hit.distanceFrom(x, y)) - 1;
                    }
                    if (dist[axis] > range)
                        dist[axis] = range;
                    if (dist[axis] <= 0)
                        dir[axis] = 0;
                } else {
                    dist[axis] = range;
                }
            }
        }
        if (dir[0] == 0 && dir[1] == 0)
            return;
        if (dir[0] != 0 && dir[1] != 0)
            dir[App.nextInt() & 1] = 0;
        int axis = dir[0] == 0 ? 1 : 0;
        // + binds before >> 6, so the pixel sum is converted to a tile: x = 200, dir 1 and dist 2
        // give (200 + 128) >> 6 = 5.
        int tileX = x + dir[0] * dist[axis] * 64 >> 6;
        int tileY = y + dir[1] * dist[axis] * 64 >> 6;
        if (unitType.category == 1) {
            MainCanvas.pushDirX = dir[0];
            MainCanvas.pushDirY = dir[1];
            MainCanvas.pushDistance = dist[axis];
            return;
        }
        plan.destX = 32 + (tileX << 6);
        plan.destY = 32 + (tileY << 6);
        // The 0x2000 flag keeps resolveArrival from running at the end of the push; kind 15 keeps
        // its plan through the push.
        plan.stateFlags |= 0x2000;
        if (unitType.kind != 15)
            plan.clear();
        GameWorld.unlinkFromGrid(this);
        GameWorld.linkToGrid(this, tileX, tileY);
        GameWorld.dirtyMap = true;
    }

    /**
     * Collects up to four idle-ring bodies that are visible, unreserved and grounded, match
     * requiredMask and excludedMask on stateFlags, lie within squared range of this unit's
     * destination and have nothing standing on them. It picks one at random, reserves it with
     * 0x8000000 and returns its slot; -1 means none was found.
     */
    private int pickCandidate(int range, int requiredMask, int excludedMask) {
        Unit unit = GameWorld.idleHead;
        int count = 0;
        if (unit != null) {
            Unit next;
            do {
                next = unit.plan.ringNext;
                int objectIndex = unit.getObjectIndex();
                if ((unit.flags & 0x10000) == 0 && (unit.flags & 0x8000000) == 0 && (unit.flags & 0x1000000) != 0 && !unit.isAirborne()
                        && (requiredMask == 0 || (unit.plan.stateFlags & requiredMask) != 0) && (unit.plan.stateFlags & excludedMask) == 0
                        && unit.distanceFrom(plan.destX, plan.destY) <= range && GameWorld.findUnitAt(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 64943) == null) {
                    neighbourScratch[count++] = unit;
                }
                unit = next;
            } while (next != GameWorld.idleHead && count != 4);
            if (count != 0) {
                Unit chosen = neighbourScratch[App.nextInt() % count];
                chosen.flags |= 0x8000000;
                return chosen.getSlotIndex();
            }
            return -1;
        }
        return -1;
    }

    /**
     * Raises the body in slot. If something stands on the body, a message is shown and the
     * reservation is released. Otherwise the raised unit keeps the body's position and height;
     * kind 15 raisers mark it 0x200000 and kind 5 raisers 0x80000, which kill later uses to pick
     * the effect and to withhold loot and kill credit.
     */
    public final void raiseUnit(int slot) {
        Unit unit;
        int objectIndex = (unit = GameWorld.spritePool[slot]).getObjectIndex();
        if (GameWorld.findUnitAt(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], 64943) != null) {
            TextFormatter.setPattern(StringResources.getString171());
            TextFormatter.addArg(describeTarget());
            TextFormatter.format(MessageOverlay.nextMessageBuffer());
            MessageOverlay.commitMessage();
            unit.flags &= 0xF7FFFFFF;
            return;
        }
        unit.respawnAt(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex]);
        GameWorld.activateUnit(unit, false, false);
        // These flags are set after respawnAt because respawnAt clears them.
        if (unitType.kind == 15) {
            unit.flags |= 0x200000;
            GameWorld.spawnEffect(192, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex]);
        } else if (unitType.kind == 5) {
            unit.flags |= 0x80000;
            unit.setNameKey(unit.unitType.nameKey);
            GameWorld.spawnEffect(198, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex], MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex]);
        }
        TextFormatter.setPattern(StringResources.getString170());
        TextFormatter.addArg(describeTarget());
        TextFormatter.addArg(unit.describeTarget());
        TextFormatter.format(MessageOverlay.nextMessageBuffer());
        MessageOverlay.commitMessage();
    }

    /**
     * Brings a unit back as its category 2 type at the given position and height. It resets held
     * turns and stateFlags 0x1200, clears the mode and gone bits on the object, sets a random
     * 0x20000 there, clears the body, reservation, raise and gone flags, and sets the killable bit
     * again.
     */
    public final void respawnAt(int posX, int posY, int height) {
        int objectIndex = getObjectIndex();
        unitType = ResourceTable.findEntry(2, unitType.kind, unitType.variant);
        setNameKey(unitType.titleKey);
        plan.heldTurns = 0;
        plan.stateFlags &= ~0x1200;
        plan.destX = posX;
        plan.stats.posX = posX;
        plan.destY = posY;
        plan.stats.posY = posY;
        MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) posX;
        MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) posY;
        MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = (short) height;
        MapRenderer.objectFlags[objectIndex] &= ~0x30f00;
        if ((App.nextInt() & 1) != 0)
            MapRenderer.objectFlags[objectIndex] |= 0x20000;
        MapRenderer.updateObjectCell(objectIndex);
        // 0xF6D6FFFF clears 0x8000000, 0x1000000, 0x200000, 0x80000 and 0x10000.
        flags &= 0xF6D6FFFF;
        flags |= 0x20000;
        // initFromType replaces the stats, so the current ones are kept and restored to full health
        BattleCreature saved = plan.stats;
        initFromType();
        plan.stats = saved;
        plan.stats.setHp(saved.maxHp);
        GameWorld.unlinkFromGrid(this);
        GameWorld.linkToGrid(this, posX >> 6, posY >> 6);
        MainCanvas.drawMapCursor();
    }

    /**
     * Among the four neighbours of (x, y), picks the unoccupied tile farthest from (awayX, awayY)
     * and stores its pixel point in targetScratch. best starts at 0, so a cell exactly at the away
     * point is never chosen.
     */
    private boolean findFreeNeighbour(int x, int y, int awayX, int awayY, int mask) {
        int best = 0;
        int bestIndex = -1;
        for (int n = 0; n < 4; n++) {
            int cx = x + 64 * neighbourOffsets[n * 2];
            int cy = y + 64 * neighbourOffsets[n * 2 + 1];
            int d;
            if ((d = (cx - awayX) * (cx - awayX) + (cy - awayY) * (cy - awayY)) > best && GameWorld.findUnitAt(cx, cy, mask) == null) {
                bestIndex = n;
                best = d;
            }
        }
        if (bestIndex == -1)
            return false;
        targetScratch[0] = x + 64 * neighbourOffsets[bestIndex * 2];
        targetScratch[1] = y + 64 * neighbourOffsets[bestIndex * 2 + 1];
        return true;
    }

    /**
     * Sets focusX/focusY to the unit's reference point: the origin for category 0, the cursor for
     * the player, the destination for creatures, the midpoint of the vertex segment for units with
     * flag 0x2000000, and otherwise the object position. Endpoints at x 100 and 300 give 200.
     */
    public final void storeFocus() {
        int x;
        int y;
        if (unitType.category == 0) {
            x = 0;
            y = 0;
        } else if (unitType.category == 1) {
            x = MainCanvas.cursorX;
            y = MainCanvas.cursorY;
        } else if (unitType.category == 2) {
            x = plan.destX;
            y = plan.destY;
        } else if ((flags & 0x2000000) != 0) {
            int door = (flags & 0xffff) - 1;
            x = MapRenderer.vertexData[MapRenderer.vertexX0Offset + door] + (MapRenderer.vertexData[MapRenderer.vertexX1Offset + door] - MapRenderer.vertexData[MapRenderer.vertexX0Offset + door]) / 2;
            y = MapRenderer.vertexData[MapRenderer.vertexY0Offset + door] + (MapRenderer.vertexData[MapRenderer.vertexY1Offset + door] - MapRenderer.vertexData[MapRenderer.vertexY0Offset + door]) / 2;
        } else {
            int objectIndex = getObjectIndex();
            x = MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex];
            y = MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex];
        }
        focusX = x;
        focusY = y;
    }

    // 0 = healthy ... 3 = below a quarter of max hp
    private int classifyHealth() {
        int hp = plan.stats.hp;
        int maxHp = plan.stats.maxHp;
        int level;
        // With maxHp 100: hp 20 gives 3, 40 gives 2, 70 gives 1 and 75 gives 0.
        if (hp < maxHp >> 2) {
            level = 3;
        } else if (hp < maxHp >> 1) {
            level = 2;
        } else if (hp < maxHp - (maxHp >> 2)) {
            level = 1;
        } else {
            level = 0;
        }
        return level;
    }

    /**
     * True for kinds 12 and above, except kind 13, which counts only while stateFlags bit 1 is
     * set.
     */
    public final boolean isAirborne() {
        if (unitType.kind == 13) {
            if ((plan.stateFlags & 1) != 0)
                return true;
            return false;
        }
        if (unitType.kind >= 12)
            return true;
        return false;
    }

    /**
     * True for kind 15, and for kind 13 only while stateFlags bit 1 is set.
     */
    public final boolean isLeaderType() {
        if (unitType.kind == 13) {
            if ((plan.stateFlags & 1) != 0)
                return true;
            return false;
        }
        if (unitType.kind == 15)
            return true;
        return false;
    }

    /**
     * Temporary sprites occupy the eight pool slots starting at GameWorld.spriteBase; getSlotIndex
     * scans the pool on each call.
     */
    private boolean isTempSprite() {
        short slot;
        if ((slot = getSlotIndex()) >= GameWorld.spriteBase && slot < GameWorld.spriteBase + 8)
            return true;
        return false;
    }

    /**
     * Reports whether the unit's on/off state is saved, and writes 1 or 0 into state[0] when state
     * is non-null. Category 5 reads vertex flag 0x400000 and adds 0x2000 to state[1] when vertex
     * bit 0x80 is set. Categories 6, 10 and 11 use flag 0x100000, and category 14 is on for kind
     * 1. Null types, temporary sprites and other categories return false.
     */
    private boolean collectToggleState(int[] state) {
        if (unitType == null)
            return false;
        if (isTempSprite())
            return false;
        boolean active;
        switch (unitType.category) {
            case 5: {
                int door = (flags & 0xffff) - 1;
                active = (MapRenderer.vertexFlags[door] & 0x400000) != 0;
                if ((MapRenderer.vertexFlags[door] & 0x80) != 0 && null != state)
                    state[1] |= 0x2000;
                break;
            }
            case 6:
            case 10:
            case 11:
                active = (flags & 0x100000) != 0;
                break;
            case 14:
                active = unitType.kind == 1;
                break;
            default:
                return false;
        }
        if (null != state)
            state[0] = active ? 1 : 0;
        return true;
    }

    /**
     * For units named by map text, finds the text's index by comparing map strings with
     * describeTarget and stores the first match in result[0]; error 25 is shown when none matches.
     * Resource-named units, category 9 and units with flag 0x80000 return false.
     */
    private boolean findTextIndex(int[] result) {
        if (unitType != null && nameSource != 1 && unitType.category != 9 && (flags & 0x80000) == 0) {
            for (short i = 0; i < MapRenderer.stringCount; i++) {
                if (MapRenderer.getText(i).toString().compareTo(describeTarget()) == 0) {
                    result[0] = i;
                    return true;
                }
            }
            App.showErrorCode(25);
            return false;
        }
        return false;
    }

    // writes the parts of the unit state selected by mask
    public final void writeState(DataOutputStream stream, short mask) throws IOException {
        // Mask 0x200 writes the text index, which is 0 when none was found. Mask 0x800 stops the
        // write there.
        if ((mask & 0x200) != 0) {
            int[] result = new int[1];
            findTextIndex(result);
            stream.writeShort((short) result[0]);
        }
        if ((mask & 0x800) != 0)
            return;
        int objectIndex = getObjectIndex();
        // A forced category 2 save writes only x and y divided by 8 and the low byte of
        // stateFlags. writeByte keeps the low eight bits, so x = 1000 is stored as 125.
        if (unitType.category == 2 && (mask & 0x2000) != 0) {
            stream.writeByte(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 3);
            stream.writeByte(MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 3);
            stream.writeByte(plan.stateFlags & 0xff);
            return;
        }
        // Next come flag bits 16 to 23. For units not gone, these are followed by the object's
        // bits 16 to 23, its mode, the position unless object bits 24 to 27 are set, commandBits
        // for temporary sprites, and the tile when those bits are set. readState reads them in the
        // same order.
        stream.writeByte(flags >> 16 & 0xff);
        if ((flags & 0x10000) == 0) {
            stream.writeByte((MapRenderer.objectFlags[objectIndex] & 0xff0000) >> 16);
            stream.writeByte((MapRenderer.objectFlags[objectIndex] & 0xf00) >> 8);
            if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) == 0) {
                stream.writeByte(MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 3);
                stream.writeByte(MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 3);
            }
            if (isTempSprite())
                stream.writeInt(commandBits);
            if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0)
                stream.writeShort(tileIndex);
        }
        // Creatures add stateFlags, the scale when stateFlags 0x400 is set, and, unless mask
        // 0x1000 is set, the held turns, stats and plan. Units without a plan add the packed type
        // of a temporary sprite or else the height byte.
        if (plan != null) {
            stream.writeShort(plan.stateFlags);
            if ((flags & 0x10000) == 0) {
                if ((plan.stateFlags & 0x400) != 0)
                    stream.writeByte(MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex]);
                if ((mask & 0x1000) == 0) {
                    if ((plan.stateFlags & 0x200) != 0)
                        stream.writeByte(plan.heldTurns);
                    plan.stats.save(stream);
                    plan.save(stream);
                }
            }
        } else {
            if (isTempSprite()) {
                // Category goes in the low nibble and kind in the high nibble, so category 6 kind
                // 2 is 0x26.
                stream.writeByte(unitType.category | unitType.kind << 4);
                stream.writeByte(unitType.variant);
                return;
            }
            stream.writeByte((byte) MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex]);
        }
    }

    // reads the parts of the unit state selected by mask, mirroring writeState
    public final void readState(DataInputStream stream, short mask) throws IOException {
        // The mask bits are those syncMask builds. 0x400 makes the object visible and, with 0x800
        // set and flag 0x100000 clear, links it to the grid; without 0x400 the object is hidden
        // and unlinked.
        if ((mask & 0x200) != 0)
            setNameText(stream.readShort());
        // index stays -1 for units with flag 0x2000000.
        int index = -1;
        if ((flags & 0x2000000) == 0) {
            index = getObjectIndex();
            if ((mask & 0x400) != 0) {
                MapRenderer.objectFlags[index] &= ~0x10000;
                if ((mask & 0x800) != 0 && (flags & 0x100000) == 0)
                    GameWorld.linkToGrid(this, MapRenderer.objectData[MapRenderer.objectXOffset + index] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + index] >> 6);
            } else {
                MapRenderer.objectFlags[index] |= 0x10000;
                if ((flags & 0x100000) != 0)
                    GameWorld.unlinkFromGrid(this);
            }
        }
        // Toggleable units apply their saved on/off state, and with 0x800 nothing more is read for
        // them.
        if (collectToggleState((int[]) null)) {
            applyToggle(mask);
            if ((mask & 0x800) != 0)
                return;
        }
        // Mask 0x1000 marks a dead unit. Without 0x400 it is flagged gone and unlinked, and with
        // 0x400 and 0x800 both set, error 5 is shown. In every case the object switches to mode 8.
        if ((mask & 0x1000) != 0) {
            if ((mask & 0x400) == 0) {
                flags |= 0x10000;
                if ((flags & 0x100000) != 0)
                    GameWorld.unlinkFromGrid(this);
            } else if ((mask & 0x800) != 0) {
                App.showErrorCode(5);
            }
            MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & ~0xf00 | 0x800;
        }
        // Category 3 restores commandBits from mask 0x2000, which syncMask sets when commandBits
        // was nonzero.
        if (unitType != null && unitType.category == 3)
            commandBits = (mask & 0x2000) != 0 ? 1 : 0;
        // Mask bits 0x8000 and 0x4000 restore stateFlags 0x10 and 0x80, together with flag
        // 0x800000, so the next save is a full one.
        if (plan != null) {
            if ((mask & 0x8000) != 0) {
                plan.stateFlags |= 0x10;
                flags |= 0x800000;
            }
            if ((mask & 0x4000) != 0) {
                plan.stateFlags |= 0x80;
                flags |= 0x800000;
            }
        }
        if ((mask & 0x800) != 0)
            return;
        if ((flags & 0x100000) != 0)
            GameWorld.unlinkFromGrid(this);
        int objectIndex = getObjectIndex();
        // The compact category 2 record: coordinates come back multiplied by 8 (byte 125 gives
        // 1000), and mask 0x400 decides between relinking and deactivating.
        if (unitType != null && unitType.category == 2 && (mask & 0x2000) != 0) {
            MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) ((stream.readByte() & 0xff) << 3);
            MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) ((stream.readByte() & 0xff) << 3);
            MapRenderer.updateObjectCell(objectIndex);
            if ((flags & 0x100000) != 0)
                GameWorld.unlinkFromGrid(this);
            if ((mask & 0x400) == 0) {
                GameWorld.deactivate(this);
            } else {
                GameWorld.linkToGrid(this, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
            }
            byte readByte = stream.readByte();
            plan.stateFlags = (short) (plan.stateFlags & ~0xff | readByte);
            if (readByte != 0)
                flags |= 0x800000;
            return;
        }
        // Replaces flag bits 16 to 23 with the saved byte; when 0x80000 is set, the nameKey name
        // is restored, as raiseUnit gives it.
        flags = flags & ~0xff0000 | (stream.readByte() & 0xff) << 16;
        if ((flags & 0x80000) != 0)
            setNameKey(unitType.nameKey);
        if ((flags & 0x10000) == 0) {
            byte state = stream.readByte();
            byte mode = stream.readByte();
            MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xff0f00 | mode << 8 | state << 16;
            if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) == 0) {
                MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = (short) (stream.readUnsignedByte() << 3);
                MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = (short) (stream.readUnsignedByte() << 3);
                MapRenderer.updateObjectCell(objectIndex);
            }
            if (isTempSprite())
                commandBits = stream.readInt();
            if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0) {
                tileIndex = stream.readShort();
            } else {
                // Without a stored tile, the tile is rebuilt from the position: (352, 224) gives 5
                // + 3 * 32 = 101.
                tileIndex = (short) ((MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6) + (MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6) * 32);
            }
        }
        if (plan != null) {
            plan.stateFlags = stream.readShort();
            if ((flags & 0x10000) == 0) {
                if ((plan.stateFlags & 0x400) != 0)
                    MapRenderer.objectData[MapRenderer.objectScaleOffset + objectIndex] = (short) stream.readUnsignedByte();
                // A dead unit's stats are not stored, so it is only marked as a body.
                if ((mask & 0x1000) != 0) {
                    flags |= 0x1000000;
                } else {
                    if ((plan.stateFlags & 0x200) != 0)
                        plan.heldTurns = stream.readByte();
                    plan.stats.load(stream);
                    plan.load(stream);
                }
            }
            // Flag 0x40000 from the saved byte requests one activation and is then cleared.
            if ((flags & 0x40000) != 0) {
                flags &= ~0x40000;
                GameWorld.activateUnit(this, false, false);
            }
            // Bodies are turned into their category 9 type, as kill does.
            if ((flags & 0x1000000) != 0)
                unitType = ResourceTable.findEntry(9, unitType.kind, unitType.variant);
        } else if (isTempSprite()) {
            byte packed;
            // Unpacks the byte written at save (low nibble category, high nibble kind), then reads
            // the variant byte.
            unitType = ResourceTable.findEntry((byte) ((packed = stream.readByte()) & 0xf), (byte) (packed >> 4 & 0xf), stream.readByte());
            setNameKey(unitType.titleKey);
            // The object's low byte takes the type code, and its link points back to this slot.
            MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xff | unitType.typeCode;
            MapRenderer.objectData[MapRenderer.objectLinkOffset + objectIndex] = getSlotIndex();
        } else {
            MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = stream.readByte();
        }
        // Grid-linked units are relinked at the stored tile or at their position, which ends the
        // load.
        if ((flags & 0x100000) != 0) {
            if ((MapRenderer.objectFlags[objectIndex] & 0xf000000) != 0) {
                GameWorld.linkToGrid(this, tileIndex % 32, tileIndex / 32);
                return;
            }
            GameWorld.linkToGrid(this, MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] >> 6, MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] >> 6);
            return;
        }
        if (unitType.category == 7 && unitType.kind == 3)
            MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xff | 0x9b;
    }

    /**
     * Builds the save mask for this unit. It returns -1 when the unit has no object or type, or
     * when an unchanged category 7 object other than kind 6 has no text name. The mask starts from
     * the slot index, and flag bits are OR'd onto it for writeState and readState.
     */
    public final int syncMask(boolean forced) {
        if ((flags & 0xffff) != 0 && unitType != null) {
            int[] state;
            (state = new int[2])[0] = 1;
            state[1] = getSlotIndex();
            boolean toggled = collectToggleState(state);
            boolean active = state[0] != 0;
            int mask = state[1];
            // 0x100 marks an active toggle, 0x200 a map-text name and 0x400 a visible object.
            if (toggled && active)
                mask |= 0x100;
            if (findTextIndex(new int[1]))
                mask |= 0x200;
            if ((flags & 0x2000000) == 0) {
                int objectIndex = getObjectIndex();
                if ((MapRenderer.objectFlags[objectIndex] & 0x10000) == 0)
                    mask |= 0x400;
            }
            // Without flag 0x800000 the unit counts as unchanged and gets 0x800, which makes
            // writeState stop after the name.
            if ((flags & 0x800000) == 0) {
                mask |= 0x800;
                if ((mask & 0x200) == 0 && unitType.category == 7 && unitType.kind != 6)
                    return -1;
            }
            // Bodies and gone units get 0x1000; gone units keep 0x400 only for kinds 2 and 4.
            if ((flags & 0x1010000) != 0)
                mask |= 0x1000;
            if ((flags & 0x10000) != 0) {
                if (unitType.kind != 2 && unitType.kind != 4)
                    mask &= ~0x400;
                mask |= 0x1000;
            }
            // 0x2000 carries category 3 commandBits, and 0x8000 and 0x4000 copy stateFlags 0x10
            // and 0x80.
            if (unitType.category == 3 && commandBits != 0)
                mask |= 0x2000;
            if (plan != null) {
                if ((plan.stateFlags & 0x10) != 0)
                    mask |= 0x8000;
                if ((plan.stateFlags & 0x80) != 0)
                    mask |= 0x4000;
            }
            // A forced save treats category 9 as hidden and unchanged and saves category 2 in
            // compact form.
            if (forced) {
                if (unitType.category == 9) {
                    mask = mask & ~0x400 | 0x800;
                } else if (unitType.category == 2) {
                    mask |= 0x2000;
                }
            }
            return mask;
        }
        return -1;
    }

    /**
     * Applies a saved on/off state. Doors clear their pending bit and open with code 15 or close
     * with 16, then lock when mask 0x2000 is set, or unlock when a pending bit was cleared.
     * Categories 6, 10 and 11 relink at tileIndex when on and unlink when off, and category 14
     * sets its switch.
     */
    private void applyToggle(int mask) {
        boolean active = (mask & 0x100) != 0;
        int door;
        if ((flags & 0x2000000) != 0) {
            door = (flags & 0xffff) - 1;
        } else {
            door = -1;
        }
        switch (unitType.category) {
            case 5: {
                boolean pending = (MapRenderer.vertexFlags[door] & 0x80) != 0;
                MapRenderer.vertexFlags[door] &= ~0x80;
                if (active) {
                    GameWorld.toggleDoor(15, door, false);
                } else {
                    GameWorld.toggleDoor(16, door, false);
                }
                if ((mask & 0x2000) != 0 || pending) {
                    if ((mask & 0x2000) != 0) {
                        GameWorld.setDoorLocked(door, true, false);
                        return;
                    }
                    GameWorld.setDoorLocked(door, false, false);
                }
                return;
            }
            case 6:
            case 10:
            case 11:
                if (active) {
                    GameWorld.unlinkFromGrid(this);
                    GameWorld.linkToGrid(this, tileIndex % 32, tileIndex / 32);
                    return;
                }
                GameWorld.unlinkFromGrid(this);
                return;
            case 14:
                if (active) {
                    GameWorld.setSwitch(this, true);
                    return;
                }
                GameWorld.setSwitch(this, false);
                return;
            default:
                return;
        }
    }

    /**
     * Linear search of the pool that returns -1 for a unit not in it; many methods call it, so
     * each call costs up to spriteCount comparisons.
     */
    public final short getSlotIndex() {
        for (short slot = 0; slot < GameWorld.spriteCount; slot++) {
            if (this == GameWorld.spritePool[slot])
                return slot;
        }
        return -1;
    }
}
