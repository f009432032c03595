/*
 * Provides two static helpers: kdf512 hashes data with SHA-512 and hex-encodes it, and aesEncrypt
 * decodes a hex key and IV, encrypts with AES-CBC and PKCS5 padding, and hex-encodes the
 * ciphertext. Every JCE failure is rethrown as SASimpleAuthCryptoException with a matching
 * SAErrsEnum code. The decoded key and IV bytes are zeroed through SAUtil.release once encryption
 * ends.
 */
package com.selrilia.security.simpleauth.crypto;

import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAHashUtil;
import com.selrilia.security.simpleauth.util.SAHexUtil;
import com.selrilia.security.simpleauth.util.SAUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 암호화 처리 utility
 * 
 */
public class SACryptoUtil {

	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * 데이터에서 512 bit 값을 유도하여 128자의 hex 문자열로 반환한다.
	 * 
	 * @param data
	 * @return
	 * @throws SASimpleAuthCryptoException
	 */
	public static String kdf512(byte[] data) throws SASimpleAuthCryptoException {
		// SHA-512 gives 64 bytes, which byteArrToHexString turns into 128 upper-case characters.
		return SAHexUtil.byteArrToHexString(SAHashUtil.digest("SHA-512", data));
	}

	/**
	 * hex 문자열의 key 와 iv 로 데이터를 AES 암호화하여 hex 문자열로 반환한다.
	 * 
	 * @param hexKey
	 *            : 32자(16 byte)의 hex key
	 * @param hexIv
	 *            : 32자(16 byte)의 hex iv
	 * @param data
	 * @return
	 * @throws SASimpleAuthCryptoException
	 * @throws SASimpleAuthHexException
	 */
	public static String aesEncrypt(String hexKey, String hexIv, byte[] data) throws SASimpleAuthCryptoException, SASimpleAuthHexException {
		// A key or IV with odd length or non-hex characters fails here with
		// SASimpleAuthHexException, before any cipher work.
		byte[] key = SAHexUtil.hexStrToByteArr(hexKey);
		byte[] iv = SAHexUtil.hexStrToByteArr(hexIv);

		try {
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// PKCS5 padding always adds 1 to 16 bytes: 20 input bytes become 32, and exactly 16
			// also become 32, which is 64 hex characters.
			return SAHexUtil.byteArrToHexString(cipher.doFinal(data));
		} catch (NoSuchAlgorithmException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_PADDING, e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY, e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			// An IV that is not 16 bytes ends here as ERR_INVALID_KEY_SPEC; a key that is not 16,
			// 24 or 32 bytes fails above as InvalidKeyException.
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_INVALID_KEY_SPEC, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_ILLEGAL_BLOCK_SIZE, e.getMessage());
		} catch (BadPaddingException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_BAD_PADDING, e.getMessage());
		} finally {
			SAUtil.release(key);
			SAUtil.release(iv);
		}
	}
}
