/*
 * Extends the basic server-random request with the business server's encrypted data and its key
 * details. Each value becomes one more named parameter that ServerRandomRequest.perform sends.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 附带业务服务器加密数据的服务端随机数请求
 */
class EncryptedServerRandomRequest extends ServerRandomRequest {

    EncryptedServerRandomRequest(String businessServerRandom, String pin, String newPin,
                                 String businessUrl, String businessCertCode, String businessServerEncryptData,
                                 String keyVersion, String algorithm,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Only the base entries are set first, so these five follow them in the map's insertion
        // order.
        super(businessServerRandom, pin, newPin, listener, errorListener);
        put("businessUrl", businessUrl);
        put("businessCertCode", businessCertCode);
        put("businessServerEncryptData", businessServerEncryptData);
        put("keyVersion", keyVersion);
        put("algorithm", algorithm);
    }
}
