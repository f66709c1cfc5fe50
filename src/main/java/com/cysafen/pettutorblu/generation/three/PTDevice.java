/*
 * Wraps one scanned Bluetooth LE unit. It opens a GATT client to the unit, finds its service and
 * characteristics once services are discovered, and writes single commands such as feed or
 * timed-interval bytes to them. One callback object drives the flow. A connect starts service
 * discovery and registers the device in BeanDataModel. A disconnect either reconnects or
 * unregisters the device. A notification on the feed characteristic plays a click sound, feeds
 * every feeder and counts hits or misses. Characteristic fields stay null until discovery fills
 * them, so the write methods called earlier only show a toast. The battery characteristics and
 * list adapter are static, so every instance shares them.
 */
package com.cysafen.pettutorblu.generation.three;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.training.TrainingExpListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One instance per scanned unit; name, address and RSSI are captured at construction and no method
 * here refreshes them.
 */
public class PTDevice implements Constants {

    /**
     * Static, so the battery characteristic stored by getGattData on any instance replaces it for
     * all instances; both names end up holding the same object.
     */
    private static BluetoothGattCharacteristic mBatteryNotifyCharacteristic, mBatteryReadCharacteristic;
    /**
     * Set in onServicesDiscovered; getGattData dereferences it, so it needs a discovery that found
     * the service.
     */
    private BluetoothGattService mService;
    /**
     * Null until connectToDevice runs; reconnect replaces it with a new client, so a reference
     * copied from here goes stale after a reconnection.
     */
    public BluetoothGatt mBluetoothGatt;
    private Boolean mNotifyCharacteristicEnabled = false;
    //Service UUID
    static final String petTutorServiceId            = "B0E6A4BF-CCCC-FFFF-330C-0000000000F0";
    //Characteristic UUID
    private static final String pettutorFeedCharacteristicId          = "B0E6A4BF-CCCC-FFFF-330C-0000000000F1";
    /**
     * Each characteristic UUID differs from the service UUID only in its last hex digit;
     * onServicesDiscovered looks each one up with UUID.fromString.
     */
    private static final String pettutorLedCharacteristicId           = "B0E6A4BF-CCCC-FFFF-330C-0000000000F2";
    private static final String pettutorCapsenseCharacteristicId      = "B0E6A4BF-CCCC-FFFF-330C-0000000000F3";
    private static final String pettutorCustomCharacteristic1Id       = "B0E6A4BF-CCCC-FFFF-330C-0000000000F4";
    private static final String pettutorCustomCharacteristic2Id       = "B0E6A4BF-CCCC-FFFF-330C-0000000000F5";
    private static final String pettutorCustomCharacteristic3Id       = "B0E6A4BF-CCCC-FFFF-330C-0000000000F6";
    private static final String pettutorCustomCharacteristic4Id       = "B0E6A4BF-CCCC-FFFF-330C-0000000000F7";
    private static final String pettutorTimedintervalCharacteristicId = "B0E6A4BF-CCCC-FFFF-330C-0000000000F8";

    /**
     * Compared as a string, ignoring case, against each characteristic UUID in getGattData.
     */
    public static final String BATTERY_LEVEL         =  "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * Client configuration descriptor, written in onServicesDiscovered to turn on feed
     * notifications.
     */
    private static final String clientCharacteristicConfigId = "00002902-0000-1000-8000-00805f9b34fb";

    public String mPetTutorIdentifier;

    /**
     * These are public and have setters, but every discovery that finds the service reassigns each
     * one, to null when the service lacks it.
     */
    public BluetoothGattCharacteristic mPetTutorLedCharacteristic;
    public BluetoothGattCharacteristic mPetTutorFeedCharacteristic;
    public BluetoothGattCharacteristic mPetTutorCapsenseCharacteristic;
    public BluetoothGattCharacteristic mPetTutorCustomCharacteristic1;
    public BluetoothGattCharacteristic mPetTutorCustomCharacteristic2;
    public BluetoothGattCharacteristic mPetTutorCustomCharacteristic3;
    public BluetoothGattCharacteristic mPetTutorCustomCharacteristic4;
    public BluetoothGattCharacteristic mPetTutorTimedintervalCharacteristic;

