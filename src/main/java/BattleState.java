/*
 * The combat tables and the actions of the player and the monsters.
 *
 * An action is resolved at once (roll, damage, death, messages, particles) and shown in state 4
 * until battleTimer; update() then ends it and GameWorld.resolveTurn goes on with the next queued monster.
 */
public final class BattleState
{
	// weapon and attack records, 10 bytes each (see ByteRecord)
	public static final byte[] battleData = DataReader.readByteArray(0);
	/**
	 * One record per 10 bytes; a trailing part shorter than 10 bytes gets no record.
	 */
	public static final ByteRecord[] records = new ByteRecord[battleData.length / 10];
	// monster base stats per kind * 3 + variant: status, maxHp, attack, defense, speed
	private static final short[] templateData = DataReader.readShortArray(1);
	public static final BattleCreature[] templates = new BattleCreature[templateData.length / 5];
	// per monster type kind * 3 + variant: primary attack, secondary attack, chance 0..255 of the primary
	private static final byte[] attackChoice = DataReader.readByteArray(2);
	// squared world distances: 0 reach, 1 notice, 2 search, 3 wake up, 5 helper search
	public static final int[] thresholds;

	// results of the last attack roll (BattleCreature.resolveAttack)
	public static int flags;
	public static int lastDamage;
	public static int hitChance;
	public static int critChance;
	public static int shieldActive;

	// end time (App.frameTime) of the action being shown
	public static int battleTimer;
	// the monster acting now, the unit attacked last
	public static Unit actor;
	public static Unit lastTarget;
	// the player's target this turn; phase 1 player action, 2 monster action, 0 none
	public static Unit selection;
	public static int phase;

	// screen colours the canvas draws over the 3-D view: a flash until flashEnd, a lasting tint
	public static int flashColor;
	public static int flashEnd;
	public static int tintColor;

	static
	{
		// All records read battleData; record i starts at byte i * 10, so record 3 reads bytes
		// 30..39.
		for (int i = 0; i < records.length; i++)
		{
			records[i] = new ByteRecord();
			records[i].offset = i * 10;
		}
		// Ranges are kept squared so they compare with squared distances without a root: a range
		// of 3 becomes 9. A short squared always fits an int.
		short[] ranges = DataReader.readShortArray(3);
		thresholds = new int[ranges.length];
		for (int i = 0; i < ranges.length; i++)
			thresholds[i] = ranges[i] * ranges[i];
		// The templates exist from class load on, at level 0.
		setBattleLevel(0);
	}

	/*
	 * squared world distance -> distance in tiles (1 = next tile)
	 */
	public static final int tileDistance(int sq)
	{
		// The + binds tighter than >>, so 32 is added before the shift by 6 and the result rounds
		// to the nearest 64-unit tile. The long keeps sq << 8 from overflowing.
		return (int) (StringUtil.sqrt((long) sq << 8) >> 8) + 32 >> 6;
	}

	public static final int attackChoiceFor(LabelRecord type, int slot)
	{
		// Three bytes per type: slot 0 primary, 1 secondary, 2 chance. Kind 2, variant 1, slot 2
		// reads byte 7 * 3 + 2 = 23; & 0xff gives 0..255.
		return attackChoice[(type.kind * 3 + type.variant) * 3 + slot] & 0xff;
	}

	/*
	 * builds the monster templates of a level, 0..8
	 */
	public static final void setBattleLevel(int level)
	{
		// Each call replaces the templates with fresh objects. Max hp scales by (8 + level) / 8,
		// rounding down: 40 at level 4 becomes 60. Attack, defense and speed gain level; status is
		// kept.
		for (int i = 0; i < templates.length; i++)
		{
			int offset = i * 5;
			templates[i] = new BattleCreature(templateData[offset], templateData[offset + 1] * (8 + level) / 8,
					templateData[offset + 2] + level, templateData[offset + 3] + level, templateData[offset + 4] + level);
		}
		tintColor = 0;
	}

	/*
	 * the turn is over: no action any more, back to play
	 */
	public static final void resetState()
	{
		endAnimation();
		phase = 0;
		selection = null;
		battleTimer = 0;
		if (MainCanvas.screenState == 4)
			MainCanvas.setScreenState(3);
	}

