/*
 * Shows an auto-mode dispense dialog whose session-length, shortest and longest interval fields
 * and treat-size radio buttons feed the shared fields min, max, sessionInMinutes and cupScalar.
 * Each change recomputes the cups and cycle count shown in two output fields. showDialog must run
 * before any method that touches views, since it inflates the layout (the G2 one if setG2Device
 * was set true beforehand) and binds every view. Two presets live in their own preference files
 * and can be loaded or overwritten, and a defaults link resets the values. The OK button checks
 * the cycle limit and the device ranges before calling the listener; callers then read the values
 * through the getters or store them per device.
 */
package com.cysafen.pettutorblu.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.constants.KeyConstants;
import com.cysafen.pettutorblu.customseekbar.RangeSeekBar;

public class DispenseDialog implements KeyConstants, Constants {

    /**
     * etCycles holds the session length in minutes (its text is parsed into sessionInMinutes);
     * etCups and etDispense only display computed results.
     */
    private EditText etCycles, etMin, etMax, etCups, etDispense;
    private TextView txtHelp, txtPreset1, txtPreset2, txtDefault;
    private RadioGroup rgTreatSize;
    private RadioButton rbSmall, rbMedium, rbLarge;
    private RangeSeekBar seekCupDispense;
    private Activity mActivity;
    private OnDialogButtonClickListener mOnDialogButtonClickListener;
    /**
     * Shortest and longest treat interval in seconds, since the session minutes are multiplied by
     * 60 before being divided by their average.
     */
    private int min, max;
    private int sessionInMinutes;
    /**
     * Treat-size factor: the radio buttons give 0.5, 1 or 1.5, while a loaded preset may give any
     * stored float.
     */
    private float cupScalar;
    /**
     * Last cycle count computed by getNumberOfCycles (capped) or getExactNumberOfCycles
     * (uncapped); the OK handler with no listener reports whichever ran last.
     */
    private int cycles = 1;
    /**
     * When true, onValueUpdates stops reading the edit fields. setDefaultValues holds it true only
     * while it writes the defaults; once a preset is used it stays true.
     */
    private boolean isDefaultUpdate = false;//this flag is used to set default data on ui
    /**
     * Picks the inflated layout in showDialog and the validation range for max: up to 1800 for G2,
     * up to 255 otherwise.
     */
    private boolean isG2Device = false;

    /**
     * Only stores the activity; every view field stays null until showDialog runs.
     */
    public DispenseDialog(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setCallBack(OnDialogButtonClickListener mOnDialogButtonClickListener) {
        this.mOnDialogButtonClickListener = mOnDialogButtonClickListener;
    }

    //sets data
    public void setValues(int min, int max, int sessionInMinutes, float cupScalar) {
        // Only stores the values; the views are not refreshed here.
        this.min = min;
        this.max = max;
        this.sessionInMinutes = sessionInMinutes;
        this.cupScalar = cupScalar;
    }

    public void setDefaultValues() {
        // Both device types get 5 and 10 second intervals, a 10 minute session and factor 1,
        // giving 80 cycles and 0.8 cups.
        if (!isG2Device) {
            min = 5;
            max = 10;
            sessionInMinutes = 10;
            cupScalar = 1f;
        } else {
            min = 5;
            max = 10;
            sessionInMinutes = 10;
            cupScalar = 1f;
        }

        // As with a preset, the fields are not read back while the defaults are written.
        boolean wasDefaultUpdate = isDefaultUpdate;
        isDefaultUpdate = true;
        // Needs the views bound by showDialog.
        updateValueOnView();
        isDefaultUpdate = wasDefaultUpdate;
    }

    public void showDialog() {

        //get view from xml
        View dispView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_dispense_interval, null);
        // Both layouts must carry the same view ids, because the lookups below are shared.
        if (isG2Device) {
            dispView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_dispense_interval_g2, null);
        }

        etCycles = (EditText) dispView.findViewById(R.id.etCycles);

        etMin = (EditText) dispView.findViewById(R.id.etMin);
        etMax = (EditText) dispView.findViewById(R.id.etMax);
        seekCupDispense = (RangeSeekBar) dispView.findViewById(R.id.seekCupDispense);
        etCups = (EditText) dispView.findViewById(R.id.etCups);
        etDispense = (EditText) dispView.findViewById(R.id.etDispense);
        txtHelp = (TextView) dispView.findViewById(R.id.txtHelp);
        txtPreset1 = (TextView) dispView.findViewById(R.id.txtPreset1);
        txtPreset2 = (TextView) dispView.findViewById(R.id.txtPreset2);
        txtDefault = (TextView) dispView.findViewById(R.id.txtDefault);

