/*
 * Takes characters only from a SipKeyboardView popup that it opens on focus or touch, and keeps
 * them in the input list, one entry per character. Each key flows from keyListener through protect
 * into input; refreshText then redraws the dots, and onInputChanged reports the counts to the
 * SipEditTextDelegator. The done key closes the popup before afterClickDown runs. Every read of
 * the characters goes through plainInput, which opens them with sessionKey, and its callers zero
 * the array after use. setServerRandom must come before getEncryptData, and setEncryptState
 * affects only characters typed after it.
 */
package com.lorvatix.mobile.sipedit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardView;
import com.lorvatix.mobile.sipkeyboard.SipResult;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An edit text that takes characters only from its own SipKeyboardView and shows each of them as a
 * dot. The characters are held apart from the text, sealed with a key of this view's own while the
 * encrypt state is on, and leave it only inside getEncryptData's SipResult:
 * <ul>
 * <li>a fresh 16-byte random key encrypts the input (UTF-8) and becomes encryptInput;</li>
 * <li>the first 16 bytes of SHA-256 over the server random (UTF-8) encrypt that random key, which
 * becomes encryptRandomNum.</li>
 * </ul>
 * Both are AES/CBC/PKCS5Padding with a random IV in front of the cipher text (cipher type 1, and
 * type 0, the default scheme), and
 * both are written as hex (output value type 1) or base64 (output value type 2).
 */
public class SipEditText extends EditText {
    /**
     * Shown in the view's text in place of each character.
     */
    protected static final char MASK_CHAR = '\u2022';
    private static final int CIPHER_TYPE_DEFAULT = 0;
    private static final int CIPHER_TYPE_AES = 1;
    private static final int OUTPUT_HEX = 1;
    private static final int OUTPUT_BASE64 = 2;
    /**
     * One generator, shared by all instances, for keys and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // One entry per typed character: its two bytes, or those bytes sealed with sessionKey.
    private final List<byte[]> input = new ArrayList<>();
    /**
     * Made once per view in init and never handed out, so only this view can open its sealed
     * entries.
     */
    private SecretKey sessionKey;
    private SipEditTextDelegator sipDelegator;
    private boolean lastCharacterShown;
    private SIPKeyboardType sipKeyboardType = SIPKeyboardType.QWERT_KEYBOARD;
    /**
     * Types 0 and 1 take the same path in getEncryptData; the setter accepts any value, and an
     * unknown one fails only there.
     */
    private int cipherType = CIPHER_TYPE_AES;
    private DisorderType disorderType = DisorderType.ALL;
    private String serverRandom;
    private boolean keyAnimation;
    /**
     * On by default; protect reads it per character, so the input may mix plain and sealed
     * entries.
     */
    private boolean encryptState = true;
    private boolean hasButtonClickSound;
    private boolean outsideDisappear = true;
    private String spaceKeyIcon;
    private int outputValueType = OUTPUT_HEX;
    /**
     * No practical limit unless set; maxInputLength reads it.
     */
    private int passwordMaxLength = Integer.MAX_VALUE;
    /**
     * Zero unless set, so getEncryptData's length check passes even on empty input.
     */
    private int passwordMinLength;
    /**
     * The open popup, if any; showSecurityKeyBoard replaces it and hideSecurityKeyBoard dismisses
     * it.
     */
    private PopupWindow keyboardWindow;

    /**
     * The only path by which characters enter input, since no input connection or key event can
     * add text.
     */
    private final SipKeyboardView.OnKeyPressListener keyListener = new SipKeyboardView.OnKeyPressListener() {
        @Override
        public void onCharacter(char c) {
            // Once the input is full, further keys are ignored without telling the delegator.
            if (input.size() >= maxInputLength()) {
                return;
            }
            input.add(protect(c));
            refreshText(true);
            onInputChanged(true);
        }

        @Override
        public void onDelete() {
            if (input.isEmpty()) {
                return;
            }
            // The removed entry is zeroed before it is dropped; a delete on empty input does
            // nothing.
            Arrays.fill(input.remove(input.size() - 1), (byte) 0);
            refreshText(false);
            onInputChanged(false);
        }

        @Override
        public void onDone() {
            // The popup is closed first because showSecurityKeyBoard returns early while it is
            // showing. A delegator that reopens the keyboard in afterClickDown, as SipDelegator
            // does, needs it closed.
            hideSecurityKeyBoard();
            onDoneKey();
        }
    };

