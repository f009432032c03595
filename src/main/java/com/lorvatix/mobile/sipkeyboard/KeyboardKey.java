/*
 * Holds everything SipKeyboardView needs to place, draw and dispatch one key: a mutable frame plus
 * fixed labels, colours, code and backgrounds. KeyListBuilder creates the keys.
 * SipKeyboardView.shuffle then rewrites only the four frame fields, before any view exists, so
 * each KeyView and its preview read the frame as it stands after the shuffle.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.graphics.drawable.Drawable;

/**
 * One key of a built keyboard. The frame (x, y, width, height, in pixels of the keyboard) may be
 * swapped with another key's when the keyboard is shuffled; everything else is fixed.
 */
class KeyboardKey {
    /**
     * Not final because shuffle rewrites the frame; build then turns the frame into view margins
     * and sizes.
     */
    float x;
    float y;
    float width;
    float height;
    /** Width in pixels of the enlarged preview shown while the key is held; 0 for none. */
    final int previewWidth;
    /** Height in pixels of that preview; 0 for none. */
    final int previewHeight;
    /**
     * The key's own character. It becomes the label when primaryLabel is null, upper-cased while
     * shift is on.
     */
    final String keyText;
    /** Shown on the key instead of keyText when set; the space key's is a base64 image. */
    final String primaryLabel;
    /** Shown instead of primaryLabel while the key is pressed or switched on (shift). */
    final String secondaryLabel;
    final int textSize;
    final int textColor;
    final int hintColor;
    /**
     * Decides both what a press does and whether the key can move in a shuffle.
     */
    final int code;
    /** Normal and pressed backgrounds; the array, or its second entry, may be null. */
    final Drawable[] backgrounds;

    KeyboardKey(float x, float y, float width, float height, int previewWidth, int previewHeight, String keyText, String primaryLabel,
                String secondaryLabel, int textSize, int textColor, int hintColor, int code, Drawable[] backgrounds) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.keyText = keyText;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.textSize = textSize;
        this.textColor = textColor;
        this.hintColor = hintColor;
        this.code = code;
        this.backgrounds = backgrounds;
    }
}
