package unnamed;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

// en fait, ne rien ajouter ne sera pas plus couteux, mais au moins
// il ya maintenant un champ de description.
public final class NamedImageIcon extends ImageIcon
{
    public String description = null;

    /**
     * These constructors pass description to ImageIcon. The description field declared here stays
     * null.
     */
    public NamedImageIcon()
    {
        super();
    }

    public NamedImageIcon(String filename, String description)
    {
        super(filename, description);
    }

    public NamedImageIcon(Image image, String description)
    {
        super(image, description);
    }

    public NamedImageIcon(URL location, String description)
    {
        super(location, description);
    }
} // class NamedImageIcon
