/*
 * Queues a password set or change. perform calls ApiConnection.setPassword with both passwords,
 * and because nothing is returned, delivers null to the Void listener.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 设置或修改密码的请求
 */
class SetPasswordRequest extends Request<Void> {

    private final String oldPassword;
    private final String newPassword;

    SetPasswordRequest(String oldPassword, String newPassword,
                       Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    Void perform(ApiConnection connection) throws HKEException {
        connection.setPassword(oldPassword, newPassword);
        return null;
    }
}
