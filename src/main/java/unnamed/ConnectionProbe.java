package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Thread that probes a server's two ports. The server is added only if both accept a connection.
 */
public final class ConnectionProbe extends Thread
{
	public NetworkSession manager = null;
	public ServerInfo address = null;

	public ConnectionProbe(NetworkSession manager, ServerInfo address)
	{
		this.manager = manager;
		this.address = address;
	}

	public final void run()
	{
		Socket socket = null;
		Socket socket2 = null;
		try
		{
			InetAddress inetAddress = InetAddress.getByName(this.address.host);
			socket = new Socket(inetAddress, this.address.primaryPort);
			socket.close();
			socket2 = new Socket(inetAddress, this.address.secondaryPort);
			socket2.close();
		}
		catch (UnknownHostException e)
		{
			return;
		}
		catch (IOException e)
		{
			return; // if IO failed, dont create.
		}
		this.manager.addServer(address);// both ports answered.
	}
}
