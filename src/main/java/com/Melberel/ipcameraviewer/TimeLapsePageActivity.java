/*
 * Lets the user configure and start a time-lapse recording on one camera, chosen by the DeviceGuid
 * intent extra. onCreate builds four spinners and two buttons, then asks that device's
 * HttpConnector for the current time-lapse status. Replies come back as message 103 (status) or
 * 104 (set result) on a static Handler, which forwards them to the live page held in a static
 * field. The returned status string sets both the status text and, through setLoading, the done
 * button and the ready flag that is later passed to setTimeLapse. Pressing done first compares an
 * estimated storage cost with the last reported free space before any settings are sent.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.connector.HttpConnectorBase.Pair;
import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;

/**
 * Runs inside a Group4 parent activity: back navigation, the spinner adapters and dialogs all go
 * through getParent().
 */
public class TimeLapsePageActivity extends BaseActivity {

    /**
     * The only page the static handler delivers to. onCreate sets it, and onDestroy clears it only
     * while it still points at the page being destroyed, so an older page's teardown cannot detach
     * a newer one.
     */
    private static TimeLapsePageActivity instance = null;
    /**
     * Being static, the handler holds no activity reference and reaches the page only through
     * instance.
     */
    private static Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Replies that arrive after the page is gone are dropped here.
            if (instance == null) {
                return;
            }

