/*
 * Provides the app's start screen: it starts crash reporting and Parse analytics, shows the app
 * version, and leads the user through location permission and turning on Bluetooth. onCreate calls
 * checkPermissions. When the permission is held, this goes on to isBluetoothEnabled, which asks
 * the system to enable Bluetooth. Otherwise a dialog's OK button requests the permission, and
 * onRequestPermissionsResult sends a grant on to isBluetoothEnabled and a denial back to
 * checkPermissions. beginTrainingPressed applies the same checks before opening ConnectDevices,
 * and onActivityResult reports the outcome of the enable request with a toast.
 */
package com.cysafen.pettutorblu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysafen.pettutorblu.connection.ConnectDevices;
import com.cysafen.pettutorblu.settings.SettingsActivity;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.parse.Parse;
import com.parse.ParseAnalytics;

import io.fabric.sdk.android.Fabric;

public class MainMenuActivity extends Activity {

    /**
     * The two request codes keep results apart: the first comes back through
     * onRequestPermissionsResult, the second through onActivityResult.
     */
    private final int REQUEST_CODE_BLUETOOTH = 1001;
    private final int REQUEST_CODE_BLUETOOTH_TURNED_ON_OFF = 201;

    TextView appVersionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout and before any permission or Bluetooth
        // prompt runs.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main_menu);

        // This may show a dialog or launch the system enable request before the rest of onCreate
        // has finished setting up the screen.
        checkPermissions();

        // Parse failures are caught and logged, so analytics problems never stop the menu from
        // loading.
        try {
            Parse.initialize(this);
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
        } catch (Exception e) {
            Log.d("Bean", "Exception in track opened in background: " + e.getMessage());
        }

        appVersionName = (TextView) findViewById(R.id.app_version_name);

        try {
            // The version name is shown with a "v" prefix; a versionName of "1.2" appears as
            // "v1.2".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "v" + pInfo.versionName;
            appVersionName.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Bean", "Unable to set version of app");
        }



    }

    /**
     * Only ACCESS_COARSE_LOCATION decides whether the app counts its permissions as granted.
     */
    boolean permissionsAreGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Both branches below show the same message with the same OK action, which requests the
     * permission under REQUEST_CODE_BLUETOOTH. The rationale check only picks the branch. Cancel
     * makes no request, so the user stays on the menu until checkPermissions runs again.
     */
    void checkPermissions() {
        if (permissionsAreGranted()) {
            //If we have permission, check if bluetooth is enabled.
            isBluetoothEnabled();
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showMessageOkCancel(AppUtils.getStringFromID(this,R.string.msg_permission_bluetooth),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainMenuActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        REQUEST_CODE_BLUETOOTH);
                            }
                        });
            } else {
                showMessageOkCancel(AppUtils.getStringFromID(this,R.string.msg_permission_bluetooth),
                        new DialogInterface.OnClickListener() {
                            @TargetApi(23)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainMenuActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        REQUEST_CODE_BLUETOOTH);
                            }
                        });
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Success", "User Granted Permissions");
                    isBluetoothEnabled();


                } else { //permissions were NOT granted, ask again.
                    checkPermissions();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * The negative button has a null listener, so Cancel only closes the dialog.
     */
    private void showMessageOkCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(AppUtils.getStringFromID(this,R.string.ok), okListener)
                .setNegativeButton(AppUtils.getStringFromID(this,R.string.cancel), null)
                .create()
                .show();
    }



    /**
     * Has three outcomes. Without the permission it restarts the permission prompt. With the
     * permission but Bluetooth off, it asks the system to enable Bluetooth. Only when both hold
     * does it open ConnectDevices.
     */
    public void beginTrainingPressed(View view) {

        if (permissionsAreGranted()) {
            //If permissions are set, check that bluetooth is turned on before taking user to "find device" view.
            if (!AppUtils.isBluetoothEnabled(this)) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result goes to onActivityResult, which only shows a toast, so the user must
                // press the button again to reach ConnectDevices.
                startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_TURNED_ON_OFF);
            } else {
                Intent beginIntent = new Intent(this, ConnectDevices.class);
                startActivity(beginIntent);
            }
        } else {
            //If we don't have permissions, call checkPermissions method again.
            checkPermissions();
        }


    }



    public void viewAboutScreen(View view) {
        Intent aboutIntent = new Intent(this,AboutActivity.class);
        startActivity(aboutIntent);
    }


    public void viewMainSettings(View view) {
        Intent settingsIntent = new Intent(this,SettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Launches the system enable request only when Bluetooth is off; when it is already on, the
     * method does nothing.
     */
    private void isBluetoothEnabled() {

        //Pre-request the user to turn Bluetooth ON as we're going to need that soon.
        if (!AppUtils.isBluetoothEnabled(MainMenuActivity.this)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_TURNED_ON_OFF);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the adapter state is read again, so the toast reflects
        // whether Bluetooth is actually on.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH_TURNED_ON_OFF:
                if(AppUtils.isBluetoothEnabled(this)) {
                    AppUtils.showToast(this, R.string.msg_bluetooth_enabled);
                } else {
                    AppUtils.showToast(this, R.string.msg_bluetooth_require);
                }
                break;
            default:
                break;
        }
    }


}
