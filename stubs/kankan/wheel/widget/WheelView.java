package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * STAND-IN for the wheel view of the outside "wheel" picker library (kankan.wheel.widget), which
 * no package registry serves. It has only the members that the code calls and hands the work on
 * to an {@link android.widget.NumberPicker}, with an optional label to its right.
 */
public class WheelView extends LinearLayout {

    private final NumberPicker picker;
    private final TextView label;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        picker = new NumberPicker(context);
        // The items are picked by scrolling only, not typed in.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker);
        label = new TextView(context);
        addView(label);
    }

    /**
     * Shows the adapter's items; the first one is selected.
     */
    public void setAdapter(WheelAdapter adapter) {
        String[] values = new String[Math.max(1, adapter.getItemsCount())];
        for (int i = 0; i < values.length; i++) {
            values[i] = i < adapter.getItemsCount() ? adapter.getItem(i) : "";
        }
        // The old values go first, or a shorter list would not fit the old range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(0);
        if (adapter.getMaximumLength() > 0) {
            picker.setMinimumWidth((int) (adapter.getMaximumLength() * picker.getResources().getDisplayMetrics().scaledDensity * 10));
        }
    }

    public void setCurrentItem(int index) {
        picker.setValue(index);
    }

    public int getCurrentItem() {
        return picker.getValue();
    }

    /** A cyclic wheel goes from its last item on to its first. */
    public void setCyclic(boolean cyclic) {
        picker.setWrapSelectorWheel(cyclic);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    /** The drawable behind the whole wheel, label included. */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** The drawable behind the picked values. */
    public void setWheelDrawable(int resource) {
        picker.setBackgroundResource(resource);
    }
}
