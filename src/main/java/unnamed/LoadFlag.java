/*
 * Holds a single ready flag, which GameApp's constructor sets to true.
 */
package unnamed;

public final class LoadFlag {		
	public boolean ready;
}
