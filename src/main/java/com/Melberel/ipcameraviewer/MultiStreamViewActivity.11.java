package com.Melberel.ipcameraviewer;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.data.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ViewState;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import app.logging.FileLogger;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

public class MultiStreamViewActivity extends BaseActivity
		implements SenaoMediaPlayerEventListener, MultiLiveView.MultiLiveViewListener,
		SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.NetworkListener
{
	//player state for identify player status
	private enum PlayerState {
		UNKNOWN,
		INITING,
		READY,
		PLAYING,
		STOPPING,
		ERROR
	}

	private class StreamSlot {
		public ArrayList<StreamInfo> streams = new ArrayList<>();
		/**
		 * -1 means no stream in this slot has been chosen yet.
		 */
		public int firstIndex = -1;
		public int modelIndex = -1;
	}

	/**
	 * Serializable because each slot's list is saved into the instance state bundle.
	 */
	public static class StreamInfo implements Serializable {
		public String address;
		public String name;
		public String label;
		public String address2;

	}
	public static class CameraStatus {
		public boolean enabled = false;
		public String label = "";
		public ViewState screenInfo = new ViewState();
	}

	private static MultiStreamViewActivity instance;
	private static final boolean DEBUG = ViewerConfig.debug;
	/**
	 * Static so queued messages outlive a single activity instance. Each message goes to whichever
	 * instance is current and is dropped once onDestroy has cleared it.
	 */
	private static Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(instance==null) return;
			instance.handleUpdateMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	private ItemNode streamList;	// the stream list belong to this view
	private boolean singleView = false;	// if would like show single view
	private boolean gridView = false;
	private boolean paused = false;
    private int selectedIndex = 0;		// current select stream
    private int pageIndex = 0;			// current display stream index
    private int streamCount = 0;			// number of stream in view
	/**
	 * All per-screen arrays hold four entries, one per screen index 0 to 3.
	 */
	private int[] retryCounts = new int[4];
	private int[] totalRetryCounts = new int[4];
	private long startTime = 0;
	private Timer refreshTimer = null;
	private StreamSlot[] streamSlots = new StreamSlot[4];
	private CameraStatus[] cameraStatuses = new CameraStatus[4];
    private PlayerState[] playStates;
	//audio
	private SenaoAudioSender audioSender = null;
	private boolean audioRunning = false;
	private boolean audioActive = false;
	private boolean firstPlayerReady = false;
	private boolean destroyed2 = false;
	private int audioMode = 0;

	//widgets
	private boolean scaled, changingConfig, restoring, previewEnabled, isPortrait, storagePermitted, audioPermitted;
	private Button pendingButton;
	private int currentPage;
	private boolean[] isrelay = {false, false, false, false};
	private int[] relaylefttime = {480, 480, 480, 480};
	private boolean[] activeFlags;
	private CountDownTimer[] hideTimers = new CountDownTimer[4];
	private CountDownTimer autoHideTimer = null;
	private boolean autoHideActive = false;
	private Runnable[] hideRunnables;
	private String statusText = "";
	private Bitmap blankBitmap = null;
	private Bitmap activeBitmap = null;
	private ScaleGestureDetector scaleDetector = null;
	private SenaoMediaPlayer[] players = new SenaoMediaPlayer[4];
	private HttpConnector[] connectors = new HttpConnector[4];
	private ViewListDataHelper cameraManager = null;
	private MultiLiveView liveView = null;
	private TextView titleView = null;
	private LinearLayout bottomBar = null;
	private Handler uiHandler = new Handler();

	public class ScaleListener
			implements ScaleGestureDetector.OnScaleGestureListener
	{
		float startScale;
		float focusOffsetX;
		float focusOffsetY;
		int index;

		public ScaleListener()
		{
			index = -1;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector d)
		{
			float x = d.getFocusX();	// get screen relative position
			float y = d.getFocusY();
			int off[] = new int[2];
			index = screenAtPoint(x, y, off);
			// No screen under the focus point, so the gesture is not taken.
			if(index<0) return false;
			focusOffsetX = off[0];
			focusOffsetY = off[1];
			// The focus is converted to coordinates relative to the screen that was hit.
			startScale = players[index].getScaleX(x-focusOffsetX, y-focusOffsetY);
			TextureView v = getTextureView(index);
			if(v!=null && v.getVisibility()==View.VISIBLE) {
				if(DEBUG) FileLogger.debug("MultiStreamView","scale begin: "+startScale);
				// Zoom is armed only when the screen's texture is visible. Otherwise onScale and
				// onScaleEnd do nothing.
				scaled = true;
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector d)
		{
			if(!scaled) return;
			if(DEBUG) FileLogger.debug("MultiStreamView","scale end");
			scaled = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector d)
		{
			if(!scaled) return false;
			updateScale(index,
						startScale * d.getScaleFactor(),
						d.getFocusX() - focusOffsetX,
						d.getFocusY() - focusOffsetY);
			// Returning false stops the detector from resetting its reference span, so
			// getScaleFactor stays relative to the start of the gesture. For example, a start
			// scale of 2.0 and a factor of 1.5 give 3.0.
			return false;
		}
	}

	@Override
	public void onAudioDeviceUnreachable()
	{
		audioActive = false;
		updateRecordButton();
		showTwoWayAudioFailDialog();
	}

	@Override
	public void onBackPressed() 
	{
		startAsyncLoad();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(DEBUG) FileLogger.debug("MultiStreamView","on create...");
		this.instance = this;
		SenaoMediaPlayer.setDebug(false,false);
		ViewerConfig.trackPage(this, "Group view watch page");
		// Keeps the display awake while streams are being watched.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        cameraManager = ViewListDataHelper.getInstance(this);
        Bundle bundleview = getIntent().getExtras();
        if(bundleview!=null ) statusText = bundleview.getString("ViewID");
        // Without a view ID, no camera list is loaded and streamCount stays 0.
        if(!statusText.isEmpty()) {
			// get camera list from view ID
			streamList = cameraManager.getView(statusText);
			streamCount = streamList.children.size();
		}

		if(DEBUG) FileLogger.debug("MultiStreamView","start multi view ID="+statusText+" ("+streamCount+")");
		Display display = getWindowManager().getDefaultDisplay(); 
		Point outSize = new Point();
		display.getSize(outSize);
		int width = outSize.x;
		int height = outSize.y;
		
		// check for the configuration
		if(width > height) {	// landscape orientation
			if(DEBUG) FileLogger.debug("MultiStreamView","on create: landscape ("+width+"x"+height+").");
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.live_view_l);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			paused = true;
		}
		else {
			if(DEBUG) FileLogger.debug("MultiStreamView","on create ("+width+"x"+height+").");
			setContentView(R.layout.simple_circles);
			liveView = (MultiLiveView) findViewById(R.id.MultiLiveView);
			liveView.setPageListener(this);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape_1);
		activeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape_linkfail);
		firstPlayerReady = (getPlayer(0,false)!=null);

		//init state
		audioMode = 1;
		findViews();
		bindControls();
		if(savedInstanceState==null)
			initStates();
		else {
			restoreState(savedInstanceState);
		}

		// Captured here so that the final updateControlButtons call sees the value as it was right
		// after init or restore.
		boolean wasRestoring = restoring;
		resetFlag(singleView);
		updateMicSelected(audioMode);
		setRecordIndicator(false);

		TextView view1 = (TextView)findViewById(R.id.textViewTitle);
		view1.setText(streamList.subtitle);
		updateRecordButton();

		ImageView v = (ImageView)findViewById(R.id.imageViewSnap);
		if(v!=null) v.setVisibility(View.GONE);
		// setup video screens
		relayoutAllScreens();
		if(paused)
		{
			loadVideoFullScreen();
			bottomBar = (LinearLayout) findViewById(R.id.LinearLayoutControlPanel);
			setControlsVisible(false);
		}
		else
		{	// multiple streaming
			loadVideo();
			if(liveView!=null) {
				liveView.infoTextView.setText("");
				if(streamSlots[selectedIndex].firstIndex>=0 && streamSlots[selectedIndex].streams.size()>0) {
					if(streamSlots[selectedIndex].firstIndex<0) streamSlots[selectedIndex].firstIndex = streamSlots[selectedIndex].streams.size()-1;
					StreamInfo info = streamSlots[selectedIndex].streams.get(streamSlots[selectedIndex].firstIndex);
					if(connectors[selectedIndex]!=null)
						liveView.infoTextView.setText(info.label + "(" + info.address2 + ")@" + connectors[selectedIndex].getLinkTypeString());
				}
			}
		}

		if(gridView) {
			View v1 = liveView!=null? liveView : bottomBar;
			// Waits in 50 ms steps (live view) or 100 ms steps until gridView clears, then opens
			// the selected screen alone. It gives up once the activity is destroyed or isPortrait
			// is set, which onStop sets and onStart clears.
			v1.postDelayed((liveView!=null)? new Runnable() {
				@Override
				public void run() {
					while(gridView) {
						try {
							Thread.sleep(50);
							if(destroyed2 || isPortrait) break;
						}
						catch(Exception e) { FileLogger.logException("MultiStreamView", e); }
					}
					if(!destroyed2 && !isPortrait) showSingleScreen(selectedIndex, true);
				}
			} : new Runnable() {
				@Override
				public void run() {
					while(gridView) {
						try {
							Thread.sleep(100);
							if(destroyed2 || isPortrait) break;
						}
						catch(Exception e) { FileLogger.logException("MultiStreamView", e); }
					}
					if(!destroyed2 && !isPortrait) showSingleScreen(selectedIndex, true);
				}
			}, 100);
		}
		if(DEBUG) FileLogger.debug("MultiStreamView","on create done.");
		if(!wasRestoring) updateControlButtons(false);
	}

	@Override
	public void onDestroy()
	{
		destroyed2 = true;
		FileLogger.debug("MultiStreamView","destroying now...");
		// release everything
		if(!changingConfig)
			releaseStreams();
		for(int i=0; i<players.length; i++) {
			getTextureView(i).release();
		}
		uiHandler.removeCallbacks(null);
		cleanupPlayers(!changingConfig);
		for(int j=0; j<hideTimers.length; j++)
		{
			if(hideTimers[j]!=null)
				hideTimers[j].cancel();
		}
		if(autoHideTimer!=null) {
			autoHideTimer.cancel();
			autoHideTimer = null;
			autoHideActive = false;
		}
		super.onDestroy();
		// Cleared only if still this object, because a newer instance created during a
		// configuration change may already have replaced it.
		if(instance==this) instance = null;
		FileLogger.debug("MultiStreamView","destroying done.");
	}
		
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
				startAsyncLoad();
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		if(DEBUG) FileLogger.debug("MultiStreamView", "onPause");
		ConnectivityReceiver.removeListener(this);
		// Only players that are not stopped are paused. Decoding is turned off as well as preview,
		// so no work is done while the activity is hidden.
		for(int i=0; i<players.length; i++) {
			SenaoMediaPlayer player = getPlayer(i, false);
			if(player!=null && !player.isStopped()) {
				FileLogger.info("MultiStreamView", "onPause: pause player ["+i+"]...");
				player.enablePreview(false);
				player.enableDecode(false);
			}
		}
		super.onPause();
		previewEnabled = false;
	}

	@Override
	public void onPlayerEventReceived(int eventType, final String eventMessage, SenaoMediaPlayer player)
	{
		// Player callbacks arrive off the UI thread. They are dropped after teardown or for an
		// unknown player, and handled on the UI thread otherwise.
		if(destroyed2) return;
		final int index = indexOfPlayer(player);
		final int evt = eventType;
		if(DEBUG) FileLogger.debug("MultiStreamView","player ["+index+"] event: "+eventType+" ("+eventMessage+")");
		if(index < 0) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				handleMediaMessage(evt, eventMessage, index);
			}
		});
	}

	@Override
	public void onPlayerProgressUpdate(long curPos, long totalLen, boolean seekable, boolean isPlaying, SenaoMediaPlayer player)
	{
	}

	@Override
	public void onPlayerRecordingFinished(Uri uri)
	{
		if(uri!=null)
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	@Override
	public void onPlayerScreenMask(boolean visible)
	{
	}

	@Override
	public void onPlayerSnapshotFinished(Uri uri)
	{
		if(uri!=null)
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch(requestCode) 
		{
		// Code 100 is the microphone request and code 101 is the storage request. After a grant,
		// the click that needed the permission is replayed.
		case 100:
			if(permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0]== PackageManager.PERMISSION_GRANTED) 
			{
				audioPermitted = true;
				if(pendingButton!=null) 
					pendingButton.performClick();
			}
			break;
		case 101:
			if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
			{
				storagePermitted = true;
				if(pendingButton!=null) 
				{
					pendingButton.performClick();
				}
			}
			break;
		default:
			return;
		}
		// Cleared for both known codes whether or not permission was granted. Other codes leave
		// the pending button in place.
		pendingButton = null;
	}

	@Override
	public void onResume()
	{
		if(DEBUG) FileLogger.debug("MultiStreamView", "onResume");
		super.onResume();
		previewEnabled = true;
		for(int i=0; i<players.length; i++)
		{
			// Only screens marked PLAYING whose player is still playing are resumed. The screen
			// overlay stays up while the player is not yet streaming.
			if(getPlayState(i)==PlayerState.PLAYING) {
				SenaoMediaPlayer player = getPlayer(i, false);
				if(player!=null && player.isPlaying()) {
					FileLogger.info("MultiStreamView", "onResume: resume player [" + i + "]...");
					setScreenVisible(i, !player.isStreaming());
					player.enablePreview(true);
					player.enableDecode(true);
				}
			}
		}
		ConnectivityReceiver.addListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if(DEBUG) FileLogger.debug("MultiStreamView", "save instance state..."+
				"(page="+ pageIndex +") focus "+ selectedIndex +(changingConfig?" conf-change":""));
    	// save streamSlots[i]
		destroyed2 = true;
		for(int i = 0; i < streamSlots.length; i++) {
			state.putSerializable("StreamInfo"+i, streamSlots[i].streams);
			state.putInt("StreamIndex"+i, streamSlots[i].firstIndex);
			state.putInt("ModelIndex"+i, streamSlots[i].modelIndex);
		}
		for(int i = 0; i < playStates.length; i++)
			state.putString("PlayerState_" + i, getPlayStateName(i));
		for(int i = 0; i < cameraStatuses.length; i++)
		{
			state.putBoolean("CameraStatus_isLoading"+i,cameraStatuses[i].enabled);
			state.putString("CameraStatus_loadMessage"+i,cameraStatuses[i].label);
			state.putInt("CameraStatus_screenInfo_height"+i,cameraStatuses[i].screenInfo.getPosition().height);
			state.putInt("CameraStatus_screenInfo_width"+i,cameraStatuses[i].screenInfo.getPosition().width);
			state.putFloat("CameraStatus_screenInfo_x"+i,cameraStatuses[i].screenInfo.getOffset().x);
			state.putFloat("CameraStatus_screenInfo_y"+i,cameraStatuses[i].screenInfo.getOffset().y);
			state.putFloat("CameraStatus_screenInfo_scale"+i,cameraStatuses[i].screenInfo.getZoom());
		}
		// In single view, only the page index is stored. Otherwise a flat index is stored, for
		// example page 2 with screen 1 gives 2*4+1 = 9.
		state.putInt("VideoIndex", singleView? pageIndex : (pageIndex *streamSlots.length)+selectedIndex);
		state.putInt("ScreenIndex", selectedIndex);
		// Grid mode is saved under the same key as single view, so on restore the two cannot be
		// told apart.
		state.putBoolean("SingleMode", singleView || gridView);
		state.putBoolean("relayWarn", audioRunning);
		state.putInt("volStatus",audioMode);
		state.putBoolean("isMicOn", audioActive);
		state.putInt("mPageIndex", currentPage);
		state.putIntArray("relaylefttime", relaylefttime);
		state.putIntArray("retryCount", retryCounts);
		state.putIntArray("totalRetryCount", totalRetryCounts);
		state.putLong("starttime", startTime);
		state.putBooleanArray("isrelay", isrelay);
		if(DEBUG) FileLogger.debug("MultiStreamView", "save instance state done.");
	}

	@Override
	protected void onStart() {
		super.onStart();
		isPortrait = false;
	}

	@Override
	protected void onStop()
	{
		FileLogger.debug("MultiStreamView", "onStop");
		isPortrait = true;

		super.onStop();
		stopUpdates();

		boolean appForeground = MyApplication.isAppInForeground(this);
		// Recorded so onDestroy keeps the streams and the player instances alive across a rotation
		// and releases them otherwise.
		changingConfig = isChangingConfigurations();

		for(int i=0; i<players.length; i++) {
			// Players are handled only when the app has left the foreground or the activity is
			// being torn down. A configuration change caches the last frame and detaches the view.
			// Any other stop stops and releases every player.
			if(!appForeground || destroyed2) {
                if (players[i] != null) {
                    final int index = i;
					runOnUiThread(changingConfig ? new Runnable() {
						@Override
						public void run() {
							if (players[index] != null) {
								FileLogger.info("MultiStreamView", "onStop: cache frame [" + index + "]...");
								players[index].getCachedFrame(true);
								FileLogger.info("MultiStreamView", "onStop: pause player [" + index + "]...");
								players[index].setView(MultiStreamViewActivity.this, null);
							}
						}
					} : new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < players.length; i++) {
								logReboot();
								if (players[i] != null) {
									FileLogger.info("MultiStreamView", "onStop: release player [" + i + "]...");
									players[i].enableFrameCache(false);
									players[i].stop();
									SenaoMediaPlayer.releaseInstance(players[i]);
								}
							}
						}
					});
					FileLogger.info("MultiStreamView", "onStop: "+(changingConfig?"pause":"release")+" player [" + i + "] done.");
				}
				if (hideTimers[i] != null)
					hideTimers[i].cancel();
			}
        }
        if (audioSender != null)
            audioSender.stopAudioStream();
        FileLogger.debug("MultiStreamView", "onStop done");
	}

	@Override
	public void onWindowFocusChanged(boolean flag)
	{
		super.onWindowFocusChanged(flag);
	}

    /**
     * Only one pending hide exists per screen, and a new call replaces the old one. When it fires,
     * loading is hidden only if the stream is still running.
     */
    public void scheduleHideLoading(final int index, long delay)
    {
        if(hideRunnables[index] != null)
            messageHandler.removeCallbacks(hideRunnables[index]);
        hideRunnables[index] = new Runnable() {
            @Override
            public void run()
            {
				hideRunnables[index] = null;
				if(isPlayerStreaming(index))
				{
					if(DEBUG) FileLogger.debug("MultiStreamView", "hide loading delayed [" + index + "]");
					setLoading(false, index);
					setScreenVisible(index, false);
				}
			}
		};
		messageHandler.postDelayed(hideRunnables[index], delay);
    }
	public void setLoading(boolean visible, int index) 
	{
		boolean enabled = isAudioEnabled(index);
		// No-op when the state already matches, so repeated calls do not re-notify.
		if(enabled==visible) return;

		setAudioEnabled(visible, index);
		notifyOnUiThread(index);
		// In single view, the selected screen also notifies index 4.
		if(singleView && index==selectedIndex) notifyOnUiThread(4);
		if (!visible) {
			if(DEBUG) FileLogger.debug("MultiStreamView","hide loading of "+index+": "+
					(getImageView(index).getVisibility()==View.VISIBLE? "pass" : "failed"));
			getImageView(index).setVisibility(View.GONE);
		}
		else if (hideRunnables[index] != null) {
			messageHandler.removeCallbacks(hideRunnables[index]);
			hideRunnables[index] = null;
		}
	}
	/**
	 * Sizes the group to the width:height ratio inside its measured size. Both arguments must be
	 * non-zero. The comparison uses integer division, so each ratio is truncated.
	 */
	public void fitLayoutAspect(LinearLayout screengroup, int width, int height) {
		if(screengroup==null) return;
		ViewGroup.LayoutParams param = screengroup.getLayoutParams();
		int w1 = screengroup.getMeasuredWidth();
		int h1 = screengroup.getMeasuredHeight();
		// For example, a measured size of 1080x1200 with 16:9 gives 67 against 133, so the width
		// stays 1080 and the height becomes 1080*9/16 = 607.
		if(w1/width > h1/height) {
			param.height = h1;
			w1 = h1*width/height;
		}
		else
			param.height = w1*height/width;
		param.width = w1;
		screengroup.setLayoutParams(param);
	}
}
