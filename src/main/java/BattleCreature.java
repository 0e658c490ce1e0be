/*
 * Holds one combatant's stats and runs the attack math between two of them. Setters clamp each
 * stat to its range, and a negative status doubles as an armor code that selects a row of the
 * armor table. resolveAttack first calls computeHitFlags, which checks range and rolls the hit and
 * the critical into BattleState.flags. It then calls computeDamage, which scales weapon damage by
 * typeMultiplier and subtracts the target's reduction. All three read and write the shared
 * BattleState fields, so their order matters, and load and save pick the record layout from the
 * status already held.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BattleCreature
{
	public static int version = 1;

	public int status;
	public int characterLevel;
	public int defense;
	public int speed;
	public int attack;
	public int hp;
	public int maxHp;
	public int posX;
	public int posY;
	public int weapon;
	public int armorPoints;

	public BattleCreature()
	{
	}

	public BattleCreature(int status, int maxHp, int attack, int defense, int speed)
	{
		// maxHp is set first so that setHp clamps the starting hp against the new maximum rather
		// than against the default of zero.
		setMaxHp(maxHp);
		setHp(maxHp);
		setAttack(attack);
		setDefense(defense);
		setSpeed(speed);

		this.status = status;
		characterLevel = 1;
	}

	public final BattleCreature copy() {
        // The constructor clamps stats that already hold clamped values and sets hp to maxHp, so
        // the assignments below restore the level, current hp, weapon, position and armor points.
        BattleCreature c = new BattleCreature(status, maxHp, attack, defense, speed);
		c.characterLevel = characterLevel;
		c.hp = hp;
		c.weapon = weapon;
		c.posX = posX;
		c.posY = posY;
		c.status = status;
		c.armorPoints = armorPoints;
		return c;
    }

	public final short getMaxArmorPoints()
	{
		return armorStat(getArmor(), 1);
	}

	public final void setHp(int v)
	{
		if( v < 0 )
			v = 0;
		else if( v > maxHp )
			v = maxHp;
		hp = v;
	}

	public final void setMaxHp(int v)
	{
		if( v < 0 )
			v = 0;
		else if( v > 999 )
			v = 999;
		maxHp = v;
	}

	public final void setAttack(int v)
	{
		if( v < 0 )
			v = 0;
		else if( v > 255 )
			v = 255;
		attack = v;
	}

	public final void setDefense(int v)
	{
		if( v < 0 )
			v = 0;
		else if( v > 255 )
			v = 255;
		defense = v;
	}

	public final void setSpeed(int v)
	{
		if( v < 0 )
			v = 0;
		else if( v > 255 )
			v = 255;
		speed = v;
	}

	public final void addArmorPoints(int points)
	{
		int armor = getArmor();

		// The sum is clamped to 0 below and above to the armor's maximum, taken from slot 1 of the
		// table.
		if(points + armorPoints < 0)
			armorPoints = 0;
		else if(points + armorPoints > armorStat(armor, 1))
			armorPoints = armorStat(armor, 1);
		else
			armorPoints += points;
	}

	public final void setArmor(int armor)
	{
		// Armor index n is stored as status -(n+1), so armor 2 gives status -3 and getArmor
		// returns 2; armor points are refilled to that armor's maximum.
		status = (byte)(-(armor+1));
		armorPoints = armorStat(armor,1);
	}

	public final int getLevel()
	{
		// Adding 49 before dividing by 50 rounds up: attack 10, defense 10, maxHp 100 and speed 10
		// give (100+500+60+49)/50 = 14.
		return ((attack+defense)*5 + maxHp*5 + speed*6 + 49)/50;
	}

	/*
	 * reads this creature's data. creatures with a negative status carry the full record,
	 * the others only the fields their status needs, followed by the current hp.
	 */
	public final void load(DataInputStream stream) throws IOException
	{
		// The branch depends on the status held before the call, so status must be set first; the
		// armored record then reads a new status from the stream.
		if(wearsArmor())
		{
			characterLevel = stream.readByte();
			defense = stream.readUnsignedByte();
			speed = stream.readUnsignedByte();
			attack = stream.readUnsignedByte();
			weapon = stream.readByte();
			status = stream.readByte();
			armorPoints = stream.readShort();
			maxHp = stream.readShort();
		}
		else
		{
			// Statuses other than 15, 13 and 4 carry no stat fields, only the trailing hp.
			if(status == 0x0F)
			{
				maxHp = stream.readShort();
			}
			else if(status == 0x0D)
			{
				maxHp = stream.readShort();
				defense = stream.readUnsignedByte();
				speed = stream.readUnsignedByte();
				attack = stream.readUnsignedByte();
			}
			else if(status == 0x04)
			{
				maxHp = stream.readShort();
				defense = stream.readUnsignedByte();
			}
		}

		hp = stream.readShort();
	}

	/*
	 * writes this creature's data in the same layout that load reads.
	 */
	public final void save(DataOutputStream stream) throws IOException
	{
		if(wearsArmor())
		{
			stream.writeByte(characterLevel);
			stream.writeByte(defense);
			stream.writeByte(speed);
			stream.writeByte(attack);
			stream.writeByte(weapon);
			stream.writeByte(status);
			stream.writeShort(armorPoints);
			stream.writeShort(maxHp);
		}
		else
		{
			if(status == 15)
			{
				stream.writeShort(maxHp);
			}
			else if(status == 13)
			{
				stream.writeShort(maxHp);
				stream.writeByte(defense);
				stream.writeByte(speed);
				stream.writeByte(attack);
			}
			else if(status == 4)
			{
				stream.writeShort(maxHp);
				stream.writeByte(defense);
			}
		}
		stream.writeShort(hp);
	}

	public final int getArmor()
	{
		return -status-1;
	}

	private boolean wearsArmor()
	{
		if (status < 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Attempts to do damage to another creature.
	 *
	 * On a hit with nonzero damage, the hit flags and the damage are stored in the battle state.
	 */
	public static final void resolveAttack(BattleCreature attacker, BattleCreature target)
	{
		BattleState.lastDamage = 0;
		int hitFlags = 0;

		int result;
		// Bit 1 marks a hit and bit 2 a critical hit; with neither set, the attack missed or was
		// out of range, and no damage is computed.
		if(((result = computeHitFlags(attacker, target)) & 3) == 0)
			return;
		hitFlags |= result;

		if(attacker.weapon == 8)
			BattleState.flags = BattleState.flags & ~2 | 1 | 0x10;

		result = computeDamage(attacker, target);

		if (result != 0)
		{
			// The flags returned by computeHitFlags are written back, replacing the bits set above
			// for weapon 8.
			BattleState.flags = hitFlags;
			BattleState.lastDamage = result;
		}
	}

	private static int computeHitFlags(BattleCreature attacker, BattleCreature target)
	{
		ByteRecord weapon = BattleState.records[attacker.weapon];
		int ret = 0;
		int roll = 0;

		// The squared distance is passed to tileDistance; outOfRange counts how far that distance
		// lies below the weapon's minimum range or above its maximum.
		int distance = BattleState.tileDistance( (attacker.posX-target.posX)*(attacker.posX-target.posX)+(attacker.posY-target.posY)*(attacker.posY-target.posY) );
		int outOfRange = 0;

		if(distance < weapon.getMinRange())
			outOfRange = weapon.getMinRange() - distance;
		else if(distance > weapon.getMaxRange())
			outOfRange = distance - weapon.getMaxRange();

		// Flag 0x08 ignores range; otherwise a fixed-range weapon, or any weapon under flag 0x20,
		// fails at once with bit 0x400 when out of range, except weapon 8.
		if((BattleState.flags & 0x08) != 0)
		{
			outOfRange = 0;
		}
		else if(attacker.weapon != 8 && (weapon.getMinRange() == weapon.getMaxRange() || (BattleState.flags & 0x20) != 0) && outOfRange > 0)
		{
			//out of range
			BattleState.flags |= 0x400;
			return BattleState.flags;
		}

		BattleState.hitChance = weapon.getAccuracy();

		// Example: accuracy 100, attacker speed 14, target attack 12 and one tile out of range
		// give 100 + 24 - 0 - 64 = 60.
		BattleState.hitChance += 6*(attacker.speed - 10);
		BattleState.hitChance -= 4*(target.attack - 12);

		if(attacker.weapon == 8 && distance == 1)
			BattleState.hitChance += 32*GameSession.selectionStep;
		else
			BattleState.hitChance -= 64*outOfRange;

		if(BattleState.hitChance < 1)
			BattleState.hitChance = 1;

		// Only armored attackers can land critical hits, and their chance is floored at 1 like the
		// hit chance.
		if(attacker.wearsArmor())
		{
			BattleState.critChance = 6*(attacker.speed - 20);
			BattleState.critChance -= 3*(target.attack - 10);
			if(BattleState.critChance < 1)
				BattleState.critChance = 1;
		}
		else
		{
			BattleState.critChance = 0;
		}

		// A roll above hitChance misses; an adjacent miss raises selectionStep, which feeds the
		// adjacent bonus for weapon 8 above.
		if((roll = App.nextShort()) > BattleState.hitChance)
		{
			if(distance == 1)
				GameSession.selectionStep++;
			return BattleState.flags;
		}
		else
		{
			//hit:
			if((roll = App.nextShort()) < BattleState.critChance)
				roll = 2;
			else
				roll = 1;
			// A second roll below critChance sets bit 2 for a critical hit, otherwise bit 1 for a
			// plain hit.
			BattleState.flags |= roll;
			return BattleState.flags;
		}
	}

	public final static int computeDamage(BattleCreature attacker, BattleCreature target)
	{
		int modifier = 0;
		ByteRecord weapon = BattleState.records[attacker.weapon];
		int damage = weapon.getMinDamage();
		byte maxDamage = weapon.getMaxDamage();

		// A critical hit deals twice the maximum damage; otherwise the random roll modulo the
		// damage spread is added to the minimum.
		if((BattleState.flags & 2) != 0)
		{
			damage = maxDamage*2;
		}
		else if(weapon.getMinDamage() != maxDamage)
			damage += App.nextShort() % (maxDamage - weapon.getMinDamage());

		// Unless flag 0x10 is set, attacker defense above 20 adds half of the excess.
		if( (BattleState.flags & 0x10) == 0 && attacker.defense > 20)
			damage += (attacker.defense-20)/2;

		// Multipliers are in 1/256 units, so 0x100 leaves damage unchanged; flag 0x200 scales the
		// multiplier by 191/256, about three quarters.
		modifier = typeMultiplier(weapon, target);	//type effectiveness

		if( (BattleState.flags & 0x200) != 0)
			modifier = modifier * 191 >> 8;

		if(modifier == 0)//no damage at all
			return 0;

		if((BattleState.flags & 2) != 0 && attacker.speed > 25)
			modifier += 12*(attacker.speed - 25)/5;

		// Equals damage*modifier/256 rounded down: damage 20 with modifier 0x17F gives 5120*383 >>
		// 16 = 29.
		damage = (damage << 8) * modifier >> 16; //multiply its total damage by that.
		if((damage) < 0)
		{
			BattleState.lastDamage = (damage);
			return damage;
		}
		if( damage < 1)
			damage = 1;

		// The reduction starts at a quarter of the target's attack above 20, then adds the armor's
		// slot 0 protection while armor points remain.
		modifier = (target.attack - 20)/4;
		if(modifier < 0)
			modifier = 0;
		if(target.armorPoints > 0)
		{
			int protection = armorStat(target.getArmor(), 0);
			// Armor 3 loses half its protection against weapons 20, 25, 28, 29 and 35 or under
			// flags 0x300.
			if(target.getArmor() == 3 && (attacker.weapon == 20 || attacker.weapon == 25 || attacker.weapon == 28
										  || attacker.weapon == 29 || attacker.weapon == 35 || ((BattleState.flags & 0x300) != 0)))
			{
				protection = protection >> 1;
			}

			modifier += protection;
			BattleState.shieldActive = 1;
		}
		else
		{
			BattleState.shieldActive = 0;
		}
		// The reduction is scaled by the weapon's armor factor over 256 and capped at the damage,
		// so the result is then clamped to the range 0 to 999.
		modifier = modifier*weapon.getArmorFactor() >> 8;
		modifier = damage > modifier ? modifier : damage;

		damage = damage - modifier;						//subtracts the reduction
		if( damage < 0)
			damage = 0;
		if(damage > 999) // cap of damage dealable
			damage = 999;
		BattleState.lastDamage = (damage);
		return damage;
	}

	private static int typeMultiplier(ByteRecord record, BattleCreature target)
	{
		// The weapon index is found by identity in the records array, and a record not found
		// counts as index 0; mask 0x70 selects weapons 4 to 6 and 0x0E weapons 1 to 3.
		int weapon = 0;
		for(int i = 0; i < BattleState.records.length; i++)
			if(record == BattleState.records[i])
			{
				weapon = i;
				break;
			}
		int bit = 1 << weapon;
		int kind;

		// Flag 0x100 makes every target use the kind 5 row instead of its status.
		if((BattleState.flags & 0x100) != 0)
		{
			kind = 5;
		}
		else
			kind = target.status;

		// Results are in 1/256 units: 0x1FF is about double, 0x17F about 1.5, 0xBF about 0.75,
		// 0x7F about half and 0 is immune; unmatched cases fall through to 0x100.
		switch( kind )
		{
			case 0:
			{
				if( (bit & 0x70) != 0 )
						return 0x017F;
				break;
			}
			case 2:
			{
				if( weapon == 9)
					return 0x01FF;
				if( weapon == 2 || weapon == 7)
					return 0x017F;
				if( weapon == 0 || (bit & 0x70) != 0)
						return 0x00BF;
				else
					break;
			}

			case 4:
			{
				if( weapon == 0 || weapon == 3 || weapon == 9)
					return 0x017F;
				else if(weapon == 7)
					return 0x013F;
				if( weapon == 1 || (bit & 0x70) != 0)
					return 0x007F;
				break;
			}

			case 5:
			{
				if( weapon == 0 || weapon == 3)
					return 0x017F;
				if( weapon == 8)
					return 0x0000;
				if( weapon != 10)
					return 0x007F;
				break;
			}
			case 6:
			{
				if( (bit & 0x0E) != 0)
					return 0x013F;
				break;
			}
			case 7:
			{
				if( weapon == 9)
					return 0x017F;
				if( weapon == 0 || weapon == 1 || weapon == 3 || ((bit & 0x70) != 0))
					return 0x007F;
				break;
			}
			case 8:
			{
				if( weapon == 0 || weapon == 3)
					return 0x017F;
				break;
			}
			case 9:
			{
				if( weapon == 2 )
					return 0x00BF;
				if( weapon == 7 || weapon == 9 )
					return 0x007F;
				if( weapon == 8 )
					return 0x017F;
				break;
			}
			case 10:
			{
				if( (bit & 0x0E) != 0 )
					return 0x017F;
				if( weapon == 0 || (bit & 0x70) != 0)
					return 0x00BF;
				break;
			}
			case 11:
			{
				if( weapon == 9 || weapon == 2 || weapon == 7)
					return 0x013F;
				if( weapon == 0 || weapon == 3 )
					return 0x003F;
				break;
			}
			case 13:
			{
				if( (BattleState.flags & 0x800) != 0)
				{
					if( weapon == 10 )
						return 0x01FF;
					else if( weapon == 0 || weapon == 8)
						return 0x00FF;
					else
						return 0x004B;
				}
				else
					return 0x00FF;
			}
			case 15:
			{
				if( weapon == 10 )
					return 0x023F;
				return 0x0000;
			}
		}
		return 0x0100;
	}

	public static final short armorStat(int index, int slot)
	{
		// Each armor has two entries: slot 0 is the protection added to the reduction, and slot 1
		// is the maximum armor points.
		return armorTable[(index << 1) + slot];
	}

	/**
	 * Eighteen entries give rows for armor indices 0 to 8.
	 */
	private static final short[] armorTable = DataReader.readShortArray(18);
}
