/*
 * Draws a status badge: a filled, outlined rectangle with an optional image at its left edge and a
 * text label to the right of it. The constructor and setPosition fix the top-left corner and
 * precompute where the text baseline starts. paint then resizes the rectangle to fit the current
 * text before filling and outlining it. It also caches the font metrics from the first Graphics it
 * is given.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public final class InfoBadge {

	private int x = 0;
	private int y = 0;

	private int textX = 0;
	private int textY = 0;

	public Dimension size = null;
	private Rectangle cr = null;

	/**
	 * Light grey with alpha 220, so what lies under the badge shows through slightly.
	 */
	private Color c = new Color(160, 160, 160, 220);

	private Font font = new Font("sansserif", Font.PLAIN, 10);
	private FontMetrics metrics = null;

	public InfoBadge(Graphics g0, int xk, int yk, Dimension imageSize) {

		x = xk;
		y = yk;

		size = imageSize;

		// The text starts 5 pixels past a square image area whose side is size.height. For
		// example, x=10 and height 16 give textX=31 and textY=y+12.
		textX = (x + size.height) + 5;
		textY = y + ((int)(size.height * 0.5)) + 4;

		cr = new Rectangle(x, y, size.width, size.height);
	}

	public final void setPosition(int xk, int yk) {

		x = xk;
		y = yk;

		textX = (x + size.height) + 5;
		textY = y + ((int)(size.height * 0.5)) + 4;

		cr.setLocation(x, y);
	}

	public final void paint(Graphics g, Image image, String text, Component observer) {

		if (metrics == null)
		{
			metrics = g.getFontMetrics(font);
		}

		int textWidth = metrics.stringWidth(text);

		// Width is the image square plus the text plus 10, so with height 16 and text width 40 the
		// badge is 66 pixels wide.
		cr.setSize((size.height + textWidth) + 10, size.height);

		g.setColor(c);

		((Graphics2D) g).setStroke(ScaledCanvas.mediumStroke);
		((Graphics2D) g).fill(cr);

		g.setColor(Color.black);

		((Graphics2D) g).draw(cr);

		if (image != null)
		{
			g.drawImage(image, x + 2, y + 1, observer);
		}

		if (text.length() > 0)
		{
			g.setFont(font);

			g.setColor(Color.black);
			g.drawString(text, textX, textY);
		}
	}
}
