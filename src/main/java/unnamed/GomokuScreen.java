/*
 * Runs one table of a two-seat game on a 15x15 grid. It turns key presses into cursor moves and
 * placed stones, and turns numbered server messages into board updates, dialogs and round results.
 * Outgoing actions go through sendRequest, which wraps an action code in a CallbackTask started on
 * a fresh thread; onResult then dispatches that code to gameData, while a Timer feeds the same
 * method a one-second clock tick for the move countdown. Painting is layered and partly
 * incremental: painted=false asks for a full redraw, boardChanged asks only for the score strip
 * and stone icons. paintLock keeps resetBoard from changing seats mid-paint. attach must run
 * before any paint or server message, since both read gameData and app.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Board screen for a 15x15 game between two seats. Seat indexes are 0 and 1, and the server's seat
 * numbers are 1-based. board.myColor is the local seat index and board.otherColor is the other one;
 * resetBoard keeps them opposite.
 */
public class GomokuScreen extends BaseCanvas implements Runnable, IndexCallback, CommandListener, ResultListener {

    /**
     * Set only by attach. It supplies the table id, the player records and the outgoing message
     * channel, so it is null until then.
     */
    private GameData gameData;

    /**
     * Set by startObserving and cleared by onStop. While true, keyPressed places no stones, the
     * cursor and countdown are not drawn, canStart is false and isNotPlaying is true.
     */
    public boolean observing = false;
    /**
     * paint sets this to true only after it reaches its end. An exception inside paint is
     * swallowed before that point, so the next paint tries a full redraw again.
     */
    public boolean painted = false;

    /**
     * Drives key repeat only on devices where hasRepeatEvents is false; keyPressed and keyReleased
     * feed it game actions.
     */
    private KeyRepeater keyRepeat = new KeyRepeater(this);

    /**
     * Indexed by seat 0/1. finishWin and finishLoss set exactly one entry, and finishDraw clears
     * both. The result panel reads it to choose between a win message and a draw message.
     */
    public boolean[] winners = {false, false};

    /*
     * phase: -1未开始, -2等待对方开始, 0空闲, 1对局中, 3结束
     */

    public int[] wins = {0, 0};

    /**
     * Rounds finished since this screen started counting. The score strip derives draws as this
     * minus both win counts.
     */
    public int gamesPlayed = 0;

    public Main app;

    public int[] colors = {255, 255, 200};

    // selector rect position on the board
    public int cursorX = 7;
    /**
     * Cursor cell, clamped by keyPressed to 0..14 on each axis, so it always lies on the board.
     */
    public int cursorY = 7;

    private boolean loaded = false;

    /**
     * Held by paint and resetBoard, so seat indexes and board size cannot change while a frame is
     * being drawn.
     */
    public Object paintLock = new Object();
    /**
     * Held while a scheduled request is dispatched, so requests started on separate threads reach
     * gameData one at a time.
     */
    public Object msgLock = new Object();

    /**
     * Created in the constructor. It fires a MODE_CLOCK callback every second, starting one second
     * after construction.
     */
    public Timer timer = null;

    /**
     * Values used are -1, -2, 0, 1 and 3 (see the note above). applyServerState copies a server
     * code in unchanged, so whatever integer the server sends can land here.
     */
    public int phase = -1;

    // board size
    private int squareX = 15;
    private int squareY = 15;

    /**
     * Holds the grid, seat indexes, symbols and turn. paint holds its monitor while it reads the
     * grid.
     */
    private GomokuBoard board = new GomokuBoard(squareX, squareY);

    // 是否播放音乐
    public static boolean musicEnabled = true;
    // 是否播放音效
    public static boolean soundEnabled = true;

    // 棋回合时长
    public int countdown = -1;
    // 命令
    public Command exitCommand;
    public Command aboutCommand;
    public Command startCommand;

    public Command regretCommand;
    public Command giveUpCommand;
    public Command drawCommand;

    public Command playerInfoCommand;
    public Command chatCommand;

    /**
     * Shown in the result panel when a seat has won and the status is not 6. finishWin and
     * finishLoss set it.
     */
    public String statusText = "";

    // 是否准备好接收消息
    public boolean peerReady = false;

    // 是否重绘
    public boolean boardChanged = false;
    /**
     * True while a regret or draw request waits for an answer. The clock tick does not count down
     * meanwhile, and the 2017 and 2019 replies clear it.
     */
    public boolean awaitingReply = false;

    // 最后落子位置
    public int lastX = -1;
    /**
     * Cell of the latest stone. drawCell marks it with a small cross; -1 on either axis matches no
     * cell, so no mark is drawn.
     */
    public int lastY = -1;

