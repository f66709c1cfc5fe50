// Replacement for the Bean SDK (not served by the registry): what went wrong with a Bean.
package com.punchthrough.bean.sdk.message;

public enum BeanError {
    /** A read or write to the Bean was refused or failed. */
    GATT_OPERATION_FAILED
}
