package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: the MIDlet the host loads. It creates the game canvas and sets it going.
 */
public class Midlet extends MIDlet
{
	private static Midlet instance;
	private GameCanvas canvas;
	private boolean destroyed;

	public Midlet() {
		instance = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this, Display.getDisplay(this));
			this.canvas.initialize();
		} else {
			this.canvas.resume();
			this.canvas.showScreen(this.canvas);
		}
	}

	protected void pauseApp() {
		if (this.canvas != null) {
			this.canvas.pause();
		}
	}

	protected void destroyApp(final boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stop();
		}
	}

	/** Ends the MIDlet; the game loop calls it when it stops. */
	public static void quit() {
		if (instance != null && !instance.destroyed) {
			instance.destroyed = true;
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}
}
