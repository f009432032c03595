/*
 * Collects named string parameters in insertion order and sends the whole map through
 * ApiConnection.requestServerRandom. Subclasses and callers add entries with put before the
 * request is queued.
 */
package cn.com.lorvatix.sdk.hke;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 服务端随机数请求；其他随机数请求只是参数不同
 */
class ServerRandomRequest extends Request<String> {

    /**
     * LinkedHashMap keeps entries in put order and accepts null values, so absent arguments stay
     * in the map as keys with null.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    ServerRandomRequest(String businessServerRandom, String pin, String newPin,
                        String businessUrl, String businessCertCode, String keyVersion,
                        String businessServerDecryptData, String businessServerExtraData,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(businessServerRandom, pin, newPin, listener, errorListener);
        put("businessUrl", businessUrl);
        put("businessCertCode", businessCertCode);
        put("keyVersion", keyVersion);
        put("businessServerDecryptData", businessServerDecryptData);
        put("businessServerExtraData", businessServerExtraData);
    }

    /**
     * Every request starts with these three entries, whichever constructor or subclass builds it.
     */
    ServerRandomRequest(String businessServerRandom, String pin, String newPin,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        put("businessServerRandom", businessServerRandom);
        put("pin", pin);
        put("newPin", newPin);
    }

    /**
     * Final so subclasses cannot change how entries are stored while their constructors call it.
     * Putting an existing name replaces its value but keeps its original position.
     */
    final void put(String name, String value) {
        parameters.put(name, value);
    }

    @Override
    String perform(ApiConnection connection) throws HKEException {
        return connection.requestServerRandom(parameters);
    }
}
