/*
 * Builds a RaceClient main window in each test, checks it through its AWT menu bar and the image
 * it paints, and disposes it in a finally block. Menu items are fired by calling their listeners
 * directly instead of through the native menu. Dialogs are found by polling Window.getWindows for
 * a showing window of a given class. The close test watches the settings file's modification time
 * to show that declining to quit writes nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/*
 * The program's own main window, as evbenix.Main builds it: its four menus and the title screen
 * with its four buttons. Needs a display (Xvfb).
 */
public class MainWindowTest
{
	@Test
	public void mainWindowShowsItsMenusAndTitleScreen() throws Exception
	{
		RaceClient client = new RaceClient("test");
		try
		{
			MenuBar bar = client.getMenuBar();
			assertEquals(4, bar.getMenuCount());
			assertEquals(Messages.get("MENUFILESTR"), bar.getMenu(0).getLabel());
			assertEquals(Messages.get("MENUEDITSTR"), bar.getMenu(1).getLabel());
			assertEquals(Messages.get("MENUWINDOWSTR"), bar.getMenu(2).getLabel());
			assertEquals(Messages.get("MENUHELPSTR"), bar.getMenu(3).getLabel());
			assertEquals(Messages.get("QUITSTR"), bar.getMenu(0).getItem(6).getLabel());
			assertTrue(client.isShowing());

			// The update thread paints the title screen; the four buttons stand 52 px apart from
			// y 222 in the 800x600 design, grey on the dark title picture.
			MapView view = client.mapView;
			long end = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for the first layer image to exist, then one more second so that
			// the title screen has been painted into it before any pixel is read.
			while (System.currentTimeMillis() < end && view.layerImages[0] == null)
				Thread.sleep(100);
			Thread.sleep(1000);
			for (int row = 0; row < 4; row++)
			{
				// Design coordinates are scaled by view.scale. For row 1 at scale 1.0 the button
				// is sampled at (300, 278) and the background 36 px lower, at (300, 314).
				int x = (int)(300 * view.scale);
				int y = (int)((222 + 52 * row + 4) * view.scale);
				int gap = (int)((222 + 52 * row + 40) * view.scale);
				assertTrue("title button " + row + " is drawn", new Color(view.layerImages[0].getRGB(x, y)).getRed() > 100);
				assertTrue("title background below button " + row, new Color(view.layerImages[0].getRGB(x, gap)).getRed() < 100);
			}
		}
		finally
		{
			client.dispose();
		}
	}

