/*
 * Plays the 2D game through whole levels under Robolectric and checks what it stores and starts.
 * Each test gets the level screen from Games, taps a pack row and takes the GameActivity it
 * started. It then tilts the phone and steps frames until the awaited state is reached. Finally it
 * checks the "LabyrinthLevelpacks" keys, named from the pack id plus completed or current, and
 * ends the game thread with Games.quit.
 */
package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import labyrinth.AppConfig;
import labyrinth.screen.level.LevelItemView;
import labyrinth.screen.level.LevelScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Before
	public void setUp() throws Exception {
		// GameProgress and AppConfig state are static, so they are reset here to keep each test
		// from seeing the last one's game.
		Games.reset();
	}

	@Test
	public void classicGameRollsTheBallIntoTheGoalAndGoesOn() {
		ActivityController<LevelScreenActivity> screen = Games.levelScreen();
		// Row 0 is the bundled beginner pack, whose keys start with "beginner".
		list(screen).performItemClick(null, 0, 0);
		// Here the tap shows a dialog; answering it with the negative button gives the 2D view
		// asserted below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		// Runs the work the button click posted, so the game's start intent exists before
		// Games.game looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		GameActivity game = Games.game(screen.get()).get();
		assertTrue(Games.view(game) instanceof GameView2D);

		GameProgress progress = GameProgress.get(game);
		Games.tilt(game, -9.8f, 0);
		// Frames run until GameProgress reports busy, the state in which the completed screen is
		// expected.
		Games.play(game, progress::isBusy);

		LevelCompletedScreenActivity done = Games.next(game, LevelCompletedScreenActivity.class).get();
		// Both keys become 1: one level is completed and the next level's index is 1, which the
		// row shows as 当前 2.
		assertEquals(1, packs().getInt("beginnercompleted", -1));
		assertEquals(1, packs().getInt("beginnercurrent", -1));
		TextView message = done.findViewById(AppConfig.getIds().messageTextId);
		assertTrue(message.getText().toString().contains("你通过关卡 1."));
		// Continue moves play on to the level at index 1 and clears busy.
		done.findViewById(AppConfig.getIds().continueButtonId).performClick();
		assertEquals(1, progress.getCurrent());
		assertFalse(progress.isBusy());
		Games.quit(game);
	}

	@Test
	public void holeRestartsTheLevelWithTapAndBuzz() {
		// Pack 1 is the holes pack; under the same tilt its first level drops the ball into a
		// hole.
		GameActivity game = startClassic(1);
		GameProgress progress = GameProgress.get(game);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		Games.tilt(game, -9.8f, 0);
		// A fall is detected by the 200 ms buzz that the vibrator shadow records.
		Games.play(game, () -> shadowOf(vibrator).getMilliseconds() == 200);

		// The ball is back at x 1.5 and the level index is unchanged, so the same level restarts
		// instead of ending.
		assertEquals(1.5f, progress.getLevel().getBallX(), 0.001f);
		assertEquals(0, progress.getCurrent());
		assertFalse(progress.isBusy());
		assertNull(shadowOf(game).getNextStartedActivity());
		// Fields are read by reflection: GameProgress's soundPlayer, then that object's tapSound.
		MediaPlayer tap = (MediaPlayer) Games.get(Games.get(progress, "soundPlayer"), "tapSound");
		assertTrue(tap.isPlaying());
		Games.quit(game);
	}

	@Test
	public void lastLevelEndsThePackAndItsRowShowsIt() {
		// Starts on the last level of the two-level holes pack, with one level already completed.
		packs().edit().putInt("holescurrent", 1).putInt("holescompleted", 1).commit();
		ActivityController<LevelScreenActivity> screen = startScreen();
		list(screen).performItemClick(null, 1, 1);
		GameActivity game = Games.game(screen.get()).get();
		GameProgress progress = GameProgress.get(game);
		Games.tilt(game, -9.8f, 0);
		// The game activity finishes itself once the pack is done.
		Games.play(game, game::isFinishing);

		ActivityController<LevelPackCompletedScreenActivity> end = Games.next(game,
				LevelPackCompletedScreenActivity.class);
		// progress stays busy while the pack-completed screen is up and is cleared when that
		// screen pauses.
		assertTrue(progress.isBusy());
		end.pause();
		assertFalse(progress.isBusy());
		// completed reaches 2, the pack's level count, and current wraps back to index 0.
		assertEquals(2, packs().getInt("holescompleted", -1));
		assertEquals(0, packs().getInt("holescurrent", -1));

		screen.pause().resume();
		LevelItemView row = (LevelItemView) screen.get().getAdapter().getView(1, null, list(screen));
		// After the pause and resume the row shows the stored values, with index 0 as 当前 1.
		assertEquals("关卡 2  完成 2  当前 1", ((TextView) row.getChildAt(2)).getText().toString());
		Games.quit(game);
	}

	@Test
	public void menuAndSwipesMoveWithinTheCompletedLevels() {
		// One completed level lets the menu move to index 1 but no further.
		packs().edit().putInt("beginnercompleted", 1).commit();
		GameActivity game = startClassic(0);
		GameProgress progress = GameProgress.get(game);
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// At index 0 item 5 is off, as there is no earlier level, and item 4 is on.
		assertFalse(menu.findItem(5).isEnabled());
		assertTrue(menu.findItem(4).isEnabled());

		game.onOptionsItemSelected(menu.findItem(4));
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(1, progress.getCurrent());
		assertEquals(1, packs().getInt("beginnercurrent", -1));
		assertTrue(menu.findItem(5).isEnabled());
		// Item 4 is now off, since index 1 equals the completed count; choosing it again leaves
		// the level at 1.
		assertFalse(menu.findItem(4).isEnabled());
		game.onOptionsItemSelected(menu.findItem(4));
		assertEquals(1, progress.getCurrent());

		GameView2D view = (GameView2D) Games.view(game);
		// A 200 px drag from x 100 to x 300 moves back one level, to index 0, within the following
		// frames.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
		Games.play(game, () -> progress.getCurrent() == 0);
		assertEquals(0, packs().getInt("beginnercurrent", -1));

		// Item 6 finishes the game activity.
		game.onOptionsItemSelected(menu.findItem(6));
		assertTrue(game.isFinishing());
		Games.quit(game);
	}

	private static GameActivity startClassic(int pack) {
		ActivityController<LevelScreenActivity> screen = startScreen();
		list(screen).performItemClick(null, pack, pack);
		return Games.game(screen.get()).get();
	}

	private static ActivityController<LevelScreenActivity> startScreen() {
		// With threeD stored as false, a row tap starts the 2D game with no dialog to answer.
		RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0).edit()
				.putBoolean("threeD", false).commit();
		return Games.levelScreen();
	}

	private static ListView list(ActivityController<LevelScreenActivity> screen) {
		return screen.get().findViewById(AppConfig.getIds().levelList);
	}

	private static SharedPreferences packs() {
		// Mode 0 is MODE_PRIVATE; this is the same file the loader reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthLevelpacks", 0);
	}
}
