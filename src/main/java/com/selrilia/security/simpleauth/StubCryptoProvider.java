/*
 * Answers each overridden CryptoKeyProvider method with a fixed result: null for every string, key
 * and certificate, and false from generateKeyPair, so no KeyStore or cipher is touched. Unlike
 * KeyStoreCryptoProvider, it gives null where a key is missing instead of throwing. A
 * RegistrationClient using it therefore hits a NullPointerException at
 * getPublicKey().getEncoded(), which buildRegJson turns into an error JSON.
 */
package com.selrilia.security.simpleauth;

import android.content.Context;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

public class StubCryptoProvider extends CryptoKeyProvider {
    /**
     * Stored by the constructor but not read by any method here.
     */
    private Context context;


    public StubCryptoProvider(String keyAlias, String keyPassword, Context context) {
        super(keyAlias, keyPassword);

        this.context = context;
    }

    @Override
    public String decrypt(String str) {
        return null;
    }

    @Override
    public String signWithKey(String str, Key key) {
        return null;
    }

    @Override
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return null;
    }

    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    @Override
    public Certificate getCertificate() {
        return null;
    }

    @Override
    public boolean generateKeyPair(String serialNumber, int calAfterYears) {
        return false;
    }

    @Override
    public String sign(String str) {
        return null;
    }

    @Override
    public String decryptWithKey(String encData, Key key) {
        return null;
    }
}
