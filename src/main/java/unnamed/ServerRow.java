/*
 * Holds one listed server's text fields and exposes six of them by column index, in the order of
 * columnNames. Index 3 is therefore the rule type and 4 the player, even though the constructor
 * takes player before rules. detail has no index.
 */
package unnamed;

public final class ServerRow extends IndexedStore
{
	// Column headers
	public static final String[] columnNames = { Messages.getMessage("SERVERSTR"), Messages.getMessage("GAMENAMESTR"), Messages.getMessage("SITESTR"), Messages.getMessage("RULETYPESTR"), Messages.getMessage("PLAYERSTR"), Messages.getMessage("QUALIFTEMPSSTR") };
	
	public String serverName;
	public String gameName;
	public String siteName;
	public String playerName;
	public String ruleType;
	
	public String qualifTemps;
	
	public String detail;
	
	public ServerRow(String server, String game, String site, String player, String detail,
			String rules, String qualif)
	{
		super();
		this.serverName = server;
		this.gameName = game;
		this.siteName = site;
		this.playerName = player;
		this.detail = detail;
		this.ruleType = rules;
		this.qualifTemps = qualif;
	}
	
	/**
	 * Indexes outside 0 to 5 return null.
	 */
	public final Object getValue(int id)
	{
		Object result = null;
		switch(id)
		{
			case 0:
				result = serverName;
				break;
			case 1:
				result = gameName;
				break;
			case 2:
				result = siteName;
				break;
			case 3:
				result = ruleType;
				break;
			case 4:
				result = playerName;
				break;
			case 5:
				result = qualifTemps;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Casts obj to String, so any other type throws ClassCastException. Indexes outside 0 to 5 are
	 * ignored, and detail cannot be set here.
	 */
	public final void setValue(Object obj, int id)
	{
		switch(id)
		{
			case 0:
				serverName = (String) obj;
				break;
			case 1:
				gameName = (String) obj;
				break;
			case 2:
				siteName = (String) obj;
				break;
			case 3:
				ruleType = (String) obj;
				break;
			case 4:
				playerName = (String) obj;
				break;
			case 5:
				qualifTemps = (String) obj;
				break;
			default:
				break;
		}
	}
}
