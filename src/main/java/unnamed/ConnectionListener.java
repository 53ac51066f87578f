/*
 * Listens on a TCP port on its own thread and turns each accepted client socket into a
 * SocketHandler, which is registered with the NetworkSession and started. The socket may be opened
 * beforehand through openServerSocket; otherwise run opens it, and if that fails it shows an error
 * dialog and closes the session's dialog. stopListening clears a volatile flag that the accept
 * loop checks at least every 500 milliseconds, after which run closes the socket.
 */
package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JOptionPane;

/** Thread for accepting clients' connections. */
public final class ConnectionListener extends Thread
{
	// Port for primary connections
	public static int primaryPort = 2040;
	// Port for secondary connections
	public static int secondaryPort = 2041;

	private ServerSocket serverSocket = null;
	private volatile boolean running = false;
	private NetworkSession manager = null;
	private int port;

	public ConnectionListener(NetworkSession sessionManager, int aPort)
	{
		super("PRN_ST");
		port = aPort;
		manager = sessionManager;
	}

	public final boolean openServerSocket(boolean inForeground)
	{
		try
		{
			serverSocket = new ServerSocket(port);
			// The timeout makes accept throw SocketTimeoutException every 500 ms; the loop
			// swallows it and rechecks running.
			serverSocket.setSoTimeout(500);
			return true;
		}
		catch (IOException e)
		{
			// Background callers get only the false result, with no dialog or log entry.
			if (inForeground)
			{
				JOptionPane.showMessageDialog(
					RaceClient.instance,
					Messages.getString("SERVERINITFAILEDSTR"),
					Messages.getString("SERVERFAILEDSTR"),
					JOptionPane.ERROR_MESSAGE);
				Log.logOut("ST r T f");
				manager.closeDialog();
			}
		}
		return false;
	}

	public final void run()
	{
		if (serverSocket == null && !openServerSocket(true)) return;
		
		// Connection type: 0 for the primary port, 1 for the secondary port
		int connectionType = -1;
		// A port matching neither static port leaves connectionType at -1 for the handler.
		if (port == primaryPort)
			connectionType = 0;
		else if (port == secondaryPort)
			connectionType = 1;

		running = true;
		while (running)
		{
			try
			{
				Socket clientSocket = serverSocket.accept();

				// Spawn a new thread to handle the raw socket connection
				SocketHandler newMember = new SocketHandler(manager, clientSocket, connectionType);
				manager.addConnection(newMember);
				newMember.start();
			}
			catch (SocketTimeoutException exception)
			{
			}
			catch (IOException exception)
			{
				Log.logOut("Accept failed: " + exception.getMessage());
				return;
			}
		}
		try
		{
			serverSocket.close();
		}
		catch (IOException exception)
		{
		}
	}

	public final void stopListening()
	{
		running = false;
		Log.logOut("ST S r");
	}
}
