package com.evvavel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.andrognito.patternlockview.PatternLockView;
import com.evvavel.auth.AuthConstants.SimpleAuthAction;
import com.evvavel.auth.AuthConstants.SimpleAuthError;
import com.evvavel.auth.AuthConstants.SimpleAuthType;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.selrilia.global.cn.bank.util.RootCheckerRoutine;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import syvitec.selvolio.hybridconfig.HybridConfig;

/** The simple sign-in rules that run without hidden strings: stored type, PIN tries, pattern confirm tries. */
@RunWith(RobolectricTestRunner.class)
public class SimpleAuthRulesTest {
    private ShinhanChinaMainActivity activity;

    private void show(Fragment fragment) {
        HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:9"); // the PIN screen asks the server for its keypad
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden
        }
        activity = controller.resume().visible().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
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
    public void pinScreenHasSixPlacesAndLocksAfterFiveFailures() {
        AuthFragment2 pin = new AuthFragment2(SimpleAuthType.PIN, SimpleAuthAction.AUTHENTICATE, null);
        show(pin);
        assertEquals(6, ((ViewGroup) pin.requireView().findViewById(R.id.simpleauth_pin_cover)).getChildCount());

        AuthResultHandler3 result = new AuthResultHandler3(pin);
        result.invoke(false, "other", SimpleAuthError.REQUEST_FAILED, SimpleAuthAction.AUTHENTICATE);
        assertEquals(0, pin.getRetryCount());
        for (int i = 1; i <= 4; i++) {
            result.invoke(false, "wrong", SimpleAuthError.AUTH_FAILED, SimpleAuthAction.AUTHENTICATE);
            assertEquals(i, pin.getRetryCount());
        }
        result.invoke(false, "wrong", SimpleAuthError.AUTH_FAILED, SimpleAuthAction.AUTHENTICATE);
        assertEquals(5, pin.getRetryCount());
        // the lock flag the PIN screen reads when it opens next
        assertTrue(activity.getSharedPreferences(RootCheckerRoutine.Companion.decode(""), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.INSTANCE.decode(""), false));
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
    public void patternConfirmCountsEachDifferentPattern() {
        AuthCallbackFragment pattern = new AuthCallbackFragment(SimpleAuthAction.CONFIRM, (ok, id, error, action) -> Unit.INSTANCE);
        show(pattern);
        PatternLockView view = pattern.requireView().findViewById(R.id.pattern_view);

        draw(view, 0, 1, 2);            // fewer than four dots: not taken
        assertEquals(0, pattern.getRetryCount());
        draw(view, 0, 1, 2, 5);         // the first pattern
        assertTrue(pattern.getDismissed());
        for (int i = 1; i <= 4; i++) {
            draw(view, 0, 3, 6, 7);     // a different confirm pattern
            assertEquals(i, pattern.getRetryCount());
        }
        draw(view, 0, 3, 6, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, pattern.getRetryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.class.getName()) != null);
    }
}
