/*
 * Collects device identifiers and network details, encrypts them and posts them to a configurable
 * server that can answer with a block decision. initDeviceInfo stores the server URL and, on a
 * background thread, asks the server for a device id (DI) and an X.509 certificate. getTask_List
 * fills the shared mTaskLists with url/code pairs. checkDeviceInfo later runs report on an
 * AsyncTask, which matches the current transaction URL and code against that list, seals a random
 * SEED key and IV with the certificate's RSA key, encrypts the device JSON and sends both. The DI,
 * server URL, app info, charset and last block flag live in one private preferences file, and the
 * DI is also mirrored to a hidden file on external storage.
 */
package dorlato.codeguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import dorlato.codeguard.device.DeviceManager;
import dorlato.codeguard.engine.SEED_CBC;
import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;
import dorlato.codeguard.util.BytesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds per-transaction state (URL, code, user id, certificate), while the task
 * list, pid, rooting flag, report counter and SSL message are static and shared by all instances.
 */
public class DeviceInfoChecker {
	private static final String TAG = "CheckDeviceInfo";
	
	/**
	 * Every preference read and write in this class uses this one file name with MODE_PRIVATE, so
	 * all instances see the same stored values.
	 */
	static final String PREF_NAME="DeviceInfoPref";
	
	/**
	 * Key for the server-issued DI. It is written by storeDI and patchDI and removed by resetDI.
	 */
	static final String DEVICE_INFO="DEVICE_INFO";
	static final String SERVER_URL="SERVER_URL";
	/**
	 * Key for the last BLOCK value returned by a report. isBlocking reads it.
	 */
	static final String BLOCK_INFO="BLOCK_INFO";
	
	static final String APP_NAME="APP_NAME";
	static final String APP_VER="APP_VER";
	
	/**
	 * Set only through getInstance. Every preference, system-service and broadcast call goes
	 * through this context.
	 */
	private Context mContext = null;
	/**
	 * Filled only by requestDI from the server's CERT field. report calls requestDI when this is
	 * null and builds EK only when it is set.
	 */
	private X509Certificate mCert = null;
	
	/**
	 * Value passed to initDeviceInfo. getServerUrl falls back to the stored copy when this is null
	 * or empty, so an instance that never called initDeviceInfo still finds the server.
	 */
	private String serverUrl;
	/**
	 * Static, so it applies to every instance. When false, jailBreak is sent as -1 and
	 * DeviceManager.isRooted is never called.
	 */
	static boolean isRooting = false;

    private String mUserId = "";
    private String mURL = "";
    private String mTranCODE = "";

    private String mAppName = "";
    private String mAppVer = "";
    
    /**
     * Static, so setPID affects the reports of every instance. It is sent as etc1 only when it is
     * non-empty.
     */
    private static String mPid= "";

    /**
     * Static counter. initDeviceInfo resets it, and report raises it only after a reply with
     * STATUS "200" whose MAC equals the locally computed HMAC.
     */
    private static int mReportCount = 0;
    // Task Code 리스트 변수
    public static List<TaskList> mTaskLists = new ArrayList<TaskList>();
    //인코딩 변수
    private String T_CHARSET = "";
    static final String TO_CHARSET="TO_CHARSET";

    /**
     * Base64 ciphertext of the last report. It is kept in a field because makeResponseMac needs it
     * again after the send.
     */
    private String REPORT;


    //SSL 서버검증 실패 여부
    static boolean mSSLServerVerifyFlag = true;
    //SSL 서버검증에 실패하였을경우 출력할 메시지
    static String SSLSERVER_VERIFY_ERROR_MSG = "네트워크 통신 중 오류가 발생 되었습니다. 잠시 후 다시 이용해 주세요.[DG001]";


	private DeviceInfoChecker() { }
	/**
	 * Always builds a new object rather than reusing one, so mCert, mURL and the other instance
	 * fields start empty for each call.
	 */
	public static DeviceInfoChecker getInstance(Context context) {
		DeviceInfoChecker checker = new DeviceInfoChecker();
		checker.mContext = context;
		return checker;
	}
	

	/**
	 * 장치정보수집 설정 및 단말 DI생성을 위한 함수.
	 * 최초 한번만 수행하면 됨
	 * 재설정이 필요한 경우 resetDI()를 사용하여 기존 DI값을 제거 하면 됨.
	 * @param ServerURL
	 * */
	public void initDeviceInfo(String ServerURL) {
		BtwLog.d("initDeviceInfo : START");
		this.serverUrl = ServerURL;
        // Resets the shared counter for all instances, not just this one.
        mReportCount = 0;
		
		// The URL is committed synchronously so that later instances, which skip initDeviceInfo,
		// can still reach the server through getServerUrl.
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SERVER_URL, serverUrl);
		editor.commit();

