/*
 * Runs the game loop of a MIDlet. On first start, startOrResume builds the shared Engine objects
 * and starts a thread, and run then does one frame per call. Each frame first drains eventQueue,
 * which key presses, pause, resume, show and load requests fill. It then either idles while paused
 * or advances timers and repaints, and finally hands itself back to the display with callSerially
 * until destroyed is set. The render lock that run takes is the one GameView.paint takes, so event
 * handling, frame updates and painting never overlap.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import com.ea.sdk.SDKMIDlet;

public class GameMidlet extends SDKMIDlet implements Runnable {

    private long startTime = System.currentTimeMillis();
    public long pausedAt = -1L;
    public long[] eventQueue = new long[8];
    public int eventCount;
    public volatile boolean paused;
    public boolean needsInit;
    public volatile boolean resumeRequested;
    public boolean dirty;
    public boolean ready;
    public String statusText = "";
    private long resumeTime = System.currentTimeMillis();
    public volatile boolean destroyed;

    public boolean repaintPending;
    public boolean wasHidden;
    public Thread gameThread;

    public void startApp() {
      startOrResume();
   }

  /**
   * Moves startTime forward by the length of the pause, so frame time leaves out time spent
   * paused: with startTime 0, pausedAt 5000 and now 8000, startTime becomes 3000. Only the first
   * call that has needsInit set builds the engine and starts the thread. Later calls post a resume
   * event (type 6), and only when a pause or resume is pending.
   */
  public final void startOrResume() {
      if (pausedAt != -1L) {
         startTime += System.currentTimeMillis() - pausedAt;
         pausedAt = -1L;
      }

      if (gameThread == null && needsInit) {
         gameThread = new Thread(this);
         Engine.frames = new FrameHolder();
         Engine.frames.model = this;
         Engine.engine = new Engine(Engine.createBuffer(176, 220));
         Engine.gameApp = new GameApp();
         gameThread.start();
      } else if (resumeRequested || paused) {
         Engine.postEvent((short)6, (short)0, (short)0, this);
      }

   }

  public void pauseApp() {
      Engine.pauseGame(this);
   }

  public void destroyApp(boolean unconditional) {
      if (!destroyed) {
         destroyed = true;
      }
   }

  /**
   * Does one frame and ends by rescheduling itself, so after the first run on gameThread, later
   * frames run through Display.callSerially.
   */
  public void run() {
      if (Engine.gameView == null) {
         Engine.gameView = new GameView();
         Engine.redrawNeeded = false;
         Display.getDisplay(this).setCurrent(Engine.gameView);
         needsInit = false;
      }

      long frameStart = System.currentTimeMillis();
      Object lock = Engine.renderLock;
      synchronized(lock) {

         while (eventCount > 0) {
            short eventType;
            int eventArg;
            // each queued event holds its type in the top 16 bits and its argument in the next 32 bits
            synchronized(eventQueue) {
               long event = eventQueue[0];
               eventType = (short) (event >>> 48);
               eventArg = (int) ((event & 0xffffffff0000L) >>> 16);
               if (eventCount > 1) {
                  // Shifts the queue left by one slot, keeping arrival order: with three events a,
                  // b and c, slot 0 becomes b and slot 1 becomes c.
                  for (int i = 0; i < 7; ++i) {
                     eventQueue[i] = eventQueue[i + 1];
                  }
               }

               --eventCount;
            }

            switch(eventType) {
            case 1:
               Engine.onKeyPressed(eventArg);
               break;
            case 2:
               Engine.onKeyReleased(eventArg);
               break;
            case 3:
               // Changes the level only when it differs from the current counter, so repeats of
               // the same value do nothing.
               if (Engine.gameApp.counter != eventArg) {
                  Engine.setTimerLevel(eventArg, false, Engine.gameApp);
               }
               break;
            case 4:
               Engine.setTimerLevel(eventArg, true, Engine.gameApp);
               break;
            case 5:
               resumeRequested = false;
               paused = true;
               GameTimer pausingTimer = Engine.frames.activeTimer;
               if (pausingTimer.active) {
                  pausingTimer.active = false;
                  pausingTimer.visible = true;

                  for (int level = 0; level < 33; ++level) {
                     Engine.setTimerLevel(pausingTimer.levelsB[level], true, pausingTimer);
                  }
               }

               GameTimer stoppingTimer;
               // Marks the running timer as stopped and records the stop time in timestamps[1],
               // which case 6 uses to measure how long the pause lasted.
               if (!((stoppingTimer = Engine.frames.activeTimer).running)) {
                  stoppingTimer.running = true;
                  stoppingTimer.timestamps[1] = System.currentTimeMillis();
                  GameApp pausingApp;
                  if (!(pausingApp = (GameApp)stoppingTimer).paused) {
                     pausingApp.view.onUpdate();
                     pausingApp.paused = true;
                  }
               }
               break;
            case 6:
               resumeTime = System.currentTimeMillis();
               if (!paused) {
                  // A resume while the game is not paused only refreshes the resume time and moves
                  // on to the next event.
                  continue;
               }

               GameTimer resumedTimer;
               if (!(resumedTimer = Engine.frames.activeTimer).active) {
                  resumedTimer.active = true;
                  resumedTimer.visible = true;
               }

               if (resumedTimer.running) {
                  resumedTimer.running = false;
                  // Adds the paused span to timestamps[0]: stopped at 1000 and resumed at 4000
                  // adds 3000, and timestamps[1] is then cleared.
                  resumedTimer.timestamps[0] += System.currentTimeMillis() - resumedTimer.timestamps[1];
                  resumedTimer.timestamps[1] = 0L;
                  GameApp resumedApp;
                  if ((resumedApp = (GameApp)resumedTimer).paused) {
                     resumedApp.elapsedTime += System.currentTimeMillis() - resumedApp.lastTime;
                     GameCanvas resetCanvas;
                     (resetCanvas = Engine.currentApp().renderer).lockCount = 0;
                     resetCanvas.keyState = 0;
                     resetCanvas.heldKeys = 0;
                     resetCanvas.releasedKeys = 0;
                     resumedApp.paused = false;
                     resumedApp.view.onStop();
                  }
               }

               Engine.requestRedraw();
               Engine.applyDirty(dirty);

               try {
                  Thread.sleep(1L);
               } catch (InterruptedException e) {
               }

               paused = false;
               repaintPending = true;
               break;
            case 7:
               Engine.redrawNeeded = true;
               Engine.frames.activeTimer.visible = true;
               break;
            case 8:
               GameTimer loadTimer;
               if (!(loadTimer = Engine.frames.activeTimer).locked) {
                  loadTimer.locked = true;
               }

               Engine.finishLoad(this);
               break;
            default:
               break;
            }
         }
      }

      // While paused, the loop only polls every 100 ms. It resumes by itself if the view was
      // hidden and is now shown again.
      if (paused) {
         if (wasHidden && Engine.gameView.isShown()) {
            wasHidden = false;
            startOrResume();
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      } else {
         synchronized(lock) {
            GameView view = Engine.gameView;
            int elapsed;
            if (pausedAt == -1L) {
               elapsed = (int)(System.currentTimeMillis() - startTime);
            } else {
               elapsed = (int)(pausedAt - startTime);
            }

            GameTimer timer = Engine.frames.activeTimer;
            int delta = elapsed - view.elapsedMs;
            // The index starts at -350 on first use, then grows by each frame's elapsed time, and
            // goes back to 0 once it passes 150.
            if (timer.counter != 0) {
               // Integer.MAX_VALUE marks an index that has not started yet
               if (timer.index == Integer.MAX_VALUE) {
                  timer.index = -350;
               } else {
                  timer.index += delta;
                  if (timer.index > 150) {
                     timer.index = 0;
                  }
               }
            }

            GameApp app = (GameApp)timer;
            GameCanvas canvas = app.renderer;
            app.lastTime = System.currentTimeMillis();
            app.view.onTick(app.lastTime - app.elapsedTime);
            app.visible = true;
            // The lock count drops by one per frame and stops at 0.
            if (canvas.lockCount > 0) {
               canvas.lockCount -= 1;
            }

            canvas.heldKeys = 0;
            canvas.releasedKeys = 0;
            view.elapsedMs = elapsed;
            Engine.redrawNeeded = true;
         }

         // Returning here skips the callSerially at the end, so the loop stops.
         if (destroyed) {
            return;
         }
         // For two seconds after the last resume event, every frame forces a redraw whether or not
         // anything changed.
         if (frameStart - resumeTime < 2000L) {
            Engine.redrawNeeded = true;
            Engine.frames.activeTimer.visible = true;
         }

         if (Engine.redrawNeeded && Engine.frames.activeTimer.visible) {
            Engine.gameView.repaint();

            try {
               Engine.gameView.serviceRepaints();
            } catch (Exception e) {
            }
         }

         int frameTime = (int)(System.currentTimeMillis() - frameStart);
         // Sleeps for whatever is left of the frame budget, at least 1 ms: with a delay of 50 and
         // a 20 ms frame it sleeps 30 ms, and a frame slower than the budget sleeps 1 ms.
         long delay = Engine.frameDelay - frameTime;

         try {
            if (delay < 1L) {
               delay = 1L;
            }

            Thread.sleep(delay);
         } catch (InterruptedException e) {
         }
      }

      if (!destroyed) {
         Display.getDisplay(this).callSerially(this);
      }
   }

   /**
    * Registers itself as the active MIDlet, which GameView uses for every event it posts.
    */
   public GameMidlet() {
      needsInit = true;
      Engine.activeMidlet = this;
   }
}
