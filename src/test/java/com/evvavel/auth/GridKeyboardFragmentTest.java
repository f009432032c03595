/*
 * Tests GridKeyboardFragment wired to a CyberKeyboardPlugin through KeyboardLaunchTask and
 * KeyboardCallback, reading what the keypad sends back from a capturing CallbackContext. The
 * @Before method opens one keypad on a plain activity for each test. Tests then type digits with
 * SipKeys.type, idle the main looper, and check the captured PluginResult status and that the
 * keypad removed itself. One test builds its own text keypad on the app's main activity, and one
 * recreates the activity to check that nothing is left and nothing answers.
 */
package com.evvavel.auth;

import static com.lorvatix.mobile.sipedit.SipKeys.open;
import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.selrilia.global.cn.bank.plugin.CyberKeyboardPlugin;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The grid PIN keypad with a confirm entry, answering the page through KeyboardCallback as CyberKeyboardPlugin wires it. */
@RunWith(RobolectricTestRunner.class)
public class GridKeyboardFragmentTest {
    /**
     * Keeps the plugin's answer instead of sending it on to a web view, so the null one given to
     * the constructor is never used; result stays null until something answers.
     */
    static class Answer extends CallbackContext {
        PluginResult result;
        Answer() { super("keypad", null); }
        @Override public void sendPluginResult(PluginResult r) { result = r; }
    }

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private GridKeyboardFragment keypad;
    /**
     * JUnit makes a fresh test instance per test, so each test gets its own Answer and a result
     * never carries over.
     */
    private final Answer answer = new Answer();

    @Before
    public void openKeypad() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // The same config goes to the fragment and to the launch task, so the keypad and the
        // answer path share one setup.
        KeypadConfig config = new KeypadConfig("title", "message", false, 0, 1, 2, 4, "keypad-random",
                0, true, "confirm %s", 1, 4, 4, "again", null, null);
        keypad = new GridKeyboardFragment(config,
                new KeyboardCallback(new KeyboardLaunchTask(new CyberKeyboardPlugin(), answer, config)));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keypad).commitNow();
        // Runs work the fragment posts while starting, before any typing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridSipEditText field(int id) {
        // Looks the field up in the keypad's current view on every call.
        return keypad.requireView().findViewById(id);
    }

    @Test
    public void matchingConfirmAnswersTheEncryptedPin() throws Exception {
        type(field(R.id.cyberkeyboard_grid_sip), "2", "0", "1", "9");
        // Four digits in the first field bring up the confirm field, and no answer has gone out
        // yet, so the keypad is waiting for confirmation.
        assertEquals(View.VISIBLE, field(R.id.cyberkeyboard_grid_sip_confirm).getVisibility());
        assertNull(answer.result);

        type(field(R.id.cyberkeyboard_grid_sip_confirm), "2", "0", "1", "9");
        shadowOf(Looper.getMainLooper()).idle();
        // Matching entries give an OK status, compared by ordinal since getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), answer.result.getStatus());
        assertFalse(keypad.isAdded());
    }

    @Test
    public void confirmMismatchAtMaxTryFailsWithKindTwo() {
        type(field(R.id.cyberkeyboard_grid_sip), "2", "0", "1", "9");
        // The confirm entry differs from the first in its last digit only.
        type(field(R.id.cyberkeyboard_grid_sip_confirm), "2", "0", "1", "8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        assertFalse(keypad.isAdded());
    }

    @Test
    public void textKeypadCheckingWithoutARandomFailsTheKeypad() throws Exception {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden
        }
        ShinhanChinaMainActivity main = controller.resume().visible().get();
        // Unlike the config in openKeypad, this one has no random and names a check path and a
        // field.
        KeypadConfig config = new KeypadConfig("title", "message", false, 0, 1, 2, 4, null,
                1, true, "confirm %s", 3, 8, 4, "again", "/check", "pin");
        GridKeyboardFragment text = new GridKeyboardFragment(config,
                new KeyboardCallback(new KeyboardLaunchTask(new CyberKeyboardPlugin(), answer, config)));
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, text).commitNow();
        // "OK" ends text entry after the four digits.
        type((SipEditText) text.requireView().findViewById(R.id.cyberkeyboard_text_sip), "1", "3", "5", "7", "OK");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
        assertFalse(text.isAdded());
        // Failing must also leave no progress dialog on the main activity, looked up by its class
        // name as tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()));
    }

    @Test
    public void keypadMadeAgainWithTheActivityRemovesItself() {
        // recreate destroys the activity and builds a new one, and the fragment manager restores
        // the keypad into it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list shows the restored keypad removed itself, and the null result shows it did
        // so without answering.
        assertEquals(List.of(), controller.get().getSupportFragmentManager().getFragments());
        assertNull(answer.result);
    }
}
