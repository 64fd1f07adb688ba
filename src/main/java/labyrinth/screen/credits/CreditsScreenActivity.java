package labyrinth.screen.credits;

import android.app.Activity;

/**
 * The credits screen that menu id 3 starts; no menu adds that id yet.
 */
public class CreditsScreenActivity extends Activity {
}
