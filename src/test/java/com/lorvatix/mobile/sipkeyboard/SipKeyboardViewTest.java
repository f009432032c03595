/*
 * Builds SipKeyboardView directly for each keyboard type and disorder setting, then checks layout
 * and key presses. Every key is a TextView child placed by FrameLayout margins and size, so
 * rectangles rebuilt from its layout params stand for the keys' frames. A shared listener appends
 * typed characters, plus markers for delete and done, to typed. Keys with one-character labels are
 * treated as typing that character; longer labels are function keys and are left out.
 */
package com.lorvatix.mobile.sipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SipKeyboardViewTest {
    private final StringBuilder typed = new StringBuilder();
    /**
     * Delete and done write multi-character markers, so they can never be mistaken for a typed
     * character when typed is compared with the labels.
     */
    private final SipKeyboardView.OnKeyPressListener listener = new SipKeyboardView.OnKeyPressListener() {
        @Override
        public void onCharacter(char c) {
            typed.append(c);
        }

        @Override
        public void onDelete() {
            typed.append("<del>");
        }

        @Override
        public void onDone() {
            typed.append("<done>");
        }
    };

    /**
     * Only type, disorder and key animation vary between tests; the remaining options are always
     * false and null.
     */
    private SipKeyboardView keyboard(SIPKeyboardType type, DisorderType disorder, boolean keyAnimation) {
        return new SipKeyboardView(RuntimeEnvironment.getApplication(), type, disorder, keyAnimation, false, null, listener);
    }

    /** Label to frame of every key that types a character. */
    private static Map<String, Rect> frames(SipKeyboardView keyboard) {
        Map<String, Rect> frames = new HashMap<>();
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            TextView key = (TextView) keyboard.getChildAt(i);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) key.getLayoutParams();
            // Keeping only one-character labels leaves function keys out of the map. A repeated
            // label would overwrite the earlier frame.
            if (key.getText().length() == 1) {
                frames.put(key.getText().toString(), new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height));
            }
        }
        return frames;
    }

    @Test
    public void everyTypeLaysOutApartKeysInsideTheKeyboardThatTypeTheirLabels() {
        String[] expected = {"1234567890", "1234567890qwertyuiopasdfghjklzxcvbnm", "!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~",
                "123456789.0", "123456789X0"};
        SIPKeyboardType[] types = {SIPKeyboardType.NUMBER_KEYBOARD, SIPKeyboardType.QWERT_KEYBOARD,
                SIPKeyboardType.SYMBOL_KEYBOARD, SIPKeyboardType.NUMBER_DECIMAL_KEYBOARD, SIPKeyboardType.IDENTITY_KEYBOARD};
        for (int t = 0; t < types.length; t++) {
            SipKeyboardView keyboard = keyboard(types[t], DisorderType.NONE, false);
            // The allowed area runs from the origin to the display width and the keyboard's
            // reported height. A key with a negative margin, or one reaching past either edge,
            // fails.
            Rect bounds = new Rect(0, 0, keyboard.getResources().getDisplayMetrics().widthPixels, keyboard.getKeyboardHeight());
            Rect[] all = new Rect[keyboard.getChildCount()];
            for (int i = 0; i < all.length; i++) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) keyboard.getChildAt(i).getLayoutParams();
                all[i] = new Rect(p.leftMargin, p.topMargin, p.leftMargin + p.width, p.topMargin + p.height);
                assertTrue(types[t] + " " + all[i], bounds.contains(all[i]));
                // Each key is compared with every key before it, so every pair is checked once.
                // Rect.intersects needs strict overlap, so keys that only touch edges count as
                // apart.
                for (int j = 0; j < i; j++) {
                    assertFalse(types[t] + " " + all[i] + " " + all[j], Rect.intersects(all[i], all[j]));
                }
            }
            // typed is shared across the loop, so it is emptied before each keyboard's keys are
            // clicked.
            typed.setLength(0);
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < keyboard.getChildCount(); i++) {
                TextView key = (TextView) keyboard.getChildAt(i);
                if (key.getText().length() == 1) {
                    labels.append(key.getText());
                    key.performClick();
                }
            }
            // Both strings are built in child order, so this pins the order in which keys are
            // added as well as their labels. For QWERT that means the ten digits first, then the
            // letter rows.
            assertEquals(expected[t], labels.toString());
            assertEquals(expected[t], typed.toString());
        }
    }

    @Test
    public void disorderTypeDecidesWhichKeysSwapPlaces() {
        Map<String, Rect> fixed = frames(keyboard(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.NONE, false));
        Map<String, Rect> digits = frames(keyboard(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.ONLY_DIGITAL, false));
        Map<String, Rect> all = frames(keyboard(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.ALL, false));

        // Under ONLY_DIGITAL the letters q and m keep their frames, while assertNotEquals shows
        // that some digit moved. Equal frame sets show that a shuffle swaps keys among the
        // existing slots rather than making new ones.
        assertEquals(fixed.get("q"), digits.get("q"));
        assertEquals(fixed.get("m"), digits.get("m"));
        assertNotEquals(fixed, digits);
        assertEquals(new HashSet<>(fixed.values()), new HashSet<>(digits.values()));
        assertEquals(new HashSet<>(fixed.values()), new HashSet<>(all.values()));
        int moved = 0;
        for (String label : fixed.keySet()) {
            // Digits are skipped because they may move in either mode, so moved counts only
            // letters whose frame changed under ALL.
            moved += fixed.get(label).equals(all.get(label)) || label.matches("\\d") ? 0 : 1;
        }
        assertTrue(moved > 0);
    }

    @Test
    public void heldLetterShowsItsPreviewOnlyWithKeyAnimation() {
        for (boolean animation : new boolean[]{true, false}) {
            SipKeyboardView keyboard = keyboard(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.NONE, animation);
            // Child 10 is q because the ten digit keys are added before the letters.
            View q = keyboard.getChildAt(10);
            assertEquals("q", ((TextView) q).getText().toString());
            // The press goes straight to the key at a point inside it. With animation on, the
            // keyboard then holds a preview as its last child.
            q.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            View last = keyboard.getChildAt(keyboard.getChildCount() - 1);
            // The expression is true only when the last child is a separate, visible view labelled
            // q, which is the preview.
            assertEquals(animation, last != q && last.getVisibility() == View.VISIBLE && "q".contentEquals(((TextView) last).getText()));
            q.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            // Releasing the key sets the preview to GONE. Without animation the last child is an
            // ordinary key, which stays visible.
            assertEquals(View.GONE == last.getVisibility(), animation);
        }
    }
}
