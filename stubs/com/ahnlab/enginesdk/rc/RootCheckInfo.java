/*
 * Stand-in for com.ahnlab.enginesdk.rc.RootCheckInfo (outside code that is not served): what a rooting
 * check found: the rule that detected it (0: nothing detected), the kind of detection and its description.
 */
package com.ahnlab.enginesdk.rc;

public class RootCheckInfo {

    private final int ruleID;
    private final int detectedType;
    private final String description;

    public RootCheckInfo(int ruleID, int detectedType, String description) {
        this.ruleID = ruleID;
        this.detectedType = detectedType;
        this.description = description;
    }

    public int getRuleID() {
        return ruleID;
    }

    public int getDetectedType() {
        return detectedType;
    }

    public String getDescription() {
        return description;
    }
}