	@Test
	public void helpCreditsShowsTheAboutBoxUntilOk() throws Exception
	{
		RaceClient client = new RaceClient("test");
		try
		{
			// Item 3 of the Help menu opens the about box.
			final MenuItem credits = client.getMenuBar().getMenu(3).getItem(3);
			// Fired later on the event thread so that, if the about box blocks while shown, the
			// test thread is still free to find it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					fire(credits);
				}
			});
			final Window about = showing(AboutDialog.class);
			assertEquals(Messages.get("ABOUTFDSTR"), ((JDialog)about).getTitle());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					// The first button found in the about box is pressed; invokeAndWait returns
					// only once the click has been handled, so isShowing is already false below.
					button(about).doClick();
				}
			});
			assertFalse(about.isShowing());
		}
		finally
		{
			client.dispose();
		}
	}

	@Test
	public void helpLinksHandTheSiteRulesAndFaqAddressesToTheBrowser()
	{
		RaceClient client = new RaceClient("test");
		PrintStream err = System.err;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		try
		{
			// No browser here: the launcher says which address it could not open, and goes on.
			System.setErr(new PrintStream(said, true));
			Menu help = client.getMenuBar().getMenu(3);
			// Items 0 to 2 of Help each hand one address to the launcher; the captured text is
			// checked only after System.err is restored.
			for (int i = 0; i < 3; i++)
				fire(help.getItem(i));
		}
		finally
		{
			// Restored before any assertion, so that later output and failure messages reach the
			// real error stream.
			System.setErr(err);
			client.dispose();
		}
		String text = said.toString();
		assertTrue(text, text.contains("(" + Messages.SERVER_URL + ")"));
		assertTrue(text, text.contains(Messages.SERVER_URL + Messages.RULES_PAGE));
		assertTrue(text, text.contains(Messages.SERVER_URL + Messages.FAQ_PAGE));
	}

	@Test
	public void theWindowMenuHidesAndShowsTheCarSheetOnceItExists()
	{
		RaceClient client = new RaceClient("test");
		try
		{
			Menu windows = client.getMenuBar().getMenu(2);
			// The Window menu is empty until the car sheet exists; showCarSheet adds one checked
			// item for it.
			assertEquals(0, windows.getItemCount());
			client.showCarSheet();
			assertEquals(1, windows.getItemCount());
			CheckboxMenuItem item = (CheckboxMenuItem)windows.getItem(0);
			assertTrue(item.getState());
			Window sheet = null;
			for (Window w : client.getOwnedWindows())
				if (w instanceof CarSheetDialog)
					sheet = w;
			// The sheet is made visible first so that the first toggle has something to hide.
			sheet.setVisible(true);

			toggle(item);
			assertFalse(sheet.isVisible());
			toggle(item);
			assertTrue(sheet.isVisible());
		}
		finally
		{
			client.dispose();
		}
	}

	@Test
	public void closingTheWindowAsksFirstAndNoOrClosingTheQuestionKeepsTheProgramWithoutSaving() throws Exception
	{
		final RaceClient client = new RaceClient("test");
		File settings = new File("EvbeNix.cfn");
		// lastModified is 0 for a missing file, so the comparison holds either way; a write by the
		// close handling would change it.
		long stamp = settings.lastModified();
		try
		{
			Runnable closing = new Runnable() {
				public void run()
				{
					client.dispatchEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
				}
			};
			SwingUtilities.invokeLater(closing);
			Window ask = showing(JDialog.class);
			assertEquals(Messages.get("LEAVEGAMESTR"), ((JDialog)ask).getTitle());
			// Answering No closes the question, and the main window stays up.
			answerNo(ask);
			assertFalse(ask.isShowing());
			assertTrue(client.isShowing());
			assertEquals(stamp, settings.lastModified());

			// The question of leaving a race, then this one, closed by their window control.
			final boolean[] leave = { true };
			// confirmAbort blocks until it is answered, so it runs on its own thread while this
			// one closes its dialog.
			Thread asking = new Thread() {
				public void run()
				{
					leave[0] = client.confirmAbort();
				}
			};
			asking.start();
			closeByWindowControl(showing(JDialog.class));
			asking.join(10000);
			// Closing the question by its window control counts as not leaving.
			assertFalse(leave[0]);
			SwingUtilities.invokeLater(closing);
			closeByWindowControl(showing(JDialog.class));
			assertTrue(client.isShowing());
			assertEquals(stamp, settings.lastModified());
		}
		finally
		{
			// Yes quits the program.
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class) != null)
					answerNo(w);
			client.dispose();
		}
	}

	private static void answerNo(Window ask) throws Exception
	{
		// The first JOptionPane in the dialog; setValue ends the option pane's wait.
		final JOptionPane pane = (JOptionPane)find(ask, JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				pane.setValue(JOptionPane.NO_OPTION);
			}
		});
		// The empty task returns only after events queued by that answer have run, so the caller
		// sees the dialog already closed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
			}
		});
	}

	private static void closeByWindowControl(final Window ask) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(ask.isShowing());
	}

	private static void fire(MenuItem item)
	{
		// Calls each listener directly on the caller's thread, with the item's label as the action
		// command, as a menu selection would.
		for (ActionListener l : item.getActionListeners())
			l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
	}

	/* What a click on a check item of a menu does. */
	private static void toggle(CheckboxMenuItem item)
	{
		// setState alone does not notify the item's listeners, so the change event is built and
		// sent by hand.
		item.setState(!item.getState());
		int change = item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED;
		for (ItemListener l : item.getItemListeners())
			l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item, change));
	}

	private static Window showing(Class<?> kind) throws InterruptedException
	{
		// Polls every 50 ms for up to 10 s and returns the first showing window of that class in
		// Window.getWindows order.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
				if (kind.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no " + kind.getSimpleName() + " shown");
	}

	private static Component find(Container in, Class<?> kind)
	{
		// Returns the first match in depth-first component order, or null when there is none,
		// which is how the cleanup loop skips windows without an option pane.
		for (Component c : in.getComponents())
		{
			if (kind.isInstance(c))
				return c;
			if (c instanceof Container)
			{
				Component inner = find((Container)c, kind);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	private static AbstractButton button(Container in)
	{
		return (AbstractButton)find(in, AbstractButton.class);
	}
}
