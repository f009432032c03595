/*
 * Runs the QR certificate flow end to end against a local HKE server. The SDK requests a server
 * random and authenticates, a CyberKeyboardFragment keypad takes a PIN, and QRCertSipResultLambda
 * or QRCertResultLambda carries it into the plugin's password, download and signing steps. The
 * helpers serverRandom, keypad, closeAlert and await poll the main looper, sleeping between
 * rounds, until asynchronous results or dialogs arrive, so steps run strictly one after another.
 * State between steps lives in the plugin, the SDK and the AuthenticateInfo read back each round,
 * and the single test follows the PIN state from set to locked as wrong entries accumulate.
 */
package com.evvavel.auth;

import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.Fragment;
import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEApi;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEServiceType;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.lorvatix.mobile.sipkeyboard.SipResult;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.selrilia.global.cn.bank.plugin.QRCertPlugin;
import hkeserver.HkeServer;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The QR certificate's chain against the HKE server stand-in, from where the hidden strings stop it: the
 * keypads as QRCertPlugin.showCertDialog / showInputDialog build them, with the server random that the
 * SDK's authentication gives, hand their output to the plugin's setPassword / download and signing steps.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCertChainTest {
    /**
     * Port the local server listens on; it is filled once per class and joined into the SDK's
     * address in the test.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the whole class, and start(0) returns the port the test then uses.
        port = HkeServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        HkeServer.stop();
    }

    /**
     * Keeps whichever of result or error the SDK reports; both stay null until a callback arrives,
     * which is what await polls for.
     */
    static class Answer<T> implements Callback<T> {
        T result;
        HKEException error;
        @Override public void onResult(T result) { this.result = result; }
        @Override public void onError(HKEException e) { error = e; }
    }

    private ShinhanChinaMainActivity activity;
    private QRCertPlugin plugin;

    @After
    public void forgetDeviceId() {
        // The token is set through a static call in the test, so it is cleared after each test to
        // keep it from reaching later ones.
        SessionStore.setToken(null);
    }

    /** Runs the main looper until the step ends in a new dialog of the plugin, then closes that dialog. */
    private void closeAlert() throws InterruptedException {
        // A snapshot of the fragments already present, so a dialog still open from earlier is not
        // taken for this step's.
        List<Fragment> before = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        Fragment alert = null;
        // Up to 2000 rounds of idling and 5 ms sleeps, about ten seconds, give background work
        // time to post its dialog; if none appears, alert stays null and the click below throws,
        // failing the test.
        for (int i = 0; i < 2000 && alert == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // A ConfirmDialogFragment missing from the snapshot is taken, and if several
                // appear the last one listed is kept.
                alert = fragment instanceof ConfirmDialogFragment && !before.contains(fragment) ? fragment : alert;
            }
        }
        alert.requireView().findViewById(R.id.popup_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button must dismiss the dialog, so the next step starts with it gone.
        assertFalse(alert.isAdded());
    }

    private <T> T await(Answer<T> answer) throws InterruptedException {
        // The same polling as closeAlert, stopping as soon as either field is set.
        for (int i = 0; i < 2000 && answer.result == null && answer.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Any SDK error fails the test here; if time runs out with neither field set, null is
        // returned.
        assertNull(answer.error);
        return answer.result;
    }

    /** A server random in QRCertPlugin.requestServerRandom's argument order, authenticated as QRCertPlugin.authenticate does. */
    private JsonObject serverRandom(AuthenticateInfo[] info) throws InterruptedException {
        Answer<String> random = new Answer<>();
        // Requests the random with the id from DeviceIdStore, then authenticates with the string
        // that comes back.
        plugin.getApi().requestHKEServerRandom("app", "https://business", "client", "secret",
                DeviceIdStore.INSTANCE.getDeviceId(activity), random);
        Answer<AuthenticateInfo> authenticated = new Answer<>();
        plugin.getApi().authenticateWithServerSignature(await(random), authenticated);
        // info works as an out-parameter: its one slot receives the AuthenticateInfo, while the
        // method returns the random as JSON, whose signature and data fields the signing step
        // reads.
        info[0] = await(authenticated);
        return JsonParser.parseString(random.result).getAsJsonObject();
    }

    /** The keypad as showCertDialog (confirm) or showInputDialog builds it, typed into, up to the step's dialog. */
    private void keypad(String serverRandom, boolean confirm, Function4<Boolean, SipResult, Integer, Integer, Unit> result,
                        String... digits) throws InterruptedException {
        // Every keypad in this test uses this config, except for the random and the confirm flag
        // passed in.
        KeypadConfig config = new KeypadConfig("", "hint", true, 0, 1, 0, 6, serverRandom, 0, confirm, "", 5, 8, 8, "", null, null);
        CyberKeyboardFragment keypad = new CyberKeyboardFragment(config, result, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keypad).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        type((GridSipEditText) keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip), digits);
        if (confirm) {
            type((GridSipEditText) keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip_confirm), digits);
        }
        // Each keypad's work ends in a dialog; waiting for it and closing it keeps the steps in
        // order, so the next serverRandom sees the step's effect.
        closeAlert();
    }

    private static String log(ShinhanChinaMainActivity activity) {
        try {
            // getHKELog throwing IOException is taken as an empty log, which the test reads as no
            // SDK error so far.
            return HKEApi.getHKELog(activity);
        } catch (IOException noErrorYet) {
            return "";
        }
    }

    @Test
    public void keypadPinSetsThePasswordDownloadsAndSignsAWrongOneCostsATry() throws Exception {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden; the plugin manager is made before it
        }
        activity = controller.resume().visible().get();
        // closeAlert's snapshot keeps these startup alerts from being taken for a step's dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the start's own alerts stay open
        // appView is read by reflection to reach the plugin manager and the plugin instance the
        // activity created.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugin = (QRCertPlugin) appView.getPluginManager().getPlugin("QRCertPlugin");
        plugin.execute("register", "{}", new QrCertKeypadTest.Answer()); // the SDK starts; the page's action is not one of its hidden names
        closeAlert();
        // initSdk's HKE address is a hidden string: the SDK starts again, pointed at the stand-in
        HKEWithPasswordApi.initialize(activity, "qr-device", "http://127.0.0.1:" + port, HKEServiceType.TEST);
        // The plugin is given getInstance's result so that it and the test call the same API
        // object.
        plugin.setApi(HKEWithPasswordApi.getInstance());
        // so is the QR business server's, which is not to be had: a closed port on this machine answers for it
        plugin.setBaseUrl("http://127.0.0.1:1");
        // the app's device id file has a hidden name: the store holds the id as it does once read
        SessionStore.setToken("app-device");
        QrCertRequest request = new QrCertRequest("qr", "cert", "en");
        // One-slot array that serverRandom fills with the latest AuthenticateInfo.
        AuthenticateInfo[] info = new AuthenticateInfo[1];

        // The first round gives the PIN server random that the setting keypad works against.
        serverRandom(info);
        keypad(info[0].getPinServerRandom(), true,
                new QRCertSipResultLambda(plugin, request, new JSONObject(), new JSONObject().put("", "qr")), "1", "3", "5", "7", "9", "0");
        // After the password is set, a new round shows one certificate downloaded and the PIN
        // marked set, and its random is kept for signing.
        JsonObject random = serverRandom(info);
        assertEquals(1, info[0].getCertificates().size());
        assertEquals(AuthenticateInfo.PIN_STATE_SET, info[0].getPinState());

        String signature = random.get("signature").getAsString();
        String message = random.get("data").getAsString();
        // The signing lambda is reused for every later keypad, so all tries sign the same data
        // with the same signature.
        QRCertResultLambda sign = new QRCertResultLambda(plugin, request, signature, message, "", info[0].getPinServerRandom());
        keypad(info[0].getPinServerRandom(), false, sign, "1", "3", "5", "7", "9", "0");
        assertEquals("", log(activity)); // set, download and signature went through without an SDK error
        // Five entries that differ from the set PIN in the last digit only.
        for (int wrong = 1; wrong <= 5; wrong++) {
            keypad(info[0].getPinServerRandom(), false, sign, "1", "3", "5", "7", "9", "1");
        }
        // After the five wrong entries the SDK log holds this code.
        assertTrue(log(activity).contains("0x1001000a"));
        serverRandom(info);
        assertEquals(AuthenticateInfo.PIN_STATE_SET, info[0].getPinState()); // five tries gone, the right pin took none
        // A sixth wrong entry; the next round reports the PIN locked, so the lock follows the
        // entry after the fifth.
        keypad(info[0].getPinServerRandom(), false, sign, "1", "3", "5", "7", "9", "1");
        serverRandom(info);
        assertEquals(AuthenticateInfo.PIN_STATE_LOCKED, info[0].getPinState());
    }
}
