/*
 * Callback for the three outcomes of a key authentication: passed, cancelled or failed.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.listener;

public interface SAAuthKeyListener {
    void onAuth(String message);
    void onCancel(String message);
    void onFail(String message);
}
