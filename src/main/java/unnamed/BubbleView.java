/*
 * Runs one bubble-shooter round on a canvas panel: it reads sprite images and layout rectangles,
 * builds a BubbleMap grid from level values, and paints the settled bubbles into an offscreen
 * buffer. A round is set up by apply (a fresh level), applyData (a saved game) or attach (a new
 * level that keeps the current stats). After setup, update advances one tick and sleeps, render
 * paints for the current runState and mode, and handleEvent routes keys. Both update and render
 * read the same fields: mode (aim, pop animation, drop sequence), tick counters, rowsScrolled and
 * stats. save and applyData exchange the same four length-prefixed sections.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleView extends Panel {

	private Logger logTag = Logger.forTag("BubbleView");
	private LevelSaveData stats;
	private BubbleMap grid;
	private int rows;
	private int cols;
	/**
	 * Number of rows the ceiling has been pushed down; scrollOffset is kept equal to rowsScrolled
	 * * cellHeight.
	 */
	private int rowsScrolled = 0;
	private int scrollOffset;

	private int cellWidth = 16;
	private int cellHeight;
	private int halfCellWidth;
	private int halfCellHeight;
	/**
	 * Aim in degrees, passed to grid.shoot; starting from 90, handleKey keeps it between 18 and
	 * 162 in steps of 3.
	 */
	private int aimAngle = 90;
	/**
	 * Pixels the warning image grows per drop tick; resetRound sets it to halfCellWidth.
	 */
	private int slideStep = 7;
	private boolean hasCluster = false;
	/**
	 * Ticks the first floating bubble needs to fall to the board bottom, computed in update when a
	 * cluster drops.
	 */
	private int dropCountdown;
	private int stepSize;
	private Graphics bufferGraphics;
	private Image buffer;
	private Bubble currentBubble;
	private Bubble nextBubble;
	private PathWalker launcher;
	/**
	 * One of MODE_PLAY, MODE_POP or MODE_DROP; change it through setMode so the tick counters and
	 * frameDelay match.
	 */
	private int mode = MODE_PLAY;
	private ObjectList matchedGroup;
	private ObjectList floatingGroup;
	private Image backgroundImage;
	private Image frameImage;
	private Image ceilingImage;
	private Image warningImage;
	private Image pauseImage;
	private Image digitsImage;
	private Image bubbleSheet;
	private Image fallingSheet;
	private Image angleGauge;
	private Image arrowImage;
	private Image labelBox;
	private Image tipBackgroundImage;
	private Image tipFrameImage;
	private Image pointerImage;
	private int boxLeft;
	private int boxTop;
	private int boxWidth;
	private int boxHeight;
	private int pointerX;
	private int pointerY;
	private int bgX; 
	private int bgY;
	private int frameX;
	private int frameY;
	private int ceilX;
	private int ceilY;
	private int boardX;
	private int boardY;
	private int boardWidth;
	private int boardHeight;
	private int levelSlotX; 
	private int levelSlotY;
	private int timeSlotX; 
	private int timeSlotY;
	private int slotWidth;
	private int bestSlotX;
	private int bestSlotY;
	private int scoreSlotX;
	private int scoreSlotY;
	private int launchX;
	private int launchY;
	private int gaugeX;
	private int gaugeY;
	private int nextOffsetX;
	private int nextOffsetY;
	private int dropLineY;
	private int labelRowHeight;
	/**
	 * Milliseconds update sleeps per tick: 20 in play and drop, baseDelay (70) during the pop
	 * animation.
	 */
	private long frameDelay;
	private boolean boardCleared;
	private boolean canShoot = true;
	private boolean drawnOnce = false;
	private boolean drawing = false;
	private boolean autoAdvance = false;
	private long baseDelay = 70L;
	/**
	 * Milliseconds of play clock between automatic row pushes (level value 2); 0 turns pushes off.
	 */
	private long rowInterval;
	private long timeLimitMs = 600000L;
	/**
	 * frameCounter counts ticks up to fps, so stats.total gains about 1000 ms for each real
	 * second.
	 */
	private int frameCounter;
	private int fps;
	private long frameStartMs;
	/**
	 * Play-clock value at the last row push, so one multiple of rowInterval flags only one push.
	 */
	private long lastRowMark;
	/**
	 * Ticks into the drop sequence, capped by maxSlideTicks, which setMode derives from the free
	 * board height.
	 */
	private int dropTicks = 0;
	/**
	 * shotTicks counts pop-animation ticks, flightTicks counts the fall of floating bubbles, and
	 * flightExtra counts the ticks after the first three.
	 */
	private int shotTicks = 0;
	private int flightTicks = 0;
	private int flightExtra = 0;
	private LongArrayMessage levelData;
	private int level;
	private int aimPoints;
	private int skinId;
	private int pauseBoxWidth = 120;
	private int pauseBoxHeight = 80;
	private int fillR;
	private int fillG;
	private int fillB;
	private int innerWidth = 114;
	private int innerHeight = 74;
	private int innerR;
	private int innerG;
	private int innerB;
	private int pauseImageWidth;
	private int pauseImageHeight;
	private int maxSlideTicks = 5;
	/**
	 * Extra drop ticks spent at the full slide; the round ends once this passes 5.
	 */
	private int dropCount = 0;
	/**
	 * Cleared whenever the ceiling and background must be repainted in full (see drawBackground).
	 */
	private boolean backgroundDrawn = false;
	private boolean needRedraw = false;

	/**
	 * loadSprites must run first, since cellWidth and cellHeight come from the sprite frames and
	 * are passed to the grid. resetRound reads pauseImage and labelBox.
	 */
	public final void apply(final SpriteSet sprites, final PlayRecord record,
			final short speed, final int delay, final int timer) {
		this.bestScore = timer;
		this.gameMode = speed;
		this.honorLevel = delay;
		loadSprites(sprites);
		this.levelData = new LongArrayMessage(record.getValues());
		loadLevelData(this.levelData);
		// Replaces the 600000 ms default with level value 5.
		timeLimitMs = this.levelData.values[5];
		level = record.getIndex();
		// rows and cols were just set by loadLevelData, so this must follow it.
		grid = new BubbleMap(record.getData(), rows, cols, cellWidth,
				cellHeight);
		stats = new LevelSaveData();
		stats.setPassBonus((int) this.levelData.values[3]);
		// The same stats object is exposed through progress.
		progress = stats;
		// resetBoard sets aim 90 and the shooter position, so the trajectory that initView
		// computes starts from them.
		resetBoard();
		initView();
		resetRound();
	}

	/**
	 * Restores a game written by save(). There are four sections, each a short length followed by
	 * its bytes: level data, grid, stats, then shot state. The order must match save(). An
	 * IOException stops reading and is passed on to the caller.
	 */
	public final void applyData(final SpriteSet sprites, final short speed,
			final byte[] data, final int delay, final int timer) {
		this.bestScore = timer;
		this.gameMode = speed;
		this.honorLevel = delay;
		loadSprites(sprites);
		byte[] section = null;
		DataReader reader = new DataReader(data);
		try {
			// Each length is read as a signed short, matching the (short) casts in save.
			section = new byte[reader.readShort()];
			reader.readFully(section);
			if (this.levelData == null) {
				this.levelData = new LongArrayMessage(section);
			} else {
				this.levelData.setPayload(section);
			}
			loadLevelData(this.levelData);
			section = new byte[reader.readShort()];
			reader.readFully(section);
			// Level values 0 and 1 are the rows and columns that loadLevelData has just copied.
			grid = new BubbleMap(section, this.levelData.values[0],
					this.levelData.values[1], cellWidth, cellHeight);
			section = new byte[reader.readShort()];
			reader.readFully(section);
			stats = new LevelSaveData();
			stats.setPayload(section);
			stats.setPassBonus((int) this.levelData.values[3]);
			progress = stats;
			section = new byte[reader.readShort()];
			reader.readFully(section);
			// Restores time limit, level, aim, scroll, launcher position and both bubbles;
			// resetBoard is not called, so these restored values stand.
			restoreState(section);
		} catch (final IOException e) {
			// rethrow passes the IOException on unchecked, without wrapping it.
			throw BubbleView.<RuntimeException>rethrow(e);
		} finally {
			reader.close();
		}
		initView();
		resetRound();
		// A restored game skips the tip screen that render shows while started is false.
		started = true;
	}
	/**
	 * Loads another level into a view already set up by apply or applyData: the sprites and stats
	 * are kept, so the score carries over, and stats must already be non-null.
	 */
	public final void attach(final PlayRecord record, final int delay) {
		this.honorLevel = delay;
		levelData = new LongArrayMessage(record.getValues());
		loadLevelData(levelData);
		grid = new BubbleMap(record.getData(), rows, cols, cellWidth, cellHeight);
		stats.setPassBonus((int) levelData.values[3]);
		resetBoard();
		initView();
		resetRound();
		started = true;
	}

	/**
	 * Level values: 0 rows, 1 columns, 2 row interval in ms, 3 pass bonus, 4 launcher max index, 5
	 * time limit in ms, 6 colour count. Index 6 also sets the grid's colour count in initView.
	 */
	private void loadLevelData(final LongArrayMessage data) {
		rows = (int) data.values[0];
		cols = (int) data.values[1];
		rowInterval = data.values[2];
		// The colour count is set on Bubble itself, so it applies to every Bubble created
		// afterwards.
		Bubble.setColourCount((int) data.values[6]);
		aimPoints = (int) data.values[4];
	}
	/**
	 * Resets per-round counters and flags and the cached image sizes; pauseImage and labelBox must
	 * already be loaded.
	 */
	private void resetRound() {
		// Screen y of the warning line, one row above the launcher; for example boardY 20, launchY
		// 200, cellHeight 16 gives 20 + 200 - 16 + 20 = 224.
		dropLineY = boardY + launchY - cellHeight + boardY;
		shotTicks = 0;
		dropTicks = 0;
		flightTicks = 0;
		flightExtra = 0;
		slideStep = halfCellWidth;
		maxSlideTicks = 5;
		dropCount = 0;
		backgroundDrawn = false;
		autoAdvance = false;
		needRedraw = false;
		drawnOnce = false;
		mode = MODE_PLAY;
		stepSize = cellWidth;
		pauseImageHeight = pauseImage.getHeight();
		pauseImageWidth = pauseImage.getWidth();
		// Vertical step from a HUD label to its digits: one eighth of the labelBox height.
		labelRowHeight = labelBox.getHeight() / 8;
		// Starting guess until update measures real frame times.
		fps = 20;
		// A restored game with 2 pushed rows and a 30000 ms interval gets mark 60000, so no push
		// fires before the clock passes that value.
		lastRowMark = rowsScrolled * rowInterval;
		runState = FRAME_GAMEPLAY;
	}
	/**
	 * Images are taken by fixed index 0 to 13, and rectangles from two frame arrays; the sprite
	 * set must supply them in this order.
	 */
	private void loadSprites(final SpriteSet sprites) {
		bubbleSheet = sprites.getImages()[0];
		backgroundImage = sprites.getImages()[1];
		frameImage = sprites.getImages()[2];
		ceilingImage = sprites.getImages()[3];
		fallingSheet = sprites.getImages()[4];
		warningImage = sprites.getImages()[5];
		angleGauge = sprites.getImages()[6];
		pauseImage = sprites.getImages()[7];
		digitsImage = sprites.getImages()[8];
		arrowImage = sprites.getImages()[9];
		labelBox = sprites.getImages()[10];
		tipBackgroundImage = sprites.getImages()[11];
		tipFrameImage = sprites.getImages()[12];
		pointerImage = sprites.getImages()[13];

		// Frames 0 to 3 hold the HUD slots, 4 and 5 the pause box sizes, 6 and 7 two RGB colours,
		// and 8 the tip box.
		Rect[] group = sprites.getFrames();
		levelSlotX = group[0].getX();
		levelSlotY = sprites.getFrames()[0].getY();

		timeSlotX = sprites.getFrames()[1].getX();
		timeSlotY = sprites.getFrames()[1].getY();
		slotWidth = sprites.getFrames()[1].getWidth();
		bestSlotX = sprites.getFrames()[2].getX();
		bestSlotY = sprites.getFrames()[2].getY();
		scoreSlotX = sprites.getFrames()[3].getX();
		scoreSlotY = sprites.getFrames()[3].getY();

		group = sprites.getFrames();
		pauseBoxWidth = group[4].getWidth();
		pauseBoxHeight = group[4].getHeight();
		innerWidth = group[5].getWidth();
		innerHeight = group[5].getHeight();
		// Colour components are packed into the rectangle's x, y and width.
		fillR = group[6].getX();
		fillG = group[6].getY();
		fillB = group[6].getWidth();

		innerR = group[7].getX();
		innerG = group[7].getY();
		innerB = group[7].getWidth();

		boxLeft = group[8].getX();
		boxTop = group[8].getY();
		boxWidth = group[8].getWidth();
		boxHeight = group[8].getHeight();
		// Border thickness of the tip frame, used to inset the tip text and title.
		cellSize = tipFrameImage.getWidth();

		// The alternate frames give screen positions for background, frame, ceiling, board, next
		// bubble, gauge, launcher and pause pointers.
		group = sprites.getAlternateFrames();
		bgX = group[0].getX();
		bgY = group[0].getY();

		frameX = group[1].getX();
		frameY = group[1].getY();
		ceilX = group[2].getX();
		ceilY = group[2].getY();

		boardX = group[3].getX();
		boardY = group[3].getY();
		boardWidth = group[3].getWidth();
		boardHeight = group[3].getHeight();
		// the next bubble position is stored relative to the board
		nextOffsetX = group[4].getX() - boardX;
		nextOffsetY = group[4].getY() - boardY;
		gaugeX = group[5].getX();
		gaugeY = group[5].getY();
		launchX = group[6].getX();
		launchY = group[6].getY();
		// The launcher rectangle's size sets the cell size; for example 16 by 14 gives halves of 8
		// and 7.
		cellWidth = group[6].getWidth();
		cellHeight = group[6].getHeight();
		halfCellWidth = cellWidth >> 1;
		halfCellHeight = cellHeight >> 1;
		pointerX = group[7].getX();
		pointerY = group[7].getY();
		skinId = sprites.getId();
	}

	/**
	 * Needs grid, sprites and level values: it sizes the buffer, paints the board, makes the
	 * launcher path and fills the tip box.
	 */
	private void initView() {
		grid.setColourCount((int) levelData.values[6]);
		buffer = null;
		// The buffer covers the whole grid, for example 8 columns of 16 px gives 128 px, and uses
		// board-relative coordinates.
		buffer = Image.createImage(cols * cellWidth, rows * cellHeight);
		bufferGraphics = buffer.getGraphics();
		drawBoard();
		launcher = new PathWalker(this);
		launcher.setMaxIndex(aimPoints);
		refreshLauncher();
		String tip = "";
		// The text area sits inside the tip box past its border and a title line of fontHeight,
		// with 9 px padding on the top left.
		handler = new ScrollableText(boxLeft + 9 + cellSize, boxTop
				+ 9 + cellSize + Screen.fontHeight, boxWidth
				- 15 - 2 * cellSize, boxHeight - 15
				- 2 * cellSize - Screen.fontHeight, Screen.activeFont);
		handler.setColors(GameConstants.colorPalette[5],
				GameConstants.colorPalette[0]);
		// Mode 0 explains clearing the board before the warning line, mode 1 a ten-minute score
		// run, mode 2 a relaxed game with no ceiling push; any other mode leaves the tip empty.
		switch (gameMode) {
		case 0:
			tip = "下压未触到“警戒线”前，消掉所有泡泡即完成任务，GO！\n#键:开关声音\n*键:开关震动";
			break;
		case 1:
			tip = "在10分钟内，尽可能消掉更多泡泡，获得更多的分数吧！积分可以上传排行，还可夺大奖哦！\n#键:开关声音";
			break;
		case 2:
			tip = "没有幕布下压的压力，赶快轻松打泡泡吧！\n#键:开关声音。";
			break;
		}
		handler.setText(tip);
		frameDelay = 20;

	}

	/**
	 * Repaints the whole buffer; call it after any change to the grid cells or to rowsScrolled.
	 */
	private void drawBoard() {
		if (grid == null || grid.getCells() == null) {
			return;
		}
		// While drawing is true, render returns at once, so a half-built buffer is not shown.
		drawing = true;
		bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		bufferGraphics.drawImage(frameImage, frameX - boardX, frameY
				- boardY, Graphics.TOP | Graphics.LEFT);
		// Rows at index rows - rowsScrolled and beyond are not visited, so each pushed row
		// shortens the loop by one.
		for (int row = 0; row < rows - rowsScrolled; row++) {
			int count;
			// Odd rows are one cell shorter, as in an offset bubble layout: with 8 columns, even
			// rows hold 8 cells and odd rows 7.
			if (BubbleMap.isEvenRow(row)) {
				count = cols;
			} else {
				count = cols - 1;
			}
			for (int col = 0; col < count; col++) {
				if (grid.getCells()[row][col].hasValue()) {
					Bubble bubble = (Bubble) grid.getCells()[row][col]
							.getValue();
					drawBubble(bufferGraphics, bubble, 0, 0);
				}
			}
		}
		drawing = false;
	}

	/**
	 * Shows the buffer at the board origin; the bubbles inside it keep board-relative coordinates.
	 */
	private void drawBuffer(Graphics graphics) {
		graphics.setClip(boardX, boardY, buffer.getWidth(), buffer
				.getHeight());
		if (null != buffer) {
			drawImage(buffer, boardX, boardY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The warning image is bottom-anchored at the clip height, so only its lower part, as tall as
	 * the pushed rows, shows from the board top.
	 */
	private void drawWarning(Graphics graphics) {
		if (MODE_DROP != mode) {
			if (rowsScrolled > 0) {
				graphics.setClip(boardX, boardY, boardWidth, scrollOffset);
				graphics.drawImage(warningImage, boardX, boardY
						+ scrollOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (dropTicks <= maxSlideTicks) {
			int height;
			// In a drop the visible part grows per tick and is capped at the board height;
			// scrollOffset 32, dropTicks 3, slideStep 8 gives 56.
			if ((height = scrollOffset + dropTicks * slideStep) > boardHeight) {
				height = boardHeight;
			}
			graphics.setClip(boardX, boardY, boardWidth, height);
			graphics.drawImage(warningImage, boardX, boardY + height,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private void drawDropLine(Graphics graphics) {
		graphics.setClip(boardX, dropLineY - 1, cols * cellWidth,
				dropLineY + 3);
		graphics.setColor(GameConstants.colorPalette[2]);
		graphics.drawLine(boardX, dropLineY, boardX + cols * cellWidth,
				dropLineY);
	}

	/**
	 * Bubble positions are centres (anchor 3 is HCENTER | VCENTER), and type is 1-based, so type 1
	 * uses tile 0.
	 */
	private void drawBubble(Graphics graphics, Bubble bubble, int offsetX, int offsetY) {
		byte type = bubble.getType();
		int x = bubble.getX() + offsetX;
		int y = bubble.getY() + offsetY;
		Screen.drawTileOn(bubbleSheet, x, y, 3, type - 1, 1, 8, graphics);
	}

	public final void handleKey(KeyEvent event) {
		try {
			// Keys are ignored while a shot is in flight.
			if (!launcher.isFinished()) {
				return;
			}
			if (runState == FRAME_PAUSED) {
				switch (event.getKeyCode()) {
				// OK and cancel leave as exceptions carrying the key name; the catch below passes
				// them on unchanged to the caller.
				case 1:
					backgroundDrawn = false;
					throw new Exception("KEYNAME_OK");

				case 2:
					throw new Exception("KEYNAME_CANCEL");

				default:
					return;
				}

			}
			if (MODE_DROP == mode) {
				return;
			}

			switch (event.getKeyCode()) {
			case 1:
				throw new Exception("KEYNAME_OK");

			case 2:
				throw new Exception("KEYNAME_CANCEL");

			case 3:
			case 12:
				// Both key codes reset the aim to 90 and retrace the path.
				aimAngle = 90;
				refreshLauncher();
				break;

			case 5:
			case 14:
				if (aimAngle > 18) {
					aimAngle -= 3;
				}
				refreshLauncher();
				break;

			case 6:
			case 16:
				if (aimAngle < 162) {
					aimAngle += 3;
				}
				refreshLauncher();
				break;

			case 7:
			case 15:
				// canShoot stays false until update lands the bubble, so a second shot cannot
				// start mid-flight.
				if (canShoot) {
					canShoot = false;
					grid.snapTrajectory();
					// The snapped trajectory becomes the flight path, and clearing finished starts
					// the flight.
					launcher.setPath(grid.getTrajectory());
					launcher.setFinished(false);
				}
				break;

			default:
				break;
			}
			GameCanvas.getInstance().repaint();
		} catch (Throwable thrown) {
			throw BubbleView.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * Ends the round with outcome 2 in mode 0 or 11 in modes 1 and 2; any other gameMode leaves
	 * runState unchanged.
	 */
	private void loseLevel() {
		switch (gameMode) {
		case 0:
			runState = FRAME_OVER;
			outcome = 2;
			break;

		case 1:
		case 2:
			runState = FRAME_OVER;
			outcome = 11;
			break;
		}
	}

	private void winLevel() {
		// The pass bonus is added before the outcome is set: 1 in mode 0, 10 in modes 1 and 2.
		stats.addPassBonus();
		switch (gameMode) {
		case 0:
			runState = FRAME_OVER;
			outcome = 1;
			break;

		case 1:
		case 2:
			runState = FRAME_OVER;
			outcome = 10;
			break;
		}
	}

	/**
	 * Draws a group from the falling-bubble sheet at an animation frame; anchor 20 is TOP | LEFT,
	 * so half a cell is subtracted to centre each tile on the bubble.
	 */
	private void drawBubbleGroup(Graphics graphics, int x, int y,
			ObjectList group, int frame) {
		for (int index = 0; index < group.size(); index++) {
			Bubble bubble = (Bubble) group.get(index);
			int dx = x + bubble.getX() - halfCellWidth;
			int dy = y + bubble.getY() - halfCellHeight;
			Screen.drawTileOn(fallingSheet, dx, dy, 20, frame, 1, 8,
					graphics);
		}
	}

	/**
	 * Recomputes the grid trajectory for the current aim and gives it to the launcher; call it
	 * after any change to aim, scroll or cells.
	 */
	private void refreshLauncher() {
		grid.shoot(aimAngle);
		launcher.setPath(grid.getTrajectory());
	}

	private void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
		case MODE_PLAY:
			backgroundDrawn = false;
			needRedraw = false;
			shotTicks = 0;
			flightTicks = 0;
			flightExtra = 0;
			stepSize = cellWidth;
			frameDelay = 20;
			break;

		case MODE_POP:
			backgroundDrawn = false;
			frameDelay = baseDelay;
			break;

		case MODE_DROP:
			backgroundDrawn = false;
			// Free height at the start of the drop: boardHeight 240, rowsScrolled 2, cellWidth 16
			// and slideStep 8 give (240 - (32 - 2)) / 8 + 1 = 27 ticks.
			int count = rowsScrolled - 1;
			if (count < 0) {
				count = 0;
			}
			maxSlideTicks = ((boardHeight - (rowsScrolled * cellWidth - (count << 1)))
					/ slideStep) + 1;
			frameDelay = 20;
			break;
		}
	}

	/**
	 * Moves the next bubble to the launcher and makes a new next bubble.
	 */
	private void prepareNextBubble() {
		currentBubble = nextBubble;
		currentBubble.setX(launchX);
		currentBubble.setY(launchY);
		int[] colours;
		if ((colours = grid.collectColours(rowsScrolled)) != null) {
			// When the grid reports a single remaining colour, the bubble about to be shot takes
			// that colour.
			if (colours.length == 1) {
				currentBubble.setType((byte) colours[0]);
			}
			nextBubble = new Bubble(nextOffsetX, nextOffsetY, colours);
			return;
		}
		// With no colour list from the grid, the two-argument constructor is used.
		nextBubble = new Bubble(nextOffsetX, nextOffsetY);
	}

	/**
	 * Releases the grid and drops references to game objects and images; the view needs a new
	 * apply before use.
	 */
	public final void destroy() {
		if (grid != null) {
			grid.release();
		}
		grid = null;
		stats = null;
		bufferGraphics = null;
		buffer = null;
		currentBubble = null;
		nextBubble = null;
		launcher = null;
		matchedGroup = null;
		floatingGroup = null;
		unload();
	}
	private void drawBackground(Graphics graphics) {
		// Ceiling and background are redrawn only after backgroundDrawn is cleared. Clearing it
		// forces a full repaint.
		if (!backgroundDrawn) {
			graphics.drawImage(ceilingImage, ceilX, ceilY,
					Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(backgroundImage, bgX, bgY,
					Graphics.TOP | Graphics.LEFT);
			backgroundDrawn = true;
		}
		graphics.drawImage(frameImage, frameX, frameY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Repaints the HUD column over the background, then four stat slots chosen by gameMode; the
	 * stat codes are those of drawHudValue.
	 */
	private void drawPanel(Graphics graphics) {

		graphics.setClip(bgX, bgY, slotWidth, Screen.screenHeight);
		graphics.drawImage(backgroundImage, bgX, bgY,
				Graphics.TOP | Graphics.LEFT);
		switch (gameMode) {
		case 0:

			drawHudValue(graphics, timeSlotX, timeSlotY, slotWidth, 0);
			drawHudValue(graphics, levelSlotX, levelSlotY, slotWidth, 2);
			drawHudValue(graphics, scoreSlotX, scoreSlotY, slotWidth, 3);
			drawHudValue(graphics, bestSlotX, bestSlotY, slotWidth, 1);
			break;

		case 1:
			drawHudValue(graphics, timeSlotX, timeSlotY, slotWidth, 3);
			drawHudValue(graphics, levelSlotX, levelSlotY, slotWidth, 7);
			drawHudValue(graphics, scoreSlotX, scoreSlotY, slotWidth, 1);
			drawHudValue(graphics, bestSlotX, bestSlotY, slotWidth, 4);
			break;

		case 2:
			drawHudValue(graphics, timeSlotX, timeSlotY, slotWidth, 3);
			drawHudValue(graphics, levelSlotX, levelSlotY, slotWidth, 1);
			drawHudValue(graphics, scoreSlotX, scoreSlotY, slotWidth, 5);
			drawTile(labelBox, bestSlotX + slotWidth / 2, bestSlotY
					+ labelRowHeight / 2, 3, 6,
					labelBox.getHeight() / 13, 1);
			break;
		}
		
		// In mode 2 the fourth slot shows the text 休闲 under label 6 instead of a number.
		if (gameMode == 2) {
			setColor(0xffffff);
			graphics.setClip(bestSlotX, bestSlotY + labelRowHeight, slotWidth,
					Screen.fontHeight);
			drawText("休闲", bestSlotX + slotWidth / 2, bestSlotY + labelRowHeight,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws label tile number stat centred in the slot, then the value as digit tiles one label
	 * row and 4 px lower. Stat codes: 0 bubbles left, 1 honorLevel, 2 level, 3 score, 4 bestScore,
	 * 5 colour count, 7 time left in percent.
	 */
	private void drawHudValue(Graphics graphics, int x, int y, int width,
			int stat) {
		String text = "";
		switch (stat) {
		case 0:
			text = String.valueOf(grid.countBubbles());
			break;

		case 1:
			text = String.valueOf(honorLevel);
			break;

		case 2:
			text = String.valueOf(level);
			break;

		case 3:
			text = String.valueOf(stats.count);
			break;

		case 4:
			text = String.valueOf(bestScore);
			break;

		case 5:
			text = String.valueOf(grid.getColourCount());
			break;

		case 7:
			// remaining time in percent; running out ends the round
			long percent;
			if (!started) {
				percent = 100L;
			} else {
				// Integer percent of the time limit still left: total 300000 of 600000 ms gives
				// 50; at 0 or below this drawing code ends the round.
				percent = 100L - 100L * stats.total / timeLimitMs;
				if (percent <= 0L) {
					loseLevel();
				}
			}
			text = String.valueOf(percent);
			break;
		}
		drawTile(labelBox, x + width / 2, y + labelRowHeight / 2, 3,
				stat, labelBox.getHeight() / 13, 1);
		y += labelRowHeight + 4;
		int digitsHalfWidth = digitsImage.getWidth() / 2;
		int digitWidth = digitsImage.getWidth() / 10;
		int length = text.length();
		// Centres the digits in half the digit strip's width: width 100 gives a half of 50 and
		// digits of 10 px, so 3 digits start (50 - 30) / 2 = 10 px in.
		x += (digitsHalfWidth - (length * digitWidth)) / 2;
		for (int index = 0; index < length; index++) {
			// Each character minus '0' picks one of the 10 digit tiles.
			int digit = text.charAt(index) - 48;
			drawTile(digitsImage, x + (index * digitWidth), y,
					Graphics.TOP | Graphics.LEFT, digit, 1, 10);
		}
	}

	private void drawAngleGauge(int angle) {
		// Maps the aim range to gauge frames: 18 gives 0, 90 gives 12, 162 gives 24, which a 5 by
		// 5 grid of tiles covers.
		int frame = (angle - 18) / 6;
		drawTile(angleGauge, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT,
				frame, 5, 5);
	}

	/**
	 * Paints a full play frame in this order: background, board buffer, warning line, ceiling
	 * warning, gauge; the launcher and bubbles are skipped during a drop.
	 */
	private void drawPlaying(Graphics graphics) {
		graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		drawBackground(graphics);
		drawBuffer(graphics);
		drawDropLine(graphics);
		drawWarning(graphics);
		drawAngleGauge(aimAngle);

		if (mode == MODE_DROP) {
			return;
		}
		// During flight the launcher moves and draws the shot bubble; otherwise it draws the aim
		// path and the bubble waits at the launcher.
		if (!launcher.isFinished()) {
			launcher.moveBubble(currentBubble, boardX, boardY);
		} else {
			launcher.draw();
			drawBubble(graphics, currentBubble, boardX, boardY);
		}
		drawBubble(graphics, nextBubble, boardX, boardY);
	}

	/**
	 * Encodes type, x and y in 9 bytes; gives null on IOException.
	 */
	private static byte[] encodeBubble(Bubble bubble) {
		DataWriter writer = new DataWriter();
		try {
			writer.writeByte(bubble.getType());
			writer.writeInt(bubble.getX());
			writer.writeInt(bubble.getY());
			return writer.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads the layout written by encodeBubble; any exception gives null.
	 */
	private static Bubble decodeBubble(byte[] data) {
		DataReader reader = new DataReader(data);
		try {
			byte type = reader.readByte();
			int x = reader.readInt();
			int y = reader.readInt();
			return new Bubble(type, x, y);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the shot state; the field order must match restoreState.
	 */
	private byte[] saveShot() {
		DataWriter writer = new DataWriter();
		try {
			writer.writeLong(timeLimitMs);
			writer.writeInt(level);
			writer.writeInt(aimAngle);
			writer.writeInt(rowsScrolled);
			writer.writeInt(grid.getShooterX());
			writer.writeInt(grid.getShooterY());
			writer.writeInt(aimPoints);
			byte[] bubbleData = encodeBubble(currentBubble);
			writer.writeInt(bubbleData.length);
			writer.writeBytes(bubbleData);
			bubbleData = encodeBubble(nextBubble);
			writer.writeInt(bubbleData.length);
			writer.writeBytes(bubbleData);
			return writer.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			writer.close();
		}
	}

	/**
	 * An IOException stops reading, and the fields not yet read keep their current values.
	 */
	private void restoreState(byte[] data) {
		DataReader reader = new DataReader(data);
		try {
			timeLimitMs = reader.readLong();
			level = reader.readInt();
			aimAngle = reader.readInt();
			rowsScrolled = reader.readInt();
			// The grid gets the scroll again, as pixels from rowsScrolled * cellHeight.
			scrollOffset = rowsScrolled * cellHeight;
			grid.setRowOffset(scrollOffset);
			launchX = reader.readInt();
			launchY = reader.readInt();
			grid.setShooterPos(launchX, launchY);
			aimPoints = reader.readInt();
			byte[] bubbleData = new byte[reader.readInt()];
			reader.readFully(bubbleData);
			currentBubble = decodeBubble(bubbleData);
			bubbleData = new byte[reader.readInt()];
			reader.readFully(bubbleData);
			nextBubble = decodeBubble(bubbleData);
		} catch (IOException e) {
			return;
		} finally {
			reader.close();
		}
	}

	/**
	 * Puts a new level in its start state: aim 90, no pushed rows, new bubbles at the launcher and
	 * at the next-bubble spot.
	 */
	private void resetBoard() {
		aimAngle = 90;
		rowsScrolled = 0;
		scrollOffset = 0;
		currentBubble = new Bubble(launchX, launchY);
		nextBubble = new Bubble(nextOffsetX, nextOffsetY);
		grid.setShooterPos(launchX, launchY);
	}

	/**
	 * Runs one tick in FRAME_GAMEPLAY: lands shots, runs the pop and drop sequences, sleeps,
	 * advances the play clock and pushes rows in mode 0. Other runStates only reset the frame
	 * timer.
	 */
	public final void update() {
		if (!started) {
			return;
		}
		switch (runState) {
		case FRAME_GAMEPLAY:
			switch (mode) {
			case MODE_PLAY:
				// A landing is seen on the first tick after a flight ends with canShoot still
				// false.
				if (!canShoot && launcher.isFinished()) {
					grid.placeBubble(currentBubble);
					matchedGroup = grid.collectMatches(currentBubble);
					canShoot = true;
					// Only a group of three or more pops. A smaller landing can instead push the
					// board past its limit, which starts the drop with boardCleared false.
					if (matchedGroup.size() > 2) {
						try {
							floatingGroup = grid.dropFloating();
							if (floatingGroup.size() > 0) {
								hasCluster = true;
								Bubble bubble = (Bubble) floatingGroup.get(0);
								// Ticks for the first floating bubble to fall out: boardHeight
								// 240, bubble y 80, stepSize 16 gives 10.
								dropCountdown = (boardHeight - bubble.getY())
										/ stepSize;
							} else {
								hasCluster = false;
							}
							byte matched = (byte) matchedGroup.size();
							byte floating = (byte) floatingGroup.size();
							// Floating bubbles score double: 4 matched and 3 floating at
							// multiplier 1 gives (4 + 6) * 1 = 10.
							stats.count += (matched + (floating << 1))
									* stats.multiplier;
							if (matched > stats.maxMatched) {
								stats.maxMatched = matched;
							}
							if (floating > stats.maxFloating) {
								stats.maxFloating = floating;
							}
							prepareNextBubble();
							drawBoard();
						} catch (Exception e) {
						}
						setMode(MODE_POP);
					} else {
						prepareNextBubble();
						drawBoard();
						if (grid.isOverflow(rowsScrolled)) {
							boardCleared = false;
							setMode(MODE_DROP);
						}
						matchedGroup = null;
					}
					refreshLauncher();
					GameCanvas.getInstance().repaint();
				}
				break;

			case MODE_POP:
				shotTicks++;
				flightTicks++;
				// The first three pop ticks move floating bubbles down; after that flightExtra
				// steps their falling-sheet frames.
				if (shotTicks > 2) {
					flightExtra++;
				}
				if (!hasCluster) {
					// Without a cluster the pop lasts 8 ticks; with one it ends when the fall runs
					// out or flightExtra passes 7.
					if (shotTicks > 7) {
						// An empty board enters the drop as a win; otherwise play resumes.
						boardCleared = grid.isEmpty();
						if (boardCleared) {
							setMode(MODE_DROP);
						} else {
							setMode(MODE_PLAY);
						}
					}
				} else if ((flightExtra > 7) || (flightTicks > dropCountdown)) {
					boardCleared = grid.isEmpty();
					if (boardCleared) {
						setMode(MODE_DROP);
					} else {
						setMode(MODE_PLAY);
					}
				}
				GameCanvas.getInstance().repaint();
				break;

			case MODE_DROP:
				switch (gameMode) {
				case 0:
					// In mode 0 the warning slides down until dropTicks reaches maxSlideTicks,
					// then holds there for 6 more ticks counted by dropCount before the round
					// ends.
					dropTicks++;
					backgroundDrawn = false;
					if (dropTicks > maxSlideTicks) {
						dropCount++;
						dropTicks--;
						if (dropCount > 5) {
							if (boardCleared) {
								winLevel();
							} else {
								loseLevel();
							}
						}
					}
					break;

				case 1:
				case 2:
					// Modes 1 and 2 end the round on the first drop tick.
					if (boardCleared) {
						winLevel();
					} else {
						loseLevel();
					}
					break;
				}
				GameCanvas.getInstance().repaint();
				break;
			}
			try {
				Thread.sleep(frameDelay);
			} catch (final InterruptedException ex) {
			}

			// frameStartMs now holds ms since the last tick ended; only values from 51 to 999
			// reset fps, for example 80 ms gives 12.
			frameStartMs = System.currentTimeMillis() - frameStartMs;
			if ((frameStartMs > 50L) && (frameStartMs < 1000L)) {
				fps = (int) (1000L / frameStartMs);
			}
			frameCounter++;
			// roughly once per second of play time
			if (frameCounter >= fps) {
				frameCounter = 0;
				this.stats.total += 1000L;
			}

			if (gameMode == 0) {
				// Pushes one row only when flagged, no shot is in flight and no drop is running;
				// an overflow then starts the drop.
				if (autoAdvance && canShoot && mode != MODE_DROP) {
					vibrate(500);
					rowsScrolled++;
					scrollOffset = rowsScrolled * cellHeight;
					needRedraw = false;
					grid.setRowOffset(scrollOffset);
					refreshLauncher();
					drawBoard();
					if (grid.isOverflow(rowsScrolled)) {
						setMode(MODE_DROP);
					} else {
						autoAdvance = false;
					}
				} else if (this.stats.total > lastRowMark && rowInterval > 0 && this.stats.total
						% rowInterval == 0L) {
					lastRowMark = this.stats.total;
					autoAdvance = true;
				}

			}
			break;

		default:
			break;
		}
		// Set on every call, so time spent out of gameplay is not measured as one frame.
		frameStartMs = System.currentTimeMillis();
	}

	/**
	 * Writes level data, grid, stats and shot state, each after a short length, in the order
	 * applyData reads them.
	 */
	public final byte[] save() {
		byte[] section = null;
		DataWriter writer = new DataWriter();
		try {
			section = levelData.getPayload();
			writer.writeShort((short) section.length);
			writer.writeBytes(section);
			section = grid.toBytes();
			writer.writeShort((short) section.length);
			writer.writeBytes(section);
			section = stats.getPayload();
			writer.writeShort((short) section.length);
			writer.writeBytes(section);
			section = saveShot();
			writer.writeShort((short) section.length);
			writer.writeBytes(section);
			return writer.toByteArray();
		} catch (IOException e) {
			return section;
		} finally {
			writer.close();
		}

	}

	/**
	 * Drops the image references and releases the cached command image; loadSprites must run again
	 * before drawing.
	 */
	public final void unload() {
		buffer = null;
		backgroundImage = null;
		frameImage = null;
		ceilingImage = null;
		warningImage = null;
		pauseImage = null;
		digitsImage = null;
		bubbleSheet = null;
		fallingSheet = null;
		angleGauge = null;
		arrowImage = null;
		labelBox = null;
		tipBackgroundImage = null;
		tipFrameImage = null;
		pointerImage = null;
		ImageCache.releaseImage(ImageCache.COMMAND);
	}
	
	public final void render() {
		Graphics g = getGraphics();
		// Skips the frame while drawBoard is rebuilding the buffer.
		if (drawing) {
			return;
		}
		// Before start, shows the tip screen: background, HUD, framed tip box with the title 提示
		// and scrollable text, and the command strip at the footer.
		if (!started) {
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			drawBackground(g);
			drawPanel(g);
			drawFrame(g, boxLeft, boxTop, boxWidth, boxHeight, tipFrameImage,
					tipBackgroundImage);
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			g.setColor(GameConstants.colorPalette[0]);
			g.drawString("提示", Screen.screenWidth / 2, boxTop + 9 + cellSize,
					Graphics.TOP | Graphics.HCENTER);
			handler.paint(g);
			Screen.drawTileOn(ImageCache.loadImage(ImageCache.COMMAND), 0,
					ServerScreen.footerY, Graphics.TOP | Graphics.LEFT, 0, 8, 1, g);
			return;
		}

		switch (runState) {
		case FRAME_GAMEPLAY:
			switch (mode) {
			case MODE_PLAY:
				drawPlaying(g);
				break;

			case MODE_POP:
				drawBackground(g);
				drawBuffer(g);
				drawDropLine(g);
				drawWarning(g);
				drawAngleGauge(aimAngle);
				if (mode != MODE_DROP) {
					drawBubble(g, currentBubble, boardX, boardY);
					drawBubble(g, nextBubble, boardX, boardY);
				}
				// Matched bubbles play the falling-sheet animation at frame shotTicks.
				drawBubbleGroup(g, boardX, boardY, matchedGroup, shotTicks);
				// Pixels fallen so far: stepSize 16 after 2 flight ticks gives 32.
				int fallOffset = stepSize * flightTicks;
				if (shotTicks > 2) {
					drawBubbleGroup(g, boardX, boardY, floatingGroup, flightExtra);
				} else {
					// floating bubbles fall until they leave the board
					for (int index = 0; index < floatingGroup.size(); index++) {
						Bubble bubble = (Bubble) floatingGroup.get(index);
						// A bubble stops being drawn once it falls past half a cell above the
						// board bottom.
						if ((boardY + fallOffset + bubble.getY()) <= (boardY + boardHeight - halfCellHeight)) {
							drawBubble(g, bubble, boardX, boardY + fallOffset);
						}
					}
				}
				launcher.draw();
				break;

			case MODE_DROP:
				// The full frame is drawn once per drop, since drawnOnce is cleared in resetRound;
				// later frames repaint only the sliding warning in mode 0.
				if (!drawnOnce) {
					drawPlaying(g);
					drawnOnce = true;
				}
				switch (gameMode) {
				case 0:
					drawWarning(g);
				}
			}
			drawPanel(g);
			break;

		case FRAME_PAUSED:
			// Centres the outer fill, inner fill and pause image; the clip is 2 px larger than the
			// outer box.
			g.setClip((Screen.screenWidth - pauseBoxWidth - 2) >> 1, (Screen.screenHeight
					- pauseBoxHeight - 2) >> 1, pauseBoxWidth + 2, pauseBoxHeight + 2);
			g.setColor(fillR, fillG, fillB);
			g.fillRect((Screen.screenWidth - pauseBoxWidth) >> 1, (Screen.screenHeight
					- pauseBoxHeight) >> 1, pauseBoxWidth, pauseBoxHeight);
			g.setColor(innerR, innerG, innerB);
			g.fillRect((Screen.screenWidth - innerWidth) >> 1, (Screen.screenHeight
					- innerHeight) >> 1, innerWidth, innerHeight);
			g.drawImage(pauseImage, (Screen.screenWidth - pauseImageWidth) >> 1,
					(Screen.screenHeight - pauseImageHeight) >> 1, Graphics.TOP
							| Graphics.LEFT);
			// The two pointer tiles sit at mirrored x positions.
			Screen.drawTileOn(pointerImage, pointerX, pointerY, 20, 0, 2, 1, g);
			Screen.drawTileOn(pointerImage, Screen.screenWidth - pointerX
					- pointerImage.getWidth(), pointerY, 20, 1, 2, 1, g);
			break;
		default:
			break;
		}
	}

	/**
	 * Joins the stats payload, game mode, skin id and level; the stats payload has no length
	 * prefix.
	 */
	public final byte[] getBytes() {
		DataWriter writer = new DataWriter();
		try {
			writer.writeBytes(stats.getPayload());
			writer.writeShort(gameMode);
			writer.writeInt(skinId);
			writer.writeInt(level);
			return writer.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			writer.close();
		}
	}

	
	public final void handleEvent(KeyEvent event) {
		// Before start, navigation keys scroll the tip text, and any other key starts play and
		// forces a full repaint.
		if (!started) {
			switch (event.getKeyCode()) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 12:
			case 14:
			case 16:
			case 18:
				if (handler != null) {
					handler.handleKey(event);
					return;
				}
				break;

			default:
				backgroundDrawn = false;
				started = true;
				break;
			}
			return;
		}

		handleKey(event);
	}

	/**
	 * Package-level accessors that let other classes read private view state and paint a bubble
	 * through this view.
	 */
	static BubbleMap getGrid(BubbleView view) {
		return view.grid;
	}

	static int getBoardX(BubbleView view) {
		return view.boardX;
	}

	static int getBoardY(BubbleView view) {
		return view.boardY;
	}

	static Image getArrowImage(BubbleView view) {
		return view.arrowImage;
	}

	static void paintBubble(BubbleView view, Graphics graphics, Bubble bubble,
			int offsetX, int offsetY) {
		view.drawBubble(graphics, bubble, offsetX, offsetY);
	}

	// lets a checked exception leave a method that does not declare it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Values for mode; they are separate from the runState values below.
	 */
	private static final int MODE_PLAY = 1;
	private static final int MODE_POP = 2;
	private static final int MODE_DROP = 3;
	/**
	 * Values for runState; FRAME_OVER reaches the default branch of update and render, so nothing
	 * is ticked or drawn there.
	 */
	private static final int FRAME_GAMEPLAY = 1;
	private static final int FRAME_PAUSED = 2;
	private static final int FRAME_OVER = 4;
}
