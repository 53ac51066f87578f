package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * A record of two strings and two ints, written to and read from data streams.
 */
public final class StreamRecord
{
    public String name;
    public String key;
    public int index;
    public int count;

    public StreamRecord(String name, String key, int index, int count)
    {
        this.name=name;
        this.key=key;
        this.index=index;
        this.count=count;   
    }
    
    /**
     * A failed read leaves the fields not yet read null or 0.
     */
    public StreamRecord(DataInputStream ois)
    {
    	read(ois);
    }
    
    /**
     * The field order must match read. Failures are only logged, so the stream may be left partly
     * written.
     */
    public final void write(DataOutputStream oos)
    {
        try 
        {
            NetworkSession.writeString(oos,name);
            NetworkSession.writeString(oos,key);
            oos.writeInt(index);
            oos.writeInt(count);
        } 
        catch (Exception e)
        {
        	Log.logOut("CSI wf");
        }
     }

    /**
     * On failure, fields read before the error keep their new values.
     */
    public final void read(DataInputStream ois)
    {
        try 
        {
            name=NetworkSession.readString(ois);
            key=NetworkSession.readString(ois);
            index=ois.readInt();
            count=ois.readInt();
        } 
        catch (Exception e)
        {
        	Log.logOut("CSI r f");
        }
    }
    
    
}
