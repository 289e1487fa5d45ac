package com.solrivan.abp;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;

/**
 * Part of the host (see {@link Host}): a spinner's selection as Android reports it. Robolectric's
 * own shadow calls the OnItemSelectedListener at once from setSelection(int); Android calls it
 * when the spinner is next laid out, so a screen that sets its spinners in onCreate hears of the
 * selection once onCreate is over. This shadow leaves Android's own code to do that. Registered
 * for every test in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAbsSpinner {

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void setSelection(int position) {
    }
}
