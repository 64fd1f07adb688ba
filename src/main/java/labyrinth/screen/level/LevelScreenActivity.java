/*
 * Runs the level pack selection screen. onCreate sets up a black list with a fade-and-slide-in row
 * animation and starts a minimum-priority thread whose run method calls the configured pack
 * loader's reload to fill the list. Tapping a pack whose zip exists starts the game, first asking
 * once whether to play in 3D or classic mode if no choice is stored; tapping a pack with no zip
 * opens the download dialog. That dialog's positive button leads to loadLevels, which fetches a
 * plist and a zip for the remote source, stores the pack info and rebuilds the list. onResume
 * copies progress from GameSession back into the selected pack, or reloads the list after a visit
 * to the download screen.
 */
package labyrinth.screen.level;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import labyrinth.AppConfig;
import labyrinth.game.GameActivity;
import labyrinth.game.GameSession;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.download.DownloadHelper;
import labyrinth.screen.level.download.RemoteLevelScreenActivity;
import labyrinth.screen.level.download.RemoteLevelSource;
import labyrinth.screen.settings.SettingsScreenActivity;

public class LevelScreenActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, Runnable {

	// Variables
	private RemoteLevelSource remoteSource;
	private LocalLevelLoader loader;
	private LevelListAdapter adapter;
	private LevelPackLoader packLoader;

	private File levelsDir;

	private ListView levelList;
	/**
	 * -1 means no pack is selected. A tap sets it so that launchGame and onResume use that row,
	 * and onResume resets it to -1.
	 */
	private int selectedIndex;

	/**
	 * Set when the remote download screen opens, so that onResume rebuilds the list with any new
	 * packs.
	 */
	private boolean reloadOnResume = false;

	// Public methods
	public final LevelListAdapter getAdapter() {
		return adapter;
	}

	public final void loadLevels() {
		// Check remote source
		int sourceStatus = remoteSource.checkStatus();
		if (sourceStatus != DownloadHelper.OK) {
			showDownloadDialog(sourceStatus == DownloadHelper.NOT_FOUND ? "没找到关卡" : "连接失败",
					"重试");
			return;
		}

		// Get plist
		int plistStatus = DownloadHelper.downloadPlist(getBaseContext(), remoteSource.getPlistUrl(),
				"0_CustomLevels_1.plist");
		if (plistStatus != DownloadHelper.OK) {
			showDownloadDialog(plistStatus == DownloadHelper.NOT_FOUND ? "没找到关卡" : "连接失败",
					"重试");
			return;
		}

		// Get zip
		int zipStatus = DownloadHelper.downloadZip(getBaseContext(), remoteSource
				.getZipUrl(), "0_CustomLevels_1.zip");
		if (zipStatus != DownloadHelper.OK) {
			showDownloadDialog(zipStatus == DownloadHelper.NOT_FOUND ? "没找到关卡" : "连接失败",
					"重试");
			return;
		}

		// Store pack info
		DownloadHelper.storePackInfo(RemoteLevelSource.readPlist(levelsDir
				+ "/0_CustomLevels_1.plist"),
				getSharedPreferences("LabyrinthLevelpacks", MODE_PRIVATE));

		// Init list
		adapter = new LevelListAdapter(this);
		levelList.setAdapter(adapter);
		packLoader.reload();
		adapter.notifyDataSetChanged();
		levelList.invalidate();
	}

	public final LocalLevelLoader getLoader() {
		return loader;
	}

	final void launchGame() {
		// selectedIndex must point to a valid row. The pack reaches the game through the static
		// GameSession, not through the intent.
		LevelPack pack = (LevelPack) adapter.getItem(selectedIndex);
		GameSession.setLevelPack(pack);
		Intent launchGameIntent = new Intent();
		launchGameIntent.setClass(this, GameActivity.class);
		startActivity(launchGameIntent);
	}

	// Set up the screen
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView.
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(AppConfig.getIds().levelScreenLayout);
		levelsDir = getFilesDir();

		packLoader = AppConfig.levelPackLoader;
		packLoader.setActivity(this);

		selectedIndex = -1;

		findViewById(AppConfig.getIds().levelScreenRoot).setBackgroundColor(Color.BLACK);
		levelList = (ListView) findViewById(AppConfig.getIds().levelList);
		levelList.setBackgroundColor(Color.BLACK);
		levelList.setOnItemClickListener(this);

		setProgressBarIndeterminateVisibility(true);

		setTitle("点击关卡包开始游戏");
		getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Each row slides down from one row-height above its place while fading in over 100 ms.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// Each row starts half an animation duration (50 ms) after the one before it.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		levelList.setLayoutAnimation(controller);

		registerForContextMenu(levelList);

