/*
 * Robolectric tests that drive HKEApi against HkeServer, a local HTTP server started once for the
 * whole class and stopped afterwards. Each API call reports through an Answer, whose await runs
 * the main looper until onResult or onError fires, so the tests read results in sequence. The
 * HKEApi instance and the devices counter are static and carry over between tests, so each test
 * begins with api() or initialize to get its own instance and device name. Certificates are
 * checked with Bouncy Castle, signatures with SM3withSM2, JSON replies with Gson, and failures by
 * error codes from Constants.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Constants;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hkeserver.HkeServer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class HKEApiTest {

    /**
     * One provider object is handed directly to each verifier and key factory, so nothing is
     * registered with Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * This holds what HkeServer.start(0) returned and is used to build every server address.
     */
    private static int port;
    /**
     * Bumped by api(), so every call gets a new device-N name, and tests read it back to know the
     * current name.
     */
    private static int devices;

    @BeforeClass
    public static void startServer() throws IOException {
        port = HkeServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        HkeServer.stop();
    }

    /** Collects a callback's answer; await runs the main looper until it comes. */
    private static final class Answer<T> implements Callback<T> {
        boolean done;
        T result;
        HKEException error;

        @Override
        public void onResult(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(HKEException e) {
            error = e;
            done = true;
        }

        Answer<T> await() throws InterruptedException {
            // 2000 rounds, each an idle plus a 5 ms sleep, give roughly 10 seconds before the test
            // fails with "no answer".
            for (int i = 0; i < 2000 && !done; i++) {
                // Idling runs whatever the API posted to the main looper, which includes these
                // callbacks.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no answer", done);
            return this;
        }

        T ok() throws InterruptedException {
            await();
            // ok fails on any error, so it returns only the results of calls that succeeded;
            // failed is the reverse.
            assertNull("unexpected error " + error, error);
            return result;
        }

        HKEException failed() throws InterruptedException {
            await();
            assertTrue("expected an error", error != null);
            return error;
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device on the stand-in. */
    private static HKEApi api() {
        // The trailing slash matters: the data store key read in the certificate test is this URL
        // followed by serverCertificate.
        HKEApi.initialize(context(), "device-" + (++devices), "http://127.0.0.1:" + port + "/", HKEServiceType.TEST);
        return HKEApi.getInstance();
    }

    private static CFCACertificate download(HKEApi api, String pin) throws InterruptedException {
        Answer<CFCACertificate> answer = new Answer<>();
        api.downloadCertificate(pin, answer);
        return answer.ok();
    }

    private static HKEException signFails(HKEApi api, String pin) throws InterruptedException {
        Answer<String> answer = new Answer<>();
        api.signMessageWithBusinessMessage("pay 10", pin, answer);
        return answer.failed();
    }

    private static String serverRandom(HKEApi api, String pin, String newPin) throws InterruptedException {
        Answer<String> answer = new Answer<>();
        api.requestHKEServerRandom("biz-random", pin, newPin, "https://biz", "code-1", "1", answer);
        return answer.ok();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void initializeReplacesTheInstance() {
        HKEApi first = api();
        HKEApi second = api();
        assertNotSame(first, second);
        assertEquals("5.8.1.1", HKEApi.getVersion());
        // A null service type must be refused with NullPointerException.
        try {
            HKEApi.initialize(context(), "d", "u", null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void downloadCertificateIssuesACertificateOfTheServersCa() throws Exception {
        HKEApi api = api();
        CFCACertificate certificate = download(api, "123456");
        // api() has just incremented devices, so this names this test's own device.
        assertEquals("device-" + devices, certificate.getSubjectCN());
        assertTrue(certificate.getIssuerDN().contains("CN=HKE stand-in CA"));
        assertTrue(certificate.getNotAfter().getTime() > System.currentTimeMillis());
        // The CA certificate is read from the data store under the server URL plus
        // serverCertificate, then used to check the signature on the issued certificate.
        X509CertificateHolder ca = new X509CertificateHolder(
                api.getDataStore().get("http://127.0.0.1:" + port + "/serverCertificate"));
        assertTrue(new X509CertificateHolder(certificate.getContent()).isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(BC).build(ca)));
        // The Base64 form must decode to exactly the same bytes as the raw content.
        assertArrayEquals(certificate.getContent(), Base64.getDecoder().decode(certificate.getContentBase64()));
    }

    @Test
    public void downloadCertificateWithoutPinTakesThePasswordSetSinceTheStart() throws Exception {
        HKEApi api = api();
        Answer<CFCACertificate> first = new Answer<>();
        api.downloadCertificate(first);
        first.ok();
        Answer<Void> set = new Answer<>();
        api.setPassword(null, "1111", set);
        set.ok();
        Answer<CFCACertificate> second = new Answer<>();
        api.downloadCertificate(second);
        second.ok();
        Answer<Void> change = new Answer<>();
        api.setPassword("1111", "2222", change);
        change.ok();
        // Initializing again with the same device name acts as a restart; after it, the download
        // without a PIN is refused, and only the current PIN 2222 works.
        HKEApi.initialize(context(), "device-" + devices, "http://127.0.0.1:" + port + "/", HKEServiceType.TEST);
        Answer<CFCACertificate> afterRestart = new Answer<>();
        HKEApi.getInstance().downloadCertificate(afterRestart);
        assertEquals(Constants.ERROR_PASSWORD_INVALID, afterRestart.failed().getErrorCode());
        download(HKEApi.getInstance(), "2222");
    }

    @Test
    public void signatureVerifiesWithTheCertificate() throws Exception {
        HKEApi api = api();
        CFCACertificate certificate = download(api, "123456");
        Answer<String> answer = new Answer<>();
        api.signMessageWithBusinessMessage("pay 10", "123456", answer);
        // The signature is over the UTF-8 bytes of the business message and must verify against
        // the public key of the downloaded certificate.
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        verifier.initVerify(KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(
                new X509CertificateHolder(certificate.getContent()).getSubjectPublicKeyInfo().getEncoded())));
        verifier.update("pay 10".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(answer.ok())));
    }

    @Test
    public void wrongPasswordCountsDownThenLocks() throws Exception {
        HKEApi api = api();
        download(api, "123456");
        // Six wrong tries report 5, 4, 3, 2, 1 and then 0 retries left, all under the same code;
        // the seventh try is refused as locked even with the right PIN 123456.
        for (int left = 5; left >= 0; left--) {
            HKEException e = signFails(api, "654321");
            assertEquals(268501002, e.getErrorCode());
            assertEquals(left, ((HKEPasswordInvalidException) e).getLeftPasswordRetryIime());
        }
        assertEquals(Constants.ERROR_PASSWORD_LOCKED, signFails(api, "123456").getErrorCode());
        Answer<AuthenticateInfo> info = new Answer<>();
        // After locking, a server random fetched with PIN 0 carries the locked PIN state.
        api.authenticateWithServerSignature(serverRandom(api, "0", null), info);
        assertEquals(AuthenticateInfo.PIN_STATE_LOCKED, info.ok().getPinState());
    }

    @Test
    public void expiredCertificateIsRefused() throws Exception {
        HKEApi api = api();
        download(api, "123456");
        // 366 days is 366 × 86,400,000 = 31,622,400,000 ms, enough to pass the certificate's end
        // date; finally moves the clock back so later tests see normal time.
        HkeServer.advanceClock(366L * 86_400_000L);
        try {
            HKEException e = signFails(api, "123456");
            assertTrue(e instanceof HKECertificateExpiredException);
            assertEquals(269160449, e.getErrorCode());
        } finally {
            HkeServer.advanceClock(-366L * 86_400_000L);
        }
    }

    @Test
    public void serverRandomAuthenticatesThisDeviceOnly() throws Exception {
        HKEApi api = api();
        // PIN 0 with new PIN 1234 sets a PIN. The reply's data field is itself a JSON string,
        // hence the double parse.
        String random = serverRandom(api, "0", "1234");
        Answer<AuthenticateInfo> answer = new Answer<>();
        api.authenticateWithServerSignature(random, answer);
        AuthenticateInfo info = answer.ok();
        JsonObject data = json(json(random).get("data").getAsString());
        assertEquals(data.get("serverRandom").getAsString(), info.getPinServerRandom());
        assertEquals(AuthenticateInfo.PIN_STATE_VERIFIED, info.getPinState());
        // No certificate was downloaded in this test, so the list is empty.
        assertEquals(0, info.getCertificates().size());
        // A second random without a new PIN reports the PIN as set, not verified.
        assertEquals(AuthenticateInfo.PIN_STATE_SET, json(json(serverRandom(api, "0", null)).get("data").getAsString())
                .get("pinState").getAsInt());

        JsonObject forged = json(random);
        // Changing pinState inside data while keeping the old signature must fail the signature
        // check.
        forged.addProperty("data", data.toString().replace("\"pinState\":2", "\"pinState\":0"));
        Answer<AuthenticateInfo> tampered = new Answer<>();
        api.authenticateWithServerSignature(forged.toString(), tampered);
        assertEquals(Constants.ERROR_SIGNATURE_INVALID, tampered.failed().getErrorCode());

        // api() switches the instance to a new device, so the first device's random is refused as
        // a device mismatch.
        api();
        Answer<AuthenticateInfo> other = new Answer<>();
        HKEApi.getInstance().authenticateWithServerSignature(random, other);
        assertEquals(Constants.ERROR_DEVICE_MISMATCH, other.failed().getErrorCode());
    }

    @Test
    public void encryptedDataFormsBindTheBusinessData() throws Exception {
        HKEApi api = api();
        Answer<String> current = new Answer<>();
        // The two overloads place their trailing strings differently: here they end up as
        // algorithm and businessServerEncryptData, and in the next call as algorithm,
        // businessServerDecryptData and businessServerExtraData.
        api.requestHKEServerRandomWithEncryptedData("r", null, null, "https://biz", "c", "1", "SM2", "cipher", current);
        Answer<String> legacy = new Answer<>();
        api.requestHKEServerRandomWithEncryptedData("r", null, null, "1", "SM2", "decrypt", "extra", legacy);
        JsonObject data = json(json(current.ok()).get("data").getAsString());
        assertEquals("cipher", data.get("businessServerEncryptData").getAsString());
        assertEquals("SM2", data.get("algorithm").getAsString());
        data = json(json(legacy.ok()).get("data").getAsString());
        assertEquals("decrypt", data.get("businessServerDecryptData").getAsString());
        assertEquals("extra", data.get("businessServerExtraData").getAsString());
    }

    @Test
    public void signWithBusinessMessageUsesTheServerRandomOnce() throws Exception {
        HKEApi api = api();
        download(api, "123456");
        JsonObject random = json(serverRandom(api, "123456", null));
        String message = random.get("data").getAsString();
        String signature = random.get("signature").getAsString();
        Answer<String> first = new Answer<>();
        // The data and signature of one server random are accepted once, and reusing them gives a
        // signature error.
        api.signMessageWithBusinessMessage("pay 10", "123456", message, signature, first);
        first.ok();
        Answer<String> replay = new Answer<>();
        api.signMessageWithBusinessMessage("pay 10", "123456", message, signature, replay);
        assertEquals(Constants.ERROR_SIGNATURE_INVALID, replay.failed().getErrorCode());
    }

    @Test
    public void sm2EnvelopeRoundTrip() throws Exception {
        HKEApi api = api();
        CFCACertificate certificate = download(api, "123456");
        Answer<byte[]> envelope = new Answer<>();
        api.encryptSM2Envelope(certificate.getContent(), envelope);
        Answer<byte[]> opened = new Answer<>();
        // Opening with 123456 and new password 654321 both decrypts and changes the PIN, so
        // afterwards 123456 gets the wrong-password code and 654321 is accepted.
        api.decryptSM2Envelope(envelope.ok(), "123456", "654321", opened);
        assertArrayEquals(certificate.getContent(), opened.ok());
        Answer<byte[]> oldPassword = new Answer<>();
        api.decryptSM2Envelope(envelope.result, "123456", null, oldPassword);
        assertEquals(268501002, oldPassword.failed().getErrorCode());
        Answer<byte[]> broken = new Answer<>();
        // Bytes 4, 1, 2, 3 are not a valid envelope, so with the current PIN the error is the
        // envelope code rather than a password code.
        api.decryptSM2Envelope(new byte[]{4, 1, 2, 3}, "654321", null, broken);
        assertEquals(Constants.ERROR_ENVELOPE, broken.failed().getErrorCode());
    }

    @Test
    public void cancelDropsOnlyTheTaggedRequests() throws Exception {
        HKEApi api = api();
        Answer<CFCACertificate> download = new Answer<>();
        api.downloadCertificate("123456", download);
        Answer<String> random = new Answer<>();
        api.requestHKEServerRandom("r", "0", null, "1", "SM2", random);
        // cancelSign leaves the random request alone, while cancelDownloadCertificate drops only
        // the download, whose callback then never fires.
        api.cancelSign();
        api.cancelDownloadCertificate();
        random.ok();
        assertFalse(download.done);
        Answer<String> all = new Answer<>();
        api.requestHKEServerRandom("r", "0", null, "1", "SM2", all);
        // cancelAll drops requests already sent, but a request made after it still completes.
        api.cancelAll();
        Answer<String> after = new Answer<>();
        api.requestHKEServerRandom("r", "0", null, "1", "SM2", after);
        after.ok();
        assertFalse(all.done);
    }

    @Test
    public void setLanguageChangesErrorMessages() throws Exception {
        // The DEBUG type with an empty URL; an empty host with port 0 must throw, and after
        // setLanguage its message is in English. finally sets Chinese back for the other tests.
        HKEApi.initialize(context(), "d", "", HKEServiceType.DEBUG);
        try {
            HKEApi.setLanguage(Constants.LANGUAGE_ENGLISH);
            HKEApi.getInstance().setDebugServerAddress("", 0);
            fail();
        } catch (HKEException e) {
            assertEquals("Invalid parameter", e.getMessage());
        } finally {
            HKEApi.setLanguage(Constants.LANGUAGE_CHINESE);
        }
    }

    @Test
    public void debugServiceUsesTheDebugAddress() throws Exception {
        HKEApi.initialize(context(), "debug-device", "", HKEServiceType.DEBUG);
        HKEApi api = HKEApi.getInstance();
        api.setDebugServerAddress("127.0.0.1", port);
        try {
            assertEquals("127.0.0.1", api.getDebugServerIp());
            assertEquals(port, api.getDebugServerPort());
            serverRandom(api, "0", null);
            api();
            // Setting the address through the newer instance leaves the old instance's port
            // unchanged, so the debug address is held per instance.
            HKEApi.getInstance().setDebugServerAddress("127.0.0.1", 1);
            assertEquals(port, api.getDebugServerPort());
        } finally {
            // finally resets this instance's debug address even when an assertion fails.
            api.setDebugServerAddress("127.0.0.1", 18081);
        }
    }

    @Test
    public void hkeLogHoldsTheErrors() throws Exception {
        HKEApi api = api();
        try {
            // Before this test records any error, the log cannot be read and getHKELog throws
            // IOException.
            HKEApi.getHKELog(context());
            fail();
        } catch (IOException expected) {
        }
        download(api, "123456");
        // 000000 is not the PIN 123456 used for the download, so signing fails and the failure is
        // written to the log.
        signFails(api, "000000");
        assertTrue(HKEApi.getHKELog(context()).contains("0x1001000a"));
    }
}
