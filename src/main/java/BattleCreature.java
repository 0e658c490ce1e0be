import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BattleCreature
{
	public static int initialValue = 1;

	public int status;
	public int form;
	public int defense;
	public int speed;
	public int attack;
	public int hp;
	public int maxHp;
	public int posX;
	public int posY;
	public int species;
	public int exp;

	public BattleCreature()
	{
	}

	public BattleCreature(int status, int maxHp, int attack, int defense, int speed)
	{
		setMaxHp(maxHp);
		setHp(maxHp);
		setAttack(attack);
		setDefense(defense);
		setSpeed(speed);

		this.status = status;
		form = 1;
	}

	public final BattleCreature copy() {
        BattleCreature c = new BattleCreature(status, maxHp, attack, defense, speed);
		c.form = form;
		c.hp = hp;
		c.species = species;
		c.posX = posX;
		c.posY = posY;
		c.status = status;
		c.exp = exp;
		return c;
    }

	public final short getTableEntry()
	{
		return armorStat(getIndex(), 1);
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

	public final void addExp(int points)
	{
		int tmp = getIndex();

		if(points + exp < 0)
			exp = 0;
		else if(points + exp > armorStat(tmp, 1))
			exp = armorStat(tmp, 1);
		else
			exp += points;
	}

	public final void setSpecies(int species)
	{
		status = (byte)(-(species+1));
		exp = armorStat(species,1);
	}

	public final int getLevel()
	{
		return ((attack+defense)*5 + maxHp*5 + speed*6 + 49)/50;
	}

	/*
	 * reads this creature's data. creatures with a negative status carry the full record,
	 * the others only the fields their status needs, followed by the current hp.
	 */
	public final void load(DataInputStream stream) throws IOException
	{
		if(wearsArmor())
		{
			form = stream.readByte();
			defense = stream.readUnsignedByte();
			speed = stream.readUnsignedByte();
			attack = stream.readUnsignedByte();
			species = stream.readByte();
			status = stream.readByte();
			exp = stream.readShort();
			maxHp = stream.readShort();
		}
		else
		{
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
			stream.writeByte(form);
			stream.writeByte(defense);
			stream.writeByte(speed);
			stream.writeByte(attack);
			stream.writeByte(species);
			stream.writeByte(status);
			stream.writeShort(exp);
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

	public final int getIndex()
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
	public static final void resolveAttack(BattleCreature set, BattleCreature target)
	{
		BattleState.lastDamage = 0;
		int receive = 0;

		int ret;
		if(((ret = computeHitFlags(set, target)) & 3) == 0)
			return;
		receive |= ret;

		if(set.species == 8)
			BattleState.flags = BattleState.flags & ~2 | 1 | 0x10;

		ret = computeDamage(set, target);

		if (ret != 0)
		{
			BattleState.flags = receive;
			BattleState.lastDamage = ret;
		}
	}

	private static int computeHitFlags(BattleCreature set, BattleCreature target)
	{
		ByteRecord mon = BattleState.records[set.species];
		int ret = 0;
		int temp = 0;

		int distance = BattleState.costOf( (set.posX-target.posX)*(set.posX-target.posX)+(set.posY-target.posY)*(set.posY-target.posY) );
		int mod = 0;

		if(distance < mon.getMinRange())
			mod = mon.getMinRange() - distance;
		else if(distance > mon.getFrame())
			mod = distance - mon.getFrame();

		if((BattleState.flags & 0x08) != 0)
		{
			mod = 0;
		}
		else if(set.species != 8 && (mon.getMinRange() == mon.getFrame() || (BattleState.flags & 0x20) != 0) && mod > 0)
		{
			//out of range
			BattleState.flags |= 0x400;
			return BattleState.flags;
		}

		BattleState.hitChance = mon.getAccuracy();

		BattleState.hitChance += 6*(set.speed - 10);
		BattleState.hitChance -= 4*(target.attack - 12);

		if(set.species == 8 && distance == 1)
			BattleState.hitChance += 32*GameSession.selectionStep;
		else
			BattleState.hitChance -= 64*mod;

		if(BattleState.hitChance < 1)
			BattleState.hitChance = 1;

		if(set.wearsArmor())
		{
			BattleState.critChance = 6*(set.speed - 20);
			BattleState.critChance -= 3*(target.attack - 10);
			if(BattleState.critChance < 1)
				BattleState.critChance = 1;
		}
		else
		{
			BattleState.critChance = 0;
		}

		if((temp = App.nextShort()) > BattleState.hitChance)
		{
			if(distance == 1)
				GameSession.selectionStep++;
			return BattleState.flags;
		}
		else
		{
			//hit:
			if((temp = App.nextShort()) < BattleState.critChance)
				temp = 2;
			else
				temp = 1;
			BattleState.flags |= temp;
			return BattleState.flags;
		}
	}

	public final static int computeDamage(BattleCreature set, BattleCreature target)
	{
		int temp = 0;
		ByteRecord mon = BattleState.records[set.species];
		int index = mon.getMinDamage();
		byte random = mon.getMaxDamage();

		if((BattleState.flags & 2) != 0)
		{
			index = random*2;
		}
		else if(mon.getMinDamage() != random)
			index += App.nextShort() % (random - mon.getMinDamage());

		if( (BattleState.flags & 0x10) == 0 && set.defense > 20)
			index += (set.defense-20)/2;

		temp = typeMultiplier(mon, target);	//type effectiveness

		if( (BattleState.flags & 0x200) != 0)
			temp = temp * 191 >> 8;

		if(temp == 0)//no damage at all
			return 0;

		if((BattleState.flags & 2) != 0 && set.speed > 25)
			temp += 12*(set.speed - 25)/5;

		index = (index << 8) * temp >> 16; //multiply its total damage by that.
		if((index) < 0)
		{
			BattleState.lastDamage = (index);
			return index;
		}
		if( index < 1)
			index = 1;

		temp = (target.attack - 20)/4;
		if(temp < 0)
			temp = 0;
		if(target.exp > 0)
		{
			int bias = armorStat(target.getIndex(), 0);
			if(target.getIndex() == 3 && (set.species == 20 || set.species == 25 || set.species == 28
										  || set.species == 29 || set.species == 35 || ((BattleState.flags & 0x300) != 0)))
			{
				bias = bias >> 1;
			}

			temp += bias;
			BattleState.shieldActive = 1;
		}
		else
		{
			BattleState.shieldActive = 0;
		}
		temp = temp*mon.getArmorFactor() >> 8;
		temp = index > temp ? temp : index;

		index = index - temp;						//subtracts the reduction
		if( index < 0)
			index = 0;
		if(index > 999) // cap of damage dealable
			index = 999;
		BattleState.lastDamage = (index);
		return index;
	}

	private static int typeMultiplier(ByteRecord record, BattleCreature target)
	{
		int i = 0;
		for(int v = 0; v < BattleState.records.length; v++)
			if(record == BattleState.records[v])
			{
				i = v;
				break;
			}
		int q = 1 << i;
		int l;

		if((BattleState.flags & 0x100) != 0)
		{
			l = 5;
		}
		else
			l = target.status;

		switch( l )
		{
			case 0:
			{
				if( (q & 0x70) != 0 )
						return 0x017F;
				break;
			}
			case 2:
			{
				if( i == 9)
					return 0x01FF;
				if( i == 2 || i == 7)
					return 0x017F;
				if( i == 0 || (q & 0x70) != 0)
						return 0x00BF;
				else
					break;
			}

			case 4:
			{
				if( i == 0 || i == 3 || i == 9)
					return 0x017F;
				else if(i == 7)
					return 0x013F;
				if( i == 1 || (q & 0x70) != 0)
					return 0x007F;
				break;
			}

			case 5:
			{
				if( i == 0 || i == 3)
					return 0x017F;
				if( i == 8)
					return 0x0000;
				if( i != 10)
					return 0x007F;
				break;
			}
			case 6:
			{
				if( (q & 0x0E) != 0)
					return 0x013F;
				break;
			}
			case 7:
			{
				if( i == 9)
					return 0x017F;
				if( i == 0 || i == 1 || i == 3 || ((q & 0x70) != 0))
					return 0x007F;
				break;
			}
			case 8:
			{
				if( i == 0 || i == 3)
					return 0x017F;
				break;
			}
			case 9:
			{
				if( i == 2 )
					return 0x00BF;
				if( i == 7 || i == 9 )
					return 0x007F;
				if( i == 8 )
					return 0x017F;
				break;
			}
			case 10:
			{
				if( (q & 0x0E) != 0 )
					return 0x017F;
				if( i == 0 || (q & 0x70) != 0)
					return 0x00BF;
				break;
			}
			case 11:
			{
				if( i == 9 || i == 2 || i == 7)
					return 0x013F;
				if( i == 0 || i == 3 )
					return 0x003F;
				break;
			}
			case 13:
			{
				if( (BattleState.flags & 0x800) != 0)
				{
					if( i == 10 )
						return 0x01FF;
					else if( i == 0 || i == 8)
						return 0x00FF;
					else
						return 0x004B;
				}
				else
					return 0x00FF;
			}
			case 15:
			{
				if( i == 10 )
					return 0x023F;
				return 0x0000;
			}
		}
		return 0x0100;
	}

	public static final short armorStat(int index, int slot)
	{
		return armorTable[(index << 1) + slot];
	}

	private static final short[] armorTable = DataReader.readShortArray(18);
}
