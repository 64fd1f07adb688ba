/*
 * Record made by GameProgress.save: the level's index from 0 and the seconds from its start to the
 * last update.
 */
package labyrinth.game;

/**
 * The finished level's index and the seconds it took.
 */
public final class LevelResult {
	public final int levelNumber;
	public final float seconds;

	LevelResult(int levelNumber, float seconds) {
		this.levelNumber = levelNumber;
		this.seconds = seconds;
	}
}
