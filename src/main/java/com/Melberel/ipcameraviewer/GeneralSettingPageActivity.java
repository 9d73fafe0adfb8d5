/*
 * Loads the camera's audio settings and image-orientation settings, shows them as four toggle
 * switches (mic, speaker, mirror, flip) and saves any changes back to the camera. Loads start in
 * onResume through scheduleSettingsLoad and are retried every second until they succeed or the
 * page pauses. Replies arrive on the static handler and onUpdateMessage dispatches them by message
 * code. Done calls saveSettings, which sends only the groups whose switches differ from the loaded
 * values and keeps each outgoing copy in a pending field until its reply arrives. The page returns
 * to its Group4 parent once no save remains pending.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import app.logging.FileLogger;
import app.connector.Endpoint;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpConnector.AudioStreamInfo;
import com.Melberel.ipcameraviewer.connect.HttpConnector.CameraSettings;
import com.Melberel.ipcameraviewer.controller.ViewerController;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

/**
 * Activity that displays the general settings page.
 */
public class GeneralSettingPageActivity extends BaseActivity {
   /**
    * Current page for the static handler; messages that arrive after onDestroy clears it are
    * dropped.
    */
   private static GeneralSettingPageActivity instance = null;
   /**
    * Message codes used with this handler: 101 and 104 carry loaded audio and camera settings, 102
    * and 105 carry save results, and 103 and 106 are the delayed audio and camera reload retries.
    */
   private static Handler handler = new Handler() {
       public void handleMessage(Message msg) {
           if (instance == null) {
               return;
           }
           instance.onUpdateMessage(msg.what, msg.obj);
           super.handleMessage(msg);
       }
   };

   private LinearLayout micLayout;
   private LinearLayout speakerLayout;
   private LinearLayout mirrorLayout;
   private LinearLayout flipLayout;

   private HttpConnector connector;

   private Button doneButton;
   private String deviceGuid = "";
   private ToggleButton micSwitch = null;
   private ToggleButton speakerSwitch = null;
   private ToggleButton mirrorSwitch = null;
   private ToggleButton flipSwitch = null;
   private ProgressBar loadingBar = null;
   /**
    * Raised while a setter changes a switch from code, so switchListener ignores that change.
    */
   private boolean ignoreChanges = false;
   /**
    * hasMic and hasSpeaker come from the connector in onCreate and are both cleared when the
    * loaded audio info reports no audio support; mirrorSupported and flipSupported start false and
    * become true together only when the camera settings report support.
    */
   Boolean hasMic = false;
   Boolean hasSpeaker = false;
   Boolean mirrorSupported = false;
   Boolean flipSupported = false;
   /**
    * While true, failed loads schedule no further retry; onResume clears it and restarts any load
    * that is still missing.
    */
   private boolean paused = false;

