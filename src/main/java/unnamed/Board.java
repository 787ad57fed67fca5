package unnamed;

import java.util.Random;

/**
 * Falling-block rules for two 20x10 boards, cells[player][row 1..20][col 1..10]: -1 is empty and
 * 0..6 the colour of a block. The falling piece is kept in the own board (myRole) and moves there.
 */
public class Board
{
    /**
     * Each piece is four x,y pairs inside a square box whose side is in boxSizes; a rotation turns
     * (x, y) into (side - 1 - y, x).
     */
    private static final String shapes[] =
    {
        "01112131", "00100111", "01112110", "10200111", "00101121", "00011121", "20011121"
    };
    private static final int boxSizes[] =
    {
        4, 2, 3, 3, 3, 3, 3
    };
    public byte cells[][][] = new byte[2][21][11];
    public int myRole = 0;
    public int opponentRole = 1;
    public int mode;
    public int moveCounter;
    private int piece[][] = new int[4][2];
    private int pieceType;
    private int nextType;
    private int pieceX;
    private int pieceY;
    private int score;
    private boolean blocked;
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Empties both boards, resets the score and brings in the first piece.
     */
    public synchronized void init()
    {
        for(int p = 0; p < 2; p++)
        {
            for(int row = 1; row <= 20; row++)
            {
                for(int col = 1; col <= 10; col++)
                {
                    cells[p][row][col] = -1;
                }
            }
        }
        score = 0;
        nextType = Math.abs(random.nextInt()) % 7;
        spawnPiece();
    }

    /**
     * The next piece enters at the top; when it does not fit there the board is blocked.
     */
    public synchronized void spawnPiece()
    {
        pieceType = nextType;
        nextType = Math.abs(random.nextInt()) % 7;
        piece = shapeOf(pieceType);
        pieceX = 4;
        pieceY = 1;
        blocked = !fits(piece, pieceX, pieceY);
        if(!blocked)
        {
            place(pieceType);
        }
    }

    private int[][] shapeOf(int type)
    {
        int blocks[][] = new int[4][2];
        for(int i = 0; i < 4; i++)
        {
            blocks[i][0] = shapes[type].charAt(i * 2) - '0';
            blocks[i][1] = shapes[type].charAt(i * 2 + 1) - '0';
        }
        return blocks;
    }

    /**
     * Call with the piece lifted off the board (place(-1)).
     */
    private boolean fits(int blocks[][], int x, int y)
    {
        for(int i = 0; i < 4; i++)
        {
            int col = x + blocks[i][0];
            int row = y + blocks[i][1];
            if(col < 1 || col > 10 || row < 1 || row > 20 || cells[myRole][row][col] != -1)
            {
                return false;
            }
        }
        return true;
    }

    private void place(int value)
    {
        for(int i = 0; i < 4; i++)
        {
            cells[myRole][pieceY + piece[i][1]][pieceX + piece[i][0]] = (byte)value;
        }
    }

    public synchronized boolean canMove(int dx, int dy)
    {
        if(blocked)
        {
            return false;
        }
        place(-1);
        boolean free = fits(piece, pieceX + dx, pieceY + dy);
        place(pieceType);
        return free;
    }

    public synchronized void move(int dx, int dy)
    {
        place(-1);
        pieceX += dx;
        pieceY += dy;
        place(pieceType);
    }

    private int[][] rotated()
    {
        int blocks[][] = new int[4][2];
        for(int i = 0; i < 4; i++)
        {
            blocks[i][0] = boxSizes[pieceType] - 1 - piece[i][1];
            blocks[i][1] = piece[i][0];
        }
        return blocks;
    }

    public synchronized boolean canRotate()
    {
        if(blocked)
        {
            return false;
        }
        place(-1);
        boolean free = fits(rotated(), pieceX, pieceY);
        place(pieceType);
        return free;
    }

    public synchronized void rotate()
    {
        place(-1);
        piece = rotated();
        place(pieceType);
    }

    /**
     * Leaves the landed piece where it is and removes every full row of the own board; rows above
     * move down. Returns how many rows went, 10 points each.
     */
    public synchronized int drop()
    {
        int count = 0;
        byte board[][] = cells[myRole];
        for(int row = 20; row >= 1; )
        {
            int col = 1;
            while(col <= 10 && board[row][col] != -1)
            {
                col++;
            }
            if(col <= 10)
            {
                row--;
                continue;
            }
            for(int r = row; r > 1; r--)
            {
                System.arraycopy(board[r - 1], 1, board[r], 1, 10);
            }
            for(col = 1; col <= 10; col++)
            {
                board[1][col] = -1;
            }
            count++;
        }
        score += count * 10;
        return count;
    }

    /**
     * Asked when the piece cannot fall: the game is over when it never left the top.
     */
    public synchronized boolean isGameOver()
    {
        return blocked || pieceY == 1;
    }

    public int getScore()
    {
        return score;
    }

    public synchronized boolean[][] getPiece()
    {
        return grid(piece);
    }

    public synchronized boolean[][] getNextPiece()
    {
        return grid(shapeOf(nextType));
    }

    private boolean[][] grid(int blocks[][])
    {
        boolean cellsOn[][] = new boolean[4][4];
        for(int i = 0; i < 4; i++)
        {
            cellsOn[blocks[i][0]][blocks[i][1]] = true;
        }
        return cellsOn;
    }

    /**
     * The own board row by row, one digit a cell: '0' empty, '1'..'7' colour 0..6.
     */
    public synchronized String getCellsText()
    {
        StringBuffer text = new StringBuffer(200);
        for(int row = 1; row <= 20; row++)
        {
            for(int col = 1; col <= 10; col++)
            {
                text.append((char)('1' + cells[myRole][row][col]));
            }
        }
        return text.toString();
    }

    /**
     * Reads the text of getCellsText into the board of player 0 or 1.
     */
    public synchronized void loadCellsText(String text, int player)
    {
        for(int i = 0; i < text.length() && i < 200; i++)
        {
            cells[player][1 + i / 10][1 + i % 10] = (byte)(text.charAt(i) - '1');
        }
    }

    /**
     * Pushes the board of the 1-based seat up and fills the bottom with rows of 10 cells from
     * DuelCanvas.generateRows (0 empty, 1..7 colour). The falling piece rises when it would
     * overlap; with no room left the board is blocked.
     */
    public synchronized void pushRows(byte rows[], String seat)
    {
        int player = Integer.parseInt(seat) - 1;
        int count = rows.length / 10;
        boolean own = player == myRole && !blocked;
        if(own)
        {
            place(-1);
        }
        byte board[][] = cells[player];
        for(int row = 1; row <= 20; row++)
        {
            for(int col = 1; col <= 10; col++)
            {
                int below = row + count;
                board[row][col] = below <= 20 ? board[below][col] : (byte)(rows[(below - 21) * 10 + col - 1] - 1);
            }
        }
        if(own)
        {
            while(!fits(piece, pieceX, pieceY) && pieceY > 1)
            {
                pieceY--;
            }
            blocked = !fits(piece, pieceX, pieceY);
            if(!blocked)
            {
                place(pieceType);
            }
        }
    }
}
