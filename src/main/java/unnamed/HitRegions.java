package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/*
 * Collection of pointer hit regions.
 *
 * This singleton class is responsible for managing hit regions
 * and retrieving hit regions as per current pointer position.
 */
public class HitRegions {

	/** Returns singleton instance of this collection */
	public static HitRegions getInstance() {
		if (instance == null)
			instance = new HitRegions();

		return instance;
	}

	/** Creates a hit regions collection */
	private HitRegions() {
		regions = new Hashtable(6);
	}

	/** Clears regions collection */
	public void clear() {
		regions.clear();
	}

	/** Adds a rectangle hit region to the collection
	 * 
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param width width
	 * @param height height
	 * @param anchor anchor as in javax.microedition.lcdui.Graphics
	 * @param key key code
	 */
	public void addRegion(int x, int y, int width, int height, int anchor,
			short key) {

		// don't allow to add regions when disabled
		if (!enabled)
			return;

		// honor the specified anchor point
		if (Utils.hasFlag(anchor, Graphics.RIGHT)) {
			x -= width;
		} else if (Utils.hasFlag(anchor, Graphics.HCENTER)) {
			// HCENTER rounds the half width up: a width of 7 moves x left by 4, so the region
			// spans x-4 to x+2.
			x -= width / 2 + width % 2;
		}
		if (Utils.hasFlag(anchor, Graphics.BOTTOM)) {
			y -= height;
		} else if (Utils.hasFlag(anchor, Graphics.VCENTER)) {
			y -= height / 2 + height % 2;
		}

		// enlarge the actual rectangle to allow
		// for small precision errors
		--x;
		width += 2;

		--y;
		// The top edge moves up by 1 and the height grows by 2, so the bottom edge also extends by
		// 1.
		height += 2;

		// create region
		String id = String.valueOf(key);
		// Regions are keyed by key code, so adding the same key again replaces the earlier
		// rectangle.
		HitRegion region = new HitRegion(x, y, width, height, key);

		// add to collection
		regions.put(id, region);
	}

	/** Returns the key code of the region containing specified point
	 * 
	 * @param x x coordinate to query
	 * @param y y coordinate to query
	 * @return key code >= 0 if found, otherwise -1
	 */
	public short keyAt(int x, int y) {
		// enumerate regions
		Enumeration e = regions.elements();
		// Hashtable order is unspecified, so where regions overlap it is not defined which key is
		// returned.
		while (e.hasMoreElements()) {
			HitRegion r = (HitRegion) e.nextElement();

			// return key if the region contains queried pixel
			if (r.contains(x, y))
				return HitRegion.getKey(r);
		}

		// No region contains the point.
		return -1;
	}

	// HitRegions instance
	private static HitRegions instance;

	// Hit regions collection
	private Hashtable regions;

	// Determines whether regions collection is allowed to be changed
	private boolean enabled = true;
}
