package unnamed;

/** Base for data values accessed by index. */
public class IndexedStore
{
	/**
	 * Gets data value for the specified index.
	 * @param   index  Value index.
	 * @return  Data value, or <b>null</b>.
	 */
	public Object getValue(int index)
	{
		// The base returns null for any index, and setValue discards the value.
		return null;
	}

	/**
	 * Sets data value for the specified index.
	 * @param   value  Value to store.
	 * @param   index  Value index.
	 */
	public void setValue(Object value, int index)
	{
	}
}
