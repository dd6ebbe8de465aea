/*
 * Starts a game off the calling thread: it releases menu images, resumes the session, adds one to
 * the play count of the session mode, then switches the game to state 2 and loads the game images.
 * Any Exception or OutOfMemoryError ends the sequence silently and leaves the later steps undone.
 */
package unnamed;

final class StartupThread extends Thread {
	private final GameSession owner;

	StartupThread(GameSession session) {
		this.owner = session;
	}

	public final void run() {
		try {
			ImageCache.releaseMenuImages();
			this.owner.screen.runState = 0;
			this.owner.resumeGame();

			GameObject data = this.owner.data;
			// Modes 0, 1 and 2 count stage, compete and relax plays; any other mode counts
			// nothing.
			switch (this.owner.mode) {
			case 0:
				++data.stagePlays;
				break;
			case 1:
				++data.competePlays;
				break;
			case 2:
				++data.relaxPlays;
			}

			GameMain.getInstance().view.hideItems();
			GameMain.getInstance().setState((byte) 2);
			ImageCache.loadImage(ImageCache.gameImages);
			return;
		} catch (Exception ex) {
			;
		} catch (OutOfMemoryError ex) {
			;
		}

	}
}
