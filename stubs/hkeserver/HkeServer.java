/*
 * Stand-in for the HKE certificate server, which cannot be had. A plain Java HTTP server on
 * 127.0.0.1 (default port 18081) that answers NativeApiConnection's JSON requests:
 *   serverRandom  issues a random bound to the device, signed (SM3withSM2) by the server's key;
 *                 checks / sets the device password on the way (pin "0" = none given)
 *   certificate   checks the PKCS#10 request's signature and issues an SM2 X.509 certificate
 *                 signed by the server's CA; the first pin given becomes the device password
 *   sign          checks the password, the certificate's expiry, an optional server-signed
 *                 business message (its random is used once) and the device's signature
 *   password      checks the password, then sets the new one if given
 * A pin is plain, or a keypad's (SipEditText.getEncryptData's encryptInput and encryptRandomNum, hex
 * or base64, joined by a comma): the server opens it with the server random it issued to the device and
 * the keypad was given, and checks the plain pin.
 * A wrong password counts down six tries, then the device is locked. Every answer is
 * {"code":0,...} or {"code":<error code of the SDK's Constants>,"leftRetryTime":n}.
 * Start: main (port as the first argument), or start / stop from tests; advanceClock moves the
 * server's clock, e.g. past a certificate's end.
 */
package hkeserver;

