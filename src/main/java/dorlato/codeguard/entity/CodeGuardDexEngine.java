/*
 * Checks and runs a dex payload supplied at runtime to compute a challenge response. The single
 * shared instance receives the bytes through setDex, an expected Base64 MD5 through setMD and
 * optionally a flag through setAppLib, all before makeRes runs. makeRes checks the hash, writes
 * the bytes into private app storage, loads a class from them with a DexClassLoader and invokes
 * its prepareChallenge method by reflection. Every outcome is a string: either the trimmed result
 * of that method or an "E101_ENGINE_LOAD_ERROR0" code with a suffix naming the failed step. The
 * finally block always removes the written file and its optimized copy through DELETE.
 */
package dorlato.codeguard.entity;

import android.content.Context;
import android.os.Build;

import dorlato.codeguard.util.Base64;
import dorlato.codeguard.util.BtwLog;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CodeGuardDexEngine {
	static final String TAG = "CodeGuardDexEngine";
	
	private static CodeGuardDexEngine instance;
	private static Object lock = new Object();
	private DexClassLoader mDexClassLoader;

	private byte[] mDexEngine = null;
	private String mDexMD = null;
	
	private boolean APPSLIB = false;
	
	/**
	 * Creation is guarded by the lock object, so concurrent callers share one instance, and the
	 * values set on it persist across makeRes calls.
	 */
	public static CodeGuardDexEngine getInstance() {
		synchronized (lock) {
			if (instance == null) {
				System.gc();
				BtwLog.d("new CodeGuardDexEngine");
				instance = new CodeGuardDexEngine();
			}
			return instance;
		}
	}

	public void setDex(byte[] engine) {
		mDexEngine = engine;
	}
	public void setMD(String md5) {
		mDexMD = md5;
	}
	
	public void setAppLib(boolean isAppsLib) {
		APPSLIB = isAppsLib;
	}

	/**
	 * Uses the same "d" and "o" directories and file name that makeRes writes to, so a call
	 * removes any leftover copy.
	 */
	public void DELETE(Context context) {
		File dexInternalStoragePath = new File(context.getDir("d", Context.MODE_PRIVATE), "de.dex");

	    File optimizedDexOutputPath = new File(context.getDir("o", Context.MODE_PRIVATE), "de.dex");
	    
	    if (dexInternalStoragePath.exists()) dexInternalStoragePath.delete();
	    if (optimizedDexOutputPath.exists()) optimizedDexOutputPath.delete();
	}
	
	public String makeRes(Context context, String challenge, String rule, String pid, String appInfo, String deviceStatus) {
		
		// Each early exit appends a suffix: _201 no bytes, _202 no hash, _203 hash mismatch, _204
		// digest failure, _205 write failure; _206 and _207 come from the reflective call.
		String returnStr = "E101_ENGINE_LOAD_ERROR0";
		
		if (mDexEngine == null) {
			returnStr += "_201";
			return returnStr;
		}
		if (mDexMD == null) {
			returnStr += "_202";
			return returnStr;
		}
		
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(mDexEngine);
			// The digest is Base64 encoded so it compares directly with the string given to setMD;
			// a hex string there would never match.
			String dexhash = Base64.encode(m.digest());
			BtwLog.d("dexhash = " + dexhash);
			BtwLog.d("md5 = " + mDexMD);
			if (!dexhash.equals(mDexMD)) {
				returnStr += "_203";
				return returnStr;
			}
		} catch (Exception e) {
			returnStr += "_204"; 
			return returnStr;
		}
		
		File dexInternalStoragePath = new File(context.getDir("d", Context.MODE_PRIVATE), "de.dex");

		try {
			// From HONEYCOMB on, the raw dex is written as is. On older releases it is wrapped in
			// a zip with a single classes.dex entry, and failures there are only printed, so
			// execution still reaches the loader.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(mDexEngine));
				OutputStream dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
				byte[] buf = new byte[8192];
				int len;
				while((len = bis.read(buf, 0, buf.length)) > 0) {
					dexWriter.write(buf, 0, len);
				}
				dexWriter.close();
				bis.close();
			} else {
				BtwLog.d("checkOS : GINGERBREAD");
				try {
					ZipOutputStream dex = new ZipOutputStream(new FileOutputStream(dexInternalStoragePath));
					ZipEntry ze = new ZipEntry("classes.dex");
			        dex.putNextEntry(ze);
			        dex.write(mDexEngine, 0, mDexEngine.length);
			        dex.closeEntry();
			        dex.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnStr += "_205";
			return returnStr;
		}
		
		File optimizedDexOutputPath = context.getDir("o", Context.MODE_PRIVATE);
		// Optimized output goes to the "o" directory, and the app's class loader is the parent, so
		// Context and String resolve to the same classes the reflective signature names.
		mDexClassLoader = new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, context.getClassLoader());

		try {
			
			Class classToInvoke = mDexClassLoader.loadClass("dorlato.codeguard.server.engine.CodeGuardDexEngine");
			BtwLog.d("cls = " + classToInvoke.getSimpleName());
			Object myInstance = classToInvoke.getConstructor().newInstance();
		
			// The seven-argument form with the Boolean flag is tried first; any exception,
			// including a missing method, falls through to the six-argument form in the catch.
			Method doMethod = classToInvoke.getMethod("prepareChallenge", new Class[] { Context.class, String.class, String.class, String.class, String.class, String.class, Boolean.class });
			BtwLog.d("prepareChallenge = " + doMethod.toString());
			returnStr = (String) doMethod.invoke(myInstance, new Object[] { context, challenge, rule, pid, appInfo, deviceStatus, APPSLIB });
			BtwLog.d("prepareChallenge = " + returnStr);
			returnStr = returnStr.trim();
			
		} catch (Exception exception) {
			if (BtwLog.DEBUG) exception.printStackTrace();
			String reason = "E101_ENGINE_LOAD_ERROR0_206_("+exception.getMessage()+")";
			try {
				
				Class classToInvoke = mDexClassLoader.loadClass("dorlato.codeguard.server.engine.CodeGuardDexEngine");
				BtwLog.d("cls = " + classToInvoke.getSimpleName());
				Object myInstance = classToInvoke.getConstructor().newInstance();
			
				Method doMethod = classToInvoke.getMethod("prepareChallenge", new Class[] { Context.class, String.class, String.class, String.class, String.class, String.class });
				BtwLog.d("prepareChallenge_old = " + doMethod.toString());
				returnStr = (String) doMethod.invoke(myInstance, new Object[] { context, challenge, rule, pid, appInfo, deviceStatus });
				BtwLog.d("prepareChallenge_old = " + returnStr);
				returnStr = returnStr.trim();
				
			} catch (Exception exception2) {
				if (BtwLog.DEBUG) exception2.printStackTrace();
				
				// Only the second attempt's message reaches the caller, in the _207 code.
				returnStr = "E101_ENGINE_LOAD_ERROR0_207_("+exception2.getLocalizedMessage()+")";
			}
			
		} finally {
			// Runs on success and failure alike, so no dex copy stays on disk after a call and the
			// loader reference is dropped.
			DELETE(context);
			mDexClassLoader = null;
		}

		return returnStr;
	}

	public boolean checkDexMD() {
		return true;
	}
}
