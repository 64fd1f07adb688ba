/*
 * Holds one pack's id, display name, author, level count, progress and zip file name. Only
 * completed and current can change. completed is a count of finished levels and current a 0-based
 * index, the values GameSession copies. Without an equals override, lists match packs by identity.
 */
package labyrinth.screen.level;

/**
 * One level pack: its plist's id, name and author, its level count, progress and zip file name.
 */
public final class LevelPack {

	// Variables
	private String id;
	private String name;
	private String author;
	private int numberOfLevels;
	private int completed;
	private int current;
	private String zipFileName;

	// Constructor
	public LevelPack(String id, String name, String author, int numberOfLevels,
			int completed, int current, String zipFileName) {
		this.id = id;
		this.name = name;
		this.author = author;
		this.numberOfLevels = numberOfLevels;
		this.completed = completed;
		this.current = current;
		this.zipFileName = zipFileName;
	}

	// Public methods
	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getAuthor() {
		return author;
	}

	public final int getNumberOfLevels() {
		return numberOfLevels;
	}

	public final int getCompleted() {
		return completed;
	}

	public final void setCompleted(int completed) {
		this.completed = completed;
	}

	public final int getCurrent() {
		return current;
	}

	public final void setCurrent(int current) {
		this.current = current;
	}

	public final String getZipFileName() {
		return zipFileName;
	}
}
