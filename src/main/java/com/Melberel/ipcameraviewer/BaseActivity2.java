package com.Melberel.ipcameraviewer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the list screens: a ListActivity on LocaleActivity. The list is the content's view with
 * the id android.R.id.list, or a bare list set as content when the screen sets none. The tab
 * groups pause and resume these pages, so onPause and onResume are reachable from this package.
 */
public class BaseActivity2 extends LocaleActivity {
    private ListView listView;
    private ListAdapter listAdapter;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        listView = (ListView) findViewById(android.R.id.list);
        if (listView == null)
            return;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (listAdapter != null)
            listView.setAdapter(listAdapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        if (listView == null) {
            ListView list = new ListView(this);
            list.setId(android.R.id.list);
            setContentView(list);
        }
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
