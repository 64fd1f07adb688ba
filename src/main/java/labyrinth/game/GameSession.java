/*
 * Static copy of the pack chosen to play. setLevelPack copies its id, zip name, level count and
 * progress out of a LevelPack. The game then reads and updates only these copies, not the
 * LevelPack. All fields are unsynchronised statics shared by every thread.
 */
package labyrinth.game;

import labyrinth.screen.level.LevelPack;

/**
 * The pack being played, chosen on the level screen, and its progress.
 */
public final class GameSession {

	// Variables
	private static String packId;
	private static String zipFileName;
	private static int levelCount;
	private static int completedCount;
	private static int currentIndex;

	// Constructor
	private GameSession() {
	}

	// Public methods
	public static void setLevelPack(LevelPack pack) {
		// Must run before a game loads a level, since GameProgress takes the zip name from here.
		packId = pack.getId();
		zipFileName = pack.getZipFileName();
		levelCount = pack.getNumberOfLevels();
		completedCount = pack.getCompleted();
		currentIndex = pack.getCurrent();
	}

	public static String getPackId() {
		return packId;
	}

	public static String getZipFileName() {
		return zipFileName;
	}

	public static int getLevelCount() {
		return levelCount;
	}

	public static int getCompletedCount() {
		return completedCount;
	}

	public static void setCompletedCount(int count) {
		completedCount = count;
	}

	/** The level a game starts at: the pack's stored current level. */
	public static int getStartIndex() {
		return currentIndex;
	}

	public static void setCurrentIndex(int index) {
		currentIndex = index;
	}
}
