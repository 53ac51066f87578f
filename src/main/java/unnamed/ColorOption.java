/*
 * Wraps a Color with a label, a tier and a contrast color made by inverting each channel, so
 * (210,0,0) gets (45,255,255); toString shows the label.
 */
package unnamed;

import java.awt.Color;

public final class ColorOption extends Color
{
	public String label;
	public int tier;
	public Color contrast = null;
	public ColorOption(RaceSettingsDialog parent, Color c, String label, int tier)
	{
		super(c.getRGB());
		this.label = label;
		this.tier = tier;
		int r = this.getRed();
		int g = this.getGreen();
		int b = this.getBlue();
		contrast = new Color(255 - r, 255 - g, 255 - b);
	}
	public final String toString()
	{
		return label;
	}
}
