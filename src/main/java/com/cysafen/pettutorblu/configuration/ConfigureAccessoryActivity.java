/*
 * Lets the user link a clicker-type device to a feeder and set two parameters, P1 and P2, for
 * either a Bean device or a PTDevice. onCreate resolves the device from the intent extras, sets
 * isG3 and fills the feeder spinner, and the spinner keeps clickedFeeder current. The P1 and P2
 * dialogs either write a clamped value to Bean scratch bank 3 or 4 and read it back, or, for a
 * PTDevice, only store it in param1 or param2. Saving records or removes the Bean's feeder link,
 * or starts interval mode on the PTDevice with param1 and param2. It then returns to
 * ConnectDevices.
 */
package com.cysafen.pettutorblu.configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.connection.ConnectDevices;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.constants.KeyConstants;
import com.cysafen.pettutorblu.feeder.FeederModel;
import com.cysafen.pettutorblu.feeder.FeederSpinnerAdapter;
import com.cysafen.pettutorblu.feeder.FeederSpinnerAdapterForG2AndG3;
import com.cysafen.pettutorblu.feeder.OnFeederClickListener;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.cysafen.pettutorblu.utils.AppUtils;
import com.cysafen.pettutorblu.utils.DispenseDialog;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.message.Callback;
import com.punchthrough.bean.sdk.message.ScratchBank;
import com.punchthrough.bean.sdk.message.ScratchData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ConfigureAccessoryActivity extends AppCompatActivity implements KeyConstants, Constants {

    Button p1Button;
    Button p2Button;

    Bean selectedBean;
    PTDevice selectedDevice;
    Spinner feederSpinner;
    FeederSpinnerAdapter feederSpinnerAdapter;
    FeederSpinnerAdapterForG2AndG3 mFeederSpinnerAdapterForG2AndG3;

    /**
     * The first byte last read from scratch banks 3 and 4. These values are only used for the P1
     * and P2 button labels.
     */
    int scratch3Value = 0;
    int scratch4Value = 0;

    /**
     * The spinner choice. getFeederList sets it to the "All Feeders" entry, and saving with that
     * entry chosen only navigates away.
     */
    private FeederModel clickedFeeder;
    /**
     * Chooses which dialog the P1 and P2 buttons open: false for a Bean and true for a PTDevice.
     */
    private boolean isG3 = false;
    /**
     * These are used only on the PTDevice path and are sent on save. Their defaults, 0 and 127,
     * are the two ends of the range that the dialog clamps to.
     */
    private int param1 = 0;
    private int param2 = 127;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_accessory);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        p1Button = (Button) findViewById(R.id.btn_p1);
        p2Button = (Button) findViewById(R.id.btn_p2);
        feederSpinner = (Spinner) findViewById(R.id.feeders_spinner);

        Intent intent = getIntent();
        // A Bean arrives as a parcelable extra. When it is absent, the DEVICE_ID string is used to
        // look up a PTDevice instead.
        selectedBean = (Bean) intent.getParcelableExtra("BEAN_TO_CONFIGURE");
        if (selectedBean == null) {
            String deviceId = intent.getStringExtra("DEVICE_ID");
            selectedDevice = BeanDataModel.getInstance().getAvailableCypressWithId(deviceId);
        }
        if (selectedBean != null) {
            // Swaps the parceled copy for the instance the model holds under the same address, so
            // scratch reads and writes go to that instance. If the lookup returns null, the check
            // below ends the activity.
            selectedBean = BeanDataModel.getInstance().getConnectedClickerForId(selectedBean.getDevice().getAddress());
        }

        if (selectedDevice == null && selectedBean == null) {
            Toast.makeText(this, "Unable to read config for device.", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate. With neither device set, both branches below are
            // skipped and the spinner is given a null adapter.
            finish();
        }

        if (selectedBean != null) {
            isG3 = false;
            // The read is asynchronous, and the label updates when the callback fires. Only byte 0
            // is used, as a signed byte, which holds values 0 to 127 as they are.
            selectedBean.readScratchData(ScratchBank.BANK_3,
                    new Callback<ScratchData>() {
                        @Override
                        public void onResult(ScratchData scratchData) {
                            Log.d("Bean", "Scratch bank " + scratchData.number() + " data: " + scratchData.data() + " result: " + scratchData);
                            scratch3Value = scratchData.data()[0];
                            p1Button.setText("Set P1: " + scratch3Value);
                        }
                    });

            selectedBean.readScratchData(ScratchBank.BANK_4,
                    new Callback<ScratchData>() {
                        @Override
                        public void onResult(ScratchData scratchData) {
                            Log.d("Bean", "Scratch bank " + scratchData.number() + " data: " + scratchData.data() + " result: " + scratchData);
                            scratch4Value = scratchData.data()[0];
                            p2Button.setText("Set P2: " + scratch4Value);
                        }
                    });
            // A Bean is offered only G2 feeders. Tapping an item in the adapter sets clickedFeeder
            // directly, as a selection does.
            mFeederSpinnerAdapterForG2AndG3 = new FeederSpinnerAdapterForG2AndG3(this, getFeederList(true, false), new OnFeederClickListener() {
                @Override
                public void onClick(FeederModel mFeeder) {
                    clickedFeeder = mFeeder;
                    Log.d("Bean", "[clicker id: " + mFeeder.getFeederName());
                }
            });

        } else if (selectedDevice != null) {
            // A PTDevice is offered only G3 feeders.
            isG3 = true;
            mFeederSpinnerAdapterForG2AndG3 = new FeederSpinnerAdapterForG2AndG3(this, getFeederList(false, true), new OnFeederClickListener() {
                @Override
                public void onClick(FeederModel mFeeder) {
                    clickedFeeder = mFeeder;
                    Log.d("Bean", "[clicker id: " + mFeeder.getFeederName());
                }
            });
        }
        feederSpinner.setAdapter(mFeederSpinnerAdapterForG2AndG3);
        feederSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The size check keeps a position from a stale or shorter list from indexing past
                // its end. Position 0 is always "All Feeders".
                if (mFeederSpinnerAdapterForG2AndG3 != null && mFeederSpinnerAdapterForG2AndG3.getListFromSpinner() != null && mFeederSpinnerAdapterForG2AndG3.getListFromSpinner().size() > position) {
                    clickedFeeder = mFeederSpinnerAdapterForG2AndG3.getListFromSpinner().get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    public void saveConfigAndContinuePressed(View view) {
        // "All Feeders", or no choice at all, skips every device change and goes straight to
        // navigation.
        if (clickedFeeder != null && !clickedFeeder.isAllFeeder()) {
            if (!clickedFeeder.isG3()) {
                // The chosen feeder is looked up again among the connected feeders. An ID that is
                // no longer connected yields null, and the link is removed instead of added.
                Bean clickedBeanFeeder = getG2FeederByID(clickedFeeder.getFeederID());

                if (clickedBeanFeeder != null) {
                    BeanDataModel.getInstance().addFeederForClicker(clickedBeanFeeder.getDevice().getAddress(), selectedBean.getDevice().getAddress());
                } else if (selectedBean != null) {
                    BeanDataModel.getInstance().removeFeederForClicker(selectedBean.getDevice().getAddress());
                }
            } else {
                DispenseDialog mDispenseDialog = new DispenseDialog(ConfigureAccessoryActivity.this);
                // The payload is built from param1, param2 and a third value of 0. If P1 and P2
                // were never set, that means 0 and 127.
                byte[] values = mDispenseDialog.getBytesToSendOnDevice(param1, param2, 0);

                // A device already in interval mode is left alone, so P1 and P2 changes are not
                // sent to it here. Interval mode starts on the configured device, not on the
                // feeder chosen in the spinner.
                if (selectedDevice != null && !selectedDevice.isInIntervalMode()) {
                    selectedDevice.setInIntervalMode(true);
                    selectedDevice.startIntervalMode(values);
                }
            }
        }

        Intent i = new Intent(this, ConnectDevices.class);
        // If ConnectDevices is already on the back stack, the activities above it, including this
        // one, are finished instead of a new copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void backPressed(View view) {
        finish();
    }

    /**
     * Both parameter buttons choose their dialog by isG3. The boolean argument picks P1 (true) or
     * P2 (false).
     */
    public void p1ButtonPressed(View view) {
        if (!isG3){
            setUpParameterPopUpForG2(true);
        } else {
            setUpParameterPopUpForG3(true);
        }

    }

    public void p2ButtonPressed(View view) {
        if (!isG3) {
            setUpParameterPopUpForG2(false);
        } else {
            setUpParameterPopUpForG3(false);
        }
    }

    /**
     * Builds the spinner entries. Entry 0 is always a synthetic "All Feeders" entry, followed by
     * G2 feeders, then G3 feeders, each named from the model or a fallback. For example, two
     * connected G2 feeders with only one named "Rex" give [All Feeders, Rex, PetTutor Feeder]. As
     * a side effect it resets clickedFeeder to entry 0.
     */
    private List<FeederModel> getFeederList(boolean includeG2, boolean includeG3) {
        List<FeederModel> mList = new ArrayList<>();
        // To add first feeder as All feeders...
        FeederModel allFeeders = new FeederModel();
        allFeeders.setFeederName("All Feeders");
        allFeeders.setAllFeeder(true);
        mList.add(allFeeders);
        // add for G2 feeders
        if (includeG2) {
            // Iterates over a copy, so the loop does not run over the model's own collection.
            List<Bean> g2List = new ArrayList<>(BeanDataModel.getInstance().getConnectedFeeders());

            if (g2List != null) {
                for (Bean mBean : g2List) {
                    FeederModel feeder = new FeederModel();
                    feeder.setFeederID(mBean.getDevice().getAddress());
                    String feederName = BeanDataModel.getInstance().getNameForDevice(mBean.getDevice().getAddress());
                    if (feederName == null) {
                        feederName = "PetTutor Feeder";
                    }
                    feeder.setFeederName(feederName);
                    feeder.setClicker(false);
                    feeder.setG3(false);
                    mList.add(feeder);
                }
            }

        }
        // For G3 feeders
        if (includeG3) {
            List<PTDevice> g3List = PTDevice.getAllConnectedG3Feeders(this);
            if (g3List != null) {
                for (PTDevice mPtDevice : g3List) {
                    FeederModel feeder = new FeederModel();
                    // G3 entries are keyed by the PTDevice identifier, and G2 entries by Bluetooth
                    // address. Both use the same name lookup.
                    feeder.setFeederID(mPtDevice.getIdentifier());
                    String feederName = BeanDataModel.getInstance().getNameForDevice(mPtDevice.getIdentifier());
                    if (feederName == null) {
                        feederName = "PTFeeder";
                    }
                    feeder.setFeederName(feederName);
                    feeder.setClicker(false);
                    feeder.setG3(true);
                    mList.add(feeder);
                }
            }
        }
        // assign default clicked to All feeders
        if (mList.size() > 0) {
            clickedFeeder = mList.get(0);
        }
        return mList;
    }

    /**
     * Returns the connected G2 feeder whose address matches mID, ignoring case, or null if none
     * matches.
     */
    private Bean getG2FeederByID(String mID) {
        List<Bean> g2List = new ArrayList<>(BeanDataModel.getInstance().getConnectedFeeders());

        if (g2List != null) {
            for (Bean feeder : g2List) {
                if (mID.equalsIgnoreCase(feeder.getDevice().getAddress())) {
                    // Found
                    return feeder;
                }
            }
        }
        return null;
    }

    /**
     * The P1 or P2 dialog for a Bean. On OK, it parses and clamps the number, writes it to scratch
     * bank 3 (P1) or bank 4 (P2), and relabels the button from a later read-back.
     */
    private void setUpParameterPopUpForG2(final boolean isFirstParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mTitle = AppUtils.getStringFromID(this, R.string.first_parameter);
        if (!isFirstParameter) {
            mTitle = AppUtils.getStringFromID(this, R.string.second_parameter);
        }
        builder.setTitle(mTitle);
        builder.setMessage(AppUtils.getStringFromID(this, R.string.please_enter_value_between));

        final EditText input = new EditText(this);

        input.setHint(AppUtils.getStringFromID(this, R.string.hint_setup_parameter));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        builder.setView(input);
        builder.setPositiveButton(AppUtils.getStringFromID(this, R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                int param;
                try {
                    // Empty text, non-digits, or a number too large for an int all throw here. The
                    // dialog then closes with nothing written.
                    param = Integer.parseInt(m_Text);
                } catch (NumberFormatException e) {
                    // Ignore input that is not a valid number
                    return;
                }
                // Clamps to 0..127 so the value fits in the single signed byte read back later.
                // For example, 300 becomes 127.
                if (param < 0) {
                    param = 0;
                } else if (param > 127) {
                    param = 127;
                }
                // Packs the value as a 4-byte int in the platform's native order. With
                // little-endian order, 100 becomes bytes 100, 0, 0, 0, so byte 0 of the read-back
                // is 100.
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.nativeOrder());
                bb.putInt(param);

                // When the Bean is not connected, nothing is written and the label is unchanged.
                if (selectedBean.isConnected()) {
                    if (isFirstParameter) {
                        selectedBean.setScratchData(ScratchBank.BANK_3, bb.array());
                        // The read-back is posted 250 ms after the write, on the thread running
                        // this dialog callback. The label then shows what the Bean reports, not
                        // the typed value.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                selectedBean.readScratchData(ScratchBank.BANK_3,
                                        new Callback<ScratchData>() {
                                            @Override
                                            public void onResult(ScratchData scratchData) {
                                                Log.d("Bean", "Scratch bank " + scratchData.number() + " getDataAsString: " + scratchData.getDataAsString() + " payload: " + scratchData.toPayload() + " data: " + scratchData.data() + " result: " + scratchData);
                                                scratch3Value = scratchData.data()[0];
                                                p1Button.setText("Set P1: " + scratch3Value);
                                            }
                                        });
                            }
                        }, 250);
                    } else {
                        // This is the same write-then-read sequence as for P1, on bank 4 and the
                        // P2 label.
                        selectedBean.setScratchData(ScratchBank.BANK_4, bb.array());
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                selectedBean.readScratchData(ScratchBank.BANK_4,
                                        new Callback<ScratchData>() {
                                            @Override
                                            public void onResult(ScratchData scratchData) {
                                                Log.d("Bean", "Scratch bank " + scratchData.number() + " getDataAsString: " + scratchData.getDataAsString() + " payload: " + scratchData.toPayload() + " data: " + scratchData.data() + " result: " + scratchData);
                                                scratch4Value = scratchData.data()[0];
                                                p2Button.setText("Set P2: " + scratch4Value);
                                            }
                                        });
                            }
                        }, 250);
                    }
                } else {
                    Log.d("Bean", "Not connected so not moving forward");
                }
            }
        });
        builder.setNegativeButton(AppUtils.getStringFromID(this, R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The P1 or P2 dialog for a PTDevice. It parses and clamps the number exactly as the Bean
     * dialog does, but only stores it, and nothing is sent until save.
     */
    private void setUpParameterPopUpForG3(final boolean isFirstParameter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mTitle = AppUtils.getStringFromID(this, R.string.first_parameter);
        if (!isFirstParameter) {
            mTitle = AppUtils.getStringFromID(this, R.string.second_parameter);
        }
        builder.setTitle(mTitle);
        builder.setMessage(AppUtils.getStringFromID(this, R.string.please_enter_value_between));

        final EditText input = new EditText(this);

        input.setHint(AppUtils.getStringFromID(this, R.string.hint_setup_parameter));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        builder.setView(input);
        builder.setPositiveButton(AppUtils.getStringFromID(this, R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                int param;
                try {
                    param = Integer.parseInt(m_Text);
                } catch (NumberFormatException e) {
                    // Ignore input that is not a valid number
                    return;
                }
                if (param < 0) {
                    param = 0;
                } else if (param > 127) {
                    param = 127;
                }
                // The label shows the clamped value. For example, typing 200 shows "Set P1: 127".
                if (isFirstParameter) {
                    param1 = param;
                    p1Button.setText("Set P1: " + param);
                } else {
                    param2 = param;
                    p2Button.setText("Set P2: " + param);
                }
            }
        });
        builder.setNegativeButton(AppUtils.getStringFromID(this, R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
