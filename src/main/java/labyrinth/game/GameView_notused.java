/*
 * Drives the game from onDrawFrame on the GL thread, with this GLSurfaceView acting as its own GL
 * renderer. Each frame asks GameProgress.update for a status code, reacts to it, draws through a
 * Renderer3D, and then applies any swipe recorded by onTouchEvent through the parent activity's
 * nextLevel or previousLevel. Finishing a level or a pack opens a result screen and records
 * progress with advanceLevel. The busy flag set at that point stops frame updates until something
 * clears it, such as LevelCompletedScreenActivity.
 */
package labyrinth.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GameView_notused extends GLSurfaceView implements GLSurfaceView.Renderer, View.OnKeyListener {
	private Context context;
	private GameActivity parentActivity;

	private GameRenderer renderer;
	private boolean levelCompleted;
	private boolean levelPackCompleted;
	
	private float touchDownX;
	private boolean swipeLeft, swipeRight;

	public GameView_notused(Context context) {
		super(context);
		
		GameProgress gameProgress = GameProgress.get(context);
		this.context = context;

		renderer = new Renderer3D(context);
		// Requests a 5-6-5 colour buffer with 24-bit depth and no alpha or stencil.
		setEGLConfigChooser(5, 6, 5, 0, 24, 0);
		gameProgress.setRenderer(renderer);
		// setRenderer starts the GL thread, which then calls onSurfaceCreated, onSurfaceChanged
		// and onDrawFrame on this object.
		setRenderer(this);
		// The renderer gets GameProgress's level as it stands here, before the current index is
		// set to the session's start below.
		renderer.setLevel(gameProgress.getLevel());
	
		gameProgress.setStartTime(System.currentTimeMillis());
		long currentTimeMillis = System.currentTimeMillis();

		gameProgress.setCurrent(GameSession.getStartIndex());
		
		gameProgress.setLevelCount(GameSession.getLevelCount());

		gameProgress.setLastTime(currentTimeMillis);
	}


	private void advanceLevel() {
		GameProgress gameProgress = GameProgress.get(context);
		// The completed count becomes current + 1, and the next index wraps to 0 after the last
		// level. For example, with 10 levels and index 9, 10 is not below 10, so 0 is stored.
		GameSession.setCompletedCount(gameProgress.getCurrent()+1);
	
		SharedPreferences.Editor settings
			= getContext().getSharedPreferences("LabyrinthLevelpacks", Context.MODE_PRIVATE).edit();
		settings.putInt(GameSession.getPackId()+"completed",GameSession.getCompletedCount());
		
		if (gameProgress.getCurrent()+1 < GameSession.getLevelCount()){
			settings.putInt(GameSession.getPackId()+"current",gameProgress.getCurrent()+1);
			GameSession.setCurrentIndex(gameProgress.getCurrent()+1);
		}
		else{
			settings.putInt(GameSession.getPackId()+"current",0);
			GameSession.setCurrentIndex(0);
		}
		settings.commit();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While busy, the whole frame is skipped, including drawing and swipe handling.
		if (!(GameProgress.get(context).isBusy())) {
		GameProgress gameProgress = GameProgress.get(context);
		switch (gameProgress.update(System.currentTimeMillis())) {
		case 0:
			// Code 0 clears levelCompleted, so the next completion opens the screen again.
			levelCompleted = false;
			break;

		case 1:
			gameProgress.setStartTime(System.currentTimeMillis());
			gameProgress.setLastTime(System.currentTimeMillis());
			break;

		case 2:
			gameProgress.setBusy(true);
			gameProgress.save();

			// levelCompleted makes the screen open and advanceLevel run once per completion, even
			// if later frames return 2 again.
			if (!levelCompleted) {
				levelCompleted = true;
				Intent complete = new Intent();
				complete.setClass(getContext(),
						LevelCompletedScreenActivity.class);
				getContext().startActivity(complete);
				
				advanceLevel();
			}
			break;

		case 3:
			parentActivity.finish();
			gameProgress.setBusy(true);
			
			// levelPackCompleted keeps the pack screen and advanceLevel from running more than
			// once in this view.
			if (!levelPackCompleted) {
				levelPackCompleted = true;
				Intent levelPackComplete = new Intent();
				levelPackComplete.setClass(getContext(),
						LevelPackCompletedScreenActivity.class);
				getContext().startActivity(levelPackComplete);
				
				advanceLevel();
			}
			break;
		}

		renderer.draw(gl);
	
		// Both flags are cleared after either one is handled, so a frame applies at most one
		// switch, with a left swipe taking precedence.
		if (swipeLeft) {
			parentActivity.nextLevel();
			swipeLeft = false;
			swipeRight = false;
		}
		if (swipeRight) {
			parentActivity.previousLevel();
			swipeLeft = false;
			swipeRight = false;
		}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GL11 gl11 = (GL11) gl;
		gl11.glViewport(0, 0, width, height);
		gl11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl11.glMatrixMode(GL11.GL_PROJECTION);
		gl11.glLoadIdentity();
		// This sets a 70-degree vertical field of view and a depth range of 0.01 to 100. The
		// aspect ratio is width over height, so 480x800 gives 0.6.
		GLU.gluPerspective(gl11, 70.0f, (float) width / height, 0.01f,
				100.0f);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Renderer resources are created here each time the GL surface is created.
		renderer.init((GL11) gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float curX = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = curX;
			break;
		case MotionEvent.ACTION_UP:
			// Unlike GameView2D, swipes are recorded even while busy. They stay set until a frame
			// runs with busy clear and applies them.
			if (Math.abs(curX - touchDownX) > 150.0f) {
				if (curX - touchDownX > 0){
					swipeRight = true;
				}
				else{
					swipeLeft = true;
				}
			} else {
				parentActivity.showMenu();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:

		}

		return true;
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
		GameProgress gameProgress = GameProgress.get(context);
		gameProgress.setVibrator(vibrator);
	}

}
