package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * A car setup or pit-stop allocation: the points of each car part, the tyre type
 * (0 hard, 1 rain, 2 soft) and the points used.
 */
public final class Bonus
{
	public int tyres;
	public int brakePoints;
	public int fuelPoints;
	public int bodyPoints;
	public int enginePoints;
	public int tyrePoints;
	public int tyreType;
	public int usedPoints;
	public Bonus()
	{
	}
	public Bonus(int tyres, int brakePoints, int fuelPoints, int bodyPoints, int enginePoints, int tyrePoints, int tyreType, int usedPoints)
	{
		this.tyres = tyres;
		this.brakePoints = brakePoints;
		this.fuelPoints = fuelPoints;
		this.bodyPoints = bodyPoints;
		this.enginePoints = enginePoints;
		this.tyrePoints = tyrePoints;
		this.tyreType = tyreType;
		this.usedPoints = usedPoints;
	}
	/**
	 * Reads the eight ints in the order write puts them. On failure the fields keep whatever was
	 * read before the error.
	 */
	public Bonus(DataInputStream dis)
	{
		try
		{
			tyres = dis.readInt();
			brakePoints = dis.readInt();
			fuelPoints = dis.readInt();
			bodyPoints = dis.readInt();
			enginePoints = dis.readInt();
			tyrePoints = dis.readInt();
			tyreType = dis.readInt();
			usedPoints = dis.readInt();
		}
		catch(Exception e)
		{
		}
	}
	public final boolean write(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(tyres);
			dos.writeInt(brakePoints);
			dos.writeInt(fuelPoints);
			dos.writeInt(bodyPoints);
			dos.writeInt(enginePoints);
			dos.writeInt(tyrePoints);
			dos.writeInt(tyreType);
			dos.writeInt(usedPoints);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
}
