package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one javax.microedition.media Player made from a resource. open replaces any
 * earlier player, so the same object can be reopened on every start.
 */
public final class MusicPlayer {
	private Player player;
	private boolean loop;

	public MusicPlayer(boolean loop) {
		this.loop = loop;
	}

	/**
	 * A missing resource throws IOException.
	 */
	public final void open(String path, String mime) throws IOException, MediaException {
		close();
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}
		this.player = Manager.createPlayer(stream, mime);
		if (this.loop) {
			this.player.setLoopCount(-1);
		}
	}

	public final void prepare() throws MediaException {
		this.player.realize();
		this.player.prefetch();
	}

	/**
	 * level 0 to 100. Ignored while no player is open or the player has no volume control.
	 */
	public final void setVolume(int level) {
		if (this.player == null) {
			return;
		}
		VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(level);
		}
	}

	public final Player getPlayer() {
		return this.player;
	}

	public final void play() throws MediaException {
		this.player.start();
	}

	public final void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private void close() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}
