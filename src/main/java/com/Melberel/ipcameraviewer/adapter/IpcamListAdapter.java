/*
 * Builds rows for a list that mixes section headers and camera devices, using the check state and
 * check mode from BaseItemAdapter. Header items are cast to NamedItem and show only their name.
 * Device items are cast to IpCamDevice and get a thumbnail, a status icon and background, a name
 * line and a host:port line. Each device row's detail and share controls carry the device label as
 * their tag, and notifyDetail or notifyShare relay a click to every registered ItemActionListener
 * with that label. getCheckedTags collects the labels of checked devices.
 */
package com.Melberel.ipcameraviewer.adapter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.util.ArrayList;
import java.util.List;

public class IpcamListAdapter extends BaseItemAdapter<ListItem>  {

    private LayoutInflater inflater;

    /**
     * Listeners are notified in registration order, and a listener added twice is called twice per
     * click.
     */
    private List<ItemActionListener> listeners = new ArrayList<ItemActionListener>();


    public IpcamListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
        super(context, textViewResourceId, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds the views of one device row. A field stays null when the inflated layout lacks that
     * id, which is why the binding code checks each field before use. The two RelativeLayouts
     * start null and are filled from rl_detail and rl_share.
     */
    public final class ViewHolder {
        public TextView topText;
        public TextView bottomText;
        public CheckBox checkBox;
        public ImageView statusImage;
        public ImageView icon;
        public Button shareButton;
        public Button detailButton;
        public LinearLayout background;
        public RelativeLayout shareLayout = null;
        public RelativeLayout detailLayout = null;

        public ViewHolder() {
            new CharArrayBuffer(128);
        }
    }

    /**
     * Each call inflates a fresh view and builds a new holder, and convertView is not read, so a
     * row never carries state from another position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        IpCamDevice data = null;
        View v = null;
        // isGroup decides the row kind. data stays null for headers, which skips all device
        // binding further down.
        ListItem devtmp = this.items.get(position);

        if (!devtmp.isGroup())
            data = (IpCamDevice) this.items.get(position);

        if ( devtmp.isGroup() ) {
            NamedItem item =  (NamedItem)devtmp;
            // Headers get no holder and no tags, so no detail or share callback can come from
            // them.
            v = inflater.inflate(R.layout.list_item_section, null);
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            v.setLongClickable(false);

            final TextView sectionView = (TextView)v.findViewById(R.id.list_item_section_text);
            sectionView.setText(item.getName());

        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.listitem_device_soho, null, false);

        }

        if( !devtmp.isGroup() ) {
            holder = new ViewHolder();
            holder.topText = (TextView) v.findViewById(R.id.toptext);
            holder.bottomText = (TextView) v.findViewById(R.id.bottomtext);
            holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxDeviceSel);
            holder.detailButton = (Button) v.findViewById(R.id.buttonDetail);
            holder.shareButton = (Button) v.findViewById(R.id.ButtonShare);
            holder.background = (LinearLayout) v.findViewById(R.id.linearLayoutItemBG);
            holder.statusImage = (ImageView) v.findViewById(R.id.imageViewStatus);
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            // A layout may name the thumbnail view either icon or ivIcon. The second id is looked
            // up only when the first is missing.
            if (holder.icon == null)
                holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
            v.setTag(holder);

            String buffer = data.label;

            holder.detailLayout = (RelativeLayout) v.findViewById(R.id.rl_detail);
            holder.shareLayout = (RelativeLayout) v.findViewById(R.id.rl_share);

            // The thumbnail is shown only when both the bitmap and the view exist. Otherwise the
            // icon is set to GONE, so it takes no space in the row.
            Bitmap od  =  data.thumbnail;
            if(od != null && holder.icon != null) {
                holder.icon.setImageBitmap(data.thumbnail);
                holder.icon.setVisibility(View.VISIBLE);
            }else{
                if( holder.icon != null )
                    holder.icon.setVisibility(View.GONE);
            }
            // Status picks the icon and background. ONLINE, RESTRICTED, OFFLINE and UNKNOWN all
            // show a visible icon on the online background. Any other value, including null, hides
            // the icon but keeps its space (INVISIBLE) and uses the checking background.
            if( holder.statusImage != null ) {
                if( data.status == BaseDevice.Status2.ONLINE ) {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.ic_online);
                    holder.background.setBackgroundResource(R.drawable.bg_content_online);
                } else if( data.status == BaseDevice.Status2.RESTRICTED ) {
                    holder.statusImage.setVisibility(View.VISIBLE);

                    // With ViewerConfig.debugFlag set, RESTRICTED shows the counter icon; without
                    // it, RESTRICTED looks the same as ONLINE.
                    if( !ViewerConfig.debugFlag )
                        holder.statusImage.setImageResource(R.drawable.ic_online);
                    else
                        holder.statusImage.setImageResource(R.drawable.ic_counter);

                    holder.background.setBackgroundResource(R.drawable.bg_content_online);
                } else if( data.status == BaseDevice.Status2.OFFLINE ) {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.ic_offline);
                    holder.background.setBackgroundResource(R.drawable.bg_content_online);
                } else if( data.status == BaseDevice.Status2.UNKNOWN ) {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.ic_unknown);
                    holder.background.setBackgroundResource(R.drawable.bg_content_online);
                } else {
                    holder.statusImage.setVisibility(View.INVISIBLE);
                    holder.statusImage.setImageResource(R.drawable.ic_unknown);
                    holder.background.setBackgroundResource(R.drawable.bg_content_checking);
                }
            }
        }
        // Tag the detail and share controls with the device label
        if (data != null && v != null) {
            // The container and the button both get the same tag and a handler. A tap on either
            // reports the label, and the handler reads the tag from the clicked view rather than
            // from data.
            RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl_detail);
            if(rl != null){
                rl.setTag(data.label);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyDetail(v);
                    }
                });
            }
            Button b = (Button) v.findViewById(R.id.buttonDetail);
            if(b != null){
                b.setTag(data.label);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyDetail(v);
                    }
                });
            }
            // The share controls use the same wiring as the detail controls but call notifyShare.
            rl = (RelativeLayout) v.findViewById(R.id.rl_share);
            if(rl != null){
                rl.setTag(data.label);
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyShare(v);
                    }
                });
            }
            b = (Button) v.findViewById(R.id.ButtonShare);
            if(b != null){
                b.setTag(data.label);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyShare(v);
                    }
                });
            }

            if (holder != null) {
                if (holder.topText != null) {
                    holder.topText.setText(data.name);
                }
                if (holder.bottomText != null) {
                    // Example: host H and port P show as "H:P".
                    holder.bottomText.setText(data.hostAddress + ":" + data.httpPort);
                }
                if (holder.checkBox != null) {
                    // The checkbox is set from the stored state even while it is hidden, so
                    // entering check mode shows the right marks once setCheckMode has refreshed
                    // the list.
                    holder.checkBox.setChecked(isChecked2(position));
                }

                // Normal mode shows the detail controls and hides the checkbox and the share
                // controls. Check mode hides the detail controls and the status icon, shows the
                // checkbox, and replaces the status background with the online one.
                if (!isCheckMode()) {
                    if (holder.detailButton != null)
                        holder.detailButton.setVisibility(View.VISIBLE);
                    if (holder.checkBox != null)
                        holder.checkBox.setVisibility(View.GONE);
                    if (holder.shareButton != null)
                        holder.shareButton.setVisibility(View.GONE);
                    if(  holder.shareLayout != null )
                        holder.shareLayout.setVisibility(View.GONE);
                    if(  holder.detailLayout != null )
                        holder.detailLayout.setVisibility(View.VISIBLE);
                } else {
                    if (holder.detailButton != null)
                        holder.detailButton.setVisibility(View.GONE);
                    if (holder.checkBox != null)
                        holder.checkBox.setVisibility(View.VISIBLE);
                    if (holder.statusImage != null)
                        holder.statusImage.setVisibility(View.GONE);
                    if(  holder.detailLayout != null )
                        holder.detailLayout.setVisibility(View.GONE);
                    holder.background.setBackgroundResource(R.drawable.bg_content_online);
                }
            }
        }

        return v;
    }

    /**
     * Casts the clicked view's tag to String and hands it to each listener in turn. Views tagged
     * in getView carry the device label.
     */
    public void notifyShare(View v) {
        String tag = (String) v.getTag();
        for (int ii = 0; ii < listeners.size(); ii++) {
            ItemActionListener listener = listeners.get(ii);
            listener.onShare(tag);
        }
    }

    public void addListener(ItemActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Walks the whole list in order and returns the labels of devices whose position is checked;
     * headers are skipped. Positions without an explicit entry use the default. Example: for
     * [header, camA, camB], selectAll() and then setChecked(2, false) give only camA's label.
     */
    public List<String> getCheckedTags() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < this.items.size(); i++) {
            if (getItem(i).isGroup() || this.items.get(i).isGroup() )
                continue;
            IpCamDevice item = (IpCamDevice) this.items.get(i);
            if (isChecked2(i)) {
                result.add(item.label);
            }
        }
        return result;
    }

    /**
     * Dispatches the same way as notifyShare but calls onDetail, with the label that getView set
     * as the tag.
     */
    public void notifyDetail(View v) {
        String tag = (String) v.getTag();
        for (int ii = 0; ii < listeners.size(); ii++) {
            ItemActionListener listener = listeners.get(ii);
            listener.onDetail(tag);
        }
    }


    /**
     * Receives the label of the device whose share or detail control was tapped.
     */
    public static interface ItemActionListener {

        public void  onShare(String tag);
        public void  onDetail(String tag);
    }

}
