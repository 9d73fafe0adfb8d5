package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.audioActive;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are section headers (NamedItem) or audioActive entries (a router's folders and messages). Both kinds get a freshly inflated
 * view and holder on every call.
 */
public class ScanDeviceAdapter extends BaseItemAdapter<ListItem> {
	private List<String> ids = new ArrayList<String>();

	public ScanDeviceAdapter(Context context, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, textViewResourceId, objects);
		
	}
	
	/**
	 * convertView is ignored, and the layout is chosen by row type on every call. Non-group rows
	 * must be audioActive, or the cast throws.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		
		ViewHolder holder;
		ListItem row = items.get(position);
		
		NamedItem s = null;
		audioActive device = null;
		if(row.isGroup()) {
			s = (NamedItem) row;
			holder = new ViewHolder();	
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_section, null);

			// Section headers take no clicks or long clicks
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setLongClickable(false);

			holder.topText = (TextView) convertView.findViewById(R.id.list_item_section_text);
			convertView.setTag(holder);
		} else {
			device = (audioActive) row;
			holder = new ViewHolder();	
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_scandevice, null);

			holder.topText = (TextView) convertView.findViewById(R.id.toptext);
			holder.bottomText = (TextView) convertView.findViewById(R.id.bottomtext);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			

			convertView.setTag(holder);
		}

		if(row.isGroup()) {
			String label = s.getName();
			holder.topText.setText(label);			
		} else {
			
			// Only the text is shown. The bottom line is hidden and emptied.
			holder.bottomText.setVisibility(View.GONE);
			if(holder.topText != null) {
				holder.topText.setText(device.text);
			}
			if(holder.bottomText != null) {
				holder.bottomText.setText("");
			}
			// The checkbox stays disabled and invisible, but its checked state still follows
			// isChecked2 for this position.
			if(holder.checkBox != null) {
				holder.checkBox.setEnabled(false);
				holder.checkBox.setChecked(isChecked2(position));
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
		} 

		return convertView;
	}

	public final class ViewHolder {
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public TextView topText;
		public TextView bottomText;
		public CheckBox checkBox;
	}

	
}
