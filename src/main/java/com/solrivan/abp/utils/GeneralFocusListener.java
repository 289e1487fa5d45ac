/*
 * Highlights the view that has focus: a ToggleButton gets the text "O" while focused and empty
 * text otherwise, and other views get a fixed background color that turns transparent when focus
 * leaves. Listed TextViews switch between black and white text with the focus.
 */
package com.solrivan.abp.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

public class GeneralFocusListener implements View.OnFocusChangeListener {
    private final List<TextView> innerTexts;
    public static final GeneralFocusListener SIMPLE_FOCUS_LISTENER = new GeneralFocusListener();

    private GeneralFocusListener() {
        innerTexts = null;
    }

    public GeneralFocusListener(List<TextView> innerTexts) {
        this.innerTexts = innerTexts;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof ToggleButton) {
            ((ToggleButton) view).setText(hasFocus ? "O" : "");
        } else {
            view.setBackgroundColor(hasFocus ? Color.rgb(247, 150, 33) : Color.TRANSPARENT);
        }
        // The shared SIMPLE_FOCUS_LISTENER has a null list, so this check skips text recoloring
        // for it.
        if (GeneralUtilities.hasData(innerTexts)) {
            for (TextView text : innerTexts)
                text.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
        }
    }
}
