/*
 * Runs the launcher activity under Robolectric against a local level server on a free port and
 * records what it shows. It waits for the pack list, then prints the title and each row's three
 * texts. It then lays the window out at 480 by 800 and saves it as a PNG.
 */
package labyrinth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import labyrinth.game.Games;
import labyrinth.screen.level.LevelItemView;
import labyrinth.screen.level.LevelScreenActivity;
import levelserver.LevelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, Robolectric, with the level server stand-in: the launcher
 * activity's title and pack rows are printed and its screen saved to target/start.png. Not part
 * of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Clears the game singleton and the AppConfig flags that earlier runs in the same JVM may
		// have left.
		Games.reset();
		// Port 0 lets the system pick any free port, which is read back below to build the server
		// address.
		HttpServer server = LevelServer.start(0, new File("stubs/levelserver/data"));
		AppConfig.levelServer = "http://127.0.0.1:" + server.getAddress().getPort();
		Context app = RuntimeEnvironment.getApplication();
		// The launcher intent names the main activity; asSubclass throws ClassCastException unless
		// that class is a LevelScreenActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LevelScreenActivity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(
						LevelScreenActivity.class), launch).setup().get();
		// The loader fills the adapter later on the UI thread, so rows are read only once at least
		// one exists; waitFor gives up after 500 rounds without failing.
		Games.waitFor(() -> screen.getAdapter().getCount() > 0);

		System.out.println(screen.getTitle());
		for (int i = 0; i < screen.getAdapter().getCount(); i++) {
			LevelItemView row = (LevelItemView) screen.getAdapter().getView(i, null, null);
			// Children 0, 1 and 2 hold the name, the author line and the stats line, for example
			// "入门 | By: Labyrinth | 关卡 3  完成 0  当前 1".
			System.out.println(((TextView) row.getChildAt(0)).getText() + " | "
					+ ((TextView) row.getChildAt(1)).getText() + " | "
					+ ((TextView) row.getChildAt(2)).getText());
		}

		View root = screen.getWindow().getDecorView();
		// EXACTLY specs force the bitmap's 480 by 800 size, since nothing has laid the window out
		// at that size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The first frame starts the rows' fade-in. Drawn outside the window's frame clock it
		// would stay at its start, so it is ended before the frame that is saved.
		root.draw(new Canvas(bitmap));
		ListView list = screen.findViewById(AppConfig.getIds().levelList);
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).clearAnimation();
		}
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}
}
