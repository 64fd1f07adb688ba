/*
 * Robolectric tests check that changes made on the settings screen reach the game. Turning sound
 * off from a running game reaches the same sound player object after a pause and resume, and
 * starts no activity. Turning the 3D view off from a game sends the user back to the level screen,
 * and the next game uses the 2D view. The same toggle made from the level screen starts nothing.
 * The helpers open settings through menu item 2, press back through onKeyDown, and write the
 * "LabyrinthSettings" preferences directly.
 */
package labyrinth.screen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import labyrinth.AppConfig;
import labyrinth.game.GameActivity;
import labyrinth.game.GameProgress;
import labyrinth.game.GameView2D;
import labyrinth.game.Games;
import labyrinth.screen.level.LevelScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so neither test depends on the games the other one left behind.
		Games.reset();
	}

	@Test
	public void soundOffReachesTheGame() {
		// Written to the preferences before any activity starts, so the game opened below begins
		// with a known view setting.
		settings().edit().putBoolean("threeD", false).commit();
		ActivityController<LevelScreenActivity> screen = Games.levelScreen();
		// Position 0 with null parent and view; the test expects this click to start the game that
		// Games.game then picks up.
		screen.get().onItemClick(null, null, 0, 0);
		ActivityController<GameActivity> game = Games.game(screen.get());
		// The same player object is read again at the end, so the final check sees a change to
		// this instance, not to a new one.
		Object sound = Games.get(GameProgress.get(game.get()), "soundPlayer");
		assertEquals(true, Games.get(sound, "enabled"));

		SettingsScreenActivity settings = open(game.get());
		((CheckBoxPreference) settings.findPreference("sound")).setChecked(false);
		back(settings);
		// A sound change alone must not start any activity, unlike the view change in the next
		// test.
		assertNull(shadowOf(settings).getNextStartedActivity());
		// The new value is only checked after the game goes through pause and resume.
		game.pause().resume();
		assertEquals(false, Games.get(sound, "enabled"));
		Games.quit(game.get());
	}

	@Test
	public void changedViewRestartsTheGameOnlyWhenTheGameAsked() {
		settings().edit().putBoolean("threeD", true).commit();
		ActivityController<LevelScreenActivity> screen = Games.levelScreen();
		screen.get().onItemClick(null, null, 0, 0);
		ActivityController<GameActivity> game = Games.game(screen.get());

		SettingsScreenActivity settings = open(game.get());
		((CheckBoxPreference) settings.findPreference("threeD")).setChecked(false);
		back(settings);
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(LevelScreenActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP makes the existing level screen come forward with the game above it removed.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());
		// Robolectric only records the started intent and does not act on its flags, so the game
		// is quit by hand.
		Games.quit(game.get());

		screen.pause().resume();
		// The level screen must not relaunch a game by itself; the next game is started
		// explicitly.
		assertFalse(AppConfig.startGameOnResume);
		GameActivity again = Games.game(screen.get()).get();
		// Preferences now hold threeD=false, so the new game must use the 2D view.
		assertTrue(Games.view(again) instanceof GameView2D);
		Games.quit(again);

		settings = open(screen.get());
		((CheckBoxPreference) settings.findPreference("threeD")).setChecked(true);
		back(settings);
		// Here the change is made from the level screen, not from a game, so it must neither
		// request a restart nor start an activity.
		assertFalse(AppConfig.startGameOnResume);
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	/** Opens the settings through the activity's menu. */
	private static SettingsScreenActivity open(android.app.Activity from) {
		from.onOptionsItemSelected(new RoboMenuItem(2));
		return Games.next(from, SettingsScreenActivity.class).get();
	}

	private static void back(SettingsScreenActivity settings) {
		// Only the key-down event is sent; no key-up follows.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
	}

	private static SharedPreferences settings() {
		// Mode 0 is Context.MODE_PRIVATE; the name must match the file the app reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0);
	}
}
