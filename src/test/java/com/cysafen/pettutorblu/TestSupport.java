package com.cysafen.pettutorblu;

import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.parse.Parse;
import com.punchthrough.bean.sdk.BeanManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shared setup of the Robolectric tests. Robolectric keeps one class loader for many tests, so the
 * app's singletons and Parse are reset before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetApp() throws Exception {
        setStatic(BeanDataModel.class, "mInstance", null);
        BeanDataModel.shouldKeepSearching = true;
        BeanDataModel.shouldReconnectDuringTraining = false;
        setStatic(BeanManager.class, "instance", null);
        // Parse's offline command queue can't be destroyed under Robolectric; it is dropped instead.
        setStatic(Parse.class, "eventuallyQueue", null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
