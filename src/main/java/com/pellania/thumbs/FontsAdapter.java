/*
 * Serves the text panel's list in one of three modes. Every call reads the editor's current
 * textOption, so the rows change as soon as the editor switches option and the list is redrawn.
 * The fonts come from a fixed array, the sizes from EditorFragment.stepToFontSize and the
 * alignments from a string resource.
 */
package com.pellania.thumbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellania.editor.EditorFragment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;

/**
 * Rows of the text panel's list: the fonts, the text sizes or the alignments, as the editor's
 * textOption (0, 1, 2) chooses. The rows are in the order EditorFragment reads the positions.
 */
public final class FontsAdapter extends BaseAdapter {

	/**
	 * Position 0 is "default", and the list position is the index of the chosen font.
	 */
	private static final String[] FONTS = {"default", "agency_fb", "capsmall", "comic_neue_sans", "digital", "english",
		"forced_square", "fancy_card", "tribal", "we_are_in_love", "germania"};
	/** Sizes 6 to 500 (EditorFragment.stepToFontSize). */
	private static final int SIZES = 80;

	private final MainActivity activity;

	public FontsAdapter(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * This holds only while the current fragment is an EditorFragment; any other fragment throws a
	 * ClassCastException.
	 */
	private int textOption() {
		return ((EditorFragment) activity.currentFragment).textOption;
	}

	@Override
	public int getCount() {
		int option = textOption();
		// Any option other than 0 or 1 gives the three alignment rows.
		return option == 0 ? FONTS.length : option == 1 ? SIZES : 3;
	}

	@Override
	public Object getItem(int position) {
		int option = textOption();
		if (option == 0) return FONTS[position];
		// The position is a size step, converted to a size for display.
		if (option == 1) return String.valueOf(EditorFragment.stepToFontSize(position));
		// The string array is read from resources on each call.
		return activity.getResources().getStringArray(R.array.text_aligns)[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; otherwise a one-line platform row is inflated.
		TextView row = (TextView) (convertView != null ? convertView
			: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
		row.setText(getItem(position).toString());
		return row;
	}
}
