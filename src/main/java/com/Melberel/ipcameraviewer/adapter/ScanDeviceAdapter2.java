/*
 * Shows a scan result list in which group entries are section headers and every other entry is an
 * IpcamItem row with name, address:port and a checkbox for newly found devices. An enabled group
 * header carries a rescan button that calls the Refreshable given to setRescanListener. Each
 * device's registered flag is its selection: getView shows it in the checkbox, setDeviceChecked
 * sets it by uuid, and getSelectedDevices turns each registered entry into an IpCamDevice.
 * getDeviceCount counts device rows and leaves headers out.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.IpcamItem;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.Refreshable;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceAdapter2 extends BaseItemAdapter<ListItem> {
	
	private Refreshable rescanListener = null;
	
	public ScanDeviceAdapter2(Context context, int resourceId, ArrayList<ListItem> items)
	{
		super(context, resourceId, items);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so the id of an entry changes whenever entries before it are
		// inserted or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItem entry = items.get(position);
		
		IpcamItem deviceEntry = null;
		NamedItem groupEntry = null;
		ScanDeviceViewHolder holder = null;
		
		// convertView is ignored and every row is inflated fresh, so a header view is never
		// rebound as a device row or the reverse.
		if(entry.isGroup()){			
			holder = new ScanDeviceViewHolder();
			groupEntry = (NamedItem)entry;
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_section, null);
			
			// An enabled group replaces the plain section layout with one that holds the rescan
			// button; a disabled group keeps the plain header with no button.
			if(groupEntry.isEnabled()){
				convertView = vi.inflate(R.layout.list_section_item_button, null);
				
				Button bNewCamera = (Button) convertView.findViewById(R.id.btnRescan);
				bNewCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						// A rescan press before setRescanListener has been called does nothing.
						if(rescanListener != null){
							rescanListener.refresh();
						}												
					}				
				});
			}
			
			convertView.setOnClickListener(null);		
			convertView.setOnLongClickListener(null);		
			convertView.setLongClickable(false);		

			holder.titleView = (TextView) convertView.findViewById(R.id.list_item_section_text);			
			convertView.setTag(holder);
			
		}else{

			deviceEntry = (IpcamItem)items.get(position);
			holder = new ScanDeviceViewHolder();

			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_scandevice, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.toptext);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.bottomtext);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			convertView.setTag(holder);
		}

		if(entry.isGroup())
		{
			String title = groupEntry.getName();
			holder.titleView.setText(title);
		}
		else
		{
			if (holder.titleView != null)
				holder.titleView.setText(deviceEntry.name);

			if (holder.subtitleView != null)
				holder.subtitleView.setText(deviceEntry.ipAddress + ":" + deviceEntry.port);

			if (holder.checkBox != null)
			{				
				// Only new devices can be toggled; a known device gets a disabled checkbox hidden
				// with INVISIBLE, so the row keeps its layout. No listener is set on the checkbox
				// here, so this adapter changes registered only through setDeviceChecked.
				holder.checkBox.setEnabled(deviceEntry.newDevice);
				holder.checkBox.setChecked(deviceEntry.registered);
				
				if(!deviceEntry.newDevice)
				{
					holder.checkBox.setVisibility(View.INVISIBLE);
				}
			}			
		}
		
		return convertView;
	}
	
	/**
	 * For example, a header, two devices, another header and one device give a count of 3.
	 */
	public int getDeviceCount()
	{
		int count = 0;
		
		for (int i = 0; i < items.size(); i++)
		{
			ListItem e = getItem(i);
			
			if(!e.isGroup())
			{
				count += 1;
			}
		}
		
		return count;
	}
	
	@Override
	public ListItem getItem(int index) {
		
		return (ListItem)items.get(index);
	}
	
	/**
	 * Entries are visited in list order with headers skipped, and each registered device yields a
	 * new IpCamDevice. An empty list, or one with nothing registered, gives an empty result.
	 */
	public List<IpCamDevice> getSelectedDevices(){
		
		List<IpCamDevice> selectedDevices = new ArrayList<IpCamDevice>();
		
		for (int i = 0; i < items.size(); i++)
		{
			ListItem e = getItem(i);
			
			if(!e.isGroup())
			{
				IpcamItem e2 = (IpcamItem)getItem(i);

				if(e2.registered){
					
					IpCamDevice device = new IpCamDevice();
					
					device.name = e2.name;
					device.hostAddress = e2.ipAddress;
					// The MAC must be non-null, and it is stored in lower case.
					device.macAddress = e2.macAddress.toLowerCase();
					device.httpPort = e2.port;
					device.detail = e2.uid;
					device.location = e2.groupId;
            		device.userName = ViewerConfig.debug ? "admin" : "";                  
            		device.password = ViewerConfig.debug ? "admin" : ""; 
					device.displayName = e2.displayName;
            		
					// nothing discovered for this field: fall back to the default port
					if (device.httpPort.isEmpty())
					{
						// For example, a scanned port of "" becomes httpPort "9090" and port 9090,
						// and selectedIndex is 0 if HostUrls.isSslPort accepts "9090", else -1. A
						// non-empty port is copied only as text, and port and selectedIndex keep
						// whatever IpCamDevice gives them.
						device.httpPort = "9090";						
						device.port = 9090;
		            	device.selectedIndex = HostUrls.isSslPort(device.httpPort) ? 0 : -1;		        	
					}
					
					device.displayName = e2.displayName;
					
					FileLogger.debug("ScanDevice", "add selected ipcam: " + device.name + " (" + device.displayName + ") port=" + device.httpPort);
					
			        selectedDevices.add(device);
				}	
			}
		}
		
		return selectedDevices;
	}

	public void setRescanListener(Refreshable rescanListener) {
		this.rescanListener = rescanListener;
	}
	
	/**
	 * Item uuids match ignoring case, and only the first match is changed. An unknown uuid changes
	 * nothing.
	 */
	public void setDeviceChecked(String uuid, boolean checked)
	{
		// No redraw is requested here; the checkbox shows the new state the next time getView
		// binds that row.
		for (ListItem item : items) {
			
			if(item.isGroup())
				continue;
			
			IpcamItem device = (IpcamItem)item;
			
			// Every device entry must have a non-null uuid or this throws.
			if(device.uuid.equalsIgnoreCase(uuid)){
				device.registered = checked;
				break;				
			}				
		}			
	}
	
	public final class ScanDeviceViewHolder {		
		public TextView titleView = null;
		public TextView subtitleView = null;
		public CheckBox checkBox = null;
	}
}
