/*
 * Runs one tile-matching board screen. There are three ways in: apply starts a fresh level,
 * applyData resumes from a saved buffer, and attach swaps in the next level while keeping score
 * and counters. The first two build a LinkMap board from the level values and then run initLayout.
 * handleKey moves a wrapping cursor and pairs selected tiles. update advances the removal flash,
 * the hint blink and the elapsed-time clock, and checks for a win or timeout. render blits a
 * cached board buffer and paints overlays on top. The shared levelData values hold rows at index
 * 0, columns at 1, the time limit at 2 and the pass bonus at 4. save and applyData write and read
 * the same four length-prefixed blocks in the same order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields hold layout taken from the sprite set, per-level counters and the transient selection,
 * hint and removal state that handleKey, update and render share.
 */
public final class LinkGame extends Panel {
	private int canvasWidth;
	private int canvasHeight;
	private Image tileImage;
	private Image backgroundImage;
	private Image frameImage;
	private Image cursorImage;
	private Image digitImage;
	private Image flashImage;
	private Image pauseImage;
	private Image smallDigitImage;
	private Image labelImage;
	private Image progressImage;
	private Image hintBackgroundImage;
	private Image hintImage;
	private Image soundIconImage;
	private int soundIconX;
	private int soundIconY;
	/**
	 * Size of one board cell in pixels. initLayout takes a fifth of the tile sheet width and a
	 * quarter of its height, so the sheet holds 5 columns by 4 rows of tile faces.
	 */
	private int tileWidth;
	private int tileHeight;
	private int progressWidth = 108;
	private int progressHeight = 8;
	private int progressX = 62;
	private int progressY;
	/**
	 * Off-screen copy of background, frame, progress track, tiles and connection lines. render
	 * rebuilds it only while needsRedraw is set and otherwise just copies it to the screen.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;
	private boolean needsRedraw = true;
	private int blockCount;
	/**
	 * Milliseconds of the limit per progress pixel, computed as timeLimit / (progressWidth - 3).
	 * For example, 300000 / 105 gives 2857. Each matched pair in mode 0 adds two of these to
	 * bonusTime.
	 */
	private long timeStep;
	/**
	 * Number of update ticks counted as one second of game time. It starts at 20 and is recomputed
	 * from the measured tick interval.
	 */
	private int framesPerSecond;
	private int frameCounter;
	private int boardOriginX = 8;
	private int boardOriginY = 8;
	/**
	 * True while firstCell holds a chosen tile that still waits for a partner.
	 */
	private boolean hasSelection;
	/**
	 * Also reused, with secondCell, for the hint pair and for the pair being removed.
	 */
	private LinkTile firstCell;
	private LinkTile secondCell;
	/**
	 * Cursor coordinates are 1-based. Row and column 0, and the column one past the last, are
	 * reserved for board-edge points of a connection path.
	 */
	private int cursorRow = 1;
	private int cursorCol = 1;
	/**
	 * Removal flash frame, from 0 to 7. It doubles as the offset into the 8-frame flash sheet.
	 */
	private int animStep;
	private boolean isRemoving;
	private int flashWidth;
	private int flashHeight;
	private boolean isHinting;
	/**
	 * Cursor-sheet frame used for the hint blink. update maps it through hintFrame % 4 + 3, so
	 * starting from 0 it runs 3, 6, 5, 4, 3 and stays within frames 3 to 6.
	 */
	private int hintFrame;
	private int hintsLeft = 3;
	private int shufflesLeft = 4;
	private int cursorWidth;
	private int cursorHeight;
	private int cursorFrame;
	private int timeBoxX = 115;
	private int timeBoxY;
	private int timeBoxWidth = 60;
	private int timeBoxHeight = 14;
	private int blocksBoxX = 24;
	private int blocksBoxY;
	private int blocksBoxWidth = 20;
	private int blocksBoxHeight = 14;
	private int scoreBoxX = 40;
	private int scoreBoxY;
	private int scoreBoxWidth = 30;
	private int scoreBoxHeight = 14;
	private int hintsBoxX = 21;
	private int hintsBoxY;
	private int hintsBoxWidth = 12;
	private int hintsBoxHeight = 12;
	private int shufflesBoxX = 43;
	private int shufflesBoxY;
	private int shufflesBoxWidth;
	private int shufflesBoxHeight;
	private int smallDigitWidth;
	private int smallDigitHeight;
	private int pauseImageWidth;
	private int pauseImageHeight;
	private int digitWidth;
	private int digitHeight;
	private String message;
	private int messageBoxX = 115;
	private int messageBoxY;
	private int messageBoxWidth;
	private int messageBoxHeight;
	private int frameX;
	private int frameY;
	private int backgroundX;
	private int backgroundY;
	private LinkMap board;
	private SpriteSet assets;
	private TempInfoRecord scoreState;
	private LongArrayMessage levelData;
	/**
	 * Level index from the play record. It is saved in the counters block and shown by stat style
	 * 2.
	 */
	private int level;
	/**
	 * Set when the block count reaches zero. The next update tick adds the pass bonus and ends the
	 * level.
	 */
	private boolean isWon = false;
	private int pauseBoxWidth = 120;
	private int pauseBoxHeight = 80;
	private int backgroundRed;
	private int backgroundGreen;
	private int backgroundBlue;
	private int pauseInnerWidth = 114;
	private int pauseInnerHeight = 74;
	private int pauseInnerRed;
	private int pauseInnerGreen;
	private int pauseInnerBlue;
	private int labelWidth;
	/**
	 * Milliseconds added to the time limit by matches in mode 0. Both the timeout check and the
	 * progress bar use it.
	 */
	private long bonusTime;
	private int hintDialogX;
	private int hintDialogY;
	private int hintDialogWidth;
	private int hintDialogHeight;
	/**
	 * Level time in milliseconds, taken from levelData index 2. The description text shows it
	 * divided by 1000.
	 */
	private long timeLimit;
	/**
	 * Holds the timestamp taken at the end of update. Inside update it is briefly overwritten with
	 * the elapsed interval.
	 */
	private long lastFrameTime;

