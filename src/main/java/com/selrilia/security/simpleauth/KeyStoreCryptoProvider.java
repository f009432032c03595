/*
 * Implements the CryptoKeyProvider operations on a platform KeyStore; each key lookup opens the
 * store by a decoded type name, loads it with no stream and reads the entry under keyAlias. That
 * entry must already exist, for example one created by generateKeyPair through
 * KeyPairGeneratorSpec, before getPrivateKey, getPublicKey or getCertificate can succeed. sign
 * fetches the private key and hands it to signWithKey, which hex-encodes the cipher output;
 * decrypt fetches the public key and hands it to decryptWithKey, which parses hex input and
 * returns the cipher output as a String. Checked failures become SASimpleAuth exceptions carrying
 * an SAErrsEnum code.
 */
package com.selrilia.security.simpleauth;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAHexUtil;
import com.selrilia.security.simpleauth.util.SAUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCryptoProvider extends CryptoKeyProvider {
    /**
     * Passed to the KeyPairGeneratorSpec builder in generateKeyPair; no other method here reads
     * it.
     */
    private Context context;
    /**
     * getSerialNumber returns this field, and generateKeyPair parses it as the certificate serial.
     * The generateKeyPair parameter of the same name is a separate value that goes only into the
     * subject.
     */
    private String serialNumber = SACommonClientMessage.decode("");


    /**
     * keyAlias names the KeyStore entry that every lookup reads. keyPassword becomes part of the
     * certificate subject when a pair is generated; getKey is passed null rather than this value.
     */
    public KeyStoreCryptoProvider(String keyAlias, String keyPassword, Context context) {
        super(keyAlias, keyPassword);
        this.context = context;
    }

    @Override
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws SASimpleAuthCryptoKeyException {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey() throws SASimpleAuthCryptoKeyException {
        PrivateKey privateKey;
        try {
            KeyStore keyStore = KeyStore.getInstance(SACommonClientMessage.decode(""));
            // The store must be loaded before any read, and load(null) opens it without reading
            // from a stream.
            keyStore.load(null);
            // The lookup uses the alias alone with a null password. A missing alias gives null; a
            // key of another type would fail the cast with a ClassCastException, which none of the
            // catches below handles.
            privateKey = (PrivateKey) keyStore.getKey(this.keyAlias, null);
            // A missing entry is raised as ERR_KEY_ENTRY instead of being returned as null, so
            // sign never receives a null key.
            if (privateKey == null) {
                throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_ENTRY, SACommonClientMessage.decode(""));
            } else {
                return privateKey;
            }
        } catch (KeyStoreException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_STORE, SACommonClientMessage.decode(""));
        } catch (CertificateException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_CERTIFICATE, SACommonClientMessage.decode(""));
        } catch (NoSuchAlgorithmException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, SACommonClientMessage.decode(""));
        } catch (IOException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_IO, SACommonClientMessage.decode(""));
        } catch (UnrecoverableKeyException e) {
            // Only getKey throws UnrecoverableKeyException, so only this method has this branch.
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_UNRECOVERBLE_KEYSOTRE_ENTRY, SACommonClientMessage.decode(""));
        }
    }

    @Override
    public PublicKey getPublicKey() throws SASimpleAuthCryptoKeyException {
        PublicKey publicKey;
        try {
            KeyStore keyStore = KeyStore.getInstance(SACommonClientMessage.decode(""));
            keyStore.load(null);
            // The public key is read from the certificate stored with the entry, not from a key
            // entry.
            Certificate certificate = keyStore.getCertificate(this.keyAlias);
            // A missing certificate and a certificate without a key both end in the ERR_KEY_ENTRY
            // case below.
            publicKey = certificate == null ? null : certificate.getPublicKey();
            if (publicKey == null) {
                throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_ENTRY, SACommonClientMessage.decode(""));
            } else {
                return publicKey;
            }
        } catch (KeyStoreException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_STORE, SACommonClientMessage.decode(""));
        } catch (CertificateException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_CERTIFICATE, SACommonClientMessage.decode(""));
        } catch (NoSuchAlgorithmException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, SACommonClientMessage.decode(""));
        } catch (IOException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_IO, SACommonClientMessage.decode(""));
        }
    }

    /**
     * Uses the same open-and-load sequence as getPublicKey but returns the certificate itself.
     */
    @Override
    public Certificate getCertificate() throws SASimpleAuthCryptoKeyException {
        Certificate certificate;
        try {
            KeyStore keyStore = KeyStore.getInstance(SACommonClientMessage.decode(""));
            keyStore.load(null);
            certificate = keyStore.getCertificate(this.keyAlias);
            if (certificate == null) {
                throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_ENTRY, SACommonClientMessage.decode(""));
            } else {
                return certificate;
            }
        } catch (KeyStoreException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_KEY_STORE, SACommonClientMessage.decode(""));
        } catch (CertificateException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_CERTIFICATE, SACommonClientMessage.decode(""));
        } catch (NoSuchAlgorithmException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, SACommonClientMessage.decode(""));
        } catch (IOException e) {
            throw new SASimpleAuthCryptoKeyException(SAErrsEnum.ERR_IO, SACommonClientMessage.decode(""));
        }
    }

    /**
     * 키 쌍을 생성한다. 유효 기간은 현재부터 calAfterYears 년 후까지이다.
     *
     * @return 생성에 성공하면 true
     */
    @Override
    public boolean generateKeyPair(String serialNumber, int calAfterYears) {
        // Validity starts now and ends calAfterYears calendar years later. For example, 10 puts
        // the end date ten years past the start, and 0 makes the start and end equal.
        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        cal.add(Calendar.YEAR, calAfterYears);
        Date endDate = cal.getTime();

        try {
            // Both the algorithm and the provider name are decoded at call time; an unknown name
            // throws and ends in the false return.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(SACommonClientMessage.decode(""), SACommonClientMessage.decode(""));
            String subjectStart = SACommonClientMessage.decode("");
            String subjectOwner = this.keyPassword;
            String subjectSeparator = SACommonClientMessage.decode("");
            String subjectUnit = SACommonClientMessage.decode("");
            // The subject is start + keyPassword + separator + unit + the serialNumber argument,
            // while the certificate serial comes from the field through getSerialNumber.
            // BigInteger needs a decimal string, so a non-numeric field throws
            // NumberFormatException and the method returns false.
            keyPairGenerator.initialize((new KeyPairGeneratorSpec.Builder(this.context)).setAlias(this.keyAlias).setStartDate(startDate).setEndDate(endDate).setSerialNumber(new BigInteger(this.getSerialNumber())).setSubject(new X500Principal(subjectStart + subjectOwner + subjectSeparator + subjectUnit + serialNumber)).build());
            // The returned KeyPair is discarded, and the getters read the pair back from the
            // KeyStore by keyAlias.
            keyPairGenerator.generateKeyPair();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String sign(String origData) throws SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException {
        // Throws ERR_KEY_ENTRY before any cipher work when no key exists under keyAlias.
        PrivateKey privateKey = this.getPrivateKey();
        return this.signWithKey(origData, privateKey);
    }

    /**
     * Works in the opposite direction from signWithKey: the input is a hex string and the output
     * is the raw cipher result read as a String.
     */
    @Override
    public String decryptWithKey(String origData, Key key) throws SASimpleAuthCryptoException, SASimpleAuthHexException {
        Cipher cipher;
        try {
            // Cipher setup errors, including InvalidKeyException from init, map to their own codes
            // before the input is parsed.
            cipher = Cipher.getInstance(SACommonClientMessage.decode(""));
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, SACommonClientMessage.decode(""));
        } catch (NoSuchPaddingException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_PADDING, SACommonClientMessage.decode(""));
        } catch (InvalidKeyException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY, SACommonClientMessage.decode(""));
        }

        // Parsing happens only after the cipher is initialised, so key problems are reported
        // before input problems.
        byte[] stringData = SAHexUtil.hexStrToByteArr(origData);
        byte[] encryptedData;

        try {
            encryptedData = cipher.doFinal(stringData);
        } catch (IllegalBlockSizeException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_ILLEGAL_BLOCK_SIZE, SACommonClientMessage.decode(""));
        } catch (BadPaddingException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_BAD_PADDING, SACommonClientMessage.decode(""));
        }

        // new String uses the platform default charset, as getBytes does in signWithKey, so text
        // round-trips only when both sides run under the same charset.
        String encData = new String(encryptedData);
        // Called only after the String has been built, because the String holds its own copy of
        // the bytes.
        SAUtil.release(encryptedData);
        return encData;
    }

    @Override
    public String decrypt(String encData) throws SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException, SASimpleAuthHexException {
        // Uses the public key of the same alias whose private key sign uses.
        PublicKey publicKey = this.getPublicKey();
        return this.decryptWithKey(encData, publicKey);
    }

    /**
     * Unlike decryptWithKey, init sits in the second try, so InvalidKeyException is caught
     * together with the doFinal errors.
     */
    @Override
    public String signWithKey(String origData, Key key) throws SASimpleAuthCryptoException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(SACommonClientMessage.decode(""));
        } catch (NoSuchAlgorithmException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, SACommonClientMessage.decode(""));
        } catch (NoSuchPaddingException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_PADDING, SACommonClientMessage.decode(""));
        }

        byte[] cryptoData;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getBytes encodes the text with the platform default charset before the whole input
            // goes through the cipher in a single doFinal call.
            cryptoData = cipher.doFinal(origData.getBytes());
        } catch (IllegalBlockSizeException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_ILLEGAL_BLOCK_SIZE, SACommonClientMessage.decode(""));
        } catch (BadPaddingException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_BAD_PADDING, SACommonClientMessage.decode(""));
        } catch (InvalidKeyException e) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY, SACommonClientMessage.decode(""));
        }

        // Hex-encodes the result so the caller gets text, which decryptWithKey parses back with
        // hexStrToByteArr.
        return SAHexUtil.byteArrToHexString(cryptoData);
    }

    /**
     * Must hold a decimal string before generateKeyPair runs, because that method parses it as the
     * certificate serial.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }
}
