/*
 * Runs the ball physics for one game and tracks which level of the session's zip pack is loaded. A
 * game thread feeds tilt in through onSensorChanged and calls update each frame under this
 * object's lock. update integrates speed, bounces off walls and reports holes and the goal.
 * setCurrent reads a level from the zip named by GameSession and passes it to the renderer, so
 * setLevelCount must come before moving between levels. setLastTime restarts the step clock after
 * a pause, and save measures from startTime to lastTime.
 */
package labyrinth.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import labyrinth.game.sound.SoundPlayer;

/**
 * The game being played, one per app: the current level of the session's pack, the ball rolled by
 * the accelerometer, the timers, the sound and the vibrator.
 */
public final class GameProgress implements SensorEventListener {

	// Constants
	static final float BALL_RADIUS = 0.3f;
	/**
	 * Tilt times this gives the change of speed in cells per second per second.
	 */
	private static final float ACCELERATION = 1.5f;
	/**
	 * Share of speed kept, reversed, after a wall hit: a speed of 2 cells/s becomes -0.8.
	 */
	private static final float BOUNCE = 0.4f;
	/**
	 * Caps one step: a 200 ms gap between frames still counts as only 0.05 s.
	 */
	private static final float MAX_STEP_SECONDS = 0.05f;
	private static final long VIBRATION_MILLIS = 200;

	// Variables
	private static GameProgress instance;

	private final Context context;
	private final SoundPlayer soundPlayer;
	private Vibrator vibrator;
	private boolean vibrationEnabled = true;
	private GameRenderer renderer;

	private Level level;
	private LevelResult result;
	private int current;
	private int levelCount;
	private long startTime;
	private long lastTime;
	/**
	 * Set by the game thread and cleared by screen activities on the UI thread, hence volatile.
	 */
	private volatile boolean busy;
	/**
	 * Written by sensor callbacks and read by update on the game thread.
	 */
	private volatile float tiltX, tiltY;

	// Constructor
	private GameProgress(Context context) {
		// Keeps the application context so the instance holds on to no activity.
		this.context = context.getApplicationContext();
		soundPlayer = new SoundPlayer(this.context);
	}

	// Public methods

	/** The app's instance; null finds the one a game created. */
	public static synchronized GameProgress get(Context context) {
		if (instance == null) {
			instance = new GameProgress(context);
		}
		return instance;
	}

	/**
	 * Rolls the ball for the time since the last update. Answers 0 while it rolls, 1 when it fell
	 * into a hole and the level restarted, 2 in the goal and 3 in the goal of the pack's last level.
	 */
	public final synchronized int update(long now) {
		// Example: lastTime 1000 and now 1030 give 0.03 s; now 1500 gives the cap, 0.05 s.
		float seconds = Math.min((now - lastTime) / 1000f, MAX_STEP_SECONDS);
		lastTime = now;
		// A tilt of 2 over 0.05 s adds 2 × 1.5 × 0.05 = 0.15 cells/s.
		level.speedX += tiltX * ACCELERATION * seconds;
		level.speedY += tiltY * ACCELERATION * seconds;

		// Each axis moves and is tested on its own, so a hit on x still lets the ball slide along
		// y. The y test uses the already updated ballX.
		float x = level.ballX + level.speedX * seconds;
		if (hitsWall(x, level.ballY)) {
			// Passes four times the speed, so 0.5 cells/s gives 2.
			soundPlayer.playSpeedSound(Math.abs(level.speedX) * 4);
			level.speedX = -level.speedX * BOUNCE;
		} else {
			level.ballX = x;
		}
		float y = level.ballY + level.speedY * seconds;
		if (hitsWall(level.ballX, y)) {
			soundPlayer.playSpeedSound(Math.abs(level.speedY) * 4);
			level.speedY = -level.speedY * BOUNCE;
		} else {
			level.ballY = y;
		}

		// The cast truncates, so a ball at 3.7, 2.2 reads column 3, row 2.
		char cell = level.getCell((int) level.ballX, (int) level.ballY);
		if (cell == 'O') {
			soundPlayer.playTap();
			if (vibrationEnabled && vibrator != null) {
				vibrator.vibrate(VIBRATION_MILLIS);
			}
			// Puts the ball back at its start at rest; the caller restarts the timers when it sees
			// 1.
			level.restart();
			return 1;
		}
		if (cell == 'F') {
			// With 5 levels, index 4 answers 3 and index 3 answers 2. This repeats on every update
			// while the ball stays on the goal.
			return current + 1 >= levelCount ? 3 : 2;
		}
		return 0;
	}

