// Replacement for the Bean SDK (not served by the registry): a battery reading.
package com.punchthrough.bean.sdk.message;

public class BatteryLevel {
    private final int percentage;
    private final float voltage;

    public BatteryLevel(int percentage, float voltage) {
        this.percentage = percentage;
        this.voltage = voltage;
    }

    public int getPercentage() {
        return percentage;
    }

    public float getVoltage() {
        return voltage;
    }
}
