package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The circuit loader (CircuitGame.readLevelFile): the shipped circuit loads, a level file is
 * refused under another circuit's name (MD5 head and tail of the name) and when it is cut short,
 * and a refused file leaves the loaded circuit in place.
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

	private static void write(File file, byte[] data, int length) throws Exception
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(data, 0, length);
		out.close();
	}
}
