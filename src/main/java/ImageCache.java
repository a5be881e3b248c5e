/*
 * Loads each PNG image once per key into a shared static Vector and wraps it with its size;
 * loadImage searches the cache linearly and reads the resource only on a miss. drawRegion skips
 * regions lying wholly off screen and adds draw counts and timings to static counters.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{

	public static long totalDrawMillis;

	public static long regionDrawMillis;

	public static int drawCount;

	public static Vector cache;

	public int width;

	public int height;

	public Image image;

	public String key;

	static
	{
		initCache();
	}

	private ImageCache(final String key, final int width, final int height, final Image image)
	{
		this.key = key;
		this.width = width;
		this.height = height;
		this.image = image;
	}

	private static void initCache()
	{
		cache = new Vector();
	}

	public static void clearCache()
	{
		cache.removeAllElements();
	}

	private static ImageCache findCached(final String key)
	{
		final Enumeration e = cache.elements();

		while (e.hasMoreElements())
		{
			final ImageCache c;

			// compareTo returns 0 only for equal strings; the first match wins, and loadImage adds
			// a key only after missing it here.
			if (((c = (ImageCache) e.nextElement()).key.compareTo(key)) == 0)
			{
				return c;
			}
		}

		return null;
	}

	public static ImageCache getImage(final String key)
	{
		return loadImage(key);
	}

	public static ImageCache loadImage(final String key)
	{
		ImageCache c;

		if ((c = findCached(key)) == null)
		{
			try
			{
				// Counts attempted loads, including ones that fail.
				GameCanvas2.loadProgress++;
				final Image li = Image.createImage(new StringBuffer().append(GameCanvas2.resourcePath(key)).append(".png").toString());
				c = new ImageCache(key, li.getWidth(), li.getHeight(), li);
				cache.addElement(c);
			}
			catch (final Exception e)
			{
			}
		}
		// If creating the image threw, c is still null: the caller gets null, nothing is cached,
		// and a later call for the same key tries again.
		return c;
	}

	public final void drawRegion(Graphics g, final int src_x, final int src_y, final int width, final int height, final int transform, int x, final int y, final int anchor)
	{
		// Counts every call, culled or drawn, while paintCount below counts only drawn regions.
		drawCount++;
		final long time1 = System.currentTimeMillis();
		final int tx = g.getTranslateX();
		final int ty = g.getTranslateY();

		// only draw regions that overlap the visible screen; x,y are moved by the translation
		if (x + width + tx < 0 || y + height + ty < 0 || y + ty > GameCanvas2.screenHeight || x + tx > GameCanvas2.screenWidth)
		{
		}
		else
		{
			final long time2 = System.currentTimeMillis();
			g.drawRegion(image, src_x, src_y, width, height, transform, x, y, anchor);
			MainCanvas.paintCount++;

			final long time3 = System.currentTimeMillis();

			// Both counters accumulate milliseconds, only for regions that were actually drawn.
			totalDrawMillis += time3 - time1;
			regionDrawMillis += time3 - time2;
		}
	}
}
