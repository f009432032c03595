/*
 * Declares int constants 0 to 23 and one static method that returns whatever
 * AlertDialogHelper.xorDecode returns for the same argument. Nothing here holds state.
 */
package gun0912.tedimagepicker;

import com.evvavel.auth.AlertDialogHelper;

/**
 * The image picker's binding ids, as its generated bindings read them (numbered as its mapper names them),
 * and the decoder the app's Java files call, which hands its argument to AlertDialogHelper.xorDecode.
 */
public class BR {
    /**
     * _all is 0 and the rest run 1 to 23 in name order with no gaps. As static final ints they are
     * copied into reading classes at compile time, so a changed value reaches a reader only after
     * it is recompiled.
     */
    public static final int _all = 0;
    public static final int album = 1;
    public static final int background = 2;
    public static final int buttonBackground = 3;
    public static final int buttonDrawableOnly = 4;
    public static final int buttonGravity = 5;
    public static final int buttonText = 6;
    public static final int buttonTextColor = 7;
    public static final int duration = 8;
    public static final int imageCountFormat = 9;
    public static final int isAlbumOpened = 10;
    public static final int isOpened = 11;
    public static final int isSelected = 12;
    public static final int items = 13;
    public static final int media = 14;
    public static final int mediaCountText = 15;
    public static final int selectType = 16;
    public static final int selectedAlbum = 17;
    public static final int selectedNumber = 18;
    public static final int showButton = 19;
    public static final int showZoom = 20;
    public static final int text = 21;
    public static final int textColor = 22;
    public static final int uri = 23;

    /**
     * The argument is passed through unchanged. Being static, the method needs no BR instance.
     */
    public static String IIiIiIiIii(Object o) {
        return AlertDialogHelper.xorDecode(o);
    }
}
