package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Conserve les flux d'entree et de sortie associes a un emplacement.
 */
public final class NetworkStreams
{
   /**
    * `slot` stays -1 until a stream is set. Each setter overwrites it, so both calls must pass the
    * same index.
    */
   public int               slot = -1;
   public DataInputStream   input = null;
   public DataOutputStream  output = null;
   public boolean           ready = false;

   public final void setInput(int slotIndex, DataInputStream in)
   {
      slot  = slotIndex;
      input = in;
   }

   public final void setOutput(int slotIndex, DataOutputStream out)
   {
      slot   = slotIndex;
      output = out;
   }
}
