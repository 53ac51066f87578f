package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Socket connection. TCP based.
 * Lost packets are resent on request of the remote.
 */
public final class SocketHandler extends Thread // socket connection based
{
	/**
	 * Packet layout: magic byte, type byte, 8 bytes remote sequence, 8 bytes local sequence,
	 * 4 bytes client id, 4 bytes length, and then data.
	 */
	public static int packetHeader = 'f'; // just a value for the magic in a packet's header.

	private boolean running = false;
	private boolean queueOpen = true;// false to lock, true to unlock.
	private boolean sendOpen = true;

	public Socket socket = null;
	public DataOutputStream output = null;

	public PersistentPair playerInfo = new PersistentPair("No Name", "Default", 0);
	public int connectionType = 0;
	public NetworkSession manager = null;
	public InputStream input = null;
	public long remoteSequence = 0;
	/**
	 * Remote sequence at the time of the last resync request.
	 */
	public long lastSyncSequence = -1;
	public int syncRetries = 0; // number of resync requests for the same remote sequence.
	/**
	 * Sequence number of our next outgoing message.
	 */
	public long localSequence = 1;
	public Vector sentMessages = new Vector();
	public Vector pendingMessages = new Vector();
	public RefreshThread flusher = null;

	public SocketHandler(NetworkSession newManager, Socket newSocket, int newConnectionType)
	{
		super("PRNET_SocketThread");
		this.socket = newSocket;
		this.connectionType = newConnectionType;
		this.manager = newManager;
		try
		{
			this.output = new DataOutputStream(this.socket.getOutputStream());
		}
		catch (IOException e)
		{
		}
		this.flusher = new RefreshThread(this);
		this.flusher.start();
	}

	/**
	 * Reads and dispatches incoming packets until disconnected.
	 */
	public final void run()
	{
		if (this.connectionType == 0)
		{
			this.manager.onSocketReady(this);
		}
		Message message = null;
		DataInputStream inputReader = null;
		try
		{
			this.input = this.socket.getInputStream();
			inputReader = new DataInputStream(this.input);
		}
		catch (IOException ioe)
		{
			Log.logOut(ioe.getMessage());
			return;
		}
		this.running = true;
		while (this.running)
		{
			try
			{
				int entete = 0;
				while ((entete = inputReader.read()) != -1)
				{
					if (entete != SocketHandler.packetHeader)
					{
						inputReader.skipBytes(this.input.available());
						requestResync(); // desynchronisation de la comm : on demande
						// que le serveur nous resynchronise.
					}
					else
					{
						int type = inputReader.read();
						if (!NetworkSession.inRange(type, 0, Message.messageNames.length - 1))//type fault.
						{
							inputReader.skipBytes(this.input.available());
						}
						else
						{
							Log.logInfo("Received : " + Message.messageNames[type]);
							if (type == 4)// disconnect (removed from the session once the loop ends)
							{
								this.running = false;
								break; // exit loop.
							}
							long remoteSeq = inputReader.readLong();
							if (type == 17)// resync.
							{
								resendAfter(remoteSeq);
							}
							else if (type == 18)// ack at least one packet
							{
								this.remoteSequence = inputReader.readLong();
							}
							else
							{
								// if we receive several valid packets we can discard the older messages
								discardAcked(remoteSeq);
								long seqNum = inputReader.readLong();
								if ((seqNum > this.remoteSequence + 1) && type != 15 && (type != 14 && type != 47))
								{
									//we're missing at least one packet, request the remote to resync.
									requestResync();
								}
								else
								{
									if ((seqNum < this.remoteSequence + 1) && type != 15 && (type != 14 && type != 47))
									{
										message = readPacket(this, type, inputReader); // read from buffer.
										// discard the messages : it's already delivered.
									}
									else
									{
										this.remoteSequence = seqNum; // it's the expected message.
										message = readPacket(this, type, inputReader); // read from buffer.
										if (message != null)
										{
											while (!deliver(message)) { } // deliver.
											message = null;
										}// deliver it
									}
								}
							}
						}
					}
				}
				if (entete == -1)
				{
					// End of stream: the remote is gone, so the connection ends as on a read error.
					Log.logWarn("Should disconnect player ? entete = -1");
					this.running = false;
				}
			}
			// disconnected
			catch (IOException e)
			{
				this.running = false;
				break;
			}
		}
		flushPending(); // flush all messages. we want to disconnect, we don't mind to send everything requested.
		try
		{
			inputReader.close();
			this.output.close();
			this.socket.close();
		}
		catch (IOException ioe)
		{
		}
		if (this.flusher != null)
		{
			this.flusher.halt();
			this.flusher = null;
		}
		this.manager.removeConnection(this);
	}

