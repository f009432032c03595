package syvitec.selvolio.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syvitec.selvolio.model.HybridData;

@RunWith(RobolectricTestRunner.class)
public class SelvoLioTest {
    @Test
    public void loadStartPageLoadsRelativePageFromStoragePath() {
        SelvoLio activity = Robolectric.buildActivity(SelvoLio.class).setup().get();
        // as WebviewActivity does: the framework's layout, then the web view put in its container
        activity.setContentView(activity.getResourceID("selvolio_webview_main", "layout"));
        activity.attachWebviewToContainer();
        // The storage path ends in the separator, so the expected URL has a single slash before
        // index.html, not two.
        HybridData.INSTANCE.setStoragePath(activity.getFilesDir().getAbsolutePath() + File.separator);
        HybridData.INSTANCE.setWebsquare(false);

        activity.loadStartPage("/index.html");
        // Idling the main looper for 20 ms lets a posted or delayed load run before the URL is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertEquals("file://" + HybridData.INSTANCE.getStoragePath() + "index.html",
                shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
