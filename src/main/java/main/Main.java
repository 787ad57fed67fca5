/*
 * The game hall MIDlet. startApp builds the screens, the login form and the shared GameData once.
 * The login command saves the form, selects the game and starts a thread whose run connects and
 * sends "login". GameData's reader thread then calls onServerMessage for codes below 2000, which
 * switches the display between the table screen (seat), the current game canvas and alerts.
 * commandAction routes the commands of every screen, and inGame and chatMode decide where back and
 * a player choice lead.
 */
package main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameData;
import unnamed.GameLoader;
import unnamed.ImageCache;
import unnamed.ItemCodes;
import unnamed.QueryString;
import unnamed.RecordStorage;
import unnamed.SeatCanvas;
import unnamed.StoryCanvas;
import unnamed.TableMap;
import unnamed.TextCanvas;

/**
 * The game hall: the login, the tables, the player list and chat, and the way into the chosen
 * game. The server is "host:port" from the system property game.server, localhost:5000 when unset.
 */
public class Main extends MIDlet implements CommandListener, Runnable
{
    /**
     * Measured once in startApp from the progress canvas, before any other canvas is shown;
     * drawOverlay sizes the panel from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The setting that keeps the last table sat at.
     */
    public static String recordName = "table";
    public static Display display;
    public GameData gameData;
    /**
     * Two-character emoticon codes written after '+'; element k is frame k of image 229.
     */
    public Vector symbolTable = new Vector();
    /**
     * While true, a player chosen from the list opens a box to write to that player instead of the
     * info form.
     */
    public boolean chatMode = false;
    public TextCanvas progress = new TextCanvas();
    /**
     * True from startApp until pauseApp or destroyApp; isForeground returns it.
     */
    private boolean started = false;
    /**
     * Whether drawOverlay paints the panel of waiting messages; toggleMenu flips it.
     */
    private boolean menuOpen = false;
    /**
     * Set by code 1005 and cleared by 1007; while set, back and the notices return to the game
     * canvas instead of seat.
     */
    private boolean inGame = false;
    /**
     * Every message read so far, each followed by two spaces; refreshChat hands it to story.
     */
    private String chatText = "";
    /**
     * The code and timeout answer of the open yes/no question, kept for answer.
     */
    private String dialogCode;
    private boolean dialogDefault;
    public Form login;
    public TextField nameField;
    public TextField passField;
    public ChoiceGroup gameChoice;
    public SeatCanvas seat;
    public StoryCanvas story;
    public List players;
    /**
     * The TextBox made by confirmSelection in chat mode; the send command reads its text.
     */
    public Displayable textBox;
    /**
     * The open yes/no alert; commandAction routes its commands to answer, which clears it.
     */
    public Displayable dialog;
    public Command loginCommand = new Command("登录", Command.OK, 1);
    public Command exitCommand = new Command("退出", Command.EXIT, 2);
    public Command backCommand = new Command("返回", Command.BACK, 3);
    public Command chatCommand = new Command("聊天", Command.SCREEN, 2);
    public Command sitCommand = new Command("坐下", Command.SCREEN, 1);
    public Command standCommand = new Command("站起", Command.SCREEN, 2);
    public Command inviteCommand = new Command("邀请", Command.SCREEN, 3);
    public Command writeCommand = new Command("写消息", Command.SCREEN, 1);
    public Command sendCommand = new Command("发送", Command.OK, 1);
    /**
     * Made anew for each question, so comparing a command with it tells a yes.
     */
    public Command yesCommand;

