/*
 * Turns an ordered list of bones into three InterpolationTable curves with one sample per bone:
 * center x, center y and angle, plus a gear value kept for callers. The angle curve is unwrapped,
 * so a step from near 2 pi to near 0 is not interpolated as a full turn backward.
 */
package unnamed;

import java.util.Vector;

public final class Keyframes {
   public InterpolationTable xCurve;
   public InterpolationTable yCurve;
   public InterpolationTable angleCurve;
   public int                gear = 0;

   public Keyframes (int moveNumber, int gear, Vector spaces)
   {
      this.gear = gear;
      buildCurves (spaces);
   }

   /**
    * One sample per space in each curve, taking the center and the angle.
    */
   public final void buildCurves (Vector spaces)
   {
      int k = spaces.size ();
      xCurve = new InterpolationTable (k);
      yCurve = new InterpolationTable (k);
      angleCurve = new InterpolationTable (k);

      float angleOffset = 0;
      float a0 = 0;
      float a1;
      for (int j = 0; j < k; j++) {
         Bone bone = (Bone) spaces.elementAt (j);
         float x = (float) bone.centerX;
         float y = (float) bone.centerY;

         xCurve.add (x);
         yCurve.add (y);
         a1 = (float) bone.angle + angleOffset;
         if (j == 0) {
            // The first sample fixes the starting turn, and the offset is still 0 at that point.
            a1 = (float) bone.angle;
         }
         else {
            // keep the angle continuous with the previous frame
            float delta = a1 - a0;
            // Example: a previous sample of 6.1 and a raw angle of 0.1 give a delta of -6.0, which
            // is below -pi, so 2 pi is added to make about 6.38. The offset then carries to later
            // frames so they stay on the same turn.
            if (delta < -Math.PI) {
               angleOffset += Math.PI * 2.0f;
               a1 += Math.PI * 2.0f;
            }
            else if (delta > Math.PI) {
               angleOffset -= Math.PI * 2.0f;
               a1 -= Math.PI * 2.0f;
            }
         }

         angleCurve.add (a1);
         a0 = a1;
      }
   }
}
