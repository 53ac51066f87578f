/*
 * Stores one race result as seven strings and reads or writes them by column index, 0 to 6, in the
 * same order as the columnNames headers. getValue and setValue share that mapping, so cells can be
 * handled by index alone.
 */
package unnamed;

/**
 * Manage race results storage
 */
public final class RaceResultRow extends IndexedStore
{
   public  String position, player, finalResult, time, coup, penalties, date;
   /**
    * Header labels are looked up once, when the class loads; entry i is the heading for the field
    * that getValue(i) returns.
    */
   public static final String columnNames[] =
   {
      Messages.getMessage("POSSTR"),
      Messages.getMessage("PLAYERSTR"),
      Messages.getMessage("FINALSTR"),
      Messages.getMessage("TIMESTR"),
      Messages.getMessage("COUPSTR"),
      Messages.getMessage("PENALTIESSTR"),
      Messages.getMessage("DATESTR"),
   };

   public RaceResultRow(String position, String player, String finalResult, String time, String coup, String penalties, String date)
   {
      this.position     = position;
      this.player      = player;
      this.finalResult = finalResult;
      this.time         = time;
      this.coup         = coup;
      this.penalties    = penalties;
      this.date         = date;
   }

   public final Object getValue(int columnIndex)
   {
      switch (columnIndex)
      {
         case 0: return position;
         case 1: return player;
         case 2: return finalResult;
         case 3: return time;
         case 4: return coup;
         case 5: return penalties;
         case 6: return date;
      }
      // Any index outside 0 to 6 gives null.
      return null;
   }

   /**
    * The value is cast to String, so any other type throws ClassCastException; an index outside 0
    * to 6 changes nothing.
    */
   public final void setValue(Object value, int columnIndex)
   {
      switch (columnIndex)
      {
         case 0: position 	= (String) value; return ;
         case 1: player 		= (String) value; return ;
         case 2: finalResult = (String) value; return ;
         case 3: time 			= (String) value; return ;
         case 4: coup 			= (String) value; return ;
         case 5: penalties	 = (String) value; return ;
         case 6: date 			= (String) value; return ;
      }
   }
}
