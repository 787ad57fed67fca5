package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * A TimerTask that passes the same stored values to the listener on every run, repeated runs
 * included.
 */
public class CallbackTask extends TimerTask
{

    private ResultListener listener = null;
    private String key;
    private Hashtable params;
    private int code;
    public static int MODE_CLOCK = 1;
    public static int MODE_SCHEDULED = 2;
    public static int MODE_STOP = 3;

    /**
     * 构造方法
     * @param listener 计时器监听器对象
     * @param code 序列码
     * @param key 标识符
     * @param params 连接数据选项
     */
    public CallbackTask(ResultListener listener, int code, String key, Hashtable params)
    {
        this.listener = listener;
        this.code = code;
        this.key = key;
        this.params = params;
    }

    /**
     * 执行任务
     */
    public void run()
    {
        // Runs on the Timer's thread, or on the Thread it is handed to; the listener must not be
        // null.
        this.listener.onResult(this.code, this.key, this.params);
    }
}
