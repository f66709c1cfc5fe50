/*
 * Checks the install screen against a live Parse server. setUp empties the PTApps class, connects
 * a fake feeder Bean and wraps its GATT callback so every value written to the upload
 * characteristic is collected in uploaded. Tests store app rows through the REST API, open
 * InstallActivity for the feeder and wait for the list to fill. They then drive a row's button
 * from Download to Install and compare the uploaded bytes with the data of a hand-built Intel HEX
 * file. That file lists its higher-address record first, so the expected LOW-then-HIGH upload
 * shows the records were placed by address.
 */
package com.cysafen.pettutorblu;

import static com.cysafen.pettutorblu.FakeDevices.connectBean;
import static com.cysafen.pettutorblu.FakeDevices.device;
import static com.cysafen.pettutorblu.FakeDevices.discoverBean;
import static com.cysafen.pettutorblu.FakeDevices.idle;
import static com.cysafen.pettutorblu.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cysafen.pettutorblu.install.InstallActivity;
import com.parse.Parse;
import com.punchthrough.bean.sdk.Bean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Needs the Parse backend (stubs/parse-server/backend.sh) on localhost:1337.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final String PARSE = "http://localhost:1337/parse/";
    /**
     * Data bytes of the two records: LOW is 16 bytes at address 0, and HIGH starts at 0x10 = 16,
     * so together they cover addresses 0 to 23 with no gap.
     */
    private static final byte[] LOW = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final byte[] HIGH = {17, 18, 19, 20, 21, 22, 23, 24};
    private Application app;
    private Bean feeder;
    /**
     * Collects every upload-characteristic write in order; JUnit makes a new instance, and so a
     * new stream, for each test.
     */
    private ByteArrayOutputStream uploaded = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        Parse.initialize(app);
        // Emptying PTApps keeps rows from earlier runs out of the row counts that openInstall
        // waits for.
        request("DELETE", "purge/PTApps", null, null);
        feeder = discoverBean(device("00:00:00:00:00:01", "PetTutor Feeder"));
        final BluetoothGatt gatt = connectBean(feeder, FakeDevices.beanService(90, 3000, "feeder"));
        final BluetoothGattCallback bean = shadowOf(gatt).getGattCallback();
        // Replaces the Bean's callback with one that records upload writes and then forwards each
        // write to the original, so the Bean SDK still sees every write complete. Other callback
        // methods are not overridden, so from here on they do nothing.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(Bean.UPLOAD_UUID)) {
                    uploaded.write(characteristic.getValue(), 0, characteristic.getValue().length);
                }
                bean.onCharacteristicWrite(g, characteristic, status);
            }
        });
    }

    /**
     * Sends a request carrying the server's application id and master key; a body, with its
     * content type, is written only when one is given. An error status makes getInputStream throw
     * IOException, which fails the caller.
     */
    private static String request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(PARSE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "pettutorblu");
        connection.setRequestProperty("X-Parse-Master-Key", "pettutorblu-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Stores a PTApps row whose appFile holds the text, through the backend's REST API. */
    private static void addApp(String fileName, String hexText) throws Exception {
        // The server answers the upload with the stored file's name, which may differ from
        // fileName, and the row points to the file by that returned name.
        JSONObject file = new JSONObject(request("POST", "files/" + fileName, "text/plain", hexText.getBytes(StandardCharsets.UTF_8)));
        JSONObject row = new JSONObject().put("appFile", new JSONObject().put("__type", "File").put("name", file.getString("name")));
        request("POST", "classes/PTApps", "application/json", row.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One Intel HEX data record with its checksum. */
    private static String record(int address, byte[] data, int type) {
        StringBuilder line = new StringBuilder(":");
        int sum = data.length + (address >> 8) + (address & 0xff) + type;
        line.append(String.format("%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            line.append(String.format("%02X", b));
            sum += b & 0xff;
        }
        return line.append(String.format("%02X", -sum & 0xff)).append('\n').toString();
    }

    /**
     * A high record, then a low record, then the end-of-file record.
     */
    private static final String HEX = record(0x10, HIGH, 0) + record(0, LOW, 0) + record(0, new byte[0], 1);

    /** Opens the install screen as device details does and waits for the query to fill the list. */
    private ListView openInstall(int rows) {
        // The Bean is named by its address in the "beanId" extra.
        Intent intent = new Intent(app, InstallActivity.class).putExtra("beanId", feeder.getDevice().getAddress());
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        ListView list = install.findViewById(R.id.installListView);
        // Rows arrive only after a real network round trip, so each round advances the looper 50
        // ms and also sleeps 50 ms of real time. Up to 200 rounds, about 10 seconds of real time,
        // pass before the exact row count is asserted.
        for (int i = 0; i < 200 && list.getChildCount() < rows; i++) {
            FakeDevices.idleFor(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static Button button(View row) {
        return row.findViewById(R.id.btn_install_download);
    }

    @Test
    public void listsAppsThenDownloadAndInstallProgramsTheFeeder() throws Exception {
        addApp("app-Trainer.hex", HEX);
        addApp("app-Puzzle.hex", HEX);
        ListView list = openInstall(2);
        // Row order is not relied on; the Trainer row is picked by the name the screen shows for
        // app-Trainer.hex.
        View trainer = text(list.getChildAt(0), R.id.text_install_app_name).equals("Trainer") ? list.getChildAt(0) : list.getChildAt(1);
        assertEquals("Trainer", text(trainer, R.id.text_install_app_name));
        assertEquals("Download", button(trainer).getText().toString());

        button(trainer).performClick();
        // The download is awaited the same way as the list, until the button text becomes Install.
        for (int i = 0; i < 200 && !button(trainer).getText().equals("Install"); i++) {
            FakeDevices.idleFor(50);
            Thread.sleep(50);
        }
        assertEquals(R.drawable.round_corner_green_btn, shadowOf(button(trainer).getBackground()).getCreatedFromResId());
        // The downloaded file is saved in the app's private files under the app name, Trainer.hex.
        assertTrue(app.getFileStreamPath("Trainer.hex").exists());

        // A second click on the same button installs, and idle runs the upload writes, which must
        // arrive as LOW then HIGH.
        button(trainer).performClick();
        idle();
        byte[] expected = new byte[LOW.length + HIGH.length];
        System.arraycopy(LOW, 0, expected, 0, LOW.length);
        System.arraycopy(HIGH, 0, expected, LOW.length, HIGH.length);
        assertArrayEquals(expected, uploaded.toByteArray());
    }

    @Test
    public void savedFileShowsInstallAndABadOrMissingFileIsRefused() throws Exception {
        addApp("app-Broken.hex", HEX);
        // The regex matches the two characters before the first newline, the first record's
        // checksum 0x44, and replaces them with 00, so that record no longer checks out. The file
        // is written before the screen opens, so the row starts at Install without a download.
        String broken = HEX.replaceFirst("..\n", "00\n");
        try (FileOutputStream out = app.openFileOutput("Broken.hex", 0)) {
            out.write(broken.getBytes(StandardCharsets.UTF_8));
        }
        View row = openInstall(1).getChildAt(0);
        assertEquals("Install", button(row).getText().toString());

        button(row).performClick();
        idle();
        // Nothing reaches the upload characteristic, and the Bean SDK logs the parse error under
        // its "Bean" tag.
        assertEquals(0, uploaded.size());
        assertTrue(ShadowLog.getLogsForTag("Bean").stream().anyMatch(log -> log.msg.startsWith("Error parsing hex file")));

        // A file gone since the row was drawn leaves nothing to install.
        assertTrue(app.deleteFile("Broken.hex"));
        // A click after the file is deleted must also upload nothing.
        button(row).performClick();
        idle();
        assertEquals(0, uploaded.size());
    }
}
