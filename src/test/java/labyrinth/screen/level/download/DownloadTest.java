/*
 * Runs the download paths against a local level server on a free port. It covers custom levels
 * fetched by player ID through the screen's menu dialogs, a failed connection, and a pack picked
 * from the server's list. Each test gets an empty data folder with a custom subfolder, into which
 * writeCustom puts the player's pack mid-test.
 */
package labyrinth.screen.level.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import labyrinth.AppConfig;
import labyrinth.game.Games;
import labyrinth.screen.level.LevelItemView;
import labyrinth.screen.level.LevelScreenActivity;
import levelserver.LevelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private File folder;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Games.reset();
		// A new temporary folder per test, so custom files from another test are never served.
		folder = Files.createTempDirectory("levelserver").toFile();
		new File(folder, "custom").mkdir();
		// serve also points AppConfig.levelServer at the new port.
		serve(folder);
	}

	@After
	public void tearDown() {
		// Stops whichever server serve started last, including one a test swapped in.
		server.stop(0);
	}

	@Test
	public void customLevelsNotFoundThenFoundThenUpdated() throws Exception {
		LevelScreenActivity screen = Games.levelScreen().get();
		// A second RemoteLevelSource reads the same stored ID the screen's own source uses.
		String id = new RemoteLevelSource(screen).getId();
		AlertDialog dialog = create(screen);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("ID 是: " + id));

		// Nothing is on the server yet, so the answer is the 没找到关卡 dialog.
		AlertDialog notFound = click(dialog);
		assertEquals("没找到关卡", shadowOf(notFound).getTitle().toString());
		writeCustom(id, 1);
		// Retrying from that dialog after writeCustom downloads the pack and adds it as a third
		// row.
		click(notFound);
		assertEquals(3, screen.getAdapter().getCount());
		// The custom pack is row 0; its plist gives the name 我的关卡 and its zip holds one level.
		assertStats(screen, "我的关卡", "关卡 1  完成 0  当前 1");

		writeCustom(id, 2);
		// A second download replaces both files, and the stats show 2 levels because storePackInfo
		// dropped the cached count.
		click(create(screen));
		assertStats(screen, "我的关卡", "关卡 2  完成 0  当前 1");
	}

	@Test
	public void customLevelsWithoutServerFail() {
		// With the server stopped the connection is refused, which DownloadHelper reports as
		// FAILED and the screen as 连接失败; only the two bundled packs remain.
		server.stop(0);
		LevelScreenActivity screen = Games.levelScreen().get();
		AlertDialog failed = click(create(screen));
		assertEquals("连接失败", shadowOf(failed).getTitle().toString());
		assertEquals(2, screen.getAdapter().getCount());
	}

	@Test
	public void packFromTheServersListIsListedBack() throws Exception {
		server.stop(0);
		// The data folder under stubs/levelserver lists 3_Mountains_1 first.
		serve(new File("stubs/levelserver/data"));
		ActivityController<LevelScreenActivity> screen = Games.levelScreen();
		// Options item 5 opens RemoteLevelScreenActivity.
		screen.get().onOptionsItemSelected(new RoboMenuItem(5));
		RemoteLevelScreenActivity remote = Games.next(screen.get(), RemoteLevelScreenActivity.class)
				.get();
		assertEquals("3_Mountains_1", remote.getListAdapter().getItem(0));
		// The tap downloads 3_Mountains_1.plist and 3_Mountains_1.zip and closes the screen.
		remote.getListView().performItemClick(null, 0, 0);
		assertTrue(remote.isFinishing());

		// Resuming reloads the list, which now finds the new pack and shows its name 山路 in row 2.
		screen.pause().resume();
		Games.waitFor(() -> screen.get().getAdapter().getCount() == 3);
		LevelItemView row = (LevelItemView) screen.get().getAdapter().getView(2, null, null);
		assertEquals("山路", ((TextView) row.getChildAt(0)).getText().toString());
	}

	private void serve(File data) throws Exception {
		server = LevelServer.start(0, data);
		AppConfig.levelServer = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** 创建自己的关卡 from the menu. */
	private static AlertDialog create(LevelScreenActivity screen) {
		screen.onOptionsItemSelected(new RoboMenuItem(4));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's 下载 or 重试 and answers the dialog shown next. */
	private static AlertDialog click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the latest dialog is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertStats(LevelScreenActivity screen, String name, String stats) {
		LevelItemView row = (LevelItemView) screen.getAdapter().getView(0, null, null);
		assertEquals(name, ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(stats, ((TextView) row.getChildAt(2)).getText().toString());
	}

	/** The player's custom pack on the server, with the number of levels. */
	private void writeCustom(String id, int levels) throws Exception {
		// The author is the player ID, and the id "custom" names the pack's preference keys.
		Files.write(new File(folder, "custom/" + id + ".plist").toPath(), ("<plist><dict>"
				+ "<key>id</key><string>custom</string><key>name</key><string>我的关卡</string>"
				+ "<key>author</key><string>" + id + "</string></dict></plist>")
				.getBytes(StandardCharsets.UTF_8));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder,
				"custom/" + id + ".zip")))) {
			for (int i = 1; i <= levels; i++) {
				// Entries 1.txt, 2.txt and so on each hold the same 4 by 3 level, so the entry
				// count is the level count.
				zip.putNextEntry(new ZipEntry(i + ".txt"));
				zip.write("####\n#SF#\n####\n".getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
