// Replacement for the Bean SDK (not served by the registry): events of one discovery round.
package com.punchthrough.bean.sdk;

public interface BeanDiscoveryListener {
    void onBeanDiscovered(Bean bean, int rssi);

    void onDiscoveryComplete();
}
