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
    public static int rowHeight = 1;
    public static int cellHeight = 30;
    public static String selectedName = "";
    public static int selectedIndex = -1;
    public static int pageSize = 21;
    public static Main mainApp;
    /**
     * Rows are String[] with at least 13 entries; load writes indexes 7 and 12.
     */
    public Hashtable rowsByKey;

    public abstract void refreshLayout();

    /**
     * The selection is static and shared by all tables; isSelected needs both name and index to
     * match.
     */
    public static final void selectRow(String s, int i)
    {
        selectedName = s;
        selectedIndex = i;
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
     * @param s 数据表名称
     * @param i 行编码
     * @return 选中状态
     */
    public static final boolean isSelected(String s, int i)
    {
        return selectedName.equals(s) && selectedIndex == i;
    }

    /**
     * 初始化
     * @param s 数据表名称
     * @param baseMidlet 主程序对象
     */
    public static final void setup(String s, Main baseMidlet)
    {
        tableName = s;
        mainApp = baseMidlet;
    }

    /**
     * With a null tablemap, tableName must be "Table2", or tablemap1 stays null and the next line
     * throws.
     */
    public static final TableMap load(QueryString querystring, Hashtable hashtable, TableMap tablemap)
    {
        TableMap tablemap1 = null;
        if(tablemap == null)
        {
            if(tableName.equals("Table2"))
            {
                tablemap1 = new Table2Map(hashtable, mainApp);
            }
        }
        else
        {
            tablemap1 = tablemap;
        }
        tablemap1.rowsByKey = hashtable;
        Enumeration enumeration = hashtable.elements();
        String as1[];
        // Index 7 of every row is reset to "1" first, so rows no record mentions end as "1".
        while(enumeration.hasMoreElements())
        {
            as1 = (String[])enumeration.nextElement();
            as1[7] = "1";
        }
        // Each record has six fields: [0] key in this map, [1] kept when not empty, [2] and [3]
        // row keys, [4] and [5] their new index 7 values.
        Vector vector = querystring.parseQuoted(6);
        int i = 0;
        for(; i < vector.size(); i++)
        {
            String as[] = (String[])vector.elementAt(i);
            // The entry is always removed first, so a record whose [1] is empty deletes it.
            tablemap1.remove(as[0]);
            if(!as[1].equals(""))
            {
                tablemap1.put(as[0], as);
            }
            if(!as[2].equals("") && !as[4].equals(""))
            {
                as1 = (String[])hashtable.get(as[2]);
                if(as1 != null)
                {
                    as1[7] = as[4];
                    // Index 12 of the row gets the record key; if [2] and [3] name the same row,
                    // the values from [3] win.
                    as1[12] = as[0];
                }
            }
            if(!as[3].equals("") && !as[5].equals(""))
            {
                as1 = (String[])hashtable.get(as[3]);
                if(as1 != null)
                {
                    as1[7] = as[5];
                    as1[12] = as[0];
                }
            }
        }

        return tablemap1;
    }

    public abstract int size();

    public abstract Vector getRowsPage(int i);

    public abstract String[] getRow(int i, int j);

    public abstract void onReset();

    public abstract void drawCell(Graphics g, String s, int i, int j, int k);

    public abstract void drawHeader(Graphics g, String s, int i, int j, int k);

    public abstract int[] getCellBounds(int i, int j, int k);
}
