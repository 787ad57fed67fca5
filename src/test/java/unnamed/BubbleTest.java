/*
 * Tests the bubble game in two ways. One test plays a whole round through Hall against a Peer
 * opponent. The others drive Board2's static board directly: they start from empty() or
 * Board2.reset() and then check what moveShot, removeMatches, dropFloating and pushRow leave in
 * cells, remaining and levelIndicator. Board2 keeps its state in statics, so each unit test must
 * reset it first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Hall.waitFor;

import javax.microedition.lcdui.Canvas;

import main.Main;

import org.junit.Test;

public class BubbleTest
{
    @Test
    public void aShotFliesAndClearsFillTheOtherGaugeUntilPushedRowsLose() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("bo", 2);
        peer.enter(45, 2);
        Main m = Hall.login("bea", 2);
        Hall.sit(m, 45, 1);
        GameScreen game = (GameScreen)Hall.enter(m);
        waitFor(() -> game.status == 0);
        // Counts live Timer threads before the round starts, so the check after the loss can show
        // that ending the round left no extra timers running.
        int timers = Hall.timers();
        // A round needs both sides: the local start command and the peer's start line come before
        // status reads 1.
        game.commandAction(game.startCommand, game);
        peer.send("start?");
        waitFor(() -> game.status == 1);
        // FIRE is pressed on every poll until remaining changes, which shows that a shot has gone
        // off.
        int bubbles = Board2.remaining;
        // FIRE counts once the first paint has readied the launcher
        waitFor(() -> {
            game.keyPressed(game.getKeyCode(Canvas.FIRE));
            return Board2.remaining != bubbles;
        });
        int lowest = Board2.levelIndicator;
        // One opponent line is expected to set opponentLevel to its l value and raise the local
        // levelIndicator by exactly one.
        peer.send("2002?n=12&l=5");
        waitFor(() -> game.opponentLevel == 5 && Board2.levelIndicator == lowest + 1);
        // With six more pushes the board is expected to overflow: the peer then reads a 2006?p=1
        // line and wins[1] counts one.
        for(int i = 0; i < 6; i++)
        {
            peer.send("2002?n=12&l=5");
        }
        peer.expect("2006?p=1");
        assertTrue(Hall.timers() <= timers);
        assertEquals(1, game.wins[1]);
        game.commandAction(game.exitCommand, game);
        waitFor(() -> Main.display.getCurrent() == m.seat);
        peer.close();
    }

    /**
     * An empty board whose odd rows are shifted, as after reset.
     */
    static void empty()
    {
        // Ten rows of six cells. Index 11 is column 5 of row 1, and 23 is column 5 of row 3, so
        // every odd row loses its last cell to -1. That makes the odd rows the shifted ones.
        Board2.reset();
        for(int i = 0; i < 60; i++)
        {
            Board2.cells[i] = i % 12 == 11 ? -1 : 0;
        }
    }

    @Test
    public void threeOfAColourJoinedOnShiftedRowsPopAndWhatHangsFromThemFalls()
    {
        empty();
        Board2.cells[2] = 3;
        Board2.cells[3] = 3;
        Board2.cells[6 + 1] = 5;
        Board2.nextColor = 3;
        Board2.prepareNext();
        Board2.aimAngle = 21;
        // moveShot is called until it returns 0, which these tests treat as the shot having stuck
        // to the board.
        while(Board2.moveShot() != 0)
        {
        }
        // stuck in the shifted row 1, touching columns 2 and 3 of row 0 and, beside it, 1 of row 1
        assertEquals(3, Board2.cells[6 + 2]);
        assertEquals(3, Board2.removeMatches());
        // The popped cell reads 0x13 and the dropped colour-5 cell reads 0x15. Each is its colour
        // plus 0x10, which is not 0, and remaining still falls to zero.
        assertEquals(0x13, Board2.cells[2]);
        assertEquals(1, Board2.dropFloating());
        assertEquals(0x15, Board2.cells[6 + 1]);
        assertEquals(0, Board2.remaining);
    }

    @Test
    public void twoOfAColourStay()
    {
        empty();
        // Cells 2 and 4 are not side by side, so the landing shot joins a group of at most two.
        // Nothing pops, and the two bubbles plus the shot leave remaining at 3.
        Board2.cells[2] = 3;
        Board2.cells[4] = 3;
        Board2.nextColor = 3;
        Board2.prepareNext();
        Board2.aimAngle = 21;
        while(Board2.moveShot() != 0)
        {
        }
        assertEquals(0, Board2.removeMatches());
        assertEquals(0, Board2.dropFloating());
        assertEquals(3, Board2.remaining);
    }

    @Test
    public void aShotBouncesOffTheSideWall()
    {
        empty();
        Board2.prepareNext();
        Board2.aimAngle = 0;
        int result;
        do
        {
            // A result of 2 means the shot is still flying. The first result other than that must
            // be 1, the wall hit, after which shotX grows, so the shot is now moving the other
            // way.
            result = Board2.moveShot();
        }
        while(result == 2);
        assertEquals(1, result);
        int x = Board2.shotX;
        Board2.moveShot();
        assertTrue(Board2.shotX > x);
    }

    @Test
    public void aPushedRowComesInShiftedOppositeAndMovesTheRestDown()
    {
        Board2.reset();
        int bubbles = Board2.remaining;
        int top = Board2.cells[0];
        // Row 0's last cell, index 5, is -1 only when row 0 is shifted.
        boolean shifted = Board2.cells[5] == -1;
        Board2.pushRow(0);
        assertEquals(top, Board2.cells[6]);
        assertEquals(!shifted, Board2.cells[5] == -1);
        // The new top row is shifted the opposite way. If the old top was shifted, the new row is
        // full and adds 6 bubbles; otherwise it adds 5.
        assertEquals(bubbles + (shifted ? 6 : 5), Board2.remaining);
        assertEquals(4, Board2.levelIndicator);
    }
}
