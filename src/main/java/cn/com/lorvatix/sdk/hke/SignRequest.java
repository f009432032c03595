/*
 * Queues a signature: perform passes the data, the pin, and the optional server-signed business
 * message with its signature to ApiConnection.sign, then delivers the returned Base64 signature.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 签名请求
 */
class SignRequest extends Request<String> {

    private final String originalData;
    private final String pin;
    private final String businessMessage;
    private final String serverSignature;

    /**
     * @param originalData    待签名字串
     * @param pin             当前密码
     * @param businessMessage 服务端签名的业务信息，可为null
     * @param serverSignature businessMessage的服务端签名，可为null
     */
    SignRequest(String originalData, String pin, String businessMessage, String serverSignature,
                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.originalData = originalData;
        this.pin = pin;
        this.businessMessage = businessMessage;
        this.serverSignature = serverSignature;
    }

    @Override
    String perform(ApiConnection connection) throws HKEException {
        // Both optional values are forwarded as they are, null included.
        return connection.sign(originalData, pin, businessMessage, serverSignature);
    }
}
