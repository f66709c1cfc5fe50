/*
 * Tests the training screen with a mix of fake devices. setUp discovers four Beans and adds all of
 * them to BeanDataModel. It connects three of them (a feeder and two clickers) plus a G3 feeder
 * and a G3 clicker, then opens TrainingActivity. The list groups connected devices: group 0 holds
 * G2 feeders, group 1 G3 units, group 2 G2 clickers and group 3 clickers switched into clicker
 * mode, so the unconnected fourth Bean appears nowhere. Tests press row buttons and dialogs and
 * push notifications through FakeDevices, then read results from GATT writes, row texts, images,
 * backgrounds, toasts and the media players.
 */
package com.cysafen.pettutorblu;

import static com.cysafen.pettutorblu.FakeDevices.connectBean;
import static com.cysafen.pettutorblu.FakeDevices.connectG3;
import static com.cysafen.pettutorblu.FakeDevices.device;
import static com.cysafen.pettutorblu.FakeDevices.discoverBean;
import static com.cysafen.pettutorblu.FakeDevices.idle;
import static com.cysafen.pettutorblu.FakeDevices.idleFor;
import static com.cysafen.pettutorblu.FakeDevices.lastWrite;
import static com.cysafen.pettutorblu.TestSupport.image;
import static com.cysafen.pettutorblu.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.training.TrainingActivity;
import com.punchthrough.bean.sdk.Bean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The h2000dp qualifier gives a 2000 dp tall screen, so every row of the list is laid out and
 * TestSupport.row can reach it through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TrainingTest {
    /**
     * Serial messages a G2 clicker sends; the clicker-mode chart counts "ACC_CMD,1" as a hit and
     * "ACC_CMD,0" as a miss.
     */
    private static final byte[] HIT = "ACC_CMD,1".getBytes();
    private static final byte[] MISS = "ACC_CMD,0".getBytes();
    private Application app;
    private Bean feeder;
    private Bean clicker;
    private BluetoothGatt feederGatt;
    private BluetoothGatt clickerGatt;
    private PTDevice g3Feeder;
    private PTDevice g3Clicker;
    private TrainingActivity training;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info for each source it plays; the click sound gets a 200
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.clicker_hq_fast),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // The clicker at 00:00:00:00:00:02 is listed as "Rex" through this saved name.
        app.getSharedPreferences("BEAN_NAME_PREFS", 0).edit().putString("00:00:00:00:00:02", "Rex").commit();
        feeder = discoverBean(device("00:00:00:00:00:01", "PetTutor Feeder"));
        clicker = discoverBean(device("00:00:00:00:00:02", "PetTutor Clicker"));
        Bean secondClicker = discoverBean(device("00:00:00:00:00:05", "PetTutor Clicker"));
        Bean notConnected = discoverBean(device("00:00:00:00:00:06", "PetTutor Feeder"));
        // All four Beans are added as available, including the one never connected, which the list
        // must leave out.
        for (Bean bean : new Bean[]{feeder, clicker, secondClicker, notConnected}) {
            BeanDataModel.getInstance().tryToAddAvailableBean(bean);
        }
        // The battery values pick the icons: 100 percent shows battery4 on the feeder, and 40
        // percent shows battery1 on the clicker named Rex.
        feederGatt = connectBean(feeder, FakeDevices.beanService(100, 3000, "feeder"));
        clickerGatt = connectBean(clicker, FakeDevices.beanService(40, 2100, "clicker"));
        connectBean(secondClicker, FakeDevices.beanService(60, 2600, "clicker"));
        // The G3 feeder is read as row (1, 0) and the G3 clicker as row (1, 1).
        g3Feeder = connectG3(device("00:00:00:00:00:03", "PTFeeder"), app);
        g3Clicker = connectG3(device("00:00:00:00:00:04", "PTClicker"), app);
        training = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        idle();
    }

    private ExpandableListView list() {
        return training.findViewById(R.id.trainingListView);
    }

    private View row(int group, int child) {
        return TestSupport.row(list(), group, child);
    }

    /**
     * A flashing row has a ColorDrawable background; any other background makes this cast fail.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Idling after the click lets the dialog's handler, and any dialog it opens, finish.
     */
    private static void clickDialogButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void listGroupsConnectedDevicesWithNamesBatteriesAndLinks() {
        ExpandableListView list = list();
        // The counts are 1, 2, 2 and 0: the unconnected feeder is left out, and no clicker is in
        // clicker mode yet.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(2));
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(3));
        assertEquals("PetTutor Feeder", text(row(0, 0), R.id.cellTrainingName));
        assertEquals(R.drawable.battery4, image(row(0, 0), R.id.img_battery_icon_training_mode));
        assertEquals("PTFeeder", text(row(1, 0), R.id.cellTrainingName));
        assertEquals("Rex", text(row(2, 0), R.id.cellTrainingName));
        assertEquals(R.drawable.battery1, image(row(2, 0), R.id.img_battery_icon_training_mode));
        // With no link set, a clicker shows as connected to all feeders; linking it changes the
        // label to that feeder's name once the adapter is notified.
        assertEquals("Connected To:\nAll Feeders", text(row(2, 0), R.id.accessory_link_label));

        BeanDataModel.getInstance().addFeederForClicker(feeder.getDevice().getAddress(), clicker.getDevice().getAddress());
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) list.getExpandableListAdapter();
        adapter.notifyDataSetChanged();
        assertEquals("Connected To:\nPetTutor Feeder", text(row(2, 0), R.id.accessory_link_label));

        // Headers the list recycles from another group show this group's title.
        View clickersHeader = adapter.getGroupView(2, true, null, list);
        assertEquals("Feeders", text(adapter.getGroupView(0, true, clickersHeader, list), R.id.list_header_title));
        View emptyHeader = adapter.getGroupView(3, true, null, list);
        assertEquals("Feeders", text(adapter.getGroupView(0, true, emptyHeader, list), R.id.list_header_title));
    }

    @Test
    public void feedButtonsFeedOneFeeder() {
        // A feed press writes CMD-FEED and flashes the row in the opaque colour 0xFF4E6CAC; after
        // 250 ms of looper time the background's alpha byte, read as the top 8 bits with >>> 24,
        // is 0.
        row(0, 0).findViewById(R.id.cellTrainingFeedButton).performClick();
        assertEquals("CMD-FEED", lastWrite(feederGatt));
        assertEquals(0xFF4E6CAC, background(row(0, 0)));
        idleFor(250);
        assertEquals(0, background(row(0, 0)) >>> 24);

        // A G3 feeder is fed by writing the single byte 0.
        row(1, 0).findViewById(R.id.cellTrainingFeedButton).performClick();
        assertArrayEquals(new byte[]{0}, shadowOf(g3Feeder.mBluetoothGatt).getLatestWrittenBytes());
    }

    @Test
    public void triggerAllFeedsEveryFeederAndWarnsOfAGoneOne() {
        // Trigger-all writes to every connected feeder but not to the G3 clicker, whose latest
        // write is still the notification enable sent while connecting.
        training.triggerAllFeedersPressed(null);
        assertEquals("CMD-FEED", lastWrite(feederGatt));
        assertArrayEquals(new byte[]{0}, shadowOf(g3Feeder.mBluetoothGatt).getLatestWrittenBytes());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g3Clicker.mBluetoothGatt).getLatestWrittenBytes());

        // Disconnecting the feeder Bean makes the next trigger-all show the not-connected toast.
        feeder.disconnect();
        training.triggerAllFeedersPressed(null);
        assertEquals("Unfortunately this device is no longer connected. Please try connecting again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void g2DispenseIntervalDialogComputesAndStartsAndStops() {
        // The dialog opens with preset values, and changing the size radio button recalculates the
        // cups field at once, here from 0.8 to 1.2, without any button press.
        row(0, 0).findViewById(R.id.img_button_dispense_interval).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("10", field(dialog, R.id.etCycles));
        assertEquals("5", field(dialog, R.id.etMin));
        assertEquals("10", field(dialog, R.id.etMax));
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbMedium)).isChecked());
        assertEquals("0.8", field(dialog, R.id.etCups));
        assertEquals("80", field(dialog, R.id.etDispense));
        ((RadioButton) dialog.findViewById(R.id.rbLarge)).setChecked(true);
        assertEquals("1.2", field(dialog, R.id.etCups));

        // Accepting sends one command with three numbers, turns the clock icon red and opens a
        // confirmation titled with dispense_interval_started.
        clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("CMD-DISPENSE-INTERVAL,5,80,100", lastWrite(feederGatt));
        assertEquals(R.drawable.clock_red, image(row(0, 0), R.id.img_button_dispense_interval));
        assertEquals(app.getString(R.string.dispense_interval_started), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Pressing the clock while an interval runs stops it with ",0" and turns the icon green
        // again, with no dialog.
        row(0, 0).findViewById(R.id.img_button_dispense_interval).performClick();
        assertEquals("CMD-DISPENSE-INTERVAL,0", lastWrite(feederGatt));
        assertEquals(R.drawable.clock_green, image(row(0, 0), R.id.img_button_dispense_interval));
    }

    @Test
    public void dispenseDialogRejectsBadValuesAndKeepsPresets() {
        row(0, 0).findViewById(R.id.img_button_dispense_interval).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Default puts both edited fields back to 10.
        type(dialog, R.id.etMax, "20");
        type(dialog, R.id.etCycles, "30");
        dialog.findViewById(R.id.txtDefault).performClick();
        assertEquals("10", field(dialog, R.id.etMax));
        assertEquals("10", field(dialog, R.id.etCycles));

        // Each case lists cycles, minimum and maximum, then the expected toast: blank cycles, a
        // minimum of 3 or a maximum of 2000 out of range, a minimum equal to the maximum, and zero
        // cycles. The fields are typed in the order minimum, maximum, cycles, and every rejection
        // leaves the dialog open.
        String[][] cases = {
                {"", "5", "10", app.getString(R.string.value_should_not_be_blank)},
                {"10", "3", "10", app.getString(R.string.value_should_be_in_range)},
                {"10", "5", "2000", app.getString(R.string.value_should_be_in_range)},
                {"10", "8", "8", app.getString(R.string.max_value_should_be_geater)},
                {"0", "5", "10", app.getString(R.string.session_value_should_be_greater_than_zero)},
        };
        for (String[] values : cases) {
            type(dialog, R.id.etMin, values[1]);
            type(dialog, R.id.etMax, values[2]);
            type(dialog, R.id.etCycles, values[0]);
            clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(values[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // 100 cycles with minimum 5 and maximum 10 passes the field checks but is refused with an
        // alert rather than a toast.
        type(dialog, R.id.etCycles, "100");
        clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.dispense_cycle_too_large), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        // Preset 1 asks for confirmation. After one decline, Default sets cycles back to 10;
        // accepting a second prompt then shows the 20 typed earlier, which is what preset 1 is
        // expected to hold.
        type(dialog, R.id.etCycles, "20");
        dialog.findViewById(R.id.txtPreset1).performClick();
        clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        dialog.findViewById(R.id.txtDefault).performClick();
        assertEquals("10", field(dialog, R.id.etCycles));
        dialog.findViewById(R.id.txtPreset1).performClick();
        clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("20", field(dialog, R.id.etCycles));

        dialog.findViewById(R.id.txtHelp).performClick();
        assertEquals(app.getString(R.string.help_popup), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The cycles field keeps at most four characters, so the 11-digit text is cut to "1234".
        type(dialog, R.id.etCycles, "12345678901");
        assertEquals("1234", field(dialog, R.id.etCycles));
    }

    @Test
    public void g3DispenseIntervalWritesCyclesShortestLongestThenZeros() {
        BluetoothGatt g3Gatt = g3Feeder.mBluetoothGatt;
        // The G3 dialog is accepted with its defaults, and the three values go to the unit as one
        // three-byte write.
        row(1, 0).findViewById(R.id.img_button_dispense_interval).performClick();
        clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{80, 5, 10}, shadowOf(g3Gatt).getLatestWrittenBytes());
        assertEquals(R.drawable.clock_red, image(row(1, 0), R.id.img_button_dispense_interval));

        // Stopping writes four zero bytes, the width g3Service gives the timed-interval
        // characteristic.
        row(1, 0).findViewById(R.id.img_button_dispense_interval).performClick();
        assertArrayEquals(new byte[]{0, 0, 0, 0}, shadowOf(g3Gatt).getLatestWrittenBytes());
        assertEquals(R.drawable.clock_green, image(row(1, 0), R.id.img_button_dispense_interval));
    }

    @Test
    public void g2ClickerModeCountsHitsFeedsLinkedFeederAndFlashesRows() throws Exception {
        // The link makes a hit from this clicker feed this feeder.
        BeanDataModel.getInstance().addFeederForClicker(feeder.getDevice().getAddress(), clicker.getDevice().getAddress());
        // Clicker mode moves the clicker from group 2 to group 3, where it shows under its saved
        // name.
        row(2, 0).findViewById(R.id.btn_clicker_view).performClick();
        assertEquals(1, list().getExpandableListAdapter().getChildrenCount(2));
        assertEquals(1, list().getExpandableListAdapter().getChildrenCount(3));
        assertEquals("Rex", text(row(3, 0), R.id.cellTrainingName));

        // The row views are taken before the notifications, so the flash is checked on these same
        // views.
        View feederRow = row(0, 0);
        View clickerModeRow = row(3, 0);
        View otherClickerRow = row(2, 0);
        // A hit on the serial characteristic feeds the linked feeder and plays the click sound,
        // held in a static mediaPlayer field of BeanDataModel that is read by reflection.
        FakeDevices.notify(clickerGatt, Bean.SERVICE_UUID, Bean.SERIAL_UUID, HIT);
        assertEquals("CMD-FEED", lastWrite(feederGatt));
        MediaPlayer click = (MediaPlayer) TestSupport.field(BeanDataModel.class, null, "mediaPlayer");
        assertTrue(click.isPlaying());
        // A hit while the click still plays starts it again; a wrong-state call fails as on a device.
        shadowOf(click).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        FakeDevices.notify(clickerGatt, Bean.SERVICE_UUID, Bean.SERIAL_UUID, HIT);
        assertTrue(click.isPlaying());
        // The linked feeder row and the clicker-mode row both flash, while the other clicker's row
        // stays untouched.
        assertEquals(0xFF4E6CAC, background(feederRow));
        assertEquals(0xFF4E6CAC, background(clickerModeRow));
        assertEquals(null, otherClickerRow.getBackground());
        // After two hits, 2 of 2 shows as 100%, and the rate text must differ from the zero-rate
        // text.
        assertEquals("Total: 2", text(row(3, 0), R.id.pie_lbl_total));
        assertEquals("Hits: 100% (2)", text(row(3, 0), R.id.pie_lbl_hits));
        assertNotEquals(String.format("%.2f hits/min", 0f), text(row(3, 0), R.id.pie_lbl_hits_per_min));

        // One miss after two hits makes the total 3, and 1 of 3 shows as 33% with the fraction
        // dropped.
        FakeDevices.notify(clickerGatt, Bean.SERVICE_UUID, Bean.SERIAL_UUID, MISS);
        assertEquals("Total: 3", text(row(3, 0), R.id.pie_lbl_total));
        assertEquals("Miss: 33% (1)", text(row(3, 0), R.id.pie_lbl_miss));

        // Reset zeroes the counts, and leaving clicker mode returns the clicker to group 2.
        row(3, 0).findViewById(R.id.pie_btn_reset).performClick();
        assertEquals("Total: 0", text(row(3, 0), R.id.pie_lbl_total));

        row(3, 0).findViewById(R.id.btn_clicker_view).performClick();
        assertEquals(2, list().getExpandableListAdapter().getChildrenCount(2));
        assertEquals(0, list().getExpandableListAdapter().getChildrenCount(3));
    }

    @Test
    public void g3ClickerChartCountsHitsAndMisses() throws Exception {
        // Connecting switched on the feed characteristic's notifications at the unit.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g3Clicker.mBluetoothGatt).getLatestWrittenBytes());
        // Row (1, 1) is the G3 clicker; its counter stays hidden until clicker mode is switched
        // on.
        View clickerRow = row(1, 1);
        assertEquals(View.GONE, clickerRow.findViewById(R.id.llCriteriaCounter).getVisibility());
        clickerRow.findViewById(R.id.btn_clicker_view).performClick();
        assertEquals(View.VISIBLE, clickerRow.findViewById(R.id.llCriteriaCounter).getVisibility());

        // On the feed characteristic, two values of 5 count as hits and a value of 4 raises the
        // total to 3; each click plays the mediaPlayer of this PTDevice instance.
        FakeDevices.notify(g3Clicker.mBluetoothGatt, FakeDevices.G3_SERVICE, FakeDevices.G3_FEED, new byte[]{5});
        MediaPlayer click = (MediaPlayer) TestSupport.field(PTDevice.class, g3Clicker, "mediaPlayer");
        assertTrue(click.isPlaying());
        // A click while the sound still plays starts it again; a wrong-state call fails as on a device.
        shadowOf(click).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        FakeDevices.notify(g3Clicker.mBluetoothGatt, FakeDevices.G3_SERVICE, FakeDevices.G3_FEED, new byte[]{5});
        assertTrue(click.isPlaying());
        // With no link set, a click from the G3 clicker fed both the G2 feeder and the G3 feeder.
        assertEquals("CMD-FEED", lastWrite(feederGatt));
        assertArrayEquals(new byte[]{0}, shadowOf(g3Feeder.mBluetoothGatt).getLatestWrittenBytes());
        // The G3 chart prints percentages with two decimals, unlike the G2 chart's whole numbers.
        assertEquals("Hits: 100.00% (2)", text(row(1, 1), R.id.pie_lbl_hits));
        FakeDevices.notify(g3Clicker.mBluetoothGatt, FakeDevices.G3_SERVICE, FakeDevices.G3_FEED, new byte[]{4});
        assertEquals("Total: 3", text(row(1, 1), R.id.pie_lbl_total));

        row(1, 1).findViewById(R.id.pie_btn_reset).performClick();
        assertEquals("Total: 0", text(row(1, 1), R.id.pie_lbl_total));
        row(1, 1).findViewById(R.id.btn_clicker_view).performClick();
        assertEquals(View.GONE, row(1, 1).findViewById(R.id.llCriteriaCounter).getVisibility());
    }

    @Test
    public void volumeButtonMutesAndRestoresAndSeekBarSetsVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        Button volume = training.findViewById(R.id.volumeButton);
        // The first press mutes the music stream and shows the mute icon; the second sets the
        // stream to its maximum, not back to its earlier level.
        training.volumeButtonPressed(volume);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volumemute, shadowOf(volume.getBackground()).getCreatedFromResId());
        training.volumeButtonPressed(volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volumefull, shadowOf(volume.getBackground()).getCreatedFromResId());

        ((SeekBar) training.findViewById(R.id.seekBar)).setProgress(50);
        // Progress is a percent of the stream's maximum with integer division, so a maximum of 15
        // at progress 50 would give 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void g3UnitThatDropsDuringTrainingReconnectsOnAFreshClient() {
        // After the G3 feeder's link drops, the old client must be closed and the unit must hold a
        // different client object.
        BluetoothGatt dropped = g3Feeder.mBluetoothGatt;
        shadowOf(dropped).notifyDisconnection(g3Feeder.getIdentifier());
        idle();
        assertTrue(shadowOf(dropped).isClosed());
        assertNotSame(dropped, g3Feeder.mBluetoothGatt);
    }
}
