/*
 * Produces one token per generateToken call. It fetches a challenge through Updater and answers it
 * with the downloaded engine when engineExist has verified one, or otherwise with an HMAC over app
 * files. It then sends that answer with the app signature, device status and extra data to get the
 * token, and encrypts the token if asked. Configuration arrives through setters on a shared
 * singleton, and setAppInfo must run before generateToken because mChallenge is used without a
 * null check. STATUS and engineReady are static, so progress codes and the engine check are shared
 * by every caller.
 */
package dorlato.codeguard.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import dorlato.codeguard.agent.AgentManager;
import dorlato.codeguard.device.DeviceManager;
import dorlato.codeguard.entity.CodeGuardChallenge;
import dorlato.codeguard.entity.CodeGuardDexEngine;
import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;
import dorlato.codeguard.util.BtwUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One token request for AgentManager.generateToken: the challenge (Updater.getChallenge), the answer to
 * it and the token (Updater.getToken). The answer comes from the server's engine when one is loaded
 * (CodeGuardDexEngine); when the server has none, the agent answers by its own rule (makeResponse).
 * Errors come back as the markers CodeGuardTask looks for (E101_NET_ERROR_..., E101_ENGINE_LOAD_ERROR...).
 */
public class MainService {

	/** Step codes of the engine side, appended like AgentManager's STATUS and sent with error markers. */
	public static String STATUS = "0";

	/** The downloaded engine, kept in the app's data folder. */
	static final String ENGINE_FILE = "cg_engine.dex";

	/**
	 * Separates the app signature, device status and etcData in the signature text sent with the
	 * answer.
	 */
	private static final String DELIMETER = "##";

	private static MainService mainService = null;
	/**
	 * Set only by engineExist; generateToken reads it before and after a download to choose
	 * between the engine and the fallback answer.
	 */
	private static boolean engineReady = false;

	private Context mContext;
	private Updater mUpdater;
	private String serverUrl;
	private CodeGuardChallenge mChallenge;
	private boolean isEncToken = false;
	private String etcData = null;

	private MainService() { }

	public static MainService getInstance(Context context) {
		synchronized (MainService.class) {
			if (mainService == null) {
				mainService = new MainService();
			}
			// The context is replaced on every call, so later requests use the latest caller's
			// context.
			mainService.mContext = context;
			return mainService;
		}
	}

	public void setUpdater(Context context) {
		mUpdater = new Updater(context);
	}

	public void setServer(String server) {
		serverUrl = server;
		if (mUpdater != null) mUpdater.setServer(server);
	}

	public void setAppInfo(int pid, String appName, String appVersion) {
		mChallenge = new CodeGuardChallenge(appName, appVersion, String.valueOf(pid));
	}

	public void setEncToken(boolean isEncToken) {
		this.isEncToken = isEncToken;
	}

	public void setEtcData(String etcData) {
		this.etcData = etcData;
	}

	/**
	 * True when the engine named by md (Base64 digest, MD5 when isMD5, else SHA-256) is in the app's data
	 * folder; it is then handed to CodeGuardDexEngine. Called after the version check and after a download.
	 */
	public static boolean engineExist(ApplicationInfo info, String md, boolean isMD5) {
		// Cleared first, so any failure below leaves the engine marked absent.
		engineReady = false;
		try {
			File file = new File(info.dataDir, ENGINE_FILE);
			if (!TextUtils.isEmpty(md) && file.isFile()) {
				byte[] dex = readFile(file);
				// Compared as exact text, so md must be the Base64 form of a digest made with the
				// same algorithm.
				String hash = Base64.encode(MessageDigest.getInstance(isMD5 ? "MD5" : "SHA-256").digest(dex));
				if (hash.equals(md)) {
					CodeGuardDexEngine engine = CodeGuardDexEngine.getInstance();
					engine.setDex(dex);
					engine.setMD(md);
					engineReady = true;
				}
			}
		} catch (Exception e) {
			STATUS += ",E10:" + e.toString();
		}
		BtwLog.d("engineExist: " + engineReady);
		return engineReady;
	}

	static void saveEngine(ApplicationInfo info, byte[] dex) throws IOException {
		// Overwrites any earlier engine file; engineExist must confirm its hash before it is used.
		FileOutputStream out = new FileOutputStream(new File(info.dataDir, ENGINE_FILE));
		try {
			out.write(dex);
		} finally {
			out.close();
		}
	}

