/*
 * Abstract base whose constructor makes the new instance Engine.frames.activeTimer, creates the
 * holder's background table if it has none, and stores the creation time in timestamps[0].
 */
package unnamed;

public abstract class GameTimer {
	public boolean active = true;
	public boolean visible = true;
	public boolean initialized;
	public boolean locked;
	public boolean running;
	public int index;
	public int counter = 0;
	public short[] levelsA = new short[0x21];
	public short[] levelsB = new short[0x21];
	public long[] timestamps = null;

	public GameTimer() {
		initialized = true;
		Engine.frames.activeTimer = this;

		FrameHolder holder = Engine.frames;
		if (holder.background == null) {
			holder.background = new DataTable(4);
		}

		timestamps = new long[2];
		timestamps[0] = System.currentTimeMillis();
		timestamps[1] = 0L;
	}
}
