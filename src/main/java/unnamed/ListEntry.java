package unnamed;

/*
 * A row of the lobby's player and server lists: the shown label, its status or server code, and
 * its tooltip.
 */
public final class ListEntry
{
	public String label;
	public String code;
	public String tooltip;
	public ListEntry(String label, String code, String tooltip)
	{
		this.label = label;
		this.code = code;
		this.tooltip = tooltip;
	}
}
