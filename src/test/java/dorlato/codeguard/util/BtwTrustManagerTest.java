/*
 * Checks that the trust manager refuses two chains: a single self-signed certificate and an empty
 * chain. Both the server check and the client check are tried. The test makes a fresh RSA key and
 * a one-day certificate with Bouncy Castle, then passes each chain to both check methods. Only a
 * CertificateException counts as a pass; a normal return fails the test and names the chain
 * length.
 */
package dorlato.codeguard.util;

import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class BtwTrustManagerTest {

    /** A self-signed server chain and an empty chain are refused, not trusted. */
    @Test
    public void untrustedChainsAreRefused() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=self signed");
        Date now = new Date();
        // The issuer and subject are the same name, and the certificate is signed with its own
        // private key, so it is self-signed. It has serial 1 and is valid from now for 86,400,000
        // ms, which is one day.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        BtwTrustManager tm = new BtwTrustManager();
        // The first chain holds just the self-signed certificate (length 1) and the second is
        // empty (length 0); the failure message shows which of them was trusted.
        for (X509Certificate[] chain : new X509Certificate[][] { { cert }, {} }) {
            try {
                tm.checkServerTrusted(chain, "RSA");
                fail("server chain of " + chain.length + " trusted");
            } catch (CertificateException expected) {
            }
            try {
                tm.checkClientTrusted(chain, "RSA");
                fail("client chain of " + chain.length + " trusted");
            } catch (CertificateException expected) {
            }
        }
    }
}
