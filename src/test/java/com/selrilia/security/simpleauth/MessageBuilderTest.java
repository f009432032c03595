/*
 * Builds registration, authentication and unregistration messages, parses each back with
 * SAMessageUtil and checks tags, fields, encryption and signature. One RSA-2048 pair and a
 * self-signed certificate are made once per class and shared by every TestKeyProvider. CHALLENGE
 * is a fixed kdf512 output, and its first 64 hex characters give the AES key and IV that open
 * uses. assertSigned checks that the signature decrypts to the SHA-256 of the decrypted plain
 * JSON. The last tests check that bad hex, bad JSON, bad challenges and a missing key store put
 * their error code at the start of the message.
 */
package com.selrilia.security.simpleauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrilia.security.simpleauth.crypto.SACryptoUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.message.SAAuthClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthInitClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthPlainTextMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SARegClientMessage;
import com.selrilia.security.simpleauth.message.SARegInitClientMessage;
import com.selrilia.security.simpleauth.message.SARegPlainTextMessage;
import com.selrilia.security.simpleauth.message.SAResultMessage;
import com.selrilia.security.simpleauth.message.SAUnRegClientMessage;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHashUtil;
import com.selrilia.security.simpleauth.util.SAHexUtil;
import com.selrilia.security.simpleauth.util.SAUtil;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The message builders with keys from a CryptoKeyProvider; each message is parsed back with SAMessageUtil.
 * KeyStoreCryptoProvider cannot give keys here (its key store and cipher names are hidden strings), so the
 * provider below holds a key pair made in the test and signs as KeyStoreCryptoProvider.sign does.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    /**
     * These are static so makeKeys fills them once, and the provider and the checks read the same
     * pair in every test.
     */
    private static KeyPair pair;
    private static X509Certificate cert;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key gives 256-byte blocks, and PKCS#1 padding takes 11 of them, leaving 245
        // bytes of data per sign call. A 64-character hex digest fits easily.
        generator.initialize(2048);
        pair = generator.generateKeyPair();
        // the subject as KeyStoreCryptoProvider.generateKeyPair makes it
        X500Principal name = new X500Principal("CN=user01, OU=7");
        long now = System.currentTimeMillis();
        // Issuer and subject are the same name and the private key signs, so the certificate is
        // self-signed. It has serial 10 and is valid from one minute before now until one day
        // after.
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                new Date(now - 60000), new Date(now + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    private static class TestKeyProvider extends CryptoKeyProvider {
        TestKeyProvider() { super("alias", "user01"); }

        // as KeyStoreCryptoProvider.sign: RSA with the private key over the text, as hex
        @Override public String sign(String plainText) throws SASimpleAuthCryptoException {
            try {
                // Encrypting with the private key under PKCS#1 padding yields a value that only
                // the public key reverses, which is what assertSigned relies on.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
                return SAHexUtil.byteArrToHexString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Any failure is rethrown as the one checked exception sign declares, keeping the
                // original message.
                throw new SASimpleAuthCryptoException(e.getMessage());
            }
        }
        @Override public PublicKey getPublicKey() { return pair.getPublic(); }
        @Override public Certificate getCertificate() { return cert; }
        @Override public PrivateKey getPrivateKey() { return pair.getPrivate(); }
        /**
         * These operations throw, so a builder that reached one of them during a test would fail
         * that test at once.
         */
        @Override public String decryptWithKey(String content, Key key) { throw new UnsupportedOperationException(); }
        /**
         * The pair already exists in the test, so key generation just reports success.
         */
        @Override public boolean generateKeyPair(String serialNumber, int calAfterYears) { return true; }
        @Override public String signWithKey(String plainText, Key privateKey) { throw new UnsupportedOperationException(); }
        @Override public String decrypt(String content) { throw new UnsupportedOperationException(); }
        @Override public KeyStore.PrivateKeyEntry getPrivateKeyEntry() { return null; }
    }

    private static final String CHALLENGE;
    static {
        try {
            // kdf512 over three fixed bytes gives the same challenge on every run; the tests use
            // it as the valid challenge.
            CHALLENGE = SACryptoUtil.kdf512(new byte[] {4, 5, 6});
        } catch (SASimpleAuthCryptoException e) {
            // A static initialiser cannot throw the checked exception, so it is wrapped. A failure
            // here stops the class loading and with it every test.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the AES part of a message with the first 64 characters of the challenge. */
    private static String open(String hex) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Hex characters 0 to 31 give 16 bytes of AES-128 key, and 32 to 63 give the 16-byte IV.
        // The rest of the challenge is not used here.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SAHexUtil.hexStrToByteArr(CHALLENGE.substring(0, 32)), "AES"),
                new IvParameterSpec(SAHexUtil.hexStrToByteArr(CHALLENGE.substring(32, 64))));
        return new String(aes.doFinal(SAHexUtil.hexStrToByteArr(hex)), StandardCharsets.UTF_8);
    }

    /** The signature opens with the public key to the SHA-256 (hex) of the plain message. */
    private static void assertSigned(String plainJson, String signdata) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPublic());
        // The expected text is the hex of the SHA-256 of the plain JSON: 32 bytes, or 64
        // characters. It is compared with the decrypted signature read as UTF-8.
        assertEquals(SAHexUtil.byteArrToHexString(SAHashUtil.sha256(plainJson)),
                new String(rsa.doFinal(SAHexUtil.hexStrToByteArr(signdata)), StandardCharsets.UTF_8));
    }

    @Test
    public void registrationMessages() throws Exception {
        RegistrationClient client = new RegistrationClient(new TestKeyProvider());
        // The expected key is the shared public key's standard encoding in hex; both tmppub and
        // pubkey must carry it.
        String pub = SAHexUtil.byteArrToHexString(pair.getPublic().getEncoded());

        // Message objects start with null arguments and get their fields from parseJSONData.
        SARegInitClientMessage init = new SARegInitClientMessage(null, null);
        SAMessageUtil.parseJSONData(client.buildRegInitJson("APP01", "1.0.3", "PIN"), init);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_INIT_REG), init.tag);
        assertEquals("APP01", init.appid);
        assertEquals(pub, init.tmppub);

        SARegClientMessage reg = new SARegClientMessage(null, null);
        // buildRegJson takes the challenge for its encryption; the message's rd part decrypts only
        // with the key and IV that open takes from CHALLENGE.
        SAMessageUtil.parseJSONData(client.buildRegJson("user01", "APP01", "uuid-1", CHALLENGE, "hid", "PIN", "1.0.3"), reg);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_REG), reg.tag);
        // Decrypting rd with the challenge key checks that buildRegJson encrypts with key and IV
        // taken from CHALLENGE.
        String plainJson = open(reg.rd);
        SARegPlainTextMessage plain = new SARegPlainTextMessage();
        SAMessageUtil.parseJSONData(plainJson, plain);
        assertEquals("user01", plain.id);
        assertEquals("APP01", plain.appid);
        assertEquals("uuid-1", plain.uuid);
        assertEquals(CHALLENGE, plain.challenge);
        // The value passed in the fifth argument comes back unchanged as plain.time.
        assertEquals("hid", plain.time);
        assertEquals("PIN", plain.type);
        assertEquals(pub, plain.pubkey);
        // The signature is checked against the decrypted text, so the builder signs the digest of
        // the plain JSON, not of the ciphertext.
        assertSigned(plainJson, reg.signdata);
    }

    @Test
    public void authenticationMessages() throws Exception {
        AuthMessageBuilder builder = new AuthMessageBuilder(new TestKeyProvider());

        SAAuthInitClientMessage init = new SAAuthInitClientMessage(null, null);
        SAMessageUtil.parseJSONData(builder.buildInitAuthJSON("user01", "APP01", "uuid-1", "PIN", "1.0.3"), init);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_INIT_AUTH), init.tag);
        assertEquals("user01", init.id);
        assertEquals("APP01", init.appid);
        assertEquals("uuid-1", init.uuid);
        assertEquals("PIN", init.type);

        SAAuthClientMessage auth = new SAAuthClientMessage(null, null);
        // The authentication request uses the same CHALLENGE, so open below can check that its
        // payload was encrypted with the same key and IV as the registration payload.
        SAMessageUtil.parseJSONData(builder.buildAuthJSON("user01", "APP01", "uuid-1", CHALLENGE, "hid", "PIN", "1.0.3"), auth);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_AUTH), auth.tag);
        // The authentication payload travels in ad rather than rd and opens with the same
        // challenge key.
        String plainJson = open(auth.ad);
        SAAuthPlainTextMessage plain = new SAAuthPlainTextMessage();
        SAMessageUtil.parseJSONData(plainJson, plain);
        assertEquals("user01", plain.id);
        assertEquals(CHALLENGE, plain.challenge);
        assertEquals("hid", plain.time);
        assertSigned(plainJson, auth.signdata);
    }

    @Test
    public void unregistrationMessage() throws Exception {
        SAUnRegClientMessage unreg = new SAUnRegClientMessage(null, null);
        SAMessageUtil.parseJSONData(new UnregMessageBuilder(new TestKeyProvider()).unregisterJSON("APP01", "1.0.3", "PIN"), unreg);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_UNREG), unreg.tag);
        assertEquals("APP01", unreg.appid);
        // the subject's first entry; the prefix that the SDK strips is a hidden string, so it stays here
        assertEquals("CN=user01", unreg.id);
    }

    private static void assertError(SAErrsEnum code, String json) throws Exception {
        SAResultMessage result = new SAResultMessage();
        SAMessageUtil.parseJSONData(json, result);
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_ERR), result.tag);
        // Error results carry TAG_ERR and start resxml with the error code as hex; the whole
        // resxml is printed if the check fails.
        assertTrue(result.resxml, result.resxml.startsWith(SAUtil.tagToHex(code)));
    }

    @Test
    public void badTlv() throws Exception {
        // tags go out as hex and come back through SATagsEnum.get; an unknown one is null
        for (SATagsEnum tag : SATagsEnum.values()) {
            // Each tag's hex form, parsed in base 16, must map back to the same enum constant.
            assertEquals(tag, SATagsEnum.get(Integer.parseInt(SAHexUtil.tagToHex(tag), 16)));
        }
        // No tag maps to 0x7777, so get returns null for it.
        assertNull(SATagsEnum.get(0x7777));

        // Odd length, non-hex characters and null each raise SASimpleAuthHexException with
        // ERR_INVALID_HEX at the head of its message.
        for (String bad : new String[] {"ABC", "ZZ", null}) {
            try {
                SAHexUtil.hexStrToByteArr(bad);
                fail(bad);
            } catch (SASimpleAuthHexException e) {
                assertTrue(e.getMessage().startsWith(SAUtil.tagToHex(SAErrsEnum.ERR_INVALID_HEX)));
            }
        }

        try {
            // A truncated object makes parsing fail with ERR_PARSE_JSON.
            SAMessageUtil.parseJSONData("{\"tag\":", new SAResultMessage());
            fail();
        } catch (SASimpleAuthMessageException e) {
            assertTrue(e.getMessage().startsWith(SAUtil.tagToHex(SAErrsEnum.ERR_PARSE_JSON)));
        }

        // a challenge that is not 128 characters is refused before any key work
        RegistrationClient client = new RegistrationClient(new TestKeyProvider());
        // buildRegJson reports a short challenge as error JSON, while buildAuthMessage below
        // throws for a null one. The two builders surface ERR_INVALID_KEY_SPEC differently.
        assertError(SAErrsEnum.ERR_INVALID_KEY_SPEC, client.buildRegJson("user01", "APP01", "uuid-1", "00ff", "hid", "PIN", "1.0.3"));
        try {
            new AuthMessageBuilder(new TestKeyProvider()).buildAuthMessage("user01", "APP01", "uuid-1", null, "hid", "PIN", "1.0.3");
            fail();
        } catch (SASimpleAuthCryptoException e) {
            assertTrue(e.getMessage().startsWith(SAUtil.tagToHex(SAErrsEnum.ERR_INVALID_KEY_SPEC)));
        }
    }

    @Test
    public void missingKey() throws Exception {
        // KeyStoreCryptoProvider reports its key store as missing with ERR_KEY_STORE
        KeyStoreCryptoProvider provider = new KeyStoreCryptoProvider("nokey", "user01", null);
        try {
            provider.getPrivateKey();
            fail();
        } catch (SASimpleAuthCryptoKeyException e) {
            assertTrue(e.getMessage().startsWith(SAUtil.tagToHex(SAErrsEnum.ERR_KEY_STORE)));
        }
        assertFalse(provider.generateKeyPair("1", 2));
        assertError(SAErrsEnum.ERR_KEY_STORE, new UnregMessageBuilder(provider).unregisterJSON("APP01", "1.0.3", "PIN"));
        assertError(SAErrsEnum.ERR_KEY_STORE, new RegistrationClient(provider).buildRegJson("user01", "APP01", "uuid-1", CHALLENGE, "hid", "PIN", "1.0.3"));
    }
}
