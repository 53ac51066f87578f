package unnamed;

/** Binary data with a time stamp and a name. */
public final class CachedBlob
{
	public long timeStamp;
	public String name;
	
	public byte[] data = null;
	
	public CachedBlob(long aTimeStamp, byte[] aData, String aName)
	{
		timeStamp = aTimeStamp;
		// The array is stored as given, not copied, so the caller's later changes show here.
		data = aData;
		name = aName;
	}
}
