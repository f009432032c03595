/*
 * Stand-in for androidx.databinding.adapters.ViewBindingAdapter (data-binding adapters, not served):
 * only the setter TedImagePicker's generated bindings call.
 */
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewBindingAdapter {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
