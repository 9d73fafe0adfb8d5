/*
 * Shows a settings menu whose non-group entries are TextItem rows titled with their text. Headers
 * and entries alike use the listitem_setting_function layout, so recycled views are reused through
 * the holder kept in the view's tag. Group entries get that layout with no text written.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.TextItem;

import java.util.ArrayList;

public class SettingFunctionAdapter extends BaseItemAdapter<ListItem> {

	
	public SettingFunctionAdapter(Context context, int resourceId, ArrayList<ListItem> items) {		
		super(context, resourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		boolean group = items.get(position).isGroup();
		
		// Only non-group entries are cast, so each of them must be a TextItem.
		TextItem deviceEntry = !group ? (TextItem)items.get(position) : null;
		
		SettingFunctionViewHolder holder = null;
		
		// The holder is created when a new view is inflated and taken from the tag of a recycled
		// convertView.
		if(convertView == null){
			
			holder = new SettingFunctionViewHolder() ;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_setting_function, null);
			
			holder.titleView = (TextView)convertView.findViewById(R.id.toptext);			
			LinearLayout backgroundLayout = (LinearLayout)  convertView.findViewById(R.id.linearLayoutItemBG);

			convertView.setTag(holder);
		}
		else {
			holder = (SettingFunctionViewHolder)convertView.getTag();
		}

		// Group entries skip this block because deviceEntry is null for them, so their title is
		// not written.
		if(deviceEntry != null && convertView != null) 
		{
			if (holder != null)
			{
				if (holder.titleView != null)
					holder.titleView.setText(deviceEntry.text);
			}
		}
		
		return convertView;
	}
		
	public final class SettingFunctionViewHolder {		
		public TextView titleView;			

		public SettingFunctionViewHolder() {
			new CharArrayBuffer(128);
		}
	}
}
