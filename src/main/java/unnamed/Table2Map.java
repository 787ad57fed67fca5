package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Tables of two seats. Records are those of TableMap.load, keyed by table number; cursorSeat is the
 * seat the cursor is on, 1 or 2.
 */
public class Table2Map extends TableMap
{
    public Table2Map(Hashtable players, Main main)
    {
        this.players = players;
        mainApp = main;
    }

    /**
     * How many tables hold a record.
     */
    public int size()
    {
        int count = 0;
        for(Enumeration tables = keys(); tables.hasMoreElements(); tables.nextElement())
        {
            count++;
        }
        return count;
    }

    /**
     * The player rows seated at table.
     */
    public Vector getPlayers(int table)
    {
        Vector rows = new Vector();
        for(int seat = 1; seat <= 2; seat++)
        {
            String row[] = getRow(table, seat);
            if(row != null && !row[0].equals(""))
            {
                rows.addElement(row);
            }
        }
        return rows;
    }

    /**
     * The player row in seat (1 or 2) of table; a row whose [0] is "" when the seat is free, null
     * when the table has no record.
     */
    public String[] getRow(int table, int seat)
    {
        String record[] = (String[])get("" + table);
        if(record == null || seat < 1 || seat > 2)
        {
            return null;
        }
        if(record[1 + seat].equals(""))
        {
            return new String[] {""};
        }
        return (String[])players.get(record[1 + seat]);
    }

    public void nextSeat()
    {
        if(cursorSeat < 2)
        {
            cursorSeat++;
        }
    }

    public void previousSeat()
    {
        if(cursorSeat > 1)
        {
            cursorSeat--;
        }
    }

    /**
     * Table with its image at (tableX, tableY): 151 while playing, else 150; each seated player's
     * avatar beside it, seat 1 left and seat 2 right, the selected seat outlined.
     */
    public void drawCell(Graphics g, String table, int tableX, int tableY, int anchor)
    {
        String record[] = (String[])get(table);
        ImageCache.drawSprite(g, record != null && record[1].equals("2") ? 151 : 150, -1, tableX, tableY, anchor);
        for(int seat = 1; seat <= 2; seat++)
        {
            int x = seat == 1 ? tableX - 12 : tableX + tableWidth - 4;
            String row[] = getRow(Integer.parseInt(table), seat);
            if(row != null && !row[0].equals(""))
            {
                ImageCache.drawSprite(g, 1, Integer.parseInt(row[11]) + 1, x, tableY - 2, Graphics.TOP | Graphics.LEFT);
            }
            if(isSelected(table, seat))
            {
                g.setColor(255, 255, 0);
                g.drawRect(x - 1, tableY - 3, 17, 26);
            }
        }
    }

    /**
     * The seated view's table: drawCell with the cursor's seat outlined.
     */
    public void drawSeated(Graphics g, String table, int tableX, int tableY, int anchor)
    {
        drawCell(g, table, tableX, tableY, anchor);
        g.setColor(255, 255, 255);
        g.drawRect(cursorSeat == 1 ? tableX - 14 : tableX + tableWidth - 6, tableY - 5, 21, 30);
    }

    /**
     * The saved table (when within 1..count, else the cursor) and the seat last selected there.
     */
    public int[] findSeat(int saved, int count, int cursor)
    {
        if(saved < 1 || saved > count)
        {
            return new int[] {cursor, cursorSeat};
        }
        return new int[] {saved, selectedName.equals("" + saved) ? selectedIndex : 1};
    }
}
