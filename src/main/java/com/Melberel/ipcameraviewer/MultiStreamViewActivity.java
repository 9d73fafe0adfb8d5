package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.data.ViewListDataHelper;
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

/**
 * Multi-screen live stream viewer activity.
 */
public class MultiStreamViewActivity extends BaseActivity implements
        SenaoMediaPlayerEventListener,
        MultiLiveView.LiveViewListener,
        SenaoAudioSender.SenaoAudioEventListener,
        ConnectivityReceiver.ConnectivityListener
{
    /**
     * streams being empty marks a slot whose stream info must be reloaded. -1 in firstIndex or
     * modelIndex means not set.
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
    };

    public static class CameraStatus {
        public boolean enabled = false;
        public String label = "";
        public ViewState screenInfo = new ViewState();
    }
    private static final boolean DEBUG = ViewerConfig.debug;

    private static MultiStreamViewActivity instance = null;
    /**
     * Shared by every instance of this activity and dispatches through the static instance.
     * Messages that arrive while instance is null are dropped. Pending ones would otherwise reach
     * whichever instance is current, hence cancelPendingMessages.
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

    private ItemNode streamList;
    private Button closeButton;

    private Button recordButton;

    private enum PlayerState {
        UNKNOWN,
        INITING,
        READY,
        PLAYING,
        STOPPING,
        ERROR
    };

    private boolean singleView = false;
    private boolean gridView = false;
    private boolean paused = false;
    private int selectedIndex = 0;
    private boolean pageChanged = false;
    private int pageIndex = 0;
    private int streamCount = 0;
    /**
     * All per-screen arrays hold exactly four entries, one per screen on a page. Indexes outside
     * 0..3 are out of range.
     */
    private int[] retryCounts = new int[4];
    private int[] totalRetryCounts = new int[4];
    private long startTime = 0;
    private Timer refreshTimer = null;
    private StreamSlot[] streamSlots = new StreamSlot[4];

    private CameraStatus[] cameraStatuses = new CameraStatus[4];
    private SenaoAudioSender audioSender = null;
    private boolean audioRunning = false;

    private boolean blinkOn = false;
    private boolean audioActive = false;
    private boolean firstPlayerReady = false;
    private boolean destroyed2 = false;
    private int[] streamCounts = new int[4];
    private int audioMode = 0;

    private boolean[] relayFlags = {false, false, false, false};
    private int[] durations = {480, 480, 480, 480};
    private CountDownTimer[] hideTimers = new CountDownTimer[4];
    private CountDownTimer autoHideTimer = null;
    private double maxZoom = 2.5;
    private boolean autoHideActive = false;
    private String statusText = "";
    private Bitmap blankBitmap = null;
    private Bitmap activeBitmap = null;
    
    private GestureDetector[] gestureDetectors = new GestureDetector[4];
    private ScaleGestureDetector scaleDetector = null;

    private SenaoMediaPlayer[] players = new SenaoMediaPlayer[4];
    private HttpConnector[] connectors = new HttpConnector[4];

    private ViewListDataHelper cameraManager = null;

    private Button audioButton = null;
    private Button micButton = null;
    private Button cameraButton = null;
    private Button modeButton = null;

    private MultiLiveView liveView = null;
    private TextView titleText = null;
    private TextView[] channelLabels = new TextView[4];
    private TextView extraLabel = null;
    private TextView[] infoLabels = new TextView[4];
    private LinearLayout bottomBar = null;

    private Handler uiHandler = new Handler();
    /**
     * Every screen starts UNKNOWN until its player reports a state.
     */
    private PlayerState[] playStates = new PlayerState[] {
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
    };

    /**
     * A screen without a player counts as not streaming.
     */
    private boolean isPlayerStreaming(int i) {
        if (players[i] == null)
            return false;
        return players[i].isStreaming();
    }

    /**
     * Runs on the Timer's thread, not the UI thread, once per tick. While recording, each tick
     * flips blinkOn, so the record indicator alternates between shown and hidden. When not
     * recording it returns before the flip, so blinking always restarts from the same phase.
     */
    private TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            SenaoMediaPlayer player = players[selectedIndex];
            if (player == null) {
                return;
            }
            if (!player.isRecording()) {
                updateRecordStatus();
                return;
            }

            long seconds = getRecordingSeconds();
            boolean emptyStorage = hasEmptyStorage();

            // 600 seconds is ten minutes. The time limit is checked before free storage, so a
            // recording that hits both stops with the limit warning.
            if (seconds > 600) {   // record limit
                stopRecording();
                warnRecordingLimit();
            } else if (emptyStorage) {
                stopRecording();
                warnStorageFull();
            } else if (blinkOn) {
                updateRecordStatus();
            } else {
                hideScreenImagesOnUi();
            }
            // Also flips on the tick that stops recording. The next tick then sees isRecording()
            // false and returns early.
            blinkOn = !blinkOn;
        }
    };

    private MediaPlayer alarmPlayer = null;
    private boolean scaled = false;
    private boolean panning = false;

    // drags the touched screen's view while panning; a scale gesture cancels the scroll
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        private float lastX;
        private float lastY;
        private float touchX;
        private float touchY;
        private float localX;
        private float localY;
        private float startScrollX;
        private float startScrollY;
        private boolean scrollCanceled;
        int screenIndex = -1;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (!panning && !scaled) {
                    if (DEBUG) FileLogger.debug("MultiStreamView", "scroll (" + touchX + "," + touchY + ")");
                    int[] offset = new int[2];
                    // findScreenAt fills offset with the touched screen's origin. The scroll
                    // position is read at the touch point in that screen's own coordinates, e.g. a
                    // touch at (300,120) on a screen at (240,0) gives local (60,120).
                    if ((screenIndex = findScreenAt(touchX, touchY, offset)) >= 0) {
                        panning = true;
                        scrollCanceled = false;
                        lastX = touchX;
                        lastY = touchY;
                        localX = touchX - offset[0];
                        localY = touchY - offset[1];
                        startScrollX = players[screenIndex].getScrollX(localX, localY);
                        startScrollY = players[screenIndex].getScrollY(localX, localY);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (panning) {
                    panning = false;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (panning && !scaled) {
                    // lastX/lastY are updated on every move, so dx/dy are per-event deltas rather
                    // than totals since the touch went down. Only x is negated. For a finger
                    // moving from (100,200) to (110,190), dx = -10 and dy = 10, and scrollScreen
                    // receives (10, 10).
                    float dx = lastX - touchX;
                    float dy = lastY - touchY;
                    scrollScreen(screenIndex, localX, localY, -dx, dy);
                } else if (scaled && !scrollCanceled) {
                    scrollCanceled = true;
                    if (DEBUG) {
                        float dx = players[screenIndex].getScrollX(localX, localY) - startScrollX;
                        float dy = players[screenIndex].getScrollY(localX, localY) - startScrollY;
                        if (DEBUG) FileLogger.debug("MultiStreamView", "scroll canceled: dx/dy=(" + dx + "," + dy + ")");
                    }
                }
                lastX = touchX;
                lastY = touchY;
            }
            // Always consumes the event. Secondary-pointer down/up actions match none of the
            // branches and are swallowed without effect.
            return true;
        }
    };

    private boolean showLoginDialog(final int index) {
        final String title;
        final String user;
        final String pw;
        // index is a screen 0..3 on the current page, so the list entry is pageIndex*4 + index.
        // For example, page 2, screen 1 uses entry 9.
        final int i = pageIndex * 4 + index;
        final AlertDialog.Builder builder;
        final TextView userEdit, pwEdit;

        {
            DeviceEntry entry = (DeviceEntry) streamList.children.get(i);
            title = entry.serverName;
            user = entry.serverUser;
            pw = entry.serverPwd;
        }

        builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        View dialogView = inflater.inflate(R.layout.login_view, null);
        userEdit = (TextView) dialogView.findViewById(R.id.EditTextUser);
        userEdit.setText(user);
        pwEdit = (TextView) dialogView.findViewById(R.id.EditTextPW);
        pwEdit.setText(pw);
        builder.setView(dialogView);

        String reminding = getResources().getString(R.string.require_login);
        String okTitle = getResources().getString(R.string.login);
        String cancelTitle = getResources().getString(R.string.leave);

        builder.setTitle(title);
        builder.setMessage(Html.fromHtml(reminding));

        builder.setPositiveButton(okTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String user = userEdit.getText().toString();
                        String pw = pwEdit.getText().toString();
                        // A false result leaves the screen cleared, without a cached frame,
                        // showing error message 3 for this connector.
                        if (!applyCredentials(user, pw, index)) {
                            setFrameCache(index, false);
                            clearScreen(index);
                            setLoading(false, index);
                            String errMssg = EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this,
                                    3, connectors[index]);
                            refreshChannel(errMssg, index);
                            setScreenVisible(index, true);
                        }
                    }
                }
        );
        builder.setNegativeButton(cancelTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Marking the screen ERROR makes loadSingleScreen skip every reload step
                        // for it and only show it.
                        setPlayState(index, PlayerState.ERROR);
                        clearScreen(index);
                        setLoading(false, index);
                        String errMssg = EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this,
                                4, connectors[index]);
                        refreshChannel(errMssg, index);
                        setScreenVisible(index, true);
                    }
                }
        );

        // A failure to show the dialog is logged and reported as false. No credentials are applied
        // in that case.
        try {
            AlertDialog dialog = builder.show();
        } catch (Exception ex) {
            FileLogger.logException("MultiStreamView", ex);
            return false;
        }
        return true;
    }

    private void toggleLayout() {
        setControlsVisible(!isOverlayVisible());
    }

    private boolean showLoginDialogForPage(final int index) {
        final String title;
        final String name;
        final String serial;
        final String user;
        final String pw;
        AlertDialog.Builder builder;
        DeviceEntry entry;

        // Here the entry is found at pageIndex + index. A lookup out of range is logged and
        // returns false before any dialog is built.
        final int i = pageIndex + index;
        try {
            entry = (DeviceEntry) streamList.children.get(i);
        } catch (Exception e) {
            FileLogger.logException("MultiStreamView", e);
            return false;
        }
        title = entry.serverName;
        name = entry.serverAddr;
        serial = entry.serialNum;
        user = entry.serverUser;
        pw = entry.serverPwd;

        builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        final TextView userEdit, pwEdit;
        View dialogView = inflater.inflate(R.layout.login_view, null);
        userEdit = (TextView) dialogView.findViewById(R.id.EditTextUser);
        userEdit.setText(user);
        pwEdit = (TextView) dialogView.findViewById(R.id.EditTextPW);
        pwEdit.setText(pw);
        builder.setView(dialogView);

        String reminding = getResources().getString(R.string.require_login);
        String okTitle = getResources().getString(R.string.login);
        String cancelTitle = getResources().getString(R.string.leave);

        builder.setTitle(title);
        builder.setMessage(Html.fromHtml(reminding));

        builder.setPositiveButton(okTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String user = userEdit.getText().toString();
                        String pw = pwEdit.getText().toString();
                        if (!applyCredentials(user, pw, index)) {
                            setFrameCache(index, false);
                            clearScreen(index);
                            setLoading(false, index);
                            String errMssg = EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this,
                                    3, connectors[index]);
                            refreshChannel(errMssg, index);
                            setScreenVisible(index, true);
                        }
                    }
                }
        );
        builder.setNegativeButton(cancelTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String errMssg = EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this,
                                4, connectors[index]);
                        setPlayState(index, PlayerState.ERROR);
                        clearScreen(index);
                        setLoading(false, index);
                        refreshChannel(errMssg, index);
                        setScreenVisible(index, true);
                    }
                }
        );

        try {
            AlertDialog dialog = builder.show();
        } catch (Exception ex) {
            FileLogger.logException("MultiStreamView", ex);
            return false;
        }
        return true;
    }

    /**
     * Clears the four message codes this activity posts to the shared handler. Code 102 is the
     * reply to getVideoStreamSettings in loadSingleScreen.
     */
    private void cancelPendingMessages() {
        messageHandler.removeMessages(101);
        messageHandler.removeMessages(102);
        messageHandler.removeMessages(104);
        messageHandler.removeMessages(103);
    }

    /**
     * index is the global stream index. index % 4 picks the screen and index / 4 the page, so 9
     * means screen 1 on page 2.
     */
    private void loadSingleScreen(int index, boolean forceReload) {
        int lastIndex = this.selectedIndex;
        int newIndex = index % 4;
        int lastPage = this.currentPage;
        int newPage = index / 4;
        boolean badPage = false;

        this.selectedIndex = newIndex;
        if (newPage != lastPage) {
            badPage = true;
        }
        this.pageChanged = badPage;

        // Preview and decode are turned off on all four players first. Only the selected one is
        // re-enabled further down.
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                players[i].enablePreview(false);
                players[i].enableDecode(false);
            }
        }

        if (DEBUG) {
            FileLogger.debug("MultiStreamView",
                    "load single ["
                            + (lastIndex < 0 ? -1 : currentPage * 4 + lastIndex)
                            + "] => [" + index + "] screen "
                            + lastIndex + " => " + this.selectedIndex + " page "
                            + lastPage + " => " + newPage);
        }
        this.currentPage = newPage;

        // Moves the loading indicator only when the screen actually changes.
        if (lastIndex != this.selectedIndex) {
            if (lastIndex >= 0) {
                setLoading(false, lastIndex);
            }
            setLoading(true, this.selectedIndex);
        }

        // A page change invalidates all four screens. Every frame cache is cleared before the
        // page's streams are loaded, so old frames never show under new labels.
        if (badPage) {  // reload stream list from DB
            setPagePaused(false);
            logReboot();

            for (int i = 0; i < 4; i++) {
                setFrameCache(i, false);
                clearScreen(i);
            }

            if (!loadPage(this.currentPage)) {
                FileLogger.error("MultiStreamView", "page reload [" + this.currentPage + "] failed!");
            }
        }
        liftScreenInFront(this.selectedIndex, false);

        refreshTitle(this.selectedIndex);
        refreshTitle(-1);
        setAudioEnabled(true, this.selectedIndex);

        int count = -1;
        boolean waitTunnel = false;
        boolean settingsError = false;
        boolean start = false;
        boolean aliveChecking = false;

        // The checks run in priority order and at most one applies. A screen already in ERROR is
        // only made visible.
        if (getPlayState(this.selectedIndex) != PlayerState.ERROR) {
            String errMssg = null;
            if (connectors[this.selectedIndex] == null
                    || players[this.selectedIndex] == null) {
                errMssg = "[" + this.selectedIndex + "] null connector/player!";
            } else if (connectors[this.selectedIndex].isFwExpired()) {
                errMssg = "F/W is expired, video streaming stopped.";
            } else if (HttpConnectorBase.isAliveChecking()) {
                setScreenVisible(this.selectedIndex, true);
                setPlayState(this.selectedIndex, PlayerState.READY);
                aliveChecking = true;
            } else if (!connectors[this.selectedIndex].isOnline()) {
                if (DEBUG) FileLogger.debug("MultiStreamView", "[" + this.selectedIndex + "] is not online, reload video aborted.");
                setFrameCache(this.selectedIndex, false);
                clearScreen(this.selectedIndex);
                setScreenVisible(this.selectedIndex, true);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[this.selectedIndex]), this.selectedIndex);
                setPlayState(this.selectedIndex, PlayerState.READY);
            } else if (streamSlots[this.selectedIndex].streams.size() == 0) {
                HttpConnector.VideoInfo[] videoInfos = connectors[this.selectedIndex].getVideoInfos();
                if (videoInfos != null && videoInfos.length != 0
                        && (count = reloadVideoInfo(videoInfos, this.selectedIndex)) >= 0) {
                    FileLogger.debug("MultiStreamView", "reload video info ok.");
                    // When every video info was reloaded, playback waits for tunneling, and
                    // startVideo is skipped below.
                    if (count == videoInfos.length) {
                        if (DEBUG) FileLogger.debug("MultiStreamView", "reload video info: waiting for tunneling...");
                        waitTunnel = true;
                    }
                    start = true;
                } else {
                    settingsError = true;
                }
                if (settingsError) {
                    // The settings reply arrives later as message 102. start is still set so the
                    // screen is shown while waiting.
                    if (!connectors[this.selectedIndex].getVideoStreamSettings(connectors[this.selectedIndex], messageHandler, 102)) {
                        FileLogger.error("MultiStreamView", "get video stream settings init failed!");
                        refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[this.selectedIndex]), this.selectedIndex);
                        setScreenVisible(this.selectedIndex, true);
                        setPlayState(this.selectedIndex, PlayerState.READY);
                    } else {
                        start = true;
                    }
                }
            } else if (!players[this.selectedIndex].isStreaming()) {
                if (DEBUG) FileLogger.debug("MultiStreamView", "restarting video [" + this.selectedIndex + "]...");
                restartVideo(this.selectedIndex, false);
                start = true;
            }

            if (errMssg != null) {
                FileLogger.warn("MultiStreamView", errMssg);
                setPlayState(this.selectedIndex, PlayerState.ERROR);
                clearScreen(this.selectedIndex);
                refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), this.selectedIndex);
                setScreenVisible(this.selectedIndex, true);
            }
        } else {
            setScreenVisible(this.selectedIndex, true);
        }

        if (start) {
            // Only a fresh, fully described stream that is not already playing is started here. In
            // the other start cases playback starts elsewhere.
            if (!settingsError && !waitTunnel && !players[this.selectedIndex].isPlaying()) {
                startVideo(this.selectedIndex, count);
            }
            refreshChannel("", this.selectedIndex);
            setPreview(true, this.selectedIndex);
            setDecodeEnabled(this.selectedIndex, true);
            setScreenVisible(this.selectedIndex, true);
            setAudioEnabled(true, this.selectedIndex);
        } else if (players[this.selectedIndex] != null && players[this.selectedIndex].isStreaming()) {
            setPreview(true, this.selectedIndex);
            setDecodeEnabled(this.selectedIndex, true);
            setScreenVisible(this.selectedIndex, false);
            setPlayState(this.selectedIndex, PlayerState.PLAYING);
            players[this.selectedIndex].checkStreaming();

            Bitmap bm = players[this.selectedIndex].getCachedFrame(false);
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "load single get cached frame [" + this.selectedIndex + "]: "
                        + (bm == null ? "failed" : "done"));
            }
            setLoading(true, this.selectedIndex);
            if (bm != null) {
                showCachedFrame(this.selectedIndex, bm);
            }
        } else if (!aliveChecking) {
            setAudioEnabled(false, this.selectedIndex);
        }

        updateTitle(this.selectedIndex);
        resetAllScreens();

        // Control buttons are refreshed only for a screen that is actually playing.
        if (getPlayState(this.selectedIndex) == PlayerState.PLAYING) {
            updateControlButtons(true);
        }
    }

    private void postStatusMessage(final String str) {
        // The dialog is shown on messageHandler's thread rather than the caller's.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(str);
            }
        });
    }

    private void startAsyncLoad() {
        // leaveMultiView runs on a new background thread, not the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                leaveMultiView();
            }
        };
        thread.start();
    }

    private void loadVideo() {
        if (DEBUG) FileLogger.debug("MultiStreamView", "load video...");
        bindTouchListeners();
        resetAllScreens();
        clearSingleScreen();
        // Queued on the first screen's message queue, so layout and player mounting run on the UI
        // thread after the current work.
        getScreenLayout(0).post(new Runnable() {
            @Override
            public void run() {
                layoutScreens();
                mountPlayers();
                boolean videoStarted = false;
                if (singleView) {
                    // Forces a full reload when no player has been ready yet or when restoring. In
                    // single view videoStarted stays false, so a screen is always selected
                    // afterwards.
                    switchToSingle(!firstPlayerReady || restoring);
                    videoStarted = false;
                } else {
                    videoStarted = switchToMulti(!firstPlayerReady || restoring);
                }

                if (!videoStarted) {
                    selectScreen(selectedIndex, true);
                }

                // The grid flag applies to one load only.
                if (gridView) {
                    gridView = false;
                }
            }
        });
    }

    private boolean isPortrait = false;
    private boolean restoring = false;
    private boolean destroyed = false;
    private boolean changingConfig = false;
    private Thread aliveThread = null;
    private boolean aliveCheckRunning = false;
    private HttpConnector.AudioInfo[] audioInfos = new HttpConnector.AudioInfo[4];
    private ViewState.IntPoint[] channelOptions = new ViewState.IntPoint[4];
    private boolean audioOn = false;
    private boolean[] channelEnabled = new boolean[4];
    private boolean storagePermitted = false;
    private boolean audioPermitted = false;
    private boolean locked = false;
    private boolean inputLocked = false;
    private Button pendingButton = null;
    private SenaoTextureView[] textureViews = null;
    private ImageView[] screenImages = null;
    private ImageView[] imageViews = null;
    private LinearLayout[] screenLayouts = null;
    private RelativeLayout[] screenContainers = null;
    private LinearLayout[] infoLayouts = null;
    private int currentPage = 0;
    private boolean[] activeFlags = new boolean[4];
    private HttpConnector.FisheyeProfile[] fisheyeProfiles = new HttpConnector.FisheyeProfile[4];
    private Runnable[] hideRunnables = new Runnable[4];
    private boolean scrolled = false;
    private boolean[] channelOnline = new boolean[4];
    private boolean[] channelPlaying = new boolean[4];
    private int[] channelErrors = new int[4];
    private AlertDialog alertDialog = null;
}
