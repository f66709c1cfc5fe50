// Replacement for the Bean SDK's BeanManager (not served by the registry): finds Beans with a
// Bluetooth LE scan for the Bean service, in discovery rounds of a fixed length.
package com.punchthrough.bean.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BeanManager {
    /** How long one discovery round scans before onDiscoveryComplete. */
    public static final long DISCOVERY_PERIOD_MS = 5000;

    private static BeanManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One Bean per address, so every round and every Intent hands on the same Bean. */
    private final Map<String, Bean> beans = new HashMap<String, Bean>();
    private final Set<String> reportedThisRound = new HashSet<String>();
    private BeanDiscoveryListener listener;
    private BluetoothLeScanner scanner;

    public static synchronized BeanManager getInstance() {
        if (instance == null) {
            instance = new BeanManager();
        }
        return instance;
    }

    /**
     * Starts a round: each advertising Bean is reported once, and after DISCOVERY_PERIOD_MS the
     * scan stops and onDiscoveryComplete follows. With Bluetooth off the round finds nothing but
     * still completes. Returns whether a scan started.
     */
    public boolean startDiscovery(BeanDiscoveryListener discoveryListener) {
        cancelDiscovery();
        listener = discoveryListener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanFilter beanService = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Bean.SERVICE_UUID)).build();
            scanner.startScan(Collections.singletonList(beanService), new ScanSettings.Builder().build(), scanCallback);
        }
        handler.postDelayed(roundComplete, DISCOVERY_PERIOD_MS);
        return scanner != null;
    }

    public void cancelDiscovery() {
        handler.removeCallbacks(roundComplete);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        reportedThisRound.clear();
    }

    synchronized Bean beanFor(BluetoothDevice device) {
        Bean bean = beans.get(device.getAddress());
        if (bean == null) {
            bean = new Bean(device);
            beans.put(device.getAddress(), bean);
        }
        return bean;
    }

    private final Runnable roundComplete = new Runnable() {
        @Override
        public void run() {
            BeanDiscoveryListener finished = listener;
            cancelDiscovery();
            if (finished != null) {
                finished.onDiscoveryComplete();
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (listener != null && reportedThisRound.add(result.getDevice().getAddress())) {
                listener.onBeanDiscovered(beanFor(result.getDevice()), result.getRssi());
            }
        }
    };
}
