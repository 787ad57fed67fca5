/*
 * End-to-end tests of the hall screens: login checks, grid keys, sitting and standing, chat,
 * player info, invites, watching full tables and leaving games. All of them share the single
 * MIDlet that Hall.start launches, so each test logs in again through the form. Statics such as
 * SeatCanvas.cursor and page are set by hand before the keys that read them. The last two tests
 * check GomokuBoard and QueryString on their own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Hall.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import main.Main;

import org.junit.Test;

public class HallTest
{
    @Test
    public void loginRefusesEmptyAndSpecialNamesAndRemembersTheChoice() throws Exception
    {
        Main m = Hall.start();
        // The empty name and names holding ', ~ or & must each end on an Alert; ' and & are the
        // separators seen in the server lines and queries below.
        String[] refused = {"", "a'b", "a~b", "a&b"};
        for(int i = 0; i < refused.length; i++)
        {
            m.goBack();
            waitFor(() -> Main.display.getCurrent() == m.login);
            m.nameField.setString(refused[i]);
            m.passField.setString("pw");
            m.commandAction(m.loginCommand, m.login);
            waitFor(() -> Main.display.getCurrent() instanceof Alert);
        }
        Hall.login("ann", 2);
        // A successful login stores the name, the password and the chosen game index.
        assertEquals("ann", RecordStorage.loadAll()[0]);
        assertEquals("pw", RecordStorage.loadAll()[1]);
        assertEquals("2", RecordStorage.loadGameIndex());
    }

    @Test
    public void gridKeysMoveAndPageAndFireOpensATableWhoseSeatsShowTheirPlayers() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("pam", 0);
        // The peer sits at table 5, seat 2, before gil logs in, so the seat shows a player later.
        peer.send("sitDown?r=&t=5&p=2");
        Main m = Hall.login("gil", 0);
        SeatCanvas.cursor = 1;
        SeatCanvas.page = 1;
        Hall.press(m.seat, Canvas.RIGHT);
        // RIGHT then two LEFTs end back at 1, so LEFT on the first cell does not wrap.
        Hall.press(m.seat, Canvas.LEFT);
        Hall.press(m.seat, Canvas.LEFT);
        assertEquals(1, SeatCanvas.cursor);
        for(int i = 0; i < SeatCanvas.perCol; i++)
        {
            Hall.press(m.seat, Canvas.DOWN);
        }
        // perCol DOWN presses move the cursor perCol rows of perRow cells on, which is expected to
        // land on the first cell of page 2.
        assertEquals(1 + SeatCanvas.perCol * SeatCanvas.perRow, SeatCanvas.cursor);
        assertEquals(2, SeatCanvas.page);
        SeatCanvas.cursor = 50;
        Hall.press(m.seat, Canvas.RIGHT);
        assertEquals(50, SeatCanvas.cursor);
        // the last cell of the first row, chosen from a page below it
        SeatCanvas.page = 3;
        m.seat.selectSeat(SeatCanvas.perRow, 1);
        // selectSeat moves the page to the one that holds the chosen table.
        assertEquals(1, SeatCanvas.page);
        SeatCanvas.cursor = 5;
        Hall.press(m.seat, Canvas.FIRE);
        // FIRE on table 5 switches the grid into choosing a seat at that table, where LEFT and
        // RIGHT move TableMap.cursorSeat.
        assertTrue(SeatCanvas.seated);
        Hall.press(m.seat, Canvas.RIGHT);
        assertEquals(2, TableMap.cursorSeat);
        // The peer's sit reaches the table map asynchronously, so the test waits before reading
        // seat 2.
        waitFor(() -> GameData.tableMap.getRow(5, 2) != null);
        assertEquals("pam", GameData.tableMap.getRow(SeatCanvas.cursor, TableMap.cursorSeat)[0]);
        Hall.press(m.seat, Canvas.LEFT);
        // A free seat reads as a row whose only entry is "".
        assertEquals("", GameData.tableMap.getRow(SeatCanvas.cursor, TableMap.cursorSeat)[0]);
        Hall.press(m.seat, Canvas.FIRE);
        // FIRE on the free seat adds no one to m.players.
        assertEquals(0, m.players.size());
        peer.close();
    }

    @Test
    public void aGameEnteredWithTheOtherSeatFreeDrawsItsWholePanel() throws Exception
    {
        Main m = Hall.login("ida", 1);
        Hall.sit(m, 11, 1);
        GomokuScreen game = (GomokuScreen)Hall.enter(m);
        waitFor(() -> game.phase == 0);
        Hall.paint(m, game);
        assertTrue(game.painted);
        game.commandAction(game.exitCommand, game);
        waitFor(() -> Main.display.getCurrent() == m.seat);
    }

    @Test
    public void sittingAndStandingShowToOthersAndStarReturnsToTheTable() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("pat", 0);
        Main m = Hall.login("sam", 0);
        Hall.sit(m, 7, 2);
        assertEquals(2, GameData.status);
        // Other players get a 1003 line with table 7 now holding sam.
        peer.expect("1003'1''''''2''''''3''''''4''''''5''''''6''''''7'1''sam''5'");
        // The table sat at is saved under Main.recordName.
        assertEquals("7", RecordStorage.loadString(Main.recordName));
        m.seat.stopSitting();
        SeatCanvas.cursor = 20;
        // The * key brings the cursor back to the saved table 7 and to seat 2, the seat chosen
        // there.
        m.seat.keyPressed('*');
        assertEquals(7, SeatCanvas.cursor);
        assertEquals(2, TableMap.cursorSeat);
        m.commandAction(m.standCommand, m.seat);
        waitFor(() -> GameData.status == 0);
        // After standing, the 1003 line shows table 7 empty again.
        peer.expect("1003'1''''''2''''''3''''''4''''''5''''''6''''''7''''''");
        peer.close();
    }

    @Test
    public void fiveChessIsEnteredPlayedAndLeftAfterAsking() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("pia", 1);
        peer.enter(9, 2);
        Main m = Hall.login("fay", 1);
        Hall.sit(m, 9, 1);
        GomokuScreen game = (GomokuScreen)Hall.enter(m);
        waitFor(() -> game.phase == 0);
        int timers = Hall.timers();
        game.commandAction(game.startCommand, game);
        peer.send("start?");
        waitFor(() -> game.phase == 1);
        // FIRE places the first stone at 7,7, the middle of a 15-by-15 board, and the move goes
        // out as a 2014 line.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        peer.expect("2014?x=7&y=7&");
        game.commandAction(game.giveUpCommand, game);
        peer.expect("2018?p=1");
        assertTrue(Hall.timers() <= timers);
        peer.send("chat?to=fay&m=gg");
        // The chat line waits in pendingMessages as "name: text".
        waitFor(() -> GameData.pendingMessages.contains("pia: gg"));
        assertEquals(3, game.phase);
        assertEquals("自动认输！", game.statusText);
        assertEquals(1, game.wins[1]);
        game.commandAction(game.startCommand, game);
        peer.send("start?");
        waitFor(() -> game.phase == 1);
        game.commandAction(game.exitCommand, game);
        // Exiting in the middle of a round asks first. Answering yes gives up again, which is the
        // second 2018?p=1, and then returns to the seat grid.
        waitFor(() -> Main.display.getCurrent() == m.dialog);
        m.commandAction(m.yesCommand, m.dialog);
        peer.expect("2018?p=1");
        waitFor(() -> Main.display.getCurrent() == m.seat);
        peer.close();
    }

    @Test
    public void chatRaisesTheIconShowsInPanelAndChatAndInfoAndInviteSendsTheTable() throws Exception
    {
        Hall.Peer peer = new Hall.Peer("cyd", 1);
        Main m = Hall.login("cid", 1);
        peer.send("chat?to=cid&m=hi +02");
        waitFor(() -> GameData.pendingMessages.contains("cyd: hi +02"));
        m.toggleMenu();
        Image screen = Image.createImage(m.seat.getWidth(), m.seat.getHeight());
        m.seat.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 20, 20, 1, 1);
        // With a message pending, opening the menu paints the pixel at 20,20 white.
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        m.toggleMenu();
        assertTrue(GameData.pendingMessages.isEmpty());
        m.commandAction(m.chatCommand, m.seat);
        waitFor(() -> Main.display.getCurrent() == m.story);
        assertTrue(StoryCanvas.text.indexOf("cyd: hi +02") != -1);
        // The "+02" in the chat text refers to the symbol at index 2 of symbolTable.
        assertEquals(2, m.symbolTable.indexOf("02"));

        m.chatMode = false;
        m.selectSeatByName("cyd");
        m.confirmSelection();
        waitFor(() -> Main.display.getCurrent() instanceof Form);
        Form info = (Form)Main.display.getCurrent();
        // The info form's items 1 to 3 hold the chosen player's name, score and level, each as one
        // line.
        assertEquals("昵称: cyd\n", ((StringItem)info.get(1)).getText());
        assertEquals("积分: 100\n", ((StringItem)info.get(2)).getText());
        assertEquals("等级: 1\n", ((StringItem)info.get(3)).getText());
        SeatCanvas.cursor = 12;
        m.commandAction(m.inviteCommand, m.seat);
        // The invite carries the table under the cursor, here 12.
        peer.expect("1008?f=cid&m=12");
        peer.close();
    }

    @Test
    public void aFullTableIsWatchedWithTheWinnerNamed() throws Exception
    {
        Hall.Peer first = new Hall.Peer("wil", 1);
        Hall.Peer second = new Hall.Peer("wyn", 1);
        first.enter(30, 1);
        second.enter(30, 2);
        first.send("start?");
        second.send("start?");
        // 1006 is the line that shows the round began. The second player wins it, and the first
        // sees that result, before the watcher arrives.
        second.expect("1006");
        // a round won before the watcher comes
        second.send("2006?p=2");
        first.expect("2006?p=2");
        first.send("start?");
        second.send("start?");
        second.expect("1006");
        Main m = Hall.login("wes", 1);
        Hall.sit(m, 30, 1);
        // Sitting at a table where both players are already seated gives status 6 and goes
        // straight to the game screen to watch.
        assertEquals(6, GameData.status);
        waitFor(() -> Main.display.getCurrent() == GameLoader.getCurrent());
        GomokuScreen game = (GomokuScreen)GameLoader.getCurrent();
        waitFor(() -> game.phase == 1);
        first.send("2014?x=3&y=4&");
        waitFor(() -> game.lastX == 3 && game.lastY == 4);
        // gamesPlayed counts the round won before the watcher came, matching the sum of wins.
        assertEquals(game.wins[0] + game.wins[1], game.gamesPlayed);
        second.send("2006?p=2");
        waitFor(() -> game.phase == 3);
        assertTrue(game.winners[1]);
        assertFalse(game.winners[0]);
        first.close();
        second.close();
        // Once both players leave, table 30's record drops from the map, yet the screen must still
        // paint fully.
        waitFor(() -> GameData.tableMap.get("30") == null);
        Hall.paint(m, game);
        assertTrue(game.painted);
        game.commandAction(game.exitCommand, game);
        waitFor(() -> Main.display.getCurrent() == m.seat);
    }

    @Test
    public void aWatchedTableStillDrawsItsPanelOnceBothPlayersHaveLeft() throws Exception
    {
        // each game's round state, full-redraw flag and exit command
        String[][] names = {{"state", "backgroundDrawn", "cmdExit"}, {"phase", "painted", "exitCommand"},
                {"status", "fullyPainted", "exitCommand"}};
        for(int i = 0; i < 3; i++)
        {
            String[] name = names[i];
            Hall.Peer first = new Hall.Peer("vic" + i, i);
            Hall.Peer second = new Hall.Peer("val" + i, i);
            first.enter(33, 1);
            second.enter(33, 2);
            Main m = Hall.login("vera", i);
            Hall.sit(m, 33, 1);
            waitFor(() -> Main.display.getCurrent() == GameLoader.getCurrent());
            BaseCanvas game = GameLoader.getCurrent();
            // equals(0) compares against a boxed Integer, so the round-state field read here must
            // be an int holding 0.
            waitFor(() -> DuelTest.field(game, name[0]).equals(0));
            first.close();
            second.close();
            waitFor(() -> GameData.tableMap.get("33") == null);
            Hall.paint(m, game);
            assertEquals(Boolean.TRUE, DuelTest.field(game, name[1]));
            game.commandAction((Command)DuelTest.field(game, name[2]), game);
            waitFor(() -> Main.display.getCurrent() == m.seat);
        }
    }

    @Test
    public void aMoveJustOffTheFiveChessBoardIsIgnored()
    {
        GomokuBoard board = new GomokuBoard(15, 15);
        // Column 16 lies beyond the board's 15 columns, and turn staying -1 shows the move was not
        // taken.
        board.play(16, 0);
        assertEquals(-1, board.turn);
    }

    /**
     * The timeout stops the test if parseRecords never returns.
     */
    @Test(timeout = 5000)
    public void recordsEndWhereAFieldIsMissing()
    {
        // The second n starts a record with no v, so only the first record is returned.
        assertEquals(1, new QueryString("n=a&v=1&n=b").parseRecords(new String[] {"n", "v"}).size());
    }
}