	/** Keeps the current level's result. */
	public final void save() {
		// startTime 10000 and lastTime 25500 give 15.5 seconds.
		result = new LevelResult(current, (lastTime - startTime) / 1000f);
	}

	public final LevelResult getResult() {
		return result;
	}

	/** Reads the sound and vibration settings; music plays while sound is on. */
	public final void load(SharedPreferences settings) {
		soundPlayer.setEnabled(settings.getBoolean("sound", true));
		vibrationEnabled = settings.getBoolean("vibration", true);
		soundPlayer.playMusic();
	}

	/** Moves one level on and answers whether it moved. */
	public final boolean nextLevel() {
		// Bounded by levelCount, so with a count of 0 it never moves.
		if (current + 1 < levelCount) {
			setCurrent(current + 1);
			return true;
		}
		return false;
	}

	/** Moves one level back and answers whether it moved. */
	public final boolean isPreviousStored() {
		// Bounded at index 0, so from the first level it answers false and loads nothing.
		if (current > 0) {
			setCurrent(current - 1);
			return true;
		}
		return false;
	}

	/** Loads the level with this index from the session's pack. */
	public final synchronized void setCurrent(int index) {
		current = index;
		level = loadLevel(index);
		startTime = System.currentTimeMillis();
		// Skipped while no renderer has been registered.
		if (renderer != null) {
			renderer.setLevel(level);
		}
	}

	public final int getCurrent() {
		return current;
	}

	public final Level getLevel() {
		return level;
	}

	public final int getLevelCount() {
		return levelCount;
	}

	public final void setLevelCount(int levelCount) {
		this.levelCount = levelCount;
	}

	public final boolean isBusy() {
		return busy;
	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public final void setRenderer(GameRenderer renderer) {
		this.renderer = renderer;
	}

	public final void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	public void onSensorChanged(SensorEvent event) {
		// Tilting the phone to the right gives a negative x; the screen's y grows downwards.
		tiltX = -event.values[0];
		tiltY = event.values[1];
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Private methods
	private boolean hitsWall(float x, float y) {
		// Tests the four corners of the square around the ball, radius 0.3. At 2.5, 1.5 the
		// corners fall at 2.2/2.8 and 1.2/1.8, all inside cell 2, 1. At x 2.75 the right corner
		// reaches 3.05 and tests column 3. floor, not a cast, maps -0.2 to -1, which getCell
		// treats as wall.
		for (int dx = -1; dx <= 1; dx += 2) {
			for (int dy = -1; dy <= 1; dy += 2) {
				if (level.getCell((int) Math.floor(x + dx * BALL_RADIUS),
						(int) Math.floor(y + dy * BALL_RADIUS)) == '#') {
					return true;
				}
			}
		}
		return false;
	}

	/** Levels are the zip's entries in order, one text grid each. */
	private Level loadLevel(int index) {
		try {
			// Opens the zip on each load and closes it in the finally block. The file sits in the
			// app's private files under the name GameSession holds.
			ZipFile zip = new ZipFile(context.getFileStreamPath(GameSession.getZipFileName()));
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				// Walks the entries in zip order. An index at or past the entry count makes
				// nextElement throw NoSuchElementException, which the IOException catch does not
				// take.
				ZipEntry entry = entries.nextElement();
				for (int i = 0; i < index; i++) {
					entry = entries.nextElement();
				}
				// Each text line of the entry becomes one row of the grid.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						zip.getInputStream(entry), "UTF-8"));
				List<String> lines = new ArrayList<String>();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
				return new Level(lines);
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			// Turns read failures into an unchecked exception, so setCurrent declares none.
			throw new IllegalStateException(e);
		}
	}
}
