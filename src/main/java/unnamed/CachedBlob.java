package unnamed;

/** Binary data with a sequence number and a name. */
public final class CachedBlob
{
	public long sequence;
	public String name;
	
	public byte[] data = null;
	
	public CachedBlob(long aSequence, byte[] aData, String aName)
	{
		sequence = aSequence;
		// The array is stored as given, not copied, so the caller's later changes show here.
		data = aData;
		name = aName;
	}
}
