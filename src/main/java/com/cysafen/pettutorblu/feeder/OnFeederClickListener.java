package com.cysafen.pettutorblu.feeder;

/**
 * Told which feeder the user picked in a feeder spinner.
 */
public interface OnFeederClickListener {
    void onClick(FeederModel mFeeder);
}
