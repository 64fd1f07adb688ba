/*
 * Draws the level with OpenGL ES 1.x. setLevel sorts cells into walls, holes and goals and builds
 * vertex buffers. draw places the camera above the board, somewhat toward its bottom edge, and
 * draws the floor, flat squares, wall boxes and the ball in flat colours. setLevel, draw and
 * release share the renderer's lock, so geometry is never drawn half-built. After release, the
 * next draw rebuilds it from the stored level. init sets depth test and vertex-array state on each
 * new GL surface.
 */
package labyrinth.game;

import android.content.Context;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Draws the level with OpenGL ES 1.x, seen from a camera above the board: the floor, the walls as
 * boxes, holes and the goal as flat squares in their own colours, and the ball. Cell (x, y) lies
 * at x, z = x, y with one unit a cell.
 */
public final class Renderer3D implements GameRenderer {

	// Constants
	private static final int SPHERE_STEPS = 12;

	// Variables
	private Level level;
	private List<float[]> walls, holes, goals;
	private FloatBuffer square, sides, sphere;

	// Constructor
	public Renderer3D(Context context) {
	}

	// Public methods
	public final void init(GL11 gl) {
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/** Builds the level's geometry; no GL calls, so any thread may call it. */
	public final synchronized void setLevel(Level level) {
		this.level = level;
		walls = new ArrayList<float[]>();
		holes = new ArrayList<float[]>();
		goals = new ArrayList<float[]>();
		// Each sorted cell is kept as {x, y} and used later as a translation.
		for (int y = 0; y < level.getHeight(); y++) {
			for (int x = 0; x < level.getWidth(); x++) {
				char cell = level.getCell(x, y);
				List<float[]> list = cell == '#' ? walls : cell == 'O' ? holes
						: cell == 'F' ? goals : null;
				if (list != null) {
					list.add(new float[] { x, y });
				}
			}
		}
		// A unit square on the floor, and the four sides of a unit box around it.
		square = buffer(new float[] { 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1 });
		// Ten vertices make one closed strip: bottom and top at corners 0,0 then 1,0, 1,1, 0,1 and
		// back to 0,0.
		sides = buffer(new float[] { 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1,
				0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0 });
		// A unit sphere as strips from pole to pole.
		float[] points = new float[SPHERE_STEPS * (SPHERE_STEPS + 1) * 6];
		// Band i holds 13 longitudes × 2 latitudes = 26 vertices. With 12 bands that makes 312
		// vertices, 936 floats, which is the array size.
		int n = 0;
		for (int i = 0; i < SPHERE_STEPS; i++) {
			for (int j = 0; j <= SPHERE_STEPS; j++) {
				for (int k = i; k <= i + 1; k++) {
					double latitude = Math.PI * k / SPHERE_STEPS;
					double longitude = 2 * Math.PI * j / SPHERE_STEPS;
					points[n++] = (float) (Math.sin(latitude) * Math.cos(longitude));
					// y is the cosine of latitude, so k = 0 is the top pole at 1 and k = 12 the
					// bottom pole at -1.
					points[n++] = (float) Math.cos(latitude);
					points[n++] = (float) (Math.sin(latitude) * Math.sin(longitude));
				}
			}
		}
		sphere = buffer(points);
	}

	public final synchronized void draw(GL10 gl) {
		if (level == null) {
			return;
		}
		// After release, the geometry is rebuilt here from the level still held.
		if (walls == null) {
			setLevel(level);
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		float centerX = level.getWidth() / 2f;
		float centerZ = level.getHeight() / 2f;
		// A 10 × 6 grid gives centre 5, 3 and distance 12, so the eye sits at 5, 12, 6.6.
		float distance = Math.max(level.getWidth(), level.getHeight()) * 1.2f;
		// Up is -z, so grid row 0, at the smallest z, shows at the top of the screen.
		GLU.gluLookAt(gl, centerX, distance, centerZ + distance * 0.3f, centerX, 0, centerZ,
				0, 0, -1);

		gl.glColor4f(0.18f, 0.2f, 0.25f, 1);
		gl.glPushMatrix();
		// Scales the unit square to cover the whole grid at height 0.
		gl.glScalef(level.getWidth(), 1, level.getHeight());
		drawStrip(gl, square, 0, 4);
		gl.glPopMatrix();

		gl.glColor4f(0.02f, 0.02f, 0.02f, 1);
		// Raised 0.01 above the floor so the depth test shows them over it.
		drawAll(gl, holes, square, 4, 0.01f);
		gl.glColor4f(0.2f, 0.75f, 0.3f, 1);
		drawAll(gl, goals, square, 4, 0.01f);
		gl.glColor4f(0.45f, 0.45f, 0.5f, 1);
		// The sides run from height 0 to 1, and the tops are the square lifted to height 1.
		drawAll(gl, walls, sides, 10, 0);
		gl.glColor4f(0.7f, 0.7f, 0.78f, 1);
		drawAll(gl, walls, square, 4, 1);

		gl.glColor4f(0.88f, 0.19f, 0.19f, 1);
		gl.glPushMatrix();
		// The centre sits one radius above the floor so the ball rests on it; ballY maps to z.
		gl.glTranslatef(level.getBallX(), GameProgress.BALL_RADIUS, level.getBallY());
		gl.glScalef(GameProgress.BALL_RADIUS, GameProgress.BALL_RADIUS, GameProgress.BALL_RADIUS);
		for (int i = 0; i < SPHERE_STEPS; i++) {
			// Each band is its own strip, starting at vertex i × 26.
			drawStrip(gl, sphere, i * (SPHERE_STEPS + 1) * 2, (SPHERE_STEPS + 1) * 2);
		}
		gl.glPopMatrix();
	}

	public final synchronized void release() {
		walls = null;
		holes = null;
		goals = null;
		square = null;
		sides = null;
		sphere = null;
	}

	// Private methods
	private static void drawAll(GL10 gl, List<float[]> cells, FloatBuffer shape, int count,
			float height) {
		for (float[] cell : cells) {
			gl.glPushMatrix();
			gl.glTranslatef(cell[0], height, cell[1]);
			drawStrip(gl, shape, 0, count);
			gl.glPopMatrix();
		}
	}

	private static void drawStrip(GL10 gl, FloatBuffer shape, int first, int count) {
		// The pointer is set on every call, since each shape has its own buffer.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, shape);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, first, count);
	}

	private static FloatBuffer buffer(float[] values) {
		// A direct buffer in native byte order, 4 bytes per float, as GL reads it.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds to 0 so GL reads from the first vertex.
		buffer.put(values).position(0);
		return buffer;
	}
}
