package com.solrivan.abp.conf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.solrivan.abp.trial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelDialog;
import kankan.wheel.widget.WheelView;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper that works a picker as a user does: taps its button, turns each wheel (or spinner)
 * of the WheelDialog that opens to the given text, and presses OK.
 */
public final class WheelDialogPicker {

    private WheelDialogPicker() {
    }

    /**
     * @return the dialog, after it has been closed with OK
     */
    public static WheelDialog pick(Activity activity, int buttonId, String... choices) {
        activity.findViewById(buttonId).performClick();
        WheelDialog dialog = (WheelDialog) ShadowDialog.getLatestDialog();
        List<View> columns = new ArrayList<>();
        Button ok = collect(dialog.getWindow().getDecorView(), columns, activity.getString(R.string.ok));
        for (int i = 0; i < choices.length; i++) {
            View column = columns.get(i);
            if (column instanceof Spinner) {
                Spinner spinner = (Spinner) column;
                int index = -1;
                for (int j = 0; j < spinner.getCount(); j++) {
                    if (choices[i].equals(spinner.getItemAtPosition(j).toString())) {
                        index = j;
                    }
                }
                assertTrue(choices[i] + " offered", index >= 0);
                spinner.setSelection(index);
            } else {
                NumberPicker picker = (NumberPicker) ((WheelView) column).getChildAt(0);
                int index = Arrays.asList(picker.getDisplayedValues()).indexOf(choices[i]);
                assertTrue(choices[i] + " offered", index >= 0);
                ((WheelView) column).setCurrentItem(index);
            }
        }
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Adds the wheels and spinners under view to columns, in their order, and returns the button
     * with the given text.
     */
    private static Button collect(View view, List<View> columns, String okText) {
        if (view instanceof WheelView || view instanceof Spinner) {
            columns.add(view);
            return null;
        }
        if (view instanceof Button && okText.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        Button ok = null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = collect(group.getChildAt(i), columns, okText);
                ok = ok == null ? found : ok;
            }
        }
        return ok;
    }
}
