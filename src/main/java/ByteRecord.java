/**
 * Reads a record of ten bytes in `BattleState.battleData` starting at `offset`. `getAccuracy` and
 * `getArmorFactor` rescale their byte as (b << 16) / 25600 - 1, so a stored 100 becomes 6553600 /
 * 25600 - 1 = 255 and a stored 50 becomes 127.
 */
public final class ByteRecord {
	public int offset;

	public final byte getMinDamage() {
		return BattleState.battleData[this.offset + 0];
	}

	public final byte getMaxDamage() {
		return BattleState.battleData[this.offset + 1];
	}

	public final byte getMinRange() {
		return BattleState.battleData[this.offset + 2];
	}

	public final byte getMaxRange() {
		return BattleState.battleData[this.offset + 3];
	}

	public final short getAccuracy() {
		return (short) ((BattleState.battleData[this.offset + 4] << 16) / 25600 - 1);
	}

	public final byte getAmmoType() {
		return BattleState.battleData[this.offset + 5];
	}

	public final byte getAmmoCost() {
		return BattleState.battleData[this.offset + 6];
	}

	public final short getArmorFactor() {
		return (short) ((BattleState.battleData[this.offset + 7] << 16) / 25600 - 1);
	}

	public final byte getSlot() {
		return BattleState.battleData[this.offset + 8];
	}

	public final byte getMinReach() {
		return BattleState.battleData[this.offset + 9];
	}
}
