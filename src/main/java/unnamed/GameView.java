/*
 * Provides the full-screen canvas for the game. Hiding it pauses the game, and showing it again
 * resumes play and asks for a redraw. Key presses and releases go into the MIDlet's event queue as
 * types 1 and 2 instead of being handled here. paint holds the shared render lock, clears a
 * pending rectangle, and then lets the current app draw through its renderer's painter.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {

  private Engine engine;

   public GameView() {

	   this.setFullScreenMode(true);

      this.engine = Engine.engine;
   }

   public final void hideNotify() {
     // Records that the pause came from hiding, which lets the paused game loop resume once
     // isShown returns true again.
     Engine.pauseGame(Engine.activeMidlet);
      Engine.activeMidlet.wasHidden = true;
   }

   public final void showNotify() {
      // Shown again, so the paused loop has nothing left to wait for; a flag left set would undo
      // the next pauseApp at once.
      Engine.activeMidlet.wasHidden = false;
      Engine.activeMidlet.startOrResume();
      Engine.postEvent((short)7, (short)0, (short)0, Engine.activeMidlet);
   }

   public final void sizeChanged(int width, int height) {
   }

   public final void keyPressed(int keyCode) {
	   // Passes the key code as its upper and lower 16-bit halves, so negative key codes such as
	   // -5 arrive as a high half of -1 and a low half of -5.
	   Engine.postEvent((short)1, (short)(keyCode >> 16), (short)keyCode, Engine.activeMidlet);
   }

   public final void keyReleased(int keyCode) {
	   Engine.postEvent((short)2, (short)(keyCode >> 16), (short)keyCode, Engine.activeMidlet);
   }

   public int elapsedMs;

   private boolean initialized;

   public final void paint(Graphics graphics) {
      Object lock = Engine.renderLock;
      synchronized(lock) {
         if (!this.initialized) {
            this.initialized = true;
         }

        Engine target = this.engine;
        target.graphics = graphics;
         Engine shared = Engine.engine;
         // Each pending clear count fills clearRect once in black.
         if (shared.clearCount > 0) {
            --shared.clearCount;
            short[] rgb = new short[]{0, 0, 0};

            short x = (short)Engine.engine.clearRect[0];
            short y = (short)Engine.engine.clearRect[1];
            short width = (short)Engine.engine.clearRect[2];
            short height = (short)Engine.engine.clearRect[3];
            int previousColor = shared.graphics.getColor();
            shared.graphics.setColor(rgb[0], rgb[1], rgb[2]);
            shared.graphics.fillRect(x, y, width, height);
            // Restores the earlier color with its top byte masked off, leaving only the 24-bit RGB
            // value.
            shared.graphics.setColor(previousColor & 16777215);
         }

        GameTimer timer = Engine.frames.activeTimer;
        GameCanvas canvas = ((GameApp)timer).renderer;
        Engine paintTarget = shared;
        Painter painter;
        // Detaches and disables the painter before attaching it to the shared engine, so it never
        // keeps an earlier target.
        if (canvas.painter.enabled) {
        	painter = canvas.painter;
        	painter.engine = null;
           painter.enabled = false;
        }

        painter = canvas.painter;
        painter.engine = paintTarget;
        Engine.currentApp().view.onPaint(canvas.painter);
         Engine.frames.activeTimer.visible = false;
      }

      Engine.redrawNeeded = false;
      // A repaint that a resume asked for keeps redrawing on for one more frame after this paint
      // has cleared the flag.
      if (Engine.activeMidlet.repaintPending) {
         Engine.redrawNeeded = true;
         Engine.frames.activeTimer.visible = true;
         Engine.activeMidlet.repaintPending = false;
      }

   }
}
