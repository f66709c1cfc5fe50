/*
 * Scans for Bean devices over Bluetooth and lists them, letting a tap either connect to a device
 * and open its details screen or disconnect it. Discovered beans and their RSSI go into the
 * BeanDataModel singleton, which SettingsListAdapter reads for its count and rows, so each
 * discovery is followed by notifyDataSetChanged. Both taps and drawn rows index the model's
 * available-devices list by position. Connecting shows a non-cancelable dialog, which each
 * connection outcome hides. Discovery restarts on completion until the screen is destroyed or the
 * back control cancels it.
 */
package com.cysafen.pettutorblu.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysafen.pettutorblu.DeviceDetailsActivity;
import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanDiscoveryListener;
import com.punchthrough.bean.sdk.BeanListener;
import com.punchthrough.bean.sdk.BeanManager;
import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.ScratchBank;

public class SettingsActivity extends AppCompatActivity{

    ListView settingsListView;
    SettingsListAdapter settingsListAdapter;
    BeanDiscoveryListener beanDiscoveryListener;
    /**
     * Owned by this activity and separate from the adapter's dialog; it is shown only while a
     * connection attempt is pending.
     */
    ProgressDialog ringProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Saved names are shown over the advertised ones, so they are loaded as on the device list.
        BeanDataModel.getInstance().setContext(this);
        // setContext is called first so that the model has a context when it loads the names.
        BeanDataModel.getInstance().loadCustomNames();
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setCanceledOnTouchOutside(false);

        settingsListView = (ListView) findViewById(R.id.settingsListView);
        // Captured because inside the anonymous listeners this refers to the listener, while
        // connect and the Intent need the activity.
        final SettingsActivity activity = this;
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The click position maps to the same Bean the row shows, because getView reads
                // this list at the same index.
                final Bean bean = BeanDataModel.getInstance().getAvailableDevices().get(position);
                Log.d("Bean", "Clicked on: " + bean.getDevice().getName());
                // The tapped row's label is set directly on its view, without going through the
                // adapter.
                final TextView statusView = (TextView) view.findViewById(R.id.cellFeederStatus_settings);
                if(bean.isConnected()){
                    // The label changes at once, without waiting for onDisconnected, which sets it
                    // too.
                    bean.disconnect();
                    statusView.setText("Not Connected");
                }else{
                    ringProgressDialog.setMessage("Connecting...");
                    ringProgressDialog.show();
                    bean.connect(activity, new BeanListener() {
                        @Override
                        public void onConnected() {
                            // Registered in the model before the details screen starts; the beanId
                            // extra carries the device address, the same key InstallActivity uses
                            // to look up a connected bean.
                            BeanDataModel.getInstance().tryToAddConnectedFeeder(bean);
                            statusView.setText("Connected");
                            Intent detailsIntent = new Intent(activity, DeviceDetailsActivity.class);
                            detailsIntent.putExtra("beanId", bean.getDevice().getAddress());
                            startActivity(detailsIntent);
                            ringProgressDialog.hide();
                        }

                        @Override
                        public void onConnectionFailed() {
                            // Looks up the same status view as statusView.
                            TextView failedView = (TextView) view.findViewById(R.id.cellFeederStatus_settings);
                            failedView.setText("Not Connected");
                            ringProgressDialog.hide();
                        }

                        @Override
                        public void onDisconnected() {
                            ((TextView) view.findViewById(R.id.cellFeederStatus_settings)).setText("Not Connected");
                            ringProgressDialog.hide();
                        }

                        @Override
                        public void onSerialMessageReceived(byte[] bytes) {

                        }

                        @Override
                        public void onScratchValueChanged(ScratchBank scratchBank, byte[] bytes) {

                        }

                        @Override
                        public void onReadRemoteRssi(int rssi) {
                            Log.d("Bean", "Read Remote RSSI");
                        }

                        @Override
                        public void onError(BeanError beanError) {
                            ((TextView) view.findViewById(R.id.cellFeederStatus_settings)).setText("Not Connected");
                            Log.d("Bean", "Error connecting: " + beanError.toString());
                            ringProgressDialog.hide();
                        }
                    });
                }
            }
        });
        settingsListAdapter = new SettingsListAdapter(this);
        settingsListView.setAdapter(settingsListAdapter);

        beanDiscoveryListener = new BeanDiscoveryListener() {
            @Override
            public void onBeanDiscovered(Bean bean, int rssi) {
                // Each discovery records the bean and its RSSI as text keyed by address (rssi -60
                // is stored as "-60"), and then redraws the list.
                BeanDataModel.getInstance().tryToAddAvailableBean(bean);
                BeanDataModel.getInstance().addRSSIForDevice(bean.getDevice().getAddress(), "" + rssi);
                settingsListAdapter.notifyDataSetChanged();
                Log.d("BeanManager", "Found bean named: " + bean.getDevice().getName());
            }

            @Override
            public void onDiscoveryComplete() {
                Log.d("BeanManager:", "Device Search Complete. Starting search again...");
                // Starting again on completion keeps scanning for as long as this screen is open;
                // backToMainPressed cancels it, and a destroyed screen starts no further round.
                if (!isDestroyed()) {
                    findBeans();
                }
            }
        };
        findBeans();
    }

    /**
     * Every round, including the restarts, reports to the same listener field.
     */
    private void findBeans() {
        Log.d("Bean Manager", "Starting to look for beans...");
        BeanManager.getInstance().startDiscovery(beanDiscoveryListener);
    }

    public void backToMainPressed(View view) {
        // Discovery is stopped before finishing; leaving the screen any other way relies on the
        // isDestroyed check in onDiscoveryComplete.
        BeanManager.getInstance().cancelDiscovery();
        finish();
    }
}
