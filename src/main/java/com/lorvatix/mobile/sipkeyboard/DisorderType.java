package com.lorvatix.mobile.sipkeyboard;

/**
 * Which keys swap places at random each time the keyboard is shown.
 */
public enum DisorderType {
    /** Every character key (letters, digits and symbols); function keys and space stay put. */
    ALL,
    /** Only the digit keys. */
    ONLY_DIGITAL,
    /** No key moves. */
    NONE
}
