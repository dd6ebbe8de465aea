/*
 * Keeps a rows-by-cols grid of Tile objects for a board where runs of three or more equal types
 * are cleared and refilled. Tile objects never move: swapTiles exchanges type, mode and outline,
 * so each cell keeps its row and column. countMatches, countAllMatches and replaceColor fill
 * matchedVertical and matchedHorizontal; dropTiles and slideTiles read the horizontal list, while
 * activateMatches and activateFalling read the vertical one. The fall search (activateMatches,
 * fallAll) writes directions that propagateFall follows (activateFalling, fallSpawn), so the
 * search runs first, and refilled contents enter row 0 from a per-column spawn tile.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

public final class GameMap {

	/** 面配列 */
	private Tile[][] grid;

	/** 消去対象タイルリスト */
	private ObjectList matchedVertical, matchedHorizontal;

	/** 補充・落下対象タイルリスト。マッチ処理で列の補充対象が決定 */
	private ObjectList fallingTiles;

	/** 転がり消去予約タイルリスト */
	private ObjectList clearedTiles;

	/** 転がり・落下対象タイルリスト。流し込み時に一時的に使用する */
	private ObjectList pendingTiles;

	/**
	 * One hidden tile per column at row -1; its contents are swapped into row 0 when a column
	 * refills, and the tile itself never leaves row -1.
	 */
	private Tile[] spawnTiles;

	private int rowCount, colCount, colorCount;

	/**
	 * The cell findFallPath just came from, or -1 for none; the search may not step straight back
	 * onto it.
	 */
	private int savedRow = -1, savedCol = -1;
	private Random random = new Random();

	public GameMap(byte type, byte[] stageData, int colors, int rows, int cols) {
		Logger.forTag("GameMap");

		this.colorCount = colors;
		this.rowCount = rows;
		this.colCount = cols;

		initialize();

		// Type 1 treats stageData as board bytes only; type 2 splits it into board bytes and
		// selected-cell coordinates. initialize runs first because fillBoard writes into the grid
		// it allocates.
		switch (type) {
			case 1:
				fillBoard(stageData);
				return;
			case 2:
				byte[][] splitData = splitData(stageData);
				fillBoard(splitData[0]);
				applySelection(splitData[1]);
				break;
		}
	}

	private void initialize() {
		grid = new Tile[rowCount][colCount];
		matchedVertical = new ObjectList();
		matchedHorizontal = new ObjectList();
		fallingTiles = new ObjectList();
		clearedTiles = new ObjectList();
		pendingTiles = new ObjectList();

		spawnTiles = new Tile[colCount];
		for (int i = 0; i < colCount; i++) {
			spawnTiles[i] = new Tile();

			// 画面外に配置
			spawnTiles[i].setPosition(-1, i);

			// 画面外なのでもちろん非表示
			spawnTiles[i].hide(false);
			// テーブルの一番上から流し込まれる
			spawnTiles[i].setMode((byte) -1);
		}
	}

	/**
	 * 面データを分割します。
	 */
	private static byte[][] splitData(byte[] data) {
		// Layout read here, and written by serialize: int length, that many board bytes, int
		// length, that many coordinate bytes. On a bad first length or a read error the partly
		// filled result is returned, so either entry may be null; fillBoard and applySelection
		// both accept null.
		byte[][] bytes = new byte[2][];

		DataReader dataReader = new DataReader(data);

		try {

			// 面データ内の面配列データのバイトサイズを読込
			int bytesLength = dataReader.readInt();
			if (bytesLength < 0 || bytesLength > data.length) {
				throw new IOException();
			}
			bytes[0] = new byte[bytesLength];
			dataReader.readBytes(bytes[0], 0, bytesLength);

			// 面データ内の選択タイル座標データのバイトサイズを読込
			bytesLength = dataReader.readInt();
			// A zero or negative second length leaves bytes[1] null, meaning no selected cells.
			if (bytesLength > data.length) {
				throw new IOException();
			}
			if (bytesLength > 0) {
				bytes[1] = new byte[bytesLength];
				dataReader.readBytes(bytes[1], 0, bytesLength);
			}

		} catch (IOException e) {
			// 面データ構成不正
			return bytes;
		} finally {
			dataReader.close();
		}
		return bytes;
	}

	/**
	 * 面配列を作成します。
	 * 
	 * @param mapData
	 *            面配列(0オリジン)
	 */
	private void fillBoard(byte[] mapData) {
		// Cells are read row-major: with 3 columns, cell (1,2) takes mapData[5]. A byte above 0
		// fixes the type; 0, a negative byte, a short array or null gives a random type.
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				// 面データから数値を取得
				int index = i * colCount + j;
				byte value = (mapData != null && index < mapData.length) ? mapData[index] : 0;

				grid[i][j] = new Tile();
				// 配置座標を設定
				grid[i][j].setPosition(i, j);

				// 面デザイナーで配置したタイルは配置色で固定
				if (value > 0) {
					grid[i][j].setType(value);
				} else {
					// タイルの色を決定
					byte tileType = randomColor();
					// Because filling is row-major, the two cells above and the two to the left
					// are already set when avoidRuns compares them; fixed cells are never
					// re-rolled.
					grid[i][j].setType(tileType);

					// タイルを配置して、連続する３つ以上の色が同じ場合は避ける
					avoidRuns(i, j, tileType);
				}
			}
		}
	}

	/**
	 * Returns the row and column of the first tile in row-major order whose isBlocking is true; if
	 * none is, the array stays {0, 0}.
	 */
	public final int[] findFirstSelectable() {
		int[] position = new int[2];
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				if (grid[i][j].isBlocking()) {
					position[0] = i;
					position[1] = j;
					return position;
				}
			}
		}
		return position;
	}

	private void applySelection(byte[] coords) {
		if (coords == null)
			return;

		// Bytes are taken as row, column pairs; a trailing odd byte is ignored and out-of-range
		// pairs are skipped.
		for (int i = 0; i + 1 < coords.length; i += 2) {
			int row = coords[i];
			int col = coords[i + 1];
			if (row < 0 || row >= rowCount || col < 0 || col >= colCount) {
				continue;
			}
			grid[row][col].setOutlined(true);
		}
	}

	/***********************************************************************************************
	 * ****************************************************************************** ゲームデータ処理
	 * >>
	 * ******************************************************************************
	 **********************************************************************************************/
	/**
	 * タイルの種類をシリアライズします。
	 * 
	 * @return ゲームデータ
	 */
	public final byte[] serialize() {

		byte[] mapData;
		DataWriter dataWriter = new DataWriter();

		// Any IOException makes the whole result null. With no selection data, the trailing length
		// is written as 0, which splitData reads as no selected cells.
		try {

			// マップデータをバイト配列に変換
			mapData = new byte[rowCount * colCount];
			// マップデータをバイト配列に変換
			for (int i = 0, k = 0; i < rowCount; i++)
				for (int j = 0; j < colCount; j++)
					mapData[k++] = grid[i][j].getType();

			// タイルの種類データのバイトサイズを書込
			int bytesLength = mapData.length;
			dataWriter.writeInt(bytesLength);
			// タイルの種類
			dataWriter.writeBytes(mapData);

			// 選択タイルのインデックスを直列化
			mapData = serializeSelected();

			if (mapData != null) {
				// インデックスデータのバイトサイズを書込
				bytesLength = mapData.length;
				dataWriter.writeInt(bytesLength);
				// 選択タイル座標
				dataWriter.writeBytes(mapData);
			} else {
				// Selectedデータがない場合
				dataWriter.writeInt(0);
			}

			return dataWriter.toByteArray();

		} catch (IOException e) {
			// 書込失敗
			return null;
		} finally {
			dataWriter.close();
		}
	}

	/**
	 * 選択タイルの座標を直列化します。
	 * 
	 * @return タイル座標のシリアライズコード(2byte単位で一タイル分のインデックスが格納されます)
	 */
	private byte[] serializeSelected() {

		DataWriter dataWriter = new DataWriter();

		try {
			// Each outlined cell adds two bytes, row then column, which applySelection reads back
			// in the same order.
			for (byte i = 0; i < rowCount; i++) {
				for (byte j = 0; j < colCount; j++) {
					if (grid[i][j].isOutlined()) {
						dataWriter.writeByte(i);
						dataWriter.writeByte(j);
					}
				}
			}

			return dataWriter.toByteArray();

		} catch (IOException e) {
			// 想定外
		} finally {
			dataWriter.close();
		}

		return null;
	}

	/***********************************************************************************************
	 * ****************************************************************************** 面生成・配置メソッド
	 * >>
	 * ******************************************************************************
	 **********************************************************************************************/

	/**
	 * 縦横に３つ以上同じ色が続かないようにします。
	 * 
	 * @param row
	 *            行置換位置
	 * @param col
	 *            列置換位置
	 * @param type
	 *            色種類
	 */
	private void avoidRuns(int row, int col, byte type) {

		// 上方向のブロックに連続している場合
		if (row >= 2) {
			// Re-rolls until the type differs from at least one of the two cells above; this needs
			// colorCount of at least 2, since with one colour every roll repeats the run.
			while (type == grid[row - 1][col].getType()
					&& type == grid[row - 2][col].getType()) {
				type = randomColor();
				grid[row][col].setType(type);
			}
		}
		// 左方向のブロックに連続している場合
		if (col >= 2) {
			while (type == grid[row][col - 1].getType()
					&& type == grid[row][col - 2].getType()) {
				type = randomColor();
				grid[row][col].setType(type);

				// 縦ブロックとも位置的に連続する場合があるので再チェック
				avoidRuns(row, col, type);
			}
		}
	}

	/**
	 * ランダムな色を一つ返します。
	 * 
	 * 出現確率はおおよそ等分です。
	 * 
	 * @return 色種類
	 */
	private byte randomColor() {
		// Gives 1 to colorCount: with colorCount 5 and nextInt 12, 12 % 5 = 2 and the result is 3.
		// colorCount 0 throws ArithmeticException.
		return (byte) (Math.abs(random.nextInt()) % colorCount + 1);
	}

	/***********************************************************************************************
	 * ****************************************************************************** 定常探索処理系列
	 * >>
	 * ******************************************************************************
	 **********************************************************************************************/

	/**
	 * 面をシャッフルします。
	 * 
	 * 入れ替え後にマッチが成立しない位置とのみ入れ替えます。
	 */
	public final void shuffle() {
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				// Type 8 tiles are neither moved nor chosen as targets. Targets are drawn with no
				// cap until a trial swap leaves no run of three in either cell's row or column;
				// the scans run with doMark false, so no list or mode changes.
				if (grid[i][j].getType() != 8) {
					// シャッフル対象のタイルの場合
					while (true) {
						// シャッフル対象座標を決定
						int randI = Math.abs(random.nextInt()) % rowCount;
						int randJ = Math.abs(random.nextInt()) % colCount;

						// シャッフル対象座標がシャッフル対象外のタイルを割り当てられた場合は引き直し
						if (grid[randI][randJ].getType() == 8) {
							continue;
						}

						Tile current = grid[i][j];
						Tile target = grid[randI][randJ];
						boolean formsRun = false;

						// swapTiles moves contents only, so current and target still sit at (i, j)
						// and (randI, randJ) when their lines are read below.
						swapTiles(current, target);

						// スワップ後の現在タイルが含まれる列、行が消去可能かを確認します。
						Tile[][] tiles = new Tile[2][];
						tiles[0] = getColumn(current.getCol());
						tiles[1] = grid[current.getRow()];
						if (scanLine(tiles[1], matchedHorizontal, false, false,
								(byte) -1) >= 3) {
							formsRun = true;
						}
						if (scanLine(tiles[0], matchedVertical, false, false,
								(byte) 0) >= 3) {
							formsRun = true;
						}

						// スワップ後のスワップ対象タイルが含まれる列、
						// 行が消去可能かを確認します。
						tiles[0] = getColumn(target.getCol());
						tiles[1] = grid[target.getRow()];
						if (scanLine(tiles[1], matchedHorizontal, false, false,
								(byte) -1) >= 3) {
							formsRun = true;
						}
						if (scanLine(tiles[0], matchedVertical, false, false,
								(byte) 0) >= 3) {
							formsRun = true;
						}

						// スワップを戻します
						swapTiles(current, target);

						if (!formsRun) {
							// The trial swap was undone above, so this is the swap that stays; it
							// does nothing unless both tiles are active.
							swapTiles(grid[i][j], grid[randI][randJ]);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * A type-9 tile takes priority. It is paired with its first blocking neighbour, checked above,
	 * left, below, then right, and the upper or left tile always comes first in the pair. A bomb
	 * with no blocking neighbour is passed over.
	 */
	public final Tile[] findHint() {
		Tile[] tiles = new Tile[2];
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				if (grid[i][j].getType() == 9) {
					// カラーボムが存在する場合は隣接するタイルとの組を示します。
					if (i > 0 && grid[i - 1][j].isBlocking()) {
						tiles[0] = grid[i - 1][j];
						tiles[1] = grid[i][j];
					} else if (j > 0 && grid[i][j - 1].isBlocking()) {
						tiles[0] = grid[i][j - 1];
						tiles[1] = grid[i][j];
					} else if (i + 1 < rowCount && grid[i + 1][j].isBlocking()) {
						tiles[0] = grid[i][j];
						tiles[1] = grid[i + 1][j];
					} else if (j + 1 < colCount && grid[i][j + 1].isBlocking()) {
						tiles[0] = grid[i][j];
						tiles[1] = grid[i][j + 1];
					}
					if (tiles[0] != null)
						return tiles;
				}
			}
		}
		// カラーボムが存在しない場合はマッチするタイルを示します。
		// 入れ替えでマッチが成立するタイルの組を返します。
		for (int i = 0; i < rowCount; i++) {
			// Each blocking tile is tried with its right, then its lower neighbour: swapped,
			// scored by countMatches without marking, and swapped back, so the board is left
			// unchanged. The first pair scoring above 0 is returned, upper or left first; null
			// means no swap makes a run.
			for (int j = 0; j < colCount; j++) {
				if (grid[i][j].isBlocking()) {
					if (j < colCount - 1) {
						swapTiles(grid[i][j], grid[i][j + 1]);

						int matchCount = countMatches(grid[i][j], grid[i][j + 1], false);

						// スワップを戻します
						swapTiles(grid[i][j], grid[i][j + 1]);

						if (matchCount > 0) {
							tiles[0] = grid[i][j];
							tiles[1] = grid[i][j + 1];
							return tiles;
						}
					}
					if (i < rowCount - 1) {
						swapTiles(grid[i][j], grid[i + 1][j]);

						int matchCount = countMatches(grid[i][j], grid[i + 1][j], false);

						// スワップを戻します
						swapTiles(grid[i][j], grid[i + 1][j]);

						if (matchCount > 0) {
							tiles[0] = grid[i][j];
							tiles[1] = grid[i + 1][j];
							return tiles;
						}
					}
				}
			}
		}
		return null;
	}

	/***********************************************************************************************
	 * ****************************************************************************** マッチ・消去処理 >>
	 * ******************************************************************************
	 **********************************************************************************************/

	/**
	 * 入れ替え可能性、及び全マッチ数を返します。
	 * 
	 * @param selected
	 *            ユーザの現在の選択タイル
	 * @param last
	 *            ユーザの最後の選択タイル
	 * @param doMark
	 *            現在の選択タイルの行、列に対してマッチ・消去をマークします。
	 * @return 現在の選択タイルと最後の選択タイルのマッチ数
	 */
	public final int countMatches(Tile selected, Tile last, boolean doMark) {

		// マッチ数を格納
		int matchH = 0, matchV = 0, totalMatches = 0;

		// 選択タイルが含まれる列、行
		Tile[][] tiles = new Tile[2][];
		// 選択されたタイルの列
		tiles[0] = getColumn(selected.getCol());
		// 選択されたタイルの行
		tiles[1] = grid[selected.getRow()];

		// 選択されたタイルが含まれる行の、マッチ数を取得します。
		matchH = scanLine(tiles[1], matchedHorizontal, doMark, false,
				(byte) -1);

		// 選択されたタイルが含まれる列の、マッチ数を取得します。
		matchV = scanLine(tiles[0], matchedVertical, doMark, false, (byte) 0);

		// 3つ以上のマッチがある場合
		if (doMark && (matchH >= 3 || matchV >= 3)) {
			// Without doSpecial, scanLine returns 0 or the length of the first run of three or
			// more in the line, which need not contain the selected tile. With doMark, row tiles
			// get mode -1 and column tiles mode 0.
			markSpecial(matchH, matchV, selected);
		}

		// Example: a horizontal swap makes 4 in selected's row and 3 in last's column; the first
		// pass gives 4, the second adds 3, so 7 is returned and, with doMark, only selected is
		// outlined.
		totalMatches += matchH + matchV;

		// 2タイルが同じ行にある場合は、最後の選択タイルが含まれる列のみ確認します。
		if (selected.getRow() == last.getRow()) {

			// スワップ後の最後の選択タイルが含まれる列をセットします。
			tiles[0] = getColumn(last.getCol());

			// 最後の選択タイルが含まれる列の、マッチ数を取得します。
			matchV = scanLine(tiles[0], matchedVertical, doMark, false,
					(byte) 0);
			// The shared row was already counted for selected.
			matchH = 0;
		} else {
			// スワップ後の最後の選択タイルが含まれる行をセットします。
			tiles[1] = grid[last.getRow()];

			// 最後の選択タイルが含まれる行の、マッチ数を取得します。
			matchH = scanLine(tiles[1], matchedHorizontal, doMark, false,
					(byte) -1);
			// The shared column was already counted for selected.
			matchV = 0;
		}

		// 3つ以上のマッチがある場合
		if (doMark && (matchH >= 3 || matchV >= 3)) {
			markSpecial(matchH, matchV, last);
		}

		totalMatches += matchH + matchV;
		return totalMatches;
	}

	/**
	 * 特殊効果マーク処理
	 * 
	 * @param matchH
	 *            行のマッチ数
	 * @param matchV
	 *            列のマッチ数
	 * @param target
	 *            対象のタイル
	 */
	private static void markSpecial(int matchH, int matchV, Tile target) {

		// 既に特殊タイルの場合は何もしない
		if (target.isOutlined())
			return;

		// 5つ以上はカラーボム、4つは ColumnClear にします。
		if (matchH >= 5 || matchV >= 5) {
			// A 5-run on either axis wins over a 4-run on the other: matchH 4 with matchV 5 makes
			// type 9. Runs of exactly 3 change nothing.
			target.setType((byte) 9);
			target.setMode((byte) 3);
		} else if (matchH == 4 || matchV == 4) {
			target.setOutlined(true);
			target.setMode((byte) 3);
		}
	}

	private void setLastPosition(int row, int col) {
		savedRow = row;
		savedCol = col;
	}

	/**
	 * 消去マークを外します。
	 * 
	 * @param target
	 *            対象タイル
	 */
	private static void clearFlag(Tile target) {
		// Tiles that are already not visible are left as they are.
		if (target.isVisible()) {
			target.hide(false);
		}
	}

	/**
	 * 消去処理を行うブロックの上下左右のブロックを検出し、マークを行う。
	 * 
	 * @param selected
	 *            選択タイル
	 */
	private void removeNeighbors(Tile selected) {
		// Clears the up to four neighbours that report isBlocking: each joins matchedVertical,
		// gets mode 0 above or below and -1 left or right, and is hidden. An outlined neighbour
		// joins clearedTiles and clears its own neighbours, so outlined tiles chain; nothing
		// checks for duplicates.
		int row = selected.getRow();
		int col = selected.getCol();

		// 上ブロック検出
		// 選択タイルが一行目ではない場合
		if (row > 0) {
			if (grid[row - 1][col].isBlocking()) {
				// 上位置のタイルを消去予約
				matchedVertical.add(grid[row - 1][col]);
				grid[row - 1][col].setMode((byte) 0);
				// マーク
				clearFlag(grid[row - 1][col]);
				if (grid[row - 1][col].isOutlined()) {
					clearedTiles.add(grid[row - 1][col]);
					removeNeighbors(grid[row - 1][col]);
				}
			}
		}

		// 下ブロック検出
		// 選択タイルが最終行ではない場合
		if (row < rowCount - 1) {
			if (grid[row + 1][col].isBlocking()) {
				// 下位置のタイルを消去予約
				matchedVertical.add(grid[row + 1][col]);
				grid[row + 1][col].setMode((byte) 0);
				// マーク
				clearFlag(grid[row + 1][col]);
				if (grid[row + 1][col].isOutlined()) {
					clearedTiles.add(grid[row + 1][col]);
					removeNeighbors(grid[row + 1][col]);
				}
			}
		}

		// 左ブロック検出
		// 選択タイルが一列目ではない場合
		if (col > 0) {
			if (grid[row][col - 1].isBlocking()) {
				// 左位置のタイルを消去予約
				matchedVertical.add(grid[row][col - 1]);
				grid[row][col - 1].setMode((byte) -1);
				// マーク
				clearFlag(grid[row][col - 1]);
				if (grid[row][col - 1].isOutlined()) {
					clearedTiles.add(grid[row][col - 1]);
					removeNeighbors(grid[row][col - 1]);
				}
			}
		}

		// 右ブロック検出
		// 選択タイルが末尾列ではない場合
		if (col < colCount - 1) {
			if (grid[row][col + 1].isBlocking()) {
				// 右位置のタイルを消去予約
				matchedVertical.add(grid[row][col + 1]);
				grid[row][col + 1].setMode((byte) -1);
				// マーク
				clearFlag(grid[row][col + 1]);
				if (grid[row][col + 1].isOutlined()) {
					clearedTiles.add(grid[row][col + 1]);
					removeNeighbors(grid[row][col + 1]);
				}
			}
		}
	}

	/**
	 * 面全体のマッチを検出・マークし、マッチ数を返します。
	 */
	public final int countAllMatches() {
		// Runs with doMark and doSpecial, so every run in every line is marked and the first tile
		// of each run of 4 or 5 and more becomes special.
		for (int i = 0; i < rowCount; i++) {
			scanLine(grid[i], matchedHorizontal, true, true, (byte) -1);
		}

		for (int i = 0; i < colCount; i++) {
			scanLine(getColumn(i), matchedVertical, true, true, (byte) 0);
		}

		// A tile that is in both a row run and a column run is counted once: the row scan marks
		// it, and the column scan passes over marked tiles.
		return matchedVertical.size() + matchedHorizontal.size();
	}

	/***********************************************************************************************
	 * ****************************************************************************** タイル検索・探索メソッド
	 * >>
	 * ******************************************************************************
	 **********************************************************************************************/
	/**
	 * 対象の列のタイルを、補充・落下処理で参照される順に配置しなおしたタイル配列を返します。(内部の配列の回転や、タイルの方向は変更されません);
	 * 
	 * @param col
	 *            列番号
	 * @return 指定された列のタイル配列(落下・補充順)
	 */
	private Tile[] getColumn(int col) {
		// Index 0 is the bottom row: with 5 rows, tiles[0] is grid[4][col] and tiles[4] is
		// grid[0][col]. The array holds the grid's own tiles.
		Tile[] tiles = new Tile[rowCount];

		for (int i = 0; i < rowCount; i++) {
			tiles[rowCount - 1 - i] = grid[i][col];
		}
		return tiles;
	}

	/**
	 * タイルにマッチするかを返します。
	 * 
	 * @param lineArray
	 *            ラインのタイル配列
	 * @param matches
	 *            実際に消去を行う対象のタイルリスト
	 * @param doMark
	 *            実際にマーク検索を行う(タイルの使用状態が変化する。)
	 * @param doSpecial
	 *            特殊タイルを配置し、ライン全体を検索します。
	 * @param markAs
	 *            マッチした場合に設定する移動方向
	 * @return マッチ数
	 */
	private int scanLine(Tile[] lineArray, ObjectList matches, boolean doMark,
			boolean doSpecial, byte markAs) {

		// 一時格納用リスト
		final ObjectList run = new ObjectList();
		// マッチタイルリスト
		final ObjectList marked = new ObjectList();

		// 同一色で連続する列(行)を求める
		for (int i = 0; i < lineArray.length; i++) {

			// 現在のブロックの種類を取得します。
			byte type = lineArray[i].getType();

			// 種類8のタイルはマッチ対象外
			if (type == 8)
				continue;

			// 現在のブロックから同一色ブロックの連続数を一時格納用にセットします。
			for (int j = i; j < lineArray.length; j++) {
				// The run starts at i itself, so a non-8 tile always gives a run of at least 1,
				// ending at the first tile of another type.
				if (lineArray[j].getType() == type
						&& lineArray[j].getType() != 8) {
					run.add(lineArray[j]);
				} else {
					break;
				}
			}

			final int size = run.size();
			// Skips the rest of the run: for types 1,1,1,2 the run at i = 0 has 3 tiles, i becomes
			// 2, and the loop's i++ resumes at 3.
			i += run.size() - 1;

			// break skips marking and specials for runs under three. With doSpecial the first run
			// tile, leftmost in a row or bottom in a column, becomes type 9 for 5 or more, or
			// outlined for 4, with mode 3 replacing the mark.
			do {

				if (size < 3) {
					break;
				}

				// 消去対象のタイルにマークを行う。
				if (doMark) {
					Tile current;
					for (int i1 = 0; i1 < size; i1++) {
						current = (Tile) run.get(i1);
						// 消去が実行されたタイルのみを対象にする。
						if (current.isActive()) {
							// Inactive tiles are neither marked nor counted in the result.
							current.setMode(markAs);
							marked.add(current);
							// クリアフラグを立てる
							if (current.isOutlined()) {
								// An outlined tile clears its neighbours through removeNeighbors;
								// other tiles are hidden through clearFlag.
								clearedTiles.add(current);
								removeNeighbors(current);

								// フラグを外す
							} else {
								clearFlag(current);
							}
						}
					}
				}

				// 特殊タイル処理
				if (doSpecial) {
					// カラーボムを先頭タイルにセットします。
					if (size >= 5) {
						((Tile) run.get(0)).setType((byte) 9);
						((Tile) run.get(0)).setMode((byte) 3);
						// ColumnClearを配置します。
					} else if (size == 4) {
						((Tile) run.get(0)).setOutlined(true);
						((Tile) run.get(0)).setMode((byte) 3);
					}
				}

			} while (false);

			run.clear();

			// Without doSpecial, the scan stops at the first run of 3 or more and returns its
			// length, so later runs in the line are not seen. With it, the whole line is scanned
			// and the return is the number of tiles marked.
			if (!doSpecial) {
				if (size >= 3) {
					// 同一色が3連続以上続いている場合
					// 連続しているブロックをマーク
					copyAll(marked, matches);
					return size;
				}
			}
		}

		// Example with doMark and doSpecial on row types 1,1,1,2,2,2,2, all active: both runs are
		// marked, index 3 is outlined, and 7 is returned.
		copyAll(marked, matches);

		return marked.size();
	}

	/**
	 * Appends to dest and keeps duplicates.
	 */
	private static void copyAll(ObjectList src, ObjectList dest) {
		// タイル入れ替えマッチリストに格納
		for (int i = 0; i < src.size(); i++) {
			dest.add(src.get(i));
		}
	}

	/**
	 * Every tile whose type equals color, plus last, joins matchedVertical with mode 0 and is
	 * hidden; only the coloured tiles lose their outline, and last is added again even if it
	 * matched the colour.
	 */
	public final void replaceColor(int color, Tile last) {

		Tile target;

		// 同じ色のタイルを消去対象にする
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {

				target = grid[i][j];

				if (target.getType() == color) {
					// カラーボムの色定義で一致した場合
					// タイルをマッチリストに追加
					matchedVertical.add(target);

					// 移動方向を設定
					target.setMode((byte) 0);

					clearFlag(target);

					target.setOutlined(false);
				}
			}
		}

		matchedVertical.add(last);
		clearFlag(last);
		last.setMode((byte) 0);
	}

	/** マッチ処理で消去されたタイルを解放します。 */
	public final void clearMatches() {
		matchedVertical.clear();
		matchedHorizontal.clear();
	}

	/***********************************************************************************************
	 * ****************************************************************************** 流し込み >>
	 * ******************************************************************************
	 **********************************************************************************************/

	/** 補充・落下対象のタイルに落下方向をセットします。補充対置は上段から、落下対象は上段のタイルから落下指定を行う。 */
	public final void dropTiles() {
		// For each inactive row-matched tile, gives every static tile above it direction 2 up to
		// the first non-static tile. Passing row 0 readies the spawn tile; otherwise the topmost
		// static tile reached, or the cleared tile itself, goes into fallingTiles. slideTiles
		// needs the direction 2 set here.
		Tile target;
		int i, col;
		for (int j = 0; j < matchedHorizontal.size(); j++) {
			// 消去対象のタイルを取得
			target = (Tile) matchedHorizontal.get(j);
			col = target.getCol();
			// 流し込み中は処理対象としない。
			if (target.isActive())
				continue;

			// 上方向に遡る。
			for (i = target.getRow() - 1; i >= 0; i--) {
				// 上方向のタイルが固定化されています。
				if (grid[i][col].isStatic()) {
					grid[i][col].setDirection((byte) 2);
				} else {
					break;
				}
			}

			// 画面内の一番上に到達した場合。
			if (i == -1) {
				// 新規補充を行います。
				spawnTile(col);
			} else {
				// 一つ下に落ちるだけ
				fallingTiles.add(grid[i + 1][col]);
			}
		}
	}

	/** 補充対象のタイルを下に移動方向をセットします。 */
	public final void slideTiles() {
		// Walks the cleared contents up through blocking tiles with direction 2, one swap per
		// cell, leaving each upper cell with mode -1 and direction 5. Passing row 0 swaps the
		// spawn tile's contents into row 0.
		Tile target;
		int i, col;
		for (int j = 0; j < matchedHorizontal.size(); j++) {
			target = (Tile) matchedHorizontal.get(j);
			col = target.getCol();
			if (target.isActive())
				continue;
			for (i = target.getRow() - 1; i >= 0; i--) {
				// 対象上方向に固定化されたタイルが存在し、
				// かつ落下方向が上方である
				if (grid[i][col].isBlocking()
						&& grid[i][col].getDirection() == 2) {
					// 対象タイル位置からその上位置のタイルに移動方向を変更します。
					grid[i + 1][col].setMode((byte) 3);
					// 一段上位置のタイルとタイルの移動方向、その他モードを
					// 入れ替えます。
					swapTiles(grid[i][col], grid[i + 1][col]);

					grid[i][col].setMode((byte) -1);

					grid[i][col].setDirection((byte) 5);
				} else
					break;
			}
			if (i == -1) {
				// Reached only when the loop ran past the top, so i + 1 is 0 here.
				grid[i + 1][col].setMode((byte) 3);
				swapTiles(spawnTiles[col], grid[i + 1][col]);
				spawnTiles[col].setMode((byte) -1);
				spawnTiles[col].setDirection((byte) 5);
			}
		}

	}

	/** 消去ブロックの落下経路を探索します。 */
	public final void activateMatches() {
		// Tiles with no path go to pendingTiles. This must run before activateFalling, which
		// follows the directions this search writes.
		Tile t;
		for (int i = 0; i < matchedVertical.size(); i++) {
			t = (Tile) matchedVertical.get(i);
			if (t.isActive())
				continue;

			tryFall(t);
		}
	}

	/** 補充対象タイル、落下対象タイルの流し込みを実行可能にします。 */
	public final void activateFalling() {
		Tile t;
		for (int i = 0; i < matchedVertical.size(); i++) {
			t = (Tile) matchedVertical.get(i);
			if (t.isActive())
				continue;

			propagateFall(t);
		}
	}

	/**
	 * 処理対象が補充対象の場合は指定したタイルから一つ上のタイルに移動方向をセットします。 上段まで遡る場合は、上段からタイルと指定タイルの移動方向を入れ替えて実際にタイルを移動します。
	 * 
	 * 
	 * @param selected
	 *            処理対象のタイル
	 */
	private void propagateFall(Tile selected) {
		// 最上段
		if (selected.getRow() == 0) {
			// 動的にします。
			selected.setMode((byte) 3);

			// 移動方向を入れ替えます。
			swapTiles(spawnTiles[selected.getCol()], selected);

			// 上段から下段へ向け落下行います。
			spawnTiles[selected.getCol()].setMode((byte) -1);
			spawnTiles[selected.getCol()].setDirection((byte) 5);

			return;
		}

		// 落下、補充を指定するタイル
		Tile source = null;

		// Takes the neighbour the search pointed here: above with 2, then left with 4, then right
		// with 3. Its contents are swapped in and the step repeats from it, so the emptied
		// contents climb until row 0 takes the spawn tile.
		int row = selected.getRow(), col = selected.getCol();

		// 現在位置の上段に落下方向上のタイルがあるかを確認します。
		if (row > 0) {
			if (grid[row - 1][col].getDirection() == 2) {
				source = grid[row - 1][col];
			}
		}

		// 現在位置の左段に落下方向右下のタイルがあるかを確認します。
		if (source == null && col > 0) {
			if (grid[row][col - 1].getDirection() == 4) {
				source = grid[row][col - 1];
			}
		}

		// 現在位置の右段に落下方向左下のタイルがあるかを確認します。
		if (source == null && col < colCount - 1) {
			if (grid[row][col + 1].getDirection() == 3) {
				source = grid[row][col + 1];
			}
		}

		// 落下補充指定タイルが存在しない場合は操作しない。
		if (source == null)
			return;

		// 流し込み対象タイルを動的にします。
		selected.setMode((byte) 3);

		// 移動方向を入れ替えます。
		swapTiles(source, selected);

		// 上段から下段へ向け落下行います。
		source.setMode((byte) -1);
		source.setDirection((byte) 5);

		// 再度確認(一段上段へ遡る)
		propagateFall(source);
	}

	/**
	 * 落下経路が見つからない場合は、流し込み予約リストに追加します。
	 */
	private void tryFall(Tile target) {

		// 落下判定検査
		final boolean shouldFall = findFallPath(target);
		if (!shouldFall) {
			// Resets the barred cell for the next search; a successful search already resets it in
			// the row 0 case.
			setLastPosition(-1, -1);
			// 流し込み予約
			pendingTiles.add(target);
		}
	}

	/**
	 * Depth-first search up from a cleared cell through static tiles, trying up, left, right; it
	 * never moves down. On success each step marks the neighbour taken: 2 above, 4 left, 3 right.
	 * Example: from (2,1) with (1,1) not static and (2,0), (1,0), (0,0) static, it goes left then
	 * up twice, readies spawn tile 0, sets (0,0) and (1,0) to 2 and (2,0) to 4.
	 */
	private boolean findFallPath(Tile selected) {
		// The cell barred on entry is restored after a failed branch, so the next branch is tested
		// against the same cell this call came from.
		int origRow = savedRow, origCol = savedCol;

		int row = selected.getRow(), col = selected.getCol();

		// 最上段に到達した(流し込み処理可能)
		if (row == 0) {
			// 次回ステージ処理で動的なタイルとして流し込み処理が成される
			spawnTile(selected.getCol());
			setLastPosition(-1, -1);
			return true;
		}

		boolean result = false;
		// 上方向のタイルが不活性
		if (row > 0 && grid[row - 1][col].isStatic()) {
			// 試した経路を格納
			setLastPosition(row, col);

			// 落下状況を渡します。
			result = findFallPath(grid[row - 1][col]);

			if (result) {
				// 補充指定を渡します。
				grid[row - 1][col].setDirection((byte) 2);
				return result;
			}
			// 失敗時は予測値を元に戻します。
			setLastPosition(origRow, origCol);
		}

		// 左方向のタイルが不活性、かつ通過済みでない
		if (col > 0 && grid[row][col - 1].isStatic()
				&& (row != savedRow || col - 1 != savedCol)) {
			// 試した経路を格納
			setLastPosition(row, col);

			// 落下状況を渡します。
			result = findFallPath(grid[row][col - 1]);

			if (result) {
				// 補充指定を渡します。
				grid[row][col - 1].setDirection((byte) 4);
				return result;
			}
			// 失敗時は予測値を元に戻します。
			setLastPosition(origRow, origCol);
		}

		// 右方向のタイルが不活性、かつ通過済みでない
		if (col < colCount - 1 && grid[row][col + 1].isStatic()
				&& (row != savedRow || col + 1 != savedCol)) {
			// 試した経路を格納
			setLastPosition(row, col);

			// 落下状況を渡します。
			result = findFallPath(grid[row][col + 1]);

			if (result) {
				// 補充指定を渡します。
				grid[row][col + 1].setDirection((byte) 3);
				return result;
			}
			// 失敗時は予測値を元に戻します。
			setLastPosition(origRow, origCol);
		}

		return false;
	}

	public final void fallAll() {
		// Same pairing as activateMatches and activateFalling, over fallingTiles and with no
		// activity check; fallAll must run before fallSpawn.
		for (int i = 0; i < fallingTiles.size(); i++) {
			tryFall((Tile) fallingTiles.get(i));
		}
	}

	public final void fallSpawn() {
		for (int i = 0; i < fallingTiles.size(); i++) {
			propagateFall((Tile) fallingTiles.get(i));
		}
	}

	public final void clearPending() {
		// Moves tiles whose search found no path into fallingTiles, where the next fallAll retries
		// them.
		for (int i = 0; i < pendingTiles.size(); i++) {
			fallingTiles.add(pendingTiles.get(i));
		}
		pendingTiles.clear();
	}

	public final Tile tileAt(int row, int col) {
		return this.grid[row][col];
	}

	/**
	 * 指定した列に対して、補充タイルを作成します。
	 * 
	 * 補充タイルは一番上段から追加されます。
	 * 
	 * @param column
	 *            補充列
	 */
	private void spawnTile(int column) {
		// ランダムで生成色を決定
		byte type = (byte) (Math.abs(random.nextInt()) % colorCount + 1);

		// Gives the spawn tile a new type by the same 1 to colorCount formula as randomColor, with
		// mode 3 and direction 2.
		spawnTiles[column].setMode((byte) 3);
		spawnTiles[column].setDirection((byte) 2);
		spawnTiles[column].setType(type);

	}

	/***********************************************************************************************
	 * ******************************************************************************
	 * 静的メソッド >>
	 * ******************************************************************************
	 **********************************************************************************************/

	/**
	 * 2つのタイルの状態を入れ替えます。
	 */
	public static void swapTiles(Tile t1, Tile t2) {

		// オブジェクトの内部ステータスを入れ替えます。
		byte tType = t1.getType();
		byte tMode = t1.getMode();
		boolean tOut = t1.isOutlined();

		// Moves type, mode and outline only; position, direction and visibility stay with each
		// tile. Nothing changes if either tile is type 8 or not active, and callers get no signal
		// of that.
		if (tType == 8 || t2.getType() == 8) {
			return;
		}

		if (t1.isActive() && t2.isActive()) {

			t1.setType(t2.getType());
			t2.setType(tType);

			t1.setMode(t2.getMode());
			t2.setMode(tMode);

			t1.setOutlined(t2.isOutlined());
			t2.setOutlined(tOut);
		}
	}

	/*****************************************************************************
	 * ゲッター
	 *****************************************************************************/
	public final ObjectList getMatchedHorizontal() {
		// These return the live lists, so a caller's changes affect this board.
		return matchedHorizontal;
	}

	public final ObjectList getMatchedVertical() {
		return matchedVertical;
	}

	public final ObjectList getFalling() {
		return this.fallingTiles;
	}

	public final ObjectList getCleared() {
		return this.clearedTiles;
	}

	public final void resetCleared() {

		// Removes the outline from each tile that set off a neighbour clear, then empties the
		// list.
		for (int i = 0; i < clearedTiles.size(); i++) {
			((Tile) clearedTiles.get(i)).setOutlined(false);
		}
		clearedTiles.clear();
	}

	public final void clearFalling() {
		fallingTiles.clear();
	}

	public final Tile getSpawnTile(int col) {
		return spawnTiles[col];
	}

	public final int getTotalMatched() {
		// Same sum countAllMatches returns, taken from the lists as they stand; duplicates count
		// each time.
		return matchedVertical.size() + matchedHorizontal.size();
	}

	/*****************************************************************************
	 * メソッド・その他
	 *****************************************************************************/
	public final void release() {

		// 消去予約リストのクリア
		clearedTiles.clear();

		// マッチ配列の削除
		clearMatches();

		// 浮遊タイル配列のクリア
		fallingTiles.clear();
		pendingTiles.clear();

		// 面配列を削除
		this.grid = null;

		// 擬似乱数削除
		this.random = null;

		// grid and random are now null, so any later method that reads the board or draws a random
		// type throws NullPointerException.
		return;
	}

	public final void setColorCount(int colorCount) {
		// Affects only types drawn later; existing tiles keep theirs.
		this.colorCount = colorCount;
	}
}
