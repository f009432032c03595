/*
 * Holds the shift and delete label pairs, and turns each keyboard type's rows of codes into flat
 * parallel arrays in reading order. Each array is built once, when its nested class is first used.
 * Every xs, ys, widths and heights value is a fraction of the keyboard's width or height. scale
 * turns one array into pixels, and previewSizes gives each character key's enlarged preview size.
 * Index i means the same key in every array of one class, so the arrays of one class must be read
 * together and never mixed with another class's.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * The keyboard's fixed tables: the key labels of each language and, for each keyboard type, its
 * keys as parallel arrays (codes, and x, y, width and height as fractions of the keyboard's size)
 * that KeyboardLayout scales to pixels.
 */
final class KeyboardTables {
    // Entry 0 is shown normally, entry 1 while the key is pressed or (shift) switched on.
    static final String[] shiftLabels = {"大写", "小写"};
    static final String[] shiftLabelsAlt = {"shift", "SHIFT"};
    static final String[] deleteLabels = {"删除", "删除"};
    static final String[] deleteLabelsAlt = {"Del", "Del"};
    static final String[] numberDeleteLabels = {"删除", "删除"};
    static final String[] numberDeleteLabelsAlt = {"Delete", "Delete"};

    private KeyboardTables() {
    }

    /**
     * Returns a new array and leaves the shared table as it is. For example, a width fraction of
     * 0.088 on a 1080 px keyboard gives about 95 px.
     */
    static float[] scale(int size, float[] fractions) {
        float[] scaled = new float[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            scaled[i] = fractions[i] * size;
        }
        return scaled;
    }

