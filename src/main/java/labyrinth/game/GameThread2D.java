/*
 * Runs the game on its own thread at about one frame each 16 ms. Each frame, step calls
 * GameProgress.update, acts on its result, draws, then applies swipes. The view drives the thread
 * through surfaceCreated, setSize, surfaceDestroyed, pause, unpause and onFocusChanged, and
 * surfaceLock keeps drawing apart from surface teardown. Finishing a level writes progress to the
 * "LabyrinthLevelpacks" preferences and to GameSession. GameProgress's busy flag then holds the
 * loop until a completion screen clears it.
 */
package labyrinth.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

/**
 * The game loop of GameView2D. Each frame runs the game step of GameView_notused.onDrawFrame and
 * draws on the surface while there is one; the game goes on without it. GameThread3D runs the
 * same loop.
 */
class GameThread2D extends Thread {

	// Constants
	private static final long FRAME_MILLIS = 16;

	// Variables
	protected final Context context;
	protected final SurfaceHolder holder;
	protected final Semaphore surfaceLock;
	protected final GameRenderer renderer;
	/**
	 * Set by UI-thread surface callbacks and read by draw on this thread.
	 */
	protected volatile boolean surfaceExists;
	protected volatile boolean sizeChanged;
	/**
	 * Written before the volatile sizeChanged, so a draw that sees the flag also sees these
	 * values.
	 */
	protected int width, height;

	private final GameActivity parentActivity;
	private final GameProgress gameProgress;
	private GameView2D view2D;
	private volatile boolean running = true;
	private volatile boolean paused;
	private volatile boolean focused = true;
	/**
	 * Latch so one finished level starts one completion screen; it is cleared on the next frame
	 * that answers 0.
	 */
	private boolean levelCompleted;
	private boolean levelPackCompleted;

	// Constructors
	GameThread2D(GameView2D view, GameRenderer renderer) {
		// Only this constructor sets view2D, so swipes are read only for a GameView2D.
		this(view, view.holder, GameView2D.surfaceLock, view.parentActivity, renderer);
		view2D = view;
	}

	GameThread2D(SurfaceView view, SurfaceHolder holder, Semaphore surfaceLock,
			GameActivity parentActivity, GameRenderer renderer) {
		this.context = view.getContext();
		this.holder = holder;
		this.surfaceLock = surfaceLock;
		this.parentActivity = parentActivity;
		this.renderer = renderer;
		// Creates the shared GameProgress from this context if none exists yet.
		gameProgress = GameProgress.get(context);
	}

