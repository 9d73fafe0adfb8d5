/*
 * Binds each ItemNode in the inherited item list to a row that shows its subtitle, with either a
 * detail button or a selection checkbox depending on the inherited check mode. The item's expanded
 * flag holds its selection: getView copies it into the checkbox, and CheckClickListener and
 * toggleItem write it back. A press on the detail button or on the whole row goes through
 * notifyDetail to the single listener given to setItemListener, which must be set before any
 * press. getCheckedNames then collects the titles of the selected items.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ItemNode;

import java.util.ArrayList;

public class GroupViewAdapter extends BaseItemAdapter<ItemNode> {

    /**
     * Only one listener is held, so a later setItemListener call replaces the earlier one.
     */
    private OnGroupItemDetailListener listener;

    private int layoutResId;

    public GroupViewAdapter(Context context, int resource, ArrayList<ItemNode> itemList) {

        super(context, resource, itemList);
        this.layoutResId = resource;
    }

    public final class GroupViewHolder {

        public TextView nameView;
        public CheckBox checkBox;
        public Button detailButton;
        public RelativeLayout rootLayout;
        public LinearLayout backgroundLayout;
    }

    public interface OnGroupItemDetailListener
    {
        void onItemDetail(ItemNode item);
    }

    public void notifyDetail(ItemNode item)
    {
        this.listener.onItemDetail(item);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        GroupViewHolder holder;
        View view;

        ItemNode item = items.get(position);

        // find the reusable GroupViewHolder
        if (convertView == null) {
            holder = new GroupViewHolder();
            view = ((Activity) context).getLayoutInflater().inflate(this.layoutResId, parent, false);

            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl_detail);
            holder.nameView = (TextView) view.findViewById(R.id.txtViewName);
            holder.detailButton = (Button) view.findViewById(R.id.btnViewDetail);
            holder.checkBox = (CheckBox) view.findViewById(R.id.chkViewSel);

            String url = item.title;
            holder.backgroundLayout = (LinearLayout) view.findViewById(R.id.listitem_groupview);

            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }
        // Listeners are attached on every bind, not only when the row is inflated, because a
        // recycled row may now show a different item and each listener captures the item it acts
        // on.
        holder.checkBox.setOnClickListener(new CheckClickListener(item));
        holder.detailButton.setOnClickListener(new DetailClickListener(item));
		holder.rootLayout.setOnClickListener(new DetailClickListener(item));
        if (item != null && holder.nameView != null)
            holder.nameView.setText(item.subtitle);
        // In check mode the detail button is INVISIBLE and keeps its space. Outside check mode the
        // checkbox is GONE and takes no space.
        if(!this.isCheckMode())
        {
            holder.detailButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
        else
        {
            holder.detailButton.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }

		holder.backgroundLayout.setBackgroundResource(R.drawable.bg_content_online);
        // setChecked does not fire the click listener attached above, so binding never writes back
        // into item.expanded; only a user click does.
        holder.checkBox.setChecked(item.expanded);

        return view;
	}

    private class DetailClickListener implements View.OnClickListener
    {
		ItemNode item = null;	
    	
        public DetailClickListener(ItemNode item) 
        {
        	this.item = item;
        }
       
    	  
            @Override
            public void onClick(View arg0) {            	 
            	GroupViewAdapter.this.notifyDetail(item);
            }   
    }
    

    private class CheckClickListener implements View.OnClickListener
    {
		ItemNode item = null;

        public CheckClickListener(ItemNode item)
        {
        	this.item = item;
        }

            @Override
            public void onClick(View view) 
            {
            	CheckBox cb = (CheckBox) view;

				item.expanded = cb.isChecked();
            }
    }

	public ArrayList<String> getCheckedNames() {
		
		ArrayList<String> deviceNames = new ArrayList<String>();
		
		for(int i = 0; i < items.size(); i++)
		{
			ItemNode item = items.get(i);
			
			// Selection is read from item.expanded, and the result holds titles while the rows
			// display subtitles. For example, items A (expanded), B and C (expanded) give A's and
			// C's titles in list order, and an empty list gives an empty result.
			if(item.expanded)
				deviceNames.add(item.title);
		}		

		return deviceNames;
	}

    public void setItemListener(OnGroupItemDetailListener listener)
    {
        this.listener = listener;
    }

	/**
	 * The view must be a row built by getView, because its tag is read as a GroupViewHolder.
	 * Outside check mode nothing changes; in check mode the checkbox flips and its new state is
	 * stored in the item at the same position.
	 */
	public void toggleItem(View view, int position)
	{
		GroupViewAdapter.GroupViewHolder holder = (GroupViewAdapter.GroupViewHolder)view.getTag();

        if(isCheckMode())
        {
            holder.checkBox.toggle();
            ItemNode item = items.get(position);
            item.expanded = holder.checkBox.isChecked();
        }
    }
}
