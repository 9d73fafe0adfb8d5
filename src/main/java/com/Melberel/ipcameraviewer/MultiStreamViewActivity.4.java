package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import java.io.Serializable;
import java.util.ArrayList;

public class MultiStreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener,
        MultiLiveView.PageListener, SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener {
	private static final String TAG = "MultiStreamView";
	private static final boolean DEBUG = ViewerConfig.debug;
	private static final int MAX_SCREEN = 4;
	private static final int DURATION = 480;
	private static final int MAX_ITEMS_PER_PAGE = MAX_SCREEN;
	
	private boolean singleView=false;
	private boolean paused=false;
	private CountDownTimer hideTimers[] = new CountDownTimer[MAX_SCREEN];
	/**
	 * Each of these literals holds four entries, one per screen, so they must match MAX_SCREEN.
	 */
	private int durations[] = new int[] {DURATION,DURATION,DURATION,DURATION};
	private boolean relayFlags[] = new boolean[] {false, false, false, false};
	private int selectedIndex =0;
	private boolean restoring;
	private boolean pageChanged=false;
	private boolean switchingMode;
	private int pageIndex=0;
	private int[] retryCounts = new int[MAX_SCREEN];
	private int[] totalRetryCounts = new int[MAX_SCREEN];
	private long startTime = 0;
	private ItemNode streamList;
	private Bitmap blankBitmap= null;
	
	// for audio send
	private SenaoAudioSender audioSender=null;
	private boolean audioActive=false;
	private boolean destroyed2=false;
	
	// enums
	private enum PlayerState {UNKNOWN, INITING, READY, PLAYING, STOPPING, ERROR};

	
	// variables
	private HttpConnector.AudioInfo[] audioInfos;
	private SenaoMediaPlayer players[] = new SenaoMediaPlayer[MAX_SCREEN];
	private PlayerState playStates[];
	private HttpConnector connectors[] = new HttpConnector[MAX_SCREEN];
	private StreamSlot streamSlots[] = new StreamSlot[MAX_SCREEN];
	private boolean aliveCheckRunning;
	private Thread aliveThread;
	
	private MultiLiveView liveView=null;
	private ImageView[] screenImages;
	private LinearLayout[] screenLayouts;
	private boolean[] activeFlags;
	private LinearLayout[] infoLayouts;
	
	// handlers
	private static Handler messageHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance == null) return;

			instance.handleUpdateMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * Stream list cached per screen. An index of -1 means no stream has been chosen.
	 */
	private class StreamSlot {
		public ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();
		public int firstIndex = -1;
		public int modelIndex = -1;
	}
	
	public static class StreamInfo implements Serializable {
		public String name;
		public String address;
		public String address2;
		public String label;
		
	}
	
	// main
	private boolean prepareMultiPage(int page) {
		updateControlButtons(false);
		if (liveView != null) {
			liveView.multiStreamInfoText.setText("");
		}
		
		// Ends any earlier alive-check thread before this page's connectors are read.
		waitAliveThread();
    	int deviceCount = streamList.children.size();
        // A page is rejected only when its first slot lies past the list. With 6 devices, page 1
        // starts at 4 and is shown, while page 2 starts at 8 and returns false.
        if ((page*MAX_ITEMS_PER_PAGE>=deviceCount)){
        	FileLogger.error(TAG, "prepareMultiPage: page index (" + page + ") out of bound!");        	
			return false;
        }
    	boolean[] needAliveCheck = new boolean[MAX_SCREEN];
    	if (DEBUG) {
    		FileLogger.debug(TAG, "prepareMultiPage: start page [" + page + "] from " + (page*MAX_ITEMS_PER_PAGE) + ", total " + deviceCount);
    	}
        // Covers the four device indices of this page, and rem maps each one to a screen. For page
        // 1, i runs 4..7 and rem runs 0..3. With 6 devices, screens 2 and 3 fall into the
        // empty-slot branch below.
        for (int i = page*MAX_ITEMS_PER_PAGE; i < (page*MAX_ITEMS_PER_PAGE)+MAX_ITEMS_PER_PAGE; i++){
			int rem = i%MAX_ITEMS_PER_PAGE;
			setScreenVisible(rem, true);
			
			audioInfos[rem] = null;			
			// A running relay timer is cancelled, its duration restored, and its label cleared
			// before the screen is reused.
			if ((relayFlags[rem] == true) && (hideTimers[rem] != null)) {
				hideTimers[rem].cancel();
				hideTimers[rem] = null;
				durations[rem] = DURATION;
				this.setLabelText(rem, "");
			}
			
			getScreenImageView(rem).setImageBitmap(blankBitmap);
			refreshChannel("", rem);

			// Retry counters restart for every screen on a new page.
			retryCounts[rem] = totalRetryCounts[rem] = 0;
			startTime = System.currentTimeMillis();
			// reset stream slots
			if (i >= deviceCount) {
				connectors[rem] = null;
				streamSlots[rem].firstIndex = -1;
				streamSlots[rem].modelIndex = -1;
				streamSlots[rem].streams.clear();
				setTitleText(rem, "");
				players[rem] = null;
	            setPlayState(rem, PlayerState.UNKNOWN);
				continue;
			}
			// get device index and connector
			if (DEBUG) FileLogger.debug(TAG, "prepareMultiPage: load video [" + i + "] for screen [" + rem + "] page ["+ page + "] ...");
    		DeviceEntry ce = (DeviceEntry) streamList.children.get(i);
			if (DEBUG) {
				FileLogger.debug(TAG, "prepareMultiPage: get connector [" + rem +"] for " + ce.deviceId);
			}
			// Cached stream info is dropped only when a different device lands on this screen.
			// When the same device stays on the same screen, its connector and stream list are
			// kept.
			if ((connectors[rem] == null) || !connectors[rem].getDeviceId().equals(ce.deviceId)) {
				streamSlots[rem].firstIndex = -1;
				streamSlots[rem].modelIndex = -1;
				streamSlots[rem].streams.clear();

			    connectors[rem] = HttpConnector.getInstance(ce.deviceId);
			    if (connectors[rem] == null) {
		        	FileLogger.error(TAG, "prepareMultiPage: ERROR load multi video fails ["+rem+"]!");
		        	String error = EnViewerUtil.getErrorMessage(this, 3, connectors[rem]);
		            refreshChannel(error, rem); //ERROR: multi view problem
		            setPlayState(selectedIndex, PlayerState.ERROR);
		            continue;	// not able to play
			    }
			}
			// update static info
			refreshTitle(rem);
			// get handle for player

	        players[rem] = this.getPlayer(rem, false);
		    PlayerState state = playStates[rem] = PlayerState.READY;
		    String modelName = connectors[rem].getModelName();
		    HttpConnector conn = connectors[rem];
		    // While a global alive check is in progress, online state is not read. The screen is
		    // only marked, and one check for all marked screens starts after the loop.
		    if(HttpConnectorBase.isAliveChecking()) {
		    	FileLogger.info(TAG, "prepareMultiPage: [" + rem + "] wait for alive check done...");
		    	needAliveCheck[rem] = true;
		    } else {
		    	if (!connectors[rem].isOnline()) {
		        	FileLogger.info(TAG, "prepareMultiPage: [" + rem + "] device " + ce.displayName + " not online");
		    		String error = EnViewerUtil.getConnectErrorMessage(this, connectors[rem]);
		            refreshChannel(error, rem); //ERROR: multi view problem
		        } else {
			    	// An empty model name skips the unsupported-model check.
			    	if (!modelName.isEmpty()) {
			        	if (ViewerConfig.isUnsupportedModel(modelName)) {
					    	ProgressBar pb = getProgressBar(rem);
			        		pb.setVisibility(View.GONE);
				        	String error = EnViewerUtil.getErrorMessage(this, 7, connectors[rem]);
				            refreshChannel(error, rem);
				            FileLogger.info(TAG, "prepareMultiPage: unsupported device [" + rem + "] " + ce.displayName + " (" + modelName + ")");
			                setPlayState(rem, PlayerState.ERROR);
			                continue;	// not able to play
			        	}
			        }
			    	// go on if connect successfully
			        if (players[rem] == null) {
			        	FileLogger.error(TAG, "prepareMultiPage: no media player [" + rem + "] for " + ce.displayName + "!");
			        	String error = EnViewerUtil.getErrorMessage(this, 3, connectors[rem]);

				        setPlayState(rem, PlayerState.ERROR);
			            refreshChannel(error, rem); //ERROR: multi view problem
			        }
			        // Online devices leave the loop here, so the state update below runs only for
			        // a pending alive check or an offline device.
			        continue;
		        }
		    }
			setPlayState(selectedIndex, state);
        }
        // startAliveCheck runs at most once, and it gets the whole array of marked screens.
        for (int i = 0; i < MAX_SCREEN; i++) {
        	if (needAliveCheck[i]) {
        		startAliveCheck(needAliveCheck);
        		break;
        	}
        }
        refreshTitle(-1);
        
        resetAllScreens();
        return true;
	}
	
	private void stopAudio() {
		// The flag is cleared even when no sender exists.
		audioActive=false;
	    if(audioSender == null)
	    	return;
	    if (DEBUG) FileLogger.debug(TAG, "stop audio");
    	// release audio send
    	audioSender.stopAudioStream();
		updateRecordButton();
	}
	
	private ProgressBar getProgressBar(int index) {
		// While paused, views are looked up by id in the activity layout instead of through
		// liveView. An index outside 0..3 gives null.
		if (paused) {
			int pbId;
			switch(index) {
			case 0: pbId = R.id.progressBar_1; break;
			case 1: pbId = R.id.progressBar_2; break;
			case 2: pbId = R.id.progressBar_3; break;
			case 3: pbId = R.id.progressBar_4; break;
			default: return null;
			}
			return (ProgressBar)findViewById(pbId);		
		}
		return liveView==null? null: liveView.getProgressBar(index);
	}
	
	private void onConnectionFailed(int index, String msg) {
        if (DEBUG) FileLogger.debug(TAG, "[" + index + "] connection failed, aborted.");
        updateRecordStatus();
        this.setFrameCache(index, false);
        // The player is stopped before the screen bitmap and error text are shown over it.
        this.stopPlayer(index);
        setLoading(false, index);
        setScreenVisible(index, true);
        setScreenBitmap(index, true);
        int err = 0;
        String err_msg = null;
        if (msg != null) {
        	// message format: "<code>::<text>"
        	try {
	        	String msgs[] = msg.split("::");
	        	err = Integer.parseInt(msgs[0]);
	        	err_msg = msgs[1];
        	} catch(Exception e) {}
        	FileLogger.info(TAG, "connection failure: " + (err!=0?(err + " ("+err_msg+")"):"(unknown)"));
        }
        // The text shown always carries a code. "12::timeout" shows (12), and null or unparsable
        // input shows (-900).
        if (err == 0) err = -900;	// unknown error
        refreshChannel(getResources().getString(R.string.UIDConnectError) + " ("+err+")" , index);
		return;
	}
	
	private void stopPlayer(int index) {
		PlayerState state;
		PlayerState st = this.getPlayState(index);
		SenaoMediaPlayer player = this.players[index];
		// With no player, the state becomes UNKNOWN.
		if (player == null) {
			state = PlayerState.UNKNOWN;
		} else {
			// A player in UNKNOWN or ERROR is stopped unconditionally, and its state is left
			// unchanged. Other players pass through STOPPING only while playing and then end as
			// READY.
			if ((st == PlayerState.UNKNOWN) || (st == PlayerState.ERROR)) {
				if (DEBUG) FileLogger.debug(TAG, "stopping [" + index + "]: " + this.getPlayStateName(index));
				player.enableFrameCache(false);
				player.stop();
				player.clearScreen();
				updateRecordStatus();
				return;
			}
			if (DEBUG) FileLogger.debug(TAG, "stop player [" + index + "] now...");
			if (player.isPlaying()) {
				setPlayState(index, PlayerState.STOPPING);			
				player.stop();
			}
			player.clearScreen();
			updateRecordStatus();
			state = PlayerState.READY;
		}
		setPlayState(index, state);
		return;
	}
	
	private LinearLayout getProgressLayout(int index) {
		if (paused) {
			// The paused lookups are cached after the first call. The index is not range-checked,
			// so it must be 0..3.
			if (infoLayouts == null) {
				infoLayouts = new LinearLayout[MAX_SCREEN];
				infoLayouts[0] = (LinearLayout)findViewById(R.id.linearLayout_progress_1);
				infoLayouts[1] = (LinearLayout)findViewById(R.id.linearLayout_progress_2);
				infoLayouts[2] = (LinearLayout)findViewById(R.id.linearLayout_progress_3);
				infoLayouts[3] = (LinearLayout)findViewById(R.id.linearLayout_progress_4);
			}
			return infoLayouts[index];		
		}
		return liveView.getProgressLayout(index);
		
	}
	
	private boolean reloginConnector(String username, String password, int index) {
        String err = null;
        // Only screens 0..3 that have a connector can log in again. Any other index is logged and
        // gives false.
        if ((index >= 0) && (index < MAX_SCREEN)) {
		    if (connectors[index] != null) {
		    	connectors[index].updateLoginProfile(username, password, true);
	            saveLoginProfile(connectors[index].getDeviceId(), connectors[index].getLoginProfile(), connectors[index].getHostUrls().isSslApi());
	            // The fresh stream settings come back through messageHandler as message 102.
	            connectors[index].getVideoStreamSettings(connectors[index], messageHandler, 102);
	    		return true;
		    }
		    err = "cannot relogin with null connector!";
        } else {
        	err = "cannot relogin for illegal index!";
        }
        FileLogger.error(TAG, err);
		return false;
	}
	  
	private void stopRecordingIfAny() {
		// A negative selection means no screen is selected, so there is nothing to stop.
		if (selectedIndex < 0) return;
		SenaoMediaPlayer player = players[selectedIndex];
		if ((player != null) && player.isRecording()) {
			player.stopRecording();
			setRecordIndicator(false);
		}
	}

	private ImageView getRecordImageView(int index) {
		int id;
		switch(index) {
		case 0: id = R.id.ImageViewRecord_1; break;
		case 1: id = R.id.ImageViewRecord_2; break;
		case 2: id = R.id.ImageViewRecord_3; break;
		case 3: id = R.id.ImageViewRecord_4; break;
		// Ids exist for indices 0..4, and any other index gives null.
		case 4: id = R.id.ImageViewRecord_5; break;
		default: return null;
		}
		return (ImageView)findViewById(id);
	}
	
	private void stopAllRequests(boolean clearTunnel) {
		HttpConnector.stopRequests(messageHandler);
		cancelPendingMessages();
		// Tunnels are closed only when the caller asks for it. Otherwise only requests and queued
		// messages are cancelled.
		if (clearTunnel == true) {
			HttpConnectorBase.closeTunnels();
		}
		return;
	}
	
	private long getRecordedTime() {
		SenaoMediaPlayer player = players[this.selectedIndex];
		// Gives 0 when the selected screen has no player.
		return player!=null? player.getRecordedTime(): 0;
	}
	
	private void updateScreenInfo(int newSelected) {
		for (int i = 0; i < MAX_SCREEN; i++) {
			LinearLayout view = getBlockLayout(i);
			int resId = (i == newSelected)? R.drawable.screen_border_sel_style: R.drawable.screen_border_style;
			view.setBackgroundResource(resId);
		}
		// find the most suitable stream to display
		if (liveView!=null){
			if (DEBUG) FileLogger.debug(TAG, "player program ["+ this.selectedIndex + "] gets stream info (" + streamSlots[selectedIndex].streams.size() + ")");
			int idx = streamSlots[selectedIndex].streams.size();
			// The selected screen must hold a real device on the current page. With 6 devices on
			// page 1, 6-1-4 = 1, so only screens 0 and 1 qualify.
			if ((idx > 0) && (selectedIndex <= (streamList.children.size()-1 - (pageIndex * MAX_ITEMS_PER_PAGE)))) {
				idx--;
				// If firstIndex points past the stream list, it is pulled back to the last stream.
				if (idx < streamSlots[selectedIndex].firstIndex) {
					streamSlots[selectedIndex].firstIndex = idx;
				}
				StreamInfo stream = streamSlots[selectedIndex].streams.get(streamSlots[selectedIndex].firstIndex);
				if (stream != null) {
					liveView.multiStreamInfoText.setText(stream.address2 + "(" + stream.label + ")@" + connectors[selectedIndex].getLinkTypeString());
				}
			} else {
				liveView.multiStreamInfoText.setText("");
			}
		}
		resetPlayers();
		return;
	}
	
	/**
	 * Clears the run flag, then polls every 100 ms until the thread exits. An exception while
	 * sleeping stops the wait early.
	 */
	private void waitAliveThread() {
		if (aliveCheckRunning) {
	    	aliveCheckRunning = false;
	    }
	    while ((aliveThread!=null)&&aliveThread.isAlive()) {
		    try {
				Thread.sleep(100);
			} catch (Exception e) {
				FileLogger.logException(TAG, e);
				break;
			}
	    }
	}
	  
	private ImageView getScreenImageView(int index) {
		if (paused) {
			if (screenImages == null) {
				screenImages = new ImageView[MAX_SCREEN];
				screenImages[0] = (ImageView)findViewById(R.id.ImageView_1);
				screenImages[1] = (ImageView)findViewById(R.id.ImageView_2);
				screenImages[2] = (ImageView)findViewById(R.id.ImageView_3);
				screenImages[3] = (ImageView)findViewById(R.id.ImageView_4);
			}
			return screenImages[index];
		}
		return liveView.getImageView(index);
	}
	
	private void reloadTexture(int index) {
		// In single view, only the selected screen is reloaded.
		if (singleView && (index != selectedIndex)) return;
		if (DEBUG) {
			FileLogger.warn(TAG, "[" + index + "] missing texture, reload it now...");
		}
		TextureView tv = this.getTextureView(index);
		ImageView iv = this.getScreenImageView(index);
		ImageView rv = this.getImageView(index);
		RelativeLayout rl = (RelativeLayout)tv.getParent();

		// Removing and re-adding all three views recreates the texture. The add order keeps both
		// image views drawn above the texture, since later children draw on top.
		rl.removeView(tv);
		rl.removeView(iv);
		rl.removeView(rv);
		rl.addView(tv);
		rl.addView(iv);
		rl.addView(rv);
	}
	
	private void switchMode(int index, boolean toSingle) {
		switchingMode = true;
		// Waits for a restore to finish, polling every 100 ms, and gives up once the activity is
		// destroyed. A sleep exception is logged and the wait continues.
		while (restoring) {
			try {
				Thread.sleep(100);
				if (destroyed2)	break;
			} catch (Exception e) {
				FileLogger.logException(TAG, e);
			}
		}
		FileLogger.debug(TAG, "switchMode " + index);
		if (toSingle) {
			if ((connectors[index] == null) || (players[index] == null)) {
				return;
			}
			switchToSingle(pageChanged);
			resetFlag(toSingle);
			if (liveView != null) {
				StreamSlot ss = streamSlots[index];
				this.liveView.singleInfoText.setText("");
				if (ss.firstIndex >= 0) {
					if (ss.streams.size() == 0) {
						return;
					}
					StreamInfo si = ss.streams.get(ss.firstIndex);
					this.liveView.singleInfoText.setText(si.address2 + "(" + si.label + ")@" + connectors[index].getLinkTypeString());
				}				
			}
		} else {
			switchToMulti(pageChanged);
			resetFlag(!toSingle);
			if (liveView != null) {
				this.liveView.multiStreamInfoText.setText("");
				if (streamSlots[index].firstIndex < 0) {
					this.liveView.multiStreamInfoText.setText("");
				} else {
					if (streamSlots[index].streams.size() == 0) {
						return;
					}
				    StreamInfo si = streamSlots[index].streams.get(streamSlots[index].firstIndex);
				    this.liveView.multiStreamInfoText.setText(si.address2 + "(" + si.label + ")@" + connectors[index].getLinkTypeString());
				}
			}
		}
		if (pageChanged) {
			pageChanged = false;
		}
		resetAllScreens();
		switchingMode = false;
		FileLogger.debug(TAG, "switchMode done");
		return;
	}
	
	private LinearLayout getBlockLayout(int index) {
		if (paused) {
			if (screenLayouts == null) {
				screenLayouts = new LinearLayout[MAX_SCREEN];
				screenLayouts[0] = (LinearLayout)findViewById(R.id.linearLayout_block_1);
				screenLayouts[1] = (LinearLayout)findViewById(R.id.linearLayout_block_2);
				screenLayouts[2] = (LinearLayout)findViewById(R.id.linearLayout_block_3);
				screenLayouts[3] = (LinearLayout)findViewById(R.id.linearLayout_block_4);
			}
			return screenLayouts[index];
		}
		return liveView.getBlockLayout(index);		
	}	

	/**
	 * All players are stopped and detached from the arrays before any instance is released.
	 * Recording on the selected player is ended first, while its reference still exists.
	 */
	private void releasePlayers() {
		stopRecordingIfAny();
		SenaoMediaPlayer sm[] = new SenaoMediaPlayer[MAX_SCREEN];
		for (int i = 0; i < MAX_SCREEN; i++) {
			if (this.players[i] != null) {
				this.players[i].enableFrameCache(false);
				FileLogger.debug(TAG, "releasePlayer[" + i + "][stop]");
				players[i].stop();
			}
			sm[i] = this.players[i];
			players[i] = null;
	        this.playStates[i] = PlayerState.UNKNOWN;
		}
		for (int i = 0; i < MAX_SCREEN; i++) {
			if (sm[i] != null) {
				FileLogger.debug(TAG, "releasePlayer[" + i + "][release]");
				SenaoMediaPlayer.releaseInstance(sm[i]);
			}
		}
		FileLogger.debug(TAG, "releasePlayer done");
	}
}
