/*
 * Decodes drawable resource ids into bitmaps using resources stored by init, so init must run
 * before load.
 */
package labyrinth.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources into bitmaps.
 */
public final class ImageLoader {

	// Variables
	private static Resources resources;

	// Public methods
	public static void init(Context context) {
		resources = context.getResources();
	}

	public static Bitmap load(int id) {
		return BitmapFactory.decodeResource(resources, id);
	}
}
