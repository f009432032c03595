/*
 * Checks the SEED_CBC cipher with a fixed 16-byte key and IV. It covers round trips with block
 * padding, the effect of the IV, and rejection of a wrong key or truncated ciphertext.
 */
package dorlato.codeguard.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class SEED_CBCTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();

    @Test
    public void roundTripPadsToWholeBlocks() throws Exception {
        for (int len : new int[] { 0, 1, 15, 16, 33 }) {
            byte[] plain = new byte[len];
            Arrays.fill(plain, (byte) 'a');
            byte[] enc = new SEED_CBC(KEY, IV).encrypt(plain);
            // Padding always adds at least one byte, so lengths 0, 1, 15, 16 and 33 encrypt to 16,
            // 16, 16, 32 and 48 bytes.
            assertEquals((len / 16 + 1) * 16, enc.length);
            assertArrayEquals(plain, new SEED_CBC(KEY, IV).decrypt(enc));
        }
        byte[] a = new SEED_CBC(KEY, IV).encrypt("same text".getBytes());
        // Using the key as the IV changes the ciphertext of the same text, so the IV takes part in
        // the result.
        byte[] b = new SEED_CBC(KEY, KEY).encrypt("same text".getBytes());
        assertFalse(Arrays.equals(a, b));
    }

    @Test
    public void wrongKeyOrCutDataFails() throws Exception {
        byte[] enc = new SEED_CBC(KEY, IV).encrypt("device report {\"DI\":\"x\"}".getBytes());
        try {
            new SEED_CBC("another key 1234".getBytes(), IV).decrypt(enc);
            fail("wrong key decrypted");
        } catch (Exception expected) {
        }
        try {
            // Dropping 3 bytes leaves a length that is not a multiple of 16, and decrypt must
            // reject it.
            new SEED_CBC(KEY, IV).decrypt(Arrays.copyOf(enc, enc.length - 3));
            fail("partial block decrypted");
        } catch (Exception expected) {
        }
    }
}
