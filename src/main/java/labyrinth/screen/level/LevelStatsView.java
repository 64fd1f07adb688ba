/*
 * Shows one pack's totals as a single small line of text; the constructor fills it at once, and
 * later updates go through the same setStats call.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.widget.TextView;

/**
 * A row's level count, completed count and current level in one line of text.
 */
public final class LevelStatsView extends TextView {

	// Constructor
	public LevelStatsView(Context context, int numberOfLevels, int numberCompleted,
			int currentLevel) {
		super(context);
		setTextSize(12);
		// setStats takes completed, current and count, which is not the order of the constructor's
		// parameters, so the count is passed last here.
		setStats(numberCompleted, currentLevel, numberOfLevels);
	}

	// Public methods
	public final void setStats(int completed, int current, int numberOfLevels) {
		// The current level is stored as an index, so it shows one higher.
		setText("关卡 " + numberOfLevels + "  完成 " + completed + "  当前 " + (current + 1));
	}
}