	/*
	 * attacker null = the player attacks target; otherwise the queued monster attacker acts on target
	 * (null = the player) and stays queued until update() ends the action. x, y are not needed.
	 * While an action is shown nothing new starts: GameWorld.resolveTurn calls again next frame.
	 */
	public static final void startAction(Unit attacker, Unit target, int x, int y)
	{
		// One action at a time; the caller simply calls again while phase is set.
		if (phase != 0)
			return;
		flags = 0;
		lastDamage = 0;
		lastTarget = target;
		// Only plain play (3) turns into the action view; other states are kept.
		if (MainCanvas.screenState == 3)
			MainCanvas.setScreenState(4);
		BattleCreature player = GameSession.currentStats;
		// The player's stats take the cursor position, which hitUnit reads for the particle
		// distance.
		player.posX = MainCanvas.cursorX;
		player.posY = MainCanvas.cursorY;
		if (attacker == null)
		{
			phase = 1;
			selection = target;
			battleTimer = App.frameTime + 400;
			hitUnit(player, target);
			return;
		}
		phase = 2;
		battleTimer = App.frameTime + 600;
		actor = attacker;
		int objectIndex = attacker.getObjectIndex();
		// Sets the frame bits 0xf00 to 5 and keeps the other bits; endAnimation clears them again.
		MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & ~0xf00 | 0x500;
		attacker.plan.animTime = 0;
		BattleCreature stats = attacker.plan.stats;
		if (stats.weapon == 19)
		{
			attacker.devour(target.getSlotIndex());
			return;
		}
		if (stats.weapon == 21 || stats.weapon == 37)
		{
			attacker.raiseUnit(target.getSlotIndex());
			return;
		}
		// The weapon is tested again after updateFocus: if it is no longer 36, target goes null
		// and the attack below goes at the player.
		if (stats.weapon == 36)
		{
			// summons its escorts, or blasts the player (35) when there is no room
			attacker.updateFocus();
			if (stats.weapon == 36)
			{
				attacker.deployEscorts();
				showMessage(StringResources.getString211(), attacker, 0);
				return;
			}
			target = null;
		}
		if (target != null)
		{
			hitUnit(stats, target);
			return;
		}
		BattleCreature.resolveAttack(stats, player);
		// Neither bit 0 nor bit 1: a miss, so no damage and no armour cost.
		if ((flags & 3) == 0)
		{
			showMessage(StringResources.getString210(), attacker, 0);
			return;
		}
		if (lastDamage > 0)
		{
			GameSession.onHit(attacker, false);
			flash(0, 0xffff0000, 150);
		}
		// The shield costs one armour point on every hit, even one doing no damage.
		if (shieldActive != 0)
			player.addArmorPoints(-1);
		GameSession.takeDamage(lastDamage, attacker);
	}

	/*
	 * called by the canvas every frame of play: ends the action shown once battleTimer is reached
	 */
	public static final void update()
	{
		if (App.frameTime >= flashEnd)
			flashColor = 0;
		if (phase == 0 || App.frameTime < battleTimer)
			return;
		// Cleared before startAction below, which would return at once with phase still set.
		phase = 0;
		// the death of the player empties the queue (GameSession.die)
		if (actor != null && GameWorld.actionQueue != null)
			actor.unlinkFromQueue();
		endAnimation();
		if (GameWorld.mode == 0)
		{
			// no world turn runs (a script made the monster act): go on with the queue here
			if (GameWorld.actionQueue != null)
				startAction(GameWorld.actionQueue, GameWorld.actionQueue.plan.actionTarget, 0, 0);
			else
				resetState();
		}
	}

	private static void hitUnit(BattleCreature stats, Unit target)
	{
		// Only creatures (category 2) with a plan are rolled against; anything else takes no roll
		// and is not activated.
		if (target.plan == null || target.unitType.category != 2)
		{
			// breakable things fall at the first blow
			if (target.unitType.category == 10)
				target.kill(true);
			return;
		}
		// These bits go on top of the flags cleared in startAction, before the roll.
		if (target.plan.heldTurns > 0)
			flags |= 0x100;
		if (target.isAirborne())
			flags |= 0x800;
		if (records[stats.weapon].getAmmoType() != 0)
			flags |= 0x10;
		BattleCreature.resolveAttack(stats, target.plan.stats);
		// 0x400 wins over a miss, and a miss over a zero-damage hit.
		if ((flags & 0x400) != 0)
		{
			showMessage(StringResources.getString207(), target, 0);
		}
		else if ((flags & 3) == 0)
		{
			showMessage(StringResources.getString206(), target, 0);
		}
		else if (lastDamage == 0)
		{
			showMessage(StringResources.getString208(), target, 0);
		}
		else
		{
			target.applyDamage(lastDamage);
			if ((flags & 2) != 0)
				showMessage(StringResources.getString205(), target, lastDamage);
			else
				showMessage(StringResources.getString204(), target, lastDamage);
			// the target is straight ahead: the particles start at the centre of the view
			ParticleSystem.minStartX = ParticleSystem.maxStartX = 0;
			ParticleSystem.minStartY = ParticleSystem.maxStartY = 0;
			ParticleSystem.minSpeedX = -48;
			ParticleSystem.maxSpeedX = 48;
			ParticleSystem.minSpeedY = -64;
			ParticleSystem.maxSpeedY = 16;
			ParticleSystem.gravity = 4;
			ParticleSystem.minSize = 2;
			ParticleSystem.maxSize = 5;
			ParticleSystem.sharedStart = false;
			ParticleSystem.color = (flags & 2) != 0 ? 0xffffff00 : 0xffc00000;
			// Bit 2 doubles the particles, 24 against 12; the last argument is the target's
			// distance in tiles.
			ParticleSystem.emit((flags & 2) != 0 ? 24 : 12, 0, tileDistance(target.distanceFrom(stats.posX, stats.posY)));
			// A killed target returns here and is not activated.
			if (target.plan.stats.hp <= 0)
			{
				showMessage(StringResources.getString209(), target, 0);
				target.kill(true);
				return;
			}
		}
		// Also reached after a miss or a zero-damage hit.
		GameWorld.activate(target);
	}

