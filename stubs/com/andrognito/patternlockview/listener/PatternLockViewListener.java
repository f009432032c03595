/*
 * Stand-in for com.andrognito.patternlockview.listener.PatternLockViewListener (outside code that is not
 * served): what a PatternLockView tells its listeners while a pattern is drawn.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    /** A finger went down on the view and a new pattern begins. */
    void onStarted();

    /** A dot was added to the pattern being drawn. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted: the pattern is complete. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void onCleared();
}
