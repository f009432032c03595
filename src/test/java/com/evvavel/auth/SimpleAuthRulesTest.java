/*
 * Runs each simple sign-in flow of the main activity under Robolectric against a local HTTP
 * server, then checks what the user is left with: the alert, the done screen's message, the type
 * saved in preferences, the requests made in order and the key aliases held. setUp starts the
 * server, points HybridConfig at it, sets the reply field names, installs the KEY_STORE provider
 * and starts the activity through startMain, and tearDown undoes the shared singletons and the
 * provider. Replies are taken from the replies queue in request order, so a test queues one reply
 * per request it expects and falls back to ACCEPTED. The slot listener and DeviceKeys.aliases are
 * where the app's side effects are observed.
 */
package com.evvavel.auth;

import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.andrognito.patternlockview.PatternLockView;
import com.evvavel.auth.AuthConstants.SimpleAuthAction;
import com.evvavel.auth.AuthConstants.SimpleAuthType;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil;
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import syvitec.selvolio.hybridconfig.HybridConfig;
import syvitec.selvolio.plugin.PageBridge;

/**
 * The simple sign-in flows in the main activity (its screen sol_cn_main), each opened as the app opens it: the
 * manage dialog (SimpleAuthPlugin's) and its row buttons, the PIN keypad, the pattern pad, the delete confirm.
 * The app's server is a recorder on this machine that answers each request with the next reply the test queued
 * (by default the first PIN check's "accepted"). Past the hidden names: the reply's result and error field names
 * are set (the app reads them from AuthPreferences), and the device key store that the SDK names by a hidden type
 * ("") holds the aliases of the keys registered.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAuthRulesTest {
    /**
     * The reply every request gets when nothing is queued; tests also queue it explicitly where a
     * later reply must follow it in order.
     */
    private static final String ACCEPTED = "{\"\":{\"\":\"\"}}";
    /**
     * First register step's reply: its inner field holds a JSON string that itself carries C1,
     * which REG_DONE echoes; pinRegisterReplyWithoutTheCustomerNumberOrNotJsonAlerts shows that a
     * nested object without it ends in an alert instead.
     */
    private static final String REG_INIT = "{\"\":{\"\":\"{\\\"\\\":\\\"C1\\\"}\"}}";
    private static final String REG_DONE = "{\"\":{\"\":\"C1\"}}";
    /**
     * Carries result E under the result field name that setUp gives AuthPreferences; the tests
     * show it ends in an alert with no type saved.
     */
    private static final String REFUSED = "{\"result\":\"E\",\"\":{\"\":\"\"}}";
    /**
     * Result B, with B inside as well; the PIN test shows a change refused this way leaves no PIN
     * alias in DeviceKeys.
     */
    private static final String BLOCKED = "{\"result\":\"B\",\"\":{\"\":\"B\"}}";
    /**
     * A security provider whose only service is a KeyStore backed by DeviceKeys; setUp adds it and
     * tearDown removes it by name.
     */
    private static final Provider KEY_STORE = new Provider("DeviceKeyStore", "1", "") {
        {
            // The service names DeviceKeys by class name, so the framework makes a new DeviceKeys
            // for each key store it hands out, which is why its alias set is static.
            putService(new Service(this, "KeyStore", "", DeviceKeys.class.getName(), null, null));
        }
    };

    private ActivityController<ShinhanChinaMainActivity> controller;
    private ShinhanChinaMainActivity activity;
    private HttpServer server;
    /**
     * Synchronized because the server's handler adds from its own thread while the test thread
     * compares the whole list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Polled by the server handler, one reply per request; a concurrent queue since the test
     * thread fills it.
     */
    private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
    /**
     * Each integer written to the preference slot during a test, in order; tests compare it with
     * the ordinal they expect.
     */
    private final List<Object> savedTypes = new ArrayList<>();
    /**
     * The saved type and the screens' language share one preference slot here (both names are hidden, ""): the
     * type is noted as it is saved and the language read back in its place, as two slots do on a device.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener slot = (preferences, name) -> {
        // Read after the write; a removal reports the same name with no value left, so the remove
        // below calls this listener again without recording or looping.
        Object value = preferences.getAll().get(name);
        if (value instanceof Integer) {
            // Only Integer writes count as a saved type; other values pass through untouched.
            savedTypes.add(value);
            // Taking the integer out again leaves the slot to what the screens read from it next.
            preferences.edit().remove(name).apply();
        }
    };
    /**
     * The done screen the last done() call returned, so the next call waits for a different one.
     */
    private Fragment lastDone;
    /**
     * Values AuthPreferences held before setUp replaced them; tearDown puts them back because its
     * INSTANCE outlives each test.
     */
    private String resultKey;
    private String errorKey;

    /** The device key store: the aliases of the keys it holds. */
    public static final class DeviceKeys extends KeyStoreSpi {
        /**
         * Static, so every DeviceKeys instance the framework creates sees the same set; it also
         * survives between tests, hence setUp clears it.
         */
        static final Set<String> aliases = ConcurrentHashMap.newKeySet();

        @Override public boolean engineContainsAlias(String alias) { return aliases.contains(alias); }
        @Override public void engineDeleteEntry(String alias) { aliases.remove(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        /**
         * Any alias, even one just stored, gives no key back.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Both key forms and certificate entries only record the alias; what was passed in is
         * dropped.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { aliases.add(alias); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { aliases.add(alias); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { aliases.add(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(aliases); }
        @Override public int engineSize() { return aliases.size(); }
        /**
         * Every held alias counts as a key entry and none as a certificate entry, matching
         * engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return aliases.contains(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the server URL; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so all the app's calls land here whatever their
        // URL.
        server.createContext("/", exchange -> {
            // Only the HTTP method is kept; the PIN tests expect, for example, GET, POST, POST for
            // the random, the entry check and the register.
            requests.add(exchange.getRequestMethod());
            String reply = replies.poll();
            // An empty queue answers ACCEPTED, so a test need queue replies only up to its last
            // one that differs.
            byte[] answer = (reply == null ? ACCEPTED : reply).getBytes(StandardCharsets.UTF_8);
            // Status is always 200; a zero-length reply is sent with length 0, which this server
            // treats as a chunked body that ends empty.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange ends the response, so the client is not left waiting for more
            // body.
            exchange.close();
        });
        server.start();
        resultKey = AuthPreferences.INSTANCE.getResultMessageKey();
        errorKey = AuthPreferences.INSTANCE.getErrorReportKey();
        // Gives the reply field names the tests' JSON uses, so REFUSED's result E and the
        // error-only reply are found.
        AuthPreferences.INSTANCE.setResultMessageKey("result");
        AuthPreferences.INSTANCE.setErrorReportKey("error");
        // Every app request now goes to the recorder.
        HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // the signed-in web session whose cookie the simple-auth steps send
        CookieManager.getInstance().setCookie(HybridConfig.INSTANCE.getServerUrl(), "session=1");
        // Keys planted by an earlier test would otherwise switch rows from register to change.
        DeviceKeys.aliases.clear();
        Security.addProvider(KEY_STORE);
        startMain(null);
    }

    @After
    public void tearDown() {
        // addProvider does nothing for a name already installed and KEY_STORE is one static
        // instance, so removing it lets the next setUp install it again.
        Security.removeProvider(KEY_STORE.getName());
        AuthPreferences.INSTANCE.setResultMessageKey(resultKey);
        AuthPreferences.INSTANCE.setErrorReportKey(errorKey);
        // Stops without a grace delay; the next test starts its own server on a new port.
        server.stop(0);
    }

    private void startMain(Bundle state) {
        // A new controller each time, so starting again from saved state gets a fresh activity.
        controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create(state);
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden: its screen is sol_cn_main
        }
        // Sets the screen that the caught create failure left unset, so start and resume find its
        // views.
        controller.get().setContentView(R.layout.sol_cn_main);
        activity = controller.start().resume().visible().get();
        // the resume's network check reads the connectivity service by a hidden name: its alert is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        click(alert().requireView().findViewById(R.id.popup_neutral));
        // With the startup alert gone, any alert found later belongs to the flow under test.
        assertNull(alert());
        // Registered only after startup, so only writes made during the test are recorded;
        // SharedPreferences holds listeners weakly, which is why slot is a field.
        activity.getSharedPreferences("", 0).registerOnSharedPreferenceChangeListener(slot);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    /** The key of this type that the app registered (or deleted) on the device. */
    private static String key(String type) {
        // The alias the SDK's helper gives for that type, so tests plant and check the same name
        // the app uses in DeviceKeys.
        return SAAliasUtil.getAlias("", type);
    }

    /** SimpleAuthPlugin's manage dialog, as the page opens it. */
    private AuthDialogFragment manageDialog() {
        // The first argument true is the mode that getManageMode reads back;
        // passwordRowsChoiceReadsBack passes false for the select dialog.
        AuthDialogFragment dialog = new AuthDialogFragment(true, false, null);
        // The same tag the recreate test finds the restored dialog by.
        dialog.show(fragments(), "");
        // Runs the show transaction so requireView works at once.
        idle();
        return dialog;
    }

    private static void click(View view) {
        // Idles after the click so work it posts to the main looper, such as a fragment swap, has
        // run before the next check.
        view.performClick();
        idle();
    }

    private Fragment screen() {
        return fragments().findFragmentById(R.id.simpleauthfragment_container);
    }

    private void assertOpens(SimpleAuthType type, SimpleAuthAction action) {
        // The cast fails the test at once if the container holds the done screen or nothing.
        AuthFragment screen = (AuthFragment) screen();
        assertEquals(type, screen.getAuthType());
        assertEquals(action, screen.getAuthAction());
    }

    private ConfirmDialogFragment alert() {
        // Looked up by its class name as tag, so null means no alert is showing.
        return (ConfirmDialogFragment) fragments().findFragmentByTag(ConfirmDialogFragment.class.getName());
    }

    private boolean spinnerGone() {
        // True when no progress dialog is tagged by its class name.
        return fragments().findFragmentByTag(ProgressDialogFragment.class.getName()) == null;
    }

    /** The next done screen, its message. */
    private String done() {
        // Taken before waiting, so the condition rejects the previous done screen and each call
        // waits for a new one, which matters in loops that end on a done screen each round.
        Fragment last = lastDone;
        // Resumed means the view exists for the read below; if no new done screen comes, waitFor's
        // false fails the assert.
        assertTrue(PageBridge.Companion.waitFor(() -> screen() instanceof SimpleAuthCompleteFragment && screen() != last && screen().isResumed()));
        lastDone = screen();
        return ((TextView) screen().requireView().findViewById(R.id.simpleauth_complete_message)).getText().toString();
    }

    private Fragment dialogFragment() {
        // The keypad or pattern pad sits in this container, apart from the flow's screen.
        return fragments().findFragmentById(R.id.dialogfragment_container);
    }

    private void typePinTwice() {
        // The keypad appears only after its random is fetched, the GET in the requests list.
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof GridKeyboardFragment));
        View keypad = dialogFragment().requireView();
        // First entry, six digits, after which the app sends its check, the first POST.
        type((GridSipEditText) keypad.findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        GridSipEditText confirm = keypad.findViewById(R.id.cyberkeyboard_grid_sip_confirm);
        assertTrue(PageBridge.Companion.waitFor(() -> confirm.getVisibility() == View.VISIBLE)); // the server took the first
        // The same six digits again as the confirmation.
        type(confirm, "1", "3", "5", "7", "9", "0");
    }

    /**
     * Cell n is column n % 3 and row n / 3, touched at its centre: on a 300-pixel pad, cell 5 sits
     * at x 250, y 150. Both axes are scaled by the width, so the pad is taken as square.
     */
    private static void draw(PatternLockView view, int... cells) {
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell presses down and the rest move through it, all with one timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t, action, (cells[i] % 3 + .5f) * cell, (cells[i] / 3 + .5f) * cell, 0));
        }
        // Lifting at the last cell's centre ends the gesture.
        int last = cells[cells.length - 1];
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (last % 3 + .5f) * cell, (last / 3 + .5f) * cell, 0));
    }

    private PatternLockView pad() {
        // Called again for the confirming draw, so it returns whichever pad is current.
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof PatternPadFragment));
        return dialogFragment().requireView().findViewById(R.id.pattern_view);
    }

    @Test
    public void pinRowRegistersAPinAndWithAKeyChangesIt() {
        // the keypad's random, the first entry's check, then the register step, which the server refuses
        replies.addAll(List.of(ACCEPTED, ACCEPTED, REFUSED));
        AuthDialogFragment dialog = manageDialog();
        // With no PIN alias the row opens register and the manage dialog closes.
        click(dialog.requireView().findViewById(R.id.simpleauth_pin_register));
        assertFalse(dialog.isAdded());
        assertOpens(SimpleAuthType.PIN, SimpleAuthAction.REGISTER);
        typePinTwice();
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        // The refusal leaves no spinner and saves no type; the three requests are the random GET
        // and two POSTs.
        assertTrue(spinnerGone());
        assertEquals(List.of(), savedTypes);
        assertEquals(List.of("GET", "POST", "POST"), requests);
        // Closing the alert lets the next alert() wait see only a new one.
        click(alert().requireView().findViewById(R.id.popup_neutral));

        // Second round, four replies: random, entry check, then the two register steps, which both
        // carry C1.
        replies.addAll(List.of(ACCEPTED, ACCEPTED, REG_INIT, REG_DONE));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
        typePinTwice();
        assertEquals(activity.getString(R.string.simpleauth_register_complete), done());
        assertTrue(spinnerGone());
        // A completed register saves the PIN ordinal exactly once.
        assertEquals(List.of(SimpleAuthType.PIN.ordinal()), savedTypes);

        // with a key the row changes it; a change the server refuses as blocked ("B") drops the key being made
        DeviceKeys.aliases.add(key(SAAuthType.PIN));
        replies.addAll(List.of(ACCEPTED, ACCEPTED, BLOCKED));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
        // The planted alias switches the same row to change.
        assertOpens(SimpleAuthType.PIN, SimpleAuthAction.CHANGE);
        typePinTwice();
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        assertFalse(SAAliasUtil.isAliasExist(key(SAAuthType.PIN)));
    }

    @Test
    public void registerRefusedWithoutTheErrorDetailShowsItsAlert() {
        // The refusal carries only the error field, with no result field, and still ends in an
        // alert with the spinner gone.
        replies.addAll(List.of(ACCEPTED, ACCEPTED, "{\"error\":\"E\"}"));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
        typePinTwice();
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        assertTrue(spinnerGone());
    }

    @Test
    public void manageDialogMadeAgainWithTheActivityKeepsItsMode() {
        manageDialog();
        Bundle state = new Bundle();
        // Saving state, destroying and starting again from it makes the fragment manager restore
        // the dialog under its tag.
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        startMain(state);
        AuthDialogFragment again = (AuthDialogFragment) fragments().findFragmentByTag("");
        // The mode survives the recreation, so the select-login button stays hidden.
        assertTrue(again.getManageMode());
        assertEquals(View.GONE, again.requireView().findViewById(R.id.simpleauth_select_login_btn).getVisibility());
    }

    @Test
    public void patternRowRegistersAPatternAndWithAKeyChangesIt() {
        // The pattern pad needs no random, so the first queued reply answers the register request
        // itself.
        replies.add(REFUSED);
        AuthDialogFragment dialog = manageDialog();
        click(dialog.requireView().findViewById(R.id.simpleauth_pattern_register));
        assertOpens(SimpleAuthType.PATTERN, SimpleAuthAction.REGISTER);
        // Drawn twice, once to enter and once to confirm: the top row, then down to the middle
        // right.
        draw(pad(), 0, 1, 2, 5);
        draw(pad(), 0, 1, 2, 5);
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        assertTrue(spinnerGone());
        assertEquals(List.of(), savedTypes);

        click(alert().requireView().findViewById(R.id.popup_neutral));
        // Two replies for the two register steps, both carrying C1.
        replies.addAll(List.of(REG_INIT, REG_DONE));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pattern_register));
        draw(pad(), 0, 4, 8, 7);
        draw(pad(), 0, 4, 8, 7);
        assertEquals(activity.getString(R.string.simpleauth_register_complete), done());
        assertTrue(spinnerGone());
        assertEquals(List.of(SimpleAuthType.PIN.ordinal()), savedTypes);
        // Three POSTs and no GET: the refused register, then the two register steps.
        assertEquals(List.of("POST", "POST", "POST"), requests);

        DeviceKeys.aliases.add(key(SAAuthType.PATTERN));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pattern_register));
        assertOpens(SimpleAuthType.PATTERN, SimpleAuthAction.CHANGE);
        // closing a change asks first
        click(screen().requireView().findViewById(R.id.simpleauth_pattern_close_btn));
        // The confirm shows while the change screen stays in place.
        assertTrue(alert() != null && screen() instanceof AuthFragment);
    }

    @Test
    public void eachRowsDeleteEndsOnTheDoneScreen() {
        // The device reports fingerprint hardware, as the fingerprint row's delete is clicked
        // below.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);

        // the server refuses the PIN's unregister: its alert over the dialog, which stays
        DeviceKeys.aliases.add(key(SAAuthType.PIN));
        AuthDialogFragment dialog = manageDialog();
        replies.add(REFUSED);
        click(dialog.requireView().findViewById(R.id.simpleauth_pin_delete));
        click(alert().requireView().findViewById(R.id.popup_cancel)); // the confirm's OK
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        // A refused unregister keeps the manage dialog open under its alert.
        assertTrue(dialog.isAdded());
        click(alert().requireView().findViewById(R.id.popup_neutral));
        // Dismissed so each loop round's manageDialog is the only dialog.
        dialog.dismiss();

        // Delete buttons and SDK types pair up by index.
        int[] deletes = {R.id.simpleauth_pin_delete, R.id.simpleauth_pattern_delete, R.id.simpleauth_fingerprint_delete};
        String[] types = {SAAuthType.PIN, SAAuthType.PATTERN, SAAuthType.FINGERPRINT};
        for (int i = 0; i < deletes.length; i++) {
            // A key per round, planted before the dialog opens and checked gone at the round's
            // end.
            DeviceKeys.aliases.add(key(types[i]));
            AuthDialogFragment manage = manageDialog();
            // An empty JSON object, with no result field, ends on the done screen here.
            replies.add("{}");
            click(manage.requireView().findViewById(deletes[i]));
            click(alert().requireView().findViewById(R.id.popup_cancel));
            // lastDone carries across rounds, so each done() waits for this round's new screen.
            assertEquals(activity.getString(R.string.simpleauth_delete_complete), done());
            assertTrue(spinnerGone());
            assertFalse(manage.isAdded());
            assertFalse(SAAliasUtil.isAliasExist(key(types[i])));
        }
    }

    @Test
    public void passwordRowsChoiceReadsBack() {
        // false opens the select dialog instead of the manage one.
        AuthDialogFragment select = new AuthDialogFragment(false, false, null);
        select.show(fragments(), "");
        idle();
        click(select.requireView().findViewById(R.id.simpleauth_select_password));
        // Choosing password writes its ordinal, which slot records and removes.
        assertEquals(List.of(SimpleAuthType.PASSWORD.ordinal()), savedTypes);

        // read back by the select dialog once the config is loaded: the chosen row's button is hidden
        activity.getSharedPreferences("", 0).unregisterOnSharedPreferenceChangeListener(slot);
        AuthPreferences.INSTANCE.saveAuthPreference(activity, (Integer) savedTypes.get(0));
        activity.setConfigLoaded(true);
        AuthDialogFragment again = new AuthDialogFragment(false, false, null);
        again.show(fragments(), "");
        idle();
        assertEquals(View.GONE, again.requireView().findViewById(R.id.simpleauth_select_password_manage_container).getVisibility());
    }

    @Test
    public void patternSignInPadReadsBackItsFailedTries() {
        // each try is counted in the preference slot, which a pad opened again reads back
        activity.getSharedPreferences("", 0).unregisterOnSharedPreferenceChangeListener(slot);
        DeviceKeys.aliases.add(key(SAAuthType.PATTERN));
        AuthFragment screen = new AuthFragment(SimpleAuthType.PATTERN, SimpleAuthAction.AUTHENTICATE, null);
        // Placed with a back stack entry so the flow can pop it.
        fragments().beginTransaction().addToBackStack("").replace(R.id.simpleauthfragment_container, screen).commit();
        // The diagonal from top left, then up to the middle right.
        draw(pad(), 0, 4, 8, 5);
        // the device key does not verify the drawing here: a failed try
        PatternPadFragment first = (PatternPadFragment) dialogFragment();
        // One failed draw counts once.
        assertTrue(PageBridge.Companion.waitFor(() -> first.getRetryCount() == 1));
        assertTrue(spinnerGone());

        // A new pad with the same callback, added synchronously by commitNow, reads the count back
        // before any drawing.
        PatternPadFragment again = new PatternPadFragment(SimpleAuthAction.AUTHENTICATE, first.getAuthCallback());
        fragments().beginTransaction().add(R.id.dialogfragment_container, again).commitNow();
        assertEquals(1, again.getRetryCount());
    }

    @Test
    public void pinSignInWithAKeyThatDoesNotVerifyShowsItsAlert() {
        DeviceKeys.aliases.add(key(SAAuthType.PIN));
        AuthFragment screen = new AuthFragment(SimpleAuthType.PIN, SimpleAuthAction.AUTHENTICATE, null);
        fragments().beginTransaction().addToBackStack("").replace(R.id.simpleauthfragment_container, screen).commit();
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof GridKeyboardFragment));
        // Sign-in takes one entry and no confirmation.
        type((GridSipEditText) dialogFragment().requireView().findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        assertTrue(spinnerGone());
        // After the failure the sign-in screen is gone from its container.
        assertNull(screen());
    }

    @Test
    public void pinSignInWithoutAKeyOnlyAlerts() {
        AuthFragment screen = new AuthFragment(SimpleAuthType.PIN, SimpleAuthAction.AUTHENTICATE, null);
        fragments().beginTransaction().addToBackStack("").replace(R.id.simpleauthfragment_container, screen).commit();
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        // A further pause before checking that no request, not even the random GET, was made.
        PageBridge.Companion.idle(300);
        // no keypad is set up behind the alert
        assertTrue(spinnerGone());
        assertEquals(List.of(), requests);
        click(alert().requireView().findViewById(R.id.popup_neutral));
        // Closing the alert leaves no screen in the container.
        assertNull(screen());
    }

    @Test
    public void pinRegisterReplyWithoutTheCustomerNumberOrNotJsonAlerts() {
        // Two bad register replies in turn: a nested object without C1, and a body that is not
        // JSON.
        for (String reply : List.of("{\"\":{\"\":\"{}\"}}", "<html>Bad gateway</html>")) {
            // Each round needs its own three replies, as the queue has emptied.
            replies.addAll(List.of(ACCEPTED, ACCEPTED, reply));
            click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
            typePinTwice();
            assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
            assertTrue(spinnerGone());
            assertEquals(List.of(), savedTypes);
            // Closed each round so the next round's wait sees a new alert.
            click(alert().requireView().findViewById(R.id.popup_neutral));
        }
    }

    @Test
    public void pinKeypadWithoutARandomAlerts() {
        replies.add(""); // the keypad's random
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof GridKeyboardFragment));
        type((GridSipEditText) dialogFragment().requireView().findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        assertTrue(PageBridge.Companion.waitFor(() -> alert() != null));
        assertTrue(spinnerGone());
        // The typed entry is never checked: the keypad is removed behind the alert and the one
        // request is the GET.
        assertNull(dialogFragment());
        assertEquals(List.of("GET"), requests);
    }

    @Test
    public void pinEntryCheckAnsweredWithAnHtmlPageTakesTheEntryAgain() {
        // The random is accepted, then an HTML page answers the entry check.
        replies.addAll(List.of(ACCEPTED, "<html><body>Bad gateway<br></body></html>"));
        click(manageDialog().requireView().findViewById(R.id.simpleauth_pin_register));
        assertTrue(PageBridge.Companion.waitFor(() -> dialogFragment() instanceof GridKeyboardFragment));
        View keypad = dialogFragment().requireView();
        type((GridSipEditText) keypad.findViewById(R.id.cyberkeyboard_grid_sip), "1", "3", "5", "7", "9", "0");
        TextView notice = keypad.findViewById(R.id.cyberkeyboard_text_confirm);
        // The keypad shows the network error notice instead of an alert.
        assertTrue(PageBridge.Companion.waitFor(() -> activity.getString(R.string.network_error).contentEquals(notice.getText())));
        assertTrue(spinnerGone());
        // The confirm field stays hidden, so the first entry is taken again.
        assertEquals(View.GONE, keypad.findViewById(R.id.cyberkeyboard_grid_sip_confirm).getVisibility());
    }
}
