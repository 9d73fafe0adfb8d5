/*
 * Lets the user edit three privacy mask regions drawn over a camera snapshot. onCreate starts a
 * background download of snapshot.jpg from the device's snapshot URL. When a bitmap arrives, the
 * controls are revealed and loadMaskSettings asks the HttpConnector for the current settings; the
 * reply comes back through the static handler as HANDLE_GET_SETTINGS. showMaskInfo hands the
 * regions and bitmap to the CropImageView and sets the checkboxes, and Done sends the edited
 * regions as HANDLE_APPLY_SETTINGS, returning to the parent Group4 on success. The static instance
 * field links the static handler, reload runnable and snapshot task to the live activity.
 */
package com.Melberel.ipcameraviewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.PrivacyMaskInfo;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.a_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class PrivacyMaskPageActivity extends BaseActivity implements OnCheckedChangeListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this object. The
	 * static handler, the reload runnable and the snapshot task test it for null, so replies that
	 * arrive after destruction are dropped.
	 */
	private static PrivacyMaskPageActivity instance = null;
	
	private ProgressBar progressBar;
	private ProgressBar loadingProgressBar;
	private LinearLayout zoomLayout;

	private Button doneButton;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private CheckBox maskEnabledSwitch = null;
	private CheckBox redSwitch = null;
	private CheckBox greenSwitch = null;
	private CheckBox blueSwitch = null;
	
	private LinearLayout maskLayout;
	private CropImageView cropImageView;
	
	private String deviceGuid = "";
	@SuppressWarnings("unused")
	private boolean active = false;
	private HttpConnector connector = null;
	
	private Bitmap snapshotBitmap;
	/**
	 * Holds one entry per mask, indexes 0 to 2 for masks 1 to 3. showMaskInfo rebuilds it and Done
	 * replaces it with the view's block positions, and saveMaskSettings reads those three indexes.
	 */
	private ArrayList<a_2> maskRegions = new ArrayList<>();
	/**
	 * True between onPause and onResume, so scheduled reloads do not issue requests while the page
	 * is not in front.
	 */
	private boolean paused = false;
	
	/**
	 * Passed to the connector as the message what value and dispatched in handleUpdateMessage.
	 */
	private static final int HANDLE_GET_SETTINGS		= 100;
	private static final int HANDLE_APPLY_SETTINGS		= 101;
	
	/**
	 * Stays null until a non-null settings reply is applied; Done and onResume test it to know
	 * whether settings have been loaded.
	 */
	private PrivacyMaskInfo maskInfo = null;
	
	/* routes connector results to the currently shown instance */
	private static Handler handler = new Handler() {
    	// Drops messages when no instance is live, otherwise forwards the code and payload.
    	public void handleMessage(Message msg) {
    		if (null == instance)
    			return;
    		
    		instance.handleUpdateMessage(msg.what, msg.obj);
    		super.handleMessage(msg);
    	}
	};
	
	/* asks the connector again for the settings of the currently shown instance */
	private static final Runnable reloadSettingsRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped while paused; onResume restarts the load if settings are still missing and a
			// snapshot is present.
			if (null != instance && !instance.paused)
				instance.loadMaskSettings();
		}
	};
	
	/**
	 * Success here only means the request was started; the settings arrive later as a
	 * HANDLE_GET_SETTINGS message on handler.
	 */
	private void loadMaskSettings() {
		if (null == connector)
			connector = HttpConnector.getInstance(deviceGuid);
		// If the request cannot be started, the request is started again after 1 s.
		if (!connector.getPrivacyMaskSettings(null, handler, HANDLE_GET_SETTINGS)) {
			FileLogger.error("PrivacyMaskPageActivity", "ERROR get privacymask settings of GUID " + deviceGuid + " failed!");
			handler.postDelayed(reloadSettingsRunnable, 1000);
			return;
		}
	}
	
	/**
	 * Accepts only the first useful reply: once maskInfo is set, later replies are logged and
	 * ignored. A null reply is stored as null, so maskInfo stays unset and a retry is posted one
	 * second later unless paused.
	 */
	private void applyMaskInfo(PrivacyMaskInfo info) {
		if (null != maskInfo) {
			FileLogger.error("PrivacyMaskPageActivity", "get duplicated privacymask setting!");
			return;
		}
		maskInfo = info;
		
		if (null == info) {
			FileLogger.error("PrivacyMaskPageActivity", "ERROR get privacymask sdettings null info!");
			/* try reloading the settings */
			if (!paused)
				handler.postDelayed(reloadSettingsRunnable, 1000);
			return;
		}
		
		/* show the privacymask info */
		showMaskInfo(info);
	}
	
	/**
	 * Flattens the three regions in order into sendMaskSettings, reading each region's a.x, a.y, b
	 * and c as x, y, width and height. The overall enable comes from maskEnabledSwitch and each
	 * mask's enable from its colour checkbox.
	 */
	private void saveMaskSettings() {
    	sendMaskSettings(maskEnabledSwitch.isChecked(),
    			 redSwitch.isChecked(), maskRegions.get(0).a.x, maskRegions.get(0).a.y, maskRegions.get(0).b, maskRegions.get(0).c,
    			 greenSwitch.isChecked(), maskRegions.get(1).a.x, maskRegions.get(1).a.y, maskRegions.get(1).b, maskRegions.get(1).c,
    			 blueSwitch.isChecked(), maskRegions.get(2).a.x, maskRegions.get(2).a.y, maskRegions.get(2).b, maskRegions.get(2).c);
	}
	
	/**
	 * A settings payload that is null or not a PrivacyMaskInfo is handled as a null reply, and a
	 * save payload that is not a Boolean counts as a failed save.
	 */
	private void handleUpdateMessage(int what, Object obj) {
		switch (what) {
		case HANDLE_GET_SETTINGS:
			if (null != obj && obj instanceof PrivacyMaskInfo)
				applyMaskInfo((PrivacyMaskInfo) obj);
			else
				applyMaskInfo(null);
			break;
		case HANDLE_APPLY_SETTINGS:
			boolean success = (null != obj && obj instanceof Boolean) 
					? ((Boolean) obj).booleanValue() : false;
			handleSaveResult(success);
			break;
		default:
			FileLogger.error("PrivacyMaskPageActivity", "unknown update message: " + what + "!");
			break;
		}
	}
	
	/**
	 * Argument order must match the PrivacyMaskInfo constructor. The return value only says
	 * whether the request started; the real outcome arrives as HANDLE_APPLY_SETTINGS.
	 */
	private boolean sendMaskSettings(boolean webm_pri_enable, boolean mask_enable1, int mask1_x, int mask1_y, int mask1_width, int mask1_height,
			boolean mask_enable2, int mask2_x, int mask2_y, int mask2_width, int mask2_height, 
			boolean mask_enable3, int mask3_x, int mask3_y, int mask3_width, int mask3_height) {
		if (null == connector)
			connector = HttpConnector.getInstance(deviceGuid);
		PrivacyMaskInfo info = new PrivacyMaskInfo(webm_pri_enable, mask_enable1, mask1_x, mask1_y, mask1_width, mask1_height, 
				mask_enable2, mask2_x, mask2_y, mask2_width, mask2_height, mask_enable3, mask3_x, mask3_y, mask3_width, mask3_height);
		
		if (!connector.setPrivacyMaskSettings(null, handler, HANDLE_APPLY_SETTINGS, info)) {
			FileLogger.error("PrivacyMaskPageActivity", "ERROR set PrivacyMask settings failed!");
			return false;
		}
		return true;
	}
	
	/**
	 * On failure the page stays open with the edits, so Done can be pressed again.
	 */
	private void handleSaveResult(boolean sendSuccess) {
		if (sendSuccess) {
			returnToParent();
		}
		else
			FileLogger.error("PrivacyMaskPageActivity", "change privacymask settings failed!");
	}
	
	/**
	 * Settings are requested only after the snapshot exists, because showMaskInfo gives
	 * snapshotBitmap to the view.
	 */
	private void onSnapshotLoaded(Bitmap bmp) {
		snapshotBitmap = bmp;
		
		/* load the mask settings */
		loadMaskSettings();
	}
	
	/**
	 * Builds one region per mask from the reply's enable flag, corner point, width and height,
	 * then passes the list to cropImageView.g0 with 800 and 450 before setting the bitmap. Setting
	 * the colour checkboxes fires onCheckedChanged for them.
	 */
	private void showMaskInfo(PrivacyMaskInfo info) {
		maskRegions.clear();
		
		Point point1 = new Point(info.mask1_x, info.mask1_y);
		a_2 area1 = new a_2(info.mask1_enable, point1, info.mask1_width, info.mask1_height);
		maskRegions.add(area1);
		
		Point point2 = new Point(info.mask2_x, info.mask2_y);
		a_2 area2 = new a_2(info.mask2_enable, point2, info.mask2_width, info.mask2_height);
		maskRegions.add(area2);
		
		Point point3 = new Point(info.mask3_x, info.mask3_y);
		a_2 area3 = new a_2(info.mask3_enable, point3, info.mask3_width, info.mask3_height);
		maskRegions.add(area3);
		cropImageView.g0(800, 450, maskRegions);
        cropImageView.setImageBitmap(snapshotBitmap); 
        // When masking is off overall, the colour checkboxes keep whatever state they had and only
        // the region panel is hidden.
        if(info.maskenable){
        	maskEnabledSwitch.setChecked(true);
			maskLayout.setVisibility(View.VISIBLE);        	
        	if(info.mask1_enable) redSwitch.setChecked(true);
        	else redSwitch.setChecked(false);
        	if(info.mask2_enable) greenSwitch.setChecked(true);
        	else greenSwitch.setChecked(false);
        	if(info.mask3_enable) blueSwitch.setChecked(true);
        	else blueSwitch.setChecked(false);
        }
        else{
        	maskEnabledSwitch.setChecked(false);
			maskLayout.setVisibility(View.INVISIBLE);
        }
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle inState) {
        super.onCreate(inState);
        
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_setting_privacy_mask);
        
        instance = this;
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);		
		cropImageView.setGuidelines(0);
		cropImageView.setMaxZoom(2.0f);
		
		maskEnabledSwitch = (CheckBox) findViewById(R.id.SwitchStatus);
		redSwitch = (CheckBox) findViewById(R.id.Switch_Red);
		greenSwitch = (CheckBox) findViewById(R.id.Switch_Green);
		blueSwitch = (CheckBox) findViewById(R.id.Switch_Blue);
		zoomInButton = (ImageButton)findViewById(R.id.zoomInButton);
		zoomOutButton = (ImageButton)findViewById(R.id.zoomOutButton);
		
		zoomLayout = (LinearLayout)findViewById(R.id.zoom_layout);
		maskLayout = (LinearLayout)findViewById(R.id.mask_layout);
		
		// Enabled in onPostExecute once a snapshot bitmap has been received.
		maskEnabledSwitch.setEnabled(false);
		maskEnabledSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				maskLayout.setVisibility(isChecked ? View.VISIBLE
						: View.INVISIBLE);
			}			
		});	
		redSwitch.setOnCheckedChangeListener(this);
		greenSwitch.setOnCheckedChangeListener(this);
		blueSwitch.setOnCheckedChangeListener(this);
		// Holding the button steps the zoom up by 0.05 at once, again after 400 ms, then every 100
		// ms. The result is capped at getMaxZoom, e.g. with the maximum of 2.0 set above, 1.98
		// becomes 2.03 and is capped to 2.0. The current scroll position is passed along
		// unchanged.
		zoomInButton.setOnTouchListener(new RepeatTouchListener(400, 100, new OnClickListener() {
			@Override
			public void onClick(View v) {
				float zoom = cropImageView.getCurrentZoom() + 0.05f;
				zoom = (zoom >= cropImageView.getMaxZoom()) ? cropImageView.getMaxZoom() : zoom;
				PointF pos = cropImageView.getScrollPosition();
				cropImageView.F(zoom, pos.x, pos.y);
			}
		}));
		zoomOutButton.setOnTouchListener(new RepeatTouchListener(400, 100, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same step downward, floored at getMinZoom.
				float zoom = cropImageView.getCurrentZoom() - 0.05f;
				zoom = (zoom <= cropImageView.getMinZoom()) ? cropImageView.getMinZoom() : zoom;
                PointF pos = cropImageView.getScrollPosition();
                cropImageView.F(zoom, pos.x, pos.y);
			}
		}));
		
		//	Get DeviceGuid
		deviceGuid = getIntent().getStringExtra("DeviceGuid");
		// The connector for this GUID supplies the snapshot URL, to which snapshot.jpg is
		// appended.
		connector = HttpConnector.getInstance(deviceGuid);
		HostUrls urls = connector.getHostUrls();
		SnapshotLoadTask snapshotloader = new SnapshotLoadTask();
		snapshotloader.execute(urls.getSnapshotUrl() + "snapshot.jpg");
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		loadingProgressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
		loadingProgressBar.setVisibility(View.VISIBLE);
		
        //	Back button
		Button button = (Button) findViewById(R.id.buttonBack);
        button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
        			((Group4)getParent()).goBack();
                }
            });
        
    	//	Done button to save
        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		// Does nothing until a settings reply has been applied.
        		if (null == maskInfo)
        			return;
        		// The list is replaced by the view's edited blocks before flattening, and
        		// saveMaskSettings then reads indexes 0 to 2 from it.
        		maskRegions = cropImageView.getBlockPositions();
        		saveMaskSettings();	//	Save the mask settings
            }
        });
	}

	public void onDestroy() {
		// Clears the static reference only when it still points here, so a newer instance stays
		// attached.
		if (instance == this)
			instance = null;
		FileLogger.debug("PrivacyMaskPageActivity", "destroying now...");
		super.onDestroy();
		FileLogger.debug("PrivacyMaskPageActivity", "destroying done.");
	}
	
    private void returnToParent()
    {
    	((Group4)getParent()).goBack();
    }
    
	/**
	 * Removes queued settings replies and pending retries; paused also stops any retry posted
	 * later, because the reload runnable checks it.
	 */
	public void onPause() {
		super.onPause();
		paused = true;
		
		/* remove pending settings reloads */
		handler.removeMessages(HANDLE_GET_SETTINGS);
		handler.removeCallbacks(reloadSettingsRunnable);
	}
	
	/**
	 * Restarts loading only when the snapshot arrived but no settings were applied, e.g. after
	 * onPause cancelled a pending retry.
	 */
	public void onResume() {
		super.onResume();
		paused = false;
		/* reload settings if not done yet */
		if (null == maskInfo && null != snapshotBitmap) {
			/* load the mask settings */
			loadMaskSettings();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			switch (buttonView.getId()) {
			case R.id.Switch_Red:
				if (isChecked) {
					cropImageView.e0.add(0);
				}
				else {
					cropImageView.e0.remove(cropImageView.e0.indexOf(0));
				}
				break;
			case R.id.Switch_Green:
				if (isChecked) {
					cropImageView.e0.add(1);
				}
				else {
					cropImageView.e0.remove(cropImageView.e0.indexOf(1));
				}
				break;
			case R.id.Switch_Blue:
				if (isChecked) {
					cropImageView.e0.add(2);
				}
				else {
					cropImageView.e0.remove(cropImageView.e0.indexOf(2));
				}
				break;
			}
		}
		catch (IndexOutOfBoundsException e) {
			FileLogger.error("PrivacyMaskPageActivity", Log.getStackTraceString(e));
		}
		cropImageView.f0();
	}
	
	/**
	 * Downloads the snapshot off the main thread; onPostExecute runs on the main thread and, for a
	 * non-null bitmap, reveals the controls and starts the settings load.
	 */
	private class SnapshotLoadTask extends AsyncTask<String, Void, Bitmap>{
		String url = "";
    	
    	public SnapshotLoadTask() {
    	}
    	
    	/**
    	 * Any exception while opening or decoding is logged and yields null; the stream is closed
    	 * in finally either way.
    	 */
    	protected Bitmap doInBackground(String... string) {
    		url = string[0];
    		Bitmap bitmap = null;
    		InputStream in = null;
    		try{
    			in = new URL(url).openStream();
    			bitmap = BitmapFactory.decodeStream(in);
    		}
    		catch(Exception e){
    			FileLogger.error("PrivacyMaskPageActivity", Log.getStackTraceString(e));
    		}
    		finally {
    			if (null != in) {
    				try {
    					in.close();
    				}
    				catch (IOException e) {
    					FileLogger.error("PrivacyMaskPageActivity", Log.getStackTraceString(e));
    				}
    			}
    		}
			return bitmap;
			
		}
		protected void onPostExecute(Bitmap result) {
			
			// The activity may have been destroyed during the download; then no view is touched.
			if (instance == null)
				return;
			
			// A null bitmap leaves both progress bars visible and Done hidden, with no further
			// attempt.
			if (null != result) {
				progressBar.setVisibility(View.GONE);
				loadingProgressBar.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				zoomLayout.setVisibility(View.VISIBLE);
				maskEnabledSwitch.setEnabled(true);
				onSnapshotLoaded(result);
			}
			else
				FileLogger.error("PrivacyMaskPageActivity", "got empty bitmap from url: " + url);
		}		
    }
	
	/**
	 * Turns press-and-hold into repeated clicks: one on ACTION_DOWN, the next after initialDelay,
	 * then one every repeatInterval until ACTION_UP or ACTION_CANCEL removes the runnable.
	 */
	private class RepeatTouchListener implements OnTouchListener {
	    private Handler handler = new Handler();
	    private View lastView;
	    
	    /**
	     * Reposts itself before clicking, so the repetition goes on until the callback is removed.
	     */
	    private Runnable repeatRunnable = new Runnable() {
		    @Override
		    public void run() {
		    	handler.postDelayed(this, repeatInterval);
		    	clickListener.onClick(lastView);
		    }
	    };

	    private int initialDelay;
	    private final int repeatInterval;
	    private final OnClickListener clickListener;

	    public RepeatTouchListener(int initialDelay, int repeatInterval, OnClickListener clickListener) {

	    	if (clickListener == null)
	    		throw new IllegalArgumentException("null runnable");
	    	// Zero is allowed; a zero repeatInterval reposts with no delay.
	    	if (initialDelay < 0 || repeatInterval < 0)
	    		throw new IllegalArgumentException("negative interval");

	    	this.initialDelay = initialDelay;
	    	this.repeatInterval = repeatInterval;
	    	this.clickListener = clickListener;
	    }

	    @Override
	    public boolean onTouch(View view, MotionEvent event) {
	    	switch (event.getAction()) {
		      case MotionEvent.ACTION_DOWN:
		   	      // Any pending repeat is removed first so two repeat chains never run at once.
		   	      handler.removeCallbacks(repeatRunnable);
		          handler.postDelayed(repeatRunnable, initialDelay);
		          lastView = view;
		          view.setPressed(true);
		          clickListener.onClick(view);
		          return true;
	
		      case MotionEvent.ACTION_UP:
		      case MotionEvent.ACTION_CANCEL:
			      handler.removeCallbacks(repeatRunnable);
			      lastView.setPressed(false);
			      lastView = null;
			      return true;
	      }
	      // Other actions, such as ACTION_MOVE, are not consumed.
	      return false;
	    } 
	}
}
