package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.FileLogger;
import app.connector.DeviceInfo;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.connect.HostUrls;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Multi-Stream Viewer
 */
public class MultiStreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener, MultiLiveView.MultiLiveViewListener, SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.NetworkListener {
    private static final boolean DEBUG = ViewerConfig.debug;
    /**
     * Holds the stream choices for one view. An index of -1 means nothing has been chosen yet; it
     * is corrected once the stream list loads.
     */
    private class StreamSlot {
        public ArrayList<StreamInfo> streams = new ArrayList<>();
        public int firstIndex = -1; // selected stream index of streams list
        public int modelIndex = -1; // selected fisheye model index
    }

    private enum PlayerState {
        UNKNOWN,
        INITING,
        READY,
        PLAYING,
        STOPPING,
        ERROR
    }

    public static class StreamInfo implements Serializable {
        public String label; // "[codec]resolution"
        public String name; // codec name
        public String address; // url
        public String address2; // resolution
    }

    private boolean singleView = false;

    /**
     * Messages that arrive while no instance exists are dropped.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (instance == null) return;
            instance.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    // streaming
    private boolean paused = false;
    private int selectedIndex = 0;
    private int pageIndex = 0;
    private Timer refreshTimer = null;
    /**
     * Each of these per-view arrays has four entries, indexed by screen 0 to 3.
     */
    private StreamSlot[] streamSlots = new StreamSlot[4];
    private PlayerState[] playStates;
    private CameraStatus[] cameraStatuses = new CameraStatus[4];
    private boolean audioRunning = false; // true if relay alert is shown
    private boolean destroyed2 = false;
    private int[] streamCounts = new int[4]; // stream count of each camera
    private boolean[] relayFlags = { false, false, false, false }; // cleared when the relay countdown ends
    private boolean previewEnabled;
    /**
     * Holds the relay seconds left for each view. It is kept between countdowns, so a restarted
     * countdown resumes from here.
     */
    private int[] durations = { 480, 480, 480, 480 }; // relay seconds left for each view, 480 by default
    private CountDownTimer[] hideTimers = new CountDownTimer[4]; // relay countdown of each view
    private HttpConnector[] connectors = new HttpConnector[4];
    private ItemNode streamList;

    // video view
    private Button audioButton = null;
    private Button modeButton = null;
    private TextView titleView = null;

    // stream option list
    private ViewState.IntPoint[] channelOptions;

    private boolean[] activeFlags;


    private String getStreamUrl(int index) {
        return cameraStatuses[index].url;
    }

    private void setSnapshotVisible(final String s, final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snapshot view is changed on the UI thread, and a layout without it is
                // ignored.
                ImageView view = (ImageView) findViewById(R.id.imageViewSnap);
                if (view == null) return;
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }


