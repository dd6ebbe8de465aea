package unnamed;

/**
 * {@code BubbleMap} represents the data model for the 'bubbles' map.
 */
public final class BubbleMap {

    // ------------------------------------------------------------------------
    // Traces and logs
    // ------------------------------------------------------------------------
    private Logger tag =
        Logger.forTag("GameMapEngine_Bubble");

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------
    private Slot[][] cells;
    private ObjectList droppedBubbles;
    private ObjectList matchedBubbles;

    private Line leftWall;
    private Line rightWall;
    private Line ceilingLine;

    // Trajectory lines.
    private ObjectList trajectory;

    // Grid values.
    private int columnCount;
    private int rowCount;
    private int cellWidth;
    private int cellHeight;
    private int halfCellWidth;
    private int halfCellHeight;
    private int quarterCellWidth;
    private int rowOffset;

    private int bottomRow;

    // Bubble shooter position.
    private int[] shooterPos;

    // Map dimensions.
    private int mapWidth;
    private int mapHeight;

    private int colourCount;

    // ========================================================================
    // Construction
    // ========================================================================

    /**
     * Initialises a new instance of BubbleMap.
     *
     * @param mapData the map data buffer
     * @param rows the number of rows in the grid
     * @param columns the number of columns in the grid
     * @param cellWidth the width of the individual grid cell
     * @param cellHeight the height of the individual grid cell
     */
    public BubbleMap(
        final byte[] mapData, final long rows,
        final long columns, final int cellWidth, final int cellHeight) {

        byte bubbleValue;

        cells = new Slot[(int) rows][];

        this.rowCount = (int) rows;
        this.columnCount = (int) columns;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.halfCellWidth = this.cellWidth >> 1;
        this.quarterCellWidth = this.cellWidth >> 2;
        this.halfCellHeight = this.cellHeight >> 1;

        // Set before the walls, ceiling and trajectory lines below are built.
        Line.setUnit(halfCellWidth);

        matchedBubbles = new ObjectList();
        droppedBubbles = new ObjectList();

        for (int row = 0; row < rowCount; row++) {

            if ((row % 2) == 0) {

                cells[row] = new Slot[columnCount];

            } else {

                // Odd rows are shifted right by half a cell and hold one slot fewer than even
                // rows. Every row and line check in this class depends on this layout.
                cells[row] = new Slot[columnCount - 1];

            }

            for (int line = 0; line < cells[row].length; line++) {

                cells[row][line] = new Slot(row, line, 16);

                // Odd rows hold one slot fewer, so the packed index drops by one for each odd row
                // above. With 8 columns, row 3 starts at 3 * 8 - 1 = 23, after rows of 8, 7 and 8
                // slots.
                bubbleValue = mapData[row * columnCount + line - (row / 2)];

                // A positive value is a colour, a negative value makes a bubble with no colour,
                // and zero leaves the slot empty.
                if (bubbleValue > 0) {

                    // The centre sits half a cell in on even rows and a full cell in on odd rows.
                    // With cellWidth 32, line 0 is at x 16 on row 0 and at x 32 on row 1.
                    cells[row][line].setValue(
                            new Bubble(
                                        bubbleValue,
                                        ((line + 1) * this.cellWidth)
                                            - (((row + 1) % 2)
                                                    * halfCellWidth),
                                                    row * this.cellHeight
                                                            + halfCellHeight));

                } else if (bubbleValue < 0) {

                    cells[row][line].setValue(
                            new Bubble(
                                    ((line + 1) * this.cellWidth)
                                    - (((row + 1) % 2)
                                    * halfCellWidth),
                                    row * this.cellHeight
                                    + halfCellHeight));

                }
            }
        }

        // Must run after every slot is filled. Scanning from the last row up, bottomRow becomes the
        // highest index of a row holding a bubble, or 0 when the map is empty.
        updateBottomRow();

        trajectory = new ObjectList(4, 1);

        shooterPos = new int[2];
        mapWidth = columnCount * this.cellWidth;
        mapHeight = rowCount * this.cellHeight;
        // The shooter starts centred and half a cell above the bottom edge: 8 columns of 32 px
        // give x 128.
        shooterPos[0] = mapWidth / 2;
        shooterPos[1] = mapHeight - halfCellHeight;

        // Walls and ceiling sit half a cell in from the edges, where a bubble centre touches them.
        leftWall = new Line(halfCellWidth, false);
        rightWall = new Line(mapWidth - halfCellWidth, false);
        ceilingLine = new Line(halfCellHeight, true);

    }

    // ========================================================================
    // Accessors
    // ========================================================================

    // ------------------------------------------------------------------------
    // Shooter
    // ------------------------------------------------------------------------

