/*
 * Holds one shared agent that sets up the protected app and reports on its state. The init
 * overloads store the context and server, extract the dex from the APK in the background, and then
 * run an update check through Updater, telling a Handler or CallbackListener when it ends.
 * generateToken packs extra data (etc data, rooting info, task info) into MainService and returns
 * its token, with STATUS appended to error tokens. Separate methods compare the compiled dex in
 * the dalvik cache against saved metadata or an encoded hash, and broadcast a blocking intent when
 * they differ.
 */
package dorlato.codeguard.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.text.TextUtils;

import dorlato.codeguard.engine.MainService;
import dorlato.codeguard.engine.Updater;
import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;
import dorlato.codeguard.util.BtwUtil;
import dorlato.codeguard.util.Const;
import dorlato.codeguard.util.LogUtils;
import dorlato.codeguard.util.LogcatProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class AgentManager {

	private int whatMessage;
	static final int UPDATE_PROGRESS	= 0;
	static final int UPDATE_MSG	= 1;
	/**
	 * Static progress trail shared by every call: it starts as "0", init appends ",1" and
	 * generateToken appends ",60", so after one of each it reads "0,1,60". The error formatters
	 * shorten it and replace '#' in place, so those changes persist.
	 */
	static String STATUS		= "0";					//엔진상태 입력
	/**
	 * Picks the cap used when STATUS is shortened: 200 characters when true, 1000 when false.
	 */
	static boolean isShotErrLog =false;

	private static String currentVersion	= "0.0";
	/**
	 * Lazily created singleton, guarded by the class lock in getInstance.
	 */
	private static AgentManager agentManager = null;
	private String etcData					= null;
	private String updateServer;
	private boolean rootingCheck			= true;		// 루팅 체크 여부
	private boolean rooting 				= false;	// 돌파기 정보가 있는경우 전송한다.
	private String rootingInfo				= null;
	private static Handler mHandler;
	private String appName, appVersion, challenge;
	private String taskInfo					= null;
	private boolean isUpdated				= false;
	private boolean isCanceled				= false;
	private boolean isEncToken				= false;
	private Handler mInitHandler;
	private Context context;
	private CallbackListener listener;
	private String category;
	private String mCert;

	private String DEX_PROVE;
	private byte[] mKey;
	private Updater mUpdater;
	private FileObserver fileObserver;		// odex watcher, held so it is not collected

	private static boolean LOGFILE = false;			//logfile 저장여부
	private LogcatProcessor mLoggerProcess  = null;
	/**
	 * Logcat lines collected by LogProcess while debug logging runs; writes are guarded by the
	 * AgentManager monitor.
	 */
	private ArrayList<String>	mLogs 		= new ArrayList<String>(100);
	private File        		mTempLogFile= null;

	private static final String ENGINE_NET_ERROR	= "E101_NET_ERROR";
	private static final String ENGINE_LOAD_ERROR	= "E101_ENGINE_LOAD_ERROR";
	private static final String ENGINE_LOAD_ERROR2	= "E101_ENGINE_LOAD_ERROR2";
	private static final String ENGINE_LOAD_ERROR0_12 = "E101_ENGINE_LOAD_ERROR0_12";

	private static final int CHECK_INTERVAL	= 500;
	private static final int CHECK_TIMES	= 8;

	private static final String SI_DELIMETER= "/";
	private static final String DELIMETER	= "##";
	private static final String TK_DELIMETER= "^";

	/**
	 * Every call in the shown code passes 0, on success and on exception alike, so a listener only
	 * learns that the update check has finished.
	 */
	public interface CallbackListener{
		public void result(int status);
	}


	/**
	 * Log capture starts only here, so LOGFILE(true) must be called before the first getInstance
	 * for it to take effect.
	 */
	private AgentManager() {
		rooting = false;
		rootingInfo = null;

		BtwLog.d( Const.VERSION );

		if (BtwLog.DEBUG && LOGFILE) startLog(); //LOG 수집 및 전송 사용
	}

	/**
	 * Every caller shares the same instance, so context, server and app info set by one caller are
	 * seen by all.
	 */
	public static AgentManager getInstance() {
		synchronized (AgentManager.class ) {
			if ( agentManager == null ) {
				agentManager = new AgentManager();
			}
			return agentManager;
		}
	}

	//key 함수
	public void setKey(byte[] key) {
		mKey = key;
	}

	public byte[] getKey() {
		return mKey;
	}

	//Log Flag
	public static void LOGFILE(boolean logfile) {
		LOGFILE = logfile;
	}

	//cert 함수
	public void setCert(String cert) {
		mCert = cert;
	}

	public String getCert() {
		return mCert;
	}

	//listener
	public void setListener(CallbackListener listener){
		this.listener = listener;
	}

	/**
	 * Synchronized so that overlapping calls cannot unzip into the files directory at the same
	 * time; it does nothing until a context has been set.
	 */
	public synchronized void checkZip() {

		if (context != null) {
			File file = new File(context.getFilesDir().getPath() + "/" + Const.classes_dex());
			BtwLog.d("checkZip : " + file.getPath());

			String dstApkPath = context.getApplicationInfo().sourceDir;

			//app 의 last modified
			long apkLastTime = new File(dstApkPath).lastModified();

			//preference 의 last modified
			SharedPreferences pref=context.getSharedPreferences("CodeGuardPref", 0);
			long prefLastTime = pref.getLong("apk_last", 0);

			BtwLog.d("checkZip : " + apkLastTime + ", " + prefLastTime);
			// Extraction is skipped only when the extracted dex exists and the APK's modification
			// time equals the stored "apk_last" value; a reinstall changes that time and forces a
			// new unzip.
			if (file.exists() && apkLastTime == prefLastTime) {
           	 	//unzip 필요없음..
            } else {
    			BtwUtil.unzip(dstApkPath, context.getFilesDir().getPath());
    			BtwLog.d("unzip");
    				
       	 		// The time is recorded only after unzip returns, so if unzip throws, the next call
       	 		// tries again.
       	 		SharedPreferences.Editor edit = pref.edit();
       	 		edit.putLong("apk_last", apkLastTime);
       	 		edit.commit();
			 }
        }
	}

	//category 함수
	/**
	 * update 서버 정보 (category) 설정
	 * @param category : update 서버 정보
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * update 서버 주소 (updateserver) 설정
	 * @param updateServer : update 서버 주소
	 */
	public void setUpdateServer(String updateServer) {
		this.updateServer = updateServer;
	}

	/**
	 * CALLBACK 이벤트 리스너-CallbackListner를 implement한 항목,리스너 설정-초기화 기능함수(appName,appVersion)
	 */
	public void init(Context context, String appName, String appVersion, String server, CallbackListener listener, int timeout) {
		// The app name is also passed on as the category, and ip is false, so the server URL is
		// used as given.
		setAppInfo(appName, appVersion);
		this.listener = listener;
		init(context, appName, server, timeout, false);
	}

	/**
	 * HANDLE 이벤트 리스너-Handler 항목, 리스너 설정-초기화 함수(appName,appVersio)
	 */
	public void init(Context context, String appName,  String appVersion, String server,
			Handler handler, int whatMsg, int timeout ) {
		// Same as the ip overload with ip false.
		init(context, appName, appVersion, server, handler, whatMsg, timeout, false);
	}

	/**
	 * HANDLE 이벤트 리스너-Handler 항목, 리스너 설정-초기화 함수(appName,appVersio), 서버 IPv4, IPv6 구분 처리 포함
	 */
	public void init(Context context, String appName,  String appVersion, String server,
			Handler handler, int whatMsg, int timeout, boolean ip ) {
		// App info must be set first because the update runnable reads appName and appVersion when
		// it runs.
		setAppInfo(appName, appVersion);
		init(context, appName, server, handler, whatMsg, timeout, ip);
	}

	/**
	 * HANDLE 이벤트 리스너-Handler 항목, 리스너 설정-초기화 함수(appName,appVersio)
	 * @deprecated cg agent if 수정
	 */
	@Deprecated
	public void init(Context context, String category, String server, Handler handler, int whatMsg, int timeout ) {
		init(context, category, server, handler, whatMsg, timeout, false );
	}

	/**
	 * HANDLE 이벤트 리스너-Handler 항목, 리스너 설정-초기화 함수(appName,appVersio), 서버 IPv4, IPv6 구분 처리 포함
	 * @deprecated cg agent if 수정
	 */
	@Deprecated
	public void init(Context context, String category, String server, Handler handler, int whatMsg, int timeout, boolean ip) {
		this.mInitHandler	= handler;
		this.whatMessage	= whatMsg;
		// When ip is set, the address is resolved here, and the call below then passes ip as
		// false, so it is not resolved a second time.
		init(context, category, ip ? arrangeUrlWithIp(server) : server, timeout);
	}

	/**
	 * Callback 이벤트 리스너-CallbackListner를 implement한 항목,리스너 설정없는 함수(appName,appVersion)
	 * @deprecated cg agent if 수정
	 */
	@Deprecated
	public void init(Context context, String category, String server, int timeout) {
		init( context, category, server, timeout, false );

	}

	/**
	 * Callback 이벤트 리스너-CallbackListner를 implement한 항목,리스너 설정없는 함수(appName,appVersion)
	 * @deprecated cg agent if 수정
	 */
	@Deprecated
	public void init(Context context, String category, String server, final int timeout, final boolean ip) {
		
		// Common end of every init overload. It throws if context is null, because toString is
		// called before anything else.
		BtwLog.d( "init by context: " + context.toString() );

		this.context	= context;
		this.category	= category;
		this.updateServer	= server;
		this.mUpdater	= new Updater(this.context);

		// Marks that init has been reached in the STATUS trail.
		STATUS += ",1";

		isUpdated = false;

		// The dex extraction runs on its own thread and any exception is swallowed, so init does
		// not wait for it and is not affected by its failure.
		Thread tempThread = new Thread() {
			public void run() {
				try {
					checkZip();
				}catch(Exception e) { }
			}
		};
		tempThread.start();


		// With an Activity, the update check is posted to its UI thread; with any other context it
		// runs on a new thread. Both paths do the same work.
		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(new Runnable(){
                public void run() {
                	try {
                		//IPV6
						if (ip) updateServer = arrangeUrlWithIp(updateServer);
										
	                	BtwLog.d("start check update : runOnUiThread");
	                	// The Updater is set up again with the current fields because another
	                	// caller may have changed them between init and this run.
	                	if (mUpdater == null) 
	                		mUpdater	= new Updater(AgentManager.this.context);
	                	mUpdater.setAppinfo( appName, appVersion );
	                	mUpdater.setTimeOut( timeout );
	                	mUpdater.setContext( AgentManager.this.context );
	                	mUpdater.setServer(updateServer);
	
	                	boolean result	= mUpdater.checkUpdate();	
	                	BtwLog.d("init, checkUpdate res : " + result);
	
	            		// The handler is cleared after one message, so a later init without a
	            		// handler does not notify the old one.
	            		if (mInitHandler != null) {
	    					BtwLog.d("init, 2 send complete message to handler, whatMsg: " + whatMessage);
	    					mInitHandler.sendEmptyMessage(whatMessage);
	    					mInitHandler = null;
	    				}
	            		
	    				if (listener != null) {
	    					listener.result(0);
	    				}
	
		   				BtwLog.d("check update res: " + mUpdater.getStatus());
                	}
                    catch(Exception e) {
                        BtwLog.d("init, exception: " + e.getMessage());
                        if (mInitHandler != null) {
        					BtwLog.d("init, 2 send complete message to handler, whatMsg: " + whatMessage);
        					mInitHandler.sendEmptyMessage(whatMessage);
        					mInitHandler = null;
        				}	
        				if (listener != null) {
        					listener.result(0);
        				}
                    }
            	}
            });
		} else {
			// Same sequence as the Activity branch: configure the Updater, check, then notify the
			// handler once and the listener, whether the check succeeds or throws.
			Thread thread = new Thread(){
				public void run(){	
		            try  {
		            	//IPV6
						if (ip) updateServer = arrangeUrlWithIp(updateServer);
		
		                BtwLog.d("start check update");
		            	if (mUpdater == null) 
		            		mUpdater	= new Updater(AgentManager.this.context);
		            	mUpdater.setAppinfo( appName, appVersion );
		            	mUpdater.setTimeOut( timeout );
		            	mUpdater.setContext( AgentManager.this.context );
		            	mUpdater.setServer(updateServer);
	
		            	boolean result	= mUpdater.checkUpdate();	
		            	BtwLog.d("init, checkUpdate res : " + result);
	
		        		if (mInitHandler != null) {
							BtwLog.d("init, 2 send complete message to handler, whatMsg: " + whatMessage);
							mInitHandler.sendEmptyMessage(whatMessage);
							mInitHandler = null;
						}
		        		
						if (listener != null) {
							listener.result(0);
						}
	
		   				BtwLog.d("check update res: " + mUpdater.getStatus());
		            }
		            catch(Exception e) {
		                BtwLog.d("init, exception: " + e.getMessage());
		                if (mInitHandler != null) {
							BtwLog.d("init, 2 send complete message to handler, whatMsg: " + whatMessage);
							mInitHandler.sendEmptyMessage(whatMessage);
							mInitHandler = null;
						}	
						if (listener != null) {
							listener.result(0);
						}
		            }	
				}
			};	
				
			thread.start();	
		}		
	}

	/**
	 * Changing the app info also clears any rooting info set earlier, so setRootingInfo must be
	 * called after this.
	 */
	public void setAppInfo(String appName, String appVersion) {
		this.appName    = appName;
		this.appVersion = appVersion;

		rooting = false;
		rootingInfo = null;

		BtwLog.d("setAppInfo = " + appName +"," + appVersion);
	}

	public void setHandler(Handler handler) {
		AgentManager.mHandler = handler;
	}

	public void setEtcData(String data) {
		etcData = data;
	}

	public String getEtcData() {
		return etcData;
	}

	public void setTaskInfo(String ti) {
			taskInfo = ti;
	}

	public String getTaskInfo() {
		return taskInfo;
	}
	
	public void setEncToken(boolean isEncToken) {
		this.isEncToken = isEncToken;
	}
	
	public boolean isEncToken() {
		return isEncToken;
	}
	
	/**
	 * Stores the given context as the shared one, sends the app info and extra data to
	 * MainService, and returns its token after formatErrorMsg. challenge is cleared on every call.
	 */
	public String generateToken(Context context, String server ) {
		BtwLog.d("generateToken start");
		this.context = context;
		String strToken = "";
		String addData 	= etcData;

		if( this.context == null ) { BtwLog.d("context null"); }
		STATUS += ",60";

		// The extra data is built as etcData + "/" + rootingInfo + "^" + taskInfo, leaving out
		// null parts. For example, "E", "R" and "T" give "E/R^T", and without etcData they give
		// "R^T".
		if (etcData != null) {
			if (rootingInfo != null)
				addData = etcData + SI_DELIMETER + rootingInfo;
		}else{
			if (rootingInfo != null) addData = rootingInfo;
		}

		if( taskInfo != null ){
			if( addData != null ){
				addData	= addData + TK_DELIMETER + taskInfo;
			} else {
				addData	= taskInfo;
			}
		}

		BtwLog.d("Additional Data(Token): " + addData);

        MainService mainService = MainService.getInstance(this.context);
        mainService.setUpdater(this.context);
        mainService.setServer(server);
        mainService.setAppInfo(android.os.Process.myPid(), appName, appVersion);
        mainService.setEncToken(isEncToken);

        // Extra data is sent only when it is not empty, so nothing set here leaves MainService's
        // existing value in place.
        if (!TextUtils.isEmpty(addData)) mainService.setEtcData(addData);

        String value = mainService.generateToken(server, CodeGuardTask.MAX_TIMEOUT, rootingCheck, rooting);

      	strToken = formatErrorMsg(value);
      	challenge = null;   // challenge 초기화
      	return strToken;
	}

    /**
     * Appends the STATUS trail to the third "##" field of a token that carries an engine load or
     * network error code; any other token is returned unchanged.
     */
    private String formatErrorMsg(String strToken ){

    	String[] arr = null;

    	int  max;
    	if (isShotErrLog) {
    		max = 200;
    	}else{
    		max = 1000;
    	}
    	
    	// The contains test also matches the ERROR2 and ERROR0_12 codes, because they begin with
    	// the ENGINE_LOAD_ERROR text.
    	if (strToken != null && (strToken.indexOf(ENGINE_LOAD_ERROR) != -1 || strToken.indexOf(ENGINE_NET_ERROR) != -1)) {
	    	arr = strToken.split(DELIMETER);
	    	if (arr != null && arr.length > 2){
	    		int len = STATUS.length();
	    		if (len > max) {
	    			// Keeps the head and tail. With max 1000 and a 1500-character STATUS, this
	    			// gives the first 500 + "--" + the last 500, which is 1002 characters.
	    			STATUS = STATUS.substring(0, (max /2)) + "--" +  STATUS.substring(len - (max / 2));
	    		}
	    		STATUS = STATUS.replace('#', '_');
	    		// For "a##b##c" the pieces are rebuilt as "a##b##c(STATUS)##", and every piece,
	    		// the last included, is followed by "##".
	    		arr[2] += "(" + STATUS + ")";
	    		strToken = "";
	    		for(int i=0; i< arr.length; i++)
	    			strToken += arr[i] + DELIMETER ;
	    	}
    	}
    	return strToken;
    }

	public boolean getUpdateStatus(){
		return isUpdated;
	}

	public void cancelUpdate(){
		isCanceled = true;
	}


	/**
	 * Returns model/build id/release with '#' replaced, so the value cannot break the "##" fields
	 * of error messages.
	 */
	private static String getSysInfo(){

		String info = "";

		try{

            StringBuffer sb = new StringBuffer();
            sb.append(Build.MODEL);
            sb.append(SI_DELIMETER);
            sb.append(Build.ID);
            sb.append(SI_DELIMETER);
            sb.append(Build.VERSION.RELEASE);

            info = sb.toString();
            info = info.replace('#', '_');

		}catch(Exception e){
			info	="";
		}
		return info;

	}

	//-1=앱 실행 없이 처음, 0:동일버전, 1:변경되었음
    private int checkAppStart(Context context){
    	// Returns -1 on the first run or when the version lookup fails, 0 when the version code is
    	// unchanged, and 1 when it changed. The new code is stored in the -1 and 1 cases.
    	SharedPreferences pref=context.getSharedPreferences("cg", 0);
    	int lastVersionCode = pref.getInt("last_app_version", -1);
    	BtwLog.d("lastVersionCode = " + lastVersionCode);

    	//버전 가져오기
	       PackageInfo pi;
	        try {
	            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            BtwLog.d("currentVersionCode = " + pi.versionCode);

        		if (lastVersionCode == -1) {
        			SharedPreferences.Editor edit = pref.edit();
	        		edit.putInt("last_app_version", pi.versionCode);
	        		edit.commit();

	        		return -1;
        		}else if (lastVersionCode == pi.versionCode){
        			return 0;
        		}else{
	        		SharedPreferences.Editor edit = pref.edit();
	        		edit.putInt("last_app_version", pi.versionCode);
	        		edit.commit();
	        		return 1;
        		}

	        } catch (Exception e) {
				e.printStackTrace();
				return -1;
	        }
    }

    public void saveODexEx(Context context, boolean check){

    	int chk = checkAppStart(context);
    	BtwLog.d("saveODexEx version check = " + chk);

    	String firstHalf = BtwUtil.readToFile(context, "data1.d");
    	String secondHalf = BtwUtil.readToFile(context, "data2.d");
    	BtwLog.d("saved odex hash = " + firstHalf+secondHalf);

    	//-1 or version변경 이면 새로 저장.
    	if (!(TextUtils.isEmpty(firstHalf) && TextUtils.isEmpty(secondHalf)) && (check && chk == 0)) {
    		//no action..
    		BtwLog.d("saveODexEx check return");
    	}else{ //-1 or 1
    		// Reached when both stored halves are empty, when check is false, or when the version
    		// code is new or changed; the dex hash is then computed again and stored.
    		File file = openOdexFile( context );
        	if (file != null){
        		String hash = BtwUtil.fileToHash(file);
        		BtwLog.d("saveODexEx hash = " + hash);

        		try{
	        		// Mode 1 is used when writing here and mode 2 when reading in the methods
	        		// below, and checkODexEX compares the mode 2 result with a new fileToHash
	        		// value.
	        		String en = BtwUtil.en_de(1, "ODEX_HASH_KEY_PLACEHOLDER", hash);
	        		BtwLog.d("saveODexEx en = " + en);

	        		// The encoded hash is split across two files. With 45 characters, data1.d gets
	        		// the first 22 and data2.d the last 23. All readers rebuild it as firstHalf + secondHalf, so
	        		// the order of the halves must not change.
	        		BtwUtil.saveToFile(context, "data1.d", en.substring(0, en.length() / 2));
	        		BtwUtil.saveToFile(context, "data2.d", en.substring(en.length() / 2, en.length()));

        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
    	}
    }

    /**
     * Rebuilds the encoded hash from the two halves in the order they were saved and decodes it;
     * any exception returns "".
     */
    public String getODexHashtoSaved(Context context){
    	BtwLog.d("getODexHashtoSaved>>");
    	try{
    		String firstHalf = BtwUtil.readToFile(context, "data1.d");
    		String secondHalf = BtwUtil.readToFile(context, "data2.d");
    		BtwLog.d("saved odex hash = " + firstHalf + secondHalf);

    		String ret = BtwUtil.en_de(2, "ODEX_HASH_KEY_PLACEHOLDER", firstHalf+secondHalf);
    		return ret;
    	}catch(Exception e){
    		e.printStackTrace();
    		return "";
    	}
    }
    
    /**
     * Returns "" when no cached dex is found or hashing throws.
     */
    public String getODexHashtoFile(Context context){    	
    	BtwLog.d("getODexHashtoFile >>");
    	try{
    		File file = openOdexFile( context );
        	if (file == null) return "";
        	return BtwUtil.fileToHash(file);
    	}catch(Exception e){
    		e.printStackTrace();
    		return "";
    	}
    }


    /**
     * Returns true when there is no cached dex or no stored hash, so only a mismatch or a failure
     * while decoding or hashing returns false.
     */
    public boolean checkODexEX(Context context){
        File file = openOdexFile( context );
        if (file == null) {
            BtwLog.d("checkODEX odex file not found");
            return true;
        }

        String firstHalf = "";
        String secondHalf = "";
        String savedHash = null;
        try{
            firstHalf = BtwUtil.readToFile(context, "data1.d");
            secondHalf = BtwUtil.readToFile(context, "data2.d");
        }catch(Exception e){
            e.printStackTrace();
        }

        BtwLog.d(firstHalf + secondHalf);

        // Both halves must be present; one half alone cannot be decoded, so it is treated as
        // nothing saved.
        if (TextUtils.isEmpty(firstHalf) || TextUtils.isEmpty(secondHalf)) {
            return true;
        }

        try{
            savedHash = BtwUtil.en_de(2, "ODEX_HASH_KEY_PLACEHOLDER", firstHalf+secondHalf);
            BtwLog.d("checkODEX de= " + savedHash);

            String hash = BtwUtil.fileToHash(file);
            BtwLog.d("checkODEX hash= " + hash);

            if (savedHash.equals(hash)) return true;
        }catch(Exception e){
            BtwLog.d("checkODexEX e:" + e.getMessage());
        }
        return false;
    }




    /**
     *
     * @param context
     * @param watchOdex: ODEX 파일의 변화를 수시로 감지할 것인지 여부
     */
    public void checkODex(Context context, boolean watchOdex){

   	 	// Below API 9 (Gingerbread) nothing is checked and no watcher is started.
   	 	if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD) {
   	 		BtwLog.d("checkDex : GINGERBREAD");
   	 		return;
   	 	}

    	 // The metadata check finds the file through openOdexFile, while the watcher finds it
    	 // through openOdexFile2, which tries fewer name suffixes.
    	 if (checkOdex_st(context)){
    		 if (watchOdex) {
    			 checkOdex_ob(context);
    		 }
    	 }else{
    		// A failed check is reported by broadcasting with isBlocking true; the code reacts to
    		// no other result.
    		Intent i = new Intent("kr.co.dorlato.CodeGuard");
    		i.putExtra("isBlocking", true);
    		context.sendBroadcast(i);
    	 }
    }

    /**
     * Stores the hex hash of the cached dex under the "asdf" key in CodeGuardPref; does nothing
     * when no file is found.
     */
    public void saveODexHash(Context context){
   	 	if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD) {
   	 		BtwLog.d("saveODexHash : GINGERBREAD");
   	 		return;
   	 	}

    	File file = openOdexFile2(context);

    	if (file == null) {
    		BtwLog.d("saveODexHash : file null");
    		return;
        }

    	//hash 추출
    	String hash = BtwUtil.fileToHashHex(file);

    	//저장
    	SharedPreferences pref = context.getSharedPreferences("CodeGuardPref", 0);
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putString("asdf", hash);
    	edit.commit();
    }

    /**
     *
     * @param context, ODEX 파일의 변조 여부 판단 후 코드반환
     * @return : false-위변조 되었다, true-정상
     */
    private boolean checkOdex_st(Context context){
    	// Compares the cached dex by size and modification time, not by content. A missing file
    	// counts as valid.
    	File file = openOdexFile(context);
    	if (file == null) {
    		BtwLog.d("checkOdex_st: true - dex 파일을 찾을 수 없음");
    		return true;
        }

    	PackageInfo info  = null;
        try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	int versionCode = info.versionCode;
    	String versionName = info.versionName;
    	Long lastModified = file.lastModified();
        Long length = file.length();

    	SharedPreferences pref = context.getSharedPreferences("CodeGuardPref", 0);
    	Long savedLastModified = pref.getLong("dex_lastModified", 0);
        Long savedLength = pref.getLong("dex_length", 0);
        String savedVersionName = pref.getString("dex_versionName", "");
        int savedVersionCode = pref.getInt("dex_versionCode", 0);

        // isFirst holds when nothing has been stored, and isUpdate when the version code or name
        // differs. For example, the same version with a different file length sets only
        // changedHash, and the method returns false.
        boolean isFirst = (savedVersionCode == 0 && savedVersionName.equals("")) ? true : false;
        boolean isUpdate = (savedVersionCode != versionCode || !savedVersionName.equals(versionName)) ? true : false;
        boolean changedHash = (!savedLastModified.equals(lastModified) || !savedLength.equals(length)) ? true : false;

        // On the first run or after an app update, the current size and time become the new
        // baseline, so a changed file is accepted when the version also changed.
        if (isFirst || isUpdate) {
        	if (isFirst){
        		BtwLog.d("checkOdex_st: true - 프리퍼런스 생성: 프리퍼런스가 없음");
        	}else{
        		BtwLog.d("checkOdex_st: true - 프리퍼런스 생성: 프리퍼런스 업데이트");
        	}

	    	SharedPreferences.Editor edit = pref.edit();
	    	edit.putLong("dex_length", length);
	    	edit.putLong("dex_lastModified", lastModified);
	    	edit.putInt("dex_versionCode", info.versionCode);
	    	edit.putString("dex_versionName", info.versionName);
	    	edit.commit();
        } else if (!changedHash) {
        	BtwLog.d("checkOdex_st: true - 유효한 dex파일 정보");
        } else {
        	BtwLog.d("checkOdex_st: false - 위변조 의심 dex파일 정보");
        	return false;
        }
        return true;
    }

    /**
     * ODEX 파일의 변조 감지
     * @param context
     */
    private void checkOdex_ob(final Context context){
    	// Watches the cached dex and broadcasts the blocking intent when it is written, changes
    	// attributes, is deleted or is moved.
    	File odexFile = openOdexFile2(context);
    	if (odexFile == null) {
    		BtwLog.d("checkOdex_ob: true - dex 파일을 찾을 수 없음");
    		return;
        }

    	// Kept in a field because a FileObserver stops delivering events once it is garbage
    	// collected.
    	fileObserver = new FileObserver(odexFile.getAbsolutePath()) { // odex 파일 감시
    		{
    			BtwLog.d("startwatching odexFile");
    		}

      	    @Override
      	    public void onEvent(int event, String file) {
      	        //event -> int, 이벤트 타입
      	        //file -> String, 어떤 파일?
      	    	BtwLog.d("checkOdex_ob: 변화 발생: " + file + "/" + event);
      	    	// The event is compared with ==, so the broadcast fires only when the event value
      	    	// equals one of these constants exactly.
      	    	if ( (event == FileObserver.MODIFY) ||
      	    			(event == FileObserver.ATTRIB) ||
      	    			(event == FileObserver.CLOSE_WRITE) ||
      	    			(event == FileObserver.DELETE_SELF) ||
      	    			(event == FileObserver.MOVE_SELF)){
      	    		Intent i = new Intent("kr.co.dorlato.CodeGuard");
      	    		i.putExtra("isBlocking", true);
      	    		context.sendBroadcast(i);
      	    	}
      	    }
      	  };
      	  fileObserver.startWatching(); //START OBSERVING

    }

    /**
     * ODEX 파일 로딩
     * @param context
     * @return odex File 혹은 dex File
     */
    private File openOdexFile(Context context){
    	File file = null;

   	 	if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD) {
   	 		BtwLog.d("openOdexFile : GINGERBREAD");
   	 		return null;
   	 	}

    	 String sPath = "";
    	 String ePath = "";


		// Lollipop and above use the arm subdirectory and the base.apk name form, while older
		// releases use the flat directory and the ".apk" form.
		if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
			BtwLog.d("openOdexFile: /data/dalvik-cache/arm");
			sPath = "/data/dalvik-cache/arm/data@app@";
			ePath = "@base.apk@classes.dex";
		}else{
			BtwLog.d("openDexFile: /data/dalvik-cache");
			sPath = "/data/dalvik-cache/data@app@";
			ePath = ".apk@classes.dex";
		}

		try{
	    	 String path = sPath + context.getPackageName() + ePath;
			file = new File(path);

		    	if (!file.exists()){
		    		path = sPath + context.getPackageName() + "-1" + ePath;
		    		file = new File(path);
		    	}

		    	if (!file.exists()){
		    		path = sPath + context.getPackageName() + "-2" + ePath;
		    		file = new File(path);
		    	}

		    	if (!file.exists()){
		    		path = sPath + context.getPackageName() + "-3" + ePath;
		    		file = new File(path);
		    	}

	    	if (!file.exists()){
	    		BtwLog.d("openOdexFile: is not file");
	    		return null;
	    	}
		}catch(Exception e) {
			e.printStackTrace();
		}
    	return file;
    }

    /**
     * ODEX 파일 로딩
     * @param context
     * @return odex File 혹은 dex File
     */
    public File openOdexFile2(Context context){
    	// Like openOdexFile, but it tries only the bare, -1 and -2 names and requires a regular
    	// file rather than any existing path.
    	File file = null;

   	 	if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.GINGERBREAD) {
   	 		BtwLog.d("openOdexFile2 : GINGERBREAD");
   	 		return null;
   	 	}

    	String sPath = "";
    	String ePath = "";
    	if (Build.VERSION.SDK_INT >= 21  ) {
    		BtwLog.d("openOdexFile2 : >=21");
    		BtwLog.d("openOdexFile2: /data/dalvik-cache/arm");
    		sPath = "/data/dalvik-cache/arm/data@app@";
    		ePath = "@base.apk@classes.dex";
    	}else{
    		BtwLog.d("openOdexFile2: /data/dalvik-cache");
			sPath = "/data/dalvik-cache/data@app@";
			ePath = ".apk@classes.dex";
    	}

    	String path = sPath + context.getPackageName() + ePath;
    	file = new File(path);

    	if (!file.isFile()){
    		path = sPath + context.getPackageName() + "-1" + ePath;
    		file = new File(path);
    	}

    	if (!file.isFile()){
    		path = sPath + context.getPackageName() + "-2" + ePath;
    		file = new File(path);
    	}

    	if (!file.isFile()){
    		BtwLog.d("openOdexFile2: dexfile 없음");
    		return null;
    	}
    	return file;
    }

    public String getHash(Context context, String libName){

    	// Library files are looked up in a lib directory next to the app's files directory, under
    	// the same parent.
    	String libDir = context.getFilesDir().getParent() + "/lib/";
    	String sha1 = null;

    	try{
    		File file = new File(libDir + libName);
    		sha1 = BtwUtil.fileToHashHex(file);
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    	// The hash is upper-cased, so callers comparing it must supply upper-case hex.
    	if (sha1 == null) return null;
    	return sha1.toUpperCase();
    }

    /**
     * Returns null when the hash cannot be computed, so callers must handle three results and not
     * unbox the value blindly.
     */
    public Boolean checksumHash(Context context, String libName, String hash){

    	String sha1 = getHash(context, libName);
    	if (sha1 == null) return null;

    	if (sha1.equals(hash)) {
    		return true;
    	}else{
    		return false;
    	}
    }

	public void setRootCheck(boolean b){ rootingCheck = b; }
	/**
	 * Empty or null input is ignored and leaves any earlier rooting info in place; non-empty input
	 * turns on the rooting flag sent with the token.
	 */
	public void setRootingInfo(String r){ if (!TextUtils.isEmpty(r)){ rooting = true; rootingInfo = r;};}
	/**
	 * Builds
	 * "appName::appVersion##currentVersion/model/id/release##E101_ENGINE_LOAD_ERROR<errNo>(STATUS)##".
	 * It shortens STATUS and replaces '#' in the shared field, with the same head-and-tail rule as
	 * formatErrorMsg.
	 */
	public String getErrorStatus(String errNo){

		String msg = "";
		int length = STATUS.length();
		int max = (isShotErrLog) ? 200 : 1000;

		if (length > max)
			STATUS = STATUS.substring(0, (max /2)) + "--" + STATUS.substring(length - (max / 2));

		STATUS = STATUS.replace('#', '_');
		msg = appName + "::" + appVersion + DELIMETER + currentVersion +
				SI_DELIMETER + getSysInfo() + DELIMETER + ENGINE_LOAD_ERROR + errNo + "("+ STATUS + ")" + DELIMETER;
		return msg;
	}

	/**
	 * Same as the single-argument form, but adds ":" and tiecnt inside the parentheses after
	 * STATUS.
	 */
	public String getErrorStatus(String errNo, String tiecnt){

		String msg = "";
		int length = STATUS.length();
		int max = (isShotErrLog)? 200 : 1000;
		
		if (length > max) 
			STATUS = STATUS.substring(0, (max /2)) + "--" + STATUS.substring(length - (max / 2));

		STATUS = STATUS.replace('#', '_');
		msg = appName + "::" + appVersion +  DELIMETER + currentVersion +
				SI_DELIMETER + getSysInfo() + DELIMETER + ENGINE_LOAD_ERROR + errNo + "("+ STATUS + ":" + tiecnt + ")" + DELIMETER;
				return msg;
	}

	public static String getStatusLog()
	{
		return STATUS;
	}

	/**
	 * Returns the first 100 bytes of classes.dex from the class loader and from the extracted
	 * copy, each Base64-encoded, joined by "::". If a read fails, its side is left empty.
	 */
	private String generateDexProve(Context context){

		String s1 = "";
		String s2 = "";
		try{

			InputStream fs = context.getClassLoader().getResourceAsStream("classes.dex");
			byte[] b = new byte[100];
			fs.read(b);
			fs.close();
			s1 = Base64.encode(b);

			BtwLog.d("dex.prove1: " + s1);
		}catch(Exception e){
		}

		try{
			// This reads through the context field, not the parameter, so it relies on a context
			// already set by init, generateToken or setContext.
			File file = new File(this.context.getFilesDir().getPath() + "/" + Const.classes_dex());
			FileInputStream fs = new FileInputStream(file);
			byte[] b = new byte[100];
			fs.read(b);
			fs.close();
			s2 = Base64.encode(b);

			BtwLog.d("dex.prove2: " + s2);
		}catch(Exception e){
		}

		return s1+"::"+s2;
	}

	/**
	 * Builds a Token that expires 30 minutes from now, with the OS check result fixed at
	 * "UNKNOWN", and returns its encoded form.
	 */
	public static String formatToken(String appInfo, String cgRes, String sig){

		Token token = new Token();
		token.setAppInfo( appInfo );
		token.setCodeResponse( cgRes );
		token.setOsCheckRes( "UNKNOWN" );
		// 30 * 60 * 1000L is 1,800,000 ms, computed as a long so the sum with the current time
		// does not overflow int.
		token.setExpireDate((new Date().getTime())+(30*60*1000L));


		// A signature longer than 200 characters keeps its first and last 100 with "--" between,
		// so 250 characters become 202.
		int sigLength = sig.length();
		if( sigLength > 200 ){
			String first = sig.substring(0, 100);
			String end = sig.substring(sigLength-100);
			sig = first +"--"+end;
		}

		sigLength = sig.length();
		if( sigLength > 200 ){
			String first = sig.substring(0, 100);
			String end = sig.substring(sigLength-100);
			sig = first +"--"+end;
		}
		token.setSignature( sig );

		return token.encode();

	}
	
	/**
	 * Rebuilds the URL from its protocol, the host resolved to an address, its port if explicit,
	 * and its path. IPv6 addresses are bracketed; if parsing or DNS lookup throws, the original
	 * string is returned.
	 */
	static String arrangeUrlWithIp(String server) {
		//IPV6
		String url = server;
		try {
			
			URL parsedUrl = new URL(url);
			String host = parsedUrl.getHost();
			// Resolving the name does network I/O, so this can block for the length of the DNS
			// lookup.
			InetAddress address = InetAddress.getByName(host);
			String ip = address.getHostAddress();
			String protocol = parsedUrl.getProtocol();
			int port = parsedUrl.getPort();
			
			String strPort = (port != -1) ? ":" + port : "";
			String path = parsedUrl.getPath();
			
			if (ip.contains(".")) url = protocol + "://" + ip + strPort + path; //IPv4
			else url = protocol + "://" + "[" + ip + "]" + strPort + path; //IPv6
			
			BtwLog.d("arrangeUrl: " + url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return url;	
	}
	
	/**
	 * Stores the user agent in the shared preference file named by Const, committing
	 * synchronously.
	 */
	public void setUserAgent(Context context, String userAgent) {
		SharedPreferences pref = context.getSharedPreferences(Const.PREF_NAME, 0);
    	SharedPreferences.Editor edit = pref.edit();
    	edit.putString(Const.USER_AGENT, userAgent);
    	edit.commit();
	}
    
    public void setContext(Context context){
		this.context = context;
	}
	/**
	 * Does nothing until an init call has created the Updater.
	 */
	public void clearSesstion() {
		if(mUpdater != null) {
			mUpdater.clearSesstion();
		}
	}

	/**
	 * Clears the buffer first so that a new capture does not append to earlier lines.
	 */
	private void startLog() {
		mLogs.clear();
		mLoggerProcess = new LogProcess("Log Process");
		mLoggerProcess.start();
	}

	/**
	 * Stops the logcat reader if one was started, and removes temporary log files either way.
	 */
	public void stopLog() {
		if(mLoggerProcess != null) {
			mLoggerProcess.stopCatter();
		}
		LogUtils.deleteTempLogFiles();
    }
    
    public void saveLogFile() {
    	mTempLogFile = LogUtils.createTempLogFile();
    	LogUtils.saveLogFile(mTempLogFile, mLogs);
    }

	/**
	 * If the log file cannot be created or written, the intent is still started, with no
	 * recipient, subject or attachment.
	 */
	public void sendLogFile(String emailBox, String subject) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		mTempLogFile = LogUtils.createTempLogFile();
		if (mTempLogFile != null && LogUtils.saveLogFile(mTempLogFile, mLogs)) {
			//logfile 정보 설정
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailBox });
			intent.putExtra(Intent.EXTRA_SUBJECT,  subject);
			Uri uri = Uri.fromFile(mTempLogFile);
			intent.setType("application/Octet-Stream");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		// Needs a context already set; with a non-Activity context, starting an activity may
		// require a new-task flag, which is not set here.
		context.startActivity(intent);
	}


    /**
     * Receives each logcat line and adds it to mLogs while debug logging is on; errors are
     * ignored.
     */
    class LogProcess extends LogcatProcessor {
    	public LogProcess(String name) {
			super(name);
		}
    
		@Override
		public void onNewline(String line) {
			// Locks the AgentManager monitor, the same lock used by checkZip, so adding a line
			// waits while an extraction is running.
			synchronized(AgentManager.this) {
				if (BtwLog.DEBUG) {			
					mLogs.add(line);
				}
			}
		}
		
		@Override
		public void onError(String message, Throwable exception) {
			
		}
	}
}