	public LinkGame() {
		Logger.forTag("GameLLK");
	}

	/**
	 * Starts a fresh level. It assigns timeLimit before initLayout so that timeStep is computed
	 * from it. initLayout must also run before the ScrollableText is built, because the text box
	 * uses hintDialog geometry and cellSize, which initLayout sets. Modes 0 to 2 then replace the
	 * default hint and shuffle counts; any other mode keeps 3 and 4.
	 */
	public final void apply(final SpriteSet assets, final PlayRecord playRecord, final short mode, final int levelNumber, final int bestScore) {
		this.bestScore = bestScore;
		this.honorLevel = levelNumber;
		this.assets = assets;
		this.gameMode = mode;
		this.levelData = new LongArrayMessage(playRecord.getValues());
		this.timeLimit = this.levelData.values[2];
		// The board is built from the record's cell data with rows, columns and the values at
		// indices 3 and 5. blockCount counts the filled cells in that same data.
		this.board = new LinkMap(playRecord.getData(), (int)this.levelData.values[3], (int)this.levelData.values[5], (int)this.levelData.values[0], (int)this.levelData.values[1]);
		this.scoreState = new TempInfoRecord();
		this.scoreState.setPassBonus((int)this.levelData.values[4]);
		this.progress = this.scoreState;
		this.blockCount = this.board.countFilled(playRecord.getData());
		this.level = playRecord.getIndex();
		this.initLayout();
		switch(this.gameMode) {
		// These per-mode counts replace the field defaults of 3 hints and 4 shuffles.
		case 0:
			this.hintsLeft = 2;
			this.shufflesLeft = 3;
			break;
		case 1:
			this.hintsLeft = 5;
			this.shufflesLeft = 6;
			break;
		case 2:
			this.hintsLeft = 8;
			this.shufflesLeft = 10;
		}

		// The text area sits inset by 9 + cellSize from the dialog edges, below a title line one
		// font height tall. For example, a dialog width of 200 with cellSize 8 gives a text width
		// of 200 - 15 - 16 = 169.
		this.handler = new ScrollableText(this.hintDialogX + 9 + this.cellSize, this.hintDialogY + 9 + this.cellSize + Screen.fontHeight, this.hintDialogWidth - 15 - 2 * this.cellSize, this.hintDialogHeight - 15 - 2 * this.cellSize - Screen.fontHeight, Screen.activeFont);
		this.handler.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
		String description = null;
		switch(this.gameMode) {
		case 0:
			// In mode 0 the pass-bonus line appears only when the level's bonus is positive.
			if(this.levelData.values[4] > 0L) {
				description = "块数：" + this.blockCount + "块\n时间：" + this.timeLimit / 1000L + "秒\n过关奖励：" + this.levelData.values[4] + "分\n1键：重排;\n3键：提示;\n#键：开关声音";
			} else {
				description = "块数：" + this.blockCount + "块\n时间：" + this.timeLimit / 1000L + "秒\n" + "1键：重排\n3键：提示\n#键：开关声音";
			}
			break;
		case 1:
			description = "在10分钟内，共5次提示6次重排，尽可能获得更多的分数吧！积分可以上传排行，还可夺大奖哦！\n1键：重排\n3键：提示\n#键：开关声音";
			break;
		case 2:
			description = "没有过关时间的压力消不同形状，有8次提示10次重排的机会，赶快轻松游戏吧！\n1键：重排\n3键：提示\n#键：开关声音";
		}

		this.handler.setText(description);
	}

	/**
	 * Moves to the next level on the same screen. scoreState, hint and shuffle counts, bonusTime
	 * and layout all carry over. Only the board, level values, pass bonus, block count and cursor
	 * are reset here; timeLimit, timeStep and level keep their current values.
	 */
	public final void attach(final PlayRecord playRecord, final int nextLevelNumber) {
		this.honorLevel = nextLevelNumber;
		this.cursorCol = 1;
		this.cursorRow = 1;
		this.levelData = new LongArrayMessage(playRecord.getValues());
		this.scoreState.setPassBonus((int)this.levelData.values[4]);
		this.board = new LinkMap(playRecord.getData(), (int)this.levelData.values[3], (int)this.levelData.values[5], (int)this.levelData.values[0], (int)this.levelData.values[1]);
		this.blockCount = this.board.countFilled(playRecord.getData());
		// runState 1 is the playing state that update and render act on, and needsRedraw forces
		// the new board into the buffer.
		this.runState = 1;
		this.needsRedraw = true;
	}

