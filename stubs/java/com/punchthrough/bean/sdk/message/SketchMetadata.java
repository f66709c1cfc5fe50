// Replacement for the Bean SDK (not served by the registry): what the Bean says of its sketch.
package com.punchthrough.bean.sdk.message;

public class SketchMetadata {
    private final String hexName;

    public SketchMetadata(String hexName) {
        this.hexName = hexName;
    }

    public String hexName() {
        return hexName;
    }
}
