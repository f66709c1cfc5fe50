/*
 * Tests the naming screen and the accessory setup screen against a fake G2 feeder and clicker and
 * against G3 units. Each test opens the screen under test with the extra the app uses for that
 * kind of device, presses its buttons and answers its parameter dialog. It then checks the button
 * labels, the feeder links kept in BeanDataModel, the next started activity and the bytes last
 * written over GATT.
 */
package com.cysafen.pettutorblu;

import static com.cysafen.pettutorblu.FakeDevices.connectBean;
import static com.cysafen.pettutorblu.FakeDevices.connectG3;
import static com.cysafen.pettutorblu.FakeDevices.device;
import static com.cysafen.pettutorblu.FakeDevices.discoverBean;
import static com.cysafen.pettutorblu.FakeDevices.idle;
import static com.cysafen.pettutorblu.FakeDevices.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cysafen.pettutorblu.configuration.ConfigureAccessoryActivity;
import com.cysafen.pettutorblu.configuration.ConfigureActivity;
import com.cysafen.pettutorblu.connection.ConnectDevices;
import com.cysafen.pettutorblu.feeder.FeederSpinnerAdapterForG2AndG3;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    private Application app;
    private Bean feeder;
    private Bean clicker;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        feeder = discoverBean(device("00:00:00:00:00:01", "PetTutor Feeder"));
        clicker = discoverBean(device("00:00:00:00:00:02", "PetTutor Clicker"));
    }

    /**
     * Builds the screen through create, start, resume and visible, then calls idle(), so the
     * checks see the screen after the work posted during setup.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private Intent forBean(Class<?> screen, Bean bean) {
        return new Intent(app, screen).putExtra("BEAN_TO_CONFIGURE", bean);
    }

    /**
     * A G3 unit is passed only as its identifier string under DEVICE_ID, whereas a Bean travels
     * whole as a parcelable under BEAN_TO_CONFIGURE.
     */
    private Intent forG3(Class<?> screen, PTDevice unit) {
        return new Intent(app, screen).putExtra("DEVICE_ID", unit.getIdentifier());
    }

    /** Types the text into the open parameter dialog and presses OK. */
    private static void enterParameter(String text) {
        // The parameter dialog is taken to be the newest alert, with an EditText as its whole
        // custom view; the cast fails otherwise.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String label(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void namingKeepsTheNameFeedersReturnAccessoriesGoOn() throws Exception {
        BeanDataModel.getInstance().setContext(app);
        BeanDataModel.getInstance().addNameForDevice(feeder.getDevice().getAddress(), "Old name");
        // The name is stored in the model before opening, so the box shows it rather than the
        // advertised "PetTutor Feeder".
        ConfigureActivity naming = open(ConfigureActivity.class, forBean(ConfigureActivity.class, feeder));
        EditText name = naming.findViewById(R.id.configureDeviceNameTextBox);
        assertEquals("Old name", name.getText().toString());
        name.setText("Kitchen");
        naming.saveConfigAndContinuePressed(null);
        // For a G2 feeder, saving ends the screen; a G2 clicker instead goes on to accessory
        // setup, and a G3 feeder ends the screen again.
        assertTrue(naming.isFinishing());

        // After a reset the list is reopened and one discovery period passes, and the feeder's row
        // then shows the name saved by the naming screen in place of the advertised one.
        TestSupport.resetApp();
        ConnectDevices list = ConnectDevicesTest.openDeviceList(app);
        FakeDevices.advertise(feeder.getDevice(), Bean.SERVICE_UUID, -60);
        idleFor(BeanManager.DISCOVERY_PERIOD_MS);
        assertEquals("Kitchen", TestSupport.text(ConnectDevicesTest.row(list, 0, 0), R.id.cellFeederName));

        naming = open(ConfigureActivity.class, forBean(ConfigureActivity.class, clicker));
        naming.saveConfigAndContinuePressed(null);
        Intent next = shadowOf(naming).getNextStartedActivity();
        assertEquals(ConfigureAccessoryActivity.class.getName(), next.getComponent().getClassName());

        // The G3 feeder is only added to the available units, not connected, before the screen is
        // opened with its identifier.
        PTDevice g3Feeder = new PTDevice(device("00:00:00:00:00:03", "PTFeeder"), -60);
        BeanDataModel.getInstance().addAvailableCypress(g3Feeder);
        naming = open(ConfigureActivity.class, forG3(ConfigureActivity.class, g3Feeder));
        naming.saveConfigAndContinuePressed(null);
        assertTrue(naming.isFinishing());
    }

    @Test
    public void namingWithoutDeviceShowsToastAndCloses() {
        ConfigureActivity naming = open(ConfigureActivity.class, new Intent(app, ConfigureActivity.class));
        assertEquals("Unable to read config for device.", ShadowToast.getTextOfLatestToast());
        assertTrue(naming.isFinishing());
    }

    @Test
    public void g2ClickerParametersAreReadWrittenAndClamped() {
        // The last two arrays seed P1 and P2. Their first bytes, 7 and 9, are the values the
        // buttons show on open.
        BluetoothGatt gatt = connectBean(clicker, FakeDevices.beanService(90, 3000, "clicker", null, null, new byte[]{7, 0, 0, 0}, new byte[]{9, 0, 0, 0}));
        ConfigureAccessoryActivity setup = open(ConfigureAccessoryActivity.class, forBean(ConfigureAccessoryActivity.class, clicker));
        assertEquals("Set P1: 7", label(setup, R.id.btn_p1));
        assertEquals("Set P2: 9", label(setup, R.id.btn_p2));

        setup.p1ButtonPressed(null);
        // 300 is above the allowed range and is clamped to 127, both on the button and in the
        // first byte written to the clicker's GATT, checked after 250 ms of test time.
        enterParameter("300");
        idleFor(250);
        assertEquals("Set P1: 127", label(setup, R.id.btn_p1));
        assertEquals(127, shadowOf(gatt).getLatestWrittenBytes()[0]);

        setup.p2ButtonPressed(null);
        enterParameter("-5");
        idleFor(250);
        assertEquals("Set P2: 0", label(setup, R.id.btn_p2));

        setup.p2ButtonPressed(null);
        // Text that isn't a number changes nothing: P2 stays 0, and the last byte written is still
        // the 0 from the previous entry.
        enterParameter("abc");
        idleFor(250);
        assertEquals("Set P2: 0", label(setup, R.id.btn_p2));
        assertEquals(0, shadowOf(gatt).getLatestWrittenBytes()[0]);
    }

    @Test
    public void linkingAClickerToOneFeederOrAll() {
        connectBean(feeder, FakeDevices.beanService(90, 3000, "feeder"));
        connectBean(clicker, FakeDevices.beanService(90, 3000, "clicker"));
        ConfigureAccessoryActivity setup = open(ConfigureAccessoryActivity.class, forBean(ConfigureAccessoryActivity.class, clicker));
        Spinner spinner = setup.findViewById(R.id.feeders_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        // Position 1 is the connected G2 feeder, shown by its advertised name.
        assertEquals("PetTutor Feeder", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());

        setup.saveConfigAndContinuePressed(null);
        assertNull(BeanDataModel.getInstance().getFeederForClickerId(clicker.getDevice().getAddress()));

        long now = SystemClock.uptimeMillis();
        FeederSpinnerAdapterForG2AndG3 adapter = (FeederSpinnerAdapterForG2AndG3) spinner.getAdapter();
        // The pick is made by sending ACTION_UP to the drop-down row for position 1, which fires
        // the adapter's OnFeederClickListener; the spinner's own selection is never changed here.
        adapter.getDropDownView(1, null, spinner).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        setup.saveConfigAndContinuePressed(null);
        assertSame(feeder, BeanDataModel.getInstance().getFeederForClickerId(clicker.getDevice().getAddress()));
        Intent back = shadowOf(setup).getNextStartedActivity();
        assertEquals(ConnectDevices.class.getName(), back.getComponent().getClassName());
        // The return to the device list carries FLAG_ACTIVITY_CLEAR_TOP and no other flag, since
        // the flags are compared whole.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
    }

    @Test
    public void g3AccessoryKeepsParametersAndSaveStartsIntervalModeOnce() {
        PTDevice g3Feeder = connectG3(device("00:00:00:00:00:03", "PTFeeder"), app);
        PTDevice g3Clicker = connectG3(device("00:00:00:00:00:04", "PTClicker"), app);
        ConfigureAccessoryActivity setup = open(ConfigureAccessoryActivity.class, forG3(ConfigureAccessoryActivity.class, g3Clicker));
        Spinner spinner = setup.findViewById(R.id.feeders_spinner);
        assertEquals(2, spinner.getAdapter().getCount());

        // No time is let pass after these entries, yet both labels update at once: 200 is clamped
        // to 127, and 12 is kept as typed.
        setup.p1ButtonPressed(null);
        enterParameter("200");
        setup.p2ButtonPressed(null);
        enterParameter("12");
        assertEquals("Set P1: 127", label(setup, R.id.btn_p1));
        assertEquals("Set P2: 12", label(setup, R.id.btn_p2));

        // Here the feeder is chosen through the spinner's selection, and idle() then runs the
        // pending work before saving.
        spinner.setSelection(1);
        idle();
        setup.saveConfigAndContinuePressed(null);
        // Saving writes P1, P2 and a trailing 0 to the G3 clicker as one three-byte value and puts
        // the clicker in interval mode.
        assertArrayEquals(new byte[]{127, 12, 0}, shadowOf(g3Clicker.mBluetoothGatt).getLatestWrittenBytes());
        assertTrue(g3Clicker.isInIntervalMode());

        // A second save after setting P1 to 5 writes nothing new, because the last written bytes
        // are still 127, 12, 0. Interval mode is therefore started only once.
        setup.p1ButtonPressed(null);
        enterParameter("5");
        setup.saveConfigAndContinuePressed(null);
        assertArrayEquals(new byte[]{127, 12, 0}, shadowOf(g3Clicker.mBluetoothGatt).getLatestWrittenBytes());
    }
}
