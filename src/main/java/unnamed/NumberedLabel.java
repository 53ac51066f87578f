package unnamed;

/**
 * Plain holder pairing a text with a number and a position.
 */
public final class NumberedLabel
{
	public int number = 0;
	public int position = 0;
	public String label;
	
	public NumberedLabel(int number, int position, String text)
	{
		this.number = number;
		this.position = position;
		this.label = text;
	}
}
