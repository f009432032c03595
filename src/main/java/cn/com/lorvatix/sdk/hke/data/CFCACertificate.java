/*
 * Wraps one DER-encoded X.509 certificate. The constructor parses it with Bouncy Castle's
 * X509CertificateHolder and keeps its own copy of the bytes. The getters read fields from the
 * parsed holder or encode the stored bytes.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.util.Base64;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * X.509证书（DER编码）的内容
 */
public class CFCACertificate {

    private final byte[] content;
    private final X509CertificateHolder holder;

    /**
     * @param content DER编码的证书
     * @throws IOException 不是X.509证书时
     */
    public CFCACertificate(byte[] content) throws IOException {
        // Parsing happens before copying, so malformed input throws IOException and no object is
        // created.
        this.holder = new X509CertificateHolder(content);
        this.content = content.clone();
    }

    /**
     * 获取DER编码的证书
     *
     * @return 证书内容
     */
    public byte[] getContent() {
        // Returns a copy so callers cannot alter the stored encoding.
        return content.clone();
    }

    /**
     * 获取Base64编码的证书
     *
     * @return Base64字符串
     */
    public String getContentBase64() {
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /**
     * 获取证书序列号（大写十六进制）
     *
     * @return 序列号
     */
    public String getSerialNumber() {
        // BigInteger.toString(16) drops leading zeros, so serial 0x0A1F gives "A1F"; Locale.ROOT
        // keeps the uppercasing independent of the device locale.
        return holder.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
    }

    public String getIssuerDN() {
        return holder.getIssuer().toString();
    }

    public String getSubjectDN() {
        return holder.getSubject().toString();
    }

    /**
     * 获取证书主题的CN，无CN时为空串
     *
     * @return CN
     */
    public String getSubjectCN() {
        X500Name subject = holder.getSubject();
        RDN[] cn = subject.getRDNs(BCStyle.CN);
        // Only the first CN RDN and its first attribute are used.
        return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    public Date getNotBefore() {
        return holder.getNotBefore();
    }

    public Date getNotAfter() {
        return holder.getNotAfter();
    }
}
