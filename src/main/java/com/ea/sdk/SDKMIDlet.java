/*
 * Runs a MIDlet's lifecycle and a fixed-rate loop on its own thread. The first start builds the
 * display object and starts the loop; later starts resume it. Pausing stops the per-frame work and
 * adds the paused time to a total that is subtracted from the clock passed each frame. Shutdown is
 * a handshake: destroyApp clears the running flag and waits until run sets finished.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.FrameHolder;
import unnamed.GameApp;
import unnamed.GameView;
import unnamed.SoundPlayer;

public class SDKMIDlet extends MIDlet implements Runnable {

    private volatile boolean finished = false;
    private boolean destroyRequested = false;
    private GameView canvas = null;
    public boolean paused;
    private long pauseStartTime;
    /**
     * Milliseconds spent paused, summed over all pauses; pausing at 5000 and resuming at 6000 adds
     * 1000.
     */
    public long pausedTotal;
    private boolean initialized;
    private static volatile boolean running = false;
    public static SDKMIDlet instance = null;

    public SDKMIDlet() {
        System.currentTimeMillis();
        this.paused = false;
        this.pauseStartTime = 0L;
        this.pausedTotal = 0L;
        this.initialized = false;
        SDKMIDlet.instance = this;
    }
    
    protected void startApp() {
        startApp0123456789();
    }

    /**
     * Only the first call creates the display object and the loop thread, so resuming after a
     * pause never starts a second loop.
     */
    public void startApp0123456789() {
        if (this.canvas == null) {
            Engine.frames = new FrameHolder();
            Engine.engine = new Engine(Engine.createBuffer(176, 220));
            Engine.gameApp = new GameApp();
            this.canvas = new GameView();
            this.canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this).start();
        } else {
            this.resumeGame();
        }
    }

    protected void pauseApp() {
        if (this.canvas != null) {
            this.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Waits only while the loop is live; otherwise it goes straight to notifyDestroyed.
        if (this.canvas != null && running) {
            running = false;
            this.destroyRequested = true;
            // wait for the game loop to shut down
            while (!this.finished) {
                Thread.yield();
            }
        }
        this.notifyDestroyed();
    }

    public void pauseApp0123456789() {
        this.pauseApp();
    }

    public final void resumeGame() {
        if (this.paused) {
            this.pausedTotal += System.currentTimeMillis() - this.pauseStartTime;
            Engine.currentApp().renderer.keyState = 0;
            Engine.currentApp().view.onStop();
            this.paused = false;
        }
    }

    public final void pauseGame() {
        if (!this.paused) {
            this.pauseStartTime = System.currentTimeMillis();
            if (Engine.currentApp().view != null) {
                Engine.currentApp().view.onUpdate();
            }
            this.paused = true;
            SoundPlayer.getInstance().stopPlayback();
        }
    }

    public void destroyApp0123456789(boolean unconditional) {
        this.destroyApp(unconditional);
    }

    public void run() {
        // Setup runs once, even if run is entered again.
        if (!this.initialized) {
            this.initialized = true;
            running = true;
            this.finished = false;
            this.destroyRequested = false;
        }
        while (running) {
            // While paused, the loop polls every 500 ms without doing any frame work.
            if (this.paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                continue;
            }
            long t = System.currentTimeMillis();
            // 50 ms frame budget
            long frameEndTime = t + 50L;
            Engine.currentApp().renderer.heldKeys = 0;
            try {
                // Exceptions are swallowed so that one failing frame does not end the loop.
                Engine.currentApp().view.onTick(t - this.pausedTotal);
            } catch (Exception ex) {
            }
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // A frame that takes 30 ms sleeps 20 ms; one that takes 70 ms sleeps 1 ms, so the loop
            // still yields.
            long sleepTime = frameEndTime - System.currentTimeMillis();
            try {
                Thread.sleep(sleepTime < 1L ? 1L : sleepTime);
            } catch (InterruptedException ex) {
            }
        }
        this.finished = true;
        // When stopLoop ended the loop, running is already false, so destroyApp skips its wait and
        // calls notifyDestroyed.
        if (!this.destroyRequested) {
            this.destroyApp(false);
        }
    }
    
    public static void stopLoop() {
        running = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static String getProperty(String key) {
        // Throws NullPointerException if no instance has been constructed yet.
        return instance.getAppProperty(key);
    }

}
