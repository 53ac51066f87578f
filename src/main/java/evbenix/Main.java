/*
 * Starts the program by building the race client window and showing it.
 */
package evbenix;

import unnamed.RaceClient;

public class Main
{

    public static void main(String[] args)
    {
        RaceClient client = new RaceClient("Formule D\u00e9 v0.944");
        client.setVisible(true);
    }
}
