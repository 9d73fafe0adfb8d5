package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.ViewConfig;
import com.Melberel.ipcameraviewer.model.ViewState;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoTextureView;
import java.io.Serializable;

public class MultiStreamViewActivity extends BaseActivity implements SenaoMediaPlayerEventListener, MultiLiveView.LiveViewListener, SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener
{
    private static final boolean DEBUG = ViewConfig.debug;

    /**
     * 播放器狀態列舉
     */
    private enum PlayerState
    {
        UNKNOWN,    //未知
        INITING,    //播放器準備中
        READY,      //播放器準備完成
        PLAYING,    //正在播放
        STOPPING,   //播放器正在停止中
        ERROR,      //播放器錯誤
    }

    /**
     * Static handler that forwards to the current instance. Messages that arrive while no instance
     * is set are dropped.
     */
    private static Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(MultiStreamViewActivity.instance == null){
                return;
            }

            MultiStreamViewActivity.instance.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    private boolean singleView = false;
    private boolean paused = false;
    private int selectedIndex = 0;
    private boolean pageChanged = false;
    private int pageIndex = 0;
    private int streamCount = 0;
    private java.util.Timer refreshTimer = null;
    public static class StreamInfo implements Serializable
    {
        public String name;
        public String address;
        public String address2;
        public String label;
    }

    public static class CameraStatus
    {
        public boolean enabled = false;
        public String label = "";
        public ViewState screenInfo = new ViewState();
    }

    private StreamSlot[] streamSlots = new StreamSlot[4];
    private SenaoAudioSender audioSender = null;
    private boolean audioActive = false;
    private boolean destroyed2 = false;

    private boolean[] relayFlags = new boolean[] {
        false, false, false, false
    };

    /**
     * Per-slot durations. onPageSelected resets a slot to 480 when it cancels that slot's hide
     * timer.
     */
    private int[] durations = new int[] {
        480, 480, 480, 480
    };

    private CountDownTimer[] hideTimers = new CountDownTimer[4];
    private CountDownTimer autoHideTimer = null;
    /**
     * Also sets the length of the protect-talk countdown in seconds, truncated to whole seconds.
     */
    private double maxZoom = 2.5;

    private boolean autoHideActive = false;
    private boolean[] channelEnabled;

    private ScaleGestureDetector scaleDetector = null;

    private int currentPage;

    /**
     * Players and connectors of the four screens, by slot index.
     */
    private SenaoMediaPlayer[] players = new SenaoMediaPlayer[4];
    private HttpConnector[] connectors = new HttpConnector[4];

    private boolean destroyed = false;
    private Button audioButton = null;
    private MultiLiveView liveView = null;
    private TextView infoText = null;
    private TextView[] channelLabels = new TextView[4];
    private Handler uiHandler = new Handler();
    private MediaPlayer alarmPlayer;
    private View.OnTouchListener touchListener;

    /**
     * While paused, the layout is taken from the activity's own views rather than from liveView.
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
    public ViewState.Size adjustScreenSize(int index, LinearLayout block, SenaoTextureView textureView, ImageView imageView, ImageView previewImageView, int videoWidth, int videoHeight){
        // The slot is marked enabled as soon as it is sized, whatever the outcome.
        channelEnabled[index] = true;
        int width = block.getMeasuredWidth();
        int height = block.getMeasuredHeight();
        // An unknown video size (zero or negative) falls back to 480x320 in single view. In the
        // grid it falls back to the block's own size, so the ratio matches the block and nothing
        // is shrunk.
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
            // Aspect ratios are compared by cross-multiplying, with no division. Example: a
            // 1000x600 block and a 1920x1080 video give 1,080,000 against 1,152,000, so the height
            // shrinks to 1,080,000 / 1920 = 562 and the result is 1000x562.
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

            // When the size is unchanged, setLayoutParams would not change the view. A playing
            // surface is therefore resized directly, and only when the slot is PLAYING.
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
                // The placeholder background is reset only when the size actually changes.
                imageView.setBackgroundResource(R.drawable.landscape_1);
                previewImageView.setLayoutParams(params);
                textureView.invalidate();
                imageView.invalidate();
                previewImageView.invalidate();
            }

            return new ViewState.Size(width, height);
        }

        return new ViewState.Size(videoWidth, videoHeight);
    }

    /**
     * 將指定的螢幕移到全螢幕顯示, index 為 -1 時所有螢幕都回到多重視窗
     */
    public void liftScreenInFront(int index, boolean resume){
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
                ImageView imageView = getImageView(i);
                ImageView previewImageView = getPreviewImageView(i);
                boolean drawBack;
                // A view can have only one parent. It must leave the full-screen layout before it
                // is added back to its grid cell, or addView throws.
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
                    // With index -1, screens already in the grid are unpaused only when resume is
                    // set.
                    if(resume){
                        if(players[i] != null){
                            players[i].pause(false);
                        }
                    }
                    drawBack = false;
                }

