/*
 * A FrameLayout of KeyView children placed by margins. build gets the current type's keys from
 * KeyListBuilder, shuffles their frames, and turns each frame into a rounded size and position.
 * Each KeyView handles its own touches for the preview and its own clicks for dispatch. Shift only
 * relabels the existing views, while the mode keys change type and rebuild everything, which also
 * reshuffles. Width and height are fixed in the constructor. Typed characters, delete and done go
 * to the listener, which is called without a null check, so it must not be null.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvatix.mobile.util.UiUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The on-screen keyboard of the secure edit texts. It lays out the keys that KeyListBuilder builds
 * for its type, swaps keys about as the DisorderType says each time it is built, handles shift and
 * the letter/symbol switch itself, and hands every other press to its listener. It is the only way
 * input reaches a secure edit text.
 */
public class SipKeyboardView extends FrameLayout {
    public interface OnKeyPressListener {
        void onCharacter(char c);

        void onDelete();

        void onDone();
    }

    private final KeyboardResources resources;
    private final DisorderType disorderType;
    /**
     * When false, no preview is ever shown.
     */
    private final boolean keyAnimation;
    private final boolean clickSound;
    /**
     * Tried before the key's own image; the key's image is used when this gives no bitmap.
     */
    private final String spaceKeyIcon;
    private final OnKeyPressListener listener;
    private final int kbWidth;
    /**
     * Set once from the starting type, so switching between letters and symbols keeps the same
     * height.
     */
    private final int kbHeight;
    private final SecureRandom random = new SecureRandom();
    private SIPKeyboardType type;
    /**
     * Shared by all keys. build never resets it, so shift stays on through a switch to symbols and
     * back.
     */
    private boolean shifted;
    /**
     * Created on the first preview. build drops it because removeAllViews has already detached it.
     */
    private TextView preview;

    public SipKeyboardView(Context context, SIPKeyboardType type, DisorderType disorderType, boolean keyAnimation,
                           boolean clickSound, String spaceKeyIcon, OnKeyPressListener listener) {
        super(context);
        this.resources = new KeyboardResources(context);
        this.type = type;
        this.disorderType = disorderType;
        this.keyAnimation = keyAnimation;
        this.clickSound = clickSound;
        this.spaceKeyIcon = spaceKeyIcon;
        this.listener = listener;
        // Keys are laid out across the full display width, not the view's measured width.
        this.kbWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.kbHeight = UiUtils.dpToPx(context, heightDp(type));
        setBackgroundColor(0xFFD2D5DB);
        // build runs last, so every field it reads is already set.
        build();
    }

    public int getKeyboardHeight() {
        return kbHeight;
    }

    // Letters and symbols share one height, so switching between them does not move the page.
    private static int heightDp(SIPKeyboardType type) {
        switch (type) {
            case NUMBER_KEYBOARD:
                return 216;
            case NUMBER_DECIMAL_KEYBOARD:
            case IDENTITY_KEYBOARD:
                return 246;
            default:
                return 240;
        }
    }

    /**
     * Reads the current type, which the mode keys change; QWERT_KEYBOARD and any type not listed
     * get the letter layout.
     */
    private KeyboardLayout createLayout() {
        switch (type) {
            case NUMBER_KEYBOARD:
                return KeyboardLayout.createNumberLayout(kbWidth, kbHeight);
            case NUMBER_DECIMAL_KEYBOARD:
                return KeyboardLayout.createDecimalLayout(kbWidth, kbHeight);
            case IDENTITY_KEYBOARD:
                return KeyboardLayout.createIdentityLayout(kbWidth, kbHeight);
            case SYMBOL_KEYBOARD:
                return KeyboardLayout.createSymbolLayout(kbWidth, kbHeight);
            default:
                return KeyboardLayout.createQwertyLayout(kbWidth, kbHeight);
        }
    }

