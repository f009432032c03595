/*
 * Installs the test loader mode, the file crypto and a local server URL before handing over to the
 * application's own onCreate.
 */
package com.selrilia.global.cn.bank;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.JavaCipherCrypto;
import com.facebook.soloader.SoLoader;
import syvitec.selvolio.hybridconfig.HybridConfig;
import syvitec.selvolio.utility.FileCrypto;

/**
 * Robolectric runs the app under this subclass of ShinhanChinaApplication (its "Test" + name convention).
 * Off a device there is no native library folder for SoLoader.init to read, so SoLoader runs in its own test
 * mode, and Conceal's native cipher cannot load, so the framework's file crypto is the JVM stand-in
 * (stubs/com/facebook/crypto/JavaCipherCrypto.kt) with the key chain that the framework's start makes; the
 * start keeps a crypto it finds. The rest of the application's start is ShinhanChinaApplication's. The
 * framework's default server address names a private-range host: every run here points it at this machine,
 * where the update server stand-in listens, as the server list (SelvoLioConfig_Server) does.
 */
public class TestShinhanChinaApplication extends ShinhanChinaApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // The key chain must be stored first, because the crypto is built from FileCrypto's stored
        // key chain. Swapping the two lines would give the crypto whatever key chain was there
        // before.
        FileCrypto.Companion.setKeyChain(new SharedPrefsBackedKeyChain(this, CryptoConfig.KEY_256));
        FileCrypto.Companion.setCrypto(new JavaCipherCrypto(FileCrypto.Companion.getKeyChain(), CryptoConfig.KEY_256));
        HybridConfig.INSTANCE.setServerUrl("http://127.0.0.1:18080");
        // super.onCreate runs last, so the loader mode, crypto and URL are already set when the
        // application's start reads them.
        super.onCreate();
    }
}
