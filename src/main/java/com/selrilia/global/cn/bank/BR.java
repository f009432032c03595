/*
 * Gives each bindable property name a fixed int id, numbered without gaps from 0 to 13.
 */
package com.selrilia.global.cn.bank;

/**
 * CAUTION: Generated code !
 */
public class BR {
    /**
     * Id 0 is reserved for _all, which stands for every property at once.
     */
    public static final int _all = 0;
    public static final int showZoom = 1;
    public static final int buttonText = 2;
    public static final int buttonGravity = 3;
    public static final int album = 4;
    public static final int selectedNumber = 5;
    public static final int media = 6;
    public static final int uri = 7;
    public static final int selectedAlbum = 8;
    public static final int showButton = 9;
    public static final int isSelected = 10;
    public static final int selectType = 11;
    public static final int text = 12;
    public static final int items = 13;
}
