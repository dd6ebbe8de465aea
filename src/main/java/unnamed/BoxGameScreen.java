/*
 * Runs one falling-block game screen. It loads a level or a saved game into a PlayField and three
 * pieces (current, next and queued), turns key events into moves, steps the game on a tick counter
 * and paints everything on the panel's graphics. update() drives gameState (1 falling, 2 clearing
 * full rows, 3 ending) while runState is 1, and render() draws by the same states. render() reads
 * a board buffer that redrawBoard() rebuilds after each change to the field. apply() and
 * applyData() bind the SpriteSet themselves, while attach() reuses the images and board already in
 * place. save() and applyData() share one format of four length-prefixed blocks.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoxGameScreen extends Panel {
    /**
     * The field being played. apply() and applyData() replace it, and attach() keeps it.
     */
    private PlayField board;
    /**
     * drawSideBoards() and drawPieceAt() read all three piece slots, so each must be set before
     * render() runs during play.
     */
    private Piece currentPiece;
    private Piece nextPiece;
    private Piece queuedPiece;
    private Image blockImage;
    private Image frameImage;
    private Image backgroundImage;
    private Image boardImage;
    private Image pauseImage;
    private Image digitsImage;
    private Image labelImage;
    private Image hintFrameImage;
    private Image hintBackImage;
    private Image buttonImage;
    private int iconX;
    private int iconY;
    /**
     * applyConfig() sets these from config values, then buildLayout() overwrites them with the
     * board's own cell dimensions, so the board data wins.
     */
    private int boardCols;
    private int boardRows;
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * 1 is falling, 2 is clearing full rows and 3 is the ending pause; it changes only through
     * setState() or resetGameState().
     */
    private int gameState;
    /**
     * In update()'s state 3, true leads to a win and false leads to advanceScreen()'s loss
     * outcome.
     */
    private boolean targetReached;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int frameX;
    private int frameY;
    private int bufferX;
    private int bufferY;
    private int backX;
    private int backY;
    private int blockSize;
    /**
     * The offset of the grid inside the board buffer, taken from the width and height of frame 5.
     */
    private int gridOriginX;
    private int gridOriginY;
    /**
     * The screen origin for the falling piece and the row blink; render() uses pieceY as the
     * bottom reference while rows clear.
     */
    private int pieceX;
    private int pieceY;
    private int leftX;
    private int leftY;
    private int rightX;
    private int rightY;
    private int hudX;
    private int hudY;
    private int scoreX;
    private int scoreY;
    private int scoreWidth;
    private int timerX;
    private int timerY;
    /**
     * Counts steps in the clearing state. A clear happens once it passes 5, and its parity drives
     * the row blink in render().
     */
    private int dropCounter;
    private int clearedRows;
    /**
     * Counts chained clears within one clearing state and goes back to 0 when the cascade ends.
     */
    private int clearCounter;
    /**
     * Counts steps in the ending state; the screen ends once it passes 2.
     */
    private int pauseCounter;
    private boolean needsRedraw;
    /**
     * Lets drawOverlay() paint the game only once, so the screen stays on that frame.
     */
    private boolean overlayDrawn;
    /**
     * When false, the next drawGame() repaints the full background, the frame and the previews.
     */
    private boolean panelDrawn;
    /**
     * The height of one label row, used to place each number under its label.
     */
    private int rowHeight;
    /**
     * The percent chance that a newly queued piece is a special one rather than a tetromino.
     */
    private int specialChance;
    /**
     * The number of ticks between fall steps: config value 2 divided by 50.
     */
    private int fallDelay;
    private int targetScore;
    private SpriteSet resourceSet;
    private LongArrayMessage configData;
    /**
     * progress also refers to this object. count is the shown score, and total is play time that
     * update() raises by 1000 about once a second.
     */
    private SaveData scoreCounter;
    private int level;
    private Random random;
    /**
     * Points gained since the level started. update() compares only this value with targetScore.
     */
    private int levelScore;
    /**
     * The denominator of the time-left percent in mode 1, in the same units as scoreCounter.total.
     */
    private long timeLimit;
    private int frameCounter;
    private int fps;
    /**
     * Holds a timestamp between ticks; inside update() it briefly holds the elapsed time.
     */
    private long lastFrameTime;
    private int menuWidth;
    private int menuHeight;
    /**
     * The pause menu fill colour, read from rect 8 in bindResources().
     */
    private int menuRed;
    private int menuGreen;
    private int menuBlue;
    private int boxWidth;
    private int boxHeight;
    private int boxRed;
    private int boxGreen;
    private int boxBlue;
    private int pauseWidth;
    private int pauseHeight;
    /**
     * Ticks since the last game step; it resets each time a step runs.
     */
    private int tickCounter;
    /**
     * Ticks per game step: fallDelay while falling, and 3 while clearing or ending.
     */
    private int stepDelay;

    /**
     * Only defaults are set here. Before play, bindResources() replaces blockSize and the menu
     * sizes, applyConfig() replaces specialChance and resetGameState() replaces stepDelay; apply()
     * and loadSaveData() replace timeLimit.
     */
    public BoxGameScreen() {
        Logger.forTag("RussiaBoxGame");
        this.targetReached = false;
        this.blockSize = 10;
        this.dropCounter = 0;
        this.clearedRows = 0;
        this.clearCounter = 0;
        this.pauseCounter = 0;
        this.needsRedraw = true;
        this.overlayDrawn = false;
        this.panelDrawn = false;
        this.specialChance = 5;
        this.random = new Random();
        this.timeLimit = 600000L;
        this.menuWidth = 120;
        this.menuHeight = 80;
        this.boxWidth = 114;
        this.boxHeight = 74;
        this.stepDelay = 10;
    }

    /**
     * Restores a saved game. configBytes holds four blocks, each a short length followed by that
     * many bytes: config, board, score and piece state, in the order save() writes them.
     */
    public final void applyData(SpriteSet resources, short gameMode, byte[] configBytes, int speedRecord, int scoreRecord) {
        this.bestScore = scoreRecord;
        this.honorLevel = speedRecord;
        this.resourceSet = resources;
        this.gameMode = gameMode;
        // Images must be bound first, because buildLayout() and resetGameState() below read their
        // sizes.
        this.bindResources(resources);
        DataReader reader = new DataReader(configBytes);
        try {
            int configSize = reader.readShort();
            byte[] cfgBytes = new byte[configSize];
            reader.readFully(cfgBytes);
            // An existing config object is reused, and only its payload is replaced.
            if (this.configData == null) {
                this.configData = new LongArrayMessage(cfgBytes);
            } else {
                this.configData.setPayload(cfgBytes);
            }
            // applyConfig() runs before layout so that targetScore is set when buildLayout()
            // writes the hint text.
            this.applyConfig(this.configData);
            int boardSize = reader.readShort();
            byte[] boardData = new byte[boardSize];
            reader.readFully(boardData);
            // Config values 0 and 1, the row and column counts, are passed to the field along with
            // the saved cells.
            this.board = new PlayField(boardData, this.configData.values[0], this.configData.values[1]);
            int scoreSize = reader.readShort();
            byte[] scoreData = new byte[scoreSize];
            reader.readFully(scoreData);
            this.scoreCounter = new SaveData();
            this.scoreCounter.setPayload(scoreData);
            // The pass bonus comes from config value 5, not from the saved score block.
            this.scoreCounter.setPassBonus((int)this.configData.values[5]);
            // progress and scoreCounter name the same object, so score changes show through both.
            this.progress = this.scoreCounter;
            int stateSize = reader.readShort();
            byte[] stateData = new byte[stateSize];
            reader.readFully(stateData);
            // The piece queue, levelScore, level and timeLimit come from the saved block here,
            // while apply() takes timeLimit from config value 6.
            this.loadSaveData(stateData);
        } catch (IOException ex) {
            // A read failure leaves this method as the original IOException through rethrow.
            throw rethrow(ex);
        } finally {
            reader.close();
        }
        // Layout comes after loading, because buildLayout() reads the board size and redraws the
        // buffer from it.
        this.buildLayout();
        this.resetGameState();
        // Setting started to true is what lets update() advance the game and render() draw it; while
        // it is false, render() shows the hint panel and handleEvent() only scrolls the hint text.
        this.started = true;
    }

    /**
     * Starts a new level. started is left as it is, so the hint panel shows until handleEvent()
     * starts play.
     */
    public final void apply(SpriteSet resources, PlayRecord levelData, short gameMode, int speedRecord, int scoreRecord) {
        this.bestScore = scoreRecord;
        this.honorLevel = speedRecord;
        this.resourceSet = resources;
        this.gameMode = gameMode;
        this.bindResources(resources);
        this.configData = new LongArrayMessage(levelData.getValues());
        this.applyConfig(this.configData);
        this.timeLimit = this.configData.values[6];
        this.level = levelData.getIndex();
        byte[] levelGridData = levelData.getData();
        this.board = new PlayField(levelGridData, this.configData.values[0], this.configData.values[1]);
        this.scoreCounter = new SaveData();
        this.scoreCounter.setPassBonus((int)this.configData.values[5]);
        this.progress = this.scoreCounter;
        // Fresh tetrominoes fill all three slots, so a new level never starts with a special piece
        // already queued.
        this.currentPiece = new Tetromino();
        this.nextPiece = new Tetromino();
        this.queuedPiece = new Tetromino();
        this.levelScore = 0;
        this.buildLayout();
        this.resetGameState();
    }

    /**
     * Moves on to another level on the same board, pieces and score. Only the config, the pass
     * bonus and levelScore change, and level stays as it was. The images bound by an earlier
     * apply() or applyData() are reused, so unload() must not have run in between.
     */
    public final void attach(PlayRecord levelData, int speedRecord) {
        this.honorLevel = speedRecord;
        this.levelScore = 0;
        this.configData = new LongArrayMessage(levelData.getValues());
        this.applyConfig(this.configData);
        this.scoreCounter.setPassBonus((int)this.configData.values[5]);
        this.buildLayout();
        this.resetGameState();
        // Unlike apply(), this starts play at once without the hint panel.
        this.started = true;
    }

    private void applyConfig(LongArrayMessage configValues) {
        this.boardRows = (int)configValues.values[0];
        this.boardCols = (int)configValues.values[1];
        // For example, a config value 2 of 500 gives a fall step every 10 ticks.
        this.fallDelay = (int)(configValues.values[2] / 50L);
        this.specialChance = (int)configValues.values[3];
        this.targetScore = (int)configValues.values[4];
    }

    private void buildLayout() {
        this.boardCols = this.board.getCells()[0].length;
        this.boardRows = this.board.getCells().length;
        // The buffer matches the board image size and is recreated on each layout, so the
        // redrawBoard() call below has a target to paint.
        this.bufferImage = Image.createImage(this.boardImage.getWidth(), this.boardImage.getHeight());
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.redrawBoard();
        // The hint text area is inset by 9 plus the frame tile width and sits one font line lower,
        // leaving room for the title that render() draws at panelY + 9 + cellSize.
        this.handler = new ScrollableText(this.panelX + 9 + this.cellSize, this.panelY + 9 + this.cellSize + Screen.fontHeight, this.panelWidth - 15 - 2 * this.cellSize, this.panelHeight - 15 - 2 * this.cellSize - Screen.fontHeight, Screen.activeFont);
        this.handler.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
        String descText = "";
        // Mode 0 text includes the target score, plus a bonus line only when the pass bonus is
        // positive. Modes 1 and 2 use fixed text, and any other mode leaves the text empty.
        switch(this.gameMode) {
            case 0:
                int bonusScore = this.scoreCounter.getPassBonus();
                if (bonusScore > 0) {
                    descText = "\u8fc7\u5173\u5206\u6570\uff1a" + this.targetScore + "\u5206\n\u8fc7\u5173\u5956\u52b1:" + bonusScore + "\u5206\n#\u952e:\u5f00\u5173\u58f0\u97f3\n*\u952e:\u5f00\u5173\u9707\u52a8";
                } else {
                    descText = "\u8fc7\u5173\u5206\u6570\uff1a" + this.targetScore + "\u5206\n#\u952e:\u5f00\u5173\u58f0\u97f3\n*\u952e:\u5f00\u5173\u9707\u52a8";
                }
                break;
            case 1:
                descText = "\u572810\u5206\u949f\u5185\uff0c\u8d8a\u6765\u8d8a\u5feb\u7684\u52a0\u901f\u5ea6\uff0c\u8d76\u5feb\u6311\u6218\u5427\uff01\u79ef\u5206\u53ef\u4ee5\u4e0a\u4f20\u6392\u884c\uff0c\u8fd8\u53ef\u593a\u5927\u5956\u54e6\uff01\n#\u952e:\u5f00\u5173\u58f0\u97f3\n*\u952e:\u5f00\u5173\u9707\u52a8";
                break;
            case 2:
                descText = "\u6ca1\u6709\u603b\u65f6\u95f4\u9650\u5236\uff0c\u8fd8\u6ca1\u6709\u9ad8\u5ea6\uff0c\u8d76\u5feb\u8f7b\u677e\u6e38\u620f\u5427\uff01\n#\u952e:\u5f00\u5173\u58f0\u97f3\n*\u952e:\u5f00\u5173\u9707\u52a8";
        }

        this.handler.setText(descText);
    }

    /**
     * Handles keys once play has started. OK, cancel and unrecognised keys leave as an Exception
     * whose message names the key; the catch passes it on unchanged through rethrow, so the caller
     * sees it. Moves that were handled end with show().
     */
    public final void handleKey(KeyEvent event) {
        try {
            // runState 2 is the centred menu. Only OK and cancel react; OK clears panelDrawn so the
            // full background is painted again on return.
            if (this.runState == 2) {
                switch(event.getKeyCode()) {
                    case 1:
                        this.panelDrawn = false;
                        throw new Exception("KEYNAME_OK");
                    case 2:
                        throw new Exception("KEYNAME_CANCEL");
                    default:
                        return;
                }
            } else if (2 == this.gameState || 3 == this.gameState) {
                return;
            }

            switch(event.getKeyCode()) {
                case 1:
                    throw new Exception("KEYNAME_OK");
                case 2:
                    throw new Exception("KEYNAME_CANCEL");
                // Codes 3 and 12 share the rotate action, and each pair below likewise maps two
                // codes to one move.
                case 3:
                case 12:
                    // A tetromino checks its own rotation; a domino must be checked before
                    // rotating; a column piece never rotates.
                    if (this.currentPiece instanceof Tetromino) {
                        this.currentPiece.tryRotate(this.board);
                    } else if (this.currentPiece instanceof DominoPiece && this.currentPiece.canRotate(this.board)) {
                        this.currentPiece.rotate();
                    }
                    break;
                case 4:
                case 18:
                    // Moves the piece down up to three rows. If it lands partway, the remaining
                    // calls act on the piece spawned in its place.
                    for(int i = 0; i < 3; ++i) {
                        this.advancePiece();
                    }
                    break;
                case 5:
                case 14:
                    // For canShift, direction 0 is left and 1 is right, matching the move that
                    // follows each check.
                    if (this.currentPiece.canShift(this.board, 0)) {
                        this.currentPiece.moveLeft();
                    }
                    break;
                case 6:
                case 16:
                    if (this.currentPiece.canShift(this.board, 1)) {
                        this.currentPiece.moveRight();
                    }
                    break;
                case 7:
                case 15:
                    if (this.currentPiece instanceof ColumnPiece) {
                        GameCanvas.getInstance().repaint();
                        switch(this.currentPiece.getBlocks()[0][0].getType()) {
                            case 2:
                                // A clear effect that returns true enters the clearing state; a
                                // fill effect never changes the state.
                                if (this.currentPiece.activateClear(this.board)) {
                                    this.setState(2);
                                }
                                break;
                            case 3:
                                this.currentPiece.activateFill(this.board);
                        }

                        // The buffer is redrawn after either effect, because both may change
                        // cells.
                        this.redrawBoard();
                        break;
                    }

                    // Other pieces treat this key as rotate: the synthetic code 3 goes back
                    // through handleEvent() into handleKey().
                    this.handleEvent(new KeyEvent((byte)3, 0L));
                    break;
                default:
                    throw new Exception("NO KEY");
            }

            this.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Puts the screen into falling play at the start of a level. It needs labelImage and
     * pauseImage bound, because it reads their sizes.
     */
    private void resetGameState() {
        this.needsRedraw = false;
        this.panelDrawn = false;
        this.overlayDrawn = false;
        this.pauseCounter = 0;
        this.dropCounter = 0;
        this.clearedRows = 0;
        this.clearCounter = 0;
        // One eighth of the label image height is the label row height used to place the digits
        // under each label.
        this.rowHeight = this.labelImage.getHeight() / 8;
        this.gameState = 1;
        this.pauseHeight = this.pauseImage.getHeight();
        this.pauseWidth = this.pauseImage.getWidth();
        // 20 is only a first estimate; update() replaces it with a value measured from tick times.
        this.fps = 20;
        this.stepDelay = this.fallDelay;
        this.runState = 1;
    }

    /**
     * Landing order matters: applyPiece, then the danger check, then any column-piece effect with
     * a rescan. checkRowsAround and the spawn come next, and the buffer is redrawn before entering
     * the clear state. A domino piece lands through landOn and skips the danger and full-row
     * checks.
     */
    private void advancePiece() {
        if (this.currentPiece.canMoveDown(this.board)) {
            this.currentPiece.moveDown();
        } else {
            // Every landing vibrates, whatever the kind of piece.
            Panel.vibrate(500);
            if (this.currentPiece instanceof DominoPiece) {
                this.currentPiece.landOn(this.board);
                this.redrawBoard();
                this.spawnNextPiece();
            } else {
                this.board.applyPiece(this.currentPiece);
                if (this.board.isDangerous()) {
                    // false marks a loss. In state 3, update() sends a loss to advanceScreen();
                    // targetReached is set to true only in update(), when the target is reached.
                    this.targetReached = false;
                    this.setState(3);
                } else {
                    if (this.currentPiece instanceof ColumnPiece && 1 == this.currentPiece.getBlocks()[0][0].getType()) {
                        this.currentPiece.applyEffect(this.board);
                        this.redrawBoard();
                        this.board.rescanFromTop();
                    }

                    this.board.checkRowsAround(this.currentPiece);
                    this.spawnNextPiece();
                    this.redrawBoard();
                    // Rows that are full after landing switch the game to clearing, where update()
                    // removes them.
                    if (this.board.hasFullRow()) {
                        this.setState(2);
                    }

                }
            }
        }
    }

    /**
     * runState 4 freezes the screen on the overlay; outcome picks the next screen, 2 for mode 0 and 11
     * for modes 1 and 2. The win path in update() uses 1 and 10.
     */
    private void advanceScreen() {
        switch(this.gameMode) {
            case 0:
                this.outcome = 2;
                this.runState = 4;
                break;
            case 1:
            case 2:
                this.runState = 4;
                this.outcome = 11;
        }

    }

    /**
     * The three slots shift left and a new piece is drawn into the queue. A special piece comes
     * with a chance of specialChance percent, and about a fifth of those are dominoes. With
     * specialChance = 5, that gives 95% tetromino, about 1% domino and 4% column.
     */
    private void spawnNextPiece() {
        GameCanvas.getInstance().repaint();
        this.currentPiece = this.nextPiece;
        this.nextPiece = this.queuedPiece;
        // Draws above specialChance give a tetromino, so a larger specialChance brings more
        // special pieces.
        if (this.randomPercent(1, 100) > this.specialChance) {
            this.queuedPiece = new Tetromino();
        } else if (this.randomPercent(1, 100) > 80) {
            this.queuedPiece = new DominoPiece();
        } else {
            this.queuedPiece = new ColumnPiece();
        }

        // Clearing panelDrawn makes the next drawGame() repaint the previews for the new next and
        // queued pieces.
        this.panelDrawn = false;
    }

    private void drawSideBoards(Graphics graphics) {
        // Previews use the full-screen clip, whatever clip an earlier draw left behind.
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        this.drawPieceAt(graphics, this.leftX, this.leftY, this.nextPiece, true);
        this.drawPieceAt(graphics, this.rightX, this.rightY, this.queuedPiece, true);
    }

    /**
     * needsRedraw stays true while the buffer is rebuilt, so render() skips frames until it is
     * done. The first and last columns and the last row are never drawn, and neither are cells of
     * type 11.
     */
    private void redrawBoard() {
        this.needsRedraw = true;
        try {
            this.bufferGraphics.setClip(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            // Anchor 36 is BOTTOM|LEFT, so the board image sits on the buffer's bottom edge;
            // anchor 20 elsewhere is TOP|LEFT, 40 is BOTTOM|RIGHT and 17 is TOP|HCENTER.
            this.bufferGraphics.drawImage(this.boardImage, 0, this.bufferImage.getHeight(), 36);
            this.bufferGraphics.setClip(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
            // The cell loop is skipped when getTopRow() equals boardRows - 1, leaving only the
            // board image in the buffer.
            if (this.boardRows - this.board.getTopRow() - 1 != 0) {
                // Scanning starts at getTopRow(), so rows above it are not visited.
                for(int row = this.board.getTopRow(); row < this.board.getCells().length - 1; ++row) {
                    for(int col = 1; col < this.board.getCells()[row].length - 1; ++col) {
                        // the first rows of the field are hidden above the visible area
                        if (row > 2 && this.board.getCells()[row][col] != null && this.board.getCells()[row][col].getType() != 11) {
                            byte state = this.board.getCells()[row][col].getState();
                            // Field row 4 maps to the first visible row at gridOriginY. For
                            // example, row 6 with a block size of 10 is drawn 20 pixels below it.
                            int visibleRow = row - 4;
                            this.bufferGraphics.setClip((col - 1) * this.blockSize + this.gridOriginX, visibleRow * this.blockSize + this.gridOriginY, this.blockSize, this.blockSize);
                            // blockImage is a strip of nine cell-wide frames (blockSize = width /
                            // 9). The clip shows one cell, and shifting the strip left by state
                            // cells puts frame state-1 in it. For example, state 3 at col 2 with
                            // size 10 starts the strip at -10, showing the third frame at x 10.
                            this.bufferGraphics.drawImage(this.blockImage, (col - state) * this.blockSize + this.gridOriginX, visibleRow * this.blockSize + this.gridOriginY, 20);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A drawing failure is only printed. needsRedraw is still cleared below, so render()
            // resumes.
            ex.printStackTrace();
        }
        this.needsRedraw = false;
    }

    /**
     * With isPreview, the piece is drawn as a preview at fixed slots from the base point and its
     * position is ignored. Otherwise, board coordinates are used, and rows 3 and above are hidden.
     */
    private void drawPieceAt(Graphics graphics, int baseX, int baseY, Piece piece, boolean isPreview) {
        if (piece instanceof ColumnPiece) {
            if (isPreview) {
                // A column piece is a single cell, so its preview is placed at row 2, column 2 of
                // the slot.
                this.drawCell(baseX, baseY, 2, 2, graphics, piece.getBlocks()[0][0], this.blockSize);
            } else if (piece.getRow() > 3) {
                // Board coordinates are used here; the piece is drawn only once its row is below
                // 3.
                this.drawCell(baseX, baseY, piece.getRow(), piece.getColumn(), graphics, piece.getBlocks()[0][0], this.blockSize);
            }
        } else {
            for(int row = 0; row < piece.getBlocks().length; ++row) {
                for(int col = 0; col < piece.getBlocks()[row].length; ++col) {
                    if (null != piece.getBlocks()[row][col] && 11 != piece.getBlocks()[row][col].getType()) {
                        if (isPreview) {
                            // The preview column is shifted by one because drawCell() subtracts
                            // one from the column.
                            this.drawCell(baseX, baseY, row, col + 1, graphics, piece.getBlocks()[row][col], this.blockSize);
                        } else if (piece.getRow() + row > 3) {
                            this.drawCell(baseX, baseY, piece.getRow() + row, piece.getColumn() + col, graphics, piece.getBlocks()[row][col], this.blockSize);
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws one cell clipped to its square. The first draw shows frame state-1 of the strip's top
     * row. The second draw is shifted up one cell and shows frame type-1 of the strip's second row
     * on top. Column 1 sits at baseX.
     */
    private void drawCell(int baseX, int baseY, int row, int col, Graphics graphics, Cell cell, int cellSize) {
        byte type = cell.getType();
        byte state = cell.getState();
        graphics.setClip(baseX + (col - 1) * cellSize, baseY + row * cellSize, cellSize, cellSize);
        graphics.drawImage(this.blockImage, baseX + (col - state) * cellSize, baseY + row * cellSize, 20);
        graphics.drawImage(this.blockImage, baseX + (col - type) * cellSize, baseY + (row - 1) * cellSize, 20);
    }

    private void drawBoardBuffer(Graphics graphics) {
        // The clip runs from the buffer origin to screen size, which covers the buffer as long as
        // it fits on screen.
        graphics.setClip(this.bufferX, this.bufferY, Screen.screenWidth, Screen.screenHeight);
        // unload() sets the buffer to null, so drawing is skipped until buildLayout() creates a
        // new one.
        if (null != this.bufferImage) {
            graphics.drawImage(this.bufferImage, this.bufferX, this.bufferY, 20);
        }

    }

    private int randomPercent(int min, int max) {
        // Reduces a random int modulo 100 and adds one; for example, a draw of 1234 gives 35.
        return Math.abs(this.random.nextInt()) % 100 + 1;
    }

    private void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (!this.panelDrawn) {
            // The full backdrop is painted only while panelDrawn is false, so most frames redraw
            // just the HUD, the board buffer and the falling piece.
            graphics.setColor(12543);
            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.drawImage(this.backgroundImage, this.backX, this.backY, 40);
            graphics.drawImage(this.frameImage, this.frameX, this.frameY, 20);
            this.drawSideBoards(graphics);
            this.panelDrawn = true;
        }

        this.drawHud(graphics);
        this.drawBoardBuffer(graphics);
        // While rows clear, only a column piece stays visible; in every other state the current
        // piece is drawn.
        if (this.gameState != 2 || this.currentPiece instanceof ColumnPiece) {
            // The base lies four rows above the grid origin, so a piece at field row 4 lands on
            // the first visible row, as in redrawBoard().
            this.drawPieceAt(graphics, this.pieceX, this.bufferY - 4 * this.blockSize + this.gridOriginY, this.currentPiece, false);
        }

    }

    /**
     * Mode 0 shows the points left to the target, the level and the score. Mode 1 shows the score,
     * the time left and the honor level. Mode 2 shows the score, the honor level and a fixed label.
     */
    private void drawHud(Graphics graphics) {
        // The clip limits the frame redraw to the score column, painting over the numbers drawn
        // there last frame before new ones go on.
        graphics.setClip(this.scoreX, this.scoreY, this.scoreWidth, Screen.screenHeight);
        graphics.drawImage(this.frameImage, this.frameX, this.frameY, 20);
        switch(this.gameMode) {
            case 0:
                this.drawInfoBox(graphics, this.scoreX, this.scoreY, this.scoreWidth, 0);
                this.drawInfoBox(graphics, this.hudX, this.hudY, this.scoreWidth, 2);
                this.drawInfoBox(graphics, this.timerX, this.timerY, this.scoreWidth, 3);
                break;
            case 1:
                this.drawInfoBox(graphics, this.scoreX, this.scoreY, this.scoreWidth, 3);
                this.drawInfoBox(graphics, this.hudX, this.hudY, this.scoreWidth, 7);
                this.drawInfoBox(graphics, this.timerX, this.timerY, this.scoreWidth, 1);
                break;
            case 2:
                this.drawInfoBox(graphics, this.scoreX, this.scoreY, this.scoreWidth, 3);
                this.drawInfoBox(graphics, this.hudX, this.hudY, this.scoreWidth, 1);
                this.drawTile(this.labelImage, this.timerX + this.scoreWidth / 2, this.timerY + this.rowHeight / 2, 3, 6, this.labelImage.getHeight() / 13, 1);
                this.setColor(16777215);
                graphics.setClip(this.timerX, this.timerY + this.rowHeight, this.scoreWidth, Screen.fontHeight);
                this.drawText("\u4f11\u95f2", this.timerX + this.scoreWidth / 2, this.timerY + this.rowHeight, 17);
                break;
            default:
                break;
        }

    }

    private void drawInfoBox(Graphics graphics, int x, int y, int width, int infoKind) {
        String displayText = "";
        switch(infoKind) {
            case 0:
                // This shows the points still needed and never goes below 0; for example, a target
                // of 500 with 620 scored shows 0.
                int remaining = this.targetScore - this.scoreCounter.count;
                if (remaining >= 0) {
                    displayText = String.valueOf(remaining);
                } else {
                    displayText = String.valueOf(0);
                }
                break;
            case 1:
                displayText = String.valueOf(this.honorLevel);
                break;
            case 2:
                displayText = String.valueOf(this.level);
                break;
            case 3:
                displayText = String.valueOf(this.scoreCounter.count);
                break;
            case 7:
                // This is the percent of time left: a limit of 600000 with a total of 150000 shows
                // 75. Before play starts it stays at 100.
                long timeLeft = this.started ? 100L - 100L * this.scoreCounter.total / this.timeLimit : 100L;
                if (timeLeft <= 0L) {
                    // Running out of time ends the screen from here, during drawing; only mode 1
                    // shows this box.
                    this.advanceScreen();
                }

                displayText = String.valueOf(timeLeft);
                break;
            default:
                break;
        }

        // infoKind also picks the label frame in labelImage, so the info box numbers double as tile
        // indices.
        this.drawTile(this.labelImage, x + width / 2, y + this.rowHeight / 2, 3, infoKind, this.labelImage.getHeight() / 13, 1);
        y += this.rowHeight + 4;
        // digitSpan is half the strip width: the span the number is centred in.
        // Each digit is a tenth of the strip: a 100-wide strip gives 10-wide digits and a 50 span,
        // so "123" starts at x + 10.
        int digitSpan = this.digitsImage.getWidth() / 2;
        int digitWidth = this.digitsImage.getWidth() / 10;
        int startX = x + (digitSpan - displayText.length() * digitWidth) / 2;

        for(int i = 0; i < displayText.length(); ++i) {
            char ch = displayText.charAt(i);
            // Each character becomes its digit frame by subtracting '0'.
            int digit = ch - 48;
            this.drawTile(this.digitsImage, startX + i * digitWidth, y, 20, digit, 1, 10);
        }

    }

    /**
     * Paints the game once and then leaves the screen as it is until setState(3) clears
     * overlayDrawn.
     */
    private void drawOverlay(Graphics graphics) {
        if (!this.overlayDrawn) {
            this.drawGame(graphics);
            this.overlayDrawn = true;
        }

    }

    /**
     * State 2 resets both counters so each clearing phase starts a fresh six-step wait. State 3
     * clears overlayDrawn so the final frame is painted once more.
     */
    private void setState(int state) {
        this.gameState = state;
        switch(state) {
            case 1:
                this.stepDelay = this.fallDelay;
                break;
            case 2:
                this.dropCounter = 0;
                this.clearCounter = 0;
                this.stepDelay = 3;
                break;
            case 3:
                this.overlayDrawn = false;
                this.stepDelay = 3;
        }

    }

    /**
     * Frees the field, drops the pieces, config and score, then releases the images through
     * unload(). The screen needs a new apply() or applyData() before it can be used again.
     */
    public final void destroy() {
        if (this.board != null) {
            this.board.release();
        }

        this.board = null;
        this.currentPiece = null;
        this.nextPiece = null;
        this.queuedPiece = null;
        this.configData = null;
        this.scoreCounter = null;
        this.unload();
    }

    /**
     * Five bytes: [0] is the tag (0 column, 1 domino, 2 tetromino); [1] is the block type for a
     * column piece and the rotation count for the others; [2] is the tetromino kind; [3] and [4]
     * are the row and column.
     */
    private static Piece deserializePiece(byte[] data) {
        Piece piece = null;
        switch(data[0]) {
            case 0:
                piece = new ColumnPiece();
                piece.getBlocks()[0][0].setType(data[1]);
                break;
            case 1:
                piece = new DominoPiece();
                break;
            case 2:
                Tetromino tetromino = new Tetromino();
                tetromino.setKind(data[2]);
                piece = tetromino;
        }

        for(int i = 0; i < data[1]; ++i) {
            piece.rotate();
        }

        piece.setRow(data[3]);
        piece.setColumn(data[4]);
        return piece;
    }

    private static byte[] serializePiece(Piece piece) {
        byte[] result = new byte[5];
        if (piece instanceof ColumnPiece) {
            result[0] = 0;
            result[1] = piece.getBlocks()[0][0].getType();
        } else if (piece instanceof DominoPiece) {
            result[0] = 1;
            result[1] = (byte)piece.getRotation();
        } else if (piece instanceof Tetromino) {
            result[0] = 2;
            result[1] = (byte)piece.getRotation();
            result[2] = (byte)piece.getKind();
        }

        // Row and column are stored as signed bytes, so they round-trip only within -128 to 127.
        result[3] = (byte)piece.getRow();
        result[4] = (byte)piece.getColumn();
        return result;
    }

    /**
     * The write order must match loadSaveData(): an int for levelScore, an int for level, a long
     * for timeLimit, then current, next and queued pieces, each as an int length plus bytes.
     */
    private byte[] buildSaveData() {
        DataWriter buffer = new DataWriter();
        byte[] result = null;

        try {
            buffer.writeInt(this.levelScore);
            buffer.writeInt(this.level);
            buffer.writeLong(this.timeLimit);
            byte[] currentPieceData = serializePiece(this.currentPiece);
            buffer.writeInt(currentPieceData.length);
            buffer.writeBytes(currentPieceData);
            byte[] nextPieceData = serializePiece(this.nextPiece);
            buffer.writeInt(nextPieceData.length);
            buffer.writeBytes(nextPieceData);
            byte[] queuedPieceData = serializePiece(this.queuedPiece);
            buffer.writeInt(queuedPieceData.length);
            buffer.writeBytes(queuedPieceData);
            // If a write fails, the catch leaves result null, and null is returned.
            result = buffer.toByteArray();
        } catch (IOException ex) {
        } finally {
            buffer.close();
        }

        return result;
    }

    /**
     * Reads the block that buildSaveData() writes. If the data ends early, the catch stops reading
     * and keeps whatever fields were already set.
     */
    private void loadSaveData(byte[] saveData) {
        DataReader buffer = new DataReader(saveData);

        try {
            this.levelScore = buffer.readInt();
            this.level = buffer.readInt();
            this.timeLimit = buffer.readLong();
            int dataLength = buffer.readInt();
            byte[] dataChunk = new byte[dataLength];
            buffer.readFully(dataChunk);
            this.currentPiece = deserializePiece(dataChunk);
            dataLength = buffer.readInt();
            dataChunk = new byte[dataLength];
            buffer.readFully(dataChunk);
            this.nextPiece = deserializePiece(dataChunk);
            dataLength = buffer.readInt();
            dataChunk = new byte[dataLength];
            buffer.readFully(dataChunk);
            this.queuedPiece = deserializePiece(dataChunk);
        } catch (IOException ex) {
        } finally {
            buffer.close();
        }

    }

    /**
     * Drops every image reference and the buffer, and releases the cached command image that
     * render() draws in the hint view. Resources must be bound again before any drawing.
     */
    public final void unload() {
        this.bufferGraphics = null;
        this.bufferImage = null;
        this.resourceSet = null;
        this.blockImage = null;
        this.frameImage = null;
        this.boardImage = null;
        this.backgroundImage = null;
        this.bufferImage = null;
        this.pauseImage = null;
        this.digitsImage = null;
        this.labelImage = null;
        this.hintFrameImage = null;
        this.hintBackImage = null;
        this.buttonImage = null;
        ImageCache.releaseImage(ImageCache.COMMAND);
    }

    /**
     * This only runs while started is true and runState is 1. One game step happens every stepDelay
     * ticks; in state 2, rows are removed on every sixth step, and state 3 ends the screen after
     * three steps.
     */
    public final void update() {
        if (!this.started) {
            return;
        }

        switch(this.runState) {
            case 1:
                ++this.tickCounter;
                if (this.tickCounter >= this.stepDelay) {
                    switch(this.gameState) {
                        case 1:
                            this.advancePiece();
                            this.show();
                            break;
                        case 2:
                            ++this.dropCounter;
                            // With stepDelay at 3, the sixth step, and so each clear, comes every
                            // 18 ticks.
                            if (this.dropCounter > 5) {
                                this.dropCounter = 0;
                                // clearFullRows removes the flagged rows and returns how many there were.
                                int fullRows = this.board.clearFullRows();
                                this.redrawBoard();
                                this.clearedRows = fullRows;
                                if (this.clearedRows != 0) {
                                    int previousCount = this.scoreCounter.count;
                                    this.scoreCounter.addComboScore(this.clearedRows);
                                    // levelScore grows by the score that addComboScore added, not by
                                    // the raw row count, and that sum is what gets compared with
                                    // targetScore.
                                    this.levelScore += this.scoreCounter.count - previousCount;
                                }

                                this.board.rescanFromTop();
                                if (this.board.hasFullRow()) {
                                    // A cascade restarts at 1, so the next clear waits five steps
                                    // instead of six; odd and even values also drive the blink in
                                    // render().
                                    this.dropCounter = 1;
                                    ++this.clearCounter;
                                } else {
                                    // The target is checked only once a cascade ends, so every
                                    // chained row is counted first.
                                    if (this.levelScore >= this.targetScore) {
                                        this.targetReached = true;
                                        this.setState(3);
                                        // This break leaves the state switch, so setState(1) below
                                        // is skipped and the ending state stays.
                                        break;
                                    }

                                    this.clearCounter = 0;
                                    this.setState(1);
                                }
                            }

                            this.show();
                            break;
                        case 3:
                            ++this.pauseCounter;
                            if (this.pauseCounter > 2) {
                                if (this.targetReached) {
                                    this.scoreCounter.addPassBonus();
                                    switch(this.gameMode) {
                                        case 0:
                                            this.outcome = 1;
                                            this.runState = 4;
                                            break;
                                        case 1:
                                        case 2:
                                            // Setting runState to 4 stops further steps, because
                                            // only runState 1 advances the game.
                                            this.runState = 4;
                                            this.outcome = 10;
                                    }
                                    break;
                                }

                                this.advanceScreen();
                            }
                            break;
                        default:
                            break;
                    }

                    this.tickCounter = 0;
                }

                // estimate the frame rate from the time since the previous tick
                this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
                // For example, 100 ms between ticks gives fps 10. A gap of 50 ms or less, or of a
                // second or more, such as the first tick after lastFrameTime is 0, keeps the old
                // value.
                if (this.lastFrameTime > 50L && this.lastFrameTime < 1000L) {
                    this.fps = (int)(1000L / this.lastFrameTime);
                }

                ++this.frameCounter;
                // After about fps ticks, roughly one second, 1000 is added to total, so total
                // tracks play time in milliseconds. Ticks in other runStates add nothing, so the
                // pause menu stops the clock.
                if (this.frameCounter >= this.fps) {
                    this.frameCounter = 0;
                    this.scoreCounter.total += 1000L;
                }
                break;
            default:
                break;
        }

        // Stored as a timestamp here and turned into an elapsed time at the next tick.
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Paints the hint panel before play starts, and after that paints according to runState and
     * gameState.
     */
    public final void render() {
        Graphics graphics = this.graphics;
        if (this.needsRedraw) {
            return;
        }

        if (!this.started) {
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(12543);
            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.drawImage(this.backgroundImage, this.backX, this.backY, 40);
            graphics.drawImage(this.frameImage, this.frameX, this.frameY, 20);
            // The board image is anchored at its own height by its bottom edge, so its top sits at
            // y 0.
            graphics.drawImage(this.boardImage, this.bufferX, this.boardImage.getHeight(), 36);
            this.drawSideBoards(graphics);
            this.drawHud(graphics);
            this.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, this.hintFrameImage, this.hintBackImage);
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(GameConstants.colorPalette[0]);
            graphics.drawString("\u63d0\u793a", Screen.screenWidth / 2, this.panelY + 9 + this.cellSize, 17);
            this.handler.paint(graphics);
            // The command footer shows only in the hint view, from the cached image that unload()
            // releases.
            Screen.drawTileOn(ImageCache.loadImage(ImageCache.COMMAND), 0, ServerScreen.footerY, 20, 0, 8, 1, graphics);
            return;
        }

        switch(this.runState) {
            case 1:
                switch(this.gameState) {
                    case 1:
                        this.drawGame(graphics);
                        break;
                    case 2:
                        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        this.drawBoardBuffer(graphics);
                        // gameState is 2 in this branch, so only a column piece is drawn.
                        if (this.gameState != 2 || this.currentPiece instanceof ColumnPiece) {
                            this.drawPieceAt(graphics, this.pieceX, this.pieceY - (this.boardRows - 1) * this.blockSize, this.currentPiece, false);
                        }

                        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        // full rows blink while they are being cleared
                        if (this.dropCounter % 2 == 0) {
                            int[] fullRows = this.board.getFullRowIndices();
                            for(int i = 0; i < fullRows.length; ++i) {
                                graphics.setColor(16777215);
                                // Row r's strip sits at pieceY - (boardRows - r - 1) * blockSize.
                                // With 20 rows and a size of 10, row 19 is at pieceY and row 15 at
                                // pieceY - 40. The strip spans the inner boardCols - 2 columns.
                                graphics.fillRect(this.pieceX, this.pieceY - (this.boardRows - fullRows[i] - 1) * this.blockSize, this.blockSize * (this.boardCols - 2), this.blockSize);
                            }
                        }
                        break;
                    case 3:
                        this.drawOverlay(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // The >> 1 halves the spare space to centre each layer; for example, a screen
                // width of 240 and a menuWidth of 120 put the menu at x 60. The clip is two pixels
                // larger than the menu.
                graphics.setClip(Screen.screenWidth - this.menuWidth - 2 >> 1, Screen.screenHeight - this.menuHeight - 2 >> 1, this.menuWidth + 2, this.menuHeight + 2);
                graphics.setColor(this.menuRed, this.menuGreen, this.menuBlue);
                graphics.fillRect(Screen.screenWidth - this.menuWidth >> 1, Screen.screenHeight - this.menuHeight >> 1, this.menuWidth, this.menuHeight);
                graphics.setColor(this.boxRed, this.boxGreen, this.boxBlue);
                graphics.fillRect(Screen.screenWidth - this.boxWidth >> 1, Screen.screenHeight - this.boxHeight >> 1, this.boxWidth, this.boxHeight);
                graphics.drawImage(this.pauseImage, Screen.screenWidth - this.pauseWidth >> 1, Screen.screenHeight - this.pauseHeight >> 1, 20);
                Screen.drawTileOn(this.buttonImage, this.iconX, this.iconY, 20, 0, 2, 1, graphics);
                // Tile 0 sits at iconX, and tile 1 sits the same distance from the right edge.
                Screen.drawTileOn(this.buttonImage, Screen.screenWidth - this.iconX - this.buttonImage.getWidth(), this.iconY, 20, 1, 2, 1, graphics);
                break;
            case 4:
                this.drawOverlay(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the SpriteSet's fixed indices to what is drawn: images 0 to 9 have fixed roles,
     * alternate frames 0 to 3 give positions, and frames 0 to 10 give HUD slots, previews, the
     * piece origin, menu sizes, colours and the hint panel. Reordering the resource data changes
     * what is drawn where.
     */
    private void bindResources(SpriteSet resources) {
        this.blockImage = resources.getImages()[0];
        this.frameImage = resources.getImages()[1];
        this.boardImage = resources.getImages()[2];
        this.backgroundImage = resources.getImages()[3];
        this.digitsImage = resources.getImages()[4];
        this.pauseImage = resources.getImages()[5];
        this.labelImage = resources.getImages()[6];
        this.hintBackImage = resources.getImages()[7];
        this.hintFrameImage = resources.getImages()[8];
        this.buttonImage = resources.getImages()[9];
        this.frameX = resources.getAlternateFrames()[0].getX();
        this.frameY = resources.getAlternateFrames()[0].getY();
        this.bufferX = resources.getAlternateFrames()[1].getX();
        this.bufferY = resources.getAlternateFrames()[1].getY();
        this.backX = resources.getAlternateFrames()[2].getX();
        this.backY = resources.getAlternateFrames()[2].getY();
        // Blocks are one ninth of the strip width, so a strip 90 pixels wide gives 10-pixel cells.
        this.blockSize = this.blockImage.getWidth() / 9;
        this.iconX = resources.getAlternateFrames()[3].getX();
        this.iconY = resources.getAlternateFrames()[3].getY();
        this.hudX = resources.getFrames()[0].getX();
        this.hudY = resources.getFrames()[0].getY();
        this.scoreX = resources.getFrames()[1].getX();
        this.scoreY = resources.getFrames()[1].getY();
        this.scoreWidth = resources.getFrames()[1].getWidth();
        this.timerX = resources.getFrames()[2].getX();
        this.timerY = resources.getFrames()[2].getY();
        this.leftX = resources.getFrames()[3].getX();
        this.leftY = resources.getFrames()[3].getY();
        this.rightX = resources.getFrames()[4].getX();
        this.rightY = resources.getFrames()[4].getY();
        this.pieceX = resources.getFrames()[5].getX();
        this.pieceY = resources.getFrames()[5].getY();
        // Frame 5's width and height serve as the grid's x and y offset inside the buffer, not as
        // a size.
        this.gridOriginX = resources.getFrames()[5].getWidth();
        this.gridOriginY = resources.getFrames()[5].getHeight();
        Rect[] regions = resources.getFrames();
        this.menuWidth = regions[6].getWidth();
        this.menuHeight = regions[6].getHeight();
        this.boxWidth = regions[7].getWidth();
        this.boxHeight = regions[7].getHeight();
        // colour entries store red, green and blue in x, y and width
        this.menuRed = regions[8].getX();
        this.menuGreen = regions[8].getY();
        this.menuBlue = regions[8].getWidth();
        this.boxRed = regions[9].getX();
        this.boxGreen = regions[9].getY();
        this.boxBlue = regions[9].getWidth();
        this.panelX = regions[10].getX();
        this.panelY = regions[10].getY();
        this.panelWidth = regions[10].getWidth();
        this.panelHeight = regions[10].getHeight();
        // The frame tile's width doubles as the panel border inset used for the hint text area
        // and title.
        this.cellSize = this.hintFrameImage.getWidth();
    }

    /**
     * Writes the four blocks that applyData() reads. Each length is cast to a short, so a block
     * must fit that range to read back. If a write fails, the last value assigned to data is
     * returned.
     */
    public final byte[] save() {
        DataWriter stream = new DataWriter();
        byte[] data = null;

        try {
            data = this.configData.getPayload();
            stream.writeShort((short)data.length);
            stream.writeBytes(data);
            data = this.board.snapshot();
            stream.writeShort((short)data.length);
            stream.writeBytes(data);
            data = this.scoreCounter.getPayload();
            stream.writeShort((short)data.length);
            stream.writeBytes(data);
            data = this.buildSaveData();
            stream.writeShort((short)data.length);
            stream.writeBytes(data);
            data = stream.toByteArray();
        } catch (IOException ex) {
        } finally {
            stream.close();
        }

        return data;
    }

    /**
     * Packs the score payload, game mode, resource set id and level, with no length prefix on the
     * payload. It returns null if writing fails.
     */
    public final byte[] getBytes() {
        DataWriter stream = new DataWriter();

        try {
            stream.writeBytes(this.scoreCounter.getPayload());
            stream.writeShort(this.gameMode);
            stream.writeInt(this.resourceSet.getId());
            stream.writeInt(this.level);
            return stream.toByteArray();
        } catch (IOException ex) {
            return null;
        } finally {
            stream.close();
        }
    }

    /**
     * While started is false, navigation keys scroll the hint text and any other key starts play
     * by setting started. After that, every key goes to handleKey().
     */
    public final void handleEvent(KeyEvent event) {
        if (!this.started) {
            switch(event.getKeyCode()) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 12:
                case 14:
                case 16:
                case 18:
                    // handler is created in buildLayout(), so keys that arrive before any layout
                    // are dropped.
                    if (null != this.handler) {
                        this.handler.handleKey(event);
                    }
                    break;
                default:
                    this.started = true;
            }
        } else {
            this.handleKey(event);
        }

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable, checked or not, is thrown as
        // it is. The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
