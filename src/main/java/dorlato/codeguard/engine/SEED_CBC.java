/*
 * Encrypts and decrypts byte arrays with the SEED block cipher in CBC mode with PKCS#7 padding,
 * using a key and IV fixed at construction. Both public methods go through run, which builds a new
 * BouncyCastle cipher on every call. An instance therefore keeps no cipher state between calls,
 * and every message it handles uses the same IV.
 */
package dorlato.codeguard.engine;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * SEED (128-bit key, 16-byte block) in CBC mode with PKCS#5/7 padding, through BouncyCastle's SEED engine.
 * Used for the hash key that the server sends (Updater) and for the device report (DeviceInfoChecker).
 */
public class SEED_CBC {

	private final byte[] mKey;
	private final byte[] mIv;

	/**
	 * The arrays are kept as passed, not copied, so a caller that changes them later changes what
	 * run uses. The IV must be one 16-byte block for CBC.
	 */
	public SEED_CBC(byte[] key, byte[] iv) {
		mKey = key;
		mIv = iv;
	}

	public byte[] encrypt(byte[] data) throws InvalidCipherTextException {
		return run(true, data);
	}

	/** Throws when the data is not whole blocks or its padding is wrong (e.g. a wrong key). */
	public byte[] decrypt(byte[] data) throws InvalidCipherTextException {
		return run(false, data);
	}

	private byte[] run(boolean encrypt, byte[] data) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(mKey), mIv));
		// getOutputSize is an upper bound. Encrypting 20 bytes reserves 32, and 16 bytes also gets
		// 32 because PKCS#7 always adds padding. On decrypt, doFinal strips the padding, so copyOf
		// trims the array to len.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOf(out, len);
	}
}
