/*
 * Drives an SipEditText's pop-up keyboard under Robolectric and reverses its encrypted output on
 * the JVM. window gives a live activity root to attach fields to. type opens the field's keyboard,
 * takes the latest pop-up window from the application shadow, and clicks keys that key finds by
 * label among the keyboard's direct children. open decrypts a SipResult in two steps: a key
 * derived from the server random opens the random key, and the random key opens the input.
 */
package com.lorvatix.mobile.sipedit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvatix.mobile.sipkeyboard.SipResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Test support: a window for the edit texts, key presses on their keyboard, and the server's side of the cipher. */
public final class SipKeys {
    private SipKeys() {
    }

    public static LinearLayout window() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        return root;
    }

    /** Opens the field's keyboard and clicks the keys with these labels, one after another. */
    public static PopupWindow type(SipEditText field, String... labels) {
        field.showSecurityKeyBoard();
        // The latest pop-up is assumed to be the one showSecurityKeyBoard just opened. If none was
        // shown, isShowing fails at once.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        for (String label : labels) {
            key((ViewGroup) popup.getContentView(), label).performClick();
        }
        return popup;
    }

    public static View key(ViewGroup keyboard, String label) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View child = keyboard.getChildAt(i);
            // contentEquals compares characters only, so a styled label still matches. The first
            // child whose label matches wins.
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        // fail throws an AssertionError, so the return after it is never reached; it only
        // satisfies the compiler.
        fail("no key " + label);
        return null;
    }

    /** What the server does: opens the random key with the server random, then the input with it. */
    public static String open(SipResult result, String serverRandom, boolean base64) throws Exception {
        // The key is always the first 16 bytes of SHA-256 over the UTF-8 random, which makes it
        // AES-128 whatever the random's length.
        byte[] serverKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(serverRandom.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] randomKey = aes(serverKey, decode(result.getEncryptRandomNum(), base64));
        return new String(aes(randomKey, decode(result.getEncryptInput(), base64)), StandardCharsets.UTF_8);
    }

    private static byte[] decode(String text, boolean base64) {
        return base64 ? Base64.getDecoder().decode(text) : HexFormat.of().parseHex(text);
    }

    /**
     * Each ciphertext carries its IV in its first 16 bytes, and the rest is CBC data with PKCS5
     * padding. A 36-byte input, for example, gives a 16-byte IV and 20 bytes of data, which
     * doFinal rejects because 20 is not a multiple of the 16-byte block.
     */
    private static byte[] aes(byte[] key, byte[] ivAndData) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndData, 0, 16));
        return cipher.doFinal(ivAndData, 16, ivAndData.length - 16);
    }
}
