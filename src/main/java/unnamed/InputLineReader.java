package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * read text a line at a time from an InputStream. wrapper for the built-in
 * BufferedReader.
 * 
 * @see BufferedReader
 */

public final class InputLineReader extends BufferedReader
{

    /** read from a stream, an entire line at a time. */
    public InputLineReader (InputStreamReader reader) {
        // Adds no behaviour of its own; line reading comes from BufferedReader.readLine.
        super (reader);
    }

}
