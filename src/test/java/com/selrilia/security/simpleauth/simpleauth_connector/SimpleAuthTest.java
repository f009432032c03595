/*
 * Runs the SimpleAuth client under Robolectric and checks how each step answers when no usable key
 * store exists. setUp builds a fresh SimpleAuth for every test and calls init with PIN, so the app
 * id, auth type and alias are set before any step runs. Each step answers with a JSON string.
 * parseResult fills an SAResultMessage from that string, and assertStopsWith compares its tag and
 * resxml with the hex forms of the error tag and the expected code. The run test calls
 * registration, authentication and unregistration in the order a client makes them, and reuses one
 * challenge and time for both server messages.
 */
package com.selrilia.security.simpleauth.simpleauth_connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.selrilia.security.simpleauth.android.alias.SAAliasUtil;
import com.selrilia.security.simpleauth.crypto.SACryptoUtil;
import com.selrilia.security.simpleauth.message.SAAuthInitServerMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SARegInitServerMessage;
import com.selrilia.security.simpleauth.message.SAResultMessage;
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHexUtil;
import com.selrilia.security.simpleauth.util.SAUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimpleAuthTest {

    /**
     * Server name given to the constructor; the expected alias is derived from it together with
     * the PIN auth type.
     */
    private static final String SERVER = "127.0.0.1";

    private Context context;
    private SimpleAuth simpleAuth;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        simpleAuth = new SimpleAuth(context, SERVER);
        // init fixes the auth type at PIN, and the getters checked in
        // initKeepsAppIdAndKeysPerServerAndAuthType read back what is set here.
        simpleAuth.init(SAAuthType.PIN, "APP01", "1.0.3");
    }

    /**
     * Parses a step's JSON answer into a fresh SAResultMessage through SAMessageUtil, so the
     * assertions read typed fields instead of raw text.
     */
    private static SAResultMessage parseResult(String json) throws Exception {
        SAResultMessage result = new SAResultMessage();
        SAMessageUtil.parseJSONData(json, result);
        return result;
    }

    /** The step answered with the SDK's error message, caused by code. */
    private static void assertStopsWith(SAErrsEnum code, String json) throws Exception {
        SAResultMessage result = parseResult(json);
        // The tag is compared in its SAHexUtil hex form and the error code in its SAUtil hex form,
        // so each side of the comparison uses the same helper.
        assertEquals(SAHexUtil.tagToHex(SATagsEnum.TAG_ERR), result.tag);
        assertEquals(SAUtil.tagToHex(code), result.resxml);
    }

    // The key store's type, the key algorithm and the cipher names are hidden strings (decode("") gives ""),
    // so every step that needs a key stops at KeyStore.getInstance("") and answers with the SDK's error
    // message: the run checks that each step gets that far and reports that cause.
    @Test
    public void registerAuthUnregisterRunStopsAtTheKeyStore() throws Exception {
        assertStopsWith(SAErrsEnum.ERR_KEY_STORE, simpleAuth.reg_init_client());

        SARegInitServerMessage regInit = new SARegInitServerMessage();
        regInit.id = "0A1B";
        // The challenge comes from kdf512 over three fixed bytes, so it is the same on every run.
        regInit.challenge = SACryptoUtil.kdf512(new byte[] {1, 2, 3});
        regInit.time = "2C3D";
        // A valid message still ends in ERR_KEY_STORE and not ERR_PARSE_JSON, which shows that
        // parsing passed before key work began.
        assertStopsWith(SAErrsEnum.ERR_KEY_STORE,
                simpleAuth.reg_client(SAMessageUtil.toJSON(regInit), "5E6F", SAAliasUtil.makeSha256("session")));

        assertStopsWith(SAErrsEnum.ERR_KEY_STORE, simpleAuth.auth_init_client());

        SAAuthInitServerMessage authInit = new SAAuthInitServerMessage();
        // The auth message reuses the registration challenge and time, so both server messages are
        // built from the same values.
        authInit.challenge = regInit.challenge;
        authInit.time = regInit.time;
        assertStopsWith(SAErrsEnum.ERR_KEY_STORE, simpleAuth.auth_client(SAMessageUtil.toJSON(authInit)));

        assertStopsWith(SAErrsEnum.ERR_KEY_STORE, simpleAuth.unreg_client());
    }

    @Test
    public void initKeepsAppIdAndKeysPerServerAndAuthType() throws Exception {
        assertEquals("APP01", simpleAuth.getAppId());
        assertEquals(SAAuthType.PIN, simpleAuth.getAuthType());
        // The alias is derived from the server name and the auth type, so another server or auth
        // type gives another key alias.
        assertEquals(SAAliasUtil.getAlias(SERVER, SAAuthType.PIN), simpleAuth.getAlias());

        // the device id is made once and kept: a second instance reads the same one
        assertFalse(simpleAuth.getUuid().isEmpty());
        // An instance made with a different server name returns the same uuid, so the uuid does
        // not depend on the server.
        assertEquals(simpleAuth.getUuid(), new SimpleAuth(context, "other").getUuid());
    }

    @Test
    public void fingerprintChecksFollowTheDevice() {
        // A fresh Robolectric device has no fingerprint hardware and nothing enrolled, so both
        // checks start false.
        assertFalse(simpleAuth.isFingerprintHardwareDetected(context));
        assertFalse(simpleAuth.isFingerprintHasEnrolled(context));

        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        // The shadow of the system FingerprintManager controls what both checks see; adding one
        // default fingerprint makes the enrolled check true.
        ShadowFingerprintManager shadow = Shadow.extract(manager);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        assertTrue(simpleAuth.isFingerprintHardwareDetected(context));
        assertTrue(simpleAuth.isFingerprintHasEnrolled(context));
    }

    @Test
    public void unsupportedDevice() {
        // no usable key: not supported, and the answer is kept
        assertFalse(simpleAuth.isSupportDevice());
        // After the failed check, 0 is stored under PREF_KEY_IS_SUPPORT_SIMPLEAUTH; the -1 default
        // would come back only if nothing had been stored.
        assertEquals(0, simpleAuth.getSharedPreferenceInt(context, simpleAuth.PREF_KEY_IS_SUPPORT_SIMPLEAUTH, -1));

        // a kept answer is used as it is
        simpleAuth.setIntShare(context, simpleAuth.PREF_KEY_IS_SUPPORT_SIMPLEAUTH, 1);
        assertTrue(simpleAuth.isSupportDevice());

        // before Android M never
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection; LOLLIPOP_MR1 is
        // the level below M, and even the stored 1 gives false there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertFalse(simpleAuth.isSupportDevice());
        } finally {
            // Restoring the level in finally keeps the changed value from leaking into later tests
            // in the same runner.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void missingKey() throws Exception {
        // With no key created, every lookup on the alias answers false or null instead of
        // throwing, clearAllAlias reports true, and deleteAlias on a missing alias must not throw.
        assertFalse(simpleAuth.isAliasExist(SAAuthType.PIN));
        assertFalse(simpleAuth.verify("plain"));
        assertNull(simpleAuth.getCusnoInCert());
        assertFalse(simpleAuth.isExistCusNoInCert());
        assertFalse(simpleAuth.isEqualCusNoToCertCusNo("1234"));
        assertTrue(simpleAuth.clearAllAlias());
        SAAliasUtil.deleteAlias(simpleAuth.getAlias());

        // no key store at all (Robolectric has no AndroidKeyStore): the certificate cannot be read
        try {
            simpleAuth.getCertExpireDate();
            fail();
        } catch (SACertException e) {
            // The exception message begins with the hex of ERR_KEY_STORE, the same code the steps
            // report.
            assertTrue(e.getMessage().startsWith(SAUtil.tagToHex(SAErrsEnum.ERR_KEY_STORE)));
        }
    }

    @Test
    public void badServerMessagesStopBeforeAnyKeyWork() throws Exception {
        // Text that is not JSON, a challenge of the wrong type and an array in place of an object
        // all give ERR_PARSE_JSON, so these messages are rejected before any key store access.
        assertStopsWith(SAErrsEnum.ERR_PARSE_JSON, simpleAuth.reg_client("{not json", "5E6F", "sig"));
        assertStopsWith(SAErrsEnum.ERR_PARSE_JSON, simpleAuth.reg_client("{\"challenge\":5}", "5E6F", "sig"));
        assertStopsWith(SAErrsEnum.ERR_PARSE_JSON, simpleAuth.auth_client("[]"));
    }
}
