/*
 * Holds a unit's ring and queue links, destination, animation time and action fields. Only the
 * action fields are persisted: `save` packs them into one int and `load` unpacks them. `reset` and
 * `clear` each zero a separate group of fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PackedState {
	public static int version = 1;
	public BattleCreature stats;
	public int goalTileX;
	public int actionArg;
	public int goalTileY;
	public Unit ringNext;
	public Unit ringPrev;
	public Unit queueNext;
	public Unit actionTarget;
	public int destY;
	public int destX;
	public int animTime;
	public short stateFlags;
	public byte heldTurns;
	public byte action;
	public byte actionFlags;
	public byte actionTurns;

	public PackedState() {
		this.stats = new BattleCreature();
	}

	public final void reset() {
		this.queueNext = (this.actionTarget = (this.ringNext = (this.ringPrev = null)));
		this.destX = (this.destY = 0);
		this.animTime = 0;
		this.heldTurns = 0;
		this.stateFlags = 0;
	}

	/**
	 * Bit layout is action 0-3, flags 4-7, turns 8-11, goalTileX 12-16, goalTileY 17-21 and
	 * actionArg 22-31. Nothing is masked here, so each value must fit its width or it spills into
	 * its neighbour. For example, action 2, turns 3 and goal (4,5) pack to 2 | 768 | 16384 |
	 * 655360 = 672514.
	 */
	public final void save(final DataOutputStream out) throws IOException {
		out.writeInt(this.action | this.actionFlags << 4 | this.actionTurns << 8 | this.goalTileX << 12
				| this.goalTileY << 17 | this.actionArg << 22);
	}

	public final void load(final DataInputStream in) throws IOException {
		final int value = in.readInt();
		this.action = (byte) (value & 0xF);
		this.actionFlags = (byte) (value >> 4 & 0xF);
		this.actionTurns = (byte) (value >> 8 & 0xF);
		this.goalTileX = (value >> 12 & 0x1F);
		this.goalTileY = (value >> 17 & 0x1F);
		// The mask removes the sign extension that appears when actionArg's top bit sits in bit
		// 31.
		this.actionArg = (value >> 22 & 0x3FF);
	}

	public final void clear() {
		this.actionTurns = 0;
		this.actionFlags = 0;
		this.action = 0;
		this.goalTileX = 0;
		this.goalTileY = 0;
		this.actionArg = 0;
	}
}
