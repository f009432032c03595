/*
 * Stand-in for com.ahnlab.enginesdk.exception.PatchRequiredException (outside code that is not served):
 * the engine's report that its files need a patch before use. The stand-in engine has no patches, so it
 * never raises it; the app only catches it.
 */
package com.ahnlab.enginesdk.exception;

public class PatchRequiredException extends Exception {
    public PatchRequiredException(String message) {
        super(message);
    }
}
