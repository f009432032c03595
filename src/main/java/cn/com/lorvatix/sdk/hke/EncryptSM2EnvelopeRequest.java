/*
 * Queues creation of an SM2 envelope for a recipient certificate; perform passes the certificate
 * to ApiConnection.encryptSM2Envelope and returns its bytes.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 生成SM2数字信封请求
 */
class EncryptSM2EnvelopeRequest extends Request<byte[]> {

    private final byte[] certificate;

    EncryptSM2EnvelopeRequest(byte[] certificate, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.certificate = certificate;
    }

    @Override
    byte[] perform(ApiConnection connection) throws HKEException {
        return connection.encryptSM2Envelope(certificate);
    }
}
