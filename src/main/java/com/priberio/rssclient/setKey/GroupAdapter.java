/*
 * ListView adapter over a list of strings: each row is an inflated group_item_view whose groupItem
 * text is the string at that position.
 */
package com.priberio.rssclient.setKey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberio.rssclient.R;

import java.util.List;

/**
 * One group_item_view row per action of the key-setting popup.
 */
public class GroupAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;

	public GroupAdapter(Context context, List<String> list) {
		this.context = context;
		// The list is kept by reference, so changes to it show after notifyDataSetChanged.
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are added or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its text is set again.
		if (convertView == null) {
			// Inflating with a null parent drops the layout parameters of the layout's root.
			convertView = LayoutInflater.from(context).inflate(R.layout.group_item_view, null);
		}
		((TextView) convertView.findViewById(R.id.groupItem)).setText(list.get(position));
		return convertView;
	}
}
