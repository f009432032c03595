package com.selrilia.security.simpleauth;

import android.content.Context;

/**
 * 
 * CryptoProvider with an empty key password
 *
 */
public class LocalSessionHolder extends KeyStoreCryptoProvider{

	/**
	 * @param keyAlias Key Store alias
	 */
	public LocalSessionHolder(String keyAlias, Context context ) {
		super(keyAlias, "", context);
	}
	
	
}
