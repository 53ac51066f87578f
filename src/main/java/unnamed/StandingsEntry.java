package unnamed;

import java.util.Vector;

/**
 * <b>StandingsEntry</b> stores a driver, its position and its entries.
 */
public final class StandingsEntry
{
   /**
    * Fields hold the references as given; the entries vector is shared with the caller, not
    * copied.
    */
   public Car         driver;
   public int         position;
   public Vector      entries;

   public StandingsEntry(Car driver, int position, Vector entries)
   {
      this.driver   = driver;
      this.position = position;
      this.entries  = entries;
   }
}
