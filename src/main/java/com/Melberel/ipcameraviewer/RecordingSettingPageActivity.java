/*
 * Settings page that loads a camera's recording options through HttpConnector, shows them on four
 * toggles and sends the edited values back. Replies arrive on a static handler that forwards them
 * to the current instance: 100 carries the fetched RecordingInfo, 101 a Boolean save result, and
 * 102 retries the fetch one second after a failure. Fetching starts in onResume and repeats until
 * data arrives, and retries that depend on the paused flag are skipped while paused. recordingInfo
 * holds the loaded values, and pendingRecordingInfo marks a save in flight. The page is hosted in
 * a Group4 parent, which is used for going back and as the dialog context.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import app.logging.FileLogger;

public class RecordingSettingPageActivity extends BaseActivity {

    /**
     * Only the most recently created page receives handler messages, and onDestroy clears this
     * only when it still points to itself.
     */
    private static RecordingSettingPageActivity instance = null;

    /**
     * Static, so it can outlive the page. Messages that arrive once instance is null are dropped.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (instance == null) return;

            instance.handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    // Members
    private ProgressBar progressBar = null;
    private Button doneButton;
    private ToggleButton eventSwitch = null;
    private ToggleButton motionDetectSwitch = null;
    private ToggleButton audioDetectSwitch = null;
    private ToggleButton scheduleSwitch = null;
    private LinearLayout audioLayout;
    private String deviceGuid = "";
    private boolean updatingChecked = false; // true when setChecked initiated

    private HttpConnector connector = null;
    private boolean paused = false;

    /**
     * recordingInfo is the last values read from the camera and is used to restore the toggles.
     * pendingRecordingInfo is set while a save request is outstanding.
     */
    private HttpConnector.RecordingInfo recordingInfo = null;
    private HttpConnector.RecordingInfo pendingRecordingInfo = null;

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (updatingChecked) return; // ignore changes made by setChecked
        }
    };

    /**
     * Only the motion and audio toggles change. Audio stays disabled when the connector reports no
     * microphone, but is allowed while no connector exists yet.
     */
    private void setControlsEnabled(final boolean enable) {
        runOnUiThread(new Runnable() {
            public void run() {
                motionDetectSwitch.setEnabled(enable);
                audioDetectSwitch.setEnabled(enable && (connector == null || connector.hasMic()));
            }
        });
    }

    private void closeParentGroup() {
        Group4 p = (Group4) getParent();
        p.goBack();
    }

    private void requestRecordingSettings() {
        // Cleared first so that the reply reaching applyRecordingInfo is not rejected as a
        // duplicate.
        recordingInfo = null;

        if (connector == null) connector = HttpConnector.getInstance(deviceGuid);
        if (connector == null) {
            FileLogger.error("RecordingSettingPageActivity", "ERROR get connector of GUID "+deviceGuid+" failed!");
            // With no connector yet, the fetch retries as message 102 after one second unless
            // paused. onResume restarts it after a pause.
            if (!paused) handler.sendEmptyMessageDelayed(102, 1000);
            return;
        }

        // The reply comes back later as message 100. A refused request is retried as message 102
        // after one second.
        if (!connector.getRecordingSettings(null, handler, 100)) {
            FileLogger.error("RecordingSettingPageActivity", "ERROR get record settings of GUID "+deviceGuid+" failed!");
            handler.sendEmptyMessageDelayed(102, 1000);
        }
    }

    private void applyRecordingInfo(HttpConnector.RecordingInfo info) {
        // Only the first reply after a request is used, and later ones are logged and ignored.
        if (recordingInfo != null) {
            FileLogger.error("RecordingSettingPageActivity", "get duplicated recording setting, why?");
            return;
        }

        recordingInfo = info;

        // A null reply leaves recordingInfo null, so message 102 and onResume will fetch again.
        if (info == null) {
            FileLogger.error("RecordingSettingPageActivity", "ERROR get recording sdettings null info!");

            if (!paused) handler.sendEmptyMessageDelayed(102, 1000);
            return;
        }

        setLoading(false);
        showRecordingInfo(info);
        // Without a microphone, audio detection is disabled and its row dimmed to 40% opacity,
        // after showRecordingInfo has enabled the controls.
        if (!connector.hasMic()) {
            audioDetectSwitch.setEnabled(false);
            audioLayout.setAlpha(0.4f);
        }
    }

    private void handleUpdate(int what, Object obj) {
        switch (what) {
            case 100: {
                if (obj != null && obj instanceof HttpConnector.RecordingInfo)
                    applyRecordingInfo((HttpConnector.RecordingInfo) obj);
                else
                    applyRecordingInfo(null);
                break;
            }
            case 101: {
                boolean ok = false;

                // Anything other than a Boolean counts as a failed save.
                if (obj != null && obj instanceof Boolean) {
                    ok = (Boolean) obj;
                }

                onSettingsResult(ok);
                break;
            }
            case 102: {
                // A retry that fires after data has already arrived does nothing.
                if (recordingInfo == null) requestRecordingSettings();
                break;
            }
            default: {
                FileLogger.error("RecordingSettingPageActivity", "unknown update message: "+what+"!");
                break;
            }
        }
    }

    private void onDoneClicked() {
        boolean isEventOn = eventSwitch.isChecked();
        boolean isMotionDetectOn = motionDetectSwitch.isChecked();
        boolean isAudioDetectOn = audioDetectSwitch.isChecked();
        boolean isScheduleOn = scheduleSwitch.isChecked();

        // Checks run in order. Event on with motion and audio off shows the first error, and event
        // and schedule both on shows the second. Only a passing state is sent.
        if (isEventOn && !isMotionDetectOn && !isAudioDetectOn) {
            showErrorDialog(R.string.at_least_turn_on_one_detection);
        } else if (isEventOn && isScheduleOn) {
            showErrorDialog(R.string.event_and_schedule_turn_on_the_sname_time);
        } else {
            sendRecordingSettings(isMotionDetectOn, isAudioDetectOn, isScheduleOn, isEventOn);
        }
    }

    private void setEventChecked(final boolean on) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The flag is raised only around each setChecked on the UI thread, so the listener
                // can tell these changes from user taps.
                updatingChecked = true;
                eventSwitch.setChecked(on);
                updatingChecked = false;
            }
        });
    }

    private void setAudioDetectChecked(final boolean on) {
        runOnUiThread(new Runnable() {
            public void run() {
                updatingChecked = true;
                audioDetectSwitch.setChecked(on);
                updatingChecked = false;
            }
        });
    }

    private void setMotionDetectChecked(final boolean on) {
        runOnUiThread(new Runnable() {
            public void run() {
                updatingChecked = true;
                motionDetectSwitch.setChecked(on);
                updatingChecked = false;
            }
        });
    }

    private void setScheduleChecked(final boolean on) {
        runOnUiThread(new Runnable() {
            public void run() {
                updatingChecked = true;
                scheduleSwitch.setChecked(on);
                updatingChecked = false;
            }
        });
    }

    private void sendRecordingSettings(boolean motion, boolean audio, boolean schedule, boolean event) {
        // Saving needs loaded values, both to allow the change and to restore the toggles if it
        // fails.
        if (recordingInfo == null) {
            FileLogger.error("RecordingSettingPageActivity", "cannot change recording settings without data!");
            return;
        }

        if (pendingRecordingInfo != null) {
            FileLogger.error("RecordingSettingPageActivity", "cannot change recording settings while in progress!");
            // Redrawing from recordingInfo undoes the toggle changes the user just made.
            showRecordingInfo(recordingInfo);
            return;
        }

        setControlsEnabled(false);
        setLoading(true);

        if (connector == null) connector = HttpConnector.getInstance(deviceGuid);
        if (connector == null) {
            FileLogger.error("RecordingSettingPageActivity", "ERROR get connector of GUID "+deviceGuid+" failed!");
            setLoading(false);
            showRecordingInfo(recordingInfo);
            return;
        }

        boolean ok = connector.setRecordingSettings(null, handler, 101, motion, audio, schedule, event);

        if (!ok) {
            FileLogger.error("RecordingSettingPageActivity", "ERROR set recording settings failed!");
            setLoading(false);
            showRecordingInfo(recordingInfo);
            return;
        }

        // Marked pending only after the connector accepts the request, so a refused send leaves
        // another save possible.
        pendingRecordingInfo = new HttpConnector.RecordingInfo(motion, audio, schedule, event);
    }

    private void onSettingsResult(boolean ok) {
        setLoading(false);

        // On success the page closes through the parent group. On failure the toggles revert to
        // the loaded values and pending is cleared so the user can try again.
        if (ok) {
            closeParentGroup();
        } else {
            FileLogger.error("RecordingSettingPageActivity", "change recording settings failed!");
            showRecordingInfo(recordingInfo);
            pendingRecordingInfo = null;

            showErrorDialog(R.string.setting_failed);
        }
    }

    private void showErrorDialog(int msg) {
        // The parent activity is used as the dialog context, since this page is hosted inside
        // Group4.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        builder.setTitle(R.string.save_failed);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Ok, null);
        builder.show();
    }

    private void setLoading(final boolean loading) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (loading) {
                    progressBar.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);

                    // Done stays hidden until values have loaded, so it cannot be pressed before
                    // recordingInfo exists.
                    if (recordingInfo != null)
                        doneButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * info must be non-null, and motion and audio end up enabled afterwards (audio only with a microphone).
     */
    private void showRecordingInfo(HttpConnector.RecordingInfo info) {
        setMotionDetectChecked(info.motionDetection);
        setAudioDetectChecked(info.audioDetection);
        setScheduleChecked(info.scheduleOn);
        setEventChecked(info.alarmOn);

        setControlsEnabled(true);
    }

    private void cancelPendingMessages() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
    }

    /**
     * No fetch starts here. onResume sends the first request once the page is visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_recording);

        instance = this;

        ViewerConfig.trackPage(this, "Record Settings page");

        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);

        eventSwitch = (ToggleButton) findViewById(R.id.SwitchEvent);
        motionDetectSwitch = (ToggleButton) findViewById(R.id.switchMotionDetect);
        audioDetectSwitch = (ToggleButton) findViewById(R.id.SwitchAudioDetect);
        scheduleSwitch = (ToggleButton) findViewById(R.id.SwitchSchedule);

        eventSwitch.setOnCheckedChangeListener(checkedListener);
        motionDetectSwitch.setOnCheckedChangeListener(checkedListener);
        audioDetectSwitch.setOnCheckedChangeListener(checkedListener);
        scheduleSwitch.setOnCheckedChangeListener(checkedListener);
        audioLayout = (LinearLayout) findViewById(R.id.audio_layout);

        Button btn = (Button) findViewById(R.id.buttonBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Group4 p = (Group4) getParent();
                p.goBack();
            }
        });

        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        // The controls stay disabled and the spinner shows until applyRecordingInfo displays the
        // loaded values.
        setControlsEnabled(false);

        Intent i = getIntent();
        deviceGuid = i.getStringExtra("DeviceGuid");
        setLoading(true);
    }

    @Override
    public void onDestroy() {
        // A newer page may already own the static handler, so only the owning page detaches it,
        // stops its connector requests and drops queued messages.
        if (instance == this) {
            instance = null;

            HttpConnector.stopRequests(handler);
            cancelPendingMessages();
        }

        FileLogger.debug("RecordingSettingPageActivity", "destroying now...");
        super.onDestroy();
        FileLogger.debug("RecordingSettingPageActivity", "destroying done.");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting paused stops the fetch retries that check it, and removing queued 102 messages
        // cancels a retry already scheduled.
        paused = true;
        handler.removeMessages(102); // stop requesting info
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // Fetches again only if nothing has loaded yet, which also resumes retries stopped by
        // onPause.
        if (recordingInfo == null) requestRecordingSettings();
    }
}
