/*
 * Draws one row per Bean in BeanDataModel's available-devices list. Each row shows the saved name
 * for the device's address if there is one, otherwise the advertised name, plus a Connected or Not
 * Connected label from the bean's current state. The adapter keeps no list of its own: getCount
 * and getView read the model every time, so rows reflect what the model holds when the list is
 * redrawn. Row views are recycled through a Holder stored as the view's tag.
 */
package com.cysafen.pettutorblu.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;

public class SettingsListAdapter extends BaseAdapter {

    Context context;
    private static LayoutInflater inflater = null;
    final ProgressDialog ringProgressDialog;

    public SettingsListAdapter(SettingsActivity settingsContext) {
        context = settingsContext;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public int getCount() {
        // Read live from the model each time; SettingsActivity calls notifyDataSetChanged after
        // every discovery.
        return BeanDataModel.getInstance().getAvailableDevices().size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView beanNameView;
        TextView beanStatus;
        /**
         * A copy of bean.isConnected() taken when the row was last bound.
         */
        boolean isConnected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.settings_cell, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Bean bean = BeanDataModel.getInstance().getAvailableDevices().get(position);
        String beanName = bean.getDevice().getName();
        holder.beanNameView = (TextView) convertView.findViewById(R.id.cellFeederName_settings);
        // Looked up by Bluetooth address among the names loaded in SettingsActivity.onCreate; null
        // means no saved name, so the advertised name is shown.
        String savedName = BeanDataModel.getInstance().getNameForDevice(bean.getDevice().getAddress());
        if (savedName != null){
            holder.beanNameView.setText(savedName);
        } else {
            holder.beanNameView.setText(beanName);
        }
        holder.beanStatus = (TextView) convertView.findViewById(R.id.cellFeederStatus_settings);
        // Recomputed on every bind, so a redraw overwrites any label the activity set directly on
        // this row.
        if(bean.isConnected()){
            holder.isConnected = true;
            holder.beanStatus.setText("Connected");
        } else {
            holder.isConnected = false;
            holder.beanStatus.setText("Not Connected");
        }
        return convertView;
    }
}