    public String mName;
    /**
     * Hardware address; updateStaticConnectedG3DeviceValue matches list entries by it, ignoring
     * case.
     */
    public String mIdentifier;
    /**
     * Signal strength in dBm from the scan; getSignalValueFromRSSI maps such a value onto a 0 to
     * 100 scale.
     */
    public int mRSSI;
    public Context mContext;
    /**
     * May stay null; every use inside the GATT callback checks for null first.
     */
    public CypressConnectCallback mCypressConnectCallback;
    public BluetoothDevice mDevice;

    /**
     * Only stored here; startIntervalMode and clearIntervalMode do not change it.
     */
    public boolean mIsInIntervalMode = false;
    public boolean mIsTrainingMode = false;
    /**
     * Set on connection when the name contains "Click"; clickers are left out of the feeder lists
     * and play the click sound on a click command.
     */
    public boolean mIsClickerDevice = false;

    private static TrainingExpListAdapter trainingExpListAdapter;

    /**
     * Raised by setHitOrMiss from notifications and cleared by resetHitAndMiss.
     */
    public int hits = 0;
    public int miss = 0;
    /**
     * Milliseconds since the epoch, with 0 meaning not stamped; updateStaticConnectedG3DeviceValue
     * stamps it only while it is 0.
     */
    public long deviceClickedTime = 0;

    /**
     * Created again on each connectToDevice and played from the GATT callback when a click command
     * arrives.
     */
    MediaPlayer mediaPlayer;