    private void build() {
        // Removes every child, the preview included, so preview is cleared as well and showPreview
        // makes a fresh one.
        removeAllViews();
        preview = null;
        List<KeyboardKey> keys = new KeyListBuilder(createLayout(), resources).buildKeys();
        // Shuffling happens before any view exists, because a view reads its key's frame only when
        // it is created.
        shuffle(keys);
        for (KeyboardKey key : keys) {
            // Edges are rounded, not sizes, so neighbouring keys neither overlap nor part.
            LayoutParams params = new LayoutParams(Math.round(key.x + key.width) - Math.round(key.x),
                    Math.round(key.y + key.height) - Math.round(key.y));
            // For example, x = 10.4 and width = 95.04 give margin 10 and width round(105.44) - 10
            // = 95.
            params.leftMargin = Math.round(key.x);
            params.topMargin = Math.round(key.y);
            addView(new KeyView(key), params);
        }
    }

    /** Deals the frames of the keys that may move out again in a random order. */
    private void shuffle(List<KeyboardKey> keys) {
        // Each key keeps its place in the list and only the frames are dealt out. With NONE
        // nothing is collected, so the layout stays as built.
        List<KeyboardKey> moving = new ArrayList<>();
        for (KeyboardKey key : keys) {
            // ALL moves every character key and ONLY_DIGITAL only the digits. On the decimal and
            // identity pads, '.' and 'X' move only under ALL. Every character key in the tables is
            // one unit wide and as tall as the other keys, so swapping frames keeps key sizes the
            // same.
            if (disorderType == DisorderType.ALL ? KeyLabels.isCharacter(key.code)
                    : disorderType == DisorderType.ONLY_DIGITAL && KeyLabels.isDigit(key.code)) {
                moving.add(key);
            }
        }
        List<float[]> frames = new ArrayList<>();
        for (KeyboardKey key : moving) {
            frames.add(new float[]{key.x, key.y, key.width, key.height});
        }
        // A new order is drawn on every build, including each switch between letters and symbols.
        Collections.shuffle(frames, random);
        for (int i = 0; i < moving.size(); i++) {
            KeyboardKey key = moving.get(i);
            float[] frame = frames.get(i);
            key.x = frame[0];
            key.y = frame[1];
            key.width = frame[2];
            key.height = frame[3];
        }
    }