        rgTreatSize = (RadioGroup) dispView.findViewById(R.id.rgTreatSize);
        rbSmall = (RadioButton) dispView.findViewById(R.id.rbSmall);
        rbMedium = (RadioButton) dispView.findViewById(R.id.rbMedium);
        rbLarge = (RadioButton) dispView.findViewById(R.id.rbLarge);

        //set values
        etCycles.setText("10");
        etMin.setText("5");
        etMax.setText("10");
        // Listeners are attached only after these writes, so none of these setText or setChecked
        // calls reaches a watcher or setCupScalar.
        rbMedium.setChecked(true);
        seekCupDispense.setSelectedMaxValue(1f);
        // Reads the texts just written and fills the cup and cycle outputs before the dialog is
        // shown.
        onValueUpdates();

        //set value changed listeners
        etCycles.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etCycles.getText().length() > 0) {
                    // The layouts hold at most four digits, so parseInt always gets an int. Only
                    // empty text is guarded here, so clearing a field keeps the previous value.
                    sessionInMinutes = Integer.parseInt(etCycles.getText().toString());
                    // While isDefaultUpdate is true, onValueUpdates skips re-reading the fields,
                    // so only this field's value gets through.
                    onValueUpdates();
                }
            }
        });

        etMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etMin.getText().length() > 0) {
                    // Same rule as the session watcher: an empty field leaves min unchanged
                    // instead of zeroing it.
                    min = Integer.parseInt(etMin.getText().toString());
                    onValueUpdates();
                }
            }
        });

        etMax.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etMax.getText().length() > 0) {
                    max = Integer.parseInt(etMax.getText().toString());
                    onValueUpdates();
                }
            }
        });

        txtHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show  dialog
                AppUtils.showAlertDialogWithPositive(mActivity, R.string.help_popup,
                        R.string.ok);
            }
        });

        seekCupDispense.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
                // Only triggers a recompute from the current text fields.
                onValueUpdates();
            }
        });

        rgTreatSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // Maps the checked id to a factor and recomputes the outputs.
                setCupScalar(checkedID);
            }
        });

        txtPreset1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The argument names the preference file this preset is kept in.
                showPresetDialog("prefPresetOne");
            }
        });

        txtPreset2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresetDialog("prefPresetTwo");
            }
        });

        txtDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the defaults without changing the isDefaultUpdate mode.
                setDefaultValues();
            }
        });

        //show dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(AppUtils.getStringFromID(mActivity, R.string.auto_mode));
        builder.setView(dispView);
        // The null listeners are replaced after show, because getButton returns a button only once
        // the dialog is shown. Owning the click this way keeps the dialog open when validation
        // fails.
        builder.setPositiveButton(AppUtils.getStringFromID(mActivity, R.string.ok), null);
        builder.setNegativeButton(AppUtils.getStringFromID(mActivity, R.string.cancel), null);

        final AlertDialog dispenseDialog = builder.create();
        dispenseDialog.show();

        //add press handler of positive button
        dispenseDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog closes only when validation passes; each failure
                // shows a toast or error dialog and leaves it open.
                if (mOnDialogButtonClickListener != null) {
                    if (isValidG2OrG3Data()) {
                        mOnDialogButtonClickListener.onPositiveButtonClick();
                        dispenseDialog.dismiss();
                    }
                } else {
                    // With no listener, no validation runs; a summary built from the last cycles
                    // value and min is shown and the dialog closes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(AppUtils.getStringFromID(mActivity, R.string.dispense_interval_started));
                    String msg = AppUtils.getStringFromID(mActivity, R.string.dispense_1_2);
                    msg += " " + cycles + ", " + AppUtils.getStringFromID(mActivity, R.string.dispense_2_2);
                    msg += " " + min + " " + AppUtils.getStringFromID(mActivity, R.string.dispense_3_2);
                    builder.setMessage(msg);
                    builder.setPositiveButton(AppUtils.getStringFromID(mActivity, R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    dispenseDialog.dismiss();
                }
            }
        });

        //add press handler of negative button
        dispenseDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDialogButtonClickListener != null) {
                    // The dialog is dismissed whether or not a listener is set.
                    mOnDialogButtonClickListener.onNegativeButtonClick();
                }
                dispenseDialog.dismiss();
            }
        });

        // Runs setDefaultValues after all views and listeners exist, so the dialog opens showing
        // the defaults rather than the hard-coded texts above.
        txtDefault.performClick();
    }

    /**
     * Returns the total number of cups for one dispense session
     */
    private float getNumberOfCups() {
        //session length / avg interval time (seconds) / 100
        float avgTreatInterval = (max + min) / 2f;
        // Example: 10 minutes with 5 and 10 gives 600 / 7.5 / 100 = 0.8. When min and max sum to
        // zero the float division yields Infinity, or NaN if the session is also zero.
        float numOfCups = ((sessionInMinutes * 60) / avgTreatInterval) / 100.00f;
        return numOfCups;
    }

    /**
     * Get the number of cycles for the session, capped at 255
     */
    public int getNumberOfCycles() {
        //session length / avg interval time
        float avgTreatInterval = (max + min) / 2f;
        float numOfCycles = ((sessionInMinutes * 60) / avgTreatInterval);


        //set cycles
        cycles = (int) numOfCycles;

        //check for max value can be set to arduino cycles
        if (cycles > 255) {
            cycles = 255;
        }

        return cycles;
    }

    /**
     * Gets the random percentage for the dispensing session,
     * i.e. (max - min) relative to min in percent, capped at 300.
     */
    public int getRandomPercentage() {
        // Example: min 5, max 10 gives 5 / 5 * 100 = 100. Max below min gives a negative result,
        // e.g. min 10, max 5 gives -50. Min 0 yields Infinity, which caps to 300, or NaN when max
        // is also 0; NaN fails the comparison and casts to 0.
        float randomPercentage = (float) (max - min) / (float) min * 100f;

        if (randomPercentage > 300) {
            randomPercentage = 300;
        }

        return (int) randomPercentage;
    }

    /**
     * Get cup scalar value for number of cups per cycle
     */
    private float getCupScalar() {
        // This is cups per session times the treat-size factor. For example, 0.8 * 1.5 = 1.2
        // for large.
        return getNumberOfCups() * (cupScalar);
    }

    private void onValueUpdates() {
        // Unlike the watchers, this path turns an empty field into 0. The outputs are still
        // refreshed even when the fields are not read.
        if (!isDefaultUpdate) {
            if (etCycles.getText().length() > 0) {
                sessionInMinutes = Integer.parseInt(etCycles.getText().toString());
            } else {
                sessionInMinutes = 0;
            }

            if (etMin.getText().length() > 0) {
                min = Integer.parseInt(etMin.getText().toString());
            } else {
                min = 0;
            }

            if (etMax.getText().length() > 0) {
                max = Integer.parseInt(etMax.getText().toString());
            } else {
                max = 0;
            }
        }
        setDataOnEditFields();
    }

    /**
     * Each setText fires that field's watcher. Callers hold isDefaultUpdate true, so the watchers
     * do not read back the fields not yet updated.
     */
    private void updateValueOnView() {
        // Each setText fires its watcher, which recomputes with the values written so far.
        etMin.setText(min + "");
        etMax.setText(max + "");
        etCycles.setText(sessionInMinutes + "");
        // Checking a different button fires the group listener, which sets cupScalar to that
        // button's factor and recomputes.
        setRadioButton();
        setDataOnEditFields();
    }

    private void setDataOnEditFields() {
        etCups.setText("" + AppUtils.roundUpToOneDecimal(getCupScalar() + ""));
        // The local cycles shadows the field, but getNumberOfCycles also stores the capped count
        // in the field.
        int cycles = getNumberOfCycles();
        etDispense.setText(cycles + "");

        // Set text color to red if the number of cycles reaches the device limit
        if (cycles >= 255) {
            // Because the count is capped, this branch is taken exactly when the uncapped count is
            // 255 or more, which is also when the OK check rejects the values.
            etDispense.setTextColor(ContextCompat.getColor(mActivity, R.color.colorRed));
            etCups.setTextColor(ContextCompat.getColor(mActivity, R.color.colorRed));
        } else {
            etDispense.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
            etCups.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
        }


    }

    // Sets given dispense data to given preference
    // Arguments
    // prefName - preference name
    private void setDataToPreference(String prefName) {
        // Each preset is its own preferences file, named by prefName and private to the app.
        // commit writes synchronously.
        SharedPreferences pref = mActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        //prepare data
        editor.putInt("prefMin", min);
        editor.putInt("prefMax", max);
        editor.putInt("prefSessionMinutes", sessionInMinutes);
        editor.putFloat("prefCupScalar", cupScalar);

        // The stored values are the in-memory ones from the last recompute, not a fresh read of
        // the fields.
        editor.commit();
    }

    private void getDataFromPreference(String prefName) {
        SharedPreferences pref = mActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // A preset never saved falls back to the same values setDefaultValues uses.
        min = pref.getInt("prefMin", 5);
        max = pref.getInt("prefMax", 10);
        sessionInMinutes = pref.getInt("prefSessionMinutes", 10);
        cupScalar = pref.getFloat("prefCupScalar", 1f);
        // The caller sets isDefaultUpdate first, so the watchers fired here do not read fields
        // that still hold the old values.
        updateValueOnView();
    }

    /**
     * Reads values for the given device from the settings shared preference
     */
    private String[] getPreferenceDataForDevice(String deviceId) {
        // Missing keys give "10", "5" and "10".
        SharedPreferences prefs = mActivity.getSharedPreferences("DispensePrefs", Context.MODE_PRIVATE);
        // The order is session, shortest, longest, the same as the intv, time and rand keys
        // written in setPreferenceDataForDevice. Values are stored as strings under a key suffixed
        // by deviceId.
        final String[] prefData = {
                prefs.getString("intv-" + deviceId, "10"),
                prefs.getString("time-" + deviceId, "5"),
                prefs.getString("rand-" + deviceId, "10")
        };
        return prefData;
    }

    /**
     * set Values to settings shared preference
     */
    public void setPreferenceDataForDevice(String deviceId) {
        //set data to respective device id
        SharedPreferences prefs = mActivity.getSharedPreferences("DispensePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current in-memory values without validating them.
        final int session = getSessionLengthInMinutes();
        final int shortest = getShortest();
        final int longest = getLongest();
        editor.putString("intv-" + deviceId, "" + session);
        editor.putString("time-" + deviceId, "" + shortest);
        editor.putString("rand-" + deviceId, "" + longest);
        editor.commit();
    }

    /**
     * This returns the byte array for given values
     *
     * @param session
     * @param shortest
     * @param longest
     */
    public byte[] getBytesToSendOnDevice(int session, int shortest, int longest) {
        // Each cast keeps only the low eight bits: 200 is sent as the bit pattern of 200 (which
        // Java shows as -56), and 300 becomes 44.
        final byte[] bytes = {
                (byte) session,
                (byte) shortest,
                (byte) longest
        };
        return bytes;
    }

    private void showPresetDialog(final String prefName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(AppUtils.getStringFromID(mActivity, R.string.confirm));
        String msg = AppUtils.getStringFromID(mActivity, R.string.msg_set_or_update);
        builder.setMessage(msg);
        builder.setPositiveButton(AppUtils.getStringFromID(mActivity, R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Set loads the preset into the dialog; the negative Update button instead
                // overwrites the preset with the current values.
                dialog.cancel();
                //load values from preference
                isDefaultUpdate = true;
                getDataFromPreference(prefName);
            }
        });
        builder.setNegativeButton(AppUtils.getStringFromID(mActivity, R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                //set values on preference
                isDefaultUpdate = true;
                setDataToPreference(prefName);
            }
        });
        builder.show();
    }

    public int getSessionLengthInMinutes() {
        return sessionInMinutes;
    }

    public int getShortest() {
        return min;
    }

    public int getLongest() {
        return max;
    }

    public boolean isG2Device() {
        return isG2Device;
    }

    public void setG2Device(boolean g2Device) {
        isG2Device = g2Device;
    }

    private void setCupScalar(int checkedRadioBtnId) {
        // Any other id leaves the factor as it was before recomputing.
        switch (checkedRadioBtnId) {
            case R.id.rbSmall:
                cupScalar = 0.5f;
                break;
            case R.id.rbMedium:
                cupScalar = 1f;
                break;
            case R.id.rbLarge:
                cupScalar = 1.5f;
                break;
        }
        onValueUpdates();
    }

    // sets corresponding radio button based on cup scalar value
    private void setRadioButton() {
        // Exact float comparison works here because 0.5 and 1.5 are exactly representable; any
        // other stored factor selects medium.
        if (cupScalar == 0.5f) {
            rbSmall.setChecked(true);
        } else if (cupScalar == 1.5) {
            rbLarge.setChecked(true);
        } else {
            rbMedium.setChecked(true);
        }
    }

    /**
     * Validates the entered values for a G2 device and shows a toast on error
     */
    private boolean isValidG2Data() {
        // Each check runs only if the previous one passed, and the first failure shows its toast.
        // The rules are: session above 0, min at least 5, max from 5 to 1800, and max greater than
        // min. Parsed values are written into the shared fields as they are checked.
        boolean isValidData = false;
        if (etCycles.getText().length() > 0) {
            sessionInMinutes = Integer.parseInt(etCycles.getText().toString());
            if (sessionInMinutes > 0) {
                if (etMin.getText().length() > 0) {
                    min = Integer.parseInt(etMin.getText().toString());
                    if (min >= 5) {
                        if (etMax.getText().length() > 0) {
                            max = Integer.parseInt(etMax.getText().toString());
                            if (max >= 5 && max <= 1800) {
                                if (etMin.getText().length() > 0) {
                                    min = Integer.parseInt(etMin.getText().toString());
                                }

                                // Equal values fail, so min 5 with max 5 is rejected.
                                if (max > min) {
                                    isValidData = true;
                                } else {
                                    AppUtils.showToast(mActivity, R.string.max_value_should_be_geater);
                                }

                            } else {
                                AppUtils.showToast(mActivity, R.string.value_should_be_in_range);
                            }
                        } else {
                            AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
                        }

                    } else {
                        AppUtils.showToast(mActivity, R.string.value_should_be_in_range);
                    }
                } else {
                    AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
                }
            } else {
                AppUtils.showToast(mActivity, R.string.session_value_should_be_greater_than_zero);
            }
        } else {
            AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
        }
        return isValidData;
    }

    private boolean isValidG3Data() {
        // Same order of checks and toasts as isValidG2Data, but max is limited to 255.
        boolean isValidData = false;
        if (etCycles.getText().length() > 0) {
            sessionInMinutes = Integer.parseInt(etCycles.getText().toString());

            if (sessionInMinutes > 0) {
                if (etMin.getText().length() > 0) {
                    min = Integer.parseInt(etMin.getText().toString());
                    if (min >= 5) {

                        if (etMax.getText().length() > 0) {
                            max = Integer.parseInt(etMax.getText().toString());
                            if (max >= 5 && max <= 255) {
                                if (etMin.getText().length() > 0) {
                                    min = Integer.parseInt(etMin.getText().toString());
                                }

                                if (max > min) {
                                    isValidData = true;
                                } else {
                                    AppUtils.showToast(mActivity, R.string.max_value_should_be_geater);
                                }

                            } else {
                                AppUtils.showToast(mActivity, R.string.value_should_be_in_range);
                            }
                        } else {
                            AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
                        }

                    } else {
                        AppUtils.showToast(mActivity, R.string.value_should_be_in_range);
                    }
                } else {
                    AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
                }
            } else {
                AppUtils.showToast(mActivity, R.string.session_value_should_be_greater_than_zero);
            }
        } else {
            AppUtils.showToast(mActivity, R.string.value_should_not_be_blank);
        }
        return isValidData;
    }

    private boolean isValidG2OrG3Data() {
        boolean isValidData = false;

        // Uses the in-memory values before the device check re-parses the fields. Example: 60
        // minutes with 5 and 10 gives 3600 / 7.5 = 480 cycles, so the error dialog shows and no
        // range check runs.
        if (getExactNumberOfCycles() < 255) {
            //validated all data
            if (isG2Device) {
                isValidData = isValidG2Data();
            } else {
                isValidData = isValidG3Data();
            }
        } else {
            //show error
            AppUtils.showAlertDialogWithPositiveAndTitle(mActivity, R.string.error,
                    AppUtils.getStringFromID(mActivity, R.string.dispense_cycle_too_large),
                    R.string.ok);
        }
        return isValidData;
    }

    //Number of cycles for the session without the 255 cap
    public int getExactNumberOfCycles() {

        float avgTreatInterval = (max + min) / 2f;
        // Same formula as getNumberOfCycles without the 255 cap; it also overwrites the cycles
        // field with the uncapped count.
        float numOfCycles = ((sessionInMinutes * 60) / avgTreatInterval);

        //set cycles
        cycles = (int) numOfCycles;
        return cycles;
    }

    /**
     * onPositiveButtonClick is called only after validation passes, and onNegativeButtonClick is
     * called just before the dialog is dismissed on cancel.
     */
    public interface OnDialogButtonClickListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();
    }
}