    static final class QwertyLayout {
        /**
         * Ten units wide with five rows of 0.2 each. The nine-letter middle row is centred half a
         * unit in, so 'a' sits at x = 0.05 + 0.006 = 0.056. The weighted rows add up to 1.5 + 7 +
         * 1.5 = 10 and 2 + 6 + 2 = 10, so they fill the width.
         */
        private static final Table TABLE = new Table(10, 0.012f, 0.03f, Table.even(5), new int[][]{
                {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'},
                {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'},
                {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'},
                {-1, 'z', 'x', 'c', 'v', 'b', 'n', 'm', -3},
                {-2, 32, 10}
        }, new float[][]{null, null, null, {1.5f, 1, 1, 1, 1, 1, 1, 1, 1.5f}, {2, 6, 2}});
        /**
         * These are the shared static arrays themselves, so writing to them would change every
         * keyboard built afterwards.
         */
        static final int[] codes = TABLE.codes;
        static final float[] xs = TABLE.xs;
        static final float[] ys = TABLE.ys;
        static final float[] widths = TABLE.widths;
        static final float[] heights = TABLE.heights;

        /**
         * 1.5 times each character key's width in pixels, and 0 for shift, delete, the mode key,
         * space and done.
         */
        static int[] previewWidths(int kbWidth) {
            return TABLE.previewSizes(widths, kbWidth);
        }

        static int[] previewHeights(int kbHeight) {
            return TABLE.previewSizes(heights, kbHeight);
        }
    }

    static final class SymbolLayout {
        /**
         * Four rows of 0.25. The bottom row's weights add up to 1.5 + 1 + 1 + 3.5 + 1.5 + 1.5 =
         * 10, so it fills the width with a wide space key.
         */
        private static final Table TABLE = new Table(10, 0.012f, 0.03f, Table.even(4), new int[][]{
                {'!', '@', '#', '$', '%', '^', '&', '*', '(', ')'},
                {'-', '_', '=', '+', '[', ']', '{', '}', '\\', '|'},
                {';', ':', '\'', '"', ',', '.', '<', '>', '/', '?'},
                {-4, '`', '~', 32, -3, 10}
        }, new float[][]{null, null, null, {1.5f, 1, 1, 3.5f, 1.5f, 1.5f}});
        static final int[] codes = TABLE.codes;
        static final float[] xs = TABLE.xs;
        static final float[] ys = TABLE.ys;
        static final float[] widths = TABLE.widths;
        static final float[] heights = TABLE.heights;

        static int[] previewWidths(int kbWidth) {
            return TABLE.previewSizes(widths, kbWidth);
        }

        static int[] previewHeights(int kbHeight) {
            return TABLE.previewSizes(heights, kbHeight);
        }
    }

    static final class NumberLayout {
        /**
         * Three units, no gaps and four rows, so each key is exactly one third wide and one
         * quarter tall. new float[4][] gives one null weight row per row, which makes every key
         * one unit wide.
         */
        private static final Table TABLE = new Table(3, 0, 0, Table.even(4), new int[][]{
                {'1', '2', '3'},
                {'4', '5', '6'},
                {'7', '8', '9'},
                {10, '0', -3}
        }, new float[4][]);
        static final int[] codes = TABLE.codes;
        static final float[] xs = TABLE.xs;
        static final float[] ys = TABLE.ys;
        static final float[] widths = TABLE.widths;
        static final float[] heights = TABLE.heights;

        static int[] previewWidths(int kbWidth) {
            return TABLE.previewSizes(widths, kbWidth);
        }

        static int[] previewHeights(int kbHeight) {
            return TABLE.previewSizes(heights, kbHeight);
        }
    }

    /**
     * Decimal and identity pads put the finishing key (code 10) alone at the right of a thin top
     * strip; 0 marks an empty cell.
     */
    static final class DecimalLayout {
        /**
         * Row heights add up to 0.12 + 4 × 0.22 = 1.0. The two 0 cells still take up their units,
         * so the done key lands at x = 2/3.
         */
        private static final Table TABLE = new Table(3, 0, 0, new float[]{0.12f, 0.22f, 0.22f, 0.22f, 0.22f}, new int[][]{
                {0, 0, 10},
                {'1', '2', '3'},
                {'4', '5', '6'},
                {'7', '8', '9'},
                {'.', '0', -3}
        }, new float[5][]);
        static final int[] codes = TABLE.codes;
        static final float[] xs = TABLE.xs;
        static final float[] ys = TABLE.ys;
        static final float[] widths = TABLE.widths;
        static final float[] heights = TABLE.heights;

        static int[] previewWidths(int kbWidth) {
            return TABLE.previewSizes(widths, kbWidth);
        }

        static int[] previewHeights(int kbHeight) {
            return TABLE.previewSizes(heights, kbHeight);
        }
    }

    static final class IdentityLayout {
        /**
         * Uses the same frames as DecimalLayout; only the bottom-left key differs.
         */
        private static final Table TABLE = new Table(3, 0, 0, new float[]{0.12f, 0.22f, 0.22f, 0.22f, 0.22f}, new int[][]{
                {0, 0, 10},
                {'1', '2', '3'},
                {'4', '5', '6'},
                {'7', '8', '9'},
                {'X', '0', -3}
        }, new float[5][]);
        static final int[] codes = TABLE.codes;
        static final float[] xs = TABLE.xs;
        static final float[] ys = TABLE.ys;
        static final float[] widths = TABLE.widths;
        static final float[] heights = TABLE.heights;

        static int[] previewWidths(int kbWidth) {
            return TABLE.previewSizes(widths, kbWidth);
        }

        static int[] previewHeights(int kbHeight) {
            return TABLE.previewSizes(heights, kbHeight);
        }
    }

    /**
     * Lays rows of keys out in fractions of the keyboard. A row is units wide; a key is 1 unit wide
     * unless its row has weights; a row narrower than the keyboard is centred. gapX and gapY are
     * the space left between neighbouring keys.
     */
    private static final class Table {
        final int[] codes;
        final float[] xs;
        final float[] ys;
        final float[] widths;
        final float[] heights;

        /**
         * weights and rowHeights need one entry per row, or the loops index past their ends.
         * rowHeights should add up to 1 for the rows to fill the keyboard.
         */
        Table(int units, float gapX, float gapY, float[] rowHeights, int[][] rows, float[][] weights) {
            // The first pass counts only real keys, so the arrays get no slots for 0 cells.
            int count = 0;
            for (int[] row : rows) {
                for (int code : row) {
                    count += code == 0 ? 0 : 1;
                }
            }
            codes = new int[count];
            xs = new float[count];
            ys = new float[count];
            widths = new float[count];
            heights = new float[count];
            int k = 0;
            float top = 0;
            for (int r = 0; r < rows.length; r++) {
                float rowUnits = 0;
                for (int c = 0; c < rows[r].length; c++) {
                    rowUnits += weights[r] == null ? 1 : weights[r][c];
                }
                // Centres the row by splitting the leftover units evenly between the two sides.
                float left = (units - rowUnits) / 2;
                for (int c = 0; c < rows[r].length; c++) {
                    float w = weights[r] == null ? 1 : weights[r][c];
                    // A 0 code holds space without making a key: left still advances, but nothing
                    // is stored and k stays where it is.
                    if (rows[r][c] != 0) {
                        codes[k] = rows[r][c];
                        // Half the gap goes on each side of a key, so neighbours end up a full gap
                        // apart and the outer keys keep half a gap from the edge.
                        xs[k] = left / units + gapX / 2;
                        ys[k] = top + gapY / 2;
                        widths[k] = w / units - gapX;
                        heights[k] = rowHeights[r] - gapY;
                        k++;
                    }
                    left += w;
                }
                top += rowHeights[r];
            }
        }

        /**
         * For example, even(4) gives {0.25, 0.25, 0.25, 0.25}.
         */
        static float[] even(int rows) {
            float[] heights = new float[rows];
            java.util.Arrays.fill(heights, 1f / rows);
            return heights;
        }

        /** One and a half times the key's own size for character keys, scaled by size; 0 for the rest. */
        int[] previewSizes(float[] fractions, int size) {
            int[] sizes = new int[codes.length];
            for (int i = 0; i < codes.length; i++) {
                // For example, a QWERTY letter width of 0.088 × 1080 px × 1.5 = 142.56, which
                // rounds to 143 px.
                sizes[i] = KeyLabels.isCharacter(codes[i]) ? Math.round(fractions[i] * size * 1.5f) : 0;
            }
            return sizes;
        }
    }
}
