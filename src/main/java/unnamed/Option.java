/*
 * Plain holder of a number, a name and a value, all public and mutable.
 */
package unnamed;

public final class Option
{
	//constructeur
	public Option(int number, String name, String value)
	{
		this.number = number;
		this.name = name;
		this.value = value;
	}

	//attributs
	public int number;
	public String name;
	public String value;
}
