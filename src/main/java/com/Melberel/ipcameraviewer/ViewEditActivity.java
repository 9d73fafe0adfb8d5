/*
 * Edits an existing named view of cameras or creates a new one. onCreate takes an optional
 * viewData extra: its subtitle is the editable name, and a non-empty title makes saving call
 * updateView instead of createView. Devices are picked in SelectCamIntoView, which is started with
 * the current viewData and returns a list under resultCode 999; that list replaces the view's
 * children and the displayed list. Save is enabled only when the name is non-empty and at least
 * one device is present. The back button, the back key and a successful save all set result code 2
 * and finish.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.adapter.WizardScanDeviceAdapter;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;

public class ViewEditActivity extends BaseActivity {

    private EditText nameEdit;
    private ListView deviceList;

    private Button backButton;
    private Button saveButton;
    private Button addDeviceButton;

    /**
     * Set in onCreate before any other step reads it. Its children list is what the device adapter
     * displays.
     */
    private ItemNode viewData = null;
    private ViewListDataHelper groupStore = null;
    private TextWatcher nameWatcher = null;

    private WizardScanDeviceAdapter deviceAdapter = null;

    /**
     * Name the view had when editing began, and null for a new view. When editing, the
     * duplicate-name check runs only if the name differs from it.
     */
    private String originalName = null;

    /**
     * Runs on every name change and after every returned activity result. It requires a non-null
     * children list, which onCreate provides for a new node.
     */
    private void updateSaveButton() {
        boolean enabled = !nameEdit.getText().toString().isEmpty() && viewData.children.size() != 0;

        this.saveButton.setEnabled(enabled);
    }

    /**
     * Runs before groupStore and the device adapter exist, and reads the viewData that onCreate
     * has already chosen.
     */
    private void initLayout() {

        setContentView(R.layout.activity_edit_view);
        ViewerConfig.trackPage(this, "Group view Info page");

        this.backButton = (Button) findViewById(R.id.btnBackToViewList);
        this.saveButton = (Button) findViewById(R.id.btnSaveViewData);
        this.addDeviceButton = (Button) findViewById(R.id.btnSelDeviceIntoView);
        this.deviceList = (ListView) findViewById(R.id.deviceListInView);
        this.nameEdit = (EditText) findViewById(R.id.txtViewName);


        if (this.viewData != null) {
            this.nameEdit.setText(this.viewData.subtitle);
        }

        String title = "";
        String view_edit_title = getResources().getString(R.string.SaveView_edit_title);
        String view_add_title = getResources().getString(R.string.SaveView_add_title);

        // Uses the edit title for a view with a non-empty title and the add title otherwise, which
        // is the same test save uses to choose update or create.
        if(!this.viewData.title.isEmpty()) {
            title = view_edit_title;
        }
        else {
            title = view_add_title;
        }


        TextView pageTitle = (TextView) findViewById(R.id.textViewTitle);
        pageTitle.setText(title);

    }

    private void bindListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent result = new Intent();
                setResult(2, result);

                finish();
            }
        });

        this.addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the current viewData under the same key it is returned with. The answer
                // comes back in onActivityResult with request code 1.
                Intent actView = new Intent(ViewEditActivity.this, SelectCamIntoView.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("viewData", ViewEditActivity.this.viewData);

                actView.putExtras(bundle);
                startActivityForResult(actView, 1);
            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed name is copied into viewData before either branch, so that name is
                // what gets stored.
                ViewEditActivity.this.viewData.subtitle = ViewEditActivity.this.nameEdit.getText().toString();

                if (!ViewEditActivity.this.viewData.title.isEmpty()) {
                    // check if view name already exists, then don't allow saving
                    boolean nameDup = false;
                    // Saving an edited view under its unchanged name skips the lookup, so the view
                    // is not reported as a duplicate of itself.
                    if (ViewEditActivity.this.originalName != null && !ViewEditActivity.this.viewData.subtitle.equals(ViewEditActivity.this.originalName)) {
                        nameDup = ViewEditActivity.this.groupStore.isViewNameTaken(ViewEditActivity.this.viewData.subtitle);
                        if (nameDup) {
                            showErrorDialog(getResources().getString(R.string.group_name_exists_error));
                            return;
                        }
                    }
                    ViewEditActivity.this.groupStore.updateView(ViewEditActivity.this.viewData.title, ViewEditActivity.this.viewData.subtitle,
                            ViewEditActivity.this.viewData.children);
                } else {
                    // check if view name already exists, then don't allow saving
                    boolean nameDup = ViewEditActivity.this.groupStore.isViewNameTaken(ViewEditActivity.this.viewData.subtitle);
                    // For a new view, any existing view with this name blocks creation and keeps
                    // the page open.
                    if (nameDup) {
                        showErrorDialog(getResources().getString(R.string.group_name_exists_error));
                        return;
                    }
                    ViewEditActivity.this.groupStore.createView(ViewEditActivity.this.viewData.subtitle, ViewEditActivity.this.viewData.children);
                }

                // Reached only after a store call, so code 2 follows every successful save.
                Intent result = new Intent();
                setResult(2, result);

                finish();
            }
        });
    }

    /**
     * Shows msg under the edit title. The OK button only dismisses the dialog.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setTitle(R.string.SaveView_edit_title);
        builder.setCancelable(true);
        builder.setMessage(msg);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode 999 carries a selection, and data is read without a null check in that
        // case.
        if (resultCode == 999) {
            ItemNode itemData = (ItemNode) data.getSerializableExtra("viewData");

            if (this.viewData == null) {
                this.viewData = itemData;
            } else {
                // Refills the existing list in place, so the title, the subtitle and the list
                // object the adapter was built with all stay the same.
                this.viewData.children.clear();
                for (ListItem i : itemData.children) {
                    this.viewData.children.add(i);
                }
            }

            FileLogger.debug("ViewEditActivity", "back result: " + this.viewData.children.size());

            if (this.deviceAdapter == null) {
                this.deviceAdapter = new WizardScanDeviceAdapter(this, R.layout.listitem_device, this.viewData.children);
                this.deviceList.setAdapter(this.deviceAdapter);
            } else {
                this.deviceAdapter.setItems(this.viewData.children);
            }
        }
        // Runs for every result, including cancels, so the button always matches the current name
        // and device count.
        updateSaveButton();
    }

    @Override
    public void onBackPressed() {

        Intent result = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives code 2.
        setResult(2, result);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An incoming node sets the name that later edits are compared against. Otherwise a blank
        // node with an empty child list is built.
        if (intent.getSerializableExtra("viewData") != null) {
            this.viewData = (ItemNode) intent.getSerializableExtra("viewData");
            this.originalName = this.viewData.subtitle;
        } else {
            this.viewData = new ItemNode();
            this.viewData.children = new ArrayList<ListItem>();
        }

        // initLayout sets the name text before the watcher is attached, so filling in the field at
        // load time triggers no callback.
        this.initLayout();
        this.bindListeners();

        this.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.nameEdit.addTextChangedListener(nameWatcher);
        // Needed only by the save handler, which runs after onCreate returns.
        this.groupStore = ViewListDataHelper.getInstance(this);

        if (this.deviceAdapter == null) {
            this.deviceAdapter = new WizardScanDeviceAdapter(this, R.layout.listitem_device, this.viewData.children);
        }
        this.deviceList.setDividerHeight(0);
        this.deviceList.setAdapter(this.deviceAdapter);

        // Sets the initial enabled state. For a new view it stays disabled until a name is typed
        // and devices are chosen.
        updateSaveButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileLogger.debug("ViewEditActivity", "onDestroy");
    }
}