    /**
     * Sets the position of the bubble shooter.
     *
     * @param x the shooter's X position
     * @param y the shooter's Y position
     */
    public final void setShooterPos(final int x, final int y) {

        if (shooterPos == null) {

            shooterPos = new int[2];

        }

        shooterPos[0] = x;
        shooterPos[1] = y;

    }
    /**
     * Returns the shooters x pos.
     * @return the x
     */
    public final int getShooterX() {

        return shooterPos[0];

    }
    /**
     * Returns the shooters y pos.
     * @return the y
     */
    public final int getShooterY() {

        return shooterPos[1];

    }

    /**
     * Traces a ray from the shooter's position
     * at the given angle, bouncing off the walls until the ceiling is reached.
     *
     * @param shootAngle the bullet delta angle
     */
    public final void shoot(final int shootAngle) {

        // Clear trajectory trail before tracing.
        if (trajectory != null) {

            trajectory.clear();

        }

        // Set dynamic ceiling.
        ceilingLine = null;
        // Built before tracing because traceLine reads it. It follows rowOffset, so the trace
        // stops at the shifted first row rather than at the map top.
        ceilingLine = new Line(
            rowOffset + halfCellHeight, true);

        // Trace the trajectory from the shooter.
        traceLine(shooterPos, shootAngle);

    }

    /**
     * Snaps the trajectory against the closest bubble from its end.
     */
    public final void snapTrajectory() {

        // Y position one row below the lowest filled row.
        int adjustPxY =
            (((bottomRow + 1) * cellHeight)
                    + halfCellHeight) + rowOffset;

        // With bottomRow 5, cellHeight 28 and rowOffset 0, adjustPxY is 6 * 28 + 14 = 182.
        Line line;
        int[] lineEndPos;

        // Needs at least one segment, so shoot must run first. y grows downward, so only segments
        // ending at or above adjustPxY can reach a bubble and get the collision test.
        for (int x = 0; x < trajectory.size(); x++) {

            line = (Line) trajectory.get(x);

            if (adjustPxY >= line.getEnd()[1]) {

                if (resolveCollision(line)) {

                    // Snip the remaining lines.
                    if (x + 1 < trajectory.size()) {

                        // The first colliding segment ends the path, so later bounces are dropped.
                        trajectory.removeRange(x + 1,
                                trajectory.size());

                    }

                    return;

                }
            }
        }

        // No collision: snap the last line's end to its cell.
        line = (Line) trajectory.get(trajectory.size() - 1);
        lineEndPos = line.getEnd();

        int[] catchRowLine =
            pixelToCell(line.isRising(), lineEndPos[0], lineEndPos[1]);
        int[] cornerPx = cellCenter(catchRowLine[0], catchRowLine[1]);

        line.setPoints(cornerPx);

        return;

    }

    /**
     * Trace a line project against the grid's ceiling & walls.
     *
     * @param sPos the origin position
     * @param deltaAngle the bullet angle in degrees
     */
    private void traceLine(final int[] sPos, final int deltaAngle) {

        // ceilingLine must already be set, which shoot does before calling.
        Line traceLine = null;
        int[] crossPoint;

        traceLine = new Line(sPos[0], sPos[1], deltaAngle);

        // The ceiling is intersected as an unbounded line. The hit only counts when it lands
        // between the walls, with one pixel of slack on each side.
        crossPoint = traceLine.intersect(ceilingLine, false);

        if (crossPoint[0] >= (halfCellWidth - 1)
                && crossPoint[0] <= (mapWidth - halfCellWidth + 1)) {

            traceLine.updateTiming(
                crossPoint[0], crossPoint[1]);
            trajectory.add(traceLine);

            return;

        } else {

            // Angles below 90 head for the left wall, others for the right. The wall hit becomes
            // the start of the next segment.
            if (deltaAngle < 90) {

                crossPoint = traceLine.intersect(leftWall, false);

            } else {

                crossPoint = traceLine.intersect(rightWall, false);

            }

            traceLine.updateTiming(
                    crossPoint[0], crossPoint[1]);
            trajectory.add(traceLine);

        }

        // Recurses with the mirrored angle, 60 becoming 120, until a segment reaches the ceiling
        // between the walls. Each bounce appends one segment.
        traceLine(crossPoint, (180 - deltaAngle));

    }


    /**
     * Returns the bullet trajectory with a full set of timed lines.
     *
     * @return the list of lines representing the trajectory
     */
    public final ObjectList getTrajectory() {

        return trajectory;

    }


    private void updateBottomRow() {

        boolean rowHasBubble = false;

        for (int y = cells.length - 1; y > -1; y--) {

            // Scan row.
            rowHasBubble = false;

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    rowHasBubble = true;

                    break;

                }
            }