    public SipEditText(Context context) {
        super(context);
        init();
    }

    public SipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The system soft keyboard never opens for this view, and without long-click no menu
        // appears to paste from.
        setShowSoftInputOnFocus(false);
        setLongClickable(false);
        try {
            // A fresh 128-bit AES key per view; if AES is unavailable, the constructor throws
            // IllegalStateException.
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            sessionKey = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setSipDelegator(SipEditTextDelegator sipDelegator) {
        this.sipDelegator = sipDelegator;
    }

    /** Whether the latest typed character shows plainly until the next key. */
    public void setLastCharacterShown(boolean lastCharacterShown) {
        this.lastCharacterShown = lastCharacterShown;
    }

    public void setSipKeyboardType(SIPKeyboardType sipKeyboardType) {
        this.sipKeyboardType = sipKeyboardType;
    }

    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public void setDisorderType(DisorderType disorderType) {
        this.disorderType = disorderType;
    }

    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    /** Whether character keys show an enlarged preview while held. */
    public void setKeyAnimation(boolean keyAnimation) {
        this.keyAnimation = keyAnimation;
    }

    public boolean isKeyAnimation() {
        return keyAnimation;
    }

    /** Whether characters typed from now on are held sealed in memory. */
    public void setEncryptState(boolean encryptState) {
        this.encryptState = encryptState;
    }

    public void setHasButtonClickSound(boolean hasButtonClickSound) {
        this.hasButtonClickSound = hasButtonClickSound;
    }

    /** Whether a touch outside the keyboard closes it. */
    public boolean isOutsideDisappear() {
        return outsideDisappear;
    }

    public void setOutsideDisappear(boolean outsideDisappear) {
        this.outsideDisappear = outsideDisappear;
    }

    /** A base64 image shown on the space key in place of the keyboard's own. */
    public String getSpaceKeyIcon() {
        return spaceKeyIcon;
    }

    public void setSpaceKeyIcon(String spaceKeyIcon) {
        this.spaceKeyIcon = spaceKeyIcon;
    }

    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    public void setPasswordMaxLength(int passwordMaxLength) {
        this.passwordMaxLength = passwordMaxLength;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    /**
     * Opens a freshly built (and so freshly shuffled) keyboard at the bottom of this view's window.
     * Does nothing while it is open or while this view is in no window.
     */
    public void showSecurityKeyBoard() {
        // The window token check keeps the popup from being shown before the view is attached.
        if ((keyboardWindow != null && keyboardWindow.isShowing()) || getWindowToken() == null) {
            return;
        }
        SipKeyboardView keyboard = new SipKeyboardView(getContext(), sipKeyboardType, disorderType, keyAnimation,
                hasButtonClickSound, spaceKeyIcon, keyListener);
        // The height is known before the popup shows, so the delegator can make room first; it
        // gets the same value again on dismiss.
        final int height = keyboard.getKeyboardHeight();
        onKeyboardShow(height);
        keyboardWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, height);
        // With outsideDisappear on, a touch outside closes the popup, and onTouchEvent reopens it
        // on the next tap of this view.
        keyboardWindow.setOutsideTouchable(outsideDisappear);
        keyboardWindow.setOnDismissListener(() -> onKeyboardHidden(height));
        keyboardWindow.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
    }

    protected void hideSecurityKeyBoard() {
        if (keyboardWindow != null && keyboardWindow.isShowing()) {
            keyboardWindow.dismiss();
        }
    }

    /**
     * Encrypts the input as the class comment says.
     *
     * @throws CodeException when the input is shorter than the minimum length, there is no server
     *                       random, the cipher or output type is unknown, or the cipher fails
     */
    public SipResult getEncryptData() throws CodeException {
        // The checks run in this order. Empty input with no server random fails with
        // INPUT_TOO_SHORT only if the minimum is above zero, and otherwise with
        // SERVER_RANDOM_EMPTY.
        if (input.size() < passwordMinLength) {
            throw new CodeException(CodeException.INPUT_TOO_SHORT, "input shorter than " + passwordMinLength);
        }
        if (serverRandom == null || serverRandom.isEmpty()) {
            throw new CodeException(CodeException.SERVER_RANDOM_EMPTY, "no server random");
        }
        if (cipherType != CIPHER_TYPE_AES && cipherType != CIPHER_TYPE_DEFAULT) {
            throw new CodeException(CodeException.CIPHER_TYPE_UNSUPPORTED, "cipher type " + cipherType);
        }
        if (outputValueType != OUTPUT_HEX && outputValueType != OUTPUT_BASE64) {
            throw new CodeException(CodeException.OUTPUT_TYPE_UNSUPPORTED, "output value type " + outputValueType);
        }
        char[] plain = plainInput();
        // The UTF-8 length can exceed the character count: "Aé" gives three bytes.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        // A new random key per call, so two calls on the same input give different results.
        byte[] randomKey = new byte[16];
        RANDOM.nextBytes(randomKey);
        try {
            // SHA-256 gives 32 bytes, and the first 16 make an AES-128 key; the same server random
            // always yields the same key.
            byte[] serverKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(serverRandom.getBytes(StandardCharsets.UTF_8)), 16);
            // For example, with eight ASCII characters: 8 bytes pad to 16, and the 16-byte IV
            // makes 32 bytes, 64 hex chars. The 16-byte key pads to 32, and the IV makes 48 bytes,
            // 96 hex chars.
            return new SipResult(encode(seal(randomKey, bytes)), encode(seal(serverKey, randomKey)));
        } catch (GeneralSecurityException e) {
            throw new CodeException(CodeException.ENCRYPT_FAILED, e);
        } finally {
            // Every plain copy and the random key are zeroed on success and on failure alike.
            Arrays.fill(plain, '\0');
            Arrays.fill(encoded.array(), (byte) 0);
            Arrays.fill(bytes, (byte) 0);
            Arrays.fill(randomKey, (byte) 0);
        }
    }

