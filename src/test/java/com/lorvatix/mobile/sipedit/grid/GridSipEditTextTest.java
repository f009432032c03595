/*
 * Tests GridSipEditText as a four-cell PIN field. setUp attaches the field to a live window with
 * digit-only disorder, a server random and output type 2. It also installs a delegator that
 * appends every callback to heard in call order. The tests type through SipKeys and compare that
 * order, the masked text and the decrypted result.
 */
package com.lorvatix.mobile.sipedit.grid;

import static com.lorvatix.mobile.sipedit.SipKeys.open;
import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static com.lorvatix.mobile.sipedit.SipKeys.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvatix.mobile.sipkeyboard.DisorderType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridSipEditTextTest {
    private final List<String> heard = new ArrayList<>();
    private GridSipEditText grid;

    @Before
    public void setUp() {
        LinearLayout root = window();
        grid = new GridSipEditText(root.getContext());
        grid.setGridNumber(4);
        grid.setDisorderType(DisorderType.ONLY_DIGITAL);
        grid.setServerRandom("grid-server-random");
        // The first test decodes the result with base64 true, so it relies on output type 2
        // yielding Base64 rather than hex.
        grid.setOutputValueType(2);
        grid.setGridSipEditTextDelegator(new GridSipEditTextDelegator() {
            @Override
            public void afterClickDown(GridSipEditText editText) {
                heard.add("afterClickDown");
            }

            @Override
            public void onInputComplete(GridSipEditText editText) {
                heard.add("complete");
            }

            @Override
            public void beforeKeyboardShow(GridSipEditText editText, int keyboardHeight) {
                heard.add("show");
            }

            @Override
            public void afterKeyboardHidden(GridSipEditText editText, int keyboardHeight) {
                heard.add("hidden");
            }

            @Override
            public void onTextSizeChange(GridSipEditStateType state) {
                // Text changes are recorded by enum name; the INPUT and DELETE entries in the
                // expected lists come from here and fall between show and hidden.
                heard.add(state.name());
            }
        });
        root.addView(grid);
    }

    @Test
    public void pinFillsTheCellsAsDotsAndCompletesOnTheLastCell() throws Exception {
        // Six presses on four cells: 8 followed by Delete leaves the field empty, then 2, 0, 1 and
        // 9 fill it, so 2019 is the expected plain text. The order shows hidden firing before
        // complete.
        PopupWindow keyboard = type(grid, "8", "Delete", "2", "0", "1", "9");

        assertEquals(4, grid.length());
        // No digit may appear in the visible text, so the cells show mask characters while the
        // real digits exist only in the encrypted data.
        assertFalse(grid.getText().toString().matches(".*\\d.*"));
        assertFalse(keyboard.isShowing());
        assertEquals(List.of("show", "INPUT", "DELETE", "INPUT", "INPUT", "INPUT", "INPUT", "hidden", "complete"), heard);
        assertEquals("2019", open(grid.getEncryptData(), "grid-server-random", true));
    }

    @Test
    public void finishingKeyBeforeTheLastCellIsOnlyAClickDown() {
        // OK with one of four cells filled hides the keyboard but reports afterClickDown instead
        // of complete, and the digit typed stays.
        type(grid, "5", "OK");

        assertEquals(List.of("show", "INPUT", "hidden", "afterClickDown"), heard);
        assertEquals(1, grid.length());
    }
}
