// Replacement for the Bean SDK (not served by the registry): the bytes read from one scratch bank.
package com.punchthrough.bean.sdk.message;

import java.nio.charset.StandardCharsets;

public class ScratchData {
    private final ScratchBank bank;
    private final byte[] data;

    public ScratchData(ScratchBank bank, byte[] data) {
        this.bank = bank;
        this.data = data;
    }

    public int number() {
        return bank.getRawValue();
    }

    public byte[] data() {
        return data;
    }

    public String getDataAsString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The bank number followed by the data, as one scratch message carries them. */
    public byte[] toPayload() {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) number();
        System.arraycopy(data, 0, payload, 1, data.length);
        return payload;
    }
}
