package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ViewState;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoTextureView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

public class MultiStreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener, MultiLiveView.PageListener, SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener {

    private enum PlayerState {
        UNKNOWN,
        INITING,
        READY,
        PLAYING,
        STOPPING,
        ERROR
    }

    private static final boolean DEBUG = ViewerConfig.debug;
    // Forwards messages from connector callbacks to the current activity instance
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (MultiStreamViewActivity.instance == null) {
                return;
            }
            MultiStreamViewActivity.instance.handleUpdateMessage(message.what, message.obj);
            super.handleMessage(message);
        }
    };

    private ItemNode streamList;
    private boolean singleView = false;
    private boolean gridView = false;
    private boolean paused = false;
    private int selectedIndex = 0;
    private boolean pageChanged = false;
    /**
     * All per-screen arrays hold exactly 4 entries, indexed by screen 0 to 3.
     */
    private int[] totalRetryCounts = new int[4];
    private long startTime = 0L;
    private boolean restoring;
    private Timer refreshTimer = null;
    private StreamSlot[] streamSlots = new StreamSlot[4];
    private int audioMode = 0;
    private CameraStatus[] cameraStatuses = new CameraStatus[4];
    private SenaoAudioSender audioSender = null;
    private boolean audioActive = false;
    private boolean firstPlayerReady = false;
    private boolean destroyed2 = false;
    private boolean[] relayFlags = new boolean[]{false, false, false, false};
    /**
     * Countdown length per screen in seconds. The default of 480 is 8 minutes.
     */
    private int[] durations = new int[]{480, 480, 480, 480};
    private GestureDetector[] gestureDetectors = new GestureDetector[4];
    private SenaoMediaPlayer[] players = new SenaoMediaPlayer[4];
    private HttpConnector[] connectors = new HttpConnector[4];
    private HttpConnector.AudioInfo[] audioInfos;
    private ViewState.IntPoint[] channelOptions;
    private MultiLiveView liveView = null;
    private TextView singleLabel = null;
    private TextView[] channelLabels = new TextView[4];
    private TextView extraLabel = null;
    private TextView[] infoLabels = new TextView[4];
    private boolean[] activeFlags;
    private HttpConnector.FisheyeProfile[] fisheyeProfiles;

    /**
     * Per-screen stream choices. firstIndex is the selected entry in streams, and modelIndex is
     * the fisheye model, with -1 meaning not chosen yet.
     */
    private class StreamSlot {
        public ArrayList<StreamInfo> streams = new ArrayList<>();
        public int firstIndex = -1;
        public int modelIndex = -1;
    }

    public static class StreamInfo implements Serializable {
        public String address;
        public String label;
        public String name;
        public String address2;
    }

    private void showModelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ChooseModel));
        int count = ViewerConfig.FisheyeHelper.getLensCount(!this.singleView);
        String[] items = new String[count];
        int i = 0;
        while (i < count) {
            items[i] = ViewerConfig.FisheyeHelper.getFisheyeLabel(!this.singleView, this, i);
            i++;
        }
        // Model index fallback order: the slot's stored choice, then the player's current fisheye
        // mode, then 1.
        if (this.streamSlots[this.selectedIndex].modelIndex < 0) {
            this.streamSlots[this.selectedIndex].modelIndex = ViewerConfig.FisheyeHelper.getFisheyeMode(!this.singleView, this.players[this.selectedIndex]);
        }
        if (this.streamSlots[this.selectedIndex].modelIndex < 0) {
            this.streamSlots[this.selectedIndex].modelIndex = 1;
        }
        builder.setAdapter(new EnViewerUtil.OptionAdapter(getApplicationContext(), R.layout.listitem_alertdialog, items, this.streamSlots[this.selectedIndex].modelIndex), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SenaoMediaPlayer.GLType glType = ViewerConfig.FisheyeHelper.toGlType(!MultiStreamViewActivity.this.singleView, which);
                // Choices that map to no GL type leave the stored model index and the player
                // unchanged.
                if (glType != SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN) {
                    boolean dual = ViewerConfig.FisheyeHelper.isFourLenses(!MultiStreamViewActivity.this.singleView, which);
                    MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].modelIndex = which;
                    MultiStreamViewActivity.this.players[MultiStreamViewActivity.this.selectedIndex].switchGLType(glType, dual);
                }
            }
        });
        builder.create().show();
    }

    private void leaveMultiView() {
        FileLogger.debug("MultiStreamView", "======LEAVE MULTIVIEW=======");
        this.destroyed2 = true;
        finish();
    }

    private void loadVideoFullScreen() {
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "load video for full screen...");
        }
        bindTouchListeners();
        resetAllScreens();
        clearSingleScreen();
        getScreenLayout(0).post(new Runnable() {
            @Override
            public void run() {
                MultiStreamViewActivity.this.mountPlayers();
                if (MultiStreamViewActivity.this.singleView) {
                    MultiStreamViewActivity multiStreamViewActivity = MultiStreamViewActivity.this;
                    // True on the first load or when restoring, before any player has reported
                    // ready.
                    boolean z = !MultiStreamViewActivity.this.firstPlayerReady || MultiStreamViewActivity.this.restoring;
                    multiStreamViewActivity.switchToSingle(z);
                } else {
                    MultiStreamViewActivity multiStreamViewActivity2 = MultiStreamViewActivity.this;
                    boolean z2 = !MultiStreamViewActivity.this.firstPlayerReady || MultiStreamViewActivity.this.restoring;
                    multiStreamViewActivity2.switchToMulti(z2);
                }
                MultiStreamViewActivity.this.selectScreen(MultiStreamViewActivity.this.selectedIndex, true);
                if (MultiStreamViewActivity.this.gridView) {
                    MultiStreamViewActivity.this.gridView = false;
                }
            }
        });
    }

    private void setMultiProgressVisible(boolean visible) {
        LinearLayout progressView = (LinearLayout) findViewById(R.id.lonearLayout_multi_progress);
        LinearLayout blockLayout = (LinearLayout) findViewById(R.id.linearLayout_multi);
        // 0 is View.VISIBLE and 8 is View.GONE.
        int visibility = visible ? 0 : 8;
        blockLayout.setVisibility(visibility);
        progressView.setVisibility(visibility);
    }

    /**
     * Every failure here, such as no selected stream, no connector or no device entry, is
     * swallowed and leaves the labels as they were.
     */
    private void updateStreamInfo(int index, boolean checkRelay) {
        try {
            StreamInfo stream = this.streamSlots[index].streams.get(this.streamSlots[index].firstIndex);
            this.liveView.infoText.setText(stream.name + "(" + stream.address2 + ")@" + this.connectors[index].getLinkTypeString());
            if (this.selectedIndex == index) {
                this.liveView.selectedInfoText.setText(stream.name + "(" + stream.address2 + ")@" + this.connectors[this.selectedIndex].getLinkTypeString());
            }
            DeviceEntry device = (DeviceEntry) this.streamList.children.get(index);
            if (checkRelay) {
                // The relay state is re-read only when requested; otherwise the cached flag for
                // this slot is used.
                this.relayFlags[index] = HttpConnectorBase.isTunnelRelayed(device.alias, 9090);
            }
            if (this.relayFlags[index]) {
                // Relayed slots start a countdown: 1800 s when the connector reports relay
                // support, otherwise the slot's current duration (480 s by default).
                if (Boolean.valueOf(this.connectors[index].hasRelaySupport()).booleanValue()) {
                    this.durations[index] = 1800;
                }
                startRelayCountdown(index);
            }
        } catch (Exception e) {
        }
    }

    private void resizeLayout(int index, int width, int height) {
        LinearLayout layout = getContentLayout(index);
        int screenWidth = layout.getMeasuredWidth();
        int screenHeight = layout.getMeasuredHeight();
        if (layout != null) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (screenWidth > 0) {
                // Fits the stream's aspect ratio inside the measured layout, using integer
                // division in the test. A 1080x1920 layout showing 1920x1080 compares 0 > 1, which
                // is false, so the width stays 1080 and the height becomes 1080*1080/1920 = 607.
                // Stream width and height must be non-zero.
                if (screenWidth / width > screenHeight / height) {
                    params.height = screenHeight;
                    screenWidth = (((int) ((float) screenHeight)) * width) / height;
                } else {
                    params.height = (((int) ((float) screenWidth)) * height) / width;
                }
                params.width = screenWidth;
                layout.setLayoutParams(params);
            }
        }
    }

    private void warnRecordingLimit() {
        postStatusMessage("Recording Time limit is 10 mins");
    }

    private void setFrameCache(int screenIdx, boolean enabled) {
        if (this.players[screenIdx] != null) {
            this.players[screenIdx].enableFrameCache(enabled);
        }
    }

    private void modifyScreen(int screenIdx, int x, int y) {
        SenaoTextureView texture = getTextureView(screenIdx);
        ImageView cover = getCoverImageView(screenIdx);
        // In single view every index resizes against the one single-view block.
        LinearLayout screenLayout = this.singleView ? getSingleBlockLayout() : getBlockLayout(screenIdx);
        ViewState.IntPoint size = fitScreenSize(screenIdx, screenLayout, texture, cover, getImageView(screenIdx), x, y);
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "modify screen [" + screenIdx + "] " + size.x + "x" + size.y + " (" + x + "x" + y + ")");
        }
        setSlotCallback(screenIdx, size);
    }

    private void showElapsed(int screenIdx) {
        // Formats the slot's duration as mm:ss, so 480 shows "08:00" and 1800 shows "30:00".
        // Minutes above 99 print three digits.
        int totalSeconds = this.durations[screenIdx];
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String secs = String.valueOf(seconds);
        if (seconds < 10) {
            secs = "0" + secs;
        }
        String mins = "" + minutes;
        if (minutes < 10) {
            mins = "0" + mins;
        }
        setLabelText(screenIdx, mins + ":" + secs);
    }

    private void setDecodeEnabled(int screenIdx, boolean enabled) {
        SenaoMediaPlayer player = this.players[screenIdx];
        if (player != null) {
            player.enableDecode(enabled);
        }
    }

    private void mountPlayers() {
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "mount players");
        }
        for (int i = 0; i < 4; i++) {
            SenaoMediaPlayer player = getPlayer(i, true);
            if (player != null) {
                // Audio stays off and Live555 is enabled only while no player has been ready yet;
                // later mounts keep the players' settings.
                if (!this.firstPlayerReady) {
                    player.setEnableAudio(false);
                    player.setEnableLive555(true);
                }
                player.setSenaoMediaPlayEventListener(this);
            }
        }
    }

    private void showStreamQualityDialog() {
        int count = this.streamSlots[this.selectedIndex].streams.size();
        if (count > 0) {
            // Playback and audio on all screens are stopped before the choice is shown.
            stopAllPlaying();
            prepareScreens();
            stopAudioMode();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.ChooseStreamQuality));
            String[] items = new String[count];
            for (int i = 0; i < count; i++) {
                items[i] = this.streamSlots[this.selectedIndex].streams.get(i).label;
            }
            builder.setAdapter(new EnViewerUtil.OptionAdapter(getApplicationContext(), R.layout.listitem_alertdialog, items, this.streamSlots[this.selectedIndex].firstIndex), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the first three choices switch the stream. Any other choice keeps
                    // firstIndex, and the label below is refreshed from the current stream.
                    if (which == 0 || which == 1 || which == 2) {
                        MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].firstIndex = which;
                        SenaoMediaPlayer player = MultiStreamViewActivity.this.players[MultiStreamViewActivity.this.selectedIndex];
                        MultiStreamViewActivity.this.playStream(MultiStreamViewActivity.this.selectedIndex, which, true);
                    }
                    if (MultiStreamViewActivity.this.singleView && MultiStreamViewActivity.this.liveView != null) {
                        StreamInfo stream = MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].streams.get(MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].firstIndex);
                        MultiStreamViewActivity.this.liveView.infoText.setText(stream.name + "(" + stream.address2 + ")@" + MultiStreamViewActivity.this.connectors[MultiStreamViewActivity.this.selectedIndex].getLinkTypeString());
                    }
                }
            });
            builder.create().show();
        }
    }

    private String getDeviceName2(int index) {
        HttpConnectorBase connector = this.connectors[index];
        // An empty name when the slot has no connector.
        return connector == null ? "" : connector.getDeviceName();
    }

    private void setPreview(boolean enabled, int screenIdx) {
        SenaoMediaPlayer player = this.players[screenIdx];
        if (player != null) {
            player.enablePreview(enabled);
            player.clearScreen();
        }
    }

    private void bindTouchListeners() {
        this.gestureDetectors[0] = new GestureDetector(this, createGestureListener(0));
        this.gestureDetectors[1] = new GestureDetector(this, createGestureListener(1));
        this.gestureDetectors[2] = new GestureDetector(this, createGestureListener(2));
        this.gestureDetectors[3] = new GestureDetector(this, createGestureListener(3));
        // The texture, cover and image views of one screen share a listener, so a touch on any
        // layer reaches the same slot.
        View.OnTouchListener t1 = createTouchListener(0);
        View.OnTouchListener t2 = createTouchListener(1);
        View.OnTouchListener t3 = createTouchListener(2);
        View.OnTouchListener t4 = createTouchListener(3);
        getTextureView(0).setOnTouchListener(t1);
        getCoverImageView(0).setOnTouchListener(t1);
        getImageView(0).setOnTouchListener(t1);
        getTextureView(1).setOnTouchListener(t2);
        getCoverImageView(1).setOnTouchListener(t2);
        getImageView(1).setOnTouchListener(t2);
        getTextureView(2).setOnTouchListener(t3);
        getCoverImageView(2).setOnTouchListener(t3);
        getImageView(2).setOnTouchListener(t3);
        getTextureView(3).setOnTouchListener(t4);
        getCoverImageView(3).setOnTouchListener(t4);
        getImageView(3).setOnTouchListener(t4);
    }

    private void logReboot() {
        if (DEBUG && this.startTime > 0) {
            // Logs the milliseconds since startTime and each slot's retry count. Slots not PLAYING
            // are marked FAIL.
            String result = "Reboot: INT=" + (System.currentTimeMillis() - this.startTime);
            for (int i = 0; i < 4; i++) {
                boolean failed = true;
                StringBuilder append = new StringBuilder().append(result).append(", [").append(i).append("] ").append(this.totalRetryCounts[i]);
                if (getPlayState(i) == PlayerState.PLAYING) {
                    failed = false;
                }
                result = append.append(failed ? " FAIL" : "").toString();
            }
            FileLogger.debug("MultiStreamView", result);
        }
    }

    private void stopAudioMode() {
        // Mode 0 leaves everything untouched and mode 1 is already muted. Any other mode drops to
        // 1 and mutes every mounted player.
        if (this.audioMode == 0) {
            return;
        }
        if (this.audioMode != 1) {
            this.audioMode = 1;
            for (int i = 0; i < 4; i++) {
                SenaoMediaPlayer player = this.players[i];
                if (player != null) {
                    player.setEnableAudio(false);
                }
            }
            updateMicSelected(this.audioMode);
        }
    }

    private void setSingleProgressVisible(boolean visible) {
        LinearLayout progress = (LinearLayout) findViewById(R.id.linearLayout_single_progress);
        LinearLayout block = (LinearLayout) findViewById(R.id.linearLayout_block_single);
        int visibility = visible ? 0 : 8;
        progress.setVisibility(visibility);
        block.setVisibility(visibility);
    }

    /**
     * -1 selects the single-view label and 0 to 3 the grid labels; anything else gives null.
     */
    private TextView getSlotLabel(int slotIdx) {
        switch (slotIdx) {
            case -1:
                return this.singleLabel;
            case 0:
                return this.channelLabels[0];
            case 1:
                return this.channelLabels[1];
            case 2:
                return this.channelLabels[2];
            case 3:
                return this.channelLabels[3];
            default:
                return null;
        }
    }

    /**
     * Keeps the first two integer tokens as width and height; other tokens are skipped. "1920 x
     * 1080" gives 1920x1080, but a third integer resets both, so "1920 1080 30" gives 0x0. The
     * result is either both non-zero or 0x0, and a null info throws before any of this.
     */
    private ViewState.IntPoint parseStreamSize(int screenIdx, String info) {
        String[] parts = info.split(" ");
        int myWidth = 0;
        int myHeight = 0;
        for (String part : parts) {
            try {
                int d = Integer.parseInt(part);
                if (myWidth == 0) {
                    myWidth = d;
                } else if (myHeight == 0) {
                    myHeight = d;
                } else {
                    myWidth = 0;
                    myHeight = 0;
                }
            } catch (Exception e) {
            }
        }
        if (myWidth == 0 || myHeight == 0) {
            myWidth = 0;
            myHeight = 0;
        }
        return new ViewState.IntPoint(myWidth, myHeight);
    }

    private void warnStorageFull() {
        postStatusMessage("Storage is full");
    }

    /**
     * Unlike getSlotLabel, index 4 selects the extra label here and -1 gives null.
     */
    private TextView getSlotSubLabel(int slotIdx) {
        switch (slotIdx) {
            case 0:
                return this.infoLabels[0];
            case 1:
                return this.infoLabels[1];
            case 2:
                return this.infoLabels[2];
            case 3:
                return this.infoLabels[3];
            case 4:
                return this.extraLabel;
            default:
                return null;
        }
    }

    /**
     * Only starts the request. The audio info arrives later through messageHandler as message 101.
     */
    private boolean startAudio(int screenIdx) {
        if (screenIdx >= 4 || screenIdx < 0) {
            FileLogger.error("MultiStreamView", "start audio [" + screenIdx + "] illegal index!");
            return false;
        } else if (this.connectors[screenIdx] == null) {
            FileLogger.error("MultiStreamView", "start audio [" + screenIdx + "] get connector failed!");
            return false;
        } else if (this.connectors[screenIdx].isFwExpired()) {
            FileLogger.warn("MultiStreamView", "F/W is expired, audio streaming aborted.");
            return false;
        } else {
            return this.connectors[screenIdx].getTwowayAudioInfo(this.connectors[screenIdx], messageHandler, 101);
        }
    }

    private void onFisheyeProfile(int screenIdx, HttpConnector.FisheyeProfile profile) {
        // A negative index marks a reply for a request that no longer applies.
        if (screenIdx < 0) {
            FileLogger.error("MultiStreamView", "get fisheye profile failed (" + screenIdx + "): stale request.");
            return;
        }
        // A null profile clears any profile stored earlier for this slot rather than keeping it.
        if (profile != null) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "get fisheye params: " + profile.rx + "/" + profile.ry + " at (" + profile.cx + "," + profile.cy + ")");
            }
            this.fisheyeProfiles[screenIdx] = profile;
        } else {
            this.fisheyeProfiles[screenIdx] = null;
        }
        // A stop requested while the profile was loading wins, and the stream is not started.
        if (getPlayState(screenIdx) == PlayerState.STOPPING) {
            FileLogger.error("MultiStreamView", "device stopping, video play aborted now.");
            setCoverVisible(screenIdx, true);
            setLoading(false, screenIdx);
            return;
        }
        playStream(screenIdx, this.streamSlots[screenIdx].firstIndex, false);
    }

    private void playStream(int screenIdx, int streamIdx, boolean updateAudio) {
        // Expired firmware stops the slot in ERROR state before any other check runs, and the
        // expiry message is shown on the cover.
        if (this.connectors[screenIdx].isFwExpired()) {
            FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");
            setPlayState(screenIdx, PlayerState.ERROR);
            stopStream(screenIdx);
            refreshChannel(StreamViewActivity.getFwExpiredMessage(this), screenIdx);
            setLoading(false, screenIdx);
            setCoverVisible(screenIdx, true);
            return;
        }
        // A player that is still running is stopped first, and playback only continues if that
        // leaves the slot READY. Any other state aborts the request.
        if (this.players[screenIdx] != null && this.players[screenIdx].isPlaying()) {
            setLoading(true, screenIdx);
            stopStream(screenIdx);
            setCoverVisible(screenIdx, true);
            if (getPlayState(screenIdx) != PlayerState.READY) {
                FileLogger.error("MultiStreamView", "cannot play stream while [" + screenIdx + "] not ready (" + getPlayStateName(screenIdx) + ").");
                setLoading(false, screenIdx);
                return;
            }
        }
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "play stream [" + screenIdx + "] now...");
        }
        SenaoMediaPlayer player = getPlayer(screenIdx, false);
        // With no stream list the slot shows the login-failure text if the connector is not logged
        // in, and the generic error 12 otherwise.
        if (this.streamSlots[screenIdx].streams.size() == 0) {
            FileLogger.error("MultiStreamView", "cannot play stream [" + screenIdx + "] without stream info.");
            refreshChannel(!this.connectors[screenIdx].isLoggedIn(false) ? EnViewerUtil.getLoginFailedMessage(this, this.connectors[screenIdx])
                    : EnViewerUtil.getErrorMessage(this, 12, this.connectors[screenIdx]), screenIdx);
            setCoverVisible(screenIdx, true);
            setLoading(false, screenIdx);
            return;
        }
        // Frame caching is switched on before the cached frame is read. A cached frame is shown
        // during connecting, and the cover is shown only when there is none.
        setFrameCache(screenIdx, true);
        Bitmap cachedFrame = player.getCachedFrame(false);
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "play stream get cached frame [" + screenIdx + "]: " + (cachedFrame == null ? "failed" : "done"));
        }
        if (cachedFrame != null) {
            showCachedFrame(screenIdx, cachedFrame);
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "show cached frame [" + screenIdx + "]: " + player.getCachedFrameNumber());
            }
        } else {
            setCoverVisible(screenIdx, true);
        }
        // An out-of-range stream index falls back to the last stream in the slot. With 3 streams,
        // a request for 5 (or -1) plays index 2.
        if (streamIdx < 0 || streamIdx >= this.streamSlots[screenIdx].streams.size()) {
            streamIdx = this.streamSlots[screenIdx].streams.size() - 1;
        }
        // Fisheye cameras without a chosen model default to model 1 before playback.
        if (ViewerConfig.isFisheyeCamera(this.connectors[screenIdx])) {
            if (this.streamSlots[screenIdx].modelIndex < 0) {
                this.streamSlots[screenIdx].modelIndex = 1;
            }
        }
        StreamInfo stream = this.streamSlots[screenIdx].streams.get(streamIdx);
        String url = String.valueOf(stream.address);
        this.channelOptions[screenIdx] = parseStreamSize(screenIdx, stream.address2);
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "stream info [" + screenIdx + "] RTSP URL(" + streamIdx + ")=" + url + " (" + this.channelOptions[screenIdx].x + "x" + this.channelOptions[screenIdx].y + ")");
        }
        startPlayer(screenIdx, player, url);
        // Audio is set only on user-driven restarts. audioMode 2 is the only mode that turns it
        // on.
        if (updateAudio) {
            if (this.audioMode == 2) {
                player.setEnableAudio(true);
            } else {
                player.setEnableAudio(false);
            }
        }
    }

    /**
     * A missing sender or info ends two-way audio and shows the failure dialog.
     */
    private void startAudioSender(int screenIdx, HttpConnector.AudioInfo info) {
        if (this.audioSender == null || info == null) {
            FileLogger.error("MultiStreamView", "start audio callback sender/info null!");
            this.audioActive = false;
            updateRecordButton();
            showTwoWayAudioFailDialog();
            return;
        }
        // The selected screen changed or audio was turned off while the request was in flight, so
        // this reply is dropped without touching the UI.
        if (this.selectedIndex != screenIdx || !this.audioActive) {
            FileLogger.info("MultiStreamView", "audio sender out of date, op aborted.");
        } else if (this.connectors[screenIdx] == null) {
            FileLogger.error("MultiStreamView", "start audio callback has null connector!");
            this.audioActive = false;
            updateRecordButton();
            showTwoWayAudioFailDialog();
        } else {
            String localSenaoUrl = this.connectors[screenIdx].getHostUrls().getUploadUrl();
            // A null upload URL keeps the device-reported URL. An empty one means a tunnel port
            // must be mapped first, and that result comes back through messageHandler as message
            // 103, so this call returns without starting the sender. Any other differing URL
            // replaces info.url in place.
            if (localSenaoUrl != null && !info.url.equals(localSenaoUrl)) {
                if (localSenaoUrl.length() == 0) {
                    FileLogger.debug("MultiStreamView", "mic start tunneling for " + info.url);
                    if (!this.connectors[screenIdx].mapPort(this.connectors[screenIdx], screenIdx, info.port, messageHandler, 103)) {
                        FileLogger.error("MultiStreamView", "mic start tunneling for " + info.url + " failed!");
                        this.audioActive = false;
                        updateRecordButton();
                        showTwoWayAudioFailDialog();
                    }
                    return;
                }
                info.url = localSenaoUrl;
            }
            // Keeps the info with the possibly replaced URL for this slot before starting the
            // sender.
            this.audioInfos[screenIdx] = info;
            if (!this.audioSender.startAudioStream(this.connectors[screenIdx], info)) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start failed!");
                this.audioActive = false;
                updateRecordButton();
                showTwoWayAudioFailDialog();
            }
        }
    }

    private boolean isAudioEnabled(int screenIdx) {
        // cameraStatuses[screenIdx] must already be set; the array starts out empty.
        return this.cameraStatuses[screenIdx].enabled;
    }
}
