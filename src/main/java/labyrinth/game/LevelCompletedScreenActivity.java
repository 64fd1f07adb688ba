/*
 * Shows a full-screen result once a level is finished. The wallpaper is chosen by the display's
 * aspect ratio and the message is built from GameProgress's last result. Tapping continue clears
 * GameProgress's busy flag, moves it to the next level and returns to the game. Pausing or
 * stopping this screen also clears the flag, and Back goes to LevelScreenActivity instead.
 */
package labyrinth.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import labyrinth.AppConfig;
import labyrinth.screen.level.LevelScreenActivity;

public class LevelCompletedScreenActivity extends Activity implements
		View.OnClickListener {
	private View continueButton;
	private GameProgress progress;

	@Override
	public void onClick(View v) {
		// Busy is cleared first so level switching and the frame loop can run again. Last time is
		// then reset so the next level's timing starts now.
		progress.setBusy(false);
		progress.nextLevel();
		progress.setLastTime(System.currentTimeMillis());
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(AppConfig.getInstance().continueLayout);
		progress = GameProgress.get(null);

		continueButton = findViewById(AppConfig.getInstance().continueButtonId);
		continueButton.setOnClickListener(this);

		int wallpaper = AppConfig.getInstance().defaultImage;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// ImageLoader is initialised with the view's context before load is called.
		ImageLoader.init(findViewById(AppConfig.getInstance().imageViewId)
				.getContext());
		ImageView image = (ImageView) findViewById(AppConfig.getInstance().imageViewId);
		// Height over width picks the image. Height 480 over width 320 gives exactly 1.5 and
		// tallImage, 800 over 600 gives about 1.333 and wideImage, and 854 over 480 gives about
		// 1.78 and keeps defaultImage.
		float ratio = (float) metrics.heightPixels / metrics.widthPixels;
		if (ratio == 1.5f){
			wallpaper = AppConfig.getInstance().tallImage;
		}else if (ratio < 1.4f && ratio > 1.3f){			
			wallpaper = AppConfig.getInstance().wideImage;
		}
		
		image.setImageBitmap(ImageLoader.load(wallpaper));	

		
		TextView headerView = (TextView) findViewById(AppConfig.getInstance().headerTextId);
		TextView messageView = (TextView) findViewById(AppConfig.getInstance().messageTextId);
		LevelResult result = progress.getResult();
		DecimalFormat df= new DecimalFormat("0.00");
		// Above SDK 7 the text goes into the message view and the header is hidden; otherwise the
		// roles are swapped. The number shown is levelNumber+1, and seconds use two decimals, so
		// 12.3 shows as "12.30".
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1  ){
		messageView.setText("祝贺!" +"\n"+"你通过关卡 "
				+ (result.levelNumber + 1) +"."
				+"\n"+"耗时 " + df.format(result.seconds)+"秒."+"\n"+"\n"+"点击屏幕玩下一关");
		headerView.setVisibility(View.INVISIBLE);
		}else{
			headerView.setText("祝贺!" +"\n"+"你通过关卡 "
					+ (result.levelNumber + 1) +"."
					+"\n"+"耗时 " + df.format(result.seconds)+"秒."+"\n"+"\n"+"点击屏幕玩下一关");
			messageView.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent backToSelect = new Intent();
			backToSelect.setClass(this, LevelScreenActivity.class);
			// CLEAR_TOP finishes the activities above an existing LevelScreenActivity in the task,
			// returning straight to level selection. false is returned without calling super.
			backToSelect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backToSelect);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Clearing busy on pause and on stop means leaving this screen by any route does not leave
		// the flag set, which would block level switching.
		progress.setBusy(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		progress.setBusy(false);
		super.onStop();
	}
}
