/*
 * Builds a grid of LinkTile objects either from a row-major layout array or, with no layout, from
 * generated pairs that are then shuffled. canConnect tests whether two same-type tiles can be
 * joined by at most three straight segments through empty cells, and can log the path's points to
 * moveLog. removeTiles takes a matched pair off the grid and, depending on gravityMode, repacks
 * the touched columns or rows so the remaining tiles slide toward an edge or toward the middle.
 * findHint reuses canConnect without logging. Every placement of a tile into the grid is followed
 * by setPosition, because canConnect reads coordinates from the tiles themselves.
 */
package unnamed;

import java.util.Random;

/**
 * Board for a pair-matching game. Cells 1..rowCount by 1..colCount hold tiles, and nothing ever
 * writes the outer ring, so link paths may run along it. Each tile keeps its own (row,
 * column) through setPosition, and colorLists groups tiles by color index type-1.
 */
public final class LinkMap {

	private int colorCount, rowCount, colCount;
	/**
	 * Indexed [row][column], rows 0..rowCount+1 and columns 0..colCount+1; null means empty, and
	 * the border cells let findSpan and the three-segment search route paths around the outside of
	 * the board.
	 */
	public LinkTile[][] tiles;
	/**
	 * One list per tile type at index type-1, filled in fillBoard with every generated tile;
	 * removeTiles and shuffleTiles never change these lists.
	 */
	private ObjectList[] colorLists;
	private int emptyCount;
	/**
	 * Receives (column, row) points from canConnect when record is true, starting with the second
	 * tile and ending with the first.
	 */
	public MoveLog moveLog;
	/**
	 * Chooses the repacking in removeTiles and applyGravity: 1 and unknown values just clear the
	 * two cells, 2, 4, 6 and 9 pack touched columns, 3, 5, 7 and 8 pack touched rows, and 10 and
	 * 11 also repack every row.
	 */
	private int gravityMode;
	private Random random;

	public LinkMap(final byte[] layout, final int gravityMode, final int colorCount, final int rowCount, final int colCount) {
		Logger.forTag("GameMap");
		this.gravityMode = 1;
		this.random = new Random();
		this.gravityMode = gravityMode;
		this.colorCount = colorCount;
		this.rowCount = rowCount;
		this.colCount = colCount;
		this.moveLog = new MoveLog();
		// One empty border cell on every side of the board.
		this.tiles = new LinkTile[this.rowCount + 2][this.colCount + 2];
		this.fillBoard(layout);
	}

