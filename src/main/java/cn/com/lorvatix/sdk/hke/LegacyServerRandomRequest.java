/*
 * Builds a server-random request in the older layout. The base constructor sets the random and pin
 * entries, then four key and business-data entries are appended; there is no business URL or
 * certificate code.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 旧版服务端随机数请求（无业务服务地址及标识）
 */
class LegacyServerRandomRequest extends ServerRandomRequest {

    LegacyServerRandomRequest(String businessServerRandom, String pin, String newPin,
                              String keyVersion, String algorithm,
                              String businessServerDecryptData, String businessServerExtraData,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(businessServerRandom, pin, newPin, listener, errorListener);
        put("keyVersion", keyVersion);
        put("algorithm", algorithm);
        put("businessServerDecryptData", businessServerDecryptData);
        put("businessServerExtraData", businessServerExtraData);
    }
}