    /**
     * Relabels the existing views in place after shift, and keeps a held key's alternate label.
     * The instanceof check skips the preview TextView.
     */
    private void refreshLabels() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof KeyView) {
                KeyView keyView = (KeyView) getChildAt(i);
                keyView.showLabel(keyView.isPressed());
            }
        }
    }

    private void showPreview(KeyView keyView) {
        KeyboardKey key = keyView.key;
        if (preview == null) {
            preview = new TextView(getContext());
            preview.setGravity(Gravity.CENTER);
            addView(preview);
        }
        preview.setText(keyView.getText());
        preview.setTextColor(key.textColor);
        // 1.5 times the key's text size, matching the 1.5 times frame that previewSizes gives.
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.textSize * 1.5f);
        preview.setBackground(copy(key.backgrounds[0]));
        LayoutParams params = new LayoutParams(key.previewWidth, key.previewHeight);
        // The preview is centred over the key, then held inside the keyboard's width. For example,
        // a 95 px key at x = 10 with a 143 px preview would start at -14, so it is held at 0.
        params.leftMargin = Math.max(0, Math.min(kbWidth - key.previewWidth, Math.round(key.x + (key.width - key.previewWidth) / 2)));
        // Bottom-aligned with the key so it grows upward. A top-row preview is held at 0 and
        // reaches down over the key instead.
        params.topMargin = Math.max(0, Math.round(key.y + key.height - key.previewHeight));
        preview.setLayoutParams(params);
        preview.setVisibility(VISIBLE);
        // Raises the preview above the keys that build added earlier.
        preview.bringToFront();
    }

    private void hidePreview() {
        if (preview != null) {
            preview.setVisibility(GONE);
        }
    }

    // Keys share the drawables of KeyboardResources, so each view draws its own copy.
    private static Drawable copy(Drawable drawable) {
        // newDrawable makes a separate drawable and mutate gives it its own state, so a change
        // made on one key never reaches the others.
        return drawable == null ? null : drawable.getConstantState().newDrawable().mutate();
    }

    private final class KeyView extends TextView implements View.OnClickListener, View.OnTouchListener {
        final KeyboardKey key;

        KeyView(KeyboardKey key) {
            super(SipKeyboardView.this.getContext());
            this.key = key;
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, key.textSize);
            setSoundEffectsEnabled(clickSound);
            // The pressed state is added only when there is a pressed drawable. The empty state
            // set goes last because StateListDrawable uses the first state that matches.
            if (key.backgrounds != null) {
                StateListDrawable background = new StateListDrawable();
                if (key.backgrounds[1] != null) {
                    background.addState(new int[]{android.R.attr.state_pressed}, copy(key.backgrounds[1]));
                }
                background.addState(new int[0], copy(key.backgrounds[0]));
                setBackground(background);
            }
            if (key.code == KeyLabels.CODE_SPACE) {
                // The edit text's icon where it is an image, else the keyboard's own.
                Bitmap icon = UiUtils.decodeBase64Bitmap(spaceKeyIcon);
                // Uses the key's own image when the edit text's icon does not decode.
                showImage(icon != null ? icon : UiUtils.decodeBase64Bitmap(key.primaryLabel));
            }
            showLabel(false);
            setOnClickListener(this);
            setOnTouchListener(this);
        }

        private void showImage(Bitmap bitmap) {
            if (bitmap == null || bitmap.getHeight() == 0) {
                return;
            }
            // Fits the image within 40% of the key's height and 80% of its width, keeping its
            // proportions. For example, a 60×20 bitmap on a 380×50 px key gets scale min(1.0,
            // 5.07) = 1.
            float scale = Math.min(key.height * 0.4f / bitmap.getHeight(), key.width * 0.8f / Math.max(1, bitmap.getWidth()));
            Drawable image = new BitmapDrawable(getResources(), bitmap);
            image.setBounds(0, 0, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
            // The image goes on top of the text area. Space keys never get text, because showLabel
            // returns early for them.
            setCompoundDrawables(null, image, null, null);
        }

        /** The secondary label and hint colour stand in while the key is pressed or shift is on. */
        void showLabel(boolean pressed) {
            if (key.code == KeyLabels.CODE_SPACE) {
                return;
            }
            // Shift keeps its alternate label while it is on, so its state stays visible after it
            // is released.
            boolean alternate = pressed || (key.code == KeyLabels.CODE_SHIFT && shifted);
            String label = alternate && key.secondaryLabel != null ? key.secondaryLabel : key.primaryLabel;
            if (label == null) {
                // Locale.ROOT keeps the upper-casing the same whatever the device's locale.
                label = shifted ? key.keyText.toUpperCase(Locale.ROOT) : key.keyText;
            }
            setText(label);
            setTextColor(alternate ? key.hintColor : key.textColor);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // TextView's constructor may reach here before the key is set.
            if (key != null) {
                showLabel(pressed);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the click and the pressed state go on as usual. Only keys with
            // a positive previewWidth, the character keys, show a preview.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && keyAnimation && key.previewWidth > 0) {
                showPreview(this);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                hidePreview();
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            switch (key.code) {
                case KeyLabels.CODE_SHIFT:
                    // Only relabels; nothing is sent to the listener.
                    shifted = !shifted;
                    refreshLabels();
                    break;
                case KeyLabels.CODE_TO_SYMBOL:
                    // Makes new keys, so the symbols are shuffled afresh; kbHeight does not
                    // change.
                    type = SIPKeyboardType.SYMBOL_KEYBOARD;
                    build();
                    break;
                case KeyLabels.CODE_TO_LETTER:
                    type = SIPKeyboardType.QWERT_KEYBOARD;
                    build();
                    break;
                case KeyLabels.CODE_DELETE:
                    listener.onDelete();
                    break;
                case KeyLabels.CODE_DONE:
                    listener.onDone();
                    break;
                default:
                    // Only printable codes reach here; shift upper-cases letters and leaves digits
                    // and symbols as they are.
                    char c = (char) key.code;
                    listener.onCharacter(shifted ? Character.toUpperCase(c) : c);
                    break;
            }
        }
    }
}
