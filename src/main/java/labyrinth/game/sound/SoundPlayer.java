/*
 * Plays sound effects and background music, with one MediaPlayer per sound, all created up front
 * from resource ids in AppConfig. Each play method checks the enabled flag, rewinds its player to
 * the start and then starts it, so a repeated call restarts the clip rather than layering a second
 * copy. The speed sound picks one of three clips by speed band and scales its volume with speed.
 */
package labyrinth.game.sound;

import android.content.Context;
import android.media.MediaPlayer;

import labyrinth.AppConfig;

public final class SoundPlayer {

	// Variables
	private MediaPlayer tapSound;
	private MediaPlayer lowSound;
	private MediaPlayer midSound;
	private MediaPlayer highSound;
	private MediaPlayer music;

	/**
	 * When false, the play methods return silently; setEnabled does not stop a clip that is
	 * already playing.
	 */
	private boolean enabled = true;

	// Constructor
	public SoundPlayer(Context context) {
		tapSound = MediaPlayer.create(context, AppConfig.getIds().tapSoundId);
		music = MediaPlayer.create(context, AppConfig.getIds().musicId);
		lowSound = MediaPlayer.create(context, AppConfig.getIds().lowSoundId);
		midSound = MediaPlayer.create(context, AppConfig.getIds().midSoundId);
		highSound = MediaPlayer.create(context, AppConfig.getIds().highSoundId);
		music.seekTo(0);
		// Music plays at 15% volume on both channels.
		music.setVolume(0.15f, 0.15f);
	}

	// Public methods
	
	public final void playTap() {
		if (enabled) {
			tapSound.seekTo(0);
			tapSound.start();
		}
	}

	public final void playSpeedSound(float speed) {
		if (enabled) {
			// Volume grows linearly with speed: speed 8 gives 0.2 and speed 40 gives 1.0.
			float volume = speed / 40f;
			// Bands: above 5 and below 10 is low, 10 up to 20 is mid, and 20 or more is high; a
			// speed of 5 or less plays nothing.
			if (speed > 5 && speed < 10) {
				lowSound.setVolume(volume, volume);
				lowSound.seekTo(0);
				lowSound.start();
			} else if (speed >= 10 && speed < 20) {
				midSound.setVolume(volume, volume);
				midSound.seekTo(0);
				midSound.start();
			} else if (speed >= 20) {
				highSound.setVolume(volume, volume);
				highSound.seekTo(0);
				highSound.start();
			}
		}
	}

	public final void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public final void playMusic() {
		if (enabled) {
			music.seekTo(0);
			music.start();
		}
	}
}
