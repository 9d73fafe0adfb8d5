package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ViewState;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import java.util.ArrayList;

public class MultiStreamViewActivity extends BaseActivity
	implements SenaoMediaPlayerEventListener, MultiLiveView.PageListener,
		SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener 
{
	private static final boolean DEBUG = ViewerConfig.debug? true:false;

	private ItemNode streamList;
	private boolean singleView = false;
	private boolean paused = false;
	private int selectedIndex = 0;
	private int pageIndex = 0;
	private int streamCount = 0;

	private class StreamSlot {
		public ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();
		/**
		 * Both stay -1 until the slot is assigned.
		 */
		public int firstIndex = -1;
		public int modelIndex = -1;
	}

	public static class CameraStatus {
		public boolean enabled = false;
		public String label = "";
		public ViewState screenInfo = new ViewState();
	}

	/**
	 * Each array holds one entry per grid cell, indexed 0-3 like selectedIndex.
	 */
	private int retryCounts[] = new int[4];
	private StreamSlot streamSlots[] = new StreamSlot[4];
	private CameraStatus cameraStatuses[] = new CameraStatus[4];

	private SenaoAudioSender audioSender = null;
	private boolean destroyed2 = false;

	// UI elements
	private Bitmap blankBitmap = null;
	private Bitmap activeBitmap = null;

	private SenaoMediaPlayer players[] = new SenaoMediaPlayer[4];

	private HttpConnector connectors[] = new HttpConnector[4];

	private Button audioButton = null;
	private Button micButton = null;
	private Button recordButton;
	private Button cameraButton = null;
	private Button modeButton = null;
	private TextView fullDeviceNameView = null;
	private TextView[] channelLabels = new TextView[4];
	private TextView[] infoLabels = new TextView[4];
	private LinearLayout bottomBar = null;

	private enum PlayerState
	{
		UNKNOWN,
		INITING,
		READY,
		PLAYING,
		STOPPING,
		ERROR,
	}
	private PlayerState playStates[];

	private boolean previewEnabled;

	private Thread aliveThread;
	private boolean aliveCheckRunning;
	private HttpConnector.AudioInfo[] audioInfos;
	private int currentPage;
	private boolean[] activeFlags;
	private boolean[] channelOnline;

	private void scrollPlayer(int i, float f, float g, float h, float v) 
	{
		// Cells without a player ignore gestures.
		if(players[i] == null) {
			return;
		}
		players[i].scroll(f, g, h, v);
	}

	private void resetPlayers() 
	{
	}

	private void handleUpdateMessage(int msg, Object obj) 
	{
		if(destroyed2) return;
		if(DEBUG) FileLogger.debug("MultiStreamView", "get update message " + msg);
		int i = 0;
		int playable_screen = -1;
		switch(msg) {
			case 101:
				// [obj] Pair of HttpConnector and AudioInfo
				if((obj != null) && (obj instanceof HttpConnectorBase.Pair)) {
					HttpConnectorBase.Pair pair = (HttpConnectorBase.Pair)obj;
					if(pair.first instanceof HttpConnector) {
						// If the connector is not held by any of the four cells, playable_screen
						// stays -1 and the callback still gets the payload. Each call runs one
						// case, so sharing i across cases is harmless.
						for(; i<4; i++) {
							if(connectors[i] == pair.first) {
								playable_screen = i;
								break;
							}
						}
						startAudioSender(playable_screen, (HttpConnector.AudioInfo)pair.second);
						break;
					}
				}
				// Reached for a null object, a non-Pair, or a Pair whose first element is not an
				// HttpConnector.
				startAudioSender(-1, null);
				break;

			case 102:
				// [obj] Pair of HttpConnector and VideoInfo[]
				if((obj != null) && (obj instanceof HttpConnectorBase.Pair)) {
					HttpConnectorBase.Pair pair = (HttpConnectorBase.Pair)obj;
					if(pair.first instanceof HttpConnector) {
						for(; i<4; i++) {
							if(connectors[i] == pair.first) {
								playable_screen = i;
								break;
							}
						}
						onVideoInfoReceived(playable_screen, (HttpConnector.VideoInfo[])pair.second);
						break;
					}
				}
				onVideoInfoReceived(-1, null);
				break;
			
			case 103:
				if(obj != null && obj instanceof HttpConnectorBase.Pair) {
					// Unlike the other cases, the first element of the Pair is not checked here.
					handleTunnelCallback((HttpConnectorBase.PortMapping)((HttpConnectorBase.Pair)obj).second);
					break;
				}
				handleTunnelCallback(null);
				break;
	
			case 104:
				// [obj] Pair of HttpConnector and FisheyeProfile
				if((obj != null) && (obj instanceof HttpConnectorBase.Pair)) {
					HttpConnectorBase.Pair pair = (HttpConnectorBase.Pair)obj;
					if(pair.first instanceof HttpConnector) {
						for(; i<4; i++) {
							if(connectors[i] == pair.first) {
								playable_screen = i;
								break;
							}
						}
						onFisheyeProfile(playable_screen, (HttpConnector.FisheyeProfile)pair.second);
						break;
					}
				}
				onFisheyeProfile(-1, null);
				break;

			default:
				FileLogger.error("MultiStreamView", "unknown update message: " + msg + "!");
				break;
		}
	}

	// 0-3
	private void selectScreen(int index, boolean force) 
	{
		String message;
		if(singleView)
			return;

		int i = pageIndex * 4 + index;
		if(i < streamCount) {
			FileLogger.debug("MultiStreamView", "select screen [" + index + "]");
			if(selectedIndex == index && !force) {
				if(DEBUG) FileLogger.debug("MultiStreamView", "screen clicked: no change.");
				return;
			}
			// Recording, audio and the current screen are stopped while selectedIndex still names
			// the previous cell; the new index is set only after that.
			final int prev_index = selectedIndex;
			if(players[prev_index] != null && players[prev_index].isRecording()) {
				players[prev_index].stopRecording();
				setRecordIndicator(false);
			}
			stopAudioMode();
			stopCurrentScreen();
			selectedIndex = index;
			if(getPlayState(selectedIndex) == PlayerState.PLAYING) {
				updateControlButtons(true);
			} else {
				updateControlButtons(false);
			}

			DeviceEntry device = (DeviceEntry)streamList.children.get(i);
			// The connector is replaced only when the cell has none or belongs to another device;
			// then the audio sender is dropped too, and a new one is created below.
			if(connectors[selectedIndex] == null || !device.deviceId.equals(connectors[selectedIndex].getDeviceId())) {
				if(connectors[selectedIndex] != null) {
					audioInfos[selectedIndex] = null;
				}
				if(audioSender != null) {
					audioSender.stopAudioStream();
					audioSender = null;
				}
				connectors[selectedIndex] = HttpConnector.getInstance(device.deviceId);
				// On a null connector this returns with selectedIndex already changed and without
				// highlighting the cell.
				if(connectors[selectedIndex] == null) {
					message = "select screen null connector [" + selectedIndex + "]!";
					FileLogger.error("MultiStreamView", message);
					return;
				}
			}
			if(audioSender == null) {
				audioSender = new SenaoAudioSender();
				audioSender.addSenaoAudioEventListener(this);
			}
			if(ViewerConfig.isEws1255Model(connectors[selectedIndex])) {
				modeButton.setText(R.string.model);
			} else {
				modeButton.setText(R.string.resolution);
			}
			
			highlightScreen(index);
			return;
		}
		message = "select screen failed out of bound!";
		FileLogger.error("MultiStreamView", message);
	}

	private void updateScale(int i, float s, float x, float y) 
	{
		if(players[i] == null) {
			return;
		}
		if(DEBUG) FileLogger.debug("MultiStreamView", "update scale [" + i + "]: scale=" + s + " at (" + x + "," + y + ")");
		// The same factor is passed for both axes, so zoom is always uniform.
		players[i].updateScope(x, y, s, s);
		setSlotVolume(players[i].getScaleX(x, y), i);
	}

	private void hideScreenImagesOnUi() 
	{
		// For callers off the UI thread; the views may only be touched on it.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				hideScreenImages();
			}
		};
		runOnUiThread(r);
	}

	// image view
	private void setScreenBitmap(int id, boolean play) 
	{
		ImageView view = getOverlayView(id);
		if(view != null) {
			view.setImageBitmap(play? activeBitmap:blankBitmap);
		}
	}

	private void hideScreenImages() 
	{
		// hide all screen images
		for(int i=0; i<=4; i++) {
			getPreviewView(i).setVisibility(View.GONE);
		}
	}

	private void updateControlButtons(final boolean enable) 
	{
		/*
		 * If enabled: set buttons to match camera capabilities.
		 * If disabled: set all buttons to disabled.
		 */
		Runnable r = new Runnable() {
			@Override
			public void run() {
				boolean has_spk = false, has_mic = false;
				// Equal start and end alpha with fillAfter holds a fixed opacity: 1.0 for enabled
				// buttons, 0.4 for dimmed ones.
				AlphaAnimation alpha_in_anim = new AlphaAnimation(1.0f, 1.0f);
				alpha_in_anim.setFillAfter(true);
				AlphaAnimation alpha_out_anim = new AlphaAnimation(0.4f, 0.4f);
				alpha_out_anim.setFillAfter(true);
				if(enable) {
					// If the selected connector is missing or throws, the buttons are left as they
					// were.
					try {
						HttpConnector connector = connectors[selectedIndex];
						has_spk = connector.hasSpkr();
						has_mic = connector.hasMic();
						
					} catch(Exception e) {
						FileLogger.logException("MultiStreamView", e);
						return;
					}
					
					if(has_spk) {
						audioButton.startAnimation(alpha_in_anim);
						audioButton.setClickable(true);
					} else {
						audioButton.startAnimation(alpha_out_anim);
						audioButton.setClickable(false);
					}
					
					if(has_mic) {
						micButton.startAnimation(alpha_in_anim);
						micButton.setClickable(true);
					} else {
						micButton.startAnimation(alpha_out_anim);
						micButton.setClickable(false);
					}
					
					audioButton.setClickable(has_spk);
					micButton.setClickable(has_mic);
					
					recordButton.startAnimation(alpha_in_anim);
					recordButton.setClickable(true);
					
					cameraButton.startAnimation(alpha_in_anim);
					cameraButton.setClickable(true);
					
					modeButton.startAnimation(alpha_in_anim);
					modeButton.setClickable(true);
				} else {
					audioButton.startAnimation(alpha_out_anim);
					micButton.startAnimation(alpha_out_anim);
					recordButton.startAnimation(alpha_out_anim);
					cameraButton.startAnimation(alpha_out_anim);
					modeButton.startAnimation(alpha_out_anim);

					audioButton.setClickable(false);
					micButton.setClickable(false);
					recordButton.setClickable(false);
					cameraButton.setClickable(false);
					modeButton.setClickable(false);
				}
			}
			
		};
		runOnUiThread(r);
	}

	private void updateVideoSize(int i) 
	{
		if(!channelOnline[i]) {
			return;
		}

		SenaoMediaPlayer player = this.players[i];
		
		// A player in ERROR keeps its current layout. Zero width or height below means the size is
		// not known yet, so nothing is resized.
		if(getPlayState(i) == PlayerState.ERROR) {
			if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] player state ERROR");
			return;
		}
		
		int width,height;
		// Models matching isEws1255Model with a non-plain GL type are sized by their preview
		// dimensions; all others use the decoded video size.
		boolean use_gl = ViewerConfig.isEws1255Model(connectors[i]) && players[i].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN;
		if(use_gl){
			width = player.getPreviewWidth();
		}else{
			width = player.getVideoWidth();
		}
		if(use_gl){
			height = player.getPreviewHeight();
		}else{
			height = player.getVideoHeight();
		}
		if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] video " + width + "x" + height);
		if((width == 0) || (height == 0)) {
			return;
		}

		modifyScreen(i, width, height);

		if(!player.isStopped()) {
			player.enablePreview(previewEnabled);
			player.enableDecode(true);
			if(player.isPlaying()) {
				if(player.isStreaming()) {
					if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] is streaming...");
					// The loading indicator is cleared only while streaming and while the
					// cached-frame image is not shown.
					if(getImageView(i).getVisibility() != View.VISIBLE) {
						setLoading(false, i);
					}
				}
				// Promotes the cell to PLAYING once the player reports playing, which also
				// refreshes the buttons if this cell is selected.
				PlayerState ps = getPlayState(i);
				if(ps != PlayerState.PLAYING) {
					updatePlayState(i, PlayerState.PLAYING);
				}
				player.checkStreaming();
			}
		}
	}

	private void setAudioEnabled(boolean mute, int playable_screen) 
	{
		try {
			cameraStatuses[playable_screen].enabled = mute;
		} catch(Exception e) { }
	}

	private void resetFlag(boolean enable) 
	{
	}

	/**
	 * Must run before any CameraStatus or StreamSlot is read, because the arrays start out holding
	 * nulls.
	 */
	private void initStates() 
	{
		for(int i=0; i<cameraStatuses.length; i++) {
			cameraStatuses[i] = new CameraStatus();
		}
		for(int i=0; i<streamSlots.length; i++) {
			streamSlots[i] = new StreamSlot();
		}
	}

	private void setScreenName(String name, int playable_screen) 
	{
		cameraStatuses[playable_screen].label = name;
	}

	private void updateMicSelected(int displaySubject) 
	{
		// Only display subject 2 marks the mic button as selected.
		micButton.setSelected(displaySubject == 2);
	}

	private void findViews() 
	{
		fullDeviceNameView = (TextView) findViewById(R.id.TextViewDeviceName_full);
		channelLabels[0] = (TextView) findViewById(R.id.TextViewDeviceName_1);
		channelLabels[1] = (TextView) findViewById(R.id.TextViewDeviceName_2);
		channelLabels[2] = (TextView) findViewById(R.id.TextViewDeviceName_3);
		channelLabels[3] = (TextView) findViewById(R.id.TextViewDeviceName_4);
		
		infoLabels[0] = (TextView) findViewById(R.id.relay_time_1);
		infoLabels[1] = (TextView) findViewById(R.id.relay_time_2);
		infoLabels[2] = (TextView) findViewById(R.id.relay_time_3);
		infoLabels[3] = (TextView) findViewById(R.id.relay_time_4);

		// Clears every title, including the one for index -1, before any stream is shown.
		setTitleText(-1, "");
		setTitleText(0, "");
		setTitleText(1, "");
		setTitleText(2, "");
		setTitleText(3, "");
	}

	private void updatePlayState(int playable_screen, final PlayerState state) 
	{
		// Out-of-range cells are ignored. Only the selected cell drives the control buttons.
		if((playable_screen >= 0) && (playable_screen < 4)) {
			playStates[playable_screen] = state;
			if(playable_screen == selectedIndex) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						updateControlButtons(state == PlayerState.PLAYING);
					}
				};
				runOnUiThread(r);
			}
		}
	}

	private void startAliveCheck(final boolean[] b) 
	{
		// Stops a running checker by clearing aliveCheckRunning, then joins for at most 6 x 200 ms
		// (about 1.2 s). It stops waiting early if the flag turns true again, and interrupts the
		// thread if it is still alive.
		if((aliveThread != null) && aliveThread.isAlive()) {
			if(aliveCheckRunning) {
				aliveCheckRunning = false;
			}
			for(int tries=0; !destroyed2; ) {
				try {
					if(aliveCheckRunning) {
						break;
					}
					aliveThread.join(200);
					if(++tries > 5) {
						break;
					}
					if(DEBUG) FileLogger.error("MultiStreamView", "waiting for check alive waiting thread joined...("
							+ tries + ")");
				} catch(Exception e) {
					FileLogger.logException("MultiStreamView", e);
				}
			} // wait for aliveThread to finish
			if(aliveThread.isAlive()) {
				FileLogger.error("MultiStreamView", "force kill check alive waiting thread");
				try {
					aliveThread.interrupt();
				} catch(Exception e) {
					FileLogger.logException("MultiStreamView", e);
				}
			}
		}
		aliveCheckRunning = true;
		aliveThread = new Thread(new Runnable() {
			// b must hold at most four entries. Every pending cell needs a non-null connector,
			// because the loop dereferences it.
			boolean[] pending = new boolean[4];
			@Override
			public void run() {
				for(int i=0; i<b.length; i++) {
					pending[i] = b[i];
				}
				if(DEBUG) FileLogger.debug("MultiStreamView", "start check alive waiting thread...");
				// Polls once a second. It ends when no cell is still alive-checking, on
				// interruption, on destroy, or when aliveCheckRunning is cleared.
				for(;;) {
					boolean waiting = false;
					for(int i=0; i<4; i++) {
						if(!aliveCheckRunning) {
							return;
						}
						if(!pending[i]) {
							continue;
						}
						HttpConnector connector = connectors[i];
						if(!connector.isAliveChecking()) {
							pending[i] = false;
							// In single view, only the selected cell is started; other finished
							// cells are just marked done.
							if(!singleView || selectedIndex == i) {
								if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] check alive done, show live...");
								final int play_screen = i;
								// The view mode is captured now. The UI task does nothing if the
								// mode changed or the activity was destroyed before it ran.
								final boolean single = singleView;
								Runnable r = new Runnable() {
									@Override
									public void run() {
										if(destroyed2) {
											return;
										}
										if(single != singleView) {
											return;
										}
										if(single) {
											if(play_screen == selectedIndex) {
												loadSingleScreen(selectedIndex, true);
											}
										} else {
											startPageVideo(play_screen);
										}
									}
								};
								runOnUiThread(r);
							}
						} else {
							waiting = true;
						}
					}
					if(!waiting) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						FileLogger.logException("MultiStreamView", e);
						break;
					}
					if(destroyed2) {
						break;
					}
				}
				if(DEBUG) FileLogger.debug("MultiStreamView", "stop check alive waiting thread.");
				aliveCheckRunning = false;
			}
		});
		aliveThread.start();
	}

	private void layoutScreens() 
	{
		fitLayoutAspect(getCellLayout(0), 4, 3);
		fitLayoutAspect(getCellLayout(1), 4, 3);
		fitLayoutAspect(getCellLayout(2), 4, 3);
		fitLayoutAspect(getCellLayout(3), 4, 3);
	}

	private void setScreenVisible(int playable_screen, boolean streaming) 
	{
		if(streaming) {
			getOverlayView(playable_screen).setVisibility(View.VISIBLE);
			// Only the grid view colours the cell: white behind live video, black otherwise.
			if(!singleView) {
				getScreenLayout(playable_screen).setBackgroundColor(0xffffffff);
			}
			getImageView(playable_screen).setVisibility(View.GONE);
		} else {
			getOverlayView(playable_screen).setVisibility(View.GONE);
			if(!singleView) {
				getScreenLayout(playable_screen).setBackgroundColor(0xff000000);
			}
		}
	}

	private void relayoutScreen(final int index) {
		LinearLayout block_layout = getBlockLayout(index);
		if(block_layout != null) {
			// Posted so the resize runs after the block has been laid out; 400 x 300 keeps the 4:3
			// ratio used in layoutScreens.
			block_layout.post(new Runnable() {
				@Override
				public void run() {
					resizeLayout(index, 400, 300);
				}
			});
		}
	}

	private void showCachedFrame(int i, Bitmap frame) {
		ImageView image_view = getImageView(i);
		// A null frame keeps whatever background the image view already has, but the image still
		// replaces the overlay.
		if(frame != null) {
			Drawable d = new BitmapDrawable(getResources(), frame);
			image_view.setBackground(d);
			if(DEBUG) FileLogger.debug("MultiStreamView", "show cached frame [" + i + "]: "
				+ image_view.getWidth() + "x" + image_view.getHeight());
		} else if(DEBUG) {
			FileLogger.debug("MultiStreamView", "show old cached frame [" + i + "]: "
				+ image_view.getWidth() + "x" + image_view.getHeight());
		}
		getOverlayView(i).setVisibility(View.GONE);
		image_view.setVisibility(View.VISIBLE);
	}
	
	private void relayoutAllScreens() 
	{
		relayoutScreen(0);
		relayoutScreen(1);
		relayoutScreen(2);
		relayoutScreen(3);
	}

	private void setControlsVisible(boolean visible) 
	{
		if(bottomBar == null) {
			return;
		}
		bottomBar.setVisibility(visible? View.VISIBLE:View.INVISIBLE);
	}
}
