/*
 * Lists the stored group views and lets the user open, add, edit or delete them. refreshList
 * reloads the views from ViewListDataHelper into one list object that the GroupViewAdapter keeps
 * showing, and onCreate wires the buttons before that first load. The adapter's check mode and the
 * button layout from setEditMode switch the screen between browsing and selecting. While browsing,
 * a tap opens the multi-stream screen and a detail tap opens the editor. While selecting, taps
 * toggle checks and Delete removes the checked names after a confirmation. handleActivityResult is
 * a public method rather than an onActivityResult override, and it reloads the list on any
 * non-zero result.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.Melberel.ipcameraviewer.adapter.GroupViewAdapter;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import app.logging.FileLogger;

import java.util.ArrayList;

public class ViewListActivity extends BaseListActivity implements GroupViewAdapter.OnGroupItemDetailListener
{
    /**
     * Set in onCreate; the Add button's listener passes it as the context for event tracking.
     */
    private static ViewListActivity instance = null;

    private GroupViewAdapter adapter = null;
    /**
     * The adapter holds this same list object, so refreshList clears and refills it in place
     * rather than replacing it.
     */
    private ArrayList<ItemNode> viewItems;
    private ViewListDataHelper viewManager = null;

    private Button addButton;
    private Button editButton;
    private Button doneButton;
    private Button deleteButton;

    /**
     * Deletes each checked view by name, then reloads and returns to browsing; with nothing
     * checked it only reloads.
     */
    private void deleteAllViews()
    {
        ArrayList<String> list = adapter.getCheckedNames();
        for (int i = 0; i < list.size(); i++)
        {
            String name = list.get(i);
            viewManager.deleteView(name);
        }

        refreshList();
        setEditMode(false);
    }

    private void initViews()
    {
        setContentView(R.layout.listactivity_view);

        addButton = (Button) findViewById(R.id.btnAddView);
        editButton = (Button) findViewById(R.id.btnEditView);
        deleteButton = (Button) findViewById(R.id.btnDeleteView);
        doneButton = (Button) findViewById(R.id.btnViewDone);
    }

    /**
     * The view is identified only by the "ViewID" string extra, and the screen is started for a
     * result with request code 0.
     */
    private void openMultiStreamView(String viewID)
    {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("ViewID", viewID);
        intent.putExtras(extras);
        intent.setClass(this, MultiStreamViewActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * A null view opens the editor for a new view (Add button), while an item opens it for
     * editing. The editor is started from the parent activity with request code 1, so its result
     * is delivered to the parent and not to this activity.
     */
    private void openViewEditor(ItemNode view)
    {
        Intent intent = new Intent(ViewListActivity.this, ViewEditActivity.class);
        intent.putExtra("viewData", view);
        getParent().startActivityForResult(intent, 1);

    }

    /**
     * Reloads from the database, then drops any checks; the buttons are left as they are, so
     * callers also call setEditMode when they need the layout to match.
     */
    private void refreshList()
    {
        ArrayList<ItemNode> items = viewManager.getViews();
        if (viewItems == null)
            viewItems = items;
        else
        {
            viewItems.clear();
            viewItems.addAll(items);
        }
        // The adapter is built once, on the first call; later calls only reset its check mode
        // because it already shares viewItems.
        if (adapter == null)
        {
            adapter = new GroupViewAdapter(this, R.layout.listitem_view, viewItems);
            adapter.setCheckMode(false);
            adapter.setItemListener(this);
            this.getListView().setAdapter(adapter);
        }
        else
        {
            adapter.setCheckMode(false);
        }

        refreshListView();
    }

    private void setButtonListeners()
    {
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adapter.setCheckMode(true);
                setEditMode(true);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adapter.setCheckMode(false);
                setEditMode(false);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewerConfig.trackEvent(instance, null, "Add Group view click", null);
                openViewEditor(null);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmRemoveGroup();
            }
        });
    }

    /**
     * In onCreate this runs before refreshList has created the adapter, so nothing changes there.
     */
    private void updateButtonVisibility()
    {
        if (adapter != null)
        {
            if (adapter.isCheckMode())
            {
                deleteButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                deleteButton.setVisibility(View.INVISIBLE);
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no room. Callers set the adapter's check
     * mode to the same value to keep both in step.
     */
    private void setEditMode(boolean editMode)
    {
        addButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        editButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a dialog on the parent activity's context. With zero checked it only reports that
     * nothing is selected. Otherwise the warning is formatted with the count (three checked gives
     * RemoveGroupWarn with 3), and OK deletes them.
     */
    private void confirmRemoveGroup()
    {
        int size = adapter.getCheckedNames().size();
        String title = getResources().getString(R.string.RemoveGroupTitle);
        String message = String.format(getResources().getString(R.string.RemoveGroupWarn), size);
        String okLabel = getResources().getString(R.string.Ok);
        String cancelLabel = getResources().getString(R.string.Cancel);
        AlertDialog dialog;

        if (size == 0)
        {
            String emptyMessage = getResources().getString(R.string.ItemIsEmpty);
            dialog = new AlertDialog.Builder(this.getParent()).setTitle(title).setMessage(emptyMessage)
                    .setPositiveButton(okLabel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();
        }
        else
        {
            //build dialog
            dialog = new AlertDialog.Builder(this.getParent()).setTitle(title).setMessage(message)
                    .setPositiveButton(okLabel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteAllViews();
                        }
                    }).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).create();
        }
        dialog.show();
    }

    @Override
    public void onItemDetail(ItemNode nodeData)
    {
        // In check mode a detail tap does nothing except the log line below.
        if (!adapter.isCheckMode())
            openViewEditor(nodeData);
        FileLogger.debug("ViewListActivity", "onViewItemDetailClick view:" + nodeData.subtitle + " onclick detail");
    }

    /**
     * A cancelled child returns 0 (RESULT_CANCELED), so only other results cause a reload.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent i)
    {
        if (resultCode != 0)
        {
            refreshList();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to goBack on Group2.instance instead of finishing this activity.
        Group2.instance.goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
        instance = this;
        // viewItems and viewManager must exist before refreshList runs, and initViews must run
        // before the button listeners are set.
        viewItems = new ArrayList<ItemNode>();
        viewManager = ViewListDataHelper.getInstance(this);
        updateButtonVisibility();
        setButtonListeners();
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (adapter.isCheckMode())
        {
            adapter.toggleItem(v, position);
        }
        else
        {
            // The view is reloaded by title to count its cameras; a view with no children ignores
            // the tap.
            String name = viewItems.get(position).title;
            ItemNode viewData = viewManager.getView(name);
            int childCount = viewData.children.size();
            if (childCount == 0)
                return;
            openMultiStreamView(name);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every return to this screen leaves edit mode; the adapter exists because onCreate's
        // refreshList created it.
        adapter.setCheckMode(false);
        setEditMode(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void refreshListView()
    {
        // Only invalidates the ListView; the adapter's data change already happened in
        // refreshList.
        getListView().invalidate();
    }
}
