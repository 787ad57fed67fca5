package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Tables of two seats. Records are those of TableMap.load, keyed by table number; rowHeight is the
 * seat the cursor is on, 1 or 2.
 */
public class Table2Map extends TableMap
{
    public Table2Map(Hashtable players, Main main)
    {
        rowsByKey = players;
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
     * The player rows seated at table i.
     */
    public Vector getRowsPage(int i)
    {
        Vector rows = new Vector();
        for(int seat = 1; seat <= 2; seat++)
        {
            String row[] = getRow(i, seat);
            if(row != null && !row[0].equals(""))
            {
                rows.addElement(row);
            }
        }
        return rows;
    }

    /**
     * The player row in seat j (1 or 2) of table i; a row whose [0] is "" when the seat is free,
     * null when the table has no record.
     */
    public String[] getRow(int i, int j)
    {
        String record[] = (String[])get("" + i);
        if(record == null || j < 1 || j > 2)
        {
            return null;
        }
        if(record[1 + j].equals(""))
        {
            return new String[] {""};
        }
        return (String[])rowsByKey.get(record[1 + j]);
    }

    public void refreshLayout()
    {
        if(rowHeight < 2)
        {
            rowHeight++;
        }
    }

    public void onReset()
    {
        if(rowHeight > 1)
        {
            rowHeight--;
        }
    }

    /**
     * Table s with its image at (i, j): 151 while playing, else 150; each seated player's avatar
     * beside it, seat 1 left and seat 2 right, the selected seat outlined.
     */
    public void drawCell(Graphics g, String s, int i, int j, int k)
    {
        String record[] = (String[])get(s);
        ImageCache.drawSprite(g, record != null && record[1].equals("2") ? 151 : 150, -1, i, j, k);
        for(int seat = 1; seat <= 2; seat++)
        {
            int x = seat == 1 ? i - 12 : i + cellHeight - 4;
            String row[] = getRow(Integer.parseInt(s), seat);
            if(row != null && !row[0].equals(""))
            {
                ImageCache.drawSprite(g, 1, Integer.parseInt(row[11]) + 1, x, j - 2, Graphics.TOP | Graphics.LEFT);
            }
            if(isSelected(s, seat))
            {
                g.setColor(255, 255, 0);
                g.drawRect(x - 1, j - 3, 17, 26);
            }
        }
    }

    /**
     * The seated view's table: drawCell with the cursor's seat outlined.
     */
    public void drawHeader(Graphics g, String s, int i, int j, int k)
    {
        drawCell(g, s, i, j, k);
        g.setColor(255, 255, 255);
        g.drawRect(rowHeight == 1 ? i - 14 : i + cellHeight - 6, j - 5, 21, 30);
    }

    /**
     * Table i (when within 1..j, else the cursor k) and the seat last selected there.
     */
    public int[] getCellBounds(int i, int j, int k)
    {
        if(i < 1 || i > j)
        {
            return new int[] {k, rowHeight};
        }
        return new int[] {i, selectedName.equals("" + i) ? selectedIndex : 1};
    }
}
