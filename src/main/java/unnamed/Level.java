package unnamed;

/**
 * The sound player's listener, and the view size that menu screen 5 sets.
 */
public final class Level {
	public static int viewWidth;
	public static int viewHeight;
}
