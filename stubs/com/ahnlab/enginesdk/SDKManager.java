/*
 * Stand-in for com.ahnlab.enginesdk.SDKManager (outside code that is not served): starts the device
 * security engine once per process and hands out its engines (2: RootChecker, 3: Updater) and their
 * versions. The stand-in keeps no engine files, so restoring them has nothing to mend: it drops the
 * started manager so that the next initialize builds it afresh. The serial number is the engine's
 * licence, which cannot be had here: initialize refuses every serial (SDKVerify.InvalidDataException) and
 * starts no manager. Only the members the app calls.
 */
package com.ahnlab.enginesdk;

import android.content.Context;

import com.ahnlab.enginesdk.exception.PatchRequiredException;

import java.util.LinkedHashMap;
import java.util.Map;

public class SDKManager {

    private static final int ENGINE_ROOT_CHECKER = 2;
    private static final int ENGINE_UPDATER = 3;
    private static final String VERSION = "0.0.0-stand-in";

    private static SDKManager instance;

    private final Map<Integer, Object> engines = new LinkedHashMap<>();

    private SDKManager() {
    }

    public static synchronized void initialize(Context context, String serialNumber, OptionElement option)
            throws SDKVerify.InvalidDataException, SDKVerify.IntegrityException, PatchRequiredException {
        throw new SDKVerify.InvalidDataException("serial number refused: no engine licence here");
    }

    public static synchronized SDKManager getInstance() {
        return instance;
    }

    public static synchronized int restoreAll(Context context) {
        instance = null;
        return 0;
    }

    public synchronized Object getEngine(int engineType) {
        Object engine = engines.get(engineType);
        if (engine == null) {
            if (engineType == ENGINE_ROOT_CHECKER) {
                engine = new RootChecker();
            } else if (engineType == ENGINE_UPDATER) {
                engine = new Updater();
            } else {
                return null;
            }
            engines.put(engineType, engine);
        }
        return engine;
    }

    public synchronized Map<String, String> getVersionAll() {
        Map<String, String> versions = new LinkedHashMap<>();
        versions.put(SDKManager.class.getSimpleName(), VERSION);
        for (Object engine : engines.values()) {
            versions.put(engine.getClass().getSimpleName(), VERSION);
        }
        return versions;
    }
}
