/*
 * An adapter for the drawer list that maps each position to a string resource id and shows it in a
 * platform single-line row. getItem resolves the id to its text and getItemId is just the
 * position, so the array alone decides both the order and the labels.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The drawer's rows, one per string id, in the order given.
 */
public class MenuListAdapter extends BaseAdapter {
	private Context context;
	private int[] stringIds;

	public MenuListAdapter(Context context, int[] stringIds) {
		this.context = context;
		this.stringIds = stringIds;
	}

	@Override
	public int getCount() {
		return stringIds.length;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(stringIds[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row already has the single-text layout, so a row is inflated only when none
		// is given, while the text is set every time.
		if (row == null) {
			row = View.inflate(context, android.R.layout.simple_list_item_1, null);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(stringIds[position]);
		return row;
	}
}
