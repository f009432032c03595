/*
 * Adapts HKEApi for passwords typed on a secure keyboard. Most methods delegate to the HKEApi
 * singleton, while the server-random call builds its own request and adds it to HKEApi's request
 * queue. The keyboard produces an encrypted input plus an encrypted random number, and pin joins
 * the two into the single password string that HKEApi requests expect. initialize must run before
 * getInstance, and it sets up HKEApi first so this instance can wrap HKEApi.getInstance.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Preconditions;

/**
 * HKE App端密码Api：密码来自安全键盘（SipEditText.getEncryptData的加密输入及加密随机数），
 * 请求交给HKEApi的请求队列
 */
public class HKEWithPasswordApi {

    /**
     * Replaced on every initialize call; getInstance fails while it is still null.
     */
    private static HKEWithPasswordApi instance;

    /**
     * All work goes through this HKEApi, which is captured once when the instance is created.
     */
    private final HKEApi api;

    private HKEWithPasswordApi(HKEApi api) {
        this.api = api;
    }

    /**
     * 初始化，同时初始化HKEApi，参见{@link HKEApi#initialize(Context, String, String, HKEServiceType)}
     *
     * @param context     application context
     * @param hkeDeviceId 设备id
     * @param hkeUrl      服务地址
     * @param serviceType 服务种类
     */
    public static void initialize(Context context, String hkeDeviceId, String hkeUrl, HKEServiceType serviceType) {
        HKEApi.initialize(context, hkeDeviceId, hkeUrl, serviceType);
        // HKEApi.initialize has to come first, because HKEApi.getInstance is called on its result
        // right here; each call builds a fresh wrapper.
        instance = new HKEWithPasswordApi(HKEApi.getInstance());
    }

    /**
     * 获取单例，调用前需先调用initialize
     *
     * @return 返回HKEWithPasswordApi实例
     */
    public static HKEWithPasswordApi getInstance() {
        // Throws IllegalStateException instead of returning null when initialize has not run.
        Preconditions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * 安全键盘的密码在HKEApi请求中的形式：加密输入与加密随机数以逗号相连（十六进制及Base64中都没有逗号）。
     * 服务端用交给键盘的服务端随机数（AuthenticateInfo.getPinServerRandom）解开
     */
    static String pin(String encryptInput, String encryptRandomNum) {
        // For example, encryptInput "A1B2" and encryptRandomNum "Q0Q=" become "A1B2,Q0Q=".
        return encryptInput + "," + encryptRandomNum;
    }

    /**
     * 请求服务端随机数，业务侧服务的地址、客户端标识及密钥随请求交给服务端；不验证密码
     *
     * @param applicationType      应用类型
     * @param businessUrl          业务侧服务地址
     * @param businessClientId     业务侧客户端标识，即业务侧服务标识
     * @param businessClientSecret 业务侧客户端密钥
     * @param deviceId             业务侧的设备标识
     * @param resultCallback       请求回调，返回带服务端签名的认证信息
     */
    public void requestHKEServerRandom(String applicationType, String businessUrl, String businessClientId,
                                       String businessClientSecret, String deviceId, final Callback<String> resultCallback) {
        // The positional arguments set businessServerRandom to null, pin to "0" and newPin to
        // null, pass businessUrl through, and use businessClientId as businessCertCode. They also
        // set keyVersion to null and both business server data values to empty strings.
        ServerRandomRequest request = new ServerRandomRequest(null, "0", null, businessUrl, businessClientId, null,
                "", "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners accept a null callback, so the request still runs when the caller
                // wants no result.
                if (resultCallback != null)
                    resultCallback.onResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(HKEException e) {
                if (resultCallback != null) {
                    resultCallback.onError(e);
                }
            }
        });
        // These names are not ServerRandomRequest constructor parameters, so they are appended
        // after the constructor's entries.
        request.put("applicationType", applicationType);
        request.put("businessClientSecret", businessClientSecret);
        request.put("businessDeviceId", deviceId);
        // Same tag as HKEApi's server-random requests, so cancelRequestHKEServerRandom covers it.
        api.getRequestQueue().add(request).setTag("SR_REQUEST");
    }

    /**
     * 设备认证，参见{@link HKEApi#authenticateWithServerSignature(String, Callback)}
     *
     * @param authenticateInfoJson 认证信息
     * @param resultCallback       请求结果回调
     */
    public void authenticateWithServerSignature(String authenticateInfoJson, Callback<AuthenticateInfo> resultCallback) {
        api.authenticateWithServerSignature(authenticateInfoJson, resultCallback);
    }

    /**
     * 用安全键盘的密码签名服务端签名的业务信息
     *
     * @param serverSignature  businessMessage的服务端签名
     * @param businessMessage  服务端签名的业务信息，即签名的数据
     * @param encryptInput     安全键盘的加密输入
     * @param encryptRandomNum 安全键盘的加密随机数
     * @param resultCallback   请求回调，返回Base64编码的签名
     */
    public void signMessageWithBusinessMessage(String serverSignature, String businessMessage, String encryptInput,
                                               String encryptRandomNum, Callback<String> resultCallback) {
        // businessMessage is passed twice: once as the data to sign and once as the business
        // message that serverSignature covers.
        api.signMessageWithBusinessMessage(businessMessage, pin(encryptInput, encryptRandomNum), businessMessage,
                serverSignature, resultCallback);
    }

    /**
     * 设置密码为安全键盘的输入
     *
     * @param encryptInput     安全键盘的加密输入
     * @param encryptRandomNum 安全键盘的加密随机数
     * @param resultCallback   请求回调
     */
    public void setPassword(String encryptInput, String encryptRandomNum, Callback<Void> resultCallback) {
        // No current password is passed; only the keyboard input is sent, as the new password.
        api.setPassword(null, pin(encryptInput, encryptRandomNum), resultCallback);
    }

    /**
     * 下载设备证书，密码为本次设置的密码，参见{@link HKEApi#downloadCertificate(Callback)}
     *
     * @param resultCallback 回调下载是否成功
     */
    public void downloadCertificate(Callback<CFCACertificate> resultCallback) {
        api.downloadCertificate(resultCallback);
    }
}
