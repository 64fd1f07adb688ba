/*
 * Runs the 2D game on a SurfaceView. startGame resets GameProgress to the session's start index
 * and level count, builds and loads a Renderer2D, registers it with GameProgress and starts a
 * GameThread2D. That thread then receives surface creation, size, destruction and focus changes
 * from this view. Each touch ends either as a swipe flag or as a call to open the activity's menu.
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

public class GameView2D extends SurfaceView implements
		SurfaceHolder.Callback, View.OnKeyListener {
	
	GameActivity parentActivity;

	private GameThread2D gameThread = null;
	private GameRenderer renderer;
	
	SurfaceHolder holder;
	Context context;
	
	private float touchDownX;
	/**
	 * Set by onTouchEvent. Right means the finger ended at a larger x than where it went down.
	 */
	boolean swipeLeft;
	boolean swipeRight;

	static final Semaphore surfaceLock = new Semaphore(1);

	
	public GameView2D(Context context) {
		super(context);
		
		this.context = context;
		
		init();

	}

	public GameView2D(Context context, AttributeSet attrs){
		super(context, attrs);     
		this.context = context;
		
		init();
	}

	private void init(){
		// The key listener returns false, so keys fall through to the activity's onKeyDown, where
		// MENU refreshes the items.
		setFocusable(true);
		setOnKeyListener(this);
		holder = getHolder();
		holder.addCallback(this);
	}

	/**
	 * Progress is reset to GameSession's start index and level count before renderer.setLevel
	 * reads gameProgress.getLevel(), so the renderer gets the start level.
	 */
	public final void startGame() {
		GameProgress gameProgress = GameProgress.get(context);
		gameProgress.setStartTime(System.currentTimeMillis());
		long currentTimeMillis = System.currentTimeMillis();
			
		
		gameProgress.setCurrent(GameSession.getStartIndex());
		
		gameProgress.setLevelCount(GameSession.getLevelCount());
		
		gameProgress.setLastTime(currentTimeMillis);
		
		// Any running thread is stopped before a new one starts, so calling startGame twice leaves
		// a single game thread.
		if (gameThread != null){
			gameThread.quit();
			gameThread = null;
		}
		
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		 
		renderer = new Renderer2D(context);
		((Renderer2D)renderer).load();
		
		gameProgress.setRenderer(renderer);
		renderer.setLevel(gameProgress.getLevel());
		
		gameThread = new GameThread2D(this, renderer);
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
			// More than 150 px of horizontal travel between down and up counts as a swipe. For
			// example, down at 100 and up at 300 gives +200, a right swipe, while up at 200 gives
			// only 100 and opens the menu.
			if (Math.abs(curX - touchDownX) > 150.0f) {
				// A swipe made while a level switch holds the busy flag is dropped, not queued.
				if (!GameProgress.get(context).isBusy()){
					if (curX - touchDownX > 0){
						swipeRight = true;
					}
					else{
						swipeLeft = true;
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
