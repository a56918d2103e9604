package unnamed;

/**
 * Cells are indexed [column][row], 12 columns by 23 rows; 0 means empty and a positive value is a
 * block colour.
 */
public final class Board {
	
	int[][] cells = new int[12][23];
	BlockTypes pieces;
	
	public Board(BlockTypes pieces) {
		this.pieces = pieces;
	}
	
	public final void clear() {
		for (int c = 0; c < 12; c++) {
			for (int r = 0; r < 23; r++) {
				cells[c][r] = 0;
			}
		}
	}

	/**
	 * A piece occupies a 5 by 5 grid whose top-left is col,row; filled cells outside the board are
	 * silently dropped.
	 */
	public final void place(int col, int row, int type, int rot) {
		for (int c = col, dc = 0; c < col + 5; c++, dc++) {
			for (int r = row, dr = 0; r < row + 5; r++, dr++) {
				// Only place actual blocks (not empty part of grid)
				if (pieces.getCell(type, rot, dc, dr) <= 0) {
					continue;
				}
				if (c < 0 || c >= 12 || r < 0 || r >= 23) {
					continue;
				}
				cells[c][r] = BlockTypes.colorOf(type);
			}
		}
	}
	
	/**
	 * Row 0 is the top row, so any block there means the stack has reached the top.
	 */
	public final boolean isBottomFilled() {
		for (int c = 0; c < 12; c++) {
			if (cells[c][0] >= 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies each row from the one above, from startRow up to row 1; row 0 keeps its old contents.
	 */
	public final void shiftDown(int startRow) {
		for (int r = startRow; r > 0; r--) {
			for (int c = 0; c < 12; c++) {
				cells[c][r] = cells[c][r - 1];
			}
		}
	}
	
	public final int findFullRow() {
		for (int r = 0; r < 23; r++) {
			int cell;
			for (cell = 0; cell < 12; cell++) {
				if (cells[cell][r] < 1) {  // currently no value found, so this row cannot be full
					break;
				}
			}
			if (cell == 12) {
				return r;
			}
		}
		return -1;
	}
	
	public final boolean isCellEmpty(int col, int row) {
		if (cells[col][row] == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each cell is 17 pixels, e.g. column 2 is drawn at x 52 + 34 - 1 = 85.
	 */
	public static int screenX(int col) {
		return 52 + col * 17 - 1;
	}
	
	public static int screenY(int row) {
		return 120 + row * 17 - 1;
	}
	
	/**
	 * Rows above the board are allowed for empty checks, but a piece whose grid starts more than 2
	 * rows above the top is rejected.
	 */
	public final boolean canPlace(int col, int row, int type, int rot) {
		for (int c = col, dc = 0; c < col + 5; c++, dc++) {
			for (int r = row, dr = 0; r < row + 5; r++, dr++) {
				// A filled piece cell may not pass the side walls or the floor
				if ((c < 0 || c > 11 || r > 22) && pieces.getCell(type, rot, dc, dr) > 0) {
					return false;
				}				  
			    // Blank cells of piece should not be checked
				if (r >= 0 && pieces.getCell(type, rot, dc, dr) > 0 && !isCellEmpty(c, r)) {
					return false; // Filled cells collide with an old piece				   
				}
				// Hidden area above the board allows pieces to be placed partly off screen
				if (r < -2) { // Top area; beyond this is dead
					return false; // Piece is too high
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks walls and floor only, ignoring blocks already on the board.
	 */
	public final boolean fitsInBounds(int col, int row, int type, int rot) {
		for (int c = col, dc = 0; c < col + 5; c++, dc++) {
			for (int r = row, dr = 0; r < row + 5; r++, dr++) {
				// A filled piece cell may not pass the side walls or the floor
				if ((c < 0 || c > 11 || r > 22) && pieces.getCell(type, rot, dc, dr) > 0) {
					return false;
				}				  
			}
		}
		return true;
	}
	
	/**
	 * The centre column of the 5 by 5 piece grid is col + 2; returns row + 1 when no empty cell is
	 * found.
	 */
	public final int findDropRow(int col, int row) {
		// Scans the piece's centre column upward from the bottom for an empty cell
		int oc = col + 2;
		int r;
		for (r = 22; r >= row + 2; r--) {
			if (isCellEmpty(oc, r)) {
				break;
			} 
		}
		return r;
	}

}
