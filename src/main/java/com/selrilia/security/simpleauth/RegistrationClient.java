package com.selrilia.security.simpleauth;

import com.selrilia.security.simpleauth.crypto.SACryptoUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SARegClientMessage;
import com.selrilia.security.simpleauth.message.SARegInitClientMessage;
import com.selrilia.security.simpleauth.message.SARegPlainTextMessage;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHashUtil;
import com.selrilia.security.simpleauth.util.SAHexUtil;

/**
 * 최초 등록을 위한 클라이언트 클래스로서 필요한 기능은 아래와 같음
 *  <OL>
 *  <LI>최초 등록 메시지 생성</LI>
 *  <LI>등록 초기화 메시지 생성</LI>
 *  </OL>
 */
public class RegistrationClient extends AuthClientBase {
    /**
     * 최초 등록 메시지 생성
     * 평문 메시지는 challenge 앞 64자로 AES 암호화하고, 그 SHA-256 해시는 개인키로 서명한다.
     *
     * @param id             ID
     * @param appId          App 정보
     * @param uuid           UUID
     * @param challenge      challenge (128자)
     * @param time           시간 정보
     * @param type           유형
     * @param registrationId 등록 ID
     * @return 최초 등록 메시지
     * @throws SASimpleAuthMessageException
     * @throws SASimpleAuthCryptoException
     * @throws SASimpleAuthCryptoKeyException
     * @throws SASimpleAuthHexException
     */
    public SARegClientMessage createRegMessage(String id, String appId, String uuid, String challenge, String time, String type, String registrationId) throws SASimpleAuthMessageException, SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException, SASimpleAuthHexException {
        SARegClientMessage msg = new SARegClientMessage(registrationId, type);
        msg.tag = SAHexUtil.tagToHex(SATagsEnum.TAG_REG);

        SARegPlainTextMessage plain = new SARegPlainTextMessage();
        plain.id = id;
        plain.appid = appId;
        plain.challenge = challenge;
        plain.uuid = uuid;
        plain.time = time;
        String pubKey = SAHexUtil.byteArrToHexString(this.getCryptoProvider().getPublicKey().getEncoded());
        plain.pubkey = pubKey;
        plain.type = type;

        if (challenge == null || challenge.length() != 128) {
            throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY_SPEC, SACommonClientMessage.decode(""));
        } else {
            String plainTextMsg = SAMessageUtil.toJSON(plain);
            String encryptedTxt = SACryptoUtil.aesEncrypt(challenge.substring(0, 32), challenge.substring(32, 64), plainTextMsg.getBytes());
            msg.rd = encryptedTxt;

            byte[] hashedData = SAHashUtil.sha256(plainTextMsg);
            String hexData = SAHexUtil.byteArrToHexString(hashedData);
            String signature = this.getCryptoProvider().sign(hexData);
            msg.signdata = signature;

            return msg;
        }
    }

    /**
     * 최초 등록 메시지 JSON 생성
     *
     * @param id             ID
     * @param appId          App 정보
     * @param uuid           UUID
     * @param challenge      challenge (128자)
     * @param time           시간 정보
     * @param type           유형
     * @param registrationId 등록 ID
     * @return 최초 등록 메시지 JSON, 실패 시 에러 메시지 JSON
     */
    public String buildRegJson(String id, String appId, String uuid, String challenge, String time, String type, String registrationId) {
        try {
            SARegClientMessage msg = createRegMessage(id, appId, uuid, challenge, time, type, registrationId);
            return SAMessageUtil.toJSON(msg);
        } catch (Exception e) {
            return buildErrorJson(SATagsEnum.TAG_ERR, SACommonClientMessage.decode(""), e.getMessage());
        }
    }

    /**
     * 등록 초기화 메시지 생성
     *
     * @param appId          App 정보
     * @param registrationId 등록 ID
     * @param channelId      채널 ID
     * @return 등록 초기화 메시지
     * @throws SASimpleAuthCryptoKeyException
     */
    public SARegInitClientMessage createRegInitMessage(String appId, String registrationId, String channelId) throws SASimpleAuthCryptoKeyException {
        SARegInitClientMessage msg = new SARegInitClientMessage(registrationId, channelId);
        msg.tag = SAHexUtil.tagToHex(SATagsEnum.TAG_INIT_REG);
        msg.appid = appId;
        String pubKey = SAHexUtil.byteArrToHexString(this.getCryptoProvider().getPublicKey().getEncoded());
        msg.tmppub = pubKey;

        return msg;
    }

    /**
     * 등록 초기화 메시지 JSON 생성
     *
     * @param appId          App 정보
     * @param registrationId 등록 ID
     * @param channelId      채널 ID
     * @return 등록 초기화 메시지 JSON
     * @throws SASimpleAuthMessageException
     * @throws SASimpleAuthCryptoKeyException
     */
    public String buildRegInitJson(String appId, String registrationId, String channelId) throws SASimpleAuthMessageException, SASimpleAuthCryptoKeyException {
        SARegInitClientMessage msg = createRegInitMessage(appId, registrationId, channelId);
        return SAMessageUtil.toJSON(msg);
    }

    /**
     * 생성자
     *
     * @param cryptoProvider 암복호화 모듈
     */
    public RegistrationClient(CryptoKeyProvider cryptoProvider) {
        super(cryptoProvider);
    }
}
