/*
 * Shows a splash screen with a logo, a sliding bar and animated "entering game" text, then may ask
 * two yes/no questions before switching the game to state 1. The constructor works out every
 * position from image sizes and the screen size, so it needs the logo images to load. In stage 0
 * each paintContent call moves the dots and the bar one step and, on its first call, starts a
 * SettingsLoadThread. loadVoiceSettings reads the "voice" store and either leaves for state 1 or
 * moves to stage 1. Keys 1 and 2 then answer the sound question (stage 1) and the tip question
 * (stage 2), and each answer is saved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class LoadingScreen extends ServerScreen {

	private int logoWidth;
	/**
	 * Set on the first stage 0 paint so the load thread is started only once.
	 */
	private boolean loadStarted = false;
	private int logoX;
	private int logo2X;
	/**
	 * These starting values are replaced by the constructor, which derives them from the screen
	 * and image heights.
	 */
	private int logoY = 54;
	private int buttonY = 120;
	/**
	 * Gap in pixels between the screen bottom and the bottom edge of LOGO2.
	 */
	private int bottomMargin = 10;
	/**
	 * Left limit of the sliding bar; the bar returns here after it reaches scrollMax.
	 */
	private int scrollMin = 0;
	private int barY = 0;
	private int scrollWidth;
	private int scrollX;
	private int scrollMax;
	private int barHeight;
	/**
	 * Indexes dotFrames and cycles 0, 1, 2 with one step per stage 0 frame.
	 */
	private int dotIndex;
	private int loadingTextX;
	private int loadingTextY;
	private final String[] dotFrames = { ".", "..", "..." };
	/**
	 * 1 makes loadVoiceSettings show the prompts (stage 1); any other value skips them. onInput in
	 * stage 2 stores 1 or 0 here.
	 */
	private byte tipValue;
	/**
	 * 0 is the loading splash, 1 the sound question and 2 the tip question. paintContent, onInput
	 * and leaveAfterSplash all branch on it.
	 */
	private byte stage;
	/**
	 * Every image this screen loads, released together by unload.
	 */
	private final short[] imageIds = { ImageCache.LOGO_FONT, ImageCache.LOGO1,
			ImageCache.LOGO2, ImageCache.LOGO_LOAD, ImageCache.LOGO_BACK,
			ImageCache.LOGO, ImageCache.LOGO_FONT1 };

	public LoadingScreen(GameMain g) {
		super.game = g;
		this.logoWidth = ImageCache.loadImage(ImageCache.LOGO1).getWidth();
		this.logo2X = (Screen.screenWidth - ImageCache.loadImage(
				ImageCache.LOGO2).getWidth()) / 2;
		this.logoX = (Screen.screenWidth - this.logoWidth) / 2;
		ImageCache.loadImage(ImageCache.LOGO1).getHeight();
		// Example: screenHeight 320 with LOGO1 100 high and LOGO2 40 high gives freeSpace 180, logoY 90
		// and buttonY 320 - 36 - 40 = 244.
		int freeSpace = Screen.screenHeight
				- ImageCache.loadImage(ImageCache.LOGO1).getHeight()
				- ImageCache.loadImage(ImageCache.LOGO2).getHeight();
		this.logoY = freeSpace * 5 / 10;
		this.buttonY = Screen.screenHeight - freeSpace / 5
				- ImageCache.loadImage(ImageCache.LOGO2).getHeight();
		this.barHeight = ImageCache.loadImage(ImageCache.LOGO_LOAD)
				.getHeight();
		// The bar track is two thirds of the logo width, centred on the screen.
		this.scrollWidth = this.logoWidth * 2 / 3;
		this.scrollMin = (Screen.screenWidth - this.scrollWidth) / 2;
		// This centres the bar plus one text line between the logo bottom and buttonY. Continuing
		// the example with a bar 10 high and a font 14 high: (244 - 190 - 24) / 2 = 15, so barY
		// is 205.
		this.barY = this.logoY
				+ ImageCache.loadImage(ImageCache.LOGO1).getHeight()
				+ (this.buttonY - (this.logoY + ImageCache
						.loadImage(ImageCache.LOGO1).getHeight()) - (this.barHeight + Screen.fontHeight)) / 2;

		this.loadingTextX = (Screen.screenWidth - Screen.activeFont
				.stringWidth("正在进入游戏")) / 2;
		// The loading text starts one pixel below the bar.
		this.loadingTextY = this.barY + this.barHeight + 1;
		this.scrollX = this.scrollMin;
		// Right limit of the bar: the mirror of scrollMin, less 10 px.
		this.scrollMax = Screen.screenWidth - this.scrollMin - 10;
		this.stage = 0;
	}

	public final void unload() {
		ImageCache.releaseImages(this.imageIds);
	}

	public final void update() {
	}

	/**
	 * Draws frame 0 of the LOGO_FONT tiles 15 px from the left edge and frame 1 at the matching
	 * distance from the right edge, both on one row near the screen bottom.
	 */
	private void drawSoftKeys() {
		int closeY = Screen.screenHeight
				- 10
				- (ImageCache.loadImage(ImageCache.LOGO_FONT).getHeight() / 2);
		int closeX = Screen.screenWidth - 15
				- ImageCache.loadImage(ImageCache.LOGO_FONT).getWidth();
		this.drawTile(ImageCache.loadImage(ImageCache.LOGO_FONT), 15, closeY,
				Graphics.TOP | Graphics.LEFT, 0, 2, 1);
		this.drawTile(ImageCache.loadImage(ImageCache.LOGO_FONT), closeX,
				closeY, Graphics.TOP | Graphics.LEFT, 1, 2, 1);
	}

	public final void refresh() {
	}

	public final void onAction(byte action) {
	}

	/**
	 * Only command 2 is handled: the reply is parsed and the items are hidden. Every other command
	 * is ignored.
	 */
	public final void onMessage(short commandId, byte[] data) {
		switch (commandId) {
		case 2:
			this.parseServerResponse(data);
			this.hideItems();
			break;
		default:
		}

	}

	public final void onInput(KeyEvent e) {
		switch (this.stage) {
		case 1:
			switch (e.getKeyCode()) {
			// In stage 1, key 1 turns sound on and key 2 turns it off. Other keys return early, so
			// the stage does not change.
			case 1:
				GameSettings.getInstance().soundOn = true;
				GameSettings.getInstance().saveVoice();
				break;
			case 2:
				GameSettings.getInstance().soundOn = false;
				GameSettings.getInstance().saveVoice();
				break;
			default:
				return;
			}

			// After the sound answer the tip question follows, and LOGO_FONT is released.
			this.stage = 2;
			ImageCache.releaseImage(ImageCache.LOGO_FONT);
			return;
		case 2:
			// In stage 2 both keys save the tip choice (1 for key 1, 0 for key 2) and switch the
			// game to state 1.
			switch (e.getKeyCode()) {
			case 1:
				this.tipValue = 1;
				this.saveTip();
				this.game.setState((byte) 1);
				return;
			case 2:
				this.tipValue = 0;
				this.saveTip();
				this.game.setState((byte) 1);
				return;
			default:
				return;
			}
		default:
			return;
		}

	}

	public final void paintContent(Graphics g) {
		switch (this.stage) {
		case 0:
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO_BACK), 0, 0,
					Graphics.TOP | Graphics.LEFT);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO1), this.logoX,
					this.logoY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(ImageCache.loadImage(ImageCache.LOGO), Screen.screenWidth / 2, this.barY + ImageCache.loadImage(ImageCache.LOGO_LOAD).getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(ImageCache.loadImage(ImageCache.LOGO_LOAD), this.scrollX, this.barY,
					Graphics.TOP | Graphics.LEFT);
			g.setColor(GameConstants.colorPalette[2]);
			g.drawString(
					new StringBuffer()
							.append("正在进入游戏")
							.append(this.dotFrames[this.dotIndex])
							.toString(), this.loadingTextX, this.loadingTextY,
					Graphics.TOP | Graphics.LEFT);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO2), this.logo2X,
					Screen.screenHeight - this.bottomMargin,
					Graphics.BOTTOM | Graphics.LEFT);
			// Moves to the next dot frame and wraps to 0 after the third.
			++this.dotIndex;
			this.dotIndex = this.dotIndex == this.dotFrames.length ? 0
					: this.dotIndex;
			// Move the progress bar; wrap to the start after it hits the end
			int nextX;
			// The bar stops at scrollMax for one frame, then jumps back. Example: with scrollMin
			// 30 and scrollMax 200, x 198 gives 205, which is not 207, so x becomes 200. The next
			// frame gives 207, equal to 200 + 7, so x wraps to 30.
			if ((nextX = this.scrollX + 7) > this.scrollMax) {
				if (nextX == this.scrollMax + 7) {
					this.scrollX = this.scrollMin;
				} else {
					this.scrollX = this.scrollMax;
				}
			} else {
				this.scrollX = nextX;
			}

			// The settings load thread is started only on the first stage 0 frame.
			if (!this.loadStarted) {
				(new SettingsLoadThread(this)).start();
				this.loadStarted = true;
			}
			return;
		// Question screens draw the logo 30 px higher than the splash. Frames of LOGO_FONT1 give
		// the text, with two rows in stage 1 and one in stage 2.
		case 1:
			this.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO_BACK), 0, 0,
					Graphics.TOP | Graphics.LEFT);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO1), this.logoX,
					this.logoY - 30, Graphics.TOP | Graphics.LEFT);
			this.drawTile(ImageCache.loadImage(ImageCache.LOGO_FONT1),
					Screen.screenWidth / 2,
					this.logoY + 50, Graphics.HCENTER | Graphics.VCENTER, 0, 3, 1);
			this.drawTile(ImageCache.loadImage(ImageCache.LOGO_FONT1),
					Screen.screenWidth / 2,
					this.logoY + 75, Graphics.HCENTER | Graphics.VCENTER, 1, 3, 1);
			this.drawSoftKeys();
			return;
		case 2:
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO_BACK), 0, 0,
					Graphics.TOP | Graphics.LEFT);
			this.drawImage(ImageCache.loadImage(ImageCache.LOGO1), this.logoX,
					this.logoY - 30, Graphics.TOP | Graphics.LEFT);
			this.drawTile(ImageCache.loadImage(ImageCache.LOGO_FONT1),
					Screen.screenWidth / 2 + 2,
					this.logoY + 50, Graphics.VCENTER | Graphics.HCENTER, 2, 3, 1);
			this.drawSoftKeys();
		}
	}

	/**
	 * The key code is read before the event is passed to the parent. Key 2 then leaves this
	 * screen, but only outside stage 0.
	 */
	public final void onDialogEvent(KeyEvent e) {
		byte keyCode = e.getKeyCode();
		super.onDialogEvent(e);
		if (keyCode == 2) {
			this.leaveAfterSplash();
		}
	
	}

	/**
	 * Works like onDialogEvent but for update events: key 2 leaves once the splash stage is over.
	 */
	public final void handleUpdateEvent(KeyEvent e) {
		byte keyCode = e.getKeyCode();
		super.handleUpdateEvent(e);
		if (keyCode == 2) {
			this.leaveAfterSplash();
		}
	
	}

	private void leaveAfterSplash() {
		// During stage 0 this does nothing, so the splash cannot be left before the settings load
		// has moved the stage on.
		if (this.stage != 0) {
			this.game.setState((byte) 1);
		}

	}

	/**
	 * Writes tipValue under "TIP" in the "voice" store. Store errors are printed and ignored, so
	 * the choice may not persist.
	 */
	private void saveTip() {
		RmsKeyValueStore store = new RmsKeyValueStore("voice", 3);

		try {
			store.update("TIP", new byte[] { this.tipValue });
			store.flush();
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * On first run this creates the defaults Volume 60 and TIP 1. If the store fails, tipValue
	 * stays at its default 0 and the prompts are skipped.
	 */
	static void loadVoiceSettings(LoadingScreen screen) {
		// Game data and the account are set up before the store is read, whatever happens with the
		// store afterwards.
		GameSettings.getInstance().initGames();
		ServerScreen.account = Account.getInstance();
		RmsKeyValueStore store = new RmsKeyValueStore("voice", 3);

		try {
			// Missing keys get their defaults before anything is read, so the get calls below find
			// both keys.
			if (!store.contains("Volume")) {
				store.put("Volume", new byte[] { 60 });
			}

			if (!store.contains("TIP")) {
				store.put("TIP", new byte[] { 1 });
			}

			screen.tipValue = store.get("TIP")[0];
			byte volume = store.get("Volume")[0];
			// The stored volume becomes the global setting.
			GameSettings.volume = volume;
			store.flush();
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		boolean tipEnabled;
		if (screen.tipValue == 1) {
			tipEnabled = true;
		} else {
			tipEnabled = false;
		}

		// With tips on, the screen moves to stage 1 and asks the sound question, then the tip
		// question. Otherwise the game moves straight to state 1.
		if (!tipEnabled) {
			screen.game.setState((byte) 1);
		} else {
			screen.stage = 1;
		}

	}
}
