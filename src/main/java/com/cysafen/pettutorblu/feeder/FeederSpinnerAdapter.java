/*
 * Adapts a list of FeederModel entries for a spinner, showing each entry's name in a single text
 * view. The closed spinner and its drop-down use the two stock spinner layouts, and both go
 * through one helper that reuses a recycled view when one is given. Item ids are simply the
 * positions.
 */
package com.cysafen.pettutorblu.feeder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of feeders in a spinner by their names.
 */
public class FeederSpinnerAdapter extends BaseAdapter {

    /**
     * The caller's list is held directly rather than copied, so the caller and any subclass work
     * on the same entries.
     */
    protected final List<FeederModel> feeders;
    private final LayoutInflater inflater;

    public FeederSpinnerAdapter(Context context, List<FeederModel> feeders) {
        this.feeders = feeders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return feeders.size();
    }

    @Override
    public Object getItem(int position) {
        return feeders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return nameView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return nameView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View nameView(int layout, int position, View convertView, ViewGroup parent) {
        // The cast relies on both stock layouts having a TextView as their root, whether the view
        // is recycled or newly inflated.
        TextView nameView = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        nameView.setText(feeders.get(position).getFeederName());
        return nameView;
    }
}
