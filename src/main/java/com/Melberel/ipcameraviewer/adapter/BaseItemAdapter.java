/*
 * Keeps a per-position check state for an ArrayAdapter over a list it holds. Explicit entries in
 * checkedStates override one shared default, so selecting or clearing everything only empties the
 * map and sets the default. Subclasses read the state through isChecked2 when binding rows, and
 * read the check-mode flag to switch row layouts.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for list adapters that keep a check state per position
 */
public abstract class BaseItemAdapter<T> extends ArrayAdapter<T> {

    protected ArrayList<T> items;
    protected Context context;

    /**
     * Keys are row positions, not items, so an entry stays with its index if the list changes.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    private boolean checkMode = false;
    private boolean defaultChecked = false;

    public BaseItemAdapter(Context context, int textViewResourceId, ArrayList<T> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    public void resetChecked() {
        clearSelections();
    }

    public void setCheckMode(boolean mode) {
        checkMode = mode;
        notifyDataSetChanged();
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Example: after selectAll() and setChecked(2, false), position 2 reads false and every other
     * position reads true from defaultChecked.
     */
    protected boolean isChecked2(int position) {
        Boolean val = checkedStates.get(position);
        if (val != null) {
            return val;
        } else {
            return defaultChecked;
        }
    }

    /**
     * Does not notify the list, so rows already on screen show the new state only after the next
     * refresh.
     */
    public void setChecked(int position, boolean status) {
        checkedStates.remove(position);
        checkedStates.put(position, status);
    }

    public void selectAll() {
        checkedStates.clear();
        defaultChecked = true;
    }

    protected void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public void clearSelections() {
        checkedStates.clear();
        defaultChecked = false;
        
    }
}
