/*
 * Serves as the app-facing entry point: a static initialize builds one shared HKEApi whose
 * constructor wires a DeviceHelper, a DataStore, a NativeApiConnection and a RequestQueue over
 * that connection, then starts the queue. Each public operation wraps its arguments in a request
 * object, adapts the queue's Response listeners to the caller's Callback, adds the request to the
 * queue and tags it with a fixed string. The cancel methods pass those same strings to
 * requestQueue.cancel, so a tag must be changed in both places at once. getInstance must follow
 * initialize, and calling initialize again stops the old queue before the instance is replaced.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DataStore;
import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.DeviceHelper;
import cn.com.lorvatix.sdk.hke.util.FileUtil;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.StringUtil;
import cn.com.lorvatix.sdk.hke.util.log.LogConfig;

import java.io.File;
import java.io.IOException;

/**
 * HKE App端Api，对外接口类，初始化对应的服务、管理请求队列等
 */
public class HKEApi {

    private static final Class<?> CLASS_TAG = HKEApi.class;

    /**
     * Static so the language can be set before or without initialize; the value goes to Constants
     * unchecked.
     */
    public static void setLanguage(int language) {
        Constants.setLanguage(language);
    }

    /**
     * Assigned only by initialize and null until its first call, which is what getInstance checks.
     */
    private static HKEApi instance;
    private static final Object instanceLock = new Object();

    private final DataStore dataStore;
    private final DeviceHelper deviceHelper;
    /**
     * Every operation runs through this queue; initialize starts it, and a later initialize stops
     * it when this instance is replaced.
     */
    private final RequestQueue requestQueue;
    private final ApiConnection connection;
    /**
     * Reads and sets the debug server address; setDebugServerAddress reaches the setter only when
     * serviceType is DEBUG, while the getters are reached for any type.
     */
    private final HKEServer server;
    private final HKEServiceType serviceType;

    /**
     *
     * @param context application context
     * @param hkeDeviceId 参见{@link #initialize(Context, String, String)}
     * @param hkeUrl 参见{@link #initialize(Context, String, String)}
     * @param serviceType 参见{@link #initialize(Context, String, String, HKEServiceType)}
     */
    private HKEApi(Context context, String hkeDeviceId,
                   String hkeUrl, HKEServiceType serviceType) {
        // DeviceHelper is built first because DataStore and the connection both take it, and the
        // connection also takes the DataStore, so this order of construction must hold.
        deviceHelper = new DeviceHelper(context);
        dataStore = new DataStore(context, deviceHelper);
        NativeApiConnection con = new NativeApiConnection(context, hkeDeviceId, hkeUrl, serviceType, dataStore, deviceHelper);
        // The queue sends its requests over this same connection object, which is also kept in
        // connection for package callers.
        requestQueue = new RequestQueue(con);
        connection = con;
        server = new HKEServer();
        this.serviceType = serviceType;
    }

    /**
     * 获取日志
     *
     * @param context Context
     * @return 日志字符串
     */
    public static String getHKELog(Context context) throws IOException {
        // Reads the whole hke_mlog.dat file under the app's files directory; an IOException from
        // reading reaches the caller, and the bytes are decoded with the platform default charset.
        String fileName = context.getFilesDir() + File.separator + "hke_mlog.dat";
        File file = new File(fileName);
        return new String(FileUtil.readBytes(file));
    }

