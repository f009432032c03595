/*
 * Stand-in for com.ahnlab.enginesdk.Updater (outside code that is not served): the device security
 * engine's update engine (engine number 3 of SDKManager.getEngine). The app only fetches it; the stand-in
 * has nothing to update.
 */
package com.ahnlab.enginesdk;

public class Updater {

    Updater() {
    }
}
