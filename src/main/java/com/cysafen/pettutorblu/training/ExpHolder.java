/*
 * Holds the widgets of one device cell in the training list together with that device's session
 * state: its ID, connection flag, dispense-mode flag, hit and miss lists and hits-per-minute rate.
 * It has no logic; every field is public and is set and read directly by other code.
 */
package com.cysafen.pettutorblu.training;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.List;

public class ExpHolder {

    public LinearLayout cellBackground;

    /**
     * Starts false, so a new holder begins outside dispense mode.
     */
    public boolean isInDispenseMode = false;

    public ImageButton clickerModeButton;
    public ImageView batteryIcon;
    public Button resetButton;
    public Button feedButton;
    public TextView beanNameView;
    public TextView hitsLabel;
    public TextView missLabel;
    public TextView totalLabel;
    public TextView hitsPerMinLabel;
    public PieChart pieChart;
    public TextView accessoryLinkLabel;
    public LinearLayout llCriteriaCounter;
    public ImageButton settingsButton;
    public ImageButton dispenseButton;

    /**
     * Both lists start empty rather than null, so they can be appended to and sized at once.
     */
    public List<Integer> hits = new ArrayList<>();
    public List<Integer> miss = new ArrayList<>();
    public String deviceId;
    public float hitsPerMin;
    public boolean isConnected;

}
