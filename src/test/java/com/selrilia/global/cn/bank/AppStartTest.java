package com.selrilia.global.cn.bank;

import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import selvolio.stub.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        com.facebook.soloader.SoLoader.setInTestMode();
        UpdateServer.start(UpdateServer.DEFAULT_PORT, new File(UpdateServer.DEFAULT_CONTENT));
    }

    @AfterClass
    public static void stopServers() {
        UpdateServer.stop();
    }

    @Test
    public void start() {
        System.out.println("app: " + org.robolectric.RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<ShinhanChinaMainActivity> c = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            c.setup();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
