/*
 * Renders a device settings list in which group entries become section headers and other entries
 * become IpCamDevice rows with a name, a status icon and a detail button. The status icon and the
 * row background are chosen from the device's Status2 value. Each detail button is tagged with the
 * device's label. A press goes through onDetailClick, which passes that label to every
 * OnDetailListener added with addListener, in the order they were added. Rows are inflated fresh
 * on each call, so convertView is never reused.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.BaseDevice.Status2;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.List;

public class SettingDeviceAdapter extends BaseItemAdapter<ListItem>
{
	private LayoutInflater inflater;
	/**
	 * Listeners are never removed, and a listener added twice hears every press twice.
	 */
	private List<OnDetailListener> listeners = new ArrayList<OnDetailListener>();
	
	public SettingDeviceAdapter(Context context, int resourceId, ArrayList<ListItem> items) 
	{		
		super(context, resourceId, items);

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItem entry = items.get(position);
		
		// The cast runs only for non-group entries, so every such entry must be an IpCamDevice.
		IpCamDevice deviceEntry = !entry.isGroup() ? (IpCamDevice)items.get(position) : null;
		
		SettingDeviceViewHolder holder = null;
		
		if(entry.isGroup()){			

			NamedItem groupEntry = (NamedItem)entry;
			convertView = inflater.inflate(R.layout.list_item_section, null);
			convertView.setOnClickListener(null);		
			convertView.setOnLongClickListener(null);		
			convertView.setLongClickable(false);		

			TextView tv = (TextView) convertView.findViewById(R.id.list_item_section_text);
			tv.setText(groupEntry.getName());
		}
		else
		{
			holder = new SettingDeviceViewHolder() ;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_setting_device_soho, null);			
			holder.titleView = (TextView) convertView.findViewById(R.id.toptext);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.bottomtext);			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			holder.statusView = (ImageView) convertView.findViewById(R.id.imageViewStatus);			
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);			
			holder.backgroundLayout = (LinearLayout)  convertView.findViewById(R.id.linearLayoutItemBG);
			 
            // Layouts without R.id.icon fall back to R.id.ivIcon, and iconView stays null if
            // neither id exists.
            if (holder.iconView == null)
            	holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            
			String modelName = deviceEntry.label;
			holder.subtitleView.setText(deviceEntry.hostAddress);
			// The subtitle is hidden here, so the host:port text written further down is stored
			// but not shown.
			holder.subtitleView.setVisibility(View.GONE);

			// A layout with a status view must also have linearLayoutItemBG, because every branch
			// sets that background. RESTRICTED shows the online icon unless ViewerConfig.debugFlag
			// is set. Any value other than the four named ones, null included, hides the icon and
			// uses the checking background.
			if(holder.statusView != null)
			{
	            if(deviceEntry.status == Status2.ONLINE)
	            {
					holder.statusView.setVisibility(View.VISIBLE);				
		    		holder.statusView.setImageResource(R.drawable.ic_online);
	            	holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_online);
	            }else if(deviceEntry.status == Status2.RESTRICTED)
	    		{
					holder.statusView.setVisibility(View.VISIBLE);				

					if(!ViewerConfig.debugFlag)
					{
						holder.statusView.setImageResource(R.drawable.ic_online);
					}else
					{
						holder.statusView.setImageResource(R.drawable.ic_counter);
					}
					holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_online);
	    		}else if(deviceEntry.status == Status2.OFFLINE)
	            {
						holder.statusView.setVisibility(View.VISIBLE);				
			    		holder.statusView.setImageResource(R.drawable.ic_offline);
		            	holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_online);
	            }else if(deviceEntry.status == Status2.UNKNOWN)
	            {
						holder.statusView.setVisibility(View.VISIBLE);				
			    		holder.statusView.setImageResource(R.drawable.ic_unknown);
		            	holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_online);
	            }else
	            {
					holder.statusView.setVisibility(View.INVISIBLE);				
		    		holder.statusView.setImageResource(R.drawable.ic_unknown);
	            	holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_checking);
	            }
			}

			convertView.setTag(holder);
		}

		// Group rows skip this block because deviceEntry is null for them, and holder is non-null
		// exactly when deviceEntry is.
		if(deviceEntry != null && convertView != null) 
		{
			Button bDetail = (Button) convertView.findViewById(R.id.buttonDetail);
			if(bDetail != null)
			{
				// The tag carries the label (device id) that onDetailClick reads back.
				bDetail.setTag(deviceEntry.label);
				
				bDetail.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onDetailClick(v);
					}				
				});
			}	
			
			if (holder != null)
			{ 
				if (holder.titleView != null)
				{
					  holder.titleView.setText(deviceEntry.name);
				}
				
				if (holder.subtitleView != null )
				  holder.subtitleView.setText(deviceEntry.hostAddress + ":" + deviceEntry.httpPort);
			}
		}
		
		return convertView;
	}
	public void addListener(OnDetailListener listener)
	{
		listeners.add(listener);
	}

	public interface OnDetailListener
	{
		void onDetail(String deviceId);
	}
	
	/**
	 * The id comes from the tag set in getView, so the view must be one of those detail buttons.
	 * With no listeners added, a press does nothing.
	 */
	public void onDetailClick(View v) {
		String deviceId = (String)v.getTag();
		
		for(int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).onDetail(deviceId);
		}
	}
	
	public final class SettingDeviceViewHolder {		
		public TextView titleView;		
		public TextView subtitleView;		
		public ImageView statusView;			
		public ImageView iconView;		
		public LinearLayout backgroundLayout;		

		public SettingDeviceViewHolder() {
			new CharArrayBuffer(128);
		}
	}
	
}
