/*
 * Tests the options dialog without showing it: each test sets its controls directly and calls onOk
 * or onCancel, then checks the client fields, the static ports, the JVM's SOCKS properties and the
 * default Authenticator. start builds a client with the proxy off and saves the static
 * look-and-feel name. stop puts back every static the tests touch, so no test inherits ports,
 * proxy, language or look-and-feel from another. The language test queues its change on the event
 * thread and polls the open windows for the notice that change raises.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Edit > Options (OptionsDialog, driven below its modal show). The dialog
 * writes no file; the settings file is only read. Needs a display (Xvfb).
 */
public class OptionsTest
{
	private RaceClient client;
	private String team;

	@Before
	public void start()
	{
		client = new RaceClient("test");
		client.useProxy = false;
		client.proxyAuth = false;
		// Saved because clicking a look-and-feel button in the dialog rewrites this static at
		// once; stop writes it back.
		team = RaceClient.lookAndFeel;
	}

	@After
	public void stop() throws Exception
	{
		client.dispose();
		RaceClient.lookAndFeel = team;
		// Resets the 2050 and 2051 that the OK case writes, so later tests do not start from them.
		ConnectionListener.primaryPort = 2040;
		ConnectionListener.secondaryPort = 2041;
		NetworkSession.defaultProxyPort = 1080;
		// Switches the proxy off so later tests open no socket through proxy.example.
		NetworkSession.setProxy(false, "", 0, false, "", "");
		Messages.setLanguage(RaceClient.language);
		// Undoes the Nimbus look-and-feel that aLookAndFeelIsAppliedAtOnce installs.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	public void okKeepsTheOptionsAndCancelDropsThem()
	{
		// Each starting value is the opposite of what the dialog is set to below, so every
		// assertion after onOk proves the field was written and not merely left alone.
		client.confirmGearWithSpace = false;
		client.carCardUnderMouse = true;
		client.followCar = true;
		client.toolbarEnabled = true;
		client.infoUnderMouse = true;
		OptionsDialog options = new OptionsDialog(client);
		options.spaceToValidateCheck.setSelected(true);
		options.fdcUnderMouseCheck.setSelected(false);
		options.centerOnCarCheck.setSelected(false);
		options.midPiconCheck.setSelected(false);
		// The assertions show that selecting leftTopButton turns infoUnderMouse off;
		// undermouseButton is the other choice tried later.
		options.leftTopButton.setSelected(true);
		options.gamePortField.setValue(2050);
		options.chatPortField.setValue(2051);
		options.useProxyCheck.setSelected(true);
		options.proxyHostField.setText("proxy.example");
		options.proxyPortField.setValue(1090);
		options.useProxyIdentCheck.setSelected(true);
		options.proxyLoginField.setText("bob");
		options.proxyPassField.setText("pw");
		options.onOk();

		assertTrue(client.confirmGearWithSpace);
		assertFalse(client.carCardUnderMouse);
		assertFalse(client.followCar);
		assertFalse(client.toolbarEnabled);
		assertFalse(client.infoUnderMouse);
		assertEquals(2050, ConnectionListener.primaryPort);
		assertEquals(2051, ConnectionListener.secondaryPort);
		assertTrue(client.useProxy);
		assertTrue(client.proxyAuth);
		assertEquals("bob", client.proxyUser);
		assertEquals("pw", client.proxyPassword);
		// The proxy is applied through the JVM-wide SOCKS system properties, with the port stored
		// as a string.
		assertEquals("proxy.example", System.getProperty("socksProxyHost"));
		assertEquals("1090", System.getProperty("socksProxyPort"));
		// The login is read back the way Java's SOCKS client asks for it, through the default
		// Authenticator.
		assertEquals("bob", proxyLogin().getUserName());
		assertEquals("pw", new String(proxyLogin().getPassword()));

		// A fresh dialog takes its control states from the client, so these checks show the OK
		// above was kept.
		options = new OptionsDialog(client);
		assertTrue(options.spaceToValidateCheck.isSelected());
		assertTrue(options.leftTopButton.isSelected());
		options.spaceToValidateCheck.setSelected(false);
		options.undermouseButton.setSelected(true);
		options.useProxyCheck.setSelected(false);
		options.gamePortField.setValue(3000);
		// After onCancel none of the four changes reaches the client or the port.
		options.onCancel();

		assertTrue(client.confirmGearWithSpace);
		assertFalse(client.infoUnderMouse);
		assertTrue(client.useProxy);
		assertEquals(2050, ConnectionListener.primaryPort);

		// Identification off: the proxy stays, the typed user and password are not handed on.
		options = new OptionsDialog(client);
		options.useProxyIdentCheck.setSelected(false);
		options.onOk();
		assertEquals("proxy.example", System.getProperty("socksProxyHost"));
		assertNull(proxyLogin());

		// Proxy off: Java's own property goes, or every later socket would still try the proxy.
		options = new OptionsDialog(client);
		// Identification goes back on first, so the null below shows the login dropped by turning
		// the proxy off and not left over from the previous step.
		options.useProxyIdentCheck.setSelected(true);
		options.onOk();
		options = new OptionsDialog(client);
		options.useProxyCheck.setSelected(false);
		options.onOk();
		assertNull(System.getProperty("socksProxyHost"));
		assertNull(proxyLogin());
	}

	/** What Java's SOCKS client would hand the proxy of these tests, or null for nothing. */
	static PasswordAuthentication proxyLogin()
	{
		// Host and port match what the OK case typed; null means no default Authenticator
		// answered.
		return Authenticator.requestPasswordAuthentication("proxy.example", null, 1090, "SOCKS5", "SOCKS authentication", null);
	}

	@Test
	public void theSoundOptionSilencesTheGame()
	{
		OptionsDialog options = new OptionsDialog(client);
		options.playSoundCheck.setSelected(false);
		options.onOk();
		// Cleared first so the null shows playSound loaded nothing while sound is off; with sound
		// back on the same call fills it.
		GameResources.diceRollSound = null;
		GameResources.playSound(GameResources.DICEROLL_SND);
		assertNull(GameResources.diceRollSound);

		options = new OptionsDialog(client);
		options.playSoundCheck.setSelected(true);
		options.onOk();
		GameResources.playSound(GameResources.DICEROLL_SND);
		assertNotNull(GameResources.diceRollSound);
	}

	@Test
	public void aLookAndFeelIsAppliedAtOnce() throws Exception
	{
		UIManager.setLookAndFeel(new NimbusLookAndFeel());
		OptionsDialog options = new OptionsDialog(client);
		// No onOk: the click alone must switch UIManager and the static name.
		options.metalButton.doClick();
		assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
		assertEquals(OptionsDialog.metalClassName, RaceClient.lookAndFeel);
	}

	@Test
	public void aLanguageChosenInTheOptionsIsNoticedAndNamesTheMenusAfterARestart() throws Exception
	{
		String language = RaceClient.language;
		final OptionsDialog options = new OptionsDialog(client);
		try
		{
			// Queued rather than run with invokeAndWait, since the selection raises a notice and
			// the test thread must stay free to find it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					options.languageCombo.setSelectedItem("English");
				}
			});
			final JOptionPane notice = notice();
			assertEquals("Restart needed", ((JDialog)SwingUtilities.getWindowAncestor(notice)).getTitle());
			assertEquals("The new language will be used the next time the game starts.", notice.getMessage());
			// Answering the notice on the event thread lets the queued selection finish before the
			// restart below.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					notice.setValue(JOptionPane.OK_OPTION);
				}
			});

			// A second client stands for the restart; its menus must now carry the English labels.
			RaceClient restarted = new RaceClient("test");
			try
			{
				assertEquals("Game", restarted.getMenuBar().getMenu(0).getLabel());
				assertEquals("Quit", restarted.getMenuBar().getMenu(0).getItem(6).getLabel());
			}
			finally
			{
				restarted.dispose();
			}
		}
		finally
		{
			// Restored here and not in stop, since only this test changes the language the client
			// starts with.
			RaceClient.language = language;
		}
	}

	private static JOptionPane notice() throws InterruptedException
	{
		// Polls every 50 ms for up to 10 seconds, returning the first showing JDialog whose
		// content pane starts with a JOptionPane.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
					return (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			Thread.sleep(50);
		}
		throw new AssertionError("no notice shown");
	}
}
