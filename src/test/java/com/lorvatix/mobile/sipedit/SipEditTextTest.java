/*
 * Drives SipEditText the way a user would, pressing keys on its pop-up keyboard through
 * SipKeys.type inside a Robolectric window. Each test checks what the field shows, the order in
 * which its delegate is called, and the plain text that SipKeys.open recovers from getEncryptData
 * with the server random the field was given. getEncryptData's refusals are checked by their
 * CodeException codes through assertCode.
 */
package com.lorvatix.mobile.sipedit;

import static com.lorvatix.mobile.sipedit.SipKeys.open;
import static com.lorvatix.mobile.sipedit.SipKeys.type;
import static com.lorvatix.mobile.sipedit.SipKeys.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SipEditTextTest {
    /**
     * Delegate calls in arrival order, shared by every field a test makes.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so each test has its own host layout and log.
     */
    private final LinearLayout window = window();

    private SipEditText field(SIPKeyboardType type) {
        SipEditText field = new SipEditText(window.getContext());
        field.setSipKeyboardType(type);
        // The same random that SipKeys.open is given later, so the encrypted output can be opened.
        field.setServerRandom("server-random-42");
        field.setSipDelegator(new SipEditTextDelegator() {
            @Override
            public void afterClickDown(SipEditText editText) {
                heard.add("afterClickDown");
            }

            @Override
            public void onTextChangeListener(int textLength, int lengthWithoutSpace) {
                // Logged as total length, then length without spaces; the tests type no spaces, so
                // both numbers match.
                heard.add("text " + textLength + "/" + lengthWithoutSpace);
            }

            @Override
            public void beforeKeyboardShow(SipEditText editText, int keyboardHeight) {
                heard.add("show");
            }

            @Override
            public void afterKeyboardHidden(SipEditText editText, int keyboardHeight) {
                heard.add("hidden");
            }
        });
        window.addView(field);
        return field;
    }

    @Test
    public void pinTypedOnTheKeysIsShownAsDotsAndDecryptsWithTheServerRandom() throws Exception {
        SipEditText field = field(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setOutputValueType(2);
        PopupWindow keyboard = type(field, "1", "3", "5", "9", "OK");

        // Four digits; OK closes the keyboard and adds nothing.
        assertEquals(4, field.length());
        // The shown text holds no digit, only masks.
        assertFalse(field.getText().toString().matches(".*\\d.*"));
        assertFalse(keyboard.isShowing());
        // show comes before the first key, then one text event per digit, then hidden and
        // afterClickDown once OK is pressed.
        assertEquals(List.of("show", "text 1/1", "text 2/2", "text 3/3", "text 4/4", "hidden", "afterClickDown"), heard);
        assertEquals("1359", open(field.getEncryptData(), "server-random-42", true));
    }

    @Test
    public void shiftAndTheSymbolKeysTypeWhatTheyShowAndDeleteTakesTheLastBack() throws Exception {
        SipEditText field = field(SIPKeyboardType.QWERT_KEYBOARD);
        // With a maximum of 6 the keys give A, b, 1, #, ~, ~ and the third ~ adds nothing, so Del
        // takes the field from 6 to 5 and leaves Ab1#~.
        field.setPasswordMaxLength(6);
        type(field, "shift", "A", "SHIFT", "b", "1", "#+=", "#", "~", "~", "~", "Del");

        assertArrayEquals(new int[]{1, 1, 1, 1}, field.getCipherAttributes());
        // The last two text events are the sixth character and the delete.
        assertEquals("text 6/6", heard.get(heard.size() - 2));
        assertEquals("text 5/5", heard.get(heard.size() - 1));
        assertEquals("Ab1#~", open(field.getEncryptData(), "server-random-42", false));
    }

    @Test
    public void lastCharacterShowsOnlyUntilTheNextKey() {
        SipEditText field = field(SIPKeyboardType.NUMBER_KEYBOARD);
        field.setLastCharacterShown(true);
        type(field, "7");
        assertEquals("7", field.getText().toString());
        type(field, "8");
        // The earlier 7 is now masked with U+2022 and only the newest 8 shows.
        assertEquals("\u20228", field.getText().toString());
        type(field, "Delete");
        // Deleting the shown 8 leaves the mask; the 7 is not shown again.
        assertEquals("\u2022", field.getText().toString());
    }

    @Test
    public void inputEqualsWithTellsEqualAndDifferentInputsApart() {
        SipEditText first = field(SIPKeyboardType.NUMBER_KEYBOARD);
        SipEditText second = field(SIPKeyboardType.NUMBER_KEYBOARD);
        type(first, "2", "4", "6", "OK");
        type(second, "2", "4", "6", "OK");
        assertTrue(first.inputEqualsWith(second));

        // clear empties the field before each retype; a different last digit and one digit fewer
        // both compare unequal.
        second.clear();
        type(second, "2", "4", "7", "OK");
        assertFalse(first.inputEqualsWith(second));
        second.clear();
        type(second, "2", "4", "OK");
        assertFalse(first.inputEqualsWith(second));
    }

    @Test
    public void getEncryptDataRefusesWhatItCannotEncrypt() {
        SipEditText field = field(SIPKeyboardType.NUMBER_KEYBOARD);
        type(field, "1", "2", "OK");
        // Each check changes one setting and restores the one before, so only one cause applies at
        // a time: two digits against a minimum of 3, no server random, cipher type 7, output type
        // 3.
        field.setPasswordMinLength(3);
        assertCode(CodeException.INPUT_TOO_SHORT, field);
        field.setPasswordMinLength(0);
        field.setServerRandom(null);
        assertCode(CodeException.SERVER_RANDOM_EMPTY, field);
        field.setServerRandom("server-random-42");
        field.setCipherType(7);
        assertCode(CodeException.CIPHER_TYPE_UNSUPPORTED, field);
        field.setCipherType(1);
        field.setOutputValueType(3);
        assertCode(CodeException.OUTPUT_TYPE_UNSUPPORTED, field);
    }

    private static void assertCode(int code, SipEditText field) {
        try {
            field.getEncryptData();
            // fail throws an AssertionError rather than a CodeException, so a call that returns is
            // not caught below and fails the test.
            fail("no CodeException " + code);
        } catch (CodeException e) {
            assertEquals(code, e.getCode());
        }
    }
}
