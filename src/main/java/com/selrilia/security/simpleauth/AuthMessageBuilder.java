package com.selrilia.security.simpleauth;

import com.selrilia.security.simpleauth.crypto.SACryptoUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.message.SAAuthClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthInitClientMessage;
import com.selrilia.security.simpleauth.message.SAAuthPlainTextMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHashUtil;
import com.selrilia.security.simpleauth.util.SAHexUtil;

public class AuthMessageBuilder extends AuthClientBase{

	public AuthMessageBuilder(CryptoKeyProvider cryptoProvider) {
		super(cryptoProvider);
	}

	/**
	 * 
	 * @param id
	 * @param appid
	 * @param uuid
	 * @param authChallenge
	 * @param signingTime
	 * @param typeMessage
	 * @param issuer
	 * @return
	 * @throws SASimpleAuthMessageException
	 * @throws SASimpleAuthCryptoException
	 * @throws SASimpleAuthHexException
	 * @throws SASimpleAuthCryptoKeyException
	 */
	public String buildAuthJSON( String id,
			String appid,
			String uuid,
			String authChallenge,
			String signingTime,
			String typeMessage,
			String issuer) throws SASimpleAuthMessageException, SASimpleAuthCryptoException, SASimpleAuthCryptoKeyException, SASimpleAuthHexException{
		return SAMessageUtil.toJSON(buildAuthMessage(id, appid, uuid, authChallenge, signingTime, typeMessage, issuer));
	} 

	/**
	 * @param id
	 * @param appid
	 * @param uuid
	 * @param type
	 * @param issuer
	 * @return
	 * @throws SASimpleAuthMessageException
	 */
	public String buildInitAuthJSON( String id,
			String appid,
			String uuid,
			String type,
			String issuer) throws SASimpleAuthMessageException {
		return SAMessageUtil.toJSON(buildInitAuthMessage(id, appid, uuid, type, issuer));
	}
	
	/**
	 * @param id
	 * @param appid
	 * @param uuid
	 * @param challenge
	 * @param signingTime
	 * @param typeMessage
	 * @param issuer
	 * @return
	 * @throws SASimpleAuthMessageException
	 * @throws SASimpleAuthCryptoException
	 * @throws SASimpleAuthHexException
	 * @throws SASimpleAuthCryptoKeyException
	 */
	public SAAuthClientMessage buildAuthMessage( String id,
			String appid,
			String uuid,
			String challenge,
			String signingTime,
			String typeMessage,
			String issuer)
					throws SASimpleAuthMessageException,
					SASimpleAuthCryptoException,
					SASimpleAuthCryptoKeyException, SASimpleAuthHexException {

		SAAuthClientMessage result = new SAAuthClientMessage(issuer , typeMessage);
		result.tag =SAHexUtil.tagToHex(SATagsEnum.TAG_AUTH);

		SAAuthPlainTextMessage txtMsg = new SAAuthPlainTextMessage();
		txtMsg.id = id;
		txtMsg.appid = appid;
		txtMsg.uuid = uuid;
		txtMsg.challenge = challenge;
		txtMsg.time = signingTime;
		txtMsg.type = typeMessage;

		if(challenge == null || challenge.length()!= 128) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY_SPEC ,SAMessageUtil.decrypt("") );
		}

		String plainString = SAMessageUtil.toJSON(txtMsg);
		// AES key and IV are taken from the first 32 and next 32 characters of the challenge
		result.ad = SACryptoUtil.aesEncrypt(challenge.substring(0, 32), challenge.substring(32, 64),plainString.getBytes()); 

		byte[] hash = SAHashUtil.sha256(plainString);
		result.signdata = getCryptoProvider().sign(SAHexUtil.byteArrToHexString(hash));

		return result;
	}

	/**
	 * @param id
	 * @param appid
	 * @param uuid
	 * @param type
	 * @param issuer
	 * @return
	 */
	public SAAuthInitClientMessage buildInitAuthMessage( String id,
			String appid,
			String uuid,
			String type,
			String issuer) {

		SAAuthInitClientMessage resultMsg = new SAAuthInitClientMessage(issuer , type);
		resultMsg.tag =SAHexUtil.tagToHex(SATagsEnum.TAG_INIT_AUTH);

		resultMsg.id = id;
		resultMsg.appid = appid;
		resultMsg.uuid = uuid;
		resultMsg.type = type;


		return resultMsg;

	}

}
