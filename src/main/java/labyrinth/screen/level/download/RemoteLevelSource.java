/*
 * Ties a random player ID to the server's custom-level addresses and parses saved pack plists. The
 * constructor settles the ID once. checkStatus, getPlistUrl and getZipUrl all build their
 * addresses from that ID. readPlist turns a saved plist into a LevelPack.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import labyrinth.AppConfig;
import labyrinth.LevelSource;
import labyrinth.screen.level.LevelPack;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The player's custom levels on the level server, found by the player's ID. The ID is made on
 * the first use and kept in the settings.
 */
public final class RemoteLevelSource implements LevelSource {

	// Variables
	private final String id;

	// Constructor
	public RemoteLevelSource(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("LabyrinthSettings",
				Context.MODE_PRIVATE);
		String stored = prefs.getString("playerId", null);
		if (stored == null) {
			// 100000 plus a value from 0 to 899999 gives an ID from 100000 to 999999, always six
			// digits.
			stored = String.valueOf(100000 + new Random().nextInt(900000));
			// Committed at once, so every later RemoteLevelSource, in this run or a later one,
			// reads the same ID.
			prefs.edit().putString("playerId", stored).commit();
		}
		id = stored;
	}

	// Public methods
	public final String getId() {
		return id;
	}

	/** DownloadHelper.OK when the server has levels for this ID. */
	public final int checkStatus() {
		// Only the status code matters here: context and file name are both null, so nothing is
		// saved, and the result is OK, NOT_FOUND or FAILED.
		return DownloadHelper.download(null, AppConfig.levelServer + "/status/" + id, null);
	}

	public final String getPlistUrl() {
		// With ID 123456 this is levelServer + "/custom/123456.plist"; getZipUrl differs only in
		// the ending.
		return AppConfig.levelServer + "/custom/" + id + ".plist";
	}

	public final String getZipUrl() {
		return AppConfig.levelServer + "/custom/" + id + ".zip";
	}

	/**
	 * Reads a pack plist's id, name and author; the pack's zip is named after the plist. Counts
	 * and progress are left to the loader.
	 */
	public static LevelPack readPlist(String path) {
		Map<String, String> values = new HashMap<String, String>();
		try {
			// Only the first dict element's direct children are read; with no dict, item(0) is
			// null, and the catch below leaves every value unset.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(path)).getElementsByTagName("dict").item(0)
					.getChildNodes();
			String key = null;
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Whitespace text between elements and empty elements have no child and are
				// skipped.
				if (node.getFirstChild() == null) {
					continue;
				}
				if (node.getNodeName().equalsIgnoreCase("key")) {
					// Keys are lower-cased, so "ID" and "id" both fill "id". A string value goes
					// under the last key seen, and other value elements, such as integer, are
					// ignored.
					key = node.getFirstChild().getNodeValue().toLowerCase();
				} else if (node.getNodeName().equalsIgnoreCase("string")) {
					values.put(key, node.getFirstChild().getNodeValue());
				}
			}
		} catch (Exception e) {
		}
		// A key spelled "autor" wins over "author" when both exist; fields never found stay null.
		String author = values.containsKey("autor") ? values.get("autor") : values.get("author");
		// For a path ending in 2_Holes_1.plist, the zip name is 2_Holes_1.zip.
		return new LevelPack(values.get("id"), values.get("name"), author, 0, 0, 0,
				new File(path).getName().replace(".plist", ".zip"));
	}
}
