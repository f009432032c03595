/*
 * Converts density-independent pixels to screen pixels through the context's display metrics. It
 * also maps the current locale onto the two language codes that pick keyboard labels, and turns
 * base64 text into a bitmap. All methods are static and keep no state; the code that getLanguage
 * returns is the value isAlternateLanguage takes.
 */
package com.lorvatix.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Unit conversion, language and image helpers shared by the keyboard and the edit texts.
 */
public final class UiUtils {
    /**
     * Codes returned by getLanguage; any value other than LANGUAGE_CHINESE counts as alternate.
     */
    public static final int LANGUAGE_CHINESE = 0;
    public static final int LANGUAGE_OTHER = 1;

    private UiUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Math.round on the float result, so at density 2.75 a 10 dp value gives 27.5 and rounds
        // to 28.
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The language of the context's current configuration: Chinese, or any other.
     */
    public static int getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Only the language subtag of the first locale is compared, so zh-CN, zh-TW and plain zh
        // all give LANGUAGE_CHINESE.
        return "zh".equals(locale.getLanguage()) ? LANGUAGE_CHINESE : LANGUAGE_OTHER;
    }

    /**
     * Chinese is the keyboard's first language; every other language takes the alternate labels.
     */
    public static boolean isAlternateLanguage(int language) {
        return language != LANGUAGE_CHINESE;
    }

    /**
     * Decodes a base64-encoded image, or returns null when the text is empty or not an image.
     */
    public static Bitmap decodeBase64Bitmap(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // Malformed base64 raises IllegalArgumentException, caught below; decodeByteArray
            // itself returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