    /**
     * Opens no GATT client; connectToDevice must run before feed or the interval methods, which
     * use mBluetoothGatt and mContext.
     */
    public PTDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mName = device.getName();
        mIdentifier = device.getAddress();
        mRSSI = rssi;
        mCypressConnectCallback = null;
    }

    public void connectToDevice(Context context, CypressConnectCallback cypressConnectCallback) {
        mContext = context;
        // autoConnect false asks for a direct connection attempt; every state change and discovery
        // result arrives through mGattCallback.
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        // A player from an earlier connection is released before it is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // MediaPlayer.create returns an already prepared player, or null when it cannot create
        // one, which is why playback checks for null.
        mediaPlayer = MediaPlayer.create(mContext, R.raw.clicker_hq_fast);
        mCypressConnectCallback = cypressConnectCallback;
    }

    /**
     * Called on a drop while BeanDataModel asks for reconnection; the new client reports to the
     * same callback, so success runs the connected branch again, registering the device and
     * discovering services anew.
     */
    public void reconnect() {
        Log.e("PT", "Device disconnected... attempting reconnection");
        // The dropped client is closed so each reconnection does not hold another one.
        mBluetoothGatt.close();
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Only asks the stack to disconnect; the resulting state change decides what follows, and
     * while BeanDataModel.shouldReconnectDuringTraining is true it leads to an immediate reconnect
     * instead of removal.
     */
    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public void setTrainingMode(boolean isInTrainingMode) {
        this.mIsTrainingMode = isInTrainingMode;
    }

    public void setInIntervalMode(boolean isInIntervalMode) {
        this.mIsInIntervalMode = isInIntervalMode;
    }

    public boolean isInIntervalMode() {
        return mIsInIntervalMode;
    }

    public void setClickerDevice(boolean isClickerDevice) {
        this.mIsClickerDevice = isClickerDevice;
    }

    public boolean isClickerDevice() {
        return mIsClickerDevice;
    }

    /**
     * Writes one unsigned byte 0 at offset 0 as a write with response, so the write itself is the
     * command. Before discovery fills the field it shows a toast instead, which needs mContext
     * from connectToDevice.
     */
    public void feed() {
        if (mPetTutorFeedCharacteristic != null) {
            mPetTutorFeedCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mPetTutorFeedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothGatt.writeCharacteristic(mPetTutorFeedCharacteristic);
        }
        else {
            Toast.makeText(mContext, "FeedCharacteristic is NULL!", Toast.LENGTH_LONG).show();
            Log.e("PT", "Unable to feed due to characteristic being null");
        }
    }

    /**
     * Method to clear Interval Mode. This is done by setting the characteristic value to zero's
     *
     */
    public void clearIntervalMode() {
        // Sends a four-byte all-zero value in one write with response to the same characteristic
        // that startIntervalMode writes.
        if (mPetTutorTimedintervalCharacteristic != null) {
            byte[] bytes = new byte[4];
            Arrays.fill(bytes, (byte)0);
            mPetTutorTimedintervalCharacteristic.setValue(bytes);
            mPetTutorTimedintervalCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothGatt.writeCharacteristic(mPetTutorTimedintervalCharacteristic);
        }
        else {
            Toast.makeText(mContext, "Clear Timed Interval Characteristic is NULL!", Toast.LENGTH_LONG).show();
            Log.e("PT", "Unable to feed due to characteristic being null");
        }
    }

    /**
     * The caller's array is sent as given, with no length or content check, so the caller alone
     * sets its layout.
     */
    public void startIntervalMode(byte[] bytes) {
        if (mPetTutorTimedintervalCharacteristic != null) {
            mPetTutorTimedintervalCharacteristic.setValue(bytes);
            mPetTutorTimedintervalCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothGatt.writeCharacteristic(mPetTutorTimedintervalCharacteristic);
        }
        else {
            Toast.makeText(mContext, "Start Timed Interval Characteristic is NULL!", Toast.LENGTH_LONG).show();
            Log.e("PT", "Unable to feed due to characteristic being null");
        }
    }

    public String getName() {
        return mName;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public int getBatteryIcon() {

        return R.drawable.battery3;
    }

    public String getBatteryVolt() {

        return "2.1";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * These setters only store; a later discovery overwrites whatever they set.
     */
    public void setPetTutorLedCharacteristic(BluetoothGattCharacteristic ledChar) {
        this.mPetTutorLedCharacteristic = ledChar;
    }

    public BluetoothGattCharacteristic getPetTutorLedCharacteristic() {
        return mPetTutorLedCharacteristic;
    }

    public void setPetTutorFeedCharacteristic(BluetoothGattCharacteristic feedChar) {
        this.mPetTutorFeedCharacteristic = feedChar;
    }

    public BluetoothGattCharacteristic getPetTutorFeedCharacteristic() {
        return mPetTutorFeedCharacteristic;
    }

    public void setPetTutorTimedIntervalCharacteristic(BluetoothGattCharacteristic timedIntervalChar) {
        this.mPetTutorTimedintervalCharacteristic = timedIntervalChar;
    }

    public BluetoothGattCharacteristic getPetTutorTimedIntervalCharacteristic() {
        return mPetTutorTimedintervalCharacteristic;
    }

    public void setPetTutorCustomCharacteristic1(BluetoothGattCharacteristic customChar) {
        this.mPetTutorCustomCharacteristic1 = customChar;
    }

    public BluetoothGattCharacteristic getPetTutorCustomCharacteristic1() {
        return mPetTutorCustomCharacteristic1;
    }

    public void setPetTutorCustomCharacteristic2(BluetoothGattCharacteristic customChar) {
        this.mPetTutorCustomCharacteristic2 = customChar;
    }

    public BluetoothGattCharacteristic getPetTutorCustomCharacteristic2() {
        return mPetTutorCustomCharacteristic2;
    }

    public void setPetTutorCustomCharacteristic3(BluetoothGattCharacteristic customChar) {
        this.mPetTutorCustomCharacteristic3 = customChar;
    }

    public BluetoothGattCharacteristic getPetTutorCustomCharacteristic3() {
        return mPetTutorCustomCharacteristic3;
    }

    public void setPetTutorCustomCharacteristic4(BluetoothGattCharacteristic customChar) {
        this.mPetTutorCustomCharacteristic4 = customChar;
    }

    public BluetoothGattCharacteristic getPetTutorCustomCharacteristic4() {
        return mPetTutorCustomCharacteristic4;
    }

    /**
     * Shared by the first connection and every reconnection. Inside it, ptDeviceReference stands
     * for the enclosing device, because this would name the callback object.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Intent intent = null;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The name check is case-sensitive and happens before registration, so lists built
                // from BeanDataModel already see the clicker flag.
                if (ptDeviceReference.getName().contains("Click")) {
                    ptDeviceReference.setClickerDevice(true);
                }
                BeanDataModel.getInstance().addConnectedCypress(ptDeviceReference);
                if (mCypressConnectCallback != null) {
                    mCypressConnectCallback.deviceDidConnect(ptDeviceReference);
                }
                Log.i("PT", "Connected... discovering services");
                // Discovery starts on every connect, so characteristic fields are refreshed after
                // each reconnection once onServicesDiscovered runs.
                gatt.discoverServices();
                intent = new Intent("com.cypress.academy.ble101.ACTION_CONNECTED");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("PT", "Disconnected device");
                // While this flag is set the device stays registered and deviceDisconnected is not
                // called; the next connected event calls deviceDidConnect again.
                if (BeanDataModel.shouldReconnectDuringTraining) {
                    //attempt to reconnect
                    Log.d("PT", "Attempting reconnection");
                    ptDeviceReference.reconnect();
                }
                else {
                    BeanDataModel.getInstance().removeConnectedCypress(ptDeviceReference);
                    if (mCypressConnectCallback != null) {
                        mCypressConnectCallback.deviceDisconnected(ptDeviceReference);
                    }
                }
                // Both branches broadcast, the reconnect path included; other states, such as
                // connecting, send nothing.
                intent = new Intent("com.cypress.academy.ble101.ACTION_DISCONNECTED");
            }
            if (intent != null) {
                try {
                    // mContext comes from connectToDevice; a failed broadcast is only printed.
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // When the service is absent none of the fields below change, so they keep values from
            // an earlier discovery or stay null.
            mService = gatt.getService(UUID.fromString(petTutorServiceId));
            if ( mService != null) {
                mPetTutorFeedCharacteristic = mService.getCharacteristic(UUID.fromString(pettutorFeedCharacteristicId));
                if (mPetTutorFeedCharacteristic != null) {
                    Log.i("PT", "Found Feed Characteristic.");
                    // Feed is the one characteristic this class subscribes to, so
                    // onCharacteristicChanged receives its values.
                    gatt.setCharacteristicNotification(mPetTutorFeedCharacteristic, true);
                    // The unit sends notifications only once its client configuration descriptor
                    // is written.
                    BluetoothGattDescriptor clientConfig = mPetTutorFeedCharacteristic.getDescriptor(UUID.fromString(clientCharacteristicConfigId));
                    if (clientConfig != null) {
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // No other GATT request is issued in this callback, so this write does not
                        // compete with another pending operation.
                        gatt.writeDescriptor(clientConfig);
                    }
                }
                else {
                    Log.e("PT", "Unable to set Feed Char");
                    mPetTutorFeedCharacteristic = mService.getCharacteristic(UUID.fromString(pettutorFeedCharacteristicId));
                    // Lists every characteristic the service offers, so the log shows which UUIDs
                    // the unit really exposes.
                    List<BluetoothGattCharacteristic> characteristicList = mService.getCharacteristics();
                    for (int i = 0; i < characteristicList.size(); i++) {
                        BluetoothGattCharacteristic tempChar = characteristicList.get(i);
                        String charUUID = tempChar.getUuid().toString();
                        Log.e("PT", "Found characteristic: " + charUUID);
                        // UUID.toString yields lowercase hex while the constants are uppercase, so
                        // the match ignores case.
                        if (charUUID.equalsIgnoreCase(pettutorFeedCharacteristicId)) {
                            Log.e("PT", "!!! Found Pet Tutor Feed Characteristic. !!!");
                        }
                    }
                }
                // The remaining lookups are stored without subscribing; a missing one leaves its
                // field null.
                mPetTutorLedCharacteristic = mService.getCharacteristic(UUID.fromString(pettutorLedCharacteristicId));
                if (mPetTutorLedCharacteristic != null) {
                    Log.i("PT", "Found Led Characteristic.");
                }
                mPetTutorCapsenseCharacteristic = mService.getCharacteristic(UUID.fromString(pettutorCapsenseCharacteristicId));
                if (mPetTutorCapsenseCharacteristic != null) {
                    Log.i("PT", "Found Capsense Characteristic.");
                }
                mPetTutorCustomCharacteristic1 = mService.getCharacteristic(UUID.fromString(pettutorCustomCharacteristic1Id));
                if (mPetTutorCustomCharacteristic1 != null) {
                    Log.i("PT", "Found Custom1 Characteristic.");
                }
                mPetTutorCustomCharacteristic2 = mService.getCharacteristic(UUID.fromString(pettutorCustomCharacteristic2Id));
                if (mPetTutorCustomCharacteristic2!= null) {
                    Log.i("PT", "Found Custom2 Characteristic.");
                }
                mPetTutorCustomCharacteristic3 = mService.getCharacteristic(UUID.fromString(pettutorCustomCharacteristic3Id));
                if (mPetTutorCustomCharacteristic3 != null) {
                    Log.i("PT", "Found Custom3 Characteristic.");
                }
                mPetTutorCustomCharacteristic4 = mService.getCharacteristic(UUID.fromString(pettutorCustomCharacteristic4Id));
                if (mPetTutorCustomCharacteristic4 != null) {
                    Log.i("PT", "Found Custom4 Characteristic.");
                }
                mPetTutorTimedintervalCharacteristic = mService.getCharacteristic(UUID.fromString(pettutorTimedintervalCharacteristicId));
                if (mPetTutorTimedintervalCharacteristic != null) {
                    Log.i("PT", "Found Timed Interval Characteristic.");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Reads the first byte as unsigned, 0 to 255; 5 and 4 are the values acted on, and any
            // other is only logged.
            final int charValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.e("Bean", "Characteristic changed! " + charValue);
            // On value 5, clicker units play the sound, every feeder is fed whatever kind of unit
            // sent it, and a hit is counted only while the chart is shown.
            if (charValue == 5) {
                //click command received. Trigger the sound to click and reward as well.
                if (isClickerDevice()) {
                    try {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                // pause, not stop: a stopped player can't seek or start unprepared.
                                mediaPlayer.pause();
                            }
                            // Rewinding makes each click start the sound from its beginning, even
                            // if the previous click was still playing.
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                BeanDataModel.getInstance().feedAllFeeders();
                if (ptDeviceReference.isChartShow()) {
                    ptDeviceReference.setHitOrMiss(true);
                    // Passing true keeps the chart shown and stamps the click time only if none is
                    // set yet, then broadcasts so listeners refresh.
                    updateStaticConnectedG3DeviceValue(ptDeviceReference, true);
                }

            } else if (charValue == 4) {
                // On value 4, a miss is counted only for a clicker whose chart is shown, and
                // nothing is fed.
                if (ptDeviceReference.isClickerDevice()) {
                    if (ptDeviceReference.isChartShow()) {
                        ptDeviceReference.setHitOrMiss(false);
                        updateStaticConnectedG3DeviceValue(ptDeviceReference, true);
                    }
                }
            } else {
                Log.d("Bean", "Received characteristic value of : " + charValue);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * Returns a new list, empty when the model returns null, holding the connected units that are
     * not clickers.
     */
    public static List<PTDevice> getAllConnectedG3Feeders(Context mContext) {
        List<PTDevice> connectedCypressDevices = BeanDataModel.getInstance().getConnectedCypress();
        List<PTDevice> connectedG3FeedersList = new ArrayList<PTDevice>();
        if (connectedCypressDevices != null) {
            for (int i = 0; i < connectedCypressDevices.size(); i++) {
                PTDevice device = connectedCypressDevices.get(i);
                if (!device.isClickerDevice()) {
                    connectedG3FeedersList.add(device);
                }
            }
        }
        return connectedG3FeedersList;
    }

    /**
     * Same filter as getAllConnectedG3Feeders, applied to the model's available units instead of
     * the connected ones.
     */
    public static List<PTDevice> getAvailableG3Feeders(Context mContext) {
        List<PTDevice> availableCypressDevices = BeanDataModel.getInstance().getAvailableCypress();
        List<PTDevice> availableG3FeedersList = new ArrayList<PTDevice>();

        if (availableCypressDevices != null) {
            for (int i = 0; i < availableCypressDevices.size(); i++) {
                PTDevice device = availableCypressDevices.get(i);
                if (!device.isClickerDevice()) {
                    availableG3FeedersList.add(device);
                }
            }
        }
        return availableG3FeedersList;
    }

    /**
     * Maps dBm linearly so that -90 gives 0 and -10 gives 100, with integer division truncating.
     * For -60: 90 - 60 = 30, 30 * 100 = 3000, 3000 / 80 = 37. Inputs below -90 give negative
     * results and inputs above -10 exceed 100.
     */
    public static int getSignalValueFromRSSI(int input) {
        return (90 - (input*-1)) * 100/80;
    }

    /**
     * Stops at the first characteristic whose UUID string matches BATTERY_LEVEL and stores it in
     * both static fields; without that match the fields keep their earlier values.
     */
    void getGattData() {
        List<BluetoothGattCharacteristic> gattCharacteristics = mService.getCharacteristics();
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            // Check if current characteristic is Battery
            if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL)) {
                mBatteryReadCharacteristic = gattCharacteristic;
                mBatteryNotifyCharacteristic = mBatteryReadCharacteristic;
                //check if it is readable
                final int charaProp = gattCharacteristic.getProperties();
                if (checkCharacteristicsPropertyPresence(charaProp, BluetoothGattCharacteristic.PROPERTY_READ)) {

                }
                //check if it is Notifiable
                if (checkCharacteristicsPropertyPresence(charaProp, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {

                }
                break;
            }
        }
    }

    /**
     * True only when every bit of the searched mask is set. For properties 0x12 (read 0x02 plus
     * notify 0x10), searching 0x02 gives 0x12 & 0x02 = 0x02, so true; searching 0x08 gives 0, so
     * false.
     */
    boolean checkCharacteristicsPropertyPresence(int characteristics, int characteristicsSearch) {
        return (characteristics & characteristicsSearch) == characteristicsSearch;
    }

    /**
     * Walks the connected list from BeanDataModel and updates every entry whose address matches
     * deviceToUpdate. Showing stamps the click time only if it is unset. Hiding clears it to 0, so
     * the next shown click stamps afresh.
     */
    public void updateStaticConnectedG3DeviceValue(PTDevice deviceToUpdate, boolean isShow) {
        List<PTDevice> connectedDevicesList = BeanDataModel.getInstance().getConnectedCypress();
        int i = 0;
        for (PTDevice singleDevice : connectedDevicesList) {
            if (deviceToUpdate.getIdentifier().equalsIgnoreCase(singleDevice.getIdentifier())) {
                singleDevice.setIsChartShow(isShow);
                if (isShow) {
                    if (deviceToUpdate.getDeviceClickedTime() == 0) {
                        singleDevice.setDeviceClickedTime(System.currentTimeMillis());
                    }
                }
                else {
                    singleDevice.setDeviceClickedTime(0);
                }
                // Writes the same object back at its own index; set changes no list structure, so
                // the for-each loop does not fail on it.
                BeanDataModel.getInstance().getConnectedCypress().set(i, singleDevice);
            }
            i++;
        }
        // Broadcasts only after an adapter has been registered through setAdapter on any instance,
        // since the field is static, and only once connectToDevice has set mContext.
        if (trainingExpListAdapter != null) {
            if (mContext != null) {
                Intent intent = new Intent("com.cypress.cysmart.backgroundservices.RECEIVE_CLICK_COMMAND");
                mContext.sendBroadcast(intent);
            }
        }
    }

    public void setIsChartShow(boolean isShow) {
        this.isChartShow = isShow;
    }

    public boolean isChartShow() {
        return isChartShow;
    }

    public void setHitOrMiss(boolean isHit) {
        if (isHit) {
            this.hits++;
        }
        else {
            miss++;
        }
    }

    /**
     * Clears both counts and stamps the current time as the start, so a following shown click
     * keeps this stamp instead of replacing it.
     */
    public void resetHitAndMiss() {
        hits = 0;
        miss = 0;
        this.deviceClickedTime = System.currentTimeMillis();
    }

    public int getHit() {
        return hits;
    }

    public int getMiss() {
        return miss;
    }

    public long getDeviceClickedTime() {
        return deviceClickedTime;
    }

    public void setDeviceClickedTime(long deviceClickedTime) {
        this.deviceClickedTime = deviceClickedTime;
    }

    /**
     * An instance method that sets a static field, so the last adapter set through any device
     * applies to all devices.
     */
    public void setAdapter(TrainingExpListAdapter trainingAdapter) {
        PTDevice.trainingExpListAdapter = trainingAdapter;
    }

    /**
     * False until a click sets it through updateStaticConnectedG3DeviceValue; the GATT callback
     * counts hits and misses only while it is true.
     */
    boolean isChartShow;
    boolean isDeviceShow;
    /**
     * Declared after mGattCallback, but only read inside callbacks, which fire after construction
     * once connectGatt has run.
     */
    public final PTDevice ptDeviceReference = this;
}
