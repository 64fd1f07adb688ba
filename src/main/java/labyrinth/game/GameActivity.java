/*
 * Hosts the game screen. It picks a 3D or 2D game view from the "threeD" flag in the
 * "LabyrinthSettings" preferences, gives that view the vibrator and this activity, starts it, and
 * then forwards pause, resume and stop to it. Level switches from the options menu go through
 * nextLevel and previousLevel. These share GameProgress's busy flag with the views and store the
 * reached index through saveCurrentLevel. A screen-bright wake lock is taken in onCreate, released
 * in onStop and onDestroy, and taken again in onResume if it is not held.
 */
package labyrinth.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import labyrinth.AppConfig;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

public class GameActivity extends Activity {

	/**
	 * Only the view that matches renderMode is created and the other stays null, so every
	 * lifecycle method branches on renderMode before it touches a view.
	 */
	private GameView3D view3D;
	private GameView2D view2D;
	private WakeLock wakeLock;

	/**
	 * These are filled in onCreateOptionsMenu and are null until then, which is why
	 * updateMenuItems checks them.
	 */
	private MenuItem nextLevelItem, previousLevelItem;
	private Vibrator vibrator;
	private Context context;
	/**
	 * 1 selects GameView3D and 2 selects GameView2D. It is set once, in onCreate.
	 */
	private int renderMode;

	private void updateMenuItems() {
		// 显示下一关按钮
		if (nextLevelItem != null) {
			GameProgress gameProgress = GameProgress.get(context);
			// Next is disabled when the current index has reached the session's completed count or
			// equals the level count. For example, with 3 levels completed, index 2 enables it and
			// index 3 disables it.
			if (gameProgress.getCurrent() >= GameSession.getCompletedCount()
					|| gameProgress.getCurrent() == gameProgress
							.getLevelCount()) {
				nextLevelItem.setEnabled(false);
			} else {
				nextLevelItem.setEnabled(true);
			}
		}
		 if (previousLevelItem != null) 
		 {
		 // Previous is disabled only on the first level, index 0.
		 if (GameProgress.get(context).getCurrent() == 0) {
		 previousLevelItem.setEnabled(false);
		 } else {
		 previousLevelItem.setEnabled(true);
		 }
		 }
		
	}

	private void saveCurrentLevel() {
		GameProgress gameProgress = GameProgress.get(context);
		SharedPreferences.Editor settings = context.getSharedPreferences(
				"LabyrinthLevelpacks", MODE_PRIVATE).edit();
		// Only an index in 0..levelCount-1 is written. An index outside that range leaves both
		// GameSession and the stored key unchanged.
		if (gameProgress.getCurrent() < GameSession.getLevelCount()
				&& gameProgress.getCurrent() >= 0) {
			GameSession.setCurrentIndex(gameProgress.getCurrent());
			// The index is stored per pack under packId + "current" in "LabyrinthLevelpacks", and
			// commit writes it synchronously before returning.
			settings.putInt(GameSession.getPackId() + "current",
					gameProgress.getCurrent());
			settings.commit();
		}
	}

