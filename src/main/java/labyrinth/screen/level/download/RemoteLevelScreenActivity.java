/*
 * Reads the server's pack names in onCreate and shows them in a plain one-line list. A tap turns
 * the name into two server addresses and two file names, and the screen closes only when both
 * downloads report OK.
 */
package labyrinth.screen.level.download;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import labyrinth.AppConfig;

/**
 * Lists the level server's packs; a tap saves that pack's plist and zip in the files directory.
 */
public class RemoteLevelScreenActivity extends ListActivity {

	/**
	 * Backs the list adapter, so a tapped position is also an index into this list.
	 */
	private final List<String> packs = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("下载更多关卡");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(AppConfig.levelServer + "/packs").openStream(), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Blank lines are skipped, so they never become rows.
				if (line.length() > 0) {
					packs.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// Names read before the error stay in the list; the adapter below is set either way.
			setTitle("连接失败");
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, packs));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		String name = packs.get(position);
		// For "3_Mountains_1" this is levelServer + "/packs/3_Mountains_1", saved as
		// 3_Mountains_1.plist and 3_Mountains_1.zip.
		String address = AppConfig.levelServer + "/packs/" + name;
		// The && starts the zip download only after the plist succeeded; if the plist arrives and
		// the zip fails, the plist stays saved.
		if (DownloadHelper.downloadPlist(this, address + ".plist", name + ".plist") == DownloadHelper.OK
				&& DownloadHelper.downloadZip(this, address + ".zip", name + ".zip") == DownloadHelper.OK) {
			// The level screen lists the new pack when it resumes.
			finish();
		} else {
			setTitle("连接失败");
		}
	}
}
