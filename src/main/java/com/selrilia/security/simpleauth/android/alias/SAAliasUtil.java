/*
 * Wraps the Android key store for keys kept per server and per auth type. getAlias builds the
 * entry name, and the other methods load the store afresh on every call to check, delete, read or
 * exercise that entry. Most methods turn key store failures into false, null or silence, so a
 * missing store looks like a missing key. getCertificate and verify instead raise SACertException
 * or SAOperatorException for the failures they declare. makeSha256 and getSubjectId are standalone
 * helpers over the hash utilities and certificate names.
 */
package com.selrilia.security.simpleauth.android.alias;

import android.security.keystore.KeyInfo;

import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAHashUtil;
import com.selrilia.security.simpleauth.util.SAHexUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 인증 type 별로 Android key store 에 저장되는 키의 alias 처리 utility.
 * key store 를 쓸 수 없으면 암복호화 모듈(CryptoKeyProvider)과 같이 키가 없는 것으로 처리한다.
 * 
 */
public class SAAliasUtil {

	/**
	 * The key store type and the signature algorithm name both come from
	 * SACommonClientMessage.decode; KEY_STORE is also the provider name in
	 * isSupportSecureHardware.
	 */
	private static final String KEY_STORE = SACommonClientMessage.decode("");
	private static final String SIGNATURE_ALGORITHM = SACommonClientMessage.decode("");

	/**
	 * 서버 alias 와 인증 type 으로 key store 의 alias 를 반환한다.
	 * 
	 * @param alias
	 *            : 서버에 대한 alias
	 * @param authType
	 *            : 인증 type
	 * @return
	 */
	public static String getAlias(String alias, String authType) {
		// Plain concatenation: alias "srv" and authType "FP" give "srvFP".
		return alias + authType;
	}

	private static KeyStore loadKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		// A provider-backed store needs no input stream, so load(null) just initialises it;
		// nothing is cached between calls.
		keyStore.load(null);
		return keyStore;
	}

	/**
	 * 해당 alias 의 키가 key store 에 있는지 반환한다.
	 * 
	 * @param alias
	 * @return
	 */
	public static boolean isAliasExist(String alias) {
		try {
			// Any failure, including an unavailable key store, is reported as false.
			return loadKeyStore().containsAlias(alias);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 해당 alias 의 키를 key store 에서 삭제한다.
	 * 
	 * @param alias
	 */
	public static void deleteAlias(String alias) {
		try {
			// Failures are swallowed, so the caller cannot tell a removed entry from one that
			// could not be removed.
			loadKeyStore().deleteEntry(alias);
		} catch (Exception e) {
		}
	}

	/**
	 * 해당 alias 의 인증서를 반환한다. 없으면 null 을 반환한다.
	 * 
	 * @param alias
	 * @return
	 * @throws SACertException
	 *             : key store 를 읽을 수 없는 경우
	 */
	public static X509Certificate getCertificate(String alias) throws SACertException {
		try {
			// KeyStore.getCertificate returns null for an alias with no entry, and that null
			// passes through the cast; each checked exception maps to its own SAErrsEnum code.
			return (X509Certificate) loadKeyStore().getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new SACertException(SAErrsEnum.ERR_KEY_STORE, e.getMessage());
		} catch (CertificateException e) {
			throw new SACertException(SAErrsEnum.ERR_CERTIFICATE, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SACertException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, e.getMessage());
		} catch (IOException e) {
			throw new SACertException(SAErrsEnum.ERR_IO, e.getMessage());
		}
	}

	/**
	 * 인증서 subject 의 첫 항목(ID)을 반환한다.
	 * 
	 * @param cert
	 * @return
	 */
	public static String getSubjectId(X509Certificate cert) {
		// getName uses the RFC 2253 form with the most specific attribute first, so
		// "CN=1234,O=Org,C=XX" yields "CN=1234", label included.
		return cert.getSubjectX500Principal().getName().split(",")[0];
	}

	/**
	 * 키가 보안 하드웨어 안에 있는지 반환한다.
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isSupportSecureHardware(PrivateKey key) {
		try {
			// The key factory comes from the key store's own provider so it can describe the key
			// as KeyInfo; any failure, such as a key from another provider, reads as false.
			KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(), KEY_STORE);
			KeyInfo keyInfo = keyFactory.getKeySpec(key, KeyInfo.class);
			return keyInfo.isInsideSecureHardware();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 문자열의 SHA-256 hash 를 hex 문자열로 반환한다. 실패 시 null 을 반환한다.
	 * 
	 * @param text
	 * @return
	 */
	public static String makeSha256(String text) {
		try {
			// Upper-case hex of 32 bytes, so 64 characters whenever it succeeds.
			return SAHexUtil.byteArrToHexString(SAHashUtil.sha256(text));
		} catch (SASimpleAuthCryptoException e) {
			return null;
		}
	}

	/**
	 * 해당 인증 type 의 개인키로 서명하고 인증서로 검증한다.
	 * 키가 없거나 사용할 수 없으면(예: 지문 변경으로 무효화) false 를 반환한다.
	 * 
	 * @param alias
	 *            : 서버에 대한 alias
	 * @param authType
	 *            : 인증 type
	 * @param plainText
	 * @return
	 * @throws SAOperatorException
	 *             : 서명 알고리즘을 사용할 수 없는 경우
	 */
	public static boolean verify(String alias, String authType, String plainText) throws SAOperatorException {
		Key key;
		Certificate cert;
		try {
			KeyStore keyStore = loadKeyStore();
			String keyAlias = getAlias(alias, authType);
			// No password is passed; a missing alias gives a null key and certificate.
			key = keyStore.getKey(keyAlias, null);
			cert = keyStore.getCertificate(keyAlias);
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableKeyException e) {
			return false;
		}

		// instanceof is also false for null, so this one test covers a missing key, a non-private
		// key and a missing certificate.
		if (!(key instanceof PrivateKey) || cert == null) {
			return false;
		}

		try {
			byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
			// Signs the UTF-8 bytes with the private key, then reinitialises the same Signature to
			// check that result against the certificate's public key. A true result means the key
			// exists and can sign right now.
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign((PrivateKey) key);
			signature.update(data);
			byte[] signed = signature.sign();

			signature.initVerify(cert);
			signature.update(data);
			return signature.verify(signed);
		} catch (InvalidKeyException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			throw new SAOperatorException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, e.getMessage());
		} catch (SignatureException e) {
			throw new SAOperatorException(SAErrsEnum.ERR_INVALID_KEY, e.getMessage());
		}
	}
}
