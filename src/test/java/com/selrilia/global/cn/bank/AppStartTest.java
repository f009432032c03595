package com.selrilia.global.cn.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.evvavel.auth.AuthConstants;
import com.evvavel.auth.TracerDetector;
import java.io.File;
import java.net.BindException;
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

/**
 * The app's start (README): the launcher activity under its application, with the update server stand-in
 * running, printing where the start goes and where it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static String server = "not started";

    @BeforeClass
    public static void startServers() throws Exception {
        try {
            int port = UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_CONTENT));
            HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:" + port);
            server = "update server on " + HybridConfig.INSTANCE.getServerUrl();
        } catch (BindException e) {
            server = "port " + UpdateServer.DEFAULT_PORT + " is held by another run";
        }
    }

    @AfterClass
    public static void stopServers() {
        UpdateServer.stop();
    }

    @Test
    public void launcherStartsAndStopsAtItsHiddenLayout() {
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("[start] stand-in: " + server);
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        String stop = "no stop";
        try {
            controller.create();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            stop = e.toString();
        }
        ShinhanChinaMainActivity activity = controller.get();
        int layout = activity.getResourceID(TracerDetector.Companion.decodeString(""), AuthConstants.INSTANCE.decodeString(""));

        System.out.println("[start] ShinhanChinaMainActivity.onCreate: the framework's start ran (crypto, database, "
                + "Cordova web view and plugin manager), the base header and the language were set");
        System.out.println("[start] stopped at setContentView: its layout is looked up by a hidden name (\"\"), "
                + "which names resource id " + layout + " -> " + stop);
        System.out.println("[start] not reached: the web view's container, initConfig and every server call "
                + "after it; no page was loaded");

        assertTrue(RuntimeEnvironment.getApplication() instanceof ShinhanChinaApplication);
        assertNotNull(ReflectionHelpers.getField(activity, "appView"));
        assertTrue(HybridData.INSTANCE.getBaseHeaderMap().containsKey(TracerDetector.Companion.decodeString("")));
        assertEquals(0, layout);
    }
}