    /**
     * Starts streaming for one view, with three outcomes. A missing connector marks the view as
     * ERROR. An offline connector stops the stream. Otherwise the stream settings are requested.
     */
    private void startPageVideo(int page) {
        if (connectors[page] == null) {
            FileLogger.error("MultiStreamView", "startMultiPageVideo: null connector! [" + page + "]");
            setLoading(false, page);
            refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[page]), page);
            setPlayerState(page, PlayerState.ERROR);
        }
        else if (!connectors[page].isOnline()) {
            FileLogger.warn("MultiStreamView", "startMultiPageVideo: [" + page + "] is not online, video streaming stopped.");
            setStreamActive(page, false);
            stopPlayer(page);
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[page]), page);
            setLoading(false, page);
        }
        else {
            // The video settings arrive later on messageHandler with what=102. Until then the view
            // is put into preview mode.
            if (connectors[page].getVideoStreamSettings(connectors[page], messageHandler, 102)) {
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "startMultiPageVideo: start preview for [" + page + "] later stream...");
                }
                setPreviewMode(true, page);
                setScreen(page, true);
            } else {
                FileLogger.error("MultiStreamView", "startMultiPageVideo: get video info fails [" + page + "]");
                setLoading(false, page);
                refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[page]), page);
                setPlayerState(page, PlayerState.READY);
            }
        }

        // The title is refreshed on every outcome. The view and control buttons are refreshed only
        // when this page is the selected one.
        refreshTitle(-1);
        if (page == selectedIndex) {
            refreshView(selectedIndex);
            if (getPlayState(selectedIndex) == PlayerState.PLAYING) {
                updateControlButtons(true);
            }
        }
    }


    private void startRelayCountdown(int code) {
        FileLogger.debug("MultiStreamView", "relay time: [" + code + "] " + durations[code] + " left.");
        // The relay dialog appears only with debugFlag set, and only once while audioRunning stays
        // true.
        if (ViewerConfig.debugFlag && !audioRunning) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.app_name))
                       .setMessage(getResources().getString(R.string.relay_dialog));
            alertDialog.setPositiveButton(getResources().getString(R.string.Ok), null);
            alertDialog.show();
            audioRunning = true;
        }

        final int index = code;
        // Only one countdown may run per view. Without this cancel, two timers would both write
        // durations[index] and both fire onFinish.
        if (hideTimers[index] != null) {
            hideTimers[index].cancel();
        }
        // The countdown returns to the 480-second default only once the previous one has run out;
        // any partial time left is kept.
        if (durations[index] <= 0) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "reset relay timer now...");
            }
            durations[index] = 480; // default max is 480
        }
        // The countdown runs from the stored seconds in one-second ticks; for example, 480 gives
        // 480000 ms. Because onTick writes the remaining seconds back, a restart resumes from what
        // is left rather than from the full 480.
        hideTimers[index] = new CountDownTimer(durations[index] * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are truncated to whole seconds; for example, 479500
                // ms stores 479.
                durations[index] = ((int) millisUntilFinished) / 1000;
                if (destroyed2)
                    return;

                if (ViewerConfig.debugFlag)
                    showElapsed(index);
                FileLogger.debug("MultiStreamView", "Countdown " + index + ": " + durations[index]);
            }
            @Override
            public void onFinish() {
                // The relay flag is cleared before the destroyed2 check, so it resets even after
                // the activity is gone. The stream shutdown below runs only while the activity is
                // still alive.
                relayFlags[index] = false;
                if (destroyed2)
                    return;

                setStreamActive(index, false);
                stopPlayer(index);
                HttpConnectorBase connector = HttpConnector.getInstance(((DeviceEntry) streamList.children.get(index)).id);
                if (connector != null)
                    connector.stopTunnel();
                setLabelText(index, "");
                refreshChannel(EnViewerUtil.getErrorMessage(MultiStreamViewActivity.this, 13, connectors[index]), index);
            }

        }.start();
    }

    /**
     * An out-of-range screen index gives UNKNOWN instead of throwing.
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
        // Without the audio button no dialog is shown. Posting to the button runs the dialog on
        // the UI thread.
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
        // The state is marked PLAYING before prepare and start run.
        setPlayerState(screenIndex, PlayerState.PLAYING);
        player.prepare(true);

        if (ViewerConfig.isEws1255Model(connectors[screenIndex])) {
            player.enableFisheyeModel(true);
            player.setPreviewScreen(1920, 1080);
            SenaoMediaPlayer.GLType type = ViewerConfig.FisheyeHelper.toGlType(!singleView, streamSlots[screenIndex].modelIndex);
            boolean wideAngle = ViewerConfig.FisheyeHelper.isFourLenses(!singleView, streamSlots[screenIndex].modelIndex);
            // An unknown GL type, or one that cannot be shown in the current layout, falls back to
            // plain fisheye with model index 1 and no wide angle.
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

        player.setDataSource(url, channelOptions[screenIndex].x, channelOptions[screenIndex].y);
        player.setHwdecTimeouts(40000, 40000);
        player.enablePreview(previewEnabled);
        // Pausing and then resuming leaves the player unpaused before start, whatever its earlier
        // pause state was.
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

    private void onVideoInfoReceived(int screenIndex, HttpConnector.VideoInfo[] videoInfoList) {
        // Only screen indices 0 to 3 are valid. Any other value is treated as a stale callback and
        // ignored.
        if (screenIndex < 0 || screenIndex >= 4) {
            FileLogger.error("MultiStreamView", "start video callback stale result (" + screenIndex + ")!");
            return;
        }

        if (connectors[screenIndex] == null) {
            FileLogger.error("MultiStreamView", "start video callback get connector failed!");
            setPlayerState(screenIndex, PlayerState.ERROR);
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
            setPlayerState(screenIndex, PlayerState.ERROR);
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
                // On a login error where canSelect(screenIndex) holds, the screen is left
                // untouched and none of the error handling below runs.
                if (connectors[screenIndex].isLoginError(false) && canSelect(screenIndex)) {
                    return;
                }
            }
            FileLogger.error("MultiStreamView", "start video callback get info failed!");
            refreshChannel(EnViewerUtil.getConnectErrorMessage(this, connectors[screenIndex]), screenIndex);
            setStreamActive(screenIndex, false);
            stopPlayer(screenIndex);
            setScreenVisible(screenIndex, true);
            setScreenBitmap(screenIndex, true);
            setPlayerState(screenIndex, PlayerState.READY);

            setLoading(false, screenIndex);
            return;
        }

        // check if media model is supported
        String modelName = connectors[screenIndex].getModelName();
        // An empty model name skips the unsupported-model check.
        if (!modelName.isEmpty() && ViewerConfig.isUnsupportedModel(modelName)) {
            getProgressBar(screenIndex).setVisibility(View.GONE);
            refreshChannel(EnViewerUtil.getErrorMessage(this, 7, connectors[screenIndex]), screenIndex);
            setPlayerState(screenIndex, PlayerState.ERROR);
            stopPlayer(screenIndex);
            return;
        }

        // match server list by uid or domain
        DeviceInfo devInfo = connectors[screenIndex].getDeviceProfile();
        // In grid mode each page holds four cameras, so the device index is pageIndex * 4 +
        // screenIndex; for example, page 2, screen 3 gives device 11. In single view the page
        // index alone names the device.
        int index = singleView ? pageIndex : pageIndex * 4 + screenIndex;
        DeviceEntry device = (DeviceEntry) streamList.children.get(index);
        String host = HttpConnectorBase.parseDdnsUrl(device.address);
        // A mismatch between the listed device and the connected one is only logged; playback
        // still continues.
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
        // Labels and RTSP URLs start empty and credentials start null. This keeps all three
        // entries defined even when fewer streams arrive.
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
            // Null entries, or entries with a null URL, are skipped and do not take a slot, so
            // size counts only the streams that were kept.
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
            // For the UID_DDNS, UID_IP and IP_DNS link types, the RTSP host comes from the
            // connector's host URLs. For every other link type it comes from the URL in the video
            // info itself.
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
                // A null URL leaves the address empty instead of building a partial one.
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
            // At most three streams are kept per camera; any further entries are dropped.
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
            setStreamActive(screenIndex, false);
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
        // The local port is the one belonging to the chosen stream, not the first stream.
        connectors[screenIndex].getHostUrls().rtspLocalPort = rtspLocalPorts[streamIndex];
        String rtspUrl1 = urls.getRtspUrl();
        String rtspUrl2 = streamSlots[screenIndex].streams.get(streamIndex).address;

        // The player URL is rewritten only when the host URL is set and differs from the chosen
        // stream address. An empty host URL means no tunnel exists yet, so a port mapping is
        // requested and this call ends. Playback then continues from the message with what=103.
        if (rtspUrl1 != null && !rtspUrl2.equals(rtspUrl1))
        {
            if (rtspUrl1.length() == 0) {
                FileLogger.debug("MultiStreamView", "start tunneling for [" + screenIndex + "] " + urlStr[streamIndex] + " (" + streamIndex + ")");
                if (!connectors[screenIndex].mapPort(connectors[screenIndex], streamIndex, rtspLocalPorts[streamIndex], messageHandler, 103)) {
                    FileLogger.error("MultiStreamView", "start tunneling for " + rtspUrl2 + " failed!");
                    refreshChannel(EnViewerUtil.getErrorMessage(this, 3, connectors[screenIndex]), screenIndex);
                    setStreamActive(screenIndex, false);
                    stopPlayer(screenIndex);
                    setScreenVisible(screenIndex, true);
                    setLoading(false, screenIndex);
                }

                return;
            }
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
                // A stream with no path gets "/" as its path, so the URL always ends with a path
                // part.
                rtspUrlStr[i] = hostUrl == null ? "" : "rtsp://" + special + hostUrl + (pathStr[i] == null ? "/" : pathStr[i]);
                if (DEBUG) {
                    FileLogger.debug("MultiStreamView", "set RTSP URL [" + i + "]: " + rtspUrlStr[i]);
                }
                int items = streamSlots[screenIndex].streams.size();
                // The stored addresses are replaced only for devices with static hosts. The check
                // against items is needed because this loop always runs three times while fewer
                // streams may have been kept.
                if (connectors[screenIndex].withStaticHosts() && i < items) {
                    if (DEBUG) {
                        FileLogger.debug("MultiStreamView", "play stream with static host [" + i + "]: " + rtspUrlStr[i]);
                    }
                    streamSlots[screenIndex].streams.get(i).address = rtspUrlStr[i].toString();
                }
            }
        }

        boolean enable = ViewerConfig.isEws1255Model(connectors[screenIndex]);
        if (selectedIndex == screenIndex) {
            // The mode button belongs to the selected view only, so it is relabelled only when
            // this screen is the selected one.
            modeButton.setText(enable ? R.string.model : R.string.resolution);
        }

        if (enable) {
            if (DEBUG) {
                FileLogger.debug("MultiStreamView", "try to get fisheye params for " + connectors[screenIndex].getDeviceName() + "...");
            }
            // A true result means the fisheye profile will arrive later as message 104, so
            // playback waits for it. Otherwise the stream goes live right away with no profile.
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
     * An out-of-range screen index gives an empty name.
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
}
