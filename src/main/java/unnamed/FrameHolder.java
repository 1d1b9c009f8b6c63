/*
 * Holds a timer, a midlet, an image, a scene node and three tables as public fields, with no
 * behaviour of its own.
 */
package unnamed;

public final class FrameHolder {
    public GameTimer activeTimer;
    public GameMidlet model;
    public Image2 layout;
    public TreeNode scene;
    public DataTable background;
    public DataTable overlay;
    public DataTable cursorSprite;
}
