/*
 * Fills an expandable list with the devices found by the BeanDataModel singleton. Group 0 holds
 * feeders and group 2 holds clickers, both Bean objects, and group 1 holds Cypress PTDevice
 * objects; child rows read these lists again on every call. Each row shows a name, preferring a
 * saved name, plus a type icon, the connection state and a signal-strength icon. Tapping a row
 * connects or disconnects the device, and the settings button opens ConfigureActivity. One shared
 * ProgressDialog covers connection attempts: Bean connects go through tryToConnectToBean with
 * retries, and a successful Bean connection starts a battery read that fills the same row's
 * battery views.
 */
package com.cysafen.pettutorblu.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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

public class ConnectExpandableListAdapter extends BaseExpandableListAdapter implements
        Constants, KeyConstants {

    /**
     * Header titles come from HEADER_LIST, inherited through Constants, and the group count is its
     * size. getChild and getChildrenCount map position 0 to feeders, 1 to Cypress devices and any
     * other position to clickers, so the titles must be in that order to label the right rows.
     */
    private List<String> headersList = HEADER_LIST;
    private LayoutInflater inflater = null;
    private Context context;
    Handler mHandler;
    Runnable mRun;
    /**
     * A single dialog is shared by every row. It is made non-cancelable, so the user cannot close
     * it; only the dismiss calls in the connection callbacks and the disconnect paths close it.
     */
    final ProgressDialog ringProgressDialog;

    /**
     * The context is later cast to Activity for runOnUiThread in the Cypress callbacks, so it must
     * be an Activity.
     */
    public ConnectExpandableListAdapter(Context context) {
        this.context = context;
        ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setCanceledOnTouchOutside(false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The nested ternary applies the same group mapping as getChildrenCount: 0 gives feeders,
        // 1 gives Cypress devices, anything else gives clickers.
        return (groupPosition == 0) ? (BeanDataModel.getInstance().getAvailableFeeders().get(childPosition)) : (
                groupPosition == 1) ? (BeanDataModel.getInstance()
                .getAvailableCypress().get(childPosition)) : (
                BeanDataModel.getInstance().getAvailableClickers().get(childPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the position, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A Holder is created once per inflated row and stored as its tag. A recycled row brings
        // back its old Holder, including trialCount and isConnected, which the code below
        // overwrites or resets.
        final Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.connect_cell_layout, parent, false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Bean tmpBean = null;
        PTDevice tmpPTDevice = null;

        // Exactly one of tmpBean and tmpPTDevice is set, depending on the group. The size checks
        // leave both null when the group's list is empty.
        if (groupPosition == 0) {
            if (BeanDataModel.getInstance().getAvailableFeeders().size() > 0) {
                tmpBean = BeanDataModel.getInstance().getAvailableFeeders().get(childPosition);
            }
        } else if (groupPosition == 1) {
            if (BeanDataModel.getInstance().getAvailableCypress().size() > 0) {
                tmpPTDevice = BeanDataModel.getInstance().getAvailableCypress().get(childPosition);
            }
        } else {
            if (BeanDataModel.getInstance().getAvailableClickers().size() > 0) {
                tmpBean = BeanDataModel.getInstance().getAvailableClickers().get(childPosition);
            }
        }

        // These final copies exist because the anonymous click listeners and callbacks below
        // capture them.
        final Bean finalBean = tmpBean;
        final PTDevice finalPTDevice = tmpPTDevice;

        // The views are looked up on every bind, including for recycled rows, so the Holder always
        // points at this row's children.
        holder.beanNameView= (TextView) convertView.findViewById(R.id.cellFeederName);
        holder.beanTypeImage = (ImageView) convertView.findViewById(R.id.cellFeederIcon);
        holder.settingsButton = (ImageButton) convertView.findViewById(R.id.img_btn_setting);
        holder.connectedText = (TextView) convertView.findViewById(R.id.cellConnectedText);
        holder.checkMarkImage = (ImageView) convertView.findViewById(R.id.cellCheckMarkImage);
        holder.batteryIcon = (ImageView) convertView.findViewById(R.id.img_battery_icon);
        holder.batteryText = (TextView) convertView.findViewById(R.id.text_battery_volt);
        holder.rssiIcon = (ImageView) convertView.findViewById(R.id.img_signal_icon);
        holder.rssiText = (TextView) convertView.findViewById(R.id.text_signal);

        if (groupPosition == 1) {
            String deviceName = finalPTDevice.getName();
            // Cypress saved names are keyed by the device identifier, while Bean rows look them up
            // by MAC address.
            String savedName = BeanDataModel.getInstance().getNameForDevice(finalPTDevice.getIdentifier());
            if (savedName != null) {
                holder.beanNameView.setText(BeanDataModel.getInstance().getNameForDevice(finalPTDevice.getIdentifier()));
            } else {
                holder.beanNameView.setText(deviceName);
            }

            holder.settingsButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(context, ConfigureActivity.class);
                    // Cypress rows pass only the identifier under "DEVICE_ID", while Bean rows
                    // pass the Bean object under "BEAN_TO_CONFIGURE". The two row kinds therefore
                    // reach ConfigureActivity with different extra keys.
                    settingsIntent.putExtra("DEVICE_ID", finalPTDevice.getIdentifier());
                    context.startActivity(settingsIntent);
                }
            });

            // Cypress rows choose the feeder icon when the advertised name contains "Feed"
            // anywhere. Bean rows need the whole name to equal "PetTutor Feeder", ignoring case.
            if (finalPTDevice.getName().contains("Feed")) {
                holder.beanTypeImage.setImageResource(R.drawable.pet_tutor_feeder);
            } else {
                holder.beanTypeImage.setImageResource(R.drawable.pt_accessory_icon);
            }

            String ptDeviceAddress = finalPTDevice.getDevice().getAddress();
            // The displayed state comes from the model's record of connected Cypress devices,
            // looked up by the device's Bluetooth address.
            if (BeanDataModel.getInstance().deviceIsConnectedCypress(ptDeviceAddress)) {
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
                    // This tap toggles the connection. When the model does not report the device
                    // as connected, it shows the dialog and starts a connection whose callbacks
                    // update this row's Holder. Otherwise it takes the disconnect branch.
                    if (!BeanDataModel.getInstance().deviceIsConnectedCypress(finalPTDevice.getIdentifier())) {
                        ringProgressDialog.setMessage(AppUtils.getStringFromID(context, R.string.msg_connecting_to_devices));
                        ringProgressDialog.setIndeterminate(true);
                        ringProgressDialog.show();
                        finalPTDevice.connectToDevice(context, new CypressConnectCallback() {
                            @Override
                            public void deviceDidConnect(PTDevice ptDevice) {
                                Log.d("PT", "Device Connected: " + ptDevice.getName());
                                // Only the dialog is dismissed here. The row's text and check mark
                                // are updated through runOnUiThread below.
                                ringProgressDialog.dismiss();
                                // The callback may come on a Bluetooth thread, so the row is
                                // updated on the UI thread. Each view update has its own try block,
                                // so a failure on one view does not skip the other.
                                ((Activity)context).runOnUiThread(new Runnable() {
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
                            public void deviceDisconnected(PTDevice ptDevice) {
                                Log.d("PT", "Device Disconnected: " + ptDevice.getName());
                                // In training mode a dropped connection immediately starts a
                                // reconnect. The dialog is still dismissed either way.
                                if (ptDevice.mIsTrainingMode) {
                                    ptDevice.reconnect();
                                }
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        // The disconnect only happens when the device holds a GATT handle; without
                        // one, tapping a connected row changes nothing.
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
            //read bean name and update views
            String beanName = finalBean.getDevice().getName();
            // Bean rows key saved names by the MAC address of the underlying Bluetooth device, and
            // fall back to the advertised name when none is stored.
            String savedName = BeanDataModel.getInstance().getNameForDevice(finalBean.getDevice().getAddress());
            if (savedName != null) {
                holder.beanNameView.setText(BeanDataModel.getInstance().getNameForDevice(finalBean.getDevice().getAddress()));
            } else {
                holder.beanNameView.setText(beanName);
            }
            holder.settingsButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(context, ConfigureActivity.class);
                    settingsIntent.putExtra("BEAN_TO_CONFIGURE", finalBean);
                    context.startActivity(settingsIntent);
                }
            });

            // The comparison ignores case, so "pettutor feeder" also gets the feeder icon; any
            // other name gets the accessory icon.
            if (beanName.equalsIgnoreCase("PetTutor Feeder")) {
                holder.beanTypeImage.setImageResource(R.drawable.pet_tutor_feeder);
            } else {
                holder.beanTypeImage.setImageResource(R.drawable.pt_accessory_icon);
            }

            //read connection status and update views
            if (finalBean.isConnected()) {

                // isConnected records the state shown at bind time. The tap handler below checks
                // the live Bean state instead of this field.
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
                    // Each fresh tap on a disconnected Bean resets trialCount to 0, so every tap
                    // gets a full set of attempts even though the Holder is recycled.
                    if (!finalBean.isConnected()){
                        Log.e("PT", "Try to connect Pressed...");
                        ringProgressDialog.setMessage(AppUtils.getStringFromID(context, R.string.msg_connecting_to_devices));
                        ringProgressDialog.setIndeterminate(true);
                        ringProgressDialog.show();
                        holder.trialCount = 0;
                        tryToConnectToBean(finalBean, context, holder);
                    } else {
                        Log.e("PT", "Try to Disconnect Pressed...");
                        // The views and the connected-feeders list are updated right away, without
                        // waiting for a disconnect callback.
                        finalBean.disconnect();
                        holder.checkMarkImage.setImageResource(R.drawable.check_mark_gray);
                        holder.connectedText.setText(R.string.not_connected);
                        BeanDataModel.getInstance().getConnectedFeeders().remove(finalBean);
                        ringProgressDialog.dismiss();
                    }




                }
            });
        }
        // Bean rows parse the RSSI string stored in the model. Cypress rows take getRSSI and show
        // it truncated to an int, for example -71.6 is shown as "-71". With no device the text
        // reads n/a and rssiValue stays 0.0, which selects the strongest icon.
        float rssiValue = 0.0f;
        if ( finalBean != null ) {
            String rssiString = BeanDataModel.getInstance().getRSSIForDevice(finalBean.getDevice().getAddress());
            holder.rssiText.setText(rssiString);
            rssiValue = Float.parseFloat(rssiString);
        } else if (finalPTDevice != null) {
            rssiValue = finalPTDevice.getRSSI();
            String rssiString = (int) rssiValue + "";
            holder.rssiText.setText(rssiString);
        } else {
            holder.rssiText.setText(AppUtils.getStringFromID(context, R.string.n_a));
        }
        Log.i("RSSI G3", rssiValue + "");

        // Each threshold is an inclusive upper bound, in steps of 14. For example, -80 is not ≤
        // -86 but is ≤ -72, so it gets signal2. -44 gets signal4, while -43 and the 0.0 default
        // get signal5.
        if (rssiValue <= -86) {
            holder.rssiIcon.setImageResource(R.drawable.signal1);
        } else if (rssiValue <= -72) {
            holder.rssiIcon.setImageResource(R.drawable.signal2);
        } else if (rssiValue <= -58) {
            holder.rssiIcon.setImageResource(R.drawable.signal3);
        } else if (rssiValue <= -44) {
            holder.rssiIcon.setImageResource(R.drawable.signal4);
        } else {
            holder.rssiIcon.setImageResource(R.drawable.signal5);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This uses the same group-to-list mapping as getChild, so the row counts match the lists
        // getChildView indexes into.
        return (groupPosition == 0) ? (BeanDataModel.getInstance().getAvailableFeeders().size()) : (
                groupPosition == 1) ? (BeanDataModel.getInstance()
                .getAvailableCypress().size()) : (BeanDataModel.getInstance().getAvailableClickers().size());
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null ) {
            // With no reusable header view, the layout is inflated without a parent.
            convertView = inflater.inflate(R.layout.list_header, null);
        }

        TextView listHeader = (TextView) convertView.findViewById(R.id.list_header_title);
        listHeader.setText(headerTitle);

        ExpandableListView eLV = (ExpandableListView) parent;
        // Every header draw calls expandGroup, so all groups show expanded and a collapsed group
        // opens again the next time its header is drawn.
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * This per-row cache holds the looked-up child views, plus trialCount for the Bean retry loop
     * and isConnected for the state shown at bind time.
     */
    public class Holder {
        ImageView beanTypeImage;
        TextView beanNameView;
        ImageButton settingsButton;
        TextView connectedText;
        ImageView checkMarkImage;
        ImageView batteryIcon;
        TextView batteryText;
        ImageView rssiIcon;
        TextView rssiText;
        int trialCount = 0;
        boolean isConnected;
    }

    /**
     * Makes at most three attempts for each tap on a row. Each deviceConnectionFailed re-enters
     * here, and once trialCount reaches 3 the next call shows the failure toast and dismisses the
     * dialog. trialCount is stored on the recycled Holder; the row's tap sets it back to 0.
     */
    void tryToConnectToBean(final Bean bean, final Context context, final Holder holder) {
        if (holder.trialCount < 3) {
            holder.trialCount++;
            Log.d("Bean", "Trying to connect to " + bean.getDevice().getName());
            // Every callback except deviceConnectionFailed dismisses the dialog. A failure instead
            // keeps the dialog up while the next attempt starts with the same Holder.
            BeanDataModel.getInstance().connectBean(bean, new ConnectCallback() {
                @Override
                public void deviceDidConnect(Bean connectedBean) {
                    ringProgressDialog.dismiss();
                    Log.d("Bean", "Connected");
                    holder.checkMarkImage.setImageResource(R.drawable.check_mark);
                    holder.connectedText.setText(R.string.connected);
                    // The battery read fills this same row's battery views once the voltage
                    // arrives.
                    readBatteryLevel(holder, bean);
                    // A Bean with no saved name opens ConfigureActivity as soon as it connects,
                    // passing the Bean under the same key the settings button uses.
                    if ( BeanDataModel.getInstance().getNameForDevice(bean.getDevice().getAddress()) == null ) {
                        Intent configIntent = new Intent(context, ConfigureActivity.class);
                        configIntent.putExtra("BEAN_TO_CONFIGURE", bean);
                        context.startActivity(configIntent);
                    }
                }

                @Override
                public void deviceConnectionFailed(Bean failedBean) {
                    // Re-entering with the same Holder lets trialCount keep counting across
                    // attempts. For example, after the third failure the count is 3, so this call
                    // takes the else branch.
                    tryToConnectToBean(bean, context, holder);
                }

                @Override
                public void deviceDisconnected(Bean disconnectedBean) {
                    Log.d("Bean", "Disconnected");
                    ringProgressDialog.dismiss();
                }

                @Override
                public void deviceMessageReceived(byte[] bytes) {
                    String message = new String(bytes);
                    Log.d("Bean", "Received: " + message);
                    ringProgressDialog.dismiss();
                }

                @Override
                public void deviceScratchChanged(ScratchBank scratchBank, byte[] bytes) {
                    ringProgressDialog.dismiss();
                }

                @Override
                public void deviceConnectError(BeanError beanError) {
                    Log.d("Bean", "Error: " + beanError);
                    ringProgressDialog.dismiss();
                }
            });
        } else {
            // This point is reached only after the attempts for this tap are used up. It closes
            // the dialog and tells the user with a long toast.
            ringProgressDialog.dismiss();
            Log.d("Bean", "Connection Failed");
            Toast.makeText(context, "Unable to connect to device. Please try again. A low battery can also cause connection issues.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The voltage arrives asynchronously through the Bean callback. A null bean instead sets the
     * empty-battery icon and n/a text right away.
     */
    void readBatteryLevel(final Holder holder, Bean bean) {
        if (bean != null) {
            bean.readBatteryLevel(new Callback<BatteryLevel>() {
                @Override
                public void onResult(BatteryLevel batteryLevel) {
                    float volts = batteryLevel.getVoltage();
                    Log.d("Bean", "Battery level: " + String.format("%.2f", volts));

                    // The text and the icon are updated in separate try blocks, so an exception
                    // while setting one does not skip the other.
                    try {
                        String subString = String.format("%.2f", volts);
                        holder.batteryText.setText(subString);
                    } catch (Exception e) {
                        Log.d("Bean", "Exception of type: " + e.getClass() + " : " + e.getLocalizedMessage());
                    }

                    try {
                        // Each threshold is an inclusive upper bound in volts. For example, 2.3 V
                        // is above 2.2 but ≤ 2.5, so it gets battery2. 2.8 V gets battery3 and
                        // 2.81 V gets battery4.
                        if (volts <= 2.0) {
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
                    } catch (Exception e) {
                        Log.d("Bean", "Exception of type: " + e.getClass() + " : " + e.getLocalizedMessage());
                    }
                }
            });
        } else {
            holder.batteryIcon.setImageResource(R.drawable.battery0);
            holder.batteryText.setText(AppUtils.getStringFromID(context, R.string.n_a));
        }
    }


    /**
     * Returns true when any of the three device lists is non-empty. A null list counts as empty,
     * and an exception thrown while fetching the lists makes the method return false.
     */
    public boolean isAnyDeviceAvailable() {
        try {
            List<Bean> g2FeederList = BeanDataModel.getInstance().getAvailableFeeders();
            List<PTDevice> g3DevicesList = BeanDataModel.getInstance().getAvailableCypress();
            List<Bean> g2ClickerList = BeanDataModel.getInstance().getAvailableClickers();

            if ((g2FeederList != null && g2FeederList.size() > 0) ||
                    (g3DevicesList != null && g3DevicesList.size() > 0) ||
                    (g2ClickerList != null && g2ClickerList.size() > 0)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }
}
