/*
 * Stands in for the Bluetooth hardware behind the app under Robolectric. It enables the default
 * adapter, makes shadow devices advertise a service so LE scans report them, builds the GATT
 * services a G2 Bean or a G3 unit offers, and answers the app's newest connection attempt with one
 * of them. A test usually calls discoverBean or advertise first, lets the app call connectGatt
 * (directly or through connectBean or connectG3), then calls acceptConnection, and later uses
 * notify to push values and lastWrite to read what the app sent. Shadow callbacks land on the main
 * looper, so acceptConnection and notify idle before returning.
 */
package com.cysafen.pettutorblu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanDiscoveryListener;
import com.punchthrough.bean.sdk.BeanManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays G2 Beans and G3 units with Robolectric's Bluetooth shadows: advertisements the scanners
 * find, and GATT services that answer a connection.
 */
public final class FakeDevices {
    /**
     * The G3 unit's service UUID and three of its characteristics, used by g3Service to build the
     * service and by tests to address notifications on it.
     */
    public static final UUID G3_SERVICE = UUID.fromString("B0E6A4BF-CCCC-FFFF-330C-0000000000F0");
    public static final UUID G3_FEED = UUID.fromString("B0E6A4BF-CCCC-FFFF-330C-0000000000F1");
    public static final UUID G3_CAPSENSE = UUID.fromString("B0E6A4BF-CCCC-FFFF-330C-0000000000F3");
    public static final UUID G3_TIMED_INTERVAL = UUID.fromString("B0E6A4BF-CCCC-FFFF-330C-0000000000F8");

    private FakeDevices() {
    }

    /**
     * Enables the shadow default adapter and returns it; advertise reaches the LE scanner through
     * it, so any advertising also turns Bluetooth on.
     */
    public static BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * A shadow device with this address and name; it neither advertises nor accepts a connection
     * until the other helpers are called.
     */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Makes the device advertise the service; scans started from now on find it. */
    public static void advertise(BluetoothDevice device, UUID service, int rssi) {
        // The 21 bytes hold two length-prefixed advertising structures: a 3-byte one (length 2,
        // then two bytes) and an 18-byte one whose length 17 counts its type byte plus the 16-byte
        // service UUID. Little-endian order with the low half written first stores the UUID bytes
        // reversed, which is the order parseFromBytes reads 128-bit UUIDs in.
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // The result is queued on the shadow scanner, so each later scan reports it with the RSSI
        // as given; for example, -50 later shows as "-50" on the details screen.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
        shadowOf(bluetoothOn().getBluetoothLeScanner()).addScanResult(result);
    }

