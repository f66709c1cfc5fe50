package com.cysafen.pettutorblu.generation.three;

/**
 * Connection events of a PTDevice, each sent after BeanDataModel's connected list is updated.
 */
public interface CypressConnectCallback {
    void deviceDidConnect(PTDevice ptDevice);

    void deviceDisconnected(PTDevice ptDevice);
}
