/*
 * Delegates certificate checks to the platform's default X509 trust manager, which the constructor
 * finds. It logs the chain first and rewraps any failure as a CertificateException, including a
 * null delegate, so no path accepts a chain without the delegate's approval.
 */
package dorlato.codeguard.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BtwTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustMgr = null;
	
	public BtwTrustManager() {
		try {
			// A null KeyStore selects the system default trust store; if several X509 managers
			// come back, the last one wins.
			TrustManagerFactory tmf =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			defaultTms = tmf.getTrustManagers();
			for (int i = 0; i < defaultTms.length; i++) {
				if (defaultTms[i] instanceof X509TrustManager) {
					defaultTrustMgr = (X509TrustManager) defaultTms[i];
					BtwLog.d("BtwTrustManager : " + defaultTms[i].toString());
				}
			}
		} catch (Exception ex) {
	
		}
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		BtwLog.d("checkClientTrusted");
		try {
			defaultTrustMgr.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			throw new CertificateException(e);
		}catch (Exception ex) {
			// a failed check (e.g. no default trust manager, empty chain) must not trust the chain
			throw new CertificateException(ex);
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		BtwLog.d("checkServerTrusted");
		BtwLog.d("authType: " + authType);
		try {
			// A null chain throws NullPointerException here, which the generic catch turns into a
			// CertificateException.
			for(int i=0; i<chain.length; i++) {
				BtwLog.d("chain["+i+"]: " + chain[i].getSubjectDN().toString());
			}
			defaultTrustMgr.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			throw new CertificateException(e);
		}catch (Exception ex) {
			// a failed check (e.g. no default trust manager, empty chain) must not trust the chain
			throw new CertificateException(ex);
		}
	}

	/**
	 * Returns an empty array, so no accepted issuers are advertised.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		BtwLog.d("getAcceptedIssuers");
		return new X509Certificate[0];
	}
	/**
	 * Static and shared by all instances; each constructor call overwrites it.
	 */
	private static TrustManager[] defaultTms = null;
}
