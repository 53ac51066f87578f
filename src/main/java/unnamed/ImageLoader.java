package unnamed;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

/*
 * Image Loader.
 */
public final class ImageLoader
{
	/*
	 * Load the image at as specified path.
	 * 
	 * @param path the path of the image file.
	 * @return the image, or null if the file does not exist.
	 */
	public static final Image loadImage(String path)
	{
		File f = new File(path);
		// Return null for a missing file instead of an empty image from ImageIcon.
		if (!f.exists())
		{
			return null;
		}
		return (new ImageIcon(path).getImage());
	}
	
}
