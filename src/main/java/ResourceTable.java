/*
 * Loads a table of records and their strings from one resource, then answers lookups. loadTables
 * reads an 8-byte header, a block of zero-terminated strings, and then seven columns of per-record
 * fields, replacing all the static state. The find methods scan the records linearly and return
 * the first match.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceTable
{
  private static short highCodesFrom;
  private static LabelRecord[] entries;
  public static int entryCount;
  private static byte[][] strings;
  
  public static final String getString(int index)
  {
    try
    {
      // Decodes one char per byte; a bad index or a null entry throws, and the catch turns that
      // into an empty string.
      return new String(strings[index], 0, strings[index].length, "ISO-8859-1");
    }
    catch (Exception e) {}
    return "";
  }
  
  public static final void reload()
  {
    loadTables();
  }
  
  public static final boolean loadTables()
  {
    entryCount = 0;
    try
    {
      InputStream stream = App.openResource(StringResources.getEntitiesFileName());
      
      // The header gives the record count, the index where codes are offset, the string count, and
      // the string block's byte size.
      DataReader.readChunk(stream, 8);
      entryCount = DataReader.readShort();
      highCodesFrom = DataReader.readShort();
      short stringTotal = DataReader.readShort();
      short byteTotal = DataReader.readShort();
      
      // Dropping the old records first gives the collector a chance to reclaim them before the new
      // arrays are allocated.
      entries = null;
      System.gc();
      
      strings = new byte[stringTotal][];
      ByteArrayBuilder builder = new ByteArrayBuilder(512);
      int index = 0;
      for (int offset = 0; offset < byteTotal; offset += 256)
      {
        int chunk = offset + 256 > byteTotal ? byteTotal - offset : 256;
        DataReader.readChunk(stream, chunk);
        for (int j = 0; j < chunk; j++) {
          // A zero byte ends a string, and an empty string is stored as null.
          if (!(DataReader.buffer[j] == 0)) {
            builder.append(DataReader.buffer[j]);
          } else {
            if (builder.length == 0)
            {
              strings[index] = null;
            }
            else
            {
              strings[index] = builder.toByteArray();
            }
            index++;
            builder.length = 0;
          }
        }
      }
      entries = new LabelRecord[entryCount];
      for (int i = 0; i < entryCount; i++) {
        entries[i] = new LabelRecord();
      }
      // Fields are stored column by column, all type codes first and then all title keys and so
      // on; keys take two bytes, the rest one.
      for (int field = 0; field < 7; field++)
      {
        for (int entry = 0; entry < entryCount; entry++)
        {
          LabelRecord record = entries[entry];
          if ((field == 1) || (field == 2) || (field == 3)) {
            DataReader.readChunk(stream, 2);
          } else {
            DataReader.readChunk(stream, 1);
          }
          switch (field)
          {
          case 0: 
            record.typeCode = DataReader.readUnsignedByte();
            break;
          case 1: 
          case 2: 
          case 3: 
            short value = DataReader.readShort();
            if (field == 1) {
              record.titleKey = value;
            } else if (field == 2) {
              record.nameKey = value;
            } else {
              record.descriptionKey = value;
            }
            break;
          case 4: 
            record.category = DataReader.readByte();
            break;
          case 5: 
            record.kind = DataReader.readByte();
            break;
          case 6: 
            record.variant = DataReader.readByte();
          }
        }
      }
      stream.close();
      return true;
    }
    catch (IOException e)
    {
      App.reportError(e, 18);
    }
    return false;
  }
  
  public static final LabelRecord findEntry(int category, int kind)
  {
    return findEntry(category, kind, -1);
  }
  
  /**
   * Variant -1 matches any variant; the method returns null if no record matches.
   */
  public static final LabelRecord findEntry(int category, int kind, int variant)
  {
    for (int index = 0; index < entryCount; index++) {
      if ((entries[index].category == category) && (entries[index].kind == kind) && ((variant == -1) || (entries[index].variant == variant))) {
        return entries[index];
      }
    }
    return null;
  }
  
  /**
   * Records from index highCodesFrom onward have 257 added to their code: with highCodesFrom 200,
   * record 210 holding 5 matches 262.
   */
  public static final LabelRecord findEntryByCode(int code)
  {
    for (int i = 0; i < entryCount; i++)
    {
      int key = entries[i].typeCode;
      if (i >= highCodesFrom) {
        key += 257;
      }
      if (key == code) {
        return entries[i];
      }
    }
    return null;
  }
}
