package unnamed;

/**
 * Repeats a held game action for canvases whose device sends no repeat events: after repeatDelay
 * ticks of holding, the callback gets the action once every tickInterval ms.
 */
public class KeyRepeater implements Runnable
{
    /**
     * Static, so the timings set by one game apply to every repeater.
     */
    public static long tickInterval = 50L;
    public static int repeatDelay = 4;
    private IndexCallback callback;
    private int heldAction = 0;
    private int heldTicks = 0;

    public KeyRepeater(IndexCallback callback)
    {
        this.callback = callback;
    }

    /**
     * The thread runs while GameData.running is true.
     */
    public void start()
    {
        new Thread(this).start();
    }

    public synchronized void press(int action)
    {
        heldAction = action;
        heldTicks = 0;
    }

    /**
     * Only the action being held is released; 0 means none.
     */
    public synchronized void release(int action)
    {
        if(heldAction == action)
        {
            heldAction = 0;
        }
    }

    public void run()
    {
        while(GameData.running)
        {
            try
            {
                Thread.sleep(tickInterval);
            }
            catch(InterruptedException e)
            {
            }
            int action = 0;
            synchronized(this)
            {
                if(heldAction != 0 && ++heldTicks > repeatDelay)
                {
                    action = heldAction;
                }
            }
            if(action != 0)
            {
                callback.accept(action);
            }
        }
    }
}