	/**
	 * Reads a packet body; returns null if it carries no data.
	 */
	public final Message readPacket(SocketHandler connection, int type, DataInputStream inputReader)
	{
		int clientId = -1;
		int dataLength = 0;
		try
		{
			clientId = inputReader.readInt();
			dataLength = inputReader.readInt();
			if (dataLength > Integer.MAX_VALUE)
			{	// invalid packet
				inputReader.skipBytes(this.input.available());
				return (null);
			}
		}
		catch (Exception e)
		{
		}
		Message message = null;
		if (dataLength > 0)
		{
			message = new Message(connection, clientId, type, dataLength, inputReader);
		}
		return (message);
	}

	/**
	 * Delivers a packet to the queue.
	 */
	public final boolean deliver(Message message)
	{
		final int maxRetries = 50;
		int i = 0;
		boolean success = false;
		while (!(success = this.manager.queueMessage(message)) && i < maxRetries)
		{
			++i;
			try
			{
				// don't take all the CP...
				sleep(20);
			}
			catch (InterruptedException ie)
			{
			}
		}
		// Not queued within a second (the queue is shut while a message is handled, e.g. behind a
		// modal box): run() calls again, so the packet waits instead of being dropped.
		return success;
	}

	/**
	 * Use this method to send data to remote.
	 */
	public final void queueMessage(Message message)
	{
		if (!NetworkSession.inRange(message.type, 0, Message.messageNames.length - 1))
		{//bad type message: invalid.
	  		return;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream outputWriter = new DataOutputStream(outputStream);
		try
		{
			outputWriter.write(SocketHandler.packetHeader);
			outputWriter.write(message.type);
			outputWriter.writeLong(this.remoteSequence);
			outputWriter.writeLong(this.localSequence);
			outputWriter.writeInt(message.clientId);
			outputWriter.writeInt(message.length);
			outputWriter.write(message.data, 0, message.length);
			CachedBlob blob = new CachedBlob(this.localSequence++, outputStream.toByteArray(), Message.messageNames[message.type]);

			// The message is only queued here; flushPending() writes it out.
			this.queueOpen = false; // we are locking this.
			// we're locking the msgs vector. (not unlocking it!)
			this.sendOpen = false;
			this.pendingMessages.addElement(blob);
			this.queueOpen = true;// end of the operations.
			this.sendOpen = true;
		}
		catch (Exception e)// couldn't write.
		{
			Log.logOut("CS s f");
		}
	}

	/**
	 * Sends all messages temp buffered by queueMessage and pendingMessages.
	 */
	public final boolean flushPending()
	{
		if (this.pendingMessages.size() == 0)
		{
			return true; // OK.
		}
		else if (!this.sendOpen)
		{
			return false;
		}
		this.queueOpen = false;
		Vector batch;
		synchronized (this.pendingMessages) // a message queued meanwhile stays for the next flush
		{
			batch = new Vector(this.pendingMessages);
			this.pendingMessages.removeAllElements();
		}
		this.queueOpen = true;
		try
		{
			for (int i = 0; i < batch.size(); i++)
			{
				CachedBlob blob = (CachedBlob) batch.elementAt(i);
				this.output.write(blob.data, 0, blob.data.length);
				Log.logInfo("Sending message : " + blob.name);
				this.sentMessages.addElement(blob);
			}
		}
		catch (Exception e)// couldn't write.
		{
			Log.logOut("CS s f");
		}
		return true;
	}

	/**
	 * Asks the remote to resend from the packet after remoteSequence.
	 * Gives up after more than 50 requests for the same sequence.
	 */
	public final void requestResync()
	{
		if (this.remoteSequence == this.lastSyncSequence)
		{
			++this.syncRetries; // re-ask the same one again.
			if (this.syncRetries > 50)
			{
				if (this.manager.gameState == 2)
				{
					if (this.manager.role == 0)
					{
						this.manager.sendSync(this, false);
					}
					else
					{
						this.manager.sendSyncRequest(false);
					}
				}
				else// game not playing there...
				{
					if (this.manager.role == 0)
					{
						disconnect();
					}
					else
					{
						JOptionPane.showMessageDialog(RaceClient.instance, Messages.getString("SYNCFAILEDSTR"), Messages.getString("SYNCPBSTR"), JOptionPane.ERROR_MESSAGE);
						this.manager.closeDialog();// game won't start.
					}
				}
				return;
			}
		}
		else
		{
			// the remote sequence moved on: restart counting.
			this.lastSyncSequence = this.remoteSequence;
			this.syncRetries = 0;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream outputWriter = new DataOutputStream(outputStream);
		try
		{
			outputWriter.write(SocketHandler.packetHeader);
			outputWriter.write(17);
			outputWriter.writeLong(this.remoteSequence);
			this.output.write(outputStream.toByteArray(), 0, outputStream.size());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resends the packet following last_; if it is not cached, tells the remote to stay at last_.
	 */
	public final void resendAfter(long last_)// got a resync packet
	{
		CachedBlob blob = null; // found blob (if any)
		// pkg rejected has last_+1 sequence:
		long searched = last_ + 1;
		for (int i = 0; i < this.sentMessages.size(); i++) // find the requested message.
		{
			CachedBlob foundBlob = (CachedBlob) this.sentMessages.elementAt(i);
			if (foundBlob.sequence == searched) // a match.
			{
				blob = foundBlob;
				break;
			}
		}
		if (blob != null)
		{
			try
			{
				this.output.write(blob.data, 0, blob.data.length);
			}
			catch (Exception e)// could not write
			{
				Log.logOut("CS r f");
			}
			return; // success.
		}
		//send useless empty packet that leaves the remote at last_: the packets still to come are valid.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream outputWriter = new DataOutputStream(outputStream);
		try
		{
			outputWriter.write(SocketHandler.packetHeader);
			outputWriter.write(18);
			outputWriter.writeLong(remoteSequence);
			outputWriter.writeLong(last_);
			this.output.write(outputStream.toByteArray(), 0, outputStream.size());
		}
		catch (Exception e)
		{
			Log.logOut("CS RM f");
		}
	}

	/**
	 * Discards sent messages up to and including sequence completed_.
	 */
	public final void discardAcked(long completed_)
	{
		CachedBlob blob = null;
		for (int i = this.sentMessages.size() - 1; i >= 0; i--)
		{
			blob = (CachedBlob) this.sentMessages.elementAt(i);
			if (blob.sequence <= completed_)
			{
				this.sentMessages.removeElementAt(i);
			}
		}
	}

	/**
	 * Flushes pending messages, then sends a disconnect packet.
	 */
	public final void disconnect()
	{
		if (this.flusher != null)
		{
			this.flusher.halt();
			this.flusher = null;
		}
		try
		{
			while ((this.pendingMessages.size() > 0) && !flushPending())
			{
				Thread.sleep(400);// have it retry attempts to deliver them.
			}
			this.output.write(SocketHandler.packetHeader);
			this.output.write(4);
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException ioe)
		{
			Log.logOut("CS s f");
		}
		if (this.sentMessages.size() > 0)
		{
			this.sentMessages.removeAllElements();
		}
		// if we have to exit, drop any information remaining.
		this.running = false;
	}

}
