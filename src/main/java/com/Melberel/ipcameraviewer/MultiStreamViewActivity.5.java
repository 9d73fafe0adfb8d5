package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.ViewState;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoTextureView;
import java.io.Serializable;
import java.util.ArrayList;

public class MultiStreamViewActivity extends BaseActivity implements
		SenaoMediaPlayerEventListener, MultiLiveView.PageListener,
		SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.NetworkListener {
	private final static String TAG = "MultiStreamView";
	private static final boolean DEBUG = ViewerConfig.debug;

	private final static int STREAM_LIMITATION = 3;
	private static final int MSG_CONN_RTSP = 103;

	/**
	 * Static handler, so messages are routed through the static instance; anything arriving while
	 * instance is null is dropped.
	 */
	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (instance == null)
				return;
			instance.handleUpdateMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	private boolean singleView = false;
	private boolean paused = false;
	private int selectedIndex = 0;
	private boolean pageChanged = false; // cause multi-view page changed
	private int pageIndex = 0; // current view and index bar
								// position
	private int streamCount = 0;

	/**
	 * The per-screen arrays below are indexed by screen slot 0..3; loops bounded by
	 * STREAM_LIMITATION + 1 cover the same four slots.
	 */
	private StreamSlot[] streamSlots = new StreamSlot[4];
	private int[] streamCounts = new int[4];

	private SenaoMediaPlayer[] players = new SenaoMediaPlayer[4];
	private HttpConnector[] connectors = new HttpConnector[4];
	private MultiLiveView liveView = null;

	private boolean scaled; // whether 'current' screen is scaled
	private boolean panning; // whether 'current' screen is panning
	private boolean restoring;
	private boolean locked;
	private boolean audioOn;
	private boolean inputLocked;

	private SenaoTextureView[] textureViews;
	private ImageView[] imageViews;
	private RelativeLayout[] screenContainers; // relative-layout of every camera
	private int currentPage; // current page index
	private boolean[] screenFlags;
	private boolean[] channelOnline;

	private static enum PlayerState {
		UNKNOWN, INITING, READY, PLAYING, STOPPING, ERROR
	}

	public static class CameraStatus {
		public boolean enabled = false;
		public String label = "";
		public ViewState screenInfo = new ViewState();
	}

	/**
	 * firstIndex and modelIndex stay -1 until reloadVideoInfo fills the slot; clearStreamSlot
	 * returns them to -1.
	 */
	private class StreamSlot {
		public ArrayList<StreamInfo> streams;
		public int firstIndex;
		public int modelIndex;

		public StreamSlot() {
			streams = new ArrayList<StreamInfo>();
			firstIndex = -1;
			modelIndex = -1;
		}
	}

	public static class StreamInfo implements Serializable {
		public String address;
		public String label;
		public String name;
		public String address2;
	}

	// ////////////////////// UI feature
	// //////////////////////////////////////////////

	private boolean switchToMulti(boolean force) {
		boolean ret;
		// Both flags are read before singleView is cleared and before locked is set below;
		// computing them later would always see multi mode and a locked state.
		boolean resume = singleView || !locked;
		boolean reset = !locked;
		singleView = false;
		boolean refresh = false;
		Bitmap frame = null;
		FileLogger.debug(TAG, "switchToMulti focused " + selectedIndex + ": "
				+ (force ? "reloading..." : "...") + " index=" + pageIndex);
		stopAllPlayers();
		resetPlayback();
		stopAudioMode();
		setPreview(true, 0); // resume all preview screen
		setPreview(true, 1); // resume all preview screen
		setPreview(true, 2); // resume all preview screen
		setPreview(true, 3); // resume all preview screen
		if (!locked) {
			for (int i = 0; i < STREAM_LIMITATION + 1; i++) {
				refreshScreen(i);
				SenaoMediaPlayer vp = getPlayer(i, false);
				boolean streaming = vp != null && vp.isStreaming();
				setScreenVisible(i, !streaming);
				if (streaming) {
					vp.checkStreaming();
				}
				if (!restoring)
					refreshChannel("", i);
			}
			locked = true;
		} else {
			SenaoMediaPlayer vp = getPlayer(selectedIndex, false);
			boolean streaming = vp != null && vp.isStreaming();
			if (streaming) {
				// When already locked, the last decoded frame is taken before playback is reset so
				// it can be shown on the selected screen while the page reloads.
				frame = players[selectedIndex].getCachedFrame(true);
				if (DEBUG) // get cached frame bitmap
					FileLogger.debug(TAG, "switch multi get cached frame ["
							+ selectedIndex + "]: "
							+ ((frame == null) ? "failed" : "done"));
			}
		}
		liftScreenInFront(-1, audioOn);
		if (paused) {
			if (DEBUG) {
				FileLogger
						.debug(TAG, "switchToMulti fullscreen index " + pageIndex
								+ " (" + streamCount + ")");
			}
			setSingleProgressVisible(false);
			setMultiProgressVisible(true);
		} else if (liveView != null) {
			liveView.setSingleMode(false);
		}
		// enable decoding for all channel
		setDecodeEnabled(0, true);
		setDecodeEnabled(1, true);
		setDecodeEnabled(2, true);
		setDecodeEnabled(3, true);

		if (resume) {
			if (DEBUG)
				FileLogger.debug(TAG, "switch to multi: calculate page index...");
			// Here pageIndex is still a camera index, so it must stay below streamCount before
			// being split into page and slot.
			if (pageIndex >= streamCount) {
				FileLogger.error(TAG, "something wrong with camera enumeration!");
				pageIndex = streamCount - 1;
				refresh = true;
			}
			if (!restoring) {
				// Slot within the page, e.g. camera index 9 gives slot 1.
				selectedIndex = pageIndex % 4;
			}
			// Rounds up, e.g. 9 streams give 2 full pages plus 1, so 3 pages.
			int pageCount = streamCount / 4;
			if (streamCount % 4 > 0)
				pageCount++;
			if (refresh || !restoring) {
				// page index turns from camera index into page number
				pageIndex /= 4;
				if (currentPage != pageIndex) {
					pageChanged = true;
				}
			}
			if (liveView != null) {
				liveView.setPageCount(pageCount);
				liveView.setIndexBarSel(pageIndex);
			}
			if (DEBUG)
				FileLogger.debug(TAG, "switchToMulti [" + selectedIndex
						+ "] index " + pageIndex + "/" + pageCount + " ("
						+ streamCount + ")");
		}
		refreshRecordState();
		// force to reload when no stream or changed page
		if (force || refresh || !resumeMultiPage(pageIndex))
			refresh = true;
		if (force || refresh || pageChanged) {
			if (!reset) {
				// Reached only when the screens were already locked before this switch.
				logReboot();
			}
			if (DEBUG)
				FileLogger.debug(TAG, "reload multi page video now...");
			ret = reloadMultiPage(pageIndex, restoring && reset);
		} else {
			refreshSelected(selectedIndex); // refresh information
			ret = false;
		}
		// restoring applies to a single switch and is cleared once consumed.
		if (restoring) {
			restoring = false;
		}
		if (frame != null) {
			setLoading(true, selectedIndex);
			showCachedFrame(selectedIndex, frame);
		}
		FileLogger.debug(TAG, "switchToMulti done");
		return ret;
	}

	private int indexOfPlayer(SenaoMediaPlayer player) {
		// Returns -1 for null or for a player not held in any of the four slots; the countdown
		// ends at -1 when nothing matches.
		int i = -1;
		if (player == null)
			return i;
		i = 3;
		while (i >= 0) {
			if (player == players[i])
				break;
			i--;
		}
		return i;
	}

	private boolean reloadMultiPage(int index, boolean restored) {
		if (DEBUG)
			FileLogger.debug(TAG, "reload multi player page " + index
					+ (restored ? " restored" : ""));
		stopAllPlayers();
		resetPlayback();
		stopAudioMode();
		setPageReady(false);
		// A restored page keeps its screens, preview and decoding; otherwise everything is
		// released and disabled before the page starts again.
		if (!restored) {
			setControlsVisible(false);
			releaseScreen(0);
			releaseScreen(1);
			releaseScreen(2);
			releaseScreen(3);
			if (DEBUG)
				FileLogger.debug(TAG, "screen clear and player init now...");
			setPreview(false, 0);
			setPreview(false, 1);
			setPreview(false, 2);
			setPreview(false, 3);
			setDecodeEnabled(0, false);
			setDecodeEnabled(1, false);
			setDecodeEnabled(2, false);
			setDecodeEnabled(3, false);
		}
		return startPage(index, restored);
	}

	private void switchToSingle(boolean force) {
		// Switching while already in single view and locked keeps pageIndex as it is, because it
		// already holds a camera index.
		boolean restored = singleView && locked;
		singleView = true;
		if (!restored) {
			// page index turns from page number into camera index
			pageIndex = pageIndex * 4 + selectedIndex;
			if (DEBUG)
				FileLogger.debug(TAG, "switch to single page index=" + pageIndex);
		}
		if (inputLocked) {
			FileLogger.error(TAG, "selecting [" + selectedIndex + "] in progress!");
			inputLocked = false;
		}
		if (pageIndex >= streamCount) {
			FileLogger.error(TAG,
					"something wrong in camera enumeration, reset page index!");
			pageIndex = streamCount - 1;
			selectedIndex = pageIndex % 4;
		}
		SenaoMediaPlayer vp = getPlayer(selectedIndex, false);
		boolean streaming = vp != null && vp.isStreaming();
		Bitmap frame = null;
		if (!locked) {
			for (int i = 0; i < STREAM_LIMITATION + 1; i++) {
				refreshScreen(i);
			}
			setScreenVisible(selectedIndex, !streaming);
			if (streaming) {
				vp.checkStreaming();
			}
			locked = true;
		} else if (streaming) {
			frame = players[selectedIndex].getCachedFrame(true);
			if (DEBUG)
				FileLogger.debug(TAG, "switch single get cached frame ["
						+ selectedIndex + "]: "
						+ ((frame == null) ? "failed" : "done"));
		}
		FileLogger.debug(TAG, "switchToSingle (" + pageIndex + "/" + streamCount
				+ ") focused " + selectedIndex + ": "
				+ (force ? "reloading..." : "..."));
		liftScreenInFront(selectedIndex, !restored);
		if (paused) {
			setSingleProgressVisible(true);
			setMultiProgressVisible(false);
		} else if (liveView != null) {
			liveView.setSingleMode(true);
		}
		// only the focused channel keeps preview and decoding
		for (int i = 0; i < STREAM_LIMITATION + 1; i++) {
			if (i == selectedIndex) {
				setPreview(true, i);
				setDecodeEnabled(i, true);
			} else {
				setPreview(false, i);
				setDecodeEnabled(i, false);
			}
		}
		highlightScreen(-1);
		refreshSingleState();
		if (liveView != null) {
			// In single view each stream is its own page, so the index bar counts streams.
			liveView.setPageCount(streamCount);
			liveView.setIndexBarSel(pageIndex);
		}
		if (frame != null) {
			setLoading(true, selectedIndex);
			showCachedFrame(selectedIndex, frame);
		}
		FileLogger.debug(TAG, "switchToSingle ok");
	}

	// ////////////////////////////// player + screen
	// /////////////////////////////////////

	private RelativeLayout getScreenLayout(int index) {
		// While paused, the four screens are looked up once by id and cached; otherwise they come
		// from liveView. index must be 0..3.
		if (paused) {
			if (screenContainers == null) {
				screenContainers = new RelativeLayout[4];
				screenContainers[0] = (RelativeLayout) 
						findViewById(R.id.relativeLayout_screen_1);
				screenContainers[1] = (RelativeLayout) 
						findViewById(R.id.relativeLayout_screen_2);
				screenContainers[2] = (RelativeLayout) 
						findViewById(R.id.relativeLayout_screen_3);
				screenContainers[3] = (RelativeLayout) 
						findViewById(R.id.relativeLayout_screen_4);
			}
			return screenContainers[index];
		} else {
			return liveView.getScreenLayout(index);
		}
	}

	private boolean startVideo(int index, int cid) {
		setScreenVisible(index, true);

		// A negative cid means no playable stream; the message distinguishes a failed login from a
		// missing stream profile.
		if (cid < 0) {
			FileLogger.error(TAG, "ERROR illegal stream index " + cid);
			String message;
			if (!connectors[index].isLoggedIn(false))
				message = EnViewerUtil.getConnectErrorMessage(this,
						connectors[index]);
			else
				message = EnViewerUtil.getErrorMessage(this, 12,
						connectors[index]);
			refreshChannel(message, index);
			setPlayState(index, PlayerState.ERROR);
			releaseScreen(index);
			setLoading(false, index);
			return false;
		} else if (getPlayState(index) == PlayerState.STOPPING) {
			FileLogger.error(TAG, "device stopping, video play aborted now.");
			return false;
		}
		setLoading(true, index);
		playStream(index, cid, false);
		return true;
	}

	private void updateAllInfo() {
		// Index 4 stands for the single-view info area rather than a screen slot.
		if (singleView) {
			updateInfo(4);
			updateIndicator(4);
		} else {
			for (int i = 0; i < STREAM_LIMITATION + 1; i++) {
				updateInfo(i);
				updateIndicator(i);
			}
		}
	}

	/**
	 * Only the selected screen is tested, so any point outside it gives -1. location receives the
	 * on-screen x and y and needs at least two elements.
	 */
	private int getScreenAtPoint(float x, float y, int[] location) {
		TextureView view = getTextureView(selectedIndex);
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int width = view.getWidth();
		int height = view.getHeight();
		int screen;
		if (new Rect(left, top, width + left, height + top).contains((int) x, (int) y)) {
			screen = selectedIndex;
		} else {
			screen = -1;
		}
		if (DEBUG)
			FileLogger.debug(TAG, "get screen of point: " + screen + " (" + left
					+ "," + top + ")");
		return screen;
	}

	/**
	 * Rebuilds the slot's stream list from at most STREAM_LIMITATION non-null infos. Returns -1
	 * when there is no stream, when no URL rewrite is needed, or when tunneling fails;
	 * infos.length when a port mapping was started; rtsp_index when addresses were rewritten onto
	 * the host's RTSP URL.
	 */
	private int reloadVideoInfo(HttpConnector.VideoInfo[] infos, int index) {
		int ret;
		int[] ports = new int[STREAM_LIMITATION];
		String[] urls = new String[STREAM_LIMITATION];
		String[] uris = new String[STREAM_LIMITATION];
		String[] rest = new String[STREAM_LIMITATION];
		String[] users = new String[STREAM_LIMITATION];
		String[] pwds = new String[STREAM_LIMITATION];
		String[] names = new String[STREAM_LIMITATION];
		int j = 0;
		HttpConnector.VideoInfo info;
		int rtsp_index = infos.length - 1;
		StreamInfo stream;
		HostUrls hostUrls = connectors[index].getHostUrls();
		for (int i = 0; i < names.length; i++) {
			names[i] = "";
			rest[i] = "";
			users[i] = null;
			pwds[i] = null;
		}
		streamSlots[index].streams.clear();
		for (int i = 0; i < infos.length; i++) {
			info = infos[i];
			// Skipped entries do not consume a slot; j counts only accepted streams.
			if (info == null || info.url == null) {
				FileLogger.error(TAG, "reload video info ERROR null videoinfo[" + i
						+ "] in list!");
				continue;
			}
			if (j >= STREAM_LIMITATION) {
				FileLogger.error(TAG,
						"reload video info ERROR retrieved info list size > 3 ?!");
				hostUrls.setRtspUrl(urls[STREAM_LIMITATION - 1].toString());
				break;
			}
			names[j] = "[" + info.codec + "]" + info.resolution;
			ports[j] = info.port;
			urls[j] = info.url;
			uris[j] = info.path;
			users[j] = info.username;
			pwds[j] = info.password;
			stream = new StreamInfo();
			String url_user_realm = "";
			if (users[j] != null && !users[j].isEmpty()) {
				url_user_realm = users[j] + ":" + pwds[j] + "@";
			}
			String ip = info.url;
			if (ip != null) {
				if (ip.contains("://")) {
					ip = ip.split("://")[1];
				}
				if (ip.endsWith("/")) {
					ip = ip.substring(0, ip.length() - 1);
				}
				ip = "rtsp://" + url_user_realm + ip
						+ ((info.path != null) ? info.path : "");
			} else {
				ip = "";
			}
			stream.address = ip;
			stream.label = names[j].toString();
			stream.name = info.codec;
			stream.address2 = info.resolution;
			streamSlots[index].streams.add(stream);
			j++;

			if (j >= STREAM_LIMITATION) {
				FileLogger.error(TAG,
						"reload video info ERROR retrieved info list size > 3 ?!");
				break;
			}
		}
		if (DEBUG)
			FileLogger.debug(TAG, "reload video info [" + index + "] player state="
					+ getPlayStateName(index));
		int size = streamSlots[index].streams.size();
		// With no usable stream the screen shows the error message and stays visible with loading
		// stopped.
		if (size == 0) {
			FileLogger.error(TAG,
					"reload video info ERROR retrieve video stream profile failed.");
			refreshChannel(EnViewerUtil.getErrorMessage(this, 12,
					connectors[index]), index);
			setFrameCache(index, false);
			releaseScreen(index);
			setScreenVisible(index, true);
			setLoading(false, index);
			return -1;
		}
		streamSlots[index].firstIndex = rtsp_index;
		streamSlots[index].modelIndex = -1;
		streamCounts[index] = size;
		connectors[index].getHostUrls().rtspLocalPort = ports[rtsp_index];
		String rtsp_url = hostUrls.getRtspUrl();
		String firstUrl = streamSlots[index].streams.get(rtsp_index).address;
		// A null URL, or one equal to the first stream address, leaves the addresses as built.
		if (rtsp_url == null || firstUrl.equals(rtsp_url)) {
			ret = -1;
		} else if (rtsp_url.length() == 0) {
			FileLogger.debug(TAG, "reload video info start tunneling for [" + index
					+ "] " + urls[rtsp_index] + " (" + rtsp_index + ")");
			if (!connectors[index].mapPort(connectors[index], rtsp_index,
					ports[rtsp_index], messageHandler, MSG_CONN_RTSP)) {
				FileLogger.error(TAG, "reload video info start tunneling for "
						+ rest[rtsp_index] + " failed!");
				setFrameCache(index, false);
				releaseScreen(index);
				setLoading(false, index);
				refreshChannel(EnViewerUtil.getErrorMessage(this, 3,
						connectors[index]), index);
				setScreenVisible(index, true);
				return -1;
			}
			ret = infos.length;
		} else {
			// append user/pwd to RTSP URLs
			for (int i = 0; i < 3; i++) {
				String user_realm = "";
				if (users[i] != null && !users[i].isEmpty()) {
					user_realm = users[i] + ":" + pwds[i] + "@";
				}
				String ip = rtsp_url;
				if (ip != null) {
					if (ip.contains("://")) {
						ip = ip.split("://")[1];
					}
					if (ip.endsWith("/"))
						ip = ip.substring(0, ip.length() - 1);
					ip = "rtsp://" + user_realm + ip
							+ ((uris[i] == null) ? "/" : uris[i]);
				} else {
					ip = "";
				}
				rest[i] = ip;
				if (DEBUG)
					FileLogger.debug(TAG, "reload [" + index + "] RTSP URL [" + i
							+ "] " + rest[i]);
				if (uris[i] != null) {
					streamSlots[index].streams.get(i).address = rest[i].toString();
					if (DEBUG)
						FileLogger.debug(TAG, "reload [" + index + "] stream [" + i
								+ "] changed to " + rest[i]);
				}
			}
			ret = rtsp_index;
		}
		return ret;
	}

	// ////////////////////// realtime info
	// ///////////////////////////////////////////////

	private void updateTitle(int index) {
		TextView tv = null;
		String text = "";
		// Index 4 shows the selected channel's URL in the single-view status text.
		if (index == 4) {
			text = getStreamUrl(selectedIndex);
			tv = getSingleStatusTextView();
			if (tv == null) {
				return;
			} else if (text == null || text.isEmpty()) {
				text = "";
			} else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			tv = getStatusTextView(index);
			if (tv == null) {
				return;
			}
			text = getStreamUrl(index);
			if (text != null && !text.isEmpty()) {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
				return;
			}
			text = "";
		}
		// A null or empty URL hides the text view and clears its text.
		tv.setText(text);
		tv.setVisibility(View.GONE);
	}

	// //////////////////////// player data /////////////////////////////////
	private ImageView getImageView(int index) {
		if (paused) {
			if (imageViews == null) {
				imageViews = new ImageView[4];
				imageViews[0] = (ImageView) 
						findViewById(R.id.ImageView2_1);
				imageViews[1] = (ImageView) 
						findViewById(R.id.ImageView2_2);
				imageViews[2] = (ImageView) 
						findViewById(R.id.ImageView2_3);
				imageViews[3] = (ImageView) 
						findViewById(R.id.ImageView2_4);
			}
			return imageViews[index];
		} else {
			return liveView.getPreviewImageView(index);
		}
	}

	private void clearStreamSlot(int index) {
		streamSlots[index].firstIndex = -1;
		streamSlots[index].modelIndex = -1;
		streamSlots[index].streams.clear();
	}

	private SenaoTextureView getTextureView(int id) {
		if (paused) {
			if (textureViews == null) {
				textureViews = new SenaoTextureView[4];
				textureViews[0] = (SenaoTextureView) 
						findViewById(R.id.SurfaceView_1);
				textureViews[1] = (SenaoTextureView) 
						findViewById(R.id.SurfaceView_2);
				textureViews[2] = (SenaoTextureView) 
						findViewById(R.id.SurfaceView_3);
				textureViews[3] = (SenaoTextureView) 
						findViewById(R.id.SurfaceView_4);
			}
			return textureViews[id];
		} else {
			return liveView.getSurfaceView(id);
		}
	}

	/**
	 * A negative index means the selected screen. Resets zoom and pan to the full frame, 0..1 on
	 * both axes.
	 */
	private void resetScale(int index) {
		if (index < 0) {
			index = selectedIndex;
		}
		SenaoMediaPlayer vp = players[index];
		if (vp == null)
			return;
		if (DEBUG)
			FileLogger.debug(TAG, "reset scale [" + index + "]");
		scaled = false;
		panning = false;
		vp.setupScope(0.0f, 0.0f, 1.0f, 1.0f);
	}

	private void updateSingleInfo() {
		updateInfo(4);
	}

	/**
	 * Creates the player for a slot on first use; visible only matters at creation. Every call
	 * also refreshes channelOnline for that slot from surface availability. Ids outside 0..3 give
	 * null.
	 */
	private SenaoMediaPlayer getPlayer(int id, boolean visible) {
		switch (id) {
		case 0:
			if (players[0] == null) {
				players[0] = SenaoMediaPlayer.getInstance(this,
						getTextureView(0), 0, visible);
			}
			if (players[0] != null) { // update screen online
				channelOnline[0] = players[0].isSurfaceAvailable();
			}
			return players[0];
		case 1:
			if (players[1] == null) {
				players[1] = SenaoMediaPlayer.getInstance(this,
						getTextureView(1), 1, visible);
			}
			if (players[1] != null) { // update screen online
				channelOnline[1] = players[1].isSurfaceAvailable();
			}
			return players[1];
		case 2:
			if (players[2] == null) {
				players[2] = SenaoMediaPlayer.getInstance(this,
						getTextureView(2), 2, visible);
			}
			if (players[2] != null) { // update screen online
				channelOnline[2] = players[2].isSurfaceAvailable();
			}
			return players[2];
		case 3:
			if (players[3] == null) {
				players[3] = SenaoMediaPlayer.getInstance(this,
						getTextureView(3), 3, visible);
			}
			if (players[3] != null) { // update screen online
				channelOnline[3] = players[3].isSurfaceAvailable();
			}
			return players[3];
		}
		return null;
	}
}
