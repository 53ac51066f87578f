package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * create a request to send multi-part mime data in an http request.
 * 
 * usage:
 * 
 * <pre>
 * 
 *    MultipartPoster mp = new MultipartPoster(url);
 *    mp.addField(&quot;id&quot;, &quot;1000&quot;);
 *    mp.addFile(&quot;upload&quot;, imgFile);
 *    mp.addField(&quot;foo&quot;, &quot;Hi!&quot;);
 *    mp.addValue(&quot;last&quot;, obj);
 *    InputStream result = mp.finish();
 *  
 * </pre>
 */

public final class MultipartPoster {

  public URLConnection connection;
  public OutputStream output = null;
  private static Random random = new Random();
  public String boundary;

  // make sure the output stream is available.
  public final void openOutput() throws IOException
    {
      // Opened lazily so the constructor's request properties are set before getOutputStream
      // connects; stays null until the first write.
      if (output == null)
        output = connection.getOutputStream();
    }

  // write a character.
  public final void writeChar (char c) throws IOException
    {
openOutput();
      output.write (c);
    }

  // write a character string.
  public final void writeString (String s) throws IOException
    {
openOutput();
      // Encodes with the platform default charset, so non-ASCII names or values depend on the
      // host.
      output.write (s.getBytes());
    }

  // write a cr lf combination into the stream.
  public final void writeNewline() throws IOException
    {
openOutput();
      writeString ("\r\n");
    }

  // write a line into the stream.
  public final void writeLine (String s) throws IOException
    {
openOutput();
      writeString (s);
      writeNewline();
    }

  // create a random token for separating parts of the mime stream.
  public final static String randomToken()
    {
      // nextLong may be negative, so a token can start with '-'; it has at most 13 base-36 digits.
      return Long.toString (random.nextLong(), 36);
    }

  // create a "--***" line.
  private void writeBoundary() throws IOException
    {
      writeString ("--");
      writeString (boundary);
    }

  // common constructor.
  public MultipartPoster (URLConnection connection) throws IOException
    {
      // Fixed dashes plus three random tokens make it unlikely that uploaded data repeats the
      // boundary.
      boundary = "---------------------------" + randomToken()
                 + randomToken() + randomToken();
      this.connection = connection;
      // Both settings must come before the first write, because opening the output stream connects
      // the request.
      connection.setDoOutput (true);
      connection.setRequestProperty ("Content-Type",
        "multipart/form-data; boundary=" + boundary);
    }

  // connect to a URL.
  public MultipartPoster (URL url) throws IOException
    {
      this (url.openConnection());
    }

  // connect to a named URL.
  public MultipartPoster (String url) throws IOException
    {
      this (new URL (url));
    }

  // write a mime field header.
  private void writeFieldHeader (String field) throws IOException
    {
      // This CRLF ends the preceding boundary line.
      writeNewline();
      writeString ("Content-Disposition: form-data; name=\"");
      writeString (field);
      writeChar ('\"');
    }

  // write a mime field.
  public final void addField (String field, String value) throws IOException
    {
      writeBoundary();
      writeFieldHeader (field);
      // The first CRLF ends the disposition line, and the second is the blank line that separates
      // part headers from the body.
      writeNewline();
      writeNewline();
      writeLine (value);
    }

  // copy a stream, without closing.
  private static void copyStream (InputStream input,
    OutputStream output) throws IOException
    {
      byte[] buffer = new byte [500000];
      int n;

      synchronized (input)
        {
          // Reads until end of stream. The input is left open, so the caller owns closing it.
          while ((n = input.read (buffer, 0, buffer.length)) >= 0)
              output.write (buffer, 0, n);
        }
      output.flush();
    }

  // write a mime attachment.
  public final void addFile (String field, String path,
    InputStream input) throws IOException
    {
      writeBoundary();
      writeFieldHeader (field);
      writeString ("; filename=\"");
      writeString (path);
      writeChar ('\"');
      writeNewline();
      writeString ("Content-Type: ");

      String type =
        URLConnection.guessContentTypeFromName (path);
      // Used when the file name's extension maps to no known type.
      if (type==null) type = "application/octet-stream";
      writeLine (type);
      writeNewline();

      copyStream (input, output);
      writeNewline();
    }

  // write a mime attachment.
  public final void addFile (String field,
    File file) throws IOException
    {
      try (InputStream input = new FileInputStream (file))
        {
          addFile (field, file.getPath(), input);
        }
    }

  // write an arbitrary field: a File as attachment, anything else as its string form.
  public final void addValue (String field, Object v)
    throws IOException
    {
      if (v instanceof File)
          addFile (field, (File) v);
      else
          addField (field, v.toString());
    }

  // write alternating name/value pairs.
  public final void addFields (Object[] values)
    throws IOException
    {
      if (values == null) return;
      // Pairs are read as name then value. With an odd length, the trailing name is ignored.
      for (int j = 0; j < values.length-1; j+=2)
          addValue (values[j].toString(),
            values[j+1]);
    }

  // finish.
  public final InputStream finish() throws IOException
    {
      // Writes the closing "--boundary--" line. If nothing was written before, this still opens
      // the output first.
      writeBoundary();
      writeLine ("--");
      output.close();
      // Reading the response only works after the request body is closed.
      return connection.getInputStream();
    }
}