	 public final void showMenu(){
	 // A synthetic MENU key-down is handed to openPanel, and enablement is refreshed first so the
	 // panel matches the current level.
	 KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU);
	 updateMenuItems();
	 getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, k);
	 }

	// 上一关
	public final void previousLevel() {
		GameProgress gameProgress = GameProgress.get(context);
		// This runs only above index 0 and when no other switch holds the busy flag. The flag is
		// set for the body and cleared after it.
		if ((gameProgress.getCurrent() > 0) && !gameProgress.isBusy()) {
			gameProgress.setBusy(true);
			// A level that is already completed skips the whole step. Otherwise the level is
			// marked completed and progress is saved, and the index is written only when
			// isPreviousStored() returns true.
			if (!gameProgress.getLevel().isCompleted()) {
				gameProgress.getLevel().setCompleted(true);
				if (gameProgress.isPreviousStored())
					saveCurrentLevel();
				gameProgress.setLastTime(System.currentTimeMillis());
				gameProgress.save();
			}
			gameProgress.setBusy(false);
		}
	}

	// 下一关
	public final void nextLevel() {
		GameProgress gameProgress = GameProgress.get(context);
		// The guard matches updateMenuItems: the index must be below both the completed count and
		// the level count.
		if ((gameProgress.getCurrent() < GameSession.getCompletedCount())
				&& (gameProgress.getCurrent() < gameProgress.getLevelCount())
				&& !gameProgress.isBusy()) {
			gameProgress.setBusy(true);
			if (!gameProgress.getLevel().isCompleted()) {
				gameProgress.getLevel().setCompleted(true);
				// saveCurrentLevel runs only when GameProgress.nextLevel() reports true, so the
				// stored index follows the progress object.
				if (gameProgress.nextLevel())
					saveCurrentLevel();
				gameProgress.setLastTime(System.currentTimeMillis());
				gameProgress.save();
			}
			gameProgress.setBusy(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		context = getBaseContext();

		// A missing "threeD" key defaults to true, so 3D is the default mode.
		if (getBaseContext().getSharedPreferences(
				"LabyrinthSettings", MODE_PRIVATE).getBoolean(
				"threeD", true))
			renderMode = 1;
		else
			renderMode = 2;

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (renderMode == 1) {
			view3D = new GameView3D(this);
			setContentView(view3D);
			view3D.setVibrator(vibrator);
			view3D.setParentActivity(this);
			view3D.startGame();

		} else {
			view2D = new GameView2D(this);
			setContentView(view2D);
			view2D.setVibrator(vibrator);

			view2D.setParentActivity(this);
			// Only the 2D view gets its settings before startGame. Both views get them again in
			// every onResume.
			view2D.setSettings(getSharedPreferences(
					"LabyrinthSettings", MODE_PRIVATE));
			view2D.startGame();
		}

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "My Tag");
		wakeLock.acquire();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Context context = getBaseContext();
		
		// Item ids 2, 6, 5 and 4 are the values onOptionsItemSelected dispatches on. The icons
		// come from AppConfig.
		MenuItem item = menu.add(0, 2, 0, "设置");
		item.setIcon(context.getResources().getDrawable(
				AppConfig.getInstance().settingsIcon));
		
		item = menu.add(0, 6, 0, "选择关卡");
		item.setIcon(context.getResources().getDrawable(
				AppConfig.getInstance().levelSelectIcon));
		
		previousLevelItem = menu.add(0, 5, 0, "上一关");
		previousLevelItem.setIcon(context.getResources().getDrawable(
				AppConfig.getInstance().previousIcon));
		
		nextLevelItem = menu.add(0, 4, 0, "下一关");
		nextLevelItem.setIcon(context.getResources().getDrawable(
				AppConfig.getInstance().nextIcon));
		
		updateMenuItems();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enablement is refreshed before the hardware MENU key opens the panel.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			updateMenuItems();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = new Intent();
		if (id == 2) {
			// A static AppConfig flag is set before the settings screen opens.
			AppConfig.settingsRequested = true;
			intent.setClass(GameActivity.this, SettingsScreenActivity.class);
			startActivity(intent);
		} else if (id == 3) {
			intent.setClass(GameActivity.this, CreditsScreenActivity.class);
			startActivity(intent);
		} else if (id == 4) { // 下一关
			nextLevel();
		} else if (id == 5) {
			previousLevel();
		} else if (id == 6) { // 选择关卡
			// Level selection finishes this activity, which returns to whatever started it.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (renderMode == 1) {
			view3D.pauseGame();
		} else {
			view2D.pauseGame();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (renderMode == 1) {
			view3D.resumeGame();
			// Settings are reloaded on every resume, so changes made in the settings screen reach
			// GameProgress when play returns.
			view3D.setSettings(getSharedPreferences(
					"LabyrinthSettings", MODE_PRIVATE));
		} else {
			view2D.resumeGame();
			view2D.setSettings(getSharedPreferences(
					"LabyrinthSettings", MODE_PRIVATE));
		}
		if (wakeLock != null) {
			// A lock released in onStop is replaced by a new one and acquired, so the screen stays
			// bright after returning.
			if (!wakeLock.isHeld()) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, "My Tag");
				wakeLock.acquire();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (renderMode == 1) {
			// refresh releases the renderer's resources once the activity is no longer visible.
			view3D.refresh();
		} else {
			view2D.refresh();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

}
