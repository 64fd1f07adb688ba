/*
 * Checks where Renderer3D places things by recording every glTranslatef call of one frame through
 * a proxy GL11. It also runs a 3D game to its goal without a GL surface.
 */
package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import labyrinth.screen.level.LevelScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Renderer3DTest {

	@Test
	public void drawsWallsGoalAndBallWhereTheLevelHasThem() {
		// A 4 by 3 level with the start at column 1 and the goal at column 2 of the middle row;
		// the other ten cells are walls.
		Level level = new Level(Arrays.asList("####", "#SF#", "####"));
		level.ballX = 1.7f;
		Renderer3D renderer = new Renderer3D(null);
		renderer.setLevel(level);
		List<String> moves = draw(renderer);
		// Ten translations have y 1.0, as many as the level's wall cells: four in each outer row
		// and two in the middle.
		assertEquals(10, moves.stream().filter(move -> move.contains(" 1.0 ")).count());
		// The goal sits at x 2.0, z 1.0, just above the floor, and the ball's translation carries
		// the ballX of 1.7 set above.
		assertTrue(moves.containsAll(Arrays.asList("0.0 0.0 0.0", "3.0 0.0 2.0", "3.0 1.0 2.0",
				"2.0 0.01 1.0", "1.7 0.3 1.5")));

		renderer.release();
		// init and draw after release give the same frame as before.
		assertEquals(moves, draw(renderer));
	}

	@Test
	public void threeDGameRunsWithoutSurfaceAndReachesTheGoal() throws Exception {
		Games.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0).edit()
				.putBoolean("threeD", true).commit();
		ActivityController<LevelScreenActivity> screen = Games.levelScreen();
		// onItemClick is called on the screen itself, with row 0, the beginner pack.
		screen.get().onItemClick(null, null, 0, 0);
		GameActivity game = Games.game(screen.get()).get();
		assertTrue(Games.view(game) instanceof GameView3D);

		GameProgress progress = GameProgress.get(game);
		Games.tilt(game, -9.8f, 0);
		Games.play(game, progress::isBusy);
		Games.next(game, LevelCompletedScreenActivity.class);
		Games.quit(game);
	}

	/** The translations of one frame, drawn through a GL that records them. */
	private static List<String> draw(Renderer3D renderer) {
		List<String> moves = new ArrayList<String>();
		GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL11.class }, (proxy, method, args) -> {
					if (method.getName().equals("glTranslatef")) {
						moves.add(args[0] + " " + args[1] + " " + args[2]);
					}
					// Returning null suits only void and object-returning methods; a GL call with
					// a primitive result would throw NullPointerException here.
					return null;
				});
		renderer.init(gl);
		renderer.draw(gl);
		return moves;
	}
}
