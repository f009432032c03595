/*
 * Runs token generation once in the background through AgentManager and turns the outcome into
 * either a token string or a formatted error token. A caller takes the shared instance from
 * getInstance, sets the server URL, handlers, optional data and check flags, then executes it with
 * a Context. doInBackground hands these settings to AgentManager, generates the token and sorts
 * network and engine errors into status and statusCode. onPostExecute then delivers the result to
 * the handler and listener, while getToken and getTokenByHandler read the same fields from other
 * threads. getToken, clear and cancellation drop the shared instance so the next getInstance
 * builds a fresh task, as an AsyncTask can be executed only once.
 */
package dorlato.codeguard.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import dorlato.codeguard.device.DeviceManager;
import dorlato.codeguard.util.BtwLog;
import dorlato.codeguard.util.Const;

public class CodeGuardTask extends AsyncTask<Context, Void, Boolean> {
    public static final int ERR_CONNECTION_REFUSED = 101;
    public static final int ERR_CONNECTION_TIMEOUT = 102;
    public static final int ERR_ENGINE_CONNECTION = 121;

    /**
     * Static, so setMaxTimeout changes the limit for every later instance too; with the 500 ms
     * poll step the default of 10000 gives 20 polls.
     */
    static int MAX_TIMEOUT = 10000;

    private static String category;
    private static String appName;
    private static String appVersion;

    /**
     * Shared instance handed out by getInstance; nulling it does not stop a task that is already
     * running.
     */
    private static CodeGuardTask mTask;

    /**
     * Written by doInBackground on the worker thread and read by the polling threads; null means
     * the token is not ready yet or generation ended in an error.
     */
    private String TOKEN = null;
    private String etcData = null;
    private String rootingInfo = null;
    private String taskInfo = null;
    private Handler mHandler;
    private int whatMessage;

    private Handler mTokenHandler;
    private int tokenWhatMessage;

    private String serverUrl = "";

    private String status = "";
    private boolean usingIpAddress = false;
    /**
     * Stays -1 until doInBackground runs, then becomes 0 on success or one of the ERR_ codes on
     * failure.
     */
    private int statusCode = -1;
    private boolean isShotErrLog = false;
    private boolean isEncToken = false;
    private boolean is64Enabled = true;
    private long durationTime;

    private boolean isCheckEmulator = false;
    private boolean isCheckDebugging = false;
    private boolean isODEX = false;
    private Context mContext;
    private AgentManager.CallbackListener listener;
    /**
     * Holds the text after the first "&&" of a network error token, which is copied into the
     * refused and timeout error strings.
     */
    private String mTimeoutStatus = "";

    private CodeGuardTask() {
        BtwLog.d("new Instance");
    }

    /**
     * Synchronized on the class so two threads calling at once cannot each create an instance.
     */
    public static CodeGuardTask getInstance() {
        synchronized (CodeGuardTask.class) {
            if (mTask == null) {
                mTask = new CodeGuardTask();
            }
            return mTask;
        }
    }

    public void setListener(AgentManager.CallbackListener listener) {
        this.listener = listener;
    }

    @Deprecated
    public void setAppInfo(Context context, String category, String appName, String version) {
        BtwLog.d("setAppInfo, category: " + category + ", name: " + appName + ", version: " + version);
        AgentManager mgr = AgentManager.getInstance();
        mgr.setAppInfo(appName, version);
        mgr.setContext(context);
        BtwLog.d("setAppInfo, Thread [" + Thread.currentThread().toString() + "]");
    }

    public void setAppInfo(Context context, String appName, String version) {
        BtwLog.d("setAppInfo, category: " + category + ", name: " + appName + ", version: " + version);
        AgentManager mgr = AgentManager.getInstance();
        mgr.setAppInfo(appName, version);
        mgr.setContext(context);
        BtwLog.d("setAppInfo, Thread [" + Thread.currentThread().toString() + "]");
    }

    public void setServerUrl(String url) {
        setServerUrl(url, false);
    }