    /**
     * Which kinds of character the input holds, 1 for present and 0 for absent: upper-case letters,
     * lower-case letters, digits, and any other character.
     */
    public int[] getCipherAttributes() {
        // Each slot only goes from 0 to 1, so the order of characters does not matter: "abc123"
        // gives [0, 1, 1, 0] and "Ab1!" gives [1, 1, 1, 1]. Spaces and letters without case count
        // as other, and empty input gives all zeros.
        int[] attributes = new int[4];
        char[] plain = plainInput();
        for (char c : plain) {
            if (Character.isUpperCase(c)) {
                attributes[0] = 1;
            } else if (Character.isLowerCase(c)) {
                attributes[1] = 1;
            } else if (Character.isDigit(c)) {
                attributes[2] = 1;
            } else {
                attributes[3] = 1;
            }
        }
        Arrays.fill(plain, '\0');
        return attributes;
    }

    /** Whether the other edit text holds the same input as this one. */
    public boolean inputEqualsWith(SipEditText other) {
        // Compares the revealed characters, so entries sealed under different session keys, or
        // kept plain, still match when their characters do.
        char[] mine = plainInput();
        char[] theirs = other.plainInput();
        try {
            return Arrays.equals(mine, theirs);
        } finally {
            Arrays.fill(mine, '\0');
            Arrays.fill(theirs, '\0');
        }
    }

    public void clear() {
        // Entries are zeroed before removal, and the delegator hears (0, 0) directly rather than
        // through onInputChanged.
        for (byte[] entry : input) {
            Arrays.fill(entry, (byte) 0);
        }
        input.clear();
        refreshText(false);
        if (sipDelegator != null) {
            sipDelegator.onTextChangeListener(0, 0);
        }
    }

    /** The most characters the keyboard may type into this view. */
    protected int maxInputLength() {
        // Subclasses may override this to cap the input differently.
        return passwordMaxLength;
    }

