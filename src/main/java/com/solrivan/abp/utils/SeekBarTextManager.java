/*
 * Binds a SeekBar and a TextView, found by id in an activity, so the bar covers min to max even
 * though SeekBar progress starts at 0. Progress is stored as value minus min and shifted back by
 * min on read. setValue clamps out-of-range input to the ends, and the listener refreshes the text
 * on every progress change, from the user or from code.
 */
package com.solrivan.abp.utils;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Utility class wrapping a SeekBar and TextView with the same range and keeping the progress and min/max 
 * values in sync. 
 */
public class SeekBarTextManager {
	private final TextView text;
	private final SeekBar bar;
	private final int min;
	private final int max;
	private final String label;
	
	public SeekBarTextManager(int textId, int barId, int min, int max, Activity activity, String label) {
		this.bar = (SeekBar) activity.findViewById(barId);
		this.text = (TextView) activity.findViewById(textId);
		this.min = min;
		this.max = max;
		this.label = label;
		setListeners();
	}
	
	private void setListeners() {
		// For example, min 5 and max 60 give a bar maximum of 55, and a value of 20 is stored as
		// progress 15.
		this.bar.setMax(this.max - this.min); 
		this.bar.setOnSeekBarChangeListener(new SeekBarListener());
	}
	
	public void setEnabled(boolean enabled) {
		this.bar.setEnabled(enabled);
		this.text.setEnabled(enabled);
	}
	
	public int getValue() {
		return this.bar.getProgress() + this.min;
	}
	
	public void setValue(int value) {
		int pos = value - this.min;
		// With min 5 and max 60, setValue(70) sets progress 55 and shows 60, and setValue(2) sets
		// progress 0 and shows 5.
		if (pos > this.bar.getMax()) {
			pos = this.bar.getMax();
			value = pos + this.min;
		} else if (pos < 0) {
			pos = 0;
			value = this.min;
		}
		this.bar.setProgress(pos);
		setTextValue(value);
	}
	
	private void setTextValue(int value) {
		// Shows the bare number when there is no label, otherwise the number followed by the
		// label.
		if (this.label == null) this.text.setText(String.valueOf(value));
		else this.text.setText(String.format("%d %s", value, label));
	}
	
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int value = progress + SeekBarTextManager.this.min;
			setTextValue(value);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
}