    protected void startApp()
    {
        started = true;
        // startApp runs again after pauseApp; a non-null gameData means setup is done, so only
        // started is restored.
        if(gameData != null)
        {
            return;
        }
        GameData.running = true;
        display = Display.getDisplay(this);
        screenWidth = progress.getWidth();
        screenHeight = progress.getHeight();
        ImageCache.loadFrameSizes();
        for(int i = 0; i < ItemCodes.allCodes.length; i++)
        {
            ImageCache.loadImage("" + ItemCodes.allCodes[i]);
        }
        // Element 0 is empty and then "01".."33" follow, so the code "07" sits at index 7 and
        // draws frame 7.
        symbolTable.addElement("");
        for(int i = 1; i <= 33; i++)
        {
            symbolTable.addElement(i < 10 ? "0" + i : "" + i);
        }
        // GameData is made before GameLoader.init and SeatCanvas, which both take it.
        gameData = new GameData(this);
        GameLoader.init(gameData, this);
        seat = new SeatCanvas(gameData, this);
        seat.setCommandListener(this);
        story = new StoryCanvas(this);
        story.addCommand(writeCommand);
        story.addCommand(backCommand);
        story.setCommandListener(this);
        players = new List("玩家", List.IMPLICIT);
        players.addCommand(backCommand);
        players.setCommandListener(this);

        // saved[0] and saved[1] are the name and password kept at the last login.
        String saved[] = RecordStorage.loadAll();
        login = new Form("登录");
        nameField = new TextField("用户名", saved[0], 16, TextField.ANY);
        passField = new TextField("密码", saved[1], 16, TextField.PASSWORD);
        gameChoice = new ChoiceGroup("游戏", ChoiceGroup.EXCLUSIVE);
        for(int i = 0; i < GameLoader.gameTable.length; i++)
        {
            gameChoice.append(GameLoader.gameTable[i][1], null);
        }
        // An index outside the game table leaves the choice group's default selection.
        int game = Integer.parseInt(RecordStorage.loadGameIndex());
        if(game >= 0 && game < GameLoader.gameTable.length)
        {
            gameChoice.setSelectedIndex(game, true);
        }
        login.append(nameField);
        login.append(passField);
        login.append(gameChoice);
        login.addCommand(loginCommand);
        login.addCommand(exitCommand);
        login.setCommandListener(this);
        display.setCurrent(login);
    }

    protected void pauseApp()
    {
        started = false;
    }

    protected void destroyApp(boolean unconditional)
    {
        started = false;
        GameData.running = false;
    }

    public boolean isForeground()
    {
        return started;
    }

    /**
     * Connects and logs in, off the event thread.
     */
    public void run()
    {
        try
        {
            String server = System.getProperty("game.server");
            gameData.connect("socket://" + (server != null ? server : "localhost:5000"));
            Hashtable params = new Hashtable();
            params.put("u", nameField.getString());
            params.put("w", passField.getString());
            params.put("g", GameLoader.getName());
            // The reply arrives later through GameData's reader: 1000 shows its error text, 1001
            // shows the tables.
            gameData.request("login", null, params);
        }
        catch(IOException e)
        {
            // The progress canvas is current here, so this notice leads back to the login form
            // after 3 seconds.
            showDialog("提示", "无法连接服务器", null, AlertType.ERROR, 3000);
        }
    }

    /**
     * The server's messages below 2000, after GameData kept what they carry.
     */
    public void onServerMessage(int code, QueryString qs)
    {
        BaseCanvas game = GameLoader.getCurrent();
        if(code == 1000)
        {
            showDialog("提示", qs.getParam("m"), null, AlertType.ERROR, 3000);
        }
        else if(code == 1001)
        {
            // 1001: GameData has already stored the room, title and table map.
            updateMenu();
            display.setCurrent(seat);
        }
        else if(code == 1004 && GameData.status == 2)
        {
            // 1004: GameData has stored seat, gameId and status; only a seated player (status 2)
            // saves the game id under recordName.
            RecordStorage.saveSetting(GameData.gameId, recordName);
        }
        else if(code == 1005)
        {
            // 1005: the game canvas becomes its own command listener and its loop starts before it
            // is shown; status 6 means watching, so it observes instead of starting.
            inGame = true;
            game.setCommandListener(game);
            game.updateCommands();
            game.startLoop();
            if(GameData.status == 6)
            {
                game.startObserving();
            }
            else
            {
                game.onStart();
            }
            display.setCurrent(game);
        }
        else if(code == 1006)
        {
            game.startRound();
        }
        else if(code == 1007)
        {
            // 1007: the game has ended and the table screen returns.
            inGame = false;
            game.onStop();
            display.setCurrent(seat);
        }
        else if(code == 1008)
        {
            // 1008: queued as "from: text" until the panel closes or the chat is refreshed.
            GameData.pendingMessages.addElement(qs.getParam("f") + ": " + qs.getParam("m"));
        }
        else if(code == 1009)
        {
            game.reset();
        }
        // Repaints the canvas on show so the changed state appears; forms and alerts are left
        // alone.
        if(display.getCurrent() instanceof Canvas)
        {
            ((Canvas)display.getCurrent()).repaint();
        }
    }

    /**
     * The commands of the table screen: the grid's, or the seated view's.
     */
    public void updateMenu()
    {
        // All five are removed first so that the commands of the other state disappear.
        seat.removeCommand(chatCommand);
        seat.removeCommand(sitCommand);
        seat.removeCommand(standCommand);
        seat.removeCommand(inviteCommand);
        seat.removeCommand(backCommand);
        if(SeatCanvas.seated)
        {
            seat.addCommand(sitCommand);
            seat.addCommand(standCommand);
            seat.addCommand(inviteCommand);
        }
        else
        {
            seat.addCommand(chatCommand);
        }
        seat.addCommand(backCommand);
    }