            switch (msg.what) {
                case 103: {
                    Object sn = null;
                    HttpConnector.TimeLapseStatus status = null;
                    Object obj = msg.obj;
                    // Any msg.obj that is not a Pair carrying a TimeLapseStatus gives a null
                    // serial and status, which showStatus treats as a failed fetch.
                    if (obj instanceof Pair) {
                        Pair pair = (Pair) obj;
                        sn = pair.first;
                        obj = pair.second;
                        if (obj instanceof HttpConnector.TimeLapseStatus) {
                            status = (HttpConnector.TimeLapseStatus) obj;
                        }
                    }
                    // A freespace of -1 tells showStatusText to keep the free space it already
                    // stored.
                    instance.showStatus(sn, (status != null) ? status.status : null, (status != null) ? status.freespace : -1);
                    break;
                }
                case 104: {
                    Object sn = null;
                    HttpConnector.TimeLapseStatus status = null;
                    Object obj = msg.obj;
                    if (obj instanceof Pair) {
                        Pair pair = (Pair) obj;
                        sn = pair.first;
                        obj = pair.second;
                        if (obj instanceof HttpConnector.TimeLapseStatus) {
                            status = (HttpConnector.TimeLapseStatus) obj;
                        }
                    }
                    // A missing status becomes a null result, which onSetResult handles as a
                    // failed set.
                    instance.onSetResult(sn, (status != null) ? status.status : null);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    private TextView statusText;
    private Button doneButton;
    private Button backButton;
    private Spinner resolutionSpinner;
    private Spinner frameRateSpinner;
    private Spinner intervalSpinner;
    private Spinner durationSpinner;
    private String deviceGuid = "";
    private ArrayAdapter<String> resolutionAdapter;
    private ArrayAdapter<String> frameRateAdapter;
    private ArrayAdapter<String> intervalAdapter;
    private ArrayAdapter<String> durationAdapter;
    private ProgressBar progressBar = null;
    private boolean pending = false;

    /**
     * Parallel to resolutionItem: the value at index i is sent for the label at index i. Index 0
     * also picks the larger per-frame cost in the done handler.
     */
    private int[] resolutionVals = {1, 2};
    private String[] resolutionItem = {
            "1280X720",
            "640X360"
    };

    /**
     * Frame rates sent to the device, parallel to frameRateItem.
     */
    private int[] frameRateVals = {5, 10, 15, 20, 25, 30};
    private String[] frameRateItem = {
            "5 FPS",
            "10 FPS",
            "15 FPS",
            "20 FPS",
            "25 FPS",
            "30 FPS"
    };

    /**
     * Seconds between captures. initViews fills the matching labels through formatSeconds.
     */
    private int[] intervalVals = {1, 3, 5, 10, 20, 30, 60, 300, 600, 1800, 3600};
    private String[] intervalItem = new String[intervalVals.length];

    /**
     * Recording length in minutes. initViews fills the matching labels through formatMinutes.
     */
    private int[] durationVals = {5, 10, 20, 30, 60, 180, 360, 720, 1440};
    private String[] durationItem = new String[durationVals.length];

    /**
     * Spinner positions in the order resolution, frame rate, interval, duration. The listeners
     * update them, and they index the value arrays above.
     */
    private int[] selectedIndex = {1, 1, 1, 1};

    /**
     * Last free space the device reported, compared against the done handler's cost. Only a
     * non-negative value from a status reply replaces it.
     */
    private int freeSpace = 45000;
    private HttpConnector connector = null;
    /**
     * Last status string received. It is passed back to setLoading after a done press so the
     * button returns to the state that status implies.
     */
    private String status = "";
    /**
     * Becomes true only when setLoading sees status OK, and is forwarded to setTimeLapse
     * unchanged.
     */
    private Boolean ready = false;
    /**
     * Kept so that showDialog does not stack a second dialog while this one is still visible.
     */
    private AlertDialog dialog = null;

    /**
     * Removes queued replies of both codes so none reach the page after teardown.
     */
    private void clearMessages() {
        messageHandler.removeMessages(103);
        messageHandler.removeMessages(104);
    }


    /**
     * A null result means the status fetch failed: the failure text is shown, ready is cleared and the
     * done button is hidden.
     */
    private void showStatus(Object serial, String result, int freeSpace) {
        // Stored before the text is shown, so a later done press restores the same button state.
        this.status = result;
        if (result == null) {
            FileLogger.warn("TimeLapsePageActivity", "get time lapse status gets failed result.");
            showStatusText(null, freeSpace);
        } else {
            showStatusText(result, freeSpace);
        }
    }

    /**
     * Must run after setContentView and after instance is assigned, because every adapter uses
     * instance.getParent() as its context.
     */
    private void initViews() {
        statusText = (TextView) findViewById(R.id.TextViewSettingStatusResult);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);

        resolutionSpinner = (Spinner) findViewById(R.id.Spinner_resolution);
        frameRateSpinner = (Spinner) findViewById(R.id.Spinner_framerate);
        intervalSpinner = (Spinner) findViewById(R.id.Spinner_interval);
        durationSpinner = (Spinner) findViewById(R.id.Spinner_duration);

        // Labels are converted only above 60, so 60 shows as "60 Sec" and 300 as "5 Min".
        for (int i = 0; i < intervalItem.length; i++) {
            intervalItem[i] = formatSeconds(intervalVals[i]);
        }
        for (int i = 0; i < durationItem.length; i++) {
            durationItem[i] = formatMinutes(durationVals[i]);
        }

        resolutionAdapter = new ArrayAdapter<String>(TimeLapsePageActivity.instance.getParent(),
                android.R.layout.simple_spinner_item, resolutionItem);

        frameRateAdapter = new ArrayAdapter<String>(TimeLapsePageActivity.instance.getParent(),
                android.R.layout.simple_spinner_item, frameRateItem);

        intervalAdapter = new ArrayAdapter<String>(TimeLapsePageActivity.instance.getParent(),
                android.R.layout.simple_spinner_item, intervalItem);

        durationAdapter = new ArrayAdapter<String>(TimeLapsePageActivity.instance.getParent(),
                android.R.layout.simple_spinner_item, durationItem);

        resolutionAdapter.setDropDownViewResource(R.layout.items_spinner);
        frameRateAdapter.setDropDownViewResource(R.layout.items_spinner);
        intervalAdapter.setDropDownViewResource(R.layout.items_spinner);
        durationAdapter.setDropDownViewResource(R.layout.items_spinner);

        resolutionSpinner.setAdapter(resolutionAdapter);
        frameRateSpinner.setAdapter(frameRateAdapter);
        intervalSpinner.setAdapter(intervalAdapter);
        // Preselects 5 seconds for the interval and 30 minutes for the duration.
        intervalSpinner.setSelection(2);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setSelection(3);

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                selectedIndex[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        frameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                selectedIndex[1] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                selectedIndex[2] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                selectedIndex[3] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        backButton = (Button) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back goes through the hosting group rather than finishing this activity.
                Group4 group4 = (Group4) getParent();
                group4.goBack();
            }
        });

        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the progress bar at once. Passing the current status lets an early stop
                // below restore the button the last status implies.
                setLoading(true, TimeLapsePageActivity.this.status);

