/*
 * Shows live camera video either as a grid of four screens or as one camera at full size, paging
 * through the device list that the "ViewID" intent extra selects. Screens are slots 0 to 3, and
 * their state lives in parallel arrays of length four: connectors, players, playStates,
 * streamSlots and cameraStatuses. pageIndex holds a page number in grid mode and a list position
 * in single mode. For each slot, a connector request for video stream settings replies through the
 * static messageHandler as message 102, and onVideoInfoReceived turns the reply into up to three
 * RTSP addresses. Replies for port mapping (103) or a fisheye profile (104) may follow before
 * playStream starts the player. Player events come back through onPlayerEventReceived and are
 * handled on the UI thread by handlePlayerEvent, which updates the same per-slot state.
 */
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
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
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
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.connector.DeviceInfo;
import com.Melberel.ipcameraviewer.connect.HostUrls;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Multi-screen live stream viewer activity.
 */
public class MultiStreamViewActivity extends BaseActivity implements
        SenaoMediaPlayerEventListener,
        MultiLiveView.PageListener,
        SenaoAudioSender.SenaoAudioEventListener,
        ConnectivityReceiver.NetworkListener
{
    /**
     * Per-screen stream choices. streams holds up to three RTSP entries built from the device's
     * video info. firstIndex is the entry that plays, with -1 meaning none is chosen yet.
     * modelIndex is the fisheye display model picked in showModelDialog, with -1 meaning unset.
     * Every place that builds or rebuilds the list clamps firstIndex into range.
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

    /**
     * Per-screen display state that is written into the saved instance state. enabled is the flag
     * that setLoading stores and updateLoadingIndicator reads to show the progress bar. label is
     * the status or error text that updateTitle shows over the screen. screenInfo keeps the fitted
     * size, offset and zoom.
     */
    public static class CameraStatus {
        public boolean enabled = false;
        public String label = "";
        public ViewState screenInfo = new ViewState();
    }
    private static final boolean DEBUG = ViewerConfig.debug;

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this activity.
     * messageHandler uses it to forward connector replies, so replies that arrive with no live
     * activity are dropped.
     */
    private static MultiStreamViewActivity instance = null;
    /**
     * Shared receiver for asynchronous connector replies. The what codes are 101 for audio info,
     * 102 for video settings, MSG_CONN_RTSP (103) for port mapping and 104 for the fisheye
     * profile. It is static so that requests started by one activity instance can reach the
     * current one through instance. Runnables are also posted here, such as the snapshot flash
     * hide and the delayed hide-loading tasks.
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

    /**
     * Life cycle of one screen's player. updatePlayState writes it and getPlayStateName and
     * parsePlayerState convert it to and from the text kept in saved state. STOPPING blocks new
     * play requests until stopPlayer finishes, and ERROR makes startPage and refreshPage skip the
     * slot.
     */
    private enum PlayerState {
        UNKNOWN,
        INITING,
        READY,
        PLAYING,
        STOPPING,
        ERROR
    };

    /**
     * True while one camera fills the view. It changes pageIndex from a page number into a list
     * position, and in that mode only the selected slot decodes.
     */
    private boolean singleView = false;
    /**
     * Restored from the "SingleMode" key. While it is true, the delayed runnable in onCreate
     * waits, and it becomes false when the load runnable posted by loadVideo or
     * loadVideoFullScreen finishes. The activity then switches to single view.
     */
    private boolean gridView = false;
    /**
     * Set in onCreate when the display is wider than it is tall and the landscape layout is
     * loaded. Every view getter checks it to choose between findViewById lookups and the
     * MultiLiveView accessors.
     */
    private boolean paused = false;
    private int selectedIndex = 0;
    private boolean pageChanged = false;
    /**
     * Page number in grid mode and list position in single mode. switchToSingle turns page 1 with
     * screen 2 into 6, and switchToMulti divides 6 by 4 to get page 1 again.
     */
    private int pageIndex = 0;
    private int streamCount = 0;
    /**
     * Consecutive connect-timeout retries per screen. A play start (events 7 and 13) resets it to
     * 0, and more than three retries end in onConnectionFailed. totalRetryCounts is never reset by
     * a play start and is only reported by logReboot.
     */
    private int[] retryCounts = new int[4];
    private int[] totalRetryCounts = new int[4];
    /**
     * Time when the current page's retry counters were reset. logReboot measures the elapsed time
     * from it.
     */
    private long startTime = 0;
    /**
     * Daemon timer created in bindControls that runs pollTask once a second. onDestroy cancels it.
     */
    private Timer refreshTimer = null;
    private StreamSlot[] streamSlots = new StreamSlot[4];

    private CameraStatus[] cameraStatuses = new CameraStatus[4];
    private SenaoAudioSender audioSender = null;
    private boolean audioRunning = false;

    /**
     * Flipped on each poll tick while recording. It alternates between showing the record
     * indicator and hiding it, so the indicator blinks with a two-second period.
     */
    private boolean blinkOn = false;
    /**
     * True while two-way talk is on. Replies for the sender check it so they can abandon work that
     * is out of date. It is saved as "isMicOn".
     */
    private boolean audioActive = false;
    private boolean firstPlayerReady = false;
    /**
     * Set by leaveMultiView, onDestroy and onSaveInstanceState, and cleared by onStart. Handlers,
     * timers and the alive-check thread test it to stop touching views that are going away.
     */
    private boolean destroyed2 = false;
    private int[] streamCounts = new int[4];
    /**
     * Speaker audio mode. 2 means player sound is on and the speaker button is selected. 1 means
     * sound is off. stopAudioMode does nothing when the value is 0. onCreate starts it at 1.
     */
    private int audioMode = 0;

    /**
     * Per-screen relay state. relayFlags marks a relayed tunnel, and durations holds the seconds
     * left on its countdown. The default is 480, and updateStreamInfo raises it to 1800 when the
     * device reports relay support.
     */
    private boolean[] relayFlags = {false, false, false, false};
    private int[] durations = {480, 480, 480, 480};
    /**
     * Relay countdowns started by startRelayCountdown. autoHideTimer is the separate lock on the
     * talk button started by startProtectTalkCountdown.
     */
    private CountDownTimer[] hideTimers = new CountDownTimer[4];
    private CountDownTimer autoHideTimer = null;
    /**
     * Used as the length in seconds of the talk-button lock. Casting to long drops the fraction,
     * so 2.5 gives a 2000 ms countdown.
     */
    private double maxZoom = 2.5;
    /**
     * True while the talk button is locked after a press. The countdown's onFinish clears it, and
     * the click handler ignores presses until then.
     */
    private boolean autoHideActive = false;
    private String statusText = "";
    /**
     * blankBitmap is the empty cover image and activeBitmap is the alternate cover. Both are
     * decoded in onCreate. setScreenBitmap picks between them, and startPage uses activeBitmap for
     * slots in ERROR.
     */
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

    /**
     * Handler on the thread that creates the activity. onPageSelected posts its page load here,
     * and onDestroy removes its callbacks.
     */
    private Handler uiHandler = new Handler();
    private PlayerState[] playStates = new PlayerState[] {
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
            PlayerState.UNKNOWN,
    };

    /**
     * False for an empty slot. Otherwise it reports whether the player currently receives frames.
     * The delayed hide-loading task relies on this check.
     */
    private boolean isPlayerStreaming(int i) {
        if (players[i] == null)
            return false;
        return players[i].isStreaming();
    }

    /**
     * Runs on refreshTimer's thread once a second and watches recording on the selected player.
     * Recording stops once getRecordedTime passes 600, which matches the ten-minute warning, or
     * when the player reports empty storage. Otherwise the indicator blinks. Any UI change is
     * posted, because this thread cannot touch views.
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

            // These checks run while recording is still in progress. The 600 limit wins over the
            // storage check when both apply on the same tick.
            long seconds = getRecordedTime();
            boolean emptyStorage = hasEmptyStorage();

            if (seconds > 600) {   // record limit
                player.stopRecording();
                warnRecordingLimit();
            } else if (emptyStorage) {
                player.stopRecording();
                warnStorageFull();
            } else if (blinkOn) {
                updateRecordStatus();
            } else {
                hideScreenImagesOnUi();
            }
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
        // Screen hit by the last ACTION_DOWN that started a pan. It stays set after the pan ends.
        // MOVE events read it while panning, and the debug-only cancel path also reads it.
        int screenIndex = -1;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A pan starts only when no pan or pinch is already active and the touch lands
                // inside the selected screen's texture view. Touches elsewhere leave panning
                // false.
                if (!panning && !scaled) {
                    if (DEBUG) FileLogger.debug("MultiStreamView", "scroll (" + touchX + "," + touchY + ")");
                    int[] offset = new int[2];
                    if ((screenIndex = getScreenAtPoint(touchX, touchY, offset)) >= 0) {
                        panning = true;
                        scrollCanceled = false;
                        lastX = touchX;
                        lastY = touchY;
                        localX = touchX - offset[0];
                        localY = touchY - offset[1];
                        // Scroll position at the start of the pan, kept only so that the cancel
                        // log can report how far the view moved.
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
                    // Movement is taken since the previous event, so each scroll call gets an
                    // increment. The x step is negated and the y step is not. A finger that moves
                    // 10 px right sends +10, and one that moves 10 px down sends -10.
                    float dx = lastX - touchX;
                    float dy = lastY - touchY;
                    scrollPlayer(screenIndex, localX, localY, -dx, dy);
                } else if (scaled && !scrollCanceled) {
                    scrollCanceled = true;
                    if (DEBUG) {
                        float dx = players[screenIndex].getScrollX(localX, localY) - startScrollX;
                        float dy = players[screenIndex].getScrollY(localX, localY) - startScrollY;
                        if (DEBUG) FileLogger.debug("MultiStreamView", "scroll canceled: dx/dy=(" + dx + "," + dy + ")");
                    }
                }
                // Updated for every MOVE, even when no scroll happens, so that a later pan does
                // not jump by the distance moved during the pinch.
                lastX = touchX;
                lastY = touchY;
            }
            return true;
        }
    };

    /**
     * Asks for new credentials for the grid screen at index. The list position is pageIndex * 4 +
     * index, so page 1 screen 2 reads entry 6. It returns true once the dialog is shown, and
     * canSelect passes that on so callers wait for the user instead of reporting an error. A
     * failure to show the dialog is logged and returns false.
     */
    private boolean showLoginDialog(final int index) {
        final String title;
        final String user;
        final String pw;
        final int i = pageIndex * 4 + index;
        final AlertDialog.Builder builder;
        final TextView userEdit, pwEdit;

        {
            DeviceEntry entry = (DeviceEntry) streamList.children.get(i);
            title = entry.deviceName;
            user = entry.userName;
            pw = entry.password;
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
                        if (!reloginConnector(user, pw, index)) {
                            setFrameCache(index, false);
                            stopPlayer(index);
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
                        updatePlayState(index, PlayerState.ERROR);
                        stopPlayer(index);
                        setLoading(false, index);
                        String errMssg = EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this,
                                4, connectors[index]);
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

    private void toggleLayout() {
        setControlsVisible(!isOverlayVisible());
    }

    /**
     * Single-view version of showLoginDialog. Here pageIndex is already the camera's list
     * position, so no page arithmetic is needed. The two buttons handle the slot index the same
     * way as the grid version, and the result is returned the same way.
     */
    private boolean showLoginDialogForPage(final int index) {
        final String title;
        final String name;
        final String serial;
        final String user;
        final String pw;
        AlertDialog.Builder builder;
        DeviceEntry entry;

        // In single view pageIndex is the camera's index in the list. A lookup out of range is
        // logged and returns false before any dialog is built.
        final int i = pageIndex;
        try {
            entry = (DeviceEntry) streamList.children.get(i);
        } catch (Exception e) {
            FileLogger.logException("MultiStreamView", e);
            return false;
        }
        title = entry.deviceName;
        name = entry.deviceAddress;
        serial = entry.uid;
        user = entry.userName;
        pw = entry.password;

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
                        if (!reloginConnector(user, pw, index)) {
                            setFrameCache(index, false);
                            stopPlayer(index);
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
                        updatePlayState(index, PlayerState.ERROR);
                        stopPlayer(index);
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
     * Drops replies still queued for codes 101, 102, 104 and 103. stopAllRequests calls it after
     * stopping the connector requests, so replies already posted never reach handleUpdateMessage.
     */
    private void cancelPendingMessages() {
        messageHandler.removeMessages(101);
        messageHandler.removeMessages(102);
        messageHandler.removeMessages(104);
        messageHandler.removeMessages(MSG_CONN_RTSP);
    }

    /**
     * Loads the camera at list position index into single view. index % 4 gives the screen slot
     * and index / 4 gives the page, so position 6 is slot 2 on page 1. A page change stops all
     * four players and rebuilds the slots through prepareMultiPage first. The chain of checks then
     * decides whether to reuse a stream that is already running, restart one, ask for settings
     * again or show an error.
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

        // All four players stop previewing and decoding. Later steps re-enable preview and
        // decoding for the selected slot only.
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

        // Moves the loading indicator from the previous slot to the new one. When the slot is
        // unchanged the indicator keeps its state.
        if (lastIndex != this.selectedIndex) {
            if (lastIndex >= 0) {
                setLoading(false, lastIndex);
            }
            setLoading(true, this.selectedIndex);
        }

        if (badPage) {  // reload stream list from DB
            updateControlButtons(false);
            logReboot();

            for (int i = 0; i < 4; i++) {
                setFrameCache(i, false);
                stopPlayer(i);
            }

            if (!prepareMultiPage(this.currentPage)) {
                FileLogger.error("MultiStreamView", "page reload [" + this.currentPage + "] failed!");
            }
        }
        liftScreenInFront(this.selectedIndex, false);

        refreshTitle(this.selectedIndex);
        // -1 targets the full-screen title, which refreshTitle fills with the selected device's
        // name.
        refreshTitle(-1);
        setAudioEnabled(true, this.selectedIndex);

        // count comes from reloadVideoInfo. It is the chosen stream index, or videoInfos.length
        // when a port mapping was requested, or -1 when nothing usable was built. waitTunnel and
        // settingsError keep startVideo from running when the play must wait for a reply.
        int count = -1;
        boolean waitTunnel = false;
        boolean settingsError = false;
        boolean start = false;
        boolean aliveChecking = false;

        // A slot already in ERROR only gets its cover shown. Other slots go through the checks
        // below, and the first one that matches decides what happens.
        if (getPlayState(this.selectedIndex) != PlayerState.ERROR) {
            String errMssg = null;
            if (connectors[this.selectedIndex] == null
                    || players[this.selectedIndex] == null) {
                errMssg = "[" + this.selectedIndex + "] null connector/player!";
            } else if (connectors[this.selectedIndex].isFwExpired()) {
                errMssg = "F/W is expired, video streaming stopped.";
            } else if (HttpConnectorBase.isAliveChecking()) {
                setScreenVisible(this.selectedIndex, true);
                updatePlayState(this.selectedIndex, PlayerState.READY);
                aliveChecking = true;
            } else if (!connectors[this.selectedIndex].isOnline()) {
                if (DEBUG) FileLogger.debug("MultiStreamView", "[" + this.selectedIndex + "] is not online, reload video aborted.");
                setFrameCache(this.selectedIndex, false);
                stopPlayer(this.selectedIndex);
                setScreenVisible(this.selectedIndex, true);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[this.selectedIndex]), this.selectedIndex);
                updatePlayState(this.selectedIndex, PlayerState.READY);
            } else if (streamSlots[this.selectedIndex].streams.size() == 0) {
                HttpConnector.VideoInfo[] videoInfos = connectors[this.selectedIndex].getVideoInfos();
                if (videoInfos != null && videoInfos.length != 0
                        && (count = reloadVideoInfo(videoInfos, this.selectedIndex)) >= 0) {
                    FileLogger.debug("MultiStreamView", "reload video info ok.");
                    // reloadVideoInfo returns videoInfos.length only after it has requested a
                    // tunnel. The chosen index is at most length - 1, so the two results cannot be
                    // confused. For three infos, a tunnel request returns 3 and a direct choice
                    // returns 2.
                    if (count == videoInfos.length) {
                        if (DEBUG) FileLogger.debug("MultiStreamView", "reload video info: waiting for tunneling...");
                        waitTunnel = true;
                    }
                    start = true;
                } else {
                    settingsError = true;
                }
                if (settingsError) {
                    if (!connectors[this.selectedIndex].getVideoStreamSettings(connectors[this.selectedIndex], messageHandler, 102)) {
                        FileLogger.error("MultiStreamView", "get video stream settings init failed!");
                        refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[this.selectedIndex]), this.selectedIndex);
                        setScreenVisible(this.selectedIndex, true);
                        updatePlayState(this.selectedIndex, PlayerState.READY);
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
                updatePlayState(this.selectedIndex, PlayerState.ERROR);
                stopPlayer(this.selectedIndex);
                refreshChannel(connectors[this.selectedIndex] != null && connectors[this.selectedIndex].isFwExpired()
                        ? StreamViewActivity.getFirmwareExpiredMessage(this)
                        : EnViewerUtil.getErrorMessage(this, 3, connectors[this.selectedIndex]), this.selectedIndex);
                setScreenVisible(this.selectedIndex, true);
            }
        } else {
            setScreenVisible(this.selectedIndex, true);
        }

        // startVideo runs only when the stream index is known and no reply is pending. In every
        // started case the status text is cleared and the slot is set to show preview and decode.
        if (start) {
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
            updatePlayState(this.selectedIndex, PlayerState.PLAYING);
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
        updateAllInfo();

        if (getPlayState(this.selectedIndex) == PlayerState.PLAYING) {
            updateControlButtons(true);
        }
    }

    /**
     * Posts a dialog through messageHandler. The timer-thread callers, such as the recording limit
     * check, use this to reach the thread that owns the handler.
     */
    private void postStatusMessage(final String str) {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                showMessageDialog(str);
            }
        });
    }

    /**
     * Runs leaveMultiView on a new thread. The close button, the back key and onBackPressed all
     * use it.
     */
    private void startAsyncLoad() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                leaveMultiView();
            }
        };
        thread.start();
    }

    /**
     * Layout work is posted to screen 0 so that it runs after the first layout pass, when
     * layoutScreens and adjustScreenSize can read measured sizes. The reload flag is true before
     * any player was ready and while restoring saved state.
     */
    private void loadVideo() {
        if (DEBUG) FileLogger.debug("MultiStreamView", "load video...");
        bindTouchListeners();
        updateAllInfo();
        updateSingleInfo();
        getScreenLayout(0).post(new Runnable() {
            @Override
            public void run() {
                layoutScreens();
                mountPlayers();
                boolean videoStarted = false;
                if (singleView) {
                    switchToSingle(!firstPlayerReady || restoring);
                    videoStarted = false;
                } else {
                    videoStarted = switchToMulti(!firstPlayerReady || restoring);
                }

                // switchToMulti returns true only when startPage has already selected screen 0 for
                // a selection that pointed past the end of the list. In single view selectScreen
                // returns at once.
                if (!videoStarted) {
                    selectScreen(selectedIndex, true);
                }

                if (gridView) {
                    gridView = false;
                }
            }
        });
    }

    /**
     * Set in onStop and cleared in onStart. The restore loop in onCreate stops waiting when it is
     * set.
     */
    private boolean isPortrait = false;
    /**
     * Set by restoreState when every slot's saved stream list is present. switchToMulti clears it
     * once the restored page has been resumed, and switchMode waits for that before it runs.
     */
    private boolean restoring = false;
    /**
     * Set while onPageSelected is loading a page. The button and gesture handlers refuse input
     * while it is true.
     */
    private boolean destroyed = false;
    /**
     * Copied from isChangingConfigurations in onStop. When it is true, onStop and onDestroy keep
     * the players and tunnels instead of releasing them.
     */
    private boolean changingConfig = false;
    private Thread aliveThread = null;
    /**
     * Tells the alive-check thread to keep running. Clearing it makes the thread's loop return at
     * its next check.
     */
    private boolean aliveCheckRunning = false;
    private HttpConnector.AudioInfo[] audioInfos = new HttpConnector.AudioInfo[4];
    /**
     * Width and height parsed from the chosen stream's resolution text. startPlayer passes them to
     * setDataSource, and 0x0 is passed when the text has no usable size.
     */
    private ViewState.IntPoint[] channelOptions = new ViewState.IntPoint[4];
    private boolean audioOn = false;
    /**
     * Set true by adjustScreenSize for each slot it has sized.
     */
    private boolean[] channelEnabled = new boolean[4];
    private boolean storagePermitted = false;
    private boolean audioPermitted = false;
    /**
     * False until the first switchToSingle or switchToMulti has refreshed every screen. After
     * that, switches reuse cached frames instead.
     */
    private boolean locked = false;
    /**
     * Set by a gesture while it changes selection or mode. The buttons and other gestures are
     * ignored until it is cleared.
     */
    private boolean inputLocked = false;
    /**
     * Button that asked for a runtime permission. onRequestPermissionsResult clicks it again once
     * the permission is granted.
     */
    private Button pendingButton = null;
    /**
     * View lookups for the landscape layout, cached on first use by the getters when paused is
     * true.
     */
    private SenaoTextureView[] textureViews = null;
    private ImageView[] screenImages = null;
    private ImageView[] imageViews = null;
    private LinearLayout[] screenLayouts = null;
    private RelativeLayout[] screenContainers = null;
    private LinearLayout[] infoLayouts = null;
    /**
     * Page whose slots are currently loaded. Comparing it with the requested page sets pageChanged
     * and forces a rebuild.
     */
    private int currentPage = 0;
    private boolean[] activeFlags = new boolean[4];
    private HttpConnector.FisheyeProfile[] fisheyeProfiles = new HttpConnector.FisheyeProfile[4];
    /**
     * Pending delayed hide-loading task for each screen. It is kept so that scheduleHideLoading
     * can replace it and setLoading(true) can cancel it.
     */
    private Runnable[] hideRunnables = new Runnable[4];
    private boolean scrolled = false;
    /**
     * Per-slot surface availability, refreshed by every getPlayer call. updateVideoSize does
     * nothing for a slot where it is false.
     */
    private boolean[] channelOnline = new boolean[4];
    private boolean[] channelPlaying = new boolean[4];
    private int[] channelErrors = new int[4];
    private AlertDialog alertDialog = null;

    /**
     * One playable stream. It is Serializable so that the per-slot lists can be stored in the
     * saved-state Bundle. address is the full RTSP URL given to the player, label is
     * "[codec]resolution" for the quality dialog, name is the codec and address2 is the resolution
     * text.
     */
    public static class StreamInfo implements Serializable {
        public String address;
        public String label;
        public String name;
        public String address2;
    }
    /**
     * True between onResume and onPause. Players that start or resume in between follow it, so a
     * player started in the background stays without preview.
     */
    private boolean previewEnabled;

	private static final String TAG = "MultiStreamView";
	private static final int MAX_SCREEN = 4;
	private static final int DURATION = 480;
	private static final int MAX_ITEMS_PER_PAGE = MAX_SCREEN;
	private boolean switchingMode;

	/**
	 * At most three streams per camera. Loops that run to STREAM_LIMITATION + 1 cover the four
	 * screens.
	 */
	private final static int STREAM_LIMITATION = 3;
	/**
	 * Reply code for port mapping. RTSP and audio-upload mappings both use it, and
	 * handleTunnelCallback tells them apart by the port kind.
	 */
	private static final int MSG_CONN_RTSP = 103;
    // + restart in progress
    private boolean[] mRestarting = new boolean[4];
    /**
     * Set on surface ready and cleared on surface gone. mRendererReady follows the renderer
     * events. mSVE counts surface-missing events since the last surface-ready event, and
     * handlePlayerEvent uses that count to decide when to reload the texture.
     */
    private boolean[] mBuffXmission = new boolean[4];
    private boolean[] mRendererReady = new boolean[4];
    private int[] mSVE = new int[4];

    /**
     * Checked between snapshots so that the snapshot loop stops early.
     */
    private boolean isClosing;

    /**
     * Lists the fisheye display models for the selected screen. The list depends on whether the
     * grid or single view is active. Without a stored choice, the current mode is read from the
     * player, with 1 as the fallback. A pick that maps to a known GL type is stored and applied to
     * the running player without restarting it.
     */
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
                if (glType != SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN) {
                    boolean dual = ViewerConfig.FisheyeHelper.isFourLenses(!MultiStreamViewActivity.this.singleView, which);
                    MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].modelIndex = which;
                    MultiStreamViewActivity.this.players[MultiStreamViewActivity.this.selectedIndex].switchGLType(glType, dual);
                }
            }
        });
        builder.create().show();
    }

    /**
     * destroyed2 is set before finish so that replies and timers that arrive during shutdown are
     * ignored.
     */
    private void leaveMultiView() {
        FileLogger.debug("MultiStreamView", "======LEAVE MULTIVIEW=======");
        this.destroyed2 = true;
        finish();
    }

    /**
     * Landscape version of loadVideo. It has no grid aspect fitting, and it always reselects the
     * current screen after switching.
     */
    private void loadVideoFullScreen() {
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "load video for full screen...");
        }
        bindTouchListeners();
        updateAllInfo();
        updateSingleInfo();
        getScreenLayout(0).post(new Runnable() {
            @Override
            public void run() {
                MultiStreamViewActivity.this.mountPlayers();
                if (MultiStreamViewActivity.this.singleView) {
                    // The argument is true on the first load or when restoring, before any player
                    // has reported ready.
                    MultiStreamViewActivity.this.switchToSingle(!MultiStreamViewActivity.this.firstPlayerReady || MultiStreamViewActivity.this.restoring);
                } else {
                    MultiStreamViewActivity.this.switchToMulti(!MultiStreamViewActivity.this.firstPlayerReady || MultiStreamViewActivity.this.restoring);
                }
                MultiStreamViewActivity.this.selectScreen(MultiStreamViewActivity.this.selectedIndex, true);
                if (MultiStreamViewActivity.this.gridView) {
                    MultiStreamViewActivity.this.gridView = false;
                }
            }
        });
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. The grid progress block and its container show and
     * hide together.
     */
    private void setMultiProgressVisible(boolean visible) {
        LinearLayout progressView = (LinearLayout) findViewById(R.id.lonearLayout_multi_progress);
        LinearLayout blockLayout = (LinearLayout) findViewById(R.id.linearLayout_multi);
        int visibility = visible ? 0 : 8;
        blockLayout.setVisibility(visibility);
        progressView.setVisibility(visibility);
    }

    private void updateStreamInfo(int index, boolean checkRelay) {
        try {
            StreamInfo stream = this.streamSlots[index].streams.get(this.streamSlots[index].firstIndex);
            this.liveView.streamInfoText.setText(stream.name + "(" + stream.address2 + ")@" + this.connectors[index].getLinkTypeString());
            if (this.selectedIndex == index) {
                this.liveView.multiStreamInfoText.setText(stream.name + "(" + stream.address2 + ")@" + this.connectors[this.selectedIndex].getLinkTypeString());
            }
            DeviceEntry device = (DeviceEntry) this.streamList.children.get(this.singleView ? this.pageIndex : this.pageIndex * 4 + index);
            if (checkRelay) {
                this.relayFlags[index] = HttpConnectorBase.isTunnelRelayed(device.uid, 9090);
            }
            if (this.relayFlags[index]) {
                if (Boolean.valueOf(this.connectors[index].hasRelaySupport()).booleanValue()) {
                    this.durations[index] = 1800;
                }
                startRelayCountdown(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called through relayoutScreen with 400x300, which fits the block to a 4:3 shape inside its
     * measured size. Nothing changes until the block has a measured width.
     */
    private void resizeLayout(int index, int width, int height) {
        LinearLayout layout = getBlockLayout(index);
        int screenWidth = layout.getMeasuredWidth();
        int screenHeight = layout.getMeasuredHeight();
        if (layout != null) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (screenWidth > 0) {
                // Fits the stream's aspect ratio inside the measured layout, comparing the ratios
                // by cross-multiplying. A 1080x1920 layout showing 1920x1080 compares 1080*1080 >
                // 1920*1920, which is false, so the width stays 1080 and the height becomes
                // 1080*1080/1920 = 607. Stream width and height must be non-zero.
                if (screenWidth * height > screenHeight * width) {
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

    /**
     * The text matches the 600 limit that pollTask checks against the recorded time.
     */
    private void warnRecordingLimit() {
        postStatusMessage("Recording Time limit is 10 mins");
    }

    private void setFrameCache(int screenIdx, boolean enabled) {
        if (this.players[screenIdx] != null) {
            this.players[screenIdx].enableFrameCache(enabled);
        }
    }

    /**
     * Fits the screen's views to a width x height stream. In single view the single block is the
     * bounding box. The resulting size is stored in the slot's camera status, so it is saved with
     * the instance state.
     */
    private void modifyScreen(int screenIdx, int x, int y) {
        SenaoTextureView texture = getTextureView(screenIdx);
        ImageView cover = getScreenImageView(screenIdx);
        LinearLayout screenLayout = this.singleView ? getSingleBlockLayout() : getBlockLayout(screenIdx);
        ViewState.IntPoint size = adjustScreenSize(screenIdx, screenLayout, texture, cover, getImageView(screenIdx), x, y);
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "modify screen [" + screenIdx + "] " + size.x + "x" + size.y + " (" + x + "x" + y + ")");
        }
        setSlotPosition(screenIdx, size);
    }

    /**
     * Shows the relay time left as mm:ss in the screen's sub-label. 480 seconds shows as "08:00"
     * and 65 seconds as "01:05".
     */
    private void showElapsed(int screenIdx) {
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

    /**
     * Creates or fetches the player for each screen bound to its texture view, and registers this
     * activity for its events. Audio starts off and live555 is selected only when no player
     * existed at create time.
     */
    private void mountPlayers() {
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "mount players");
        }
        for (int i = 0; i < 4; i++) {
            SenaoMediaPlayer player = getPlayer(i, true);
            if (player != null) {
                if (!this.firstPlayerReady) {
                    player.setEnableAudio(false);
                    player.setEnableLive555(true);
                }
                player.setSenaoMediaPlayEventListener(this);
            }
        }
    }

    /**
     * Lets the user pick another stream for the selected screen. Recording, talk and speaker audio
     * stop first, because playStream restarts the player. Picks 0 to 2 are stored as firstIndex
     * and replayed with updateAudio set, so the speaker mode is applied to the new stream.
     */
    private void showStreamQualityDialog() {
        int count = this.streamSlots[this.selectedIndex].streams.size();
        if (count > 0) {
            stopRecordingIfAny();
            stopAudio();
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
                    if (which == 0 || which == 1 || which == 2) {
                        MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].firstIndex = which;
                        SenaoMediaPlayer player = MultiStreamViewActivity.this.players[MultiStreamViewActivity.this.selectedIndex];
                        MultiStreamViewActivity.this.playStream(MultiStreamViewActivity.this.selectedIndex, which, true);
                    }
                    if (MultiStreamViewActivity.this.singleView && MultiStreamViewActivity.this.liveView != null) {
                        StreamInfo stream = MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].streams.get(MultiStreamViewActivity.this.streamSlots[MultiStreamViewActivity.this.selectedIndex].firstIndex);
                        MultiStreamViewActivity.this.liveView.streamInfoText.setText(stream.name + "(" + stream.address2 + ")@" + MultiStreamViewActivity.this.connectors[MultiStreamViewActivity.this.selectedIndex].getLinkTypeString());
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Returns an empty name for an empty slot, and setTitleText then hides the label.
     */
    private String getDeviceName2(int index) {
        HttpConnectorBase connector = this.connectors[index];
        return connector == null ? "" : connector.getDeviceName();
    }

    /**
     * Clears the screen as well as changing preview. Toggling preview blanks the last drawn image.
     */
    private void setPreview(boolean enabled, int screenIdx) {
        SenaoMediaPlayer player = this.players[screenIdx];
        if (player != null) {
            player.enablePreview(enabled);
            player.clearScreen();
        }
    }

    /**
     * Gives each screen its own gesture detector. The texture view, the cover image and the
     * cached-frame view of a screen overlap, so all three get the same listener and whichever is
     * on top handles the touch.
     */
    private void bindTouchListeners() {
        this.gestureDetectors[0] = new GestureDetector(this, createGestureListener(0));
        this.gestureDetectors[1] = new GestureDetector(this, createGestureListener(1));
        this.gestureDetectors[2] = new GestureDetector(this, createGestureListener(2));
        this.gestureDetectors[3] = new GestureDetector(this, createGestureListener(3));
        View.OnTouchListener t1 = createTouchListener(0);
        View.OnTouchListener t2 = createTouchListener(1);
        View.OnTouchListener t3 = createTouchListener(2);
        View.OnTouchListener t4 = createTouchListener(3);
        getTextureView(0).setOnTouchListener(t1);
        getScreenImageView(0).setOnTouchListener(t1);
        getImageView(0).setOnTouchListener(t1);
        getTextureView(1).setOnTouchListener(t2);
        getScreenImageView(1).setOnTouchListener(t2);
        getImageView(1).setOnTouchListener(t2);
        getTextureView(2).setOnTouchListener(t3);
        getScreenImageView(2).setOnTouchListener(t3);
        getImageView(2).setOnTouchListener(t3);
        getTextureView(3).setOnTouchListener(t4);
        getScreenImageView(3).setOnTouchListener(t4);
        getImageView(3).setOnTouchListener(t4);
    }

    /**
     * Debug-only summary of the current page, for example "Reboot: INT=1500, [0] 2, [1] 0 FAIL".
     * INT is milliseconds since startTime, each number is a screen's total retries, and FAIL marks
     * screens that are not PLAYING.
     */
    private void logReboot() {
        if (DEBUG && this.startTime > 0) {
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

    /**
     * Leaves mode 0 and mode 1 as they are. From mode 2 it turns sound off on every player, sets
     * mode 1 and unselects the speaker button.
     */
    private void stopAudioMode() {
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
     * -1 is the full-screen title and 0 to 3 are the per-screen names. Any other value gives null,
     * which setTitleText ignores.
     */
    private TextView getSlotLabel(int slotIdx) {
        switch (slotIdx) {
            case -1:
                return this.titleText;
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
     * Takes the first two whole-number words of the text as width and height. "1920 x 1080" gives
     * 1920x1080. "1280x720" has no whole-number word and gives 0x0. A third number clears both, so
     * "1920 1080 30" also gives 0x0. A fourth number would start a new width.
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
     * 0 to 3 are the relay-time labels of the screens and 4 is extraLabel. Any other value gives
     * null, which setLabelText ignores.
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
     * Asks the screen's connector for two-way audio info. The answer arrives as message 101 and
     * goes on to startAudioSender. It returns false without a request for a bad index, a missing
     * connector or expired firmware.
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

    /**
     * screenIdx is -1 when the reply's connector no longer sits in any slot, and the reply is then
     * dropped. A null profile is stored the same way as a real one. A screen in STOPPING shows its
     * cover and goes no further. Otherwise the chosen stream plays.
     */
    private void onFisheyeProfile(int screenIdx, HttpConnector.FisheyeProfile profile) {
        if (screenIdx < 0) {
            FileLogger.error("MultiStreamView", "get fisheye profile failed (" + screenIdx + "): stale request.");
            return;
        }
        if (profile != null) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "get fisheye params: " + profile.rx + "/" + profile.ry + " at (" + profile.cx + "," + profile.cy + ")");
            }
            this.fisheyeProfiles[screenIdx] = profile;
        } else {
            this.fisheyeProfiles[screenIdx] = null;
        }
        if (getPlayState(screenIdx) == PlayerState.STOPPING) {
            FileLogger.error("MultiStreamView", "device stopping, video play aborted now.");
            setScreenVisible(screenIdx, true);
            setLoading(false, screenIdx);
            return;
        }
        playStream(screenIdx, this.streamSlots[screenIdx].firstIndex, false);
    }

    /**
     * Starts the stream at streamIdx on the screen. When the player is already playing it is
     * stopped first, and stopPlayer must leave the state at READY for the play to go on. A slot
     * that was UNKNOWN or ERROR keeps that state, so the play is refused. A cached frame covers
     * the screen while the new stream connects.
     */
    private void playStream(int screenIdx, int streamIdx, boolean updateAudio) {
        if (this.connectors[screenIdx].isFwExpired()) {
            FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");
            updatePlayState(screenIdx, PlayerState.ERROR);
            stopPlayer(screenIdx);
            refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), screenIdx);
            setLoading(false, screenIdx);
            setScreenVisible(screenIdx, true);
            return;
        }
        if (this.players[screenIdx] != null && this.players[screenIdx].isPlaying()) {
            setLoading(true, screenIdx);
            stopPlayer(screenIdx);
            setScreenVisible(screenIdx, true);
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
        // No streams means no settings reply has been handled yet. The error text depends on
        // whether the connector is logged in.
        if (this.streamSlots[screenIdx].streams.size() == 0) {
            FileLogger.error("MultiStreamView", "cannot play stream [" + screenIdx + "] without stream info.");
            refreshChannel(!this.connectors[screenIdx].isLoggedIn(false) ? EnViewerUtil.getErrorMessage(this, 4, this.connectors[screenIdx])
                    : EnViewerUtil.getErrorMessage(this, 12, this.connectors[screenIdx]), screenIdx);
            setScreenVisible(screenIdx, true);
            setLoading(false, screenIdx);
            return;
        }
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
            setScreenVisible(screenIdx, true);
        }
        // An index out of range falls back to the last stream. With three streams, a request for 5
        // plays index 2.
        if (streamIdx < 0 || streamIdx >= this.streamSlots[screenIdx].streams.size()) {
            streamIdx = this.streamSlots[screenIdx].streams.size() - 1;
        }
        if (ViewerConfig.isEws1255Model(this.connectors[screenIdx])) {
            if (this.streamSlots[screenIdx].modelIndex < 0) {
                this.streamSlots[screenIdx].modelIndex = 1;
            }
        }
        StreamInfo stream = this.streamSlots[screenIdx].streams.get(streamIdx);
        String url = String.valueOf(stream.address);
        // The resolution text gives the size passed to setDataSource, and parseStreamSize yields
        // 0x0 when the text has no usable numbers.
        this.channelOptions[screenIdx] = parseStreamSize(screenIdx, stream.address2);
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "stream info [" + screenIdx + "] RTSP URL(" + streamIdx + ")=" + url + " (" + this.channelOptions[screenIdx].x + "x" + this.channelOptions[screenIdx].y + ")");
        }
        startPlayer(screenIdx, player, url);
        // With updateAudio, the restarted player follows the speaker mode. Mode 2 turns sound on
        // and any other mode keeps it off.
        if (updateAudio) {
            if (this.audioMode == 2) {
                player.setEnableAudio(true);
            } else {
                player.setEnableAudio(false);
            }
        }
    }

    /**
     * Handles the two-way audio reply. A missing sender or info reports failure. A reply for a
     * screen that is no longer selected, or that arrives after talk was turned off, is ignored.
     */
    private void startAudioSender(int screenIdx, HttpConnector.AudioInfo info) {
        if (this.audioSender == null || info == null) {
            FileLogger.error("MultiStreamView", "start audio callback sender/info null!");
            this.audioActive = false;
            updateTalkButton();
            showTwoWayAudioFailDialog();
            return;
        }
        // Only the selected screen can talk, and talk may have been switched off while the request
        // was pending.
        if (this.selectedIndex != screenIdx || !this.audioActive) {
            FileLogger.info("MultiStreamView", "audio sender out of date, op aborted.");
        } else if (this.connectors[screenIdx] == null) {
            FileLogger.error("MultiStreamView", "start audio callback has null connector!");
            this.audioActive = false;
            updateTalkButton();
            showTwoWayAudioFailDialog();
        } else {
            String localSenaoUrl = this.connectors[screenIdx].getHostUrls().getUploadUrl();
            // A null upload URL keeps the device-reported URL. An empty one means a tunnel port
            // must be mapped first, and that result comes back through messageHandler as message
            // MSG_CONN_RTSP, so this call returns without starting the sender. Any other differing URL
            // replaces info.url in place.
            if (localSenaoUrl != null && !info.url.equals(localSenaoUrl)) {
                if (localSenaoUrl.length() == 0) {
                    FileLogger.debug("MultiStreamView", "mic start tunneling for " + info.url);
                    if (!this.connectors[screenIdx].mapPort(info, screenIdx, info.port, messageHandler, MSG_CONN_RTSP)) {
                        FileLogger.error("MultiStreamView", "mic start tunneling for " + info.url + " failed!");
                        this.audioActive = false;
                        updateTalkButton();
                        showTwoWayAudioFailDialog();
                    }
                    return;
                }
                info.url = localSenaoUrl;
            }
            this.audioInfos[screenIdx] = info;
            if (!this.audioSender.startAudioStream(this.connectors[screenIdx], info)) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start failed!");
                this.audioActive = false;
                updateTalkButton();
                showTwoWayAudioFailDialog();
            }
        }
    }

    /**
     * Returns the per-screen flag that setLoading stores. True means the loading indicator is
     * shown.
     */
    private boolean isAudioEnabled(int screenIdx) {
        return this.cameraStatuses[screenIdx].enabled;
    }


    /**
     * Returns the status or error text that refreshChannel stored for the screen.
     */
    private String getStreamUrl(int index) {
        return cameraStatuses[index].label;
    }

    /**
     * Shows or hides the snapshot image view on the UI thread. A layout without that view is left
     * alone.
     */
    private void setSnapshotVisible(final String s, final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView view = (ImageView) findViewById(R.id.imageViewSnap);
                if (view == null) return;
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }


    /**
     * Called from the alive-check thread once a grid screen's device has finished its check. page
     * is the screen slot. It requests stream settings, and playback continues through message 102.
     */
    private void startPageVideo(int page) {
        if (connectors[page] == null) {
            FileLogger.error("MultiStreamView", "startMultiPageVideo: null connector! [" + page + "]");
            setLoading(false, page);
            refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[page]), page);
            updatePlayState(page, PlayerState.ERROR);
        }
        else if (!connectors[page].isOnline()) {
            FileLogger.warn("MultiStreamView", "startMultiPageVideo: [" + page + "] is not online, video streaming stopped.");
            setFrameCache(page, false);
            stopPlayer(page);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[page]), page);
            setLoading(false, page);
        }
        else {
            if (connectors[page].getVideoStreamSettings(connectors[page], messageHandler, 102)) {
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "startMultiPageVideo: start preview for [" + page + "] later stream...");
                }
                setPreview(true, page);
                setDecodeEnabled(page, true);
            } else {
                FileLogger.error("MultiStreamView", "startMultiPageVideo: get video info fails [" + page + "]");
                setLoading(false, page);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[page]), page);
                updatePlayState(page, PlayerState.READY);
            }
        }

        refreshTitle(-1);
        if (page == selectedIndex) {
            updateScreenInfo(selectedIndex);
            if (getPlayState(selectedIndex) == PlayerState.PLAYING) {
                updateControlButtons(true);
            }
        }
    }


    /**
     * Starts or restarts the relay countdown for screen code. The debug relay warning is shown
     * once, and audioRunning records that it was shown. Remaining seconds are written back on
     * every tick, so saved state resumes from there. When time runs out, the stream and the tunnel
     * stop and the screen shows error code 13.
     */
    private void startRelayCountdown(int code) {
        FileLogger.debug("MultiStreamView", "relay time: [" + code + "] " + durations[code] + " left.");
        if (ViewerConfig.debugFlag && !audioRunning) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.app_name))
                       .setMessage(getResources().getString(R.string.relay_dialog));
            alertDialog.setPositiveButton(getResources().getString(R.string.Ok), null);
            alertDialog.show();
            audioRunning = true;
        }

        final int index = code;
        if (hideTimers[index] != null) {
            hideTimers[index].cancel();
        }
        // A countdown that already reached zero starts over at 480 seconds, so a screen that runs
        // out and is relayed again gets a full period.
        if (durations[index] <= 0) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "reset relay timer now...");
            }
            durations[index] = 480; // default max is 480
        }
        hideTimers[index] = new CountDownTimer(durations[index] * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are truncated to whole seconds, so 479600 ms is
                // stored as 479.
                durations[index] = ((int) millisUntilFinished) / 1000;
                if (destroyed2)
                    return;

                if (ViewerConfig.debugFlag)
                    showElapsed(index);
                FileLogger.debug("MultiStreamView", "Countdown " + index + ": " + durations[index]);
            }
            @Override
            public void onFinish() {
                relayFlags[index] = false;
                if (destroyed2)
                    return;

                setFrameCache(index, false);
                stopPlayer(index);
                // In single view the device is found by pageIndex itself. In the grid it is found
                // by pageIndex * 4 + slot.
                HttpConnectorBase connector = HttpConnector.getInstance(((DeviceEntry) streamList.children.get(singleView ? pageIndex : pageIndex * 4 + index)).deviceId);
                if (connector != null)
                    connector.stopTunnel();
                setLabelText(index, "");
                refreshChannel(EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this, 13, connectors[index]), index);
            }

        }.start();
    }

    /**
     * Indexes outside 0 to 3 report UNKNOWN, so callers that pass -1 get no match.
     */
    private PlayerState getPlayState(int screenIndex) {
        if (screenIndex < 0 || screenIndex >= 4) {
            return PlayerState.UNKNOWN;
        }
        return playStates[screenIndex];
    }

    /**
     * Shows the two-way audio failure dialog.
     */
    private void showTwoWayAudioFailDialog() {
        if (audioButton == null) return;

        audioButton.post(new Runnable() {
            @Override
            public void run() {
                String title = getResources().getString(R.string.TwoWayAudioFail);
                String message = getResources().getString(R.string.TwoWayAudioIsFail);
                String confirm = getResources().getString(R.string.Ok);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MultiStreamViewActivity.this);
                alertDialog.setTitle(title)
                           .setTitle(getResources().getString(R.string.app_name))
                           .setMessage(message)
                           .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {

                               }
                           }
                           );
                alertDialog.create().show();
            }
        });
    }

    /**
     * start and set player
     */
    private void startPlayer(int screenIndex, SenaoMediaPlayer player, String url) {
        updatePlayState(screenIndex, PlayerState.PLAYING);
        player.prepare(true);

        if (ViewerConfig.isEws1255Model(connectors[screenIndex])) {
            player.enableFisheyeModel(true);
            player.setPreviewScreen(1920, 1080);
            SenaoMediaPlayer.GLType type = ViewerConfig.FisheyeHelper.toGlType(!singleView, streamSlots[screenIndex].modelIndex);
            boolean wideAngle = ViewerConfig.FisheyeHelper.isFourLenses(!singleView, streamSlots[screenIndex].modelIndex);
            if (type == SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN || !ViewerConfig.FisheyeHelper.canShowFisheye(!singleView, type, wideAngle)) {
                type = SenaoMediaPlayer.GLType.GLTYPE_FISHEYE;
                streamSlots[screenIndex].modelIndex = 1;
                wideAngle = false;
            }
            player.switchGLType(type, wideAngle);
        }
        else {
            player.enableFisheyeModel(false);
        }

        // The player gets the stream size parsed from the stream's resolution text, and that size
        // is 0x0 when the text gave no usable numbers.
        player.setDataSource(url, channelOptions[screenIndex].x, channelOptions[screenIndex].y);
        player.setHwdecTimeouts(40000, 40000);
        // The preview follows previewEnabled, so a stream started while the activity is paused
        // stays without preview until onResume.
        player.enablePreview(previewEnabled);
        player.pause(true);
        player.pause(false);
        player.start();
    }

    /**
     * converts a state name to its player state, ERROR if unknown
     */
    private PlayerState parsePlayerState(String name) {
        if (name.equals("UNKNOWN")) {
            return PlayerState.UNKNOWN;
        }
        if (name.equals("INITING")) {
            return PlayerState.INITING;
        }
        if (name.equals("READY")) {
            return PlayerState.READY;
        }
        if (name.equals("PLAYING")) {
            return PlayerState.PLAYING;
        }
        if (name.equals("STOPPING")) {
            return PlayerState.STOPPING;
        }
        if (name.equals("ERROR")) {
            return PlayerState.ERROR;
        }
        return PlayerState.ERROR;
    }

    /**
     * Handles the video-settings reply for screen screenIndex, which is -1 when the connector is
     * no longer in a slot. It checks the connector, the firmware, an empty reply and an
     * unsupported model. It then builds up to three stream entries. It may request a tunnel or a
     * fisheye profile, which delays the play until their replies arrive. Otherwise it goes on to
     * onFisheyeProfile and playStream.
     */
    private void onVideoInfoReceived(int screenIndex, HttpConnector.VideoInfo[] videoInfoList) {
        if (screenIndex < 0 || screenIndex >= 4) {
            FileLogger.error("MultiStreamView", "start video callback stale result (" + screenIndex + ")!");
            return;
        }

        if (connectors[screenIndex] == null) {
            FileLogger.error("MultiStreamView", "start video callback get connector failed!");
            updatePlayState(screenIndex, PlayerState.ERROR);
            stopPlayer(screenIndex);
            setScreenVisible(screenIndex, true);
            setLoading(false, screenIndex);
            refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[screenIndex]), screenIndex);
            return;
        }

        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "start video callback[" + screenIndex + "]...");
        }

        if (connectors[screenIndex].isFwExpired()) {
            refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), screenIndex);
            updatePlayState(screenIndex, PlayerState.ERROR);
            stopPlayer(screenIndex);
            setScreenVisible(screenIndex, true);
            setLoading(false, screenIndex);
            return;
        }

        // check error
        if (videoInfoList == null ||
            videoInfoList.length == 0) {
            if (!connectors[screenIndex].isLoggedIn(false)) {
                FileLogger.error("MultiStreamView", "start video callback login failed!");
                if (connectors[screenIndex].isLoginError(false) && canSelect(screenIndex)) {
                    return;
                }
            }
            FileLogger.error("MultiStreamView", "start video callback get info failed!");
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[screenIndex]), screenIndex);
            setFrameCache(screenIndex, false);
            stopPlayer(screenIndex);
            setScreenVisible(screenIndex, true);
            setScreenBitmap(screenIndex, true);
            updatePlayState(screenIndex, PlayerState.READY);

            setLoading(false, screenIndex);
            return;
        }

        // check if media model is supported
        String modelName = connectors[screenIndex].getModelName();
        if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
            getProgressBar(screenIndex).setVisibility(View.GONE);
            refreshChannel(EnViewerUtil.getErrorMessage(this, 7, connectors[screenIndex]), screenIndex);
            updatePlayState(screenIndex, PlayerState.ERROR);
            stopPlayer(screenIndex);
            return;
        }

        // match server list by uid or domain
        DeviceInfo devInfo = connectors[screenIndex].getDeviceProfile();
        int index = singleView ? pageIndex : pageIndex * 4 + screenIndex;
        DeviceEntry device = (DeviceEntry) streamList.children.get(index);
        String host = HttpConnectorBase.parseDdnsUrl(device.deviceAddress);
        if (!device.uid.isEmpty() && !device.uid.equals(devInfo.uid)) {
            if (!host.isEmpty() && !host.equals(devInfo.host)) {
                FileLogger.error("MultiStreamView", "Missing device info for " + devInfo.uid + " (" + host + ")!");
            }
        }

        HostUrls urls = connectors[screenIndex].getHostUrls();
        int[] rtspLocalPorts = new int[3];
        String[] urlStr = new String[3];
        String[] pathStr = new String[3];
        String[] labelStr = new String[3];
        String[] rtspUrlStr = new String[3];
        String[] passwordStr = new String[3];
        String[] usernameStr = new String[3];
        for (int i = 0; i < 3; i++) {
            labelStr[i] = "";
            rtspUrlStr[i] = "";
            usernameStr[i] = null;
            passwordStr[i] = null;
        }
        // copy stream list
        streamSlots[screenIndex].streams.clear();
        int size = 0;
        for (int i = 0; i < videoInfoList.length; i++) {
            HttpConnector.VideoInfo info = videoInfoList[i];
            if (info == null || info.url == null) {
                FileLogger.error("MultiStreamView", "ERROR null videoinfo[" + i + "] in list!");
                continue;
            }

            if (size >= 3) {
                FileLogger.error("MultiStreamView", "ERROR retrieved info list size > 3 ?!");
                urls.setRtspUrl(urlStr[2].toString());
                break;
            }
            labelStr[size] = "[" + info.codec + "]" + info.resolution;
            rtspLocalPorts[size] = info.port;
            urlStr[size] = info.url;
            pathStr[size] = info.path;
            usernameStr[size] = info.username;
            passwordStr[size] = info.password;

            StreamInfo stream = new StreamInfo();
            String special = "";
            if (usernameStr[size] != null && !usernameStr[size].isEmpty()) {
                special = usernameStr[size] + ":" + passwordStr[size] + "@";
            }
            HttpConnectorBase.LinkType type = connectors[screenIndex].getLinkType();
            boolean condition = type == HttpConnectorBase.LinkType.UID_DDNS ||
                                type == HttpConnectorBase.LinkType.UID_IP ||
                                type == HttpConnectorBase.LinkType.IP_DNS;
            if (!condition)
            {   // use the url of the video info directly
                String rtspUrl = info.url;
                if (rtspUrl != null && rtspUrl.contains("://")) {
                    // strip out header
                    rtspUrl = info.url.split("://")[1];
                }
                if (rtspUrl != null && rtspUrl.endsWith("/")) {
                    rtspUrl = rtspUrl.substring(0, rtspUrl.length() - 1);
                }
                stream.address = rtspUrl == null ? "" : "rtsp://" + special + rtspUrl + (info.path == null ? "" : info.path);
            }
            else {
                String rtspUrl = connectors[screenIndex].getHostUrls().getRtspUrl();
                // resolve redirect
                if (!EnViewerUtil.isValidIpAddress(rtspUrl)) {
                    String resolved = HttpConnector.redirectUrl(rtspUrl, connectors[screenIndex].getHostUrls().restoredRtspUrl);
                    if (!resolved.equals(rtspUrl))
                    {
                        connectors[screenIndex].getHostUrls().setRtspUrl(resolved);
                        rtspUrl = connectors[screenIndex].getHostUrls().getRtspUrl();
                    }
                }
                if (rtspUrl.contains("://")) {
                    // strip out header
                    rtspUrl = rtspUrl.split("://")[1];
                }
                if (rtspUrl.endsWith("/")) {
                    rtspUrl = rtspUrl.substring(0, rtspUrl.length() - 1);
                }
                if (info.username != null && !info.username.isEmpty()) {
                    stream.address = "rtsp://" + info.username + ":" + info.password + "@" + rtspUrl + (info.path == null ? "" : info.path);
                }
                else {
                    stream.address = "rtsp://" + rtspUrl + (info.path == null ? "" : info.path);
                }
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "get RTSP URL[" + screenIndex + "][" + size + "]=" + stream.address);
                }
            }
            stream.label = labelStr[size].toString();
            stream.name = info.codec;
            stream.address2 = info.resolution;

            streamSlots[screenIndex].streams.add(stream);
            size++;
            if (size >= 3) {
                FileLogger.error("MultiStreamView", "ERROR retrieved info list size > 3 ?!");
                break;
            }
        }

        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "start video callback [" + screenIndex + "] player state=" + getPlayStateName(screenIndex));
        }

        // use the selected stream, or the last one if out of range
        if (size == 0) {
            FileLogger.error("MultiStreamView", "ERROR retrieve video stream profile failed.");
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[screenIndex]), screenIndex);
            setFrameCache(screenIndex, false);
            stopPlayer(screenIndex);
            setScreenVisible(screenIndex, true);
            setLoading(false, screenIndex);
            return;
        }
        else if (streamSlots[screenIndex].firstIndex < 0 || streamSlots[screenIndex].firstIndex >= size) {
            streamSlots[screenIndex].firstIndex = size - 1;
        }
        streamCounts[screenIndex] = size;
        final int streamIndex = streamSlots[screenIndex].firstIndex;
        // The local port of the chosen stream is recorded, and a tunnel request for that stream
        // uses the same port.
        connectors[screenIndex].getHostUrls().rtspLocalPort = rtspLocalPorts[streamIndex];
        String rtspUrl1 = urls.getRtspUrl();
        String rtspUrl2 = streamSlots[screenIndex].streams.get(streamIndex).address;

        // The player URL is rewritten only when the host URL is set and differs from the chosen
        // stream address. An empty host URL means no tunnel exists yet, so a port mapping is
        // requested and this call ends. Playback then continues from the message with what=MSG_CONN_RTSP.
        if (rtspUrl1 != null && !rtspUrl2.equals(rtspUrl1))
        {
            if (rtspUrl1.length() == 0) {
                FileLogger.debug("MultiStreamView", "start tunneling for [" + screenIndex + "] " + urlStr[streamIndex] + " (" + streamIndex + ")");
                if (!connectors[screenIndex].mapPort(connectors[screenIndex], streamIndex, rtspLocalPorts[streamIndex], messageHandler, MSG_CONN_RTSP)) {
                    FileLogger.error("MultiStreamView", "start tunneling for " + rtspUrl2 + " failed!");
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[screenIndex]), screenIndex);
                    setFrameCache(screenIndex, false);
                    stopPlayer(screenIndex);
                    setScreenVisible(screenIndex, true);
                    setLoading(false, screenIndex);
                }

                return;
            }
            // The host URL differs and is not empty, so each entry is rebuilt on that host with
            // its own path. A missing path becomes "/". The rebuilt addresses are stored only when
            // the connector uses static hosts, and only for entries that exist.
            for (int i = 0; i < 3; i++) {
                String special = "";
                if (usernameStr[i] != null && !usernameStr[i].isEmpty()) {
                    special = usernameStr[i] + ":" + passwordStr[i] + "@";
                }
                String hostUrl = rtspUrl1;
                if (hostUrl != null && hostUrl.contains("://")) { // strip out RTSP header
                    hostUrl = hostUrl.split("://")[1];
                }
                if (hostUrl != null && hostUrl.endsWith("/")) {
                    hostUrl = hostUrl.substring(0, hostUrl.length() - 1);
                }
                rtspUrlStr[i] = hostUrl == null ? "" : "rtsp://" + special + hostUrl + (pathStr[i] == null ? "/" : pathStr[i]);
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "set RTSP URL [" + i + "]: " + rtspUrlStr[i]);
                }
                int items = streamSlots[screenIndex].streams.size();
                if (connectors[screenIndex].withStaticHosts() && i < items) {
                    if (DEBUG) {
                        FileLogger.debug("MultiStreamView", "play stream with static host [" + i + "]: " + rtspUrlStr[i]);
                    }
                    streamSlots[screenIndex].streams.get(i).address = rtspUrlStr[i].toString();
                }
            }
        }

        // The mode button shows model selection for the fisheye model and stream resolution for
        // other devices. It is relabelled only when this screen is the selected one.
        boolean enable = ViewerConfig.isEws1255Model(connectors[screenIndex]);
        if (selectedIndex == screenIndex) {
            modeButton.setText(enable ? R.string.model : R.string.resolution);
        }

        if (enable) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "try to get fisheye params for " + connectors[screenIndex].getDeviceName() + "...");
            }
            // When the profile request starts, the play continues from message 104. When it fails
            // to start, playback goes on without a profile.
            if (connectors[screenIndex].getFisheyeProfile(connectors[screenIndex], messageHandler, 104)) {
                return; // delay and wait for callback
            }
        }
        if (DEBUG) {
            FileLogger.debug("MultiStreamView", "no fisheye profile, go live now...");
        }
        onFisheyeProfile(screenIndex, null);
    }

    /**
     * Returns "" for indexes outside 0 to 3. The names are used in logs and stored in saved state,
     * and parsePlayerState reads them back.
     */
    private String getPlayStateName(int screenIndex) {
        String typeName = "";
        if (screenIndex < 0 || screenIndex >= 4) {
            return typeName;
        }
        switch (playStates[screenIndex]) {
            case UNKNOWN:
                typeName = "UNKNOWN"; break;
            case INITING:
                typeName = "INITING"; break;
            case READY:
                typeName = "READY"; break;
            case PLAYING:
                typeName = "PLAYING"; break;
            case STOPPING:
                typeName = "STOPPING"; break;
            case ERROR:
                typeName = "ERROR"; break;
            default:
                typeName = ""; break;
        }
        return typeName;
    }
	
	// main
	private boolean prepareMultiPage(int page) {
		updateControlButtons(false);
		if (liveView != null) {
			liveView.multiStreamInfoText.setText("");
		}
		
		waitAliveThread();
    	int deviceCount = streamList.children.size();
        if ((page*MAX_ITEMS_PER_PAGE>=deviceCount)){
        	FileLogger.error(TAG, "prepareMultiPage: page index (" + page + ") out of bound!");        	
			return false;
        }
    	boolean[] needAliveCheck = new boolean[MAX_SCREEN];
    	if (DEBUG) {
    		FileLogger.debug(TAG, "prepareMultiPage: start page [" + page + "] from " + (page*MAX_ITEMS_PER_PAGE) + ", total " + deviceCount);
    	}
        // Slot rem is the list position modulo 4, so entries 8 to 11 fill slots 0 to 3.
        for (int i = page*MAX_ITEMS_PER_PAGE; i < (page*MAX_ITEMS_PER_PAGE)+MAX_ITEMS_PER_PAGE; i++){
			int rem = i%MAX_ITEMS_PER_PAGE;
			setScreenVisible(rem, true);
			
			audioInfos[rem] = null;			
			if ((relayFlags[rem] == true) && (hideTimers[rem] != null)) {
				hideTimers[rem].cancel();
				hideTimers[rem] = null;
				durations[rem] = DURATION;
				this.setLabelText(rem, "");
			}
			
			getScreenImageView(rem).setImageBitmap(blankBitmap);
			refreshChannel("", rem);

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
	            updatePlayState(rem, PlayerState.UNKNOWN);
				continue;
			}
			// get device index and connector
			if (DEBUG) FileLogger.debug(TAG, "prepareMultiPage: load video [" + i + "] for screen [" + rem + "] page ["+ page + "] ...");
    		DeviceEntry ce = (DeviceEntry) streamList.children.get(i);
			if (DEBUG) {
				FileLogger.debug(TAG, "prepareMultiPage: get connector [" + rem +"] for " + ce.deviceId);
			}
			// A connector for the same device is kept along with its stream list. A different
			// device clears the list and fetches that device's connector.
			if ((connectors[rem] == null) || !connectors[rem].getDeviceId().equals(ce.deviceId)) {
				streamSlots[rem].firstIndex = -1;
				streamSlots[rem].modelIndex = -1;
				streamSlots[rem].streams.clear();

			    connectors[rem] = HttpConnector.getInstance(ce.deviceId);
			    if (connectors[rem] == null) {
		        	FileLogger.error(TAG, "prepareMultiPage: ERROR load multi video fails ["+rem+"]!");
		        	String error = EnViewerUtil.getErrorMessage(this, 3, connectors[rem]);
		            refreshChannel(error, rem); //ERROR: multi view problem
		            updatePlayState(rem, PlayerState.ERROR);
		            continue;	// not able to play
			    }
			}
			// update static info
			refreshTitle(rem);
			// get handle for player

	        players[rem] = this.getPlayer(rem, false);
		    // Each slot starts as READY. Slots that are online and supported leave the loop here,
		    // and their playback is started later by whoever selects them.
		    PlayerState state = playStates[rem] = PlayerState.READY;
		    String modelName = connectors[rem].getModelName();
		    HttpConnector conn = connectors[rem];
		    if(HttpConnectorBase.isAliveChecking()) {
		    	FileLogger.info(TAG, "prepareMultiPage: [" + rem + "] wait for alive check done...");
		    	needAliveCheck[rem] = true;
		    } else {
		    	if (!connectors[rem].isOnline()) {
		        	FileLogger.info(TAG, "prepareMultiPage: [" + rem + "] device " + ce.deviceName + " not online");
		    		String error = EnViewerUtil.getConnectErrorMessage(this, connectors[rem]);
		            refreshChannel(error, rem); //ERROR: multi view problem
		        } else {
			    	if (!modelName.isEmpty()) {
			        	if (ViewerConfig.isUnsupportedModel(modelName)) {
					    	ProgressBar pb = getProgressBar(rem);
			        		pb.setVisibility(View.GONE);
				        	String error = EnViewerUtil.getErrorMessage(this, 7, connectors[rem]);
				            refreshChannel(error, rem);
				            FileLogger.info(TAG, "prepareMultiPage: unsupported device [" + rem + "] " + ce.deviceName + " (" + modelName + ")");
			                updatePlayState(rem, PlayerState.ERROR);
			                continue;	// not able to play
			        	}
			        }
			    	// go on if connect successfully
			        if (players[rem] == null) {
			        	FileLogger.error(TAG, "prepareMultiPage: no media player [" + rem + "] for " + ce.deviceName + "!");
			        	String error = EnViewerUtil.getErrorMessage(this, 3, connectors[rem]);

				        updatePlayState(rem, PlayerState.ERROR);
			            refreshChannel(error, rem); //ERROR: multi view problem
			        }
			        continue;
		        }
		    }
			updatePlayState(rem, state);
        }
        // One thread covers every flagged slot, so it is started at most once per call.
        for (int i = 0; i < MAX_SCREEN; i++) {
        	if (needAliveCheck[i]) {
        		startAliveCheck(needAliveCheck);
        		break;
        	}
        }
        refreshTitle(-1);
        
        updateAllInfo();
        return true;
	}
	
	/**
	 * audioActive is cleared even without a sender. Talk is reported as off after any stop.
	 */
	private void stopAudio() {
		audioActive=false;
	    if(audioSender == null)
	    	return;
	    if (DEBUG) FileLogger.debug(TAG, "stop audio");
    	// release audio send
    	audioSender.stopAudioStream();
		updateTalkButton();
	}
	
	/**
	 * Landscape layout ids for screens 0 to 3. Any other index gives null. Otherwise the
	 * MultiLiveView bar is used, which is null when there is no live view.
	 */
	private ProgressBar getProgressBar(int index) {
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
	
	/**
	 * Stops the screen, hides its loading indicator, shows the cover and reports a connect error
	 * with a code. A message "12::refused" shows code 12. A missing or malformed message leaves
	 * the code at 0, which is shown as -900.
	 */
	private void onConnectionFailed(int index, String msg) {
        if (DEBUG) FileLogger.debug(TAG, "[" + index + "] connection failed, aborted.");
        updateRecordStatus();
        this.setFrameCache(index, false);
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
        if (err == 0) err = -900;	// unknown error
        refreshChannel(getResources().getString(R.string.UIDConnectError) + " ("+err+")" , index);
		return;
	}
	
	/**
	 * A slot without a player becomes UNKNOWN. A slot in UNKNOWN or ERROR has its player stopped
	 * and cleared but keeps its state, so ERROR survives the stop. Other slots pass through
	 * STOPPING while their player stops and end as READY.
	 */
	private void stopPlayer(int index) {
		PlayerState state;
		PlayerState st = this.getPlayState(index);
		SenaoMediaPlayer player = this.players[index];
		if (player == null) {
			state = PlayerState.UNKNOWN;
		} else {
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
				updatePlayState(index, PlayerState.STOPPING);			
				player.stop();
			}
			player.clearScreen();
			updateRecordStatus();
			state = PlayerState.READY;
		}
		updatePlayState(index, state);
		return;
	}
	
	/**
	 * Landscape progress layouts are looked up once and cached. In the portrait layout they come
	 * from the live view.
	 */
	private LinearLayout getProgressLayout(int index) {
		if (paused) {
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
	
	/**
	 * Saves the typed credentials for the screen's device, then requests stream settings again.
	 * The reply arrives as message 102 and replays the screen. The result is true once a connector
	 * exists, whether or not the new request starts.
	 */
	private boolean reloginConnector(String username, String password, int index) {
        String err = null;
        if ((index >= 0) && (index < MAX_SCREEN)) {
		    if (connectors[index] != null) {
		    	connectors[index].updateLoginProfile(username, password, true);
	            saveLoginProfile(connectors[index].getDeviceId(), connectors[index].getLoginProfile(), connectors[index].getHostUrls().isSslApi());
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
	  
	/**
	 * Only the selected screen records. The record button is unselected when a recording is
	 * stopped here.
	 */
	private void stopRecordingIfAny() {
		if (selectedIndex < 0) return;
		SenaoMediaPlayer player = players[selectedIndex];
		if ((player != null) && player.isRecording()) {
			player.stopRecording();
			setRecordIndicator(false);
		}
	}

	/**
	 * 0 to 3 are the per-screen record marks and 4 is the single-view mark. Any other index gives
	 * null.
	 */
	private ImageView getRecordImageView(int index) {
		int id;
		switch(index) {
		case 0: id = R.id.ImageViewRecord_1; break;
		case 1: id = R.id.ImageViewRecord_2; break;
		case 2: id = R.id.ImageViewRecord_3; break;
		case 3: id = R.id.ImageViewRecord_4; break;
		case 4: id = R.id.ImageViewRecord_5; break;
		default: return null;
		}
		return (ImageView)findViewById(id);
	}
	
	/**
	 * Cancels connector requests, then drops replies already queued, so nothing from the old
	 * requests is handled. Tunnels close only when asked. onDestroy keeps them during a
	 * configuration change.
	 */
	private void stopAllRequests(boolean clearTunnel) {
		HttpConnector.stopRequests(messageHandler);
		cancelPendingMessages();
		if (clearTunnel == true) {
			HttpConnectorBase.closeTunnels();
		}
		return;
	}
	
	/**
	 * Recorded time of the selected player, compared with 600 in pollTask. An empty slot reports
	 * 0.
	 */
	private long getRecordedTime() {
		SenaoMediaPlayer player = players[this.selectedIndex];
		return player!=null? player.getRecordedTime(): 0;
	}
	
	/**
	 * Borders the screen newSelected as selected, and -1 borders none. The grid info line shows
	 * the selected stream only when the screen holds a device on this page. With 6 devices on page
	 * 1, only slots 0 and 1 qualify, because 6 - 1 - 4 = 1. A firstIndex past the list end is
	 * lowered to the last stream.
	 */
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
			if ((idx > 0) && (selectedIndex <= (streamList.children.size()-1 - (pageIndex * MAX_ITEMS_PER_PAGE)))) {
				idx--;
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
	 * Clears the running flag, then blocks the caller in 100 ms steps until the old alive-check
	 * thread ends.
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
	
	/**
	 * Removes the texture view, cover and cached-frame view of a screen and adds them back in the
	 * same order, so the texture view is attached to the window again and stays under the two
	 * images. In single view, only the selected screen is reloaded.
	 */
	private void reloadTexture(int index) {
		if (singleView && (index != selectedIndex)) return;
		if (DEBUG) {
			FileLogger.warn(TAG, "[" + index + "] missing texture, reload it now...");
		}
		TextureView tv = this.getTextureView(index);
		ImageView iv = this.getScreenImageView(index);
		ImageView rv = this.getImageView(index);
		RelativeLayout rl = (RelativeLayout)tv.getParent();

		rl.removeView(tv);
		rl.removeView(iv);
		rl.removeView(rv);
		rl.addView(tv);
		rl.addView(iv);
		rl.addView(rv);
	}
	
	/**
	 * Switches between the grid and the single view for screen index. It waits while restoring is
	 * still set, and the loop gives up when destroyed2 becomes set. Single view needs a connector
	 * and a player in the slot. Afterwards the matching info line shows the chosen stream, and a
	 * pending page change is consumed.
	 */
	private void switchMode(int index, boolean toSingle) {
		switchingMode = true;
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
				this.liveView.streamInfoText.setText("");
				if (ss.firstIndex >= 0) {
					if (ss.streams.size() == 0) {
						return;
					}
					StreamInfo si = ss.streams.get(ss.firstIndex);
					this.liveView.streamInfoText.setText(si.address2 + "(" + si.label + ")@" + connectors[index].getLinkTypeString());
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
		updateAllInfo();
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
	 * Stops every player first, then releases them in a second pass. Slots are cleared before
	 * release, so events from a released player map to no slot in onPlayerEventReceived and are
	 * dropped.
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

	// ////////////////////// UI feature
	// //////////////////////////////////////////////

	private boolean switchToMulti(boolean force) {
		boolean ret;
		boolean resume = singleView || !locked;
		boolean reset = !locked;
		singleView = false;
		boolean refresh = false;
		Bitmap frame = null;
		FileLogger.debug(TAG, "switchToMulti focused " + selectedIndex + ": "
				+ (force ? "reloading..." : "...") + " index=" + pageIndex);
		stopRecordingIfAny();
		stopAudio();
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
				frame = players[selectedIndex].getCachedFrame(true);
				if (DEBUG) // get cached frame bitmap
					FileLogger.debug(TAG, "switch multi get cached frame ["
							+ selectedIndex + "]: "
							+ ((frame == null) ? "failed" : "done"));
			}
		}
		liftScreenInFront(-1, resume);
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
			// A list position past the end is pulled back to the last device, and the page is then
			// reloaded.
			if (pageIndex >= streamCount) {
				FileLogger.error(TAG, "something wrong with camera enumeration!");
				pageIndex = streamCount - 1;
				refresh = true;
			}
			// After a restore, the saved selection is kept and pageIndex is already a page number.
			// Otherwise list position 6 selects screen 2 on page 1.
			if (!restoring) {
				selectedIndex = pageIndex % 4;
			}
			// Page count rounds up, so 9 devices give 3 pages.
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
		if (force || refresh || !refreshPage(pageIndex))
			refresh = true;
		if (force || refresh || pageChanged) {
			if (!reset) {
				logReboot();
			}
			if (DEBUG)
				FileLogger.debug(TAG, "reload multi page video now...");
			// A rebuild after a restore keeps the running players through the restored flag.
			// Otherwise every player is stopped before the page reloads.
			ret = reloadMultiPage(pageIndex, restoring && reset);
		} else {
			updateScreenInfo(selectedIndex); // refresh information
			ret = false;
		}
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

	/**
	 * Finds the slot that holds this exact player object, or -1. Cleared slots and unknown players
	 * give -1.
	 */
	private int indexOfPlayer(SenaoMediaPlayer player) {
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

	/**
	 * Stops talk and recording, disables the controls, then starts page index. Without restored,
	 * all players stop and lose preview and decoding first. With restored, the players keep
	 * running so that startPage can resume them.
	 */
	private boolean reloadMultiPage(int index, boolean restored) {
		if (DEBUG)
			FileLogger.debug(TAG, "reload multi player page " + index
					+ (restored ? " restored" : ""));
		stopRecordingIfAny();
		stopAudio();
		stopAudioMode();
		updateControlButtons(false);
		if (!restored) {
			setControlsVisible(false);
			stopPlayer(0);
			stopPlayer(1);
			stopPlayer(2);
			stopPlayer(3);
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

	/**
	 * Fills the view with the selected screen. Unless the view is already single and locked,
	 * pageIndex becomes a list position, so page 1 with screen 2 becomes 6. A position past the
	 * end is pulled back to the last device and selects its slot. Only the selected screen keeps
	 * preview and decoding. The index bar gets one page per camera.
	 */
	private void switchToSingle(boolean force) {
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
		updateScreenInfo(-1);
		refreshRecordState();
		refreshTitle(-1);
		if (liveView != null) {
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

	/**
	 * Plays stream cid on a screen. A negative cid shows an error: the connect error when the
	 * connector is not logged in, and code 12 otherwise. A slot in STOPPING refuses the request.
	 * It returns true once playStream has been called.
	 */
	private boolean startVideo(int index, int cid) {
		setScreenVisible(index, true);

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
			updatePlayState(index, PlayerState.ERROR);
			stopPlayer(index);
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

	/**
	 * In single view, index 4 selects the single title and progress bar. Otherwise the four
	 * screens are updated.
	 */
	private void updateAllInfo() {
		if (singleView) {
			updateTitle(4);
			updateLoadingIndicator(4);
		} else {
			for (int i = 0; i < STREAM_LIMITATION + 1; i++) {
				updateTitle(i);
				updateLoadingIndicator(i);
			}
		}
	}

	/**
	 * Only the selected screen's texture view is tested. location receives that view's top-left
	 * corner on screen, and callers subtract it to get local coordinates. For a view at (0,200)
	 * sized 1080x608, a touch at (500,300) hits, and one at (500,900) returns -1.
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
	 * Rebuilds the stream list from cached video infos, using each info's own URL, and always
	 * picks the last stream. modelIndex is reset. It returns -1 when nothing is usable or when the
	 * host URL is unset or already matches. It returns infos.length after requesting a tunnel,
	 * whose reply is MSG_CONN_RTSP. It returns the chosen index after rewriting the addresses onto
	 * the host URL.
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
		int rtsp_index;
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
		if (size == 0) {
			FileLogger.error(TAG,
					"reload video info ERROR retrieve video stream profile failed.");
			refreshChannel(EnViewerUtil.getErrorMessage(this, 12,
					connectors[index]), index);
			setFrameCache(index, false);
			stopPlayer(index);
			setScreenVisible(index, true);
			setLoading(false, index);
			return -1;
		}
		streamSlots[index].firstIndex = rtsp_index = size - 1;
		streamSlots[index].modelIndex = -1;
		streamCounts[index] = size;
		connectors[index].getHostUrls().rtspLocalPort = ports[rtsp_index];
		String rtsp_url = hostUrls.getRtspUrl();
		String firstUrl = streamSlots[index].streams.get(rtsp_index).address;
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
				stopPlayer(index);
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
				// Only filled entries have a path, so lists shorter than three are never indexed
				// past their end. An entry without a path keeps the address built from its own
				// URL.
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
	 * -1 means the selected screen. The player's scope goes back to the full frame, and the pan
	 * and pinch flags are cleared so the next gesture starts fresh.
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
		updateTitle(4);
	}

	/**
	 * Creates the player for a screen on first use, bound to that screen's texture view. visible
	 * only matters at creation. Each call also refreshes channelOnline from the surface state. Ids
	 * other than 0 to 3 give null.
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


    // ================= Init / Start =======================
    private boolean startPage(int page, boolean resume) {
        liftScreenInFront(-1, false);
        hideScreenImages();

        int total = streamList.children.size();
        int start = page * 4;
        int end = start + 4;
        boolean[] wait = new boolean[4];

        if(DEBUG)
            FileLogger.debug("MultiStreamView", "start page [" + page + "] from " + start
                    + " (" + total + ")" + (resume ? " restored" : ""));

        for(int i = start; i < end; ++i) {
            int idx = i % 4;
            players[idx] = null;
            audioInfos[idx] = null;
            setScreenVisible(idx, true);

            // clear device if switch to empty video
            if(!resume || i >= total) {
                updatePlayState(idx, PlayerState.UNKNOWN);
                retryCounts[idx] = totalRetryCounts[idx] = 0;
                startTime = System.currentTimeMillis();
                if(relayFlags[idx] && hideTimers[idx] != null){
                    hideTimers[idx].cancel();
                    hideTimers[idx]=null;
                    durations[idx]=480;
                    setLabelText(idx,"");
                }
                refreshChannel("", idx);
                if(i >= total) {
                    if(connectors[idx] != null) {
                        connectors[idx] = null;
                        clearStreamSlot(idx);
                    }
                    ImageView iv = getScreenImageView(idx);
                    iv.setImageBitmap(blankBitmap);
                    setLoading(false, idx);
                    LinearLayout ll = getBlockLayout(idx);
                    SenaoTextureView tv = getTextureView(idx);
                    ImageView siv = getImageView(idx);
                    adjustScreenSize(idx, ll, tv, iv, siv, 0, 0);
                    setTitleText(idx, "");
                    continue;
                }
            }

            DeviceEntry d = (DeviceEntry) streamList.children.get(i);
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "get connector [" + idx + "] for " + d.deviceId);

            // A connector for the same device is reused along with its stream list, which lets
            // restartVideo resume it.
            if(connectors[idx] == null || !connectors[idx].getDeviceId().equals(d.deviceId)) {
                connectors[idx] = HttpConnector.getInstance(d.deviceId);
                if(connectors[idx] == null) {
                    FileLogger.error("MultiStreamView", "ERROR load multi video fails [" + idx + "]!");
                    setLoading(false, idx);
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            3, connectors[idx]), idx);
                    updatePlayState(idx, PlayerState.ERROR);
                    continue;
                }
            }

            // load video
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "load video [" + idx + "]...");

            PlayerState st = getPlayState(idx);
            // A slot already in ERROR gets the alternate cover and its title, and is skipped.
            if(st == PlayerState.ERROR) {
                FileLogger.error("MultiStreamView", "load multi video [" + idx + "] state ERROR, restore now...");

                ImageView iv = getScreenImageView(idx);
                iv.setImageBitmap(activeBitmap);
                setLoading(false, idx);
                LinearLayout ll = getBlockLayout(idx);
                SenaoTextureView tv = getTextureView(idx);
                ImageView siv = getImageView(idx);
                adjustScreenSize(idx, ll, tv, iv, siv, 0, 0);
                refreshScreen(idx);
                refreshTitle(idx);
                continue;
            }

            setLoading(true, idx);
            refreshTitle(idx);

            ImageView iv = getScreenImageView(idx);
            iv.setImageBitmap(blankBitmap);

            if(!resume) // reset to ready
                updatePlayState(idx, PlayerState.READY);

            players[idx] = getPlayer(idx, false);
            setFrameCache(idx, true);

            st = getPlayState(idx);
            SenaoMediaPlayer p = players[idx];
            // A screen that is not playing, or whose player has no video size yet, is fitted to
            // its block's own shape until real dimensions arrive.
            if(st != PlayerState.PLAYING || !p.isVideoSized()) {
                LinearLayout ll = getBlockLayout(idx);
                SenaoTextureView tv = getTextureView(idx);
                ImageView siv = getImageView(idx);
                adjustScreenSize(idx, ll, tv, iv, siv, 0, 0);
            }

            // check old device
            String model = connectors[idx].getModelName();
            if(!model.isEmpty() && ViewerConfig.isUnsupportedModel(model)) {
                getProgressBar(idx).setVisibility(View.GONE);

                refreshChannel(EnViewerUtil.getErrorMessage(this,
                        7, connectors[idx]), idx);
                setLoading(false, idx);
                updatePlayState(idx, PlayerState.ERROR);
                FileLogger.info("MultiStreamView", "unsupported device [" + idx + "] " + d.deviceName + " (" + model + ")");
                continue;
            }

            // check FW is expired
            if(connectors[idx].isFwExpired()) {
                FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");
                updatePlayState(idx, PlayerState.ERROR);
                stopPlayer(idx);
                refreshChannel(StreamViewActivity.getFirmwareExpiredMessage(this), idx);
                setLoading(false, idx);
                continue;
            }

            // under alive check ?
            HttpConnector connector = connectors[idx];
            if(HttpConnectorBase.isAliveChecking()) {
                FileLogger.info("MultiStreamView", "[" + idx + "] wait for alive check done...");
                wait[idx] = true;
                updatePlayState(selectedIndex, PlayerState.READY);
                continue;
            }

            // check if device is alive
            if(!connectors[idx].isOnline()) {
                FileLogger.warn("MultiStreamView", "[" + idx + "] is not online, video streaming stopped.");
                setFrameCache(idx, false);
                stopPlayer(idx);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[idx]), idx);
                setLoading(false, idx);
                continue;
            }

            // 102: preview stream settings request
            if(streamSlots[idx].streams.size() == 0) {
                if(!connectors[idx].getVideoStreamSettings(
                        connectors[idx], messageHandler, 102)) {
                    FileLogger.error("MultiStreamView", "get video info fails [" + idx + "]");
                    setLoading(false, idx);
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            3, connectors[idx]), idx);
                    updatePlayState(idx, PlayerState.READY);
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

            // When restartVideo cannot play from the stored list, the list is dropped and settings
            // are requested again. A successful request keeps the loading indicator and waits for
            // message 102.
            if(!restartVideo(idx, resume)) {
                streamSlots[idx].streams.clear();
                if(connectors[idx] == null) {
                    FileLogger.error("MultiStreamView", "restart video stream [" + idx + "] with null connector!");
                    updatePlayState(idx, PlayerState.ERROR);
                    stopPlayer(idx);
                }
                else {
                    FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream again info for [" + idx + "]...");
                    if(connectors[idx].getVideoStreamSettings(
                            connectors[idx], messageHandler, 102)) {
                        setLoading(true, idx);
                        refreshChannel("", idx);
                        continue;
                    }
                    FileLogger.error("MultiStreamView", "restart video stream for "
                            + connectors[idx].getDeviceName() + " failed!");
                    setFrameCache(idx, false);
                    stopPlayer(idx);
                    updatePlayState(idx, PlayerState.READY);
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
        int sel = selectedIndex;
        // With 6 devices on page 1 (start 4), a saved selection of screen 3 points at entry 7.
        // Screen 0 is selected instead, and true tells callers that selection is already done.
        if(sel + start >= total) {
            FileLogger.error("MultiStreamView", "page index (" + page
                    + ") out of bound!");
            selectedIndex = 0;
            selectScreen(0, true);
            return true;
        }

        updateScreenInfo(sel);
        if(getPlayState(selectedIndex) == PlayerState.PLAYING) {
            updateControlButtons(true);
        }

        return false;
    }

    /**
     * -1 sets the full-screen title to the selected device's name.
     */
    private void refreshTitle(int idx) {
        String name = (idx == -1 ? getDeviceName2(selectedIndex) : getDeviceName2(idx));
        setTitleText(idx, name);
    }

    /**
     * Requests fresh stream settings for a screen after repeated timeouts. The stream list is
     * cleared so that the reply rebuilds it. Slots in ERROR or UNKNOWN are left alone. mRestarting
     * stops a second call from running while the request is being started. It returns true once
     * the request has started.
     */
    private boolean restartStream(int idx) {
        PlayerState ps = getPlayState(idx);
        if(ps == PlayerState.ERROR || ps == PlayerState.UNKNOWN) {
            return false;
        }

        if(mRestarting[idx]) {
            if(DEBUG)
                FileLogger.warn("MultiStreamView", "restart [" + idx + "] command duplicated!");
            return false;
        }

        mRestarting[idx] = true;

        // request info
        streamSlots[idx].streams.clear();
        if(connectors[idx] == null ||
                !connectors[idx].getVideoStreamSettings(connectors[idx], messageHandler, 102)) {
            FileLogger.error("MultiStreamView", "get video info fails [" + idx + "]");
            setLoading(false, idx);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    3, connectors[idx]), idx);
            updatePlayState(idx, PlayerState.READY);
            mRestarting[idx] = false;
            return false;
        }

        setPreview(true, idx);
        setDecodeEnabled(idx, true);
        mRestarting[idx] = false;
        return true;
    }

    /**
     * An empty text hides the label and any other text shows it.
     */
    private void setTitleText(int idx, String text) {
        TextView tv = getSlotLabel(idx);
        if(tv != null) {
            tv.setText(text);
            tv.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Restarts a screen from its stored streams. true means the play started or is waiting for
     * something: a resume of a running player, an open login dialog, or a tunnel reply. false
     * means an error was shown. Without stored streams it cannot play. It then offers the login
     * dialog when the login failed, and shows a connect error otherwise.
     */
    private boolean restartVideo(int index, boolean resume) {
        if(index < 0 || index >= 4) {
            FileLogger.error("MultiStreamView", "restartVideo index (" + index + ") out of bound!");
            return false;
        }

        setFrameCache(index, true);

        if(connectors[index] == null) {
            FileLogger.error("MultiStreamView", "restartVideo get connector failed!");
            setLoading(false, index);
            setScreenVisible(index, true);
            updatePlayState(index, PlayerState.ERROR);
            stopPlayer(index);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    3, connectors[index]), index);
            return false;
        }

        // request device info
        if(streamSlots[index] == null || streamSlots[index].streams.size() == 0) {

            if(!connectors[index].isLoggedIn(false)) {
                FileLogger.error("MultiStreamView", "restartVideo login failed!");
                if(connectors[index].isLoginError(false)) {
                    refreshChannel(EnViewerUtil.getErrorMessage(this,
                            4, connectors[index]), index);
                    if (canSelect(index)) {
                        return true;
                    }
                }
            }

            FileLogger.error("MultiStreamView", "restartVideo get info failed!");
            updatePlayState(index, PlayerState.ERROR);
            stopPlayer(index);
            setLoading(false, index);
            setScreenVisible(index, true);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this,
                    connectors[index]), index);
            return false;
        }

        // A resumed player keeps its session. The info line is refreshed without asking about
        // relay again.
        if(resume && resumePlayer(index)) {
            FileLogger.debug("MultiStreamView", "stream [" + index + "] resumed.");
            updateStreamInfo(index, false);
            return true;
        }

        setScreenVisible(index, true);

        if(connectors[index].getVideoInfos() == null) {
            FileLogger.error("MultiStreamView", "restartVideo get video info failed!");
            updatePlayState(index, PlayerState.ERROR);
            stopPlayer(index);
            setLoading(false, index);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this,
                    connectors[index]), index);
            return false;
        }

        int sel = streamSlots[index].firstIndex;
        // Ports are read back from the stored addresses so that a new tunnel request can reuse the
        // chosen stream's port.
        int[] rtspPort = new int[3];
        for(int i = 0; i < streamSlots[index].streams.size(); ++i) {
            StreamInfo info = streamSlots[index].streams.get(i);
            if(i >= 3) {
                FileLogger.error("MultiStreamView", "ERROR retrieved info list size > 3 ?!");
                break;
            }
            if(info != null)
                rtspPort[i] = HostUrls.parseRtspPort(info.address);
        }

        if(sel < 0 || sel >= streamSlots[index].streams.size()) {
            sel = streamSlots[index].streams.size() - 1;
        }

        if(DEBUG)
            FileLogger.debug("MultiStreamView", "restartVideo [" + index + "] player state=" + getPlayStateName(index)
                + " stream=" + sel);

        streamCounts[index] = streamSlots[index].streams.size();

        // start playing
        if(sel < 0) {
            FileLogger.error("MultiStreamView", "ERROR illegal stream index " + sel);
            refreshChannel(EnViewerUtil.getErrorMessage(this,
                    12, connectors[index]), index);
            updatePlayState(index, PlayerState.ERROR);
            stopPlayer(index);
            setLoading(false, index);
            return false;
        }

        if(streamSlots[index].firstIndex != sel)
            streamSlots[index].firstIndex = sel;

        String url = connectors[index].getHostUrls().getRtspUrl();
        StreamInfo info = streamSlots[index].streams.get(sel);
        // Port mapping is redone only when the host RTSP URL is empty. The play itself then waits
        // for reply MSG_CONN_RTSP, so true means "requested", not "playing".
        if(url != null
                && !info.address.equals(url) && url.length() == 0) {
            FileLogger.debug("MultiStreamView", "restart tunneling for [" + index + "] " + info.address + " (" + sel + ")");

            // do port-mapping again
            if(!connectors[index].mapPort(connectors[index], sel,
                    rtspPort[sel], messageHandler,
                    MSG_CONN_RTSP)) {
                FileLogger.error("MultiStreamView", "restart tunneling for " + info.address + " failed!");
                refreshChannel(EnViewerUtil.getErrorMessage(this,
                        3, connectors[index]), index);
                setFrameCache(index, false);
                stopPlayer(index);
                updatePlayState(index, PlayerState.READY);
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLoadingIndicator(index);
            }
        });
    }

    private ProgressBar getProgressBarSingle() {
        boolean paused = this.paused;
        return findViewById(R.id.progressBarSingle);
    }

    /**
     * Reads back what onSaveInstanceState stored. When any slot's stream list is missing, all
     * slots and statuses are reset and restoring stays false. The player states, relay timers and
     * retry counters are restored in either case.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(DEBUG)
            FileLogger.debug("MultiStreamView", "restore instance state...");

        boolean needReinit = false;
        for(int i = 0; i < streamSlots.length; ++i) {
            streamSlots[i] = new StreamSlot();
            streamSlots[i].streams = (ArrayList<StreamInfo>)
                    savedInstanceState.getSerializable("StreamInfo" + i);
            streamSlots[i].firstIndex = savedInstanceState.getInt("StreamIndex" + i);
            streamSlots[i].modelIndex = savedInstanceState.getInt("ModelIndex" + i);
            if (streamSlots[i].streams == null) {
                FileLogger.warn("MultiStreamView", "need reinit for player program / camera status [" + i + "] !");
                needReinit = true;
                break;
            }
        }

        if (!needReinit) {
            // restore CameraStatus
            for (int i = 0; i < cameraStatuses.length; i++) {
                cameraStatuses[i] = new CameraStatus();
                cameraStatuses[i].enabled = savedInstanceState.getBoolean("CameraStatus_isLoading" + i);
                cameraStatuses[i].label = savedInstanceState.getString("CameraStatus_loadMessage" + i);

                int h  = savedInstanceState.getInt("CameraStatus_screenInfo_height" + i);
                int w  = savedInstanceState.getInt("CameraStatus_screenInfo_width" + i);
                float x = savedInstanceState.getFloat("CameraStatus_screenInfo_x" + i);
                float y = savedInstanceState.getFloat("CameraStatus_screenInfo_y" + i);
                float s = savedInstanceState.getFloat("CameraStatus_screenInfo_scale" + i);
                cameraStatuses[i].screenInfo.setView(w, h, x, y, s);
            }
            restoring = true;
        } else {
            initStates();
        }

        // restore States
        for (int i = 0; i < playStates.length; i++) {
            String state = savedInstanceState.getString("PlayerState_" + i);
            playStates[i] = parsePlayerState(state);
        }


        for(int i = 0; i < streamCounts.length; ++i) {
            streamCounts[i] = streamSlots[i].streams.size();
        }

        gridView = savedInstanceState.getBoolean("SingleMode");
        // The saved index is a list position. In the grid, page 1 with screen 2 was saved as 6 and
        // gives page 1. A single view was saved as its list position and also gives a page. It
        // becomes a list position again when switchToSingle runs after gridView.
        pageIndex = savedInstanceState.getInt("VideoIndex") / 4;

        currentPage = savedInstanceState.getInt("mPageIndex");

        audioActive = savedInstanceState.getBoolean("isMicOn");
        audioRunning = savedInstanceState.getBoolean("relayWarn");

        audioMode = savedInstanceState.getInt("volStatus");

        relayFlags = savedInstanceState.getBooleanArray("isrelay");
        durations = savedInstanceState.getIntArray("relaylefttime");
        retryCounts = savedInstanceState.getIntArray("retryCount");
        totalRetryCounts = savedInstanceState.getIntArray("totalRetryCount");
        startTime = savedInstanceState.getLong("starttime");

        selectedIndex = savedInstanceState.getInt("ScreenIndex");

        String[] streamIps =
                savedInstanceState.getStringArray("rtspUrls");

        String[] initIps =
                savedInstanceState.getStringArray("items");

        // An out-of-range selection cancels both the restore and the pending switch to single
        // view.
        if(selectedIndex < 0 || selectedIndex >= 4) {
            FileLogger.error("MultiStreamView", "get illegal index of screen (" + selectedIndex
                    + "), reset now...");

            restoring = false;
            gridView = false;
        }

        if(DEBUG) {
            FileLogger.debug("MultiStreamView", "restore instance state...(page=" + pageIndex
                    + ") focus " + selectedIndex + (changingConfig ? " conf-change" : ""));
        }

        EnViewerUtil.initAppLanguage(getApplicationContext());
    }

    /**
     * Saves the screen's current image when its player is playing. From Android Q the player gets
     * the app name and a timestamp name. Older versions write a .jpg into an app folder on
     * external storage, creating the folder when needed.
     */
    private void takeSnapshot(int index) {
        SenaoMediaPlayer p = players[index];
        if(p == null)
            return;

        if(!p.isPlaying())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String name = currentTimestamp();
            if(DEBUG)
                FileLogger.debug("MultiStreamView", "snapshot path: " + name);
            p.snapshot(ViewerConfig.getAppName(), name);
        }
        else {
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

    /**
     * Resumes page pageIndex without rebuilding it. Running streams are kept and only failed slots
     * are restarted. It returns false when the page is out of range or when the page changed, and
     * switchToMulti then rebuilds the page.
     */
    private boolean refreshPage(int pageIndex) {
        int total = streamList.children.size();
        if (pageIndex*4 >= total) {
            FileLogger.error("MultiStreamView", "resumeMultiPage: page index (" + pageIndex + ") out of bound!");
            return false;
        }

        if (pageChanged) {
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
            int j = i%4;
            if (i >= total) {     //  blank page
                setLoading(false, j);
                setScreenVisible(j, true);
                updatePlayState(j, PlayerState.UNKNOWN);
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

            DeviceEntry entry = (DeviceEntry)streamList.children.get(i);
            // A connector for another device means the slot no longer matches the list, so it is
            // marked ERROR until the page is rebuilt.
            if (connectors[j] == null || !connectors[j].getDeviceId().equals(entry.deviceId)) { //  is this item the same?
                updatePlayState(j, PlayerState.ERROR);
                stopPlayer(j);
                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[j]), j);
                continue;
            }

            if (connectors[j].isFwExpired()) {
                FileLogger.warn("MultiStreamView", "F/W is expired, video streaming stopped.");

                updatePlayState(j, PlayerState.ERROR);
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

                startAliveChecking[j] = true;
                updatePlayState(selectedIndex, PlayerState.READY);
                continue;
            }

            if (!connectors[j].isOnline()) { //  update camera connect state
                FileLogger.debug("MultiStreamView", "resumeMultiPage: [" + j + "] is offline.");

                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[j]), j);

                updatePlayState(j, PlayerState.READY);
                continue;
            }

            if (players[j] == null) {
                FileLogger.error("MultiStreamView", "resumeMultiPage: no media player [" + j + "] for " + connectors[j].getDeviceUid() + "!");
                setLoading(false, j);
                setScreenVisible(j, true);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[j]), j);

                updatePlayState(j, PlayerState.ERROR);
                continue;
            }
            if (!isAudioEnabled(j)) {
                setLoading(true, j);
            }

            // A player that is playing but has no frames is checked by its timeout index. An index
            // of 3 or more restarts the stream and 0 skips the status reset. A value of 1 or 2
            // just clears the status text below and keeps waiting.
            if (players[j].isPlaying()) {
                if (players[j].isStreaming()) {    //  is it still streaming now?
                    if (DEBUG) FileLogger.debug("MultiStreamView", "stream [" + j + "] still on.");

                    updatePlayState(j, PlayerState.PLAYING);
                    setScreenVisible(j, false);
                    if (getImageView(j).getVisibility() != View.VISIBLE) setLoading(false, j);
                    players[j].checkStreaming();
                    continue;
                }

                String modelName = connectors[j].getModelName();
                if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
                    updatePlayState(j, PlayerState.ERROR);
                    stopPlayer(j);
                    setLoading(false, j);
                    setScreenVisible(j, true);
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 7, connectors[j]), j);
                    continue;
                }

                //  is it streaming fail, to re-request streaming session now?
                int missing = players[j].getTimeoutIndex();
                if (DEBUG) FileLogger.debug("MultiStreamView", "resumeMultiPage: stream [" + j + "] missing index=" + missing + " ...");
                setLoading(true, j);
                setScreenVisible(j, true);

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
                // A stopped player restarts from its stored streams. When it has no streams or the
                // restart fails, settings are requested again through message 102.
                setScreenVisible(j, true);

                if (!streamSlots[j].streams.isEmpty()) {
                    if (DEBUG) {
                    	FileLogger.debug("MultiStreamView", "resumeMultiPage: restarting video [" + j + "]...");
                    }
                    if (!restartVideo(j, false)) {
                        FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream info again for [" + j + "]...");
                        streamSlots[j].streams.clear();

                        //  request tunnel info again
                        if (!connectors[j].getVideoStreamSettings(connectors[j], messageHandler, 102)) {
                            FileLogger.error("MultiStreamView", "resumeMultiPage: get video stream settings init failed!");
                            setFrameCache(j, false);
                            stopPlayer(j);
                            setLoading(false, j);
                            refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[j]), j);
                            updatePlayState(j, PlayerState.READY);
                            continue;
                        }
                        setLoading(true, j);
                    }
                }
                else {  //  request tunnel info again
                    FileLogger.debug("MultiStreamView", "resumeMultiPage: request stream info for [" + j + "]...");
                    if (!connectors[j].getVideoStreamSettings(connectors[j], messageHandler, 102)) {
                        FileLogger.error("MultiStreamView", "resumeMultiPage: get video stream settings init failed!");
                        setFrameCache(j, false);
                        stopPlayer(j);
                        setLoading(false, j);
                        refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[j]), j);
                        updatePlayState(j, PlayerState.READY);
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

    /**
     * Refreshes a screen's status text on the UI thread. In single view, the selected screen's
     * text goes to the single status view.
     */
    private void scheduleRefresh(final int index) {
        MultiStreamViewActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (singleView && (index == selectedIndex)) {
                	updateTitle(4);
                }
                else {
                	updateTitle(index);
                }
            }
        });
    }

    /**
     * The timestamp uses underscores between fields and is used as the base name for snapshots and
     * recordings.
     */
    private String currentTimestamp() {
        Date nowDate = new Date();
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return bartDateFormat.format(nowDate);
    }

    /**
     * Picks up a player that is still playing. The state becomes PLAYING, decoding is turned back
     * on and the pause is released. A cached frame covers the screen while frames resume. Without
     * a frame, a stream that is already flowing just loses its loading indicator.
     */
    private boolean resumePlayer(int ind){
        SenaoMediaPlayer mp = players[ind];
        if (mp == null || !mp.isPlaying()) {
            FileLogger.error("MultiStreamView", "cannot resume streaming while not playing.");
            return false;
        }

        FileLogger.debug("MultiStreamView", "resume player [" + ind + "] now...");
        updatePlayState(ind, PlayerState.PLAYING);
        boolean streaming = mp.isStreaming();
        setScreenVisible(ind, !streaming);

        //  start preview and streaming indicators
        mp.enablePreview(previewEnabled);

        mp.enableDecode(true);
    	mp.checkStreaming();

        mp.pause(false);
        refreshChannel("", ind);
        Bitmap shot = streaming?mp.getCachedFrame(false):null;
	      if (DEBUG)FileLogger.debug("MultiStreamView", "resume stream get cached frame [" + ind + "]: " + (shot == null ? "failed" : "done"));
	      if (shot != null) showCachedFrame(ind, shot);
	      else if (mp.isStreaming()) {
	    	  setLoading(false, ind);
	      }

        return true;
    }

	/**
	 * Posted to the button so that audio events and handler callbacks can call it from any thread.
	 */
	private void updateTalkButton() {
		if (audioButton != null) {
			audioButton.post(new Runnable() {
				@Override
				public void run() {
					audioButton.setSelected(audioActive);
				}
			});
		}
	}

    /**
     * Posts the record-indicator refresh to the UI thread for callers on timer and player threads.
     */
    private void updateRecordStatus() {
        runOnUiThread(new Runnable() {
            public void run() {
                //  update record state
                refreshRecordState();
            }
        });
    }

    /**
     * Landscape status views for screens 0 to 3, where index 3 uses TextView_Title. Portrait uses
     * the live view's status text.
     */
    private TextView getStatusTextView(final int index) {
        if (paused) {
            switch(index) {
                case 0: return (TextView) findViewById(R.id.TextView_status_01);
                case 1: return (TextView) findViewById(R.id.TextView_status_02);
                case 2: return (TextView) findViewById(R.id.TextView_status_03);
                case 3: return (TextView) findViewById(R.id.TextView_Title);
            }
            return null;
        }
        return (liveView != null) ? liveView.getStatusText(index) : null;
    }

    private TextView getSingleStatusTextView() {
        if (paused) return (TextView) findViewById(R.id.textViewSingleInfo);
        return (liveView != null) ? liveView.getStatusTextViewSingle() : null;
    }

    /**
     * Stores the credentials in the device database. The third argument picks 0 for the device's
     * selectedIndex when true and 1 when false. reloginConnector passes the connector's SSL API
     * flag there.
     */
    private void saveLoginProfile(String deviceUid, HttpConnector.LoginProfile profile, boolean invalid) {
        DeviceDataHelper helper = DeviceDataHelper.getInstance(MultiStreamViewActivity.this);
        IpCamDevice device = helper.getDevice(deviceUid);
        if (device != null) {
            device.userName = profile.username;  //  store this name and password
            device.password = profile.password;
            device.selectedIndex = invalid ? 0 : 1;
            helper.updateCredentials(device);
            helper.clear();
        }
    }

    /**
     * Keeps the zoom in the slot's status so that it is saved with the instance state.
     */
    private void setSlotZoom(float val, int index) {
        cameraStatuses[index].screenInfo.setZoom(val);
    }

    /**
     * Selects the record button and shows or hides the record mark. In single view the mark is
     * slot 4, and otherwise it is the selected screen's mark.
     */
    private void setRecordIndicator(boolean on) {
        if (recordButton != null) recordButton.setSelected(on);
        ImageView iv = null;
        if (singleView) {
            iv = getRecordImageView(4);
            if (iv == null) return;
            if (!on) iv.setVisibility(View.INVISIBLE);
            else iv.setVisibility(View.VISIBLE);
        }
        else {
            iv = getRecordImageView(selectedIndex);
            if (iv == null) return;
            if (!on) iv.setVisibility(View.INVISIBLE);
            else iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a port-mapping reply. For RTSP, the connector in payload locates the slot. An empty
     * mapped host means the tunnel failed. Otherwise every stored address is rewritten onto the
     * mapped host and the stream index in flags plays. For an audio upload, the payload is the
     * audio info and flags is the screen. The sender starts only if talk is still on for that
     * selected screen.
     */
    private void handleTunnelCallback(HttpConnectorBase.PortMapping mapping) {
        if (mapping == null || mapping.payload == null) {
            FileLogger.error("MultiStreamView", "get tunnel callback illegal info!");
            return;
        }

        if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_RTSP) {
            int index = -1;
            for (int i=0; i<4; ++i) {
                if (connectors[i] == mapping.payload) {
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
                refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[index]), index);

                updatePlayState(index, PlayerState.READY);
            } else {
                if (maphost.contains("://")) maphost = maphost.split("://")[1];
                if (maphost.endsWith("/")) maphost = maphost.substring(0, maphost.length()-1);
                    HttpConnector.VideoInfo[] entries = connectors[index].getVideoInfos();
                if (entries == null) {
                    FileLogger.error("MultiStreamView", "RTSP tunneling [" + index + "] get video info failed!");
                    updatePlayState(index, PlayerState.ERROR);
                    stopPlayer(index);
                    setLoading(false, index);
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 12, connectors[index]), index);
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
                        if (i < streamSlots[index].streams.size()) {
                            streamSlots[index].streams.get(i).address = mURLs[i].toString();
                        }
                    }
                    playStream(index, mapping.flags, false); //  start streaming now
                }
            }
        }
        else if (HostUrls.getPortType(mapping.kind) == HostUrls.PortType.PORT_UPLOAD) {
            HttpConnector.AudioInfo info = (HttpConnector.AudioInfo)mapping.payload;
            info.url = mapping.message;
            if (!audioActive
                    || mapping.flags != selectedIndex
                    || audioSender == null) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start out of date!");
            } else if (!audioSender.startAudioStream(connectors[selectedIndex], info)) {
                FileLogger.error("MultiStreamView", "ERROR audio sender start failed!");
                audioActive = false;
                updateTalkButton();
                showTwoWayAudioFailDialog();
            } else {
                audioInfos[selectedIndex] = info;
            }
            if (DEBUG) FileLogger.debug("MultiStreamView", "get audio tunnel callback for [" + mapping.flags + "] " + info.url + ".");
        }
        else {
            FileLogger.error("MultiStreamView", "ERROR unsupported media tunneling for " + HostUrls.getPortTypeString(mapping.kind));
        }
    }

    /**
     * Stores the fitted screen size in the slot's status.
     */
    private void setSlotPosition(int index, ViewState.IntPoint point) {
        CameraStatus stat = cameraStatuses[index];
        stat.screenInfo.setPosition(point);
    }

    /**
     * Hides every record mark, then shows the mark that belongs to the current view when the
     * selected player is recording.
     */
    private void refreshRecordState() {
        SenaoMediaPlayer mp = players[selectedIndex];
        hideScreenImages();
        setRecordIndicator(mp != null ? mp.isRecording() : false);
    }

    /**
     * Acts on a player event for a screen, on the UI thread. Start events (7, and 13 through
     * fall-through) reset retries and mark the screen PLAYING. Failure events end in
     * onConnectionFailed. Timeouts may restart the stream. Surface and renderer events manage the
     * texture view. The first key frame schedules the loading cover to hide.
     */
    private void handlePlayerEvent(int type, String message, final int index) {
        int missing = 1;
        switch(type) {
            case 13:    //  MSG_PLAY_CONTINUE
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_PLAY_CONTINUE [" + index + "]");
                }
                // fall through
            case 7:
                retryCounts[index] = 0;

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
                    updatePlayState(index, PlayerState.PLAYING);
                    //  start streaming indicator
                    players[index].checkStreaming();

                    // Event 7 also asks whether the tunnel is relayed, which starts the relay
                    // countdown. Event 13 only refreshes the info line.
                    if (streamSlots[index].firstIndex >= 0)
                        updateStreamInfo(index, type == 7);
                }
                break;
            case 5:     //  MSG_PLAY_FAIL
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_PLAY_FAIL [" + index + "]");
                }
                onConnectionFailed(index, message);
                break;
            case 9:
                onConnectionFailed(index, null);
                break;
            case 11:    //  MSG_RECORD_STOP_STORAGE_FULL
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RECORD_STOP_STORAGE_FULL [" + index + "]");
                }
                stopRecordingIfAny();
                warnStorageFull();
                break;
            case 10:    //  MSG_CONNECT_TIMEOUT
                // The message is the number of missing intervals, and text that is not a number
                // keeps the default of 1. At 3 or more a retry is counted. The first three retries
                // restart the stream and the fourth one ends in onConnectionFailed. A start event
                // in between resets the count.
                try {
                    missing = Integer.parseInt(message);
                } catch (Exception e) {
                }
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_CONNECT_TIMEOUT [" + index + "] " + missing);
                }
                //  state not changed here
                updateRecordStatus();

                if (missing >= 3) {
                    retryCounts[index]++;
                    totalRetryCounts[index]++;
                    if (retryCounts[index] > 3) {
                        onConnectionFailed(index, null);
                    } else {
                        setLoading(true, index);
                        setScreenVisible(index, true);
                        setScreenBitmap(index, true);
                        restartStream(index);
                    }
                }
                else if (missing>=1 && getRecordImageView(index).getVisibility()==View.VISIBLE)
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
                mBuffXmission[index] = true;
                mSVE[index] = 0;
                refreshScreen(index);

                boolean available = players[index] != null && players[index].isStreaming();
                setScreenVisible(index, players[index] == null || !available);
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
                if(mSVE[index] % 3 == 0 && players[index].isVideoSized()) reloadTexture(index);
                mSVE[index]++;
                break;
            case 19:    //  MSG_RENDERER_LOST
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RENDERER_LOST [" + index + "]");
                }
                //restart renderer
                reloadTexture(index);
                break;
            case 20:    //  MSG_RENDERER_READY
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_RENDERER_READY [" + index + "]");
                }
                mRendererReady[index] = true;
                break;
            case 22:    //  MSG_FRAME_KEY1ST
                if (!isPlayerStreaming(index)) {
                    break;
                }
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "MSG_FRAME_KEY1ST");
                }
                // The cover drops 440 ms after the first key frame, provided the player is still
                // streaming then.
                scheduleHideLoading(index, 440L);      //  show screen for 0.44 secs
                break;
            default:
                break;
        }
    }

	private void scrollPlayer(int i, float f, float g, float h, float v) 
	{
		if(players[i] == null) {
			return;
		}
		players[i].scroll(f, g, h, v);
	}

	private void resetPlayers() 
	{
	}

	/**
	 * Dispatches connector replies by what code. The reply's connector is matched to a slot by
	 * identity, and the slot is -1 when none matches. A reply without the expected pair still
	 * reaches its handler with -1 and null, so each handler logs it and stops. Nothing runs once
	 * destroyed2 is set.
	 */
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
			
			case MSG_CONN_RTSP:
				if(obj != null && obj instanceof HttpConnectorBase.Pair) {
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
			final int prev_index = selectedIndex;
			if(players[prev_index] != null && players[prev_index].isRecording()) {
				players[prev_index].stopRecording();
				setRecordIndicator(false);
			}
			stopAudioMode();
			stopAudio();
			selectedIndex = index;
			if(getPlayState(selectedIndex) == PlayerState.PLAYING) {
				updateControlButtons(true);
			} else {
				updateControlButtons(false);
			}

			DeviceEntry device = (DeviceEntry)streamList.children.get(i);
			// When the device changed, the sender for the old device is stopped and discarded, so
			// the next talk uses a new one.
			if(connectors[selectedIndex] == null || !device.deviceId.equals(connectors[selectedIndex].getDeviceId())) {
				if(connectors[selectedIndex] != null) {
					audioInfos[selectedIndex] = null;
				}
				if(audioSender != null) {
					audioSender.stopAudioStream();
					audioSender = null;
				}
				connectors[selectedIndex] = HttpConnector.getInstance(device.deviceId);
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
			
			updateScreenInfo(index);
			return;
		}
		message = "select screen failed out of bound!";
		FileLogger.error("MultiStreamView", message);
	}

	/**
	 * Applies the same factor to both axes around the focus point, then stores the zoom that the
	 * player reports.
	 */
	private void updateScale(int i, float s, float x, float y) 
	{
		if(players[i] == null) {
			return;
		}
		if(DEBUG) FileLogger.debug("MultiStreamView", "update scale [" + i + "]: scale=" + s + " at (" + x + "," + y + ")");
		players[i].updateScope(x, y, s, s);
		setSlotZoom(players[i].getScaleX(x, y), i);
	}

	/**
	 * Posts hideScreenImages for the poll timer thread.
	 */
	private void hideScreenImagesOnUi() 
	{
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
		ImageView view = getScreenImageView(id);
		if(view != null) {
			view.setImageBitmap(play? activeBitmap:blankBitmap);
		}
	}

	/**
	 * Hides the record marks for indexes 0 to 4, which covers the four screens and the single-view
	 * mark.
	 */
	private void hideScreenImages() 
	{
		// hide all screen images
		for(int i=0; i<=4; i++) {
			getRecordImageView(i).setVisibility(View.GONE);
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
				AlphaAnimation alpha_in_anim = new AlphaAnimation(1.0f, 1.0f);
				alpha_in_anim.setFillAfter(true);
				AlphaAnimation alpha_out_anim = new AlphaAnimation(0.4f, 0.4f);
				alpha_out_anim.setFillAfter(true);
				if(enable) {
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

	/**
	 * Fits a playing screen to its real video size. For the fisheye model outside plain mode the
	 * preview size is used, and otherwise the decoded size. Until both sizes are non-zero nothing
	 * changes. Afterwards a running player regains preview and decoding, is marked PLAYING, and
	 * loses its loading bar once frames flow.
	 */
	private void updateVideoSize(int i) 
	{
		if(!channelOnline[i]) {
			return;
		}

		SenaoMediaPlayer player = this.players[i];
		
		if(getPlayState(i) == PlayerState.ERROR) {
			if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] player state ERROR");
			return;
		}
		
		int width,height;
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
					if(getImageView(i).getVisibility() != View.VISIBLE) {
						setLoading(false, i);
					}
				}
				PlayerState ps = getPlayState(i);
				if(ps != PlayerState.PLAYING) {
					updatePlayState(i, PlayerState.PLAYING);
				}
				player.checkStreaming();
			}
		}
	}

	/**
	 * Stores the loading flag for a slot. An out-of-range slot, such as -1, is ignored.
	 */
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
	 * Fresh status and stream slots for all four screens, used on first start and when saved state
	 * is incomplete.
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

	/**
	 * Stores the status text that updateTitle shows on the screen.
	 */
	private void setScreenName(String name, int playable_screen) 
	{
		cameraStatuses[playable_screen].label = name;
	}

	/**
	 * The speaker button appears selected only in mode 2.
	 */
	private void updateMicSelected(int displaySubject) 
	{
		micButton.setSelected(displaySubject == 2);
	}

	private void findViews() 
	{
		titleText = (TextView) findViewById(R.id.TextViewDeviceName_full);
		channelLabels[0] = (TextView) findViewById(R.id.TextViewDeviceName_1);
		channelLabels[1] = (TextView) findViewById(R.id.TextViewDeviceName_2);
		channelLabels[2] = (TextView) findViewById(R.id.TextViewDeviceName_3);
		channelLabels[3] = (TextView) findViewById(R.id.TextViewDeviceName_4);
		
		infoLabels[0] = (TextView) findViewById(R.id.relay_time_1);
		infoLabels[1] = (TextView) findViewById(R.id.relay_time_2);
		infoLabels[2] = (TextView) findViewById(R.id.relay_time_3);
		infoLabels[3] = (TextView) findViewById(R.id.relay_time_4);

		// Each label starts empty, and setTitleText hides empty labels.
		setTitleText(-1, "");
		setTitleText(0, "");
		setTitleText(1, "");
		setTitleText(2, "");
		setTitleText(3, "");
	}

	/**
	 * Stores a screen's state. When it is the selected screen, the control buttons are enabled
	 * only while it is PLAYING, and that update is posted to the UI thread. Indexes outside 0 to 3
	 * are ignored.
	 */
	private void updatePlayState(int playable_screen, final PlayerState state) 
	{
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

	/**
	 * Starts the thread that waits for connector alive checks on the slots flagged in b. A
	 * previous thread is told to stop, joined for up to six 200 ms waits, and interrupted if it is
	 * still alive. The new thread polls once a second. When a slot's check ends, it reloads that
	 * screen on the UI thread, in single view only for the selected screen.
	 */
	private void startAliveCheck(final boolean[] b) 
	{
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
			boolean[] pending = new boolean[4];
			@Override
			public void run() {
				// The flags are copied, and a slot is cleared once handled, so the posted work
				// runs at most once per slot.
				for(int i=0; i<b.length; i++) {
					pending[i] = b[i];
				}
				if(DEBUG) FileLogger.debug("MultiStreamView", "start check alive waiting thread...");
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
							if(!singleView || selectedIndex == i) {
								if(DEBUG) FileLogger.debug("MultiStreamView", "[" + i + "] check alive done, show live...");
								final int play_screen = i;
								final boolean single = singleView;
								Runnable r = new Runnable() {
									@Override
									public void run() {
										if(destroyed2) {
											return;
										}
										// The view mode may change before the posted work runs.
										// Work meant for the other mode is dropped.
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

	/**
	 * Shapes each grid block to 4:3 inside its measured size.
	 */
	private void layoutScreens() 
	{
		fitLayoutAspect(getBlockLayout(0), 4, 3);
		fitLayoutAspect(getBlockLayout(1), 4, 3);
		fitLayoutAspect(getBlockLayout(2), 4, 3);
		fitLayoutAspect(getBlockLayout(3), 4, 3);
	}

	/**
	 * true shows the cover image and hides the cached-frame view. false hides the cover and
	 * uncovers the video. In the grid the screen background becomes opaque white or opaque black
	 * to match.
	 */
	private void setScreenVisible(int playable_screen, boolean streaming) 
	{
		if(streaming) {
			getScreenImageView(playable_screen).setVisibility(View.VISIBLE);
			if(!singleView) {
				getScreenLayout(playable_screen).setBackgroundColor(0xffffffff);
			}
			getImageView(playable_screen).setVisibility(View.GONE);
		} else {
			getScreenImageView(playable_screen).setVisibility(View.GONE);
			if(!singleView) {
				getScreenLayout(playable_screen).setBackgroundColor(0xff000000);
			}
		}
	}

	/**
	 * Posted so that the block has been measured when it is resized to a 4:3 shape.
	 */
	private void relayoutScreen(final int index) {
		LinearLayout block_layout = getBlockLayout(index);
		if(block_layout != null) {
			block_layout.post(new Runnable() {
				@Override
				public void run() {
					resizeLayout(index, 400, 300);
				}
			});
		}
	}

	/**
	 * Places the frame as the background of the cached-frame view and shows that view instead of
	 * the cover. A null frame keeps the previous background.
	 */
	private void showCachedFrame(int i, Bitmap frame) {
		ImageView image_view = getImageView(i);
		if(frame != null) {
			Drawable d = new BitmapDrawable(getResources(), frame);
			image_view.setBackground(d);
			if(DEBUG) FileLogger.debug("MultiStreamView", "show cached frame [" + i + "]: "
				+ image_view.getWidth() + "x" + image_view.getHeight());
		} else if(DEBUG) {
			FileLogger.debug("MultiStreamView", "show old cached frame [" + i + "]: "
				+ image_view.getWidth() + "x" + image_view.getHeight());
		}
		getScreenImageView(i).setVisibility(View.GONE);
		image_view.setVisibility(View.VISIBLE);
	}
	
	private void relayoutAllScreens() 
	{
		relayoutScreen(0);
		relayoutScreen(1);
		relayoutScreen(2);
		relayoutScreen(3);
	}

	/**
	 * Shows or hides the bottom control bar. It does nothing when the layout has none.
	 */
	private void setControlsVisible(boolean visible) 
	{
		if(bottomBar == null) {
			return;
		}
		bottomBar.setVisibility(visible? View.VISIBLE:View.INVISIBLE);
	}

    /**
     * Wires the control buttons. Each starts unclickable until updateControlButtons enables it. It
     * then restarts the one-second poll timer.
     */
    private void bindControls() {
        //
        // 1. get quality button
        //
        modeButton = (Button) findViewById(R.id.buttonQuality);
        if(modeButton != null){
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "quality: select/index locked.");
                        return;
                    }
                    else{
                        // show stream quality dialog
                        if(ViewerConfig.isEws1255Model(connectors[selectedIndex]))
                            showModelDialog();
                        else
                            showStreamQualityDialog();
                    }
                }// onClick()
            });
            modeButton.setClickable(false);
        }

        //
        // 2. event handler: voice button
        //
        micButton = (Button) findViewById(R.id.ButtonVol_1);
        if(micButton != null){
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "speaker: select/index locked.");
                        return;
                    }
                    else{
                        // A selected speaker button turns sound off (mode 1), and an unselected
                        // one turns it on (mode 2), for the selected player only.
                        boolean selected = micButton.isSelected();
                        if(selected) {
                            audioMode = 1;
                            SenaoMediaPlayer mediaPlayer = players[selectedIndex];
                            if (mediaPlayer != null) {
                                mediaPlayer.setEnableAudio(false);
                            }
                        }
                        else{
                            audioMode = 2;
                            SenaoMediaPlayer mediaPlayer = players[selectedIndex];
                            if (mediaPlayer != null) {
                                mediaPlayer.setEnableAudio(true);
                            }
                        }

                        //
                        // update buttons
                        //
                        updateMicSelected(audioMode);
                    }
                }// onClick()
            });
            micButton.setClickable(false);
        }// if(...)

        //
        // 3. event handler: talk button
        //
        audioButton = (Button) findViewById(R.id.buttonMic);
        if(audioButton != null){
            audioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (inputLocked || destroyed) {
                        FileLogger.debug("MultiStreamView", "mic: select/index locked.");
                        return;
                    }
                    else if(selectedIndex < 0 || selectedIndex >= 4) {
                        return;
                    }
                    else if(connectors[selectedIndex] == null) {
                        return;
                    }
                    else {
                        // From Android M the microphone permission is requested with code 100, and
                        // the press is replayed through pendingButton once it is granted. The
                        // press stops here until permission is known.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(!audioPermitted) {
                                int ret = ContextCompat.checkSelfPermission(MultiStreamViewActivity.this, Manifest.permission.RECORD_AUDIO );
                                if (ret != PackageManager.PERMISSION_GRANTED) {
                                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.RECORD_AUDIO);
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                                            pendingButton = audioButton;
                                        }
                                    };
                                    if (show) {
                                        new AlertDialog.Builder(MultiStreamViewActivity.this)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage(getString(R.string.permission_rationale_record_audio))
                                                .setPositiveButton(getString(R.string.Ok), listener).show();
                                    }
                                    else {
                                        ActivityCompat
                                                .requestPermissions(
                                                MultiStreamViewActivity.this,
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                100);
                                        pendingButton = audioButton;
                                    }
                                }
                                else {
                                    audioPermitted = true;
                                }
                            }
                        }
                        else {
                            if(!audioPermitted){
                                audioPermitted = true;
                            }
                        }
                        if(!audioPermitted) {
                            return;
                        }

                        // The button stays locked until startProtectTalkCountdown finishes, so
                        // quick repeated presses cannot start and stop talk at once.
                        if (autoHideActive) {
                            return;
                        }
                        autoHideActive = true;

                        // disable the button until the talk action is done
                        audioButton.setClickable(false);

                        // change phone mode
                        audioActive = !audioActive;

                        if(DEBUG){
                            String log = audioActive ? "start" : "stop";
                            FileLogger.debug("MultiStreamView", log + " talk now...");
                        }

                        // action!!
                        if(audioActive){
                            startAudio(selectedIndex);
                        } else {
                            stopAudio();
                        }

                        // change audio button state
                        updateTalkButton();

                        // start the talk protection countdown
                        startProtectTalkCountdown();
                    }
                }
            });
            audioButton.setClickable(false);
        }

        //
        // 4. event handler: camera button
        //
        cameraButton = (Button) findViewById(R.id.buttonCamera);
        if(cameraButton != null){
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "snapshot: select/index locked.");
                        return;
                    }
                    else{
                        // The storage permission uses request code 101, the same code the record
                        // button uses.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(!storagePermitted) {
                                int ret = ContextCompat.checkSelfPermission(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (ret != PackageManager.PERMISSION_GRANTED) {
                                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                            pendingButton = cameraButton;
                                        }
                                    };
                                    if (show) {
                                        new AlertDialog.Builder(MultiStreamViewActivity.this)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage(getString(R.string.permission_rationale_snapshot))
                                                .setPositiveButton(getString(R.string.Ok), listener).show();
                                    }
                                    else {
                                        ActivityCompat
                                                .requestPermissions(
                                                MultiStreamViewActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                101);
                                        pendingButton = cameraButton;
                                    }
                                }
                                else {
                                    storagePermitted = true;
                                }
                            }
                        }
                        else {
                            if(!storagePermitted){
                                storagePermitted = true;
                            }
                        }
                        if(!storagePermitted) {
                            return;
                        }

                        playCameraSound(); // Play click sound
                        final ImageView snapFlash = (ImageView) findViewById(R.id.snap_flash);
                        snapFlash.setVisibility(View.VISIBLE);

                        // snapshot
                        setSnapshotVisible("", true);
                        // Every screen is tried and takeSnapshot skips screens that are not
                        // playing. The loop stops if the activity is closing.
                        for(int index = 0 ; index < 4 ; ++index) {
                            if(destroyed2 || isClosing)
                                return;
                            takeSnapshot(index);
                        }

                        // set snapshot text
                        String text = getResources().getString(R.string.SnapshotSaved);
                        setSnapshotVisible(text, false);

                        // hide the flash after a short delay
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                snapFlash.setVisibility(View.GONE); // invisible!
                            }
                        }, 300);
                    }
                }// onClick(...)
            });
            cameraButton.setClickable(false);
        }

        //
        // 5. event handler: close button
        //
        closeButton = (Button) findViewById(R.id.buttonStreamViewClose);
        if(closeButton != null){
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startAsyncLoad();
                }
            });
        }// buttonClose

        //
        // 6. event handler: record button
        //
        recordButton = (Button) findViewById(R.id.buttonRecord);
        if(recordButton != null) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "record: select/index locked.");
                        return;
                    }
                    else {
                        //
                        // do record
                        //
                        boolean recording = false;
                        SenaoMediaPlayer mediaPlayer = players[selectedIndex];
                        if (mediaPlayer != null) {
                            // Starting a recording needs storage permission. From Android Q the
                            // player gets the app name and a timestamp name. Older versions write
                            // a .avi into an app folder on external storage.
                            if (!mediaPlayer.isRecording()) {
                                // check permission (API >= 23)
                                int api = Build.VERSION.SDK_INT;
                                if (api >= Build.VERSION_CODES.M) {
                                    // check permission
                                    if (!storagePermitted) {
                                        int result = ContextCompat.checkSelfPermission(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        if (result != PackageManager.PERMISSION_GRANTED) {
                                            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                                    pendingButton = recordButton;
                                                }
                                            };
                                            if (show) {
                                                new AlertDialog.Builder(MultiStreamViewActivity.this)
                                                        .setTitle(getString(R.string.app_name))
                                                        .setMessage(getString(R.string.permission_rationale_record))
                                                        .setPositiveButton(getString(R.string.Ok), listener).show();
                                            }
                                            else {
                                                ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                                pendingButton = recordButton;
                                            }
                                        }
                                        else {
                                            storagePermitted = true;
                                        }
                                    }
                                }
                                else {
                                    if(!storagePermitted){
                                        storagePermitted = true;
                                    }
                                }
                                if(!storagePermitted) {
                                    return;
                                }

                                // need to check for Android Q storage
                                if (api >= Build.VERSION_CODES.Q) {
                                    final String fileName = currentTimestamp();
                                    if(DEBUG)
                                        FileLogger.debug("MultiStreamView", "record file: " + fileName);
                                    mediaPlayer.startRecording(ViewerConfig.getAppName(), fileName);
                                } else {
                                    // create app-dedicate folder
                                    final String mediaDir = Environment.getExternalStorageDirectory()
                                            + "/" + ViewerConfig.getAppName();
                                    File mediaFile = new File(mediaDir);
                                    if (!mediaFile.exists()) {
                                        mediaFile.mkdir();
                                    }
                                    // get the file name and real output path
                                    final String fileName = mediaDir + "/" + currentTimestamp() + ".avi";
                                    if(DEBUG)
                                        FileLogger.debug("MultiStreamView", "record file: " + fileName);
                                    mediaPlayer.startRecording(fileName);
                                }
                               // The indicator follows whether the player actually started
                               // recording. Stopping leaves it off.
                               recording = mediaPlayer.isRecording();
                            } else {
                                mediaPlayer.stopRecording();
                            }
                        }

                        // update record indicator
                        setRecordIndicator(recording);
                    }
                }// onClick()
            });// setOnClickListener()
            // disabled by default
            recordButton.setClickable(false);
        }

        //
        // start the periodic timer task
        //
        if(refreshTimer == null){
            // A daemon timer does not keep the process alive. Any earlier timer is cancelled
            // before a new one takes pollTask.
            refreshTimer = new Timer(true); // run timer as daemon mode
        }
        else{
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTimer = new Timer(true); // run timer as daemon mode
        }
        refreshTimer.scheduleAtFixedRate(pollTask, 0, 1000); // start timer
    }

    //
    // update label text
    //
    private void setLabelText(final int index, final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = getSlotSubLabel(index);
                if(textView == null)
                    return;
                textView.setText(text);
            }// run()
        });
    }

    //
    // gesture detector for each screen
    //
    private View.OnTouchListener createTouchListener(final int index){
        View.OnTouchListener onTouchListener = new View.OnTouchListener(){
            private int tIndex = index;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectors[tIndex].onTouchEvent(event);
                return true;
            }
        };

        return  onTouchListener;
    }

    //
    // check if the control layout is visible or not
    //
    private boolean isOverlayVisible() {
        if(bottomBar == null) {
            return false;
        }
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows at most one message at a time. A new message is dropped while the previous dialog is
     * still showing.
     */
    private void showMessageDialog(String msg){
        if(alertDialog != null && alertDialog.isShowing()){
            return;
        }

        alertDialog = new AlertDialog.Builder(this)
                .setTitle("").setMessage(msg)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                }).show();
    }

    //
    // gesture listener for each screen
    //
    private GestureDetector.SimpleOnGestureListener createGestureListener(final int index){
        return new GestureDetector.SimpleOnGestureListener() {

            private final String tag = "GestureListener"+index;
            private final int tIndex = index;

            //
            // 1. double tap event
            //
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (inputLocked || destroyed){
                    FileLogger.debug(tag, "double tap: select/index locked.");
                    return true;
                }
                else{
                    inputLocked = true;
                    int idx = tIndex >=4 ? selectedIndex : tIndex;
                    // select the tapped screen first
                    if (selectedIndex != tIndex){
                        selectScreen(idx, false);
                        inputLocked = false;
                        return true;
                    }
                    LinearLayout ll;
                    if(singleView)
                        ll = getSingleBlockLayout();
                    else
                        ll = getBlockLayout(selectedIndex);
                    // check if the image is zoomed at the tap point
                    int[] location = new int[2];
                    ll.getLocationOnScreen(location);
                    if (isZoomed(idx, e.getX() - location[0], e.getY() - location[1])) {
                        resetScale(idx);
                        inputLocked = false;
                        return true;
                    }
                    if(singleView)
                        switchMode(idx, false);
                    else
                        switchMode(idx, true);
                    inputLocked = false;
                }// if(...)
                return true;
            }// onDoubleTap(...)

            //
            // 2. single tap confirm event
            //
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }

            //
            // 3. single tap up
            //
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (inputLocked || destroyed){
                    FileLogger.debug(tag, "single tap: select/index locked.");
                    return true;
                }
                else{
                    inputLocked = true;
                    // click action
                    int idx = tIndex >=4 ? selectedIndex : tIndex;
                    selectScreen(idx, false);
                    inputLocked = false;
                }// if(...)
                return false;
            }// onSingleTapUp()

            //
            // 4. on long press
            //
            @Override
            public void onLongPress(MotionEvent e) {
                toggleLayout();
            }// onLongPress()
        };
    }

    //
    // check if image is zoomed
    //
    private boolean isZoomed(int index, float x, float y){
        if(players[index] == null){
            return false;
        }
        float scale = players[index].getScaleX(x, y);
        if(scale == 1.0f){
            return false;
        }
        else{
            return true;
        }
    }

    //
    // check if the player's storage is empty
    //
    private boolean hasEmptyStorage() {
        if(selectedIndex < 0){
            return false;
        }
        if(players[selectedIndex] != null){
            return players[selectedIndex].isStorageEmpty();
        }
        return false;
    }

    //
    // check if click is ok
    //
    private boolean canSelect(int index){
        boolean singleSelectDlgShow = false;
        if (singleView) {
            singleSelectDlgShow = showLoginDialogForPage(index);
        }
        else{
            singleSelectDlgShow = showLoginDialog(index);
        }
        return singleSelectDlgShow;
    }

    /**
     * Single-view block, from the landscape layout or the live view.
     */
    public LinearLayout getSingleBlockLayout(){
        if(paused){
            return (LinearLayout) findViewById(R.id.linearLayout_block_single);
        }
        else{
            return liveView.getSingleBlock();
        }
    }

    public RelativeLayout getSingleScreenLayout(){
        if(paused){
            return (RelativeLayout) findViewById(R.id.relativeLayout_screen_single);
        }
        else{
            return liveView.getSingleLayout();
        }
    }

    /**
     * 依影像比例調整螢幕上的 TextureView 與圖片的大小
     */
    public ViewState.IntPoint adjustScreenSize(int index, LinearLayout block, SenaoTextureView textureView, ImageView imageView, ImageView previewImageView, int videoWidth, int videoHeight){
        // A missing video size is replaced by 480x320 in single view, and by the block's own size
        // in the grid so that the block is filled.
        channelEnabled[index] = true;
        int width = block.getMeasuredWidth();
        int height = block.getMeasuredHeight();
        if(videoWidth <= 0){
            if(singleView){
                videoWidth = 480;
            }
            else{
                videoWidth = width;
            }
        }
        if(videoHeight <= 0){
            if(singleView){
                videoHeight = 320;
            }
            else{
                videoHeight = height;
            }
        }

        if(block != null){
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            // Comparing block width x video height with block height x video width. A 1080x810
            // block with 1920x1080 video gives 1166400 against 1555200, so the width stays 1080
            // and the height becomes 1166400 / 1920 = 607.
            int scaledWidth = width * videoHeight;
            int scaledHeight = height * videoWidth;

            //Fit the video inside the block keeping its aspect ratio
            if(scaledWidth > scaledHeight){
                width = (int)((float)scaledHeight / videoHeight);
            }
            else{
                height = (int)((float)scaledWidth / videoWidth);
            }

            if(DEBUG){
                FileLogger.debug("MultiStreamView", "adjust screen [" + index + "]: " + params.width + "x" + params.height + " >> " + width + "x" + height);
            }

            // An unchanged size leaves the layout alone, but a playing player still gets its
            // surface resized so that it matches the views.
            if(width == params.width && height == params.height){
                if(index >= 0 && players[index] != null && getPlayState(index) == PlayerState.PLAYING){
                    FileLogger.debug("MultiStreamView", "force resize for [" + index + "]");
                    players[index].resizeSurface(width, height);
                }
            }
            else{
                params.width = width;
                params.height = height;
                textureView.setLayoutParams(params);
                imageView.setLayoutParams(params);
                imageView.setBackgroundResource(R.drawable.landscape_1);
                previewImageView.setLayoutParams(params);
                textureView.invalidate();
                imageView.invalidate();
                previewImageView.invalidate();
            }

            return new ViewState.IntPoint(width, height);
        }

        return new ViewState.IntPoint(videoWidth, videoHeight);
    }

    /**
     * 將指定的螢幕移到全螢幕顯示, index 為 -1 時所有螢幕都回到多重視窗
     */
    public void liftScreenInFront(int index, boolean resume){
        // Moves screens between their grid slots and the single-view layout. Preview and decoding
        // are switched off while views move and restored afterwards. Screens that were moved are
        // not restored, and their callers re-enable them later. In the grid, moved screens are
        // unpaused. In single view the other screens are paused. Afterwards, a moved fisheye
        // screen whose model cannot be shown in the new view is reset to plain fisheye.
        if(DEBUG){
            FileLogger.debug("MultiStreamView", "lift screen in front [" + index + "]...");
        }

        //Turn off the preview and the decoder while the screens are moved
        boolean[] previewOn = new boolean[4];
        boolean[] decoderOn = new boolean[4];
        for(int i = 0; i < 4; i += 1){
            SenaoMediaPlayer player = players[i];
            if(player != null){
                decoderOn[i] = player.isDecoderOn();
                previewOn[i] = player.isPreviewOn();
                if(previewOn[i]){
                    player.enablePreview(false);
                }
                if(decoderOn[i]){
                    player.enableDecode(false);
                }
            }
        }

        RelativeLayout singleLayout = getSingleScreenLayout();
        boolean selectedMoved;
        if(index == -1){
            selectedMoved = false;
            for(int i = 0; i < 4; i += 1){
                SenaoTextureView textureView = getTextureView(i);
                RelativeLayout screen = getScreenLayout(i);
                ImageView imageView = getScreenImageView(i);
                ImageView previewImageView = getImageView(i);
                boolean drawBack;
                // A texture view outside its grid slot is taken out of the single layout, when it
                // sits there, and put back into its slot.
                if(screen != textureView.getParent()){
                    if(singleLayout == textureView.getParent()){
                        if(DEBUG){
                            FileLogger.debug("MultiStreamView", "cancel full screen [" + i + "]");
                        }
                        singleLayout.removeView(textureView);
                        singleLayout.removeView(imageView);
                        singleLayout.removeView(previewImageView);
                    }
                    drawBack = true;
                }
                else{
                    if(resume){
                        if(players[i] != null){
                            players[i].pause(false);
                        }
                    }
                    drawBack = false;
                }

                if(drawBack){
                    LinearLayout block = getBlockLayout(i);
                    previewOn[i] = false;
                    decoderOn[i] = false;
                    SenaoMediaPlayer player = players[i];
                    int videoWidth;
                    int videoHeight;
                    if(player != null){
                        if(ViewerConfig.isEws1255Model(connectors[i]) && players[i].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
                            videoWidth = player.getPreviewWidth();
                            videoHeight = player.getPreviewHeight();
                        }
                        else{
                            videoWidth = player.getVideoWidth();
                            videoHeight = player.getVideoHeight();
                        }
                    }
                    else{
                        videoWidth = 0;
                        videoHeight = 0;
                    }

                    if(DEBUG){
                        FileLogger.debug("MultiStreamView", "draw back screen [" + i + "]");
                    }

                    screen.addView(textureView);
                    screen.addView(imageView);
                    screen.addView(previewImageView);
                    if(players[i] != null){
                        players[i].pause(false);
                    }

                    setSlotPosition(i, adjustScreenSize(i, block, textureView, imageView, previewImageView, videoWidth, videoHeight));
                    if(selectedIndex == i){
                        selectedMoved = true;
                    }
                }
            }
        }
        else{
            selectedMoved = false;
            for(int i = 0; i < 4; i += 1){
                if(i == index){
                    continue;
                }

                SenaoTextureView textureView = getTextureView(i);
                RelativeLayout screen = getScreenLayout(i);
                ImageView imageView = getScreenImageView(i);
                ImageView previewImageView = getImageView(i);
                boolean drawBack;
                if(screen != textureView.getParent()){
                    if(singleLayout == textureView.getParent()){
                        if(DEBUG){
                            FileLogger.debug("MultiStreamView", "cancel full screen [" + i + "]");
                        }
                        singleLayout.removeView(textureView);
                        singleLayout.removeView(imageView);
                        singleLayout.removeView(previewImageView);
                    }
                    drawBack = true;
                }
                else{
                    if(resume){
                        if(players[i] != null){
                            players[i].pause(true);
                        }
                    }
                    drawBack = false;
                }

                if(drawBack){
                    LinearLayout block = getBlockLayout(i);
                    if(DEBUG){
                        FileLogger.debug("MultiStreamView", "draw back screen [" + i + "]");
                    }

                    SenaoMediaPlayer player = players[i];
                    int videoWidth;
                    int videoHeight;
                    if(player != null){
                        if(ViewerConfig.isEws1255Model(connectors[i]) && players[i].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
                            videoWidth = player.getPreviewWidth();
                            videoHeight = player.getPreviewHeight();
                        }
                        else{
                            videoWidth = player.getVideoWidth();
                            videoHeight = player.getVideoHeight();
                        }
                    }
                    else{
                        videoWidth = 0;
                        videoHeight = 0;
                    }

                    previewOn[i] = false;
                    decoderOn[i] = false;
                    screen.addView(textureView);
                    screen.addView(imageView);
                    screen.addView(previewImageView);
                    if(players[i] != null){
                        players[i].pause(true);
                    }

                    setSlotPosition(i, adjustScreenSize(i, block, textureView, imageView, previewImageView, videoWidth, videoHeight));
                    if(selectedIndex == i){
                        selectedMoved = true;
                    }
                }
            }

            SenaoTextureView textureView = getTextureView(index);
            RelativeLayout screen = getScreenLayout(index);
            // The lifted screen is moved only when it is not already in the single layout. It is
            // sized against the single block.
            if(singleLayout != textureView.getParent()){
                SenaoMediaPlayer player = players[index];
                int videoHeight;
                int videoWidth;
                if(player != null){
                    if(ViewerConfig.isEws1255Model(connectors[index]) && players[index].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
                        videoWidth = player.getPreviewWidth();
                        videoHeight = player.getPreviewHeight();
                    }
                    else{
                        videoWidth = player.getVideoWidth();
                        videoHeight = player.getVideoHeight();
                    }
                }
                else{
                    videoWidth = 0;
                    videoHeight = 0;
                }

                ImageView imageView = getScreenImageView(index);
                ImageView previewImageView = getImageView(index);
                previewOn[index] = false;
                decoderOn[index] = false;
                if(screen == textureView.getParent()){
                    if(DEBUG){
                        FileLogger.debug("MultiStreamView", "lift front screen [" + index + "]");
                    }
                    screen.removeView(textureView);
                    screen.removeView(imageView);
                    screen.removeView(previewImageView);
                }

                if(DEBUG){
                    FileLogger.debug("MultiStreamView", "enter full screen [" + index + "]");
                }

                singleLayout.addView(textureView);
                singleLayout.addView(imageView);
                singleLayout.addView(previewImageView);
                if(players[index] != null){
                    players[index].pause(false);
                }

                setSlotPosition(index, adjustScreenSize(index, getSingleBlockLayout(), textureView, imageView, previewImageView, videoWidth, videoHeight));
                if(selectedIndex == index){
                    selectedMoved = true;
                }
            }
            else if(resume){
                if(players[index] != null){
                    players[index].pause(false);
                }
            }
        }

        //Turn the preview and the decoder back on
        for(int i = 0; i < 4; i += 1){
            SenaoMediaPlayer player = players[i];
            if(player != null){
                if(decoderOn[i]){
                    player.enableDecode(true);
                }
                if(previewOn[i]){
                    player.enablePreview(true);
                }
            }
        }

        // The GL change is posted through messageHandler instead of being run inside this layout
        // pass.
        if(selectedMoved){
            if(connectors[selectedIndex] != null && ViewerConfig.isEws1255Model(connectors[selectedIndex])){
                if(players[selectedIndex] != null){
                    SenaoMediaPlayer.GLType glType = players[selectedIndex].getGlType();
                    boolean glSubtyped = players[selectedIndex].isGLSubtyped();
                    if(!ViewerConfig.FisheyeHelper.canShowFisheye(!singleView, glType, glSubtyped)){
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(DEBUG){
                                    FileLogger.debug("MultiStreamView", "reset VR model.");
                                }

                                players[selectedIndex].switchGLType(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE, false);
                            }
                        });
                    }
                }
            }
        }

        if(DEBUG){
            FileLogger.debug("MultiStreamView", "lift screen in front [" + index + "] done");
        }
    }

    /**
     * Plays the shutter sound with a new media player on each press, and releases it when playback
     * completes. Failures are only logged.
     */
    public void playCameraSound() {

        try {
            alarmPlayer = MediaPlayer.create(this, R.raw.camera2);
            alarmPlayer.start();
            alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        } catch (Exception e) {
            FileLogger.logException("MultiStreamView", e);
        }
    }

    /**
     * Index 4 drives the single-view bar from the selected screen's loading flag. Other indexes
     * drive their own bar.
     */
    public void updateLoadingIndicator(final int index){
        boolean v;
        ProgressBar progressBar;
        if(index == 4){
            v = isAudioEnabled(selectedIndex);
            progressBar = getProgressBarSingle();
        }
        else{
            v = isAudioEnabled(index);
            progressBar = getProgressBar(index);
        }

        if(progressBar == null){
            return;
        }

        if(v){
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 重新整理瀏覽影像
     * @param index
     */
    public void refreshScreen(final int index){
        // Posted to the UI thread. getPlayer may create the player, and its video size is then
        // applied.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                SenaoMediaPlayer player = getPlayer(index, false);
                if (player != null) {
                    updateVideoSize(index);
                }
            }
        });
    }

    @Override
    public void onPageSelected(final int index){

        if(liveView != null) {
            liveView.setIndexBarClickable(false);
        }
        destroyed = true;

        if(DEBUG){
            FileLogger.debug("MultiStreamView", "onFragmentSelected [" + index + "]");
        }

        updateControlButtons(false);

        stopRecordingIfAny();
        stopAudio();
        stopAudioMode();

        if(singleView) {
            setLoading(true, selectedIndex);
        }
        else{
            resetFlag(false);
            for (int slotIndex = 0; slotIndex < 4; slotIndex += 1) {
                if (players[slotIndex] != null) {
                    setLoading(true, slotIndex);
                    setPreview(false, slotIndex);
                    setDecodeEnabled(slotIndex, false);

                    // Relay countdowns stop with the page they belong to. The saved time goes back
                    // to 480 and the label is cleared.
                    if (relayFlags[slotIndex] && hideTimers[slotIndex] != null) {
                        hideTimers[slotIndex].cancel();
                        hideTimers[slotIndex] = null;
                        durations[slotIndex] = 480;
                        setLabelText(slotIndex, "");
                    }
                }
            }
        }

        uiHandler.post(new Runnable()
        {
            @Override
            public void run() {

                pageIndex = index;
                if(singleView){

                    if (DEBUG) {
                        FileLogger.debug("MultiStreamView", "onFragmentSelected ["+index+"] load single ["+index+"]...");
                    }

                    loadSingleScreen(index, false);

                    if (liveView != null) {
                        liveView.streamInfoText.setText("");
                        if(streamSlots[selectedIndex].firstIndex >= 0) {
                            if(streamSlots[selectedIndex].streams.size() == 0){
                                //Not find any stream
                                return;
                            }

                            //Get the information of stream in this slot of screen
                            StreamInfo streamInfo = streamSlots[selectedIndex].streams.get(streamSlots[selectedIndex].firstIndex);
                            liveView.streamInfoText.setText(streamInfo.name + "("+streamInfo.address2+")" + "@" + connectors[selectedIndex].getLinkTypeString());
                        }
                    }
                }
                else {
                    if(DEBUG){
                        FileLogger.debug("MultiStreamView", "onFragmentSelected ["+index+"] load multi ["+index+"]...");
                    }

                    pageChanged = currentPage != index;
                    currentPage = index;

                    for(int i = 0; i < 4; i += 1){
                        if(pageChanged){
                            setFrameCache(i, false);
                        }

                        stopPlayer(i);
                        clearStreamSlot(i);
                    }

                    if(liveView != null) liveView.multiStreamInfoText.setText("");
                    startPage(pageIndex, false);
                }

                if(liveView != null) {
                    liveView.setIndexBarClickable(true);
                }

                if(DEBUG){
                    FileLogger.debug("MultiStreamView", "onFragmentSelected [" + index + "] done.");
                }

                destroyed = false;
            }
        });
    }

    /**
     * Stores search as the screen's status text and refreshes its view. "" clears the text.
     */
    public void refreshChannel(String search, int index){
        setScreenName(search, index);
        scheduleRefresh(index);
    }

    /**
     * Shown when the device reports its talk channel busy. It is posted to the talk button so that
     * it runs on the UI thread.
     */
    public void showAudioBusyDialog(){

        if(audioButton == null) {
            return;
        }

        audioButton.post(new Runnable() {
            @Override
            public void run() {

                String btn_caption = getResources().getString(R.string.Ok);
                String title_caption = getResources().getString(R.string.TwoWayAudioFail);
                String msg_caption = getResources().getString(R.string.TwoWayAudioIsUsed);

                AlertDialog.Builder dialog = new AlertDialog.Builder(MultiStreamViewActivity.this)
                    .setTitle(title_caption)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(msg_caption)
                    .setPositiveButton(btn_caption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });

                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
    }

    /**
     * Shown when the device reports two-way audio switched off. It is posted to the talk button so
     * that it runs on the UI thread.
     */
    public void showAudioOffDialog(){

        if(audioButton == null) {
            return;
        }

        audioButton.post(new Runnable() {
            @Override
            public void run() {

                String btn_caption = getResources().getString(R.string.Ok);
                String title_caption = getResources().getString(R.string.TwoWayAudioFail);
                String msg_caption = getResources().getString(R.string.TwoWayAudioIsOff);

                AlertDialog.Builder dialog = new AlertDialog.Builder(MultiStreamViewActivity.this)
                    .setTitle(title_caption)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(msg_caption)
                    .setPositiveButton(btn_caption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });

                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
    }

    /**
     * Unlocks the talk button after maxZoom seconds. The long cast applies before the
     * multiplication, so 2.5 gives 2000 ms. A new press cancels the previous countdown.
     */
    public void startProtectTalkCountdown(){

        if(autoHideTimer != null){
            autoHideTimer.cancel();
        }

        if(DEBUG) {
            FileLogger.debug("MultiStreamView", "protect talk countdown " + maxZoom +"...");
        }

        autoHideTimer = new CountDownTimer((long)maxZoom * 1000, 1 * 1000){

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if(DEBUG) {
                    FileLogger.debug("MultiStreamView", "protect talk countdown done.");
                }

                autoHideActive = false;
                audioButton.setClickable(true);
                autoHideTimer = null;
            }
        }.start();
    }

    @Override
    public void onNetworkConnected() {
        if(DEBUG){
            FileLogger.debug("MultiStreamView", "network restarted");
        }
    }

    /**
     * Each screen that is playing is treated as a dropped connection. The state is checked again
     * on the UI thread, because it may change before the posted work runs.
     */
    @Override
    public void onNetworkDisconnected() {
        if(DEBUG){
            FileLogger.debug("MultiStreamView", "network lost");
        }

        for (int i = 0; i < 4; i += 1) {
            if (getPlayState(i) == PlayerState.PLAYING) {
                final int slotIndex = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getPlayState(slotIndex) == PlayerState.PLAYING) {
                            handlePlayerEvent(9, "connection lost", slotIndex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Every touch reaches the pinch detector and the pan listener before normal dispatch, so zoom
     * and pan work wherever the touch lands on the window.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

        scaleDetector.onTouchEvent(event);
        scrollTouchListener.onTouch(null, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onAudioDeviceBusy() {

        audioActive = false;
        updateTalkButton();
        showAudioBusyDialog();
    }

    @Override
    public void onAudioDeviceOff() {

        audioActive = false;
        updateTalkButton();
        showAudioOffDialog();
    }

    @Override
    public void onAudioDeviceStopped() {

        audioActive = false;
        updateTalkButton();
    }

	/**
	 * Pinch zoom on the selected screen. It starts only over that screen's texture view, and sets
	 * scaled, which halts panning. onScale returns false, so the detector keeps measuring the
	 * factor from the start of the pinch. The zoom is therefore the starting scale times that
	 * factor: from 1.5, a factor of 2 gives 3.0.
	 */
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
			index = getScreenAtPoint(x, y, off);
			if(index<0) return false;
			focusOffsetX = off[0];
			focusOffsetY = off[1];
			startScale = players[index].getScaleX(x-focusOffsetX, y-focusOffsetY);
			TextureView v = getTextureView(index);
			if(v!=null && v.getVisibility()==View.VISIBLE) {
				if(DEBUG) FileLogger.debug("MultiStreamView","scale begin: "+startScale);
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
			return false;
		}
	}

	@Override
	public void onAudioDeviceUnreachable()
	{
		audioActive = false;
		updateTalkButton();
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
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        cameraManager = ViewListDataHelper.getInstance(this);
        Bundle bundleview = getIntent().getExtras();
        if(bundleview!=null ) statusText = bundleview.getString("ViewID");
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
		// The stored value reports whether a player could be obtained for screen 0 at create time,
		// and mountPlayers uses it to decide on its initial audio settings.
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

		boolean wasRestoring = restoring;
		resetFlag(singleView);
		updateMicSelected(audioMode);
		setRecordIndicator(false);

		TextView view1 = (TextView)findViewById(R.id.textViewTitle);
		view1.setText(streamList.subtitle);
		updateTalkButton();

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
				liveView.streamInfoText.setText("");
				if(streamSlots[selectedIndex].firstIndex>=0 && streamSlots[selectedIndex].streams.size()>0) {
					if(streamSlots[selectedIndex].firstIndex<0) streamSlots[selectedIndex].firstIndex = streamSlots[selectedIndex].streams.size()-1;
					StreamInfo info = streamSlots[selectedIndex].streams.get(streamSlots[selectedIndex].firstIndex);
					if(connectors[selectedIndex]!=null)
						liveView.streamInfoText.setText(info.label + "(" + info.address2 + ")@" + connectors[selectedIndex].getLinkTypeString());
				}
			}
		}

		// After a restore from single view, this waits until the posted load has cleared gridView
		// and then switches to single view. It gives up if the activity stops or is destroyed in
		// the meantime.
		if(gridView) {
			View v1 = liveView!=null? liveView : bottomBar;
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
					if(!destroyed2 && !isPortrait) switchMode(selectedIndex, true);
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
					if(!destroyed2 && !isPortrait) switchMode(selectedIndex, true);
				}
			}, 100);
		}
		if(DEBUG) FileLogger.debug("MultiStreamView","on create done.");
		// A restored activity keeps the button state set by the restored play states.
		if(!wasRestoring) updateControlButtons(false);
	}

	@Override
	public void onDestroy()
	{
		destroyed2 = true;
		FileLogger.debug("MultiStreamView","destroying now...");
		// release everything
		if(!changingConfig)
			releasePlayers();
		for(int i=0; i<players.length; i++) {
			getTextureView(i).release();
		}
		uiHandler.removeCallbacksAndMessages(null);
		if(refreshTimer!=null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		stopAllRequests(!changingConfig);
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
		if(destroyed2) return;
		final int index = indexOfPlayer(player);
		final int evt = eventType;
		if(DEBUG) FileLogger.debug("MultiStreamView","player ["+index+"] event: "+eventType+" ("+eventMessage+")");
		if(index < 0) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				handlePlayerEvent(evt, eventMessage, index);
			}
		});
	}

	@Override
	public void onPlayerProgressUpdate(long curPos, long totalLen, boolean seekable, boolean isPlaying, SenaoMediaPlayer player)
	{
	}

	/**
	 * The finished recording is announced to the media scanner so that it appears in galleries.
	 */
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

	/**
	 * The saved snapshot is announced to the media scanner so that it appears in galleries.
	 */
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
		case 100:
			if(grantResults.length > 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0]== PackageManager.PERMISSION_GRANTED) 
			{
				audioPermitted = true;
				if(pendingButton!=null) 
					pendingButton.performClick();
			}
			break;
		case 101:
			if(grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0]==PackageManager.PERMISSION_GRANTED) 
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
			state.putInt("CameraStatus_screenInfo_height"+i,cameraStatuses[i].screenInfo.getPosition().y);
			state.putInt("CameraStatus_screenInfo_width"+i,cameraStatuses[i].screenInfo.getPosition().x);
			state.putFloat("CameraStatus_screenInfo_x"+i,cameraStatuses[i].screenInfo.getOffset().x);
			state.putFloat("CameraStatus_screenInfo_y"+i,cameraStatuses[i].screenInfo.getOffset().y);
			state.putFloat("CameraStatus_screenInfo_scale"+i,cameraStatuses[i].screenInfo.getZoom());
		}
		state.putInt("VideoIndex", singleView? pageIndex : (pageIndex *streamSlots.length)+selectedIndex);
		state.putInt("ScreenIndex", selectedIndex);
		state.putBoolean("SingleMode", singleView || gridView);
		state.putBoolean("relayWarn", audioRunning);
		state.putInt("volStatus",audioMode);
		state.putBoolean("isMicOn", audioActive);
		state.putInt("mPageIndex", currentPage);
		state.putIntArray("relaylefttime", durations);
		state.putIntArray("retryCount", retryCounts);
		state.putIntArray("totalRetryCount", totalRetryCounts);
		state.putLong("starttime", startTime);
		state.putBooleanArray("isrelay", relayFlags);
		if(DEBUG) FileLogger.debug("MultiStreamView", "save instance state done.");
	}

	@Override
	protected void onStart() {
		super.onStart();
		isPortrait = false;
		destroyed2 = false;
	}

	@Override
	protected void onStop()
	{
		FileLogger.debug("MultiStreamView", "onStop");
		isPortrait = true;

		super.onStop();
		stopRecordingIfAny();

		boolean appForeground = MyApplication.isAppInForeground(this);
		changingConfig = isChangingConfigurations();

		for(int i=0; i<players.length; i++) {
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
									players[i] = null;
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
     * Replaces any pending hide for the screen. After delay, the loading bar and cover are hidden
     * only if the player is still streaming.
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
	/**
	 * Does nothing when the flag already matches. Hiding also hides the cached-frame view, and
	 * showing cancels any pending delayed hide. In single view the selected screen also updates
	 * the single progress bar.
	 */
	public void setLoading(boolean visible, int index) 
	{
		boolean enabled = isAudioEnabled(index);
		if(enabled==visible) return;

		setAudioEnabled(visible, index);
		notifyOnUiThread(index);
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
	 * Shapes the group to width:height inside its measured size, comparing with integer division.
	 * With 4:3, a 1080x1200 group compares 270 with 400 and gets height 810. A 2000x900 group
	 * compares 500 with 300 and keeps height 900 at width 1200.
	 */
	public void fitLayoutAspect(LinearLayout screengroup, int width, int height) {
		if(screengroup==null) return;
		ViewGroup.LayoutParams param = screengroup.getLayoutParams();
		int w1 = screengroup.getMeasuredWidth();
		int h1 = screengroup.getMeasuredHeight();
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