    public void goBack()
    {
        display.setCurrent(login);
    }

    /**
     * Back from the player list, chat or info: to the game while in one, else to the tables.
     */
    private void back()
    {
        if(inGame)
        {
            // The canvas was hidden, so it is asked to redraw fully before it is shown again.
            GameLoader.getCurrent().requestRedraw();
            display.setCurrent(GameLoader.getCurrent());
        }
        else
        {
            display.setCurrent(seat);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == exitCommand)
        {
            // destroyApp clears GameData.running, so the reader loop stops before its next byte.
            destroyApp(true);
            notifyDestroyed();
        }
        else if(c == loginCommand)
        {
            String name = nameField.getString();
            String pass = passField.getString();
            // A rejected name or password shows a notice and keeps the login form open.
            if(RecordStorage.containsSpecialChar(name) || RecordStorage.containsSpecialChar(pass))
            {
                showDialog("提示", "用户名和密码不能为空，也不能含有 ' ~ &", null, AlertType.ERROR, 3000);
                return;
            }
            int game = gameChoice.getSelectedIndex();
            // Saved before connecting, so the next start restores the form even when the login
            // fails.
            RecordStorage.saveAll(name, pass, "" + game);
            // The game is selected first because run sends GameLoader.getName() as "g".
            GameLoader.selectGame(game);
            TableMap.setup(GameLoader.getTableName(), this);
            progress.show("..正在登录..");
            // run blocks while the socket opens, so it runs on its own thread and the event thread
            // keeps showing progress.
            new Thread(this).start();
        }
        else if(d == dialog)
        {
            // The dialog is tested before the other commands so its yes and no reach only answer.
            // The alert sends DISMISS_COMMAND when it times out, and then dialogDefault decides:
            // with flag true and secs 10, ten seconds without a key give answer(true).
            answer(c == yesCommand || (c == Alert.DISMISS_COMMAND && dialogDefault));
        }
        else if(c == sitCommand)
        {
            seat.sendSitDown();
        }
        else if(c == standCommand)
        {
            seat.sendStandUp();
        }
        else if(c == inviteCommand)
        {
            seat.sendChat();
        }
        else if(c == chatCommand)
        {
            chatMode = true;
            showChat();
            refreshChat();
        }
        else if(c == backCommand && d == seat)
        {
            // Back on the table screen leaves the seated view when seated, and otherwise goes back
            // from the grid.
            if(SeatCanvas.seated)
            {
                seat.stopSitting();
            }
            else
            {
                seat.goBack();
            }
        }
        else if(c == writeCommand)
        {
            // Sets chat mode before the list opens, so choosing a player opens a text box.
            chatMode = true;
            showPlayerInfo();
        }
        else if(c == List.SELECT_COMMAND)
        {
            // The players list is IMPLICIT, so picking an entry sends SELECT_COMMAND.
            confirmSelection();
        }
        else if(c == sendCommand)
        {
            String text = ((TextBox)textBox).getString();
            if(RecordStorage.containsSpecialChar(text))
            {
                showDialog("提示", "消息不能为空，也不能含有 ' ~ &", null, AlertType.ERROR, 3000);
                return;
            }
            // Sent to GameData.seatKey, the player chosen in confirmSelection.
            gameData.sendText(text, GameData.seatKey);
            back();
        }
        else if(c == backCommand)
        {
            back();
        }
    }

    /**
     * A yes/no question; the answer goes to the game's onReply under code, except for
     * "leavegame", whose yes leaves the game. Without an answer in secs seconds, flag is taken.
     */
    public void showDialog(String title, String text, String yes, String no, String code, boolean flag, int secs)
    {
        Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
        // secs is in seconds and Alert takes milliseconds: 5 gives 5000.
        alert.setTimeout(secs * 1000);
        yesCommand = new Command(yes, Command.OK, 1);
        alert.addCommand(yesCommand);
        alert.addCommand(new Command(no, Command.CANCEL, 2));
        alert.setCommandListener(this);
        dialog = alert;
        dialogCode = code;
        dialogDefault = flag;
        display.setCurrent(alert);
    }

    private void answer(boolean yes)
    {
        BaseCanvas game = GameLoader.getCurrent();
        dialog = null;
        if(dialogCode.equals("leavegame"))
        {
            // A yes sends "leave" and stops the game loop; the progress screen stays until a later
            // message changes the display.
            if(yes)
            {
                progress.show("..正在退出游戏..");
                gameData.leaveGame(true);
                game.stopLoop();
                return;
            }
        }
        else
        {
            game.onReply(dialogCode, yes);
        }
        // Reached for any other code and for a no to "leavegame"; the game is shown again.
        game.requestRedraw();
        display.setCurrent(game);
    }

