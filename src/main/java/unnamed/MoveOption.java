package unnamed;

/**
 * One results row for a Bone, with its counts and best time.
 */
public final class MoveOption
{
	public Bone entry;

	public int position;
	public int laps;
	public boolean finished;

	public int stops;
	public int points;
	public int penalties;

	public int bestTimeMillis;
	public String elapsedText;
	public String bestTimeText;

	public MoveOption(Bone entry, int position, int laps, int stops, int points, int penalties, boolean finished, String elapsedTime, int bestTimeMillis, String bestTimeText)
	{
		this.entry = entry;

		this.finished = finished;

		this.position = position;
		this.laps = laps;

		this.stops = stops;
		this.points = points;
		this.penalties = penalties;

		this.elapsedText = elapsedTime;
		this.bestTimeMillis = bestTimeMillis;
		this.bestTimeText = bestTimeText;
	}

	/**
	 * Returns false and changes nothing if the id or any count differs. When everything matches,
	 * only a faster best time is kept, together with its texts. For example, a stored 61000 is
	 * replaced by 60500, while 62000 is ignored.
	 */
	public final boolean update(int id, int position, int laps, int stops, int points, int penalties, String elapsedTime, int bestTimeMillis, String bestTimeText)
	{
		if (this.entry.ownId != id)
			return false;

		if (this.position != position)
			return false;

		if (this.laps != laps)
			return false;

		if (this.penalties != penalties)
			return false;

		if (this.stops != stops)
			return false;

		if (this.points != points)
			return false;

		if (this.bestTimeMillis > bestTimeMillis)
		{
			this.bestTimeMillis = bestTimeMillis;
			this.elapsedText = elapsedTime;
			this.bestTimeText = bestTimeText;
		}

		return true;
	}
}
