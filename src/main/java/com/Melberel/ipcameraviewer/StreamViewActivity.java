/*
 * Shows the live RTSP stream of one network camera in a single texture view, with controls for
 * two-way talk, listening, snapshots, recording, stream quality or lens model, and swiping to the
 * neighbouring device in the guid list passed in the intent. Startup runs onCreate, then
 * loadPlayerAsync, then startVideo, which asks the HttpConnector for stream settings. Replies come
 * back through the static handler and run the chain onVideoInfoList, onFisheyeProfile and
 * startStreamsFromInfo, which builds RTSP URLs and may first wait for a port mapping. playStream
 * and startPlayback then start the player, whose events handlePlayerEvent replays on the UI
 * thread. Touch panning, pinch zoom and device angles share baseYaw, basePitch, savedYaw and
 * savedPitch, which updateEptzScroll uses every 80 ms to scroll a zoomed view.
 */
package com.Melberel.ipcameraviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.connect.SensorHelper;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.SwipeListener;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoTextureView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener,
		SenaoAudioSender.SenaoAudioEventListener, SensorHelper.OnAngleChangedListener,
		ConnectivityReceiver.NetworkListener {
	/**
	 * The activity that currently receives handler messages. onCreate sets it, and onDestroy
	 * clears it only when it still points to the same object, so an older activity destroyed after
	 * a swipe cannot unregister the newer one.
	 */
	private static StreamViewActivity instance;
	/**
	 * Static, so it holds for every activity in the process. Once the relay notice has been shown,
	 * handleFirmwareInfo no longer shows firmware dialogs.
	 */
	private static boolean relayDialogShown;
	private static final boolean DEBUG = ViewerConfig.debug;

	/**
	 * what-codes that connector requests reply with through the handler. handleUpdate dispatches
	 * each one, and clearPendingMessages removes all five from the queue.
	 */
	private static final int MSG_UPDATE_AUDIO_INFO = 101;
	private static final int MSG_UPDATE_VIDEO_INFO = 102;
	private static final int MSG_MAPPING_PORT = 103;
	private static final int MSG_FISHEYE_PROFILE = 104;
	private static final int MSG_FIRMWARE_RESULT = 105;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions. onRequestPermissionsResult uses
	 * them to tell the audio request from the storage request.
	 */
	private static final int AUDIO_PERMISSION_REQCODE = 100;
	private static final int STORAGE_PERMISSION_REQCODE = 101;

	/**
	 * One handler shared by connector replies and delayed UI tasks. Each message goes to whichever
	 * activity is in instance, and a message that arrives while none is registered is dropped.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance == null)
				return;
			instance.handleUpdate(msg.what, msg.obj);

			super.handleMessage(msg);
		}
	};

	private Button qualityButton;
	private Button volumeButton;
	private LinearLayout swipeUi;
	private ProgressBar loadingProgress;
	private RelativeLayout swipeHolder;
	private TextView frameInfoText;
	private TextView frameInfoTitle;
	/**
	 * Receives every touch event from dispatchTouchEvent so it can detect left and right swipes
	 * between devices.
	 */
	DeviceSwipeListener swipeHandler;
	/**
	 * Devices looked up from the intent's guid list, in list order. An entry is null when its guid
	 * has no row in the database.
	 */
	private ArrayList<ListItem> devices;
	/**
	 * Position in devices of the camera on screen. moveToDevice shifts it, and swipeToOtherDevice
	 * passes it to the next activity.
	 */
	private int deviceIndex;
	private int deviceCount;
	private String recordFile;
	private SensorHelper sensorHelper;
	private String streamUrl;
	private RelativeLayout blockSingle;
	private TextView qualityText;
	private TextView relayTimeText;
	private TextView streamInfoText;
	private Button closeButton;
	private SenaoAudioSender m_pAudioSender = null;
	private SenaoMediaPlayer m_pMediaPlayer = null;
	/**
	 * A value of 2 turns camera audio on; the volume button toggles between 1 and 2. loadPlayer
	 * applies the value to a new player, and resetMedia sets it back to 1.
	 */
	private int volState = 1; // default mute
	/**
	 * Slot the player was last started on, or -1 when none has been selected yet. resetMedia
	 * returns at once while it is negative.
	 */
	private int m_nPlayStreamIndex = -1;
	/**
	 * Lens or model choice for fisheye streams, an index into the ViewerConfig.FisheyeHelper list.
	 * It stays -1 until playStream, startPlayback or showModelChooser sets it.
	 */
	private int m_nPlayerModelIndex = -1;
	/**
	 * Stream slots. playStream and its fallback search only look at indices 0 to 2.
	 * restoreSavedState may replace the array with one of the saved length.
	 */
	private StreamInfo[] m_pStreamInfo = new StreamInfo[3];
	/**
	 * Set by saveLoginProfile. When set, exitWithResult returns result code 2 instead of 0.
	 */
	private boolean modifiedProfile = false;
	private String deviceGuid = "";
	private String deviceName = "";
	/**
	 * Slot the user wants, first read from the device's saved selectedIndex. startStreamsFromInfo
	 * falls back to the last stream found when this is negative or past the streams found.
	 */
	private int streamIndex = -1;
	private IpCamDevice deviceInfo = null;
	private HttpConnector connector = null;
	private LinearLayout controlPanel = null;
	private TextView titleText = null;
	private TextView loadingStatusText = null;
	private TextView deviceNameText = null;
	private Button talkButton = null;
	private Button cameraButton = null;
	private Button recordButton = null;
	private SenaoTextureView zoomTexture = null;
	private ImageView zoomImage = null;
	private ImageView cachedFrameImage = null;
	private Bitmap cachedBitmap = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int streamCount = 0;
	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	private int playerWidth = 100;
	private int playerHeight = 100;
	private boolean micOn = false;
	private boolean blinkOn = false;
	private boolean scaling = false;
	private boolean recording = false;
	private boolean loaded = false;
	/**
	 * True while the device's tunnel reports a relayed connection. A relayed session is limited by
	 * relayTimer and is stopped by exitWithResult, pauseAll and onSaveInstanceState.
	 */
	private boolean relay = false;
	private CountDownTimer relayTimer = null;
	/**
	 * Seconds left in a relayed session: 480 by default, or 1800 when the connector reports relay
	 * support. relayTimer counts it down, and the instance state keeps it across recreation.
	 */
	private int relayLeftSeconds = 480;
	// cooldown of the talk button after toggling two-way audio
	private CountDownTimer ePTZTimer = null;
	/**
	 * Length of the talk cooldown in seconds; startEptzTimer multiplies it by 1000 for the
	 * CountDownTimer.
	 */
	private int ePTZTimeoutSeconds = 3;
	/**
	 * True while the talk cooldown runs. During that time updateLoadingView keeps the talk button
	 * unclickable even if the camera has a speaker.
	 */
	private boolean talkCooldown = false;
	/**
	 * Stream list from the last successful settings request. startVideo replays it without a new
	 * request, requestStreamSettings clears it, and the instance state keeps it.
	 */
	private HttpConnector.VideoInfo[] videoInfos = null;
	/**
	 * Non-null only while a firmware check is in flight. detectFirmware uses this to reject a
	 * second request, and handleFirmwareInfo clears it when the result arrives.
	 */
	private HttpDownloader firmwareDownloader = null;
	/**
	 * Daemon timer that ticks once a second while recording. It enforces the time and storage
	 * limits and blinks the record icon.
	 */
	private Timer recordTimer = null;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private boolean playing = false;
	/**
	 * Connection timeouts retried since the last play start or continue event. A quality change
	 * also resets it.
	 */
	private int retryCount = 0;
	/**
	 * Latest device angles from SensorHelper, stored by onAngleChangedListener and read by the
	 * ePTZ loop and the gesture handlers.
	 */
	private float angleYaw = 0.0F;
	private float anglePitch = 0.0F;
	/**
	 * True between onResume and onPause. scrollRunnable stops rescheduling itself once it turns
	 * false.
	 */
	private boolean resumed = false;
	/**
	 * Set by player events 20 and 17 and cleared by event 16. The ePTZ loop waits for both flags
	 * before it sets up its view.
	 */
	private boolean rendererReady = false;
	/**
	 * Device angles at the last ePTZ step. Each step scrolls by the change in angle since these
	 * values.
	 */
	private float savedYaw = Float.NaN;
	private float savedPitch = Float.NaN;
	/**
	 * Angles that match the unscrolled centre of the zoomed view. NaN makes the next
	 * updateEptzScroll call set the view up again; playStream, resetScale and a model change force
	 * this.
	 */
	private float baseYaw = Float.NaN;
	private float basePitch = Float.NaN;
	private boolean landscape = false;
	/**
	 * Whether device motion pans the view. playStream and showModelChooser derive it from
	 * ViewerConfig.autoPlay and the lens type.
	 */
	private boolean ePTZEnabled = false;
	private boolean scrolling = false;
	/**
	 * The texture view's touch listener sets it. onTouchListener ignores events unless it is set,
	 * and it is cleared only after both the pan and the pinch have ended.
	 */
	private boolean touching = false; // touched by user
	private boolean fisheyeModel = false; // flat or fisheye model
	/**
	 * ePTZ loop. onResume first posts it on blockSingle; after that it reposts itself on the
	 * static handler every 80 ms until resumed is false.
	 */
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (resumed) {
				updateEptzScroll();
				handler.postDelayed(this, 80L); // ePTZ scroll
			}
		}
	};
	/**
	 * Kept so showInfoDialog does not stack a second dialog over one that is still showing.
	 */
	private AlertDialog infoDialog = null;
	/**
	 * Set once by stopAllRequests. Dialogs, loading updates, resizes and the relay timer check it
	 * and do nothing afterwards.
	 */
	private boolean destroyed = false;
	/**
	 * Lens circle parameters reported by the camera. startPlayback passes them to the player when
	 * they are present.
	 */
	private HttpConnector.FisheyeProfile fisheyeProfile = null;
	/**
	 * Credentials for each slot, taken from the video info list. They are used to rebuild the URLs
	 * when a tunnel or another host address replaces the host.
	 */
	String[] rtspUser = null;
	String[] rtspPass = null;
	/**
	 * Set after a swipe has started a move, so later swipes do nothing while this activity
	 * finishes.
	 */
	private boolean swipeBusy = false;
	/**
	 * Pan handler. dispatchTouchEvent passes it every touch event. It scrolls the picture only
	 * when fisheye is on or the view is zoomed past 1, and at the end turns the on-screen shift
	 * into an angle shift of baseYaw and basePitch, so device-driven ePTZ continues from where the
	 * finger left the view.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		// Finger position at the previous event; each MOVE scrolls by the difference from it.
		private float lastX;
		private float lastY;
		// Touch-down point in view coordinates. It is used as the scope point for every player
		// query in this gesture.
		private float screenX;
		private float screenY;
		// Player scroll at touch-down. The distance panned is measured against it when the pan
		// ends or a pinch takes over.
		private float yaw;
		private float pitch;
		// True when this gesture should not shift the base angles, either because there was
		// nothing to pan or because the shift has already been applied.
		private boolean cancelScroll = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!touching)
				return true;

			if (!playing)
				return true; // ignored for current playing screen

			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				lastX = x;
				lastY = y;
				// Subtracting the view's on-screen position kept in viewLocation gives coordinates
				// relative to zoomTexture for the player calls.
				screenX = x - viewLocation[0];
				screenY = y - viewLocation[1];
				float scale = getPlayerScale(screenX, screenY);
				// An unzoomed, non-fisheye view has nothing to pan, so the gesture is cancelled
				// and ACTION_UP leaves the base angles alone.
				if (!fisheyeEnabled && !(scale > 1.0F)) {
					if (DEBUG)
						FileLogger.debug("StreamView", "no scrolling");
					scrolling = false;
					cancelScroll = true;
				} else {
					if (DEBUG)
						FileLogger.debug("StreamView", "scroll now...");
					scrolling = true;
					cancelScroll = false;
					yaw = getPlayerScrollX(screenX, screenY);
					pitch = getPlayerScrollY(screenX, screenY);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
				if (scrolling) {
					if (!scaling) {
						float offsetX = lastX - x;
						float offsetY = lastY - y;
						// The X distance is negated and the Y distance is passed as lastY minus y.
						// A 10 px drag to the right therefore scrolls by +10 on X.
						scrollPlayer(screenX, screenY, -offsetX, offsetY);
					} else if (!cancelScroll) { // scaling started, cancel scroll
						cancelScroll = true;
						// The pan done so far is folded into the base angles once, the same way
						// ACTION_UP does it, and the pinch then takes over.
						float offsetX = getPlayerScrollX(screenX, screenY) - yaw;
						float offsetY = getPlayerScrollY(screenX, screenY) - pitch;
						if (DEBUG)
							FileLogger.debug("StreamView", "scroll canceled: dx/dy=(" + offsetX + "," + offsetY + ")");

						// set scroll rate base
						savedYaw = angleYaw;
						savedPitch = anglePitch;

						float currentScale = getPlayerScale(screenX, screenY);
						if (currentScale > 1.0F) {
							float angleX = offsetX * 120.0F / playerWidth;
							float factor = currentScale - 1.0F;
							float angleY = offsetY * 40.0F / playerHeight / factor;
							baseYaw = baseYaw + angleX / factor;
							basePitch = basePitch + angleY;
						} else { // restore normal live-view
							baseYaw = savedYaw;
							basePitch = savedPitch;
						}
					}

					// save last location
					lastX = x;
					lastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (!cancelScroll) {
					// The angle shift is the inverse of updateEptzScroll's mapping screenX = width
					// * (scale - 1) * yaw / 120. For example, with width 1000, scale 1.5 and a 100
					// px pan, angleX = 12 and factor = 0.5, so baseYaw grows by 24. angleY is
					// already divided by factor.
					float offsetX = getPlayerScrollX(screenX, screenY) - yaw;
					float offsetY = getPlayerScrollY(screenX, screenY) - pitch;
					if (DEBUG)
						FileLogger.debug("StreamView", "scroll end: dx/dy=(" + offsetX + "," + offsetY + ")");

					savedYaw = angleYaw;
					savedPitch = anglePitch;
					float currentScale = getPlayerScale(screenX, screenY);
					if (currentScale > 1.0F) {
						float angleX = offsetX * 120.0F / playerWidth;
						float factor = currentScale - 1.0F;
						float angleY = offsetY * 40.0F / playerHeight / factor;
						baseYaw = baseYaw + angleX / factor;
						basePitch = basePitch + angleY;
					} else { // restore normal live-view
						baseYaw = savedYaw;
						basePitch = savedPitch;
					}
				}
				// touching stays set while a pinch is still active, and ScaleListener.onScaleEnd
				// clears it later.
				scrolling = false;
				if (!scaling)
					touching = false;
				break;
			}

			return true;
		}
	};
	/**
	 * True once modifySurfaceAspectRatio has laid out the views. The surface-gone event clears it
	 * so that a new surface is resized again.
	 */
	private boolean resizeDone = false;
	/**
	 * Parent size at the last resize. A retry call (width below 0) is skipped when this size has
	 * not changed.
	 */
	private int lastMeasuredWidth = 0;
	private int lastMeasuredHeight = 0;
	/**
	 * Pending hide-loading task posted on blockSingle. Showing the loading view or scheduling
	 * another hide removes it.
	 */
	private Runnable loadingHideTask = null;
	/**
	 * Frame number of the bitmap last shown in cachedFrameImage. When the player's cached frame
	 * has the same number, playStream keeps the current drawable instead of building a new one.
	 */
	private long cachedFrameNumber = -1L;
	/**
	 * Set in playStream from the fisheye model check. It selects the fisheye setup in
	 * startPlayback and the preview size in setupVideoWindow.
	 */
	boolean fisheyeEnabled = false;
	private boolean surfaceReady = false;
	/**
	 * Surface-missing events since the last surface-ready event. The display views are reloaded on
	 * the 1st, 4th, 7th and so on.
	 */
	private int surfaceMissingCount = 0;
	/**
	 * Screen position of zoomTexture, refreshed 300 ms after a resize once the surface is ready.
	 * Gesture coordinates are made relative to it.
	 */
	private int[] viewLocation = new int[2];
	private MediaPlayer cameraSound = null;
	/**
	 * Cached once a permission is known to be granted, so later clicks skip the permission check.
	 */
	private boolean audioPermission = false;
	private boolean storagePermission = false;
	/**
	 * Button whose click started the current permission request. After a grant,
	 * onRequestPermissionsResult clicks it again, and it clears this field in every case.
	 */
	private Button pendingPermissionButton = null;

	/**
	 * Runs resetMedia on a new thread. handleStartFailure uses this when it is not forced;
	 * resetMedia posts its view change through runOnUiThread.
	 */
	private void stopMediaThread() {
		new Thread() {
			@Override
			public void run() {
				resetMedia();
			}
		}.start();
	}

	/**
	 * Only touches the button when the state changes. It must run on the UI thread, so callers on
	 * other threads go through setTalkButtonOnUi.
	 */
	private void setMicOn(boolean on) {
		if (on != micOn) {
			micOn = on;
			updateTalkButtonState();
		}
	}

	/**
	 * Stops the current stream and cancels pending connector replies. It may run off the UI
	 * thread, which is why the background change is posted.
	 */
	private void resetMedia() {
		if (m_nPlayStreamIndex < 0) {
			if (DEBUG)
				FileLogger.info("StreamView", "media already reset.");
			return;
		}

		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "reset media...");

		// No background change while the activity is finishing.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBackground(true);
				}
			});
		}

		// Requests are stopped before the queue is cleared, so a late settings or mapping reply
		// cannot restart playback after the reset.
		HttpConnector.stopRequests(handler);
		clearPendingMessages();

		if (m_pMediaPlayer != null) {
			m_pMediaPlayer.enableFrameCache(false);
		}
		stopPlayer();
		volState = 1;
		if (debug)
			FileLogger.debug("StreamView", "reset media done");
	}

	/**
	 * Called after window setup and on a double tap. With ePTZ on and no finger down, only baseYaw
	 * is cleared, so the next loop tick sets the view up at its default zoom; otherwise the zoom
	 * goes back to 1 at scroll 0.
	 */
	private void resetScale() {
		scaling = false;
		scrolling = false;
		if (!touching && ePTZEnabled) { // do ePTZ
			if (DEBUG)
				FileLogger.debug("StreamView", "reset scale for ePTZ");
			baseYaw = Float.NaN; // reset ePTZ view
		} else {
			if (DEBUG)
				FileLogger.debug("StreamView", "reset scale to 1");
			setupPlayerScope(1.0F, 0.0F, 0.0F); // reset zoom view
		}
	}

	/**
	 * Reads the recording state from the player on the UI thread and mirrors it on the button and
	 * icon. The record timer calls it from its own thread, which is why it posts.
	 */
	private void updateRecordingState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isRecording = false;
				getPlayer(0, false);
				if (m_pMediaPlayer != null) {
					recording = m_pMediaPlayer.isRecording();
					isRecording = recording;
				}
				setRecordButtonState(isRecording);
			}
		});
	}

	/**
	 * Used to retry after a timeout. handleStartFailure with -1 resets the player without an error
	 * message, and the cleared list forces a fresh settings request whose reply goes to
	 * onVideoInfoList.
	 */
	private void requestStreamSettings() {
		restartVideo();
		videoInfos = null;
		// A false return means the request was not sent; the failure is shown with error code 3
		// and the player is reset on a worker thread.
		if (!connector.getVideoStreamSettings(null, handler, MSG_UPDATE_VIDEO_INFO)) {
			if (DEBUG)
				FileLogger.error("StreamView", "start video get stream setting failed!");
			handleStartFailure(false, 3);
		}
	}

	/**
	 * The record icon follows the button's selected state. The record timer's blink alternates
	 * this call with hideRecordIcon.
	 */
	private void setRecordButtonState(boolean on) {
		recordButton = (Button) findViewById(R.id.buttonRecord);
		if (recordButton != null) {
			recordButton.setSelected(on);
		}
		ImageView iv = (ImageView) findViewById(R.id.ImageViewRecord);
		if (iv == null) {
			return;
		}
		iv.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateStreamInfoText() {
		setControlsEnabled(true);
		try {
			streamInfoText.setText(m_pStreamInfo[streamIndex].codec + "(" + m_pStreamInfo[streamIndex].resolution
					+ ")@" + (connector == null ? "(null)" : connector.getLinkTypeString()));
			streamInfoText.invalidate();
		} catch (Exception e) {
			if (DEBUG)
				FileLogger.logException("StreamView", e);
		}
	}

	/**
	 * Called from the login dialog. It stores the credentials in the connector and the database,
	 * resets the player, then calls startVideo with index -1. That skips the forced path, so a
	 * cached list is replayed or a new settings request is sent.
	 */
	private void updateLoginAndRestart(String nameString, String pwString) {
		if (connector == null) {
			FileLogger.error("StreamView", "restart video connector null!");
			return;
		}

		// save login and restart video
		connector.updateLoginProfile(nameString, pwString, true);
		saveLoginProfile(connector.getLoginProfile(), connector.getHostUrls().isSslApi());
		restartVideo();
		startVideo(-1, true);
	}

	/**
	 * Ignored while the placeholder image is shown or no player exists. A scale of zero or below
	 * is dropped.
	 */
	private void applyZoomGesture(float scale, float tx, float ty) {
		if (zoomImage.getVisibility() == View.VISIBLE)
			return;

		if (m_pMediaPlayer == null)
			return;

		if (scale <= 0) {
			return;
		}

		if (DEBUG)
			FileLogger.debug("StreamView", "set zoom scale=" + scale + " (" + tx + "," + ty + ")");

		setPlayerScale(scale, tx, ty);
	}

	/**
	 * off is +1 for a left swipe and -1 for a right swipe. For example, with 3 devices at index 2,
	 * off +1 gives 3, which is not below 3, so nothing happens and false is returned.
	 */
	private boolean moveToDevice(int off) {
		int newIndex = deviceIndex + off;
		deviceCount = devices.size();
		if (newIndex < deviceCount && newIndex >= 0) {
			deviceIndex = newIndex;
			if (m_pMediaPlayer != null)
				m_pMediaPlayer.enableFrameCache(false);
			swipeToOtherDevice();
			return true;
		}
		return false;
	}

	/**
	 * Reads back the keys that onSaveInstanceState wrote; the names must match on both sides.
	 * Slots are rebuilt only when labels were saved, and the four arrays are indexed as if they
	 * had the same length.
	 */
	private void restoreSavedState(Bundle savedInstanceState) {
		if (DEBUG)
			FileLogger.debug("StreamView", "restore instance state");
		modifiedProfile = savedInstanceState.getBoolean("isModifiedUserProfile");
		String info = savedInstanceState.getString("info");
		setLoadingState(savedInstanceState.getBoolean("isloading"));
		setInfoText(info);
		screenWidth = savedInstanceState.getInt("ScreenWidth");
		screenHeight = savedInstanceState.getInt("ScreenHeight");
		videoInfos = (HttpConnector.VideoInfo[]) savedInstanceState.getSerializable("VideoInfo");
		streamIndex = savedInstanceState.getInt("StreamIndex");
		m_nPlayStreamIndex = savedInstanceState.getInt("PlayStreamIndex");
		m_nPlayerModelIndex = savedInstanceState.getInt("PlayModelIndex");
		streamCount = savedInstanceState.getInt("StreamCount");
		micOn = savedInstanceState.getBoolean("IsMicOn");
		volState = savedInstanceState.getInt("VolState");
		String[] streamItems = savedInstanceState.getStringArray("streamitems");
		String[] streamUrls = savedInstanceState.getStringArray("streamurls");
		String[] streamCodecs = savedInstanceState.getStringArray("streamcodecs");
		String[] streamResols = savedInstanceState.getStringArray("streamresols");
		if (streamItems != null) {
			m_pStreamInfo = new StreamInfo[streamItems.length];
			for (int i = 0; i < streamItems.length; i++) {
				m_pStreamInfo[i] = new StreamInfo();
				m_pStreamInfo[i].label = streamItems[i];
				m_pStreamInfo[i].url = streamUrls[i];
				m_pStreamInfo[i].codec = streamCodecs[i];
				m_pStreamInfo[i].resolution = streamResols[i];
			}
		}
		rtspUser = savedInstanceState.getStringArray("rtspUser");
		rtspPass = savedInstanceState.getStringArray("rtspPass");
		// The relay values default to the current fields when the state has no relay entries.
		relayLeftSeconds = savedInstanceState.getInt("left_time", relayLeftSeconds);
		if (DEBUG)
			FileLogger.debug("StreamView", "load lefttime: " + relayLeftSeconds);
		relay = savedInstanceState.getBoolean("isrelay", relay);
		updateTalkButtonState();
		// Does nothing while no player exists; loadPlayer creates the player later on a worker
		// thread.
		setupVideoWindow(0);
	}

	/**
	 * Reloads the device row, writes the credentials and the HTTP mode (0 for the SSL API, 1
	 * otherwise), and logs when the update does not report exactly one row. modifiedProfile is set
	 * even when the device row is missing.
	 */
	private void saveLoginProfile(HttpConnector.LoginProfile profile, boolean sslApi) {
		DeviceDataHelper helper = DeviceDataHelper.getInstance(this);
		deviceInfo = helper.getDevice(deviceGuid);
		if (deviceInfo != null) {
			deviceInfo.userName = profile.username; // save user/pass
			deviceInfo.password = profile.password;
			deviceInfo.selectedIndex = (sslApi ? 0 : 1); // save current http mode
			if (helper.updateDevice(deviceInfo) != 1)
				FileLogger.error("StreamView", "sqlite: update ipcam failed!");
		}
		modifiedProfile = true;
	}

	/**
	 * Runs after a video change, posted by onVideoChanged. A zero video size means the stream is
	 * not decoded yet, so the default layout is used.
	 */
	private void setupVideoWindow(int index) {
		SenaoMediaPlayer mp = getPlayer(index, false);
		if (mp == null)
			return;

		int width = mp.getVideoWidth();
		int height = mp.getVideoHeight();
		if (width == 0 || height == 0) { // video not ready
			modifySurfaceAspectRatio(index, 0, 0);
			return;
		}
		// For fisheye rendering other than plain GL, the view follows the player's preview size,
		// which startPlayback sets to 1920x1080, rather than the stream size.
		if (fisheyeEnabled && m_pMediaPlayer.getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN) {
			screenWidth = mp.getPreviewWidth();
			screenHeight = mp.getPreviewHeight();
		} else {
			screenWidth = width;
			screenHeight = height;
		}

		if (DEBUG)
			FileLogger.debug("StreamView", "set window " + screenWidth + "x" + screenHeight);
		modifySurfaceAspectRatio(index, screenWidth, screenHeight);
		// The control panel hides in landscape.
		setControlPanelVisible(!landscape);
		resetScale();
		// Decoding and preview are turned on only once a surface exists. Preview also requires the
		// activity to be resumed.
		if (surfaceReady) { // safe to paint frames
			m_pMediaPlayer.enableDecode(true);
			m_pMediaPlayer.enablePreview(resumed);
		}
	}

	/**
	 * Removes only the five reply codes from the static handler. Runnables posted with postDelayed
	 * stay queued.
	 */
	private void clearPendingMessages() {
		handler.removeMessages(MSG_UPDATE_AUDIO_INFO);
		handler.removeMessages(MSG_UPDATE_VIDEO_INFO);
		handler.removeMessages(MSG_FISHEYE_PROFILE);
		handler.removeMessages(MSG_MAPPING_PORT);
		handler.removeMessages(MSG_FIRMWARE_RESULT);
	}

	/**
	 * Applies the same zoom to both axes around the point (tx, ty) through updateScope.
	 * setupPlayerScope uses setupScope instead.
	 */
	private void setPlayerScale(float zoom, float tx, float ty) {
		if (m_pMediaPlayer == null)
			return;

		float scale = m_pMediaPlayer.getScaleX(tx, ty);
		if (scale != zoom && DEBUG)
			FileLogger.debug("StreamView", "change scale: " + scale + " -> " + zoom + " (scroll: " + tx + "x" + ty + ")");
		m_pMediaPlayer.updateScope(tx, ty, zoom, zoom);
	}

	private void updateVolumeButton() {
		volumeButton.setSelected(volState == 2);
	}

	/**
	 * Starts an asynchronous check whose result arrives as MSG_FIRMWARE_RESULT. onFisheyeProfile
	 * goes on to start the streams without waiting for it.
	 */
	private void detectFirmware() {
		if (connector == null) {
			if (DEBUG)
				FileLogger.error("StreamView", "detect firmware for " + deviceName + " failed!");
			setInfoText(EnViewerUtil.getErrorMessage(this, 3, connector));
			setQualityText("");
			showBackground(true);
			setLoadingState(false);
			return;
		}

		if (firmwareDownloader != null) {
			if (DEBUG)
				FileLogger.error("StreamView", "duplicated request for firmware check!");
			return;
		}

		String modelName = connector.getModelName();
		String firmware = connector.getFirmware();
		if (DEBUG)
			FileLogger.info("StreamView", "try detect firmware before streaming for " + deviceName + " ("
					+ modelName + ":" + firmware + ")...");

		firmwareDownloader = EnViewerUtil.createFirmwareDownloader(modelName, firmware, "ipcam", handler,
				MSG_FIRMWARE_RESULT);
	}

	/**
	 * Scrolls the player's scope at the point (scopeX, scopeY) by the given amounts. It does
	 * nothing while there is no player.
	 */
	private void scrollPlayer(float scopeX, float scopeY, float scrollX, float scrollY) {
		if (m_pMediaPlayer == null)
			return;
		m_pMediaPlayer.scroll(scopeX, scopeY, scrollX, scrollY);
	}

	/**
	 * A reply of "0" means there is no new firmware. Any other reply is parsed; an empty version
	 * shows an information dialog, and any other version shows an upgrade offer that opens
	 * FirmwareUpgradeActivity. In every case firmwareDownloader is cleared at the end, so a later
	 * check can start.
	 */
	private void handleFirmwareInfo(String url, String json) {
		if (json != null && url != null) {
			if (!json.equals("0")) {
				EnViewerUtil.FirmwareInfo firmwareInfo = EnViewerUtil.parseFirmwareInfo(
						!url.equals("http://firmware.vendor.example/epg/lastfwlist.php"), json);
				if (firmwareInfo != null && !relayDialogShown) {
					// Clearing the connector's flag keeps later profile replies from starting
					// another check.
					if (connector != null)
						connector.setFwdetNeed(false); // only show once

					if (firmwareInfo.version.equals("")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getResources().getString(R.string.firmware_detect_title));
						builder.setMessage(getResources().getString(R.string.firmware_detect_describe_1)
								+ firmwareInfo.version + getString(R.string.firmware_detect_describe_2));
						builder.setPositiveButton(getResources().getString(R.string.Ok), null);
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getResources().getString(R.string.firmware_detect_title_new));
						builder.setMessage(
								getResources().getString(R.string.firmware_detect_describe_new_1) +
										firmwareInfo.version +
										getString(R.string.firmware_detect_describe_new_2) +
										"\n\n" +
										getResources().getString(R.string.firmware_detect_note));

						builder.setNegativeButton(
								getResources().getString(R.string.firmware_upgrade_dialog_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						builder.setPositiveButton(
								getResources().getString(R.string.firmware_upgrade_dialog_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ViewerConfig.trackEvent(StreamViewActivity.this, null,
												"Firmware upgrade click", null);

										// The upgrade screen needs the device guid, so without
										// device info the click does nothing.
										if (deviceInfo == null) {
											if (DEBUG)
												FileLogger.error("StreamView", "IP cam device info missing!");
											return;
										}

										Intent intent = new Intent(StreamViewActivity.this,
												FirmwareUpgradeActivity.class);
										Bundle extras = new Bundle();
										dialog.dismiss();
										extras.putString("version", firmwareInfo.version);
										extras.putString("releasedate", firmwareInfo.releaseDate);
										extras.putString("changelog", firmwareInfo.changeLog);
										extras.putString("id", firmwareInfo.fwId);
										extras.putString("guid", deviceInfo.label);
										intent.putExtras(extras);
										startActivity(intent);
									}
								});

						// show can throw once the activity window is gone; the exception is only
						// logged in debug builds.
						try {
							builder.show();
						} catch (Exception e) {
							if (DEBUG)
								FileLogger.logException("StreamView", e);
						}
					}
				}
			} else {
				if (connector != null)
					connector.setFwdetNeed(false); // only show once
				if (DEBUG)
					FileLogger.error("StreamView", "No new firmware for " + deviceName);
			}
		} else if (DEBUG) {
			FileLogger.error("StreamView", "fail to get f/w info for " + deviceName);
		}
		firmwareDownloader = null;
	}

	/**
	 * Switches the placeholder drawable between its link-failure image and its normal image.
	 */
	private void setBackgroundLinkState(boolean linkfail) {
		if (zoomImage != null)
			zoomImage.setBackgroundResource(
					linkfail ? R.drawable.landscape_linkfail : R.drawable.landscape_11);
	}

	/**
	 * Receives the profile reply, or null when there is no fisheye model or the request failed. A
	 * null keeps any earlier profile. It then updates the relay state, may start a firmware check,
	 * and builds the streams.
	 */
	private void onFisheyeProfile(HttpConnector.FisheyeProfile fp) {
		if (fp != null) {
			if (DEBUG)
				FileLogger.debug("StreamView",
						"get fisheye params: " + fp.rx + "/" + fp.ry + " at (" + fp.cx + "," + fp.cy + ")");
			fisheyeProfile = fp;
		}

		// relay is set while the tunnel for this device reports relayed.
		relay = HttpConnectorBase.isTunnelRelayed(deviceInfo.detail, 9090);
		// Checking relayTimer == null keeps a second reply from starting a second countdown.
		if (relay && relayTimer == null) {
			if (DEBUG)
				FileLogger.debug("StreamView", "Show loading");
			if (connector.hasRelaySupport())
				relayLeftSeconds = 1800;
			startRelayTimer();
		}

		// detect firmware
		if (ViewerConfig.showTips && connector.isFwdetNeeded()) {
			detectFirmware();
			if (firmwareDownloader == null) {
				FileLogger.info("StreamView", "something wrong with version check, go live anyway...");
			}
		}

		startStreamsFromInfo();
	}

	/**
	 * Runs on the UI thread. Buttons are dimmed to 40% with fill-after alpha animations and made
	 * unclickable instead of being disabled. The talk button follows hasSpkr and the volume button
	 * follows hasMic. Any exception from the connector, including a null connector, leaves the
	 * buttons as they are.
	 */
	private void setControlsEnabled(final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation maskAnimation = new AlphaAnimation(0.4f, 0.4f);
				maskAnimation.setFillAfter(true);
				AlphaAnimation normalAnimation = new AlphaAnimation(1.0f, 1.0f);
				normalAnimation.setFillAfter(true);
				if (destroyed) {
					return;
				}
				if (enable) { // unlock ui
					boolean hasSpkr, hasMic;
					try {
						hasSpkr = connector.hasSpkr();
						hasMic = connector.hasMic();
					} catch (Exception e) {
						FileLogger.logException("StreamView", e);
						return;
					}

					if (hasSpkr) {
						talkButton.startAnimation(normalAnimation);
						talkButton.setClickable(true);
					} else {
						talkButton.startAnimation(maskAnimation);
						talkButton.setClickable(false);
					}

					if (hasMic) {
						volumeButton.startAnimation(normalAnimation);
						volumeButton.setClickable(true);
					} else {
						volumeButton.startAnimation(maskAnimation);
						volumeButton.setClickable(false);
					}

					recordButton.startAnimation(normalAnimation);
					recordButton.setClickable(true);

					cameraButton.startAnimation(normalAnimation);
					cameraButton.setClickable(true);

					qualityButton.startAnimation(normalAnimation);
					qualityButton.setClickable(true);
				} else { // lock ui
					talkButton.startAnimation(maskAnimation);
					volumeButton.startAnimation(maskAnimation);
					recordButton.startAnimation(maskAnimation);
					cameraButton.startAnimation(maskAnimation);
					qualityButton.startAnimation(maskAnimation);

					talkButton.setClickable(false);
					volumeButton.setClickable(false);
					recordButton.setClickable(false);
					cameraButton.setClickable(false);
					qualityButton.setClickable(false);
				}
			}
		});
	}

	/**
	 * Returns fixed English text; the context is not used.
	 */
	public static String getFirmwareExpiredMessage(Context context) {
		return "Firmware of the IP camera is expired!";
	}

	/**
	 * Marks the slot as the one playing and shows its label. A negative index is ignored, and the
	 * upper bound is not checked here.
	 */
	private void selectStreamIndex(int index) {
		if (index < 0)
			return;

		m_nPlayStreamIndex = index;
		setQualityText(String.valueOf(m_pStreamInfo[index].label));
		if (qualityButton == null) {
			return;
		}
		qualityButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The record timer compares this value with 600 and treats it as seconds.
	 */
	private long getRecordedTime() {
		if (m_pMediaPlayer != null)
			return m_pMediaPlayer.getRecordedTime();
		return 0L;
	}

	/**
	 * Also looks up loadingProgress and swipeUi again. In landscape the dots go above ScreenFrame;
	 * in portrait they go below it with a 25 px top margin. Any other orientation leaves the
	 * layout unchanged.
	 */
	private void layoutRecordIcon(int orientation) {
		ImageView iv = (ImageView) findViewById(R.id.ImageViewRecord);
		loadingProgress = (ProgressBar) findViewById(R.id.progressBarLoading);
		swipeUi = (LinearLayout) findViewById(R.id.swipeui);
		if (iv == null)
			return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
		RelativeLayout.LayoutParams lparams;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.recordImage_land_marginTop2), 0, 0);
			iv.setLayoutParams(params);
			iv.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.recordImage_land_size));
			iv.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.recordImage_land_size));

			lparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparams.addRule(RelativeLayout.ABOVE, R.id.ScreenFrame);
			lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lparams.setMargins(0, 0, 0, 0);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.setMargins(0, 0, 0, 0);
			iv.setLayoutParams(params);
			iv.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.recordImage_port_size));
			iv.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.recordImage_port_size));

			lparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparams.addRule(RelativeLayout.BELOW, R.id.ScreenFrame);
			lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lparams.setMargins(0, 25, 0, 0);
		} else {
			return;
		}
		swipeUi.setLayoutParams(lparams);
	}

	private String stripRtspScheme(String path) {
		int schemePos = path.indexOf("rtsp://");
		int slashPos;
		if (schemePos < 0)
			slashPos = path.indexOf("/");
		else
			slashPos = path.indexOf("/", schemePos + 7);

		if (slashPos >= 0) {
			path = path.substring(slashPos + 1);
		}

		return path;
	}

	private void setSwipeMargin(int orientation) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeHolder.getLayoutParams();
		// The bottom margin of the dot holder comes from the landscape or portrait dimension.
		params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(
				orientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.swipe_ui_margin_bottom_land
						: R.dimen.swipe_ui_margin_bottom));
		// In landscape the video block takes the screen's height from its top, the close button
		// over it; in portrait it stands below the button at its layout height.
		params.addRule(RelativeLayout.BELOW,
				orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : R.id.buttonStreamViewClose);
		swipeHolder.setLayoutParams(params);
		// In landscape the video block fills the display height; in portrait it uses
		// block_single_height.
		blockSingle.getLayoutParams().height = orientation == Configuration.ORIENTATION_LANDSCAPE
				? getResources().getDisplayMetrics().heightPixels
				: getResources().getDimensionPixelSize(R.dimen.block_single_height);
	}

	/**
	 * Returns 1 without a player, so callers treat that case as unzoomed.
	 */
	private float getPlayerScale(float tx, float ty) {
		if (m_pMediaPlayer == null)
			return 1.0F;
		return m_pMediaPlayer.getScaleX(tx, ty);
	}

	/**
	 * Sets the scope with setupScope, which resetScale and the ePTZ setup use for absolute zoom
	 * and offset.
	 */
	private void setupPlayerScope(float zoom, float tx, float ty) {
		if (m_pMediaPlayer == null)
			return;
		m_pMediaPlayer.setupScope(tx, ty, zoom, zoom);
	}

	/**
	 * Returns -1 without a player, as getPlayerScrollY does.
	 */
	private float getPlayerScrollX(float tx, float ty) {
		if (m_pMediaPlayer == null)
			return -1.0F;
		return m_pMediaPlayer.getScrollX(tx, ty);
	}

	/**
	 * Showing the placeholder also hides the cached-frame image, so this path never leaves both of
	 * them visible.
	 */
	private void showBackground(boolean visible) {
		if (zoomImage == null)
			return;

		if (DEBUG)
			FileLogger.debug("StreamView", "show background " + (visible ? "on" : "off"));
		if (visible) {
			zoomImage.setVisibility(View.VISIBLE);
			if (cachedFrameImage.getVisibility() != View.VISIBLE)
				return;
			if (DEBUG)
				FileLogger.debug("StreamView", "hide cached frame now...");
			cachedFrameImage.setVisibility(View.GONE);
		} else {
			zoomImage.setVisibility(View.GONE);
		}
	}

	private float getPlayerScrollY(float tx, float ty) {
		if (m_pMediaPlayer == null)
			return -1.0F;
		return m_pMediaPlayer.getScrollY(tx, ty);
	}

	/**
	 * A null bitmap keeps the drawable already set. The last frame replaces the placeholder while
	 * the stream restarts or the screen rotates.
	 */
	private void showCachedFrame(Bitmap bmp) {
		if (bmp != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
			cachedFrameImage.setBackground(drawable);
			if (DEBUG)
				FileLogger.debug("StreamView", "show cached frame " + cachedFrameNumber + ": "
						+ cachedFrameImage.getWidth() + "x" + cachedFrameImage.getHeight());
		} else if (DEBUG) {
			FileLogger.debug("StreamView", "show old cached frame: " + cachedFrameImage.getWidth() + "x"
					+ cachedFrameImage.getHeight());
		}
		zoomImage.setVisibility(View.GONE);
		cachedFrameImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Only index 0 exists; any other index logs and returns null, which is why onResume's loop
	 * over four finds one player. With create set, the shared player bound to zoomTexture is
	 * fetched, its frame cache is turned on and surfaceReady is read from it. Without create, the
	 * field is returned as it is.
	 */
	private SenaoMediaPlayer getPlayer(int index, boolean create) {
		SenaoMediaPlayer mp;
		if (index != 0) {
			if (DEBUG)
				FileLogger.error("StreamView", "media player index " + index + " out of bound!");
			mp = null;
		} else {
			if (create) {
				SenaoMediaPlayer created = SenaoMediaPlayer.getInstance(this, zoomTexture, 4, create);
				m_pMediaPlayer = created;
				if (created != null) {
					created.enableFrameCache(true);
					surfaceReady = m_pMediaPlayer.isSurfaceAvailable();
				}
			}
			mp = m_pMediaPlayer;
			if (DEBUG)
				FileLogger.debug("StreamView", "media player index [" + index + "] got.");
		}
		return mp;
	}

	/**
	 * INVISIBLE keeps the panel's layout space, and isControlPanelVisible tests against exactly
	 * that value.
	 */
	private void setControlPanelVisible(boolean visible) {
		if (controlPanel == null)
			return;
		if (DEBUG)
			FileLogger.debug("StreamView", (visible ? "show" : "hide") + " control panel...");
		controlPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Runs on a worker thread, and the result comes back in onPlayerSnapshotFinished. From API 29
	 * the player gets the app name and a file name. Earlier versions build a .jpg path in the app
	 * folder on external storage and create that folder when it is missing.
	 */
	private void takeSnapshot(int screen) {
		getPlayer(screen, false);
		if (m_pMediaPlayer == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 29) {
			String name = createTimestampName();
			if (DEBUG)
				FileLogger.debug("StreamView", "snapshot path: " + name);
			m_pMediaPlayer.snapshot(ViewerConfig.getAppName(), name);
		} else {
			String dir = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
			File destDir = new File(dir);
			if (!destDir.exists()) {
				destDir.mkdir();
			}
			String path = dir + "/" + createTimestampName() + ".jpg";
			if (DEBUG)
				FileLogger.debug("StreamView", "snapshot path: " + path);
			m_pMediaPlayer.snapshot(path);
		}
	}

	/**
	 * Does nothing after destruction or while an earlier info dialog is still showing.
	 */
	private void showInfoDialog(String message) {
		if (destroyed)
			return;
		if (infoDialog != null && infoDialog.isShowing())
			return;
		TextView tv = new TextView(this);
		tv.setText(message);
		tv.setPadding(10, 10, 10, 10);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18.0F);
		infoDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setView(tv)
				.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.show();
	}

	/**
	 * Names files by the current time in local time, using the yyyy-MM-dd_HH_mm_ss pattern with
	 * the default locale. Two names taken within the same second are equal.
	 */
	private String createTimestampName() {
		return formatTimestamp(System.currentTimeMillis());
	}

	/**
	 * Posts the change so that worker threads can call it.
	 */
	private void setLoadingState(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLoadingView(visible);
			}
		});
	}

	private String formatTimestamp(long time) {
		Date date = new Date(time);
		return new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(date);
	}

	/**
	 * Showing the loading view cancels any pending hide task. Hiding it also hides the
	 * cached-frame image. After the first successful load, the talk and volume buttons are made
	 * clickable again from the camera's capabilities, unless the talk cooldown is running.
	 */
	private void updateLoadingView(boolean visible) {
		if (destroyed)
			return;

		loadingProgress = (ProgressBar) findViewById(R.id.progressBarLoading);
		if (loadingProgress == null)
			return;
		if (visible) {
			loadingProgress.setVisibility(View.VISIBLE);
			if (loadingHideTask != null) {
				blockSingle.removeCallbacks(loadingHideTask);
				loadingHideTask = null;
			}
		} else {
			loadingProgress.setVisibility(View.GONE);
			if (cachedFrameImage != null && cachedFrameImage.getVisibility() == View.VISIBLE) {
				if (DEBUG)
					FileLogger.debug("StreamView", "hide cached frame now...");
				cachedFrameImage.setVisibility(View.GONE);
			}
		}
		if (loaded) {
			if (connector != null) {
				if (talkCooldown)
					talkButton.setClickable(false);
				else
					talkButton.setClickable(connector.hasSpkr());
				volumeButton.setClickable(connector.hasMic());
			}
		}
	}

	/**
	 * mapping.flags holds the slot the mapping was requested for (0 to 2). An unknown port type is
	 * an error. An upload port carries the audio info, and the mapped address becomes its URL. An
	 * RTSP port rewrites every slot onto the mapped host and plays the requested slot.
	 */
	private void handleTunnelCallback(HttpConnectorBase.PortMapping mapping) {
		if (mapping == null) {
			if (DEBUG)
				FileLogger.error("StreamView", "get tunnel callback null info!");
			return;
		}

		int index = mapping.flags;
		if (index < 3 && index >= 0) {
			if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_UNKNOWN) {
				if (DEBUG)
					FileLogger.error("StreamView", "get tunnel callback unknown port type!");
				setInfoText(EnViewerUtil.getErrorMessage(this, 3, connector));
				setQualityText("");
				showBackground(true);
				setLoadingState(false);
				return;
			}
			if (HostUrls.getPortType(mapping.kind) != HostUrls.PortType.PORT_RTSP) {
				if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_UPLOAD) {
					HttpConnector.AudioInfo ai = (HttpConnector.AudioInfo) mapping.payload;
					ai.url = mapping.message;
					// The mapping is used only while the microphone is still on; otherwise it is
					// out of date and is dropped.
					if (micOn) {
						if (!m_pAudioSender.startAudioStream(connector, ai)) {
							if (DEBUG)
								FileLogger.error("StreamView", "ERROR audio sender start failed!");
							setMicOn(false);
							showAudioUnreachableDialog(); // audio failure, turn off audio only
						}
						return;
					}
					if (DEBUG)
						FileLogger.error("StreamView", "ERROR audio sender start out of date!");
				} else {
					FileLogger.error("StreamView", "ERROR unsupported media tunneling for "
							+ HostUrls.getPortTypeString(mapping.kind));
				}
				return;
			}

			String host = mapping.message;
			if (host.contains("://")) {
				host = host.split("://")[1];
			}
			if (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}

			String message;
			if (host != null && !host.isEmpty()) {
				// Requires the connector's video infos. The rtspUser and rtspPass arrays were
				// sized to match m_pStreamInfo in startStreamsFromInfo.
				if (connector.getVideoInfos() != null) { // write complete rtsp host
					for (int i = 0; i < m_pStreamInfo.length; i++) {
						if (rtspUser[i] != null && !rtspUser[i].isEmpty()) {
							m_pStreamInfo[i].url = "rtsp://" + rtspUser[i] + ":" + rtspPass[i] + "@" + host + "/"
									+ stripRtspScheme(m_pStreamInfo[i].url.toString());
						} else {
							m_pStreamInfo[i].url = "rtsp://" + host + "/"
									+ stripRtspScheme(m_pStreamInfo[i].url.toString());
						}

						if (DEBUG)
							FileLogger.debug("StreamView", "get port info [" + i + "] screen=0 RTSP URL="
									+ hideCredentials(m_pStreamInfo[i].url));
					}

					playStream(mapping.flags, false); // start stream and show
					return;
				}
				FileLogger.error("StreamView", "video infos are missing.");
				stopPlayer();
				showBackground(true);
				message = EnViewerUtil.getErrorMessage(this, 12, connector);
			} else {
				FileLogger.error("StreamView", "RTSP tunneling failed.");
				stopPlayer();
				showBackground(true);
				message = EnViewerUtil.getConnectErrorMessage(this, connector);
			}
			setQualityText("");
			setInfoText(message);
		} else {
			if (DEBUG)
				FileLogger.error("StreamView", "get tunnel callback index out pf bound?!");
			setInfoText(EnViewerUtil.getErrorMessage(this, 12, connector));
			setQualityText("");
			showBackground(true);
		}
		setLoadingState(false);
	}

	/**
	 * Login saves the entered credentials and restarts the video through updateLoginAndRestart;
	 * Leave disables the close button and exits. An exception from show is ignored.
	 */
	private void showLoginDialog(String username, String password) {
		String nameString = (username == null ? "" : username);
		String pwString = (password == null ? "" : password);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View loginView = LayoutInflater.from(this).inflate(R.layout.login_view, null);

		final TextView usernameBox = (TextView) loginView.findViewById(R.id.EditTextUser);
		usernameBox.setText(nameString);
		final TextView passwordBox = (TextView) loginView.findViewById(R.id.EditTextPW);
		passwordBox.setText(pwString);
		builder.setView(loginView);

		String deviceNameString = deviceName;
		String msgStr = getResources().getString(R.string.require_login);
		String saveStr = getResources().getString(R.string.login);
		String ignoreStr = getResources().getString(R.string.leave);

		builder.setTitle(deviceNameString);
		builder.setMessage(Html.fromHtml(msgStr));
		builder.setPositiveButton(saveStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = usernameBox.getText().toString();
				String pw = passwordBox.getText().toString();
				updateLoginAndRestart(name, pw);
			}
		});

		builder.setNegativeButton(ignoreStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				closeButton.setEnabled(false);
				exitWithResult();
			}
		});

		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing once the activity is finishing, so repeated clicks do not run it twice. It
	 * returns the guid with result 2 when the profile changed and 0 otherwise, stops any relay
	 * without a message, resets the player on this thread and finishes.
	 */
	private void exitWithResult() {
		if (!isFinishing()) {
			Intent intent = new Intent();
			intent.putExtra("DeviceGUID", deviceGuid);

			if (modifiedProfile)
				setResult(2, intent);
			else
				setResult(0, intent);
			if (relay) {
				FileLogger.error("StreamView", "stop relay for " + deviceInfo.detail);
				stopRelay(false);
			}
			resetMedia();
			finish();
		}
	}

	private void showMessageOnUi(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInfoDialog(text);
			}
		});
	}

	/**
	 * Runs on the UI thread with the player's event codes, which the debug logs name. Network loss
	 * and a fourth qualifying timeout break out of the switch to handleConnectionFailed(null),
	 * which shows error -900.
	 */
	private void handlePlayerEvent(int event, String detail) {
		switch (event) {
		case 5:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_PLAY_FAIL: " + (detail != null ? detail : "(unknown)"));
			playing = false;
			handleConnectionFailed(detail);
			return;
		case 7:
			playing = true;
			setInfoText("");
			loaded = true;
			retryCount = 0;
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_PLAY_START");
			updateStreamInfoText();
			if (DevicePageActivity.liveViewTestEnabled) {
				// In live-view test mode a successful start leaves after 2 s.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (DEBUG)
							FileLogger.debug("StreamView", "test live-view OK, go back now...");
						exitWithResult();
					}
				}, 2000L);
			}
			return;
		case 8:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_VIDEO_CHANGE");
			onVideoChanged(0);
			return;
		case 9: // network lost
			playing = false;
			break;
		case 10: { // connection timeout
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_CONNECT_TIMEOUT (" + detail + ")");
			// detail must be a number. A value that cannot be parsed keeps 1, which is below 3, so
			// no retry happens. With codes of 3 or more, the first three timeouts retry and the
			// fourth fails.
			int code = 1;
			try {
				code = Integer.parseInt(detail);
			} catch (Exception e) {
			}
			if (code >= 3) {
				playing = false;
				retryCount++;
				if (DEBUG)
					FileLogger.debug("StreamView", "retry " + retryCount + " times");
				if (retryCount > 3) {
					break;
				}
				showBackground(true);
				setBackgroundLinkState(true);
				setLoadingState(true);
				// The retry resets the player and fetches the stream settings again.
				requestStreamSettings();
			}
			return;
		}
		case 11:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_RECORD_STOP_STORAGE_FULL");
			stopRecording();
			showStorageFullMessage();
			return;
		case 13:
			playing = true;
			setInfoText("");
			setBackgroundLinkState(false);
			showBackground(false);
			loaded = true;
			retryCount = 0;
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_PLAY_CONTINUE");
			frameInfoText.setVisibility(View.VISIBLE);
			frameInfoTitle.setVisibility(View.VISIBLE);
			setLoadingState(false);
			updateStreamInfoText();
			return;
		case 16:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_SURFACE_GONE");
			rendererReady = false;
			surfaceReady = false;
			// Clearing resizeDone lets the next resize run again for the new surface.
			resizeDone = false;
			return;
		case 17:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_SURFACE_READY");
			surfaceReady = true;
			surfaceMissingCount = 0;
			onVideoChanged(0);
			if (m_pMediaPlayer != null && m_pMediaPlayer.isStreaming()) {
				showBackground(false);
			}
			return;
		case 18:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_SURFACE_MISSING");
			showBackground(false);
			// A modulo of 3 reloads the views on the 1st, 4th, 7th and later missing events.
			if (surfaceMissingCount % 3 == 0) {
				reloadDisplayViews();
			}
			surfaceMissingCount++;
			return;
		case 19:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_RENDERER_LOST");
			reloadDisplayViews();
			return;
		case 20:
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_RENDERER_READY");
			rendererReady = true;
			return;
		case 21: // frame statistics
			// Statistics are shown only in debug builds. detail must split on ':' into at least
			// four fields, and fields 2 and 3 are shown.
			if (DEBUG) {
				FileLogger.debug("StreamView", "MSG_FRAME_STAT: " + (detail != null ? detail : "(unknown)"));
				if (!playing) {
					return; // ignored frames after onPause
				}
				String[] frameStatistics = detail.split(":");
				frameInfoText.setText(frameStatistics[2] + "\n" + frameStatistics[3]);
				if (frameInfoText.getVisibility() != View.VISIBLE) {
					frameInfoText.setVisibility(View.VISIBLE);
					frameInfoTitle.setVisibility(View.VISIBLE);
					return;
				}
			}
			return;
		case 22: // first key frame
			if (!playing) {
				return; // ignored frames after onPause
			}
			if (DEBUG)
				FileLogger.debug("StreamView", "MSG_FRAME_KEY1ST");
			// The loading screen hides 440 ms after the first key frame, and only if playback is
			// still running then.
			scheduleHideLoading(440L);
			return;
		default:
			return;
		}
		handleConnectionFailed(null);
	}

	/**
	 * Lists the FisheyeHelper models. The default selection is the player's current mode, or the
	 * last entry when that is unknown. Picking an entry with a known GL type switches the
	 * renderer, updates the fisheye and ePTZ flags, and clears baseYaw so the view is set up
	 * again.
	 */
	private void showModelChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ChooseModel));
		int count = ViewerConfig.FisheyeHelper.getLensCount(false);
		String[] modelItems = new String[count];
		if (m_nPlayerModelIndex < 0)
			m_nPlayerModelIndex = ViewerConfig.FisheyeHelper.getFisheyeMode(false, m_pMediaPlayer);
		if (m_nPlayerModelIndex < 0)
			m_nPlayerModelIndex = count - 1;
		for (int i = 0; i < count; i++) {
			modelItems[i] = ViewerConfig.FisheyeHelper.getFisheyeLabel(false, this, i);
		}

		builder.setAdapter(new EnViewerUtil.OptionAdapter(getApplicationContext(), R.layout.listitem_alertdialog,
				modelItems, m_nPlayerModelIndex), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SenaoMediaPlayer.GLType glType = ViewerConfig.FisheyeHelper.toGlType(false, which);
						if (glType != SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN) {
							boolean fourLenses = ViewerConfig.FisheyeHelper.isFourLenses(false, which);
							m_nPlayerModelIndex = which;
							m_pMediaPlayer.switchGLType(glType, fourLenses);
							fisheyeModel = ViewerConfig.FisheyeHelper.isFisheyeLens(false, m_nPlayerModelIndex);
							ePTZEnabled = ViewerConfig.autoPlay && fisheyeModel;
							baseYaw = Float.NaN; // force to reset user-view
						}
					}
				});

		builder.create().show();
	}

	/**
	 * Runs on the UI thread for connector replies. A null object or one of the wrong type is
	 * passed on as null, and each handler treats null as a failed request.
	 */
	private void handleUpdate(int what, Object obj) {
		if (DEBUG)
			FileLogger.debug("StreamView", "get update message: " + what);
		switch (what) {
		case MSG_UPDATE_AUDIO_INFO:
			if (obj != null && obj instanceof HttpConnector.AudioInfo) {
				startAudioSender((HttpConnector.AudioInfo) obj);
				break;
			}
			startAudioSender(null);
			break;

		case MSG_UPDATE_VIDEO_INFO:
			if (obj != null && obj instanceof HttpConnector.VideoInfo[]) {
				onVideoInfoList((HttpConnector.VideoInfo[]) obj);
				break;
			}
			onVideoInfoList(null);
			break;

		case MSG_MAPPING_PORT:
			if (obj != null && obj instanceof HttpConnectorBase.Pair) {
				// A mapping reply is a Pair whose second element is the PortMapping.
				handleTunnelCallback((HttpConnectorBase.PortMapping) ((HttpConnectorBase.Pair) obj).second);
				break;
			}
			handleTunnelCallback(null);
			break;

		case MSG_FISHEYE_PROFILE:
			if (obj != null && obj instanceof HttpConnector.FisheyeProfile) {
				onFisheyeProfile((HttpConnector.FisheyeProfile) obj);
				break;
			}
			onFisheyeProfile(null);
			break;

		case MSG_FIRMWARE_RESULT:
			if (obj != null && obj instanceof HttpConnectorBase.Pair) {
				HttpConnectorBase.Pair p = (HttpConnectorBase.Pair) obj;
				handleFirmwareInfo((String) p.first, (String) p.second);
				break;
			}
			handleFirmwareInfo(null, null);
			break;

		default:
			FileLogger.error("StreamView", "unknown update message: " + what + "!");
			break;
		}
	}

	/**
	 * System UI flags are only set from KitKat; earlier versions do nothing here.
	 */
	private void showSystemUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * Replaces any pending hide task. The task hides the loading view and the placeholder only if
	 * the stream is still playing when it runs.
	 */
	private void scheduleHideLoading(long delay) {
		if (loadingHideTask != null) {
			blockSingle.removeCallbacks(loadingHideTask);
		}

		loadingHideTask = new Runnable() {
			@Override
			public void run() {
				loadingHideTask = null;
				if (playing) {
					updateLoadingView(false);
					showBackground(false);
				}
			}
		};
		blockSingle.postDelayed(loadingHideTask, delay); // hide loading screen
	}

	private void showRecordLimitMessage() {
		showMessageOnUi("Recording Time limit is 10 mins");
	}

	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
		// Sticky immersive full screen: the bars hide again after the user swipes them in.
		final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * Only choices 0 to 2 start a stream. Any choice also stops talk, starting the cooldown, and
	 * mutes listening when it was on.
	 */
	private void showQualityChooser() {
		if (streamCount < 0)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ChooseStreamQuality));
		String[] qualityItems = new String[streamCount];
		for (int i = 0; i < streamCount; i++) {
			qualityItems[i] = String.valueOf(m_pStreamInfo[i].label);
			if (DEBUG) {
				FileLogger.debug("StreamView",
						i + " " + m_nPlayStreamIndex + " Quality=" + qualityItems[i] +
								(m_nPlayStreamIndex == i ? " selected" : ""));
			}
		}

		builder.setAdapter(new EnViewerUtil.OptionAdapter(getApplicationContext(), R.layout.listitem_alertdialog,
				qualityItems, m_nPlayStreamIndex), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0 || which == 1 || which == 2) {
							ViewerConfig.trackEvent(StreamViewActivity.this, null,
									"Live view resolution change click", null);
							if (DEBUG)
								FileLogger.debug("StreamView", "quality [" + which + "] clicked.");

							streamInfoText.setText(m_pStreamInfo[which].codec + "(" + m_pStreamInfo[which].resolution
									+ ")" + (connector == null ? "" : "@" + connector.getLinkTypeString()));
							streamInfoText.invalidate();

							// Pending connector replies are dropped before the switch, so a late
							// reply cannot override the chosen stream.
							HttpConnector.stopRequests(handler);
							clearPendingMessages();
							retryCount = 0;
							playStream(which, true);
							selectStreamIndex(which);
						}
						if (micOn) {
							stopAudioSender();
							micOn = false;
							updateTalkButtonState();

							talkButton.setClickable(false);
							startEptzTimer();
							talkCooldown = true;
						}

						if (volumeButton.isSelected()) {
							volState = 1;
							m_pMediaPlayer.setEnableAudio(false);
							updateVolumeButton();
						}
					}
				});

		builder.create().show();
	}

	private void hideRecordIconOnUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideRecordIcon();
			}
		});
	}

	private void showStorageFullMessage() {
		showMessageOnUi("Storage is full");
	}

	/**
	 * Does nothing after destruction. It hides the icon with GONE, while setRecordButtonState uses
	 * INVISIBLE.
	 */
	private void hideRecordIcon() {
		if (destroyed)
			return;
		((ImageView) findViewById(R.id.ImageViewRecord)).setVisibility(View.GONE);
	}

	/**
	 * Asks the connector for the two-way audio parameters; the reply goes through
	 * MSG_UPDATE_AUDIO_INFO to startAudioSender. Returns false when there is no connector or the
	 * request was not sent.
	 */
	private boolean startAudioStream() {
		if (connector == null) {
			FileLogger.error("StreamView", "start audio get connector failed!");
			return false;
		}
		return connector.getTwowayAudioInfo(null, handler, MSG_UPDATE_AUDIO_INFO);
	}

	private void initGestureDetectors() {
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		gestureDetector = new GestureDetector(this, new GestureListener());
	}

	/**
	 * Picks the upload URL and starts sending. If the microphone was turned off meanwhile, the
	 * reply is ignored quietly. Every other failure turns the microphone off and shows the
	 * unreachable dialog.
	 */
	private void startAudioSender(HttpConnector.AudioInfo ai) {
		if (m_pAudioSender == null) {
			FileLogger.error("StreamView", "ERROR audio sender null!");
			setMicOn(false);
			showAudioUnreachableDialog(); // audio failure, turn off audio only
			return;
		}

		if (!micOn) {
			FileLogger.info("StreamView", "audio sender out of date, op aborted.");
			return;
		}

		if (connector == null) {
			FileLogger.error("StreamView", "start audio callback has null connector!");
			setMicOn(false);
			showAudioUnreachableDialog();
			return;
		}

		if (ai == null) {
			FileLogger.error("StreamView", "ERROR audio null info!");
			setMicOn(false);
			showAudioUnreachableDialog();
			return;
		}

		String uploadUrl = connector.getHostUrls().getUploadUrl();
		if (uploadUrl != null) {
			// When the connector has an upload URL and it differs from the reply's URL, an empty
			// upload URL means only a tunnel can reach the camera. In that case a port mapping is
			// requested and handleTunnelCallback starts the sender later. A non-empty upload URL
			// replaces the reply's URL.
			if (ai.url == null || !ai.url.equals(uploadUrl)) {
				if (uploadUrl.length() == 0) {
					FileLogger.debug("StreamView", "start tunneling for " + ai.url);
					if (ai.url == null || !connector.mapPort(ai, 0, ai.port, handler, MSG_MAPPING_PORT)) {
						FileLogger.error("StreamView", "start tunneling for " + ai.url + " failed!");
						setMicOn(false);
						showAudioUnreachableDialog();
					}
					return; // wait the mapping result when tunneling
				}
				ai.url = uploadUrl;
			}
		}

		// For any link type other than UID, the URL is always the connector's upload URL followed
		// by "audio.html".
		if (connector.getLinkType() != HttpConnectorBase.LinkType.UID)
			ai.url = connector.getHostUrls().getUploadUrl() + "audio.html";

		if (ai.url == null || !m_pAudioSender.startAudioStream(connector, ai)) {
			FileLogger.error("StreamView", "ERROR audio sender start failed!");
			setMicOn(false);
			showAudioUnreachableDialog();
		}
	}

	/**
	 * Finds the views and wires the buttons. Every control button starts unclickable until
	 * setControlsEnabled(true) runs after playback starts. This must run before anything uses the
	 * button fields.
	 */
	private void initViews() {
		setLoadingState(false);
		streamInfoText = (TextView) findViewById(R.id.cam_stream_info_textview);
		setQualityText("");
		deviceNameText = (TextView) findViewById(R.id.TextViewDeviceName_1);
		if (deviceNameText != null) {
			deviceNameText.setText("");
		}
		ImageView imageViewSnap = (ImageView) findViewById(R.id.imageViewSnap);
		if (imageViewSnap != null)
			imageViewSnap.setVisibility(View.GONE);
		loadingStatusText = (TextView) findViewById(R.id.textViewLoadingStatus);
		titleText = (TextView) findViewById(R.id.textViewTitle);

		qualityButton = (Button) findViewById(R.id.buttonQuality);
		if (qualityButton != null) {
			// The fisheye model check turns the quality button into a model chooser.
			if (ViewerConfig.isEws1255Model(connector)) {
				qualityButton.setText(R.string.model);
			}
			qualityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ViewerConfig.isEws1255Model(connector)) {
						showModelChooser();
					} else {
						showQualityChooser();
					}
				}
			});
			qualityButton.setClickable(false); // default: disable button
		}

		talkButton = (Button) findViewById(R.id.buttonMic);
		if (talkButton != null) {
			talkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runtime permission applies only from API 23. A rationale dialog comes first
					// when the user has denied the permission before. The button is remembered so
					// that it is clicked again after a grant. Earlier versions count as granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!audioPermission) {
							if (ContextCompat.checkSelfPermission(StreamViewActivity.this,
									Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
								if (ActivityCompat.shouldShowRequestPermissionRationale(
										StreamViewActivity.this, Manifest.permission.RECORD_AUDIO)) {
									// the user has denied the permission before
									new AlertDialog.Builder(StreamViewActivity.this)
											.setTitle(getString(R.string.app_name))
											.setMessage(getString(R.string.permission_rationale_record_audio))
											.setPositiveButton(getString(R.string.Ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															ActivityCompat.requestPermissions(
																	StreamViewActivity.this,
																	new String[] {
																			Manifest.permission.RECORD_AUDIO },
																	AUDIO_PERMISSION_REQCODE);
															pendingPermissionButton = talkButton;
														}
													})
											.show();
								} else {
									ActivityCompat.requestPermissions(StreamViewActivity.this,
											new String[] { Manifest.permission.RECORD_AUDIO },
											AUDIO_PERMISSION_REQCODE);
									pendingPermissionButton = talkButton;
								}
							} else {
								audioPermission = true;
							}
						}
					} else if (!audioPermission) {
						audioPermission = true;
					}

					if (!audioPermission)
						return;

					ViewerConfig.trackEvent(StreamViewActivity.this, null, "Live view talk click", null);
					// If the request cannot be sent, the toggle is undone. Either way the talk
					// button is locked for the cooldown, and startEptzTimer unlocks it.
					micOn = !micOn;
					if (micOn) {
						if (!startAudioStream()) {
							if (DEBUG)
								FileLogger.error("StreamView", "start audio failed!");
							micOn = false;
						}
					} else {
						stopAudioSender();
					}
					updateTalkButtonState();

					talkButton.setClickable(false);
					startEptzTimer();
					talkCooldown = true;
				}
			});
			talkButton.setClickable(false);
		}
		updateTalkButtonState();

		volumeButton = (Button) findViewById(R.id.ButtonVol_1);
		if (volumeButton != null) {
			volumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewerConfig.trackEvent(StreamViewActivity.this, null, "Live view listen click", null);
					if (m_pMediaPlayer == null)
						return;

					// A selected button means listening is on, so a click mutes; otherwise it
					// enables audio.
					if (volumeButton.isSelected()) {
						volState = 1; // set to mute
						m_pMediaPlayer.setEnableAudio(false);
					} else {
						volState = 2; // set audio
						m_pMediaPlayer.setEnableAudio(true);
					}
					updateVolumeButton();
				}
			});
			volumeButton.setClickable(false);
		}

		cameraButton = (Button) findViewById(R.id.buttonCamera);
		if (cameraButton != null) {
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!storagePermission) {
							if (ContextCompat.checkSelfPermission(StreamViewActivity.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								if (ActivityCompat.shouldShowRequestPermissionRationale(
										StreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									// the user has denied the permission before
									new AlertDialog.Builder(StreamViewActivity.this)
											.setTitle(getString(R.string.app_name))
											.setMessage(getString(R.string.permission_rationale_snapshot))
											.setPositiveButton(getString(R.string.Ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															ActivityCompat.requestPermissions(
																	StreamViewActivity.this,
																	new String[] {
																			Manifest.permission.WRITE_EXTERNAL_STORAGE },
																	STORAGE_PERMISSION_REQCODE);
															pendingPermissionButton = cameraButton;
														}
													})
											.show();
								} else {
									ActivityCompat.requestPermissions(StreamViewActivity.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											STORAGE_PERMISSION_REQCODE);
									pendingPermissionButton = cameraButton;
								}
							} else {
								storagePermission = true;
							}
						}
					} else if (!storagePermission) {
						storagePermission = true;
					}

					if (!storagePermission)
						return;
					ViewerConfig.trackEvent(StreamViewActivity.this, null, "Live view snapshot click", null);
					playShutterSound();
					// The flash overlay shows for 300 ms while the snapshot is taken on a worker
					// thread.
					final ImageView flash = (ImageView) findViewById(R.id.snap_flash);
					flash.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							takeSnapshot(0);
						}
					}.start();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							flash.setVisibility(View.GONE);
						}
					}, 300L);
				}
			});
			cameraButton.setClickable(false);
		}

		recordButton = (Button) findViewById(R.id.buttonRecord);
		if (recordButton != null) {
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_pMediaPlayer == null)
						return;
					// Starts a recording only when none is running; otherwise the click stops it.
					// From API 29 the player gets a name only; earlier versions get an .avi path
					// in the app folder on external storage.
					if (!recording) {
						int sdk = Build.VERSION.SDK_INT;
						if (sdk >= Build.VERSION_CODES.M) {
							if (!storagePermission) {
								if (ContextCompat.checkSelfPermission(StreamViewActivity.this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									if (ActivityCompat.shouldShowRequestPermissionRationale(
											StreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
										// the user has denied the permission before
										new AlertDialog.Builder(StreamViewActivity.this)
												.setTitle(getString(R.string.app_name))
												.setMessage(getString(R.string.permission_rationale_record))
												.setPositiveButton(getString(R.string.Ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
																ActivityCompat.requestPermissions(
																		StreamViewActivity.this,
																		new String[] {
																				Manifest.permission.WRITE_EXTERNAL_STORAGE },
																		STORAGE_PERMISSION_REQCODE);
																pendingPermissionButton = recordButton;
															}
														})
												.show();
									} else {
										ActivityCompat.requestPermissions(StreamViewActivity.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												STORAGE_PERMISSION_REQCODE);
										pendingPermissionButton = recordButton;
									}
								} else {
									storagePermission = true;
								}
							}
						} else if (!storagePermission) {
							storagePermission = true;
						}
						if (!storagePermission)
							return;

						ViewerConfig.trackEvent(StreamViewActivity.this, null, "Live view record click", null);
						setRecordButtonState(true);
						String path;
						if (sdk >= 29) {
							path = createTimestampName();
							if (DEBUG)
								FileLogger.debug("StreamView", "record file: " + path);
							m_pMediaPlayer.startRecording(ViewerConfig.getAppName(), path);
						} else {
							String dir = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
							File destDir = new File(dir);
							if (!destDir.exists()) {
								destDir.mkdir();
							}
							path = dir + "/" + createTimestampName() + ".avi";
							if (DEBUG)
								FileLogger.debug("StreamView", "record file: " + path);
							m_pMediaPlayer.startRecording(path);
						}

						recordFile = path;
						recording = true;
						// A previous timer is cancelled so that only one ticks.
						if (recordTimer != null)
							recordTimer.cancel();
						recordTimer = new Timer(true);
						// Ticks every second starting at once. At more than 600 recorded seconds,
						// or when the player's storage check returns true, recording stops with a
						// message. Otherwise the icon blinks by alternating updateRecordingState
						// and hideRecordIconOnUi. Once recording has stopped without a click,
						// later ticks only mirror the player's state.
						recordTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								if (!recording) {
									updateRecordingState();
									return; // ignore after stop recording
								}
								long recordedTime = getRecordedTime();
								boolean storageFull = isStorageEmpty();
								if (recordedTime > 600L) { // 10 minutes limit
									stopRecording();
									showRecordLimitMessage();
								} else if (storageFull) {
									stopRecording();
									showStorageFullMessage();
								} else if (blinkOn) {
									updateRecordingState();
								} else {
									hideRecordIconOnUi();
								}
								blinkOn = !blinkOn;
							}
						}, 0L, 1000L);
					} else {
						// Stopping by click also cancels the timer, which a limit stop does not
						// do.
						recording = false;
						if (recordTimer != null) {
							recordTimer.cancel();
							recordTimer = null;
						}

						m_pMediaPlayer.stopRecording();
						setRecordButtonState(recording);
					}
				}
			});
			recordButton.setClickable(false);
		}

		zoomTexture = (SenaoTextureView) findViewById(R.id.imageViewZoom);
		zoomImage = (ImageView) findViewById(R.id.imageViewZoom2);
		cachedFrameImage = (ImageView) findViewById(R.id.imageViewZoom3);
		// Touching the video only sets the flag. The real handling runs in dispatchTouchEvent,
		// which sees every event.
		zoomTexture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touching = true;
				return true;
			}
		});

		frameInfoTitle = (TextView) findViewById(R.id.tvFrameInfoTitle);
		frameInfoText = (TextView) findViewById(R.id.tvFrameInfo);
		blockSingle = (RelativeLayout) findViewById(R.id.relativeLayout_block_single);

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			hideSystemUi();
			if (DEBUG)
				FileLogger.debug("StreamView", "set landscape full screen");
			// Posted so that the panel is hidden after the first layout pass.
			blockSingle.post(new Runnable() {
				@Override
				public void run() {
					setControlPanelVisible(false); // hide control panel at initialization
				}
			});
			layoutRecordIcon(config.orientation);
			setSwipeMargin(Configuration.ORIENTATION_LANDSCAPE);
		}

		closeButton = (Button) findViewById(R.id.buttonStreamViewClose);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeButton.setEnabled(false);
					exitWithResult();
				}
			});
		}
		// A first resize after layout, skipped if a video change has already done one.
		blockSingle.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && !resizeDone) {
					if (DEBUG)
						FileLogger.debug("StreamView", "try modify screen size for first time...");
					modifySurfaceAspectRatio(0, screenWidth, screenHeight);
				}
			}
		});

		updateVolumeButton();
		setRecordButtonState(recording);
	}

	/**
	 * The helper is created once and reused on every resume.
	 */
	private void startSensor() {
		if (sensorHelper == null) {
			sensorHelper = new SensorHelper(getApplicationContext());
		}
		sensorHelper.start();
		sensorHelper.setListener(this);
	}

	private void initSwipeHandler() {
		swipeHandler = new DeviceSwipeListener(this);
	}

	/**
	 * A remaining time of zero or below stops the relay with the closing message. With debugFlag,
	 * the remaining time is shown and a one-time relay dialog appears. onFinish stops the relay
	 * with the message, which also resets the player.
	 */
	private void startRelayTimer() {
		if (destroyed)
			return;
		if (relayLeftSeconds <= 0) {
			stopRelay(true);
			return;
		}

		if (ViewerConfig.debugFlag)
			relayTimeText.setVisibility(View.VISIBLE);

		if (qualityButton == null) {
			qualityButton = (Button) findViewById(R.id.buttonQuality);
		}

		if (ViewerConfig.debugFlag && !relayDialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.app_name))
					.setMessage(getResources().getString(R.string.relay_dialog));
			builder.setPositiveButton(getResources().getString(R.string.Ok), null);
			builder.show();
			relayDialogShown = true;
		}

		relayTimer = new CountDownTimer(relayLeftSeconds * 1000, 1000L) {
			@Override
			public void onFinish() {
				if (destroyed)
					return;
				stopRelay(true);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// For example, 125000 ms left gives 125 seconds, which shows as "02:05".
				relayLeftSeconds = (int) millisUntilFinished / 1000;
				int min = relayLeftSeconds / 60;
				int sec = relayLeftSeconds % 60;

				String secStr = String.valueOf(sec);
				if (sec < 10)
					secStr = "0" + secStr;
				String minStr = String.valueOf(min);
				if (min < 10)
					minStr = "0" + minStr;

				String info = String.format(getResources().getString(R.string.relay_timeout), minStr + ":" + secStr);
				FileLogger.warn("StreamView", info);

				if (ViewerConfig.debugFlag)
					relayTimeText.setText(info);
			}
		}.start();
	}

	private boolean isControlPanelVisible() {
		if (controlPanel == null)
			return false;

		return controlPanel.getVisibility() != View.INVISIBLE;
	}

	/**
	 * Prepares the player and configures fisheye when enabled: a 1920x1080 preview, the camera's
	 * lens parameters, and model 1 (single lens) when the model is unknown. It then sets the URL
	 * with the parsed size (0x0 when unknown), applies 40 s hardware decode timeouts, starts the
	 * player and unpauses it.
	 */
	private void startPlayback(int screen) {
		SenaoMediaPlayer sp = getPlayer(screen, false);
		boolean debug = DEBUG;
		if (debug && !playing) {
			setLoadingText("StartPlayStream");
		}

		if (sp != null) {
			if (debug)
				FileLogger.debug("StreamView", "get media player[" + screen + "] URL=" + hideCredentials(streamUrl)
						+ " " + videoWidth + "x" + videoHeight);

			SenaoMediaPlayer.setDebug(false, false);
			sp.prepare(true);
			if (fisheyeEnabled) {
				sp.enableFisheyeModel(true);
				if (fisheyeProfile != null) {
					sp.setFisheyeParams(false, -1.0F, fisheyeProfile.rx, fisheyeProfile.ry, fisheyeProfile.cx,
							fisheyeProfile.cy);
				}
				sp.setPreviewScreen(1920, 1080);
				SenaoMediaPlayer.GLType type = ViewerConfig.FisheyeHelper.toGlType(false, m_nPlayerModelIndex);
				if (type == SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN) {
					type = SenaoMediaPlayer.GLType.GLTYPE_FISHEYE; // use 1-lens on first play
					m_nPlayerModelIndex = 1;
				}
				sp.switchGLType(type, ViewerConfig.FisheyeHelper.isFourLenses(false, m_nPlayerModelIndex));
			} else {
				sp.enableFisheyeModel(false);
			}
			sp.setDataSource(streamUrl, videoWidth, videoHeight);
			sp.setHwdecTimeouts(40000L, 40000L);
			sp.start();
			sp.pause(false);
			m_nPlayStreamIndex = streamIndex;
		} else {
			FileLogger.error("StreamView", "null player!");
		}
	}

	/**
	 * Also refreshes the loadingProgress field, and reports false when the view does not exist.
	 */
	private boolean isLoading() {
		loadingProgress = (ProgressBar) findViewById(R.id.progressBarLoading);
		if (loadingProgress == null)
			return false;

		return loadingProgress.getVisibility() == View.VISIBLE;
	}

	/**
	 * With force set and a valid index, that slot plays at once from the current URLs. Otherwise
	 * streamIndex is only filled when no stream has been chosen, loading shows, and the cached
	 * list is replayed on the UI thread or new settings are requested.
	 */
	private void startVideo(int videoIndex, boolean force) {
		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "start video now...reset=" + force);
		if (force && videoIndex >= 0) {
			streamIndex = videoIndex;
			playStream(videoIndex, false); // start streaming immediately
			return;
		}

		if (streamIndex < 0)
			streamIndex = videoIndex;
		setLoadingState(true);
		loaded = false;

		if (connector == null) {
			if (debug)
				FileLogger.error("StreamView", "start video no connector!");
			handleStartFailure(false, 3);
			return;
		}

		if (videoInfos != null) { // play directly without duplicate request
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onVideoInfoList(videoInfos);
				}
			});
		} else if (!connector.getVideoStreamSettings(null, handler, MSG_UPDATE_VIDEO_INFO)) {
			if (debug)
				FileLogger.error("StreamView", "start video get stream setting failed!");
			handleStartFailure(false, 3);
		}
	}

	private boolean isStorageEmpty() {
		if (m_pMediaPlayer != null)
			return m_pMediaPlayer.isStorageEmpty();
		return false;
	}

	/**
	 * With a null list and no login, a password error opens the login dialog with the stored
	 * credentials and any other login failure shows error 2. A null list while logged in only
	 * stops the loading view. A valid list is cached; fisheye models wait for their profile, and
	 * other models go on at once without one.
	 */
	private void onVideoInfoList(HttpConnector.VideoInfo[] vl) {
		if (connector == null) {
			if (DEBUG)
				FileLogger.error("StreamView", "start video callback get connector failed!");
			handleStartFailure(true, 3);
			return;
		}

		if (vl == null) {
			boolean debug = DEBUG;
			if (debug)
				FileLogger.error("StreamView", "start video callback get info failed!");
			if (!connector.isLoggedIn(false)) {
				if (debug)
					FileLogger.error("StreamView", "start video callback login failed!");
				showBackground(true);
				if (!connector.isLoginError(false)) {
					handleStartFailure(true, 2);
					return;
				}
				// invalid password
				HttpConnector.LoginProfile profile = connector.getLoginProfile();
				showLoginDialog(profile.username, profile.password);
				setInfoText(getResources().getString(R.string.login_fail_password_not_match));
			}
			setLoadingState(false);
			return;
		}

		String modelName = connector.getModelName();
		if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
			setInfoText(EnViewerUtil.getErrorMessage(this, 7, connector));
			showBackground(true);
			setLoadingState(false);
			return;
		}

		videoInfos = vl; // save it

		if (ViewerConfig.isEws1255Model(connector)) {
			qualityButton.setText(R.string.model);
			if (DEBUG)
				FileLogger.debug("StreamView", "try to get fisheye params for " + connector.getDeviceName() + "...");
			if (connector.getFisheyeProfile(null, handler, MSG_FISHEYE_PROFILE))
				return; // wait for the fisheye profile
		}

		if (DEBUG)
			FileLogger.debug("StreamView", "no fisheye profile, go live now...");
		onFisheyeProfile(null);
	}

	/**
	 * loadPlayer blocks while it fetches the player and may start network requests, so it runs on
	 * its own thread.
	 */
	private void loadPlayerAsync(final int screen) {
		new Thread() {
			@Override
			public void run() {
				loadPlayer(screen);
			}
		}.start();
	}

	/**
	 * Builds the RTSP URL for each slot from the cached stream list and starts the chosen slot, or
	 * first requests a port mapping when only a local address is known.
	 */
	private void startStreamsFromInfo() {
		if (videoInfos == null) {
			if (DEBUG)
				FileLogger.error("StreamView", "start streaming for " + deviceName + " failed!");
			setInfoText(EnViewerUtil.getErrorMessage(this, 12, connector));
			setQualityText("");
			showBackground(true);
			setLoadingState(false);
			return;
		}

		int ppC = m_pStreamInfo.length;
		int startStreamIndex = streamIndex;
		int[] ports = new int[ppC];
		String[] deviceUrl = new String[ppC];
		String[] deviceUrlSuffix = new String[ppC];
		rtspUser = new String[ppC];
		rtspPass = new String[ppC];

		// Every slot is reset to empty strings first, so playStream's empty-URL check skips slots
		// that this list does not fill.
		for (int i = 0; i < ppC; i++) {
			if (m_pStreamInfo[i] == null) {
				m_pStreamInfo[i] = new StreamInfo();
			}
			m_pStreamInfo[i].label = m_pStreamInfo[i].url = m_pStreamInfo[i].codec = m_pStreamInfo[i].resolution = "";
		}

		int portCountPlus = 0;
		for (int i = 0; i < videoInfos.length; i++) {
			HttpConnector.VideoInfo vi = videoInfos[i];
			if (vi != null && vi.url != null) {
				// A fourth usable entry stops the loop after the connector's RTSP URL has been set
				// to the last slot's device URL.
				if (portCountPlus >= ppC) {
					if (DEBUG)
						FileLogger.error("StreamView", "ERROR retrieved info list size > " + ppC + " ?!");
					connector.getHostUrls().setRtspUrl(deviceUrl[ppC - 1].toString());
					break;
				}
				// Example label: codec H264 with resolution 1920x1080 gives "[H264]1920x1080".
				m_pStreamInfo[portCountPlus].label = "[" + vi.codec + "]" + vi.resolution;

				HttpConnectorBase.LinkType linkType = connector.getLinkType();
				String host;
				// On direct links the host comes from the entry's own URL. For the UID_DDNS,
				// UID_IP and IP_DNS links it comes from the connector's RTSP URL, with a non-IP
				// host name redirected first.
				if (linkType != HttpConnectorBase.LinkType.UID_DDNS && linkType != HttpConnectorBase.LinkType.UID_IP
						&& linkType != HttpConnectorBase.LinkType.IP_DNS) {
					host = vi.url;
					if (host.contains("://")) {
						host = vi.url.split("://")[1];
					}
					if (host.endsWith("/")) {
						host = host.substring(0, host.length() - 1);
					}
				} else {
					host = connector.getHostUrls().getRtspUrl();
					if (!EnViewerUtil.isValidIpAddress(host)) {
						String fixedHost = HttpConnector.redirectUrl(host, connector.getHostUrls().restoredRtspUrl);
						if (!fixedHost.equals(host)) {
							connector.getHostUrls().setRtspUrl(fixedHost);
							host = connector.getHostUrls().getRtspUrl();
						}
					}
					if (host.contains("://")) {
						host = host.split("://")[1];
					}
					if (host.endsWith("/")) {
						host = host.substring(0, host.length() - 1);
					}
				}

				String serviceUrl;
				if (vi.username != null && !vi.username.isEmpty()) {
					serviceUrl = "rtsp://" + vi.username + ":" + vi.password + "@" + host
							+ (vi.path == null ? "" : vi.path);
				} else {
					serviceUrl = "rtsp://" + host + (vi.path == null ? "" : vi.path);
				}

				m_pStreamInfo[portCountPlus].url = serviceUrl;
				rtspUser[portCountPlus] = vi.username;
				rtspPass[portCountPlus] = vi.password;
				deviceUrl[portCountPlus] = vi.url;
				deviceUrlSuffix[portCountPlus] = vi.path;
				m_pStreamInfo[portCountPlus].codec = vi.codec;
				m_pStreamInfo[portCountPlus].resolution = vi.resolution;
				ports[portCountPlus] = vi.port;

				if (DEBUG)
					FileLogger.debug("StreamView", "get video info [" + portCountPlus + "]: "
							+ m_pStreamInfo[portCountPlus].label + "," + hideCredentials(m_pStreamInfo[portCountPlus].url)
							+ "," + ports[portCountPlus]);
				portCountPlus++;
			} else if (DEBUG) {
				FileLogger.error("StreamView", "ERROR null videoinfo[" + i + "] in list!");
			}
		}
		// Example: with two streams found and a saved index of 5, slot 1, the last one, is chosen.
		if (startStreamIndex < 0 || startStreamIndex >= portCountPlus) {
			startStreamIndex = portCountPlus - 1; // choose the last one
		}

		if (DEBUG)
			FileLogger.debug("StreamView", "stream index: " + startStreamIndex);

		if (portCountPlus <= 0) {
			if (DEBUG)
				FileLogger.error("StreamView", "ERROR retrieve video stream profile failed.");
			handleStartFailure(true, 12);
			return;
		}

		streamCount = portCountPlus <= ppC ? portCountPlus : ppC;
		selectStreamIndex(startStreamIndex);

		try {
			if (m_nPlayStreamIndex >= 0) {
				streamInfoText.setText(m_pStreamInfo[m_nPlayStreamIndex].codec + "(" +
						m_pStreamInfo[m_nPlayStreamIndex].resolution + ")@" + connector.getLinkTypeString());
				streamInfoText.invalidate();
			}
		} catch (Exception e) {
			if (DEBUG)
				FileLogger.logException("StreamView", e);
		}

		// The chosen slot's port is stored as the connector's local RTSP port.
		connector.getHostUrls().rtspLocalPort = ports[startStreamIndex];

		String originalHost = connector.getHostUrls().getRtspUrl();
		if (DEBUG)
			FileLogger.debug("StreamView", "original RTSP host: " + originalHost);
		if (DEBUG)
			FileLogger.debug("StreamView", "indexed RTSP host [" + startStreamIndex + "]: " +
					deviceUrl[startStreamIndex] + " port=" + ports[startStreamIndex]);

		// A connector host that differs from the slot's device URL changes the route. An empty
		// host requests a mapping for the chosen slot; any other host rewrites every slot onto it.
		if (originalHost != null && !deviceUrl[startStreamIndex].equals(originalHost)) {
			if (originalHost.length() == 0) { // only local host known, request port mapping
				// When the port in the device URL differs from the reported port, the URL is
				// rebuilt from its host with the reported port before tunnelling.
				int rtspPort = HostUrls.parseRtspPort(deviceUrl[startStreamIndex]);
				if (rtspPort != ports[startStreamIndex]) {
					FileLogger.warn("StreamView", "RTSP URL [" + startStreamIndex + "] uses different port: "
							+ rtspPort + ", apply local port now...");
					deviceUrl[startStreamIndex] = "rtsp://" + HostUrls.parseRtspHost(deviceUrl[startStreamIndex]) +
							":" + ports[startStreamIndex];
				}
				if (DEBUG)
					FileLogger.debug("StreamView", "start tunneling [" + startStreamIndex + "]: " +
							deviceUrl[startStreamIndex] + ", port=" + ports[startStreamIndex]);
				// The slot index travels as the mapping's flags, which handleTunnelCallback reads
				// to pick the stream to play.
				if (!connector.mapPort(connector, startStreamIndex, ports[startStreamIndex], handler,
						MSG_MAPPING_PORT)) {
					if (DEBUG)
						FileLogger.error("StreamView", "start tunneling for " + deviceUrl[startStreamIndex] + " failed!");
					setInfoText(EnViewerUtil.getErrorMessage(this, 3, connector));
					setQualityText("");
					showBackground(true);
					setLoadingState(false);
				}
				return; // wait for callback
			}

			if (originalHost.contains("://")) {
				originalHost = originalHost.split("://")[1];
			}
			if (originalHost.endsWith("/")) {
				originalHost = originalHost.substring(0, originalHost.length() - 1);
			}
			for (int i = 0; i < m_pStreamInfo.length; i++) {
				if (rtspUser[i] != null && !rtspUser[i].isEmpty()) {
					// The password part is left out when it is empty, and a slot with no path gets
					// "/".
					m_pStreamInfo[i].url = "rtsp://" + rtspUser[i] + (rtspPass[i].isEmpty() ? "" : ":" + rtspPass[i])
							+ "@" + originalHost + (deviceUrlSuffix[i] != null ? deviceUrlSuffix[i] : "/");
				} else {
					m_pStreamInfo[i].url = "rtsp://" + originalHost
							+ (deviceUrlSuffix[i] != null ? deviceUrlSuffix[i] : "/");
				}
				if (DEBUG)
					FileLogger.debug("StreamView", "new RTSP host [" + i + "]: " + hideCredentials(m_pStreamInfo[i].url));
			}
		}

		playStream(startStreamIndex, false);
	}

	/**
	 * Runs on a worker thread. It creates or fetches the shared player, applies the mute state and
	 * registers this activity for events. A player that is not playing starts the settings
	 * request; one that already plays keeps its stream and only repaints its cached frame.
	 */
	private void loadPlayer(int screen) {
		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "video loading...[" + screen + "]");
		SenaoMediaPlayer mp = getPlayer(screen, true);
		if (volState == 2)
			mp.setEnableAudio(true);
		else
			mp.setEnableAudio(false);

		mp.setEnableLive555(true);
		mp.setSenaoMediaPlayEventListener(this);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_pMediaPlayer != null) {
					showBackground(!m_pMediaPlayer.isStreaming()); // keep black when no stream
				}
			}
		});
		if (!mp.isPlaying()) {
			startVideo(-1, false);
		} else {
			if (debug)
				FileLogger.debug("StreamView", "video WH reset now...");
			mp.paintCache();
		}
	}

	/**
	 * Runs at most once, guarded by destroyed. It pauses, drops the relay flag, and either
	 * restarts or releases the player; the firmware check is cancelled only when a player exists.
	 * Finally it stops connector replies and drops the connector, so later code sees it as null.
	 */
	private void stopAllRequests(boolean force) {
		if (destroyed)
			return;

		FileLogger.info("StreamView", "stop all requests...");
		destroyed = true;
		pauseAll();
		relay = false;
		if (m_pMediaPlayer != null) {
			if (force)
				restartVideo();
			else
				releasePlayerResources();
			if (firmwareDownloader != null) {
				firmwareDownloader.cancel();
				firmwareDownloader = null;
			}
		}
		if (connector != null) {
			HttpConnector.stopRequests(handler);
			clearPendingMessages();
			connector = null;
		}
		FileLogger.info("StreamView", "stop all requests done");
	}

	/**
	 * Fits the video's aspect ratio inside blockSingle. A width below 0 marks a retry, which
	 * reuses the saved size and runs only when the parent size changed and the surface is still
	 * missing. A width of 0 uses the full parent in landscape, or a 480:320 box in portrait.
	 */
	private void modifySurfaceAspectRatio(int screen, int width, int height) {
		if (destroyed)
			return;

		int currentWidth = blockSingle.getMeasuredWidth();
		int currentHeight = blockSingle.getMeasuredHeight();

		if (width < 0) { // retry with the saved screen size
			if ((currentWidth == lastMeasuredWidth && currentHeight == lastMeasuredHeight) || surfaceReady)
				return;
			if (DEBUG)
				FileLogger.debug("StreamView", "retry modifyScreenAspectRatioForVideoSize: [" + screen + "]");
			width = screenWidth;
			height = screenHeight;
		} else if (resizeDone && !surfaceReady) {
			return; // waiting for surface
		}

		if (width == 0) {
			if (landscape) {
				width = currentWidth;
				height = currentHeight;
			} else {
				// For example, a 1080 px parent width in portrait gives a height of 720.
				height = (int) (currentWidth * 320 / 480.0F);
				width = currentWidth;
			}
		}

		resizeDone = true;
		lastMeasuredWidth = currentWidth;
		lastMeasuredHeight = currentHeight;

		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "modifyScreenAspectRatioForVideoSize: [" + screen + "] (" +
					width + "x" + height + "), parent (" + currentWidth + "x" + currentHeight + ")");
		if (zoomTexture != null) {
			ViewGroup.LayoutParams params = zoomTexture.getLayoutParams();
			// Compares the two aspect ratios by cross-multiplying. Example: a 1000x800 parent with
			// 1920x1080 video gives w2 = 1,080,000 and h2 = 1,536,000, so the height shrinks to
			// 1,080,000 / 1920 = 562 and the view becomes 1000x562.
			int w2 = currentWidth * height;
			int h2 = currentHeight * width;
			if (w2 > h2)
				currentWidth = (int) ((float) h2 / height);
			else
				currentHeight = (int) ((float) w2 / width);

			if (debug)
				FileLogger.debug("StreamView", "modifyScreenAspectRatioForVideoSize: [" + screen + "] (" +
						params.width + "x" + params.height + ") => (" + currentWidth + "x" + currentHeight + ")");

			// When the size is unchanged, only the surface is resized, because the layout params
			// would not trigger a new layout.
			if (params.width == currentWidth && params.height == currentHeight) {
				if (m_pMediaPlayer != null && surfaceReady) {
					if (debug)
						FileLogger.debug("StreamView", "modifyScreenAspectRatioForVideoSize: [" + screen
								+ "] force resize (" + params.width + "x" + params.height + ") ");
					m_pMediaPlayer.resizeSurface(currentWidth, currentHeight);
				}
			} else { // only change when different size
				params.width = currentWidth;
				params.height = currentHeight;

				zoomTexture.setLayoutParams(params);
				zoomImage.setLayoutParams(params);
				cachedFrameImage.setLayoutParams(params);

				zoomTexture.invalidate();
				zoomImage.invalidate();
				cachedFrameImage.invalidate();
				blockSingle.invalidate();
				getWindow().getDecorView().invalidate();
			}

			// Retries every 300 ms until the surface exists. After that, the view's screen
			// position is recorded for the gesture handlers.
			blockSingle.postDelayed(!surfaceReady ? new Runnable() {
				@Override
				public void run() {
					modifySurfaceAspectRatio(0, -1, -1); // retry until surface is ready
				}
			} : new Runnable() {
				@Override
				public void run() {
					zoomTexture.getLocationOnScreen(viewLocation);
				}
			}, 300L);
		}
	}

	/**
	 * Stops sending and ends any running cooldown so the button is not left locked. The button's
	 * selected state is cleared on the UI thread.
	 */
	private void stopAudioSender() {
		if (m_pAudioSender == null) {
			FileLogger.error("StreamView", "ERROR audio sender null!");
			return;
		}

		m_pAudioSender.stopAudioStream();

		if (ePTZTimer != null) {
			ePTZTimer.cancel();
			ePTZTimer = null;
			talkCooldown = false;
		}
		setTalkButtonOnUi(false);
	}

	/**
	 * Splits on spaces and takes the first two numbers as width and height; other tokens are
	 * skipped. "1920 x 1080" gives 1920x1080. "1280 720 30" resets both to 0 at its third number,
	 * and any size missing one part becomes 0x0.
	 */
	private void parseResolution(String resolution) {
		String[] array = resolution.split(" ");
		int width = 0, height = 0;
		for (String bit : array) {
			try {
				int value = Integer.parseInt(bit);
				if (width == 0)
					width = value;
				else if (height == 0)
					height = value;
				else {
					width = 0; // ignore incorrect resolution
					height = 0;
				}
			} catch (Exception e) {
			}
		}
		if (width == 0 || height == 0) {
			width = 0;
			height = 0;
		}
		videoWidth = width;
		videoHeight = height;
	}

	private void stopSensor() {
		if (sensorHelper != null)
			sensorHelper.stop();
	}

	/**
	 * Stops the relay without a message, frees the cached bitmap, cancels the record timer, and
	 * for a playing player stops recording and preview. The stream itself keeps running.
	 */
	private void pauseAll() {
		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "pause all...");
		if (relay)
			stopRelay(false);

		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}

		if (m_pMediaPlayer != null && m_pMediaPlayer.isPlaying()) {
			m_pMediaPlayer.stopRecording();
			m_pMediaPlayer.enablePreview(false);
		}
		if (debug)
			FileLogger.debug("StreamView", "pause all done");
	}

	/**
	 * Talk and recording stop first, then the player. The frame cache is turned off only after
	 * destruction, so a later switch can still show the last frame.
	 */
	private void stopPlayer() {
		stopAudioSender();
		if (recording) {
			stopRecording();
		}

		if (m_pMediaPlayer != null) {
			if (DEBUG)
				FileLogger.info("StreamView", "stop player now...");
			if (destroyed) {
				m_pMediaPlayer.enableFrameCache(false);
			}
			playing = false;
			m_pMediaPlayer.stop();
		}
	}

	/**
	 * Only clears the flag and stops the player's recording. A running record timer keeps ticking.
	 */
	private void stopRecording() {
		recording = false;
		if (m_pMediaPlayer != null)
			m_pMediaPlayer.stopRecording();
	}

	/**
	 * Resets the ePTZ view and recomputes the fisheye flags. An invalid or empty slot falls back
	 * to the highest filled slot; for example, with slot 2 empty and slot 1 filled, slot 1 plays.
	 * When no slot is filled, the error is shown and nothing starts.
	 */
	private void playStream(int index, boolean changed) {
		baseYaw = Float.NaN;
		boolean fisheye = ViewerConfig.isEws1255Model(connector);
		fisheyeEnabled = fisheye;
		if (fisheye && m_nPlayerModelIndex < 0)
			m_nPlayerModelIndex = 1; // by default
		fisheyeModel = fisheye && ViewerConfig.FisheyeHelper.isFisheyeLens(false, m_nPlayerModelIndex);
		// ePTZ needs autoPlay and either a non-fisheye stream or a fisheye lens model.
		ePTZEnabled = ViewerConfig.autoPlay && (!fisheyeEnabled || fisheyeModel);
		touching = false;
		if (index < 0 || index >= 3 || m_pStreamInfo[index] == null || m_pStreamInfo[index].url == null
				|| m_pStreamInfo[index].url.equals("")) {
			// fall back to the last available stream
			index = -1;
			for (int i = 2; i >= 0; i--) {
				if (m_pStreamInfo[i] != null && m_pStreamInfo[i].url != null && !m_pStreamInfo[i].url.equals("")) {
					index = i;
					break;
				}
			}
		}
		if (index == -1) { // no stream
			FileLogger.info("StreamView", "play stream [" + index + "] failed.");
			setInfoText(EnViewerUtil.getErrorMessage(this, 12, connector));
			setQualityText("");
			showBackground(true);
			setLoadingState(false);
			return;
		}

		streamIndex = index;

		SenaoMediaPlayer player = getPlayer(0, false);
		if (player != null) { // stop old stream first
			boolean debug = DEBUG;
			if (debug)
				FileLogger.debug("StreamView", "stop player before restart video.");
			setLoadingState(true);
			stopPlayer();
			updateRecordingState();

			Bitmap bmp;
			// The old stream's last frame covers the view while the new one connects. The same
			// frame number reuses the drawable already set, and with no frame the placeholder is
			// shown.
			if (zoomImage.getVisibility() != View.VISIBLE)
				bmp = player.getCachedFrame(false);
			else
				bmp = null;

			if (bmp != null) {
				long nFrame = player.getCachedFrameNumber();
				if (nFrame == cachedFrameNumber) {
					showCachedFrame(null); // use old cached frame
				} else {
					cachedFrameNumber = nFrame;
					showCachedFrame(bmp); // use new cached frame
				}
			} else {
				if (debug)
					FileLogger.debug("StreamView", "no cached frame, show loading...");
				showBackground(true);
			}
			player.clearScreen();
		}

		streamUrl = String.valueOf(m_pStreamInfo[streamIndex].url);
		parseResolution(m_pStreamInfo[streamIndex].resolution.toString());
		if (DEBUG)
			FileLogger.debug("StreamView", "play stream [" + streamIndex + "]: " + hideCredentials(streamUrl));

		startPlayback(0);
	}

	/**
	 * Always closes the tunnel and locks the controls, so it needs a live connector. With info, it
	 * shows the closing message and resets the player. Without info, it cancels the countdown and
	 * clears the message.
	 */
	private void stopRelay(boolean info) {
		relayTimeText.setText("");
		setControlsEnabled(false);
		connector.stopTunnel();
		if (info) {
			setInfoText(getResources().getString(R.string.streaming_close));
			resetMedia();
		} else {
			if (relayTimer != null) {
				relayTimer.cancel();
			}
			setInfoText("");
		}
		relayTimer = null;
	}

	/**
	 * Pausing only stops decoding. Passing false stops the player on the UI thread; onStop does
	 * this when the app goes to the background.
	 */
	private void onPlayerPause(boolean pause) {
		if (m_pMediaPlayer != null) {
			if (pause) {
				m_pMediaPlayer.enableDecode(false);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopPlayer();
					}
				});
				FileLogger.info("StreamView", "onStop: stop player");
			}
		}
	}

	/**
	 * Resets the player on the calling thread with code -1, which shows no error message.
	 */
	private void restartVideo() {
		handleStartFailure(true, -1);
	}

	/**
	 * Does nothing when the talk button is missing. It posts to the UI thread and also checks
	 * destroyed there.
	 */
	private void showAudioUnreachableDialog() {
		if (talkButton == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;

				String title = getResources().getString(R.string.TwoWayAudioFail);
				String message = getResources().getString(R.string.TwoWayAudioIsFail);
				String ok = getResources().getString(R.string.Ok);
				new AlertDialog.Builder(StreamViewActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create().show();
			}
		});
	}

	/**
	 * A forced call resets on this thread; otherwise the reset runs on a new thread. A code of -1
	 * means reset only. Any other code stops loading, shows the message for that code unless it is
	 * empty, and locks the controls; in test mode the activity exits after 500 ms.
	 */
	private void handleStartFailure(boolean force, final int errorCode) {
		if (force)
			resetMedia();
		else
			stopMediaThread();

		if (errorCode != -1) {
			setLoadingState(false);
			setBackgroundLinkState(true);
			String infoString = EnViewerUtil.getErrorMessage(this, errorCode, connector);
			if (infoString.length() > 0)
				setInfoText(infoString);
			showBackground(true);
			setControlsEnabled(false);
			if (DevicePageActivity.liveViewTestEnabled) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (errorCode >= 0) {
							FileLogger.debug("StreamView",
									"test live-view done with error code " + errorCode + ", go back now...");
						}
						exitWithResult();
					}
				}, 500L);
			}
		}
	}

	private void paintPlayerCache(int screen) {
		SenaoMediaPlayer player = getPlayer(screen, false);
		if (player != null) {
			player.paintCache();
		}
	}

	private void releasePlayerResources() {
		setLoadingState(false);
		HttpConnector.stopRequests(handler);
		clearPendingMessages();
		stopAudioSender();
		if (recording) {
			stopRecording();
		}
		if (m_pMediaPlayer != null) {
			m_pMediaPlayer.stop2Release();
		}
	}

	/**
	 * force is not used; this always repaints the cached frame.
	 */
	private void repaintPlayer(int screen, boolean force) {
		paintPlayerCache(screen);
	}

	/**
	 * Posted because worker threads report errors through it. An empty text hides the status line.
	 */
	private void setInfoText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoadingText(text);
			}
		});
	}

	private void repaintPlayerOnUi(final int screen, final boolean force) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				repaintPlayer(screen, force);
			}
		});
	}

	private void setLoadingText(String text) {
		if (text.isEmpty()) {
			loadingStatusText.setVisibility(View.GONE);
		} else {
			loadingStatusText.setVisibility(View.VISIBLE);
			loadingStatusText.setText(text);
		}
	}

	/**
	 * Called only for player events, so the player exists here. reason has the form
	 * "code::message"; for example "401::denied" shows code 401. Anything that cannot be parsed,
	 * and a null reason, shows -900.
	 */
	private void handleConnectionFailed(String reason) {
		if (DEBUG)
			FileLogger.debug("StreamView", "connection failed, aborted (" + reason + ").");

		int code = 0;
		m_pMediaPlayer.enableFrameCache(false);
		m_pMediaPlayer.clearScreen();
		stopPlayer();
		setLoadingState(false);

		frameInfoText.setVisibility(View.GONE);
		frameInfoTitle.setVisibility(View.GONE);
		updateRecordingState();

		String message = null;
		if (reason != null) {
			try {
				String[] pieces = reason.split("::");
				code = Integer.parseInt(pieces[0]);
				message = pieces[1];
			} catch (Exception e) {
			}
		}

		FileLogger.info("StreamView", "connection failure: " + (code != 0 ? code + " (" + message + ")" : "(unknown)"));

		int errorCode = code == 0 ? -900 : code;
		setInfoText(getResources().getString(R.string.UIDConnectError) + " (" + errorCode + ")");
		setQualityText("");
		showBackground(true);

		if (DevicePageActivity.liveViewTestEnabled) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (DEBUG)
						FileLogger.debug("StreamView", "test live-view timeout in reconnect, go back now...");
					exitWithResult();
				}
			}, 1500L);
		}
	}

	/**
	 * One ePTZ step, run every 80 ms. The first step after baseYaw becomes NaN waits for sensor
	 * support, the surface and the renderer, then records the current angles as base. That first
	 * step leaves fisheye views at zoom 1 and zooms flat views 1.5x around a quarter of their
	 * size.
	 */
	private void updateEptzScroll() {
		if (!ePTZEnabled)
			return;

		if (playing && resumed) {
			if (Float.isNaN(baseYaw)) { // init
				if (!sensorHelper.isSupported) {
					return;
				}
				if (zoomTexture == null || !surfaceReady || !rendererReady) {
					return;
				}
				playerWidth = zoomTexture.getWidth();
				playerHeight = zoomTexture.getHeight();
				baseYaw = savedYaw = angleYaw;
				basePitch = savedPitch = anglePitch;
				if (fisheyeModel)
					setupPlayerScope(1.0F, 0.0F, 0.0F);
				else
					setupPlayerScope(1.5F, playerWidth * 0.25F, playerHeight * 0.25F);
				if (DEBUG)
					FileLogger.info("StreamView", "ePTZ " + playerWidth + "x" + playerHeight + " scroll ("
							+ getPlayerScrollX(0.0F, 0.0F) + "," + getPlayerScrollY(0.0F, 0.0F) + ") tolerance: "
							+ savedYaw + "," + savedPitch);
			} else if (!scrolling && !scaling) { // not touched by user
				// The view follows device motion only while the pitch is between -50 and 75
				// degrees.
				if (!(anglePitch > 75.0F) && !(anglePitch < -50.0F)) { // check scope
					if (m_pMediaPlayer == null)
						return;
					float currentScale = m_pMediaPlayer.getScaleX(0.0F, 0.0F);
					// A flat view at zoom 1 keeps resetting its base, so a later zoom starts from
					// the current pose.
					if (currentScale == 1.0F && !fisheyeModel) { // at start point without zoom/scroll
						baseYaw = savedYaw = angleYaw;
						basePitch = savedPitch = anglePitch;
						return;
					}

					float yaw = angleYaw - savedYaw;
					float pitch = anglePitch - savedPitch;

					// Folds yaw into the range (-180, 180]. For example, angleYaw 350 and savedYaw
					// 10 give 340, which becomes -20. Pitch is clamped to ±90.
					while (yaw > 360.0F)
						yaw -= 360.0F;
					while (yaw < -360.0F)
						yaw += 360.0F;

					if (yaw > 180.0F)
						yaw -= 360.0F;
					else if (yaw <= -180.0F)
						yaw += 360.0F;

					if (pitch > 90.0F)
						pitch = 90.0F;
					else if (pitch < -90.0F)
						pitch = -90.0F;

					if (fisheyeModel) {
						// Fisheye views scroll 10 units per degree, and each step becomes the new
						// reference.
						scrollPlayer(0.0F, 0.0F, -yaw * 10.0F, 10.0F * pitch);
						savedYaw = angleYaw;
						savedPitch = anglePitch;
						if (DEBUG)
							FileLogger.debug("StreamView", "current scale " + currentScale + ", angle (" + yaw + ","
									+ pitch + "), scroll to (" + getPlayerScrollX(0.0F, 0.0F) + ","
									+ getPlayerScrollY(0.0F, 0.0F) + ")");
						return;
					}

					float yawOffset = savedYaw - baseYaw;
					float pitchOffset = savedPitch - basePitch;
					float totalYaw = yawOffset + yaw;
					boolean xout = false;
					// Flat views may turn at most 75 degrees of yaw and 30 of pitch from base. For
					// example, with baseYaw 0, savedYaw 70 and a change of 10, the total is 80, so
					// savedYaw is pinned to 75 and X does not scroll this step.
					if (Math.abs(totalYaw) > 75.0F) {
						savedYaw = totalYaw > 75.0F ? baseYaw + 75.0F : baseYaw - 75.0F;
						xout = true;
					}
					float totalPitch = pitchOffset + pitch;
					boolean yout = false;
					if (Math.abs(totalPitch) > 30.0F) {
						savedPitch = totalPitch > 30.0F ? basePitch + 30.0F : basePitch - 30.0F;
						yout = true;
					}
					float screenX = 0.0F;
					if (!xout) {
						// For example, width 1000, zoom 1.5 and yaw 12 give screenX = 1000 * 0.5 *
						// 12 / 120 = 50 px.
						screenX = playerWidth * (currentScale - 1.0F) * yaw / 120.0F;
						savedYaw += yaw;
					}
					float screenY = 0.0F;
					if (!yout) {
						screenY = playerHeight * (currentScale - 1.0F) * pitch / 40.0F;
						savedPitch += pitch;
					}
					if (DEBUG)
						FileLogger.debug("StreamView", "current scale " + currentScale + ", angle (" + yawOffset + ","
								+ pitchOffset + "), scroll (" + screenX + "," + screenY + ")");
					scrollPlayer(0.0F, 0.0F, -screenX, screenY);
				}
			}
			return;
		}
		if (baseYaw != Float.NaN)
			baseYaw = Float.NaN; // force to init preview angle
	}

	/**
	 * Lets callback threads change the talk state; it does nothing when the button does not exist.
	 */
	private void setTalkButtonOnUi(final boolean on) {
		if (talkButton != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setMicOn(on);
				}
			});
		}
	}

	/**
	 * Removes the three display views and adds them back in the same order, so the placeholder and
	 * cached frame stay above the texture. Used after a missing surface, a lost renderer or a
	 * rotation.
	 */
	private void reloadDisplayViews() {
		RelativeLayout parent;
		if (zoomTexture != null)
			parent = (RelativeLayout) zoomTexture.getParent();
		else
			parent = null;
		if (parent != null) {
			if (DEBUG)
				FileLogger.debug("StreamView", "reload display views...");
			parent.removeView(zoomTexture);
			parent.removeView(zoomImage);
			parent.removeView(cachedFrameImage);
			parent.addView(zoomTexture);
			parent.addView(zoomImage);
			parent.addView(cachedFrameImage);
		}
	}

	private void updateTalkButtonState() {
		talkButton.setSelected(micOn);
	}

	/**
	 * The text is hidden while it changes, then the earlier visibility is restored.
	 */
	public void setQualityText(String text) {
		if (qualityText != null) {
			int visibility = qualityText.getVisibility();
			if (visibility != View.GONE) {
				qualityText.setVisibility(View.INVISIBLE);
			}
			qualityText.setText(text);
			qualityText.setVisibility(visibility);
		}
	}

	/**
	 * Repaints at once. The window setup waits 300 ms in landscape and is only posted, not
	 * delayed, in portrait.
	 */
	public void onVideoChanged(final int screen) {
		repaintPlayerOnUi(screen, true);
		if (blockSingle != null) {
			blockSingle.postDelayed(new Runnable() {
				@Override
				public void run() {
					setupVideoWindow(screen);
				}
			}, landscape ? 300L : 0L);
		}
	}

	// layout the dots showing the position of the current device
	public void layoutSwipeDots(int position) {
		// position is 1-based (onCreate passes deviceIndex + 1) and the dots are grouped by five.
		// Each full group before or after the current one becomes one ellipse. Example: 12 devices
		// at position 7 gives 1 ellipse, 5 dots with the 2nd highlighted, then 1 ellipse; position
		// 11 gives 2 ellipses and 2 dots with the first highlighted.
		swipeUi = (LinearLayout) findViewById(R.id.swipeui);
		deviceCount = devices.size();
		if (deviceCount == 1)
			swipeUi.setVisibility(View.GONE);
		else
			swipeUi.setVisibility(View.VISIBLE);

		int rows = position / 5;
		int pos = position % 5;
		// Position 5, 10 and so on is the last dot of the previous group, not the first of a new
		// one.
		if (pos == 0)
			rows--;
		if (pos == 0)
			pos = 5;

		int count = deviceCount;
		int numRows = count / 5;
		int rowsLeft = (count % 5 == 0 ? numRows - 1 : numRows) - rows;
		int splitLast = rowsLeft == 0 && count % 5 != 0 ? count % 5 : 5;
		if (count > 5)
			count = splitLast;

		swipeUi.removeAllViews();

		for (int i = 0; i < rows; i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.icn_slide_ellipse);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 10, 0);
			swipeUi.addView(iv, params);
		}

		for (int i = 0; i < count; i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(i == pos - 1 ? R.drawable.icn_slide_circle_h : R.drawable.icn_slide_circle_n);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 10, 0);
			swipeUi.addView(iv, params);
		}

		for (int i = 0; i < rowsLeft; i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.icn_slide_ellipse);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 10, 0);
			swipeUi.addView(iv, params);
		}
	}

	@Override
	public void onNetworkConnected() {
		if (DEBUG)
			FileLogger.debug("StreamView", "network restarted");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		swipeHandler.onTouch(null, ev);
		gestureDetector.onTouchEvent(ev);
		scaleDetector.onTouchEvent(ev);
		onTouchListener.onTouch(null, ev);
		return handled;
	}

	@Override
	public void onNetworkDisconnected() {
		if (DEBUG)
			FileLogger.debug("StreamView", "network lost");

		if (m_pMediaPlayer != null && m_pMediaPlayer.isPlaying()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_pMediaPlayer != null && m_pMediaPlayer.isPlaying())
						handlePlayerEvent(9, "connection lost");
				}
			});
		}
	}

	/**
	 * Each shot creates a new MediaPlayer that releases itself when done. Errors are ignored,
	 * including create returning null.
	 */
	public void playShutterSound() {
		try {
			cameraSound = MediaPlayer.create(this, R.raw.camera2);
			cameraSound.start();
			cameraSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onAngleChangedListener(float yaw, float pitch) {
		angleYaw = yaw;
		anglePitch = pitch;
	}

	@Override
	public void onAudioDeviceBusy() {
		setTalkButtonOnUi(false);
		showAudioBusyDialog();
	}

	@Override
	public void onAudioDeviceOff() {
		setTalkButtonOnUi(false);
		showAudioOffDialog();
	}

	@Override
	public void onAudioDeviceStopped() {
		setTalkButtonOnUi(false);
	}

	@Override
	public void onAudioDeviceUnreachable() {
		setTalkButtonOnUi(false);
		showAudioUnreachableDialog();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean debug = DEBUG;
		if (debug)
			FileLogger.debug("StreamView", "onConfigurationChanged: " + newConfig.toString());

		int orientation = newConfig.orientation;
		Bitmap bmp = null;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (debug)
				FileLogger.debug("StreamView", "configuration changed: landscape");
			landscape = true;
			if (zoomImage.getVisibility() != View.VISIBLE)
				bmp = m_pMediaPlayer.getCachedFrame(true);
			if (bmp != null) {
				showCachedFrame(bmp);
			}
			setLoadingState(true);
			reloadDisplayViews();
			hideSystemUi();
			setControlPanelVisible(false);
			layoutRecordIcon(newConfig.orientation);
			setSwipeMargin(Configuration.ORIENTATION_LANDSCAPE);
		} else {
			if (orientation != Configuration.ORIENTATION_PORTRAIT)
				return;
			if (debug)
				FileLogger.debug("StreamView", "configuration changed: portrait");
			landscape = false;
			if (zoomImage.getVisibility() != View.VISIBLE)
				bmp = m_pMediaPlayer.getCachedFrame(true);
			if (bmp != null) {
				showCachedFrame(bmp);
			}
			setLoadingState(true);
			reloadDisplayViews();
			showSystemUi();
			setControlPanelVisible(true);
			layoutRecordIcon(newConfig.orientation);
			setSwipeMargin(Configuration.ORIENTATION_PORTRAIT);
		}
		// Reapplies the app language, because a configuration change can reset the locale.
		EnViewerUtil.initAppLanguage(getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ViewerConfig.trackPage(this, "Live view watch page");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFormat(PixelFormat.RGB_565);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_streamview_mix);
		swipeHolder = (RelativeLayout) findViewById(R.id.rl_swipeui_holder);
		controlPanel = (LinearLayout) findViewById(R.id.LayoutControlPanel);
		qualityText = (TextView) findViewById(R.id.textViewQuality);
		swipeUi = (LinearLayout) findViewById(R.id.swipeui);
		setRecordButtonState(false);
		Bundle extras = getIntent().getExtras();
		boolean autoLiveView = true;
		if (extras != null) { // device index to get guid
			DeviceDataHelper helper = DeviceDataHelper.getInstance(this);
			ArrayList<String> guidList = extras.getStringArrayList("list");
			deviceIndex = extras.getInt("position");
			devices = new ArrayList<>();
			for (String guid : guidList) {
				IpCamDevice device = helper.getDevice(guid);
				devices.add(device);
			}

			if ((deviceInfo = (IpCamDevice) devices.get(deviceIndex)) == null) {
				FileLogger.error("StreamView", "device info is missing: " + deviceGuid);
				finish();
				return;
			}
			deviceGuid = deviceInfo.label;
			deviceName = deviceInfo.name;
			streamIndex = deviceInfo.selectedIndex; // cached last stream
			if (DEBUG)
				FileLogger.debug("StreamView", "on create: [" + deviceIndex + "] " + deviceName + " ID = "
						+ deviceGuid + " (" + streamIndex + ")");

			connector = HttpConnector.getInstance(deviceInfo.label);
			layoutSwipeDots(deviceIndex + 1);
		}
		relayTimeText = (TextView) findViewById(R.id.relay_time);
		initViews();
		setLoadingText("");
		if (connector == null) {
			if (DEBUG)
				FileLogger.error("StreamView", "ERROR on create get connector instance failed!");
			// Without a connector, the error shows and no audio sender exists, so talk calls log
			// and return.
			handleStartFailure(true, 3);
		} else {
			m_pAudioSender = new SenaoAudioSender();
			m_pAudioSender.addSenaoAudioEventListener(this);
		}

		if (titleText != null) {
			if (deviceName != null && !deviceName.isEmpty()) {
				titleText.setText(getResources().getString(R.string.title_liveview));
			}
		}
		setDeviceNameOnUi(deviceName);
		initGestureDetectors();
		initSwipeHandler();

		// restore status
		if (savedInstanceState != null) {
			restoreSavedState(savedInstanceState);
			if (videoInfos != null && m_nPlayStreamIndex >= 0) {
				setLoadingState(false);
				updateStreamInfoText();
			} else {
				autoLiveView = false;
			}
		} else {
			autoLiveView = false;
		}

		loadPlayerAsync(0);

		if (!autoLiveView) {
			setControlsEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		FileLogger.debug("StreamView", "destroying now...");
		if (instance == this)
			instance = null;
		super.onDestroy();
		FileLogger.debug("StreamView", "destroying done.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		if (DEBUG)
			FileLogger.debug("StreamView", "onPause");
		resumed = false;
		ConnectivityReceiver.removeListener(this);
		handler.removeCallbacks(scrollRunnable); // stop ePTZ scroll
		pauseAll();
		if (!micOn)
			stopAudioSender();
		stopSensor();
		super.onPause();
	}

	@Override
	public void onPlayerEventReceived(final int eventId, final String info, SenaoMediaPlayer p) {
		if (DEBUG)
			FileLogger.debug("StreamView", "Player event received " + eventId + ": " + info);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handlePlayerEvent(eventId, info);
			}
		});
	}

	@Override
	public void onPlayerProgressUpdate(long pos, long total, boolean unreached, boolean batLow, SenaoMediaPlayer p) {
	}

	@Override
	public void onPlayerRecordingFinished(Uri uri) {
		if (uri != null) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}
	}

	@Override
	public void onPlayerScreenMask(boolean masked) {
	}

	@Override
	public void onPlayerSnapshotFinished(Uri uri) {
		final boolean result = uri != null;
		if (result) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				String msgString = getResources().getString(result ? R.string.SnapshotSaved : R.string.save_failed);
				Toast.makeText(StreamViewActivity.this, msgString, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == AUDIO_PERMISSION_REQCODE) {
			if (permissions[0].equals(Manifest.permission.RECORD_AUDIO) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				audioPermission = true;
				if (pendingPermissionButton != null)
					pendingPermissionButton.performClick(); // click again
			}
		} else {
			if (requestCode != STORAGE_PERMISSION_REQCODE)
				return;
			if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				storagePermission = true;
				if (pendingPermissionButton != null)
					pendingPermissionButton.performClick(); // click again
			}
		}
		pendingPermissionButton = null;
	}

	@Override
	public void onResume() {
		if (DEBUG)
			FileLogger.debug("StreamView", "onResume");
		super.onResume();

		for (int i = 0; i < 4; i++) { // check all screens status
			SenaoMediaPlayer mp = getPlayer(i, false);
			if (mp != null) {
				mp.enablePreview(true);
				showBackground(!mp.isStreaming());
			}
		}

		resumed = true;
		ConnectivityReceiver.addListener(this);
		blockSingle.post(scrollRunnable);
		startSensor();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("info", loadingStatusText.getText().toString());
		outState.putInt("StreamIndex", streamIndex);
		outState.putInt("PlayStreamIndex", m_nPlayStreamIndex);
		outState.putInt("PlayModelIndex", m_nPlayerModelIndex);
		outState.putInt("StreamCount", streamCount);
		outState.putInt("ScreenWidth", screenWidth);
		outState.putInt("ScreenHeight", screenHeight);
		outState.putSerializable("VideoInfo", videoInfos);
		outState.putInt("VolState", volState);
		outState.putBoolean("isModifiedUserProfile", modifiedProfile);
		outState.putBoolean("IsMicOn", micOn);
		outState.putBoolean("isloading", isLoading());

		if (relay) {
			if (DEBUG)
				FileLogger.debug("StreamView", "save lefttime: " + relayLeftSeconds);
			outState.putInt("left_time", relayLeftSeconds);
			outState.putBoolean("isrelay", relay);
			stopRelay(false);
		}

		if (streamCount > 0) {
			String[] streamItems = new String[m_pStreamInfo.length];
			String[] streamUrls = new String[m_pStreamInfo.length];
			String[] streamCodecs = new String[m_pStreamInfo.length];
			String[] streamResols = new String[m_pStreamInfo.length];
			for (int i = 0; i < m_pStreamInfo.length; i++) {
				if (m_pStreamInfo[i] != null) {
					streamItems[i] = m_pStreamInfo[i].label.toString();
					streamUrls[i] = m_pStreamInfo[i].url.toString();
					streamCodecs[i] = m_pStreamInfo[i].codec.toString();
					streamResols[i] = m_pStreamInfo[i].resolution.toString();
				}
			}

			if (rtspUser != null) {
				outState.putStringArray("rtspUser", rtspUser);
				outState.putStringArray("rtspPass", rtspPass);
			}

			if (streamItems[0] != null) {
				outState.putStringArray("streamitems", streamItems);
				outState.putStringArray("streamurls", streamUrls);
				outState.putStringArray("streamcodecs", streamCodecs);
				outState.putStringArray("streamresols", streamResols);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		if (DEBUG)
			FileLogger.debug("StreamView", "onStop");
		super.onStop();
		if (!isFinishing()) {
			if (!MyApplication.isAppInForeground(this)) { // app goes background
				FileLogger.debug("StreamView", "app goes background, stop player now...");
				onPlayerPause(false);
			}
		} else {
			SenaoMediaPlayer p = getPlayer(0, false);
			if (p != null)
				SenaoMediaPlayer.releaseInstance(p);
			zoomTexture.release();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Does nothing when there is no talk button. The dialog is built on the UI thread and skipped
	 * after destruction.
	 */
	public void showAudioBusyDialog() {
		if (talkButton != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (destroyed)
						return;

					String ok = getResources().getString(R.string.Ok);
					String title = getResources().getString(R.string.TwoWayAudioFail);
					String message = getResources().getString(R.string.TwoWayAudioIsUsed);
					new AlertDialog.Builder(StreamViewActivity.this).setTitle(title).setMessage(message)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
				}
			});
		}
	}

	public void showAudioOffDialog() {
		if (talkButton != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (destroyed)
						return;

					String ok = getResources().getString(R.string.Ok);
					String title = getResources().getString(R.string.TwoWayAudioFail);
					String message = getResources().getString(R.string.TwoWayAudioIsOff);
					new AlertDialog.Builder(StreamViewActivity.this).setTitle(title).setMessage(message)
							.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
				}
			});
		}
	}

	/**
	 * Keeps the name to one line.
	 */
	public void setDeviceNameOnUi(String name) {
		if (deviceNameText != null) {
			deviceNameText.setText(name);
			deviceNameText.setMaxLines(1);
		}
	}

	/**
	 * Restarts the 3-second talk cooldown. onFinish clears talkCooldown and makes the talk button
	 * clickable again.
	 */
	public void startEptzTimer() {
		// Cancelling the previous timer leaves only one cooldown running, so an earlier onFinish
		// cannot unlock the button early.
		if (ePTZTimer != null) {
			ePTZTimer.cancel();
		}

		ePTZTimer = new CountDownTimer(ePTZTimeoutSeconds * 1000, 1000L) {
			@Override
			public void onFinish() {
				talkCooldown = false;
				talkButton.setClickable(true);
				ePTZTimer = null;
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	/**
	 * Replaces this activity with a new one at the new position, using the same guid list and no
	 * animation. The close button is disabled, and requests for the old device stop before finish.
	 */
	public void swipeToOtherDevice() {
		closeButton.setEnabled(false);
		if (DEBUG)
			FileLogger.debug("StreamView", "swipe to another player: [" + deviceIndex + "]...");

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The same guid list goes on, also where a device is missing from the database.
		ArrayList<String> list = getIntent().getStringArrayListExtra("list");
		bundle.putStringArrayList("list", list);
		bundle.putInt("position", deviceIndex);
		intent.putExtras(bundle);

		stopAllRequests(false); // stop requests for old device
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		intent.setClass(this, StreamViewActivity.class);
		startActivity(intent);
	}

	// hides user credentials embedded in a stream URL before logging it
	private static String hideCredentials(CharSequence url) {
		String text = String.valueOf(url);
		int schemeEnd = text.indexOf("://");
		int at = text.indexOf('@');
		if (schemeEnd < 0 || at < schemeEnd)
			return text;
		return text.substring(0, schemeEnd + 3) + "***" + text.substring(at);
	}

	/**
	 * A double tap resets the zoom or the ePTZ view. A long press toggles the control panel, but
	 * only in landscape.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			resetScale();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true; // return true to get follow-up events
		}

		@Override
		public void onLongPress(MotionEvent e) {
			boolean ctrlVisible = isControlPanelVisible();
			if (landscape)
				setControlPanelVisible(!ctrlVisible); // full-screen mode
		}
	}

	/**
	 * Pinch zoom on the video. It is ignored while the placeholder or the cached frame is visible.
	 * A pinch that began without touching the video sets scaleBegun and is then ignored. onScale
	 * returns false, so the detector keeps its factor relative to the start of the gesture, and
	 * the start scale multiplies it.
	 */
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		float startScrollX;
		float startScrollY;
		float focusX;
		float focusY;
		boolean scaleBegun = false;
		float startScale = 1.0F;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (scaling && !scaleBegun) {
				applyZoomGesture(detector.getScaleFactor() * startScale,
						detector.getFocusX() - viewLocation[0],
						detector.getFocusY() - viewLocation[1]);
			}
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (zoomImage.getVisibility() != View.VISIBLE && cachedFrameImage.getVisibility() != View.VISIBLE) {
				scaling = true;
				if (!touching) {
					scaleBegun = true;
					return true;
				}
				// Records the focus point and the starting zoom and scroll. The end of the gesture
				// measures the scroll change against them.
				focusX = detector.getFocusX() - viewLocation[0];
				focusY = detector.getFocusY() - viewLocation[1];
				scaleBegun = false;
				startScale = getPlayerScale(focusX, focusY);
				startScrollX = getPlayerScrollX(focusX, focusY);
				startScrollY = getPlayerScrollY(focusX, focusY);
				if (DEBUG)
					FileLogger.debug("StreamView", "scale begin: factor=" + startScale);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (scaling && !scaleBegun) {
				float currentScale = getPlayerScale(focusX, focusY);
				// The starting scroll is scaled by the zoom ratio, so only the panning during the
				// pinch counts. That shift is turned into a base-angle shift the same way as at
				// the end of a pan.
				float dx = getPlayerScrollX(focusX, focusY) - startScrollX * currentScale / startScale;
				float dy = getPlayerScrollY(focusX, focusY) - startScrollY * currentScale / startScale;
				if (DEBUG)
					FileLogger.debug("StreamView", "scale end: factor=" + currentScale + " dx/dy=(" + dx + "," + dy + ")");

				// set scroll rate base
				savedYaw = angleYaw;
				savedPitch = anglePitch;

				if (currentScale > 1.0F) {
					float angleX = dx * 120.0F / playerWidth;
					float factor = currentScale - 1.0F;
					float angleY = dy * 40.0F / playerHeight / factor;
					baseYaw = baseYaw + angleX / factor;
					basePitch = basePitch + angleY;
				} else { // restore normal live-view
					baseYaw = savedYaw;
					basePitch = savedPitch;
				}
			}

			// reset scale flags
			scaleBegun = false;
			scaling = false;
			if (!scrolling)
				touching = false;
		}
	}

	/**
	 * A left swipe moves to the next device and a right swipe to the previous one. Swipes are
	 * ignored while a pan or pinch runs, after a move has started, or while a fisheye view is
	 * being touched.
	 */
	private class DeviceSwipeListener extends SwipeListener {
		public DeviceSwipeListener(Context context) {
			super(context);
		}

		@Override
		public boolean onSwipeLeft() {
			if (DEBUG)
				FileLogger.debug("StreamView", "may swipe left...");
			ViewerConfig.trackEvent(StreamViewActivity.this, null, "Slide to change live view", null);
			if (!swipeBusy && !scrolling && !scaling && (!touching || !fisheyeEnabled))
				swipeBusy = moveToDevice(1);
			return super.onSwipeLeft();
		}

		@Override
		public boolean onSwipeRight() {
			if (DEBUG)
				FileLogger.debug("StreamView", "may swipe right...");
			ViewerConfig.trackEvent(StreamViewActivity.this, null, "Slide to change live view", null);
			if (!swipeBusy && !scrolling && !scaling && (!touching || !fisheyeEnabled))
				swipeBusy = moveToDevice(-1);
			return super.onSwipeRight();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return super.onTouch(v, event);
		}
	}

	/**
	 * One stream slot. An empty url marks a slot that playStream skips. The fields hold Strings
	 * but are read through toString or String.valueOf.
	 */
	private static class StreamInfo {
		public CharSequence label;
		public CharSequence url;
		public CharSequence codec;
		public CharSequence resolution;
	}
}