	private static void showMessage(String pattern, Unit unit, int value)
	{
		TextFormatter.setPattern(pattern);
		TextFormatter.addArg(unit.describeTarget());
		// The pattern always gets both arguments; value is 0 when the caller has no number.
		TextFormatter.addIntArg(value);
		TextFormatter.format(MessageOverlay.nextMessageBuffer());
		MessageOverlay.commitMessage();
	}

	/*
	 * ends the attack frame of the monster that acted last
	 */
	private static void endAnimation()
	{
		if (actor != null && actor.unitType != null)
		{
			// frame 5 attack (the boss's animation turns it into 4 and back)
			int objectIndex = actor.getObjectIndex();
			int frame = MapRenderer.objectFlags[objectIndex] & 0xf00;
			// Only attack frames 4 and 5 are cleared; any other frame stays.
			if (frame == 0x400 || frame == 0x500)
				MapRenderer.objectFlags[objectIndex] &= ~0xf00;
		}
		actor = null;
	}

	/*
	 * a screen flash of argb for ms, weaker by half for each tile of distance
	 */
	public static final void flash(int distance, int argb, int ms)
	{
		if (distance >= 8)
			return;
		// The alpha halves per tile: distance 2 turns 0xffff0000 into 0x3fff0000.
		flashColor = ((argb >>> 24) >> distance) << 24 | argb & 0xffffff;
		flashEnd = App.frameTime + ms;
		MainCanvas.markDirty();
	}

	/*
	 * a lasting tint of the view (0 = none)
	 */
	public static final void setTint(int argb)
	{
		tintColor = argb;
		MainCanvas.markDirty();
	}

	public static final void startBoost()
	{
		flash(0, 0xffff4000, 300);
		MainCanvas.vibrateFor(300, 2, 100);
	}

	public static final void openSpecialMode()
	{
		flash(0, 0xff8040ff, 200);
	}

	/*
	 * the stats of a weapon for its description page
	 */
	public static final StringBuffer weaponText(int weapon)
	{
		ByteRecord record = records[weapon];
		TextFormatter.setPattern(StringResources.getString212());
		TextFormatter.addIntArg(record.getMinDamage());
		TextFormatter.addIntArg(record.getMaxDamage());
		TextFormatter.addIntArg(record.getMinRange());
		TextFormatter.addIntArg(record.getMaxRange());
		// Byte 4 is read raw, as a signed byte.
		TextFormatter.addIntArg(battleData[record.offset + 4]);
		return new StringBuffer(TextFormatter.toFormattedString());
	}

	/*
	 * the stats of a suit of armour (-1 = the one worn) for its description page
	 */
	public static final StringBuffer armorText(int armor)
	{
		int points;
		if (armor < 0)
		{
			// For the worn armour the second value is its current points; for any other it equals
			// the maximum, the third value.
			armor = GameSession.currentStats.getArmor();
			points = GameSession.currentStats.armorPoints;
		}
		else
		{
			points = BattleCreature.armorStat(armor, 1);
		}
		TextFormatter.setPattern(StringResources.getString213());
		TextFormatter.addIntArg(BattleCreature.armorStat(armor, 0));
		TextFormatter.addIntArg(points);
		TextFormatter.addIntArg(BattleCreature.armorStat(armor, 1));
		return new StringBuffer(TextFormatter.toFormattedString());
	}
}
