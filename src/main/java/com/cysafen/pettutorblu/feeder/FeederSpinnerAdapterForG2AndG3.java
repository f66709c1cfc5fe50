package com.cysafen.pettutorblu.feeder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A feeder spinner for G2 and G3 feeders that tells its OnFeederClickListener which feeder the
 * user picked from the drop-down.
 */
public class FeederSpinnerAdapterForG2AndG3 extends FeederSpinnerAdapter {

    private final OnFeederClickListener onFeederClickListener;

    public FeederSpinnerAdapterForG2AndG3(Context context, List<FeederModel> feeders, OnFeederClickListener listener) {
        super(context, feeders);
        onFeederClickListener = listener;
    }

    public List<FeederModel> getListFromSpinner() {
        return feeders;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        View row = super.getDropDownView(position, convertView, parent);
        // A touch listener that returns false leaves the click to the spinner, which still selects
        // the row and closes the drop-down.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onFeederClickListener.onClick(feeders.get(position));
                }
                return false;
            }
        });
        return row;
    }
}
