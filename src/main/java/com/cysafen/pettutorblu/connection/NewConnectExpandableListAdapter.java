/*
 * Backs an expandable device list with groups drawn from the shared BeanDataModel singleton: group
 * 0 lists available feeder Beans, group 1 lists PTDevice entries, and any higher group index lists
 * clicker Beans. Each child row shows a name, a type icon, the connection state and a
 * signal-strength icon. Tapping a row connects or disconnects that device while one shared
 * progress dialog blocks the screen. Bean connections go through tryToConnectToBean, which retries
 * up to three times per tap, and a successful connect then fills the row's battery fields through
 * readBatteryLevel. Each row view keeps its widget references in a Holder stored as the view's
 * tag.
 */
package com.cysafen.pettutorblu.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.configuration.ConfigureActivity;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.constants.KeyConstants;
import com.cysafen.pettutorblu.generation.three.CypressConnectCallback;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.generation.two.ConnectCallback;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.message.BatteryLevel;
import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.Callback;
import com.punchthrough.bean.sdk.message.ScratchBank;

import java.util.List;

/**
 * Implementing the two constant interfaces lets HEADER_LIST and other constants be used
 * unqualified.
 */
public class NewConnectExpandableListAdapter extends BaseExpandableListAdapter implements Constants, KeyConstants {

    /**
     * Set once from the context in the constructor and used to inflate both header rows and child
     * rows.
     */
    private LayoutInflater inflater = null;
    private Context context;

    /**
     * getGroupCount returns this list's size, so it alone sets how many groups exist, while child
     * counts come from the data model; every group past index 1 shows the clicker list.
     */
    private List<String> headersList = HEADER_LIST;

    /**
     * A single dialog is shared by every row, and it cannot be cancelled by the back key or by
     * touching outside. It closes only when a connect callback, a disconnect tap or the end of the
     * retries dismisses it.
     */
    final ProgressDialog ringProgressDialog;

    /**
     * The PTDevice callbacks cast this context to Activity to reach the UI thread, so the adapter
     * has to be built with an Activity.
     */
    public NewConnectExpandableListAdapter(Context context) {
        this.context = context;
        ringProgressDialog = new ProgressDialog(this.context);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setCanceledOnTouchOutside(false);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override

    public Object getChild(int groupPosition, int childPosition) {

        // childPosition must be below the size that getChildrenCount reports for the same group,
        // because it indexes that group's list directly.
        if (groupPosition == 0)
            return BeanDataModel.getInstance().getAvailableFeeders().get(childPosition);
        else if (groupPosition == 1)
            return BeanDataModel.getInstance().getAvailableCypress().get(childPosition);
        else
            return BeanDataModel.getInstance().getAvailableClickers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, so they change when the lists change; hasStableIds returns
        // false to match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Final, so the click listeners and connect callbacks created below can update this row's
        // widgets.
        final Holder holder;
        //Check if convertView is Null
        if(convertView==null){
            holder=new Holder();//Initialize variable holder
            // Inflated against the parent for its layout params, but not attached, because the
            // list view attaches the returned row itself.
            convertView = inflater.inflate(R.layout.connect_cell_layout, parent, false);
            convertView.setTag(holder);
        }else{
            //Reinitialize variable holder
            holder=(Holder)convertView.getTag();
        }


        // At most one of these is set, depending on the group; both stay null when that group's
        // list is empty.
        final Bean tmpBean;
        final PTDevice tmpPTDevice;

        if (groupPosition == 0) {
            if (BeanDataModel.getInstance().getAvailableFeeders().size() > 0) {
                tmpBean = BeanDataModel.getInstance().getAvailableFeeders().get(childPosition);
                tmpPTDevice = null;
            } else {
                tmpPTDevice = null;
                tmpBean = null;
            }
        } else if (groupPosition == 1) {
            if (BeanDataModel.getInstance().getAvailableCypress().size() > 0) {
                tmpBean = null;
                tmpPTDevice = BeanDataModel.getInstance().getAvailableCypress().get(childPosition);
            } else {
                tmpPTDevice = null;
                tmpBean = null;
            }
        } else {
            if (BeanDataModel.getInstance().getAvailableClickers().size() > 0) {
                tmpBean = BeanDataModel.getInstance().getAvailableClickers().get(childPosition);
                tmpPTDevice = null;
            } else {
                tmpPTDevice = null;
                tmpBean = null;
            }
        }

        final Bean finalBean = tmpBean;
        final PTDevice finalPTDevice = tmpPTDevice;

        // The widgets are looked up on every bind, not only at inflation, so the holder always
        // points at this view's own widgets.
        holder.beanNameView = (TextView) convertView.findViewById(R.id.cellFeederName);
        holder.beanTypeImage = (ImageView) convertView.findViewById(R.id.cellFeederIcon);
        holder.settingsButton = (ImageButton) convertView.findViewById(R.id.img_btn_setting);
        holder.connectedText =  (TextView) convertView.findViewById(R.id.cellConnectedText);
        holder.checkMarkImage = (ImageView) convertView.findViewById(R.id.cellCheckMarkImage);
        holder.batteryIcon = (ImageView)convertView.findViewById(R.id.img_battery_icon);
        holder.batteryText = (TextView)convertView.findViewById(R.id.text_battery_volt);
        holder.rssiIcon = (ImageView)convertView.findViewById(R.id.img_signal_icon);
        holder.rssiText = (TextView)convertView.findViewById(R.id.text_signal);

        // Group 1 holds PTDevice rows; every other group holds Bean rows.
        if (groupPosition == 1) {
            String deviceName = finalPTDevice.getName();
            // A saved name, looked up by the device identifier, takes precedence over the name the
            // device reports.
            String savedName = BeanDataModel.getInstance().getNameForDevice(finalPTDevice.getIdentifier());
            if (savedName != null) {
                holder.beanNameView.setText(BeanDataModel.getInstance().getNameForDevice(finalPTDevice.getIdentifier()));
            } else {
                holder.beanNameView.setText(deviceName);
            }

                holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(context, ConfigureActivity.class);
                    // PTDevice rows hand the settings screen only the identifier, under the
                    // DEVICE_ID key.
                    settingsIntent.putExtra("DEVICE_ID", finalPTDevice.getIdentifier());
                    context.startActivity(settingsIntent);
                }
            });