    /**
     * Runs every task already due on the main looper without moving its clock; delayed tasks wait
     * for idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Adds a characteristic with read and write permissions and a starting value. A notifying
     * characteristic also gets the Bean SDK's client-configuration descriptor, so the app has a
     * descriptor to write when it switches notifications on; G3 checks later see that write as
     * ENABLE_NOTIFICATION_VALUE.
     */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(Bean.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A Bean's GATT service: battery at the given percent and millivolts, a sketch, scratch banks. */
    public static BluetoothGattService beanService(int percent, int millivolts, String sketch, byte[]... scratch) {
        // Serial and scratch characteristics read, write and notify; battery and sketch are
        // read-only, and upload is write-only.
        int readWriteNotify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService service = new BluetoothGattService(Bean.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, Bean.SERIAL_UUID, readWriteNotify, new byte[0]);
        // Battery is three bytes: the percent, then the millivolts as a little-endian 16-bit
        // number, so 3000 mV gives 0xB8 then 0x0B. The byte casts truncate percents above 255 and
        // millivolts above 65535.
        characteristic(service, Bean.BATTERY_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[]{(byte) percent, (byte) millivolts, (byte) (millivolts >> 8)});
        // The sketch name is stored with the platform default charset.
        characteristic(service, Bean.SKETCH_UUID, BluetoothGattCharacteristic.PROPERTY_READ, sketch.getBytes());
        characteristic(service, Bean.UPLOAD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        // One characteristic per entry of Bean.SCRATCH_UUIDS; banks beyond the supplied arrays
        // start as a single zero byte, so beanService(90, 3000, "x") leaves every bank at {0}.
        for (int bank = 0; bank < Bean.SCRATCH_UUIDS.length; bank++) {
            characteristic(service, Bean.SCRATCH_UUIDS[bank], readWriteNotify, bank < scratch.length ? scratch[bank] : new byte[]{0});
        }
        return service;
    }

    /** A G3 unit's GATT service with its feed, capsense and timed-interval characteristics. */
    public static BluetoothGattService g3Service() {
        // G3 characteristics only write and notify, and all start zeroed; the timed-interval one
        // is four bytes wide.
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService service = new BluetoothGattService(G3_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, G3_FEED, writeNotify, new byte[]{0});
        characteristic(service, G3_CAPSENSE, writeNotify, new byte[]{0});
        characteristic(service, G3_TIMED_INTERVAL, writeNotify, new byte[]{0, 0, 0, 0});
        return service;
    }

    /** The device accepts the app's latest connection and offers the service. */
    public static BluetoothGatt acceptConnection(BluetoothDevice device, BluetoothGattService service) {
        // The last GATT client Robolectric recorded for the device comes from the app's most
        // recent connectGatt. With none recorded, get(-1) throws IndexOutOfBoundsException, so the
        // app must have started connecting first.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is made discoverable and each characteristic is allowed to notify before the
        // connection is reported, so the discovery and notification setup that follow the connect
        // callback find them.
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Runs the callbacks the connection posted, so the app has handled the connection by the
        // time this returns.
        idle();
        return gatt;
    }

    /** The device sends a notification with the value on the characteristic. */
    public static void notify(BluetoothGatt gatt, UUID service, UUID uuid, byte[] value) {
        // The characteristic is looked up through the client, so the service must be one that
        // acceptConnection offered; the value is set on the same object the app will read.
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(uuid);
        characteristic.setValue(value);
        // Calls the app's registered GATT callback directly, as an incoming notification would,
        // then idles so any work it posts also runs.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** The Bean the app's discovery reports for an advertising device. */
    public static Bean discoverBean(BluetoothDevice device) {
        // Each call queues a further result on the shared scanner, so discovery can also report
        // Beans advertised earlier; the loop below therefore matches by address.
        advertise(device, Bean.SERVICE_UUID, -60);
        final List<Bean> found = new ArrayList<Bean>();
        BeanManager.getInstance().startDiscovery(new BeanDiscoveryListener() {
            public void onBeanDiscovered(Bean bean, int rssi) {
                found.add(bean);
            }

            public void onDiscoveryComplete() {
            }
        });
        // Discovery is cancelled without idling, so only Beans reported during startDiscovery
        // itself are in found; if none has this address, an AssertionError is thrown.
        BeanManager.getInstance().cancelDiscovery();
        for (Bean bean : found) {
            if (bean.getDevice().getAddress().equals(device.getAddress())) {
                return bean;
            }
        }
        throw new AssertionError("Bean not discovered: " + device.getAddress());
    }

    /** Connects the Bean through BeanDataModel, as the device list does. */
    public static BluetoothGatt connectBean(Bean bean, BluetoothGattService service) {
        // The model gets the application context before connectBean runs, and acceptConnection
        // then answers the client that call opened.
        BeanDataModel.getInstance().setContext(RuntimeEnvironment.getApplication());
        BeanDataModel.getInstance().connectBean(bean, null);
        return acceptConnection(bean.getDevice(), service);
    }

    /** A G3 unit found by the scan and connected through PTDevice, as the device list does. */
    public static PTDevice connectG3(BluetoothDevice device, Context context) {
        // Builds the unit as a scan hit with RSSI -60 and registers it in BeanDataModel's G3 list
        // before connecting, then answers with a fresh g3Service.
        PTDevice unit = new PTDevice(device, -60);
        BeanDataModel.getInstance().addAvailableCypress(unit);
        unit.connectToDevice(context, null);
        acceptConnection(device, g3Service());
        return unit;
    }

    /**
     * The latest bytes the app wrote on this client, decoded with the default charset, so G2
     * commands such as "CMD-FEED" compare as text.
     */
    public static String lastWrite(BluetoothGatt gatt) {
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }
}
