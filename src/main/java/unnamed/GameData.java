package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The link to the game server, one line a message each way: the client sends "action?k=v&k=v",
 * the server answers with a four-digit code first. A reader thread hands codes from 2000 up to the
 * current game and the rest to Main, after keeping what they tell here.
 */
public class GameData implements Runnable
{
    public static boolean running = false;
    public static boolean connected = false;
    public static TableMap tableMap;
    /**
     * Player rows by name: [0] name, [1] nickname, [2] score, [6] level, [7] state, [11] avatar,
     * [12] table.
     */
    public static Hashtable playerInfo = new Hashtable();
    public static String gameId = "";
    /**
     * The own seat, "1" or "2"; status is 2 when seated as a player, 6 when watching.
     */
    public static String seat = "";
    public static int status = 0;
    public static Vector pendingMessages = new Vector();
    public static String roomName = "";
    public static String seatKey = "";
    public static String title = "";
    private Main main;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;

    public GameData(Main main)
    {
        this.main = main;
    }

    /**
     * Opens the connection, unless one is open, and starts the reader.
     */
    public void connect(String url) throws IOException
    {
        if(connected)
        {
            return;
        }
        connection = (StreamConnection)Connector.open(url);
        input = connection.openInputStream();
        output = connection.openOutputStream();
        connected = true;
        new Thread(this).start();
    }

    /**
     * Sends "action?k=v&...", with the text s, when given, after the parameters.
     */
    public void request(String action, String s, Hashtable params)
    {
        StringBuffer line = new StringBuffer(action).append('?');
        if(params != null)
        {
            for(Enumeration keys = params.keys(); keys.hasMoreElements(); )
            {
                String key = (String)keys.nextElement();
                line.append(key).append('=').append(params.get(key)).append('&');
            }
        }
        if(s != null)
        {
            line.append(s);
        }
        sendRaw(line.append('\n').toString());
    }

    /**
     * Sends a whole line, ending in '\n', as UTF-8.
     */
    public synchronized void sendRaw(String msg)
    {
        if(!connected)
        {
            return;
        }
        try
        {
            output.write(msg.getBytes("UTF-8"));
            output.flush();
        }
        catch(IOException e)
        {
            connected = false;
        }
    }

    /**
     * A chat line to the player named to; an empty name reaches everyone in the room.
     */
    public void sendText(String text, String to)
    {
        Hashtable params = new Hashtable();
        params.put("to", to);
        params.put("m", text);
        request("chat", null, params);
    }

    public void sendStart()
    {
        request("start", null, null);
    }

    /**
     * Tells the server the player leaves the game screen, when asked for.
     */
    public void leaveGame(boolean asked)
    {
        if(asked)
        {
            request("leave", null, null);
        }
    }

    /**
     * Message 2006 with the own seat; each game reads it as its own result.
     */
    public void reportLoss()
    {
        sendRaw("2006?p=" + seat + "\n");
    }

    /**
     * Reads lines as bytes, one char each, then decodes them as UTF-8.
     */
    public void run()
    {
        StringBuffer line = new StringBuffer();
        try
        {
            int b;
            while(running && (b = input.read()) != -1)
            {
                if(b != '\n')
                {
                    line.append((char)b);
                    continue;
                }
                QueryString qs = new QueryString(RecordStorage.toUtf8(line.toString()));
                line.setLength(0);
                try
                {
                    handle(qs.getCode(), qs);
                }
                catch(Exception e)
                {
                }
            }
            connection.close();
        }
        catch(IOException e)
        {
        }
        connected = false;
    }

    private void handle(int code, QueryString qs)
    {
        if(code >= 2000)
        {
            if(GameLoader.getCurrent() != null)
            {
                GameLoader.getCurrent().onServerMessage(code, qs);
            }
            return;
        }
        if(code == 1001)
        {
            roomName = qs.getParam("r");
            title = qs.getParam("t");
            tableMap = TableMap.load(new QueryString(null), playerInfo, null);
        }
        else if(code == 1002)
        {
            playerInfo.clear();
            Vector rows = qs.parseQuoted(13);
            for(int i = 0; i < rows.size(); i++)
            {
                String row[] = (String[])rows.elementAt(i);
                playerInfo.put(row[0], row);
            }
        }
        else if(code == 1003)
        {
            tableMap = TableMap.load(qs, playerInfo, tableMap);
        }
        else if(code == 1004)
        {
            seat = qs.getParam("p");
            gameId = qs.getParam("t");
            status = Integer.parseInt(qs.getParam("s"));
        }
        main.onServerMessage(code, qs);
    }
}