    public void setServerUrl(String url, boolean usingIpAddress) {
        this.usingIpAddress = usingIpAddress;
        serverUrl = url;
    }

    public void setHandler(Handler handler, int tokenMsg) {
        mHandler = handler;
        whatMessage = tokenMsg;
    }

    /**
     * Starts a thread that polls TOKEN every 500 ms and then sends a message to the given handler.
     * The message is sent even if no token arrives, so on timeout the handler receives an error
     * token built by getTokenP.
     */
    public void getTokenByHandler(Handler handler, int what) {
        BtwLog.d("getTokenByHandler, start");
        mTokenHandler = handler;
        tokenWhatMessage = what;
        new Thread() {
            @Override
            public void run() {
                // For example, 10000 / 500 = 20 polls, about 10 s; a MAX_TIMEOUT below 500 gives
                // zero polls, so the message is sent at once.
                final int maxRetry = MAX_TIMEOUT / 500;
                for (int i = 0; i < maxRetry; i++) {
                    // Error results reset TOKEN to null in doInBackground, so on any failure this
                    // loop waits out the full timeout before reporting.
                    if (TOKEN != null) break;

                    if (BtwLog.DEBUG) BtwLog.d("getTokenByHandler... " + (i + 1));

                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                BtwLog.d("getTokenByHandler, send complete message to handler, whatMsg: " + CodeGuardTask.this.whatMessage);
                Message msg = new Message();
                msg.what = tokenWhatMessage;
                msg.obj = getTokenP();
                mTokenHandler.sendMessage(msg);
            }
        }.start();
    }

    public void setEtcData(String etc) {
        etcData = etc;
    }

    public void setTaskInfo(String taskinfo) {
        taskInfo = taskinfo;
    }

    public void setRootingInfo(String rootingInfo) {
        this.rootingInfo = rootingInfo;
    }

    public void setShotErrLog(boolean enable) {
        isShotErrLog = enable;
    }

    public String getEtcData() {
        return etcData;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setMaxTimeout(int time) {
        MAX_TIMEOUT = time;
    }

    public int getMaxTimeOut() {
        return MAX_TIMEOUT;
    }

    public void setEncToken(boolean isEnc) {
        isEncToken = isEnc;
    }

    public boolean isEncToken() {
        return isEncToken;
    }

    public void setCheckEmulator(boolean check) {
        isCheckEmulator = check;
    }

    public void setCheckDebugging(boolean check) {
        isCheckDebugging = check;
    }

    /**
     * commit writes the GETMODE flag synchronously, so it is on disk when this method returns.
     */
    public void setGetMode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("GETMODE", true);
        editor.commit();
    }

    /**
     * Builds the same result as getToken but without logging or dropping the shared instance,
     * which lets the handler paths call it while the task stays reusable through getInstance.
     */
    private String getTokenP() {
        String result;
        if (TOKEN == null || TOKEN.length() == 0) {
            String log = AgentManager.getStatusLog();
            String tStatus = mTimeoutStatus;
            // The default branch is written first but still runs only for codes other than 101 and
            // 102, which includes -1, 0 and 121.
            switch (statusCode) {
            default:
                if (status == null) status = "Connection Engine Error";
                log = AgentManager.formatToken("CG_CONN_ENGINE01", status, "CG_CONN_ENGINE");
                break;
            case ERR_CONNECTION_REFUSED:
                log = AgentManager.formatToken("CG_CONN_REFUSED01", "Connection Refused", "CG_CONN_REFUSED(agent:" + log + "&&" + tStatus + ")" + Build.MODEL + "(" + Build.VERSION.RELEASE + ")url:" + serverUrl);
                break;
            case ERR_CONNECTION_TIMEOUT:
                log = AgentManager.formatToken("CG_CONN_TIMEOUT01", "Connection Timeout", "CG_CONN_TIMEOUT(agent:" + log + "&&" + tStatus + ")" + Build.MODEL + "(" + Build.VERSION.RELEASE + ")url:" + serverUrl);
                break;
            }
            result = log;
        } else {
            result = TOKEN;
        }
        // The device checks run after the token is chosen and override even a valid TOKEN. Each
        // later failing check overwrites the earlier one, so an ODEX mismatch wins when several
        // apply.
        if (isCheckDebugging) {
            if (DeviceManager.isDebuggging()) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isDebuggging", "CG_CONN_ENGINE");
            }
        }
        if (isCheckEmulator) {
            if (DeviceManager.isEmulator()) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isEmulator", "CG_CONN_ENGINE");
            }
        }

