/*
 * Shows MoreListActivity option items, each as a title taken from a string resource. A tap on a
 * row's layout or its image button reaches every registered OptionClickListener as the row
 * position in string form. Rows are recycled through convertView, with a ViewHolder stored as the
 * view's tag.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.MoreListActivity;
import com.Melberel.ipcameraviewer.R;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends BaseItemAdapter<MoreListActivity.MoreListItem> {


    private List<OptionClickListener> listeners = new ArrayList<OptionClickListener>();



    public OptionListAdapter(Context context, int textViewResourceId, ArrayList<MoreListActivity.MoreListItem> items) {
        super(context, textViewResourceId, items);

    }

    public final class ViewHolder {
        public TextView title;

        public ImageButton button;
        public LinearLayout layout;

    }

    /**
     * Views are looked up only when a row is first inflated. A recycled row reuses the holder
     * stored in its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        MoreListActivity.MoreListItem data = this.items.get(position);


        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.listitem_option, null);
            holder.title = ((TextView) convertView.findViewById(R.id.toptext));
            TextView bottomText = ((TextView) convertView
                    .findViewById(R.id.bottomtext));
            CheckBox checkBox = ((CheckBox) convertView.findViewById(R.id.checkBoxDeviceSel));
            holder.button = (ImageButton) convertView.findViewById(R.id.imageButton1);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Show the option title and tag the clickable views with the position
        if (data != null) {
            if (holder.title != null) {
                // titleResId must be a valid string resource id, or getString throws
                // Resources.NotFoundException.
                holder.title.setText(context.getResources().getString(data.titleResId));
            }
        }
        if (holder.button != null) {
            // The tag and listener are set on every bind, not only at inflation, so a recycled row
            // reports its current position. Example: position 3 is tagged "3".
            holder.button.setTag("" + position);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyOptionClick(v);
                }
            });
        }

        if (holder.layout != null) {
            holder.layout.setTag("" + position);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyOptionClick(v);
                }
            });
        }
        return convertView;
    }

    public void addListener(OptionClickListener listener) {
        listeners.add(listener);
    }


    /**
     * Each listener receives the position string unchanged, in registration order, for example "3"
     * for the fourth row.
     */
    public void notifyOptionClick(View v) {
        String tag = (String) v.getTag();
        for (int ii = 0; ii < listeners.size(); ii++) {
            OptionClickListener listener = listeners.get(ii);
            listener.onOptionClick(tag);
        }
    }

    public static interface OptionClickListener {

        /**
         * The tag is the decimal row position that getView set on the clicked view.
         */
        public void onOptionClick(String tag);


    }

}
