package com.selrilia.security.simpleauth;

import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SAResultMessage;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHexUtil;

/**
 * 클라이언트 기능 구현을 위한 베이스 클래스로서 필요한 기능은 아래와 같음
 *  <OL>
 *  <LI>암복호화 모듈 제어</LI>
 *  <LI>에러 결과 메시지 제작</LI>
 *  </OL>
 */
public abstract class AuthClientBase {
    private CryptoKeyProvider cryptoProvider;



    /**
     * 기본 생성자로서 인스턴스를 생성한다.
     * 암복호화 모듈을 주입 받는다.
     *
     * @param provider 암복호화 모듈
     */
    public AuthClientBase(CryptoKeyProvider provider) {
        this.cryptoProvider = provider;
    }


    /**
     * 암복호화 모듈을 리턴한다.
     *
     * @return 암복호화 모듈
     */
    public CryptoKeyProvider getCryptoProvider() {
        return cryptoProvider;
    }


    /**
     * 에러 메시지 JSON을 생성한다.
     *
     * @param tag TAG값
     * @param erroryn 에러 발생 여부
     * @param resultXml 결과 메시지
     * @return 결과 메시지 JSON, 변환에 실패하면 null
     */
    public String buildErrorJson(SATagsEnum tag, String erroryn, String resultXml) {
        SAResultMessage msg = new SAResultMessage();
        msg.tag = SAHexUtil.tagToHex(tag);
        msg.erroryn = erroryn;
        msg.resxml = resultXml;

        try {
            return SAMessageUtil.toJSON(msg);
        } catch (SASimpleAuthMessageException e) {
        }

        return null;
    }
}
