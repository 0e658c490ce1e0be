/**
 * Holds one label's codes and three resource keys. Each getter resolves its key through
 * ResourceTable.getString on every call, so the text follows whatever table is loaded at that
 * moment.
 */
public final class LabelRecord
{
	public static int version = 1;
	
	public short typeCode;
	public int titleKey;
	public int nameKey;
	public int descriptionKey;
	public byte category;
	public byte kind;
	public byte variant;

	public final String getTitle()
	{
		return ResourceTable.getString(this.titleKey);
	}
	
	public final String getName()
	{
		return ResourceTable.getString(this.nameKey);
	}
	
	public final String getDescription()
	{
		return ResourceTable.getString(this.descriptionKey);
	}
}