    /**
     * A notice shown for ms milliseconds over the current screen (over the login while logging
     * in).
     */
    public void showDialog(String title, String text, Image image, AlertType type, int ms)
    {
        Alert alert = new Alert(title, text, image, type);
        alert.setTimeout(ms);
        // The screen shown after the notice: the progress canvas gives way to login, and an Alert
        // cannot follow another Alert in MIDP, so the game or seat is used instead.
        Displayable next = display.getCurrent();
        if(next == progress)
        {
            next = login;
        }
        else if(next instanceof Alert)
        {
            next = inGame ? (Displayable)GameLoader.getCurrent() : seat;
        }
        display.setCurrent(alert, next);
    }

    /**
     * '#': opens or closes the panel of waiting messages; closing marks them read.
     */
    public void toggleMenu()
    {
        menuOpen = !menuOpen;
        if(!menuOpen)
        {
            markRead();
        }
        Displayable current = display.getCurrent();
        // Game canvases also get requestRedraw; any canvas is repainted so the panel appears or
        // vanishes.
        if(current instanceof BaseCanvas)
        {
            ((BaseCanvas)current).requestRedraw();
        }
        if(current instanceof Canvas)
        {
            ((Canvas)current).repaint();
        }
    }

    private void markRead()
    {
        for(int i = 0; i < GameData.pendingMessages.size(); i++)
        {
            chatText += GameData.pendingMessages.elementAt(i) + "  ";
        }
        // Emptied after copying, so each message enters chatText once.
        GameData.pendingMessages.removeAllElements();
    }

    /**
     * Draws the message panel over a canvas while it is open.
     */
    public void drawOverlay(Canvas canvas, Graphics g)
    {
        if(!menuOpen)
        {
            return;
        }
        BaseCanvas.drawPanel(g, screenWidth, screenHeight);
        // Keeps text inside the panel: with a 176x208 screen the clip is 146x171 from (13, 13).
        g.setClip(13, 13, screenWidth - 30, screenHeight - 37);
        g.setColor(0, 0, 0);
        for(int i = 0; i < GameData.pendingMessages.size(); i++)
        {
            // One message a line, a font height apart; lines past the clip are not seen.
            g.drawString((String)GameData.pendingMessages.elementAt(i), 16, 16 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // The full clip is restored for the canvas's later drawing.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public void showChat()
    {
        display.setCurrent(story);
    }

    /**
     * Moves the waiting messages into the chat text and shows it again.
     */
    public void refreshChat()
    {
        // Waiting messages join the text first, so story shows them too.
        markRead();
        story.startText(chatText);
    }

    public void showPlayerInfo()
    {
        // The player chosen last, held in GameData.seatKey, is preselected.
        selectSeatByName(GameData.seatKey);
        display.setCurrent(players);
    }

    /**
     * Fills the player list and selects the player named name; a free seat ("") of the table
     * screen leaves it empty, so that confirmSelection shows nothing.
     */
    public void selectSeatByName(String name)
    {
        players.deleteAll();
        // An empty name on the table screen leaves the list empty.
        if(name.equals("") && display.getCurrent() == seat)
        {
            return;
        }
        // Entries follow the Hashtable's enumeration order, which is not fixed.
        for(Enumeration names = GameData.playerInfo.keys(); names.hasMoreElements(); )
        {
            String player = (String)names.nextElement();
            int i = players.append(player, null);
            if(player.equals(name))
            {
                players.setSelectedIndex(i, true);
            }
        }
    }

    /**
     * The selected player becomes seatKey; shows its info, or in chat mode a box to write to it.
     */
    public void confirmSelection()
    {
        // With an empty list the selection does nothing.
        if(players.size() == 0)
        {
            return;
        }
        // The chosen name becomes the recipient that the send command uses.
        GameData.seatKey = players.getString(players.getSelectedIndex());
        if(chatMode)
        {
            // The message may be up to 100 characters.
            textBox = new TextBox("发给 " + GameData.seatKey, "", 100, TextField.ANY);
            textBox.addCommand(sendCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            display.setCurrent(textBox);
            return;
        }
        // The row comes from code 1002: [0] name, [1] nickname, [2] score and [6] level.
        String row[] = (String[])GameData.playerInfo.get(GameData.seatKey);
        Form form = new Form(row[0]);
        form.append("名字: " + row[0] + "\n");
        form.append("昵称: " + row[1] + "\n");
        form.append("积分: " + row[2] + "\n");
        form.append("等级: " + row[6] + "\n");
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
}
