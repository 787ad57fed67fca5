/*
 * Wraps one server reply whose first four characters are a number. The rest is read either as
 * name=value pairs joined by '&' or as fields separated by single quotes. Null or empty input
 * becomes "00000000", so getCode then returns 0 instead of throwing. parseRecords and parseQuoted
 * scan left to right, collecting fields into String arrays, one per record.
 */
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
     * @param line 返回数据对象字符串
     */
    public QueryString(String line)
    {
        if(line == null || line.equals(""))
        {
            query = "00000000";
        }
        else
        {
            query = line;
        }
    }

    /**
     * 获取操作码
     * @return 操作码
     */
    public final int getCode()
    {
        // "0012…" gives 12. A non-digit prefix throws NumberFormatException.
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
     * @param start 取值开始位置
     * @param end 取值结束位置
     * @return 长整数
     */
    public final long parseLongRange(int start, int end)
    {
        // start is inclusive and end exclusive, as in substring.
        return Long.parseLong(query.substring(start, end));
    }

    /**
     * 获取对象中单独一项的值
     * @param name 参数名称
     * @return 值
     */
    public final String getParam(String name)
    {
        int start = query.indexOf(name + "=");
        // Only a name at the start or after '?' or '&' counts: "ab=1&b=2" with "b" gives "2".
        while(start > 0 && query.charAt(start - 1) != '?' && query.charAt(start - 1) != '&')
        {
            start = query.indexOf(name + "=", start + 1);
        }
        if(start == -1)
        {
            return null;
        }
        // With a match at index 0, start - 1 is -1, which indexOf treats as 0. For "a=1&b=2" and
        // name "a" the value runs from index 2 up to the '&', giving "1".
        int valueStart = query.indexOf("=", start - 1) + 1;
        int end = query.indexOf("&", start);
        if(end == -1)
        {
            end = query.length();
        }
        return query.substring(valueStart, end);
    }

    /**
     * 解析数据行
     * @param names 字段名称列表
     * @return 返回数据行列表
     */
    public final Vector parseRecords(String names[])
    {
        int pos = 0;
        Vector records = new Vector();
        // A single trailing character is not enough to start another record.
        while(query.length() - pos > 1)
        {
            String record[] = new String[names.length];
            for(int field = 0; field < names.length; field++)
            {
                String name = names[field];
                // The name is matched anywhere from pos on, not only directly before an '='.
                int at = query.indexOf(name, pos);
                // A field not found from here leaves the record incomplete; it is dropped.
                if(at == -1)
                {
                    return records;
                }
                int valueStart = query.indexOf("=", at) + 1;
                int end = query.indexOf("&", at);
                if(end == -1)
                {
                    end = query.length();
                }
                record[field] = query.substring(valueStart, end);
                // Moving pos to the '&' means fields must appear in the order given by names.
                pos = end;
            }

            records.addElement(record);
        }
        return records;
    }

    public final Vector parseQuoted(int count)
    {
        int pos = 0;
        Vector records = new Vector();
        while(query.length() - pos > 1)
        {
            String record[] = new String[count];
            for(int field = 0; field < count; field++)
            {
                // One quote ends a field and opens the next. "'a'b'c'" with count 3 gives
                // {"a","b","c"}, and pos stops on the last quote, leaving one character, so the
                // loop ends.
                int quote = query.indexOf("'", pos) + 1;
                if(quote == 0)
                {
                    // Running out of quotes drops the partly filled record.
                    return records;
                }
                pos = quote;
                quote = query.indexOf("'", pos);
                if(quote == -1)
                {
                    // A field with no closing quote takes the rest of the string.
                    quote = query.length();
                }
                record[field] = query.substring(pos, quote);
                pos = quote;
            }

            records.addElement(record);
        }
        return records;
    }

    public int length()
    {
        return query.length();
    }
}
