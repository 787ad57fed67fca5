/*
 * Holds table records from the server in a Hashtable keyed by table id, with a static selection
 * and cursor shared by all instances. setup must run first to set tableName and mainApp. load
 * merges a quoted reply into a map, creating a Table2Map when none is given, and updates the
 * player rows in players. Subclasses supply seat navigation, lookup and drawing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * 数据表对象
 */
public abstract class TableMap extends Hashtable
{
    public static String tableName = "";
    public static int cursorSeat = 1;
    public static int tableWidth = 30;
    public static String selectedName = "";
    public static int selectedIndex = -1;
    public static int tableHeight = 21;
    public static Main mainApp;
    public Hashtable players;

    public abstract void nextSeat();

    /**
     * A selection is a table name paired with a seat.
     */
    public static final void selectRow(String table, int seat)
    {
        selectedName = table;
        selectedIndex = seat;
    }

    /**
     * 清空选择
     */
    public static final void clearSelection()
    {
        selectedName = "";
        selectedIndex = -1;
    }

    /**
     * 查看是否有元素被选中
     * @param table 数据表名称
     * @param seat 行编码
     * @return 选中状态
     */
    public static final boolean isSelected(String table, int seat)
    {
        // clearSelection sets "", never null, so equals is always safe to call here.
        return selectedName.equals(table) && selectedIndex == seat;
    }

    /**
     * 初始化
     * @param name 数据表名称
     * @param baseMidlet 主程序对象
     */
    public static final void setup(String name, Main baseMidlet)
    {
        tableName = name;
        mainApp = baseMidlet;
    }

    /**
     * With a null map, tableName must be "Table2", or result stays null and the next line throws.
     */
    public static final TableMap load(QueryString records, Hashtable players, TableMap map)
    {
        TableMap result = null;
        if(map == null)
        {
            if(tableName.equals("Table2"))
            {
                result = new Table2Map(players, mainApp);
            }
        }
        else
        {
            result = map;
        }
        // The map keeps a reference to the players table passed in.
        result.players = players;
        Enumeration rows = players.elements();
        String row[];
        while(rows.hasMoreElements())
        {
            row = (String[])rows.nextElement();
            // Column 7 of every player row is reset to "1" before records are applied, so players
            // named in no record keep "1". Rows need at least 13 entries, since column 12 is
            // written below.
            row[7] = "1";
        }
        // Each record has six fields: table id, a field whose emptiness decides whether the table
        // stays, two player keys, and the column 7 value for each of those players.
        Vector recordList = records.parseQuoted(6);
        int i = 0;
        for(; i < recordList.size(); i++)
        {
            String record[] = (String[])recordList.elementAt(i);
            // The old entry is always removed, so a record with an empty second field deletes the
            // table.
            result.remove(record[0]);
            if(!record[1].equals(""))
            {
                result.put(record[0], record);
            }
            if(!record[2].equals("") && !record[4].equals(""))
            {
                row = (String[])players.get(record[2]);
                if(row != null)
                {
                    // The player gets the record's value in column 7 and the table id in column
                    // 12.
                    row[7] = record[4];
                    row[12] = record[0];
                }
            }
            if(!record[3].equals("") && !record[5].equals(""))
            {
                row = (String[])players.get(record[3]);
                if(row != null)
                {
                    row[7] = record[5];
                    row[12] = record[0];
                }
            }
        }

        return result;
    }

    public abstract int size();

    public abstract Vector getPlayers(int table);

    public abstract String[] getRow(int table, int seat);

    public abstract void previousSeat();

    public abstract void drawCell(Graphics g, String table, int tableX, int tableY, int anchor);

    public abstract void drawSeated(Graphics g, String table, int tableX, int tableY, int anchor);

    public abstract int[] findSeat(int saved, int count, int cursor);
}
