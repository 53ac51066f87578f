/*
 * Each method puts the line, after a level prefix such as Out, Error, Info or Warn, into a local
 * variable and drops it. The static block creates a date format and keeps no reference to it, so
 * calls have no effect.
 */
package unnamed;

import java.text.SimpleDateFormat;

/*
 * Logging helpers. Output is disabled: the messages are built but not written.
 */
public final class Log
{
	static
	{
		new SimpleDateFormat("H:mm:ss:SSS");
	}

	public static final void logOut(String line)
	{
		String message = "Out :"+line;
	}
    
	public static final void logOut(String line, Exception e)
	{
		String message = "Error:"+line+" : "+e.getMessage();
	}
	
	public static final void logError(String line)
	{
		String message = "Error:"+line;
	}
	
	public static final void logInfo(String line)
	{
		String message = "Info:"+line;
	}

	public static final void logWarn(String line)
	{
		String message = "Warn:"+line;
	}

}
