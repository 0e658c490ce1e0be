/*
 * Decodes little-endian binary resources through one shared 256-byte buffer and its cursor.
 * readChunk fills the buffer and rewinds the cursor, and the read methods then consume values in
 * order; the At methods peek at fixed indexes without moving it. Packed table files start with a
 * 48-byte offset header that openStream uses to skip to one table. The array loaders read a count
 * and then that many items, chunk by chunk, and report any exception with code 77.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DataReader
{
  /**
   * Every read method advances this cursor and readChunk resets it to 0, so a chunk's values must
   * be read before the next chunk overwrites the buffer.
   */
  public static int position = 0;
  public static final byte[] buffer = new byte[256];
  
  public static final int readFully(InputStream stream, byte[] bytes, int offset, int length) throws IOException
  {
    // InputStream.read may deliver fewer bytes than asked, so this loops until the length is
    // filled or read returns -1 at end of stream.
    for (int remaining = length; remaining > 0;)
    {
      int read = stream.read(bytes, offset + length - remaining, remaining);
      if (read < 0) {
        break;
      }
      remaining -= read;
    }
    return length;
  }
  
  /**
   * count must not exceed 256, the buffer size.
   */
  public static final void readChunk(InputStream stream, int count)
    throws IOException
  {
    position = 0;
    readFully(stream, buffer, 0, count);
  }
  
  public static final void readChunked(InputStream stream, int count)
    throws IOException
  {
    // Reads in 256-byte pieces, each overwriting the last, which serves to skip ahead: count 600
    // reads 256, 256, then 88.
    for (int offset = 0; offset < count; offset += 256) {
      readChunk(stream, offset + 256 > count ? count - offset : 256);
    }
  }
  
  public static final byte readByte()
  {
    return buffer[(position++)];
  }
  
  public static final short unsignedByteAt(int index)
  {
    return (short)(buffer[index] & 0xFF);
  }
  
  public static final short readUnsignedByte()
  {
    return (short)(buffer[(position++)] & 0xFF);
  }
  
  public static final short shortAt(int index)
  {
    // Low byte first: 0x34 then 0x12 give 0x1234. The mask stops the high byte's sign from
    // spreading, and the short cast makes values above 0x7FFF negative.
    return (short)((buffer[index] & 0xFF) + (buffer[(index + 1)] << 8 & 0xFF00));
  }
  
  public static final short readShort()
  {
    short value = (short)((buffer[position] & 0xFF) + (buffer[(position + 1)] << 8 & 0xFF00));
    position += 2;
    return value;
  }
  
  public static final int readUnsignedShort()
  {
    // Same decoding as readShort but kept as an int, so 0xFF 0xFF gives 65535 rather than -1.
    int value = (buffer[position] & 0xFF) + (buffer[(position + 1)] << 8 & 0xFF00);
    position += 2;
    return value;
  }
  
  public static final int readInt()
  {
    int value = buffer[(position + 3)] << 24 & 0xFFFFFF00 | buffer[(position + 2)] << 16 & 0xFF0000 | buffer[(position + 1)] << 8 & 0xFF00 | buffer[(position + 0)] & 0xFF;
    
    position += 4;
    return value;
  }
  
  public static final short readScaledByte()
  {
    // Unsigned byte times 8: 200 becomes 1600.
    short value = (short)((buffer[position] & 0xFF) << 3);
    position += 1;
    return value;
  }
  
  /**
   * Builds (code, value, difference) triples from 3-byte records made of a signed code and an
   * unsigned short. A nonzero value also stores its distance from the previous triple's value in
   * that triple's third slot. Records with code -1 do only that and are not kept. Example: (4,100)
   * followed by (7,160) leaves 60 in the first triple.
   */
  public static final int[] loadIntTable(String name) throws IOException
  {
    InputStream stream = App.openResource(name);
    readChunk(stream, 2);
    short count = readShort();
    int[] values = new int[count * 3];
    int total = count * 3;
    int written = 0;
    do
    {
      // 255 is a multiple of 3, so no record straddles two chunks.
      int chunk = written + 255 > total ? total - written : 255;
      readChunk(stream, chunk);
      for (int j = 0; j < chunk; j += 3)
      {
        byte code = readByte();
        int value = readUnsignedShort();
        if (value != 0) {
          values[(written - 3 + 2)] = (value - values[(written - 3 + 1)]);
        }
        if (code != -1)
        {
          values[written] = code;
          values[(written + 1)] = value;
          written += 3;
        }
      }
    } while (written != total);
    readChunk(stream, 3);
    readByte();
    values[(written - 3 + 2)] = (readUnsignedShort() - values[(written - 3 + 1)]);
    
    stream.close();
    return values;
  }
  
  private static InputStream openTable(int index)
    throws Exception
  {
    return openStream("/tables.bin", index);
  }
  
  private static InputStream openEntryStream(int index)
    throws Exception
  {
    return openStream(StringResources.getTablesFileName(), index);
  }
  
  /**
   * The header holds one short offset per table; shortAt is evaluated before readChunked
   * overwrites the buffer, and the stream is left at the chosen table.
   */
  private static InputStream openStream(String name, int index)
    throws Exception
  {
    InputStream stream = App.openResource(name);
    readFully(stream, buffer, 0, 48);
    readChunked(stream, shortAt(index * 2));
    return stream;
  }
  
  public static final byte[] readByteArray(int index)
  {
    byte[] bytes = null;
    try
    {
      InputStream stream = openTable(index);
      readChunk(stream, 2);
      short count = readShort();
      bytes = new byte[count];
      readFully(stream, bytes, 0, count);
      stream.close();
    }
    catch (Exception e)
    {
      App.reportError(e, 77);
    }
    return bytes;
  }
  
  public static final short[] readShortArray(int index)
  {
    short[] shorts = null;
    try
    {
      InputStream stream = openTable(index);
      readChunk(stream, 2);
      short count = readShort();
      shorts = new short[count];
      int total = count * 2;
      int written = 0;
      // Two bytes per short, so a full chunk yields 128 values.
      for (int offset = 0; offset < total; offset += 256)
      {
        int chunk = offset + 256 > total ? total - offset : 256;
        readChunk(stream, chunk);
        for (int j = 0; j < chunk; j += 2) {
          shorts[(written++)] = readShort();
        }
      }
      stream.close();
    }
    catch (Exception e)
    {
      App.reportError(e, 77);
    }
    return shorts;
  }
  
  public static final StringBuffer[] readStringArray(int index)
  {
    StringBuffer[] buffers = null;
    try
    {
      InputStream stream = openEntryStream(index);
      // The first header short is skipped and the second is the string count.
      readChunk(stream, 4);
      readShort();
      short count = readShort();
      buffers = new StringBuffer[count];
      for (int i = 0; i < count; i++)
      {
        // Each string is a two-byte length followed by that many bytes, one char per byte.
        readChunk(stream, 2);
        short length = readShort();
        buffers[i] = new StringBuffer(length);
        for (int offset = 0; offset < length; offset += 256)
        {
          int chunk = offset + 256 > length ? length - offset : 256;
          readChunk(stream, chunk);
          for (int j = 0; j < chunk; j++) {
            buffers[i].append((char)buffer[j]);
          }
        }
      }
      stream.close();
    }
    catch (Exception e)
    {
      App.reportError(e, 77);
    }
    return buffers;
  }
}
