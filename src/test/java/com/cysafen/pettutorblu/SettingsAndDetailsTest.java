/*
 * Tests the settings screen and the device details screen it leads to. setUp makes two Beans
 * advertise before SettingsActivity opens, so its Bean search lists both, and it stores a custom
 * name for the clicker's address in BEAN_NAME_PREFS. Tapping a row starts a connection that
 * acceptConnection answers with a Bean service holding 87 percent, 3100 mV and the sketch
 * "feeder-sketch". Once connected, settings starts DeviceDetailsActivity with the Bean's address
 * in "beanId", and openFeederDetails builds that activity from the started intent.
 */
package com.cysafen.pettutorblu;

import static com.cysafen.pettutorblu.FakeDevices.acceptConnection;
import static com.cysafen.pettutorblu.FakeDevices.advertise;
import static com.cysafen.pettutorblu.FakeDevices.device;
import static com.cysafen.pettutorblu.FakeDevices.idle;
import static com.cysafen.pettutorblu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.install.InstallActivity;
import com.cysafen.pettutorblu.settings.SettingsActivity;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDetailsTest {
    private static final String FEEDER = "00:00:00:00:00:01";
    private static final String CLICKER = "00:00:00:00:00:02";
    private Application app;
    private BluetoothDevice feeder;
    private ActivityController<SettingsActivity> settingsScreen;
    private SettingsActivity settings;
    private BluetoothGatt feederGatt;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        // A name saved under a Bean's address replaces its advertised name in the list; the first
        // test checks this with "Rex's clicker".
        app.getSharedPreferences("BEAN_NAME_PREFS", 0).edit().putString(CLICKER, "Rex's clicker").commit();
        feeder = device(FEEDER, "PetTutor Feeder");
        // This RSSI of -50 is what the details screen shows later.
        advertise(feeder, Bean.SERVICE_UUID, -50);
        advertise(device(CLICKER, "PetTutor Clicker"), Bean.SERVICE_UUID, -60);
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = settingsScreen.get();
        idle();
    }

    /** The settings row of the Bean with this address. */
    private View settingsRow(String address) {
        // Rows are matched to addresses through BeanDataModel's list of available Beans, which
        // assumes the list shows them in that order with all rows laid out. The idle lets pending
        // list updates run first, and an address missing from the model throws AssertionError.
        ListView list = settings.findViewById(R.id.settingsListView);
        idle();
        List<Bean> beans = BeanDataModel.getInstance().getAvailableDevices();
        for (int position = 0; position < beans.size(); position++) {
            if (beans.get(position).getDevice().getAddress().equals(address)) {
                return list.getChildAt(position);
            }
        }
        throw new AssertionError("No row for " + address);
    }

    private void tapSettingsRow(String address) {
        ListView list = settings.findViewById(R.id.settingsListView);
        View row = settingsRow(address);
        // The click uses the row's index among the list's children, which equals its adapter
        // position only while the list is not scrolled.
        list.performItemClick(row, list.indexOfChild(row), 0);
        idle();
    }

    /** Connects the feeder from the settings list and opens the details screen it starts. */
    private DeviceDetailsActivity openFeederDetails() {
        // The tap starts the connection and acceptConnection completes it on the feeder's newest
        // GATT client; only then does settings start the details screen, whose intent is replayed
        // here.
        tapSettingsRow(FEEDER);
        feederGatt = acceptConnection(feeder, FakeDevices.beanService(87, 3100, "feeder-sketch"));
        Intent details = shadowOf(settings).getNextStartedActivity();
        DeviceDetailsActivity activity = Robolectric.buildActivity(DeviceDetailsActivity.class, details).setup().get();
        idle();
        return activity;
    }

    @Test
    public void settingsListsBeansTapConnectsThenDisconnectsAndSearchEndsWithTheScreen() {
        assertEquals("PetTutor Feeder", text(settingsRow(FEEDER), R.id.cellFeederName_settings));
        assertEquals("Rex's clicker", text(settingsRow(CLICKER), R.id.cellFeederName_settings));
        assertEquals("Not Connected", text(settingsRow(FEEDER), R.id.cellFeederStatus_settings));

        tapSettingsRow(FEEDER);
        // A dialog stays showing while the connection is pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        acceptConnection(feeder, FakeDevices.beanService(87, 3100, "feeder-sketch"));
        assertEquals("Connected", text(settingsRow(FEEDER), R.id.cellFeederStatus_settings));
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(feeder.getAddress(), details.getStringExtra("beanId"));

        // Tapping a row that is already connected disconnects it.
        tapSettingsRow(FEEDER);
        assertEquals("Not Connected", text(settingsRow(FEEDER), R.id.cellFeederStatus_settings));

        // After the screen is destroyed, the clock runs through one full discovery period so that
        // any scheduled restart of the search falls due; no scan may be active afterwards.
        settingsScreen.pause().stop().destroy();
        FakeDevices.idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals(0, shadowOf(FakeDevices.bluetoothOn().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void detailsShowTheBeanAndFeedWritesTheCommand() {
        DeviceDetailsActivity details = openFeederDetails();
        assertEquals("PetTutor Feeder", text(details.getWindow().getDecorView(), R.id.details_device_name));
        assertEquals(feeder.getAddress(), text(details.getWindow().getDecorView(), R.id.details_device_address));
        // Battery shows the percent and the volts to two decimals, so 3100 mV reads 3.10 v;
        // String.format builds the expected text with the default locale's decimal separator.
        assertEquals("-50", text(details.getWindow().getDecorView(), R.id.details_device_rssi));
        assertEquals("87% (" + String.format("%.2f", 3.1f) + "v)", text(details.getWindow().getDecorView(), R.id.details_device_battery));
        assertEquals("feeder-sketch", text(details.getWindow().getDecorView(), R.id.details_device_firmware));

        details.detailsFeedPressed(null);
        assertEquals("CMD-FEED", FakeDevices.lastWrite(feederGatt));

        // Status 0 with STATE_DISCONNECTED simulates the link dropping, after which a feed press
        // must show the not-connected toast.
        shadowOf(feeder).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        details.detailsFeedPressed(null);
        assertEquals("Unfortunately this device is no longer connected. Pleaes try connecting again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsDisconnectAndInstall() {
        DeviceDetailsActivity details = openFeederDetails();
        details.detailsInstallPressed(null);
        Intent install = shadowOf(details).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(feeder.getAddress(), install.getStringExtra("beanId"));

        // Disconnecting finishes the details screen, and the settings row goes back to Not
        // Connected.
        details.detailsDisconnectPressed(null);
        idle();
        assertTrue(details.isFinishing());
        assertEquals("Not Connected", text(settingsRow(FEEDER), R.id.cellFeederStatus_settings));
    }
}
