/*
 * Runs the shared plugin helpers on two hosts: the framework's webview activity and the main
 * activity that runs the in-app update. checkHelpers takes the AppPlugin instance from the host's
 * Cordova plugin manager through PageBridge. It checks the plugin's answers against the host's own
 * views, resources and web view. The last test checks which page origins the bridge gives a secret
 * to.
 */
package syvitec.selvolio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selrilia.global.cn.bank.R;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import syvitec.selvolio.activity.SelvoLio;
import syvitec.selvolio.model.HybridData;

/** The helpers that the framework's plugins share, on the two kinds of host they tell apart. */
@RunWith(RobolectricTestRunner.class)
public class SelvoLioPluginTest {
    private static void checkHelpers(CordovaActivity host, WebView webView, boolean inAppUpdate) {
        // The plugin is taken from the manager that PageBridge reads out of this host, so its
        // answers refer to this activity's views.
        SelvoLioPlugin plugin = (SelvoLioPlugin) new PageBridge(host, "file:///index.html").getPluginManager().getPlugin("AppPlugin");
        assertEquals(inAppUpdate, plugin.getIsInAppUpdateActivity());
        assertEquals(R.id.selvolio_main_Webview, plugin.getResourceID("selvolio_main_Webview", "id"));
        assertEquals(R.layout.selvolio_permission, plugin.getResourceID("selvolio_permission", "layout"));
        // A name with no matching resource yields 0 rather than an exception.
        assertEquals(0, plugin.getResourceID("no_such_layout", "layout"));
        assertSame(host.findViewById(R.id.selvolio_main_Webview), plugin.getViewByIdName("selvolio_main_Webview"));
        assertSame(webView, plugin.getWebview());
        plugin.loadPostUrl("file:///storage/index.html");
        // The looper is run once, so a load that reaches the web view through the main thread has
        // happened before its last URL is read.
        PageBridge.Companion.idle(0);
        assertEquals("file:///storage/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void helpersOnTheWebviewActivity() {
        // setup() takes the activity through create, start and resume before the layout is swapped
        // in below.
        SelvoLio activity = Robolectric.buildActivity(SelvoLio.class).setup().get();
        // as WebviewActivity does: the framework's layout, then the web view put in its container
        activity.setContentView(R.layout.selvolio_webview_main);
        ReflectionHelpers.callInstanceMethod(activity, "attachWebviewToContainer");
        checkHelpers(activity, activity.mainWebview, false);
    }

    @Test
    public void helpersOnTheInAppUpdateActivity() {
        // The shared database helper is cleared before the main activity starts, as in the other
        // update tests.
        HybridData.INSTANCE.setDbHelper(null);
        ShinhanChinaMainActivity host = PageBridge.Companion.startMain().get();
        checkHelpers(host, host.mainWebview, true);
    }

    @Test
    public void pagesFromStorageAndTheUpdateServerMayCallPlugins() {
        SelvoLio activity = Robolectric.buildActivity(SelvoLio.class).setup().get();
        // A page under the app's files and one from the local update server both get a non-empty
        // secret. A page from any other host gets "".
        assertFalse(new PageBridge(activity, "file:///data/app/files/hybrid_index.html").getSecret().isEmpty());
        assertFalse(new PageBridge(activity, "http://127.0.0.1:18080/index.html").getSecret().isEmpty());
        assertTrue(new PageBridge(activity, "http://other.example/index.html").getSecret().isEmpty());
    }
}
