/*
 * Edits a saved router's connection settings and can share that router as an encrypted QR code.
 * onCreate loads the router named by the "DeviceGUID" extra into the form, then picks UID mode or
 * DDNS address mode from which identifier is filled. Saving runs validateInput and then
 * saveRouter; both return 0 on success, positive codes for empty fields and negative codes for
 * lookup, duplicate or storage problems, and showError turns any non-zero code into a dialog. A
 * successful save updates the live HttpConnector, then the database row, and finishes with result
 * 2 and the GUID. Back and mail sharing finish with result 1.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.RouterDevice;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;

import java.io.File;
import java.util.ArrayList;

public class SettingRouterActivity extends BaseActivity {
    /**
     * Self-reference that listeners and hideKeyboard use as the Context; it is set in onCreate and
     * cleared in onDestroy.
     */
    private SettingRouterActivity activity = null;
    private Button backButton = null;
    private Button saveButton = null;
    private ImageButton shareButton = null;
    private RelativeLayout shareLayout = null;
    private EditText nameEdit = null;
    private AutoCompleteTextView ipEdit = null;
    private EditText uidEdit = null;
    private RadioButton uidRadio = null;
    private RadioButton ddnsRadio = null;
    private EditText userEdit = null;
    private EditText passwordEdit = null;
    /**
     * Router loaded in onCreate; null when the extra is missing or no row matches, in which case
     * saveRouter returns -4 and buildQrCodeFile returns null.
     */
    private RouterDevice routerInfo = null;
    private TextWatcher sharedWatcher = null;
    private TextWatcher ipWatcher = null;
    private String deviceGuid = null;

    private int validateInput() {
        // validate input; the last failing check decides the code
        int invalidInput = 0;
        String deviceName;
        String uid;
        String ip;
        String user;
        String password;

        deviceName = nameEdit.getText().toString();
        ip = ipEdit.getText().toString();
        uid = uidEdit.getText().toString();
        user = userEdit.getText().toString();
        password = passwordEdit.getText().toString();

        // Example: with both the name and the password empty the result is 5, not 1. The UID check
        // applies only in UID mode and the address check only in DDNS mode, so a blank field
        // belonging to the hidden mode never fails.
        if (deviceName.isEmpty())
            invalidInput = 1;
        if ((uidRadio.isChecked()) && uid.equalsIgnoreCase(""))
            invalidInput = 2;
        if ((ddnsRadio.isChecked()) && ip.equalsIgnoreCase(""))
            invalidInput = 3;
        if (user.equalsIgnoreCase(""))
            invalidInput = 4;
        if (password.equalsIgnoreCase(""))
            invalidInput = 5;

        return invalidInput;
    }

    private void showShareDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        CharSequence[] items = {this.getResources().getString(R.string.share_generate_qrcode), this.getResources().getString(R.string.share_qrcode_by_mail)};

        alertDialog.setTitle(this.getResources().getString(R.string.app_name) + " " + this.getResources().getString(R.string.button_share_router));
        DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 opens the QR screen and keeps this activity open; position 1 builds a
                // QR image file and sends it through a share chooser as a mail attachment.
                if (which == 0) {
                    // generate qr code and stay
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("DeviceGUID", deviceGuid);
                    i.putExtras(bundle);
                    i.setClass(SettingRouterActivity.this, ShareRouterActivity.class);
                    startActivity(i);
                } else if (which == 1) {
                    // compose mail
                    String fileName = buildQrCodeFile();
                    // If no file could be built, nothing is sent and the activity stays open; the
                    // dialog closes either way, because choosing a list item dismisses it.
                    if (null != fileName) {
                        File qrFile = new File(fileName);
                        String subject = SettingRouterActivity.this.getResources().getString(R.string.share_mail_title);
                        String content = SettingRouterActivity.this.getResources().getString(R.string.share_mail_content);
                        Spanned html = Html.fromHtml(content);
                        EnViewerUtil.startShareChooser(SettingRouterActivity.this, android.content.Intent.ACTION_SEND, null, Uri.fromFile(qrFile), null, "message/rfc822", subject, html, Intent.FLAG_ACTIVITY_NEW_TASK);

                        //for mail, return back
                        setResult(1);
                        finish();
                    }
                }
            }

        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        alertDialog.setItems(items, selectItemListener);
        alertDialog.setNeutralButton(this.getResources().getString(R.string.Cancel), cancelListener);
        alertDialog.show();
    }

    private void hideKeyboard() {
        // Hides the keyboard for whichever view has focus, then clears focus from all five inputs
        // so none of them keeps a cursor.
        InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusView = activity.getCurrentFocus();
        if (null != currentFocusView) {
            inputMgr.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
        nameEdit.clearFocus();
        ipEdit.clearFocus();
        uidEdit.clearFocus();
        userEdit.clearFocus();
        passwordEdit.clearFocus();
    }

    private String buildQrCodeFile() {
        // Wraps the single router in a list to produce JSON, encrypts it with aesEncrypt and
        // writes it through saveQrCodeFile. It returns that file's path, or null when there is no
        // router or the JSON is null or empty.
        String routerJson = null;
        if (null != routerInfo) {
            ArrayList<RouterDevice> routers = new ArrayList<RouterDevice>();
            routers.add(routerInfo);
            routerJson = EnViewerUtil.routersToJson(routers);
        }

        if (routerJson == null || routerJson.isEmpty()) {
            FileLogger.error("SettingRouterActivity", "no data for QR code encryption!");
            return null;
        }

        String input = EnViewerUtil.aesEncrypt(routerJson);
        String fileName = EnViewerUtil.saveQrCodeFile(this, routerInfo.detail, input, 300);
        return fileName;
    }

    private int saveRouter() {
        String deviceName = nameEdit.getText().toString();
        String ip = ipEdit.getText().toString();
        String uid = uidEdit.getText().toString();
        String user = userEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // Only the identifier of the selected mode is kept and the other is blanked, so it is
        // saved as empty; for example, in UID mode an address left in the hidden field is
        // discarded.
        if (uidRadio.isChecked())
            ip = "";
        if (ddnsRadio.isChecked())
            uid = "";
        // Returns -2 when there is no address and the UID is empty or fails
        // HttpConnectorBase.isValidUid. Because validateInput has already required the field of
        // the selected mode, only UID mode with a rejected UID reaches this.
        if (ip.isEmpty() && (uid.isEmpty() || !HttpConnectorBase.isValidUid(uid))) {
            return -2;
        }

        int updateResult = -1;
        RouterDataHelper routerManager = RouterDataHelper.getInstance(activity);

        if (null == routerInfo) {
            FileLogger.error("SettingRouterActivity", "sqlite: no router info to update!");
            updateResult = -4;
        } else {
            // Duplicate check that gives -3. In address mode it fails only when the address or the
            // stored port differs from this router's and a stored entry already has that address
            // with port 9090. In UID mode it fails only when the UID differs from the stored one
            // and is already stored. Unchanged values are never reported, so saving the same
            // router again passes.
            if ((uid.isEmpty() && ((!routerInfo.hostAddress.equalsIgnoreCase(ip) || !routerInfo.httpPort.equalsIgnoreCase("9090")) && routerManager.hasAddressAndPort(ip, 9090))) || (!uid.isEmpty() && !routerInfo.detail.equalsIgnoreCase(uid) && routerManager.hasUid(uid)))
                updateResult = -3;
            else
                updateResult = 0;
        }

        // update connector profile
        if (updateResult == 0) {
            // The old values are read before the fields below are overwritten, because
            // updateConnector needs both the old and the new sets; the port is always written as
            // "9090".
            String uuid = routerInfo.label;
            String oldName = routerInfo.name;
            String oldIp = routerInfo.hostAddress;
            String oldUid = routerInfo.detail;
            String oldUser = routerInfo.userName;
            String oldPassword = routerInfo.password;
            String oldAddressPort = routerInfo.httpPort;
            String oldAlias = routerInfo.model;
            updateConnector(uuid, oldName, deviceName, oldIp, ip, oldUid, uid, oldUser, user, oldPassword, password, oldAddressPort, "9090", oldAlias);

            routerInfo.name = deviceName;
            routerInfo.hostAddress = ip;
            routerInfo.httpPort = "9090";
            routerInfo.userName = user;
            routerInfo.password = password;
            routerInfo.detail = uid;

            // update router in db
            if (routerManager.updateRouter(routerInfo) != 1) {
                FileLogger.error("SettingRouterActivity", "sqlite: update router failed!");
                updateResult = -1;
            }
        }

        // Reached on every path after the helper was obtained, including -3 and -4.
        routerManager.clear();
        return updateResult;
    }

    private void updateConnector(String deviceUuid, String oldDeviceName, String newDeviceName, String oldIp, String newIp, String oldUid, String newUid, String oldUser, String newUser, String oldPassword, String newPassword, String oldAddressPort, String newAddressPort, String oldAlias) {
        // The connector is looked up by the router's label; if none is found, nothing is updated.
        // A changed or null old name is pushed first.
        HttpConnector connector = HttpConnector.getInstance(deviceUuid);
        if (null == connector) {
            FileLogger.warn("SettingRouterActivity", "fail to find out connector for " + oldUid + " (" + oldIp + ":" + oldAddressPort + "), something wrong?");
            return;
        } else if (null == oldDeviceName || !oldDeviceName.equals(newDeviceName)) {
            connector.updateDeviceName(newDeviceName);
        }

        // The profile is updated in place where possible; only when that reports false is the
        // connector removed and rebuilt from the new values. The login is applied last to
        // whichever connector is then current.
        boolean updated = connector.updateDeviceProfile(newUid, newIp, newAddressPort);
        if (!updated) {
            FileLogger.warn("SettingRouterActivity", "cannot update current profile, rebuild new one...");
            HttpConnector.removeDevice(connector);

            connector = HttpConnector.getInstance(newUid, newIp, newUser, newPassword, deviceUuid, null, newDeviceName, newAddressPort, oldAlias, true);
            if (null == connector) {
                FileLogger.error("SettingRouterActivity", "update connector creation failed!");
                return;
            }
        }
        connector.updateLoginProfile(newUser, newPassword, true);
    }

    private void setUidMode(boolean uidChecked) {
        TableRow rowAddress = (TableRow) findViewById(R.id.tableRow5);
        TableRow rowUid = (TableRow) findViewById(R.id.tableRow6);

        // UID mode shows the UID row and hides the address row, and address mode does the reverse;
        // GONE means the hidden row takes no space.
        if (uidChecked) {
            rowAddress.setVisibility(View.GONE);
            rowUid.setVisibility(View.VISIBLE);
        } else {
            rowAddress.setVisibility(View.VISIBLE);
            rowUid.setVisibility(View.GONE);
        }
    }

    /**
     * Maps only the validation codes 1 to 5. Any other code, including the negative codes from
     * saveRouter, gives an empty string, which showError takes as the signal to choose its own
     * message.
     */
    private String getErrorMessage(int errorCode) {
        String error = "";
        if (errorCode == 1) {
            error += getResources().getString(R.string.ModifyRouterError_DeviceName);
        } else if (errorCode == 2) {
            error += getResources().getString(R.string.ModifyRouterError_UID);
        } else if (errorCode == 3) {
            error += getResources().getString(R.string.ModifyRouterError_Address);
        } else if (errorCode == 4) {
            error += getResources().getString(R.string.ModifyError_UserName);
        } else if (errorCode == 5) {
            error += getResources().getString(R.string.ModifyError_Password);
        }

        return error;
    }

    private void showError(int errorCode) {
        String errorMsg = getErrorMessage(errorCode);
        String dialogTitle = getResources().getString(R.string.router_edit_error);

        if (errorMsg.isEmpty()) {
            // -1 and -4 share the retry-later message, and -2 reuses the UID field message.
            if (errorCode == -1 || errorCode == -4) {
                errorMsg = getResources().getString(R.string.please_retry_later);
            } else if (errorCode == -3) {
                errorMsg = getResources().getString(R.string.ModifyRouterError_DataExisted);
            } else if (errorCode == -2) {
                errorMsg = getResources().getString(R.string.ModifyRouterError_UID);
            }
        }
        String okString = getResources().getString(R.string.Ok);

        // The OK listener does nothing more; the button's default dismissal closes the dialog.
        new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(errorMsg).setPositiveButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_setting_router);

        backButton = (Button) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSettingSave);
        saveButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs first, so saveRouter only sees filled fields; a non-zero code
                // from either step falls through to showError and keeps the screen open.
                int invalidInput = validateInput();
                if (invalidInput == 0) {
                    invalidInput = saveRouter();
                    if (invalidInput == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("DeviceGUID", deviceGuid);
                        setResult(2, intent);
                        finish();
                        return;
                    }
                }
                showError(invalidInput);
            }
        });

        shareButton = (ImageButton) findViewById(R.id.router_share);
        shareButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        shareLayout = (RelativeLayout) findViewById(R.id.share);
        shareLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        nameEdit = (EditText) findViewById(R.id.EditTextName);
        // All three callbacks are empty, so attaching this watcher to the name, user and password
        // fields changes nothing.
        sharedWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        nameEdit.addTextChangedListener(sharedWatcher);

        ipEdit = (AutoCompleteTextView) findViewById(R.id.EditTextIP);
        ipWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    return;

                String array[] = new String[1];

                // suggest the DDNS domain while no domain part has been typed yet
                int pos = s.toString().indexOf(".");
                // Examples: typing "home" suggests "home.camhost.example", and typing "home."
                // gives the same suggestion. Once anything follows the first dot, as in "home.n",
                // no new suggestion is set and the previous adapter stays.
                if (pos < 0 || pos == s.length() - 1) {
                    String temp = s.toString();
                    if (pos >= 0)
                        temp += "camhost.example";
                    else
                        temp += ".camhost.example";
                    array[0] = temp;
                } else
                    return;

                // A new one-entry adapter replaces the previous one on each keystroke that
                // qualifies.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, array);
                ipEdit.setAdapter(adapter);
            }
        };
        ipEdit.addTextChangedListener(ipWatcher);

        uidEdit = (EditText) findViewById(R.id.EditTextUID);

        userEdit = (EditText) findViewById(R.id.EditTextUser);
        userEdit.addTextChangedListener(sharedWatcher);

        passwordEdit = (EditText) findViewById(R.id.EditTextPW);
        passwordEdit.addTextChangedListener(sharedWatcher);

        Bundle bundle = this.getIntent().getExtras();
        // The router is read once here, and the helper is cleared straight after.
        if (null != bundle) {
            deviceGuid = bundle.getString("DeviceGUID");
            RouterDataHelper routerManager = RouterDataHelper.getInstance(this);
            routerInfo = routerManager.getRouter(deviceGuid);
            routerManager.clear();
        }
        if (null != routerInfo) {
            nameEdit.setText(routerInfo.name);
            ipEdit.setText(routerInfo.hostAddress);
            uidEdit.setText(routerInfo.detail);
            userEdit.setText(routerInfo.userName);
            passwordEdit.setText(routerInfo.password);
        }

        RelativeLayout setting = (RelativeLayout) findViewById(R.id.RelativeLayoutSetting);
        // Touching the settings area hides the keyboard; returning false lets the touch carry on
        // to its normal handling.
        setting.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutSetting);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        uidRadio = (RadioButton) findViewById(R.id.radioButtonUID);
        // UID mode is the default before the stored values are checked below.
        uidRadio.setChecked(true);
        uidRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both listeners read uidRadio rather than the button that changed, so a change on
                // either radio ends in the same row state.
                setUidMode(uidRadio.isChecked());
            }
        });

        ddnsRadio = (RadioButton) findViewById(R.id.RadioButtonDDNS);
        ddnsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUidMode(uidRadio.isChecked());
            }
        });

        // An empty address keeps UID mode and a filled address with an empty UID switches to DDNS;
        // when both are filled, the default UID mode from above stays.
        if (ipEdit.getText().toString().isEmpty())
            uidRadio.setChecked(true);
        else if (uidEdit.getText().toString().isEmpty())
            ddnsRadio.setChecked(true);

        setUidMode(uidRadio.isChecked());

        hideKeyboard();


        // A chunk is refused as a whole if it contains any non-alphanumeric character. The length
        // check uses the text as it would be after this edit, so an edit is refused when the
        // result would exceed the limit.
        InputFilter uidFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                FileLogger.error("SettingRouterActivity", source.toString() + " start=" + start + " end=" + end);

                int maxUid = EnViewerUtil.getUidMaxLength(activity);
                // Example: dest "ABCD" with "BC" selected (dstart 1, dend 3) and one typed
                // character gives 4 - 2 + 1 = 3.
                int uidLength = dest.length() - (dend - dstart) + (end - start);

                if (uidLength > maxUid)
                    return "";

                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)))
                        return "";
                }
                // Returning null keeps the typed text as is, while returning "" drops it.
                return null;
            }
        };
        uidEdit.setFilters(new InputFilter[]{uidFilter});
    }

    @Override
    protected void onDestroy() {
        // Drops the self-reference set in onCreate.
        if (activity == this)
            activity = null;

        super.onDestroy();
    }

}
