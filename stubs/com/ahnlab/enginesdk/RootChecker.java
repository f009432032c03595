/*
 * Stand-in for com.ahnlab.enginesdk.RootChecker (outside code that is not served): the device security
 * engine's rooting check (engine number 2 of SDKManager.getEngine). Examining the device is the engine's
 * own device work, which is not here: the stand-in reports every check as finished with nothing detected
 * (result 0, rule id 0), on the caller's thread, through the callback the app hands in.
 */
package com.ahnlab.enginesdk;

import com.ahnlab.enginesdk.rc.RootCheckCallback;
import com.ahnlab.enginesdk.rc.RootCheckElement;
import com.ahnlab.enginesdk.rc.RootCheckInfo;

public class RootChecker {

    RootChecker() {
    }

    public void startCheck(RootCheckElement element, RootCheckCallback callback) {
        callback.onCheck(0, element, new RootCheckInfo(0, 0, null));
    }
}