        /**
         * Thread 1 : ServerUrl 를 이용하여 DI 조회
         * */
        new Thread(){
            @Override
            public void run() {
                // Runs on a separate thread because Android forbids network access on the main
                // thread. requestDI is synchronized, so it cannot overlap a report on the same
                // instance.
                requestDI();
            }
        }.start();
		
	}

    /**
     * 사용자 pid 저장
     * @param pid
     * **/
    public static void setPID(String pid){
        mPid = pid;
    }

    /**
     * 장치정보전송 성공 횟수
     * @return 수행횟수
     * **/
    public static int getReportCount(){
        return mReportCount;
    }

	/**
	  * 앱 정보를 저장.
	  * 최초 설정, 변경시 한번만 설정 하면됨.
	  * @param AppName
	  * @param AppVer
	  * @see resetDI()
	  * */
	public void setAppInfo(String AppName, String AppVer){
		// These fields are overwritten from preferences in getDeviceINFO, so the committed values
		// below are what the report actually uses.
		this.mAppName = AppName;
		this.mAppVer = AppVer;

		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(APP_NAME, AppName);
		editor.putString(APP_VER, AppVer);
		editor.commit();
	}
	
	  /**
	  * 기존 DI(Device Info data)와 설정한 정보를 제거하기 위한 함수.
	  * 단말의 DI(Device Info data)를 재설정해야 할 경우 사용.
	  * @see initDeviceInfo(String ServerURL)
	  * */
    public void resetDI() {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Putting null removes the key. patchDI then falls back to the file, so the file is
        // deleted as well, and the next requestDI sends REQ_DI=Y.
        editor.putString(DEVICE_INFO, null);
        editor.commit();

        // Same path that storeDI writes and patchDI reads.
        String npkiDir =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI"; //$NON-NLS-1$
        String fileName = npkiDir+"/.btwdi"; //$NON-NLS-1$
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
	  * 사용자 ID 저장
	  * @param userID
	  * **/
    public void setUserID(String userID){
    	this.mUserId = userID;
    }
    
    /**
	 * 거래 프로세스 시작에서 호출할 함수
	 * @param 최초 거래 시작 URL
	 * @see setTranCODE(String USER_CODE)
	 * */
    public void setTranURL(String USER_URL){
        this.mURL = USER_URL;
    }
    
    /**
	  * 사용자가 설정한 거래코드(TRAN_CODE) 저장.
	  * 장치정보를 전송할 시점의 거래코드(TRAN_CODE)를 설정.
	  * @param USER_CODE
	  * @see setTranURL(String USER_URL)
	  * **/
    public void setTranCODE(String USER_CODE){
        // report compares this with a TaskList code exactly, or parses both as "key=value&..."
        // strings and requires every key of the list entry to match.
        this.mTranCODE = USER_CODE;
    }

    /**
   	  * 블록킹 기능 실행 (장치정보 전송을 백그라운드에서 수행)
   	  * @see sendBroadcast(String msg)
   	  * **/
    public void checkDeviceInfo() {
        // Starts a new AsyncTask on each call. Because report is synchronized on this instance,
        // overlapping calls on one instance run one after another.
        DeviceTask mTask = new DeviceTask();
        mTask.execute();
    }


    /**
  	  * 블록킹 유무 체크
  	  * 서버에서 장치위변조를 의심해야 하는 상황의 경우 블록킹 수행
  	  * 리턴 값이 true 일 경우 블록킹 수행
  	  * **/
    public boolean isBlocking(){
    	SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
    	// The default "N" means not blocking until a report stores a value. report stores the raw
    	// BLOCK string, so anything other than "Y", including "", counts as not blocking.
    	String value = sp.getString(BLOCK_INFO, "N");

    	if(value.equals("Y")){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
	  * 인코딩 설정
	  * 암호화시 사용할 인코딩 설정 (기본값을 UTF-8 )
	  * **/
	public void setCHARSET(String toCharSet) {
		// Persisted so that ToEncode, on any instance, picks up this charset when it encodes the
		// report JSON.
		this.T_CHARSET = toCharSet;
		 
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(TO_CHARSET, T_CHARSET);
		editor.commit();

    }

	/**
	 * SSL 서버검증에 실패하였을경우 출력할 메시지를 설정한다.
	 * @param 실패시 출력할 메시지
	 * @see isSSLServerVerify()
	 * **/
	public static void setSSLServerVerifyErrorMsg(String msg){
		// Static. report broadcasts this text when a request fails with SSLException.
		SSLSERVER_VERIFY_ERROR_MSG = msg;
	}

    public static boolean isSSLServerVerify(){
    	return mSSLServerVerifyFlag;
    }

	/**
	 * SSL 서버검증에 실패하였을경우 출력할 메시지를 가져온다.
	 * @return 실패시 출력할 메시지
	 * @see setSSLServerVerifyErrorMsg(String msg)
	 * **/
    public static String getSSLSVerifyErrorMsg(){
    	return SSLSERVER_VERIFY_ERROR_MSG;
    }

	/*
    Rooting Check
	- true : 루팅체크 
	- false(default) : 루팅체크 안함
	* */
    public static void setRootingCheck(boolean flag){
    	// Static switch read by both getFDSdata and getDeviceINFO when they fill jailBreak.
    	isRooting = flag;
    }
    
    public static boolean getRootingCheck(){
    	return isRooting;
    }


	/**
	 * Clears the shared list synchronously and refills it on a thread. A report that runs before
	 * the thread finishes sees an empty list and treats every transaction as matching.
	 */
	public void getTask_List() {
		mTaskLists.clear();

		new Thread(){
			@Override
			public void run(){
				String report = "";
				HttpURLConnection con = null;
				OutputStream os = null;
				BufferedWriter writer = null;
				try{
					URL url = new URL(getServerUrl());
					con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("POST");
					con.setDoInput(true);
					con.setDoOutput(true);

					Map<String, String> parameters = new HashMap<String, String>();
					// This command is the only parameter sent for the task-list request.
					parameters.put("DEVICEGUARD_CMD", "10002");

					os = con.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					// The body is written and closed before connect. If the response is not 200,
					// sb stays empty, new JSONObject("") throws, and the catch below leaves the
					// list empty.
					writer.write(getURLQuery(parameters));
					writer.flush();
					writer.close();
					os.close();
					con.connect();

					StringBuilder sb = new StringBuilder();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String line;
						while ((line = br.readLine()) != null) {
							// readLine strips line terminators, so the newline is added back
							// before appending.
							line += '\n';
							sb.append(line);
						}
						br.close();
					}

					con.disconnect();
					report = sb.toString();
					BtwLog.d(report);

					JSONObject json = new JSONObject(sb.toString());

					//TASK 코드를 가져온다.
					JSONArray taskArr = new JSONArray(json.getString("TASK_LIST"));

					for (int i = 0; i < taskArr.length(); i++) {
						JSONObject obj = taskArr.getJSONObject(i);
						TaskList item = new TaskList();

						// Null or missing fields become "". An entry with an empty code later
						// matches any transaction code for its url.
						item.code = obj.isNull("code") ? "" : obj.getString("code");
						item.url = obj.isNull("url") ? "" : obj.getString("url");

						mTaskLists.add(item);
					}
				}
				catch(SSLException e){
					// Only logged here. Unlike report, this request broadcasts nothing on an SSL
					// failure.
					BtwLog.e("SSL Hostname verify error: "+e);
				}catch(Exception e){
					if(BtwLog.DEBUG)e.printStackTrace();
				}
			}
		}.start();

	}

	
	/**
	 * Prefers the URL given to this instance and otherwise returns the stored one, or "" when
	 * neither exists.
	 */
	private String getServerUrl(){
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

		if(serverUrl == null || serverUrl.length() == 0){
			return sp.getString(SERVER_URL, "");
		}

		return serverUrl;
	}

	/**
	 * 서버로부터 DI 값과 인증서를 받아오는 함수
	 * */
	private synchronized void requestDI(){
		BtwLog.d("requestDI : START");
        String REQ_DI = "";
        String cert = "";

		// When no DI is stored, REQ_DI is "Y" and D1/D2 are sent so the server can issue one. With
		// "N", only the certificate is needed.
		String patchDI = patchDI();
		if(patchDI == null || patchDI.length() == 0) {
            REQ_DI = "Y";
		} else {
            REQ_DI = "N";
		}
		
		BtwLog.d("REQ_DI : "+REQ_DI);

        
		try{
			HttpURLConnection con = null;
			OutputStream os = null;
			BufferedWriter writer = null;
	        URL url = new URL(getServerUrl());
	        con = (HttpURLConnection)url.openConnection();
	        con.setRequestMethod("POST");
	        con.setDoInput(true);
	        con.setDoOutput(true);

	        Map<String, String> parameters = new HashMap<String, String>();
	        // Command code used for the DI/certificate request. report uses 10001 and getTask_List
	        // uses 10002.
	        parameters.put("DEVICEGUARD_CMD", "10000");
	        parameters.put("REQ_DI", REQ_DI);

            if (REQ_DI.equals("Y")) {
                parameters.put("D1", getD1());
                parameters.put("D2", getD2());
            }
	        
	        os = con.getOutputStream();
	        writer = new BufferedWriter(new OutputStreamWriter (os,"UTF-8"));
	        writer.write(getURLQuery(parameters));
	        writer.flush();
	        writer.close();
	        os.close();
	        con.connect();

			StringBuilder sb = new StringBuilder();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					line += '\n';
					sb.append(line);
				}
				br.close();
			}
			
			con.disconnect();
			BtwLog.d(sb.toString());
			JSONObject json = new JSONObject(sb.toString());

			// CERT is parsed on every call, even when a DI already exists, so mCert is refreshed
			// each time. A missing CERT becomes "", which fails to parse, throws, and skips
			// storeDI.
			cert = json.isNull("CERT") ? "" : json.getString("CERT");
            String di = json.isNull("DI") ? "" : json.getString("DI");

            InputStream is = new ByteArrayInputStream(Base64.decode(cert));
            CertificateFactory inCertFact = CertificateFactory.getInstance("X.509");
            mCert = (X509Certificate)inCertFact.generateCertificate(is);

            // With an empty DI, the method returns without touching the stored DI, so any earlier
            // value is kept.
            if (di.length() == 0 || di == null) {
                return;
            }

			//DI 저장
            storeDI(di);
		} catch(SSLException e){
			// mCert keeps whatever value it had before this call.
			BtwLog.e("SSL Hostname verify error: "+e);
		}catch(Exception e){
			if(BtwLog.DEBUG)e.printStackTrace();
		}
	}
	
	/**
	 * DI값을 Preference를 통한 저장 함수
	 * @param procString : DI
	 * */
	private void storeDI(String procString) {
        try {
			//preference 정보 저장
			SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(DEVICE_INFO, procString);
			editor.commit();

            String npkiDir =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI"; //$NON-NLS-1$

            File dir = new File(npkiDir);
        	if( !dir.exists() ) {
        		// If the directory cannot be created, the method returns with only the preference
        		// copy saved.
        		if( !dir.mkdirs() )
        			return;
        	}

            String fileName = npkiDir+"/.btwdi"; //$NON-NLS-1$
        	FileOutputStream fos = new FileOutputStream(fileName);
        	// Written with the platform default charset. patchDI reads it back with new
        	// String(data), which uses the same default.
        	fos.write(procString.getBytes());
        	fos.close();
        }
        catch (Exception e) {
        	if(BtwLog.DEBUG)e.printStackTrace();
        }
	}
	
	/**
	 * 저장된 DI값을 불러오는 함수
	 * @param None
	 * */
	private String patchDI() {
        String DI = null;

        try {
        	SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        	// Preferences are checked first. The file is read only when the key is absent, for
        	// example after resetDI or app data was cleared. The method returns null when neither
        	// source exists.
        	DI = sp.getString(DEVICE_INFO, null);
        	
        	if(DI == null){
        		String patchFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/NPKI/.btwdi"; //$NON-NLS-1$
                File fileName = new File(patchFile);
            	
            	if(fileName.exists()) {
                	FileInputStream fis = new FileInputStream(fileName);
                	// available() is used as the file size, so the whole small file is read in one
                	// buffer.
                	byte[] data = new byte[fis.available()];
                	fis.read(data);
                	fis.close();
                            	
                	DI = new String(data);
                	
                	// Copies the file value back into preferences so later calls skip the file
                	// read.
                	SharedPreferences.Editor editor = sp.edit();
                	editor.putString(DEVICE_INFO, DI);
                	editor.commit();                    	
            	}
        	}
        }catch(Exception e){
        	if(BtwLog.DEBUG)e.printStackTrace();
        }
        
        return DI;		
	}
	
	/**
	 * 디바이스 ConnectiontType
	 * */
	private String getConnectivityType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
        // Returns "" when there is no network or it is not connected. Other network types also
        // fall through to "".
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return "";
        }
        
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            	return "MOBILE";
        	case ConnectivityManager.TYPE_WIFI:
            	return "WIFI";
    		case ConnectivityManager.TYPE_BLUETOOTH:
    			return "BLUETOOTH";
        	default:
        		break;
        }
        
        return "";
	}
	
	/**
	 * 디바이스 wifi ip
	 * */
	private String wifiIpAddress() {
	    WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
	
	    // Convert little-endian to big-endian if needed
	    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
	        ipAddress = Integer.reverseBytes(ipAddress);
	
	    // BigInteger gives the minimal two's-complement bytes, so 0xC0A80005 yields C0 A8 00 05.
	    // With no connection the int is 0, giving one byte, which makes getByAddress throw, so ""
	    // is returned.
	    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
	
	    String ipAddressString="";
	    try {
	        ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
	    } catch (UnknownHostException ex) {
	    }

	    return ipAddressString;
	}
	
	/**
	 * 디바이스 로밍여부 (항상 "N" 반환)
	 * */
	private String isRoaming() {
		
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if( activeNetworkInfo != null ) {
			activeNetworkInfo.isRoaming();
		}
		
		return "N";
	}
	
	
	/**
	 * 디바이스 프록시 정보
	 * */
	private String proxyinfo(){    	
    	// API 14 and later read the JVM proxy properties. Older releases use the deprecated
    	// android.net.Proxy calls.
    	boolean isIcs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? true : false;
    	
    	String szProxyHost="";
		int iProxyPort=0;
		
    	if( isIcs ) {
    		szProxyHost = System.getProperty("http.proxyHost"); //$NON-NLS-1$
    		String szProxyPort = System.getProperty("http.proxyPort"); //$NON-NLS-1$
    		
    		// A missing port becomes -1, so a host with no port yields "host:-1". A non-numeric
    		// port throws NumberFormatException, which the callers' try blocks swallow, leaving
    		// proxyIp out.
    		if( szProxyPort == null )
    			szProxyPort = "-1"; //$NON-NLS-1$
        	
        	iProxyPort = Integer.parseInt(szProxyPort);	
    	} else {    		    		
    		szProxyHost = android.net.Proxy.getHost(mContext);
    		iProxyPort = android.net.Proxy.getPort(mContext);
    	}

    	if( szProxyHost == null )
    		return "";
    	
    	return szProxyHost+":"+iProxyPort; //$NON-NLS-1$
    }
	
	/**
	 * 맥어드레스 가져오기
	 * */
	private String wifi_mac() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is used. The method returns "" when it is absent
                // or has no hardware address.
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] hwaddr = intf.getHardwareAddress();
                    if (hwaddr == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aHwaddr : hwaddr) {
                        // Bytes are written in hex without zero padding, so the bytes 0x02 and
                        // 0x1A become "2:1a". The trailing colon is removed after the loop.
                        buf.append(Integer.toHexString(aHwaddr & 0xFF) + ":");
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
	}

    /**
     * 서버로 전송하는 장치정보값을 만들어서 return.
     * @param None
     * */
    public String getFDSdata() {
        // Builds a DA section (DI, D1, D2) and a device section only, with no access section and
        // no userId. Each put sits in its own try, so one failing getter drops just that key.
        if(mContext == null)
            return "";

        final TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final WifiManager wManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wInfo = wManager.getConnectionInfo();
        String btaddress = "";
        try{
            btaddress = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_address");
        }catch(Exception e){}
        // An empty result or the value 02:00:00:00:00:00 is treated as unusable, and the address
        // is read from the wlan0 interface instead.
        String macaddress = (wInfo.getMacAddress() == null) ? "" : wInfo.getMacAddress();
        if (macaddress.equals("") || macaddress.equals("02:00:00:00:00:00")) {
            macaddress = wifi_mac();
        }

        JSONObject OBJECT = new JSONObject();

        JSONObject DA=new JSONObject();
        JSONObject DEVICE_INFO=new JSONObject();

        try{
            DA.put("DI",patchDI());
        }catch(Exception e){}
        try {
            DA.put("D1", getD1());
        } catch(Exception e){}
        try {
            DA.put("D2", getD2());
        } catch(Exception e){}
        try{
            // deviceId and imei both come from getDeviceId. The ""+ prefix turns a null result
            // into the text "null" instead of dropping the key.
            DEVICE_INFO.put("deviceId", ""+tManager.getDeviceId());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("imei", ""+tManager.getDeviceId());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("imsi", ""+tManager.getSubscriberId());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("usim", ""+tManager.getSimSerialNumber());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("wifiMacAddr", macaddress);
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("ethernetMacAddr",wifi_mac());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("btMacAddr", ""+btaddress);
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("deviceModel", ""+ Build.MODEL);
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("osVersion", ""+ Build.VERSION.RELEASE);
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("service", ""+tManager.getNetworkOperatorName());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("local", ""+mContext.getResources().getConfiguration().locale);
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("network", ""+getConnectivityType());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("wifi_ip", ""+wifiIpAddress());
        }catch(Exception e){}
        try{
            // Filled only on a mobile connection. getLocalIpAddress returns the first non-loopback
            // IPv4 address of any interface.
            DEVICE_INFO.put("3g_ip", "" + (getConnectivityType().equals("MOBILE") ? getLocalIpAddress() : ""));
        }catch(Exception e){}
        try{
            if (isRooting) {
                // 1 means rooted and 0 means not rooted. -1 means the check was switched off
                // through setRootingCheck.
                DEVICE_INFO.put("jailBreak", (DeviceManager.isRooted(mContext) ? 1 : 0));
            } else {
                DEVICE_INFO.put("jailBreak", -1);
            }
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("roaming", ""+isRoaming());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("proxyIp", ""+proxyinfo());
        }catch(Exception e){}
        try{
            // getSSID usually returns the name wrapped in double quotes, so the quotes are
            // stripped.
            if(wInfo.getSSID() != null)
                DEVICE_INFO.put("wifiApSsid", wInfo.getSSID().replaceAll("\"",""));
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("mobileApSsid", ""+tManager.getSimOperatorName());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("mobileNumber", ""+tManager.getLine1Number());
        }catch(Exception e){}
        try{
            DEVICE_INFO.put("osType", 1);
        }catch(Exception e){}
        try{
            OBJECT.put("DA", DA);
        }catch(Exception e){}
        try{
            OBJECT.put("device", DEVICE_INFO);
        }catch(Exception e){}

        try {
        	BtwLog.d("obj = " + OBJECT.toString());
        } catch (Exception e) {
        	BtwLog.d("obj = " + e.getMessage());
        }

        return OBJECT.toString();
    }

	/**
	 * 서버로 전송하는 장치정보값을 만들어서 return.
	 * @param None
	 * */
	private String getDeviceINFO() {
		// Used by report. It adds an access section (app name and version, task url and code) and
		// a userId, which getFDSdata lacks.
		if(mContext == null)
			return "";

		JSONObject job_main_object = new JSONObject();

        ApplicationInfo appInfo = mContext.getApplicationInfo();
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo=null;
		try {
			// If the package is not found, packageInfo stays null and appVersion is sent only when
			// a stored value exists.
			packageInfo = pm.getPackageInfo(appInfo.packageName, 0);
		} catch (PackageManager.NameNotFoundException e1) {}
		
    	final TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	final WifiManager wManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    	final WifiInfo wInfo = wManager.getConnectionInfo();

    	String macaddress = (wInfo.getMacAddress() == null) ? "" : wInfo.getMacAddress();
    	if (macaddress.equals("") || macaddress.equals("02:00:00:00:00:00")) {
    		macaddress = wifi_mac();
    	}
    	
    	JSONObject job_DA = new JSONObject();
    	try{
    		job_DA.put("DI", patchDI());
    	}catch(Exception e){}
    	
    	try {
            job_DA.put("D1", getD1());
        } catch(Exception e){}
        
        try {
            job_DA.put("D2", getD2());
        } catch(Exception e){}
        
    	JSONObject job_device = new JSONObject();
    	try{
    		// A null mPid (after setPID(null)) throws here, and the outer catch returns the
    		// still-empty main object "{}".
    		if(!mPid.equals("") || mPid.length() != 0){
    			try{job_device.put("etc1", mPid);}catch(Exception e){}
    		}
    		// Values are put raw. In org.json, putting null removes the key, so a null identifier
    		// is omitted here, whereas getFDSdata sends "null".
    		try{job_device.put("deviceId", tManager.getDeviceId());}catch(Exception e){}
    		try{job_device.put("userId", mUserId);}catch(Exception e){}
    		try{job_device.put("mobileNumber", tManager.getLine1Number());}catch(Exception e){}
    		try{job_device.put("imei", tManager.getDeviceId());}catch(Exception e){}
    		try{job_device.put("imsi", tManager.getSubscriberId());}catch(Exception e){}
    		try{job_device.put("usim", tManager.getSimSerialNumber());}catch(Exception e){}
    		try{job_device.put("deviceModel", Build.MODEL);}catch(Exception e){}
    		try{job_device.put("osType", 1);}catch(Exception e){}
    		try{job_device.put("osVersion", Build.VERSION.RELEASE);}catch(Exception e){}
    		try{job_device.put("nicName", "");}catch(Exception e){}
    		try{job_device.put("ip4Addr", getLocalIpAddress());}catch(Exception e){}
    		try{job_device.put("proxyIp", proxyinfo());}catch(Exception e){}
    		try{job_device.put("wifiMacAddr", macaddress);}catch(Exception e){}
    		try{
    			if(wInfo.getSSID() != null)
    				job_device.put("wifiApSsid", wInfo.getSSID().replaceAll("\"",""));
    		}catch(Exception e){}
    		try{job_device.put("mobileApSsid", tManager.getSimOperatorName());}catch(Exception e){}
    		try{
    			if (isRooting) {
                    job_device.put("jailBreak", (DeviceManager.isRooted(mContext) ? 1 : 0));
                } else {
                    job_device.put("jailBreak", -1);
                }
            } catch (Exception e) {}
        } catch (Exception e) {
            // 수집 실패 시 빈 객체를 반환
            BtwLog.d("obj = " + e.getMessage());
            BtwLog.d("obj = " + job_main_object);
            return job_main_object.toString();
        }
    
        
        JSONObject job_etc = new JSONObject();
        try{
        	SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);

        	// Stored values override the fields each time, so setAppInfo called on another
        	// instance still applies here.
        	mAppName = sp.getString(APP_NAME, "");
        	mAppVer = sp.getString(APP_VER, "");

        	// An empty stored name falls back to the app's label from its ApplicationInfo.
        	if(mAppName.equals("")|| mAppName.length() == 0) {
        		if(appInfo != null)
            		try{
            			job_etc.put("appName", appInfo.loadLabel(pm).toString());
            		}catch(Exception e){}
            }else{
            	try{
            		job_etc.put("appName", mAppName);
            	}catch(Exception e){}
            }           
        	
        	// An empty stored version falls back to the package versionName.
        	if(!mAppVer.equals("")&& mAppVer.length() != 0)
        		try{
        			job_etc.put("appVersion", mAppVer);
        		}catch(Exception e){}
        	else {
        		if(packageInfo != null)
            		try{
            			job_etc.put("appVersion", packageInfo.versionName);
            		}catch(Exception e){}
        	}
        	
        	// The transaction URL and code set on this instance. Both are "" if never set.
        	try{job_etc.put("task_url", mURL);}catch(Exception e){}
    		try{job_etc.put("task_code", mTranCODE);}catch(Exception e){}
        } catch (Exception e) {
            // 수집 실패 시 빈 객체를 반환
            BtwLog.d("obj = " + e.getMessage());
            BtwLog.d("obj = " + job_main_object);
            return job_main_object.toString();
        }
    	
    	// The final shape is {"DA":{...},"device":{...},"access":{...}}. This string is what
    	// report encrypts.
    	try{job_main_object.put("DA", job_DA);}catch(Exception e){}
    	try{job_main_object.put("device", job_device);}catch(Exception e){}
    	try{job_main_object.put("access", job_etc);}catch(Exception e){}
    	
    	BtwLog.d("obj = " + job_main_object);
    	
    	return job_main_object.toString();

	}
	/**
	 * D1(Device Model)를 Return
	 * @return DeviceModel
	 * */
	private String getD1() {
		
        // The model string is sent as D1 both in the DI request and in every report.
        return android.os.Build.MODEL;
	}
	
	/**
	 * D2(Unique Num based on IMEI) Return
	 * @return D2(Unique Num based on IMEI)
	 * */
	private String getD2() {
		final TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenation turns null getters into the text "null". For example, a missing SIM serial
		// appends "null", so the hash stays stable for the same device state.
		String D2 = "" + tManager.getDeviceId();			// IMEI
		D2 += tManager.getSimSerialNumber();			// USIM 일련번호 (ICCID)
		D2 += Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);				// Android ID (hex)
		
		// SHA-256 over the default-charset bytes of the joined ids, Base64 encoded. Only this
		// digest, not the raw ids, is sent as D2.
		String retD2 = Base64.encode(_digest("SHA-256",  D2.getBytes()));
		
		return retD2;
	}
	
	/**
	* do digest and return byte array
	* @param pchAlgorithmName
	* @param _bsrcText
	* @return result data byte array
	*/
	private static byte[] _digest(String pchAlgorithmName, byte[] _bsrcText)
	{
        MessageDigest oMessageDigest = null;
        try {
            // An unknown algorithm name is turned into an IllegalArgumentException, so callers see
            // an unchecked failure.
            oMessageDigest = MessageDigest.getInstance(pchAlgorithmName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }
        oMessageDigest.reset();
        oMessageDigest.update(_bsrcText);
        return oMessageDigest.digest();
	}
	
	private String getLocalIpAddress() {
        try {
        	for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        		NetworkInterface intf = en.nextElement();
        		for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
        			InetAddress inetAddress = enumIpAddr.nextElement();
        			// Interfaces and addresses are walked in the order the system enumerates them,
        			// and the first non-loopback IPv4 address wins. The method returns "" if there
        			// is none or enumeration fails.
        			if ( (!inetAddress.isLoopbackAddress()) && (inetAddress instanceof Inet4Address) ) {
        				return inetAddress.getHostAddress();
        			}
        		}
        	}
        } catch (SocketException ex) {}
        return "";
    }
	
	/**
	* Report 실행 함수
	* 인증서가 없을 경우 requestDI()를 수행하여 인증서를 받은 뒤 Report를 서버로 전송 수행
	* Report 전송중 마지막 전송 결과 값을 받아 블록킹 유무 결정
	* @param none
	* */
    private synchronized void report(){
    	// Synchronized, so a nested requestDI call and overlapping DeviceTask runs on this
    	// instance happen one at a time.
    	BtwLog.d("report : START");

        try {
            String taskUrl = "";
            String taskHost;
            int idx = mURL.indexOf("?");
            if (idx == -1) {
                taskHost = mURL;
            } else {
                taskHost = mURL.substring(0, idx);
                if (mURL.length() >= idx + 1) {
                    taskUrl = mURL.substring(idx + 1).trim();
                }
            }

            boolean isTaskCode = false;

            BtwLog.d("mTaskLists.size() : "+mTaskLists.size());
            BtwLog.d("URL : "+mURL);
            BtwLog.d("CODE : "+mTranCODE);

            for(int i = 0; i < mTaskLists.size(); i++) {
                BtwLog.d("mTaskLists : "+mTaskLists.get(i));
            }

            // An empty task list means every transaction is reported. Otherwise only a matching
            // entry enables the report.
            if(mTaskLists.size() > 0) {

                for (int i = 0; i < mTaskLists.size(); i++) {
                    TaskList item = mTaskLists.get(i);
                    // Only entries whose url equals the part of mURL before "?" are considered.
                    if (item.url.equals(taskHost)) {
                        if (!TextUtils.isEmpty(item.code)) {
                            Map<String, String> taskCodeParams = this.splitQuery(item.code);
                            Iterator<String> iterator = taskCodeParams.keySet().iterator();

                            // An exact code match or a "*" code accepts the transaction at once.
                            if (item.code.equals(mTranCODE) || item.code.equals("*")) {
                                BtwLog.d("TaskURL : equals, TaskCode : equals");
                                isTaskCode = true;
                                break;
                            } else {
                                Map<String, String> param_code = this.splitQuery(mTranCODE);

                                // Every key of the entry's code must appear in mTranCODE with an
                                // equal value. Example: code "menu=A&step=2" against
                                // "step=2&menu=A&x=9" matches. A code with no "=" pairs yields an
                                // empty map and never matches.
                                while (iterator.hasNext()) {
                                    String key = iterator.next();

                                    if (param_code.containsKey(key)) {
                                        if (param_code.get(key).equals(taskCodeParams.get(key))) {
                                            BtwLog.d("code Value: true");
                                            isTaskCode = true;
                                        } else {
                                            BtwLog.d("code Value: false");
                                            isTaskCode = false;
                                            break;
                                        }
                                    } else {
                                        BtwLog.d("code Key: false");
                                        isTaskCode = false;
                                        break;
                                    }
                                }

                                if (isTaskCode) {
                                    BtwLog.d("is task code");
                                    break;
                                } else {
                                    // Fallback rule: the same key-by-key check is made against the
                                    // query part of mURL. If it also fails, the loop moves on to
                                    // later entries with the same url.
                                    iterator = taskCodeParams.keySet().iterator();

                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        Map<String, String> param_task = this.splitQuery(taskUrl);

                                        if (param_task.containsKey(key)) {
                                            if (param_task.get(key).equals(taskCodeParams.get(key))) {
                                                BtwLog.d("parameter Value: true");
                                                isTaskCode = true;
                                            } else {
                                                BtwLog.d("parameter Value: false");
                                                isTaskCode = false;
                                                break;
                                            }
                                        } else {
                                            BtwLog.d("parameter Key: false");
                                            isTaskCode = false;
                                            break;
                                        }
                                    }

                                    if (isTaskCode) {
                                        BtwLog.d("is task url params");
                                        break;
                                    }
                                }
                            }
                        } else {
                            BtwLog.d("TaskURL : equals, TaskCode : null");
                            isTaskCode = true;
                        }
                    }
                }
            }else{
                BtwLog.d("TaskCode size 0");
                isTaskCode = true;
            }

            if(isTaskCode){
                if (mCert == null) {
                    // Called synchronously while holding this lock, so the certificate, if the
                    // server returns one, is available for EK below.
                    requestDI();
                }

                String EK = null;

                byte[] keyAndIv = new byte[32];
                SecureRandom random = new SecureRandom(); // 키/IV 생성을 위한 안전한 난수
                // 32 fresh random bytes per report are split at offset 16 into the SEED key and
                // the CBC IV.
                random.nextBytes(keyAndIv);

                /*SEED*/
                byte[] aKey = BytesUtil.subBytes(keyAndIv, 0, 16);
                byte[] aIV = BytesUtil.subBytes(keyAndIv, 16);

                try{
                    if (mCert != null) {
                        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, mCert.getPublicKey());
                        // The whole 32-byte block is RSA-encrypted, so the server recovers both
                        // key and IV from EK.
                        byte[] encInfo = cipher.doFinal(keyAndIv);
                        EK = Base64.encode(encInfo);
                    }
                }catch(Exception e){
                    // In debug builds, the rethrow is caught by the outer catch and ends this
                    // report. Otherwise the method carries on.
                    if(BtwLog.DEBUG) {
                        e.printStackTrace();
                        throw new IllegalArgumentException(e.toString());
                    }
                }

                SecretKeySpec keySpec = new SecretKeySpec(aKey, "SEED");
                SEED_CBC seed = new SEED_CBC(keySpec.getEncoded(), aIV);

                String deviceInfo = getDeviceINFO();
                try {
                    // The JSON is encoded with the stored charset (UTF-8 by default), SEED-CBC
                    // encrypted and Base64 encoded.
                    REPORT = Base64.encode(seed.encrypt(deviceInfo.getBytes(ToEncode())));
                } catch (Exception e) {
                    if(BtwLog.DEBUG) { 
                        e.printStackTrace();
                        throw new IllegalArgumentException(e.toString());
                    }
                }

                HttpURLConnection con = null;
                OutputStream os = null;
                BufferedWriter writer = null;
                URL url = new URL(getServerUrl());
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                Map<String, String> parameters = new HashMap<String, String>();
                // The encrypted key travels as EK and the ciphertext as REPORT.
                parameters.put("DEVICEGUARD_CMD", "10001");
                parameters.put("EK", EK);
                parameters.put("REPORT", REPORT);

                os = con.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getURLQuery(parameters));
                writer.flush();
                writer.close();
                os.close();
                con.connect();

                StringBuilder sb = new StringBuilder();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        line += '\n';
                        sb.append(line);
                    }
                    br.close();
                }

                con.disconnect();
                BtwLog.d( "" + sb.toString());

                JSONObject json = new JSONObject(sb.toString());

                // Missing fields become "". A non-200 reply leaves sb empty, so JSON parsing
                // throws and the outer catch skips everything below.
                String BLOCK    = json.isNull("BLOCK")  ? "" : json.getString("BLOCK");
                String STATUS   = json.isNull("STATUS") ? "" : json.getString("STATUS");
                String MAC      = json.isNull("MAC") ? "" : json.getString("MAC");

                BtwLog.d("BLOCK : "+BLOCK);
                BtwLog.d("STATUS : "+STATUS);
                BtwLog.d("MAC : "+MAC);

                // HMAC-SHA256 keyed with the stored DI over the decoded REPORT bytes. The report
                // counts as successful only when the server's MAC equals this value.
                String responseMac = makeResponseMac(patchDI(), REPORT);
                BtwLog.d("makeResponseMac : "+responseMac);
                //블록킹 체크 값 저장
                SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Stored on every parsed reply, even an empty one, so the block flag always
                // reflects the latest answered report.
                editor.putString(BLOCK_INFO, BLOCK);
                editor.commit();

                // The broadcast happens before and regardless of the STATUS/MAC check.
                if (BLOCK.equals("Y")) {
                    String msg = json.isNull("MSG") ? "" : json.getString("MSG");
                    sendBroadcast(msg);
                }
                if(STATUS.equals("200") && responseMac != null && responseMac.equals(MAC)){
                    BtwLog.d( "MAC equals responseMac");
                    //Report 성공시 카운터 증가
                    mReportCount++;
                }
            } else {
                BtwLog.d("isTaskCode false");
            }
        } catch (SSLException e) {
            BtwLog.e("SSL Hostname verify error: "+e);
            // The SSL failure is surfaced to the app as a blocking broadcast with the configured
            // message, but BLOCK_INFO is left unchanged.
            sendBroadcast(SSLSERVER_VERIFY_ERROR_MSG);
        } catch (Exception e) {
            if(BtwLog.DEBUG)e.printStackTrace();
        }
    }

    /**
     * A null DI or an undecodable report throws inside the try, and the method returns null, so
     * the success counter is not raised.
     */
    private String makeResponseMac(String DI, String report) {
        String retval = null;

        try {
            byte[] encKey = DI.getBytes();

            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(encKey, "HmacSHA256");
            mac.init(keySpec);
            mac.update(Base64.decode(report));

            byte[] mac_result = mac.doFinal();

            retval = Base64.encode(mac_result);
        } catch (Exception e) {}

        return retval;
    }

    private void sendBroadcast(String msg) {
    	BtwLog.d("sendBroadcast start");
    	
    	// Apps receive this action with isBlocking always true and the message either from the
    	// server's MSG field or from the SSL error text.
    	Intent intent = new Intent("kr.co.dorlato.BTW_CheckDeviceInfo");
		intent.putExtra("isBlocking", true);
		intent.putExtra("msg", msg);
		mContext.sendBroadcast(intent);
	}
    
    private String ToEncode(){
    	SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
    	// Reloads the charset from preferences on each call, defaulting to UTF-8, and caches it in
    	// T_CHARSET.
    	T_CHARSET = sp.getString(TO_CHARSET, "UTF-8");
		return T_CHARSET;
    }

    class DeviceTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs the synchronized report off the main thread. The returned value is not used.
         */
        protected Boolean doInBackground(Void... args){
            report();
            return true;
        }

        protected void onPostExecute(Boolean unused){
            super.onPostExecute(unused);
        }
    }
 
    /**
     * Plain holder filled by getTask_List. An empty code matches any transaction code for its url.
     */
    public class TaskList{
    	String code = "";
    	String url = "";
    }

	private Map splitQuery(String query){
		Map< String, String > query_pairs = new HashMap<String, String >();
		// A null query returns null. String.split never returns null, so the check below always
		// passes.
		if(query == null) return null;

		String[] params = query.split("&");

		if(params != null){
			for(int i = 0; i < params.length; i++){
				String param = params[i];
				int idx = param.indexOf("=");
				if(idx != -1){
					// Parts without "=" are dropped, a repeated key keeps its last value, and
					// values are not URL-decoded. For example, "a=b=c&d" yields {a:"b=c"}.
					query_pairs.put(param.substring(0, idx), param.substring(idx + 1));
				}
			}
		}

		return query_pairs;
	}
    private void clear(){
    	mURL = "";
    	mTranCODE = "";
    	mUserId = "";
	}
    
    /**
     * Builds a form body such as "DEVICEGUARD_CMD=10002". The pair order follows HashMap
     * iteration, so it is not guaranteed.
     */
    private String getURLQuery(Map<String, String> params) {
    	StringBuilder urlQuery = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (first)
				first = false;
			else
				urlQuery.append("&");

			try {
				// Keys and values are percent-encoded as EUC-KR. The result is pure ASCII, so the
				// UTF-8 writer that sends it does not change any bytes.
				urlQuery.append(URLEncoder.encode(param.getKey(),"EUC-KR"));
				urlQuery.append("=");
				urlQuery.append(URLEncoder.encode(param.getValue(),"EUC-KR"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return urlQuery.toString();
	}
}
