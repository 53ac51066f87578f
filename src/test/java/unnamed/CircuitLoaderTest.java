package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
		final CircuitGame game = RaceFixture.game;
		final boolean[] loaded = new boolean[3];
		// On the event thread, so each failure's error box waits there for the OK below.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loaded[0] = game.loadCircuit("Absent");
				loaded[1] = game.loadCircuit("Absent");
				loaded[2] = game.loadCircuit("Anneau");
			}
		});
		answerOk();
		answerOk();
		RaceFixture.onEdt(new Runnable() { public void run() {} });
		assertFalse(loaded[0]);
		assertFalse("asked for again", loaded[1]);
		assertTrue(loaded[2]);
		assertEquals("Anneau", game.circuitName);
	}

	private static void answerOk() throws Exception
	{
		final JDialog box = RaceFixture.shown(JDialog.class);
		RaceFixture.onEdt(new Runnable() { public void run() {
			((JOptionPane)box.getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION); } });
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