	private void fillBoard(final byte[] layout) {
		this.colorLists = null;
		this.colorLists = new ObjectList[this.colorCount];

		for (int i = 0; i < this.colorLists.length; ++i) {
			this.colorLists[i] = new ObjectList(4);
		}

		// The layout is row-major with colCount entries per row, so cell (row, col) reads index
		// (row-1)*colCount + (col-1); with colCount 4, cell (2, 3) reads index 6.
		if (layout != null) {
			for (int row = 1; row < this.rowCount + 1; ++row) {
				for (int col = 1; col < this.colCount + 1; ++col) {
					// Positive values are fixed tile types and must lie in 1..colorCount, since
					// the tile goes into colorLists[value-1]; zero leaves the cell empty.
					if (layout[(row - 1) * this.colCount + (col - 1)] > 0) {
						this.tiles[row][col] = new LinkTile();
						this.tiles[row][col].setType(layout[(row - 1) * this.colCount + (col - 1)]);
						this.tiles[row][col].setPosition(row, col);
						this.colorLists[layout[(row - 1) * this.colCount + (col - 1)] - 1].add(this.tiles[row][col]);
					} else if (layout[(row - 1) * this.colCount + (col - 1)] < 0
							&& this.tiles[row][col] == null) {
						// A negative cell gets a random color, paired with another free negative cell.
						byte color = (byte) (Math.abs(this.random.nextInt()) % this.colorCount + 1);
						// The null test in the condition above skips negative cells already filled
						// as the random partner of an earlier cell.
						this.tiles[row][col] = new LinkTile();
						this.tiles[row][col].setType(color);
						this.tiles[row][col].setPosition(row, col);
						this.colorLists[color - 1].add(this.tiles[row][col]);

						// The partner must be a cell whose layout value is exactly -1 and which is
						// still empty; the current cell no longer qualifies, so the loop ends only
						// if another such cell remains.
						int pairRow;
						int pairCol;
						do {
							pairRow = Math.abs(this.random.nextInt()) % this.rowCount + 1;
							pairCol = Math.abs(this.random.nextInt()) % this.colCount + 1;
						} while (layout[(pairRow - 1) * this.colCount + (pairCol - 1)] != -1
								|| this.tiles[pairRow][pairCol] != null);

						this.tiles[pairRow][pairCol] = new LinkTile();
						this.tiles[pairRow][pairCol].setType(color);
						this.tiles[pairRow][pairCol].setPosition(pairRow, pairCol);
						this.colorLists[color - 1].add(this.tiles[pairRow][pairCol]);
					}
				}
			}
		} else {
			// Cells left after the guaranteed pairs; e.g. 5 rows, 5 columns and 4 colors give 25 -
			// 8 = 17, so 8 random pairs are placed and the last cell stays empty.
			this.emptyCount = this.rowCount * this.colCount - 2 * this.colorCount;

			// Every color gets at least one pair.
			for (int color = 0; color < this.colorCount; ++color) {
				for (int pair = 0; pair < 2; ++pair) {
					LinkTile tile = new LinkTile();
					tile.setType((byte) (color + 1));
					// Tiles are laid row-major from cell index 0: index 2*color + pair maps to row
					// index/colCount + 1 and column index%colCount + 1, e.g. colCount 6, color 3,
					// pair 1 gives index 7, row 2, column 2. This needs 2*colorCount <=
					// rowCount*colCount.
					int cellRow = ((color << 1) + pair) / this.colCount + 1;
					int cellCol = ((color << 1) + pair) % this.colCount + 1;
					this.tiles[cellRow][cellCol] = tile;
					this.tiles[cellRow][cellCol].setPosition(cellRow, cellCol);
					this.colorLists[color].add(tile);
				}
			}

			// The remaining cells are filled with pairs of random colors.
			for (int pairIndex = 0; pairIndex < this.emptyCount / 2; ++pairIndex) {
				byte color = (byte) (Math.abs(this.random.nextInt()) % this.colorCount + 1);

				for (int pair = 0; pair < 2; ++pair) {
					LinkTile tile = new LinkTile();
					tile.setType(color);
					// Random pairs continue right after the 2*colorCount fixed tiles, so both
					// tiles of a pair sit side by side until shuffleTiles scatters them.
					int cellRow = (2 * this.colorCount + (pairIndex << 1) + pair) / this.colCount + 1;
					int cellCol = (2 * this.colorCount + (pairIndex << 1) + pair) % this.colCount + 1;
					this.tiles[cellRow][cellCol] = tile;
					this.tiles[cellRow][cellCol].setPosition(cellRow, cellCol);
					this.colorLists[color - 1].add(tile);
				}
			}

			// Only a generated board is shuffled; a given layout keeps its positions, apart from
			// the random partners of negative cells.
			this.shuffleTiles();
		}
	}

	/**
	 * Counts the cells a layout would fill, negative ones included, or the whole board for a null
	 * layout; it reads only the argument, not the current grid.
	 */
	public final int countFilled(final byte[] layout) {
		int count = 0;
		if (layout != null) {
			for (int i = 0; i < layout.length; ++i) {
				if (layout[i] != 0) {
					++count;
				}
			}
		} else {
			count = this.rowCount * this.colCount;
		}
		return count;
	}

