package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * This class is pretty much just a pair of Strings with an index
*/

public final class PersistentPair {
	
	public PersistentPair(String first_, String second_, int index_) {
		first = first_;
		second = second_;
		index = index_;
	}
	
	/**
	 * Only the version int and the two strings are written. The index is not, so read leaves the
	 * index set at construction.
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
	public int index;
}
