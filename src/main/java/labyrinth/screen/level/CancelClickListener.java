/*
 * A dialog button handler that does nothing, so the button only dismisses the dialog.
 */
package labyrinth.screen.level;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	// Public methods
	
	public final void onClick(DialogInterface dialog, int id) {
	}
}
