package unnamed;

import java.io.File;

/**
 * Message text with its arguments. Only the four-argument constructor sets title and file.
 * Otherwise title and file stay null.
 */
public final class FormattedMessage
{
    // le texte a afficher
    public String text;

    // parametres du message
    public Object[] arguments;

    // pour charger le fichier
    public String title;
    public File file = null;

    public FormattedMessage(String text, Object[] arguments)
    {
        this.text = text;
        this.arguments = arguments;
    }

    public FormattedMessage(String text, Object[] arguments, String title, File file)
    {
        this.text = text;
        this.arguments = arguments;
        this.title = title;
        this.file = file;
    }
} // class FormattedMessage
