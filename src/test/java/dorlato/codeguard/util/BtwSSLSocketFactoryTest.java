package dorlato.codeguard.util;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class BtwSSLSocketFactoryTest {

    /**
     * Issues a certificate signed with issuerKeys using SHA256withECDSA, valid from one minute
     * before now to one day after. The serial is the current time in ms, and a critical
     * basicConstraints extension marks it as a CA only when ca is true.
     */
    private static X509Certificate issue(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, boolean ca)
            throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L),
                new X500Name(subject), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    /** A server whose chain is trusted but whose certificate names localhost is reached by that name only. */
    @Test
    public void certificateMustNameTheHost() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        KeyPair caKeys = gen.generateKeyPair();
        KeyPair serverKeys = gen.generateKeyPair();
        // The CA is self-signed: its subject, issuer and keys are the same.
        X509Certificate ca = issue("CN=test ca", caKeys, "CN=test ca", caKeys, true);
        X509Certificate server = issue("CN=localhost", serverKeys, "CN=test ca", caKeys, false);

        char[] password = "changeit".toCharArray();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, password);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The server presents its own certificate followed by the CA as its chain.
        keys.setKeyEntry("server", serverKeys.getPrivate(), password, new Certificate[] { server, ca });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket listener = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0);
        Thread serve = new Thread(() -> {
            // Serves exactly two connections, one for each createSocket call; the read blocks
            // until the client closes, and the error from the rejected handshake is ignored.
            for (int i = 0; i < 2; i++) {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    s.startHandshake();
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            }
        });
        serve.start();

        // The trust store properties are set before the factory is created and cleared in finally,
        // so they do not affect other tests.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            BtwSSLSocketFactory factory = new BtwSSLSocketFactory();
            int port = listener.getLocalPort();
            Socket named = factory.createSocket("localhost", port);
            named.close();
            try {
                factory.createSocket("127.0.0.1", port).close();
                fail("certificate for localhost accepted for 127.0.0.1");
            } catch (java.io.IOException expected) {
            }
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            listener.close();
            // After the listener is closed, join waits up to 5 s for the serving thread to end.
            serve.join(5000);
            trustFile.delete();
        }
    }
}
