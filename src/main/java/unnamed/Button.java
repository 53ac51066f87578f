/*
 * Draws one clickable button with AWT: either a rounded, filled panel with a text label, or a
 * rectangle showing an image. The caller sets selected and highlighted and then calls draw, which
 * paints the fill, the frame, the image and the label in that order. The caller uses contains on
 * the same shape to test clicks.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * This class is to push images or typed letter into a rounded button.
 */
public final class Button
{
	/** Image and position of button. */
	private Image image = null;
	/**
	 * Top-left corner of the button, which is also where an image is drawn.
	 */
	private int left = 0, top = 0;
	private int textX = 0;
	private int textY = 0;
	private Dimension size = null;

	/** Button properties. */
	private Shape bounds = null;

	public boolean selected = false;
	public boolean highlighted = false;// framed

	private String label = null;
	private Font labelFont = null;
	public BasicStroke stroke = new BasicStroke(1);
	/** Fill colors and the color for the label to draw. */
	private Color selectedFillColor = new Color(220, 220, 220, 220);
	private Color idleFillColor = new Color(160, 160, 160, 220);
	private Color labelColor = Color.black;

	/** Round panel button. */
	public Button(String label, int newLeft, int newTop, Dimension newSize, Color newLabelColor)
	{
		this.label = label;
		this.left = newLeft;
		this.top = newTop;
		this.size = newSize;
		// Corners are rounded with 10 by 10 pixel arcs. contains tests this shape, so a click in a
		// cut-off corner misses the button.
		this.bounds = new RoundRectangle2D.Double(this.left, this.top, this.size.width, this.size.height, 10, 10);
		this.labelFont = new Font("sansserif", Font.BOLD, 12);
		// Allows about 6 pixels per character. For example, width 100 and label "OK" give 0.5 ×
		// (100 − 12) = 44, so the text starts 44 px from the left edge.
		float xVar = .5f * (this.size.width - this.label.length() * 6.f); // roughly centers the label.
		this.textX = this.left + (int) xVar;
		// The baseline sits 6 px below the vertical middle, so the 12-point text lands roughly
		// across the middle.
		this.textY = this.top + (int) (this.size.height * .5) + 6;
		this.labelColor = newLabelColor;
		this.stroke = new BasicStroke(2);
	}

	/**
	 * Rectangular plain button.
	 */
	public Button(Image image, int left, int top, Dimension size)
	{
		this.image = image;
		this.left = left;
		this.top = top;
		this.size = size;
		// Image buttons keep the default stroke width of 1 and have no label, so draw paints only
		// the fill, the frame and the image.
		this.bounds = new Rectangle(this.left, this.top, this.size.width, this.size.height);
	}

	public final boolean contains(int xPosition, int yPosition)
	{
		return this.bounds.contains(xPosition, yPosition);
	}

	public final void draw(Graphics screenGraphics, Component sourceComponent)
	{
		if (this.selected)
		{
			screenGraphics.setColor(selectedFillColor);
		}
		else
		{
			screenGraphics.setColor(idleFillColor);
		}
		((Graphics2D) screenGraphics).setStroke(stroke);
		((Graphics2D) screenGraphics).fill(this.bounds); // filling the round area.
		if (this.highlighted)
		{
			screenGraphics.setColor(Color.orange);
		}
		else
		{
			screenGraphics.setColor(Color.black);
		}
		((Graphics2D) screenGraphics).draw(this.bounds); // draw the line of the
		// button : the frame.
		if (this.image != null)
		{
			// Drawn after the frame, so an opaque image hides the frame wherever the two overlap.
			screenGraphics.drawImage(this.image, this.left, this.top, sourceComponent);
		}
		if (this.label != null)
		{
			screenGraphics.setFont(this.labelFont);
			screenGraphics.setColor(this.labelColor);
			screenGraphics.drawString(this.label, this.textX, this.textY);
		}
	}
}
