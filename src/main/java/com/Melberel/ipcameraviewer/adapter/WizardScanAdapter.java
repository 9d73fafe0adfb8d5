/*
 * Shows a scan wizard list built from parallel lists of names and checkbox-visibility flags.
 * Position 0 is always drawn as a section header titled by R.string.Lan, and every later position
 * is drawn as a device row. Checked state lives in the static checkedStates map keyed by position,
 * and the constructor replaces it with a fresh map holding false for each index. Rows read that
 * map when bound, and this class never writes to it after setup.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardScanAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<String> names;
	private ArrayList<Boolean> checkedFlags;
	
	/**
	 * Because the map is static, all instances share it, and each new adapter replaces it, so
	 * every reader sees the states of the most recently built adapter.
	 */
	public static HashMap<Integer,Boolean> checkedStates;   //Save the checked state of Item
	
	public WizardScanAdapter(Context context, ArrayList<String> names, ArrayList<Boolean> checkedFlags)
	{
		this.names = names;
		this.checkedFlags = checkedFlags;
		
		inflater = LayoutInflater.from(context);
		
		checkedStates = new HashMap<Integer, Boolean >();
		initCheckStates();	
	}
	
	public static HashMap<Integer, Boolean> getCheckedStates()  
    {  
        return checkedStates;  
    }  
	
	//Initialize the data list checkedStates   
    private void initCheckStates()
    {  
        // Index 0, the header position, also gets an entry, so the keys run from 0 to
        // names.size()-1.
        for (int i = 0; i < names.size(); i++) //All items not checked
        {  
        	getCheckedStates().put(i, false);  
        }  
         
    }  
	
	@Override
	public int getCount() {
		
		return names.size();
	}

	@Override
	public Object getItem(int arg0) {
		
		return names.get(arg0);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		ViewHolder holder;
		
		// The header view is never given a tag, so it is never reused as a device row, and
		// position 0 always inflates a new header.
		if (position == 0 || convertView == null || convertView.getTag() == null) {
			
			holder = new ViewHolder();

			if (position == 0) {
				
				convertView = (View) inflater.inflate(R.layout.list_item_section, null);
				holder.titleView = (TextView)convertView.findViewById(R.id.list_item_section_text);  
				holder.titleView.setText(R.string.Lan);   

			} else {
				
				convertView = (View) inflater.inflate(
						R.layout.listitem_scandevice_wizard, null);
				holder.titleView = (TextView)convertView.findViewById(R.id.toptext);   
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxDeviceSel);
				convertView.setTag(holder);
				holder.titleView.setText(names.get(position));
				holder.checkBox.setChecked(getCheckedStates().get(position));
				
				// checkedFlags must have an entry for every position shown. A false flag hides the
				// checkbox but keeps its space.
				if (checkedFlags.get(position) == false)
					holder.checkBox.setVisibility(View.INVISIBLE);
			}							
		}
		
		else {
			holder = (ViewHolder) convertView.getTag();
			holder.titleView.setText(names.get(position));
			holder.checkBox.setChecked(getCheckedStates().get(position));
			holder.checkBox.setVisibility(checkedFlags.get(position) ? View.VISIBLE : View.INVISIBLE);
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		
		public TextView titleView;
		public CheckBox checkBox = null;	
	}
}
