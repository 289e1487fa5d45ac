/*
 * Shows a dialog where the user picks one value from each of several lists, shown either as a row
 * of WheelView widgets or as Android Spinners, with OK and Cancel buttons below. The constructor
 * builds one view per WheelData and keeps the views in wheelViews in the same order. OK reads each
 * view's selected position, maps it to the adapter's string, stores the strings in values and then
 * dismisses. Cancel only records the result. Callers read getResult() and getValues() from the
 * dismiss listener passed to the constructor.
 */
package kankan.wheel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class WheelDialog extends Dialog {
    
    /**
     * Index i always belongs to wheelDatas[i], because both are filled in the same loop;
     * OkListener relies on this to find the chosen item.
     */
    private List<View> wheelViews = new ArrayList<>();
    /**
     * Filled only by OkListener, with one string per view. It stays empty after a cancel and is
     * the same list instance that getValues() returns, so it is cleared and refilled on each OK.
     */
    private List<String> values = new ArrayList<>();
    
    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED, so closing the dialog with the back key
     * also reports a cancel.
     */
    private int result;
    
    /**
     * Static defaults shared by every dialog. They are read only while wheels are built in the
     * constructor, so they must be set before a dialog is created, and they have no effect on
     * spinners.
     */
    private static Integer defaultWheelBackground = null;
    private static Integer defaultWheelDrawable = null;
    
    private WheelData[] wheelDatas;
    
    private boolean useSpinnerInsteadOfWheel;
    
    public WheelDialog(Context context, DialogInterface.OnDismissListener dismissListener,
            String title, String okButtonText, String cancelButtonText, boolean useSpinnerInsteadOfWheel, WheelData... wheelDatas) {
        super(context);
        
        setTitle(title);
        setCancelable(true);
        setOnDismissListener(dismissListener);
        // Touches outside the dialog do not close it, but setCancelable(true) above still lets the
        // back key cancel it.
        setCanceledOnTouchOutside(false);
        
        this.wheelDatas = wheelDatas;
        
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(dialogLayout);
        // Called after setContentView so the window stretches to the full screen width while its
        // height wraps the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        LinearLayout wheelsLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams wheelsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wheelsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        wheelsLayout.setLayoutParams(wheelsLayoutParams);
        wheelsLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        this.useSpinnerInsteadOfWheel = useSpinnerInsteadOfWheel;
        
        for (WheelData wheelData : wheelDatas) {
            View wheel = useSpinnerInsteadOfWheel ? generateSingleSpinner(context, wheelData) : generateSingleWheel(wheelData);
            wheelViews.add(wheel);
            wheelsLayout.addView(wheel);
        }
        dialogLayout.addView(wheelsLayout);
        
        LinearLayout buttonsLayout = new LinearLayout(getContext());
        buttonsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button okButton = createButton(okButtonText);
        okButton.setOnClickListener(new OkListener());
        buttonsLayout.addView(okButton);
        Button cancelButton = createButton(cancelButtonText);
        cancelButton.setOnClickListener(new CancelListener());
        buttonsLayout.addView(cancelButton);
        dialogLayout.addView(buttonsLayout);
    }
    
    public WheelDialog(Context context, DialogInterface.OnDismissListener dismissListener,
            String title, String okButtonText, String cancelButtonText, WheelData... wheelDatas) {
        // Shortcut that always uses WheelView widgets.
        this(context, dismissListener, title, okButtonText, cancelButtonText, false, wheelDatas);
    }
    
    private WheelView generateSingleWheel(WheelData wheelData) {
        WheelView wheelView = new WheelView(getContext());
        wheelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wheelView.setAdapter(wheelData.adapter);
        wheelView.setCurrentItem(wheelData.selectedItemIndex);
        wheelView.setCyclic(wheelData.cyclic);
        wheelView.setPadding(5, 0, 5, 0);
        if (defaultWheelBackground != null) {
            wheelView.setWheelBackground(defaultWheelBackground);
        }
        if (defaultWheelDrawable != null) {
            wheelView.setWheelDrawable(defaultWheelDrawable);
        }
        // A null label leaves the wheel unlabelled; cyclic is applied above only in this wheel
        // form.
        if (wheelData.label != null) {
            wheelView.setLabel(wheelData.label);
        }
        return wheelView;
    }
    
    private Spinner generateSingleSpinner(Context context, WheelData wheelData) {
        Spinner spinnerView = new Spinner(getContext());
        // A null or blank label sets no prompt. Spinners have no cyclic mode, so WheelData.cyclic
        // is ignored here.
        if (wheelData.label != null && wheelData.label.trim().length() > 0) {
            spinnerView.setPrompt(wheelData.label);
        }
        spinnerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The spinner gets a copy of the wheel adapter's items in the same order, so a spinner
        // position is also a valid index into wheelData.adapter.
        spinnerView.setAdapter(toSpinnerAdapter(context, wheelData.adapter));
        spinnerView.setSelection(wheelData.selectedItemIndex);
        spinnerView.setPadding(5, 0, 5, 0);
        return spinnerView;
    }
    
    private Button createButton(String text) {
        Button btn = new Button(getContext());
        btn.setText(text);
        // Width 0 with weight 1 makes the OK and Cancel buttons split the row equally.
        btn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return btn;
    }
    
    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            result = Activity.RESULT_CANCELED;
            // cancel() also dismisses, so the dismiss listener runs with RESULT_CANCELED and
            // values left as they were.
            cancel();
        }
    }
    
    private class OkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            result = Activity.RESULT_OK;
            // Cleared first so that a second OK does not append to the previous selection.
            values.clear();
            for (int i = 0, isize = wheelViews.size(); i < isize; i++) {
                View view = wheelViews.get(i);
                if (view instanceof WheelView) {
                    values.add(wheelDatas[i].adapter.getItem(((WheelView)view).getCurrentItem()));
                } else if (view instanceof Spinner) {
                    // Looks up the wheel adapter rather than the spinner's own; this works because
                    // toSpinnerAdapter copied the items in order.
                    values.add(wheelDatas[i].adapter.getItem(((Spinner)view).getSelectedItemPosition()));
                }
            }
            // Dismissing only after values is filled lets the dismiss listener read the final
            // selection.
            dismiss();
        }
    }
    
    public List<String> getValues() {
        return values;
    }

    public int getResult() {
        return result;
    }

    public static Integer getDefaultWheelBackground() {
        return defaultWheelBackground;
    }

    public static void setDefaultWheelBackground(Integer defaultWheelBackground) {
        WheelDialog.defaultWheelBackground = defaultWheelBackground;
    }

    public static Integer getDefaultWheelDrawable() {
        return defaultWheelDrawable;
    }

    public static void setDefaultWheelDrawable(Integer defaultWheelDrawable) {
        WheelDialog.defaultWheelDrawable = defaultWheelDrawable;
    }
    
    private ArrayAdapter toSpinnerAdapter(Context context, WheelAdapter wheelAdapter) {
        // Builds a snapshot: items are copied once by index from 0 to getItemsCount() - 1, with
        // platform layouts for the closed spinner and its drop-down list.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        for (int i = 0; i < wheelAdapter.getItemsCount(); i++) {
            spinnerAdapter.add(wheelAdapter.getItem(i));
        }
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerAdapter;
    }

    public boolean isUseSpinnerInsteadOfWheel() {
        return useSpinnerInsteadOfWheel;
    }
    
    /**
     * Immutable description of one column: its items, the index shown first, an optional label and
     * whether a wheel wraps around.
     */
    public static class WheelData {
        private final WheelAdapter adapter;
        
        private final int selectedItemIndex;
        private final String label;
        private final boolean cyclic;
        
        /**
         * No label and not cyclic.
         */
        public WheelData(WheelAdapter adapter, int selectedItemIndex) {
            this(adapter, selectedItemIndex, null, false);
        }
        
        public WheelData(WheelAdapter adapter, int selectedItemIndex, String label, boolean cyclic) {
            this.adapter = adapter;
            this.selectedItemIndex = selectedItemIndex;
            this.label = label;
            this.cyclic = cyclic;
        }
    }
}
