package com.cysafen.pettutorblu.generation.three;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.cysafen.pettutorblu.generation.two.BeanDataModel;

import java.util.Collections;
import java.util.UUID;

/**
 * Finds G3 PetTutor units with a Bluetooth LE scan for the PetTutor service. Each unit found is
 * added to BeanDataModel's available G3 devices and announced with the ACTION_BLESCAN_CALLBACK
 * broadcast. ConnectDevices binds it, starts a scan on each discovery round and closes it.
 */
public class CypressService extends Service {

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;

    public class LocalBinder extends Binder {
        public CypressService getService() {
            return CypressService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when the device has no Bluetooth adapter; scan() then finds nothing.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Starts a new scan, stopping one that is running. Nothing is scanned while Bluetooth is off.
     */
    public void scan() {
        close();
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanFilter petTutorService = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(PTDevice.petTutorServiceId))).build();
            scanner.startScan(Collections.singletonList(petTutorService), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    public void close() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d("PT", "Found G3 device: " + result.getDevice().getName());
            BeanDataModel.getInstance().addAvailableCypress(new PTDevice(result.getDevice(), result.getRssi()));
            sendBroadcast(new Intent("com.cypress.academy.ble101.ACTION_BLESCAN_CALLBACK"));
        }
    };
}