	// Public methods
	public void run() {
		// The sleep runs even while paused or unfocused. An interrupt during the sleep ends the
		// thread, which is how quit stops it.
		while (running) {
			synchronized (this) {
				if (!paused && focused) {
					step();
				}
			}
			try {
				sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	final void quit() {
		// Clearing running alone could leave the thread asleep; the interrupt wakes it so it ends
		// at once.
		running = false;
		interrupt();
	}

	/** Stops the game and the accelerometer. */
	final void pause() {
		paused = true;
		sensorManager().unregisterListener(gameProgress);
	}

	final void unpause() {
		SensorManager sensorManager = sensorManager();
		// Without an accelerometer nothing is registered, and the last tilt values stay.
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(gameProgress, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		// lastTime is reset before paused is cleared, so the first update does not count the
		// paused time.
		gameProgress.setLastTime(System.currentTimeMillis());
		paused = false;
	}

	/** The game waits while the window has no focus, as when the menu is open. */
	final void onFocusChanged(boolean hasFocus) {
		gameProgress.setLastTime(System.currentTimeMillis());
		focused = hasFocus;
	}

	final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		sizeChanged = true;
	}

	final void surfaceCreated() {
		surfaceExists = true;
	}

	final void surfaceDestroyed() {
		// Waits for a frame being drawn, so nothing is drawn once the surface is gone.
		surfaceLock.acquireUninterruptibly();
		surfaceExists = false;
		surfaceLock.release();
	}

	/**
	 * One frame: nothing runs while busy. 0 clears the completion latch, 1 restarts the timers,
	 * 2 and 3 set busy and open a completion screen once. Then the frame is drawn and the swipe
	 * flags are consumed, one level a gesture.
	 */
	final synchronized void step() {
		// While busy, neither update nor draw runs, so the surface keeps its last frame.
		if (gameProgress.isBusy()) {
			return;
		}
		switch (gameProgress.update(System.currentTimeMillis())) {
		case 0:
			levelCompleted = false;
			break;

		case 1:
			// Both timers restart after a hole, so a level's time counts from the last restart.
			gameProgress.setStartTime(System.currentTimeMillis());
			gameProgress.setLastTime(System.currentTimeMillis());
			break;

		case 2:
			// busy is set first, so the next frames do nothing while the completion screen opens.
			gameProgress.setBusy(true);
			// The result is kept before advanceLevel, so the completion screen reads the finished
			// level.
			gameProgress.save();
			if (!levelCompleted) {
				levelCompleted = true;
				Intent complete = new Intent();
				complete.setClass(context, LevelCompletedScreenActivity.class);
				context.startActivity(complete);

				// Changes only GameSession and the stored preferences; GameProgress's current
				// level stays as it was.
				advanceLevel();
			}
			break;

		case 3:
			// The game activity is finished before the pack screen starts.
			parentActivity.finish();
			gameProgress.setBusy(true);
			if (!levelPackCompleted) {
				// Set and never cleared, so this thread opens the pack screen at most once.
				levelPackCompleted = true;
				Intent levelPackComplete = new Intent();
				levelPackComplete.setClass(context, LevelPackCompletedScreenActivity.class);
				context.startActivity(levelPackComplete);

				advanceLevel();
			}
			break;
		}

		draw();

		// Both flags are cleared after one move, so one gesture moves one level. If both are set
		// in the same frame, only the left swipe acts.
		if (view2D != null && view2D.swipeLeft) {
			parentActivity.nextLevel();
			view2D.swipeLeft = false;
			view2D.swipeRight = false;
		}
		if (view2D != null && view2D.swipeRight) {
			parentActivity.previousLevel();
			view2D.swipeLeft = false;
			view2D.swipeRight = false;
		}
	}

	// Protected methods
	protected void draw() {
		// The lock is held while drawing, so surfaceDestroyed waits for this frame to finish.
		surfaceLock.acquireUninterruptibly();
		try {
			// No canvas is asked for once the surface is gone; a null canvas skips the frame.
			Canvas canvas = surfaceExists ? holder.lockCanvas() : null;
			if (canvas != null) {
				((Renderer2D) renderer).draw(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		} finally {
			surfaceLock.release();
		}
	}

	// Private methods
	private SensorManager sensorManager() {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Stores the progress as GameView_notused.advanceLevel does: the next level becomes current,
	 * or level 0 after the last one. Replaying an earlier level keeps the completed count.
	 */
	private void advanceLevel() {
		// Completed only grows: finishing index 2 with 5 completed keeps 5, and with 1 completed
		// gives 3.
		GameSession.setCompletedCount(Math.max(GameSession.getCompletedCount(),
				gameProgress.getCurrent() + 1));

		SharedPreferences.Editor settings = context.getSharedPreferences(
				"LabyrinthLevelpacks", Context.MODE_PRIVATE).edit();
		// Keys carry the pack id as a prefix: id p1 gives p1completed and p1current.
		settings.putInt(GameSession.getPackId() + "completed", GameSession.getCompletedCount());

		// With 10 levels, finishing index 9 stores 0 as the current level.
		if (gameProgress.getCurrent() + 1 < GameSession.getLevelCount()) {
			settings.putInt(GameSession.getPackId() + "current", gameProgress.getCurrent() + 1);
			GameSession.setCurrentIndex(gameProgress.getCurrent() + 1);
		} else {
			settings.putInt(GameSession.getPackId() + "current", 0);
			GameSession.setCurrentIndex(0);
		}
		// commit writes the preferences to storage on the game thread before returning.
		settings.commit();
	}
}
