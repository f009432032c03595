/*
 * Tells a GridSipEditTextDelegator whether a cell was just filled or emptied.
 */
package com.lorvatix.mobile.sipedit.grid;

/**
 * Which way the number of filled cells of a GridSipEditText just changed.
 */
public enum GridSipEditStateType {
    INPUT,
    DELETE
}
