package com.solrivan.abp.utils;

import android.app.Activity;
import android.view.View;

/**
 * A public listener (outside the activity) that will trigger the launching of a dialog given its
 * id.
 */
public class LaunchDialogClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int code;
    
    /**
     * Creates a launch dialog listener for the given activity and dialog code
     * 
     * @param activity the owner activity
     * @param code the dialog code to trigger when clicked
     */
    public LaunchDialogClickListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Relies on the activity's managed dialogs. The code is what its onCreateDialog receives.
        this.activity.showDialog(code);
    }
}