    // sprite positions
    public int nameX1 = 109;
    public int nameY1 = 9;
    public int nameX2 = 109;
    public int nameY2 = 90;
    public int boardOffsetX = 1;
    public int boardOffsetY = 5;
    /**
     * A cell's top-left pixel is cellSize*index plus the offset, so the starting cursor cell (7,7)
     * is drawn at (50,54).
     */
    public int cellSize = 7;
    /**
     * Score digits are right-aligned to this x. For "12" with digitWidth 6, '1' is drawn at
     * 28-12=16 and '2' at 28-6=22.
     */
    public int score1X = 28;
    public int score1Y = 114;
    public int score2X = 57;
    public int score2Y = 114;
    public int movesX = 86;
    public int movesY = 114;
    public int digitWidth = 6;
    public int icon1X = 114;
    public int icon1Y = 32;
    public int icon2X = 114;
    public int icon2Y = 76;
    /**
     * Right edge of the countdown digits. A value of 60 puts '6' at 113-12=101 and '0' at 107.
     */
    public int timerX = 113;
    public int timerY = 113;
    public int timerDigitWidth = 6;
    public int info1X = 36;
    public int info2X = 82;

    public void setMode(int mode) {
        board.selected = mode;
    }

    /**
     * Only phases -1, -2, 0 and 3 accept a new code; during play (1) the server state is ignored.
     * A non-numeric code throws NumberFormatException to the caller.
     */
    public void applyServerState(String code) {
        if (phase == -1 || phase == -2 || phase == 3 || phase == 0) {
            phase = Integer.parseInt(code);
            this.painted = false;
        }
    }

    /**
     * Moves to idle only from waiting (-1, -2) or finished (3); idle and playing are left
     * unchanged.
     */
    public void reset() {
        if (phase == -1 || phase == -2 || phase == 3) {
            this.phase = 0;
            this.painted = false;
            this.repaint();
        }
    }

