/*
 * Wraps a single HTTP GET in three result codes for the download screens and the custom-level
 * source. The plist and zip entry points both go through download. storePackInfo refreshes the
 * cached preferences of a pack whose files were just replaced.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import labyrinth.screen.level.LevelPack;

/**
 * Fetches files from the level server into the files directory.
 */
public final class DownloadHelper {

	// Constants
	public static final int OK = 0;
	/**
	 * Kept apart from FAILED so a caller can tell a missing file (HTTP 404) from any other status
	 * or a network error.
	 */
	public static final int NOT_FOUND = 1;
	public static final int FAILED = 2;

	// Public methods
	public static int downloadPlist(Context context, String url, String fileName) {
		return download(context, url, fileName);
	}

	public static int downloadZip(Context context, String url, String fileName) {
		return download(context, url, fileName);
	}

	/**
	 * Caches the downloaded pack's id, name and author under its plist's name, as LevelPackLoader
	 * does, and drops its level count so that the loader counts the new zip.
	 */
	public static void storePackInfo(LevelPack pack, SharedPreferences prefs) {
		// replace swaps every ".zip" in the name; for "123456.zip" the keys become
		// "123456.plistid", "123456.plistname" and "123456.plistauthor".
		String plist = pack.getZipFileName().replace(".zip", ".plist");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(plist + "id", pack.getId());
		editor.putString(plist + "name", pack.getName());
		editor.putString(plist + "author", pack.getAuthor());
		// With the id "custom", the removed key is "customnumberoflevels".
		editor.remove(pack.getId() + "numberoflevels");
		editor.commit();
	}

	/** GETs the address and saves the answer as fileName, unless that is null. */
	static int download(Context context, String url, String fileName) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// getResponseCode sends the request; a refused connection or an unreachable host
				// throws IOException and ends as FAILED.
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					return NOT_FOUND;
				}
				// Any status other than 200, such as 500, counts as FAILED.
				if (code != HttpURLConnection.HTTP_OK) {
					return FAILED;
				}
				// With a null fileName only the status is checked and the body is never read; the
				// context is then unused, so it may be null too.
				if (fileName != null) {
					InputStream in = connection.getInputStream();
					// MODE_PRIVATE replaces an existing file of that name, so a second download
					// overwrites the first one.
					OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					byte[] buffer = new byte[4096];
					// read may return fewer than 4096 bytes, so only count bytes are written each
					// time; a 10000-byte body is written as 4096, 4096 and 1808.
					for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
				return OK;
			} finally {
				// Runs on every return once the connection is open, including NOT_FOUND and
				// FAILED.
				connection.disconnect();
			}
		} catch (IOException e) {
			return FAILED;
		}
	}
}
