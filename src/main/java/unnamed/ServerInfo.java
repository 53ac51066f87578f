/*
 * Holds one serving offer and moves it over data streams in a fixed order: name and host through
 * NetworkSession's string helpers, then the two ports as ints, so read must consume exactly what
 * write produced. Errors on either side are caught and only handed to Log. A failed read therefore
 * leaves the later fields at their old or default values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * A player's offer to serve the game: the player's name, the host and its two ports, written to
 * and read from data streams.
 */
public final class ServerInfo
{
    public String name;
    public String host;
    public int primaryPort;
    public int secondaryPort;

    public ServerInfo(String name, String host, int primaryPort, int secondaryPort)
    {
        this.name=name;
        this.host=host;
        this.primaryPort=primaryPort;
        this.secondaryPort=secondaryPort;   
    }
    
    public ServerInfo(DataInputStream ois)
    {
    	read(ois);
    }
    
    public final void write(DataOutputStream oos)
    {
        try 
        {
            NetworkSession.writeString(oos,name);
            NetworkSession.writeString(oos,host);
            oos.writeInt(primaryPort);
            oos.writeInt(secondaryPort);
        } 
        catch (Exception e)
        {
        	Log.logOut("CSI wf");
        }
     }

    public final void read(DataInputStream ois)
    {
        try 
        {
            name=NetworkSession.readString(ois);
            host=NetworkSession.readString(ois);
            primaryPort=ois.readInt();
            secondaryPort=ois.readInt();
        } 
        catch (Exception e)
        {
        	Log.logOut("CSI r f");
        }
    }
    
    
}
