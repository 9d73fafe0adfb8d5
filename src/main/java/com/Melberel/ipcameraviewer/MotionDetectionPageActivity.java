/*
 * Lets the user view and edit a camera's three motion-detection masks drawn over a snapshot.
 * onCreate gets the HttpConnector for the DeviceGuid extra and downloads snapshot.jpg in
 * SnapshotLoadTask; only once a bitmap arrives is it stored and the settings requested. Replies
 * come back through the static handler as message 100 (settings), 101 (save result) or 102 (retry)
 * and are passed to dispatchMessage of the current instance. showSettings loads the masks into
 * maskList, cropView, the check boxes and the seek bars; Done reads the positions back from
 * cropView and sends them, and a successful save returns to the Group4 parent.
 */
package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.a_2;
import app.logging.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MotionDetectionPageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Target for static handler messages and the snapshot task; while it is null, incoming
	 * messages and snapshot results are dropped.
	 */
	private static MotionDetectionPageActivity instance = null;
	private CheckBox statusSwitch = null;
	private CheckBox redSwitch = null;
	private CheckBox greenSwitch = null;
	private CheckBox blueSwitch = null;
	private Button doneButton;
	private LinearLayout maskLayout;
	private String deviceGuid = "";
	private boolean detectionEnabled = false;
	private HttpConnector connector = null;
	private Bitmap snapshot;
	private SeekBar redSeekBar , greenSeekBar , blueSeekBar ;
	private ArrayList<a_2> maskList = new ArrayList<a_2>();
	private ProgressBar progressBar;
	private ProgressBar loadingProgressBar;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private LinearLayout zoomLayout;
	private CropImageView cropView;
	private boolean paused = false ;
	private HttpConnector.MotionDetectionInfo settings = null ;
	
	/**
	 * Static and bound to no activity; each message is forwarded by its what code to the
	 * registered instance.
	 */
	private static class MessageHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if( instance == null ) {
				return;
			}
			
			instance.dispatchMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	
	private static Handler handler = new MessageHandler();

	/**
	 * The reply is delivered as message 100. If the request cannot be sent, an empty 100 is queued
	 * after 1 s; its null obj makes onSettingsReceived queue 102 one second later, and 102 calls
	 * fetchSettings again, so a failing request repeats about every 2 s until settings arrive or
	 * the activity pauses.
	 */
	private void fetchSettings() {
		if( connector == null ) {
			connector = HttpConnector.getInstance(deviceGuid);
		}
		
		if( !connector.getMotionDetectionSettings(null, handler, 100) ) {
			FileLogger.error("MotionDetectionPageActivity", "ERROR get MotionDetection settings of GUID " + deviceGuid + " failed!" );
			handler.sendEmptyMessageDelayed(100, 1000);
		}				
	}
	
	/**
	 * The first non-null result wins; later ones are logged and ignored. A null result leaves
	 * settings null, so 102 and onResume may fetch again.
	 */
	private void onSettingsReceived( HttpConnector.MotionDetectionInfo settings ) {
		if( this.settings != null ) {
			FileLogger.error("MotionDetectionPageActivity", "get duplicated motiondetection setting, why?");
			return;
		}
		
		this.settings = settings;
		
		if( settings == null ) {
			FileLogger.error("MotionDetectionPageActivity", "ERROR get motiondetection sdettings null info!");
			if( !paused ) {
				// Requests again after 1 s while not paused. onPause removes pending 102 messages.
				handler.sendEmptyMessageDelayed(102, 1000);
			}
			return;
		}
		showSettings(settings);
	}
	
	/**
	 * maskList must hold at least three entries, in red, green, blue order, or get throws
	 * IndexOutOfBoundsException. Each entry's a.x, a.y, b and c are sent as that mask's x, y,
	 * width and height. Sensitivity is 5 minus the seek bar progress: progress 3 sends 2, the
	 * reverse of showSettings.
	 */
	private void submitSettings() {
		boolean mask1_enable = redSwitch.isChecked();
		int mask1_sensitivity = 5 - redSeekBar.getProgress();
		int mask1_x = maskList.get(0).a.x;
		int mask1_y = maskList.get(0).a.y;
		int mask1_width = maskList.get(0).b;
		int mask1_height = maskList.get(0).c;
	
		boolean mask2_enable = greenSwitch.isChecked();
		int mask2_sensitivity = 5 - greenSeekBar.getProgress();
		int mask2_x = maskList.get(1).a.x;
		int mask2_y = maskList.get(1).a.y;
		int mask2_width = maskList.get(1).b;
		int mask2_height = maskList.get(1).c;
		
		boolean mask3_enable = blueSwitch.isChecked();
		int mask3_sensitivity = 5 - blueSeekBar.getProgress();
		int mask3_x = maskList.get(2).a.x;
		int mask3_y = maskList.get(2).a.y;
		int mask3_width = maskList.get(2).b;
		int mask3_height = maskList.get(2).c;
		
		pushSettings( mask1_enable, mask1_sensitivity, mask1_x, mask1_y, mask1_width, mask1_height, 
						mask2_enable, mask2_sensitivity, mask2_x, mask2_y, mask2_width, mask2_height,
						mask3_enable, mask3_sensitivity, mask3_x, mask3_y, mask3_width, mask3_height );
	}
	
	/**
	 * Only codes 100, 101 and 102 are handled; other codes are logged.
	 */
	private void dispatchMessage( int what, Object obj ) {
		switch( what ) {
		case 100:
			if( obj == null || !(obj instanceof HttpConnector.MotionDetectionInfo) ) {
				onSettingsReceived(null);
			} else {
				onSettingsReceived((HttpConnector.MotionDetectionInfo)obj);
			}

			break;
		case 101:
			boolean success = false ;
			
			// A missing or non-Boolean obj counts as a failed save.
			if( obj != null && obj instanceof Boolean ) {
				success = ((Boolean)obj).booleanValue();
			}
			
			onSettingsSaved(success);
			break;
		case 102:
			// Skipped when paused or when settings have arrived meanwhile, so a late 102 cannot
			// start a second request.
			if( !paused && settings == null ) {
				fetchSettings();
			}
			break;
			default:
				FileLogger.error("MotionDetectionPageActivity", "unknown update message: " + what + "!");
		}
	}
	
	/**
	 * Returns false and logs when the request cannot be sent; the result of a sent request comes
	 * later as message 101.
	 */
	private boolean pushSettings( boolean mask1_enable, int mask1_sensitivity, int mask1_x, int mask1_y, int mask1_width, int mask1_height, 
			boolean mask2_enable, int mask2_sensitivity, int mask2_x, int mask2_y, int mask2_width, int mask2_height,
			boolean mask3_enable, int mask3_sensitivity, int mask3_x, int mask3_y, int mask3_width, int mask3_height ) {
		if( connector == null ) {
			connector = HttpConnector.getInstance(deviceGuid);
		}
	
		HttpConnector.MotionDetectionInfo settings = 
				new HttpConnector.MotionDetectionInfo(
						mask1_enable, mask1_sensitivity, mask1_x, mask1_y, mask1_width, mask1_height,
						mask2_enable, mask2_sensitivity, mask2_x, mask2_y, mask2_width, mask2_height,
						mask3_enable, mask3_sensitivity, mask3_x, mask3_y, mask3_width, mask3_height 
						);
		
		if( !connector.setMotionDetectionSettings(null, handler, 101, settings) ) {
			FileLogger.error("MotionDetectionPageActivity", "ERROR set MotionDetection settings failed!" );
			return false;
		}	
		return true;
	}
	
	private void onSettingsSaved( boolean success ) {
		if( success ) {
			navigateBack();
		} else {
			FileLogger.error("MotionDetectionPageActivity", "change MotionDetection settings failed!" );
		}
	}
	
	/**
	 * The bitmap is kept so showSettings can put it on cropView once settings arrive.
	 */
	private void onSnapshotLoaded( Bitmap bm ) {
		snapshot = bm ;
		fetchSettings();
	}

	/**
	 * Rebuilds maskList from the three masks in settings, replacing earlier entries, in the same
	 * red, green, blue order that submitSettings pairs with the check boxes.
	 */
	private void showSettings(final HttpConnector.MotionDetectionInfo settings) {
		maskList.clear();
		Point pa = new Point(settings.mask1_x, settings.mask1_y);
		a_2 mask1 = new a_2(settings.mask1_enable, pa, settings.mask1_width, settings.mask1_height);
		maskList.add(mask1);
	
		Point pb = new Point(settings.mask2_x, settings.mask2_y);
		a_2 mask2 = new a_2(settings.mask2_enable, pb , settings.mask2_width , settings.mask2_height);
		maskList.add(mask2);
		
		Point pc = new Point(settings.mask3_x, settings.mask3_y);
		a_2 mask3 = new a_2(settings.mask3_enable, pc , settings.mask3_width , settings.mask3_height);
		maskList.add(mask3);
		
		cropView.g0(800, 450, maskList);
		
		cropView.setImageBitmap(snapshot);
		statusSwitch.setChecked(true) ;
		maskLayout.setVisibility(View.VISIBLE) ;
		// setChecked calls onCheckedChanged when the state actually changes, so these calls also
		// run its add or remove steps on cropView.e0.
		if( settings.mask1_enable ) {
			redSwitch.setChecked(true) ;
		} else {
			redSwitch.setChecked(false) ;
		}
		if( settings.mask2_enable ) {
			greenSwitch.setChecked(true) ;
		} else {
			greenSwitch.setChecked(false) ;
		}
		if( settings.mask3_enable ) {
			blueSwitch.setChecked(true) ;
		} else {
			blueSwitch.setChecked(false) ;
		}
		
		// the seek bars show the sensitivity inverted
		redSeekBar.setProgress( 5 - settings.mask1_sensitivity );
		greenSeekBar.setProgress( 5 - settings.mask2_sensitivity );
		blueSeekBar.setProgress( 5 - settings.mask3_sensitivity );
	}
	
	
	
	private void navigateBack() {
		Group4 group = (Group4) getParent() ;
		group.goBack() ; 
	}
	
	@Override
	public void onBackPressed() 
	{
		Group4 group = (Group4) getParent() ;
		group.goBack() ; 
	}

	/**
	 * Red, green and blue stand for mask numbers 0, 1 and 2. Checking calls cropView.e0.add with
	 * the number; unchecking removes at the index indexOf returns for that number. An
	 * IndexOutOfBoundsException from these calls is logged, and cropView.f0() runs in either case.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			switch (buttonView.getId()) {
			case R.id.Switch_Red:
				if (isChecked) {
					cropView.e0.add(0);
				} else {
					cropView.e0.remove(cropView.e0.indexOf(0));
				}
				break;
			case R.id.Switch_Green:
				if (isChecked) {
					cropView.e0.add(1);
				} else {
					cropView.e0.remove(cropView.e0.indexOf(1));
				}
				break;
			case R.id.Switch_Blue:
				if (isChecked) {
					cropView.e0.add(2);
				} else {
					cropView.e0.remove(cropView.e0.indexOf(2));
				}
				break;
			}
		} catch ( IndexOutOfBoundsException e ) {
			FileLogger.error("MotionDetectionPageActivity", Log.getStackTraceString(e));
		}
		cropView.f0();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_motion_detection);
		instance = this;

		cropView = (CropImageView) findViewById(R.id.CropImageView);
		cropView.setGuidelines(0) ;
		cropView.setMaxZoom(2f);
		statusSwitch = (CheckBox) findViewById(R.id.SwitchStatus) ;
		redSwitch = (CheckBox) findViewById(R.id.Switch_Red) ;
		greenSwitch = (CheckBox) findViewById(R.id.Switch_Green) ;
		blueSwitch = (CheckBox) findViewById(R.id.Switch_Blue);
		zoomInButton = (ImageButton) findViewById(R.id.zoomInButton);
		zoomOutButton = (ImageButton) findViewById(R.id.zoomOutButton);
		zoomLayout = (LinearLayout) findViewById(R.id.zoom_layout);
		maskLayout = (LinearLayout)findViewById(R.id.mask_layout);
		redSeekBar = (SeekBar) instance.findViewById(R.id.seekBar_Red);
		greenSeekBar = (SeekBar) instance.findViewById(R.id.seekBar_Green);
		blueSeekBar = (SeekBar) instance.findViewById(R.id.seekBar_Blue);
		statusSwitch.setEnabled(false) ;
		statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				maskLayout.setVisibility( isChecked ? View.VISIBLE : View.INVISIBLE );
			}
		});
		
		redSwitch.setOnCheckedChangeListener(this);
		greenSwitch.setOnCheckedChangeListener(this);
		blueSwitch.setOnCheckedChangeListener(this);
		
		// Each click steps zoom by 0.05 and clamps it to the view's range; with the maximum of 2
		// set above, 1.98 + 0.05 = 2.03 becomes 2.0. cropView.F receives the new zoom with the
		// current scroll position.
		zoomInButton.setOnTouchListener(new RepeatClickListener(400, 100, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				float currZoom = cropView.getCurrentZoom() + 0.05f;
				if( currZoom >= cropView.getMaxZoom() ){
					currZoom = cropView.getMaxZoom(); 
				}
				PointF scrollPos = cropView.getScrollPosition();
				cropView.F(currZoom, scrollPos.x, scrollPos.y);
			}
		}));	 
		
		zoomOutButton.setOnTouchListener(new RepeatClickListener(400, 100, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				float currZoom = cropView.getCurrentZoom() - 0.05f;
				if( currZoom <= cropView.getMinZoom() ){
					currZoom = cropView.getMinZoom(); 
				}
				
				PointF scrollPos = cropView.getScrollPosition();
				cropView.F(currZoom, scrollPos.x, scrollPos.y);
			}
		}));	 
		
		// deviceGuid is set from the intent extra inside this call; fetchSettings and pushSettings
		// reuse it when connector is null.
		connector = HttpConnector.getInstance( deviceGuid = getIntent().getStringExtra("DeviceGuid") );
		HostUrls hostUrls = connector.getHostUrls();

		// The URL is the host's snapshot base with snapshot.jpg appended; the settings request
		// waits for this download.
		new SnapshotLoadTask().execute(hostUrls.getSnapshotUrl() + "snapshot.jpg");

		progressBar = (ProgressBar) findViewById( R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		loadingProgressBar = (ProgressBar) findViewById( R.id.progressBarLoading);
		loadingProgressBar.setVisibility(View.VISIBLE);
			
		Button button = (Button) findViewById(R.id.buttonBack);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Group4 parent = (Group4) getParent();
				parent.goBack();
				
			}
		});
		
		doneButton = (Button) findViewById(R.id.buttonDone);
		// Hidden until the snapshot arrives; taps before the masks are shown are ignored.
		doneButton.setVisibility(View.INVISIBLE);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( settings == null ) {
					return;
				}
				// Replaces maskList with the current positions from cropView before submitSettings
				// reads them.
				maskList = cropView.getBlockPositions();
				submitSettings();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Cleared only if no newer instance has registered, so later messages and task results are
		// dropped instead of reaching a destroyed activity.
		if( instance == this ) instance = null;
		FileLogger.debug("MotionDetectionPageActivity", "destroying now...");
		super.onDestroy();
		
		FileLogger.debug("MotionDetectionPageActivity", "destroying done.");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			Group4 parent = (Group4) getParent();
			parent.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private class SnapshotLoadTask extends AsyncTask<String, Void, Bitmap> {
		String url = "" ;
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			url = urls[0];
			Bitmap loaded = null ;

			try {
				URL connection = new URL(url);
				InputStream in = connection.openStream();
				try {
					loaded = BitmapFactory.decodeStream(in);
				} finally {
					try {
						in.close();
					} catch ( IOException ignored ) {
					}
				}
			} catch ( Exception e ) {
				loaded = null ;
				FileLogger.error("MotionDetectionPageActivity", Log.getStackTraceString(e));
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if ( instance == null ) {
				return;
			}
			if (bm != null) {
				progressBar.setVisibility(View.GONE);
				loadingProgressBar.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				zoomLayout.setVisibility(View.VISIBLE);
				statusSwitch.setEnabled(true);
				onSnapshotLoaded(bm);
			} else {
				FileLogger.error("MotionDetectionPageActivity", "got empty bitmap from url: " + url);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops null results from reposting. The handler is static, so pending 100 and 102
		// messages are removed explicitly.
		paused = true;
		handler.removeMessages(100);
		handler.removeMessages(102);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Restarts a settings fetch that pausing may have stopped; it waits for the snapshot,
		// since onSnapshotLoaded starts the first fetch.
		if( settings == null && snapshot != null ) {
			fetchSettings();
		}
	}
	
	// repeats the click while the view is held down
	private class RepeatClickListener implements View.OnTouchListener {

        private Handler repeatHandler = new Handler();
        private View pressedView;
        private int initialDelay;
        private final int repeatInterval;
        private final View.OnClickListener clickListener;
        
        /**
         * Schedules its next run before clicking, so clicks repeat every repeatInterval ms until
         * the touch ends. With 400 and 100 ms, holding for one second clicks at 0, 400, 500 ...
         * 1000 ms, eight times in total.
         */
        private Runnable repeatRunnable = new Runnable() {
            public void run() {
                repeatHandler.postDelayed(this, repeatInterval);
                clickListener.onClick(pressedView);
            }
        };
        
        public RepeatClickListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener){
            if(clickListener == null) 
                throw new IllegalArgumentException("null runnable");
            if(initialDelay < 0|| repeatInterval < 0) 
                throw new IllegalArgumentException("negative interval");
            this.initialDelay = initialDelay;
            this.repeatInterval = repeatInterval;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	switch(event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
	        		// Removing first keeps a second down event from starting a second repeat
	        		// chain; the first click fires at once.
	        		repeatHandler.removeCallbacks(repeatRunnable);
	        		repeatHandler.postDelayed(repeatRunnable, initialDelay);
	        		pressedView = v;
	        		pressedView.setPressed(true);
	        		clickListener.onClick(v);
	        	return true;
	
	        	case MotionEvent.ACTION_UP:
	        	case MotionEvent.ACTION_CANCEL:
	        		// Stops the repeat chain and releases the pressed state.
	        		repeatHandler.removeCallbacks(repeatRunnable);
	        		pressedView.setPressed(false);
	        		pressedView = null;
	        	return true;
        	}
        
        return false;
        }
    }
}
