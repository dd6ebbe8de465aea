/*
 * Runs one gem-swapping board screen. apply starts a level from a PlayRecord, applyData rebuilds
 * one from bytes written by save, and attach moves the same board and clock on to the next record.
 * handleKey moves a cursor, selects a tile, and starts swaps and hints. update drives a
 * frame-counted chain of phases (swap, clear, optional gem animation, settle and refill, then the
 * next combo or a reshuffle) and advances the game clock. The phases share boolean flags and
 * timers on this object, and render reads the same flags to paint a cached back buffer plus
 * overlays drawn every frame; loadAssets needs levelData set first, so every entry point builds
 * levelData before calling it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemMatchScreen extends Panel {
    private int screenWidth;
    private int screenHeight;
    /**
     * Pixel origin of board cell (0,0); render adds col*cellW and row*cellH to it. It is static
     * and set in loadAssets from the first layout frame.
     */
    public static int boardOffsetX;
    public static int boardOffsetY;
    /**
     * Cursor cell; handleKey keeps it on active tiles, and swapCells moves it along with the tile
     * being swapped.
     */
    private int cursorRow;
    private int cursorCol;
    private boolean selecting;
    /**
     * Tile picked with the select key, or the first tile of a hint pair; swapCells, update and
     * render treat it and secondCell as a pair.
     */
    private Tile firstCell;
    private Tile secondCell;
    private boolean swapping;
    /**
     * True during the return leg of a swap that made no match, so the completion step in update
     * ends the swap instead of testing for matches again.
     */
    private boolean swapRejected;
    /**
     * Each phase timer counts update frames: swapTimer, matchTimer and settleTimer finish at 3,
     * sweepTimer at 7 and cascadeTimer at 8.
     */
    private int swapTimer;
    private int cascadeTimer;
    private boolean cascading;
    private int gemW;
    private int gemH;
    private int matchTimer;
    private boolean clearing;
    /**
     * Idle cursor frame, 0 to 3; selectFrame at 0 or 1 is drawn as cursor frames 4 and 5, and
     * hintFrame uses frames 6 to 9 of the same image.
     */
    private int cursorFrame;
    private int cursorW;
    private int cursorH;
    private int selectFrame;
    private boolean sweeping;
    private int sweepTimer;
    private boolean settling;
    private int settleTimer;
    /**
     * Alternates settle passes: false for a slide pass, true for the refill pass that follows a
     * fallAll.
     */
    private boolean settleRefill;
    private int flashDuration;
    private boolean flashing;
    /**
     * Chain multiplier, starting at 1 and raised once for each further match found after a settle;
     * it goes back to 1 when the board comes to rest with no match.
     */
    private byte comboCount;
    private int flashTimer;
    private int comboDigitW;
    private int comboDigitH;
    private int hintFrame;
    private boolean hinting;
    private Image gemSheet;
    private Image panelBackground;
    private Image sweepSheet;
    public static Image itemSheet;
    private Image boardBackground;
    private Image cursorImage;
    private Image digitSheet;
    public static Image iconSheet;
    private Image comboImage;
    private Image comboDigits;
    private Image pauseImage;
    private Image reshuffleImage;
    private Image panelSheet;
    private Image progressImage;
    private Image dialogBackground;
    private Image dialogFrame;
    private Image badgeImage;
    private int badgeX;
    private int badgeY;
    /**
     * Marks the back buffer stale; render rebuilds it only while this is true and then clears it.
     */
    private boolean redraw;
    private Image backBuffer;
    private Graphics backGraphics;
    private int cellW;
    private int cellH;
    private int pauseW;
    private int pauseH;
    /**
     * Counts frames toward targetFps, at which point one second of game time is added to the
     * clock.
     */
    private int frameCount;
    private int targetFps;
    private int panelX;
    private int panelY;
    private int boardBgX;
    private int boardBgY;
    private int barW;
    private int barH;
    private int barX;
    private int barY;
    private int secondSlotX;
    private int secondSlotY;
    private int secondSlotH;
    private int firstSlotX;
    private int firstSlotY;
    private int firstSlotH;
    private int thirdSlotX;
    private int thirdSlotY;
    private int thirdSlotH;
    private int digitW;
    private int digitH;
    private int fourthSlotX;
    private int fourthSlotY;
    private int fourthSlotH;
    private boolean reshuffling;
    private int reshuffleTimer;
    /**
     * Level parameters as this class reads them: values[0] rows, [1] columns, [2] time limit in
     * milliseconds, [3] target score, [4] pass bonus, [5] the count handed to GameMap and
     * setColorCount.
     */
    private LongArrayMessage levelData;
    /**
     * count is the score and total the elapsed game time in milliseconds, both advanced by this
     * class.
     */
    private TempInfo scoreClock;
    private GameMap board;
    private SpriteSet resources;
    private int level;
    private boolean levelComplete;
    private int overlayW;
    private int overlayH;
    private int overlayR;
    private int overlayG;
    private int overlayB;
    private int innerW;
    private int innerH;
    private int innerR;
    private int innerG;
    private int innerB;
    /**
     * Points earned on the current level only; apply and attach reset it to 0.
     */
    private int scoreGained;
    private int panelW;
    private int hintsLeft;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;
    private long timeLimit;
    /**
     * Holds a timestamp between updates, but briefly holds the frame gap inside update.
     */
    private long lastFrameTime;

    /**
     * Sets fallback layout values; loadAssets later overwrites every slot position, the bar height
     * and the overlay sizes from the resource frames. comboCount starts at 1 so the first clear
     * scores at multiplier 1.
     */
    public GemMatchScreen() {
        Logger.forTag("GameDDP");
        sweepTimer = 0;
        comboCount = 1;
        redraw = true;
        barH = 4;
        secondSlotX = 108;
        secondSlotH = 12;
        firstSlotX = 49;
        firstSlotH = 12;
        thirdSlotX = 49;
        thirdSlotH = 12;
        fourthSlotX = secondSlotX;
        overlayW = 120;
        overlayH = 80;
        innerW = 114;
        innerH = 74;
    }

    /**
     * Starts a fresh level. timer is stored in bestScore and delay in honorLevel, and
     * drawPanelValue displays both. levelData must exist before the board (its size and count come
     * from values[0], [1] and [5]) and before loadAssets, which reads values[1]. started is left
     * as it was, so the help dialog shows until other code sets it.
     */
    public final void apply(SpriteSet resources, PlayRecord record, short speed, int delay, int timer) {
        this.bestScore = timer;
        this.honorLevel = delay;
        this.resources = resources;
        this.gameMode = speed;
        levelData = new LongArrayMessage(record.getValues());
        timeLimit = levelData.values[2];
        byte[] mapData = record.getData();
        // The first argument is 1 here with the record's map bytes, while applyData passes 2 with
        // bytes from board.serialize.
        board = new GameMap((byte) 1, mapData, (int)levelData.values[5], (int)levelData.values[0], (int)levelData.values[1]);
        scoreClock = new TempInfo();
        scoreClock.setPassBonus((int)levelData.values[4]);
        // progress and scoreClock name one object, so whatever reads progress sees the live score
        // and time.
        progress = scoreClock;
        level = record.getIndex();
        scoreGained = 0;
        loadAssets();
        // The result of findFirstSelectable is read as {row, column}.
        int[] cursorStart = board.findFirstSelectable();
        cursorRow = cursorStart[0];
        cursorCol = cursorStart[1];
        // Modes other than 0 to 2 leave hintsLeft unchanged and the help text null.
        switch (this.gameMode) {
            case 0:
                hintsLeft = 2;
                break;
            case 1:
                hintsLeft = 5;
                break;
            case 2:
                hintsLeft = 8;
                break;
        }
        // The text area starts 9 pixels plus one frame cell in from the dialog's left and top
        // edges, one font line lower to leave room for the title drawn by render. cellSize comes
        // from loadAssets, which is why loadAssets runs earlier in this method.
        handler = new ScrollableText(dialogX + 9 + cellSize, dialogY + 9 + cellSize + Screen.fontHeight, dialogW - 15 - 2 * cellSize, dialogH - 15 - 2 * cellSize - Screen.fontHeight, Screen.activeFont);
        handler.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
        String helpText = null;
        switch (this.gameMode) {
            case 0:
                // The mode 0 text embeds the time limit in whole seconds (60000 ms gives 60) and
                // the target from values[3]. The pass bonus is added only when values[4] is
                // positive.
                if (levelData.values[4] > 0L) {
                    helpText = "\u65f6\u95f4\uff1a" + timeLimit / 1000L + "\u79d2\n\u5206\u6570\uff1a" + levelData.values[3] + "\u5206\n" + "\u8fc7\u5173\u5956\u52b1\uff1a" + levelData.values[4] + "\u5206\n3\u952e\uff1a\u63d0\u793a\uff0c\u6bcf\u51732\u6b21\u673a\u4f1a\n#\u952e:\u5f00\u5173\u58f0\u97f3";
                } else {
                    helpText = "\u65f6\u95f4\uff1a" + timeLimit / 1000L + "\u79d2\n\u5206\u6570\uff1a" + levelData.values[3] + "\u5206\n" + "3\u952e\uff1a\u63d0\u793a\uff0c\u6bcf\u51732\u6b21\u673a\u4f1a\n#\u952e:\u5f00\u5173\u58f0\u97f3";
                }
                break;
            case 1:
                helpText = "\u572810\u5206\u949f\u5185\uff0c\u51715\u6b21\u63d0\u793a\uff0c\u6311\u6218\u66f4\u9ad8\u5206\u6570\u5427\uff01\u79ef\u5206\u53ef\u4ee5\u4e0a\u4f20\u6392\u884c\uff0c\u8fd8\u53ef\u593a\u5927\u5956\u54e6\uff01\n3\u952e\uff1a\u63d0\u793a\n#\u952e:\u5f00\u5173\u58f0\u97f3";
                break;
            case 2:
                helpText = "\u6ca1\u6709\u8ba8\u538c\u7684\u77f3\u5757\u5566\uff01\u51718\u6b21\u63d0\u793a\uff0c\u60f3\u600e\u4e48\u73a9\u5c31\u600e\u4e48\u73a9\uff0c\u8d76\u5feb\u8f7b\u677e\u6e38\u620f\u5427\uff01\n3\u952e\uff1a\u63d0\u793a\n#\u952e:\u5f00\u5173\u58f0\u97f3";
                break;
        }
        handler.setText(helpText);
    }

    /**
     * Restores a game from bytes laid out by save. started is set at once, so update runs
     * immediately and render never draws the help dialog. handler is not built on this path, and
     * render paints it only while started is false.
     */
    public final void applyData(SpriteSet resources, short speed, byte[] saveData, int delay, int timer) {
        this.bestScore = timer;
        this.honorLevel = delay;
        this.resources = resources;
        this.gameMode = speed;
        started = true;
        // Four blocks follow, each an int length and then that many bytes, in the order clock,
        // level data, board, counters; this order must stay in step with save.
        DataReader reader = new DataReader(saveData);
        try {
            byte[] clockData = new byte[reader.readInt()];
            reader.readBytes(clockData, 0, clockData.length);
            scoreClock = new TempInfo(clockData);
            progress = scoreClock;
            byte[] levelBytes = new byte[reader.readInt()];
            reader.readBytes(levelBytes, 0, levelBytes.length);
            levelData = new LongArrayMessage(levelBytes);
            // The clock itself comes from saved bytes, but its pass bonus is reapplied from the
            // restored level data.
            scoreClock.setPassBonus((int)levelData.values[4]);
            byte[] boardData = new byte[reader.readInt()];
            reader.readBytes(boardData, 0, boardData.length);
            board = new GameMap((byte) 2, boardData, (int)levelData.values[5], (int)levelData.values[0], (int)levelData.values[1]);
            byte[] counterData = new byte[reader.readInt()];
            reader.readBytes(counterData, 0, counterData.length);
            // loadState restores timeLimit from the counters block, not from levelData.values[2].
            loadState(counterData);
        } catch (IOException e) {
            // A save that can't be read fails the restore; GameSession reports it and deletes it.
            throw new RuntimeException(e.toString());
        } finally {
            reader.close();
        }
        // loadAssets comes last because it needs levelData.values[1] for the bar width. It also
        // resets runState to 1, so a restore always resumes in play.
        loadAssets();
    }

    /**
     * Moves on to the next level while keeping the board tiles, the cursor, scoreClock and
     * timeLimit. Only the level data, pass bonus and colour count change, and scoreGained restarts
     * at 0 so the new target is measured from this point.
     */
    public final void attach(PlayRecord record, int delay) {
        this.honorLevel = delay;
        scoreGained = 0;
        levelData = new LongArrayMessage(record.getValues());
        scoreClock.setPassBonus((int)levelData.values[4]);
        board.setColorCount((int)levelData.values[5]);
        redraw = true;
        // Returning to state 1 takes the screen out of state 4, which update sets at completion or
        // timeout.
        runState = 1;
    }

    /**
     * Reads images by fixed index 0 to 16 and layout rectangles by fixed index, so the SpriteSet
     * must supply them in exactly this order.
     */
    private void loadAssets() {
        Image[] images = resources.getImages();
        gemSheet = images[0];
        panelBackground = images[1];
        sweepSheet = images[2];
        itemSheet = images[3];
        boardBackground = images[4];
        cursorImage = images[5];
        digitSheet = images[6];
        iconSheet = images[7];
        comboImage = images[8];
        comboDigits = images[9];
        pauseImage = images[10];
        reshuffleImage = images[11];
        panelSheet = images[12];
        progressImage = images[13];
        dialogBackground = images[14];
        dialogFrame = images[15];
        badgeImage = images[16];
        // Alternate frames supply only top-left points for the board background, the side panel
        // and the pause badge.
        Rect[] points = resources.getAlternateFrames();
        boardBgX = points[0].getX();
        boardBgY = points[0].getY();
        panelX = points[1].getX();
        panelY = points[1].getY();
        badgeX = points[2].getX();
        badgeY = points[2].getY();
        // Frames 0 to 5 place the board, the four panel slots and the time bar; 6 and 7 give the
        // outer and inner pause box sizes; 8 and 9 carry RGB colours in x, y and width; 10 is the
        // help dialog.
        Rect[] rects = resources.getFrames();
        boardOffsetX = rects[0].getX();
        boardOffsetY = rects[0].getY();
        secondSlotX = rects[1].getX();
        secondSlotY = rects[1].getY();
        secondSlotH = rects[1].getHeight();
        firstSlotX = rects[2].getX();
        firstSlotY = rects[2].getY();
        firstSlotH = rects[2].getHeight();
        thirdSlotX = rects[3].getX();
        thirdSlotY = rects[3].getY();
        thirdSlotH = rects[3].getHeight();
        fourthSlotX = rects[4].getX();
        fourthSlotY = rects[4].getY();
        fourthSlotH = rects[4].getHeight();
        barX = rects[5].getX();
        barY = rects[5].getY();
        barW = rects[5].getWidth();
        barH = rects[5].getHeight();
        overlayW = rects[6].getWidth();
        overlayH = rects[6].getHeight();
        innerW = rects[7].getWidth();
        innerH = rects[7].getHeight();
        overlayR = rects[8].getX();
        overlayG = rects[8].getY();
        overlayB = rects[8].getWidth();
        innerR = rects[9].getX();
        innerG = rects[9].getY();
        innerB = rects[9].getWidth();
        dialogX = rects[10].getX();
        dialogY = rects[10].getY();
        dialogW = rects[10].getWidth();
        dialogH = rects[10].getHeight();
        // cellSize is the width of the dialog frame image, used as one border cell of the dialog.
        cellSize = dialogFrame.getWidth();
        redraw = true;
        screenWidth = Screen.screenWidth;
        screenHeight = Screen.screenHeight;
        // The item sheet is a grid of 7 columns by 3 rows: column type-1 and row matchTimer give
        // the clearing frame, and cellW and cellH also serve as the board's cell pitch.
        cellW = itemSheet.getWidth() / 7;
        cellH = itemSheet.getHeight() / 3;
        // Frame counts per sheet: 8 gem frames for the cascade animation, 10 cursor frames, and 10
        // digits for 0 to 9.
        gemW = gemSheet.getWidth() / 8;
        gemH = gemSheet.getHeight();
        flashDuration = 6;
        cursorW = cursorImage.getWidth() / 10;
        cursorH = cursorImage.getHeight();
        digitW = digitSheet.getWidth() / 10;
        digitH = digitSheet.getHeight();
        // Combo digits sit in a 5 by 2 grid; render picks digit d at column d % 5 and row d / 5,
        // so 7 is column 2, row 1.
        comboDigitW = comboDigits.getWidth() / 5;
        comboDigitH = comboDigits.getHeight() / 2;
        pauseH = pauseImage.getHeight();
        pauseW = pauseImage.getWidth();
        panelW = panelSheet.getWidth();
        // The time bar spans the full board width.
        barW = cellW * (int)levelData.values[1];
        // The back buffer holds the static layer (backgrounds, bar image and tiles) and is rebuilt
        // by render only when redraw is set.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        // 20 frames per second is assumed until update measures a real frame gap.
        targetFps = 20;
        runState = 1;
    }

    /**
     * Draws one numeric panel entry: an icon from panelSheet to the left of x, then the value as
     * sheet digits starting at x. valueKind chooses both the value and the icon row; kinds without
     * a case (6, 7 or above 8) draw the icon with no number.
     */
    private void drawPanelValue(Graphics graphics, int x, int y, int height, int valueKind) {
        String value = "";
        int remaining;
        switch (valueKind) {
            case 0:
                // Remaining target points, clamped at zero: a target of 300 with 320 scored shows
                // 0.
                if ((remaining = (int)levelData.values[3] - scoreGained) >= 0) {
                    value = String.valueOf(remaining);
                } else {
                    value = String.valueOf(0);
                }
                break;
            case 1:
                value = String.valueOf(honorLevel);
                break;
            case 2:
                value = String.valueOf(level);
                break;
            case 3:
                value = String.valueOf(scoreClock.count);
                break;
            case 4:
                value = String.valueOf(bestScore);
                break;
            case 5:
                value = String.valueOf((int)levelData.values[5]);
                break;
            case 8:
                value = String.valueOf(hintsLeft);
                break;
        }
        // The icon row is valueKind, with panelSheet split into 13 equal rows, and it sits panelW
        // + 2 pixels left of x.
        drawTile(panelSheet, x - panelW - 2, y, 20, valueKind, panelSheet.getHeight() / 13, 1);
        int length = value.length();
        for (int index = 0; index < length; index++) {
            // Each digit clips to a digitW-wide box, vertically centred in the slot height, and
            // shifts the sheet left by the digit value times digitW; the character '3' moves it
            // 3*digitW so only that glyph shows.
            graphics.setClip(x + index * digitW, y + (height - digitH) / 2, digitW, digitH);
            graphics.drawImage(digitSheet, x + index * digitW - (value.charAt(index) - 48) * digitW, y + (height - digitH) / 2, 20);
        }
    }

    // Leaving the screen is signalled to the caller through the thrown exceptions.
    public final void handleKey(KeyEvent keyInput) {
        // Key codes come in pairs per action (3/12 up, 4/18 down, 5/14 left, 6/16 right, 7/15
        // select). Idle here means none of clearing, settling, swapping, sweeping or cascading is
        // set; cancel and select act only when idle.
        try {
        byte key = keyInput.getKeyCode();
        if (reshuffling) {
            return;
        }
        switch (runState) {
            case 1:
                switch (keyInput.getKeyCode()) {
                    case 1:
                        GameCanvas.getInstance().repaint();
                        throw new Exception("KEYNAME_OK");
                    case 2:
                        if (!clearing && !settling && !swapping && !sweeping && !cascading) {
                            throw new Exception("KEYNAME_CANCEL");
                        } else {
                            return;
                        }
                    case 3:
                    case 12:
                        // Without a selection the cursor jumps to the nearest active tile above.
                        // If none is found it wraps to scan upward from the bottom row, and if the
                        // column has no other active tile it stays. On row 0 of an 8-row column,
                        // the second loop tests rows 7 down to 1.
                        if (!selecting) {
                            for (int i = cursorRow - 1; i >= 0; i--) {
                                if (board.tileAt(i, cursorCol).isActive()) {
                                    cursorRow = board.tileAt(i, cursorCol).getRow();
                                    return;
                                }
                            }
                            for (int i = (int)levelData.values[0] - 1; i > cursorRow; i--) {
                                if (board.tileAt(i, cursorCol).isActive()) {
                                    cursorRow = board.tileAt(i, cursorCol).getRow();
                                    return;
                                }
                            }
                            return;
                        } else if (cursorRow > 0) {
                            secondCell = board.tileAt(cursorRow - 1, cursorCol);
                            swapCells(keyInput);
                            return;
                        } else {
                            return;
                        }
                    case 4:
                    case 18:
                        // Same search downward, wrapping to scan from row 0.
                        if (!selecting) {
                            for (int i = cursorRow + 1; i < levelData.values[0]; i++) {
                                if (board.tileAt(i, cursorCol).isActive()) {
                                    cursorRow = board.tileAt(i, cursorCol).getRow();
                                    return;
                                }
                            }
                            for (int i = 0; i < cursorRow; i++) {
                                if (board.tileAt(i, cursorCol).isActive()) {
                                    cursorRow = board.tileAt(i, cursorCol).getRow();
                                    return;
                                }
                            }
                            return;
                        } else if (cursorRow < levelData.values[0] - 1) {
                            secondCell = board.tileAt(cursorRow + 1, cursorCol);
                            swapCells(keyInput);
                            return;
                        } else {
                            return;
                        }
                    case 5:
                    case 14:
                        // Same search leftward, wrapping to scan from the last column.
                        if (!selecting) {
                            for (int i = cursorCol - 1; i >= 0; i--) {
                                if (board.tileAt(cursorRow, i).isActive()) {
                                    cursorCol = board.tileAt(cursorRow, i).getCol();
                                    return;
                                }
                            }
                            for (int i = (int)levelData.values[1] - 1; i > cursorCol; i--) {
                                if (board.tileAt(cursorRow, i).isActive()) {
                                    cursorCol = board.tileAt(cursorRow, i).getCol();
                                    return;
                                }
                            }
                            return;
                        } else if (cursorCol > 0) {
                            secondCell = board.tileAt(cursorRow, cursorCol - 1);
                            swapCells(keyInput);
                            return;
                        } else {
                            return;
                        }
                    case 6:
                    case 16:
                        // Same search rightward, wrapping to scan from column 0.
                        if (!selecting) {
                            for (int i = cursorCol + 1; i < levelData.values[1]; i++) {
                                if (board.tileAt(cursorRow, i).isActive()) {
                                    cursorCol = board.tileAt(cursorRow, i).getCol();
                                    return;
                                }
                            }
                            for (int i = 0; i < cursorCol; i++) {
                                if (board.tileAt(cursorRow, i).isActive()) {
                                    cursorCol = board.tileAt(cursorRow, i).getCol();
                                    return;
                                }
                            }
                            return;
                        } else if (cursorCol < levelData.values[1] - 1) {
                            secondCell = board.tileAt(cursorRow, cursorCol + 1);
                            swapCells(keyInput);
                            return;
                        } else {
                            return;
                        }
                    case 7:
                    case 15:
                        if (!clearing && !settling && !swapping && !sweeping && !cascading) {
                            // Selecting cancels any hint on screen and drops its tile pair.
                            if (hinting) {
                                hinting = false;
                                firstCell = null;
                                secondCell = null;
                            }
                            if (!selecting) {
                                firstCell = board.tileAt(cursorRow, cursorCol);
                                // Only a tile in mode 3 whose type is not 8 can be picked; the
                                // select sound plays whether or not anything was picked.
                                if (firstCell != null && firstCell.getMode() == 3 && firstCell.getType() != 8) {
                                    selecting = true;
                                }
                            } else if (cursorRow == firstCell.getRow() && cursorCol == firstCell.getCol()) {
                                selecting = false;
                            }
                            GameCanvas.getInstance().playSelectSound();
                            return;
                        } else {
                            return;
                        }
                    case 13:
                        if (!clearing && !settling && !swapping && !sweeping && !cascading && !hinting) {
                            if (hintsLeft <= 0) {
                                return;
                            }
                            // The hint is paid for before the search, so a board with no move
                            // still uses one up; no hint can be requested while one is already
                            // shown.
                            hintsLeft--;
                            Tile[] hint;
                            if ((hint = board.findHint()) != null) {
                                // The pair becomes firstCell and secondCell, so render draws hint
                                // cursors on both and the next select press clears them.
                                hinting = true;
                                selecting = false;
                                firstCell = hint[0];
                                secondCell = hint[1];
                                return;
                            }
                            return;
                        }
                        return;
                    case 21:
                        return;
                    default:
                        return;
                }
            case 2:
                // State 2: OK comes from codes 1, 7 or 15, and cancel from 2 when idle; other keys
                // do nothing.
                switch (key) {
                    case 1:
                    case 7:
                    case 15:
                        throw new Exception("KEYNAME_OK");
                    case 2:
                        if (!clearing && !settling && !swapping && !sweeping && !cascading) {
                            throw new Exception("KEYNAME_CANCEL");
                        }
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        } catch (Throwable thrown) {
            // Checked and unchecked throwables alike, including the key messages, reach the caller
            // unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Tries to swap firstCell with secondCell, the neighbour chosen by the key. The selection is
     * dropped first in every case. Nothing else happens if the target has type 8, has the same
     * type as firstCell, or is not in mode 3.
     */
    private void swapCells(KeyEvent keyInput) {
        selecting = false;
        if (!(secondCell.getType() == 8 || secondCell.getType() == firstCell.getType() || secondCell.getMode() != 3)) {
            // A type 9 tile on either side starts a colour replacement using the other tile's type
            // instead of a swap; the cursor stays, and the sweep animation runs before settling.
            if (firstCell.getType() == 9) {
                board.replaceColor(secondCell.getType(), firstCell);
                startSweep();
            } else if (secondCell.getType() == 9) {
                board.replaceColor(firstCell.getType(), secondCell);
                startSweep();
            } else {
                GameCanvas.getInstance().playSelectSound();
                // Each tile gets the direction code of its own move, so the pair always holds
                // opposite codes (1 with 2, 3 with 4); the cursor follows firstCell to its new
                // cell.
                switch (keyInput.getKeyCode()) {
                    case 3:
                    case 12:
                        cursorRow--;
                        firstCell.setDirection((byte) 1);
                        secondCell.setDirection((byte) 2);
                        break;
                    case 4:
                    case 18:
                        cursorRow++;
                        firstCell.setDirection((byte) 2);
                        secondCell.setDirection((byte) 1);
                        break;
                    case 5:
                    case 14:
                        cursorCol--;
                        firstCell.setDirection((byte) 3);
                        secondCell.setDirection((byte) 4);
                        break;
                    case 6:
                    case 16:
                        cursorCol++;
                        firstCell.setDirection((byte) 4);
                        secondCell.setDirection((byte) 3);
                        break;
                }
                markSwapping();
            }
        }
    }

    /**
     * Starts the 3-frame swap animation. Both tiles drop to mode -1 while moving, and update sets
     * them back to 3 when the timer ends. update also calls this to start the return leg of a swap
     * that found no match.
     */
    private void markSwapping() {
        swapping = true;
        firstCell.setMode((byte) -1);
        secondCell.setMode((byte) -1);
        // On the return leg of a rejected swap, redraw is not requested again here. The completion
        // step in update already set it.
        if (!swapRejected) {
            redraw = true;
        }
    }

    private void startSweep() {
        sweeping = true;
        redraw = true;
    }

    /**
     * Drops tiles, marks the next matches and scores the clear, then leaves settling set so update
     * runs the slide and refill passes.
     */
    private void settleGems() {
        settling = true;
        board.dropTiles();
        board.activateMatches();
        int previousCount = scoreClock.count;
        // Points are comboCount * 3 * (tiles matched - 2): three tiles at multiplier 1 score 3,
        // and five tiles at multiplier 3 score 3*3*3 = 27.
        scoreClock.count += comboCount * 3 * (board.getTotalMatched() - 2);
        // scoreGained counts only this level's points, so it can be compared with the target in
        // levelData.values[3]. scoreClock.count keeps the running total.
        scoreGained += scoreClock.count - previousCount;
        // The combo level and match size are passed to the clock for its records.
        scoreClock.setMaxCombo(comboCount);
        scoreClock.setMaxMatch((byte) board.getTotalMatched());
    }

    /**
     * Clears the board and level state, then calls unload to drop all images.
     */
    public final void destroy() {
        // board may already be null if destroy ran before or no level was set up.
        if (board != null) {
            board.release();
        }
        board = null;
        redraw = true;
        settling = false;
        hinting = false;
        cursorRow = 0;
        cursorCol = 0;
        levelData = null;
        scoreClock = null;
        unload();
    }

    /**
     * One call is one frame. In play, at most one of swapping, clearing, settling, hinting,
     * sweeping or reshuffling advances per frame, in that order of priority; flashing and
     * cascading then advance on their own timers in the same frame. Other run states only refresh
     * lastFrameTime.
     */
    public final void update() {
        // Nothing advances until started is set. apply from saved bytes sets it at once; the
        // fresh-level apply leaves it for other code, and render overlays the help dialog while it
        // is false.
        if (started) {
            switch (runState) {
                case 1:
                    // Completion and timeout both leave through state 4. Mode 0 reports outcome 1
                    // (complete) or 2 (timeout), and modes 1 and 2 report 10 or 11.
                    if (levelComplete) {
                        // The pass bonus goes into the clock before state 4 is reported.
                        scoreClock.addPassBonus();
                        switch (gameMode) {
                            case 0:
                                runState = 4;
                                outcome = 1;
                                break;
                            case 1:
                            case 2:
                                runState = 4;
                                outcome = 10;
                                break;
                        }
                        levelComplete = false;
                    } else {
                        // The cursor animates through four idle frames, or two selected frames
                        // while a tile is picked.
                        if (!selecting) {
                            cursorFrame++;
                            cursorFrame %= 4;
                        } else {
                            selectFrame++;
                            selectFrame %= 2;
                        }
                        if (swapping) {
                            swapTimer++;
                            if (swapTimer >= 3) {
                                swapping = false;
                                swapTimer = 0;
                                redraw = true;
                                firstCell.setMode((byte) 3);
                                secondCell.setMode((byte) 3);
                                // Tiles trade places in the board only after the 3-frame
                                // animation, so the match check below sees the new layout;
                                // direction 5 ends the slide.
                                GameMap.swapTiles(firstCell, secondCell);
                                if (swapRejected) {
                                    secondCell.setDirection((byte) 5);
                                    firstCell.setDirection((byte) 5);
                                    swapRejected = false;
                                } else if (board.countMatches(firstCell, secondCell, true) > 0) {
                                    secondCell.setDirection((byte) 5);
                                    firstCell.setDirection((byte) 5);
                                    if (board.getCleared().size() > 0) {
                                        cascading = true;
                                    }
                                    clearing = true;
                                } else {
                                    // No match: swap the tiles back.
                                    markSwapping();
                                    swapRejected = true;
                                }
                            }
                        } else if (clearing) {
                            matchTimer++;
                            if (matchTimer >= 3) {
                                clearing = false;
                                matchTimer = 0;
                                // When special tiles are present, scoring and settling wait for
                                // the 8-frame gem animation. settleGems then runs from the cascade
                                // step below instead.
                                if (!cascading) {
                                    settleGems();
                                }
                                redraw = true;
                            }
                        } else if (settling) {
                            redraw = true;
                            settleTimer++;
                            if (settleTimer >= 3) {
                                // Settle passes alternate every 3 frames. A slide pass moves tiles
                                // and marks falling ones; if any fall, fallAll runs and the next
                                // pass is a refill pass (fallSpawn, then clearFalling). Settling
                                // ends once a pass leaves the falling list empty.
                                if (!settleRefill) {
                                    board.slideTiles();
                                    board.activateFalling();
                                    board.clearPending();
                                    board.clearMatches();
                                } else {
                                    board.fallSpawn();
                                    board.clearFalling();
                                    board.clearPending();
                                    settleRefill = false;
                                }
                                if (board.getFalling().size() <= 0) {
                                    settling = false;
                                    settleTimer = 0;
                                    // A settled board with a new match continues the chain without
                                    // player input, with a higher comboCount and a flash.
                                    if (board.countAllMatches() > 0) {
                                        if (board.getCleared().size() > 0) {
                                            cascading = true;
                                        }
                                        clearing = true;
                                        comboCount++;
                                        if (comboCount >= 2) {
                                            flashing = true;
                                        }
                                    } else {
                                        // No match ends the chain: the multiplier resets, and the
                                        // level target is checked only here, once the board is
                                        // still.
                                        comboCount = 1;
                                        // Reshuffle until at least one move is possible.
                                        while (board.findHint() == null) {
                                            // Shuffling repeats until findHint finds a move.
                                            // reshuffling is set only if at least one shuffle
                                            // happened, and it blocks all keys (see handleKey) for
                                            // 19 frames.
                                            board.shuffle();
                                            reshuffling = true;
                                        }
                                        // The target is compared with this level's points only;
                                        // completion is handled at the start of the next update.
                                        if (scoreGained >= ((int) levelData.values[3])) {
                                            levelComplete = true;
                                        }
                                    }
                                } else {
                                    settleTimer = 0;
                                    board.fallAll();
                                    settleRefill = true;
                                }
                            }
                        } else if (hinting) {
                            hintFrame++;
                            // Keeps hintFrame within 6 to 9: starting from 0 it runs 7, 6, 9, 8
                            // and then repeats.
                            hintFrame = (hintFrame % 4) + 6;
                        } else if (sweeping) {
                            sweepTimer++;
                            // The sweep plays 7 frames, matching the 7 frames of sweepSheet in
                            // render, and then scoring and settling proceed as after a normal
                            // clear.
                            if (sweepTimer >= 7) {
                                sweeping = false;
                                sweepTimer = 0;
                                settleGems();
                                redraw = true;
                            }
                        } else if (reshuffling) {
                            reshuffleTimer++;
                            if (reshuffleTimer > 18) {
                                reshuffling = false;
                                reshuffleTimer = 0;
                            }
                        }
                        if (flashing) {
                            flashTimer++;
                            // The combo flash lasts flashDuration frames, which loadAssets sets to
                            // 6.
                            if (flashTimer >= flashDuration) {
                                flashing = false;
                                flashTimer = 0;
                            }
                        }
                        if (cascading) {
                            cascadeTimer++;
                            // After 8 gem frames the cleared list is emptied and the delayed
                            // settleGems runs.
                            if (cascadeTimer >= 8) {
                                cascading = false;
                                cascadeTimer = 0;
                                board.resetCleared();
                                settleGems();
                            }
                        }
                    }
                    // lastFrameTime still holds the timestamp taken at the end of the previous
                    // update, so this becomes the gap between frames in milliseconds.
                    // On the very first frame it is 0, which gives a gap far over 1000 ms, so that
                    // frame is ignored.
                    lastFrameTime = System.currentTimeMillis() - lastFrameTime;
                    // Only gaps over 50 ms and under 1000 ms change the rate: an 80 ms gap gives
                    // 1000/80 = 12 frames per game second, while faster frames keep the previous
                    // value.
                    if (lastFrameTime > 50L && lastFrameTime < 1000L) {
                        targetFps = (int) (1000L / lastFrameTime);
                    }
                    // Advance the clock by one second every targetFps frames.
                    frameCount++;
                    // With targetFps at 12 and 80 ms frames, the clock gains 1000 ms every 12
                    // frames, close to one game second per real second.
                    if (frameCount >= targetFps) {
                        frameCount = 0;
                        scoreClock.total += 1000L;
                        // Mode 2 never times out. Modes 0 and 1 end with state 4 once elapsed
                        // reaches timeLimit.
                        if (gameMode != 2 && scoreClock.total >= timeLimit) {
                            switch (gameMode) {
                                case 0:
                                    runState = 4;
                                    outcome = 2;
                                    break;
                                case 1:
                                case 2:
                                    runState = 4;
                                    outcome = 11;
                                    break;
                            }
                        }
                    }
                    // Every play frame requests a repaint.
                    GameCanvas.getInstance().repaint();
                    break;
            }
            // This is reset on every update in any state, so the gap measured above covers only
            // one frame.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes the small counters in the order loadState reads them: cursor row and column, level,
     * scoreGained, hintsLeft and timeLimit.
     */
    private byte[] saveCounters() {
        DataWriter writer = new DataWriter();
        try {
            writer.writeInt(cursorRow);
            writer.writeInt(cursorCol);
            writer.writeInt(level);
            writer.writeInt(scoreGained);
            writer.writeInt(hintsLeft);
            writer.writeLong(timeLimit);
            return writer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the block written by saveCounters; a short block raises a RuntimeException, which
     * passes out through applyData.
     */
    private void loadState(byte[] data) {
        DataReader reader = new DataReader(data);
        try {
            cursorRow = reader.readInt();
            cursorCol = reader.readInt();
            level = reader.readInt();
            scoreGained = reader.readInt();
            hintsLeft = reader.readInt();
            timeLimit = reader.readLong();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            reader.close();
        }
    }

    /**
     * Builds the save that applyData reads: four blocks, each an int length and then the bytes, in
     * the order clock, level data, board, counters.
     */
    public final byte[] save() {
        DataWriter writer = new DataWriter();
        try {
            byte[] clockData = scoreClock.getPayload();
            writer.writeInt(clockData.length);
            writer.writeBytes(clockData);
            byte[] levelBytes = levelData.getPayload();
            writer.writeInt(levelBytes.length);
            writer.writeBytes(levelBytes);
            byte[] boardData = board.serialize();
            writer.writeInt(boardData.length);
            writer.writeBytes(boardData);
            byte[] counterData = saveCounters();
            writer.writeInt(counterData.length);
            writer.writeBytes(counterData);
            return writer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            writer.close();
        }
    }

    /**
     * Packs a summary: the clock payload without a length prefix, then gameMode as a short, the
     * resource id and the level number.
     */
    public final byte[] getBytes() {
        DataWriter writer = new DataWriter();
        try {
            writer.writeBytes(scoreClock.getPayload());
            writer.writeShort(gameMode);
            writer.writeInt(resources.getId());
            writer.writeInt(level);
            return writer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            writer.close();
        }
    }

    /**
     * In state 1 the static layer is copied from the back buffer, and then the time bar, panel
     * values and phase overlays are painted directly every frame; state 2 paints the pause box.
     * The help dialog is drawn on top whenever started is false, in any state.
     */
    public final void render() {
        Graphics graphics = this.graphics;
        switch (runState) {
            case 1:
                // Spawn tiles use layer 0 and board tiles layer 1, both animated by settleTimer,
                // so settling depends on update setting redraw on every settle frame.
                if (redraw) {
                    Graphics buffer = backGraphics;
                    buffer.setClip(0, 0, screenWidth, screenHeight);
                    buffer.drawImage(boardBackground, boardBgX, boardBgY, 20);
                    buffer.drawImage(panelBackground, panelX, panelY, 20);
                    // The bar's backing image is drawn into the buffer once, clipped to the bar
                    // rectangle.
                    buffer.setClip(barX, barY, barW, barH);
                    buffer.drawImage(progressImage, barX, barY, 20);
                    for (int k = 0; k < levelData.values[1]; k++) {
                        Tile tile;
                        if ((tile = board.getSpawnTile(k)).isActive()) {
                            tile.draw(buffer, cellW, cellH, settleTimer, 0);
                        }
                    }
                    for (int i = 0; i < levelData.values[0]; i++) {
                        for (int j = 0; j < levelData.values[1]; j++) {
                            Tile tile;
                            if ((tile = board.tileAt(i, j)).isActive()) {
                                tile.draw(buffer, cellW, cellH, settleTimer, 1);
                            }
                        }
                    }
                    buffer.setClip(0, 0, screenWidth, screenHeight);
                    redraw = false;
                }
                graphics.drawImage(backBuffer, 0, 0, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (gameMode != 2) {
                    // The lit part shrinks with the time left: with timeLimit 60000, total 15000
                    // and barW 80, the clip is 45000*80/60000 = 60 pixels wide. Mode 2 has no
                    // limit and keeps the full bar.
                    graphics.setClip(barX, barY, (int) ((timeLimit - scoreClock.total) * barW / timeLimit), barH);
                } else {
                    graphics.setClip(barX, barY, barW, barH);
                }
                // The same image is drawn barH pixels higher, so a different strip of it fills the
                // clipped width.
                graphics.drawImage(progressImage, barX + 1, barY - barH, 20);
                // Slot values per mode: mode 0 shows the remaining target, level, score and
                // honorLevel. Modes 1 and 2 show score and honorLevel, then bestScore and the
                // colour count for mode 1, or the colour count and a fourth slot for mode 2.
                switch (gameMode) {
                    case 0:
                        drawPanelValue(graphics, firstSlotX, firstSlotY, firstSlotH, 0);
                        drawPanelValue(graphics, secondSlotX, secondSlotY, secondSlotH, 2);
                        drawPanelValue(graphics, thirdSlotX, thirdSlotY, thirdSlotH, 3);
                        drawPanelValue(graphics, fourthSlotX, fourthSlotY, fourthSlotH, 1);
                        break;
                    case 1:
                        drawPanelValue(graphics, firstSlotX, firstSlotY, firstSlotH, 3);
                        drawPanelValue(graphics, secondSlotX, secondSlotY, secondSlotH, 1);
                        drawPanelValue(graphics, thirdSlotX, thirdSlotY, thirdSlotH, 4);
                        drawPanelValue(graphics, fourthSlotX, fourthSlotY, fourthSlotH, 5);
                        break;
                    case 2:
                        drawPanelValue(graphics, firstSlotX, firstSlotY, firstSlotH, 3);
                        drawPanelValue(graphics, secondSlotX, secondSlotY, secondSlotH, 1);
                        drawPanelValue(graphics, thirdSlotX, thirdSlotY, thirdSlotH, 5);
                        // With 8-pixel panel rows, mode 2 draws icon 6 and a fixed label in white;
                        // otherwise it shows the hints left.
                        if (panelSheet.getHeight() / 13 == 8) {
                            int slotX = fourthSlotX;
                            int slotY = fourthSlotY;
                            drawTile(panelSheet, slotX - panelW - 2, slotY, 20, 6, 8, 1);
                            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                            graphics.setColor(16777215);
                            drawText("\u4f11\u95f2", slotX, slotY, 20);
                            break;
                        } else {
                            drawPanelValue(graphics, fourthSlotX, fourthSlotY, fourthSlotH, 8);
                            break;
                        }
                }
                // The two moving tiles are drawn over the buffer with swapTimer as their frame.
                if (swapping) {
                    secondCell.draw(graphics, cellW, cellH, swapTimer, 1);
                    firstCell.draw(graphics, cellW, cellH, swapTimer, 1);
                } else if (clearing) {
                    // Clearing covers each matched tile with item sheet column type-1 and row
                    // matchTimer, clipped to its cell.
                    for (int i = 0; i < board.getMatchedHorizontal().size(); i++) {
                        Tile tile = (Tile) board.getMatchedHorizontal().elementAt(i);
                        graphics.setClip(boardOffsetX + tile.getCol() * cellW, boardOffsetY + tile.getRow() * cellH, cellW, cellH);
                        graphics.drawImage(itemSheet, boardOffsetX + tile.getCol() * cellW - ((tile.getType() - 1) * cellW), boardOffsetY + tile.getRow() * cellH - (matchTimer * cellH), 20);
                    }
                    for (int i = 0; i < board.getMatchedVertical().size(); i++) {
                        Tile tile = (Tile) board.getMatchedVertical().elementAt(i);
                        graphics.setClip(boardOffsetX + tile.getCol() * cellW, boardOffsetY + tile.getRow() * cellH, cellW, cellH);
                        graphics.drawImage(itemSheet, boardOffsetX + tile.getCol() * cellW - ((tile.getType() - 1) * cellW), boardOffsetY + tile.getRow() * cellH - (matchTimer * cellH), 20);
                    }
                } else if (hinting) {
                    // Hint cursors use hintFrame (frames 6 to 9) and sit 2 pixels up and left of
                    // each cell, as the normal cursor does.
                    graphics.setClip(boardOffsetX + (firstCell.getCol() * cellW) - 2, boardOffsetY + (firstCell.getRow() * cellH) - 2, cursorW, cursorH);
                    graphics.drawImage(cursorImage, boardOffsetX + (firstCell.getCol() * cellW) - 2 - (hintFrame * cursorW), boardOffsetY + (firstCell.getRow() * cellH) - 2, 20);
                    graphics.setClip(boardOffsetX + (secondCell.getCol() * cellW) - 2, boardOffsetY + (secondCell.getRow() * cellH) - 2, cursorW, cursorH);
                    graphics.drawImage(cursorImage, boardOffsetX + (secondCell.getCol() * cellW) - 2 - (hintFrame * cursorW), boardOffsetY + (secondCell.getRow() * cellH) - 2, 20);
                } else if (sweeping) {
                    // The sweep uses the vertical match list, stepping one seventh of sweepSheet's
                    // width per sweepTimer frame.
                    for (int i = 0; i < board.getMatchedVertical().size(); i++) {
                        Tile tile = (Tile) board.getMatchedVertical().elementAt(i);
                        graphics.setClip(boardOffsetX + tile.getCol() * cellW, boardOffsetY + tile.getRow() * cellH, cellW, cellH);
                        graphics.drawImage(sweepSheet, boardOffsetX + tile.getCol() * cellW - (sweepTimer * sweepSheet.getWidth() / 7), boardOffsetY + tile.getRow() * cellH, 20);
                    }
                }
                // The cursor is drawn every frame: idle frames 0 to 3, or frames 4 and 5 while
                // selecting.
                if (!selecting) {
                    graphics.setClip(boardOffsetX + (cursorCol * cellW) - 2, boardOffsetY + (cursorRow * cellH) - 2, cursorW, cursorH);
                    graphics.drawImage(cursorImage, boardOffsetX + (cursorCol * cellW) - 2 - (cursorFrame * cursorW), boardOffsetY + (cursorRow * cellH) - 2, 20);
                } else {
                    graphics.setClip(boardOffsetX + (cursorCol * cellW) - 2, boardOffsetY + (cursorRow * cellH) - 2, cursorW, cursorH);
                    graphics.drawImage(cursorImage, (boardOffsetX + (cursorCol * cellW) - 2) - ((selectFrame + 4) * cursorW), boardOffsetY + (cursorRow * cellH) - 2, 20);
                }
                if (cascading) {
                    for (int i = 0; i < board.getCleared().size(); i++) {
                        Tile tile = (Tile) board.getCleared().elementAt(i);
                        // Gem frames are centred in the cell, so a 30-pixel cell with a 24-pixel
                        // gem gets a 3-pixel inset; cascadeTimer picks one of the 8 frames.
                        graphics.setClip(boardOffsetX + (tile.getCol() * cellW) + ((cellW - gemW) / 2), boardOffsetY + (tile.getRow() * cellH) + ((cellH - gemH) / 2), gemW, gemH);
                        graphics.drawImage(gemSheet, boardOffsetX + (tile.getCol() * cellW) + ((cellW - gemW) / 2) - (cascadeTimer * gemW), boardOffsetY + (tile.getRow() * cellH) + ((cellH - gemH) / 2), 20);
                    }
                }
                if (flashing) {
                    String comboText = Integer.toString(comboCount);
                    int length = comboText.length();
                    // The combo image and its digits are centred as a group: the image starts at
                    // (screenWidth - imageW - n*comboDigitW)/2 and the digits at (screenWidth +
                    // imageW - n*comboDigitW)/2, exactly imageW further right.
                    graphics.setClip(((screenWidth - comboImage.getWidth()) - (length * comboDigitW)) / 2, boardOffsetY + (boardBackground.getHeight() - comboImage.getHeight()) / 2, comboImage.getWidth(), comboImage.getHeight());
                    graphics.drawImage(comboImage, ((screenWidth - comboImage.getWidth()) - (length * comboDigitW)) / 2, boardOffsetY + (boardBackground.getHeight() - comboImage.getHeight()) / 2, 20);
                    for (int i = 0; i < length; i++) {
                        graphics.setClip(((screenWidth + comboImage.getWidth()) - (length * comboDigitW)) / 2 + (i * comboDigitW), boardOffsetY + (boardBackground.getHeight() - comboImage.getHeight()) / 2, comboDigitW, comboDigitH);
                        graphics.drawImage(comboDigits, (((screenWidth + comboImage.getWidth()) - (length * comboDigitW)) / 2 + (i * comboDigitW)) - (((comboText.charAt(i) - '0') % 5) * comboDigitW), (boardOffsetY + (boardBackground.getHeight() - comboImage.getHeight()) / 2) - (((comboText.charAt(i) - '0') / 5) * comboDigitH), 20);
                    }
                    // While the combo flashes, the reshuffle notice is not drawn.
                    break;
                } else if (reshuffling) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(reshuffleImage, screenWidth >> 1, screenHeight >> 1, 3);
                    break;
                }
                break;
            case 2:
                // The clip is 2 pixels larger than the outer box and centred the same way; the
                // inner box is filled over the outer one, leaving a coloured border.
                graphics.setClip((screenWidth - overlayW - 2) >> 1, (screenHeight - overlayH - 2) >> 1, overlayW + 2, overlayH + 2);
                graphics.setColor(overlayR, overlayG, overlayB);
                graphics.fillRect((screenWidth - overlayW) >> 1, (screenHeight - overlayH) >> 1, overlayW, overlayH);
                graphics.setColor(innerR, innerG, innerB);
                graphics.fillRect((screenWidth - innerW) >> 1, (screenHeight - innerH) >> 1, innerW, innerH);
                graphics.drawImage(pauseImage, (screenWidth - pauseW) >> 1, (screenHeight - pauseH) >> 1, 20);
                // The badge image holds two frames, drawn at badgeX and at the same distance from
                // the right edge.
                Screen.drawTileOn(badgeImage, badgeX, badgeY, 20, 0, 2, 1, graphics);
                Screen.drawTileOn(badgeImage, (Screen.screenWidth - badgeX) - badgeImage.getWidth(), badgeY, 20, 1, 2, 1, graphics);
                break;
        }
        // The help dialog is the frame, a centred title, the scrollable text from apply and the
        // command bar at the footer.
        if (!started) {
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            drawFrame(graphics, dialogX, dialogY, dialogW, dialogH, dialogFrame, dialogBackground);
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(GameConstants.colorPalette[0]);
            // Anchor 17 is TOP with HCENTER, so the title is centred on the screen's middle.
            graphics.drawString("\u63d0\u793a", Screen.screenWidth / 2, dialogY + 9 + cellSize, 17);
            handler.paint(graphics);
            Screen.drawTileOn(ImageCache.loadImage(ImageCache.COMMAND), 0, ServerScreen.footerY, 20, 0, 8, 1, graphics);
        }
    }

    /**
     * Drops image and tile references; itemSheet and iconSheet are static, so they become null for
     * every reader. The COMMAND image loaded by render's help dialog is released from ImageCache.
     */
    public final void unload() {
        firstCell = null;
        secondCell = null;
        backBuffer = null;
        backGraphics = null;
        resources = null;
        gemSheet = null;
        panelBackground = null;
        sweepSheet = null;
        itemSheet = null;
        boardBackground = null;
        cursorImage = null;
        digitSheet = null;
        iconSheet = null;
        comboImage = null;
        comboDigits = null;
        pauseImage = null;
        reshuffleImage = null;
        panelSheet = null;
        progressImage = null;
        dialogBackground = null;
        dialogFrame = null;
        badgeImage = null;
        ImageCache.releaseImage(ImageCache.COMMAND);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast performs no check and the original throwable propagates
        // unchanged. The RuntimeException return type lets callers write throw rethrow(x), and the
        // method itself never returns.
        throw (T) thrown;
    }
}
