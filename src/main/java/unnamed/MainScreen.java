/*
 * A 176 by 220 screen whose paint only draws Codec's background.
 */
package unnamed;

final class MainScreen extends BaseScreen
{
	MainScreen()
	{
		super(176, 220);
	}

	public final void paint(Painter g)
	{
		Codec.drawBackground(g);
	}
}
