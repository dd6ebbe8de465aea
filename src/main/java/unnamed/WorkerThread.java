package unnamed;

final class WorkerThread extends Thread
{
	private final GameMain main;

	WorkerThread(final GameMain gm)
	{
		super();
		this.main = gm;
	}

	/**
	 * Busy stays false for the whole load and is set true only after onLoadEnd; if load throws, it
	 * stays false and onLoadEnd never runs.
	 */
	public final void run()
	{
		GameMain.setPending(this.main, true);
		GameMain.setBusy(this.main, false);
		if (GameMain.getGame(this.main) != null)
		{
			GameMain.getGame(this.main).onLoadStart();
		}
		GameMain.getGame(this.main).load();
		GameMain.flushProgress(this.main);
		if (GameMain.getGame(this.main) != null)
		{
			GameMain.getGame(this.main).onLoadEnd();
		}
		GameMain.setBusy(this.main, true);
	}
}
