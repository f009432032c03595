/*
 * Stand-in for com.ahnlab.enginesdk.rc.RootCheckCallback (outside code that is not served): how the
 * rooting check answers: onCheck with the result code (negative: the check failed), the element it was
 * started with and what it found; onStop when a check is stopped.
 */
package com.ahnlab.enginesdk.rc;

public interface RootCheckCallback {

    void onCheck(int result, RootCheckElement element, RootCheckInfo info);

    void onStop();
}
