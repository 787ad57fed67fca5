package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage
{
    public static char specialChars[] =
    {
        39, 126, 38
    };

    public static final String toUtf8(String s)
    {
        try
        {
            // Reads each char as one byte and decodes the bytes as UTF-8; returns "" if an
            // encoding is not supported.
            byte abyte0[] = s.getBytes("ISO8859-1");
            return new String(abyte0, "UTF-8");
        }
        catch(Exception exception)
        {
        }
        return "";
    }

    public static final boolean containsSpecialChar(String s)
    {
        // Null or empty counts as containing a special character.
        if(s == null || s.equals(""))
        {
            return true;
        }
        for(int i = 0; i < specialChars.length; i++)
        {
            if(s.indexOf(specialChars[i]) != -1)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The store is deleted first so it holds a single record, id 1, which readRecord reads. A
     * failed delete, as when the store does not exist, is ignored.
     */
    public static boolean saveRecord(byte abyte0[], String s)
    {
        RecordStore recordstore = null;
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(RecordStoreException recordstoreexception) { }
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            if(abyte0 != null)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
                recordstore.closeRecordStore();
                return true;
            }
            // Null data leaves an empty store and returns false.
            recordstore.closeRecordStore();
            return false;
        }
        catch(RecordStoreException recordstoreexception1)
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreException recordstoreexception2)
            {
                return false;
            }
        }
        return false;
    }

    public static byte[] readRecord(String s)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, false);
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            return abyte0;
        }
        catch(RecordStoreException recordstoreexception)
        {
            try
            {
                if(recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch(RecordStoreException recordstoreexception1)
            {
                return null;
            }
        }
        // A missing store or a failed read gives null.
        return null;
    }

    public static boolean saveImage(byte abyte0[], String s)
    {
        // The "i_" and "s_" prefixes keep images and settings in separate store names; record
        // store names are limited to 32 characters.
        return saveRecord(abyte0, "i_" + s);
    }

    public static byte[] loadImage(String s)
    {
        return readRecord("i_" + s);
    }

    public static String loadString(String s)
    {
        byte abyte0[] = readRecord("s_" + s);
        if(abyte0 != null)
        {
            // Uses the platform default encoding, matching saveSetting.
            return new String(abyte0);
        }
        return "";
    }

    /**
     * The value comes first and the key second.
     */
    public static void saveSetting(String s, String s1)
    {
        byte abyte0[] = s.getBytes();
        saveRecord(abyte0, "s_" + s1);
    }

    /**
     * loadAll reads only U_ and P_; the L_ value is read by loadLevel, which returns "-1" when it
     * is absent.
     */
    public static void saveAll(String s, String s1, String s2)
    {
        byte abyte0[] = s.getBytes();
        byte abyte1[] = s1.getBytes();
        byte abyte2[] = s2.getBytes();
        saveRecord(abyte0, "U_");
        saveRecord(abyte1, "P_");
        saveRecord(abyte2, "L_");
    }

    public static String[] loadAll()
    {
        String as[] =
        {
            "", ""
        };
        byte abyte0[] = readRecord("U_");
        byte abyte1[] = readRecord("P_");
        if(abyte0 != null)
        {
            as[0] = new String(abyte0);
        }
        if(abyte1 != null)
        {
            as[1] = new String(abyte1);
        }
        return as;
    }

    public static String loadLevel()
    {
        byte abyte0[] = readRecord("L_");
        if(abyte0 != null)
        {
            return new String(abyte0);
        }
        return "-1";
    }
}
