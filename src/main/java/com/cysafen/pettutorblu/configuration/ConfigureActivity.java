/*
 * Lets the user name a Bean or a PTDevice and then routes on from there. onCreate resolves the
 * device from the intent extras, pre-fills any stored name and raises the keyboard. Saving stores
 * the typed name in BeanDataModel under the device address and sets the refresh flag. It then
 * either closes or opens ConfigureAccessoryActivity with the same kind of extra it received.
 */
package com.cysafen.pettutorblu.configuration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.constants.KeyConstants;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;

public class ConfigureActivity extends AppCompatActivity implements Constants, KeyConstants {

    EditText deviceNameText;

    Bean selectedBean;
    PTDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // The parceled Bean is used as received. Unlike ConfigureAccessoryActivity, it is not
        // swapped for the model's instance.
        selectedBean = (Bean)intent.getParcelableExtra("BEAN_TO_CONFIGURE");
        if (selectedBean == null) {
            String deviceId = intent.getStringExtra("DEVICE_ID");
            selectedDevice = BeanDataModel.getInstance().getAvailableCypressWithId(deviceId);
        }

        if (selectedDevice == null && selectedBean == null) {
            Toast.makeText(this, "Unable to read config for device.", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate, so the name and keyboard setup below still runs.
            finish();
        }

        deviceNameText = (EditText)findViewById(R.id.configureDeviceNameTextBox);

        String existingName = null;
        if (selectedBean != null) {
            existingName = BeanDataModel.getInstance().getNameForDevice(selectedBean.getDevice().getAddress());
        }
        if (selectedDevice != null) {
            // Both device kinds have their names looked up by the address of getDevice().
            existingName = BeanDataModel.getInstance().getNameForDevice(selectedDevice.getDevice().getAddress());
        }
        if (existingName != null) {
            deviceNameText.setText(existingName);
        }
        deviceNameText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED raises the soft keyboard without waiting for a tap on the field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public void saveConfigAndContinuePressed(View view) {
        if (selectedBean != null) {
            // The text is stored exactly as typed, even when it is empty, and it replaces any
            // earlier name for this address.
            BeanDataModel.getInstance().addNameForDevice(selectedBean.getDevice().getAddress(), deviceNameText.getText().toString());
            Log.d("PT", "Logged: " + selectedBean.getDevice().getAddress() + " : " + deviceNameText.getText().toString());
        }
        if (selectedDevice != null) {
            BeanDataModel.getInstance().addNameForDevice(selectedDevice.getDevice().getAddress(), deviceNameText.getText().toString());
            Log.d("PT", "Logged: " + selectedDevice.getDevice().getAddress() + " : " + deviceNameText.getText().toString());
        }
        // The refresh flag is set on every save, whichever device kind was named.
        BeanDataModel.getInstance().setShouldRefreshTable(true);
        if (selectedBean != null) {
            Log.d("PT", "From Save: " + selectedBean.getDevice().getAddress() + " : " + BeanDataModel.getInstance().getNameForDevice(selectedBean.getDevice().getAddress()));
        }
        if (selectedDevice != null) {
            Log.d("PT", "From Save: " + selectedDevice.getDevice().getAddress() + " : " + BeanDataModel.getInstance().getNameForDevice(selectedDevice.getDevice().getAddress()));
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(deviceNameText.getWindowToken(), 0);
        }
        if (selectedBean != null) {
            // This check uses the device's advertised name, compared ignoring case, not the name
            // just typed. Devices advertising "PetTutor Feeder" or "PTFeeder" just close; others
            // continue to accessory setup.
            if (selectedBean.getDevice().getName().equalsIgnoreCase("PetTutor Feeder")) {
                finish();
            } else {
                Intent configAccIntent = new Intent(this, ConfigureAccessoryActivity.class);
                configAccIntent.putExtra("BEAN_TO_CONFIGURE", selectedBean);
                startActivity(configAccIntent);
            }
        } else if (selectedDevice != null) {
            if (selectedDevice.getDevice().getName().equalsIgnoreCase("PTFeeder")) {
                finish();
            } else {
                Intent configAccIntent = new Intent(this, ConfigureAccessoryActivity.class);
                // A PTDevice is passed on by identifier, and ConfigureAccessoryActivity reads it
                // back as DEVICE_ID.
                configAccIntent.putExtra("DEVICE_ID", selectedDevice.getIdentifier());
                startActivity(configAccIntent);
            }
        }
    }

    public void backToMainPressed(View view) {
        finish();
    }
}
