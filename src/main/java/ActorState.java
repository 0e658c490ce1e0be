/*
 * Saves and restores one moving map object. `save` writes its timing, the object's current
 * position from the shared `MapRenderer.objectData` arrays, and its start and end path. `load`
 * reads the same fields back in the same order, writes the position into those arrays and rebuilds
 * the derived values, so the field order in both methods must stay identical.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ActorState {
	public static int version = 1;
	public int duration;
	public int index;
	public int startTick;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public ScriptContext behavior;
	public int endZ;
	public int startScale;
	public int endScale;
	public int flags;
	public int startZ;
	public int distance;

	public final void save(final DataOutputStream out) throws IOException {
		// Index 0 means no object is attached, and nothing at all is written for it.
		if (this.index == 0) {
			return;
		}
		out.writeInt(this.duration);
		// Stores the time already elapsed rather than the start tick, so `load` can rebase the
		// start on whatever `App.elapsedTime` is when it runs and motion resumes mid-way.
		out.writeInt(App.elapsedTime - this.startTick);
		out.writeShort(this.index);
		// The object index is 1-based; each axis block of `objectData` holds the object at slot
		// index - 1.
		out.writeShort(MapRenderer.objectData[MapRenderer.objectXOffset + this.index - 1]);
		out.writeShort(MapRenderer.objectData[MapRenderer.objectYOffset + this.index - 1]);
		out.writeShort(MapRenderer.objectData[MapRenderer.objectZOffset + this.index - 1]);
		out.writeShort(this.startX);
		out.writeShort(this.startY);
		out.writeShort(this.startZ);
		out.writeShort(this.endX);
		out.writeShort(this.endY);
		out.writeShort(this.endZ);
		out.writeByte(this.startScale);
		out.writeByte(this.endScale);
		out.writeByte(this.flags);
		out.writeByte(this.behavior.findIndex());
	}

	public final void load(final DataInputStream in) throws IOException {
		this.duration = in.readInt();
		this.startTick = App.elapsedTime - in.readInt();
		this.index = in.readShort();
		final int objectIndex = this.index - 1;
		MapRenderer.objectData[MapRenderer.objectXOffset + objectIndex] = in.readShort();
		MapRenderer.objectData[MapRenderer.objectYOffset + objectIndex] = in.readShort();
		MapRenderer.objectData[MapRenderer.objectZOffset + objectIndex] = in.readShort();
		// The position arrays were just overwritten, so the renderer is told to refresh this
		// object's cell.
		MapRenderer.updateObjectCell(objectIndex);
		this.startX = in.readShort();
		this.startY = in.readShort();
		this.startZ = in.readShort();
		this.endX = in.readShort();
		this.endY = in.readShort();
		this.endZ = in.readShort();
		this.startScale = in.readByte();
		this.endScale = in.readByte();
		this.flags = in.readByte();
		final byte agent = in.readByte();
		this.behavior = GameWorld.agents[agent];
		// The path length in whole units, since `sqrt` adds its own 8-bit shift: dx 3 and dy 4
		// give 25 << 8 = 6400, the root of 6400 << 8 is 1280, and >> 8 yields 5.
		this.distance = (int) (StringUtil.sqrt(((this.endX - this.startX) * (this.endX - this.startX)
				+ (this.endY - this.startY) * (this.endY - this.startY)) << 8) >> 8);
	}
}
