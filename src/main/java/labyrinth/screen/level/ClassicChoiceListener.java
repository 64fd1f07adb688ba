/*
 * Handles the classic button of the mode dialog by storing threeD as false in the
 * LabyrinthSettings preferences and then starting the game for the pack the activity has selected.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ClassicChoiceListener implements DialogInterface.OnClickListener {

	// Variables
	private LevelScreenActivity activity;

	// Constructor
	ClassicChoiceListener(LevelScreenActivity activity) {
		this.activity = activity;
	}

	// Public methods

	public final void onClick(DialogInterface dialog, int id) {
		SharedPreferences prefs = activity.getBaseContext()
				.getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("threeD", false);
		// commit writes synchronously, so the choice is saved before the game starts, and the
		// activity stops asking because the key now exists.
		editor.commit();
		activity.launchGame();
	}
}
