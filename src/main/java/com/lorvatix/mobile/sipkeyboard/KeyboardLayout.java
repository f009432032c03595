/*
 * Describes one keyboard layout as a type plus parallel arrays indexed by key: codes, positions,
 * sizes and preview sizes. Each static factory fixes the type and pulls the matching tables from
 * KeyboardTables. It passes the keyboard width to the horizontal arrays (xs, widths) and the
 * height to the vertical ones (ys, heights). KeyListBuilder later reads index i of every array to
 * build key i, so all arrays for one layout must share the length of codes.
 */
package com.lorvatix.mobile.sipkeyboard;

class KeyboardLayout {
    final SIPKeyboardType type;
    /**
     * codes is the KeyboardTables array itself, not a copy, so the final field still allows
     * element writes that would change that table for every layout built from it.
     */
    final int[] codes;
    final float[] xs;
    final float[] ys;
    final float[] widths;
    final float[] heights;
    final int[] previewWidths;
    final int[] previewHeights;

    /**
     * Private, so instances come only from the factories below, which pair each type with its own
     * tables.
     */
    private KeyboardLayout(SIPKeyboardType type, int[] codes, float[] xs, float[] ys, float[] widths, float[] heights, int[] previewWidths, int[] previewHeights) {
        this.type = type;
        this.codes = codes;
        this.xs = xs;
        this.ys = ys;
        this.widths = widths;
        this.heights = heights;
        this.previewWidths = previewWidths;
        this.previewHeights = previewHeights;
    }

    /**
     * kbWidth and kbHeight are forwarded unchanged to scale and to the preview tables; no range
     * check happens here.
     */
    static KeyboardLayout createQwertyLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.QWERT_KEYBOARD,
                KeyboardTables.QwertyLayout.codes,
                KeyboardTables.scale(kbWidth, KeyboardTables.QwertyLayout.xs),
                KeyboardTables.scale(kbHeight, KeyboardTables.QwertyLayout.ys),
                KeyboardTables.scale(kbWidth, KeyboardTables.QwertyLayout.widths),
                KeyboardTables.scale(kbHeight, KeyboardTables.QwertyLayout.heights),
                KeyboardTables.QwertyLayout.previewWidths(kbWidth),
                KeyboardTables.QwertyLayout.previewHeights(kbHeight));
    }

    /**
     * Unlike the QWERTY and symbol factories, the number, decimal and identity factories pass 0
     * rather than the keyboard size to the preview width and height tables.
     */
    static KeyboardLayout createNumberLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_KEYBOARD,
                KeyboardTables.NumberLayout.codes,
                KeyboardTables.scale(kbWidth, KeyboardTables.NumberLayout.xs),
                KeyboardTables.scale(kbHeight, KeyboardTables.NumberLayout.ys),
                KeyboardTables.scale(kbWidth, KeyboardTables.NumberLayout.widths),
                KeyboardTables.scale(kbHeight, KeyboardTables.NumberLayout.heights),
                KeyboardTables.NumberLayout.previewWidths(0),
                KeyboardTables.NumberLayout.previewHeights(0));
    }

    static KeyboardLayout createDecimalLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD,
                KeyboardTables.DecimalLayout.codes,
                KeyboardTables.scale(kbWidth, KeyboardTables.DecimalLayout.xs),
                KeyboardTables.scale(kbHeight, KeyboardTables.DecimalLayout.ys),
                KeyboardTables.scale(kbWidth, KeyboardTables.DecimalLayout.widths),
                KeyboardTables.scale(kbHeight, KeyboardTables.DecimalLayout.heights),
                KeyboardTables.DecimalLayout.previewWidths(0),
                KeyboardTables.DecimalLayout.previewHeights(0));
    }

    static KeyboardLayout createIdentityLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.IDENTITY_KEYBOARD,
                KeyboardTables.IdentityLayout.codes,
                KeyboardTables.scale(kbWidth, KeyboardTables.IdentityLayout.xs),
                KeyboardTables.scale(kbHeight, KeyboardTables.IdentityLayout.ys),
                KeyboardTables.scale(kbWidth, KeyboardTables.IdentityLayout.widths),
                KeyboardTables.scale(kbHeight, KeyboardTables.IdentityLayout.heights),
                KeyboardTables.IdentityLayout.previewWidths(0),
                KeyboardTables.IdentityLayout.previewHeights(0));
    }

    /**
     * Built like the QWERTY layout, with the keyboard size reaching the preview tables, but tagged
     * SYMBOL_KEYBOARD. KeyListBuilder groups that type with QWERTY for backgrounds, labels and
     * colours.
     */
    static KeyboardLayout createSymbolLayout(int kbWidth, int kbHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.SYMBOL_KEYBOARD,
                KeyboardTables.SymbolLayout.codes,
                KeyboardTables.scale(kbWidth, KeyboardTables.SymbolLayout.xs),
                KeyboardTables.scale(kbHeight, KeyboardTables.SymbolLayout.ys),
                KeyboardTables.scale(kbWidth, KeyboardTables.SymbolLayout.widths),
                KeyboardTables.scale(kbHeight, KeyboardTables.SymbolLayout.heights),
                KeyboardTables.SymbolLayout.previewWidths(kbWidth),
                KeyboardTables.SymbolLayout.previewHeights(kbHeight));
    }
}
