/*
 * The clear icon sits in the end compound-drawable slot. A TextWatcher re-evaluates it after each
 * edit, and onTouchEvent treats a finger lift in the icon's strip at the right edge as a tap.
 * Until setClearIcon is called, no icon shows and all touches go to EditText.
 */
package com.fenvinix.LocationPilot.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** A text field that shows a clear icon at its end while it holds text; tapping the icon empties it. */
public class ClearableEditText extends EditText {

    private Drawable clearIcon;

    /**
     * Only the inflation constructor exists, so the view is meant to be created from XML.
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                showClearIcon();
            }
        });
    }

    public void setClearIcon(Drawable icon) {
        clearIcon = icon;
        // setCompoundDrawables uses the bounds as they are, so they must be set here. onTouchEvent
        // also takes the hit width from these bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        showClearIcon();
    }

    private void showClearIcon() {
        boolean show = clearIcon != null && length() > 0;
        setCompoundDrawables(null, null, show ? clearIcon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearIcon != null && length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            // Setting empty text fires afterTextChanged, which hides the icon again.
            setText("");
            // The event is consumed so this lift does not also move the cursor.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
