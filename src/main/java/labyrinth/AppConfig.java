/*
 * Holds the resource ids the screens read and a few static values they share. The id fields are
 * instance fields on one object, built when the class loads, so getInstance and getIds never
 * return null and need no call order. The static fields are plain mutable globals with no locking.
 * Any screen that changes one changes it for every other screen that reads it.
 */
package labyrinth;

import labyrinth.screen.level.LocalLevelLoader;

/**
 * Resource ids the screens read, and the settings shared between them.
 */
public final class AppConfig {

	// Variables
	private static final AppConfig instance = new AppConfig();

	/** Set while the settings screen was opened from a game. */
	public static boolean settingsRequested = false;
	/** Read by the level screen's onResume, which then starts the game again. */
	public static boolean startGameOnResume = false;
	/**
	 * One loader shared by every screen that reads this field; assigning a new one replaces it for
	 * all of them.
	 */
	public static LocalLevelLoader levelPackLoader = new LocalLevelLoader(null);
	/** Address of the level server; runs and tests point it at a server on this machine. */
	public static String levelServer = "http://levels.example";

	/**
	 * Layout and view ids are compile-time R constants, the same on every instance.
	 */
	public final int levelScreenLayout = R.layout.level_screen;
	public final int levelScreenRoot = R.id.level_screen_root;
	public final int levelList = R.id.level_list;

	public final int continueLayout = R.layout.continue_screen;
	public final int continueButtonId = R.id.continue_view;
	public final int imageViewId = R.id.wallpaper;
	public final int headerTextId = R.id.header_text;
	public final int messageTextId = R.id.message_text;

	public final int defaultImage = R.drawable.wallpaper_default;
	public final int tallImage = R.drawable.wallpaper_tall;
	public final int wideImage = R.drawable.wallpaper_wide;

	public final int settingsIcon = R.drawable.icon_settings;
	public final int levelSelectIcon = R.drawable.icon_level_select;
	public final int previousIcon = R.drawable.icon_previous;
	public final int nextIcon = R.drawable.icon_next;
	public final int createIcon = R.drawable.icon_create;
	public final int downloadIcon = R.drawable.icon_download;

	public final int tapSoundId = R.raw.tap;
	public final int musicId = R.raw.music;
	public final int lowSoundId = R.raw.low;
	public final int midSoundId = R.raw.mid;
	public final int highSoundId = R.raw.high;

	// Constructor
	private AppConfig() {
	}

	// Public methods
	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Returns the same object as getInstance, so both names reach one set of ids.
	 */
	public static AppConfig getIds() {
		return instance;
	}
}
