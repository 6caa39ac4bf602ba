package com.fenvinix.LocationPilot.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's two typefaces: regular for text and values, bold for labels, headers, titles,
 * statuses and buttons. The system fonts serve; the app ships no font files.
 */
public class FontManager {

    private static FontManager instance;

    public static FontManager getInstance(Context context) {
        if (instance == null)
            instance = new FontManager();
        return instance;
    }

    public Typeface getRegularTypeface() {
        return Typeface.DEFAULT;
    }

    public Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    /** Sets the typeface on every TextView (buttons too) in the view's tree. */
    public void applyTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyTypeface(group.getChildAt(i), typeface);
        }
    }
}
