package unnamed;

/**
 * Each concrete scene supplies key handling, update and unload; none has a default here.
 */
public abstract class Scene extends Screen
{
	public abstract void handleEvent(KeyEvent event);

	public abstract void update();

	public abstract void unload();
}
