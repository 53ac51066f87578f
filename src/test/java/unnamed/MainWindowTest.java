package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.MenuBar;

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
			while (System.currentTimeMillis() < end && view.layerImages[0] == null)
				Thread.sleep(100);
			Thread.sleep(1000);
			for (int row = 0; row < 4; row++)
			{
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
}
