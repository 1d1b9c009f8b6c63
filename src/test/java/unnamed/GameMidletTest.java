/*
 * Drives GameMidlet's run loop by hand against a 176x220 engine buffer. The tests check how posted
 * events are packed into the queue, that pause and resume reach both the game and its view, and
 * that a key press reaches the view with its mask bit. Before each test, setUp points Engine's
 * static fields at fresh objects and installs a RecordingListener as the app's view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameMidletTest {
	private GameMidlet midlet;
	private GameApp app;
	private RecordingListener listener;

	/** Records the Listener calls that GameMidlet makes. */
	private static final class RecordingListener implements Listener {
		/**
		 * Counts onUpdate calls; the pause test expects exactly one.
		 */
		int pauses;
		/**
		 * Counts onStop calls; the resume test expects exactly one.
		 */
		int resumes;
		int key;

		public void onStart() {
		}

		public void onStop() {
			resumes++;
		}

		public void onUpdate() {
			pauses++;
		}

		public void onTick(long tickTime) {
		}

		public void onPaint(Painter painter) {
		}

		public void onKey(int key) {
			this.key = key;
		}
	}

	@Before
	public void setUp() {
		Emulator.start();
		midlet = new GameMidlet();
		midlet.needsInit = false;
		// run() then handles its queued events and one frame, without scheduling the next frame
		midlet.destroyed = true;
		Engine.frames = new FrameHolder();
		Engine.engine = new Engine(Engine.createBuffer(176, 220));
		app = new GameApp();
		Engine.gameApp = app;
		Engine.gameView = new GameView();
		listener = new RecordingListener();
		app.view = listener;
	}

	@Test
	public void postedEventsDecodeToTheirTypeAndArgument() {
		// 0x12345 splits into high short 1 and low short 0x2345. The queue entry keeps the type in
		// its top 16 bits and the 32-bit argument in bits 16 to 47.
		Engine.postEvent((short) 1, (short) (0x12345 >> 16), (short) 0x12345, midlet);
		// -7 splits into high short -1 and low short 0xFFF9. Casting the extracted 32 bits to int
		// gives back -7.
		Engine.postEvent((short) 2, (short) (-7 >> 16), (short) -7, midlet);
		assertEquals(2, midlet.eventCount);
		assertEquals(1, midlet.eventQueue[0] >>> 48);
		assertEquals(0x12345, (int) ((midlet.eventQueue[0] & 0xffffffff0000L) >>> 16));
		assertEquals(2, midlet.eventQueue[1] >>> 48);
		assertEquals(-7, (int) ((midlet.eventQueue[1] & 0xffffffff0000L) >>> 16));
	}

	@Test
	public void pauseAppPausesTheGameAndItsView() {
		midlet.pauseApp();
		midlet.run();
		assertTrue(midlet.paused);
		assertTrue(app.paused);
		assertEquals(1, listener.pauses);
	}

	@Test
	public void startAppAfterAPauseResumesTheGameAndItsView() {
		midlet.pauseApp();
		midlet.run();
		midlet.startApp();
		midlet.run();
		assertFalse(midlet.paused);
		assertFalse(app.paused);
		assertEquals(-1L, midlet.pausedAt);
		assertEquals(1, listener.resumes);
	}

	@Test
	public void aKeyPressReachesTheListenerWithItsMaskBit() {
		Engine.gameView.keyPressed(-1);
		midlet.run();
		assertEquals(1, listener.key);
		assertEquals(1, app.renderer.keyState);
	}
}
