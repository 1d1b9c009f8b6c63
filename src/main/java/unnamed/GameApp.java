/*
 * Sets up the application: registers itself with Engine in five numbered slots and initialises
 * Engine, fills the zero level entries, and marks the shared load flag ready. It then creates the
 * settings, the canvas and a Codec view on that canvas, and starts the view.
 */
package unnamed;

public final class GameApp extends GameTimer {
    public GameCanvas renderer;
    public Listener view;
    public GameData settings;
    public long elapsedTime;
    public boolean paused;
    public long lastTime;

    public GameApp() {
        Engine.registerSlot(9, 0, this);
        Engine.registerSlot(7, 0, this);
        Engine.registerSlot(13, 0, this);
        Engine.registerSlot(14, 0, this);
        Engine.registerSlot(10, 0, this);
        Engine.init(this);

        // fill zero entries with identity
        for (short i = 0; i < 33; i++) {
            if (levelsA[i] == 0) {
                levelsA[i] = i;
            }
        }

        LoadFlag flag = Engine.getStatus().loadFlag;
        if (!flag.ready) {
            flag.ready = true;
        }

        settings = new GameData();
        renderer = new GameCanvas();
        // The view is built on the canvas made just above, so renderer has to be assigned first.
        view = new Codec(renderer);
        view.onStart();
    }
}
