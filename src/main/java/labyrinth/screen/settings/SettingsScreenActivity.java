/*
 * Shows the preferences from R.xml.settings, stored in the "LabyrinthSettings" file, and keeps the
 * 3D value read when the screen opened. On back, the AppConfig flags settingsRequested and
 * startGameOnResume carry the decision to the level screen.
 */
package labyrinth.screen.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import labyrinth.AppConfig;
import labyrinth.R;
import labyrinth.screen.level.LevelScreenActivity;

/**
 * 3D view, sound and vibration, kept in the "LabyrinthSettings" preferences. Leaving it after a
 * game asked for it and the 3D choice changed returns to the level screen, which starts the game
 * again in the chosen view.
 */
public class SettingsScreenActivity extends PreferenceActivity {

	/**
	 * The 3D setting as it was in onCreate, compared with the stored value when back is pressed.
	 */
	private boolean threeD;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("设置");
		// Must come before addPreferencesFromResource so the preferences read and write this file
		// rather than the default one.
		getPreferenceManager().setSharedPreferencesName("LabyrinthSettings");
		addPreferencesFromResource(R.xml.settings);
		threeD = threeD();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean restart = AppConfig.settingsRequested && threeD != threeD();
			// Cleared on every back press, whether or not a restart follows.
			AppConfig.settingsRequested = false;
			if (restart) {
				AppConfig.startGameOnResume = true;
				Intent backToSelect = new Intent();
				backToSelect.setClass(this, LevelScreenActivity.class);
				// CLEAR_TOP closes the activities above an existing level screen in the task
				// instead of stacking a new one.
				backToSelect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backToSelect);
				finish();
				// Returning true consumes the back key, so the default back handling does not run
				// as well.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean threeD() {
		// true when the key was never written.
		return getSharedPreferences("LabyrinthSettings", MODE_PRIVATE).getBoolean("threeD", true);
	}
}
