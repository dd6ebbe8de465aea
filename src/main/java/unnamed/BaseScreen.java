/*
 * Abstract base for screens, adding nothing to Screen beyond a no-argument constructor.
 */
package unnamed;

public abstract class BaseScreen extends Screen {

	public BaseScreen() {
	}
}
