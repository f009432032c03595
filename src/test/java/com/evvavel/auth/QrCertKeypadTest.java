/*
 * Tests CyberKeyboardFragment and SignMessageCallback against the real QRCertPlugin of the app's
 * main activity, with the plugin's answer to the page captured in a CallbackContext. startPlugin
 * builds the activity and reaches the plugin through the web view's plugin manager. It then runs
 * one action to start the SDK, closes the resulting dialog and clears the answer, so each test
 * sees only its own. Flows end in a ConfirmDialogFragment, and the tests press its neutral button
 * before checking the status.
 */
package com.evvavel.auth;

import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.selrilia.global.cn.bank.plugin.QRCertPlugin;
import java.util.ArrayList;
import kotlin.Unit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The QR certificate's password keypad (CyberKeyboardFragment with QRCertSipResultLambda, as
 * QRCertPlugin.showCertDialog builds it): a confirm entry that differs at the last try ends the flow with
 * the plugin's message to the page; a grid of another length takes that many digits; an SDK error without a
 * message answers the page too.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCertKeypadTest {
    /**
     * Keeps the answer instead of sending it on to a web view; result is null until the plugin
     * answers.
     */
    static class Answer extends CallbackContext {
        PluginResult result;
        Answer() { super("qr", null); }
        @Override public void sendPluginResult(PluginResult r) { result = r; }
    }

    private ShinhanChinaMainActivity activity;
    private QRCertPlugin plugin;
    private final Answer answer = new Answer();

    private void clickAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its class name as tag; if none is showing, alert is null and the
        // click throws, failing the test.
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getName());
        alert.requireView().findViewById(R.id.popup_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startPlugin() throws Exception {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            // create may throw on the main activity; catching it keeps the activity usable for
            // resume and visible.
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden; the plugin manager is made before it
        }
        activity = controller.resume().visible().get();
        // appView is a field read by reflection, giving the plugin instance the activity created.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugin = (QRCertPlugin) appView.getPluginManager().getPlugin("QRCertPlugin");
        plugin.execute("register", "{}", answer); // the SDK starts; the page's action is not one of its hidden names
        clickAlert();
        // Cleared so that the register action's own answer is not taken for the one under test.
        answer.result = null;
    }

    @Test
    public void confirmMismatchAtTheLastTryAnswersThePageThroughThePlugin() throws Exception {
        startPlugin();

        KeypadConfig config = new KeypadConfig("", "hint", true, 0, 1, 0, 6, "server-random",
                0, true, "confirm", 1, 8, 8, "again", null, null);
        // The lambda holds the plugin and the request, so its outcome reaches the page through the
        // plugin, here into answer.
        CyberKeyboardFragment keypad = new CyberKeyboardFragment(config, new QRCertSipResultLambda(plugin,
                new QrCertRequest("qr", "cert", "en"), new JSONObject(), new JSONObject()), false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keypad).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        type((GridSipEditText) keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        // Differs from the first entry in the last digit only.
        type((GridSipEditText) keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip_confirm), "1", "3", "5", "7", "9", "1");
        shadowOf(Looper.getMainLooper()).idle();
        // The keypad removes itself on the mismatch, before the plugin's dialog is answered.
        assertFalse(keypad.isAdded());

        clickAlert();
        // Closing the plugin's dialog leaves an ERROR status for the page.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
    }

    @Test
    public void gridOfFourCellsTakesFourDigits() throws Exception {
        startPlugin();
        KeypadConfig config = new KeypadConfig("", "hint", true, 0, 1, 0, 4, "server-random",
                0, true, "confirm", 1, 4, 4, "again", null, null);
        // The result lambda does nothing; only the fields' visibility is checked.
        CyberKeyboardFragment keypad = new CyberKeyboardFragment(config, (ok, sip, card, code) -> Unit.INSTANCE, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keypad).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // With a four-cell grid, four digits complete the first entry and bring up the confirm
        // field.
        type((GridSipEditText) keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip), "1", "3", "5", "7");
        assertEquals(View.VISIBLE, keypad.requireView().findViewById(R.id.qrcert_cyberkeyboard_grid_sip_confirm).getVisibility());
    }

    @Test
    public void sdkErrorWithoutAMessageAnswersThePage() throws Exception {
        startPlugin();
        // onError receives null in place of an exception, so no message can come from it.
        new SignMessageCallback(plugin, "register", new QrCertRequest("qr", "cert", "en"), null, null, null).onError(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy of the list is walked because each click removes a fragment from the manager's
        // own list.
        for (Fragment alert : new ArrayList<>(activity.getSupportFragmentManager().getFragments())) {
            alert.requireView().findViewById(R.id.popup_neutral).performClick(); // the result dialog and the resume's network alert
        }
        // An ERROR status reaches the page even though the error carried nothing.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
    }
}
