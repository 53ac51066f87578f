package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The circuit loader (CircuitGame.readLevelFile): the shipped circuit loads, a level file is
 * refused under another circuit's name (MD5 head and tail of the name) and when it is cut short,
 * and a refused file leaves the loaded circuit in place. A circuit that fails to load fails again
 * when asked for once more, and the circuit and car lists are empty without their folders.
 */
public class CircuitLoaderTest
{
	@BeforeClass
	public static void openWindow() throws Exception
	{
		RaceFixture.open();
	}

	@AfterClass
	public static void closeWindow()
	{
		RaceFixture.close();
	}

	@Test
	public void theLevelFileIsCheckedAgainstItsCircuitName() throws Exception
	{
		CircuitGame game = RaceFixture.game;
		File shipped = new File("Circuits/Anneau/Anneau.dat");
		assertTrue(game.readLevelFile(shipped.getPath(), "Anneau"));
		int nodes = game.nodes.size();
		assertTrue(nodes > 76 * 2);

		byte[] data = Files.readAllBytes(shipped.toPath());
		File copy = File.createTempFile("level", ".dat");
		copy.deleteOnExit();
		write(copy, data, data.length);
		assertFalse("copied under another name", game.readLevelFile(copy.getPath(), "Anneau2"));
		assertTrue("the same bytes under its own name", game.readLevelFile(copy.getPath(), "Anneau"));

		write(copy, data, data.length - 40);
		assertFalse("cut short", game.readLevelFile(copy.getPath(), "Anneau"));
		assertEquals("a refused file changes nothing", nodes, game.nodes.size());
	}

	@Test
	public void aCircuitThatFailedToLoadIsLoadedAgainWhenAskedFor() throws Exception
	{
		CircuitGame game = RaceFixture.game;
		// Each failure shows an error box; close it as the user's OK would.
		Thread ok = new Thread() {
			public void run() {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							w.dispose();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		ok.start();
		try {
			assertFalse(game.loadCircuit("Absent"));
			assertFalse("asked for again", game.loadCircuit("Absent"));
			assertTrue(game.loadCircuit("Anneau"));
			assertEquals("Anneau", game.circuitName);
		} finally {
			ok.interrupt();
		}
	}

	@Test
	public void withoutTheirFoldersTheCircuitAndCarListsAreEmpty() throws Exception
	{
		File empty = Files.createTempDirectory("nodata").toFile();
		File out = new File(empty, "out.txt");
		empty.deleteOnExit();
		out.deleteOnExit();
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Lists.class.getName())
				.directory(empty).redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(new String(Files.readAllBytes(out.toPath())), 0, child.waitFor());
		assertEquals("0 circuits, 0 cars", new String(Files.readAllBytes(out.toPath())));
	}

	/* Run in a working folder with no Circuits and no Cars. */
	public static class Lists
	{
		public static void main(String[] args)
		{
			System.out.print(GameResources.listCircuits().length + " circuits, "
					+ GameResources.loadCarIcons().size() + " cars");
		}
	}

	private static void write(File file, byte[] data, int length) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(data, 0, length);
		out.close();
	}
}
