package unnamed;

/**
 * Holds one option as a number, a name and a string value.
 */
public final class Option
{
	//constructeur
	public Option(int i, String s, String s1)
	{
		number = i;
		name = s;
		value = s1;
	}

	//attributs
	public int number;
	public String name;
	public String value;
}
