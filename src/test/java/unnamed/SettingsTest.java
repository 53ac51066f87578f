/*
 * Checks that settings survive a restart by way of the settings file. In the first test one
 * RaceClient sets instance fields and statics, saveSettings writes them, the statics are reset,
 * and a second RaceClient reads the file in its constructor and must show the same values.
 * resetStatics runs before each test, after it, and between the two clients, so any value the
 * second client shows can only have come from the file. The second test checks the defaults when
 * no file exists, and that a file cut short sets only the fields it holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Point;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The settings file EvbeNix.cfn in the working directory, written by saveSettings and read by the
 * RaceClient constructor. A settings file already there is moved aside and put back. Needs a
 * display (Xvfb).
 */
public class SettingsTest
{
	private static final File SETTINGS = new File("EvbeNix.cfn");
	private static final File ASIDE = new File("EvbeNix.cfn.SettingsTest");

	@Before
	public void moveSettingsAside()
	{
		// An existing file is renamed, not deleted, so putSettingsBack can restore it; if the
		// rename fails, the assert stops the test before anything overwrites that file.
		if (SETTINGS.exists())
			assertTrue(SETTINGS.renameTo(ASIDE));
		resetStatics();
	}

	@After
	public void putSettingsBack()
	{
		// Removes whatever the test wrote (this does nothing if no file was written) before the
		// original file is moved back into place.
		SETTINGS.delete();
		if (ASIDE.exists())
			ASIDE.renameTo(SETTINGS);
		resetStatics();
	}

	/* What a freshly started program has before it reads the file. */
	private static void resetStatics()
	{
		// These statics outlive any one RaceClient in the same JVM, so without this reset the
		// second client would pass even if it never read the file.
		RaceClient.language = "Francais";
		RaceClient.lookAndFeel = "None";
		ConnectionListener.primaryPort = 2040;
		ConnectionListener.secondaryPort = 2041;
		NetworkSession.defaultProxyPort = 1080;
		NetworkSession.setProxy(false, "", 0, false, "", "");
		Messages.setLanguage("Francais");
	}

	@Test
	public void optionsPlacesRaceSetupAndDriversComeBackAfterARestart()
	{
		RaceClient first = new RaceClient("test");
		try
		{
			first.confirmGearWithSpace = true;
			first.carCardUnderMouse = false;
			first.followCar = false;
			first.toolbarEnabled = false;
			first.infoUnderMouse = false;
			first.soundOn = false;
			first.useProxy = true;
			first.proxyHost = "proxy.example";
			NetworkSession.defaultProxyPort = 1090;
			first.proxyAuth = true;
			first.proxyUser = "bob";
			first.proxyPassword = "pw";
			ConnectionListener.primaryPort = 2050;
			ConnectionListener.secondaryPort = 2051;
			RaceClient.language = "English";
			first.windowPos = new Point(40, 30);
			first.stateWindowPos = new Point(500, 100);
			first.trackName = "Anneau";
			first.maxLaps = 3;
			RaceClient.presetCars[0].first = "Alice";
			RaceClient.gridCars[1].first = "Robot";
			// Runs before dispose, so the file is on disk before the second client is constructed.
			first.saveSettings();
		}
		finally
		{
			first.dispose();
		}

		// Clears the ports, language and proxy port that the first client left in statics, so the
		// asserts below prove these values were read from the file.
		resetStatics();
		RaceClient second = new RaceClient("test");
		try
		{
			assertTrue(second.confirmGearWithSpace);
			assertFalse(second.carCardUnderMouse);
			assertFalse(second.followCar);
			assertFalse(second.toolbarEnabled);
			assertFalse(second.infoUnderMouse);
			assertFalse(second.soundOn);
			assertTrue(second.useProxy);
			assertEquals("proxy.example", second.proxyHost);
			assertEquals(1090, NetworkSession.defaultProxyPort);
			assertTrue(second.proxyAuth);
			assertEquals("bob", second.proxyUser);
			assertEquals("pw", second.proxyPassword);
			// the stored proxy is handed to the network code at start
			assertEquals("proxy.example", System.getProperty("socksProxyHost"));
			assertEquals("bob", OptionsTest.proxyLogin().getUserName());
			assertEquals(2050, ConnectionListener.primaryPort);
			assertEquals(2051, ConnectionListener.secondaryPort);
			assertEquals(new Point(40, 30), second.windowPos);
			assertEquals(new Point(500, 100), second.stateWindowPos);
			assertEquals("Anneau", second.trackName);
			assertEquals(3, second.maxLaps);
			assertEquals("Alice", RaceClient.presetCars[0].first);
			assertEquals("Robot", RaceClient.gridCars[1].first);
			// the language chosen before the restart names the menus
			assertEquals("English", RaceClient.language);
			assertEquals("Game", second.getMenuBar().getMenu(0).getLabel());
		}
		finally
		{
			second.dispose();
		}
	}

	@Test
	public void aMissingOrShortSettingsFileLeavesTheRestAtItsDefaults() throws Exception
	{
		RaceClient client = new RaceClient("test");
		try
		{
			// No file exists here, since @Before moved any file aside, so the constructor keeps
			// every default.
			assertFalse(client.confirmGearWithSpace);
			assertTrue(client.soundOn);
			assertEquals("Francais", RaceClient.language);
			assertEquals(780, client.windowSize.width);

			// cut short after the maximized flag
			DataOutputStream out = new DataOutputStream(new FileOutputStream(SETTINGS));
			// The file holds, in read order, an int, then a string that loadSettings takes as the
			// first preset driver's name, then a boolean it takes as the maximized flag, and
			// nothing after that.
			out.writeInt(11);
			NetworkSession.writeString(out, "Zoe");
			out.writeBoolean(true);
			out.close();
			client.loadSettings();
			assertEquals("Zoe", RaceClient.presetCars[0].first);
			assertTrue(client.maximized);
			// Fields past the end of the file keep the values they had before loadSettings; for
			// example, the window width stays 780 and sound stays on.
			assertEquals(780, client.windowSize.width);
			assertTrue(client.soundOn);
			assertEquals("Francais", RaceClient.language);
			// The cursor is still the default one after the read stops early at the end of the
			// file.
			assertEquals(Cursor.DEFAULT_CURSOR, client.getCursor().getType());
		}
		finally
		{
			client.dispose();
		}
	}
}
