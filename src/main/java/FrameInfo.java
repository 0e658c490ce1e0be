/**
 * Mutable record: a flag byte, six shorts, three ints, static version field.
 */
public final class FrameInfo
{
  public static int version = 1;
  public byte flags;
  public short[] values = new short[6];
  public int objectIndex;
  public int endTime;
  public int vertexIndex;
}
