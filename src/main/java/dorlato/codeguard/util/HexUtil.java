/*
 * Turns a byte array into hex, two characters per byte in array order; an empty array gives an
 * empty string.
 */
package dorlato.codeguard.util;

public class HexUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex, two digits a byte; callers that compare with upper-case hex (AgentManager.getHash)
	 * upper-case it themselves.
	 */
	public static String toString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The 0x0F mask drops the sign bits that shifting a negative byte brings in: 0xAB
			// (-85) gives 10 and 11, so "ab".
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
