package unnamed;

/**
 * Cells of the ten piece types in a 5 by 5 grid, four rotations each, indexed [type][rotation].
 * Types 0 to 6 are the four-cell pieces, 7 the quick block, 8 the bomb and 9 the burning block. A
 * cell above 0 is solid; 2 marks where the bomb or the burning block is drawn, and the bomb's
 * negative cells are the area its blast clears.
 */
public final class BlockTypes {

	// Rotation 0 of each type, one string per grid row: a digit is the cell value, '-' is -1
	private static final String[][] SHAPES = {
		{ ".....", ".....", "1111.", ".....", "....." },
		{ ".....", "..1..", ".111.", ".....", "....." },
		{ ".....", "..11.", ".11..", ".....", "....." },
		{ ".....", ".11..", "..11.", ".....", "....." },
		{ ".....", ".1...", ".111.", ".....", "....." },
		{ ".....", "...1.", ".111.", ".....", "....." },
		{ ".....", "..11.", "..11.", ".....", "....." },
		{ ".....", ".....", "..1..", ".....", "....." },
		{ ".....", ".---.", ".-2-.", ".---.", "....." },
		{ ".....", "..1..", "..2..", ".....", "....." }
	};

	// Board cell value and block image of each type; the bomb and burning block never land
	private static final int[] COLORS = { 1, 2, 4, 5, 6, 7, 8, 3, 0, 0 };

	private final int[][][][] cells = new int[10][4][5][5];

	/**
	 * Spawn tables: the column offset added to 6, and the grid's top row, which puts the piece's
	 * highest cell on board row 0.
	 */
	int[][] spawnColumnOffsets = new int[10][4];
	int[][] spawnRows = new int[10][4];

	public BlockTypes() {
		for (int t = 0; t < 10; t++) {
			for (int rot = 0; rot < 4; rot++) {
				int top = 5, left = 5, right = -1;
				for (int r = 0; r < 5; r++) {
					for (int c = 0; c < 5; c++) {
						char ch = SHAPES[t][r].charAt(c);
						// Each rotation turns the one before a quarter clockwise about cell (2,2);
						// the square and the one-cell types keep rotation 0.
						if (rot == 0 || t >= 6) {
							cells[t][rot][r][c] = ch == '.' ? 0 : (ch == '-' ? -1 : ch - '0');
						} else {
							cells[t][rot][r][c] = cells[t][rot - 1][4 - c][r];
						}
						if (cells[t][rot][r][c] > 0) {
							top = Math.min(top, r);
							left = Math.min(left, c);
							right = Math.max(right, c);
						}
					}
				}
				// Solid cells start centred on the twelve columns, a one-cell piece in column 6
				spawnColumnOffsets[t][rot] = (13 - (right - left + 1)) / 2 - left - 6;
				spawnRows[t][rot] = -top;
			}
		}
	}

	public final int getCell(int type, int rot, int col, int row) {
		return cells[type][rot][row][col];
	}

	public final int pieceAt(int type, int rot, int row, int col) {
		return cells[type][rot][row][col];
	}

	public static int colorOf(int type) {
		return COLORS[type];
	}

	public static int imageIndex(int type) {
		return colorOf(type);
	}

	public final int getSpawnColumnOffset(int type, int rot) {
		return spawnColumnOffsets[type][rot];
	}

	public final int getSpawnRow(int type, int rot) {
		return spawnRows[type][rot];
	}
}