        if (isODEX) {
            if (!AgentManager.getInstance().checkODexEX(mContext)) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isOdexModify", "CG_CONN_ENGINE");
            }
        }
        return result;
    }

    /**
     * The result is built the same way as in getTokenP, but this method also logs it and releases
     * the shared instance afterwards.
     */
    public String getToken() {
        BtwLog.d("getToken : " + TOKEN);
        String result;
        if (TOKEN == null || TOKEN.length() == 0) {
            String log = AgentManager.getStatusLog();
            String tStatus = mTimeoutStatus;
            switch (statusCode) {
            default:
                if (status == null) status = "Connection Engine Error";
                log = AgentManager.formatToken("CG_CONN_ENGINE01", status, "CG_CONN_ENGINE");
                break;
            case ERR_CONNECTION_REFUSED:
                log = AgentManager.formatToken("CG_CONN_REFUSED01", "Connection Refused", "CG_CONN_REFUSED(agent:" + log + "&&" + tStatus + ")" + Build.MODEL + "(" + Build.VERSION.RELEASE + ")url:" + serverUrl);
                break;
            case ERR_CONNECTION_TIMEOUT:
                log = AgentManager.formatToken("CG_CONN_TIMEOUT01", "Connection Timeout", "CG_CONN_TIMEOUT(agent:" + log + "&&" + tStatus + ")" + Build.MODEL + "(" + Build.VERSION.RELEASE + ")url:" + serverUrl);
                break;
            }
            BtwLog.d("getToken error: " + log);
            result = log;
        } else {
            result = TOKEN;
        }

        if (isCheckDebugging) {
            if (DeviceManager.isDebuggging()) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isDebuggging", "CG_CONN_ENGINE");
            }
        }
        if (isCheckEmulator) {
            if (DeviceManager.isEmulator()) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isEmulator", "CG_CONN_ENGINE");
            }
        }

        if (isODEX) {
            if (!AgentManager.getInstance().checkODexEX(mContext)) {
                result = AgentManager.formatToken("CG_CONN_ENGINE01", "isOdexModify", "CG_CONN_ENGINE");
            }
        }
        // Only the static reference is cleared; this object's fields keep their values for anyone
        // still holding it.
        mTask = null;
        return result;
    }

    /**
     * Drops both the token and the shared instance, so the next getInstance returns a new task
     * with default settings.
     */
    public void clear() {
        BtwLog.d("clear: " + TOKEN);
        TOKEN = null;
        mTask = null;
    }

    public void close() {
        BtwLog.d("close");
        clear();
    }

    public String getStatusMsg() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setODEX(boolean b) {
        isODEX = b;
    }

    /**
     * Blocks the calling thread for up to maxRetry × 500 ms until TOKEN is set; for example, 20
     * retries wait at most about 10 s.
     */
    void checkTask(int maxRetry) {
        for (int i = 0; i < maxRetry; i++) {
            if (TOKEN != null) {
                break;
            }
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        BtwLog.d("onPreExecute");
        // Runs before doInBackground and clears TOKEN so that pollers never pick up a token from
        // an earlier run.
        TOKEN = null;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        durationTime = System.currentTimeMillis();
        // The first Context argument is required; calling execute with no arguments fails here
        // with an index error.
        mContext = params[0];

        BtwLog.d("doInBackground, Thread [" + Thread.currentThread().toString() + "]");
        AgentManager mgr = AgentManager.getInstance();
        mgr.setContext(mContext);

        status = "ENGINE IS NOT CONNECTED";
        statusCode = ERR_ENGINE_CONNECTION;
        // The flag is only ever set to true in AgentManager here, so passing false does not turn
        // off a value that is already set.
        if (isShotErrLog) AgentManager.isShotErrLog = true;

        status = "ENGINE IS CONNECTED";
        statusCode = -1;

        if (!TextUtils.isEmpty(etcData)) {
            mgr.setEtcData(etcData);
        }

        if (!TextUtils.isEmpty(rootingInfo)) {
            mgr.setRootingInfo(rootingInfo);
        }

        if (!TextUtils.isEmpty(taskInfo)) {
            mgr.setTaskInfo(taskInfo);
        }

        mgr.setEncToken(isEncToken);
        // The URL is rewritten in place, so the later error strings report the IP-based form
        // rather than the one the caller gave.
        if (usingIpAddress) {
            serverUrl = AgentManager.arrangeUrlWithIp(serverUrl);
            BtwLog.d("serverUrlToIP : " + serverUrl);
        }
        TOKEN = mgr.generateToken(params[0], serverUrl);

        BtwLog.d("doInBackground token : " + TOKEN);

        // Errors are found by substring. 000 means refused, 001 to 005 mean timeout, and an engine
        // load error keeps the whole token as status. Any other non-null token counts as success
        // with code 0. Each error branch nulls TOKEN so that readers build an error token instead.
        if (TOKEN == null) {
            status = "TOKEN NOT GENERATE";
        } else if (TOKEN.indexOf("E101_NET_ERROR_000") != -1) {
            status = "CONNECTION REFUSED";
            statusCode = ERR_CONNECTION_REFUSED;
            try {
                // Takes the second segment; for example, "E101_NET_ERROR_000&&detail" gives
                // "detail". With no "&&" the index error is caught and mTimeoutStatus keeps its
                // earlier value.
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_NET_ERROR_001") != -1) {
            status = "CONNECTION TIMEOUT";
            statusCode = ERR_CONNECTION_TIMEOUT;
            try {
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_NET_ERROR_002") != -1) {
            status = "CONNECTION TIMEOUT";
            statusCode = ERR_CONNECTION_TIMEOUT;
            try {
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_NET_ERROR_003") != -1) {
            status = "CONNECTION TIMEOUT";
            statusCode = ERR_CONNECTION_TIMEOUT;
            try {
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_NET_ERROR_004") != -1) {
            status = "CONNECTION TIMEOUT";
            statusCode = ERR_CONNECTION_TIMEOUT;
            try {
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_NET_ERROR_005") != -1) {
            status = "CONNECTION TIMEOUT";
            statusCode = ERR_CONNECTION_TIMEOUT;
            try {
                mTimeoutStatus = TOKEN.split("&&")[1];
            }
            catch (Exception e) {

            }

            TOKEN = null;
        } else if (TOKEN.indexOf("E101_ENGINE_LOAD_ERROR") != -1) {
            status = TOKEN;
            statusCode = ERR_ENGINE_CONNECTION;
            TOKEN = null;
        } else {
            statusCode = 0;
        }

        // Returns true on every path, so the outcome has to be read from TOKEN and statusCode
        // rather than from this result.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == null) BtwLog.d("onPostExecute result null");

        // durationTime holds the start timestamp until here and is then replaced by the elapsed
        // milliseconds.
        durationTime = System.currentTimeMillis() - durationTime;
        BtwLog.d("[!] TIME for TOKEN GENEARTION: " + durationTime + "ms");

        BtwLog.d("onPostExecute, Thread [" + Thread.currentThread().toString() + "]");
        // Runs on the main thread after doInBackground. The listener is called with 1 whether or
        // not a token was produced.
        if (mHandler != null) {
            BtwLog.d("onPostExecute, send complete message to handler, whatMsg: " + whatMessage);
            Message msg = new Message();
            msg.what = whatMessage;
            msg.obj = getTokenP();
            mHandler.sendMessage(msg);
        }

        if (listener != null) listener.result(1);
    }

    @Override
    protected void onCancelled() {

        // Clearing the shared instance lets the next getInstance create a task that can be
        // executed again.
        mTask = null;
        super.onCancelled();
    }
}