            // This is a case-sensitive substring test, so any name containing "Feed" gets the
            // feeder icon.
            if (finalPTDevice.getName().contains("Feed"))
                holder.beanTypeImage.setImageResource(R.drawable.pet_tutor_feeder);
            else
                holder.beanTypeImage.setImageResource(R.drawable.pt_accessory_icon);

            String ptDeviceAddress = finalPTDevice.getDevice().getAddress();

            // Here the connection state is looked up by the Bluetooth address of the underlying
            // device.
            if (BeanDataModel.getInstance().deviceIsConnectedCypress(ptDeviceAddress)) {
                holder.isConnected = true;

                holder.checkMarkImage.setImageResource(R.drawable.check_mark);
                holder.connectedText.setText(R.string.connected);
            } else {
                holder.checkMarkImage.setImageResource(R.drawable.check_mark_gray);
                holder.isConnected = false;

                holder.connectedText.setText(R.string.not_connected);
            }
            // The listener is replaced on every bind, so a recycled view always acts on the device
            // that is bound to it now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap checks the connection state by identifier, whereas the row's display
                    // above checked it by address.
                    if (!BeanDataModel.getInstance().deviceIsConnectedCypress(finalPTDevice.getIdentifier())) {

                        ringProgressDialog.setMessage(AppUtils.getStringFromID(context, R.string.msg_connecting_to_devices));
                        ringProgressDialog.setIndeterminate(true);
                        ringProgressDialog.show();

                        // The dialog was shown just before this call and is dismissed by either
                        // callback.
                        finalPTDevice.connectToDevice(context, new CypressConnectCallback() {
                            @Override
                            public void deviceDidConnect(PTDevice device) {
                                Log.d("PT", "Device Connected: " + device.getName());
                                ringProgressDialog.dismiss();

                                // deviceDidConnect may arrive off the main thread, so the row is
                                // updated on the UI thread. Each view update is guarded on its
                                // own, so a failure on the first update still lets the second one
                                // run.
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            holder.connectedText.setText(R.string.connected);
                                        } catch (Exception e) {
                                            Log.e("PT", "Only original thread that created view can touch its views");
                                        }
                                        try {
                                            holder.checkMarkImage.setImageResource(R.drawable.check_mark);
                                        } catch (Exception e) {
                                            Log.e("PT", "Only original thread that created view can touch its views");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void deviceDisconnected(PTDevice device) {
                                Log.d("PT", "Device Disconnected: " + device.getName());

                                // A device in training mode is reconnected as soon as it drops.
                                if (device.mIsTrainingMode) {
                                    device.reconnect();
                                }

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    // Dismissed on the UI thread, as in deviceDidConnect, since
                                    // the callback may arrive on another thread.
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {

                        // The device is disconnected only when it holds a GATT connection;
                        // otherwise the tap leaves the row unchanged.
                        if (finalPTDevice.mBluetoothGatt != null) {

                            finalPTDevice.disconnect();

                            holder.checkMarkImage.setImageResource(R.drawable.check_mark_gray);
                            holder.connectedText.setText(R.string.not_connected);
                            BeanDataModel.getInstance().getConnectedFeeders().remove(finalBean);
                            ringProgressDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            // Bean rows look up their saved name by Bluetooth address rather than by an
            // identifier.
            String beanName = finalBean.getDevice().getName();
            String savedName = BeanDataModel.getInstance().getNameForDevice(finalBean.getDevice().getAddress());
            if (savedName != null)
                holder.beanNameView.setText(BeanDataModel.getInstance().getNameForDevice(finalBean.getDevice().getAddress()));
            else
                holder.beanNameView.setText(beanName);
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(context, ConfigureActivity.class);
                    // Bean rows pass the whole Bean under BEAN_TO_CONFIGURE, unlike PTDevice rows,
                    // which pass only an ID.
                    settingsIntent.putExtra("BEAN_TO_CONFIGURE", finalBean);
                    context.startActivity(settingsIntent);
                }
            });
            // An exact match that ignores case, unlike the substring test used for PTDevice names.
            if (beanName.equalsIgnoreCase("PetTutor Feeder"))
                holder.beanTypeImage.setImageResource(R.drawable.pet_tutor_feeder);
            else
                holder.beanTypeImage.setImageResource(R.drawable.pt_accessory_icon);

            // For Beans the state comes from the Bean itself, not from the data model.
            if (finalBean.isConnected()) {
                holder.isConnected = true;
                holder.checkMarkImage.setImageResource(R.drawable.check_mark);
                holder.connectedText.setText(R.string.connected);
            } else {
                holder.checkMarkImage.setImageResource(R.drawable.check_mark_gray);
                holder.isConnected = false;
                holder.connectedText.setText(R.string.not_connected);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!finalBean.isConnected()) {
                        Log.e("PT", "Try to connect Pressed...");

                        ringProgressDialog.setMessage(AppUtils.getStringFromID(context, R.string.msg_connecting_to_devices));
                        ringProgressDialog.setIndeterminate(true);
                        ringProgressDialog.show();

                        // The dialog is shown before connecting, and every callback path below
                        // dismisses it. Each tap starts a fresh count of three attempts.
                        holder.trialCount = 0;
                        tryToConnectToBean(finalBean, context, holder);
                    } else {
                        Log.e("PT", "Try to Disconnect Pressed...");

                        // The row switches to not-connected and leaves the connected list at once,
                        // without waiting for a disconnect callback.
                        finalBean.disconnect();

                        holder.checkMarkImage.setImageResource(R.drawable.check_mark_gray);
                        holder.connectedText.setText(R.string.not_connected);
                        BeanDataModel.getInstance().getConnectedFeeders().remove(finalBean);
                        ringProgressDialog.dismiss();
                    }
                }
            });
        }

