package unnamed;

import java.util.Vector;

public final class SoundPlayer {
	private TreeNode playerNode = Engine.createNode(Engine.defaultRoot());
	private Vector tracks = new Vector();
	private boolean enabled = true;
	private int lockState = 0;
	private int currentTrack = -1;
	private Level level;

	/** Gets a sound player instance **/
	public static SoundPlayer getInstance() {
		GameData gameData = Engine.current();
		if (gameData.soundManager == null) {
			gameData.soundManager = new SoundPlayer();
		}
		return gameData.soundManager;
	}

	public final void setLevel(Level level) {
		this.level = level;
	}

	/** Adds a new track, unless it is already stored. */
	public final void addTrack(int id) {
		// Tracks are keyed by id, so each resource is read only once.
		if (findTrackIndex(id) != -1) {
			return;
		}
		tracks.addElement(new MediaTrack(PackedResourceStream.readBytes(id), id));
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enable) {
		this.enabled = enable;
		if (!enable) {
			stopPlayback();
		}
	}

	/** Gets the current volume. */
	public final int getVolumePercent() {
		// The node volume runs 0..255; 255 maps to 100 and 128 to 50.
		return Engine.volumeOf(playerNode) * 100 / 255;
	}

	/** Sets the flag of the player node for any value other than 0 and 1. */
	public final void setVolume(int percent) {
		Engine.setNodeLooping(percent != 0 && percent != 1, playerNode);
	}

	public final void lock() {
		lockState = 1;
	}

	/** Starts playing a track. */
	public final void playTrack(int number) {
		if (!enabled) {
			return;
		}

		// While locked, a muted player node suppresses playback.
		if (lockState == 1 && Engine.isMuted(playerNode)) {
			return;
		}

		// The running track is stopped first so only one plays at a time.
		stopPlayback();
		addTrack(number);
		// The node is rebound only when the track changes; replaying the same track just restarts
		// it.
		if (number != currentTrack) {
			int index = findTrackIndex(number);
			Engine.bindNode(((MediaTrack) tracks.elementAt(index)).descriptor, playerNode);
			currentTrack = number;
		}
		Engine.startNode(playerNode);
	}

	/** Stops playing the melody. */
	public final void stopPlayback() {
		// Nothing has been bound yet, so there is nothing to stop.
		if (currentTrack == -1) {
			return;
		}
		int number = currentTrack;
		if (currentTrack == number) {
			Engine.stopNode(playerNode);
		}
	}

	public final void setLoopMode(int mode) {
		if (mode == 0) {
			Engine.stopVibration(Engine.activeDisplay());
		} else {
			Engine.startVibration(mode, Engine.activeDisplay());
		}
	}

	/** Finds the track in store. */
	private int findTrackIndex(int n) {
		for (int i = 0; i < tracks.size(); i++) {
			if (((MediaTrack) tracks.elementAt(i)).trackId == n) {
				return i;
			}
		}
		return -1;
	}
}
