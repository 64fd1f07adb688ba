/*
 * Checks the level screen's rows for the bundled packs, deletion of a pack through the context
 * menu, and a pack whose plist has no zip. Rows are read through the adapter's getView. Context
 * items are faked with a proxy MenuItem that carries the row position.
 */
package labyrinth.screen.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;

import labyrinth.game.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelScreenActivityTest {

	@Before
	public void setUp() throws Exception {
		Games.reset();
	}

	@Test
	public void listsTheBundledPacks() {
		LevelScreenActivity screen = Games.levelScreen().get();
		// The title and the two rows come from the bundled beginner and holes packs; 当前 shows the
		// stored index 0 as 1.
		assertEquals("点击关卡包开始游戏", screen.getTitle().toString());
		assertEquals(2, screen.getAdapter().getCount());
		assertRow(screen, 0, "入门", "By: Labyrinth", "关卡 3  完成 0  当前 1");
		assertRow(screen, 1, "陷阱", "By: Labyrinth", "关卡 2  完成 0  当前 1");
	}

	@Test
	public void deletesAPackOnlyWhenAsked() {
		LevelScreenActivity screen = Games.levelScreen().get();
		SharedPreferences prefs = screen.getSharedPreferences("LabyrinthLevelpacks", 0);
		// Item 7 at row 1 leaves the list as it was; only item 6 deletes.
		screen.onContextItemSelected(item(7, 1));
		assertEquals(2, screen.getAdapter().getCount());

		screen.onContextItemSelected(item(6, 1));
		assertEquals(1, screen.getAdapter().getCount());
		assertRow(screen, 0, "入门", "By: Labyrinth", "关卡 3  完成 0  当前 1");
		// Deleting removes both of the pack's files and its "holes" preference keys, while the
		// other pack's keys stay.
		assertFalse(new File(screen.getFilesDir(), "2_Holes_1.zip").exists());
		assertFalse(new File(screen.getFilesDir(), "2_Holes_1.plist").exists());
		assertFalse(prefs.contains("holescompleted"));
		assertTrue(prefs.contains("beginnercompleted"));
	}

	@Test
	public void countsNoLevelsForAPackWithoutItsZip() throws Exception {
		// Written straight into the files directory before the screen loads, with no zip beside
		// it.
		FileWriter plist = new FileWriter(new File(RuntimeEnvironment.getApplication()
				.getFilesDir(), "3_Extra_1.plist"));
		plist.write("<plist><dict><key>id</key><string>extra</string><key>name</key>"
				+ "<string>Extra</string><key>author</key><string>Me</string></dict></plist>");
		plist.close();
		LevelScreenActivity screen = Games.levelScreen().get();
		// 3_Extra_1.plist sorts after the bundled files, so its pack is row 2, counted as 0
		// levels.
		assertEquals(3, screen.getAdapter().getCount());
		assertRow(screen, 2, "Extra", "By: Me", "关卡 0  完成 0  当前 1");
	}

	static void assertRow(LevelScreenActivity screen, int index, String... texts) {
		// Children are compared in order: name, author line, stats line; passing fewer texts
		// checks fewer children.
		LevelItemView row = (LevelItemView) screen.getAdapter().getView(index, null, null);
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], ((TextView) row.getChildAt(i)).getText().toString());
		}
	}

	/** A context menu's item for the list row at the position. */
	private static MenuItem item(int id, int position) {
		// The position also serves as the row id; the target view is null.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null,
				position, position);
		// The proxy answers getItemId and getMenuInfo and returns null for everything else, so a
		// call expecting a primitive, such as isEnabled, would throw NullPointerException.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
				new Class<?>[] { MenuItem.class }, (proxy, method, args) -> method.getName()
						.equals("getItemId") ? (Object) id : method.getName().equals(
						"getMenuInfo") ? info : null);
	}
}
