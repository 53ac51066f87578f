/*
 * Models a four-cornered shape. read loads the radius, the corners, the angle and the link ids
 * from a binary stream in a fixed order. rebuildPath then turns the corners into a closed outline,
 * and contains, getBounds and the center all come from that outline's bounds. Links are first kept
 * as ids, and resolveLinks later turns them into objects through RaceClient.instance.getDriver, so
 * it must run after read has filled forwardIds and parentId. The static maxIndex is shared by
 * every instance and tracks the largest serial read.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.util.Vector;

public final class Bone {
   public GeneralPath        path;                // boundary
   /**
    * Filled only by resolveLinks, with one entry per forward id in list order.
    */
   public Vector             parts       = new Vector ();
   /**
    * Both id lists hold each id at most once, and read never adds the bone's own id to them.
    */
   public Vector             forwardIds  = new Vector ();
   public Vector             backwardIds = new Vector ();
   public double             angle       = 0;
   public double             centerX     = 0;
   public double             centerY     = 0;
   public int                startId     = -1;

   public int                ownId       = -1;
   public int                siblingId   = -1;
   public int                parentId    = -1;
   public Bone               parent      = null;
   public int                kind        = 1;
   public int                order       = 0;
   public int                serial      = -1;
   public int                mode        = 0;

   public int                rank        = -1;
   public int                depth       = -1;
   public boolean            visible     = false;
   public boolean            enabled     = true;
   public boolean            dirty       = false;

   /**
    * The four values are overwritten by read, so the initial ones hold only until a stream is
    * read.
    */
   public int[]              handles     = {1, 1, 1, 1};
   public int                touchCount  = 0;
   public int                moveCount   = 0;
   public Vector             history     = new Vector ();

   /**
    * Shared by all bones as the largest serial read so far; it starts at 0, so negative serials
    * leave it unchanged.
    */
   public static int maxIndex = 0;

   public Point2D.Float[]    corners     = new Point2D.Float[4]; // true corner points
   public double             radius      = 10;                   // offset of the outline from the corner lines

   public Bone (int id)
   {
      ownId = id;
      path = new GeneralPath ();
      for (int c = 0; c < 4; c++) {
         corners[c] = new Point2D.Float ();
      }
   }

   public final boolean isCurved ()
   {
      // True for kind 2 through 71 inclusive, while the default kind 1 and anything above 71 give
      // false.
      if (kind > 1 && kind <= 71) {
         return true;
      }
      return false;
   }

   public final void rebuildPath ()
   {
      // Around corner A it places two points, each radius away from A on either side of the line
      // from A to C, and does the same around B for the line from B to D. The four points are
      // joined by two cubic curves and two straight edges. A and C, B and D, and A and B must each
      // differ, since every one of these distances is a divisor.
      path.reset ();
      Point2D.Float A = corners[0];
      Point2D.Float B = corners[1];
      Point2D.Float C = corners[2];
      Point2D.Float D = corners[3];

      AffineTransform at = new AffineTransform ();
      Point2D.Float[] dA = new Point2D.Float[2];
      Point2D.Float[] cA = new Point2D.Float[4];
      dA[0] = new Point2D.Float ();
      cA[0] = new Point2D.Float ();
      double Adist = A.distance (C);
      double Aratio = radius / Adist;
      dA[0].setLocation (C.x - A.x, C.y - A.y);
      // The last concatenated step applies first, so the vector is scaled to length radius and
      // then turned a quarter turn. Example: A (0,0), C (0,100) and radius 10 give (0,10), which
      // turns to (10,0), so cA[0] is (10,0).
      at.rotate (-Math.PI / 2);
      at.scale (Aratio, Aratio);
      at.transform (dA[0], cA[0]);
      cA[0].x += A.x;
      cA[0].y += A.y;
      cA[3] = new Point2D.Float ();
      // The added half turn applies first and reverses the vector, so cA[3] lands on the opposite
      // side of A; in the example it is (-10,0).
      at.rotate (Math.PI);
      at.transform (dA[0], cA[3]);
      cA[3].x += A.x;
      cA[3].y += A.y;

      at.setToIdentity ();
      dA[1] = new Point2D.Float ();
      cA[2] = new Point2D.Float ();
      double Bdist = B.distance (D);
      double Bratio = radius / Bdist;
      dA[1].setLocation (D.x - B.x, D.y - B.y);
      at.rotate (-Math.PI / 2);
      at.scale (Bratio, Bratio);
      at.transform (dA[1], cA[2]);
      cA[2].x += B.x;
      cA[2].y += B.y;
      cA[1] = new Point2D.Float ();
      at.rotate (Math.PI);
      at.transform (dA[1], cA[1]);
      cA[1].x += B.x;
      cA[1].y += B.y;

      Point2D.Float[] ctl = new Point2D.Float[4];
      for (int c = 0; c < 4; c++) {
         ctl[c] = new Point2D.Float ();
      }
      // The control vectors run along A to C and B to D, scaled by each end's width relative to
      // side AB, so a wider outline bows further.
      double ab = A.distance (B);
      double cd = cA[0].distance (cA[1]);
      double dc = cA[2].distance (cA[3]);

      double top = cd / ab;
      double bot = dc / ab;
      at.setToIdentity ();
      at.scale (top, top);
      at.transform (dA[0], ctl[0]);
      at.transform (dA[1], ctl[1]);
      at.setToIdentity ();
      at.scale (bot, bot);
      at.transform (dA[0], ctl[3]);
      at.transform (dA[1], ctl[2]);

      // The outline curves from cA[0] to cA[1], runs straight to cA[2], curves to cA[3] and closes
      // back to cA[0].
      path.moveTo ((float)cA[0].x, (float)cA[0].y);
      path.curveTo ((float)(cA[0].x) + ctl[0].x, (float)(cA[0].y) + ctl[0].y, (float)(cA[1].x) + ctl[1].x, (float)(cA[1].y) + ctl[1].y, (float)cA[1].x, (float)cA[1].y);
      path.lineTo ((float)cA[2].x, (float)cA[2].y);
      path.curveTo ((float)(cA[2].x) + ctl[2].x, (float)(cA[2].y) + ctl[2].y, (float)(cA[3].x) + ctl[3].x, (float)(cA[3].y) + ctl[3].y, (float)cA[3].x, (float)cA[3].y);
      path.closePath ();
      // This replaces any center value read from the stream with the center of the new outline.
      updateCenter ();
   }

   public final boolean contains (int px, int py)
   {
      // Only meaningful after rebuildPath, since before that the path is empty and contains no
      // point.
      return path.contains (px, py);
   }

   public final Rectangle getBounds ()
   {
      return path.getBounds ();
   }

   public final void updateCenter ()
   {
      // Uses the integer bounding box, so the center is the middle of that rounded-out box and not
      // the shape's centroid.
      Rectangle r = path.getBounds ();
      centerX = r.getCenterX ();
      centerY = r.getCenterY ();
   }

   public final void addForwardId (int id)
   {
      // The linear scan returns early when the id is already present, so each id is stored once.
      int k = forwardIds.size ();
      for (int c = 0; c < k; c++) {
         if (id == ((Integer) forwardIds.elementAt (c)).intValue ()) {
            return;
         }
      }

      Integer iobj = new Integer (id);
      forwardIds.addElement (iobj);
   }

   public final void addBackwardId (int id)
   {
      int k = backwardIds.size ();
      for (int c = 0; c < k; c++) {
         if (id == ((Integer) backwardIds.elementAt (c)).intValue ()) {
            return;
         }
      }

      Integer iobj = new Integer (id);
      backwardIds.addElement (iobj);
   }

   public final void removeBackwardId (int id)
   {
      // Removes the first match only, and does nothing when the id is absent.
      int k = backwardIds.size ();
      for (int c = 0; c < k; c++) {
         if (id == ((Integer) backwardIds.elementAt (c)).intValue ()) {
            backwardIds.remove (c);
            return;
         }
      }
   }

   public final void resolveLinks ()
   {
      // Each call appends to parts without clearing it first, so repeated calls add the bones
      // again. When parentId is -1, parent keeps its earlier value.
      int k = forwardIds.size ();
      for (int c = 0; c < k; c++) {
         int ix = ((Integer) (forwardIds.elementAt (c))).intValue ();
         Bone driver = RaceClient.instance.getDriver (ix);
         parts.addElement (driver);
      }
      if (parentId != -1) {
         parent = RaceClient.instance.getDriver (parentId);
      }
   }

   /**
    * Field order must match the stream exactly. If a read fails, the fields read so far keep their
    * new values, the path is not rebuilt and false is returned.
    */
   public final boolean read (DataInputStream dis)
   {
      try {
         // A leading int is read and discarded so that the later fields line up.
         dis.readInt ();
         radius = dis.readDouble ();
         for (int p = 0; p < 4; p++) {
            corners[p].x = dis.readFloat ();
            corners[p].y = dis.readFloat ();
         }

         angle = dis.readDouble ();
         // Brings the angle into the range 0 to 2 pi; for example -1 becomes about 5.28. The loops
         // also handle values several turns outside that range.
         while (angle < 0) {
            angle += Math.PI * 2.0f;
         }
         while (angle > Math.PI * 2.0f) {
            angle -= Math.PI * 2.0f;
         }

         int fk = dis.readInt ();
         for (int c = 0; c < fk; c++) {
            int fid = dis.readInt ();
            // Skipping the bone's own id keeps it from linking to itself.
            if (ownId != fid) {
               addForwardId (fid);
            }
         }

         siblingId = dis.readInt ();
         parentId = dis.readInt ();
         kind = dis.readInt ();

         centerX = dis.readDouble ();
         centerY = dis.readDouble ();

         serial = dis.readInt ();
         // Raising the shared maximum here lets it track every bone that is read.
         if (serial > maxIndex) {
            maxIndex = serial;
         }
         depth = dis.readInt ();
         startId = dis.readInt ();
         order = dis.readInt ();

         int internalCount = dis.readInt ();
         for (int c = 0; c < internalCount; c++) {
            int back = dis.readInt ();
            if (ownId != back) {
               addBackwardId (back);
            }
         }

         for (int c = 0; c < 4; c++) {
            handles[c] = dis.readInt ();
         }
         mode = dis.readInt ();

      }
      catch (Exception e) {
         e.printStackTrace ();
         return false;
      }
      // Reached only when every field was read.
      rebuildPath ();
      return true;
   }
}
