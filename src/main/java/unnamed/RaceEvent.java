package unnamed;

/**
 * A race event for the lobby: a turn number, an event type code and the event's text.
 */
public final class RaceEvent
{
	public int number = 0;
	public int type = 0;
	public String label;
	
	public RaceEvent(int number, int type, String text)
	{
		this.number = number;
		this.type = type;
		this.label = text;
	}
}
