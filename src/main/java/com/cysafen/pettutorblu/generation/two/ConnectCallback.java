/*
 * Receives the events that BeanDataModel.connectBean forwards from a Bean's listener: connection
 * success, failure, disconnection, errors, scratch-bank changes and raw serial messages.
 */
package com.cysafen.pettutorblu.generation.two;

import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.message.BeanError;
import com.punchthrough.bean.sdk.message.ScratchBank;

public interface ConnectCallback
{
	void deviceConnectError(BeanError error);
	void deviceDisconnected(Bean deviceDisconnected);
	void deviceConnectionFailed(Bean deviceFailed);
	void deviceDidConnect(Bean deviceConnected);
	void deviceScratchChanged(ScratchBank bank, byte[] value);
	void deviceMessageReceived(byte[] data);
}
