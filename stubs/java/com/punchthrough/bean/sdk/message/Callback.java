// Replacement for the Bean SDK (not served by the registry): receives the result of a read.
package com.punchthrough.bean.sdk.message;

public interface Callback<T> {
    void onResult(T result);
}
