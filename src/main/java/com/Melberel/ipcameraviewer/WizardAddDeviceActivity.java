/*
 * One step of an add-device wizard: it shows the discovered camera at position "Number" of the
 * "AddList" extras and collects a name, user name and password for it. Next validates those
 * fields, then addDevice takes one of two paths. It either stores the device and opens this same
 * screen for the entry at index - 1, or, for the "WiFi" type, sends a login request whose answer
 * comes back to the handler as message 100 and leads to saving and the side-survey screen. Result
 * code 2 ends the chain, since each step that receives it passes it back and finishes. A
 * background task loads a snapshot from the camera's host while the form is shown.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import app.connector.HttpConnectorBase;
import app.logging.FileLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class WizardAddDeviceActivity extends BaseActivity
{
    private EditText cameraNameField;
    private EditText userNameField;
    private EditText passwordField;
    private TextView modelNameView;
    private TextView uniqueIdView;
    private TextView ddnsView;
    private ProgressBar progressBar;
    private Button cancelButton = null;
    private Button nextButton = null;
    private String type = "";
    /**
     * Position of this step's camera in cameraList; steps count down, and index 0 is the last one.
     */
    private int index = 0;
    private ArrayList<CameraEntry> cameraList = new ArrayList<CameraEntry>();
    private DeviceDataHelper database = null;
    private WizardAddDeviceActivity activity;
    /**
     * Validation text from the latest Next click. Empty means the inputs passed, which decides
     * whether showResultDialog's OK closes the wizard.
     */
    private String errorMessage = "";
    private IpCamDevice deviceInfo = null;
    private ProgressDialog progressDialog = null;
    private HttpConnector connector = null;

    /**
     * Created with the activity, so messages are handled on the main thread. It does nothing until
     * onCreate has set activity.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if (activity == null)
                return;
            activity.handleUpdateMessage(message.what, message.obj);

            super.handleMessage(message);
        }
    };

    /**
     * Only code 100 carrying a Boolean is acted on: true saves and moves on, and false reports a
     * password mismatch. Code 100 with any other payload is ignored, and other codes are logged.
     */
    private void handleUpdateMessage(int msgType, Object obj)
    {
        switch (msgType)
        {
            case 100:
                if (obj != null && (obj instanceof Boolean))
                {
                    boolean isSuccess = (Boolean) obj;
                    showProgress(false);

                    if (isSuccess)
                    {
                        saveDeviceAndContinue();
                    }
                    else
                    {
                        showErrorDialog(getResources().getString(R.string.login_fail_password_not_match));
                    }
                }
                break;

            default:
                FileLogger.error("WizardAddDeviceActivity", "unknown update message: " + msgType + "!");
        }
    }

    /**
     * Passing false dismisses the dialog made by the last call with true, so it must follow one.
     * Cancelling by Back or by the button both go through cancelRequest.
     */
    private void showProgress(boolean show)
    {
        if(show) {
            String title = getResources().getString(R.string.app_name);
            String cancelText = getResources().getString(R.string.Cancel);
            String loadingText = getResources().getString(R.string.loading);
            progressDialog = new ProgressDialog(activity);

            progressDialog.setMessage(loadingText);
            progressDialog.setTitle(title);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelRequest();
                }
            });

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancelRequest();
                }
            });

            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Stops pending requests for this handler and code 100 and drops any queued reply, so a late
     * login answer cannot save the device after the user cancelled.
     */
    private void cancelRequest()
    {
        HttpConnector.stopRequests(handler, 100);
        handler.removeMessages(100);
        showProgress(false);
        connector = null;
    }

    /**
     * Returns one message per empty field, each ending in a newline. For example, an empty user
     * name and password give two lines, and filled fields give "".
     */
    private String validateInputs()
    {
        String strCameraName = cameraNameField.getText().toString();
        String strUserName = userNameField.getText().toString();
        String strPassWord = passwordField.getText().toString();
        String strResult = "";

        if (strCameraName.isEmpty())
            strResult += getResources().getString(R.string.wizard_udp_add_DeviceName_empty) + '\n';

        if (strUserName.isEmpty())
            strResult += getResources().getString(R.string.wizard_udp_add_UserName_empty) + '\n';

        if (strPassWord.isEmpty())
            strResult += getResources().getString(R.string.wizard_udp_add_PassWord_empty) + '\n';

        return strResult;
    }

    /**
     * Reached only after a successful WiFi login. An insert failure (-1) is only logged, and the
     * survey still starts. The name and credentials are copied into entry 0 before the whole list
     * is passed on.
     */
    private void saveDeviceAndContinue()
    {
        String strCameraName = cameraNameField.getText().toString();
        String strMacAddress = cameraList.get(index).host;
        String strPort = cameraList.get(index).port;
        String strUserName = userNameField.getText().toString();
        String strPassWord = passwordField.getText().toString();
        String strUniqueId = cameraList.get(index).uid;

        DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(activity);
        deviceInfo = new IpCamDevice();
        deviceInfo.name = strCameraName;
        deviceInfo.hostAddress = strMacAddress;
        deviceInfo.httpPort = strPort;
        deviceInfo.userName = strUserName;
        deviceInfo.password = strPassWord;
        deviceInfo.detail = strUniqueId;

        if (deviceManager.insertDevice(deviceInfo) == -1)
            FileLogger.error("WizardAddDeviceActivity", "sqlite: insert ipcam failed!");

        cameraList.get(0).name = strCameraName;
        cameraList.get(0).userName = strUserName;
        cameraList.get(0).password = strPassWord;
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("List", cameraList);
        intent.putExtras(extras);
        intent.setClass(activity, WizardSideSurveyActivity.class);
        // this step closes now, so the survey's result goes on to the screen below it
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * A uid that fails isValidUid or is already stored counts as existing, and then nothing is
     * saved. For example, a non-WiFi step at index 2 inserts the device and opens the step for
     * index 1, while at index 0 it shows the finish dialog instead.
     */
    private void addDevice()
    {
        String cameraName = cameraNameField.getText().toString();
        String macAddr = cameraList.get(index).host;
        String port = cameraList.get(index).port;
        String username = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        String uid = cameraList.get(index).uid;

        DeviceDataHelper deviceManager = DeviceDataHelper.getInstance(activity);
        deviceInfo = new IpCamDevice();
        deviceInfo.name = cameraName;
        deviceInfo.hostAddress = macAddr;
        deviceInfo.httpPort = port;
        deviceInfo.userName = username;
        deviceInfo.password = password;
        deviceInfo.detail = uid;

        boolean hasExisted = !HttpConnectorBase.isValidUid(uid) || deviceManager.hasUid(deviceInfo.detail);

        if (!hasExisted)
        {
            if( type.equals("WiFi")) {
                showProgress(true);
                // The port string of entry 0 is parsed as an int. A false return means the request
                // was not sent, so the progress dialog is closed here.
                if(!HttpConnector.WlanLogin(cameraList.get(0).host, Integer.parseInt(cameraList.get(0).port), username, password, handler, 100))
                {
                    FileLogger.error("WizardAddDeviceActivity", "ERROR login request failed!");
                    showProgress(false);
                    return;
                }
            } else {
                if (deviceManager.insertDevice(deviceInfo) == -1)
                {
                    FileLogger.error("WizardAddDeviceActivity", "sqlite: insert ipcam info failed!");
                }

                if(index != 0) {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putParcelableArrayList("AddList", cameraList);
                    extras.putInt("Number", index - 1);
                    intent.putExtras(extras);
                    intent.setClass(this, WizardAddDeviceActivity.class);
                    // A result code of 2 from the next step reaches onActivityResult below and
                    // closes this step as well.
                    startActivityForResult(intent, 0);
                } else {
                    showResultDialog(getResources().getString(R.string.wizard_udp_add_finish));
                }
            }
        }
        else
        {
            String errMsg = getResources().getString(R.string.ModifyDeviceError_DataExisted);
            showResultDialog(errMsg);
        }
        
        // Cleared on every path; the WiFi path builds a new one in saveDeviceAndContinue when the
        // login reply arrives.
        deviceInfo = null;
    }

    /**
     * OK closes the step with result 2 only when errorMessage is empty, which covers the finish
     * message and the already-existing message. After a validation error, OK just dismisses the
     * dialog.
     */
    private void showResultDialog(String strMsg)
    {
        String title = getResources().getString(R.string.app_name);
        String okLabel = getResources().getString(R.string.Ok);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(strMsg)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User clicked OK button.
                        if (errorMessage.equals(""))
                        {
                            Intent intent = new Intent();
                            setResult(2, intent);
                            finish();
                        }
                    }
                }).create();
        dialog.show();
    }

    /**
     * Unlike showResultDialog, OK here never closes the step, so the user can correct the
     * credentials and retry.
     */
    private void showErrorDialog(String strMsg)
    {
        String title = getResources().getString(R.string.app_name);
        String okLabel = getResources().getString(R.string.Ok);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(strMsg)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User clicked OK button.
                    }
                }).create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_udp_add);

        activity = this;
        MyApplication.skipNextBackgroundLaunch();

        // The extras must be present with "AddList" and "Number"; "Type" defaults to "" when
        // absent, which selects the non-WiFi path.
        Bundle extras = getIntent().getExtras();
        cameraList = extras.getParcelableArrayList("AddList");
        index = extras.getInt("Number");
        type = extras.getString("Type", "");

        cameraNameField = (EditText) findViewById(R.id.CameraName);
        userNameField = (EditText) findViewById(R.id.UserName);
        passwordField = (EditText) findViewById(R.id.PassWord);
        modelNameView = (TextView) findViewById(R.id.ModelName);
        uniqueIdView = (TextView) findViewById(R.id.UniqueID);
        ddnsView = (TextView) findViewById(R.id.DDNS);
        TextView titleView = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        modelNameView.setText(cameraList.get(index).model);
        uniqueIdView.setText(cameraList.get(index).uid);
        // The DDNS label is the uid with a fixed host suffix appended.
        ddnsView.setText(cameraList.get(index).uid + ".camhost.example");
        // Snapshot URL on the camera's host over plain HTTP, without credentials; the download
        // runs on a background thread.
        String url = "http://" + cameraList.get(index).host + "/snapshot.jpg";
        new ImageDownloadTask((ImageView)findViewById(R.id.snapshot)).execute(url);

        // Handle Cancel Button
        cancelButton = (Button) findViewById(R.id.ButtonWizard_Cancel);
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    setResult(2, intent);
                    finish();
                }
            });
        }
        // Handle Next Button
        nextButton = (Button) findViewById(R.id.ButtonWizard_Next);
        // Steps other than the last show "Next"; at index 0 the layout's own label stays.
        if(index != 0)
        {
            nextButton.setText(R.string.Next);
        }
        if (nextButton != null)
        {
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check user input, camera name, user name and password should not be empty
                    errorMessage = "";
                    errorMessage = validateInputs();
                    if (errorMessage.equals(""))//input without error
                    {
                        addDevice();
                    }
                    else
                    {
                        showResultDialog(errorMessage);
                    }
                }
            });
        }

        if (database == null)
            database = DeviceDataHelper.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 is passed upward so the steps below also close.
        if (resultCode == 2)
        {
            setResult(2);
            finish();
        }
    }

    /**
     * Loads the snapshot off the main thread. On any failure it returns null, which clears the
     * image, and the spinner is hidden either way.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public ImageDownloadTask(ImageView imageView){
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlOfImage = urls[0];
            Bitmap logo = null;
            InputStream is = null;
            try {
                is = new URL(urlOfImage).openStream();
                logo = BitmapFactory.decodeStream(is);
            }catch(Exception e) { // Catch the download exception
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, and an error from close is only printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
            progressBar.setVisibility(View.GONE);
        }

    }
}
