/*
 * Canvas renderer for the 2D thread. setLevel stores the level, and draw(Canvas) builds its paints
 * on first use, then paints every cell and the ball, scaled so the whole grid fits. The GL methods
 * do nothing. release drops the wall paint, and the next draw then builds all paints again.
 */
package labyrinth.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Draws the level from above on a Canvas, scaled to fit it: grey walls, dark floor, black holes,
 * a green goal and a red ball.
 */
public final class Renderer2D implements GameRenderer {

	// Variables
	private Level level;
	private Paint wallPaint, floorPaint, holePaint, goalPaint, ballPaint;

	// Constructor
	public Renderer2D(Context context) {
	}

	// Public methods
	public final void load() {
		wallPaint = paint(0xFF9A9AA8);
		floorPaint = paint(0xFF2E3440);
		holePaint = paint(Color.BLACK);
		goalPaint = paint(0xFF30C050);
		ballPaint = paint(0xFFE03030);
	}

	public final void init(GL11 gl) {
	}

	public final void setLevel(Level level) {
		this.level = level;
	}

	public final void draw(GL10 gl) {
	}

	public final void draw(Canvas canvas) {
		if (level == null) {
			return;
		}
		// The wall paint stands in for all five: when it is null, load builds them all.
		if (wallPaint == null) {
			load();
		}
		// A 480 × 800 canvas and a 12 × 20 grid give 40 px a cell. The grid sits at the top left
		// and any spare space stays black.
		float scale = Math.min(canvas.getWidth() / (float) level.getWidth(),
				canvas.getHeight() / (float) level.getHeight());
		canvas.drawColor(Color.BLACK);
		for (int y = 0; y < level.getHeight(); y++) {
			for (int x = 0; x < level.getWidth(); x++) {
				// Cells past the end of a short row come back as '#', so they are painted as
				// walls.
				char cell = level.getCell(x, y);
				canvas.drawRect(x * scale, y * scale, (x + 1) * scale, (y + 1) * scale,
						cell == '#' ? wallPaint : floorPaint);
				if (cell == 'O') {
					canvas.drawCircle((x + 0.5f) * scale, (y + 0.5f) * scale, 0.4f * scale,
							holePaint);
				} else if (cell == 'F') {
					canvas.drawRect((x + 0.1f) * scale, (y + 0.1f) * scale, (x + 0.9f) * scale,
							(y + 0.9f) * scale, goalPaint);
				}
			}
		}
		// Ball coordinates are its centre in cells, so scaling them gives pixels directly.
		canvas.drawCircle(level.getBallX() * scale, level.getBallY() * scale,
				GameProgress.BALL_RADIUS * scale, ballPaint);
	}

	public final void release() {
		wallPaint = null;
	}

	// Private methods
	private static Paint paint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		return paint;
	}
}
