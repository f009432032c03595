package com.evvavel.auth;

import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import androidx.fragment.app.Fragment;
import com.andrognito.patternlockview.PatternLockView;
import com.evvavel.auth.AuthConstants.SimpleAuthAction;
import com.evvavel.auth.AuthConstants.SimpleAuthType;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import syvitec.selvolio.hybridconfig.HybridConfig;
import syvitec.selvolio.plugin.PageBridge;

/**
 * The simple sign-in screens in the main activity's containers (sol_cn_main), as the app opens them: the stored
 * type, the PIN keypad and the pattern pad up to the simple-auth register / auth step. The app's server (keypad
 * random, the first PIN's check, the register step) is a recorder on this machine that accepts each request:
 * its answer names the result code by the hidden names as this build reads them ("").
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAuthRulesTest {
    private ShinhanChinaMainActivity activity;
    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod());
            byte[] answer = "{\"\":{\"\":\"\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // the signed-in web session whose cookie the register step sends
        CookieManager.getInstance().setCookie(HybridConfig.INSTANCE.getServerUrl(), "session=1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens the screen in the sign-in container with the back-stack name the app gives it. */
    private Fragment show(Fragment fragment) {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden: its screen is sol_cn_main
        }
        controller.get().setContentView(R.layout.sol_cn_main);
        activity = controller.start().resume().visible().get();
        activity.getSupportFragmentManager().beginTransaction().addToBackStack("")
                .replace(R.id.simpleauthfragment_container, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private Fragment dialogFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.dialogfragment_container);
    }

    private GridKeyboardFragment keypad() {
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof GridKeyboardFragment));
        return (GridKeyboardFragment) dialogFragment();
    }

    @Test
    public void storedAuthTypeRoundTrips() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(SimpleAuthType.NONE.ordinal(), AuthPreferences.INSTANCE.loadAuthPreference(context));
        for (SimpleAuthType type : new SimpleAuthType[]{SimpleAuthType.PIN, SimpleAuthType.FINGERPRINT, SimpleAuthType.PATTERN}) {
            AuthPreferences.INSTANCE.saveAuthPreference(context, type.ordinal());
            assertEquals(type, SimpleAuthType.values()[AuthPreferences.INSTANCE.loadAuthPreference(context)]);
        }
    }

    @Test
    public void pinTypedTwiceReachesTheRegisterStep() {
        show(new AuthFragment2(SimpleAuthType.PIN, SimpleAuthAction.REGISTER, null));
        GridKeyboardFragment keypad = keypad();
        type((GridSipEditText) keypad.requireView().findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        GridSipEditText confirm = keypad.requireView().findViewById(R.id.cyberkeyboard_grid_sip_confirm);
        assertTrue(PageBridge.Companion.waitFor(() -> confirm.getVisibility() == View.VISIBLE)); // the server took the first
        type(confirm, "1", "3", "5", "7", "9", "0");
        // the keypad's random, the first entry's check, then the register step
        assertTrue(PageBridge.Companion.waitFor(() -> requests.size() == 3));
        assertEquals(List.of("GET", "POST", "POST"), requests);
    }

    @Test
    public void signInPinReachesTheAuthStep() {
        Fragment pin = show(new AuthFragment2(SimpleAuthType.PIN, SimpleAuthAction.AUTHENTICATE, null));
        type((GridSipEditText) keypad().requireView().findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        // off a device the auth step's key check refuses; its answer closes the PIN screen
        assertTrue(PageBridge.Companion.waitFor(() -> !pin.isAdded()));
    }

    private static void draw(PatternLockView view, int... cells) {
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t, action, (cells[i] % 3 + .5f) * cell, (cells[i] / 3 + .5f) * cell, 0));
        }
        int last = cells[cells.length - 1];
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (last % 3 + .5f) * cell, (last / 3 + .5f) * cell, 0));
    }

    @Test
    public void patternDrawnTwiceReachesTheRegisterStep() {
        show(new AuthFragment2(SimpleAuthType.PATTERN, SimpleAuthAction.REGISTER, null));
        AuthCallbackFragment pad = (AuthCallbackFragment) dialogFragment();
        PatternLockView view = pad.requireView().findViewById(R.id.pattern_view);

        draw(view, 0, 1, 2);            // fewer than four dots: not taken
        draw(view, 0, 1, 2, 5);         // the pattern
        draw(view, 0, 3, 6, 7);         // a different second drawing: counted
        assertEquals(1, pad.getRetryCount());
        draw(view, 0, 1, 2, 5);
        assertTrue(PageBridge.Companion.waitFor(() -> requests.contains("POST")));
    }

    @Test
    public void signInPatternDrawnOnceReachesTheAuthStep() {
        AuthFragment2 screen = (AuthFragment2) show(new AuthFragment2(SimpleAuthType.PATTERN, SimpleAuthAction.AUTHENTICATE, null));
        screen.requireView().findViewById(R.id.simpleauth_pattern).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AuthCallbackFragment pad = (AuthCallbackFragment) dialogFragment();

        draw(pad.requireView().findViewById(R.id.pattern_view), 0, 4, 8, 5);
        // off a device the auth step's key check refuses: a failed try
        assertTrue(PageBridge.Companion.waitFor(() -> pad.getRetryCount() == 1));
    }
}
