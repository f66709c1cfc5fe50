// Replacement for the Bean SDK's Bean (not served by the registry): one Bean reached over
// Bluetooth LE GATT. The UUIDs below are this replacement's own Bean protocol, kept in this one
// place. GATT operations run one at a time, in the order the app asks for them; listener events
// and read results are delivered on the main thread.
package com.punchthrough.bean.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.punchthrough.bean.sdk.message.BatteryLevel;
import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.Callback;
import com.punchthrough.bean.sdk.message.ScratchBank;
import com.punchthrough.bean.sdk.message.ScratchData;
import com.punchthrough.bean.sdk.message.SketchMetadata;
import com.punchthrough.bean.sdk.upload.SketchHex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

/**
 * Connecting runs in stages: the GATT connect leads to service discovery, which queues a
 * notification-enabling descriptor write for each notify characteristic that has a client config
 * descriptor, followed by a final step that sets connected and posts onConnected. A Bean without
 * the service is disconnected, and that drop ends in onConnectionFailed. Each queued step moves on
 * from its matching GATT callback, or at once when the service or characteristic is absent, so
 * such a request is dropped with no result and no error. Any drop clears the queue and the pending
 * read and closes the GATT. It then reports onDisconnected only if onConnected was reached, so
 * queued reads are never answered. programWithSketch only queues the chunks: a failed chunk posts
 * GATT_OPERATION_FAILED, but the later chunks and the log line still run. Unparcelling does not
 * build a new object; it returns the Bean that BeanManager holds for the device.
 */
public class Bean implements Parcelable {
    public static final UUID SERVICE_UUID = UUID.fromString("6b1e0000-52c4-4d1f-9a3e-0c5d2f7a8b10");
    /** Text both ways: the app writes commands, the Bean notifies messages. */
    public static final UUID SERIAL_UUID = UUID.fromString("6b1e0001-52c4-4d1f-9a3e-0c5d2f7a8b10");
    /** Read: [percent, millivolts low byte, millivolts high byte]. */
    public static final UUID BATTERY_UUID = UUID.fromString("6b1e0002-52c4-4d1f-9a3e-0c5d2f7a8b10");
    /** Read: the running sketch's name, UTF-8. */
    public static final UUID SKETCH_UUID = UUID.fromString("6b1e0003-52c4-4d1f-9a3e-0c5d2f7a8b10");
    /** Write: a new sketch's bytes, in chunks of UPLOAD_CHUNK_SIZE. */
    public static final UUID UPLOAD_UUID = UUID.fromString("6b1e0004-52c4-4d1f-9a3e-0c5d2f7a8b10");
    /** Scratch banks 1 to 5: read, write and notify. */
    public static final UUID[] SCRATCH_UUIDS = {
            UUID.fromString("6b1e0011-52c4-4d1f-9a3e-0c5d2f7a8b10"),
            UUID.fromString("6b1e0012-52c4-4d1f-9a3e-0c5d2f7a8b10"),
            UUID.fromString("6b1e0013-52c4-4d1f-9a3e-0c5d2f7a8b10"),
            UUID.fromString("6b1e0014-52c4-4d1f-9a3e-0c5d2f7a8b10"),
            UUID.fromString("6b1e0015-52c4-4d1f-9a3e-0c5d2f7a8b10")};
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int UPLOAD_CHUNK_SIZE = 20;

    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Deque<Runnable> operations = new ArrayDeque<Runnable>();
    private boolean operationInFlight;
    private Callback<byte[]> pendingRead;
    private BluetoothGatt gatt;
    private BeanListener listener;
    private boolean connected;
    /** Whether the link got as far as onConnected, so a drop is a disconnect, not a failure. */
    private boolean linkReady;

