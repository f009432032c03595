/*
 * Stand-in for com.ahnlab.enginesdk.RootChecker (outside code that is not served): the device security
 * engine's rooting check (engine number 2 of SDKManager.getEngine). It looks for real signs of a rooted
 * device: a build signed with test keys (Build.TAGS holds "test-keys", rule 1) and an su binary in the
 * usual system folders (rule 2). It answers on the caller's thread, through the callback the app hands
 * in: result 0 and rule id 0 when nothing is found, else the rule id, detected type 1 (rooted) and a
 * description of what was found.
 */
package com.ahnlab.enginesdk;

import android.os.Build;

import com.ahnlab.enginesdk.rc.RootCheckCallback;
import com.ahnlab.enginesdk.rc.RootCheckElement;
import com.ahnlab.enginesdk.rc.RootCheckInfo;

import java.io.File;

public class RootChecker {

    private static final int RULE_TEST_KEYS = 1;
    private static final int RULE_SU_BINARY = 2;
    private static final int DETECTED_ROOTED = 1;
    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/",
            "/system/bin/failsafe/", "/system/sd/xbin/", "/data/local/", "/data/local/bin/", "/data/local/xbin/"
    };

    RootChecker() {
    }

    public void startCheck(RootCheckElement element, RootCheckCallback callback) {
        RootCheckInfo info = new RootCheckInfo(0, 0, null);
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            info = new RootCheckInfo(RULE_TEST_KEYS, DETECTED_ROOTED, "build signed with test keys: " + Build.TAGS);
        } else {
            for (String folder : SU_FOLDERS) {
                if (new File(folder + "su").exists()) {
                    info = new RootCheckInfo(RULE_SU_BINARY, DETECTED_ROOTED, "su binary: " + folder + "su");
                    break;
                }
            }
        }
        callback.onCheck(0, element, info);
    }
}
