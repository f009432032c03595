/*
 * Wraps one password-checked envelope decryption as a queued request. The constructor captures
 * every argument, and perform, run later on the queue's worker thread, hands them unchanged to
 * ApiConnection.decryptSM2Envelope. RequestQueue then delivers the returned bytes to the listener.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 验证密码后解密SM2数字信封的请求
 */
class DecryptSM2EnvelopeByPasswordRequest extends Request<byte[]> {

    /**
     * The array is stored without copying, so changes the caller makes before perform runs are
     * what gets sent.
     */
    private final byte[] envelopeWithCert;
    private final String oldPassword;
    private final String newPassword;
    private final String businessMessage;
    private final String serverSignature;

    /**
     * @param envelopeWithCert 数字信封
     * @param oldPassword      当前密码
     * @param newPassword      新密码，为null时不修改
     * @param businessMessage  服务端签名的业务信息，可为null
     * @param serverSignature  businessMessage的服务端签名，可为null
     */
    DecryptSM2EnvelopeByPasswordRequest(byte[] envelopeWithCert, String oldPassword, String newPassword,
                                        String businessMessage, String serverSignature,
                                        Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.envelopeWithCert = envelopeWithCert;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.businessMessage = businessMessage;
        this.serverSignature = serverSignature;
    }

    @Override
    byte[] perform(ApiConnection connection) throws HKEException {
        return connection.decryptSM2Envelope(envelopeWithCert, oldPassword, newPassword, businessMessage, serverSignature);
    }
}
