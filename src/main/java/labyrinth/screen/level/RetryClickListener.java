/*
 * A dialog button handler that calls the activity's loadLevels to download packs and rebuild the
 * list; if a step fails, that method shows the dialog again.
 */
package labyrinth.screen.level;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

	// Variables
	private LevelScreenActivity activity;

	// Constructor
	RetryClickListener(LevelScreenActivity screen) {
		this.activity = screen;
	}

	// Public methods
	
	public final void onClick(DialogInterface dialog, int id) {
		activity.loadLevels();
	}
}
