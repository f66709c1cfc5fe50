// Replacement for the Bean SDK (not served by the registry): the Bean's five scratch banks.
package com.punchthrough.bean.sdk.message;

public enum ScratchBank {
    BANK_1, BANK_2, BANK_3, BANK_4, BANK_5;

    /** The bank's number, 1 to 5. */
    public int getRawValue() {
        return ordinal() + 1;
    }
}
