/*
 * Every method returns a new GradientDrawable rectangle, so changing one key's background never
 * touches another's. createStrokedRoundRect adds an outline to what createRoundRect builds.
 * createBorderedRect makes a square-cornered rectangle with a single fill colour.
 */
package com.lorvatix.mobile.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the key backgrounds in code, so the keyboard needs no drawable resources. Where two fill
 * colours are given, the key is filled with a top-to-bottom gradient from the first to the second.
 */
public final class DrawableFactory {
    private DrawableFactory() {
    }

    public static Drawable createStrokedRoundRect(int topColor, int bottomColor, int radius, float strokeWidth, int strokeColor) {
        // The cast holds because createRoundRect always returns a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) createRoundRect(topColor, bottomColor, radius);
        // Rounds the stroke to whole pixels and never makes it thinner than 1. For example, 0.4
        // becomes 1 and 2.6 becomes 3.
        drawable.setStroke(Math.max(1, Math.round(strokeWidth)), strokeColor);
        return drawable;
    }

    public static Drawable createRoundRect(int topColor, int bottomColor, int radius) {
        // Passing the same colour twice gives a plain fill.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, bottomColor});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable createBorderedRect(int borderColor, int borderWidth, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }
}