	/**
	 * Produces the same row-major format fillBoard reads, without the border and with 0 for empty
	 * cells; colors drawn for negative cells come out as their resolved positive type.
	 */
	public final byte[] toBytes() {
		byte[] bytes = new byte[this.rowCount * this.colCount];

		for (int row = 1; row < this.rowCount + 1; ++row) {
			for (int col = 1; col < this.colCount + 1; ++col) {
				if (this.tiles[row][col] == null) {
					bytes[(row - 1) * this.colCount + (col - 1)] = 0;
				} else {
					bytes[(row - 1) * this.colCount + (col - 1)] = this.tiles[row][col].getType();
				}
			}
		}

		return bytes;
	}

	/**
	 * Each occupied cell swaps with a randomly picked occupied cell, possibly itself, which
	 * guarantees the retry loop ends; empty cells never move, so the board's shape is kept and
	 * only tile placement changes.
	 */
	public final void shuffleTiles() {
		Random shuffleRandom = new Random();
		LinkTile swap;
		int row;
		int col;
		int otherRow;
		int otherCol;
		for (row = 1; row <= this.rowCount; ++row) {
			for (col = 1; col <= this.colCount; ++col) {
				if (this.tiles[row][col] != null) {
					do {
						otherRow = Math.abs(shuffleRandom.nextInt()) % this.rowCount + 1;
						otherCol = Math.abs(shuffleRandom.nextInt()) % this.colCount + 1;
					} while (this.tiles[otherRow][otherCol] == null);

					swap = this.tiles[row][col];
					this.tiles[row][col] = this.tiles[otherRow][otherCol];
					this.tiles[otherRow][otherCol] = swap;
					// Both swapped tiles get their new coordinates, since canConnect reads
					// positions from the tiles, not from the grid.
					this.tiles[row][col].setPosition(row, col);
					this.tiles[otherRow][otherCol].setPosition(otherRow, otherCol);
				}
			}
		}

	}

	/**
	 * No bounds check: row must be 0..rowCount+1 and col 0..colCount+1, and border cells always
	 * return null.
	 */
	public final LinkTile getTile(final int row, final int col) {
		return this.tiles[row][col];
	}

