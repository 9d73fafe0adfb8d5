/*
 * Lists router devices with name, host address, a status icon and a check box for multi-select.
 * getView reuses convertView and its tagged holder, so each call rebinds every view property. The
 * status block runs first, and the check-mode block after it overrides icon visibility and
 * background. The checked state of each position comes from isChecked2, which getCheckedDeviceIds
 * also reads to collect the labels of checked rows. A detail button click sends the row's label to
 * each listener in the order added.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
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
import com.Melberel.ipcameraviewer.model.RouterDevice;

import java.util.ArrayList;
import java.util.List;

public class RouterAdapter extends BaseItemAdapter<RouterDevice> {

	/**
	 * Filled by addListener and called in insertion order.
	 */
	private List<DetailClickListener> listeners;

	public RouterAdapter(Context context, int textViewResourceId,
			ArrayList<RouterDevice> objects) {
		super(context, textViewResourceId, objects);
		listeners = new ArrayList<DetailClickListener>();
	}

	public final class RouterViewHolder {
		public TextView topText;
		public TextView bottomText;
		public CheckBox checkBox;
		public ImageView icon;
		public ImageView statusIcon;
        public LinearLayout background;
	}

	/**
	 * Views are found only on the first inflate; a recycled view's holder comes back from its tag,
	 * so every field below must be set on each call or values from another row remain.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		RouterViewHolder holder;
		RouterDevice row = items.get(position);

		if(convertView == null) {
			holder = new RouterViewHolder();

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_router, null, false);
			holder.topText = (TextView) convertView.findViewById(R.id.toptext);
			holder.bottomText = (TextView) convertView.findViewById(R.id.bottomtext);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.imageViewStatus);
			holder.background = (LinearLayout) convertView.findViewById(R.id.linearLayoutItemBG);

			String deviceId = row.label;

			convertView.setTag(holder);
		} else {
			holder = (RouterViewHolder) convertView.getTag();
		}

		if(holder.statusIcon != null) {
			Status2 status = row.status;
			// Known statuses show their icon on the online background, and restricted looks the
			// same as online. Any other value, null included, leaves the icon invisible with the
			// checking background.
			if(status == Status2.ONLINE) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.ic_online);
				holder.background.setBackgroundResource(R.drawable.bg_content_online);
			} else if(status == Status2.RESTRICTED) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.ic_online);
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
		
		// The click listener is reattached on each call, but the tag is what ties a recycled
		// button to the current row's label.
		final Button detailButton = (Button) convertView.findViewById(R.id.buttonDetail);
		detailButton.setTag(row.label);
		detailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDetailClick(v);
			}
		});
		if(row != null) {
			if(holder.topText != null) {
				holder.topText.setText(row.name);
			}
			if(holder.bottomText != null) {
				holder.bottomText.setText(row.hostAddress);
			}
		}

		// In check mode the check box replaces both icons and the background is forced to online,
		// overriding what the status block chose. Outside it, the status icon keeps the visibility
		// the status block set and the check box is hidden.
		holder.checkBox.setChecked(isChecked2(position));
		if(!isCheckMode()) {
			holder.icon.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
            holder.background.setBackgroundResource(R.drawable.bg_content_online);
		}

		return convertView;
	}

	public void addListener(DetailClickListener l) {
		listeners.add(l);
	}
	
	/**
	 * Returns the label (device id) of each checked row in list order, or an empty list when nothing is
	 * checked.
	 */
	public List<String> getCheckedDeviceIds() {
		List<String> ids = new ArrayList<String>();
		for(int i = 0; i < items.size(); i++) {
			RouterDevice router = items.get(i);
			if(isChecked2(i)) {
				ids.add(router.label);
			}
		}
		return ids;
	}

	/**
	 * The tag must be the String label set in getView. Listeners are called in the order they
	 * were added.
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