        // Stays 0 when the row has no device, which falls into the strongest band below.
        float rssi = 0.0f;

        if(finalBean != null) {
            // Bean RSSI is kept in the data model as a string keyed by address; it is shown as is
            // and then parsed to choose the icon.
            String rssiString = BeanDataModel.getInstance().getRSSIForDevice(finalBean.getDevice().getAddress());
            holder.rssiText.setText(rssiString);
            rssi = Float.parseFloat(rssiString);
        } else if (finalPTDevice != null) {
            rssi = finalPTDevice.getRSSI();
            // The cast drops the fraction toward zero, so -63.7 is shown as "-63".
            String rssiString = (int) rssi + "";
            holder.rssiText.setText(rssiString);
        } else {
            holder.rssiText.setText(AppUtils.getStringFromID(context, R.string.n_a));
        }

        Log.i("RSSI G3", rssi+"");

        // Five bands with upper bounds -86, -72, -58 and -44. For example, -60 is above -72 but at
        // or below -58, so it gets signal3; anything above -44 gets signal5.
        if(rssi <= -86.0f){
            holder.rssiIcon.setImageResource(R.drawable.signal1);
        } else if(rssi <= -72.0f) {
            holder.rssiIcon.setImageResource(R.drawable.signal2);
        } else if(rssi <= -58.0f) {
            holder.rssiIcon.setImageResource(R.drawable.signal3);
        } else if(rssi <= -44.0f) {
            holder.rssiIcon.setImageResource(R.drawable.signal4);
        } else {
            holder.rssiIcon.setImageResource(R.drawable.signal5);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same group-to-list mapping as getChild, so both calls index the same list.
        if (groupPosition == 0)
            return BeanDataModel.getInstance().getAvailableFeeders().size();
        else if (groupPosition == 1)
            return BeanDataModel.getInstance().getAvailableCypress().size();
        else
            return BeanDataModel.getInstance().getAvailableClickers().size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        return headersList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return headersList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {

            // Header rows are inflated with no parent and reuse convertView when the list supplies
            // one.
            convertView = inflater.inflate(R.layout.list_header, null);
        }

        TextView listHeader = (TextView) convertView.findViewById(R.id.list_header_title);
        listHeader.setText(headerTitle);

        ExpandableListView eLV = (ExpandableListView) parent;
        // Every group is expanded each time its header is bound, so the groups stay open and the
        // headers act as labels.
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows must be selectable for the list to deliver taps, though the row click listeners set
        // in getChildView do the actual work.
        return true;
    }

