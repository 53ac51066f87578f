package unnamed;

import javax.swing.ImageIcon;

/**
 * Plain holder for one row of a player's qualifying attempts, as shown by QualifDialog and
 * FreeQualifyingAttemptsDialog. attempt is the attempt number shown in the position column.
 */
public final class AttemptRow
{
    public ImageIcon stateIcon;
    public ImageIcon carIcon;
    public ImageIcon tyreIcon;

    public Integer attempt;
    public String name;
    public String moves;
    public String time;
    public String penalties;
    public String total;

    public AttemptRow(String newName, String newMoves, String newTime, String newPenalties, String newTotal,
                     ImageIcon stateIcon, ImageIcon carIcon, ImageIcon tyreIcon,
                     Integer newAttempt)
    {
        name = newName;
        moves = newMoves;
        time = newTime;
        penalties = newPenalties;
        total = newTotal;

        this.stateIcon = stateIcon;
        this.carIcon = carIcon;
        this.tyreIcon = tyreIcon;

        attempt = newAttempt;
    }
}
