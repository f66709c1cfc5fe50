// Replacement for MPAndroidChart's Entry (the library is not served by the registry): one slice's
// value; slices are drawn in the order of their entries.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;

    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
