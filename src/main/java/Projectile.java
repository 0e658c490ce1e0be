/*
 * A solid block that a script slides from one tile to the next (GameWorld.startProjectile),
 * together with the four door edges that surround it.
 */
public final class Projectile
{
	// 1 moving, 2 counted in GameWorld.waitingProjectiles, 4 does not block
	public int flags;
	/**
	 * Timing of the slide begun by GameWorld.startProjectile; cellX and cellY, not these fields,
	 * give the tile occupied now.
	 */
	public int startTime;
	public int duration;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	// the tile the block occupies now
	public int cellX;
	public int cellY;
	// doorList slots of the four edges
	public final byte[] segmentIndex = new byte[4];
	// end points of each edge relative to the block: [k] first point, [4 + k] second point
	public final short[][] segmentOffsets = new short[8][2];
}
