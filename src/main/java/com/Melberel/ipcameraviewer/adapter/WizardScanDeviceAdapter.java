/*
 * Lists wizard scan results in which group entries are section headers and other entries are
 * DeviceEntry rows with name, address:port and a checkbox that appears only in the inherited check
 * mode. Each entry's checked flag is its selection: checkDevice sets it by device id and redraws,
 * getView shows it, and getCheckedDevices returns the checked entries in list order. Every call to
 * getView inflates a new row rather than reusing convertView.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;

import java.util.ArrayList;

public class WizardScanDeviceAdapter extends BaseItemAdapter<ListItem> {

	private LayoutInflater inflater;
	
	public WizardScanDeviceAdapter(Context context, int resourceId, ArrayList<ListItem> items) 
	{
		super(context, resourceId, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void setItems(ArrayList<ListItem> itemList)
	{
		super.setItems(itemList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItem entry = items.get(position);
		
		// Non-group entries are cast, so each of them must be a DeviceEntry.
		DeviceEntry deviceEntry = !entry.isGroup() ? (DeviceEntry)items.get(position) : null;
		
		WizardScanDeviceViewHolder holder = null;
		View view = convertView;
		
		if(entry.isGroup()){			

			NamedItem groupEntry = (NamedItem)entry;

			view = inflater.inflate(R.layout.list_item_section, null);
			
			view.setOnClickListener(null);		
			view.setOnLongClickListener(null);		
			view.setLongClickable(false);		
	
			TextView tv = (TextView) view.findViewById(R.id.list_item_section_text);
			tv.setText(groupEntry.getName());
		}
		else
		{
			holder = new WizardScanDeviceViewHolder() ;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.listitem_scandevice, null);			
			holder.titleView = (TextView) view.findViewById(R.id.toptext);
			holder.subtitleView = (TextView) view.findViewById(R.id.bottomtext);			
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxDeviceSel);
			view.setTag(holder);
		
			if(deviceEntry != null) 
			{
				if (holder.titleView != null)
					holder.titleView.setText(deviceEntry.deviceName);
				
				if (holder.subtitleView != null)
					holder.subtitleView.setText(deviceEntry.deviceAddress + ":" + deviceEntry.httpPort);
				
				// No listener is attached to the checkbox, so ticking it in the row does not
				// change deviceEntry.checked in this class.
				if (holder.checkBox != null)
					holder.checkBox.setChecked(deviceEntry.checked);
			}
			
			// Outside check mode the checkbox is GONE, which frees its space for the text.
			if (holder.checkBox != null)
				 holder.checkBox.setVisibility(isCheckMode() ? View.VISIBLE : View.GONE);
		}
		
		return view;
	}

	/**
	 * For example, a header, A (checked), B, another header and C (checked) give [A, C]; headers
	 * never appear in the result.
	 */
	public ArrayList<ListItem> getCheckedDevices(){
		
		ArrayList<ListItem> checkedDevices = new ArrayList<ListItem>();
		
		for (int i = 0; i < items.size(); i++) {
			
			if (items.get(i).isGroup()) {
				continue;
			}
			DeviceEntry deviceEntry = (DeviceEntry) items.get(i);

			if (deviceEntry.checked) {
				checkedDevices.add(deviceEntry);
			}
		}
		
		return checkedDevices;
	}
	
	public final class WizardScanDeviceViewHolder {		
		public TextView titleView;		
		public TextView subtitleView;		
		public CheckBox checkBox = null;	
	}

	public void refresh()
	{
		// notifyDataSetChanged makes the list bind its visible rows again through getView, which
		// picks up changed checked flags.
		this.notifyDataSetChanged();
	}
	
	/**
	 * The device id is compared exactly and with case. Only the first match is checked, and the
	 * list is redrawn even when nothing matched.
	 */
	public void checkDevice(String deviceId)
	{		
		for (int i = 0; i < items.size(); i++) {
			
			if (items.get(i).isGroup()) {
				continue;
			}
			DeviceEntry deviceEntry = (DeviceEntry) items.get(i);

			// compareTo returns 0 only for equal strings, and a null id on an entry or a null
			// argument throws.
			int a = deviceEntry.deviceId.compareTo(deviceId);
			
			if (a == 0) {
				
				deviceEntry.checked = true;
				break;				
			}			
		}
		
		refresh();
	}

	
}
