/*
 * Holds distinct integer identifiers for named binding fields, 0 through 13, plus an XOR string
 * decoder and a wrapper that forwards to it.
 */
package syvitec.selvolio.whybridlibrary;

public class BR {
    public static final int _all = 0;
    public static final int album = 4;
    public static final int buttonGravity = 3;
    public static final int buttonText = 2;
    public static final int isSelected = 10;
    public static final int items = 13;
    public static final int media = 6;
    public static final int selectType = 11;
    public static final int selectedAlbum = 8;
    public static final int selectedNumber = 5;
    public static final int showButton = 9;
    public static final int showZoom = 1;
    public static final int text = 12;
    public static final int uri = 7;

    // Decodes a string by XOR-ing its characters from the end, alternating keys 0x52 and 0x6f.
    public static String decode(Object o) {
        // A non-String argument throws ClassCastException, and null throws NullPointerException at
        // length().
        String s = (String) o;
        int length = s.length();
        char[] cs = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char c = s.charAt(i);
            int prev = i - 1;
            // Key parity is counted from the end. For length 3, indexes 2 and 0 get 0x52 and index
            // 1 gets 0x6f.
            cs[i] = (char) (c ^ 0x52);
            // Stops once index 0 is done on odd lengths. Even lengths end when i reaches -1.
            if (prev < 0) {
                break;
            }
            i = prev - 1;
            cs[prev] = (char) (s.charAt(prev) ^ 0x6f);
        }
        // An empty input yields an empty string, and decoding twice restores the input.
        return new String(cs);
    }

    public static String IIiIiIiIii(String s) {
        return decode(s);
    }
}