    /** One character was typed (added) or deleted. */
    protected void onInputChanged(boolean added) {
        if (sipDelegator == null) {
            return;
        }
        char[] plain = plainInput();
        // Counts every character except the plain space; for example, "a b" reports 3 and 2.
        int withoutSpace = 0;
        for (char c : plain) {
            withoutSpace += c == ' ' ? 0 : 1;
        }
        Arrays.fill(plain, '\0');
        // plain.length still holds the count after the wipe, which only zeroes the contents.
        sipDelegator.onTextChangeListener(plain.length, withoutSpace);
    }

    /** The keyboard's finishing key was pressed, after the keyboard closed. */
    protected void onDoneKey() {
        // With no delegator set, the done key only closes the keyboard.
        if (sipDelegator != null) {
            sipDelegator.afterClickDown(this);
        }
    }

    protected void onKeyboardShow(int height) {
        if (sipDelegator != null) {
            sipDelegator.beforeKeyboardShow(this, height);
        }
    }

    protected void onKeyboardHidden(int height) {
        if (sipDelegator != null) {
            sipDelegator.afterKeyboardHidden(this, height);
        }
    }

    // The text holds one dot per character; only the last may show plainly, and only right after
    // it was typed.
    private void refreshText(boolean typed) {
        char[] shown = new char[input.size()];
        Arrays.fill(shown, MASK_CHAR);
        // For example, after x is typed following two characters with lastCharacterShown on, the
        // text is "••x"; the next key or a delete turns it back into a dot.
        if (typed && lastCharacterShown) {
            shown[shown.length - 1] = reveal(input.get(input.size() - 1));
        }
        setText(new String(shown));
        // Keeps the cursor after the last dot.
        setSelection(shown.length);
    }

    /**
     * Returns a fresh array that the caller must zero; every caller here does.
     */
    private char[] plainInput() {
        char[] plain = new char[input.size()];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = reveal(input.get(i));
        }
        return plain;
    }

    private byte[] protect(char c) {
        // Splits the char into its high and low bytes, so 'A' (0x0041) gives {0x00, 0x41}.
        byte[] plain = {(byte) (c >> 8), (byte) c};
        if (!encryptState) {
            // This return comes before the try, so the finally does not zero the array that is
            // kept.
            return plain;
        }
        try {
            // A fresh 12-byte IV per character; the stored entry is the IV, two cipher bytes and a
            // 16-byte tag, 30 bytes in all.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new GCMParameterSpec(128, iv));
            return concat(iv, cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    // Plain entries are two bytes long; sealed ones are longer.
    private char reveal(byte[] entry) {
        byte[] plain = entry;
        // Length tells the two forms apart: 2 bytes is plain, and 30 bytes is sealed, with the IV
        // in front.
        if (entry.length > 2) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, entry, 0, 12));
                plain = cipher.doFinal(entry, 12, entry.length - 12);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // Recombines the two bytes, the reverse of protect.
        char c = (char) (((plain[0] & 0xff) << 8) | (plain[1] & 0xff));
        // Only the decrypted copy is zeroed; the stored entry stays as it is.
        if (plain != entry) {
            Arrays.fill(plain, (byte) 0);
        }
        return c;
    }

    private static byte[] seal(byte[] key, byte[] data) throws GeneralSecurityException {
        // A random 16-byte IV each time, put in front of the cipher text so both come back in one
        // array.
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return concat(iv, cipher.doFinal(data));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private String encode(byte[] data) {
        if (outputValueType == OUTPUT_BASE64) {
            // NO_WRAP keeps the output on one line.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
        // Lowercase hex, two digits per byte: 0x05 gives 05 and 0xa7 gives a7.
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus opens the keyboard and losing it closes it.
        if (focused) {
            showSecurityKeyBoard();
        } else {
            hideSecurityKeyBoard();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap reopens the keyboard after an outside touch or the done key closed it while focus
        // stayed here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showSecurityKeyBoard();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is closed so it does not stay open after this view leaves its window.
        hideSecurityKeyBoard();
        super.onDetachedFromWindow();
    }

    // No input method, hardware key or clipboard may put text here; only the back key passes.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key keeps its normal handling; every other key is swallowed.
        return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyDown(keyCode, event) : true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event) : true;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Cut, copy, paste and select actions are swallowed without effect.
        return true;
    }
}
