/*
 * A base class for loaders that turn level pack files into LevelPack entries. loadPack accepts
 * only .plist files and reads the pack id, name and author from a preferences cache; when any of
 * them is empty, it parses the plist's first dict instead. It then reads the level count and the
 * completed and current counters under keys prefixed by the pack id, or sets them up if they are
 * absent. The level count is the entry count of the matching zip in the app's files directory, and
 * the bundled assets are copied there first when that zip is missing. loadPack only stages values
 * in the editor it is given, so the caller must commit them, and setActivity must run before any
 * asset or file access.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import labyrinth.LevelSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class LevelPackLoader {

	// Constants
	private String countKey = "numberoflevels";
	private String completedKey = "completed";
	private String currentKey = "current";

	// Variables
	protected LevelScreenActivity activity;
	private String plistSuffix = ".plist";
	private String zipSuffix = ".zip";
	private ZipFile zipFile;

	// Protected methods
	protected final LevelPack loadPack(File file, SharedPreferences prefs,
			SharedPreferences.Editor editor, DocumentBuilder builder) {
		LevelPack levelPack = null;

		// Non-plist files yield null, so callers must skip null results.
		if (!file.getName().endsWith(plistSuffix)) {
			return levelPack;
		}

		// Read, parse XML plist file
		String pack_id = prefs.getString(file.getName() + "id", "");
		String pack_name = prefs.getString(file.getName() + "name", "");
		String pack_author = prefs.getString(file.getName() + "author", "");

		// The plist is parsed when any cached field is empty; a pack whose plist leaves a field
		// empty is parsed again on every load.
		if (pack_id.compareTo("") == 0 || pack_name.compareTo("") == 0
				|| pack_author.compareTo("") == 0) {
			try {
				Document document = null;
				try {
					document = builder.parse(file);
				} catch (IOException e) {
					// An unreadable file yields null and stages nothing.
					return levelPack;
				}
				// Walks the first dict. Each key sets which field, if any, the string element after
				// it is appended to.
				NodeList root = document.getElementsByTagName("dict").item(0)
						.getChildNodes();
				// Field codes: 0 ignores the string, 1 is author, 2 is name and 3 is id. Each key
				// resets the code to 0 first, so a string after an unknown key is dropped.
				int type = 0;
				pack_id = "";
				pack_name = "";
				pack_author = "";

				for (int i = 0; i < root.getLength(); i++) {
					Node node = root.item(i);
					if (node.getNodeName().equalsIgnoreCase("key")) {
						type = 0;
						NodeList keyNodes = node.getChildNodes();
						for (int n = 0; n < keyNodes.getLength(); n++) {
							node = keyNodes.item(n);
							if (node.getNodeValue() != null) {
								// Both spellings "autor" and "author" select the author field, and
								// case is ignored.
								if (node.getNodeValue().equalsIgnoreCase(
										"autor")
										|| node.getNodeValue()
												.equalsIgnoreCase("author")) {
									type = 1;
								}
								if (node.getNodeValue().equalsIgnoreCase("id")) {
									type = 3;
								}
								if (node.getNodeValue()
										.equalsIgnoreCase("name")) {
									type = 2;
								}
							}
						}
					}
					if (node.getNodeName().equalsIgnoreCase("string")) {
						NodeList stringNode = node.getChildNodes();
						for (int n = 0; n < stringNode.getLength(); n++) {
							if (type == 1) {
								// All text children are concatenated, so a string split across
								// several text nodes is read in full.
								pack_author += stringNode.item(n).getNodeValue();
							}
							if (type == 2) {
								pack_name += stringNode.item(n).getNodeValue();
							}
							if (type == 3) {
								pack_id += stringNode.item(n).getNodeValue();
							}
						}
					}
				}

				// The values are staged even when a field is still empty.
				editor.putString(file.getName() + "id", pack_id);
				editor.putString(file.getName() + "author", pack_author);
				editor.putString(file.getName() + "name", pack_name);
			} catch (SAXException e) {
				// Malformed XML yields null.
				return levelPack;
			}
		}

		// Count levels in pack
		String zipFileName = file.getName().replaceAll(plistSuffix, zipSuffix);
		// -1 marks a missing entry. The count is computed once per pack id and then served from
		// the cache, so a later change to the zip is not reflected.
		int numberOfLevels = prefs.getInt(pack_id + countKey, -1);
		if (numberOfLevels == -1) {
			numberOfLevels = countLevels(zipFileName);
			editor.putInt(pack_id + countKey, numberOfLevels);
		}
		// Get completed and current level
		int completed = prefs.getInt(pack_id + completedKey, -1);
		// Missing progress counters start at 0 and are staged, so later loads find them.
		if (completed == -1) {
			completed = 0;
			editor.putInt(pack_id + completedKey, completed);
		}

		int current = prefs.getInt(pack_id + currentKey, -1);
		if (current == -1) {
			current = 0;
			editor.putInt(pack_id + currentKey, current);
		}

		levelPack = new LevelPack(pack_id, pack_name, pack_author,
				numberOfLevels, completed, current, zipFileName);
		return levelPack;
	}

	// Public methods
	public abstract void reload();

	public final void setActivity(LevelScreenActivity activity) {
		this.activity = activity;
	}

	public abstract LevelSource createSource();

	/*
	 * Copies all zip and plist files from the assets folder to the users
	 * internal data folder.
	 */
	protected final void copyAllAssets() {
		String[] zips = null;
		try {
			zips = activity.getAssets().list("levels");
		} catch (IOException e) {

		}
		System.out.println("Copy all files");
		// Files are copied in 50-byte chunks, and the same buffer is reused for every file.
		byte[] buffer = new byte[50];
		for (int x = 0; x < zips.length; x++) {
			// Bundled zips carry the .zi_ suffix and are renamed to .zip when copied; files with
			// any other suffix are skipped.
			if (zips[x].endsWith(".zi_") || zips[x].endsWith(plistSuffix)) {
				copyAsset(zips[x], buffer);
			}
		}
	}

	// Private methods
	private void copyAsset(String filename, byte[] buffer) {
		// All errors during a copy are ignored; a failed copy shows up later only as an absent or
		// unreadable target file.
		try {
			DataInputStream in = new DataInputStream(activity.getAssets().open(
					"levels/" + filename));
			BufferedInputStream bis = new BufferedInputStream(in, 50);

			String targetFilename = filename;
			// For example, "pack.zi_" is written as "pack.zip".
			if (targetFilename.contains(".zi_"))
				targetFilename = filename.replace(".zi_", zipSuffix);
			// A private file in the app's files directory, replacing any existing one.
			FileOutputStream out = activity.openFileOutput(targetFilename,
					Context.MODE_PRIVATE);
			BufferedOutputStream bos = new BufferedOutputStream(out, 50);

			int count = 0;
			while (count != -1) {
				count = bis.read(buffer);
				if (count != -1) {
					bos.write(buffer, 0, count);
				}
			}

			bis.close();
			bos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	private int countLevels(String fileName) {
		// Get and parse zip
		File zip = activity.getFileStreamPath(fileName);
		byte[] buffer = new byte[50];

		// When the zip is not yet in the files directory, the bundled .zi_ and .plist for it are
		// copied in first.
		if (!zip.isFile()) {
			// Try to copy
			copyAsset(fileName.replace(zipSuffix, ".zi_"), buffer);
			// This also rewrites the pack's plist in the files directory.
			copyAsset(fileName.replaceAll(zipSuffix, plistSuffix), buffer);
		}

		int count = 0;
		try {
			// Only the entry count is needed, so the zip is closed right after size is read.
			zipFile = new ZipFile(zip);
			count = zipFile.size();
			zipFile.close();
		} catch (ZipException e) {
		} catch (IOException e) {
		}

		// The count is the number of zip entries, directories included, or 0 when the zip does
		// not open.
		return count;
	}
}