    /**
     * One Holder belongs to each row view and is reused when the list recycles that view.
     */
    public class Holder {
        /**
         * Counts the connect attempts made since the last tap on this row; tryToConnectToBean
         * stops after three.
         */
        int trialCount = 0;
        TextView beanNameView;
        ImageView beanTypeImage;
        ImageButton settingsButton;
        TextView connectedText;
        ImageView checkMarkImage;
        ImageView batteryIcon;
        TextView batteryText;
        ImageView rssiIcon;
        TextView rssiText;

        boolean isConnected;
    }

    /**
     * Each failure reported by connectBean re-enters this method from deviceConnectionFailed, so
     * the attempts run one after another, never in parallel.
     */
    void tryToConnectToBean(final Bean bean, final Context context, final Holder holder) {
        // A tap allows at most three connect attempts. The counter is raised before each
        // attempt and is reset only by the row's tap, so the count of a recycled row view does
        // not carry over between clicks or devices.
        if (holder.trialCount < 3) {
            holder.trialCount += 1;
            Log.d("Bean", "Trying to connect to " + bean.getDevice().getName());
            // The data model performs the connection and reports the outcome through this
            // callback.
            BeanDataModel.getInstance().connectBean(bean, new ConnectCallback() {
                @Override
                public void deviceDidConnect(Bean connectedBean) {
                    ringProgressDialog.dismiss();
                    Log.d("Bean", "Connected");
                    holder.checkMarkImage.setImageResource(R.drawable.check_mark);
                    holder.connectedText.setText(R.string.connected);
                    // The battery fields are filled in only after a successful connect.
                    readBatteryLevel(holder, bean);

                    // A Bean with no saved name opens the settings screen right after its first
                    // connect, so it can be set up.
                    if (BeanDataModel.getInstance().getNameForDevice(bean.getDevice().getAddress()) == null) {
                        Intent configIntent = new Intent(context, ConfigureActivity.class);
                        configIntent.putExtra("BEAN_TO_CONFIGURE", bean);
                        context.startActivity(configIntent);
                    }
                }

                @Override
                public void deviceConnectionFailed(Bean failedBean) {
                    // Retries with the same holder, whose counter has already been raised; after
                    // the third failure the else branch ends the attempts.
                    tryToConnectToBean(bean, context, holder);
                }

                @Override
                public void deviceDisconnected(Bean disconnectedBean) {
                    Log.d("Bean", "Disconnected");

                    ringProgressDialog.dismiss();

                }

                @Override
                public void deviceMessageReceived(byte[] data) {

                    String message = new String(data);
                    Log.d("Bean", "Received: " + message);

                    // Messages, scratch changes, disconnects and errors also dismiss the dialog,
                    // so any callback except a connection failure ends the wait.
                    ringProgressDialog.dismiss();

                }

                @Override
                public void deviceScratchChanged(ScratchBank bank, byte[] data) {
                    ringProgressDialog.dismiss();
                }

                @Override
                public void deviceConnectError(BeanError error) {
                    Log.d("Bean", "Error: " + error);

                    ringProgressDialog.dismiss();

                }
            });
        } else {

            // Reached on the fourth call for a tap, after three failed attempts: the dialog closes
            // and the user sees a toast.
            ringProgressDialog.dismiss();

            Log.d("Bean", "Connection Failed");
            Toast.makeText(context, "Unable to connect to device. Please try again. A low battery can also cause connection issues.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A non-null Bean is asked for its voltage asynchronously, and the result updates the given
     * holder; a null Bean shows an empty battery and N/A at once.
     */
    void readBatteryLevel(final Holder holder, final Bean bean){
        if(bean != null) {
            bean.readBatteryLevel(new Callback<BatteryLevel>() {
                @Override
                public void onResult(BatteryLevel batteryLevel) {
                    // Voltage bands: at or below 2 gives battery0, 2.2 gives battery1, 2.5 gives
                    // battery2 and 2.8 gives battery3, with battery4 above that. For example, 2.4
                    // V shows "2.40" and battery2.
                    float volts = batteryLevel.getVoltage();
                    Log.d("Bean", "Battery level: " + String.format("%.2f", volts));

                    // The text and the icon are updated in separate try blocks, so a failure on
                    // one still lets the other update.
                    try {
                        String battText = String.format("%.2f", volts);
                        holder.batteryText.setText(battText);
                    } catch (Exception e){
                        Log.d("Bean", "Exception of type: " + String.valueOf(e.getClass()) + " : " + e.getLocalizedMessage());
                    }

                    try {
                        if (volts <= 2) {
                            holder.batteryIcon.setImageResource(R.drawable.battery0);
                        } else if (volts <= 2.2) {
                            holder.batteryIcon.setImageResource(R.drawable.battery1);
                        } else if (volts <= 2.5) {
                            holder.batteryIcon.setImageResource(R.drawable.battery2);
                        } else if (volts <= 2.8) {
                            holder.batteryIcon.setImageResource(R.drawable.battery3);
                        } else {
                            holder.batteryIcon.setImageResource(R.drawable.battery4);
                        }
                    } catch (Exception e){
                        Log.d("Bean", "Exception of type: " + String.valueOf(e.getClass()) + " : " + e.getLocalizedMessage());
                    }
                }
            });
        } else {
            holder.batteryIcon.setImageResource(R.drawable.battery0);
            holder.batteryText.setText(AppUtils.getStringFromID(context, R.string.n_a));
        }
    }

    /**
     * True when any of the three lists is non-null and non-empty. For example, empty feeder and
     * clicker lists with one PTDevice still give true. Any exception from the data model gives
     * false.
     */
    public boolean isAnyDeviceAvailable() {

        try {
            List<Bean> g2FeederList = BeanDataModel.getInstance().getAvailableFeeders();
            List<PTDevice> g3DevicesList = BeanDataModel.getInstance().getAvailableCypress();
            List<Bean> g2ClickerList = BeanDataModel.getInstance().getAvailableClickers();

            if ((g2FeederList != null && g2FeederList.size() > 0) || (g3DevicesList != null && g3DevicesList.size() > 0) || (g2ClickerList != null && g2ClickerList.size() > 0)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            //  ignore this exception
        }
        return false;
    }
}
