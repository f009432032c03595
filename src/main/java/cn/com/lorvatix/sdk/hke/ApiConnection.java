package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import java.util.Map;

/**
 * 与HKE服务端的连接，由RequestQueue在工作线程调用
 */
interface ApiConnection {

    /**
     * 用服务端签名的认证信息认证本设备（离线验证服务端签名）
     *
     * @param authenticateInfoJson 服务端随机数请求返回的认证信息
     * @param deviceInfo           本设备信息
     * @return 认证结果
     */
    AuthenticateInfo authenticate(String authenticateInfoJson, String deviceInfo) throws HKEException;

    /**
     * 下载设备证书
     *
     * @param pin 密码，null表示本连接设置过的密码，未设置过则不设密码
     * @return 证书
     */
    CFCACertificate downloadCertificate(String pin) throws HKEException;

    /**
     * 签名数据
     *
     * @param originalData    待签名字串
     * @param pin             当前密码
     * @param businessMessage 服务端签名的业务信息，可为null
     * @param serverSignature businessMessage的服务端签名，可为null
     * @return Base64编码的签名
     */
    String sign(String originalData, String pin, String businessMessage, String serverSignature) throws HKEException;

    /**
     * 请求服务端随机数
     *
     * @param parameters 请求参数（名称到值）
     * @return 带服务端签名的认证信息
     */
    String requestServerRandom(Map<String, String> parameters) throws HKEException;

    /**
     * 用证书的公钥生成SM2数字信封，内容为本设备的证书
     *
     * @param certificate 接收方证书
     * @return 数字信封
     */
    byte[] encryptSM2Envelope(byte[] certificate) throws HKEException;

    /**
     * 用本设备私钥解密SM2数字信封，需验证密码
     *
     * @param envelopeWithCert 数字信封
     * @param oldPassword      当前密码
     * @param newPassword      新密码，为null时不修改
     * @param businessMessage  服务端签名的业务信息，可为null
     * @param serverSignature  businessMessage的服务端签名，可为null
     * @return 解密后的数据
     */
    byte[] decryptSM2Envelope(byte[] envelopeWithCert, String oldPassword, String newPassword,
                              String businessMessage, String serverSignature) throws HKEException;

    /**
     * 设置或修改密码
     *
     * @param oldPassword 当前密码，未设置过密码时忽略
     * @param newPassword 新密码
     */
    void setPassword(String oldPassword, String newPassword) throws HKEException;
}
