/*
 * Tests the main menu activity under Robolectric, opening it fresh after resetApp in each test.
 * Location permission and Bluetooth state are set per test through shadows. The tests check the
 * explanation dialog and permission request, the Bluetooth enable request and its result toasts,
 * and which activity each menu action starts. Handlers such as beginTrainingPressed are called
 * directly with a null view.
 */
package com.cysafen.pettutorblu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.cysafen.pettutorblu.connection.ConnectDevices;
import com.cysafen.pettutorblu.settings.SettingsActivity;
import com.parse.Parse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    private MainMenuActivity open() {
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    private void grantLocation() {
        // Coarse location is the permission the screen requests, as
        // permissionFlowAsksAgainOnDenialAndBluetoothOnGrant checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    @Test
    public void openingShowsVersionAndSetsUpParse() throws Exception {
        grantLocation();
        setBluetooth(true);
        MainMenuActivity activity = open();

        // The expected label is "v" followed by the package's versionName.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("v" + versionName, ((TextView) activity.findViewById(R.id.app_version_name)).getText().toString());
        // Parse's isInitialized is private and static, so it is called by reflection; resetApp
        // destroyed Parse beforehand, so true means opening the screen initialized it again.
        Method isInitialized = Parse.class.getDeclaredMethod("isInitialized");
        isInitialized.setAccessible(true);
        assertTrue((Boolean) isInitialized.invoke(null));
    }

    @Test
    public void permissionFlowAsksAgainOnDenialAndBluetoothOnGrant() {
        // Without location permission, opening the screen shows an explanation dialog first.
        MainMenuActivity activity = open();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_permission_bluetooth), shadowOf(explanation).getMessage().toString());

        // Accepting the dialog leads to the permission request; idle runs work the click posted
        // before the request is read back.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // The result is delivered by calling the callback directly; a denial must show a different
        // dialog, and that dialog must be showing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotSame(explanation, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The permission is granted on the application before the granted result is delivered, so
        // the stored permission state agrees with the result.
        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void bluetoothEnableResultShowsMatchingToast() {
        grantLocation();
        MainMenuActivity activity = open();
        // With permission granted and Bluetooth off, opening the screen already asks to enable
        // Bluetooth; the same request intent is answered twice below.
        Intent enableRequest = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(enableRequest, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msg_bluetooth_require), ShadowToast.getTextOfLatestToast());

        // The adapter is switched on before the OK result arrives, matching what the user's
        // consent would have done.
        setBluetooth(true);
        shadowOf(activity).receiveResult(enableRequest, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.msg_bluetooth_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beginTrainingOpensDeviceListOrAsksForWhatIsMissing() {
        MainMenuActivity activity = open();
        activity.beginTrainingPressed(null);
        // One dialog came from opening the screen without permission and one from the press.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());

        grantLocation();
        activity.beginTrainingPressed(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The press opens the device list only once both the permission and Bluetooth are on.
        setBluetooth(true);
        activity.beginTrainingPressed(null);
        assertEquals(ConnectDevices.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensAboutScreen() {
        MainMenuActivity activity = open();
        activity.viewAboutScreen(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpensSettingsScreen() {
        MainMenuActivity activity = open();
        activity.viewMainSettings(null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
