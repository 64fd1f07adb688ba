/*
 * Builds one row of the level pack list as a FrameLayout with three children placed by margins and
 * gravity: the title at top left, an author line below it and a stats view centred on the right.
 * The constructor creates the children once, and update only rewrites their contents, so a row can
 * show another pack without rebuilding its views.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class LevelItemView extends FrameLayout {
	private TextView titleView;
	private TextView authorView;
	private LevelStatsView statsView;

	public LevelItemView(Context context, String title, String author,
			int numberOfLevels, int numberCompleted, int currentLevel) {

		super(context);
		// The minimum height of 70 px leaves room for the title at top 12 and the author line at
		// top 38; these margins are raw pixels.
		this.setMinimumHeight(70);
		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(19);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.topMargin = 12;
		params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
		this.addView(titleView, params);

		authorView = new TextView(context);
		// The "By: " prefix is added here and again in update, so both places must change
		// together.
		authorView.setText("By: " + author);
		authorView.setTextSize(12);
		params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 20;
		params.topMargin = 38;
		params.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
		this.addView(authorView, params);

		statsView = new LevelStatsView(context, numberOfLevels,
				numberCompleted, currentLevel);
		params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = 20;
		params.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
		this.addView(statsView, params);
	}

	public final void update(String title, String author, int completed,
			int current, int numberOfLevels) {
		titleView.setText(title);
		authorView.setText("By: " + author);
		// The argument order here is completed, current, total, unlike the constructor's total,
		// completed, current.
		statsView.setStats(completed, current, numberOfLevels);
	}
}
