/*
 * Callback for an operation's outcome, reporting the SAOperationType involved plus a message for
 * success, failure or cancellation.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.listener;

import com.selrilia.security.simpleauth.simpleauth_connector.operation.SAOperationType;

public interface SAResultListener {
    void onSuccess(SAOperationType type, String message);
    void onFail(SAOperationType type, String message);
    void onCancel(SAOperationType type,String message);
}
