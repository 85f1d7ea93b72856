package com.ixvotra;

import android.graphics.Bitmap;

/**
 * One row of ChBoxListArrayAdapter: its text, checked state and up to two icons.
 */
public class ChBoxListOption {
	private String name;
	private boolean checked;
	/**
	 * Either icon may be null; MainActivity passes null for both.
	 */
	private Bitmap icon;
	private Bitmap icon2;

	public ChBoxListOption(String name, boolean checked, Bitmap icon, Bitmap icon2) {
		this.name = name;
		this.checked = checked;
		this.icon = icon;
		this.icon2 = icon2;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * This is the only setter: the text and icons stay as built, and only the checked state
	 * changes.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public Bitmap getIcon2() {
		return icon2;
	}
}
