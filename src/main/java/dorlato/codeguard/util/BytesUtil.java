/*
 * Static helpers over raw byte arrays: fixed-width encoding of positive BigIntegers, null-aware
 * comparison and concatenation, forward and backward pattern search, and range extraction. The
 * search methods test each candidate window through equals. subBytes reports a bad range by
 * returning null instead of throwing.
 */
package dorlato.codeguard.util;

import java.math.BigInteger;

public final class BytesUtil {

	public static final BigInteger BI_ZERO = BigInteger.valueOf(0);
	public static final BigInteger BI_ONE = BigInteger.valueOf(1);

	private BytesUtil() {}

	/**
	 * Writes bi as unsigned big-endian bytes left-padded with zeros to len. For example, 255 gives
	 * toByteArray [0x00,0xFF]; the sign byte is dropped, so bufLen is 1, and len 4 yields
	 * [0,0,0,0xFF]. Zero or negative values, and values needing more than len bytes, throw.
	 */
	public static byte[] toFixedLenByteArray(BigInteger bi, int len) {
		if (bi.signum() != 1) {
			throw new IllegalArgumentException("BigInteger not positive.");
		}
		byte[] buf = bi.toByteArray();

		int bufLen = buf.length;
		if (bufLen <= 0) {
			throw new IllegalArgumentException("BigInteger too small.");
		}

		int pos = buf[0] == 0 ? 1 : 0;
		bufLen -= pos;
		if (bufLen > len) {
			throw new IllegalArgumentException("BigInteger too large.");
		} else {
			byte[] ret = new byte[len];
			System.arraycopy(buf, pos, ret, len - bufLen, bufLen);
			return ret;
		}
	}

	public static boolean equals(byte[] bs1, byte[] bs2) {
		if (bs1==null && bs2==null) {
			return true;
		}
		if (bs1==null ^ bs2==null) {
			return false;
		}
		if (bs1.length != bs2.length) { // bs1 can not be null
			return false;
		}
		for(int i=0,l=bs1.length; i<l; i++){
			if(bs1[i] != bs2[i]){ // bs1 can not be null
				return false;
			}
		}
		return true;
	}

	/**
	 * When one side is null the other array itself is returned, not a copy, so later writes to the
	 * result change the caller's array.
	 */
	public static byte[] add(byte[] bs1, byte[] bs2) {
		if (bs1==null && bs2==null) {
			return null;
		}
		if (bs1==null) {
			return bs2;
		}
		if (bs2==null) {
			return bs1;
		}

		byte[] ret = new byte[bs1.length+bs2.length];
		System.arraycopy(bs1, 0, ret, 0, bs1.length);
		System.arraycopy(bs2, 0, ret, bs1.length, bs2.length);

		return ret;
	}

	/**
	 * Appends len bytes of bs2 starting at off. When bs2 is null, off and len are ignored and bs1
	 * is returned unchanged.
	 */
	public static byte[] add(byte[] bs1, byte[] bs2, int off, int len) {
		if (bs1==null && bs2==null) {
			return null;
		}
		if (bs1==null) {
			byte[] ret = new byte[len];
			System.arraycopy(bs2, off, ret, 0, len);
			return ret;
		}
		if (bs2==null) {
			return bs1;
		}

		byte[] ret = new byte[bs1.length+len];
		System.arraycopy(bs1, 0, ret, 0, bs1.length);
		System.arraycopy(bs2, off, ret, bs1.length, len);

		return ret;
	}

	/**
	 * Returns the first match at or after startPos. For data [1,2,3,2,3], pattern [2,3] and
	 * startPos 2, it checks [3,2] and then matches at 3. A startPos that leaves no room for the
	 * pattern gives -1.
	 */
	public static int indexOf(byte[] data, byte[] pattern, int startPos) {
		if (data.length < pattern.length) {
			return -1;
		}
		if (startPos<0 || startPos>data.length-pattern.length) {
			return -1;
		}
		byte[] buf = new byte[pattern.length];
		for (int j=startPos; j<=data.length-pattern.length; j++) {
			System.arraycopy(data, j, buf, 0, pattern.length);
			if (equals(buf, pattern)) {
				return j;
			}
		}
		return -1;
	}

	public static int indexOf(byte[] data, byte[] pattern) {
		return indexOf(data, pattern, 0);
	}

	public static int lastIndexOf(byte[] data, byte[] pattern, int startPos) {
		if (data.length < pattern.length) {
			return -1;
		}
		if (startPos<0) {
			return -1;
		}
		byte[] buf = new byte[pattern.length];
		for (int j=startPos; j>=0; j--) {
			// Starts that would run past the end are skipped: with data length 5, pattern length 2
			// and startPos 4, index 3 is checked first.
			if (j>data.length-pattern.length) { continue; }
			System.arraycopy(data, j, buf, 0, pattern.length);
			if (equals(buf, pattern)) {
				return j;
			}
		}

		return -1;
	}

	public static int lastIndexOf(byte[] data, byte[] pattern) {
		return lastIndexOf(data, pattern, data.length-1);
	}

	/**
	 * from is inclusive and to exclusive, so a 32-byte array with 16 and 32 gives its last 16
	 * bytes.
	 */
	public static byte[] subBytes(byte[] bs, int from, int to) {
		if (from<0 || to-from>bs.length || to>bs.length || to<0 || from>to) {
			return null;
		}
		byte[] ret = new byte[to-from];
		System.arraycopy(bs, from, ret, 0, to-from);
		return ret;
	}

	public static byte[] subBytes(byte[] bs, int from) {
		return subBytes(bs, from, bs.length);
	}

	/**
	 * A pattern longer than data makes arraycopy throw instead of returning false; endsWith
	 * behaves the same way.
	 */
	public static boolean startsWith(byte[] data, byte[] pattern) {
		byte[] tmp = new byte[pattern.length];
		System.arraycopy(data, 0, tmp, 0, pattern.length);
		if (BytesUtil.equals(tmp, pattern)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean endsWith(byte[] data, byte[] pattern) {
		byte[] tmp = new byte[pattern.length];
		System.arraycopy(data, data.length-pattern.length, tmp, 0, pattern.length);
		if (BytesUtil.equals(tmp, pattern)) {
			return true;
		} else {
			return false;
		}
	}

}
