package com.selrilia.global.cn.bank;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs the app under this subclass of ShinhanChinaApplication (its "Test" + name convention).
 * Off a device there is no native library folder for SoLoader.init to read, so SoLoader runs in its own test
 * mode; the rest of the application's start is ShinhanChinaApplication's.
 */
public class TestShinhanChinaApplication extends ShinhanChinaApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
