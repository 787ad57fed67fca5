/*
 * Stand-in for the game hall server, which cannot be had here. It is not that server: a small
 * plain replacement that speaks the lines the client's GameData sends and reads, enough to log in,
 * sit at the 50 two-seat tables of each game, chat, and play and watch rounds between clients.
 * Run: java stubs/GameServer.java [port]   (listens on this machine only, port 5000 by default)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    static class Player {
        String name, room;
        OutputStream out;
        Table table;
        int seat;            // 1 or 2 when seated, 0 when watching
        boolean inGame, ready;
        int wins;

        void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the reader of this player's socket ends it
            }
        }
    }

    static class Table {
        int number;
        Player[] seats = new Player[3];
        List<Player> watchers = new ArrayList<>();
        boolean playing;
        int[] wins = new int[3], clearTimes = new int[3], cleared = new int[3];
        List<String> moves = new ArrayList<>();
        List<Player> endWaiting = new ArrayList<>();   // asked for the end data while the round ran
        int[] symbols = {0, 2, 1};   // FiveChess stone of seat 1 and 2 in the last round

        Player other(Player p) {
            return seats[3 - p.seat];
        }
    }

    static final Map<String, Player> players = new LinkedHashMap<>();
    static final Map<String, Table[]> rooms = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Player p = new Player();
        try (socket) {
            p.out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (players) {
                    handle(p, line);
                }
            }
        } catch (IOException e) {
            // connection gone
        }
        synchronized (players) {
            if (p.name != null && players.get(p.name) == p) logout(p);
        }
    }

    /** Out of the game, off the table and out of the room, which is told. */
    static void logout(Player p) {
        leave(p);
        standUp(p);
        players.remove(p.name);
        broadcast(p.room);
    }

    static void handle(Player p, String line) {
        int q = line.indexOf('?');
        String action = q < 0 ? line : line.substring(0, q);
        Map<String, String> a = new HashMap<>();
        for (String pair : (q < 0 ? "" : line.substring(q + 1)).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) a.put(pair.substring(0, e), pair.substring(e + 1));
        }
        if (action.equals("login")) {
            String name = a.getOrDefault("u", "");
            if (players.containsKey(name) && players.get(name) != p) {
                p.send("1000?m=" + name + " 已经在线");
                return;
            }
            if (p.name != null) logout(p);
            p.name = name;
            p.room = a.getOrDefault("g", "");
            players.put(name, p);
            rooms.computeIfAbsent(p.room, r -> {
                Table[] tables = new Table[51];
                for (int i = 1; i <= 50; i++) {
                    tables[i] = new Table();
                    tables[i].number = i;
                }
                return tables;
            });
            p.send("1001?r=" + p.room + "&t=" + p.room + " 聊天室");
            broadcast(p.room);
            return;
        }
        if (p.name == null) return;
        Table t = p.table;
        switch (action) {
            case "sitDown": {
                Table wanted = rooms.get(p.room)[Math.max(1, Math.min(50, Integer.parseInt(a.get("t"))))];
                int seat = "2".equals(a.get("p")) ? 2 : 1;
                if (wanted.seats[seat] == p) return;
                if (wanted.seats[seat] != null && wanted.seats[3 - seat] == null) {
                    p.send("1000?m=这个座位已经有人了");
                    return;
                }
                leave(p);
                standUp(p);
                p.table = wanted;
                if (wanted.seats[seat] == null) {
                    p.seat = seat;
                    wanted.seats[seat] = p;
                    p.send("1004?p=" + seat + "&t=" + wanted.number + "&s=2");
                } else {
                    p.seat = 0;
                    p.inGame = true;
                    wanted.watchers.add(p);
                    p.send("1004?p=1&t=" + wanted.number + "&s=6");
                    p.send("1005?");
                }
                broadcast(p.room);
                break;
            }
            case "standup":
                if (t != null && !p.inGame) {
                    standUp(p);
                    p.send("1004?p=&t=&s=0");
                    broadcast(p.room);
                }
                break;
            case "hand":
                if (t != null && p.seat > 0 && !p.inGame) {
                    p.inGame = true;
                    p.send("1005?");
                    broadcast(p.room);
                }
                break;
            case "gameinidata":
                if (t != null) p.send(state(p, t, false));
                break;
            case "gameenddata":
                // the end of the round: answered when the running round ends
                if (t != null && t.playing) t.endWaiting.add(p);
                else if (t != null) sendEnd(p, t);
                break;
            case "start":
                if (t == null || p.seat == 0 || !p.inGame || t.playing) return;
                p.ready = true;
                Player o = t.other(p);
                if (o != null && o.inGame && o.ready) {
                    t.playing = true;
                    t.clearTimes = new int[3];
                    t.cleared = new int[3];
                    t.moves.clear();
                    t.symbols = new int[] {0, t.symbols[2], t.symbols[1]};
                    p.ready = o.ready = false;
                    sendTable(t, "1006?", true);
                }
                broadcast(p.room);
                break;
            case "leave":
                if (t != null && p.inGame) {
                    leave(p);
                    p.send("1007?");
                    if (p.seat == 0) {
                        standUp(p);
                        p.send("1004?p=&t=&s=0");
                    }
                    broadcast(p.room);
                }
                break;
            case "chat": {
                String to = a.getOrDefault("to", "");
                for (Player r : players.values()) {
                    if (r != p && r.room.equals(p.room) && (to.equals("") || r.name.equals(to))) {
                        r.send("1008?f=" + p.name + "&m=" + a.getOrDefault("m", ""));
                    }
                }
                break;
            }
            default:
                if (t != null && p.seat > 0 && action.matches("20\\d\\d")) relay(p, t, Integer.parseInt(action), a, line);
        }
    }

    /** The games' own lines, relayed and followed so that the table knows the round. */
    static void relay(Player p, Table t, int code, Map<String, String> a, String line) {
        Player o = t.other(p);
        boolean five = p.room.equals("FiveChess");
        if (code == 2002) {
            t.clearTimes[p.seat]++;
            t.cleared[p.seat] += Integer.parseInt(a.getOrDefault("n", "0"));
        } else if (code == 2014) {
            t.moves.add(two(a.get("x")) + two(a.get("y")));
        } else if (code == 2006) {
            // FiveChess sends the winner's seat, the other games the loser's
            endRound(t, five ? p.seat : 3 - p.seat);
        } else if (code == 2015 || code == 2018) {
            endRound(t, 3 - p.seat);
        }
        if (code == 2017 || code == 2019) {
            boolean yes = "1".equals(a.get("r"));
            sendTable(t, line, false);
            if (code == 2019 && yes) {
                endRound(t, 0);
            } else if (code == 2017 && yes && !t.moves.isEmpty()) {
                t.moves.remove(t.moves.size() - 1);
                for (int s = 1; s <= 2; s++) {
                    if (t.seats[s] != null) t.seats[s].send(state(t.seats[s], t, false));
                }
            }
        } else {
            if (o != null) o.send(line);
            if (code == 2003 || code == 2006 || code == 2014) {
                for (Player w : t.watchers) w.send(line);
            }
        }
        if (!t.playing) broadcast(p.room);
    }

    static String two(String n) {
        return n.length() < 2 ? "0" + n : n;
    }

    static void endRound(Table t, int winnerSeat) {
        if (!t.playing) return;
        t.playing = false;
        if (winnerSeat > 0) {
            t.wins[winnerSeat]++;
            if (t.seats[winnerSeat] != null) t.seats[winnerSeat].wins++;
        }
        for (Player w : t.endWaiting) {
            if (w.table == t && w.inGame) sendEnd(w, t);
        }
        t.endWaiting.clear();
    }

    /** The round's end data: its result and wins, and the clear counts of the other games. */
    static void sendEnd(Player p, Table t) {
        p.send(state(p, t, true));
        if (!p.room.equals("FiveChess")) {
            p.send("2011?d1=" + t.clearTimes[1] + "&d2=" + t.clearTimes[2] + "&c1=" + t.cleared[1] + "&c2=" + t.cleared[2]);
        }
    }

    /**
     * 2010: the round's state for this client (the result after a round's end data, else the
     * stats), the wins, and for FiveChess turn, stones and moves.
     */
    static String state(Player p, Table t, boolean end) {
        String s = t.playing ? "1" : p.ready ? "-2" : end ? "3" : "0";
        String line = "2010?s=" + s + "&w1=" + t.wins[1] + "&w2=" + t.wins[2];
        if (p.room.equals("FiveChess")) {
            int first = t.symbols[1] == 1 ? 0 : 1;
            int turn = t.moves.size() % 2 == 0 ? first : 1 - first;
            line += "&c=" + turn + "&c0=" + t.symbols[1] + "&c1=" + t.symbols[2] + "&cm=" + String.join("", t.moves);
        }
        return line;
    }

    /** Sends to both players in the game screen, and to the watchers when asked. */
    static void sendTable(Table t, String line, boolean watchers) {
        for (int s = 1; s <= 2; s++) {
            if (t.seats[s] != null && t.seats[s].inGame) t.seats[s].send(line);
        }
        if (watchers) {
            for (Player w : t.watchers) w.send(line);
        }
    }

    /** Out of the game screen: a player who leaves a running round loses it. */
    static void leave(Player p) {
        Table t = p.table;
        if (t == null || !p.inGame) return;
        p.inGame = false;
        p.ready = false;
        if (p.seat == 0) return;
        Player o = t.other(p);
        if (t.playing) {
            endRound(t, 3 - p.seat);
            if (o != null) o.send(p.room.equals("FiveChess") ? "2018?p=" + p.seat : "2006?p=" + p.seat);
        }
        if (o != null && o.inGame) o.send("1009?");
    }

    static void standUp(Player p) {
        Table t = p.table;
        if (t == null) return;
        if (p.seat > 0) {
            t.seats[p.seat] = null;
            t.wins = new int[3];
        }
        t.watchers.remove(p);
        p.table = null;
        p.inGame = false;
    }

    /** 1002 with every player row of the room, then 1003 with all 50 tables, to the whole room. */
    static void broadcast(String room) {
        StringBuilder rows = new StringBuilder("1002");
        for (Player p : players.values()) {
            if (!p.room.equals(room)) continue;
            String[] row = new String[13];
            java.util.Arrays.fill(row, "");
            row[0] = p.name;
            row[1] = p.name;
            row[2] = "" + (100 + p.wins * 10);
            row[6] = "" + (1 + p.wins / 5);
            row[7] = "1";
            row[11] = "" + Math.abs(p.name.hashCode() % 6);
            row[12] = p.table == null ? "" : "" + p.table.number;
            for (String f : row) rows.append('\'').append(f);
        }
        StringBuilder tables = new StringBuilder("1003");
        Table[] all = rooms.get(room);
        for (int i = 1; i <= 50; i++) {
            Table t = all[i];
            boolean used = t.seats[1] != null || t.seats[2] != null;
            tables.append('\'').append(i).append('\'').append(t.playing ? "2" : used ? "1" : "");
            for (int s = 1; s <= 2; s++) tables.append('\'').append(t.seats[s] == null ? "" : t.seats[s].name);
            for (int s = 1; s <= 2; s++) tables.append('\'').append(seatState(t, s));
        }
        for (Player p : players.values()) {
            if (p.room.equals(room)) {
                p.send(rows + "'");
                p.send(tables + "'");
            }
        }
    }

    /** A seated player's state: 5 not in the game screen, 2 in it, 3 started, 4 playing. */
    static String seatState(Table t, int s) {
        Player p = t.seats[s];
        if (p == null) return "";
        return !p.inGame ? "5" : t.playing ? "4" : p.ready ? "3" : "2";
    }
}
