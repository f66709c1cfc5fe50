package com.cysafen.pettutorblu.feeder;

/**
 * One entry of the accessory screen's feeder spinner: a G2 or G3 feeder by its address, or the
 * "All Feeders" entry, which has no ID.
 */
public class FeederModel {
    private String feederID;
    private String feederName;
    private boolean allFeeder;
    private boolean clicker;
    private boolean g3;

    public String getFeederID() {
        return feederID;
    }

    public void setFeederID(String feederID) {
        this.feederID = feederID;
    }

    public String getFeederName() {
        return feederName;
    }

    public void setFeederName(String feederName) {
        this.feederName = feederName;
    }

    public boolean isAllFeeder() {
        return allFeeder;
    }

    public void setAllFeeder(boolean allFeeder) {
        this.allFeeder = allFeeder;
    }

    public void setClicker(boolean clicker) {
        this.clicker = clicker;
    }

    public boolean isG3() {
        return g3;
    }

    public void setG3(boolean g3) {
        this.g3 = g3;
    }
}
