/*
 * Declares the key operations a concrete provider must supply: signing, decrypting, key-pair
 * generation and access to the certificate, public key, private key and key-store entry. The alias
 * and password given at construction are kept in public fields. The builders shown hold a provider
 * and call it: AuthMessageBuilder uses sign and UnregMessageBuilder uses getCertificate.
 */
package com.selrilia.security.simpleauth;

import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 *
 * Base class to Sign, Decrypt and Verify messages.
 * 
 */
public abstract class CryptoKeyProvider  {

	/**
	 * 
	 * @param keyAlias Key alias
	 * @param keyPassword key access password
	 */
	public CryptoKeyProvider(String keyAlias, String keyPassword) {
		// Both values are stored as given, with no null or format check.
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}

	/** Key alias */
	public String keyAlias;
	/** Key Access Password  */
	public String keyPassword;

	/**
	 * AuthMessageBuilder passes the hex string of a SHA-256 hash here, not the raw JSON text.
	 */
	public abstract String sign(String plainText) throws SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException;

	public abstract String decryptWithKey(String content, Key key ) throws SASimpleAuthCryptoException, SASimpleAuthHexException;

	public abstract boolean generateKeyPair(String serialNumber, int calAfterYears);

	public abstract Certificate getCertificate() throws SASimpleAuthCryptoKeyException;
	
	/**
	 * Unlike sign and decrypt, the WithKey variants take the Key as an argument.
	 */
	public abstract String signWithKey(String plainText, Key privateKey) throws SASimpleAuthCryptoException;

	public abstract String decrypt(String content) throws SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException, SASimpleAuthHexException;

	public abstract PrivateKey getPrivateKey() throws SASimpleAuthCryptoKeyException;
	
	public abstract PublicKey getPublicKey() throws SASimpleAuthCryptoKeyException;

	public abstract KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws SASimpleAuthCryptoKeyException;

	
}
