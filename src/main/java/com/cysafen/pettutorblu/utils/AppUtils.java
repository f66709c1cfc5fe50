/*
 * Static helpers for activities: resource string lookup, three alert dialog styles, a
 * Bluetooth-enabled check, a long toast and one-decimal rounding of numeric text. Every dialog
 * button has a null listener, so pressing it only dismisses the dialog.
 */
package com.cysafen.pettutorblu.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AppUtils {

    // Get the String from the passed Resource ID
    public static String getStringFromID(Context mContext, int resID) {
        return mContext.getResources().getString(resID);
    }

    /**
     * Exceptions are printed and swallowed. The message view is looked up after show(), once the
     * dialog's layout has been built, so its links can be made clickable.
     */
    public static void showAlertDialogWithPositive(Activity mActivity, int messageResID, int positiveBtnTextResID) {
        try {
            SpannableString s = new SpannableString(getStringFromID(mActivity, messageResID));
            Linkify.addLinks(s, Linkify.ALL);
            AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(s)
                    .setPositiveButton(getStringFromID(mActivity, positiveBtnTextResID), null).create();
            mAlertDialog.show();
            ((TextView) mAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); //Makes link clickable.

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showAlertDialogWithPositiveAndTitle(Activity mActivity, int titleID, String message, int positiveBtnTextResID) {
        try {
            // Unlike the other dialogs, this message is used as given rather than looked up by
            // resource ID, and it gets no links.
            new AlertDialog.Builder(mActivity)
                    .setTitle(getStringFromID(mActivity, titleID))
                    .setMessage(message)
                    .setPositiveButton(getStringFromID(mActivity, positiveBtnTextResID), null).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Display Alert dialog with Positive and Negative Buttons
    public static void showAlertDialogWithPositiveNegative(Activity mActivity, int messageResID, int positiveBtnTextResID, int negativeBtnTextResID) {
        // Has no try block, so unlike the two dialogs above any exception reaches the caller.
        new AlertDialog.Builder(mActivity)
                .setMessage(getStringFromID(mActivity, messageResID))
                .setPositiveButton(getStringFromID(mActivity, positiveBtnTextResID), null)
                .setNegativeButton(getStringFromID(mActivity, negativeBtnTextResID), null).create().show();
    }

    // Return true if Bluetooth is currently enabled and ready for use.
    public static boolean isBluetoothEnabled(Context mContext) {
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, which counts as not enabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    // Show a long Toast with the passed String resource
    public static void showToast(Context mContext, int messageResID) {
        Toast.makeText(mContext, getStringFromID(mContext, messageResID), Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds with DecimalFormat's default HALF_EVEN mode: "3.14159" gives 3.1 and "2.25" gives
     * 2.2, because an exact tie goes to the even digit. "4.0" formats as "4" and parses back as
     * 4.0. Text that is not a number throws NumberFormatException.
     */
    public static double roundUpToOneDecimal(String doubleString) {
        // Use '.' as decimal separator so the formatted text can be parsed back
        DecimalFormat twoDForm = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(Double.parseDouble(doubleString)));
    }
}