	/**
	 * timeout is the connect/read timeout of each request in ms. The result is the server's token, null
	 * when the server gives none (a wrong answer), or an error marker.
	 */
	public String generateToken(String server, int timeout, boolean rootingCheck, boolean rooting) {
		// STATUS only grows, so each run appends its step codes after those of earlier runs.
		STATUS += ",E20";
		if (mUpdater == null) mUpdater = new Updater(mContext);
		mUpdater.setContext(mContext);
		// A null server argument falls back to the URL given through setServer.
		mUpdater.setServer(server != null ? server : serverUrl);
		mUpdater.setTimeOut(timeout);

		String challenge = mUpdater.getChallenge(mChallenge.getAppInfo());
		// A network failure comes back as marker text and is returned to the caller unchanged.
		if (challenge.indexOf("E101_NET_ERROR") != -1) {
			return challenge;
		}
		mChallenge.setChallenge(challenge);
		String rcl = mUpdater.getCodeRCL();
		mChallenge.rcl = (rcl == null) ? "" : rcl;
		if (rootingCheck) {
			// A true rooting flag from the caller skips isRooted; with rootingCheck off, the
			// status is UNCHECKED.
			mChallenge.deviceStatus = (rooting || DeviceManager.isRooted(mContext)) ? "ROOTED" : "NORMAL";
		} else {
			mChallenge.deviceStatus = "UNCHECKED";
		}

		if (!engineReady) {
			// a server without an engine answers that none is available
			mUpdater.downloadEngine();
		}

		String response;
		// Checked again because engineExist, run after a download, can set engineReady.
		if (engineReady) {
			STATUS += ",E31";
			response = CodeGuardDexEngine.getInstance().makeRes(mContext, mChallenge.challenge, mChallenge.rule,
					mChallenge.pid, mChallenge.appInfo, mChallenge.deviceStatus);
			if (response.indexOf("E101_ENGINE_LOAD_ERROR") != -1) {
				// The text after the marker's length is the error detail, so
				// "E101_ENGINE_LOAD_ERROR5" passes "5".
				return AgentManager.getInstance().getErrorStatus(response.substring("E101_ENGINE_LOAD_ERROR".length()));
			}
		} else {
			STATUS += ",E32";
			response = makeResponse(mChallenge, mUpdater.getKey());
			if (response == null) {
				return AgentManager.getInstance().getErrorStatus("2");
			}
		}

		// With no etcData, null becomes empty, giving for example "AB12…##NORMAL##".
		String signature = appSignature() + DELIMETER + mChallenge.deviceStatus + DELIMETER
				+ (etcData == null ? "" : etcData);
		String token = mUpdater.getToken(response, signature);
		STATUS += ",E33";
		// Only a real token is encrypted; null and network-error markers pass through as they are.
		if (token != null && isEncToken && token.indexOf("E101_NET_ERROR") == -1) {
			token = encToken(token);
		}
		return token;
	}

	/**
	 * The agent's own answer: HMAC-SHA256 keyed with the session's hash key (the hex text that
	 * Updater.getKey() gives) over the challenge and then, for each name in the server's check list
	 * (CODE_RCL, comma separated), the digest named by the rule (e.g. SHA-256) of that file of the APK as
	 * AgentManager.checkZip extracts it into the files folder. Base64; null when it cannot be made.
	 */
	private String makeResponse(CodeGuardChallenge ch, String key) {
		// All four inputs are required; a missing one records E32.0 and returns null, which
		// generateToken turns into error status "2".
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(ch.challenge) || TextUtils.isEmpty(ch.rule)
				|| TextUtils.isEmpty(ch.rcl)) {
			STATUS += ",E32.0";
			return null;
		}
		try {
			// checkZip runs first so the listed files are in the files folder before they are
			// read.
			AgentManager.getInstance().checkZip();
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
			mac.update(ch.challenge.getBytes());
			// Digests are fed in list order after the challenge, so "a,b" and "b,a" give different
			// MACs; a missing file throws and ends in E32.1.
			for (String name : ch.rcl.split(",")) {
				mac.update(BtwUtil._digest(ch.rule, readFile(new File(mContext.getFilesDir(), name))));
			}
			return Base64.encode(mac.doFinal());
		} catch (Exception e) {
			STATUS += ",E32.1:" + e.toString();
			return null;
		}
	}

	/** Hex SHA-256 of the app's signing certificate; "" when it cannot be read. */
	private String appSignature() {
		try {
			return new BtwUtil().getX509(mContext);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * SEED-CBC under the session key that went to the server with the challenge request
	 * (AgentManager.getKey()), written like the server's HASH_KEY: Base64(cipher)::Base64(IV).
	 */
	private String encToken(String token) {
		try {
			byte[] iv = new byte[16];
			// A fresh random 16-byte IV is made for each token and appended after "::" so it
			// travels with the ciphertext.
			new SecureRandom().nextBytes(iv);
			byte[] enc = new SEED_CBC(AgentManager.getInstance().getKey(), iv).encrypt(token.getBytes("UTF-8"));
			return Base64.encode(enc) + "::" + Base64.encode(iv);
		} catch (Exception e) {
			STATUS += ",E33.1:" + e.toString();
			// On failure the unencrypted token is returned and the error is recorded as E33.1.
			return token;
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// Reads 8 KB chunks until read returns -1, so a file of any length is collected whole
			// in memory.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
