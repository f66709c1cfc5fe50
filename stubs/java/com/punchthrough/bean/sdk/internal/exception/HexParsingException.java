// Replacement for the Bean SDK (not served by the registry): Intel HEX text that can't be parsed.
package com.punchthrough.bean.sdk.internal.exception;

public class HexParsingException extends Exception {
    public HexParsingException(String message) {
        super(message);
    }
}