            if (rowHasBubble) {

                bottomRow = y;

                return;

            }
        }

        bottomRow = 0;

    }

    /**
     * Get's the map cells data.
     * @return the cells
     */
    public final Slot[][] getCells() {

        return cells;

    }

    // ------------------------------------------------------------------------
    // Cells saving
    // ------------------------------------------------------------------------

    /**
     * Returns a byte array representation of the map.
     *
     * @return the map array of bytes
     */
    public final byte[] toBytes() {

        // Same packing as the constructor, so the length is one short per odd row: 4 rows of 8
        // give 32 - 2 = 30 bytes. Empty cells stay 0, which the constructor reads back as empty.
        byte[] mapBytes =
            new byte[(rowCount * columnCount) - (rowCount / 2)];
        Bubble bubble;

        for (int row = 0; row < rowCount; row++) {

            for (int line = 0; line < cells[row].length; line++) {

                bubble = (Bubble) cells[row][line].getValue();

                if (bubble != null) {

                    mapBytes[row * columnCount + line - (row / 2)] =
                        bubble.getColour();

                }
            }
        }

        return mapBytes;

    }

    /**
     * set the map pixel offset in the y axis,
     * so that when the data goes up the bubble inc the cells map does up too.
     * @param newRowOffset the new offset
     */
    public final void setRowOffset(final int newRowOffset) {

        // Computed from the old offset, so rowOffset is only updated after every bubble has moved.
        int delta = newRowOffset - rowOffset;

        Bubble bubble;

        for (int row = 0; row < rowCount; row++) {

            for (int line = 0; line < cells[row].length; line++) {

                if (cells[row][line].hasValue()) {

                    bubble = (Bubble) cells[row][line].getValue();

                    bubble.setY(bubble.getY() + delta);

                }
            }
        }

        rowOffset = newRowOffset;

    }

    // ========================================================================
    // Grid metrics helpers
    // ========================================================================

    /**
     * Checks if a grid's row is an even or odd row.
     * @param row the row to check
     * @return true if row is even, otherwise false
     */
    public static boolean isEvenRow(final int row) {

        return (row % 2) == 0 ? true : false;

    }

    /**
     * Returns the top left cell vertex position in pixels.
     *
     * @param row the cell's row
     * @param line the cell's line
     * @return the top left vertex of the cell at the specified position
     */
    private int[] cellToPixel(final int row, final int line) {

        int[] cellPxPos = new int[2];

        cellPxPos[0] = line * cellWidth;
        // rowOffset is added here and subtracted in pixelToCell, so both directions agree after
        // setRowOffset.
        cellPxPos[1] = row * cellHeight + rowOffset;

        // Odd rows start half a cell to the right.
        if (!isEvenRow(row)) {

            cellPxPos[0] += halfCellWidth;

        }

        return cellPxPos;

    }

    /**
     * Returns the center position in pixels of a cell at the given position.
     *
     * @param row the cell's row
     * @param line the cell's line
     * @return the center point of the cell at the specified position
     */
    private int[] cellCenter(final int row, final int line) {

        int[] cellMinPxPos = cellToPixel(row, line);

        cellMinPxPos[0] += halfCellWidth;
        cellMinPxPos[1] += halfCellHeight;

        return cellMinPxPos;

    }

    /**
     * Returns the cell containing the pixel at the given position.
     *
     * @param goingUp the stoke direction
     * @param x the pixel's x position
     * @param y the pixel's y position
     * @return the position of the cell containing the specified pixel
     */
    private int[] pixelToCell(final boolean goingUp, final int x, final int y) {

        int[] cellPos = new int[2];

        // Map the row first, then the line on that row.
        cellPos[0] = (((y - rowOffset) / cellHeight));

        // Integer division truncates toward zero, so y up to one cell height above rowOffset still
        // maps to row 0. A row outside the grid makes the cells lookup below throw.
        int lineX = x;

        if (!isEvenRow(cellPos[0])) {

            lineX -= halfCellWidth;

        }

        // With cellWidth 32 on an odd row, x 80 gives lineX 64 and line 2.
        cellPos[1] = (lineX / cellWidth);

        // A pixel exactly on a cell border belongs to two cells,
        // so pick one by the stroke direction.
        if ((lineX % cellWidth) == 0) {

            // Going up, a border pixel picks the left cell, so line 0 can become -1. Only the
            // upper end is clamped below.
            cellPos[1] = goingUp ? cellPos[1] - 1 : cellPos[1];

        }

        // Odd rows are one slot shorter, so x near the right wall can fall past their last slot
        // and is clamped.
        cellPos[1] =
            cellPos[1] > (cells[cellPos[0]].length - 1)
            ? (cells[cellPos[0]].length - 1): cellPos[1];

        return cellPos;

    }

    // ========================================================================
    // Collision helpers
    // ========================================================================

    /**
     * Builds a set of lines reaching to all of the cell's neighbours.
     *
     * @param cell the cell to find neighbours surround
     * @param neighbours the neighbouring cells
     * @return the collection of lines surrounding the cell
     */
    private Line[] buildEdgeLines(final Slot cell,
            final Slot[] neighbours) {

        // Slot keeps the row in getRow and the line in getColumn, as findNeighbourCells also
        // reads them.
        final int rowIndex = cell.getRow();
        final int lineIndex = cell.getColumn();

        // Centre is required by all cases.
        int[] center = cellCenter(rowIndex, lineIndex);

        // Required by some cases only.
        int[] origin = cellToPixel(rowIndex, lineIndex);
        // Six points on the cell outline. The top and bottom ones sit a quarter cell in from the
        // sides.
        int[] topLeft = {origin[0] + quarterCellWidth, origin[1] };
        int[] topRight = {origin[0] + cellWidth - quarterCellWidth, origin[1] };
        int[] bottomRight =
            {origin[0] + cellWidth - quarterCellWidth,
                    origin[1] + cellHeight };
        int[] bottomLeft =
            {origin[0] + quarterCellWidth,
                    origin[1] + cellHeight };
        int[] middleLeft = {origin[0], origin[1] + halfCellHeight };
        int[] middleRight = {origin[0] + cellWidth, origin[1] + halfCellHeight };

        // Each index always holds the line to the same corner: 0 middle-left, 1 top-left, 2
        // top-right, 3 middle-right, 4 bottom-right, 5 bottom-left. A corner shared by two filled
        // neighbours therefore gets only one line.
        Line[] buildLines = new Line[6];
        Slot nb; // Current neighbour.

        // Build the lines depending on where there is neighbours.
        for (int z = 0; z < neighbours.length; z++) {

            nb = neighbours[z];

            if (nb == null || !nb.hasValue()) {

                continue;

            }

            // z follows the neighbour order of findNeighbourCells, from 0 west clockwise to 5
            // south west.
            switch (z) {

            case 0: // 9 o'clock

                putLine(buildLines, 1, new Line(center, topLeft));
                putLine(buildLines, 5, new Line(center, bottomLeft));

                break;

            case 1: // 10-11 o'clock

                putLine(buildLines, 0, new Line(center, middleLeft));
                putLine(buildLines, 2, new Line(center, topRight));

                break;

            case 2: // 1-2 o'clock

                putLine(buildLines, 1, new Line(center, topLeft));
                putLine(buildLines, 3, new Line(center, middleRight));

                break;

            case 3: // 3 o'clock

                putLine(buildLines, 2, new Line(center, topRight));
                putLine(buildLines, 4, new Line(center, bottomRight));

                break;
            case 4: // 4-5 o'clock

                putLine(buildLines, 3, new Line(center, middleRight));
                putLine(buildLines, 5, new Line(center, bottomLeft));

                break;
            case 5: // 7-8 o'clock

                putLine(buildLines, 0, new Line(center, middleLeft));
                putLine(buildLines, 4, new Line(center, bottomRight));

                break;
            default:

                break;

            }
        }

        return buildLines;

    }

    /**
     * Puts a line at the given slot unless one is already there.
     *
     * @param boundLines the array of lines
     * @param index the slot index
     * @param lineToAdd the line to add
     */
    private static void putLine(final Line[] boundLines, final int index,
            final Line lineToAdd) {

        // Out-of-range indices are ignored, and the first line put at an index wins.
        if (index < 0 || index >= boundLines.length) {

            return;

        }

        if (boundLines[index] == null) {

            boundLines[index] = lineToAdd;

        }

    }

    /**
     * Tests for a trajectory's intersection with boundary lines.
     *
     * @param boundLines the bounary lines
     * @param trajectory the trajectory line
     * @return true if the trajectory line
     * intersects at least 1 boundary line, otherwise false
     */
    private static boolean intersectsAny(final Line[] boundLines, final Line trajectory) {

        for (int x = 0; x < boundLines.length; x++) {

            // A null result means the two do not cross. Empty slots are skipped.
            if (boundLines[x] != null
                    && trajectory.intersect(boundLines[x], true) != null) {

                return true;

            }
        }

        return false;

    }

    /**
     * Resolve collisions agains bubble using an iterative progression along a trajectory line.
     *
     * @param trajectory the trajectory to test
     * @return true if a collision is detected
     * and the user position is set, otherwise false
     */
    private boolean resolveCollision(final Line trajectory) {

        // Progresses from the dart point down the line.

        int[] thisRowLine;
        int[] previousRowLine = null;
        int[] cellPx;
        Slot lastCell = null;
        Slot currentCell = null;

        Slot[] cellNeighbours = null;

        Line[] boundLines;

        // Test each pixel for a collision against a bubble.
        cellPx = trajectory.clipAt(trajectory.getStart()[0], trajectory.getStart()[1]);

        // Walks the segment one pixel at a time from its start until clipAt returns null.
        do {

            // Get current row and line.
            thisRowLine =
                    pixelToCell(trajectory.isRising(), cellPx[0], cellPx[1]);
            currentCell = getCellAt(thisRowLine[0], thisRowLine[1]);

            if (currentCell == null) {

                // Off-grid pixels are remembered as the previous position. In a do-while, continue
                // jumps to the condition, so clipAt still advances the walk.
                previousRowLine = thisRowLine;

                continue;

            }

            // Each cell is tested only once, on the first pixel that enters it.
            if (!currentCell.equals(lastCell)) {

                lastCell = currentCell;

                // -- Direct bubble collision test

                if (currentCell.hasValue()) {

                    // Set final shooter position as the previous cell's center pixel.
                    cellPx = cellCenter(previousRowLine[0], previousRowLine[1]);

                    trajectory.setPoints(cellPx);

                    return true;

                }

                // findNeighbourCells throws when no neighbour is filled, so the catch below skips
                // cells that have no spokes to test.
                try {

                    cellNeighbours = findNeighbourCells(currentCell);

                    // -- Neighbouring bubble collision test

                    // Build a set of lines reaching towards all
                    // the current cell's neighbours.
                    boundLines =
                            buildEdgeLines(currentCell, cellNeighbours);

                    // A spoke toward a filled neighbour is crossed, so the shot stops in the
                    // current cell, which is empty.
                    if (intersectsAny(boundLines, trajectory)) {

                        // Set final shooter position as cell center pixel.
                        cellPx = cellCenter(thisRowLine[0],
                                thisRowLine[1]);

                        trajectory.setPoints(cellPx);

                        return true;

                    }

                } catch (Exception e) {

                    // Cells without filled neighbours are passed over.

                }

            }

            // Kept as the previous position, so a later occupied cell snaps the shot back to this
            // one.
            previousRowLine = thisRowLine;

        } while ((cellPx = trajectory.clipAt(cellPx[0], cellPx[1])) != null);

        return false; // No collision has occured.

    }

    /**
     * Returns the filled cells around the given cell, indexed clockwise
     * from west.
     *
     * @param cell the cell to find neighbours around
     * @return the neighbouring cells, null where a neighbour is empty
     * @throws NullPointerException if the cell has no filled neighbour
     */
    private Slot[] findNeighbourCells(final Slot cell) {

        Slot[] neighbours = new Slot[6];
        final int row = cell.getRow();
        final int line = cell.getColumn();
        boolean noNeighbour = true;

        for (int z = 0; z < neighbours.length; z++) {

            // Odd rows sit half a cell to the right. So on even rows the north-west and south-west
            // neighbours are at line - 1, and on odd rows the north-east and south-east ones are
            // at line + 1.
            int nbRow = row;
            int nbLine = line;

            switch (z) {

            case 0: // West.

                nbLine--;

                break;

            case 1: // North west.

                nbRow--;

                if (isEvenRow(row)) {

                    nbLine--;

                }

                break;

            case 2: // North east.

                nbRow--;

                if (!isEvenRow(row)) {

                    nbLine++;

                }

                break;

            case 3: // East.

                nbLine++;

                break;

            case 4: // South east.

                nbRow++;

                if (!isEvenRow(row)) {

                    nbLine++;

                }

                break;

            case 5: // South west.

                nbRow++;

                if (isEvenRow(row)) {

                    nbLine--;

                }

                break;

            default:

                break;

            }

            Slot nb = getCellAt(nbRow, nbLine);

            if (nb != null && nb.hasValue()) {

                neighbours[z] = nb;
                noNeighbour = false;

            }
        }

        if (noNeighbour) {

            // This exception is the no-neighbour signal that resolveCollision catches to pass over
            // the cell.
            throw new NullPointerException("The tile's neighbour is Null");

        }

        return neighbours;

    }

    // ========================================================================
    // Bubble fixation
    // ========================================================================

    /**
     * Places a bubble at the cell where it projects
     * the specified position.
     *
     * @param bubble the fix bubble
     */
    public final void placeBubble(final Bubble bubble) {

        int[] bubblePx = new int[] { bubble.getX(), bubble.getY()};
        // The bubble's pixel centre picks the cell. Passing false sends a border pixel to the
        // right-hand cell.
        int[] cellPos = pixelToCell(false, bubblePx[0], bubblePx[1]);

        Slot targetCell = getCellAt(cellPos[0], cellPos[1]);

        if (targetCell == null) {
            // A position outside the grid returns without storing the bubble.
            return;

        }

        targetCell.setValue(bubble);

    }

    /**
     * Returns whether the map is overflowing under the red-line,
     * plus the given number of additional rows.
     *
     * @param possibleRows the number of rows to add
     * @return true if map overflows the red-line due
     * to adding specified number of row, otherwise false
     */
    public final boolean isOverflow(final int possibleRows) {

        // More new rows than the grid can hold always overflow, whatever is on the map.
        if (possibleRows > this.rowCount - 1) {

            return true;

        }

        // Refreshed because bubbles may have been placed or removed since the last scan.
        updateBottomRow();

        // bottomRow is the highest-index row holding a bubble here. With 12 rows and bottomRow 8, 2
        // more rows give 11 and fit, while 3 give 12 and overflow.
        if (bottomRow + possibleRows + 1 > this.rowCount - 1) {

            return true;

        }

        return false;

    }

    /**
     * Returns whether the map contains no bubbles at all.
     *
     * @return true if no bubble is left on the map, otherwise false
     */
    public final boolean isEmpty() {

        for (int y = 0; y < cells.length; y++) {

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    return false;

                }
            }
        }

        return true;

    }

    /**
     * Returns a list of all the distinct types of bubbles currently on the map.
     *
     * @param rowsFromBottom the number of bottom rows to leave out
     * @return the list of colours left on the map above the left out rows,
     * or null if there is none
     */
    public final int[] collectColours(final int rowsFromBottom) {

        // Max number of colours is 8.
        int[] colours = new int[8];
        Bubble nextBubble;
        byte nextValue;
        // 0 marks a free entry, so a colour of 0 is never collected and a ninth distinct colour is
        // dropped.

        // The last rowsFromBottom rows are left out. A value at or above cells.length scans
        // nothing.
        for (int y = 0; y < cells.length - rowsFromBottom; y++) {

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    nextBubble = (Bubble) cells[y][x].getValue();
                    nextValue = nextBubble.getColour();

                    for (int z = 0; z < colours.length; z++) {

                        if (colours[z] == nextValue) {

                            break;

                        }

                        if (colours[z] == 0) {

                            colours[z] = nextValue;

                            break;

                        }
                    }
                } // Has value.
            }
        }

        // Trim the results.
        int count = colours.length;

        for (int x = 0; x < colours.length; x++) {

            if (colours[x] == 0) {

                count = x;

                break;

            }
        }

        // Updated even when null is returned, in which case it becomes 0.
        colourCount = count;

        if (count > 0) {

            int[] out = new int[count];

            for (int x = 0; x < out.length; x++) {

                out[x] = colours[x];

            }

            return out;

        }

        // Null rather than an empty array when no colour is found.
        return null;

    }

    /**
     * Returns the bubles that have matches the given position.
     *
     * @param matchedBub The tile to match
     * @return the set of matches that match the given position's colour
     */
    public final ObjectList collectMatches(final Bubble matchedBub) {

        // The same list is returned on every call and cleared here, so callers must copy it before
        // the next call.
        matchedBubbles.clear();

        // Mark all neighbours matching the colour of the tile at the given pos.
        markConnected(matchedBub);

        // State 1 means visited. The loop below puts marked bubbles back to -1, so the next search
        // starts unmarked.
        Bubble nextBubble;

        // Unmark all marked bubbles.
        for (int y = 0; y < cells.length; y++) {

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    nextBubble = (Bubble) cells[y][x].getValue();

                    if (1 == nextBubble.getState()) {

                        nextBubble.setState((byte) -1);

                    }
                }
            }
        }

        // Only groups of three or more are taken off the grid. Smaller groups are still returned
        // but stay in place.
        if (matchedBubbles.size() > 2) {

            for (int x = 0; x < matchedBubbles.size(); x++) {

                nextBubble = (Bubble) matchedBubbles.get(x);

                // The cell is found from the bubble's pixel centre, so its coordinates must match
                // the grid, rowOffset included.
                int[] cellPos =
                    pixelToCell(false, nextBubble.getX(), nextBubble.getY());

                cells[cellPos[0]][cellPos[1]].setValue(null);

            }
        }

        return matchedBubbles;

    }

    /**
     * Marks all bubbles having the same colour of the given bubble.
     *
     * @param matchedBub the matched bubble
     */
    private void markConnected(final Bubble matchedBub) {

        // Already marked. return.
        if (1 == matchedBub.getState()) {

            // State 1 stops revisits and ends the recursion. Recursion depth grows with the group
            // size.
            return;

        }

        matchedBubbles.add(matchedBub);

        matchedBub.setState((byte) 1);

        // Find the current bubble's neighbours.
        Bubble[] nearby = findNeighbours(matchedBub);
        ObjectList neighbours = null;

        neighbours = new ObjectList();

        // Fill the neighbours list
        // with grid's filled cells located around the given bubble.
        for (int x = 0; x < nearby.length; x++) {

            // Only same-coloured neighbours are followed, so the group is one connected colour.
            if (nearby[x].getColour() == matchedBub.getColour()) {

                neighbours.add(nearby[x]);

            }
        }

        // Re-arrange and then extract the elements.
        neighbours.sort();

        Bubble[] elements = new Bubble[neighbours.size()];

        for (int x = 0; x < elements.length; x++) {

            elements[x] = (Bubble) neighbours.get(x);

        }

        // Mark the neighbours.
        for (int x = 0; x < elements.length; x++) {

            markConnected(elements[x]);

        }
    }

    /**
     * Removes the bubbles that are no longer connected to the first row.
     *
     * @return the list of bubbles left floating in the air
     */
    public final ObjectList dropFloating() {

        // The same list is reused and cleared on every call.
        droppedBubbles.clear();

        Bubble nextBubble;

        // Mark first row.
        for (int x = 0; x < cells[0].length; x++) {

            if (cells[0][x].hasValue()) {

                // Marks through neighbours of any colour, so everything reachable from row 0 stays
                // on the grid.
                markNeighbours((Bubble) cells[0][x].getValue());

            }
        }

        for (int y = 0; y < cells.length; y++) {

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    nextBubble = (Bubble) cells[y][x].getValue();

                    // Marked bubbles are reset to -1 for the next search. Unmarked ones are not
                    // connected to row 0 and are removed.
                    if (1 == nextBubble.getState()) {

                        // Unmark it.
                        nextBubble.setState((byte) -1);

                    } else {

                        droppedBubbles.add(nextBubble);

                        // Remove it from the grid.
                        cells[y][x].setValue(null);

                    }
                }
            }
        }

        droppedBubbles.sort();

        return droppedBubbles;

    }

    /**
     * Marks bubbles that are touching or neighbour each other.
     * @param tile the tile to check neighbours
     */
    private void markNeighbours(final Bubble tile) {

        if (1 == tile.getState()) {

            return;

        }

        tile.setState((byte) 1);

        Bubble[] nearby = findNeighbours(tile);

        // Check each neighbour.
        for (int x = 0; x < nearby.length; x++) {

            markNeighbours(nearby[x]);

        }
    }

    /**
     * Returns the bubbles neighbouring the given bubble tile.
     *
     * @param tile the bubble to find neighbours surrounding
     *
     * @return the set of neighbouring bubbles represented by the tile
     */
    private Bubble[] findNeighbours(final Bubble tile) {

        // Collect the filled cells above, below and beside the bubble.
        ObjectList neighbours = null;
        int[] rowLine;
        Bubble[] result;
        int row;
        int line;

        // Find the row and line.
        rowLine = pixelToCell(false, tile.getX(),
                tile.getY());
        row = rowLine[0];
        line = rowLine[1];

        neighbours = new ObjectList();

        // Row above.

        if (!isEvenRow(row)) { // Odd row: cells above at line and line + 1.

            // Row 0 has no row above. The even row above an odd row is one slot longer, so line +
            // 1 always fits.
            if (row > 0) {

                if (cells[row - 1][line].hasValue()) {

                    neighbours.add(cells[row - 1][line].getValue());

                }

                if (cells[row - 1][line + 1].hasValue()) {

                    neighbours.add(cells[row - 1][line + 1].getValue());

                }
            }
        } else {
            // Even row: cells above at line - 1 and line.

            if (row > 0) {

                // The odd row above is one slot shorter, so the first line has only line 0 above
                // it and the last line only line - 1.
                if (line == 0) { // First line.
                    if (cells[row - 1][line].hasValue()) {

                        neighbours.add(cells[row - 1][line].getValue());

                    }
                } else if (line == cells[row].length - 1) {
                    // Last line.

                    if (cells[row - 1][line - 1].hasValue()) {

                        neighbours.add(cells[row - 1][line - 1].getValue());

                    }
                } else {
                    // Middle line.

                    if (cells[row - 1][line - 1].hasValue()) {

                        neighbours.add(cells[row - 1][line - 1].getValue());

                    }

                    if (cells[row - 1][line].hasValue()) {

                        neighbours.add(cells[row - 1][line].getValue());

                    }
                }
            }
        }

        neighbours.sort();
        // --------------------------------------------------------
        // Find the row and line.
        rowLine = pixelToCell(false, tile.getX(),
                tile.getY());
        row = rowLine[0];
        line = rowLine[1];

        // Row below.
        if (!isEvenRow(row)) { // Odd row: cells below at line and line + 1.

            // Same bounds as the row above: the last row has nothing below it.
            if (row < cells.length - 1) {

                if (cells[row + 1][line].hasValue()) {

                    neighbours.add(cells[row + 1][line].getValue());

                }
                if (cells[row + 1][line + 1].hasValue()) {

                    neighbours.add(cells[row + 1][line + 1].getValue());

                }

            }
        } else { // Even row: cells below at line - 1 and line.

            if (row < cells.length - 1) {

                if (line == 0) { // First line.
                    if (cells[row + 1][line].hasValue()) {

                        neighbours.add(cells[row + 1][line].getValue());

                    }

                } else if (line == cells[row].length - 1) {
                    // Last line.

                    if (cells[row + 1][line - 1].hasValue()) {

                        neighbours.add(cells[row + 1][line - 1].getValue());

                    }

                } else {
                    // Middle line.

                    if (cells[row + 1][line - 1].hasValue()) {

                        neighbours.add(cells[row + 1][line - 1].getValue());

                    }
                    if (cells[row + 1][line].hasValue()) {

                        neighbours.add(cells[row + 1][line].getValue());

                    }

                }
            }
        }

        neighbours.sort();
        // --------------------------------------------------------
        // Find the row and line.
        rowLine = pixelToCell(false, tile.getX(),
                tile.getY());
        row = rowLine[0];
        line = rowLine[1];

        // West, east.
        if (line == 0) { // First line: east only.
            if (cells[row][line + 1].hasValue()) {

                neighbours.add(cells[row][line + 1].getValue());

            }
        } else if (line == cells[row].length - 1) {
            // Last line: west only.

            if (cells[row][line - 1].hasValue()) {

                neighbours.add(cells[row][line - 1].getValue());

            }

        } else {
            // Middle line.

            // West.
            if (cells[row][line - 1].hasValue()) {

                neighbours.add(cells[row][line - 1].getValue());

            }
            // East.
            if (cells[row][line + 1].hasValue()) {

                neighbours.add(cells[row][line + 1].getValue());

            }
        }

        neighbours.sort();
        // --------------------------------------------------------

        result = new Bubble[neighbours.size()];

        for (int x = 0; x < neighbours.size(); x++) {

            result[x] = (Bubble) neighbours.get(x);

        }

        return result;

    }


    /**
     * Returns the cell at specified row and line
     * with respect to grid layout, that is to say,
     * taking row offsets into account.
     *
     * @param row the cell's row
     * @param line the cell's line
     *
     * @return the slot object at the given position on the grid
     */
    private Slot getCellAt(final int row, final int line) {

        // Null for any row or line outside the grid, which also covers the shorter odd rows.
        if ((row >= 0 && row < cells.length)) {

            if (line >= 0 && line < cells[row].length) {

                return cells[row][line];

            }

            return null;

        }

        return null;

    }

    /**
     * Tests whether there is a bubble under the given pixel position.
     * @param pos the pixel position
     * @return true if the cell at that position holds a bubble, otherwise false
     */
    public final boolean isCollidingAt(final int[] pos) {

        if (pos == null) {

            return false;

        }

        int[] cellPos;
        cellPos = pixelToCell(false, pos[0], pos[1]);

        // Odd rows hold columnCount - 1 slots, so line columnCount - 1 has no cell there.
        if (!isEvenRow(cellPos[0])
                && cellPos[1] > columnCount - 2) {

            return false;

        }

        return getCellAt(cellPos[0],
                cellPos[1]).hasValue();

    }

    public final int countBubbles() {

        int bubbleCount = 0;

        for (int y = 0; y < rowCount; y++) {

            for (int x = 0; x < cells[y].length; x++) {

                if (cells[y][x].hasValue()) {

                    bubbleCount++;

                }
            }
        }

        return bubbleCount;

    }

    public final int getColourCount() {

        return colourCount;

    }

    public final void setColourCount(final int newColourCount) {

        this.colourCount = newColourCount;

    }

    // =========================================================================
    // Release resources
    // =========================================================================
    public final void release() {

        // The other methods dereference these fields, so the map can't be used after this call.
        cells = null;
        droppedBubbles = null;
        matchedBubbles = null;

        leftWall = null;
        rightWall = null;
        ceilingLine = null;

        trajectory = null;

    }
}
