package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

import org.microemu.app.Headless;

/**
 * Test helper: the server stand-in and the MIDlet, started headless in the emulator once for the
 * whole run; Peer is the other player, speaking the server's lines over its own socket.
 */
public class Hall
{
    static Main main;

    static synchronized Main start() throws Exception
    {
        if(main != null)
        {
            return main;
        }
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port)
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("game.server", "localhost:" + port);
        Headless.main(new String[] {"--appclassloader", "system", "main.Main"});
        waitFor(() -> GameLoader.mainApp != null && Main.display.getCurrent() != null);
        main = GameLoader.mainApp;
        return main;
    }

    /**
     * Logs in from the login form as a user does, to the game of that index, and waits for the
     * tables.
     */
    static Main login(String name, int game) throws Exception
    {
        Main m = start();
        m.goBack();
        waitFor(() -> Main.display.getCurrent() == m.login);
        m.nameField.setString(name);
        m.passField.setString("pw");
        m.gameChoice.setSelectedIndex(game, true);
        GameData.roomName = "";
        m.commandAction(m.loginCommand, m.login);
        waitFor(() -> Main.display.getCurrent() == m.seat && GameData.playerInfo.get(name) != null
                && GameData.roomName.equals(GameLoader.gameTable[game][0]));
        if(SeatCanvas.seated)
        {
            m.seat.stopSitting();
        }
        return m;
    }

    /**
     * Opens the table, picks the seat and sits down with the menu command.
     */
    static void sit(Main m, int table, int seat) throws Exception
    {
        press(m.seat, Canvas.FIRE);
        m.seat.selectSeat(table, seat);
        m.commandAction(m.sitCommand, m.seat);
        waitFor(() -> GameData.gameId.equals("" + table) && GameData.status != 0);
    }

    /**
     * Seated, UP enters the game; returns the game screen once it shows.
     */
    static BaseCanvas enter(Main m) throws Exception
    {
        press(m.seat, Canvas.UP);
        waitFor(() -> Main.display.getCurrent() == GameLoader.getCurrent());
        return GameLoader.getCurrent();
    }

    /**
     * Asks the game for a full redraw and paints it off screen.
     */
    static void paint(Main m, BaseCanvas game) throws Exception
    {
        game.requestRedraw();
        game.getClass().getMethod("paint", Graphics.class).invoke(game, Image.createImage(m.seat.getWidth(), m.seat.getHeight()).getGraphics());
    }

    static void press(SeatCanvas c, int action)
    {
        c.keyPressed(c.getKeyCode(action));
    }

    /**
     * How many java.util.Timer threads are alive.
     */
    static int timers()
    {
        int count = 0;
        for(Thread t : Thread.getAllStackTraces().keySet())
        {
            if(t.getName().startsWith("Timer-"))
            {
                count++;
            }
        }
        return count;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static class Peer
    {
        Socket socket;
        BufferedReader in;
        OutputStream out;

        Peer(String name, int game) throws Exception
        {
            start();
            socket = new Socket("localhost", Integer.parseInt(System.getProperty("game.server").split(":")[1]));
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            send("login?u=" + name + "&w=pw&g=" + GameLoader.gameTable[game][0]);
            expect("1001");
        }

        void send(String line) throws Exception
        {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Reads lines until one starts with prefix, and returns it.
         */
        String expect(String prefix) throws Exception
        {
            for(String line = in.readLine(); line != null; line = in.readLine())
            {
                if(line.startsWith(prefix))
                {
                    return line;
                }
            }
            throw new AssertionError("closed before " + prefix);
        }

        /**
         * Sits down and enters the game screen.
         */
        void enter(int table, int seat) throws Exception
        {
            send("sitDown?r=&t=" + table + "&p=" + seat);
            send("hand?");
            expect("1005");
        }

        void close() throws Exception
        {
            socket.close();
        }
    }
}
