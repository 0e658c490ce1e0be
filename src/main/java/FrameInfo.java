public final class FrameInfo
{
  public static int version = 1;
  public byte kind;
  public short[] values = new short[6];
  public int offsetX;
  public int offsetY;
  public int index;
}