	// Returns 0 if the tiles cannot be linked, otherwise the number of path segments (1 to 3).
	public final int canConnect(final LinkTile first, final LinkTile second, final boolean record) {
		// Coordinates come from the tiles' stored positions, so they must match the tiles' cells;
		// the out-of-range test below rejects border positions.
		int row1 = first.getRow();
		int col1 = first.getColumn();
		int row2 = second.getRow();
		int col2 = second.getColumn();
		byte type1 = first.getType();
		byte type2 = second.getType();
		if (row1 == row2 && col1 == col2) {
			return 0;
		} else if (row1 >= 1 && row1 <= this.rowCount && col1 >= 1 && col1 <= this.colCount && row2 >= 1
				&& row2 <= this.rowCount && col2 >= 1 && col2 <= this.colCount) {
			if (type1 != type2) {
				return 0;
			} else if (first.getMode() != 0 && second.getMode() != 0) {
				// Each span is the free run in the four directions from a tile, bounded by the
				// nearest occupied cell or reaching the border row or column; the tile's own row
				// and column lie inside it.
				int[] span1 = this.findSpan(row1, col1);
				int top1 = span1[0];
				int bottom1 = span1[1];
				int left1 = span1[2];
				int right1 = span1[3];
				int[] span2 = this.findSpan(row2, col2);
				int top2 = span2[0];
				int bottom2 = span2[1];
				int left2 = span2[2];
				int right2 = span2[3];
				int rangeStart;
				int rangeEnd;
				// One segment: the second tile is the first occupied cell just past the first
				// tile's free run in the same column or row, so nothing lies between them.
				if (col1 == col2 && (row2 == top1 - 1 || row2 == bottom1 + 1)
						|| row1 == row2 && (col2 == left1 - 1 || col2 == right1 + 1)) {
					if (record) {
						this.moveLog.pushPair(col2, row2);
						this.moveLog.pushPair(col1, row1);
					}

					return 1;
				} else if (top2 <= row1 && row1 <= bottom2 && left1 <= col2 && col2 <= right1) {
					if (record) {
						this.moveLog.pushPair(col2, row2);
						this.moveLog.pushPair(col2, row1);
						this.moveLog.pushPair(col1, row1);
					}

					return 2;
				} else if (top1 <= row2 && row2 <= bottom1 && left2 <= col1 && col1 <= right2) {
					if (record) {
						this.moveLog.pushPair(col2, row2);
						this.moveLog.pushPair(col1, row2);
						this.moveLog.pushPair(col1, row1);
					}

					return 2;
				} else {
					int lineStart;
					// Three segments joined by a horizontal connector: only rows in both tiles'
					// vertical free runs can carry it, and that overlap can include border row 0
					// or rowCount+1.
					if (top2 <= bottom1 && top1 <= bottom2) {
						rangeStart = top1;
						rangeEnd = bottom1;
						lineStart = col1;
						int lineEnd = col2;
						if (top1 < top2) {
							rangeStart = top2;
						}

						if (bottom2 < bottom1) {
							rangeEnd = bottom2;
						}

						if (col2 < col1) {
							lineStart = col2;
							lineEnd = col1;
						}

						int row;
						// When row1 lies in the overlap, rows from row1 down to rangeEnd are tried
						// before rows above it; this order decides which row, and so which path,
						// is logged.
						if (rangeStart <= row1 && row1 <= rangeEnd) {
							for (row = row1; row <= rangeEnd; ++row) {
								if (this.scanRow(row, lineStart, lineEnd, row1, col1, row2, col2, record)) {
									return 3;
								}
							}

							for (row = row1 - 1; row >= rangeStart; --row) {
								if (this.scanRow(row, lineStart, lineEnd, row1, col1, row2, col2, record)) {
									return 3;
								}
							}
						} else {
							// Otherwise the search starts at the overlap edge closest to row1 and
							// moves away from it.
							if (row1 > rangeEnd) {
								for (row = rangeEnd; row >= rangeStart; --row) {
									if (this.scanRow(row, lineStart, lineEnd, row1, col1, row2, col2, record)) {
										return 3;
									}
								}
							} else if (row1 < rangeStart) {
								for (row = rangeStart; row <= rangeEnd; ++row) {
									if (this.scanRow(row, lineStart, lineEnd, row1, col1, row2, col2, record)) {
										return 3;
									}
								}
							}

						}
					}

					// The same search with a vertical connector column, over the overlap of the
					// horizontal free runs, which may include border column 0 or colCount+1.
					if (left2 <= right1 && left1 <= right2) {
						rangeStart = left1;
						rangeEnd = right1;
						lineStart = row1;
						int lineEnd = row2;
						if (left1 < left2) {
							rangeStart = left2;
						}

						if (right2 < right1) {
							rangeEnd = right2;
						}

						if (row2 < row1) {
							lineStart = row2;
							lineEnd = row1;
						}

						int col;
						if (rangeStart <= col1 && col1 <= rangeEnd) {
							for (col = col1; col <= rangeEnd; ++col) {
								if (this.scanColumn(col, lineStart, lineEnd, row1, col1, row2, col2, record)) {
									return 3;
								}
							}

							for (col = col1; col >= rangeStart; --col) {
								if (this.scanColumn(col, lineStart, lineEnd, row1, col1, row2, col2, record)) {
									return 3;
								}
							}
						} else {
							if (col1 > rangeEnd) {
								for (col = rangeEnd; col >= rangeStart; --col) {
									if (this.scanColumn(col, lineStart, lineEnd, row1, col1, row2, col2, record)) {
										return 3;
									}
								}
							} else if (col1 < rangeStart) {
								for (col = rangeStart; col <= rangeEnd; ++col) {
									if (this.scanColumn(col, lineStart, lineEnd, row1, col1, row2, col2, record)) {
										return 3;
									}
								}
							}

						}
					}

					// No path of three or fewer segments exists.
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Tests connector row row from fromCol through toCol inclusive, which also covers both corner
	 * cells; the loop stops at the first occupied cell, so col reaching toCol+1 means all were
	 * empty. The legs to the tiles are already clear from the span overlap. On success it logs the
	 * second tile, corner (col2, row), corner (col1, row), then the first tile.
	 */
	private boolean scanRow(final int row, final int fromCol, final int toCol, final int row1, final int col1, final int row2,
			final int col2, final boolean record) {
		int col;
		for (col = fromCol; col <= toCol && this.tiles[row][col] == null; ++col) {
			;
		}

		if (col == toCol + 1) {
			if (record) {
				this.moveLog.pushPair(col2, row2);
				this.moveLog.pushPair(col2, row);
				this.moveLog.pushPair(col1, row);
				this.moveLog.pushPair(col1, row1);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Column counterpart of scanRow: checks rows fromRow..toRow in column col and on success logs
	 * the corners (col, row2) and (col, row1) between the two tiles.
	 */
	private boolean scanColumn(final int col, final int fromRow, final int toRow, final int row1, final int col1, final int row2,
			final int col2, final boolean record) {
		int row;
		for (row = fromRow; row <= toRow && this.tiles[row][col] == null; ++row) {
			;
		}

		if (row == toRow + 1) {
			if (record) {
				this.moveLog.pushPair(col2, row2);
				this.moveLog.pushPair(col, row2);
				this.moveLog.pushPair(col, row1);
				this.moveLog.pushPair(col1, row1);
			}

			return true;
		} else {
			return false;
		}
	}

	// Returns the free range around a cell: {top, bottom, left, right}.
	private int[] findSpan(final int row, final int col) {
		int[] span = new int[4];

		int index;
		// Border cells are always null, so an open run reaches index -1 and gives top 0; in the
		// same way bottom can be rowCount+1, left 0 and right colCount+1.
		for (index = row - 1; index >= 0 && this.tiles[index][col] == null; --index) {
			;
		}

		span[0] = index + 1;

		for (index = row + 1; index <= this.rowCount + 1 && this.tiles[index][col] == null; ++index) {
			;
		}

		span[1] = index - 1;

		for (index = col - 1; index >= 0 && this.tiles[row][index] == null; --index) {
			;
		}

		span[2] = index + 1;

		for (index = col + 1; index <= this.colCount + 1 && this.tiles[row][index] == null; ++index) {
			;
		}

		span[3] = index - 1;
		return span;
	}

	/**
	 * In every mode except 1 and unknown values, the two tiles are not nulled directly: they leave
	 * the grid only if their mode is already 0, because the packers and setColumn/setRow treat
	 * mode-0 tiles as gaps.
	 */
	public final void removeTiles(final LinkTile first, final LinkTile second) {
		switch (this.gravityMode) {
		case 1:
			this.tiles[first.getRow()][first.getColumn()] = null;
			this.tiles[second.getRow()][second.getColumn()] = null;
			return;
		case 2:
		case 4:
		case 6:
		case 9: {
			// getLines copies each touched column; a null second entry means both tiles share a
			// column, so it is packed only once.
			LinkTile[][] columns = this.getLines(first, second);
			if (columns[0] != null) {
				int column = first.getColumn();
				this.applyGravity(columns[0], this.gravityMode, column);
				this.setColumn(columns[0], column);
			}

			if (columns[1] != null) {
				int column = second.getColumn();
				this.applyGravity(columns[1], this.gravityMode, column);
				this.setColumn(columns[1], column);
			}

			return;
		}
		case 3:
		case 5:
		case 7:
		case 8: {
			// The same flow for the touched rows, copied inline into arrays of colCount cells; the
			// second row is null when both tiles share a row.
			LinkTile[][] rows = new LinkTile[2][this.colCount];
			if (first.getRow() == second.getRow()) {
				int row = first.getRow();
				for (int i = 1; i <= this.colCount; ++i) {
					rows[0][i - 1] = this.tiles[row][i];
				}

				rows[1] = null;
			} else {
				int row = first.getRow();
				for (int i = 1; i <= this.colCount; ++i) {
					rows[0][i - 1] = this.tiles[row][i];
				}

				int otherRow = second.getRow();
				for (int i = 1; i <= this.colCount; ++i) {
					rows[1][i - 1] = this.tiles[otherRow][i];
				}
			}

			if (rows[0] != null) {
				int row = first.getRow();
				this.applyGravity(rows[0], this.gravityMode, row);
				this.setRow(rows[0], row);
			}

			if (rows[1] != null) {
				int row = second.getRow();
				this.applyGravity(rows[1], this.gravityMode, row);
				this.setRow(rows[1], row);
			}

			return;
		}
		case 10: {
			LinkTile[][] columns = this.getLines(first, second);
			if (columns[0] != null) {
				int column = first.getColumn();
				this.applyGravity(columns[0], this.gravityMode, column);
				this.setColumn(columns[0], column);
			}

			if (columns[1] != null) {
				int column = second.getColumn();
				this.applyGravity(columns[1], this.gravityMode, column);
				this.setColumn(columns[1], column);
			}

			// After the touched columns are packed, every row is packed toward both ends, so tiles
			// move along both axes; rowCells can be reused because setRow stores each reference
			// into tiles before the next row overwrites the buffer.
			LinkTile[] rowCells = new LinkTile[this.colCount];

			for (int row = 1; row <= this.rowCount; ++row) {
				for (int col = 1; col <= this.colCount; ++col) {
					rowCells[col - 1] = this.tiles[row][col];
				}

				packRowToEnds(rowCells);
				this.setRow(rowCells, row);
			}

			return;
		}
		case 11: {
			LinkTile[][] columns = this.getLines(first, second);
			if (columns[0] != null) {
				int column = first.getColumn();
				this.applyGravity(columns[0], this.gravityMode, column);
				this.setColumn(columns[0], column);
			}

			if (columns[1] != null) {
				int column = second.getColumn();
				this.applyGravity(columns[1], this.gravityMode, column);
				this.setColumn(columns[1], column);
			}

			// As in mode 10, but every row is packed toward its middle.
			LinkTile[] rowCells = new LinkTile[this.colCount];

			for (int row = 1; row <= this.rowCount; ++row) {
				for (int col = 1; col <= this.colCount; ++col) {
					rowCells[col - 1] = this.tiles[row][col];
				}

				packRowToMiddle(rowCells);
				this.setRow(rowCells, row);
			}

			return;
		}
		default:
			this.tiles[first.getRow()][first.getColumn()] = null;
			this.tiles[second.getRow()][second.getColumn()] = null;
		}
	}

	/**
	 * Pairs are tried by color index, then in list order with i < j; record is false, so moveLog
	 * stays untouched. Returns the first linkable pair, or null when none exists.
	 */
	public final LinkTile[] findHint() {
		LinkTile[] hint = new LinkTile[2];

		for (int color = 0; color < this.colorCount; ++color) {
			for (int i = 0; i < this.colorLists[color].size(); ++i) {
				LinkTile candidate;
				// Entries stay in colorLists after removeTiles, so getMode() is the only filter
				// applied here.
				if ((candidate = (LinkTile) this.colorLists[color].get(i)).getMode() != 0) {
					for (int j = i + 1; j < this.colorLists[color].size(); ++j) {
						LinkTile partner;
						if ((partner = (LinkTile) this.colorLists[color].get(j)).getMode() != 0
								&& this.canConnect(candidate, partner, false) > 0) {
							hint[0] = candidate;
							hint[1] = partner;
							return hint;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Writes a packed column back into rows 1..rowCount and updates each tile's stored position;
	 * null entries and mode-0 tiles both become empty cells.
	 */
	private void setColumn(final LinkTile[] line, final int column) {
		for (int i = 0; i < line.length; ++i) {
			if (line[i] != null && line[i].getMode() != 0) {
				this.tiles[i + 1][column] = line[i];
				this.tiles[i + 1][column].setPosition(i + 1, column);
			} else {
				this.tiles[i + 1][column] = null;
			}
		}

	}

	/**
	 * Row counterpart of setColumn, writing columns 1..colCount.
	 */
	private void setRow(final LinkTile[] line, final int row) {
		for (int i = 0; i < line.length; ++i) {
			if (line[i] != null && line[i].getMode() != 0) {
				this.tiles[row][i + 1] = line[i];
				this.tiles[row][i + 1].setPosition(row, i + 1);
			} else {
				this.tiles[row][i + 1] = null;
			}
		}

	}

	/**
	 * Copies each tile's column, rows 1..rowCount, into its own array so the packers can work on
	 * it before setColumn writes it back.
	 */
	private LinkTile[][] getLines(final LinkTile first, final LinkTile second) {
		LinkTile[][] lines = new LinkTile[2][this.rowCount];
		int column;
		if (first.getColumn() == second.getColumn()) {
			column = first.getColumn();

			for (int row = 1; row <= this.rowCount; ++row) {
				lines[0][row - 1] = this.tiles[row][column];
			}

			lines[1] = null;
		} else {
			column = first.getColumn();

			int row;
			for (row = 1; row <= this.rowCount; ++row) {
				lines[0][row - 1] = this.tiles[row][column];
			}

			column = second.getColumn();

			for (row = 1; row <= this.rowCount; ++row) {
				lines[1][row - 1] = this.tiles[row][column];
			}
		}

		return lines;
	}

	/**
	 * index is the number of the column or row being packed and matters only for modes 8 and 9:
	 * mode 8 compares it with rowCount/2 and mode 9 with colCount/2.
	 */
	private void applyGravity(final LinkTile[] line, final int gravityMode, final int index) {
		LinkTile[] cells;
		int half;
		int i;
		int j;
		switch (gravityMode) {
		case 1:
		default:
			break;
		case 2:
			packToEnd(line);
			break;
		case 3:
			packToStart(line);
			break;
		case 4:
			packColumnToEnds(line);
			break;
		case 5:
			packRowToEnds(line);
			break;
		case 6:
			packColumnToMiddle(line);
			break;
		case 7:
			packRowToMiddle(line);
			break;
		case 8:
			half = this.rowCount / 2;
			// A line whose first cell is occupied and whose index is at most rowCount/2 packs
			// toward index 0; otherwise the loop below makes the same moves as packToEnd.
			if (line[0] != null && index <= half) {
				packToStart(line);
			} else {
				cells = line;

				for (i = 0; i < cells.length; ++i) {
					if (cells[i] == null || cells[i].getMode() == 0) {
						for (j = i - 1; j >= 0; --j) {
							cells[j + 1] = cells[j];
						}

						cells[0] = null;
					}
				}

			}
			break;
		case 9:
			half = this.colCount / 2;
			// Mirror of mode 8: an occupied last cell and an index of at most colCount/2 pack
			// toward the end; otherwise the loop makes the same moves as packToStart.
			if (line[line.length - 1] != null && index <= half) {
				packToEnd(line);
			} else {
				cells = line;

				for (i = line.length - 1; i >= 0; --i) {
					if (cells[i] == null || cells[i].getMode() == 0) {
						for (j = i + 1; j < cells.length; ++j) {
							cells[j - 1] = cells[j];
						}

						cells[cells.length - 1] = null;
					}
				}

			}
			break;
		case 10:
			packColumnToEnds(line);
			break;
		case 11:
			packColumnToMiddle(line);
		}

	}

	/**
	 * Slides tiles toward index 0 in their order and pushes nulls to the end; a mode-0 tile counts
	 * as a gap and is overwritten, so it drops out of the line. Scanning from the end means later
	 * cells are already settled when a gap closes, e.g. [A, null, B, null] becomes [A, B, null,
	 * null].
	 */
	private static void packToStart(final LinkTile[] cells) {
		for (int i = cells.length - 1; i >= 0; --i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i + 1; j < cells.length; ++j) {
					cells[j - 1] = cells[j];
				}

				cells[cells.length - 1] = null;
			}
		}

	}

	/**
	 * Mirror of packToStart: tiles slide toward the last index, so in a column, whose index 0 is
	 * row 1, they settle at the bottom row.
	 */
	private static void packToEnd(final LinkTile[] cells) {
		for (int i = 0; i < cells.length; ++i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i - 1; j >= 0; --j) {
					cells[j + 1] = cells[j];
				}

				cells[0] = null;
			}
		}

	}

	/**
	 * Packs indices 0..half-1 toward index 0 and the rest toward the last index, leaving gaps in
	 * the middle; with odd length the middle cell joins the second half. E.g. [null, A, B, null,
	 * C] with half 2 becomes [A, null, null, B, C].
	 */
	private static void packColumnToEnds(final LinkTile[] cells) {
		int half = cells.length / 2;

		int i;
		for (i = half - 1; i >= 0; --i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i + 1; j < half; ++j) {
					cells[j - 1] = cells[j];
				}

				cells[half - 1] = null;
			}
		}

		for (i = half; i < cells.length; ++i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i - 1; j >= half; --j) {
					cells[j + 1] = cells[j];
				}

				cells[half] = null;
			}
		}

	}

	/**
	 * Same movement as packColumnToEnds: tiles go to both ends and gaps go to the centre.
	 */
	private static void packRowToEnds(final LinkTile[] cells) {
		int half = cells.length / 2;

		int i;
		for (i = half - 1; i >= 0; --i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i + 1; j < half; ++j) {
					cells[j - 1] = cells[j];
				}

				cells[half - 1] = null;
			}
		}

		for (i = half; i < cells.length; ++i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i - 1; j >= half; --j) {
					cells[j + 1] = cells[j];
				}

				cells[half] = null;
			}
		}

	}

	/**
	 * Packs the first half toward index half-1 and the second half toward index half, so tiles
	 * gather at the centre and gaps go to both ends; e.g. [A, null, null, B] becomes [null, A, B,
	 * null].
	 */
	private static void packColumnToMiddle(final LinkTile[] cells) {
		int half = cells.length / 2;

		int i;
		for (i = 0; i < half; ++i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i - 1; j >= 0; --j) {
					cells[j + 1] = cells[j];
				}

				cells[0] = null;
			}
		}

		for (i = cells.length - 1; i >= half; --i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i + 1; j < cells.length; ++j) {
					cells[j - 1] = cells[j];
				}

				cells[cells.length - 1] = null;
			}
		}

	}

	/**
	 * Same movement as packColumnToMiddle.
	 */
	private static void packRowToMiddle(final LinkTile[] cells) {
		int half = cells.length / 2;

		int i;
		for (i = 0; i < half; ++i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i - 1; j >= 0; --j) {
					cells[j + 1] = cells[j];
				}

				cells[0] = null;
			}
		}

		for (i = cells.length - 1; i >= half; --i) {
			if (cells[i] == null || cells[i].getMode() == 0) {
				for (int j = i + 1; j < cells.length; ++j) {
					cells[j - 1] = cells[j];
				}

				cells[cells.length - 1] = null;
			}
		}

	}

	/**
	 * Drops the grid, log and random source and empties each color list; any later call that reads
	 * tiles, moveLog or random throws NullPointerException.
	 */
	public final void release() {
		this.tiles = null;

		for (int i = 0; i < this.colorLists.length; ++i) {
			this.colorLists[i].clear();
		}

		this.moveLog = null;
		this.random = null;
	}
}