	/**
	 * Resumes a saved game. Setting started skips the info dialog, and update runs at once. The
	 * buffer holds four length-prefixed blocks in save order: score, level values, board,
	 * counters. The counters block restores timeLimit, so initLayout has to run after it to get
	 * the right timeStep. With a null buffer only the layout is prepared.
	 */
	public final void applyData(final SpriteSet assets, final short mode, final byte[] saveBuffer, final int levelNumber, final int bestScore) {
		this.bestScore = bestScore;
		this.honorLevel = levelNumber;
		this.assets = assets;
		this.gameMode = mode;
		this.started = true;
		if(saveBuffer != null) {
			DataReader reader = new DataReader(saveBuffer);

			try {
				byte[] scoreBytes = new byte[reader.readInt()];
				reader.readBytes(scoreBytes, 0, scoreBytes.length);
				this.scoreState = new TempInfoRecord(scoreBytes);
				this.progress = this.scoreState;
				byte[] levelBytes = new byte[reader.readInt()];
				reader.readBytes(levelBytes, 0, levelBytes.length);
				this.levelData = new LongArrayMessage(levelBytes);
				this.scoreState.setPassBonus((int)this.levelData.values[4]);
				byte[] boardBytes = new byte[reader.readInt()];
				reader.readBytes(boardBytes, 0, boardBytes.length);
				this.board = new LinkMap(boardBytes, (int)this.levelData.values[3], (int)this.levelData.values[5], (int)this.levelData.values[0], (int)this.levelData.values[1]);
				this.blockCount = this.board.countFilled(boardBytes);
				byte[] counterBytes = new byte[reader.readInt()];
				reader.readBytes(counterBytes, 0, counterBytes.length);
				this.decodeCounters(counterBytes);
			} catch (IOException error) {
				// The IOException leaves as an unchecked throw through rethrow, so this method
				// needs no throws clause.
				throw rethrow(error);
			} finally {
				reader.close();
			}
		}

		this.initLayout();
	}

	/**
	 * Picks the 13 images by fixed index and reads positions and sizes from the sprite set's two
	 * rect arrays. frames 10 and 11 carry RGB colours in their x, y and width instead of geometry.
	 * Sheet frame sizes come from dividing image widths by their frame counts: 8 flash frames, 7
	 * cursor frames and 10 digits.
	 */
	private void initLayout() {
		Image[] assetImages = this.assets.getImages();
		this.tileImage = assetImages[0];
		this.backgroundImage = assetImages[1];
		this.flashImage = assetImages[2];
		this.frameImage = assetImages[3];
		this.digitImage = assetImages[4];
		this.cursorImage = assetImages[5];
		this.smallDigitImage = assetImages[6];
		this.pauseImage = assetImages[7];
		this.labelImage = assetImages[8];
		this.progressImage = assetImages[9];
		this.hintBackgroundImage = assetImages[10];
		this.hintImage = assetImages[11];
		this.soundIconImage = assetImages[12];
		Rect[] alternateFrames = this.assets.getAlternateFrames();
		this.backgroundX = alternateFrames[0].getX();
		this.backgroundY = alternateFrames[0].getY();
		this.frameX = alternateFrames[1].getX();
		this.frameY = alternateFrames[1].getY();
		this.soundIconX = alternateFrames[2].getX();
		this.soundIconY = alternateFrames[2].getY();
		Rect[] frames = this.assets.getFrames();
		this.boardOriginX = frames[0].getX();
		this.boardOriginY = frames[0].getY();
		this.timeBoxX = frames[1].getX();
		this.timeBoxY = frames[1].getY();
		this.timeBoxWidth = frames[1].getWidth();
		this.timeBoxHeight = frames[1].getHeight();
		this.blocksBoxX = frames[2].getX();
		this.blocksBoxY = frames[2].getY();
		this.blocksBoxWidth = frames[2].getWidth();
		this.blocksBoxHeight = frames[2].getHeight();
		this.scoreBoxX = frames[3].getX();
		this.scoreBoxY = frames[3].getY();
		this.scoreBoxWidth = frames[3].getWidth();
		this.scoreBoxHeight = frames[3].getHeight();
		this.messageBoxX = frames[4].getX();
		this.messageBoxY = frames[4].getY();
		this.messageBoxWidth = frames[4].getWidth();
		this.messageBoxHeight = frames[4].getHeight();
		this.progressX = frames[5].getX();
		this.progressY = frames[5].getY();
		this.progressWidth = frames[5].getWidth();
		this.progressHeight = frames[5].getHeight();
		this.hintsBoxX = frames[6].getX();
		this.hintsBoxY = frames[6].getY();
		this.hintsBoxWidth = frames[6].getWidth();
		this.hintsBoxHeight = frames[6].getHeight();
		this.shufflesBoxX = frames[7].getX();
		this.shufflesBoxY = frames[7].getY();
		this.shufflesBoxWidth = frames[7].getWidth();
		this.shufflesBoxHeight = frames[7].getHeight();
		this.pauseBoxWidth = frames[8].getWidth();
		this.pauseBoxHeight = frames[8].getHeight();
		this.pauseInnerWidth = frames[9].getWidth();
		this.pauseInnerHeight = frames[9].getHeight();
		this.backgroundRed = frames[10].getX();
		this.backgroundGreen = frames[10].getY();
		this.backgroundBlue = frames[10].getWidth();
		this.pauseInnerRed = frames[11].getX();
		this.pauseInnerGreen = frames[11].getY();
		this.pauseInnerBlue = frames[11].getWidth();
		this.hintDialogX = frames[12].getX();
		this.hintDialogY = frames[12].getY();
		this.hintDialogWidth = frames[12].getWidth();
		this.hintDialogHeight = frames[12].getHeight();
		// The hint-frame image width serves as the border thickness for the info dialog and its
		// text inset.
		this.cellSize = this.hintImage.getWidth();
		this.canvasWidth = Screen.screenWidth;
		this.canvasHeight = Screen.screenHeight;
		this.needsRedraw = true;
		this.message = "";
		this.tileWidth = this.tileImage.getWidth() / 5;
		this.tileHeight = this.tileImage.getHeight() / 4;
		this.flashWidth = this.flashImage.getWidth() / 8;
		this.flashHeight = this.flashImage.getHeight();
		this.cursorWidth = this.cursorImage.getWidth() / 7;
		this.cursorHeight = this.cursorImage.getHeight();
		this.digitWidth = this.digitImage.getWidth() / 10;
		this.digitHeight = this.digitImage.getHeight();
		this.smallDigitWidth = this.smallDigitImage.getWidth() / 10;
		this.smallDigitHeight = this.smallDigitImage.getHeight();
		this.pauseImageHeight = this.pauseImage.getHeight();
		this.pauseImageWidth = this.pauseImage.getWidth();
		this.labelWidth = this.labelImage.getWidth();
		this.bufferImage = Image.createImage(this.canvasWidth, this.canvasHeight);
		this.bufferGraphics = this.bufferImage.getGraphics();
		// progressWidth must exceed 3, otherwise this divides by zero or a negative number.
		this.timeStep = this.timeLimit / (this.progressWidth - 3);
		this.framesPerSecond = 20;
		this.runState = 1;
	}

