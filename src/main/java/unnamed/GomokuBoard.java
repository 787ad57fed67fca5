/*
 * Holds a gomoku grid of (cols+1) by (rows+1) cells, places stones for two alternating sides and
 * tests whether a stone completed a line. play flips turn and writes a symbol. checkWin must
 * follow play on the same cell, because it reads turn to recover which symbol was just placed.
 * Empty cells hold -5.
 */
package unnamed;

public class GomokuBoard {
	private int cols;
	private int rows;
	private int moveCount = 0;
	private int lastMove = 0;
	private int[][] grid;
	private boolean active;
	/**
	 * Set by play when the target cell is occupied and cleared by the next play that places a
	 * stone; a cell outside the grid leaves it unchanged.
	 */
	private boolean blocked; // 占用
	public int myColor;
	public int otherColor;
	public int selected = 0;
	/**
	 * Starts at -1, so the first play takes the else branch, sets turn to 0 and places symbols[1];
	 * the next play places symbols[0].
	 */
	public int turn = -1;
	public int[] symbols = { -1, -1 };

	public GomokuBoard(int cols, int rows) {
		super();
		active = true;
		resize(cols, rows);
	}

	public void resize(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
		// One extra slot per dimension: valid indices run from 0 to cols and from 0 to rows
		// inclusive, which isOutside and checkWin both rely on.
		this.grid = new int[cols + 1][rows + 1];
		for (int i = 0; i <= cols; i++) {
			for (int j = 0; j <= rows; j++) {
				this.grid[i][j] = -5;
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public int[][] getGrid() {
		return grid;
	}

	private boolean isOutside(int col, int row) {
		return ((col >= cols + 1) || (col < 0) || (row >= rows + 1) || (row < 0));
	}

	public boolean isOccupied(int col, int row) {
		// Only the values 1 and 2 count as stones; -5 or any other value is treated as free.
		return (grid[col][row] == 1 || grid[col][row] == 2);
	}

	public void setCell(int col, int row, int value) {
		grid[col][row] = value;
	}

	/*
	 * 下棋
	 */
	public void play(int col, int row) {
		if (this.isOutside(col, row))
			return;
		if (this.isOccupied(col, row)) {
			blocked = true;
			return;
		}
		blocked = false;
		if (turn == 0) {
			turn = 1;
			grid[col][row] = symbols[0];
		} else {
			turn = 0;
			grid[col][row] = symbols[1];
		}
	}

	public boolean isMyTurn() {
		return (this.turn == this.myColor);
	}

	/*
	 * 检测五星连珠
	 */
	public boolean checkWin(int hCol, int hRow) {
		int match = 1;
		int col, row;
		int mark;

		col = hCol;
		row = hRow;

		// play has already flipped turn, so turn 1 means symbols[0] was just placed.
		if (turn == 1) {
			mark = symbols[0];
		} else {
			mark = symbols[1];
		}

		// check horizontal
		col = hCol;
		// Each direction pair scans up to five cells on either side, stopping at the edge or the
		// first cell that does not match; the placed cell starts the count at 1.
		for (int i = 1; i < 6; i++) {
			if (++col <= cols && grid[col][hRow] == mark) {
				match++;
			} else
				break;
		}

		col = hCol;
		for (int i = 1; i < 6; i++) {
			if (--col >= 0 && grid[col][hRow] == mark) {
				match++;
			} else
				break;
		}
		// The line must total exactly five, so a run of six gives 6 and does not win here.
		if (match == 5) {
			return true;
		}

		// check vertical
		match = 1;
		col = hCol;
		row = hRow;
		for (int i = 1; i < 6; i++) {
			if (--row >= 0 && grid[col][row] == mark) {
				match++;
			} else
				break;
		}
		row = hRow;
		for (int i = 1; i < 6; i++) {
			if (++row <= rows && grid[col][row] == mark) {
				match++;
			} else
				break;
		}
		if (match == 5) {
			return true;
		}

		// diagonal
		match = 1;
		col = hCol;
		row = hRow;
		for (int i = 1; i < 6; i++) {
			col--;
			if (--row >= 0 && col >= 0 && grid[col][row] == mark) {
				match++;
			} else
				break;
		}
		col = hCol;
		row = hRow;
		for (int i = 1; i < 6; i++) {
			col++;
			row++;
			if (row <= rows && col <= cols && grid[col][row] == mark) {
				match++;
			} else
				break;
		}

		if (match == 5) {
			return true;
		}

		// diagonal 2
		match = 1;
		col = hCol;
		row = hRow;
		for (int i = 1; i < 6; i++) {
			col++;
			if (--row >= 0 && col <= cols && grid[col][row] == mark) {
				match++;
			} else
				break;
		}
		col = hCol;
		row = hRow;
		for (int i = 1; i < 6; i++) {
			col--;
			row++;
			if (row <= rows && col >= 0 && grid[col][row] == mark) {
				match++;
			} else
				break;
		}
		if (match == 5) {
			return true;
		}

		return false;
	}
}