   private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
       @Override
       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           if (ignoreChanges) {
               return;
           }
       }
   };

   /**
    * audioInfo and cameraInfo hold the values last read from or saved to the camera, and null
    * means not yet loaded. Each pending copy holds a save in flight. It is cleared when that save
    * succeeds, fails or fails to start.
    */
   private AudioStreamInfo audioInfo = null;
   private AudioStreamInfo pendingAudioInfo = null;
   private CameraSettings cameraInfo = null;
   private CameraSettings pendingCameraInfo = null;
   private AlertDialog dialog = null;

   private void saveSettings() {
       // Both groups must be loaded, since the comparisons below read them.
       if (audioInfo == null || cameraInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "loading settings in progress, change aborted.");
           return;
       }

       boolean inputEnabled = micSwitch.isChecked();
       boolean outputEnabled = speakerSwitch.isChecked();
       boolean mirror = mirrorSwitch.isChecked();
       boolean flip = flipSwitch.isChecked();
       // The endpoint's label is the key the send methods below use to look up a connector.
       Endpoint endpoint = ViewerController.getInstance(this).getDevice(deviceGuid);

       // The progress bar replaces Done while sends are in flight; onAudioSaved or onCameraSaved
       // hides it again.
       setLoading(true);

       // update audio settings if changed
       if ((hasMic && audioInfo.inputEnabled != inputEnabled) ||
               (hasSpeaker && audioInfo.outputEnabled != outputEnabled)) {
           // Sent only when a switch the device actually has differs from the loaded value, e.g.
           // hasMic true, loaded inputEnabled false and the mic switch on; a switch the device
           // lacks is ignored even if its state differs.
           sendAudioSettings(endpoint.label, inputEnabled, outputEnabled);
       }

       // update camera settings if changed
       if ((mirrorSupported && ((cameraInfo.mirror == 1 || cameraInfo.mirror == 3) != mirror)) ||
               (flipSupported && ((cameraInfo.mirror == 2 || cameraInfo.mirror == 3) != flip))) {
           // cameraInfo.mirror holds both switches in one code: 1 mirror, 2 flip, 3 both, 0
           // neither, so a stored 3 reads as mirror and flip on. A change in either supported
           // switch sends both.
           sendCameraSettings(endpoint.label, mirror, flip);
       }

       // Both pending copies are null when nothing needed sending or when every send that was
       // tried failed to start, so the page leaves at once; otherwise the save callbacks decide
       // when to leave.
       if (pendingCameraInfo == null && pendingAudioInfo == null) {
           ((Group4)getParent()).goBack();
       }
   }

   /**
    * isCamera picks which group to load. If the request cannot even start, the matching retry code
    * is posted for one second later, and onUpdateMessage turns it into another call here as long
    * as that group is still missing.
    */
   private void scheduleSettingsLoad(boolean isCamera) {
       setLoading(true);

       if (isCamera) {
           // retry to load camera settings
           if (!requestCameraSettings(deviceGuid) && !paused) {
               handler.sendEmptyMessageDelayed(106, 1000);
           }
       }
       else {
           // retry to load audio settings
           if (!requestAudioSettings(deviceGuid) && !paused) {
               handler.sendEmptyMessageDelayed(103, 1000);
           }
       }
   }

   private void setFlipChecked(boolean checked) {
       // Each of these setters enables its switch, restores full opacity and sets the checked
       // state with ignoreChanges raised, so the update is not taken as a user edit.
       ignoreChanges = true;
       flipLayout.setAlpha(1.0f);
       flipSwitch.setEnabled(true);
       flipSwitch.setChecked(checked);
       ignoreChanges = false;
   }

   private void setMicChecked(boolean checked) {
       ignoreChanges = true;
       micLayout.setAlpha(1.0f);
       micSwitch.setEnabled(true);
       micSwitch.setChecked(checked);
       ignoreChanges = false;
   }

   private void setMirrorChecked(boolean checked) {
       ignoreChanges = true;
       mirrorLayout.setAlpha(1.0f);
       mirrorSwitch.setEnabled(true);
       mirrorSwitch.setChecked(checked);
       ignoreChanges = false;
   }

   private void setSpeakerChecked(boolean checked) {
       ignoreChanges = true;
       speakerLayout.setAlpha(1.0f);
       speakerSwitch.setEnabled(true);
       speakerSwitch.setChecked(checked);
       ignoreChanges = false;
   }

   /**
    * The deviceGuid parameter shadows the field; saveSettings passes the endpoint label here.
    * Returns true only when the request started, and the result arrives as message 102.
    */
   private boolean sendAudioSettings(String deviceGuid, boolean inputEnabled, boolean outputEnabled) {
       if (audioInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change audio settings without data!");
           return false;
       } else if (pendingAudioInfo != null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change audio settings while in progress!");
           return false;
       }

       HttpConnector connector = HttpConnector.getInstance(deviceGuid);
       if (connector == null) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR get http connector failed!");
           return false;
       }
       // The combined enable flag is on when either direction is on, e.g. mic off and speaker on
       // gives true.
       boolean enableAudio = (inputEnabled || outputEnabled);

       // Only the three enable flags change; gain, volume, codec, alarm level, bit rate and sample
       // rate are copied from the loaded audioInfo.
       pendingAudioInfo = new AudioStreamInfo(
               Boolean.valueOf(enableAudio),
               Boolean.valueOf(outputEnabled),
               Boolean.valueOf(inputEnabled),
               audioInfo.inputGain,
               audioInfo.outputVolume,
               audioInfo.codec,
               audioInfo.alarmLevel,
               audioInfo.bitRate,
               audioInfo.sampleRate);
       // If the request cannot start, the pending copy is dropped and the switches go back to the
       // loaded values so the screen matches the camera.
       if (!connector.setAudioStreamSettings(null, handler, 102, pendingAudioInfo)) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR set audio settings failed!");
           pendingAudioInfo = null;
           setMicChecked(audioInfo.inputEnabled);
           setSpeakerChecked(audioInfo.outputEnabled);
           refreshDoneButton(hasMic, hasSpeaker);
           return false;
       }

       return true;
   }

   /**
    * Handles message 102; a reply that finds no pending save is logged and ignored.
    */
   private void onAudioSaved(boolean changed) {
       if (pendingAudioInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change audio settings without data!");
           return;
       }
       // The progress bar stays up while the camera save is still in flight, so whichever save
       // ends last hides it.
       if (pendingCameraInfo == null) {
           setLoading(false);
       }

       if (changed) {
           // The sent copy becomes the new known state, so a later Done compares against what the
           // camera now holds.
           audioInfo = pendingAudioInfo;
           pendingAudioInfo = null;
           setMicChecked(audioInfo.inputEnabled);
           setSpeakerChecked(audioInfo.outputEnabled);
           refreshDoneButton(hasMic, hasSpeaker);

           // Leaves only when no camera save is still pending; otherwise onCameraSaved leaves when
           // it succeeds.
           if (pendingCameraInfo == null) {
               ((Group4)getParent()).goBack();
           }
       }
       else {
           // On failure the pending copy is dropped but the switches keep the user's choice, so
           // pressing Done again retries the same change.
           pendingAudioInfo = null;
           showAlert(getString(R.string.save_failed), getString(R.string.setting_failed));
       }
   }

   private boolean sendCameraSettings(String deviceGuid, boolean mirrorEnabled, boolean flipEnabled) {
       if (cameraInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change camera settings without data!");
           return false;
       } else if (pendingCameraInfo != null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change camera settings while in progress!");
           return false;
       }

       HttpConnector connector = HttpConnector.getInstance(deviceGuid);
       if (connector == null) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR get http connector failed!");
           return false;
       }

       // Folds the two switches into one code, e.g. mirror on and flip off gives 1 and both on
       // gives 3; every other field is copied from cameraInfo.
       int newMirror = 0;
       if (mirrorEnabled && flipEnabled) {
           newMirror = 3;
       }
       else if (mirrorEnabled) {
           newMirror = 1;
       }
       else if (flipEnabled) {
           newMirror = 2;
       }
       // cameraInfo cannot be null here
       pendingCameraInfo = new CameraSettings(
               cameraInfo.brightness,
               cameraInfo.contrast,
               cameraInfo.saturation,
               cameraInfo.sharpness,
               cameraInfo.flicker,
               newMirror,
               cameraInfo.daynight);
       // Same rollback as for audio: if the request cannot start, the switches return to the
       // loaded mirror code.
       if (!connector.setCameraSettings(null, pendingCameraInfo, handler, 105)) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR set camera settings failed!");
           pendingCameraInfo = null;
           setMirrorChecked(cameraInfo.mirror == 1 || cameraInfo.mirror == 3);
           setFlipChecked(cameraInfo.mirror == 2 || cameraInfo.mirror == 3);
           refreshDoneButtonState(mirrorSupported, flipSupported);
           return false;
       }
       return true;
   }

   /**
    * Handles message 105 and mirrors onAudioSaved, with the roles of the two pending copies
    * swapped.
    */
   private void onCameraSaved(boolean changed) {
       if (pendingCameraInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "cannot change camera settings without data!");
           return;
       }
       if (pendingAudioInfo == null) {
           setLoading(false);
       }
       if (changed) {
           cameraInfo = pendingCameraInfo;
           pendingCameraInfo = null;
           setMirrorChecked(cameraInfo.mirror == 1 || cameraInfo.mirror == 3);
           setFlipChecked(cameraInfo.mirror == 2 || cameraInfo.mirror == 3);
           refreshDoneButtonState(mirrorSupported, flipSupported);
           if (pendingAudioInfo == null) {
               ((Group4)getParent()).goBack();
           }
       }
       else {
           pendingCameraInfo = null;
           showAlert(getString(R.string.save_failed), getString(R.string.setting_failed));
       }
   }

   private void showAlert(String title, String message) {
       // At most one alert is shown at a time, so failures of both saves produce a single dialog.
       if (dialog != null && dialog.isShowing()) {
           return;
       }

       AlertDialog.Builder alert = new AlertDialog.Builder(instance.getParent());
       alert.setTitle(title);
       alert.setMessage(message);
       alert.setPositiveButton(R.string.Ok, null);
       dialog = alert.show();
   }

   /**
    * Done reappears only once audio settings are loaded, so it stays hidden while the audio group
    * is unknown, even after other work ends.
    */
   private void setLoading(boolean loading) {
       if (loading) {
           // show progress, hide done button
           loadingBar.setVisibility(View.VISIBLE);
           doneButton.setVisibility(View.GONE);
       }
       else {
           // hide progress, show done button once audio settings are known
           loadingBar.setVisibility(View.GONE);
           if (audioInfo != null) {
               doneButton.setVisibility(View.VISIBLE);
           }
       }
   }

   /**
    * Removes queued messages for all six codes this page uses.
    */
   private void cancelPendingMessages() {
       handler.removeMessages(106);
       handler.removeMessages(104);
       handler.removeMessages(105);

       handler.removeMessages(103);
       handler.removeMessages(101);
       handler.removeMessages(102);
   }

   /**
    * Only ever enables Done, never disables it, and does so when at least one of mic or speaker
    * exists; runOnUiThread keeps the view change on the UI thread.
    */
   private void refreshDoneButton(final boolean preMic, final boolean preSpkr) {

       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // refresh done button state
               if (preMic || preSpkr) {
                   doneButton.setEnabled(true);
                   doneButton.setAlpha(1f);
               }
           }
       });
   }

   /**
    * Same rule as refreshDoneButton, applied to mirror and flip support.
    */
   private void refreshDoneButtonState(final boolean mirror, final boolean flip) {

       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // refresh done button state
               if (mirror || flip) {
                   doneButton.setEnabled(true);
                   doneButton.setAlpha(1f);
               }
           }
       });
   }

   private boolean requestAudioSettings(String deviceGuid) {
       // Cleared first so the reply, delivered as message 101, passes the duplicate check in
       // onAudioSettingsLoaded; returns true only when the request started.
       audioInfo = null;
       HttpConnector connector = HttpConnector.getInstance(deviceGuid);
       if (connector == null) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR get http connector failed!");
       } else {
           if (connector.getAudioStreamSettings(null, handler, 101)) {
               return true;
           } else {
               FileLogger.error("GeneralSettingPageActivity", "ERROR get audio settings failed!");
           }
       }
       return false;
   }

   private void onAudioSettingsLoaded(AudioStreamInfo audioInfo) {
       // A second reply that arrives while the settings are already known is ignored.
       if (this.audioInfo != null) {
           FileLogger.error("GeneralSettingPageActivity", "get duplicated audio setting, why?");
           return;
       }

       this.audioInfo = audioInfo;
       // A failed load is retried one second later through message 103 unless the page is paused.
       if (this.audioInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "get audio setting failed.");
           if (!paused) {
               handler.sendEmptyMessageDelayed(103, 1000);
           }
           return;
       }

       // Without audio support both switches are greyed out and unchecked, and both flags are
       // cleared so saveSettings never sends audio.
       if (!audioInfo.support) {
           hasSpeaker = hasMic = false;
           // audio not supported, disable mic/speaker
           micLayout.setAlpha(0.4f);
           micSwitch.setChecked(false);
           micSwitch.setEnabled(false);
           speakerLayout.setAlpha(0.4f);
           speakerSwitch.setChecked(false);
           speakerSwitch.setEnabled(false);

           if (cameraInfo != null) {
               setLoading(false);
           }
           return;
       }

       // When audio is supported but the device has no mic, the switch shows the camera's value
       // yet stays disabled at 0.4 alpha.
       if (!hasMic) {
           micLayout.setAlpha(0.4f);
           micSwitch.setChecked(audioInfo.inputEnabled);
           micSwitch.setEnabled(false);
       }
       else {
           setMicChecked(audioInfo.inputEnabled);
       }
       if (!hasSpeaker) {
           speakerLayout.setAlpha(0.4f);
           speakerSwitch.setChecked(audioInfo.outputEnabled);
           speakerSwitch.setEnabled(false);
       }
       else {
           setSpeakerChecked(audioInfo.outputEnabled);
       }

       refreshDoneButton(hasMic, hasSpeaker);

       // The progress bar hides only after both groups have loaded, so whichever group arrives
       // second hides it.
       if (cameraInfo != null) {
           setLoading(false);
       }
   }

   private boolean requestCameraSettings(String deviceGuid) {
       // Same pattern as requestAudioSettings, with the reply delivered as message 104.
       cameraInfo = null;
       HttpConnector connector = HttpConnector.getInstance(deviceGuid);
       if (connector == null) {
           FileLogger.error("GeneralSettingPageActivity", "ERROR get http connector failed!");
       } else {
           if (connector.getCameraSettings(null, handler, 104)) {
               return true;
           } else {
               FileLogger.error("GeneralSettingPageActivity", "ERROR get camera settings failed!");
           }
       }
       return false;
   }

   private void onCameraSettingsLoaded(CameraSettings cameraInfo) {
       if (this.cameraInfo != null) {
           FileLogger.error("GeneralSettingPageActivity", "get duplicated camera setting, why?");
           return;
       }

       this.cameraInfo = cameraInfo;
       if (this.cameraInfo == null) {
           FileLogger.error("GeneralSettingPageActivity", "get camera setting failed.");
           if (!paused) {
               handler.sendEmptyMessageDelayed(106, 1000);
           }
           return;
       }

       // Without support the switches are greyed out and unchecked, and mirrorSupported and
       // flipSupported keep their false value, so no camera settings are sent.
       if (!cameraInfo.supported) {
           // mirror is not supported, disable
           mirrorLayout.setAlpha(0.4f);
           mirrorSwitch.setChecked(false);
           mirrorSwitch.setEnabled(false);
           flipLayout.setAlpha(0.4f);
           flipSwitch.setChecked(false);
           flipSwitch.setEnabled(false);
       }
       else {
           // Mirror and flip are treated as supported together.
           mirrorSupported = flipSupported = true;
           setMirrorChecked(cameraInfo.mirror == 1 || cameraInfo.mirror == 3);
           setFlipChecked(cameraInfo.mirror == 2 || cameraInfo.mirror == 3);
           refreshDoneButtonState(mirrorSupported, flipSupported);
       }

       if (audioInfo != null) {
           setLoading(false);
       }
   }

   private void onUpdateMessage(int what, Object data) {
       switch (what) {
           // Retry codes reload only if the group is still missing, so a retry that arrives after
           // a successful load does nothing.
           case 103:
               if (audioInfo == null) {
                   scheduleSettingsLoad(false);
               }
               break;
           case 101:
               // Any payload that is not the expected type is treated as a failed load or save.
               if (data != null && data instanceof AudioStreamInfo) {
                   onAudioSettingsLoaded((AudioStreamInfo)data);
               }
               else {
                   onAudioSettingsLoaded(null);
               }
               break;
           case 102:
               if (data != null && data instanceof Boolean) {
                   onAudioSaved((Boolean) data);
               }
               else {
                   onAudioSaved(false);
               }
               break;
           case 106:
               if (cameraInfo == null) {
                   scheduleSettingsLoad(true);
               }
               break;
           case 104:
               if (data != null && data instanceof CameraSettings) {
                   onCameraSettingsLoaded((CameraSettings)data);
               }
               else {
                   onCameraSettingsLoaded(null);
               }
               break;
           case 105:
               if (data != null && data instanceof Boolean) {
                   onCameraSaved((Boolean) data);
               }
               else {
                   onCameraSaved(false);
               }
               break;
           default:
               FileLogger.error("GeneralSettingPageActivity", "unknown update message: " + what + "!");
               break;
       }
   }

   @Override
   public void onBackPressed() {
       Group4 context = (Group4)this.getParent();
       context.goBack();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Called before setContentView, as Android requires for window features.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.activity_setting_general_4);
       // Loads start only in onResume, which runs after this, so every reply finds this page.
       instance = this;
       ViewerConfig.trackPage(this, "Camera settings page");

       loadingBar = (ProgressBar) findViewById(R.id.progressBarLoading);

       // Mirror
       mirrorLayout = (LinearLayout) findViewById(R.id.Mirror_Layout);
       flipLayout = (LinearLayout) findViewById(R.id.Flip_Layout);

       mirrorSwitch = (ToggleButton) findViewById(R.id.switchMirror);
       flipSwitch = (ToggleButton) findViewById(R.id.SwitchFlip);

       mirrorSwitch.setOnCheckedChangeListener(switchListener);
       flipSwitch.setOnCheckedChangeListener(switchListener);

       // Mic
       micLayout = (LinearLayout) findViewById(R.id.Mic_Layout);
       speakerLayout = (LinearLayout) findViewById(R.id.Speak_Layout);

       micSwitch = (ToggleButton) findViewById(R.id.switchMic);
       speakerSwitch = (ToggleButton) findViewById(R.id.SwitchSpeaker);

       micSwitch.setOnCheckedChangeListener(switchListener);
       speakerSwitch.setOnCheckedChangeListener(switchListener);

       final Button button = (Button) findViewById(R.id.buttonBack);
       button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Group4 context = (Group4)GeneralSettingPageActivity.this.getParent();
               context.goBack();
           }
       });

       // done button
       doneButton = (Button) findViewById(R.id.buttonDone);
       doneButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               saveSettings();
           }
       });
       // disabled until a supported option is available
       doneButton.setEnabled(false);
       // Done starts disabled and dimmed; the refresh calls below enable it once an option is
       // available.
       doneButton.setAlpha(0.4f);

       // initialize connector
       Intent intent = getIntent();
       deviceGuid = intent.getStringExtra("DeviceGuid");
       connector = HttpConnector.getInstance(deviceGuid);

       // Mic and speaker presence come from the connector, but the switches stay disabled until
       // the audio settings arrive.
       hasMic = connector.hasMic();
       hasSpeaker = connector.hasSpkr();

       micLayout.setAlpha(0.4f);
       micSwitch.setEnabled(false);
       speakerLayout.setAlpha(0.4f);
       speakerSwitch.setEnabled(false);

       refreshDoneButton(hasMic, hasSpeaker);

       // Mirror and flip are assumed unsupported until loaded camera settings say otherwise, so
       // the call below leaves Done untouched.
       mirrorSupported = flipSupported = false;
       mirrorLayout.setAlpha(0.4f);
       mirrorSwitch.setEnabled(false);
       flipLayout.setAlpha(0.4f);
       flipSwitch.setEnabled(false);

       refreshDoneButtonState(mirrorSupported, flipSupported);
   }

   @Override
   protected void onDestroy() {

       // Only the current page cleans up: it stops the connector's requests for the shared handler
       // and drops queued messages.
       if (instance == this) {
           instance = null;
           HttpConnector.stopRequests(handler);
           cancelPendingMessages();
       }
       super.onDestroy();

       FileLogger.debug("GeneralSettingPageActivity", "destroying done.");
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       if (keyCode == KeyEvent.KEYCODE_BACK) {
           Group4 context = (Group4)this.getParent();
           context.goBack();
           return true;
       }
       return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onPause() {
       super.onPause();

       // Stops retry scheduling and drops queued reload retries; replies to requests already sent
       // still arrive.
       paused = true;

       handler.removeMessages(106);
       handler.removeMessages(103);
   }

   @Override
   public void onResume() {
       super.onResume();
       paused = false;

       // reload settings
       if (cameraInfo == null) {
           scheduleSettingsLoad(true);
       }
       if (audioInfo == null) {
           scheduleSettingsLoad(false);
       }
   }

   @Override
   protected void onStart() {
       super.onStart();
   }

   @Override
   protected void onStop() {
       super.onStop();
   }
}
