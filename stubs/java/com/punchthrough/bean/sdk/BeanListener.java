// Replacement for the Bean SDK (not served by the registry): events of one Bean connection,
// delivered on the main thread.
package com.punchthrough.bean.sdk;

import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.ScratchBank;

public interface BeanListener {
    void onConnected();

    void onConnectionFailed();

    void onDisconnected();

    void onSerialMessageReceived(byte[] data);

    void onScratchValueChanged(ScratchBank bank, byte[] value);

    void onReadRemoteRssi(int rssi);

    void onError(BeanError error);
}