	/**
	 * secondCell is left alone here; callers that need it cleared do that themselves.
	 */
	private void clearSelection() {
		this.hasSelection = false;
		this.firstCell = null;
	}

	/**
	 * Centers the text in the box and draws each character from a 10-digit strip. The clip limits
	 * drawing to one digit cell, and the strip is shifted left by the digit value times the width.
	 * For example, "42" with digitWidth 7 in a 30-wide box starts 8 pixels in, and draws '4' with
	 * the strip at startX - 28. Anchor 20 is TOP | LEFT. Characters are expected to be '0' to '9'.
	 */
	private static void drawDigits(Graphics graphics, Image digitImage, int boxX, int boxY, int boxWidth, int boxHeight, int digitWidth, int digitHeight, String text) {
		if(text != null) {
			int length = text.length();
			int startX = boxX + (boxWidth - length * digitWidth) / 2;

			for(int i = 0; i < length; ++i) {
				graphics.setClip(startX + i * digitWidth, boxY + (boxHeight - digitHeight) / 2, digitWidth, digitHeight);
				graphics.drawImage(digitImage, startX + i * digitWidth - (text.charAt(i) - 48) * digitWidth, boxY + (boxHeight - digitHeight) / 2, 20);
			}

		}
	}

	/**
	 * style picks both the number shown and the label row. The label sheet has 13 equal rows, row
	 * = style, and the label is drawn 2 pixels left of the box.
	 */
	private void drawStatBox(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight, int style) {
		String value = null;
		switch(style) {
		case 0:
			value = String.valueOf(this.blockCount);
			break;
		case 1:
			value = String.valueOf(this.honorLevel);
			break;
		case 2:
			value = String.valueOf(this.level);
			break;
		case 3:
			value = String.valueOf(this.scoreState.count);
			break;
		case 4:
			value = String.valueOf(this.bestScore);
			break;
		case 5:
			value = String.valueOf((int)this.levelData.values[5]);
		}

		this.drawTile(this.labelImage, boxX - this.labelWidth - 2, boxY, 20, style, this.labelImage.getHeight() / 13, 1);
		LinkGame.drawDigits(graphics, this.digitImage, boxX, boxY, boxWidth, boxHeight, this.digitWidth, this.digitHeight, value);
	}