    /**
     * 获取HKEApi单例，调用前需先调用initialize
     *
     * @return 返回HKEApi实例
     */
    public static HKEApi getInstance() {
        // Fails the state check while instance is still null, that is, before the first
        // initialize.
        Preconditions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * 获取SDK版本号
     *
     * @return 返回SDK版本号
     */
    public static String getVersion() {
        return "5.8.1.1";
    }

    /**
     * 初始化，使用商用服务类型
     *
     * @param context     application context
     * @param hkeDeviceId 设备id
     * @param hkeUrl      服务地址
     */
    @Deprecated
    public static void initialize(Context context, String hkeDeviceId, String hkeUrl) {
        // Delegates with HKEServiceType.PRODUCT, so an instance made through this form never
        // passes the DEBUG check in setDebugServerAddress.
        initialize(context, hkeDeviceId, hkeUrl, HKEServiceType.PRODUCT);
    }

    /**
     * 初始化该单例，已有实例时先停止其请求队列<br>
     * 调用时机：Application或新Activity初始化时调用，下级的Activity应该调用getInstance获取SDK实例
     *
     * @param context     application context
     * @param hkeDeviceId 设备id
     * @param hkeUrl      服务地址
     * @param serviceType 服务种类
     */
    public static void initialize(Context context, String hkeDeviceId, String hkeUrl, HKEServiceType serviceType) {
        // The log level is forced to ERROR on each call before any argument check, so even a call
        // that fails the checks below changes it.
        LogConfig.setLevel(Log.ERROR);
        // Only context and serviceType are checked; the device id and URL go through
        // StringUtil.normalize below with no null check here.
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(serviceType, "hkeServiceType must not be null");
        // The previous queue is stopped so the old instance stops running its queue; its pending
        // requests are not moved to the new instance, whose queue starts empty.
        if (instance != null) {
            instance.requestQueue.stop();
        }
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held by the long-lived singleton.
        context = context.getApplicationContext();
        instance = new HKEApi(context,
                StringUtil.normalize(hkeDeviceId),
                StringUtil.normalize(hkeUrl),
                serviceType);
        // The queue starts only after instance is assigned, so getInstance already returns the new
        // object by the time requests begin to run.
        instance.requestQueue.start();
    }

    /**
     * Package-level accessors like this one give code in the same package the collaborators built
     * in the constructor.
     */
    DataStore getDataStore() {
        return dataStore;
    }

    /**
     * 设备认证
     *
     * @param authenticateInfoJson 认证信息
     * @param resultCallback       请求结果回调（AuthenticateInfo实例）
     */
    public void authenticateWithServerSignature(String authenticateInfoJson, final Callback<AuthenticateInfo> resultCallback) {
        // Builds an offline authentication request from the JSON and the current device info and
        // queues it under DEVICE_AUTHENTICATE, the tag cancelAuthenticate uses.
        RequestQueue queue = getRequestQueue();
        OfflineAuthenticateRequest request = new OfflineAuthenticateRequest(authenticateInfoJson, getDeviceHelper().getDeviceInfo(),
                new Response.Listener<AuthenticateInfo>() {
                    @Override
                    public void onResponse(AuthenticateInfo response) {
                        // Each listener checks resultCallback for null, so a caller may pass null
                        // and simply receive no result or error.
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
        // add returns the queued request, so setTag chains directly on it.
        queue.add(request).setTag("DEVICE_AUTHENTICATE");
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    DeviceHelper getDeviceHelper() {
        return deviceHelper;
    }

    /**
     * 取消所有正在处理和待处理的的请求
     */
    public void cancelAll() {
        // Reaches every tag, including SET_PASSWORD, which has no tag-specific cancel method in
        // this class.
        requestQueue.cancelAll();
    }

    /**
     * 取消 {@link #authenticateWithServerSignature(String, Callback)} 请求
     */
    public void cancelAuthenticate() {
        requestQueue.cancel("DEVICE_AUTHENTICATE");
    }

    /**
     * 取消 {@link #decryptSM2Envelope(byte[], String, String, Callback)} 请求
     */
    public void cancelDecryptSM2Envelope() {
        // Matches the tag decryptSM2Envelope sets on its request.
        requestQueue.cancel("DecryptSM2EnvelopeByPasswordRequest");
    }

    /**
     * 取消 {@link #downloadCertificate(Callback)} 请求
     */
    public void cancelDownloadCertificate() {
        // Both downloadCertificate overloads use this tag, so either form is cancelled.
        requestQueue.cancel("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 取消 {@link #encryptSM2Envelope(byte[], Callback)} 请求
     */
    public void cancelEncryptSM2Envelope() {
        // Uses decryptEnvelope because encryptSM2Envelope queues its request under that string;
        // the two must stay equal.
        requestQueue.cancel("decryptEnvelope");
    }

    /**
     * 取消 requestHKEServerRandom 及 requestHKEServerRandomWithEncryptedData 请求
     */
    public void cancelRequestHKEServerRandom() {
        // All four server-random variants share SR_REQUEST, so this cancels whichever of them are
        // queued.
        requestQueue.cancel("SR_REQUEST");
    }

    /**
     * 取消 {@link #signMessageWithBusinessMessage(String, String, Callback)} 请求
     */
    public void cancelSign() {
        // Both signMessageWithBusinessMessage overloads use SIGN, so this cancels either form.
        requestQueue.cancel("SIGN");
    }

    ApiConnection getConnection() {
        return connection;
    }

    /**
     * 解密SM2数字信封
     *
     * @param envelopeWithCert 数字信封
     * @param oldPassword      当前密码
     * @param newPassword      新密码
     * @param resultCallback   请求回调，返回解密后的数据
     */
    public void decryptSM2Envelope(byte[] envelopeWithCert, String oldPassword,
                                   String newPassword, final Callback<byte[]> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // Two constructor arguments are left null here; the old and new passwords are forwarded as
        // given and the listener receives the decrypted bytes.
        DecryptSM2EnvelopeByPasswordRequest request = new DecryptSM2EnvelopeByPasswordRequest(envelopeWithCert, oldPassword, newPassword,
                null, null, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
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
        queue.add(request).setTag("DecryptSM2EnvelopeByPasswordRequest");
    }

    /**
     * 下载设备证书
     *
     * @param resultCallback 回调下载是否成功
     */
    public void downloadCertificate(final Callback<CFCACertificate> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // Uses the constructor without a pin; the overload below differs only in passing one, and
        // both are queued under DOWNLOAD_CERTIFICATE.
        DownloadCertificateRequest downloadDeviceCertificateRequest = new DownloadCertificateRequest(new Response.Listener<CFCACertificate>() {
            @Override
            public void onResponse(CFCACertificate response) {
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
        queue.add(downloadDeviceCertificateRequest).setTag("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 下载设备证书
     *
     * @param pin            密码
     * @param resultCallback 回调下载是否成功
     */
    public void downloadCertificate(String pin, final Callback<CFCACertificate> resultCallback) {
        RequestQueue queue = getRequestQueue();
        DownloadCertificateRequest downloadDeviceCertificateRequest = new DownloadCertificateRequest(pin, new Response.Listener<CFCACertificate>() {
            @Override
            public void onResponse(CFCACertificate response) {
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
        queue.add(downloadDeviceCertificateRequest).setTag("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 生成SM2数字信封
     *
     * @param certificate    证书
     * @param resultCallback 请求回调，返回数字信封
     */
    public void encryptSM2Envelope(byte[] certificate, final Callback<byte[]> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // Queued under decryptEnvelope, the string cancelEncryptSM2Envelope cancels, and the
        // listener receives the envelope bytes.
        EncryptSM2EnvelopeRequest request = new EncryptSM2EnvelopeRequest(certificate, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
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
        queue.add(request).setTag("decryptEnvelope");
    }

    /**
     * 获取debug服务器的ip地址
     *
     * @return 测试环境 ip<br>
     */
    public String getDebugServerIp() {
        // Read through HKEServer whatever the service type; only setting the address is limited to
        // DEBUG.
        return server.getIp();
    }

    /**
     * 获取debug服务器的端口
     *
     * @return 测试环境 port<br>
     */
    public int getDebugServerPort() {
        return server.getPort();
    }

    /**
     * 判断安全芯片是否可用
     *
     * @return 安全芯片是否可用
     */
    public boolean isSupportSE() {
        // Answered by the DeviceHelper built from the application context at initialize.
        return deviceHelper.isSupportSE();
    }

    /**
     * 请求服务端随机数
     *
     * @param businessServerRandom 业务侧服务器的随机数
     * @param pin                  当前密码，传null时按"0"处理
     * @param newPin               新密码
     * @param keyVersion           密钥版本
     * @param algorithm            算法
     * @param resultCallback       请求回调
     */
    @Deprecated
    public void requestHKEServerRandom(String businessServerRandom, String pin, String newPin,
                                       String keyVersion, String algorithm, final Callback<String> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // A null pin becomes the string "0" (null gives "0", while "" stays ""), and the two empty
        // strings sit at the positions where the encrypted-data variant passes its business data.
        LegacyServerRandomRequest request = new LegacyServerRandomRequest(businessServerRandom, pin == null ? "0" : pin,
                newPin, keyVersion, algorithm, "", "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数
     *
     * @param businessServerRandom 业务侧服务器的随机数
     * @param pin                  当前密码，传null时按"0"处理
     * @param newPin               新密码
     * @param businessUrl          业务侧服务地址
     * @param businessCertCode     业务侧服务标识
     * @param keyVersion           密钥版本
     * @param resultCallback       请求回调
     */
    public void requestHKEServerRandom(String businessServerRandom, String pin, String newPin,
                                       String businessUrl, String businessCertCode, String keyVersion, final Callback<String> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // Same null-pin rule; this form adds the business URL and certificate code and has no
        // algorithm argument.
        ServerRandomRequest request = new ServerRandomRequest(businessServerRandom, pin == null ? "0" : pin,
                newPin, businessUrl, businessCertCode, keyVersion, "", "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数，附带业务服务器的加密数据
     *
     * @param businessServerRandom      业务侧服务器的随机数
     * @param pin                       当前密码，传null时按"0"处理
     * @param newPin                    新密码
     * @param keyVersion                密钥版本
     * @param algorithm                 算法
     * @param businessServerDecryptData 业务服务器的加密数据
     * @param businessServerExtraData   业务服务器的附加数据
     * @param resultCallback            请求回调
     */
    @Deprecated
    public void requestHKEServerRandomWithEncryptedData(String businessServerRandom, String pin, String newPin,
                                                        String keyVersion, String algorithm, String businessServerDecryptData,
                                                        String businessServerExtraData, final Callback<String> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // Passes the caller's decrypt and extra data where the plain legacy request gets empty
        // strings; a null pin again becomes "0".
        LegacyEncryptedServerRandomRequest request = new LegacyEncryptedServerRandomRequest(businessServerRandom, pin == null ? "0" : pin,
                newPin, keyVersion, algorithm, businessServerDecryptData, businessServerExtraData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数，附带业务服务器的加密数据
     *
     * @param businessServerRandom      业务侧服务器的随机数
     * @param pin                       当前密码，传null时按"0"处理
     * @param newPin                    新密码
     * @param businessUrl               业务侧服务地址
     * @param businessCertCode          业务侧服务标识
     * @param keyVersion                密钥版本
     * @param algorithm                 算法
     * @param businessServerEncryptData 业务服务器的加密数据
     * @param resultCallback            请求回调
     */
    public void requestHKEServerRandomWithEncryptedData(String businessServerRandom, String pin, String newPin,
                                                        String businessUrl, String businessCertCode, String keyVersion,
                                                        String algorithm, String businessServerEncryptData, final Callback<String> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // The constructor order differs from the method's: businessServerEncryptData comes before
        // keyVersion and algorithm here, so reordering parameters needs care.
        EncryptedServerRandomRequest request = new EncryptedServerRandomRequest(businessServerRandom, pin == null ? "0" : pin,
                newPin, businessUrl, businessCertCode, businessServerEncryptData, keyVersion, algorithm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 设置debug服务器地址，仅在DEBUG服务类型下生效
     *
     * @param ip   服务 ip
     * @param port 服务 port
     * @throws HKEException 设置参数不合法
     */
    public void setDebugServerAddress(String ip, int port) throws HKEException {
        // Outside DEBUG the call returns without touching the server and without an exception, so
        // the caller gets no sign that nothing changed.
        if (serviceType != HKEServiceType.DEBUG) {
            return;
        }
        // A nonzero result from the setter becomes an HKEException carrying that code and the
        // message Constants gives for it.
        server.setAddress(ip, port);
    }

    /**
     * 签名数据
     *
     * @param originalData   待签名字串
     * @param pin            当前密码
     * @param resultCallback 请求回调
     */
    public void signMessageWithBusinessMessage(String originalData, String pin, final Callback<String> resultCallback) {
        RequestQueue queue = getRequestQueue();
        // The two nulls stand for businessMessage and serverSignature, making this the form
        // without a server-signed business message.
        SignRequest request = new SignRequest(originalData,
                pin, null, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
        queue.add(request).setTag("SIGN");
    }
    /**
     * 签名数据，附带服务端签名的业务信息（服务端验证该签名后才认可本次签名）
     *
     * @param originalData    待签名字串
     * @param pin             当前密码
     * @param businessMessage 服务端签名的业务信息，即requestHKEServerRandom所返回认证信息的data
     * @param serverSignature businessMessage的服务端签名，即该认证信息的signature
     * @param resultCallback  请求回调，返回Base64编码的签名
     */
    public void signMessageWithBusinessMessage(String originalData, String pin, String businessMessage,
                                               String serverSignature, final Callback<String> resultCallback) {
        // Passes the server-signed message and its signature on to the request unchanged; it is
        // queued under the same SIGN tag as the short overload.
        SignRequest request = new SignRequest(originalData, pin, businessMessage, serverSignature,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
        getRequestQueue().add(request).setTag("SIGN");
    }

    /**
     * 设置或修改密码
     *
     * @param oldPassword    当前密码，未设置过密码时忽略
     * @param newPassword    新密码
     * @param resultCallback 请求回调
     */
    public void setPassword(String oldPassword, String newPassword, final Callback<Void> resultCallback) {
        // The old password is forwarded even when none was set, and since the listener type is
        // Void the callback always receives null on success.
        SetPasswordRequest request = new SetPasswordRequest(oldPassword, newPassword, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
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
        // No tag-specific cancel exists for SET_PASSWORD in this class, so only cancelAll reaches
        // it.
        getRequestQueue().add(request).setTag("SET_PASSWORD");
    }
}
