/*
 * Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (data-binding adapters, not served):
 * only the setter TedImagePicker's generated bindings call.
 */
package androidx.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        // Always calls setText, unlike androidx, which returns early when the new text's contents
        // match the current text.
        view.setText(text);
    }
}
