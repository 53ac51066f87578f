/*
 * Controls wall-clock playback of recorded laps. The length is the largest lapRecords count among
 * the model's cars times the frame length. play, pause and seek maintain startTime and
 * pausedOffset so that position equals the current time minus startTime while playing. tick
 * advances position and stops at the end, and locate maps position to a frame and a fraction and
 * then interpolates that car's Keyframes.
 */
package unnamed;

public final class Playback {
   public static long defaultLength = 2000L;
   /**
    * These are plain static ints that state is compared against with ==.
    */
   public static int  STOPPED       = 0;
   public static int  PLAYING       = 1;
   public static int  PAUSED        = 2;

   public int         state         = STOPPED;
   private long       startTime     = 0L;
   /**
    * Holds the elapsed ms at the last pause or seek; play subtracts it from the current time so
    * that position continues from there.
    */
   private long       pausedOffset  = 0L;

   public long        position      = 0L;
   public long        totalLength;
   private long       msPerFrame    = defaultLength;

   public int         maxFrames;
   private int        frameIndex    = 0;
   private float      fractionalFrame = 0.0f;

   private CircuitGame model;

   public Playback (CircuitGame model)
   {
      this.model = model;
      computeTotalLength ();
   }

   public final void reset ()
   {
      pausedOffset = 0L;
      position = 0L;

      state = STOPPED;

      updateFrame ();
   }

   public final void play ()
   {
      // Example: after pausing at 500 ms elapsed, play at clock 3000 sets startTime to 2500, so
      // position resumes at 500.
      startTime = System.currentTimeMillis () - pausedOffset;
      state = PLAYING;
   }

   public final void pause ()
   {
      pausedOffset = System.currentTimeMillis () - startTime;
      state = PAUSED;
   }

   public final void tick ()
   {
      if (state == PLAYING) {
         position = System.currentTimeMillis () - startTime;
         // Passing the end stops playback and rewinds it to 0, while a position equal to
         // totalLength still counts as inside.
         if (position > totalLength) {
            reset ();
         }
         else {
            updateFrame ();
         }
      }
   }

   public final void seek (long newPosition)
   {
      if (newPosition > totalLength) {
         position = totalLength;
      }
      else if (newPosition < 0) {
         position = 0;
      }
      else {
         position = newPosition;
      }

      // A later play resumes from the sought position, and a running one goes on from it.
      pausedOffset = position;
      startTime = System.currentTimeMillis () - position;

      updateFrame ();
   }

   public final void setFrameLength (int frameLength)
   {
      // totalLength keeps the value computed in the constructor.
      msPerFrame = frameLength;
      updateFrame ();
   }

   private final void updateFrame ()
   {
      // Stores the frame index and fraction in fields, while locate derives its own from position.
      fractionalFrame = (float) position / (float) msPerFrame;
      frameIndex = (int) fractionalFrame;
   }

   private final void computeTotalLength ()
   {
      // With no cars or no records, maxFrames and totalLength are 0.
      maxFrames = 0;
      int k = model.allUnits.size ();
      for (int c = 0; c < k; c++) {
         Car car = (Car) model.allUnits.elementAt (c);
         if (car.lapRecords.size () > maxFrames) {
            maxFrames = car.lapRecords.size ();
         }
      }
      totalLength = maxFrames * msPerFrame;
   }

   public final int locate (Car car, float[] callersResult)
   {
      // For a null car or a car with no records it returns 0 and leaves callersResult untouched;
      // otherwise callersResult needs three slots for x, y and angle.
      if (car == null) {
         return 0;
      }

      if (car.lapRecords.isEmpty ()) {
         return 0;
      }

      // The clamping writes back to the shared position.
      if (position > totalLength) {
         position = totalLength;
      }
      if (position < 0) {
         position = 0;
      }

      Keyframes result = null;

      // Example: 2000 ms frames and a position of 5000 give frame 2 at fraction 0.5, interpolated
      // within the car's third Keyframes.
      float globalFrame = (float) position / (float) msPerFrame;
      int index = (int) globalFrame;
      float fractionalFrame = globalFrame - (float) index;
      if (index < car.lapRecords.size ()) {
         result = (Keyframes) car.lapRecords.elementAt (index);
         callersResult[0] = result.xCurve.interpolate (fractionalFrame);
         callersResult[1] = result.yCurve.interpolate (fractionalFrame);
         callersResult[2] = result.angleCurve.interpolate (fractionalFrame);
      }
      else {
         // A car with fewer records than the frame index holds the end pose of its last record.
         result = (Keyframes) car.lapRecords.lastElement ();
         callersResult[0] = result.xCurve.interpolate (1);
         callersResult[1] = result.yCurve.interpolate (1);
         callersResult[2] = result.angleCurve.interpolate (1);
      }

      return result.gear;
   }
}
