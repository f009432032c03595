package com.selrilia.global.cn.bank;

import com.facebook.soloader.SoLoader;
import syvitec.selvolio.hybridconfig.HybridConfig;

/**
 * Robolectric runs the app under this subclass of ShinhanChinaApplication (its "Test" + name convention).
 * Off a device there is no native library folder for SoLoader.init to read, so SoLoader runs in its own test
 * mode; the rest of the application's start is ShinhanChinaApplication's. The framework's default server
 * address names a private-range host: every run here points it at this machine, where the update server
 * stand-in listens, as the server list (SelvoLioConfig_Server) does.
 */
public class TestShinhanChinaApplication extends ShinhanChinaApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:18080");
        super.onCreate();
    }
}
