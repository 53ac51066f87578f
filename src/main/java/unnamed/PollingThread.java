package unnamed;

/*
 * A named polling thread that can be stopped and woken up early; GameBrowserDialog supplies the loop.
 */
public abstract class PollingThread extends Thread
{
	public PollingThread(String name)
	{
		super(name);
	}
	public abstract boolean stopAndIsWaiting();
	public abstract void wakeUp();
}
