package com.lorvatix.mobile.sipkeyboard;

/**
 * Describes a keyboard as parallel per-key arrays. Entry i of every array belongs to the same key,
 * so all arrays must be at least as long as codes.
 */
class KeyboardLayout {
    final SIPKeyboardType type;
    final int[] codes;
    final float[] xs;
    final float[] ys;
    final float[] widths;
    final float[] heights;
    final int[] styles;
    final int[] pressStyles;

    /**
     * The arrays are stored as given, without copying. Changing one afterwards changes this
     * layout.
     */
    private KeyboardLayout(SIPKeyboardType type, int[] codes, float[] xs, float[] ys, float[] widths, float[] heights, int[] styles, int[] pressStyles) {
        this.type = type;
        this.codes = codes;
        this.xs = xs;
        this.ys = ys;
        this.widths = widths;
        this.heights = heights;
        this.styles = styles;
        this.pressStyles = pressStyles;
    }

    /**
     * Horizontal values (xs, widths) scale with kbWidth and vertical values (ys, heights) with
     * kbHeight. Swapping the two would distort the key grid.
     */
    static KeyboardLayout createQwertyLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.QWERT_KEYBOARD,
                AuthStrings.QwertyLayout.codes,
                AuthStrings.scale(kbWidth, AuthStrings.QwertyLayout.xs),
                AuthStrings.scale(kbHeight, AuthStrings.QwertyLayout.ys),
                AuthStrings.scale(kbWidth, AuthStrings.QwertyLayout.widths),
                AuthStrings.scale(kbHeight, AuthStrings.QwertyLayout.heights),
                AuthStrings.QwertyLayout.styles(kbWidth),
                AuthStrings.QwertyLayout.pressStyles(kbHeight));
    }

    /**
     * The type set here decides which background, label, size and colour tables KeyListBuilder
     * applies.
     */
    static KeyboardLayout createNumberLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_KEYBOARD,
                AuthStrings.NumberLayout.codes,
                AuthStrings.scale(kbWidth, AuthStrings.NumberLayout.xs),
                AuthStrings.scale(kbHeight, AuthStrings.NumberLayout.ys),
                AuthStrings.scale(kbWidth, AuthStrings.NumberLayout.widths),
                AuthStrings.scale(kbHeight, AuthStrings.NumberLayout.heights),
                AuthStrings.NumberLayout.styles(0),
                AuthStrings.NumberLayout.pressStyles(0));
    }

    static KeyboardLayout createDecimalLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD,
                AuthStrings.DecimalLayout.codes,
                AuthStrings.scale(kbWidth, AuthStrings.DecimalLayout.xs),
                AuthStrings.scale(kbHeight, AuthStrings.DecimalLayout.ys),
                AuthStrings.scale(kbWidth, AuthStrings.DecimalLayout.widths),
                AuthStrings.scale(kbHeight, AuthStrings.DecimalLayout.heights),
                AuthStrings.DecimalLayout.styles(0),
                AuthStrings.DecimalLayout.pressStyles(0));
    }

    /**
     * Identity is styled like the decimal pad: it shares the numeric drawables and null
     * backgrounds for code 10. It still uses the letter-keyboard labels.
     */
    static KeyboardLayout createIdentityLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.IDENTITY_KEYBOARD,
                AuthStrings.IdentityLayout.codes,
                AuthStrings.scale(kbWidth, AuthStrings.IdentityLayout.xs),
                AuthStrings.scale(kbHeight, AuthStrings.IdentityLayout.ys),
                AuthStrings.scale(kbWidth, AuthStrings.IdentityLayout.widths),
                AuthStrings.scale(kbHeight, AuthStrings.IdentityLayout.heights),
                AuthStrings.IdentityLayout.styles(0),
                AuthStrings.IdentityLayout.pressStyles(0));
    }

    static KeyboardLayout createSymbolLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.SYMBOL_KEYBOARD,
                AuthStrings.SymbolLayout.codes,
                AuthStrings.scale(kbWidth, AuthStrings.SymbolLayout.xs),
                AuthStrings.scale(kbHeight, AuthStrings.SymbolLayout.ys),
                AuthStrings.scale(kbWidth, AuthStrings.SymbolLayout.widths),
                AuthStrings.scale(kbHeight, AuthStrings.SymbolLayout.heights),
                AuthStrings.SymbolLayout.styles(kbWidth),
                AuthStrings.SymbolLayout.pressStyles(kbHeight));
    }
}
