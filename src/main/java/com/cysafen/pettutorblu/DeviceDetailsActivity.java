/*
 * Shows details for one connected device and lets the user feed, install to or disconnect it.
 * onCreate takes the "beanId" extra and uses it to fetch the device and its signal strength from
 * the shared BeanDataModel. The name and address are filled in at once, while battery and sketch
 * details come later through callbacks. The button handlers act on the same chosenBean that
 * onCreate set, so they rely on onCreate having run first.
 */
package com.cysafen.pettutorblu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.install.InstallActivity;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.message.BatteryLevel;
import com.punchthrough.bean.sdk.message.Callback;
import com.punchthrough.bean.sdk.message.SketchMetadata;

public class DeviceDetailsActivity extends AppCompatActivity {
    Bean chosenBean;
    String selectedBeanId;

    TextView beanNameTextView;
    TextView beanIdTextView;
    TextView beanRSSITextView;
    TextView beanBatteryTextView;
    TextView beanFirmwareTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);

        // The same key and kind of value, the device address, are what detailsInstallPressed
        // passes on to InstallActivity.
        String chosenId = getIntent().getStringExtra("beanId");

        chosenBean = BeanDataModel.getInstance().getConnectedFeederForId(chosenId);

        beanNameTextView = (TextView) findViewById(R.id.details_device_name);
        beanIdTextView = (TextView) findViewById(R.id.details_device_address);
        beanRSSITextView = (TextView) findViewById(R.id.details_device_rssi);
        beanBatteryTextView = (TextView) findViewById(R.id.details_device_battery);
        beanFirmwareTextView = (TextView) findViewById(R.id.details_device_firmware);

        beanNameTextView.setText(chosenBean.getDevice().getName());
        beanIdTextView.setText(chosenBean.getDevice().getAddress());
        beanRSSITextView.setText(BeanDataModel.getInstance().getRSSIForDevice(chosenId));

        // The read is asynchronous: the battery field stays empty until onResult runs, and a
        // failed setText is only logged, leaving the field unchanged.
        chosenBean.readBatteryLevel(new Callback<BatteryLevel>() {
            @Override
            public void onResult(BatteryLevel result) {
                try {
                    // For example, 87 percent at 3.1 volts shows as "87% (3.10v)", since the
                    // voltage is always formatted to two decimals.
                    beanBatteryTextView.setText(result.getPercentage() + "% (" + String.format("%.2f", result.getVoltage()) + "v)");
                } catch (Exception e) {
                    Log.d("Bean","Called from wrong thread exception");
                }
            }
        });

        chosenBean.readSketchMetadata(new Callback<SketchMetadata>() {
            @Override
            public void onResult(SketchMetadata result) {
                try {
                    // The firmware field shows the sketch's hex name, and a failed update is only
                    // logged, as with the battery read.
                    beanFirmwareTextView.setText(result.hexName());
                } catch (Exception e) {
                    Log.d("Bean","Called from wrong thread exception");
                }
            }
        });

    }

    public void detailsFeedPressed(View view) {
        // The feed command is sent only while the device reports itself connected; otherwise the
        // user is told to reconnect.
        if (chosenBean.isConnected()) {
            chosenBean.sendSerialMessage("CMD-FEED");
        } else {
            Toast.makeText(this, "Unfortunately this device is no longer connected. Pleaes try connecting again.", Toast.LENGTH_LONG).show();
        }

    }

    public void detailsInstallPressed(View view) {
        Intent installIntent = new Intent(this, InstallActivity.class);
        installIntent.putExtra("beanId",chosenBean.getDevice().getAddress());
        startActivity(installIntent);

    }

    public void detailsDisconnectPressed(View view) {
        // Disconnects first, then closes this screen, so the user returns to whatever activity
        // opened it.
        chosenBean.disconnect();
        finish();

    }

    public void backToMainPressed(View view) {
        //Just close this activity.
        finish();
    }

}
