/*
 * View callbacks; GameCanvas passes each mapped key press to onKey.
 */
package unnamed;

public interface Listener {
	void onStart();

	void onStop();

	void onUpdate();

	void onTick(long tickTime);

	void onPaint(Painter painter);

	void onKey(int key);
}
