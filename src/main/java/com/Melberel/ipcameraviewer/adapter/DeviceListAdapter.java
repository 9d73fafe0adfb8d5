/*
 * Renders a list that mixes section headers and camera devices, inflating a new row view on every
 * getView call instead of reusing convertView. Header rows show the group name and ignore clicks.
 * Device rows show the thumbnail when there is one, a status icon and background chosen from the
 * device status, and the device name. Each device row's detail button carries the device label as
 * its tag, and a click passes that label to every DetailClickListener in list order.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.PlaybackDeviceListActivity;
import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.BaseDevice.Status2;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are either section headers (NamedItem, group rows) or IpCamDevice entries. The detail
 * button reports the device's label (its id) to every listener in the list.
 */
public class DeviceListAdapter extends BaseItemAdapter<ListItem> {
	private LayoutInflater inflater;
	/**
	 * Starts empty; onDetailClick calls the listeners in the order they sit in this list.
	 */
	private List<DetailClickListener> listeners;

	public DeviceListAdapter(PlaybackDeviceListActivity context, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, textViewResourceId, objects);
		listeners = new ArrayList<DetailClickListener>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Any row whose isGroup returns false is cast to IpCamDevice, so every non-group item must be
	 * one. Because convertView is always replaced by a fresh inflate, holder is set only for
	 * device rows, and each row's views are newly bound on each call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		DeviceViewHolder holder = null;
		ListItem row = items.get(position);
		IpCamDevice device = null;

		if(!row.isGroup()) {
			device = (IpCamDevice) items.get(position);
		}

		if(row.isGroup()) {
			NamedItem pdi = (NamedItem) row;
			// A fresh header view each time, so a recycled device row is never shown as a header.
			convertView = inflater.inflate(R.layout.list_item_section, null);

			// Section headers take no clicks or long clicks
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setLongClickable(false);
			
			final TextView sectionView = (TextView) convertView.findViewById(R.id.list_item_section_text);
			sectionView.setText(pdi.getName());

		} else {
			holder = new DeviceViewHolder();
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_playback_device_soho, null);
			holder.topText = (TextView) convertView.findViewById(R.id.toptext);
			holder.bottomText = (TextView) convertView.findViewById(R.id.bottomtext);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.imageViewStatus);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.background = (LinearLayout) convertView.findViewById(R.id.linearLayoutItemBG);

			// Layouts may name the thumbnail view icon or ivIcon; the second id is tried when the
			// first is absent.
			if(holder.icon == null) {
				holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			}

			String deviceId = device.label;
			Bitmap thumbnail = device.thumbnail;
			// With no thumbnail the icon is set to GONE, so it takes no space in the row.
			if(thumbnail != null) {
				if(holder.icon != null) {
					holder.icon.setImageBitmap(thumbnail);
					holder.icon.setVisibility(View.VISIBLE);
				}
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			if(holder.statusIcon != null) {
				Status2 status = device.status;
				// Each known status shows its icon over the online background; any other value,
				// null included, hides the icon but keeps its space and uses the checking
				// background.
				if(status == Status2.ONLINE) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageResource(R.drawable.ic_online);
					holder.background.setBackgroundResource(R.drawable.bg_content_online);
				} else if(status == Status2.RESTRICTED) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					// Restricted devices look the same as online ones unless
					// ViewerConfig.debugFlag is set, in which case the counter icon sets them
					// apart.
					if(!ViewerConfig.debugFlag)
						holder.statusIcon.setImageResource(R.drawable.ic_online);
					else
						holder.statusIcon.setImageResource(R.drawable.ic_counter);
					holder.background.setBackgroundResource(R.drawable.bg_content_online);
				} else if(status == Status2.OFFLINE) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageResource(R.drawable.ic_offline);
					holder.background.setBackgroundResource(R.drawable.bg_content_online);
				} else if(status == Status2.UNKNOWN) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageResource(R.drawable.ic_unknown);
					holder.background.setBackgroundResource(R.drawable.bg_content_online);
				} else {
					holder.statusIcon.setVisibility(View.INVISIBLE);
					holder.statusIcon.setImageResource(R.drawable.ic_unknown);
					holder.background.setBackgroundResource(R.drawable.bg_content_checking);
				}
			}

			// The bottom line is hidden here, although the host and port text is still written
			// into it below.
			holder.bottomText.setVisibility(View.GONE);
			convertView.setTag(holder);

		}
		// Device is set only for non-group rows, so headers get no button handling and no text
		// binding.
		if(device != null && convertView != null) {
			final Button detailButton = (Button) convertView.findViewById(R.id.buttonDetail);
			if(detailButton != null) {
				// The tag carries the label so onDetailClick can read the id back from the clicked
				// button.
				detailButton.setTag(device.label);
				detailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onDetailClick(v);
					}
				});
			}
			if(holder != null) {
				if(holder.topText != null) {
					holder.topText.setText(device.name);
				}
				if(holder.bottomText != null) {
					StringBuilder s = new StringBuilder();
					// Bottom text is the host address and the port joined by a single ":".
					s.append(device.hostAddress);
					s.append(":");
					s.append(device.httpPort);
					holder.bottomText.setText(s.toString());
				}
			}
		} 
		
		return convertView;
	}

	/**
	 * Views of one device row, found once after inflation and stored as the row's tag.
	 */
	public final class DeviceViewHolder {
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public TextView topText;
		public TextView bottomText;
		public ImageView icon;
		public ImageView statusIcon;
        public LinearLayout background;
	}

	/**
	 * Reads the label stored as the button's tag in getView and hands it to each listener in list
	 * order; with no listeners nothing happens.
	 */
	public void onDetailClick(View v) {
		String deviceId = (String) v.getTag();
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onItemDetail(deviceId);
		}
	}

	public static interface DetailClickListener {
		public void onItemDetail(String deviceId);
	}

}