    /**
     * Draws in layers: background and name plates on a full redraw, then the score strip, every
     * cell, the cursor and countdown, one overlay per phase, a message indicator and finally the
     * app overlay.
     */
    public void paint(Graphics g) {
        // isInactive() is true while disconnected or while peerReady is false, so nothing is drawn
        // in those states.
        if (!this.app.isForeground() || isInactive()) {
            return;
        }

        synchronized (paintLock) {
            try {
                // A full redraw repaints the whole background and the name plates. Setting painted
                // to false (see requestRedraw) is how callers request one.
                if (!painted) {
                    // Sprite 1000 at frame -1 fills the whole background. Later it is redrawn
                    // under clips to wipe only the score strip and the timer area.
                    ImageCache.drawSprite(g, 1000, -1, 0, 0, Graphics.LEFT | Graphics.TOP);
                    String[] people1Info;
                    String[] people2Info;
                    // Seat rows are fetched by the 1-based seat number. A non-numeric game id
                    // throws here, the catch swallows it and the frame ends undrawn.
                    people1Info = GameData.tableMap
                            .getRow(Integer.parseInt(gameData.gameId), 1);
                    people2Info = GameData.tableMap
                            .getRow(Integer.parseInt(gameData.gameId), 2);
                    if (people1Info != null) {
                        String[] colorInfo = (String[]) gameData.playerInfo.get(people1Info[0]);
                        if (colorInfo != null) {
                            // The frame of sprite 11 is field [11] of the player record plus one.
                            // Frame 1 is used when the seat has no player record, and nothing is
                            // drawn for an empty seat.
                            ImageCache.drawSprite(g, 11, Integer.parseInt(colorInfo[11]) + 1, this.nameX1, this.nameY1, Graphics.LEFT | Graphics.TOP);
                        }
                        else {
                            ImageCache.drawSprite(g, 11, 1, this.nameX1, this.nameY1, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (people2Info != null) {
                        String[] colorInfo = (String[]) gameData.playerInfo.get(people2Info[0]);
                        if (colorInfo != null) {
                            ImageCache.drawSprite(g, 11, Integer.parseInt(colorInfo[11]) + 1, this.nameX2, this.nameY2, Graphics.LEFT | Graphics.TOP);
                        }
                        else {
                            ImageCache.drawSprite(g, 11, 1, this.nameX2, this.nameY2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                if (boardChanged || !painted) {

                    // The clip covers the score strip, so the background blit only erases the old
                    // digits before new ones are drawn.
                    g.setClip(15, 111, 72, 13);
                    ImageCache.drawSprite(g, 1000, -1, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    // Scores follow the local seat: own wins at score1X, the other seat's at
                    // score2X and draws at movesX.
                    String myWins = Integer.toString(wins[board.myColor]);
                    String otherWins = Integer.toString(wins[board.otherColor]);
                    // Example: 5 games with 2 and 1 wins gives "2" draws.
                    String draws = Integer.toString(gamesPlayed - wins[board.myColor] - wins[board.otherColor]);
                    if (myWins != null && !myWins.equals("")) {
                        for (int i = 0; i < myWins.length(); i++) {
                            // Each digit selects frame digit+1 of sprite 819, so '0' is frame 1
                            // and '9' is frame 10.
                            ImageCache.drawSprite(g, 819, myWins.charAt(i) - '0' + 1, this.score1X - (myWins.length() - i) * this.digitWidth, this.score1Y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (otherWins != null && !otherWins.equals("")) {
                        for (int i = 0; i < otherWins.length(); i++) {
                            ImageCache.drawSprite(g, 819, otherWins.charAt(i) - '0' + 1, this.score2X - (otherWins.length() - i) * this.digitWidth, this.score2Y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (draws != null && !draws.equals("")) {
                        for (int i = 0; i < draws.length(); i++) {
                            ImageCache.drawSprite(g, 819, draws.charAt(i) - '0' + 1, this.movesX - (draws.length() - i) * this.digitWidth, this.movesY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // The first icon slot always shows the local seat's stone: sprite 1001 when
                    // its symbol is 1, otherwise 1002, matching drawCell.
                    if (board.symbols[board.myColor] == 1) {
                        ImageCache.drawSprite(g, 1001, -1, this.icon1X, this.icon1Y, Graphics.LEFT | Graphics.TOP);
                        ImageCache.drawSprite(g, 1002, -1, this.icon2X, this.icon2Y, Graphics.LEFT | Graphics.TOP);

                    }
                    else {
                        ImageCache.drawSprite(g, 1002, -1, this.icon1X, this.icon1Y, Graphics.LEFT | Graphics.TOP);
                        ImageCache.drawSprite(g, 1001, -1, this.icon2X, this.icon2Y, Graphics.LEFT | Graphics.TOP);

                    }
                    boardChanged = false;
                }
                synchronized (board) {
                    for (int y = 0; y < squareY; y++) {
                        for (int x = 0; x < squareX; x++) {
                            // The grid is indexed [x][y], column first.
                            drawCell(g, x, y, board.getGrid()[x][y]);
                        }
                    }
                    // select square
                    if (board.isMyTurn()) {
                        // The cursor and countdown appear only on the local turn during play, not
                        // while observing and not in status 6.
                        if (phase == 1 && !observing && GameData.status != 6) {
                            drawSelectRect(
                                    cursorX * cellSize + boardOffsetX,
                                    cursorY * cellSize + boardOffsetY,
                                    cellSize, cellSize, 0, g);
                            // countdown
                            g.setClip(92, 112, 28, 10);
                            // The clip covers the timer area, so only the old countdown digits are
                            // wiped.
                            ImageCache.drawSprite(g, 1000, -1, 0, 0, Graphics.LEFT | Graphics.TOP);
                            g.setClip(0, 0, this.getWidth(), this.getHeight());
                            // Drawn even when countdown is -1, since this branch depends only on
                            // turn and phase.
                            String seconds = Integer.toString(countdown);
                            if (seconds != null && !seconds.equals("")) {
                                for (int i = 0; i < seconds.length(); i++) {
                                    ImageCache.drawSprite(g, 819, seconds.charAt(i) - '0' + 1, this.timerX - (seconds.length() - i) * this.timerDigitWidth, this.timerY, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                }
                // Phase -1 shows a wait label and phase 3 the result panel; phase -2 and idle (0)
                // are drawn below. Phase 1 adds nothing here.
                if (phase != 0) {
                    if (phase != 3) {
                        if (phase == -1) {
                            BaseCanvas.drawLabel(g, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);
                        }
                    }
                    else {

                        BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
                        String[] people1Info;
                        String[] people2Info;
                        // The result panel puts the local seat first, so seats are looked up as
                        // index+1.
                        people1Info = GameData.tableMap.getRow(Integer.parseInt(gameData.gameId), board.myColor + 1);
                        people2Info = GameData.tableMap.getRow(Integer.parseInt(gameData.gameId), board.otherColor + 1);
                        // Only the local entry true means the local seat won. Otherwise one true
                        // entry means the other seat won, and none means a draw.
                        if (winners[board.myColor] && !winners[board.otherColor]) {
                            if (GameData.status == 6) {
                                // In status 6 the winner's name comes straight from the seat row,
                                // with a fixed placeholder when the seat row is missing.
                                String infoStr = (people1Info == null ? "未知" : people1Info[0]) + " 赢了！";
                                // The line sits 16 pixels into a panel centred vertically. On a
                                // 128-pixel-high screen y is (128-55)/2+16 = 52.
                                g.drawString(infoStr, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }
                            else {
                                g.drawString(statusText, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        else if (winners[board.myColor] || winners[board.otherColor]) {
                            if (GameData.status == 6) {
                                String infoStr = (people2Info == null ? "未知" : people2Info[0]) + " 赢了！";
                                g.drawString(infoStr, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }
                            else {
                                g.drawString(statusText, Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        else {
                            if (GameData.status == 6) {
                                g.drawString("双方和棋！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }
                            else {
                                g.drawString("双方和棋！", Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                            }

                        }
                    }
                }
                if (phase == -2) {
                    BaseCanvas.drawLabel(g, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);
                }
                if (phase == 0) {
                    BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
                    String[] people1Info = null;
                    String[] people2Info = null;

                    // The round marker appears only once some win has been recorded. It sits above
                    // the local column when the local seat won the last round, otherwise above the
                    // other. With a 128-wide screen x is 38 or 84.
                    if (wins[board.myColor] + wins[board.otherColor] != 0) {
                        if (winners[board.myColor]) {
                            drawSelectRect(Main.screenWidth / 4 + 6, 13, 6, 6, 0, g);
                        }
                        else {
                            drawSelectRect(Main.screenWidth * 3 / 4 - 12, 13, 6, 6, 0, g);

                        }
                    }
                    // Element 0 of a seat row is the key into playerInfo, and the player row then
                    // replaces it. Its [0] name, [6] level and [2] score are shown, and [7] equal
                    // to "5" turns that column grey.
                    if (GameData.tableMap != null) {
                        // Unlike the name plates, these columns follow the local seat: the left
                        // column is always the local player.
                        people1Info = GameData.tableMap.getRow(Integer.parseInt(gameData.gameId), board.myColor + 1);
                        people2Info = GameData.tableMap.getRow(Integer.parseInt(gameData.gameId), board.otherColor + 1);

                        // 获取玩家信息
                        people1Info = people1Info == null ? null : (String[]) GameData.playerInfo.get(people1Info[0]);
                        people2Info = people2Info == null ? null : (String[]) GameData.playerInfo.get(people2Info[0]);
                    }
                    g.setColor(0, 0, 0);
                    // Colour is reset to black before each column, so the grey from one column
                    // never carries into the other.
                    if (people1Info != null && people1Info[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }

                    g.drawString(people1Info == null ? "未知" : people1Info[0], this.info1X, 23, Graphics.TOP | Graphics.HCENTER);
                    g.drawString((people1Info == null ? "0" : people1Info[6]) + "级", this.info1X, 34, Graphics.TOP | Graphics.HCENTER);
                    g.drawString((people1Info == null ? "0" : people1Info[2]) + "分", this.info1X, 45, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("胜:" + wins[board.myColor], this.info1X, 56, Graphics.TOP | Graphics.HCENTER);

                    g.setColor(0, 0, 0);
                    if (people2Info != null && people2Info[7].equals("5")) {
                        g.setColor(128, 128, 128);
                    }

                    g.drawString(people2Info == null ? "未知" : people2Info[0], this.info2X, 23, Graphics.TOP | Graphics.HCENTER);
                    g.drawString((people2Info == null ? "0" : people2Info[6]) + "级", this.info2X, 34, Graphics.TOP | Graphics.HCENTER);
                    g.drawString((people2Info == null ? "0" : people2Info[2]) + "分", this.info2X, 45, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("胜:" + wins[board.otherColor], this.info2X, 56, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("*按开始键开始", Main.screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
                }

                // Sprite 210 in the bottom-left corner signals that messages are waiting.
                if (GameData.pendingMessages.size() > 0) {
                    ImageCache.drawSprite(g, 210, -1, 3, Main.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }

                // Drawn last, so the app's overlay sits above every layer of this screen.
                this.app.drawOverlay(this, g);
                if (!painted) {
                    painted = true;
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Draws sprite 1001 for value 1 and sprite 1002 for value 2; any other value leaves the
     * background visible. The last-move cross is a three-pixel plus centred at (px+3,py+3).
     */
    public void drawCell(Graphics g, int x, int y, int cell) {
        int px = cellSize * x + boardOffsetX;
        int py = cellSize * y + boardOffsetY;

        if (cell == 1) {
            ImageCache.drawSprite(g, 1001, -1, px, py, Graphics.LEFT | Graphics.TOP);
            if (lastX == x && lastY == y) {
                // White is used for the cross on stone 1, and the colour is set back to black so
                // later drawing is not affected.
                g.setColor(255, 255, 255);
                g.drawLine(px + 2, py + 3, px + 4, py + 3);
                g.drawLine(px + 3, py + 2, px + 3, py + 4);
                g.setColor(0, 0, 0);
            }
        }
        if (cell == 2) {
            g.setColor(0, 0, 0);
            ImageCache.drawSprite(g, 1002, -1, px, py, Graphics.LEFT | Graphics.TOP);
            if (lastX == x && lastY == y) {
                // Stone 2 gets its cross in the black set just before the sprite.
                g.drawLine(px + 2, py + 3, px + 4, py + 3);
                g.drawLine(px + 3, py + 2, px + 3, py + 4);
            }
        }

    }

    /**
     * drawRect covers width+1 by height+1 pixels, so passing width-1 gives an outline exactly one
     * cell wide. The type argument is not read.
     */
    private void drawSelectRect(int x, int y, int width, int height, int type,
            Graphics g) {
        g.setColor(255, 0, 255);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Handles key events.
     *
     * @param keyCode key event code
     */
    protected void keyPressed(int keyCode) {
        // The pound key toggles the menu before the status check, so it also works in status 6,
        // where every other key only returns.
        if (keyCode == Canvas.KEY_POUND) {
            app.toggleMenu();
        }
        int x, y;
        if (GameData.status == 6) {
            return;
        }
        int keyAction = this.getGameAction(keyCode);
        switch (keyAction) {
            case UP:
                // Each arrow moves the cursor one cell and stops at the edge instead of wrapping.
                if (cursorY >= 1) {
                    cursorY--;
                }

                break;
            case LEFT:

                if (cursorX >= 1) {
                    cursorX--;
                }

                break;
            case RIGHT:

                if ((cursorX < squareX - 1)) {
                    cursorX++;
                }

                break;
            case DOWN:

                if ((cursorY < squareY - 1)) {
                    cursorY++;
                }

                break;
            case FIRE:
                // Same guard as the cursor drawing in paint: local turn, playing, not observing
                // and not status 6.
                if (board.isMyTurn() && phase == 1 && !observing && GameData.status != 6) {
                    x = cursorX;
                    y = cursorY;

                    board.play(x, y);

                    // Only a move the board accepts moves the last-move marker, stops the clock,
                    // is sent, and is checked for a win.
                    if (!board.isBlocked()) {
                        lastX = x;
                        lastY = y;
                        countdown = -1;
                        // The move is relayed before the win check, so the opponent receives the
                        // winning stone.
                        sendMove(x, y);

                        // self-win
                        if (board.checkWin(x, y)) {

                            gameData.reportLoss();

                            // Passing the other seat as loser records the round as a local win
                            // with the default message.
                            this.finishWin(board.otherColor, "");

                        }
                    }
                }
        }
        // Every handled key forces a full redraw, and serviceRepaints draws it before this method
        // returns.
        requestRedraw();
        this.repaint();
        this.serviceRepaints();
        // The repeater only takes over on devices that send no repeat events of their own.
        if (!this.hasRepeatEvents()) // postpone repeat until key
        {
            keyRepeat.press(getGameAction(keyCode));
        }

    }

    /**
     * Handles key release events.
     *
     * @param keyCode key event code
     */
    protected void keyReleased(int keyCode) {
        // stop repeating
        if (!this.hasRepeatEvents()) {
            keyRepeat.release(getGameAction(keyCode));
        }
    }

    /**
     * The clock starts at construction, before attach, so ticks can arrive while countdown is
     * still -1 and only do nothing.
     */
    public GomokuScreen() {
        timer = new Timer();
        CallbackTask task = new CallbackTask(this, CallbackTask.MODE_CLOCK, null, null);
        timer.scheduleAtFixedRate(task, 1000, 1000);

        // Commands are created here but only attached by updateCommands. Their priorities 1 to 8
        // set menu order, with start first.
        exitCommand = new Command("退出", Command.SCREEN, 3);
        aboutCommand = new Command("关于", Command.SCREEN, 2);
        startCommand = new Command("开始", Command.SCREEN, 1);

        regretCommand = new Command("悔棋", Command.SCREEN, 4);
        giveUpCommand = new Command("认输", Command.SCREEN, 5);
        drawCommand = new Command("和棋", Command.SCREEN, 6);

        playerInfoCommand = new Command("玩家情况", Command.SCREEN, 7);
        chatCommand = new Command("聊天", Command.SCREEN, 8);

    }

    /**
     * Removes every command before adding any back, so repeated calls never duplicate menu items.
     * Status 6 keeps only exit, player info and chat; the about command is never added here.
     */
    public void updateCommands() {
        this.removeCommand(exitCommand);
        this.removeCommand(startCommand);
        this.removeCommand(regretCommand);
        this.removeCommand(giveUpCommand);
        this.removeCommand(drawCommand);
        this.removeCommand(playerInfoCommand);
        this.removeCommand(this.chatCommand);
        if (GameData.status == 6) {
            this.addCommand(exitCommand);
            this.addCommand(playerInfoCommand);
            this.addCommand(chatCommand);
        }
        else {
            this.addCommand(startCommand);
            this.addCommand(exitCommand);
            this.addCommand(regretCommand);
            this.addCommand(giveUpCommand);
            this.addCommand(drawCommand);
            this.addCommand(playerInfoCommand);
            this.addCommand(chatCommand);
        }
    }

    /**
     * The action number travels as the request string, and arg travels under key "m". onResult's
     * MODE_SCHEDULED branch reads both back that way. Codes: 1 leave, 2 restart, 3 regret, 4 give
     * up, 5 draw, 6-9 relay m raw, 10/11 end data, 12 timeout.
     */
    public void sendRequest(int action, String arg) {
        Hashtable parms = null;
        CallbackTask task;
        if (arg != null) {
            parms = new Hashtable();
            parms.put("m", arg);
            // The action code travels as its decimal string.
            task = new CallbackTask(this, CallbackTask.MODE_SCHEDULED, action
                    + "", parms);
        }
        else {
            task = new CallbackTask(this, CallbackTask.MODE_SCHEDULED, action + "",
                    null);
        }
        // The task runs on a thread of its own, which ends with it, not on the caller's thread.
        new Thread(task).start();
    }

    public void commandAction(Command c, Displayable d) {

        // Exit is ignored while waiting to start. During an unfinished game it only opens a
        // "leavegame" confirmation, and the leave request is sent only when no game is running.
        if (c == this.exitCommand && !isAwaitingStart()) {
            if (!isNotPlaying() && GameData.status != 6) {
                this.app.showDialog("确认", "游戏尚未结束\n将会被双倍扣分\n是否强行退出游戏", "是", "否", "leavegame", false, 10);
                return;
            }
            this.app.progress.show("..正在退出游戏..");
            sendRequest(1, null);
            // stopLoop clears peerReady, so from here on paint draws nothing and server messages
            // are ignored.
            stopLoop();
        }

        // A new match can start only from idle or finished, and not while observing a table.
        if (c == this.startCommand && canStart()) {
            startMatch();
        }
        // Sends action 3, whose handler marks a reply as pending, pausing the clock.
        if (c == regretCommand && phase == 1) {
            // 发送悔棋请求
            sendRequest(3, null);
        }
        if (c == giveUpCommand && phase == 1) {
            // The loss is recorded locally first, with the other seat as winner, and the give-up
            // notice is then sent as action 4.
            this.finishLoss(board.otherColor, "自动认输！");
            sendRequest(4, null);
            this.repaint();
        }

        // 和棋
        if (c == this.drawCommand && phase == 1) {
            // Sends action 5, a draw offer; the answer arrives as message 2019.
            sendRequest(5, null);
        }
        if (c == playerInfoCommand) {
            // chatMode tells the app which of the two views is open.
            this.app.chatMode = false;
            this.app.showPlayerInfo();
        }
        if (c == chatCommand) {
            this.app.chatMode = true;
            this.app.showChat();
            this.app.refreshChat();
        }
    }

    /**
     * Must run before the screen is shown. paint, the command handlers and the server handlers all
     * read gameData and app.
     */
    public void attach(GameData data, Main m) {
        gameData = data;
        app = m;
        board.resize(squareX, squareY);
    }

    public void accept(int action) {
    }

    public void sendMove(int x, int y) {
        // Relayed raw as action 8. The receiving side handles the same 2014 code in
        // onServerMessage and places the stone there.
        sendRequest(8, "2014?x=" + x + "&y=" + y + "&\n");
    }

    public void sendTimeout() {
        // Carries this side's own seat. A received 2015 treats its p as the seat that timed out.
        sendRequest(9, "2015?p=" + GameData.seat + "\n");
    }

    public void requestPeace() {
        // Marking a reply as pending stops the countdown until the 2020 answer comes back as 2019.
        this.awaitingReply = true;
        this.gameData.sendRaw("2020?\n");
    }

    public void sendGiveUp() {
        // A received 2018 treats its p as the seat that gave up.
        this.gameData.sendRaw("2018?p=" + GameData.seat + "\n");
    }

    public void requestRegret() {
        this.awaitingReply = true;
        this.gameData.sendRaw("2016?\n");
    }

    /**
     * The code is the key passed to showDialog, and yes becomes r=1. Keys other than these two,
     * such as "leavegame", are not handled here.
     */
    public void onReply(String code, boolean yes) {
        if (code.equals("game_rollback")) {
            sendRequest(6, "2017?r=" + (yes ? "1" : "0") + "\n");
        }
        if (code.equals("game_peace")) {
            sendRequest(7, "2019?r=" + (yes ? "1" : "0") + "\n");
        }
    }

    public void resetBoard() {
        synchronized (paintLock) {
            // With no seat set, myColor and otherColor keep their previous values and only the
            // board and marker are reset.
            if (GameData.seat != null && !GameData.seat.equals("")) {
                // In status 6 the view is fixed to seat 0. Otherwise the 1-based seat becomes an
                // index, so seat "2" gives myColor 1 and otherColor 0.
                if (GameData.status == 6) {
                    board.myColor = 0;
                } else
                    board.myColor = Integer.parseInt(GameData.seat) - 1;
                if (board.myColor == 0) {
                    board.otherColor = 1;
                }
                else {
                    board.otherColor = 0;
                }
            }
            board.resize(squareX, squareY);
            // Clearing the marker means no cell shows the last-move cross until the next stone.
            lastX = -1;
            lastY = -1;
            // Forces the next paint to redraw background, names and scores for the reset board.
            this.painted = false;
        }
    }

    /**
     * peerReady is set here and cleared in stopLoop; isInactive depends on it.
     */
    public void startLoop() {
        // Nothing here redraws; the screen stays blank until something else repaints.
        if (!peerReady) {
            peerReady = true;
        }
    }

    public void stopLoop() {
        peerReady = false;
    }

    public void release() {
        loaded = true;
    }

    public void loadGameData() {
        // Phase -1 shows the wait label. It also lets the next 2010 state message set the phase,
        // since applyServerState accepts -1.
        phase = -1;
        gameData.request("gameinidata", null, null);
    }

    public void run() {
    }

    /**
     * loser is a seat index; 0 makes seat 1 the winner and any other value makes seat 0 the
     * winner. Action 10 then asks for end data, and boardChanged makes the next paint refresh the
     * scores.
     */
    public void finishWin(int loser, String msg) {
        if (msg == null || msg.equals("")) {
            this.setStatusText("恭喜！你赢了！");
        }
        else {
            this.setStatusText(msg);
        }
        countdown = -1;// 停止计时
        // Example: loser 1 gives winner 0, so wins[0] and gamesPlayed each rise by one and the
        // draw count stays the same.
        int winner = 1;
        if (loser == 0) {
            winner = 1;
        }
        else {
            winner = 0;
        }
        sendRequest(10, null);
        winners[winner] = true;
        winners[loser] = false;
        phase = 3;
        wins[winner]++;
        gamesPlayed++;
        // 重绘
        boardChanged = true;
    }

    /**
     * Mirror of finishWin with the winner given. Any non-zero winner makes seat 0 the loser, and
     * the end data is requested as action 11.
     */
    public void finishLoss(int winner, String msg) {
        if (msg == null || msg.equals("")) {
            this.setStatusText("对不起，你输了！");
        }
        else {
            this.setStatusText(msg);
        }
        countdown = -1;// 停止计时
        int loser = 1;
        if (winner == 0) {
            loser = 1;
        }
        else {
            loser = 0;
        }
        wins[winner]++;
        gamesPlayed++;
        phase = 3;
        winners[winner] = true;
        winners[loser] = false;
        sendRequest(11, null);
        // 重绘
        boardChanged = true;
    }

    public void finishDraw() {
        // Neither win count changes while gamesPlayed rises, so the derived draw count goes up by
        // one. Both winners entries false make the result panel show the draw text.
        countdown = -1;
        phase = 3;
        winners[0] = false;
        winners[1] = false;
        sendRequest(11, null);
        gamesPlayed++;
        // 重绘
        boardChanged = true;
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    /**
     * MODE_CLOCK is the one-second clock tick; MODE_SCHEDULED carries a queued request from
     * sendRequest.
     */
    public void onResult(int mode, String requestStr, Hashtable parms) {
        // countdown -1 means the clock is stopped, so ticks only act while it is positive.
        if (mode == CallbackTask.MODE_CLOCK) {
            // 倒计时
            if (countdown > 0) {
                // 非等待时减少时间
                if (!awaitingReply) {
                    countdown--;
                }
                // Example: at 1 a tick gives 0, which sends the timeout (12) and records a loss.
                // That loss sets countdown to -1, which then counts as at most 10 and forces a
                // full redraw.
                if (countdown == 0) {
                    // 自己超时,判输
                    sendRequest(12, null);
                    finishLoss(board.otherColor, "落子超时！你输了！");

                }
                // In the last ten seconds each tick repaints the whole screen; before that it
                // repaints without a full redraw.
                if (countdown <= 10) {
                    this.requestRedraw();
                }
                this.repaint();
                this.serviceRepaints();
            }
        }
        else if (mode == CallbackTask.MODE_SCHEDULED) {
            // Converts the string back to the number given to sendRequest; an unknown code falls
            // through every branch and does nothing.
            int action = Integer.parseInt(requestStr);
            synchronized (msgLock) {
                // With no parameters, or no "m" entry, an empty message is relayed for codes 6 to
                // 9.
                String msg = "";
                if (parms != null) {
                    msg = (String) parms.get("m");
                    if (msg == null) {
                        msg = "";
                    }
                }
                if (action == 1) {
                    // 离开游戏
                    gameData.leaveGame(true);
                }
                else if (action == 2) {
                    // 再来一局
                    gameData.sendStart();
                }// 悔棋
                else if (action == 3) {
                    this.requestRegret();
                }
                // 投降
                else if (action == 4) {
                    this.sendGiveUp();
                }


                else if (action == 5) {
                    this.requestPeace();
                }

                else if (action == 6 || action == 7 || action == 8 ||
                        action == 9) {// 中转包
                    gameData.sendRaw(msg);
                }
                else if (action == 10) {
                    gameData.request("gameenddata", null, null);
                }
                else if (action == 11) {
                    gameData.request("gameenddata", null, null);
                }
                else if (action == 12) {
                    this.sendTimeout();
                }
            }
        }

    }

    public void onServerMessage(int statusType, QueryString qs) {
        // Messages arriving while disconnected or after stopLoop are dropped without any state
        // change.
        if (isInactive()) {
            return;
        }

        if (statusType == 2014) {
            // An incoming 2014 is the opponent's stone. After it the local clock restarts at 60
            // seconds if a round is being played.
            int x = Integer.parseInt(qs.getParam("x"));
            int y = Integer.parseInt(qs.getParam("y"));
            // 落子
            this.board.play(x, y);
            lastX = x;
            lastY = y;
            System.out.println(board
                    .isActive() + " " + board
                    .getGrid()[x][y]);

            if (this.phase == 1) {
                countdown = 60;
            }
        }
        else if (statusType == 2006) {

            // For 2006, p is the 1-based seat of the winner.
            this.finishLoss(Integer.parseInt(qs.getParam("p")) - 1, "");
        }
        else if (statusType == 2015) {

            // For 2015, p is the 1-based seat that timed out and is passed as the loser.
            this.finishWin(Integer.parseInt(qs.getParam("p")) - 1, "对方超时！你赢了！");
            this.repaint();
            this.serviceRepaints();
        }

        else if (statusType == 2010) {
            // A 2010 message carries the full table state: s the phase code, w1 and w2 the wins, c
            // whose turn it is, c0 and c1 the symbols, and cm the stones played.
            String stateCode = qs.getParam("s");

            if (stateCode == null || stateCode.equals("")) {
                stateCode = "0";
            }
            this.applyServerState(stateCode);
            this.wins[0] = Integer.parseInt(qs.getParam("w1"));
            this.wins[1] = Integer.parseInt(qs.getParam("w2"));
            // Rounds won before this screen joined count as played, so draws never go below zero.
            gamesPlayed = Math.max(gamesPlayed, wins[0] + wins[1]);
            board.turn = Integer.parseInt(qs.getParam("c"));
            board.symbols[0] = Integer.parseInt(qs.getParam("c0"));
            board.symbols[1] = Integer.parseInt(qs.getParam("c1"));
            String grid = qs.getParam("cm");
            if (grid != null) {
                board.resize(squareX, squareY);
                // Each stone takes four digits, two for x and two for y, and stones alternate 1,
                // 2, 1, starting with 1. "07070708" gives (7,7) as stone 1 and (7,8) as stone 2;
                // leftover characters past a multiple of four are ignored.
                for (int i = 0; i < grid.length() / 4; i++) {
                    int x = Integer.parseInt(grid.substring(i * 4, i * 4 + 2));
                    int y = Integer.parseInt(grid.substring(i * 4 + 2, i * 4 + 4));
                    int icon = i % 2 + 1;
                    board.setCell(x, y, icon);
                }
            }
            // Outside play the countdown is left as it was. During play it starts only on the
            // local turn.
            if (this.phase == 1) {
                if (board.turn == board.myColor && GameData.status != 6) {
                    countdown = 60;
                }

                else {
                    countdown = -1;
                }
            }
            this.boardChanged = true;

            this.requestRedraw();
        }

        else if (statusType == 2016) {
            // The dialog key "game_rollback" is what onReply matches to send the answer as 2017.
            app.showDialog("确认", "对方想悔棋，同意吗？", "是", "否", "game_rollback", false, 10);
        }
        else if (statusType == 2020) {
            // Answered through onReply under "game_peace" as 2019.
            app.showDialog("确认", "对方想和棋棋，同意吗？", "是", "否", "game_peace", false, 10);
        }
        else if (statusType == 2017) {
            // Only the notice is shown for an accepted regret; the pending flag is cleared either
            // way so the clock runs again.
            if (qs.getParam("r").equals("1")) {
                app.showDialog("通告", "悔棋到上一步", null, AlertType.INFO, 2000);
            }
            else {
                app.showDialog("通告", "对方拒绝悔棋", null, AlertType.INFO, 2000);
            }
            this.requestRedraw();
            this.awaitingReply = false;
        }

        else if (statusType == 2018) {
            // For 2018, p is the 1-based seat that gave up, which becomes the loser.
            this.finishWin(Integer.parseInt(qs.getParam("p")) - 1, "对方认输！你赢了！");
        }

        else if (statusType == 2019) {
            // Only r=1 ends the round as a draw; a refusal leaves the game running and just shows
            // a notice.
            if (qs.getParam("r").equals("1")) {
                this.finishDraw();
            }
            else {
                app.showDialog("通告", "对方拒绝和棋", null, AlertType.INFO, 2000);
            }
            this.repaint();
            this.serviceRepaints();
            this.awaitingReply = false;
        }

        // Every message handled here ends in an immediate repaint.
        this.repaint();
        this.serviceRepaints();
    }

    public void requestRedraw() {
        painted = false;
    }

    public void startObserving() {
        // observing stays true until onStop. Meanwhile moves and starting a match are blocked.
        observing = true;
        // The board is reset before requesting the game data, so the incoming state lands on the
        // new seat assignment.
        resetBoard();
        this.loadGameData();
    }

    public void onStop() {
        // A full redraw lets the board appear without the observer-only limits.
        painted = false;
        observing = false;
        this.repaint();
    }

    public boolean isAwaitingStart() {
        // Waiting phases; exit from the menu is ignored in them.
        return phase == -1 || phase == -2;
    }

    public boolean canStart() {
        return (phase == 0 || phase == 3) && !observing;
    }

    public boolean isNotPlaying() {
        // Phase -2 counts as playing here, but exit is already blocked in -2 by isAwaitingStart.
        return (phase == 0 || phase == 3 || phase == -1 || observing);
    }

    public void startMatch() {
        // Action 2 sends the start request; phase -2 shows the waiting label until the round
        // begins.
        sendRequest(2, null);
        phase = -2;
        painted = false;
        this.repaint();
    }

    public void onStart() {
        resetBoard();
        this.loadGameData();
    }

    public void startRound() {
        // A round cannot begin while loading (-1) or while one is already running (1 or 2).
        if (phase == -1 || phase == 1 || phase == 2) {
            return;
        }
        phase = 1;
        painted = false;
        resetBoard();
        // Symbols swap each round, so the seats trade stones. Whichever seat holds symbol 1 moves
        // first: if seat 0 had 1, it now has 2 and seat 1 gets the first turn.
        if (board.symbols[0] == 1) {
            board.symbols[0] = 2;
            board.symbols[1] = 1;
        }
        else {
            board.symbols[0] = 1;
            board.symbols[1] = 2;
        }
        if (board.symbols[0] == 1) {
            board.turn = 0;
        }
        else {
            board.turn = 1;
        }
        // Only the seat to move starts the 60-second clock; the other waits with it stopped at -1.
        if (board.turn == board.myColor) {
            countdown = 60;
        }
        else {
            countdown = -1;
        }
        this.repaint();
    }

    public boolean isInactive() {
        // Either a dropped connection or a stopped loop makes the screen inactive.
        return !gameData.connected || !peerReady;
    }
}
