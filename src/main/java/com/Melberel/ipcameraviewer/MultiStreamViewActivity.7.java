package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ScreenInfo;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MultiStreamViewActivity extends BaseActivity implements
        SenaoMediaPlayerEventListener, MultiLiveView.PageListener,
        SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.NetworkListener {
    private static final boolean DEBUG = ViewerConfig.DEBUG;

    /**
     * The handler is static and reaches the screen through instance, so any message arriving while
     * instance is null is dropped rather than delivered to a destroyed screen.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (instance == null) return;

            instance.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    //  states
    private ItemNode mGroupItem;
    private Button mBtnRecord;
    private boolean mSV = false;                    //  single view, or multi page
    private boolean mFixedLayout = false;
    private int mSelectedIndex = 0;
    private boolean mPageChanged = false;

    //  for the 4 screens
    private int[] mNumRes = new int[4];
    private int[] mTotalRetry = new int[4];
    private StreamSlot[] mStreamSlots = new StreamSlot[4];
    private CameraStatus[] mCamStates = new CameraStatus[4];
    //  2way audio
    private SenaoAudioSender mAudioSender = null;
    private boolean mAudioSending = false;
    private boolean mAudioStopping = false;

    //  mediaplayers
    private SenaoMediaPlayer[] mPlayers = new SenaoMediaPlayer[4];
    private HttpConnector[] mConnectors = new HttpConnector[4];
    private Button mBtnTalk = null;
    private MultiLiveView liveView = null;
    private boolean isPreview;
    private HttpConnector.AudioInfo[] mAudioInfos;
    private boolean[] mBuffXmission;
    private boolean[] mRendererReady;
    private int[] mSVE;

    private enum PlayerState {
        UNKNOWN, INITING, READY, PLAYING, STOPPING, ERROR,
    };

    private boolean refreshPage(int pageIndex) {
        int total = mGroupItem.children.size();
        // Each page holds 4 items. For example, with 6 items, page 1 covers items 4..7, so slots 0
        // and 1 show items 4 and 5 and slots 2 and 3 are blank. Page 2 is rejected because 8 >= 6.
        // With no items at all, even page 0 is rejected.
        if (pageIndex*4 >= total) {
            FileLogger.error("MultiStreamView", "resumeMultiPage: page index (" + pageIndex + ") out of bound!");
            return false;
        }

        if (mPageChanged) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "resumeMultiPage: op aborted since page has been changed.");
            }
            return false;
        }

        //  re-start player
        boolean[] startAliveChecking = new boolean[4];
        int firstSN = pageIndex * 4;
        if (DEBUG) FileLogger.debug("MultiStreamView", "resumeMultiPage: start page [" + pageIndex + "] from " + firstSN);
        for (int i=firstSN; i<(firstSN+4); ++i) {
            // Item i always lands in screen slot i%4, so item 5 uses slot 1, and so on. Per-slot
            // arrays are indexed by j, never by i.
            int j = i%4;
            if (i >= total) {     //  blank page
                setLoading(false, j);
                setScreenVisible(j, true);
                setPlayState(j, PlayerState.UNKNOWN);
                refreshChannel("", j);
                continue;
            }

            if (getPlayState(j) == PlayerState.ERROR) { //  is error connection?
                stopPlayer(j);
                setLoading(false, j);
                setScreenVisible(j, true);
                updateTitle(j);
                continue;
            }

            DeviceEntry entry = (DeviceEntry)mGroupItem.children.get(i);
            // The connector in the slot must belong to the device listed at this position. A
            // mismatch marks the slot as an error instead of streaming the wrong camera.
            if (mConnectors[j] == null || !mConnectors[j].getDeviceId().equals(entry.deviceId)) { //  is this item the same?
                setPlayState(j, PlayerState.ERROR);
                stopPlayer(j);
                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, mConnectors[j]), j);
                continue;
            }

            if (mConnectors[j].isFwExpired()) {
                FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");

                setPlayState(j, PlayerState.ERROR);
                stopPlayer(j);
                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), j);
                continue;
            }

            if (HttpConnectorBase.isAliveChecking()) {
                FileLogger.info("MultiStreamView", "resumeMultiPage: ["+j+"] wait for alive check done...");
                setLoading(true, j);
                setScreenVisible(j, true);
                refreshChannel("", j);

                // Slots waiting for the alive check are only collected here. A single
                // startAliveCheck call after the loop receives the whole array.
                startAliveChecking[j] = true;
                setPlayState(mSelectedIndex, PlayerState.READY);
                continue;
            }

            if (!mConnectors[j].isOnline()) { //  update camera connect state
                FileLogger.debug("MultiStreamView", "resumeMultiPage: [" + j + "] is offline.");

                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, mConnectors[j]), j);

                setPlayState(j, PlayerState.READY);
                continue;
            }

            if (mPlayers[j] == null) {
                FileLogger.error("MultiStreamView", "resumeMultiPage: no media player [" + j + "] for " + mConnectors[j].getDeviceUid() + "!");
                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, mConnectors[j]), j);

                setPlayState(j, PlayerState.ERROR);
                continue;
            }
            // When audio is enabled for this slot, the loading indicator is not forced on.
            if (!isAudioEnabled(j)) {
                setLoading(true, j);
            }

            if (mPlayers[j].isPlaying()) {
                if (mPlayers[j].isStreaming()) {    //  is it still streaming now?
                    if (DEBUG) FileLogger.debug("MultiStreamView", "stream [" + j + "] still on.");

                    setPlayState(j, PlayerState.PLAYING);
                    setScreenVisible(j, false);
                    if (getImageView(j).getVisibility() != View.VISIBLE) setLoading(false, j);
                    mPlayers[j].checkStreaming();
                    continue;
                }

                String modelName = mConnectors[j].getModelName();
                // An empty model name skips the unsupported-model check, so such a device keeps
                // being retried.
                if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
                    setPlayState(j, PlayerState.ERROR);
                    stopPlayer(j);
                    setLoading(false, j);
                    setScreenVisible(j, true);
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 7, mConnectors[j]), j);
                    continue;
                }

                //  is it streaming fail, to re-request streaming session now?
                int missing = mPlayers[j].getTimeoutIndex();
                if (DEBUG) FileLogger.debug("MultiStreamView", "resumeMultiPage: stream [" + j + "] missing index=" + missing + " ...");
                setLoading(true, j);
                setScreenVisible(j, true);

                // The thresholds match MSG_CONNECT_TIMEOUT. At 3 or more the stream restarts.
                // Below 1 the slot is left exactly as it is. At 1 or 2 the loader is shown and the
                // channel text cleared while the slot waits.
                if (missing >= 3) { //  try start video now
                    if (DEBUG) FileLogger.debug("MultiStreamView", "resumeMultiPage: stream missing, restarting video [" + j + "]...");
                    updateTitle(j);
                    restartStream(j);
                }
                else if (missing < 1) {
                    continue;
                }
            }
            else {
                setScreenVisible(j, true);

                // With cached stream settings, restarting the video is tried first. If that fails,
                // the cache is cleared and the settings are requested again. The answer comes back
                // through messageHandler as message 102.
                if (!mStreamSlots[j].streams.isEmpty()) {
                    if (DEBUG) {
                    	FileLogger.debug("MultiStreamView", "resumeMultiPage: restarting video [" + j + "]...");
                    }
                    if (!restartVideo(j, false)) {
                        FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream info again for [" + j + "]...");
                        mStreamSlots[j].streams.clear();

                        //  request tunnel info again
                        if (!mConnectors[j].getVideoStreamSettings(mConnectors[j], messageHandler, 102)) {
                            FileLogger.error("MultiStreamView", "resumeMultiPage: get video stream settings init failed!");
                            setFrameCache(j, false);
                            stopPlayer(j);
                            setLoading(false, j);
                            refreshChannel(EnViewerUtil.getErrorMessage(this, 3, mConnectors[j]), j);
                            setPlayState(j, PlayerState.READY);
                            continue;
                        }
                        setLoading(true, j);
                    }
                }
                else {  //  request tunnel info again
                    FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream info for [" + j + "]...");
                    if (!mConnectors[j].getVideoStreamSettings(mConnectors[j], messageHandler, 102)) {
                        FileLogger.error("MultiStreamView", "resumeMultiPage: get video stream settings init failed!");
                        setFrameCache(j, false);
                        stopPlayer(j);
                        setLoading(false, j);
                        refreshChannel(EnViewerUtil.getErrorMessage(this, 3, mConnectors[j]), j);
                        setPlayState(j, PlayerState.READY);
                        continue;
                    }
                }
            }
            refreshChannel("", j);
        }

        //  schedule alive checks
        for (int i=0; i<startAliveChecking.length; ++i) {
            if (startAliveChecking[i]) {
                startAliveCheck(startAliveChecking);
                break;
            }
        }
        return true;
    }

    private void scheduleRefresh(final int index) {
        MultiStreamViewActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // In single view, the selected slot's title is drawn in the single-view widgets,
                // which use index 4.
                if (mSV && (index == mSelectedIndex)) {
                	updateTitle(4);
                }
                else {
                	updateTitle(index);
                }
            }
        });
    }

    /**
     * A new formatter is created per call because SimpleDateFormat instances are not thread-safe.
     * The pattern contains no spaces or colons.
     */
    private String currentTimestamp() {
        Date nowDate = new Date();
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return bartDateFormat.format(nowDate);
    }

    /**
     * Only a player that is already playing can be resumed. Otherwise nothing changes and false is
     * returned.
     */
    private boolean resumePlayer(int ind){
        SenaoMediaPlayer mp = mPlayers[ind];
        if (mp == null || !mp.isPlaying()) {
            FileLogger.error("MultiStreamView", "cannot resume streaming while not playing.");
            return false;
        }

        FileLogger.debug("MultiStreamView", "resume player [" + ind + "] now...");
        setPlayState(ind, PlayerState.PLAYING);
        boolean streaming = mp.isStreaming();
        // The placeholder screen stays visible until the player reports it is streaming.
        setScreenVisible(ind, !streaming);

        //  start preview and streaming indicators
        mp.enablePreview(isPreview);

        // Decoding is enabled and the streaming check armed before unpausing, so the first frames
        // after resume are decoded.
        mp.enableDecode(true);
    	mp.checkStreaming();

        mp.pause(false);
        refreshChannel("", ind);
        // A cached frame is only requested when streaming. If none is available but the stream is
        // running, the loader is simply hidden.
        Bitmap shot = streaming?mp.getCachedFrame(false):null;
	      if (DEBUG)FileLogger.debug("MultiStreamView", "resume stream get cached frame [" + ind + "]: " + (shot == null ? "failed" : "done"));
	      if (shot != null) showCachedFrame(ind, shot);
	      else if (mp.isStreaming()) {
	    	  setLoading(false, ind);
	      }

        return true;
    }

	private void updateTalkButton() {
		if (mBtnTalk != null) {
			// Posts to the button's thread, so this may be called from the audio sender callbacks.
			mBtnTalk.post(new Runnable() {
				@Override
				public void run() {
					mBtnTalk.setSelected(mAudioSending);
				}
			});
		}
	}

    private void updateRecordStatus() {
        runOnUiThread(new Runnable() {
            public void run() {
                //  update record state
                refreshRecordState();
            }
        });
    }

    /**
     * In the fixed layout, slot 3 shares the title view and any index outside 0..3 yields null.
     * Otherwise the view comes from liveView, or null when there is none.
     */
    private TextView getStatusTextView(final int index) {
        if (mFixedLayout) {
            switch(index) {
                case 0: return (TextView) findViewById(R.id.TextView_status_01);
                case 1: return (TextView) findViewById(R.id.TextView_status_02);
                case 2: return (TextView) findViewById(R.id.TextView_status_03);
                case 3: return (TextView) findViewById(R.id.TextView_Title);
            }
            return null;
        }
        return (liveView != null) ? liveView.getStatusTextView(index) : null;
    }

    private TextView getSingleStatusTextView() {
        if (mFixedLayout) return (TextView) findViewById(R.id.textViewSingleInfo);
        return (liveView != null) ? liveView.getStatusTextViewSingle() : null;
    }

    private void saveLoginProfile(String deviceUid, HttpConnector.LoginProfile profile, boolean invalid) {
        DeviceDataHelper helper = DeviceDataHelper.getInstance(MultiStreamViewActivity.this);
        IpCamDevice device = helper.getDevice(deviceUid);
        if (device != null) {
            device.firmwareVersion = profile.username;  //  store this name and password
            device.serialNumber = profile.password;
            // A device not in the database is left untouched. selectedIndex stores 0 for invalid
            // credentials and 1 otherwise.
            device.selectedIndex = invalid ? 0 : 1;
            helper.updateCredentials(device);
            helper.clear();
        }
    }

    private void setSlotZoom(float val, int index) {
        mCamStates[index].screenInfo.setZoom(val);
    }

    /**
     * The record button is updated even when no indicator view exists. The indicator for the
     * single view is index 4, and for multi view it is the selected slot.
     */
    private void setRecordIndicator(boolean on) {
        if (mBtnRecord != null) mBtnRecord.setSelected(on);
        ImageView iv = null;
        if (mSV) {
            iv = getRecordIndicatorView(4);
            if (iv == null) return;
            if (!on) iv.setVisibility(View.INVISIBLE);
            else iv.setVisibility(View.VISIBLE);
        }
        else {
            iv = getRecordIndicatorView(mSelectedIndex);
            if (iv == null) return;
            if (!on) iv.setVisibility(View.INVISIBLE);
            else iv.setVisibility(View.VISIBLE);
        }
    }

    private void handleTunnelCallback(HttpConnectorBase.PortMapping mapping) {
        if (mapping == null || mapping.payload == null) {
            FileLogger.error("MultiStreamView", "get tunnel callback illegal info!");
            return;
        }

        if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_RTSP) {
            int index = -1;
            // The slot is found by comparing the connector object itself. If the connector was
            // replaced since the request, no slot matches and the callback is treated as stale.
            for (int i=0; i<4; ++i) {
                if (mConnectors[i] == mapping.payload) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                FileLogger.error("MultiStreamView", "RTSP tunneling stale request for " + ((HttpConnector)mapping.payload).getDeviceName() + ".");
                return;
            }

            String maphost = mapping.message;
            if (maphost == null || maphost.isEmpty()) {
                FileLogger.error("MultiStreamView", "RTSP tunneling [" + index + "] failed.");
                setFrameCache(index, false);
                stopPlayer(index);
                setScreenVisible(index, true);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, mConnectors[index]), index);

                setPlayState(index, PlayerState.READY);
            } else {
                if (maphost.contains("://")) maphost = maphost.split("://")[1];
                if (maphost.endsWith("/")) maphost = maphost.substring(0, maphost.length()-1);
                    HttpConnector.VideoInfo[] entries = mConnectors[index].getVideoInfos();
                if (entries == null) {
                    FileLogger.error("MultiStreamView", "RTSP tunneling [" + index + "] get video info failed!");
                    setPlayState(index, PlayerState.ERROR);
                    stopPlayer(index);
                    setLoading(false, index);
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 12, mConnectors[index]), index);
                } else {
                    String[] userNames = new String[3];
                    String[] passwords = new String[3];
                    String[] pathNames = new String[3];
                    String[] mURLs = new String[3];

                    for (int i=0; i<3; ++i) {
                        userNames[i] = (i < entries.length) ? entries[i].username : "";
                        passwords[i] = (i < entries.length) ? entries[i].password : "";
                        pathNames[i] = (i < entries.length) ? entries[i].path : "";

                        //  notice: rtsp path name starts with '/'
                        String mURI = (userNames[i] == null || userNames[i].isEmpty()) ? "" : (userNames[i]+":"+passwords[i]+"@");
                        mURLs[i] = "rtsp://"+mURI+maphost+((pathNames[i]==null)? "/" : pathNames[i]);

                        //  credentials are masked in the log
                        if(DEBUG)
                        FileLogger.debug("MultiStreamView", "get RTSP tunnel callback ["+index+"] player state "+getPlayStateName(index)
                                +" maphost "+maphost+" URLs="+(mURI.isEmpty() ? mURLs[i] : mURLs[i].replace(mURI, "***@"))+" ("+i+").");

                        //  update videoInfos if available
                        if (i < mStreamSlots[index].streams.size()) {
                            // Only slots that already have a stream entry receive an address.
                            // Extra URLs are discarded.
                            mStreamSlots[index].streams.get(i).address = mURLs[i].toString();
                        }
                    }
                    // mapping.flags is passed on to playStream unchanged.
                    playStream(index, mapping.flags, false); //  start streaming now
                }
            }
        }
        else if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_UPLOAD) {
            HttpConnector.AudioInfo info = (HttpConnector.AudioInfo)mapping.payload;
            // The URL is stored on the audio info even when the callback is rejected below.
            info.url = mapping.message;
            // mapping.flags carries the slot the talk request was made for. The callback is
            // ignored if talking stopped, the selection moved to another slot, or the sender is
            // gone.
            if (!mAudioSending
                    || mapping.flags != mSelectedIndex
                    || mAudioSender == null) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start out of date!");
            } else if (!mAudioSender.startAudioStream(mConnectors[mSelectedIndex], info)) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start failed!");
                mAudioSending = false;
                updateTalkButton();
                showTwoWayAudioFailDialog();
            } else {
                mAudioInfos[mSelectedIndex] = info;
            }
            if (DEBUG) FileLogger.debug("MultiStreamView", "get audio tunnel callback for [" + mapping.flags + "] " + info.url + ".");
        }
        else {
            FileLogger.error("MultiStreamView", "ERROR unsupported media tunneling for " + HostUrls.getPortTypeString(mapping.kind));
        }
    }

    private void setSlotPosition(int index, ScreenInfo.IntPoint point) {
        CameraStatus stat = mCamStates[index];
        stat.screenInfo.setPosition(point);
    }

    private void refreshRecordState() {
        SenaoMediaPlayer mp = mPlayers[mSelectedIndex];
        hideScreenImages();
        // With no player in the selected slot, the indicator shows as off.
        setRecordIndicator(mp != null ? mp.isRecording() : false);
    }

    private void handlePlayerEvent(int type, String message, final int index) {
        // If the timeout message is not a parsable integer, missing stays 1. That only shows the
        // loading indicator and never triggers a restart.
        int missing = 1;
        switch(type) {
            // MSG_PLAY_CONTINUE falls through into the start handling below. The only difference
            // is that updateStreamInfo gets false, meaning a resumed start rather than a first
            // start.
            case 13:    //  MSG_PLAY_CONTINUE
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_PLAY_CONTINUE [" + index + "]");
                }
                // fall through
            case 7:
                // A successful start resets the restart budget used by MSG_CONNECT_TIMEOUT.
                // mTotalRetry is never reset here, so it keeps counting across starts.
                mNumRes[index] = 0;

                // A start report that arrives while the slot is stopping must not flip the slot
                // back to PLAYING.
                if (getPlayState(index) == PlayerState.STOPPING) {
                    if (DEBUG) {
                        FileLogger.info("MultiStreamView", "player start [" + index + "] stopping, play-start aborted.");
                    }
                }
                else {
                    if (DEBUG) {
                        String tips = (type != 13) ? "" : "re";
                        FileLogger.debug("MultiStreamView", "stream [" + index + "] " + tips + "starts now...");
                    }
                    refreshChannel("", index);
                    setScreenBitmap(index, false);
                    setPlayState(index, PlayerState.PLAYING);
                    //  start streaming indicator
                    mPlayers[index].checkStreaming();

                    if (mStreamSlots[index].firstIndex >= 0)
                        updateStreamInfo(index, type == 7);
                }
                break;
            case 5:     //  MSG_PLAY_FAIL
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_PLAY_FAIL [" + index + "]");
                }
                showInfoDialog(index, message);
                break;
            case 9:
                showInfoDialog(index, null);
                break;
            case 11:    //  MSG_RECORD_STOP_STORAGE_FULL
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RECORD_STOP_STORAGE_FULL [" + index + "]");
                }
                stopRecording();
                warnStorageFull();
                break;
            case 10:    //  MSG_CONNECT_TIMEOUT
                try {
                    missing = Integer.parseInt(message);
                } catch (Exception e) {
                }
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_CONNECT_TIMEOUT [" + index + "] " + missing);
                }
                //  state not changed here
                updateRecordStatus();

                // A timeout report of 3 or more counts as a failed stream. mNumRes counts restarts
                // since the last successful start. The first three restarts are attempted, and the
                // fourth shows the info dialog instead.
                if (missing >= 3) {
                    mNumRes[index]++;
                    mTotalRetry[index]++;
                    if (mNumRes[index] > 3) {
                        showInfoDialog(index, null);
                    } else {
                        setLoading(true, index);
                        setScreenVisible(index, true);
                        setScreenBitmap(index, true);
                        restartStream(index);
                    }
                }
                else if (missing>=1 && getPreviewView(index).getVisibility()==View.VISIBLE)
                    setLoading(true, index);
                break;
            case 8:     //  MSG_VIDEO_CHANGE
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_VIDEO_CHANGE [" + index + "]: "+ message);
                }
                refreshScreen(index);
                break;
            case 17:    //  MSG_SURFACE_READY
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_SURFACE_READY [" + index + "]");
                }
                // A new surface starts a fresh count of missing-surface reports.
                mBuffXmission[index] = true;
                mSVE[index] = 0;
                refreshScreen(index);

                boolean available = mPlayers[index] != null && mPlayers[index].isStreaming();
                // The placeholder stays visible unless a player exists and is streaming.
                setScreenVisible(index, mPlayers[index] == null || !available);
                break;
            case 16:    //  MSG_SURFACE_GONE
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_SURFACE_GONE [" + index + "]");
                }
                mRendererReady[index] = false;
                mBuffXmission[index] = false;
                break;
            case 18:    //  MSG_SURFACE_MISSING
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_SURFACE_MISSING [" + index + "]");
                }

                setScreenVisible(index, false);

                //  restart the renderer every third time
                if(mSVE[index] % 3 == 0 && mPlayers[index].isVideoSized()) restartRenderer(index);
                mSVE[index]++;
                break;
            case 19:    //  MSG_RENDERER_LOST
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RENDERER_LOST [" + index + "]");
                }
                //restart renderer
                restartRenderer(index);
                break;
            case 20:    //  MSG_RENDERER_READY
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RENDERER_READY [" + index + "]");
                }
                mRendererReady[index] = true;
                break;
            case 22:    //  MSG_FRAME_KEY1ST
                // Ignored unless the slot is streaming. The loader is hidden 440 ms after the
                // first key frame.
                if (!isPlayerStreaming(index)) {
                    break;
                }
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_FRAME_KEY1ST");
                }
                scheduleHideLoading(index, 440L);      //  show screen for 0.44 secs
                break;
            default:
                break;
        }
    }
}
