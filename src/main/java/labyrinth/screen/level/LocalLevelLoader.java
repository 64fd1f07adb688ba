/*
 * Builds the level screen's pack list from the app's files directory. A flag in the
 * "LabyrinthLevelpacks" preferences makes the bundled copy happen once. Each file is handed to
 * loadPack together with one shared XML parser and one preference editor. The resulting packs
 * reach the screen's adapter in a single batch on the UI thread.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import labyrinth.LevelSource;
import labyrinth.screen.level.download.RemoteLevelSource;

/**
 * Loads the packs in the files directory, copying the bundled ones there on the first start, and
 * hands them to the level screen's list.
 */
public final class LocalLevelLoader extends LevelPackLoader {

	// Constructor
	public LocalLevelLoader(LevelScreenActivity activity) {
		setActivity(activity);
	}

	// Public methods
	public final void reload() {
		final LevelScreenActivity screen = activity;
		SharedPreferences prefs = screen.getSharedPreferences("LabyrinthLevelpacks",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The flag goes through the shared editor, so the single commit after the loop saves it
		// together with anything loadPack wrote.
		if (!prefs.getBoolean("assetsCopied", false)) {
			copyAllAssets();
			editor.putBoolean("assetsCopied", true);
		}

		final List<LevelPack> packs = new ArrayList<LevelPack>();
		// list() gives null when the directory cannot be read; then no pack is added, but the
		// editor is still committed and the progress indicator still hidden.
		String[] names = screen.getFilesDir().list();
		if (names != null) {
			// Sorting by file name fixes the row order, so a pack file named 3_Extra_1 comes after
			// 2_Holes_1.
			Arrays.sort(names);
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				for (String name : names) {
					LevelPack pack = loadPack(new File(screen.getFilesDir(), name), prefs,
							editor, builder);
					if (pack != null) {
						packs.add(pack);
					}
				}
			} catch (ParserConfigurationException e) {
			}
		}
		editor.commit();

		// The packs are gathered first and handed over in one Runnable, so the adapter is changed
		// only on the UI thread and notified once.
		screen.runOnUiThread(new Runnable() {
			public void run() {
				for (LevelPack pack : packs) {
					screen.getAdapter().addPack(pack);
				}
				screen.getAdapter().notifyDataSetChanged();
				screen.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	/**
	 * Each call makes a new RemoteLevelSource, which reads or creates the stored player ID.
	 */
	public final LevelSource createSource() {
		return new RemoteLevelSource(activity);
	}
}
