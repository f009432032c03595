/*
 * Stand-in for the HKE SDK's native library (the JNI code that NativeApiConnection and HKEServer's
 * native methods wrap), which cannot be had. It keeps this device's SM2 key and certificate in
 * DataStore, does the SM2 work through BouncyCastle and talks JSON over HTTP to the HKE server's
 * stand-in (stubs/hkeserver/HkeServer.java) at the url given to HKEApi.initialize, or at the debug
 * address for HKEServiceType.DEBUG. Errors are appended to files/hke_mlog.dat (HKEApi.getHKELog).
 * A password set through it is kept for the certificate download that follows without a pin.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DataStore;
import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.DeviceHelper;
import cn.com.lorvatix.sdk.hke.util.FileUtil;
import cn.com.lorvatix.sdk.hke.util.StringUtil;
import cn.com.lorvatix.sdk.hke.util.log.LogConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class NativeApiConnection implements ApiConnection {

    private static final Provider BC = new BouncyCastleProvider();
    private static final String SIGNATURE_ALGORITHM = "SM3withSM2";

    private static volatile String debugIp = "127.0.0.1";
    private static volatile int debugPort = 18081;

    private final Context context;
    private final String deviceId;
    private final String url;
    private final HKEServiceType serviceType;
    private final DataStore dataStore;
    private final DeviceHelper deviceHelper;
    /** the password this connection set last: a download without pin gives it */
    private volatile String password;

    NativeApiConnection(Context context, String deviceId, String url, HKEServiceType serviceType,
                        DataStore dataStore, DeviceHelper deviceHelper) {
        this.context = context;
        this.deviceId = deviceId;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.serviceType = serviceType;
        this.dataStore = dataStore;
        this.deviceHelper = deviceHelper;
    }

    static String getDebugIp() {
        return debugIp;
    }

    static int getDebugPort() {
        return debugPort;
    }

    /**
     * @return 0, or Constants.ERROR_INVALID_PARAMETER for an empty ip or a port outside 1..65535
     */
    static int setDebugAddress(String ip, int port) {
        if (StringUtil.isEmpty(ip) || port < 1 || port > 65535) {
            return Constants.ERROR_INVALID_PARAMETER;
        }
        debugIp = ip;
        debugPort = port;
        return 0;
    }

    @Override
    public AuthenticateInfo authenticate(String authenticateInfoJson, String deviceInfo) throws HKEException {
        int pinState;
        String serverRandom;
        try {
            JsonObject info = JsonParser.parseString(authenticateInfoJson).getAsJsonObject();
            String signed = info.get("data").getAsString();
            if (!verifyServerSignature(signed, info.get("signature").getAsString())) {
                throw fail(Constants.ERROR_SIGNATURE_INVALID, "authenticate: server signature invalid", 0);
            }
            JsonObject data = JsonParser.parseString(signed).getAsJsonObject();
            if (!deviceId.equals(data.get("deviceId").getAsString())
                    || !deviceInfo.equals(data.get("deviceInfo").getAsString())) {
                throw fail(Constants.ERROR_DEVICE_MISMATCH, "authenticate: other device", 0);
            }
            pinState = data.get("pinState").getAsInt();
            serverRandom = data.get("serverRandom").getAsString();
        } catch (RuntimeException e) {
            throw fail(Constants.ERROR_INVALID_PARAMETER, "authenticate: " + e, 0);
        }
        List<CFCACertificate> certificates = new ArrayList<>();
        byte[] certificate = dataStore.get(deviceKey("certificate"));
        if (certificate != null) {
            certificates.add(parseCertificate(certificate));
        }
        return new AuthenticateInfo(pinState, serverRandom, certificates);
    }

    @Override
    public CFCACertificate downloadCertificate(String pin) throws HKEException {
        KeyPair keyPair;
        String csr;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            keyPair = generator.generateKeyPair();
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, deviceId).build();
            csr = encode(new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider(BC).build(keyPair.getPrivate()))
                    .getEncoded());
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw fail(Constants.ERROR_INTERNAL, "certificate request: " + e, 0);
        }
        JsonObject request = new JsonObject();
        request.addProperty("pin", pin != null ? pin : password);
        request.addProperty("csr", csr);
        JsonObject response = post("certificate", request);
        byte[] certificate = decode(response, "certificate");
        CFCACertificate result = parseCertificate(certificate);
        dataStore.put(deviceKey("privateKey"), keyPair.getPrivate().getEncoded());
        dataStore.put(deviceKey("certificate"), certificate);
        return result;
    }

    @Override
    public String sign(String originalData, String pin, String businessMessage, String serverSignature) throws HKEException {
        byte[] data = originalData.getBytes(StandardCharsets.UTF_8);
        String signature;
        try {
            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM, BC);
            signer.initSign(privateKey());
            signer.update(data);
            signature = encode(signer.sign());
        } catch (GeneralSecurityException e) {
            throw fail(Constants.ERROR_INTERNAL, "sign: " + e, 0);
        }
        JsonObject request = new JsonObject();
        request.addProperty("pin", pin);
        request.addProperty("data", encode(data));
        request.addProperty("signature", signature);
        request.addProperty("businessMessage", businessMessage);
        request.addProperty("serverSignature", serverSignature);
        post("sign", request);
        return signature;
    }

    @Override
    public String requestServerRandom(Map<String, String> parameters) throws HKEException {
        JsonObject request = new JsonObject();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            request.addProperty(parameter.getKey(), parameter.getValue());
        }
        request.addProperty("deviceInfo", deviceHelper.getDeviceInfo());
        return post("serverRandom", request).get("result").getAsString();
    }

    @Override
    public byte[] encryptSM2Envelope(byte[] certificate) throws HKEException {
        byte[] own = dataStore.get(deviceKey("certificate"));
        if (own == null) {
            throw fail(Constants.ERROR_CERTIFICATE_NOT_FOUND, "envelope: no certificate", 0);
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(
                    new X509CertificateHolder(certificate).getSubjectPublicKeyInfo()), new SecureRandom()));
            return engine.processBlock(own, 0, own.length);
        } catch (IOException | InvalidCipherTextException | RuntimeException e) {
            throw fail(Constants.ERROR_INVALID_PARAMETER, "envelope: " + e, 0);
        }
    }

    @Override
    public byte[] decryptSM2Envelope(byte[] envelopeWithCert, String oldPassword, String newPassword,
                                     String businessMessage, String serverSignature) throws HKEException {
        byte[] key = dataStore.get(deviceKey("privateKey"));
        if (key == null) {
            throw fail(Constants.ERROR_CERTIFICATE_NOT_FOUND, "envelope: no key", 0);
        }
        JsonObject request = new JsonObject();
        request.addProperty("pin", oldPassword);
        request.addProperty("newPin", newPassword);
        request.addProperty("businessMessage", businessMessage);
        request.addProperty("serverSignature", serverSignature);
        post("password", request);
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, PrivateKeyFactory.createKey(key));
            return engine.processBlock(envelopeWithCert, 0, envelopeWithCert.length);
        } catch (IOException | InvalidCipherTextException | RuntimeException e) {
            throw fail(Constants.ERROR_ENVELOPE, "envelope: " + e, 0);
        }
    }

    @Override
    public void setPassword(String oldPassword, String newPassword) throws HKEException {
        JsonObject request = new JsonObject();
        request.addProperty("pin", oldPassword);
        request.addProperty("newPin", newPassword);
        post("password", request);
        password = newPassword;
    }

    private String deviceKey(String name) {
        return deviceId + "/" + name;
    }

    private PrivateKey privateKey() throws HKEException, GeneralSecurityException {
        byte[] key = dataStore.get(deviceKey("privateKey"));
        if (key == null) {
            throw fail(Constants.ERROR_CERTIFICATE_NOT_FOUND, "sign: no key", 0);
        }
        return KeyFactory.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    private boolean verifyServerSignature(String data, String signature) {
        byte[] certificate = dataStore.get(url + "/serverCertificate");
        if (certificate == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(
                    new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getEncoded()));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM, BC);
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private CFCACertificate parseCertificate(byte[] certificate) throws HKEException {
        try {
            return new CFCACertificate(certificate);
        } catch (IOException | RuntimeException e) {
            throw fail(Constants.ERROR_SERVER_RESPONSE, "certificate: " + e, 0);
        }
    }

    /**
     * Posts the request as JSON to the server's action; a nonzero "code" in the answer is thrown.
     * Every answer may carry the server's certificate, which is kept to check its signatures.
     */
    private JsonObject post(String action, JsonObject request) throws HKEException {
        request.addProperty("deviceId", deviceId);
        log(Log.INFO, action);
        String address = serviceType == HKEServiceType.DEBUG ? "http://" + debugIp + ":" + debugPort : url;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + action).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getInputStream();
            body = new String(FileUtil.readBytes(in), StandardCharsets.UTF_8);
            in.close();
            connection.disconnect();
        } catch (IOException e) {
            throw fail(Constants.ERROR_NETWORK, action + ": " + e, 0);
        }
        JsonObject response;
        int code;
        try {
            response = JsonParser.parseString(body).getAsJsonObject();
            code = response.get("code").getAsInt();
        } catch (RuntimeException e) {
            throw fail(Constants.ERROR_SERVER_RESPONSE, action + ": " + e, 0);
        }
        if (code != 0) {
            int left = response.has("leftRetryTime") ? response.get("leftRetryTime").getAsInt() : 0;
            throw fail(code, action + ": refused", left);
        }
        if (response.has("serverCertificate")) {
            dataStore.put(url + "/serverCertificate", decode(response, "serverCertificate"));
        }
        return response;
    }

    private byte[] decode(JsonObject response, String name) throws HKEException {
        try {
            return Base64.decode(response.get(name).getAsString(), Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw fail(Constants.ERROR_SERVER_RESPONSE, name + ": " + e, 0);
        }
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The exception for an error code (its message from Constants), logged to hke_mlog.dat.
     */
    private HKEException fail(int code, String detail, int leftRetryTime) {
        String message = Constants.getErrorMessage(code);
        log(Log.ERROR, String.format(Locale.ROOT, "0x%08x %s (%s)", code, message, detail));
        if (code == Constants.ERROR_PASSWORD_INVALID) {
            HKEPasswordInvalidException e = new HKEPasswordInvalidException(message);
            e.setLeftPasswordRetryTime(leftRetryTime);
            return e;
        }
        if (code == Constants.ERROR_CERTIFICATE_EXPIRED) {
            return new HKECertificateExpiredException(message);
        }
        return new HKEException(code, message);
    }

    private void log(int level, String message) {
        if (!LogConfig.isLoggable(level)) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date())
                + " " + message + "\n";
        try {
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "hke_mlog.dat"), true);
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException ignored) {
            // logging never fails a request
        }
    }
}
