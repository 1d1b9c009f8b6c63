package unnamed;

import java.util.Vector;

public final class SoundPlayer {
	private TreeNode volume = Engine.createNode(Engine.defaultRoot());
	private Vector tracks = new Vector();
	private boolean enabled = true;
	private int lockState = 0;
	private int currentTrack = -1;
	private Level level;

	/** Gets a sound player instance **/
	public static SoundPlayer getInstance() {
		GameData ginfo = Engine.current();
		if (ginfo.soundManager == null) {
			ginfo.soundManager = new SoundPlayer();
		}
		return ginfo.soundManager;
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
		MediaTrack t = new MediaTrack(PackedResourceStream.readBytes(id), id);
		tracks.addElement(t);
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
		return Engine.volumeOf(volume) * 100 / 255;
	}

	/** Sets the flag of the volume node for any value other than 0 and 1. */
	public final void setVolume(int percent) {
		Engine.setNodeFlag(percent != 0 && percent != 1, volume);
	}

	public final void lock() {
		lockState = 1;
	}

	/** Starts playing a track. */
	public final void playTrack(int number) {
		if (!enabled) {
			return;
		}

		// While locked, a muted volume node suppresses playback.
		if (lockState == 1 && Engine.isMuted(volume)) {
			return;
		}

		// The running track is stopped first so only one plays at a time.
		stopPlayback();
		addTrack(number);
		// The node is rebound only when the track changes; replaying the same track just restarts
		// it.
		if (number != currentTrack) {
			int index;
			index = findTrackIndex(number);
			Engine.bindNode(((MediaTrack) tracks.elementAt(index)).descriptor, volume);
			currentTrack = number;
		}
		Engine.startNode(volume);
	}

	/** Stops playing the melody. */
	public final void stopPlayback() {
		// Nothing has been bound yet, so there is nothing to stop.
		if (currentTrack == -1) {
			return;
		}
		int number = currentTrack;
		if (currentTrack == number) {
			Engine.stopNode(volume);
		}
	}

	public final void setLoopMode(int mode) {
		if (mode == 0) {
			Engine.setLoopMode(Engine.defaultLoop());
		} else {
			Engine.applyLoop(mode, Engine.defaultLoop());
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