                if(drawBack){
                    LinearLayout block = getBlockLayout(i);
                    // Flags are cleared for every moved screen, so the final loop leaves its
                    // preview and decoder off. Only screens that stayed where they were get them
                    // back.
                    previewOn[i] = false;
                    decoderOn[i] = false;
                    SenaoMediaPlayer player = players[i];
                    int videoWidth;
                    int videoHeight;
                    if(player != null){
                        // For this model with a non-plain GL type, the view is sized from the
                        // preview dimensions. Otherwise the decoded video dimensions are used.
                        if(ViewConfig.isEws1255Model(connectors[i]) && players[i].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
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

                    applyScreenSize(i, adjustScreenSize(i, block, textureView, imageView, previewImageView, videoWidth, videoHeight));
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
                ImageView imageView = getImageView(i);
                ImageView previewImageView = getPreviewImageView(i);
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
                    // Screens other than the one lifted are paused. Those already in the grid are
                    // paused only when resume is set.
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
                        if(ViewConfig.isEws1255Model(connectors[i]) && players[i].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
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

                    applyScreenSize(i, adjustScreenSize(i, block, textureView, imageView, previewImageView, videoWidth, videoHeight));
                    if(selectedIndex == i){
                        selectedMoved = true;
                    }
                }
            }

            SenaoTextureView textureView = getTextureView(index);
            RelativeLayout screen = getScreenLayout(index);
            if(singleLayout != textureView.getParent()){
                SenaoMediaPlayer player = players[index];
                int videoHeight;
                int videoWidth;
                if(player != null){
                    if(ViewConfig.isEws1255Model(connectors[index]) && players[index].getGlType() != SenaoMediaPlayer.GLType.GLTYPE_PLAIN){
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

                ImageView imageView = getImageView(index);
                ImageView previewImageView = getPreviewImageView(index);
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

                // The target block comes from getSingleBlockLayout, which depends on paused.
                applyScreenSize(index, adjustScreenSize(index, getSingleBlockLayout(), textureView, imageView, previewImageView, videoWidth, videoHeight));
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

        if(selectedMoved){
            if(connectors[selectedIndex] != null && ViewConfig.isEws1255Model(connectors[selectedIndex])){
                if(players[selectedIndex] != null){
                    SenaoMediaPlayer.GLType glType = players[selectedIndex].getGlType();
                    boolean glSubtyped = players[selectedIndex].isGLSubtyped();
                    // The selected screen's GL type is reset to fisheye only when it does not fit
                    // the current mode (grid or single).
                    if(!ViewConfig.GlModel.matches(!singleView, glType, glSubtyped)){
                        // selectedIndex is read when the runnable runs, not when it is posted. The
                        // GL type switch happens later on the message handler, not inline.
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

    public void playCameraSound() {

        try {
            // MediaPlayer.create returns null on failure. The exception this causes is caught and
            // only logged, with no sound. Each call creates a new player, which is released when
            // playback completes.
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
     * Index 4 stands for the single-screen view and uses the selected slot. The spinner is shown
     * when isAudioEnabled is true for that slot.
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

        // Returns without change when the slot has no progress bar.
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
        // Can be called from any thread. The size is updated on the UI thread, and only when the
        // slot has a player.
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
        // destroyed stays true and the index bar stays unclickable until the posted runnable below
        // finishes loading the new page.
        destroyed = true;

        if(DEBUG){
            FileLogger.debug("MultiStreamView", "onFragmentSelected [" + index + "]");
        }

        updateControlButtons(false);

        // Timers, refresh and two-way audio are stopped before any stream is reloaded.
        releaseTimers();
        stopRefreshTimer();
        stopAudioMode();

        if(singleView) {
            setLoading(true, selectedIndex);
        }
        else{
            setMultiModeState(false);
            for (int slotIndex = 0; slotIndex < 4; slotIndex += 1) {
                if (players[slotIndex] != null) {
                    setLoading(true, slotIndex);
                    setPreview(false, slotIndex);
                    setDecodeEnabled(slotIndex, false);

                    // A running relay hide timer is dropped, its duration is reset to the 480
                    // default and the label text is cleared.
                    if (relayFlags[slotIndex] && hideTimers[slotIndex] != null) {
                        hideTimers[slotIndex].cancel();
                        hideTimers[slotIndex] = null;
                        durations[slotIndex] = 480;
                        setLabelText(slotIndex, "");
                    }
                }
            }
        }

        // Posted so that it runs after the current message, once the loading and preview changes
        // above have been applied.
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
                        liveView.singleInfoText.setText("");
                        // A negative firstIndex means no stream is assigned to the selected slot,
                        // and the info text then stays empty.
                        if(streamSlots[selectedIndex].firstIndex >= 0) {
                            if(streamSlots[selectedIndex].streams.size() == 0){
                                //Not find any stream
                                return;
                            }

                            //Get the information of stream in this slot of screen
                            StreamInfo streamInfo = streamSlots[selectedIndex].streams.get(streamSlots[selectedIndex].firstIndex);
                            liveView.singleInfoText.setText(streamInfo.name + "("+streamInfo.address2+")" + "@" + connectors[selectedIndex].getLinkTypeString());
                        }
                    }
                }
                else {
                    if(DEBUG){
                        FileLogger.debug("MultiStreamView", "onFragmentSelected ["+index+"] load multi ["+index+"]...");
                    }

                    // Frame caches are cleared only when the page really changes. Selecting the
                    // same page again keeps the cached frames.
                    pageChanged = currentPage != index;
                    currentPage = index;

                    for(int i = 0; i < 4; i += 1){
                        if(pageChanged){
                            setFrameCache(i, false);
                        }

                        updateSlotView(i);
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

    public void refreshChannel(String search, int index){
        setScreenName(search, index);
        scheduleRefresh(index);
    }

    public void showAudioBusyDialog(){

        if(audioButton == null) {
            return;
        }

        // Posted through the button so that the dialog is built on the UI thread. Nothing is shown
        // when there is no audio button.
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

    public void startProtectTalkCountdown(){

        // Starting again cancels a countdown that is still running, so only one timer is active.
        if(autoHideTimer != null){
            autoHideTimer.cancel();
        }

        if(DEBUG) {
            FileLogger.debug("MultiStreamView", "protect talk countdown " + maxZoom +"...");
        }

        // The cast binds to maxZoom before the multiply, so the fraction is dropped: 2.5 becomes 2
        // and the countdown lasts 2000 ms. The audio button stays unclickable until onFinish runs.
        autoHideTimer = new CountDownTimer((long)maxZoom * 1000, 1 * 1000){

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if(DEBUG) {
                    FileLogger.debug("MultiStreamView", "protect talk countdown done.");
                }

                // When the countdown ends, the audio button can be clicked again.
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

    @Override
    public void onNetworkDisconnected() {
        if(DEBUG){
            FileLogger.debug("MultiStreamView", "network lost");
        }

        // Only slots that are PLAYING now get a runnable posted. The state is checked again on the
        // UI thread because it may have changed before the runnable runs.
        for (int i = 0; i < 4; i += 1) {
            if (getPlayState(i) == PlayerState.PLAYING) {
                final int slotIndex = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getPlayState(slotIndex) == PlayerState.PLAYING) {
                            handleMediaMessage(9, "connection lost", slotIndex);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){

        // Every touch reaches the scale detector and the touch listener before normal dispatch.
        // The listener is given a null view, and both must be set before the first touch.
        scaleDetector.onTouchEvent(event);
        touchListener.onTouch(null, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * A busy device ends talk mode and refreshes the button before the dialog is shown.
     */
    @Override
    public void onAudioDeviceBusy() {

        audioActive = false;
        updateRecordButton();
        showAudioBusyDialog();
    }

    /**
     * Same handling as a busy device, with the "audio off" message.
     */
    @Override
    public void onAudioDeviceOff() {

        audioActive = false;
        updateRecordButton();
        showAudioOffDialog();
    }

    /**
     * A normal stop only resets talk mode, with no dialog.
     */
    @Override
    public void onAudioDeviceStopped() {

        audioActive = false;
        updateRecordButton();
    }
}
