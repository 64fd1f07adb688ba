/*
 * Parses text rows into a grid, finds the start cell and keeps the ball's position and speed,
 * which GameProgress changes through the package fields. Rows may differ in length. The width is
 * the longest row, and cells past the end of a shorter row read as walls.
 */
package labyrinth.game;

import java.util.List;

/**
 * One level of a pack: a text grid where '#' is a wall, '.' floor, 'S' the ball's start, 'O' a
 * hole and 'F' the goal. Holds the ball's position and speed in cells, measured from the top left.
 */
public final class Level {

	// Variables
	private final String[] rows;
	private final int width;
	private float startX, startY;
	float ballX, ballY;
	float speedX, speedY;
	private boolean completed;

	// Constructor
	Level(List<String> lines) {
		rows = lines.toArray(new String[lines.size()]);
		int w = 0;
		for (int y = 0; y < rows.length; y++) {
			w = Math.max(w, rows[y].length());
			// Each row takes its first S, and a later row overrides an earlier one. With no S the
			// start stays at 0, 0.
			int x = rows[y].indexOf('S');
			if (x >= 0) {
				// Centres the ball in its cell: S at column 3, row 2 gives 3.5, 2.5.
				startX = x + 0.5f;
				startY = y + 0.5f;
			}
		}
		width = w;
		restart();
	}

	// Public methods

	/** Cells outside the grid are walls. */
	public final char getCell(int x, int y) {
		// Checks against this row's own length, not the grid width.
		if (y < 0 || y >= rows.length || x < 0 || x >= rows[y].length()) {
			return '#';
		}
		return rows[y].charAt(x);
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return rows.length;
	}

	public final float getBallX() {
		return ballX;
	}

	public final float getBallY() {
		return ballY;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/** Puts the ball back on its start, at rest. */
	final void restart() {
		ballX = startX;
		ballY = startY;
		speedX = 0;
		speedY = 0;
	}
}
