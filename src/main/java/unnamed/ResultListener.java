/*
 * Callback that CallbackTask.run invokes with its stored code, key and parameters.
 */
package unnamed;

import java.util.Hashtable;

public interface ResultListener
{
    public void onResult(int status, String action, Hashtable params);
}
