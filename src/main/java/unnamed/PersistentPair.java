package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * This class is pretty much just a pair of Strings (a player's name and car) with a chat status
*/

public final class PersistentPair {
	
	public PersistentPair(String first_, String second_, int status_) {
		first = first_;
		second = second_;
		status = status_;
	}
	
	/**
	 * Only the version int and the two strings are written. The status is not, so read leaves the
	 * status set at construction.
	 */
	public final void write(DataOutputStream dos) {
	
		try {
		
			dos.writeInt(1); // Version
			
			NetworkSession.writeString(dos, first);
			NetworkSession.writeString(dos, second);
		} catch (Exception ioe) {
		}
	}
	
	public final void read(DataInputStream dis) {
	
		try {
			
			dis.readInt(); // Version
			
			first = NetworkSession.readString(dis);
			second = NetworkSession.readString(dis);
		} catch (Exception ioe) {
		}
	}
	public String first;
	public String second;
	public int status;
}
