/*
 * Tests the byte helpers. Base64 output is compared with the JDK encoder and round-tripped. Big
 * integers are turned into fixed-length arrays, and byte arrays are joined, sliced, searched and
 * printed as hex. A string-keyed en_de call is also round-tripped. Each test covers the success
 * path, then the inputs the helpers refuse, which give null or an IllegalArgumentException.
 */
package dorlato.codeguard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Test;

public class CodecTest {

    @Test
    public void base64RoundTripAndStandardForm() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        // Lengths 0 to 7 cover every padding case: a length of 1 mod 3 ends in two '=', 2 mod 3 in
        // one, 0 mod 3 in none. Decoding is checked only for a length above 0, because decode
        // answers null for an empty string, as asserted below.
        for (int len = 0; len <= 7; len++) {
            byte[] data = BytesUtil.subBytes(all, 250 - len, 250);
            String enc = Base64.encode(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), enc);
            if (len > 0) assertArrayEquals(data, Base64.decode(enc));
        }
        assertArrayEquals(all, Base64.decode(Base64.encode(all)));
        assertNull(Base64.encode(null));
        // "abc" is three characters, not a multiple of four, and decodes to null instead of
        // throwing.
        assertNull(Base64.decode("abc"));
        assertNull(Base64.decode(""));
    }

    @Test
    public void bytesUtilRoundTripsAndBounds() {
        BigInteger big = new BigInteger("ff00ff", 16);
        // 0xff00ff needs three bytes, so at length 5 it gets two leading zero bytes, big-endian,
        // and reads back as the same positive number.
        byte[] fixed = BytesUtil.toFixedLenByteArray(big, 5);
        assertArrayEquals(new byte[] { 0, 0, (byte) 0xff, 0, (byte) 0xff }, fixed);
        assertEquals(big, new BigInteger(1, fixed));
        // Zero, a negative value and 2^40 are all refused for five bytes; 2^40 has 41 bits and
        // needs six bytes.
        for (BigInteger bad : new BigInteger[] { BigInteger.ZERO, BigInteger.valueOf(-1), BigInteger.ONE.shiftLeft(40) }) {
            try {
                BytesUtil.toFixedLenByteArray(bad, 5);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }

        byte[] a = { 1, 2, 3 }, b = { 4, 5 };
        byte[] ab = BytesUtil.add(a, b);
        assertArrayEquals(a, BytesUtil.subBytes(ab, 0, 3));
        assertArrayEquals(b, BytesUtil.subBytes(ab, 3));
        // The four-argument add appends one byte of b from offset 1, so only 5 follows 1, 2, 3.
        assertArrayEquals(new byte[] { 1, 2, 3, 5 }, BytesUtil.add(a, b, 1, 1));
        // subBytes answers null when the end is before the start, or when the end is past the
        // array, as with 6 on five bytes.
        assertNull(BytesUtil.subBytes(ab, 3, 2));
        assertNull(BytesUtil.subBytes(ab, 0, 6));
        // The search starts at index 1, so the match at 0 is skipped and the one at 2 is found;
        // lastIndexOf finds the same match from the end.
        assertEquals(2, BytesUtil.indexOf(new byte[] { 9, 1, 9, 1 }, new byte[] { 9, 1 }, 1));
        assertEquals(2, BytesUtil.lastIndexOf(new byte[] { 9, 1, 9, 1 }, new byte[] { 9, 1 }));
        // A match that starts only at 0 is not found when the search begins at 1.
        assertEquals(-1, BytesUtil.indexOf(new byte[] { 9, 1 }, new byte[] { 9, 1 }, 1));
        assertEquals("00ff10", HexUtil.toString(new byte[] { 0, (byte) 0xff, 0x10 }));
    }

    @Test
    public void aesEnDeRoundTripAndWrongKey() throws Exception {
        // Mode 1 encrypts and mode 2 decrypts under the same key string; mode 3 answers an empty
        // string.
        String enc = BtwUtil.en_de(1, "key-one", "odex hash value");
        assertEquals("odex hash value", BtwUtil.en_de(2, "key-one", enc));
        assertEquals("", BtwUtil.en_de(3, "key-one", enc));
        try {
            // Decrypting with a different key string must throw IllegalArgumentException.
            BtwUtil.en_de(2, "key-two", enc);
            fail("wrong key decrypted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
