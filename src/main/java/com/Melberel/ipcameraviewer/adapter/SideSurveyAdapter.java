/*
 * Lists scanned Wi-Fi networks from the WifiNetwork list handed to the constructor. Each row shows
 * the SSID, a lock icon for encrypted networks and a signal-strength icon in three steps. Row
 * views are recycled with the holder kept as the view's tag, and the child views are looked up
 * again on every bind.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.WifiNetwork;

import java.util.ArrayList;

public class SideSurveyAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<WifiNetwork> items = new ArrayList<WifiNetwork>();
	
	public SideSurveyAdapter(Context context, ArrayList<WifiNetwork> items)
	{
		// The caller's list itself is kept, not a copy, so changes to it appear once the adapter
		// is notified.
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		SideSurveyViewHolder holder;

		if (convertView == null) {
			
			holder = new SideSurveyViewHolder();
			convertView = (View) inflater.inflate(R.layout.listitem_sidesurvey_wizard, null);
		} else {
			
			holder = (SideSurveyViewHolder)convertView.getTag();
		}

		// The lookups run on every call, so a holder taken from a recycled view is refreshed as
		// well.
		holder.titleView = (TextView)convertView.findViewById(R.id.toptext);	
		holder.lockIcon = (ImageView)convertView.findViewById(R.id.lock);   
		holder.signalIcon = (ImageView)convertView.findViewById(R.id.signal);
		convertView.setTag(holder);

		if(holder.titleView != null)
			holder.titleView.setText(items.get(position).ssid);

		if(holder.lockIcon != null)
		{
			// Only an exact, case-sensitive "NONE" hides the lock. A null encryptionType throws.
			holder.lockIcon.setVisibility(items.get(position).encryptionType.equals("NONE") == true ? View.GONE : View.VISIBLE);			
		}

		if(holder.signalIcon != null)
		{		
			// pick the icon by signal level; levels of 11 and below show no icon
			if(items.get(position).signalLevel > 71)
			{
				holder.signalIcon.setImageResource(R.drawable.signalwifi_4);
			}
			else if(items.get(position).signalLevel > 41)
			{
				holder.signalIcon.setImageResource(R.drawable.signalwifi_3);
			}			
			else if(items.get(position).signalLevel > 11)
			{
				holder.signalIcon.setImageResource(R.drawable.signalwifi_2);
			}
			else
			{
				holder.signalIcon.setImageDrawable(null);
			}
		}
         
		return convertView;
	}
	
	public static class SideSurveyViewHolder {
		
		public TextView titleView;
		public ImageView lockIcon;
		public ImageView signalIcon;	
	}
}
