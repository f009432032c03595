/*
 * Turns a KeyboardLayout's parallel per-key arrays into KeyboardKey objects, one per entry of
 * codes. buildKeys walks each index and calls the private getters. Each getter either reads that
 * index from the layout or derives a label, text size, colour or background from the layout type
 * and key code, drawing on KeyboardResources. Neither the layout nor the resources change here, so
 * repeated builds each return a new list.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

class KeyListBuilder {
    private final KeyboardLayout config;
    private final KeyboardResources resources;

    KeyListBuilder(KeyboardLayout config, KeyboardResources resources) {
        this.config = config;
        this.resources = resources;
    }

    /**
     * Picks the background array in three branches by type: NUMBER_KEYBOARD, then decimal and
     * identity together, then every other type, including QWERTY and symbol. Number-keyboard
     * delete and done share one array, while on decimal and identity keyboards done gets null
     * instead of an array. Unlisted codes take their branch's default, e.g. a digit on the number
     * keyboard yields numberKeyDrawables.
     */
    private Drawable[] pickBackground(int i) {
        if (config.type == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (getKeyCode(i)) {
                case KeyLabels.CODE_DELETE:
                case KeyLabels.CODE_DONE:
                    return resources.numberSpecialKeyDrawables;
                default:
                    return resources.numberKeyDrawables;
            }
        } else if (config.type == SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD || config.type == SIPKeyboardType.IDENTITY_KEYBOARD) {
            switch (getKeyCode(i)) {
                case KeyLabels.CODE_DELETE:
                    return resources.numericDeleteDrawables;
                case KeyLabels.CODE_DONE:
                    return null;
                default:
                    return resources.numericKeyDrawables;
            }
        } else {
            switch (getKeyCode(i)) {
                case KeyLabels.CODE_TO_LETTER:
                case KeyLabels.CODE_TO_SYMBOL:
                    return resources.confirmKeyDrawables;
                case KeyLabels.CODE_DELETE:
                case KeyLabels.CODE_SHIFT:
                    return resources.functionKeyDrawables;
                case KeyLabels.CODE_DONE:
                    return resources.enterKeyDrawables;
                case KeyLabels.CODE_SPACE:
                    return resources.spaceKeyDrawables;
                default:
                    return resources.letterKeyDrawables;
            }
        }
    }

    /**
     * Every per-index getter below reads index i of a layout array, so each array must be at least
     * as long as codes or an ArrayIndexOutOfBoundsException is thrown.
     */
    private int getKeyCode(int i) {
        return config.codes[i];
    }

    private float getX(int i) {
        return config.xs[i];
    }

    private float getY(int i) {
        return config.ys[i];
    }

    private float getWidth(int i) {
        return config.widths[i];
    }

    private float getHeight(int i) {
        return config.heights[i];
    }

    private int getPreviewWidth(int i) {
        return config.previewWidths[i];
    }

    private int getPreviewHeight(int i) {
        return config.previewHeights[i];
    }

    private String getKeyText(int i) {
        return KeyLabels.labelFor(getKeyCode(i));
    }

    /**
     * Only NUMBER_KEYBOARD is special-cased. Decimal and identity keyboards take the else branch,
     * so their delete key uses deleteLabels[0] like the letter layouts. Element 0 of each label
     * pair goes here and element 1 to getSecondaryLabel.
     */
    private String getPrimaryLabel(int i) {
        if (config.type == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (config.codes[i]) {
                case KeyLabels.CODE_DELETE:
                    return resources.numberDeleteLabels[0];
                default:
                    return null;
            }
        } else {
            switch (config.codes[i]) {
                case KeyLabels.CODE_DELETE:
                    return resources.deleteLabels[0];
                case KeyLabels.CODE_SHIFT:
                    return resources.shiftLabels[0];
                case KeyLabels.CODE_SPACE:
                    // The space key carries the image string as its label, the same value in both
                    // the primary and secondary slots.
                    return resources.imageData;
                default:
                    return null;
            }
        }
    }

    private String getSecondaryLabel(int i) {
        if (config.type == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (config.codes[i]) {
                case KeyLabels.CODE_DELETE:
                    return resources.numberDeleteLabels[1];
                default:
                    return null;
            }
        } else {
            switch (config.codes[i]) {
                case KeyLabels.CODE_DELETE:
                    return resources.deleteLabels[1];
                case KeyLabels.CODE_SHIFT:
                    return resources.shiftLabels[1];
                case KeyLabels.CODE_SPACE:
                    return resources.imageData;
                default:
                    return null;
            }
        }
    }

    /**
     * Sizes depend only on type and code. Example: on NUMBER_KEYBOARD done gets 24 and a digit 30;
     * on any other type, including the decimal keyboard, done gets 20 and a digit 24.
     */
    private int getTextSize(int i) {
        SIPKeyboardType type = config.type;
        int keyCode = getKeyCode(i);
        if (type == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (keyCode) {
                case KeyLabels.CODE_DONE:
                    return 24;
                default:
                    return 30;
            }
        } else {
            switch (keyCode) {
                case KeyLabels.CODE_TO_LETTER:
                case KeyLabels.CODE_TO_SYMBOL:
                case KeyLabels.CODE_DONE:
                    return 20;
                default:
                    return 24;
            }
        }
    }

    /**
     * Numeric-style keyboards use one colour for every key; elsewhere only the done key differs,
     * taking -1 while the rest take -13090467.
     */
    private int getTextColor(int i) {
        if (config.type == SIPKeyboardType.NUMBER_KEYBOARD || config.type == SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD || config.type == SIPKeyboardType.IDENTITY_KEYBOARD) {
            return -13090467;
        }
        switch (getKeyCode(i)) {
            case KeyLabels.CODE_DONE:
                return -1;
            default:
                return -13090467;
        }
    }

    /**
     * Every path returns -13090467, whatever the type or code.
     */
    private int getHintColor(int i) {
        if (config.type == SIPKeyboardType.NUMBER_KEYBOARD || config.type == SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD || config.type == SIPKeyboardType.IDENTITY_KEYBOARD) {
            return -13090467;
        }
        switch (getKeyCode(i)) {
            default:
                return -13090467;
        }
    }

    /**
     * Builds keys in table order, so list position i matches layout index i, and an empty codes
     * array gives an empty list. Arguments follow the KeyboardKey constructor's parameter order,
     * so swapping two same-typed getters here would swap those fields.
     */
    List<KeyboardKey> buildKeys() {
        List<KeyboardKey> keyList = new ArrayList<>();
        for (int i = 0; i < config.codes.length; i++) {
            keyList.add(new KeyboardKey(
                    getX(i),
                    getY(i),
                    getWidth(i),
                    getHeight(i),
                    getPreviewWidth(i),
                    getPreviewHeight(i),
                    getKeyText(i),
                    getPrimaryLabel(i),
                    getSecondaryLabel(i),
                    getTextSize(i),
                    getTextColor(i),
                    getHintColor(i),
                    getKeyCode(i),
                    pickBackground(i)));
        }
        return keyList;
    }
}
