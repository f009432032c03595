/*
 * Builds the client-side messages of a key-pair-based registration and authentication exchange and
 * returns each as a string. Registration takes two calls: reg_init_client creates a temporary key
 * pair under a fixed alias, then reg_client decrypts the server's reply with that pair's private
 * key, deletes it, generates a new pair under an alias made from the prefix and the auth type, and
 * builds the registration message. auth_init_client and auth_client follow the same
 * init-then-complete pattern against the per-type key, and unreg_client builds the removal
 * message. Exceptions caught inside these methods come back as an error-result string, not thrown.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.operation;

import android.content.Context;
import android.text.TextUtils;

import com.selrilia.security.simpleauth.android.alias.SAAliasUtil;
import com.selrilia.security.simpleauth.crypto.SACryptoUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.RegistrationClient;
import com.selrilia.security.simpleauth.message.SAAuthClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthInitClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthInitServerMessage;
import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SARegClientMessage;
import com.selrilia.security.simpleauth.message.SARegInitClientMessage;
import com.selrilia.security.simpleauth.message.SARegInitServerMessage;
import com.selrilia.security.simpleauth.message.SAResultMessage;
import com.selrilia.security.simpleauth.message.SAUnRegClientMessage;
import com.selrilia.security.simpleauth.KeyStoreCryptoProvider;
import com.selrilia.security.simpleauth.UnregMessageBuilder;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.LocalSessionHolder;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.CryptoKeyProvider;
import com.selrilia.security.simpleauth.util.SAHexUtil;
import com.selrilia.security.simpleauth.AuthMessageBuilder;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

public class SAOperator implements SAOperation {


    /**
     * Android context handed to each key holder and provider that the methods create.
     */
    private Context mContext;

    /**
     * Application id placed in every message and exposed through getAppId.
     */
    private final String mPreFixAppID;
    private final String mAPPVersion;

    /**
     * Prefix that SAAliasUtil.getAlias combines with an auth type to name the per-type key;
     * getAlias and getCertExpireDate use it as stored.
     */
    private final String mPreFixAlias;


    /**
     * Completes registration. The id, challenge and time in the server reply, and the serial
     * number, are all decrypted with the private key that reg_init_client left under the fixed
     * alias, so that call must come first. Any exception yields the string from buildErrorResult
     * rather than an SAOperatorException.
     */
    @Override
    public String reg_client(String reg_init_data, String uuid, String authType, String encryptedSerialNumber, String passcode, int expireCertYear) {
        Context context = getContext();
        LocalSessionHolder kp = new LocalSessionHolder(getFixedAlias(), context);

        try {
            SARegInitServerMessage regServerMessage = new SARegInitServerMessage();
            // Fills regServerMessage from the reply; its id, challenge and time are still
            // encrypted at this point.
            SAMessageUtil.parseJSONData(reg_init_data, regServerMessage);

            PrivateKey pk = kp.getPrivateKey();

            String id = kp.decryptWithKey(regServerMessage.id, pk);

            String challenge = kp.decryptWithKey(regServerMessage.challenge, pk);
            String time = kp.decryptWithKey(regServerMessage.time, pk);
            String serialNumber = kp.decryptWithKey(encryptedSerialNumber, pk);

            // The challenge is read as hex text and turned into bytes, and kdf512 derives from
            // them the seed sent in the registration message.
            String seed = SACryptoUtil.kdf512(SAHexUtil.hexStrToByteArr(challenge));

            String finalAlias = SAAliasUtil.getAlias(mPreFixAlias, authType);
            // Both deletions come after every decryption, which needs the fixed alias's private
            // key; deleting finalAlias first drops any key an earlier registration of this auth
            // type left.
            SAAliasUtil.deleteAlias(finalAlias);
            SAAliasUtil.deleteAlias(getFixedAlias());

            // The per-type provider takes the decrypted server id, and its serial number is set
            // before generateKeyPair runs.
            KeyStoreCryptoProvider keyPair = new KeyStoreCryptoProvider(finalAlias, id, context);

            keyPair.setSerialNumber(serialNumber);

            keyPair.generateKeyPair(passcode, expireCertYear);

            // RegistrationClient wraps the new per-type pair, so the registration message is built
            // with it and not with the temporary key.
            RegistrationClient regClient = new RegistrationClient(keyPair);
            logDebug(SACommonClientMessage.decrypt(""), keyPair.getCertificate().toString());

            // The message object feeds only the no-op debug log; regData, built from the same
            // arguments, is what gets returned.
            SARegClientMessage regClientmsg = regClient.createRegMessage(id, getAppId(), uuid, seed, time, authType, getAppVersion());
            String regData = regClient.buildRegJson(id, getAppId(), uuid, seed, time, authType, getAppVersion());

            logDebug(SACommonClientMessage.decrypt(""), SAMessageUtil.getFieldInfo(regClientmsg));
            logDebug(SACommonClientMessage.decrypt(""), regData);


            SAAliasUtil.deleteAlias(getFixedAlias());

            return regData;
        } catch (Exception e) {
            // e.getMessage() may be null; it is passed through unchanged as the result's detail
            // text.
            return buildErrorResult(SATagsEnum.TAG_ERR, SACommonClientMessage.decrypt(""), e.getMessage());
        }
    }

    /**
     * Starts registration by creating the temporary pair under the fixed alias that reg_client
     * later reads and deletes. Key generation sits before the try, so any unchecked exception from
     * it reaches the caller instead of becoming an error result.
     */
    @Override
    public String reg_init_client(String authType) {
        RegistrationClient regClient;
        Context context = getContext();

        // The fixed alias serves as both the alias and the id of the temporary provider.
        CryptoKeyProvider kp = new KeyStoreCryptoProvider(getFixedAlias(), getFixedAlias(), context);
        kp.generateKeyPair("", 2);

        regClient = new RegistrationClient(kp);
        String appid = getAppId();

        try {
            SARegInitClientMessage regEventMessage = regClient.createRegInitMessage(appid, getAppVersion(), authType);
            String regEventData = regClient.buildRegInitJson(appid, getAppVersion(), authType);

            logDebug(SACommonClientMessage.decrypt(""), SAMessageUtil.getFieldInfo(regEventMessage));
            logDebug(SACommonClientMessage.decrypt(""), regEventData);
            return regEventData;
        } catch (Exception e) {
            return buildErrorResult(SATagsEnum.TAG_ERR, SACommonClientMessage.decrypt(""), e.getMessage());
        }
    }

    /**
     * Starts authentication with the per-type key by signing uuid and returning the init message
     * that names the certificate subject. If the current time is past the certificate's notAfter,
     * nothing is signed and a decoded constant string is returned instead of an error result.
     */
    @Override
    public String auth_init_client(String uuid, String authType) {

        Context context = getContext();
        LocalSessionHolder kp = new LocalSessionHolder(SAAliasUtil.getAlias(mPreFixAlias, authType), context);

        AuthMessageBuilder authClient = new AuthMessageBuilder(kp);

        try {
            // The cast expects an X.509 certificate; any other type throws ClassCastException,
            // which the catch turns into an error result.
            X509Certificate cert = (X509Certificate) kp.getCertificate();
            // String.split treats the decoded separator as a regular expression, and index 0 keeps
            // the text before its first match; a DN that is empty or begins with the separator
            // gives an empty string here.
            String subjectName = cert.getSubjectDN().getName().split(SACommonClientMessage.decrypt(""))[0];
            String issuerName = cert.getIssuerDN().getName().split(SACommonClientMessage.decrypt(""))[0];

            // An empty subject part falls back to the issuer's first part, cut with the same
            // split.
            if (TextUtils.isEmpty(subjectName)) {
                subjectName = issuerName;
            }

            Date currentDate = Calendar.getInstance().getTime();
            SAAuthInitClientMessage authInitClientMessage = null;
            String authInitJson;

            // A time exactly equal to notAfter still counts as valid, since only a strictly later
            // time skips signing.
            if (!currentDate.after(cert.getNotAfter())) {
                String sign = kp.sign(uuid);
                // A decoded substring is stripped from the subject name, and both the message
                // object and the returned string use the stripped name.
                authInitClientMessage = authClient.buildInitAuthMessage(subjectName.replace(SACommonClientMessage.decrypt(""), ""),
                        getAppId(), sign, authType, getAppVersion());

                authInitJson = authClient.buildInitAuthJSON(subjectName.replace(SACommonClientMessage.decrypt(""), ""),
                        getAppId(), sign, authType, getAppVersion());

                logDebug(SACommonClientMessage.decrypt(""), SAMessageUtil.getFieldInfo(authInitClientMessage));
                logDebug(SACommonClientMessage.decrypt(""), authInitJson);
                return authInitJson;
            }
        } catch (Exception e) {
            return buildErrorResult(SATagsEnum.TAG_ERR, SACommonClientMessage.decrypt(""), e.getMessage());
        }
        // Reached only when the certificate has expired, because every other path inside the try
        // returns or throws.
        return SACommonClientMessage.decrypt("");
    }


    /**
     * Returns the stored prefix itself, not the per-type alias built from it.
     */
    public String getAlias() {
        return mPreFixAlias;
    }


    /**
     * Completes authentication. It decrypts the challenge and time from the server's auth-init
     * reply with the per-type private key, derives the seed as reg_client does, and returns the
     * auth message. Unlike auth_init_client, it checks no expiry and does not fall back to the
     * issuer name when the subject part is empty.
     */
    @Override
    public String auth_client(String auth_init_server_data, String uuid, String authType) {
        SAAuthInitServerMessage authInitServerMessage = new SAAuthInitServerMessage();
        Context context = getContext();

        try {
            SAMessageUtil.parseJSONData(auth_init_server_data, authInitServerMessage);
            LocalSessionHolder kp = new LocalSessionHolder(SAAliasUtil.getAlias(mPreFixAlias, authType), context);
            AuthMessageBuilder authClient = new AuthMessageBuilder(kp);

            String challenge = kp.decryptWithKey(authInitServerMessage.challenge, kp.getPrivateKey());
            String time = kp.decryptWithKey(authInitServerMessage.time, kp.getPrivateKey());
            String seed = SACryptoUtil.kdf512(SAHexUtil.hexStrToByteArr(challenge));
            X509Certificate cert = (X509Certificate) kp.getCertificate();
            String subjectName = cert.getSubjectDN().getName().split(SACommonClientMessage.decrypt(""))[0];

            SAAuthClientMessage authClientMessage = authClient.buildAuthMessage(subjectName.replace(SACommonClientMessage.decrypt(""), ""), getAppId(), uuid, seed, time, authType, getAppVersion());

            String authJsonMsg = authClient.buildAuthJSON(subjectName.replace(SACommonClientMessage.decrypt(""), ""), getAppId(), uuid, seed, time, authType, getAppVersion());

            logDebug(SACommonClientMessage.decrypt(""), SAMessageUtil.getFieldInfo(authClientMessage));
            logDebug(SACommonClientMessage.decrypt(""), authJsonMsg);
            return authJsonMsg;
        } catch (Exception e) {
            return buildErrorResult(SATagsEnum.TAG_ERR, SACommonClientMessage.decrypt(""), e.getMessage());
        }
    }

    /**
     * Returns notAfter of the certificate that SAAliasUtil finds under the stored prefix, or null
     * when the prefix is null or no certificate is found.
     */
    @Override
    public Date getCertExpireDate() throws SACertException {

        String alias = getAlias();

        if (alias != null) {
            X509Certificate cert = SAAliasUtil.getCertificate(alias);
            if (cert != null) {
                return cert.getNotAfter();
            }
        }
        return null;
    }

    /**
     * Packs the hex form of errorTag, the yn flag and the detail text into an SAResultMessage and
     * serialises it with SAMessageUtil.toJSON. If serialisation fails it returns null, so the
     * error path of each message method can yield null.
     */
    private String buildErrorResult(SATagsEnum errorTag, String yn, String resxml) {
        SAResultMessage resultMsg = new SAResultMessage();
        resultMsg.tag = SAHexUtil.tagToHex(errorTag);
        resultMsg.erroryn = yn;
        resultMsg.resxml = resxml;
        try {
            return SAMessageUtil.toJSON(resultMsg);
        } catch (SASimpleAuthMessageException e) {
            return null;
        }
    }

    // Intentionally a no-op.
    private void logDebug(String tag, String message) {
    }

    /**
     * Stores the values without checks; a null preFixAlias makes getCertExpireDate return null.
     */
    public SAOperator(Context context, String preFixAlias, String appId, String appVersion) {
        this.mContext = context;
        this.mPreFixAlias = preFixAlias;
        this.mPreFixAppID = appId;
        this.mAPPVersion = appVersion;
    }

    public String getAppVersion() {
        return mAPPVersion;
    }

    /**
     * Decoded constant alias for the temporary registration key: reg_init_client creates the pair
     * there, and reg_client reads its private key and then deletes it.
     */
    private String getFixedAlias() {
        return SACommonClientMessage.decrypt("");
    }

    /**
     * Builds the unregistration message with the per-type key; no alias is deleted in this method.
     */
    @Override
    public String unreg_client(String authType) {
        Context context = getContext();
        LocalSessionHolder kp = new LocalSessionHolder(SAAliasUtil.getAlias(mPreFixAlias, authType), context);

        UnregMessageBuilder unregClientmsg = new UnregMessageBuilder(kp);

        try {
            SAUnRegClientMessage unReg = unregClientmsg.buildUnRegMessage(getAppId(), getAppVersion(), authType);
            String unRegData = unregClientmsg.unregisterJSON(getAppId(), getAppVersion(), authType);
            logDebug(SACommonClientMessage.decrypt(""), SAMessageUtil.getFieldInfo(unReg));
            logDebug(SACommonClientMessage.decrypt(""), unRegData);
            return unRegData;
        } catch (Exception e) {
            return buildErrorResult(SATagsEnum.TAG_ERR, SACommonClientMessage.decrypt(""), e.getMessage());
        }
    }

    @Override
    public String getAppId() {
        return mPreFixAppID;
    }

    public Context getContext() {
        return mContext;
    }
}
