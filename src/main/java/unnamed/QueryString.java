package unnamed;

import java.util.Vector;

/**
 * 返回数据基础类
 */
public class QueryString
{

    private String query = null;

    /**
     * 构造方法
     * @param s 返回数据对象字符串
     */
    public QueryString(String s)
    {
        // Null or empty input becomes eight zeros, so getCode returns 0 instead of throwing.
        if(s == null || s.equals(""))
        {
            query = "00000000";
        }
        else
        {
            query = s;
        }
    }

    /**
     * 获取操作码
     * @return 操作码
     */
    public final int getCode()
    {
        // The first four characters must be digits, or this throws NumberFormatException;
        // "0012..." gives 12.
        return Integer.parseInt(query.substring(0, 4));
    }

    /**
     * 获取返回数据字符串
     * @return 返回数据字符串
     */
    public final String getQuery()
    {
        return query;
    }

    /**
     * 解析字符串
     * @param i 取值开始位置
     * @param j 取值结束位置
     * @return 长整数
     */
    public final long parseLongRange(int i, int j)
    {
        // Start index is inclusive and end exclusive; the range must hold only a number.
        return Long.parseLong(query.substring(i, j));
    }

    /**
     * 获取对象中单独一项的值
     * @param s 参数名称
     * @return 值
     */
    public final String getParam(String s)
    {
        int i = query.indexOf(s + "=");
        // Only a name at the start or after '?' or '&' counts: "ab=1&b=2" with "b" gives "2".
        while(i > 0 && query.charAt(i - 1) != '?' && query.charAt(i - 1) != '&')
        {
            i = query.indexOf(s + "=", i + 1);
        }
        if(i == -1)
        {
            return null;
        }
        // The value runs from after the '=' to the next '&' or the end: "a=1&b=22" with "b" gives
        // "22".
        int j = query.indexOf("=", i - 1) + 1;
        int k = query.indexOf("&", i);
        if(k == -1)
        {
            k = query.length();
        }
        return query.substring(j, k);
    }

    /**
     * 解析数据行
     * @param as 字段名称列表
     * @return 返回数据行列表
     */
    public final Vector parseRecords(String as[])
    {
        // Fields are searched from where the previous one ended, so they must appear in the order
        // given; one String[] is added per record.
        int i = 0;
        int j = 0;
        Vector vector = new Vector();
        while(query.length() - i > 1)
        {
            String as1[] = new String[as.length];
            for(int k = 0; k < as.length; k++)
            {
                String s = as[k];
                int l = query.indexOf(s, i);
                // A field not found from here leaves the record incomplete; it is dropped.
                if(l == -1)
                {
                    return vector;
                }
                int i1 = query.indexOf("=", l) + 1;
                int j1 = query.indexOf("&", l);
                if(j1 == -1)
                {
                    j1 = query.length();
                }
                as1[k] = query.substring(i1, j1);
                i = j1;
            }

            vector.addElement(as1);
        }
        return vector;
    }

    /**
     * Each closing quote also opens the next value, so values are the text between consecutive
     * quotes: "'a'b'" with 2 gives {"a","b"}. A record left incomplete when quotes run out is
     * dropped.
     */
    public final Vector parseQuoted(int i)
    {
        int j = 0;
        int k = 0;
        Vector vector = new Vector();
        while(query.length() - j > 1)
        {
            String as[] = new String[i];
            for(int l = 0; l < i; l++)
            {
                int i1 = query.indexOf("'", j) + 1;
                if(i1 == 0)
                {
                    return vector;
                }
                j = i1;
                i1 = query.indexOf("'", j);
                if(i1 == -1)
                {
                    i1 = query.length();
                }
                as[l] = query.substring(j, i1);
                j = i1;
            }

            vector.addElement(as);
        }
        return vector;
    }

    public int length()
    {
        return query.length();
    }
}
