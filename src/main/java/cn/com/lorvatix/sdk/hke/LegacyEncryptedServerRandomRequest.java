/*
 * Server-random request in the older parameter layout that carries business server data. It adds
 * nothing of its own and sends exactly what LegacyServerRandomRequest puts in the parameter map.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 旧版附带业务服务器加密数据的服务端随机数请求
 */
class LegacyEncryptedServerRandomRequest extends LegacyServerRandomRequest {

    LegacyEncryptedServerRandomRequest(String businessServerRandom, String pin, String newPin,
                                       String keyVersion, String algorithm,
                                       String businessServerDecryptData, String businessServerExtraData,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(businessServerRandom, pin, newPin, keyVersion, algorithm,
                businessServerDecryptData, businessServerExtraData, listener, errorListener);
    }
}
