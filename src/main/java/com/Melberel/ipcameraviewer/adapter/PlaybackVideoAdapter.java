/*
 * Lists video clips by file name, start time and size text, inflating a new row on every getView
 * call. Each clip row's detail button carries the clip id as its tag, and a click passes that id
 * to every listener added through addListener, in the order they were added.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.PlaybackClip;

import java.util.ArrayList;
import java.util.List;

public class PlaybackVideoAdapter extends BaseItemAdapter<ListItem> {


	private List<DetailClickListener> listeners;

	public PlaybackVideoAdapter(Context context, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, textViewResourceId, objects);
		listeners = new ArrayList<DetailClickListener>();
	}

	public final class VideoViewHolder {
		public TextView nameText;
		public TextView sizeText;
		public TextView timeText;
	}

	/**
	 * Non-group rows must be PlaybackClip. Group rows get the same layout with empty fields and no
	 * button handler.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		VideoViewHolder holder;
		ListItem row = items.get(position);

		PlaybackClip photo = null;
		if(!row.isGroup()) {
			photo = (PlaybackClip) items.get(position);
		}

		holder = new VideoViewHolder();
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = vi.inflate(R.layout.listitem_playback_video, null);
		holder.nameText = (TextView) convertView.findViewById(R.id.TextViewName);
		holder.sizeText = (TextView) convertView.findViewById(R.id.TextViewSize);
		holder.timeText = (TextView) convertView.findViewById(R.id.TextViewTime);

		// The holder is tagged but never read back, because the view is rebuilt on each call.
		convertView.setTag(holder);

		if(photo != null && convertView != null) {
			final Button detailButton = (Button) convertView.findViewById(R.id.buttonDetail);
			if(detailButton != null) {
				detailButton.setTag(photo.clipId);
				detailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onDetailClick(v);
					}
				});
			}
			if(holder.nameText != null) {
				holder.nameText.setText(photo.fileName);
			}
			if(holder.nameText != null) {
				// Uses the same padding as the image list: hour 9 and minute 3 become "09:03",
				// while hour 14 and minute 30 become "14:30".
				StringBuilder s = new StringBuilder();
				int hour = photo.hour;
				int min = photo.minute;
				String sHour = String.valueOf(hour);
				if(hour <= 9) {
					s.append("0");
					s.append(String.valueOf(hour));
					sHour = s.toString();
					s = new StringBuilder();
				}
				s.append(sHour);
				s.append(":");
				String sMin = String.valueOf(min);
				if(min <= 9) {
					s.append("0");
					s.append(String.valueOf(min));
					sMin = s.toString();
					s = new StringBuilder();
				}
				s.append(sMin);
				String time = s.toString();
				holder.timeText.setText(time);
			}
			// sizeText is shown exactly as the clip holds it; no formatting is done here.
			if(holder.sizeText != null) {
				holder.sizeText.setText(photo.sizeText);
			}
		} 

		return convertView;
	}

	public void addListener(DetailClickListener l) {
		listeners.add(l);
	}

	/**
	 * The tag is the clip id set in getView; with no listeners added, nothing happens.
	 */
	public void onDetailClick(View v) {
		String clipId = (String) v.getTag();
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onItemDetail(clipId);
		}
	}

	public static interface DetailClickListener {
		public void onItemDetail(String clipId);
	}

}
