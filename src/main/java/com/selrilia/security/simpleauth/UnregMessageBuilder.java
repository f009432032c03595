/*
 * Builds an unregister message from the identity in the provider's certificate and serializes it
 * to JSON. unregisterJSON wraps buildUnRegMessage and turns any exception into an error JSON
 * string, so callers of it never see a thrown exception.
 */
package com.selrilia.security.simpleauth;

import android.text.TextUtils;

import com.selrilia.security.simpleauth.android.alias.SAAliasUtil;
import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoKeyException;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.message.SAUnRegClientMessage;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;
import com.selrilia.security.simpleauth.util.SAHexUtil;

import java.security.cert.X509Certificate;

public class UnregMessageBuilder extends AuthClientBase {

	public UnregMessageBuilder(CryptoKeyProvider cryptoProvider) {  super(cryptoProvider);	}
	
	public String unregisterJSON(  String appid, String uuid, String type) {
		try {
			return SAMessageUtil.toJSON(buildUnRegMessage(appid, uuid, type));
		} catch (Exception e) {
			// Catching Exception also covers a ClassCastException from the certificate cast;
			// getMessage may be null.
			return buildErrorJson(SATagsEnum.TAG_ERR, SAMessageUtil.decrypt(""), e.getMessage());
		}
	}
	
	/**
	 * @throws SASimpleAuthCryptoKeyException 
	 */
	public SAUnRegClientMessage buildUnRegMessage(String appid, String uuid, String type ) throws SASimpleAuthCryptoKeyException {
		
			// Any certificate type other than X509Certificate fails this cast with a
			// ClassCastException.
			X509Certificate signCert = (X509Certificate) getCryptoProvider().getCertificate();
			String subjectDN = signCert.getSubjectDN().getName();
			signCert.getIssuerDN().getName(); 
			TextUtils.isEmpty(subjectDN);
			// String.replace removes every occurrence of the decoded string from the subject id,
			// not just the first.
			String id = SAAliasUtil.getSubjectId(signCert).replace(SAMessageUtil.decrypt(""), "");
			
			// uuid and type go to the constructor, while id and appid are set as fields
			// afterwards.
			SAUnRegClientMessage msg = new SAUnRegClientMessage( uuid , type);
			msg.tag =SAHexUtil.tagToHex(SATagsEnum.TAG_UNREG);
			msg.id = id;
			msg.appid = appid;
			
			return msg;
	}
	
	
}
