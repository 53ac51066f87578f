package unnamed;

/**
 * One place a moving car can stop on: the space, what stopping there costs in brake and tyre
 * wear, the corner it belongs to, the spaces moved, and the marked spaces crossed on the way.
 */
public final class MoveOption
{
	public Bone entry;

	public int brakeWear;
	public int tyreWear;
	public boolean collisionRisk;

	public int corner;
	public int cornerStops;
	public int spaces;

	public int hazardCount;
	public String path;
	public String hazardIds;

	public MoveOption(Bone entry, int brakeWear, int tyreWear, int corner, int cornerStops, int spaces, boolean collisionRisk, String path, int hazardCount, String hazardIds)
	{
		this.entry = entry;

		this.collisionRisk = collisionRisk;

		this.brakeWear = brakeWear;
		this.tyreWear = tyreWear;

		this.corner = corner;
		this.cornerStops = cornerStops;
		this.spaces = spaces;

		this.path = path;
		this.hazardCount = hazardCount;
		this.hazardIds = hazardIds;
	}

	/**
	 * Returns false and changes nothing if the id or any count differs. When everything matches,
	 * only a path crossing fewer marked spaces is kept, together with its texts. For example, a
	 * stored hazardCount of 2 is replaced by 1, while 3 is ignored.
	 */
	public final boolean update(int id, int brakeWear, int tyreWear, int corner, int cornerStops, int spaces, String path, int hazardCount, String hazardIds)
	{
		if (this.entry.ownId != id)
			return false;

		if (this.brakeWear != brakeWear)
			return false;

		if (this.tyreWear != tyreWear)
			return false;

		if (this.spaces != spaces)
			return false;

		if (this.corner != corner)
			return false;

		if (this.cornerStops != cornerStops)
			return false;

		if (this.hazardCount > hazardCount)
		{
			this.hazardCount = hazardCount;
			this.path = path;
			this.hazardIds = hazardIds;
		}

		return true;
	}
}
