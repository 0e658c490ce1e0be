/*
 * Keeps the player's whole session as static state: base and current stats, weapon unlocks,
 * resource and ability charges, timed effects, hint history, alert timing and score inputs. Each
 * call to tick advances one turn. Effects in effectState lose a turn and are folded by
 * rebuildAbilityState into abilityState, which recalcStats adds to baseStats to produce
 * currentStats. Gains and losses enter through grant, useOn and useAbility, and damage through
 * takeDamage, changeHp and die. newGame resets everything via resetState and start prepares play;
 * save and load write and read the same fields in one fixed order, with alert times stored
 * relative to App.frameTime.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameSession
{
    /**
     * Unit checked by setWeapon when switching to weapon 8; resetState sets it back to null, and
     * save does not write it.
     */
    public static Unit pendingTarget;
    /**
     * Unit most recently targeted through useOn; targeting a different unit resets selectionStep
     * to 0. save writes it as its pool slot index, or -1 for null, and load looks that slot up in
     * GameWorld.spritePool.
     */
    public static Unit selectedUnit;
    public static int selectionStep;
    /**
     * Set by grant type 7, which also passes it to currentStats.setArmor; saved as one byte.
     */
    public static int stance;
    /**
     * One charge count per ability index used by useAbility, which refuses an ability with zero
     * charges and removes one charge on success; grant type 0 adds charges up to 99. Values are
     * bytes.
     */
    public static final byte abilityCharges[] = new byte[13];
    /**
     * Five resource levels. Entry 1 is regenerated by tick and held under the capResource limit,
     * raising entry 3 can unlock weapon 7, and useOn deducts weapon ammo from the entry named by
     * the weapon record's ammo type.
     */
    public static final byte resourceLevels[] = new byte[5];
    public static final byte bonusCharges[] = new byte[1];
    
    /**
     * One bit per weapon index 0 to 10, scanned by previousWeapon and nextWeapon; bit 0 gates
     * weapon 0 in setWeapon and updateAlert. resetState sets it to 3, so weapons 0 and 1 start
     * unlocked.
     */
    public static int unlockedFlags;
    /**
     * One bit per phase; recalcStats applies a phase's stat change only when that phase's bit is
     * set. grant type 2 sets or clears bits, checkCondition type 2 tests them, and save writes the
     * mask as a short.
     */
    public static int enabledMask;
    /**
     * Bits set and cleared by grant type 8 and tested by checkCondition type 8; saved as a short.
     */
    public static int featureMask;
    /**
     * Selects the stat change in recalcStats; tick also heals 2 hp per turn in phase 4 and counts
     * statCounters[4] in phase 8.
     */
    public static int phase;
    public static int playerLevel;
    public static int experience;
    /**
     * Cumulative total from thresholdFor(playerLevel); experience is not reduced on level up, so
     * each threshold is a running total rather than a per-level amount.
     */
    public static int nextLevelExperience;
    public static int bonusPoints;
    /**
     * Stats before phase and effect modifiers; levelUp grows them and recalcStats copies them into
     * currentStats before adding bonuses.
     */
    public static BattleCreature baseStats = new BattleCreature();
    
    public static BattleCreature currentStats = new BattleCreature();
    
    public static boolean locked;
    public static boolean moveEnabled;
    public static boolean invulnerable;
    private static boolean suppressed;
    /**
     * App.elapsedTime when playTimeMs was last brought up to date; total play time is playTimeMs
     * plus App.elapsedTime minus this value, as computeScore reads it and save folds it in.
     */
    public static int lastWallTime;
    public static int playTimeMs;
    public static int frameCounter;
    /**
     * Incremented once per tick; spaces resource regeneration, times the end of an alert and of
     * cooldownEnd, and feeds the turn part of computeScore.
     */
    public static int turnTick;
    public static int levelsLeft;
    /**
     * achievedMask and bonusMask: bits 0 to 7 except 3 are each worth 1000 points in computeScore.
     */
    public static int achievedMask;
    public static int bonusMask;
    public static int levelExperience;
    /**
     * Incremented by die and read by computeScore; only newGame sets it back to 0.
     */
    public static int deathCount;
    /**
     * Up to 8 command entries; queueSize counts the filled ones and queueCommand refuses a ninth.
     */
    public static final short commandQueue[] = new short[8];
    public static int queueSize;
    /**
     * App.frameTime after which updateAlert adds its next hint; save stores it relative to the
     * current frame time and load re-bases it.
     */
    private static int nextPulseTime;
    /**
     * updateAlert acts only while this is 1; setAlertLevel changes it and restarts alertStartTime.
     */
    private static int alertLevel;
    private static int alertStartTime;
    public static int alertTextId;
    /**
     * Bit sets of hints already shown, one bit per hint index, so each hint appears once until its
     * bit is cleared; shownHintMask belongs to showHint and the other four to the table hint
     * methods.
     */
    public static int shownHintMask;
    public static int shownBuildHints;
    public static int shownMoveHints;
    private static int shownCombatHints;
    private static int shownAbilityHints;
    /**
     * Turn at which an alert was raised; tick clears alertPending once 4 turns have passed since
     * it.
     */
    public static int lastAlertTick;
    public static boolean alertPending;
    /**
     * When false, hints appear only if the caller passes force; newGame sets it true.
     */
    public static boolean hintsEnabled;
    /**
     * App.frameTime of the last tick; drawEffectRow shows turns left only within 600 ms of it.
     */
    private static int lastRefreshTime;
    /**
     * Sets the resource 1 limit in capResource, which grows by 13 for each level above 1.
     */
    public static int upgradeLevel;
    /**
     * Turn of the last resource regeneration or alert expiry, which tick uses to space
     * regeneration.
     */
    private static int lastActionTick;
    /**
     * Weapon held before the most recent weapon change; setWeapon compares the new weapon against
     * it to flag a music change.
     */
    public static int lastWeapon;
    /**
     * Turn at which the brightness raised by ability 11 ends; tick and setPhase reset
     * MapRenderer.minBrightness to 0 once turnTick reaches it.
     */
    private static int cooldownEnd;
    public static int exitsOpened;
    /**
     * Count of effect slots with a nonzero duration: applyEffect increments it on a first
     * application, clearEffect decrements it, and tickEffects does nothing while it is 0.
     */
    private static int activeEffectCount;
    /**
     * Three blocks of 12: [0..11] remaining turns, [12..23] amount clamped to -99..99, [24..35]
     * stack count, capped at 4 by applyEffect. Index i in each block belongs to effect i.
     */
    public static final int effectState[] = new int[12 * 3];
    /**
     * Derived from effectState by rebuildAbilityState: [0..9] turns left per displayed row and
     * [10..19] summed amounts. recalcStats reads 17, 18 and 19 as speed, defense and attack
     * bonuses, and tick reads 11 and 16 as per-turn hp changes.
     */
    private static int abilityState[] = new int[10 * 2];
    private static int activeAbilityCount;
    public static boolean needsRefresh;
    /**
     * Six counters saved with the game: [0] bonus points gained, [1] bonus points lost, [4] turns
     * spent with effect 10 active or in phase 8.
     */
    public static int statCounters[] = new int[6];
    /**
     * [0] secrets done and [1] secrets in total, filled by countSecrets.
     */
    public static final int secretCounts[] = new int[2];
    /**
     * [0] kills and [1] counted units, filled by countKills.
     */
    public static final int killCounts[] = new int[2];
    /**
     * Scratch buffer for the pattern that formatTime builds; each call overwrites it.
     */
    private static final StringBuffer timeText = new StringBuffer(8);
    /**
     * Twenty strings from DataReader used as alert hints: entry 0 during the first 15 s of an
     * alert, any entry afterwards; reloadMessages reads them again.
     */
    private static StringBuffer[] messageBuffers = DataReader.readStringArray(20);
    /**
     * Snapshot of the five hint bit sets, taken by saveHints and put back by restoreHints.
     */
    public static int savedHintMask;
    public static int savedBuildHints;
    public static int savedMoveHints;
    public static int savedCombatHints;
    public static int savedAbilityHints;
    
    /**
     * Starts a fresh game by clearing hint history, selection, deaths and the lock, then calling
     * resetState for stats and counters. Unlike resetState it also clears shownHintMask,
     * shownMoveHints and shownBuildHints and turns hints back on. It returns true in every case.
     */
    public static final boolean newGame()
    {
        locked = false;
        invulnerable = false;
        phase = 0;
        shownHintMask = 0;
        shownMoveHints = 0;
        shownBuildHints = 0;
        shownCombatHints = 0;
        shownAbilityHints = 0;
        hintsEnabled = true;
        selectionStep = 0;
        selectedUnit = null;
        deathCount = 0;
        resetState();
        return true;
    }

    // Called by "Continue" on the resume page 18: the same game goes on, so the session is left as it is.
    public static final void resetAll()
    {
    }
    
    /**
     * Advances one turn. Effects are decremented and rebuilt first, so the hp changes read from
     * abilityState below use the values left after this tick. Alert expiry, resource regeneration,
     * phase healing and the brightness cooldown follow in that order.
     */
    public static final void tick()
    {
        frameCounter++;
        turnTick++;
        tickEffects();
        // The slot 6 amount is applied each turn; changeHp heals up to maxHp or lowers hp unless
        // invulnerable, and does not itself end the game at zero hp.
        if(abilityState[6] > 0)
        {
            changeHp(abilityState[16]);
        }
        // The slot 1 amount is applied the same way and reported with its sign flipped, so an
        // amount of -3 shows a message with 3.
        if(abilityState[1] > 0)
        {
            changeHp(abilityState[11]);
            TextFormatter.setPattern(StringResources.statusDamage());
            TextFormatter.addIntArg(-abilityState[11]);
            TextFormatter.format(MessageOverlay.acquireMessageBuffer(1));
            MessageOverlay.commitMessage();
        }
        // Four turns after an alert was raised the pending flag ends; an alert still at level 1
        // gets a fresh start time and an immediate pulse through setAlertLevel. lastActionTick is
        // reset so regeneration waits again.
        if(alertPending && turnTick - lastAlertTick >= 4)
        {
            if(alertLevel == 1)
            {
                setAlertLevel(1);
            }
            alertPending = false;
            lastActionTick = turnTick;
        }
        // Resource 1 regenerates every 2 turns by 1 + (tileSize - 1) / 2 while a weapon other than
        // 0 and 10 is held, e.g. 3 for tileSize 5. Otherwise it waits more than 6 turns, adds one
        // more (4 for tileSize 5), and only while no alert is pending.
        if(currentStats.weapon != 0 && currentStats.weapon != 10)
        {
            if(turnTick - lastActionTick >= 2)
            {
                grant(3, 1, 1 + (MainCanvas.tileSize - 1) / 2, false);
                lastActionTick = turnTick;
            }
        } else
        if(!alertPending && turnTick - lastActionTick > 6)
        {
            grant(3, 1, 2 + (MainCanvas.tileSize - 1) / 2, false);
            lastActionTick = turnTick;
        }
        if(phase == 4)
        {
            changeHp(2);
        }
        // Counts turns spent with effect 10 active or in phase 8.
        if(effectState[10] > 0 || phase == 8)
        {
            statCounters[4]++;
        }
        // Ends the brightness boost from ability 11 once turnTick reaches its cooldown turn.
        if(MapRenderer.minBrightness != 0 && turnTick >= cooldownEnd)
        {
            MapRenderer.minBrightness = 0;
        }
        lastRefreshTime = App.frameTime;
    }

    /**
     * Prepares the session for play after newGame or load: it resets per-entry timers and
     * counters, gives at least 1 hp, applies the resource 1 limit and forces weapon 0 when
     * MapRenderer.fogMode has bit 1 set.
     */
    public static final void start()
    {
        GameWorld.dialogIndex = 0;
        // Play time accrues from this point; the saved playTimeMs is kept and lastWallTime marks
        // the new start.
        lastWallTime = App.elapsedTime;
        frameCounter = 0;
        levelExperience = 0;
        queueSize = 0;
        alertLevel = 0;
        nextPulseTime = 0;
        lastRefreshTime = App.frameTime;
        lastActionTick = 0;
        alertPending = false;
        if(currentStats.hp == 0)
        {
            currentStats.setHp(1);
        }
        // After resetState resource 1 is 25, but at upgradeLevel 1 the limit is 10, so it drops to
        // 10 here.
        capResource();
        if((MapRenderer.fogMode & 2) != 0)
        {
            setWeapon(0);
        }
    }

    /**
     * Scans MapRenderer.spriteTable as triplets (opcode, argument, condition). It counts entries
     * with opcode 83 and argument 1, and of those counts as done the ones whose condition is 0.
     * With no table both counts are 0.
     */
    public static final void countSecrets()
    {
        int done = 0;
        int total = 0;
        if(MapRenderer.spriteTable != null)
        {
            for(int i = 0; i < MapRenderer.spriteCount; i++)
            {
                int opcode = MapRenderer.spriteTable[i * 3];
                int arg = MapRenderer.spriteTable[i * 3 + 1];
                int cond = MapRenderer.spriteTable[i * 3 + 2];
                if(opcode == 83 && arg == 1)
                {
                    total++;
                    if(cond == 0)
                    {
                        done++;
                    }
                }
            }
        }
        secretCounts[0] = done;
        secretCounts[1] = total;
    }

    /**
     * Counts pool units that have a plan with stateFlags bit 0x80 clear, and the number among them
     * with any bit of 0x1290000 set in flags. A counted unit of kind 15 makes the loop pass over
     * the next three pool slots.
     */
    public static final void countKills()
    {
        int kills = 0;
        int monsters = 0;
        for(int unitIndex = 0; unitIndex < GameWorld.spriteCount; unitIndex++)
        {
            Unit unit = GameWorld.spritePool[unitIndex];
            if(null != unit.plan && (unit.plan.stateFlags & 0x80) == 0)
            {
                monsters++;
                if((GameWorld.spritePool[unitIndex].flags & 0x1290000) != 0)
                {
                    kills++;
                }
                if(unit.unitType.kind == 15)
                {
                    // Together with the loop's own increment, the next unit examined is four slots
                    // further on.
                    unitIndex += 3;
                }
            }
        }
        killCounts[0] = kills;
        killCounts[1] = monsters;
    }

    /**
     * Maps the current weapon to a track through its bit: weapon 0 plays track 0, weapons 1 to 3
     * (mask 0xe) play 1, weapons 4 to 6 (mask 0x70) play 2, weapon 7 (mask 0x80) plays 3, weapon 8
     * plays 4 and weapon 9 plays 5. Any other value, such as 10, plays 6. Clearing musicDirty
     * afterwards consumes the change that setWeapon flagged.
     */
    public static final void updateMusic()
    {
        int weapon = currentStats.weapon;
        int musicIndex = 6;
        int weaponBit = 1 << weapon;
        if(weapon == 0)
        {
            musicIndex = 0;
        } else
        if((weaponBit & 0xe) != 0)
        {
            musicIndex = 1;
        } else
        if((weaponBit & 0x70) != 0)
        {
            musicIndex = 2;
        } else
        if((weaponBit & 0x80) != 0)
        {
            musicIndex = 3;
        } else
        if(weapon == 9)
        {
            musicIndex = 5;
        } else
        if(weapon == 8)
        {
            musicIndex = 4;
        }
        SoundPlayer.playTrack(musicIndex, 0);
        MainCanvas.musicDirty = false;
    }

    /**
     * Makes a weapon current after two substitutions: fog mode bit 1 forces weapon 0, and weapon 0
     * becomes 1 when bit 0 of unlockedFlags is clear. The view reset and the lastWeapon update run
     * only on an actual change. The refresh, the music flag and the weapon 10 special mode run on
     * every call.
     */
    public static final void setWeapon(int weapon)
    {
        if((MapRenderer.fogMode & 2) != 0)
        {
            weapon = 0;
        }
        if(weapon == 0 && (unlockedFlags & 1) == 0)
        {
            weapon = 1;
        }
        if(currentStats.weapon != weapon)
        {
            // Switching to weapon 8 while the pending target is a category 2, kind 13 unit has
            // plan flag bit 0 set and no held turns spawns an effect at the plan's destination.
            // The target's object layer entry is then copied into the effect's slot.
            if(pendingTarget != null && weapon == 8 && pendingTarget.unitType.category == 2 && pendingTarget.unitType.kind == 13 && (pendingTarget.plan.stateFlags & 1) != 0 && pendingTarget.plan.heldTurns == 0)
            {
                FrameInfo effect = GameWorld.spawnEffect(255, pendingTarget.plan.destX, pendingTarget.plan.destY, 52);
                MapRenderer.objectData[MapRenderer.objectLayerOffset + effect.objectIndex] = MapRenderer.objectData[MapRenderer.objectLayerOffset + pendingTarget.getObjectIndex()];
            }
            MainCanvas.resetView();
            lastWeapon = currentStats.weapon;
        }
        currentStats.weapon = weapon;
        MainCanvas.refresh();
        // lastWeapon holds the weapon from before the latest change, so selecting the current
        // weapon again still flags music when that earlier weapon differs.
        if(weapon != lastWeapon)
        {
            MainCanvas.musicDirty = true;
        }
        if(weapon == 10)
        {
            BattleState.openSpecialMode();
        }
    }

    /**
     * Scans down from the current weapon for the first unlocked bit; if none is lower, it wraps
     * and scans from 10 down to just above the current weapon. Example: with unlockedFlags 3 and
     * weapon 0 nothing is lower, so the wrap picks weapon 1. Starting from weapon 10 there is no
     * wrap, and with no other weapon unlocked nothing changes.
     */
    public static final void previousWeapon()
    {
        int startWeapon;
        for(int weapon = (startWeapon = currentStats.weapon) - 1; weapon >= 0; weapon--)
        {
            if((unlockedFlags & 1 << weapon) != 0)
            {
                setWeapon(weapon);
                return;
            }
        }

        if(currentStats.weapon == startWeapon && startWeapon != 10)
        {
            for(int weapon = 10; weapon > startWeapon; weapon--)
            {
                if((unlockedFlags & 1 << weapon) != 0)
                {
                    setWeapon(weapon);
                    return;
                }
            }
        }
    }

    /**
     * Mirror of previousWeapon over indices 0 to 10: it scans upward, then wraps from 0 to just
     * below the current weapon; starting from weapon 0 there is no wrap. Example: with
     * unlockedFlags 3 and weapon 1 nothing higher is unlocked, so the wrap picks weapon 0.
     */
    public static final void nextWeapon()
    {
        int startWeapon;
        for(int weapon = (startWeapon = currentStats.weapon) + 1; weapon < 11; weapon++)
        {
            if((unlockedFlags & 1 << weapon) != 0)
            {
                setWeapon(weapon);
                return;
            }
        }

        if(currentStats.weapon == startWeapon && startWeapon != 0)
        {
            for(int weapon = 0; weapon < startWeapon; weapon++)
            {
                if((unlockedFlags & 1 << weapon) != 0)
                {
                    setWeapon(weapon);
                    return;
                }
            }
        }
    }

    /**
     * Only stat type 7 is checked, against MapRenderer.minBrightness; every other type passes.
     */
    public static final boolean meetsRequirement(int statType, int requiredAmount)
    {
        if(statType == 7 && MapRenderer.minBrightness < requiredAmount)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Type 2 tests bitIndex in enabledMask and type 8 tests it in featureMask: a nonzero
     * maxRequired asks for the bit to be set, zero asks for it to be clear, and minRequired is
     * ignored. Type 0 asks for abilityCharges[bitIndex] to lie within minRequired..maxRequired
     * inclusive. Any other type fails.
     */
    public static final boolean checkCondition(int statType, int bitIndex, int minRequired, int maxRequired)
    {
        int bit = 1 << bitIndex;
        if(statType == 2)
        {
            if(maxRequired != 0)
            {
                if((enabledMask & bit) != 0)
                {
                    return true;
                }
                return false;
            }
            if((enabledMask & bit) == 0)
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(statType == 0)
        {
            if(abilityCharges[bitIndex - 0] >= minRequired && abilityCharges[bitIndex - 0] <= maxRequired)
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(statType == 8)
        {
            if(maxRequired != 0)
            {
                if((featureMask & bit) != 0)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
            if((featureMask & bit) == 0)
            {
                return true;
            } else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Reports the gain and adds it to the running and per-entry totals, then levels up as many
     * times as the total allows. One large award can therefore give several levels, each with its
     * own message.
     */
    public static final void addExperience(int amount)
    {
        TextFormatter.setPattern(StringResources.progressGained());
        TextFormatter.addIntArg(amount);
        TextFormatter.format(MessageOverlay.nextMessageBuffer());
        MessageOverlay.commitMessage();
        experience += amount;
        levelExperience += amount;
        for(; experience >= nextLevelExperience; levelUp());
    }

    /**
     * Raises the level, sets the next threshold and builds one message in the next of two
     * alternating MainCanvas text buffers. Base stats grow by fixed steps, each trimmed to a cap
     * and reported only when nonzero: maxHp +10 up to 999, attack +1 up to 99, defense and speed
     * +2 up to 99. Example: maxHp 995 gains 4, and attack at 99 gains nothing and gets no line.
     */
    private static final void levelUp()
    {
        playerLevel++;
        currentStats.characterLevel = playerLevel;
        nextLevelExperience = thresholdFor(playerLevel);
        StringBuffer messageBuf = MainCanvas.textBuffers[MainCanvas.textIndex];
        MainCanvas.textIndex = (MainCanvas.textIndex + 1) % 2;
        messageBuf.setLength(0);
        TextFormatter.setPattern(StringResources.getString148());
        TextFormatter.addIntArg(playerLevel);
        TextFormatter.format(messageBuf);
        int hpBonus = 10;
        int hpBase;
        if((hpBase = baseStats.maxHp) + 10 > 999)
        {
            hpBonus = 999 - hpBase;
        }
        if(hpBonus != 0)
        {
            baseStats.setMaxHp(hpBase + hpBonus);
            TextFormatter.setPattern(StringResources.getString152());
            TextFormatter.addIntArg(hpBonus);
            TextFormatter.format(messageBuf);
        }
        int attackBonus = 1;
        if(baseStats.attack + 1 > 99)
        {
            attackBonus = 99 - baseStats.attack;
        }
        if(attackBonus != 0)
        {
            baseStats.setAttack(baseStats.attack + attackBonus);
            TextFormatter.setPattern(StringResources.getString115());
            TextFormatter.addIntArg(attackBonus);
            TextFormatter.format(messageBuf);
        }
        int defenseBonus = 2;
        if(baseStats.defense + 2 > 99)
        {
            defenseBonus = 99 - baseStats.defense;
        }
        if(defenseBonus != 0)
        {
            baseStats.setDefense(baseStats.defense + defenseBonus);
            TextFormatter.setPattern(StringResources.getString177());
            TextFormatter.addIntArg(defenseBonus);
            TextFormatter.format(messageBuf);
        }
        int speedBonus = 2;
        if(baseStats.speed + 2 > 99)
        {
            speedBonus = 99 - baseStats.speed;
        }
        if(speedBonus != 0)
        {
            baseStats.setSpeed(baseStats.speed + speedBonus);
            TextFormatter.setPattern(StringResources.getSummaryPattern());
            TextFormatter.addIntArg(speedBonus);
            TextFormatter.format(messageBuf);
        }
        // Recalculating before the heal makes the new maxHp, including any phase bonus, the value
        // restored.
        recalcStats();
        messageBuf.append(StringResources.getString141());
        currentStats.setHp(currentStats.maxHp);
        // In screen state 2 the stats still change, but the message and sound are skipped.
        if(MainCanvas.screenState != 2)
        {
            MainCanvas.showTextBuffer(messageBuf, 0);
            SoundPlayer.playSimple(9);
        }
    }

    /**
     * Cumulative experience needed to pass the given level: 160 per level plus 20 times
     * ((level-1)^3 + (level-1)). Level 1 needs 160, level 2 needs 320 + 40 = 360, and level 3
     * needs 480 + 200 = 680.
     */
    public static final int thresholdFor(int level)
    {
        return 160 * level + 20 * ((level - 1) * (level - 1) * (level - 1) + (level - 1));
    }

    /**
     * Adds 1000 for each set bit of achievedMask and of bonusMask over bits 0 to 7 except 3 (seven
     * bits each), and 1000 more for each mask that is complete. A death term follows, then 15 per
     * minute of play under 120 and half of the turns under 5000. Example: all achievements, no
     * bonuses, 2 deaths, 30 minutes and 1000 turns give 8000 + 150 + 1350 + 2000 = 11500.
     */
    public static final int computeScore()
    {
        int totalScore = 0;
        boolean allAchievements = true;
        boolean allBonuses = true;
        for(int i = 0; i <= 7; i++)
        {
            if(i != 3)
            {
                if((achievedMask & 1 << i) != 0)
                {
                    totalScore += 1000;
                } else
                {
                    allAchievements = false;
                }
                if((bonusMask & 1 << i) != 0)
                {
                    totalScore += 1000;
                } else
                {
                    allBonuses = false;
                }
            }
        }

        if(allAchievements)
        {
            totalScore += 1000;
        }
        if(allBonuses)
        {
            totalScore += 1000;
        }
        // No deaths give 1000, 1 to 9 deaths give (5 - deaths) * 50, which is negative from 6
        // deaths on (for example -100 at 7), and 10 or more give -250.
        if(deathCount == 0)
        {
            totalScore += 1000;
        } else
        if(deathCount < 10)
        {
            totalScore += (5 - deathCount) * 50;
        } else
        {
            totalScore -= 250;
        }
        int totalMinutes;
        // Play time includes the span since lastWallTime that save has not yet folded in.
        if((totalMinutes = (playTimeMs + (App.elapsedTime - lastWallTime)) / 60000) < 120)
        {
            totalScore += (120 - totalMinutes) * 15;
        }
        if(turnTick < 5000)
        {
            totalScore += (5000 - turnTick) / 2;
        }
        return totalScore;
    }

    /**
     * Applies an hp change and reports whether it was applied. Healing at full hp, and any
     * non-positive change while invulnerable, return false with no effect; useAbility relies on
     * that false to keep a charge. The result is capped at maxHp but not floored, the old value
     * goes to MessageOverlay.barDisplayValue, and only a real increase produces a message.
     */
    public static final boolean changeHp(int hpDelta)
    {
        int oldHp;
        if(hpDelta > 0)
        {
            if(currentStats.hp == currentStats.maxHp)
            {
                return false;
            }
        } else
        if(invulnerable)
        {
            return false;
        }
        MessageOverlay.barDisplayValue = oldHp = currentStats.hp;
        if(oldHp + hpDelta > currentStats.maxHp)
        {
            currentStats.setHp(currentStats.maxHp);
        } else
        {
            currentStats.setHp(oldHp + hpDelta);
        }
        if(currentStats.hp > oldHp)
        {
            TextFormatter.setPattern(StringResources.hpRestored());
            TextFormatter.addIntArg(currentStats.hp - oldHp);
            TextFormatter.format(MessageOverlay.nextMessageBuffer());
            MessageOverlay.commitMessage();
        }
        return true;
    }

    /**
     * Restores starting values: level 1 with threshold 160, resource 1 at 25, weapons 0 and 1
     * unlocked with weapon 1 held, and base stats of maxHp 100, attack 20, defense 20 and speed
     * 25. Every effect and ability charge is cleared. recalcStats runs before hp is set, so
     * currentStats.maxHp is already 100. Combat and ability hint history is cleared here, while
     * shownHintMask and the move and build sets are left for newGame.
     */
    public static final void resetState()
    {
        MessageOverlay.pendingText.setLength(0);
        MessageOverlay.messageCount = 0;
        queueSize = 0;
        clearStatCounters();
        pendingTarget = null;
        locked = false;
        suppressed = false;
        shownCombatHints = 0;
        shownAbilityHints = 0;
        exitsOpened = 3;
        alertPending = false;
        playerLevel = 1;
        experience = 0;
        nextLevelExperience = thresholdFor(playerLevel);
        bonusPoints = 0;
        enabledMask = 0;
        phase = 0;
        featureMask = 0;
        for(int resourceIndex = 0; resourceIndex < 5; resourceIndex++)
        {
            resourceLevels[resourceIndex] = 0;
        }

        for(int abilityIndex = 0; abilityIndex < 13; abilityIndex++)
        {
            abilityCharges[abilityIndex] = 0;
        }

        activeAbilityCount = 0;
        for(int i = 0; i < 10; i++)
        {
            abilityState[0 + i] = 0;
            abilityState[10 + i] = 0;
        }

        activeEffectCount = 0;
        for(int j = 0; j < 12; j++)
        {
            effectState[0 + j] = 0;
            effectState[24 + j] = 0;
            effectState[12 + j] = 0;
        }

        resourceLevels[1] = 25;
        unlockedFlags = 3;
        bonusMask = 0;
        achievedMask = 0;
        baseStats.setMaxHp(100);
        baseStats.setAttack(20);
        baseStats.setDefense(20);
        baseStats.setSpeed(25);
        recalcStats();
        currentStats.setHp(100);
        currentStats.weapon = 1;
        currentStats.characterLevel = 1;
        stance = 0;
        currentStats.setArmor(0);
        currentStats.status = -1;
        baseStats.status = -1;
        playTimeMs = 0;
        turnTick = 0;
        levelsLeft = 0;
        upgradeLevel = 1;
        cooldownEnd = 0;
        MapRenderer.minBrightness = 0;
        needsRefresh = false;
    }

    /**
     * Maps where (toX, toY) lies from (fromX, fromY) to one of four sides relative to a heading
     * taken from the low 8 bits of direction; only 0, 64, 128 and 192 are recognised. The vertical
     * difference is tested first, so a diagonal target counts as above or below. Each 64 step of
     * heading adds 1 modulo 4: a target below gives 1 for heading 0, 2 for 64, 3 for 128 and 0 for
     * 192. Equal positions or any other heading give 0.
     */
    public static final int relativeDirection(int fromX, int fromY, int direction, int toX, int toY) {
        direction &= 0xff;
        if (direction == 64) {
            if (toY > fromY) {
                return 2;
            }
            if (toY < fromY) {
                return 0;
            }
            if (toX < fromX) {
                return 3;
            }
            if (toX > fromX) {
                return 1;
            }
        } else if (direction == 0) {
            if (toY > fromY) {
                return 1;
            }
            if (toY < fromY) {
                return 3;
            }
            if (toX < fromX) {
                return 2;
            }
            if (toX > fromX) {
                return 0;
            }
        } else if (direction == 192) {
            if (toY > fromY) {
                return 0;
            }
            if (toY < fromY) {
                return 2;
            }
            if (toX < fromX) {
                return 1;
            }
            if (toX > fromX) {
                return 3;
            }
        } else if (direction == 128) {
            if (toY > fromY) {
                return 3;
            }
            if (toY < fromY) {
                return 1;
            }
            if (toX < fromX) {
                return 0;
            }
            if (toX > fromX) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Shows hit feedback: sets MessageOverlay.hitFlash, resets the icon type when no unit is
     * given, and vibrates unless skipVibration is set. Nothing happens while invulnerable.
     */
    public static final void onHit(Unit unit, boolean skipVibration)
    {
        if(invulnerable)
        {
            return;
        }
        if(unit == null)
        {
            MessageOverlay.iconType = 0;
        }
        MessageOverlay.hitFlash = 1;
        if(!skipVibration)
        {
            MainCanvas.vibrateFor(500, 2, 150);
        }
    }

    /**
     * Reports the damage, warns when health crosses a threshold, applies the damage through
     * changeHp and calls die at zero hp or below. Zero damage still prints its message but changes
     * nothing else.
     */
    public static final void takeDamage(int damage, Unit attacker)
    {
        if(invulnerable)
        {
            return;
        }
        if(attacker != null)
        {
            TextFormatter.setPattern(StringResources.damagedBy());
            TextFormatter.addArg(attacker.describeTarget());
            TextFormatter.addIntArg(damage);
            TextFormatter.format(MessageOverlay.nextMessageBuffer());
        } else
        {
            TextFormatter.setPattern(StringResources.damaged());
            TextFormatter.addIntArg(damage);
            TextFormatter.format(MessageOverlay.nextMessageBuffer());
        }
        MessageOverlay.commitMessage();
        if(damage == 0)
        {
            return;
        }
        // health as a fraction of 256
        int healthBefore = (currentStats.hp << 16) / (currentStats.maxHp << 8);
        int healthAfter;
        // Thresholds of 26 and 78 out of 256 are about 10% and 30%. Example: maxHp 100 and hp 35
        // give 89, and 10 damage leaves 64, which crosses 78, so hpLow shows. The critical test
        // comes first, so a hit crossing both shows only hpCritical, and a hit leaving 0 or less
        // shows neither.
        if((healthAfter = (currentStats.hp - damage << 16) / (currentStats.maxHp << 8)) > 0)
        {
            if(healthBefore > 26 && healthAfter <= 26)
            {
                MessageOverlay.showTextWithFlags(StringResources.hpCritical(), 3);
            } else
            if(healthBefore > 78 && healthAfter <= 78)
            {
                MessageOverlay.showTextWithFlags(StringResources.hpLow(), 3);
            }
        }
        changeHp(-damage);
        // Damage taken in screen state 5 switches the screen to state 3.
        if(MainCanvas.screenState == 5)
        {
            MainCanvas.setScreenState(3);
        }
        if(currentStats.hp <= 0)
        {
            die();
            return;
        }
    }

    /**
     * Screen state 13 is already the death screen, so a second call is ignored and no death is
     * counted twice. Otherwise deathCount grows, music stops, hp is set to 0 and the pending world
     * action queue is dropped.
     */
    public static final void die()
    {
        if(MainCanvas.screenState == 13)
        {
            return;
        }
        deathCount++;
        SoundPlayer.stopMusic();
        MainCanvas.vibrateFor(350, 5, 350);
        currentStats.setHp(0);
        MainCanvas.setScreenState(13);
        GameWorld.actionQueue = null;
    }


    /**
     * Uses the current weapon on the unit at (x, y) after clearing plan flag bit 3 (value 8). When
     * the weapon record names a nonzero ammo type, the cost is taken from that resource; a
     * shortfall shows a message and returns false before the selection or the action changes.
     * Targeting a different unit than before restarts selectionStep at 0.
     */
    public static final boolean useOn(Unit unit, int x, int y)
    {
        if(unit.plan != null)
        {
            unit.plan.stateFlags &= -9;
        }
        ByteRecord weaponRecord;
        if((weaponRecord = BattleState.records[currentStats.weapon]).getAmmoType() != 0)
        {
            byte resourceValue = resourceLevels[weaponRecord.getAmmoType()];
            if(weaponRecord.getAmmoCost() > 0 && resourceValue - weaponRecord.getAmmoCost() < 0)
            {
                MessageOverlay.showTextWithFlags(StringResources.notEnoughResource(), 3);
                return false;
            }
            int newResourceValue = resourceValue - weaponRecord.getAmmoCost();
            resourceLevels[weaponRecord.getAmmoType()] = (byte)newResourceValue;
        }
        if(unit != selectedUnit)
        {
            selectedUnit = unit;
            selectionStep = 0;
        }
        BattleState.startAction(null, unit, x, y);
        if(currentStats.weapon == 0)
        {
            MessageOverlay.selectionMode = 0;
        }
        return true;
    }

    /**
     * Uses one charge of an ability. Each case returns false, keeping the charge and starting no
     * turn, when nothing would change, such as a heal at full hp or an effect that can stack no
     * further. Cases 8 and 11 succeed if any one of their parts applied. On success a sound plays,
     * one charge is removed and a turn begins, except for ability 5.
     */
    public static final boolean useAbility(int abilityIndex)
    {
        if(abilityCharges[abilityIndex] == 0)
        {
            return false;
        }
        boolean takesTurn = true;
        switch(abilityIndex)
        {
        default:
            break;

        case 9:
            if(!applyEffect(2, 4, 30))
            {
                return false;
            }
            rebuildAbilityState();
            break;

        case 3:
            if(!applyEffect(7, 10, 30))
            {
                return false;
            }
            rebuildAbilityState();
            break;

        case 4:
            if(!applyEffect(9, 10, 30))
            {
                return false;
            }
            rebuildAbilityState();
            break;

        case 8:
            boolean abilityApplied = false;
            if(changeHp(30))
            {
                abilityApplied = true;
            }
            if(applyEffect(7, 15, 30))
            {
                abilityApplied = true;
            }
            if(applyEffect(8, 15, 30))
            {
                abilityApplied = true;
            }
            if(applyEffect(9, 15, 30))
            {
                abilityApplied = true;
            }
            if(abilityApplied)
            {
                rebuildAbilityState();
            } else
            {
                return false;
            }
            break;

        case 2:
            if(!applyEffect(8, 10, 30))
            {
                return false;
            }
            rebuildAbilityState();
            break;

        case 7:
            if(!applyEffect(6, 5, 30))
            {
                return false;
            }
            rebuildAbilityState();
            break;

        case 1:
            if(!changeHp(80))
            {
                return false;
            }
            break;

        case 0:
            if(!changeHp(40))
            {
                return false;
            }
            break;

        // Ability 12 is refused when armor points are already at the maximum; otherwise
        // addArmorPoints adds 75.
        case 12:
            if(currentStats.armorPoints == currentStats.getMaxArmorPoints())
            {
                return false;
            }
            currentStats.addArmorPoints(75);
            break;

        // Abilities 5, 6 and 10 are refused while their effect (4, 3 and 5 respectively) is still
        // running, and they ignore the result of applyEffect. Ability 5 does not start a turn.
        case 5:
            if(effectState[4] != 0)
            {
                return false;
            }
            takesTurn = false;
            applyEffect(4, 0, 20);
            rebuildAbilityState();
            break;

        case 6:
            if(effectState[3] != 0)
            {
                return false;
            }
            // Ability 6 first ends effects 11, 1 and 10 and the brightness boost, then starts
            // effect 3 for 5 turns, which applyEffect stores as 6.
            clearEffect(11);
            clearEffect(1);
            clearEffect(10);
            MapRenderer.minBrightness = 0;
            applyEffect(3, 0, 5);
            rebuildAbilityState();
            break;

        case 10:
            if(effectState[5] != 0)
            {
                return false;
            }
            applyEffect(5, 0, 10);
            rebuildAbilityState();
            break;

        case 11:
            boolean abilityApplied2 = false;
            if(changeHp(20))
            {
                abilityApplied2 = true;
            }
            if(applyEffect(10, 10, 40))
            {
                abilityApplied2 = true;
            }
            if(abilityApplied2)
            {
                if(MapRenderer.minBrightness == 0)
                {
                    BattleState.startBoost();
                }
                // cooldownEnd uses effect 10's remaining turns after applyEffect, at least 41 when
                // the effect was just applied (40 plus its extra turn). Each use adds 40 to
                // minBrightness, while startBoost runs only when the value was 0.
                cooldownEnd = turnTick + effectState[10];
                MapRenderer.minBrightness += 40;
                rebuildAbilityState();
            } else
            {
                return false;
            }
            break;
        }
        SoundPlayer.playSimple(8);
        abilityCharges[abilityIndex]--;
        if(takesTurn)
        {
            GameWorld.beginTurn();
        }
        return true;
    }

    /**
     * Same as the four-argument grant with its hints allowed to show.
     */
    public static final boolean grant(int effectType, int targetIndex, int magnitude)
    {
        return grant(effectType, targetIndex, magnitude, false);
    }

    /**
     * Applies the change selected by effectType to targetIndex with the given magnitude. A zero
     * magnitude, types 5 and 6, and unknown types return false with no change; all other cases
     * return true. When suppressEvent is false, the first grant of a kind can show its table hint.
     */
    public static final boolean grant(int effectType, int targetIndex, int magnitude, boolean suppressEvent)
    {
        if(magnitude == 0)
        {
            return false;
        }
        int bit = 1 << targetIndex;
        switch(effectType)
        {
        case 5:
        case 6:
        default:
            return false;

        // Type 0 adds ability charges, capped at 99.
        case 0:
            int newCharge;
            if((newCharge = magnitude + abilityCharges[targetIndex - 0]) > 99)
            {
                newCharge = 99;
            }
            abilityCharges[targetIndex - 0] = (byte)newCharge;
            if(!suppressEvent)
            {
                showMoveHint(targetIndex - 0, false);
            }
            break;

        // Type 4 changes bonusPoints without going below 0, recording gains in statCounters[0] and
        // the amount actually removed in statCounters[1]. Example: 5 points and magnitude -8 leave
        // 0 and add 5 to statCounters[1].
        case 4:
            if(bonusPoints + magnitude < 0)
            {
                magnitude = -bonusPoints;
                bonusPoints = 0;
            } else
            {
                bonusPoints += magnitude;
            }
            if(magnitude > 0)
            {
                statCounters[0] += magnitude;
            } else
            {
                statCounters[1] += -magnitude;
            }
            break;

        // Type 7 sets the stance to targetIndex; the magnitude only has to be nonzero.
        case 7:
            stance = (byte)targetIndex;
            currentStats.setArmor(stance);
            if(!suppressEvent)
            {
                showAbilityHint(stance, false);
            }
            break;

        // Types 2 and 8 set targetIndex's bit for a positive magnitude and clear it for a negative
        // one; only type 2 shows a hint.
        case 2:
            if(magnitude < 0)
            {
                enabledMask &= ~bit;
            } else
            {
                enabledMask |= bit;
                if(!suppressEvent)
                {
                    showBuildHint(targetIndex, false);
                }
            }
            break;

        case 8:
            if(magnitude < 0)
            {
                featureMask &= ~bit;
                return true;
            }
            featureMask |= bit;
            break;

        // Type 3 adds to a resource, capped at 99. Resource 1 is then held under the capResource
        // limit. Raising resource 3 while weapon 7 (bit 0x80) is locked unlocks that weapon and
        // switches to it.
        case 3:
            int newLevel;
            if((newLevel = magnitude + resourceLevels[targetIndex]) > 99)
            {
                newLevel = 99;
            }
            resourceLevels[targetIndex] = (byte)newLevel;
            if(targetIndex == 1)
            {
                capResource();
            } else
            if(targetIndex == 3 && (unlockedFlags & 0x80) == 0)
            {
                unlockedFlags |= 0x80;
                setWeapon(7);
                if(!suppressEvent)
                {
                    showCombatHint(7, false);
                }
            }
            break;

        // Type 1 unlocks weapon targetIndex, or locks it for a negative magnitude. Unlocking
        // weapon 2 or 3 removes weapon 1 (bit value 2), and unlocking any of 4 to 6 removes the
        // others in that group (-113 is ~0x70), so only one of them stays. -129 is ~0x80, cleared
        // just before bit 7 is set again.
        case 1:
            if(magnitude < 0)
            {
                unlockedFlags &= ~bit;
                return true;
            }
            if(targetIndex == 2 || targetIndex == 3)
            {
                unlockedFlags &= -3;
            } else
            if((bit & 0x70) != 0)
            {
                unlockedFlags &= -113;
            } else
            if((bit & 0x80) != 0)
            {
                unlockedFlags &= -129;
            }
            unlockedFlags |= bit;
            if(!suppressEvent)
            {
                showCombatHint(targetIndex, false);
            }
            break;
        }
        return true;
    }


    /**
     * Appends an entry and confirms it with a dialog; at 8 entries App.showErrorCode(39) runs and
     * the entry is dropped.
     */
    public static final void queueCommand(short entry)
    {
        if(queueSize == 8)
        {
            App.showErrorCode(39);
            return;
        }
        commandQueue[queueSize++] = entry;
        MainCanvas.showDialog(null, StringResources.commandQueued(), 3, 0);
    }

    /**
     * Formats milliseconds as hh:mm:ss by building a pattern with a literal leading zero for each
     * value under 10, then filling %1 to %3. Example: 3723000 ms gives 1 hour, 2 minutes and 3
     * seconds and the pattern "0%1:0%2:0%3", which fills to 01:02:03. Hours do not wrap, so 100
     * hours take three digits.
     */
    public static final String formatTime(int elapsedMs)
    {
        int totalSeconds;
        int totalMinutes;
        int hours = (totalMinutes = (totalSeconds = elapsedMs / 1000) / 60) / 60;
        int minutes = totalMinutes % 60;
        // Seconds left over after whole minutes, equal to totalSeconds % 60.
        int seconds = totalSeconds - totalMinutes * 60;
        StringBuffer formatBuf = timeText;
        formatBuf.setLength(0);
        if(hours <= 9)
        {
            formatBuf.append("0");
        }
        formatBuf.append("%1:");
        if(minutes <= 9)
        {
            formatBuf.append("0");
        }
        formatBuf.append("%2:");
        if(seconds <= 9)
        {
            formatBuf.append("0");
        }
        formatBuf.append("%3");
        TextFormatter.setPattern(formatBuf.toString());
        TextFormatter.addIntArg(hours);
        TextFormatter.addIntArg(minutes);
        TextFormatter.addIntArg(seconds);
        return TextFormatter.toFormattedString();
    }

    /**
     * Reads the 20 alert hint strings again, replacing the array that updateAlert picks from.
     */
    public static final void reloadMessages()
    {
        messageBuffers = DataReader.readStringArray(20);
    }

    /**
     * Refreshes overlay hints, then runs an alert at level 1 only when weapon 0 is unlocked and no
     * alert is pending. Holding weapon 0 ends the alert with a dialog showing text alertTextId.
     * Otherwise, once the pulse time passes, one hint string is added and the next pulse is
     * scheduled.
     */
    public static final void updateAlert()
    {
        MessageOverlay.updateHints();
        if((unlockedFlags & 1) == 0 || alertLevel != 1 || alertPending)
        {
            return;
        }
        if(currentStats.weapon == 0)
        {
            MainCanvas.showDialog(null, MapRenderer.getText(alertTextId), 1, 1);
            setAlertLevel(0);
            MessageOverlay.selectionMode = 0;
            return;
        }
        if(App.frameTime > nextPulseTime)
        {
            int alertElapsed;
            if((alertElapsed = App.frameTime - alertStartTime) < 15000)
            {
                MessageOverlay.addHint(messageBuffers[0]);
            } else
            {
                MessageOverlay.addHint(messageBuffers[App.nextInt() % messageBuffers.length]);
            }
            // The pulse spacing base is the elapsed alert time capped at 30000, or 1000 during the
            // first 6 s. Hint 5 is requested after 2 s and again past 30 s, but showHint shows it
            // once. The next pulse comes base / 4 plus App.nextInt() % base later, e.g. at 10 s
            // the base is 10000, so the gap starts at 2500 ms.
            if(alertElapsed >= 30000)
            {
                showHint(5, false);
                alertElapsed = 30000;
            } else
            if(alertElapsed < 6000)
            {
                if(alertElapsed > 2000)
                {
                    showHint(5, false);
                }
                alertElapsed = 1000;
            }
            nextPulseTime = App.frameTime + alertElapsed / 4 + App.nextInt() % alertElapsed;
        }
    }

    /**
     * Sets the level and restarts alertStartTime; level 1 also puts nextPulseTime just in the
     * past, so the next updateAlert pulses at once.
     */
    public static final void setAlertLevel(int level)
    {
        alertLevel = level;
        alertStartTime = App.frameTime;
        if(level == 1)
        {
            nextPulseTime = App.frameTime - 1;
        }
    }

    /**
     * Shows hint hintId once. It is skipped while GameWorld reports a track playing, when hints
     * are off and force is not set, or when its bit in shownHintMask is already set, which force
     * does not override. The text comes from ResourceTable entry (7, 7, hintId), and every hint
     * except 10 waits for a key. Ids must be below 32 to get distinct bits.
     */
    public static final void showHint(int hintId, boolean force)
    {
        if(GameWorld.isTrackPlaying())
        {
            return;
        }
        if(!hintsEnabled && !force)
        {
            return;
        }
        if((shownHintMask & 1 << hintId) != 0)
        {
            return;
        }
        shownHintMask |= 1 << hintId;
        LabelRecord hintDef = ResourceTable.findEntry(7, 7, hintId);
        MainCanvas.showHintText(new StringBuffer(hintDef.getDescription()));
        if(hintId != 10)
        {
            MainCanvas.waitForKey();
        }
    }

    /**
     * Copies the five hint sets into the saved fields, so restoreHints can undo hints shown after
     * this point.
     */
    public static final void saveHints()
    {
        savedHintMask = shownHintMask;
        savedBuildHints = shownBuildHints;
        savedMoveHints = shownMoveHints;
        savedCombatHints = shownCombatHints;
        savedAbilityHints = shownAbilityHints;
    }

    public static final void restoreHints()
    {
        shownHintMask = savedHintMask;
        shownBuildHints = savedBuildHints;
        shownMoveHints = savedMoveHints;
        shownCombatHints = savedCombatHints;
        shownAbilityHints = savedAbilityHints;
    }

    /**
     * Routes to one hint table by hintTable: 0 move, 1 build, 2 combat, 3 ability; any other value
     * does nothing.
     */
    public static final void showTableHint(int hintIndex, boolean force, int hintTable)
    {
        switch(hintTable)
        {
        case 1:
            showBuildHint(hintIndex, force);
            break;

        default:
            return;

        case 0:
            showMoveHint(hintIndex, force);
            break;

        case 2:
            showCombatHint(hintIndex, force);
            break;

        case 3:
            showAbilityHint(hintIndex, force);
            break;
        }
    }


    /**
     * Shows move hint hintIndex from ResourceTable (6, 0) once, subject to hintsEnabled or force.
     */
    private static final void showMoveHint(int hintIndex, boolean force)
    {
        if(!hintsEnabled && !force)
        {
            return;
        }
        int bit = hintIndex - 0;
        if((shownMoveHints & 1 << bit) != 0)
        {
            return;
        }
        shownMoveHints |= 1 << bit;
        MainCanvas.showLabel(ResourceTable.findEntry(6, 0, hintIndex));
    }

    /**
     * Same pattern as showMoveHint, using table (6, 2) and shownBuildHints.
     */
    private static final void showBuildHint(int hintIndex, boolean force)
    {
        if(!hintsEnabled && !force)
        {
            return;
        }
        if((shownBuildHints & 1 << hintIndex) != 0)
        {
            return;
        }
        shownBuildHints |= 1 << hintIndex;
        MainCanvas.showLabel(ResourceTable.findEntry(6, 2, hintIndex));
    }

    /**
     * Same pattern, using table (6, 1); index 0 is tested after the shown check and is never shown
     * or recorded.
     */
    public static final void showCombatHint(int hintIndex, boolean force)
    {
        if(!hintsEnabled && !force)
        {
            return;
        }
        if((shownCombatHints & 1 << hintIndex) != 0)
        {
            return;
        }
        if(hintIndex == 0)
        {
            return;
        }
        shownCombatHints |= 1 << hintIndex;
        MainCanvas.showLabel(ResourceTable.findEntry(6, 1, hintIndex));
    }

    /**
     * Same pattern, using table (6, 7) and shownAbilityHints.
     */
    private static final void showAbilityHint(int hintIndex, boolean force)
    {
        if(!hintsEnabled && !force)
        {
            return;
        }
        if((shownAbilityHints & 1 << hintIndex) != 0)
        {
            return;
        }
        shownAbilityHints |= 1 << hintIndex;
        MainCanvas.showLabel(ResourceTable.findEntry(6, 7, hintIndex));
    }

    /**
     * Draws a panel of up to 6 active effect rows, 15 pixels per row starting at y 19, with a
     * black fill and an opaque grey border. Example: 8 active rows show 6, the box is 6 * 15 + 2 +
     * 7 = 99 pixels high, and the status icon under the last row stands for the rest.
     */
    public static final void drawEffects()
    {
        if(activeAbilityCount == 0)
        {
            return;
        }
        // Row anchor is 35 pixels left of layoutValues[2]; the box starts 20 pixels further left
        // and is 60 wide.
        int panelX = MainCanvas.layoutValues[2] - 30 - 5;
        int y = 19;
        int rows = 0;
        boolean isMore = false;
        int rowsToShow;
        if((rowsToShow = activeAbilityCount) > 6)
        {
            rowsToShow = 6;
            isMore = true;
        }
        int boxHeight = rowsToShow * 15 + 2;
        if(isMore)
        {
            boxHeight += 7;
        }
        MainCanvas.setDrawColor(0);
        MainCanvas.fillRect(panelX - 20, 17, 60, boxHeight);
        MainCanvas.setDrawColor((255 << 24) | (170 << 16) | (170 << 8) | 170);
        MainCanvas.drawRect(panelX - 20, 17, 60, boxHeight);
        // Rows follow abilityState order, and slots with zero turns are skipped.
        for(int stateIndex = 0; stateIndex < 10 && rows < 6; stateIndex++)
        {
            if(abilityState[0 + stateIndex] != 0)
            {
                rows++;
                drawEffectRow(stateIndex, abilityState[10 + stateIndex], abilityState[0 + stateIndex], panelX, y);
                y += 15;
            }
        }

        if(isMore)
        {
            MainCanvas.drawImage(MessageOverlay.statusIcon, panelX + 15, y - 3, 16);
        }
    }

    /**
     * Reads fields in exactly the order save writes them, so any change to one needs the same
     * change to the other. GameWorld.spritePool must already be filled for the selected unit slot.
     * It ends by rebuilding effect totals and stats from the values read.
     */
    public static final boolean load(DataInputStream stream)
        throws IOException
    {
        baseStats.load(stream);
        currentStats.load(stream);
        unlockedFlags = stream.readInt();
        bonusPoints = stream.readInt();
        playerLevel = stream.readInt();
        experience = stream.readInt();
        stance = stream.readByte();
        playTimeMs = stream.readInt();
        // Time before this load is not counted as play time.
        lastWallTime = App.elapsedTime;
        turnTick = stream.readInt();
        levelsLeft = stream.readInt();
        achievedMask = stream.readInt();
        bonusMask = stream.readInt();
        lastWeapon = stream.readByte();
        selectionStep = stream.readByte();
        short unitSlot;
        if((unitSlot = stream.readShort()) != -1)
        {
            selectedUnit = GameWorld.spritePool[unitSlot];
        } else
        {
            selectedUnit = null;
        }
        enabledMask = stream.readShort();
        phase = stream.readByte();
        featureMask = stream.readShort();
        // Alert times were stored relative to the frame time at save and are re-based on the
        // current one.
        nextPulseTime = stream.readInt() + App.frameTime;
        alertLevel = stream.readInt();
        alertStartTime = stream.readInt() + App.frameTime;
        alertTextId = stream.readInt();
        shownCombatHints = stream.readInt();
        shownAbilityHints = stream.readInt();
        lastAlertTick = stream.readInt();
        alertPending = stream.readBoolean();
        upgradeLevel = stream.readShort();
        lastActionTick = stream.readInt();
        cooldownEnd = stream.readInt();
        // A saved brightness boost is started again.
        MapRenderer.minBrightness = stream.readInt();
        if(MapRenderer.minBrightness > 0)
        {
            BattleState.startBoost();
        }
        int resourceIndex = 0;
        do
        {
            if(resourceIndex >= 5)
            {
                break;
            }
            resourceLevels[resourceIndex] = stream.readByte();
            resourceIndex++;
        } while(true);
        int abilityIndex = 0;
        do
        {
            if(abilityIndex >= 13)
            {
                break;
            }
            abilityCharges[abilityIndex] = stream.readByte();
            abilityIndex++;
        } while(true);
        exitsOpened = stream.readInt();
        // The effect block is present in the stream only when the saved count is nonzero;
        // otherwise every slot is cleared here.
        activeEffectCount = stream.readByte();
        if(activeEffectCount == 0)
        {
            for(int effectIndex = 0; effectIndex < 12; effectIndex++)
            {
                effectState[24 + effectIndex] = 0;
                effectState[0 + effectIndex] = 0;
                effectState[12 + effectIndex] = 0;
            }

        } else
        {
            for(int effectIndex = 0; effectIndex < 12; effectIndex++)
            {
                effectState[24 + effectIndex] = stream.readByte();
                effectState[0 + effectIndex] = stream.readByte();
                effectState[12 + effectIndex] = stream.readByte();
            }

        }
        for(int statIdx = 0; statIdx < 6; statIdx++)
        {
            statCounters[statIdx] = stream.readInt();
        }

        needsRefresh = stream.readBoolean();
        rebuildAbilityState();
        recalcStats();
        return true;
    }

    /**
     * Writes state in the order load reads it and returns true; masks and small values are
     * narrowed to a short or a byte. It also updates playTimeMs and lastWallTime, so saving
     * changes session state.
     */
    public static final boolean save(DataOutputStream stream)
        throws IOException
    {
        baseStats.save(stream);
        currentStats.save(stream);
        stream.writeInt(unlockedFlags);
        stream.writeInt(bonusPoints);
        stream.writeInt(playerLevel);
        stream.writeInt(experience);
        stream.writeByte(stance);
        // Folds the time since lastWallTime into playTimeMs and restarts the count, so no span is
        // counted twice.
        playTimeMs += App.elapsedTime - lastWallTime;
        lastWallTime = App.elapsedTime;
        stream.writeInt(playTimeMs);
        stream.writeInt(turnTick);
        stream.writeInt(levelsLeft);
        stream.writeInt(achievedMask);
        stream.writeInt(bonusMask);
        stream.writeByte(lastWeapon);
        stream.writeByte(selectionStep);
        if(selectedUnit != null)
        {
            stream.writeShort(selectedUnit.getSlotIndex());
        } else
        {
            stream.writeShort(-1);
        }
        stream.writeShort(enabledMask);
        stream.writeByte(phase);
        stream.writeShort(featureMask);
        stream.writeInt(nextPulseTime - App.frameTime);
        stream.writeInt(alertLevel);
        stream.writeInt(alertStartTime - App.frameTime);
        stream.writeInt(alertTextId);
        stream.writeInt(shownCombatHints);
        stream.writeInt(shownAbilityHints);
        stream.writeInt(lastAlertTick);
        stream.writeBoolean(alertPending);
        stream.writeShort(upgradeLevel);
        stream.writeInt(lastActionTick);
        stream.writeInt(cooldownEnd);
        stream.writeInt(MapRenderer.minBrightness);
        int resourceIndex = 0;
        do
        {
            if(resourceIndex >= 5)
            {
                break;
            }
            stream.writeByte(resourceLevels[resourceIndex]);
            resourceIndex++;
        } while(true);
        int abilityIndex = 0;
        do
        {
            if(abilityIndex >= 13)
            {
                break;
            }
            stream.writeByte(abilityCharges[abilityIndex]);
            abilityIndex++;
        } while(true);
        stream.writeInt(exitsOpened);
        stream.writeByte(activeEffectCount);
        // Each effect is written as three bytes: stack count, remaining turns, amount.
        if(activeEffectCount != 0)
        {
            for(int effectIndex = 0; effectIndex < 12; effectIndex++)
            {
                stream.writeByte(effectState[24 + effectIndex]);
                stream.writeByte(effectState[0 + effectIndex]);
                stream.writeByte(effectState[12 + effectIndex]);
            }

        }
        for(int statIdx = 0; statIdx < 6; statIdx++)
        {
            stream.writeInt(statCounters[statIdx]);
        }

        stream.writeBoolean(needsRefresh);
        return true;
    }

    /**
     * Moves both alert times forward by ms, so the alert's age and its next pulse shift with it;
     * zero or negative values are ignored.
     */
    public static final void shiftTimers(int ms)
    {
        if(ms <= 0)
        {
            return;
        } else
        {
            alertStartTime += ms;
            nextPulseTime += ms;
            return;
        }
    }

    /**
     * Moves pool unit 1 to the grid tile under the cursor by unlinking it and linking it again.
     */
    public static final void syncLeader()
    {
        releaseLeader();
        placeLeader();
    }

    /**
     * Pool unit 1 is unlinked from the grid only when its flags have bit 0x100000 set.
     */
    public static final void releaseLeader()
    {
        Unit leaderUnit;
        if(((leaderUnit = GameWorld.spritePool[1]).flags & 0x100000) != 0)
        {
            GameWorld.unlinkFromGrid(leaderUnit);
        }
    }

    /**
     * Links unit 1 at the tile under the cursor (coordinate >> 6), only for coordinates 0 to 2047,
     * which are tiles 0 to 31. Example: cursorX 200 gives tile 3.
     */
    public static final void placeLeader()
    {
        Unit leaderUnit = GameWorld.spritePool[1];
        if(MainCanvas.cursorX >= 0 && MainCanvas.cursorX <= 2047 && MainCanvas.cursorY >= 0 && MainCanvas.cursorY <= 2047)
        {
            GameWorld.linkToGrid(leaderUnit, MainCanvas.cursorX >> 6, MainCanvas.cursorY >> 6);
        }
    }

    /**
     * The limit for resource 1 is 10 + 13 * (upgradeLevel - 1), at most 99: 10 at level 1, 36 at
     * level 3, and 99 from level 8 on (101 trimmed). A tileSize of 9 fills the resource to the
     * limit; otherwise it is only lowered.
     */
    private static final void capResource()
    {
        int maxResource;
        if((maxResource = 10 + 13 * (upgradeLevel - 1)) > 99)
        {
            maxResource = 99;
        }
        if(MainCanvas.tileSize == 9)
        {
            resourceLevels[1] = (byte)maxResource;
        }
        if(resourceLevels[1] > maxResource)
        {
            resourceLevels[1] = (byte)maxResource;
        }
    }

    /**
     * Moves the cursor off tile (tileX, tileY) when it stands there on a tile map entry with bit 0
     * set and control is not locked. Candidates are tried in order: the push direction (25
     * damage), back toward the last position, against the current movement, then +x, -x, +y and -y
     * (50 each). The first tile where findUnitAt finds no unit is taken; if none is free the
     * player dies.
     */
    public static final void pushBack(int tileX, int tileY, int dx, int dy)
    {
        if(locked)
        {
            return;
        }
        int cursorTileX = MainCanvas.cursorX >> 6;
        int cursorTileY = MainCanvas.cursorY >> 6;
        if(cursorTileX != tileX || cursorTileY != tileY)
        {
            return;
        }
        // The tile map is 32 tiles wide.
        if((MapRenderer.tileMap[cursorTileY * 32 + cursorTileX] & 1) == 0)
        {
            return;
        }
        int candidateX = 0;
        int candidateY = 0;
        int damage = 0;
        int baseX = MainCanvas.cursorX;
        int baseY = MainCanvas.cursorY;
        // dx and dy are reduced to their signs, e.g. dx 3 and dy 0 give (1, 0) and a first
        // candidate 64 units to the right.
        int pushX = StringUtil.clamp(dx, -1, 1);
        int pushY = StringUtil.clamp(dy, -1, 1);
        int dirCount = 0;
        int[][] testDirs = new int[7][3];
        if(pushX != 0 || pushY != 0)
        {
            testDirs[dirCount][0] = pushX;
            testDirs[dirCount][1] = pushY;
            testDirs[dirCount][2] = 25;
            dirCount++;
        }
        if(MainCanvas.lastX != baseX || MainCanvas.lastY != baseY)
        {
            testDirs[dirCount][0] = StringUtil.clamp(MainCanvas.lastX - baseX, -1, 1);
            testDirs[dirCount][1] = StringUtil.clamp(MainCanvas.lastY - baseY, -1, 1);
            testDirs[dirCount][2] = 50;
            dirCount++;
        }
        testDirs[dirCount][0] = StringUtil.clamp(-MainCanvas.moveX, -1, 1);
        testDirs[dirCount][1] = StringUtil.clamp(-MainCanvas.moveY, -1, 1);
        testDirs[dirCount][2] = 50;
        dirCount++;
        int axisDirs[][] = {
                {
                    1, 0
                }, {
                    -1, 0
                }, {
                    0, 1
                }, {
                    0, -1
                }
            };
        for(int i = 0; i < 4; i++)
        {
            testDirs[dirCount][0] = axisDirs[i][0];
            testDirs[dirCount][1] = axisDirs[i][1];
            testDirs[dirCount][2] = 50;
            dirCount++;
        }

        // first free neighbouring tile, skipping the direction the push came from
        int dirIndex;
        for(dirIndex = 0; dirIndex < dirCount; dirIndex++)
        {
            // With no push direction, any (0, 0) candidate matches the skipped reverse and is
            // passed over, so the current tile is never chosen.
            if(testDirs[dirIndex][0] != -pushX || testDirs[dirIndex][1] != -pushY)
            {
                candidateX = baseX + 64 * testDirs[dirIndex][0];
                candidateY = baseY + 64 * testDirs[dirIndex][1];
                if(GameWorld.findUnitAt(candidateX, candidateY, 29877) == null)
                {
                    damage = testDirs[dirIndex][2];
                    break;
                }
            }
        }

        // The blocked message shows whether or not a free tile was found.
        MessageOverlay.showText(StringResources.blocked());
        if(dirIndex == dirCount)
        {
            die();
            return;
        }
        onHit(null, false);
        takeDamage(damage, null);
        BattleState.flash(0, -16711936, 40);
        MainCanvas.lastX = baseX;
        MainCanvas.lastY = baseY;
        MainCanvas.cursorX = candidateX;
        MainCanvas.cursorY = candidateY;
        // The step fields point back toward the tile that was left, and stepActive is set to 1.
        MainCanvas.stepX = -testDirs[dirIndex][0];
        MainCanvas.stepY = -testDirs[dirIndex][1];
        MainCanvas.stepActive = 1;
    }

    /**
     * Leaving phase 8 ends a brightness boost whose cooldown has passed, before stats are
     * recalculated for the new phase.
     */
    public static final void setPhase(int newPhase)
    {
        if(phase == 8 && MapRenderer.minBrightness != 0 && turnTick >= cooldownEnd)
        {
            MapRenderer.minBrightness = 0;
        }
        phase = newPhase;
        recalcStats();
    }

    /**
     * Rebuilds currentStats from baseStats. The phase bonus applies only if the phase's bit is set
     * in enabledMask: phase 6 gives maxHp +50%, 3 attack +25%, 1 defense +25% and 2 speed +25%
     * (integer division), while 8 gives defense and attack +10 and speed -15. Effect totals from
     * abilityState 17, 18 and 19 are then added and clamped to 0..255. Example: attack 20 in phase
     * 3 becomes 25, and a +10 effect makes it 35.
     */
    public static final void recalcStats()
    {
        int moveSpeed;
        int defense;
        int attack;
        moveSpeed = currentStats.speed = baseStats.speed;
        defense = currentStats.defense = baseStats.defense;
        attack = currentStats.attack = baseStats.attack;
        currentStats.maxHp = baseStats.maxHp;
        if((enabledMask & 1 << phase) != 0)
        {
            switch(phase)
            {
            case 6:
                currentStats.maxHp += currentStats.maxHp / 2;
                break;

            case 3:
                attack += attack / 4;
                break;

            case 1:
                defense += defense / 4;
                break;

            case 2:
                moveSpeed += moveSpeed / 4;
                break;

            case 8:
                defense += 10;
                attack += 10;
                moveSpeed -= 15;
                if(MapRenderer.minBrightness == 0)
                {
                    BattleState.startBoost();
                }
                break;
            }
        }
        // Hp is lowered to fit a smaller maxHp but is not raised when maxHp grows.
        if(currentStats.hp > currentStats.maxHp)
        {
            currentStats.hp = currentStats.maxHp;
        }
        int finalDefense = defense + abilityState[18];
        int finalSpeed = moveSpeed + abilityState[17];
        int finalAttack = attack + abilityState[19];
        currentStats.defense = StringUtil.clamp(finalDefense, 0, 255);
        currentStats.speed = StringUtil.clamp(finalSpeed, 0, 255);
        currentStats.attack = StringUtil.clamp(finalAttack, 0, 255);
    }

    /**
     * An active effect with 1 turn left is cleared, and every other active effect loses a turn, so
     * a stored 31 survives 30 ticks and ends on the 31st. Clearing effect 0 also resets the view.
     * Derived state is rebuilt afterwards.
     */
    private static final void tickEffects()
    {
        if(activeEffectCount == 0)
        {
            return;
        }
        for(int effectIndex = 0; effectIndex < 12; effectIndex++)
        {
            if(effectState[0 + effectIndex] == 0)
            {
                continue;
            }
            if(effectState[0 + effectIndex] <= 5 && effectState[0 + effectIndex] == 1)
            {
                clearEffect(effectIndex);
                if(effectIndex == 0)
                {
                    MainCanvas.resetView();
                }
            } else
            {
                effectState[0 + effectIndex]--;
            }
        }

        rebuildAbilityState();
    }

    /**
     * Recomputes abilityState from effectState, then the stats. Effects 0 to 9 map one to one to a
     * row: turns in slot i, amount in slot 10 + i. Effects 10 and 11 add to slots 17 (speed), 18
     * (defense) and 19 (attack) and set those rows' turns to the shortest among contributors,
     * compared against effects 7 to 9 set earlier in the loop. activeAbilityCount ends as the
     * number of rows with turns left.
     */
    public static final void rebuildAbilityState()
    {
        for(int abilityIndex = 0; abilityIndex < 10; abilityIndex++)
        {
            abilityState[10 + abilityIndex] = 0;
            abilityState[0 + abilityIndex] = 0;
        }

        activeAbilityCount = 0;
        for(int effectIndex = 0; effectIndex < 12; effectIndex++)
        {
            int duration = effectState[0 + effectIndex];
            int amount = effectState[12 + effectIndex];
            if(duration == 0 || duration <= 0)
            {
                continue;
            }
            switch(effectIndex)
            {
            default:
                abilityState[10 + effectIndex] = StringUtil.clamp(abilityState[10 + effectIndex] + amount, -99, 99);
                abilityState[0 + effectIndex] = duration;
                break;

            case 11:
                abilityState[18] = StringUtil.clamp(abilityState[18] + amount, -99, 99);
                if(duration < abilityState[8] || abilityState[8] == 0)
                {
                    abilityState[8] = duration;
                }
                abilityState[17] = StringUtil.clamp(abilityState[17] + amount, -99, 99);
                if(duration < abilityState[7] || abilityState[7] == 0)
                {
                    abilityState[7] = duration;
                }
                abilityState[19] = StringUtil.clamp(abilityState[19] + amount, -99, 99);
                if(duration < abilityState[9] || abilityState[9] == 0)
                {
                    abilityState[9] = duration;
                }
                break;

            case 10:
                abilityState[18] = StringUtil.clamp(abilityState[18] + amount, -99, 99);
                if(duration < abilityState[8] || abilityState[8] == 0)
                {
                    abilityState[8] = duration;
                }
                // Effect 10 lowers speed by one and a half times its amount, e.g. 10 gives -15,
                // while defense and attack each rise by 10.
                abilityState[17] = StringUtil.clamp(abilityState[17] - (amount + amount / 2), -99, 99);
                if(duration < abilityState[7] || abilityState[7] == 0)
                {
                    abilityState[7] = duration;
                }
                abilityState[19] = StringUtil.clamp(abilityState[19] + amount, -99, 99);
                if(duration < abilityState[9] || abilityState[9] == 0)
                {
                    abilityState[9] = duration;
                }
                break;
            }
        }

        for(int abilityIndex = 0; abilityIndex < 10; abilityIndex++)
        {
            if(abilityState[0 + abilityIndex] > 0)
            {
                activeAbilityCount++;
            }
        }

        recalcStats();
    }

    /**
     * Does nothing for an inactive slot, so the active count is decremented only once per effect.
     */
    public static final void clearEffect(int effectIndex)
    {
        if(effectState[0 + effectIndex] == 0)
        {
            return;
        }
        effectState[12 + effectIndex] = 0;
        effectState[24 + effectIndex] = 0;
        effectState[0 + effectIndex] = 0;
        activeEffectCount--;
        return;
    }


    /**
     * Adds a stack of an effect and returns false at 4 stacks. The duration gets one extra turn
     * except for effects 1, 4 and 11, and it only lengthens the remaining time, never shortens it.
     * Only the first application raises activeEffectCount; later ones add stacks.
     */
    public static final boolean applyEffect(int effectIndex, int amount, int duration)
    {
        boolean isReapplied;
        if(effectState[24 + effectIndex] != 0)
        {
            isReapplied = true;
        } else
        {
            isReapplied = false;
        }
        if(effectState[24 + effectIndex] >= 4)
        {
            return false;
        }
        if(effectIndex != 4 && effectIndex != 1 && effectIndex != 11)
        {
            duration++;
        }

        // each further stack adds a smaller amount
        if(amount != 0 && effectState[24 + effectIndex] > 0)
        {
            int stackAmount = amount;
            if(amount < 0)
            {
                stackAmount = -stackAmount;
            }
            // The reduction is about |amount| * (stacks + 1) / 5, rounded. For amount 10 and one
            // stack, 512 * 512 >> 8 is 1024 and (1024 + 128) >> 8 is 4, so 6 is added; two stacks
            // add 4 and three add 2. A stack is refused if its reduced amount is 0 or if the total
            // is already at 99 or -99 in its direction.
            int reductionFactor = ((stackAmount << 16) / 1280) * (1 + effectState[24 + effectIndex] << 8) >> 8;
            stackAmount -= reductionFactor + 128 >> 8;
            if(stackAmount <= 0)
            {
                return false;
            }
            if(amount > 0)
            {
                if(effectState[12 + effectIndex] == 99)
                {
                    return false;
                }
                amount = stackAmount;
            } else
            {
                if(effectState[12 + effectIndex] == -99)
                {
                    return false;
                }
                amount = -stackAmount;
            }
        }

        int newAmount = effectState[12 + effectIndex] + amount;
        effectState[12 + effectIndex] = StringUtil.clamp(newAmount, -99, 99);
        if(effectState[0 + effectIndex] < duration)
        {
            effectState[0 + effectIndex] = duration;
        }

        effectState[24 + effectIndex]++;
        if(!isReapplied)
        {
            activeEffectCount++;
        }
        return true;
    }

    /**
     * Draws one row: a signed amount label (none for stats 0, 3, 4 and 5), the stat icon, and the
     * turns left only within 600 ms of the last tick.
     */
    private static final void drawEffectRow(int stat, int value, int turnsLeft, int x, int y)
    {
        String label = null;
        if(stat != 4 && stat != 3 && stat != 0 && stat != 5)
        {
            if(value >= 0)
            {
                label = "+" + value;
            } else
            {
                label = Integer.toString(value);
            }
        }
        MainCanvas.textBuffer.setLength(0);
        if(label != null)
        {
            MainCanvas.textBuffer.append(label);
        }
        MainCanvas.drawText(MainCanvas.textBuffer, x + 10, y, 9);
        MainCanvas.drawStatIcon(stat, x + 28, y + 1, 9);
        if(App.frameTime - lastRefreshTime < 600)
        {
            MainCanvas.textBuffer.setLength(0);
            MainCanvas.textBuffer.append(turnsLeft);
            MainCanvas.drawText(MainCanvas.textBuffer, x + 22, y, 17);
        }
    }

    /**
     * Returns false while suppressed is set or effect 5, started by ability 10, is running.
     */
    public static final boolean isUnrestricted()
    {
        if(suppressed || effectState[5] > 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Zeroes the six counters; resetState calls it.
     */
    private static final void clearStatCounters()
    {
        for(int i = 0; i < 6; i++)
        {
            statCounters[i] = 0;
        }

    }
}
