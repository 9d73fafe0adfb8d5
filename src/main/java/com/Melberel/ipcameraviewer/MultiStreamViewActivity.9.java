package com.Melberel.ipcameraviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.SenaoAudioSender;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.Melberel.ipcameraviewer.view.MultiLiveView;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for up to four camera streams at once. Each per-slot array has four entries, so slot
 * indexes run 0 to 3.
 */
public class MultiStreamViewActivity extends BaseActivity implements
        SenaoMediaPlayerEventListener,
        MultiLiveView.MultiLiveViewListener,
        SenaoAudioSender.SenaoAudioEventListener, ConnectivityReceiver.ConnectivityListener
{
    //
    // debug flag
    //
    final private static boolean   DEBUG = ViewerConfig.debug;

    //
    // screen info
    //
    private       boolean          singleView = false;
    private       boolean          gridView = false;
    private       boolean          paused = false;
    private       int              selectedIndex = 0;

    //
    // camera info
    //
    private       int[]            retryCount = new int[4];
    private       int[]            totalCount = new int[4];
    private       Timer            refreshTimer = null;

    //
    // audio info
    //
    private       SenaoAudioSender senaoAudioSender = null;
    private       boolean          isRecording = false;
    private       boolean          isForceFinish = false;
    private       int              audioMode = 0;
    private       boolean          isProtectedTalkOn = false;

    //
    // screen data
    //
    private       GestureDetector[]    gestureDetector = new GestureDetector[4];// gesture (touch) detector
    private       SenaoMediaPlayer[]   player = new SenaoMediaPlayer[4];               // video player
    private       HttpConnector[]      connector = new HttpConnector[4];         // HTTP connector for control command

    //
    // controls data
    //
    private       Button               buttonClose;                   // close button
    private       Button               buttonRecord;                  // record button
    private       Button               buttonSpeaker = null;          // talk (mic) button
    private       Button               buttonMic = null;              // speaker (volume) button
    private       Button               buttonSnapshot = null;         // snapshot button
    private       Button               buttonQuality = null;          // quality button
    private       TextView             titleText = null;              // image text view
    private       LinearLayout         controlLayout = null;          // control layout

    private TimerTask timerTask;

    private boolean isClosing;
    private boolean inputLocked;
    private boolean permissionWrite;

    private boolean permissionAudio;

    private Button pendingButton;

    private boolean destroyed;

    private AlertDialog alertDialog;

    /**
     * Static handler that forwards every message to handleUpdateMessage on the current instance.
     * Messages that arrive while instance is null are dropped.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (instance == null) {
                return;
            }
            instance.handleUpdateMessage(message.what, message.obj);
            super.handleMessage(message);
        }// handleMessage(...)
    };

    private void bindControls() {
        //
        // 1. get quality button
        //
        buttonQuality = (Button) findViewById(R.id.buttonQuality);
        if(buttonQuality != null){
            buttonQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "quality: select/index locked.");
                        return;
                    }
                    else{
                        // show stream quality dialog
                        if(ViewerConfig.isEws1255Model(connector[selectedIndex]))
                            showModelDialog();
                        else
                            showStreamQualityDialog();
                    }
                }// onClick()
            });
            buttonQuality.setClickable(false);
        }

        //
        // 2. event handler: voice button
        //
        buttonMic = (Button) findViewById(R.id.ButtonVol_1);
        if(buttonMic != null){
            buttonMic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "speaker: select/index locked.");
                        return;
                    }
                    else{
                        // A selected button means audio is on, so this tap mutes it (mode 1).
                        // Otherwise the tap enables it (mode 2). Only the selected slot's player
                        // changes. With no player, the mode and buttons still update.
                        boolean selected = buttonMic.isSelected();
                        if(selected) {
                            audioMode = 1;
                            SenaoMediaPlayer mediaPlayer = player[selectedIndex];
                            if (mediaPlayer != null) {
                                mediaPlayer.setEnableAudio(false);
                            }
                        }
                        else{
                            audioMode = 2;
                            SenaoMediaPlayer mediaPlayer = player[selectedIndex];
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
            buttonMic.setClickable(false);
        }// if(...)

        //
        // 3. event handler: talk button
        //
        buttonSpeaker = (Button) findViewById(R.id.buttonMic);
        if(buttonSpeaker != null){
            buttonSpeaker.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (inputLocked || destroyed) {
                        FileLogger.debug("MultiStreamView", "mic: select/index locked.");
                        return;
                    }
                    else if(selectedIndex < 0 || selectedIndex >= 4) {
                        return;
                    }
                    else if(connector[selectedIndex] == null) {
                        return;
                    }
                    else {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(!permissionAudio) {
                                // Taps that start a permission request still end at the
                                // permissionAudio check below, so the talk action needs a new tap
                                // once access is granted.
                                int ret = a.c.c.a_2.a(MultiStreamViewActivity.this, Manifest.permission.RECORD_AUDIO );
                                if (ret != PackageManager.PERMISSION_GRANTED) {
                                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.RECORD_AUDIO);
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                                            // Request code 100 is used for audio. pendingButton
                                            // records which button started the request.
                                            pendingButton = buttonSpeaker;
                                        }
                                    };
                                    // With a rationale, the permission request is only made after
                                    // the user taps OK on the dialog.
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
                                        pendingButton = buttonSpeaker;
                                    }
                                }
                                else {
                                    permissionAudio = true;
                                }
                            }
                        }
                        else {
                            // Below API 23, permissions are granted at install time, so the flag
                            // is set without checking.
                            if(!permissionAudio){
                                permissionAudio = true;
                            }
                        }
                        if(!permissionAudio) {
                            return;
                        }

                        // Once set, the flag makes every later tap return here until it is cleared
                        // again.
                        if (isProtectedTalkOn) {
                            return;
                        }
                        isProtectedTalkOn = true;

                        // disable the button until the talk action is done
                        buttonSpeaker.setClickable(false);

                        // change phone mode
                        isRecording = !isRecording;

                        if(DEBUG){
                            String log = isRecording ? "start" : "stop";
                            FileLogger.debug("MultiStreamView", log + " talk now...");
                        }

                        // action!!
                        if(isRecording){
                            startAudio(selectedIndex);
                        } else {
                            stopAudio();
                        }

                        // change audio button state
                        updateRecordButton();

                        // start the talk protection countdown
                        startProtectTalkCountdown();
                    }
                }
            });
            buttonSpeaker.setClickable(false);
        }

        //
        // 4. event handler: camera button
        //
        buttonSnapshot = (Button) findViewById(R.id.buttonCamera);
        if(buttonSnapshot != null){
            buttonSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (inputLocked || destroyed){
                        FileLogger.debug("MultiStreamView", "snapshot: select/index locked.");
                        return;
                    }
                    else{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if(!permissionWrite) {
                                int ret = a.c.c.a_2.a(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (ret != PackageManager.PERMISSION_GRANTED) {
                                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Request code 101 is shared by the snapshot and
                                            // record buttons. pendingButton tells them apart.
                                            ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                            pendingButton = buttonSnapshot;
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
                                        pendingButton = buttonSnapshot;
                                    }
                                }
                                else {
                                    permissionWrite = true;
                                }
                            }
                        }
                        else {
                            if(!permissionWrite){
                                permissionWrite = true;
                            }
                        }
                        if(!permissionWrite) {
                            return;
                        }

                        playCameraSound(); // Play click sound
                        final ImageView snapFlash = (ImageView) findViewById(R.id.snap_flash);
                        snapFlash.setVisibility(View.VISIBLE);

                        // snapshot
                        setSnapshotVisible("", true);
                        // Takes a snapshot from each of the four slots. The loop stops as soon as
                        // the screen is finishing or closing. That return also skips the saved
                        // text and the flash-hide step below.
                        for(int index = 0 ; index < 4 ; ++index) {
                            if(isForceFinish || isClosing)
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
            buttonSnapshot.setClickable(false);
        }

        //
        // 5. event handler: close button
        //
        buttonClose = (Button) findViewById(R.id.buttonStreamViewClose);
        if(buttonClose != null){
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Close is not gated by inputLocked or destroyed, so it works even while other
                    // input is locked.
                    startAsyncLoad();
                }
            });
        }// buttonClose

        //
        // 6. event handler: record button
        //
        buttonRecord = (Button) findViewById(R.id.buttonRecord);
        if(buttonRecord != null) {
            buttonRecord.setOnClickListener(new View.OnClickListener() {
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
                        // Recording always acts on the selected slot's player. With no player, the
                        // indicator is set to off.
                        SenaoMediaPlayer mediaPlayer = player[selectedIndex];
                        if (mediaPlayer != null) {
                            if (!mediaPlayer.isRecording()) {
                                // check permission (API >= 23)
                                int api = Build.VERSION.SDK_INT;
                                if (api >= Build.VERSION_CODES.M) {
                                    // check permission
                                    if (!permissionWrite) {
                                        int result = a.c.c.a_2.a(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        if (result != PackageManager.PERMISSION_GRANTED) {
                                            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(MultiStreamViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ActivityCompat.requestPermissions(MultiStreamViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                                    pendingButton = buttonRecord;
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
                                                pendingButton = buttonRecord;
                                            }
                                        }
                                        else {
                                            permissionWrite = true;
                                        }
                                    }
                                }
                                else {
                                    if(!permissionWrite){
                                        permissionWrite = true;
                                    }
                                }
                                if(!permissionWrite) {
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
                                    // The return value of mkdir is ignored.
                                    if (!mediaFile.exists()) {
                                        mediaFile.mkdir();
                                    }
                                    // get the file name and real output path
                                    final String fileName = mediaDir + "/" + currentTimestamp() + ".avi";
                                    if(DEBUG)
                                        FileLogger.debug("MultiStreamView", "record file: " + fileName);
                                    mediaPlayer.startRecording(fileName);
                                }
                               // The indicator shows the state the player reports after
                               // startRecording, not the request. Stopping leaves recording false.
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
            buttonRecord.setClickable(false);
        }

        //
        // start the periodic timer task
        //
        if(refreshTimer == null){
            // A daemon timer thread does not keep the process alive on its own.
            refreshTimer = new Timer(true); // run timer as daemon mode
        }
        else{
            // A cancelled Timer cannot take new tasks, so the old one is stopped and replaced
            // rather than reused.
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTimer = new Timer(true); // run timer as daemon mode
        }
        // Runs timerTask at once, then every 1000 ms. A TimerTask can be scheduled only once, so
        // timerTask must be a fresh object each time this runs, or scheduling throws
        // IllegalStateException.
        refreshTimer.scheduleAtFixedRate(timerTask, 0, 1000); // start timer
    }

    //
    // update label text
    //
    private void setLabelText(final int index, final String text){
        // Posted to the UI thread so timer and player callbacks can call this. A slot with no
        // sub-label is skipped.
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
                // Returning true for every event, including ACTION_DOWN, keeps the rest of the
                // gesture flowing to this slot's detector, which the tap and long-press callbacks
                // need.
                gestureDetector[tIndex].onTouchEvent(event);
                return true;
            }
        };

        return  onTouchListener;
    }

    //
    // check if the control layout is visible or not
    //
    private boolean isOverlayVisible() {
        // Before the controls are bound, the overlay counts as hidden.
        if(controlLayout == null) {
            return false;
        }
        return controlLayout.getVisibility() == View.VISIBLE;
    }

    private void showMessageDialog(String msg){
        // Only one message dialog at a time: a message that arrives while one is showing is
        // dropped.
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
                    // inputLocked blocks other taps and buttons while this runs. Every return path
                    // below must clear it again.
                    inputLocked = true;
                    // A listener index of 4 or more stands for whichever slot is selected at the
                    // time of the tap.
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
                        ll = getGridCellLayout(selectedIndex);
                    // check if the image is zoomed at the tap point
                    int[] location = new int[2];
                    // The tap point is converted from view coordinates to coordinates relative to
                    // the slot's layout before the zoom test. For example, a tap at x 500 on a
                    // layout whose left edge is at x 300 is tested at x 200.
                    ll.getLocationOnScreen(location);
                    // A double tap on a zoomed image resets the scale instead of changing the
                    // highlight.
                    if (isZoomed(idx, e.getX() - location[0], e.getY() - location[1])) {
                        resetScale(idx);
                        inputLocked = false;
                        return true;
                    }
                    // In single view the highlight call gets false; in grid view it gets true.
                    if(singleView)
                        highlightScreen(idx, false);
                    else
                        highlightScreen(idx, true);
                    inputLocked = false;
                }// if(...)
                return true;
            }// onDoubleTap(...)

            //
            // 2. single tap confirm event
            //
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Consumed with no action. Selection already happened in onSingleTapUp, so a
                // confirmed single tap must not repeat it.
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
                // Returning false here leaves double-tap detection free to continue.
                return false;
            }// onSingleTapUp()

            //
            // 4. on long press
            //
            @Override
            public void onLongPress(MotionEvent e) {
                // Long press toggles the layout without checking inputLocked or destroyed.
                toggleLayout();
            }// onLongPress()
        };
    }

    //
    // check if image is zoomed
    //
    private boolean isZoomed(int index, float x, float y){
        if(player[index] == null){
            return false;
        }
        // The scale is queried at the tap point. Only an exact 1.0 counts as not zoomed, so any
        // other value, even 0.999, counts as zoomed.
        float scale = player[index].getScaleX(x, y);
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
        // A negative selection or an empty slot counts as not empty storage.
        if(selectedIndex < 0){
            return false;
        }
        if(player[selectedIndex] != null){
            return player[selectedIndex].isStorageEmpty();
        }
        return false;
    }

    //
    // check if click is ok
    //
    private boolean canSelect(int index){
        // Returns what the login-dialog call reports: the page variant in single view, the slot
        // variant otherwise.
        boolean singleSelectDlgShow = false;
        if (singleView) {
            singleSelectDlgShow = showLoginDialogForPage(index);
        }
        else{
            singleSelectDlgShow = showLoginDialog(index);
        }
        return singleSelectDlgShow;
    }

}// class MultiStreamViewActivity
