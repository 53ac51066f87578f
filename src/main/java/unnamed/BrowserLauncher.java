/*
 * Opens a URL in an external program. On Windows it goes to rundll32's FileProtocolHandler.
 * Elsewhere it calls netscape -remote, waits for it, and starts a fresh netscape with the URL when
 * that call exits non-zero. Failures are printed to standard error and not thrown.
 */
package unnamed;

import java.io.IOException;

public final class BrowserLauncher {

   public static final void open (String surl)
   {
      // cmd holds the command as text for the error messages only.
      String cmd = null;
      try {
         if (isWindows ()) {
            cmd = "rundll32 url.dll,FileProtocolHandler " + surl;
            // the URL is passed as a single argument so it cannot add further arguments
            Runtime.getRuntime ().exec (new String[] {"rundll32", "url.dll,FileProtocolHandler", surl});
         }
         else {
            cmd = "netscape -remote openURL(" + surl + ")";
            Process p = Runtime.getRuntime ().exec (new String[] {"netscape", "-remote", "openURL(" + surl + ")"});
            try {
               // waitFor blocks this thread until the remote call exits.
               int exitCode = p.waitFor ();
               if (exitCode != 0) {
                  cmd = "netscape " + surl;
                  Runtime.getRuntime ().exec (new String[] {"netscape", surl});
               }
            }
            catch (InterruptedException x) {
               System.err.println ("Error bringing up browser, cmd='" + cmd + "'");
               System.err.println ("Caught: " + x);
            }
         }
      }
      catch (IOException x) {
         System.err.println ("Could not invoke browser, command=" + cmd);
         System.err.println ("Caught: " + x);
      }
   }

   public static final boolean isWindows ()
   {
      // A missing os.name property gives false.
      String os = System.getProperty ("os.name");
      if ((os != null) && os.startsWith ("Windows")) {
         return true;
      }
      else {
         return false;
      }
   }
}
