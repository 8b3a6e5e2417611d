import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene's collision rectangles, in map coordinates. loadScene fills it from the map's block
 * areas.
 */
public final class CollisionMap {
	private static Vector rects = new Vector();

	public static void clear() {
		rects.removeAllElements();
	}

	public static void add(final Rect r) {
		rects.addElement(r);
	}

	/**
	 * A null rectangle, as from a role without a hit box, collides with nothing.
	 */
	public static boolean collides(final Rect r) {
		for (int i = 0; i < rects.size(); i++) {
			if (TextUtil.intersects((Rect) rects.elementAt(i), r)) {
				return true;
			}
		}
		return false;
	}

	public static void paint(final Graphics g) {
		g.setColor(0xff0000);
		for (int i = 0; i < rects.size(); i++) {
			final Rect r = (Rect) rects.elementAt(i);
			g.drawRect(r.x, r.y, r.width, r.height);
		}
	}
}