		loader = new LocalLevelLoader(this);
		adapter = new LevelListAdapter(this);
		levelList.setAdapter(adapter);
		// Packs load off the UI thread through run.
		Thread pLoaderThread = new Thread(this);
		pLoaderThread.setPriority(Thread.MIN_PRIORITY);
		pLoaderThread.start();

	}

	// Create and open options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		Context context = levelList.getContext();
		// Ids 2, 4 and 5 are matched in onOptionsItemSelected.
		menu.add(0, 2, 0, "设置").setIcon(
				context.getResources()
						.getDrawable(AppConfig.getIds().settingsIcon));
		menu.add(0, 4, 0, "创建自己的关卡").setIcon(
				context.getResources()
						.getDrawable(AppConfig.getIds().createIcon));
		menu.add(0, 5, 0, "下载更多关卡").setIcon(
				context.getResources()
						.getDrawable(AppConfig.getIds().downloadIcon));
		return super.onCreateOptionsMenu(menu);
	}

	// Option menu selection handler
	public boolean onOptionsItemSelected(MenuItem item) {
		int index = item.getItemId();
		Intent intent = new Intent();
		if (index == 2) {
			intent.setClass(this, SettingsScreenActivity.class);
			startActivity(intent);
		} else if (index == 3) {
			intent.setClass(this, CreditsScreenActivity.class);
			startActivity(intent);
		} else if (index == 4) {
			// This opens the same dialog as tapping a pack that has no zip.
			remoteSource = new RemoteLevelSource(getBaseContext());
			showDownloadDialog("创建关卡", "下载");
		} else if (index == 5) {
			reloadOnResume = true;
			intent.setClass(this, RemoteLevelScreenActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	// Create context menu
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("删除关卡包吗?");
		// Ids 6 and 7 are matched in onContextItemSelected.
		menu.add(0, 6, 0, "删除");
		menu.add(0, 7, 0, "取消");
	}

	// Context menu selection handler
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		LevelPack pack = (LevelPack) adapter.getItem(info.position);
		switch (item.getItemId()) {
		case 6: {
			// Only a pack whose zip is on disk is deleted; otherwise the row stays.
			if (new File(levelsDir + "/" + pack.getZipFileName()).exists()) {

				// Clean up
				String name = pack.getId();
				// For example, "pack.zip" gives "pack.plist".
				String plistFile = pack.getZipFileName().replaceAll(".zip", ".plist");
				File file = new File(levelsDir + "/" + pack.getZipFileName());
				File plist = new File(levelsDir + "/" + plistFile);
				if (file.exists())
					file.delete();
				if (plist.exists())
					plist.delete();

				// Clean settings
				SharedPreferences prefs = getSharedPreferences("LabyrinthLevelpacks", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// This removes the three counters kept under the pack id.
				editor.remove(name + "current");
				editor.remove(name + "numberoflevels");
				editor.remove(name + "completed");
				editor.commit();

				// Remove from list
				adapter.removePack(pack);
				adapter.notifyDataSetChanged();
				levelList.invalidate();
			}
			break;
		}
		case 7:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	public void onItemClick(AdapterView parent, View view, int index, long id) {
		LevelPack pack = (LevelPack) adapter.getItem(index);

		// A missing zip means the pack has to be downloaded before play.
		if (!new File(levelsDir + "/" + pack.getZipFileName()).exists()) {
			remoteSource = new RemoteLevelSource(getBaseContext());
			showDownloadDialog("创建关卡", "下载");
		} else {

			SharedPreferences prefs = getBaseContext().getSharedPreferences(
					"LabyrinthSettings", MODE_PRIVATE);

			// The index is stored before the mode dialog, so that the choice listeners' launchGame
			// and the later onResume use this row.
			selectedIndex = index;

			// The mode question appears only while no threeD setting exists; either button stores
			// one.
			if (!prefs.contains("threeD")) {
				new AlertDialog.Builder(this)
						.setMessage(
								"你想玩经典的重力迷宫还是 3D 版的?\n\n可以在设置屏中设置")
						.setPositiveButton("3D",
								new ThreeDChoiceListener(this))
						.setNegativeButton("经典", new ClassicChoiceListener(this))
						.show();
			} else {
				launchGame();
			}

		}
	}

	/**
	 * Any view that has this listener opens the download dialog.
	 */
	public void onClick(View v) {
		remoteSource = new RemoteLevelSource(getBaseContext());
		showDownloadDialog("创建关卡", "下载");
	}

	protected void onResume() {
		super.onResume();

		if (AppConfig.startGameOnResume) {
			Intent launchGameIntent = new Intent();
			launchGameIntent.setClass(this, GameActivity.class);
			startActivity(launchGameIntent);
			// The flag is cleared after use, so each time it is set the game starts only once.
			AppConfig.startGameOnResume = false;
		}

		// After a game, progress is copied from GameSession into the selected pack and the full
		// reload is skipped.
		if (selectedIndex != -1) {
			// Update level numbers
			LevelPack pack = (LevelPack) adapter.getItem(selectedIndex);
			pack.setCompleted(GameSession.getCompletedCount());
			pack.setCurrent(GameSession.getStartIndex());
			adapter.notifyDataSetChanged();
			levelList.invalidate();
			reloadOnResume = false;
			selectedIndex = -1;
		}
		// The list is rebuilt with a new adapter on a minimum-priority thread, the same way as in
		// onCreate.
		if (reloadOnResume) {
			adapter = new LevelListAdapter(this);
			levelList.setAdapter(adapter);
			Thread pLoaderThread = new Thread(this);
			pLoaderThread.setPriority(Thread.MIN_PRIORITY);
			pLoaderThread.start();
			reloadOnResume = false;
		}
	}

	/**
	 * The message includes the remote source id. The positive button retries through loadLevels,
	 * and the negative button only closes the dialog.
	 */
	private void showDownloadDialog(String title, String button) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(
						"访问 http://edit.levels.example 创建或编辑. \n"
								+ "ID 是: "
								+ remoteSource.getId()
								+ " \n"
								+ "很好，点击下载获得关卡")
				.setPositiveButton(button, new RetryClickListener(this))
				.setNegativeButton("取消", new CancelClickListener()).show();
	}

	/**
	 * Runs on the loader thread started in onCreate and onResume.
	 */
	public void run() {
		packLoader.reload();
	}
}
