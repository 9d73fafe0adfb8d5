package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.k.DeviceEntry;
import com.Melberel.ipcameraviewer.k.EnViewerUtil;
import com.Melberel.ipcameraviewer.k.ItemNode;
import com.Melberel.ipcameraviewer.k.ViewState;
import com.Melberel.ipcameraviewer.k.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoTextureView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shows up to four camera streams per page, with one player, connector, state and stream slot per
 * screen index 0..3.
 */
public class MultiStreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener, MultiLiveView.LiveViewListener,
        SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener {

    /**
     * Must stay within 0..3, and is checked on restore.
     */
    private int mCurSelectIndex = 0;    // the video index (0~3) that is current selected
    private int mPageIndex = 0;         // the page index of the videos
    private int mSavedPageIndex;
    private static final boolean DEBUG = ViewerConfig.debug;

    private boolean mIsPause = false;
    private boolean m4VideoMode = false;

    private int[] retry = new int[4];   // the retry count of each video view
    private int[] maxRetry = new int[4];
    private long mRestartTime = 0L;
    private ItemNode mStreamList;
    /**
     * Cached stream list per screen. An empty list makes the next start request settings first.
     */
    private StreamSlot[] mStreamInfo = new StreamSlot[4];   // store video streams for each screen
    private CameraStatus[] status = new CameraStatus[4];
    private boolean mIsAudio = false;
    private boolean mIsAudioReady = false;
    private int[] mStreamCounts = new int[4];       // stream counts for each screen in a page
    private int mAudioMode = 0;
    private boolean[] isrelay = new boolean[]{false,false,false,false};
    /**
     * Relay countdown per screen, reset to 480 whenever its timer is cancelled on a page change.
     */
    private int[] relaylefttime = new int[]{480,480,480,480};
    private CountDownTimer[] relaytimer = new CountDownTimer[4];

    private Bitmap mInitImageBitmap = null;
    private Bitmap mLeaveImageBitmap = null;

    // player info for each screen
    // + player
    private SenaoMediaPlayer[] mPlayers = new SenaoMediaPlayer[4];
    // + audio info
    private HttpConnector.AudioInfo[] audios;
    // + device connector
    private HttpConnector[] mConnectors = new HttpConnector[4];
    // + player state
    private PlayerState[] playerStates;
    // + restart in progress
    private boolean[] mRestarting;

    private boolean changingConfig;
    private boolean isRestoring;

    /**
     * Per-screen player state. ERROR and UNKNOWN block restartStream, and STOPPING blocks new
     * plays.
     */
    private enum PlayerState {
        UNKNOWN,
        INITING,
        READY,
        PLAYING,
        STOPPING,
        ERROR
    }

    public static class CameraStatus {
        public boolean isLoading = false;
        public String loadMessage = "";
        public ViewState screenInfo = new ViewState();
    }

    /**
     * streamIndex -1 means no stream chosen yet, and restartVideo then picks the last stream.
     */
    private class StreamSlot {
        public ArrayList<StreamInfo> streams = new ArrayList<>();
        public int streamIndex = -1;
        public int modelIndex = -1;
    }

    /**
     * Serializable because the stream lists are saved in the instance-state bundle.
     */
    public static class StreamInfo implements Serializable {
        public String address;
        public String name;
        public String profile;
        public String extra;
    }

    // static handler
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Replies to requests such as 102 and 103 arrive through this static handler. They are
            // dropped when no instance is set.
            if(instance == null)
                return;

            instance.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    }; // class Handler


    // ================= Init / Start =======================
    private boolean startPage(int page, boolean resume) {
        showScreenControls(-1, false);
        hideOnScreenComponents();

        int total = mStreamList.children.size();
        // Each page covers four consecutive list entries, and entry i is drawn on screen i % 4.
        // For example, page 2 covers entries 8..11 on screens 0..3.
        int start = page * 4;
        int end = start + 4;
        boolean[] wait = new boolean[4];

        if(DEBUG)
            FileLogger.debug("MultiStreamView", "start page [" + page + "] from " + start
                    + " (" + total + ")" + (resume ? " restored" : ""));

        for(int i = start; i < end; ++i) {
            int idx = i % 4;
            mPlayers[idx] = null;
            audios[idx] = null;
            setScreenVisible(idx, true);

            // clear device if switch to empty video
            if(!resume || i >= total) {
                handleStartFailure(idx, PlayerState.UNKNOWN);
                retry[idx] = maxRetry[idx] = 0;
                mRestartTime = System.currentTimeMillis();
                if(isrelay[idx] && relaytimer[idx] != null){
                    relaytimer[idx].cancel();
                    relaytimer[idx]=null;
                    relaylefttime[idx]=480;
                    setLabelText(idx,"");
                }
                refreshChannel("", idx);
                // Slots beyond the list drop their connector and stream slot, show the initial
                // image and skip all device work.
                if(i >= total) {
                    if(mConnectors[idx] != null) {
                        mConnectors[idx] = null;
                        clearStreamSlot(idx);
                    }
                    ImageView iv = getImageView(idx);
                    iv.setImageBitmap(mInitImageBitmap);
                    setLoading(false, idx);
                    LinearLayout ll = getSurfaceView(idx);
                    SenaoTextureView tv = getSV(idx);
                    ImageView siv = getIV(idx);
                    fitScreenSize(idx, ll, tv, iv, siv, 0, 0);
                    setTitleText(idx, "");
                    continue;
                }
            }

            DeviceEntry d = (DeviceEntry) mStreamList.children.get(i);
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "get connector [" + idx + "] for " + d.deviceId);

            // The connector is reused only while it still belongs to the same device id; otherwise
            // it is fetched again by id.
            if(mConnectors[idx] == null || !mConnectors[idx].getDeviceId().equals(d.deviceId)) {
                mConnectors[idx] = HttpConnector.getInstance(d.deviceId);
                if(mConnectors[idx] == null) {
                    FileLogger.error("MultiStreamView", "ERROR load multi video fails [" + idx + "]!");
                    setLoading(false, idx);
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            3, mConnectors[idx]), idx);
                    handleStartFailure(idx, PlayerState.ERROR);
                    continue;
                }
            }

            // load video
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "load video [" + idx + "]...");

            // A screen already in ERROR is not reloaded. It shows the leave image and its saved
            // screen layout instead.
            PlayerState st = getPlayState(idx);
            if(st == PlayerState.ERROR) {
                FileLogger.error("MultiStreamView", "load multi video [" + idx + "] state ERROR, restore now...");

                ImageView iv = getImageView(idx);
                iv.setImageBitmap(mLeaveImageBitmap);
                setLoading(false, idx);
                LinearLayout ll = getSurfaceView(idx);
                SenaoTextureView tv = getSV(idx);
                ImageView siv = getIV(idx);
                fitScreenSize(idx, ll, tv, iv, siv, 0, 0);
                restoreScreen(idx);
                refreshTitle(idx);
                continue;
            }

            setLoading(true, idx);
            refreshTitle(idx);

            ImageView iv = getImageView(idx);
            iv.setImageBitmap(mInitImageBitmap);

            // Only a fresh start resets the state to READY. On resume the previous state is kept
            // so restartVideo can try resumePlayer.
            if(!resume) // reset to ready
                handleStartFailure(idx, PlayerState.READY);

            mPlayers[idx] = getPlayer(idx, false);
            setFrameCache(idx, true);

            st = getPlayState(idx);
            SenaoMediaPlayer p = mPlayers[idx];
            // Layout is reset only when the player is not playing or has no video size yet. This
            // keeps a running, sized view as it is.
            if(st != PlayerState.PLAYING || !p.isVideoSized()) {
                LinearLayout ll = getSurfaceView(idx);
                SenaoTextureView tv = getSV(idx);
                ImageView siv = getIV(idx);
                fitScreenSize(idx, ll, tv, iv, siv, 0, 0);
            }

            // check old device
            String model = mConnectors[idx].getModelName();
            // An empty model name skips the unsupported-model check.
            if(!model.isEmpty() && ViewerConfig.isUnsupportedModel(model)) {
                getProgressBar(idx).setVisibility(View.GONE);

                refreshChannel(EnViewerUtil.getErrorMessage(this,
                        7, mConnectors[idx]), idx);
                setLoading(false, idx);
                handleStartFailure(idx, PlayerState.ERROR);
                FileLogger.info("MultiStreamView", "unsupported device [" + idx + "] " + d.displayName + " (" + model + ")");
                continue;
            }

            // check FW is expired
            if(mConnectors[idx].isFwExpired()) {
                FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");
                handleStartFailure(idx, PlayerState.ERROR);
                stopStream(idx);
                refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), idx);
                setLoading(false, idx);
                continue;
            }

            // under alive check ?
            HttpConnector connector = mConnectors[idx];
            // While a global alive check is running, this screen is only marked in wait and
            // skipped. After the loop, startAliveCheck is called once with the whole wait array.
            if(HttpConnectorBase.isAliveChecking()) {
                FileLogger.info("MultiStreamView", "[" + idx + "] wait for alive check done...");
                wait[idx] = true;
                handleStartFailure(mCurSelectIndex, PlayerState.READY);
                continue;
            }

            // check if device is alive
            if(!mConnectors[idx].isOnline()) {
                FileLogger.warn("MultiStreamView", "[" + idx + "] is not online, video streaming stopped.");
                setFrameCache(idx, false);
                stopStream(idx);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, mConnectors[idx]), idx);
                setLoading(false, idx);
                continue;
            }

            // 102: preview stream settings request
            if(mStreamInfo[idx].streams.size() == 0) {
                if(!mConnectors[idx].getVideoStreamSettings(
                        mConnectors[idx], messageHandler, 102)) {
                    FileLogger.error("MultiStreamView", "get video info fails [" + idx + "]");
                    setLoading(false, idx);
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            3, mConnectors[idx]), idx);
                    handleStartFailure(idx, PlayerState.READY);
                    continue;
                }
                if(DEBUG)
                    FileLogger.debug("MultiStreamView", "start preview for [" + idx + "] later stream...");
                refreshChannel("", idx);
                setPreview(true, idx);
                setDecodeEnabled(idx, true);
                continue;
            }

            // start stream & initPlayer
            setPreview(true, idx);
            setDecodeEnabled(idx, true);

            // If the stream cannot be restarted, the cached stream list is dropped and settings
            // are requested again. The screen keeps loading while that request is pending.
            if(!restartVideo(idx, resume)) {
                mStreamInfo[idx].streams.clear();
                if(mConnectors[idx] == null) {
                    FileLogger.error("MultiStreamView", "restart video stream [" + idx + "] with null connector!");
                    handleStartFailure(idx, PlayerState.ERROR);
                    stopStream(idx);
                }
                else {
                    FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream again info for [" + idx + "]...");
                    if(mConnectors[idx].getVideoStreamSettings(
                            mConnectors[idx], messageHandler, 102)) {
                        setLoading(true, idx);
                        refreshChannel("", idx);
                        continue;
                    }
                    FileLogger.error("MultiStreamView", "restart video stream for "
                            + mConnectors[idx].getDeviceName() + " failed!");
                    setFrameCache(idx, false);
                    stopStream(idx);
                    handleStartFailure(idx, PlayerState.READY);
                }

                setLoading(false, idx);
            }
        }

        refreshTitle(-1);

        for(int i = 0; i < 4; ++i) {
            if(wait[i]) {
                startAliveCheck(wait);
                break;
            }
        }

        // double check the video index is correct
        int sel = mCurSelectIndex;
        // Guards against a selected screen that falls on an empty slot of the new page. For
        // example, with 9 devices on page 2 (start 8) and screen 1 selected, 1 + 8 >= 9, so
        // selection moves to screen 0 and the method returns true.
        if(sel + start >= total) {
            FileLogger.error("MultiStreamView", "page index (" + page
                    + ") out of bound!");
            mCurSelectIndex = 0;
            selectScreen(0, true);
            return true;
        }

        highlightScreen(sel);
        if(getPlayState(mCurSelectIndex) == PlayerState.PLAYING) {
            updateControlButtons(true);
        }

        return false;
    }

    /**
     * -1 means the shared title, which shows the selected screen's device name.
     */
    private void refreshTitle(int idx) {
        String name = (idx == -1 ? getDeviceName2(mCurSelectIndex) : getDeviceName2(idx));
        setTitleText(idx, name);
    }

    private boolean restartStream(int idx) {
        PlayerState ps = getPlayState(idx);
        // Screens in ERROR or UNKNOWN are never restarted here.
        if(ps == PlayerState.ERROR || ps == PlayerState.UNKNOWN) {
            return false;
        }

        // Rejects a second restart while one is in progress. The flag is cleared before every
        // return, so it only covers this call itself.
        if(mRestarting[idx]) {
            if(DEBUG)
                FileLogger.warn("MultiStreamView", "restart [" + idx + "] command duplicated!");
            return false;
        }

        mRestarting[idx] = true;

        // request info
        mStreamInfo[idx].streams.clear();
        if(mConnectors[idx] == null ||
                !mConnectors[idx].getVideoStreamSettings(mConnectors[idx], messageHandler, 102)) {
            FileLogger.error("MultiStreamView", "get video info fails [" + idx + "]");
            setLoading(false, idx);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    3, mConnectors[idx]), idx);
            handleStartFailure(idx, PlayerState.READY);
            mRestarting[idx] = false;
            return false;
        }

        setPreview(true, idx);
        setDecodeEnabled(idx, true);
        mRestarting[idx] = false;
        return true;
    }

    /**
     * An empty text hides the label.
     */
    private void setTitleText(int idx, String text) {
        TextView tv = getTV(idx);
        if(tv != null) {
            tv.setText(text);
            tv.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean restartVideo(int index, boolean resume) {
        // Only screens 0..3 exist.
        if(index < 0 || index >= 4) {
            FileLogger.error("MultiStreamView", "restartVideo index (" + index + ") out of bound!");
            return false;
        }

        setFrameCache(index, true);

        if(mConnectors[index] == null) {
            FileLogger.error("MultiStreamView", "restartVideo get connector failed!");
            setLoading(false, index);
            setScreenVisible(index, true);
            handleStartFailure(index, PlayerState.ERROR);
            stopStream(index);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    3, mConnectors[index]), index);
            return false;
        }

        // request device info
        if(mStreamInfo[index] == null || mStreamInfo[index].streams.size() == 0) {

            // A login error that still leaves the screen selectable returns true with the error
            // message shown. Every other missing-info case ends in ERROR.
            if(!mConnectors[index].isLoggedIn(false)) {
                FileLogger.error("MultiStreamView", "restartVideo login failed!");
                if(mConnectors[index].isLoginError(false)) {
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            4, mConnectors[index]), index);
                    if (canSelect(index)) {
                        return true;
                    }
                }
            }

            FileLogger.error("MultiStreamView", "restartVideo get info failed!");
            handleStartFailure(index, PlayerState.ERROR);
            stopStream(index);
            setLoading(false, index);
            setScreenVisible(index, true);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this,
                    mConnectors[index]), index);
            return false;
        }

        // Resuming an existing player skips the settings check and stream selection entirely.
        if(resume && resumePlayer(index)) {
            FileLogger.debug("MultiStreamView", "stream [" + index + "] resumed.");
            updateStreamInfo(index, false);
            return true;
        }

        setScreenVisible(index, true);

        if(mConnectors[index].getVideoInfos() == null) {
            FileLogger.error("MultiStreamView", "restartVideo get video info failed!");
            handleStartFailure(index, PlayerState.ERROR);
            stopStream(index);
            setLoading(false, index);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this,
                    mConnectors[index]), index);
            return false;
        }

        int sel = mStreamInfo[index].streamIndex;
        int[] rtspPort = new int[3];
        // At most three stream ports are kept. A longer list is logged and its extra entries are
        // ignored.
        for(int i = 0; i < mStreamInfo[index].streams.size(); ++i) {
            StreamInfo info = mStreamInfo[index].streams.get(i);
            if(i >= 3) {
                FileLogger.error("MultiStreamView", "ERROR retrieved info list size > 3 ?!");
                break;
            }
            if(info != null)
                rtspPort[i] = HostUrls.parseRtspPort(info.address);
        }

        // An out-of-range or unset streamIndex falls back to the last stream. For example, with 2
        // streams and streamIndex -1, sel becomes 1. With an empty list sel becomes -1, which is
        // rejected below with error 12.
        if(sel < 0 || sel >= mStreamInfo[index].streams.size()) {
            sel = mStreamInfo[index].streams.size() - 1;
        }

        if(DEBUG)
            FileLogger.debug("MultiStreamView", "restartVideo [" + index + "] player state=" + getPlayStateName(index)
                + " stream=" + sel);

        // mStreamCounts always mirrors the size of the stream list for this screen.
        mStreamCounts[index] = mStreamInfo[index].streams.size();

        // start playing
        if(sel < 0) {
            FileLogger.error("MultiStreamView", "ERROR illegal stream index " + sel);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    12, mConnectors[index]), index);
            handleStartFailure(index, PlayerState.ERROR);
            stopStream(index);
            setLoading(false, index);
            return false;
        }

        if(mStreamInfo[index].streamIndex != sel)
            mStreamInfo[index].streamIndex = sel;

        String url = mConnectors[index].getHostUrls().getRtspUrl();
        StreamInfo info = mStreamInfo[index].streams.get(sel);
        // Port mapping is redone only when the host RTSP URL is empty. The play itself then waits
        // for reply 103, so true means "requested", not "playing".
        if(url != null
                && !info.address.equals(url) && url.length() == 0) {
            FileLogger.debug("MultiStreamView", "restart tunneling for [" + index + "] " + info.address + " (" + sel + ")");

            // do port-mapping again (103: map port to play)
            if(!mConnectors[index].mapPort(mConnectors[index], sel,
                    rtspPort[sel], messageHandler,
                    103)) {
                FileLogger.error("MultiStreamView", "restart tunneling for " + info.address + " failed!");
                refreshChannel(EnViewerUtil.getErrorMessage(this,
                        3, mConnectors[index]), index);
                setFrameCache(index, false);
                stopStream(index);
                handleStartFailure(index, PlayerState.READY);
                setLoading(false, index);
                return false;
            }
            return true;
        }

        // if device is stopping, reject all command
        if(getPlayState(index) == PlayerState.STOPPING) {
            FileLogger.error("MultiStreamView", "device stopping, video play aborted now.");
            return false;
        }

        setLoading(true, index);
        refreshChannel("", index);

        playStream(index, sel, false);

        return true;
    }

    private void notifyOnUiThread(final int index) {
        // View updates must run on the main thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLoadingIndicator(index);
            }
        });
    }

    private ProgressBar getProgressBarSingle() {
        boolean paused = mIsPause;
        return findViewById(R.id.progressBarSingle);
    }

    private void restoreState(Bundle savedInstanceState) {
        if(DEBUG)
            FileLogger.debug("MultiStreamView", "restore instance state...");

        boolean needReinit = false;
        // Each screen slot is rebuilt from its StreamInfo, StreamIndex and ModelIndex keys. The
        // first missing list stops the loop and switches to a full reinit.
        for(int i = 0; i < mStreamInfo.length; ++i) {
            mStreamInfo[i] = new StreamSlot();
            mStreamInfo[i].streams = (ArrayList<StreamInfo>)
                    savedInstanceState.getSerializable("StreamInfo" + i);
            mStreamInfo[i].streamIndex = savedInstanceState.getInt("StreamIndex" + i);
            mStreamInfo[i].modelIndex = savedInstanceState.getInt("ModelIndex" + i);
            if (mStreamInfo[i].streams == null) {
                FileLogger.warn("MultiStreamView", "need reinit for player program / camera status [" + i + "] !");
                needReinit = true;
                break;
            }
        }

        if (!needReinit) {
            // restore CameraStatus
            for (int i = 0; i < status.length; i++) {
                status[i] = new CameraStatus();
                status[i].isLoading = savedInstanceState.getBoolean("CameraStatus_isLoading" + i);
                status[i].loadMessage = savedInstanceState.getString("CameraStatus_loadMessage" + i);

                int h  = savedInstanceState.getInt("CameraStatus_screenInfo_height" + i);
                int w  = savedInstanceState.getInt("CameraStatus_screenInfo_width" + i);
                float x = savedInstanceState.getFloat("CameraStatus_screenInfo_x" + i);
                float y = savedInstanceState.getFloat("CameraStatus_screenInfo_y" + i);
                float s = savedInstanceState.getFloat("CameraStatus_screenInfo_scale" + i);
                status[i].screenInfo.setView(w, h, x, y, s);
            }
            // isRestoring is set only when every slot and camera status came back from the bundle.
            isRestoring = true;
        } else {
            initStates();
        }

        // restore States
        for (int i = 0; i < playerStates.length; i++) {
            String state = savedInstanceState.getString("PlayerState_" + i);
            playerStates[i] = parsePlayState(state);
        }


        for(int i = 0; i < mStreamCounts.length; ++i) {
            mStreamCounts[i] = mStreamInfo[i].streams.size();
        }

        m4VideoMode = savedInstanceState.getBoolean("SingleMode");
        // The saved video index is turned into a page. For example, 9 / 4 gives page 2.
        mPageIndex = savedInstanceState.getInt("VideoIndex") / 4;

        mSavedPageIndex = savedInstanceState.getInt("mPageIndex");

        mIsAudio = savedInstanceState.getBoolean("isMicOn");
        mIsAudioReady = savedInstanceState.getBoolean("relayWarn");

        mAudioMode = savedInstanceState.getInt("volStatus");

        isrelay = savedInstanceState.getBooleanArray("isrelay");
        relaylefttime = savedInstanceState.getIntArray("relaylefttime");
        retry = savedInstanceState.getIntArray("retryCount");
        maxRetry = savedInstanceState.getIntArray("totalRetryCount");
        mRestartTime = savedInstanceState.getLong("starttime");

        mCurSelectIndex = savedInstanceState.getInt("ScreenIndex");

        String[] streamIps =
                savedInstanceState.getStringArray("rtspUrls");

        String[] initIps =
                savedInstanceState.getStringArray("items");

        // An out-of-range screen index cancels the restore and leaves 4-video mode.
        if(mCurSelectIndex < 0 || mCurSelectIndex >= 4) {
            FileLogger.error("MultiStreamView", "get illegal index of screen (" + mCurSelectIndex
                    + "), reset now...");

            isRestoring = false;
            m4VideoMode = false;
        }

        if(DEBUG) {
            FileLogger.debug("MultiStreamView", "restore instance state...(page=" + mPageIndex
                    + ") focus " + mCurSelectIndex + (changingConfig ? " conf-change" : ""));
        }

        EnViewerUtil.initAppLanguage(getApplicationContext());
    }

    private void takeSnapshot(int index) {
        SenaoMediaPlayer p = mPlayers[index];
        if(p == null)
            return;

        // Snapshots are taken only from a playing player.
        if(!p.isPlaying())
            return;

        // From Android 10 on, the player gets the app name and a file name rather than a path
        // under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String name = currentTimestamp();
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "snapshot path: " + name);
            p.snapshot(ViewerConfig.getAppName(), name);
        }
        else {
            // Before Android 10, the file goes into an app-named folder under external storage as
            // <timestamp>.jpg, and the folder is created if absent.
            String dir = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
            File f = new File(dir);
            if (!f.exists())
                f.mkdir();
            String name = dir + "/" + currentTimestamp() + ".jpg";
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "snapshot path: " + name);
            p.snapshot(name);
        }
    }

} // class MultiStreamViewActivity