import cn.com.lorvatix.sdk.hke.util.Constants;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HkeServer {

    public static final int DEFAULT_PORT = 18081;
    static final int PASSWORD_TRIES = 6;
    static final long CERTIFICATE_DAYS = 365;
    private static final String SIGNATURE_ALGORITHM = "SM3withSM2";
    private static final Provider BC = new BouncyCastleProvider();

    private static HttpServer server;
    private static HkeServer state;
    private static long clockOffset;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509CertificateHolder caCertificate;
    private final Map<String, Device> devices = new HashMap<>();
    /** issued server random -> device id, removed when a signed business message uses it */
    private final Map<String, String> randoms = new HashMap<>();

    private static final class Device {
        final String id;
        byte[] passwordHash;
        int triesLeft = PASSWORD_TRIES;
        X509CertificateHolder certificate;
        /** every server random issued to the device: a keypad's pin is sealed for one of them */
        final List<String> serverRandoms = new ArrayList<>();

        Device(String id) {
            this.id = id;
        }
    }

    private static final class Refusal extends Exception {
        final int code;
        final int leftRetryTime;

        Refusal(int code, int leftRetryTime) {
            super(Constants.getErrorMessage(code));
            this.code = code;
            this.leftRetryTime = leftRetryTime;
        }

        Refusal(int code) {
            this(code, 0);
        }
    }

    private HkeServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        caKeys = generator.generateKeyPair();
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN")
                .addRDN(BCStyle.O, "HKE stand-in").addRDN(BCStyle.CN, "HKE stand-in CA").build();
        long now = now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 60_000L), new Date(now + 3650L * 86_400_000L), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature));
        caCertificate = builder.build(signer());
    }

    /**
     * Starts the server on 127.0.0.1 with a new CA and no devices.
     *
     * @param port the port, 0 for any free one
     * @return the port it listens on
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        try {
            state = new HkeServer();
        } catch (Exception e) {
            throw new IOException("HKE stand-in CA", e);
        }
        clockOffset = 0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HkeServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Moves the server's clock on (certificate expiry is judged by it).
     */
    public static synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("HKE stand-in listening on http://127.0.0.1:" + port);
    }

    private static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            synchronized (HkeServer.class) {
                answer = state.answer(action, request);
            }
            answer.addProperty("code", 0);
        } catch (Refusal e) {
            answer = new JsonObject();
            answer.addProperty("code", e.code);
            answer.addProperty("leftRetryTime", e.leftRetryTime);
        } catch (Exception e) {
            answer = new JsonObject();
            answer.addProperty("code", Constants.ERROR_INVALID_PARAMETER);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String action, JsonObject request) throws Exception {
        String deviceId = text(request, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Refusal(Constants.ERROR_INVALID_PARAMETER);
        }
        Device device = devices.computeIfAbsent(deviceId, Device::new);
        String pin = text(request, "pin");
        JsonObject answer = new JsonObject();
        switch (action) {
            case "serverRandom":
                serverRandom(device, request, checkPassword(device, pin, text(request, "newPin"), false), answer);
                break;
            case "certificate":
                checkPassword(device, pin, device.passwordHash == null ? pin : null, true);
                device.certificate = issue(device, new PKCS10CertificationRequest(bytes(request, "csr")));
                answer.addProperty("certificate", Base64.getEncoder().encodeToString(device.certificate.getEncoded()));
                break;
            case "sign":
                if (device.certificate == null) {
                    throw new Refusal(Constants.ERROR_CERTIFICATE_NOT_FOUND);
                }
                if (now() > device.certificate.getNotAfter().getTime()) {
                    throw new Refusal(Constants.ERROR_CERTIFICATE_EXPIRED);
                }
                checkPassword(device, pin, null, true);
                checkBusinessMessage(device, request);
                if (!verify(device.certificate, bytes(request, "data"), bytes(request, "signature"))) {
                    throw new Refusal(Constants.ERROR_SIGNATURE_INVALID);
                }
                break;
            case "password":
                checkPassword(device, pin, text(request, "newPin"), true);
                checkBusinessMessage(device, request);
                break;
            default:
                throw new Refusal(Constants.ERROR_INVALID_PARAMETER);
        }
        answer.addProperty("serverCertificate", Base64.getEncoder().encodeToString(caCertificate.getEncoded()));
        return answer;
    }

    /**
     * @param required whether a set password must be given
     * @return the pin state: 0 none set, 1 set but not given, 2 given and right (or just set), 3 locked
     */
    private int checkPassword(Device device, String pin, String newPin, boolean required) throws Refusal {
        boolean given = pin != null && !pin.isEmpty() && !"0".equals(pin);
        if (device.triesLeft == 0) {
            if (given || required) {
                throw new Refusal(Constants.ERROR_PASSWORD_LOCKED);
            }
            return 3;
        }
        int pinState;
        if (device.passwordHash == null) {
            pinState = 0;
        } else if (!given) {
            if (required) {
                throw new Refusal(Constants.ERROR_PASSWORD_INVALID, device.triesLeft);
            }
            pinState = 1;
        } else if (Arrays.equals(hash(device, pin), device.passwordHash)) {
            device.triesLeft = PASSWORD_TRIES;
            pinState = 2;
        } else {
            device.triesLeft--;
            throw new Refusal(Constants.ERROR_PASSWORD_INVALID, device.triesLeft);
        }
        if (newPin != null && !newPin.isEmpty()) {
            if (pinState == 1) {
                throw new Refusal(Constants.ERROR_PASSWORD_INVALID, device.triesLeft);
            }
            device.passwordHash = hash(device, newPin);
            pinState = 2;
        }
        return pinState;
    }

    private void serverRandom(Device device, JsonObject request, int pinState, JsonObject answer) throws Exception {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String serverRandom = new BigInteger(1, bytes).toString(16);
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (!entry.getKey().equals("pin") && !entry.getKey().equals("newPin")) {
                data.add(entry.getKey(), entry.getValue());
            }
        }
        data.addProperty("serverRandom", serverRandom);
        data.addProperty("pinState", pinState);
        data.addProperty("time", now());
        String signed = data.toString();
        Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM, BC);
        signer.initSign(caKeys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        JsonObject result = new JsonObject();
        result.addProperty("data", signed);
        result.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        randoms.put(serverRandom, device.id);
        device.serverRandoms.add(serverRandom);
        answer.addProperty("result", result.toString());
    }

    /**
     * A business message, when given, must carry this server's signature and a random issued to
     * the device and not used before.
     */
    private void checkBusinessMessage(Device device, JsonObject request) throws Exception {
        String message = text(request, "businessMessage");
        String signature = text(request, "serverSignature");
        if (message == null && signature == null) {
            return;
        }
        if (message == null || signature == null) {
            throw new Refusal(Constants.ERROR_INVALID_PARAMETER);
        }
        if (!verify(caCertificate, message.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(signature))
                || !device.id.equals(randoms.remove(
                JsonParser.parseString(message).getAsJsonObject().get("serverRandom").getAsString()))) {
            throw new Refusal(Constants.ERROR_SIGNATURE_INVALID);
        }
    }

    private X509CertificateHolder issue(Device device, PKCS10CertificationRequest csr) throws Exception {
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(csr.getSubjectPublicKeyInfo()))) {
            throw new Refusal(Constants.ERROR_SIGNATURE_INVALID);
        }
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN")
                .addRDN(BCStyle.O, "HKE stand-in").addRDN(BCStyle.OU, "Individual")
                .addRDN(BCStyle.CN, device.id).build();
        long now = now();
        return new X509v3CertificateBuilder(caCertificate.getSubject(), new BigInteger(64, random).setBit(63),
                new Date(now - 60_000L), new Date(now + CERTIFICATE_DAYS * 86_400_000L), subject,
                csr.getSubjectPublicKeyInfo())
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                        | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment))
                .build(signer());
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).setProvider(BC).build(caKeys.getPrivate());
    }

    private static boolean verify(X509CertificateHolder certificate, byte[] data, byte[] signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC", BC)
                .generatePublic(new X509EncodedKeySpec(certificate.getSubjectPublicKeyInfo().getEncoded()));
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM, BC);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static byte[] hash(Device device, String pin) throws Refusal {
        byte[] input = (device.id + ":" + plain(device, pin)).getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(input, 0, input.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * The plain pin: a keypad's is opened (its random key with the first 16 bytes of SHA-256 over a
     * server random issued to the device, the newest first, then the input with that key); one that
     * none of them opens is refused as invalid, with no try counted.
     */
    private static String plain(Device device, String pin) throws Refusal {
        int comma = pin.indexOf(',');
        if (comma < 0) {
            return pin;
        }
        byte[] input = keypadBytes(pin.substring(0, comma));
        byte[] sealedKey = keypadBytes(pin.substring(comma + 1));
        for (int i = device.serverRandoms.size() - 1; i >= 0; i--) {
            try {
                byte[] serverKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                        .digest(device.serverRandoms.get(i).getBytes(StandardCharsets.UTF_8)), 16);
                byte[] randomKey = open(serverKey, sealedKey);
                if (randomKey.length == 16) {
                    return new String(open(randomKey, input), StandardCharsets.UTF_8);
                }
            } catch (GeneralSecurityException sealedForAnotherRandom) {
                // try the next one
            }
        }
        throw new Refusal(Constants.ERROR_INVALID_PARAMETER);
    }

    /** The keypad writes hex (output value type 1) or base64 (type 2). */
    private static byte[] keypadBytes(String text) {
        return text.matches("([0-9a-fA-F]{2})+") ? HexFormat.of().parseHex(text) : Base64.getDecoder().decode(text);
    }

    /** AES/CBC/PKCS5Padding with the IV in front, as the keypad seals. */
    private static byte[] open(byte[] key, byte[] ivAndData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndData, 0, 16));
        return cipher.doFinal(ivAndData, 16, ivAndData.length - 16);
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] bytes(JsonObject request, String name) {
        return Base64.getDecoder().decode(text(request, name));
    }
}
