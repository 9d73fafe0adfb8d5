/*
 * Shows playback clips with a time label and a thumbnail fetched over the network. getView asks
 * loadThumbnail for the clip URL; on a cache miss a ThumbnailLoadTask downloads and downsamples
 * the image in the background. Its onPostExecute stores the bitmap through cacheThumbnail, which
 * calls notifyDataSetChanged so the list redraws and the next getView finds the bitmap.
 * decodeOptions holds the options of each decode in progress, keyed by URL, so that release can
 * cancel them. The released flag stops new downloads and keeps late results out of the cache.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.PlaybackClip;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class PlaybackImageAdapter extends BaseItemAdapter<ListItem> {
	/**
	 * Volatile because doInBackground reads it on a worker thread while release may set it from
	 * another thread.
	 */
	private volatile boolean released = false;
	private HashMap<String, Bitmap> thumbnailCache;
	/**
	 * Guarded by synchronizing on the map itself, since worker threads and release both touch it.
	 */
	private HashMap<String, BitmapFactory.Options> decodeOptions;
	private List<DetailClickListener> listeners;

	public PlaybackImageAdapter(Context context, int textViewResourceId,
			ArrayList<ListItem> objects) {
		super(context, textViewResourceId, objects);
		thumbnailCache = new HashMap<String, Bitmap>();
		decodeOptions = new HashMap<String, BitmapFactory.Options>();
		listeners = new ArrayList<DetailClickListener>();
	}

	/**
	 * Returns the cached bitmap, or null on a miss. A miss starts a load task each time this is
	 * called; the task itself returns early if its URL is already being decoded.
	 */
	private Bitmap loadThumbnail(String url) {
		Bitmap bitmap = null;
		if(thumbnailCache.containsKey(url)) {
			bitmap = thumbnailCache.get(url);
		} else {
			try {
				FileLogger.debug("PlaybackImageArrayAdapter", "startt thmbnail task for " + url);
				new ThumbnailLoadTask().execute(url);
			} catch(RejectedExecutionException ex) {
				// executor refused the task; no thumbnail this time
			}
		}
		return bitmap;
	}

	private void cacheThumbnail(String url, Bitmap bitmap) {
		// At 200 entries the whole cache is emptied before the put, so the 201st distinct URL
		// leaves one entry; rows whose bitmaps were dropped load again the next time they are
		// drawn.
		if(thumbnailCache.size() >= 200) {
			FileLogger.info("PlaybackImageArrayAdapter", "thumbnail size exceeds limit of 200, release all now...");
			thumbnailCache.clear();
		}
		thumbnailCache.put(url, bitmap);
		notifyDataSetChanged();
	}

	public final class ImageViewHolder {
		public TextView nameText;
		public TextView timeText;
		public ImageView thumbnail;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageViewHolder holder;
		ListItem row = items.get(position);

		PlaybackClip photo = null;
		if(!row.isGroup()) {
			photo = (PlaybackClip) items.get(position);
		}

		if(convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_playback_image, null);
			holder = null;
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}

		if(holder == null) {
			holder = new ImageViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.TextViewName);
			holder.timeText = (TextView) convertView.findViewById(R.id.TextViewTime);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel);
			LinearLayout linearLayoutBG = (LinearLayout) convertView.findViewById(R.id.linearLayoutItemBG);
			
			if(holder.thumbnail == null) {
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
			}

			String clipdId = photo != null ? photo.clipId : null;
			convertView.setTag(holder);
		}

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
			if(holder != null) {
				if(holder.nameText != null) {
					holder.nameText.setText(photo.fileName);
				}
				if(holder.nameText != null) {
					StringBuilder s = new StringBuilder();
					// Hour and minute are zero padded to two digits. When a value is padded, the
					// builder already holds the prefix, so sMin carries the whole string. For hour
					// 7 and minute 5, sHour is "07", the builder becomes "07:", adding "05" makes
					// sMin "07:05", and that is appended to a new builder. Minute 30 is simply
					// appended to "07:" for "07:30".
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
					String thumbUrl = photo.url;
					// On a cache miss the image view is cleared until the load finishes and
					// the list redraws.
					Bitmap thumbnail = loadThumbnail(thumbUrl);
					if(thumbnail != null)
						holder.thumbnail.setImageBitmap(thumbnail);
					else
						holder.thumbnail.setImageDrawable(null);
				}
			}
		} 

		return convertView;
	}

	public void addListener(DetailClickListener l) {
		listeners.add(l);
	}

	public void onDetailClick(View v) {
		String clipId = (String) v.getTag();
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onItemDetail(clipId);
		}
	}

	public static interface DetailClickListener {
		public void onItemDetail(String clipId);
	}

	/**
	 * Runs at most once. It cancels every decode in progress and empties the cache; tasks that
	 * start later return null, and results that finish later are not cached.
	 */
	public void release() {
		if(released) return;
		released = true;
		synchronized(decodeOptions) {
			Collection<BitmapFactory.Options> set = decodeOptions.values();
			for(BitmapFactory.Options option : set) {
				option.requestCancelDecode();
			}
		}

		thumbnailCache.clear();
	}

	private class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Set in doInBackground and read in onPostExecute, so the result is cached under the URL
		 * it came from.
		 */
		private String url = "";

		public ThumbnailLoadTask() {
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap mIcon = null;
			if(released) {
				return mIcon;
			}
			synchronized(decodeOptions) {
				// A URL that already has an entry is being decoded by another task, so this one
				// returns null.
				if(decodeOptions.containsKey(url)) {
					return mIcon;
				}
			}
			try {
				InputStream in = new URL(url).openStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				// Decodes at one eighth of the width and height, about one sixty-fourth of the
				// pixels.
				options.inSampleSize = 8;
				synchronized(decodeOptions) {
					decodeOptions.put(url, options);
				}
				try {
					mIcon = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				FileLogger.logException("DownloadImageTask", e);
			}
			// The entry is removed on success and on failure alike, so a failed URL can be tried
			// again on a later cache miss.
			synchronized(decodeOptions) {
				decodeOptions.remove(url);
			}
			return mIcon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null && !released)
				cacheThumbnail(url, result);
		}
	}

}
