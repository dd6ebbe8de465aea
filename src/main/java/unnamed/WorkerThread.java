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
	 * Pauses the game, saves it through onGameOver and unloads the screen. saveFinished stays false for the
	 * whole save and is set true only after dispose; if the save throws, it stays false and dispose
	 * never runs.
	 */
	public final void run()
	{
		GameMain.setSaveStarted(this.main, true);
		GameMain.setSaveFinished(this.main, false);
		if (GameMain.getGame(this.main) != null)
		{
			GameMain.getGame(this.main).pause();
		}
		GameMain.getGame(this.main).onGameOver();
		GameMain.flushProgress(this.main);
		if (GameMain.getGame(this.main) != null)
		{
			GameMain.getGame(this.main).dispose();
		}
		GameMain.setSaveFinished(this.main, true);
	}
}
