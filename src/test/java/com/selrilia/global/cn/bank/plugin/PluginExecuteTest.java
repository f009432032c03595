/*
 * Creates the main activity before each test, letting onCreate fail partway, then starts and
 * resumes it. Each plugin is taken from the activity's Cordova plugin manager by service name.
 * Answer captures the last PluginResult, so direct execute calls can be checked synchronously.
 * PageBridge calls go through the web view and return the page's answer as text. Tests that open
 * dialogs idle the main looper before looking up the fragment and clicking its button.
 */
package com.selrilia.global.cn.bank.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.evvavel.auth.ConfirmDialogFragment;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import syvitec.selvolio.plugin.PageBridge;

/**
 * Each app plugin, taken from the main activity's Cordova plugin manager (res/xml/config.xml), runs a page's
 * call. Most action names the plugins compare with are hidden strings (""), so a page's action matches none;
 * SolChinaPlugin's are plain, and a page reaches them through the web view's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExecuteTest {
    /**
     * Keeps only the most recent result, starting as null. Because sendPluginResult is overridden,
     * nothing goes on to a page, and the null web view is never used.
     */
    static class Answer extends CallbackContext {
        PluginResult result;
        Answer() { super("test", null); }
        @Override public void sendPluginResult(PluginResult r) { result = r; }
    }

    private ShinhanChinaMainActivity activity;

    @Before
    public void startActivity() {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // onCreate stops at setContentView of its hidden layout name; the Cordova web view and its
            // plugin manager are made before that
        }
        // start and resume still run after the failed create, leaving the activity resumed for
        // fragments, permission requests and location updates.
        controller.start().resume();
        activity = controller.get();
    }

    /**
     * The cast is unchecked and T is taken from the caller's target type. A wrong service name
     * yields null, and a wrong type only fails where the value is used.
     */
    private <T> T plugin(String service) {
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        return (T) appView.getPluginManager().getPlugin(service);
    }

    @Test
    public void solChinaPluginRefusesUnknownAction() throws Exception {
        SolChinaPlugin plugin = plugin("SolChinaPlugin");
        // Cordova treats a false return from execute as an invalid action.
        assertFalse(plugin.execute("openMap", "[]", new Answer()));
    }

    @Test
    public void solChinaPluginExitAnswersThePageAndItsConfirmFinishesTheApp() {
        PageBridge page = new PageBridge(activity, "file:///android_asset/index.html");
        // The page gets its answer right away; the confirm dialog only appears once the looper is
        // idled.
        assertEquals("S01 sOK", page.call("SolChinaPlugin", "exitApp", "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by using its class name as the fragment tag.
        Fragment confirm = activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getName());
        confirm.requireView().findViewById(R.id.popup_cancel).performClick(); // the button labelled to confirm
        assertTrue(activity.isFinishing());
    }

    @Test
    public void solChinaPluginAnswersTheLocationThroughTheBridge() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PageBridge page = new PageBridge(activity, "file:///android_asset/index.html");
        // exec returns without waiting, so the location can be simulated after the plugin has
        // asked for it. answer then waits, bounded by 10_000, for the reply.
        String call = page.exec("SolChinaPlugin", "getCurrentLocation", "[]");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        String answer = page.answer(call, 10_000);
        // The reply must start with S01 and a JSON object and contain the latitude 31.2304
        // injected above.
        assertTrue(answer, answer.startsWith("S01 {") && answer.contains("31.2304"));
    }

    @Test
    public void ekycAndKeyboardPluginsAnswerUnknownActionWithItsName() throws Exception {
        for (String service : new String[]{"EKYCPlugin", "CyberKeyboardPlugin"}) {
            Answer answer = new Answer();
            // Both plugins return true for an unknown action but report ERROR, with the action
            // name as a JSON string such as "open".
            assertTrue(this.<org.apache.cordova.CordovaPlugin>plugin(service).execute("open", "{}", answer));
            assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
            assertEquals("\"open\"", answer.result.getMessage());
        }
    }

    @Test
    public void ekycCameraAnswersWhenItsPermissionsAreDenied() throws Exception {
        Answer answer = new Answer();
        // cameraAction takes the camera path, which ends in a permission request on the activity.
        assertTrue(this.<EKYCPlugin>plugin("EKYCPlugin").execute(EKYCPlugin.cameraAction, "{}", answer));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request is answered by hand with two denials, one for each permission the test
        // expects. After that the plugin must answer ERROR.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
    }

    @Test
    public void qrCertPluginInitialisesTheSdkAndAlertsUnknownAction() throws Exception {
        QRCertPlugin plugin = plugin("QRCertPlugin");
        Answer answer = new Answer();
        assertTrue(plugin.execute("scan", "{}", answer));
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null getApi after idling shows that execute set up the SDK even though the action
        // is unknown.
        assertNotNull(plugin.getApi());
        // the alert (one button) waits; pressing it answers the error with the action's name
        androidx.fragment.app.Fragment alert = activity.getSupportFragmentManager().getFragments().get(0);
        alert.requireView().findViewById(R.id.popup_neutral).performClick();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        assertEquals("\"scan\"", answer.result.getMessage());
    }
}
