/*
 * Wraps one message: a sender id, a type code, the payload bytes and their count, plus the
 * SocketHandler it arrived on when it was read from the network. Each constructor fills the
 * payload in its own way. The first copies a locally written stream. The second reads length bytes
 * from a DataInputStream, with the caller passing in the header values. The third encodes
 * arguments for a given type.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final public class Message {

	public SocketHandler connection = null;
	public int clientId;
	public int type;
	public byte[] data;
	public int length;
	
	public static final String[] messageNames =
	{
			"CHATMSG",
			"ADDPLAYERMSG",
			"PLAYERLISTMSG",
			"REMOVEPLAYERMSG",
			"CONNECTIONCLOSEDMSG",
			"CHECKSTATEMSG",
			"REJECTPLAYERMSG",
			"SLOTDATAMSG",
			"SETSLOTIDMSG",
			"GAMESTATEMSG",
			"CLIENTNAMEMSG",
			"CLIENTNAMELISTMSG",
			"STARTGAMEMSG",
			"MOVETOMSG",
			"SYNCDATAMSG1",
			"SYNCREQUESTMSG",
			"SETNBTURNMSG",
			"RESSENDMSG",
			"FOOLMSG",
			"PLAYERSTATEMSG",
			"SELECTPITMSG",
			"USEBREAKMSG",
			"CARIMGREQUESTMSG",
			"SELECTCARMSG",
			"CARIMGDATAMSG",
			"SETSITEMSG",
			"DONOTASPIREMSG",
			"SETCARCONFIGMSG",
			"SELECTPNEUMSG",
			"SELECTGEARMSG",
			"SETCARREADYMSG",
			"PRERACESTARTMSG",
			"SETWEATHERMSG",
			"QUALIFSTARTMSG",
			"SETQUALIFMSG",
			"LOOKGEARMSG",
			"CIRCUITMISSINGMSG",
			"SELECTPITMINIMSG",
			"TERMINATEQUALIFMSG",
			"SETQUALIFTEMPSVALMSG",
			"QUALIFSESSIONENDMSG",
			"STARTCONNECTIONMSG",
			"RESETSLOTIDMSG",
			"ISSPECTATORMSG",
			"USECONSOMSG",
			"USEMOTEURMSG",
			"SETREGLETYPEMSG",
			"SYNCDATAMSG2",
			"SELECTPITCOLORMSG",
			"SETQUALIFNBTURNVALMSG",
			"SERVEURINFOLISTMSG",
			"TRYTOSERVEMSG",
			"UNABLETOSERVEMSG",
			"RESCUESERVERREADYMSG"
			}
			;
			
	
	
/**	Constructor 
 * 	Use when the messages are created locally, no header here*/

	public Message ( int clientId, int type, ByteArrayOutputStream byteArrayOutputStream ) {
	
		this.clientId = clientId ;
		this.type = type;

		// Length and data come from the same stream, so they agree.
		length = byteArrayOutputStream.size();
		data = byteArrayOutputStream.toByteArray();

		}
	
/**	Constructor
 * 	Use when the messages are recieved from the network
 * 	Header is here */

	public Message ( SocketHandler socketHandler, int clientId, int type, int length, DataInputStream dis )
	{
		connection = socketHandler;
		this.clientId = clientId;
		this.type = type;
		this.length = length;
	
		// A negative declared length gives an empty payload and nothing is read.
		if (this.length < 0) {
			Log.logOut("CMessage : unable to read Data");
			this.length = 0;
			data = new byte[0];
			return;
		}

		// Buffers are capped at 8192 bytes, so a declared length of 20000 is read in chunks of at
		// most 8192, 8192 and 3616 bytes rather than allocated up front.
		ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(this.length, 8192));
		byte[] buffer = new byte[Math.min(this.length, 8192)];
		int remaining = this.length;
		
		try {
			while (remaining > 0) {
				int count = dis.read(buffer, 0, Math.min(remaining, buffer.length));
				// End of stream stops the loop early and keeps the bytes already read.
				if (count < 0) break;
				received.write(buffer, 0, count);
				remaining -= count;
			}
		}
		catch (Exception e){
			// On a read error the partial payload is kept and length shrinks to match it.
			Log.logOut("CMessage : unable to read Data");
			data = received.toByteArray();
			this.length = data.length;
			return;
		}
		data = received.toByteArray();
		// length becomes the number of bytes actually received, which can be below the value
		// passed in.
		this.length = data.length;
	}
	
/**	Constructor
 * 	Builds the data from the given values for the message type */

	public Message ( int clientId, int type, Object[] messageValues)
	{
		this.clientId = clientId;
		this.type = type;
		data = null ;
		// Only type 3 is encoded; any other type leaves data null and length 0.
		switch (type){
			case	3 :{
					int leavingSlot = ((Integer)( messageValues[0])).intValue();
					boolean isHost = ((Boolean)( messageValues[1])).booleanValue();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					try {
						// The payload is a 4-byte int slot followed by a 1-byte boolean, 5 bytes
						// in all.
						dos.writeInt(leavingSlot);
						dos.writeBoolean(isHost);
					} catch (Exception e) { Log.logOut("s f"); return;} ;
		
					data = baos.toByteArray();
					this.length = baos.size();
					break ;
			}
		}	
	}						

}