    Bean(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects, finds the Bean service and turns on its notifications, then onConnected. */
    public void connect(Context context, BeanListener beanListener) {
        listener = beanListener;
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            deliver(new Runnable() {
                public void run() {
                    listener.onConnectionFailed();
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void sendSerialMessage(String message) {
        write(SERIAL_UUID, message.getBytes(StandardCharsets.UTF_8));
    }

    public void setScratchData(ScratchBank bank, byte[] data) {
        write(SCRATCH_UUIDS[bank.ordinal()], data);
    }

    public void readScratchData(final ScratchBank bank, final Callback<ScratchData> callback) {
        read(SCRATCH_UUIDS[bank.ordinal()], new Callback<byte[]>() {
            public void onResult(byte[] value) {
                callback.onResult(new ScratchData(bank, value));
            }
        });
    }

    public void readBatteryLevel(final Callback<BatteryLevel> callback) {
        read(BATTERY_UUID, new Callback<byte[]>() {
            public void onResult(byte[] value) {
                int millivolts = (value[1] & 0xff) | (value[2] & 0xff) << 8;
                callback.onResult(new BatteryLevel(value[0] & 0xff, millivolts / 1000f));
            }
        });
    }

    public void readSketchMetadata(final Callback<SketchMetadata> callback) {
        read(SKETCH_UUID, new Callback<byte[]>() {
            public void onResult(byte[] value) {
                callback.onResult(new SketchMetadata(new String(value, StandardCharsets.UTF_8)));
            }
        });
    }

    /**
     * Writes the sketch's bytes to the upload characteristic in chunks of UPLOAD_CHUNK_SIZE, then
     * reports in the log that the sketch is programmed; a Bean that is not connected is left
     * alone.
     */
    public void programWithSketch(final SketchHex sketch) {
        if (!connected) {
            Log.w("Bean", "Not connected, so " + sketch.sketchName() + " was not programmed into " + device.getAddress());
            return;
        }
        final byte[] bytes = sketch.bytes();
        for (int start = 0; start < bytes.length; start += UPLOAD_CHUNK_SIZE) {
            write(UPLOAD_UUID, Arrays.copyOfRange(bytes, start, Math.min(start + UPLOAD_CHUNK_SIZE, bytes.length)));
        }
        enqueue(new Runnable() {
            public void run() {
                Log.i("Bean", "Programmed " + sketch.sketchName() + " (" + bytes.length + " bytes) into " + device.getAddress());
                nextOperation();
            }
        });
    }

    private void write(final UUID uuid, final byte[] value) {
        enqueue(new Runnable() {
            public void run() {
                BluetoothGattCharacteristic characteristic = characteristic(uuid);
                if (characteristic == null) {
                    nextOperation();
                    return;
                }
                characteristic.setValue(value);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (!gatt.writeCharacteristic(characteristic)) {
                    operationFailed();
                }
            }
        });
    }

    private void read(final UUID uuid, final Callback<byte[]> onValue) {
        enqueue(new Runnable() {
            public void run() {
                BluetoothGattCharacteristic characteristic = characteristic(uuid);
                if (characteristic == null) {
                    nextOperation();
                    return;
                }
                pendingRead = onValue;
                if (!gatt.readCharacteristic(characteristic)) {
                    pendingRead = null;
                    operationFailed();
                }
            }
        });
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private synchronized void enqueue(Runnable operation) {
        operations.add(operation);
        if (!operationInFlight) {
            nextOperation();
        }
    }

    private synchronized void nextOperation() {
        Runnable operation = operations.poll();
        operationInFlight = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private void operationFailed() {
        deliver(new Runnable() {
            public void run() {
                listener.onError(BeanError.GATT_OPERATION_FAILED);
            }
        });
        nextOperation();
    }

    private void deliver(Runnable event) {
        mainHandler.post(event);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            final boolean wasConnected = linkReady;
            connected = false;
            linkReady = false;
            synchronized (Bean.this) {
                operations.clear();
                operationInFlight = false;
                pendingRead = null;
            }
            g.close();
            gatt = null;
            deliver(new Runnable() {
                public void run() {
                    if (wasConnected) {
                        listener.onDisconnected();
                    } else {
                        listener.onConnectionFailed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                g.disconnect();
                return;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    g.setCharacteristicNotification(characteristic, true);
                    final BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    if (config != null) {
                        enqueue(new Runnable() {
                            public void run() {
                                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                if (!gatt.writeDescriptor(config)) {
                                    nextOperation();
                                }
                            }
                        });
                    }
                }
            }
            enqueue(new Runnable() {
                public void run() {
                    connected = true;
                    linkReady = true;
                    deliver(new Runnable() {
                        public void run() {
                            listener.onConnected();
                        }
                    });
                    nextOperation();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final Callback<byte[]> onValue = pendingRead;
            pendingRead = null;
            final byte[] value = characteristic.getValue();
            if (onValue != null && status == BluetoothGatt.GATT_SUCCESS && value != null) {
                deliver(new Runnable() {
                    public void run() {
                        onValue.onResult(value);
                    }
                });
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                operationFailed();
                return;
            }
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            final UUID uuid = characteristic.getUuid();
            deliver(new Runnable() {
                public void run() {
                    if (SERIAL_UUID.equals(uuid)) {
                        listener.onSerialMessageReceived(value);
                    }
                    for (int i = 0; i < SCRATCH_UUIDS.length; i++) {
                        if (SCRATCH_UUIDS[i].equals(uuid)) {
                            listener.onScratchValueChanged(ScratchBank.values()[i], value);
                        }
                    }
                }
            });
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    /** Unparcels to the one Bean BeanManager keeps for that address, with its connection. */
    public static final Creator<Bean> CREATOR = new Creator<Bean>() {
        @Override
        public Bean createFromParcel(Parcel source) {
            BluetoothDevice device = source.readParcelable(BluetoothDevice.class.getClassLoader());
            return BeanManager.getInstance().beanFor(device);
        }

        @Override
        public Bean[] newArray(int size) {
            return new Bean[size];
        }
    };
}
