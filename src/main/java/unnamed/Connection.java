package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;

public final class Connection {
   public int           state  = 0;
   public String        label  = Messages.getString ("OPENSTR");
   public String        carName = "Default";
   public InetAddress   host   = null;
   public SocketHandler target = null;
   public boolean       ready = false;

   public Connection ()
   {
   }

   /**
    * ready starts false, so this seat is not reported as ready.
    */
   public Connection (InetAddress whost, SocketHandler sock, String whoStr, int stateIx)
   {
      state = stateIx;
      label = whoStr;
      host = whost;
      target = sock;
      ready = false;
   }

   public final void reset ()
   {
      // restore to default setting - open
      state = 0;
      label = Messages.getString ("OPENSTR");
      carName = "Default";
      host = null;
      target = null;
      ready = false;
   }

   public final void setOpen (String label)
   {
      state = 1;
      this.label = label;
      host = null;
      target = null;
      ready = true;
   }

   public final void setClosed ()
   {
      state = 2;
      label = Messages.getString ("CLOSEDSTR");
      host = null;
      target = null;
      ready = true;
   }

   /**
    * Marks the copy with state 3 instead of taking the other state, and clears ready.
    */
   public final void copyFrom (Connection other)
   {
      state = 3;
      label = other.label;
      host = other.host;
      target = other.target;
      carName = other.carName;
      ready = false;
   }

   /**
    * Order is ready, state as one byte, label, car name, a host flag, then the host text. It must
    * mirror read. State values 0 to 3 fit the byte.
    */
   public final void write (DataOutputStream dos) throws Exception
   {
      try {
         dos.writeBoolean (ready);
         dos.writeByte (state);
         NetworkSession.writeString (dos, label);
         NetworkSession.writeString (dos, carName);

         if (host != null) {
            dos.writeBoolean (true);
            // InetAddress text has the form name/address, and read strips it back to the address.
            NetworkSession.writeString (dos, host.toString ());
         }
         else {
            dos.writeBoolean (false);
         }
      }
      catch (Exception e) {
         Log.logOut ("SI wf");
         throw e;
      }
   }

   public final void read (DataInputStream dis) throws Exception
   {
      try {
         ready = dis.readBoolean ();
         state = dis.readByte ();
         label = NetworkSession.readString (dis);
         carName = NetworkSession.readString (dis);

         boolean hasHost = dis.readBoolean ();
         if (hasHost) {
            String hostStr = NetworkSession.readString (dis);
            // Keeps only the part after the last slash. getByName then receives the literal
            // address, which also covers the "/address" form with an empty name.
            int index = hostStr.lastIndexOf ("/");
            if (index != -1) {
               hostStr = hostStr.substring (index + 1);
            }
            host = InetAddress.getByName (hostStr);
         }
         else {
            host = null;
         }
      }
      catch (Exception e) {
         Log.logOut ("SI r f");
         throw e;
      }
   }
}