	/**
	 * In runState 1, keys 7 and 15 select, 4/18 and 3/12 move the row, 6/16 and 5/14 move the
	 * column, 11 shuffles and 13 hints. Keys 1 and 2 leave as exceptions carrying KEYNAME_OK or
	 * KEYNAME_CANCEL. The catch passes every throwable on unchanged.
	 */
	public final void handleKey(final KeyEvent keyEvent) {
		try {
			int key = keyEvent.getKeyCode();
			switch(this.runState) {
			case 1:
				switch(key) {
				case 7:
				case 15: {
					// Presses are ignored while a pair is flashing, because update and render
					// still use firstCell and secondCell for that pair.
					if(this.isRemoving) {
						break;
					}

					if(this.isHinting) {
						this.isHinting = false;
						this.firstCell = null;
						this.secondCell = null;
					}

					// Empty cells cannot be selected.
					if(this.board.getTile(this.cursorRow, this.cursorCol) == null) {
						break;
					}

					if(!this.hasSelection) {
						this.hasSelection = true;
						this.firstCell = this.board.getTile(this.cursorRow, this.cursorCol);
					} else if(this.cursorCol != this.firstCell.getColumn() || this.cursorRow != this.firstCell.getRow()) {
						this.secondCell = this.board.getTile(this.cursorRow, this.cursorCol);
						// A result of 0 means the two tiles cannot be linked. The newly pressed
						// tile then becomes the pending first selection.
						if(this.board.canConnect(this.firstCell, this.secondCell, true) == 0) {
							this.firstCell = this.board.getTile(this.cursorRow, this.cursorCol);
							break;
						}

						if(this.gameMode == 0) {
							// Shifting left by one doubles timeStep, so each match in mode 0
							// extends the limit by two progress pixels' worth.
							this.bonusTime += this.timeStep << 1;
						}

						this.hasSelection = false;
						this.isRemoving = true;
						// Mode 0 makes render draw both cells empty while the flash plays. The
						// tiles leave the board only after update's 8 animation steps.
						this.firstCell.setMode((byte)0);
						this.secondCell.setMode((byte)0);
						this.needsRedraw = true;
					} else {
						// Pressing the already selected tile again cancels the selection.
						this.hasSelection = false;
						this.firstCell = null;
					}
					break;
				}
				case 18:
				case 4: {
					// Moving past the last row wraps to row 1. For example, with 8 rows, row 8
					// goes to 1. The column and upward moves wrap the same way.
					this.cursorRow = this.cursorRow == (int)this.levelData.values[0] ? 1 : ++this.cursorRow;
					break;
				}
				case 1:
					GameCanvas.getInstance().repaint();
					throw new Exception("KEYNAME_OK");
				case 2:
					throw new Exception("KEYNAME_CANCEL");
				case 6:
				case 16: {
					this.cursorCol = this.cursorCol == (int)this.levelData.values[1] ? 1 : ++this.cursorCol;
					break;
				}
				case 3:
				case 12: {
					this.cursorRow = this.cursorRow == 1 ? (int)this.levelData.values[0] : --this.cursorRow;
					break;
				}
				case 5:
				case 14: {
					this.cursorCol = this.cursorCol == 1 ? (int)this.levelData.values[1] : --this.cursorCol;
					break;
				}
				case 11:
					if(!this.isRemoving && !this.isHinting) {
						this.clearSelection();
						if(this.shufflesLeft != 0) {
							--this.shufflesLeft;

							// Each shuffle uses one count, and the board is reshuffled until
							// findHint reports a pair, so a playable board follows.
							do {
								this.board.shuffleTiles();
							} while(this.board.findHint() == null);

							this.needsRedraw = true;
						}
					}
					break;
				case 13:
					// A hint is spent only when findHint returns a pair. The pair then blinks
					// until the next select press.
					if(!this.isRemoving && !this.isHinting && this.hintsLeft != 0) {
						LinkTile[] hintPair;
						if((hintPair = this.board.findHint()) != null) {
							this.clearSelection();
							this.firstCell = hintPair[0];
							this.secondCell = hintPair[1];
							this.isHinting = true;
							--this.hintsLeft;
						}
					}
				}
				break;
			// In runState 2 only the OK, select and cancel keys act; all others are ignored.
			case 2:
				switch(key) {
				case 7:
				case 15:
				case 1:
					throw new Exception("KEYNAME_OK");
				case 2:
					throw new Exception("KEYNAME_CANCEL");
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

	}

	/**
	 * Ends the level without clearing the board: outcome 2 in mode 0 and 11 in modes 1 and 2. A
	 * clear board instead gives 1 or 10 in update. Other modes leave the state unchanged.
	 */
	private void finishLevel() {
		switch(this.gameMode) {
		case 0:
			this.runState = 4;
			this.outcome = 2;
			break;
		case 1:
		case 2:
			this.runState = 4;
			this.outcome = 11;
		}

	}

	/**
	 * Drops the board and level state, then releases the images through unload.
	 */
	public final void destroy() {
		if(this.board != null) {
			this.board.release();
		}

		this.board = null;
		this.needsRedraw = true;
		this.cursorRow = 1;
		this.cursorCol = 1;
		this.scoreState = null;
		this.levelData = null;
		this.unload();
	}

	/**
	 * Does nothing until started is set, and only acts in runState 1. Within a tick it steps the
	 * cursor blink, then handles a pending win, the removal animation or the hint blink, then the
	 * clock.
	 */
	public final void update() {
		if(this.started) {
			switch(this.runState) {
			case 1:
				++this.cursorFrame;
				this.cursorFrame %= 2;
				// A win flagged on the previous tick is settled here: the pass bonus is added and
				// the screen moves to runState 4.
				if(this.isWon) {
					this.scoreState.addPassBonus();
					switch(this.gameMode) {
					case 0:
						this.runState = 4;
						this.outcome = 1;
						break;
					case 1:
					case 2:
						this.runState = 4;
						this.outcome = 10;
					}

					this.isWon = false;
				} else if(this.isRemoving) {
					// Eight steps match the eight frames of the flash sheet.
					if(++this.animStep >= 8) {
						this.isRemoving = false;
						this.animStep = 0;
						// Each cleared pair adds 10 points and removes 2 blocks.
						this.scoreState.count += 10;
						this.blockCount -= 2;
						if(this.blockCount <= 0) {
							this.isWon = true;
						}

						// The last pair is not removed from the board, but its cells already draw
						// as empty since their mode is 0.
						if(!this.isWon) {
							this.board.removeTiles(this.firstCell, this.secondCell);
							// If no move remains after a removal, one shuffle is spent
							// automatically. With none left, the level ends through finishLevel.
							if(this.board.findHint() == null) {
								if(this.shufflesLeft == 0) {
									this.finishLevel();
								} else {
									--this.shufflesLeft;

									do {
										this.board.shuffleTiles();
									} while(this.board.findHint() == null);
								}
							}
						}

						this.clearSelection();
						this.secondCell = null;
						this.needsRedraw = true;
					}
				} else if(this.isHinting) {
					this.hintFrame = this.hintFrame % 4 + 3;
				}

				// Only intervals between 50 and 1000 ms update the rate, so framesPerSecond stays
				// between 1 and 20. For example, an 80 ms interval gives 12, which makes 12 ticks
				// count as one second.
				long now = System.currentTimeMillis();
				this.lastFrameTime = now - this.lastFrameTime;
				if(this.lastFrameTime > 50L && this.lastFrameTime < 1000L) {
					this.framesPerSecond = (int)(1000L / this.lastFrameTime);
				}

				++this.frameCounter;
				if(this.frameCounter >= this.framesPerSecond) {
					this.frameCounter = 0;
					// total is elapsed game time in milliseconds, advanced by a full second per
					// counted second. Mode 2 never times out.
					this.scoreState.total += 1000L;
					if(this.gameMode != 2 && this.scoreState.total >= this.timeLimit + this.bonusTime) {
						this.finishLevel();
					}
				}

				GameCanvas.getInstance().repaint();
				break;
			default:
			}

			// The timestamp is taken even when runState is not 1, so after a pause the interval is
			// measured from the last paused tick.
			this.lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Drops the buffer, the images and the pair references, and releases the shared command image
	 * from ImageCache.
	 */
	public final void unload() {
		this.bufferImage = null;
		this.bufferGraphics = null;
		this.firstCell = null;
		this.secondCell = null;
		this.assets = null;
		this.tileImage = null;
		this.backgroundImage = null;
		this.frameImage = null;
		this.cursorImage = null;
		this.digitImage = null;
		this.flashImage = null;
		this.pauseImage = null;
		this.smallDigitImage = null;
		this.labelImage = null;
		this.progressImage = null;
		this.hintBackgroundImage = null;
		this.hintImage = null;
		this.soundIconImage = null;
		ImageCache.releaseImage(ImageCache.COMMAND);
	}

	/**
	 * runState 1 draws the cached board and then the overlays that change every frame. runState 2
	 * draws the pause box. The info dialog is layered on top until play starts.
	 */
	public final void render() {
		Graphics screen = this.graphics;
		switch(this.runState) {
		case 1:
			Graphics buffer = this.bufferGraphics;
			// The buffer is rebuilt only after a match, a shuffle, the end of a removal, a new
			// level or a layout.
			if(this.needsRedraw) {
				buffer.drawImage(this.backgroundImage, this.backgroundX, this.backgroundY, 20);
				buffer.drawImage(this.frameImage, this.frameX, this.frameY, 20);
				buffer.setColor(16775070);
				buffer.drawString(this.message, this.messageBoxX, this.messageBoxY, 20);
				// The progress sheet has two strips of progressHeight. The top strip is drawn here
				// as the track, and the strip below it is drawn later as the live bar.
				buffer.setClip(this.progressX, this.progressY, this.progressWidth, this.progressHeight);
				buffer.drawImage(this.progressImage, this.progressX, this.progressY, 20);

				for(int row = 1; row <= (int)this.levelData.values[0]; ++row) {
					for(int column = 1; column <= (int)this.levelData.values[1]; ++column) {
						int cellX = this.boardOriginX + (column - 1) * this.tileWidth;
						int cellY = this.boardOriginY + (row - 1) * this.tileHeight;
						// Type 0 means nothing is drawn. Cells in mode 0, the ones being removed,
						// count as empty.
						byte tileType = this.board.tiles[row][column] == null || this.board.tiles[row][column].getMode() == 0 ? 0 : this.board.tiles[row][column].getType();
						buffer.setClip(cellX, cellY, this.tileWidth, this.tileHeight);
						if(tileType != 0) {
							// Tile types start at 1 and map into the sheet by column (type-1) % 5
							// and row (type-1) / 5. For example, type 7 is column 1, row 1.
							buffer.drawImage(this.tileImage, cellX - (tileType - 1) % 5 * this.tileWidth, cellY - (tileType - 1) / 5 * this.tileHeight, 20);
						}
					}
				}

				buffer.setClip(0, 0, this.canvasWidth, this.canvasHeight);

				// The connection path is stored as row/column pairs; column 0 and the column past the last are the board edges.
				if(this.board.moveLog.size() > 0) {
					// Points are popped in pairs, and each point is joined to the next. Popping
					// empties the log, so the path is drawn into the buffer once and stays until
					// the next rebuild. Column 0 maps to x 6, the column past the last maps to
					// canvasWidth - 6, and row 0 maps to y 3.
					int row = this.board.moveLog.pop();
					int column = this.board.moveLog.pop();

					while(this.board.moveLog.size() > 0) {
						int nextRow = this.board.moveLog.pop();
						int nextColumn = this.board.moveLog.pop();
						buffer.setClip(0, 0, this.canvasWidth, this.canvasHeight);
						buffer.setColor(2031360);
						int startX = column == 0 ? 6 : (column == (int)this.levelData.values[1] + 1 ? this.canvasWidth - 6 : this.boardOriginX + (column - 1) * this.tileWidth + this.tileWidth / 2);
						int endX = nextColumn == 0 ? 6 : (nextColumn == (int)this.levelData.values[1] + 1 ? this.canvasWidth - 6 : this.boardOriginX + (nextColumn - 1) * this.tileWidth + this.tileWidth / 2);
						int startY = row == 0 ? 3 : this.boardOriginY + (row - 1) * this.tileHeight + this.tileHeight / 2;
						int endY = nextRow == 0 ? 3 : this.boardOriginY + (nextRow - 1) * this.tileHeight + this.tileHeight / 2;
						buffer.drawLine(startX, startY, endX, endY);
						row = nextRow;
						column = nextColumn;
					}
				}

				this.needsRedraw = false;
			}

			// The cursor blinks between sheet frames 0 and 1 through cursorFrame.
			screen.drawImage(this.bufferImage, 0, 0, 20);
			screen.setClip(this.boardOriginX + (this.cursorCol - 1) * this.tileWidth, this.boardOriginY + (this.cursorRow - 1) * this.tileHeight, this.cursorWidth, this.cursorHeight);
			screen.drawImage(this.cursorImage, this.boardOriginX + (this.cursorCol - 1) * this.tileWidth - this.cursorFrame * this.cursorWidth, this.boardOriginY + (this.cursorRow - 1) * this.tileHeight, 20);
			screen.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			LinkGame.drawDigits(screen, this.smallDigitImage, this.hintsBoxX, this.hintsBoxY, this.hintsBoxWidth, this.hintsBoxHeight, this.smallDigitWidth, this.smallDigitHeight, Integer.toString(this.hintsLeft));
			LinkGame.drawDigits(screen, this.smallDigitImage, this.shufflesBoxX, this.shufflesBoxY, this.shufflesBoxWidth, this.shufflesBoxHeight, this.smallDigitWidth, this.smallDigitHeight, Integer.toString(this.shufflesLeft));
			// Each mode assigns different stat styles to the four boxes. Mode 2 replaces the
			// fourth box with label row 6 and a fixed centered text.
			switch(this.gameMode) {
			case 0:
				this.drawStatBox(screen, this.blocksBoxX, this.blocksBoxY, this.blocksBoxWidth, this.blocksBoxHeight, 0);
				this.drawStatBox(screen, this.timeBoxX, this.timeBoxY, this.timeBoxWidth, this.timeBoxHeight, 2);
				this.drawStatBox(screen, this.scoreBoxX, this.scoreBoxY, this.scoreBoxWidth, this.scoreBoxHeight, 3);
				this.drawStatBox(screen, this.messageBoxX, this.messageBoxY, this.messageBoxWidth, this.messageBoxHeight, 1);
				break;
			case 1:
				this.drawStatBox(screen, this.blocksBoxX, this.blocksBoxY, this.blocksBoxWidth, this.blocksBoxHeight, 3);
				this.drawStatBox(screen, this.timeBoxX, this.timeBoxY, this.timeBoxWidth, this.timeBoxHeight, 1);
				this.drawStatBox(screen, this.scoreBoxX, this.scoreBoxY, this.scoreBoxWidth, this.scoreBoxHeight, 4);
				this.drawStatBox(screen, this.messageBoxX, this.messageBoxY, this.messageBoxWidth, this.messageBoxHeight, 5);
				break;
			case 2:
				this.drawStatBox(screen, this.blocksBoxX, this.blocksBoxY, this.blocksBoxWidth, this.blocksBoxHeight, 3);
				this.drawStatBox(screen, this.timeBoxX, this.timeBoxY, this.timeBoxWidth, this.timeBoxHeight, 1);
				this.drawStatBox(screen, this.scoreBoxX, this.scoreBoxY, this.scoreBoxWidth, this.scoreBoxHeight, 5);
				this.drawTile(this.labelImage, this.messageBoxX - this.labelWidth - 2, this.messageBoxY, 20, 6, this.labelImage.getHeight() / 13, 1);
				screen.setClip(this.messageBoxX, this.messageBoxY, this.messageBoxWidth, this.messageBoxHeight);
				screen.setColor(16777215);
				this.drawText("休闲", this.messageBoxX + (this.messageBoxWidth - Screen.activeFont.stringWidth("休闲")) / 2, this.messageBoxY, 20);
			}

			int progressBarWidth;
			if(this.gameMode != 2) {
				// This is the remaining time scaled to the bar. For example, a limit of 300000 ms,
				// 150000 ms elapsed, no bonus and progressWidth 108 give 150000 * 106 / 300000 =
				// 53 pixels. The width never drops below 2, and timeLimit must be nonzero when
				// gameMode is not 2.
				progressBarWidth = (int)((this.timeLimit - this.scoreState.total + this.bonusTime) * (this.progressWidth - 2) / this.timeLimit);
				if(progressBarWidth < 2) {
					progressBarWidth = 2;
				}

				screen.setClip(this.progressX, this.progressY, progressBarWidth, this.progressHeight);
			} else {
				// Mode 2 has no time limit, so the bar is shown at its full width.
				screen.setClip(this.progressX, this.progressY, this.progressWidth - 2, this.progressHeight);
			}

			screen.drawImage(this.progressImage, this.progressX, this.progressY - this.progressHeight, 20);
			// A pending selection uses cursor frame 2. A removal draws flash frame animStep
			// centered on both cells. A hint uses hintFrame on both cells.
			if(this.hasSelection) {
				screen.setClip(this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight, this.cursorWidth, this.cursorHeight);
				screen.drawImage(this.cursorImage, this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth - 2 * this.cursorWidth, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight, 20);
			} else if(this.isRemoving) {
				screen.setClip(this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth + (this.tileWidth - this.flashWidth) / 2, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight + (this.tileHeight - this.flashHeight) / 2, this.flashWidth, this.flashHeight);
				screen.drawImage(this.flashImage, this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth + (this.tileWidth - this.flashWidth) / 2 - this.animStep * this.flashWidth, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight + (this.tileHeight - this.flashHeight) / 2, 20);
				screen.setClip(this.boardOriginX + (this.secondCell.getColumn() - 1) * this.tileWidth + (this.tileWidth - this.flashWidth) / 2, this.boardOriginY + (this.secondCell.getRow() - 1) * this.tileHeight + (this.tileHeight - this.flashHeight) / 2, this.flashWidth, this.flashHeight);
				screen.drawImage(this.flashImage, this.boardOriginX + (this.secondCell.getColumn() - 1) * this.tileWidth + (this.tileWidth - this.flashWidth) / 2 - this.animStep * this.flashWidth, this.boardOriginY + (this.secondCell.getRow() - 1) * this.tileHeight + (this.tileHeight - this.flashHeight) / 2, 20);
			} else if(this.isHinting) {
				screen.setClip(this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight, this.cursorWidth, this.cursorHeight);
				screen.drawImage(this.cursorImage, this.boardOriginX + (this.firstCell.getColumn() - 1) * this.tileWidth - this.hintFrame * this.cursorWidth, this.boardOriginY + (this.firstCell.getRow() - 1) * this.tileHeight, 20);
				screen.setClip(this.boardOriginX + (this.secondCell.getColumn() - 1) * this.tileWidth, this.boardOriginY + (this.secondCell.getRow() - 1) * this.tileHeight, this.cursorWidth, this.cursorHeight);
				screen.drawImage(this.cursorImage, this.boardOriginX + (this.secondCell.getColumn() - 1) * this.tileWidth - this.hintFrame * this.cursorWidth, this.boardOriginY + (this.secondCell.getRow() - 1) * this.tileHeight, 20);
			}

			screen.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			break;
		case 2:
			// The pause box is centered by halving the free space with a shift. The outer fill
			// uses the frames[10] colour, the inner fill the frames[11] colour, and the clip is 2
			// pixels larger. The sound icon's two frames are drawn at mirrored left and right
			// positions.
			screen.setClip(this.canvasWidth - this.pauseBoxWidth - 2 >> 1, this.canvasHeight - this.pauseBoxHeight - 2 >> 1, this.pauseBoxWidth + 2, this.pauseBoxHeight + 2);
			screen.setColor(this.backgroundRed, this.backgroundGreen, this.backgroundBlue);
			screen.fillRect(this.canvasWidth - this.pauseBoxWidth >> 1, this.canvasHeight - this.pauseBoxHeight >> 1, this.pauseBoxWidth, this.pauseBoxHeight);
			screen.setColor(this.pauseInnerRed, this.pauseInnerGreen, this.pauseInnerBlue);
			screen.fillRect(this.canvasWidth - this.pauseInnerWidth >> 1, this.canvasHeight - this.pauseInnerHeight >> 1, this.pauseInnerWidth, this.pauseInnerHeight);
			screen.drawImage(this.pauseImage, this.canvasWidth - this.pauseImageWidth >> 1, this.canvasHeight - this.pauseImageHeight >> 1, 20);
			Screen.drawTileOn(this.soundIconImage, this.soundIconX, this.soundIconY, 20, 0, 2, 1, screen);
			Screen.drawTileOn(this.soundIconImage, Screen.screenWidth - this.soundIconX - this.soundIconImage.getWidth(), this.soundIconY, 20, 1, 2, 1, screen);
		}

		// The info dialog covers the board until started is set. update also does nothing until
		// then.
		if (!this.started) {
			screen.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			this.drawFrame(screen, this.hintDialogX, this.hintDialogY, this.hintDialogWidth, this.hintDialogHeight, this.hintImage, this.hintBackgroundImage);
			screen.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			screen.setColor(GameConstants.colorPalette[0]);
			screen.drawString("提示", Screen.screenWidth / 2, this.hintDialogY + 9 + this.cellSize, Graphics.TOP | Graphics.HCENTER);
			this.handler.paint(screen);
			// The command strip is fetched from ImageCache on each frame while the dialog shows;
			// unload releases it.
			Image commandImage = ImageCache.loadImage(ImageCache.COMMAND);
			Screen.drawTileOn(commandImage, 0, ServerScreen.footerY, 20, 0, 8, 1, screen);
		}

	}

	/**
	 * Writes five ints and then two longs. decodeCounters must read them back in exactly this
	 * order. A failed write returns null.
	 */
	private byte[] encodeCounters() {
		DataWriter writer = new DataWriter();
		byte[] output = null;

		try {
			writer.writeInt(this.cursorRow);
			writer.writeInt(this.cursorCol);
			writer.writeInt(this.hintsLeft);
			writer.writeInt(this.shufflesLeft);
			writer.writeInt(this.level);
			writer.writeLong(this.bonusTime);
			writer.writeLong(this.timeLimit);
			output = writer.toByteArray();
			return output;
		} catch (IOException error) {
			return output;
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads the counters in encodeCounters' order. If the data ends early, fields read before the
	 * failure keep their new values and the rest keep their old ones.
	 */
	private void decodeCounters(final byte[] data) {
		DataReader reader = new DataReader(data);

		try {
			this.cursorRow = reader.readInt();
			this.cursorCol = reader.readInt();
			this.hintsLeft = reader.readInt();
			this.shufflesLeft = reader.readInt();
			this.level = reader.readInt();
			this.bonusTime = reader.readLong();
			this.timeLimit = reader.readLong();
			return;
		} catch (IOException error) {
			return;
		} finally {
			reader.close();
		}

	}

	/**
	 * Writes four blocks, each an int length followed by the bytes: score, level values, board,
	 * counters. applyData reads them back in that order. If a write fails, the result is null.
	 */
	public final byte[] save() {
		final DataWriter writer = new DataWriter();
		byte[] output = null;
		try {
			byte[] scoreData = this.scoreState.getPayload();
			writer.writeInt(scoreData.length);
			writer.writeBytes(scoreData);

			byte[] levelCacheData = this.levelData.getPayload();
			writer.writeInt(levelCacheData.length);
			writer.writeBytes(levelCacheData);

			byte[] boardData = this.board.toBytes();
			writer.writeInt(boardData.length);
			writer.writeBytes(boardData);

			byte[] counters = this.encodeCounters();
			writer.writeInt(counters.length);
			writer.writeBytes(counters);

			output = writer.toByteArray();
		} catch(IOException error) {
		} finally {
			writer.close();
		}

		return output;
	}

	/**
	 * The score payload is written without a length prefix, followed by gameMode, skin id and
	 * level.
	 */
	public final byte[] getBytes() {
		DataWriter writer = new DataWriter();
		byte[] output = null;
		try {
			writer.writeBytes(this.scoreState.getPayload());
			writer.writeShort(this.gameMode);
			writer.writeInt(this.assets.getId());
			writer.writeInt(this.level);
			output = writer.toByteArray();
		} catch(IOException error) {
		} finally {
			writer.close();
		}
		// Returns null if any write fails.
		return output;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so the unchecked cast lets any
		// throwable leave as it is. The RuntimeException return type lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}
}
