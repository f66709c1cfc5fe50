/*
 * Tests the device list screen with fake Bluetooth devices: two G2 Beans, a feeder and a clicker,
 * and one G3 feeder. The devices advertise with chosen signal strengths, and the screen opens with
 * its CypressService bound as in the app. The rows of the expandable list (group 0 for feeders, 1
 * for G3 units and 2 for clickers) are checked for names, signal and battery icons and connection
 * state. The tests tap rows, fail or accept connections, and let discovery periods pass.
 */
package com.cysafen.pettutorblu;

import static com.cysafen.pettutorblu.FakeDevices.acceptConnection;
import static com.cysafen.pettutorblu.FakeDevices.advertise;
import static com.cysafen.pettutorblu.FakeDevices.device;
import static com.cysafen.pettutorblu.FakeDevices.idle;
import static com.cysafen.pettutorblu.FakeDevices.idleFor;
import static com.cysafen.pettutorblu.TestSupport.image;
import static com.cysafen.pettutorblu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.cysafen.pettutorblu.configuration.ConfigureActivity;
import com.cysafen.pettutorblu.connection.ConnectDevices;
import com.cysafen.pettutorblu.generation.three.CypressService;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.training.TrainingActivity;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class ConnectDevicesTest {
    private Application app;
    private BluetoothDevice feeder;
    private BluetoothDevice clicker;
    private BluetoothDevice g3Feeder;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        feeder = device("00:00:00:00:00:01", "PetTutor Feeder");
        clicker = device("00:00:00:00:00:02", "PetTutor Clicker");
        g3Feeder = device("00:00:00:00:00:03", "PTFeeder");
    }

    /** Opens the device list the way the app does, with Android's part of the service binding. */
    static ConnectDevices openDeviceList(Application app) {
        return deviceListScreen(app).get();
    }

    /**
     * Returns the controller so that a test can later pause, stop and destroy the screen.
     */
    static ActivityController<ConnectDevices> deviceListScreen(Application app) {
        // Robolectric doesn't bind services by itself, so the service is created directly and its
        // binder is registered as the reply to bindService for CypressService's intent; the screen
        // then binds to this instance.
        CypressService service = Robolectric.buildService(CypressService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CypressService.class),
                new ComponentName(app, CypressService.class), service.onBind(null));
        ActivityController<ConnectDevices> screen = Robolectric.buildActivity(ConnectDevices.class).setup();
        idle();
        return screen;
    }

    private void advertiseAll() {
        // The three strengths land in three different signal icons, as the first test checks: -50
        // gives signal4, -70 gives signal3 and -90 gives signal1.
        advertise(feeder, Bean.SERVICE_UUID, -50);
        advertise(clicker, Bean.SERVICE_UUID, -90);
        advertise(g3Feeder, FakeDevices.G3_SERVICE, -70);
    }

    static View row(ConnectDevices activity, int group, int child) {
        return TestSupport.row((ExpandableListView) activity.findViewById(R.id.beansListView), group, child);
    }

    @Test
    public void discoveryFillsFeedersG3AndClickersWithNamesAndSignal() {
        // A name saved in BEAN_NAME_PREFS under the feeder's address before the list opens
        // replaces the feeder's advertised name in its row.
        app.getSharedPreferences("BEAN_NAME_PREFS", 0).edit().putString(feeder.getAddress(), "Kitchen").commit();
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);

        View feederRow = row(activity, 0, 0);
        assertEquals("Kitchen", text(feederRow, R.id.cellFeederName));
        assertEquals("-50", text(feederRow, R.id.text_signal));
        assertEquals(R.drawable.signal4, image(feederRow, R.id.img_signal_icon));
        View g3Row = row(activity, 1, 0);
        assertEquals("PTFeeder", text(g3Row, R.id.cellFeederName));
        assertEquals(R.drawable.signal3, image(g3Row, R.id.img_signal_icon));
        View clickerRow = row(activity, 2, 0);
        assertEquals("PetTutor Clicker", text(clickerRow, R.id.cellFeederName));
        assertEquals(R.drawable.signal1, image(clickerRow, R.id.img_signal_icon));
        assertEquals(app.getString(R.string.not_connected), text(clickerRow, R.id.cellConnectedText));
    }

    @Test
    public void roundsThatFindNothingShowTheAlertOnceAndEndWithTheScreen() {
        ActivityController<ConnectDevices> screen = deviceListScreen(app);
        // One discovery period with nothing advertised brings up the no-device alert.
        idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals(app.getString(R.string.no_pet_tutor_device_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second empty period doesn't add another alert: only one dialog has been shown in all.
        idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Once the screen is destroyed and another period passes, no LE scan is left running, so
        // the empty rounds end with the screen.
        screen.pause().stop().destroy();
        idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals(0, shadowOf(FakeDevices.bluetoothOn().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void rediscoveryRoundReportsKnownBeanAgainWithoutDuplicating() {
        advertiseAll();
        openDeviceList(app);
        // The second period reports the same devices again. The model still holds two Beans and
        // one G3 unit, and because devices were found, no dialog is shown.
        idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals(2, BeanDataModel.getInstance().getAvailableDevices().size());
        assertEquals(1, BeanDataModel.getInstance().getAvailableCypress().size());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void tappingBeanConnectsShowsBatteryAndNamesNewDevice() {
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);
        // A tap on a clicker that isn't connected starts connecting and shows a progress dialog
        // until the fake Bean accepts.
        row(activity, 2, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // Once the Bean accepts, the row shows connected with a check mark, and the 2600 from the
        // fake service shows as 2.60 volts with the battery3 icon.
        acceptConnection(clicker, FakeDevices.beanService(80, 2600, "clicker"));
        View clickerRow = row(activity, 2, 0);
        assertEquals(app.getString(R.string.connected), text(clickerRow, R.id.cellConnectedText));
        assertEquals(R.drawable.check_mark, image(clickerRow, R.id.cellCheckMarkImage));
        assertEquals(String.format("%.2f", 2.6f), text(clickerRow, R.id.text_battery_volt));
        assertEquals(R.drawable.battery3, image(clickerRow, R.id.img_battery_icon));
        // The progress dialog is closed, and the newly connected Bean is handed whole to the
        // naming screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent naming = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), naming.getComponent().getClassName());
        assertEquals(clicker.getAddress(), ((Bean) naming.getParcelableExtra("BEAN_TO_CONFIGURE")).getDevice().getAddress());

        // A tap on the connected row disconnects it: the model has no connected clickers, and the
        // row reads not connected again.
        row(activity, 2, 0).performClick();
        idle();
        assertTrue(BeanDataModel.getInstance().getConnectedClickers().isEmpty());
        assertEquals(app.getString(R.string.not_connected), text(row(activity, 2, 0), R.id.cellConnectedText));
    }

    @Test
    public void beanThatFailsThreeTimesShowsToastAndTheNextTapTriesAgain() {
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);
        row(activity, 0, 0).performClick();
        // Each failure with status 133 and a disconnected state is followed by a new GATT, so
        // after n attempts the device has n. The third failure ends the retries with a toast and
        // closes the progress dialog.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals(attempt, shadowOf(feeder).getBluetoothGatts().size());
            shadowOf(feeder).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            idle();
        }
        assertEquals("Unable to connect to device. Please try again. A low battery can also cause connection issues.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Giving up doesn't block later taps: the next one opens a fourth GATT, and this time the
        // connection succeeds.
        row(activity, 0, 0).performClick();
        assertEquals(4, shadowOf(feeder).getBluetoothGatts().size());
        acceptConnection(feeder, FakeDevices.beanService(80, 2600, "feeder"));
        assertEquals(app.getString(R.string.connected), text(row(activity, 0, 0), R.id.cellConnectedText));
    }

    @Test
    public void tappingG3RowConnectsAndDisconnects() {
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);
        // A G3 row connects the same way once the fake unit accepts with the G3 service, and the
        // model then lists one connected G3 unit.
        row(activity, 1, 0).performClick();
        acceptConnection(g3Feeder, FakeDevices.g3Service());

        View g3Row = row(activity, 1, 0);
        assertEquals(app.getString(R.string.connected), text(g3Row, R.id.cellConnectedText));
        assertEquals(R.drawable.check_mark, image(g3Row, R.id.cellCheckMarkImage));
        assertEquals(1, BeanDataModel.getInstance().getConnectedCypress().size());

        // A second tap disconnects the unit and clears the model's connected G3 list.
        g3Row.performClick();
        idle();
        assertEquals(0, BeanDataModel.getInstance().getConnectedCypress().size());
        assertEquals(app.getString(R.string.not_connected), text(row(activity, 1, 0), R.id.cellConnectedText));
    }

    @Test
    public void startTrainingNeedsAConnectedDeviceAndBackStopsDiscovery() {
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);
        // With nothing connected, starting training only shows this alert.
        activity.startTrainingPressed(null);
        assertEquals("Please connect at least one device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowBluetoothLeScanner scanner = shadowOf(FakeDevices.bluetoothOn().getBluetoothLeScanner());
        // Two LE scans are running while the list is open; going back finishes the screen and
        // leaves one scan running.
        assertEquals(2, scanner.getActiveScans().size());
        activity.backToMainPressed(null);
        assertTrue(activity.isFinishing());
        assertEquals(1, scanner.getActiveScans().size());

        // The same activity, though already finishing, still starts training once a G3 unit is
        // connected.
        row(activity, 1, 0).performClick();
        acceptConnection(g3Feeder, FakeDevices.g3Service());
        activity.startTrainingPressed(null);
        assertEquals(TrainingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsButtonOpensNamingScreenForThatDevice() {
        advertiseAll();
        ConnectDevices activity = openDeviceList(app);
        // The settings button of a G3 row passes the unit's address under DEVICE_ID, while a Bean
        // row passes the Bean itself under BEAN_TO_CONFIGURE.
        row(activity, 1, 0).findViewById(R.id.img_btn_setting).performClick();
        Intent naming = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), naming.getComponent().getClassName());
        assertEquals(g3Feeder.getAddress(), naming.getStringExtra("DEVICE_ID"));

        row(activity, 0, 0).findViewById(R.id.img_btn_setting).performClick();
        naming = shadowOf(activity).getNextStartedActivity();
        assertEquals(feeder.getAddress(), ((Bean) naming.getParcelableExtra("BEAN_TO_CONFIGURE")).getDevice().getAddress());
    }
}
