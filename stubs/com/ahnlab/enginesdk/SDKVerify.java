/*
 * Stand-in for com.ahnlab.enginesdk.SDKVerify (outside code that is not served): holds the errors the
 * device security engine's start-up reports (bad start-up data, a tampered engine). Only the types the
 * app catches; the stand-in engine has no files of its own to verify, so it raises no IntegrityException,
 * and SDKManager.initialize raises InvalidDataException for every serial number (the licence).
 */
package com.ahnlab.enginesdk;

public class SDKVerify {

    public static class InvalidDataException extends Exception {
        public InvalidDataException(String message) {
            super(message);
        }
    }

    public static class IntegrityException extends Exception {
        public IntegrityException(String message) {
            super(message);
        }
    }
}
