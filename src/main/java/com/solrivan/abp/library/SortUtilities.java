/*
 * Binds a screen's three sort-level buttons and their direction toggles to the library sort
 * settings, and reads them back. populateSortGuiViews writes the configured sort items onto the
 * buttons and attaches click listeners. Clicking a criterion button opens a wheel dialog listing
 * N/A plus each criterion's display name, and dismissal copies the chosen value onto the button
 * text. readSortItemsFromScreen then turns the button texts and toggle states into SortItem
 * objects, so the button text is the only place the chosen criterion is kept between these steps.
 */
package com.solrivan.abp.library;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.WheelDialog;

public class SortUtilities
{
    private static final String SORT_NOT_USED = "N/A";
    
    /**
     * This array and the toggle array are both indexed by sort level, so entry i of each belongs
     * to the same level. Loops use this array's length to index the toggles as well.
     */
    private static final int[] SORT_CRITERIA_BUTTONS =
        {
        R.id.sort_level_1,
        R.id.sort_level_2,
        R.id.sort_level_3,
        };
    
    private static final int[] SORT_DIRECTION_TOGGLE_BUTTONS =
        {
        R.id.sort_direction_1,
        R.id.sort_direction_2,
        R.id.sort_direction_3,
        };
    
    /**
     * First item always represents "No selection."
     */
    private static final String[] CRITERIA_STRINGS =
        new String[SortCriterion.values().length+1];
    
    /**
     * Fills entries 1 to n from SortCriterion values in declaration order after the N/A entry;
     * with three criteria, for example, the array holds four strings.
     */
    static
    {
        CRITERIA_STRINGS[0] = SORT_NOT_USED;
        for( int i=0; i<SortCriterion.values().length; i++ )
            {
            CRITERIA_STRINGS[i+1] = SortCriterion.values()[i].getDisplayName();
            }
    }
    
    public static void populateSortGuiViews(
        Object owner, 
        Context context, 
        Configuration configuration,
        boolean useSpinners )
    {
        List<SortItem> sortItems = configuration.getLibrarySortItems();
        
        for( int i=0; i<SortUtilities.SORT_CRITERIA_BUTTONS.length; i++ )
            {
            Button criterion = GeneralAndroidUtilities.findButton(owner,SortUtilities.SORT_CRITERIA_BUTTONS[i]);
            ToggleButton direction = GeneralAndroidUtilities.findToggleButton(owner,SortUtilities.SORT_DIRECTION_TOGGLE_BUTTONS[i]);
            criterion.setOnClickListener(
                new CriterionClickListener(i,context,criterion, useSpinners));
            // Levels beyond the configured items show N/A with the toggle checked; with one sort
            // item, levels 2 and 3 show N/A.
            if( sortItems.size() <= i )
                {
                criterion.setText(SORT_NOT_USED);
                direction.setChecked(true);
                }
            else
                {
                SortItem si = sortItems.get(i);
                
                MainLogger.debug("Preparing sort values, item %d is %s", i, si);
                
                String val = SORT_NOT_USED;
                // A stored item without a criterion also shows N/A.
                if( si.getCriterion() != null )
                    val = si.getCriterion().getDisplayName();
                criterion.setText(val);
                direction.setChecked(si.isAscending());
                }
            }
    }

    public static List<SortItem> readSortItemsFromScreen(Object owner)
    {
        List<SortItem> sortItems = new ArrayList<SortItem>();
        
        for( int i=0; i<SORT_CRITERIA_BUTTONS.length; i++ )
            {
            Button button = GeneralAndroidUtilities.findButton(owner, SORT_CRITERIA_BUTTONS[i]);
            String buttonText = GeneralUtilities.toString(button.getText());
            boolean isAscending = GeneralAndroidUtilities.findToggleButton(owner,SORT_DIRECTION_TOGGLE_BUTTONS[i]).isChecked();
            // N/A buttons and texts that match no criterion display name are skipped. The result
            // therefore has zero to three items in level order with gaps closed; N/A at level 1
            // with a criterion at level 2 yields a one-item list.
            if( buttonText != null && false == buttonText.equals(SORT_NOT_USED) )
                {
                SortCriterion criterion = SortCriterion.displayNameToCriterion(buttonText);
                if( criterion != null )
                    {
                    sortItems.add(new SortItem(criterion,isAscending));
                    }
                }
            }
        return sortItems;
    }
    
    private static class CriterionDismissListener
        implements DialogInterface.OnDismissListener
    {
        private final Button button;
        
        private CriterionDismissListener(Button button)
        {
            super();
            this.button = button;
        }

        @Override
        public void onDismiss( DialogInterface dialog )
        {
            WheelDialog wheel = (WheelDialog)dialog;
            // Only the first wheel value is read, since the dialog is built with a single wheel.
            // An empty value list leaves the button text unchanged.
            if( GeneralUtilities.hasData(wheel.getValues()))
                button.setText(wheel.getValues().get(0));
        }
    }
    
    private static class CriterionClickListener
        implements View.OnClickListener
    {
        private final int index;
        private final Context owner;
        private final Button button;
        private final boolean useSpinners;
        
        private CriterionClickListener(
            int index, 
            Context owner,
            Button button,
            boolean useSpinners)
        {
            super();
            this.index = index;
            this.owner = owner;
            this.button = button;
            this.useSpinners = useSpinners;
        }

        @Override
        public void onClick( View v )
        {
            // Each click builds a fresh adapter over the shared criteria strings, sized by the
            // longest one.
            ArrayWheelAdapter<String> adapter = 
                new ArrayWheelAdapter<String>(
                    CRITERIA_STRINGS, GeneralUtilities.getMaxLength(CRITERIA_STRINGS));
            
            String currItem = GeneralUtilities.toString(button.getText());
            // The wheel opens on the button's current criterion and falls back to the N/A entry at
            // index 0 when the text is not in the list.
            int selItem = Arrays.asList(CRITERIA_STRINGS).indexOf(currItem);
            if( selItem < 0 )
                selItem = 0;
            
            WheelDialog.WheelData data = new WheelDialog.WheelData(adapter,selItem);
            
            String targetStr = String.format("%dth", index+1);
            
            // Levels 1 to 3 take their titles from string resources; the formatted ordinal remains
            // only for any other index.
            switch(index+1)
                {
                case 1: targetStr=owner.getString(R.string.sort_wheel_title_1); break;
                case 2: targetStr=owner.getString(R.string.sort_wheel_title_2); break;
                case 3: targetStr=owner.getString(R.string.sort_wheel_title_3); break;
                }
            String title = String.format(owner.getString(R.string.sort_wheel_title), targetStr);
        
            WheelDialog dialog = 
                new WheelDialog(
                    owner,
                    new CriterionDismissListener(button),
                    title,
                    owner.getString(R.string.ok),
                    owner.getString(R.string.cancel),
                    useSpinners,
                    new WheelDialog.WheelData[] { data });
            dialog.show();
        }
    }
}
