/*
 * Stand-in for com.andrognito.patternlockview.utils.PatternLockUtils (outside code that is not served):
 * turns a drawn pattern into the string the app stores and compares. Only the members the app calls.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /** Each dot of the pattern, in order, as its number on the grid (row * dots per row + column). */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            text.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        }
        return text.toString();
    }
}
