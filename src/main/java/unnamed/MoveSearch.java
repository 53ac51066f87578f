package unnamed;

import java.util.Vector;

/**
 * <b>MoveSearch</b> carries one pass of the move search: the car, spaces moved (position) and
 * the options found (entries).
 */
public final class MoveSearch
{
   /**
    * Fields hold the references as given; the entries vector is shared with the caller, not
    * copied.
    */
   public Car         driver;
   public int         position;
   public Vector      entries;

   public MoveSearch(Car driver, int position, Vector entries)
   {
      this.driver   = driver;
      this.position = position;
      this.entries  = entries;
   }
}
