/*
 * Shared Robolectric driver for the game tests; reset must run first in each test. levelScreen and
 * next start screens from recorded intents, and game prepares a GameActivity whose thread play
 * then advances one step at a time. tilt feeds accelerometer events, and get reads private fields
 * by reflection, which view, play and quit rely on to reach the game thread.
 */
package labyrinth.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import labyrinth.AppConfig;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.level.LocalLevelLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: starts the app's screens and plays its games frame by frame. */
public final class Games {

	/** Clears what the app keeps between tests and lets the sounds load. */
	public static void reset() throws Exception {
		// Each media source reports a 100 ms length and no preparation delay, so sound players can
		// prepare under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Field instance = GameProgress.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static GameProgress instance keeps game state from carrying over between
		// tests.
		instance.set(null, null);
		AppConfig.settingsRequested = false;
		AppConfig.startGameOnResume = false;
		// A new loader built without an activity replaces any loader left by an earlier test.
		AppConfig.levelPackLoader = new LocalLevelLoader(null);
	}

	/** The level screen, once its loader has listed the packs. */
	public static ActivityController<LevelScreenActivity> levelScreen() {
		ActivityController<LevelScreenActivity> screen = Robolectric
				.buildActivity(LevelScreenActivity.class).setup();
		// The loader adds rows later, so this waits until at least one exists.
		waitFor(() -> screen.get().getAdapter().getCount() > 0);
		return screen;
	}

	public static void waitFor(BooleanSupplier condition) {
		// At most 500 rounds, each idling the main looper (which runs posted work such as the
		// loader's runOnUiThread) and then sleeping 10 ms; it returns quietly if the condition
		// never holds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
	}

	/** Starts the activity the given one started last. */
	public static <T extends android.app.Activity> ActivityController<T> next(
			android.app.Activity from, Class<T> type) {
		// Robolectric hands out each started intent once, so a second call for the same start
		// finds nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent must name exactly the wanted class; otherwise the test fails, showing what
		// was started.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + ", " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Starts the game the screen started, with an accelerometer. The game's own loop then waits,
	 * as without window focus, and the test runs its frames.
	 */
	public static ActivityController<GameActivity> game(LevelScreenActivity screen) {
		ActivityController<GameActivity> game = next(screen, GameActivity.class);
		// The sensor is added after setup, so pause and resume run the game's resume work again
		// with an accelerometer present.
		shadowOf(sensors(game.get())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		game.pause().resume();
		view(game.get()).onWindowFocusChanged(false);
		return game;
	}

	public static View view(GameActivity game) {
		// The first child of the content frame is the view the game set as its content.
		return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Tilts the phone; a negative x rolls the ball to the right. */
	public static void tilt(GameActivity game, float x, float y) {
		// z stays at 9.8, gravity on the screen's axis as for a phone lying flat, while x and y do
		// the tilting.
		shadowOf(sensors(game)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 9.8f }).build());
	}

	/** Runs the game's frames until the condition holds. */
	public static void play(GameActivity game, BooleanSupplier until) {
		GameThread2D thread = (GameThread2D) get(view(game), "gameThread");
		// At most 300 steps, each followed by 10 ms of real time; the check after the loop fails
		// the test if the state was not reached.
		for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
			thread.step();
			sleep();
		}
		if (!until.getAsBoolean()) {
			throw new AssertionError("game did not get there");
		}
	}

	public static void quit(GameActivity game) {
		((GameThread2D) get(view(game), "gameThread")).quit();
	}

	public static Object get(Object owner, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not its superclasses; a
			// missing field fails the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static SensorManager sensors(Context context) {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
