/*
 * Groups image codes into fixed lists. Every code in them is a key of ImageCache.frameSizes, and
 * allCodes holds all 25 of those keys.
 */
package unnamed;

public class ItemCodes
{
    public static final int sellCodes[] =
    {
        229, 10
    };
    public static final int buyCodes[] =
    {
        229, 10
    };
    public static final int bombCodes[] =
    {
        11, 150, 151, 1, 210, 192
    };
    public static final int shelterCodes[] =
    {
        10, 150, 151, 1, 210, 192
    };
    public static final int rockCodes[] =
    {
        11, 819, 210
    };
    /**
     * Rows have 3, 3 and 7 codes.
     */
    public static final int groupCodes[][] =
    {
        {
            800, 801, 809
        }, {
            1000, 1001, 1002
        }, {
            900, 901, 902, 903, 909, 919, 929
        }
    };
    /**
     * Holds all 13 codes of groupCodes plus 10 and 819.
     */
    public static final int knownCodes[] =
    {
        10, 900, 901, 902, 903, 909, 919, 929, 819, 800, 801, 809, 1000, 1001, 1002
    };
    public static final int allCodes[] =
    {
        1, 10, 11, 229, 150, 151, 210, 800, 801, 809, 900, 901, 902, 903, 909, 919, 929, 
        1000, 1001, 1002, 701, 702, 703, 192, 819
    };
}
