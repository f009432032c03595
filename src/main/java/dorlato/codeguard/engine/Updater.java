/*
 * Runs the client side of an engine check and handshake against a server whose base address is set
 * with setServer. checkUpdate fetches the engine version and a Base64 X.509 certificate, checks
 * the local engine through MainService, and caches the certificate in AgentManager and
 * preferences. getChallenge makes a fresh 16-byte session key, RSA-encrypts it with that
 * certificate, and sends it with the app info. It then keeps the session cookies and decrypts the
 * returned HASH_KEY with the same key. getToken sends the caller's response with those cookies, so
 * the calls must run in that order on one instance, because they share mHttpClient, m_cookies and
 * secretKeyvalue.
 */
package dorlato.codeguard.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Build;
import android.text.TextUtils;

import dorlato.codeguard.agent.AgentManager;
import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;
import dorlato.codeguard.util.BtwTrustManager;
import dorlato.codeguard.util.Const;
import dorlato.codeguard.util.HexUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater {

	/**
	 * When null, checkUpdate, getChallenge and getToken return at once and getUserAgent returns
	 * "".
	 */
	private Context mContext;

	/**
	 * Set only by getChallenge from the Base64-decoded CODE_RCL field; a later response without
	 * that field leaves the earlier value in place.
	 */
	private String CODE_RCL = null;

	/**
	 * Replaced by every request method, so it always holds the last connection opened.
	 */
	private HttpURLConnection mHttpClient;

	/**
	 * These paths are appended straight after serverUrl with no separator, so serverUrl must end
	 * with its own slash.
	 */
	private static final String URI_VERSION_CHECK = "CodeGuard/check.jsp?CODEGUARD_CMD=101&OS=CG1";

	/**
	 * GET form of the token request: the encoded response goes in the query string; the POST form
	 * below sends it in the body instead.
	 */
	private static final String URI_REQ_TOKEN = "CodeGuard/check.jsp?CODEGUARD_CMD=300&CODE_RESPONSE=";
	private static final String URI_REQ_POST_TOKEN = "CodeGuard/check.jsp?CODEGUARD_CMD=300";

	private static final String URI_REQ_CHALLENGE = "CodeGuard/check.jsp?CODEGUARD_CMD=200&CODE_APP_INFO=";
	/**
	 * getChallenge uses this with a GET request and appends the encoded app info right after its
	 * trailing "=".
	 */
	private static final String URI_REQ_POST_CHALLENGE = "CodeGuard/check.jsp?CODEGUARD_CMD=200&CODE_APP_INFO=";

	private static final String URI_DOWNLOAD_ENGINE = "CodeGuard/check.jsp?CODEGUARD_CMD=102";
	private static final String URI_SESSTION_OUT = "CodeGuard/check.jsp?CODEGUARD_CMD=400";

	private String appName;

	private String appVersion;

	public static String currentVersion;

	/**
	 * Reset to "" by getChallenge, filled by saveCookie from that reply, then sent as the Cookie
	 * header by getToken.
	 */
	private String m_cookies;

	/**
	 * Milliseconds, used for both the connect and the read timeout of every request; 10 * 1000
	 * gives 10 seconds.
	 */
	private int CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * checkUpdate sets this to NEED_VERSION_CHECK on entry and to UPDATE_OK on exit.
	 */
	public int status = 0;

	public final static int NEED_VERSION_CHECK = 0;
	public final static int NEED_UPDATE = 1;
	public final static int DOING_UPDATE = 2;
	public final static int UPDATE_OK = 3;
	public final static int UPDATE_ERROR = 4;
	public int totalLen;
	public int totalReadLen;
	int errorCode;

	private String serverUrl; // 網址

	/**
	 * Result of decryptDex on the HASH_KEY from getChallenge; getKey turns a null into "".
	 */
	private String mKey = null;

	/**
	 * The 16 random bytes made by tryEnc; decryptDex falls back to AgentManager's copy when this
	 * is still null.
	 */
	private byte[] secretKeyvalue = null;

	private static Updater mUpdater;

	public Updater(Context context) {
		mContext = context;
	}

	/**
	 * Must be called before any request; with a null server the URL string starts with "null", URL
	 * parsing throws, and each caller's catch block handles it.
	 */
	public void setServer(String server) {
		serverUrl = server;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Reads the stored user agent from the shared preferences; an empty result makes callers skip
	 * the User-Agent header.
	 */
	private String getUserAgent() {
		if (mContext == null) {
			return "";
		}
		SharedPreferences prefs = mContext.getSharedPreferences(
				Const.PREF_NAME, Context.MODE_PRIVATE);
		String result = prefs.getString(Const.USER_AGENT, "");
		return result;
	}

	public boolean checkUpdate() {
		// MainService.STATUS collects comma-separated progress markers; the error strings built in
		// getChallenge and getToken embed the whole trail.
		MainService.STATUS+=",E11.1";
		StringBuilder builder = new StringBuilder();
		status = NEED_VERSION_CHECK;
		if (mContext == null) {
			BtwLog.d("checkUpdate, mContext is null");
			return false;
		}

		try {

			SharedPreferences prefs = mContext.getSharedPreferences(
					Const.PREF_NAME, Context.MODE_PRIVATE);
			String storedVersion = prefs.getString(Const.ENGINE_VERSION, "");
			BtwLog.d("checkUpdate, serverUrl: " + serverUrl);
			String cpuABI;
			// Reading the ABI is guarded; an empty result falls through to a guess from the native
			// library directory below.
			try {
				cpuABI = android.os.Build.CPU_ABI;
			} catch (Exception e) {
				e.printStackTrace();
				cpuABI = "";
			}
			BtwLog.d("CPU_ABI = " + cpuABI);
			if (TextUtils.isEmpty(cpuABI)) {
				String libPath = "";
				// SDK_INT above 8 reads nativeLibraryDir; older releases use dataDir plus "/lib".
				// A path containing "arm64" yields "arm64-v8a", and any other path yields
				// "armeabi".
				if (Build.VERSION.SDK_INT > 8) {
					libPath = mContext.getApplicationInfo().nativeLibraryDir;
				} else {
					libPath = mContext.getApplicationInfo().dataDir + "/lib";
				}
				if (libPath.contains("arm64")) {
					cpuABI = "arm64-v8a";
				} else {
					cpuABI = "armeabi";
				}
			}
			// Debug builds install the platform's default TLS factory process-wide; release builds
			// set the factory from createTrustingSocketFactory on each connection below.
			if (BtwLog.DEBUG) {
				try {
					useDefaultHttpsForDebug();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String param = "";
			if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appName)) {
				// Name, version and a literal "1" are joined, then URL-encoded: name "demo" with
				// version "1.2" gives CODE_APP_INFO=demo1.21.
				param = "&CODE_APP_INFO=" + URLEncoder.encode(appName + appVersion + "1");
			}
			URL url = new URL(serverUrl + URI_VERSION_CHECK + "&ABI=" + cpuABI
					+ param + "&CERT=yes");
			BtwLog.d("[NET] Ready to send request: checkUpdate - "
					+ url.toString());
			mHttpClient = (HttpURLConnection) url.openConnection();
			if (!BtwLog.DEBUG) {
				if (mHttpClient instanceof HttpsURLConnection) {
					SSLSocketFactory SslSF = createTrustingSocketFactory();
					((HttpsURLConnection) mHttpClient)
							.setSSLSocketFactory(SslSF);
				}
			}

			mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setRequestMethod("GET");
			mHttpClient.setDoInput(true);
			String userAgent = getUserAgent();
			if (!TextUtils.isEmpty(userAgent)) {
				mHttpClient.setRequestProperty("User-Agent", userAgent);
			}

			BtwLog.d("[NET] Ready to send request: checkUpdate");

			long st = System.currentTimeMillis();
			mHttpClient.connect();

			// The status code is only logged; if reading it fails it stays 0. An error status
			// still ends the request, because getInputStream below then throws into the outer
			// catch.
			int responseCode = 0;
			try {
				responseCode = mHttpClient.getResponseCode();
			} catch (Exception e) {
			}
			BtwLog.d("[NET] getting response: checkUpdate, ["
					+ (System.currentTimeMillis() - st)
					+ "ms] , response code = " + responseCode);
			// The body is read line by line with a newline added to each line, and the whole text
			// is parsed below as one JSON object.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					mHttpClient.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				builder.append(line + "\n");
			}
			in.close();

			BtwLog.d("Version Msg: <START>" + builder + "<END>");

			JSONObject jsonObj = new JSONObject(builder.toString());

			// CodeGuard 引擎版本號
			String engineVersion = "";
			// A field that is missing or JSON null becomes "", so later steps get an empty string,
			// never null.
			engineVersion = (jsonObj.isNull("ENGINE_VERSION")) ? ""
					: jsonObj.getString("ENGINE_VERSION");

			// 引擎驗證碼
			String engineMd = "";
			engineMd = (jsonObj.isNull("ENGINE_MD")) ? ""
					: jsonObj.getString("ENGINE_MD");

			String cert = "";
			cert = (jsonObj.isNull("CERT")) ? "" : jsonObj.getString("CERT");

			// The certificate is cached in AgentManager and persisted, so tryEnc can still find it
			// in preferences when AgentManager has none.
			AgentManager.getInstance().setCert(cert);
			prefs.edit().putString(Const.CERT, cert).apply();

			BtwLog.d("New Engine Version: " + engineVersion
					+ ", currentVersion : " + storedVersion);

			// The third argument is true when ENGINE_MD is at most 25 characters long. The result
			// only adds the E11 marker and does not change what this method returns.
			if (MainService.engineExist(mContext.getApplicationInfo(), engineMd,
					engineMd.length()<=25)) {
				MainService.STATUS+=",E11";
			} 
			// The version is stored and true returned whenever the request and parsing succeed,
			// whether or not the local engine check passed.
			status = UPDATE_OK;
			prefs.edit().putString(Const.ENGINE_VERSION, engineVersion).apply();
			return true;
		} catch (Exception e) {
			status = UPDATE_ERROR;
			MainService.STATUS+=",E11:"+e.toString();
			e.printStackTrace();
			status = UPDATE_OK;
		}

		return false;
	}



	/**
	 * Returns "" until getChallenge has decrypted a HASH_KEY.
	 */
	public String getKey() {
		return (mKey == null) ? "" : mKey;
	}

	// 取得验证资料字串
	public String getChallenge(String appInfo) {
		MainService.STATUS+=",E30.1";
		BtwLog.d("getChallenge = "+appInfo);

		String challenge = "";
		// Clearing the cookies here means getToken sends only cookies from this challenge reply.
		m_cookies = "";
		StringBuilder builder = new StringBuilder();
		try {

			if (mContext == null) {
				return challenge;
			}

			if (BtwLog.DEBUG) {
				try {
					useDefaultHttpsForDebug();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String cpu_abi;
			try {
				cpu_abi = android.os.Build.CPU_ABI;
			} catch (Exception e) {
				e.printStackTrace();
				cpu_abi = "";
			}
			BtwLog.d("CPU_ABI = " + cpu_abi);
			// tryEnc makes a new session key on every call; if encryption fails, KEY is sent as an
			// empty value.
			String cpu = "&ABI=" + URLEncoder.encode(cpu_abi) + "&KEY=" + URLEncoder.encode(tryEnc());

			long st = System.currentTimeMillis();

			// Final form: base + path + encoded appInfo + "&ABI=<abi>&KEY=<encrypted key>".
			URL url = new URL(serverUrl + URI_REQ_POST_CHALLENGE
					+ URLEncoder.encode(appInfo) + cpu);
			BtwLog.d("[NET] Ready to send request: get challenge - "
					+ serverUrl + URI_REQ_POST_CHALLENGE
					+ URLEncoder.encode(appInfo) + cpu);
			m_cookies = "";
			mHttpClient = (HttpURLConnection) url.openConnection();
			if(!BtwLog.DEBUG){
				if (mHttpClient instanceof HttpsURLConnection) {
					SSLSocketFactory SslSF = createTrustingSocketFactory();
					((HttpsURLConnection) mHttpClient)
							.setSSLSocketFactory(SslSF);
				}
			}
			mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
			String userAgent = getUserAgent();
			if (!TextUtils.isEmpty(userAgent)) {
				mHttpClient.setRequestProperty("User-Agent", userAgent);
			}
			mHttpClient.setRequestMethod("GET");
			mHttpClient.setDoInput(true);
			mHttpClient.setRequestProperty("Connection", "close");
			mHttpClient.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			mHttpClient.connect();

			int responseCode = 0;
			try {
				responseCode = mHttpClient.getResponseCode();
			} catch (Exception e) {
			}
			BtwLog.d("[NET] getting response: get challenge, ["
					+ (System.currentTimeMillis() - st)
					+ "ms] , response code = " + responseCode);

			// The cookies are taken from this reply's headers before the body is read, so getToken
			// can send them back.
			saveCookie();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					mHttpClient.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				builder.append(line + "\n");
			}
			in.close();

			BtwLog.d("[NET] getting response: get challenge, = "
					+ builder.toString());

			JSONObject jsonObj = new JSONObject(builder.toString());

			String codeChallenge = "";
			codeChallenge = (jsonObj.isNull("CODE_CHALLENGE")) ? ""
					: jsonObj.getString("CODE_CHALLENGE");
			String encodedRcl = "";
			encodedRcl = (jsonObj.isNull("CODE_RCL")) ? "" : jsonObj
					.getString("CODE_RCL");
			challenge = codeChallenge;
			// Only overwritten when the reply carries a non-empty CODE_RCL; the decoded bytes
			// become a string in the platform default charset.
			if(!TextUtils.isEmpty(encodedRcl)){
				CODE_RCL = new String(Base64.decode(encodedRcl));
			}
			MainService.STATUS+=",E30.5";
			String hashKey = (jsonObj.isNull("HASH_KEY")) ? null
					: jsonObj.getString("HASH_KEY");
			BtwLog.d("getChallenge, HASH_KEY: " + hashKey);
			// The part before the first "::" is the ciphertext and the part after it is the IV.
			// Without "::", indexOf gives -1 and substring throws, which lands in the final catch
			// as E101_NET_ERROR_006.
			if (hashKey != null) {
				// HASH_KEY 格式: 密文::IV (皆為 Base64)
				String cipherText = hashKey.substring(0,
						hashKey.indexOf("::"));
				byte hashKeyIv[] = Base64.decode(hashKey.substring(hashKey
						.indexOf("::") + 2));
                byte keyData[] = Base64.decode(cipherText);
				// Decryption uses the key tryEnc made earlier in this same call, so it matches the
				// key the server received in KEY.
				mKey = decryptDex(hashKeyIv, keyData);
				BtwLog.d("getChallenge, mKey length: " + mKey.length());
			}

		} catch (ParseException e) {
			// Each failure type gives its own prefix followed by "&&" and the STATUS trail, so a
			// caller can tell errors from a real challenge. On success the result is
			// CODE_CHALLENGE, which may be "".
			challenge= "E101_NET_ERROR_002&&"+MainService.STATUS;
			MainService.STATUS+=",E30.5:"+e.toString();
			e.printStackTrace();
		} catch (IOException e) {
			challenge= "E101_NET_ERROR_001&&"+MainService.STATUS;
			MainService.STATUS+=",E30.5:"+e.toString();
			e.printStackTrace();
		} catch (JSONException e) {
			MainService.STATUS+=",E30.5:"+e.toString();
			challenge= "E101_NET_ERROR_003&&"+MainService.STATUS;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			MainService.STATUS+=",E30.5:"+e.toString();
			challenge= "E101_NET_ERROR_004&&"+MainService.STATUS;
			e.printStackTrace();
		} catch (NullPointerException e) {
			MainService.STATUS+=",E30.5:"+e.toString();
			challenge= "E101_NET_ERROR_005&&"+MainService.STATUS;
			e.printStackTrace();
		} catch (Exception e) {
			MainService.STATUS+=",E30.5:"+e.toString();
			challenge= "E101_NET_ERROR_006&&"+MainService.STATUS;
			e.printStackTrace();
		}
		BtwLog.d("getChallenge, challenge: " + challenge);
		BtwLog.d("getChallenge, CODE_RCL: " + CODE_RCL);
		return challenge;
	}

	/**
	 * Makes a 16-byte random key and stores it in the field and in AgentManager before encrypting,
	 * so the key is replaced even if encryption fails later.
	 */
	private String tryEnc() {
		String data = "";
		try {
			SecureRandom srand = new SecureRandom();
			byte[] key = new byte[16];
			srand.nextBytes(key);

			secretKeyvalue = key;
			AgentManager.getInstance().setKey(secretKeyvalue);
			String cert = AgentManager.getInstance().getCert();
			BtwLog.d("tryEnc cert = "+cert);
			
			// Falls back to the certificate saved by checkUpdate; if neither exists, decoding or
			// parsing throws and the method returns "".
			if(TextUtils.isEmpty(cert)){
				SharedPreferences mPrefs = mContext.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
				cert = mPrefs.getString(Const.CERT, "");
				BtwLog.d("tryEnc load cert pref = "+cert);
			}

		    ByteArrayInputStream inStream = new ByteArrayInputStream(Base64.decode(cert));
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    X509Certificate serverCert = (X509Certificate)cf.generateCertificate(inStream);   
		    // The session key is encrypted with the server certificate's public key using RSA with
		    // PKCS1 padding, then Base64-encoded for the query string.
		    Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE,serverCert.getPublicKey());   
			byte[] arrCipherData = cipher.doFinal(secretKeyvalue);
			BtwLog.d("tryEnc arrCipherData = "+arrCipherData.length);
			
			data = Base64.encode(arrCipherData);
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Builds a SEED key from the session key, decrypts with SEED_CBC using the given IV, and
	 * converts the bytes with HexUtil.toString. Any failure, such as a null key that SecretKeySpec
	 * rejects, returns "".
	 */
	private String decryptDex(byte[] iv, byte[] encrypted) {
		String data = "";
		try {
			if (secretKeyvalue==null) {
				secretKeyvalue = AgentManager.getInstance().getKey();
			}
			SecretKeySpec skeySpec = new SecretKeySpec(secretKeyvalue,
					"SEED");
			// 解密操作

			SEED_CBC cbc = new SEED_CBC(skeySpec.getEncoded(), iv);
			byte[] original = cbc.decrypt(encrypted);
			
			data = HexUtil.toString(original);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// 取得token
	public String getToken(String codeResponse, String appSignature) {
		BtwLog.d("getToken");
		String token = null;
		StringBuilder builder = new StringBuilder();
		if (mContext == null) {
			return token;
		}
		String response = codeResponse;
		try {

			// Both values are URL-encoded and joined as "<response>&CODE_RESPONSE2=<signature>".
			// The joined string goes into the query in GET mode and into the body in POST mode.
			response = URLEncoder.encode(codeResponse)
					+ "&CODE_RESPONSE2="
					+ URLEncoder.encode(appSignature);

			BtwLog.d("getToken, request: " + serverUrl + URI_REQ_TOKEN
					+ response);

			long st = System.currentTimeMillis();

			SharedPreferences prefs = mContext.getSharedPreferences(
					Const.PREF_NAME, Context.MODE_PRIVATE);
			// The stored GETMODE flag picks the request form; when the flag is missing, POST is
			// used.
			boolean getMode = prefs.getBoolean("GETMODE", false);
			if (getMode) { // GET MODE
				URL url = new URL(serverUrl + URI_REQ_TOKEN + response);
				BtwLog.d("[NET] Ready to send request: get token");
				mHttpClient = (HttpURLConnection) url.openConnection();
				if(!BtwLog.DEBUG){
					if (mHttpClient instanceof HttpsURLConnection) {
						SSLSocketFactory SslSF = createTrustingSocketFactory();
						((HttpsURLConnection) mHttpClient)
								.setSSLSocketFactory(SslSF);
					}
				}
				mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
				mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
				mHttpClient.setRequestMethod("GET");
				mHttpClient.setDoInput(true);
				BtwLog.d("Cookie: " + m_cookies);

				String userAgent = getUserAgent();
				if (!TextUtils.isEmpty(userAgent)) {
					mHttpClient.setRequestProperty("User-Agent", userAgent);
				}
				// Sends the cookies from the last getChallenge, so the server can link the token
				// request to that challenge.
				mHttpClient.setRequestProperty("Cookie", m_cookies);
				mHttpClient.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

			} else { //POST MODE
				URL url = new URL(serverUrl + URI_REQ_POST_TOKEN);
				BtwLog.d("[NET] Ready to send request: post token");
				mHttpClient = (HttpURLConnection) url.openConnection();
				if(!BtwLog.DEBUG){
					if (mHttpClient instanceof HttpsURLConnection) {
						SSLSocketFactory SslSF = createTrustingSocketFactory();
						((HttpsURLConnection) mHttpClient)
								.setSSLSocketFactory(SslSF);
					}
				}
				mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
				mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
				mHttpClient.setRequestMethod("POST");
				mHttpClient.setDoInput(true);
				mHttpClient.setDoOutput(true);
				String userAgent = getUserAgent();
				if (!TextUtils.isEmpty(userAgent)) {
					mHttpClient.setRequestProperty("User-Agent", userAgent);
				}
				BtwLog.d("Cookie: " + m_cookies);
				mHttpClient.setRequestProperty("Cookie", m_cookies);
				mHttpClient.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				DataOutputStream outStream = new DataOutputStream(
						mHttpClient.getOutputStream());
				// With response "a b" and signature "s", the body becomes
				// "&CODE_RESPONSE=a+b&CODE_RESPONSE2=s".
				String add = "&CODE_RESPONSE=" + response;
				outStream.writeBytes(add);

				outStream.flush();
				outStream.close();
			}

			// In POST mode getOutputStream has already connected, and HttpURLConnection ignores
			// connect on an open connection.
			mHttpClient.connect();

			int responseCode = 0;
			try {
				responseCode = mHttpClient.getResponseCode();
			} catch (Exception e) {
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(
					mHttpClient.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				builder.append(line + "\n");
			}
			in.close();
			BtwLog.d("[NET] getting response: get token, ["
					+ (System.currentTimeMillis() - st)
					+ "ms] , response code : " + responseCode);
			BtwLog.d("getToken, response: " + builder.toString());

			JSONObject jsonObj = new JSONObject(builder.toString());
			token = (jsonObj.isNull("CODE_TOKEN")) ? null : jsonObj
					.getString("CODE_TOKEN");
		} catch (Exception e) {
			MainService.STATUS+=",E33.99:"+e.toString();
			token = "E101_NET_ERROR_007&&"+MainService.STATUS;
			e.printStackTrace();
		}
		BtwLog.d("getToken, token: " + token);
		return token;
	}

	// 下载引擎: ENGINE (Base64 dex) and ENGINE_MD; no ENGINE when the server has none
	public boolean downloadEngine() {
		MainService.STATUS+=",E12.1";
		StringBuilder builder = new StringBuilder();
		try {
			// Uses CPU_ABI directly, without the library-path fallback that checkUpdate has.
			URL url = new URL(serverUrl + URI_DOWNLOAD_ENGINE + "&ABI="
					+ URLEncoder.encode(android.os.Build.CPU_ABI));
			BtwLog.d("[NET] Ready to send request: download engine - " + url.toString());
			mHttpClient = (HttpURLConnection) url.openConnection();
			if (!BtwLog.DEBUG) {
				if (mHttpClient instanceof HttpsURLConnection) {
					SSLSocketFactory SslSF = createTrustingSocketFactory();
					((HttpsURLConnection) mHttpClient)
							.setSSLSocketFactory(SslSF);
				}
			}
			mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setRequestMethod("GET");
			mHttpClient.setDoInput(true);
			String userAgent = getUserAgent();
			if (!TextUtils.isEmpty(userAgent)) {
				mHttpClient.setRequestProperty("User-Agent", userAgent);
			}
			mHttpClient.connect();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					mHttpClient.getInputStream()));
			String line = "";
			while ((line = in.readLine()) != null) {
				builder.append(line + "\n");
			}
			in.close();

			JSONObject jsonObj = new JSONObject(builder.toString());
			String engine = (jsonObj.isNull("ENGINE")) ? "" : jsonObj.getString("ENGINE");
			String md = (jsonObj.isNull("ENGINE_MD")) ? "" : jsonObj.getString("ENGINE_MD");
			// An empty or missing ENGINE field returns false after adding the E12.0 marker, and
			// nothing is saved.
			if (TextUtils.isEmpty(engine)) {
				BtwLog.d("download engine: none available");
				MainService.STATUS+=",E12.0";
				return false;
			}
			// The decoded engine is saved first and then checked against ENGINE_MD; that check
			// decides the return value.
			MainService.saveEngine(mContext.getApplicationInfo(), Base64.decode(engine));
			return MainService.engineExist(mContext.getApplicationInfo(), md, md.length()<=25);
		} catch (Exception e) {
			MainService.STATUS+=",E12:"+e.toString();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Null until a getChallenge reply has carried CODE_RCL.
	 */
	String getCodeRCL() {
		return CODE_RCL;
	}

	/**
	 * Sends the CMD=400 request; the reply is only logged and all errors are swallowed.
	 */
	public void clearSesstion() {
		BtwLog.d("sesstion_out");
		StringBuilder builder = new StringBuilder();
		try {
			BtwLog.d("sesstion_out, request: " + serverUrl);
			URL url = new URL(serverUrl + URI_SESSTION_OUT);
			BtwLog.d("[NET] Ready to send request: sesstion_out");
			// This acts on the connection left by the previous request. The new connection opened
			// below still gets the factory that createTrustingSocketFactory installs as the
			// process-wide default.
			if(!BtwLog.DEBUG){
				if (mHttpClient instanceof HttpsURLConnection) {
					SSLSocketFactory SslSF = createTrustingSocketFactory();
					((HttpsURLConnection) mHttpClient)
							.setSSLSocketFactory(SslSF);
				}
			}
			mHttpClient = (HttpURLConnection) url.openConnection();
			mHttpClient.setReadTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setConnectTimeout(CONNECTION_TIMEOUT);
			mHttpClient.setRequestMethod("GET");
			mHttpClient.setDoInput(true);
			mHttpClient.connect();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					mHttpClient.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				builder.append(line + "\n");
			}
			in.close();
			BtwLog.d("sesstion_out, response: " + builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a TLS context with BtwTrustManager and installs it as the default factory for all
	 * later HttpsURLConnections. It returns the factory of a second SSL context, or null on
	 * failure. Callers then pass that null to setSSLSocketFactory, which throws
	 * IllegalArgumentException into their catch blocks.
	 */
	private SSLSocketFactory createTrustingSocketFactory() {
		TrustManager[] xtmArray = new TrustManager[] { new BtwTrustManager() };

		SSLSocketFactory sslSocketFactory = null;
		// 获取SSL连接信任
		try {
			SSLContext sslContext = null;
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, xtmArray, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, xtmArray, new java.security.SecureRandom());
			if (sslContext != null) {
				sslSocketFactory = sslContext.getSocketFactory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslSocketFactory;
	}

	/**
	 * Header names are logged first. API 8 and below look up the lowercase key and later releases
	 * look up "Set-Cookie". Each value is appended with "; ", so "A=1; Path=/" and "B=2" give
	 * "A=1; Path=/; B=2; ".
	 */
	private void saveCookie() {
		Map<String, List<String>> map = mHttpClient.getHeaderFields();
		Set<String> header = map.keySet();
		Iterator<String> it = header.iterator();
		while (it.hasNext()) {
			String key = it.next();
			BtwLog.d("header = : " + key);
		}
		// m_cookies must already be "" here, as getChallenge ensures, or the string would begin
		// with "null".
		if (android.os.Build.VERSION.SDK_INT <= 8) {
			if (map.containsKey("set-cookie")) { // 獲取 Server 第一次給的 Cookie
				List<String> pairs = map.get("set-cookie");
				for (String pair : pairs) {
					m_cookies = m_cookies + pair + "; ";
				}
			}
		} else {
			if (map.containsKey("Set-Cookie")) { // 獲取 Server 第一次給的 Cookie
				List<String> pairs = map.get("Set-Cookie");
				for (String pair : pairs) {
					m_cookies = m_cookies + pair + "; ";
				}
			}
		}
		BtwLog.d("Cookie: " + m_cookies);
	}

	/**
	 * 使用平台預設的證書驗證 FOR TEST ONLY
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private void useDefaultHttpsForDebug() throws NoSuchAlgorithmException,
			KeyManagementException {
		// The guard is repeated so that a call in a release build changes nothing.
		if (BtwLog.DEBUG) {
			BtwLog.d("[NET] HPPTSFake");
			// Use the platform's default trust managers for certificate chains
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			// The platform's default host name verifier stays in place
		}
	}

	/**
	 * Milliseconds; it affects only connections opened after the call.
	 */
	public void setTimeOut(int timeout) {
		CONNECTION_TIMEOUT = timeout;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	/**
	 * Only checkUpdate reads these, to build CODE_APP_INFO, and it sends that value only when
	 * appName is non-empty.
	 */
	public void setAppinfo(String appName, String appVersion) {
		this.appName = appName;
		this.appVersion = appVersion;
	}
}