                // estimated storage the recording needs, compared against the reported free space
                int cost = (durationVals[selectedIndex[3]] * 60) / intervalVals[selectedIndex[2]] *
                        (selectedIndex[0] == 0 ? 70 : 30) * 2;

                String error = getResources().getString(R.string.setting_Time_Lapse_SDCard_no_space);

                // Integer arithmetic, for example: 30 min at a 5 s interval gives 1800/5 = 360
                // frames, times 70 for 1280X720 times 2, which is 50400. That exceeds the initial
                // 45000, so the dialog shows. With 5 min at 3600 s, 300/3600 truncates to 0, so
                // any free space passes.
                if (cost > freeSpace) {
                    showDialog("Result", error);
                    setLoading(false, TimeLapsePageActivity.this.status);
                } else {
                    // The device's answer arrives as message 104 and is handled in onSetResult.
                    startTimeLapse(ready, resolutionVals[selectedIndex[0]], frameRateVals[selectedIndex[1]],
                            intervalVals[selectedIndex[2]], durationVals[selectedIndex[3]]);
                }

            }
        });

        // Keeps the progress bar visible and the done button hidden until the first status reply
        // arrives.
        setLoading(true, null);
    }

    private void loadSettings() {
        FileLogger.debug("TimeLapsePageActivity", "load setting now...");
        // The reply is delivered to messageHandler as message 103. On a false return only an error
        // is logged, and the page stays in its loading state.
        if (!connector.getTimeLapseStatus(this, messageHandler, 103)) {
            FileLogger.error("TimeLapsePageActivity", "get time lapse status failed!");
        }
    }

    private void startTimeLapse(boolean ready, int resolution, int framerate,
                                int interval, int duration) {

        // On false, loading ends at once with the last status. Otherwise the reply arrives as
        // message 104.
        if (!connector.setTimeLapse(this, ready, resolution, framerate, interval, duration,
                messageHandler, 104)) {
            FileLogger.error("TimeLapsePageActivity", "set time lapse failed!");
            setLoading(false, this.status);
        }
    }

    /**
     * "OK" leaves the page through the back button's handler. Any other text is shown as is, and
     * null is only logged; both end the loading state with the status they leave.
     */
    private void onSetResult(Object serial, String result) {
        if (result == null) {
            FileLogger.warn("TimeLapsePageActivity", "set time lapse gets failed result.");
            setLoading(false, this.status);
        } else {
            if (result.equals("OK")) {
                backButton.performClick();
            } else {
                statusText.setText(result);
                setLoading(false, result);
            }
        }
    }

    /**
     * Uses the parent activity as its context, like the adapters. It is skipped while an earlier
     * dialog is still showing, so repeated errors produce a single dialog.
     */
    private void showDialog(String title, String msg) {
        String ok = getResources().getString(R.string.Ok);
        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(getParent())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).show();
        }
    }


    /**
     * Posts to the UI thread, so message and click handlers can call it. When loading is true it
     * shows the bar and hides the done button, leaving ready unchanged. When loading is false it
     * hides the bar and maps the status: OK sets ready and shows Start, ERROR_IN_PROCESSING clears
     * ready and shows Stop.
     */
    private void setLoading(final boolean loading, final String s) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loading == true) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (s != null) {
                        if (s.equals("OK")) {
                            ready = true;
                            doneButton.setVisibility(View.VISIBLE);
                            doneButton.setText(getResources().getString(R.string.setting_Time_Lapse_Start));
                            return;
                        } else if (s.equals("ERROR_IN_PROCESSING")) {
                            ready = false;
                            doneButton.setVisibility(View.VISIBLE);
                            doneButton.setText(getResources().getString(R.string.setting_Time_Lapse_Stop));
                            return;
                        } else if (s.equals("ERROR_ENCODING")) {

                        }
                    }
                    // Reached for null, ERROR_ENCODING and any other status: ready is cleared and
                    // the done button is hidden below.
                    ready = false;
                }
                doneButton.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Ends loading first, so the button follows setLoading's mapping of the same status. The text
     * then maps null to failure, the three known codes to their own strings, and anything else to
     * the no-SD-card text.
     */
    private void showStatusText(String status, int freeSpace) {
        setLoading(false, status);
        FileLogger.warn("TimeLapsePageActivity get response", status + " " + freeSpace);
        // The handler passes -1 when no status was parsed, so a failed fetch keeps the previous
        // free space.
        if (freeSpace >= 0) {
            this.freeSpace = freeSpace;
        }
        TextView textView = statusText;

        if (status == null) {
            textView.setText(getResources().getString(R.string.setting_Time_Lapse_Fail));
        } else if (status.equals("OK")) {
            textView.setText(getResources().getString(R.string.setting_Time_Lapse_Ready));
        } else if (status.equals("ERROR_IN_PROCESSING")) {
            textView.setText(getResources().getString(R.string.setting_Time_Lapse_Processing));
        } else if (status.equals("ERROR_ENCODING")) {
            textView.setText(getResources().getString(R.string.setting_Time_Lapse_Encoding));
        } else {
            textView.setText(getResources().getString(R.string.setting_Time_Lapse_NoSDCard));
        }
    }

    /**
     * Converts to whole hours only above 60, using integer division: 60 stays "60 Min", 180
     * becomes "3 Hr" and 1440 becomes "24 Hr".
     */
    private String formatMinutes(int val) {
        String ret = val + " Min";
        if (val > 60) {
            ret = val / 60 + " Hr";
        }
        return ret;
    }

    /**
     * Same rule in seconds: 60 stays "60 Sec", 1800 becomes "30 Min" and 3600 becomes "60 Min".
     */
    private String formatSeconds(int val) {
        String ret = val + " Sec";
        if (val > 60) {
            ret = val / 60 + " Min";
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        Group4 group4 = (Group4) getParent();
        group4.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater mInflater = LayoutInflater.from(getParent());
        View mainView = null;

        mainView = mInflater.inflate(R.layout.activity_setting_timelapse, null);
        setContentView(mainView);
        // Must be assigned before initViews, which reads instance.getParent() for its adapters.
        instance = TimeLapsePageActivity.this;

        initViews();

        deviceGuid = getIntent().getStringExtra("DeviceGuid");

        DeviceDataHelper deviceDataHelper = DeviceDataHelper.getInstance(this);

        deviceDataHelper.getDevice(deviceGuid);
        // With no connector for this GUID no status is requested, so the page keeps its progress
        // bar and hidden done button.
        connector = HttpConnector.getInstance(deviceGuid);
        if (connector == null) {
            FileLogger.error("TimeLapsePageActivity", "set mConnector failed!");
        } else {
            loadSettings();
        }
    }

    @Override
    public void onDestroy() {
        // Only the page that is still registered stops its pending requests and clears queued
        // replies.
        if (instance == this) {
            instance = null;
            HttpConnector.stopRequests(messageHandler);
            clearMessages();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // The back key is consumed here and routed to the group. Every other key falls through
            // to the default handling.
            case KeyEvent.KEYCODE_BACK:
                Group4 group4 = (Group4) getParent();
                group4.goBack();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

}
