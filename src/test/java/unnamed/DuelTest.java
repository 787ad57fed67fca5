/*
 * Tests the falling-block game. One test plays a round against a Peer and checks the lines that
 * cross between the two players. The other tests call Board directly. Its cells are indexed
 * [board][row][col]: board 0 is the player's own, board 1 holds the opponent's copy, and rows
 * 1..20 and columns 1..10 are the ones the tests fill. field() reads private members by
 * reflection, and HallTest uses it as well.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Hall.waitFor;

import javax.microedition.lcdui.Canvas;

import main.Main;

import org.junit.Test;

public class DuelTest
{
    @Test
    public void aRoundFallsSendsRowsAcrossAndAFullBoardLoses() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("dot", 0);
        peer.enter(40, 2);
        Main m = Hall.login("dan", 0);
        Hall.sit(m, 40, 1);
        DuelCanvas game = (DuelCanvas)Hall.enter(m);
        waitFor(() -> game.state == 0);
        int timers = Hall.timers();
        game.commandAction(game.cmdStart, game);
        peer.send("start?");
        waitFor(() -> game.state == 1);
        Board board = (Board)field(game, "board");
        String start = board.getCellsText();
        // The cells text changing shows that the first piece has started to fall.
        waitFor(() -> !board.getCellsText().equals(start));
        // from score 2900 on, the next piece still falls
        java.lang.reflect.Field score = Board.class.getDeclaredField("score");
        score.setAccessible(true);
        score.setInt(board, 2900);
        // A DOWN press and release with score 2900 is expected to lift speedLevel to 30.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyReleased(game.getKeyCode(Canvas.DOWN));
        waitFor(() -> game.speedLevel == 30);
        // The score is put back once the speed is taken, and a further change in the cells text
        // shows that pieces still fall at that speed.
        score.setInt(board, 0);
        String fast = board.getCellsText();
        waitFor(() -> !board.getCellsText().equals(fast));
        // The m value becomes "0000000005". Its tenth character is expected to show up as 4 in
        // column 10, row 1 of the opponent's board.
        peer.send("2003?p=2&m=" + "0000000001".replace('1', '5'));
        waitFor(() -> board.cells[1][1][10] == 4);
        // The n value of this line is expected back as cleared[1], alongside the loss that the
        // peer reads as 2006?p=1.
        peer.send("2002?n=19");
        peer.expect("2006?p=1");
        assertTrue(Hall.timers() <= timers);
        assertEquals(3, game.state);
        assertEquals(1, game.wins[1]);
        waitFor(() -> game.lost[1] == 1 && game.cleared[1] == 19);
        game.commandAction(game.cmdExit, game);
        waitFor(() -> Main.display.getCurrent() == m.seat);
        peer.close();
    }

    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only in the runtime class itself, so a field declared in a
        // superclass makes this throw NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void piecesStopAtTheWallsAndRotateOnlyWhereTheyFit()
    {
        Board board = new Board();
        // an I piece, lying: four in its second row
        do
        {
            // init picks a piece each time, so it is repeated until the piece grid shows the lying
            // shape.
            board.init();
        }
        while(!(board.getPiece()[0][1] && board.getPiece()[3][1]));
        assertTrue(board.canRotate());
        board.rotate();
        while(board.canMove(-1, 0))
        {
            board.move(-1, 0);
        }
        // After rotating, the piece is pushed left until canMove refuses. Both tested cells in
        // column 1 are then expected to read 0.
        assertTrue(board.cells[0][1][1] == 0 && board.cells[0][4][1] == 0);
        // Against the wall the rotated piece has no room to turn back, and two steps right give it
        // room again.
        assertFalse(board.canRotate());
        board.move(1, 0);
        board.move(1, 0);
        assertTrue(board.canRotate());
    }

    @Test
    public void fullRowsClearAndTheRestMovesDown()
    {
        Board board = new Board();
        board.init();
        for(int col = 1; col <= 10; col++)
        {
            board.cells[0][20][col] = 3;
            board.cells[0][18][col] = 2;
            // Rows 18 and 20 are full, while row 19 has a -1 gap at column 4, so drop is expected
            // to clear two rows.
            board.cells[0][19][col] = (byte)(col == 4 ? -1 : 5);
        }
        assertEquals(2, board.drop());
        // Old row 19 has moved down to 20 with its gap. Row 19 now shows -1 at column 5, taken
        // from the row above the cleared ones, and two cleared rows score 20.
        assertEquals(-1, board.cells[0][20][4]);
        assertEquals(5, board.cells[0][20][5]);
        assertEquals(-1, board.cells[0][19][5]);
        assertEquals(20, board.getScore());
    }

    @Test
    public void aPieceThatCannotLeaveTheTopEndsTheGame()
    {
        Board board = new Board();
        board.init();
        board.move(0, 1);
        assertFalse(board.isGameOver());
        // Rows 3..20 are filled, so a freshly spawned piece cannot move down even one row, and
        // that alone is expected to end the game.
        for(int row = 3; row <= 20; row++)
        {
            for(int col = 1; col <= 10; col++)
            {
                board.cells[0][row][col] = 6;
            }
        }
        board.spawnPiece();
        assertFalse(board.canMove(0, 1));
        assertTrue(board.isGameOver());
    }

    @Test
    public void theBoardTextReadsBackAsTheOtherBoard()
    {
        Board board = new Board();
        board.init();
        board.cells[0][20][1] = 0;
        board.cells[0][20][10] = 6;
        board.cells[0][11][5] = 3;
        // Board 0's text is read into board 1. Every playable cell must match, including the
        // changed ones at the corners and in the middle.
        board.loadCellsText(board.getCellsText(), 1);
        for(int row = 1; row <= 20; row++)
        {
            for(int col = 1; col <= 10; col++)
            {
                assertEquals(board.cells[0][row][col], board.cells[1][row][col]);
            }
        }
    }
}
