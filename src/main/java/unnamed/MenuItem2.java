package unnamed;

import javax.swing.ImageIcon;

/**
 * Plain holder for one menu or toolbar entry. order is the sort key and comes from the toolbar
 * order argument.
 */
public final class MenuItem2
{
    public ImageIcon normalIcon;
    public ImageIcon hoverIcon;
    public ImageIcon disabledIcon;

    // ordre, pour trier
    public Integer order;
    // nom
    public String name;
    // texte
    public String text;
    public String tooltip;
    public String command;
    public String shortcut;

    public MenuItem2(String newName, String newText, String newTooltip, String newCommand, String newShortcut,
                     ImageIcon normalIcon, ImageIcon hoverIcon, ImageIcon disabledIcon,
                     ImageIcon icon, Integer newToolbarOrder)
    {
        name = newName;
        text = newText;
        tooltip = newTooltip;
        command = newCommand;
        shortcut = newShortcut;

        this.normalIcon = normalIcon;
        this.hoverIcon = hoverIcon;
        this.disabledIcon = disabledIcon;

        order = newToolbarOrder;
    }
}
