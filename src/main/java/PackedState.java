import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PackedState {
	public static int version = 1;
	public BattleCreature stats;
	public int level;
	public int bits;
	public int extra;
	public Unit slotA;
	public Unit slotB;
	public Unit slotC;
	public Unit slotD;
	public int mana;
	public int hp;
	public int gold;
	public short count;
	public byte mode;
	public byte flagA;
	public byte flagB;
	public byte flagC;

	public PackedState() {
		this.stats = new BattleCreature();
	}

	public final void reset() {
		this.slotC = (this.slotD = (this.slotA = (this.slotB = null)));
		this.hp = (this.mana = 0);
		this.gold = 0;
		this.mode = 0;
		this.count = 0;
	}

	public final void save(final DataOutputStream out) throws IOException {
		out.writeInt(this.flagA | this.flagB << 4 | this.flagC << 8 | this.level << 12
				| this.extra << 17 | this.bits << 22);
	}

	public final void load(final DataInputStream in) throws IOException {
		final int value = in.readInt();
		this.flagA = (byte) (value & 0xF);
		this.flagB = (byte) (value >> 4 & 0xF);
		this.flagC = (byte) (value >> 8 & 0xF);
		this.level = (value >> 12 & 0x1F);
		this.extra = (value >> 17 & 0x1F);
		this.bits = (value >> 22 & 0x3FF);
	}

	public final void clear() {
		this.flagC = 0;
		this.flagB = 0;
		this.flagA = 0;
		this.level = 0;
		this.extra = 0;
		this.bits = 0;
	}
}
