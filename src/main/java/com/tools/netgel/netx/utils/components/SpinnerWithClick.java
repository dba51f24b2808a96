package com.tools.netgel.netx.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells when its drop-down was opened and closed. The open flag is set by
 * performClick and cleared by closeDropDown, which also runs when the window gets its focus back
 * after the user dismissed the drop-down.
 */
public class SpinnerWithClick extends Spinner {

    public interface SpinnerEventsListener {

        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private SpinnerEventsListener spinnerEventsListener;

    private boolean dropDownOpen = false;

    public SpinnerWithClick(Context context) {
        super(context);
    }

    public SpinnerWithClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

    @Override
    public boolean performClick() {

        dropDownOpen = true;

        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerOpened(this);
        }

        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // The drop-down takes the window focus while it shows, so getting it back means it closed
        if (dropDownOpen && hasWindowFocus) {
            closeDropDown();
        }
    }

    public boolean isDropDownOpen() {
        return dropDownOpen;
    }

    /**
     * Dismisses the drop-down, clears the open flag and fires onSpinnerClosed.
     */
    public void closeDropDown() {

        // Spinner dismisses its drop-down when it is detached from the window
        onDetachedFromWindow();

        dropDownOpen = false;

        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerClosed(this);
        }
    }
}
