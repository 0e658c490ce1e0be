public final class LabelRecord
{
	public static int version = 1;
	
	public short nameKey;
	public int labelKeyA;
	public int labelKeyB;
	public int labelKeyC;
	public byte attrA;
	public byte attrB;
	public byte attrC;

	public final String getLabelA()
	{
		return ResourceTable.getString(this.labelKeyA);
	}
	
	public final String getLabelB()
	{
		return ResourceTable.getString(this.labelKeyB);
	}
	
	public final String getLabelC()
	{
		return ResourceTable.getString(this.labelKeyC);
	}
}
