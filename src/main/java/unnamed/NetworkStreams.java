package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds the input and output streams of one part of a sync, with the number of that sync.
 */
public final class NetworkStreams
{
   /**
    * `syncNumber` stays -1 until a stream is set. Each setter overwrites it, so both calls must pass
    * the same number.
    */
   public int               syncNumber = -1;
   public DataInputStream   input = null;
   public DataOutputStream  output = null;
   public boolean           ready = false;

   public final void setInput(int number, DataInputStream in)
   {
      syncNumber = number;
      input = in;
   }

   public final void setOutput(int number, DataOutputStream out)
   {
      syncNumber = number;
      output = out;
   }
}
