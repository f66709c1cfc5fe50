/*
 * Finds nearby pet-training Bluetooth devices of two kinds and lets the user move on to training
 * once one is connected. Bean discovery runs in a loop: each finished round starts the next while
 * the shared data model's flag allows it and the screen is alive. Each found bean goes into the
 * singleton model with its signal strength, and the list adapter then redraws. In parallel the
 * activity binds CypressService; once bound, the service is initialized, handed to the model and
 * told to scan. Its broadcasts, received only between onResume and onPause, also trigger redraws.
 * Training opens only when the model holds a connected feeder, clicker or Cypress device.
 */
package com.cysafen.pettutorblu.connection;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.generation.three.CypressService;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.training.TrainingActivity;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanDiscoveryListener;
import com.punchthrough.bean.sdk.BeanManager;

public class ConnectDevices extends AppCompatActivity implements Constants {

    /**
     * Set when binding completes and cleared on service disconnect and in onDestroy, so every use
     * checks it for null.
     */
    CypressService cypressService;

    /**
     * Remembers the last connect or disconnect broadcast, so repeated ACTION_CONNECTED broadcasts
     * redraw the list only once until a disconnect arrives.
     */
    boolean mConnectState;

    boolean cypressServiceConnected;

    BeanDiscoveryListener beanDiscoveryListener;
    ExpandableListView beansListView;
    ConnectExpandableListAdapter beansListAdapter;
    ProgressBar searchingProgressBar;

