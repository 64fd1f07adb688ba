/*
 * Shows a full-screen page on the continue layout, with the default wallpaper, the header hidden
 * and a fixed message. A tap on the continue view finishes it. Its onPause clears busy on the
 * shared GameProgress, so the game loop steps again once this screen leaves the front.
 */
package labyrinth.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import labyrinth.AppConfig;

/**
 * Shown after the pack's last level. Tapping the screen returns to the level screen.
 */
public class LevelPackCompletedScreenActivity extends Activity implements
		View.OnClickListener {

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(AppConfig.getInstance().continueLayout);
		findViewById(AppConfig.getInstance().continueButtonId).setOnClickListener(this);

		// ImageLoader needs its resources before load decodes the wallpaper.
		ImageLoader.init(this);
		((ImageView) findViewById(AppConfig.getInstance().imageViewId))
				.setImageBitmap(ImageLoader.load(AppConfig.getInstance().defaultImage));
		// INVISIBLE hides the header but keeps its space in the layout.
		findViewById(AppConfig.getInstance().headerTextId).setVisibility(View.INVISIBLE);
		((TextView) findViewById(AppConfig.getInstance().messageTextId))
				.setText("祝贺!\n你通过了这个关卡包的全部关卡.\n\n点击屏幕返回");
	}

	@Override
	protected void onPause() {
		// The game waits while this screen is shown; busy is released when it goes.
		GameProgress.get(null).setBusy(false);
		super.onPause();
	}
}
