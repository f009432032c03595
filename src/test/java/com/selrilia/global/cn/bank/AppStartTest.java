/*
 * Runs the launcher activity's onCreate under the test application and records how far it gets.
 * Class setup starts the update server once and points the hybrid config at its port, or keeps a
 * message if the port is taken. The test first clears the database helper and file password, then
 * creates the activity and catches the exception that ends the start. It asserts the state left
 * behind and that the exception rose from setContentView inside onCreate.
 */
package com.selrilia.global.cn.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import com.evvavel.auth.AuthConstants;
import com.evvavel.auth.TracerDetector;
import com.facebook.crypto.JavaCipherCrypto;
import com.google.android.gms.iid.InstanceID;
import java.io.File;
import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import org.apache.cordova.CordovaWebView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import selvolio.stub.UpdateServer;
import syvitec.selvolio.hybridconfig.HybridConfig;
import syvitec.selvolio.model.HybridData;
import syvitec.selvolio.utility.FileCrypto;
import syvitec.selvolio.utility.Utility;

/**
 * The app's start (README): the launcher activity under its application, with the update server stand-in
 * running, printing where the start goes and where it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Only feeds the printed report; no assertion depends on whether the server started.
     */
    private static String server = "not started";

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            int port = UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_CONTENT));
            // The URL uses the port that start returns, so it follows whatever port the server
            // actually bound.
            HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:" + port);
            server = "update server on " + HybridConfig.INSTANCE.getServerUrl();
        } catch (BindException e) {
            // A port already in use is recorded instead of failing, so a second run on the same
            // machine still exercises the start.
            server = "port " + UpdateServer.DEFAULT_PORT + " is held by another run";
        }
    }

    @AfterClass
    public static void stopServers() {
        // This runs even when start threw BindException.
        UpdateServer.stop();
    }

    @Test
    public void launcherStartsAndStopsAtItsHiddenLayout() {
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("[start] stand-in: " + server);
        // Clearing these shared singletons first means the non-null and password checks below can
        // only pass if this onCreate set them again.
        HybridData.INSTANCE.setDbHelper(null);
        FileCrypto.Companion.setPassword(null);
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        RuntimeException stop = null;
        try {
            controller.create();
            // The looper is idled only when create returns normally; if create throws, control
            // jumps straight to the catch.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            stop = e;
        }
        ShinhanChinaMainActivity activity = controller.get();
        // The printed message reports this value as the layout's id, and the assertion below
        // requires it to be 0.
        int layout = activity.getResourceID(TracerDetector.Companion.decodeString(""), AuthConstants.INSTANCE.decodeString(""));

        // what ran before the stop: the framework's start and the app's own lines before setContentView
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        String deviceId = InstanceID.getInstance(activity, null).getId();
        // The password must equal the SHA-1 hex of the instance id, tying the crypto set up during
        // onCreate to this device's id.
        assertEquals(Utility.HashUtils.HexDigest.INSTANCE.sha1Hex(deviceId), FileCrypto.Companion.getPassword());
        assertTrue(FileCrypto.Companion.getCrypto() instanceof JavaCipherCrypto);
        assertNotNull(HybridData.INSTANCE.getDbHelper());
        assertNotNull(appView.getPluginManager());
        assertTrue(HybridData.INSTANCE.getBaseHeaderMap().containsKey(TracerDetector.Companion.decodeString("")));
        System.out.println("[start] ShinhanChinaMainActivity.onCreate: the framework's start ran (file crypto with the "
                + "password from the instance id, database, Cordova web view and plugin manager), the base header was set");

        // the stop: the layout's hidden name names no resource, and setContentView, called from onCreate, refuses id 0
        assertTrue(String.valueOf(stop), stop instanceof Resources.NotFoundException);
        List<StackTraceElement> trace = Arrays.asList(stop.getStackTrace());
        // The onCreate frame is found by class and method name, and orElseThrow fails the test if
        // the exception never passed through onCreate. The frame just above it in the trace is the
        // callee, which must be setContentView.
        int onCreate = trace.indexOf(trace.stream().filter(frame -> frame.getClassName().equals(ShinhanChinaMainActivity.class.getName())
                && frame.getMethodName().equals("onCreate")).findFirst().orElseThrow());
        assertEquals("setContentView", trace.get(onCreate - 1).getMethodName());
        assertEquals(0, layout);
        System.out.println("[start] stopped at " + trace.get(onCreate) + " in setContentView: its layout is looked up by a "
                + "hidden name (\"\"), which names resource id " + layout + " -> " + stop);
        System.out.println("[start] not reached: the web view's container, initConfig and every server call "
                + "after it; no page was loaded");
    }
}
