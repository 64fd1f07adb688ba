/*
 * Runs the game on a SurfaceView in 3D or 2D, following the "threeD" preference, which is read at
 * construction and again at each startGame. startGame resets GameProgress to the session's start
 * index and level count, then picks a Renderer3D on a GPU surface or a Renderer2D on a hardware
 * surface. It registers that renderer with GameProgress and starts a GameThread3D, which gets
 * surface, size and focus events from this view. Horizontal swipes switch levels directly through
 * GameProgress with the same steps as the activity's previousLevel and nextLevel, and store the
 * index the same way.
 */
package labyrinth.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.Semaphore;

public class GameView3D extends SurfaceView implements
		SurfaceHolder.Callback, View.OnKeyListener {
	
	GameActivity parentActivity;

	private GameThread3D gameThread = null;
	private GameRenderer renderer;
	
	SurfaceHolder holder;
	Context context;
	
	private float touchDownX;
	
	int renderMode;
	
	boolean ready = true;

	static final Semaphore surfaceLock = new Semaphore(1);

	
	public GameView3D(Context context) {
		super(context);
		this.context = context;
		
		init();

	}

	public GameView3D(Context context, AttributeSet attrs){
		super(context, attrs);     
		this.context = context;
		
		init();
	}

	private void init(){
		loadRenderMode();
		
		setFocusable(true);
		setOnKeyListener(this);
		holder = getHolder();
		holder.addCallback(this);
	}
	
	private void loadRenderMode(){
		if (getContext().getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE)
				.getBoolean("threeD", true))
			renderMode = 1;
		else
			renderMode = 2;
	}
	
	/**
	 * This is the same write as GameActivity's: only indices 0..levelCount-1 reach GameSession and
	 * the packId + "current" key in "LabyrinthLevelpacks".
	 */
	private void saveCurrentLevel() {
		GameProgress gameProgress = GameProgress.get(context);
		SharedPreferences.Editor settings = getContext()
				.getSharedPreferences("LabyrinthLevelpacks", Context.MODE_PRIVATE).edit();
		if (gameProgress.getCurrent() < GameSession.getLevelCount()
				&& gameProgress.getCurrent() >= 0) {
			GameSession.setCurrentIndex(gameProgress.getCurrent());
			settings.putInt(GameSession.getPackId() + "current",
					gameProgress.getCurrent());
			settings.commit();
		}
	}

	public final void startGame() {
		// The mode is read again here, so a change to the "threeD" setting since construction
		// decides which renderer this start uses.
		loadRenderMode();
		GameProgress gameProgress = GameProgress.get(context);
		gameProgress.setStartTime(System.currentTimeMillis());
		long currentTimeMillis = System.currentTimeMillis();
			
		
		gameProgress.setCurrent(GameSession.getStartIndex());
		
		gameProgress.setLevelCount(GameSession.getLevelCount());
		
		gameProgress.setLastTime(currentTimeMillis);
		
		// A running thread is stopped first, so repeated starts leave a single game thread.
		if (gameThread != null){
			gameThread.quit();
			gameThread = null;
		}
		
		if (renderMode == 1){
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			renderer = new Renderer3D(context);
		}
		else{
			holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			renderer = new Renderer2D(context);
		}
		
		gameProgress.setRenderer(renderer);
		renderer.setLevel(gameProgress.getLevel());
		
		gameThread = new GameThread3D(this, renderer);
		gameThread.start();
	}

	public final void pauseGame() {
		gameThread.pause();
	}

	public final void resumeGame(){
		gameThread.unpause();
	}

	public final void refresh() {
		renderer.release();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		gameThread.quit();
		gameThread = null;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float curX = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = curX;
			break;
		case MotionEvent.ACTION_UP:
			// a long horizontal swipe switches the level, a tap opens the menu
			if (Math.abs(curX - touchDownX) > 150.0f) {
				// Positive travel, such as down at 200 and up at 400, is a right swipe and runs
				// the previous-level steps. Negative travel runs the next-level steps.
				if (curX - touchDownX > 0){
					GameProgress gameProgress = GameProgress.get(context);
					// This runs only above index 0 and when busy is clear, and busy is held for
					// the step. A level that is already completed changes nothing.
					if ((gameProgress.getCurrent() > 0) && !gameProgress.isBusy()) {
						gameProgress.setBusy(true);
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
				else{
					GameProgress gameProgress = GameProgress.get(context);
					// The index must be below both the completed count and the level count, the
					// same rule that enables the activity's Next item.
					if ((gameProgress.getCurrent() < GameSession.getCompletedCount())
							&& (gameProgress.getCurrent() < gameProgress.getLevelCount())
							&& !gameProgress.isBusy()) {
						gameProgress.setBusy(true);
						if (!gameProgress.getLevel().isCompleted()) {
							gameProgress.getLevel().setCompleted(true);
							// The index is stored only when GameProgress.nextLevel() returns true.
							if (gameProgress.nextLevel())
								saveCurrentLevel();
							gameProgress.setLastTime(System.currentTimeMillis());
							gameProgress.save();
						}
						gameProgress.setBusy(false);
					}
				}
			} else {
				parentActivity.showMenu();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:

		}
		// Returning true for ACTION_DOWN is what lets the view receive the matching ACTION_UP.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		gameThread.onFocusChanged(hasWindowFocus);
	}

	public void setCurrentLevel(Level level) {
		// The renderer is given the level GameProgress currently holds.
		renderer.setLevel(GameProgress.get(context).getLevel());
	}

	public void setParentActivity(GameActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public void setSettings(SharedPreferences settings) {
		GameProgress gameProgress = GameProgress.get(context);
		if (gameProgress != null){
			gameProgress.load(settings);
		}
	}

	public void setVibrator(Vibrator vibrator) {
		GameProgress.get(context).setVibrator(vibrator);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// The thread gets the new surface size on every change, including the first one after
		// creation.
		gameThread.setSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		gameThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		gameThread.surfaceDestroyed();
	}
}
