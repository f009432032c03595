/*
 * Runs DeviceInfoChecker against a local CodeGuardServer stub that is started once for the class
 * and stopped after all tests. The test grants READ_PHONE_STATE, sets the app info, initialises
 * the checker with the stub's URL and starts the check. It then pumps the main looper until the
 * static report count shows that the server received exactly one report, and checks that the
 * checker is not blocking.
 */
package dorlato.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import dorlato.codeguard.stub.CodeGuardServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCheckerTest {
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the stub pick a free port; start returns that port, and the URL is built
        // from it.
        url = "http://127.0.0.1:" + CodeGuardServer.start(0, null) + "/DeviceGuard/check.jsp";
    }

    @AfterClass
    public static void stopServer() {
        CodeGuardServer.stop();
    }

    /** The server issues a DI, the SEED-encrypted report reaches it and its MAC over the report checks. */
    @Test
    public void reportIsAcceptedByServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DeviceInfoChecker checker = DeviceInfoChecker.getInstance(app);
        checker.setAppInfo("app", "1.0");
        checker.initDeviceInfo(url);
        checker.checkDeviceInfo();
        // Waits up to 400 rounds of 25 ms, about ten seconds, and idles the main looper each round
        // so that work posted to it runs.
        for (int i = 0; i < 400 && DeviceInfoChecker.getReportCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, DeviceInfoChecker.getReportCount());
        assertFalse(checker.isBlocking());
    }
}
