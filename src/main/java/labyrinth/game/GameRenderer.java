/*
 * Lets both game threads draw either renderer. GameProgress hands each new level to setLevel, and
 * drawing goes through init and draw.
 */
package labyrinth.game;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Draws the level that GameProgress plays.
 */
public interface GameRenderer {

	/** Called on each new GL surface. */
	void init(GL11 gl);

	void setLevel(Level level);

	void draw(GL10 gl);

	/** Drops what the renderer holds; a later draw builds it again. */
	void release();
}
