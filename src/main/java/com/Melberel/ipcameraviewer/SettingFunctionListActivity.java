/*
 * Builds the settings menu for one camera and passes each tap and every back action to the
 * enclosing Group4 parent activity. onCreate reads the device GUID from the "DeviceGuid" extra and
 * sets the title from the stored device. Only when a device record exists does it obtain that
 * device's HttpConnector. onResume calls loadItems, which rebuilds the entries each time the
 * screen returns. The connector decides which optional entries appear, so the list position of the
 * later entries depends on what the camera supports.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.adapter.SettingFunctionAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.TextItem;

import app.logging.FileLogger;

import java.util.ArrayList;

public class SettingFunctionListActivity extends BaseListActivity {
    private TextView titleView = null;
    private ArrayList<ListItem> items = null;
    private SettingFunctionAdapter adapter = null;
    /**
     * Public and static, so every instance shares it and other classes can read it; addItem keeps
     * it in step with items, so index N here is the label of list row N.
     */
    public static ArrayList<String> itemNames;
    private DeviceDataHelper deviceManager = null;
    private HttpConnector connector = null;
    private String deviceGuid = "";

    /**
     * Appends the label to both lists in one step, and no other code adds to them, so their sizes
     * and indices stay equal.
     */
    private void addItem(String name) {
        TextItem textItem = new TextItem();
        textItem.text = name;
        items.add(textItem);
        itemNames.add(name);
    }

    /**
     * Creates both lists on the first call only; later calls empty the same list objects instead
     * of replacing them, so the items list given to the adapter stays the one that gets refilled.
     */
    private void loadItems() {
        if (null == items) {
            items = new ArrayList<>();
            itemNames = new ArrayList<>();
        }
        while (items.size() > 0) {
            items.remove(0);
        }
        while (itemNames.size() > 0) {
            itemNames.remove(0);
        }
        //fill items
        CharSequence setting_general = this.getResources().getString(R.string.setting_general);
        CharSequence setting_recording = this.getResources().getString(R.string.setting_recording);
        CharSequence setting_notification = this.getResources().getString(R.string.setting_notification);
        CharSequence device_information = this.getResources().getString(R.string.setting_device_information);
        CharSequence Time_Lapse = this.getResources().getString(R.string.setting_Time_Lapse);
        CharSequence Motion_Detection = this.getResources().getString(R.string.setting_Motion_Detection);
        CharSequence Privacy_Mask = this.getResources().getString(R.string.setting_Privacy_Mask);
        CharSequence Gps_Settings = this.getResources().getString(R.string.setting_Gps_Settings);
        CharSequence Mobile_Controller = this.getResources().getString(R.string.setting_Mobile_Controller);

        // Rows 0 to 3 are always present. The three optional rows follow in a fixed order and push
        // the last two down: with only privacy mask supported, Privacy Mask is row 4, GPS row 5
        // and Mobile Controller row 6; with all three supported, GPS moves to row 7 and Mobile
        // Controller to row 8.
        addItem(setting_general.toString());
        addItem(setting_recording.toString());
        addItem(setting_notification.toString());
        addItem(device_information.toString());

        // A null connector, as when no stored device matched the GUID, makes all three flags
        // false, so only the six fixed entries are shown.
        Boolean support_TimeLapse = connector != null && connector.support_TimeLapse();
        Boolean support_MotionDetection = connector != null && connector.support_MotitionDection();
        Boolean support_PrivacyMask = connector != null && connector.support_PrivacyMask();

        if (support_TimeLapse) {
            addItem(Time_Lapse.toString());
        }
        if (support_MotionDetection) {
            addItem(Motion_Detection.toString());
        }
        if (support_PrivacyMask) {
            addItem(Privacy_Mask.toString());
        }
        // Group4.openSettingByIndex opens these two by their labels.
        addItem(Gps_Settings.toString());
        addItem(Mobile_Controller.toString());
        refreshAdapter();
    }

    /**
     * Passes the raw row position, so the receiver has to read it against the list that loadItems
     * built last.
     */
    public void openItem(int position, String deviceGuid) {
        ((Group4) getParent()).openSettingItem(position, deviceGuid);
    }

    /**
     * The adapter is built once around the items list; later calls reattach that same adapter,
     * which then sees the refilled list.
     */
    public void refreshAdapter() {
        if (null == adapter) {
            adapter = new SettingFunctionAdapter(this, R.layout.listitem_device, items);
        }
        this.setListAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        ((Group4) getParent()).goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.listactivity_setting_function);

        titleView = (TextView) findViewById(R.id.textViewTitle);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View itemView, int position, long id) {

                // Returning false leaves the long press unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        Button backButton = (Button) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((Group4) getParent()).goBack();
            }
        });

        Intent intent = getIntent();
        deviceGuid = intent.getStringExtra("DeviceGuid");

        deviceManager = DeviceDataHelper.getInstance(this);
        // The lookup can return null for an unknown GUID; the connector then stays null and the
        // title keeps its layout text.
        BaseDevice device = deviceManager.getDevice(deviceGuid);
        if (null != device) {
            connector = HttpConnector.getInstance(deviceGuid);
        }

        //set title
        if (null == titleView) {
            FileLogger.error("SettingFunctionListActivity", "title null!");
        } else {
            if (null != device && null != device.name) {
                titleView.setText(device.name);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Calls clear on the helper obtained in onCreate before dropping the reference.
        deviceManager.clear();
        deviceManager = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to the parent, the same as onBackPressed and
        // the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((Group4) getParent()).goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        openItem(position, deviceGuid);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean bEdit = savedInstanceState.getBoolean("isEditing");
        // The adapter exists only after loadItems has run from onResume, so the saved check mode
        // takes effect only when an adapter is already in place.
        if (null != adapter) {
            adapter.setCheckMode(bEdit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditing", adapter.isCheckMode());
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