    /**
     * Limits the "no device found" alert to one showing per instance of this screen.
     */
    boolean isPopUpAppearedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_devices);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("PT", "On Create called!");
        // The model gets the context before loading custom names, and the search flag is raised so
        // onDiscoveryComplete keeps restarting discovery.
        BeanDataModel.getInstance().setContext(ConnectDevices.this);
        BeanDataModel.getInstance().loadCustomNames();
        BeanDataModel.getInstance().shouldKeepSearching = true;

        beansListView = (ExpandableListView) findViewById(R.id.beansListView);

        beansListView.destroyDrawingCache(); //Just In Case
        beansListView.setVisibility(View.INVISIBLE); // Do it again to destroy the cache after hard work
        beansListView.setVisibility(View.VISIBLE); // should be back to normal Defaults

        beansListAdapter = new ConnectExpandableListAdapter(ConnectDevices.this);
        beansListView.setAdapter(beansListAdapter);

        beanDiscoveryListener = new BeanDiscoveryListener() {
            @Override
            public void onBeanDiscovered(Bean bean, int rssi) {
                BeanDataModel.getInstance().tryToAddAvailableBean(bean);
                BeanDataModel.getInstance().addRSSIForDevice(bean.getDevice().getAddress(), rssi + "");
                beansListAdapter.notifyDataSetChanged();

            }

            @Override
            public void onDiscoveryComplete() {
                Log.d("BeanManager:", "Device Search Complete. Starting search again...");
                // A destroyed screen starts no further round, so the loop ends with its last one.
                if (BeanDataModel.getInstance().shouldKeepSearching && !isDestroyed()) {
                    // The next round starts outside the try block, so a failing dialog or Cypress
                    // scan cannot stop the discovery loop.
                    findBeans();
                    try {
                        // Checked after each finished round: if the first empty round shows the
                        // alert, the flag is set and later empty rounds stay silent.
                        if (!isPopUpAppearedOnce && beansListAdapter != null && !beansListAdapter.isAnyDeviceAvailable()) {
                            AppUtils.showAlertDialogWithPositive(ConnectDevices.this, R.string.no_pet_tutor_device_found, R.string.ok);
                            isPopUpAppearedOnce = true;
                        }
                        // Each Bean round also restarts the Cypress scan, but only once the
                        // service has bound.
                        if (cypressService != null)
                            cypressService.scan();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        // Starts the first round; the listener must already be assigned above, because findBeans
        // passes the field to the manager.
        findBeans();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Asks the system to turn Bluetooth on with request code 1; the service is bound below
        // without waiting for the user's answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        // Init CypressService for BLE Communications
        Log.d("PT", "Starting BLE Service");
        Intent gattServiceIntent = new Intent(this, CypressService.class);
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
        // mServiceConnection.onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Log.d("PT", "PTV2 Bluetooth is Enabled");
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones the service broadcasts; registration here pairs
        // with unregistration in onPause.
        intentFilter.addAction("com.cypress.academy.ble101.ACTION_BLESCAN_CALLBACK");
        intentFilter.addAction("com.cypress.academy.ble101.ACTION_CONNECTED");
        intentFilter.addAction("com.cypress.academy.ble101.ACTION_DISCONNECTED");
        intentFilter.addAction("com.cypress.academy.ble101.ACTION_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cypress.academy.ble101.ACTION_DATA_RECEIVED");

        registerReceiver(mBleUpdateReceiver, intentFilter);
        // Relaunches the screen only if the model's refresh flag is already set.
        refreshTable(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBleUpdateReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cypressService != null) {
            // The service is closed while the reference is still held, then unbound to pair with
            // bindService in onCreate.
            cypressService.close();
        }
        unbindService(mServiceConnection);
        cypressService = null;
        cypressServiceConnected = false;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i("PT", "-=-=-=-=-=-=-[ onServiceConnected");
            // The cast works because the service hands back its LocalBinder to this in-process
            // client.
            cypressService = ((CypressService.LocalBinder) service).getService();
            cypressServiceConnected = true;
            // The service is initialized before the model receives it and before the first scan.
            cypressService.initialize();
            BeanDataModel.getInstance().setCypressService(cypressService);
            cypressService.scan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i("PT", "onServiceDisconnected");
            // Only the reference is cleared here; cypressServiceConnected keeps its value.
            cypressService = null;
        }
    };

    /**
     * Rebuilds the screen by finishing it and relaunching the same intent. The flag is cleared
     * first, so the new instance's onResume call with false sees it unset and does not relaunch
     * again.
     */
    private void refreshTable(boolean force) {
        if (force) {
            BeanDataModel.getInstance().setShouldRefreshTable(true);
        }
        Log.d("PT", "Refreshing table...");
        if (BeanDataModel.getInstance().shouldRefreshTable()) {
            BeanDataModel.getInstance().setShouldRefreshTable(false);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (beansListAdapter != null) {
                // Redraws when the user returns from another screen, such as training, since the
                // model may have changed meanwhile.
                beansListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void findBeans() {
        Log.d("Bean Manager", "Starting to look for beans...");
        BeanManager.getInstance().startDiscovery(beanDiscoveryListener);
    }

    public void startTrainingPressed(View view) {
        // Any non-empty list is enough: for example 0 feeders, 1 clicker and 0 Cypress devices
        // lets training start.
        if (BeanDataModel.getInstance().getConnectedFeeders().size() <= 0 && BeanDataModel.getInstance().getConnectedClickers().size() <= 0 && BeanDataModel.getInstance().getConnectedCypress().size() <= 0) {

            new AlertDialog.Builder(ConnectDevices.this)
                    .setMessage("Please connect at least one device.")
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();

        } else {
            Log.d("Bean Manager", "Moving on, stopping search");
            // Bean discovery is cancelled before training starts.
            BeanManager.getInstance().cancelDiscovery();
            Intent intent = new Intent(this, TrainingActivity.class);
            startActivity(intent);

        }
    }

    public void backToMainPressed(View view) {
        Log.d("Bean Manager", "Going Back, stopping search");
        BeanManager.getInstance().cancelDiscovery();
        finish();
    }

    /**
     * Handles various events fired by the Service.
     * ACTION_BLESCAN_CALLBACK: devices found during a scan.
     * ACTION_CONNECTED: connected to a GATT server.
     * ACTION_DISCONNECTED: disconnected from a GATT server.
     * ACTION_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_RECEIVED: received data from the device.  This can be a result of read or notification operations
     */
    private final BroadcastReceiver mBleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch matches the action against the same strings registered in onResume; any
            // other action is ignored.
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            final String received_btl_data;

            switch (action) {

                case "com.cypress.academy.ble101.ACTION_CONNECTED":
                    // Redraws only on a change from disconnected to connected.
                    if (!mConnectState) {
                        Log.d("PT", "Connected to Device");
                        mConnectState = true;
                        beansListAdapter.notifyDataSetChanged();
                    }
                    break;

                case "com.cypress.academy.ble101.ACTION_DISCONNECTED":
                    mConnectState = false;
                    Log.d("PT", "Disconnected");

                    beansListAdapter.notifyDataSetChanged();
                    break;

                case "com.cypress.academy.ble101.ACTION_SERVICES_DISCOVERED":
                    Log.d("PT", "Services Discovered");
                    beansListAdapter.notifyDataSetChanged();
                    break;

                case "com.cypress.academy.ble101.ACTION_DATA_RECEIVED":
                    if (extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_BTL_VALUE")) {
                        received_btl_data = intent.getStringExtra("com.cypress.cysmart.backgroundservices.EXTRA_BTL_VALUE");
                        // A battery value of a single space is skipped; any other value is only
                        // logged.
                        if (!received_btl_data.equalsIgnoreCase(" ")) {
                            Log.d("Battery Level", "" + received_btl_data);
                        }
                    }
                    break;
                case "com.cypress.academy.ble101.ACTION_BLESCAN_CALLBACK":
                    Log.i("PT", "Did discover BTLEV2 Devices");
                    // The list reads its rows from the model, so a redraw is enough to show newly
                    // scanned devices.
                    beansListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
