/*
 * Rectangular screen area that owns a list of Bone children: contains and intersects test only the
 * area's own bounds, and childAt then picks the child under a point.
 */
package unnamed;

import java.awt.Rectangle;
import java.util.Vector;

public final class ClickZone
{
	public Rectangle bounds = null;
	public Vector children = null;

	public ClickZone(int x, int y, int w, int h)
	{
		this.children = new Vector();

		this.bounds = new Rectangle(x, y, w, h);
	}

	public final void addChild(Bone child)
	{
		this.children.addElement(child);
	}

	public final boolean contains(int x, int y)
	{
		return (this.bounds.contains(x, y));
	}

	public final boolean intersects(Rectangle r)
	{
		return (this.bounds.intersects(r));
	}

	public final Bone childAt(int xPos, int yPos)
	{
		// Scans in insertion order, so the first added of overlapping children wins; returns null
		// when the list is empty or no child matches.
		for (int i = 0; i < this.children.size(); i++)
		{
			Bone child = (Bone) this.children.elementAt(i);
			if (child.contains(xPos, yPos))
				return child;
		}

		return null;
	}
}
