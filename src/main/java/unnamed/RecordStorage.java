/*
 * Stores byte arrays in MIDP record stores, one store per key holding one record. Store names
 * carry prefixes: "i_" for images, "s_" for settings, and "U_", "P_" and "L_" for the saved name,
 * password and game index. saveRecord deletes the store before writing, so each save replaces the
 * value. readRecord reads record ID 1, which is the first record added to a new store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStorage
{
    public static char specialChars[] =
    {
        39, 126, 38
    };

    public static final String toUtf8(String text)
    {
        try
        {
            // Each char is taken as one byte and the bytes are decoded as UTF-8. This turns a
            // string read one byte per char back into its UTF-8 text, or gives "" if an encoding
            // is unsupported.
            byte bytes[] = text.getBytes("ISO8859-1");
            return new String(bytes, "UTF-8");
        }
        catch(Exception e)
        {
        }
        return "";
    }

    public static final boolean containsSpecialChar(String text)
    {
        // Null or empty counts as containing a special character, so callers rejecting on true
        // also reject blanks.
        if(text == null || text.equals(""))
        {
            return true;
        }
        for(int i = 0; i < specialChars.length; i++)
        {
            if(text.indexOf(specialChars[i]) != -1)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean saveRecord(byte data[], String name)
    {
        RecordStore store = null;
        try
        {
            // A missing store throws here, which is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch(RecordStoreException e) { }
        try
        {
            store = RecordStore.openRecordStore(name, true);
            // Null data leaves an empty store and returns false.
            if(data != null)
            {
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
            return false;
        }
        catch(RecordStoreException e)
        {
            try
            {
                // After a failed open or write the store is closed if it was opened, and false is
                // returned.
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException e2)
            {
                return false;
            }
        }
        return false;
    }

    public static byte[] readRecord(String name)
    {
        RecordStore store = null;
        try
        {
            // false means a missing store throws instead of being created, and null is returned.
            store = RecordStore.openRecordStore(name, false);
            byte data[] = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch(RecordStoreException e)
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException e2)
            {
                return null;
            }
        }
        return null;
    }

    public static boolean saveImage(byte data[], String code)
    {
        return saveRecord(data, "i_" + code);
    }

    public static byte[] loadImage(String code)
    {
        return readRecord("i_" + code);
    }

    public static String loadString(String key)
    {
        byte data[] = readRecord("s_" + key);
        if(data != null)
        {
            return new String(data);
        }
        // A missing key reads as "", the same as a saved empty string.
        return "";
    }

    public static void saveSetting(String value, String key)
    {
        // Writes with the platform's default encoding, which loadString also uses to decode.
        byte data[] = value.getBytes();
        saveRecord(data, "s_" + key);
    }

    /**
     * loadAll reads only U_ and P_; the L_ value, the game's index, is read by loadGameIndex,
     * which returns "-1" when it is absent.
     */
    public static void saveAll(String name, String password, String game)
    {
        byte nameBytes[] = name.getBytes();
        byte passwordBytes[] = password.getBytes();
        byte gameBytes[] = game.getBytes();
        // Each value goes to its own store. A null argument throws before anything is written.
        saveRecord(nameBytes, "U_");
        saveRecord(passwordBytes, "P_");
        saveRecord(gameBytes, "L_");
    }

    public static String[] loadAll()
    {
        String saved[] =
        {
            "", ""
        };
        byte name[] = readRecord("U_");
        byte password[] = readRecord("P_");
        if(name != null)
        {
            saved[0] = new String(name);
        }
        if(password != null)
        {
            saved[1] = new String(password);
        }
        // A missing name or password comes back as "".
        return saved;
    }

    public static String loadGameIndex()
    {
        byte game[] = readRecord("L_");
        if(game != null)
        {
            return new String(game);
        }
        return "-1";
    }
}
